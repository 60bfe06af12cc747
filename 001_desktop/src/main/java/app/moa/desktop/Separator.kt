/*
 * Draws a one-pixel vertical rule in the line color, centered in a 9-by-26 slot.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Graphics

import javax.swing.JComponent

class Separator : JComponent() {
    init { preferredSize = Dimension(9, 26) }
    override fun paintComponent(g: Graphics) { g.color = Moa.line; g.fillRect(4, 2, 1, 22) }
}
