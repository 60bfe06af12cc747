/*
 * Hands the job the same Printable for every page and takes the native format from each page's own
 * setting. An out-of-range index falls back to the document page.
 */
package app.moa.desktop

/** 네이티브 인쇄의 페이지별 용지/방향 — 페이지마다 자기 구역 용지(없으면 문서 기본 용지). */
internal class EditorViewPrintNativePageable(
    private val pages: List<PageBox>, private val editorView: EditorView,
    private val job: java.awt.print.PrinterJob, private val printable: java.awt.print.Printable,
) : java.awt.print.Pageable {
    override fun getNumberOfPages() = pages.size
    override fun getPageFormat(i: Int) = editorView.printNativeFormatOf(job, pages.getOrNull(i)?.pg ?: editorView.doc.page)
    override fun getPrintable(i: Int) = printable
}
