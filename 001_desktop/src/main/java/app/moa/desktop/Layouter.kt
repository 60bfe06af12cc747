/*
 * Lays out a document of paragraphs and embedded objects into pages of positioned lines and object
 * boxes. layout walks the blocks in order with a running y cursor. It calls breakPara to split
 * each paragraph into lines of measured character advances, and place to turn those advances into
 * x positions for the alignment. Embedded objects are measured by objLayout, which runs the
 * Paginator on a single tall page. Line breaks, object layouts and glyph widths are cached across
 * calls, so a later layout reuses work while a paragraph's version and width stay the same.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.FlowDocument
import app.docviewer.api.Limits
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.layout.DrawOp
import app.docviewer.api.layout.Paginator

import java.awt.Font
import java.awt.font.FontRenderContext
import java.util.IdentityHashMap

import kotlin.math.floor
import kotlin.math.max

class Layouter {
    private val frc = FontRenderContext(null, true, true)
    private val fontCache = HashMap<CharFmt, Font>()
    /**
     * Advance widths per font and character, filled lazily by charW; fonts come from fontCache, so
     * equal formats share one width table.
     */
    private val widthCache = HashMap<Font, HashMap<Char, Float>>()
    fun font(f: CharFmt) = fontCache.getOrPut(f) { FontResolver.font(f.toCharStyle()) }
    private fun charW(c: Char, f: CharFmt): Float =
        widthCache.getOrPut(font(f)) { HashMap() }.getOrPut(c) {
            font(f).getStringBounds(c.toString(), frc).width.toFloat()
        }
    /**
     * Keyed by paragraph identity, not equality; an entry is reused only while the paragraph's
     * version and the available width both match.
     */
    private val paraCache = IdentityHashMap<EPara, Cached>()
    /**
     * Maps each object to the width it was laid out at, paired with its height and draw ops.
     */
    private val objCache = IdentityHashMap<EObject, Pair<Float, Pair<Float, List<DrawOp>>>>()

    fun layout(doc: EDoc): DocLayout {
        var pg = doc.page
        val pages = ArrayList<PageBox>()
        val allLines = ArrayList<LineBox>()
        val allObjs = ArrayList<ObjBox>()
        var lines = ArrayList<LineBox>(); var objs = ArrayList<ObjBox>()
        var top = pg.marginTop; var bottom = pg.heightPt - pg.marginBottom
        var y = top
        var curSec: SecMeta? = null
        // State of the page being filled; newPage stores these in the PageBox and then resets them
        // for the next page.
        var pageSec: SecMeta? = null; var pagePg = pg; var pageFirst = true; var pageHide = 0
        var curHf: SecMeta = doc.meta0

        // Records the finished page's section, setup, first flag and hide mask, then starts the
        // next page at the current top margin.
        fun newPage() {
            pages += PageBox(pages.size, lines, objs, pageSec, pagePg, pageFirst, pageHide, curHf)
            lines = ArrayList(); objs = ArrayList()
            y = top; pageSec = curSec; pagePg = pg; pageFirst = false; pageHide = 0
        }
        for ((bi, b) in doc.blocks.withIndex()) {
            b.sec?.let {
                // A block that opens a section switches page setup, but breaks the page only if it
                // already holds content, so a section at the start reuses the empty page and marks
                // it first.
                curSec = it; pg = it.page; top = pg.marginTop; bottom = pg.heightPt - pg.marginBottom
                if (lines.isNotEmpty() || objs.isNotEmpty()) newPage()
                curHf = it; pageSec = it; pagePg = pg; pageFirst = true; y = top
            }
            when (b) {
                is EPara -> {
                    val f = b.pfmt
                    if (f.pageBreakBefore && (lines.isNotEmpty() || objs.isNotEmpty())) newPage()
                    // Space before is skipped at the top of a page.
                    if (lines.isNotEmpty() || objs.isNotEmpty()) y += f.spaceBefore
                    val avail = pg.contentWidth - f.indentLeft - f.indentRight
                    val raws = breakPara(b, avail)
                    for ((li, r) in raws.withIndex()) {
                        val lh = r.maxSize * f.lineSpacing / 100f
                        // A line moves to a new page when 1.1 times its largest font size would
                        // pass the bottom margin, unless the page is still empty, so an oversized
                        // line is still placed.
                        if (y + r.maxSize * 1.1f > bottom && (lines.isNotEmpty() || objs.isNotEmpty())) newPage()
                        if (li == 0) {
                            pageHide = pageHide or b.hide
                            if (b.hfChanges.isNotEmpty()) curHf = curHf.with(b.hfChanges)
                        }
                        val first = li == 0; val last = li == raws.size - 1
                        // Positive firstLine indents only the first line; negative gives a hanging
                        // indent, so firstLine -18 keeps the first line at indentLeft and shifts
                        // later lines to indentLeft + 18.
                        val left = pg.marginLeft + f.indentLeft + (if (first) max(0f, f.firstLine) else max(0f, -f.firstLine))
                        val wAvail = avail - (if (first) max(0f, f.firstLine) else max(0f, -f.firstLine))
                        val xArr = place(b, r, left, wAvail, f.align, last)
                        // The baseline sits 0.88 of the largest font size below the line top.
                        val box = LineBox(bi, r.start, r.end, xArr, y, lh, y + r.maxSize * 0.88f, pages.size, r.maxSize, last)
                        lines += box; allLines += box; y += lh
                    }
                    y += f.spaceAfter
                }
                is EObject -> {
                    val (h, ops) = objLayout(b, pg.contentWidth)
                    if (y + h > bottom && (lines.isNotEmpty() || objs.isNotEmpty())) newPage()
                    pageHide = pageHide or b.hide
                    if (b.hfChanges.isNotEmpty()) curHf = curHf.with(b.hfChanges)
                    val ob = ObjBox(bi, pages.size, pg.marginLeft, y, h, ops)
                    // Objects get a fixed 4pt gap below them.
                    objs += ob; allObjs += ob; y += h + 4f
                }
            }
        }
        // Flushes the last page even when it is empty, so the result always holds at least one
        // page.
        newPage()
        return DocLayout(pages, allLines, allObjs)
    }

    private class Raw(val start: Int, val end: Int, val adv: FloatArray, val maxSize: Float)
    private class Cached(val version: Int, val width: Float, val lines: List<Raw>)

    private fun place(p: EPara, r: Raw, left: Float, width: Float, align: Align, last: Boolean): FloatArray {
        val n = r.end - r.start
        /**
         * Trailing spaces are left out of the measured width and receive no extra spacing.
         */
        var trail = n; while (trail > 0 && p.text[r.start + trail - 1] == ' ') trail--
        var w = 0f; for (i in 0 until trail) w += r.adv[i]
        val slack = (width - w).coerceAtLeast(0f)
        val spaces = (0 until trail).count { p.text[r.start + it] == ' ' }
        /**
         * JUSTIFY stretches spaces on every line except the paragraph's last; DISTRIBUTE spreads
         * slack between characters on every line, including the last.
         */
        val justify = (align == Align.JUSTIFY && !last && spaces > 0) || (align == Align.DISTRIBUTE && trail > 1)
        val x0 = left + when (align) { Align.CENTER -> slack / 2; Align.RIGHT -> slack; else -> 0f }
        /**
         * For example, width 100, text width 80 and 4 spaces give 5pt extra per space.
         */
        val perSpace = if (justify && align == Align.JUSTIFY) slack / spaces else 0f
        val perChar = if (justify && align == Align.DISTRIBUTE) slack / (trail - 1) else 0f
        /**
         * Holds n + 1 positions: the start x of each character plus the end x of the last one.
         */
        val xs = FloatArray(n + 1); var x = x0
        for (i in 0 until n) {
            xs[i] = x; x += r.adv[i]
            if (i < trail) { if (p.text[r.start + i] == ' ') x += perSpace; if (i < trail - 1) x += perChar }
        }
        xs[n] = x; return xs
    }

    private fun breakPara(p: EPara, width: Float): List<Raw> {
        val cached = paraCache[p]
        if (cached != null && cached.version == p.version && cached.width == width) return cached.lines
        val out = ArrayList<Raw>(); val t = p.text; val n = t.length
        // An empty paragraph still yields one zero-length line, sized by the end format.
        if (n == 0) { out += Raw(0, 0, FloatArray(0), p.endFmt.size); paraCache[p] = Cached(p.version, width, out); return out }
        val f = p.pfmt; var start = 0
        while (start < n) {
            val lineW = width - (if (start == 0) max(0f, f.firstLine) else max(0f, -f.firstLine))
            val adv = ArrayList<Float>(); var x = 0f; var end = n; var lastSpace = -1; var i = start
            while (i < n) {
                val c = t[i]
                val w = when {
                    // Tabs advance to the next 40pt stop from the line start: at x = 50 the stop
                    // is 80, so the tab is 30 wide.
                    c == '\t' -> { val nx = (floor(x / 40f) + 1) * 40f; nx - x }
                    // Field characters reserve the width of two zeros in their format.
                    p.fmts[i].field != null -> charW('0', p.fmts[i]) * 2
                    else -> charW(c, p.fmts[i])
                }
                // Spaces never force a break; they may overhang the line end
                if (x + w > lineW && i > start && c != ' ') {
                    // Breaks after the last space on this line and drops the advances past it;
                    // with no space, the line breaks before the overflowing character. The i >
                    // start test keeps at least one character per line.
                    if (lastSpace >= start) { end = lastSpace + 1; while (adv.size > end - start) adv.removeAt(adv.size - 1) } else end = i
                    break
                }
                adv += w; x += w; if (c == ' ') lastSpace = i; i++
            }
            var ms = 0f; for (k in start until end) ms = max(ms, p.fmts[k].size)
            // A line whose formats all have size zero falls back to the end format size.
            out += Raw(start, end, adv.toFloatArray(), if (ms == 0f) p.endFmt.size else ms); start = end
        }
        paraCache[p] = Cached(p.version, width, out); return out
    }

    private fun objLayout(o: EObject, width: Float): Pair<Float, List<DrawOp>> {
        // A cached layout is reused only at the same width.
        objCache[o]?.let { if (it.first == width) return it.second }
        // One very tall page with zero margins, so the whole object lands on the first page.
        val page = PageSetup(width, 20000f, 0f, 0f, 0f, 0f, 0f, 0f)
        // Table cells lacking a border get GUIDE on that side.
        val blk = if (o.block is Block.Table) {
            val t = o.block as Block.Table
            t.copy(rows = t.rows.map { r ->
                r.copy(cells = r.cells.map { c ->
                    c.copy(
                        borderTop = c.borderTop ?: GUIDE,
                        borderBottom = c.borderBottom ?: GUIDE,
                        borderLeft = c.borderLeft ?: GUIDE,
                        borderRight = c.borderRight ?: GUIDE)
                })
            })
        } else o.block
        val fd = FlowDocument(listOf(Section(page, listOf(blk))), o.images, emptySet())
        val ops = try {
            Paginator(AwtMeasurer(), Limits.DEFAULT).paginate(fd, CancelToken()).firstOrNull()?.ops ?: emptyList()
        } catch (e: Exception) { emptyList() }
        // Height is the lowest point reached by any op, at least 12; text counts 0.3 of its size
        // below the baseline.
        val h = (ops.fold(12f) { m, op ->
            maxOf(m, when (op) {
                is DrawOp.Rect -> op.y + op.h; is DrawOp.Line -> maxOf(op.y, op.y2)
                is DrawOp.Text -> op.baseline + op.style.sizePt * 0.3f
                is DrawOp.Image -> op.y + op.h; is DrawOp.Placeholder -> op.y + op.h
            })
        })
        val res = h to ops; objCache[o] = width to res; return res
    }

}
