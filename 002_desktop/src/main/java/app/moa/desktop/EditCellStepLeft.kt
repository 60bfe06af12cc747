/*
 * Same as the right step but with a column step of -1, so editing moves to the cell on the left.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class EditCellStepLeft(private val r: Int, private val c: Int, private val t: STable, private val view: SlideView) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) { SlideView.editCellGo(r, c, t, view, 0, -1) }
}
