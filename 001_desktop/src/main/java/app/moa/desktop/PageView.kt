/*
 * Shows laid-out pages as a vertical stack in a scroll pane. Points become pixels by a factor of
 * 4/3 times zoom, with a 28 px gap above, between and below the pages, and each page centered
 * across the width. The canvas paints only the pages that meet the clip and hands their content to
 * PagePainter. currentPage and goTo recompute the same page y positions, so a layout change must
 * be made in all three places. Every zoom change goes through setZoom, which keeps the visible
 * page in view.
 */
package app.moa.desktop

import app.docviewer.api.layout.LaidOutPage
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseWheelEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.Scrollable
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

/**
 * 페이지 보기. 페이지 사이 회색 여백 + 그림자.
 *
 * 스크롤은 스크롤 패널이 맡고, Ctrl+휠은 확대·축소로 쓴다.
 */
internal class PageView(
    private val pages: List<LaidOutPage>,
    private val images: ImageCache,
) : DocView {

    /**
     * Extra factor on top of the 4/3 point-to-pixel step; setZoom keeps it between 0.25 and 4.
     */
    private var zoom = 1.0f
    private val gap = 28
    override var onStatus: (() -> Unit)? = null

    private val canvas = object : JComponent(), Scrollable {
        init {
            isOpaque = true
            background = Moa.canvas
        }

        override fun getPreferredSize(): Dimension {
            // With no pages the width falls back to 595 pt. One 595 x 842 pt page at zoom 1 gives
            // 849 x 1178 px (793.3 + 56 wide, 1122.7 + 56 high).
            val w = (pages.maxOfOrNull { it.widthPt } ?: 595f) * (4f / 3f) * zoom
            val h = pages.sumOf { (it.heightPt * (4f / 3f) * zoom).toDouble() } + gap * (pages.size + 1)
            return Dimension((w + gap * 2).toInt(), h.toInt())
        }

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            g.color = background
            g.fillRect(0, 0, width, height)
            val clip = g.clipBounds
            var y = gap.toFloat()
            for (p in pages) {
                val pw = p.widthPt * (4f / 3f) * zoom
                val ph = p.heightPt * (4f / 3f) * zoom
                // Uses the component width, which can exceed the preferred width when the canvas
                // tracks a wider viewport, so pages stay centered.
                val x = (width - pw) / 2f
                // A page outside the clip is skipped, but y still advances so the pages after it
                // keep their positions.
                if (y + ph < clip.y || y > clip.y + clip.height) { y += ph + gap; continue }
                // 그림자(흐림 없이 두 번 깔기)
                g.color = Color(0, 0, 0, 22)
                g.fill(RoundRectangle2D.Float(x - 1, y + 2, pw + 2, ph + 2, 4f, 4f))
                g.color = Color(0, 0, 0, 14)
                g.fill(RoundRectangle2D.Float(x - 2, y + 1, pw + 4, ph + 5, 6f, 6f))
                // The copy is translated, clipped to the page and scaled so PagePainter works in
                // points; its colour, font and stroke changes do not carry over to the next page.
                val g2: Graphics2D = g.create() as Graphics2D
                g2.translate(x.toDouble(), y.toDouble())
                g2.clipRect(0, 0, pw.toInt() + 1, ph.toInt() + 1)
                g2.scale((4f / 3f * zoom).toDouble(), (4f / 3f * zoom).toDouble())
                PagePainter.paint(g2, p, images)
                g2.dispose()
                y += ph + gap
            }
        }

        override fun getPreferredScrollableViewportSize() = preferredSize
        override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int) = 40
        // A page step keeps 40 px of the previous view in sight.
        override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int) = if (o == SwingConstants.VERTICAL) r.height - 40 else r.width - 40
        // A viewport wider than the pages stretches the canvas to its width; the height is never
        // tracked, so the pane scrolls vertically.
        override fun getScrollableTracksViewportWidth() = parent != null && parent.width > preferredSize.width
        override fun getScrollableTracksViewportHeight() = false
    }

    private val scroll = object : JScrollPane(canvas) {
        override fun processMouseWheelEvent(e: MouseWheelEvent) {
            if (e.isControlDown) {
                // A negative rotation (wheel up) zooms in. Taken before the pane's own wheel
                // handler runs, so the pane does not also scroll.
                if (e.wheelRotation < 0) zoomIn() else zoomOut()
                e.consume()
            } else super.processMouseWheelEvent(e)
        }
    }.apply {
        border = BorderFactory.createEmptyBorder()
        viewport.background = Moa.canvas
        verticalScrollBar.unitIncrement = 40
        viewport.addChangeListener { onStatus?.invoke() }
        isWheelScrollingEnabled = true
        ThinScrollBarUI.apply(this)
    }
    override val component: JComponent get() = scroll

    /** 지금 보이는 페이지 번호 (1부터). 보이는 영역 위쪽 1/3 지점이 걸린 페이지. */
    fun currentPage(): Int {
        // The probe point is a third of the way down the viewport. Each page's band includes the
        // gap below it, so the top gap counts as page 1. Past the end, or with no pages, the
        // result is pages.size.
        val cy = scroll.viewport.viewPosition.y + scroll.viewport.height / 3
        var y = gap.toFloat()
        for ((i, p) in pages.withIndex()) {
            val ph = p.heightPt * (4f / 3f) * zoom + gap
            if (cy < y + ph) return i + 1
            y += ph
        }
        return pages.size
    }

    fun goTo(page: Int) {
        var y = gap.toFloat()
        // The page number is clamped to the existing pages and the heights plus gaps of the pages
        // before it are summed. The view stops 14 px (half the gap) above the page top, and never
        // above 0.
        for (i in 0 until (page - 1).coerceIn(0, maxOf(pages.size - 1, 0)))
            y += pages[i].heightPt * (4f / 3f) * zoom + gap
        scroll.viewport.viewPosition = Point(scroll.viewport.viewPosition.x, maxOf((y - gap / 2).toInt(), 0))
    }

    private fun setZoom(z: Float) {
        // Read before zoom changes, because the page positions depend on it.
        val repage = currentPage()
        zoom = z.coerceIn(0.25f, 4.0f)
        canvas.revalidate(); canvas.repaint()
        // Deferred so the revalidated canvas has its new size before the view scrolls back.
        SwingUtilities.invokeLater { goTo(repage); onStatus?.invoke() }
    }
    /**
     * Each step adds or removes 0.1 from the rounded tenth. At 1.04, zoomIn gives 1.1; at 0.25,
     * zoomOut gives 0.2, which clamps back to 0.25.
     */
    override fun zoomIn() = setZoom(((zoom * 10).roundToInt() + 1) / 10f)
    override fun zoomOut() = setZoom(((zoom * 10).roundToInt() - 1) / 10f)
    override fun zoomReset() = setZoom(1.0f)
    override fun fitWidth() {
        // Does nothing without pages. Otherwise the widest page fills the viewport minus both side
        // gaps: a 1000 px viewport and a 595 pt page give 944 / 793.3, about 1.19.
        val w = pages.maxOfOrNull { it.widthPt }?.times(4f / 3f) ?: return
        setZoom((scroll.viewport.width - gap * 2) / w)
    }
    override fun status(): String = "${currentPage()} / ${pages.size}쪽"
    override var zoomPercent: Int
        get() = (zoom * 100).roundToInt()
        set(p) = setZoom(p / 100f)
}
