/*
 * Exercises EditorView end to end inside a real JFrame. Text goes in through the canvas's key
 * listeners, mouse presses are aimed at layout boxes, and commands such as toggleBold,
 * insertTable, undo, exportPdf and printWith are called directly. Each test then inspects the
 * EDoc, table cells, zoom, exported files or print stream. Events are replayed by calling
 * listeners directly rather than posting them, so the work runs inside edt. Each test makes its
 * own editor, and frame keeps the latest window so close can dispose it.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import app.docviewer.api.ShapeKind
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import java.awt.Component
import java.awt.Container
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.JTextPane
import javax.swing.JViewport
import javax.swing.SwingUtilities
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Drives a shown EditorView the way the keyboard, the mouse and the ribbon do, and reads the EDoc. */
class EditorViewTest {
    private var frame: JFrame? = null

    @AfterEach
    fun close() = SwingUtilities.invokeAndWait { frame?.dispose() }

    /**
     * Runs f on the event dispatch thread and waits for it. The result travels out through r, so a
     * block that returns null fails at r!! and only non-null results fit.
     */
    private fun <T> edt(f: () -> T): T { var r: T? = null; SwingUtilities.invokeAndWait { r = f() }; return r!! }

    private fun editor(doc: EDoc = EDoc()): EditorView = edt {
        EditorView(doc, null, null).also { ed ->
            frame = JFrame().apply { contentPane.add(ed.component); setSize(1100, 900); isVisible = true }
        }
    }

    /**
     * Calls keyTyped on every listener of c directly, one KEY_TYPED event per character, so
     * neither focus nor the event queue is involved; typed events carry VK_UNDEFINED as AWT
     * requires.
     */
    private fun type(c: Component, s: String) = s.forEach { ch ->
        c.keyListeners.forEach { it.keyTyped(KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch)) }
    }

    private fun key(c: Component, code: Int) =
        c.keyListeners.forEach { it.keyPressed(KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)) }

    /**
     * Walks the tree depth first and lists each match before the matches inside it; callers rely
     * on that order, as with the find bar's two MField values.
     */
    private fun <T : Component> find(root: Container, type: Class<T>): List<T> =
        root.components.flatMap { c -> (if (type.isInstance(c)) listOf(type.cast(c)) else emptyList()) + if (c is Container) find(c, type) else emptyList() }

    /** Presses the mouse just inside the top left of block [b]'s box on the first page. */
    private fun click(ed: EditorView, b: Int) {
        val c = ed.canvasComponent
        // Lays the document out afresh to get block b's box in points; first throws if b has no
        // object box.
        val box = Layouter().layout(ed.doc).objs.first { it.block == b }
        val s = 4f / 3f
        // Converts points to pixels at 4/3 with the page centred but at least 28px from the left.
        // For example, a 1000px canvas and a 600pt page give 800px and a 100px margin, and box.x
        // 50 lands at 100 + 77 = 177.
        val x = ((c.width - (ed.doc.page.widthPt * s).toInt()) / 2).coerceAtLeast(28) + ((box.x + 8f) * s).toInt()
        // The first page's top edge is taken as 28px; the 8pt and 6pt offsets keep the press
        // inside the box rather than on its edge.
        val y = 28 + ((box.top + 6f) * s).toInt()
        c.mouseListeners.forEach { it.mousePressed(MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)) }
    }

    private fun text(ed: EditorView, i: Int) = (ed.doc.blocks[i] as EPara).text.toString()

    @Test
    fun typingFormattingTableFindReplaceAndUndoReachTheDocument() {
        val ed = editor()
        edt {
            val c = ed.canvasComponent
            type(c, "Hello world")
            ed.selectAll(); ed.toggleBold(); ed.setAlign(Align.CENTER)
            val p = ed.doc.blocks[0] as EPara
            assertEquals("Hello world", text(ed, 0))
            assertTrue(p.fmts.all { it.bold })
            assertEquals(Align.CENTER, p.pfmt.align)

            // Find bar: query, replacement, "모두 바꾸기"; undo brings the old text back.
            ed.showFind(true)
            val bar = find(ed.component as Container, EditorView.FindBar::class.java).single()
            // Destructuring takes the first two fields in find's order: query, then replacement.
            val (q, r) = find(bar, MField::class.java)
            q.text = "world"; r.text = "there"
            find(bar, MButton::class.java).first { it.text == "모두 바꾸기" }.doClick()
            assertEquals("Hello there", text(ed, 0))
            ed.undo()
            assertEquals("Hello world", text(ed, 0))

            // A 2×2 table after the paragraph; a click in its first cell opens the cell editor.
            key(c, KeyEvent.VK_END)
            // The End key pressed just before put the caret after the text, so the table lands
            // after the paragraph.
            ed.insertTable(2, 2)
            val b = ed.doc.blocks.indexOfFirst { (it as? EObject)?.block is Block.Table }
            click(ed, b)
            val cell = find(c as Container, JTextPane::class.java).single()
            cell.replaceSelection("42")
            // Escape closes the cell editor and writes its text back into the table block, which
            // is why the table is read again afterwards.
            key(cell, KeyEvent.VK_ESCAPE)
            val t = (ed.doc.blocks[b] as EObject).block as Block.Table
            val first = t.rows[0].cells[0].blocks.filterIsInstance<Block.Paragraph>()
                .flatMap { it.inlines }.filterIsInstance<Inline.Text>().joinToString("") { it.text }
            assertEquals("42", first)
        }
    }

    @Test
    fun tabInTheLastCellAddsARowThatUndoTakesAwayAlone() {
        val ed = editor()
        edt {
            ed.insertTable(2, 2)
            val b = ed.doc.blocks.indexOfFirst { (it as? EObject)?.block is Block.Table }
            click(ed, b)
            find(ed.canvasComponent as Container, JTextPane::class.java).single().replaceSelection("42")
            // Tab through the three other cells, then once more in the last one.
            repeat(4) { key(find(ed.canvasComponent as Container, JTextPane::class.java).single(), KeyEvent.VK_TAB) }
            fun table() = (ed.doc.blocks[b] as EObject).block as Block.Table
            // The editor was looked up again for each Tab, so every key reached whichever cell
            // editor was current. Three Tabs went to (0,1), (1,0) and (1,1), and the fourth, in
            // the last cell, added a third row.
            assertEquals(3, table().rows.size)
            assertTrue(ed.dirty)
            // A single undo removes the added row but keeps the 42 typed before it, so the row has
            // its own undo step.
            ed.undo()
            assertEquals(2, table().rows.size)
            assertEquals("42", TableTools.textOf(table().rows[0].cells[0]))
        }
    }

    @Test
    fun aLineBreakInACellSurvivesOpeningAndClosingTheCellEditor() {
        val cell = TableCell(listOf(Block.Paragraph(listOf(Inline.Text("위", CharStyle()), Inline.LineBreak, Inline.Text("아래", CharStyle())))))
        val ed = editor(EDoc(blocks = arrayListOf(EPara(), EObject(Block.Table(listOf(TableRow(listOf(cell))), listOf(100f))) { null }, EPara())))
        edt {
            click(ed, 1)
            key(find(ed.canvasComponent as Container, JTextPane::class.java).single(), KeyEvent.VK_ESCAPE)
            // Opening and closing the editor without typing must hand back an equal cell, line
            // break included, and leave the document clean.
            assertEquals(listOf(cell), ((ed.doc.blocks[1] as EObject).block as Block.Table).rows[0].cells)
            assertFalse(ed.dirty)
        }
    }

    @Test
    fun ctrlWheelOverThePageZoomsWithoutScrolling() {
        val ed = editor()
        edt {
            val c = ed.canvasComponent
            // A wheel rotation of 1 with Ctrl held goes through dispatchEvent, the normal
            // processing path; it must zoom out while the viewport stays at the top.
            c.dispatchEvent(MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1))
            assertTrue(ed.zoomPercent < 100)
            assertEquals(0, (c.parent as JViewport).viewPosition.y)
        }
    }

    @Test
    fun searchablePdfAndPageImagesComeFromTheLaidOutPages(@TempDir dir: File) {
        val ed = editor()
        val pdf = File(dir, "out.pdf")
        edt {
            type(ed.canvasComponent, "Searchable text 123")
            key(ed.canvasComponent, KeyEvent.VK_ENTER)
            type(ed.canvasComponent, "한글 셋째 문단")   // set in the bundled font pack (fonts/)
            ed.exportPdf(pdf)
            ImageIO.write(ed.pageImage(0), "png", File(dir, "p1.png"))
        }
        // Trimming lines and dropping blank ones makes the check independent of PDFTextStripper's
        // spacing, while both paragraphs, Hangul included, must still come out as text.
        PDDocument.load(pdf).use { assertEquals(listOf("Searchable text 123", "한글 셋째 문단"), PDFTextStripper().getText(it).lines().map { l -> l.trim() }.filter { l -> l.isNotEmpty() }) }
        assertEquals(1240, ImageIO.read(File(dir, "p1.png")).width)
    }

    @Test
    fun everyPagePrintsOnPaperOfItsOwnSizeAndOrientation() {
        // B5 landscape, two pages; printed one page a sheet through a PostScript stream service.
        val paras = listOf("첫 쪽", "둘째 쪽").mapIndexed { i, s -> EPara(pfmt = ParaFmt(pageBreakBefore = i > 0)).also { it.insert(0, s, CharFmt.DEFAULT) } }
        // A width of 728.5pt over a height of 515.9pt makes the page landscape, and the second
        // paragraph's pageBreakBefore gives it a page of its own.
        val ed = editor(EDoc(PageSetup(728.5f, 515.9f), ArrayList(paras)))
        val out = ByteArrayOutputStream()
        val ps = PrinterJob.lookupStreamPrintServices("application/postscript").first().getPrintService(out)
        edt { ed.printWith(null, 1, service = ps) }
        val text = out.toString(Charsets.ISO_8859_1)
        // B5 paper, and each of the two pages turned landscape on it.
        assertTrue(text.contains(Regex("/PageSize \\[515\\.9\\d* 728\\.5\\]")), text.take(600))
        assertEquals(2, Regex("(?m)^%%Page: ").findAll(text).count())
        // Counts transformation matrices of the form [0.0 -a b 0.0, a quarter turn, and expects
        // one for each page.
        assertEquals(2, Regex("(?m)^\\[0\\.0 -[\\d.]+ [\\d.]+ 0\\.0 ").findAll(text).count())
    }

    @Test
    fun hanjaTablesCoverEverySyllableWithReadingsAndMeanings() {
        // Frequent candidates first, the rare ones only on request.
        assertEquals(listOf('學', '校'), listOf(Hanja.forSyllable('학').first(), Hanja.forSyllable('교').first()))
        // The rare list is longer than the default one, and 館 already appears in the default list.
        assertTrue(Hanja.forSyllable('관', rare = true).size > Hanja.forSyllable('관').size && '館' in Hanja.forSyllable('관'))
        // Readings give the word back, the first syllable by the initial-sound rule (樂 is read 락).
        assertEquals("학교 도서관 낙원 쾌락", Hanja.toHangul("學校 圖書館 樂園 快樂"))
        assertEquals("학교", Hanja.meaning('校'))
    }

    @Test
    fun ungroupingAResizedGroupScalesItsParts() {
        // Made as a 100×40 box, now shown at 200×20.
        val parts = listOf(Block.Shape.Part(Block.Shape(ShapeKind.RECT, 50f, 20f), 0f, 0f), Block.Shape.Part(Block.Shape(ShapeKind.ELLIPSE, 30f, 40f), 70f, 0f))
        val ed = editor(EDoc(blocks = arrayListOf(EPara(), EObject(Block.Shape(ShapeKind.RECT, 200f, 20f, parts = parts)) { null }, EPara())))
        edt {
            click(ed, 1)
            ed.ungroupShape()
            // After ungrouping, the only objects in the document are the two parts, in their
            // original order.
            val shapes = ed.doc.objects().map { it.block as Block.Shape }
            assertEquals(listOf(ShapeKind.RECT, ShapeKind.ELLIPSE), shapes.map { it.kind })
            // The parts span 100×40 (the ellipse ends at 70 + 30 and is 40 tall) and are shown at
            // 200×20, so x doubles and y halves: the rect becomes 100×10 at 0 and the ellipse
            // 60×20 at dx 140.
            assertEquals(listOf(listOf(100f, 10f, 0f), listOf(60f, 20f, 140f)), shapes.map { listOf(it.widthPt, it.heightPt, it.place.dx) })
        }
    }
}
