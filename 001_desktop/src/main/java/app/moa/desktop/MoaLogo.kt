/*
 * Supplies the app logo at any pixel size from a bundled PNG, or paints a red tile with the mark
 * when the resource is missing. The PNG is read once, lazily. image() shrinks it by repeated
 * halving and caches the result for each size. icon() asks for a size multiplied by the graphics
 * scale factor, so HiDPI screens get a larger bitmap drawn into the same logical box.
 */
package app.moa.desktop

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.Icon

/** 모아 로고. 원본은 /moa-logo.png; 자원이 없으면 빨간 타일에 마크를 그린다. */
object MoaLogo {
    /** 원본 PNG — 처음 쓸 때 한 번 읽고, 없거나 읽지 못하면 null. */
    private val src: BufferedImage? by lazy {
        try {
            // A missing resource gives null through the safe call, and read errors are caught
            // below, so src is null in either case.
            MoaLogo::class.java.getResourceAsStream("/moa-logo.png")?.use { javax.imageio.ImageIO.read(it) }
        } catch (e: Exception) {
            null
        }
    }

    /** 크기별 캐시 — 절반씩 줄여 내려간 뒤 목표 크기로 맞춘다. */
    private val cache = HashMap<Int, BufferedImage>()

    fun image(size: Int): BufferedImage? = src?.let { s ->
        cache.getOrPut(size) {
            var cur = s
            var w = s.width
            // Halves while half still covers the target, then takes one final step: for a 512
            // source and size 100 this goes 256, 128, then 100.
            while (w / 2 >= size) {
                w /= 2
                cur = scaled(cur, w)
            }
            if (w != size) cur = scaled(cur, size)
            cur
        }
    }

    private fun scaled(img: BufferedImage, size: Int): BufferedImage {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.drawImage(img, 0, 0, size, size, null)
        g.dispose()
        return image
    }

    fun icon(size: Int): Icon = object : Icon {
        override fun getIconWidth(): Int = size
        override fun getIconHeight(): Int = size
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g as Graphics2D
            val sc = g2.transform.scaleX // HiDPI 배율만큼 큰 그림을 고른다
            // Never drops below the logical size, so a scale factor under 1 still gets a full-size
            // image.
            val img = image((size * sc).toInt().coerceAtLeast(size))
            if (img != null) {
                g2.drawImage(img, x, y, size, size, null)
            } else {
                Moa.antialias(g2)
                g2.color = HomeColor.red
                g2.fill(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), size.toFloat(), size.toFloat(), size * 0.28f, size * 0.28f))
                Moa.paintMark(g2, x + size / 8, y + size / 8, size * 3 / 4, true)
            }
        }
    }
}
