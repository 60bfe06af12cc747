/*
 * Draws the page whose number is held in the shared IntRef over a canvas fill. The page is scaled
 * to fit with 20-pixel margins and centered with a shadow. The number is read at paint time, so
 * changing it and repainting shows another page.
 */
package app.moa.desktop

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent

/** 인쇄 미리보기의 페이지 그림 — 현재 쪽을 칸에 맞춰 가운데에 그림자와 함께 그린다. */
class PagePreview(private val e: EditorView, private val page: kotlin.jvm.internal.Ref.IntRef) : JComponent() {
    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        Moa.antialias(g)
        g.color = Moa.canvas
        g.fillRect(0, 0, width, height)
        val im = e.pageImage(page.element, 110f)
        // Taking the smaller ratio keeps the aspect: a 600x800 page in a 440x440 area gives
        // min(400/600, 400/800) = 0.5, so it is drawn at 300x400.
        val sc = minOf((width - 40f) / im.width, (height - 40f) / im.height)
        val w = (im.width * sc).toInt()
        val h = (im.height * sc).toInt()
        val x = (width - w) / 2
        val y = (height - h) / 2
        Moa.shadow(g, x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), 2f, 6, 12)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(im, x, y, w, h, null)
    }
}
