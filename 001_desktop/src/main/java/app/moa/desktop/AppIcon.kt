/*
 * Swing component that draws one PNG from /brand/<res>.png, scaled into a fixed size-by-size
 * square on a copy of the Graphics with smoothing and quality hints.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints

import javax.imageio.ImageIO
import javax.swing.JComponent

/** moa 브랜드 아이콘 — resources/brand/<name>.png 를 그대로 그린다. */
class AppIcon(res: String, private val size: Int) : JComponent() {

    /**
     * Any read failure, including a missing resource, is caught and leaves img null, so painting
     * then draws nothing.
     */
    private val img: Image? = runCatching {
        ImageIO.read(AppIcon::class.java.getResource("/brand/$res.png"))
    }.getOrNull()

    init {
        preferredSize = Dimension(size, size)
        minimumSize = preferredSize
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        img?.let { g.drawImage(it, 0, 0, size, size, null) }
        g.dispose()
    }
}
