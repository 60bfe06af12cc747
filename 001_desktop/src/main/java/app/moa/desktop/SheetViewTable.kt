/*
 * Paints merged cell ranges over the normal JTable grid and allows editing only when the sheet
 * permits it. After the default paint, each merge in sheet.current that lies within the table and
 * the clip is redrawn using its top-left cell's renderer. Edits not started by a key copy the
 * cell's raw text into the sheet's editor field.
 */
package app.moa.desktop

import javax.swing.CellRendererPane
import javax.swing.JTable
import javax.swing.table.TableModel

private class SheetViewTable(private val sheet: SheetView, model: TableModel) : JTable(model) {
    private val mergePane = CellRendererPane().also { add(it) }
    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        val clip = g.clipBounds ?: return
        for (m in sheet.current.merges) {
            // Merges that reach past the current row or column count are skipped.
            if (m.r2 >= rowCount || m.c2 >= columnCount) continue
            val r = getCellRect(m.r1, m.c1, true).union(getCellRect(m.r2, m.c2, true))
            if (!r.intersects(clip)) continue
            // 앵커 셀 renderer 를 합쳐진 영역 전체에 다시 그린다.
            val comp = prepareRenderer(getCellRenderer(m.r1, m.c1), m.r1, m.c1)
            // Width and height are reduced by one so the grid-colored border drawn next stays
            // visible.
            mergePane.paintComponent(g, comp, this, r.x, r.y, r.width - 1, r.height - 1, true)
            g.color = gridColor; g.drawRect(r.x - 1, r.y - 1, r.width, r.height)
        }
    }

    override fun editCellAt(row: Int, column: Int, e: java.util.EventObject?): Boolean {
        if (!sheet.editable()) return false
        val ok = super.editCellAt(row, column, e)
        // 키 입력으로 시작하지 않은 편집이면 셀의 원본 텍스트를 편집줄(필드)에 띄운다.
        if (ok && e !is java.awt.event.KeyEvent) {
            sheet.editorField.text = sheet.current.rawText(row, column)
        }
        return ok
    }
}
