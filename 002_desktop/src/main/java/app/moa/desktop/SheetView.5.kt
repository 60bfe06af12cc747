package app.moa.desktop

import app.docviewer.api.columnName
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridLayout
import java.io.File
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.table.AbstractTableModel

class SheetView(file: File) : DocView {

    /**
     * The sheet being edited; the table model below reads it on every call, so replacing it or
     * changing its rows shows only after a fire… event on the model.
     */
    internal var current: EditSheet = EditSheet.load(file)
    internal val model = object : AbstractTableModel() {
        override fun getRowCount(): Int = current.rowCount
        override fun getColumnCount(): Int = current.colCount
        override fun getValueAt(row: Int, col: Int): Any = current.displayText(row, col)
    }
    private val fx = JTextField()
    internal val root = JPanel(BorderLayout())
    /**
     * Status-bar callback; it does nothing until one is assigned.
     */
    private var onStatusText: (String) -> Unit = {}

    /**
     * Asks for a group column, a function and value columns, then inserts a subtotal row after
     * each run of equal group keys, plus a grand-total row below everything.
     */
    fun subtotal() {
        if (!editable()) return
        // From its use here, b holds top row, left column, bottom row and right column of the data
        // block.
        val b = dataBox() ?: return
        // Needs a header row plus at least one data row
        if (b[2] <= b[0]) return
        // Uses the header-row text as each column's label, or the column name when that cell is
        // empty.
        val cols = (b[1]..b[3]).map { current.displayText(b[0], it).ifEmpty { columnName(it) } }
        val byBox = JComboBox(cols.toTypedArray())
        val fnBox = JComboBox(arrayOf("합계", "평균", "개수", "최댓값", "최솟값"))
        // Only the rightmost column starts checked.
        val valBoxes = cols.mapIndexed { i, n -> JCheckBox(n, i == cols.size - 1) }
        val panel = JPanel(GridLayout(0, 1, 2, 2)).apply {
            add(JLabel("그룹으로 묶을 열"))
            add(byBox)
            add(JLabel("사용할 함수"))
            add(fnBox)
            add(JLabel("부분합 계산 항목"))
            valBoxes.forEach(::add)
            add(JLabel("<html><span style='color:#777'>"
                + "첫 행은 머리글. 그룹 열로 정렬해 두세요.</span></html>"))
        }
        val scroll = JScrollPane(panel)
        scroll.preferredSize = Dimension(320, 330)
        scroll.border = null
        if (JOptionPane.showConfirmDialog(root, scroll, "부분합",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return

        val by = b[1] + byBox.selectedIndex
        // This must stay in the same order as the fnBox labels, since both are picked by the same
        // index.
        val fn = arrayOf("SUM", "AVERAGE", "COUNT", "MAX", "MIN")[fnBox.selectedIndex]
        val fnName = fnBox.selectedItem as String
        val vals = (b[1]..b[3]).filterIndexed { i, _ -> valBoxes[i].isSelected }
        if (vals.isEmpty()) return

        data class Grp(val start: Int, val end: Int)
        val groups = mutableListOf<Grp>()
        var s = b[0] + 1
        // A group ends at the last row or where the next row's raw key differs. For example, keys
        // A, A, B on rows 1–3 give groups (1,2) and (3,3).
        for (r in b[0] + 1..b[2]) {
            val boundary = r == b[2] ||
                current.rawText(r + 1, by) != current.rawText(r, by)
            if (boundary) { groups += Grp(s, r); s = r + 1 }
        }
        // Every group adds one row above the total. For example, bottom row 10 with 3 groups puts
        // the total on row 14.
        val totalRow = b[2] + groups.size + 1
        // Insert one empty row below each group, from the bottom up so earlier indices stay valid
        for (g in groups.asReversed()) current.insertRows(g.end + 1, 1)

        val edits = mutableListOf<Triple<Int, Int, String>>()
        // Counts the rows already inserted above the current group, which shift its original
        // indices down.
        var off = 0
        val subRows = mutableListOf<Int>()
        for (g in groups) {
            val gs = g.start + off
            val ge = g.end + off
            val subRow = ge + 1
            edits += Triple(subRow, by, current.rawText(gs, by) + " " + fnName)
            for (c in vals) {
                val cn = columnName(c)
                // Formula rows are 1-based. For example, gs=1, ge=2 and column C give
                // "=SUM(C2:C3)".
                edits += Triple(subRow, c, "=$fn($cn${gs + 1}:$cn${ge + 1})")
            }
            subRows += subRow
            off += 1
        }
        edits += Triple(totalRow, by, "총 $fnName")
        for (c in vals) {
            val cn = columnName(c)
            val data = (b[0] + 1 until totalRow).filter { it !in subRows }
            // SUM and COUNT can be totalled from the subtotal rows; other functions need the data rows
            val f = if (fn == "SUM" || fn == "COUNT")
                "=" + subRows.joinToString("+") { "$cn${it + 1}" }
            else
                "=$fn(${data.joinToString(",") { "$cn${it + 1}" }})"
            edits += Triple(totalRow, c, f)
        }
        set(edits)
        // Borders the subtotal and total rows across every column of the data block.
        for (r in subRows + totalRow) {
            for (c in b[1]..b[3]) {
                current.setStyle(r, c) { st -> st.copy(border = true) }
            }
        }
        // A structure event is fired because the row count grew.
        model.fireTableStructureChanged()
        applySizes()
        changed()
        onStatusText("부분합 ${groups.size}개를 넣었어요")
    }

}
