/*
 * Paints the selected preview page on a canvas background, centred, scaled to fit and shadowed;
 * shared refs hold the page list and index.
 */
package app.moa.desktop

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

import javax.swing.JComponent

import kotlin.jvm.internal.Ref

class PreviewPageView(
    private val pages: Ref.ObjectRef<List<BufferedImage>>,
    private val page: Ref.IntRef,
) : JComponent() {
    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D; Moa.antialias(g)
        g.color = Moa.canvas; g.fillRect(0, 0, width, height)
        // An out-of-range index leaves only the background.
        val im = pages.element.getOrNull(page.element) ?: return
        // The smaller ratio keeps the aspect within 20-pixel margins; e.g. a 400x600 page in a
        // 440x440 box scales by 0.667 to 266x400.
        val sc = minOf((width - 40f) / im.width, (height - 40f) / im.height)
        val w = (im.width * sc).toInt(); val h = (im.height * sc).toInt()
        val x = (width - w) / 2; val y = (height - h) / 2
        Moa.shadow(g, x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), 2f, 6, 12)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(im, x, y, w, h, null)
    }
}
