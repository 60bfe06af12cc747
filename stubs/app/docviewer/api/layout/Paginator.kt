/*
 * A plain stand-in for the layout engine of the app.docviewer library, which the program uses and
 * which is not part of this repository. It wraps text at spaces (no hyphenation), stacks blocks
 * in columns and pages, and lets nothing float: floating objects stand where they are anchored.
 */
package app.docviewer.api.layout

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.Limits
import app.docviewer.api.TableCell
import app.docviewer.api.VAlign
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Lays a document out on pages. Ops are in points from each page's top-left corner; a section
 * starts a new page, and each page holds the section's columns side by side.
 */
class Paginator(private val measurer: TextMeasurer, private val limits: Limits = Limits.DEFAULT) {
    /** An unbreakable strip of a column with its ops from its top-left; [brk] 1 starts a new column, 2 a new page. */
    private class Slab(val h: Float, val ops: List<DrawOp>, val brk: Int = 0)

    /** A piece of a line: [trim] is its width without trailing spaces, [gap] marks a trailing space. */
    private class Bit(
        val w: Float, val trim: Float, val asc: Float, val desc: Float, val size: Float, val gap: Boolean,
        val draw: ((x: Float, base: Float, last: Boolean) -> DrawOp)?,
    ) { var x = 0f }

    /** A word with its trailing spaces, or a run of leading spaces. */
    private val words = Regex("[^ ]+ *| +")
    private var pageNo = 1
    private var total = 0
    private var usedTotal = false

    fun paginate(doc: FlowDocument, cancel: CancelToken): List<LaidOutPage> {
        total = 0; usedTotal = false
        val first = run(doc, cancel)
        // A total-pages field is known only after a first pass.
        if (!usedTotal) return first
        total = first.size
        return run(doc, cancel)
    }

    private fun run(doc: FlowDocument, cancel: CancelToken): List<LaidOutPage> {
        val pages = ArrayList<LaidOutPage>()
        for (sec in doc.sections) {
            val pg = sec.page
            val cols = pg.columns.coerceAtLeast(1)
            val colW = (pg.contentWidth - pg.columnGap * (cols - 1)) / cols
            val bottom = pg.heightPt - pg.marginBottom
            var ops = ArrayList<DrawOp>(); var col = 0; var y = pg.marginTop
            pageNo = pages.size + 1
            fun flush() {
                pages.add(LaidOutPage(pg.widthPt, pg.heightPt, ops))
                ops = ArrayList(); col = 0; y = pg.marginTop; pageNo = pages.size + 1
            }
            fun nextFrame() { if (col + 1 < cols) { col++; y = pg.marginTop } else flush() }
            val slabs = sec.blocks.asSequence().flatMap {
                if (cancel.isCancelled) throw CancellationException()
                slabs(it, colW)
            }
            for (s in slabs) {
                if (s.brk == 2) { if (y > pg.marginTop || col > 0) flush() }
                else if (s.brk == 1 || (y + s.h > bottom && y > pg.marginTop)) nextFrame()
                val x = pg.marginLeft + col * (colW + pg.columnGap)
                s.ops.mapTo(ops) { move(it, x, y) }
                y += s.h
            }
            flush()
        }
        return pages
    }

    private fun move(op: DrawOp, dx: Float, dy: Float): DrawOp = when (op) {
        is DrawOp.Rect -> op.copy(x = op.x + dx, y = op.y + dy)
        is DrawOp.Line -> op.copy(x1 = op.x1 + dx, y = op.y + dy, x2 = op.x2 + dx, y2 = op.y2 + dy)
        is DrawOp.Text -> op.copy(x = op.x + dx, baseline = op.baseline + dy)
        is DrawOp.Image -> op.copy(x = op.x + dx, y = op.y + dy)
        is DrawOp.Placeholder -> op.copy(x = op.x + dx, y = op.y + dy)
    }

    private fun alignX(a: Align?, free: Float) = when (a) {
        Align.CENTER -> free / 2; Align.RIGHT -> free; else -> 0f
    }.coerceAtLeast(0f)

    private fun slabs(b: Block, w: Float): List<Slab> = when (b) {
        is Block.Paragraph -> para(b, w)
        is Block.PageBreak -> listOf(Slab(0f, emptyList(), 2))
        is Block.Table -> table(b, w)
        is Block.Image -> {
            // Images wider than the column shrink to it, keeping their proportions.
            val k = if (b.widthPt > w && b.widthPt > 0f) w / b.widthPt else 1f
            val iw = b.widthPt * k; val ih = b.heightPt * k; val x = alignX(b.align, w - iw)
            val frame = b.border?.let { box(x, 0f, x + iw, ih, it, it, it, it) } ?: emptyList()
            listOf(Slab(ih, listOf(DrawOp.Image(x, 0f, iw, ih, b.imageId)) + frame))
        }
        is Block.Shape ->
            listOf(Slab(b.heightPt, listOf(DrawOp.Placeholder(alignX(b.align, w - b.widthPt), 0f, b.widthPt, b.heightPt, "도형"))))
        is Block.Notice -> if (b.text.isEmpty()) emptyList()
            else para(Block.Paragraph(listOf(Inline.Text(b.text, CharStyle(color = 0xFF808080.toInt())))), w)
    }

    /** Lines of edges from (x1, y1) to (x2, y2); null sides are left out. */
    private fun box(x1: Float, y1: Float, x2: Float, y2: Float, t: Border?, b: Border?, l: Border?, r: Border?) = listOfNotNull(
        t?.let { DrawOp.Line(x1, y1, x2, y1, it.widthPt, it.color) },
        b?.let { DrawOp.Line(x1, y2, x2, y2, it.widthPt, it.color) },
        l?.let { DrawOp.Line(x1, y1, x1, y2, it.widthPt, it.color) },
        r?.let { DrawOp.Line(x2, y1, x2, y2, it.widthPt, it.color) },
    )

    /** One slab per line; spacing before and after joins the first and last line. */
    private fun para(p: Block.Paragraph, w: Float): List<Slab> {
        val st = p.style
        val left = st.indentLeft; val right = w - st.indentRight
        val lines = ArrayList<Pair<List<Bit>, Boolean>>()
        var line = ArrayList<Bit>(); var x = left + st.firstLine
        var endStyle = CharStyle.DEFAULT
        fun br(hard: Boolean) { lines.add(line to hard); line = ArrayList(); x = left }
        fun add(b: Bit) { b.x = x; line.add(b); x += b.w }
        fun text(s: String, cs: CharStyle) {
            endStyle = cs
            for (m in words.findAll(s)) {
                var rest = m.value
                while (rest.isNotEmpty()) {
                    val trim = measurer.advance(rest.trimEnd(), cs)
                    if (x + trim <= right + 0.01f || rest.isBlank()) {
                        val t = rest; val tw = if (t.endsWith(' ')) measurer.advance(t, cs) else trim
                        add(Bit(tw, trim, measurer.ascent(cs), measurer.descent(cs), cs.sizePt, t.endsWith(' ')) { bx, base, last ->
                            if (last) DrawOp.Text(bx, base, t.trimEnd(), cs, trim) else DrawOp.Text(bx, base, t, cs, tw)
                        })
                        break
                    }
                    if (line.isNotEmpty()) { br(false); continue }
                    // A word wider than the line is cut at the last character that fits, at least one.
                    var n = 1
                    while (n < rest.length && x + measurer.advance(rest.substring(0, n + 1), cs) <= right) n++
                    val t = rest.substring(0, n); val tw = measurer.advance(t, cs)
                    add(Bit(tw, tw, measurer.ascent(cs), measurer.descent(cs), cs.sizePt, false) { bx, base, _ -> DrawOp.Text(bx, base, t, cs, tw) })
                    rest = rest.substring(n)
                }
            }
        }
        for (i in p.inlines) when (i) {
            is Inline.Text -> text(i.text, i.style)
            is Inline.Field -> text(if (i.kind == FieldKind.PAGE_NUMBER) pageNo.toString() else { usedTotal = true; total.toString() }, i.style)
            is Inline.NoteRef -> text(i.mark, i.style)
            is Inline.Tab -> {
                // The next stop past the pen, or the next multiple of 40pt.
                val nx = st.tabStops.map { it.pos }.sorted().firstOrNull { it > x + 0.5f } ?: ((floor(x / 40f) + 1) * 40f)
                if (nx > right && line.isNotEmpty()) br(false) else add(Bit(nx - x, nx - x, 0f, 0f, 0f, false, null))
            }
            is Inline.LineBreak -> br(true)
            is Inline.Image -> {
                val k = if (i.widthPt > right - left && i.widthPt > 0f) (right - left) / i.widthPt else 1f
                val iw = i.widthPt * k; val ih = i.heightPt * k
                if (x + iw > right && line.isNotEmpty()) br(false)
                add(Bit(iw, iw, ih, 0f, 0f, false) { bx, base, _ -> DrawOp.Image(bx, base - ih, iw, ih, i.imageId) })
            }
            is Inline.Placeholder -> {
                if (x + 40f > right && line.isNotEmpty()) br(false)
                add(Bit(40f, 40f, 12f, 0f, 0f, false) { bx, base, _ -> DrawOp.Placeholder(bx, base - 12f, 40f, 12f, i.label.substringBefore(':')) })
            }
        }
        br(true)
        return lines.mapIndexed { li, (bits, hard) ->
            val asc = bits.maxOfOrNull { it.asc }?.takeIf { it > 0f } ?: measurer.ascent(endStyle)
            val desc = bits.maxOfOrNull { it.desc }?.takeIf { it > 0f } ?: measurer.descent(endStyle)
            val size = bits.maxOfOrNull { it.size }?.takeIf { it > 0f } ?: endStyle.sizePt
            val ls = st.lineSpacing
            val h = when (ls.kind) {
                LineSpacing.Kind.FIXED -> ls.value
                LineSpacing.Kind.AT_LEAST -> max(asc + desc, ls.value)
                else -> max(asc + desc, size * ls.value / 100f)
            }
            val before = if (li == 0) st.spaceBefore else 0f
            val after = if (li == lines.size - 1) st.spaceAfter else 0f
            val lineLeft = if (li == 0) left + st.firstLine else left
            val slack = (right - (bits.lastOrNull()?.let { it.x + it.trim } ?: lineLeft)).coerceAtLeast(0f)
            val gaps = bits.dropLast(1).count { it.gap }
            val justify = st.align == Align.DISTRIBUTE || (st.align == Align.JUSTIFY && !hard)
            val per = if (justify && gaps > 0) slack / gaps else 0f
            var extra = alignX(st.align, slack)
            val ops = ArrayList<DrawOp>()
            bits.forEachIndexed { k, b ->
                b.draw?.invoke(b.x + extra, before + asc, k == bits.size - 1)?.let { op ->
                    // Neighbouring pieces of one style become one op.
                    val prev = ops.lastOrNull()
                    if (op is DrawOp.Text && prev is DrawOp.Text && prev.style == op.style && abs(prev.x + prev.width - op.x) < 0.01f)
                        ops[ops.size - 1] = prev.copy(text = prev.text + op.text, width = op.x + op.width - prev.x)
                    else ops.add(op)
                }
                if (b.gap) extra += per
            }
            Slab(before + h + after, ops, if (li > 0) 0 else if (st.pageBreakBefore) 2 else if (st.columnBreak) 1 else 0)
        }
    }

    /** Rows bound by row spans make one slab, so a table breaks across pages only between them. */
    private fun table(t: Block.Table, w: Float): List<Slab> {
        val n = max(t.columnWidths.size, t.rows.maxOfOrNull { r -> r.cells.maxOfOrNull { it.col + it.colSpan } ?: 0 } ?: 0)
        if (n == 0) return emptyList()
        // Stored widths count only if all are positive; missing ones get an equal share, and a
        // table wider than the column shrinks to it.
        val avail = (w - t.indentLeft).coerceAtLeast(40f)
        val cw = if (t.columnWidths.size == n && t.columnWidths.all { it > 0f }) t.columnWidths.toFloatArray()
            else FloatArray(n) { t.columnWidths.getOrNull(it)?.takeIf { x -> x > 0f } ?: (avail / n) }
        val tot = cw.sum()
        if (tot > avail) for (i in cw.indices) cw[i] = cw[i] * avail / tot
        val xs = FloatArray(n + 1)
        xs[0] = t.indentLeft + alignX(t.align, avail - cw.sum())
        for (i in 0 until n) xs[i + 1] = xs[i] + cw[i]
        class Placed(val c: TableCell, val r: Int, val c0: Int, val c1: Int, val end: Int, val h: Float, val slabs: List<Slab>)
        val cells = t.rows.flatMapIndexed { r, row ->
            row.cells.map { c ->
                val c0 = c.col.coerceIn(0, n - 1); val c1 = (c.col + c.colSpan).coerceIn(c0 + 1, n)
                val s = c.blocks.flatMap { slabs(it, xs[c1] - xs[c0] - 2 * c.paddingPt) }
                Placed(c, r, c0, c1, min(r + c.rowSpan.coerceAtLeast(1), t.rows.size), s.sumOf { it.h.toDouble() }.toFloat() + 2 * c.paddingPt, s)
            }
        }
        val rh = FloatArray(t.rows.size) { r -> max(t.rows[r].heightPt, 4f) }
        for (p in cells) if (p.end == p.r + 1) rh[p.r] = max(rh[p.r], p.h)
        for (p in cells) {
            val have = (p.r until p.end).sumOf { rh[it].toDouble() }.toFloat()
            if (p.h > have) rh[p.end - 1] += p.h - have
        }
        val ys = FloatArray(t.rows.size + 1)
        for (r in rh.indices) ys[r + 1] = ys[r] + rh[r]
        val out = ArrayList<Slab>()
        var s = 0
        while (s < t.rows.size) {
            var e = s + 1; var r = s
            while (r < e) { e = max(e, cells.filter { it.r == r }.maxOfOrNull { it.end } ?: e); r++ }
            val bg = ArrayList<DrawOp>(); val body = ArrayList<DrawOp>(); val lines = ArrayList<DrawOp>()
            for (p in cells) if (p.r in s until e) {
                val c = p.c
                val x1 = xs[p.c0]; val x2 = xs[p.c1]; val y1 = ys[p.r] - ys[s]; val y2 = ys[p.end] - ys[s]
                if (c.background != 0) bg.add(DrawOp.Rect(x1, y1, x2 - x1, y2 - y1, c.background))
                val free = y2 - y1 - p.h
                var y = y1 + c.paddingPt + when (c.verticalAlign) { VAlign.CENTER -> free / 2; VAlign.BOTTOM -> free; else -> 0f }
                for (sl in p.slabs) { sl.ops.mapTo(body) { move(it, x1 + c.paddingPt, y) }; y += sl.h }
                lines += box(x1, y1, x2, y2, c.borderTop, c.borderBottom, c.borderLeft, c.borderRight)
            }
            out.add(Slab(ys[e] - ys[s], bg + body + lines))
            s = e
        }
        return out
    }
}
