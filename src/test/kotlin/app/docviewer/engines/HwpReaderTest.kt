package app.docviewer.engines

import app.docviewer.api.Block
import app.docviewer.api.Inline
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker
import kr.dogfoot.hwplib.writer.HWPWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class HwpReaderTest {
    @Test
    fun readsTheTextOfAParagraphWrittenWithHwplib() {
        val f = BlankFileMaker.make()
        f.bodyText.sectionList[0].getParagraph(0).text.addString("안녕하세요 HWP")
        val bytes = ByteArrayOutputStream().also { HWPWriter.toStream(f, it) }.toByteArray()
        val doc = HwpReader.read(bytes)
        val text = doc.sections[0].blocks.filterIsInstance<Block.Paragraph>()
            .flatMap { it.inlines }.filterIsInstance<Inline.Text>().joinToString("") { it.text }
        assertEquals("안녕하세요 HWP", text)
        assertEquals(595.3f, doc.sections[0].page.widthPt, 1f)
    }
}
