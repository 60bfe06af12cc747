/*
 * Holds an editable document model (doc), its computed layout (lay), a caret/anchor text selection
 * and separate object and table-cell selection state, and exposes the insert and layout commands
 * that act at the caret. Most commands run the same sequence: return early unless editable(),
 * commit any pending composition, call checkpoint() before the first mutation, change doc.blocks
 * or a paragraph's pfmt, then call changed(). Images and tables go into doc.blocks as EObject
 * entries right after the caret's block, and a paragraph is guaranteed to follow them so the caret
 * can land there. objectAt maps a screen point to page coordinates and hit-tests the laid-out
 * objects.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.PageSetup
import app.docviewer.api.Wrap
import java.awt.BorderLayout
import java.awt.Point
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDateTime
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class EditorView : DocView {
    var doc: EDoc
        private set
    private var lay: DocLayout
    private var file: File?
    private var caret = Pos(0, 0)
    /**
     * Selection runs from anchor to caret; commands that move the caret also assign anchor =
     * caret, which leaves no selection.
     */
    private var anchor = Pos(0, 0)
    private val painter = DocPainter()

    internal var untitled: String = ""

    private var lastTypeEnd: Pos? = null

    private val canvas: JComponent = CanvasComponent(this)
    private val ruler: Ruler = Ruler()
    private val root: JPanel = JPanel(BorderLayout())

    private var trackChanges = false
    /**
     * Block index of the currently selected object, read by selectedChart, replaceChart and set by
     * selectTable.
     */
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null

    init {
        // The document starts as one empty paragraph decoded from DocCodec's JSON and is laid out
        // at once, so doc and lay are set before any command runs.
        doc = EDoc(mutableListOf(EBlock.parse(DocCodec.emptyParaJson())))
        file = null
        lay = Layouter.layout(doc)
    }

    fun insertAutoField(kind: String) {
        if (!editable() || cellEd != null) return
        commitComposition()
        checkpoint()
        // A special current format is swapped for afterNoteFmt(); the result takes the current
        // track-changes flag and always has special cleared.
        val f = currentFmt().let {
            (if (it.special) afterNoteFmt() else it).copy(tracked = trackChanges, special = false)
        }
        // With track changes on and a selection present, the selection is marked as deleted rather
        // than removed.
        if (trackChanges && hasSel) trackDeleteSelection() else deleteSelection()
        insertPlain(autoValue(kind, file, untitled), f.copy(autoField = kind))
        lastTypeEnd = caret
        changed()
    }

    fun insertDate(withTime: Boolean) {
        val now = LocalDateTime.now()
        // Month and day are not zero-padded, while hour and minute always have two digits.
        val s = if (withTime) {
            "%d. %d. %d. %02d:%02d".format(now.year, now.monthValue, now.dayOfMonth, now.hour, now.minute)
        } else {
            "%d. %d. %d.".format(now.year, now.monthValue, now.dayOfMonth)
        }
        typeText(s)
    }

    fun columnBreak() {
        if (!editable()) return
        newParagraph(false)
        val p = doc.para(caret.block)
        p.pfmt = p.pfmt.copy(columnBreak = true)
        p.version++
        changed()
    }

    fun columnSettingBreak(n: Int, parallel: Boolean) {
        if (!editable()) return
        val p0 = doc.para(caretBlock())
        // 문단 머리나 빈 문단이면 새 문단 없이 그 문단에 단 설정을 건다
        if (caret.offset == 0 && p0.length > 0 || p0.length == 0) {
            checkpoint()
            p0.pfmt = p0.pfmt.copy(columnBreak = false, columns = n.coerceIn(1, 4), parallel = parallel)
            p0.version++
            changed()
            return
        }
        // Otherwise the paragraph is split at the caret, and the column setting goes on the new
        // paragraph that now holds the caret.
        newParagraph(false)
        val p = doc.para(caret.block)
        p.pfmt = p.pfmt.copy(columnBreak = false, columns = n.coerceIn(1, 4), parallel = parallel)
        p.version++
        changed()
    }

    fun pageBreak() {
        if (!editable()) return
        newParagraph(false)
        val p = doc.para(caret.block)
        p.pfmt = p.pfmt.copy(pageBreak = true)
        p.version++
        changed()
    }

    fun insertImage(f: File) {
        if (!editable()) return
        insertImageBytes(f.readBytes())
    }

    fun insertLicense(badge: ByteArray, text: String) {
        if (!editable()) return
        insertImageBytes(badge)
        typeText(text)
    }

    internal fun selectedChart(): DocumentChart.Data? =
        selObj?.let { (doc.blocks.getOrNull(it) as? EObject)?.chartData }

    internal fun replaceChart(bytes: ByteArray, data: DocumentChart.Data) {
        if (!editable()) return
        val b = selObj ?: return
        val o = doc.blocks.getOrNull(b) as? EObject ?: return
        val im = o.block as? Block.Image ?: return
        val id = "user-${System.nanoTime()}.png"
        checkpoint()
        val old = o.images
        // The chart gets a fresh id; the new loader returns the new bytes for that id and
        // delegates any other id to the old object's loader.
        doc.blocks[b] = EObject(im.copy(id = id)) { if (it == id) bytes else old.load(it) }
            .also { it.chartData = data }
            .inherit(o)
        changed()
    }

    internal fun insertImageBytes(bytes: ByteArray, chartData: DocumentChart.Data? = null) {
        if (!editable()) return
        commitComposition()
        val img = ImageIO.read(ByteArrayInputStream(bytes)) ?: run {
            MDialog.info(root, "그림을 넣지 못했습니다", "PNG·JPG·GIF·BMP 그림 파일을 골라 주세요.")
            return
        }
        // 픽셀을 포인트로 바꾼 뒤 본문 영역에 맞춰 줄인다
        var w = img.width * 0.75f
        var h = img.height * 0.75f
        val cpg = pgOfBlock(caret.block)
        val maxW = cpg.contentWidth
        if (w > maxW) {
            h *= maxW / w
            w = maxW
        }
        val maxH = cpg.contentHeight * 0.8f
        if (h > maxH) {
            w *= maxH / h
            h = maxH
        }
        // nanoTime makes the id unique per insert; the extension comes from imageKind, with png
        // used when that returns null.
        val id = "user-${System.nanoTime()}.${imageKind(bytes)?.first ?: "png"}"
        checkpoint()
        // The loader serves bytes only for this object's own id and returns null for anything
        // else.
        val obj = EObject(Block.Image(id, w, h, Align.CENTER)) { if (it == id) bytes else null }
            .also { it.chartData = chartData }
        val at = caret.block + 1
        doc.blocks.add(at, obj)
        // Without a following paragraph the caret would have nowhere to go after the object, so
        // one is added with the caret paragraph's pfmt and current format.
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) {
            doc.blocks.add(at + 1, EPara(pfmt = doc.para(caret.block).pfmt, fmt = currentFmt()))
        }
        caret = Pos(at + 1, 0)
        anchor = caret
        changed()
    }

    fun insertTable(rows: Int, cols: Int, header: Boolean = false) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        // fontOverride is shared TableTools state; the finally block resets it even if empty()
        // throws.
        val t = try {
            TableTools.fontOverride = currentFmt().font
            TableTools.empty(rows, cols, pgOfBlock(caret.block).contentWidth, header)
        } finally {
            TableTools.fontOverride = null
        }
        val obj = EObject(t) { null }
        val at = caret.block + 1
        doc.blocks.add(at, obj)
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) {
            doc.blocks.add(at + 1, EPara(pfmt = doc.para(caret.block).pfmt, fmt = currentFmt()))
        }
        caret = Pos(at + 1, 0)
        anchor = caret
        changed()
        // Cell editing starts after the current event finishes; if tableGrid finds no grid for the
        // new block, the table dialog opens instead.
        SwingUtilities.invokeLater {
            if (tableGrid(at) != null) startCellEdit(CellRef(at, 0, 0)) else editTable(at)
        }
    }

    fun editTable(block: Int) {
        val o = doc.blocks.getOrNull(block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        if (!editable()) return
        // A null dialog result returns before checkpoint(), leaving the document untouched.
        val r = TableTools.editDialog(root, t, pgOfBlock(block).contentWidth) ?: return
        commitComposition()
        checkpoint()
        // 대화상자가 Notice를 돌려주면 표를 지운다
        if (r is Block.Notice) {
            doc.blocks.removeAt(block)
            // After removal the first block must be a paragraph, covering the case where the table
            // was the only or first block.
            if (doc.blocks.isEmpty() || doc.blocks.first() !is EPara) {
                doc.blocks.add(0, EPara())
            }
            // The removed index is clamped to the last block before searching for the nearest
            // paragraph.
            caret = nearestPara(block.coerceAtMost(doc.blocks.size - 1), true)
            anchor = caret
        } else {
            doc.blocks[block] = EObject(r, o.images).inherit(doc.blocks[block])
        }
        changed()
    }

    val inCells: Boolean get() = cellEd != null || cellSel != null

    fun selectTable(b: Int) {
        if (tableOf(b) == null) return
        // Selecting a whole table ends any cell edit and drops the cell selection first.
        endCellEdit(true)
        cellSel = null
        selObj = b
        canvas.repaint()
        onStatus?.invoke()
    }

    /**
     * The block just before the caret wins over the one just after it.
     */
    fun nearTable(): Int? =
        listOf(caret.block - 1, caret.block + 1).firstOrNull {
            (doc.blocks.getOrNull(it) as? EObject)?.block is Block.Table
        }

    private fun objectAt(pt: Point): Int? {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        // Screen coordinates become page units by subtracting the page origin and dividing by
        // scale; tol is 3 screen pixels, so at scale 1.5 it is 2 page units.
        val x = (pt.x - o.x) / scale
        val y = (pt.y - o.y) / scale
        val page = lay.pages[pi]
        val tol = 3f / scale

        fun inside(ob: ObjBox): Boolean =
            x >= ob.left - tol && x <= ob.left + ob.width + tol &&
                y >= ob.top - tol && y <= ob.top + ob.height + tol

        // 떠 있는 개체(위에 그려진 것부터) → 줄 안 개체 → 글줄에 걸리지 않는 글 뒤 개체
        page.objs.asReversed().firstOrNull { it.floating && it.wrap != Wrap.BEHIND && inside(it) }
            ?.let { return it.block }
        // Inline objects match on the vertical band alone, since they occupy the full line height.
        page.objs.firstOrNull { !it.floating && y >= it.top && y < it.top + it.height }
            ?.let { return it.block }
        // A behind-text object is picked only where the point is not over a text line, with 2
        // units of slack at each line end.
        page.objs.firstOrNull {
            it.wrap == Wrap.BEHIND && inside(it) && page.lines.none { ln ->
                y >= ln.top && y < ln.top + ln.height &&
                    x >= ln.xs.first() - 2f && x <= ln.xs.last() + 2f
            }
        }?.let { return it.block }
        return null
    }

    fun setPage(p: PageSetup) {
        if (!editable()) return
        checkpoint()
        // A negative index means no section start precedes the caret, so the document-level page
        // setup changes.
        val i = doc.secStartOf(caret.block)
        if (i < 0) {
            doc.page = p
        } else {
            // An EPara's section is changed in place, while an EObject is rebuilt with its chart
            // data, hide flag and header/footer changes carried over.
            when (val b: EBlock = doc.blocks[i]) {
                is EPara -> b.sec = b.sec?.copy(page = p)
                is EObject -> doc.blocks[i] = EObject(b.block, b.images).also {
                    it.chartData = b.chartData
                    it.sec = b.sec?.copy(page = p)
                    it.hide = b.hide
                    it.hfChanges = b.hfChanges
                }
            }
        }
        // Cached header/footer state in the painter is cleared, and the ruler is refreshed because
        // the page geometry it shows may differ.
        painter.clearHf()
        changed()
        ruler.revalidate()
        ruler.repaint()
    }
}
