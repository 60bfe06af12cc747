package app.moa.desktop

import app.docviewer.api.PageSetup
import java.awt.print.PageFormat
import java.awt.print.Pageable
import java.awt.print.Printable
import java.awt.print.PrinterJob

/**
 * The document's pages for one [PrinterJob], all drawn by the same [Printable].
 * Each page's format comes from its own page setup, falling back to the document's.
 */
internal class PrintablePageable(
    private val pages: List<PageBox>,
    private val editor: EditorView,
    private val job: PrinterJob,
    private val printable: Printable,
) : Pageable {
    override fun getNumberOfPages() = pages.size
    override fun getPageFormat(i: Int): PageFormat {
        // An index outside the page list falls back to the document's page setup instead of
        // throwing.
        val pg = pages.getOrNull(i)?.pg ?: editor.doc.page
        return editor.printWithFormatOf(job, pg)

    }

    /**
     * One Printable serves every page and is told which page by the index passed to print.
     */
    override fun getPrintable(i: Int) = printable
}
