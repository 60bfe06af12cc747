package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import app.docviewer.engines.DocumentOpener
import kr.dogfoot.hwplib.reader.HWPReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HwpWriterTest {
    @Test
    fun savedHwpReadsBackWithItsParagraphsInHwplibAndTheOpener() {
        val lines = listOf("첫 문단입니다.", "굵은 글\t탭", "")
        val doc = EDoc(blocks = ArrayList(lines.map { s -> EPara().apply { insert(0, s, CharFmt(bold = s.startsWith("굵"), size = 12f)) } }))
        val bytes = HwpWriter.write(doc)

        val hwp = HWPReader.fromInputStream(bytes.inputStream())
        val read = hwp.bodyText.sectionList[0].paragraphs.map { it.normalString.trimEnd('\r', '\n') }
        assertEquals(lines.map { it.replace("\t", "") }, read) // hwplib leaves tabs out of its plain text

        val opener = DocumentOpener()
        val src = ByteArraySource(bytes)
        val flow = (opener.open(src, opener.detect("a.hwp", null, src), "a.hwp", null, CancelToken()) as OpenedDocument.Flow).document
        val paras = flow.sections[0].blocks.filterIsInstance<Block.Paragraph>()
        assertEquals(lines, paras.map { p -> p.inlines.joinToString("") { if (it is Inline.Text) it.text else if (it == Inline.Tab) "\t" else "" } })
        assertTrue((paras[1].inlines[0] as Inline.Text).style.bold)
        assertEquals(12f, (paras[0].inlines[0] as Inline.Text).style.sizePt)
    }
}
