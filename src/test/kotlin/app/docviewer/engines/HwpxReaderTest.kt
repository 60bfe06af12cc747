package app.docviewer.engines

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import app.docviewer.hwp.HwpxPassword
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class HwpxReaderTest {
    private val ns = "xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\" xmlns:hh=\"http://www.hancom.co.kr/hwpml/2011/head\" " +
        "xmlns:hc=\"http://www.hancom.co.kr/hwpml/2011/core\" xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\" xmlns:opf=\"http://www.idpf.org/2007/opf/\""
    private val side = "type=\"SOLID\" width=\"0.12 mm\" color=\"#000000\""

    /** A small package in the shape HwpxWriter writes. */
    private fun hwpx(): ByteArray {
        val parts = linkedMapOf(
            "mimetype" to "application/hwp+zip",
            "Contents/content.hpf" to "<opf:package $ns><opf:manifest><opf:item id=\"header\" href=\"Contents/header.xml\"/>" +
                "<opf:item id=\"image1\" href=\"BinData/image1.png\"/><opf:item id=\"section0\" href=\"Contents/section0.xml\"/></opf:manifest>" +
                "<opf:spine><opf:itemref idref=\"header\"/><opf:itemref idref=\"section0\"/></opf:spine></opf:package>",
            "Contents/header.xml" to "<hh:head $ns><hh:refList><hh:fontfaces><hh:fontface lang=\"HANGUL\"><hh:font id=\"0\" face=\"함초롬바탕\"/>" +
                "<hh:font id=\"1\" face=\"맑은 고딕\"/></hh:fontface></hh:fontfaces><hh:borderFills><hh:borderFill id=\"3\"><hh:leftBorder $side/>" +
                "<hh:rightBorder $side/><hh:topBorder $side/><hh:bottomBorder $side/><hc:fillBrush><hc:winBrush faceColor=\"#FFFF00\"/></hc:fillBrush>" +
                "</hh:borderFill></hh:borderFills><hh:charProperties><hh:charPr id=\"0\" height=\"1000\" textColor=\"#000000\" shadeColor=\"none\">" +
                "<hh:fontRef hangul=\"0\"/></hh:charPr><hh:charPr id=\"1\" height=\"1200\" textColor=\"#FF0000\" shadeColor=\"none\">" +
                "<hh:fontRef hangul=\"1\"/><hh:ratio hangul=\"90\"/><hh:bold/><hh:underline type=\"BOTTOM\"/></hh:charPr></hh:charProperties>" +
                "<hh:paraProperties><hh:paraPr id=\"0\"><hh:align horizontal=\"JUSTIFY\"/></hh:paraPr><hh:paraPr id=\"1\"><hh:align horizontal=\"CENTER\"/>" +
                "<hp:switch><hp:case><hh:margin><hc:left value=\"1000\" unit=\"HWPUNIT\"/></hh:margin></hp:case><hp:default><hh:margin>" +
                "<hc:left value=\"2000\"/></hh:margin></hp:default></hp:switch><hh:lineSpacing type=\"FIXED\" value=\"2000\"/></hh:paraPr></hh:paraProperties>" +
                "<hh:styles><hh:style id=\"0\" name=\"바탕글\"/><hh:style id=\"1\" name=\"개요 2\"/></hh:styles></hh:refList></hh:head>",
            "Contents/section0.xml" to "<hs:sec $ns><hp:p paraPrIDRef=\"0\"><hp:run charPrIDRef=\"0\"><hp:secPr><hp:visibility hideFirstHeader=\"1\"/>" +
                "<hp:pagePr landscape=\"NARROWLY\" width=\"59528\" height=\"84188\"><hp:margin header=\"1417\" footer=\"1417\" left=\"8504\" right=\"8504\" " +
                "top=\"5669\" bottom=\"4252\"/></hp:pagePr></hp:secPr><hp:ctrl><hp:colPr type=\"NEWSPAPER\" colCount=\"2\" sameGap=\"2400\"/></hp:ctrl></hp:run>" +
                "<hp:run charPrIDRef=\"0\"><hp:ctrl><hp:header applyPageType=\"BOTH\"><hp:subList><hp:p><hp:run charPrIDRef=\"0\"><hp:t>머리</hp:t></hp:run>" +
                "</hp:p></hp:subList></hp:header></hp:ctrl></hp:run><hp:run charPrIDRef=\"0\"><hp:t>안녕<hp:tab/></hp:t></hp:run>" +
                "<hp:run charPrIDRef=\"1\"><hp:t>세계</hp:t><hp:ctrl><hp:footNote number=\"1\"><hp:subList><hp:p><hp:run charPrIDRef=\"0\"><hp:t> 주석</hp:t>" +
                "</hp:run></hp:p></hp:subList></hp:footNote></hp:ctrl><hp:t/></hp:run></hp:p>" +
                "<hp:p paraPrIDRef=\"1\" styleIDRef=\"1\" pageBreak=\"1\"><hp:run charPrIDRef=\"1\"/></hp:p>" +
                "<hp:p paraPrIDRef=\"0\"><hp:run charPrIDRef=\"0\"><hp:tbl colCnt=\"2\"><hp:pos horzAlign=\"CENTER\"/><hp:tr>" +
                "<hp:tc borderFillIDRef=\"3\"><hp:subList vertAlign=\"CENTER\"><hp:p><hp:run charPrIDRef=\"0\"><hp:t>가</hp:t></hp:run></hp:p></hp:subList>" +
                "<hp:cellAddr colAddr=\"0\" rowAddr=\"0\"/><hp:cellSpan colSpan=\"1\" rowSpan=\"1\"/><hp:cellSz width=\"10000\" height=\"2000\"/></hp:tc>" +
                "<hp:tc borderFillIDRef=\"3\"><hp:subList><hp:p><hp:run charPrIDRef=\"0\"><hp:t>나</hp:t></hp:run></hp:p></hp:subList>" +
                "<hp:cellAddr colAddr=\"1\" rowAddr=\"0\"/><hp:cellSpan colSpan=\"1\" rowSpan=\"1\"/><hp:cellSz width=\"20000\" height=\"2000\"/></hp:tc>" +
                "</hp:tr></hp:tbl><hp:t/></hp:run></hp:p>" +
                "<hp:p paraPrIDRef=\"1\"><hp:run charPrIDRef=\"0\"><hp:pic textWrap=\"TOP_AND_BOTTOM\"><hp:sz width=\"4000\" height=\"3000\"/>" +
                "<hp:pos treatAsChar=\"1\"/><hc:img binaryItemIDRef=\"image1\"/></hp:pic><hp:t/></hp:run></hp:p></hs:sec>",
        )
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            parts.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() }
            z.putNextEntry(ZipEntry("BinData/image1.png")); z.write(byteArrayOf(1, 2, 3)); z.closeEntry()
        }
        return out.toByteArray()
    }

    private fun open(data: ByteArray, pw: String? = null): OpenedDocument.Flow {
        val o = DocumentOpener(); val src = ByteArraySource(data)
        val det = o.detect("a.hwpx", null, src)
        assertEquals(DocumentFormat.HWPX, det.format)
        return o.open(src, det, "a.hwpx", pw?.toCharArray(), CancelToken()) as OpenedDocument.Flow
    }

    @Test
    fun readsTextFormatsTablesPicturesAndSectionSetup() {
        val doc = open(hwpx()).document
        val s = doc.sections.single()
        assertEquals(listOf(841.88f, 595.28f, 70.86f, 56.69f, 2, 24f), listOf(s.page.widthPt, s.page.heightPt, s.page.marginTop, s.page.marginBottom, s.page.columns, s.page.columnGap))
        assertEquals("머리", ((s.header.single() as Block.Paragraph).inlines.single() as Inline.Text).text)
        assertEquals(emptyList<Block>(), s.headerFirst)
        val p0 = s.blocks[0] as Block.Paragraph
        assertEquals("안녕", (p0.inlines[0] as Inline.Text).text)
        assertEquals(Inline.Tab, p0.inlines[1])
        val w = (p0.inlines[2] as Inline.Text)
        assertEquals(listOf("세계", true, true, 12f, 0xFFFF0000.toInt(), "맑은 고딕", 90), listOf(w.text, w.style.bold, w.style.underline, w.style.sizePt, w.style.color, w.style.fontFamily, w.style.widthPercent))
        assertEquals(Inline.NoteRef("1", w.style), p0.inlines[3])
        assertEquals("1", s.notes.single().first)
        val p1 = s.blocks[1] as Block.Paragraph
        assertEquals(listOf(Align.CENTER, 10f, 20f, "개요 2", 2, true), listOf(p1.style.align, p1.style.indentLeft, p1.style.lineSpacing.value, p1.style.styleName, p1.style.outline, p1.style.pageBreakBefore))
        assertEquals(12f, (p1.inlines.single() as Inline.Text).style.sizePt)
        val t = s.blocks[2] as Block.Table
        assertEquals(listOf(listOf(100f, 200f), Align.CENTER, 0xFFFFFF00.toInt(), 0.3402f), listOf(t.columnWidths, t.align, t.rows[0].cells[0].background, t.rows[0].cells[0].borderTop!!.widthPt))
        assertEquals("나", ((t.rows[0].cells[1].blocks.single() as Block.Paragraph).inlines.single() as Inline.Text).text)
        val im = s.blocks[3] as Block.Image
        assertEquals(listOf("image1", 40f, 30f, Align.CENTER), listOf(im.imageId, im.widthPt, im.heightPt, im.align))
        assertEquals(3, doc.images.load("image1")!!.size)
    }

    @Test
    fun passwordProtectedPackageNeedsTheRightPassword() {
        val locked = HwpxPassword.protect(hwpx(), "비밀1234".toCharArray())
        assertThrows(DocError.PasswordRequired::class.java) { open(locked) }
        assertThrows(DocError.WrongPassword::class.java) { open(locked, "틀림") }
        assertEquals("안녕", ((open(locked, "비밀1234").document.sections[0].blocks[0] as Block.Paragraph).inlines[0] as Inline.Text).text)
    }

    @Test
    fun detectsBySignatureThenExtension() {
        fun det(name: String, b: ByteArray) = DocumentOpener().detect(name, null, ByteArraySource(b)).format
        val hwp = javaClass.getResourceAsStream("/templates/blank.hwp")!!.readBytes()
        assertEquals(DocumentFormat.HWP, det("x.doc", hwp))
        assertEquals(DocumentFormat.PDF, det("x.bin", "%PDF-1.7".toByteArray()))
        assertEquals(DocumentFormat.AI, det("x.ai", "%PDF-1.5".toByteArray()))
        assertEquals(DocumentFormat.PSD, det("x", "8BPS\u0000\u0001".toByteArray()))
        assertEquals(DocumentFormat.CSV, det("x.csv", "a,b".toByteArray()))
        assertThrows(DocError::class.java) { det("x.txt", "hello".toByteArray()) }
        assertEquals(true, DocumentOpener().open(ByteArraySource(hwp), Detection(DocumentFormat.HWP), "x.hwp", null, CancelToken()) is OpenedDocument.Flow)
        assertThrows(DocError::class.java) { DocumentOpener().open(ByteArraySource(hwp), Detection(DocumentFormat.AI), "x.ai", null, CancelToken()) }
    }
}
