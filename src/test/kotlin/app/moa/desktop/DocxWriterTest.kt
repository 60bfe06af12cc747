/*
 * Builds an EDoc with a bold 16pt centred heading, two plain paragraphs and a one-row table block,
 * then saves it as DOCX through Savers. The file is read back twice: once with Apache POI to check
 * paragraph text, bold, alignment and cell text, and once through Loader to compare the editor's
 * own text. The same document is then saved as MOAW, which only has to get past the save step's
 * reopen check.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import java.io.File
import javax.swing.SwingUtilities
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DocxWriterTest {
    @Test
    fun docxSavedThroughSaversKeepsParagraphsBoldAlignmentAndTable(@TempDir dir: File) {
        val doc = EDoc()
        doc.para(0).insert(0, "제목", CharFmt(size = 16f, bold = true))
        doc.para(0).pfmt = ParaFmt(align = Align.CENTER)
        doc.blocks += EPara().apply { insert(0, "본문 문단", CharFmt.DEFAULT) }
        fun cell(s: String, c: Int) = TableCell(listOf(Block.Paragraph(listOf(Inline.Text(s, CharStyle())))), c)
        doc.blocks += EObject(Block.Table(listOf(TableRow(listOf(cell("가", 0), cell("나", 1)))), listOf(100f, 100f)), ImageProvider { null })
        doc.blocks += EPara().apply { insert(0, "끝", CharFmt.DEFAULT) }
        // save reopens the bytes through the engine (Savers.verify) before it writes the file.
        val file = File(dir, "t.docx")
        Savers.save(doc, file, SaveFormat.DOCX)
        // POI's paragraphs list holds body paragraphs only, so the table's cell text appears in
        // x.tables and not among the three paragraph texts.
        file.inputStream().use { XWPFDocument(it) }.use { x ->
            assertEquals(listOf("제목", "본문 문단", "끝"), x.paragraphs.map { it.text })
            assertTrue(x.paragraphs[0].runs[0].isBold)
            assertEquals(ParagraphAlignment.CENTER, x.paragraphs[0].alignment)
            assertEquals(listOf("가", "나"), x.tables.single().getRow(0).tableCells.map { it.text })
        }
        val make = Loader.load(file)
        var back: EDoc? = null
        // Loader.load hands back a factory, and the view it builds is a Swing component, so it is
        // made on the event dispatch thread.
        SwingUtilities.invokeAndWait { back = (make().view as EditorView).doc }
        assertEquals(doc.allText(), back!!.allText())
        // A moaw file wraps the same DOCX bytes; save's reopen check passes through the wrapper.
        Savers.save(doc, File(dir, "t.moaw"), SaveFormat.MOAW)
    }
}
