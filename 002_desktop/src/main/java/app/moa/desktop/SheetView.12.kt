/*
 * A Swing spreadsheet view that shows one sheet at a time in a table, with a strip of tab buttons
 * for switching, adding and renaming sheets. The current sheet, the sheets list and the zoom
 * factor are shared by every method. Sheet switches and zoom changes always run the same refresh
 * in the same order: sizes, then freeze, then charts, then status. Keyboard shortcuts and
 * Enter/Tab navigation are bound both on the table and on the inline editor field. Both sets of
 * bindings run the same Action objects, so a key behaves the same whether or not a cell is being
 * edited.
 */
package app.moa.desktop

import app.docviewer.api.CellValue
import app.docviewer.api.columnName
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.KeyStroke
import kotlin.math.roundToInt

class SheetView : DocView {

    override lateinit var root: JPanel

    /**
     * Called after a sheet switch or a zoom change so the host can re-read status() and
     * zoomPercent.
     */
    override var onStatus: (() -> Unit)? = null
    /**
     * Run by the ⌘S binding; while null, that shortcut does nothing.
     */
    private var onSave: (() -> Unit)? = null

    /** 현재 권한(쓰기 가능?)과 거절 시 알림 */
    private var canEdit: () -> Boolean = { true }
    /**
     * Called by addSheet when canEdit returns false.
     */
    private var onLocked: (() -> Unit)? = null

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
            b.isSelectedLook = s == current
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

    override val zoomPercent: Int get() = (zoom * 100).roundToInt()
    /**
     * For example, 150 becomes 1.5 before clamping.
     */
    override fun setZoomPercent(p: Int) = setZoom(p / 100f)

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

}
