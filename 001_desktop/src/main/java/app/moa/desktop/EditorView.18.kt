package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.border.EmptyBorder

class EditorView : DocView {
    /**
     * Fields are lateinit, so the ruler's paint must not run before doc, lay, canvas and caret are
     * set, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var doc: EDoc
    private lateinit var lay: DocLayout
    private lateinit var canvas: JComponent
    private lateinit var caret: Pos
    private lateinit var anchor: Pos

    /** Document snapshot with caret and anchor. */
    private class Snap(val doc: EDoc, val caret: Pos, val anchor: Pos)

    /** 눈금자 — 페이지 설정과 연동된 여백 표시. */
    private inner class Ruler : JComponent() {
        init { preferredSize = Dimension(10, 24); isOpaque = true
            toolTipText = "눈금자(cm)" }

        /**
         * Width follows the canvas's preferred width so the ruler scrolls in step with it, while
         * the height stays at 24.
         */
        override fun getPreferredSize() = Dimension(canvas.preferredSize.width, 24)

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            Moa.antialias(g); g.color = Moa.app; g.fillRect(0, 0, width, height)
            g.color = Moa.line; g.fillRect(0, height - 1, width, 1)
            // The ruler shows the page holding the caret's line, and falls back to page 0 when
            // lineFor finds no line.
            val box = lay.lineFor(caret); val cp = box?.page ?: 0
            val pg = pgAt(cp); val o = pageOrigin(cp).x
            // Converts page points to ruler pixels, for example 100 pt at scale 0.5 from origin 40
            // gives 90.
            fun px(pt: Float) = o + pt * scale
            val y0 = 4f; val h = height - 8f
            // 페이지 단면
            g.color = Color(0xE4E1DA); g.fill(RoundRectangle2D.Float(px(0f), y0, pg.widthPt * scale, h, 4f, 4f))
            g.color = Moa.panel                     // 본문 폭
            g.fill(Rectangle2D.Float(px(pg.marginLeft), y0, pg.contentWidth * scale, h))
            // cm 눈금
            g.font = Moa.ui(9.5f); g.color = Moa.inkFaint
            // There are 72/2.54, or about 28.35, points per cm. The counter starts negative so
            // that tick 0 falls on the left margin; with a 72 pt margin, i starts at -2 and the
            // first tick sits at about 15.3 pt.
            val cm = 72f / 2.54f; var i = -(pg.marginLeft / cm).toInt()
            // Ticks continue until they pass the page width, and labels show abs(i), so numbers
            // rise in both directions away from the margin.
            while (pg.marginLeft + i * cm <= pg.widthPt) {
                val x = px(pg.marginLeft + i * cm)
                // Tick 0, at the margin, gets no label, and neither do ticks at or left of the
                // page's left edge.
                if (i != 0 && x > px(0f)) {
                    g.color = Moa.inkFaint; val t = kotlin.math.abs(i).toString()
                    val fm = g.fontMetrics
                    // At scale 0.55 or below, only even labels are drawn, which keeps the digits
                    // from crowding.
                    if (scale > 0.55f || i % 2 == 0)   // 좁을 때는 짝수 눈금만
                        g.drawString(t, x - fm.stringWidth(t) / 2f, y0 + h / 2 + fm.ascent / 2f - 1)
                }
                // A short mark at each half centimetre is drawn for every i, whether or not a
                // label was drawn.
                val half = px(pg.marginLeft + (i + .5f) * cm)   // 반 칸 작은 눈금
                g.color = Color(0xB9B4AA); g.fill(Rectangle2D.Float(half, y0 + h - 4, 1f, 3f))
                i++
            }
            // 들여쓰기 마커 — 활성 단락 기준
            val pf = getDoc().para(caretBlock()).pfmt
            val left = px(pg.marginLeft + pf.indentLeft)
            // firstLine is an offset from the left indent, so a negative value puts this marker
            // left of the left-indent marker.
            val first = px(pg.marginLeft + pf.indentLeft + pf.firstLine)
            val right = px(pg.widthPt - pg.marginRight - pf.indentRight)
            g.color = Moa.accent
            // The first-line marker points down from the top edge, and the left and right indent
            // markers point up from the bottom.
            g.fill(java.awt.Polygon(intArrayOf((first - 4.5f).toInt(), (first + 4.5f).toInt(),
                first.toInt()), intArrayOf(y0.toInt(), y0.toInt(), (y0 + 6).toInt()), 3))   // ▼ first line
            val midY = y0 + h
            g.fill(java.awt.Polygon(intArrayOf((left - 4.5f).toInt(), (left + 4.5f).toInt(), left.toInt()),
                intArrayOf(midY.toInt(), midY.toInt(), (midY - 6).toInt()), 3))             // ▲ left indent
            g.fill(java.awt.Polygon(intArrayOf((right - 4.5f).toInt(), (right + 4.5f).toInt(), right.toInt()),
                intArrayOf(midY.toInt(), midY.toInt(), (midY - 6).toInt()), 3))             // ▲ right indent
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // 색 선택 버튼 — 아이콘 아래 색 띠로 현재 색을 보여 준다.
    private class SwatchButton(k: Ico.K, tip: String, private val open: (JComponent) -> Unit) :
        MButton(text = null, icon = Ico(k, 18), style = BtnStyle.TOOL, tip = tip) {
        /**
         * Null means no colour and draws an empty outlined strip. The setter repaints so the strip
         * follows changes at once.
         */
        var swatch: Color? = Color.BLACK
            set(v) { field = v; repaint() }

        init {
            preferredSize = Dimension(42, 32)            // A + ▾
            // The callback receives the button itself.
            addActionListener { open(this) }
            horizontalAlignment = LEFT
            border = EmptyBorder(0, 7, 4, 0)
        }

        override fun getIcon(): Icon = super.getIcon()

        /**
         * Painting no border means the EmptyBorder only supplies insets for the left-aligned icon.
         */
        override fun paintBorder(g: Graphics?) {}         // 테두리 없음 — 색 띠만

        override fun paintComponent(g0: Graphics) {
            super.paintComponent(g0)
            // The copy keeps antialias and colour changes from leaking into the caller's Graphics,
            // and it is disposed at the end.
            val g = g0.create() as Graphics2D
            Moa.antialias(g)
            Ico(Ico.K.CHEVRON_DOWN, 10, Moa.inkFaint)   // 열림 표시 ▾
                .paintIcon(this, g, width - 13, height / 2 - 6)
            swatch?.let {
                g.color = it
                g.fill(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
            } ?: run {                                    // '색 없음' — 빈 사각
                g.color = Moa.lineStrong
                g.draw(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
            }
            g.dispose()
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // 표 크기 조절 드래그 상태 — 시작점, 표 위치와 크기, 열 너비와 행 높이.
    private class TblDrag(val block: Int, val h: Int, val sx: Float, val sy: Float,
                          val page: Int, val left: Float, val top: Float, val w: Float,
                          val hgt: Float, val widths: FloatArray, val rowH: FloatArray) {
        /**
         * cx and cy start at the drag start point (sx, sy).
         */
        var cx = sx; var cy = sy; var on = false
    }

}
