/*
 * Read-only window of nr by nc cells starting at row r0 and column c0 of the current sheet;
 * headers keep the sheet's real column names.
 */
package app.moa.desktop

import app.docviewer.api.columnName

import javax.swing.table.AbstractTableModel

class PrintSubTableModel(
    private val nr: Int,
    private val nc: Int,
    private val c0: Int,
    private val view: SheetView,
    private val r0: Int,
) : AbstractTableModel() {
    override fun getRowCount() = nr
    override fun getColumnCount() = nc
    override fun getColumnName(c: Int) = columnName(c + c0)
    override fun getValueAt(r: Int, c: Int): Any = view.current.displayText(r + r0, c + c0)
}
