/*
 * Handles table, page and footnote editing in the editor, and finds table cells on screen. Each
 * edit follows the same order: it first checks editable(), then ends any cell edit, then runs
 * commitComposition() and checkpoint(). Only then does it change doc.blocks, clear selObj and
 * cellSel, and finish with changed(). For hit-testing, tableGrid rebuilds a table's column edges
 * from tableGeom widths and its row edges from the horizontal lines drawn in the object's box.
 * cellRect and cellAt both work from that grid.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.Inline
import app.docviewer.api.TabStop
import app.docviewer.api.layout.DrawOp
import java.awt.Color
import java.awt.Point
import java.awt.geom.Rectangle2D
import javax.swing.JPanel
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class EditorView : DocView {
    private var doc = EDoc(bodyFont, Theme.contentColor)
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    private val root = JPanel()
    /**
     * Index into doc.blocks of the selected object. inTable counts it only when tableOf finds a
     * table at that index.
     */
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null

    var penWidth = 1f
    var penColor = 0

    /** 커서가 놓인 줄에서 표를 위·아래 두 표로 나눈다(사이에 빈 문단). */
    fun tableSplitTable(): Boolean {
        if (!editable()) return true
        val (b, x) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        // The rows before at go to the top table. For example, with 5 rows and at = 2, the top
        // table gets rows 0–1 and the bottom table gets rows 2–4.
        val at = x.r0
        if (at > 0 && at < t.rows.size) {
            // 위쪽 줄의 병합 칸이 나눌 자리 아래로 걸치는지
            val crosses = t.rows.take(at).withIndex().any { (ri, r) ->
                r.cells.any { ri + it.rowSpan > at }
            }
            if (crosses) {
                MDialog.info(root, "표 나누기",
                    "합친 칸이 나눌 자리를 걸쳐 있어요. 먼저 칸 나누기로 풀어 주세요.")
                return true
            }
            if (cellEd != null) endCellEdit(true)
            commitComposition()
            checkpoint()
            val o = doc.blocks[b] as EObject
            val top = t.copy(rows = t.rows.take(at))
            // Only the first row of the bottom table loses its header flag.
            val bottom = t.copy(rows = t.rows.drop(at).mapIndexed { i, r ->
                if (i == 0) r.copy(header = false) else r
            })
            // Only the top object takes inherit(o). The bottom one is built new with the same
            // images, and the empty paragraph sits between the two tables.
            doc.blocks[b] = EObject(top, o.images).inherit(o)
            doc.blocks.add(b + 1, EPara())
            doc.blocks.add(b + 2, EObject(bottom, o.images))
            selObj = null
            cellSel = null
            changed()
            return true
        }
        // Reached when the caret row is the first row or lies outside the table.
        MDialog.info(root, "표 나누기",
            "나눌 줄(둘째 줄부터)의 칸을 누르고 다시 해 주세요.")
        return true
    }

    /** 바로 아래(빈 문단 하나는 건너뜀) 칸 수가 같은 표를 이 표에 붙인다. */
    fun tableJoinTable(): Boolean {
        if (!editable()) return true
        val (b, _) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        var n = b + 1
        // Skips at most one empty paragraph. For example, with b = 3 and an empty paragraph at 4,
        // the table at 5 is checked.
        if ((doc.blocks.getOrNull(n) as? EPara)?.length == 0) n++
        val u = tableOf(n)
        if (u != null && TableTools.colCount(u) == TableTools.colCount(t)) {
            if (cellEd != null) endCellEdit(true)
            commitComposition()
            checkpoint()
            val o = doc.blocks[b] as EObject
            // Rows taken from the lower table lose their header flag so they join as body rows.
            doc.blocks[b] = EObject(t.copy(rows = t.rows + u.rows.map { it.copy(header = false) }), o.images)
                .inherit(o)
            // Removes blocks from the highest index down so earlier indices stay valid, and this
            // also deletes the skipped empty paragraph.
            for (k in n downTo b + 1) doc.blocks.removeAt(k)
            selObj = null
            cellSel = null
            // Removing blocks can leave the caret past the end, so it is moved to the start of the
            // last block.
            if (caret.block >= doc.blocks.size) caret = Pos(doc.blocks.size - 1, 0)
            anchor = caret
            changed()
            return true
        }
        MDialog.info(root, "표 붙이기",
            "바로 아래에 칸 수가 같은 표가 있어야 붙일 수 있어요.")
        return true
    }

    fun setTabs(tabs: List<TabStop>) {
        applyPara { it.copy(tabs = tabs) }
    }

    fun setPageBorder(b: Border?) {
        if (!editable()) return
        commitComposition()
        // setPage is called only when the border actually changes.
        if (curPageSetup.border != b) setPage(curPageSetup.copy(border = b))
    }

    /** 쪽 배경 그림. 바이트 해시로 이미지 id 를 만들어 문서 이미지 캐시에 넣는다. null = 배경 없음. */
    fun setPageBackground(bytes: ByteArray?) {
        if (!editable()) return
        commitComposition()
        // The same bytes always give the same hash-based id, so setting the same picture again
        // reuses the same cache key.
        val id = bytes?.let { "moa-bg-" + Integer.toHexString(it.contentHashCode()) }
        if (bytes != null) {
            // Reuses an existing CachedImages; otherwise it wraps the current images once.
            val cached = doc.images as? CachedImages
            if (cached != null) cached.put(id!!, bytes)
            else doc.images = CachedImages(doc.images).also { it.put(id!!, bytes) }
        }
        // When bytes is null, id is null, which clears the background.
        val pg = curPageSetup.copy(background = id)
        setPage(pg)
    }

    private fun editNote(id: String) {
        if (!editable()) return
        val old = doc.notes[id] ?: emptyList()
        val shown = blocksText(old)
        val t = textDialog("각주", shown.trimStart(), false) ?: return
        // An unchanged note returns early, before any checkpoint.
        if (t == shown.trimStart()) return
        commitComposition()
        checkpoint()
        // An empty result is replaced by one empty paragraph, so a note always keeps at least one
        // block.
        val nb = textBlocks(" " + t.trimStart(), old, hfBase).ifEmpty {
            listOf(Block.Paragraph(listOf(Inline.Text("", hfBase))))
        }
        doc.notes = doc.notes + (id to nb)
        changed()
    }

    val inTable: Boolean
        get() = cellEd != null || cellSel != null || selObj?.let { tableOf(it) } != null

    private fun tableOf(b: Int): Block.Table? =
        (doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Table

    /** 표의 열 경계 x(개체 기준)와 그려진 가로선에서 모은 행 경계 y. 행 수와 안 맞으면 null. */
    private fun tableGrid(b: Int): Pair<FloatArray, FloatArray>? {
        val t = tableOf(b) ?: return null
        val ob = objBoxOf(b) ?: return null
        val (x0, w) = tableGeom(b) ?: return null
        val xs = FloatArray(w.size + 1).also {
            it[0] = x0
            for (i in w.indices) it[i + 1] = it[i] + w[i]
        }
        // Lines shorter than the narrowest column (allowing a 0.6 tolerance) are not row edges.
        val minW = (w.minOrNull() ?: 0f) - 0.6f
        fun onEdge(xs: FloatArray, x: Float) = xs.any { abs(it - x) < 0.6f }
        val ys = ArrayList<Float>()
        for (op in ob.ops) {
            // A line counts only if it is horizontal (y equals y2) and both of its ends fall
            // within 0.6 of a column edge.
            if (op is DrawOp.Line && abs(op.y - op.y2) < 0.01f && abs(op.x2 - op.x1) >= minW &&
                onEdge(xs, min(op.x1, op.x2)) && onEdge(xs, max(op.x1, op.x2))) {
                // Lines within 0.6 of an edge already found are treated as the same edge.
                if (ys.none { abs(it - op.y) < 0.6f }) ys.add(op.y)
            }
        }
        ys.sort()
        // A table with 3 rows must give exactly 4 row edges; any other count returns null.
        if (ys.size != t.rows.size + 1) return null
        return xs to ys.toFloatArray()
    }

    private fun cellRect(ref: CellRef): Rectangle2D.Float? {
        val t = tableOf(ref.block) ?: return null
        val (xs, ys) = tableGrid(ref.block) ?: return null
        val ob = objBoxOf(ref.block) ?: return null
        val c = t.rows.getOrNull(ref.row)?.cells?.getOrNull(ref.idx) ?: return null
        // Clamping keeps the span at least one column wide and inside the grid, even if col or
        // colSpan overrun it.
        val c0 = c.col.coerceIn(0, xs.size - 2)
        val c1 = (c.col + c.colSpan).coerceIn(c0 + 1, xs.size - 1)
        val r1 = (ref.row + c.rowSpan).coerceAtMost(ys.size - 1)
        return Rectangle2D.Float(ob.x + xs[c0], ob.top + ys[ref.row], xs[c1] - xs[c0], ys[r1] - ys[ref.row])
    }

    /** 화면 점 아래의 표 칸. 테두리 근처(3px)는 칸이 아니다. any=false 면 글자만 든 칸만. */
    private fun cellAt(pt: Point, any: Boolean = false): CellRef? {
        val b = objectAt(pt) ?: return null
        val t = tableOf(b) ?: return null
        val (xs, ys) = tableGrid(b) ?: return null
        val ob = objBoxOf(b) ?: return null
        val (pi, px, py) = pagePt(pt)
        if (pi != ob.page) return null
        val x = px - ob.x
        val y = py - ob.top
        // The 3-pixel screen margin is converted to page units; at scale 2 it becomes 1.5.
        val tol = 3f / scale
        if (x < xs.first() + tol || x > xs.last() - tol || y < ys.first() + tol || y > ys.last() - tol) return null
        // The column chosen is the first one whose right edge lies past x.
        val col = (0 until xs.size - 1).firstOrNull { x < xs[it + 1] } ?: return null
        val row = (0 until ys.size - 1).firstOrNull { y < ys[it + 1] } ?: return null
        val (r, i) = TableOps.at(t, row, col) ?: return null
        // When any is false, cells that are not textOnly are rejected.
        return if (!any && !TableTools.textOnly(t.rows[r].cells[i])) null else CellRef(b, r, i)
    }

    /** 표 개체 위이되 어느 칸에도 안 닿는 점(테두리) → 표 블록 인덱스. */
    private fun tableBorderAt(pt: Point): Int? {
        val b = objectAt(pt) ?: return null
        if (tableOf(b) == null) return null
        // A point within the margin of a grid line lands on the table object but finds no cell.
        return if (cellAt(pt, true) == null) b else null
    }

    /** 0 = 기본색. 알파가 0 이면 불투명으로 본다. */
    private fun argb(c: Int, def: Color): Color =
        if (c == 0) def else Color(if (c ushr 24 == 0) c or 0xff000000.toInt() else c, true)
}
