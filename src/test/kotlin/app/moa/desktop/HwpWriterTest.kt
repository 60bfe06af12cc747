package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.DocumentFormat
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import kr.dogfoot.hwplib.reader.HWPReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

class HwpWriterTest {
    @TempDir lateinit var dir: File

    @Test
    fun savedHwpReadsBackWithItsParagraphsInHwplibAndTheLoader() {
        val lines = listOf("첫 문단입니다.", "굵은 글\t탭", "")
        val doc = EDoc(blocks = ArrayList(lines.map { s -> EPara().apply { insert(0, s, CharFmt(bold = s.startsWith("굵"), size = 12f)) } }))
        val bytes = Savers.bytes(doc, SaveFormat.HWP)

        val hwp = HWPReader.fromInputStream(bytes.inputStream())
        val read = hwp.bodyText.sectionList[0].paragraphs.map { it.normalString.trimEnd('\r', '\n') }
        assertEquals(lines.map { it.replace("\t", "") }, read) // hwplib leaves tabs out of its plain text

        // Savers.save verifies by reopening; Loader opens the file as the app does.
        val f = File(dir, "a.hwp").also { Savers.save(doc, it, SaveFormat.HWP) }
        var back: EDoc? = null
        val make = Loader.load(f, null)
        SwingUtilities.invokeAndWait { back = (make().view as EditorView).doc }
        val paras = back!!.blocks.filterIsInstance<EPara>()
        assertEquals(lines, paras.map { it.text.toString() })
        assertTrue(paras[1].fmts[0].bold)
        assertEquals(12f, paras[0].fmts[0].size)

        // A file whose extension lies opens by its content; one that no reader knows gets a message.
        val lying = f.copyTo(File(dir, "a.doc"))
        val text = File(dir, "a.txt").apply { writeText("hello") }
        SwingUtilities.invokeAndWait {
            val l = Loader.load(lying)()
            assertEquals(DocumentFormat.HWP to lines, l.format to (l.view as EditorView).doc.blocks.map { (it as EPara).text.toString() })
            assertTrue(Loader.load(text)().view is MessageView)
        }

        // The writer keeps tables, pictures and shapes as placeholder paragraphs, so saving names them.
        assertEquals(emptyList<String>(), LossCheck.doc(doc, SaveFormat.HWP))
        doc.blocks += EObject(Block.Table(listOf(TableRow(listOf(TableCell(emptyList())))), listOf(100f)), doc.images)
        assertEquals(listOf("표·그림·도형"), LossCheck.doc(doc, SaveFormat.HWP))
    }
}
