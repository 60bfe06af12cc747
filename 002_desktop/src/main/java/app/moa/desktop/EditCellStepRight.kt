/*
 * Action used while a table cell is being edited: SlideView.editCellGo moves editing one column
 * right from cell (r, c) of t.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

/** 셀 편집 안에서 Tab/Shift+Tab — 이동 + 그 셀 바로 편집 */
class EditCellStepRight(private val r: Int, private val c: Int, private val t: STable, private val view: SlideView) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) { SlideView.editCellGo(r, c, t, view, 0, +1) }
}
