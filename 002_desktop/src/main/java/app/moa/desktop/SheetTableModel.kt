/*
 * Exposes the current sheet to a JTable. It always reports at least one row and one column, shows
 * display text and lets every cell be edited.
 */
package app.moa.desktop

import app.docviewer.api.columnName

import javax.swing.JOptionPane
import javax.swing.table.AbstractTableModel

class SheetTableModel(
    private val view: SheetView,
) : AbstractTableModel() {
    override fun getRowCount() = view.current.rowCount.coerceAtLeast(1)
    override fun getColumnCount() = view.current.colCount.coerceAtLeast(1)
    override fun getColumnName(c: Int) = columnName(c)
    override fun getValueAt(r: Int, c: Int): Any = view.current.displayText(r, c)
    override fun isCellEditable(r: Int, c: Int) = true
    override fun setValueAt(v: Any?, r: Int, c: Int) {
        val mm = view.current.mergeAt(r, c)
        val r0 = mm?.r1 ?: r; val c0 = mm?.c1 ?: c  // 병합 범위는 좌상단으로
        // Null input is stored as empty text.
        val t = v?.toString() ?: ""
        // A non-null validation message is shown as a warning and the edit is dropped; otherwise
        // view.set receives a single row, column and text triple.
        view.current.validate(r0, c0, t)?.let {
            JOptionPane.showMessageDialog(view.root, it, "\uc785\ub825 \uac12 \ud655\uc778",
                JOptionPane.WARNING_MESSAGE); return
        }
        view.set(listOf(Triple(r0, c0, t)))
    }
}
