/*
 * Paints a square rounded icon of the given size in one colour, with a white bold letter from
 * badgeLetter centred on it.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon

class FormatBadge(val label: String, private val color: Color, private val size: Int = 30) : Icon {
    override fun getIconWidth() = size
    override fun getIconHeight() = size
    override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
        // Draws on a copy so colour and font changes don't leak to the caller; disposed at the
        // end.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.color = color
        g.fill(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), size.toFloat(), size.toFloat(), size * 0.34f, size * 0.34f))
        g.color = Color.WHITE
        g.font = Moa.ui(size * 0.46f, true)
        val fm = g.fontMetrics
        val lb = badgeLetter(label)
        // Baseline sits at (size + ascent − descent)/2, e.g. size 30, ascent 11, descent 3 gives y
        // + 19.
        g.drawString(lb, x + (size - fm.stringWidth(lb)) / 2f, y + (size + fm.ascent - fm.descent) / 2f)
        g.dispose()
    }
}
