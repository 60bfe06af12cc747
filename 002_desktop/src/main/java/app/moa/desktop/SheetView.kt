/*
 * Holds the state of a spreadsheet view behind DocView: a JTable over a DefaultTableModel, a list
 * of EditSheet objects with one held as current, undo and redo stacks, frozen-pane tables,
 * callbacks for status, dirty, save and lock events, and print options.
 */
package app.moa.desktop

import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import app.docviewer.api.Workbook
import app.docviewer.api.columnName
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Point
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.io.File
import java.net.URI
import java.util.ArrayList
import java.util.Locale
import java.util.Vector
import javax.swing.AbstractAction
import javax.swing.ActionMap
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultCellEditor
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.InputMap
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JViewport
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.border.AbstractBorder
import javax.swing.border.EmptyBorder
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableColumnModel
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableColumn
import javax.swing.table.TableColumnModel
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Spreadsheet document view. */
/** 시트 뷰(편집 가능): JTable 기반 스프레드시트. */
/** Spreadsheet view over an [EditSheet]. */
class SheetView(book: Workbook?, var file: File? = null, var savedFormat: String? = null, meta: String? = null) : DocView {
    /*
     * Builds the editable spreadsheet view: a formula bar on top, a scrollable cell grid with a row
     * header in the middle, and sheet tabs at the bottom. The sheet list comes from an optional
     * workbook, and `current` is the sheet that the table model, editor, formula bar and context menu
     * all read and write. Selection changes drive the formula bar and the status callback. Dragging
     * column borders writes widths back to the sheet in points. Layout work that needs real component
     * sizes (freeze panes, chart placement, the first selection) is deferred with `invokeLater` until
     * the component tree exists.
     */
    /**
     * Hidden sheets are dropped unless every sheet is hidden, in which case all are kept. With no
     * workbook the view starts with one empty sheet named "시트1".
     */
    val sheets = ArrayList(book?.sheets?.filterNot { it.hidden }?.ifEmpty { book.sheets }
        ?.map { EditSheet(it.name, it) } ?: listOf(EditSheet("시트1", null)))
    /**
     * Every sheet gets the first sheet's `book`, so they all share one backing reference. The
     * optional meta text is applied only after that, so it sees the final sheet list.
     */
    init { val bk = sheets.first().book; sheets.forEach { it.book = bk }; meta?.let { SheetMeta.apply(it, sheets) } }
    /** 표시·편집 중인 시트. */
    var current = sheets.first()
    /**
     * Called after a sheet switch or a zoom change so the host can re-read status() and
     * zoomPercent.
     */
    override var onStatus: (() -> Unit)? = null
    var onDirty: (() -> Unit)? = null
    /**
     * Run by the ⌘S binding; while null, that shortcut does nothing.
     */
    var onSave: (() -> Unit)? = null

    /** 현재 권한(쓰기 가능?)과 거절 시 알림 */
    var canEdit: () -> Boolean = { true }
    /**
     * Called by addSheet when canEdit returns false.
     */
    var onLocked: (() -> Unit)? = null

    /**
     * Used as the print job name and page title when no file is attached.
     */
    var untitled: String = "새 표"
    var preferExt: String? = null
    var dirty = false
    /**
     * Scale factor for every point-to-pixel size in the frozen row and column helpers; 1f is
     * unscaled. Only setZoom writes it.
     */
    var zoom = 1f
        private set
    private val chartViews = ArrayList<JComponent>()
    private var frozenTop: JTable? = null   // frozen rows
    private var frozenLeft: JTable? = null  // frozen columns
    private var frozenCorner: JTable? = null
    /**
     * The undo and redo stacks hold untyped entries, so anything pushed here must be understood by
     * whatever later pops it.
     */
    val undo = ArrayDeque<Any>()
    val redo = ArrayDeque<Any>()
    val model = SheetTableModel(this)
    /**
     * Text field of the cell editor: insertFunction fills it only after editCellAt has succeeded.
     */
    val editorField = JTextField().apply { font = Moa.ui(13f); border = BorderFactory.createLineBorder(Moa.accent, 2) }
    val table: JTable = SheetTable(this, model).apply {
        autoResizeMode = JTable.AUTO_RESIZE_OFF
        setCellSelectionEnabled(true); surrendersFocusOnKeystroke = true
        ToolTipManager.sharedInstance().registerComponent(this)
        gridColor = Color(0xE6E3DC); setShowHorizontalLines(true); setShowVerticalLines(true)
        tableHeader.reorderingAllowed = false
        tableHeader.defaultRenderer = SheetCellRenderer()
        font = Moa.ui(13f)
        setDefaultRenderer(Object::class.java, CellRenderer())
        // The editor starts only on a double click (see the apply below), so a single click just
        // selects.
        setDefaultEditor(Object::class.java, object : DefaultCellEditor(editorField) {
            override fun getTableCellEditorComponent(t: JTable, v: Any?, sel: Boolean, r: Int, c: Int): Component {
                // The super call fills the field with the cell's display value, which is why the
                // raw text must be written after it, not before.
                val comp = super.getTableCellEditorComponent(t, v, sel, r, c)
                editorField.text = current.rawText(r, c)  // 편집기엔 표시값이 아니라 원본 텍스트를
                return comp
            }
        }.apply { clickCountToStart = 2 })
        // Row and column selection both refresh the formula bar and status. Row changes also
        // repaint the row header so its highlight follows the cursor.
        selectionModel.addListSelectionListener {
            syncBar(); onStatus?.invoke()
            rowHeader.repaint(); tableHeader.repaint()
        }
        columnModel.selectionModel.addListSelectionListener { syncBar(); onStatus?.invoke(); tableHeader.repaint() }
        putClientProperty("terminateEditOnFocusLost", true)
        // 열너비를 직접 끌면 포인트 단위로 환산해 모델에 반영
        columnModel.addColumnModelListener(object : TableColumnModelListener {
            override fun columnMarginChanged(e: ChangeEvent) {
                // While `sizing` is set, widths are being pushed from the model into the table,
                // and converting them back would write the same values in a loop.
                if (sizing) return
                for (c in 0 until columnModel.columnCount) {
                    // Hidden and frozen columns are shown at 0 px, which is not their real width.
                    if (current.isColumnHidden(c) || c < current.freezeCols) continue
                    // Converts the column's pixel width to points by dividing by a fixed factor
                    // times `zoom`. At zoom 2 a column needs twice the pixels for the same point
                    // width.
                    val pt = columnModel.getColumn(c).width / (1.5733333f * zoom)
                    // Only differences over one point are written, so pixel rounding after a zoom
                    // does not mark every column as changed.
                    if (Math.abs(pt - current.columnWidth(c)) > 1f) current.setColumnWidth(c, pt)
                }
            }
            override fun columnAdded(e: TableColumnModelEvent) {}
            override fun columnRemoved(e: TableColumnModelEvent) {}
            override fun columnMoved(e: TableColumnModelEvent) {}
            override fun columnSelectionChanged(e: ListSelectionEvent) {}
        })
    }
    /**
     * Declared after `table` but only read from the column listener when an event fires, by which
     * time it is initialized.
     */
    private var sizing = false
    /** 스크롤되는 본문과 함께 움직이는 행 헤더(1·2·3…) — Excel 처럼 붙어 있다. */
    private val rowHeader: JComponent = RowHeader(this)
    /**
     * Assigned inside `root`'s initializer, so the init block below, which reads `sp`, must stay
     * after `root`.
     */
    private lateinit var sp: JScrollPane
    private val refLabel = JLabel("A1", SwingConstants.CENTER).apply { font = Moa.ui(12.5f, true); foreground = Moa.ink; preferredSize = Dimension(78, 30); border = BorderFactory.createMatteBorder(0, 0, 0, 1, Moa.line) }
    private val fx = JTextField().apply { font = Moa.ui(13f); border = EmptyBorder(0, 10, 0, 10)
        addActionListener { val r = table.selectedRow; val c = table.selectedColumn
            // Enter commits the text as a single-cell edit through `set`, then moves down one row.
            // On the last row the clamp keeps the cursor in place. Focus goes back to the grid.
            if (r >= 0 && c >= 0) { set(listOf(Triple(r, c, text))); table.changeSelection((r + 1).coerceAtMost(model.rowCount - 1), c, false, false); table.requestFocusInWindow() } }
        // Escape throws away typed text by reloading the bar from the selected cell.
        addKeyListener(object : KeyAdapter() { override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ESCAPE) { syncBar(); table.requestFocusInWindow() } } })
    }
    private val bar = JPanel(BorderLayout()).apply {
        background = Color.WHITE; border = BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line); preferredSize = Dimension(10, 32)
        add(JPanel(BorderLayout()).apply { isOpaque = false; add(refLabel, BorderLayout.CENTER)
            add(JLabel(Ico(Ico.K.CHEVRON_DOWN, 1)).apply { text = "fx"; font = Moa.ui(12f, true); foreground = Moa.accent; border = EmptyBorder(0, 10, 0, 4) }, BorderLayout.EAST) }, BorderLayout.WEST)
        add(fx, BorderLayout.CENTER)
    }
    private val tabs = JPanel(FlowLayout(FlowLayout.LEFT, 4, 5)).apply { background = Moa.app; border = BorderFactory.createMatteBorder(1, 0, 0, 0, Moa.line) }
    /**
     * Parent component for every dialog these commands open.
     */
    val root = JPanel(BorderLayout()).apply {
        sp = object : JScrollPane(table) {
            // Ctrl+휠로 확대/축소 — 스크롤 창의 휠 처리기보다 먼저 받는다.
            // A negative rotation means the wheel rolled away from the user, which zooms in; the
            // pane then does not also scroll.
            override fun processMouseWheelEvent(e: MouseWheelEvent) {
                if (e.isControlDown) {
                    if (e.wheelRotation < 0) zoomIn() else zoomOut()
                    e.consume()
                } else super.processMouseWheelEvent(e)
            }
        }.apply { setRowHeaderView(this@SheetView.rowHeader); border = BorderFactory.createEmptyBorder(); ThinScrollBarUI.apply(this) }
        add(bar, BorderLayout.NORTH); add(sp, BorderLayout.CENTER); add(tabs, BorderLayout.SOUTH)
    }
    init {
        rebuildTabs()
        applySizes()
        // Freeze panes and charts are laid out on a later event-loop turn, once the table has been
        // added and can report sizes.
        SwingUtilities.invokeLater { applyFreeze(); layoutCharts() }
        keys()
        table.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                // Clicks that do not land on a filter arrow fall through to normal cell selection.
                // A hit is consumed, and the filter popup opens after the press has been
                // processed.
                val c = filterArrowAt(e.point) ?: return
                e.consume()
                SwingUtilities.invokeLater { filterColumn(c, table, e.x, e.y) }
            }
        })
        table.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { pop(e) }
            override fun mouseReleased(e: MouseEvent) { pop(e) }
            private fun pop(e: MouseEvent) {
                // Checked on both press and release because platforms differ in which event is the
                // popup trigger.
                if (!e.isPopupTrigger) return
                val r = table.rowAtPoint(e.point); val c = table.columnAtPoint(e.point)
                // A right-click inside the existing selection keeps it, so menu commands act on
                // the whole range. A click outside moves the selection to that cell.
                if (r >= 0 && c >= 0 && (!table.isRowSelected(r) || !table.isColumnSelected(c))) table.changeSelection(r, c, false, false)
                val popup = MPopup().apply {
                    addItem("잘라내기", shortcut = "Ctrl+X") { cut() }
                    addItem("복사", shortcut = "Ctrl+C") { copy() }
                    addItem("붙여넣기", shortcut = "Ctrl+V") { paste() }
                    addItem("값만 붙여넣기") { pasteSpecial(true) }
                    addItem("서식만 붙여넣기") { pasteSpecial(false) }
                    addItem("내용 지우기", shortcut = "Delete") { clear() }
                    addSep()
                    addItem("위에 행 삽입") { insertRowsAbove() }
                    addItem("왼쪽에 열 삽입") { insertColsLeft() }
                    addItem("행 삭제") { deleteSelRows() }
                    addItem("열 삭제") { deleteSelCols() }
                    addSep()
                    // Notes and links are keyed by the selected (row, column) pair. The label and
                    // the extra remove item depend on whether the cell already has a note.
                    addItem(if (current.notes.containsKey(table.selectedRow to table.selectedColumn)) "메모 고치기…" else "메모 넣기…") { editNote() }
                    if (current.notes.containsKey(table.selectedRow to table.selectedColumn)) {
                        addItem("메모 지우기") {
                            current.notes.remove(table.selectedRow to table.selectedColumn)
                            table.repaint(); changed()
                        }
                    }
                    addItem("하이퍼링크…", shortcut = "Ctrl+K") { editLink() }
                    val valid = current.validFor(table.selectedRow, table.selectedColumn)
                    // The list picker is only offered when the cell's validation kind is "list".
                    if (valid?.kind == "list") addItem("목록에서 고르기", shortcut = "Alt+↓") { pickFromList() }
                    current.links[table.selectedRow to table.selectedColumn]?.let { u ->
                        addItem("링크 열기") { openLink(u) }
                        addItem("링크 지우기") {
                            current.links.remove(table.selectedRow to table.selectedColumn)
                            table.repaint(); changed()
                        }
                    }
                    addSep()
                    addItem("셀 서식…", shortcut = "Ctrl+1") { formatCells() }
                    addItem("셀 합치기/나누기") { mergeOrSplit() }
                    addItem("정렬…") { sortDialog() }
                }
                popup.show(table, e.x, e.y)
            }
        })
        // Selects the first cell once setup finishes, so the formula bar and status show a valid
        // cell from the start.
        SwingUtilities.invokeLater { table.changeSelection(0, 0, false, false) }
    }
    /**
     * Starts at -1, a value no real row count can equal.
     */
    private var shownRows = -1

    fun markSaved() { dirty = false; onDirty?.invoke() }

    /** 값을 한 번에 심고 표시 갱신. */
    fun preset(cells: List<Triple<Int, Int, String>>) {
        for ((r, c, v) in cells) current.setRaw(r, c, v)
        model.fireTableDataChanged()
        rowHeader.revalidate(); rowHeader.repaint()
    }

    /** 수식바(칸 주소 + 원문)를 현재 선택에 맞춘다. */
    private fun syncBar() {
        val r = table.selectedRow; val c = table.selectedColumn
        if (r < 0 || c < 0) return
        refLabel.text = columnName(c) + (r + 1)
        // The bar is not overwritten while the user is typing in it.
        if (!fx.isFocusOwner) fx.text = current.rawText(r, c)
    }

    /** 편집 가능 여부 — 잠김이면 onLocked 알림. */
    internal fun editable(): Boolean {
        if (!canEdit()) { onLocked?.invoke(); return false }
        return true
    }

    // ── 편집 ──
    internal fun set(cells: List<Triple<Int, Int, String>>, record: Boolean = true) {
        if (!editable()) return
        val ch = cells.map { (r, c, v) ->
            val before = if (current.isEdited(r, c)) current.rawText(r, c)
                         else current.rawText(r, c).takeIf { it.isNotEmpty() }
            Change(current, r, c, before, v)
        }
        ch.forEach { it.sheet.setRaw(it.r, it.c, it.after) }
        if (record) {
            undo.addLast(ch)
            // Only the newest 300 cell-edit entries are kept. The oldest is dropped.
            if (undo.size > 300) undo.removeFirst()
            // Any new edit invalidates the redo chain.
            redo.clear()
        }
        changed()
    }
    internal fun changed() {
        // A full data-changed event makes JTable drop the selection and the row heights, so it is
        // sent only when the row count moved, and the sizes and the selected cell then go back on;
        // otherwise the rows repaint.
        if (model.rowCount != shownRows) { val r = table.selectedRow; val c = table.selectedColumn
            shownRows = model.rowCount; model.fireTableDataChanged(); applySizes()
            if (r >= 0 && c >= 0) table.changeSelection(r, c, false, false) }
        else model.fireTableRowsUpdated(0, model.rowCount - 1)
        syncBar(); rowHeader.revalidate(); rowHeader.repaint()
        // onDirty fires only when the state first changes to dirty.
        if (!dirty) { dirty = true; onDirty?.invoke() }; onStatus?.invoke() }
    fun undo() {
        val x = undo.removeLastOrNull() ?: return
        if (x is Snap) {
            // The current state is captured as `after` before restoring, so redo can return to it.
            // `after` stays null until the first undo, and only undone Snaps ever reach the redo
            // stack.
            x.after = x.sheet.snapshot()
            x.sheet.restore(x.before)
            structure()
        } else {
            for (ch in x as List<*>) { ch as Change; ch.sheet.setRaw(ch.r, ch.c, ch.before ?: "") }
        }
        redo.addLast(x)
        changed()
    }
    fun redo() {
        val x = redo.removeLastOrNull() ?: return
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
        // The shift is clamped so the block never moves above row 0 or left of column 0. For
        // example, r1=2 with dr0=-5 gives dr=-2. Moves down or right are not clamped.
        val dr = dr0.coerceAtLeast(-r1); val dc = dc0.coerceAtLeast(-c1)
        if (dr == 0 && dc == 0) return
        structural("칸 옮기기") { it.moveRange(r1, c1, r2, c2, dr, dc) }
        // The moved block is selected only when its far corner is still inside the table.
        if (r2 + dr < table.rowCount && c2 + dc < table.columnCount) {
            table.changeSelection(r1 + dr, c1 + dc, false, false)
            table.changeSelection(r2 + dr, c2 + dc, false, true)   // 옮겨진 블록을 선택으로
        }
    }

    /** 구조 변경 — 통째 스냅샷으로 되돌리기 기록(Snap). f 가 false 면 시트가 너무 커서 못 함. */
    private fun structural(what: String, f: (EditSheet) -> Boolean) {
        if (!editable()) return
        // The edit in progress is committed first, so its text is part of the snapshot and gets
        // its own undo entry.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        val s = Snap(current, current.snapshot())
        // When f returns false, nothing is pushed on the undo stack.
        if (!f(current)) { MDialog.info(root, what, "시트가 너무 커서(40만 칸 넘음) 이 작업을 할 수 없습니다."); return }
        undo.addLast(s)
        redo.clear()
        structure(); changed()
    }
    private fun structure() { model.fireTableStructureChanged(); applySizes(); applyFreeze(); layoutCharts() }
    private fun selRows(): IntArray = table.selectedRows.let { if (it.isEmpty()) intArrayOf(0) else it }
    private fun selCols(): IntArray = table.selectedColumns.let { if (it.isEmpty()) intArrayOf(0) else it }

    fun insertRowsAbove()  { val r = selRows(); structural("행 삽입") { it.insertRows(r.first(), r.size) } }
    fun insertRowsBelow()  { val r = selRows(); structural("행 삽입") { it.insertRows(r.last() + 1, r.size) } }
    /**
     * Everything from the first to the last selected row is deleted, unselected rows between
     * included. Rows 2 and 5 selected means 4 rows go. Insert instead uses the count of selected
     * rows.
     */
    fun deleteSelRows()    { val r = selRows(); structural("행 삭제") { it.deleteRows(r.first(), r.last() - r.first() + 1) } }
    fun insertColsLeft()   { val c = selCols(); structural("열 삽입") { it.insertCols(c.first(), c.size) } }
    fun insertColsRight()  { val c = selCols(); structural("열 삽입") { it.insertCols(c.last() + 1, c.size) } }
    fun deleteSelCols()    { val c = selCols(); structural("열 삭제") { it.deleteCols(c.first(), c.last() - c.first() + 1) } }

    /** 단일 셀이면 병합 해제(병합된 칸일 때만), 다중 선택이면 그 범위 병합. */
    fun mergeOrSplit() {
        val rs = selRows(); val cs = selCols()
        if (rs.size == 1 && cs.size == 1) {
            val rr = rs[0]; val cc = cs[0]
            // A single cell that is not merged is left unchanged.
            if (current.mergeAt(rr, cc) != null) structural("셀 나누기") { it.unmerge(rr, cc) }
            return
        }
        structural("셀 합치기") { it.merge(rs.first(), cs.first(), rs.last(), cs.last()) }
    }

    /*
     * Gives a table-backed spreadsheet view its editing commands: sorting, clipboard transfer, style
     * toggles, a cell-format dialog, notes and hyperlinks. Every command reads the JTable's current
     * selection and uses those row and column indices directly as coordinates in the EditSheet held in
     * current. Style, format, note and link edits first check editable() and finish with a single
     * changed() call. Value edits go through set, which takes row, column and text triples.
     */
    fun sort(desc: Boolean, header: Boolean) {
        val rs = table.selectedRows
        // With no column selected, index -1 is raised to 0, so column 0 is the sort key.
        val col = table.selectedColumn.coerceAtLeast(0)
        // Several selected rows: sort only that range; otherwise the whole used area.
        val (r1, r2) = if (rs.size > 1) rs.first() to rs.last() else 0 to current.usedRows() - 1
        structural("\uc815\ub82c") { it.applySort(r1, r2, col, desc, header) }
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
            .setContents(StringSelection(rs.joinToString("\n") { r -> copyRowText(cs, r) }), null)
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
        style { boldStyle(v, it) }
    }

    fun toggleItalic() {
        val v = !selCells().all { (r, c) -> current.style(r, c).italic }
        style { italicStyle(v, it) }
    }

    fun toggleUnderline() {
        val v = !selCells().all { (r, c) -> current.style(r, c).underline }
        style { underlineStyle(v, it) }
    }

    fun align(a: HAlign) {
        style { alignStyle(a, it) }
    }

    fun fill(c: Color?) {
        style { fillStyle(c, it) }
    }

    fun fontColor(c: Color?) {
        style { fontColorStyle(c, it) }
    }

    fun numFormat(f: String) {
        style { numFormatStyle(f, it) }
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
            .map { formatCellValue(it) }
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

    /*
     * Handles spreadsheet-view actions: following links, reading the table selection and removing
     * duplicate rows. removeDuplicates calls dataBox, which calls selBox to get the selection, then
     * writes every cell of the range in one set call and reports the outcome through onStatusText.
     */
    fun openLink(u: String) {
        if (u.startsWith("#"))  { // 내부 셀 링크: #Sheet1!B2
            val ref = u.removePrefix("#")
            // If there is no '!', substringBefore returns the empty default, so the current sheet
            // is kept, and substringAfter below yields the whole reference as the cell.
            val sheet = ref.substringBefore('!', "").trim('\'')
            val cell = ref.substringAfter('!').uppercase()
            if (sheet.isNotEmpty()) sheetNames.indexOf(sheet).let { if (it >= 0) showSheet(it) }
            Regex("^([A-Z]{1,3})(\\d+)").find(cell)?.let { m ->
                val col = m.groupValues[1].fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) } - 1
                val row = m.groupValues[2].toInt() - 1
                table.changeSelection(row, col, false, false)
            }
        } else try {
            Desktop.getDesktop().browse(URI(u))
        } catch (_: Exception) { onStatusText("링크를 열 수 없어요: $u") }
    }

    /** 현재 선택 범위 [첫 행, 첫 열, 끝 행, 끝 열], 선택이 없으면 null. */
    private fun selBox(): IntArray? {
        val rs = table.selectedRows
        val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return null
        // The box spans from the first to the last selected index.
        return intArrayOf(rs.first(), cs.first(), rs.last(), cs.last())
    }

    /** 선택 범위를 엑셀식 데이터 덩어리로 확장 — 1셀 선택이면 빈 행/열로 감싸인
     *  연속 표 전체. */
    private fun dataBox(): IntArray? {
        val b = selBox() ?: return null
        // A single cell grows into the block of non-empty rows and columns around it.
        if (b[0] != b[2] || b[1] != b[3]) return b          // 다중 선택은 손대지 않음
        var r1 = b[0]; var r2 = b[0]; var c1 = b[1]; var c2 = b[1]
        // Rows are grown first, down and then up, while any used column in the next row has text.
        // Columns are then grown only within r1..r2.
        while (r2 + 1 < current.usedRows() && (0 until current.usedCols()).any { current.rawText(r2 + 1, it).isNotEmpty() }) r2++
        while (r1 > 0 && (0 until current.usedCols()).any { current.rawText(r1 - 1, it).isNotEmpty() }) r1--
        while (c2 + 1 < current.usedCols() && (r1..r2).any { current.rawText(it, c2 + 1).isNotEmpty() }) c2++
        while (c1 > 0 && (r1..r2).any { current.rawText(it, c1 - 1).isNotEmpty() }) c1--
        return intArrayOf(r1, c1, r2, c2)
    }

    /** 중복 항목 제거: 비교할 열을 골라 첫 등장 행만 남긴다 (첫 행은 머리글로 유지). */
    fun removeDuplicates() {
        if (!editable()) return
        val b = dataBox() ?: return
        val head = JCheckBox("첫 행은 머리글", true)
        val cols = (b[1]..b[3]).map { c ->
            val h = current.displayText(b[0], c).toString().ifEmpty { columnName(c) }
            JCheckBox(h, true)
        }
        val panel = JPanel(GridLayout(0, 1, 2, 2))
        panel.add(JLabel("범위 ${columnName(b[1])}${b[0] + 1}:${columnName(b[3])}${b[2] + 1} — 비교할 열"))
        panel.add(head); cols.forEach { panel.add(it) }
        val pane = JScrollPane(panel).apply { preferredSize = Dimension(320, 260); border = null }
        if (JOptionPane.showConfirmDialog(root, pane, "중복된 항목 제거", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        // Checkbox i stands for column b[1]+i.
        val keyCols = (b[1]..b[3]).filterIndexed { i, _ -> cols[i].isSelected }
        if (keyCols.isEmpty()) return
        val start = if (head.isSelected) b[0] + 1 else b[0]
        val seen = HashSet<List<String>>(); val keep = mutableListOf<List<String>>()
        for (r in start..b[2]) {
            val key = keyCols.map { current.rawText(r, it) }
            // The whole row is kept only the first time its key values appear, so the original row
            // order is preserved.
            if (seen.add(key)) keep.add((b[1]..b[3]).map { current.rawText(r, it) })
        }
        val removed = (b[2] - start + 1) - keep.size
        val out = mutableListOf<Triple<Int, Int, String>>()
        for (r in start..b[2]) {
            // Kept rows are packed from the top of the range and the rows left over are blanked.
            // For example, rows A,B,A become A,B and an empty row, and removed is 3-2=1.
            val row = keep.getOrNull(r - start)
            for (c in b[1]..b[3]) out.add(Triple(r, c, row?.get(c - b[1]) ?: ""))
        }
        set(out)
        onStatusText(if (removed > 0) "중복 ${removed}행을 지우고 ${keep.size}행을 남겼어요" else "중복된 행이 없어요")
    }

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
        val snap = Snap(current, current.snapshot())
        for (g in groups.asReversed()) if (!current.insertRows(g.end + 1, 1)) {
            current.restore(snap.before)
            MDialog.info(root, "부분합", "시트가 너무 커서(40만 칸 넘음) 이 작업을 할 수 없습니다.")
            return
        }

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
        set(edits, record = false)
        // Borders the subtotal and total rows across every column of the data block.
        for (r in subRows + totalRow) {
            for (c in b[1]..b[3]) {
                current.setStyle(r, c) { st -> st.copy(borderLeft = true, borderRight = true, borderTop = true, borderBottom = true) }
            }
        }
        undo.addLast(snap); redo.clear()
        // A structure event is fired because the row count grew.
        model.fireTableStructureChanged()
        applySizes()
        changed()
        onStatusText("부분합 ${groups.size}개를 넣었어요")
    }

    /*
     * Builds a static pivot summary from the current sheet's data region and puts it on a new sheet.
     * pivot reads the region's first row as field names and asks for row, column and value fields plus
     * a calculation. It then groups the data rows and writes a title, a header row, the grouped cells
     * and a totals row into a new EditSheet that shares the current book. Finally it registers, shows
     * and marks the change.
     */
    /**
     * 선택 영역의 데이터로 새 시트에 피벗 테이블을 만든다. 첫 행을 제목으로 두고,
     * 고른 행/열/값/계산으로 요약하되, 원본이 바뀌어도 따라오지 않는 값으로 만든다(수식이 아님).
     */
    fun pivot() {
        if (!editable()) return
        if (current.book.protect) { onStatusText("통합 문서가 보호되어 시트를 더할 수 없어요"); return }
        // The box is read as top row, left column, bottom row, right column.
        val b = dataBox() ?: return
        if (b[2] <= b[0]) return  // 제목에 데이터 한 줄은 있어야 한다.

        // 제목(첫 행)을 항목으로 쓴다. 빈 칸이면 열 글자로.
        val headers = (b[1]..b[3]).map { col ->
            current.displayText(b[0], col).ifEmpty { columnName(col) }
        }
        val rowF = JComboBox(headers.toTypedArray())          // 행으로 묶을 항목
        val colF = JComboBox((listOf("(없음)") + headers).toTypedArray())  // 열(없을 수 있다)
        val valF = JComboBox(headers.toTypedArray()); valF.selectedIndex = headers.size - 1
        val fn = JComboBox(arrayOf("합계", "개수", "평균", "최댓값", "최솟값"))
        val panel = JPanel(GridLayout(0, 2, 6, 6)).apply {
            add(JLabel("행")); add(rowF)
            add(JLabel("열")); add(colF)
            add(JLabel("값")); add(valF)
            add(JLabel("계산")); add(fn)
        }
        if (JOptionPane.showConfirmDialog(root, panel, "피벗 테이블", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return

        val rc = b[1] + rowF.selectedIndex
        // Index 0 is the "(없음)" entry, so the other entries shift by one: entry 2 maps to the
        // box's second column.
        val cc = if (colF.selectedIndex == 0) null else b[1] + colF.selectedIndex - 1
        val vc = b[1] + valF.selectedIndex

        // 데이터를 (행 항목, 열 항목, 값 숫자)로 모은다. 값이 숫자가 아니면 null로 둔다.
        data class Rec(val rk: String, val ck: String, val v: Double?)
        val recs = (b[0] + 1..b[2]).map { r ->
            Rec(
                rk = current.displayText(r, rc),
                ck = cc?.let { current.displayText(r, it) } ?: "",
                v = (current.cell(r, vc) as? CellValue.Number)?.value,
            )
        }

        // Count includes non-numeric cells, while sum ignores them and gives 0 on none. Average,
        // max and min give null when there are no numbers, which leaves the cell empty.
        fun agg(l: List<Double?>): Double? {
            val nums = l.filterNotNull()
            return when (fn.selectedItem as String) {
                "개수" -> l.size.toDouble()
                "평균" -> if (nums.isEmpty()) null else nums.sum() / nums.size
                "최댓값" -> nums.maxOrNull()
                "최솟값" -> nums.minOrNull()
                else -> nums.sum()       // 합계(빈 칸은 0)
            }
        }

        // Keys sort as text, so "10" comes before "9".
        val rowKeys = recs.map { it.rk }.distinct().sorted()
        // With no column field every ck is "", giving a single key. That key's header shows the
        // calculation name.
        val colKeys = recs.map { it.ck }.distinct().sorted()

        // 새 시트를 만든다. 현재 시트와 같은 책에 속한다.
        val newName = "피벗${(sheets.count { it.name.startsWith("피벗") }) + 1}"
        val sh = EditSheet(newName, null)
        sh.book = current.book
        val f = fn.selectedItem as String
        sh.setRaw(0, 0, headers[valF.selectedIndex] + " " + f)   // 값 · 계산
        sh.setStyle(0, 0) { it.copy(bold = true) }
        // 열 제목: 항목 이름(첫 칸에 행 항목, 그 오른쪽에 각 열 항목).
        sh.setRaw(1, 0, headers[rowF.selectedIndex])
        colKeys.forEachIndexed { i, ck -> sh.setRaw(1, i + 1, ck.ifEmpty { f }) }
        if (cc != null) sh.setRaw(1, colKeys.size + 1, "총합계")
        // Data rows start at row 2, below the title and header rows.
        rowKeys.forEachIndexed { i, rk ->
            sh.setRaw(i + 2, 0, rk)
            colKeys.forEachIndexed { j, ck ->
                agg(recs.filter { it.rk == rk && it.ck == ck }.map { it.v })
                    ?.let { sh.setRaw(i + 2, j + 1, EditSheet.num(it)) }
            }
            if (cc != null) agg(recs.filter { it.rk == rk }.map { it.v })?.let {
                sh.setRaw(i + 2, colKeys.size + 1, EditSheet.num(it))
            }
        }
        // 행 총합계 줄.
        val total = rowKeys.size + 2
        sh.setRaw(total, 0, "총합계")
        colKeys.forEachIndexed { j, ck ->
            agg(recs.filter { it.ck == ck }.map { it.v })?.let { sh.setRaw(total, j + 1, EditSheet.num(it)) }
        }
        if (cc != null) agg(recs.map { it.v })?.let { sh.setRaw(total, colKeys.size + 1, EditSheet.num(it)) }
        // 열 제목줄과 총합계줄에 굵게 + 윤곽선.
        val lastCol = if (cc != null) colKeys.size + 1 else colKeys.size
        for (c in 0..lastCol) {
            sh.setStyle(1, c) { it.copy(bold = true, borderLeft = true, borderRight = true, borderTop = true, borderBottom = true) }
            sh.setStyle(total, c) { it.copy(bold = true, borderLeft = true, borderRight = true, borderTop = true, borderBottom = true) }
        }

        // Adding first gives showSheet a valid last index, and changed() then records the new
        // sheet.
        sheets.add(sh); showSheet(sheets.size - 1); changed()
        onStatusText("새 시트 ‘${sh.name}’에 피벗 테이블을 만들었어요(값으로 만든 요약표 — 원본이 바뀌면 다시 만드세요)")
    }

    /*
     * Implements spreadsheet actions for a Swing table: validation rules, function insertion, list
     * pick-ups, filter-arrow hit tests, row groups and text appends. Every action reads the selection
     * from table and works on the rule and group lists held by current. Edits end with changed(), and
     * messages go to the user through onStatusText. insertFunction needs editorField to be the
     * component that editCellAt opens, since it writes into that field after the call.
     */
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

    /** 시트 보호를 켜고 끈다. */
    fun toggleProtect() { current.protect = !current.protect; changed() }

    /** 통합 문서 보호(시트 더하기·이름 바꾸기 막기)를 켜고 끈다. */
    fun toggleBookProtect() { current.book.protect = !current.book.protect; changed() }

    /** 인쇄 영역 — clear 면 지우고, 아니면 고른 범위로 정한다. */
    fun setPrintArea(clear: Boolean) {
        current.printArea = if (clear) null else selBox()?.let { CellRange(it[0], it[1], it[2], it[3]) } ?: return
        changed()
    }

    fun setLandscape(on: Boolean) { current.landscape = on; changed() }

    /** 이름 관리자 — 통합 문서의 이름(이름 = 참조식)을 보여 주고, 새 이름을 더하거나 고른 이름을 지운다. */
    fun namesDialog() {
        if (!editable()) return
        val lm = DefaultListModel<String>(); namesDialogFill(lm)
        val list = JList(lm).apply { font = Moa.ui(13f); visibleRowCount = 8 }
        val name = JTextField(12)
        // 새 이름의 참조식은 고른 범위(현재 시트, 절대 참조)로 채워 둔다.
        val ref = JTextField(selBox()?.let { b -> "'${current.name}'!\$${columnName(b[1])}\$${b[0] + 1}:\$${columnName(b[3])}\$${b[2] + 1}" } ?: "", 18)
        val del = MButton("고른 이름 지우기", null, BtnStyle.GHOST) {
            list.selectedValue?.let { current.book.names.remove(it.substringBefore("  =  ")); namesDialogFill(lm); changed() }
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            add(JScrollPane(list).apply { preferredSize = Dimension(340, 160) }, BorderLayout.CENTER)
            add(JPanel(GridLayout(0, 2, 6, 6)).apply { add(JLabel("새 이름")); add(name); add(JLabel("참조")); add(ref); add(del) }, BorderLayout.SOUTH)
        }
        if (JOptionPane.showConfirmDialog(root, p, "이름 관리자", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        val n = name.text.trim()
        if (n.isEmpty() || ref.text.isBlank()) return
        current.book.names[n] = ref.text.trim().removePrefix("=")
        table.repaint(); changed()
    }

    /** 텍스트 나누기 — 고른 범위 첫 열의 각 칸을 구분 기호로 잘라 그 칸과 오른쪽 칸들에 나눠 쓴다. */
    fun textToColumns() {
        if (!editable()) return
        val b = selBox() ?: return
        val seps = arrayOf("쉼표 (,)", "탭", "세미콜론 (;)", "공백")
        val pick = JOptionPane.showInputDialog(root, "나눌 구분 기호", "텍스트 나누기", JOptionPane.PLAIN_MESSAGE, null, seps, seps[0]) ?: return
        val sep = listOf(",", "\t", ";", " ")[seps.indexOf(pick)]
        // 구분 기호가 없는 칸은 그대로 둔다.
        val out = (b[0]..b[2]).flatMap { r ->
            val t = current.rawText(r, b[1])
            if (sep !in t) emptyList() else t.split(sep).mapIndexed { j, v -> Triple(r, b[1] + j, v.trim()) }
        }
        if (out.isEmpty()) { onStatusText("나눌 구분 기호가 없어요"); return }
        set(out)
    }

    fun appendText(t: String) {
        val r = table.selectedRow
        val c = table.selectedColumn
        if (r < 0 || c < 0) return
        set(listOf(Triple(r, c, current.rawText(r, c) + t)))
    }

    /*
     * Edits a sheet's print settings in a modal dialog: it fills Swing controls from `current`, lays
     * them out in a grid, and on OK parses each control back into `current` before calling
     * `changed()`. Margins are converted from inches to mm on the way in and back on the way out.
     * Range text uses 1-based A1 notation, while the stored values are 0-based.
     */
    /** 쪽 설정 대화상자. 가로·세로, 모든 열을 한쪽 폭에, 인쇄 영역, 머리/바닥글, 여백(mm) */
    fun pageSetupDialog() {
        // Read-only views return before building anything, so their settings stay untouched.
        if (!editable()) return
        val land = javax.swing.JRadioButton("가로", current.landscape)
        val port = javax.swing.JRadioButton("세로", !current.landscape)
        javax.swing.ButtonGroup().also { it.add(port); it.add(land) }
        val fit = javax.swing.JCheckBox("모든 열을 한 쪽 폭에 맞춤", current.fitWidth)
        // A stored range with r1=0, c1=0, r2=29, c2=5 shows as "A1:F30"; with no print area the
        // field is empty.
        val area = javax.swing.JTextField(current.printArea?.let { r ->
            "${columnName(r.c1)}${r.r1 + 1}:${columnName(r.c2)}${r.r2 + 1}"
        } ?: "", 12)
        // Stored 0-based rows 0..1 show as "1:2".
        val rep = javax.swing.JTextField(current.repeatRows?.let { rr ->
            "${rr.first + 1}:${rr.last + 1}"
        } ?: "", 8)
        val hd = javax.swing.JTextField(current.header, 22)
        val ft = javax.swing.JTextField(current.footer, 22)
        // 여백은 인치로 저장되고 대화상자에서는 mm(소수 첫째 자리)로 보인다
        val mm = current.margins.map { m -> javax.swing.JSpinner(
            javax.swing.SpinnerNumberModel((m * 25.4 * 10).roundToInt() / 10.0, 0.0, 100.0, 1.0)
        ).apply { preferredSize = java.awt.Dimension(70, 28) } }
        val p = javax.swing.JPanel(java.awt.GridBagLayout())
        val g = java.awt.GridBagConstraints().apply { anchor = java.awt.GridBagConstraints.WEST; insets = java.awt.Insets(4, 4, 4, 4); gridy = 0 }
        p.add(javax.swing.JLabel("용지 방향"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(port); add(land) }, g)
        // gridx=1 puts the checkbox under the control column; RELATIVE on the next row restores
        // left-to-right placement.
        g.gridy = 1; g.gridx = 1; p.add(fit, g)
        g.gridy = 2; g.gridx = java.awt.GridBagConstraints.RELATIVE
        p.add(javax.swing.JLabel("인쇄 영역"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(area); add(javax.swing.JLabel("예: A1:F30 (비우면 쓴 범위 전체)")) }, g)
        g.gridy = 3; p.add(javax.swing.JLabel("반복할 행"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(rep); add(javax.swing.JLabel("예: 1:2 — 쪽마다 맨 위에 다시 인쇄")) }, g)
        g.gridy = 5; p.add(javax.swing.JLabel("머리글"), g); p.add(hd, g)
        g.gridy = 6; p.add(javax.swing.JLabel("바닥글"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(ft); add(javax.swing.JLabel("&P 쪽 · &N 전체 쪽 · &D 날짜 · &F 파일")) }, g)
        // This row is added last but sits between the repeat-rows and header rows, because
        // GridBagLayout places it by gridy.
        g.gridy = 4; p.add(javax.swing.JLabel("여백(mm)"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0))
            .apply {
                isOpaque = false
                listOf("왼쪽", "오른쪽", "위", "아래").forEachIndexed { i, lab -> add(javax.swing.JLabel(lab)); add(mm[i]) }
            }, g)
        // Cancel or closing the dialog returns before any field of `current` is written.
        if (javax.swing.JOptionPane.showConfirmDialog(root, p, "쪽 설정",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) return
        current.landscape = land.isSelected
        current.fitWidth = fit.isSelected
        // The index order follows the labels: left, right, top, bottom.
        current.margins = DoubleArray(4) { (mm[it].value as Number).toDouble() / 25.4 }
        current.header = hd.text.trim()
        current.footer = ft.text.trim()
        // "3" gives 2..2, and "5:2" is ordered to 1..4. Text that does not match, including an
        // empty field, sets null.
        current.repeatRows = Regex("""^\s*(\d+)\s*(?::\s*(\d+))?\s*$""").find(rep.text)?.let { m ->
            val a = m.groupValues[1].toInt(); val b = m.groupValues[2].ifEmpty { m.groupValues[1] }.toInt()
            (kotlin.math.min(a, b) - 1).coerceAtLeast(0)..kotlin.math.max(a, b) - 1
        }
        // An empty field clears the area, and text that does not parse keeps the old one. "F30:A1"
        // is ordered to min row 0, min column 0, max row 29, max column 5.
        current.printArea = area.text.trim().uppercase().let { t ->
            // 열 문자(A, B, …, AA)를 0부터 시작하는 열 번호로
            fun col(x: String): Int = x.fold(0) { acc, ch -> acc * 26 + (ch - 'A' + 1) } - 1
            if (t.isEmpty()) null else {
                val m = Regex("""^([A-Z]{1,3})(\d+):([A-Z]{1,3})(\d+)$""").find(t)
                if (m != null) app.docviewer.api.CellRange(
                    kotlin.math.min(m.groupValues[2].toInt(), m.groupValues[4].toInt()) - 1,
                    kotlin.math.min(col(m.groupValues[1]), col(m.groupValues[3])),
                    kotlin.math.max(m.groupValues[2].toInt(), m.groupValues[4].toInt()) - 1,
                    kotlin.math.max(col(m.groupValues[1]), col(m.groupValues[3])),
                ) else current.printArea
            }
        }
        // Runs only after every field is written, so `changed()` sees the full new setup.
        changed()
    }

    /*
     * Edits the spreadsheet shown in a Swing table in two ways: conditional-format rules over the
     * selected cell range, and fill-handle drags that extend a selected block. Rules are added to or
     * removed from current.conds, after which the table is repainted and changed() is called. fillTo
     * builds the list of new cell texts, copies each source cell's style to its new cell, writes the
     * texts through set, and then widens the selection. series computes each new text, and it reads
     * fillCopy, so fillTo assigns that flag before anything else.
     */
    fun condFormatDialog(preset: String? = null) {
        if (!editable()) return
        // The rule's rectangle spans from the first to the last selected row and column.
        val rs = table.selectedRows; val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return
        val ops = listOf("gt" to "보다 큼","lt" to "보다 작음","ge" to "크거나 같음",
            "le" to "작거나 같음","eq" to "같음","ne" to "같지 않음","between" to "사이",
            "text" to "글자를 포함","dup" to "중복 값","top10" to "상위 N개")
        val op = JComboBox(ops.map { it.second }.toTypedArray())
        // A preset that matches no operator key gives -1, which is clamped to the first operator.
        op.selectedIndex = ops.indexOfFirst { it.first == preset }.coerceAtLeast(0)
        val v1 = JTextField(8); val v2 = JTextField(8)
        val colors = listOf("연한 빨강 + 진한 빨강 글자" to (0xFFC7CE to 0x9C0006),
                            "노랑 + 진한 노랑 글자" to (0xFFEB9C to 0x9C5700),
                            "초록 + 진한 초록 글자" to (0xC6EFCE to 0x006100),
                            "빨강 글자만" to (0x000000 to 0xC00000),
                            "연한 파랑" to (0xDDEBF7 to 0x000000))
        val col = JComboBox(colors.map { it.first }.toTypedArray())
        val p = JPanel(GridBagLayout()); val g = GridBagConstraints()
        g.anchor = GridBagConstraints.WEST; g.insets = Insets(4,4,4,4)
        g.gridy = 0; p.add(JLabel("고른 범위 ${columnName(cs.first())}${rs.first()+1}:${columnName(cs.last())}${rs.last()+1} 에서 값이"), g)
        g.gridy = 1; p.add(JPanel(FlowLayout(FlowLayout.LEFT,6,0)).apply { isOpaque=false; add(op); add(v1); add(JLabel("~")); add(v2) }, g)
        g.gridy = 2; p.add(JPanel(FlowLayout(FlowLayout.LEFT,6,0)).apply { isOpaque=false; add(JLabel("이면 모양:")); add(col) }, g)
        g.gridy = 3; p.add(JLabel("<html><span style='color:#777'>‘사이’만 두 번째 값을 씁니다. 상위 N개는 첫 칸에 N(기본 10).</span></html>"), g)
        // Cancelling or closing the dialog leaves the rule list unchanged.
        if (JOptionPane.showConfirmDialog(root, p, "조건부 서식", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return
        // Each colour choice pairs a fill colour with a font colour, which are stored separately
        // in the rule.
        val (fl, fo) = colors[col.selectedIndex].second
        current.conds.add(EditSheet.CondRule(rs.first(), cs.first(), rs.last(), cs.last(),
            ops[op.selectedIndex].first, v1.text.trim(), v2.text.trim(), fl, fo))
        table.repaint(); changed()
    }

    fun clearCondFormats(all: Boolean) {
        if (!editable()) return
        if (all) current.conds.clear() else {
            val rs = table.selectedRows; val cs = table.selectedColumns
            if (rs.isEmpty() || cs.isEmpty()) return
            // Any rule that overlaps the selection's bounding box is removed, not only rules
            // inside it. For example, a rule on rows 2–5 is removed when rows 4–8 are selected.
            current.conds.removeAll {
                it.r1 <= rs.max() && it.r2 >= rs.min() && it.c1 <= cs.max() && it.c2 >= cs.min() }
        }
        table.repaint(); changed()
    }

    /** 채우기 핸들: 선택 영역을 (tr,tc)까지 끈 만큼 연속값/서식 복사로 채운다.
     *  방향은 더 크게 움직인 쪽. 숫자는 등차, 텍스트는 순환 복사. */
    internal fun fillTo(r1: Int, c1: Int, r2: Int, c2: Int, tr: Int, tc: Int, copy: Boolean = false) {
        fillCopy = copy
        if (!editable()) return
        // down and right are the distances past the block's bottom and right edges. The fill goes
        // down when down is positive and at least right; otherwise it goes right, but only if
        // right is positive.
        val down = tr - r2; val right = tc - c2
        val out = ArrayList<Triple<Int,Int,String>>()
        if (down > 0 && down >= right) {                       // 아래로 채움
            for (c in c1..c2) {
                val src = (r1..r2).map { current.rawText(it, c) }
                // The block height is passed as n so that series can cycle through the source
                // cells.
                for (k in 1..down) out.add(Triple(r2 + k, c, series(src, k, true, r2 - r1 + 1)))
            }
        } else if (right > 0) {                                // 오른쪽으로 채움
            for (r in r1..r2) {
                val src = (c1..c2).map { current.rawText(r, it) }
                for (k in 1..right) out.add(Triple(r, c2 + k, series(src, k, false, c2 - c1 + 1)))
            }
        }
        if (out.isEmpty()) return
        // 새 칸 서식: 같은 열/행의 대응 원본 서식을 복사
        for ((r, c, _) in out) {
            val (sr, sc) = if (down > 0 && down >= right)
                // The source cell repeats with the block's period. With r1=0 and r2=2, new row 5
                // maps to (5-2-1)%3=2, which is row 2.
                r1 + (r - r2 - 1) % (r2 - r1 + 1) to c
            else r to c1 + (c - c2 - 1) % (c2 - c1 + 1)
            val st = current.style(sr, sc); current.setStyle(r, c) { fillToStyle(st, it) }
        }
        set(out)
        table.changeSelection(r1, c1, false, false)            // 채운 결과까지 선택 확장
        // The second call extends the selection from the anchor cell to the farthest filled cell.
        if (down >= right) table.changeSelection(maxOf(r2, tr), c2, false, true)
        else table.changeSelection(r2, maxOf(c2, tc), false, true)
    }

    internal var fillCopy = false

    internal fun series(src: List<String>, k: Int, vertical: Boolean, n: Int): String {
        val last = src.last()
        // With n=3: k=1 gives idx 0 and shift 3, and k=4 gives idx 0 and shift 6. Each pass
        // through the block moves references one block further.
        val idx = (n - 1 + k) % n
        val shift = ((n - 1 + k) / n) * n
        // 수식: 순환하는 원본 수식을 참조 이동(순환할 때마다 원본 블록만큼 더 민다)
        if (src.any { it.startsWith("=") }) {
            val s0 = src[idx]
            return if (s0.startsWith("=")) shiftFormula(s0, if (vertical) shift else 0, if (vertical) 0 else shift) else s0
        }
        // 복사 모드: 원본 값을 그대로 순환
        if (fillCopy) return src[idx]
        // 드롭다운 순환
        nextInList(src, k)?.let { return it }
        // 숫자열: 마지막 두 값의 차로 등차 진행
        val nums = src.map { it.replace(",", "").toDoubleOrNull() }
        if (nums.all { it != null }) {
            // Commas are stripped, so "1,000" parses as a number. For the source 2 and 5 with k=2,
            // the result is 5+3×2=11. A single value steps by 1.
            val step = if (nums.size >= 2) nums[nums.size-1]!! - nums[nums.size-2]!! else 1.0
            return EditSheet.num(nums.last()!! + step * k)
        }
        // 날짜 / 접두문자+숫자 (1월→2월, Q1→Q2, 2교시→…)
        Regex("^(.*?)(\\d+)(\\D{0,3})$").find(last)?.let { m ->
            val pre = m.groupValues[1]; val num = m.groupValues[2]; val suf = m.groupValues[3]
            // 단계는 끝의 두 값의 차, 앞 값을 못 읽거나 차가 0이면 1
            val step = src.getOrNull(src.size - 2)
                ?.let { p -> Regex("^" + Regex.escape(pre) + "(\\d+)" + Regex.escape(suf) + "$").find(p) ?.groupValues?.get(1)?.toLongOrNull() }
                ?.let { num.toLong() - it }?.takeIf { it != 0L } ?: 1L
            var v = num.toLong() + step * k
            // 월/시(접두사 없음)와 분기/Q는 달력 단위 → 돌면 순환
            val cycle = when {
                suf == "월" && pre.isEmpty() -> 12; suf == "분기" || pre.equals("Q", true) && suf.isEmpty() -> 4
                suf == "시" && pre.isEmpty() -> 24; else -> 0 }
            // Wraps the value into the range 1..cycle. For example, month 11 plus 2 gives 13,
            // which becomes 1.
            if (cycle > 0) v = ((v - 1) % cycle + cycle) % cycle + 1
            // A leading zero keeps the width, so "007" becomes "008".
            return pre + (if (num.startsWith("0")) v.toString().padStart(num.length, '0') else v.toString()) + suf
        }
        // Text with no digits falls back to cycling the source cells.
        return src[idx]
    }

    /*
     * Editing commands for the sheet view: continuing named sequences, shifting formula references,
     * pasting values or remembered styles, table and border formatting, and style changes on the
     * selection. Most commands read the table's selected rows and columns, rewrite each cell through
     * current.setStyle with a copy of its CellStyle, then call changed() once. Style-only paste works
     * only after rememberStyles has stored a grid, and paperName is looked up through paperPt.
     */
    /** 요일·월·간지 등 목록에서 마지막 값의 다음 항목(k번째). 맞는 목록이 없으면 null */
    private fun nextInList(src: List<String>, k: Int): String? {
        val lists = listOf(
            listOf("월","화","수","목","금","토","일"), listOf("월요일","화요일","수요일","목요일","금요일","토요일","일요일"),
            listOf("Mon","Tue","Wed","Thu","Fri","Sat","Sun"), listOf("Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"),
            listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"),
            listOf("January","February","March","April","May","June","July","August","September","October","November","December"),
            listOf("일월","이월","삼월","사월","오월","유월","칠월","팔월","구월","시월","십일월","십이월"),
            listOf("갑","을","병","정","무","기","경","신","임","계"), listOf("자","축","인","묘","진","사","오","미","신","유","술","해"),
            listOf("상반기","하반기"), listOf("오전","오후"), listOf("봄","여름","가을","겨울"))
        // src must be non-empty, since last() throws otherwise; matching trims and ignores case,
        // so "mon" finds "Mon".
        val last = src.last().trim()
        for (l in lists) {
            val i = l.indexOfFirst { it.equals(last, true) }
            // A list is used only if it holds the last value and every entry of src, otherwise the
            // next list is tried; when lists share a value, the earlier list wins.
            if (i >= 0 && src.none { s -> l.none { it.equals(s.trim(), true) } }) {
                val prev = src.getOrNull(src.size - 2)?.trim()?.let { p -> l.indexOfFirst { it.equals(p, true) } } ?: -1
                // The step is the gap between the last two entries, taken modulo the list size, so
                // ["월","수"] gives step 2 and ["수","월"] gives 5, which is two steps back; a single
                // value steps by 1.
                val step = if (prev >= 0) ((i - prev) % l.size + l.size) % l.size else 1
                // The double modulo keeps the index in range, so ["Nov","Dec"] with k=1 gives
                // (11+1)%12 = 0, "Jan", and ["월","수"] with k=1 gives index 4, "금".
                val w = l[(((i + step * k) % l.size) + l.size) % l.size]
                // 원래 값이 대문자로만 되어 있으면 결과도 대문자로
                return if (last.uppercase() == last && last.lowercase() != last) w.uppercase() else w
            }
        }
        return null
    }

    /** 수식의 셀 참조를 행/열 오프셋만큼 이동($ 고정 참조는 그대로) */
    private fun shiftFormula(f: String, dr: Int, dc: Int) =
        Regex("""(\$?)([A-Za-z]{1,3})(\$?)(\d+)""").replace(f) { m ->
            val end = m.range.last + 1
            // 함수 이름(예: LOG10() 은 셀 참조가 아님
            if (end < f.length && f[end] == '(') return@replace m.value
            // For example, "A1+$B$2" shifted by dr=1, dc=1 becomes "B2+$B$2".
            val (colAbs, col, rowAbs, row) = m.destructured
            // Letters are read as bijective base 26, so "AB" becomes 1*26+2 = 28.
            var ci = col.uppercase().fold(0) { a, ch -> a * 26 + (ch - 'A' + 1) }
            if (colAbs.isEmpty()) ci += dc
            // Digit runs too long for an Int leave the match as it was.
            var ri = row.toIntOrNull() ?: return@replace m.value
            if (rowAbs.isEmpty()) ri += dr
            // A reference that would move above row 1 or left of column A stays unchanged.
            if (ci < 1 || ri < 1) return@replace m.value
            val sb = StringBuilder()
            var n = ci
            while (n > 0) {
                // This turns the number back into letters: 28 gives 'B', then n=1 gives 'A', so
                // the result is "AB".
                sb.insert(0, 'A' + (n - 1) % 26)
                n = (n - 1) / 26
            }
            "$colAbs$sb$rowAbs$ri"
        }


    fun fillDown() {  // 선택의 첫 행을 아래로 복사
        val rows = table.selectedRows; val cols = table.selectedColumns
        // At least two rows are needed, so that there is something below the source row.
        if (rows.size >= 2 && cols.isNotEmpty())
            fillTo(rows.first(), cols.first(), rows.first(), cols.last(), rows.last(), cols.last(), true)
    }
    fun fillRight() {  // 선택의 첫 열을 오른쪽으로 복사
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (cols.size >= 2 && rows.isNotEmpty())
            fillTo(rows.first(), cols.first(), rows.last(), cols.first(), rows.last(), cols.last(), true)
    }

    /** 값만/서식만 붙여넣기.
     *  값만: 선택 좌상단부터 TSV 텍스트를 값으로 입력(앞의 '=' 는 떼어 수식이 아닌 값으로).
     *  서식만: 기억해 둔 스타일만 선택 셀에 적용(값 불변). */
    fun pasteSpecial(valuesOnly: Boolean) {
        if (!editable()) return
        // A negative selection index is clamped, so the paste is anchored at row or column 0.
        val r0 = table.selectedRow.coerceAtLeast(0); val c0 = table.selectedColumn.coerceAtLeast(0)
        if (valuesOnly) {
            val txt = Clip.text() ?: return
            // Trailing line breaks are dropped so they add no empty row, and the '\r' trimmed on
            // each row handles CRLF text.
            val rows = txt.trimEnd('\n', '\r').split('\n')
            val ed = rows.flatMapIndexed { i, rs ->
                rs.trimEnd('\r').split('\t').mapIndexed { j, v ->
                    val raw = if (v.startsWith("=")) v.removePrefix("=") else v
                    Triple(r0 + i, c0 + j, raw)
                }
            }
            set(ed)
        } else {
            val st = copiedStyles ?: return
            // The copied grid is laid out from the anchor cell. The target keeps its own
            // background and alignment when they are set, and wrap stays on if either side has it.
            st.forEachIndexed { i, row -> row.forEachIndexed { j, cs -> current.setStyle(r0 + i, c0 + j) {
                cs.copy(fill = if (it.fill != 0) it.fill else cs.fill, hAlign = if (it.hAlign != HAlign.GENERAL) it.hAlign else cs.hAlign, wrap = it.wrap || cs.wrap)
            } } }
            changed()
        }
    }

    /** 서식만 붙여넣기용으로 기억한 선택 영역 스타일(행 × 열) */
    private var copiedStyles: List<List<CellStyle>>? = null
    private fun rememberStyles() {
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (rows.isEmpty() || cols.isEmpty()) return
        // The styles are stored row by row in selection order for pasteSpecial(false).
        copiedStyles = rows.map { r -> cols.map { c -> current.style(r, c) } }
    }


    /** 표 서식 — 첫 행 머리글 색·행 줄무늬 색·테두리를 선택 셀에 적용 */
    fun tableFormat(head: Int, band: Int) {
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (rows.isEmpty() || cols.isEmpty() || !editable()) return
        rows.forEachIndexed { i, r -> cols.forEach { c ->
            current.setStyle(r, c) { st ->
                // A negative head or band skips that colour. Row 0 takes head and is made bold,
                // odd rows take band, and other rows keep their background.
                val bg = when { i == 0 && head >= 0 -> head; band >= 0 && i % 2 == 1 -> band; else -> st.fill }
                st.copy(fill = bg, bold = st.bold || (i == 0 && head >= 0), borderLeft = true, borderRight = true, borderTop = true, borderBottom = true)
            }
        } }
        changed()
    }

    /** 테두리 — kind: "all"=모든 테두리, "out"=외곽선, "top"/"bottom"=위/아래, "none"=지우기.
     *  외곽선은 선택 영역의 실제 경계(위/아래/좌/우)에만 긋는다. */
    fun borders(kind: String) {
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (rows.isEmpty() || cols.isEmpty() || !editable()) return
        rows.forEach { r -> cols.forEach { c ->
            current.setStyle(r, c) { st -> borderStyle(kind, r, rows, c, cols, st) }
        } }
        changed()
    }

    fun toggleWrap() {  // 선택의 줄바꿈이 전부 켜짐이면 끔(혼합이면 켬)
        // On an empty selection, all() is true, so the applied value is false.
        val all = selCells().all { p -> current.style(p.first, p.second).wrap }
        style { st -> st.copy(wrap = !all) }
    }
    /** 글꼴 크기(pt)를 선택 셀에 적용 */
    fun fontSize(pt: Float) = style { it.copy(fontSizePt = pt) }
    /** 글꼴 이름을 선택 셀에 적용 */
    fun fontName(name: String?) = style { it.copy(fontName = name) }
    /** 용지 크기(pt) — 알 수 없는 이름은 A4 */
    private fun paperPt(n: String) = when (n) {
        "A3" -> 841.89 to 1190.55; "Letter" -> 612.0 to 792.0
        "Legal" -> 612.0 to 1008.0; "B5" -> 515.91 to 728.5; else -> 595.28 to 841.89
    }

    /*
     * Prints a spreadsheet view and shows an interactive print preview for it. The print plan copies
     * the chosen range of the on-screen table into a separate off-screen JTable and builds a
     * PageFormat from the sheet's paper, orientation and margin settings. Preview and printing both
     * use that same plan, so the preview matches the printed output. The preview dialog writes its
     * choices straight into the view's fields and the sheet, then rebuilds the plan and re-renders the
     * pages on every change.
     */
    /**
     * Paper name handed to paperPt for the page size; the preview changes it.
     */
    private var paperName = "A4"
    /**
     * Fit-whole-page mode; it lives only in this view, while width fitting is stored on the sheet
     * as fitWidth.
     */
    private var fitPage = false
    /**
     * When set, printPlan prints the current selection in place of the print area.
     */
    private var printSelectionOnly = false

    /** 시트를 인쇄용 JTable로 옮기고(편집 중 셀 커밋) 그에 맞는 PageFormat을 만든다. */
    private fun printPlan(): Pair<java.awt.print.Printable, java.awt.print.PageFormat> {
        // Commits any cell still being edited, so the printed copy reads the latest value.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        // selBox gives [r1, c1, r2, c2]; with no selection this is null and the sheet's print area
        // is used instead.
        val sel = if (printSelectionOnly) selBox()?.let { CellRange(it[0], it[1], it[2], it[3]) } else null
        val area = sel ?: current.printArea
        val r0 = area?.r1 ?: 0; val c0 = area?.c1 ?: 0
        // Inclusive bounds: an area from rows 2 to 5 gives 4 rows. With no area the used size is
        // printed, and it is never less than 1.
        val nrows = if (area != null) (area.r2 - area.r1 + 1) else current.usedRows().coerceAtLeast(1)
        val ncols = if (area != null) (area.c2 - area.c1 + 1) else current.usedCols().coerceAtLeast(1)
        // 인쇄 영역만 보여 주는 모델: 원본 시트 좌표에서 r0/c0만큼 밀어서 읽는다
        val sub = object : AbstractTableModel() {
            override fun getRowCount() = nrows
            override fun getColumnCount() = ncols
            override fun getValueAt(r: Int, c: Int): Any? {
                val m = table.model
                // Cells beyond the source model's size print as empty, so an area wider than the
                // data cannot throw.
                return if (r + r0 < m.rowCount && c + c0 < m.columnCount) m.getValueAt(r + r0, c + c0) else ""
            }
        }
        // 인쇄 영역 모델을 별도 JTable로 구성(원본 JScrollPane 계층과 분리)
        val pt0 = JTable(sub)
        val pt: javax.swing.JTable = pt0
        // The renderer receives the offset so it can map printed cells back to sheet coordinates.
        pt.setDefaultRenderer(Object::class.java, CellRenderer(true, r0, c0))
        pt.rowHeight = table.rowHeight
        pt.setShowHorizontalLines(true); pt.setShowVerticalLines(true); pt.gridColor = Color(0xD0D4DA)
        pt.autoResizeMode = JTable.AUTO_RESIZE_OFF
        for (c in 0 until ncols) pt.columnModel.getColumn(c).preferredWidth = table.columnModel.getColumn((c + c0).coerceAtMost(table.columnCount - 1)).width
        // Only rows with a custom height are copied; all other rows keep the shared rowHeight set
        // above.
        for (r in 0 until nrows) if (current.hasCustomHeight(r + r0)) pt.setRowHeight(r, table.getRowHeight(r + r0))
        // The copy has no parent container, so it must be sized and laid out by hand before it can
        // paint.
        pt.setSize(pt.preferredSize); pt.doLayout()
        val pf = java.awt.print.PageFormat().apply { orientation = if (current.landscape) java.awt.print.PageFormat.LANDSCAPE else java.awt.print.PageFormat.PORTRAIT
            val p = java.awt.print.Paper(); val (ppw, pph) = paperPt(paperName); p.setSize(ppw, pph)
            val m = current.margins; val pw = p.width; val ph = p.height   // [left,right,top,bottom] 인치
            // 용지 물리 방향은 고정이라 가로 출력이면 여백을 돌려서 배치한다
            val mm = if (current.landscape) listOf(m[2], m[1], m[3], m[0]) else listOf(m[0], m[2], m[1], m[3])
            val (l, t, r, b) = mm
            // Margins are in inches and 72 points make an inch. Each printable side is kept at one
            // inch or more: a 600-point width with 0.7-inch margins on both sides leaves 600 −
            // 100.8 = 499.2.
            p.setImageableArea(l * 72, t * 72, (pw - (l + r) * 72).coerceAtLeast(72.0), (ph - (t + b) * 72).coerceAtLeast(72.0))
            setPaper(p) }
        val rr = current.repeatRows
        // Repeat rows are moved into the printed table's coordinates. Repeat rows 3..7 with r0 = 5
        // become 0..2, while rows 0..1 with r0 = 5 end before the area and are dropped.
        val rep = (rr?.let { (it.first - r0).coerceAtLeast(0)..(it.last - r0) })?.takeIf { it.last >= 0 && it.first <= it.last }
        return Pair(SheetPrintable(pt, rep, current.fitWidth || fitPage, current.header, current.footer, file?.name ?: untitled, fitPage), pf)
    }

    fun print() {
        val (pr, pf) = printPlan()
        val job = java.awt.print.PrinterJob.getPrinterJob(); job.jobName = file?.name ?: untitled; job.setPrintable(pr, pf)
        app.moa.desktop.PrintUtil.run(job, root) { table.requestFocusInWindow() }
    }

    /** 페이지를 PAGE_EXISTS가 안 나올 때까지(최대 max쪽) 화면용 이미지로 렌더한다. */
    private fun pageImages(pr: java.awt.print.Printable, pf: java.awt.print.PageFormat, max: Int = 200): List<BufferedImage> {
        val out = mutableListOf<BufferedImage>()
        val k = 1.4  // 화면용 배율(글자 선명도)
        // The max limit stops rendering even if the Printable never reports the end.
        for (i in 0 until max) {
            val img = BufferedImage((pf.width * k).toInt(), (pf.height * k).toInt(), BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics(); g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
            Moa.antialias(g); g.scale(k, k)
            val r = pr.print(g, pf, i); g.dispose()
            // The first index without a page ends the loop, and its blank image is thrown away.
            if (r != java.awt.print.Printable.PAGE_EXISTS) break
            out += img
        }
        return out
    }

    fun printPreview() {
        if (table.isEditing) table.cellEditor.stopCellEditing()
        val owner = javax.swing.SwingUtilities.getWindowAncestor(root)
        val d = javax.swing.JDialog(owner, "인쇄 미리 보기", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
        // 좌측 설정 패널 + 가운데 미리보기 + 아래 이전/다음/인쇄. 설정 바꾸면 즉시 재렌더
        var pages = emptyList<BufferedImage>(); var page = 0
        val pv = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val img = pages.getOrNull(page) ?: return
                // 창 안에 들어가도록 줄여서 가운데에 그림(확대는 안 함)
                val s = minOf((width - 24).toDouble() / img.width, (height - 24).toDouble() / img.height).coerceIn(0.0, 1.0)
                val w = (img.width * s).toInt(); val h = (img.height * s).toInt()
                g.drawImage(img, (width - w) / 2, (height - h) / 2, w, h, null)
            }
        }
        pv.preferredSize = Dimension(640, 760)
        val info = JLabel("").apply { font = Moa.ui(13f, false) }
        val paperBox = JComboBox(arrayOf("A4", "A3", "B5", "Letter", "Legal")).apply { selectedItem = paperName }
        val orientBox = JComboBox(arrayOf("세로", "가로")).apply { selectedIndex = if (current.landscape) 1 else 0 }
        val marginOpts = arrayOf("보통" to doubleArrayOf(0.7, 0.7, 0.75, 0.75), "좁게" to doubleArrayOf(0.25, 0.25, 0.75, 0.75), "넓게" to doubleArrayOf(1.0, 1.0, 1.0, 1.0))
        val marginBox = JComboBox(marginOpts.map { it.first }.toTypedArray()).apply {
            // Margins that match no preset show as the first option. The first apply() then
            // overwrites the sheet's margins with that preset.
            selectedIndex = marginOpts.indexOfFirst { it.second.contentEquals(current.margins) }.coerceAtLeast(0) }
        val fitBox = JComboBox(arrayOf("원래 크기", "폭을 한 쪽에 맞춤", "전체를 한 쪽에 맞춤")).apply {
            selectedIndex = if (fitPage) 2 else if (current.fitWidth) 1 else 0 }
        val sel0 = selBox()
        // Counts the selected cells: rows 2–4 of a single column give 3 × 1 = 3. The "selected
        // cells only" option is offered only when more than one cell is chosen.
        val selCnt = if (sel0 != null) (sel0[2] - sel0[0] + 1) * (sel0[3] - sel0[1] + 1) else 1
        val areaOpts = listOfNotNull("쓰인 범위 전체",
            current.printArea?.let { "지정한 인쇄 영역" }, if (selCnt > 1) "고른 칸만" else null)
        val areaBox = JComboBox(areaOpts.toTypedArray()).apply {
            selectedItem = when {
                printSelectionOnly && selCnt > 1 -> "고른 칸만"
                current.printArea != null -> "지정한 인쇄 영역"
                else -> "쓰인 범위 전체" } }
        // The print area at the time the dialog opened. This lets the user pick "whole used range"
        // and later switch back without losing the area.
        val areaSaved = current.printArea
        fun apply() {
            paperName = paperBox.selectedItem as String
            current.landscape = orientBox.selectedIndex == 1
            current.margins = marginOpts[marginBox.selectedIndex.coerceAtLeast(0)].second
            fitPage = fitBox.selectedIndex == 2
            current.fitWidth = fitBox.selectedIndex == 1
            // "쓰인 범위 전체"면 인쇄 영역 없이, 그 밖엔 다이얼로그를 열 때의 인쇄 영역을 쓴다
            printSelectionOnly = areaBox.selectedItem == "고른 칸만"
            current.printArea = if (areaBox.selectedItem == "쓰인 범위 전체") null else areaSaved
            // Rebuilds the plan from the values just written, then renders it again and returns to
            // page 1.
            val (pr, pf) = printPlan()
            pages = pageImages(pr, pf); page = 0; info.text = "${page + 1} / ${pages.size}쪽"; pv.repaint()
        }
        listOf(paperBox, orientBox, marginBox, fitBox, areaBox).forEach { b ->
            val l = ActionListener { apply(); changed() }; b.addActionListener(l)
        }
        val form = JPanel(java.awt.GridBagLayout()).apply {
            // 라벨 왼쪽, 값 오른쪽으로 한 줄씩; 값 콤보만 가로로 채움
            background = Moa.panel; border = BorderFactory.createEmptyBorder(16, 16, 16, 12); val c = java.awt.GridBagConstraints()
            c.anchor = java.awt.GridBagConstraints.WEST; c.insets = java.awt.Insets(4, 0, 4, 8); c.fill = java.awt.GridBagConstraints.HORIZONTAL; var ro = 0
            fun row(n: String, comp: javax.swing.JComponent) {
                c.gridy = ro++; c.gridx = 0; c.weightx = 0.0; add(JLabel(n ), c)
                c.gridx = 1; c.weightx = 1.0; add(comp, c) }
            row("용지", paperBox); row("방향", orientBox); row("여백", marginBox); row("맞춤", fitBox); row("인쇄 영역", areaBox)
            // An empty filler row with vertical weight pushes the form rows to the top.
            c.gridy = 9; c.weighty = 1.0; add(JPanel().apply { isOpaque = false }, c)
        }
        val w = JPanel(FlowLayout(FlowLayout.CENTER, 8, 8)).apply {
            background = Moa.panel
            add(MButton("이전 쪽", null, BtnStyle.SECONDARY, onClick = { if (page > 0) { page--; info.text = "${page + 1} / ${pages.size}쪽"; pv.repaint() } }))
            add(info)
            add(MButton("다음 쪽", null, BtnStyle.SECONDARY, onClick = { if (page < pages.size - 1) { page++; info.text = "${page + 1} / ${pages.size}쪽"; pv.repaint() } }))
            // Closes the preview first; print() then uses the settings that apply() already
            // stored.
            add(MButton("인쇄", null, BtnStyle.PRIMARY, onClick = { d.dispose(); print() }))
            add(MButton("닫기", null, BtnStyle.GHOST, onClick = { d.dispose() }))
        }
        d.rootPane.registerKeyboardAction({ d.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.contentPane = JPanel(BorderLayout()).apply { add(form, BorderLayout.WEST); add(pv, BorderLayout.CENTER); add(w, BorderLayout.SOUTH) }
        // Renders the first pages before the dialog is shown. The combo boxes were filled before
        // their listeners were added, so setting them did not trigger apply().
        apply()
        // The dialog is modal, so setVisible blocks until it closes; focus then goes back to the
        // table.
        d.pack(); MDialog.center(d, owner); d.isVisible = true; table.requestFocusInWindow()
    }

    /*
     * A Swing spreadsheet view that shows one sheet at a time in a table, with a strip of tab buttons
     * for switching, adding and renaming sheets. The current sheet, the sheets list and the zoom
     * factor are shared by every method. Sheet switches and zoom changes always run the same refresh
     * in the same order: sizes, then freeze, then charts, then status. Keyboard shortcuts and
     * Enter/Tab navigation are bound both on the table and on the inline editor field. Both sets of
     * bindings run the same Action objects, so a key behaves the same whether or not a cell is being
     * edited.
     */
    /**
     * Receives the short refusal and hint messages; defaults to a no-op.
     */
    var onStatusText: (String) -> Unit = {}

    /** 선택 칸 위 숫자들, 또는 선택 범위 각 열의 합계 수식을 넣는다 */
    fun autoSum() {
        // A single cell gets a sum of the numbers above it; a larger selection gets one sum per
        // column.
        val rs = table.selectedRows
        val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return
        if (rs.size == 1 && cs.size == 1) {
            val r = rs[0]
            val c = cs[0]
            // 바로 위로 이어진 숫자 칸의 시작을 찾는다
            var top = r - 1
            // top stops on the first non-number row above r, or at -1. Example: r=5 with rows 2..4
            // numeric and row 1 text gives top=1, so cell (5,C) gets =SUM(C3:C5), that is 0-based
            // rows 2..4 in 1-based form.
            while (top >= 0 && current.cell(top, c) is CellValue.Number) top--
            if (top + 1 <= r - 1) {
                set(listOf(Triple(r, c, "=SUM(${columnName(c)}${top + 2}:${columnName(c)}$r)")))
            }
        } else {
            set(cs.map { c ->
                Triple(rs.last() + 1, c, "=SUM(${columnName(c)}${rs.first() + 1}:${columnName(c)}${rs.last() + 1})")
            })
        }
    }

    // ===== 시트 추가/이름변경 =====
    fun addSheet() {
        if (!canEdit()) { onLocked?.invoke(); return }
        // 보호된 통합 문서는 시트 추가 금지
        if (current.book.protect) {
            onStatusText("통합 문서가 보호되어 시트를 더할 수 없어요")
            return
        }
        // The name comes from the sheet count, not from existing names. Sharing the book means the
        // new sheet falls under the same protection flag.
        val s = EditSheet("시트${sheets.size + 1}", null)
        s.book = current.book
        sheets += s
        showSheet(sheets.size - 1)
        changed()
    }

    fun renameSheet() {
        if (!editable()) return
        if (current.book.protect) { onStatusText("통합 문서가 보호되어 시트 이름을 바꿀 수 없어요"); return }
        // A cancelled dialog returns null and a blank answer is ignored, so the name only changes
        // on real input.
        val n = JOptionPane.showInputDialog(root, "시트 이름", current.name) ?: return
        if (n.isBlank()) return
        current.name = n.trim(); rebuildTabs(); changed()
    }

    /** 시트 단축키 — 지우기, ⌘Z/Y, ⌘C/V/X, ⌘B/I/U, ⌘S 등 */
    private fun keys() {
        // The ancestor map lets these shortcuts fire while a child of the table, such as the cell
        // editor, has focus.
        val im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        val am = table.actionMap
        val m = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        // Each action needs its own name, because a second put with the same name replaces the
        // first action.
        fun keysK(code: Int, mods: Int, name: String, act: () -> Unit) {
            im.put(KeyStroke.getKeyStroke(code, mods), name)
            am.put(name, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) = act()
            })
        }
        keysK(KeyEvent.VK_DELETE, 0, "moaClear") { clear() }
        keysK(KeyEvent.VK_BACK_SPACE, 0, "moaClear2") { clear() }
        keysK(KeyEvent.VK_Z, m, "moaUndo") { undo() }
        keysK(KeyEvent.VK_Y, m, "moaRedo") { redo() }
        keysK(KeyEvent.VK_C, m, "moaCopy") { copy() }
        keysK(KeyEvent.VK_X, m, "moaCut") { cut() }
        keysK(KeyEvent.VK_V, m, "moaPaste") { paste() }
        keysK(KeyEvent.VK_B, m, "moaBold") { toggleBold() }
        keysK(KeyEvent.VK_I, m, "moaItalic") { toggleItalic() }
        keysK(KeyEvent.VK_U, m, "moaUnder") { toggleUnderline() }
        keysK(KeyEvent.VK_S, m, "moaSave") { onSave?.invoke() }
        keysK(KeyEvent.VK_1, m, "moaFormatCells") { formatCells() }
        keysK(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK, "moaPickList") { pickFromList() }
        keysK(KeyEvent.VK_D, m, "moaFillDown") { fillDown() }
        keysK(KeyEvent.VK_R, m, "moaFillRight") { fillRight() }
        keysK(KeyEvent.VK_K, m, "moaLink") { editLink() }
        // The WHEN_FOCUSED map is consulted before the ancestor map, so this entry overrides any
        // default table binding for the same keystroke.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, m), "moaFillDown")
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, m), "moaFillRight")
        keysK(KeyEvent.VK_NUMPAD1, m, "moaFormatCells2") { formatCells() }
        keysK(KeyEvent.VK_P, m, "moaPrint") { print() }
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_1, m), "moaFormatCells")
        table.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_P, m), "moaPrint")
        editorField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_1, m), "moaFormatCells")
        // The editor reuses the table's Action object, so ⌘1 opens the same dialog during editing.
        editorField.actionMap.put("moaFormatCells", am.get("moaFormatCells"))
        // 편집 중 ⌘V — 여러 칸(탭/줄바꿈) 내용이면 편집을 취소하고 격자에 붙여넣고, 아니면 입력창에 붙여넣는다.
        val pasteInEditor = editorField.actionMap.get("paste-from-clipboard")
        editorField.actionMap.put("paste-from-clipboard", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                val t = Clip.text()
                // Text counts as multi-cell only if it has a tab or an inner newline. "1\n2\n"
                // goes to the grid, while "abc\n" goes to the editor.
                if (t != null && (t.contains('\t') || t.trimEnd('\n', '\r').contains('\n'))) {
                    val ed = table.cellEditor
                    // Cancelling drops the half-typed text, so the grid paste is not overwritten
                    // when editing ends.
                    if (ed != null) ed.cancelCellEditing()
                    paste()
                    table.requestFocusInWindow()
                } else pasteInEditor?.actionPerformed(e) ?: editorField.paste()
            }
        })

        // Enter=아래, Shift+Enter=위, Tab=오른쪽, Shift+Tab=왼쪽
        // 편집 중엔 편집기, 아니면 표의 키 맵 — 둘 다 같은 Action 재사용.
        val acts = listOf(
            Triple(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "moaEnter", 1 to 0),
            Triple(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "moaShiftEnter", -1 to 0),
            Triple(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "moaTab", 0 to 1),
            Triple(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "moaShiftTab", 0 to -1),
        )
        // Tab 이동을 시작한 열 — -1 이면 없음
        var tabStartCol = -1
        for ((ks, nm, d) in acts) {
            val act = object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    // Committing first saves the typed value before the selection moves away from
                    // its cell.
                    if (table.isEditing) table.cellEditor.stopCellEditing()
                    val r = table.selectedRow
                    val c = table.selectedColumn
                    if (r < 0 || c < 0) return
                    // Tab 으로 옮겨 다닌 뒤 Enter 는 Tab 을 시작한 열로 돌아간다
                    if (d.second != 0 && tabStartCol < 0) tabStartCol = c
                    // Trace: starting at column 2, Tab sets tabStartCol=2 and moves to 3, and a
                    // second Tab moves to 4. Enter then returns to column 2 one row down and
                    // resets tabStartCol to -1.
                    val nc = if (d.first != 0 && tabStartCol >= 0) tabStartCol else c + d.second
                    if (d.first != 0) tabStartCol = -1
                    // Clamping keeps Enter on the last row and Tab on the last column in place
                    // instead of leaving the grid.
                    val nr = (r + d.first).coerceIn(0, table.rowCount - 1)
                    table.changeSelection(nr, nc.coerceIn(0, table.columnCount - 1), false, false)
                    table.requestFocusInWindow()
                }
            }
            im.put(ks, nm); am.put(nm, act)
            table.getInputMap(JComponent.WHEN_FOCUSED).put(ks, nm)
            editorField.getInputMap(JComponent.WHEN_FOCUSED).put(ks, nm)
            editorField.actionMap.put(nm, act)
        }
        // Without this, Swing would use Tab for focus traversal before the key bindings could see
        // it.
        table.setFocusTraversalKeysEnabled(false)   // Tab=셀 이동 전용
        editorField.setFocusTraversalKeysEnabled(false)   // 편집 중 Tab도 포커스 이동이 아니라 셀 이동으로

        // 표를 클릭하면 Tab 시작 열을 잊는다
        table.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { tabStartCol = -1 }
        })
        keysK(KeyEvent.VK_F2, 0, "moaF2") {   // F2 = 선택 칸 편집
            val r = table.selectedRow; val c = table.selectedColumn
            // editCellAt returns false for a cell that cannot be edited, and then focus is left
            // alone.
            if (r >= 0 && c >= 0 && table.editCellAt(r, c)) {
                // 편집기에 키보드 포커스를 주고 커서를 끝에 둔다
                editorField.requestFocusInWindow(); editorField.caretPosition = editorField.text.length
            }
        }
    }

    /**
     * All buttons are rebuilt on every call, so the highlight follows current and each listener
     * captures its own index i.
     */
    private fun rebuildTabs() {
        tabs.removeAll()
        sheets.forEachIndexed { i, s ->
            val b = MButton(s.name, null, BtnStyle.GHOST)
            b.selectedLook = s == current
            b.font = Moa.ui(12.5f, s == current)
            b.foreground = if (s == current) Moa.accentDeep else Moa.inkSoft
            b.addActionListener { showSheet(i) }
            b.addMouseListener(object : MouseAdapter() {   // 더블클릭 = 이름 변경
                // The first click of a double click also fires the action listener, so the sheet
                // is shown before the rename dialog opens on it.
                override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) renameSheet() }
            })
            b.toolTipText = "두 번 누르면 이름 바꾸기"
            tabs.add(b)
        }
        val plus = MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.ICON, "시트 추가") { addSheet() }
        plus.preferredSize = Dimension(28, 28)
        tabs.add(plus)
        tabs.revalidate(); tabs.repaint()
    }

    val sheetNames: List<String> get() = sheets.map { it.name }
    /**
     * Returns -1 when current is not in the list.
     */
    fun sheetIndex(): Int = sheets.indexOf(current)

    fun showSheet(i: Int) {
        // An out-of-range index is ignored.
        val s = sheets.getOrNull(i) ?: return
        // Editing is stopped before current changes, so a pending edit lands in the old sheet.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        current = s
        // Row and column counts differ between sheets, so the full structure is refreshed and
        // sizes are reapplied afterwards.
        model.fireTableStructureChanged()
        applySizes()
        applyFreeze()
        layoutCharts()
        rebuildTabs()
        onStatus?.invoke()
    }

    // ===== 크기·확대 + 상태표시줄 =====
    private fun applySizes() {
        // The sizing flag stays true only while sizes are applied, and finally resets it even if
        // an exception is thrown.
        sizing = true
        try {
            applySizes0()
            // 고정된 행/열은 본 격자에서 접어 둔다
            for (r in 0 until current.freezeRows.coerceAtMost(model.rowCount)) {
                // JTable rejects row heights below 1, so 1 is the smallest height available for a
                // collapsed row.
                table.setRowHeight(r, 1)
            }
            for (c in 0 until current.freezeCols.coerceAtMost(model.columnCount)) {
                table.columnModel.getColumn(c).apply {
                    // minWidth is lowered first, because TableColumn will not shrink a column
                    // below its minimum width.
                    minWidth = 0
                    preferredWidth = 0
                    width = 0
                }
            }
        } finally { sizing = false }
    }
    private fun applySizes0() {
        table.font = Moa.ui(13f * zoom)
        // At zoom 1 this gives 20 px; at zoom 0.5 it gives 10, which is raised to 18.
        val defRow = (20f * zoom).roundToInt().coerceAtLeast(18)
        table.rowHeight = defRow
        val rows = model.rowCount
        if (rows <= 20000) {   // 행이 20000개를 넘으면 행 높이를 따로 적용하지 않는다
            for (r in 0 until rows) {
                // 숨김 행은 높이 1, 아니면 시트 높이(pt)를 화면 px로 환산 (1pt = 96/72 px). 기본값과 같으면 생략.
                val h = if (current.isRowHidden(r)) 1 else (current.rowHeight(r) * (96f / 72f) * zoom).roundToInt().coerceAtLeast(18)
                if (h != defRow) table.setRowHeight(r, h)
            }
        }
        for (c in 0 until model.columnCount) {
            // 숨김 열은 폭 0, 아니면 시트 폭을 화면 px로 환산.
            val w = if (current.isColumnHidden(c)) 0
                    else (current.columnWidth(c) * (96f / 72f) * 1.18f * zoom).roundToInt().coerceAtLeast(24)
            table.columnModel.getColumn(c).apply {
                minWidth = 0
                preferredWidth = w
                width = w
            }
        }
        rowHeader.revalidate(); rowHeader.repaint()
    }
    private fun setZoom(z: Float) {
        // Steps are clamped, so zoomIn from 2.95 stops at 3. Float steps of 0.1 can drift, which
        // zoomPercent hides by rounding.
        zoom = z.coerceIn(0.5f, 3f)
        applySizes()
        applyFreeze()
        layoutCharts()
        table.revalidate(); table.repaint()
        onStatus?.invoke()
    }
    override fun zoomIn() = setZoom(zoom + 0.1f)
    override fun zoomOut() = setZoom(zoom - 0.1f)
    override fun zoomReset() = setZoom(1f)

    override var zoomPercent: Int get() = (zoom * 100).roundToInt()
        /**
         * For example, 150 becomes 1.5 before clamping.
         */
        set(p) = setZoom(p / 100f)

    /** 한 줄 상태표시줄: 시트 이름 · 셀주소 · 선택 요약 · 고침 */
    override fun status(): String {
        // An empty summary adds no extra separator.
        val sum = summary().let { if (it.isEmpty()) "" else "   ·   $it" }
        return "${current.name}   ·   ${refLabel.text}$sum" + if (dirty) "   ·   고침" else ""
    }

    /** 자동 필터 토글 — 선택한 행을 머리글(▼) 행으로. 켜져 있으면 끈다. */
    fun toggleFilter() {
        if (!editable()) return
        if (current.filterRow != null) {
            current.setFilter(null); applySizes(); table.repaint(); changed(); return
        }
        // With no selection the filter header falls back to row 0. Sizes are reapplied after
        // either change so row heights match the sheet.
        current.setFilter(table.selectedRow.coerceAtLeast(0)); applySizes(); table.repaint(); changed()
        onStatusText("필터: 머리글 칸 오른쪽 ▼를 눌러 보일 값을 고르세요")
    }

    /*
     * Shows one EditSheet in a JTable and offers the sheet editing dialogs: column filters, row
     * heights, column widths and frozen panes. Each action either passes a labelled block to
     * structural, or changes fields on current directly and then calls applyFreeze and changed.
     */
    override val component: JPanel get() = root
    var showFormulas = false
        private set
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
            structural("정렬") { it.sortFilterAscending(fr, c) }
        }
        sortD.addActionListener {
            SwingUtilities.getWindowAncestor(sortD)?.dispose()
            table.changeSelection(fr, c, false, false)
            structural("정렬") { it.sortFilterDescending(fr, c) }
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
        structural("행 높이") { sh ->
            rs.forEach { sh.setRowHeight(it, v) }
            // The block returns true after every selected row has been resized.
            true
        }
    }

    fun colWidthDialog() {
        val cs = selCols()
        // Works the same way as the row height dialog, applied to the selected columns.
        val v = JOptionPane.showInputDialog(root, "열 너비(pt)", "%.1f".format(current.columnWidth(cs!!.first())))
            ?.toFloatOrNull() ?: return
        structural("열 너비") { sh ->
            cs.forEach { sh.setColumnWidth(it, v) }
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

    /*
     * Shows an EditSheet in a Swing JTable backed by SheetTableModel, and handles freeze panes,
     * floating charts, find, go-to, selection summary and fit-to-width. Freezing hides the frozen rows
     * and columns in the scrolling body and puts mirrored tables into the scroll pane's column header,
     * row header and upper-left corner. Charts are child components laid directly on the table and are
     * rebuilt from current.charts. Chart insertion pushes a Snap onto undo and clears redo.
     */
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
        if (fr > 0) { val m = mirror(table.columnModel); sizeFrozenRows(fr, m); frozenTop = m
            val vp = JViewport(); vp.view = m; vp.preferredSize = Dimension(table.preferredSize.width, frozenRowsHeight(fr))
            val cols = JPanel(BorderLayout()); cols.add(table.tableHeader, BorderLayout.NORTH); cols.add(vp, BorderLayout.CENTER)
            cols.preferredSize = Dimension(table.preferredSize.width, hdrH + frozenRowsHeight(fr))
            cols.border = BorderFactory.createMatteBorder(0, 0, 2, 0, Moa.accent); s.setColumnHeaderView(cols)
        } else s.setColumnHeaderView(table.tableHeader)
        if (fc > 0) { val m = mirror(leftModel(fc)); sizeFrozenRows(fr, m); m.rowHeight = table.rowHeight
            // Row heights are copied from the body for at most the first 20000 rows.
            for (r in 0 until model.rowCount.coerceAtMost(20000)) m.setRowHeight(r, table.getRowHeight(r))
            frozenLeft = m; val rows = JPanel(BorderLayout()); rows.add(rowHeader, BorderLayout.WEST); rows.add(m, BorderLayout.CENTER)
            rows.border = BorderFactory.createMatteBorder(0, 0, 0, 2, Moa.accent); s.setRowHeaderView(rows)
        } else s.setRowHeaderView(rowHeader)
        // When both rows and columns are frozen, the corner clears the FreezeCorner and rebuilds:
        // a spacer as tall as the header, then a 52 px label beside a viewport holding the corner
        // mirror.
        val corner: Component = JPanel(BorderLayout()).apply { background = Color(0xF1EFEA)
            if (fr > 0) add(FreezeCorner(fr, this@SheetView), BorderLayout.SOUTH)
            if (fr > 0 && fc > 0) { val m = mirror(leftModel(fc)); sizeFrozenRows(fr, m); frozenCorner = m
                removeAll(); layout = BorderLayout()
                val cols = JPanel(BorderLayout()).apply { isOpaque = false; add(JPanel().apply { isOpaque = false; preferredSize = Dimension(10, hdrH) }, BorderLayout.NORTH) }
                val rows = JPanel(BorderLayout()).apply { add(JLabel().apply { preferredSize = Dimension(52, frozenRowsHeight(fr)) }, BorderLayout.WEST)
                    val vp = JViewport(); vp.view = m; vp.preferredSize = Dimension(frozenColsWidth(fc), frozenRowsHeight(fr)); add(vp, BorderLayout.CENTER) }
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
            (x / z), (y / z), cols = srcCols))
        // Snap keeps the pre-insert snapshot; after is left null here.
        undo.addLast(Snap(current, before)); redo.clear(); layoutCharts(); changed()
    }

    fun layoutCharts() {
        // All chart views are removed and recreated, so the list always mirrors current.charts.
        chartViews.forEach { table.remove(it) }; chartViews.clear()
        for (ch in current.charts) { val v = ChartBox(this, ch); table.add(v); chartViews.add(v) }
        table.revalidate(); table.repaint()
    }

    /**
     * Sets both line kinds directly on the table, separately from current.showGridLines, which
     * applyFreeze applies.
     */
    var grid = true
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

    /*
     * Shows an EditSheet in a JTable through a table model that reports zero rows and columns until
     * current is set, and applies edits through small EditSheet extension helpers and CellStyle copy
     * helpers. Print preview writes dialog choices into the sheet's print settings and then rebuilds
     * the page images with printPlan and pageImages. Keyboard moves commit any open edit, move the
     * selection and call syncBar. The frozen-pane helpers turn point sizes into pixels scaled by zoom.
     */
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

    private fun numFormatStyle(f: String, it: CellStyle): CellStyle = it.copy(numFmt = f)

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

    /** Shifts one A1 reference matched in formula [f] by [dc] columns and [dr] rows; `$`-anchored parts stay. */
    private fun shiftRef(f: String, dc: Int, dr: Int, m: MatchResult): CharSequence {
        // a name followed by "(" is a function call, not a cell reference
        if (f.getOrNull(m.range.last + 1) == '(') return m.value
        var col = 0
        for (ch in m.groupValues[2].uppercase(Locale.ROOT)) col = col * 26 + (ch - 'A' + 1)
        val nc = if (m.groupValues[1].isEmpty()) col - 1 + dc else col - 1
        val nr = if (m.groupValues[3].isEmpty()) m.groupValues[4].toInt() + dr else m.groupValues[4].toInt()
        return if (nc >= 0 && nr >= 1) m.groupValues[1] + columnName(nc) + m.groupValues[3] + nr else m.value
    }

    private fun pastedStyle(cs: CellStyle, @Suppress("UNUSED_PARAMETER") old: CellStyle): CellStyle = cs

    /** Header row bold on [head] fill with white text, body rows banded with [band], boxed by column. */
    private fun tableFormatStyle(i: Int, head: Int, band: Int, c: Int, cs: IntArray?, st: CellStyle): CellStyle {
        val top = i == 0
        return st.copy(bold = top || st.bold, fontColor = if (top) -1 else st.fontColor,
            fill = if (top) head else if (i % 2 == 0) band else 0,
            borderLeft = c == cs!!.first(), borderRight = c == cs.last(), borderTop = true, borderBottom = true)
    }

    private fun borderStyle(kind: String, r: Int, rs: IntArray?, c: Int, cs: IntArray?, st: CellStyle): CellStyle =
        when (kind) {
            "bottom" -> st.copy(borderBottom = r == rs!!.last() || st.borderBottom)
            "all" -> st.copy(borderLeft = true, borderRight = true, borderTop = true, borderBottom = true)
            "out" -> {
                val top = st.borderTop || r == rs!!.first()
                val bottom = st.borderBottom || r == rs!!.last()
                val left = st.borderLeft || c == cs!!.first()
                val right = st.borderRight || c == cs!!.last()
                st.copy(borderLeft = left, borderRight = right, borderTop = top, borderBottom = bottom)
            }
            "top" -> st.copy(borderTop = r == rs!!.first() || st.borderTop)
            "none" -> st.copy(borderLeft = false, borderRight = false, borderTop = false, borderBottom = false)
            else -> st
        }

    private fun wrapStyle(v: Boolean, it: CellStyle): CellStyle = it.copy(wrap = v)

    private fun fontSizeStyle(pt: Float, it: CellStyle): CellStyle = it.copy(fontSizePt = pt)

    private fun fontNameStyle(name: String?, it: CellStyle): CellStyle = it.copy(fontName = name)

    /** Re-ticks every value box against the condition, then syncs the "all" box. */
    private fun refreshFilterBoxes(boxes: List<JCheckBox>, all: JCheckBox, condVal: JTextField, cond: JComboBox<String>) {
        boxes.forEach { b -> b.isSelected = filterColumnPass(condVal, cond, b.getClientProperty("v") as String) }
        all.isSelected = boxes.all { it.isSelected }
    }

    private fun EditSheet.sortFilterAscending(fr: Int, c: Int): Boolean = sortRows(fr, usedRows() - 1, c, false, true)

    private fun EditSheet.sortFilterDescending(fr: Int, c: Int): Boolean = sortRows(fr, usedRows() - 1, c, true, true)

    private fun EditSheet.setRowHeights(rs: IntArray?, v: Float): Boolean {
        rs!!.forEach { setRowHeight(it, v) }
        return true
    }

    private fun EditSheet.setColumnWidths(cs: IntArray?, v: Float): Boolean {
        cs!!.forEach { setColumnWidth(it, v.coerceIn(4f, 1000f)) }
        return true
    }

    private inner class CellRenderer(val printing: Boolean = false, val r0: Int = 0, val c0: Int = 0) : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(t: JTable, v: Any?, sel0: Boolean, foc0: Boolean, tr: Int, tc: Int): Component {
            val r = tr + r0
            val c = tc + c0
            val sel = sel0 && !printing
            val foc = foc0 && !printing
            val l = super.getTableCellRendererComponent(t, v, sel, false, tr, tc) as JLabel
            val st = current.style(r, c)
            // points to pixels (96/72), scaled by zoom
            val font = st.fontName?.let { n ->
                Font(n, if (st.bold) Font.BOLD else Font.PLAIN, 1).deriveFont(st.fontSizePt * 1.3333334f * zoom * 0.95f)
            } ?: Moa.ui(st.fontSizePt * 1.3333334f * zoom * 0.95f, st.bold)
            l.font = font.let { if (st.italic) it.deriveFont(it.style or Font.ITALIC) else it }
            Color(st.fontColor, true).let { l.foreground = if (it.alpha == 0) Color.BLACK else it }
            l.background = if (sel) (if (foc) Color.WHITE else Moa.accentSoft)
                else if (st.fill != 0) Color(st.fill or 0xff000000.toInt()) else Color.WHITE
            val cv = current.cell(r, c)
            current.condStyle(r, c)?.let { (fl, fo) ->
                if (fl != 0 && !sel) l.background = Color(fl or 0xff000000.toInt())
                if (fo != 0) l.foreground = Color(fo or 0xff000000.toInt())
            }
            if (cv is CellValue.Error) l.foreground = Moa.danger
            l.horizontalAlignment = when (st.hAlign) {
                HAlign.LEFT, HAlign.JUSTIFY, HAlign.FILL -> SwingConstants.LEFT
                HAlign.CENTER -> SwingConstants.CENTER
                HAlign.RIGHT -> SwingConstants.RIGHT
                HAlign.GENERAL -> if (cv is CellValue.Number) SwingConstants.RIGHT else SwingConstants.LEFT
            }
            val edge = if (!st.borderTop && !st.borderBottom && !st.borderLeft && !st.borderRight) null
                else BorderFactory.createMatteBorder(if (st.borderTop) 1 else 0, if (st.borderLeft) 1 else 0,
                    if (st.borderBottom) 1 else 0, if (st.borderRight) 1 else 0, Color.BLACK)
            l.border = if (foc && sel) BorderFactory.createLineBorder(Moa.accent, 2)
                else if (edge != null) BorderFactory.createCompoundBorder(edge, EmptyBorder(0, 3, 0, 3))
                else EmptyBorder(0, 4, 0, 4)
            l.verticalAlignment = when (st.vAlign) {
                VAlign.TOP -> SwingConstants.TOP
                VAlign.CENTER -> SwingConstants.CENTER
                else -> SwingConstants.BOTTOM
            }
            if (st.underline) l.text = "<html><u>" + (v ?: "").toString().replace("<", "&lt;") + "</u></html>"
            l.icon = null
            if (current.links.containsKey(r to c)) {
                l.foreground = Color(0x0563C1)
                l.text = "<html><u>" + (v ?: "").toString().replace("<", "&lt;") + "</u></html>"
            }
            if (current.notes.containsKey(r to c) && !printing) l.border = BorderFactory.createCompoundBorder(NoteMark, l.border)
            if (!printing && sel0) {
                if (current.validFor(r, c)?.kind == "list") l.border = BorderFactory.createCompoundBorder(ListMark, l.border)
            }
            val filterRow = current.filterRow
            if (filterRow != null && filterRow == r && c < Math.max(current.usedCols(), 1)) {
                l.icon = FilterMark(current.filterCols.containsKey(c))
                l.horizontalTextPosition = SwingConstants.LEFT
                l.iconTextGap = 4
            }
            return l
        }
    }

    private class Change(val sheet: EditSheet, val r: Int, val c: Int, val before: String?, val after: String)

    /** Drop-down arrow shown on filter header cells; filled with the accent when the column is filtered. */
    private class FilterMark(val on: Boolean) : Icon {
        override fun getIconWidth(): Int = 14
        override fun getIconHeight(): Int = 14

        override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
            val g = g0.create() as Graphics2D
            Moa.antialias(g)
            g.color = if (on) Moa.accent else Color(0xF1EFEA)
            g.fillRoundRect(x, y, 14, 14, 4, 4)
            g.color = if (on) Color.WHITE else Moa.inkSoft
            g.fillPolygon(intArrayOf(x + 3, x + 11, x + 7), intArrayOf(y + 5, y + 5, y + 10), 3)
            g.dispose()
        }
    }

    /** Drop-down button drawn at the right edge of a cell with a list validation. */
    private object ListMark : AbstractBorder() {
        override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
            g.color = Color(0xF1EFEA)
            g.fillRect(x + w - 15, y + 1, 14, h - 2)
            g.color = Color(0x6E7583)
            val cy = y + h / 2
            g.fillPolygon(intArrayOf(x + w - 12, x + w - 4, x + w - 8), intArrayOf(cy - 2, cy - 2, cy + 3), 3)
        }

        override fun getBorderInsets(c: Component): Insets = Insets(0, 0, 0, 0)
    }

    /** Red corner triangle marking a cell with a note. */
    private object NoteMark : AbstractBorder() {
        override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
            g.color = Color(0xD7262E)
            g.fillPolygon(intArrayOf(x + w - 7, x + w - 1, x + w - 1), intArrayOf(y + 1, y + 1, y + 7), 3)
        }

        override fun getBorderInsets(c: Component): Insets = Insets(0, 0, 0, 0)
    }

    /*
     * Prints a JTable across several pages. On the first print call, build picks a scale and makes a
     * plan: a list of row-range and column-range pairs, one pair per page. Each later print call
     * paints only its page's table band or bands, then draws centred header and footer text with
     * placeholders filled in. The plan and scale are stored state, so the PageFormat from the first
     * call decides the layout of every page. Snap stores an EditSheet with a before value and an
     * optional after value.
     */
    private class SheetPrintable(
        val t: JTable, val repeat: IntRange?, val fit: Boolean,
        val head: String = "", val foot: String = "", val fileName: String = "",
        val fitAll: Boolean = false
    ) : Printable {
        // Höhe oben reserviert, wenn eine Kopfzeile gedruckt wird
        private val headerHeight = if (head.isNotBlank()) 16.0 else 0.0
        /**
         * &P becomes the 1-based page number and &N the page count, which falls back to 1 while no
         * plan exists yet.
         */
        private fun fill(template: String, pageIndex: Int): String {
            val pages = plan?.size ?: 1
            return template
                .replace("&P", "${pageIndex + 1}")
                .replace("&N", "$pages")
                .replace("&D", java.time.LocalDate.now().toString())
                .replace("&F", fileName)
        }
        private fun rowY(r: Int) = t.getCellRect(r, 0, true).y
        private fun colX(c: Int) = t.getCellRect(0, c, true).x
        private var plan: List<Pair<IntRange, IntRange>>? = null
        private var scale = 1.0
        private fun build(pw: Double, ph: Double) {
            val tw = t.width.toDouble()
            // Scale only ever shrinks. Example: a 1000-wide table on a 500-wide page gives 0.5.
            scale = if (fit && tw > pw) pw / tw else 1.0
            // Fit-all: die ganze Tabellenhöhe auf eine Druckseite skalieren
            if (fitAll) {
                val th = t.height.toDouble()
                if (th * scale > ph - 18) scale = (ph - 18) / th
            }
            // 18 units are kept free for the footer. The result is in unscaled table units: ph 700
            // at scale 0.5 gives (700-18)/0.5 = 1364.
            val avail = (ph - 18) / scale
            // Wiederholzeilen auf Folgeseiten mit drucken
            val repeat = repeat
            // Height from the top of the first repeated row to the top of the row after the last
            // one.
            val repH = if (repeat != null) (rowY(repeat.last + 1).coerceAtLeast(0) - rowY(repeat.first)) else 0
            val rowsPages = mutableListOf<IntRange>()
            var r = 0
            while (r < t.rowCount) {
                // Only pages after the first that start below the repeated rows reserve repH,
                // which matches the extra band that print draws.
                var h = if (rowsPages.isNotEmpty() && repeat != null && r > repeat.last) repH else 0
                val start = r
                // The r == start condition puts at least one row on each page, even a row taller
                // than avail, so the loop always moves forward.
                while (r < t.rowCount && (r == start || h + t.getRowHeight(r) <= avail)) {
                    h += t.getRowHeight(r); r++
                }
                rowsPages.add(start until r)
            }
            val colPages = mutableListOf<IntRange>()
            // In fit mode all columns share one page strip, because the scale already made the
            // table width fit.
            if (fit) colPages.add(0 until t.columnCount)
            else {
                var c = 0
                while (c < t.columnCount) {
                    val s = c
                    var w = 0
                    while (c < t.columnCount && (c == s || w + t.columnModel.getColumn(c).width <= pw)) {
                        w += t.columnModel.getColumn(c).width; c++
                    }
                    colPages.add(s until c)
                }
            }
            // Column strips form the outer loop, so every row page of the first strip comes before
            // the next strip. pageIndex indexes this list.
            plan = colPages.flatMap { cs -> rowsPages.map { rs -> rs to cs } }
        }
        override fun print(graphics: java.awt.Graphics, pageFormat: java.awt.print.PageFormat, pageIndex: Int): Int {
            // Gezeichnet wird nur die angeforderte Seite
            if (plan == null) build(pageFormat.imageableWidth, pageFormat.imageableHeight - headerHeight)
            val plan = plan!!
            val (rs, cs) = plan.getOrNull(pageIndex) ?: return Printable.NO_SUCH_PAGE
            // Works on a copy so the translate and scale do not reach the header and footer drawn
            // later on graphics.
            val g = graphics.create() as java.awt.Graphics2D
            g.translate(pageFormat.imageableX, pageFormat.imageableY + headerHeight)
            g.scale(scale, scale)
            val x0 = colX(cs.first)
            val x1 = colX(cs.last) + t.columnModel.getColumn(cs.last).width
            // Zeilenband zeichnen, auf den Seitenausschnitt geclippt, und darunter weiterrücken
            var y = 0
            fun printBand(a: Int, b: Int) {
                val top = rowY(a)
                val h = rowY(b) + t.getRowHeight(b) - top
                val gg = (g.create() as java.awt.Graphics2D)
                // Shifts row a to the current y and column x0 to the left edge. The clip then
                // limits the full table paint to this band.
                gg.translate(-x0, y - top)
                gg.clipRect(x0, top, x1 - x0, h)
                t.paint(gg)
                gg.dispose()
                y += h
            }
            val repeat = repeat
            // Draws the repeated rows above the page's own rows, and y moves down past them.
            if (repeat != null && rs.first > repeat.last) printBand(repeat.first, repeat.last)
            printBand(rs.first, rs.last)
            g.dispose()
            // Kopfzeile (zentriert, Ausdruckdatum, Dateiname möglich)
            graphics.color = java.awt.Color.DARK_GRAY
            graphics.font = java.awt.Font("Dialog", java.awt.Font.PLAIN, 9)
            if (head.isNotBlank()) {
                val h = fill(head, pageIndex)
                graphics.drawString(h, (pageFormat.imageableX + pageFormat.imageableWidth / 2 -
                    graphics.fontMetrics.stringWidth(h) / 2).toInt(), (pageFormat.imageableY + 10).toInt())
            }
            // Fußzeile: eigene Vorlage mit Platzhaltern (&P &N &D &F) oder "- Seite -"
            val foot2 = if (foot.isNotBlank()) fill(foot, pageIndex) else "- ${pageIndex + 1} -"
            graphics.color = java.awt.Color.GRAY
            graphics.font = java.awt.Font("Dialog", java.awt.Font.PLAIN, 9)
            graphics.drawString(foot2, (pageFormat.imageableX + pageFormat.imageableWidth / 2 -
                graphics.fontMetrics.stringWidth(foot2) / 2).toInt(),
                (pageFormat.imageableY + pageFormat.imageableHeight - 4).toInt())
            return Printable.PAGE_EXISTS
        }
    }
}
