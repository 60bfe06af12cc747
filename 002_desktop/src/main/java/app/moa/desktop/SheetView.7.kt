/*
 * Implements spreadsheet actions for a Swing table: validation rules, function insertion, list
 * pick-ups, filter-arrow hit tests, row groups and text appends. Every action reads the selection
 * from table and works on the rule and group lists held by current. Edits end with changed(), and
 * messages go to the user through onStatusText. insertFunction needs editorField to be the
 * component that editCellAt opens, since it writes into that field after the call.
 */
package app.moa.desktop

import app.docviewer.api.columnName
import java.awt.GridLayout
import java.awt.Point
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.AbstractTableModel

class SheetView : DocView {
    lateinit var current: EditSheet
    lateinit var model: AbstractTableModel
    /**
     * Text field of the cell editor: insertFunction fills it only after editCellAt has succeeded.
     */
    lateinit var editorField: JTextField
    lateinit var table: JTable
    private lateinit var rowHeader: JComponent
    lateinit var root: JPanel
    private lateinit var onStatusText: (String) -> Unit

    fun validationDialog() {
        if (!editable()) return
        val b = selBox() ?: return
        // Null when no rule covers the top-left cell, and the dialog then starts empty.
        val old = current.validFor(b[0], b[1])
        val kinds = listOf(
            "list" to "\ubaa9\ub85d",
            "whole" to "\uc815\uc218",
            "decimal" to "\uc18c\uc218",
            "length" to "\uae00\uc790 \uc218"
        )
        val kind = JComboBox(kinds.map { it.second }.toTypedArray()).apply {
            // indexOfFirst gives -1 for a missing or unknown kind, so the combo falls back to the
            // first entry.
            selectedIndex = kinds.indexOfFirst { it.first == old?.kind }.coerceAtLeast(0)
        }
        val a2 = JTextField(old?.a ?: "", 18)
        val bb = JTextField(old?.b ?: "", 8)
        val msg = JTextField(old?.msg ?: "", 22)
        val p = JPanel(GridLayout(0, 2, 6, 6)).apply {
            add(JLabel("\ubc94\uc704"))
            add(JLabel("${columnName(b[1])}${b[0] + 1}:${columnName(b[3])}${b[2] + 1}"))
            add(JLabel("\uc81c\ud55c \ub300\uc0c1"))
            add(kind)
            add(JLabel("\ubaa9\ub85d(\uc27c\ud45c) \ub610\ub294 \ucd5c\uc19f\uac12"))
            add(a2)
            add(JLabel("\ucd5c\ub313\uac12"))
            add(bb)
            add(JLabel("\ud2c0\ub838\uc744 \ub54c \uc54c\ub9bc(\uc120\ud0dd)"))
            add(msg)
        }
        val opts = arrayOf<Any>("\uc124\uc815", "\uc9c0\uc6b0\uae30", "\ucde8\uc18c")
        // showOptionDialog returns the chosen option's index: 0 sets, 1 clears, and 2 or -1
        // (dialog closed) leave the rules alone.
        when (JOptionPane.showOptionDialog(
            root, p, "\uc720\ud6a8\uc131 \uac80\uc0ac",
            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, opts, opts[0]
        )) {
            0 -> {
                // 선택 범위와 겹치는 기존 규칙을 새 규칙으로 바꿈
                current.valids.removeAll { it.r1 <= b[2] && it.r2 >= b[0] && it.c1 <= b[3] && it.c2 >= b[1] }
                current.valids.add(
                    EditSheet.Valid(
                        b[0], b[1], b[2], b[3],
                        kinds[kind.selectedIndex].first,
                        a2.text.trim(),
                        bb.text.trim(),
                        msg.text.trim()
                    )
                )
                table.repaint()
                changed()
            }
            1 -> {
                current.valids.removeAll { it.r1 <= b[2] && it.r2 >= b[0] && it.c1 <= b[3] && it.c2 >= b[1] }
                table.repaint()
                changed()
            }
            else -> {}
        }
    }

    fun insertFunction(name: String) {
        if (!editable()) return
        val r = table.selectedRow
        val c = table.selectedColumn
        if (r < 0 || c < 0) {
            onStatusText("\ud568\uc218\ub97c \ub123\uc744 \uce78\uc744 \uace0\ub974\uc138\uc694")
            return
        }
        // Ends any edit in progress before a new edit is opened at the same cell.
        if (table.isEditing) table.cellEditor?.stopCellEditing()

        fun isNum(rr: Int, cc: Int): Boolean =
            rr >= 0 && cc >= 0 && current.rawText(rr, cc).trim().toDoubleOrNull() != null

        var arg = ""
        // 위쪽(없으면 왼쪽)으로 이어진 숫자 칸을 인수 범위로 잡음
        if (name in setOf("SUM", "AVERAGE", "MIN", "MAX", "COUNT", "COUNTA", "PRODUCT", "MEDIAN")) {
            // Example: cursor on row index 5 with numbers at indices 2..4 above gives top 2 and
            // arg rows 3 to 5 in 1-based form, because r itself is the 1-based number of the row
            // just above.
            if (isNum(r - 1, c)) {
                var top = r - 1
                while (isNum(top - 1, c)) top--
                arg = "${columnName(c)}${top + 1}:${columnName(c)}$r"
            } else if (isNum(r, c - 1)) {
                var left = c - 1
                while (isNum(r, left - 1)) left--
                arg = "${columnName(left)}${r + 1}:${columnName(c - 1)}${r + 1}"
            }
        }
        table.changeSelection(r, c, false, false)
        // If the cell can't be edited, nothing is written and no message is shown.
        if (!table.editCellAt(r, c)) return
        editorField.text = "=$name($arg)"
        editorField.requestFocusInWindow()
        // One character for "=" and one for "(" put the caret just inside the parenthesis: for
        // SUM, index 5.
        val open = name.length + 2
        if (arg.isNotEmpty()) {
            // Selecting the guessed range lets the user's typing replace it.
            editorField.select(open, open + arg.length)
        } else {
            editorField.caretPosition = open
        }
        onStatusText(
            if (arg.isNotEmpty())
                "=$name($arg) \u2014 \ubc94\uc704\ub97c \ubc14\uafb8\ub824\uba74 \uadf8\ub300\ub85c \uc785\ub825\ud558\uace0 Enter"
            else
                "=$name( ) \u2014 \uad04\ud638 \uc548\uc5d0 \ubc94\uc704(\uc608: A1:A9)\ub97c \ub123\uace0 Enter"
        )
    }

    // 필터 행 칸의 오른쪽 끝 22px 안이면 그 열 번호, 아니면 null
    internal fun filterArrowAt(p: Point): Int? {
        val fr = current.filterRow ?: return null
        val r = table.rowAtPoint(p)
        val c = table.columnAtPoint(p)
        // Only used columns count, and column 0 still counts on a sheet with no used columns.
        if (r == fr && c >= 0 && c < maxOf(current.usedCols(), 1)) {
            val rc = table.getCellRect(r, c, true)
            // The rect includes cell spacing, so a cell at x 100 and width 80 reacts from x 158.
            return if (p.x >= rc.x + rc.width - 22) c else null
        }
        return null
    }

    fun pickFromList() {
        val r = table.selectedRow
        val c = table.selectedColumn
        if (r < 0 || c < 0) return
        // On the filter row, the filter menu opens instead of a list.
        if (current.filterRow == r) {
            filterColumn(c, table, 0, 0)
            return
        }
        val v = current.validFor(r, c)?.takeIf { it.kind == "list" } ?: return
        val rect = table.getCellRect(r, c, true)
        val popup = MPopup().apply {
            // Items are split on commas, trimmed and stripped of empty entries, so "a, b,,c" gives
            // a, b and c; an item is checked only when it equals the raw text exactly.
            v.a.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { item ->
                addItem(item, checked = current.rawText(r, c) == item) {
                    set(listOf(Triple(r, c, item)))
                }
            }
        }
        popup.show(table, rect.x, rect.y + rect.height)
    }

    fun groupRows() {
        if (!editable()) return
        val rs = table.selectedRows
        if (rs.isEmpty()) return
        // Selected rows come in ascending order, so the group covers the whole span from first to
        // last.
        current.groups.add(EditSheet.RowGroup(rs.first(), rs.last()))
        changed()
        onStatusText(
            "${rs.first() + 1}~${rs.last() + 1}\ud589\uc744 \uadf8\ub8f9\uc73c\ub85c \ubb36\uc5c8\uc5b4\uc694 \u2014 \ub370\uc774\ud130 \ud0ed\uc758 \u2018\uc811\uae30/\ud3bc\uce58\uae30\u2019"
        )
    }

    fun ungroupRows() {
        if (!editable()) return
        val r = table.selectedRow
        // Removes every group that contains the selected row.
        current.groups.removeAll { r in it.r1..it.r2 }
        applySizes()
        changed()
    }

    // 선택 행이 속하거나 맞닿은 그룹만, 없으면 모든 그룹을 접거나 펼침 (collapse가 null이면 뒤집기)
    fun toggleGroups(collapse: Boolean?) {
        val r = table.selectedRow
        val targets = current.groups
            .filter { r < 0 || r in it.r1..it.r2 || r == it.r2 + 1 || r == it.r1 - 1 }
            .ifEmpty { current.groups }
        targets.forEach { it.collapsed = collapse ?: !it.collapsed }
        // A full data-changed event makes JTable drop its per-row heights, so sizes are applied
        // again afterwards.
        model.fireTableDataChanged()
        applySizes()
        rowHeader.repaint()
        changed()
    }

    fun isProtected(): Boolean = current.protect

    fun isBookProtected(): Boolean = current.book.protect

    fun appendText(t: String) {
        val r = table.selectedRow
        val c = table.selectedColumn
        if (r < 0 || c < 0) return
        set(listOf(Triple(r, c, current.rawText(r, c) + t)))
    }
}
