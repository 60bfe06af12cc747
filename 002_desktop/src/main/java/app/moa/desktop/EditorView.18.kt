/*
 * Applies formatting to selected table cells, builds the right-click cell menu and resizes a table
 * by dragging one of eight frame handles. A drag runs in this order. tableHandleAt finds the
 * handle under the pointer. startTblDrag snapshots the frame, column widths and row heights into
 * tblDrag. tblRect recomputes the clamped frame from the pointer offset, and paintTblGuide draws
 * that frame dashed. finishTblDrag scales the widths and row heights into a new table block. Which
 * table shows handles is decided from the shared selection state in selObj, cellSel and cellEd.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Point
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import kotlin.math.abs
import kotlin.math.max

class EditorView : DocView {
    /**
     * Must be assigned before any method here reads it, otherwise the lateinit access throws.
     */
    private lateinit var doc: EDoc
    /**
     * Invoked after selection or table changes so the status display can refresh.
     */
    override var onStatus: (() -> Unit)? = null
    private val canvas: JComponent

    /**
     * handleTable consults this state in the order selObj, cellSel, cellEd, and tblDrag is
     * non-null only while a handle drag is in progress.
     */
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null
    private var tblDrag: TblDrag? = null

    /**
     * Rewrites every text run in the selected cells, leaving non-paragraph blocks and non-text
     * inlines as they are.
     */
    private fun selApplyChar(change: (CharFmt) -> CharFmt) {
        tableOp { t, x ->
            var ci = 0
            val rows = t.rows.mapIndexed { ri, row ->
                row.copy(cells = row.cells.map { c ->
                    var dirty = false
                    val blocks = if (x.has(ri, c.col)) {
                        dirty = true
                        c.blocks.map { tb ->
                            if (tb is Block.Paragraph) tb.copy(inlines = tb.inlines.map { l ->
                                if (l is Inline.Text) {
                                    // Each run gets its own CharFmt built from its current style,
                                    // so the change is merged per run and the run's other
                                    // attributes survive.
                                    Inline.Text(l.text, applyToCharStyle(l.style, change(CharFmt(l.style, 0))))
                                } else l
                            }) else tb
                        }
                    } else c.blocks
                    // The cell under in-cell editing is copied even when it is outside the
                    // selection, so it becomes a new cell instance.
                    if (cellEd?.ref?.cell == ci) dirty = true
                    ci++
                    if (dirty) c.copy(blocks = blocks) else c
                })
            }
            t.copy(rows = rows)
        }
    }
    /**
     * Collects the style of every text run in the selected cells, and returns an empty list when
     * there is no selection or the block is not a table.
     */
    private fun selStyles(): List<CharStyle> {
        val (b, x) = selRange() ?: return emptyList()
        val t = tableOf(b) ?: return emptyList()
        return t.rows.flatMapIndexed { r, row ->
            row.cells.filter { x.has(r, it.col) }.flatMap { c ->
                c.blocks.filterIsInstance<Block.Paragraph>()
                    .flatMap { p ->
                        p.inlines.filterIsInstance<Inline.Text>().map { it.style }
                    }
            }
        }
    }
    private fun selApplyPara(change: (ParaFmt) -> ParaFmt) {
        tableOp { t, x ->
            var ci = 0
            val rows = t.rows.mapIndexed { ri, row ->
                row.copy(cells = row.cells.map { c ->
                    var dirty = false
                    // Unlike selApplyChar, applyPara receives every block in a selected cell, not
                    // only paragraphs.
                    val blocks = if (x.has(ri, c.col)) { dirty = true; c.blocks.map { tb -> applyPara(tb, change(tb.paraFmt())) } } else c.blocks
                    if (cellEd?.ref?.cell == ci) dirty = true
                    ci++
                    if (dirty) c.copy(blocks = blocks) else c
                })
            }
            t.copy(rows = rows)
        }
    }

    // ── 표 액션(병합/분할/줄·칸 추가제거/같게) ────────────
    // 셀 우클릭 메뉴: 병합/나누기 먼저.
    private fun cellMenu(pt: Point) {
        val ref = cellAt(pt, true) ?: return
        val (r, c) = gridOf(ref) ?: return
        // A click inside the current cell selection keeps that selection, so menu actions apply to
        // the whole range.
        val inSel = selRange()?.let { (b, x) -> b == ref.block && x.has(r, c) } ?: false
        if (!inSel) {
            // 보던 칸을 벗어나지 않게 — 같은 칸 안이면 선택기를 안 건드린다
            if (cellEd?.ref != ref) {
                // Ends the current cell edit with true before the selection is narrowed to the
                // clicked cell alone.
                endCellEdit(true)
                cellSel = CellSel(ref.block, r, c, r, c)
                canvas.requestFocusInWindow()
                canvas.repaint()
                onStatus?.invoke()
            }
        }
        // The actions run on whatever selection is current, which the code above resets to the
        // clicked cell when the click fell outside it.
        MPopup().apply {
            addItem("칸 합치기", accel = "M") { tableMerge() }
            addItem("칸 나누기…", accel = "S") { tableSplit() }
            addSep()
            addItem("위에 줄 넣기") { tableInsertRow(false) }
            addItem("아래에 줄 넣기") { tableInsertRow(true) }
            addItem("왼쪽에 칸 넣기") { tableInsertCol(false) }
            addItem("오른쪽에 칸 넣기") { tableInsertCol(true) }
            addSep()
            addItem("줄 지우기") { tableDeleteRows() }
            addItem("칸 지우기") { tableDeleteCols() }
            addSep()
            addItem("칸 너비를 같게", accel = "W") { tableSameWidth() }
            addItem("칸 높이를 같게", accel = "H") { tableSameHeight() }
            addItem("표 고치기 창…") { editTable(ref.block) }
        }.show(canvas, pt.x, pt.y)
    }

    // ── 표 드래그 크기조절(선택된 표의 손잡이를 직접 끈다) ──
    // 표 선택 중이거나 셀 선택·편집 중인 그 표 — 손잡이가 보이는 대상
    private fun handleTable(): Int? {
        // A selected object counts only if it is a table, and otherwise a cell selection or edit
        // decides.
        selObj?.let { if (tableOf(it) != null) return it }
        cellSel?.let { return it.block }
        cellEd?.ref?.let { return it.block }
        return null
    }
    // 선택된 표의 프레임(페이지 좌표) — 격자가 없으면 객체 폭으로.
    private fun tableFrame(b: Int): Rectangle2D.Float? {
        val ob = objBoxOf(b) ?: return null
        val (xs, ys) = tableGrid(b) ?: run {
            val (a, z) = objSpan(ob)
            // With no grid, the frame uses the object span and trims 4pt from the box height.
            return Rectangle2D.Float(ob.x + a, ob.top, z - a, ob.height - 4f)
        }
        // The grid line arrays are offsets inside the object box, so the first and last lines give
        // the outer frame.
        return Rectangle2D.Float(ob.x + xs.first(), ob.top + ys.first(), xs.last() - xs.first(), ys.last() - ys.first())
    }
    // 0 LT 1 T 2 RT 3 R 4 RB 5 B 6 LB 7 L — 가로/세로/대각이 되는 손잡이 8개
    private fun handlePts(r: Rectangle2D.Float): List<Point2D.Float> = listOf(
        Point2D.Float(r.x, r.y), Point2D.Float(r.x + r.width / 2, r.y), Point2D.Float(r.x + r.width, r.y),
        Point2D.Float(r.x + r.width, r.y + r.height / 2),
        Point2D.Float(r.x + r.width, r.y + r.height), Point2D.Float(r.x + r.width / 2, r.y + r.height),
        Point2D.Float(r.x, r.y + r.height), Point2D.Float(r.x, r.y + r.height / 2))
    private fun tableHandleAt(pt: Point): Pair<Int, Int>? {
        val b = handleTable() ?: return null
        val ob = objBoxOf(b) ?: return null
        val (pi, x, y) = pagePt(pt)
        if (pi != ob.page) return null
        val r = tableFrame(b) ?: return null
        // The tolerance is 5 screen pixels in page units: at scale 2 it is 2.5pt. The first handle
        // in index order wins.
        val tol = 5f / scale
        handlePts(r).forEachIndexed { i, p ->
            if (abs(x - p.x) <= tol && abs(y - p.y) <= tol) return b to i
        }
        return null
    }
    private fun paintHandles(g: Graphics2D, ob: ObjBox) {
        if (ob.block != handleTable()) return
        val r = tableFrame(ob.block) ?: return
        // Size and stroke are divided by scale so the squares look the same on screen at any zoom.
        val s = 6f / scale
        g.stroke = BasicStroke(1f / scale)
        handlePts(r).forEach { p ->
            val q = Rectangle2D.Float(p.x - s / 2, p.y - s / 2, s, s)
            g.color = Color.WHITE
            g.fill(q)
            g.color = Moa.accent
            g.draw(q)
        }
    }
    private fun startTblDrag(b: Int, h: Int, pt: Point) {
        if (!editable()) return
        val r = tableFrame(b) ?: return
        val w = tableGeom(b)?.second ?: return
        val ys = tableGrid(b)?.second
        val ob = objBoxOf(b) ?: return
        commitComposition()
        if (cellEd != null) endCellEdit(true)
        val (_, x, y) = pagePt(pt)
        // Row heights come from consecutive grid lines: ys [0, 20, 50] gives [20, 30]. With no
        // grid the array is empty.
        tblDrag = TblDrag(b, h, x, y, ob.page, r.x, r.y, r.width, r.height, w,
            if (ys != null) FloatArray(ys.size - 1) { ys[it + 1] - ys[it] } else FloatArray(0))
    }
    // 드래그 중 프레임 — 칸당 최소폭 12pt, 줄당 최소높이 6pt 아래로 안 눌린다.
    private fun tblRect(d: TblDrag): Rectangle2D.Float {
        val dx = d.cx - d.sx; val dy = d.cy - d.sy
        // Three columns give minW 36pt, and max(1, …) keeps a 6pt floor when there are no row
        // heights.
        val minW = 12f * d.widths.size; val minH = 6f * max(1, d.rowH.size)
        val pg = pgOfBlock(d.block)
        var l = d.left; var w = d.w; var h = d.hgt
        if (d.h == 2 || d.h == 3 || d.h == 4) // 동쪽 — 오른쪽 여백을 안 넘게
            // Example: left 72, page width 595, right margin 72 caps the width at 451pt.
            w = (d.w + dx).coerceIn(minW, (pg.widthPt - pg.marginRight) - l)
        if (d.h == 0 || d.h == 6 || d.h == 7) { // 서쪽 — 오른변 고정, 왼쪽 여백 안으로
            val r = l + w; l = (l + dx).coerceIn(pg.marginLeft, r - minW); w = r - l
        }
        if (d.h == 4 || d.h == 5 || d.h == 6) h = (d.hgt + dy).coerceAtLeast(minH)
        if (d.h == 0 || d.h == 1 || d.h == 2) h = (d.hgt - dy).coerceAtLeast(minH)
        // North handles keep the bottom edge fixed: hgt 100 with dy -20 gives h 120 and a top 20pt
        // higher.
        return Rectangle2D.Float(l, if (d.h <= 2) d.top + d.hgt - h else d.top, w, h)
    }
    // 놓기 — 변한 축만 비례로 적용. 변경은 이력에 남긴다. 선택은 유지.
    private fun finishTblDrag(d: TblDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        if (!d.on) { canvas.repaint(); return }
        val r = tblRect(d)
        // kw and kh are the ratios applied below, so columns and rows keep their relative sizes.
        val kw = r.width / d.w; val kh = r.height / d.hgt
        val wChanged = abs(r.width - d.w) > 0.5f || abs(r.x - d.left) > 0.5f
        // Heights apply only when the snapshot had one height per table row.
        val hChanged = abs(r.height - d.hgt) > 0.5f && d.rowH.size == t.rows.size
        if (!wChanged && !hChanged) { canvas.repaint(); return }
        // The checkpoint is taken before any mutation so the resize can be undone as one step.
        checkpoint()
        var nt = t
        // Example: widths [100, 100] dragged from 200 to 300 wide gives kw 1.5 and [150, 150].
        // left becomes the offset from the left margin, never negative.
        if (wChanged) nt = nt.copy(
            widths = d.widths.map { it * kw },
            left = (r.x - pgOfBlock(d.block).marginLeft).coerceAtLeast(0f),
            align = Align.LEFT) // 가운데/오른쪽 정렬은 기준 x가 달라 어긋난다 — 왼쪽으로
        if (hChanged) nt = nt.copy(rows = nt.rows.mapIndexed { i, row -> row.copy(height = d.rowH[i] * kh) })
        // inherit is called with the old block, so the replacement takes over whatever the old
        // block carried.
        doc.blocks[d.block] = EObject(nt, o.images).inherit(doc.blocks[d.block])
        changed()
        canvas.repaint()
        onStatus?.invoke()
    }
    private fun paintTblGuide(g: Graphics2D, pageIndex: Int) {
        val d = tblDrag ?: return
        if (!d.on || d.page != pageIndex) return
        g.color = Moa.accent
        // A 4-on, 3-off dash separates the live guide from the solid table frame.
        g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
            floatArrayOf(4f, 3f), 0f)
        g.draw(tblRect(d))
    }

}
