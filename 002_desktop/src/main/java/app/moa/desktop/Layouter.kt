package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.FlowDocument
import app.docviewer.api.Limits
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.Wrap
import app.docviewer.api.layout.DrawOp
import app.docviewer.api.layout.Paginator

import java.awt.Font
import java.awt.font.FontRenderContext
import java.util.IdentityHashMap

import kotlin.math.floor

/**
 * Lays a document out into pages: line breaking with word wrap, tabs, field widths and justification,
 * plus columns, footnotes and objects. Glyph widths are cached per font, line breaks per paragraph version.
 */
internal class Layouter {

    /**
     * Fonts are measured with an identity transform, antialiasing and fractional metrics, so glyph
     * widths are not rounded to whole device pixels.
     */
    private val frc = FontRenderContext(null, true, true)
    /**
     * One resolved Font per distinct character format, so this relies on CharFmt equality and
     * hashing; formats that differ in any field resolve separately.
     */
    private val fontCache = HashMap<CharFmt, Font>()
    /**
     * Holds the base advance of each char per font, before the format's width ratio and letter
     * spacing are applied, so formats that share a font share these entries.
     */
    private val widthCache = HashMap<Font, HashMap<Char, Float>>()
    /**
     * Keyed by paragraph object identity, not content; an entry is reused only while the
     * paragraph's version and the requested width both match.
     */
    private val paraCache = IdentityHashMap<EPara, Cached>()
    /**
     * Also keyed by identity; a cached entry is reused only when the requested width equals the
     * stored one.
     */
    private val objCache = IdentityHashMap<EObject, Pair<Float, Pair<Float, List<DrawOp>>>>() // obj → (width, (h, ops))

    /**
     * One broken line: chars in [start, end), one advance per char in that range in adv, and
     * maxSize as the tallest font size on the line, or a size derived from an equation box.
     */
    private class Raw(val start: Int, val end: Int, val adv: FloatArray, val maxSize: Float)
    /**
     * The version and width the breaks were computed for; either changing forces a fresh break.
     */
    private class Cached(val version: Int, val width: Float, val lines: List<Raw>)

    /**
     * Resolves a font once per distinct character format and then serves it from fontCache.
     */
    fun font(f: CharFmt): Font = fontCache.getOrPut(f) {
        FontResolver.font(f.toCharStyle())
    }

    /**
     * Zero-width spaces always measure 0. Otherwise the base width is scaled by ratio percent, and
     * spacing adds that percent of the font size; e.g. base 10, ratio 80, size 12, spacing 10
     * gives 8 + 1.2 = 9.2.
     */
    private fun charW(c: Char, f: CharFmt): Float {
        if (c == '\u200B') return 0f
        val font = font(f)
        val fm = widthCache.getOrPut(font) { HashMap() }
        val base = fm.getOrPut(c) { font.getStringBounds(c.toString(), frc).width.toFloat() }
        return if (f.ratio == 100 && f.spacing == 0) base else base * f.ratio / 100f + f.size * f.spacing / 100f
    }

    /**
     * Lay out the document. Square-wrapped floats shift the text flowing around them, so the
     * reflow repeats until the exclusion areas stop changing (bounded number of passes).
     */
    fun layout(doc: EDoc): DocLayout {
        // Maps page index to the square-wrap exclusion rectangles found on that page; the first
        // pass runs with no exclusions and only collects them.
        var squares: MutableMap<Int, MutableList<Excl>> = HashMap()
        var res = layoutPass(doc, emptyMap(), squares)
        if (squares.isEmpty()) return res
        // At most four more passes run, each flowing text around the squares of the previous pass
        // while collecting new ones, so there are five passes at most.
        repeat(4) {
            val next: MutableMap<Int, MutableList<Excl>> = HashMap()
            res = layoutPass(doc, squares, next)
            // Only rounded x and y positions per page are compared; a pass whose floats land where
            // the previous pass put them is accepted.
            if (next.squaresKey() == squares.squaresKey()) return res
            squares = next
        }
        return res
    }

    /**
     * Sorting by page index makes the key independent of map order; within a page the list order
     * is kept.
     */
    private fun Map<Int, List<Excl>>.squaresKey() =
        toSortedMap().map { (p, l) -> p to l.map { e -> listOf(Math.round(e.x), Math.round(e.y)) } }

    /**
     * A rectangle in page coordinates that text lines avoid.
     */
    private class Excl(val x: Float, val y: Float, val w: Float, val h: Float)

    /**
     * excl is read-only input from the previous pass; squaresOut is filled with the square floats
     * this pass places, for the next pass to use.
     */
    private fun layoutPass(doc: EDoc, excl: Map<Int, List<Excl>>, squaresOut: MutableMap<Int, MutableList<Excl>>): DocLayout {
        val squares = squaresOut
        var pg = doc.page
        val pages = ArrayList<PageBox>()
        var lines = ArrayList<LineBox>()
        var objs = ArrayList<ObjBox>()
        var top = pg.marginTop
        var bottom = pg.heightPt - pg.marginBottom
        var y = top
        var curSec: SecMeta? = null
        var pageSec: SecMeta? = null
        var pagePg = pg
        var pageFirst = true
        /**
         * pageSec, pagePg, pageFirst, pageHide and curHf describe the page being filled and are
         * copied into its PageBox when newPage runs.
         */
        var pageHide = 0
        var curHf: SecMeta = doc.meta0
        var col = 0
        var colOver = 0
        var parOver: Boolean? = null     // column-set parallel override
        var colTop = top
        /**
         * Count of lines plus objects on the page when the current column frame began, so
         * frameHasContent ignores earlier columns.
         */
        var frameStart = 0
        var pageNotes = ArrayList<Pair<String, List<String>>>()
        /**
         * Spans the whole pass, so each footnote is placed only once, on the page of its first
         * reference.
         */
        val seenNotes = HashSet<String>()
        /**
         * Height reserved at the page foot for footnotes; 0 means the page has none yet.
         */
        var notesH = 0f
        val all = ArrayList<LineBox>()
        val allObj = ArrayList<ObjBox>()
        /**
         * Column count comes from a column-set override if one is active, else the page setup, and
         * is clamped to 1..4.
         */
        fun cols() = (if (colOver > 0) colOver else pg.columns).coerceIn(1, 4)
        fun parallel(): Boolean = parOver ?: pg.parallel
        /**
         * A non-positive gap in the page setup falls back to 24pt.
         */
        fun gap(): Float = (if (pg.columnGap > 0f) pg.columnGap else 24f)
        /**
         * E.g. content width 500 with 2 columns and a 24pt gap gives (500 - 24) / 2 = 238 per
         * column.
         */
        fun colW(): Float =
            if (cols() == 1) pg.contentWidth else (pg.contentWidth - gap() * (cols() - 1)) / cols()

        /**
         * With the numbers above, column 1 starts at marginLeft + 262.
         */
        fun colX(): Float = pg.marginLeft + col * (colW() + gap())
        /**
         * Adds 10pt for the separator above the notes whenever any note is on the page.
         */
        fun notesReserve(): Float = if (notesH > 0f) notesH + 10f else 0f
        fun pageHasContent() = lines.isNotEmpty() || objs.isNotEmpty()
        fun frameHasContent() = lines.size + objs.size > frameStart
        /** Lowest content bottom on the page — parallel columns each start below this. */
        fun pageBottomY(): Float =
            maxOf(
                lines.maxOfOrNull { it.top + it.height } ?: colTop,
                objs.filter { it.wrap == Wrap.BLOCK }.maxOfOrNull { it.top + it.height } ?: colTop,
                colTop,
            )

        /**
         * Flushes the current lines and objects as page number pages.size, then starts the next
         * page from the current section; pageFirst is left false because only a section start sets
         * it.
         */
        fun newPage() {
            pages.add(
                PageBox(
                    pages.size, lines,
                    objs, pageSec, pagePg, pageFirst, pageHide, curHf, pageNotes,
                ),
            )
            lines = ArrayList(); objs = ArrayList(); y = top; colTop = top
            pageSec = curSec; pagePg = pg; pageFirst = false; pageHide = 0
            col = 0; frameStart = 0; pageNotes = ArrayList(); notesH = 0f
        }

        /**
         * Used on overflow: sequential columns move to the next column, while parallel columns and
         * the last column go to a new page.
         */
        fun nextFrame() {
            if (col < cols() - 1 && !parallel()) { col++; y = colTop; frameStart = lines.size + objs.size }
            else newPage()
        }

        /** Column break: next column, a new row of parallel columns, or next page. */
        fun columnBreak() {
            // Not the last column yet: move to the next one at the same row top.
            if (col < cols() - 1) { col++; y = colTop; frameStart = lines.size + objs.size }
            else if (parallel()) {
                // Parallel columns: every column starts together, below the tallest column so far.
                colTop = pageBottomY() + 6f; col = 0; y = colTop
                frameStart = lines.size + objs.size
                // A new row that would start within 24pt of the bottom goes to a fresh page
                // instead.
                if (colTop > bottom - 24f) newPage()
            } else newPage()
        }

        /**
         * 13pt per footnote line, plus 10pt for the separator if the page has no notes yet; e.g.
         * notes of 2 and 1 lines on a note-free page need 3 × 13 + 10 = 49.
         */
        fun addH(nn: List<Triple<String, String, List<String>>>) =
            nn.sumOf { it.third.size } * 13f + if (notesH == 0f && nn.isNotEmpty()) 10f else 0f

        /**
         * Scans chars [start, end) for footnote references; a run of consecutive chars with the
         * same note id is one reference whose trimmed text is the mark, with "*" if it is blank.
         */
        fun notesIn(p: EPara, start: Int, end: Int): List<Triple<String, String, List<String>>> {
            if (doc.notes.isEmpty()) return emptyList()
            val out = ArrayList<Triple<String, String, List<String>>>()
            var k = start
            while (k < end) {
                val id = p.fmts[k].note
                // Skips notes already placed earlier in this pass or already collected in this
                // range.
                if (id != null && id !in seenNotes && out.none { it.first == id }) {
                    // Extends e to the end of the run, but never past the line end.
                    var e = k; while (e < end && p.fmts[e].note == id) e++
                    val mark = p.text.substring(k, e).trim().ifEmpty { "*" }
                    // A note id missing from doc.notes yields empty text.
                    out.add(Triple(id, mark, FootNotes.wrap(mark, FootNotes.text(doc.notes[id] ?: emptyList()), pg.contentWidth)))
                    k = e
                } else k++
            }
            return out
        }

        for ((bi, b) in doc.blocks.withIndex()) {
            // A section start switches page setup and drops any column-set override; it opens a
            // new page only if the current one has content, so a leading section adds no blank
            // page.
            b.sec?.let { ns ->
                curSec = ns; pg = ns.page
                top = pg.marginTop; bottom = pg.heightPt - pg.marginBottom
                colOver = 0; parOver = null
                // pageFirst marks the first page of the section; pageSec and pagePg are set again
                // because newPage took them from the section before.
                if (pageHasContent()) newPage()          // section start = new page
                col = 0; frameStart = 0
                curHf = ns; pageSec = ns; pagePg = pg; pageFirst = true; y = top
            }
            when (b) {
                is EPara -> {
                    val f = b.pfmt
                    // A column set takes precedence over a column break.
                    if (f.pageBreakBefore && pageHasContent()) newPage()
                    when {
                        // A column set opens a new column row 8pt below the lowest content, or at
                        // the current row top on an empty page; if that is within 24pt of the
                        // bottom, a new page starts instead.
                        f.colSet > 0 -> {
                            val nb = if (pageHasContent()) pageBottomY() + 8f else colTop
                            colOver = f.colSet; parOver = f.colParallel; col = 0
                            frameStart = lines.size + objs.size
                            if (nb > bottom - 24f) newPage() else { colTop = nb; y = nb }
                        }
                        // A column break in an empty frame is ignored.
                        f.columnBreak && frameHasContent() -> columnBreak()
                    }
                    // Space before is dropped at the top of a frame.
                    if (frameHasContent()) y += f.spaceBefore
                    val avail = colW() - f.indentLeft - f.indentRight
                    // Text flows around square-wrapped floats on this page.
                    val list = excl[pages.size]
                    // Only when a square float overlaps this column horizontally are lines broken
                    // one at a time against the free band; otherwise the cached whole-paragraph
                    // breaks are used.
                    if (list != null && list.any { e -> e.x < colX() + colW() && e.x + e.w > colX() })
                        run {
                            var start = 0
                            var li = 0
                            while (true) {
                                // Read again on every line because nextFrame may have moved to a
                                // new page with different exclusions.
                                val ex = excl[pages.size] ?: emptyList()
                                val fl = if (li == 0) maxOf(0f, f.firstLine) else maxOf(0f, -f.firstLine)
                                var left0 = colX() + f.indentLeft + fl
                                var right0 = colX() + colW() - f.indentRight
                                // Band height is estimated from the size of the next char, since
                                // the line is not yet broken.
                                val estH = f.lineHeight(if (start < b.length) b.fmts[start].size else b.endFmt.size)
                                // Shrink the band against overlapping obstacles; words wrap per band.
                                var skip = -1f
                                for (e in ex) {
                                    // Ignores obstacles that do not overlap the band vertically or
                                    // horizontally.
                                    if (e.y >= y + estH || e.y + e.h <= y || e.x >= right0 || e.x + e.w <= left0) continue
                                    // Text keeps the wider side; e.g. band 100..400 with an
                                    // obstacle at 300..350 leaves 200 on the left and 50 on the
                                    // right, so the band becomes 100..300.
                                    if (e.x - left0 >= right0 - (e.x + e.w)) right0 = minOf(right0, e.x)
                                    else left0 = maxOf(left0, e.x + e.w)
                                    // A band narrower than 24pt cannot hold text, so the line is
                                    // pushed below that obstacle.
                                    if (right0 - left0 < 24f) { skip = maxOf(skip, e.y + e.h); break }
                                }
                                // If pushing below would cross the bottom, the next frame is used;
                                // either way the band is recomputed.
                                if (skip > y) {
                                    if (skip > bottom - notesReserve() && frameHasContent()) nextFrame()
                                    else y = skip
                                    continue
                                }
                                val r = breakLine(b, start, right0 - left0)
                                val lh = f.lineHeight(r.maxSize)
                                // The fit test uses 1.1 × the largest font size rather than the
                                // full line height, and never moves when the frame is empty, so an
                                // oversized line is still placed.
                                if (y + r.maxSize * 1.1f > bottom - notesReserve() && frameHasContent())
                                    { nextFrame(); continue }
                                val nn = notesIn(b, r.start, r.end)
                                if (nn.isNotEmpty()) {
                                    // A tiny nonzero value marks the page as having notes, so addH
                                    // and notesReserve count the separator only once.
                                    if (notesH == 0f) notesH = 0.01f
                                    nn.forEach { seenNotes += it.first; pageNotes.add(it.second to it.third) }
                                    notesH += nn.sumOf { it.third.size } * 13f
                                }
                                // Hide flags and header/footer changes apply once per paragraph,
                                // on the page where its first line lands.
                                if (li == 0) {
                                    pageHide = pageHide or b.hide
                                    if (b.hfChanges.isNotEmpty()) curHf = curHf.with(b.hfChanges)
                                }
                                val last = r.end >= b.length
                                val xs = place(b, r, left0, right0 - left0, f.align, last)
                                // The baseline sits 0.88 × the largest size below the line top.
                                val lb = LineBox(bi, r.start, r.end, xs, y, lh, y + r.maxSize * 0.88f, pages.size, r.maxSize, last)
                                lines.add(lb); all.add(lb)
                                // breakLine always takes at least one char, and an empty paragraph
                                // returns an empty range marked last, so this loop always ends.
                                y += lh; li++; start = r.end
                                if (last) break
                            }
                        }
                    else {
                    val raws = breakPara(b, avail)
                    for ((li, r) in raws.withIndex()) {
                        val lh = f.lineHeight(r.maxSize)
                        val nn = notesIn(b, r.start, r.end)
                        // The fit test includes the height of notes this line would add, so a line
                        // and its notes move together.
                        var brk = y + r.maxSize * 1.1f > bottom - notesReserve() - addH(nn) && frameHasContent()
                        // Widow/orphan: keep ≥ 2 lines on each side of a page break.
                        if (!brk && f.widow && raws.size >= 2 && frameHasContent()) {
                            if (li == 0 && y + lh + raws[1].maxSize * 1.1f > bottom) brk = true
                            else if (li == raws.size - 2 && li > 0 && y + lh + raws[li + 1].maxSize * 1.1f > bottom) brk = true
                        }
                        // The frame changes before notes are recorded, so notes land on the line's
                        // page.
                        if (brk) nextFrame()
                        if (nn.isNotEmpty()) {
                            if (notesH == 0f) notesH = 0.01f
                            nn.forEach { seenNotes += it.first; pageNotes.add(it.second to it.third) }
                            notesH += nn.sumOf { it.third.size } * 13f
                        }
                        if (li == 0) {
                            pageHide = pageHide or b.hide
                            if (b.hfChanges.isNotEmpty()) curHf = curHf.with(b.hfChanges)
                        }
                        val first = li == 0
                        val last = li == raws.size - 1
                        val left = colX() + f.indentLeft + (if (first) maxOf(0f, f.firstLine) else maxOf(0f, -f.firstLine))
                        val width = avail - (if (first) maxOf(0f, f.firstLine) else maxOf(0f, -f.firstLine))
                        val xs = place(b, r, left, width, f.align, last)
                        val lb = LineBox(bi, r.start, r.end, xs, y, lh, y + r.maxSize * 0.88f, pages.size, r.maxSize, last)
                        lines.add(lb); all.add(lb)
                        y += lh
                    }
                    }
                    // Space after is added even at a frame end; the next overflow check handles
                    // it.
                    y += f.spaceAfter
                }
                is EObject -> {
                    val gm = b.geom()
                    // Objects with their own geometry: floats sit at their anchor and stay out of the
                    // reading order; the others take an aligned block slot in the column.
                    if (gm != null && b.custom) {
                        // Objects with their own geometry give a width, height and placement.
                        val (w0, h0, pl) = gm
                        // Floats may use the full page width; inline objects are limited to the
                        // column.
                        val maxW = if (pl.floating) pg.widthPt else colW()
                        // Oversized objects scale down proportionally; e.g. 600 × 400 in a 300pt
                        // column becomes 300 × 200.
                        val k = if (w0 > maxW) maxW / w0 else 1f
                        val w = (w0 * k).coerceAtLeast(1f); val h = (h0 * k).coerceAtLeast(1f)
                        pageHide = pageHide or b.hide
                        if (b.hfChanges.isNotEmpty()) curHf = curHf.with(b.hfChanges)
                        if (pl.floating) {
                            // Position is page-relative or column-relative, clamped so at least
                            // 8pt of the object stays on the page.
                            val ox = (if (pl.page) pl.dx else colX() + pl.dx).coerceIn(-w + 8f, pg.widthPt - 8f)
                            val oy = (if (pl.page) pl.dy else y + pl.dy).coerceIn(-h + 8f, pg.heightPt - 8f)
                            val ob = ObjBox(bi, pages.size, ox, oy, h, emptyList(), w, pl.wrap)
                            objs.add(ob); allObj.add(ob)
                            // Square-wrapped floats become exclusions for the next pass, padded
                            // 6pt left and right and 3pt above and below; floats never advance y.
                            if (pl.wrap == Wrap.SQUARE)
                                squares.getOrPut(pages.size) { ArrayList() }
                                    .add(Excl(ox - 6f, oy - 3f, w + 12f, h + 6f))
                        } else {
                            if (y + h > bottom - notesReserve() && frameHasContent()) nextFrame()
                            // Alignment comes from image or shape blocks; any other object is
                            // left-aligned.
                            val align = (b.block as? Block.Image)?.align ?: (b.block as? Block.Shape)?.align ?: Align.LEFT
                            val off = when (align) {
                                Align.CENTER -> (colW() - w) / 2
                                Align.RIGHT -> colW() - w
                                else -> 0f
                            }.coerceAtLeast(0f)
                            // Inline objects take a block slot starting 1pt below the pen, with
                            // 6pt after.
                            val ob = ObjBox(bi, pages.size, colX() + off, y + 1f, h, emptyList(), w, Wrap.BLOCK)
                            objs.add(ob); allObj.add(ob)
                            y += h + 6f
                        }
                        // Skips the generic object layout below.
                        continue
                    }
                    // Other objects are laid out at column width; their draw ops are relative to
                    // the ObjBox origin.
                    val (h, ops) = objLayout(b, colW())
                    if (y + h > bottom - notesReserve() && frameHasContent()) nextFrame()
                    pageHide = pageHide or b.hide
                    if (b.hfChanges.isNotEmpty()) curHf = curHf.with(b.hfChanges)
                    val ob = ObjBox(bi, pages.size, colX(), y, h, ops)
                    objs.add(ob); allObj.add(ob)
                    y += h + 4f
                }
            }
        }
        /**
         * The last page is always flushed, so the result has at least one page even for an empty
         * document.
         */
        newPage()
        return DocLayout(pages, all, allObj)
    }

    /** Per-char x positions of a wrapped line, with alignment and justification. */
    private fun place(p: EPara, r: Raw, left: Float, width: Float, align: Align, last: Boolean): FloatArray {
        // n chars on the line; trail below excludes trailing spaces, which neither count toward
        // the used width nor receive extra space.
        val n = r.end - r.start
        // trailing spaces don't justify
        var used = 0f
        var trail = n
        while (trail > 0 && p.text[r.start + trail - 1] == ' ') trail--
        repeat(trail) { used += r.adv[it] }
        val free = (width - used).coerceAtLeast(0f)
        val spaces = (0 until trail).count { p.text[r.start + it] == ' ' }
        // Justify needs a non-final line with at least one inner space; distribute spreads over
        // chars on every line, last included, and needs two chars.
        val justify = align == Align.JUSTIFY && !last && spaces > 0 || align == Align.DISTRIBUTE && trail > 1
        // Justified lines start at the left edge, since the free space goes into the gaps.
        val start = when (align) { Align.CENTER -> free / 2; Align.RIGHT -> free; else -> 0f }
        var x = left + start
        // E.g. 12pt free over 3 spaces adds 4pt after each space.
        val extraSpace = if (justify && align == Align.JUSTIFY) free / spaces else 0f
        // E.g. 12pt free over 5 chars adds 3pt after each of the first 4.
        val extraChar = if (justify && align == Align.DISTRIBUTE) free / (trail - 1) else 0f
        // n + 1 entries: the start x of each char, and the right edge of the line last.
        val xs = FloatArray(n + 1)
        for (i in 0 until n) {
            xs[i] = x
            x += r.adv[i]
            if (i < trail) {
                if (p.text[r.start + i] == ' ') x += extraSpace
                if (i < trail - 1) x += extraChar
            }
        }
        xs[n] = x
        return xs
    }

    /**
     * abs is the tab's position measured from the column's left edge, including the indent passed
     * as lead; the first stop more than 0.5pt beyond it is used.
     */
    private fun tabWidth(p: EPara, i: Int, x: Float, lead: Float): Float {
        val abs = lead + x
        val t = p.pfmt.tabs.firstOrNull { it.pos > abs + 0.5f }
        if (t != null && t.align != Align.LEFT) {
            // Right/center tab: measure until the next tab/end and align that segment.
            var seg = 0f; var j = i + 1
            // The measured segment runs to the next tab or the paragraph end, not the line end.
            while (j < p.text.length && p.text[j] != '\t') { seg += charW(p.text[j], p.fmts[j]); j++ }
            // A right tab ends the segment at the stop; a center tab centers it there. The result
            // is at least 1pt.
            val end = if (t.align == Align.RIGHT) t.pos - abs - seg else t.pos - abs - seg / 2f
            return end.coerceAtLeast(1f)
        }
        // Without a stop, default stops fall every 40pt; e.g. abs 95 reaches 120, a width of 25.
        val pos = t?.pos ?: (floor(abs / 40f) + 1) * 40f
        return (pos - abs).coerceAtLeast(1f)
    }

    private fun breakPara(p: EPara, width: Float): List<Raw> {
        paraCache[p]?.let { if (it.version == p.version && it.width == width) return it.lines }
        val out = ArrayList<Raw>()
        val n = p.text.length
        // An empty paragraph still gets one empty line sized by its end format, so it takes
        // vertical space.
        if (n == 0) { out.add(Raw(0, 0, FloatArray(0), p.endFmt.size)); paraCache[p] = Cached(p.version, width, out); return out }
        val f = p.pfmt
        var start = 0
        while (start < n) {
            val w = width - (if (start == 0) maxOf(0f, f.firstLine) else maxOf(0f, -f.firstLine))
            val r = breakLine(p, start, w)
            out.add(r)
            start = r.end
        }
        paraCache[p] = Cached(p.version, width, out)
        return out
    }

    /**
     * Greedy breaking: chars are added until one would overflow, then the line breaks after the
     * last space, or mid-word if there is none.
     */
    private fun breakLine(p: EPara, start: Int, lineW: Float): Raw {
        val t = p.text
        val n = t.length
        val f = p.pfmt
        if (n == 0 || start >= n) return Raw(start, start, FloatArray(0), p.endFmt.size)
        val adv = ArrayList<Float>()
        var x = 0f
        var i = start
        var lastSpace = -1
        while (i < n) {
            val c = t[i]
            val w = when {
                // Tabs are measured from the indented line start, so stops line up across lines.
                c == '\t' -> tabWidth(p, i, x, f.indentLeft + (if (start == 0) maxOf(0f, f.firstLine) else maxOf(0f, -f.firstLine)))
                // A char carrying a field counts as two widths of '0' in its format.
                p.fmts[i].field != null -> charW('0', p.fmts[i]) * 2
                p.fmts[i].eq != null -> EqRender.box(p.fmts[i].eq!!, p.fmts[i].size).w
                else -> charW(c, p.fmts[i])
            }
            // The first char always fits, and spaces never cause a break, so trailing spaces can
            // hang past the edge.
            if (x + w > lineW && i > start && c != ' ') {
                if (lastSpace >= start) {
                    // Backs up to just after the last space and trims adv to match; e.g. "ab cd"
                    // with "d" overflowing gives the line "ab ".
                    i = lastSpace + 1
                    while (adv.size > i - start) adv.removeAt(adv.size - 1)
                }
                break
            }
            adv.add(w); x += w
            if (c == ' ') lastSpace = i
            i++
        }
        val end = i
        var ms = 0f
        for (k in start until end) {
            ms = maxOf(ms, p.fmts[k].size)
            // Equation boxes raise the size so that their ascent fits 0.86 of it and their full
            // height fits 1.05 of it; e.g. ascent 8.6 gives at least 10.
            p.fmts[k].eq?.let { val eb = EqRender.box(it, p.fmts[k].size); ms = maxOf(ms, eb.asc / 0.86f, (eb.asc + eb.desc) / 1.05f) }
        }
        // A line whose sizes are all zero falls back to the end-format size.
        return Raw(start, end, adv.toFloatArray(), if (ms == 0f) p.endFmt.size else ms)
    }

    private fun objLayout(o: EObject, width: Float): Pair<Float, List<DrawOp>> {
        // A cached layout is reused only at the same width.
        objCache[o]?.let { if (it.first == width) return it.second }
        // Table cells without their own borders get guide borders before layout.
        val block = (o.block as? Block.Table)?.let { t ->
            t.copy(rows = t.rows.map { r ->
                r.copy(cells = r.cells.map {
                    // Cells with explicit borders keep them; only null sides get GUIDE.
                    it.copy(
                        borderTop = it.borderTop ?: GUIDE,
                        borderBottom = it.borderBottom ?: GUIDE,
                        borderLeft = it.borderLeft ?: GUIDE,
                        borderRight = it.borderRight ?: GUIDE,
                    )
                })
            })
        } ?: o.block
        // The object is laid out alone on a very tall page as wide as the given width.
        val doc = FlowDocument(listOf(Section(PageSetup(width, 20000f, 0f, 0f, 0f, 0f, 0f, 0f), listOf(block))), o.images, emptySet())
        // Only the first page's ops are used; any exception yields no ops, so the object gets the
        // 12pt minimum height.
        val result = try {
            Paginator(AwtMeasurer(), Limits.DEFAULT).paginate(doc, CancelToken()).firstOrNull()?.ops ?: emptyList()
        } catch (e: Exception) { emptyList() }
        // Height is the lowest extent of any op, at least 12pt; text adds 0.3 × its size below the
        // baseline for descenders.
        var h = 12f
        for (op in result) h = maxOf(
            h, when (op) {
                is DrawOp.Rect -> op.y + op.h
                is DrawOp.Line -> maxOf(op.y, op.y2)
                is DrawOp.Text -> op.baseline + op.style.sizePt * 0.3f
                is DrawOp.Image -> op.y + op.h
                is DrawOp.Placeholder -> op.y + op.h
            },
        )
        val pair = h to result
        objCache[o] = width to pair
        return pair
    }
}
