/*
 * Hands the spool job one shared Printable and takes each page's format from printWithFormatOf. An
 * out-of-range index falls back to the document page.
 */
package app.moa.desktop

/** 인쇄 스풀용 — 페이지마다 자기 구역 용지/방향(없으면 문서 기본 용지). */
internal class EditorViewPrintWithPageable(
    private val pages: List<PageBox>, private val editorView: EditorView,
    private val job: java.awt.print.PrinterJob, private val one: java.awt.print.Printable,
) : java.awt.print.Pageable {
    override fun getNumberOfPages() = pages.size
    override fun getPageFormat(i: Int) = editorView.printWithFormatOf(job, pages.getOrNull(i)?.pg ?: editorView.doc.page)
    override fun getPrintable(i: Int) = one
}
