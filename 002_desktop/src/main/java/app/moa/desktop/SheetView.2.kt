/*
 * Builds the editable spreadsheet view: a formula bar on top, a scrollable cell grid with a row
 * header in the middle, and sheet tabs at the bottom. The sheet list comes from an optional
 * workbook, and `current` is the sheet that the table model, editor, formula bar and context menu
 * all read and write. Selection changes drive the formula bar and the status callback. Dragging
 * column borders writes widths back to the sheet in points. Layout work that needs real component
 * sizes (freeze panes, chart placement, the first selection) is deferred with `invokeLater` until
 * the component tree exists.
 */
package app.moa.desktop

import app.docviewer.api.Workbook
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.DefaultCellEditor
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.border.EmptyBorder
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import kotlin.collections.ArrayDeque

class SheetView(book: Workbook?, private var file: File?, private var savedFormat: String?, meta: String? = null) : DocView {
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
    var current = sheets.first()
    var onStatus: (() -> Unit)? = null
    private var canEdit: () -> Boolean = { true }
    private var untitled: String = "새 표"
    var zoom = 1f
    private val chartViews = ArrayList<JComponent>()
    /**
     * The undo and redo stacks hold untyped entries, so anything pushed here must be understood by
     * whatever later pops it.
     */
    val undo = ArrayDeque<Any>()
    val redo = ArrayDeque<Any>()
    val model = SheetModel(this)
    val editorField = JTextField().apply { font = Moa.ui(13f); border = BorderFactory.createLineBorder(Moa.accent, 2) }
    val table: JTable = SheetTable(this, model).apply {
        autoResizeMode = JTable.AUTO_RESIZE_OFF
        setCellSelectionEnabled(true); surrendersFocusOnKeystroke = true
        ToolTipManager.sharedInstance().registerComponent(this)
        gridColor = Color(0xE6E3DC); setShowHorizontalLines(true); setShowVerticalLines(true)
        tableHeader.reorderingAllowed = false
        tableHeader.defaultRenderer = TableHeaderRenderer()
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
    private val rowHeader: JComponent = RowHeader()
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
    val root = JPanel(BorderLayout()).apply {
        sp = JScrollPane(table).apply { setRowHeaderView(this@SheetView.rowHeader); border = BorderFactory.createEmptyBorder(); ThinScrollBarUI.apply(this) }
        add(bar, BorderLayout.NORTH); add(sp, BorderLayout.CENTER); add(tabs, BorderLayout.SOUTH)
    }
    init {
        rebuildTabs()
        applySizes()
        // Freeze panes and charts are laid out on a later event-loop turn, once the table has been
        // added and can report sizes.
        SwingUtilities.invokeLater { applyFreeze(); layoutCharts() }
        // Ctrl+휠로 확대/축소
        sp.addMouseWheelListener { e ->
            if (e.isControlDown) {
                // A negative rotation means the wheel rolled away from the user, which zooms in.
                // The event is consumed so the pane does not also scroll.
                if (e.wheelRotation < 0) zoomIn() else zoomOut()
                e.consume()
            }
        }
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
    private var paperName = "A4"
    private var onStatusText: (String) -> Unit = {}
    private var grid = true

}
