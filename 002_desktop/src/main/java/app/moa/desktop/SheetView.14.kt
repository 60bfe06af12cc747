/*
 * Shows an EditSheet in a Swing JTable backed by SheetTableModel, and handles freeze panes,
 * floating charts, find, go-to, selection summary and fit-to-width. Freezing hides the frozen rows
 * and columns in the scrolling body and puts mirrored tables into the scroll pane's column header,
 * row header and upper-left corner. Charts are child components laid directly on the table and are
 * rebuilt from current.charts. Chart insertion pushes a Snap onto undo and clears redo.
 */
package app.moa.desktop

import app.docviewer.api.CellValue
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JViewport
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min

class SheetView : DocView {

    /** 표시·편집 중인 시트. */
    var current: EditSheet
    /**
     * Entries are untyped; insertChart pushes a Snap here and clears redo on every new edit.
     */
    val undo = ArrayDeque<Any>()
    val redo = ArrayDeque<Any>()
    /**
     * insertChart scales by 1.3333334f * zoom and stores chart positions divided by that factor,
     * so saved coordinates do not depend on zoom.
     */
    internal var zoom = 1f
    val model: SheetTableModel
    val table: JTable
    val root: JPanel
    /**
     * applyFreeze returns early until this is set; insertChart reads sp.viewport unguarded, so it
     * needs sp assigned first.
     */
    private lateinit var sp: JScrollPane
    private var frozenTop: JTable? = null
    private var frozenLeft: JTable? = null
    private var frozenCorner: JTable? = null
    private val chartViews = ArrayList<JComponent>()

    /** 스크롤되는 본문과 함께 움직이는 행 헤더(1·2·3…) — Excel 처럼 붙어 있다. */
    private val rowHeader: JComponent

    /** 틀 고정: 고정된 행·열을 본문에서 감추고, 열 헤더·행 헤더·왼쪽 위 모서리에 복제 표를 붙인다. */
    private fun applyFreeze() {
        // Grid lines follow the sheet setting before the early return, so they update even before
        // the scroll pane exists.
        val ng = current.showGridLines
        if (table.showHorizontalLines != ng) { table.showHorizontalLines = ng
            table.showVerticalLines = ng }
        if (!::sp.isInitialized) return
        val s = sp
        // Capping at count minus one always leaves a body row: with 5 rows and freezeRows 10, fr
        // becomes 4.
        val fr = current.freezeRows.coerceAtMost(model.rowCount - 1)
        val fc = current.freezeCols.coerceAtMost(model.columnCount - 1)
        // Frozen body rows shrink to 1 px and frozen columns to width 0 after applySizes, so they
        // only show in the mirrors.
        applySizes(); for (r in 0 until fr) table.setRowHeight(r, 1)   // mirror 와 본문 높이·폭 동기화 뒤 스크롤 영역에서 감춘다
        for (c in 0 until fc) { val col = table.columnModel.getColumn(c); col.minWidth = 0; col.preferredWidth = 0; col.width = 0 }
        frozenTop = null; frozenLeft = null; frozenCorner = null
        val hdrH = table.tableHeader.preferredSize.height
        // The mirror sits in a viewport under the real table header, and the pair replaces the
        // column header, with a 2 px accent line below.
        if (fr > 0) { val m = mirror(table.columnModel); applyFreezeSizeRows(this, fr, m); frozenTop = m
            val vp = JViewport(); vp.view = m; vp.preferredSize = Dimension(table.preferredSize.width, applyFreezeHRows(fr, this))
            val cols = JPanel(BorderLayout()); cols.add(table.tableHeader, BorderLayout.NORTH); cols.add(vp, BorderLayout.CENTER)
            cols.preferredSize = Dimension(table.preferredSize.width, hdrH + applyFreezeHRows(fr, this))
            cols.border = BorderFactory.createMatteBorder(0, 0, 2, 0, Moa.accent); s.setColumnHeaderView(cols)
        } else s.setColumnHeaderView(table.tableHeader)
        if (fc > 0) { val m = mirror(leftModel(fc)); applyFreezeSizeRows(this, fr, m); m.rowHeight = table.rowHeight
            // Row heights are copied from the body for at most the first 20000 rows.
            for (r in 0 until model.rowCount.coerceAtMost(20000)) m.setRowHeight(r, table.getRowHeight(r))
            frozenLeft = m; val rows = JPanel(BorderLayout()); rows.add(rowHeader, BorderLayout.WEST); rows.add(m, BorderLayout.CENTER)
            rows.border = BorderFactory.createMatteBorder(0, 0, 0, 2, Moa.accent); s.setRowHeaderView(rows)
        } else s.setRowHeaderView(rowHeader)
        // When both rows and columns are frozen, the corner clears the CornerHeader and rebuilds:
        // a spacer as tall as the header, then a 52 px label beside a viewport holding the corner
        // mirror.
        val corner: Component = JPanel(BorderLayout()).apply { background = Color(0xF1EFEA)
            if (fr > 0) add(CornerHeader(fr, this@SheetView), BorderLayout.SOUTH)
            if (fr > 0 && fc > 0) { val m = mirror(leftModel(fc)); applyFreezeSizeRows(this@SheetView, fr, m); frozenCorner = m
                removeAll(); layout = BorderLayout()
                val cols = JPanel(BorderLayout()).apply { isOpaque = false; add(JPanel().apply { isOpaque = false; preferredSize = Dimension(10, hdrH) }, BorderLayout.NORTH) }
                val rows = JPanel(BorderLayout()).apply { add(JLabel().apply { preferredSize = Dimension(52, applyFreezeHRows(fr, this@SheetView)) }, BorderLayout.WEST)
                    val vp = JViewport(); vp.view = m; vp.preferredSize = Dimension(applyFreezeWCols(fc, this@SheetView), applyFreezeHRows(fr, this@SheetView)); add(vp, BorderLayout.CENTER) }
                cols.add(rows, BorderLayout.CENTER); add(cols, BorderLayout.SOUTH) } }
        // The corner is replaced on every call so stale mirrors don't linger.
        s.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, corner); s.revalidate(); s.repaint()
    }

    /** 차트를 선택 범위 근처에 하나 추가(표 위에 차트가 떠 있는 형태). 범위가 없거나 한 칸뿐이면 안내만 띄운다. */
    fun insertChart(type: SheetChart.Type = SheetChart.Type.BAR) {
        if (!editable()) return
        val rs = table.selectedRows; val cs = table.selectedColumns
        // An empty selection or a single cell only shows the hint dialog and adds nothing.
        if (rs.isEmpty() || cs.isEmpty() || rs.size == 1 && cs.size == 1) {
            MDialog.info(root, "차트 넣기", "차트로 만들 숫자 범위를 고르세요. 첫 행이 글자면 계열 이름, 첫 열이 글자면 항목으로 써요(없으면 계열1·1, 2, 3…).")
            return
        }
        // At zoom 1, z is 1.3333334, giving a chart of 560 by 346. It goes 12 px right of the
        // selection; if it overflows the visible area it moves below the selection. Then it is
        // clamped at least 4 px inside the visible area.
        val z = 1.3333334f * zoom; val vis = sp.viewport.viewRect
        val w = (420f * z).toInt(); val h = (260f * z).toInt()
        val sel = table.getCellRect(rs.first(), cs.first(), true).union(table.getCellRect(rs.last(), cs.last(), true))
        var x = sel.x + sel.width + 12; var y = sel.y
        if (x + w > vis.x + vis.width) { x = max(vis.x + 8, min(sel.x, vis.x + vis.width - w - 8)); y = sel.y + sel.height + 12 }
        if (y + h > vis.y + vis.height) y = max(vis.y + 8, vis.y + vis.height - h - 8)
        x = x.coerceAtLeast(vis.x + 4); y = y.coerceAtLeast(vis.y + 4)
        val before = current.snapshot()
        // 선택한 열이 떨어져 있으면 계열로 쓸 열을 따로 적고, 첫 열에 글자가 있으면 그 열은 항목으로 빼 둔다.
        val disj = cs.toList().zipWithNext().any { (a, b) -> b != a + 1 }
        val srcCols = if (disj) cs.drop(if (rs.any { current.cell(it, cs.first()) is CellValue.Text }) 1 else 0).toList() else null
        current.charts.add(SheetChart(type, rs.first(), cs.first(), rs.last(), cs.last(),
            (x / z), (y / z), srcCols = srcCols))
        // Snap keeps the pre-insert snapshot; after is left null here.
        undo.addLast(Snap(current, before)); redo.clear(); layoutCharts(); changed()
    }

    fun layoutCharts() {
        // All chart views are removed and recreated, so the list always mirrors current.charts.
        chartViews.forEach { table.remove(it) }; chartViews.clear()
        for (ch in current.charts) { val v = ChartView(this, ch); table.add(v); chartViews.add(v) }
        table.revalidate(); table.repaint()
    }

    /**
     * Sets both line kinds directly on the table, separately from current.showGridLines, which
     * applyFreeze applies.
     */
    var grid = false
        set(v) {
            field = v
            table.showHorizontalLines = v
            table.showVerticalLines = v
            table.repaint()
        }

    /** 두 칸 이상 선택되면 평균·개수·합계(숫자가 없으면 개수만). 아니면 빈 문자열. */
    fun summary(): String {
        // A selection outside 2 to 200000 cells gives an empty string.
        val cells = selCells(); if (cells.size !in 2..200_000) return ""
        val nums = cells.mapNotNull { (r, c) -> (current.cell(r, c) as? CellValue.Number)?.value }
        // Average and sum use only Number cells, but the count includes any cell with non-empty
        // display text.
        val nonEmpty = cells.count { (r, c) -> current.displayText(r, c).isNotEmpty() }
        return if (nums.isEmpty()) { if (nonEmpty > 0) "개수 $nonEmpty" else "" }
            else "평균 ${Text.fmt(nums.average())}   개수 $nonEmpty   합계 ${Text.fmt(nums.sum())}"
    }

    /** 찾기: 선택 다음 셀부터 문서 끝→처음 순회. 부분일치·대소문자 무시, 첫 매치로 선택. */
    fun find(q: String): Boolean {
        if (q.isEmpty()) return false
        val n = model.rowCount * model.columnCount
        // Search starts one past the selection in row-major order. With 3 columns and (1,2)
        // selected, start is 6, which is row 2, column 0. With no selection, start is 0.
        val start = (table.selectedRow.coerceAtLeast(0)) * model.columnCount + table.selectedColumn.coerceAtLeast(-1) + 1
        for (k in 0 until n) {
            val idx = (start + k) % n
            val (r, c) = idx / model.columnCount to idx % model.columnCount
            if (current.displayText(r, c).contains(q, ignoreCase = true)) {
                table.changeSelection(r, c, false, false); return true
            }
        }
        return false
    }

    /** 셀 번호(B7)로 이동. 잘못된 번호면 false. */
    fun gotoCell(ref: String): Boolean {
        val rc = EditSheet.ref(ref.trim()) ?: return false
        // Rows outside the model and columns at or past the column count are rejected.
        val (r, c) = rc; if (r !in 0 until model.rowCount || c >= model.columnCount) return false
        table.changeSelection(r, c, false, false); table.requestFocusInWindow(); return true
    }

    /** 보기를 창 너비에 맞춘다 — 전체 너비를 재서 줌만 바꾼다. */
    fun fitWidthCols() {
        // If the viewport is 800 wide and the columns total 1000 at zoom 1, the zoom becomes 0.8.
        val w = table.parent?.width ?: 0; if (w <= 0) return
        val total = table.columnModel.totalColumnWidth; if (total <= 0) return
        setZoom(zoom * w / total)
    }

    /**
     * Focus is requested later on the event thread, after pending layout work runs.
     */
    fun focus() { SwingUtilities.invokeLater { table.requestFocusInWindow() } }

    /** 셀을 편집 중이면 편집을 확정한다. */
    fun commitEdit() { if (table.isEditing) table.cellEditor.stopCellEditing() }

    /**
     * before holds the sheet state before an edit; after is optional.
     */
    class Snap(val sheet: EditSheet, val before: Any, var after: Any? = null)
}
