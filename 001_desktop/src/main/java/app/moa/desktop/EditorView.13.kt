/*
 * Edits, exports and navigates a paginated document held by EditorView: doc holds the blocks, lay
 * is its computed page layout, and caret with anchor mark the text selection. Bulk edits call
 * commitComposition first, take one undo checkpoint, rewrite blocks, then call changed(). The
 * export helpers render a page to an image or copy the selection into a new EDoc. Companion
 * helpers move between table cells from the keyboard, adding a row after the last cell on Tab or
 * leaving the table to a paragraph, and build the print page format.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.PageSetup
import java.awt.Color
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterJob
import java.text.Collator
import java.util.Locale
import java.util.TreeMap
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class EditorView(private var doc: EDoc) : DocView {

    private val layouter: Layouter

    /**
     * Rebuilt with layouter.layout(doc) after structural edits; its pages' lines carry block and
     * start..end offsets that currentPage searches.
     */
    private var lay: DocLayout

    /**
     * sel() turns caret and anchor into an ordered pair (a, b) whose blocks run a.block..b.block.
     */
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)

    private val canvas: JComponent
    private val painter: DocPainter
    private val scroll: JScrollPane
    private val bar = FormatBar()
    /**
     * Non-null while a rectangle of table cells is selected; arrow keys move or extend its r2/c2
     * corner.
     */
    private var cellSel: CellSel? = null

    var viewColor: Color
        set(v) { field = v; canvas.background = v; scroll.viewport.background = v; canvas.repaint() }

    /**
     * Returns how many matches were replaced, or 0 when not editable. Matches are applied
     * last-to-first so earlier offsets stay valid: in "a1b22" with \d+, replacing 3..4 first
     * leaves 1..1 untouched.
     */
    fun transformAll(rx: Regex, repl: (MatchResult) -> String): Int {
        if (!editable()) return 0
        commitComposition()
        var n = 0
        var cp = false
        for (bi in doc.blocks.indices) {
            val p = doc.blocks[bi] as? EPara ?: continue
            val ms = rx.findAll(p.text).toList().asReversed()
            for (m in ms) {
                // The checkpoint is taken lazily, so a search with no match leaves no undo step.
                if (!cp) { checkpoint(); cp = true }
                val r = repl(m)
                // The replacement takes the format of the match's first character, or endFmt when
                // that index has no entry.
                val fm = p.fmts.getOrNull(m.range.first) ?: p.endFmt
                p.delete(m.range.first, m.range.last + 1)
                p.insert(m.range.first, r, fm)
                n++
            }
            // Bumped once per changed paragraph, not once per match.
            if (ms.isNotEmpty()) p.version++
        }
        if (n > 0) changed()
        return n
    }

    fun sortParagraphs(descending: Boolean, numeric: Boolean) {
        if (!editable()) return
        commitComposition()
        // Without a selection the range is every block, from 0 to the last.
        val (a, b) = if (hasSel) sel() else Pos(0, 0) to Pos(doc.blocks.size - 1, 0)
        // Only paragraph slots are sorted; other blocks keep their positions and sorted paragraphs
        // refill the slots in order.
        val idx = (a.block..b.block).filter { doc.blocks[it] is EPara }
        // Fewer than two paragraphs: nothing to sort and no checkpoint.
        if (idx.size < 2) return
        checkpoint()
        val paras = idx.map { doc.para(it) }
        val coll = Collator.getInstance(Locale.KOREAN)
        // Text that does not parse as a number gives null, which compareBy puts before all
        // numbers, so such paragraphs come first ascending and last descending.
        val cmp: Comparator<EPara> = if (numeric) compareBy { it.text.toString().trim().toDoubleOrNull() }
            else compareBy(coll) { it.text.toString() }
        val sorted = paras.sortedWith(if (descending) cmp.reversed() else cmp)
        idx.forEachIndexed { i, bi -> doc.blocks[bi] = sorted[i] }
        // Selects from the start of the first slot to the end of the last.
        anchor = Pos(idx.first(), 0); caret = Pos(idx.last(), doc.para(idx.last()).length)
        changed()
    }

    /**
     * Returns null without a selection; the first and last paragraphs are cut at the selection
     * offsets, inner blocks are taken whole.
     */
    fun selectionDoc(): EDoc? {
        if (!hasSel) return null
        val (a, b) = sel()
        val out = ArrayList<EBlock>()
        for (bi in a.block..b.block) when (val blk = doc.blocks[bi]) {
            is EPara -> {
                val s0 = if (bi == a.block) a.offset else 0
                val e0 = if (bi == b.block) b.offset else blk.length
                out.add(blk.slice(s0, e0).also { it.pfmt = blk.pfmt })
            }
            else -> out.add(blk)
        }
        // The new document keeps the page setup and takes doc's notes and images.
        return EDoc(doc.page, out).also { it.notes = doc.notes; it.images = doc.images }
    }

    fun pageImage(i: Int, dpi: Float = 150f): BufferedImage {
        commitComposition()
        val pg = pgAt(i)
        // Page sizes are in points (72 per inch): at 150 dpi s is about 2.083, so a 595 pt width
        // gives 1239 px.
        val s = dpi / 72f
        val img = BufferedImage((pg.widthPt * s).toInt(), (pg.heightPt * s).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.scale(s.toDouble(), s.toDouble())
        painter.paintPage(g, doc, lay.pages[i], pageCount = lay.pages.size)
        g.dispose()
        return img
    }

    /**
     * 1-based page of the first line holding the caret; end is inclusive, so a caret on a line
     * boundary counts for the earlier page. No match gives 0, raised to 1.
     */
    val currentPage: Int
        get() = (lay.pages.indexOfFirst { pg -> pg.lines.any { caret.block == it.block && caret.offset in it.start..it.end } } + 1).coerceAtLeast(1)

    fun fontsUsed(): Map<String, Int> {
        val m = TreeMap<String, Int>()
        // Counts one per format entry; a null font is counted under a fixed default name, and the
        // TreeMap keeps names sorted.
        for (b in doc.blocks) if (b is EPara) for (f in b.fmts) m.merge(f.font ?: "함초롬바탕", 1) { a, c -> a + c }
        return m
    }

    companion object {
        /**
         * 12f gives "12", 10.5f gives "10.5".
         */
        fun fmtSize(s: Float) = if (s % 1f == 0f) "${s.toInt()}" else "%.1f".format(s)

        /** a..z 구간을 x1, x2 까지 넓힌다. */
        private fun objSpanF(a: Ref.FloatRef, z: Ref.FloatRef, x1: Float, x2: Float) {
            a.element = minOf(a.element, minOf(x1, x2))
            z.element = maxOf(z.element, maxOf(x1, x2))
        }

        /** x 가 xs 의 어느 경계와 0.8 안쪽으로 겹치는지. */
        private fun tableGridOnEdge(xs: FloatArray, x: Float): Boolean {
            for (cx in xs) if (abs(cx - x) < 0.8f) return true
            return false
        }

        /** 표 셀 편집 중 d 칸 앞뒤 셀로 옮긴다 — 표 끝을 넘으면 행을 더하거나 표 밖 문단으로 나간다. */
        private fun cellKeyGo(view: EditorView, ed: CellEd, e: KeyEvent, d: Int, atEnd: Boolean) {
            // ia is the current cell's index in the table's navigation order; cellKeyVertical
            // passes a huge d so this test fails and the table is left.
            val order = view.cellOrder(ed.ref.block)
            val ia = order.indexOf(ed.ref)
            if (ia + d in order.indices) {
                e.consume()
                view.startCellEdit(order[ia + d], atEnd = atEnd)
                return
            }
            if (d > 0 && e.keyCode == KeyEvent.VK_TAB) {          // 마지막 셀 다음의 Tab = 행 추가
                e.consume()
                // The cell's text is pushed before the table is read and replaced.
                view.pushCellText()
                val b = ed.ref.block
                val t = view.tableOf(b) ?: return
                val o = view.doc.blocks[b] as EObject
                view.doc.blocks[b] = EObject(TableTools.addRowBelow(t), o.images).inherit(view.doc.blocks[b])
                // Layout is rebuilt before editing starts so the new row has positions.
                view.lay = view.layouter.layout(view.doc)
                val nr = view.tableOf(b)!!.rows.size - 1
                // Edits the new last row's cell at column 0, or its first cell if none starts
                // there.
                val nc = view.tableOf(b)!!.rows[nr].cells.indexOfFirst { it.col == 0 }.coerceAtLeast(0)
                view.startCellEdit(CellRef(b, nr, nc))
            } else if (d > 0) {                                   // 표 다음 문단으로
                e.consume(); val b = ed.ref.block; view.endCellEdit(true)
                // Caret and anchor are set equal, so no selection remains outside the table.
                view.caret = view.nearestPara(b + 1, true); view.anchor = view.caret
                view.canvas.requestFocusInWindow(); view.afterMove(false)
            } else {                                              // 표 앞 문단으로
                e.consume(); val b = ed.ref.block; view.endCellEdit(true)
                view.caret = view.nearestPara(b - 1, false); view.anchor = view.caret
                view.canvas.requestFocusInWindow(); view.afterMove(false)
            }
        }

        /** 셀 편집 중 ↑/↓ 가 셀 안에서는 줄 이동으로 소비되도록, 캐럿이 그 셀의 첫/끝 줄인지. */
        private fun cellKeyLineOf(view: EditorView, a: JTextPane, pos: Int): Int {
            // Returns 0 for the first line, 2 for the last, 1 between, comparing y within 2 px; a
            // one-line cell gives 0, and any lookup failure also gives 0.
            val r = runCatching { a.modelToView2D(pos) }.getOrNull() ?: return 0
            val first = runCatching { a.modelToView2D(0) }.getOrNull() ?: return 0
            val last = runCatching { a.modelToView2D(a.document.length) }.getOrNull() ?: return 0
            return when {
                abs(r.y - first.y) < 2.0 -> 0            // 첫 줄
                abs(r.y - last.y) < 2.0 -> 2             // 끝 줄
                else -> 1
            }
        }

        private fun cellKeyVertical(view: EditorView, ed: CellEd, e: KeyEvent, d: Int) {
            val t = view.tableOf(ed.ref.block) ?: return
            val c = t.rows[ed.ref.row].cells[ed.ref.idx]
            // Down skips the cell's own span: a cell at row 1 with rowSpan 2 moves to row 3. Up
            // always tries the row above.
            val tr = if (d > 0) ed.ref.row + c.rowSpan else ed.ref.row - 1
            if (tr !in t.rows.indices) {
                cellKeyGo(view, ed, e, if (d > 0) Int.MAX_VALUE / 2 else -(Int.MAX_VALUE / 2), d < 0)
                return
            }
            // Picks whichever cell covers the same column in the target row, so merged cells are
            // reached.
            val (r, i) = TableOps.at(t, tr, c.col) ?: return
            e.consume()
            view.startCellEdit(CellRef(ed.ref.block, r, i), atEnd = d < 0)
        }

        /** 셀 선택 모드의 방향키 공통 처리 — 표 안으로 잘라 옮기고, extend 면 선택을 넓힌다. */
        private fun cellSelKeyMoveTo(t: Block.Table, view: EditorView, s: CellSel, r: Int, c: Int, extend: Boolean) {
            val n = TableTools.colCount(t)
            val rr = r.coerceIn(0, t.rows.size - 1)
            val cc = c.coerceIn(0, n - 1)
            // Extending keeps the r1/c1 corner of s and moves only the far corner.
            view.cellSel = if (extend) s.copy(r2 = rr, c2 = cc) else CellSel(s.block, rr, cc, rr, cc)
            view.canvas.repaint()
            view.bar.sync()
        }

        private fun cellSelKeyLater(f: () -> Unit) {
            // Runs f after the current event has been handled.
            SwingUtilities.invokeLater { f() }
        }

        /** 행 번호를 표 안으로 자른다. */
        private fun tableOpRunCr(nt: Block.Table, v: Int): Int = v.coerceIn(0, nt.rows.size - 1)

        /** 열 번호를 n 열 안으로 자른다. */
        private fun tableOpRunCc(n: Int, v: Int): Int = v.coerceIn(0, n - 1)

        /** 인쇄용 PageFormat — 용지는 세로로 두고, 가로 페이지는 방향으로 나타낸다. */
        fun printFormatOf(job: PrinterJob, pg: PageSetup): PageFormat =
            job.defaultPage().apply {
                val w = pg.widthPt
                val h = pg.heightPt
                val paper = Paper().apply {
                    // The paper is always portrait: an 842 x 595 pt page gives 595 x 842 paper
                    // with LANDSCAPE orientation.
                    setSize(minOf(w, h).toDouble(), maxOf(w, h).toDouble())
                    setImageableArea(0.0, 0.0, width, height)     // 여백은 페이지 안에서 그린다
                }
                this.paper = paper
                orientation = if (w > h) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
            }
    }
}
