/*
 * Shows an EditSheet in a JTable through a table model that reports zero rows and columns until
 * current is set, and applies edits through small EditSheet extension helpers and CellStyle copy
 * helpers. Print preview writes dialog choices into the sheet's print settings and then rebuilds
 * the page images with printPlan and pageImages. Keyboard moves commit any open edit, move the
 * selection and call syncBar. The frozen-pane helpers turn point sizes into pixels scaled by zoom.
 */
package app.moa.desktop

import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import java.awt.Color
import java.awt.Component
import java.awt.event.ActionEvent
import java.awt.image.BufferedImage
import javax.swing.AbstractAction
import javax.swing.ActionMap
import javax.swing.DefaultListModel
import javax.swing.InputMap
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.table.AbstractTableModel
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/** 시트 뷰(편집 가능): JTable 기반 스프레드시트. */
internal class SheetView : DocView {

    /**
     * Scale factor for every point-to-pixel size in the frozen row and column helpers; 1f is
     * unscaled.
     */
    internal var zoom = 1f
    internal lateinit var current: EditSheet
    internal val model = object : AbstractTableModel() {
        // While current is unset, both counts are zero, so JTable requests no values and
        // getValueAt can read current without this check.
        override fun getRowCount() = if (this@SheetView::current.isInitialized) current.rowCount else 0
        override fun getColumnCount() = if (this@SheetView::current.isInitialized) current.colCount else 0
        override fun getValueAt(row: Int, col: Int): Any? = current.displayText(row, col)
    }
    internal val table = JTable(model)
    /**
     * Set only by printPreviewApply.
     */
    private lateinit var paperName: String
    private var fitPage = false
    private var printSelectionOnly = false

    // 피벗 값 집계: 0=합계, 1=개수, 2=평균, 3=최대, 그 외=최소
    private fun pivotAgg(fn: JComboBox<String>, l: List<Double?>): Double? {
        // Nulls are dropped for every function except count, which uses l.size. For example, [1.0,
        // null, 3.0] gives a sum of 4, a count of 3 and an average of 2. An empty list gives 0.0
        // for the sum and null for the average, max and min.
        val v = l.filterNotNull()
        return when (fn.selectedIndex) {
            0 -> v.sum()
            1 -> l.size.toDouble()
            2 -> if (v.isEmpty()) null else v.average()
            3 -> v.maxOrNull()
            else -> v.minOrNull()
        }
    }

    /**
     * True only for non-negative coordinates whose cell holds a Number.
     */
    private fun insertFunctionIsNum(rr: Int, cc: Int): Boolean =
        rr >= 0 && cc >= 0 && current.cell(rr, cc) is CellValue.Number

    private fun namesDialogFill(lm: DefaultListModel<String>) {
        // Clearing first keeps repeated fills from duplicating entries.
        lm.clear()
        current.book.names.forEach { (k, v) -> lm.addElement("$k  =  $v") }
    }

    // 열 문자(A, B, …, AA) → 0부터 시작하는 열 번호
    private fun pageSetupColumnIndex(x: String): Int =
        x.fold(0) { a, ch -> a * 26 + (ch - 'A' + 1) } - 1

    /**
     * The Ref holders let the dialog's listeners share the page list and page index. Every setting
     * is written before printPlan runs, so the plan sees the new choices.
     */
    private fun printPreviewApply(
        paperBox: JComboBox<String>, orient: JComboBox<String>, marginVals: Array<DoubleArray>,
        margin: JComboBox<String>, fit: JComboBox<String>, area: JComboBox<String>, savedArea: CellRange?,
        pages: Ref.ObjectRef<List<BufferedImage>>, page: Ref.IntRef, lbl: JLabel, view: Component,
    ) {
        paperName = paperBox.selectedItem as String
        current.landscape = orient.selectedIndex == 1
        // Cloned so that the margin preset row and the sheet do not share one array.
        current.margins = marginVals[margin.selectedIndex].clone()
        // Fit index 1 and index 2 both set fitWidth, and only index 2 also sets fitPage.
        current.fitWidth = fit.selectedIndex >= 1
        fitPage = fit.selectedIndex == 2
        printSelectionOnly = area.selectedItem == "고른 칸만"
        // Choosing the whole used range clears printArea; any other choice restores savedArea.
        current.printArea = if (area.selectedItem == "쓰인 범위 전체") null else savedArea
        val (pr, pf) = printPlan()
        pages.element = pageImages(pr, pf)
        // Keeps the page index valid after the page count drops. With 5 pages on index 4, a new
        // count of 3 gives index 2, and zero pages gives index 0.
        page.element = page.element.coerceIn(0, (pages.element.size - 1).coerceAtLeast(0))
        // The label is 1-based and never shows a total of 0.
        lbl.text = "${page.element + 1} / ${pages.element.size.coerceAtLeast(1)}쪽"
        view.repaint()
    }

    private fun keysBind(im: InputMap, am: ActionMap, code: Int, mods: Int, name: String, act: () -> Unit) {
        // The name links the InputMap entry to the ActionMap entry, so binding a name again
        // replaces its earlier action.
        im.put(KeyStroke.getKeyStroke(code, mods), name)
        am.put(name, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                act()
            }
        })
    }

    // 입력 후 이동: Tab은 시작 열을 기억하고, Enter는 그 열로 돌아가 다음 행으로 간다.
    internal fun keysMoveAfterInput(tabStartCol: Ref.IntRef, dr: Int, dc: Int) {
        // The open edit is committed before the selection moves, so the typed value lands in the
        // cell being left.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        // Prefers the lead index, then selectedRow, then 0 when nothing is selected.
        val r = table.selectionModel.leadSelectionIndex.takeIf { it >= 0 } ?: table.selectedRow.coerceAtLeast(0)
        val c = table.columnModel.selectionModel.leadSelectionIndex.takeIf { it >= 0 } ?: table.selectedColumn.coerceAtLeast(0)
        val nr: Int
        val nc: Int
        if (dc != 0) {
            // Only the first Tab of a run records the start column. For example, Tab from B to D
            // followed by Enter goes to the next row in column B.
            if (tabStartCol.element < 0) tabStartCol.element = c
            nr = r
            nc = (c + dc).coerceIn(0, model.columnCount - 1)
        } else {
            nr = (r + dr).coerceIn(0, model.rowCount - 1)
            // Only a downward move returns to the start column, but any vertical move ends the Tab
            // run.
            nc = if (tabStartCol.element >= 0 && dr > 0) tabStartCol.element else c
            tabStartCol.element = -1
        }
        table.changeSelection(nr, nc, false, false)
        table.requestFocusInWindow()
        // Refreshes the bar to match the new selection.
        syncBar()
    }

    private fun filterColumnPass(condVal: JTextField, cond: JComboBox<String>, v: String): Boolean {
        val q = condVal.text.trim()
        // Condition index 0 or an empty query lets every value pass.
        if (cond.selectedIndex != 0 && q.isNotEmpty()) {
            // Commas are stripped, so "1,200" compares as 1200.
            val n = v.replace(",", "").trim().toDoubleOrNull()
            val qn = q.replace(",", "").toDoubleOrNull()
            return when (cond.selectedIndex) {
                1 -> v.contains(q, ignoreCase = true)
                2 -> v.equals(q, ignoreCase = true)
                3 -> v.startsWith(q, ignoreCase = true)
                // Numeric conditions fail when either side is not a number.
                4 -> n != null && qn != null && n > qn
                5 -> n != null && qn != null && n >= qn
                6 -> n != null && qn != null && n < qn
                7 -> n != null && qn != null && n <= qn
                else -> n != null && qn != null && n == qn
            }
        }
        return true
    }

    // 고정 행들의 화면 높이(pt → px, 숨김 행은 1px)
    internal fun frozenRowsHeight(fr: Int): Int =
        (0 until fr).sumOf {
            // A hidden row takes 1px. Other rows convert points to pixels with 1.3333334, scale by
            // zoom and take at least 18px, so 15pt at zoom 1 gives 20px.
            if (current.isRowHidden(it)) 1
            else (current.rowHeight(it) * 1.3333334f * zoom).roundToInt().coerceAtLeast(18)
        }

    // 고정 열들의 화면 너비
    private fun frozenColsWidth(fc: Int): Int =
        (0 until fc).sumOf { (current.columnWidth(it) * 1.3333334f * 1.18f * zoom).roundToInt().coerceAtLeast(24) }

    private fun sizeFrozenRows(fr: Int, t: JTable) {
        // The default row height comes from the main table, and frozen rows are then overridden
        // with the same formula as frozenRowsHeight.
        t.rowHeight = table.rowHeight
        for (r in 0 until fr) {
            t.setRowHeight(
                r,
                if (current.isRowHidden(r)) 1
                else (current.rowHeight(r) * 1.3333334f * zoom).roundToInt().coerceAtLeast(18),
            )
        }
    }

    private fun EditSheet.applyMoveCells(r1: Int, c1: Int, r2: Int, c2: Int, dr: Int, dc: Int): Boolean =
        moveRange(r1, c1, r2, c2, dr, dc)

    private fun EditSheet.applyInsertRowsAbove(r: IntArray): Boolean = insertRows(r.first(), r.size)

    /**
     * Inserts after the last selected row, as many rows as were selected.
     */
    private fun EditSheet.applyInsertRowsBelow(r: IntArray): Boolean = insertRows(r.last() + 1, r.size)

    /**
     * Deletes every row from the first to the last selected, inclusive. Selected rows 2 and 5
     * remove 4 rows, while an insert uses the selection size.
     */
    private fun EditSheet.applyDeleteSelRows(r: IntArray): Boolean = deleteRows(r.first(), r.last() - r.first() + 1)

    private fun EditSheet.applyInsertColsLeft(c: IntArray): Boolean = insertCols(c.first(), c.size)

    private fun EditSheet.applyInsertColsRight(c: IntArray): Boolean = insertCols(c.last() + 1, c.size)

    private fun EditSheet.applyDeleteSelCols(c: IntArray): Boolean = deleteCols(c.first(), c.last() - c.first() + 1)

    private fun EditSheet.applyUnmerge(rr: Int, cc: Int): Boolean = unmerge(rr, cc)

    private fun mergedCellStyle(it: CellStyle): CellStyle =
        it.copy(hAlign = HAlign.CENTER, vAlign = VAlign.CENTER)

    // 병합에 성공하고 맞춤이 기본값이면 가운데 맞춤으로 바꾼다.
    private fun EditSheet.applyMerge(r1: Int, c1: Int, r2: Int, c2: Int): Boolean =
        merge(r1, c1, r2, c2).also { ok ->
            if (ok && style(r1, c1).hAlign == HAlign.GENERAL) {
                // Runs only while the horizontal alignment is GENERAL, so an alignment the user
                // chose survives the merge.
                setStyle(r1, c1) { mergedCellStyle(it) }
            }
        }

    private fun EditSheet.applySort(r1: Int, r2: Int, col: Int, desc: Boolean, header: Boolean): Boolean =
        sortRows(r1, r2, col, desc, header)

    private fun copyCellText(r: Int, c: Int): CharSequence = current.displayText(r, c)

    /**
     * One line of tab-separated display texts, in the order given by cs.
     */
    private fun copyRowText(cs: IntArray, r: Int): CharSequence =
        cs.joinToString("\t") { c -> copyCellText(r, c) }

    private fun boldStyle(v: Boolean, it: CellStyle): CellStyle = it.copy(bold = v)

    private fun italicStyle(v: Boolean, it: CellStyle): CellStyle = it.copy(italic = v)

    private fun underlineStyle(v: Boolean, it: CellStyle): CellStyle = it.copy(underline = v)

    private fun alignStyle(a: HAlign, it: CellStyle): CellStyle = it.copy(hAlign = a)

    /**
     * A null color stores 0 as the fill.
     */
    private fun fillStyle(c: Color?, it: CellStyle): CellStyle = it.copy(fill = c?.rgb ?: 0)

    /**
     * A null color falls back to black.
     */
    private fun fontColorStyle(c: Color?, it: CellStyle): CellStyle = it.copy(fontColor = (c ?: Color.BLACK).rgb)

    private fun numFormatStyle(f: String, it: CellStyle): CellStyle = it.copy(numFormat = f)

    private fun formatCellValue(pair: Pair<Int, Int>): CellValue {
        val (r, c) = pair
        return current.cell(r, c)
    }

    /**
     * Converts the 0-based row to a 1-based reference, so "C" and 4 give "C5".
     */
    private fun subtotalGroupCellRef(col: String, it: Int): CharSequence = col + (it + 1)

    private fun subtotalGrandCellRef(col: String, it: Int): CharSequence = col + (it + 1)

    private fun subtotalBoldStyle(st: CellStyle): CellStyle = st.copy(bold = true)

    private fun pivotBoldStyle(it: CellStyle): CellStyle = it.copy(bold = true)

    private fun pivotHeaderStyle(it: CellStyle): CellStyle =
        it.copy(bold = true, fill = 0xDDEBF7, borderBottom = true)

    private fun pivotTotalStyle(it: CellStyle): CellStyle = it.copy(bold = true, borderTop = true)

    /**
     * b holds r1, c1, r2 and c2 in that order, and only an exact match of all four counts.
     */
    private fun validationSameRange(b: IntArray, it: EditSheet.Valid): Boolean =
        it.r1 == b[0] && it.c1 == b[1] && it.r2 == b[2] && it.c2 == b[3]

    /**
     * Inclusive rectangle intersection, so ranges that share only an edge row or column still
     * overlap.
     */
    private fun validationOverlaps(b: IntArray, it: EditSheet.Valid): Boolean =
        it.r1 <= b[2] && it.r2 >= b[0] && it.c1 <= b[3] && it.c2 >= b[1]

    // 행 r을 포함하거나, 선택한 행 범위 안에 든 그룹
    private fun ungroupRowsMatches(r: Int, it: EditSheet.RowGroup): Boolean =
        r in it.r1..it.r2 ||
            (table.selectedRows.isNotEmpty() &&
                it.r1 >= table.selectedRows.first() &&
                it.r2 <= table.selectedRows.last())

    /**
     * The first and last entries of rs and cs are used as the bounds of the selection.
     */
    private fun condRuleOverlaps(rs: IntArray, cs: IntArray, k: EditSheet.CondRule): Boolean =
        k.r1 <= rs.last() && k.r2 >= rs.first() && k.c1 <= cs.last() && k.c2 >= cs.first()

    /**
     * Always returns st, so the old style is replaced whole.
     */
    private fun fillToStyle(st: CellStyle, old: CellStyle): CellStyle = st
}
