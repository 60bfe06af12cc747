/*
 * Builds the main application window's shell: a start screen, one tab per open document, a ribbon,
 * a status line and a custom top bar. Open documents live in the tabs list, and the active field
 * points at the tab whose view receives zoom changes and whose hints reach the status label.
 * Popups for the tab list and the new-document menu call back into show, newDocument, newSheet and
 * newSlides. The about dialog and document-comparison helpers build HTML text for labels.
 * TopLayout records the width left for tabs in tabRoom each time it lays out the bar.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.Window
import java.io.File
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder
import kotlin.jvm.internal.Ref

/** 모아오피스 2027 의 앱 셸 — 시작 화면([HomeScreen]), 열린 문서 탭, 리본([RibbonSpec])을 한 창에 담는다. */
class MoaShell(private val owner: () -> Window) {

    /**
     * Tabs in opening order; the tab-list popup lists them in this same order.
     */
    private val tabs = ArrayList<Tab>()

    /** 상단 바에서 탭 영역에 남는 너비 — [TopLayout] 이 배치할 때마다 갱신한다. */
    private var tabRoom = 0

    internal val status = JLabel(" ")

    /**
     * Null when no document tab is open, in which case zoom and tab hints do nothing.
     */
    private var active: Tab? = null

    /**
     * The four callbacks route start-screen choices (template, new document of a format, new
     * sheet, new slides) back into this shell.
     */
    internal val start = HomeScreen(
        { t -> useTemplate(t) },
        { f -> newDocument(null, f) },
        { e -> newSheet(e) },
        { e -> newSlides(e) },
    )

    private val spec = RibbonSpec(this)

    // ──────────────────────────── 정보(제품 등록) ────────────────────────────

    /** 정보 창 — 표식, 버전·등록 상태, 안내 문구와 함께 제품 등록 버튼을 보여 준다. */
    fun about() {
        // The modal dialog blocks until it is closed, so the code after setVisible runs only once
        // the dialog is gone.
        val d = JDialog(owner(), "모아오피스 2027 정보", Dialog.ModalityType.APPLICATION_MODAL)
        d.contentPane = JPanel(BorderLayout(0, 16)).apply {
            background = Moa.panel
            border = EmptyBorder(26, 30, 22, 30)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 14, 0)).apply {
                isOpaque = false
                add(object : JComponent() {
                    private val icon = MoaLogo.icon(48)
                    override fun getPreferredSize() = Dimension(icon.iconWidth, icon.iconHeight)
                    override fun paintComponent(g: Graphics) = icon.paintIcon(this, g, 0, 0)
                })
                add(JPanel().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    add(label("모아오피스 2027", 22f, true))
                    add(label("버전 " + APP_VERSION + "  ·  " + License.statusText(), 13f, color = Moa.inkSoft))
                })
            }, BorderLayout.NORTH)
            add(
                label(
                    "<html><div style='width:380px;line-height:1.55'>HWP·DOCX·XLSX·PPTX·PDF 문서를 이 PC 안에서 열고 고칩니다. 구글 로그인한 경우에만 내 문서함으로 올립니다.<br><br><span style='color:#6E7583'>본 제품은 한글과컴퓨터의 한/글 문서 파일(.hwp) 공개 문서를 참고하여 개발하였습니다.<br>글꼴: 이 PC에 설치된 글꼴과 함께 설치된 무료 글꼴(SIL Open Font License)을 사용합니다.</span></div></html>",
                    13.5f,
                    color = Moa.ink,
                ),
                BorderLayout.CENTER,
            )
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(MButton("제품 등록", null, BtnStyle.SECONDARY) {
                    // The about dialog is disposed before the registration dialog opens, and
                    // refreshLicense runs only after showDialog returns.
                    d.dispose()
                    License.showDialog(owner())
                    refreshLicense()
                })
                add(MButton("닫기", null, BtnStyle.PRIMARY) {
                    d.dispose()
                })
            }, BorderLayout.SOUTH)
        }
        d.pack()
        d.isResizable = false
        d.setLocationRelativeTo(owner())
        d.isVisible = true
    }

    // ──────────────────────────── 문서 비교 ────────────────────────────

    /** 비교용 문단 목록 — 본문은 폭 없는 공백을 빼고 뒤 공백을 자르며, 개체는 "[종류]" 로 적는다. */
    private fun docLines(d: EDoc): List<String> = d.blocks.map { b ->
        if (b is EPara) {
            // Zero-width spaces are removed and trailing blanks are cut so that such differences
            // do not make otherwise equal paragraphs count as changed.
            b.text.toString().replace("\u200b", "").trimEnd()
        } else {
            "[" + (b as EObject).kind + "]"
        }
    }

    /** HTML 로 넣을 글 — 빈 줄은 자리를 지키도록 &nbsp; 로 바꾼다. */
    private fun escapeHtml(t: String): String =
        t.replace("&", "&amp;").replace("<", "&lt;").ifEmpty { "&nbsp;" }

    /** 쌓인 같은 문단 수를 한 줄로 적고 0으로 돌린다. */
    private fun flushSame(same: Ref.IntRef, html: StringBuilder) {
        // Writes nothing when the count is zero, so calling it twice in a row adds only one
        // summary line.
        if (same.element > 0) {
            html.append("<div style='color:#999'>… 같은 문단 " + same.element + "개 …</div>")
            same.element = 0
        }
    }

    // ──────────────────────────── 인쇄 미리 보기 ────────────────────────────

    private fun updatePreview(lbl: JLabel, page: Ref.IntRef, e: EditorView, img: JComponent) {
        // The page index is zero-based: element 0 with 5 pages shows "1 / 5쪽".
        lbl.text = "${page.element + 1} / ${e.pageCount}쪽"
        img.repaint()
    }

    // ──────────────────────────── 리본·상태줄 ────────────────────────────

    private fun zoomActive(p: Int) {
        // Does nothing when no tab is active.
        active?.view?.zoomPercent = p
    }

    private fun fileMenu(anchor: JComponent) {
        spec.fileMenu(anchor)
    }

    private fun setCloudStatus(text: String) {
        status.text = text
    }

    /** 탭이 알려 온 안내는 그 탭이 활성일 때만 상태줄에 띄운다. */
    private fun tabStatus(t: Tab, hint: String) {
        // Tab does not override equals, so this is an identity check; hints from background tabs
        // are dropped.
        if (active == t) {
            status.text = hint
        }
    }

    /**
     * Uses the same EPara/EObject rule as docLines but keeps zero-width spaces and trailing
     * blanks.
     */
    private fun blockText(b: EBlock): CharSequence =
        if (b is EPara) b.text.toString() else "[" + (b as EObject).kind + "]"

    /** 편지 병합 필드 이름 — 첫 묶음을 앞뒤 공백 없이. */
    private fun fieldName(m: MatchResult): String = m.groupValues[1].trim()

    // ──────────────────────────── 탭 줄 메뉴 ────────────────────────────

    /** 열린 탭 목록 — 고치고 저장 안 한 탭엔 ● 를 붙인다. */
    private fun showTabList(b: MButton) {
        val popup = MPopup()
        for (t in tabs) {
            // The currently active tab is shown as selected; choosing an entry switches to that
            // tab.
            popup.addItem((if (t.dirty) "● " else "") + t.name, null, active == t, null) {
                show(t)
            }
        }
        popup.show(b, 0, b.height)
    }

    private fun showNewMenu(b: MButton) {
        val popup = MPopup()
        popup.addItem("MoaHWP 문서", null, false, "Alt+N") { newDocument(null, SaveFormat.HWP) }
        popup.addItem("MoaDoc 문서") { newDocument(null, SaveFormat.DOCX) }
        popup.addItem("MoaSheet 표") { newSheet("xlsx") }
        popup.addItem("MoaSlide 발표") { newSlides("pptx") }
        popup.addSep()
        popup.addItem("서식 모두 보기…") {
            // Goes to the start screen first, then opens its template gallery.
            home()
            start.gallery()
        }
        popup.show(b, 0, b.height)
    }

    /** 브랜드 자리 — 표식과 제품 이름, 누르면 처음 화면으로. */
    private inner class MarkButton : JButton("모아오피스 2027", MoaLogo.icon(30)) {
        init {
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isRolloverEnabled = true
            isOpaque = false
            isFocusable = false
            font = Moa.ui(16f, bold = true)
            foreground = HomeColor.ink
            iconTextGap = 10
            border = EmptyBorder(4, 2, 4, 6)
            toolTipText = "처음 화면 (Ctrl+Shift+H)"
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { home() }
        }
    }

    /**
     * Exactly one of the typed getters is non-null when view is one of the four known kinds;
     * otherwise all are null.
     */
    private class Tab(var file: File, val view: DocView, val resource: AutoCloseable? = null) {
        val editor: EditorView? get() = view as? EditorView
        val sheet: SheetView? get() = view as? SheetView
        val slides: SlideView? get() = view as? SlideView
        val pdf: PdfView? get() = view as? PdfView

        /** 저장된 파일 이름, 없으면 새 문서 이름. */
        val name: String
            get() = when {
                // Checked in order editor, sheet, slides, pdf; an unsaved document shows its
                // untitled name.
                editor != null -> editor!!.file?.name ?: editor!!.untitled
                sheet != null -> sheet!!.file?.name ?: sheet!!.untitled
                slides != null -> slides!!.file?.name ?: slides!!.untitled
                pdf != null -> pdf!!.file.name
                else -> file.name
            }

        /**
         * True if the view, whatever its kind, reports unsaved changes; unknown view kinds always
         * report false.
         */
        val dirty: Boolean
            get() = editor?.dirty == true || sheet?.dirty == true || slides?.dirty == true || pdf?.dirty == true
    }

    /**
     * 상단 바 배치 — 오른쪽은 제 너비대로, 왼쪽은 남는 자리 안에서, 가운데는 170px 이상 남을 때만
     * 최대 460px 로 가운데 맞춰 보인다.
     */
    private inner class TopLayout(
        private val left: JComponent,
        private val mid: JComponent,
        private val right: JComponent,
    ) : LayoutManager {
        override fun addLayoutComponent(name: String?, comp: Component?) {}

        override fun removeLayoutComponent(comp: Component?) {}

        /**
         * Width is nominal; the bar always asks for a height of 56.
         */
        override fun preferredLayoutSize(parent: Container): Dimension = Dimension(10, 56)

        override fun minimumLayoutSize(parent: Container): Dimension = Dimension(10, 56)

        override fun layoutContainer(parent: Container) {
            val ins = parent.insets
            val x0 = ins.left
            val x1 = parent.width - ins.right
            val y = ins.top
            val h = (parent.height - ins.top - ins.bottom).coerceAtLeast(0)
            val gap = 16
            val rw = right.preferredSize.width
            // The right part gets its full preferred width first; left and middle share what
            // remains.
            right.setBounds(x1 - rw, y, rw, h)
            // Example: width 1200, no insets, right width 200 gives room 1200 − 200 − 16 = 984.
            val room = (x1 - rw - gap - x0).coerceAtLeast(0)
            val lw = left.preferredSize.width.coerceAtMost(room)
            left.setBounds(x0, y, lw, h)
            // Continuing: left width 300 leaves free = 984 − 300 − 16 = 668.
            val free = room - lw - gap
            if (free >= 170) {
                // Continuing: 668 is at least 170, so the middle is 460 wide and starts at 316 +
                // (668 − 460) / 2 = 420.
                val mw = free.coerceAtMost(460)
                val mh = mid.preferredSize.height.coerceAtMost(h)
                mid.isVisible = true
                // The middle keeps its preferred height, capped at the bar height, and is centred
                // vertically.
                mid.setBounds(x0 + lw + gap + (free - mw) / 2, y + (h - mh) / 2, mw, mh)
            } else {
                mid.isVisible = false
                // Zero bounds plus hiding keep a bar that is too narrow from showing a clipped
                // middle part.
                mid.setBounds(0, 0, 0, 0)
            }
            // tabRoom only changes when the room actually differs from the last layout.
            if (room != tabRoom) {
                tabRoom = room
            }
        }
    }
}
