/*
 * Table editing on the editor canvas: a right-click cell menu, character and paragraph formatting
 * over a cell selection, and mouse resizing through eight frame handles. Resizing runs in order:
 * tableHandleAt finds a handle under the pointer, startTblDrag snapshots the frame, column widths
 * and row heights into tblDrag, tblRect computes the live frame that paintTblGuide draws, and
 * finishTblDrag scales the snapshot into the table block. handleTable picks the table that shows
 * handles, and both paintHandles and tableHandleAt go through it.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.Point
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import kotlin.math.abs

class EditorView : DocView {
    private val canvas: JComponent
    private var doc: EDoc
    override var onStatus: (() -> Unit)? = null

    /**
     * Block index of the selected object. handleTable uses it only when that block is a table.
     */
    private var selObj: Int? = null

    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null
    /**
     * Resize state, null when no drag is in progress. The guide is drawn only once its on flag is
     * set.
     */
    private var tblDrag: TblDrag? = null

    private fun selApplyChar(change: (CharFmt) -> CharFmt) {
        tableOp { t, r -> selApplyCharLambda(this, change, t, r) }
    }

    private fun selStyles(): List<CharStyle> {
        // Returns an empty list when there is no cell selection or the block is not a table. Only
        // Text inlines inside Paragraph blocks of the selected cells are collected.
        val (b, x) = selRange() ?: return emptyList()
        val t = tableOf(b) ?: return emptyList()
        val out = ArrayList<CharStyle>()
        for ((r, row) in t.rows.withIndex()) for (c in row.cells) {
            if (!x.has(r, c.col)) continue
            for (blk in c.blocks) if (blk is Block.Paragraph) out += blk.inlines.filterIsInstance<Inline.Text>().map { it.style }
        }
        return out
    }

    private fun selApplyPara(change: (ParaFmt) -> ParaFmt) {
        tableOp { t, r -> selApplyParaLambda(this, change, t, r) }
    }

    private fun cellMenu(pt: Point) {
        val ref = cellAt(pt, true) ?: return
        val (r, c) = gridOf(ref) ?: return
        // 우클릭 셀이 선택 밖이면 그 셀만 선택으로 바꾼다(명령 대상이 눈에 보이게)
        val inSel = selRange()?.let { (b, x) -> b == ref.block && x.has(r, c) } == true
        // A right-click on the cell being edited leaves that edit open, even when the cell is
        // outside the selection.
        if (!inSel && cellEd?.ref != ref) {
            endCellEdit(true)
            cellSel = CellSel(ref.block, r, c, r, c)
            canvas.requestFocusInWindow(); canvas.repaint(); onStatus?.invoke()
        }
        val pop = MPopup()
        pop.addItem("칸 합치기", mne = "M") { tableMerge() }
        pop.addItem("칸 나누기…", mne = "S") { tableSplit() }
        pop.addSep()
        pop.addItem("위에 줄 넣기") { tableInsertRow(false) }
        pop.addItem("아래에 줄 넣기") { tableInsertRow(true) }
        pop.addItem("왼쪽에 칸 넣기") { tableInsertCol(false) }
        pop.addItem("오른쪽에 칸 넣기") { tableInsertCol(true) }
        pop.addSep()
        pop.addItem("줄 지우기") { tableDeleteRows() }
        pop.addItem("칸 지우기") { tableDeleteCols() }
        pop.addSep()
        pop.addItem("칸 너비를 같게", mne = "W") { tableSameWidth() }
        pop.addItem("칸 높이를 같게", mne = "H") { tableSameHeight() }
        pop.addItem("표 고치기 창…") { editTable(ref.block) }
        pop.show(canvas, pt.x, pt.y)
    }

    // ── 선택 표 외곽 핸들 + 마우스 리사이즈 ──
    /** 핸들을 낼·당길 표 — 선택된 표 개체, 칸 선택, 칸 편집 순으로 찾는다 */
    private fun handleTable(): Int? {
        selObj?.let { if (tableOf(it) != null) return it }
        cellSel?.let { return it.block }
        return cellEd?.ref?.block
    }

    private fun tableFrame(b: Int): Rectangle2D.Float? {
        val ob = objBoxOf(b) ?: return null
        // With no grid, the frame comes from objSpan and the box height minus 4. With a grid, it
        // runs from the first to the last grid line on each axis.
        val g = tableGrid(b)
            ?: objSpan(ob).let { (a, z) ->
                return Rectangle2D.Float(ob.x + a, ob.top, z - a, ob.height - 4f)
            }
        val (xs, ys) = g
        return Rectangle2D.Float(ob.x + xs.first(), ob.top + ys.first(), xs.last() - xs.first(), ys.last() - ys.first())
    }

    /** 프레임의 8핸들 페이지좌표 — 이 순서가 TblDrag.h 의 핸들 번호 */
    private fun handlePts(r: Rectangle2D.Float): List<Point2D.Float> {
        val xs = listOf(r.x, r.x + r.width / 2, r.x + r.width)
        val ys = listOf(r.y, r.y + r.height / 2, r.y + r.height)
        // Numbering goes clockwise from the top-left corner: 0 top-left, 1 top-middle, 2
        // top-right, 3 right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7
        // left-middle. tblRect and handleCursor depend on these numbers.
        return listOf(xs[0] to ys[0], xs[1] to ys[0], xs[2] to ys[0], xs[2] to ys[1],
            xs[2] to ys[2], xs[1] to ys[2], xs[0] to ys[2], xs[0] to ys[1])
            .map { (hx, hy) -> Point2D.Float(hx, hy) }
    }

    private fun tableHandleAt(pt: Point): Pair<Int, Int>? {
        val b = handleTable() ?: return null
        val ob = objBoxOf(b) ?: return null
        val (pi, x, y) = pagePt(pt)
        if (pi != ob.page) return null
        val r = tableFrame(b) ?: return null
        // The tolerance stays at 5 screen pixels at any zoom. For example, at scale 2 it is 2.5
        // page units on each side of the handle centre.
        val tol = 5f / scale
        handlePts(r).forEachIndexed { i, p ->
            if (abs(x - p.x) <= tol && abs(y - p.y) <= tol) return b to i
        }
        return null
    }

    private fun paintHandles(g: Graphics2D, ob: ObjBox) {
        val b = ob.block
        if (b != handleTable()) return          // 선택(편집 대상)된 표에만
        val r = tableFrame(ob.block) ?: return
        val d = 6f / scale
        g.stroke = BasicStroke(1f / scale)
        for (p in handlePts(r)) {
            val hr = Rectangle2D.Float(p.x - d / 2, p.y - d / 2, d, d)
            g.color = Color.WHITE; g.fill(hr)
            g.color = Moa.accent; g.draw(hr)
        }
    }

    private fun startTblDrag(b: Int, h: Int, pt: Point) {
        if (!editable()) return
        val r = tableFrame(b) ?: return
        val (_, w) = tableGeom(b) ?: return
        val ys = tableGrid(b)?.second
        val ob = objBoxOf(b) ?: return
        // Pending input is committed and any cell edit is closed before the drag starts.
        commitComposition()
        if (cellEd != null) endCellEdit(true)
        val (_, x, y) = pagePt(pt)
        // 세로: 시작 시점의 행 높이들
        val rowH = if (ys != null) FloatArray(ys.size - 1) { i -> (ys[i + 1] - ys[i]) } else FloatArray(0)
        tblDrag = TblDrag(b, h, x, y, ob.page, r.x, r.y, r.width, r.height, w, rowH)
    }

    /** 라이브 프레임 — 닿은 변만 움직이고 반대편은 고정.
     *  최소 폭 = 열 수 × 12pt. 세로도 같은 말 — 행 수 × 6pt. */
    private fun tblRect(d: TblDrag): Rectangle2D.Float {
        val dx = d.cx - d.sx; val dy = d.cy - d.sy
        val minW = 12f * d.widths.size
        val minH = 6f * maxOf(1, d.rowH.size)
        val pg = pgOfBlock(d.block)
        var x = d.left; var w = d.w; var top = d.top; var hgt = d.hgt
        // Handles 2, 3 and 4 move only the right edge. Width is clamped between the column minimum
        // and the right margin, so 3 columns give a minimum of 36.
        if (d.h == 2 || d.h == 3 || d.h == 4) w = (d.w + dx).coerceIn(minW, pg.widthPt - pg.marginRight - d.left)
        if (d.h == 0 || d.h == 6 || d.h == 7) {
            val right = d.left + d.w
            // Handles 0, 6 and 7 move the left edge and keep the right edge fixed, stopping at the
            // left margin or at minW short of the right edge.
            x = (d.left + dx).coerceIn(pg.marginLeft, right - minW)
            w = right - x
        }
        // 세로도 반대편 변을 고정하고 민다
        if (d.h == 4 || d.h == 5 || d.h == 6) hgt = (d.hgt + dy).coerceAtLeast(minH)
        if (d.h == 0 || d.h == 1 || d.h == 2) {
            // The bottom edge stays fixed. For example, top 100, height 50 and dy 10 give height
            // 40 and top 110. Handles 1 and 5 leave the width alone, and 3 and 7 leave the height
            // alone.
            hgt = (d.hgt - dy).coerceAtLeast(minH)
            top = d.top + d.hgt - hgt
        }
        return Rectangle2D.Float(x, top, w, hgt)
    }

    private fun finishTblDrag(d: TblDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        // A drag that never turned on only repaints.
        if (!d.on) { canvas.repaint(); return }
        val r = tblRect(d)
        // All columns are scaled by the same factor. For example, widths 100 and 100 with the
        // frame going from 200 to 300 give 150 each.
        val kw = r.width / d.w
        val kh = r.height / d.hgt
        // Moves of 0.5 or less count as no change.
        val newW = abs(r.width - d.w) > 0.5f || abs(r.x - d.left) > 0.5f
        // 행 높이 적용은 행 수가 같을 때만(rowH 가 비면 건너뜀)
        val newH = abs(r.height - d.hgt) > 0.5f && d.rowH.size == t.rows.size
        if (!newW && !newH) { canvas.repaint(); return }
        checkpoint()
        var nt = t
        if (newW) nt = nt.copy(widths = d.widths.map { it * kw },
            x = (r.x - pgOfBlock(d.block).marginLeft).coerceAtLeast(0f), align = Align.LEFT)
        if (newH) nt = nt.copy(rows = nt.rows.mapIndexed { i, row -> row.copy(height = d.rowH[i] * kh) })
        doc.blocks[d.block] = EObject(nt, o.images).inherit(doc.blocks[d.block] as EBlock)
        changed(); canvas.repaint(); onStatus?.invoke()
    }

    private fun paintTblGuide(g: Graphics2D, pageIndex: Int) {
        val d = tblDrag ?: return
        if (!d.on || d.page != pageIndex) return
        g.color = Moa.accent
        g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
        g.draw(tblRect(d))
    }

    // 핸들 번호 → 크기 조절 커서(맞은편 핸들은 같은 모양)
    private fun handleCursor(h: Int) = when (h) {
        0, 4 -> Cursor.NW_RESIZE_CURSOR
        1, 5 -> Cursor.N_RESIZE_CURSOR
        2, 6 -> Cursor.NE_RESIZE_CURSOR
        else -> Cursor.E_RESIZE_CURSOR
    }

    /**
     * Scans back from off to just after the previous space. Only ' ' counts as a break, and 0 is
     * returned at the start of the text.
     */
    private fun wordStartAt(p: EPara, off: Int): Int { var i = off; while (i > 0 && p.text[i - 1] != ' ') i--; return i }
}
