/*
 * Applies the swatch color, then repaints the whole row so selection rings on sibling swatches
 * update.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JPanel

class SwatchClick(private val onPick: (java.awt.Color) -> Unit, private val c: Int, private val row: JPanel) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) { onPick(Color(c)); row.repaint() }
}
