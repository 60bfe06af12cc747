/*
 * Writes generated DOCX and PSD bytes to temporary files and opens them through Loader as the app
 * does. The DOCX must become an EditorView whose EDoc holds a formatted paragraph and a table
 * object. The PSD must become a RasterView, and its status line and painted pixels are checked.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CancelToken
import app.docviewer.api.Inline
import app.docviewer.engines.PsdReader
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/** DOCX and PSD files opened as the app opens them, through Loader. */
class OfficeReadersTest {
    @TempDir lateinit var dir: File

    /**
     * The file name's extension tells Loader which format to read; the view is built on the event
     * dispatch thread and handed out through v.
     */
    private fun open(name: String, b: ByteArray): DocView {
        var v: DocView? = null
        val make = Loader.load(File(dir, name).also { it.writeBytes(b) })
        SwingUtilities.invokeAndWait { v = make().view }
        return v!!
    }

    @Test
    fun docxGivesTextBoldRunAndTable() {
        val bytes = XWPFDocument().use { d ->
            d.createParagraph().apply { createRun().setText("plain "); createRun().apply { setText("bold"); isBold = true; fontSize = 14 } }
            d.createTable(2, 2).apply { getRow(0).getCell(0).text = "a"; getRow(1).getCell(1).text = "d" }
            ByteArrayOutputStream().also { d.write(it) }.toByteArray()
        }
        val blocks = (open("a.docx", bytes) as EditorView).doc.blocks
        val p = blocks[0] as EPara
        assertEquals("plain bold", p.text.toString())
        // The two runs merge into one EPara, and the first and last fmts entries carry the plain
        // run's format and the bold run's format.
        assertTrue(p.fmts.last().bold && !p.fmts.first().bold)
        assertEquals(14f, p.fmts.last().size)
        val t = blocks.filterIsInstance<EObject>().single().block as Block.Table
        fun text(r: Int, c: Int) = ((t.rows[r].cells[c].blocks[0] as Block.Paragraph).inlines.single() as Inline.Text).text
        assertEquals(listOf(2, 2), t.rows.map { it.cells.size })
        assertEquals("a" to "d", text(0, 0) to text(1, 1))
    }

    @Test
    fun psdReadsAsRaster() {
        // 2×2 RGB, 8 bits, raw planes R, G, B: red, green / blue, white.
        val planes = byteArrayOf(-1, 0, 0, -1, 0, -1, 0, -1, 0, 0, -1, -1)
        val b = ByteBuffer.allocate(26 + 12 + 2 + planes.size)
        // A 26-byte PSD header: signature, version 1, six reserved bytes, 3 channels, height 2,
        // width 2, 8 bits and colour mode 3 (RGB).
        b.put("8BPS".toByteArray()).putShort(1).put(ByteArray(6)).putShort(3).putInt(2).putInt(2).putShort(8).putShort(3)
        // Three zero lengths for empty colour-mode, image-resource and layer sections, then
        // compression 0 for raw data, then the planes.
        b.putInt(0).putInt(0).putInt(0).putShort(0).put(planes)
        val v = open("a.psd", b.array()) as RasterView
        assertEquals("2 × 2px", v.status())
        // The view draws the bitmap centred, 24px from the top: here at (24, 24).
        val img = BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB)
        SwingUtilities.invokeAndWait { (v.component as JScrollPane).viewport.view.apply { setSize(50, 50); paint(img.graphics) } }
        // A 2px image in a 50px view starts at (50 − 2) / 2 = 24; -1 is opaque white.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), -1), listOf(img.getRGB(24, 24), img.getRGB(25, 24), img.getRGB(24, 25), img.getRGB(25, 25)))
        assertEquals(1, PsdReader.read(b.array()).decode(0, 0, 2, 2, 2, CancelToken()).argb.size)
    }
}
