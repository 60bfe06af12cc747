/*
 * Handles table cell-range selection in the editor: it paints the selected range and dashed guides
 * for invisible borders, routes keys and IME input while cells are selected, and runs table
 * structure commands. Every structural command goes through tableOp, which picks a target (cell
 * selection, then the cell being edited, then the selected or nearby table) and hands that table
 * to a transform in tableOpRun. tableOpRun closes any open cell editor, swaps in the new table
 * block with an undo checkpoint, and then moves the earlier selection or edit onto the new table's
 * coordinates. opBlock records the block of the running command so cw and tableSameWidth read that
 * table's page and grid.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.VAlign
import app.docviewer.api.layout.DrawOp
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.event.KeyEvent
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.math.max

class EditorView(var doc: EDoc) : DocView {
    // ═══ 표 열/행 선택 하이라이트 + 가이드선 ═══

    private var cellSel: CellSel? = null
    /**
     * Block of the table command being run, set in tableOpRun before the transform runs; while it
     * is -1, cw falls back to the selected object, the cell selection or the caret block.
     */
    private var opBlock = -1

    /** 선택된 칸 범위의 시각 하이라이트. */
    private fun paintCellSel(g: Graphics2D, ob: ObjBox) {
        val (b, rr) = selRange() ?: return
        if (b != ob.block) return
        val (xs, ys) = tableGrid(b) ?: return
        // xs and ys hold boundary offsets, so the range c0..c1 spans xs[c0] to xs[c1 + 1]; for
        // example, columns 1..2 run from xs[1] to xs[3].
        val x0 = xs[rr.c0]; val x1 = xs[rr.c1 + 1]
        val y0 = ys[rr.r0]; val y1 = ys[rr.r1 + 1]
        val hl = Rectangle2D.Float(ob.x + x0, ob.top + y0, x1 - x0, y1 - y0)
        g.color = Color(215, 38, 46, 36)
        g.fill(hl)
        g.color = Moa.accent
        // The width is divided by zoom so the outline keeps roughly the same on-screen thickness,
        // and the floor of 0.5 caps it when zoomed out: at zoom 2 the width is 0.8, at zoom 0.25
        // it is 3.2.
        g.stroke = BasicStroke(1.6f / max(0.5f, zoom))
        g.draw(hl)
    }

    /** 표의 보이지 않는(투명한) 칸 경계선을 점선 가이드로 그린다. */
    private fun paintGuides(g: Graphics2D, ob: ObjBox) {
        tableOf(ob.block) ?: return
        var dash: BasicStroke? = null
        // The top byte of the colour is alpha, so only lines with zero alpha (borders that draw
        // nothing) get a guide.
        for (op in ob.ops) if (op is DrawOp.Line && (op.color ushr 24) == 0) {
            // The stroke and colour are set on the first matching line only, so the graphics state
            // is left alone when a table has no invisible lines.
            if (dash == null) {
                dash = BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(2f, 2f), 0f)
                g.stroke = dash
                g.color = Color(0xC38A8E)
            }
            g.draw(Line2D.Float(ob.x + op.x1, ob.top + op.y, ob.x + op.x2, ob.top + op.y2))
        }
    }

    /** 표 칸 선택 중의 키 — 화살표 이동/합치기/경계 맞춤 등. 처리했으면 true. */
    private fun cellSelKey(e: KeyEvent): Boolean {
        val s = cellSel ?: return false
        // If the selected block is no longer a table, the stale selection is dropped and the key
        // is passed on.
        val t = tableOf(s.block) ?: run { cellSel = null; return false }
        val ctrl = e.isControlDown || e.isMetaDown
        if (ctrl) return false
        // 이 키들은 JTextPane이 삼키지 않고 KeyTyped(글자 입력)도 만들지 않게 한다.
        fun go(r: Int, c: Int) = cellSelKeyMoveTo(t, this, s, r, c, e.isShiftDown)
        // This is set before dispatch, and every branch that does not consume the key clears it
        // again.
        swallowTyped = true
        when (e.keyCode) {
            // With Shift, the b corner moves and a stays as the anchor, which grows the range;
            // without Shift, the a corner moves.
            KeyEvent.VK_LEFT -> go(if (e.isShiftDown) s.br else s.ar, (if (e.isShiftDown) s.bc else s.ac) - 1)
            KeyEvent.VK_UP -> go((if (e.isShiftDown) s.br else s.ar) - 1, if (e.isShiftDown) s.bc else s.ac)
            KeyEvent.VK_RIGHT -> go(if (e.isShiftDown) s.br else s.ar, (if (e.isShiftDown) s.bc else s.ac) + 1)
            KeyEvent.VK_DOWN -> go((if (e.isShiftDown) s.br else s.ar) + 1, if (e.isShiftDown) s.bc else s.ac)
            // TableOps.at turns the anchor into a cell reference; Tab opens the editor as is,
            // while Enter and F2 also select all of the cell text.
            KeyEvent.VK_TAB -> { TableOps.at(t, s.ar, s.ac)?.let { (r0, c0) ->
                    startCellEdit(CellRef(s.block, r0, c0)) } }
            KeyEvent.VK_ESCAPE -> { cellSel = null; selObj = s.block; canvas.repaint(); onStatus?.invoke() }
            KeyEvent.VK_M -> cellSelKeyLater { tableMerge() }
            KeyEvent.VK_S -> cellSelKeyLater { tableSplit() }
            KeyEvent.VK_ENTER, KeyEvent.VK_F2 -> { TableOps.at(t, s.ar, s.ac)?.let { (r0, c0) ->
                    startCellEdit(CellRef(s.block, r0, c0), selectAll = true) } }
            KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE -> tableOp { t2, r -> TableOps.clear(t2, r) }
            // Bare modifier presses are consumed so the selection survives them, but they must not
            // block the next typed character.
            KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT -> { swallowTyped = false; return true }
            KeyEvent.VK_META, KeyEvent.VK_WINDOWS -> { swallowTyped = false; return true }
            KeyEvent.VK_H -> cellSelKeyLater { tableSameHeight() }
            KeyEvent.VK_W -> cellSelKeyLater { tableSameWidth() }
            else -> { swallowTyped = false; return false }
        }
        return true
    }

    /**
     * 표 칸이 선택돼 있을 때 그 칸을 편집 상태로 열고 글자를 넣는다.
     * 처리했으면 true.
     */
    private fun typeIntoSelectedCell(s: String): Boolean {
        // Only the block and the anchor corner (ar, ac) are taken from the selection.
        val (b, r0, c0) = (this@EditorView.cellSel ?: return false)
        val (r, i) = TableOps.at(tableOf(b) ?: return false, r0, c0) ?: return false
        startCellEdit(CellRef(b, r, i))
        // The key still counts as handled if no editor opened.
        val ed = cellEd ?: return true
        // The typed text replaces the whole cell content, as when typing over a selected cell.
        ed.area.selectAll()
        ed.area.replaceSelection(s)
        return true
    }

    /** 표 칸이 선택돼 있을 때의 IME 입력 — 자모는 표 동작으로, 그 밖의 글자는 선택 칸에
     *  입력한다. 처리했으면 true. */
    private fun cellSelIme(text: String): Boolean {
        if (cellSel == null || text.isEmpty()) return false
        // Only the first character decides; for example, 'ㅡ' (the M key on a Korean layout) merges
        // instead of being typed, and the action runs later on the event queue.
        val c = text.first()
        // 한글 자판의 S/W/H/M 키 자모 = 해당 동작
        when (c) {
            'ㅗ' -> SwingUtilities.invokeLater { tableSameHeight() }
            'ㅈ' -> SwingUtilities.invokeLater { tableSameWidth() }
            'ㄴ' -> SwingUtilities.invokeLater { tableSplit() }
            'ㅡ' -> SwingUtilities.invokeLater { tableMerge() }
            else -> { typeIntoSelectedCell(text); return true }
        }
        return true
    }

    // 표 구조 작업의 대상 — 칸 선택 > 편집 중인 칸 > 선택/포커스된 표 전체.
    private fun tableTarget(): Pair<Int, TableOps.R>? {
        // The order of checks below sets the target's priority.
        selRange()?.let { return it }
        cellEd?.let { e ->
            val t = tableOf(e.ref.block) ?: return null
            // An editor whose cell no longer resolves yields no target instead of falling through
            // to the whole table.
            cellOf(e.ref) ?: return null
            return e.ref.block to TableOps.rangeOf(t, e.ref.row, e.ref.idx)
        }
        selObj?.let { b -> tableOf(b)?.let { return b to TableOps.whole(it) } }
        nearTable()?.let { b -> tableOf(b)?.let { return b to TableOps.whole(it) } }
        return null
    }

    val hasTableTarget: Boolean get() = tableTarget() != null

    /** 표 작업 대상이 되는 표 블록의 번호(없으면 null). */
    fun tableBlock(): Int? = tableTarget()?.first

    private fun tableOp(f: (Block.Table, TableOps.R) -> Block.Table?): Boolean {
        // A read-only document reports the command as handled without changing anything.
        if (!editable()) return true
        val (b, r) = tableTarget() ?: return false
        // Status callbacks stay off while tableOpRun runs, and the finally block restores them and
        // fires a single update.
        val st = onStatus; onStatus = null   // 작업 중에는 상태 알림을 멈춘다
        return try { tableOpRun(b, r, f) }
        finally { onStatus = st; st?.invoke() }
    }
    private fun tableOpRun(b: Int, r: TableOps.R, f: (Block.Table, TableOps.R) -> Block.Table?): Boolean {
        opBlock = b
        val wasEd = cellEd?.ref
        val wasSel = cellSel
        val wasObj = selObj
        val pos = cellEd?.area?.caretPosition
        // The editor is closed with keep = true before the table is read, so its pending text is
        // part of the table the transform receives.
        if (cellEd != null) endCellEdit(keep = true)
        val t = tableOf(b) ?: return false
        val nt = f(t, r)
        // The transform returns null only for tableDelete.
        if (nt == null) {   // 표 통째 삭제
            cellSel = null; deleteObject(b); onStatus?.invoke(); return true
        }
        // The checkpoint and change notice happen only when the transform returned a different
        // table; the block's images and inherited properties are carried into the new block.
        if (nt != t) {
            checkpoint()
            doc.blocks[b] = EObject(nt, (doc.blocks[b] as EObject).images).inherit(doc.blocks[b] as EBlock)
            changed()
        }
        // 작업 전 선택/편집 상태를 새 표 좌표로 옮긴다.
        val cCount = TableTools.colCount(nt)
        if (wasSel != null) {
            // Rows are mapped with nearRow and columns are clamped to the new count; for example,
            // after column 2 of 3 is deleted, c0 = 2 becomes 1.
            val s = CellSel(b, TableOps.nearRow(nt, r.r0), (r.c0).coerceIn(0, cCount - 1),
                TableOps.nearRow(nt, r.r1), (r.c1).coerceIn(0, cCount - 1))
            // 범위가 한 칸(병합 칸)으로 줄었으면 선택도 그 한 칸으로 좁힌다.
            val grown = if (r.rows * r.cols > 1)
                TableOps.expand(nt, TableOps.R(s.ar, s.ac, s.br, s.bc))
            else null
            cellSel = if (grown != null && grown.rows * grown.cols == 1)
                s.copy(br = s.ar, bc = s.ac) else s
        } else if (wasEd != null) {
            // The caret position is restored only if the table did not change; otherwise the
            // reopened cell is fully selected.
            TableOps.at(nt, TableOps.nearRow(nt, r.r0), (r.c0).coerceIn(0, cCount - 1))?.let { (nr, ci) ->
                startCellEdit(CellRef(b, nr, ci), selectAll = true, keepPos = pos.takeIf { nt == t }) }
        } else if (wasObj != null) {
            selObj = b   // 표 전체 선택 유지
        }
        canvas.repaint(); bar.sync(); onStatus?.invoke()
        return true
    }
    private val cw: Float get() = pgOfBlock(
        if (opBlock >= 0) opBlock else (selObj ?: (cellSel?.block ?: caret.block))
    ).contentWidth

    /** 칸 합치기 — 선택된 칸들을 한 칸으로. */
    fun tableMerge() = tableOp { t, r ->
        if (r.rows * r.cols <= 1) t else TableOps.merge(t, r, cw)
    }

    /** 칸 나누기 — 병합된 칸은 원복, 병합 안 된 칸은 줄/칸 수를 물어 여러 칸으로 나눈다. */
    fun tableSplit(): Boolean {
        val (b, r0) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        // A range that holds merged cells is simply unmerged, and no dialog is shown.
        if (TableOps.hasMerged(t, r0)) return tableOp { t2, r -> TableOps.split(t2, r, cw) }
        val (rs, cs) = splitDialog() ?: return true   // 취소
        // One row by one column would change nothing, so no command is run.
        if (rs <= 1 && cs <= 1) return true
        return tableOp { t2, r -> TableOps.splitInto(t2, r, rs, cs, cw) }
    }

    private fun splitDialog(): Pair<Int, Int>? {
        // Both spinners allow 1 to 20; the default splits into one row and two columns.
        val rs = JSpinner(SpinnerNumberModel(1, 1, 20, 1))
        val cs = JSpinner(SpinnerNumberModel(2, 1, 20, 1))
        val p = JPanel(GridLayout(2, 2, 10, 8)).apply { isOpaque = false; border = EmptyBorder(4, 2, 4, 2) }
        p.add(JLabel(tr("줄 수")).also { it.font = Moa.ui(13f) }); p.add(rs)
        p.add(JLabel(tr("칸 수")).also { it.font = Moa.ui(13f) }); p.add(cs)
        val ok = JOptionPane.showConfirmDialog(root, p, tr("칸 나누기"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        // After the modal dialog closes, focus returns to the open cell editor or, if there is
        // none, to the canvas.
        SwingUtilities.invokeLater { (cellEd?.area ?: canvas).requestFocusInWindow() }
        return if (ok == JOptionPane.OK_OPTION) (rs.value as Int) to (cs.value as Int) else null
    }
    /**
     * Inserting below goes after r1 and inserting above goes at r0; the column form uses c1 + 1
     * and c0 the same way.
     */
    fun tableInsertRow(below: Boolean) = tableOp { t, r -> TableOps.insertRow(t, if (below) r.r1 + 1 else r.r0, selOrEmpty(r)) }
    fun tableInsertCol(right: Boolean) = tableOp { t, r -> TableOps.insertCol(t, if (right) r.c1 + 1 else r.c0, selOrEmpty(r)) }
    fun tableDeleteRows() = tableOp { t, r -> TableOps.deleteRows(t, r) }
    fun tableDeleteCols() = tableOp { t, r -> TableOps.deleteCols(t, r) }
    fun tableDelete() = tableOp { t, _ -> null }
    fun tableBorders(mode: TableOps.Edge) = tableOp { t, r -> TableTools.setBorders(t, r.r0, r.c0, r.r1, r.c1, mode) }
    /** 배경색 지정(null=없음). */
    fun tableBackground(c: Color?) = tableOp { t, r ->
        TableTools.setProps(t, r.r0, r.c0, r.r1, r.c1) { it.copy(bg = c) } }
    fun tableVAlign(v: VAlign) = tableOp { t, r ->
        TableTools.setProps(t, r.r0, r.c0, r.r1, r.c1) { it.copy(vAlign = v) } }
    fun tableHAlign(a: Align) = tableOp { t, r ->
        val t2 = TableTools.setProps(t, r.r0, r.c0, r.r1, r.c1) { it.copy(hAlign = a) }
        TableTools.setAlign(t2, r.r0, r.c0, r.r1, r.c1, a)   // 문단 정렬도 함께
    }

    /** 선택 칸의 글자 모양을 바꾼다. */
    fun tableStyle(s: TableOps.Style) = tableOp { t, r -> TableTools.setStyle(t, r.r0, r.c0, r.r1, r.c1, s) }

    /** 제목행 지정/해제 토글 — 선택 범위의 모든 행이 이미 제목행이면 해제, 아니면 지정. */
    fun tableToggleHeader() = tableOp { t, r ->
        val all = (r.r0..r.r1).all { val rw = t.rows.getOrNull(it); rw == null || rw.isHeader }
        // Rows past the end of the table count as header rows in this test, and the flag is then
        // set to the opposite of the result for every row in r0..r1.
        TableTools.setHeader(t, r.r0, r.r1, !all)
    }
    val tableHeaderOn: Boolean get() {
        val (b, _) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        // Only the first row is checked, whatever range is selected.
        return t.rows.firstOrNull()?.isHeader == true
    }

    /** 선택 칸의 열 폭을 똑같이. */
    fun tableSameWidth() = tableOp { t, r ->
        val (xs, _) = tableGrid(opBlock) ?: return@tableOp t
        TableTools.equalizeCols(t, r.c0, r.c1, TableTools.equalFractions(xs, r.c0, r.c1))
    }

    /** 선택 칸의 행 높이를 똑같이. */
    fun tableSameHeight(): Boolean {
        val (b, _) = tableTarget() ?: return false
        val ys = tableGrid(b)?.second ?: return true
        // Heights are measured from the grid before the command runs; for example, ys = [0, 20,
        // 50] gives hs = [20, 30].
        val hs = FloatArray(ys.size - 1) { ys[it + 1] - ys[it] }
        return tableOp { t, r -> TableTools.equalizeRows(t, r.r0, r.r1, hs) }
    }

}
