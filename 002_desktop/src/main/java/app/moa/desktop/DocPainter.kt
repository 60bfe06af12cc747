/*
 * Paints laid-out document pages onto an AWT Graphics2D in points, layering a white page,
 * background image, page border, behind and inline objects, paragraph shading, master-page
 * content, text lines with caller hooks, front floating objects, memos, footnotes, and finally
 * headers and footers. Header, footer and master blocks are laid out again through the viewer
 * library's Paginator on one tall page. Those layouts are cached by block-list identity, width,
 * page number and page total. Image caches are kept per image source by identity so repeated
 * paints reuse them. paintPage stores the page total in a field that paintLine reads for
 * total-page fields, and thumbnail lays out the document and then calls paintPage under a scale
 * transform.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.Limits
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.Wrap
import app.docviewer.api.layout.DrawOp
import app.docviewer.api.layout.Paginator

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.IdentityHashMap

internal class DocPainter(val layouter: Layouter) {
    /**
     * Keyed by identity of the image source, not equals, so two equal but distinct providers each
     * get their own cache; entries are never removed.
     */
    private val imageCaches = IdentityHashMap<Any, ImageCache>()
    /**
     * Page total from the latest paintPage call; paintLine uses it for non-page-number fields.
     */
    private var total = 0
    private fun imagesOf(o: EObject): ImageCache =
        imageCaches.getOrPut(o.images) { ImageCache(o.images) }

    /**
     * Maps an HfKey to (height, ops); it is bounded by the wholesale clear in hfLayout, and
     * clearHf empties it on demand.
     */
    private val hfCache = HashMap<HfKey, Pair<Float, List<DrawOp>>>()
    fun clearHf() { hfCache.clear() }

    /** 머리글/바닥글 블록 트리 레이아웃(문단+표+쪽번호 필드) → (전체높이, 절대좌표 ops) */
    fun hfLayout(blocks: List<Block>, width: Float, pageNo: Int, total: Int,
                 images: ImageProvider): Pair<Float, List<DrawOp>> {
        // Instead of evicting single entries, all layouts are dropped once more than 400 are held,
        // so memory stays bounded at the cost of laying out current pages again.
        if (hfCache.size > 400) hfCache.clear()
        val key = HfKey(blocks, width, pageNo, total)
        return hfCache.getOrPut(key) {
            // Each field inline of a top-level paragraph becomes plain text in the same style:
            // PAGE_NUMBER becomes pageNo and any other kind becomes total, so page 3 of 12 shows
            // "3" and "12". Fields inside non-paragraph blocks stay as they are.
            val sub = blocks.map { b -> if (b is Block.Paragraph)
                b.copy(inlines = b.inlines.map { i -> if (i is Inline.Field)
                    Inline.Text(if (i.kind == FieldKind.PAGE_NUMBER) pageNo.toString()
                    else total.toString(), i.style) else i }) else b }
            // One section, width wide and 20,000 points tall with its other setup values zero, so
            // the blocks fit on the first page and ops come out relative to their top-left.
            val fd = FlowDocument(listOf(Section(
                PageSetup(width, 20_000f, 0f, 0f, 0f, 0f, 0f, 0f), sub)), images, emptySet())
            // Any exception during pagination yields no ops and height 0, and that empty result is
            // cached like any other.
            val ops = try {
                Paginator(AwtMeasurer(), Limits.DEFAULT).paginate(fd, CancelToken())
                    .firstOrNull()?.ops ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
            // Height is the lowest extent of any op: text adds 0.3 of its point size below the
            // baseline, lines take the larger y, and boxes take y plus h. For example, 10pt text
            // at baseline 12 gives 15, and no ops gives 0.
            val h = ops.fold(0f) { acc, op -> maxOf(acc, when (op) {
                is DrawOp.Text -> op.baseline + op.style.sizePt * 0.3f
                is DrawOp.Rect -> op.y + op.h
                is DrawOp.Line -> maxOf(op.y, op.y2)
                is DrawOp.Image -> op.y + op.h
                is DrawOp.Placeholder -> op.y + op.h
            }) }
            h to ops
        }
    }
    /**
     * Header top is headerDistance, at least 8. Footer top leaves footerDistance (min 8) below it
     * but never rises above the bottom margin line: an 842pt page with distance 30, h 20 and
     * marginBottom 56 gives max(792, 786) = 792.
     */
    fun hfTop(pg: PageSetup, header: Boolean, h: Float): Float =
        if (header) pg.headerDistance.coerceAtLeast(8f)
        else (pg.heightPt - pg.footerDistance.coerceAtLeast(8f) - h)
            .coerceAtLeast(pg.heightPt - pg.marginBottom)
    /**
     * Prefers the page's hf metadata, then its section's, then the document default.
     */
    fun metaOf(doc: EDoc, page: PageBox): SecMeta = page.hf ?: page.sec ?: doc.meta0
    fun hfBlocks(doc: EDoc, page: PageBox, header: Boolean): List<Block> {
        // page.hide is a bit mask: bit 1 hides the header and bit 2 hides the footer; paintPage
        // tests bits 4, 8 and 0x10.
        if ((page.hide and (if (header) 1 else 2)) != 0) return emptyList()
        val m = metaOf(doc, page)
        // Metadata is asked with the 1-based page number and the page's firstInSec flag.
        return if (header) m.headerFor(page.index + 1, page.firstInSec)
               else m.footerFor(page.index + 1, page.firstInSec)
    }
    fun paintHeaderFooter(g: Graphics2D, doc: EDoc, page: PageBox, total: Int) {
        val pg = page.pg
        val ic = imageCaches.getOrPut(doc.images) { ImageCache(doc.images) }
        // Header first, then footer, each drawn on its own copy of g so the translation does not
        // leak into the caller's transform.
        listOf(true, false).forEach { header ->
            val bs = hfBlocks(doc, page, header)
            if (bs.isNotEmpty()) {
                val (h, ops) = hfLayout(bs, pg.contentWidth, page.index + 1, total, doc.images)
                val gg = g.create() as Graphics2D
                gg.translate(pg.marginLeft.toDouble(), hfTop(pg, header, h).toDouble())
                PagePainter.paintOps(gg, ops, ic)
                gg.dispose()
            }
        }
    }
    /**
     * When false, paintPage draws no memo boxes or leaders.
     */
    var showMemos = true

    /**
     * 페이지 1장 그리기. hooks로 선택/찾기/회색글 등 오버레이를 줄 단위로 그린다.
     * g는 이 페이지의 좌상단이 원점인 변환이 걸린 상태.
     */
    fun paintPage(g: Graphics2D, doc: EDoc, page: PageBox,
                  underlay: ((Graphics2D, LineBox) -> Unit)? = null,
                  overlay: ((Graphics2D, LineBox) -> Unit)? = null,
                  objectOverlay: ((Graphics2D, ObjBox) -> Unit)? = null,
                  total: Int = page.index + 1) {
        // Stored before drawing so the paintLine calls below see this page's total.
        this.total = total
        Moa.antialias(g)
        val pg = page.pg
        g.color = Color.WHITE
        // The full page is filled white first, so every later layer draws over a clean page.
        g.fill(Rectangle2D.Float(0f, 0f, pg.widthPt, pg.heightPt))
        // 배경그림(쪽색 아래)
        pg.background?.takeIf { (page.hide and 0x10) == 0 }?.let { bg ->
            imageCaches.getOrPut(doc.images) { ImageCache(doc.images) }.get(bg)?.let { img ->
                g.drawImage(img, 0, 0, pg.widthPt.toInt(), pg.heightPt.toInt(), null)
            }
        }

        // Hide bit 8 suppresses the border; bit 0x10 suppresses the background image above.
        pg.border?.takeIf { (page.hide and 8) == 0 }?.let { b ->
            val gg = g.create() as Graphics2D
            val c = Color(b.color, true)
            // A colour with zero alpha gets alpha forced to 255, so a plain RGB value still shows.
            gg.color = if (c.alpha == 0) Color(b.color or (0xFF shl 24)) else c
            gg.stroke = BasicStroke(b.widthPt)
            // The border sits 14.17 points outside the content rectangle on every side.
            val off = 14.17f
            gg.draw(Rectangle2D.Float(
                pg.marginLeft - off, pg.marginTop - off,
                pg.contentWidth + 2 * off, pg.contentHeight + 2 * off))
            gg.dispose()
        }

        // 그림을 본문(배경 뒤)->텍스트->본문(앞) 순으로 배치
        val clip = g.clipBounds
        // First pass: objects behind text plus all non-floating ones. Floating objects not behind
        // text are painted after the lines.
        page.objs.filter { it.wrap == Wrap.BEHIND || !it.floating }.forEach { paintObj(g, doc, it, objectOverlay) }
        // 문단 테두리·음영: 줄들이 모인 본문영역을 좌우 여밈
        page.lines.groupBy { it.block }.forEach { (bi, ls) ->
            val para = doc.blocks.getOrNull(bi) as? EPara ?: return@forEach
            val pf = para.pfmt ?: return@forEach
            if (pf.border == 0 && pf.shade == 0) return@forEach
            val top = ls.minOf { it.top } - 2f
            val bot = ls.maxOf { it.top + it.height } + 1f
            val l = pg.marginLeft + pf.indentLeft - 3f
            val r = pg.widthPt - pg.marginRight - pf.indentRight + 3f
            if (pf.shade != 0) {
                // Shade and border values are RGB with alpha forced to 255.
                g.color = Color(pf.shade or (0xFF shl 24), true)
                g.fill(Rectangle2D.Float(l, top, r - l, bot - top))
            }
            if (pf.border != 0) {
                g.color = Color(pf.border or (0xFF shl 24), true)
                g.stroke = BasicStroke(0.6f)
                g.draw(Rectangle2D.Float(l, top, r - l, bot - top))
            }
        }

        // 바탕쪽(쪽 바탕 개체) — 머리말 뒤, 본문 아래
        if (doc.master.isNotEmpty() && (page.hide and 4) == 0) {
            val (_, ops) = hfLayout(doc.master, pg.contentWidth, page.index + 1, total, doc.images)
            val gg = g.create() as Graphics2D
            gg.translate(pg.marginLeft.toDouble(), pg.marginTop.toDouble())
            PagePainter.paintOps(gg, ops, imageCaches.getOrPut(doc.images) { ImageCache(doc.images) })
            gg.dispose()
        }

        for (ln in page.lines) {
            // A line is skipped only when it lies wholly below or wholly above the clip.
            if (clip != null && (ln.top.toDouble() > clip.maxY ||
                        (ln.top + ln.height).toDouble() < clip.minY)) continue
            // underlay runs before the line's glyphs and overlay after, so a hook can sit behind
            // text or cover it.
            underlay?.invoke(g, ln)
            paintLine(g, doc, ln)
            overlay?.invoke(g, ln)
        }
        // 글앞/자리차지 그림
        page.objs.filter { it.floating && it.wrap != Wrap.BEHIND }.forEach { paintObj(g, doc, it, objectOverlay) }
        if (showMemos) paintMemos(g, doc, page)
        paintFootNotes(g, page)
        // Headers and footers come last and therefore draw over body content.
        paintHeaderFooter(g, doc, page, total)
    }

    private fun paintObj(g: Graphics2D, doc: EDoc, ob: ObjBox,
                         objectOverlay: ((Graphics2D, ObjBox) -> Unit)?) {
        // Blocks that are not EObject are skipped entirely, including the overlay hook.
        val eo = doc.blocks.getOrNull(ob.block) as? EObject ?: return
        // Custom objects with positive width are vector-painted to the box size, and custom
        // objects of other block kinds draw nothing. Other objects replay their precomputed ops at
        // the box origin on a translated copy of g.
        if (ob.w > 0f && eo.custom) when (val pb = eo.block) {
            // 직접 선·도형은 박스 크기에 맞춰 벡터로 그린다
            is Block.Shape -> ShapePaint.paintShape(g, pb, ob.x, ob.top, ob.w, ob.height)
            is Block.Image -> ShapePaint.paintImage(g, pb, imagesOf(eo).get(pb.imageId),
                ob.x, ob.top, ob.w, ob.height)
            else -> {}
        } else { val og = g.create() as Graphics2D
            og.translate(ob.x.toDouble(), ob.top.toDouble())
            PagePainter.paintOps(og, ob.ops, imagesOf(eo)); og.dispose() }
        objectOverlay?.invoke(g, ob)
    }

    /** 쪽 아래 각주: 구분선 + 번호)문단 */
    fun paintFootNotes(g: Graphics2D, page: PageBox) {
        // No notes means no separator rule either.
        if (page.notes.isEmpty()) return
        val pg = page.pg
        // Local total here is a height: each note line reserves 13pt, stacked up from the bottom
        // margin. Notes of 1 and 2 lines reserve 39pt.
        val total = page.notes.sumOf { it.second.size } * 13f
        var y = pg.heightPt - pg.marginBottom - total
        g.color = Color(0x333333)
        g.stroke = BasicStroke(0.5f)
        // Separator spans one third of the content width, 5pt above the notes block.
        g.draw(Line2D.Float(pg.marginLeft, y - 5f, pg.marginLeft + pg.contentWidth / 3f, y - 5f))
        val f = FootNotes.font()
        g.font = f
        val fm = g.fontMetrics
        for ((mark, text) in page.notes) {
            val first = "$mark)"
            // The mark is drawn at the margin, and every text line starts after the width of
            // "mark) ", so continuation lines align with the first.
            val indent = fm.stringWidth("$first ").toFloat()
            text.forEachIndexed { i, line ->
                val yy = y + 10.139999f
                if (i == 0) g.drawString(first, pg.marginLeft, yy)
                g.drawString(line, pg.marginLeft + indent, yy)
                y += 13f
            }
        }
    }

    /**
     * 메모를 본문 오른쪽 여백에 주석창으로 표시한다.
     * 글자에서 가지선으로 이어지고, 연속 메모는 서로 겹치지 않게 쌓는다.
     */
    fun paintMemos(g: Graphics2D, doc: EDoc, page: PageBox) {
        val pg = page.pg
        class Anchor(val x: Float, val y: Float, val memo: String)
        // 앵커: (문서 좌표) 메모가 붙은 글자의 왼쪽 아래, 그리고 문서 순서(Y)
        val anchors = ArrayList<Anchor>()
        // Key "block:memo" keeps one anchor per distinct memo text per block, at its first
        // character on this page; the same text in two paragraphs gives two boxes.
        val seen = HashSet<String>()
        for (ln in page.lines) {
            val p = doc.blocks.getOrNull(ln.block) as? EPara ?: continue
            for (k in ln.start until ln.end) {
                val mm = p.fmts[k].memo ?: continue
                // Anchor is the character's left edge, 2pt below the baseline.
                if (seen.add("${ln.block}:$mm")) anchors.add(Anchor(ln.xAt(k), ln.baseline + 2f, mm))
            }
        }
        // 그림 위에 붙은 메모(글상자·그림의 memo)도 앵커에 포함
        for (ob in page.objs) {
            // Object memos come from the styles of text ops inside the object; their yellow band
            // is painted here, since paintLine only handles paragraph lines.
            if (doc.blocks.getOrNull(ob.block) !is EObject) continue
            // 개체 안 글자들의 메모를 쓴다
            ob.ops.forEach { op -> if (op is DrawOp.Text) op.style.memo?.let { mm ->
                val x = ob.x + op.x; val y = ob.top + op.baseline
                // 메모가 붙은 글자 위 음영
                g.color = Color(255, 214, 80, 90)
                g.fill(Rectangle2D.Float(x, y - op.style.sizePt * 0.9f, op.width,
                    op.style.sizePt * 1.18f))
                if (seen.add("${ob.block}:$mm")) anchors.add(Anchor(x, y + 2f, mm))
            } }
        }
        // Boxes start 6pt inside the right margin and are the margin minus 12 wide but at least
        // 40: a 56pt margin gives 44pt.
        val left = pg.widthPt - pg.marginRight + 6f      // 오른쪽 여백 안
        val maxW = (pg.marginRight - 12f).coerceAtLeast(40f)
        var nextTop = 0f
        // Sorted by anchor y so each box can be pushed below the previous one.
        anchors.sortedBy { it.y }.forEach { a ->
            val text = a.memo
            val font = Moa.ui(7.5f)
            g.font = font
            val fm = g.fontMetrics
            // 줄 나누기(폭에 맞춰)
            val lines = ArrayList<String>(); var cur = ""
            // Greedy character wrap: a newline ends the current line, and a character that would
            // exceed maxW - 8 starts a new line with itself. A leading newline, or consecutive
            // newlines, produce empty lines.
            for (ch in text) { if (ch == '\n' || fm.stringWidth(cur + ch) > maxW - 8) {
                lines.add(cur); cur = if (ch == '\n') "" else ch.toString() } else cur += ch }
            if (cur.isNotEmpty()) lines.add(cur)
            // At most six lines are shown and the rest is dropped; box height is lines times font
            // height plus 6.
            val shown = lines.take(6)
            val boxH = shown.size * fm.height + 6f
            // 앵커 높이에 두되 직전 메모와 겹치면 그 아래로 민다
            val top = maxOf(a.y - 10f, nextTop)
            g.color = Color(0xFFF6C8)
            g.fill(RoundRectangle2D.Float(left, top, maxW, boxH, 6f, 6f))
            g.color = Color(0xE0B040)
            g.stroke = BasicStroke(0.5f)
            g.draw(RoundRectangle2D.Float(left, top, maxW, boxH, 6f, 6f))
            // 가지선
            g.draw(Line2D.Float(a.x, a.y, left, top + 6f))
            g.color = Color(0x333333)
            shown.forEachIndexed { i, s -> g.drawString(s, left + 4f, top + 3f + fm.ascent + i * fm.height) }
            nextTop = top + boxH + 3f
        }
    }

    fun paintLine(g: Graphics2D, doc: EDoc, ln: LineBox) {
        // The line's block must be an EPara, or the cast throws.
        val p = doc.blocks[ln.block] as EPara
        // 형광펜 배경
        var k = ln.start
        // Adjacent characters with the same non-zero highlight merge into one rectangle. It runs
        // from 0.9 of the line's largest size above the baseline to 0.28 below, so maxSize 10
        // spans baseline-9 to baseline+2.8.
        while (k < ln.end) {
            val c = p.fmts[k].highlight
            if (c == 0) { k++; continue }
            var e = k
            while (e < ln.end && p.fmts[e].highlight == c) e++
            g.color = Color(c or (0xFF shl 24), true)
            val s = ln.maxSize
            g.fill(Rectangle2D.Float(ln.xAt(k), ln.baseline - s * 0.9f, ln.xAt(e) - ln.xAt(k), s * 1.18f))
            k = e
        }
        // 메모·지시글 배경
        k = ln.start
        // Runs merge only while both memo and clickHere match. Memo runs get pale yellow,
        // clickHere runs a pale fill with a dashed orange outline, and a run with both gets both.
        while (k < ln.end) {
            val f0 = p.fmts[k]
            if (f0.memo == null && f0.clickHere == null) { k++; continue }
            var e = k
            while (e < ln.end && p.fmts[e].memo == f0.memo &&
                p.fmts[e].clickHere == f0.clickHere) e++
            val s = ln.maxSize
            val r = Rectangle2D.Float(ln.xAt(k), ln.baseline - s * 0.9f,
                ln.xAt(e) - ln.xAt(k), s * 1.18f)
            if (f0.memo != null) { g.color = Color(0xFFF1B0); g.fill(r) }
            if (f0.clickHere != null) {
                g.color = Color(0xFFF4EA); g.fill(r)
                g.color = Color(0xE8710A)
                g.stroke = BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    1f, floatArrayOf(1.5f, 1.5f), 0f)
                g.draw(r)
            }
            k = e
        }
        // Glyphs are drawn after both background passes so text sits on top.
        for (i in ln.start until ln.end) {
            val c = p.text[i]
            val f = p.fmts[i]
            val x = ln.xAt(i)
            val x2 = ln.xAt(i + 1)
            // Zero-width spaces draw nothing, not even decorations.
            if (c == '\u200B') continue
            // 지시글 구간이 안내문 그대로면 안내선 색으로 그린다
            val guide = f.clickHere != null && f.clickGuide != null &&
                runText(p, i) { it.clickHere } == f.clickGuide
            // 문서 글자색은 그대로 두고, 변경 추적·하이퍼링크·지시글 안내문만 고정색으로 그린다.
            val col = when {
                f.del -> Color(0xD7262E)            // 삭제 줄긋기 — 항상 빨강
                f.ins -> Color(0x2B63D9)            // 삽입 밑줄 — 항상 파랑
                guide -> Color(0xD7262E)            // 지시글 안내선
                f.link != null && (f.color or (0xFF shl 24)) == 0xFF000000.toInt()
                    -> Color(0x0563C1)              // 하이퍼링크(검정→파랑)
                else -> Color(f.color or (0xFF shl 24), true)   // 회색글 등 논리색 그대로
            }
            if (f.eq != null) {
                // Equations are drawn whole by EqRender and get no decorations.
                EqRender.draw(g, f.eq, f.size, x, ln.baseline, col)
                continue
            }
            // Superscript rises by a third of the size and subscript drops by 0.15: 12pt
            // superscript sits 4pt up. Fields and decorations ignore this and use the baseline.
            val base = ln.baseline + (if (f.sup) -f.size * 0.33f else if (f.sub) f.size * 0.15f else 0f)
            if (f.field != null) {
                g.color = col
                g.font = layouter.font(f)
                // Page fields show the zero-based line page plus one. Other kinds show the stored
                // total, but never less than that page number, so total 0 on page 3 shows 3.
                g.drawString(if (f.field == FieldKind.PAGE_NUMBER)
                    (ln.page + 1).toString() else maxOf(total, ln.page + 1).toString(), x, ln.baseline)
            } else if (c != ' ' && c != '\t') {
            g.color = col
            g.font = layouter.font(f)
            // Width ratio scales horizontally about the glyph origin; the saved transform is
            // restored afterwards.
            if (f.ratio != 100) {
                val at = g.transform
                g.translate(x.toDouble(), base.toDouble())
                g.scale(f.ratio / 100.0, 1.0)
                g.drawString(c.toString(), 0f, 0f)
                g.transform = at
            } else {
                g.drawString(c.toString(), x, base)
            }
            }
            // 밑줄/취소선은 글자와 같은 색으로 그린다
            if (f.ins) { g.color = col; g.stroke = BasicStroke(maxOf(0.5f, f.size / 16f))
                g.draw(Line2D.Float(x, ln.baseline + f.size * 0.2f, x2, ln.baseline + f.size * 0.2f)) }
            if (f.del) { g.color = col; g.stroke = BasicStroke(maxOf(0.6f, f.size / 14f))
                g.draw(Line2D.Float(x, ln.baseline - f.size * 0.3f, x2, ln.baseline - f.size * 0.3f)) }
            // Links are underlined even without the underline flag.
            if (f.underline || f.link != null) {
                g.color = col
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

    /** i글자가 속한 같은 속성 구간의 문자열 */
    private fun runText(p: EPara, i: Int, key: (CharFmt) -> Any?): String {
        // Widens both ways while the key value stays equal, bounded by 0 and p.length, and returns
        // that substring.
        val k = key(p.fmts[i]); var a = i; var b = i
        while (a > 0 && key(p.fmts[a - 1]) == k) a--
        while (b < p.length && key(p.fmts[b]) == k) b++
        return p.text.substring(a, b)
    }

    /**
     * 썸네일: page 쪽을 폭 비율대로 축소 렌더한 이미지를 반환한다.
     *
     * g를 s만큼 축소해 doc points 좌표로 그린다.
     */
    fun thumbnail(doc: EDoc, widthPx: Int, page: Int = 0): BufferedImage {
        // The whole document is laid out again on every call.
        val lay = layouter.layout(doc)
        // 요청한 쪽이 있으면 그 쪽 크기를, 없으면 문서 기본 쪽 크기를 쓴다.
        val pb = lay.pages.getOrNull(page)
        val pg = pb?.pg ?: doc.page
        // Scale maps page width to pixels: 200px over a 595pt page gives about 0.336, and height
        // 842pt becomes 283px.
        val s = widthPx.toFloat() / pg.widthPt
        val img = BufferedImage(widthPx, (pg.heightPt * s).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        // doc points 좌표 그대로 그리도록 한 번만 축소 변환을 건다.
        g.scale(s.toDouble(), s.toDouble())
        // For an out-of-range page nothing is painted, so the image keeps the document page size
        // and stays black, as new TYPE_INT_RGB pixels are zero.
        lay.pages.getOrNull(page)?.let { paintPage(g, doc, it, total = lay.pages.size) }
        g.dispose()
        return img
    }

    /** 머리말·쪽번호 레이아웃 캐시 키(블록 리스트 참조+폭+쪽번호+전체 쪽수) */
    private class HfKey(val blocks: List<Block>, val width: Float, val pageNo: Int, val total: Int) {
        /**
         * Blocks compare by identity: an equal but distinct list misses, while a list changed in
         * place still hits its old entry.
         */
        override fun equals(other: Any?) = other is HfKey && other.blocks === blocks &&
            other.width == width && other.pageNo == pageNo && other.total == total
        override fun hashCode() = System.identityHashCode(blocks) * 31 + pageNo * 7 + total +
            width.hashCode()
    }
}
