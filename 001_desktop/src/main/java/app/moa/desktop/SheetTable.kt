/*
 * Extends a JTable over a SheetModel to paint merged ranges from sheet.current.merges as single
 * cells, to let sheet.editable() veto editing, and to move cells by dragging the selection
 * outline. A left press within four pixels of the outline stores the move state in mv. Drags
 * update its current cell and scroll, paint draws a dashed preview from it, and release clears it
 * before calling sheet.moveCells with the row and column offsets. While mv is set, both mouse
 * handlers handle press, drag, release and click themselves without passing them to JTable.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.EventObject
import javax.swing.CellRendererPane
import javax.swing.JTable
import javax.swing.SwingUtilities

/** The cell grid: keeps merged ranges painted correctly, routes edits. */
class SheetTable(private val sheet: SheetView, model: SheetModel) : JTable(model) {
    /**
     * Merged areas are stamped through this pane, and adding it as a child gives the renderer
     * components a parent inside the table while they paint.
     */
    private val mergePane = CellRendererPane().also { add(it) }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val clip = g.clipBounds ?: return
        for (m in sheet.current.merges) {
            // Merges that reach beyond the model's current row or column count are skipped
            // entirely rather than partly painted.
            if (m.r2 >= rowCount || m.c2 >= columnCount) continue
            val a = getCellRect(m.r1, m.c1, true)
            val b = getCellRect(m.r2, m.c2, true)
            // The union of the corner cells covers the whole range; a merge from (1,1) to (2,3)
            // becomes one rectangle two rows tall and three columns wide.
            val r = a.union(b)
            if (!r.intersects(clip)) continue
            // The merged area shows the top-left cell's rendering, painted over the cells beneath
            // it.
            val comp: Component = prepareRenderer(getCellRenderer(m.r1, m.c1), m.r1, m.c1)
            mergePane.paintComponent(g, comp, this, r.x, r.y, r.width - 1, r.height - 1, true)
            g.color = gridColor
            g.drawRect(r.x - 1, r.y - 1, r.width, r.height)
        }
    }

    override fun editCellAt(row: Int, column: Int, e: EventObject?): Boolean {
        if (!sheet.editable()) return false
        val ok = super.editCellAt(row, column, e)
        // Edits started by a key keep the typed character, while other starts load the raw cell
        // text into the editor field.
        if (ok && e !is KeyEvent) {
            sheet.editorField.text = sheet.current.rawText(row, column)
        }
        return ok
    }

    // --- dragging the selection's border moves the selected cells

    private fun selBounds(): IntArray? {
        // JTable returns indices in ascending order, so the first and last entries give
        // [r1,c1,r2,c2]; a gapped selection is treated as its full span.
        val rs = selectedRows
        val cs = selectedColumns
        return if (rs.isEmpty() || cs.isEmpty()) null
        else intArrayOf(rs.first(), cs.first(), rs.last(), cs.last())
    }

    private fun selRect(b: IntArray): Rectangle =
        getCellRect(b[0], b[1], true).union(getCellRect(b[2], b[3], true))

    /** Within a few pixels of the selection's outline — the move cursor zone. */
    private fun onSelEdge(p: Point): Boolean {
        if (isEditing) return false
        val b = selBounds() ?: return false
        val r = selRect(b)
        // Both rectangles are four pixels from the outline, giving an eight-pixel band; a
        // selection under eight pixels wide or tall yields an inner rectangle that contains
        // nothing.
        val outer = Rectangle(r.x - 4, r.y - 4, r.width + 8, r.height + 8)
        val inner = Rectangle(r.x + 4, r.y + 4, r.width - 8, r.height - 8)
        return outer.contains(p) && !inner.contains(p)
    }

    // [r1,c1,r2,c2,startRow,startCol,curRow,curCol] while a move is in flight
    private var mv: IntArray? = null

    override fun processMouseEvent(e: MouseEvent) {
        if (e.id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) &&
            e.clickCount == 1 && onSelEdge(e.point)) {
            // Not null here because onSelEdge returns true only when selBounds found a selection.
            val b = selBounds()!!
            // rowAtPoint and columnAtPoint return -1 off the grid, so the start cell is clamped to
            // 0.
            val r = rowAtPoint(e.point).coerceAtLeast(0)
            val c = columnAtPoint(e.point).coerceAtLeast(0)
            mv = intArrayOf(b[0], b[1], b[2], b[3], r, c, r, c)
            requestFocusInWindow()
            // Returning without calling super keeps the press from changing the selection.
            return
        }
        mv?.let { m ->
            if (e.id == MouseEvent.MOUSE_RELEASED) {
                mv = null
                repaint()
                // The offset is current minus start: pressing on row 3 and releasing on row 5
                // moves the block two rows down.
                sheet.moveCells(m[0], m[1], m[2], m[3], m[6] - m[4], m[7] - m[5])
                return
            }
            if (e.id == MouseEvent.MOUSE_CLICKED) return   // swallow the trailing click
        }
        super.processMouseEvent(e)
    }

    override fun processMouseMotionEvent(e: MouseEvent) {
        mv?.let { m ->
            if (e.id == MouseEvent.MOUSE_DRAGGED) {
                val r = rowAtPoint(e.point)
                val c = columnAtPoint(e.point)
                // Off-grid positions keep the last valid cell instead of resetting it.
                if (r >= 0) m[6] = r
                if (c >= 0) m[7] = c
                // Keeps a 40-pixel square around the pointer in view so the table scrolls while
                // dragging.
                scrollRectToVisible(Rectangle(e.x - 20, e.y - 20, 40, 40))
                repaint()
                return
            }
        }
        if (e.id == MouseEvent.MOUSE_MOVED) {
            cursor = if (onSelEdge(e.point)) Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                     else Cursor.getDefaultCursor()
        }
        super.processMouseMotionEvent(e)
    }

    override fun paint(g: Graphics) {
        super.paint(g)
        val m = mv ?: return
        // The preview never goes above row 0 or left of column 0; a block at row 2 dragged up five
        // rows shows at dr = -2.
        val dr = (m[6] - m[4]).coerceAtLeast(-m[0])
        val dc = (m[7] - m[5]).coerceAtLeast(-m[1])
        if (dr == 0 && dc == 0) return
        // The preview's bottom and right edges are clipped to the last row and column.
        val b = intArrayOf(m[0] + dr, m[1] + dc,
            (m[2] + dr).coerceAtMost(rowCount - 1), (m[3] + dc).coerceAtMost(columnCount - 1))
        val r = selRect(b)
        val g2 = g as Graphics2D
        g2.color = Color(0xD7, 0x26, 0x2E, 30)
        g2.fillRect(r.x, r.y, r.width, r.height)
        g2.color = Moa.accent
        g2.stroke = BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
            floatArrayOf(5f, 3f), 0f)
        g2.drawRect(r.x, r.y, r.width - 1, r.height - 1)
    }
}
