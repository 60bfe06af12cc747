/*
 * Builds an HWPX document as a zip archive in memory and returns its bytes. `write` first renders
 * every section through a shared `Shapes` collector, which gathers paragraph shapes, fills, page
 * backgrounds, pictures and charts. It then renders the optional master page, registers paragraph
 * fills, builds the header from the finished collections, and swaps page-background placeholders
 * for real ids. All entries are then zipped. `hasMaster`, `trackSeq`, `usedTrack` and `linkSeq`
 * are object-level state, so one document's writing must finish before the next begins.
 */
package app.moa.desktop

import kotlin.math.roundToInt
import kotlin.text.Charsets
import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import java.time.Instant
import java.time.temporal.ChronoUnit
import app.docviewer.api.Block
import app.docviewer.api.FieldKind
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import app.docviewer.api.Border
import app.docviewer.api.Crop
import app.docviewer.api.PageSetup
import app.docviewer.api.Place
import app.docviewer.api.Wrap
import app.docviewer.api.scaledParts
import java.util.Locale
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import app.docviewer.api.ShapeKind
import app.docviewer.api.open
import app.docviewer.api.shapePoints
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import app.docviewer.api.ImageProvider
import app.docviewer.api.VAlign
import app.docviewer.api.TabStop
import app.docviewer.api.TableRow
import app.docviewer.api.TableCell
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import app.docviewer.api.CharStyle
import java.math.BigDecimal
import kotlin.math.abs

/**
 * HWPX(zip) 패키지 작성기 — 구역·헤더·마스터 페이지·차트·이진 자원을 한 파일로 묶는다.
 */
object HwpxWriter {

    /** HWPX 문서들이 함께 쓰는 XML 네임스페이스 선언. */
    const val NS = "xmlns:ha=\"http://www.hancom.co.kr/hwpml/2011/app\" " +
        "xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\" " +
        "xmlns:hp10=\"http://www.hancom.co.kr/hwpml/2016/paragraph\" " +
        "xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\" " +
        "xmlns:hc=\"http://www.hancom.co.kr/hwpml/2011/core\" " +
        "xmlns:hh=\"http://www.hancom.co.kr/hwpml/2011/head\" " +
        "xmlns:hhs=\"http://www.hancom.co.kr/hwpml/2011/history\" " +
        "xmlns:hm=\"http://www.hancom.co.kr/hwpml/2011/master-page\" " +
        "xmlns:hpf=\"http://www.hancom.co.kr/schema/2011/hpf\" " +
        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
        "xmlns:opf=\"http://www.idpf.org/2007/opf/\" " +
        "xmlns:ooxmlchart=\"http://www.hancom.co.kr/hwpml/2016/ooxmlchart\" " +
        "xmlns:hwpunitchar=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\" " +
        "xmlns:epub=\"http://www.idpf.org/2007/ops\" " +
        "xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\""

    /**
     * Scales points by 100 and rounds, so 12.5 gives 1250 and 0.004 gives 0.
     */
    private fun hu(pt: Float) = (pt * 100).roundToInt()
    /**
     * Keeps only the low 24 bits, so any alpha byte is dropped: 0xFF336699 becomes "#336699".
     */
    private fun col(c: Int) = "#%06X".format(c and 0xFFFFFF)
    private const val LANGS = 7              // HANGUL LATIN HANJA 일본 기타 심볼 사용자
    /**
     * Seven names, one for each of the LANGS slots, in the same order as the comment above.
     */
    private val langNames = listOf("HANGUL", "LATIN", "HANJA", "JAPANESE", "OTHER", "SYMBOL", "USER")

    // 쪽번호 / 총쪽수 자동번호 컨트롤
    private const val AUTONUM_PAGE = "<hp:ctrl><hp:autoNum num=\"1\" numType=\"PAGE\"><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl>"
    /**
     * Identical to AUTONUM_PAGE except for numType, which makes it print the total page count.
     */
    private const val AUTONUM_TOTAL = "<hp:ctrl><hp:autoNum num=\"1\" numType=\"TOTAL_PAGE\"><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl>"

    /**
     * The order of steps matters: sections must be rendered before the header, because rendering
     * fills `sh` with the shapes, fills and page backgrounds that the header lists and that
     * placeholder ids depend on.
     */
    fun write(doc: EDoc): ByteArray {
        val sh = Shapes(doc)
        sh.images = doc.images
        // The object is a singleton, so per-document tracking state from an earlier call is
        // cleared here.
        usedTrack = false; trackSeq = 0
        hasMaster = doc.master.isNotEmpty()
        // Each section is a pair `(m, bs)`; every section after the first gets `true` for the `si
        // > 0` argument.
        val secs = doc.sections()
        // A one-element array acts as a mutable counter shared by all section calls, so note
        // numbering continues across sections instead of restarting.
        val noteNo = intArrayOf(0)
        val laterAt = app.moa.desktop.laterHfStarts(doc)
        val sections0 = secs.mapIndexed { si, (m, bs) ->
            section(doc, sh, m, bs, noteNo, si > 0, laterAt)
        }

        // ── 구역그림 (마스터 본문) masterpage0.xml ───────────────────────────────
        val masterXml: String? = if (!hasMaster) null else {
            // The `{ mp++ }` lambda returns the current value and then increments it, so the first
            // master object gets 900000, the next 900001, and so on.
            var mp = 900000                  // 마스터 개체 id 는 900000 부터
            val inner = StringBuilder()
            // Master blocks are laid out at the page's content width, using the same `Shapes`
            // collector as the sections.
            blocksXml(inner, doc.master, sh, doc.page.contentWidth, doc.images, 9000, { mp++ })
            val w = hu(doc.page.contentWidth)
            // The text height is the page height minus the top and bottom margins: 842 − 72 − 72 =
            // 698 pt, which becomes 69800.
            val h = hu(doc.page.heightPt - doc.page.marginTop - doc.page.marginBottom)
            buildString {
                append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
                append("<masterPage $NS id=\"masterpage0\" type=\"BOTH\" pageNumber=\"0\" pageDuplicate=\"0\" pageFront=\"0\">")
                append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"TOP\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"$w\" textHeight=\"$h\" hasTextRef=\"0\" hasNumRef=\"0\">")
                append(inner)
                append("</hp:subList></masterPage>")
            }
        }

        // The loop walks a `toList()` snapshot, so `paraFill` can change `sh.paras` without
        // breaking the iteration.
        sh.paras.toList().forEach { sh.paraFill(it) }   // 문단 모양 목록의 사본을 돌며 채움 등록
        // The header is built only after `paraFill`, so the fill list it writes is final; the
        // section count is passed along with it.
        val header = header(sh, sections0.size)

        // 쪽배경 자리표시자 @@PBGi@@ 를 borderFill id = 4+fills+i 로 치환
        val sections = sections0.map { s ->
            var s2 = s
            // Each placeholder index i maps to 4 + fills + i. With 5 fills, `@@PBG0@@` becomes 9
            // and `@@PBG1@@` becomes 10. These ids are correct only because `sh.fills` no longer
            // changes after the header is built.
            for (i in sh.pageBgs.indices) s2 = s2.replace("@@PBG$i@@", (4 + sh.fills.size + i).toString())
            s2
        }

        // The plain-text preview is the first 1000 characters of the document text; shorter text
        // is used whole.
        val pvschk = doc.allText().take(1000)
        // `linkedMapOf` keeps insertion order, so zip entries appear in exactly this order,
        // following `mimetype`.
        val files = linkedMapOf(
            "version.xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><hv:HCFVersion xmlns:hv=\"http://www.hancom.co.kr/hwpml/2011/version\" tagetApplication=\"WORDPROCESSOR\" major=\"5\" minor=\"1\" micro=\"1\" buildNumber=\"0\" os=\"1\" xmlVersion=\"1.4\" application=\"Hancom Office Hangul\" appVersion=\"12, 0, 0, 0\"/>",
            "META-INF/container.xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><ocf:container xmlns:ocf=\"urn:oasis:names:tc:opendocument:xmlns:container\" xmlns:hpf=\"http://www.hancom.co.kr/schema/2011/hpf\"><ocf:rootfiles><ocf:rootfile full-path=\"Contents/content.hpf\" media-type=\"application/hwpml-package+xml\"/><ocf:rootfile full-path=\"Preview/PrvText.txt\" media-type=\"text/plain\"/></ocf:rootfiles></ocf:container>",
            "META-INF/manifest.xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><odf:manifest xmlns:odf=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\"/>",
            "Contents/content.hpf" to ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +
                    "<opf:package $NS version=\"\" unique-identifier=\"\" id=\"\">" +
                    "<opf:metadata><opf:title/><opf:language>ko</opf:language><opf:meta name=\"creator\" content=\"text\">모아</opf:meta></opf:metadata>" +
                    "<opf:manifest><opf:item id=\"header\" href=\"Contents/header.xml\" media-type=\"application/xml\"/>" +
                    sh.pics.values.joinToString("") { p ->
                        "<opf:item id=\"${p.item}\" href=\"BinData/${p.item}.${p.ext}\" media-type=\"${mime(p.ext)}\" isEmbeded=\"1\"/>"
                    } +
                    sections.indices.joinToString("") {
                        "<opf:item id=\"section$it\" href=\"Contents/section$it.xml\" media-type=\"application/xml\"/>"
                    } +
                    "<opf:item id=\"settings\" href=\"settings.xml\" media-type=\"application/xml\"/></opf:manifest>" +
                    "<opf:spine><opf:itemref idref=\"header\" linear=\"yes\"/>" +
                    sections.indices.joinToString("") { "<opf:itemref idref=\"section$it\" linear=\"yes\"/>" } +
                    "</opf:spine></opf:package>"),
            "Contents/header.xml" to header,
            "settings.xml" to "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><ha:HWPApplicationSetting xmlns:ha=\"http://www.hancom.co.kr/hwpml/2011/app\" xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\"><ha:CaretPosition listIDRef=\"0\" paraIDRef=\"0\" pos=\"0\"/></ha:HWPApplicationSetting>",
            "Preview/PrvText.txt" to pvschk,
        )
        // Section files are appended after the fixed entries, named with the same indices that the
        // manifest and spine reference.
        sections.forEachIndexed { i, s -> files["Contents/section$i.xml"] = s }
        // The masterpage item is spliced in right after the header item by an exact string
        // replace, so the header item text here must match the one written above character for
        // character.
        if (masterXml != null) {
            files["Contents/masterpage0.xml"] = masterXml
            // content.hpf 매니페스트에 masterpage0 등록
            files["Contents/content.hpf"] = files.getValue("Contents/content.hpf")
                .replace("<opf:item id=\"header\" href=\"Contents/header.xml\" media-type=\"application/xml\"/>",
                         "<opf:item id=\"header\" href=\"Contents/header.xml\" media-type=\"application/xml\"/><opf:item id=\"masterpage0\" href=\"Contents/masterpage0.xml\" media-type=\"application/xml\"/>")
        }

        // The archive is built entirely in memory; nothing is written to disk.
        val bos = java.io.ByteArrayOutputStream()
        // `use` closes the zip stream, which writes the central directory; only after that are the
        // bytes complete.
        java.util.zip.ZipOutputStream(bos).use { z ->
            // 첫 항목: 압축하지 않은(STORED) "mimetype"
            val mt = "application/hwp+zip".toByteArray(Charsets.UTF_8)
            // A STORED entry needs its size, compressed size and CRC set before `putNextEntry`,
            // otherwise `ZipOutputStream` throws a `ZipException`.
            val e = java.util.zip.ZipEntry("mimetype").apply {
                method = java.util.zip.ZipEntry.STORED
                size = mt.size.toLong(); compressedSize = mt.size.toLong()
                crc = java.util.zip.CRC32().apply { update(mt) }.value
            }
            // `mimetype` is written first and uncompressed, so its text sits at a fixed place at
            // the start of the file.
            z.putNextEntry(e); z.write(mt); z.closeEntry()
            // Every other entry uses the stream's default DEFLATED method, so no sizes or CRCs are
            // needed for them.
            files.forEach { (n, v) ->
                z.putNextEntry(java.util.zip.ZipEntry(n)); z.write(v.toByteArray(Charsets.UTF_8)); z.closeEntry()
            }
            // 차트 XML
            sh.charts.forEachIndexed { i, c ->
                z.putNextEntry(java.util.zip.ZipEntry("Chart/chart${i + 1}.xml"))
                // Chart files are numbered from 1 (`chart1.xml` for index 0), which matches the
                // `Chart/chart{idx}.xml` reference that `chartSwitch` builds.
                z.write(c.xml().toByteArray(Charsets.UTF_8)); z.closeEntry()
            }
            // 이진 자원 (BinData/)
            for (p in sh.pics.values) {
                // The entry name follows the same `item.ext` pattern as the manifest href, so each
                // listed picture resolves to its bytes.
                z.putNextEntry(java.util.zip.ZipEntry("BinData/${p.item}.${p.ext}"))
                z.write(p.data); z.closeEntry()
            }
        }
        // The bytes are taken only after `use` has finished the archive.
        return bos.toByteArray()
    }

    /**
     * `<hp:switch>` — ooxmlchart 네임스페이스를 지원하면 "Chart/chart{idx}.xml" 차트를,
     * 아니면 altLine 을 쓴다.
     */
    private fun chartSwitch(idx: Int, id: Int, w: Int, h: Int, altLine: String): String =
        "<hp:switch>" +
        "<hp:case hp:required-namespace=\"http://www.hancom.co.kr/hwpml/2016/ooxmlchart\">" +
        "<hp:chart id=\"$id\" zOrder=\"0\" numberingType=\"PICTURE\" textWrap=\"TOP_AND_BOTTOM\" " +
        "textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" chartIDRef=\"Chart/chart$idx.xml\">" +
        "<hp:sz width=\"$w\" widthRelTo=\"ABSOLUTE\" height=\"$h\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>" +
        "<hp:pos treatAsChar=\"1\" affectLSpacing=\"0\" flowWithText=\"1\" allowOverlap=\"0\" holdAnchorAndSO=\"0\" vertRelTo=\"PARA\" horzRelTo=\"PARA\" vertAlign=\"TOP\" horzAlign=\"LEFT\" vertOffset=\"0\" horzOffset=\"0\"/>" +
        "<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/>" +
        "</hp:chart></hp:case>" +
        "<hp:default>$altLine</hp:default></hp:switch>"


/*
 * Builds the head part of an HWPX package as one XML string from a Shapes collection. header
 * writes the reference tables in a fixed order: fonts, border fills, character properties, tab
 * lists, list heads, paragraph properties, styles and, when usedTrack is set, track changes. Most
 * ids are positions in the Shapes lists, so Shapes must already hold everything the body will
 * point at before header runs.
 */

    /**
     * secCnt is written unchanged onto hh:head. Character and paragraph property ids are list
     * indexes into sh.chars and sh.paras, so reordering those lists after this string is built
     * would misdirect every reference to them.
     */
    private fun header(sh: Shapes, secCnt: Int): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8" standalone="yes" ?>""")
        append("""<hh:head xmlns:ha="http://www.hancom.co.kr/hwpml/2011/app"""")
        append(""" xmlns:hp="http://www.hancom.co.kr/hwpml/2011/paragraph"""")
        append(""" xmlns:hp10="http://www.hancom.co.kr/hwpml/2016/paragraph"""")
        append(""" xmlns:hs="http://www.hancom.co.kr/hwpml/2011/section"""")
        append(""" xmlns:hc="http://www.hancom.co.kr/hwpml/2011/core"""")
        append(""" xmlns:hh="http://www.hancom.co.kr/hwpml/2011/head"""")
        append(""" xmlns:hhs="http://www.hancom.co.kr/hwpml/2011/history"""")
        append(""" xmlns:hm="http://www.hancom.co.kr/hwpml/2011/master-page"""")
        append(""" xmlns:hpf="http://www.hancom.co.kr/schema/2011/hpf"""")
        append(""" xmlns:dc="http://purl.org/dc/elements/1.1/"""")
        append(""" xmlns:opf="http://www.idpf.org/2007/opf/"""")
        append(""" xmlns:ooxmlchart="http://www.hancom.co.kr/hwpml/2016/ooxmlchart"""")
        append(""" xmlns:hwpunitchar="http://www.hancom.co.kr/hwpml/2016/HwpUnitChar"""")
        append(""" xmlns:epub="http://www.idpf.org/2007/ops"""")
        append(""" xmlns:config="urn:oasis:names:tc:opendocument:xmlns:config:1.0"""")
        append(""" version="1.4" secCnt="$secCnt">""")
        append("""<hh:beginNum page="1" footnote="1" endnote="1" pic="1" tbl="1" equation="1"/>""")
        append("<hh:refList>")

        // The count is fixed at 7, and every language gets the same full font list, so one font id
        // means the same face whatever the script.
        append("<hh:fontfaces itemCnt=\"7\">")
        for (lang in langNames) {
            append("<hh:fontface lang=\"$lang\" fontCnt=\"${sh.fonts.size}\">")
            // Font ids restart at 0 inside each fontface, so a charPr's font id from sh.font picks
            // the same face in every language.
            sh.fonts.forEachIndexed { i, f ->
                append("""<hh:font id="$i" face="${xmlEsc(f)}" type="TTF" isEmbedded="0">""")
                append("""<hh:typeInfo familyType="FCAT_GOTHIC" weight="6" proportion="0" contrast="0" strokeVariation="1" armStyle="1" letterform="1" midline="1" xHeight="1"/>""")
                append("</hh:font>")
            }
            append("</hh:fontface>")
        }
        append("</hh:fontfaces>")

        // Three fixed fills come first (ids 1 to 3), then one per entry of sh.fills, then one per
        // page background. With 2 fills and 1 background this gives 6.
        append("<hh:borderFills itemCnt=\"${3 + sh.fills.size + sh.pageBgs.size}\">")
        // Fills 1 and 2 have no visible borders. Only 2 adds a brush with faceColor none, and
        // every charPr below points at id 2.
        for (b in 1..2) append(
            """<hh:borderFill id="$b" threeD="0" shadow="0" centerLine="NONE" breakCellSeparateLine="0">""" +
            """<hh:slash type="NONE" Crooked="0" isCounter="0"/><hh:backSlash type="NONE" Crooked="0" isCounter="0"/>""" +
            """<hh:leftBorder type="NONE" width="0.1 mm" color="#000000"/><hh:rightBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
            """<hh:topBorder type="NONE" width="0.1 mm" color="#000000"/><hh:bottomBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
            """<hh:diagonal type="SOLID" width="0.1 mm" color="#000000"/>""" +
            (if (b == 2) """<hc:fillBrush><hc:winBrush faceColor="none" hatchColor="#999999" alpha="0"/></hc:fillBrush>""" else "") +
            """</hh:borderFill>""")
        // Fill 3 is the PLAIN cell fill. Entries of sh.fills carry their own ids instead of taking
        // them from their position.
        cellFill(this, 3, PLAIN)
        for ((f, id) in sh.fills) cellFill(this, id, f)
        // Background fills are numbered after 3 plus the number of fills. With 2 fills, the first
        // background gets id 6 and tiles the binary item p.item over the whole area.
        sh.pageBgs.forEachIndexed { i, p ->
            append("""<hh:borderFill id="${4 + sh.fills.size + i}" threeD="0" shadow="0" centerLine="NONE" breakCellSeparateLine="0">""" +
                """<hh:slash type="NONE" Crooked="0" isCounter="0"/><hh:backSlash type="NONE" Crooked="0" isCounter="0"/>""" +
                """<hh:leftBorder type="NONE" width="0.1 mm" color="#000000"/><hh:rightBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
                """<hh:topBorder type="NONE" width="0.1 mm" color="#000000"/><hh:bottomBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
                """<hh:diagonal type="SOLID" width="0.1 mm" color="#000000"/>""" +
                """<hc:fillBrush><hc:imgBrush mode="TOTAL"><hc:img binaryItemIDRef="${p.item}" bright="0" contrast="0" effect="REAL_PIC" alpha="0"/></hc:imgBrush></hc:fillBrush>""" +
                """</hh:borderFill>""")
        }
        append("</hh:borderFills>")

        // A charPr id is the index in sh.chars, so a run refers to a style by its position in that
        // list.
        append("<hh:charProperties itemCnt=\"${sh.chars.size}\">")
        sh.chars.forEachIndexed { i, f ->
            val fid = sh.font(f)
            // A highlight of 0 means no shading and is written as none. Underline and strikeout
            // below reuse the text colour.
            append("""<hh:charPr id="$i" height="${hu(f.size)}" textColor="${col(f.color)}" shadeColor="${if (f.highlight != 0) col(f.highlight) else "none"}" useFontSpace="0" useKerning="0" symMark="NONE" borderFillIDRef="2">""")
            append("""<hh:fontRef ${langAttrs(fid)}/><hh:ratio ${langAttrs(f.ratio)}/><hh:spacing ${langAttrs(f.spacing)}/><hh:relSz ${langAttrs(100)}/><hh:offset ${langAttrs(0)}/>""")
            if (f.bold) append("<hh:bold/>")
            if (f.italic) append("<hh:italic/>")
            append("""<hh:underline type="${if (f.underline) "BOTTOM" else "NONE"}" shape="SOLID" color="${col(f.color)}"/>""")
            append("""<hh:strikeout shape="${if (f.strike) "SOLID" else "NONE"}" color="${col(f.color)}"/>""")
            append("""<hh:outline type="NONE"/><hh:shadow type="NONE" color="#B2B2B2" offsetX="10" offsetY="10"/>""")
            // If both flags are set, only superscript is written.
            if (f.sup) append("<hh:supscript/>") else if (f.sub) append("<hh:subscript/>")
            append("</hh:charPr>")
        }
        append("</hh:charProperties>")

        // 0번이 빈 기본, 그 뒤로 문단마다 달린 탭 정의.
        val tabLists = sh.paras.map { it.tabs }.filter { it.isNotEmpty() }.distinct()
        // Equal tab lists were merged by distinct, so paragraphs sharing the same stops share one
        // tabPr. Id 0 stays the empty default.
        append("<hh:tabProperties itemCnt=\"${1 + tabLists.size}\">")
        append("""<hh:tabPr id="0" autoTabLeft="0" autoTabRight="0"/>""")
        // A tab list's id is its index plus 1. For paragraphs with tabs A, none, A, B the lists
        // are [A, B], and the refs become 1, 0, 1, 2.
        tabLists.forEachIndexed { i, l ->
            append("""<hh:tabPr id="${i + 1}" autoTabLeft="0" autoTabRight="0">${l.joinToString("") { tabItem(it) }}</hh:tabPr>""")
        }
        append("</hh:tabProperties>")

        // The numbering table is written only when some paragraph has list 2. It holds one
        // numbering, id 1, with seven levels whose formats are given in order.
        if (sh.paras.any { it.list == 2 }) {
            val fm = listOf("DIGIT" to "^1.", "HANGUL_SYLLABLE" to "^2.", "DIGIT" to "^3)",
                "HANGUL_SYLLABLE" to "^4)", "DIGIT" to "(^5)", "HANGUL_SYLLABLE" to "(^6)", "CIRCLED_DIGIT" to "^7")
            append("""<hh:numberings itemCnt="1"><hh:numbering id="1" start="0">""")
            fm.forEachIndexed { i, (f, t) ->
                append("""<hh:paraHead start="1" level="${i + 1}" align="LEFT" useInstWidth="1" autoIndent="1" widthAdjust="0" textOffsetType="PERCENT" textOffset="50" numFormat="$f" charPrIDRef="4294967295" checkable="0">$t</hh:paraHead>""")
            }
            append("</hh:numbering></hh:numberings>")
        }
        // The bullet table is written only when some paragraph has list 1. It holds one bullet, id
        // 1, so bulleted and numbered paragraphs can both use idRef 1 in separate tables.
        if (sh.paras.any { it.list == 1 }) {
            append("<hh:bullets itemCnt=\"1\">")
            append("""<hh:bullet id="1" char="●" useImage="0"><hh:paraHead level="0" align="LEFT" useInstWidth="0" autoIndent="1" widthAdjust="0" textOffsetType="PERCENT" textOffset="50" numFormat="DIGIT" charPrIDRef="4294967295" checkable="0"/></hh:bullet>""")
            append("</hh:bullets>")
        }

        append("<hh:paraProperties itemCnt=\"${sh.paras.size}\">")
        // Paragraph property ids follow sh.paras order. Alignments with no case here fall back to
        // LEFT.
        sh.paras.forEachIndexed { i, p ->
            val al = when (p.align) { Align.CENTER -> "CENTER"; Align.RIGHT -> "RIGHT"; Align.JUSTIFY -> "JUSTIFY"; Align.DISTRIBUTE -> "DISTRIBUTE"; else -> "LEFT" }
            // FIXED and AT_LEAST spacing go through hu(p.linePt). Every other kind is written as
            // PERCENT with p.lineSpacing taken raw.
            val mar = """<hh:margin><hc:intent value="${hu(p.firstLine)}" unit="HWPUNIT"/><hc:left value="${hu(p.indentLeft)}" unit="HWPUNIT"/><hc:right value="${hu(p.indentRight)}" unit="HWPUNIT"/><hc:prev value="${hu(p.spaceBefore)}" unit="HWPUNIT"/><hc:next value="${hu(p.spaceAfter)}" unit="HWPUNIT"/></hh:margin>""" +
                """<hh:lineSpacing type="${when (p.lineKind) { LineSpacing.Kind.FIXED -> "FIXED"; LineSpacing.Kind.AT_LEAST -> "AT_LEAST"; else -> "PERCENT" }}" value="${if (p.lineKind == LineSpacing.Kind.FIXED || p.lineKind == LineSpacing.Kind.AT_LEAST) hu(p.linePt) else p.lineSpacing}" unit="HWPUNIT"/>"""
            // indexOf uses the same equality as distinct did. A non-empty list is therefore always
            // found, and adding 1 gives its tabPr id.
            val tabRef = if (p.tabs.isEmpty()) 0 else tabLists.indexOf(p.tabs) + 1
            append("""<hh:paraPr id="$i" tabPrIDRef="$tabRef" condense="0" fontLineHeight="0" snapToGrid="1" suppressLineNumbers="0" checked="0">""")
            val headType = when (p.list) { 1 -> "BULLET"; 2 -> "NUMBER"; else -> "NONE" }
            // A list paragraph points at numbering or bullet id 1, with its level clamped to 0
            // through 6, so a listLevel of 9 is written as 6. Non-list paragraphs get type NONE,
            // id 0 and level 0.
            append("""<hh:align horizontal="$al" vertical="BASELINE"/><hh:heading type="$headType" idRef="${if (p.list != 0) 1 else 0}" level="${if (p.list != 0) p.listLevel.coerceIn(0, 6) else 0}"/><hh:breakSetting breakLatinWord="KEEP_WORD" breakNonLatinWord="KEEP_WORD" widowOrphan="${if (p.widow) 1 else 0}" keepWithNext="0" keepLines="0" pageBreakBefore="0" lineWrap="BREAK"/><hh:autoSpacing eAsianEng="0" eAsianNum="0"/>""")
            // The same margin goes into both branches, so readers with and without the HwpUnitChar
            // namespace get identical indents and spacing.
            append("<hp:switch><hp:case hp:required-namespace=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\">${mar}</hp:case><hp:default>${mar}</hp:default></hp:switch>")
            // sh.paraFill picks the border fill id that frames this paragraph.
            append("""<hh:border borderFillIDRef="${sh.paraFill(p)}" offsetLeft="0" offsetRight="0" offsetTop="0" offsetBottom="0" connect="0" ignoreMargin="0"/>""")
            append("</hh:paraPr>")
        }
        append("</hh:paraProperties>")

        // Style 0 is always present and uses paraPr 0 and charPr 0. The styles in styleList follow
        // it.
        append("""<hh:styles itemCnt="${1 + sh.styleList.size}"><hh:style id="0" type="PARA" name="바탕글" engName="Normal" paraPrIDRef="0" charPrIDRef="0" nextStyleIDRef="0" langID="1042" lockForm="0"/>""")
        // Entries keep the map's iteration order and take ids from 1. Each name is escaped, and
        // each style points at the paraPr id stored as the entry's value.
        sh.styleList.entries.forEachIndexed { i, (n, pid) ->
            append("""<hh:style id="${i + 1}" type="PARA" name="${xmlEsc(n)}" engName="" paraPrIDRef="$pid" charPrIDRef="0" nextStyleIDRef="0" langID="1042" lockForm="0"/>""")
        }
        append("</hh:styles>")

        // Two change types are always declared together, Insert as id 1 and Delete as id 2, both
        // tied to a single author with id 1.
        if (usedTrack) {
            // Truncating to whole minutes drops seconds and fractions from the ISO-8601 text that
            // Instant.toString produces.
            val now = Instant.now().truncatedTo(ChronoUnit.MINUTES).toString()
            append("<hh:trackChanges itemCnt=\"2\"><hh:trackChange type=\"Insert\" date=\"$now\" authorID=\"1\" hide=\"0\" id=\"1\"/><hh:trackChange type=\"Delete\" date=\"$now\" authorID=\"1\" hide=\"0\" id=\"2\"/></hh:trackChanges><hh:trackChangeAuthors itemCnt=\"1\"><hh:trackChangeAuthor name=\"모아\" mark=\"1\" id=\"1\"/></hh:trackChangeAuthors>")
        }
        // The refList closes after the track changes. The compatibility element follows it, and
        // hh:head is closed last.
        append("</hh:refList>")
        append("""<hh:compatibleDocument targetProgram="HWP201X"><hh:layoutCompatibility/></hh:compatibleDocument>""")
        append("</hh:head>")
    }


/*
 * Builds the XML of one HWPX section from a list of edited blocks and returns it as a string.
 * Blocks are first reduced to paragraphs, tables, images and shapes, then walked in order, each
 * becoming an hp:p element. The first element written also carries the section properties and
 * header/footer controls. Floating objects are buffered and flushed into the next element's run.
 * Paragraph text is split into format runs that map to fields, equations, notes, bookmarks or
 * plain text. Paragraph and shape ids are counted per call, while link and track-change ids live
 * on the object and carry over between calls.
 */
/** HWPX writer. */
    /**
     * Shared sequence for memo, click-here, link, equation and auto-field ids; because it lives on
     * the singleton, ids keep rising from one section call to the next.
     */
    private var linkSeq = 0
    /**
     * Sequence for insert/delete marks; every tracked run takes the next value, so the marks of a
     * run share one Id.
     * Both this counter and usedTrack are reset at the start of every write call.
     */
    private var trackSeq = 0
    /**
     * Becomes true once any inserted or deleted run has been written.
     */
    private var usedTrack = false

    /**
     * Returns the section XML; noteCtr is a one-element array owned by the caller, so note numbers
     * continue across sections that share it.
     */
    private fun section(
        doc: EDoc,
        sh: Shapes,
        sm: SecMeta,
        blocks: List<EBlock>,
        noteCtr: IntArray,
        hasLater: Boolean,
        firstAt: IdentityHashMap<EBlock, SecMeta>,
    ): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
        sb.append("<hs:sec xmlns:ha=\"http://www.hancom.co.kr/hwpml/2011/app\" xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\" xmlns:hp10=\"http://www.hancom.co.kr/hwpml/2016/paragraph\" xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\" xmlns:hc=\"http://www.hancom.co.kr/hwpml/2011/core\" xmlns:hh=\"http://www.hancom.co.kr/hwpml/2011/head\" xmlns:hhs=\"http://www.hancom.co.kr/hwpml/2011/history\" xmlns:hm=\"http://www.hancom.co.kr/hwpml/2011/master-page\" xmlns:hpf=\"http://www.hancom.co.kr/schema/2011/hpf\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf/\" xmlns:ooxmlchart=\"http://www.hancom.co.kr/hwpml/2016/ooxmlchart\" xmlns:hwpunitchar=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\">")
        var first = true
        // Paragraph id counter, also handed as a lambda to nested writers, so ids stay unique
        // inside cells, notes and headers.
        val pid = Ref.IntRef()
        val hfId = Ref.IntRef()
        // Content width, used to scale down images and tables that are wider than the page.
        val cw = sm.page.contentWidth
        // Blocks other than paragraphs, tables, images and shapes become a "[kind]" placeholder paragraph
        val paras = blocks.map { b ->
            when {
                b is EPara -> b
                b is EObject && (b.block is Block.Table || b.block is Block.Image || b.block is Block.Shape) -> b
                else -> EPara().apply { insert(0, "[${(b as EObject).kind}]", CharFmt.DEFAULT) }
            }
        }
        // Shape ids start at 1000 and grow by one per shape, picture, table or text box.
        val shapeId = Ref.IntRef()
        shapeId.element = 1000
        val floatRunAnchors = StringBuilder()
        for (el in paras) {
            // Floating objects are held back and anchored in the next paragraph's run
            if (el is EObject && el.geom()?.third?.floating == true) {
                floatRunAnchors.append(sectionFloatXml(sh, { shapeId.element++ }, { pid.element++ }, el))
                continue
            }
            if (el is EObject && el.block is Block.Shape) {
                val b = el.block as Block.Shape
                sb.append(
                    "<hp:p id=\"${pid.element++}\" paraPrIDRef=${'"'}${sh.paraId(ParaFmt.DEFAULT.copy(b.align?.takeIf { it == Align.CENTER || it == Align.RIGHT } ?: Align.LEFT, 100))}${'"'} styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">",
                )
                // Whichever element comes first takes secPr and the header/footer, whether it is a
                // shape, an object or a paragraph, and this happens only once per section.
                if (first) {
                    sb.append(secPr(sm.page, sm.hideFirstBits, sh))
                    sb.append(headerFooter(sm, doc, sh, sm.firstCtls(hasLater), { ++hfId.element }, { pid.element++ }))
                    first = false
                }
                sb.append(sectionExtras(firstAt, sm, doc, sh, { ++hfId.element }, { pid.element++ }, el))
                if (floatRunAnchors.isNotEmpty()) {
                    sb.append(floatRunAnchors); floatRunAnchors.setLength(0)
                }
                sb.append(shapeXml(b, sh, shapeId.element++, null) { pid.element++ })
                sb.append("<hp:t/></hp:run></hp:p>")
                continue
            }
            // Image or table block -> own paragraph (image alignment via paraPr)
            if (el is EObject) {
                val im = el.block as? Block.Image
                val ppr = if (im != null) sh.paraId(ParaFmt.DEFAULT.copy(im.align?.takeIf { it == Align.CENTER || it == Align.RIGHT } ?: Align.LEFT, 100)) else 0
                sb.append(
                    "<hp:p id=\"${pid.element++}\" paraPrIDRef=${'"'}$ppr${'"'} styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\">",
                )
                sb.append("<hp:run charPrIDRef=\"0\">")
                if (first) {
                    sb.append(secPr(sm.page, sm.hideFirstBits, sh))
                    sb.append(headerFooter(sm, doc, sh, sm.firstCtls(hasLater), { ++hfId.element }, { pid.element++ }))
                    first = false
                }
                sb.append(sectionExtras(firstAt, sm, doc, sh, { ++hfId.element }, { pid.element++ }, el))
                if (floatRunAnchors.isNotEmpty()) {
                    sb.append(floatRunAnchors); floatRunAnchors.setLength(0)
                }
                if (im != null) {
                    // The scale never exceeds 1, so images only shrink: with cw 400 and a width of
                    // 800, s is 0.5 and an 800x600 image becomes 400x300, while a 200-wide image
                    // keeps its size. The coerceAtLeast(1f) guards against dividing by a zero
                    // width.
                    val s = minOf(1f, cw / im.widthPt.coerceAtLeast(1f))
                    val rot = sectionRotPic(sh, im, el.images)
                    val pic = rot?.first ?: sh.pic(im.imageId, el.images)
                    if (pic != null) {
                        val id = shapeId.element++
                        val dataXml = if (rot != null) {
                            // A rotated picture is scaled by its own returned size rather than by
                            // widthPt, and it is written without crop, border or rotation
                            // arguments.
                            val ps = minOf(1f, cw / rot.second.first.toFloat().coerceAtLeast(1f))
                            picXml(pic, rot.second.first.toFloat() * ps, rot.second.second.toFloat() * ps, id)
                        } else {
                            picXml(pic, im.widthPt * s, im.heightPt * s, id, null, im.crop, im.border, im.rotation)
                        }
                        // Charts are written as a switch with the picture as fallback
                        val registered = el.chartData
                        if (registered != null) {
                            // The chart is added before the switch is written, so sh.charts.size
                            // is the 1-based position of this chart. Its size comes from the
                            // unrotated, scaled image dimensions.
                            sh.charts.add(registered)
                            sb.append(chartSwitch(sh.charts.size, id, hu(im.widthPt * s), hu(im.heightPt * s), dataXml))
                        } else {
                            sb.append(dataXml)
                        }
                    } else {
                        sb.append("<hp:t>[그림]</hp:t>")
                    }
                } else {
                    val tb = el.block as Block.Table
                    if (tb.textBox) {
                        sb.append(textBoxXml(tb, sh, shapeId.element++, el.images, { pid.element++ }))
                    } else {
                        sb.append(table(tb, sh, cw, shapeId.element++, el.images, { pid.element++ }))
                    }
                }
                sb.append("<hp:t/></hp:run></hp:p>")
                continue
            }
            val p = el as EPara
            // pageBreak and columnBreak are forced to 0 on the section's first element, so a break
            // never opens a section.
            sb.append("<hp:p id=\"${pid.element++}\" paraPrIDRef=${'"'}${sh.paraId(p.pfmt)}${'"'} styleIDRef=${'"'}${sh.styleId(p.pfmt)}${'"'} pageBreak=${'"'}${if (p.pfmt.pageBreakBefore && !first) 1 else 0}${'"'} columnBreak=${'"'}${if (p.pfmt.columnBreak && !first) 1 else 0}${'"'} merged=\"0\">")
            if (p.pfmt.colSet > 0 && !first) {
                // A column change is written only after the first element; colCount is clamped to
                // 1..4. A gap is set only for more than one column, and it falls back to 24 pt
                // when the page gives none.
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}><hp:ctrl><hp:colPr id=${'"'}${'"'} type=${'"'}${if (p.pfmt.colParallel) "PARALLEL" else "NEWSPAPER"}${'"'} layout=${'"'}LEFT${'"'} colCount=${'"'}${p.pfmt.colSet.coerceIn(1, 4)}${'"'} sameSz=\"1\" sameGap=${'"'}${if (p.pfmt.colSet > 1) hu(if (sm.page.columnGap > 0f) sm.page.columnGap else 24f) else 0}${'"'}/></hp:ctrl></hp:run>")
            }
            if (first) {
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>")
                sb.append(secPr(sm.page, sm.hideFirstBits, sh))
                // The section properties get a run of their own, and the header/footer is placed
                // in a second run only when it produced any XML.
                sb.append("</hp:run>")
                val hf = headerFooter(sm, doc, sh, sm.firstCtls(hasLater), { ++hfId.element }, { pid.element++ })
                if (hf.isNotEmpty()) sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>$hf</hp:run>")
                first = false
            }
            val extra = sectionExtras(firstAt, sm, doc, sh, { ++hfId.element }, { pid.element++ }, p)
            if (extra.isNotEmpty()) {
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>$extra</hp:run>")
            }
            if (floatRunAnchors.isNotEmpty()) {
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>$floatRunAnchors</hp:run>")
                floatRunAnchors.setLength(0)
            }
            // An empty paragraph still gets one run carrying its end format, so the paragraph
            // keeps its character properties.
            if (p.length == 0) sb.append("<hp:run charPrIDRef=\"${sh.charId(p.endFmt.plain)}\"/>")
            val openClick = Ref.ObjectRef<String?>()
            val openClickId = Ref.IntRef()
            val openMemo = Ref.ObjectRef<String?>()
            val openMemoId = Ref.IntRef()
            // Memo and click-here fields stay open across runs that share the same value;
            // closeFields shuts those that no longer match before new ones are opened.
            for ((s0, e0, f) in p.runs()) {
                // close fields that no longer apply, then open memo / click-here fields that start here
                closeSectionFields(openClick, sb, openClickId.element, openMemo, openMemoId.element, f)
                if (f.memo != null && openMemo.element == null) {
                    linkSeq += 1
                    openMemoId.element = linkSeq
                    openMemo.element = f.memo
                    sb.append("<hp:run charPrIDRef=\"0\">${memoBegin(f.memo, openMemoId.element, sh, { pid.element++ })}</hp:run>")
                }
                if (f.clickHere != null && openClick.element == null) {
                    linkSeq += 1
                    openClickId.element = linkSeq
                    openClick.element = f.clickHere
                    sb.append("<hp:run charPrIDRef=\"0\">${clickBegin(f.clickHere, f.clickGuide ?: "", openClickId.element)}</hp:run>")
                }
                // Equation: one native equation object per character
                if (f.eq != null) {
                    val b = EqRender.box(f.eq, f.size)
                    // Each character in the run becomes its own equation object with a fresh id,
                    // all sized from one rendered box: a three-character run yields three
                    // equations.
                    repeat(e0 - s0) {
                        sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}>${equationXml(f.eq, b.w, b.asc + b.desc, b.asc, ++linkSeq, f.color)}<hp:t/></hp:run>")
                    }
                    continue
                }
                if (f.auto != null) {
                    linkSeq += 1
                    val fid = 1264600000 + linkSeq
                    // Any auto value other than DATE or PATH gets the $F command and is typed
                    // PATH.
                    val cmd = when (f.auto) { "DATE" -> ":1년 2월 3일"; "PATH" -> "\$P\$F"; else -> "\$F" }
                    val ty = if (f.auto == "DATE") "DATE" else "PATH"
                    val params = if (f.auto == "DATE") {
                        "<hp:parameters cnt=\"4\" name=\"\"><hp:integerParam name=\"Prop\">8</hp:integerParam><hp:stringParam name=\"Command\">$cmd</hp:stringParam><hp:stringParam name=\"DateNation\">KOR</hp:stringParam><hp:stringParam name=\"DateFormat\">YYYY년 M월 D일</hp:stringParam></hp:parameters>"
                    } else {
                        "<hp:parameters cnt=\"3\" name=\"\"><hp:integerParam name=\"Prop\">8</hp:integerParam><hp:stringParam name=\"Command\">$cmd</hp:stringParam><hp:stringParam name=\"Format\">$cmd</hp:stringParam></hp:parameters>"
                    }
                    // The run text sits between fieldBegin and fieldEnd, and both ends refer to
                    // the same id fid plus 1000 as fieldid.
                    sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}><hp:ctrl><hp:fieldBegin id=${'"'}$fid${'"'} type=${'"'}$ty${'"'} name=\"\" editable=\"0\" dirty=\"0\" zorder=\"-1\" fieldid=${'"'}${fid + 1000}${'"'}>$params</hp:fieldBegin></hp:ctrl><hp:t>${xmlEsc(p.text.substring(s0, e0))}</hp:t><hp:ctrl><hp:fieldEnd beginIDRef=${'"'}$fid${'"'} fieldid=${'"'}${fid + 1000}${'"'}/></hp:ctrl></hp:run>")
                    continue
                }
                if (f.field != null) {
                    repeat(e0 - s0) {
                        // PAGE_NUMBER maps to PAGE and every other field kind to TOTAL_PAGE, with
                        // one autoNum control per character.
                        val n = if (f.field == FieldKind.PAGE_NUMBER) "PAGE" else "TOTAL_PAGE"
                        sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}><hp:ctrl><hp:autoNum num=\"1\" numType=${'"'}$n${'"'}><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl><hp:t/></hp:run>")
                    }
                    continue
                }
                if (f.note != null) {
                    // The counter is bumped before use, so the first note in a fresh counter is
                    // number 1.
                    noteCtr[0] += 1
                    val nno = noteCtr[0]
                    sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}>")
                    sb.append(footNote(doc, sh, f.note, nno, { pid.element++ }))
                    sb.append("<hp:t/></hp:run>")
                    continue
                }
                if (f.bookmark != null) {
                    sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}><hp:ctrl><hp:bookmark name=${'"'}${xmlEsc(f.bookmark)}${'"'}/></hp:ctrl>")
                    // Zero-width spaces are removed; if nothing else is left, only the bookmark
                    // control is written.
                    val tx = p.text.substring(s0, e0).replace("\u200B", "")
                    if (tx.isNotEmpty()) sb.append("<hp:t>${xmlEsc(tx)}</hp:t>")
                    sb.append("</hp:run>")
                    continue
                }
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}>")
                // Only plain text runs reach this point, so link and insert/delete marks are not
                // applied to equation, field, note or bookmark runs.
                val linkFid = if (f.link != null) { linkSeq += 1; linkSeq } else 0
                if (f.link != null) sb.append(linkBegin(f.link, linkFid))
                sb.append("<hp:t>")
                // If a run is marked both inserted and deleted, the insert wins.
                val tcId = when { f.ins -> 1; f.del -> 2; else -> 0 }
                val cid = if (tcId != 0) { trackSeq += 1; trackSeq } else 0
                if (tcId != 0) {
                    usedTrack = true
                    sb.append(
                        if (f.ins) "<hp:insertBegin Id=\"$cid\" TcId=\"1\"/>"
                        else "<hp:deleteBegin Id=\"$cid\" TcId=\"2\"/>",
                    )
                }
                // Tabs become tab elements with a width of 4000 and every other character is
                // escaped one at a time, so the track marks wrap the whole run text.
                for (ch in p.text.substring(s0, e0)) {
                    when {
                        ch == '\t' -> sb.append("<hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/>")
                        else -> sb.append(xmlEsc(ch.toString()))
                    }
                }
                if (tcId != 0) {
                    sb.append(
                        if (f.ins) "<hp:insertEnd Id=\"$cid\" TcId=\"1\" paraend=\"0\"/>"
                        else "<hp:deleteEnd Id=\"$cid\" TcId=\"2\" paraend=\"0\"/>",
                    )
                }
                sb.append("</hp:t>")
                // The link's fieldid is derived from its begin id, so the end pairs with the
                // fieldBegin that linkBegin wrote for the same id.
                if (f.link != null) sb.append("<hp:ctrl><hp:fieldEnd beginIDRef=${'"'}$linkFid${'"'} fieldid=${'"'}${linkFid + 627000000}${'"'}/></hp:ctrl>")
                sb.append("</hp:run>")
            }
            // Passing null closes every memo or click-here field still open, so none crosses the
            // paragraph end.
            closeSectionFields(openClick, sb, openClickId.element, openMemo, openMemoId.element, null)
            sb.append("</hp:p>")
        }
        // Floats with no following paragraph get their own anchor paragraph
        if (floatRunAnchors.isNotEmpty()) {
            // Floats that trail the last element are anchored in an extra paragraph with the
            // default paragraph and character properties.
            sb.append("<hp:p id=\"${pid.element++}\" paraPrIDRef=\"0\" styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">$floatRunAnchors<hp:t/></hp:run></hp:p>")
        }
        sb.append("</hs:sec>")
        return sb.toString()
    }


/*
 * Builds HWPX section XML as strings. secPr writes page size, margins, note settings, page border
 * or background and the column setup. picXml writes one picture with its crop, border, rotation
 * and position. containerXml writes a group of shapes, with each part coming from shapeXml.
 * Pictures and containers share posXml, wrapName and zOrder, so an anchored object gets the same
 * wrap and position rules either way. The object-level hasMaster flag is shared state: it must be
 * set before secPr runs, because it decides both masterPageCnt and the masterPage reference.
 */

    /**
     * Lives on the object, so it keeps its value across documents. When true, secPr writes
     * masterPageCnt 1 and an idRef to masterpage0; when false it writes 0 and no reference.
     */
    private var hasMaster = false           // 마스터 본문이 있으면 구역그림으로

    /* ================================================= 섹션(secPr) ================= */

    /**
     * 섹션 속성(hp:secPr)과 단 설정(hp:colPr).
     * 용지 수치는 세로 방향(짧은 쪽이 width)으로 쓰고, 가로 페이지(width > height)는
     * landscape 속성으로 표시한다.
     * hideFirst 의 비트 0 은 첫 쪽 머리말, 비트 1 은 첫 쪽 꼬리말 감춤이다.
     */
    private fun secPr(pg: PageSetup, hideFirst: Int = 0, sh: Shapes? = null): String {
        // A square page counts as portrait, so only a strictly wider page is marked NARROWLY.
        val landscape = pg.widthPt > pg.heightPt
        // For an 842 x 595 pt page, w takes the hu value of 595 and h the hu value of 842, and
        // landscape is true.
        val w = hu(minOf(pg.widthPt, pg.heightPt))
        val h = hu(maxOf(pg.widthPt, pg.heightPt))
        // head and foot become the top and bottom attributes of hp:margin. The margin heights
        // below are written as its header and footer attributes.
        val head = hu(pg.headerDistance); val foot = hu(pg.footerDistance)
        // 머리말/꼬리말 높이 = 위/아래 여백 - 머리말/꼬리말 거리 (음수면 0).
        val hdrSz = (hu(pg.marginTop) - head).coerceAtLeast(0)
        // If the marginTop hu value is 5669 and head is 4252, the header is 1417. A distance
        // larger than the margin gives 0, never a negative size.
        val ftrSz = (hu(pg.marginBottom) - foot).coerceAtLeast(0)
        // Shared by footNotePr and endNotePr, which differ only in their numbering and placement
        // elements.
        val nb = "<hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\")\" " +
            "supscript=\"0\"/><hp:noteLine length=\"-1\" type=\"SOLID\" width=\"0.12 mm\" " +
            "color=\"#000000\"/><hp:noteSpacing betweenNotes=\"283\" belowLine=\"567\" " +
            "aboveLine=\"850\"/>"
        // 쪽 배경 그림.
        val pbFid: Int? = run {
            // A page without a background gives a null fill id, and so does a background with no
            // Shapes registry. Either case lets the border branch run.
            val bg = pg.background ?: return@run null
            sh?.let { it.pageBg(bg, it.images) }
        }
        // 쪽 테두리. 배경이 있으면 쓰지 않고, 없으면 채우기 목록에 등록해 번호를 받는다.
        val pbBdId: Int? = if (pbFid != null) null else
            pg.border?.let { b ->
                sh?.let { s -> s.fills.getOrPut(CellFill(0, b, b, b, b)) { 4 + s.fills.size } }
            }
        // 양쪽·짝수쪽·홀수쪽(BOTH/EVEN/ODD) 각각의 쪽 테두리/배경 설정.
        fun pbf(it: String) = pageBorderFill(pbFid, pbBdId, it)
        // The border id comes from getOrPut keyed by CellFill, so an identical border reuses its
        // id. A new border gets 4 plus the map size before insertion, which is 4 for the first.
        // All three page types carry the same ids.
        val pstarts = listOf("BOTH", "EVEN", "ODD").joinToString("") { pbf(it) }
        // colCount is clamped to 1..4, so 6 columns are written as 4 and 0 as 1. The gap test uses
        // the unclamped count, so a count of 0 or 1 writes a gap of 0.
        return buildString {
        // hideFirst 2 writes hideFirstHeader 0 and hideFirstFooter 1, while 3 hides both.
        append("<hp:secPr id=\"\" textDirection=\"HORIZONTAL\" spaceColumns=\"1134\" tabStop=\"8000\" ")
            .append("tabStopVal=\"4000\" tabStopUnit=\"HWPUNIT\" outlineShapeIDRef=\"0\" ")
            .append("memoShapeIDRef=\"0\" textVerticalWidthHead=\"0\" masterPageCnt=\"")
            .append(if (hasMaster) 1 else 0).append("\">")
            .append("<hp:grid lineGrid=\"0\" charGrid=\"0\" wonggojiFormat=\"0\"/>")
            .append("<hp:startNum pageStartsOn=\"BOTH\" page=\"0\" pic=\"0\" tbl=\"0\" equation=\"0\"/>")
            .append("<hp:visibility hideFirstHeader=\"").append(hideFirst and 1)
            .append("\" hideFirstFooter=\"").append((hideFirst shr 1) and 1)
            .append("\" hideFirstMasterPage=\"0\" border=\"SHOW_ALL\" fill=\"SHOW_ALL\" ")
            .append("hideFirstPageNum=\"0\" hideFirstEmptyLine=\"0\" showLineNumber=\"0\"/>")
            .append("<hp:lineNumberShape restartType=\"0\" countBy=\"0\" distance=\"0\" startNumber=\"0\"/>")
            .append("<hp:pagePr landscape=\"").append(if (landscape) "NARROWLY" else "WIDELY")
            .append("\" width=\"").append(w).append("\" height=\"").append(h)
            .append("\" gutterType=\"LEFT_ONLY\">")
            .append("<hp:margin header=\"").append(hdrSz).append("\" footer=\"").append(ftrSz)
            .append("\" gutter=\"0\" left=\"").append(hu(pg.marginLeft))
            .append("\" right=\"").append(hu(pg.marginRight))
            .append("\" top=\"").append(head).append("\" bottom=\"").append(foot).append("\"/>")
            .append("</hp:pagePr>")
            .append("<hp:footNotePr>").append(nb)
            .append("<hp:numbering type=\"CONTINUOUS\" newNum=\"1\"/><hp:placement place=\"EACH_COLUMN\" beneathText=\"0\"/>")
            .append("</hp:footNotePr><hp:endNotePr>").append(nb)
            .append("<hp:numbering type=\"CONTINUOUS\" newNum=\"1\"/>")
            .append("<hp:placement place=\"END_OF_DOCUMENT\" beneathText=\"0\"/></hp:endNotePr>")
            .append(pstarts)
            .append(if (hasMaster) "<hp:masterPage idRef=\"masterpage0\"/>" else "")
            .append("</hp:secPr>")
            .append("<hp:ctrl><hp:colPr id=\"\" type=\"")
            .append(if (pg.parallel) "PARALLEL" else "NEWSPAPER")
            .append("\" layout=\"LEFT\" colCount=\"").append(pg.columns.coerceIn(1, 4))
            .append("\" sameSz=\"1\" sameGap=\"")
            // 다단이면 명시된 간격, 없으면 24pt. 1단은 간격 0.
            .append(if (pg.columns > 1) hu(if (pg.columnGap > 0) pg.columnGap else 24f) else 0)
            .append("\"/></hp:ctrl>")
        }
    }

    /**
     * Matching is exact and case-sensitive, so "PNG" or an unknown extension falls back to
     * image/png.
     */
    private fun mime(ext: String) = when (ext) {
        "png" -> "image/png"; "jpg" -> "image/jpeg"; "gif" -> "image/gif"
        "bmp" -> "image/bmp"; "tif" -> "image/tiff"
        "wmf" -> "image/x-wmf"; "emf" -> "image/x-emf"
        else -> "image/png"
    }

    /**
     * 그림 개체(hp:pic). 크기는 최소 100 HWPUNIT.
     * 위치(Place)가 floating 이면 떠 있는 배치로, 아니면 글자처럼 취급해 쓴다.
     */
    private fun picXml(p: Shapes.Pic, wPt: Float, hPt: Float, id: Int, place: Place? = null,
               crop: Crop? = null, border: Border? = null, rotation: Float = 0f): String {
        // The minimum applies before pw and ph fall back to these values, so a zero-size picture
        // still has a 100 by 100 box.
        val w = hu(wPt).coerceAtLeast(100); val h = hu(hPt).coerceAtLeast(100)
        // A positive p.pw is multiplied by 75; otherwise the displayed width stands in. The result
        // feeds imgDim and the crop rectangle.
        val pw = if (p.pw > 0) p.pw * 75 else w
        val ph = if (p.ph > 0) p.ph * 75 else h
        // Identity matrix used for the translation and scale matrices, which never change here.
        val one = "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""
        // 자르기 비율(l/t/r/b)을 원본 크기에 곱하고 반올림해 잘라 낼 영역을 정한다.
        val cr = crop?.takeIf { !it.none }
        // With pw 7500 and l 0.1, clipL is 750. Without a crop, or with a crop whose none flag is
        // set, the clip covers the whole image, from 0 to pw.
        val clipL = cr?.let { (it.l * pw).roundToInt() } ?: 0
        val clipT = cr?.let { (it.t * ph).roundToInt() } ?: 0
        // Right and bottom are far edges measured from the origin. With pw 7500 and r 0.2, clipR
        // is 6000.
        val clipR = cr?.let { (pw - it.r * pw).roundToInt() } ?: pw
        val clipB = cr?.let { (ph - it.b * ph).roundToInt() } ?: ph
        // 테두리가 있으면 lineShape 로 쓴다. 선 굵기는 최소 12 HWPUNIT.
        val line = if (border == null) "" else
            ("<hp:lineShape color=\"#%06X\" width=\"${hu(border.widthPt).coerceAtLeast(12)}\" " +
            "style=\"SOLID\" endCap=\"FLAT\" headStyle=\"NORMAL\" tailStyle=\"NORMAL\" " +
            "headfill=\"1\" tailfill=\"1\" headSz=\"MEDIUM_MEDIUM\" tailSz=\"MEDIUM_MEDIUM\" " +
            "outlineStyle=\"OUTER\" alpha=\"0\"/>").format(border.color and 0xFFFFFF)
        // offset 은 항상 (0,0)이고, 위치는 <hp:pos> 가 지닌다.
        return "<hp:pic id=\"$id\" zOrder=\"${zOrder(place, id)}\" numberingType=\"PICTURE\" textWrap=\"${wrapName(place)}\" " +
            "textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" " +
            "href=\"\" groupLevel=\"0\" instid=\"${id + 5000}\" reverse=\"0\">" +
            "<hp:offset x=\"0\" y=\"0\"/>" +
            "<hp:orgSz width=\"$w\" height=\"$h\"/>" +
            "<hp:curSz width=\"$w\" height=\"$h\"/>" +
            "<hp:flip horizontal=\"0\" vertical=\"0\"/>" +
            "<hp:rotationInfo angle=\"${normAngle(rotation)}\" centerX=\"${w / 2}\" " +
            "centerY=\"${h / 2}\" rotateimage=\"1\"/>" +
            "<hp:renderingInfo><hc:transMatrix $one/><hc:scaMatrix $one/>" +
            "<hc:rotMatrix ${rotMatrix(rotation, w, h)}/></hp:renderingInfo>" +
            line +
            "<hc:img binaryItemIDRef=\"${p.item}\" bright=\"0\" contrast=\"0\" " +
            "effect=\"REAL_PIC\" alpha=\"0\"/>" +
            "<hp:imgRect><hc:pt0 x=\"0\" y=\"0\"/><hc:pt1 x=\"$w\" y=\"0\"/>" +
            "<hc:pt2 x=\"$w\" y=\"$h\"/><hc:pt3 x=\"0\" y=\"$h\"/></hp:imgRect>" +
            "<hp:imgClip left=\"$clipL\" right=\"$clipR\" top=\"$clipT\" bottom=\"$clipB\"/>" +
            "<hp:inMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/>" +
            "<hp:imgDim dimwidth=\"$pw\" dimheight=\"$ph\"/>" +
            "<hp:effects/>" +
            "<hp:sz width=\"$w\" widthRelTo=\"ABSOLUTE\" height=\"$h\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>" +
            posXml(place) +
            "<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/></hp:pic>"
    }

    /** 회전각을 반올림해 0..359 도로 맞춘다. */
    private fun normAngle(r: Float): Int = Math.round(r).let { (it % 360 + 360) % 360 }

    /** 그림 중심을 기준으로 한 회전 행렬. 0도면 단위 행렬. */
    private fun rotMatrix(r: Float, w: Int, h: Int): String {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        fun f(v: Double, n: Int): String = String.format(Locale.ROOT, "%.${n}f", v)
        // normAngle wraps negative angles too: -90 becomes 270 and 450 becomes 90, so the checks
        // below see only 0..359.
        val ang = normAngle(r)
        // Matches the identity string used by picXml, so an unrotated picture has three equal
        // matrices.
        if (ang == 0) return "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""
        val rad = Math.toRadians(ang.toDouble())
        val cs = Math.cos(rad)
        val sn = Math.sin(rad)
        // e3 and e6 keep the center fixed. For w 200, h 100 and 90 degrees, cs is 0 and sn is 1,
        // giving e3 150 and e6 -50. The center (100, 50) then maps to (-50+150, 100-50), which is
        // (100, 50).
        return "e1=\"${f(cs, 6)}\" e2=\"${f(-sn, 6)}\" e3=\"" +
            "${f(w / 2.0 - w / 2.0 * cs + h / 2.0 * sn, 4)}\" e4=\"${f(sn, 6)}\" e5=\"" +
            "${f(cs, 6)}\" e6=\"${f(h / 2.0 - w / 2.0 * sn - h / 2.0 * cs, 4)}\""
    }

    /**
     * 위치(hp:pos). floating 이 아니면 글자처럼 취급하고, floating 이면 page 여부에 따라
     * 쪽(PAPER) 또는 문단/단(PARA/COLUMN) 기준 오프셋으로 쓴다.
     */
    private fun posXml(place: Place?): String {
        // A null place and a non-floating place both give an inline object at zero offset that
        // flows with the text.
        if (place == null || !place.floating)
            return "<hp:pos treatAsChar=\"1\" affectLSpacing=\"0\" flowWithText=\"1\" " +
                "allowOverlap=\"0\" holdAnchorAndSO=\"0\" vertRelTo=\"PARA\" horzRelTo=\"COLUMN\" " +
                "vertAlign=\"TOP\" horzAlign=\"LEFT\" vertOffset=\"0\" horzOffset=\"0\"/>"
        // Page-anchored objects use the paper on both axes and get flowWithText 0. Others use the
        // paragraph vertically and the column horizontally.
        val vr = if (place.page) "PAPER" else "PARA"
        // An offset whose hu value is -100 is written as 4294967196.
        val hr = if (place.page) "PAPER" else "COLUMN"
        // 음수 오프셋은 부호 없는 32비트 값으로 쓴다.
        return "<hp:pos treatAsChar=\"0\" affectLSpacing=\"0\" " +
            "flowWithText=\"${if (place.page) 0 else 1}\" allowOverlap=\"1\" holdAnchorAndSO=\"0\" " +
            "vertRelTo=\"$vr\" horzRelTo=\"$hr\" vertAlign=\"TOP\" " +
            "horzAlign=\"LEFT\" vertOffset=\"${hu(place.dy).toUInt()}\" " +
            "horzOffset=\"${hu(place.dx).toUInt()}\"/>"
    }

    /** Place 의 wrap 을 HWPX textWrap 값으로 바꾼다. 지정이 없으면 TOP_AND_BOTTOM. */
    private fun wrapName(place: Place?): String = when (place?.wrap) {
        // A null place, or any Wrap value not listed here, gives TOP_AND_BOTTOM.
        Wrap.BEHIND -> "BEHIND_TEXT"; Wrap.FRONT -> "IN_FRONT_OF_TEXT"
        Wrap.SQUARE -> "SQUARE"
        else -> "TOP_AND_BOTTOM"
    }

    /**
     * BEHIND always gets 0. Any other wrap gets id % 1000 + 1, so id 2345 gives 346, and ids 5 and
     * 1005 both give 6.
     */
    private fun zOrder(place: Place?, id: Int): Int =
        if (place?.wrap == Wrap.BEHIND) 0 else (id % 1000 + 1)

    /** 여러 도형을 하나의 묶음 개체(hp:container)로 쓴다. */
    private fun containerXml(g: Block.Shape, sh: Shapes, id: Int,
                             place: Place?, nextPid: () -> Int): String = buildString {
        // The minimum of 1 keeps a zero-size group from writing zero extents.
        val w = hu(g.widthPt).coerceAtLeast(1); val h = hu(g.heightPt).coerceAtLeast(1)
        val one = "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""
        // The element id and instid are the caller's id shifted by fixed constants. zOrder and
        // textWrap follow the same rules as for pictures.
        append("<hp:container id=\"${id + 1_258_900_000}\" zOrder=\"${zOrder(place, id)}\" ")
            .append("numberingType=\"PICTURE\" textWrap=\"${wrapName(place)}\" ")
            .append("textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" ")
            .append("href=\"\" groupLevel=\"0\" instid=\"${id + 185_000_000}\">")
        // Unlike picXml, curSz is written as 0 by 0 and the rotation is fixed at 0, so a group
        // carries no rotation of its own.
        append("<hp:offset x=\"0\" y=\"0\"/><hp:orgSz width=\"$w\" height=\"$h\"/>")
            .append("<hp:curSz width=\"0\" height=\"0\"/><hp:flip horizontal=\"0\" vertical=\"0\"/>")
            .append("<hp:rotationInfo angle=\"0\" centerX=\"${w / 2}\" centerY=\"${h / 2}\" rotateimage=\"1\"/>")
            .append("<hp:renderingInfo><hc:transMatrix $one/><hc:scaMatrix $one/>")
            .append("<hc:rotMatrix $one/></hp:renderingInfo>")
        // 각 부분 도형을 묶음 안의 좌표(HWPUNIT)와 순번으로 넣는다.
        scaledParts(g).forEachIndexed { i, (part, sx, sy) ->
            append(shapeXml(part, sh, id, null, hu(sx) to hu(sy), i, nextPid))
        }
        // The parts are already appended at this point, between renderingInfo and sz. Each part
        // received the group's id, a null place, its offset pair, its index and nextPid, so only
        // the container carries the position.
        append("<hp:sz width=\"$w\" widthRelTo=\"ABSOLUTE\" height=\"$h\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>")
            .append(posXml(place))
            .append("<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/>")
            .append("<hp:shapeComment>묶음 개체입니다.</hp:shapeComment></hp:container>")
    }


/*
 * Builds HWPX XML fragments as strings: shapes become drawing-object elements, and click-here
 * fields become a fieldBegin control. Each shape is written either as a top-level object with its
 * own size, position, wrapping and optional text box, or as a group child placed only by an offset
 * pair. Output identifiers are derived from the caller's id over fixed bases, so callers must pass
 * distinct ids to keep them apart. Text inside a shape is turned into paragraphs and written
 * through blocksXml, which shares the caller's nextPid counter.
 */
    /** 도형 1개 → <hp:rect|ellipse|line|polygon> */
    private fun shapeXml(b: Block.Shape, sh: Shapes, id: Int, place: Place?, child: Pair<Int, Int>? = null, childNo: Int = 0, nextPid: () -> Int): String
    {
        // Returns one complete shape element. A non-null child selects the group-child branch,
        // which skips rotation, mirroring, wrapping, text and the trailing size and position, so
        // those properties only take effect for top-level shapes.
        val sb = StringBuilder()
        // Both sides are floored at 1, so a zero-size shape still yields positive sizes and
        // outline points.
        val w = hu(b.widthPt).coerceAtLeast(1); val h = hu(b.heightPt).coerceAtLeast(1)
        // Identity values for the six-entry matrices reused below.
        val ident = "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""

        if(child != null)
        {
            // ROUND_RECT differs from RECT only by ratio 20 in extra, and ARROW shares the line
            // tag and differs only by its tail style. Every other kind is written as a polygon
            // from its point list.
            val tag = when(b.kind) { ShapeKind.RECT, ShapeKind.ROUND_RECT -> "rect"; ShapeKind.ELLIPSE -> "ellipse"; ShapeKind.LINE, ShapeKind.ARROW -> "line"; else -> "polygon" }
            val extra = when(b.kind) { ShapeKind.RECT -> " ratio=\"0\""; ShapeKind.ROUND_RECT -> " ratio=\"20\""; ShapeKind.ELLIPSE -> " intervalDirty=\"0\" hasArcPr=\"0\" arcType=\"NORMAL\""; ShapeKind.LINE, ShapeKind.ARROW -> " isReverseHV=\"0\""; else -> "" }
            val (ox, oy) = child
            // instid is id*10+childNo over a fixed base, so children of one group stay distinct
            // while childNo stays within 0..9.
            sb.append("<hp:$tag id=\"0\" zOrder=\"0\" numberingType=\"NONE\" textWrap=\"TOP_AND_BOTTOM\" textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" href=\"\" groupLevel=\"1\" instid=\"${id*10+childNo+185001000}\"$extra>")
            sb.append("<hp:offset x=\"$ox\" y=\"$oy\"/><hp:orgSz width=\"$w\" height=\"$h\"/><hp:curSz width=\"0\" height=\"0\"/><hp:flip horizontal=\"0\" vertical=\"0\"/><hp:rotationInfo angle=\"0\" centerX=\"${w/2}\" centerY=\"${h/2}\" rotateimage=\"1\"/>")
            // The child's offset is repeated in the translation matrix's e3 and e6 entries.
            sb.append("<hp:renderingInfo><hc:transMatrix e1=\"1\" e2=\"0\" e3=\"$ox\" e4=\"0\" e5=\"1\" e6=\"$oy\"/><hc:scaMatrix $ident/><hc:rotMatrix $ident/><hc:scaMatrix $ident/><hc:rotMatrix $ident/></hp:renderingInfo>")
            val ln = b.line
            // A missing line gives color #000000, width 0 and style NONE, while a present line
            // gets width at least 12. Masking with 0xFFFFFF drops any alpha byte, so 0xFF3366CC
            // prints as #3366CC.
            val lc = "#%06X".format((ln?.color ?: 0) and 0xFFFFFF); val lw = if(ln!=null) hu(ln.widthPt).coerceAtLeast(12) else 0
            sb.append("<hp:lineShape color=\"$lc\" width=\"$lw\" style=\"${if(ln==null)"NONE" else "SOLID"}\" endCap=\"FLAT\" headStyle=\"NORMAL\" tailStyle=\"${if(b.kind==ShapeKind.ARROW)"ARROW" else "NORMAL"}\" headfill=\"1\" tailfill=\"1\" headSz=\"MEDIUM_MEDIUM\" tailSz=\"MEDIUM_MEDIUM\" outlineStyle=\"NORMAL\" alpha=\"0\"/>")
            // A fill of 0 means no brush, and open kinds never get one.
            if(b.fill != 0 && !b.kind.open) { val fc = "#%06X".format(b.fill and 0xFFFFFF); sb.append("<hc:fillBrush><hc:winBrush faceColor=\"$fc\" hatchColor=\"#000000\" alpha=\"0\"/></hc:fillBrush>") }
            sb.append(if(b.shadow) "<hp:shadow type=\"PARELLEL_RIGHTBOTTOM\" color=\"#B2B2B2\" offsetX=\"5\" offsetY=\"5\" alpha=\"0\"/>" else "<hp:shadow type=\"NONE\" color=\"#B2B2B2\" offsetX=\"0\" offsetY=\"0\" alpha=\"0\"/>")
            when(b.kind)
            {
                ShapeKind.RECT, ShapeKind.ROUND_RECT -> sb.append("<hc:pt0 x=\"0\" y=\"0\"/><hc:pt1 x=\"$w\" y=\"0\"/><hc:pt2 x=\"$w\" y=\"$h\"/><hc:pt3 x=\"0\" y=\"$h\"/>")
                ShapeKind.ELLIPSE -> sb.append("<hc:center x=\"${w/2}\" y=\"${h/2}\"/><hc:ax1 x=\"$w\" y=\"${h/2}\"/><hc:ax2 x=\"${w/2}\" y=\"0\"/><hc:start1 x=\"0\" y=\"0\"/><hc:end1 x=\"0\" y=\"0\"/><hc:start2 x=\"0\" y=\"0\"/><hc:end2 x=\"0\" y=\"0\"/>")
                // With flip set, the segment runs from bottom-left to top-right instead of
                // top-left to bottom-right.
                ShapeKind.LINE, ShapeKind.ARROW -> if(b.flip) sb.append("<hc:startPt x=\"0\" y=\"$h\"/><hc:endPt x=\"$w\" y=\"0\"/>") else sb.append("<hc:startPt x=\"0\" y=\"0\"/><hc:endPt x=\"$w\" y=\"$h\"/>")
                else -> { val pp = shapePoints(b.kind, b.widthPt, b.heightPt); for(i in 0 until pp.size step 2) sb.append("<hc:pt x=\"${hu(pp[i])}\" y=\"${hu(pp[i+1])}\"/>") }
            }
            sb.append("</hp:$tag>")
        }
        else
        {
            val tag = when(b.kind) { ShapeKind.RECT, ShapeKind.ROUND_RECT -> "rect"; ShapeKind.ELLIPSE -> "ellipse"; ShapeKind.LINE, ShapeKind.ARROW -> "line"; else -> "polygon" }
            val extra = when(b.kind) { ShapeKind.RECT -> " ratio=\"0\""; ShapeKind.ROUND_RECT -> " ratio=\"20\""; ShapeKind.ELLIPSE -> " intervalDirty=\"0\" hasArcPr=\"0\" arcType=\"NORMAL\""; ShapeKind.LINE, ShapeKind.ARROW -> " isReverseHV=\"0\""; else -> "" }
            // Top-level shapes use different id and instid bases than group children. zOrder and
            // textWrap are taken from place and id.
            sb.append("<hp:$tag id=\"${id + 1258900000}\" zOrder=\"${zOrder(place, id)}\" numberingType=\"PICTURE\" textWrap=\"${wrapName(place)}\" textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" href=\"\" groupLevel=\"0\" instid=\"${id + 185000000}\"$extra>")
            // ── 회전 있으면 AABB(회전 경계상자)로 <hp:sz>, 중심 고정. 기울기는 행렬가산+회전정보.
            val ang = normAngle(b.rotation)
            val rot = rotMatrix(b.rotation, w, h)
            val rrad = Math.toRadians(ang.toDouble())
            // When rotated, the size becomes the axis-aligned box around the rotated rectangle. If
            // ang is 30 with w=1000 and h=500, bw=round(866+250)=1116 and bh=round(500+433)=933.
            val bw = if(ang == 0) w else Math.round(w * kotlin.math.abs(cos(rrad)) + h * kotlin.math.abs(sin(rrad))).toInt()
            val bh = if(ang == 0) h else Math.round(w * kotlin.math.abs(sin(rrad)) + h * kotlin.math.abs(cos(rrad))).toInt()
            // These are integer halves of the growth, giving xo=58 and yo=216 in the 30 degree
            // case. At 90 degrees with the same sizes, bw=500, so xo is -250.
            val xo = (bw - w) / 2; val yo = (bh - h) / 2   // 경계상자 vs 원 크기 차이 → 원도형을 중심에
            // Unrotated shapes keep the identity translation. Rotated ones are shifted by the
            // centring offset.
            val offM = if(ang == 0) ident else "e1=\"1\" e2=\"0\" e3=\"$xo\" e4=\"0\" e5=\"1\" e6=\"$yo\""
            // The rotation centre is the middle of the enlarged box, not of the original size.
            sb.append("<hp:offset x=\"$xo\" y=\"$yo\"/><hp:orgSz width=\"$w\" height=\"$h\"/><hp:curSz width=\"$w\" height=\"$h\"/><hp:flip horizontal=\"${if(b.mirrorH)1 else 0}\" vertical=\"${if(b.mirrorV)1 else 0}\"/><hp:rotationInfo angle=\"$ang\" centerX=\"${bw/2}\" centerY=\"${bh/2}\" rotateimage=\"1\"/>")
            sb.append("<hp:renderingInfo><hc:transMatrix $offM/><hc:scaMatrix $ident/><hc:rotMatrix $rot/></hp:renderingInfo>")
            val ln = b.line
            val lc = "#%06X".format((ln?.color ?: 0) and 0xFFFFFF); val lw = if(ln!=null) hu(ln.widthPt).coerceAtLeast(12) else 0
            sb.append("<hp:lineShape color=\"$lc\" width=\"$lw\" style=\"${if(ln==null)"NONE" else "SOLID"}\" endCap=\"FLAT\" headStyle=\"NORMAL\" tailStyle=\"${if(b.kind==ShapeKind.ARROW)"ARROW" else "NORMAL"}\" headfill=\"1\" tailfill=\"1\" headSz=\"MEDIUM_MEDIUM\" tailSz=\"MEDIUM_MEDIUM\" outlineStyle=\"NORMAL\" alpha=\"0\"/>")
            if(b.fill != 0 && !b.kind.open) { val fc = "#%06X".format(b.fill and 0xFFFFFF); sb.append("<hc:fillBrush><hc:winBrush faceColor=\"$fc\" hatchColor=\"#000000\" alpha=\"0\"/></hc:fillBrush>") }
            sb.append(if(b.shadow) "<hp:shadow type=\"PARELLEL_RIGHTBOTTOM\" color=\"#B2B2B2\" offsetX=\"5\" offsetY=\"5\" alpha=\"0\"/>" else "<hp:shadow type=\"NONE\" color=\"#B2B2B2\" offsetX=\"0\" offsetY=\"0\" alpha=\"0\"/>")
            if(b.text.isNotEmpty() && !b.kind.open)
            {
                // 글상자(drawText) — 줄마다 원본 글꼴+정렬의 문단 하나
                sb.append("<hp:drawText lastWidth=\"$w\" name=\"\" editable=\"0\"><hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"CENTER\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
                // Each newline-separated line becomes its own paragraph in the shape's text style
                // and alignment, at 130% of font line spacing. An empty line still yields a
                // paragraph.
                val paras = b.text.split('\n').map { Block.Paragraph(listOf(Inline.Text(it, b.textStyle)), ParaStyle(align = b.textAlign, lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 130f))) }
                // Text is laid out 8 pt narrower than the shape and shares nextPid with the
                // caller, so paragraph ids keep counting across the whole document.
                val tb = StringBuilder(); blocksXml(tb, paras, sh, b.widthPt - 8f, { null }, id, nextPid); sb.append(tb)
                sb.append("</hp:subList><hp:textMargin left=\"283\" right=\"283\" top=\"141\" bottom=\"141\"/></hp:drawText>")
            }
            when(b.kind)
            {
                ShapeKind.RECT, ShapeKind.ROUND_RECT -> sb.append("<hc:pt0 x=\"0\" y=\"0\"/><hc:pt1 x=\"$w\" y=\"0\"/><hc:pt2 x=\"$w\" y=\"$h\"/><hc:pt3 x=\"0\" y=\"$h\"/>")
                ShapeKind.ELLIPSE -> sb.append("<hc:center x=\"${w/2}\" y=\"${h/2}\"/><hc:ax1 x=\"$w\" y=\"${h/2}\"/><hc:ax2 x=\"${w/2}\" y=\"0\"/><hc:start1 x=\"0\" y=\"0\"/><hc:end1 x=\"0\" y=\"0\"/><hc:start2 x=\"0\" y=\"0\"/><hc:end2 x=\"0\" y=\"0\"/>")
                ShapeKind.LINE, ShapeKind.ARROW -> if(b.flip) sb.append("<hc:startPt x=\"0\" y=\"$h\"/><hc:endPt x=\"$w\" y=\"0\"/>") else sb.append("<hc:startPt x=\"0\" y=\"0\"/><hc:endPt x=\"$w\" y=\"$h\"/>")
                else -> { val pp = shapePoints(b.kind, b.widthPt, b.heightPt); for(i in 0 until pp.size step 2) sb.append("<hc:pt x=\"${hu(pp[i])}\" y=\"${hu(pp[i+1])}\"/>") }
            }
            // 회전 시 pos를 AABB 좌상단으로. 렌더는 <hp:sz>(AABB)중심==원 중심 → 오프셋차(xo,yo)만큼 off를 보정.
            val bplace = if(ang != 0 && place?.floating == true) place.copy(dx = place.dx - xo / 100f, dy = place.dy - yo / 100f) else place
            // The declared size is the enlarged box, matching the shifted position above.
            sb.append("<hp:sz width=\"$bw\" widthRelTo=\"ABSOLUTE\" height=\"$bh\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>")
            sb.append(posXml(bplace))
            sb.append("<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/><hp:shapeComment>모아 도형</hp:shapeComment>")
            sb.append("</hp:$tag>")
        }
        return sb.toString()
    }

    private fun clickBegin(name: String, guide: String, id: Int): String
    {
        // This is a length-prefixed parameter string in which each value follows its character
        // count. With guide "Name", the body is 46 characters long and starts
        // "Direction:wstring:4:Name".
        val body = "Direction:wstring:${guide.length}:$guide HelpState:wstring:0: "
        // Lengths are counted on the raw text before escaping, so they need not match the escaped
        // text written into the XML.
        val cmd = "Clickhere:set:${body.length}:$body "
        // fieldid is id over a fixed base. The name, command and guide are escaped through xmlEsc
        // only as they are inserted.
        return "<hp:ctrl><hp:fieldBegin id=\"$id\" type=\"CLICK_HERE\" name=\"${xmlEsc(name)}\" editable=\"1\" dirty=\"0\" zorder=\"-1\" fieldid=\"${id + 627000000}\"><hp:parameters cnt=\"3\" name=\"\"><hp:integerParam name=\"Prop\">9</hp:integerParam><hp:stringParam name=\"Command\" xml:space=\"preserve\">${xmlEsc(cmd)}</hp:stringParam><hp:stringParam name=\"Direction\">${xmlEsc(guide)}</hp:stringParam></hp:parameters></hp:fieldBegin></hp:ctrl>"
    }


/*
 * Assembles HWPX XML strings for memo fields, equations, text-box rectangles, hyperlink field
 * openings and footnote auto-numbers, each function returning one complete fragment built from
 * string templates. The memo and text-box builders take a nextPid callback and call it once for
 * each paragraph they emit, so paragraph ids advance in the order fragments are built. Each
 * caller-supplied id is added to fixed offsets to form the separate id attributes of one control.
 * Colors are written as six-digit hex with the top byte masked off, and no function keeps state
 * between calls.
 */
// Builds the XML fragments for memo fields, equations, text boxes, hyperlink fields and footnote auto-numbers.

    private fun memoBegin(text: String, id: Int, sh: Shapes, nextPid: () -> Int): String {
        val b = StringBuilder()
        // Truncating to seconds drops the fractional part from the Instant's ISO-8601 text, so
        // CreateDateTime never carries sub-second digits.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        b.append("""<hp:ctrl><hp:fieldBegin id="$id" type="MEMO" name="" editable="1" dirty="1" zorder="1" fieldid="${id + 623000000}">""")
        b.append("""<hp:parameters cnt="7" name=""><hp:integerParam name="Prop">0</hp:integerParam>""")
        b.append("""<hp:stringParam name="Command">MEMO/65535/1/0/0/모아/\;;</hp:stringParam>""")
        b.append("""<hp:stringParam name="ID">memo$id</hp:stringParam>""")
        b.append("""<hp:integerParam name="Number">$id</hp:integerParam>""")
        b.append("""<hp:stringParam name="Author">모아</hp:stringParam>""")
        b.append("""<hp:stringParam name="MemoShapeIDRef">65535</hp:stringParam>""")
        b.append("""<hp:stringParam name="CreateDateTime">$now</hp:stringParam></hp:parameters>""")
        b.append("""<hp:subList id="" textDirection="HORIZONTAL" lineWrap="BREAK" vertAlign="TOP" linkListIDRef="0" linkListNextIDRef="0" textWidth="0" textHeight="0" hasTextRef="0" hasNumRef="0">""")
        // Each newline-separated line becomes its own paragraph and takes one id from nextPid.
        // Empty text still splits into one empty string, so it yields one empty paragraph.
        for (line in text.split('\n'))
            b.append("""<hp:p id="${nextPid()}" paraPrIDRef="0" styleIDRef="0" pageBreak="0" columnBreak="0" merged="0"><hp:run charPrIDRef="0"><hp:t>${xmlEsc(line)}</hp:t></hp:run></hp:p>""")
        b.append("</hp:subList></hp:fieldBegin></hp:ctrl>")
        return b.toString()
    }

    private fun equationXml(script: String, wPt: Float, hPt: Float, ascPt: Float, id: Int, color: Int): String {
        val w = hu(wPt)
        val h = hu(hPt)
        // The baseline is the ascent as a percentage of the height. For example, ascent 8 and
        // height 10 give 80. Raising the height to at least 1 avoids division by zero, and the
        // result is clamped to 0..100.
        val base = (ascPt / hPt.coerceAtLeast(1f) * 100).roundToInt().coerceIn(0, 100)
        // Masking keeps the low 24 bits, so 0xFF336699 is written as #336699.
        val col = "#%06X".format(color and 0xFFFFFF)
        return """<hp:equation id="${id + 1258800000}" zOrder="0" numberingType="EQUATION" textWrap="TOP_AND_BOTTOM" textFlow="BOTH_SIDES" lock="0" dropcapstyle="None" version="Equation Version 60" baseLine="$base" textColor="$col" baseUnit="1000" lineMode="CHAR" font="HancomEQN"><hp:sz width="$w" widthRelTo="ABSOLUTE" height="$h" heightRelTo="ABSOLUTE" protect="0"/><hp:pos treatAsChar="1" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="PARA" vertAlign="TOP" horzAlign="LEFT" vertOffset="0" horzOffset="0"/><hp:outMargin left="56" right="56" top="0" bottom="0"/><hp:shapeComment>수식입니다.</hp:shapeComment><hp:script>${xmlEsc(script)}</hp:script></hp:equation>"""
    }

    private fun textBoxXml(t: Block.Table, sh: Shapes, id: Int, images: ImageProvider, nextPid: () -> Int): String {
        val b = StringBuilder()
        // Without column widths, or when they sum to zero or less, the box falls back to a width
        // of 200 pt.
        val wPt = if (t.columnWidths.sum() > 0f) t.columnWidths.sum() else 200f
        val cell0 = t.rows.firstOrNull()?.cells?.firstOrNull()
        // Rough line count of the first cell, used to estimate the box height.
        var lines = 0
        (cell0?.blocks ?: emptyList()).forEach { blk ->
            val txt = (blk as? Block.Paragraph)?.inlines?.filterIsInstance<Inline.Text>()?.sumOf { it.text.length } ?: 0
            // Each paragraph is estimated at about 10 pt per character against the inner width,
            // and counts as at least one line. For example, 100 characters in a 200 pt box give
            // 100*10/184 = 5.43, which becomes 5 + 1 = 6 lines.
            lines += maxOf(1, (txt * 10f / (wPt - 16f).coerceAtLeast(20f)).toInt() + 1)
        }
        // The height is the largest of the first row's height, lines*16+16 and 30. Six lines
        // therefore give 112 pt unless the row is taller.
        val hPt = maxOf(t.rows.firstOrNull()?.heightPt ?: 0f, maxOf(lines * 16f + 16f, 30f))
        val w = hu(wPt); val h = hu(hPt)
        val bd = cell0?.borderTop
        // Only the first cell's top border sets the outline. Without it the color is black and the
        // line style below is NONE.
        val lc = if (bd != null) "#%06X".format(bd.color and 0xFFFFFF) else "#000000"
        val lw = if (bd != null) hu(bd.widthPt / 2.835f * 2.835f).coerceAtLeast(12) else 33
        val bg = cell0?.background
        // A background value of 0 counts as no fill and gives white.
        val fill = if (bg != null && bg != 0) "#%06X".format(bg and 0xFFFFFF) else "#FFFFFF"
        // id % 100 keeps zOrder within 0..99 for non-negative ids.
        b.append("""<hp:rect id="${id + 1258900000}" zOrder="${id % 100}" numberingType="PICTURE" textWrap="TOP_AND_BOTTOM" textFlow="BOTH_SIDES" lock="0" dropcapstyle="None" href="" groupLevel="0" instid="${id + 185000000}" ratio="0">""")
        // The rotation center is half the size, using integer division.
        b.append("""<hp:offset x="0" y="0"/><hp:orgSz width="$w" height="$h"/><hp:curSz width="$w" height="$h"/><hp:flip horizontal="0" vertical="0"/><hp:rotationInfo angle="0" centerX="${w / 2}" centerY="${h / 2}" rotateimage="1"/><hp:renderingInfo><hc:transMatrix e1="1" e2="0" e3="0" e4="0" e5="1" e6="0"/><hc:scaMatrix e1="1" e2="0" e3="0" e4="0" e5="1" e6="0"/><hc:rotMatrix e1="1" e2="0" e3="0" e4="0" e5="1" e6="0"/></hp:renderingInfo>""")
        b.append("""<hp:lineShape color="$lc" width="$lw" style="${if (bd == null) "NONE" else "SOLID"}" endCap="FLAT" headStyle="NORMAL" tailStyle="NORMAL" headfill="1" tailfill="1" headSz="MEDIUM_MEDIUM" tailSz="MEDIUM_MEDIUM" outlineStyle="NORMAL" alpha="0"/><hc:fillBrush><hc:winBrush faceColor="$fill" hatchColor="#000000" alpha="0"/></hc:fillBrush><hp:shadow type="NONE" color="#B2B2B2" offsetX="0" offsetY="0" alpha="0"/>""")
        // A null or any other alignment falls back to CENTER.
        val vAl = when (cell0?.verticalAlign) { VAlign.TOP -> "TOP"; VAlign.BOTTOM -> "BOTTOM"; else -> "CENTER" }
        b.append("""<hp:drawText lastWidth="$w" name="" editable="0"><hp:subList id="" textDirection="HORIZONTAL" lineWrap="BREAK" vertAlign="$vAl" linkListIDRef="0" linkListNextIDRef="0" textWidth="0" textHeight="0" hasTextRef="0" hasNumRef="0">""")
        val inner = StringBuilder()
        // Only the first cell's blocks are rendered, and the 16 pt taken off the width matches the
        // allowance in the line estimate above.
        blocksXml(inner, cell0?.blocks ?: emptyList(), sh, wPt - 16f, images, id, nextPid)
        b.append(inner).append("</hp:subList><hp:textMargin left=\"283\" right=\"283\" top=\"283\" bottom=\"283\"/></hp:drawText>")
        // The four corner points trace the w-by-h rectangle clockwise from the origin.
        b.append("""<hc:pt0 x="0" y="0"/><hc:pt1 x="$w" y="0"/><hc:pt2 x="$w" y="$h"/><hc:pt3 x="0" y="$h"/>""")
        b.append("""<hp:sz width="$w" widthRelTo="ABSOLUTE" height="$h" heightRelTo="ABSOLUTE" protect="0"/><hp:pos treatAsChar="1" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="COLUMN" vertAlign="TOP" horzAlign="LEFT" vertOffset="0" horzOffset="0"/><hp:outMargin left="0" right="0" top="0" bottom="0"/><hp:shapeComment>글상자입니다.</hp:shapeComment></hp:rect>""")
        return b.toString()
    }

    private fun linkBegin(url: String, id: Int): String {
        // A leading '#' marks a bookmark target. The '#' is removed from both Command and Path.
        val bm = url.startsWith("#")
        val cmd = (if (bm) url.removePrefix("#") else url)
            .replace("\\", "\\\\").replace(":", "\\:").replace(";", "\\;")
        // Bookmarks are checked first, then mailto: links. Every other target is treated as a URL.
        val cat = when { bm -> "HWPHYPERLINK_TYPE_BOOKMARK"; url.startsWith("mailto:") -> "HWPHYPERLINK_TYPE_EMAIL"; else -> "HWPHYPERLINK_TYPE_URL" }
        return "<hp:ctrl><hp:fieldBegin id=\"$id\" type=\"HYPERLINK\" name=\"\" editable=\"0\" dirty=\"0\" zorder=\"-1\" fieldid=\"${id + 627000000}\">" +
                "<hp:parameters cnt=\"6\" name=\"\"><hp:integerParam name=\"Prop\">0</hp:integerParam>" +
                "<hp:stringParam name=\"Command\">${xmlEsc(cmd)};1;0;0;</hp:stringParam>" +
                "<hp:stringParam name=\"Path\">${xmlEsc(if (bm) url.removePrefix("#") else url)}</hp:stringParam>" +
                "<hp:stringParam name=\"Category\">$cat</hp:stringParam>" +
                "<hp:stringParam name=\"TargetType\">HWPHYPERLINK_TARGET_DOCUMENT_DONTCARE</hp:stringParam>" +
                "<hp:stringParam name=\"DocOpenType\">HWPHYPERLINK_JUMP_NEWTAB</hp:stringParam>" +
                "</hp:parameters></hp:fieldBegin></hp:ctrl>"
    }

    /**
     * Emits a footnote number n in digit form with ')' as its suffix.
     */
    private fun autoNumNote(n: Int) =
        """<hp:ctrl><hp:autoNum num="$n" numType="FOOTNOTE"><hp:autoNumFormat type="DIGIT" userChar="" prefixChar="" suffixChar=")" supscript="0"/></hp:autoNum></hp:ctrl>"""


/*
 * Turns lists of document blocks into HWPX section XML: paragraphs with their text runs, page
 * fields, tabs, line breaks and pictures, plus block images and tables. blocksXml is the shared
 * renderer. headerFooter, footNote and table each open an hp:subList and call it for the blocks
 * they contain, and blocksXml calls table for table blocks, so nested tables recurse through the
 * same path. Every call shares one Shapes instance, which hands out paragraph, style, character,
 * fill and picture ids. Every call also shares a paragraph-id closure that must return a fresh id
 * each time it is called. Table and picture ids are derived from a seed that each level passes
 * down.
 */
// This file shows part 7 of 9 of the HwpxWriter object. This part writes block lists,
// header and footer, footnote and table markup as HWPX XML. Members used here and
// declared in other parts:
//   fun picXml(pic: Shapes.Pic, f: Float, f1: Float, i: Int, place: Place? = null, crop: Crop? = null, border: Border? = null, f2: Float = 0.0f): String
//   private fun autoNumNote(n: Int): String
//   private fun rowH(r: TableRow): Int
//   class Shapes
    /**
     * Appends into b instead of returning a string. Tables and pictures in one call get ids
     * seed*10 + imgSeq, where imgSeq counts only tables and successfully resolved pictures; with
     * seed 7, a table then a picture get 70 and 71.
     */
    private fun blocksXml(
        b: StringBuilder, blocks: List<Block>, st: Shapes, contentW: Float,
        images: ImageProvider, seed: Int, paraIds: () -> Int, noteNo: Int? = null
    ) {
        // Block kinds other than paragraph, table and image are dropped. An empty result becomes
        // one empty paragraph, so every subList written through here holds at least one hp:p.
        val list = blocks.filter { it is Block.Paragraph || it is Block.Table || it is Block.Image }
            .ifEmpty { listOf(Block.Paragraph(emptyList())) }
        var firstPara = true
        var imgSeq = 0
        for (blk in list) {
            // firstPara is cleared after any block kind. The note number therefore goes only on
            // the first block, even when that block is a table or image, and then it sits in the
            // wrapper paragraph's run.
            val marker = if (firstPara && noteNo != null) autoNumNote(noteNo) else ""
            firstPara = false
            when (blk) {
                is Block.Table -> {
                    // A table has no paragraph of its own here, so it is wrapped in a default
                    // paragraph and run, closed by an empty hp:t.
                    b.append("<hp:p id=\"").append(paraIds()).append("\" paraPrIDRef=\"0\" styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">")
                    if (marker.isNotEmpty()) b.append(marker)
                    // The table's subtree gets the same paraIds closure, so ids inside cells keep
                    // counting from the outer sequence.
                    b.append(table(blk, st, contentW, seed * 10 + imgSeq++, images, paraIds))
                    b.append("<hp:t/></hp:run></hp:p>")
                }
                is Block.Image -> {
                    b.append("<hp:p id=\"").append(paraIds()).append("\" paraPrIDRef=\"0\" styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">")
                    if (marker.isNotEmpty()) b.append(marker)
                    // The scale only shrinks, never enlarges. A 600 by 400 pt image in a 450 pt
                    // column gets s = 0.75 and is written as 450 by 300. The coerceAtLeast keeps a
                    // zero width from dividing by zero.
                    val s = minOf(1f, contentW / blk.widthPt.coerceAtLeast(1f))
                    // When no picture is found, the wrapper paragraph is still written empty and
                    // imgSeq does not advance.
                    st.pic(blk.imageId, images)?.let { pic ->
                        b.append(picXml(pic, blk.widthPt * s, blk.heightPt * s, seed * 10 + imgSeq++))
                    }
                    b.append("<hp:t/></hp:run></hp:p>")
                }
                is Block.Paragraph -> {
                    // Both the paragraph-shape id and the style id come from the same paragraph
                    // format.
                    val pid = st.paraId(EDoc.paraFmt(blk.style))
                    val sid = st.styleId(EDoc.paraFmt(blk.style))
                    b.append("<hp:p id=\"").append(paraIds()).append("\" paraPrIDRef=\"").append(pid)
                        .append("\" styleIDRef=\"").append(sid).append("\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\">")
                    // The first text inline's character format styles the note marker run and the
                    // empty-paragraph run. Tabs, breaks, note marks and pictures keep using it
                    // until a text inline replaces it.
                    val firstCf = blk.inlines.filterIsInstance<Inline.Text>().firstOrNull()?.let { EDoc.charFmt(it.style) } ?: CharFmt.DEFAULT
                    var curCid = st.charId(firstCf)
                    if (marker.isNotEmpty()) {
                        b.append("<hp:run charPrIDRef=\"").append(curCid).append("\">").append(marker).append("<hp:t/></hp:run>")
                    }
                    // A paragraph with nothing visible still gets one empty run so it keeps a
                    // character shape. That run is skipped when the marker run already supplied
                    // one.
                    if (blk.inlines.none { (it is Inline.Text && it.text.isNotEmpty()) || it is Inline.Image
                            || it is Inline.Tab || it is Inline.LineBreak || it is Inline.Field || it is Inline.NoteRef }) {
                        if (marker.isEmpty()) b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"/>")
                    } else {
                        for (inl in blk.inlines) when (inl) {
                            is Inline.Text -> {
                                // curCid changes even for empty text, so an empty styled text
                                // still sets the format of the tabs or breaks after it.
                                curCid = st.charId(EDoc.charFmt(inl.style))
                                // The text is escaped before tabs are replaced, so the inserted
                                // hp:tab tags are not escaped themselves.
                                if (inl.text.isNotEmpty()) b.append("<hp:run charPrIDRef=\"").append(curCid)
                                    .append("\"><hp:t>").append(xmlEsc(inl.text).replace("\t", "<hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/>")).append("</hp:t></hp:run>")
                            }
                            is Inline.Field -> {
                                // Any field kind other than PAGE_NUMBER is written as the total
                                // page count.
                                val autoNum = if (inl.kind == FieldKind.PAGE_NUMBER)
                                    "<hp:ctrl><hp:autoNum num=\"1\" numType=\"PAGE\"><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl>"
                                else
                                    "<hp:ctrl><hp:autoNum num=\"1\" numType=\"TOTAL_PAGE\"><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl>"
                                // The field uses its own character id but leaves curCid unchanged
                                // for later tabs and breaks.
                                b.append("<hp:run charPrIDRef=\"").append(st.charId(EDoc.charFmt(inl.style))).append("\">").append(autoNum).append("<hp:t/></hp:run>")
                            }
                            // 각주/미주 마커는 텍스트로 쓴다.
                            is Inline.NoteRef -> {
                                b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"><hp:t>")
                                    .append(xmlEsc(inl.mark)).append("</hp:t></hp:run>")
                            }
                            is Inline.Tab -> b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"><hp:t><hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/></hp:t></hp:run>")
                            is Inline.LineBreak -> b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"><hp:t><hp:lineBreak/></hp:t></hp:run>")
                            is Inline.Image -> {
                                // Uses the same shrink-only scaling as block images, measured
                                // against the width of the enclosing text area.
                                val s = minOf(1f, contentW / inl.widthPt.coerceAtLeast(1f))
                                st.pic(inl.imageId, images)?.let { pic ->
                                    b.append("<hp:run charPrIDRef=\"").append(curCid).append("\">")
                                    b.append(picXml(pic, inl.widthPt * s, inl.heightPt * s, seed * 10 + imgSeq++))
                                    b.append("<hp:t/></hp:run>")
                                }
                            }
                            else -> {}
                        }
                    }
                    b.append("</hp:p>")
                }
                else -> {}
            }
        }
    }

    /** 머리말/꼬리말 컨트롤.
     *  applyPageType: BOTH(양쪽)/EVEN(짝수)/ODD(홀수). */
    private fun headerFooter(meta: SecMeta, doc: EDoc, st: Shapes, items: List<SecMeta.Hf>, ctrlId: () -> Int, paraId: () -> Int): String {
        // Builds one hp:ctrl per item and returns them joined. All items share the page content
        // width as their text width.
        val b = StringBuilder()
        val role = meta.page
        val textW = role.contentWidth
        for (it in items) {
            val tag = if (it.header) "header" else "footer"
            // The apply code 1 maps to EVEN and 2 to ODD; every other value, including 0, gives
            // BOTH.
            val apply = when (it.apply) {
                1 -> "EVEN"
                2 -> "ODD"
                else -> "BOTH"
            }
            // Each item takes one control id, which also seeds its pictures as 90 + cid. textH is
            // the margin minus the header or footer distance, clamped at 0 when the distance is
            // larger; a top margin of 56.7 with a header distance of 42.5 gives 14.2.
            val cid = ctrlId()
            // textHeight 에는 여백에서 머리말/꼬리말 거리를 뺀 높이를 쓴다.
            val textH = (if (it.header) role.marginTop - role.headerDistance
                else role.marginBottom - role.footerDistance).coerceAtLeast(0f)
            b.append("<hp:ctrl><hp:").append(tag).append(" id=\"").append(cid)
                .append("\" applyPageType=\"").append(apply).append("\">")
                .append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"")
                .append(if (it.header) "TOP" else "BOTTOM")
                .append("\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"").append(hu(textW))
                .append("\" textHeight=\"").append(hu(textH))
                .append("\" hasTextRef=\"0\" hasNumRef=\"0\">")
            // No note number is passed, so header and footer paragraphs carry no marker.
            blocksXml(b, it.blocks, st, textW, doc.images, 90 + cid, paraId, null)
            b.append("</hp:subList></hp:").append(tag).append("></hp:ctrl>")
        }
        return b.toString()
    }

    /** 각주(Block 들의 텍스트)를 hp:footNote 로. */
    private fun footNote(doc: EDoc, st: Shapes, mark: String, number: Int, paraId: () -> Int): String {
        val b = StringBuilder()
        // A mark with no entry in doc.notes falls back to an empty list before noteContent handles
        // it.
        val content = noteContent(doc.notes[mark].orEmpty())
        // instId is offset by the note number, so two notes get different values only when their
        // numbers differ.
        b.append("<hp:ctrl><hp:footNote number=\"").append(number).append("\" suffixChar=\"41\" instId=\"")
            .append(1300000000 + number).append("\"><hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"TOP\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
        // 첫 문단 앞에 각주 번호를 붙인다.
        blocksXml(b, content, st, doc.page.contentWidth, doc.images, 500 + number, paraId, noteNo = number)
        b.append("</hp:subList></hp:footNote></hp:ctrl>")
        return b.toString()
    }

    private fun table(t: Block.Table, st: Shapes, maxW: Float, seq: Int, images: ImageProvider, paraId: () -> Int): String {
        // The column count is at least 1, so the equal split below never divides by zero.
        val cols = TableTools.colCount(t).coerceAtLeast(1)
        // Given widths are used only when their count matches the column count. Otherwise maxW is
        // split evenly, so 450 over 3 columns gives 150 each.
        val colWs = if (t.columnWidths.size == cols) t.columnWidths else List(cols) { maxW / cols }
        // The sums run in Long and are then narrowed to Int for the size attributes.
        val tw = colWs.sumOf { hu(it).toLong() }.toInt()
        val th = t.rows.sumOf { rowH(it).toLong() }.toInt()
        val b = StringBuilder()
        // The table id is the seq computed by the caller.
        b.append("<hp:tbl id=\"").append(seq).append("\" zOrder=\"0\" numberingType=\"TABLE\" textWrap=\"TOP_AND_BOTTOM\" textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" pageBreak=\"CELL\" repeatHeader=\"1\" rowCnt=\"").append(t.rows.size)
            .append("\" colCnt=\"").append(cols).append("\" cellSpacing=\"0\" borderFillIDRef=\"3\" noAdjust=\"0\">")
        b.append("<hp:sz width=\"").append(tw).append("\" widthRelTo=\"ABSOLUTE\" height=\"").append(th).append("\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>")
        // 표 가로 정렬은 horzAlign, 왼쪽 들여쓰기는 horzOffset 으로.
        val horzAlign = when (t.align) {
            Align.RIGHT -> "RIGHT"
            Align.CENTER -> "CENTER"
            else -> "LEFT"
        }
        // Alignment picks the anchor side, and the left indent is written as the horizontal
        // offset.
        b.append("<hp:pos treatAsChar=\"0\" affectLSpacing=\"0\" flowWithText=\"1\" allowOverlap=\"0\" holdAnchorAndSO=\"0\" vertRelTo=\"PARA\" horzRelTo=\"COLUMN\" vertAlign=\"TOP\" horzAlign=\"").append(horzAlign)
            .append("\" vertOffset=\"0\" horzOffset=\"").append(hu(t.indentLeft)).append("\"/>")
        b.append("<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/><hp:inMargin left=\"510\" right=\"510\" top=\"141\" bottom=\"141\"/>")
        t.rows.forEachIndexed { r, row ->
            b.append("<hp:tr>")
            rowH(row)
            // Cells are written in column order, whatever order the row lists them in.
            for (cell in row.cells.sortedBy { it.col }) {
                // A span is clipped to the column count. In a 3-column table, a cell at column 1
                // with colSpan 3 sums only columns 1 and 2.
                val w = (cell.col until minOf(cols, cell.col + cell.colSpan)).sumOf { hu(colWs[it]) }
                // Cell height sums the heights of the spanned rows and stops at the last row.
                val h = (r until minOf(t.rows.size, r + cell.rowSpan)).sumOf { rowH(t.rows[it]) }
                val va = when (cell.verticalAlign) {
                    VAlign.BOTTOM -> "BOTTOM"
                    VAlign.CENTER -> "CENTER"
                    else -> "TOP"
                }
                b.append("<hp:tc name=\"\" header=\"").append(if (row.isHeader) 1 else 0)
                    .append("\" hasMargin=\"0\" protect=\"0\" editable=\"0\" dirty=\"0\" borderFillIDRef=\"").append(st.fillId(cell)).append("\">")
                b.append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"").append(va)
                    .append("\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
                // Dividing by 100 brings the width back to the unit used by blocksXml. The 10.2
                // equals the 510 + 510 left and right cell margins divided by 100, and the result
                // is floored at 10. A cell 15000 wide gives 139.8.
                val cellTextW = (w / 100f - 10.2f).coerceAtLeast(10f)
                // Each cell seeds its pictures with seq*100 + r*10 + col, so a cell's ids follow
                // the table's own id.
                blocksXml(b, cell.blocks, st, cellTextW, images, seq * 100 + r * 10 + cell.col, paraId, noteNo = null)
                b.append("</hp:subList>")
                // The cell's address pairs its own column index with the row's position in t.rows.
                b.append("<hp:cellAddr colAddr=\"").append(cell.col).append("\" rowAddr=\"").append(r).append("\"/>")
                    .append("<hp:cellSpan colSpan=\"").append(cell.colSpan).append("\" rowSpan=\"").append(cell.rowSpan).append("\"/>")
                    .append("<hp:cellSz width=\"").append(w).append("\" height=\"").append(h).append("\"/>")
                    .append("<hp:cellMargin left=\"510\" right=\"510\" top=\"141\" bottom=\"141\"/></hp:tc>")
            }
            b.append("</hp:tr>")
        }
        b.append("</hp:tbl>")
        return b.toString()
    }

/*
 * Builds HWPX markup as strings: header border/fill entries, tab items, page border fills,
 * header/footer and page-hiding controls placed before a paragraph, floating picture and shape
 * XML, estimated table row heights, and package manifest entries. Lengths are converted with hu or
 * mm and colours with col. Open click-here and memo fields are tracked in shared Ref holders, and
 * closeSectionFields ends them as soon as the current character format no longer carries the same
 * value.
 */

    /**
     * Gives every language category the same value, e.g. v=3 yields hangul="3" latin="3" …
     * user="3" in the fixed order above.
     */
    private fun langAttrs(v: Any) = langNames.joinToString(" ") { "${it.lowercase()}=\"$v\"" }
    /** Locale 에 매이지 않는 소수점 d자리 서식. */
    private fun fmt(v: Double, d: Int): String = "%.${d}f".format(java.util.Locale.ROOT, v)

    private fun headerSide(side: String, b: Border?): String {
        // A missing side is still written, as NONE with a fixed thin width, so each of the four
        // side elements is always present.
        if (b == null) return "<hh:$side type=\"NONE\" width=\"0.1 mm\" color=\"#000000\"/>"
        return "<hh:$side type=\"SOLID\" width=\"${mm(b.widthPt)}\" color=\"${col(b.color)}\"/>"
    }

    /** 표 셀 테두리·배경 hh:borderFill 을 덧붙인다. */
    private fun cellFill(b: StringBuilder, id: Int, f: CellFill): StringBuilder {
        // Sides go out left, right, top, bottom; a bg of 0 means no background, so the fill brush
        // is omitted.
        b.append("<hh:borderFill id=\"$id\" threeD=\"0\" shadow=\"0\" centerLine=\"NONE\" breakCellSeparateLine=\"0\">")
        b.append("<hh:slash type=\"NONE\" Crooked=\"0\" isCounter=\"0\"/>")
        b.append("<hh:backSlash type=\"NONE\" Crooked=\"0\" isCounter=\"0\"/>")
        b.append(headerSide("leftBorder", f.left)); b.append(headerSide("rightBorder", f.right))
        b.append(headerSide("topBorder", f.top)); b.append(headerSide("bottomBorder", f.bottom))
        b.append("<hh:diagonal type=\"NONE\" width=\"0.1 mm\" color=\"#000000\"/>")
        if (f.bg != 0) b.append("<hc:fillBrush><hc:winBrush faceColor=\"${col(f.bg)}\" hatchColor=\"#999999\" alpha=\"0\"/></hc:fillBrush>")
        b.append("</hh:borderFill>")
        return b
    }

    /**
     * Every alignment other than RIGHT and CENTER falls back to LEFT.
     */
    private fun tabType(a: Align): String = when (a) { Align.RIGHT -> "RIGHT"; Align.CENTER -> "CENTER"; else -> "LEFT" }

    /** 탭 항목 — HwpUnitChar 지원 시 HWPUNIT, 아니면 두 배 값. */
    private fun tabItem(t: TabStop): CharSequence =
        "<hp:switch><hp:case hp:required-namespace=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\"><hh:tabItem pos=\"${hu(t.pos)}\" type=\"${tabType(t.align)}\" leader=\"NONE\" unit=\"HWPUNIT\"/></hp:case><hp:default><hh:tabItem pos=\"${hu(t.pos) * 2}\" type=\"${tabType(t.align)}\" leader=\"NONE\"/></hp:default></hp:switch>"

    /** 쪽 테두리/배경 — BOTH 이고 배경 키가 있으면 배경 자리표시(@@PBG…@@)를 참조한다. */
    private fun pageBorderFill(bgK: Int?, bdId: Int?, type: String): CharSequence {
        // Example: type "BOTH" with bgK=2 gives "@@PBG2@@", a placeholder token rather than a
        // numeric id; other types with a null bdId give "1".
        val ref = if (type == "BOTH" && bgK != null) "@@PBG$bgK@@" else bdId?.toString() ?: "1"
        return "<hp:pageBorderFill type=\"$type\" borderFillIDRef=\"$ref\" textBorder=\"PAPER\" headerInside=\"0\" footerInside=\"0\" fillArea=\"PAPER\"><hp:offset left=\"1417\" right=\"1417\" top=\"1417\" bottom=\"1417\"/></hp:pageBorderFill>"
    }

    /** 문단 앞 머리말·꼬리말 컨트롤과 쪽 감추기 XML. */
    private fun sectionExtras(laterAt: IdentityHashMap<EBlock, SecMeta>, docMeta: SecMeta, doc: EDoc, sh: Shapes, hfId: () -> Int, pid: () -> Int, b: EBlock): String = buildString {
        // Order matters: controls for later-section metadata registered on this exact block
        // (identity lookup) come first, then the block's own header/footer changes, then page
        // hiding.
        val ls = laterAt[b]; if (ls != null) append(headerFooter(ls, doc, sh, ls.laterCtls(), hfId, pid))
        // 머리말/꼬리말 변경, 감추기.
        if (b.hfChanges.isNotEmpty()) append(headerFooter(docMeta, doc, sh, b.hfChanges, hfId, pid))
        // hide is a bit mask: bit 0 header, 1 footer, 2 master page, 3 border, 4 fill, 5 page
        // number; e.g. hide=5 gives hideHeader=1, hideFooter=0, hideMasterPage=1.
        if (b.hide != 0) { val h = b.hide
            append("<hp:ctrl><hp:pageHiding hideHeader=\"${h and 1}\" hideFooter=\"${(h shr 1) and 1}\" hideMasterPage=\"${(h shr 2) and 1}\" hideBorder=\"${(h shr 3) and 1}\" hideFill=\"${(h shr 4) and 1}\" hidePageNum=\"${(h shr 5) and 1}\"/></hp:ctrl>") }
    }

    /** 회전된 그림을 회전 반영 PNG 로 바꿔 (그림, 출력 박스)를 돌려준다. 회전이 없거나 못 바꾸면 null. */
    private fun sectionRotPic(sh: Shapes, im: Block.Image, images: ImageProvider): Pair<Shapes.Pic, Pair<Float, Float>>? {
        // Any multiple of 360, including 0 and -360, counts as unrotated.
        if (im.rotation % 360f == 0f) return null
        // Load errors become null, so the caller falls back to the plain picture path.
        val raw = try { images.load(im.imageId) } catch (e: Exception) { null } ?: return null
        val (png, box) = ShapePaint.rotatedImagePng(im, raw) ?: return null
        // The identity hash gives each Image instance its own name; the loader lambda returns the
        // PNG only for that name.
        val name = "moa-rot-${System.identityHashCode(im)}.png"
        return sh.pic(name) { n: String -> if (n == name) png else null }?.let { it to box }
    }

    private fun closeSectionFields(openClick: Ref.ObjectRef<String?>, b: StringBuilder, openClickId: Int, openMemo: Ref.ObjectRef<String?>, openMemoId: Int, f: CharFmt?) {
        // A null f closes both open fields; each fieldEnd is written once because the holder is
        // reset, and fieldid is offset plus begin id, e.g. id 3 gives 627000003.
        if (openClick.element != null && f?.clickHere != openClick.element) { b.append("<hp:run charPrIDRef=\"0\"><hp:ctrl><hp:fieldEnd beginIDRef=\"$openClickId\" fieldid=\"${627_000_000 + openClickId}\"/></hp:ctrl></hp:run>"); openClick.element = null }
        if (openMemo.element != null && f?.memo != openMemo.element) { b.append("<hp:run charPrIDRef=\"0\"><hp:ctrl><hp:fieldEnd beginIDRef=\"$openMemoId\" fieldid=\"${623_000_000 + openMemoId}\"/></hp:ctrl></hp:run>"); openMemo.element = null }
    }
    /** 떠 있는 개체(그림·도형) XML — 회전된 그림은 회전 반영 비트맵으로 쓴다. */
    private fun sectionFloatXml(sh: Shapes, tblId: () -> Int, pid: () -> Int, o: EObject): String {
        val b = o.block
        // A rotated bitmap's box can exceed the original; place is shifted back by half the growth
        // to keep the centre, e.g. width 100 and box 140 lower dx by 20.
        return when (b) {
            is Block.Image -> (sectionRotPic(sh, b, o.images)?.let { (pic, span) ->
                picXml(pic, span.first, span.second, tblId(), b.place.copy(dx = b.place.dx - (span.first - b.widthPt) / 2, dy = b.place.dy - (span.second - b.heightPt) / 2)) })
                ?: sh.pic(b.imageId, o.images)?.let { picXml(it, b.widthPt, b.heightPt, tblId(), b.place, b.crop, b.border, b.rotation) } ?: ""
            is Block.Shape -> if (b.parts != null) containerXml(b, sh, tblId(), b.place) { pid() } else shapeXml(b, sh, tblId(), b.place) { pid() }
            else -> ""
        }
    }

    /** 표 행 높이(HWPUNIT) — 지정 높이와, 셀의 최대 문단 수·첫 글자 크기로 어림한 높이 중 큰 값. */
    private fun rowH(r: TableRow): Int {
        // Lines are the largest paragraph count in any cell, at least 1; a row with no cells also
        // gives 1.
        val lines = r.cells.maxOfOrNull { c -> c.blocks.count { it is Block.Paragraph }.coerceAtLeast(1) } ?: 1
        val size = r.cells.firstNotNullOfOrNull { c ->
            c.blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.Text>().firstOrNull()?.style?.sizePt
        } ?: 10f
        // Example: first text at 10pt with 2 lines gives 10×1.6×2+4 = 36pt, used if larger than
        // the set height.
        return maxOf(hu(r.heightPt), hu(size * 1.6f * lines + 4f))
    }

    /**
     * The item id doubles as the file name under BinData, with the picture's extension also
     * choosing the media type.
     */
    private fun binDataItem(p: Shapes.Pic): CharSequence =
        "<opf:item id=\"${p.item}\" href=\"BinData/${p.item}.${p.ext}\" media-type=\"${mime(p.ext)}\" isEmbeded=\"1\"/>"

    private fun sectionItem(n: Int): CharSequence =
        "<opf:item id=\"section$n\" href=\"Contents/section$n.xml\" media-type=\"application/xml\"/>"

    /**
     * The idref must match the id written by sectionItem for the same n.
     */
    private fun sectionItemRef(n: Int): CharSequence = "<opf:itemref idref=\"section$n\" linear=\"yes\"/>"

/*
 * Maps the document model onto numbered HWPX records: fonts, character formats, paragraph formats,
 * styles, pictures, page backgrounds and fills each get a stable integer id. Shapes registers the
 * defaults first, then walks the saved blocks in its constructor, so ids exist before any writing
 * begins. Later lookups reuse an existing id or append a new one. Ids are list positions or fixed
 * offsets, so entries must never be removed or reordered.
 */
/**
 * HWPX(OWPML) 작성기.
 */

    /** 모델→HWPX 매핑 레지스트리: 글꼴·글자서식·문단서식·스타일·그림·페이지 배경·채움을 번호로 등록한다. */
    class Shapes(doc: EDoc) {
        val fonts = arrayListOf<String>()
        val chars = arrayListOf<CharFmt>()
        val paras = arrayListOf<ParaFmt>()
        /**
         * Reverse indexes from a format to its position in chars and paras; they stay in step only
         * because entries are added solely through charId and paraId.
         */
        private val ci = HashMap<CharFmt, Int>()
        private val pi = HashMap<ParaFmt, Int>()
        val styleList = LinkedHashMap<String, Int>()   // styleName → 문단서식 id
        val pics      = LinkedHashMap<String, Pic>()   // id → 그림(첨부+크기)
        internal val charts = arrayListOf<DocumentChart.Data>()   // 차트 데이터
        /** 페이지 배경 그림 저장셋. */
        val pageBgs   = arrayListOf<Pic>()

        /** 그림 출처 공급자(저장 시 첨부를 읽는다). */
        var images: ImageProvider = ImageProvider { null }

        /** 채움 → borderFill id. 3 = PLAIN, 새 항목은 4부터. */
        val fills = LinkedHashMap<CellFill, Int>()

        /**
         * The defaults are registered first, so font 0, character format 0 and paragraph format 0
         * are always the defaults; reordering these calls would shift every id.
         */
        init {
            fonts += "함초롬바탕"   // font 0 — 글자서식의 기본 글꼴
            charId(CharFmt.DEFAULT) // CharId 0 = 기본 글자서식
            paraId(ParaFmt.DEFAULT) // ParaId 0 = 기본 문단서식
            // Only paragraphs and table cells are scanned; inside cells only paragraph blocks and
            // their text inlines register formats.
            for (b in doc.savedBlocks()) when (b) {
                is EPara -> {
                    val pf = b.pfmt
                    // Registers endFmt and each run format in their plain form, along with the
                    // paragraph's fill.
                    paraId(pf); paraFill(pf); charId(b.endFmt.plain)
                    b.fmts.forEach { charId(it.plain) }
                }
                is EObject -> when (val blk = b.block) {
                    is Block.Table -> for (row in blk.rows) for (cell in row.cells) {
                        fillId(cell)
                        cell.blocks.filterIsInstance<Block.Paragraph>().forEach { paraId(EDoc.paraFmt(it.style)) }
                        cell.blocks.filterIsInstance<Block.Paragraph>().forEach { p ->
                            p.inlines.filterIsInstance<Inline.Text>().forEach { charId(EDoc.charFmt(it.style)) }
                        }
                    }
                    else -> {}
                }
            }
        }

        fun font(f: CharFmt): Int {
            // A null font falls back to the default name, so it resolves to index 0.
            val name = f.font ?: "함초롬바탕"
            val i = fonts.indexOf(name)
            if (i >= 0) return i
            fonts += name; return fonts.size - 1
        }

        /**
         * Registering a format also registers its font, so a new format with an unseen font
         * appends to both fonts and chars.
         */
        fun charId(f: CharFmt): Int = ci.getOrPut(f) {
            font(f)            // 글꼴 등록 보장
            chars += f
            chars.size - 1
        }

        fun styleId(f: ParaFmt): Int {
            // An empty style with outline 2 becomes "제목 2"; an empty result or the base style name
            // returns 0.
            val name = f.style.ifEmpty { if (f.outline > 0) "제목 ${f.outline}" else "" }
            if (name.isEmpty() || name == "바탕글") return 0
            styleList.getOrPut(name) { paraId(f) }
            // Style ids are 1-based positions in insertion order, and the first format registered
            // under a name is the one it keeps.
            return styleList.keys.indexOf(name) + 1
        }

        // 문단서식 표에서는 쪽 나눔 여부를 구분하지 않는다.
        fun paraId(f: ParaFmt): Int = pi.getOrPut(f.copy(pageBreakBefore = false)) {
            // The stored entry also drops pageBreak, so formats differing only in it share one id.
            paras += f.copy(pageBreakBefore = false)
            paras.size - 1
        }

        /** 그림 id → 참조(item id, 확장자, 바이트, 크기 px). 첨부를 읽을 수 없으면 null. */
        fun pic(id: String, images: ImageProvider): Pic? {
            // Cached by source id, so each attachment is loaded once and keeps one item name.
            pics[id]?.let { return it }
            // A failed or null load returns null without caching, so a later call tries again.
            val data = (try { images.load(id) } catch (e: Exception) { null }) ?: return null
            // Returns -1 past the end, so short data matches no signature and falls through to
            // png.
            fun at(i: Int) = data.getOrNull(i)?.toInt()?.and(0xFF) ?: -1
            val ext = when {
                at(0) == 0xFF && at(1) == 0xD8 -> "jpg"
                at(0) == 0x47 && at(1) == 0x49 -> "gif"
                at(0) == 0x42 && at(1) == 0x4D -> "bmp"
                at(0) == 0xD7 && at(1) == 0xCD -> "wmf"
                at(0) == 0x01 && at(40) == 0x20 && at(41) == 0x45 -> "emf"
                at(0) == 0x49 && at(1) == 0x49 && at(2) == 0x2A ||
                    at(0) == 0x4D && at(1) == 0x4D && at(3) == 0x2A -> "tif"
                else -> "png"
            }
            // When ImageIO cannot decode the bytes, the size is stored as 0 by 0.
            val img = try { ImageIO.read(ByteArrayInputStream(data)) } catch (e: Exception) { null }
            // Item names follow cache size: the third distinct picture becomes image3.
            return Pic("image${pics.size + 1}", ext, data, img?.width ?: 0, img?.height ?: 0)
                .also { pics[id] = it }
        }

        /** 페이지 배경 그림 → pageBgs 안의 번호. 그림을 읽을 수 없으면 null. */
        fun pageBg(id: String, images: ImageProvider): Int? {
            val p = pic(id, images) ?: return null
            // The pic cache returns the same instance for an id, so repeated backgrounds resolve
            // to one index.
            val i = pageBgs.indexOf(p)
            return if (i >= 0) i else { pageBgs += p; pageBgs.size - 1 }
        }

        /** 셀 배경 → borderFill id. 기본 심(PLAIN)=3, 심·채움 있으면 4+ 새 항목 */
        fun fillId(c: TableCell): Int = CellFill(c.background, c.borderLeft, c.borderRight,
            c.borderTop, c.borderBottom).let { k ->
            if (k == PLAIN) 3 else fills.getOrPut(k) { 4 + fills.size }
        }

        /** 문단 심·배경 → borderFill id. 둘 다 없으면 기본(2) */
        fun paraFill(p: ParaFmt): Int {
            if (p.border == 0 && p.shade == 0) return 2
            val b = Border(0.5f, p.border)
            fun s() = if (p.border != 0) b else null
            // Cells and paragraphs share the fills map, so identical keys share an id; the first
            // two new fills get 4 and 5.
            return fills.getOrPut(CellFill(p.shade, s(), s(), s(), s())) { 4 + fills.size }
        }

        /** 작성기가 기록할 그림: item=`image1`.., 확장자, 바이트, 크기(px) */
        class Pic(val item: String, val ext: String, val data: ByteArray, val pw: Int, val ph: Int)
    }

}

private val PLAIN = CellFill(
    bg = 0,
    top = Border(widthPt = 0.34f),
    bottom = Border(widthPt = 0.34f),
    left = Border(widthPt = 0.34f),
    right = Border(widthPt = 0.34f),
)

// Converts points to millimetres, snapped to the nearest standard line width.
private fun mm(pt: Float): String {
    // 2.835 pt per mm; e.g. 0.34 pt gives 0.12 mm and 1 pt gives 0.4 mm.
    val base = pt / 2.835f
    val nice = listOf(0.1f, 0.12f, 0.15f, 0.2f, 0.25f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 1f, 1.5f, 2f, 3f, 4f, 5f)
    val best = nice.minByOrNull { abs(it - base) }!!
    // Whole sizes and 1.5 keep one decimal ("1.0 mm"); the rest drop trailing zeros ("0.12 mm").
    return (if (best == 1f || best == 2f || best == 3f || best == 4f || best == 5f || best == 1.5f)
        String.format(Locale.ROOT, "%.1f", best)
    else
        BigDecimal(best.toString()).stripTrailingZeros().toPlainString()) + " mm"
}

fun noteContent(blocks: List<Block>): List<Block> {
    val p0 = blocks.firstOrNull() as? Block.Paragraph ?: return blocks
    val lead = p0.inlines.firstOrNull() as? Inline.Text
    // A paragraph already led by whitespace stays unchanged; otherwise a space in the first text
    // run's style is prepended.
    if (lead?.text?.firstOrNull()?.isWhitespace() == true) return blocks
    val st = (p0.inlines.filterIsInstance<Inline.Text>().firstOrNull())?.style ?: CharStyle.DEFAULT
    val keep = listOf(p0.copy(inlines = listOf(Inline.Text(" ", st)) + p0.inlines))
    return keep + blocks.drop(1)
}
