/*
 * Serializes an EDoc into an HWPX package, a ZIP file holding the XML parts, a plain-text preview
 * and embedded image data. write first builds a Shapes registry, which gives ids to fonts,
 * character shapes, paragraph shapes, cell fills and pictures. It then renders every section, and
 * that rendering can register further shapes and pictures on demand. header.xml is built only
 * after all sections, so its tables list every id the sections refer to. Section, table,
 * header/footer and footnote rendering pass id counters to each other as function references. One
 * footnote counter runs across all sections.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.FieldKind
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.imageio.ImageIO

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * EDoc → HWPX(OWPML) 직렬화.
 *
 * 표·그림·머리말·쪽번호·각주·페이지 설정까지 보존한다.
 */
object HwpxWriter {

    /**
     * Namespace declarations shared by the root elements of content.hpf, header.xml and every
     * section XML, so any prefix used in those parts is declared.
     */
    const val NS = "xmlns:ha=\"http://www.hancom.co.kr/hwpml/2011/app\" " +
            "xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\" " +
            "xmlns:hp10=\"http://www.hancom.co.kr/hwpml/2016/paragraph\" " +
            "xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\" " +
            "xmlns:hc=\"http://www.hancom.co.kr/hwpml/2011/core\" " +
            "xmlns:hh=\"http://www.hancom.co.kr/hwpml/2011/head\" " +
            "xmlns:hhs=\"http://www.hancom.co.kr/hwpml/2011/history\" " +
            "xmlns:hm=\"http://www.hancom.co.kr/hwpml/2011/master-page\" " +
            "xmlns:hpf=\"http://www.hancom.co.kr/schema/2011/hpf\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf/\" " +
            "xmlns:ooxmlchart=\"http://www.hancom.co.kr/hwpml/2016/ooxmlchart\" " +
            "xmlns:hwpunitchar=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\" " +
            "xmlns:epub=\"http://www.idpf.org/2007/ops\" xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\""

    /**
     * Must equal langNames.size; it is written as the fontfaces itemCnt, and one fontface is
     * emitted per name.
     */
    private const val LANGS = 7
    private val langNames = listOf("HANGUL", "LATIN", "HANJA", "JAPANESE", "OTHER", "SYMBOL", "USER")

    /**
     * Page-number control for PAGE_NUMBER fields; any other field kind gets AUTONUM_TOTAL instead.
     */
    private const val AUTONUM_PAGE = """<hp:ctrl><hp:autoNum num="1" numType="PAGE"><hp:autoNumFormat type="DIGIT" userChar="" prefixChar="" suffixChar="" supscript="0"/></hp:autoNum></hp:ctrl>"""
    private const val AUTONUM_TOTAL = """<hp:ctrl><hp:autoNum num="1" numType="TOTAL_PAGE"><hp:autoNumFormat type="DIGIT" userChar="" prefixChar="" suffixChar="" supscript="0"/></hp:autoNum></hp:ctrl>"""

    /**
     * Points to HWPUNIT: multiply by 100 and round, e.g. 10.5pt → 1050 and 0.004pt → 0.
     */
    private fun hu(pt: Float) = (pt * 100f).roundToInt()
    /**
     * Keeps only the low 24 bits and writes upper-case hex, e.g. 0xFF123456 → "#123456", so any
     * alpha byte is dropped.
     */
    private fun col(c: Int): String = "#%06X".format(c and 0xFFFFFF)

    /**
     * Returns the finished package bytes; the doc is only read, while the Shapes registry collects
     * everything the parts refer to.
     */
    fun write(doc: EDoc): ByteArray {
        val sh = Shapes(doc)
        val secs = doc.sections()
        // Kept as a one-element array so each section() call can advance the same footnote number;
        // numbering continues across sections and starts at 1.
        val noteNo = intArrayOf(0)
        // 이후 구역의 머리말/꼬리말이 시작되는 문단 → 그 구역 정보.
        val laterAt = laterHfStarts(doc)
        // laterSection is false only for index 0; firstCtls uses it to pick the header/footer
        // controls placed in a section's first paragraph.
        val sections = secs.mapIndexed { si, (m, b) ->
            section(doc, sh, m, b, noteNo, laterSection = si > 0, laterAt)
        }
        // Must run after the sections are rendered, because section rendering registers new
        // char/para shapes, fonts and fills that header.xml has to list.
        val header = header(sh, sections.size)
        // The preview holds at most the first 1000 characters of the document text.
        val preview = doc.allText().take(1000)

        // linkedMapOf keeps insertion order, so the parts are zipped in exactly this order after
        // the mimetype entry.
        val files = linkedMapOf(
            "version.xml" to """<?xml version="1.0" encoding="UTF-8" standalone="yes" ?><hv:HCFVersion xmlns:hv="http://www.hancom.co.kr/hwpml/2011/version" tagetApplication="WORDPROCESSOR" major="5" minor="1" micro="1" buildNumber="0" os="1" xmlVersion="1.4" application="Hancom Office Hangul" appVersion="12, 0, 0, 0"/>""",
            "META-INF/container.xml" to """<?xml version="1.0" encoding="UTF-8" standalone="yes" ?><ocf:container xmlns:ocf="urn:oasis:names:tc:opendocument:xmlns:container" xmlns:hpf="http://www.hancom.co.kr/schema/2011/hpf"><ocf:rootfiles><ocf:rootfile full-path="Contents/content.hpf" media-type="application/hwpml-package+xml"/><ocf:rootfile full-path="Preview/PrvText.txt" media-type="text/plain"/></ocf:rootfiles></ocf:container>""",
            "META-INF/manifest.xml" to """<?xml version="1.0" encoding="UTF-8" standalone="yes" ?><odf:manifest xmlns:odf="urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"/>""",
            "Contents/content.hpf" to ("""<?xml version="1.0" encoding="UTF-8" standalone="yes" ?><opf:package $NS version="" unique-identifier="" id=""><opf:metadata><opf:title/><opf:language>ko</opf:language><opf:meta name="creator" content="text">모아</opf:meta></opf:metadata><opf:manifest>""" +
                """<opf:item id="header" href="Contents/header.xml" media-type="application/xml"/>""" +
                sh.pics.values.joinToString("") { """<opf:item id="${it.item}" href="BinData/${it.item}.${it.ext}" media-type="${mime(it.ext)}" isEmbeded="1"/>""" } +
                sections.indices.joinToString("") { """<opf:item id="section$it" href="Contents/section$it.xml" media-type="application/xml"/>""" } +
                """<opf:item id="settings" href="settings.xml" media-type="application/xml"/></opf:manifest><opf:spine><opf:itemref idref="header" linear="yes"/>""" +
                sections.indices.joinToString("") { """<opf:itemref idref="section$it" linear="yes"/>""" } +
                """</opf:spine></opf:package>"""),
            "Contents/header.xml" to header,
            "settings.xml" to """<?xml version="1.0" encoding="UTF-8" standalone="yes" ?><ha:HWPApplicationSetting xmlns:ha="http://www.hancom.co.kr/hwpml/2011/app" xmlns:config="urn:oasis:names:tc:opendocument:xmlns:config:1.0"><ha:CaretPosition listIDRef="0" paraIDRef="0" pos="0"/></ha:HWPApplicationSetting>""",
            "Preview/PrvText.txt" to preview
        )
        // Section parts are added after the fixed parts, under the same names that the manifest
        // items above point to.
        sections.forEachIndexed { i, x -> files["Contents/section$i.xml"] = x }

        val bos = ByteArrayOutputStream()
        // The mimetype entry is written first and uncompressed; a STORED entry needs size,
        // compressedSize and crc set before putNextEntry, or ZipOutputStream rejects it.
        ZipOutputStream(bos).use { z ->
            val mt = "application/hwp+zip".toByteArray(Charsets.UTF_8)
            val e = ZipEntry("mimetype"); e.method = ZipEntry.STORED
            e.size = mt.size.toLong(); e.compressedSize = mt.size.toLong()
            val crc = CRC32(); crc.update(mt); e.crc = crc.value
            z.putNextEntry(e); z.write(mt); z.closeEntry()
            // Every text part is encoded as UTF-8, which matches the encoding declared in each XML
            // prolog.
            for ((n, s) in files) { z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray(Charsets.UTF_8)); z.closeEntry() }
            // Binary images come last, named from the same item and ext values used for the
            // manifest hrefs, so each manifest entry finds its data.
            for (p in sh.pics.values) { z.putNextEntry(ZipEntry("BinData/${p.item}.${p.ext}")); z.write(p.data); z.closeEntry() }
        }
        return bos.toByteArray()
    }

    // ── header.xml ─────────────────────────────────────────────

    private fun langAttr(v: Any) = langNames.joinToString(" ") { "${it.lowercase()}=\"$v\"" }

    /**
     * secCnt is the number of rendered sections; every list below takes its itemCnt from the size
     * of the matching Shapes table, so the ids written equal list indexes.
     */
    private fun header(sh: Shapes, secCnt: Int): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8" standalone="yes" ?><hh:head $NS version="1.4" secCnt="$secCnt">""")
        append("""<hh:beginNum page="1" footnote="1" endnote="1" pic="1" tbl="1" equation="1"/>""")
        append("<hh:refList>")

        // fontfaces
        append("""<hh:fontfaces itemCnt="$LANGS">""")
        // Each language repeats the same font list, so the index returned by Shapes.font is a
        // valid font id under every language.
        langNames.forEach { lang ->
            append("""<hh:fontface lang="$lang" fontCnt="${sh.fonts.size}">""")
            sh.fonts.forEachIndexed { i, f ->
                append("""<hh:font id="$i" face="${xmlEsc(f)}" type="TTF" isEmbedded="0"><hh:typeInfo familyType="FCAT_GOTHIC" weight="6" proportion="0" contrast="0" strokeVariation="1" armStyle="1" letterform="1" midline="1" xHeight="1"/></hh:font>""")
            }
            append("</hh:fontface>")
        }
        append("</hh:fontfaces>")

        // borderFills: 1 = 쪽 테두리, 2 = 글자/문단 테두리, 3 = 기본 칸, 4~ = 표 칸
        append("""<hh:borderFills itemCnt="${3 + sh.fills.size}">""")
        // Fixed fills 1 and 2 have no borders; id 1 is used by the page border fills and id 2 by
        // every charPr and paraPr. Only id 2 gets a fill brush.
        for (id in 1 until 3) {
            append("""<hh:borderFill id="$id" threeD="0" shadow="0" centerLine="NONE" breakCellSeparateLine="0">""")
            append("""<hh:slash type="NONE" Crooked="0" isCounter="0"/><hh:backSlash type="NONE" Crooked="0" isCounter="0"/>""")
            append("""<hh:leftBorder type="NONE" width="0.1 mm" color="#000000"/><hh:rightBorder type="NONE" width="0.1 mm" color="#000000"/><hh:topBorder type="NONE" width="0.1 mm" color="#000000"/><hh:bottomBorder type="NONE" width="0.1 mm" color="#000000"/>""")
            append("""<hh:diagonal type="SOLID" width="0.1 mm" color="#000000"/>""")
            if (id == 2) append("""<hc:fillBrush><hc:winBrush faceColor="none" hatchColor="#999999" alpha="0"/></hc:fillBrush>""")
            append("</hh:borderFill>")
        }
        // Id 3 is the plain cell fill that fillId returns for borderless, unfilled cells and that
        // each table uses as its own fill.
        cellFill(3, PLAIN)
        // Other fills keep the ids fillId gave them (4, 5, …), in map insertion order, so itemCnt
        // = 3 + fills.size covers ids 1 through the last one.
        sh.fills.forEach { (f, id) -> cellFill(id, f) }
        append("</hh:borderFills>")

        // charProperties
        append("""<hh:charProperties itemCnt="${sh.chars.size}">""")
        // A charPr id is its index in sh.chars, which is the value charId returned when the format
        // was used.
        sh.chars.forEachIndexed { i, f ->
            val fid = sh.font(f)
            // A highlight value of 0 means no shade colour.
            val sym = if (f.highlight != 0) col(f.highlight) else "none"
            append("""<hh:charPr id="$i" height="${hu(f.size)}" textColor="${col(f.color)}" shadeColor="$sym" useFontSpace="0" useKerning="0" symMark="NONE" borderFillIDRef="2">""")
            append("""<hh:fontRef ${langAttr(fid)}/><hh:ratio ${langAttr(100)}/><hh:spacing ${langAttr(0)}/><hh:relSz ${langAttr(100)}/><hh:offset ${langAttr(0)}/>""")
            if (f.bold) append("<hh:bold/>")
            if (f.italic) append("<hh:italic/>")
            // Underline and strikeout both take the text colour; only their type or shape changes
            // with the flags.
            append("""<hh:underline type="${if (f.underline) "BOTTOM" else "NONE"}" shape="SOLID" color="${col(f.color)}"/>""")
            append("""<hh:strikeout shape="${if (f.strike) "SOLID" else "NONE"}" color="${col(f.color)}"/>""")
            append("""<hh:outline type="NONE"/><hh:shadow type="NONE" color="#B2B2B2" offsetX="10" offsetY="10"/></hh:charPr>""")
        }
        append("</hh:charProperties>")

        // One tab property, id 0, which every paraPr below refers to.
        append("""<hh:tabProperties itemCnt="1"><hh:tabPr id="0" autoTabLeft="0" autoTabRight="0"/></hh:tabProperties>""")
        append("""<hh:paraProperties itemCnt="${sh.paras.size}">""")
        // A paraPr id is its index in sh.paras; the stored formats never carry the page-break
        // flag, because section() writes it on the hp:p instead.
        sh.paras.forEachIndexed { i, p ->
            val al = when (p.align) { Align.LEFT -> "LEFT"; Align.RIGHT -> "RIGHT"; Align.CENTER -> "CENTER"; Align.DISTRIBUTE -> "DISTRIBUTE"; Align.JUSTIFY -> "JUSTIFY" }
            // Indents and spacing are converted with hu, but lineSpacing is written as is, as a
            // percent value.
            val margin = """<hh:margin><hc:intent value="${hu(p.firstLine)}" unit="HWPUNIT"/><hc:left value="${hu(p.indentLeft)}" unit="HWPUNIT"/><hc:right value="${hu(p.indentRight)}" unit="HWPUNIT"/><hc:prev value="${hu(p.spaceBefore)}" unit="HWPUNIT"/><hc:next value="${hu(p.spaceAfter)}" unit="HWPUNIT"/></hh:margin><hh:lineSpacing type="PERCENT" value="${p.lineSpacing}" unit="HWPUNIT"/>"""
            append("""<hh:paraPr id="$i" tabPrIDRef="0" condense="0" fontLineHeight="0" snapToGrid="1" suppressLineNumbers="0" checked="0">""")
            append("""<hh:align horizontal="$al" vertical="BASELINE"/><hh:heading type="NONE" idRef="0" level="0"/>""")
            append("""<hh:breakSetting breakLatinWord="KEEP_WORD" breakNonLatinWord="KEEP_WORD" widowOrphan="0" keepWithNext="0" keepLines="0" pageBreakBefore="0" lineWrap="BREAK"/>""")
            append("""<hh:autoSpacing eAsianEng="0" eAsianNum="0"/>""")
            // HwpUnitChar 지원 여부와 관계없이 같은 margin 을 둔다.
            append("""<hp:switch><hp:case hp:required-namespace="http://www.hancom.co.kr/hwpml/2016/HwpUnitChar">$margin</hp:case><hp:default>$margin</hp:default></hp:switch>""")
            append("""<hh:border borderFillIDRef="2" offsetLeft="0" offsetRight="0" offsetTop="0" offsetBottom="0" connect="0" ignoreMargin="0"/></hh:paraPr>""")
        }
        append("</hh:paraProperties>")

        // The only style, id 0, points to paraPr 0 and charPr 0; Shapes registers the default
        // formats first, so both ids exist.
        append("""<hh:styles itemCnt="1"><hh:style id="0" type="PARA" name="바탕글" engName="Normal" paraPrIDRef="0" charPrIDRef="0" nextStyleIDRef="0" langID="1042" lockForm="0"/></hh:styles>""")
        append("</hh:refList>")
        append("""<hh:compatibleDocument targetProgram="HWP201X"><hh:layoutCompatibility/></hh:compatibleDocument>""")
        append("</hh:head>")
    }

    // ── section{n}.xml ─────────────────────────────────────────

    /** 구역 하나의 section XML. 표·그림 블록은 hp:p 로 감싸고, 그 밖의 개체는 "[종류]" 자리 문단으로 남긴다. */
    private fun section(doc: EDoc, sh: Shapes, meta: SecMeta, blocks: List<EBlock>,
                        noteCounter: IntArray, laterSection: Boolean,
                        laterAt: IdentityHashMap<EBlock, SecMeta>): String = buildString {
        // Renders one section. The first emitted paragraph carries the section settings and the
        // first header/footer controls, and later paragraphs carry mid-section changes.
        append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><hs:sec $NS>")
        // True until the first paragraph has been written; secPr has to go inside the section's
        // first paragraph.
        var first = true
        // Header/footer ids and paragraph ids restart in each section. nextHf and nextPid are
        // passed as function references so nested header, table and footnote paragraphs take ids
        // from the same sequence.
        var hfId = 0
        var pid = 0
        fun nextHf() = ++hfId
        fun nextPid() = pid++
        val cw = meta.page.contentWidth

        // 문단 앞에 심는 구역 변화: 이후 구역 머리말/꼬리말, 문단의 머리말/꼬리말 변화, 감추기.
        fun extras(b: EBlock): String = buildString {
            // laterAt says that a later section's header/footer starts at this block, so those
            // controls are emitted in front of it using that section's page setup.
            laterAt[b]?.let { m -> append(headerFooter(m, doc, sh, m.laterCtls(), ::nextHf, ::nextPid)) }
            if (b.hfChanges.isNotEmpty()) append(headerFooter(meta, doc, sh, b.hfChanges, ::nextHf, ::nextPid))
            // hide is a bit set: bit 0 header, 1 footer, 2 master page, 3 border, 4 fill, 5 page
            // number. E.g. hide = 3 gives hideHeader="1" hideFooter="1" and 0 for the rest.
            if (b.hide != 0) append("""<hp:ctrl><hp:pageHiding hideHeader="${b.hide and 1}" hideFooter="${(b.hide shr 1) and 1}" hideMasterPage="${(b.hide shr 2) and 1}" hideBorder="${(b.hide shr 3) and 1}" hideFill="${(b.hide shr 4) and 1}" hidePageNum="${(b.hide shr 5) and 1}"/></hp:ctrl>""")
        }

        // Object ids for top-level tables and pictures in this section start at 1000 and go up by
        // one per object.
        var tblId = 1000
        // Paragraphs pass through, as do objects holding a table or image. Any other object
        // becomes a new paragraph whose text is its kind in brackets, e.g. "[chart]"-style
        // placeholder text.
        for (b in blocks.map { it as? EPara ?: if (it is EObject && (it.block is app.docviewer.api.Block.Table || it.block is app.docviewer.api.Block.Image)) it else EPara().apply { insert(0, "[${(it as EObject).kind}]", CharFmt.DEFAULT) } }) {
            if (b is EObject) {
                val t = b.block
                val host = t as? app.docviewer.api.Block.Image
                // A picture's host paragraph keeps CENTER or RIGHT alignment and otherwise uses
                // LEFT, with 100 percent line spacing; a table's host paragraph uses paraPr 0.
                val pPid = if (host != null) sh.paraId(ParaFmt.DEFAULT.copy(
                    align = if (host.align == Align.CENTER || host.align == Align.RIGHT) host.align else Align.LEFT,
                    lineSpacing = 100)) else 0
                append("""<hp:p id="${nextPid()}" paraPrIDRef="$pPid" styleIDRef="0" pageBreak="0" columnBreak="0" merged="0">""")
                append("""<hp:run charPrIDRef="0">""")
                // An object can be the section's first block, so the section settings and first
                // header/footer go into its run too.
                if (first) { append(secPr(meta.page, meta.hideFirstBits)); append(headerFooter(meta, doc, sh, meta.firstCtls(laterSection), ::nextHf, ::nextPid)); first = false }
                append(extras(b))
                if (host != null) {
                    // The scale factor never enlarges and shrinks wide images to the content width
                    // while keeping aspect. E.g. cw 450pt and 900×600pt gives k = 0.5, so
                    // 450×300pt. The 1pt floor stops division by zero.
                    val k = minOf(1f, cw / host.widthPt.coerceAtLeast(1f))
                    // If the image cannot be loaded, the text "[그림]" stands in its place.
                    sh.pic(host.imageId, b.images)?.let { append(picXml(it, host.widthPt * k, host.heightPt * k, tblId++)) } ?: append("<hp:t>[그림]</hp:t>")
                } else append(table(b.block as app.docviewer.api.Block.Table, sh, cw, tblId++, b.images, ::nextPid))
                // An empty hp:t ends the run after the object control.
                append("<hp:t/></hp:run></hp:p>"); continue
            }
            val p = b as EPara
            // pageBreak is written here, not in the paraPr, and only when this is not the
            // section's first paragraph.
            append("""<hp:p id="${nextPid()}" paraPrIDRef="${sh.paraId(p.pfmt)}" styleIDRef="0" pageBreak="${if (p.pfmt.pageBreakBefore && !first) 1 else 0}" columnBreak="0" merged="0">""")
            // 구역 첫 문단: 구역 설정과 머리말/꼬리말을 앞에 싣는다.
            if (first) {
                // The secPr run uses the format of the paragraph's first character.
                append("""<hp:run charPrIDRef="${sh.charId(p.fmtAt(0).plain)}">""")
                append(secPr(meta.page, meta.hideFirstBits))
                append("</hp:run>")
                val hfCtl = headerFooter(meta, doc, sh, meta.firstCtls(laterSection), ::nextHf, ::nextPid)
                // The header/footer run is added only when this section has first-paragraph
                // controls.
                if (hfCtl.isNotEmpty()) append("""<hp:run charPrIDRef="${sh.charId(p.fmtAt(0).plain)}">$hfCtl</hp:run>""")
                first = false
            }
            // 구역 중간 변화(머리말/꼬리말 변화·감추기)를 이 문단 맨 앞에 심는다.
            val x = extras(p)
            // Mid-section changes get their own run ahead of the text, using the first character's
            // format.
            if (x.isNotEmpty()) append("""<hp:run charPrIDRef="${sh.charId(p.fmtAt(0).plain)}">$x</hp:run>""")
            // 빈 문단에도 끝 서식의 run 하나는 둔다.
            if (p.length == 0) append("""<hp:run charPrIDRef="${sh.charId(p.endFmt.plain)}"/>""")
            // Each run is a (start, end, format) triple over p.text.
            for ((s, e, f) in p.runs()) {
                if (f.field != null) {
                    val code = if (f.field == FieldKind.PAGE_NUMBER) AUTONUM_PAGE else AUTONUM_TOTAL
                    // A field run emits one control per character it covers, e.g. a 2-character
                    // run gives two page-number controls.
                    repeat(e - s) { append("""<hp:run charPrIDRef="${sh.charId(f.plain)}">$code<hp:t/></hp:run>""") }
                    continue
                }
                if (f.note != null) {
                    // The counter is incremented before it is read, so the first footnote of the
                    // document is 1.
                    val n = noteCounter.also { it[0]++ }[0]
                    append("""<hp:run charPrIDRef="${sh.charId(f.plain)}">""")
                    append(footNote(doc, sh, f.note, n, ::nextPid))
                    append("<hp:t/></hp:run>")
                    continue
                }
                append("""<hp:run charPrIDRef="${sh.charId(f.plain)}"><hp:t>""")
                // Tabs become hp:tab elements inside hp:t, and every other character is escaped
                // one at a time.
                for (c in p.text.substring(s, e)) when (c) {
                    '\t' -> append("""<hp:tab width="4000" leader="NONE" type="LEFT"/>""")
                    else -> append(xmlEsc(c.toString()))
                }
                append("</hp:t></hp:run>")
            }
            append("</hp:p>")
        }
        append("</hs:sec>")
    }

    /**
     * Every page border fill refers to borderFill 1, with a fixed 1417-HWPUNIT offset on each
     * side.
     */
    private fun pageBorderFill(type: String) =
        """<hp:pageBorderFill type="$type" borderFillIDRef="1" textBorder="PAPER" headerInside="0" footerInside="0" fillArea="PAPER"><hp:offset left="1417" right="1417" top="1417" bottom="1417"/></hp:pageBorderFill>"""

    /**
     * 구역 설정.
     * secPr 자식 = grid/startNum/visibility/lineNumberShape/pagePr/footNotePr/endNotePr/
     *              pageBorderFill(3개). margin 은 pagePr *안에* 있다.
     */
    private fun secPr(pg: PageSetup, hideFirst: Int = 0): String {
        // Width and height always hold the short and long side, and orientation is given only by
        // landscape. E.g. 842×595pt gives NARROWLY, width 59500, height 84200.
        val land = if (pg.widthPt > pg.heightPt) "NARROWLY" else "WIDELY"   // NARROWLY = 가로
        val w = hu(minOf(pg.widthPt, pg.heightPt)); val h = hu(maxOf(pg.widthPt, pg.heightPt))
        val headerDist = hu(pg.headerDistance); val footerDist = hu(pg.footerDistance)
        // marginTop/Bottom 은 본문 시작까지의 거리라, 머리말/꼬리말 거리를 뺀 값을 header/footer 로 싣는다.
        val hwpMt = hu(pg.marginTop); val hwpMb = hu(pg.marginBottom)
        // The header/footer attributes get the margin minus the header/footer distance, floored at
        // 0, and top/bottom get the distances. E.g. marginTop 72pt and headerDistance 36pt give
        // header="3600" top="3600".
        val marginTopSl = (hwpMt - headerDist).coerceAtLeast(0)
        val marginBottomSl = (hwpMb - footerDist).coerceAtLeast(0)
        // Footnotes and endnotes share this number format and separator line.
        val note = """<hp:autoNumFormat type="DIGIT" userChar="" prefixChar="" suffixChar=")" supscript="0"/><hp:noteLine length="-1" type="SOLID" width="0.12 mm" color="#000000"/><hp:noteSpacing betweenNotes="283" belowLine="567" aboveLine="850"/>"""
        return "<hp:secPr id=\"\" textDirection=\"HORIZONTAL\" spaceColumns=\"1134\" tabStop=\"8000\" tabStopVal=\"4000\" tabStopUnit=\"HWPUNIT\" outlineShapeIDRef=\"0\" memoShapeIDRef=\"0\" textVerticalWidthHead=\"0\" masterPageCnt=\"0\">" +
            "<hp:grid lineGrid=\"0\" charGrid=\"0\" wonggojiFormat=\"0\"/>" +
            "<hp:startNum pageStartsOn=\"BOTH\" page=\"0\" pic=\"0\" tbl=\"0\" equation=\"0\"/>" +
            "<hp:visibility hideFirstHeader=\"${hideFirst and 1}\" hideFirstFooter=\"${(hideFirst shr 1) and 1}\" hideFirstMasterPage=\"0\" border=\"SHOW_ALL\" fill=\"SHOW_ALL\" hideFirstPageNum=\"0\" hideFirstEmptyLine=\"0\" showLineNumber=\"0\"/>" +
            "<hp:lineNumberShape restartType=\"0\" countBy=\"0\" distance=\"0\" startNumber=\"0\"/>" +
            "<hp:pagePr landscape=\"$land\" width=\"$w\" height=\"$h\" gutterType=\"LEFT_ONLY\">" +
            "<hp:margin header=\"$marginTopSl\" footer=\"$marginBottomSl\" gutter=\"0\" left=\"${hu(pg.marginLeft)}\" right=\"${hu(pg.marginRight)}\" top=\"${headerDist}\" bottom=\"${footerDist}\"/></hp:pagePr>" +
            "<hp:footNotePr>$note<hp:numbering type=\"CONTINUOUS\" newNum=\"1\"/><hp:placement place=\"EACH_COLUMN\" beneathText=\"0\"/></hp:footNotePr>" +
            "<hp:endNotePr>$note<hp:numbering type=\"CONTINUOUS\" newNum=\"1\"/><hp:placement place=\"END_OF_DOCUMENT\" beneathText=\"0\"/></hp:endNotePr>" +
            listOf("BOTH", "EVEN", "ODD").joinToString("") { pageBorderFill(it) } +
            "</hp:secPr><hp:ctrl><hp:colPr id=\"\" type=\"NEWSPAPER\" layout=\"LEFT\" colCount=\"1\" sameSz=\"1\" sameGap=\"0\"/></hp:ctrl>"
    }

    /**
     * Any extension not listed here, png included, maps to image/png.
     */
    private fun mime(ext: String) = when (ext) {
        "jpg" -> "image/jpeg"; "gif" -> "image/gif"; "bmp" -> "image/bmp"; "wmf" -> "image/x-wmf"
        else -> "image/png"
    }

    /**
     * Builds an inline picture control whose displayed size is wPt×hPt; id also sets instid, as id
     * + 5000.
     */
    private fun picXml(p: Shapes.Pic, wPt: Float, hPt: Float, id: Int): String {
        // Both sides are floored at 100 HWPUNIT (1pt), so a zero-sized image still has an extent.
        val w = hu(wPt).coerceAtLeast(100); val h = hu(hPt).coerceAtLeast(100)
        // Pixel sizes times 75 give the clip and dimension values. When ImageIO could not read the
        // image, pw or ph is 0 and the displayed size is used instead.
        val imw = if (p.pw > 0) p.pw * 75 else w               // 원본(px) → HWPUNIT
        val imh = if (p.ph > 0) p.ph * 75 else h
        // Identity transform values, used for all three rendering matrices, so the picture is
        // neither scaled nor rotated by them.
        val m = """e1="1" e2="0" e3="0" e4="0" e5="1" e6="0""""
        return """<hp:pic id="$id" zOrder="0" numberingType="PICTURE" textWrap="TOP_AND_BOTTOM" textFlow="BOTH_SIDES" lock="0" dropcapstyle="None" href="" groupLevel="0" instid="${id + 5000}" reverse="0">""" +
            """<hp:offset x="0" y="0"/><hp:orgSz width="$w" height="$h"/><hp:curSz width="$w" height="$h"/>""" +
            """<hp:flip horizontal="0" vertical="0"/><hp:rotationInfo angle="0" centerX="${w / 2}" centerY="${h / 2}" rotateimage="1"/>""" +
            """<hp:renderingInfo><hc:transMatrix $m/><hc:scaMatrix $m/><hc:rotMatrix $m/></hp:renderingInfo>""" +
            """<hc:img binaryItemIDRef="${p.item}" bright="0" contrast="0" effect="REAL_PIC" alpha="0"/>""" +
            """<hp:imgRect><hc:pt0 x="0" y="0"/><hc:pt1 x="$w" y="0"/><hc:pt2 x="$w" y="$h"/><hc:pt3 x="0" y="$h"/></hp:imgRect>""" +
            """<hp:imgClip left="0" right="$imw" top="0" bottom="$imh"/><hp:inMargin left="0" right="0" top="0" bottom="0"/>""" +
            """<hp:imgDim dimwidth="$imw" dimheight="$imh"/><hp:effects/><hp:sz width="$w" widthRelTo="ABSOLUTE" height="$h" heightRelTo="ABSOLUTE" protect="0"/>""" +
            """<hp:pos treatAsChar="1" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="COLUMN" vertAlign="TOP" horzAlign="LEFT" vertOffset="0" horzOffset="0"/>""" +
            """<hp:outMargin left="0" right="0" top="0" bottom="0"/></hp:pic>"""
    }

    /** 각주 본문 첫머리에 넣는 각주 번호 자동번호 ctrl. */
    private fun autoNumNote(n: Int) =
        """<hp:ctrl><hp:autoNum num="$n" numType="FOOTNOTE"><hp:autoNumFormat type="DIGIT" userChar="" prefixChar="" suffixChar=")" supscript="0"/></hp:autoNum></hp:ctrl>"""

    /** 머리말/꼬리말/각주/표 셀 안의 블록(단락·중첩 표·그림). 블록이 없으면 빈 단락 하나를 둔다.
     *  [noteNum] 이 있으면 첫 단락 앞에 각주 번호 자동번호를 넣는다. */
    private fun blocksXml(out: StringBuilder, blocks: List<app.docviewer.api.Block>, sh: Shapes, inner: Float, images: ImageProvider, idSeed: Int, nextPid: () -> Int, noteNum: Int? = null) {
        // Only paragraphs, tables and images are kept, and an empty result becomes one empty
        // paragraph, so every subList gets at least one hp:p.
        val ps = blocks.filter { it is app.docviewer.api.Block.Paragraph || it is app.docviewer.api.Block.Table || it is app.docviewer.api.Block.Image }.ifEmpty { listOf(app.docviewer.api.Block.Paragraph(emptyList())) }
        // Only the first kept block gets the footnote number prefix, even when that block is a
        // table or picture.
        var firstPara = true
        var seq = 0
        for (blk in ps) {
            val numPfx = if (firstPara && noteNum != null) autoNumNote(noteNum) else ""
            firstPara = false
            // A table or picture is wrapped in its own paragraph with paraPr 0 and charPr 0.
            if (blk is app.docviewer.api.Block.Table || blk is app.docviewer.api.Block.Image) {
                // 표·그림도 hp:p 로 감싼다.
                out.append("""<hp:p id="${nextPid()}" paraPrIDRef="0" styleIDRef="0" pageBreak="0" columnBreak="0" merged="0"><hp:run charPrIDRef="0">$numPfx""")
                if (blk is app.docviewer.api.Block.Table)
                    // Nested object ids are idSeed*10 plus a running sequence, e.g. idSeed 91
                    // gives 910, 911, ….
                    out.append(table(blk, sh, inner, idSeed * 10 + seq++, images, nextPid))
                else {
                    val b = blk as app.docviewer.api.Block.Image
                    val k = minOf(1f, inner / b.widthPt.coerceAtLeast(1f))
                    // If the picture cannot be loaded, nothing is emitted, and the paragraph keeps
                    // only its empty run.
                    sh.pic(b.imageId, images)?.let { out.append(picXml(it, b.widthPt * k, b.heightPt * k, idSeed * 10 + seq++)) }
                }
                out.append("<hp:t/></hp:run></hp:p>")
                continue
            }
            val p = blk as app.docviewer.api.Block.Paragraph
            out.append(
                """<hp:p id="${nextPid()}" paraPrIDRef="${sh.paraId(EDoc.paraFmt(p.style))}" """ +
                    """styleIDRef="0" pageBreak="0" columnBreak="0" merged="0">""",
            )
            // The style of the first text inline, or the default, formats the note-number run and
            // the run of an empty paragraph.
            val firstF = (p.inlines.firstOrNull { it is app.docviewer.api.Inline.Text } as? app.docviewer.api.Inline.Text)
                ?.let { EDoc.charFmt(it.style) } ?: CharFmt.DEFAULT
            val firstCP = sh.charId(firstF)
            if (numPfx.isNotEmpty()) out.append("""<hp:run charPrIDRef="$firstCP">$numPfx<hp:t/></hp:run>""")
            // A paragraph with no visible content gets one empty run, unless the note-number run
            // already gave it one.
            if (p.inlines.none { (it is app.docviewer.api.Inline.Text && it.text.isNotEmpty()) || it is app.docviewer.api.Inline.Image || it is app.docviewer.api.Inline.Tab || it is app.docviewer.api.Inline.LineBreak || it is app.docviewer.api.Inline.Field || it is app.docviewer.api.Inline.NoteRef }) {
                if (numPfx.isEmpty()) out.append("""<hp:run charPrIDRef="$firstCP"/>""")
            } else {
                // curCP follows the last text style, so tabs, line breaks, note marks and images
                // take the format of the text before them.
                var curCP = firstCP
                for (il in p.inlines) when (il) {
                    is app.docviewer.api.Inline.Text -> {
                        curCP = sh.charId(EDoc.charFmt(il.style))
                        if (il.text.isNotEmpty())
                            // Escaping happens first, then any tab in the escaped text becomes an
                            // hp:tab element.
                            out.append("<hp:run charPrIDRef=\"$curCP\"><hp:t>${xmlEsc(il.text).replace("\t", """<hp:tab width="4000" leader="NONE" type="LEFT"/>""")}</hp:t></hp:run>")
                    }
                    is app.docviewer.api.Inline.Tab -> out.append("<hp:run charPrIDRef=\"$curCP\"><hp:t><hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/></hp:t></hp:run>")
                    is app.docviewer.api.Inline.LineBreak -> out.append("<hp:run charPrIDRef=\"$curCP\"><hp:t><hp:lineBreak/></hp:t></hp:run>")
                    is app.docviewer.api.Inline.Field -> {
                        val code = if (il.kind == app.docviewer.api.FieldKind.PAGE_NUMBER) AUTONUM_PAGE else AUTONUM_TOTAL
                        out.append("<hp:run charPrIDRef=\"${sh.charId(EDoc.charFmt(il.style))}\">$code<hp:t/></hp:run>")
                    }
                    is app.docviewer.api.Inline.NoteRef -> out.append("<hp:run charPrIDRef=\"$curCP\"><hp:t>${xmlEsc(il.mark)}</hp:t></hp:run>")
                    is app.docviewer.api.Inline.Image -> {
                        // Inline images are scaled to the inner width the same way block images
                        // are.
                        val k = minOf(1f, inner / il.widthPt.coerceAtLeast(1f))
                        sh.pic(il.imageId, images)?.let { out.append("<hp:run charPrIDRef=\"$curCP\">${picXml(it, il.widthPt * k, il.heightPt * k, idSeed * 10 + seq++)}<hp:t/></hp:run>") }
                    }
                }
            }
            out.append("</hp:p>")
        }
    }

    /**
     * 머리말/꼬리말 컨트롤(들).
     * 구조: <hp:header id="…" applyPageType="…"><hp:subList vertAlign="TOP|BOTTOM"
     *   textWidth="쪽폭(HWPUNIT)" textHeight="여백(HWPUNIT)" …><hp:p>…</hp:p></hp:subList></hp:header>
     */
    private fun headerFooter(meta: SecMeta, doc: EDoc, sh: Shapes, items: List<SecMeta.Hf>,
                             nextId: () -> Int, nextPid: () -> Int): String {
        // Each item becomes one hp:header or hp:footer control, and each takes a fresh id from
        // nextId.
        val out = StringBuilder()
        val pg = meta.page
        val cw = pg.contentWidth
        for (hf in items) {
            val tag = if (hf.header) "header" else "footer"
            // apply 1 maps to EVEN, 2 to ODD and any other value to BOTH.
            val apply = when (hf.apply) { 1 -> "EVEN"; 2 -> "ODD"; else -> "BOTH" }
            val id = nextId()
            // Text height is the margin minus the header or footer distance, floored at 0. E.g.
            // marginBottom 50pt and footerDistance 30pt give 20pt, written as 2000.
            val tHeight = (if (hf.header) pg.marginTop - pg.headerDistance else pg.marginBottom - pg.footerDistance).coerceAtLeast(0f)
            out.append("<hp:ctrl>").append("<hp:$tag id=\"$id\" applyPageType=\"$apply\">")
                .append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" " +
                    "vertAlign=\"${if (hf.header) "TOP" else "BOTTOM"}\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" " +
                    "textWidth=\"${hu(cw)}\" textHeight=\"${hu(tHeight)}\" hasTextRef=\"0\" hasNumRef=\"0\">")
            // The seed 90 + id keeps nested object ids per control, e.g. control 1 gives (91)*10 +
            // seq = 910, 911, ….
            blocksXml(out, hf.blocks, sh, cw, doc.images, 90 + id, nextPid)
            out.append("</hp:subList></hp:$tag></hp:ctrl>")
        }
        return out.toString()
    }

    /** 각주 본문 = 별도 subList. */
    private fun footNote(doc: EDoc, sh: Shapes, id: String, n: Int, nextPid: () -> Int): String {
        val out = StringBuilder()
        // An unknown note id gives an empty list, and blocksXml then writes one empty paragraph
        // that still carries the number.
        val content = noteContent(doc.notes[id].orEmpty())
        // n is both the visible footnote number and the offset in instId.
        out.append("<hp:ctrl><hp:footNote number=\"$n\" suffixChar=\"41\" instId=\"${1300000000 + n}\">")
            .append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"TOP\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
        // 첫 문단에 각주 번호를 넣는다.
        blocksXml(out, content, sh, doc.page.contentWidth, doc.images, 500 + n, nextPid, noteNum = n)
        out.append("</hp:subList></hp:footNote></hp:ctrl>")
        return out.toString()
    }

    /** 중첩 표를 포함한 표. 표 안 내용은 blocks 에 든다. [idSeed] 로 표 ID를 유일하게 한다(중첩 포함). */
    private fun table(t: app.docviewer.api.Block.Table, sh: Shapes, width: Float, idSeed: Int, images: ImageProvider = ImageProvider { null }, nextPid: () -> Int): String {
        val out = StringBuilder()
        // colCount is floored at 1, so the even split below never divides by zero.
        val cols = TableTools.colCount(t).coerceAtLeast(1)
        // Given column widths are used only when their count matches; otherwise the width is split
        // evenly, e.g. 450pt over 3 columns gives 150pt each.
        val cwPt = if (t.columnWidths.size == cols) t.columnWidths else List(cols) { width / cols }
        // The table width is the sum of the rounded column widths, so it equals the sum of the
        // cell widths built from the same values.
        val wHu = cwPt.sumOf { hu(it) }
        // The table height uses the same rowH values as the cell heights.
        val hHu = t.rows.sumOf { rowH(it) }
        out.append("""<hp:tbl id="$idSeed" zOrder="0" numberingType="TABLE" textWrap="TOP_AND_BOTTOM" textFlow="BOTH_SIDES" lock="0" dropcapstyle="None" pageBreak="CELL" repeatHeader="1" rowCnt="${t.rows.size}" colCnt="$cols"""")
            .append(""" cellSpacing="0" borderFillIDRef="3" noAdjust="0">""")
        out.append("""<hp:sz width="$wHu" widthRelTo="ABSOLUTE" height="$hHu" heightRelTo="ABSOLUTE" protect="0"/>""")
        // 들여쓰기나 가운데/오른쪽 맞춤이 있으면 떠 있는 표로 놓고, 아니면 글자처럼 놓는다.
        if (t.indentLeft > 0f || t.align == Align.CENTER || t.align == Align.RIGHT) {
            val horz = when (t.align) { Align.CENTER -> "CENTER"; Align.RIGHT -> "RIGHT"; else -> "LEFT" }
            out.append("""<hp:pos treatAsChar="0" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="COLUMN" vertAlign="TOP" horzAlign="$horz" vertOffset="0" horzOffset="${hu(t.indentLeft)}"/>""")
        } else {
            out.append("""<hp:pos treatAsChar="1" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="COLUMN" vertAlign="TOP" horzAlign="LEFT" vertOffset="0" horzOffset="0"/>""")
        }
        // The table's inner margins (510 left/right, 141 top/bottom) repeat the per-cell margins
        // set below.
        out.append("""<hp:outMargin left="0" right="0" top="0" bottom="0"/><hp:inMargin left="510" right="510" top="141" bottom="141"/>""")
        t.rows.forEachIndexed { ri, r ->
            out.append("<hp:tr>")
            val rh = rowH(r)
            // Cells are written in column order whatever their list order.
            for (c in r.cells.sortedBy { it.col }) {
                // A cell's width is the sum of its spanned columns, cut at the last column. E.g.
                // col 1 with colSpan 2 and widths 100, 150, 200pt gives 15000 + 20000 = 35000.
                val cw = (c.col until min(cols, c.col + c.colSpan)).sumOf { hu(cwPt[it]) }
                // The height is summed over spanned rows the same way, cut at the last row.
                val ch = (ri until min(t.rows.size, ri + c.rowSpan)).sumOf { rowH(t.rows[it]) }
                val va = when (c.verticalAlign) { VAlign.CENTER -> "CENTER"; VAlign.BOTTOM -> "BOTTOM"; else -> "TOP" }
                out.append("""<hp:tc name="" header="${if (r.isHeader) 1 else 0}" hasMargin="0" protect="0" editable="0" dirty="0" borderFillIDRef="${sh.fillId(c)}">""")
                out.append("""<hp:subList id="" textDirection="HORIZONTAL" lineWrap="BREAK" vertAlign="$va" linkListIDRef="0" linkListNextIDRef="0" textWidth="0" textHeight="0" hasTextRef="0" hasNumRef="0">""")
                // 셀 안 폭 = 셀 폭 − 좌우 셀 여백(510×2 HWPUNIT = 10.2pt), 최소 10pt.
                val cellInner = (cw / 100f - 10.2f).coerceAtLeast(10f)
                // The cell seed joins the table id, row and column, e.g. table 1000, row 2, col 3
                // gives 100023, and nested ids inside build on it.
                blocksXml(out, c.blocks, sh, cellInner, images, idSeed * 100 + ri * 10 + c.col, nextPid)
                out.append("</hp:subList>")
                out.append("""<hp:cellAddr colAddr="${c.col}" rowAddr="$ri"/><hp:cellSpan colSpan="${c.colSpan}" rowSpan="${c.rowSpan}"/>""")
                out.append("""<hp:cellSz width="$cw" height="$ch"/><hp:cellMargin left="510" right="510" top="141" bottom="141"/></hp:tc>""")
            }
            out.append("</hp:tr>")
        }
        out.append("</hp:tbl>")
        return out.toString()
    }

    /**
     * The row height is the larger of the given height and an estimate from text size and
     * paragraph count.
     */
    private fun rowH(r: TableRow): Int {
        // 행 높이 = 지정 높이와 (첫 글자 크기 × 1.6 × 칸의 최대 문단 수 + 4pt) 중 큰 값.
        val lines = r.cells.maxOfOrNull { c -> c.blocks.count { it is app.docviewer.api.Block.Paragraph }.coerceAtLeast(1) } ?: 1
        // sz comes from the first text inline of the first cell that has one, and is 10pt
        // otherwise.
        val sz = r.cells.firstNotNullOfOrNull { c -> (c.blocks.filterIsInstance<app.docviewer.api.Block.Paragraph>().flatMap { it.inlines }.firstOrNull { it is app.docviewer.api.Inline.Text } as? app.docviewer.api.Inline.Text)?.style?.sizePt } ?: 10f
        return hu(r.heightPt).coerceAtLeast(hu(sz * 1.6f * lines + 4f))
    }

    /** 표 칸 하나의 테두리/배경 borderFill 을 쓴다. */
    private fun StringBuilder.cellFill(id: Int, f: CellFill): StringBuilder {
        // A null border is written as NONE at the default width; a set border is SOLID with its
        // own width and colour.
        fun s(tag: String, m: Border?) = if (m == null)
            """<hh:$tag type="NONE" width="0.1 mm" color="#000000"/>"""
        else """<hh:$tag type="SOLID" width="${mm(m.widthPt)}" color="${col(m.color)}"/>"""
        // Returns the builder, so header() can call it inside buildString.
        return append("""<hh:borderFill id="$id" threeD="0" shadow="0" centerLine="NONE" breakCellSeparateLine="0">""")
            .append("""<hh:slash type="NONE" Crooked="0" isCounter="0"/><hh:backSlash type="NONE" Crooked="0" isCounter="0"/>""")
            .append(s("leftBorder", f.left) + s("rightBorder", f.right) + s("topBorder", f.top) + s("bottomBorder", f.bottom))
            .append("""<hh:diagonal type="NONE" width="0.1 mm" color="#000000"/>""")
            .append(if (f.bg != 0) """<hc:fillBrush><hc:winBrush faceColor="${col(f.bg)}" hatchColor="#999999" alpha="0"/></hc:fillBrush>""" else "")
            .append("</hh:borderFill>")
    }

    /** 글꼴·글자 모양·문단 모양·그림·칸 테두리의 ID 표. */
    class Shapes(doc: EDoc) {
        /**
         * The index in fonts is the font id; the first entry is the default face.
         */
        val fonts = ArrayList<String>()
        val chars = ArrayList<CharFmt>()
        val paras = ArrayList<ParaFmt>()
        /**
         * Reverse lookups for chars and paras, so equal formats reuse one id.
         */
        private val ci = HashMap<CharFmt, Int>()
        private val pi = HashMap<ParaFmt, Int>()
        /**
         * Pictures keyed by image id; insertion order sets the item names and the manifest and
         * BinData order.
         */
        val pics = LinkedHashMap<String, Pic>()
        /**
         * Distinct cell fills mapped to their borderFill ids.
         */
        val fills = LinkedHashMap<CellFill, Int>()

        /**
         * The defaults are registered first, so CharFmt.DEFAULT and ParaFmt.DEFAULT get id 0,
         * which style 0 and the object-host runs (charPrIDRef 0) depend on.
         */
        init {
            fonts += "함초롬바탕"
            charId(CharFmt.DEFAULT)
            paraId(ParaFmt.DEFAULT)
            // Saved blocks are registered in advance. Formats met later in headers, footers, notes
            // or nested blocks are added on demand while sections are rendered.
            for (b in doc.savedBlocks()) {
                if (b is EPara) {
                    paraId(b.pfmt)
                    charId(b.endFmt.plain)
                    // Both the end format and every per-character format are registered with their
                    // plain form, the same form section() looks up.
                    b.fmts.forEach { charId(it.plain) }
                    continue
                }
                if (b is EObject && b.block is app.docviewer.api.Block.Table) {
                    for (r in (b.block as app.docviewer.api.Block.Table).rows) {
                        for (c in r.cells) {
                            fillId(c)
                            // Table cell paragraphs and text runs go through the same EDoc
                            // conversions blocksXml uses, so the ids match.
                            for (pb in c.blocks) if (pb is app.docviewer.api.Block.Paragraph) paraId(EDoc.paraFmt(pb.style))
                            for (pb in c.blocks) if (pb is app.docviewer.api.Block.Paragraph) {
                                for (inl in pb.inlines) if (inl is app.docviewer.api.Inline.Text) charId(EDoc.charFmt(inl.style))
                            }
                        }
                    }
                }
            }
        }

        /**
         * A null font falls back to the default face. New names are appended, and the search is
         * linear.
         */
        fun font(f: CharFmt): Int {
            val n = f.font ?: "함초롬바탕"
            val i = fonts.indexOf(n)
            // An existing name keeps its first index, so duplicates never occur.
            if (i >= 0) return i
            fonts += n
            return fonts.size - 1
        }

        /**
         * getOrPut assigns the next index only for an unseen format, and also registers its font.
         */
        fun charId(f: CharFmt): Int = ci.getOrPut(f) {
            font(f)
            chars += f
            chars.size - 1
        }

        // 쪽 나눔 앞 여부는 문단 모양에서 빼고 비교한다.
        fun paraId(f: ParaFmt): Int = pi.getOrPut(f.copy(pageBreakBefore = false)) {
            // The stored copy also drops the page-break flag, so the header lists each shape once.
            paras += f.copy(pageBreakBefore = false)
            paras.size - 1
        }

        /**
         * Results are cached by id. A loader that throws or returns null gives null, and nothing
         * is cached, so a later call tries again.
         */
        fun pic(id: String, images: ImageProvider): Pic? = pics[id] ?: run {
            val data = try { images.load(id) } catch (e: Exception) { null } ?: return null
            // Returns the byte at i as 0–255, or -1 past the end, so short data never throws.
            fun at(i: Int) = data.getOrNull(i)?.toInt()?.and(0xFF) ?: -1
            // The file type comes from the first two bytes, checked against the listed signatures;
            // anything else is treated as png.
            val ext = when {
                at(0) == 0xFF && at(1) == 0xD8 -> "jpg"
                at(0) == 0x47 && at(1) == 0x49 -> "gif"
                at(0) == 0x42 && at(1) == 0x4D -> "bmp"
                at(0) == 0xD7 && at(1) == 0xCD -> "wmf"
                else -> "png"
            }
            // ImageIO supplies pixel sizes; an unreadable image gives 0×0, and picXml then uses
            // the displayed size.
            val img = try { ImageIO.read(ByteArrayInputStream(data)) } catch (e: Exception) { null }
            // Item names run image1, image2, … in load order.
            Pic("image${pics.size + 1}", ext, data, img?.width ?: 0, img?.height ?: 0).also { pics[id] = it }
        }

        // 3 = 기본 칸, 그 밖의 칸은 4부터 차례로.
        fun fillId(c: TableCell): Int {
            // The cell's background and four borders form the key, so cells that look the same
            // share one fill.
            val k = CellFill(c.background, c.borderLeft, c.borderRight, c.borderTop, c.borderBottom)
            // A key equal to PLAIN maps to 3. New keys get 4 + the current count, e.g. the first
            // distinct fill gets 4 and the next gets 5.
            return if (k == PLAIN) 3 else fills.getOrPut(k) { 4 + fills.size }
        }

        /**
         * pw and ph are pixel sizes, 0 when the image could not be decoded.
         */
        class Pic(val item: String, val ext: String, val data: ByteArray, val pw: Int, val ph: Int)
    }
}
