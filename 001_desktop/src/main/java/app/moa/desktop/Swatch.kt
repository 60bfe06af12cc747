/*
 * Paints a round color swatch for one RGB value. Clicks go through a SwatchClick that applies the
 * color and repaints the whole row, so every swatch re-reads the current color and redraws its
 * selection ring.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.JComponent
import javax.swing.JPanel

/** 색 견본 - 누르면 곧장 적용된다. */
class Swatch(
    private val c: Int, onPick: (Color) -> Unit, row: JPanel,
    private val cur: () -> Color,
) : JComponent() {
    init {
        preferredSize = Dimension(22, 22)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "#%06X".format(c)
        addMouseListener(SwatchClick(onPick, c, row))
    }
    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D; Moa.antialias(g)
        g.color = Color(c); g.fillOval(3, 3, 16, 16)
        g.color = Color(0, 0, 0, 40); g.stroke = BasicStroke(1f); g.drawOval(3, 3, 16, 16)
        // Alpha is masked off before comparing, so a half-transparent 0x123456 still rings the
        // 0x123456 swatch.
        if (cur().rgb and 0xFFFFFF == c) {
            g.color = Moa.ink; g.stroke = BasicStroke(2f); g.drawOval(1, 1, 20, 20)
        }
    }
}
