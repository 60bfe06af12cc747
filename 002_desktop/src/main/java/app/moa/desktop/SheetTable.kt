/*
 * Swing table that draws a sheet's merged ranges and keeps editing and keyboard moves aligned to
 * merge anchors. It also adds two mouse gestures on the current selection: a fill handle dragged
 * from the bottom-right corner, and a move drag started on the selection border. A press sets one
 * of two drag states (fh for fill, mv for move), motion events update their current row and
 * column, and paint draws a dashed preview from them. Release hands the ranges to the sheet's
 * fillTo or moveCells and clears the state. Merges, notes, links and validation are all read from
 * sheet.current on every call.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.EventObject

import javax.swing.CellRendererPane
import javax.swing.JTable
import javax.swing.SwingUtilities

/** 병합 셀 렌더링을 지원하는 JTable. */
class SheetTable(
    private val sheet: SheetView,
    model: javax.swing.table.TableModel,
) : JTable(model) {
    /**
     * Used only to stamp the top-left cell's renderer across a whole merged rectangle; it is added
     * as a child in init so painting through it is parented to this table.
     */
    private val mergePane = CellRendererPane()

    init { add(mergePane) }

    // 채우기 핸들 드래그 상태: [r1,c1,r2,c2, 현재 r,c]
    private var fh: IntArray? = null

    /**
     * Merges are painted after the normal cell pass so each merged area covers its cells with a
     * single renderer taken from the top-left cell. A merge reaching past the current row or
     * column count is skipped, and one outside the clip is not drawn. Width and height are cut by
     * one so the fill stops short of the grid lines, then a grid-colored border drawn one pixel
     * outward closes the area.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val clip = g.clipBounds ?: return
        for (m in sheet.current.merges) {
            if (m.r2 >= rowCount || m.c2 >= columnCount) continue
            val a = getCellRect(m.r1, m.c1, true)
            val b = getCellRect(m.r2, m.c2, true)
            val r = a.union(b)
            if (!r.intersects(clip)) continue
            val comp = prepareRenderer(getCellRenderer(m.r1, m.c1), m.r1, m.c1)
            g.color = comp.background ?: Color.WHITE
            g.fillRect(r.x, r.y, r.width - 1, r.height - 1)
            mergePane.paintComponent(g, comp, this, r.x, r.y, r.width - 1, r.height - 1, true)
            g.color = gridColor
            g.drawRect(r.x - 1, r.y - 1, r.width, r.height)
        }
    }

    /**
     * Editing is refused when the press hit a filter arrow or the sheet is not editable. A typed
     * key in a multi-cell selection edits the anchor cell instead of the cell Swing passed. A cell
     * inside a merge is redirected to the merge's top-left, e.g. (3,2) inside merge (2,1)-(3,3)
     * edits (2,1).
     */
    override fun editCellAt(row0: Int, column0: Int, e: EventObject?): Boolean {
        if (e is MouseEvent && sheet.filterArrowAt(e.point) != null) return false
        if (!sheet.editable()) return false // 편집 불가 상태
        var row = row0; var column = column0
        // 다중 선택 상태에서 키 입력: 기준(anchor) 셀을 편집 대상으로
        if (e is KeyEvent && (selectedRowCount > 1 || selectedColumnCount > 1)) {
            val ar = selectionModel.anchorSelectionIndex
            val ac = columnModel.selectionModel.anchorSelectionIndex
            if (ar >= 0 && ac >= 0) { row = ar; column = ac }
        }
        // 병합 영역은 좌상단 셀에서만 편집
        sheet.current.mergeAt(row, column)?.let { row = it.r1; column = it.c1 }
        val ok = super.editCellAt(row, column, e)
        // 키 입력으로 시작하면 빈 편집기(키가 내용을 바꿈), 아니면 셀 원본 텍스트를 채움
        if (ok) sheet.editorField.text = if (e is KeyEvent) "" else sheet.current.rawText(row, column)
        return ok
    }

    /**
     * Plain moves (no toggle or extend) never stop inside a merge except on its top-left cell. If
     * the lead was already inside the merge, the move continues past it: with merge (2,1)-(3,3),
     * lead (2,1) and a request for (2,2), col > pc sends the selection to (2,4). If that target is
     * off the table, or the lead came from outside, the selection snaps to the top-left. Columns
     * are checked before rows, so a diagonal request counts as horizontal.
     */
    override fun changeSelection(row: Int, col: Int, toggle: Boolean, extend: Boolean) {
        if (!toggle && !extend) {
            val m = sheet.current.mergeAt(row, col)
            if (m != null && (row != m.r1 || col != m.c1)) {
                // 이전 위치가 병합 영역 안이면 이동 방향으로 병합 너머로 건너뜀
                val pr = selectionModel.leadSelectionIndex
                val pc = columnModel.selectionModel.leadSelectionIndex
                if (pr in m.r1..m.r2 && pc in m.c1..m.c2) {
                    val (nr, nc) = when {
                        col > pc -> row to m.c2 + 1
                        col < pc -> row to m.c1 - 1
                        row > pr -> m.r2 + 1 to col
                        else -> m.r1 - 1 to col
                    }
                    if (nr in 0 until rowCount && nc in 0 until columnCount) {
                        super.changeSelection(nr, nc, false, false); return
                    }
                }
                super.changeSelection(m.r1, m.c1, false, false); return
            }
        }
        super.changeSelection(row, col, toggle, extend)
    }

    /** 현재 선택 영역의 좌상/우하 [r1,c1,r2,c2], 없으면 null. */
    private fun selBounds(): IntArray? {
        // Takes the first and last selected row and column, so a non-contiguous selection becomes
        // its bounding box.
        val rs = selectedRows
        val cs = selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return null
        return intArrayOf(rs.first(), cs.first(), rs.last(), cs.last())
    }

    /**
     * Pixel rectangle spanning from cell b[0],b[1] to cell b[2],b[3], including intercell spacing.
     */
    private fun selRect(b: IntArray): Rectangle {
        val a = getCellRect(b[0], b[1], true)
        val z = getCellRect(b[2], b[3], true)
        return a.union(z)
    }

    /** 마우스가 선택 영역 테두리 근처(이동 손잡이)인가. */
    private fun onSelEdge(p: Point): Boolean {
        if (isEditing) return false
        val b = selBounds() ?: return false
        val r = selRect(b)
        // The move handle is a band 4 pixels on either side of the selection outline: inside the
        // rectangle grown by 4 but not inside the one shrunk by 4.
        val outer = Rectangle(r.x - 4, r.y - 4, r.width + 8, r.height + 8)
        val inner = Rectangle(r.x + 4, r.y + 4, r.width - 8, r.height - 8)
        return outer.contains(p) && !inner.contains(p)
    }

    /** 선택 영역 우하 모서리의 채우기 핸들 사각형. */
    private fun handleRect(): Rectangle? {
        if (isEditing) return null
        val b = selBounds() ?: return null
        val r = selRect(b)
        // A 9x9 square placed 5 pixels up and left of the bottom-right corner; it is null while
        // editing or with no selection, which also hides the handle in paint.
        return Rectangle(r.x + r.width - 5, r.y + r.height - 5, 9, 9)
    }

    /**
     * grab is the cell where the drag started and cur is the cell under the pointer now; on
     * release, moveCells gets cur minus grab as the row and column offset.
     */
    private var mv: IntArray? = null   // [r1,c1,r2,c2, grabR,grabC, curR,curC]

    /**
     * Shows the note and/or link of the cell under the pointer, HTML-escaped and separated by a
     * blank line; returns null when the cell has neither, so no tooltip appears.
     */
    override fun getToolTipText(e: MouseEvent): String? {
        val r = rowAtPoint(e.point); val c = columnAtPoint(e.point)
        if (r < 0 || c < 0) return null
        val note = sheet.current.notes[r to c]
        val link = sheet.current.links[r to c]
        if (note == null && link == null) return null
        val parts = mutableListOf<String>()
        if (note != null) parts.add("<b>메모</b><br>" + escapeHtml(note))
        if (link != null) parts.add(escapeHtml(link) + "<br><span style='color:#777'>Ctrl+누르면 열려요</span>")
        return "<html>" + parts.joinToString("<br><br>") + "</html>"
    }

    /**
     * Left presses are checked in priority order: the arrow strip of a list-validated cell, a Ctrl
     * or Meta click on a linked cell, the fill handle, then the selection border. Each of these
     * consumes the press, so JTable's own selection handling never sees it. While a fill or move
     * drag is active, release performs the action and clicks are swallowed; every other event
     * falls through to JTable.
     */
    override fun processMouseEvent(e: MouseEvent) {
        if (e.id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1) {
            val r = rowAtPoint(e.point); val c = columnAtPoint(e.point)
            if (r >= 0 && c >= 0) {
                val valid = sheet.current.validFor(r, c)
                if (valid?.kind == "list") {
                    // 콤보 화살표 영역 클릭 → 목록에서 선택
                    val rc = getCellRect(r, c, true)
                    // The arrow strip is the rightmost 16 pixels of the cell; the cell is selected
                    // first so pickFromList acts on it.
                    if (e.x > rc.x + rc.width - 16) {
                        changeSelection(r, c, false, false)
                        sheet.pickFromList(); return
                    }
                }
            }
        }
        if (e.id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)
            && (e.isControlDown || e.isMetaDown)) {
            val r = rowAtPoint(e.point); val c = columnAtPoint(e.point)
            val link = if (r >= 0 && c >= 0) sheet.current.links[r to c] else null
            if (link != null) { sheet.openLink(link); return }
        }
        if (e.id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1) {
            handleRect()?.let { h ->
                if (h.contains(e.point)) {
                    val b = selBounds()!!
                    // The current position starts at the selection's bottom-right corner, so a
                    // release without dragging passes the unchanged range to fillTo.
                    fh = intArrayOf(b[0], b[1], b[2], b[3], b[2], b[3])
                    requestFocusInWindow(); return
                }
            }
        }
        fh?.let { f ->
            if (e.id == MouseEvent.MOUSE_RELEASED) {
                fh = null; repaint()
                // State is cleared before fillTo runs; Ctrl or Meta held at release is passed as
                // the last argument.
                sheet.fillTo(f[0], f[1], f[2], f[3], f[4], f[5], e.isControlDown || e.isMetaDown)
                return
            }
            if (e.id == MouseEvent.MOUSE_CLICKED) return
        }
        if (e.id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1 && onSelEdge(e.point)) {
            val b = selBounds()!!
            // A press outside the cell grid gives -1, which is clamped to 0 so the grab point is a
            // valid index.
            val r0 = rowAtPoint(e.point).coerceAtLeast(0); val c0 = columnAtPoint(e.point).coerceAtLeast(0)
            mv = intArrayOf(b[0], b[1], b[2], b[3], r0, c0, r0, c0)
            requestFocusInWindow(); return
        }
        val m = mv
        if (m != null) {
            if (e.id == MouseEvent.MOUSE_RELEASED) {
                mv = null; repaint()
                // The offset is the rows and columns between the grab cell and the last dragged
                // cell; a zero offset is still passed to moveCells.
                sheet.moveCells(m[0], m[1], m[2], m[3], m[6] - m[4], m[7] - m[5]); return
            }
            if (e.id == MouseEvent.MOUSE_CLICKED) return  // 이동 중 클릭 무시
        }
        super.processMouseEvent(e)
    }

    /**
     * While dragging, the fill or move position is updated only when the pointer is over a row or
     * column, otherwise the last valid index is kept, and a 40x40 box around the pointer is
     * scrolled into view. A move over the fill handle shows a crosshair and returns early.
     * Otherwise the cursor becomes a move cursor on the selection border.
     */
    override fun processMouseMotionEvent(e: MouseEvent) {
        fh?.let { f ->
            if (e.id == MouseEvent.MOUSE_DRAGGED) {
                val r = rowAtPoint(e.point); val c = columnAtPoint(e.point)
                if (r >= 0) f[4] = r; if (c >= 0) f[5] = c
                scrollRectToVisible(Rectangle(e.x - 20, e.y - 20, 40, 40))
                repaint(); return
            }
        }
        if (e.id == MouseEvent.MOUSE_MOVED && handleRect()?.contains(e.point) == true) {
            cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR); return
        }
        mv?.let { m ->
            if (e.id == MouseEvent.MOUSE_DRAGGED) {
                val r = rowAtPoint(e.point); val c = columnAtPoint(e.point)
                if (r >= 0) m[6] = r; if (c >= 0) m[7] = c
                scrollRectToVisible(Rectangle(e.x - 20, e.y - 20, 40, 40))
                repaint(); return
            }
        }
        if (e.id == MouseEvent.MOUSE_MOVED) {
            cursor = if (onSelEdge(e.point)) Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                     else Cursor.getDefaultCursor()
        }
        super.processMouseMotionEvent(e)
    }

    override fun paint(g: Graphics) {
        super.paint(g)
        handleRect()?.let { h ->
            g.color = Color.WHITE
            g.fillRect(h.x - 1, h.y - 1, h.width + 2, h.height + 2)
            g.color = Moa.accent
            g.fillRect(h.x + 1, h.y + 1, h.width - 2, h.height - 2)
        }
        fh?.let { f ->
            val down = f[4] - f[2]; val right = f[5] - f[3]
            // The fill preview grows in one direction only: rows if the drag went at least as far
            // down as right, otherwise columns, and maxOf stops it from shrinking below the
            // source. E.g. source (0,0)-(2,2) with the cursor at (5,2) gives down 3, right 0,
            // previewing rows 0-5.
            val tr = if (down >= right) selRect(intArrayOf(f[0], f[1], maxOf(f[2], f[4]), f[3]))
                     else selRect(intArrayOf(f[0], f[1], f[2], maxOf(f[3], f[5])))
            (g as Graphics2D)
            g.color = Moa.accent
            g.stroke = BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
            g.drawRect(tr.x, tr.y, tr.width - 1, tr.height - 1)
        }
        mv?.let { m ->
            val dr = (m[6] - m[4]).coerceAtLeast(-m[0]); val dc = (m[7] - m[5]).coerceAtLeast(-m[1])
            if (dr != 0 || dc != 0) {
                val tgt = intArrayOf(
                    m[0] + dr, m[1] + dc,
                    (m[2] + dr).coerceAtMost(rowCount - 1), (m[3] + dc).coerceAtMost(columnCount - 1),
                )
                val r = selRect(tgt)
                (g as Graphics2D)
                g.color = Color(215, 38, 46, 30)
                g.fillRect(r.x, r.y, r.width, r.height)
                g.color = Moa.accent
                g.stroke = BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(5f, 3f), 0f)
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1)
            }
        }
    }

    /**
     * Ampersand is replaced first so the entities added by later replacements are not escaped
     * again; line breaks become <br> for the HTML tooltip.
     */
    private fun escapeHtml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")
}
