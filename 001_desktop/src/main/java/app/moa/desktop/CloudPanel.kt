/*
 * Builds the document sidebar: shortcuts to the user's Downloads, Desktop and Documents folders, a
 * list of cloud documents read from the Cloud object, and a pill-shaped sign-in/status button.
 * render() rebuilds that list and the button from Cloud's state plus the local loading and error
 * flags. Network work (sign-in, refresh, download, upload) goes through bg(): a SwingWorker runs
 * it off the EDT and hands a Result back on the EDT, where the callback usually calls render()
 * again. A Swing Timer calls reload() every two minutes while signed in with sync on, and the
 * loading flag stops refreshes from overlapping.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.io.File
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/**
 * 문서함 사이드바 — '이 PC' 폴더 바로 가기, 구글 계정으로 연결한 문서함 목록, '최근 문서'.
 * 상단의 chip 은 로그인 상태를 보여 주고, 누르면 로그인하거나 계정 메뉴를 연다.
 */
class CloudPanel(
    /** 받은 파일을 편집창에서 연다. */
    private val openFile: (File) -> Unit,
    /** '이 PC' 항목의 폴더(Downloads·Desktop·Documents)를 연다. */
    private val openIn: (File) -> Unit,
    /** '최근 문서'를 누르면 부른다. */
    private val goHome: () -> Unit,
    /** 지금 열린 파일(없으면 null) — '지금 문서를 내 문서함에 올리기'의 대상. */
    private val activeFile: () -> File?,
    /** 한 줄짜리 알림. */
    private val say: (String) -> Unit,
) {
    /**
     * Both are assigned once in init. component is the scrollable sidebar; chip is the status
     * button, built separately from it.
     */
    val component: JComponent
    val chip: JButton

    private val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
    /**
     * True while a refresh is in flight. reload() returns early while it is set, and render() uses
     * it to show "loading" only when there are no cached docs.
     */
    private var loading = false
    /**
     * Last refresh failure message. It is replaced on every finished reload (null on success) and
     * cleared on sign-out.
     */
    private var error: String? = null
    private val timer: Timer

    /**
     * Order matters here: chip must exist before render(), because render() starts with
     * refreshChip(). The Swing Timer fires its action on the EDT, so reload() and render() always
     * touch components on the right thread.
     */
    init {
        // 2분마다 새로고침 — 로그인했고 자동 동기화가 켜져 있을 때만.
        timer = Timer(120_000) { if (Cloud.signedIn && Cloud.syncOn) reload() }.also { it.start() }

        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
            border = EmptyBorder(14, 10, 14, 10)
            add(head("이 PC"))
            // The folder paths are built from user.home without checking that they exist; openIn
            // receives them as they are.
            val home = File(System.getProperty("user.home"))
            add(row("다운로드", Ico(Ico.K.FOLDER, 16)) { openIn(File(home, "Downloads")) })
            add(row("바탕 화면", Ico(Ico.K.FOLDER, 16)) { openIn(File(home, "Desktop")) })
            add(row("문서", Ico(Ico.K.FOLDER, 16)) { openIn(File(home, "Documents")) })
            add(Box.createVerticalStrut(12))
            add(head("내 문서함 (Google 계정)"))           // 이 밑에 문서함 목록(list)이 들어간다
            list.alignmentX = java.awt.Component.LEFT_ALIGNMENT
            add(list)
            add(Box.createVerticalStrut(12))
            add(head("최근 문서"))
            add(row("최근 문서", Ico(Ico.K.CLOCK, 16)) { goHome() })
            add(Box.createVerticalGlue())
        }
        // The fixed 150px HTML width makes the text wrap inside the sidebar instead of widening
        // it.
        val note = label("<html><div style='width:150px;line-height:1.5'>" +
            "인터넷이 끊겨도 이 PC 파일은 열려요. 문서함은 연결되면 다시 맞춰요.</div></html>",
            11.5f, false, Moa.inkFaint).also { it.border = EmptyBorder(10, 14, 14, 10) }
        component = object : JPanel(BorderLayout()) {
            // Fills the app background and draws a 1px divider along the right edge.
            override fun paintComponent(g: Graphics) { g.color = Moa.app; g.fillRect(0, 0, width, height)
                g.color = Moa.line; g.fillRect(width - 1, 0, 1, height) }
        }.apply {
            preferredSize = Dimension(232, 10)
            // 사이드바도 넘치면 스크롤된다.
            add(JScrollPane(body).apply {
                border = null; isOpaque = false; viewport.isOpaque = false
                // With horizontal scrolling off, the fixed-width HTML labels wrap instead of
                // growing sideways.
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBar.unitIncrement = 20
                ThinScrollBarUI.apply(this)                  // 가는 스크롤바
            }, BorderLayout.CENTER)
            add(note, BorderLayout.SOUTH)
        }

        chip = object : JButton() {
            init { isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
                isRolloverEnabled = true; isOpaque = false; isFocusable = false
                font = Moa.ui(12.5f, true); border = EmptyBorder(6, 24, 6, 12)
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                // The same button signs in when logged out, and opens the account menu when logged
                // in.
                addActionListener { if (Cloud.signedIn) accountMenu(this) else signIn() }
            }
            override fun paintComponent(g0: Graphics) {
                val g = g0.create() as Graphics2D; Moa.antialias(g)
                // Dot color: grey-line when signed out, ok when signed in with sync on, warn when
                // signed in with sync off.
                val on = Cloud.signedIn && Cloud.syncOn
                g.color = if (model.isRollover) Color(0xF0EEE9) else Moa.panel
                // Using height as both arc sizes gives fully round ends. The 0.5 offsets keep the
                // 1px outline on pixel centers.
                g.fill(RoundRectangle2D.Float(0.5f, 2.5f, width - 1f, height - 5f, height.toFloat(), height.toFloat()))
                g.color = Moa.line
                g.draw(RoundRectangle2D.Float(0.5f, 2.5f, width - 1f, height - 5f, height.toFloat(), height.toFloat()))
                g.color = when { !Cloud.signedIn -> Moa.lineStrong; on -> Moa.ok; else -> Moa.warn }
                g.fill(Ellipse2D.Float(10f, height / 2f - 3.5f, 7f, 7f))  // 로그아웃/켜짐/꺼짐
                // The background is drawn on a copy, then super paints only the text, since
                // content-area fill is off. The 24px left border leaves room for the dot at x
                // 10–17.
                g.dispose(); super.paintComponent(g0)
            }
        }

        render()
        if (Cloud.signedIn) reload()
    }

    private fun refreshChip() {
        chip.text = when {
            !Cloud.signedIn -> "구글 로그인"
            Cloud.syncOn    -> "휴대폰 문서함 연결됨"
            else            -> "동기화 꺼짐"
        }
        chip.toolTipText = if (Cloud.signedIn) Cloud.email else "구글 로그인하면 휴대폰 문서가 PC에 보여요"
        chip.revalidate(); chip.repaint()
    }

    /**
     * Empties the list and refills it every call, so it is safe to call repeatedly after any state
     * change.
     */
    private fun render() {
        refreshChip()
        list.removeAll()
        when {
            !Cloud.signedIn -> {
                list.add(label("<html><div style='width:150px;line-height:1.5'>구글 로그인하면 휴대폰에서 보관한 문서가 여기 보여요.</div></html>",
                    12f, false, Moa.inkSoft).apply { alignmentX = java.awt.Component.LEFT_ALIGNMENT; border = EmptyBorder(2, 8, 8, 4) })
                list.add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isOpaque = false; alignmentX = java.awt.Component.LEFT_ALIGNMENT
                    maximumSize = Dimension(Int.MAX_VALUE, 40)
                    add(MButton("구글 로그인", null, BtnStyle.SECONDARY) { signIn() }.apply {
                        font = Moa.ui(13f, true); border = EmptyBorder(7, 16, 7, 16)
                    })
                })
            }
            // If docs are already cached, a reload keeps showing them instead of this message.
            loading && Cloud.docs.isEmpty() -> list.add(small("불러오는 중…"))
            else -> {
                // An error is shown above whatever docs are still cached, not in place of them.
                error?.let { list.add(small(it, Moa.danger)) }
                if (Cloud.docs.isEmpty() && error == null) list.add(small("아직 올린 문서가 없어요"))
                Cloud.docs.forEach { d ->
                    list.add(row(d.name, badgeFor(File(d.name), 18), d.name) { openCloud(d) })
                }
                // Only the used amount is computed; the 1GB total is fixed text.
                list.add(small("${fmtSize(Cloud.usedBytes)} / 1GB 사용"))
            }
        }
        list.revalidate(); list.repaint()
    }

    private fun head(t: String) = label(t, 11.5f, true, Moa.inkFaint)
        .apply { alignmentX = java.awt.Component.LEFT_ALIGNMENT; border = EmptyBorder(4, 8, 6, 4) }
    private fun small(t: String, c: Color = Moa.inkFaint) = label(t, 12f, false, c)
        .apply { alignmentX = java.awt.Component.LEFT_ALIGNMENT; border = EmptyBorder(4, 10, 4, 4) }

    /** 목록 한 줄 — 아이콘과 이름. 누르면 onClick, 마우스를 올리면 둥근 배경을 칠한다. */
    private fun row(title: String, icon: Icon, tooltip: String? = null, onClick: () -> Unit): JPanel {
        // Each row keeps its own hover flag, captured by the listener and by paintComponent.
        var hover = false
        return object : JPanel(BorderLayout(10, 0)) {
            private fun click() = this@CloudPanel.run { onClick() }
            init {
                isOpaque = false
                alignmentX = java.awt.Component.LEFT_ALIGNMENT
                border = EmptyBorder(7, 10, 7, 8)
                maximumSize = Dimension(Int.MAX_VALUE, 34); cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                this.toolTipText = tooltip
                getAccessibleContext().accessibleName = title
                add(JLabel(icon), BorderLayout.WEST); add(label(title, 13.5f), BorderLayout.CENTER)
                addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mouseClicked(e: java.awt.event.MouseEvent) = click()
                    override fun mouseEntered(e: java.awt.event.MouseEvent) { hover = true; repaint() }
                    override fun mouseExited(e: java.awt.event.MouseEvent) { hover = false; repaint() }
                })
            }
            override fun paintComponent(g0: Graphics) {
                // The panel is not opaque, so when it is not hovered the sidebar background shows
                // through.
                if (!hover) return
                val g = g0.create() as Graphics2D; Moa.antialias(g)
                g.color = Color(0xEDEBE6); g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 9f, 9f))
                g.dispose()
            }
        }
    }

    // ── 동작 ─────────────────────────────────────────────────────────────────

    private fun <T> bg(work: () -> T, onDone: (Result<T>) -> Unit) {
        object : SwingWorker<T, Any>() {
            override fun doInBackground(): T = work()
            /**
             * get() wraps a failure of work in an exception whose cause is the original error.
             * Unwrapping it lets callers show the original message. On success, the second get()
             * returns the already computed value at once.
             */
            override fun done() { val r = runCatching { get() }.exceptionOrNull()
                onDone(if (r == null) runCatching { get() } else Result.failure(r.cause ?: r)) }
        }.execute()
    }

    fun signIn() {
        say("인터넷 창에서 구글 계정을 골라 주세요…")
        // Disabled so a second sign-in cannot start. Both outcomes re-enable it.
        chip.isEnabled = false
        bg({ Cloud.signIn() }) { r -> chip.isEnabled = true
            // After a successful sign-in the list is drawn first, then fetched.
            r.onSuccess { say("${Cloud.email} 계정으로 로그인했습니다"); render(); reload() }
            r.onFailure { say(it.message ?: "로그인하지 못했습니다"); render() } }
    }

    fun reload() {
        if (loading || !Cloud.signedIn) return
        // Render before the worker starts, so an empty list shows "loading" at once.
        loading = true; render()
        bg({ Cloud.refresh() }) { r -> loading = false
            // Success yields null here, clearing any earlier error.
            error = r.exceptionOrNull()?.let { it.message ?: "문서함을 불러오지 못했어요" }
            render() }
    }

    private fun openCloud(d: Cloud.Doc) {
        say("${d.name} 받는 중…")
        // The downloaded file goes straight to the editor; the list is not redrawn.
        bg({ Cloud.download(d) }) { r -> r.onSuccess { openFile(it) }
            r.onFailure { say(it.message ?: "받지 못했습니다") } }
    }

    /** 지금 열린 문서를 문서함에 올리고 목록을 새로 받는다. 저장된 파일이 없으면 안내만 한다. */
    private fun uploadActive() {
        // Only a file that exists on disk can be uploaded; an unsaved document stops here with a
        // prompt.
        val f = activeFile()?.takeIf { it.isFile } ?: run { say("먼저 문서를 저장해 주세요"); return }
        say("${f.name} 올리는 중…")
        // Upload and refresh run in sequence in one worker, so a failure in either reaches
        // onFailure, and the list is redrawn only on success.
        bg({ Cloud.upload(f); Cloud.refresh() }) { r ->
            r.onSuccess { say("${f.name}을(를) 내 문서함에 올렸습니다"); render() }
            r.onFailure { say(it.message ?: "올리지 못했습니다") }
        }
    }

    /** 편집창이 파일을 저장한 뒤 부른다 — 올리는 일은 Cloud.afterSave 에 맡기고, 알림과 render 는 EDT 에서 한다. */
    fun afterSave(f: File) {
        // The callback may arrive off the EDT, hence invokeLater. A null msg only redraws.
        Cloud.afterSave(f) { msg ->
            SwingUtilities.invokeLater { if (msg != null) say(msg); render() } }
    }

    /** 계정 메뉴 — 자동 동기화 켜고 끄기, 지금 문서 올리기, 새로 고침, 로그아웃. */
    private fun accountMenu(anchor: JComponent) {
        val m = MPopup()
        m.addHeader("${Cloud.name} · ${Cloud.email}")
        // The item toggles the sync flag; the chip and its dot follow through render().
        m.addItem("자동 동기화", null, Cloud.syncOn, if (Cloud.syncOn) "켜짐" else "꺼짐") {
            Cloud.syncOn = !Cloud.syncOn
            say(if (Cloud.syncOn) "자동 동기화를 켰습니다"
                else "자동 동기화를 껐습니다. 이미 올라간 문서는 그대로 있어요.")
            render()
            if (Cloud.syncOn) reload()     // 켜는 순간 한 번 맞춘다
        }
        m.addItem("지금 문서를 내 문서함에 올리기") { uploadActive() }
        m.addItem("새로 고침") { reload() }
        m.addSep()
        m.addItem("로그아웃") {
            // The dialog returns the chosen option's index; 1 is the second option, "로그아웃" (sign
            // out).
            if (MDialog.ask(anchor, "로그아웃할까요?",
                    "이 PC의 로그인 정보만 지워요. 휴대폰과 문서함의 문서는 그대로 있어요.",
                    listOf("취소", "로그아웃"), 1) == 1) {
                // Clearing error keeps an old failure from showing after the next sign-in.
                Cloud.signOut(); error = null; render(); say("로그아웃했습니다")
            }
        }
        // Opens the menu just below the chip.
        m.show(anchor, 0, anchor.height)
    }

    /**
     * Binary units. For example, 1,610,612,736 bytes is 1.5 × 2^30, giving "1.5GB"; 5,242,880
     * gives "5.0MB"; 1,500 gives 1500/1024 = 1, so "1KB"; anything under 1024 gives "0KB".
     * format() uses the default locale's decimal separator.
     */
    private fun fmtSize(b: Long): String = when {
        b >= 1 shl 30 -> "%.1fGB".format(b / (1 shl 30).toDouble())
        b >= 1 shl 20 -> "%.1fMB".format(b / (1 shl 20).toDouble())
        else -> "${b / 1024}KB"
    }
}
