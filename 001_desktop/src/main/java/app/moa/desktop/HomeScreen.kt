/*
 * Builds the Moa start screen as a Swing panel: a fixed-width sidebar on the left and a scrolling
 * column holding the new-document cards, the featured templates and the recent-documents table.
 * Every user action is passed to the callbacks given to the constructor; the screen itself only
 * lays out, filters and repaints. `refresh()` rebuilds the license card, the filter chips and the
 * recent rows from `License.state()` and `Recent.list()`, using the shared `recentFilter` as the
 * current chip. `init` builds the widgets first and calls `refresh()` last. `gallery()` opens a
 * separate modal template picker that filters as the search text or category changes.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Moa 시작 화면 — 왼쪽 사이드바(새로 만들기 · 탐색 · 라이선스 카드 · 설정)와
 * 본문(새 문서 카드, Moa 전용 형식 카드, 서식 썸네일, 최근 문서 목록).
 */
class HomeScreen(
    private val onOpen: () -> Unit,
    private val onFile: (File) -> Unit,
    private val onTemplate: (Templates.T) -> Unit,
    private val onNewDoc: (SaveFormat) -> Unit,
    private val onNewSheet: (String) -> Unit,
    private val onNewSlides: (String) -> Unit,
    private val onPhone: () -> Unit,
    private val onLicense: () -> Unit,
    private val onAbout: () -> Unit,
    /** 설정 메뉴의 '업데이트 확인'. */
    private val onCheckUpdate: () -> Unit = {},
) {
    // Root panel (sidebar plus scroll pane) that callers add to their window; it is assigned once,
    // near the end of `init`.
    val component: JComponent

    // `lateinit` works here because the sidebar lambdas that read it run only on a click, after
    // `init` has assigned it.
    private lateinit var scroll: JScrollPane
    private val recentBox = JPanel(BorderLayout()).apply { isOpaque = false }
    // Holds one of the five chip labels; "전체" turns filtering off, and each other label is
    // compared with the result of `kindOf`.
    private var recentFilter = "전체"
    private val filterRow = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false }
    // Draws its own rounded background, so its children are the only thing `refreshLicense`
    // replaces.
    private val licenseBox = object : JPanel() {
        override fun paintComponent(g0: Graphics) {
            // Paints on a copy of the Graphics object, so the antialias hint set here does not
            // carry over to later painting; the copy is disposed when done.
            g0.create().let { g -> g as Graphics2D
                Moa.antialias(g)
                box(g, 0f, 0f, width, height, 12f, Color(0xFAF9F9), HomeColor.border)
                g.dispose() } }
    }.apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    // Assigned in `init`; the "최근 문서" nav item reads its y position to scroll to the recent list.
    private lateinit var recentTitle: JComponent

    init {
        val side = sidebar()
        // Vertical column holding every home-screen section in order; `row()` makes each section
        // fill the full width.
        val col = FitColumn().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = HomeColor.bg
            border = EmptyBorder(28, 36, 36, 36)
            // 헤더 — 제목 + 파일 열기
            add(row(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                    isOpaque = false
                    add(label("새로 만들기", 22f, true, HomeColor.ink))
                    add(Box.createHorizontalStrut(12))
                    add(label("어떤 형식이든 여기서 만들고 고칠 수 있어요", 13f, false, HomeColor.soft))
                }, BorderLayout.WEST)
                add(DashButton("파일 열기 · 끌어와도 돼요") { onOpen() }, BorderLayout.EAST)
            }))
            add(Box.createVerticalStrut(14))
            // 기본 형식 카드
            add(row(JPanel(ColGrid(4, 14) { 132 }).apply {
                isOpaque = false
                add(FormatCard("HWP", "MoaHWP", "HWP 문서 · .hwp · .hwpx", Color(0xEAF1FC), Color(0x2A62C4), false, "hwp") {
                    onNewDoc(SaveFormat.HWP) })
                add(FormatCard("DOCX", "MoaDoc", "워드 호환 · .docx", Color(0xE8ECF7), Color(0x2B4C9B), false, "doc") {
                    onNewDoc(SaveFormat.DOCX) })
                add(FormatCard("XLSX", "MoaSheet", "엑셀 호환 · .xlsx · .csv", Color(0xE6F4EC), Color(0x187A42), false, "sheet") {
                    onNewSheet("xlsx") })
                add(FormatCard("PPTX", "MoaSlide", "파워포인트 호환 · .pptx", Color(0xFCEFE6), Color(0xB4511A), false, "slide") {
                    onNewSlides("pptx") })
            }))
            add(Box.createVerticalStrut(18))
            // Moa 전용 형식 카드
            add(row(label("Moa 전용 형식", 14f, true, HomeColor.redDeep)))
            add(Box.createVerticalStrut(12))
            add(row(JPanel(ColGrid(4, 14) { 132 }).apply {
                isOpaque = false
                add(FormatCard("MOAH", ".moah", "HWP형 · HWP에서도 열려요", HomeColor.red, Color.WHITE, true) {
                    onNewDoc(SaveFormat.MOAH) })
                add(FormatCard("MOAW", ".moaw", "Word형 · 워드에서도 열려요", HomeColor.red, Color.WHITE, true) {
                    onNewDoc(SaveFormat.MOAW) })
                add(FormatCard("MOAX", ".moax", "Sheet형 · 엑셀에서도 열려요", HomeColor.red, Color.WHITE, true) {
                    onNewSheet("moax") })
                add(FormatCard("MOAP", ".moap", "Slide형 · 파워포인트 호환", HomeColor.red, Color.WHITE, true) {
                    onNewSlides("moap") })
            }))
            add(Box.createVerticalStrut(30))
            // 서식으로 시작 — 추천 서식 썸네일
            add(row(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(label("서식으로 시작", 16f, true, HomeColor.ink), BorderLayout.WEST)
                add(LinkLabel("모두 보기  (${Templates.all.size}개)") { gallery() }, BorderLayout.EAST)
            }))
            add(Box.createVerticalStrut(12))
            // The lambda maps column width to tile height: a 90 px wide tile gets 90*4/3+46 = 166
            // px.
            add(row(JPanel(ColGrid(6, 12) { w -> w * 4 / 3 + 46 }).apply {
                isOpaque = false
                Templates.featured.forEach { add(TemplateTile(it) { t -> onTemplate(t) }) }
            }))
            add(Box.createVerticalStrut(30))
            // 최근 문서 — 제목 + 유형 필터
            recentTitle = row(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(label("최근 문서", 16f, true, HomeColor.ink))
                add(Box.createHorizontalStrut(14))
                add(filterRow)
            })
            add(recentTitle)
            add(Box.createVerticalStrut(12))
            add(row(recentBox))
        }
        // 폭이 바뀌면 그리드를 다시 배치
        col.addComponentListener(object : ComponentAdapter() {
            // A width change alters how many pixels each grid cell gets, so the column is laid out
            // again.
            override fun componentResized(e: ComponentEvent) { col.revalidate() }
        })
        scroll = JScrollPane(col).apply { border = null; viewport.background = HomeColor.bg
            // With no horizontal scrolling, the column always takes the viewport width, so the
            // grids shrink to fit instead of overflowing.
            verticalScrollBar.unitIncrement = 24; horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            ThinScrollBarUI.apply(this) }
        component = JPanel(BorderLayout()).apply {
            background = HomeColor.bg
            add(side, BorderLayout.WEST)
            add(scroll, BorderLayout.CENTER)
        }
        // Called last because it fills `licenseBox`, `filterRow` and `recentBox`, and all three
        // must already be in the layout.
        refresh()
    }

    /** BoxLayout 좌측 정렬 줄 — 폭을 꽉 채움. */
    private fun row(c: JComponent) = c.apply { alignmentX = Component.LEFT_ALIGNMENT
        // Left alignment on every child keeps BoxLayout from offsetting children whose alignments
        // differ, and the unbounded maximum size lets each row stretch to the column width.
        maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE) }

    // ── 좌측 사이드바 ──────────────────────
    private fun sidebar(): JComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = Color.WHITE
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, HomeColor.line),
            EmptyBorder(20, 14, 16, 14))
        // Only the 232 px width matters; BorderLayout.WEST stretches the sidebar to the full
        // height.
        preferredSize = Dimension(232, 10)
        val newBtn = RedButton("새로 만들기")
        newBtn.addActionListener { newMenu(newBtn) }
        add(full(newBtn, 44)); add(Box.createVerticalStrut(14))
        add(full(NavItem("home", "홈", true) { scroll.verticalScrollBar.value = 0 }, 40)); add(Box.createVerticalStrut(4))
        // The jump is deferred so it uses the laid-out y of `recentTitle`; 20 px of space stays
        // above it, and the result never drops below 0 (a y of 15 gives 0).
        add(full(NavItem("clock", "최근 문서") { SwingUtilities.invokeLater {
            scroll.viewport.viewPosition = Point(0, (recentTitle.y - 20).coerceAtLeast(0))
        } }, 40)); add(Box.createVerticalStrut(4))
        add(full(NavItem("phone", "휴대폰 파일") { onPhone() }, 40)); add(Box.createVerticalStrut(4))
        // '서식' 화면 — 카테고리 + 썸네일 창
        add(full(NavItem("grid", if (I18n.isKo()) "서식" else tr("템플릿")) { gallery() }, 40)); add(Box.createVerticalStrut(4))
        add(full(NavItem("folder", "이 PC에서 열기") { onOpen() }, 40))
        add(Box.createVerticalStrut(20))
        // 라이선스 카드 — 만료일 표시
        add(full(licenseBox, 86)); add(Box.createVerticalStrut(6))
        // 설정 — 클릭으로 메뉴(제품 키 / 언어 / 업데이트 확인 / 프로그램 정보)
        val gear = NavItem("gear", "설정") {}
        // The click handler is set after construction because it has to refer to `gear` itself, to
        // place the popup directly below it.
        gear.onClick = {
            val m = MPopup()
            m.addItem("제품 등록 · 제품 키", action = onLicense)
            m.addItem("언어 · Language", action = { I18n.chooser(gear) })
            m.addItem("업데이트 확인", action = onCheckUpdate)
            m.addItem("프로그램 정보", action = onAbout)
            m.show(gear, 0, gear.height)
        }
        add(full(gear, 40))
        add(Box.createVerticalGlue())
    }

    // Fixes a sidebar item's height at h while letting its width stretch to the sidebar's inner
    // width.
    private fun full(c: JComponent, h: Int) = c.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, h)
        preferredSize = Dimension(200, h)
    }

    // Holds the same eight create actions as the cards, plus the template gallery, and opens 4 px
    // below the button that was clicked.
    private fun newMenu(src: JComponent) {
        val m = MPopup()
        m.addHeader("새로 만들기")
        m.addItem("MoaHWP 문서 (.hwp)", action = { onNewDoc(SaveFormat.HWP) }, accel = "Ctrl+N")
        m.addItem("MoaDoc 문서 (.docx)", action = { onNewDoc(SaveFormat.DOCX) })
        m.addItem("MoaSheet 표 (.xlsx)", action = { onNewSheet("xlsx") })
        m.addItem("MoaSlide 발표 (.pptx)", action = { onNewSlides("pptx") })
        m.addSep()
        m.addHeader("Moa 전용 형식")
        m.addItem(".moah  (HWP형)", action = { onNewDoc(SaveFormat.MOAH) })
        m.addItem(".moaw  (Word형)", action = { onNewDoc(SaveFormat.MOAW) })
        m.addItem(".moax  (Sheet형)", action = { onNewSheet("moax") })
        m.addItem(".moap  (Slide형)", action = { onNewSlides("moap") })
        m.addSep()
        m.addItem("서식 모두 보기…", action = { gallery() })
        m.show(src, 0, src.height + 4)
    }

    // ── 라이선스 카드 ──────────────────────
    private fun refreshLicense() {
        // Clears the old children first, so repeated calls from `refresh()` never pile up
        // duplicate labels.
        licenseBox.removeAll()
        val st = License.state()
        val ok = st is License.State.Licensed
        licenseBox.isOpaque = false; licenseBox.border = EmptyBorder(12, 14, 12, 14)
        val head = JLabel(if (ok) "정품 등록됨" else "제품 등록 필요", HIcon("shield", 16, if (ok) HomeColor.green else HomeColor.redDeep, 2.2f), JLabel.LEFT)
        head.font = Moa.ui(13f, true); head.foreground = if (ok) HomeColor.green else HomeColor.redDeep
        head.iconTextGap = 8
        // A licensed state with no `expires` value shows the unlimited-period text instead of an
        // end date.
        val period = if (st is License.State.Licensed)
            "사용 기간 · " + (st.expires?.let { License.untilText(it, st.plan) } ?: "기간 제한 없음")
        else "제품 키를 넣어 주세요"
        licenseBox.add(head)
        licenseBox.add(Box.createVerticalStrut(4))
        licenseBox.add(label(period, 12f, false, HomeColor.soft)); licenseBox.add(Box.createVerticalStrut(4))
        licenseBox.add(LinkLabel(if (ok) "제품 정보" else "제품 키 넣기", 12f) { onLicense() })
        licenseBox.revalidate(); licenseBox.repaint()
    }

    // Groups word-processor formats, including docx, rtf and txt, under the "HWP" chip; an
    // unlisted extension gives "기타", which no chip uses, so such files appear only under "전체".
    private fun kindOf(f: File) = when (f.extension.lowercase()) {
        "hwp", "hwpx", "moah", "doc", "docx", "moaw", "rtf", "txt" -> "HWP"
        "xlsx", "xls", "csv", "moax" -> "Sheet"; "pptx", "ppt", "moap" -> "Slide"; "pdf" -> "PDF"; else -> "기타"
    }

    // Rebuilds three areas: the license card, then the filter chips, then the recent-document
    // table.
    fun refresh() {
        refreshLicense()
        // 최근 문서를 유형으로 걸러 보는 필터(전체 / HWP / Sheet / Slide / PDF)
        filterRow.removeAll()
        for (f in listOf("전체", "HWP", "Sheet", "Slide", "PDF"))
            // A chip click stores its label and runs the full refresh again, which rebuilds the
            // chips too, so the selected state moves to the clicked chip.
            filterRow.add(FilterChip(f, f == recentFilter) { recentFilter = f; refresh() })
        filterRow.revalidate(); filterRow.repaint()
        // 최근 문서 테이블
        recentBox.removeAll()
        // Reads the recent list again on every refresh, so rows removed through the row menu
        // disappear here.
        val files = Recent.list().filter { recentFilter == "전체" || kindOf(it) == recentFilter }
        val card = object : JPanel(BorderLayout()) {
            override fun paintComponent(g0: Graphics) {
                g0.create().let { g -> g as Graphics2D; Moa.antialias(g)
                    box(g, 0f, 0f, width, height, 12f, Color.WHITE, HomeColor.border); g.dispose() } }
        }.apply { isOpaque = false; border = EmptyBorder(1, 1, 1, 1) }
        val inner = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
        // The header row is always added first, even when no file matches.
        inner.add(RecentRow(null))
        // With no filter the empty message explains how to open a file; with a filter it names the
        // chosen type instead.
        if (files.isEmpty()) inner.add(JPanel(BorderLayout()).apply { isOpaque = false; border = EmptyBorder(26, 18, 28, 18)
            add(label(if (recentFilter == "전체") "아직 연 문서가 없어요. 파일을 이 창으로 끌어다 놓거나 ‘파일 열기’를 눌러 보세요."
                else recentFilter + " 문서가 없어요.", 13f, false, HomeColor.soft), BorderLayout.CENTER) })
        else files.forEach { inner.add(RecentRow(it)) }
        card.add(inner, BorderLayout.CENTER)
        recentBox.add(card, BorderLayout.CENTER)
        recentBox.revalidate(); recentBox.repaint()
    }

    /** 파일을 고친 시각 — 오늘이면 시:분, 어제, 올해면 월·일, 그 밖엔 연·월·일. */
    private fun ago(f: File): String {
        // Uses the system time zone, so a file changed yesterday at 23:50 local time shows "어제". A
        // file that no longer exists reports 0, which falls into the full year-month-day branch.
        val t = f.lastModified(); val dt = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())
        val d = dt.toLocalDate(); val today = LocalDate.now()
        return when {
            d == today -> "오늘 %02d:%02d".format(dt.hour, dt.minute)
            d == today.minusDays(1) -> "어제"
            d.year == today.year -> "${d.monthValue}월 ${d.dayOfMonth}일"
            else -> "${d.year}. ${d.monthValue}. ${d.dayOfMonth}."
        }
    }
    /**
     * 파일이 있는 위치를 사람이 읽기 쉽게 — 사용자 홈 기준 상대경로 + Documents/Desktop/Downloads
     * 는 "문서/바탕 화면/다운로드"로 번역. 휴대폰에서 받은 파일은 "휴대폰에서 받음"으로 표시.
     */
    private fun where(f: File): String {
        // Example: with home /home/u and parent /home/u/Documents/Work, the prefix is stripped to
        // "Documents/Work", the folder name is translated to "문서/Work", and the result is "문서 ›
        // Work". A parent equal to home leaves nothing and gives "내 폴더".
        val home = File(System.getProperty("user.home")).absolutePath
        val parent = f.absoluteFile.parentFile?.absolutePath ?: return ""
        // 휴대폰 수신함
        if (parent.contains("Moa", true) && parent.contains("phone", true)) return "휴대폰에서 받음"
        var rel = parent
        if (rel.startsWith(home)) rel = rel.removePrefix(home).trimStart('\\', '/')
        // 한국어 폴더명 번역
        rel = rel.replace("Documents", "문서").replace("Desktop", "바탕 화면").replace("Downloads", "다운로드")
        // 구분자를 '›' 로
        val parts = rel.split('\\', '/').filter { it.isNotEmpty() }
        return parts.joinToString(" › ").ifEmpty { "내 폴더" }
    }

    /** 확장자 → 컬러 태그 배경/글자 — 새로 만들기 카드와 같은 팔레트 */
    private fun extColors(ext: String): Pair<Color, Color> = when (ext.lowercase()) {
        "hwp", "hwpx", "moah" -> Color(0xEAF1FC) to Color(0x2A62C4)
        "doc", "docx", "moaw" -> Color(0xE8ECF7) to Color(0x2B4C9B)
        "xls", "xlsx", "csv", "moax" -> Color(0xE6F4EC) to Color(0x187A42)
        "ppt", "pptx", "moap" -> Color(0xFCEFE6) to Color(0xB4511A)
        "pdf" -> Color(0xFDECEC) to Color(0xB81C25)
        else -> Color(0xF1EFF0) to HomeColor.soft
    }

    /** 최근 문서 한 행 — 이름 / 위치 / 고친 때 / ⋮. f 가 null 이면 머리글 행. */
    private inner class RecentRow(val f: File?) : JPanel(null) {
        /**
         * Header rows get plain text labels in these fields; file rows get a tag-plus-name panel
         * and a "더 보기" button, which stays null for the header.
         */
        private val nameCell: JComponent
        private val loc: JLabel; private val time: JLabel; private val more: JComponent?
        private var hover = false
        init {
            isOpaque = false
            // The header row is 38 px tall and each file row is 46 px; the maximum height is
            // pinned to match, so BoxLayout never stretches a row.
            preferredSize = Dimension(600, if (f == null) 38 else 46)
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
            if (f == null) {
                nameCell = label("이름", 12f, false, HomeColor.soft)
                loc = label("위치", 12f, false, HomeColor.soft)
                time = label("고친 때", 12f, false, HomeColor.soft)
                more = null
            } else {
                val (bg, fg) = extColors(f.extension)
                nameCell = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply { isOpaque = false
                    // The tag shows at most four upper-case letters of the extension ("hwpx"
                    // becomes "HWPX"), or "?" when there is none.
                    add(ExtTag(f.extension.uppercase().take(4).ifEmpty { "?" }, bg, fg, 40, 22))
                    add(label(f.name, 13f, false, HomeColor.ink).apply { font = Moa.ui(13f, true).deriveFont(Font.PLAIN)
                        toolTipText = f.absolutePath
                        addMouseListener(object : MouseAdapter() {
                            // The name label needs its own listener because Swing sends a click to
                            // the deepest component that has a mouse listener, so the row's
                            // listener does not receive clicks on the label.
                            override fun mouseClicked(e: MouseEvent) { f?.let { onFile(it) } }
                        }) }) }
                loc = label(where(f), 13f, false, HomeColor.soft).apply {
                    // The phone icon is chosen by comparing the exact text returned from `where`.
                    if (text == "휴대폰에서 받음") icon = HIcon("phone", 14, HomeColor.soft) }
                time = label(ago(f), 13f, false, HomeColor.soft)
                more = MButton(null, HIcon("more", 16, HomeColor.soft), BtnStyle.ICON, "더 보기").apply {
                    addActionListener {
                        val m = MPopup()
                        m.addItem("열기", action = { f?.let { onFile(it) } })
                        m.addItem("들어 있는 폴더 열기", action = {
                            try { f?.let { Desktop.getDesktop().open(it.absoluteFile.parentFile) } } catch (e: Exception) {} })
                        // Removes the file from the recent list, then rebuilds the whole screen;
                        // this row is discarded and replaced with new rows.
                        m.addItem("목록에서 빼기", action = { f?.let { Recent.remove(it) }; this@HomeScreen.refresh() })
                        m.show(this, 0, height) }
                }
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) { f?.let { onFile(it) } }
                    override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
                    override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
                })
            }
            add(nameCell); add(loc); add(time); more?.let { add(it) }
        }
        /**
         * Worked example at width 632: w=600, rest=600-120-44-36=400, name gets 240 and location
         * 160; name at x=16, location at 268, time at 440, and the 32 px menu button at 582. The
         * name cell is 28 px tall and centred, at y=9 in a 46 px row.
         */
        override fun doLayout() {
            val w = width - 32; val h = height
            val goW = 120; val gStar = 44; val rest = w - goW - gStar - 36
            val aW = rest * 3 / 5; val bW = rest - aW         // 이름·위치 가변, 고친 때는 고정 컬럼
            var x = 16
            nameCell.setBounds(x, (h - 28) / 2, aW, 28); x += aW + 12
            loc.setBounds(x, 0, bW, h); x += bW + 12
            time.setBounds(x, 0, goW, h); x += goW + 12
            more?.setBounds(x + gStar - 34, (h - 32) / 2, 32, 32)
        }
        /**
         * The row is not opaque, so it paints only the hover fill and a 1 px bottom rule, which is
         * darker on the header row.
         */
        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            if (hover) { g.color = Color(0xFAF7F7); g.fillRect(1, 0, width - 2, height) }
            g.color = if (f == null) HomeColor.line else Color(0xF3EFF0)
            g.fillRect(1, height - 1, width - 2, 1)
        }
    }

    // ── 서식 모달 — 카테고리별로 서식을 고르는 창 ──
    /** 서식 모달을 띄운다 — 왼쪽 카테고리 ↔ 오른쪽 썸네일 그리드(이름 검색 연동). */
    fun gallery() {
        // The dialog is application-modal and owned by the window that holds the screen.
        val owner = SwingUtilities.getWindowAncestor(component)
        val d = JDialog(owner, "서식", Dialog.ModalityType.APPLICATION_MODAL)
        // 5열 그리드 — 칸 높이는 칸 폭에서 계산
        val grid = JPanel(ColGrid(5, 14) { w -> w * 4 / 3 + 46 }).apply {
            // Each cell's height comes from its width, using the same rule as the home-screen
            // template row but with 5 columns.
            isOpaque = false; border = EmptyBorder(4, 2, 4, 2) }
        val q = MField(18, "서식 이름 찾기")
        // Local state read by both `catItem` and `fill`; changing it and calling `fill` redraws
        // the grid and the highlighted category.
        var cat: String = "전체"
        // 카테고리 목록(왼쪽) — 클릭하면 그 분류만
        val cats = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color.WHITE; border = EmptyBorder(16, 12, 16, 12) }
        // Declared before it is assigned because `catItem` calls `fill`, and `fill` in turn
        // creates the `catItem` entries.
        lateinit var fill: () -> Unit
        // The label appends the template count: the total for "전체", or the count for one category.
        fun catItem(c: String) = NavItem(if (c == "전체") "grid" else "folder",
            "$c  " + (if (c == "전체") Templates.all.size else Templates.all.count { it.category == c }),
            c == cat) { cat = c; fill() }
        // 검색어·분류로 그리드를 채우고 카테고리 목록도 다시 그림
        fill = {
            grid.removeAll()
            val ql = q.text.trim()
            for (t in Templates.all.filter {
                    (cat == "전체" || it.category == cat) &&
                        (ql.isEmpty() || it.name.contains(ql, true) || it.desc.contains(ql, true) ||
                            tr(it.name).contains(ql, true) || tr(it.desc).contains(ql, true)) })
                grid.add(TemplateTile(t) { d.dispose(); onTemplate(it) })
            cats.removeAll()
            cats.add(full(label("분류", 12f, true, HomeColor.soft).apply { border = EmptyBorder(0, 12, 8, 0) }, 24))
            for (c in listOf("전체") + Templates.categories) { cats.add(full(catItem(c), 40)); cats.add(Box.createVerticalStrut(4)) }
            cats.add(Box.createVerticalGlue()); cats.revalidate(); cats.repaint()
            grid.revalidate(); grid.repaint()
        }
        // Every insert, remove or attribute change in the search field refills the grid
        // immediately.
        q.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = fill()
            override fun removeUpdate(e: DocumentEvent) = fill()
            override fun changedUpdate(e: DocumentEvent) = fill() })
        // Fills the grid and category list once before the dialog is shown, so it never opens
        // empty.
        fill()
        // 본문 — 썸네일 그리드
        val content = FitColumn().apply { layout = BorderLayout(); background = HomeColor.bg
            // The grid sits in NORTH, so it keeps its preferred height and is not stretched
            // vertically.
            border = EmptyBorder(4, 20, 20, 20); add(grid, BorderLayout.NORTH) }
        val right = JPanel(BorderLayout()).apply { background = HomeColor.bg }
        // 제목 + 검색 칸
        right.add(JPanel(BorderLayout(12, 0)).apply { isOpaque = false; border = EmptyBorder(18, 20, 14, 20)
            add(label("서식으로 시작", 18f, true, HomeColor.ink), BorderLayout.WEST)
            q.preferredSize = Dimension(240, 36); add(q, BorderLayout.EAST) }, BorderLayout.NORTH)
        // 세로 스크롤 + 얇은 스크롤바
        right.add(JScrollPane(content).apply { border = null; viewport.background = HomeColor.bg
            verticalScrollBar.unitIncrement = 24; horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            ThinScrollBarUI.apply(this) }, BorderLayout.CENTER)
        // The category list scrolls on its own, 200 px wide, with a 1 px rule separating it from
        // the template area.
        d.contentPane = JPanel(BorderLayout()).apply { add(JScrollPane(cats).apply { border = BorderFactory.createMatteBorder(0, 0, 0, 1, HomeColor.line); preferredSize = Dimension(200, 10) }, BorderLayout.WEST); add(right, BorderLayout.CENTER) }
        d.setSize(1060, 720); d.setLocationRelativeTo(owner)
        // For a modal dialog this call blocks until the dialog closes; a tile click disposes the
        // dialog before it calls `onTemplate`.
        d.isVisible = true
    }

}
