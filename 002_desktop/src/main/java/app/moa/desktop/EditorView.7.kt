/*
 * Implements the editing commands of a rich-text document view: forward deletion, character and
 * paragraph formatting, clipboard copy, cut and paste, caret movement and input-method
 * composition. Most edits follow one order: return if not editable, hand off to the table-cell
 * handlers when a cell editor or cell selection is active, commit pending composition, call
 * checkpoint(), change the blocks, then call changed(). The selection is the span between anchor
 * and caret, and the layout's lines drive vertical and line-wise movement. Copy keeps both plain
 * text and formatted paragraph slices, so a later paste of the same text can bring the formatting
 * back.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.layout.DrawOp
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent
import javax.swing.Timer
import kotlin.math.min

class EditorView : DocView {
    private lateinit var doc: EDoc
    private lateinit var layout: DocLayout
    private lateinit var caret: Pos
    private lateinit var anchor: Pos
    /**
     * Horizontal target for up/down moves, taken from the caret's line on the first vertical move
     * and reused while it stays set.
     */
    private var goalX: Float? = null
    /**
     * Format for the next typed text when nothing is selected; applyChar sets it without touching
     * the document, and move() clears it.
     */
    private var typingFmt: CharFmt? = null
    // Uncommitted input-method text: block, start offset, length.
    private var comp: Triple<Int, Int, Int>? = null
    private lateinit var canvas: JComponent
    private lateinit var bar: FormatBar
    private var trackChanges = false
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private lateinit var cellTimer: Timer
    private var cellSel: CellSel? = null

    companion object {
        private lateinit var SIZES: List<Float>
        /**
         * Held in the companion, so it is shared by every EditorView; paste uses the paragraphs
         * only while the clipboard text still equals the stored text.
         */
        private var clip: Pair<String, List<EPara>>? = null
    }

    fun deleteForward(word: Boolean) {
        if (!editable()) return

        if (hasSel) {
            checkpoint()
            if (trackChanges) trackDeleteSelection()else deleteSelection()

            changed()
            return
        }

        val p = doc.para(caret.block)
        // Inside the paragraph; with tracking, the caret moves by the count trackDelete returns
        // and the anchor follows, so no selection remains.
        if (caret.offset < p.length) {
            checkpoint()
            val to = if (word) wordEnd(p, caret.offset)else caret.offset + 1
            if (trackChanges) caret = Pos(
                caret.block,
                caret.offset + trackDelete(p, caret.offset, to)
            ).also { anchor = it }else p.delete(caret.offset, to)

            changed()
            return
        }

        // At paragraph end the next block is joined: a paragraph's content is appended, while any
        // other block is removed without merging; at the last block nothing happens.
        val next = caret.block + 1
        if (next >= doc.blocks.size) return
        checkpoint()
        (doc.blocks[next] as? EPara)?.let { appendTo(p, it) }
        doc.blocks.removeAt(next)
        changed()
    }

    /**
     * Skips spaces, then the word before them; in "ab cd", offset 3 goes to 0 and offset 5 goes to
     * 3.
     */
    private fun wordStart(p: EPara, off: Int): Int {
        var i = off
        while (i > 0 && p.text[i - 1] == ' ') i--
        while (i > 0 && p.text[i - 1] != ' ') i--
        return i
    }

    /**
     * Skips the rest of the word, then the spaces after it; in "ab cd", offset 0 goes to 3.
     */
    private fun wordEnd(p: EPara, off: Int): Int {
        var i = off
        while (i < p.length && p.text[i] != ' ') i++

        while (i < p.length && p.text[i] == ' ') i++

        return i
    }

    fun applyChar(change: (CharFmt) -> CharFmt) {
        if (!editable()) return
        if (cellEd != null) {
            cellApplyChar(change)
            return
        }
        if (cellSel != null) {
            selApplyChar(change)
            return
        }
        commitComposition()
        // With no selection only the typing format changes, so there is no checkpoint and no
        // document edit.
        if (!hasSel) {
            typingFmt = change(currentFmt())
            bar.sync()
            canvas.repaint()
            return
        }

        checkpoint()
        val (a, b) = sel()
        for (bi in a.block..b.block) {
            (doc.blocks[bi] as? EPara)?.let { p ->
                val s = if (bi == a.block) a.offset else 0
                val e = if (bi == b.block) b.offset else p.length
                for (i in s until e) p.fmts[i] = change(p.fmts[i])

                // The paragraph's end format changes only when the whole paragraph lies inside the
                // selection.
                if (s == 0 && e == p.length) p.endFmt = change(p.endFmt)

                p.version++
            }
        }

        changed()
    }

    /**
     * True only when every selected character passes the test; an empty cell-style list gives
     * false, while an empty text range gives true.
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
            (doc.blocks[bi] as? EPara)?.let { p ->
                val s = if (bi == a.block) a.offset else 0
                val e = if (bi == b.block) b.offset else p.length
                for (i in s until e) if (!test(p.fmts[i])) return false
            }
        }

        return true
    }

    fun toggleBold() {
        // A mixed selection has some characters that are not bold, so the toggle turns bold on for
        // all of them; it turns bold off only when all are already bold.
        val on = !allSel { it.bold }
        applyChar { it.copy(bold = on) }
    }

    fun toggleItalic() {
        val on = !allSel { it.italic }
        applyChar { it.copy(italic = on) }
    }

    fun toggleUnderline() {
        val on = !allSel { it.underline }
        applyChar { it.copy(underline = on) }
    }

    fun toggleStrike() {
        val on = !allSel { it.strike }
        applyChar { it.copy(strike = on) }
    }

    fun setSize(s: Float) = applyChar { it.copy(size = s) }
    fun growSize(d: Int) {
        val cur = currentFmt().size
        // Steps to the next listed size; past the largest it adds 2, and below the smallest it
        // subtracts 1, never going under 1.
        val n = if (d > 0) SIZES.firstOrNull { it > cur } ?: (cur + 2)else SIZES.lastOrNull { it < cur } ?: maxOf(1f, cur - 1)

        setSize(n)
    }

    fun setColor(c: Color) = applyChar { it.copy(color = c) }
    fun setAlign(a: Align) = applyPara { it.copy(align = a) }
    fun setLineSpacing(v: Int) = applyPara { it.copy(lineSpacing = v) }
    fun applyPara(change: (ParaFmt) -> ParaFmt) {
        if (!editable()) return
        if (cellEd != null) {
            cellApplyPara(change)
            return
        }
        if (cellSel != null) {
            selApplyPara(change)
            return
        }
        commitComposition()
        checkpoint()
        val (a, b) = sel()
        // Unlike applyChar there is no separate no-selection path: every paragraph from sel()'s
        // start block to its end block gets the change, and blocks that are not paragraphs are
        // skipped.
        for (bi in a.block..b.block) (doc.blocks[bi] as? EPara)?.let {
            it.pfmt = change(
                it.pfmt
            )
            it.version++
        }
        changed()
    }

    fun copy() {
        if (!hasSel && selObj != null) {
            copyObject()
            return
        }
        if (!hasSel) return
        val (a, b) = sel()
        val text = doc.plainText(a, b)
        val paras = ArrayList<EPara>()
        // Slices only paragraph blocks, cutting the first and last ones at the selection offsets.
        for (bi in a.block..b.block) {
            (doc.blocks[bi] as? EPara)?.let {
                paras.add(
                    it.slice(
                        if (bi == a.block) a.offset else 0,
                        if (bi == b.block) b.offset else it.length
                    )
                )
            }
        }

        clip = text to paras
        // A clipboard failure is ignored, and clip has already been set, so paste inside this
        // editor still has its paragraphs.
        try {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(text), null)
        } catch (_: Exception) {
        }
    }

    fun cut() {
        if (!editable()) return
        if (!hasSel) {
            // The object is deleted only when copyObject reports success.
            selObj?.let { b -> if (copyObject()) deleteObject(b) }
            return
        }
        if (!hasSel) return

        copy()
        checkpoint()
        deleteSelection()
        changed()
    }

    fun paste() {
        if (!editable()) return
        commitComposition()
        if (pasteObject()) return
        cellSel?.let { cs ->
            val t0 = Clip.text()
            val tb = tableOf(cs.block)
            if (t0 != null && tb != null) {
                // A grid paste starts at the top-left cell of the cell selection; if TableOps.at
                // finds no cell there, the normal text paste below runs.
                TableOps.at(tb, min(cs.ar, cs.br), min(cs.ac, cs.bc))?.let { (r, col) ->
                    pasteGrid(
                        CellRef(cs.block, r, col),
                        t0
                    )
                    return
                }
            }
        }
        val text = Clip.text() ?: return
        checkpoint()
        deleteSelection()
        val c = clip
        if (c != null && c.first == text && c.second.isNotEmpty()) {
            // Pastes copies so the stored paragraphs stay unchanged for later pastes.
            insertParas(c.second.map { it.copy() })
        } else {
            insertPlain(text.replace("\t", "\t"), currentFmt())
        }

        changed()
    }

    fun selectAll() {
        commitComposition()
        anchor = Pos(0, 0)
        // The caret goes to the end of the last paragraph, found with nearestPara, and the anchor
        // stays at the document start.
        caret = nearestPara(doc.blocks.size - 1, false)
        afterMove(false, false)
    }

    private fun move(to: Pos, extend: Boolean, keepGoal: Boolean = false) {
        commitComposition()
        caret = clampPos(to)
        // Without extend the anchor follows the caret, which collapses the selection.
        if (!extend) anchor = caret

        typingFmt = null
        afterMove(keepGoal)
    }

    /**
     * At offset 0 it moves into the previous paragraph through nearestPara; at the very start of
     * the document it returns p unchanged.
     */
    private fun left(p: Pos): Pos = if (p.offset > 0) Pos(p.block, p.offset - 1)else if (p.block > 0) nearestPara(p.block - 1, false)else p

    private fun right(p: Pos): Pos = if (p.offset < doc.para(p.block).length) Pos(p.block, p.offset + 1)else if (p.block < doc.blocks.size - 1) nearestPara(
        p.block + 1,
        true
    )else p

    private fun vertical(dir: Int): Pos {
        val ln = layout.lineFor(caret) ?: return caret
        val gx = goalX ?: ln.xAt(caret.offset).also { goalX = it }
        // With no line above or below, the caret goes to the start or end of its own paragraph.
        val t = layout.lines.getOrNull(layout.lines.indexOf(ln) + dir)
            ?: return if (dir < 0) Pos(
                caret.block,
                0
            )else Pos(caret.block, doc.para(caret.block).length)

        return Pos(t.block, offsetInLine(t, gx))
    }

    private fun lineHome(): Pos = layout.lineFor(caret)?.let { Pos(it.block, it.start) } ?: caret
    private fun lineEnd(): Pos {
        val ln = layout.lineFor(caret) ?: return caret
        val p = doc.para(ln.block)
        // On a wrapped line the caret stops before a trailing space so it stays on that line: a
        // line "ab " ending at 3 gives offset 2.
        val e = if (ln.lastInPara)
            ln.end
        else if (ln.end > ln.start && p.text[ln.end - 1] == ' ') ln.end - 1 else ln.end

        return Pos(ln.block, e)
    }

    // Drops the uncommitted input-method text and puts the caret where it began.
    private fun removeComposition() {
        val c = comp ?: return
        doc.para(c.first).delete(c.second, c.second + c.third)
        caret = Pos(c.first, c.second)
        anchor = caret
        comp = null
    }

    fun commitComposition() {
        if (cellEd != null) {
            cellTimer.stop()
            pushCellText()
        }
        if (comp != null) canvas.inputContext?.endComposition()

        // The composed text is read before removeComposition deletes it, then typed again through
        // typeText as ordinary committed input.
        comp?.let { c ->
            val text = doc.para(c.first).text.substring(c.second, c.second + c.third)
            removeComposition()
            typeText(text)
        }
    }

    private fun wordLeft(): Pos {
        // At a paragraph boundary a word move acts like a single-character move into the
        // neighbouring paragraph.
        if (caret.offset == 0) return left(caret)
        return Pos(caret.block, wordStart(doc.para(caret.block), caret.offset))
    }

    private fun wordRight(): Pos {
        val p = doc.para(caret.block)
        if (caret.offset == p.length) return right(caret)
        return Pos(caret.block, wordEnd(p, caret.offset))
    }

    private fun objBoxOf(b: Int): ObjBox? = layout.objs.firstOrNull { it.block == b }
    private fun objSpan(ob: ObjBox): Pair<Float, Float> {
        // A positive width gives the span 0 to w; otherwise the span is the union of the
        // horizontal extents of the object's draw ops.
        if (ob.w > 0) return 0f to ob.w
        var a = Float.MAX_VALUE
        var z = -Float.MAX_VALUE
        fun extendSpan(x1: Float, x2: Float) {
            a = minOf(a, x1)
            z = maxOf(z, x2)
        }
        for (op in ob.ops) when (op) {
            is DrawOp.Rect -> extendSpan(op.x, op.x + op.w)
            is DrawOp.Line -> extendSpan(op.x1, op.x2)
            is DrawOp.Image -> extendSpan(op.x, op.x + op.w)
            is DrawOp.Placeholder -> extendSpan(op.x, op.x + op.w)
            is DrawOp.Text -> extendSpan(op.x, op.x + op.width)
        }
        // Without any drawn extent the object spans the whole column.
        return if (a > z)0f to getColWidth(
            pgAt(ob.page)
        )else a to z
    }
}
