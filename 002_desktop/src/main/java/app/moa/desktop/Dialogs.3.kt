/*
 * Builds the app's small modal dialogs for tab stops, page numbers, per-page hiding, and page
 * border and background, and wires each OK result to an EditorView call. Every dialog follows the
 * same path: it fills controls from the editor's current state, lays them out with form, wraps
 * them with frame, and shows the result. When OK is pressed, the callback reads the controls and
 * pushes the new values back to the editor. Cancel only hides the dialog, so the editor is left
 * untouched.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Border
import app.docviewer.api.TabStop
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.abs

/** 다이얼로그/패널 공통 헬퍼 — 대화상자 본문을 같은 결로 짠다. */
object Dialogs {
    /** 대화상자를 짓고 돌려보낸다. 감싸는 창을 부모로 둬서 한가운데 붙는다.
     *  띄우는 건 호출자 몫이다. */
    fun frame(c: Component, title: String, panel: JComponent, ok: String? = null, onOk: () -> Boolean): JDialog {
        val dlg = ThemedDialog(Windows.ancestor(c), title)
        dlg.cancelButton = MButton(tr("취소"), null, BtnStyle.GHOST) { dlg.isVisible = false }
        dlg.contentPanel.add(panel, BorderLayout.CENTER)
        dlg.okButton = MButton(ok ?: tr("확인"), null, BtnStyle.PRIMARY) {
            // An exception thrown by onOk counts as a refusal, so approved stays false. The dialog
            // is hidden whether or not the callback succeeds.
            val ok2 = runCatching { onOk() }.getOrElse { false }
            if (ok2) dlg.approved = true
            dlg.isVisible = false
        }
        dlg.pack()
        // Centering happens after pack so the final size is used.
        dlg.setLocationRelativeTo(Windows.ancestor(c as? JComponent))
        return dlg
    }

    /** 세로로 쌓인 입력 줄들. 토글 줄은 레이블을 비워서 들여쓴다. */
    private fun form(vararg rows: Pair<String, JComponent>): JPanel {
        val p = JPanel()
        p.layout = BoxLayout(p, BoxLayout.Y_AXIS)
        p.isOpaque = false
        p.border = BorderFactory.createEmptyBorder(16, 18, 8, 18)
        // Each row is a left-flowing panel followed by a 10px strut. An empty label text adds no
        // label, so that control starts at the row's left edge.
        for ((text, comp) in rows) {
            val row = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0))
            row.isOpaque = false
            row.alignmentX = Component.LEFT_ALIGNMENT
            if (text.isNotEmpty()) row.add(label(text, 12.5f, false, Moa.inkSoft))
            row.add(comp)
            p.add(row)
            p.add(Box.createVerticalStrut(10))
        }
        return p
    }

    /**
     * A transparent checkbox in the theme ink and font, pre-set to v.
     */
    private fun check(t: String, v: Boolean): JCheckBox = JCheckBox(t).apply {
        isOpaque = false; foreground = Moa.ink; font = Moa.ui(13f); isSelected = v
    }

    /**
     * The selection is matched by equality, so sel must equal one of items for it to be shown.
     */
    private fun <T> combo(items: List<T>, sel: T): JComboBox<T> = JComboBox(items.toTypedArray<Any?>() as Array<T>).apply {
        font = Moa.ui(12.5f, false); selectedItem = sel
    }

    /** 탭 위치를 글로 푼다 — "54, 200R" → 54pt 왼쪽, 200pt 오른쪽. */
    fun tabsText(l: List<TabStop>): String = l.joinToString(", ") { t ->
        val a = when (t.align) {
            Align.RIGHT -> "R"
            Align.CENTER -> "C"
            else -> ""
        }
        "${t.pos}$a"
    }

    /**
     * Splits on comma, space or semicolon and upper-cases each token. A trailing R or C sets the
     * alignment, and anything else is LEFT. Tokens that don't parse or fall outside 1–2000 are
     * dropped. On duplicate positions the first one wins, and the result is sorted. For example,
     * "200r, 54; 54C" gives 54 LEFT and 200 RIGHT.
     */
    fun parseTabs(s: String): List<TabStop> = s.split(',', ' ', ';')
        .map { it.trim().uppercase() }
        .filter { it.isNotEmpty() }
        .mapNotNull { tok ->
            val al = when {
                tok.endsWith("R") -> Align.RIGHT
                tok.endsWith("C") -> Align.CENTER
                else -> Align.LEFT
            }
            // All trailing R, C and L letters are stripped, so "12RC" reads as 12. Its alignment
            // is CENTER because the last letter is checked.
            val v = tok.trimEnd('R', 'C', 'L').toFloatOrNull() ?: return@mapNotNull null
            if (v !in 1f..2000f) return@mapNotNull null
            TabStop(v, al)
        }.distinctBy { it.pos }.sortedBy { it.pos }

    fun tabSettings(ed: EditorView) {
        // The field starts with the current paragraph's tabs in the same text form that parseTabs
        // reads back.
        val f = JTextField(tabsText(ed.paraFmtNow().tabs), 24).apply { font = Moa.ui(13f) }
        val hint = label("pt 단위, 쉼표로 나눔 · 뒤에 R 오른쪽 탭, C 가운데 탭 (예: 54, 200R)", 12f, false, Moa.inkFaint)
        frame(ed.component, "탭 설정", form("탭 위치" to f, "" to hint)) {
            // Invalid tokens are silently dropped, so OK always succeeds. An empty field sets an
            // empty tab list.
            ed.setTabs(parseTabs(f.text))
            true
        }.isVisible = true
    }

    fun pageNumbers(ed: EditorView) {
        // 이름 → (위쪽인지, 정렬)
        val pos = listOf(
            "아래 가운데" to (false to Align.CENTER),
            "아래 오른쪽" to (false to Align.RIGHT),
            "아래 왼쪽" to (false to Align.LEFT),
            "위 가운데" to (true to Align.CENTER),
            "위 오른쪽" to (true to Align.RIGHT),
            "위 왼쪽" to (true to Align.LEFT),
        )
        // The combo lists the names in the same order as pos, so selectedIndex indexes pos
        // directly.
        val where = combo(pos.map { it.first }, pos.first().first)
        val deco = check("줄표 넣기 (- 1 -)", true)
        frame(
            ed.component, "쪽 번호 매기기",
            form(
                "위치" to where,
                "" to deco,
                "" to label("지금 구역의 머리말/꼬리말을 쪽 번호로 바꿔요", 12f, false, Moa.inkFaint),
            ),
        ) {
            // The pair is split into the top/bottom flag and the alignment.
            val (top, align) = pos[where.selectedIndex].second
            ed.setPageNumbers(top, align, deco.isSelected)
            true
        }.isVisible = true
    }

    fun hidePage(ed: EditorView) {
        // 감춤 비트: 1 머리말, 2 꼬리말, 0x20 쪽 번호, 0x10 쪽 배경
        val h = ed.currentPageHide
        val hd = check("머리말", (h and 1) != 0)
        val ft = check("꼬리말", (h and 2) != 0)
        val pn = check("쪽 번호", (h and 0x20) != 0)
        val bg = check("쪽 배경", (h and 0x10) != 0)
        frame(
            ed.component, "현재 쪽만 감추기",
            form("감출 것" to hd, "" to ft, "" to pn, "" to bg),
        ) {
            // The mask built here uses the same bit values as the boxes were read with. The clear
            // call below passes 51, which is 1+2+16+32, so it removes all four bits before the
            // checked ones are set again.
            val bits = (if (hd.isSelected) 1 else 0) or (if (ft.isSelected) 2 else 0) or
                (if (pn.isSelected) 32 else 0) or (if (bg.isSelected) 16 else 0)
            // 네 비트를 모두 지운 뒤 고른 것만 다시 켠다
            ed.hideOnCurrentPage(51, false)
            // If every box is unchecked, the clear alone is enough.
            if (bits != 0) {
                ed.hideOnCurrentPage(bits, true)
            }
            true
        }.isVisible = true
    }

    fun pageBorderBg(ed: EditorView) {
        val pg = ed.curPageSetup
        val on = check(tr("쪽 테두리 그리기"), pg.border != null)
        val widths = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.25f, 3.0f)
        // 지금 굵기에 가장 가까운 항목을 고른다
        val cur = pg.border?.let { b -> widths.minBy { abs(it - b.widthPt) } } ?: 0.5f
        // The selection string is built with the same "$it pt" format as the items, so it matches
        // one of them.
        val w = combo(widths.map { "$it pt" }, "$cur pt")
        val col = ColorBtn(pg.border?.color ?: 0xFF000000.toInt(), null)
        // The background state has three outcomes: picture bytes that were picked, an explicit
        // clear, or neither, which leaves the background as it is.
        var bg: ByteArray? = null
        var clearBg = false
        val bgLabel = label(
            if (pg.background != null) tr("배경 그림 있음") else tr("배경 그림 없음"),
            12.5f, false, Moa.inkSoft,
        )
        val pick = MButton(tr("그림 고르기…"), null, BtnStyle.SECONDARY) {
            val fc = MoaChooser().apply {
                dialogTitle = tr("쪽 배경 그림")
                fileFilter = FileNameExtensionFilter("그림 (PNG·JPG)", "png", "jpg", "jpeg", "bmp", "gif")
            }
            if (fc.showOpenDialog(ed.component) == JFileChooser.APPROVE_OPTION) {
                // The whole file is read into memory at pick time, and any earlier clear is
                // cancelled.
                bg = fc.selectedFile.readBytes()
                clearBg = false
                bgLabel.text = fc.selectedFile.name
            }
        }
        val clear = MButton(tr("배경 지우기"), null, BtnStyle.GHOST) {
            bg = null
            clearBg = true
            bgLabel.text = tr("배경 그림 없음")
        }
        val bgRow = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(pick)
            add(clear)
            add(bgLabel)
        }
        frame(
            ed.component, tr("쪽 테두리/배경"),
            form(
                "" to on,
                tr("선 굵기") to w,
                tr("선 색") to col,
                tr("배경") to bgRow,
                "" to label(
                    tr("테두리는 본문에서 5mm 바깥에 그려요(한글과 같음). 배경 그림이 있으면 한글 파일에는 배경만 저장돼요."),
                    12f, false, Moa.inkFaint,
                ),
            ),
        ) {
            // The alpha is forced to opaque. The width comes from the same list the combo was
            // built from.
            val b = if (on.isSelected) Border(widths[w.selectedIndex], col.value or 0xFF000000.toInt()) else null
            ed.setPageBorder(b)
            val data = bg
            // A newly picked picture takes priority over a clear. If neither was chosen,
            // setPageBackground is not called.
            if (data != null) {
                ed.setPageBackground(data)
            } else if (clearBg) {
                ed.setPageBackground(null)
            }
            true
        }.isVisible = true
    }

    /**
     * A swatch button that holds an ARGB value. Setting value notifies the listener and repaints.
     */
    private class ColorBtn(color: Int, var listener: (() -> Unit)?) : JButton() {
        var value = color
            set(v) {
                field = v; listener?.invoke(); repaint()
            }

        init {
            preferredSize = Dimension(34, 26)
            addActionListener {
                // The picker receives only the RGB part. The chosen colour is stored as fully
                // opaque, and a null result (nothing chosen) leaves value unchanged.
                MoaNotice.color(this@ColorBtn, tr("색 고르기"), this@ColorBtn, value and 0xFFFFFF)?.let {
                    value = 0xFF000000.toInt() or (it.rgb and 0xFFFFFF)
                }
            }
        }

        override fun paintComponent(g: Graphics) {
            // Drawing happens on a copy so the antialiasing hint and colour don't leak into the
            // caller's Graphics. The copy is disposed at the end.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Color(value)
            // A rounded swatch inset 4px on each side, outlined in the strong line colour.
            g2.fillRoundRect(4, 4, width - 8, height - 8, 6, 6)
            g2.color = Moa.lineStrong
            g2.drawRoundRect(4, 4, width - 8, height - 8, 6, 6)
            g2.dispose()
        }
    }
}
