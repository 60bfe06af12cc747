/*
 * Holds the editor's selection state and turns mouse presses into selection, editing and dragging
 * actions. The text selection runs from anchor to caret. Object selection uses selObj plus the
 * extra shapes in selMore. Cell editing, cell ranges, object drags and shape drawing each keep
 * their own nullable state field. The Mouse handler checks each press against a fixed priority
 * chain and stops at the first match: context menus, link opening, a pending shape tool, table and
 * image handles, cells, objects, then double-click targets. Only when nothing else matches does it
 * fall through to plain text caret placement by click count.
 */
package app.moa.desktop

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities

class EditorView : DocView {

    // --- model & selection ---
    private var caret = Pos(0, 0)
    /**
     * Fixed end of the text selection, with caret as the moving end; when the two are equal
     * nothing is selected, which is why the press handler assigns both together when it places the
     * caret.
     */
    private var anchor = Pos(0, 0)

    /** Called when the selection or caret changes. */
    var onStatus: (() -> Unit)? = null

    /** Swing canvas. */
    private val canvas: JComponent

    /** Object (image/shape/table ...) currently selected: index of [EDoc.blocks] */
    private var selObj: Int? = null

    /** Multi-selected shape blocks (additional to selObj; shift+click). */
    private val selMore = LinkedHashSet<Int>()

    // Object being dragged
    private var objDrag: ObjDrag? = null

    /** Cell being edited in place */
    private var cellEd: CellEd? = null

    /** Selected cell range (shift+click) */
    private var cellSel: CellSel? = null

    // Cell hit by the last press
    private var cellPress: CellRef? = null

    /** Shape kind waiting to be drawn with the shape tool (dragging on a page makes a shape). null is normal mode */
    private var pendingShape: app.docviewer.api.ShapeKind? = null

    /** Shape being drawn */
    private var shapeDraw: ShapeDraw? = null

    /** Shape in progress (dragging to specify size from page and point coordinates) */
    private class ShapeDraw(val kind: app.docviewer.api.ShapeKind, val page: Int, val sx: Float, val sy: Float) {

        /**
         * Current corner of the shape being drawn, in the same page point coordinates as sx and
         * sy; it starts equal to the start point, so the shape has zero size until the corner
         * changes.
         */
        var cx = sx

        var cy = sy

    }


    /**
     * Only the press is handled here; each branch returns once it has acted, so the order of the
     * checks decides which target wins when several overlap at one point.
     */
    private inner class Mouse : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            // Focus is requested on every press, before any branch can return, so keys typed after
            // any click reach the canvas.
            canvas.requestFocusInWindow()
            // Right-click = context menu for a cell, an object or text
            if (SwingUtilities.isRightMouseButton(e)) {
                // The cell test runs before the object test because a table is itself an object; a
                // right-click inside a table therefore gets the cell menu, not the object menu.
                if (cellAt(e.point, any = true) != null) { cellMenu(e.point); return }
                val ro = objectAt(e.point)
                if (ro != null) { objectMenu(e.point, ro); return }
                textMenu(e.point); return
            }
            // Ctrl/Cmd+click = open a link (before hitting object selection)
            if (SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1 && (e.isControlDown || e.isMetaDown)) {
                val u = linkAt(e.point)
                if (u != null) { openLink(u); return }
            }
            if (!SwingUtilities.isLeftMouseButton(e)) return
            // Draw with a shape tool: start a size-specifying drag from the page (point coordinates)
            val kind = pendingShape
            // The shape tool is one-shot: clearing pendingShape means the next press is handled
            // normally, and only shapeDraw remembers the start page and point.
            if (kind != null) {
                val (pi, px, py) = pagePt(e.point)
                shapeDraw = ShapeDraw(kind, pi, px, py)
                pendingShape = null
                return
            }
            // Table handle → column edge → image corner take precedence over cells and objects
            if (e.clickCount == 1) {
                tableHandleAt(e.point)?.let { (b, h) -> startTblDrag(b, h, e.point); return }
                // Any cell range is dropped before a column drag starts.
                colEdgeAt(e.point)?.let { (b, e2) -> cellSel = null; startColDrag(b, e2, e.point); return }
                imgCornerAt(e.point)?.let { (b, s) -> startImgDrag(b, e.point, s); return }
            }
            // shift + click in the cell: extend the selection from the anchor cell
            if (e.isShiftDown && e.clickCount == 1) {
                // The extension anchor is the cell being edited, or else the range's ar/ac cell
                // resolved through TableOps.at. It only applies when the clicked cell is in the
                // same table block; otherwise the press falls through.
                val anchor: CellRef? = cellEd?.ref
                    ?: cellSel?.let { tableOf(it.block)?.let { t -> TableOps.at(t, it.ar, it.ac)?.let { p -> CellRef(it.block, p.first, p.second) } } }
                if (anchor != null) {
                    cellAt(e.point, any = true)?.let { c ->
                        if (c.block == anchor.block) { extendCellsTo(anchor, e.point); return }
                    }
                }
            }
            // An open cell edit is ended with true before any later selection change.
            if (cellEd != null) endCellEdit(true)
            // single click / drag outside the cell = release the cell range selection
            if (cellSel != null) { cellSel = null; canvas.repaint(); onStatus?.invoke() }
            // click in a cell = start editing that cell
            if (e.clickCount == 1) {
                // This first lookup, without any, starts an in-place edit. The second lookup, with
                // any = true, only selects the cell. The edit case must stay first or editable
                // cells would just be selected.
                cellAt(e.point)?.let { ref ->
                    objDrag = null; cellPress = ref
                    startCellEdit(ref, e.point); return
                }
            }
            if (e.clickCount == 1) {
                cellAt(e.point, any = true)?.let { ref ->
                    objDrag = null; cellPress = ref
                    selectCell(ref); return
                }
            }
            // shift+click: additional multi-selection of shapes (before object selection)
            if (e.isShiftDown && e.clickCount == 1 && selObj != null) {
                objectAt(e.point)?.let { ob ->
                    if (ob != selObj && (doc.blocks[ob] as? EObject)?.block is app.docviewer.api.Block.Shape) {
                        // Toggles membership: remove returns false when the index was absent, and
                        // then it is added.
                        if (!selMore.remove(ob)) selMore.add(ob)
                        objDrag = null; canvas.repaint(); onStatus?.invoke(); return
                    }
                }
            }
            // Object hit (image/table/shape/chart) → object selection + dragging (double-click opens the object's editing)
            objectAt(e.point)?.let { b ->
                if (e.clickCount == 1 && b != selObj) selMore.clear()
                if (e.clickCount == 2) {
                    val eo = doc.blocks[b] as? EObject
                    if (eo != null && eo.block is app.docviewer.api.Block.Table) {
                        objDrag = null
                        // Double-clicking a table edits the cell under the pointer, or opens the
                        // table dialog when no cell is hit.
                        cellAt(e.point)?.let { startCellEdit(it, e.point) } ?: editTable(b)
                        return
                    }
                    // Only shapes whose parts is null open the shape text dialog; other shapes
                    // fall through to selection and drag.
                    if (eo != null && eo.block is app.docviewer.api.Block.Shape && (eo.block as app.docviewer.api.Block.Shape).parts == null) {
                        objDrag = null; selObj = b; Dialogs.shapeText(this@EditorView); return
                    }
                    if (eo != null && eo.chartData != null) {
                        objDrag = null; selObj = b; DocumentChart.insert(this@EditorView); return
                    }
                    val ei = eo
                    if (ei != null && ei.block is app.docviewer.api.Block.Image) {
                        objDrag = null; selObj = b; Dialogs.imageProps(this@EditorView); return
                    }
                }
                // The caret is moved to the nearest paragraph after the object at index b, so that
                // anchor equals caret and no text stays selected alongside the object.
                commitComposition(); selObj = b; objDrag = ObjDrag(b, e.point)
                caret = nearestPara(b + 1, forward = true); anchor = caret
                canvas.cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                canvas.repaint(); onStatus?.invoke(); return
            }
            // A press that reaches here hit no object, so the whole object selection, extra shapes
            // included, is cleared.
            if (selObj != null) { selObj = null; selMore.clear(); canvas.repaint(); onStatus?.invoke() }
            // Double-click on a note reference mark = jump to editing of that note
            if (e.clickCount == 2) {
                noteAt(e.point)?.let { id -> editNote(id); return }
                // Equation double-click: the character at or right before the click position holds an equation = open the dialog
                run {
                    val g = hit(e.point)
                    val pa = doc.blocks.getOrNull(g.block) as? EPara
                    // Both the character at the click offset and the one before it are tried. A
                    // click at offset 5 checks fmts[5], then fmts[4]. The caret is placed just
                    // after the matching character.
                    val sr = listOf(g.offset, g.offset - 1).firstOrNull { pa != null && it in 0 until pa.length && pa.fmts[it].eq != null }
                    if (sr != null) { caret = Pos(g.block, sr + 1); anchor = caret; Dialogs.equation(this@EditorView); return }
                    // memo (comment) double-click: directly under the click position = memo comment = open the dialog
                    if (pa != null && g.offset in 0 until pa.length && pa.fmts[g.offset].memo != null) {
                        caret = g; anchor = g; Dialogs.memo(this@EditorView); return
                    }
                }
                // double-click on header/footer (band in the page margin) = edit the header/footer for that page
                hfAt(e.point)?.let { z -> editHeaderFooter(z, pagePt(e.point).first); return }
            }
            val p = hit(e.point)
            // Two clicks select a word, three select the whole paragraph from 0 to its length, and
            // any other count moves the caret, extending the selection when shift is held.
            when (e.clickCount) {
                2 -> {
                    commitComposition()   // commit the preedit before selecting the word
                    val para = doc.para(p.block)
                    val s = wordStart(para, p.offset)
                    // When the clicked character is not a space, the word start comes from
                    // wordStartAt; on a space or at the paragraph end, wordStart is used.
                    val st = if (p.offset < para.length && para.text[p.offset] != ' ') wordStartAt(para, p.offset) else s
                    anchor = Pos(p.block, st); caret = Pos(p.block, wordEndNoSpace(para, p.offset))
                    afterMove(keepGoal = false, ensure = false)
                }
                3 -> { commitComposition(); anchor = Pos(p.block, 0); caret = Pos(p.block, doc.para(p.block).length); afterMove(keepGoal = false, ensure = false) }
                else -> move(p, e.isShiftDown)
            }
        }

}
}
