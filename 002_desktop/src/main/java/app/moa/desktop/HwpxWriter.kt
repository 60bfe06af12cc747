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
    private var hasMaster = false           // 마스터 본문이 있으면 구역그림으로
    private var linkSeq = 0
    /**
     * Both this counter and usedTrack are reset at the start of every write call.
     */
    private var trackSeq = 0
    private var usedTrack = false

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
                        "<opf:item id=\"${p.item}\" href=\"BinData/${p.item}.${p.ext}\" media-type=\"image/${p.ext}\" isEmbeded=\"1\"/>"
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

}
