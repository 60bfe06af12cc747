/*
 * EditorView is a Swing view that holds an EDoc with its computed layout, a caret/anchor
 * selection, a zoom factor and the current find matches. It provides zoom, the status line,
 * printing, find/replace, the format painter and field insertion. Methods that edit call
 * checkpoint() before they change paragraphs and changed() afterwards. Replacements run search
 * again because the edit shifts offsets. Every print path first calls commitComposition() and then
 * draws laid-out pages with DocPainter.
 */
package app.moa.desktop

import app.docviewer.api.FieldKind
import app.docviewer.api.PageSetup
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.print.PageFormat
import java.awt.print.Pageable
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.File
import javax.print.PrintService
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

class EditorView(initialDoc: EDoc, private var file: File?) : DocView {

    private var doc: EDoc = initialDoc
    private var lay: DocLayout
    private var caret: Pos
    private var anchor: Pos
    private var zoom: Float
    private val gap: Int
    /**
     * untitled is the print job name when file is null. onStatus runs after each zoom change.
     */
    private var untitled: String = "제목없음";  var onStatus: (() -> Unit)? = null;
    private var lastTypeEnd: Pos? = null
    
    private val canvas: JComponent
    private val painter: DocPainter
    private val ruler: Ruler
    private val scroll: JScrollPane
    private val bar: FormatBar
    private val findBar: FindBar
    private val root: JPanel
    private var trackChanges: Boolean
    private var cellEd: CellEd? = null          // 활성 셀 에디터(인플레이스)
    /**
     * Each pair is the start and end Pos of a match inside a single paragraph block. A matchIdx of
     * -1 means no match is selected yet.
     */
    private var matches: List<Pair<Pos, Pos>>
    private var matchIdx: Int
    
    var showMarks = false

        set(v) { field = v; canvas.repaint() }

    var toolbarVisible = false

        set(v) { field = v; bar.isVisible = v; root.revalidate() }

    var rulerVisible = false

        set(v) { field = v; scroll.setColumnHeaderView(if (v) ruler else null); scroll.revalidate() }

    /**
     * Handles 0–7 mirror each other, so 0/4, 1/5 and 2/6 share a cursor. Every other index gets
     * the east resize cursor.
     */
    private fun handleCursor(h: Int): Int = when (h) { 0, 4 -> Cursor.NW_RESIZE_CURSOR; 1, 5 -> Cursor.N_RESIZE_CURSOR; 2, 6 -> Cursor.NE_RESIZE_CURSOR; else -> Cursor.E_RESIZE_CURSOR }

    
    /**
     * Scans back to the first character after a space, or to 0. For "ab cd" with off 4 this gives
     * 3.
     */
    private fun wordStartAt(p: EPara, off: Int): Int { var i = off; while (i > 0 && p.text[i - 1] != ' ') i--; return i }

    /**
     * Scans forward to the next space or to the end. For "ab cd" with off 0 this gives 2.
     */
    private fun wordEndNoSpace(p: EPara, off: Int): Int { var i = off; while (i < p.length && p.text[i] != ' ') i++; return i }

    
    /**
     * Zoom is clamped to 0.3–4.0. The caret follow-up, the cell-editor restart and the status
     * callback are queued so they run after the current event ends.
     */
    private fun setZoom(z: Float) { zoom = z.coerceIn(0.3f, 4.0f); canvas.revalidate(); canvas.repaint(); ruler.revalidate(); ruler.repaint(); SwingUtilities.invokeLater { afterMove(false); if (cellEd != null) restartCellEdit(); onStatus?.invoke() } }
    
    /**
     * Steps in tenths. A zoom of 1.25 rounds to 13, becomes 14 and gives 1.4. Zooming out from 0.3
     * gives 0.2, which setZoom clamps back to 0.3.
     */
    override fun zoomIn() { setZoom(((zoom * 10).roundToInt() + 1) / 10f) }
    override fun zoomOut() { setZoom(((zoom * 10).roundToInt() - 1) / 10f) }
    override fun zoomReset() { setZoom(1f) }
    /**
     * Fits the widest page into the viewport minus both gaps. For example, 1000 − 2·20 = 960, and
     * 960 / 600pt / 1.3333334 ≈ 1.2.
     */
    override fun fitWidth() { val vw = scroll.viewport.width - gap * 2; val pw = lay.pages.maxOfOrNull { it.pg.widthPt } ?: doc.page.widthPt; setZoom(vw / pw / 1.3333334f) }
    override fun getZoomPercent(): Int = (zoom * 100).roundToInt()
    override fun setZoomPercent(p: Int) { setZoom(p / 100f) }
    /**
     * The page is the one under the viewport's vertical centre, or the caret's page when the
     * viewport has no height. It is clamped and shown 1-based. The line is the caret line's index
     * within its page. The character count excludes newlines.
     */
    override fun status(): String { val ln = lay.lineFor(caret); val vr = scroll.viewport.viewRect; val pg = (if (vr.height > 0) pageAtY(vr.y + vr.height / 2) else ln?.page ?: 0).coerceIn(0, (lay.pages.size - 1).coerceAtLeast(0)) + 1; val ln0 = if (ln != null) lay.pages[ln.page].lines.indexOf(ln) + 1 else 1; val chars = countText().count { it != '\n' }; return "${pg} / ${lay.pages.size}쪽   ·   ${ln0}줄 ${caret.offset + 1}칸   ·   글자 ${"%,d".format(chars)}" }

    
    fun setFont(name: String?) { applyChar { it.copy(fontName = name) } }
    fun setHighlight(c: Color?) { applyChar { it.copy(highlight = c) } }
    /**
     * Indent never drops below zero.
     */
    fun indent(d: Float) { applyPara { it.copy(indent = (it.indent + d).coerceAtLeast(0f)) } }

    
    fun printWith(watermark: String?, perSheet: Int, pageNos: List<Int>? = null, copies: Int = 1, collate: Boolean = true, service: PrintService? = null) {
        // If the requested print service is rejected, the job keeps its default service.
        commitComposition(); val job = PrinterJob.getPrinterJob(); job.jobName = file?.name ?: untitled; if (service != null) try { job.printService = service } catch (_: Exception) {}
        // pageNos are 1-based, and numbers out of range are dropped. perSheet becomes 1, 2 or 4,
        // with 3 raised to 4. For 5 pages at 4 per sheet, sheets = (5+3)/4 = 2.
        val all = lay.pages; val pages = if (pageNos != null) pageNos.mapNotNull { p -> all.getOrNull(p - 1) } else all; val n = perSheet.coerceIn(1, 4).let { if (it == 3) 4 else it }; val sheets = (pages.size + n - 1) / n
        // The sheet takes its size from a default PageSetup, and the imageable area covers the
        // whole sheet. Two-up prints landscape.
        val a4 = PageSetup(); val pf = job.defaultPage().apply { paper = Paper().apply { setSize(a4.widthPt.toDouble(), a4.heightPt.toDouble()); setImageableArea(0.0, 0.0, width, height) }; orientation = if (n == 2) PageFormat.LANDSCAPE else PageFormat.PORTRAIT }
        val printable = Printable { g0, f, idx ->
            if (idx >= sheets) return@Printable Printable.NO_SUCH_PAGE
            val g = g0 as Graphics2D
            val sw = f.imageableWidth; val sh = f.imageableHeight
            g.translate(f.imageableX, f.imageableY)
            // Two per sheet gives a 2×1 grid, and four gives 2×2.
            val cols = if (n == 1) 1 else 2; val rows = if (n == 4) 2 else 1
            val cw = sw / cols; val ch = sh / rows
            for (k in 0 until n) {
                val page = pages.getOrNull(idx * n + k) ?: break
                // Scales the page to fit its cell without changing its aspect ratio, then centres
                // it in the cell.
                val s = minOf(cw / page.pg.widthPt, ch / page.pg.heightPt)
                val gg = g.create() as Graphics2D
                gg.translate((k % cols) * cw + (cw - page.pg.widthPt * s) / 2, (k / cols) * ch + (ch - page.pg.heightPt * s) / 2)
                gg.scale(s, s)
                // pageCount is the whole document's page count, even when only some pages print.
                painter.paintPage(gg, doc, page, pageCount = all.size); printWithMark(watermark, gg, page.pg.widthPt.toDouble(), page.pg.heightPt.toDouble())
                if (n > 1) { gg.color = Color(0xD0D4DA); gg.drawRect(0, 0, page.pg.widthPt.toInt(), page.pg.heightPt.toInt()) }
                // Each cell draws on its own copy of the Graphics, so its translate and scale do
                // not carry into the next cell.
                gg.dispose()
            }
            Printable.PAGE_EXISTS
        }
        // With one page per sheet, each page is drawn unscaled using the job's default format, and
        // the custom PageFormat is not used.
        if (n == 1) { val one = Printable { g0, _, idx -> val p = pages.getOrNull(idx) ?: return@Printable Printable.NO_SUCH_PAGE; val g = g0 as Graphics2D; painter.paintPage(g, doc, p, pageCount = all.size); printWithMark(watermark, g, p.pg.widthPt.toDouble(), p.pg.heightPt.toDouble()); Printable.PAGE_EXISTS }
            job.setPageable(object : Pageable { override fun getNumberOfPages(): Int = pages.size; override fun getPageFormat(pageIndex: Int): PageFormat = job.defaultPage(); override fun getPrintable(pageIndex: Int): Printable = one }) } else job.setPrintable(printable, pf)
        // Focus returns to the editor once printing has been handed off.
        PrintUtil.direct(job, root, copies, collate) { focus() }
    }

    fun print() { commitComposition(); Dialogs.printOptions(this) }
    fun printNative() { commitComposition(); val job = PrinterJob.getPrinterJob(); job.jobName = file?.name ?: untitled; val pages = lay.pages
        // This path draws every laid-out page and adds no watermark.
        val pr = Printable { g, _, idx -> if (idx >= pages.size) return@Printable Printable.NO_SUCH_PAGE; painter.paintPage(g as Graphics2D, doc, pages[idx], pageCount = pages.size); Printable.PAGE_EXISTS }
        job.setPageable(object : Pageable { override fun getNumberOfPages(): Int = pages.size; override fun getPageFormat(pageIndex: Int): PageFormat = job.defaultPage(); override fun getPrintable(pageIndex: Int): Printable = pr }); PrintUtil.run(job, root) { focus() } }

    
    /**
     * The find box is prefilled only when the selection stays inside one block.
     */
    fun showFind(replace: Boolean) { findBar.open(replace, if (hasSel && sel().first.block == sel().second.block) doc.plainText(sel().first, sel().second) else null) }
    /**
     * Only paragraph blocks are searched, and case is ignored. The next search starts after each
     * hit, so matches never overlap: "aa" in "aaaa" hits at 0 and 2. The index resets to -1.
     */
    private fun search(q: String) { val res = mutableListOf<Pair<Pos, Pos>>(); if (q.isNotEmpty()) doc.blocks.forEachIndexed { bi, b -> if (b is EPara) { var i = b.text.indexOf(q, 0, true); while (i >= 0) { res.add(Pos(bi, i) to Pos(bi, i + q.length)); i = b.text.indexOf(q, i + q.length.coerceAtLeast(1), true) } } }; matches = res; matchIdx = -1; canvas.repaint() }
    /**
     * The first call picks the first match at or after the caret, or wraps to 0. Later calls step
     * by d with wrap-around: with 3 matches, index 0 and d = -1 give ((-1)%3+3)%3 = 2.
     */
    fun gotoMatch(d: Int) { if (matches.isEmpty()) return; matchIdx = if (matchIdx < 0) matches.indexOfFirst { it.first >= caret }.let { if (it >= 0) it else 0 } else ((matchIdx + d) % matches.size + matches.size) % matches.size; val (a, b) = matches[matchIdx]; anchor = a; caret = b; afterMove(false); canvas.repaint() }
    /**
     * Replaces only when the selection is exactly the current match. Otherwise it just moves to a
     * match. The new text takes the format of the match's first character.
     */
    private fun replaceCurrent(q: String, r: String) { if (!editable()) return; val m = matches.getOrNull(matchIdx) ?: run { gotoMatch(0); return }; val (a, b) = sel(); if (a == m.first && b == m.second) { checkpoint(); val p = doc.para(a.block); val f = p.fmts[a.offset]; p.delete(a.offset, b.offset); p.insert(a.offset, r, f); caret = Pos(a.block, a.offset + r.length); anchor = caret; changed(); search(q); gotoMatch(0) } else gotoMatch(0) }
    /**
     * Works from the last match backwards so earlier offsets in the same paragraph stay valid. One
     * checkpoint covers all replacements, and the return value is the number of matches replaced.
     */
    private fun replaceAll(q: String, r: String): Int { if (!editable() || matches.isEmpty()) return 0; checkpoint(); val n = matches.size; matches.reversed().forEach { (a, b) -> val p = doc.para(a.block); val f = p.fmts[a.offset]; p.delete(a.offset, b.offset); p.insert(a.offset, r, f) }; changed(); search(q); return n }

    /**
     * Clamps the caret block. If that block is not a paragraph, it uses nearestPara(i, true).
     */
    private fun caretBlock(): Int { val i = caret.block.coerceIn(0, doc.blocks.size - 1); return if (doc.blocks[i] is EPara) i else nearestPara(i, true).block }

    /**
     * A non-null painterFmt means the format painter is armed.
     */
    private var painterFmt: CharFmt? = null;  private var painterPara: ParaFmt? = null
    val painterOn: Boolean get() = painterFmt != null
    fun charFmtNow(): CharFmt = currentFmt()
    fun paraFmtNow(): ParaFmt = doc.para(caretBlock()).pfmt
    val hasSelection: Boolean get() = hasSel
    val pageCount: Int get() = lay.pages.size

    /**
     * Draws the mark only on a paragraph's last line, after the line's end, at 80% of its largest
     * text size.
     */
    private fun paintParaMark(g: Graphics2D, ln: LineBox) { if (!ln.lastInPara) return; g.font = Moa.ui(ln.maxSize * 0.8f); g.color = Color(0x9AA6C8); g.drawString("↵", ln.xAt(ln.end) + 1f, ln.baseline) }

    /**
     * Calling this a second time disarms the painter and restores the text cursor.
     */
    fun formatPainter() { if (painterFmt != null) { painterFmt = null; painterPara = null; canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR); return }
        // The paragraph format is captured only when the caret block is a paragraph; otherwise it
        // is null.
        painterFmt = currentFmt(); painterPara = (doc.blocks.getOrNull(caret.block) as? EPara)?.pfmt
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR); focus() }

    /**
     * Does nothing while the document is not editable or a cell editor is open.
     */
    fun insertPageFields(vararg parts: Any) { if (!editable() || cellEd != null) return; commitComposition(); checkpoint()
        var f0 = currentFmt(); if (f0.special) f0 = afterNoteFmt()                     // 각주 안에선 일반 글로
        // With track changes on, inserted text is marked as inserted. It is never marked as
        // deleted.
        f0 = f0.copy(inserted = trackChanges, deleted = false)
        if (trackChanges && hasSel) trackDeleteSelection() else deleteSelection()
        // A FieldKind is inserted as a "#" carrying that field. A String is inserted as literal
        // text. Other argument types are skipped.
        parts.forEach { when (it) { is FieldKind -> insertPlain("#", f0.copy(field = it)); is String -> insertPlain(it, f0) } }
        lastTypeEnd = caret; changed() }
}
