/*
 * Handles table editing inside the editor view: keys and IME text while cells are selected, and
 * table commands such as merge, split, row and column insert and delete, borders, colours and
 * alignment. Every command goes through tableOp, which picks a block and range from tableTarget,
 * mutes onStatus and calls tableOpRun. tableOpRun closes any open cell editor, applies a transform
 * to the table, writes back a changed result after a checkpoint, then restores a clamped cell
 * selection, cell editor or object selection. opBlock pins the block being changed so that cw
 * measures that block's page.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.VAlign
import java.awt.Color
import java.awt.GridLayout
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

class EditorView : DocView {
    private var doc: EDoc
    private var caret: Pos
    var onStatus: (() -> Unit)? = null
    private val canvas: JComponent
    private val bar: FormatBar
    private val root: JPanel
    /**
     * Index of the block selected as a whole object; Escape from cell selection and table commands
     * run on an object selection set it.
     */
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null
    /**
     * Set true when cellSelKey consumes a key; modifier keys and unhandled keys set it back to
     * false.
     */
    private var swallowTyped = false
    /**
     * -1 means no block is pinned; tableOpRun sets it and cw reads it.
     */
    private var opBlock = -1                   // 명령 대상 블록 고정

    /** 셀 선택 상태의 키 처리. 처리했으면 true. */
    private fun cellSelKey(e: KeyEvent): Boolean {
        // If the selected block is no longer a table, the stale cell selection is dropped and the
        // key is left unhandled.
        val s = cellSel ?: return false
        val t = tableOf(s.block) ?: run {
            cellSel = null
            return false
        }
        val ctrl = e.isControlDown || e.isMetaDown
        // Ctrl and Meta combinations are left for other handlers.
        if (ctrl) return false

        fun moveTo(r: Int, c: Int, extend: Boolean) {
            // Clamps to the grid, so on a 3-row table a target row of -1 becomes 0 and a target
            // row of 5 becomes 2.
            val rr = r.coerceAtMost(t.rows.size - 1).coerceAtLeast(0)
            val cc = c.coerceAtMost(TableTools.colCount(t) - 1).coerceAtLeast(0)
            // When extending, the anchor (ar, ac) stays fixed and only the end point moves;
            // otherwise the selection collapses to a single cell.
            cellSel = if (extend) s.copy(br = rr, bc = cc) else CellSel(s.block, rr, cc, rr, cc)
            canvas.repaint()
            onStatus?.invoke()
        }

        // Defers the command until the current key event has finished.
        fun later(f: () -> Unit) {
            SwingUtilities.invokeLater { f() }
        }

        swallowTyped = true
        when (e.keyCode) {
            KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE -> tableOp { tb, x -> TableOps.clear(tb, x, cw) }
            // TableOps.at turns the anchor's grid position into a row and cell index; a null
            // result leaves nothing to edit.
            KeyEvent.VK_TAB -> TableOps.at(t, s.ar, s.ac)?.let { (r, i) ->
                startCellEdit(CellRef(s.block, r, i))
            }
            // Unlike Tab, Enter and F2 pass extra arguments to startCellEdit.
            KeyEvent.VK_ENTER, KeyEvent.VK_F2 -> TableOps.at(t, s.ar, s.ac)?.let { (r, i) ->
                startCellEdit(CellRef(s.block, r, i), null, true)
            }
            // A bare modifier counts as handled but leaves typed characters alone.
            KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_WINDOWS -> {
                swallowTyped = false
                return true
            }
            // Escape leaves cell mode and selects the whole table as an object.
            KeyEvent.VK_ESCAPE -> {
                cellSel = null
                selObj = s.block
                canvas.repaint()
                onStatus?.invoke()
            }
            // Shift: 선택 끝점(br, bc)을 옮겨 범위를 넓힌다
            KeyEvent.VK_LEFT -> moveTo(if (e.isShiftDown) s.br else s.ar,
                (if (e.isShiftDown) s.bc else s.ac) - 1, e.isShiftDown)
            // For example, Shift+Up with the end point on row 2 moves it to row 1 while the anchor
            // stays put.
            KeyEvent.VK_UP -> moveTo((if (e.isShiftDown) s.br else s.ar) - 1,
                if (e.isShiftDown) s.bc else s.ac, e.isShiftDown)
            KeyEvent.VK_RIGHT -> moveTo(if (e.isShiftDown) s.br else s.ar,
                (if (e.isShiftDown) s.bc else s.ac) + 1, e.isShiftDown)
            KeyEvent.VK_DOWN -> moveTo((if (e.isShiftDown) s.br else s.ar) + 1,
                if (e.isShiftDown) s.bc else s.ac, e.isShiftDown)
            // H·M·S·W: 같은 높이·병합·나누기·같은 너비
            KeyEvent.VK_H -> later { tableSameHeight() }
            KeyEvent.VK_M -> later { tableMerge() }
            KeyEvent.VK_S -> later { tableSplit() }
            KeyEvent.VK_W -> later { tableSameWidth() }
            else -> {
                swallowTyped = false
                return false
            }
        }
        return true
    }

    /** 선택된 셀의 편집을 시작하고 내용을 s로 바꾼다. */
    private fun typeIntoSelectedCell(s: String): Boolean {
        val sel = cellSel ?: return false
        val t = tableOf(sel.block) ?: return false
        val (r, i) = TableOps.at(t, sel.ar, sel.ac) ?: return false
        startCellEdit(CellRef(sel.block, r, i))
        // If startCellEdit opened no editor, the input still counts as consumed.
        val ed = cellEd ?: return true
        ed.area.selectAll()
        ed.area.replaceSelection(s)
        return true
    }

    /**
     * While cells are selected, any non-empty committed text is consumed: four characters start a
     * table command and any other text replaces the anchor cell's content.
     */
    private fun cellSelIme(text: String): Boolean {
        if (cellSel != null && text.isNotEmpty()) {
            // 두벌식 자판에서 S·W·H·M 키 자리의 자모
            when (text.first()) {
                '\u3134' -> SwingUtilities.invokeLater { tableSplit() }
                '\u3148' -> SwingUtilities.invokeLater { tableSameWidth() }
                '\u3157' -> SwingUtilities.invokeLater { tableSameHeight() }
                '\u3161' -> SwingUtilities.invokeLater { tableMerge() }
                else -> typeIntoSelectedCell(text)
            }
            return true
        }
        return false
    }

    /** 표 명령의 대상: 셀 선택 → 편집 중인 셀 → 선택된 표 → 가까운 표 순. */
    private fun tableTarget(): Pair<Int, TableOps.R>? {
        selRange()?.let { return it }
        cellEd?.let { ed ->
            val t = tableOf(ed.ref.block) ?: return null
            // An editor whose cell has vanished yields no target at all, rather than falling back
            // to the whole table.
            if (cellOf(ed.ref) == null) return null
            return ed.ref.block to TableOps.rangeOf(t, ed.ref.row, ed.ref.idx)
        }
        selObj?.let { b ->
            tableOf(b)?.let { return b to TableOps.whole(it) }
        }
        nearTable()?.let { b ->
            tableOf(b)?.let { return b to TableOps.whole(it) }
        }
        return null
    }

    val hasTableTarget: Boolean get() = tableTarget() != null

    fun tableBlock(): Int? = tableTarget()?.first

    /** 상태 콜백을 잠시 끄고 명령을 실행한 뒤 한 번만 알린다. */
    private fun tableOp(f: (Block.Table, TableOps.R) -> Block.Table?): Boolean {
        // A read-only document reports the command as handled without changing anything.
        if (!editable()) return true
        val (b, x) = tableTarget() ?: return false
        // Because onStatus is null during the run, the calls inside tableOpRun do nothing; the
        // finally block restores the callback and fires it exactly once, even if the transform
        // throws.
        val st = onStatus
        onStatus = null
        try {
            return tableOpRun(b, x, f)
        } finally {
            onStatus = st
            st?.invoke()
        }
    }

    private fun tableOpRun(b: Int, x: TableOps.R, f: (Block.Table, TableOps.R) -> Block.Table?): Boolean {
        opBlock = b
        // Captures the editor, selection and caret before endCellEdit clears them.
        val wasEd = cellEd?.ref
        val wasSel = cellSel
        val wasObj = selObj
        val pos = cellEd?.area?.caretPosition
        // Commits the open edit first so the transform sees the typed text.
        if (cellEd != null) endCellEdit(true)
        val t = tableOf(b) ?: return false
        val nt = f(t, x)
        // null 결과 = 표 자체 삭제
        if (nt == null) {
            cellSel = null
            deleteObject(b)
            onStatus?.invoke()
            return true
        }
        // The document is written only when the transform returns a different table, and the
        // checkpoint comes before the write.
        if (nt != t) {
            checkpoint()
            doc.blocks[b] = EObject(nt, (doc.blocks[b] as EObject).images).inherit(doc.blocks[b])
            changed()
        }
        val n = TableTools.colCount(nt)
        // Clamps the old range into the new table, so after two rows are deleted from a 5-row
        // table, row 4 becomes row 2.
        fun cr(v: Int) = v.coerceAtMost(nt.rows.size - 1).coerceAtLeast(0)
        fun cc(v: Int) = v.coerceAtMost(n - 1).coerceAtLeast(0)
        if (wasSel != null) {
            val s = CellSel(b, cr(x.r0), cc(x.c0), cr(x.r1), cc(x.c1))
            // 여러 칸이 한 칸으로 합쳐졌으면 선택을 그 칸 하나로 줄인다
            cellSel = if (x.rows * x.cols > 1 &&
                TableOps.expand(nt, TableOps.R(s.ar, s.ac, s.br, s.bc)).let { it.rows * it.cols == 1 }
            ) s.copy(br = s.ar, bc = s.ac) else s
        } else if (wasEd != null) {
            // The old caret position is restored only when the table is unchanged.
            TableOps.at(nt, cr(x.r0), cc(x.c0))?.let { (r, i) ->
                startCellEdit(CellRef(b, r, i), null, true, if (nt == t) pos else null)
            }
        } else if (wasObj != null) {
            selObj = b
        }
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
        return true
    }

    /** 명령 대상 블록이 놓인 페이지의 단 폭. */
    private val cw: Float
        get() = pgOfBlock(if (opBlock >= 0) opBlock else selObj ?: cellSel?.block ?: caret.block).colWidth

    fun tableMerge(): Boolean = tableOp { t, x -> TableOps.merge(t, x, cw) }

    fun tableSplit(): Boolean {
        val (b, x) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        // A range holding merged cells is unmerged directly, with no dialog.
        if (TableOps.hasMerged(t, x)) return tableOp { tb, xx -> TableOps.unmerge(tb, xx, cw) }
        val (nr, nc) = splitDialog() ?: return true
        // A 1×1 split would change nothing.
        if (nr <= 1 && nc <= 1) return true
        return tableOp { tb, xx -> TableOps.split(tb, xx, nr, nc, cw) }
    }

    /** 줄 수·칸 수를 묻는다. 취소하면 null. */
    private fun splitDialog(): Pair<Int, Int>? {
        // Both spinners allow 1 to 20; the defaults split a cell into one row and two columns.
        val rows = JSpinner(SpinnerNumberModel(1, 1, 20, 1))
        val cols = JSpinner(SpinnerNumberModel(2, 1, 20, 1))
        val p = JPanel(GridLayout(2, 2, 10, 8)).apply {
            isOpaque = false
            border = EmptyBorder(4, 2, 4, 2)
            add(JLabel(tr("줄 수")).apply { font = Moa.ui(13f) })
            add(rows)
            add(JLabel(tr("칸 수")).apply { font = Moa.ui(13f) })
            add(cols)
        }
        val r = JOptionPane.showConfirmDialog(root, p, tr("칸 나누기"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        // Returns focus to the cell editor, or to the canvas if no cell is being edited.
        SwingUtilities.invokeLater { (cellEd?.area ?: canvas).requestFocusInWindow() }
        return if (r == JOptionPane.OK_OPTION) (rows.value as Int) to (cols.value as Int) else null
    }

    fun tableInsertRow(below: Boolean): Boolean = tableOp { t, x -> TableOps.insertRow(t, x, below, cw) }

    fun tableInsertCol(right: Boolean): Boolean = tableOp { t, x -> TableOps.insertCol(t, x, right, cw) }

    fun tableDeleteRows(): Boolean = tableOp { t, x -> TableOps.deleteRows(t, x, cw) }

    fun tableDeleteCols(): Boolean = tableOp { t, x -> TableOps.deleteCols(t, x, cw) }

    /**
     * A null result makes tableOpRun delete the whole table block.
     */
    fun tableDelete(): Boolean = tableOp { _, _ -> null }

    fun tableBorders(mode: TableOps.Edge): Boolean = tableOp { t, x -> TableOps.borders(t, x, mode, cw) }

    fun tableBackground(c: Color?): Boolean = tableOp { t, x -> TableOps.background(t, x, c, cw) }

    fun tableVAlign(v: VAlign): Boolean = tableOp { t, x -> TableOps.vAlign(t, x, v, cw) }

    fun tableHAlign(a: Align): Boolean = tableOp { t, x -> TableOps.hAlign(t, x, a, cw) }

    fun tableStyle(s: TableOps.Style): Boolean = tableOp { t, r -> TableOps.style(t, r, s, cw) }

    fun tableToggleHeader(): Boolean = tableOp { t, r1 -> TableOps.toggleHeader(t, r1, cw) }

    val tableHeaderOn: Boolean
        get() = tableTarget()?.let {
            // The header state is read from the first row only.
            tableOf(it.first)?.rows?.firstOrNull()?.isHeader == true
        } ?: false

    val hasCellSel: Boolean get() = cellSel != null

    /** 셀 텍스트의 숫자 값 — 빈 칸은 null, 숫자가 아니면 NaN. '원'·'%' 접미와 천 단위 쉼표 허용. */
    private fun cellNum(s0: String): Double? {
        // Removes all spaces, no-break spaces, newlines and tabs, so "1 234" becomes "1234".
        val s = s0.replace(" ", "").replace("\u00a0", "").replace("\n", "").replace("\t", "").trim()
        if (s.isEmpty()) return null
        // Each suffix is stripped at most once, so "12%" gives 12.
        val t = s.removeSuffix("원").removeSuffix("%")
        // Commas must group digits in threes: "1,234.5" gives 1234.5, "1,23" gives NaN and "-7"
        // gives -7.0.
        return if (Regex("^[-+]?(\\d{1,3}(,\\d{3})+|\\d+)(\\.\\d+)?$").matches(t))
            t.replace(",", "").toDouble()
        else Double.NaN
    }
}
