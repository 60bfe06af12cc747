package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.LineSpacing
import app.docviewer.api.ParaStyle
import java.awt.Point
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities
import javax.swing.Timer

class EditorView : DocView {
    private val MOA_ST: String
    private val MOA_PS: String

    // ── table cell edit ────────────────────────────────────────────
    // One JTextPane placed on the canvas over the cell; the shared
    // format bar acts on it.
    private var cellEd: CellEd? = null
    private val cellTimer: Timer

    /** Tear down the cell editor; [keep] = write the text back. */
    private fun endCellEdit(keep: Boolean) {
        val ed = cellEd ?: return
        // Stop the timer first so it cannot fire against a pane that is being torn down.
        cellTimer.stop()
        if (keep) pushCellText()
        // Cleared before the pane is removed, so any nested call made during removal returns at
        // the guard above.
        cellEd = null
        canvas.remove(ed.area)
        // If the cell no longer exists, only repaint; there is nothing to lay out again.
        val c = cellOf(ed.ref) ?: run { canvas.repaint(); return }
        // An edit that ends with the same blocks it started with drops the last undo entry, so it
        // leaves no undo step.
        val sameAsUndo = c.blocks == ed.startBlocks
        if (sameAsUndo) undo.removeLastOrNull()
        lay = layouter.layout(doc)
        canvas.revalidate()
        canvas.repaint()
        onStatus?.invoke()
    }

    /** Cells of a table in reading order (rows, then cells by column). */
    private fun cellOrder(b: Int): List<CellRef> {
        val t = tableOf(b) ?: return emptyList()
        // CellRef holds the index in row.cells, not the column. Cells stored with cols [2, 0] give
        // refs with index 1, then index 0.
        return t.rows.flatMapIndexed { r, row ->
            row.cells.sortedBy { it.col }
                .map { c -> CellRef(b, r, row.cells.indexOf(c)) }
        }
    }

    /** Table keys while editing a cell: Tab moves next/prev cell, Esc
     *  commits + selects the whole table, F5 selects the cell, Ctrl+Z/Y
     *  undo/redo, Ctrl+S saves, plus the bar's formatting keys
     *  (Ctrl+B/I/U, Ctrl+E/L/R/J, Ctrl+[ / Ctrl+]). */
    private fun cellKey(e: KeyEvent) {
        val ed = cellEd ?: return
        val a = ed.area
        val mod = e.isControlDown || e.isMetaDown
        when {
            e.keyCode == KeyEvent.VK_TAB -> {
                e.consume()
                cellKeyGo(this, ed, e, if (e.isShiftDown) -1 else 1, atEnd = false)
            }
            // Escape commits and selects the whole table.
            e.keyCode == KeyEvent.VK_ESCAPE -> {
                e.consume()
                val b = ed.ref.block
                selObj = b
                endCellEdit(keep = true)
                // selObj is set both before and after the teardown, so the whole table is selected
                // throughout and afterwards.
                selObj = b
                canvas.requestFocusInWindow()
                canvas.repaint()
                onStatus?.invoke()
            }
            // F5 inside the cell selects the cell itself.
            e.keyCode == KeyEvent.VK_F5 -> {
                e.consume()
                selectCell(ed.ref)
            }
            mod && e.keyCode == KeyEvent.VK_Z -> {
                e.consume()
                // Commit the cell text first so undo and redo act on a document that already holds
                // it.
                endCellEdit(keep = true)
                canvas.requestFocusInWindow()
                if (e.isShiftDown) redo() else undo()
            }
            mod && e.keyCode == KeyEvent.VK_Y -> {
                e.consume()
                endCellEdit(keep = true)
                canvas.requestFocusInWindow()
                redo()
            }
            mod && e.keyCode == KeyEvent.VK_S -> {
                e.consume()
                // Saving writes the text back but keeps the cell editor open.
                pushCellText()
                onSave?.invoke()
            }
            mod && e.keyCode == KeyEvent.VK_B -> { e.consume(); toggleBold() }
            mod && e.keyCode == KeyEvent.VK_I -> { e.consume(); toggleItalic() }
            mod && e.keyCode == KeyEvent.VK_U -> { e.consume(); toggleUnderline() }
            mod && e.keyCode == KeyEvent.VK_L -> { e.consume(); setAlign(Align.LEFT) }
            mod && e.keyCode == KeyEvent.VK_E -> { e.consume(); setAlign(Align.CENTER) }
            mod && e.keyCode == KeyEvent.VK_R -> { e.consume(); setAlign(Align.RIGHT) }
            mod && e.keyCode == KeyEvent.VK_J -> { e.consume(); setAlign(Align.JUSTIFY) }
            mod && e.keyCode == KeyEvent.VK_CLOSE_BRACKET -> { e.consume(); growSize(1) }
            mod && e.keyCode == KeyEvent.VK_OPEN_BRACKET -> { e.consume(); growSize(-1) }
            // Arrow keys cross the pane boundary only when the caret is on
            // the pane's first/last visual line — inside a multi-line cell
            // they must move the caret instead.
            !e.isShiftDown && !mod -> when {
                e.keyCode == KeyEvent.VK_UP && cellKeyLineOf(this, a, a.caretPosition) == 0 ->
                    cellKeyVertical(this, ed, e, -1)
                e.keyCode == KeyEvent.VK_DOWN &&
                    (cellKeyLineOf(this, a, a.caretPosition) == 2 ||
                        (cellKeyLineOf(this, a, a.caretPosition) == 0 &&
                            cellKeyLineOf(this, a, a.document.length) == 0)) ->
                    cellKeyVertical(this, ed, e, 1)
                // Left and Right leave the cell only with an empty selection at the very start or
                // end. Left lands at the end of the previous cell.
                e.keyCode == KeyEvent.VK_LEFT && a.caretPosition == 0 &&
                    a.selectionStart == a.selectionEnd -> cellKeyGo(this, ed, e, -1, atEnd = true)
                e.keyCode == KeyEvent.VK_RIGHT && a.caretPosition == a.document.length &&
                    a.selectionStart == a.selectionEnd -> cellKeyGo(this, ed, e, 1, atEnd = false)
            }
        }
    }

    /** Base run style of the cell, for CharFmt↔CharStyle mapping. */
    private fun cellBase(): CharStyle =
        cellEd?.let { cellOf(it.ref)?.let(TableTools::styleOf) }
            ?: CharStyle(10f, font = "\ud568\ucd08\ub86c\ubc14\ud0d5")

    /** CharStyle under the cell pane's caret (pending input style wins). */
    private fun cellStyleNow(): CharStyle? {
        val ed = cellEd ?: return null
        val p = ed.area
        if (p.selectionStart == p.selectionEnd)
            (p.inputAttributes.getAttribute(MOA_ST) as? CharStyle)?.let { return it }
        val pos = if (p.selectionStart != p.selectionEnd) p.selectionStart
            else maxOf(0, p.caretPosition - 1)
        return p.styledDocument.getCharacterElement(pos).attributes
            .getAttribute(MOA_ST) as? CharStyle ?: cellBase()
    }

    /** The cell pane's selection broken into (offset, len, CharStyle) runs. */
    private fun cellRuns(): List<Triple<Int, Int, CharStyle>> {
        val ed = cellEd ?: return emptyList()
        val p = ed.area
        val d = p.styledDocument
        val s = p.selectionStart
        val e = p.selectionEnd
        val out = arrayListOf<Triple<Int, Int, CharStyle>>()
        var i = s
        while (i < e) {
            val el = d.getCharacterElement(i)
            // Each run ends at the selection end or the element end, and always advances by at
            // least 1. Selection 3..10 over an element 0..5 gives (3, 2), then continues from 5.
            val b = minOf(e, el.endOffset).coerceAtLeast(i + 1)
            val st = el.attributes.getAttribute(MOA_ST) as? CharStyle ?: cellBase()
            out.add(Triple(i, b - i, st))
            i = b
        }
        return out
    }

    /** Apply a CharFmt change to the cell's selection (or caret input
     *  style), write the cell back, and refocus the pane. */
    private fun cellApplyChar(change: (CharFmt) -> CharFmt) {
        val ed = cellEd ?: return
        val p = ed.area
        val d = p.styledDocument
        if (p.selectionStart == p.selectionEnd) {
            val st = cellStyleNow() ?: cellBase()
            val ns = TableOps.applyFmt(st, change)
            // With no text, the style is also set on the document's end character, not only on the
            // input attributes.
            if (d.length == 0) d.setCharacterAttributes(0, 1, attrsFor(ns), true)
            p.inputAttributes.run {
                // Clear every input attribute first, so the new style replaces the old rather than
                // merging with it.
                removeAttributes(copyAttributes())
                addAttributes(attrsFor(ns))
            }
        } else for ((a, n, st) in cellRuns()) d.setCharacterAttributes(
            a, n, attrsFor(TableOps.applyFmt(st, change)), true
        )
        pushCellText()
        bar.sync()
        // Deferred refocus, and only if this same editor is still active when it runs.
        SwingUtilities.invokeLater { if (cellEd === ed) p.requestFocusInWindow() }
    }

    /** True when test holds for the cell's selection (or caret style). */
    private fun cellAllSel(test: (CharFmt) -> Boolean): Boolean {
        val ed = cellEd ?: return false
        if (ed.area.selectionStart == ed.area.selectionEnd)
            return test(EDoc.charFmt(cellStyleNow() ?: cellBase()))
        return cellRuns().all { test(EDoc.charFmt(it.third)) }
    }
    private fun paraStyleOf(ps: ParaStyle, change: (ParaFmt) -> ParaFmt): ParaStyle {
        val old = EDoc.paraFmt(ps)
        val f = change(old)
        return ps.copy(
            align = f.align, indentLeft = f.indentLeft, indentRight = f.indentRight,
            firstLine = f.firstLine, spaceBefore = f.spaceBefore, spaceAfter = f.spaceAfter,
            lineSpacing = if (f.lineSpacing != old.lineSpacing)
                LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, f.lineSpacing)
            else ps.lineSpacing
        )
    }
    private fun cellApplyPara(change: (ParaFmt) -> ParaFmt) {
        val ed = cellEd ?: return
        val p = ed.area
        val d = p.styledDocument
        val root = d.defaultRootElement
        val a = root.getElementIndex(p.selectionStart)
        val b = root.getElementIndex(p.selectionEnd)
        // Every paragraph the selection touches is changed. A bare caret touches one.
        for (i in a..b) {
            val pe = root.getElement(i)
            val ps = pe.attributes.getAttribute(MOA_PS) as? ParaStyle ?: ParaStyle.DEFAULT
            // Length is at least 1 so an empty paragraph still gets the style. Passing false
            // merges the attributes instead of replacing them.
            d.setParagraphAttributes(pe.startOffset,
                maxOf(1, pe.endOffset - pe.startOffset),
                paraAttrs(paraStyleOf(ps, change)), false)
        }
        pushCellText()
        bar.sync()
        SwingUtilities.invokeLater { if (cellEd === ed) p.requestFocusInWindow() }
    }
    private fun cellAlignNow(): Align? {
        cellEd?.let { ed ->
            val d = ed.area.styledDocument
            val ps = d.getParagraphElement(ed.area.caretPosition)
                .attributes.getAttribute(MOA_PS) as? ParaStyle
            return ps?.align ?: Align.LEFT
        }
        val (blk, rg) = selRange() ?: return null
        val t = tableOf(blk) ?: return null
        val cg = TableOps.at(t, rg.r0, rg.c0) ?: return null
        return (t.rows[cg.first].cells[cg.second].blocks
            .filterIsInstance<Block.Paragraph>().firstOrNull()?.style?.align)
            ?: Align.LEFT
    }

    /** Grid (row, col) of a cell. */
    private fun gridOf(ref: CellRef): Pair<Int, Int>? =
        cellOf(ref)?.let { ref.row to it.col }

    /** Validated, expanded, clamped range of the current selection. */
    private fun selRange(): Pair<Int, TableOps.R>? {
        val s = cellSel ?: return null
        // A selection whose table is gone is dropped.
        val t = tableOf(s.block) ?: run { cellSel = null; return null }
        val cols = TableTools.colCount(t)
        // Ends are clamped into the grid, then passed to TableOps.expand. With 3 rows, ar = 5
        // becomes 2.
        val r = TableOps.R(s.ar.coerceIn(0, t.rows.size - 1), s.ac.coerceIn(0, cols - 1),
            s.br.coerceIn(0, t.rows.size - 1), s.bc.coerceIn(0, cols - 1))
        return s.block to TableOps.expand(t, r)
    }

    /** Select exactly one cell. */
    private fun selectCell(ref: CellRef) {
        val (r, c) = gridOf(ref) ?: return
        cellSel = CellSel(ref.block, r, c, r, c)
        endCellEdit(keep = true)
        canvas.requestFocusInWindow()
        canvas.repaint()
        bar.sync(); onStatus?.invoke()
    }
    private var cellPress: CellRef? = null

    /** Drag from [from] to [pt] → rectangular cell range select within
     *  one table. */
    private fun dragCellsTo(from: CellRef, pt: Point) {
        val to = cellAt(pt, any = true) ?: return
        if (to.block != from.block) return
        // A press and release in one cell with no selection starts no range.
        if (cellSel == null && to == from) return
        // Keep the anchor of an existing selection; without one, the
        // press cell is the anchor.
        val (ar0, ac0) = cellSel?.let { it.ar to it.ac } ?: (gridOf(from) ?: return)
        val (br0, bc0) = gridOf(to) ?: return
        cellPress = from
        if (cellEd != null) { endCellEdit(keep = true); canvas.requestFocusInWindow() }
        val ns = CellSel(from.block, ar0, ac0, br0, bc0)
        // Drags report the same cell many times, so repaint and sync only when the range really
        // changes.
        if (ns != cellSel) {
            cellSel = ns
            canvas.repaint()
            bar.sync(); onStatus?.invoke()
        }
    }

    /** Select the cells between [from] and [pt] as one range
     *  (not one cell). */
    private fun extendCellsTo(from: CellRef, pt: Point) {
        val to = cellAt(pt, any = true) ?: return
        if (to.block != from.block) return
        val (ar, ac) = gridOf(from) ?: return
        val (br, bc) = gridOf(to) ?: return
        endCellEdit(keep = true); canvas.requestFocusInWindow()
        // Unlike a drag, the anchor here is always the [from] cell.
        cellSel = CellSel(from.block, ar, ac, br, bc)
        canvas.repaint()
        bar.sync(); onStatus?.invoke()
    }

}
