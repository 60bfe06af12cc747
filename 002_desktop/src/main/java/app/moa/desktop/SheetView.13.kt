/*
 * Shows one EditSheet in a JTable and offers the sheet editing dialogs: column filters, row
 * heights, column widths and frozen panes. Each action either passes a labelled block to
 * structural, or changes fields on current directly and then calls applyFreeze and changed. The
 * fields current, model, table and root are lateinit, so every method here needs them assigned
 * first.
 */
package app.moa.desktop

import app.docviewer.api.columnName
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Vector
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.DefaultTableColumnModel
import javax.swing.table.TableColumn
import javax.swing.table.TableColumnModel
import kotlin.math.roundToInt

/**
 * Accessing dirty, component or any dialog before current, table and root are set throws
 * UninitializedPropertyAccessException.
 */
class SheetView(private val onChange: () -> Unit, private val onNavigate: (String) -> Unit) : DocView {

    private lateinit var current: EditSheet
    val dirty: Boolean get() = current.dirty
    private lateinit var model: SheetModel
    private lateinit var table: JTable
    private lateinit var root: JPanel
    val component: JPanel get() = root
    var showFormulas = false
        private set
    /**
     * Scale factor used when converting column widths from points to pixels in leftModel.
     */
    var zoom = 1.5f

    /** 열 필터 대화상자. */
    fun filterColumn(c: Int, anchor: Component, x: Int, y: Int) {
        // A column with no filter entry (cur == null) starts with every distinct value checked.
        val vals = current.distinct(c)
        val cur = current.filterCols[c]
        val boxes = vals.map { v ->
            JCheckBox(if (v.isEmpty()) "(빈 칸)" else v, cur == null || v in cur).apply {
                // The raw value is stored on the box because an empty value is shown under a
                // substitute label.
                isOpaque = false; font = Moa.ui(12.5f); putClientProperty("v", v)
            }
        }
        val all = JCheckBox("(모두 선택)", cur == null).apply {
            isOpaque = false; font = Moa.ui(12.5f, true)
            addActionListener { boxes.forEach { it.isSelected = isSelected } }
        }
        val list = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color.WHITE
            add(all); boxes.forEach { add(it) }
        }
        val sortA = MButton("오름차순 정렬", null, BtnStyle.GHOST)
        val sortD = MButton("내림차순 정렬", null, BtnStyle.GHOST)
        val conds = listOf("조건 없음", "글자 포함", "글자 같음", "글자로 시작", "숫자 >", "숫자 ≥", "숫자 <", "숫자 ≤", "숫자 =")
        val cond = JComboBox(Vector(conds)).apply { font = Moa.ui(12.5f) }
        val condVal = JTextField(10).apply { font = Moa.ui(12.5f) }
        // 조건을 정하면 목록 체크를 그 일치 값으로 즉시 갱신(실제 행 숨김은 확인 후 적용).
        val applyCond: () -> Unit = {
            val ci = cond.selectedIndex; val v = condVal.text.trim()
            if (ci <= 0) { if (v.isEmpty()) boxes.forEach { it.isSelected = true } }
            else boxes.forEach { b ->
                val s = b.getClientProperty("v") as String
                // Empty cells never match any condition, so they are always unchecked once a
                // condition is chosen.
                b.isSelected = if (s.isEmpty()) false
                else when (ci) {
                    // Without the non-empty check, contains("") would match every value.
                    1 -> v.isNotEmpty() && s.contains(v)
                    2 -> s == v
                    3 -> s.startsWith(v)
                    else -> {
                        val a = s.toDoubleOrNull(); val b2 = v.toDoubleOrNull()
                        // A value that is not numeric, on either side, is unchecked. For example,
                        // with "숫자 >" and input 10, the value "12" is checked and "abc" is not.
                        // Index 8 falls through to equality.
                        if (a == null || b2 == null) false else when (ci) {
                            4 -> a > b2; 5 -> a >= b2; 6 -> a < b2; 7 -> a <= b2; else -> a == b2
                        }
                    }
                }
            }
            all.isSelected = boxes.all { it.isSelected }
        }
        // Both a condition change and every edit to the text box recompute the checks immediately.
        cond.addActionListener { applyCond() }
        condVal.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = applyCond()
            override fun removeUpdate(e: DocumentEvent) = applyCond()
            override fun changedUpdate(e: DocumentEvent) = applyCond()
        })
        val panel = JPanel(BorderLayout(0, 6)).apply {
            isOpaque = false
            add(JPanel().apply {
                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                // 정렬 버튼 행과 조건 행을 위아래로 두고, 각각 왼쪽 정렬.
                add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(sortA); add(sortD) })
                add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { isOpaque = false; add(cond); add(condVal) })
            }, BorderLayout.NORTH)
            add(JScrollPane(list).apply { preferredSize = Dimension(260, 260) }, BorderLayout.CENTER)
        }
        val fr = current.filterRow
        // Without a filter row the method returns before the dialog opens, so no filter or sort is
        // changed.
        if (fr == null) return   // 필터 행이 없으면 아무것도 하지 않는다.
        sortA.addActionListener {
            // The dialog that holds the button is closed before the sort runs on the table.
            SwingUtilities.getWindowAncestor(sortA)?.dispose()
            // The selection moves to the filter row in this column before the sort block runs.
            table.changeSelection(fr, c, false, false)
            structural("정렬") { sortRange(fr, c, c, true) }
        }
        sortD.addActionListener {
            SwingUtilities.getWindowAncestor(sortD)?.dispose()
            table.changeSelection(fr, c, false, false)
            structural("정렬") { sortRange(fr, c, c, false) }
        }
        // 확인이 아니면(취소/닫기) 아무것도 반영하지 않는다.
        if (JOptionPane.showConfirmDialog(root, panel, "${columnName(c)} 열 필터",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        val sel = boxes.filter { it.isSelected }.map { it.getClientProperty("v") as String }.toSet()
        // When every value is checked, the column's entry is removed. Five distinct values with
        // all five checked means no filter is stored.
        if (sel.size == vals.size) current.filterCols.remove(c) else current.filterCols[c] = sel
        // The filter state changes the layout, so the panes are rebuilt, the table is repainted
        // and the change is reported.
        applyFreeze(); table.repaint(); changed()
    }

    fun rowHeightDialog() {
        val rs = selRows()
        // The input is prefilled with the first selected row's height. Cancelling or typing text
        // that is not a number returns without changes.
        val v = JOptionPane.showInputDialog(root, "행 높이(pt)", "%.1f".format(current.rowHeight(rs!!.first())))
            ?.toFloatOrNull() ?: return
        structural("행 높이") {
            rs.forEach { setRowHeight(it, v) }
            // The block returns true after every selected row has been resized.
            true
        }
    }

    fun colWidthDialog() {
        val cs = selCols()
        // Works the same way as the row height dialog, applied to the selected columns.
        val v = JOptionPane.showInputDialog(root, "열 너비(pt)", "%.1f".format(current.columnWidth(cs!!.first())))
            ?.toFloatOrNull() ?: return
        structural("열 너비") {
            cs.forEach { setColumnWidth(it, v) }
            true
        }
    }

    /** 선택 셀(또는 첫 행/첫 열)까지 틀 고정을 켜고 끈다. */
    fun toggleFreeze() {
        // Freezing at either level counts as on, so the toggle clears both counts.
        if (current.freezeRows > 0 || current.freezeCols > 0) { current.freezeRows = 0; current.freezeCols = 0 }
        else {
            current.freezeRows = table.selectedRow.coerceAtLeast(0)
            current.freezeCols = table.selectedColumn.coerceAtLeast(0)
            // If nothing is selected (-1 is coerced to 0) or A1 is selected, both counts are 0, so
            // the top row is frozen instead.
            if (current.freezeRows == 0 && current.freezeCols == 0) current.freezeRows = 1
        }
        applyFreeze(); changed()
    }
    fun freezeTopRow() { current.freezeRows = 1; current.freezeCols = 0; applyFreeze(); changed() }
    fun freezeFirstCol() { current.freezeRows = 0; current.freezeCols = 1; applyFreeze(); changed() }

    /** 본 테이블과 같은 모델을 쓰는 틀 고정용 미러 테이블. */
    private fun mirror(cm: TableColumnModel): JTable = MirrorTable(cm, this, model).apply {
        // The mirror shares the main table's data model but takes its columns only from cm, so it
        // must not build its own columns.
        autoCreateColumnsFromModel = false
        isFocusable = false
        gridColor = table.gridColor
        rowHeight = table.rowHeight
        font = table.font
        tableHeader = null
        cellSelectionEnabled = true
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // 틀 영역 클릭을 본 테이블 선택으로 옮긴다.
                val r = rowAtPoint(e.point)
                val col = columnAtPoint(e.point)
                // A click in the frozen area selects the same cell in the main table, keeping Ctrl
                // and Shift behaviour, and focus returns there.
                if (r >= 0 && col >= 0) table.changeSelection(r, col, e.isControlDown, e.isShiftDown)
                table.requestFocusInWindow()
            }
        })
    }

    /**
     * Builds a fixed column model for the first n columns, for the frozen left pane.
     */
    private fun leftModel(n: Int): DefaultTableColumnModel = DefaultTableColumnModel().also { cm ->
        for (c in 0 until n) {
            val col = TableColumn(c)
            // 열 너비(pt)를 픽셀로 바꿔 고정 폭(최소 24)으로 둔다.
            val pxW = (current.columnWidth(c) * (4f / 3f) * 1.18f * zoom).roundToInt().coerceAtLeast(24)
            // Setting the minimum, maximum and width to pxW makes the column impossible to resize.
            // For example, 8pt at zoom 1.5 gives 8×4/3×1.18×1.5 ≈ 18.9, which rounds to 19 and is
            // raised to the minimum of 24.
            col.apply { preferredWidth = pxW; width = pxW; minWidth = pxW; maxWidth = pxW }
            cm.addColumn(col)
        }
    }

}
