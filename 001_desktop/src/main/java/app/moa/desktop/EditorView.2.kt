/*
 * Holds an editable document model, its computed layout, and a caret/anchor selection, and turns
 * typing, Enter and Backspace into edits on paragraph blocks. The three editing entry points check
 * editable(), take a checkpoint, mutate doc.blocks or a paragraph, and finish with changed().
 * changed() re-lays out the document, clamps caret and anchor back onto paragraphs, raises the
 * dirty flag and repaints. The paint helpers draw search-match bands, selection bands and the IME
 * composition underline for one laid-out line at a time. hit() maps a canvas point back to a
 * block/offset Pos.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JViewport
import javax.swing.Scrollable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// ───────────────────────────────────────────────────────────────────────────────
// Direct editor: owns the editable document.
// ───────────────────────────────────────────────────────────────────────────────
class EditorView : DocView {
    private var doc = EDoc(Section())
    private val layouter = Layouter()
    /**
     * The layout is derived from doc and is rebuilt only in changed(), so every mutation must go
     * through changed() before the caret is painted or hit-tested.
     */
    private var lay = layouter.layout(doc)

    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    private var goalX: Float? = null          // 수직 이동 시 유지할 x
    private var typingFmt: CharFmt? = null    // 비어오면 커서 위치의 서식을 따라감
    private var comp: Triple<Int, Int, Int>? = null  // IME 조합 구간 [block, start, length]
    /**
     * This flag is set on the first change only, so onDirty fires once per edit session until
     * markSaved clears it.
     */
    private var dirty = false
    var onDirty: (() -> Unit)? = null

    /**
     * Recorded as the caret position after typeText and after a deletion within a paragraph by
     * backspace.
     */
    private var lastTypeEnd: Pos? = null

    private val canvas = object : JComponent(), Scrollable {
        override fun getPreferredScrollableViewportSize(): Dimension = Dimension(700, 500)
        override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 20
        override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 200
        override fun getScrollableTracksViewportWidth(): Boolean = true
        // The canvas stretches to the viewport height only while its content is shorter than the
        // viewport; taller content scrolls instead.
        override fun getScrollableTracksViewportHeight(): Boolean {
            val sp = parent as? JViewport ?: return false
            return preferredSize.height < sp.height
        }
    }
    private val bar = FormatBar()
    internal var caretOn = true

    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    private var matchIdx = 0

    private fun paintMarks(g: Graphics2D, ln: LineBox, selA: Pos, selB: Pos) {
        val p = doc.blocks[ln.block] as EPara
        // Only matches that start in this line's block are drawn, and their offsets are clamped to
        // the line. A match 5..12 on a line spanning 8..20 paints 8..12; a band that becomes empty
        // is skipped.
        for ((i, m) in matches.withIndex()) {
            if (m.first.block != ln.block) continue
            val a = m.first.offset.coerceIn(ln.start, ln.end)
            val b = m.second.offset.coerceIn(ln.start, ln.end)
            if (b <= a) continue
            // The current match gets the stronger colour; the others get the pale one.
            g.color = if (i == matchIdx) Color(0xFFC46B) else Color(0xFFEFA6)
            g.fill(Rectangle2D.Float(ln.xAt(a), ln.top, ln.xAt(b) - ln.xAt(a), ln.height))
        }
        if (selA == selB) return
        // If the selection starts in an earlier block, the band runs from the line start; if it
        // starts in a later block, nothing on this line is selected.
        val a = when {
            selA.block < ln.block -> ln.start
            selA.block == ln.block -> selA.offset.coerceIn(ln.start, ln.end)
            else -> return
        }
        val b = when {
            selB.block > ln.block -> ln.end
            selB.block == ln.block -> selB.offset.coerceIn(ln.start, ln.end)
            else -> return
        }
        if (a > b) return
        val x1 = ln.xAt(a)
        var x2 = ln.xAt(b)
        if (ln.lastInPara && selB.block > ln.block) x2 += ln.maxSize * 0.4f   // 문단 끝을 넘는 선택은 줄바꿈 자리까지 표시
        if (x2 > x1) {
            g.color = Moa.accentSoftSel
            g.fill(Rectangle2D.Float(x1, ln.top, x2 - x1, ln.height))
        }
        // An empty paragraph inside a multi-block selection has zero width, so a stub band 0.4 ×
        // maxSize wide is drawn to keep it visible.
        if (p.length == 0 && selB.block > ln.block && selA.block <= ln.block) {
            g.color = Moa.accentSoftSel
            g.fill(Rectangle2D.Float(ln.xAt(0), ln.top, ln.maxSize * 0.4f, ln.height))
        }
    }

    // ── IME 조합 밑줄 ───────────────────────────────────────────
    private fun paintComp(g: Graphics2D, ln: LineBox) {
        val cp = comp ?: return
        if (cp.first != ln.block) return
        val a = cp.second.coerceIn(ln.start, ln.end)
        val b = (cp.second + cp.third).coerceIn(ln.start, ln.end)
        if (b <= a) return
        // The composition underline sits 0.2 × maxSize below the baseline and spans the clamped
        // range of the composition.
        val y = ln.baseline + ln.maxSize * 0.2f
        g.color = Moa.accent
        g.stroke = BasicStroke(1.3f)
        g.draw(Line2D.Float(ln.xAt(a), y, ln.xAt(b), y))
    }

    /**
     * Draws two 10-unit ticks at each corner of the box, each pointing outward from the box edges.
     */
    private fun cornerMarks(g: Graphics2D, l: Float, t: Float, r: Float, b: Float) {
        val k = 10f
        g.draw(Line2D.Float(l - k, t, l, t)); g.draw(Line2D.Float(l, t - k, l, t))
        g.draw(Line2D.Float(r, t, r + k, t)); g.draw(Line2D.Float(r, t - k, r, t))
        g.draw(Line2D.Float(l - k, b, l, b)); g.draw(Line2D.Float(l, b, l, b + k))
        g.draw(Line2D.Float(r, b, r + k, b)); g.draw(Line2D.Float(r, b, r, b + k))
    }

    /**
     * Returns the caret in screen pixels. The glyph size comes from typingFmt or the format at the
     * caret and is raised to at least 60% of the line's largest size. The top is placed 0.9 × size
     * above the baseline and the height is 1.15 × size, with a minimum of 8. For example, size 10
     * at scale 2 gives a height of 23.
     */
    private fun caretRect(): Rectangle? {
        val ln = lay.lineFor(caret) ?: return null
        val o = pageOrigin(ln.page)
        val p = doc.para(caret.block)
        val fmt = typingFmt ?: p.fmtAt(caret.offset)
        val size = fmt.size.coerceAtLeast(ln.maxSize * 0.6f)
        val x = o.x + ln.xAt(caret.offset) * scale
        val top = o.y + (ln.baseline - size * 0.9f) * scale
        val h = size * 1.15f * scale
        return Rectangle(x.roundToInt(), top.roundToInt(), 2, h.roundToInt().coerceAtLeast(8))
    }

    private fun repaintCaret() {
        val r = caretRect()
        // The repaint area is padded around the caret so the old and new caret pixels are both
        // covered; without a caret rectangle, the whole canvas is repainted.
        if (r != null) canvas.repaint(r.x - 2, r.y - 2, r.width + 6, r.height + 4) else canvas.repaint()
    }

    // ── 히트 테스팅 ─────────────────────────────────────────────
    private fun hit(pt: Point): Pos {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        // Converts to page-local, unscaled coordinates so they can be compared with the layout
        // values.
        val x = (pt.x - o.x) / scale
        val y = (pt.y - o.y) / scale
        val page = lay.pages[pi]
        // 개체 영역?
        val obj = page.objs.firstOrNull { y >= it.top && y < it.top + it.height }
        // A click inside an object band lands at the start of the first paragraph after that
        // object.
        if (obj != null) return nearestPara(obj.block + 1, true)
        // A page without lines falls back to the last line of an earlier page; if there is none,
        // the result is the document start.
        val lines = page.lines.ifEmpty { lay.lines.filter { it.page < pi }.takeLast(1) }
        if (lines.isEmpty()) return Pos(0, 0)
        // Picks the first line whose bottom is below y; a click below every line maps to the last
        // line.
        val ln = lines.firstOrNull { y < it.top + it.height } ?: lines.last()
        return Pos(ln.block, offsetInLine(ln, x))
    }

    private fun offsetInLine(ln: LineBox, x: Float): Int {
        var best = ln.start
        var bd = Float.MAX_VALUE
        val end = if (ln.lastInPara) ln.end else {
            // 줄바꿈으로 나뉜 줄은 끝 공백 뒤로 커서가 가지 않게 한다.
            val p = doc.blocks[ln.block] as EPara
            max(ln.start, ln.end - if (ln.end > ln.start && p.text[ln.end - 1] == ' ') 1 else 0)
        }
        // A linear scan finds the offset whose x is nearest; because the comparison is strict, a
        // tie keeps the earlier offset.
        for (k in ln.start..end) {
            val d = abs(ln.xAt(k) - x)
            if (d < bd) { bd = d; best = k }
        }
        return best
    }

    /**
     * Walks over non-paragraph blocks in the given direction. If a forward walk runs off the end,
     * it retries backward from from - 1; a backward walk that finds nothing gives Pos(0, 0). The
     * offset is 0 when moving forward and the paragraph length when moving backward.
     */
    private fun nearestPara(from: Int, forward: Boolean): Pos {
        val n = doc.blocks.size
        var i = from.coerceIn(0, n - 1)
        while (i in 0 until n && doc.blocks[i] !is EPara) i += if (forward) 1 else -1
        if (i !in 0 until n) return if (forward) nearestPara(from - 1, false) else Pos(0, 0)
        return Pos(i, if (forward) 0 else doc.para(i).length)
    }

    // ── 편집 연산 ───────────────────────────────────────────────
    private fun sel(): Pair<Pos, Pos> = if (anchor <= caret) anchor to caret else caret to anchor
    private val hasSel get() = anchor != caret

    private fun changed() {
        // 편집으로 셀이 사라졌으면 셀 에디터를 닫는다.
        cellEd?.let { if (cellOf(it.ref) == null) { cellEd = null; canvas.remove(it.area) } }
        // 셀 블록 선택도 표 소멸 시 정리.
        cellSel?.let { if (tableOf(it.block) == null) cellSel = null }
        // Relayout must happen before afterMove, because caretRect reads lay.
        lay = layouter.layout(doc)
        caret = clampPos(caret)
        anchor = clampPos(anchor)
        // selObj is cleared once its index no longer points at an EObject, for example after
        // blocks shift.
        if (selObj != null && doc.blocks.getOrNull(selObj!!) !is EObject) selObj = null
        canvas.revalidate()
        canvas.repaint()
        if (!dirty) { dirty = true; onDirty?.invoke() }
        afterMove(keepGoal = false)
        placeCellEd()   // 셀 이탈/크기 변화에 에디터 재배치
    }

    private fun clampPos(p: Pos): Pos {
        // Assumes doc.blocks is never empty. A Pos on an object block moves to the nearest
        // paragraph instead.
        val b = p.block.coerceIn(0, doc.blocks.size - 1)
        return if (doc.blocks[b] is EPara) Pos(b, p.offset.coerceIn(0, doc.para(b).length))
        else nearestPara(b, true)
    }

    private fun afterMove(keepGoal: Boolean, ensure: Boolean = true) {
        if (!keepGoal) goalX = null
        caretOn = true
        // Scrolls so the caret keeps a 40-pixel margin on every side.
        if (ensure) caretRect()?.let { canvas.scrollRectToVisible(Rectangle(it.x - 40, it.y - 40, 80, it.height + 80)) }
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    /** 저장 후 — dirty 해제 + onDirty 통지. */
    fun markSaved() { dirty = false; onDirty?.invoke() }

    /**
     * Removes the range between anchor and caret; both ends are read as paragraphs. Across blocks,
     * the tail of the last paragraph is appended to the head of the first. Blocks are removed from
     * the highest index down so the lower indices stay valid. "ab|c" + "d|ef" becomes "abef".
     */
    private fun deleteSelection() {
        if (!hasSel) return
        val (a, b) = sel()
        val pa = doc.para(a.block)
        if (a.block == b.block) {
            pa.delete(a.offset, b.offset)
        } else {
            val pb = doc.para(b.block)
            val tail = pb.slice(b.offset, pb.length)
            pa.delete(a.offset, pa.length)
            appendTo(pa, tail)
            for (x in b.block downTo a.block + 1) doc.blocks.removeAt(x)
        }
        caret = a
        anchor = a
    }
    private fun appendTo(p: EPara, q: EPara) {
        // Copies the text run by run, so each run keeps its own format.
        for ((s, e, f) in q.runs()) p.insert(p.length, q.text.substring(s, e), f)
    }

    // ── 입력 ────────────────────────────────────────────────────
    /** 편집 대상의 서식: 셀 편집/셀 선택 중이면 그 셀 글자 서식,
     *  본문이면 typingFmt/커서 위치 글자. */
    private fun currentFmt(): CharFmt {
        // The cell editor's style wins, then the first selected cell, then the body's typing
        // format or the format at the caret.
        cellStyleNow()?.let { return EDoc.charFmt(it) }
        if (cellSel != null) selStyles().firstOrNull()?.let { return EDoc.charFmt(it) }
        return typingFmt ?: doc.para(caret.block).fmtAt(caret.offset)
    }

    fun typeText(s: String) {
        if (s.isEmpty()) return
        if (!editable()) return
        // While a cell editor is open, the text goes straight into it and the document is left
        // unchanged.
        cellEd?.let { it.area.replaceSelection(s); it.area.requestFocusInWindow(); return }
        if (cellSel != null && typeIntoSelectedCell(s)) return
        // Passes typing = true only for a single character typed without a selection.
        checkpoint(typing = s.length == 1 && !hasSel)
        val f = currentFmt().let { if (it.special) afterNoteFmt() else it }   // 특수 서식 위에서는 afterNoteFmt 로 입력
        deleteSelection()
        insertPlain(s, f)
        lastTypeEnd = caret
        changed()
    }

    private fun insertPlain(s: String, f: CharFmt) {
        // Normalises CRLF and lone CR to LF before splitting, so "a\r\nb" and "a\rb" both yield
        // ["a", "b"].
        val lines = s.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val p = doc.para(caret.block)
        if (lines.size == 1) {
            p.insert(caret.offset, lines[0], f)
            caret = Pos(caret.block, caret.offset + lines[0].length)
            anchor = caret
            return
        }
        // 다중 문단 삽입
        val paras = lines.map { l -> EPara(pfmt = p.pfmt.copy(), endFmt = f).also { it.insert(0, l, f) } }
        insertParas(paras)
    }

    /**
     * Splits the current paragraph at the caret, appends the first new paragraph to its head, and
     * inserts the rest as new blocks. The old tail goes onto the last paragraph and the caret
     * lands at the join. Inserting ["X", "Y"] into "ab|cd" gives "abX" and "Ycd", with the caret
     * at (bi + 1, 1).
     */
    private fun insertParas(list: List<EPara>) {
        val bi = caret.block
        val cur = doc.para(bi)
        val after = cur.slice(caret.offset, cur.length)
        cur.delete(caret.offset, cur.length)       // 꼬리 제거
        appendTo(cur, list[0])
        if (list.size == 1) {
            val off = cur.length
            appendTo(cur, after)
            caret = Pos(bi, off)
        } else {
            val mid = list.drop(1).map { it.copy() }
            doc.blocks.addAll(bi + 1, mid)
            val last = mid.last()
            val off = last.length
            appendTo(last, after)
            caret = Pos(bi + mid.size, off)
        }
        anchor = caret
    }

    /**
     * Splits at the caret. The current paragraph keeps its head with endFmt set to the active
     * format, and the new paragraph takes a copy of its paragraph format plus the tail.
     */
    fun newParagraph() {
        if (!editable()) return
        checkpoint()
        deleteSelection()
        val cur = doc.para(caret.block)
        val f = currentFmt()
        val after = cur.slice(caret.offset, cur.length)
        cur.delete(caret.offset, cur.length)
        cur.endFmt = f
        val np = EPara(pfmt = cur.pfmt.copy(), endFmt = f)
        appendTo(np, after)
        doc.blocks.add(caret.block + 1, np)
        caret = Pos(caret.block + 1, 0)
        anchor = caret
        changed()
    }

    /**
     * With a selection, it deletes the selection. Inside a paragraph, it removes one character, or
     * back to wordStart when word is true. At offset 0, it joins the paragraph with the previous
     * block.
     */
    fun backspace(word: Boolean) {
        if (!editable()) return
        if (hasSel) { checkpoint(); deleteSelection(); changed(); return }
        val p = doc.para(caret.block)
        if (caret.offset > 0) {
            checkpoint(typing = !word)
            val from = if (word) wordStart(p, caret.offset) else caret.offset - 1
            p.delete(from, caret.offset)
            caret = Pos(caret.block, from)
            anchor = caret
            lastTypeEnd = caret
            changed()
            return
        }
        // 문단 경계: 앞 블록(문단/개체)으로
        if (caret.block == 0) return
        checkpoint()
        val prev = doc.blocks[caret.block - 1]
        // Merges into the previous paragraph; the caret stays at the old end of that paragraph.
        if (prev is EPara) {
            val off = prev.length
            appendTo(prev, p)
            doc.blocks.removeAt(caret.block)
            caret = Pos(caret.block - 1, off)
        } else {
            // 앞 블록이 표/개체면 그 블록을 지운다
            doc.blocks.removeAt(caret.block - 1)
            // After the removal, this paragraph moves down to index block - 1, so the caret stays
            // at its start.
            caret = Pos(caret.block - 1, 0)
        }
        anchor = caret
        changed()
    }

}
