/*
 * Down step while a cell is being edited: it moves to the row below, or on the last row it ends
 * inline editing and gives focus back to the stage.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class EditCellStepDown(private val r: Int, private val t: STable, private val view: SlideView, private val c: Int) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        // t.rows acts as a row count here, so r = rows - 1 takes the else branch.
        if (r + 1 < t.rows) SlideView.editCellGo(r, c, t, view, +1, 0)
        else { view.endInline(); view.stage.requestFocusInWindow() }   // 끝 행 → 편집 끝냄
    }
}
