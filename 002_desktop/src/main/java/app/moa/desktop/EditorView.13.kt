/*
 * Implements in-place editing of table cells for an editor view that lays out a document of blocks
 * and draws it on a canvas. startCellEdit places a styled JTextPane over one cell and wires up its
 * keys, mouse and paste handling. The cell's text is written back into the document by
 * pushCellText, which also runs the layout again, and endCellEdit removes the pane. The undo stack
 * and the pane's edits are kept in step through checkpoint and CellEd.pushed. Character formatting
 * reads and writes a CharStyle that is stored in the pane's attributes under the MOA_ST key.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.CharStyle
import java.awt.Font
import java.awt.Insets
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.geom.Point2D
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultEditorKit
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.StyleContext
import kotlin.math.max
import kotlin.math.min

class EditorView : DocView {
    private var doc: EDoc
    private val layouter: Layouter
    private var lay: DocLayout
    private var dirty = false
    private var onDirty: (() -> Unit)? = null
    private var onSave: (() -> Unit)? = null
    var onStatus: (() -> Unit)? = null
    /**
     * Stacks of document snapshots; endCellEdit pops the newest undo entry when a cell session
     * changed nothing.
     */
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    private val canvas: JComponent
    private val bar: FormatBar
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    /**
     * Restarted on every insertion or removal in the cell pane and stopped when editing ends, so
     * it fires only after typing pauses.
     */
    private val cellTimer: Timer
    private var cellSel: CellSel? = null

    private var cellPress: CellRef? = null
    /**
     * Attribute key under which each run's CharStyle is kept in cell panes and in CellStyles.
     */
    private val MOA_ST: String

    private fun startCellEdit(
        ref: CellRef,
        click: Point? = null,
        atEnd: Boolean = false,
        caretAt: Int? = null,
        snap: Boolean = true,
    ) {
        // Any open cell is committed first, so only one pane ever sits on the canvas; a cell with
        // more than plain text opens the whole-table editor instead.
        if (!editable()) return
        endCellEdit(true)
        cellSel = null
        val t = tableOf(ref.block) ?: return
        val c = t.rows.getOrNull(ref.row)?.cells?.getOrNull(ref.idx) ?: return
        if (!TableTools.textOnly(c)) { editTable(ref.block); return }
        commitComposition()
        selObj = null
        val a = JTextPane(DefaultStyledDocument(CellStyles()))
        a.isOpaque = true
        a.caretColor = Moa.ink
        a.isFocusTraversalKeysEnabled = false
        a.margin = Insets(0, 0, 0, 0)
        loadCell(a, c)
        val ed = CellEd(ref, a, c.blocks)
        a.getDocument().addUndoableEditListener(ed.um)
        cellEd = ed
        // pushed records whether this session took a checkpoint; with snap false it is cleared, so
        // endCellEdit never pops an undo entry this session did not add.
        if (snap) checkpoint() else ed.pushed = false
        a.getDocument().addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { cellTimer.restart() }
            override fun removeUpdate(e: DocumentEvent) { cellTimer.restart() }
            override fun changedUpdate(e: DocumentEvent) {}
        })
        a.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) = cellKey(e)
        })
        val plainPaste = a.actionMap.get(DefaultEditorKit.pasteAction)
        // Clipboard text that isGridText accepts is spread over the cells starting at this one,
        // and any other text goes through the pane's normal paste.
        a.actionMap.put(DefaultEditorKit.pasteAction, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                val t2 = Clip.text()
                if (t2 != null && isGridText(t2)) pasteGrid(ed.ref, t2)
                else if (plainPaste != null) plainPaste.actionPerformed(e) else a.paste()
            }
        })
        a.addCaretListener { if (cellEd === ed) bar.sync() }
        a.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                // Pane-local mouse points are shifted by the pane's position to give canvas
                // coordinates for the cell hit tests.
                dragCellsTo(ed.ref, Point(a.x + e.x, a.y + e.y))
            }
        })
        a.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (SwingUtilities.isRightMouseButton(e)) { cellMenu(Point(a.x + e.x, a.y + e.y)); return }
                if (e.isShiftDown && e.clickCount == 1) {
                    e.consume(); extendCellsTo(ed.ref, Point(a.x + e.x, a.y + e.y)); return
                }
            }
            override fun mouseReleased(e: MouseEvent) { cellPress = null }
        })
        canvas.add(a)
        placeCellEd()
        a.requestFocusInWindow()
        // Caret placement priority: an explicit offset, then the clicked point mapped into the
        // pane, then the start or end. Each result is clamped to the text length.
        when {
            caretAt != null -> a.caretPosition = caretAt.coerceIn(0, a.document.length)
            click != null -> {
                val p = SwingUtilities.convertPoint(canvas, click, a)
                a.caretPosition = a.viewToModel2D(Point2D.Float(p.x.toFloat(), p.y.toFloat())).coerceIn(0, a.document.length)
            }
            else -> a.caretPosition = if (atEnd) a.document.length else 0
        }
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    private fun restartCellEdit() {
        val ed = cellEd ?: return
        val caret = ed.area.caretPosition
        val ref = ed.ref
        endCellEdit(true)
        // Rebuilds the pane for the same cell with the caret kept at the same offset, and takes a
        // fresh checkpoint.
        startCellEdit(ref, caretAt = caret, snap = true)
    }

    private fun pushCellText() {
        val ed = cellEd ?: return
        val t = tableOf(ed.ref.block) ?: return
        val c = t.rows.getOrNull(ed.ref.row)?.cells?.getOrNull(ed.ref.idx) ?: return
        val now = readCell(ed.area, c)
        // Nothing changes when the pane's content equals the stored blocks, so dirty stays unset
        // and no layout is run.
        if (c.blocks == now) return
        val o = doc.blocks[ed.ref.block] as EObject
        // The table block is replaced by a new EObject that keeps its images and inherits from the
        // old block.
        doc.blocks[ed.ref.block] = EObject(
            TableTools.setCellBlocks(t, ed.ref.row, ed.ref.idx, now), o.images,
        ).inherit(doc.blocks[ed.ref.block])
        lay = layouter.layout(doc)
        canvas.revalidate(); canvas.repaint()
        if (!dirty) { dirty = true; onDirty?.invoke() }
        // Layout may have moved or resized the cell, so the pane is placed again.
        placeCellEd()
    }

    private fun endCellEdit(keep: Boolean) {
        val ed = cellEd ?: return
        // Stopped before the final push so a pending tick cannot act on a pane that is being
        // removed.
        cellTimer.stop()
        if (keep) pushCellText()
        cellEd = null
        canvas.remove(ed.area)
        val c = cellOf(ed.ref)
        // When the cell no longer exists, only a repaint is done and the undo stack is left
        // untouched.
        if (c == null) { canvas.repaint(); return }
        // An edit that left the cell unchanged drops the checkpoint taken when it started
        if (c.blocks == ed.startBlocks && ed.pushed) undo.removeLastOrNull()
        lay = layouter.layout(doc)
        canvas.revalidate(); canvas.repaint()
        onStatus?.invoke()
    }

    /**
     * Lists a table's cells row by row, left to right by col; idx is the cell's position in the
     * unsorted row list. Cells with col 2, 0 give idx 1, then idx 0.
     */
    private fun cellOrder(b: Int): List<CellRef> {
        val t = tableOf(b) ?: return emptyList()
        return t.rows.flatMapIndexed { r, row ->
            row.cells
                .sortedBy { it.col }
                .map { c -> CellRef(b, r, row.cells.indexOf(c)) }
        }
    }

    private fun cellKey(e: KeyEvent) {
        val ed = cellEd ?: return
        val a = ed.area
        val ctrl = e.isControlDown || e.isMetaDown
        when {
            e.keyCode == KeyEvent.VK_TAB -> {
                e.consume()
                cellKeyGo(ed, e, if (e.isShiftDown) -1 else 1, atEnd = false)
            }
            e.keyCode == KeyEvent.VK_ESCAPE -> {
                e.consume()
                val b = ed.ref.block
                // Escape leaves the cell but keeps the whole table block selected, with focus back
                // on the canvas.
                selObj = b
                endCellEdit(keep = true)
                selObj = b
                canvas.requestFocusInWindow(); canvas.repaint(); onStatus?.invoke()
            }
            e.keyCode == KeyEvent.VK_F5 -> {
                e.consume()
                selectCell(ed.ref)
            }
            ctrl && e.keyCode == KeyEvent.VK_Z -> { e.consume(); if (e.isShiftDown) redo() else undo() }
            ctrl && e.keyCode == KeyEvent.VK_Y -> { e.consume(); redo() }
            ctrl && e.keyCode == KeyEvent.VK_S -> { e.consume(); pushCellText(); onSave?.invoke() }
            ctrl && e.keyCode == KeyEvent.VK_B -> { e.consume(); toggleBold() }
            ctrl && e.keyCode == KeyEvent.VK_I -> { e.consume(); toggleItalic() }
            ctrl && e.keyCode == KeyEvent.VK_U -> { e.consume(); toggleUnderline() }
            ctrl && e.keyCode == KeyEvent.VK_L -> { e.consume(); setAlign(Align.LEFT) }
            ctrl && e.keyCode == KeyEvent.VK_E -> { e.consume(); setAlign(Align.CENTER) }
            ctrl && e.keyCode == KeyEvent.VK_R -> { e.consume(); setAlign(Align.RIGHT) }
            ctrl && e.keyCode == KeyEvent.VK_J -> { e.consume(); setAlign(Align.JUSTIFY) }
            ctrl && e.keyCode == KeyEvent.VK_CLOSE_BRACKET -> { e.consume(); growSize(1) }
            ctrl && e.keyCode == KeyEvent.VK_OPEN_BRACKET -> { e.consume(); growSize(-1) }
            // Arrow keys leave the cell only at its edges; Left and Right do so only with no
            // selection.
            !e.isShiftDown && !ctrl -> when {
                e.keyCode == KeyEvent.VK_UP && cellKeyLineOf(a, a.caretPosition) == 0 ->
                    cellKeyVertical(ed, e, -1)
                e.keyCode == KeyEvent.VK_DOWN && (
                    cellKeyLineOf(a, a.caretPosition) == 2 ||
                        cellKeyLineOf(a, a.caretPosition) == 0 &&
                        cellKeyLineOf(a, a.document.length) == 0
                    ) -> cellKeyVertical(ed, e, 1)
                // Moving left from offset 0 enters the previous cell with the caret at its end.
                e.keyCode == KeyEvent.VK_LEFT && a.caretPosition == 0 &&
                    a.selectionStart == a.selectionEnd -> cellKeyGo(ed, e, -1, atEnd = true)
                e.keyCode == KeyEvent.VK_RIGHT && a.caretPosition == a.document.length &&
                    a.selectionStart == a.selectionEnd -> cellKeyGo(ed, e, 1, atEnd = false)
            }
        }
    }

    /**
     * The cell's own style comes first; outside a cell, or when the cell has none, a 10pt default
     * is used.
     */
    private fun cellBase(): CharStyle =
        cellEd?.let { cellOf(it.ref)?.let(TableTools::styleOf) } ?: CharStyle(
            sizePt = 10f, fontId = "함초롬바탕",
        )

    private fun cellStyleNow(): CharStyle? {
        val ed = cellEd ?: return null
        val p = ed.area
        // With no selection, pending input attributes win, since they hold formatting chosen
        // before anything was typed.
        if (p.selectionStart == p.selectionEnd) {
            (p.inputAttributes.getAttribute(MOA_ST) as? CharStyle)?.let { return it }
        }
        // Otherwise the style is read from the first selected character, or from the one before
        // the caret. With the caret at 0, max keeps the offset at 0.
        val pos = if (p.selectionStart != p.selectionEnd) p.selectionStart
            else max(0, p.caretPosition - 1)
        val a = p.styledDocument.getCharacterElement(pos).attributes
        return (a.getAttribute(MOA_ST) as? CharStyle) ?: cellBase()
    }

    private fun cellRuns(): List<Triple<Int, Int, CharStyle>> {
        val ed = cellEd ?: return emptyList()
        val p = ed.area
        val d = p.styledDocument
        val s = p.selectionStart
        val e = p.selectionEnd
        val out = ArrayList<Triple<Int, Int, CharStyle>>()
        var i = s
        // Splits the selection at character-element boundaries. For selection 3..10 with an
        // element ending at 6, this gives (3,3,…) and then (6,…). coerceAtLeast makes sure each
        // step advances.
        while (i < e) {
            val el = d.getCharacterElement(i)
            val b = min(e, el.endOffset).coerceAtLeast(i + 1)
            out.add(Triple(i, b - i, (el.attributes.getAttribute(MOA_ST) as? CharStyle) ?: cellBase()))
            i = b
        }
        return out
    }

    private fun cellApplyChar(change: (CharFmt) -> CharFmt) {
        val ed = cellEd ?: return
        val p = ed.area
        val d = p.styledDocument
        if (p.selectionStart == p.selectionEnd) {
            val base = cellStyleNow() ?: cellBase()
            val ns = TableOps.applyFmt(base, change)
            // An empty pane has no character to carry the style, so it is set on offset 0 as well
            // as in the input attributes.
            if (d.length == 0) d.setCharacterAttributes(0, 1, attrsFor(ns), true)
            val ia = p.inputAttributes
            // The input attributes are cleared before the new style is added, so text typed next
            // gets only the new style.
            ia.removeAttributes(ia.copyAttributes())
            ia.addAttributes(attrsFor(ns))
        } else {
            // Each run keeps its own style and has only the requested change applied, so mixed
            // formatting in a selection survives.
            for ((a, n, st) in cellRuns())
                d.setCharacterAttributes(a, n, attrsFor(TableOps.applyFmt(st, change)), true)
        }
        pushCellText()
        bar.sync()
        // Toolbar actions can take focus away, so focus goes back to the pane later, but only if
        // the same session is still open.
        SwingUtilities.invokeLater { if (cellEd === ed) p.requestFocusInWindow() }
    }

    private inner class CellStyles : StyleContext() {
        override fun getFont(attr: AttributeSet): Font {
            val st = attr.getAttribute(MOA_ST) as? CharStyle
                ?: return super.getFont(attr)
            // The layouter's font is scaled to the view, so 10pt at a scale of 1.5 gives a
            // 15-point font.
            return layouter.font(EDoc.charFmt(st)).deriveFont(st.sizePt * scale)
        }
    }
}
