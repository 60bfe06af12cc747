/*
 * Drives MainWindow's shell on the Swing event thread: it opens the start page, new documents,
 * sheets and slides, saved files and a broken PDF, and it routes window keys. Each test gets a
 * visible window that is disposed afterwards. edt runs a block on the event thread and hands back
 * its result or failure. until polls a condition for opens that finish in the background.
 * ribbonShown searches the component tree for a visible Ribbon.
 */
package app.moa.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.JDialog
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The main window as Main builds it once the licence check is behind it. */
class ShellTest {
    /**
     * JUnit builds a new instance for each test method by default, so each test starts with its
     * own window.
     */
    private val w: MainWindow = edt { MainWindow().apply { isVisible = true } }

    /**
     * Disposing on the event thread after each test keeps windows from piling up between tests.
     */
    @AfterEach
    fun close() = edt { w.dispose() }

    /**
     * runCatching keeps a failure thrown on the event thread, and getOrThrow rethrows it on the
     * test thread. r is always set once invokeAndWait returns. This must not be called from the
     * event thread itself.
     */
    private fun <T> edt(f: () -> T): T {
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(f) }
        return r!!.getOrThrow()
    }

    /** Waits for a background open to reach its tab. */
    private fun until(what: () -> Boolean) {
        // The condition is checked on the event thread every 50 ms, and check throws "timed out"
        // after 30 seconds.
        val end = System.currentTimeMillis() + 30_000
        while (!edt(what)) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /**
     * && binds tighter than ||, so the first clause needs a Ribbon that is also showing.
     */
    private fun ribbonShown(c: Component): Boolean =
        c is Ribbon && c.isShowing || c is Container && c.components.any { ribbonShown(it) }

    @Test
    fun homeThenNewDocumentSheetAndSlidesOpenTabsWithRibbons() {
        // The start page shows no ribbon. Each new tab below sets Moa.product to its own kind.
        assertTrue(edt { w.shell.start.component.isShowing && !ribbonShown(w) })
        edt { w.shell.newDocument(null, SaveFormat.HWP) }
        assertEquals("hwp" to true, edt { Moa.product to (w.shell.editor() != null && ribbonShown(w)) })
        edt { w.shell.newSheet("xlsx") }
        assertEquals("sheet" to true, edt { Moa.product to (w.shell.sheet() != null && ribbonShown(w)) })
        edt { w.shell.newSlides("pptx") }
        assertEquals("slide" to true, edt { Moa.product to (w.shell.slides() != null && ribbonShown(w)) })
        edt { w.shell.home() }
        assertTrue(edt { w.shell.start.component.isShowing })
    }

    @Test
    fun savedDocumentWorkbookAndPdfOpenInTheirViews(@TempDir dir: File) {
        // The names hold Hangul, so saving and opening run on non-ASCII paths.
        val hwpx = File(dir, "보고서.hwpx"); val xlsx = File(dir, "표.xlsx"); val pdf = File(dir, "보고서.pdf")
        val text = edt {
            // first throws if no template has exactly this name.
            w.shell.useTemplate(Templates.all.first { it.name == "보고서" })
            val e = w.shell.editor()!!
            // What save() runs once License.canEdit() has passed and the target is chosen.
            assertEquals(emptyList<String>(), LossCheck.doc(e.doc, SaveFormat.HWPX))
            Savers.save(e.doc, hwpx, SaveFormat.HWPX)
            e.exportPdf(pdf)
            // preset places "42" at row 0, column 0, which is the cell read back below.
            xlsx.writeBytes(XlsxWriter.write(SheetView(null).apply { preset(listOf(Triple(0, 0, "42"))) }.sheets))
            e.doc.allText()
        }
        // open is called from the test thread, and its tab appears later, so until waits for the
        // tab's file.
        w.shell.open(hwpx)
        until { w.shell.editor()?.file == hwpx }
        assertEquals(text, edt { w.shell.editor()!!.doc.allText() })
        w.shell.open(xlsx)
        until { w.shell.sheet()?.file == xlsx }
        assertEquals("42", edt { w.shell.sheet()!!.sheets[0].displayText(0, 0) })
        w.shell.open(pdf)
        until { Moa.product == "pdf" }
        assertTrue(edt { w.shell.editor() == null && w.shell.sheet() == null && !ribbonShown(w) })

        // A PDF without a trailer gets the open error's message, and the status line is cleared.
        val bad = File(dir, "bad.pdf").apply { writeText("%PDF-1.4\n1 0 obj\n<<>>\nendobj\n") }
        var shown: String? = null
        // The timer fires on the event thread every 100 ms. It records the title of the first
        // showing dialog and presses its default button, so no person has to close it.
        val t = Timer(100) { Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing }?.let { d -> shown = d.title; (d.rootPane.defaultButton as MButton).doClick() } }
        edt { t.start() }
        w.shell.open(bad)
        until { shown != null && w.shell.status.text.isEmpty() }
        // Stopping the timer keeps it from clicking dialogs in later steps.
        edt { t.stop() }
        assertEquals("PDF를 열지 못했습니다", shown)
    }

    @Test
    fun windowKeysPassTheEditorAndSlideTextAndNoticesReachTheStatusLine() {
        // A synthetic KEY_PRESSED goes straight to the component, with no focus needed.
        fun press(c: Component, code: Int, mods: Int) = edt { c.dispatchEvent(KeyEvent(c, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED)) }
        val ctrl = KeyEvent.CTRL_DOWN_MASK
        // The tabs run document, slides, document, and the last one is active.
        edt { w.shell.newDocument(null, SaveFormat.HWP); w.shell.newSlides("pptx"); w.shell.newDocument(null, SaveFormat.HWP) }
        val ed = edt { w.shell.editor()!! }
        press(ed.canvasComponent, KeyEvent.VK_TAB, ctrl)
        // Ctrl+Tab wraps from the last tab to the first document and types no tab character into
        // ed.
        assertTrue(edt { w.shell.editor() !== ed && w.shell.editor() != null && ed.doc.allText().isEmpty() })
        // nextTab moves to the slides, and the first text pane found there receives the key.
        val pane = edt { w.shell.nextTab(); find(w.shell.slides()!!.component as Container).first() }
        press(pane, KeyEvent.VK_TAB, ctrl)
        assertTrue(edt { w.shell.editor() === ed })
        edt { ed.gotoBookmark("없음") }
        assertEquals("책갈피 ‘없음’이 없어요", edt { w.shell.status.text })
        press(ed.canvasComponent, KeyEvent.VK_H, ctrl or KeyEvent.SHIFT_DOWN_MASK)
        assertTrue(edt { w.shell.start.component.isShowing })
    }

    /**
     * Depth-first, so panes nested at any depth are collected.
     */
    private fun find(c: Container): List<JTextPane> =
        c.components.flatMap { (if (it is JTextPane) listOf(it) else emptyList()) + if (it is Container) find(it) else emptyList() }
}
