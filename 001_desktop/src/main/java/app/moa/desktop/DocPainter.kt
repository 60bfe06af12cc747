package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.layout.DrawOp
import app.docviewer.api.layout.Paginator

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.util.IdentityHashMap

/** Painting: page backgrounds, objects, text lines, highlight runs and
 *  header/footer. */
internal class DocPainter(val layouter: Layouter) {
    // Image caches keyed by the source image provider.
    private val imageCaches = IdentityHashMap<Any, ImageCache>()
    /**
     * Set by each paintPage call and read by paintLine for page-total fields, so a direct
     * paintLine call uses the total of the last painted page.
     */
    private var total = 0

    private fun imagesOf(o: EObject) = imageCaches.getOrPut(o.images) { ImageCache(o.images) }

    // Header/footer layout cached by block list identity, width, page number
    // and page total.
    private class HfKey(val blocks: List<Block>, val width: Float, val pageNo: Int, val total: Int) {
        /**
         * Blocks compare by identity, so a list changed in place keeps its stale layout until
         * clearHf, while an equal copy misses the cache.
         */
        override fun equals(other: Any?) = other is HfKey && other.blocks === blocks &&
            other.width == width && other.pageNo == pageNo && other.total == total
        /**
         * Uses identityHashCode to agree with the identity comparison in equals.
         */
        override fun hashCode() = System.identityHashCode(blocks) * 31 + pageNo * 7 + total + width.hashCode()
    }
    private val hfCache = HashMap<HfKey, Pair<Float, List<DrawOp>>>()

    fun clearHf() = hfCache.clear()

    /** Layout of a header/footer block set: height and its ops. */
    fun hfLayout(blocks: List<Block>, width: Float, pageNo: Int, total: Int, images: app.docviewer.api.ImageProvider): Pair<Float, List<DrawOp>> {
        // Cleared wholesale when past 400 entries, so every page and total combination is not
        // kept.
        if (hfCache.size > 400) hfCache.clear()
        return hfCache.getOrPut(HfKey(blocks, width, pageNo, total)) {
            val sub = blocks.map { b ->
                if (b is Block.Paragraph) b.copy(inlines = b.inlines.map { i -> if (i is Inline.Field)
                    // Fields become literal text before layout so widths match the printed digits;
                    // every field kind other than PAGE_NUMBER shows the total.
                    Inline.Text(if (i.kind == FieldKind.PAGE_NUMBER) "$pageNo" else "$total", i.style) else i })
                else b
            }
            // Tall page with no margins keeps the whole block set on the first page, the only page
            // whose ops are used; content taller than 20000pt is dropped.
            val fd = FlowDocument(listOf(Section(PageSetup(width, 20000f, 0f, 0f, 0f, 0f, 0f, 0f), sub)), images, emptySet())
            val ops = try { Paginator(AwtMeasurer(), app.docviewer.api.Limits.DEFAULT)
                .paginate(fd, app.docviewer.api.CancelToken()).firstOrNull()?.ops ?: emptyList() }
                catch (_: Exception) { emptyList() }
            var h = 0f
            for (op in ops) h = maxOf(h, when (op) {
                is DrawOp.Rect -> op.y + op.h
                is DrawOp.Line -> maxOf(op.y, op.y2)
                is DrawOp.Text -> op.baseline + op.style.sizePt * 0.3f
                is DrawOp.Image -> op.y + op.h
                is DrawOp.Placeholder -> op.y + op.h
            })
            h to ops
        }
    }

    /** Top edge for a header/footer block of height [h]: at the header distance
     *  (header) or above the footer distance from the page bottom (footer). */
    fun hfTop(pg: PageSetup, header: Boolean, h: Float): Float =
        if (header) pg.headerDistance.coerceAtLeast(8f)
        else (pg.heightPt - pg.footerDistance.coerceAtLeast(8f) - h)
            .coerceAtLeast(pg.heightPt - pg.marginBottom)

    /** A page's header/footer meta: its own, else its section's, else the
     *  document's. */
    fun metaOf(doc: EDoc, page: PageBox) = page.hf ?: page.sec ?: doc.meta0

    /** Header/footer blocks for a page under the section's page plan
     *  (hidden via the page's bits) — pure model, no painting. */
    fun hfBlocks(doc: EDoc, page: PageBox, header: Boolean): List<Block> {
        // Bit 1 hides the header, bit 2 the footer.
        if (page.hide and (if (header) 1 else 2) != 0) return emptyList()
        val meta = metaOf(doc, page)
        return if (header) meta.headerFor(page.index + 1, page.firstInSec)
               else meta.footerFor(page.index + 1, page.firstInSec)
    }

    /** Paints a page's header and footer, with fields replaced by the page
     *  number and the page total. */
    fun paintHeaderFooter(g: Graphics2D, doc: EDoc, page: PageBox, total: Int) {
        val pg = page.pg
        val ic = imageCaches.getOrPut(doc.images) { ImageCache(doc.images) }
        for (header in listOf(true, false)) {
            val blocks = hfBlocks(doc, page, header)
            if (blocks.isEmpty()) continue
            val (h, ops) = hfLayout(blocks, pg.contentWidth, page.index + 1, total, doc.images)
            val gg = g.create() as Graphics2D
            gg.translate(pg.marginLeft.toDouble(), hfTop(pg, header, h).toDouble())
            PagePainter.paintOps(gg, ops, ic)
            gg.dispose()
        }
    }

    /** Paints a page into a context whose translation places the page's origin
     *  at the top-left. [underlay] runs BEFORE a line's text, [overlay] AFTER.
     *  [total] is the page count used for page-total fields. */
    fun paintPage(g: Graphics2D, doc: EDoc, page: PageBox,
                  underlay: ((Graphics2D, LineBox) -> Unit)? = null,
                  overlay: ((Graphics2D, LineBox) -> Unit)? = null,
                  objectOverlay: ((Graphics2D, ObjBox) -> Unit)? = null,
                  total: Int = page.index + 1) {
        this.total = total
        Moa.antialias(g)
        val pg = page.pg
        g.color = Color.WHITE
        g.fill(Rectangle2D.Float(0f, 0f, pg.widthPt, pg.heightPt))
        // Lines outside the clip bounds are skipped.
        val clip = g.clipBounds
        // Objects under text.
        for (ob in page.objs) {
            val o = doc.blocks.getOrNull(ob.block) as? EObject ?: continue
            val og = g.create() as Graphics2D
            og.translate(ob.x.toDouble(), ob.top.toDouble())
            val ops = ob.ops
            val cache = imagesOf(o)
            PagePainter.paintOps(og, ops, cache)
            og.dispose()
            objectOverlay?.invoke(g, ob)
        }
        for (ln in page.lines) {
            // Only lines wholly outside the clip are skipped; objects are always painted.
            if (clip != null && (ln.top > clip.maxY || ln.top + ln.height < clip.minY)) continue
            underlay?.invoke(g, ln)
            paintLine(g, doc, ln)
            overlay?.invoke(g, ln)
        }
        // Painted last, so headers and footers sit above objects and text.
        paintHeaderFooter(g, doc, page, total)
    }

    /** Paints one line from the block proper: highlight runs, then glyphs one
     *  by one at their x positions. Fields substituted by line.page/total. */
    fun paintLine(g: Graphics2D, doc: EDoc, ln: LineBox) {
        val p = doc.blocks[ln.block] as EPara
        // highlight runs behind the glyphs
        var k = ln.start
        while (k < ln.end) {
            val h = p.fmts[k].highlight
            if (h == 0) { k++; continue }
            var e = k
            while (e < ln.end && p.fmts[e].highlight == h) e++
            g.color = Color(h or 0xFF000000.toInt(), true)
            val sz = ln.maxSize
            // A maxSize of 10 gives a band from 9 above the baseline to 2.8 below it.
            g.fill(Rectangle2D.Float(ln.xAt(k), ln.baseline - sz * 0.9f,
                ln.xAt(e) - ln.xAt(k), sz * 1.18f))
            k = e
        }
        for (i in ln.start until ln.end) {
            val c = p.text[i]
            val f = p.fmts[i]
            val x = ln.xAt(i); val x2 = ln.xAt(i + 1)
            val col = Color(f.color or 0xFF000000.toInt(), true)
            if (f.field != null) {
                g.color = col; g.font = layouter.font(f)
                // ln.page is zero-based; the total shown is never below the current page number.
                g.drawString(if (f.field == FieldKind.PAGE_NUMBER) "${ln.page + 1}"
                             else "${maxOf(total, ln.page + 1)}", x, ln.baseline)
            } else if (c != ' ' && c != '\t') {
                g.color = col
                g.font = layouter.font(f)
                g.drawString(c.toString(), x, ln.baseline)
            }
            if (f.underline) {
                g.color = col
                // Stroke is size/16 with a floor of 0.5: 12pt gives 0.75.
                g.stroke = BasicStroke(maxOf(0.5f, f.size / 16f))
                g.draw(Line2D.Float(x, ln.baseline + f.size * 0.13f, x2, ln.baseline + f.size * 0.13f))
            }
            if (f.strike) {
                g.color = col
                g.stroke = BasicStroke(maxOf(0.5f, f.size / 16f))
                g.draw(Line2D.Float(x, ln.baseline - f.size * 0.3f, x2, ln.baseline - f.size * 0.3f))
            }
        }
    }

    /** Latest-layout thumbnail of a page, scaled to [widthPx]. */
    fun thumbnail(doc: EDoc, widthPx: Int, page: Int = 0): BufferedImage {
        val lay = layouter.layout(doc)
        val pg = lay.pages.getOrNull(page)?.pg ?: doc.page
        // A 200px width on a 595pt page gives a scale of about 0.336 and a height of 283px.
        val s = widthPx / pg.widthPt
        val img = BufferedImage(widthPx, (pg.heightPt * s).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.scale(s.toDouble(), s.toDouble())
        lay.pages.getOrNull(page)?.let { paintPage(g, doc, it, total = lay.pages.size) }
        g.dispose()
        return img
    }
}
