/*
 * Turns mouse input on the editor canvas into text, table, image and object editing. A press picks
 * one mode: a table handle, column edge or image corner drag, cell editing or cell selection, an
 * object drag, note or header/footer editing, or caret placement chosen by click count. Each drag
 * keeps its state in its own nullable field. mouseDragged updates the first non-null one in a
 * fixed order, and mouseReleased clears it and commits the result. The format painter waits in
 * painterFmt until a release finds a text selection.
 */
package app.moa.desktop

import app.docviewer.api.Block
import java.awt.Cursor
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.math.abs

/**
 * Text selection runs from anchor to caret, and both are equal when nothing is selected.
 */
class EditorView : DocView {

    // caret / selection
    private var caret: Pos
    private var anchor: Pos

    /**
     * Called after the caret, cell selection or object selection changes.
     */
    override var onStatus: (() -> Unit)? = null

    private val canvas: JComponent

    private var selObj: Int? = null          // 选中的对象块索引
    private var objDrag: ObjDrag? = null

    /**
     * drop stays -1 until dragging finds a target, and release moves the block only when on is set
     * and drop is at least 0.
     */
    private class ObjDrag(val block: Int, val start: Point) {
        var on = false
        var dxPt = 0f; var dyPt = 0f     // 累计位移（pt）
        var drop = -1; var dropPage = 0; var dropY = 0f  // 文档流中的新位置
    }

    private var colDrag: ColDrag? = null
    private var imgDrag: ImgDrag? = null
    private var cellEd: CellEd? = null   // 单元格原地编辑覆盖层
    private var cellSel: CellSel? = null // 多单元格选区
    private var cellPress: CellRef? = null // 按下时选中的单元格（据此开始按指针拖动建区）
    private var tblDrag: TblDrag? = null // 表格尺寸/缩放把手拖动
    /** 格式刷：非 null 时，鼠标松开且有选区时把它应用到选区并退出。 */
    private var painterFmt: CharFmt? = null

    /**
     * cur starts at start and is replaced by the pointer's page coordinate on every drag event.
     */
    private class ImgDrag(val block: Int, val start: Float, val w: Float, val h: Float, val page: Int, val left: Float, val top: Float) {
        var cur = start
    }

    private inner class Mouse : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            canvas.requestFocusInWindow()
            // The cell menu opens only when a cell lies under the pointer; any other right click
            // does nothing.
            if (SwingUtilities.isRightMouseButton(e)) { if (cellAt(e.point, true) != null) cellMenu(e.point); return }
            if (!SwingUtilities.isLeftMouseButton(e)) return
            if (e.clickCount == 1) {
                // Handles, column edges and image corners are checked before cells, so they win
                // when they overlap a cell.
                tableHandleAt(e.point)?.let { (b, h) -> startTblDrag(b, h, e.point); return }
                colEdgeAt(e.point)?.let { (b, edge) -> cellSel = null; startColDrag(b, edge, e.point); return }
                imgCornerAt(e.point)?.let { startImgDrag(it, e.point); return }
            }
            // Shift+单击：从正在编辑或已选的单元格扩展矩形选区，不进入编辑。
            if (e.isShiftDown && e.clickCount == 1) {
                // The range grows from the cell being edited, or else from the selection's anchor
                // cell ar/ac mapped through TableOps.at.
                val from = cellEd?.ref ?: cellSel?.let { s -> tableOf(s.block)?.let { t -> val sl = TableOps.at(t, s.ar, s.ac); if (sl != null) CellRef(s.block, sl.first, sl.second) else null } }
                if (from != null) {
                    val under = cellAt(e.point, true)
                    // Extending works only inside the same table block; otherwise the click falls
                    // through and clears the edit and the selection.
                    if (under != null && under.block == from.block) { extendCellsTo(from, e.point); return }
                }
            }
            if (cellEd != null) endCellEdit(true)
            if (cellSel != null) { cellSel = null; canvas.repaint(); onStatus?.invoke() }
            // Both paths set cellPress, so a drag that follows can grow a cell range from this
            // cell.
            if (e.clickCount == 1) cellAt(e.point)?.let { ref -> objDrag = null; cellPress = ref; startCellEdit(ref, e.point); return }
            // 否则选中整个单元格，并记下按下的单元格以便拖动框选。
            if (e.clickCount == 1) cellAt(e.point, true)?.let { ref -> objDrag = null; cellPress = ref; selectCell(ref); return }
            // 双击表格 → 编辑单元格或表格；否则选中对象并开始拖动
            objectAt(e.point)?.let { b ->
                if (e.clickCount == 2 && (doc.blocks[b] as? EObject)?.block is Block.Table) {
                    objDrag = null
                    // A double click over a cell edits that cell; elsewhere on the table it edits
                    // the whole table.
                    cellAt(e.point)?.let { startCellEdit(it, e.point); return }
                    editTable(b); return
                }
                commitComposition()
                selObj = b; objDrag = ObjDrag(b, e.point)
                // Moving the caret next to the object collapses any text selection, so only the
                // object stays selected.
                caret = nearestPara(b + 1, true); anchor = caret; canvas.cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR); canvas.repaint(); onStatus?.invoke(); return
            }
            if (selObj != null) { selObj = null; canvas.repaint(); onStatus?.invoke() }
            if (e.clickCount == 2) {
                noteAt(e.point)?.let { editNote(it); return }
                hfAt(e.point)?.let { editHeaderFooter(it, pagePt(e.point).first); return }
            }
            val pos = hit(e.point)
            when (e.clickCount) {
                2 -> {                                // 双击 = 选中一个单词
                    commitComposition()
                    val p = doc.para(pos.block); val s = wordStart(p, pos.offset)
                    // 选中单词，不含其后的空格。
                    val wstart = when {
                        // At the paragraph end or on a space, wordStart is used; otherwise the
                        // word holding the offset is selected. In "ab cd", offset 2 is a space, so
                        // the start comes from wordStart.
                        pos.offset >= p.length || p.text[pos.offset] == ' ' -> s
                        else -> wordStartAt(p, pos.offset)      // 落在单词字符上 → 从该词开头选起
                    }
                    anchor = Pos(pos.block, wstart); caret = Pos(pos.block, wordEndNoSpace(p, pos.offset))
                    afterMove(false, ensure = false)
                }
                // Triple click selects offsets 0 through the paragraph length.
                3 -> { commitComposition(); anchor = Pos(pos.block, 0); caret = Pos(pos.block, doc.para(pos.block).length); afterMove(false, ensure = false) }  // 三击 = 选中整段
                else -> move(pos, e.isShiftDown)
            }
        }
        override fun mouseMoved(e: MouseEvent) {
            if (painterFmt != null) return      // 格式刷激活时保持画笔光标
            tableHandleAt(e.point)?.let { (_, h) -> canvas.cursor = Cursor.getPredefinedCursor(handleCursor(h)); return }
            val cur = when {
                colEdgeAt(e.point) != null -> Cursor.E_RESIZE_CURSOR
                imgCornerAt(e.point) != null -> Cursor.SE_RESIZE_CURSOR
                cellAt(e.point, true) != null -> Cursor.TEXT_CURSOR
                objectAt(e.point) != null -> Cursor.MOVE_CURSOR
                else -> Cursor.TEXT_CURSOR
            }
            canvas.cursor = Cursor.getPredefinedCursor(cur)
        }
        override fun mouseDragged(e: MouseEvent) {
            // The drag only counts once the pointer's x plus y distance exceeds 2/scale page
            // units. At scale 2 the limit is 1, so moves of 0.6 and 0.5 (1.1) turn it on.
            tblDrag?.let { d -> val (_, tx, ty) = pagePt(e.point); d.cx = tx; d.cy = ty; if (!d.on && (abs(d.cx - d.sx) + abs(d.cy - d.sy)) > 2f / scale) d.on = true; canvas.repaint(); return }
            colDrag?.let { it.cur = pagePt(e.point).second; canvas.repaint(); return }
            imgDrag?.let { it.cur = pagePt(e.point).second; canvas.repaint(); return }
            cellPress?.let { press ->
                val ed = cellEd
                // While the pressed cell is being edited and no range exists, dragging moves the
                // end of the text selection inside the editor. The offset is clamped to the
                // document length.
                if (ed != null && cellSel == null && cellAt(e.point, true) == press) {
                    val tp = SwingUtilities.convertPoint(canvas, e.point, ed.area)
                    ed.area.moveCaretPosition(ed.area.viewToModel2D(tp).coerceIn(0, ed.area.document.length)); return
                }
                dragCellsTo(press, e.point); return
            }
            objDrag?.let { dragObject(it, e.point); return }
            // Plain text drag selection reacts only to the left button and scrolls a 20×20 box
            // around the pointer into view.
            if (!SwingUtilities.isLeftMouseButton(e)) return
            caret = hit(e.point); afterMove(false, ensure = false); canvas.scrollRectToVisible(Rectangle(e.x - 10, e.y - 10, 20, 20))
        }
        override fun mouseReleased(e: MouseEvent) {
            // Cleared before any other check, so a cell range drag always ends on release.
            cellPress = null
            tblDrag?.let { d -> tblDrag = null; finishTblDrag(d); return }
            colDrag?.let { d -> colDrag = null; finishColDrag(d); return }
            imgDrag?.let { d -> imgDrag = null; finishImgDrag(d); return }
            objDrag?.let { d -> objDrag = null; if (d.on && d.drop >= 0) moveObject(d.block, d.drop, d.dxPt) else canvas.repaint(); return }
            val painter = painterFmt ?: return
            // Without a selection the painter stays active for the next release.
            if (hasSel) { painterFmt = null; canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR); applyChar { painter } }
        }
    }

}
