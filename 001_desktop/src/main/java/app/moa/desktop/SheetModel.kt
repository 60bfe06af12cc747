/*
 * Adapts sheet.current to a Swing table model. Reads return display text, and each edit goes
 * through sheet.set as a one-cell batch.
 */
package app.moa.desktop

import app.docviewer.api.columnName

import javax.swing.table.AbstractTableModel

import kotlin.ranges.coerceAtLeast

// 에디터의 테이블 모델 — 값은 current 에서 읽고, 편집은 sheet.set 으로 넘긴다.
class SheetModel(private val sheet: SheetView) : AbstractTableModel() {
    /**
     * At least one row and one column are reported, so an empty sheet still shows a single cell.
     */
    override fun getRowCount() = sheet.current.rowCount.coerceAtLeast(1)
    override fun getColumnCount() = sheet.current.colCount.coerceAtLeast(1)
    override fun getColumnName(c: Int) = columnName(c)
    override fun getValueAt(r: Int, c: Int): Any? = sheet.current.displayText(r, c)
    override fun isCellEditable(r: Int, c: Int) = true
    /**
     * A null value is passed on as an empty string.
     */
    override fun setValueAt(v: Any?, r: Int, c: Int) = sheet.set(listOf(Triple(r, c, v?.toString() ?: "")))
}
