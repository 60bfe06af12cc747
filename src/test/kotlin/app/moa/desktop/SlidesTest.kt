/*
 * Checks slide decks: a PPTX write and read back through Loader, undo of adding and deleting
 * slides, slide-show keys and timed advance, and one PDF page per slide. deck() builds the same
 * two slides on each call: a red title slide with notes, and a blue content slide with a text box,
 * a linked ellipse and a fade transition. The values asserted below come from these slides.
 */
package app.moa.desktop

import java.awt.Window
import java.awt.event.KeyEvent
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.swing.JFrame
import javax.swing.JWindow
import javax.swing.SwingUtilities
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SlidesTest {
    /**
     * A new deck on each call keeps one test's changes out of another. The background colours are
     * what the show test reads at pixel (5, 5).
     */
    private fun deck() = Deck(arrayListOf(
        Slide(Slide.Layout.TITLE, "분기 보고", "2025년 1분기", 0xCC0000, "첫 장 메모"),
        Slide(Slide.Layout.CONTENT, "매출", "국내\n해외", 0x0000CC).apply {
            // The four floats are x, y, w and h, as the read-back check confirms with 400, 300,
            // 200, 40.
            shapes += SShape(SShape.Kind.TEXT, 400f, 300f, 200f, 40f, -1, -1, "글상자 내용", 0x222222, 18f, false, 0)
            shapes += SShape(SShape.Kind.ELLIPSE, 100f, 250f, 120f, 80f, 0x3366CC, -1, "원", link = "#1")
            transition = "fade"
        }))

    @Test
    fun pptxWrittenAndReadBackKeepsSlidesTextAndShapes(@TempDir dir: File) {
        // Reopened through Loader, as the app opens a .pptx file.
        var v: SlideView? = null
        // Loader returns a maker, and the view is built on the event thread because it is a Swing
        // component.
        val make = Loader.load(File(dir, "a.pptx").also { it.writeBytes(Pptx.write(deck())) })
        SwingUtilities.invokeAndWait { v = make().view as SlideView }
        val d = v!!.deck
        assertEquals(listOf("분기 보고", "매출"), d.slides.map { it.title })
        assertEquals(listOf("2025년 1분기", "국내\n해외"), d.slides.map { it.body })
        assertEquals(listOf(Slide.Layout.TITLE, Slide.Layout.CONTENT), d.slides.map { it.layout })
        assertEquals("첫 장 메모", d.slides[0].notes)
        val sh = d.slides[1].shapes
        assertEquals(listOf(SShape.Kind.TEXT, SShape.Kind.ELLIPSE), sh.map { it.kind })
        assertEquals(listOf("글상자 내용", "원"), sh.map { it.text })
        assertEquals(listOf(400f, 300f, 200f, 40f), sh[0].let { listOf(it.x, it.y, it.w, it.h) })
        assertEquals(0x3366CC, sh[1].fill); assertEquals("#1", sh[1].link); assertEquals("fade", d.slides[1].transition)
        assertFalse(d.imported)
        // A gradient fill reads as the colour of its first stop.
        val parts = LinkedHashMap<String, ByteArray>()
        // A LinkedHashMap keeps the entry order, so the zip is rebuilt in the same order.
        ZipInputStream(ByteArrayInputStream(Pptx.write(deck()))).use { z -> generateSequence { z.nextEntry }.forEach { parts[it.name] = z.readBytes() } }
        // The ellipse's solid 3366CC fill becomes a gradient with one stop of the same colour.
        parts["ppt/slides/slide2.xml"] = String(parts.getValue("ppt/slides/slide2.xml")).replace("<a:solidFill><a:srgbClr val=\"3366CC\"/></a:solidFill>",
            "<a:gradFill><a:gsLst><a:gs pos=\"0\"><a:srgbClr val=\"3366CC\"/></a:gs></a:gsLst></a:gradFill>").toByteArray()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z -> parts.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
        assertEquals(0x3366CC, Pptx.read(out.toByteArray()).slides[1].shapes[1].fill)
    }

    @Test
    fun aSlideAddedAtTheEndOrTheLastSlideDeletedIsUndone() = SwingUtilities.invokeAndWait {
        val v = SlideView(deck())
        // With the last slide selected, addSlide appends a third slide, and undo removes it.
        v.select(1); v.addSlide(); v.undo()
        assertEquals(listOf("분기 보고", "매출"), v.deck.slides.map { it.title })
        v.select(1); v.deleteSlide()
        assertEquals(1, v.deck.slides.size)
        v.undo()
        assertEquals(2, v.deck.slides.size)
    }

    @Test
    fun slideShowAdvancesOnKeyAndPdfHasOnePagePerSlide(@TempDir dir: File) {
        // The one-element array carries the view out of the event-thread lambda.
        val view = arrayOfNulls<SlideView>(1)
        SwingUtilities.invokeAndWait {
            view[0] = SlideView(deck())
            JFrame().apply { contentPane.add(view[0]!!.component); setSize(900, 600); isVisible = true }
            // The second slide moves on by itself 300 ms after it shows.
            view[0]!!.deck.slides[1].advanceMs = 300
            view[0]!!.slideShow(0)
        }
        // slideShow opens a JWindow whose content pane is the show canvas. first throws if none is
        // visible.
        val win = Window.getWindows().filterIsInstance<JWindow>().first { it.isVisible && it.contentPane is SlideShowCanvas }
        val c = win.contentPane as SlideShowCanvas
        SwingUtilities.invokeAndWait {
            // A fixed size gives snapshot a known area, and pixel (5, 5) falls on the slide
            // background.
            c.setSize(720, 405)
            // 첫 장은 빨간 바탕, 키를 누르면 파란 바탕의 둘째 장
            assertEquals(0xCC0000, c.snapshot()!!.getRGB(5, 5) and 0xFFFFFF)
            c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED))
            assertEquals(0x0000CC, c.snapshot()!!.getRGB(5, 5) and 0xFFFFFF)
            // Home goes back to the first slide, and the second slide's timed advance no longer fires.
            c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED))
        }
        // 700 ms is longer than the 300 ms advance, so a timer still running after Home would have
        // moved off the first slide by now.
        Thread.sleep(700)
        SwingUtilities.invokeAndWait {
            assertEquals(0xCC0000, c.snapshot()!!.getRGB(5, 5) and 0xFFFFFF)
            c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))
            // Escape ends the show and disposes its window.
            assertFalse(win.isDisplayable)
        }
        val pdf = File(dir, "deck.pdf")
        // FULL mode exports after the show has closed, and PDFBox counts the pages, one for each
        // of the two slides.
        view[0]!!.exportPdf(pdf, SlideView.PrintMode.FULL)
        PDDocument.load(pdf).use { assertEquals(2, it.numberOfPages) }
    }
}
