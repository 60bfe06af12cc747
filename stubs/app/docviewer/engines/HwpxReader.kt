/*
 * Replaces the HWPX reader of the app.docviewer library, which the program uses and which is not
 * part of this repository. Reads an OWPML package (content.hpf, header.xml, the sections, the
 * master page, BinData pictures and charts) into a FlowDocument with the JDK's XML parser. Lengths
 * in the file are HWPUNIT (1/100 pt); elements are matched by local name.
 */
package app.docviewer.engines

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CharStyle
import app.docviewer.api.Crop
import app.docviewer.api.DocError
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.HfChange
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Place
import app.docviewer.api.Section
import app.docviewer.api.ShapeKind
import app.docviewer.api.StyleNames
import app.docviewer.api.TabStop
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import app.docviewer.hwp.HwpxPassword
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory

/** The root element of an XML part; DOCTYPEs are refused. */
internal fun xml(b: ByteArray): Element = DocumentBuilderFactory.newInstance().apply {
    isNamespaceAware = true
    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
}.newDocumentBuilder().parse(ByteArrayInputStream(b)).documentElement

/** Entry name to bytes, in archive order. */
internal fun unzip(b: ByteArray): LinkedHashMap<String, ByteArray> = LinkedHashMap<String, ByteArray>().also { m ->
    ZipInputStream(ByteArrayInputStream(b)).use { z -> generateSequence { z.nextEntry }.forEach { if (!it.isDirectory) m[it.name] = z.readBytes() } }
}

private fun Element.kids(name: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { name == null || it.localName == name }
private fun Element.kid(name: String): Element? = kids(name).firstOrNull()
private fun Element.all(name: String): List<Element> = getElementsByTagNameNS("*", name).let { l -> List(l.length) { l.item(it) as Element } }
private fun Element.desc(name: String): Element? = getElementsByTagNameNS("*", name).item(0) as Element?
/** Unsigned 32-bit values (negative offsets) wrap back to negative. */
private fun Element.num(a: String): Int = getAttribute(a).toLongOrNull()?.toInt() ?: 0
private fun Element.pt(a: String): Float = num(a) / 100f
private fun color(s: String): Int = if (s.length == 7 && s[0] == '#') (s.substring(1).toIntOrNull(16) ?: 0) or 0xFF000000.toInt() else 0
private val SHAPES = setOf("rect", "ellipse", "line", "polygon", "container", "arc", "curve")

internal class HwpxReader private constructor(private val files: Map<String, ByteArray>) {
    /** Manifest item id → part path. */
    private val hrefs = HashMap<String, String>()
    private val spine = ArrayList<String>()
    private val fonts = HashMap<Int, String>()
    private val fills = HashMap<Int, Element>()
    private val chars = HashMap<Int, CharStyle>()
    private val tabs = HashMap<Int, List<TabStop>>()
    private val paras = HashMap<Int, ParaStyle>()
    private val styles = HashMap<Int, String>()
    /** Picture id → chart XML. */
    private val charts = HashMap<String, String>()
    /** The section being read; notes, header changes and hides gather here. */
    private var cur = Section(PageSetup(), emptyList())

    companion object {
        fun read(data: ByteArray, password: CharArray?): FlowDocument = HwpxReader(HwpxPassword.unprotect(unzip(data), password)).doc()
    }

    init {
        files["Contents/content.hpf"]?.let(::xml)?.let { p ->
            p.all("item").forEach { hrefs[it.getAttribute("id")] = it.getAttribute("href") }
            p.all("itemref").forEach { r -> hrefs[r.getAttribute("idref")]?.let(spine::add) }
        }
        val h = xml(files[hrefs["header"] ?: "Contents/header.xml"] ?: throw DocError("HWPX 문서의 머리 정보가 없어요."))
        h.all("fontface").firstOrNull { it.getAttribute("lang") == "HANGUL" }?.kids("font")?.forEach { fonts[it.num("id")] = it.getAttribute("face") }
        h.all("borderFill").forEach { fills[it.num("id")] = it }
        h.all("charPr").forEach { chars[it.num("id")] = charPr(it) }
        // 탭 항목은 HwpUnitChar 갈래(HWPUNIT)를 읽고, 기본 갈래(두 배 값)는 건너뛴다.
        h.all("tabPr").forEach { t ->
            tabs[t.num("id")] = t.all("tabItem").filter { (it.parentNode as? Element)?.localName != "default" }.map {
                TabStop(it.num("pos") / if (it.getAttribute("unit") == "HWPUNIT") 100f else 200f, align(it.getAttribute("type"), Align.LEFT))
            }
        }
        h.all("paraPr").forEach { paras[it.num("id")] = paraPr(it) }
        h.all("style").forEach { styles[it.num("id")] = it.getAttribute("name") }
    }

    private fun doc(): FlowDocument {
        val secs = spine.filter { "section" in it }.ifEmpty {
            files.keys.filter { Regex("Contents/section\\d+\\.xml").matches(it) }.sortedBy { it.filter(Char::isDigit).toInt() }
        }
        val sections = secs.map { path ->
            cur = Section(PageSetup(), emptyList())
            val blocks = body(xml(files[path] ?: throw DocError("HWPX 문서의 구역이 빠져 있어요.")), true)
            cur.copy(blocks = blocks)
        }
        val images = ImageProvider { id -> (hrefs[id] ?: files.keys.firstOrNull { it.startsWith("BinData/$id.") })?.let { files[it] } }
        return FlowDocument(sections, images, emptySet(), charts)
    }

    private fun align(s: String, other: Align) = when (s) {
        "LEFT" -> Align.LEFT; "CENTER" -> Align.CENTER; "RIGHT" -> Align.RIGHT
        "DISTRIBUTE", "DISTRIBUTE_SPACE" -> Align.DISTRIBUTE; "JUSTIFY" -> Align.JUSTIFY
        else -> other
    }

    private fun side(f: Element?, n: String): Border? = f?.kid(n)?.takeIf { it.getAttribute("type").let { t -> t.isNotEmpty() && t != "NONE" } }
        ?.let { Border((it.getAttribute("width").substringBefore(' ').toFloatOrNull() ?: 0.1f) * 2.835f, color(it.getAttribute("color"))) }
    private fun face(f: Element?): Int = f?.desc("winBrush")?.let { color(it.getAttribute("faceColor")) } ?: 0
    private fun line(ls: Element?): Border? =
        ls?.takeIf { it.getAttribute("style").let { s -> s.isNotEmpty() && s != "NONE" } }?.let { Border(it.pt("width"), color(it.getAttribute("color"))) }
    private fun vAlign(sub: Element?) = when (sub?.getAttribute("vertAlign")) { "CENTER" -> VAlign.CENTER; "BOTTOM" -> VAlign.BOTTOM; else -> VAlign.TOP }

    private fun charPr(e: Element): CharStyle {
        fun hangul(n: String) = e.kid(n)?.num("hangul")
        val u = e.kid("underline")?.getAttribute("type"); val s = e.kid("strikeout")?.getAttribute("shape")
        return CharStyle(
            sizePt = e.pt("height").takeIf { it > 0f } ?: 10f, bold = e.kid("bold") != null, italic = e.kid("italic") != null,
            underline = !u.isNullOrEmpty() && u != "NONE", strike = !s.isNullOrEmpty() && s != "NONE",
            color = color(e.getAttribute("textColor")), background = color(e.getAttribute("shadeColor")),
            fontFamily = fonts[hangul("fontRef")] ?: CharStyle.DEFAULT.fontFamily,
            superscript = e.kid("supscript") != null, subscript = e.kid("subscript") != null,
            widthPercent = hangul("ratio") ?: 100, spacingPercent = hangul("spacing") ?: 0,
        )
    }

    private fun paraPr(e: Element): ParaStyle {
        // 여백·줄 간격은 switch 의 첫 갈래(HWPUNIT)에서 읽는다.
        val m = e.desc("margin"); fun mv(n: String) = m?.kid(n)?.pt("value") ?: 0f
        val ls = e.desc("lineSpacing"); val lv = ls?.num("value") ?: 160
        val spacing = when (ls?.getAttribute("type")) {
            "FIXED" -> LineSpacing(LineSpacing.Kind.FIXED, lv / 100f)
            "AT_LEAST" -> LineSpacing(LineSpacing.Kind.AT_LEAST, lv / 100f)
            "PERCENT", null -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, lv.toFloat())
            else -> ParaStyle.DEFAULT.lineSpacing
        }
        val bf = fills[e.kid("border")?.num("borderFillIDRef")]
        val hd = e.kid("heading")
        return ParaStyle(
            align = align(e.kid("align")?.getAttribute("horizontal") ?: "", Align.JUSTIFY), lineSpacing = spacing,
            indentLeft = mv("left"), indentRight = mv("right"), firstLine = mv("intent"), spaceBefore = mv("prev"), spaceAfter = mv("next"),
            tabStops = tabs[e.num("tabPrIDRef")] ?: emptyList(),
            borderColor = listOf("leftBorder", "rightBorder", "topBorder", "bottomBorder").firstNotNullOfOrNull { side(bf, it) }?.color ?: 0,
            background = face(bf), widowControl = e.kid("breakSetting")?.getAttribute("widowOrphan") == "1",
            list = when (hd?.getAttribute("type")) { "BULLET" -> 1; "NUMBER" -> 2; else -> 0 }, listLevel = hd?.num("level") ?: 0,
        )
    }

    private fun body(list: Element?, main: Boolean): List<Block> = ArrayList<Block>().also { out -> list?.kids("p")?.forEach { para(it, main, out) } }

    /**
     * One hp:p. Objects (tables, shapes, floating pictures) become blocks before the paragraph; a
     * paragraph holding nothing but objects gives only the objects, aligned as the paragraph was.
     * [main] is true for a section's own paragraphs, whose controls set up the section.
     */
    private fun para(p: Element, main: Boolean, out: MutableList<Block>) {
        val at = out.size
        val sn = p.num("styleIDRef").takeIf { it != 0 }?.let { styles[it] } ?: ""
        var ps = (paras[p.num("paraPrIDRef")] ?: ParaStyle.DEFAULT).copy(styleName = sn, outline = StyleNames.outlineOf(sn),
            pageBreakBefore = p.getAttribute("pageBreak") == "1", columnBreak = p.getAttribute("columnBreak") == "1")
        val items = ArrayList<Any>()
        // 열린 필드(링크·메모·누름틀·자동 필드): 시작 id → 글자 모양에 더할 값.
        val fields = LinkedHashMap<String, (CharStyle) -> CharStyle>()
        var ins = false; var del = false; var hasSec = false
        var last = CharStyle.DEFAULT
        for (run in p.kids("run")) {
            val base = chars[run.num("charPrIDRef")] ?: CharStyle.DEFAULT
            last = base
            var mark: String? = null; var wrote = false
            fun st() = fields.values.fold(base) { s, f -> f(s) }.copy(inserted = ins, deleted = del, bookmark = mark)
            fun text(t: Element) {
                val sb = StringBuilder()
                fun flush() { if (sb.isNotEmpty()) { items += Inline.Text(sb.toString(), st()); sb.setLength(0); wrote = true } }
                for (n in (0 until t.childNodes.length).map { t.childNodes.item(it) }) {
                    if (n.nodeType == Node.TEXT_NODE || n.nodeType == Node.CDATA_SECTION_NODE) sb.append(n.nodeValue)
                    else if (n is Element) when (n.localName) {
                        "tab" -> { flush(); items += Inline.Tab; wrote = true }
                        "lineBreak" -> { flush(); items += Inline.LineBreak }
                        "insertBegin" -> { flush(); ins = true }
                        "insertEnd" -> { flush(); ins = false }
                        "deleteBegin" -> { flush(); del = true }
                        "deleteEnd" -> { flush(); del = false }
                        "nbSpace", "fwSpace" -> sb.append(' ')
                        "hyphen" -> sb.append('-')
                    }
                }
                flush()
            }
            fun obj(c: Element) {
                when (c.localName) {
                    "t" -> text(c)
                    "secPr" -> if (main) { hasSec = true; secPr(c) }
                    "ctrl" -> for (k in c.kids()) when (k.localName) {
                        "colPr" -> {
                            val n = k.num("colCount").coerceAtLeast(1); val par = k.getAttribute("type") == "PARALLEL"
                            if (hasSec) cur = cur.copy(page = cur.page.copy(columns = n, columnGap = if (n > 1) k.pt("sameGap") else 0f, parallel = par))
                            else ps = ps.copy(colSet = n, colParallel = par)
                        }
                        "header", "footer" -> if (main) headerFooter(k, hasSec, at)
                        "footNote", "endNote" -> {
                            val mk = k.getAttribute("number").ifEmpty { "${cur.notes.size + 1}" }
                            val nb = body(k.kid("subList"), false)
                            cur = cur.copy(notes = cur.notes + (mk to nb))
                            items += Inline.NoteRef(mk, st())
                        }
                        "autoNum" -> when (k.getAttribute("numType")) {
                            "PAGE" -> items += Inline.Field(FieldKind.PAGE_NUMBER, st())
                            "TOTAL_PAGE" -> items += Inline.Field(FieldKind.TOTAL_PAGES, st())
                        }
                        "fieldBegin" -> field(k)?.let { fields[k.getAttribute("id")] = it }
                        "fieldEnd" -> fields.remove(k.getAttribute("beginIDRef"))
                        "bookmark" -> mark = k.getAttribute("name")
                        "pageHiding" -> if (main) {
                            val bits = listOf("hideHeader", "hideFooter", "hideMasterPage", "hideBorder", "hideFill", "hidePageNum")
                                .foldIndexed(0) { i, a, n -> if (k.getAttribute(n) == "1") a or (1 shl i) else a }
                            cur = cur.copy(pageHides = cur.pageHides + (at to bits))
                        }
                    }
                    "pic" -> items += pic(c)
                    "tbl" -> items += table(c)
                    in SHAPES -> items += shape(c)
                    "equation" -> items += Inline.Placeholder("수식", c.kid("script")?.textContent ?: "")
                    // 차트는 대체 그림을 읽고, 그 그림에 차트 XML 을 붙인다.
                    "switch" -> {
                        c.kid("default")?.kids()?.forEach { obj(it) }
                        val chart = c.desc("chart")?.getAttribute("chartIDRef")?.let { files[it] }
                        val im = items.lastOrNull() as? Block.Image
                        if (chart != null && im != null) charts[im.imageId] = String(chart, Charsets.UTF_8)
                    }
                }
            }
            run.kids().forEach { obj(it) }
            // 글자 없는 책갈피는 폭 없는 공백에 단다.
            if (mark != null && !wrote) items += Inline.Text("\u200B", st())
        }
        val inline = { b: Any -> b is Block.Image && !b.place.floating }
        if (items.any { it is Inline }) {
            items.filter { it is Block && !inline(it) }.forEach { out += it as Block }
            out += Block.Paragraph(items.mapNotNull { if (inline(it)) (it as Block.Image).let { i -> Inline.Image(i.imageId, i.widthPt, i.heightPt) } else it as? Inline }, ps)
        } else if (items.isEmpty()) {
            out += Block.Paragraph(listOf(Inline.Text("", last)), ps)
        } else {
            if (ps.pageBreakBefore) out += Block.PageBreak
            val al = ps.align.takeIf { it == Align.CENTER || it == Align.RIGHT }
            for (b in items) out += when {
                b is Block.Image && !b.place.floating -> b.copy(align = al)
                b is Block.Shape && !b.place.floating -> b.copy(align = al)
                else -> b as Block
            }
        }
    }

    private fun field(k: Element): ((CharStyle) -> CharStyle)? {
        fun param(n: String) = k.all("stringParam").firstOrNull { it.getAttribute("name") == n }?.textContent ?: ""
        return when (k.getAttribute("type")) {
            "HYPERLINK" -> {
                val path = param("Path").ifEmpty { param("Command").substringBefore(';').replace("\\:", ":") }
                val url = if (param("Category") == "HWPHYPERLINK_TYPE_BOOKMARK") "#$path" else path
                { s -> s.copy(link = url) }
            }
            "CLICK_HERE" -> { val n = k.getAttribute("name"); val g = param("Direction"); { s -> s.copy(clickHere = n, clickGuide = g) } }
            "MEMO" -> { val t = k.kid("subList")?.kids("p")?.joinToString("\n") { it.textContent } ?: ""; { s -> s.copy(memo = t) } }
            "DATE", "DOC_DATE" -> { s -> s.copy(autoField = "DATE") }
            "PATH" -> { val a = if (param("Command").startsWith("\$P")) "PATH" else "FILE"; { s -> s.copy(autoField = a) } }
            else -> null
        }
    }

    /** The first paragraph's headers and footers fill the section's slots; later ones are changes at [at]. */
    private fun headerFooter(k: Element, first: Boolean, at: Int) {
        val hdr = k.localName == "header"
        val blocks = body(k.kid("subList"), false)
        val apply = when (k.getAttribute("applyPageType")) { "EVEN" -> 1; "ODD" -> 2; else -> 0 }
        cur = when {
            !first -> cur.copy(hfChanges = cur.hfChanges + HfChange(at, hdr, blocks, apply))
            hdr -> if (apply == 1) cur.copy(headerEven = blocks) else cur.copy(header = blocks)
            else -> if (apply == 1) cur.copy(footerEven = blocks) else cur.copy(footer = blocks)
        }
    }

    private fun secPr(e: Element) {
        var pg = PageSetup()
        e.kid("pagePr")?.let { pp ->
            val w = pp.pt("width"); val h = pp.pt("height")
            // 용지는 세로 방향 수치로 적히고, NARROWLY 가 가로 방향이다.
            pg = if (pp.getAttribute("landscape") == "NARROWLY") pg.copy(widthPt = maxOf(w, h), heightPt = minOf(w, h)) else pg.copy(widthPt = w, heightPt = h)
            pp.kid("margin")?.let { m ->
                pg = pg.copy(marginTop = (m.num("header") + m.num("top")) / 100f, marginBottom = (m.num("footer") + m.num("bottom")) / 100f,
                    marginLeft = m.pt("left"), marginRight = m.pt("right"), headerDistance = m.pt("top"), footerDistance = m.pt("bottom"))
            }
        }
        val bf = fills[e.kids("pageBorderFill").firstOrNull { it.getAttribute("type") == "BOTH" }?.num("borderFillIDRef")]
        pg = pg.copy(background = bf?.desc("img")?.getAttribute("binaryItemIDRef"), border = side(bf, "topBorder"))
        val master = e.kid("masterPage")?.getAttribute("idRef")?.let { files[hrefs[it] ?: "Contents/$it.xml"] }?.let { body(xml(it).kid("subList"), false) }
        val vis = e.kid("visibility")
        cur = cur.copy(page = pg, master = master ?: cur.master,
            headerFirst = if (vis?.getAttribute("hideFirstHeader") == "1") emptyList() else cur.headerFirst,
            footerFirst = if (vis?.getAttribute("hideFirstFooter") == "1") emptyList() else cur.footerFirst)
    }

    /** A picture inside text has the default (non-floating) place. */
    private fun place(e: Element): Place {
        val p = e.kid("pos")?.takeIf { it.getAttribute("treatAsChar") != "1" } ?: return Place()
        val wrap = when (e.getAttribute("textWrap")) {
            "BEHIND_TEXT" -> Wrap.BEHIND; "IN_FRONT_OF_TEXT" -> Wrap.FRONT; "SQUARE" -> Wrap.SQUARE
            else -> return Place()
        }
        return Place(wrap, p.getAttribute("vertRelTo") == "PAPER", p.pt("horzOffset"), p.pt("vertOffset"))
    }

    private fun pic(e: Element): Block.Image {
        val sz = e.kid("sz") ?: e.kid("curSz")
        val clip = e.kid("imgClip"); val dim = e.kid("imgDim")
        val pw = dim?.num("dimwidth")?.toFloat() ?: 0f; val ph = dim?.num("dimheight")?.toFloat() ?: 0f
        val crop = if (clip == null || pw <= 0f || ph <= 0f) null
            else Crop(clip.num("left") / pw, clip.num("top") / ph, 1 - clip.num("right") / pw, 1 - clip.num("bottom") / ph).takeIf { !it.none }
        return Block.Image(e.desc("img")?.getAttribute("binaryItemIDRef") ?: "", sz?.pt("width") ?: 0f, sz?.pt("height") ?: 0f,
            null, place(e), crop, line(e.kid("lineShape")), e.kid("rotationInfo")?.num("angle")?.toFloat() ?: 0f)
    }

    private fun table(t: Element): Block.Table {
        val cols = t.num("colCnt").coerceAtLeast(1)
        val widths = FloatArray(cols)
        val rows = t.kids("tr").map { tr ->
            val tcs = tr.kids("tc")
            val cells = tcs.map { tc ->
                val sub = tc.kid("subList"); val sp = tc.kid("cellSpan")
                val col = tc.kid("cellAddr")?.num("colAddr") ?: 0; val cs = sp?.num("colSpan")?.coerceAtLeast(1) ?: 1
                if (cs == 1 && col in 0 until cols) widths[col] = tc.kid("cellSz")?.pt("width") ?: 0f
                val bf = fills[tc.num("borderFillIDRef")]
                TableCell(body(sub, false), col, cs, sp?.num("rowSpan")?.coerceAtLeast(1) ?: 1, face(bf),
                    side(bf, "topBorder"), side(bf, "bottomBorder"), side(bf, "leftBorder"), side(bf, "rightBorder"), vAlign(sub))
            }
            // 글자가 차지하는 높이를 넘지 않는 행은 자동 높이로 본다.
            val h = tcs.firstOrNull { (it.kid("cellSpan")?.num("rowSpan") ?: 1) == 1 }?.kid("cellSz")?.num("height") ?: 0
            val lines = cells.maxOfOrNull { c -> c.blocks.count { it is Block.Paragraph }.coerceAtLeast(1) } ?: 1
            val size = cells.firstNotNullOfOrNull { c ->
                c.blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.Text>().firstOrNull()?.style?.sizePt
            } ?: 10f
            TableRow(cells, tcs.any { it.getAttribute("header") == "1" }, if (h > (size * 1.6f * lines + 4f) * 100 + 0.5f) h / 100f else 0f)
        }
        // 병합으로만 덮인 열은 표 너비의 나머지를 나눠 갖는다.
        val zeros = widths.count { it <= 0f }
        if (zeros > 0) { val rest = ((t.kid("sz")?.pt("width") ?: 0f) - widths.sum()).coerceAtLeast(0f) / zeros; widths.indices.forEach { if (widths[it] <= 0f) widths[it] = rest } }
        val pos = t.kid("pos")
        return Block.Table(rows, widths.toList(), when (pos?.getAttribute("horzAlign")) { "CENTER" -> Align.CENTER; "RIGHT" -> Align.RIGHT; else -> Align.LEFT },
            pos?.pt("horzOffset") ?: 0f)
    }

    /** A drawing object; a rectangle with text that is not the app's own shape is a text box. */
    private fun shape(e: Element): Block {
        val dt = e.kid("drawText"); val ls = e.kid("lineShape")
        val fill = e.kid("fillBrush")?.kid("winBrush")?.let { color(it.getAttribute("faceColor")) } ?: 0
        if (e.localName == "rect" && dt != null && e.kid("shapeComment")?.textContent != "모아 도형") {
            val sub = dt.kid("subList"); val sz = e.kid("sz"); val b = line(ls)
            return Block.Table(listOf(TableRow(listOf(TableCell(body(sub, false), background = fill, borderTop = b, borderBottom = b,
                borderLeft = b, borderRight = b, verticalAlign = vAlign(sub))), heightPt = sz?.pt("height") ?: 0f)),
                listOf(sz?.pt("width") ?: 0f), textBox = true)
        }
        val org = e.kid("orgSz")
        val kind = when (e.localName) {
            "rect" -> if (e.num("ratio") > 0) ShapeKind.ROUND_RECT else ShapeKind.RECT
            "ellipse" -> ShapeKind.ELLIPSE
            "line" -> if (ls?.getAttribute("tailStyle") == "ARROW") ShapeKind.ARROW else ShapeKind.LINE
            "polygon" -> when (e.kids("pt").size) { 3 -> ShapeKind.TRIANGLE; 4 -> ShapeKind.DIAMOND; 10 -> ShapeKind.STAR; else -> ShapeKind.RECT }
            else -> ShapeKind.RECT
        }
        val lines = body(dt?.kid("subList"), false).filterIsInstance<Block.Paragraph>()
        val ang = e.kid("rotationInfo")?.num("angle")?.toFloat() ?: 0f
        // 돌린 도형의 위치는 경계 상자의 모서리로 적혀 있다: 원래 상자의 모서리로 되돌린다.
        val off = e.kid("offset")
        val pl = place(e).let { if (it.floating && ang != 0f) it.copy(dx = it.dx + (off?.pt("x") ?: 0f), dy = it.dy + (off?.pt("y") ?: 0f)) else it }
        val flip = e.kid("flip")
        return Block.Shape(kind, org?.pt("width") ?: 0f, org?.pt("height") ?: 0f, line(ls), fill,
            shadow = e.kid("shadow")?.getAttribute("type").let { it != null && it != "NONE" },
            flip = e.localName == "line" && (e.kid("startPt")?.num("y") ?: 0) != 0,
            mirrorH = flip?.getAttribute("horizontal") == "1", mirrorV = flip?.getAttribute("vertical") == "1", rotation = ang,
            text = lines.joinToString("\n") { p -> p.inlines.filterIsInstance<Inline.Text>().joinToString("") { it.text } },
            textStyle = lines.firstOrNull()?.inlines?.filterIsInstance<Inline.Text>()?.firstOrNull()?.style ?: CharStyle.DEFAULT,
            textAlign = lines.firstOrNull()?.style?.align ?: Align.CENTER, place = pl,
            parts = if (e.localName != "container") null else e.kids().filter { it.localName in SHAPES }.mapNotNull { c ->
                (shape(c) as? Block.Shape)?.let { Block.Shape.Part(it, c.kid("offset")?.pt("x") ?: 0f, c.kid("offset")?.pt("y") ?: 0f) }
            })
    }
}
