/*
 * The slide editor view keeps a stage transform, the selected table cell and an inline editor
 * component, and uses them to lay editors over slide objects in screen coordinates. placeInline
 * sizes whichever editor is open from the selected shape or cell, using the stage's scale and
 * offset. tableEditor edits a copy of a table's cells in a dialog and writes the copy back only on
 * OK, after calling checkpoint and before touched. contextMenu builds a popup whose entries depend
 * on the current selection.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.table.AbstractTableModel

class SlideView : DocView {
    override val root = JPanel(BorderLayout())

    /**
     * Row and column of the selected table cell, or null for none; it is cleared after the grid is
     * replaced because old indices may fall outside the new size.
     */
    private var selCell:Pair<Int,Int>? = null

    /**
     * placeInline picks its layout by this component's concrete type; when it is null, placeInline
     * does nothing.
     */
    private var inlineEditor: JComponent? = null

    private val stage = Stage()

    /** Position and size the inline editor over the selected shape or table cell. */
    private fun placeInline() {
        val ed = inlineEditor ?: return
        val st = stage
        when (ed) {
            is JTextArea -> {
                val sh = selectedShape ?: return
                ed.font = SlidePainter.fontOf(sh.fontName, sh.fontSize * st.sc, sh.bold, sh.italic)
                val r = screenRect(sh)
                // The bounds have minimums: width at least 60 px and height at least the font size
                // plus 12. A shape 20 px high with a 24 px font still gets an editor 36 px high.
                ed.setBounds(r.x.toInt(), r.y.toInt(), r.width.toInt().coerceAtLeast(60),
                    r.height.toInt().coerceAtLeast(ed.font.size + 12))
            }
            is ShapeTextPane -> {
                val sh = selectedShape ?: return
                ed.font = SlidePainter.fontOf(sh.fontName, sh.fontSize * st.sc, sh.bold, sh.italic)
                val r = screenRect(sh)
                ed.setBounds(r.x.toInt(), r.y.toInt(), r.width.toInt().coerceAtLeast(60),
                    r.height.toInt().coerceAtLeast(ed.font.size + 12))
                // Alignment is applied after the font and bounds are set.
                ed.applyAlign()
            }
            is JTextField -> {
                val t = selectedTable ?: return
                val (r, c) = selCell ?: return
                // selCell can outlive a shrink of the table, so indices past the current grid
                // leave the editor where it is.
                if (r >= t.rows || c >= t.cols) return
                val cr = SlidePainter.cellRect(t, r, c)
                // The cell rectangle is in slide units and maps to the screen as offset plus value
                // times scale. For example, x = 100, sc = 0.5 and ox = 20 give 70.
                ed.setBounds(st.ox + (cr.x * st.sc).toInt(), st.oy + (cr.y * st.sc).toInt(),
                    (cr.width * st.sc).toInt(), (cr.height * st.sc).toInt())
            }
        }
    }

    /** Edit a table's cells in a dialog; on OK the grid is replaced and each row keeps its height. */
    private fun tableEditor(t: STable) {
        // The rows are copied, so Cancel leaves t.cells untouched.
        val work = t.cells.map { it.toMutableList() }.toMutableList()
        val m = object : AbstractTableModel() {
            override fun getRowCount() = work.size
            // Width comes from the first row, and getValueAt shows "" where a row is shorter.
            override fun getColumnCount() = work.firstOrNull()?.size ?: 0
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = work[rowIndex].getOrNull(columnIndex) ?: ""
            override fun isCellEditable(rowIndex: Int, columnIndex: Int) = true
            override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
                work[rowIndex][columnIndex] = aValue?.toString() ?: ""
            }
        }
        val jt = JTable(m).apply {
            font = Moa.ui(13f)
            rowHeight = 28
            // Commits a pending cell edit when focus leaves the table, such as on clicking OK.
            putClientProperty("terminateEditOnFocusLost", true)
        }
        val btns = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            add(MButton("행 추가", null, BtnStyle.SECONDARY) {
                work.add(MutableList(m.columnCount) { "" })
                m.fireTableStructureChanged()
            })
            add(MButton("열 추가", null, BtnStyle.SECONDARY) {
                work.forEach { it.add("") }
                m.fireTableStructureChanged()
            })
            add(MButton("행 지우기", null, BtnStyle.GHOST) {
                // At least one row always remains.
                if (work.size > 1) {
                    // selected row, else the last one
                    work.removeAt(jt.selectedRow.takeIf { it >= 0 } ?: (work.size - 1))
                    m.fireTableStructureChanged()
                }
            })
            add(MButton("열 지우기", null, BtnStyle.GHOST) {
                if (m.columnCount > 1) {
                    // selected column, else the last one
                    val c = jt.selectedColumn.takeIf { it >= 0 } ?: (m.columnCount - 1)
                    work.forEach { it.removeAt(c) }
                    m.fireTableStructureChanged()
                }
            })
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            add(btns, BorderLayout.NORTH)
            add(JScrollPane(jt).apply { preferredSize = Dimension(560, 260) }, BorderLayout.CENTER)
        }
        if (JOptionPane.showConfirmDialog(root, p, "표 편집 — 첫 행은 머리글",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        // Flushes a still-open cell edit into work before the copy is stored.
        if (jt.isEditing) jt.cellEditor.stopCellEditing()
        checkpoint()
        // Row height comes from the old row count, before cells is replaced. With h = 120 and 3
        // rows, rh = 40, so 5 new rows make h = 200. The coercion keeps an empty table from
        // dividing by zero.
        val rh = t.h / t.rows.coerceAtLeast(1)
        t.cells = work
        t.h = rh * work.size
        selCell = null
        touched()
    }

    /** Right-click menu for the current selection. */
    private fun contextMenu(e: MouseEvent) {
        val p = JPopupMenu()
        // Adds a labelled item to the popup and runs the action when it is chosen.
        fun item(label: String, a: () -> Unit): JMenuItem = p.add(JMenuItem(label).apply { addActionListener { a() } })
        item("오려 두기  Ctrl+X") { cutObj() }
        item("복사하기  Ctrl+C") { copyObj() }
        item("붙이기  Ctrl+V") { pasteObj() }
        item("복제  Ctrl+D") { duplicateObj() }
        p.addSeparator()
        item("맨 앞으로") { bringFront() }
        item("맨 뒤로") { sendBack() }
        if (canGroup) item("묶기  Ctrl+G") { groupObjs() }
        if (canUngroup) item("묶기 풀기  Ctrl+Shift+G") { ungroupObjs() }
        if (selectedChart != null) { p.addSeparator(); item("차트 고치기…") { editChart() } }
        if (selectedMedia != null) { p.addSeparator(); item("재생 / 멈춤") { playSelected() } }
        if (selectedTable != null) { p.addSeparator(); item("아래에 줄 추가") { tableRow(true) }; item("오른쪽에 칸 추가") { tableCol(true) }
            item("줄 지우기") { tableRow(false) }; item("칸 지우기") { tableCol(false) } }
        p.addSeparator(); item("지우기  Delete") { deleteImage() }
        // Opens at the click point, in the clicked component's coordinates.
        p.show(e.component, e.x, e.y)
    }
}
