/*
 * Replaces the DOCX, DOC and PSD/PSB readers of the app.docviewer library, which the program uses
 * and which is not part of this repository. Apache POI (XWPF, HWPF) and TwelveMonkeys ImageIO do
 * the parsing; these readers turn what they give into the library's model. Lengths are points.
 */
package app.docviewer.engines

import app.docviewer.api.Align
import app.docviewer.api.ArgbPixels
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.DocError
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Place
import app.docviewer.api.RasterImage
import app.docviewer.api.Section
import app.docviewer.api.TabStop
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.model.Colorref
import org.apache.poi.hwpf.usermodel.BorderCode
import org.apache.poi.hwpf.usermodel.CharacterRun
import org.apache.poi.hwpf.usermodel.HeaderStories
import org.apache.poi.hwpf.usermodel.Paragraph
import org.apache.poi.hwpf.usermodel.Range
import org.apache.poi.hwpf.usermodel.Table
import org.apache.poi.ooxml.POIXMLDocumentPart
import org.apache.poi.util.XMLHelper
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter
import org.apache.poi.xwpf.usermodel.XWPFPictureData
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.awt.Rectangle
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.stream.ImageInputStream
import kotlin.math.abs
import kotlin.math.roundToInt

private const val W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
private const val R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
private const val BLACK = 0xFF000000.toInt()

private fun Node.kids(): List<Element> = (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }
private fun Node.kid(name: String): Element? = kids().firstOrNull { it.localName == name }
private fun Element.find(name: String): Element? = kids().firstNotNullOfOrNull { if (it.localName == name) it else it.find(name) }
/** Text of the node and its descendants (the POI DOM has no textContent). */
private fun Node.text(): String = (0 until childNodes.length).joinToString("") { i ->
    childNodes.item(i).let { if (it.nodeType == Node.TEXT_NODE || it.nodeType == Node.CDATA_SECTION_NODE) it.nodeValue else it.text() } }
private fun Element.w(a: String): String? = getAttributeNS(W_NS, a).ifEmpty { null }
private fun Element.at(path: String): Element? = path.split('/').fold(this as Element?) { e, n -> e?.kid(n) }
private fun onOff(v: String?) = v !in setOf("0", "false", "off")
private fun twip(v: String?): Float? = v?.toFloatOrNull()?.div(20f)
private fun emu(v: String?): Float = (v?.trim()?.toFloatOrNull() ?: 0f) / 12700f
/** "RRGGBB" → opaque ARGB; "auto" and anything else → null. */
private fun hex(v: String?): Int? = v?.takeIf { it.length == 6 }?.toIntOrNull(16)?.or(BLACK)
/** Word's 0x00BBGGRR colour → opaque ARGB; -1 (auto) → null. */
private fun bgr(v: Int): Int? = if (v == -1) null else
    BLACK or ((v and 0xFF) shl 16) or (v and 0xFF00) or ((v shr 16) and 0xFF)
private fun cjk(s: String) = s.any { it in '\u1100'..'\u11FF' || it in '\u3130'..'\u318F' || it in '\uAC00'..'\uD7AF' || it in '\u4E00'..'\u9FFF' }
private fun fieldKind(instr: CharSequence) = when (instr.trim().toString().substringBefore(' ').uppercase()) {
    "PAGE" -> FieldKind.PAGE_NUMBER
    "NUMPAGES", "SECTIONPAGES" -> FieldKind.TOTAL_PAGES
    else -> null
}

/** Gathers the inlines of one paragraph; a page break ends it and starts another with the same style. */
private class ParaBuilder(val style: ParaStyle, val out: MutableList<Block>) {
    var inlines = ArrayList<Inline>()
    fun text(s: String, cs: CharStyle) {
        if (s.isEmpty()) return
        val last = inlines.lastOrNull()
        if (last is Inline.Text && last.style == cs) inlines[inlines.size - 1] = Inline.Text(last.text + s, cs)
        else inlines += Inline.Text(s, cs)
    }
    fun pageBreak() { end(); out += Block.PageBreak; inlines = ArrayList() }
    fun end() { out += Block.Paragraph(inlines, style) }
}

/**
 * Property elements (rPr, pPr, tblPr) from the lowest priority to the highest: document defaults,
 * styles from the base up, direct formatting.
 */
private class Props(val els: List<Element>) {
    fun el(path: String): Element? = els.asReversed().firstNotNullOfOrNull { it.at(path) }
    /** Attribute [a] of the element at [path], from the highest level that sets it. */
    fun get(path: String, a: String = "val"): String? = els.asReversed().firstNotNullOfOrNull { it.at(path)?.w(a) }
    /** From the highest level that sets any of [attrs]: the first of them it sets, with its name. */
    fun any(path: String, vararg attrs: String): Pair<String, String>? = els.asReversed().firstNotNullOfOrNull { e ->
        e.at(path)?.let { x -> attrs.firstNotNullOfOrNull { a -> x.w(a)?.let { a to it } } } }
    /** A toggle such as b or i: on when present without a val or with a true one. */
    fun on(name: String): Boolean = el(name)?.let { onOff(it.w("val")) } ?: false
    operator fun plus(more: List<Element?>) = Props(els + more.filterNotNull())
}

/** DOCX through POI's XWPF: the document's XML is read element by element, styles resolved along the way. */
internal object DocxReader {
    fun read(bytes: ByteArray): FlowDocument = Docx(XWPFDocument(ByteArrayInputStream(bytes))).read()
}

private class Docx(val doc: XWPFDocument) {
    val images = HashMap<String, ByteArray>()
    val notes = ArrayList<Pair<String, List<Block>>>()
    var noteNo = 0
    val stylesRoot = doc.styles?.ctStyles?.domNode
    val styles = stylesRoot?.kids()?.filter { it.localName == "style" }?.associateBy { it.w("styleId") ?: "" } ?: emptyMap()
    val defaults = stylesRoot?.kid("docDefaults")
    fun defaultStyle(type: String) =
        styles.values.firstOrNull { it.w("type") == type && it.w("default").let { d -> d != null && onOff(d) } }?.w("styleId")
    val paraDefault = defaultStyle("paragraph")
    val tableDefault = defaultStyle("table")
    /** Theme fonts: "minorLatin", "minorEa", "majorLatin", "majorEa". */
    val themeFonts: Map<String, String> by lazy {
        val root = doc.theme?.packagePart?.inputStream?.use {
            XMLHelper.newDocumentBuilder().parse(it).documentElement
        } ?: return@lazy emptyMap()
        listOf("minor", "major").flatMap { k ->
            val f = root.find(k + "Font") ?: return@flatMap emptyList()
            val ea = f.kid("ea")?.getAttribute("typeface")?.ifEmpty { null }
                ?: f.kids().firstOrNull { it.getAttribute("script") == "Hang" }?.getAttribute("typeface")
            listOfNotNull(f.kid("latin")?.getAttribute("typeface")?.let { k + "Latin" to it }, ea?.let { k + "Ea" to it })
        }.toMap()
    }
    // Complex field state: instruction text so far, and whether its cached result is being skipped.
    val instr = StringBuilder()
    var field = 0

    /** The [pr] elements of style [id] and the styles it is based on, base first. */
    fun chain(id: String?, pr: String): List<Element> {
        val out = ArrayList<Element>()
        var s = id?.let { styles[it] }
        var n = 0
        while (s != null && n++ < 32) { s.kid(pr)?.let { out.add(0, it) }; s = s.kid("basedOn")?.w("val")?.let { styles[it] } }
        return out
    }

    fun read(): FlowDocument {
        val body = doc.document.body.domNode
        val sections = ArrayList<Section>()
        val hf = HashMap<String, List<Block>>()
        var blocks = ArrayList<Block>()
        for (e in body.kids()) {
            blocks.addAll(blocks(listOf(e), doc))
            e.at("pPr/sectPr")?.let { sections += section(it, blocks, hf); blocks = ArrayList() }
        }
        sections += section(body.kid("sectPr"), blocks, hf)
        return FlowDocument(sections, ImageProvider { images[it] }, emptySet())
    }

    /** A section ends at [sp]; headers and footers it does not name carry over from the one before. */
    fun section(sp: Element?, blocks: List<Block>, hf: MutableMap<String, List<Block>>): Section {
        sp?.kids()?.filter { it.localName == "headerReference" || it.localName == "footerReference" }?.forEach { r ->
            val part = doc.getRelationById(r.getAttributeNS(R_NS, "id")) as? XWPFHeaderFooter ?: return@forEach
            hf[r.localName.take(6) + (r.w("type") ?: "default")] = blocks(part._getHdrFtr().domNode.kids(), part)
        }
        fun t(e: Element?, a: String, d: Float) = twip(e?.w(a))?.let(::abs) ?: d
        val sz = sp?.kid("pgSz"); val mar = sp?.kid("pgMar"); val cols = sp?.kid("cols")
        val page = PageSetup(t(sz, "w", 595.3f), t(sz, "h", 841.9f), t(mar, "top", 72f), t(mar, "bottom", 72f),
            t(mar, "left", 72f), t(mar, "right", 72f), t(mar, "header", 36f), t(mar, "footer", 36f),
            columns = cols?.w("num")?.toIntOrNull()?.coerceIn(1, 4) ?: 1, columnGap = t(cols, "space", 36f))
        val first = sp?.kid("titlePg")?.let { onOff(it.w("val")) } == true
        return Section(page, blocks, hf["headerdefault"] ?: emptyList(), hf["footerdefault"] ?: emptyList(),
            hf["headereven"], hf["footereven"],
            if (first) hf["headerfirst"] ?: emptyList() else null, if (first) hf["footerfirst"] ?: emptyList() else null,
            notes = notes.toList().also { notes.clear() })
    }

    fun blocks(els: List<Element>, part: POIXMLDocumentPart): List<Block> {
        val out = ArrayList<Block>()
        for (e in els) when (e.localName) {
            "p" -> paragraph(e, part, out)
            "tbl" -> out += table(e, part)
            "sdt", "customXml" -> out += blocks((e.kid("sdtContent") ?: e).kids(), part)
        }
        return out
    }

    fun paragraph(p: Element, part: POIXMLDocumentPart, out: MutableList<Block>) {
        val ppr = p.kid("pPr")
        val sid = ppr?.at("pStyle")?.w("val") ?: paraDefault
        val pp = Props(listOfNotNull(defaults?.at("pPrDefault/pPr")) + chain(sid, "pPr")) + listOf(ppr)
        val rp = Props(listOfNotNull(defaults?.at("rPrDefault/rPr")) + chain(sid, "rPr"))
        val pb = ParaBuilder(paraStyle(pp), out)
        inlines(p, part, rp, null, 0, pb)
        pb.end()
    }

    /** Walks runs and the elements that wrap them; [mark] is 1 inside an insertion, 2 inside a deletion. */
    fun inlines(e: Element, part: POIXMLDocumentPart, rp: Props, link: String?, mark: Int, pb: ParaBuilder) {
        for (k in e.kids()) when (k.localName) {
            "r" -> run(k, part, rp, link, mark, pb)
            "hyperlink" -> inlines(k, part, rp, k.getAttributeNS(R_NS, "id").ifEmpty { null }
                ?.let { part.packagePart.getRelationship(it)?.targetURI?.toString() } ?: k.w("anchor")?.let { "#$it" }, mark, pb)
            "ins", "moveTo" -> inlines(k, part, rp, link, 1, pb)
            "del", "moveFrom" -> inlines(k, part, rp, link, 2, pb)
            "smartTag", "customXml", "sdtContent" -> inlines(k, part, rp, link, mark, pb)
            "sdt" -> k.kid("sdtContent")?.let { inlines(it, part, rp, link, mark, pb) }
            "fldSimple" -> {
                val kind = fieldKind(k.w("instr") ?: "")
                if (kind == null) inlines(k, part, rp, link, mark, pb)
                else pb.inlines += Inline.Field(kind, charStyle(rp + listOf(k.at("r/rPr")), false, link, mark))
            }
        }
    }

    fun run(r: Element, part: POIXMLDocumentPart, base: Props, link: String?, mark: Int, pb: ParaBuilder) {
        val rpr = r.kid("rPr")
        val props = base + chain(rpr?.at("rStyle")?.w("val"), "rPr") + listOf(rpr)
        if (props.on("vanish")) return
        val cs = charStyle(props, cjk(r.text()), link, mark)
        for (k in r.kids()) when (k.localName) {
            "t", "delText" -> if (field != 2) pb.text(k.text(), cs)
            "tab" -> pb.inlines += Inline.Tab
            "br" -> if (k.w("type") == "page") pb.pageBreak() else pb.inlines += Inline.LineBreak
            "cr" -> pb.inlines += Inline.LineBreak
            "noBreakHyphen" -> pb.text("-", cs)
            "instrText" -> instr.append(k.text())
            "fldChar" -> when (k.w("fldCharType")) {
                "begin" -> { instr.setLength(0); field = 1 }
                // A page number field stands as a field; the text Word cached for it is skipped.
                "separate" -> {
                    val f = fieldKind(instr).takeIf { field == 1 }
                    field = if (f != null) 2 else 0
                    if (f != null) pb.inlines += Inline.Field(f, cs)
                }
                "end" -> field = 0
            }
            "drawing" -> drawing(k, part, pb)
            "footnoteReference", "endnoteReference" -> {
                val id = k.w("id")?.toIntOrNull() ?: continue
                val n = (if (k.localName[0] == 'f') doc.getFootnoteByID(id) else doc.getEndnoteByID(id)) ?: continue
                val m = (++noteNo).toString()
                pb.inlines += Inline.NoteRef(m, cs)
                notes += m to blocks(n.ctFtnEdn.domNode.kids(), n.part)
            }
        }
    }

    /** An inline picture joins the paragraph; a floating one stands as an image block before it. */
    fun drawing(d: Element, part: POIXMLDocumentPart, pb: ParaBuilder) {
        val box = d.kids().firstOrNull() ?: return
        val blip = box.find("blip") ?: return
        val pd = part.getRelationById(blip.getAttributeNS(R_NS, "embed")) as? XWPFPictureData ?: return
        val id = pd.packagePart.partName.name
        images.getOrPut(id) { pd.data }
        val w = emu(box.kid("extent")?.getAttribute("cx")); val h = emu(box.kid("extent")?.getAttribute("cy"))
        if (box.localName == "inline") { pb.inlines += Inline.Image(id, w, h); return }
        val wrap = when {
            box.kid("wrapTopAndBottom") != null -> Wrap.BLOCK
            box.kid("wrapNone") != null -> if (onOff(box.getAttribute("behindDoc").ifEmpty { "0" })) Wrap.BEHIND else Wrap.FRONT
            else -> Wrap.SQUARE
        }
        val ph = box.kid("positionH"); val pv = box.kid("positionV")
        val align = when (ph?.kid("align")?.text()) { "center" -> Align.CENTER; "right" -> Align.RIGHT; else -> null }
        pb.out += Block.Image(id, w, h, align, Place(wrap, pv?.getAttribute("relativeFrom") == "page",
            emu(ph?.kid("posOffset")?.text()), emu(pv?.kid("posOffset")?.text())))
    }

    fun charStyle(p: Props, cjk: Boolean, link: String?, mark: Int): CharStyle {
        val size = p.get("sz")?.toFloatOrNull()?.div(2f) ?: 10f
        val order = if (cjk) listOf("eastAsia", "ascii", "hAnsi") else listOf("ascii", "hAnsi", "eastAsia")
        val theme = p.get("rFonts", if (cjk) "eastAsiaTheme" else "asciiTheme")
        val font = order.firstNotNullOfOrNull { p.get("rFonts", it) }
            ?: theme?.let { themeFonts[it.take(5) + if (it.endsWith("EastAsia")) "Ea" else "Latin"] }
        val va = p.get("vertAlign")
        return CharStyle(size, p.on("b"), p.on("i"), p.get("u").let { it != null && it != "none" },
            p.on("strike") || p.on("dstrike"), hex(p.get("color")) ?: BLACK,
            p.get("highlight")?.let { HIGHLIGHT[it] } ?: hex(p.get("shd", "fill")) ?: 0,
            font ?: CharStyle.DEFAULT.fontFamily, va == "superscript", va == "subscript",
            p.get("w")?.toIntOrNull() ?: 100, p.get("spacing")?.toFloatOrNull()?.let { (it / 20f / size * 100f).roundToInt() } ?: 0,
            link = link, inserted = mark == 1, deleted = mark == 2)
    }

    fun paraStyle(p: Props): ParaStyle {
        val line = p.get("spacing", "line")?.toFloatOrNull()
        val rule = p.get("spacing", "lineRule")
        val ls = when {
            line == null -> LineSpacing(LineSpacing.Kind.PERCENT, 100f)
            rule == "exact" -> LineSpacing(LineSpacing.Kind.FIXED, abs(line) / 20f)
            rule == "atLeast" -> LineSpacing(LineSpacing.Kind.AT_LEAST, line / 20f)
            else -> LineSpacing(LineSpacing.Kind.PERCENT, line / 2.4f)
        }
        val first = p.any("ind", "hanging", "firstLine")?.let { (a, v) -> (twip(v) ?: 0f) * if (a == "hanging") -1 else 1 }
        val numId = p.get("numPr/numId")?.takeIf { it != "0" }
        val lvl = p.get("numPr/ilvl")?.toIntOrNull() ?: 0
        return ParaStyle(
            align = when (p.get("jc")) {
                "center" -> Align.CENTER; "right", "end" -> Align.RIGHT; "both" -> Align.JUSTIFY
                "distribute" -> Align.DISTRIBUTE; else -> Align.LEFT
            },
            lineSpacing = ls,
            indentLeft = twip(p.any("ind", "left", "start")?.second) ?: 0f,
            indentRight = twip(p.any("ind", "right", "end")?.second) ?: 0f,
            firstLine = first ?: 0f,
            spaceBefore = twip(p.get("spacing", "before")) ?: 0f,
            spaceAfter = twip(p.get("spacing", "after")) ?: 0f,
            pageBreakBefore = p.on("pageBreakBefore"),
            tabStops = p.el("tabs")?.kids()?.filter { it.w("val") != "clear" }?.mapNotNull { t ->
                twip(t.w("pos"))?.let { TabStop(it, when (t.w("val")) { "center" -> Align.CENTER; "right", "end", "decimal" -> Align.RIGHT; else -> Align.LEFT }) }
            } ?: emptyList(),
            borderColor = p.el("pBdr")?.kids()?.firstOrNull { it.w("val") !in setOf(null, "nil", "none") }
                ?.let { hex(it.w("color")) ?: BLACK } ?: 0,
            background = hex(p.get("shd", "fill")) ?: 0,
            widowControl = p.on("widowControl"),
            list = if (numId == null) 0 else if (numFormat(numId, lvl) == "bullet") 1 else 2,
            listLevel = lvl,
            outline = p.get("outlineLvl")?.toIntOrNull()?.takeIf { it in 0..6 }?.plus(1) ?: 0,
        )
    }

    fun numFormat(numId: String, lvl: Int): String? {
        val n = doc.numbering ?: return null
        val an = n.getAbstractNumID(numId.toBigIntegerOrNull() ?: return null)?.let { n.getAbstractNum(it) } ?: return null
        return an.ctAbstractNum.domNode.kids().firstOrNull { it.localName == "lvl" && it.w("ilvl") == "$lvl" }?.at("numFmt")?.w("val")
    }

    fun table(t: Element, part: POIXMLDocumentPart): Block.Table {
        val tpr = t.kid("tblPr")
        val tp = Props(chain(tpr?.at("tblStyle")?.w("val") ?: tableDefault, "tblPr")) + listOf(tpr)
        val grid = t.kid("tblGrid")?.kids()?.filter { it.localName == "gridCol" }?.map { twip(it.w("w")) ?: 0f } ?: emptyList()
        val trs = t.kids().filter { it.localName == "tr" }
        // Each cell with its grid column and span.
        val cells = trs.map { tr ->
            var c = tr.at("trPr/gridBefore")?.w("val")?.toIntOrNull() ?: 0
            tr.kids().filter { it.localName == "tc" }.map { tc ->
                val span = tc.at("tcPr/gridSpan")?.w("val")?.toIntOrNull() ?: 1
                Triple(tc, c, span).also { c += span }
            }
        }
        val ncols = maxOf(grid.size, cells.maxOfOrNull { r -> r.lastOrNull()?.let { it.second + it.third } ?: 0 } ?: 0)
        val pad = twip(tp.get("tblCellMar/left", "w") ?: tp.get("tblCellMar/start", "w")) ?: 5.4f
        fun continues(tc: Element?) = tc?.at("tcPr/vMerge")?.let { it.w("val") != "restart" } == true
        val rows = trs.mapIndexed { ri, tr ->
            TableRow(cells[ri].mapNotNull { (tc, col, span) ->
                val tcPr = tc.kid("tcPr")
                if (continues(tc)) return@mapNotNull null
                val rowSpan = if (tcPr?.kid("vMerge") == null) 1
                    else 1 + (ri + 1 until trs.size).takeWhile { r -> continues(cells[r].firstOrNull { it.second == col }?.first) }.count()
                fun border(side: String, alt: String, inner: String, edge: Boolean): Border? {
                    val b = tcPr?.at("tcBorders/$side") ?: tcPr?.at("tcBorders/$alt")
                        ?: if (edge) tp.el("tblBorders/$side") ?: tp.el("tblBorders/$alt") else tp.el("tblBorders/$inner")
                    return b?.takeIf { it.w("val") !in setOf(null, "nil", "none") }
                        ?.let { Border((it.w("sz")?.toFloatOrNull() ?: 4f) / 8f, hex(it.w("color")) ?: BLACK) }
                }
                TableCell(blocks(tc.kids(), part), col, span, rowSpan, hex(tcPr?.at("shd")?.w("fill")) ?: 0,
                    border("top", "top", "insideH", ri == 0), border("bottom", "bottom", "insideH", ri + rowSpan >= trs.size),
                    border("left", "start", "insideV", col == 0), border("right", "end", "insideV", col + span >= ncols),
                    when (tcPr?.at("vAlign")?.w("val")) { "center" -> VAlign.CENTER; "bottom" -> VAlign.BOTTOM; else -> VAlign.TOP }, pad)
            }, tr.at("trPr/tblHeader") != null, twip(tr.at("trPr/trHeight")?.w("val")) ?: 0f)
        }
        return Block.Table(rows, grid, when (tp.get("jc")) { "center" -> Align.CENTER; "right", "end" -> Align.RIGHT; else -> Align.LEFT },
            twip(tp.get("tblInd", "w")) ?: 0f)
    }

    companion object {
        val HIGHLIGHT = mapOf(
            "yellow" to 0xFFFFFF00, "green" to 0xFF00FF00, "cyan" to 0xFF00FFFF, "magenta" to 0xFFFF00FF,
            "blue" to 0xFF0000FF, "red" to 0xFFFF0000, "darkBlue" to 0xFF000080, "darkCyan" to 0xFF008080,
            "darkGreen" to 0xFF008000, "darkMagenta" to 0xFF800080, "darkRed" to 0xFF800000, "darkYellow" to 0xFF808000,
            "darkGray" to 0xFF808080, "lightGray" to 0xFFC0C0C0, "black" to 0xFF000000, "white" to 0xFFFFFFFF,
        ).mapValues { it.value.toInt() }
    }
}

/** DOC (Word 97-2003) through POI's HWPF; its character runs come with their styles already resolved. */
internal object DocReader {
    fun read(bytes: ByteArray): FlowDocument {
        val doc = HWPFDocument(ByteArrayInputStream(bytes))
        val images = HashMap<String, ByteArray>()
        val hs = HeaderStories(doc)
        fun story(r: Range?) = r?.takeIf { it.text().isNotBlank() }?.let { blocks(doc, it, images, 0) } ?: emptyList()
        val header = story(hs.oddHeaderSubrange)
        val footer = story(hs.oddFooterSubrange)
        val range = doc.range
        val sections = (0 until range.numSections()).map { i ->
            val s = range.getSection(i)
            Section(PageSetup(s.pageWidth / 20f, s.pageHeight / 20f, s.marginTop / 20f, s.marginBottom / 20f,
                s.marginLeft / 20f, s.marginRight / 20f, 36f, 36f, columns = s.numColumns.coerceIn(1, 4),
                columnGap = s.distanceBetweenColumns / 20f), blocks(doc, s, images, 0), header, footer)
        }
        return FlowDocument(sections, ImageProvider { images[it] }, emptySet())
    }

    private fun blocks(doc: HWPFDocument, r: Range, images: MutableMap<String, ByteArray>, level: Int): List<Block> {
        val out = ArrayList<Block>()
        var i = 0
        while (i < r.numParagraphs()) {
            val p = r.getParagraph(i)
            if (p.isInTable && p.tableLevel > level) {
                val t = r.getTable(p)
                out += table(doc, t, images)
                i += t.numParagraphs()
                continue
            }
            paragraph(doc, p, images, out, i == r.numParagraphs() - 1)
            i++
        }
        return out
    }

    /** [last]: the section's last paragraph, whose page break is the section break itself. */
    private fun paragraph(doc: HWPFDocument, p: Paragraph, images: MutableMap<String, ByteArray>, out: MutableList<Block>, last: Boolean) {
        val pb = ParaBuilder(paraStyle(p), out)
        val instr = StringBuilder()
        var field = 0
        for (j in 0 until p.numCharacterRuns()) {
            val run = p.getCharacterRun(j)
            if (run.isVanished && field != 1) continue
            val cs = charStyle(run)
            if (doc.picturesTable.hasPicture(run)) {
                val pic = doc.picturesTable.extractPicture(run, false)
                val id = "doc-pic-${run.picOffset}"
                images[id] = pic.content
                val w = pic.dxaGoal * pic.horizontalScalingFactor / 1000f / 20f
                val h = pic.dyaGoal * pic.verticalScalingFactor / 1000f / 20f
                pb.inlines += Inline.Image(id, if (w > 0) w else pic.width * 0.75f, if (h > 0) h else pic.height * 0.75f)
                continue
            }
            val sb = StringBuilder()
            fun flush() { pb.text(sb.toString(), cs); sb.setLength(0) }
            // Fields: 0x13 instruction 0x14 cached result 0x15. A page number field stands as a field.
            for (ch in run.text()) when {
                ch == '\u0013' -> { flush(); instr.setLength(0); field = 1 }
                ch == '\u0014' -> {
                    val f = fieldKind(instr).takeIf { field == 1 }
                    field = if (f != null) 2 else 3
                    if (f != null) pb.inlines += Inline.Field(f, cs)
                }
                ch == '\u0015' -> field = 0
                field == 1 -> instr.append(ch)
                field == 2 -> {}
                ch == '\t' -> { flush(); pb.inlines += Inline.Tab }
                ch == '\u000b' -> { flush(); pb.inlines += Inline.LineBreak }
                ch == '\u000c' -> if (!last) { flush(); pb.pageBreak() }
                ch == '\u001e' -> sb.append('-')
                ch >= ' ' -> sb.append(ch)
            }
            flush()
        }
        pb.end()
    }

    private fun table(doc: HWPFDocument, t: Table, images: MutableMap<String, ByteArray>): Block.Table {
        val rows = (0 until t.numRows()).map { t.getRow(it) }
        val edges = rows.flatMap { r -> (0 until r.numCells()).flatMap { r.getCell(it).let { c -> listOf(c.leftEdge, c.leftEdge + c.width) } } }
            .distinct().sorted()
        fun brc(b: BorderCode?): Border? = b?.takeIf { !it.isEmpty && it.borderType != 0 && it.borderType != 255 }
            ?.let { Border(it.lineWidth / 8f, bgr(Colorref.valueOfIco(it.color.toInt()).value) ?: BLACK) }
        val out = rows.mapIndexed { ri, r ->
            val cells = (0 until r.numCells()).map { r.getCell(it) }
            TableRow(cells.mapIndexedNotNull { ci, c ->
                if ((c.isVerticallyMerged && !c.isFirstVerticallyMerged) || (c.isMerged && !c.isFirstMerged)) return@mapIndexedNotNull null
                // Old-style horizontal merges span the cells that follow, marked merged.
                val endCell = if (c.isFirstMerged) cells.drop(ci + 1).takeWhile { it.isMerged && !it.isFirstMerged }.lastOrNull() ?: c else c
                val col = edges.indexOf(c.leftEdge)
                val span = (edges.indexOf(endCell.leftEdge + endCell.width) - col).coerceAtLeast(1)
                val rowSpan = if (!c.isFirstVerticallyMerged) 1 else 1 + rows.drop(ri + 1).takeWhile { nr ->
                    (0 until nr.numCells()).map { nr.getCell(it) }.any { it.leftEdge == c.leftEdge && it.isVerticallyMerged && !it.isFirstVerticallyMerged }
                }.size
                val shd = c.descriptor?.shd
                val lastRow = ri + rowSpan >= rows.size
                TableCell(blocks(doc, c, images, t.tableLevel), col, span, rowSpan,
                    shd?.takeIf { !it.isEmpty && !it.cvBack.isEmpty }?.let { bgr(it.cvBack.value) } ?: 0,
                    brc(c.brcTop) ?: brc(if (ri == 0) r.topBorder else r.horizontalBorder),
                    brc(c.brcBottom) ?: brc(if (lastRow) r.bottomBorder else r.horizontalBorder),
                    brc(c.brcLeft) ?: brc(if (ci == 0) r.leftBorder else r.verticalBorder),
                    brc(c.brcRight) ?: brc(if (ci == cells.size - 1) r.rightBorder else r.verticalBorder),
                    when (c.vertAlign.toInt()) { 1 -> VAlign.CENTER; 2 -> VAlign.BOTTOM; else -> VAlign.TOP }, r.gapHalf / 20f)
            }, r.isTableHeader, abs(r.rowHeight) / 20f)
        }
        return Block.Table(out, edges.zipWithNext { a, b -> (b - a) / 20f },
            when (rows.firstOrNull()?.rowJustification) { 1 -> Align.CENTER; 2 -> Align.RIGHT; else -> Align.LEFT })
    }

    private fun charStyle(r: CharacterRun): CharStyle {
        val size = r.fontSize.takeIf { it > 0 }?.div(2f) ?: 10f
        return CharStyle(size, r.isBold, r.isItalic, r.underlineCode != 0, r.isStrikeThrough || r.isDoubleStrikeThrough,
            bgr(r.ico24) ?: BLACK, if (r.isHighlighted) bgr(Colorref.valueOfIco(r.highlightedColor.toInt()).value) ?: 0 else 0,
            r.fontName ?: CharStyle.DEFAULT.fontFamily, r.subSuperScriptIndex.toInt() == 1, r.subSuperScriptIndex.toInt() == 2,
            spacingPercent = (r.characterSpacing / 20f / size * 100f).roundToInt(),
            inserted = r.isMarkedInserted, deleted = r.isMarkedDeleted)
    }

    private fun paraStyle(p: Paragraph): ParaStyle {
        // LSPD: dyaLine in the low word (240 = one line when multiple, else twips; negative = exactly), fMultLinespace above.
        val lsd = p.lineSpacing.toInt()
        val dya = (lsd and 0xFFFF).toShort().toInt()
        val ls = when {
            dya == 0 -> LineSpacing(LineSpacing.Kind.PERCENT, 100f)
            lsd ushr 16 != 0 -> LineSpacing(LineSpacing.Kind.PERCENT, dya / 2.4f)
            dya < 0 -> LineSpacing(LineSpacing.Kind.FIXED, -dya / 20f)
            else -> LineSpacing(LineSpacing.Kind.AT_LEAST, dya / 20f)
        }
        val bullet = if (!p.isInList) null else runCatching { p.list.getNumberFormat(p.ilvl.toChar()) == 23 }.getOrDefault(false)
        return ParaStyle(
            align = when (p.justification) { 1 -> Align.CENTER; 2 -> Align.RIGHT; 3 -> Align.JUSTIFY; 4 -> Align.DISTRIBUTE; else -> Align.LEFT },
            lineSpacing = ls,
            indentLeft = p.indentFromLeft / 20f, indentRight = p.indentFromRight / 20f, firstLine = p.firstLineIndent / 20f,
            spaceBefore = p.spacingBefore / 20f, spaceAfter = p.spacingAfter / 20f, pageBreakBefore = p.pageBreakBefore(),
            tabStops = p.tabStopsPositions?.map { TabStop(it / 20f, Align.LEFT) } ?: emptyList(),
            borderColor = listOf(p.topBorder, p.bottomBorder, p.leftBorder, p.rightBorder).firstOrNull { !it.isEmpty && it.borderType != 0 }
                ?.let { bgr(Colorref.valueOfIco(it.color.toInt()).value) ?: BLACK } ?: 0,
            background = p.shading?.takeIf { !it.isEmpty && !it.cvBack.isEmpty }?.let { bgr(it.cvBack.value) } ?: 0,
            widowControl = p.isWidowControlled,
            list = when (bullet) { null -> 0; true -> 1; false -> 2 }, listLevel = p.ilvl,
            outline = p.lvl.takeIf { it in 0..6 }?.plus(1) ?: 0,
        )
    }
}

/** PSD and PSB through the TwelveMonkeys ImageIO plugin: the size is read at once, the pixels on request. */
internal object PsdReader {
    fun read(bytes: ByteArray): RasterImage {
        val (iw, ih) = withReader(bytes) { it.getWidth(0) to it.getHeight(0) }
        return object : RasterImage {
            override val width = iw
            override val height = ih
            override fun decode(x: Int, y: Int, w: Int, h: Int, step: Int, cancel: CancelToken): ArgbPixels = withReader(bytes) { r ->
                val s = step.coerceAtLeast(1)
                val img = r.read(0, r.defaultReadParam.apply { sourceRegion = Rectangle(x, y, w, h); setSourceSubsampling(s, s, 0, 0) })
                ArgbPixels(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))
            }
        }
    }

    private fun <T> withReader(bytes: ByteArray, f: (ImageReader) -> T): T {
        val input: ImageInputStream = ImageIO.createImageInputStream(ByteArrayInputStream(bytes))
        val r = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: throw DocError("그림 파일을 읽을 수 없어요.")
        try { r.input = input; return f(r) } finally { r.dispose(); input.close() }
    }
}
