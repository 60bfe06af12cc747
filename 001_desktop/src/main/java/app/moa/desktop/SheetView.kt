/*
 * Provides a spreadsheet editing view made of a formula bar, a JTable over the active EditSheet,
 * and a row of sheet tabs. Edits reach the sheet by two routes, and both land on the view's own
 * undo and redo stacks. Cell text goes through set() as a list of Change records. Structural work
 * goes through structural() as a whole-sheet Snap. Both routes finish in changed(), which
 * refreshes the table, the bar and the dirty flag. Layout is rebuilt in a fixed order: applySizes,
 * then applyFreeze, then layoutCharts. The stored point sizes are turned into pixels with the zoom
 * factor, and pinned rows and columns are drawn by mirror tables that share the body's model.
 */
package app.moa.desktop

import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.HAlign
import app.docviewer.api.Workbook
import app.docviewer.api.columnName
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.io.File
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultCellEditor
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.JViewport
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableColumnModel
import javax.swing.table.TableColumn
import javax.swing.table.TableColumnModel
import kotlin.math.abs
import kotlin.math.roundToInt

/** 시트 편집 뷰 — 수식바 + 표 + 시트 탭. 되돌리기 기록은 뷰마다 따로. */
class SheetView(
    book: Workbook?,
    var file: File? = null,
    var savedFormat: String? = null,
    meta: String? = null,                       // 보존 메타 — 시트들에 적용
) : DocView {
    /**
     * Callbacks start out null and are invoked with ?. so an unset hook is silently skipped.
     */
    override var onStatus: (() -> Unit)? = null
    /**
     * Fired from changed() only when dirty turns on, and from markSaved when it turns off.
     */
    var onDirty: (() -> Unit)? = null                // 고침 상태 바뀜
    var onSave: (() -> Unit)? = null                 // Ctrl+S
    /**
     * Checked by editable() before every edit path; returning false blocks the edit and triggers
     * onLocked.
     */
    var canEdit: () -> Boolean = { true }
    /**
     * Fired on every blocked attempt, so a user who keeps typing on a locked sheet triggers it
     * repeatedly.
     */
    var onLocked: (() -> Unit)? = null               // 편집 차단 신호
    /**
     * Clears dirty without touching undo history, so undoing after a save makes the sheet dirty
     * again through changed().
     */
    fun markSaved() { dirty = false; onDirty?.invoke() }
    /** "새 표" 기본 이름. */
    var untitled = "새 표"
    var preferExt: String? = null
    /** 시트 고침 여부. */
    var dirty = false
        /**
         * Written only by changed() and markSaved.
         */
        private set
    /** 테이블 수치(행높이/열너비/글자) 기준 배율(0.5~3.0). */
    internal var zoom: Float = 1f

    // ── 데이터: 시트 목록 + 활성 시트 ──
    /** 숨김 아닌 시트만 편집 대상으로 올린다 — 전부 숨김이면 전부 쓴다. */
    val sheets: ArrayList<EditSheet> = ArrayList(
        book?.sheets?.let { all ->
            val shown = all.filter { r -> !r.hidden }
            // Example: a book with three sheets, one hidden, yields two editable sheets; a book
            // whose sheets are all hidden keeps all of them, so the list is never empty when the
            // book has sheets.
            val pick = if (shown.isNotEmpty()) shown else all
            pick.map { r ->
                EditSheet(r.name, r)
            }
        }
            ?: listOf(EditSheet("시트1", null))
    )
    init {
        // Runs after the sheet list exists and before current is picked, so the preserved metadata
        // is applied to every loaded sheet.
        if (meta != null) SheetMeta.apply(meta, sheets)
    }
    /**
     * Safe to call first() because the list always holds at least one sheet: a null book gives a
     * single empty sheet.
     */
    internal var current: EditSheet = sheets.first()
    /** 되돌리기 기록 — 셀 변경 목록(List<Change>) 또는 구조 변경 스냅샷(Snap). */
    internal val undo = ArrayDeque<Any>()
    /**
     * Entries move between undo and redo as the same objects; a Snap carries its after state
     * across the move.
     */
    internal val redo = ArrayDeque<Any>()

    /** 구조 변경 전후 시트 스냅샷. */
    internal class Snap(val sheet: EditSheet, val before: Any, var after: Any? = null)

    /** 셀 하나의 값 변경(되돌리기용 이전 값 포함). */
    private class Change(val sheet: EditSheet, val r: Int, val c: Int, val before: String?, val after: String)

    /**
     * Built during property initialisation, before the table that renders it.
     */
    internal val model = SheetModel(this)
    /**
     * One shared text field backs the cell editor; F2 and the mirror double-click move focus into
     * it directly.
     */
    internal val editorField = JTextField().apply { font = Moa.ui(13f); border = BorderFactory.createLineBorder(Moa.accent, 2) }
    /**
     * Column reordering is off, so view column indices equal model indices, and the mirrors and
     * the column-width listener rely on that.
     */
    internal val table: JTable = SheetTable(this, model).apply {
        autoResizeMode = JTable.AUTO_RESIZE_OFF
        isCellSelectionEnabled = true
        // Lets a plain keystroke start editing the focused cell without a double click.
        surrendersFocusOnKeystroke = true        // 일반 키 입력 → 이 칸 편집기로
        gridColor = Color(0xE6E3DC); showHorizontalLines = true; showVerticalLines = true
        tableHeader.reorderingAllowed = false
        tableHeader.defaultRenderer = HeaderRenderer()
        font = Moa.ui(13f)
        setDefaultRenderer(Any::class.java, CellRenderer())
        setDefaultEditor(Any::class.java, object : DefaultCellEditor(editorField) {
            // The editor is filled with the raw text rather than the rendered value v, so a
            // formula cell shows its source while being edited.
            override fun getTableCellEditorComponent(t: JTable, v: Any?, sel: Boolean, r: Int, c: Int): Component {
                val comp = super.getTableCellEditorComponent(t, v, sel, r, c)
                editorField.text = current.rawText(r, c)   // 수식 칸은 원문을 입력창에
                return comp!!
            }
        }.apply { clickCountToStart = 2 })
        // Any selection move updates the formula bar and the status line and repaints both headers
        // so their highlight follows the selection.
        selectionModel.addListSelectionListener {
            syncBar(); onStatus?.invoke()
            rowHeader.repaint(); tableHeader.repaint()  // 열/행 선택 하이라이트 갱신
        }
        columnModel.selectionModel.addListSelectionListener { syncBar(); onStatus?.invoke(); tableHeader.repaint() }
        // Ends an open edit when the table loses focus, for example when the user clicks the
        // formula bar or a tab.
        putClientProperty("terminateEditOnFocusLost", true)
        // 열 너비 변경 → 모델에 반영. 크기 적용 중에는 되먹임하지 않음(sizing 가드).
        columnModel.addColumnModelListener(object : TableColumnModelListener {
            override fun columnAdded(e: TableColumnModelEvent) {}
            override fun columnRemoved(e: TableColumnModelEvent) {}
            override fun columnMoved(e: TableColumnModelEvent) {}
            override fun columnSelectionChanged(e: ListSelectionEvent) {}
            // Converts pixel widths back to stored widths after the user drags a column border.
            override fun columnMarginChanged(e: ChangeEvent) {
                // Set while applySizes writes widths, so programmatic sizing is not fed back into
                // the sheet.
                if (sizing) return
                val cm = columnModel
                for (c in 0 until cm.columnCount) {
                    // Pinned and hidden columns are deliberately 0 px in the body, so reading them
                    // would wipe their stored width.
                    if (c < current.freezeCols || current.isColumnHidden(c)) continue
                    val w = cm.getColumn(c).width
                    // 1.5733333 equals 1.3333334 × 1.18, the factor applySizes0 multiplies by.
                    // Example: 79 px at zoom 1 gives 50.2, and a stored width of 50 differs by
                    // less than 1, so nothing is written.
                    val pt = w / (1.5733333f * zoom)
                    if (abs(pt - current.columnWidth(c)) > 1f) current.setColumnWidth(c, pt)
                }
            }
        })
    }
    /**
     * Reentrancy guard for columnMarginChanged; true only inside applySizes.
     */
    private var sizing = false
    private val rowHeader: JComponent = RowHeader(this)
    private val refLabel = JLabel("A1", SwingConstants.CENTER).apply {
        font = Moa.ui(12.5f, true); foreground = Moa.ink
        preferredSize = Dimension(78, 30)
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, Moa.line)
    }
    /**
     * Formula bar input. Enter commits the text to the selected cell through set, so the change is
     * undoable and lock-checked, and then moves down one row, clamped to the last row.
     */
    private val fx = JTextField().apply {
        font = Moa.ui(13f)
        border = EmptyBorder(0, 10, 0, 10)
        addActionListener {
            val r = table.selectedRow; val c = table.selectedColumn
            if (r >= 0 && c >= 0) {
                set(listOf(Triple(r, c, text)))
                table.changeSelection((r + 1).coerceAtMost(model.rowCount - 1), c, false, false)
                table.requestFocusInWindow()   // 엔터 후 셀로 포커스
            }
        }
        // Escape discards the typed text by reloading the cell's raw text and returns focus to the
        // table.
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ESCAPE) { syncBar(); table.requestFocusInWindow() } }
        })
    }
    /**
     * The left part shows the cell address and an fx label; the centre holds the input field.
     */
    private val bar: JPanel = JPanel(BorderLayout()).apply {       // 수식바
        background = Color.WHITE
        border = BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line)
        preferredSize = Dimension(10, 32)
        add(JPanel(BorderLayout()).apply { isOpaque = false
            add(refLabel, BorderLayout.CENTER)
            add(JLabel(Ico(Ico.K.CHEVRON_DOWN, 1)).apply {
                text = "fx"; font = Moa.ui(12f, true); foreground = Moa.accent
                border = EmptyBorder(0, 10, 0, 4) }, BorderLayout.EAST)
        }, BorderLayout.WEST)
        add(fx, BorderLayout.CENTER)
    }
    private val tabs = JPanel(FlowLayout(FlowLayout.LEFT, 4, 5)).apply {
        background = Moa.app; border = BorderFactory.createMatteBorder(1, 0, 0, 0, Moa.line)
    }
    internal val root = JPanel(BorderLayout())
    /**
     * Assigned at the end of the scroll pane setup in init; applyFreeze checks isInitialized
     * because it can be reached before that assignment.
     */
    private lateinit var sp: JScrollPane

    /**
     * Rebuilt by every applyFreeze call; null when there are no pinned rows, no pinned columns, or
     * neither.
     */
    private var frozenTop: JTable? = null      // 상단 고정 N 행 뷰
    private var frozenLeft: JTable? = null     // 왼쪽 고정 M 열 뷰
    private var frozenCorner: JTable? = null   // 좌상 교차

    /**
     * Chart components currently added to the table, kept so layoutCharts can remove them before
     * adding the new set.
     */
    private val chartViews = ArrayList<JComponent>()

    /**
     * Builds the scroll pane, docks the bar, table and tabs, sizes the table, then wires keys, the
     * filter click and the context menu. Freeze and charts are deferred to a later event, after
     * this constructor work has finished.
     */
    init {
        // Ctrl+휠 → 확대/축소 — 스크롤 창의 휠 처리기보다 먼저 받아야 함께 스크롤하지 않는다.
        val sp = object : JScrollPane(table) {
            // Ctrl plus wheel zooms and consumes the event; any other wheel event scrolls as
            // usual.
            override fun processMouseWheelEvent(e: MouseWheelEvent) {
                if (e.isControlDown) {
                    if (e.wheelRotation < 0) zoomIn() else zoomOut()
                    e.consume()
                } else super.processMouseWheelEvent(e)
            }
        }.apply { setRowHeaderView(getRowHeader()); border = BorderFactory.createEmptyBorder() }
        // Assigned after construction; until then applyFreeze returns early.
        ThinScrollBarUI.apply(sp)
        this.sp = sp
        root.add(bar, BorderLayout.NORTH)
        root.add(sp, BorderLayout.CENTER)
        root.add(tabs, BorderLayout.SOUTH)
        rebuildTabs()
        applySizes()
        // Runs after the current event, once the scroll pane is in place and sp is set.
        SwingUtilities.invokeLater { applyFreeze(); layoutCharts() }
        keys()
        // 필터 머리글 칸의 ▾ 부분을 누르면 열 필터
        table.addMouseListener(object : MouseAdapter() {
            // Opens a column filter only on the filter header row, and only on the rightmost 22 px
            // of the cell or a single click on the leftmost 22 px. Clicks elsewhere in the header
            // cell just select it.
            override fun mouseClicked(e: MouseEvent) {
                val fr = current.filterRow ?: return
                val r = table.rowAtPoint(e.point); val c = table.columnAtPoint(e.point)
                if (r == fr && c >= 0) {
                    val rc = table.getCellRect(r, c, true)
                    if (e.x > rc.x + rc.width - 22 || e.clickCount == 1 && e.x < rc.x + 22) filterColumn(c, table, e.x, e.y)
                }
            }
        })
        // 오른쪽 클릭 메뉴
        table.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = pop(e)
            override fun mouseReleased(e: MouseEvent) = pop(e)
            // Checked on both press and release because Swing platforms differ in which event
            // reports isPopupTrigger.
            private fun pop(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val r = table.rowAtPoint(e.point); val c = table.columnAtPoint(e.point)
                // A right click inside the current multi-cell selection keeps it; a click outside
                // moves the selection to the clicked cell first.
                if (r >= 0 && c >= 0 && (!table.isRowSelected(r) || !table.isColumnSelected(c))) table.changeSelection(r, c, false, false)
                val popup = MPopup()
                popup.addItem("잘라내기", shortcut = "Ctrl+X") { cut() }
                popup.addItem("복사", shortcut = "Ctrl+C") { copy() }
                popup.addItem("붙여넣기", shortcut = "Ctrl+V") { paste() }
                popup.addItem("내용 지우기", shortcut = "Delete") { clear() }
                popup.addSep()
                popup.addItem("위에 행 삽입") { insertRowsAbove() }
                popup.addItem("왼쪽에 열 삽입") { insertColsLeft() }
                popup.addItem("행 삭제") { deleteSelRows() }
                popup.addItem("열 삭제") { deleteSelCols() }
                popup.addSep()
                popup.addItem("셀 합치기/나누기") { mergeOrSplit() }
                popup.addItem("정렬…") { sortDialog() }
                popup.show(table, e.x, e.y)
            }
        })
        // Deferred so the first selection happens after the table is laid out; this also fills the
        // formula bar for A1.
        SwingUtilities.invokeLater { table.changeSelection(0, 0, false, false) }
    }

    /** 값을 한 번에 심고 표시 갱신. */
    fun preset(cells: List<Triple<Int, Int, String>>) {
        // Writes raw values directly: no lock check, no undo entry and no dirty flag.
        for ((r, c, v) in cells) current.setRaw(r, c, v)
        model.fireTableDataChanged()
        rowHeader.revalidate(); rowHeader.repaint()
    }

    /** 수식바(칸 주소 + 원문)를 현재 선택에 맞춘다. */
    private fun syncBar() {
        // Does nothing when the selection is empty (index -1).
        val r = table.selectedRow; val c = table.selectedColumn
        if (r < 0 || c < 0) return
        refLabel.text = columnName(c) + (r + 1)
        // Leaves the bar's text alone while the user is typing in it.
        if (!fx.isFocusOwner) fx.text = current.rawText(r, c)
    }

    /** 편집 가능 여부 — 잠김이면 onLocked 알림. */
    internal fun editable(): Boolean {
        // The lock test is repeated on every call, so canEdit can change at any time.
        if (!canEdit()) { onLocked?.invoke(); return false }
        return true
    }

    // ── 편집 ──
    private fun set(cells: List<Triple<Int, Int, String>>, record: Boolean = true) {
        // Captures each cell's prior raw text before writing. An edited cell keeps its text even
        // when empty; an untouched empty cell records null, and undo turns null back into "".
        if (!editable()) return
        val ch = cells.map { (r, c, v) ->
            val before = if (current.isEdited(r, c)) current.rawText(r, c)
                         else current.rawText(r, c).takeIf { it.isNotEmpty() }
            Change(current, r, c, before, v)
        }
        // Values are written only after all Change records are built, so the before values reflect
        // the state prior to this batch.
        ch.forEach { it.sheet.setRaw(it.r, it.c, it.after) }
        if (record) {
            undo.addLast(ch)
            // History is capped here at 300 entries; the oldest is dropped first.
            if (undo.size > 300) undo.removeFirst()
            redo.clear()
        }
        changed()
    }
    /**
     * Common refresh after any edit. It reloads the table data, resyncs the bar and repaints the
     * row header. onDirty fires only on the clean-to-dirty transition, while onStatus fires every
     * time.
     */
    internal fun changed() { model.fireTableDataChanged(); syncBar(); rowHeader.revalidate(); rowHeader.repaint()
        if (!dirty) { dirty = true; onDirty?.invoke() }; onStatus?.invoke() }
    fun undo() {
        val x = undo.removeLastOrNull() ?: return
        // For a Snap, the current state is saved into after before the before state is restored,
        // so redo can reapply exactly what is being undone.
        if (x is Snap) {
            x.after = x.sheet.snapshot()
            x.sheet.restore(x.before)
            structure()
        } else {
            // A cell batch is reverted by writing each before value back, with null treated as an
            // empty cell.
            for (ch in x as List<*>) { ch as Change; ch.sheet.setRaw(ch.r, ch.c, ch.before ?: "") }
        }
        // The entry moves to redo unchanged; changed() then marks the view dirty.
        redo.addLast(x)
        changed()
    }
    fun redo() {
        val x = redo.removeLastOrNull() ?: return
        // Relies on undo having filled after; a Snap reaches redo only through undo.
        if (x is Snap) {
            x.sheet.restore(x.after!!)
            structure()
            undo.addLast(x)
        } else {
            for (ch in x as List<*>) { ch as Change; ch.sheet.setRaw(ch.r, ch.c, ch.after) }
            undo.addLast(x)
        }
        changed()
    }

    /** 셀 블록을 (dr0, dc0) 칸만큼 옮기고 옮겨진 블록을 선택한다. */
    internal fun moveCells(r1: Int, c1: Int, r2: Int, c2: Int, dr0: Int, dc0: Int) {
        // Clamps the shift so the block cannot move above row 0 or left of column 0. Example: r1=2
        // and dr0=-5 give dr=-2, so the block lands on row 0; a fully clamped move to 0 and 0
        // returns without a history entry.
        val dr = dr0.coerceAtLeast(-r1); val dc = dc0.coerceAtLeast(-c1)
        if (dr == 0 && dc == 0) return
        structural("칸 옮기기") { it.moveRange(r1, c1, r2, c2, dr, dc) }
        // Reselects the moved block only when its far corner is still inside the table.
        if (r2 + dr < table.rowCount && c2 + dc < table.columnCount) {
            table.changeSelection(r1 + dr, c1 + dc, false, false)
            table.changeSelection(r2 + dr, c2 + dc, false, true)   // 옮겨진 블록을 선택으로
        }
    }

    /** 구조 변경 — 통째 스냅샷으로 되돌리기 기록(Snap). f 가 false 면 시트가 너무 커서 못 함. */
    private fun structural(what: String, f: (EditSheet) -> Boolean) {
        // Records the whole sheet before the change so any structural edit can be undone by
        // restoring it.
        if (!editable()) return
        // Ends an open cell edit before the snapshot, so the typed value goes to the sheet first
        // and is included in the before state.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        val s = Snap(current, current.snapshot())
        // When f reports failure, the snapshot is dropped and no history entry is added.
        if (!f(current)) { MDialog.info(root, what, "시트가 너무 커서(40만 칸 넘음) 이 작업을 할 수 없습니다."); return }
        // Redo is cleared because a new change invalidates the redo chain.
        undo.addLast(s)
        redo.clear()
        structure(); changed()
    }
    /**
     * Structural refresh: columns are recreated, then sizes, pinned panes and chart overlays are
     * rebuilt in that order.
     */
    private fun structure() { model.fireTableStructureChanged(); applySizes(); applyFreeze(); layoutCharts() }
    /**
     * With nothing selected, row 0 (or column 0 in selCols) is used, so the commands always have a
     * target.
     */
    private fun selRows(): IntArray = table.selectedRows.let { if (it.isEmpty()) intArrayOf(0) else it }
    private fun selCols(): IntArray = table.selectedColumns.let { if (it.isEmpty()) intArrayOf(0) else it }

    fun insertRowsAbove()  { val r = selRows(); structural("행 삽입") { it.insertRows(r.first(), r.size) } }
    fun insertRowsBelow()  { val r = selRows(); structural("행 삽입") { it.insertRows(r.last() + 1, r.size) } }
    /**
     * Deletes the contiguous span from the first to the last selected row. Example: rows 2 and 5
     * selected deletes four rows starting at 2.
     */
    fun deleteSelRows()    { val r = selRows(); structural("행 삭제") { it.deleteRows(r.first(), r.last() - r.first() + 1) } }
    fun insertColsLeft()   { val c = selCols(); structural("열 삽입") { it.insertCols(c.first(), c.size) } }
    fun insertColsRight()  { val c = selCols(); structural("열 삽입") { it.insertCols(c.last() + 1, c.size) } }
    fun deleteSelCols()    { val c = selCols(); structural("열 삭제") { it.deleteCols(c.first(), c.last() - c.first() + 1) } }

    /** 단일 셀이면 병합 해제(병합된 칸일 때만), 다중 선택이면 그 범위 병합. */
    fun mergeOrSplit() {
        // One selected cell splits its merge, if it has one; any larger selection merges its
        // bounding rectangle.
        val rs = selRows(); val cs = selCols()
        if (rs.size == 1 && cs.size == 1) {
            val rr = rs[0]; val cc = cs[0]
            // A single unmerged cell does nothing and adds no history entry.
            if (current.mergeAt(rr, cc) != null) structural("셀 나누기") { it.unmerge(rr, cc) }
            return
        }
        structural("셀 합치기") { it.merge(rs.first(), cs.first(), rs.last(), cs.last()) }
    }

    /** 선택 열(없으면 첫 열) 기준 정렬 — 여러 행 선택이면 그 범위, 아니면 사용 중인 전체 행. */
    fun sort(desc: Boolean, header: Boolean) {
        val rs = table.selectedRows
        val col = table.selectedColumn.coerceAtLeast(0)
        // Example: with one row selected and 12 used rows, rows 0 to 11 are sorted; selecting rows
        // 3 to 7 sorts only those.
        val (a, b) = if (rs.size > 1) Pair(rs.first(), rs.last()) else Pair(0, current.usedRows() - 1)
        structural("정렬") { it.sortRows(a, b, col, desc, header) }
    }

    /** 정렬 대화상자 — 기준 열·방향을 직접 선택. 확인 시 정렬 실행. */
    fun sortDialog() {
        val dir = JComboBox(arrayOf("오름차순 (가→하, 1→9)", "내림차순 (하→가, 9→1)"))
        dir.font = Moa.ui(13f)
        val header = JCheckBox("첫 행은 머리글(정렬하지 않음)", true)
        header.isOpaque = false; header.font = Moa.ui(13f)
        // Offers at least one column. Each entry shows the column letter plus the first-row text
        // as a hint, such as "B 열 (Price)".
        val cols = Array((current.usedCols()).coerceAtLeast(1)) { c ->
            val letter = columnName(c)
            val t = current.displayText(0, c)
            "$letter 열" + (if (t.isNotEmpty()) " ($t)" else "")
        }
        val colCb = JComboBox(cols)
        // With no selected column (-1), the combo starts at index 0.
        colCb.selectedIndex = table.selectedColumn.coerceIn(0, colCb.itemCount - 1)
        colCb.font = Moa.ui(13f)
        val form = JPanel(GridLayout(0, 1, 0, 8)).apply {
            isOpaque = false
            add(colCb); add(dir); add(header)
        }
        val ok = JOptionPane.showConfirmDialog(root, form, "정렬", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
        if (ok) {
            // sort() reads the column from the table selection, so the chosen column must be
            // selected before it is called; the row selection is left as it was.
            table.setColumnSelectionInterval(colCb.selectedIndex, colCb.selectedIndex)
            sort(dir.selectedIndex == 1, header.isSelected)
        }
    }

    /**
     * The cross product of selected rows and columns. Selecting 3 rows and 4 columns gives 12
     * cells.
     */
    private fun selCells(): List<Pair<Int, Int>> =
        table.selectedRows.flatMap { r -> table.selectedColumns.map { c -> r to c } }

    /**
     * Goes through set, so clearing is lock-checked and undoable.
     */
    fun clear() = set(selCells().map { (r, c) -> Triple(r, c, "") })
    fun copy() {
        val rs = table.selectedRows; val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return
        // Copies rendered text as tab-separated rows, so formula cells copy their result rather
        // than their source.
        val t = rs.joinToString("\n") { r -> cs.joinToString("\t") { c -> current.displayText(r, c) } }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(t), null)
    }
    /**
     * The copy happens before clear, so the clipboard gets the values that were there.
     */
    fun cut() { copy(); clear() }
    fun paste() {
        // Any failure to read the clipboard as text ends the paste silently.
        val text = try { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }
                   catch (_: Exception) { return }
        // The paste anchors at the selected cell, or at A1 when nothing is selected.
        val r0 = table.selectedRow.coerceAtLeast(0); val c0 = table.selectedColumn.coerceAtLeast(0)
        // Trailing newlines are trimmed first so a final line break does not add an empty row.
        // Example: "a\tb\nc" pasted at row 3, column 1 writes a to (3,1), b to (3,2) and c to
        // (4,1).
        val cells = text.trimEnd('\n', '\r').split(Regex("\r?\n")).flatMapIndexed { i, line ->
            line.split('\t').mapIndexed { j, v -> Triple(r0 + i, c0 + j, v) }
        }
        set(cells)
    }
    fun selectAll() = table.selectAll()

    /**
     * Applies f to every selected cell's style, then refreshes through changed().
     */
    fun style(f: (CellStyle) -> CellStyle) {
        if (!editable()) return
        selCells().forEach { (r, c) -> current.setStyle(r, c, f) }
        changed()
    }
    /**
     * Turns bold off only when every selected cell is already bold; otherwise bold is set on all
     * of them.
     */
    fun toggleBold() { val on = selCells().all { (r, c) -> current.style(r, c).bold }; style { it.copy(bold = !on) } }
    fun toggleItalic() { val on = selCells().all { (r, c) -> current.style(r, c).italic }; style { it.copy(italic = !on) } }
    fun toggleUnderline() { val on = selCells().all { (r, c) -> current.style(r, c).underline }; style { it.copy(underline = !on) } }
    fun align(a: HAlign) = style { it.copy(hAlign = a) }
    /**
     * null maps to 0, which the renderer treats as no fill.
     */
    fun fill(c: Color?) = style { it.copy(fill = c?.rgb ?: 0) }
    /**
     * null maps to opaque black.
     */
    fun fontColor(c: Color?) = style { it.copy(fontColor = (c ?: Color.BLACK).rgb) }
    fun numFormat(f: String) = style { it.copy(numFormat = f) }

    /** 자동 합계 — 한 칸이면 위쪽 연속 숫자 칸을, 범위면 각 열 아래 칸에 =SUM. */
    fun autoSum() {
        // One cell: the run of number cells directly above is summed into this cell. A range: each
        // selected column gets a SUM of the selected rows, written into the row just below.
        val rs = table.selectedRows; val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return
        if (rs.size == 1 && cs.size == 1) {
            val r = rs[0]; val c = cs[0]
            // 위로 연속된 숫자 칸 범위를 SUM
            var top = r - 1
            // Example: selecting C6 (r=5) with numbers in rows 2 to 4 stops top at 1 and writes
            // =SUM(C3:C5). If the cell above is not a number, nothing is written.
            while (top >= 0 && current.cell(top, c) is CellValue.Number) top--
            if (top + 1 <= r - 1) set(listOf(Triple(r, c, "=SUM(${columnName(c)}${top + 2}:${columnName(c)}$r)")))
        } else {
            set(cs.map { c -> Triple(rs.last() + 1, c, "=SUM(${columnName(c)}${rs.first() + 1}:${columnName(c)}${rs.last() + 1})") })
        }
    }

    fun addSheet() {
        if (!editable()) return
        // Names the new sheet from the count, so with two sheets it becomes 시트3.
        sheets.add(EditSheet("시트${sheets.size + 1}", null))
        showSheet(sheets.size - 1)
        changed()
    }

    fun renameSheet() {
        if (!editable()) return
        // Cancel returns null and ends the rename; a blank name is ignored and any other name is
        // trimmed.
        val n = JOptionPane.showInputDialog(root, "시트 이름", current.name) ?: return
        if (n.isNotBlank()) {
            current.name = n.trim()
            rebuildTabs()
            changed()
        }
    }

    /** 표의 단축키 연결. */
    private fun keys() {
        // Bound on the ancestor-of-focused map so the shortcuts also fire while focus is inside a
        // child of the table.
        val im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        val am = table.actionMap
        // The platform's menu shortcut modifier, so the same bindings work with Ctrl or Cmd.
        val m = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        // Registers one keystroke under a unique action name in the table's input and action maps.
        fun k(code: Int, mods: Int, name: String, act: () -> Unit) {
            im.put(KeyStroke.getKeyStroke(code, mods), name)
            am.put(name, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) { act() }
            })
        }
        k(KeyEvent.VK_DELETE, 0, "moaClear") { clear() }
        k(KeyEvent.VK_BACK_SPACE, 0, "moaClear2") { clear() }
        k(KeyEvent.VK_Z, m, "moaUndo") { undo() }
        k(KeyEvent.VK_Y, m, "moaRedo") { redo() }
        k(KeyEvent.VK_C, m, "moaCopy") { copy() }
        k(KeyEvent.VK_X, m, "moaCut") { cut() }
        k(KeyEvent.VK_V, m, "moaPaste") { paste() }
        k(KeyEvent.VK_B, m, "moaBold") { toggleBold() }
        k(KeyEvent.VK_I, m, "moaItalic") { toggleItalic() }
        k(KeyEvent.VK_U, m, "moaUnder") { toggleUnderline() }
        k(KeyEvent.VK_S, m, "moaSave") { onSave?.invoke() }
        // F2 opens the editor on the selected cell and places the caret after the existing text.
        k(KeyEvent.VK_F2, 0, "moaF2") {
            val r = table.selectedRow; val c = table.selectedColumn
            if (r >= 0 && c >= 0 && table.editCellAt(r, c)) {
                editorField.requestFocusInWindow()
                editorField.caretPosition = editorField.text.length
            }
        }
    }

    /** 시트 탭 다시 만들기 — 두 번 누르면 이름 바꾸기, 끝에 시트 추가 버튼. */
    private fun rebuildTabs() {
        // Rebuilt from scratch on every switch or rename so the highlighted tab always matches
        // current.
        tabs.removeAll()
        sheets.forEachIndexed { i, s ->
            tabs.add(MButton(s.name, null, BtnStyle.GHOST).apply {
                setSelectedLook(s == current)
                font = Moa.ui(12.5f, s == current)
                foreground = if (s == current) Moa.accentDeep else Moa.inkSoft
                // Each tab captures its list index, so the tab must be rebuilt whenever sheets are
                // added or renamed.
                addActionListener { showSheet(i) }
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        // A double click renames current, not the captured sheet.
                        if (e.clickCount == 2) renameSheet()
                    }
                })
                toolTipText = "두 번 누르면 이름 바꾸기"
            })
        }
        tabs.add(MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.ICON, "시트 추가") { addSheet() }.apply {
            preferredSize = Dimension(28, 28)
        })
        tabs.revalidate()
        tabs.repaint()
    }

    /**
     * Read-only snapshot of sheet names in tab order.
     */
    val sheetNames: List<String> get() = sheets.map { it.name }

    fun sheetIndex(): Int = sheets.indexOf(current)

    /**
     * An out-of-range index is ignored.
     */
    fun showSheet(i: Int) {
        val s = sheets.getOrNull(i) ?: return
        // The open edit is ended while current still points at the old sheet.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        current = s
        model.fireTableStructureChanged()
        applySizes(); applyFreeze(); layoutCharts()
        rebuildTabs()
        onStatus?.invoke()
    }

    /** 행 높이·열 너비를 모델에서 다시 적용(고정 행/열은 본체에서 접음). */
    private fun applySizes() {
        // Guards columnMarginChanged while widths are written; the finally block resets it even if
        // sizing throws.
        sizing = true
        try {
            applySizes0()
            // Pinned rows shrink to 1 px and pinned columns to 0 px in the body, because the
            // mirror tables draw them.
            for (r in 0 until current.freezeRows.coerceAtMost(model.rowCount)) table.setRowHeight(r, 1)
            for (c in 0 until current.freezeCols.coerceAtMost(model.columnCount))
                table.columnModel.getColumn(c).apply { minWidth = 0; preferredWidth = 0; width = 0 }
        } finally {
            sizing = false
        }
    }

    private fun applySizes0() {
        table.font = Moa.ui(13f * zoom)
        // Default row height in pixels, at least 18. It is 20 at zoom 1 and 18 at zoom 0.5, where
        // 10 is raised to 18.
        val defaultH = (20f * zoom).roundToInt().coerceAtLeast(18)
        table.rowHeight = defaultH
        val rows = model.rowCount
        // Per-row heights are applied only up to 20,000 rows; larger sheets keep the default
        // height for every row.
        if (rows <= 20000) {
            for (r in 0 until rows) {
                // Hidden rows become 1 px. A 15 pt row at zoom 1 gives 15 × 1.3333334 = 20 px,
                // which equals the default, so no per-row call is made.
                val h = if (current.isRowHidden(r)) 1
                        else (current.rowHeight(r) * 1.3333334f * zoom).roundToInt().coerceAtLeast(18)
                if (h != defaultH) table.setRowHeight(r, h)
            }
        }
        for (c in 0 until model.columnCount) {
            // Hidden columns are 0 px; others are at least 24 px. Example: 50 pt at zoom 1 gives
            // 50 × 1.3333334 × 1.18 ≈ 79 px.
            val w = if (current.isColumnHidden(c)) 0
                    else (current.columnWidth(c) * 1.3333334f * 1.18f * zoom).roundToInt().coerceAtLeast(24)
            table.columnModel.getColumn(c).apply { minWidth = 0; preferredWidth = w; width = w }
        }
        rowHeader.revalidate(); rowHeader.repaint()
    }

    /** 선택 요약 — 상태 바 : 평균 개수 합계. */
    fun summary(): String {
        val cells = selCells()
        // Returns empty for a single cell or for selections over 200,000 cells, to keep the status
        // text cheap.
        if (cells.size < 2 || cells.size > 200_000) return ""
        val vals = cells.mapNotNull { (r, c) -> (current.cell(r, c) as? CellValue.Number)?.value }
        // Counts cells with any rendered text, while the average and sum use only number cells.
        // Example: 3, 5 and "x" give 평균 4, 개수 3, 합계 8.
        val count = cells.count { (r, c) -> current.displayText(r, c).isNotEmpty() }
        if (vals.isEmpty()) return if (count > 0) "개수 $count" else ""
        return "평균 ${Text.fmt(vals.average())}   개수 $count   합계 ${Text.fmt(vals.sum())}"
    }

    /** 찾기 — 다음 일치 칸으로 이동. true=찾음. */
    fun find(q: String): Boolean {
        if (q.isEmpty()) return false
        val n = model.rowCount; val m = model.columnCount
        // Starts at the cell after the selection, scanning row by row. With no selection it starts
        // at A1, because the row coerces to 0 and the column -1 plus 1 gives 0.
        val start = table.selectedRow.coerceAtLeast(0) * m + table.selectedColumn.coerceAtLeast(-1) + 1
        for (k in 0 until n * m) {
            // Wraps around the grid. Example: with 10 columns and (2,9) selected, start is 30, so
            // the search begins at row 3, column 0 and ends back at (2,9).
            val pos = (start + k) % (n * m); val r = pos / m; val c = pos % m
            if (current.displayText(r, c).contains(q, ignoreCase = true)) {
                table.changeSelection(r, c, false, false); return true
            }
        }
        return false
    }

    /** 이동 — 셀 주소(B12)로 선택·스크롤. */
    fun gotoCell(ref: String): Boolean {
        // A reference the sheet cannot parse returns false.
        val (r, c) = EditSheet.ref(ref.trim()) ?: return false
        // References beyond the model's current rows or columns are rejected rather than extended.
        if (r < 0 || r >= model.rowCount || c >= model.columnCount) return false
        table.changeSelection(r, c, false, false); table.requestFocusInWindow(); return true
    }

    /** 너비에 맞춤 — 전체 열 폭이 뷰폭에 맞도록 배율 조정. */
    fun fitWidthCols() {
        val vw = table.parent?.width ?: 0
        if (vw <= 0) return
        val total = table.columnModel.totalColumnWidth
        // Example: at zoom 1, an 800 px viewport and 1000 px of columns give zoom 0.8; setZoom
        // still clamps the result to 0.5 to 3.
        if (total > 0) setZoom(zoom * vw / total)
    }

    /** 테이블에 포커스. */
    fun focus() { SwingUtilities.invokeLater { table.requestFocusInWindow() } }

    /** 진행 중 셀 편집 커밋(저장 전). */
    fun commitEdit() { if (table.isEditing) table.cellEditor.stopCellEditing() }

    /** 상태바 표시용 한 줄 — 시트 이름 + 활성 셀 + 요약 + 고침. */
    override fun status(): String {
        // Joins sheet name, cell address, selection summary and the dirty marker with separators,
        // leaving out empty parts.
        val sum = summary()
        return "${current.name}   ·   ${refLabel.text}" +
            (if (sum.isNotEmpty()) "   ·   $sum" else "") +
            (if (dirty) "   ·   고침" else "")
    }

    // ── 필터(자동 필터) — 머리글 칸 ▾ 로 값 선택 ──
    var onStatusText: (String) -> Unit = {}

    /**
     * Toggles autofilter: an existing filter row is removed; otherwise the selected row, or row 0,
     * becomes the header.
     */
    fun toggleFilter() {
        if (!editable()) return
        if (current.filterRow != null) {
            current.setFilter(null); applySizes(); table.repaint(); changed(); return
        }
        current.setFilter(table.selectedRow.coerceAtLeast(0))
        applySizes(); table.repaint(); changed()
        onStatusText("필터: 머리글 칸 오른쪽 ▼를 눌러 보일 값을 고르세요")
    }

    /** 열 필터 드롭다운 — 값 체크목록 + 오름/내림차순 정렬. */
    fun filterColumn(c: Int, anchor: Component, x: Int, y: Int) {
        val vals = current.distinct(c)
        val cur = current.filterCols[c]
        // Boxes start checked when there is no filter on this column, or when the value is in the
        // current filter's set. The empty string is shown as (빈 칸), but the raw value is kept in
        // the client property.
        val boxes = vals.map { v -> JCheckBox(if (v.isEmpty()) "(빈 칸)" else v, cur?.contains(v) ?: true).apply {
            isOpaque = false
            font = Moa.ui(12.5f); putClientProperty("v", v) } }
        // Checked only when the column has no filter; clicking it sets every value box to match.
        val all = JCheckBox("(모두 선택)", cur == null).apply {
            isOpaque = false
            font = Moa.ui(12.5f, true)
            addActionListener { boxes.forEach { it.isSelected = isSelected } }
        }
        val itemsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color.WHITE
            add(all); boxes.forEach { add(it) }
        }
        val btnAsc = MButton("오름차순 정렬", null, BtnStyle.GHOST)
        val btnDesc = MButton("내림차순 정렬", null, BtnStyle.GHOST)
        val panel = JPanel(BorderLayout(0, 6)).apply { isOpaque = false
            val sortRow = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(btnAsc); add(btnDesc) }
            add(sortRow, BorderLayout.NORTH)
            add(JScrollPane(itemsPanel).apply { preferredSize = Dimension(240, 260) }, BorderLayout.CENTER)
        }
        // Returns without showing the dialog if the filter row is no longer set.
        val hr = current.filterRow ?: return
        // Closes the dropdown window, selects the header cell, then sorts from the header row to
        // the last used row with header=true, so the header itself stays in place.
        btnAsc.addActionListener { SwingUtilities.getWindowAncestor(btnAsc)?.dispose(); table.changeSelection(hr, c, false, false); structural("정렬") { it.sortRows(hr, it.usedRows() - 1, c, false, true) } }
        btnDesc.addActionListener { SwingUtilities.getWindowAncestor(btnDesc)?.dispose(); table.changeSelection(hr, c, false, false); structural("정렬") { it.sortRows(hr, it.usedRows() - 1, c, true, true) } }
        val ok = JOptionPane.showConfirmDialog(root, panel, "${columnName(c)} 열 필터", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
        if (ok) {
            // The kept values come from the client property, so (빈 칸) maps back to "".
            val sel = boxes.filter { it.isSelected }.map { it.getClientProperty("v") as String }.toSet()
            // Keeping every value removes the column's filter instead of storing a full set.
            if (sel.size == vals.size) current.filterCols.remove(c) else current.filterCols[c] = sel
            // applyFreeze also reruns applySizes, which rebuilds row heights for the new filter.
            applyFreeze(); table.repaint(); changed()
        }
    }

    fun rowHeightDialog() {
        val rs = selRows()
        val cur = "%.1f".format(current.rowHeight(rs.first()))
        // Non-numeric input or cancel does nothing; the lambda returns true, so the change is
        // always recorded as a Snap.
        val h = JOptionPane.showInputDialog(root, "행 높이(pt)", cur)?.toFloatOrNull() ?: return
        structural("행 높이") { s -> rs.forEach { s.setRowHeight(it, h) }; true }
    }
    fun colWidthDialog() {
        val cs = selCols()
        val cur = "%.1f".format(current.columnWidth(cs.first()))
        val w = JOptionPane.showInputDialog(root, "열 너비(pt)", cur)?.toFloatOrNull() ?: return
        // Widths are clamped to 4 to 1000 pt; row heights above are not clamped.
        structural("열 너비") { s -> cs.forEach { s.setColumnWidth(it, w.coerceIn(4f, 1000f)) }; true }
    }

    // ── 고정(freeze panes) — 선택된 행/열 위치까지 스크롤에서 고정 ──
    fun toggleFreeze() {
        // Any existing freeze is cleared entirely; otherwise rows above and columns left of the
        // selection are frozen. Example: selecting C5 freezes four rows and two columns.
        if (current.freezeRows > 0 || current.freezeCols > 0) {
            current.freezeRows = 0; current.freezeCols = 0
        } else {
            current.freezeRows = table.selectedRow.coerceAtLeast(0)
            current.freezeCols = table.selectedColumn.coerceAtLeast(0)
            // Selecting A1 would freeze nothing, so the first row is frozen instead.
            if (current.freezeRows == 0 && current.freezeCols == 0) current.freezeRows = 1
        }
        applyFreeze(); changed()
    }
    /** 첫 행 고정 — 세로 스크롤해도 머리 항목이 상단에 남음. */
    fun freezeTopRow() { current.freezeRows = 1; current.freezeCols = 0; applyFreeze(); changed() }
    /** 첫 열 고정 — 가로 스크롤해도 항목 이름이 좌측에 남음. */
    fun freezeFirstCol() { current.freezeRows = 0; current.freezeCols = 1; applyFreeze(); changed() }

    /** 본체와 같은 모델을 쓰는 고정 영역용 표. */
    private fun mirror(cm: TableColumnModel): JTable {
        // Shares the body's model, so edits show in both the body and the mirror at once.
        val t = MirrorTable(cm, this, model)
        // Columns come from the given model, not from the table model, so each mirror shows only
        // its own columns.
        t.autoCreateColumnsFromModel = false
        // Not focusable, so keyboard focus and shortcuts stay with the body table.
        t.isFocusable = false
        t.gridColor = table.gridColor
        t.setRowHeight(table.rowHeight)
        t.font = table.font
        // No header: the body's header is placed above the top mirror instead.
        t.tableHeader = null
        t.isCellSelectionEnabled = true
        // 더블클릭 → 같은 셀 편집(미러는 본체 모델과 공유)
        t.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount != 2) return
                val r = t.rowAtPoint(e.point); val c = t.columnAtPoint(e.point)
                // Because column order is fixed, mirror indices equal body indices, so the body
                // table opens the same cell for editing.
                if (r >= 0 && c >= 0 && table.editCellAt(r, c)) SwingUtilities.invokeLater { editorField.requestFocusInWindow() }
            }
        })
        return t
    }
    /**
     * Builds a column model for the first n columns at fixed widths; min equals max, so they
     * cannot be dragged.
     */
    private fun leftModel(n: Int) = DefaultTableColumnModel().apply {
        for (c in 0 until n) addColumn(TableColumn(c).apply {
            val w = (current.columnWidth(c) * 1.3333334f * 1.18f * zoom).roundToInt().coerceAtLeast(24)
            preferredWidth = w; width = w; minWidth = w; maxWidth = w
        })
    }

    /** 고정 행들의 표시 높이 합(px). */
    private fun frozenRowsHeight(fr: Int) = (0 until fr).sumOf {
        // Uses the same pixel formula as applySizes0; if either changes, the mirror strip and the
        // body rows fall out of line.
        if (current.isRowHidden(it)) 1
        else (current.rowHeight(it) * 1.3333334f * zoom).roundToInt().coerceAtLeast(18)
    }
    private fun frozenColsWidth(fc: Int) = (0 until fc).sumOf {
        (current.columnWidth(it) * 1.3333334f * 1.18f * zoom).roundToInt().coerceAtLeast(24)
    }
    /**
     * Starts every row at the body default, then sets the exact heights of the first fr rows.
     */
    private fun sizeFrozenRows(fr: Int, t: JTable) {
        t.setRowHeight(table.rowHeight)
        for (r in 0 until fr) t.setRowHeight(r,
            if (current.isRowHidden(r)) 1
            else (current.rowHeight(r) * 1.3333334f * zoom).roundToInt().coerceAtLeast(18))
    }

    /**
     * Rebuilds the pinned panes. The top mirror sits under the column header, so it scrolls only
     * horizontally. The left mirror sits in the row header, so it scrolls only vertically. A
     * corner mirror, which does not scroll, handles the intersection.
     */
    private fun applyFreeze() {
        // Called from paths that can run before init assigns sp; it does nothing until then.
        if (!this::sp.isInitialized) return
        // Pins at most rowCount - 1 rows so at least one row stays scrollable; an empty model
        // gives -1, and nothing is pinned.
        val fr = current.freezeRows.coerceAtMost(model.rowCount - 1)
        val fc = current.freezeCols.coerceAtMost(model.columnCount - 1)
        // Resets all sizes first, so a previous freeze's collapsed rows and columns are restored
        // before the new ones collapse.
        applySizes()
        for (r in 0 until fr) table.setRowHeight(r, 1)          // 핀 행은 본체에서 접음(미러 전용)
        for (c in 0 until fc) table.columnModel.getColumn(c).apply { minWidth = 0; preferredWidth = 0; width = 0 }
        frozenTop = null; frozenLeft = null; frozenCorner = null

        // 상단 핀 — 미러 띠를 tableHeader 아래에
        val headerH = table.tableHeader.preferredSize.height
        if (fr > 0) {
            // Shares the body's column model, so column widths, including the 0 px pinned columns,
            // match exactly.
            val top = mirror(table.columnModel)
            sizeFrozenRows(fr, top)
            frozenTop = top
            // The viewport is sized to exactly the pinned rows' height, so only those rows of the
            // full mirror show.
            val vp = JViewport().apply { view = top
                preferredSize = Dimension(table.preferredSize.width, frozenRowsHeight(fr)) }
            // Header and pinned strip are stacked in one column-header panel, with an accent line
            // below.
            sp.setColumnHeaderView(JPanel(BorderLayout()).apply {
                add(table.tableHeader, BorderLayout.NORTH)
                add(vp, BorderLayout.CENTER)
                preferredSize = Dimension(table.preferredSize.width, headerH + frozenRowsHeight(fr))
                border = BorderFactory.createMatteBorder(0, 0, 2, 0, Moa.accent)
            })
        } else sp.setColumnHeaderView(table.tableHeader)

        // 핀 열(+ 행번호) — 미러를 rowHeader 옆에 묶는다
        if (fc > 0) {
            // Uses a fixed copy of the first fc column widths.
            val left = mirror(leftModel(fc))
            sizeFrozenRows(fr, left)
            left.setRowHeight(table.rowHeight)
            // Copies the body's row heights, including the 1 px pinned rows, so the left mirror's
            // rows line up as the row header scrolls; the pinned cells themselves come from the
            // corner mirror.
            for (r in 0 until model.rowCount.coerceAtMost(20000)) left.setRowHeight(r, table.getRowHeight(r))
            frozenLeft = left
            // The row numbers and the left mirror sit together in the row-header slot.
            sp.setRowHeaderView(JPanel(BorderLayout()).apply {
                add(rowHeader, BorderLayout.WEST)
                add(left, BorderLayout.CENTER)
                border = BorderFactory.createMatteBorder(0, 0, 0, 2, Moa.accent)
            })
        } else sp.setRowHeaderView(rowHeader)

        // 좌상 모서리 — 고정 행이 있으면 아래쪽에 표시, 행·열 모두 고정이면 교차 미러
        sp.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, JPanel(BorderLayout()).apply {
            background = Color(0xF1EFEA)
            // With pinned rows only, the corner shows a FreezeCorner at the bottom.
            if (fr > 0) {
                add(FreezeCorner(fr, this@SheetView), BorderLayout.SOUTH)
                if (fc > 0) {
                    // With both pinned, the corner content is replaced by an intersection mirror.
                    // It is placed below a header-height spacer and beside a fixed 52 px blank
                    // label.
                    val corner = mirror(leftModel(fc))
                    sizeFrozenRows(fr, corner)
                    frozenCorner = corner
                    removeAll(); layout = BorderLayout()
                    add(JPanel(BorderLayout()).apply {
                        isOpaque = false
                        add(JPanel().apply { isOpaque = false
                            preferredSize = Dimension(10, headerH) }, BorderLayout.NORTH)
                        add(JPanel(BorderLayout()).apply {
                            // The viewport is sized to the pinned columns' width and the pinned
                            // rows' height, so the mirror shows only the intersection cells.
                            add(JLabel().apply { preferredSize = Dimension(52, frozenRowsHeight(fr)) }, BorderLayout.WEST)
                            add(JViewport().apply { view = corner
                                preferredSize = Dimension(frozenColsWidth(fc), frozenRowsHeight(fr)) }, BorderLayout.CENTER)
                        }, BorderLayout.CENTER)
                    }, BorderLayout.SOUTH)
                }
            }
        })
        sp.revalidate(); sp.repaint()
    }

    /** 선택 범위(첫 열=항목, 첫 행=계열, 두 줄·두 칸 이상)로 차트를 넣는다. */
    fun insertChart(type: SheetChart.Type = SheetChart.Type.BAR) {
        // A chart needs at least two rows and two columns selected.
        if (!editable()) return
        val rs = table.selectedRows; val cs = table.selectedColumns
        if (rs.size < 2 || cs.size < 2) {
            MDialog.info(root, "차트 넣기", "첫 열에 항목, 첫 행에 계열 이름이 있는 범위를 두 줄·두 칸 이상 고르세요.")
            return
        }
        // The chart anchors at the cell right of the selection's top row; the pixel position is
        // divided by 1.3333334 × zoom, plus a 12 offset, so it is stored in the sheet's unscaled
        // units.
        val at = table.getCellRect(rs.first(), cs.last() + 1, true)
        // before is taken before the chart is added; after stays null until undo fills it.
        val before = Snap(current, current.snapshot())
        current.charts.add(SheetChart(type, rs.first(), cs.first(), rs.last(), cs.last(),
            at.x / (1.3333334f * zoom) + 12, at.y / (1.3333334f * zoom)))
        undo.addLast(before)
        redo.clear()
        layoutCharts()
        changed()
    }

    /**
     * Rebuilds every chart overlay for the current sheet; old views are removed first so switching
     * sheets does not leave stale charts.
     */
    internal fun layoutCharts() {
        chartViews.forEach(table::remove); chartViews.clear()
        current.charts.forEach { ch -> val v = ChartView(this, ch); table.add(v); chartViews.add(v) }
        table.revalidate(); table.repaint()
    }

    /** 격자선 표시 여부. */
    var grid = true
        set(v) {
            // Shows or hides horizontal and vertical grid lines together.
            field = v
            table.showHorizontalLines = v
            table.showVerticalLines = v
            table.repaint()
        }

    /**
     * Example: zoom 1.25 reads as 125; setting 150 applies zoom 1.5.
     */
    override var zoomPercent: Int
        get() = (zoom * 100).roundToInt()
        set(p) = setZoom(p / 100f)

    override val component: JComponent get() = root

    // ── 창 줌 — 시트는 자기 배율(zoom)로 표 수치를 다시 적용 ──
    private fun setZoom(z: Float) {
        // Clamped to 0.5 to 3, so zoomIn at 3.0 stays at 3.0. Sizes, pinned panes and charts are
        // rebuilt at the new scale.
        zoom = z.coerceIn(0.5f, 3f)
        applySizes(); applyFreeze(); layoutCharts()
        table.revalidate(); table.repaint(); onStatus?.invoke()
    }
    /**
     * Steps by 0.1 each call.
     */
    override fun zoomIn()    = setZoom(zoom + 0.1f)
    override fun zoomOut()   = setZoom(zoom - 0.1f)
    override fun zoomReset() = setZoom(1.0f)

    /** 셀 렌더러 — 채움·글씨·정렬·오류값 표시. */
    private inner class CellRenderer : DefaultTableCellRenderer() {
        // The renderer is reused for every cell, so every property it sets, including the icon, is
        // reset for each call.
        override fun getTableCellRendererComponent(t: JTable, v: Any?, sel: Boolean, foc: Boolean, r: Int, c: Int): Component {
            // Passes focus false so the default focus border is replaced by the accent border set
            // below.
            val l = super.getTableCellRendererComponent(t, v, sel, false, r, c) as JLabel
            val st = current.style(r, c)
            // Example: an 11 pt font at zoom 1 renders at 11 × 1.3333334 × 0.95 ≈ 13.9 px.
            val f = Moa.ui(st.fontSizePt * 1.3333334f * zoom * 0.95f, st.bold)
            l.font = if (st.italic) f.deriveFont(f.style or Font.ITALIC) else f
            // A stored colour with zero alpha falls back to black.
            val fc = Color(st.fontColor, true)
            l.foreground = if (fc.alpha == 0) Color.BLACK else fc
            // A focused selected cell stays white under the accent border; other selected cells
            // use the soft accent; otherwise the fill shows, forced opaque.
            l.background = when {
                sel -> if (foc) Color.WHITE else Moa.accentSoft
                st.fill != 0 -> Color(0xFF000000.toInt() or st.fill)
                else -> Color.WHITE
            }
            val cv = current.cell(r, c)
            // Error values override the font colour with the danger colour.
            if (cv is CellValue.Error) l.foreground = Moa.danger
            val a = when (st.hAlign) {
                HAlign.LEFT, HAlign.JUSTIFY, HAlign.FILL -> SwingConstants.LEFT
                HAlign.CENTER -> SwingConstants.CENTER; HAlign.RIGHT -> SwingConstants.RIGHT
                // General alignment puts numbers on the right and everything else on the left.
                HAlign.GENERAL -> if (cv is CellValue.Number) SwingConstants.RIGHT else SwingConstants.LEFT
            }
            l.horizontalAlignment = a
            l.border = if (foc && sel) BorderFactory.createLineBorder(Moa.accent, 2) else EmptyBorder(0, 4, 0, 4)
            // Underline is drawn with HTML; < is escaped so cell text is not read as tags.
            if (st.underline) l.text = "<html><u>${(v ?: "").toString().replace("<", "&lt;")}</u></html>"
            // 필터 표시 — 머리글 행에 ▾ (필터 걸린 열은 강조)
            l.icon = null
            val hdr = current.filterRow
            // The filter mark appears only on the filter header row and within the used columns;
            // at least one column always gets one.
            if (hdr != null && r == hdr && c < current.usedCols().coerceAtLeast(1)) {
                l.icon = FilterMark(current.filterCols.containsKey(c))
                l.horizontalTextPosition = SwingConstants.LEFT; l.iconTextGap = 4
            }
            return l
        }
    }

    /**
     * 14 px marker: accent square with a white triangle when the column is filtered, a light grey
     * square with a grey triangle otherwise.
     */
    private class FilterMark(val on: Boolean) : Icon {
        override fun getIconWidth() = 14; override fun getIconHeight() = 14
        override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
            // Draws on a copy of the Graphics so the antialias and colour settings do not leak to
            // the label, then disposes it.
            val g = g0.create() as Graphics2D
            Moa.antialias(g)
            g.color = if (on) Moa.accent else Color(0xF1EFEA)
            g.fillRoundRect(x, y, 14, 14, 4, 4)
            g.color = if (on) Color.WHITE else Moa.inkSoft
            val xs = intArrayOf(x + 3, x + 11, x + 7); val ys = intArrayOf(y + 5, y + 5, y + 10)
            g.fillPolygon(xs, ys, 3); g.dispose()
        }
    }
}
