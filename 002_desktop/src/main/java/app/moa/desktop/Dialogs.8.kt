/*
 * Builds the editor's navigation and information dialogs and renders license badges as PNG images.
 * Each dialog method reads state from an EditorView, turns it into label and value rows, and
 * passes them to frame with a title and a button caption before showing the result. licenseParts
 * splits a license name into a kind and a list of segment texts, which licenseBadge then draws as
 * a row of cells into a PNG byte array.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.math.roundToInt

object Dialogs {

    fun gotoPage(ed: EditorView) {
        // The upper bound is coerced to at least 1, so a document with no pages still gets a valid
        // range from 1 to 1.
        val s = num(1f, 1.0, ed.pageCount.coerceAtLeast(1).toDouble(), 1.0)
        frame(ed.component, "찾아가기", form("쪽 (1~${ed.pageCount})" to s), "이동") {
            // The spinner value is read as a float and rounded, so an entry of 2.6 goes to page 3.
            ed.gotoPage(f(s).roundToInt()); true
        }.isVisible = true
    }

    fun stats(ed: EditorView) {
        val rows = ed.stats().map { (k, v) -> k to label(v, 14f, true) }
        frame(ed.component, "글자 수 세기", form(*rows.toTypedArray()), "확인") { true }.isVisible = true
    }

    fun docInfo(ed: EditorView) {
        val f = ed.file
        val pg = ed.curPageSetup
        // If the document has no file, the name falls back to untitled. The size is shown only
        // when the file exists. Paper size is converted from points to millimetres by dividing by
        // 72/25.4, so a width of 595.3 pt shows as 210 mm.
        val rows = listOf(
            "파일" to label(f?.name ?: ed.untitled, 13f, true),
            "위치" to label(f?.parentFile?.absolutePath ?: "아직 저장하지 않음", 12.5f, false, Moa.inkSoft),
            "크기" to label(if (f?.exists() == true) "%,d 바이트".format(f.length()) else "-", 13f),
            "용지" to label("%.0f × %.0f mm".format(pg.widthPt / 2.8346457f, pg.heightPt / 2.8346457f), 13f),
            "쪽" to label("${ed.pageCount}", 13f),
            "상태" to label(if (ed.dirty) "저장하지 않은 내용 있음" else "저장됨", 13f)
        )
        frame(ed.component, "문서 정보", form(*rows.toTypedArray()), "확인") { true }.isVisible = true
    }

    /**
     * Keys go in a muted left column and values in a right column that takes the spare width. The
     * whole grid sits in a scroll pane with a fixed preferred size.
     */
    private fun scrollText(rows: List<Pair<String, String>>, w: Int = 460, h: Int = 340): JComponent {
        val panel = JPanel(GridBagLayout()).apply { background = Moa.panel }
        rows.forEachIndexed { i, (k, v) ->
            panel.add(label(k, 13f, false, Moa.inkSoft), GridBagConstraints().apply {
                gridx = 0; gridy = i; anchor = GridBagConstraints.NORTHWEST
                insets = Insets(4, 0, 4, 18)
            })
            panel.add(label(v, 13f), GridBagConstraints().apply {
                gridx = 1; gridy = i; anchor = GridBagConstraints.NORTHWEST
                weightx = 1.0; insets = Insets(4, 0, 4, 0)
            })
        }
        // An empty, transparent filler in the row after the last pair takes all the vertical
        // weight. This pushes the rows to the top instead of centring them.
        panel.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridy = rows.size; weighty = 1.0 })
        return JScrollPane(panel).apply {
            border = BorderFactory.createLineBorder(Moa.line)
            preferredSize = Dimension(w, h)
            ThinScrollBarUI.apply(this)
        }
    }

    fun fontInfo(ed: EditorView) {
        val used = ed.fontsUsed()
        val rows = used.map { (f, n) ->
            val avail = FontList.installed(f)?.let { "" } ?: "  · 이 PC에 없음(대체 글꼴로 표시)"
            f to "%,d 글자".format(n) + avail
        }.ifEmpty { listOf("글꼴" to "없음") }
        frame(ed.component, "글꼴 정보", scrollText(rows, 420, 220), "확인") { true }.isVisible = true
    }

    val ccl: LinkedHashMap<String, String>

    // ── 라이선스 배지: 머리 칸(cc/공공누리) 뒤에 항목 칸을 이어 붙인 PNG ──
    fun licenseBadge(kind: String, parts: List<String>): ByteArray {
        // Everything is drawn at twice the base size, so the badge is 62 px tall.
        val sc = 2; val h = 31 * sc
        val fontB = Moa.ui(11f * sc, true)
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().apply { font = fontB }
        val head = if (kind == "CC") "cc" else "공공누리"
        // Text widths are measured on a 1×1 probe before the real image exists, because the image
        // width depends on them. The head cell gets 32 px of padding and each part gets 24 px,
        // plus 2 px for the outer edge.
        val headW = probe.fontMetrics.stringWidth(head) + 16 * sc
        val segW = parts.map { probe.fontMetrics.stringWidth(it) + 12 * sc }
        val w = headW + segW.sum() + 2 * sc
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics(); Moa.antialias(g)
        g.color = Color(0x3D3D3D); g.fill(RoundRectangle2D.Float(0f, 0f, w.toFloat(), h.toFloat(), 6f * sc, 6f * sc))
        // 첫 칸(cc/공공누리)
        g.color = if (kind == "CC") Color(0xABB1AA) else Color(0x1E5AA8)
        // The head cell is inset by sc from the dark background, so a thin dark edge shows around
        // it as a border.
        g.fill(RoundRectangle2D.Float(sc.toFloat(), sc.toFloat(), headW.toFloat(), (h - 2f * sc), 5f * sc, 5f * sc))
        g.font = fontB
        val fm = g.fontMetrics
        g.color = if (kind == "CC") Color(0x111111) else Color.WHITE
        // Using (h + ascent − descent) / 2 as the baseline centres the glyphs vertically in the
        // cell.
        g.drawString(head, sc + (headW - fm.stringWidth(head)) / 2, (h + fm.ascent - fm.descent) / 2)
        var x = sc + headW
        g.color = Color.WHITE
        parts.forEachIndexed { i, t ->
            g.drawString(t, x + (segW[i] - fm.stringWidth(t)) / 2, (h + fm.ascent - fm.descent) / 2)
            x += segW[i]
        }
        g.dispose()
        val bo = ByteArrayOutputStream(); ImageIO.write(img, "png", bo); return bo.toByteArray()
    }

    fun licenseParts(name: String): Pair<String, List<String>> = when {
        // Names starting with 제 are treated as KOGL. The text before the colon becomes the first
        // segment, and the text after it is split on +, with blank pieces dropped.
        name.startsWith("제") -> "KOGL" to (listOf(name.substringBefore(":").trim()) +
                name.substringAfter(":").split("+").map { it.trim() }.filter { it.isNotEmpty() })
        else -> {
            // For CC, the first parenthesised group of capitals and hyphens is split on hyphens,
            // so "(BY-NC-SA)" becomes BY, NC and SA. A name with no such group defaults to BY.
            val m = Regex("\\(([A-Z-]+)\\)").find(name)
            "CC" to (m?.groupValues?.get(1)?.split("-") ?: listOf("BY"))
        }
    }

    val kogl: LinkedHashMap<String, String>

    val viewColors: LinkedHashMap<String, Color>

}
