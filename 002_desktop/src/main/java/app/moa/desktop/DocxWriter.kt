/*
 * Writes an edited document as a DOCX package: DocxWriter.write walks the sections, paragraphs,
 * tables, images, headers, footers and footnotes into WordprocessingML parts and zips them.
 * Prepares text and image bytes for Word output: xmlEsc escapes markup characters, and imageKind
 * sniffs raster signatures. wordImage keeps known formats as they are and otherwise uses ImageIO
 * to re-encode the image as PNG.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.Crop
import app.docviewer.api.FieldKind
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.Place
import app.docviewer.api.TableCell
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import java.util.IdentityHashMap
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** 문서 문자열 → XML 본문 이스케이프. XML 1.0 금지 제어문자(탭·줄바꿈 제외)는 버린다. */
fun xmlEsc(s: String): String = buildString(s.length) {
    for (c in s) when {
        c == '&' -> append("&amp;"); c == '<' -> append("&lt;"); c == '>' -> append("&gt;")
        c == '"' -> append("&quot;")
        c.code < 0x20 && c != '\t' && c != '\n' && c != '\r' -> {}
        else -> append(c)
    }
}

/** 이미지 바이트의 시그니처로 (확장자, MIME) 판정 — PNG/JPEG/GIF/BMP 가 아니면 null. */
fun imageKind(b: ByteArray): Pair<String, String>? = when {
    // The size guard keeps the indexed leading bytes in range, and the first matching branch wins.
    b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png" to "image/png"
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg" to "image/jpeg"
    b.size > 6 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF" -> "gif" to "image/gif"
    b.size > 2 && b[0] == 'B'.code.toByte() && b[1] == 'M'.code.toByte() -> "bmp" to "image/bmp"
    else -> null
}

/** Word 용 이미지: 아는 래스터·WMF·EMF 는 그대로 두고, 그 밖에 ImageIO 로 읽히면 PNG 로 재부호화,
 *  못 읽으면 null. */
fun wordImage(b: ByteArray): Pair<String, ByteArray>? {
    imageKind(b)?.let { return it.first to b }
    // u returns -1 past the end, so short arrays fail the WMF and EMF tests instead of throwing.
    fun u(i: Int) = b.getOrNull(i)?.toInt()?.and(0xFF) ?: -1
    // WMF: 시그니처 첫 두 바이트 D7 CD.
    if (u(0) == 0xD7 && u(1) == 0xCD) return "wmf" to b
    // EMF: EMR_HEADER 레코드(타입 1) + @40 의 " EMF" 시그니처 앞 두 바이트(20 45).
    if (u(0) == 0x01 && u(40) == 0x20 && u(41) == 0x45) return "emf" to b
    return try {
        val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(b)) ?: return null
        val o = java.io.ByteArrayOutputStream()
        // If no PNG writer accepts the decoded image's type, it is redrawn onto an ARGB canvas and
        // written again.
        if (!javax.imageio.ImageIO.write(img, "png", o)) {
            val rgb = java.awt.image.BufferedImage(img.width, img.height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = rgb.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
            o.reset(); javax.imageio.ImageIO.write(rgb, "png", o)
        }
        // An empty stream means even the redraw wrote nothing, so the result is null.
        if (o.size() > 0) "png" to o.toByteArray() else null
    } catch (_: Throwable) { null }
}

/**
 * DOCX(zip) 패키지 작성기 — 본문·머리말/꼬리말·각주·그림을 WordprocessingML 파트로 묶는다.
 * Lengths go out as twips (pt × 20), font sizes as half-points and drawing sizes as EMU.
 */
object DocxWriter {
    private const val XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
    private const val NS = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" " +
        "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" " +
        "xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\""
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/"
    private const val FOOTNOTE_REF = "<w:r><w:rPr><w:vertAlign w:val=\"superscript\"/></w:rPr><w:footnoteRef/></w:r>"

    private fun tw(pt: Float) = (pt * 20).roundToInt()
    private fun emu(pt: Float) = (pt * 12700).roundToLong()
    /** The alpha byte is dropped, so 0xFF336699 gives "336699". */
    private fun hex(c: Int) = "%06X".format(c and 0xFFFFFF)

    /** One part's relationships; a new type and target gets the next rId, a repeated one its old rId. */
    private class Rels {
        val list = ArrayList<String>()
        private val ids = HashMap<String, String>()
        fun add(type: String, target: String, external: Boolean = false): String = ids.getOrPut("$type $target") {
            "rId${list.size + 1}".also { id ->
                list += "<Relationship Id=\"$id\" Type=\"$REL$type\" Target=\"${xmlEsc(target)}\"" +
                    (if (external) " TargetMode=\"External\"" else "") + "/>"
            }
        }
        fun xml() = "$XML<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">${list.joinToString("")}</Relationships>"
    }

    /** State of one write call: the zip entries, media, header/footer parts and footnotes made so far. */
    private class Pkg(val doc: EDoc) {
        val files = linkedMapOf<String, ByteArray>()
        /** Loaded image bytes → media path, by identity, so an image used twice is stored once. */
        val media = IdentityHashMap<ByteArray, String>()
        /** Header (0) and footer (1) block lists → rId; the same list is written once. */
        val hf = Array(2) { IdentityHashMap<List<Block>, String>() }
        val docRels = Rels(); val noteRels = Rels()
        val notes = StringBuilder(); var noteNo = 0
        /** Shared counter for drawing, bookmark and change ids. */
        var seq = 0
        var evenOdd = false
        fun part(name: String, xml: String, rels: Rels? = null) {
            files["word/$name"] = xml.toByteArray(Charsets.UTF_8)
            if (rels != null && rels.list.isNotEmpty()) files["word/_rels/$name.rels"] = rels.xml().toByteArray(Charsets.UTF_8)
        }
    }

    fun write(doc: EDoc): ByteArray {
        val pk = Pkg(doc)
        val secs = doc.sections()
        pk.evenOdd = secs.any { (m, _) -> m.headerEven != null || m.footerEven != null }
        val body = StringBuilder()
        secs.forEachIndexed { si, (m, bs) ->
            val cw = m.page.contentWidth
            // Floating objects wait here and are anchored in the next paragraph's runs.
            val floats = StringBuilder()
            // Where the last top-level paragraph starts; -1 when a table came last.
            var lastP = -1
            bs.forEachIndexed { i, el ->
                val o = el as? EObject
                val blk = o?.block
                val place = (blk as? Block.Image)?.place ?: (blk as? Block.Shape)?.place
                if (o != null && place?.floating == true) { floats.append(obj(pk, pk.docRels, blk!!, o.images, cw)); return@forEachIndexed }
                if (o != null && blk is Block.Table) {
                    table(body, blk, pk, pk.docRels, o.images, cw); lastP = -1; return@forEachIndexed
                }
                lastP = body.length
                when {
                    // A page break never opens a section; the section break already starts a page.
                    el is EPara -> para(body, el, pk, floats.toString(), i == 0)
                    blk is Block.Image || blk is Block.Shape -> objPara(body, blk, pk, pk.docRels, o.images, cw, floats.toString())
                    else -> para(body, EPara().apply { insert(0, "[${o!!.kind}]", CharFmt.DEFAULT) }, pk, floats.toString(), i == 0)
                }
                floats.setLength(0)
            }
            if (floats.isNotEmpty()) { lastP = body.length; body.append("<w:p>").append(pPr(ParaFmt.DEFAULT, null)).append(floats).append("</w:p>") }
            // Every section but the last ends with its properties in its last paragraph; the last
            // section's close the body.
            val sp = sectPr(pk, m, si > 0)
            when {
                si == secs.size - 1 -> body.append(sp)
                lastP >= 0 -> body.insert(body.indexOf("</w:pPr>", lastP), sp)
                else -> body.append("<w:p><w:pPr>").append(sp).append("</w:pPr></w:p>")
            }
        }
        pk.part("document.xml", "$XML<w:document $NS><w:body>$body</w:body></w:document>", pk.docRels)
        pk.part("styles.xml", "$XML<w:styles $NS><w:docDefaults><w:rPrDefault>" + rPr(CharFmt.DEFAULT.copy(font = "함초롬바탕")) +
            "</w:rPrDefault><w:pPrDefault/></w:docDefaults><w:style w:type=\"paragraph\" w:default=\"1\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/></w:style></w:styles>")
        pk.docRels.add("styles", "styles.xml")
        pk.part("settings.xml", "$XML<w:settings $NS>${if (pk.evenOdd) "<w:evenAndOddHeaders/>" else ""}</w:settings>")
        pk.docRels.add("settings", "settings.xml")
        if (pk.noteNo > 0) {
            pk.part("footnotes.xml", "$XML<w:footnotes $NS><w:footnote w:type=\"separator\" w:id=\"-1\"><w:p><w:r><w:separator/></w:r></w:p></w:footnote>" +
                "<w:footnote w:type=\"continuationSeparator\" w:id=\"0\"><w:p><w:r><w:continuationSeparator/></w:r></w:p></w:footnote>${pk.notes}</w:footnotes>", pk.noteRels)
            pk.docRels.add("footnotes", "footnotes.xml")
        }
        pk.files["word/_rels/document.xml.rels"] = pk.docRels.xml().toByteArray(Charsets.UTF_8)
        // Media types by extension; every XML part under word/ gets its own override.
        val types = StringBuilder("$XML<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">" +
            "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/>")
        pk.media.values.map { it.substringAfterLast('.') }.distinct().forEach { ext ->
            val ct = when (ext) { "jpg" -> "image/jpeg"; "wmf" -> "image/x-wmf"; "emf" -> "image/x-emf"; else -> "image/$ext" }
            types.append("<Default Extension=\"$ext\" ContentType=\"$ct\"/>")
        }
        pk.files.keys.filter { it.endsWith(".xml") && !it.startsWith("word/_rels") }.forEach { n ->
            val kind = n.removePrefix("word/").takeWhile { it.isLetter() }.let { if (it == "document") "document.main" else it }
            types.append("<Override PartName=\"/$n\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.$kind+xml\"/>")
        }
        types.append("</Types>")
        val bos = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(bos).use { z ->
            fun put(n: String, b: ByteArray) { z.putNextEntry(java.util.zip.ZipEntry(n)); z.write(b); z.closeEntry() }
            put("[Content_Types].xml", types.toString().toByteArray(Charsets.UTF_8))
            put("_rels/.rels", "$XML<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"${REL}officeDocument\" Target=\"word/document.xml\"/></Relationships>".toByteArray(Charsets.UTF_8))
            pk.files.forEach { (n, b) -> put(n, b) }
        }
        return bos.toByteArray()
    }

    /** 구역 속성: 머리말/꼬리말 참조, 용지, 여백, 단. 뒤 구역은 빈 머리말도 써서 앞 구역 것을 물려받지 않게 한다. */
    private fun sectPr(pk: Pkg, m: SecMeta, later: Boolean): String = buildString {
        val pg = m.page
        val first = m.headerFirst != null || m.footerFirst != null
        append("<w:sectPr>")
        for (h in listOf(true, false)) {
            val both = if (h) m.header else m.footer
            // Without an Even slot even pages show the both-pages content.
            val even = (if (h) m.headerEven else m.footerEven) ?: both
            if (both.isNotEmpty() || later) append(hfRef(pk, h, "default", both, pg.contentWidth))
            if (pk.evenOdd && (even.isNotEmpty() || later)) append(hfRef(pk, h, "even", even, pg.contentWidth))
            // An empty first-page slot hides the header or footer on the first page.
            if (first) append(hfRef(pk, h, "first", (if (h) m.headerFirst else m.footerFirst) ?: both, pg.contentWidth))
        }
        append("<w:pgSz w:w=\"${tw(pg.widthPt)}\" w:h=\"${tw(pg.heightPt)}\"${if (pg.widthPt > pg.heightPt) " w:orient=\"landscape\"" else ""}/>")
        append("<w:pgMar w:top=\"${tw(pg.marginTop)}\" w:right=\"${tw(pg.marginRight)}\" w:bottom=\"${tw(pg.marginBottom)}\" w:left=\"${tw(pg.marginLeft)}\" " +
            "w:header=\"${tw(pg.headerDistance)}\" w:footer=\"${tw(pg.footerDistance)}\" w:gutter=\"0\"/>")
        if (pg.columns > 1) append("<w:cols w:num=\"${pg.columns}\" w:space=\"${tw(pg.columnGap)}\"/>")
        if (first) append("<w:titlePg/>")
        append("</w:sectPr>")
    }

    /** 머리말/꼬리말 참조 — 블록 목록마다 파트 하나를 만든다. */
    private fun hfRef(pk: Pkg, h: Boolean, type: String, list: List<Block>, cw: Float): String {
        val tag = if (h) "header" else "footer"
        val id = pk.hf[if (h) 0 else 1].getOrPut(list) {
            val name = "$tag${pk.hf[0].size + pk.hf[1].size + 1}.xml"
            val rels = Rels(); val x = StringBuilder()
            blocks(x, list, pk, rels, pk.doc.images, cw)
            pk.part(name, "$XML<w:${if (h) "hdr" else "ftr"} $NS>$x</w:${if (h) "hdr" else "ftr"}>", rels)
            pk.docRels.add(tag, name)
        }
        return "<w:${tag}Reference w:type=\"$type\" r:id=\"$id\"/>"
    }

    /** 문단 모양. [mark] 는 문단 기호의 글자 모양(빈 문단의 높이를 정한다). */
    private fun pPr(p: ParaFmt, mark: CharFmt?): String = buildString {
        append("<w:pPr>")
        if (p.pageBreakBefore) append("<w:pageBreakBefore/>")
        if (p.widow) append("<w:widowControl/>")
        if (p.border != 0) append("<w:pBdr>" + listOf("top", "left", "bottom", "right").joinToString("") {
            "<w:$it w:val=\"single\" w:sz=\"4\" w:space=\"1\" w:color=\"${hex(p.border)}\"/>" } + "</w:pBdr>")
        if (p.shade != 0) append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"${hex(p.shade)}\"/>")
        if (p.tabs.isNotEmpty()) append("<w:tabs>" + p.tabs.joinToString("") {
            "<w:tab w:val=\"${when (it.align) { Align.RIGHT -> "right"; Align.CENTER -> "center"; else -> "left" }}\" w:pos=\"${tw(it.pos)}\"/>" } + "</w:tabs>")
        // Word's single spacing (auto 240) is 120 % of the font size, so 160 % of the font is 320.
        val line = when {
            p.lineKind == LineSpacing.Kind.FIXED && p.linePt > 0f -> "w:line=\"${tw(p.linePt)}\" w:lineRule=\"exact\""
            p.lineKind == LineSpacing.Kind.AT_LEAST -> "w:line=\"${tw(p.linePt)}\" w:lineRule=\"atLeast\""
            else -> "w:line=\"${p.lineSpacing * 2}\" w:lineRule=\"auto\""
        }
        append("<w:spacing w:before=\"${tw(p.spaceBefore)}\" w:after=\"${tw(p.spaceAfter)}\" $line/>")
        // A negative first line is a hanging indent.
        append("<w:ind w:left=\"${tw(p.indentLeft)}\" w:right=\"${tw(p.indentRight)}\" " +
            (if (p.firstLine < 0f) "w:hanging=\"${tw(-p.firstLine)}\"/>" else "w:firstLine=\"${tw(p.firstLine)}\"/>"))
        append("<w:jc w:val=\"${when (p.align) { Align.CENTER -> "center"; Align.RIGHT -> "right"; Align.JUSTIFY -> "both"; Align.DISTRIBUTE -> "distribute"; else -> "left" }}\"/>")
        if (p.outline in 1..7) append("<w:outlineLvl w:val=\"${p.outline - 1}\"/>")
        if (mark != null) append(rPr(mark))
        append("</w:pPr>")
    }

    /** 글자 모양. 글자 배경은 음영(shd)으로 쓴다 — highlight 는 16색만 받는다. */
    private fun rPr(f: CharFmt, sup: Boolean = false): String = buildString {
        append("<w:rPr>")
        f.font?.let { val n = xmlEsc(it); append("<w:rFonts w:ascii=\"$n\" w:hAnsi=\"$n\" w:eastAsia=\"$n\" w:cs=\"$n\"/>") }
        if (f.bold) append("<w:b/>")
        if (f.italic) append("<w:i/>")
        if (f.strike) append("<w:strike/>")
        append("<w:color w:val=\"${hex(f.color)}\"/>")
        // 자간 is a percent of the font size; Word takes twips.
        if (f.spacing != 0) append("<w:spacing w:val=\"${tw(f.size * f.spacing / 100f)}\"/>")
        if (f.ratio != 100) append("<w:w w:val=\"${f.ratio}\"/>")
        val hp = (f.size * 2).roundToInt()
        append("<w:sz w:val=\"$hp\"/><w:szCs w:val=\"$hp\"/>")
        if (f.underline) append("<w:u w:val=\"single\"/>")
        if (f.highlight != 0) append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"${hex(f.highlight)}\"/>")
        if (sup || f.sup) append("<w:vertAlign w:val=\"superscript\"/>") else if (f.sub) append("<w:vertAlign w:val=\"subscript\"/>")
        append("</w:rPr>")
    }

    /** Text with tabs and line breaks as their own run elements. */
    private fun texts(t: String, tag: String): String = buildString {
        var s = 0
        for (i in 0..t.length) if (i == t.length || t[i] == '\t' || t[i] == '\n') {
            if (i > s) append("<$tag xml:space=\"preserve\">").append(xmlEsc(t.substring(s, i))).append("</$tag>")
            if (i < t.length) append(if (t[i] == '\t') "<w:tab/>" else "<w:br/>")
            s = i + 1
        }
    }

    /** 한 글자 모양 구간: 각주는 참조, 쪽 번호는 필드, 나머지는 글자(링크·책갈피·변경 추적을 감싼다). */
    private fun run(b: StringBuilder, t: String, f: CharFmt, pk: Pkg, rels: Rels) {
        val rp = rPr(f)
        when {
            f.note != null -> {
                // The note body is written now, into footnotes.xml, numbered in reference order.
                val n = ++pk.noteNo
                pk.notes.append("<w:footnote w:id=\"$n\">")
                blocks(pk.notes, pk.doc.notes[f.note].orEmpty(), pk, pk.noteRels, pk.doc.images, pk.doc.page.contentWidth, FOOTNOTE_REF)
                pk.notes.append("</w:footnote>")
                b.append("<w:r>").append(rPr(f, true)).append("<w:footnoteReference w:id=\"$n\"/></w:r>")
            }
            // One page-number field per character, as the editor holds one "#" per field.
            f.field != null -> repeat(t.length) {
                b.append("<w:fldSimple w:instr=\"${if (f.field == FieldKind.PAGE_NUMBER) "PAGE" else "NUMPAGES"}\"><w:r>$rp<w:t>1</w:t></w:r></w:fldSimple>")
            }
            else -> {
                // An equation has no Word form here; its script stands as text for each object character.
                var r = "<w:r>$rp${texts(if (f.eq != null) f.eq.repeat(t.length) else t, if (f.del) "w:delText" else "w:t")}</w:r>"
                if (f.auto != null) r = "<w:fldSimple w:instr=\"${when (f.auto) { "DATE" -> "DATE \\@ &quot;yyyy년 M월 d일&quot;"; "PATH" -> "FILENAME \\p"; else -> "FILENAME" }}\">$r</w:fldSimple>"
                else if (f.ins || f.del) { val tag = if (f.ins) "w:ins" else "w:del"; r = "<$tag w:id=\"${++pk.seq}\" w:author=\"모아\">$r</$tag>" }
                if (f.link != null) r = (if (f.link.startsWith("#")) "<w:hyperlink w:anchor=\"${xmlEsc(f.link.drop(1))}\">"
                    else "<w:hyperlink r:id=\"${rels.add("hyperlink", f.link, true)}\">") + r + "</w:hyperlink>"
                if (f.bookmark != null) { val id = ++pk.seq; r = "<w:bookmarkStart w:id=\"$id\" w:name=\"${xmlEsc(f.bookmark)}\"/>$r<w:bookmarkEnd w:id=\"$id\"/>" }
                b.append(r)
            }
        }
    }

    /** 본문 문단. [lead] 는 문단 앞에 넣을 런(떠 있는 개체 고정). */
    private fun para(b: StringBuilder, p: EPara, pk: Pkg, lead: String, first: Boolean) {
        b.append("<w:p>").append(pPr(if (first) p.pfmt.copy(pageBreakBefore = false) else p.pfmt, p.endFmt.plain)).append(lead)
        if (p.pfmt.columnBreak && !first) b.append("<w:r><w:br w:type=\"column\"/></w:r>")
        for ((s, e, f) in p.runs()) run(b, p.text.substring(s, e), f, pk, pk.docRels)
        b.append("</w:p>")
    }

    /**
     * 블록 목록(머리말·각주·표 칸). 표로 끝나거나 비어 있으면 빈 문단을 붙인다 — 칸과 머리말은
     * 문단으로 끝나야 한다. [lead] 는 첫 문단 앞에 넣는다(각주 번호).
     */
    private fun blocks(b: StringBuilder, list: List<Block>, pk: Pkg, rels: Rels, images: ImageProvider, cw: Float, lead: String = "") {
        var pre = lead
        for (blk in list) {
            when (blk) {
                is Block.Paragraph -> {
                    b.append("<w:p>").append(pPr(EDoc.paraFmt(blk.style), null)).append(pre)
                    // Tabs and breaks take the format of the text before them (the first text's at the start).
                    var cur = blk.inlines.filterIsInstance<Inline.Text>().firstOrNull()?.let { EDoc.charFmt(it.style) } ?: CharFmt.DEFAULT
                    for (inl in blk.inlines) when (inl) {
                        is Inline.Text -> { cur = EDoc.charFmt(inl.style); run(b, inl.text, cur, pk, rels) }
                        is Inline.Tab -> run(b, "\t", cur, pk, rels)
                        is Inline.LineBreak -> run(b, "\n", cur, pk, rels)
                        is Inline.Field -> run(b, "#", EDoc.charFmt(inl.style).copy(field = inl.kind), pk, rels)
                        is Inline.NoteRef -> run(b, inl.mark, cur, pk, rels)
                        is Inline.Image -> {
                            val s = minOf(1f, cw / inl.widthPt.coerceAtLeast(1f))
                            b.append(drawing(pk, rels, images.load(inl.imageId), inl.widthPt * s, inl.heightPt * s, null))
                        }
                        else -> {}
                    }
                    b.append("</w:p>")
                }
                is Block.Table -> table(b, blk, pk, rels, images, cw)
                else -> objPara(b, blk, pk, rels, images, cw, pre)
            }
            pre = ""
        }
        if (list.lastOrNull().let { it == null || it is Block.Table }) b.append("<w:p>$pre</w:p>")
    }

    /** 그림·도형 하나를 제 문단에 — 개체의 정렬이 문단 정렬이 된다. */
    private fun objPara(b: StringBuilder, blk: Block, pk: Pkg, rels: Rels, images: ImageProvider, cw: Float, lead: String) {
        val al = (blk as? Block.Image)?.align ?: (blk as? Block.Shape)?.align ?: Align.LEFT
        b.append("<w:p>").append(pPr(ParaFmt.DEFAULT.copy(align = al, lineSpacing = 120), null)).append(lead)
            .append(obj(pk, rels, blk, images, cw)).append("</w:p>")
    }

    /** 그림 또는 도형의 drawing 런. 도형은 ShapePaint 의 PNG(pt×4)로 싣는다. */
    private fun obj(pk: Pkg, rels: Rels, blk: Block, images: ImageProvider, cw: Float): String = when (blk) {
        is Block.Image -> {
            // Images in the text flow only shrink to the column width; floating ones keep their size.
            val s = if (blk.place.floating) 1f else minOf(1f, cw / blk.widthPt.coerceAtLeast(1f))
            drawing(pk, rels, images.load(blk.imageId), blk.widthPt * s, blk.heightPt * s, blk.place, blk.crop, blk.border, blk.rotation)
        }
        is Block.Shape -> {
            // The PNG holds a margin for the line and shadow, so its box is centred on the shape's.
            val png = ShapePaint.shapePng(blk)
            val bb = java.nio.ByteBuffer.wrap(png)
            val w = bb.getInt(16) / 4f; val h = bb.getInt(20) / 4f
            drawing(pk, rels, png, w, h, blk.place.copy(dx = blk.place.dx - (w - blk.widthPt) / 2, dy = blk.place.dy - (h - blk.heightPt) / 2))
        }
        else -> ""
    }

    /** 그림 런 — 떠 있으면 anchor(쪽 또는 단·문단 기준 위치), 아니면 inline. 읽지 못하는 그림은 빈 문자열. */
    private fun drawing(pk: Pkg, rels: Rels, data: ByteArray?, wPt: Float, hPt: Float, place: Place?, crop: Crop? = null, border: Border? = null, rot: Float = 0f): String {
        val name = data?.let { d -> pk.media[d] ?: wordImage(d)?.let { (ext, bytes) ->
            "media/image${pk.media.size + 1}.$ext".also { pk.media[d] = it; pk.files["word/$it"] = bytes } } } ?: return ""
        val rid = rels.add("image", name)
        val id = ++pk.seq
        val ext = "<wp:extent cx=\"${emu(wPt)}\" cy=\"${emu(hPt)}\"/>"
        // Crop fractions become thousandths of a percent; rotation is in 60000ths of a degree.
        val g = "<wp:docPr id=\"$id\" name=\"그림 $id\"/><wp:cNvGraphicFramePr/>" +
            "<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" +
            "<pic:pic xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\"><pic:nvPicPr><pic:cNvPr id=\"$id\" name=\"${name.substringAfter('/')}\"/><pic:cNvPicPr/></pic:nvPicPr>" +
            "<pic:blipFill><a:blip r:embed=\"$rid\"/>" +
            (crop?.let { "<a:srcRect l=\"${(it.l * 100000).roundToInt()}\" t=\"${(it.t * 100000).roundToInt()}\" r=\"${(it.r * 100000).roundToInt()}\" b=\"${(it.b * 100000).roundToInt()}\"/>" } ?: "") +
            "<a:stretch><a:fillRect/></a:stretch></pic:blipFill><pic:spPr><a:xfrm${if (rot != 0f) " rot=\"${(rot * 60000).roundToInt()}\"" else ""}>" +
            "<a:off x=\"0\" y=\"0\"/><a:ext cx=\"${emu(wPt)}\" cy=\"${emu(hPt)}\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>" +
            (border?.let { "<a:ln w=\"${emu(it.widthPt)}\"><a:solidFill><a:srgbClr val=\"${hex(it.color)}\"/></a:solidFill></a:ln>" } ?: "") +
            "</pic:spPr></pic:pic></a:graphicData></a:graphic>"
        val box = if (place == null || !place.floating) "<wp:inline distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\">$ext$g</wp:inline>"
        else "<wp:anchor distT=\"0\" distB=\"0\" distL=\"0\" distR=\"0\" simplePos=\"0\" relativeHeight=\"$id\" behindDoc=\"${if (place.wrap == Wrap.BEHIND) 1 else 0}\" " +
            "locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\"><wp:simplePos x=\"0\" y=\"0\"/>" +
            "<wp:positionH relativeFrom=\"${if (place.page) "page" else "column"}\"><wp:posOffset>${emu(place.dx)}</wp:posOffset></wp:positionH>" +
            "<wp:positionV relativeFrom=\"${if (place.page) "page" else "paragraph"}\"><wp:posOffset>${emu(place.dy)}</wp:posOffset></wp:positionV>" +
            "$ext<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>${if (place.wrap == Wrap.SQUARE) "<wp:wrapSquare wrapText=\"bothSides\"/>" else "<wp:wrapNone/>"}$g</wp:anchor>"
        return "<w:r><w:drawing>$box</w:drawing></w:r>"
    }

    /**
     * 표. 칸 너비는 격자 열의 합, 세로 병합은 아래 행마다 vMerge 이음 칸으로 쓴다. 칸이 없는 열은
     * 빈 칸으로 채워 모든 행이 격자를 채운다.
     */
    private fun table(b: StringBuilder, t: Block.Table, pk: Pkg, rels: Rels, images: ImageProvider, cw: Float) {
        val cols = TableTools.colCount(t).coerceAtLeast(1)
        val ws = if (t.columnWidths.size == cols && t.columnWidths.all { it > 0f }) t.columnWidths else List(cols) { cw / cols }
        val pad = t.rows.firstOrNull()?.cells?.firstOrNull()?.paddingPt ?: 4f
        b.append("<w:tbl><w:tblPr><w:tblW w:w=\"${ws.sumOf { tw(it) }}\" w:type=\"dxa\"/>")
        if (t.align == Align.CENTER || t.align == Align.RIGHT) b.append("<w:jc w:val=\"${if (t.align == Align.CENTER) "center" else "right"}\"/>")
        if (t.indentLeft != 0f) b.append("<w:tblInd w:w=\"${tw(t.indentLeft)}\" w:type=\"dxa\"/>")
        b.append("<w:tblLayout w:type=\"fixed\"/><w:tblCellMar><w:left w:w=\"${tw(pad)}\" w:type=\"dxa\"/><w:right w:w=\"${tw(pad)}\" w:type=\"dxa\"/></w:tblCellMar></w:tblPr><w:tblGrid>")
        ws.forEach { b.append("<w:gridCol w:w=\"${tw(it)}\"/>") }
        b.append("</w:tblGrid>")
        // Column → (cell from a row above, rows it still covers).
        val down = HashMap<Int, Pair<TableCell, Int>>()
        for (row in t.rows) {
            b.append("<w:tr>")
            if (row.heightPt > 0f || row.isHeader) b.append("<w:trPr>" + (if (row.heightPt > 0f) "<w:trHeight w:val=\"${tw(row.heightPt)}\" w:hRule=\"atLeast\"/>" else "") +
                (if (row.isHeader) "<w:tblHeader/>" else "") + "</w:trPr>")
            val at = row.cells.associateBy { it.col }
            var c = 0
            while (c < cols) {
                val cont = down[c]
                val cell = cont?.first ?: at[c]
                val span = (cell?.colSpan ?: 1).coerceIn(1, cols - c)
                val w = ws.subList(c, c + span).sum()
                val merge = if (cont != null) "<w:vMerge/>" else if (cell != null && cell.rowSpan > 1) "<w:vMerge w:val=\"restart\"/>" else ""
                b.append("<w:tc>").append(tcPr(cell, w, span, merge))
                if (cont == null && cell != null) {
                    blocks(b, cell.blocks, pk, rels, images, w - 2 * cell.paddingPt)
                    if (cell.rowSpan > 1) down[c] = cell to cell.rowSpan - 1
                } else b.append("<w:p/>")
                if (cont != null) { if (cont.second > 1) down[c] = cont.first to cont.second - 1 else down.remove(c) }
                b.append("</w:tc>")
                c += span
            }
            b.append("</w:tr>")
        }
        b.append("</w:tbl>")
    }

    /** 칸 속성: 너비, 가로 병합, 세로 병합, 테두리(없는 쪽은 nil), 배경, 세로 정렬. */
    private fun tcPr(c: TableCell?, w: Float, span: Int, merge: String): String = buildString {
        append("<w:tcPr><w:tcW w:w=\"${tw(w)}\" w:type=\"dxa\"/>")
        if (span > 1) append("<w:gridSpan w:val=\"$span\"/>")
        append(merge)
        if (c != null) {
            append("<w:tcBorders>")
            // Border widths are in eighths of a point, which Word takes from 2 to 96.
            for ((side, bd) in listOf("top" to c.borderTop, "left" to c.borderLeft, "bottom" to c.borderBottom, "right" to c.borderRight))
                append(if (bd == null) "<w:$side w:val=\"nil\"/>"
                    else "<w:$side w:val=\"single\" w:sz=\"${(bd.widthPt * 8).roundToInt().coerceIn(2, 96)}\" w:space=\"0\" w:color=\"${hex(bd.color)}\"/>")
            append("</w:tcBorders>")
            if (c.background != 0) append("<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"${hex(c.background)}\"/>")
            if (c.verticalAlign != VAlign.TOP) append("<w:vAlign w:val=\"${if (c.verticalAlign == VAlign.CENTER) "center" else "bottom"}\"/>")
        }
        append("</w:tcPr>")
    }
}
