/*
 * A desktop document editor view that keeps an EDoc model, its DocLayout, a caret/anchor selection
 * and a zoom factor, and draws them through DocPainter inside a scroll pane with a ruler. Editing
 * commands follow one pattern: they check editable(), call checkpoint() before changing
 * doc.blocks, then reset caret and anchor and call changed(). Find and replace keeps a list of
 * match ranges plus a current index that gotoMatch moves and the replace methods consume. Printing
 * hands the layout's pages and the same painter to a PrinterJob.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.Point
import java.awt.print.PageFormat
import java.awt.print.Pageable
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDateTime
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.roundToInt

class EditorView(initial: File?) : DocView {
    private var file: File? = null
    private var doc: EDoc
    private var lay: DocLayout
    /**
     * Commands that end without a selection set anchor equal to caret; gotoMatch puts anchor at
     * the start of a match and caret at its end.
     */
    private var caret: Pos
    private var anchor: Pos
    /**
     * Kept within 0.3..4 by setZoom.
     */
    private var zoom: Float = 1.0f
    /**
     * Margin around pages in pixels; fitWidth subtracts it on both sides of the viewport.
     */
    private val gap = 28
    private var untitled = "새 문서"
    override var onStatus: (() -> Unit)? = null

    private val canvas: JComponent
    private val painter: DocPainter
    private val ruler: Ruler
    private val scroll: JScrollPane
    private val bar: FormatBar
    private val findBar: FindBar
    private val root: JPanel

    // 인라인 셀 편집기(편집 중일 때만)
    private var cellEd: CellEd? = null

    /**
     * Case-insensitive match ranges from search. matchIdx is -1 until gotoMatch picks a match
     * after a new search.
     */
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    private var matchIdx = 0

    var showMarks = false
        set(v) {
            field = v; canvas.repaint()
        }
    var toolbarVisible = true
        set(v) {
            field = v; bar.isVisible = v; root.revalidate()
        }
    var rulerVisible = true
        set(v) {
            field = v; scroll.columnHeaderView = if (v) ruler else null; scroll.revalidate()
        }

    // ── 서식 붓(복사) ────────────────────────────────────
    // 붓을 켤 때 붙잡아 둔 서식(꺼져 있으면 null)
    private var painterFmt: CharFmt? = null

    /** off부터 공백 직전까지, 단어 끝 위치. */
    private fun wordEndNoSpace(p: EPara, off: Int): Int {
        // Scans forward until a space or the end of the paragraph. If the character at off is
        // already a space, off itself is returned.
        var i = off; while (i < p.length && p.text[i] != ' ') i++; return i
    }

    private fun setZoom(z: Float) {
        zoom = z.coerceIn(0.3f, 4f)
        canvas.revalidate(); canvas.repaint()
        ruler.revalidate(); ruler.repaint()
        // Deferred so the caret position is recomputed with the new scale and the inline cell
        // editor restarts at its rescaled place.
        SwingUtilities.invokeLater {
            afterMove(false)                // 캐럿 픽셀 위치 재계산(스케일 변경 반영)
            if (cellEd != null) restartCellEdit(); onStatus?.invoke()
        }
    }

    /**
     * Rounds to the nearest tenth and then steps by 0.1, e.g. zoom 1.04 → 10 → 11 → 1.1.
     */
    override fun zoomIn() = setZoom(((zoom * 10).roundToInt() + 1) / 10f)
    override fun zoomOut() = setZoom(((zoom * 10).roundToInt() - 1) / 10f)
    override fun zoomReset() = setZoom(1f)
    override fun fitWidth() {
        val vw = scroll.viewport.width - gap * 2
        val pgW = lay.pages.maxOfOrNull { it.pg.widthPt } ?: doc.page.widthPt
        // 1.3333334 converts points to pixels at 96 dpi. Example: viewport 900, gap 28 → 844 px; a
        // 595 pt page gives 844/595/1.333 ≈ 1.06.
        setZoom(vw / pgW / 1.3333334f)
    }

    override var zoomPercent: Int
        get() = (zoom * 100).roundToInt()
        set(p) {
            setZoom(p / 100f)
        }

    override fun status(): String {
        // Page and line are 1-based and default to 1 when the caret has no line. The character
        // count covers only paragraph blocks, so objects add nothing.
        val ln = lay.lineFor(caret); val p = (ln?.page ?: 0) + 1
        val lines = if (ln != null) lay.pages[ln.page].lines.indexOf(ln) + 1 else 1
        val chars = doc.blocks.sumOf { (it as? EPara)?.length ?: 0 }
        return "${p} / ${lay.pages.size}쪽   ·   ${lines}줄 ${caret.offset + 1}칸   ·   글자 ${
            "%,d".format(chars)
        }"
    }

    /** 선택 영역(없으면 입력 예정 서식)에 글꼴. */
    fun setFont(name: String?) =
        applyChar {
            // Sets faceHint and clears faceFamily at the same time.
            it.copy(
                faceHint = name,
                faceFamily = null
            )
        }

    fun setHighlight(c: Color?) = applyChar { it.copy(bg = c) }

    /** 문단 들이기 조정. d는 현재 들이기에 더할 값. */
    fun indent(d: Float) =
        applyPara {
            // The left indent never goes below zero, e.g. 10 + (-15) → 0. The first-line indent is
            // cleared.
            it.copy(
                indentLeft = (it.indentLeft + d).coerceAtLeast(0f),
                indentFirst = null
            )
        }

    // ── 인쇄: PrinterJob + 기존 DocPainter 재사용 ──────
    fun print() {
        // Pending composed input is committed first so the printed text includes it.
        commitComposition()
        val job = PrinterJob.getPrinterJob()
        job.setJobName(file?.name ?: untitled)
        // lay를 캡처하므로 인쇄 중 레이아웃이 교체돼도 바인딩 시점 페이지 수가 유지된다.
        val pages = lay.pages
        // Ignores the page format it is given and paints from the captured pages. An index past
        // the end returns NO_SUCH_PAGE.
        val printable = Printable { g, _, idx ->
            if (idx >= pages.size) Printable.NO_SUCH_PAGE
            else {
                painter.paintPage(g as Graphics2D, doc, pages[idx], pageCount = pages.size)
                Printable.PAGE_EXISTS
            }
        }
        job.setPageable(object : Pageable {
            override fun getNumberOfPages(): Int = pages.size
            // Every page uses the printer's default page format, not the document's page size.
            override fun getPageFormat(pageIndex: Int): PageFormat = job.defaultPage()
            override fun getPrintable(pageIndex: Int): Printable = printable
        })
        // 취소하면 인쇄하지 않는다.
        if (!job.printDialog()) return
        try {
            job.print()
        } catch (e: Exception) {
            MDialog.info(root, "인쇄하지 못했습니다", e.message ?: "프린터를 확인해 주세요.")
        }
    }

    // ── 찾기/바꾸기 ───────────────────────────────────
    fun showFind(replace: Boolean) {
        // The find bar is pre-filled only when the selection lies inside a single block.
        val seed = if (hasSel && sel().first.block == sel().second.block) {
            val (a, b) = sel();
            doc.plainText(a, b)
        } else null
        findBar.open(replace, seed)
    }

    /** 블록 안에서 q와 일치하는 모든 범위(대소문자 무시). */
    private fun search(q: String) {
        val out = mutableListOf<Pair<Pos, Pos>>()
        // Searches paragraph blocks only, one block at a time, so a match never spans two blocks.
        // The next search starts after the whole match, so matches don't overlap: "aa" in "aaaa"
        // gives offsets 0 and 2.
        if (q.isNotEmpty()) doc.blocks.forEachIndexed { bi, b ->
            if (b is EPara) {
                var i = b.text.indexOf(
                    q,
                    0,
                    ignoreCase = true
                ); while (i >= 0) {
                    out += Pos(bi, i) to Pos(bi, i + q.length); i = b.text.indexOf(q, i + max(1, q.length), true)
                }
            }
        }
        // With -1, the next gotoMatch starts from the first match at or after the caret.
        matches = out; matchIdx = -1
        canvas.repaint()
    }

    fun gotoMatch(d: Int) {
        if (matches.isEmpty()) return
        // Wraps in both directions: 3 matches, index 0, d = -1 → ((-1 % 3) + 3) % 3 = 2.
        matchIdx =
            if (matchIdx < 0) matches.indexOfFirst { it.first >= caret }.let { if (it >= 0) it else 0 }
            else ((matchIdx + d) % matches.size + matches.size) % matches.size
        val m = matches[matchIdx]; anchor = m.first; caret = m.second; afterMove(false)
        canvas.repaint()
    }

    private fun replaceCurrent(q: String, r: String) {
        if (!editable()) return
        // With no current match, or when the selection has moved off it, the call only selects a
        // match. A second call then replaces it.
        val m = matches.getOrNull(matchIdx) ?: run {
            gotoMatch(0); return
        }
        val (a, b) = sel(); if (a != m.first || b != m.second) {
        gotoMatch(0); return
    }  // 현재 선택이 일치 범위면 교체
        checkpoint(); val p = doc.para(a.block)
        // The replacement takes the format of the match's first character.
        val f = p.fmts[a.offset]; p.delete(a.offset, b.offset); p.insert(a.offset, r, f)
        caret = Pos(a.block, a.offset + r.length);
        // Searches again because the offsets have shifted. matchIdx becomes -1, so gotoMatch(0)
        // picks the next match at or after the new caret.
        anchor = caret; changed(); search(q); gotoMatch(0)
    }

    private fun replaceAll(q: String, r: String): Int {
        // One checkpoint covers the whole replace-all.
        if (!editable() || matches.isEmpty()) return 0; checkpoint()
        val n = matches.size
        // 뒤에서부터 치환(앞쪽 오프셋이 그대로 유지)
        for ((a, b) in matches.reversed()) {
            val p = doc.para(a.block)
            val f = p.fmts[a.offset]; p.delete(a.offset, b.offset); p.insert(a.offset, r, f)
        }
        // Returns the number of matches that existed before replacing.
        changed(); search(q); return n
    }

    private fun caretBlock(): Int =
        caret.block.coerceIn(0, doc.blocks.lastIndex).let { if (doc.blocks[it] is EPara) it else nearestPara(it, true).block }

    fun getPainterOn() = painterFmt != null
    fun charFmtNow(): CharFmt = currentFmt()
    fun paraFmtNow(): ParaFmt = doc.para(caretBlock()).pfmt
    fun getHasSelection() = getHasSel()
    fun getPageCount() = lay.pages.size

    // 문단 마지막 줄의 끝에 문단 부호 "↵"를 흐리게 그린다.
    private fun paintParaMark(g: Graphics2D, ln: LineBox) {
        if (!ln.lastInPara) return
        // The mark is drawn at 80% of the line's largest font size, just past the line's last
        // character.
        g.font = Moa.ui(ln.maxSize * 0.8f); g.color = Color(0x9AA6C8)
        g.drawString("↵", ln.xAt(ln.end) + 1f, ln.baseline)
    }

    // 서식 붓: 켜져 있으면 끄고, 꺼져 있으면 현재 글자 서식을 붙잡아 켠다.
    fun formatPainter() {
        if (painterFmt != null) {
            painterFmt = null; canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR); return
        }
        painterFmt = currentFmt(); canvas.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        focus()                             // 붓을 켜면 포커스를 본문으로 돌린다
    }

    // ── 날짜·페이지 나누기 ────────────────────────────────
    fun insertDate(withTime: Boolean) {
        val d = LocalDateTime.now()
        // Month, day and hour have no zero padding; hour and minute are padded to two digits, e.g.
        // "2024. 3. 5. 09:07".
        val s = if (withTime) "%d. %d. %d. %02d:%02d".format(
            d.year,
            d.monthValue,
            d.dayOfMonth,
            d.hour,
            d.minute
        )
        else "%d. %d. %d.".format(d.year, d.monthValue, d.dayOfMonth)
        typeText(s)
    }

    fun pageBreak() {
        if (!editable()) return
        // newParagraph moves the caret into the new paragraph, so caret.block is the paragraph
        // that gets the break.
        newParagraph(); val p = doc.para(caret.block)
        // 새 문단이 새 페이지에서 시작하도록 표시한다.
        p.pfmt = p.pfmt.copy(pageBreakBefore = true)
        p.version++
        changed()
    }

    /** 파일에서 이미지 삽입(PNG·JPG·GIF·BMP). 본문 크기를 넘으면 비례 축소. */
    fun insertImage(f: File) {
        if (!editable()) return
        val bytes = f.readBytes()
        // Both an exception and a null result from ImageIO (an unsupported format) lead to the
        // dialog and stop the insert.
        val bi = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: run {
                MDialog.info(root, "그림을 넣지 못했습니다", "PNG·JPG·GIF·BMP 그림 파일을 골라 주세요.")
                return
            }
        // 0.75 converts 96-dpi pixels to points.
        var w = bi.width * 0.75f;
        var h = bi.height * 0.75f    // px@96 → pt
        val cpg = pgOfBlock(caret.block)
        val maxW = cpg.contentWidth
        // Width is capped first, then height at 80% of the content height, keeping the aspect
        // ratio. Example: 800 px → 600 pt, maxW 450 → h × 0.75, w = 450.
        if (w > maxW) {
            h *= maxW / w; w = maxW
        };
        val maxH = cpg.contentHeight * 0.8f
        if (h > maxH) {
            w *= maxH / h; h = maxH
        }
        // nanoTime keeps keys distinct. The extension comes from imageKind, with png as the
        // fallback.
        val key = "user-${System.nanoTime()}.${imageKind(bytes)?.first ?: "png"}"
        checkpoint()
        // The image source returns the bytes only for this object's own key.
        val obj = EObject(Block.Image(key, w, h, Align.CENTER), { k -> bytes.takeIf { k == key } })
        val at = caret.block + 1
        doc.blocks.add(at, obj)
        // 개체 뒤에 본문 문단이 없으면 빈 문단을 하나 붙인다.
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) {
            doc.blocks.add(
                at + 1,
                EPara(fmt = doc.para(caret.block).pfmt, caretFmt = currentFmt())
            )
        }
        caret = Pos(at + 1, 0); anchor = caret;
        changed()
    }

    /** 표 삽입(캐럿 다음 줄). 가능하면 곧장 첫 셀의 인라인 편집을 시작한다. */
    fun insertTable(rows: Int, cols: Int, header: Boolean = false) {
        if (!editable()) return
        commitComposition();
        checkpoint()
        // The table width is the content width of the caret's page.
        val t = TableTools.empty(rows, cols, pgOfBlock(caret.block).contentWidth, header)
        val obj = EObject(t) { null }
        val at = caret.block + 1
        doc.blocks.add(at, obj)
        // 표 뒤에 본문 문단이 없으면 빈 문단을 하나 붙인다.
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) {
            doc.blocks.add(
                at + 1,
                EPara(fmt = doc.para(caret.block).pfmt, caretFmt = currentFmt())
            )
        }
        caret = Pos(at + 1, 0); anchor = caret
        changed()
        // Runs on a later event, after this one has finished, so the grid lookup sees the inserted
        // table.
        SwingUtilities.invokeLater {
            if (tableGrid(at) != null) startCellEdit(
                CellRef(at, 0, 0)
            ) else editTable(at)
        }  // 격자를 얻지 못하면 대화상자로 편집
    }

    /** block의 표를 편집 대화상자로 수정 */
    fun editTable(block: Int) {
        val obj = doc.blocks.getOrNull(block) as? EObject ?: return
        val t = obj.block as? Block.Table ?: return
        if (!editable()) return
        // A null result means the dialog was closed without changes; checkpoint is only taken
        // after a result exists.
        val r = TableTools.editDialog(root, t, pgOfBlock(block).contentWidth) ?: return
        commitComposition();
        checkpoint()
        if (r is Block.Notice) {
            doc.blocks.removeAt(block)        // Notice가 돌아오면 표를 지운다
            // Keeps the document starting with a paragraph after the table is removed.
            if (doc.blocks.isEmpty() || doc.blocks.first() !is EPara) doc.blocks.add(0, EPara())
            // The index is clamped because removing the table may have made it the past-the-end
            // index.
            caret = nearestPara(block.coerceAtMost(doc.blocks.lastIndex), true); anchor = caret
        } else doc.blocks[block] = EObject(r, obj.images)
            .inherit(doc.blocks[block])
        changed()
    }

    /** 캐럿 부근(±1 문단)의 표 블록 번호 */
    fun nearTable(): Int? =
        listOf(caret.block - 1, caret.block + 1).firstOrNull {
            (doc.blocks.getOrNull(it) as? EObject)?.block is Block.Table
        }

    /** 화면 좌표 pt 아래에 놓인 개체의 블록 번호(없으면 null). */
    private fun objectAt(pt: Point): Int? {
        // Converts the screen y to page points by subtracting the page origin and dividing by the
        // scale. Only the vertical span is tested, so x plays no part.
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        val y = (pt.y - o.y) / scale
        val box = lay.pages[pi].objs.firstOrNull { y >= it.top && y < it.top + it.height }
        return box?.block
    }
}
