/*
 * Paints a line preview from a width-and-color supplier read on every repaint, over a white
 * rounded card.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.JComponent

class LineSample(private val cur: () -> Pair<Float, Color>) : JComponent() {
    init { preferredSize = Dimension(44, 26) }
    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D; Moa.antialias(g)
        val (w, c) = cur()
        g.color = Color.WHITE; g.fillRoundRect(0, 1, width - 1, height - 2, 6, 6)
        g.color = c
        // Width clamps into 1 to 20: 0.5 draws as 1, 35 as 20.
        g.stroke = BasicStroke(w.coerceIn(1f, 20f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.drawLine(9, height / 2, width - 10, height / 2)
    }
}
