/*
 * Gives a table-backed spreadsheet view its editing commands: sorting, clipboard transfer, style
 * toggles, a cell-format dialog, notes and hyperlinks. Every command reads the JTable's current
 * selection and uses those row and column indices directly as coordinates in the EditSheet held in
 * current. Style, format, note and link edits first check editable() and finish with a single
 * changed() call. Value edits go through set, which takes row, column and text triples.
 */
package app.moa.desktop

import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.HAlign
import app.docviewer.api.columnName
import java.awt.BorderLayout
import java.awt.Color
import java.awt.GridLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField

class SheetView : DocView {
    /**
     * Every command reads and writes this sheet; table row and column indices are used as sheet
     * coordinates without translation.
     */
    internal var current: EditSheet
    internal val table: JTable
    /**
     * Parent component for every dialog these commands open.
     */
    internal val root: JPanel

    fun sort(desc: Boolean, header: Boolean) {
        val rs = table.selectedRows
        // With no column selected, index -1 is raised to 0, so column 0 is the sort key.
        val col = table.selectedColumn.coerceAtLeast(0)
        // Several selected rows: sort only that range; otherwise the whole used area.
        val (r1, r2) = if (rs.size > 1) rs.first() to rs.last() else 0 to current.usedRows() - 1
        structural("\uc815\ub82c") { applySort(r1, r2, col, desc, header, it) }
    }

    fun sortDialog() {
        val order = JComboBox(
            arrayOf(
                "\uc624\ub984\ucc28\uc21c (\uac00\u2192\ud558, 1\u21929)",
                "\ub0b4\ub9bc\ucc28\uc21c (\ud558\u2192\uac00, 9\u21921)"
            )
        ).apply {
            font = Moa.ui(13f)
        }
        val head = JCheckBox("\uccab \ud589\uc740 \uba38\ub9ac\uae00(\uc815\ub82c\ud558\uc9c0 \uc54a\uc74c)", true).apply {
            isOpaque = false
            font = Moa.ui(13f)
        }
        // One entry per used column, never fewer than one; each label is the column name plus row
        // 0's text in parentheses when that text is non-empty.
        val col = JComboBox((0 until current.usedCols().coerceAtLeast(1)).map {
            val s = columnName(it)
            val t = current.displayText(0, it)
            s + " \uc5f4" + (if (t.isNotEmpty()) " ($t)" else "")
        }.toTypedArray()).apply {
            // coerceIn turns a -1 (no selection) into 0 and caps larger indices at the last entry.
            selectedIndex = table.selectedColumn.coerceIn(0, itemCount - 1)
            font = Moa.ui(13f)
        }
        val p = JPanel(GridLayout(0, 1, 0, 8)).apply {
            isOpaque = false
            add(col)
            add(order)
            add(head)
        }
        if (JOptionPane.showConfirmDialog(
                root, p, "\uc815\ub82c", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
            ) != JOptionPane.OK_OPTION
        ) return
        // sort() takes its key from table.selectedColumn, so the chosen column is selected first;
        // the call replaces the selection with one cell, so sort() then covers the whole used
        // area.
        table.changeSelection(table.selectedRow.coerceAtLeast(0), col.selectedIndex, false, false)
        // Order entry 1 means descending.
        sort(order.selectedIndex == 1, head.isSelected)
    }

    /**
     * Every pairing of a selected row with a selected column; empty when nothing is selected.
     */
    private fun selCells(): List<Pair<Int, Int>> =
        table.selectedRows.flatMap { r -> table.selectedColumns.map { c -> r to c } }

    fun clear() {
        set(selCells().map { (r, c) -> Triple(r, c, "") })
    }

    /**
     * Rows are joined with newlines, and copyCell builds each row's text from the selected
     * columns; nothing reaches the clipboard when the selection is empty.
     */
    fun copy() {
        rememberStyles()
        val rs = table.selectedRows
        val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(rs.joinToString("\n") { r -> copyCell(cs, this, r) }), null)
    }

    fun cut() {
        // Copy runs first so the clipboard holds the values before they are cleared.
        copy()
        clear()
    }

    fun paste() {
        val t = Clip.text() ?: return
        val r0 = table.selectedRow.coerceAtLeast(0)
        val c0 = table.selectedColumn.coerceAtLeast(0)
        // Trailing line breaks are trimmed so no blank row is written; pasting "a\tb\nc\n" at
        // (2,1) sets (2,1)=a, (2,2)=b, (3,1)=c.
        val rows = Regex("\r?\n").split(t.trimEnd('\n', '\r'))
        set(rows.flatMapIndexed { i, line ->
            line.split('\t').mapIndexed { j, v -> Triple(r0 + i, c0 + j, v) }
        })
    }

    fun selectAll() {
        table.selectAll()
    }

    fun style(f: (CellStyle) -> CellStyle) {
        if (!editable()) return
        // f is applied per cell, then changed() is called once for the whole batch.
        selCells().forEach { (r, c) -> current.setStyle(r, c, f) }
        changed()
    }

    // Switches on unless every selected cell already has it.
    fun toggleBold() {
        // Two bold cells and one plain cell give v=true, so all three become bold; only an
        // all-bold selection turns bold off.
        val v = !selCells().all { (r, c) -> current.style(r, c).bold }
        style { boldCell(v, it) }
    }

    fun toggleItalic() {
        val v = !selCells().all { (r, c) -> current.style(r, c).italic }
        style { italicCell(v, it) }
    }

    fun toggleUnderline() {
        val v = !selCells().all { (r, c) -> current.style(r, c).underline }
        style { underlineCell(v, it) }
    }

    fun align(a: HAlign) {
        style { alignCell(a, it) }
    }

    fun fill(c: Color?) {
        style { fillCell(c, it) }
    }

    fun fontColor(c: Color?) {
        style { fontColorCell(c, it) }
    }

    fun numFormat(f: String) {
        style { numFormatCell(f, it) }
    }

    fun formatCells() {
        if (!editable()) return
        // Stopping the editor commits the typed value before the selection is read and styled.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        val cells = selCells().ifEmpty {
            // With no selection, the lead cell or (0,0) is formatted.
            listOf(table.selectedRow.coerceAtLeast(0) to table.selectedColumn.coerceAtLeast(0))
        }
        val (r0, c0) = cells.first()
        // First numeric value in the selection, used as the dialog's preview sample.
        val sample = cells.asSequence()
            .map { formatCell(this, it) }
            .filterIsInstance<CellValue.Number>()
            .firstOrNull()?.value
        // The dialog opens with the first cell's style; a null result means cancel, and focus is
        // returned before leaving.
        val f = SheetFormat.show(root, current.style(r0, c0), sample) ?: run {
            table.requestFocusInWindow()
            return
        }
        cells.forEach { (r, c) -> current.setStyle(r, c, f) }
        changed()
        table.requestFocusInWindow()
    }

    fun editNote() {
        if (!editable()) return
        val k = table.selectedRow to table.selectedColumn
        if (k.first < 0 || k.second < 0) return
        val ta = JTextArea(current.notes[k] ?: "", 5, 28).apply {
            lineWrap = true
            wrapStyleWord = true
            font = Moa.ui(13f)
        }
        if (JOptionPane.showConfirmDialog(
                root, JScrollPane(ta),
                "\uba54\ubaa8 \u2014 " + columnName(k.second) + (k.first + 1),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
            ) != JOptionPane.OK_OPTION
        ) return
        // Blank text removes the note; other text is stored trimmed.
        if (ta.text.isBlank()) current.notes.remove(k) else current.notes[k] = ta.text.trim()
        table.repaint()
        changed()
    }

    fun editLink() {
        if (!editable()) return
        val k = table.selectedRow to table.selectedColumn
        if (k.first < 0 || k.second < 0) return
        val f = JTextField(current.links[k] ?: "https://", 30)
        val p = JPanel(BorderLayout(0, 6)).apply {
            add(f, BorderLayout.NORTH)
            add(
                JLabel("<html><span style='color:#777'>\uc6f9 \uc8fc\uc18c, mailto:\uc8fc\uc18c, \ub610\ub294 #\uc2dc\ud2b81!A1 \uac19\uc740 \ubb38\uc11c \uc548 \uc704\uce58. \ube44\uc6b0\uba74 \uc9c0\uc6c1\ub2c8\ub2e4.<br>Ctrl+\ub204\ub974\uae30\ub85c \uc5fd\ub2c8\ub2e4.</span></html>"),
                BorderLayout.CENTER
            )
        }
        if (JOptionPane.showConfirmDialog(
                root, p, "\ud558\uc774\ud37c\ub9c1\ud06c", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
            ) != JOptionPane.OK_OPTION
        ) return
        val u = f.text.trim()
        // An empty field, or one still holding only the prefix, removes the link.
        if (u.isNotEmpty() && u != "https://") {
            current.links[k] = u
            // An empty cell shows the link address as its text.
            if (current.rawText(k.first, k.second).isEmpty()) {
                set(listOf(Triple(k.first, k.second, u)))
            }
        } else {
            current.links.remove(k)
        }
        table.repaint()
        changed()
    }
}
