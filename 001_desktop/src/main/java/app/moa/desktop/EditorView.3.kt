/*
 * Implements the editing commands of a document body view that owns its own EDoc: forward
 * deletion, character and paragraph formatting, clipboard copy, cut and paste, and caret movement
 * by character, word, line and vertical step. Positions are Pos(block, offset) pairs, and caret
 * plus anchor form the selection. The layout lay maps positions to lines and x coordinates.
 * Mutating commands check editable(), call checkpoint() before touching the document and changed()
 * after. When a cell editor or cell selection is active, formatting goes to cell-specific handlers
 * instead of body paragraphs.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.layout.DrawOp
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent
import javax.swing.Timer

/** 문서 본문 편집 뷰 — 자체 문서 객체(EDoc)를 가진다. */
class EditorView : DocView {
    private var doc: EDoc
    private var lay: DocLayout
    private var caret: Pos
    private var anchor: Pos
    /**
     * Set by vertical only when null, so a run of up/down moves keeps reusing the x of the first
     * move.
     */
    private var goalX: Float? = null
    private var typingFmt: CharFmt? = null     // 캐럿 상태 서식(선택 없을 때 입력용)
    private var comp: Triple<Int, Int, Int>? = null   // 조합 중인 범위 (블록,시작,길이)
    private val canvas: JComponent
    private val bar: FormatBar
    private var cellEd: CellEd? = null
    private val cellTimer: Timer
    private var cellSel: CellSel? = null

    /**
     * With a selection it deletes the selection. Inside a paragraph it removes one character, or
     * with word up to wordEnd: "ab cd" at offset 0 removes "ab ". At a paragraph end it merges the
     * next block.
     */
    fun deleteForward(word: Boolean) {
        if (!editable()) return
        if (hasSel) { checkpoint(); deleteSelection(); changed(); return }
        val p = doc.para(caret.block)
        if (caret.offset < p.length) {
            checkpoint()
            val to = if (word) wordEnd(p, caret.offset) else caret.offset + 1
            p.delete(caret.offset, to)
            changed()
            return
        }
        // On the last block there is nothing after the caret, so nothing is recorded or changed.
        if (caret.block >= doc.blocks.size - 1) return
        // 문단 끝: 다음 블록을 당겨 붙인다(문단이 아니면 지우기만)
        checkpoint()
        val next = doc.blocks[caret.block + 1]
        // A following block that is not a paragraph is dropped without appending any text.
        if (next is EPara) appendTo(p, next)
        doc.blocks.removeAt(caret.block + 1)
        changed()
    }

    /**
     * Skips spaces to the left, then non-spaces. In "ab  cd" from offset 4 it passes the two
     * spaces to 2, then "ab" to 0.
     */
    private fun wordStart(p: EPara, off: Int): Int {
        var i = off
        while (i > 0 && p.text[i - 1] == ' ') i--
        while (i > 0 && p.text[i - 1] != ' ') i--
        return i
    }

    /**
     * Mirror of wordStart: skips the word, then the spaces after it. In "ab  cd" from 0 it returns
     * 4, the start of "cd".
     */
    private fun wordEnd(p: EPara, off: Int): Int {
        var i = off
        while (i < p.length && p.text[i] != ' ') i++
        while (i < p.length && p.text[i] == ' ') i++
        return i
    }

    /**
     * Without a selection only typingFmt changes, so the next typed text gets the format. With a
     * selection every character in range is rewritten.
     */
    fun applyChar(change: (CharFmt) -> CharFmt) {
        if (!editable()) return
        if (cellEd != null) { cellApplyChar(change); return }
        if (cellSel != null) { selApplyChar(change); return }
        commitComposition()
        if (!hasSel) {
            // 선택이 없으면 다음 입력에 쓸 서식만 바꾼다
            typingFmt = change(currentFmt())
            bar.sync()
            canvas.repaint()
            return
        }
        checkpoint()
        val (a, b) = sel()
        for (bi in a.block..b.block) {
            // Non-paragraph blocks inside the selection are skipped.
            val p = doc.blocks[bi] as? EPara ?: continue
            val s = if (bi == a.block) a.offset else 0
            val e = if (bi == b.block) b.offset else p.length
            for (i in s until e) p.fmts[i] = change(p.fmts[i])
            // endFmt changes only when the whole paragraph is covered, so a partial selection
            // leaves it alone.
            if (s == 0 && e == p.length) p.endFmt = change(p.endFmt)
            p.version++
        }
        changed()
    }

    /**
     * True only if every selected character passes. A range with no paragraph characters gives
     * true.
     */
    private fun allSel(test: (CharFmt) -> Boolean): Boolean {
        if (cellEd != null) return cellAllSel(test)
        if (cellSel != null) {
            val l = selStyles()
            return l.isNotEmpty() && l.all { test(EDoc.charFmt(it)) }
        }
        if (!hasSel) return test(currentFmt())
        val (a, b) = sel()
        for (bi in a.block..b.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            val s = if (bi == a.block) a.offset else 0
            val e = if (bi == b.block) b.offset else p.length
            for (i in s until e) if (!test(p.fmts[i])) return false
        }
        return true
    }

    /**
     * If every selected character is already bold, v is false and bold is removed. Otherwise bold
     * is set on all of them.
     */
    fun toggleBold() { val v = !allSel { it.bold }; applyChar { it.copy(bold = v) } }
    fun toggleItalic() { val v = !allSel { it.italic }; applyChar { it.copy(italic = v) } }
    fun toggleUnderline() { val v = !allSel { it.underline }; applyChar { it.copy(underline = v) } }
    fun toggleStrike() { val v = !allSel { it.strike }; applyChar { it.copy(strike = v) } }

    fun setSize(s: Float) { applyChar { it.copy(size = s) } }

    // 크기 목록의 다음/이전 단계로, 목록 밖이면 +2 / -1(최소 1)
    fun growSize(d: Int) {
        val cur = currentFmt().size
        setSize(
            if (d > 0) SIZES.firstOrNull { it > cur } ?: (cur + 2)
            else SIZES.lastOrNull { it < cur } ?: maxOf(1f, cur - 1)
        )
    }

    fun setColor(c: Color) { applyChar { it.copy(color = c) } }
    fun setAlign(a: Align) { applyPara { it.copy(align = a) } }
    fun setLineSpacing(v: Int) { applyPara { it.copy(lineSpacing = v) } }

    /**
     * Every paragraph block from a.block to b.block is changed whole, including partly selected
     * first and last paragraphs.
     */
    fun applyPara(change: (ParaFmt) -> ParaFmt) {
        if (!editable()) return
        if (cellEd != null) { cellApplyPara(change); return }
        if (cellSel != null) { selApplyPara(change); return }
        commitComposition()
        checkpoint()
        val (a, b) = sel()
        for (bi in a.block..b.block) {
            (doc.blocks[bi] as? EPara)?.let { it.pfmt = change(it.pfmt); it.version++ }
        }
        changed()
    }

    fun copy() {
        if (!hasSel) return
        val (a, b) = sel()
        // The plain text and the sliced paragraphs come from the same range, and paste compares
        // against that text.
        val text = doc.plainText(a, b)
        val paras = ArrayList<EPara>()
        for (bi in a.block..b.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            paras.add(p.slice(if (bi == a.block) a.offset else 0, if (bi == b.block) b.offset else p.length))
        }
        // 서식 있는 문단은 내부 클립에, 평문은 시스템 클립보드에
        clip = text to paras
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (e: Exception) {
            // 시스템 클립보드에 쓰지 못했음을 사용자에게 알린다
            Toolkit.getDefaultToolkit().beep()
        }
    }

    fun cut() {
        if (!editable()) return
        if (!hasSel) return
        copy()
        checkpoint()
        deleteSelection()
        changed()
    }

    /**
     * If the clipboard has no string or reading it throws, paste returns before checkpoint,
     * leaving the document untouched.
     */
    fun paste() {
        if (!editable()) return
        commitComposition()
        val text = try {
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        } catch (e: Exception) { null } ?: return
        checkpoint()
        deleteSelection()
        val c = clip
        // 클립보드 평문이 마지막 복사와 같으면 서식 있는 문단으로 붙인다
        if (c != null && c.first == text && c.second.isNotEmpty()) insertParas(c.second.map { it.copy() })
        else insertPlain(text.replace("\t", "\t"), currentFmt())
        changed()
    }

    fun selectAll() {
        commitComposition()
        anchor = Pos(0, 0)
        // The caret goes to a position found by nearestPara from the last block, and the anchor
        // goes to the document start.
        caret = nearestPara(doc.blocks.size - 1, false)
        afterMove(keepGoal = false, ensure = false)
    }

    private fun move(to: Pos, extend: Boolean, keepGoal: Boolean = false) {
        commitComposition()
        caret = clampPos(to)
        if (!extend) anchor = caret
        // Clearing typingFmt keeps a format chosen with no selection from carrying over to the new
        // position.
        typingFmt = null
        afterMove(keepGoal)
    }

    /**
     * At offset 0 it moves to the previous block through nearestPara. At the start of block 0 the
     * position stays.
     */
    private fun left(p: Pos): Pos =
        if (p.offset > 0) Pos(p.block, p.offset - 1)
        else if (p.block > 0) nearestPara(p.block - 1, false) else p

    private fun right(p: Pos): Pos =
        if (p.offset < doc.para(p.block).length) Pos(p.block, p.offset + 1)
        else if (p.block < doc.blocks.size - 1) nearestPara(p.block + 1, true) else p

    /**
     * dir is a line step in lay.lines. Past the first or last line the caret moves to the start or
     * end of its own paragraph.
     */
    private fun vertical(dir: Int): Pos {
        val ln = lay.lineFor(caret) ?: return caret
        // 위아래로 연속 이동할 때 처음 x 위치를 유지
        val gx = goalX ?: ln.xAt(caret.offset).also { goalX = it }
        val t = lay.lines.getOrNull(lay.lines.indexOf(ln) + dir)
            ?: return if (dir < 0) Pos(caret.block, 0) else Pos(caret.block, doc.para(caret.block).length)
        return Pos(t.block, offsetInLine(t, gx))
    }

    private fun lineHome(): Pos = lay.lineFor(caret)?.let { Pos(it.block, it.start) } ?: caret

    /**
     * On a wrapped line that spans 0 to 3 and ends in a space, the caret stops at 2, before that
     * space.
     */
    private fun lineEnd(): Pos = lay.lineFor(caret)?.let { ln ->
        val p = doc.para(ln.block)
        // 줄바꿈된 줄은 끝 공백 앞에 멈춘다
        val end = if (ln.lastInPara) ln.end
        else ln.end.let { e -> if (e > ln.start && p.text[e - 1] == ' ') e - 1 else e }
        Pos(ln.block, end)
    } ?: caret

    /**
     * Deletes the composing text and collapses caret and anchor to where it began.
     */
    private fun removeComposition() {
        val c = comp ?: return
        doc.para(c.first).delete(c.second, c.second + c.third)
        caret = Pos(c.first, c.second)
        anchor = caret
        comp = null
    }

    /**
     * Pending cell-editor text is pushed first. Composed text is then removed and re-entered
     * through typeText, so it goes through ordinary insertion.
     */
    fun commitComposition() {
        if (cellEd != null) {
            cellTimer.stop()
            pushCellText()
        }
        if (comp != null) canvas.inputContext?.endComposition()
        // endComposition 이 조합을 이미 확정했을 수 있어 다시 확인
        if (comp != null) {
            val c = comp!!
            val text = doc.para(c.first).text.substring(c.second, c.second + c.third)
            removeComposition()
            typeText(text)
        }
    }

    /**
     * At offset 0 it crosses to the previous block instead of searching words.
     */
    private fun wordLeft(): Pos {
        if (caret.offset == 0) return left(caret)
        return Pos(caret.block, wordStart(doc.para(caret.block), caret.offset))
    }

    private fun wordRight(): Pos {
        val p = doc.para(caret.block)
        if (caret.offset == p.length) return right(caret)
        return Pos(caret.block, wordEnd(p, caret.offset))
    }

    /**
     * Returns the first object box laid out for block b, or null.
     */
    private fun objBoxOf(b: Int): ObjBox? = lay.objs.firstOrNull { it.block == b }

    // 객체가 차지하는 가로 범위, 그리는 것이 없으면 본문 폭 전체
    private fun objSpan(ob: ObjBox): Pair<Float, Float> {
        // The extremes start inverted. If no op widens them, a stays above z and the span falls
        // back to the page content width.
        var a = Float.MAX_VALUE
        var z = -Float.MAX_VALUE
        fun f(x1: Float, x2: Float) { a = minOf(a, x1, x2); z = maxOf(z, x1, x2) }
        for (op in ob.ops) {
            when (op) {
                is DrawOp.Rect -> f(op.x, op.x + op.w)
                is DrawOp.Line -> f(op.x1, op.x2)
                is DrawOp.Image -> f(op.x, op.x + op.w)
                is DrawOp.Placeholder -> f(op.x, op.x + op.w)
                is DrawOp.Text -> f(op.x, op.x + op.width)
            }
        }
        return if (a > z) 0f to pgAt(ob.page).contentWidth else a to z
    }

    companion object {
        /**
         * growSize takes the first entry above and the last entry below the current size, so
         * stepping one level depends on the list being ascending.
         */
        private val SIZES: List<Float>
        private var clip: Pair<String, List<EPara>>? = null
    }
}
