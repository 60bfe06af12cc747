/*
 * Decodes the whole image once, in the constructor, into an ARGB bitmap, and shows it in a scroll
 * pane, so panning and zooming only redraw that bitmap. The decode step comes from the image's
 * longer side. Every zoom change goes through setZoom, which clamps the value, refreshes the
 * preferred size, repaints and fires onStatus. zoomPercent is measured against the original image
 * size, so it accounts for the step.
 */
package app.moa.desktop

import app.docviewer.api.CancelToken
import app.docviewer.api.RasterImage
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JScrollPane
import kotlin.math.roundToInt

/** 고부하 래스터 — 프리뷰 해상도를 전체 1장으로 미리 디코드해 팬·줌은 그리기뿐. */
class RasterView(private val img: RasterImage) : DocView {
    override var onStatus: (() -> Unit)? = null
    /**
     * Integer division means a 6000×4000 image gives step 2, while a 3000-pixel side still gives
     * step 1.
     */
    private val step = maxOf(1, maxOf(img.width, img.height) / 2400)
    private val bitmap: BufferedImage
    private var zoom = 1f
    private val label: JComponent
    private val scroll: JScrollPane

    init {
        // Runs synchronously with a fresh token that nothing keeps, so this decode cannot be
        // cancelled.
        val d = img.decode(0, 0, img.width, img.height, step, CancelToken())
        bitmap = BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB)
        bitmap.setRGB(0, 0, d.width, d.height, d.argb, 0, d.width)
        label = object : JComponent() {
            // The extra 48 leaves 24 pixels of margin above and below the scaled image, matching
            // the top offset used in paint.
            override fun getPreferredSize(): Dimension =
                Dimension((bitmap.width * zoom).toInt() + 48, (bitmap.height * zoom).toInt() + 48)
            override fun paintComponent(g0: Graphics) {
                val g = g0 as Graphics2D
                g.color = Moa.canvas; g.fillRect(0, 0, width, height)
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                val w = (bitmap.width * zoom).toInt()
                val h = (bitmap.height * zoom).toInt()
                // The image is centred horizontally and drawn 24 pixels down. The x offset goes
                // negative when the component is narrower than the image.
                g.drawImage(bitmap, (width - w) / 2, 24, w, h, null)
            }
        }
        scroll = JScrollPane(label).also {
            it.border = BorderFactory.createEmptyBorder()
            ThinScrollBarUI.apply(it)
        }
    }

    override val component: JComponent get() = scroll
    /**
     * revalidate is needed so the scroll pane picks up the new preferred size.
     */
    private fun setZoom(z: Float) { zoom = z.coerceIn(0.05f, 8f); label.revalidate(); label.repaint(); onStatus?.invoke() }
    override fun zoomIn() = setZoom(zoom * 1.25f)
    override fun zoomOut() = setZoom(zoom / 1.25f)
    override fun zoomReset() = setZoom(1f)
    /**
     * Subtracting 48 removes the margins. A 1048-pixel viewport and a 2000-pixel bitmap give zoom
     * 0.5.
     */
    override fun fitWidth() { setZoom((scroll.viewport.width - 48f) / bitmap.width) }
    override fun status(): String = "${img.width} × ${img.height}px"
    override var zoomPercent: Int
        get() = (zoom * 100 / step).roundToInt()
        set(p) { setZoom(p * step / 100f) }
}
