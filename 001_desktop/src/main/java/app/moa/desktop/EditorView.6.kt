/*
 * Edits headers, footers and footnotes through a text dialog, maps page points to table cells, and
 * turns character and paragraph styles into Swing attribute sets. For a header or footer, it first
 * decides which variant applies to the page: the section's first-page one, then even or odd, then
 * the plain one. It then patches the last matching hfChanges entry in the section, or else writes
 * a new section meta. Both edit paths call commitComposition and checkpoint before touching doc,
 * and end with changed(). Table hit-testing runs tableOf → tableGrid → cellRect/cellAt; the grid's
 * row edges come from the drawn horizontal lines.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import app.docviewer.api.layout.DrawOp
import java.awt.Color
import java.awt.Point
import java.awt.geom.Rectangle2D
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import kotlin.math.roundToInt

/**
 * 편집 모드 뷰.
 */
class EditorView : DocView {
    /**
     * lateinit, so these must be assigned before any method here runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var doc: EDoc
    private lateinit var lay: DocLayout
    private lateinit var painter: DocPainter

    /** 선택된 개체의 블록 번호. */
    private var selObj: Int? = null

    /** 편집 중인 셀. */
    private var cellEd: CellEd? = null

    /** 선택된 셀 범위. */
    private var cellSel: CellSel? = null

    /** 펜 굵기와 색. */
    var penWidth: Float = 0f
    var penColor: Int = 0


    /**
     * Keys under which attrsFor and paraAttrs attach the source CharStyle/ParaStyle objects to the
     * Swing attribute set.
     */
    private val MOA_ST = "moaSt"
    private val MOA_PS = "moaPs"
    fun editHeaderFooter(header: Boolean, pageIndex: Int = currentPage - 1) {
        if (!editable()) return
        // An out-of-range index falls back to the first page, and a document with no pages
        // returns.
        val pg = lay.pages.getOrNull(pageIndex) ?: lay.pages.firstOrNull() ?: return
        val meta = painter.metaOf(doc, pg)
        val page = pg.index + 1
        // 어느 쪽을 고치는지: 구역 첫쪽 지정(머리/꼬리말1) → 홀·짝 지정 → 기본 본문 순.
        val firstUse = pg.firstInSec &&
            (if (header) meta.headerFirst else meta.footerFirst) != null
        val evenUse = if (header) meta.headerEven != null else meta.footerEven != null
        // Only true when no first-page variant is used, an even variant exists and the 1-based
        // page is even, e.g. page 4 with headerEven set.
        val even = !firstUse && evenUse && page % 2 == 0
        val old = if (header) meta.headerFor(page, pg.firstInSec)
                  else meta.footerFor(page, pg.firstInSec)
        val title = (if (header) "머리말" else "꼬리말") + when {
            firstUse -> " (구역 첫 쪽)"; evenUse -> if (even) " (짝수 쪽)" else " (홀수 쪽)"; else -> ""
        }
        // A null result means the dialog was cancelled.
        val t = textDialog(title, blocksText(old), pageButtons = true) ?: return
        val nb = textBlocks(t, old, hfBase)
        // Unchanged text returns before checkpoint, so no empty undo step is recorded.
        if (nb == old) return
        commitComposition(); checkpoint()
        // 구역 안에서 이 쪽에 걸리는 마지막 머리말/꼬리말 변경을 찾아 그 글을 바꾼다.
        val last = (pg.lines.map { it.block } + pg.objs.map { it.block }).maxOrNull() ?: -1
        val secStart = doc.secStartOf(last.coerceAtLeast(0)).coerceAtLeast(0)
        var patched = false
        // The first-page variant is never patched through hfChanges; it goes straight to the
        // section meta below.
        if (!firstUse) {
            var b = last
            // Walks backward, so the first hit is the latest change in effect here. apply 0
            // matches every page and apply 1 even pages; any other value matches odd pages, e.g.
            // page 3 with apply 1 gives true == false and is skipped.
            while (b >= secStart) {
                val ed = doc.blocks.getOrNull(b)
                val hs = ed?.hfChanges?.indexOfLast {
                    it.header == header && (it.apply == 0 || (it.apply == 1) == (page % 2 == 0))
                } ?: -1
                if (hs >= 0) {
                    val list = ed!!.hfChanges!!.toMutableList()
                    val keep = list[hs]; list[hs] = SecMeta.Hf(keep.header, nb, keep.apply)
                    when (ed) { is EPara -> ed.hfChanges = list
                        is EObject -> doc.blocks[b] = EObject(ed.block, ed.images).also {
                            it.sec = ed.sec; it.hide = ed.hide; it.hfChanges = list } }
                    patched = true; break
                }
                b--
            }
        }
        if (!patched) {
            // 찾지 못하면 구역 설정에 새로 지정한다.
            val cur = pg.sec ?: doc.meta0
            // When no even variant exists, even is false, so the odd field is written for every
            // page.
            val sm = if (header && firstUse) cur.copy(headerFirst = nb)
                else if (!header && firstUse) cur.copy(footerFirst = nb)
                else if (header && even) cur.copy(headerEven = nb)
                else if (header) cur.copy(headerOdd = nb)
                else if (even) cur.copy(footerEven = nb) else cur.copy(footerOdd = nb)
            val owner = pg.sec
            if (owner != null) {
                // Identity (===) finds the block that owns this exact section meta object.
                val secBlock = doc.blocks.indexOfFirst { it.sec === owner }
                if (secBlock >= 0) {
                    when (val ed = doc.blocks[secBlock]) {
                        is EPara -> ed.sec = sm
                        is EObject -> doc.blocks[secBlock] = EObject(ed.block, ed.images).also {
                            it.sec = sm; it.hide = ed.hide; it.hfChanges = ed.hfChanges }
                    }
                }
            } else doc.meta0 = sm
        }
        painter.clearHf()
        changed()
    }

    /** 각주 글 편집 — 주석 번호 뒤에 붙는 글. */
    private fun editNote(id: String) {
        if (!editable()) return
        val old = doc.notes[id] ?: emptyList()
        // The space is prepended on save, while the dialog shows the text trimmed, so the space
        // never reaches the user.
        val head = " "   // 주석 번호 뒤의 빈칸.
        val shown = blocksText(old).trimStart()
        val t = textDialog("각주", shown, pageButtons = false) ?: return
        if (t == shown.trimStart()) return
        commitComposition(); checkpoint()
        // An empty result becomes one empty paragraph in hfBase, so a note always keeps at least
        // one block.
        val nb = textBlocks(head + t.trimStart(), old, hfBase).ifEmpty {
            listOf(Block.Paragraph(listOf(Inline.Text("", hfBase))))
        }
        // Builds a new map instead of mutating notes.
        doc.notes = doc.notes + (id to nb)
        changed()
    }

    /**
     * True while a cell is edited, a cell range is selected, or the selected object is a table.
     */
    val inTable: Boolean get() = cellEd != null || cellSel != null || selObj?.let { tableOf(it) } != null

    private fun tableOf(b: Int): Block.Table? = (doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Table

    /** 표의 열 경계(x)는 [tableGeom]에서, 행 경계(y)는 그려진 가로 선에서 구한다. */
    private fun tableGrid(b: Int): Pair<FloatArray, FloatArray>? {
        val t = tableOf(b) ?: return null
        val box = objBoxOf(b) ?: return null
        val (x0, ws) = tableGeom(b) ?: return null
        // Running sum of column widths, e.g. x0=10 and ws=[20,30] give xs=[10,30,60].
        val xs = FloatArray(ws.size + 1).also { xa ->
            xa[0] = x0; for (c in ws.indices) xa[c + 1] = xa[c] + ws[c] }
        // 양 끝이 열 경계에 닿는 가로 선 = 행 경계. 같은 높이(겹친 선)는 하나로 친다.
        val minW = (ws.minOrNull() ?: 0f) - 0.6f
        val ys = ArrayList<Float>()
        for (op in box.ops) {
            // Accepts lines that are horizontal within 0.01, with both ends within 0.6 of a column
            // edge and no row edge within 0.6 already recorded.
            if (op is DrawOp.Line && kotlin.math.abs(op.y - op.y2) < 0.01f &&
                kotlin.math.abs(op.x2 - op.x1) >= minW &&
                xs.any { kotlin.math.abs(it - kotlin.math.min(op.x1, op.x2)) < 0.6f } &&
                xs.any { kotlin.math.abs(it - kotlin.math.max(op.x1, op.x2)) < 0.6f } &&
                ys.none { kotlin.math.abs(it - op.y) < 0.6f }) ys.add(op.y)
        }
        ys.sort()
        // Only a table that yields exactly rows+1 edges gets a grid; otherwise every caller gets
        // null.
        if (ys.size != t.rows.size + 1) return null
        return xs to ys.toFloatArray()
    }

    private fun cellRect(ref: CellRef): Rectangle2D.Float? {
        val t = tableOf(ref.block) ?: return null
        val (xs, ys) = tableGrid(ref.block) ?: return null
        val box = objBoxOf(ref.block) ?: return null
        val cell = t.rows.getOrNull(ref.row)?.cells?.getOrNull(ref.idx) ?: return null
        // Clamps spans to the grid, e.g. col 1, colSpan 2 in a 3-column table: xs has 4 edges,
        // c0=1, c1=3.
        val c0 = cell.col.coerceIn(0, xs.size - 2)
        val c1 = (cell.col + cell.colSpan).coerceIn(c0 + 1, xs.size - 1)
        val r1 = (ref.row + cell.rowSpan).coerceAtMost(ys.size - 1)
        return Rectangle2D.Float(box.x + xs[c0], box.top + ys[ref.row],
            xs[c1] - xs[c0], ys[r1] - ys[ref.row])
    }

    /** 좌표의 셀. [any]가 아니면 글만 든 셀일 때만. */
    private fun cellAt(pt: Point, any: Boolean = false): CellRef? {
        val b = objectAt(pt) ?: return null
        val t = tableOf(b) ?: return null
        val (xs, ys) = tableGrid(b) ?: return null
        val box = objBoxOf(b) ?: return null
        val (pi, dx, dy) = pagePt(pt)
        if (pi != box.page) return null
        // 바깥 테두리는 표 선택용 — 셀로 치지 않는다.
        val x = dx - box.x; val y = dy - box.top
        // Three screen pixels in document units, e.g. 1.5 at scale 2.
        val tol = 3f / scale
        // Points within tol of the outer border return null and are left for table selection.
        if (x < xs.first() + tol || x > xs.last() - tol || y < ys.first() + tol || y > ys.last() - tol) return null
        // First column whose right edge lies beyond x; the row is found the same way.
        val col = (0 until xs.size - 1).firstOrNull { x < xs[it + 1] } ?: return null
        val row = (0 until ys.size - 1).firstOrNull { y < ys[it + 1] } ?: return null
        // TableOps.at resolves the grid position to a row and cell index, and null ends the
        // lookup.
        val (r, i) = TableOps.at(t, row, col) ?: return null
        // Unless any is set, cells holding more than text are skipped.
        if (!any && !TableTools.textOnly(t.rows[r].cells[i])) return null
        return CellRef(b, r, i)
    }

    /** 좌표가 표의 선(테두리) 근처인가 — 표 선택용. 셀 안이면 셀이 우선이므로 null. */
    private fun tableBorderAt(pt: Point): Int? {
        val b = objectAt(pt) ?: return null
        tableOf(b) ?: return null
        // A table hit outside every cell, even with any=true, counts as its border.
        return if (cellAt(pt, any = true) == null) b else null
    }

    // ---- 서식 속성 변환 -------------------------------------------------

    private fun argb(c: Int, def: Color) = if (c == 0) def
        else Color(if (c ushr 24 == 0) c or -0x1000000 else c, true)

    private fun attrsFor(st: CharStyle): SimpleAttributeSet = SimpleAttributeSet().apply {
        // Font size follows zoom with a floor of 1, e.g. 10 pt at scale 1.5 gives 15.
        StyleConstants.setFontSize(this, maxOf(1, (st.sizePt * scale).roundToInt()))
        StyleConstants.setBold(this, st.bold)
        StyleConstants.setItalic(this, st.italic)
        StyleConstants.setUnderline(this, st.underline)
        StyleConstants.setStrikeThrough(this, st.strike)
        // argb maps 0 to the given default, and a zero alpha byte becomes opaque, so 0x00FF0000
        // draws as solid red.
        StyleConstants.setForeground(this, argb(st.color, Color.BLACK))
        // Background is only set for a nonzero color, so the yellow default applies only if argb
        // gets 0.
        if (st.background != 0) StyleConstants.setBackground(this, argb(st.background, Color.YELLOW))
        addAttribute(MOA_ST, st)
    }

    private fun paraAttrs(ps: ParaStyle): SimpleAttributeSet = SimpleAttributeSet().apply {
        StyleConstants.setAlignment(this, when (ps.align) {
            Align.CENTER -> StyleConstants.ALIGN_CENTER
            Align.RIGHT -> StyleConstants.ALIGN_RIGHT
            // JUSTIFY and DISTRIBUTE both map to justified, and any other alignment maps to left.
            Align.JUSTIFY, Align.DISTRIBUTE -> StyleConstants.ALIGN_JUSTIFIED
            else -> StyleConstants.ALIGN_LEFT
        })
        addAttribute(MOA_PS, ps)
    }

}
