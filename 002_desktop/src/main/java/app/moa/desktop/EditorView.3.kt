/*
 * Keeps a document model, its page layout, and a caret with an anchor for the selection, then maps
 * between canvas pixels and document positions. Page tops from geom() and the scale turn points
 * into page units: hit() picks a page and line, and pageOrigin() turns line geometry back into
 * pixels for painting and for the caret rectangle. Every edit must be followed by changed(), which
 * lays the document out again, clamps positions, marks the document dirty and calls afterMove().
 * The password dialog stores a copy of the typed characters and wipes the typed arrays.
 */
package app.moa.desktop

import app.docviewer.api.PageSetup
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.io.Serializable
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 문서 편집기.
 */
class EditorView(private var onDirty: (() -> Unit)? = null) : DocView {

    private var doc = newHwpxDoc()
    private val layouter = Layouter(doc)
    /**
     * The layout is rebuilt only in changed(), so line and page lookups read the state from the
     * last call.
     */
    private var lay = layouter.layout(doc)
    private var caret = Pos(0, 0)
    /**
     * The fixed end of the selection; when it equals caret there is no selection.
     */
    private var anchor = caret
    /**
     * It survives a move only when afterMove gets keepGoal = true; any other move sets it back to
     * null.
     */
    private var goalX: Float? = null
    private var typingFmt: CharFmt? = null
    /**
     * Holds the block, the start offset and the length of the text being composed; (2, 5, 3)
     * underlines offsets 5 to 8 of block 2.
     */
    private var comp: Triple<Int, Int, Int>? = null
    private val gap: Int
    private var dirty = false
    private var preferFormat: SaveFormat? = null

    private val canvas: JComponent
    private val bar: FormatBar
    private val root: JPanel
    private var caretOn = true
    /**
     * Top y of each page, in ascending order; pageAtY binary-searches it.
     */
    private var pageTops = intArrayOf()

    internal var documentPassword: CharArray? = null

    var trackChanges: Boolean = false
        set(v) {
            // Setting the value also shows a message and refreshes the status.
            field = v
            onMessage?.invoke(
                if (v) "변경 추적을 켰어요 — 넣은 글은 파랑 밑줄, 지운 글은 빨강 줄로 남아요"
                else "변경 추적을 껐어요"
            )
            onStatus?.invoke()
        }

    /**
     * Centres the page horizontally but never less than gap from the left edge; with a canvas of
     * 1000 and pw 800, x is 100.
     */
    private fun pageOrigin(i: Int): Point {
        geom()
        val pw = (pgAt(i).widthPt * scale).toInt()
        return Point(((canvas.width - pw) / 2).coerceAtLeast(gap), pageTops.getOrElse(i) { gap })
    }

    private fun pageAtY(y: Int): Int {
        geom()
        if (pageTops.isEmpty()) return 0
        var lo = 0; var hi = pageTops.size - 1
        // Finds the last page whose top is at or above y, rounding the midpoint up so that lo
        // always advances. With tops [10, 900, 1800] and y = 1000 the result is 1; a y above every
        // top gives 0.
        while (lo < hi) { val m = (lo + hi + 1) / 2; if (pageTops[m] <= y) lo = m else hi = m - 1 }
        return lo
    }

    private fun pgOfBlock(b: Int) = doc.pageOf(b)
    val curPageSetup: PageSetup get() = pgOfBlock(caret.block)

    private fun paintMarks(g: Graphics2D, ln: LineBox, selA: Pos, selB: Pos) {
        val p = doc.blocks[ln.block] as EPara
        // Search hits are painted first, so the selection colour is drawn over them; the current
        // match gets the darker colour.
        matches.forEachIndexed { i, (a, b) ->
            if (a.block != ln.block) return@forEachIndexed
            val s = a.offset.coerceIn(ln.start, ln.end); val e = b.offset.coerceIn(ln.start, ln.end)
            if (e > s) { g.color = if (i == matchIdx) Color(0xFFC46B) else Color(0xFFEFA6)
                g.fill(Rectangle2D.Float(ln.xAt(s), ln.top, ln.xAt(e) - ln.xAt(s), ln.height)) }
        }
        if (selA == selB) return
        // Clips the selection to this line and skips the line when the selection ends before it or
        // starts after it.
        val a = if (selA.block < ln.block) ln.start else if (selA.block == ln.block) selA.offset.coerceIn(ln.start, ln.end) else return
        val b = if (selB.block > ln.block) ln.end else if (selB.block == ln.block) selB.offset.coerceIn(ln.start, ln.end) else return
        if (a > b) return
        val x1 = ln.xAt(a)
        var x2 = ln.xAt(b)
        // When the selection continues into the next paragraph, the highlight reaches past the
        // line end so the paragraph break reads as selected.
        if (ln.lastInPara && selB.block > ln.block) x2 += ln.maxSize * 0.4f
        if (x2 > x1) { g.color = Moa.accentSoftSel; g.fill(Rectangle2D.Float(x1, ln.top, x2 - x1, ln.height)) }
        // An empty paragraph inside the selection has no width, so it gets a small stub highlight.
        if (p.length == 0 && selB.block > ln.block && selA.block <= ln.block) {
            g.color = Moa.accentSoftSel; g.fill(Rectangle2D.Float(ln.xAt(0), ln.top, ln.maxSize * 0.4f, ln.height))
        }
    }

    private fun paintComp(g: Graphics2D, ln: LineBox) {
        val cp = comp ?: return
        if (cp.first != ln.block) return
        val a = cp.second.coerceIn(ln.start, ln.end)
        val b = (cp.second + cp.third).coerceIn(ln.start, ln.end)
        if (b <= a) return
        // The underline sits 0.2 × maxSize below the baseline.
        val y = ln.baseline + ln.maxSize * 0.2f
        g.color = Moa.accent; g.stroke = BasicStroke(1.3f)
        g.draw(Line2D.Float(ln.xAt(a), y, ln.xAt(b), y))
    }

    /** 네 모서리 바깥으로 꺾쇠 모양의 표시를 그린다. */
    private fun cornerMarks(g: Graphics2D, l: Float, t: Float, r: Float, b: Float) {
        // The length of each corner tick, in the same units as the coordinates.
        val k = 10f
        g.draw(Line2D.Float(l - k, t, l, t))
        g.draw(Line2D.Float(l, t - k, l, t))
        g.draw(Line2D.Float(r, t, r + k, t))
        g.draw(Line2D.Float(r, t - k, r, t))
        g.draw(Line2D.Float(l - k, b, l, b))
        g.draw(Line2D.Float(l, b, l, b + k))
        g.draw(Line2D.Float(r, b, r + k, b))
        g.draw(Line2D.Float(r, b, r, b + k))
    }

    /**
     * Returns null when the layout has no line for the caret. The caret is at least 60% of the
     * line's tallest size; its top is 0.9 × size above the baseline and its height is 1.15 × size
     * in pixels, never under 8. Size 10 at scale 1 gives a height of 12.
     */
    private fun caretRect(): Rectangle? {
        val ln = lay.lineFor(caret) ?: return null
        val o = pageOrigin(ln.page)
        val p = doc.para(caret.block)
        val fmt = typingFmt ?: p.fmtAt(caret.offset)
        val size = fmt.size.coerceAtLeast(ln.maxSize * 0.6f)
        val x = o.x + ln.xAt(caret.offset) * scale
        val top = o.y + (ln.baseline - size * 0.9f) * scale
        return Rectangle(x.roundToInt(), top.roundToInt(), 2, (size * 1.15f * scale).roundToInt().coerceAtLeast(8))
    }

    private fun repaintCaret() {
        val r = caretRect()
        // Repaints a narrow strip around the caret, or the whole canvas when the caret has no
        // line.
        if (r != null) canvas.repaint(r.x - 2, r.y - 2, 8, r.height + 4) else canvas.repaint()
    }

    // ───── 히트 테스트 ─────

    private fun hit(pt: Point): Pos {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        // Converts the point to page units by removing the page origin and dividing by the scale.
        val x = (pt.x - o.x) / scale
        val y = (pt.y - o.y) / scale
        val page = lay.pages[pi]
        // 인라인 객체 위를 누르면 그 뒤의 가장 가까운 문단으로
        page.objs.firstOrNull { !it.floating && y >= it.top && y < it.top + it.height }?.let {
            return nearestPara(it.block + 1, true)
        }
        val lines = page.lines
        // A page with no lines falls back to the last line of an earlier page.
        val coll = if (lines.isEmpty()) lay.lines.filter { it.page < pi }.takeLast(1) else lines
        if (coll.isEmpty()) return Pos(0, 0)
        // Takes the first line whose bottom is below y; a point below every line lands on the last
        // line.
        val ln = coll.firstOrNull { y < it.top + it.height } ?: coll.last()
        return Pos(ln.block, offsetInLine(ln, x))
    }

    private fun offsetInLine(ln: LineBox, x: Float): Int {
        var best = ln.start; var bd = Float.MAX_VALUE
        // On a wrapped line a trailing space is left out, so a click past the end stays on this
        // line. For "ab " with start 0 and end 3, hi is 2.
        val hi = if (ln.lastInPara) ln.end else (maxOf(ln.start, ln.end - if (ln.end > ln.start && (doc.blocks[ln.block] as EPara).text[ln.end - 1] == ' ') 1 else 0))
        // The strict comparison keeps the earlier offset when two offsets are equally close.
        for (k in ln.start..hi) { val d = abs(ln.xAt(k) - x); if (d < bd) { bd = d; best = k } }
        return best
    }

    /**
     * Walks forward or back to the next paragraph. Running off the end moves the search backward
     * from from − 1; running off the start gives (0, 0).
     */
    private fun nearestPara(from: Int, forward: Boolean): Pos {
        var i = from.coerceIn(0, doc.blocks.size - 1)
        while (i in doc.blocks.indices && doc.blocks[i] !is EPara) i += if (forward) 1 else -1
        if (i !in doc.blocks.indices) return if (forward) nearestPara(from - 1, false) else Pos(0, 0)
        return Pos(i, if (forward) 0 else doc.para(i).length)
    }

    /**
     * Orders the two ends so that the first position is never after the second.
     */
    private fun sel(): Pair<Pos, Pos> = if (anchor <= caret) anchor to caret else caret to anchor
    private val hasSel get() = anchor != caret

    private fun changed() {
        // 문서 구조가 바뀌어 셀/선택 객체가 사라졌으면 편집기를 함께 치운다.
        cellEd?.let { if (cellOf(it.ref) == null) { cellEd = null; canvas.remove(it.area) } }
        cellSel?.let { if (tableOf(it.block) == null) cellSel = null }
        renumberLists()
        lay = layouter.layout(doc)
        caret = clampPos(caret); anchor = clampPos(anchor)
        if (selObj != null && doc.blocks.getOrNull(selObj!!) !is EObject) selObj = null
        selMore.clear()
        canvas.revalidate(); canvas.repaint()
        // onDirty fires only on the first change after a save or after loading.
        if (!dirty) { dirty = true; onDirty?.invoke() }
        afterMove(keepGoal = false)
        placeCellEd()
    }

    private fun clampPos(p: Pos): Pos {
        val b = p.block.coerceIn(0, doc.blocks.size - 1)
        // A position on a non-paragraph block moves to the start of the next paragraph.
        return if (doc.blocks[b] is EPara) Pos(b, p.offset.coerceIn(0, doc.para(b).length)) else nearestPara(b, true)
    }

    private fun afterMove(keepGoal: Boolean, ensure: Boolean = true) {
        if (!keepGoal) goalX = null
        caretOn = true
        // Scrolls so there is a 40-pixel margin around the caret.
        if (ensure) caretRect()?.let { r ->
            canvas.scrollRectToVisible(Rectangle(r.x - 40, r.y - 40, 80, r.height + 80))
        }
        canvas.repaint(); bar.sync(); onStatus?.invoke()
    }

    // ───── 객체 커서 ─────

    private var selObj: Int? = null
    /** 다중(그룹) 선택 집합 */
    private val selMore = LinkedHashSet<Int>()

    private var cellEd: CellEd? = null

    private var cellSel: CellSel? = null

    private var matches: List<Pair<Pos, Pos>> = emptyList()
    private var matchIdx = 0
    private var onMessage: ((String) -> Unit)? = null

    /**
     * Asking to change the password needs an existing one, and leaving both fields empty removes
     * it. The typed arrays are wiped in finally on every return, including cancel.
     */
    internal fun setDocumentPasswordFromDialog(change: Boolean) {
        if (!editable()) return
        val current = documentPassword
        if (change && current == null) {
            MDialog.info(root, "문서 암호", "이 문서에 설정된 열기 암호가 없어요.")
            return
        }
        val first = JPasswordField(24)
        val second = JPasswordField(24)
        val label = if (change) "새 암호를 입력하세요. 두 칸을 비워 두면 암호를 해제합니다."
        else "새 암호를 두 번 입력하세요."
        val ok = JOptionPane.showConfirmDialog(root, arrayOf<Serializable>(label, first, "암호 확인", second),
            "HWPX 문서 암호", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        val a = first.password
        val b = second.password
        first.text = ""
        second.text = ""
        try {
            if (ok != JOptionPane.OK_OPTION) return
            if (!a.contentEquals(b)) {
                MDialog.info(root, "문서 암호", "암호 입력을 확인해 주세요.")
                return
            }
            if (!change && a.isEmpty()) {
                MDialog.info(root, "문서 암호", "암호 입력을 확인해 주세요.")
                return
            }
            // The old password array is zeroed before it is replaced.
            current?.fill(Character.MIN_VALUE)
            // Stores a copy because a is wiped in finally; empty input becomes null.
            documentPassword = a.takeIf { it.isNotEmpty() }?.copyOf()
            // Once a password is set, the document prefers HWPX when saved.
            if (documentPassword != null) preferFormat = SaveFormat.HWPX
            dirty = true
            onDirty?.invoke()
        } finally {
            a.fill(Character.MIN_VALUE)
            b.fill(Character.MIN_VALUE)
        }
    }

    /**
     * Also calls onDirty so a listener can read the cleared state.
     */
    fun markSaved() { dirty = false; onDirty?.invoke() }
    private fun deleteSelection() {
        if (!hasSel) return
        val (a, b) = sel()
        val pa = doc.para(a.block)
        // Across paragraphs, the head of the first paragraph keeps the tail of the last one, and
        // the blocks after it are removed. This does not lay out the document again; changed()
        // does.
        if (a.block == b.block) pa.delete(a.offset, b.offset)
        else {
            val pb = doc.para(b.block); val tail = pb.slice(b.offset, pb.length)
            pa.delete(a.offset, pa.length); appendTo(pa, tail)
            // Removes blocks from the highest index down so earlier indices do not shift.
            for (k in b.block downTo a.block + 1) doc.blocks.removeAt(k)
        }
        caret = a; anchor = a
    }

    /**
     * Turns off onMessage for the time of the set, so only the status refresh happens.
     */
    var trackChangesQuiet: Boolean get() = trackChanges; set(v) { val m = onMessage; onMessage = null; trackChanges = v; onMessage = m }
}
