/*
 * A double-click on a chart table header renames the series under the pointer by editing names and
 * then firing a structure change. names must be the same list the model reads, or the header will
 * not change.
 */
package app.moa.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JOptionPane
import javax.swing.JTable

class ChartHeaderMouseListener(private val table: JTable, private val names: ArrayList<String>, private val model: ChartTableModel) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount != 2) return
        val c = table.convertColumnIndexToModel(table.columnAtPoint(e.point))
        // columnAtPoint returns -1 off any column, which this also rejects, and series column c
        // maps to names[c - 1].
        if (c < 1) return   // 항목 열은 이름 안 바꿈
        // Cancel returns null and leaves the name unchanged, blank input is ignored, and any other
        // input is trimmed before it is stored.
        val n = JOptionPane.showInputDialog(table, "계열 이름", names[c - 1]) ?: return
        if (n.isBlank()) return
        names[c - 1] = n.trim()
        model.fireTableStructureChanged()
    }
}
