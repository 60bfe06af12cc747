/*
 * Implements the document editor view. It holds the editable document, its layout and a
 * caret/anchor pair, and offers helpers for exporting a selection or a page image, counting fonts,
 * moving between table cells by keyboard, selecting table cells, setting up printing and
 * watermarks, and extracting text. Whenever the document's blocks are replaced, the layout is
 * recomputed before any position is read from it. Cell key handlers either jump to another cell
 * through startCellEdit, or close the edit with endCellEdit and return the caret to the nearest
 * paragraph.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import java.awt.Color
import java.awt.Graphics2D
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterJob
import java.util.TreeMap
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.jvm.internal.Ref

class EditorView : DocView {
    companion object

    private var doc: EDoc
    private val layouter: Layouter
    private var lay: DocLayout
    /**
     * caret and anchor are the two ends of the text selection; setting anchor equal to caret
     * collapses it, as the cell-exit paths do.
     */
    private var caret: Pos
    private var anchor: Pos
    private val canvas: JComponent
    private val painter: DocPainter
    private val scroll: JScrollPane
    private val bar: FormatBar
    /**
     * Rectangular cell selection inside one table block, with a fixed corner and a moving corner
     * (row2, col2), or null when no cells are selected.
     */
    private var cellSel: CellSel?

    /** 선택 범위만 잘라 낸 문서. 선택이 없으면 null. */
    fun selectionDoc(): EDoc? {
        if (!hasSel) return null
        val (a, b) = sel()
        val out = ArrayList<EBlock>()
        for (bi in a.block..b.block) {
            val x = doc.blocks[bi]
            if (x is EPara) {
                // Only the first and last selected paragraphs are cut; middle ones run from 0 to
                // their full length. For example, block 2 offset 5 to block 4 offset 3 gives block
                // 2 from 5 to its end, all of block 3, and block 4 from 0 to 3.
                val s0 = if (bi == a.block) a.offset else 0
                val e0 = if (bi == b.block) b.offset else x.length
                out.add(x.slice(s0, e0).also { it.pfmt = x.pfmt })
            } else {
                // Non-paragraph blocks are added as the same object and are never trimmed, even if
                // only partly selected.
                out.add(x)
            }
        }
        // The result reuses the source document's page setup, notes and images, so references to
        // them still resolve.
        return EDoc(doc.page, out).also {
            it.notes = doc.notes
            it.images = doc.images
        }
    }

    fun pageImage(i: Int, dpi: Float = 150f): BufferedImage {
        commitComposition()
        val pg = pgAt(i)
        // Page sizes are in points (1/72 inch), so the scale is dpi/72. At 150 dpi, a 595 pt wide
        // page becomes 1239 pixels (595 × 2.0833, truncated).
        val s = dpi / 72f
        val img = BufferedImage((pg.widthPt * s).toInt(), (pg.heightPt * s).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.scale(s.toDouble(), s.toDouble())
        painter.paintPage(g, doc, lay.pages[i], total = lay.pages.size)
        g.dispose()
        return img
    }

    /** 캐럿이 있는 페이지 번호 (1부터). */
    val currentPage: Int
        get() = (lay.pages.indexOfFirst { p ->
            p.lines.any { it.block == caret.block && caret.offset >= it.start && caret.offset <= it.end }
        } + 1).coerceAtLeast(1)

    /**
     * The setter keeps the canvas and the scroll viewport in the same colour, so no strip of
     * another colour shows around the pages.
     */
    var viewColor: Color
        set(v) {
            field = v
            canvas.background = v
            scroll.viewport.background = v
            canvas.repaint()
        }

    /** 글꼴 이름별 사용 횟수. 글꼴 지정이 없으면 기본 글꼴로 센다. */
    fun fontsUsed(): Map<String, Int> {
        // A TreeMap, so the font names come back sorted.
        val m = TreeMap<String, Int>()
        for (b in doc.blocks) {
            if (b is EPara) {
                for (f in b.fmts) {
                    // Counts format runs, not characters: each entry in fmts adds 1 under its
                    // font, or under the fixed default name when font is null.
                    m.merge(f.font ?: "\ud568\ucd08\ub86c\ubc14\ud0d5", 1, Int::plus)
                }
            }
        }
        return m
    }

    /**
     * Widens the span a..z in place, through the Ref holders, so that it covers both x1 and x2 in
     * either order.
     */
    private fun objSpanGrow(a: Ref.FloatRef, z: Ref.FloatRef, x1: Float, x2: Float) {
        a.element = min(a.element, min(x1, x2))
        z.element = max(z.element, max(x1, x2))
    }

    /**
     * True when x lies within 0.8 of any grid line in xs.
     */
    private fun tableGridOnEdge(xs: FloatArray, x: Float): Boolean = xs.any { abs(it - x) < 0.8f }

    private fun cellKeyGo(ed: CellEd, e: KeyEvent, d: Int, atEnd: Boolean) {
        // order lists the table's cells in navigation order. Stepping by d to an index inside it
        // simply moves the edit to that cell.
        val order = cellOrder(ed.ref.block)
        val i = order.indexOf(ed.ref)
        val n = i + d
        if (n in order.indices) {
            e.consume()
            startCellEdit(order[n], atEnd = atEnd)
            return
        }
        if (d > 0 && e.keyCode == KeyEvent.VK_TAB) {
            // 마지막 셀에서 Tab: 아래에 행을 추가하고 새 행의 첫 셀로
            e.consume()
            // Called before the block is replaced, so the edited cell text goes into the table
            // that gets the new row.
            pushCellText()
            val b = ed.ref.block
            val t = tableOf(b) ?: return
            val o = doc.blocks[b] as EObject
            doc.blocks[b] = EObject(TableTools.addRowBelow(t), o.images).inherit(doc.blocks[b])
            // Must relayout before startCellEdit, because the new row has no layout until then.
            lay = layouter.layout(doc)
            val nr = tableOf(b)!!.rows.size - 1
            // The new row's cell starting at column 0, or index 0 when none does.
            val idx = tableOf(b)!!.rows[nr].cells.indexOfFirst { it.col == 0 }.coerceAtLeast(0)
            startCellEdit(CellRef(b, nr, idx))
            return
        }
        // Stepping past either end by another key leaves the table: after it when moving forward,
        // before it when moving back. The selection is collapsed and focus returns to the canvas.
        if (d > 0) {
            e.consume()
            val b = ed.ref.block
            endCellEdit(true)
            caret = nearestPara(b + 1, true)
            anchor = caret
            canvas.requestFocusInWindow()
            afterMove(false)
        } else {
            e.consume()
            val b = ed.ref.block
            endCellEdit(true)
            caret = nearestPara(b - 1, false)
            anchor = caret
            canvas.requestFocusInWindow()
            afterMove(false)
        }
    }

    /** 0 = 첫 줄, 2 = 마지막 줄, 1 = 그 사이. */
    private fun cellKeyLineOf(a: JTextPane, pos: Int): Int {
        val r = runCatching { a.modelToView2D(pos) }.getOrNull() ?: return 0
        val first = runCatching { a.modelToView2D(0) }.getOrNull() ?: return 0
        val last = runCatching { a.modelToView2D(a.document.length) }.getOrNull() ?: return 0
        // Rows are compared within 2.0 units of y. A one-line cell always reports 0, and any
        // failed lookup also gives 0.
        return if (abs(r.y - first.y) < 2.0) 0 else if (abs(r.y - last.y) < 2.0) 2 else 1
    }

    private fun cellKeyVertical(ed: CellEd, e: KeyEvent, d: Int) {
        val t = tableOf(ed.ref.block) ?: return
        val c = t.rows[ed.ref.row].cells[ed.ref.idx]
        // Moving down skips the current cell's row span. A cell at row 2 spanning 2 rows targets
        // row 4, while moving up always targets the row above.
        val tr = if (d > 0) ed.ref.row + c.rowSpan else ed.ref.row - 1
        if (tr !in t.rows.indices) {
            // 표 밖으로 나감
            cellKeyGo(ed, e, if (d > 0) 1073741823 else -1073741823, d < 0)
            return
        }
        val (r, i) = TableOps.at(t, tr, c.col) ?: return
        e.consume()
        startCellEdit(CellRef(ed.ref.block, r, i), atEnd = d < 0)
    }

    private fun cellSelMoveTo(t: Block.Table, s: CellSel, r: Int, c: Int, extend: Boolean) {
        val n = TableTools.colCount(t)
        val rr = r.coerceIn(0, t.rows.size - 1)
        val cc = c.coerceIn(0, n - 1)
        // Extending keeps the fixed corner and moves only row2/col2; otherwise the selection
        // collapses to the single clamped cell.
        cellSel = if (extend) s.copy(row2 = rr, col2 = cc) else CellSel(s.block, rr, cc, rr, cc)
        canvas.repaint()
        bar.sync()
    }

    private fun cellSelLater(f: () -> Unit) {
        // Runs f after the current event has been handled, not inside it.
        SwingUtilities.invokeLater { f() }
    }

    private fun tableOpClampRow(nt: Block.Table, v: Int): Int = v.coerceIn(0, nt.rows.size - 1)

    private fun tableOpClampCol(n: Int, v: Int): Int = v.coerceIn(0, n - 1)

    /** 1 = 평균, 2 = 곱, 그 밖 = 합. */
    private fun tableBlockCalc(kind: Int, l: List<Double>): Double = when (kind) {
        1 -> l.average()
        // The product starts at 1.0, so an empty list gives 1. An empty list gives NaN for the
        // average and 0 for the sum.
        2 -> l.fold(1.0) { a, v -> a * v }
        else -> l.sum()
    }

    private fun printWithMark(watermark: String?, g: Graphics2D, w: Double, h: Double) {
        // A null or blank watermark draws nothing.
        val t = watermark?.takeIf { it.isNotBlank() } ?: return
        // Draws on a copy of g, so the caller's colour, font and transform stay unchanged.
        val gg = g.create() as Graphics2D
        gg.color = Color(0, 0, 0, 38)
        // The text height is a seventh of the shorter page side; a 595 × 842 page gives 85.
        gg.font = Moa.ui((min(w, h) / 7).toFloat(), true)
        gg.translate(w / 2, h / 2)
        gg.rotate(-0.6283185307179586)
        val fm = gg.fontMetrics
        // Centres the text horizontally on the rotated page centre; ascent/3 lowers the baseline
        // so the text sits near the centre.
        gg.drawString(t, -fm.stringWidth(t) / 2f, fm.ascent / 3f)
        gg.dispose()
    }

    private fun printWithFormatOf(job: PrinterJob, pg: PageSetup): PageFormat = job.defaultPage().apply {
        val paper = Paper()
        // The paper is always set portrait (short side first) with no margins, and orientation
        // supplies landscape. An 842 × 595 page becomes 595 × 842 paper in LANDSCAPE.
        paper.setSize(min(pg.widthPt, pg.heightPt).toDouble(), max(pg.widthPt, pg.heightPt).toDouble())
        paper.setImageableArea(0.0, 0.0, paper.width, paper.height)
        setPaper(paper)
        orientation = if (pg.widthPt > pg.heightPt) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
    }

    /**
     * Builds the same format as printWithFormatOf, assigning the properties one by one.
     */
    private fun printNativeFormatOf(job: PrinterJob, pg: PageSetup): PageFormat {
        val pf = job.defaultPage()
        val paper = Paper()
        paper.setSize(min(pg.widthPt, pg.heightPt).toDouble(), max(pg.widthPt, pg.heightPt).toDouble())
        paper.setImageableArea(0.0, 0.0, paper.width, paper.height)
        pf.paper = paper
        pf.orientation = if (pg.widthPt > pg.heightPt) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
        return pf
    }

    /**
     * The box is grown by tol on every side, and the edges count as inside.
     */
    private fun objectAtInside(x: Float, tol: Float, y: Float, ob: ObjBox): Boolean =
        x >= ob.x - tol && x <= ob.x + ob.w + tol && y >= ob.top - tol && y <= ob.top + ob.height + tol

    private fun renumberListsAdjust(bi: Int, old: Int, want: String, pos: Pos): Pos =
        if (pos.block != bi) pos else Pos(bi, (pos.offset - old).coerceAtLeast(0) + want.length)

    private fun bulletsAdjust(bi: Int, old: String?, length: Ref.IntRef, pos: Pos): Pos =
        if (pos.block != bi) pos else Pos(bi, (pos.offset - (old?.length ?: 0)).coerceAtLeast(0) + length.element)

    /**
     * Appends paragraph text and tabs with a newline after each paragraph, and descends into every
     * table cell. Other inline and block kinds add nothing.
     */
    private fun countTextBlocks(sb: StringBuilder, bs: List<Block>) {
        for (b in bs) {
            when (b) {
                is Block.Paragraph -> {
                    for (i in b.inlines) {
                        when (i) {
                            is Inline.Text -> sb.append(i.text)
                            is Inline.Tab -> sb.append('\t')
                            else -> Unit
                        }
                    }
                    sb.append('\n')
                }
                is Block.Table -> b.rows.forEach { r -> r.cells.forEach { c -> countTextBlocks(sb, c.blocks) } }
                else -> {}
            }
        }
    }

    /**
     * Builds exactly the string countTextBlocks builds for the same blocks.
     */
    private fun fullTextBlocks(sb: StringBuilder, bs: List<Block>) {
        for (b in bs) {
            when (b) {
                is Block.Paragraph -> {
                    for (i in b.inlines) {
                        when (i) {
                            is Inline.Text -> sb.append(i.text)
                            is Inline.Tab -> sb.append('\t')
                            else -> Unit
                        }
                    }
                    sb.append('\n')
                }
                is Block.Table -> b.rows.forEach { r -> r.cells.forEach { c -> fullTextBlocks(sb, c.blocks) } }
                else -> {}
            }
        }
    }
}
