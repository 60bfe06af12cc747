/*
 * Draws a fixed w-by-h file-extension badge: either a rounded box or a page outline, with the
 * extension text centred on it in fg.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Path2D
import javax.swing.JComponent

/**
 * A file-extension badge: a rounded box, or with `fold` a page shape with a large top-right corner,
 * with the extension text centered on it.
 */

class ExtTag(
    private val ext: String,
    private val bg: Color,
    private val fg: Color,
    private val w: Int, private val h: Int,
    private val fold: Boolean = false,
) : JComponent() {

    init {
        preferredSize = Dimension(w, h); minimumSize = preferredSize
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        if (fold) {
            // Page with a folded top-right corner.
            g.color = bg
            // r rounds three of the corners, and c sets the larger top-right corner, a quadratic
            // curve from (w - c, 0) to (w, c).
            val r = 6f; val c = 14f
            val s = Path2D.Float()
            s.moveTo(r, 0f); s.lineTo(w - c, 0f); s.quadTo(w.toFloat(), 0f, w.toFloat(), c)
            s.lineTo(w.toFloat(), h - r); s.quadTo(w.toFloat(), h.toFloat(), w - r, h.toFloat())
            s.lineTo(r, h.toFloat()); s.quadTo(0f, h.toFloat(), 0f, h - r)
            s.lineTo(0f, r); s.quadTo(0f, 0f, r, 0f); s.closePath(); g.fill(s)
        } else {
            box(
                g,
                0f,
                0f,
                w,
                h,
                5f,
                bg,
                null
            )
        }

        g.color = fg
        // Font size scales with h and shrinks for extensions of four or more characters and for
        // the page shape; with h = 40 and no fold, "pdf" gets 18.4 and "docx" gets 16.8.
        g.font = Moa.ui(if (ext.length >= 4) h * if (fold) 0.2f else 0.42f else h * if (fold) 0.22f else 0.46f, true)
        val fm = g.fontMetrics
        // A baseline at (h + ascent - descent) / 2 puts the middle of the glyph box at h / 2,
        // which centres the text vertically.
        g.drawString(ext, (w - fm.stringWidth(ext)) / 2f, (h + fm.ascent - fm.descent) / 2f)
        g.dispose()
    }
}
