/*
 * Handles mouse input on the row header. Near a row boundary it resizes that row; elsewhere it
 * selects whole rows. A press fixes the mode in row, and the drag and release handlers read that
 * field. On release, the new height is written back to the sheet in sheet units, an undo snapshot
 * is pushed and redo is cleared.
 */
package app.moa.desktop

import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import kotlin.ranges.coerceAtLeast

class RowHeaderMouseHandler(private val sheet: SheetView, private val header: RowHeader) : MouseAdapter() {
    /**
     * Row being resized, or -1 when the current gesture selects rows.
     */
    var row = -1
    var startY = 0
    var startH = 0
    fun edge(y: Int): Int {
        val r = sheet.table.rowAtPoint(Point(0, y)); if (r < 0) return -1
        val rc = sheet.table.getCellRect(r, 0, true)
        // Within the last 4 pixels of a row the row itself is returned, and within its first 4
        // pixels the row above, except for row 0. For a 20-pixel row starting at y 40, y 56 to 59
        // gives r and y 40 to 43 gives r - 1.
        return if (y >= rc.y + rc.height - 4) r else if (y <= rc.y + 3 && r > 0) r - 1 else -1
    }
    override fun mouseMoved(e: MouseEvent) { header.cursor = if (edge(e.y) >= 0) Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR) else Cursor.getDefaultCursor() }
    override fun mousePressed(e: MouseEvent) {
        row = edge(e.y)
        // Resize mode remembers the press point and starting pixel height. Otherwise a press
        // selects the row under the mouse across every column.
        if (row >= 0) { startY = e.y; startH = sheet.table.getRowHeight(row) }
        else { val r = sheet.table.rowAtPoint(Point(0, e.y)); if (r >= 0) { sheet.table.setRowSelectionInterval(r, r); sheet.table.setColumnSelectionInterval(0, sheet.model.columnCount - 1) } }
    }
    override fun mouseDragged(e: MouseEvent) {
        // In resize mode the height follows the drag offset from the press, with a minimum of 6
        // pixels. Otherwise the selection extends from the lead selection index, or from the row
        // under the mouse if there is no lead, to the row under the mouse.
        if (row >= 0) { sheet.table.setRowHeight(row, (startH + e.y - startY).coerceAtLeast(6)); header.repaint() }
        else { val r = sheet.table.rowAtPoint(Point(0, e.y)); val a = sheet.table.selectionModel.leadSelectionIndex; if (r >= 0) sheet.table.addRowSelectionInterval(if (a >= 0) a else r, r) }
    }
    override fun mouseReleased(e: MouseEvent) {
        if (row >= 0 && sheet.editable()) {
            val snap = SheetView.Snap(sheet.current, sheet.current.snapshot())
            // The pixel height is divided by 1.3333334f × zoom, so 40 pixels at zoom 1 is stored
            // as about 30.
            sheet.current.setRowHeight(row, sheet.table.getRowHeight(row) / (1.3333334f * sheet.zoom))
            sheet.undo.addLast(snap); sheet.redo.clear(); row = -1; sheet.changed()
        } else row = -1
    }
}
