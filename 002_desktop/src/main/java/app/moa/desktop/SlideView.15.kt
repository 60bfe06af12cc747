/*
 * Paints a slide editing canvas and its selection overlay for a `DocView`. `HitLayer` draws the
 * current slide's objects into a 720×405 logical area, which `stage` scales by `sc` and offsets by
 * `ox`/`oy`. It then draws, at full screen resolution, the master-mode banner, the rubber band,
 * selection outlines, resize handles, the table cell highlight and the animation badge.
 * `PrintMode` lists the print layouts, and `QuickBar` holds toolbar controls that are assigned
 * later.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JPanel

class SlideView : DocView {

    /**
     * Row and column of the highlighted table cell. It is drawn only when a single `STable` is
     * selected and both indices fit its current `rows`/`cols`, so stale indices after a table
     * shrinks are skipped.
     */
    private var selCell: Pair<Int, Int>? = null

    // --- canvas mechanics ---
    inner class HitLayer : JComponent() {
        init { isOpaque = false }
        /**
         * Returning false lets clicks on empty canvas pass through to components beneath. A
         * nonzero `dragMode` keeps events flowing even when a drag leaves every object.
         */
        override fun contains(x: Int, y: Int) =
            dragMode != 0 || objectAt(x, y) != null || handleAt(x, y) >= 0
        override fun paintComponent(graphics: Graphics) {
            val g = graphics.create() as Graphics2D
            Moa.antialias(g)
            val st = stage
            // With `sc` = 1.5 the slide covers 1080×607.5 screen pixels; the clip below truncates
            // to 1080×607 and adds 1 so the edge isn't cut.
            val w = 720 * st.sc; val h = 405 * st.sc
            // The clipped copy is translated to the stage origin, so after scaling, objects are
            // painted in slide coordinates.
            val gg = g.create(st.ox, st.oy, w.toInt() + 1, h.toInt() + 1) as Graphics2D
            Moa.antialias(gg)
            gg.scale(st.sc.toDouble(), st.sc.toDouble())
            gg.setRenderingHint(
                java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC
            )
            SlidePainter.paintObjects(gg, deck, current)
            gg.dispose()
            if (masterMode) {   // 마스터 편집 중임을 눈에 띄게 — 여기 넣은 개체는 전 슬라이드에 나옴
                g.font = Moa.ui(12f, true)
                val msg = tr("슬라이드 마스터 — 여기 넣은 개체는 모든 슬라이드에 나와요")
                val tw = g.fontMetrics.stringWidth(msg) + 24
                g.color = Color(deck.th.accent)
                // The banner is centred horizontally and sits 30 px above the stage, but never
                // above y = 4, so it stays visible when the stage is near the top.
                g.fill(RoundRectangle2D.Float(((width - tw) / 2f), (st.oy - 30).coerceAtLeast(4).toFloat(), tw.toFloat(), 24f, 12f, 12f))
                g.color = Color.WHITE
                g.drawString(msg, ((width - tw) / 2f) + 12, (st.oy - 30).coerceAtLeast(4) + 16.5f)
            }
            // The band fill keeps the accent's RGB but forces alpha 0x22 for a faint tint, then
            // gets a solid one-pixel outline.
            band?.let { g.color = Color((deck.th.accent and 0xFFFFFF) or 0x22000000, true); g.fill(it); g.color = Color(deck.th.accent); g.stroke = BasicStroke(1f); g.draw(it) }
            // Crisp selection + handles overlay at full resolution.
            if (selection.size > 1) {
                // Multi-selections also get a dashed box around each member, besides the solid
                // union box below.
                g.color = Color(deck.th.accent)
                g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(3f, 3f), 0f)
                selection.forEach { g.draw(screenRect(it)) }
            }
            selBounds()?.let { ub ->
                val b = selection.first()
                // `b` is only the first selected object, so the table and animation extras reflect
                // that object alone.
                val r = toScreen(ub)
                g.color = Color(deck.th.accent)
                g.stroke = BasicStroke(1.5f)
                g.draw(r)
                if (b is STable && selection.size == 1) {
                    selCell?.let { (rr, cc) ->
                        if (rr < b.rows && cc < b.cols) {
                            val c = SlidePainter.cellRect(b, rr, cc)
                            g.stroke = BasicStroke(2.5f)
                            // Converts the cell from slide units to screen units the same way the
                            // stage transform does: scale by `sc`, then add `ox`/`oy`.
                            g.draw(Rectangle2D.Float(st.ox + c.x * st.sc, st.oy + c.y * st.sc, c.width * st.sc, c.height * st.sc))
                        }
                    }
                }
                for (p in handlesOf(r)) {
                    // Each handle is a 9×9 square centred on its point, filled white and then
                    // outlined in the accent colour.
                    g.color = Color.WHITE; g.fill(Rectangle2D.Float(p.x.toFloat() - 4.5f, p.y.toFloat() - 4.5f, 9f, 9f))
                    g.color = Color(deck.th.accent); g.stroke = BasicStroke(1.3f)
                    g.draw(Rectangle2D.Float(p.x.toFloat() - 4.5f, p.y.toFloat() - 4.5f, 9f, 9f))
                }
                if (b.anim.length > 0) {
                    g.font = Moa.ui(10.5f, true)
                    val sp0 = AnimSpec.parse(b.anim)
                    // An order of 2 yields "2 " followed by the effect label; an order of 0 or
                    // below shows the effect label alone.
                    val lab = (if (sp0.order > 0) "${sp0.order} " else "") + Deck.animLabel(sp0.effect)
                    val tw = g.fontMetrics.stringWidth(lab) + 10
                    g.color = Color(deck.th.accent)
                    g.fill(RoundRectangle2D.Float(r.x.toFloat(), (r.y - 19).toFloat(), tw.toFloat(), 16f, 6f, 6f))
                    g.color = Color.WHITE; g.drawString(lab, r.x + 5, r.y - 7f)
                }
            }
            // Disposes only the copy made from `graphics`, leaving the caller's context unchanged.
            g.dispose()
        }
    }

    private var dragMode = 0
    private var band: Rectangle2D.Float? = null

    private val stage: Stage

    /**
     * `per` is the number of slides per page; only `FULL` prints in landscape.
     */
    enum class PrintMode(val label: String, val per: Int, val landscape: Boolean) {
        FULL("전체 페이지 슬라이드", 1, true),
        NOTES("슬라이드 노트(메모)", 1, false),
        H2("유인물 — 2슬라이드", 2, false),
        H3("유인물 — 3슬라이드(메모 줄)", 3, false),
        H4("유인물 — 4슬라이드", 4, false),
        H6("유인물 — 6슬라이드", 6, false),
        H9("유인물 — 9슬라이드", 9, false),
    }

    /**
     * Every `lateinit` control must be assigned before first use, or Kotlin throws
     * `UninitializedPropertyAccessException`.
     */
    inner class QuickBar : JPanel() {
        private lateinit var newB: MButton
        private lateinit var openB: MButton
        private lateinit var saveB: MButton
        private lateinit var printB: MButton
        private lateinit var prevB: MButton
        private lateinit var undoB: MButton
        private lateinit var redoB: MButton
        private lateinit var fontB: DropButton
        private lateinit var sizeField: MField
        private lateinit var sizeMenu: MButton
        private lateinit var sizeDown: MButton
        private lateinit var sizeUp: MButton
        private lateinit var bold: ToolToggle
        private lateinit var italic: ToolToggle
        private lateinit var under: ToolToggle
        private lateinit var strike: ToolToggle
        private lateinit var shadow: ToolToggle
        private lateinit var colorB: JComponent
        private lateinit var aligns: List<Pair<Int, ToolToggle>>
        private lateinit var bulletB: ToolToggle
        private lateinit var numB: ToolToggle
        private lateinit var outB: MButton
        private lateinit var inB: MButton
    }
}
