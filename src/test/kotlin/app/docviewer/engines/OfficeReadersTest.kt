package app.docviewer.engines

import app.docviewer.api.Block
import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.Inline
import app.docviewer.api.OpenedDocument
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class OfficeReadersTest {
    private fun open(name: String, b: ByteArray): OpenedDocument = DocumentOpener().let { o ->
        ByteArraySource(b).let { o.open(it, o.detect(name, null, it), name, null, CancelToken()) } }

    @Test
    fun docxGivesTextBoldRunAndTable() {
        val bytes = XWPFDocument().use { d ->
            d.createParagraph().apply { createRun().setText("plain "); createRun().apply { setText("bold"); isBold = true; fontSize = 14 } }
            d.createTable(2, 2).apply { getRow(0).getCell(0).text = "a"; getRow(1).getCell(1).text = "d" }
            ByteArrayOutputStream().also { d.write(it) }.toByteArray()
        }
        val blocks = (open("a.docx", bytes) as OpenedDocument.Flow).document.sections.single().blocks
        val runs = (blocks[0] as Block.Paragraph).inlines.filterIsInstance<Inline.Text>()
        assertEquals("plain bold", runs.joinToString("") { it.text })
        assertTrue(runs.last().style.bold && !runs.first().style.bold)
        assertEquals(14f, runs.last().style.sizePt)
        val t = blocks.filterIsInstance<Block.Table>().single()
        fun text(r: Int, c: Int) = ((t.rows[r].cells[c].blocks[0] as Block.Paragraph).inlines.single() as Inline.Text).text
        assertEquals(listOf(2, 2), t.rows.map { it.cells.size })
        assertEquals("a" to "d", text(0, 0) to text(1, 1))
    }

    @Test
    fun psdReadsAsRaster() {
        // 2×2 RGB, 8 bits, raw planes R, G, B: red, green / blue, white.
        val planes = byteArrayOf(-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1)
        val b = ByteBuffer.allocate(26 + 12 + 2 + planes.size)
        b.put("8BPS".toByteArray()).putShort(1).put(ByteArray(6)).putShort(3).putInt(2).putInt(2).putShort(8).putShort(3)
        b.putInt(0).putInt(0).putInt(0).putShort(0).put(planes)
        val img = (open("a.psd", b.array()) as OpenedDocument.Raster).image
        assertEquals(2 to 2, img.width to img.height)
        val px = img.decode(0, 0, 2, 2, 1, CancelToken())
        assertArrayEquals(intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), -1), px.argb)
        assertEquals(1, img.decode(0, 0, 2, 2, 2, CancelToken()).argb.size)
    }
}
