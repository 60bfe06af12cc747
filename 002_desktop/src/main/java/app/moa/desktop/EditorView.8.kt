/*
 * Manages block objects in the editor: it paints selection frames and drag indicators, turns mouse
 * drags and arrow keys into reordering, horizontal repositioning or floating nudges, and resizes
 * table columns by dragging their dividers. The selection (selObj, selMore), the active drags
 * (objDrag, colDrag) and caret/anchor are shared by all of these paths. Each edit follows the same
 * order: check editable(), commitComposition(), checkpoint, change doc.blocks, keep a paragraph at
 * both ends, reset caret and anchor, then changed(). Sizes are page points, and screen pixels are
 * divided by scale before use.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.util.LinkedHashSet
import java.util.TreeMap
import javax.swing.JComponent

class EditorView : DocView {

    /**
     * Block indices used throughout (selObj, drag blocks) index doc.blocks, so any insert or
     * removal shifts them.
     */
    private lateinit var doc: EDoc
    private lateinit var layout: DocLayout
    private lateinit var caret: Pos
    private lateinit var anchor: Pos
    private lateinit var canvas: JComponent
    // selected object (block index)
    private var selObj: Int? = null
    // further selected objects besides selObj
    private val selMore = LinkedHashSet<Int>()
    /**
     * Set while an object drag is pending or active; drop is -2 for a floating object and the
     * block's own index when the drop would not move it.
     */
    private var objDrag: ObjDrag? = null
    /**
     * Holds the table geometry captured at press time, so live widths are always recomputed from
     * the start rather than accumulated.
     */
    private var colDrag: ColDrag? = null

    /**
     * The frame sits 2 pt outside the object's span; tables stop after the frame, and other
     * objects get a plus handle, with images and shapes also getting corner handles.
     */
    private fun paintObjFrame(g: Graphics2D, ob: ObjBox) {
        val (ol, or) = objSpan(ob)
        // ol/or are offsets from ob.x; with ob.x=72, ol=10, or=110 the frame starts at x=80 and is
        // 104 pt wide.
        val r = Rectangle2D.Float(ob.x + ol - 2, ob.top - 2, (or - ol) + 4, ob.height + 4)
        g.color = Moa.accent
        g.stroke = BasicStroke(1.4f)
        g.draw(r)
        if (tableOf(ob.block) != null) return  // tables are resized by their column dividers
        // handle at the top-left corner, marked with a plus
        val h = 9f
        val hx = r.x - h / 2
        val hy = r.y - h / 2
        g.fill(Rectangle2D.Float(hx, hy, h, h))
        g.color = Color.WHITE
        g.stroke = BasicStroke(1f)
        g.draw(Line2D.Float(hx + h / 2, hy + 2, hx + h / 2, hy + h - 2))
        g.draw(Line2D.Float(hx + 2, hy + h / 2, hx + h - 2, hy + h / 2))
        // images and shapes also get corner handles
        val obj = doc.blocks.getOrNull(ob.block) as? EObject
        val blk = obj?.block
        if (blk is Block.Image || blk is Block.Shape) {
            g.color = Moa.accent
            for ((hxx, hyy) in listOf(
                ob.x + or to ob.top + ob.height, ob.x + ol to ob.top + ob.height,
                ob.x + or to ob.top, ob.x + ol to ob.top)) {
                // Of the four corners only three are filled, because the top-left already carries
                // the plus handle.
                if (hxx == ob.x + ol && hyy == ob.top) continue  // top-left already has the plus handle
                g.fill(Rectangle2D.Float(hxx - 3.5f, hyy - 3.5f, 7f, 7f))
                // Colour flips to white for the outline and back to accent so the next corner's
                // fill is accent again.
                g.color = Color.WHITE
                g.stroke = BasicStroke(0.8f)
                g.draw(Rectangle2D.Float(hxx - 3.5f, hyy - 3.5f, 7f, 7f))
                g.color = Moa.accent
            }
        }
    }

    // Indicators while dragging an object: a horizontal insert line where it will
    // land, and a faded box at its dragged position.
    private fun paintObjDrag(g: Graphics2D, pageIndex: Int) {
        val d = objDrag ?: return
        // Nothing is drawn until dragObject has passed its movement threshold and set on.
        if (!d.on) return
        val pg = pgAt(pageIndex)
        // A floating drag (drop -2) and a no-move drop (dropPage -1) both skip the insert line.
        if (d.drop >= 0 && d.dropPage == pageIndex) {
            g.color = Moa.accent
            g.stroke = BasicStroke(2.2f)
            g.draw(Line2D.Float(pg.marginLeft - 6, d.dropY, pg.widthPt - pg.marginRight + 6, d.dropY))
        }
        val ob = objBoxOf(d.block) ?: return
        if (ob.page != pageIndex) return
        val (ol, or) = objSpan(ob)
        // Red with alpha 40, so the text beneath stays readable through the ghost box.
        g.color = Color(215, 38, 46, 40)
        g.fill(Rectangle2D.Float(ob.x + ol + d.dxPt, ob.top + d.dyPt, or - ol, ob.height))
        g.color = Moa.accent
        // Dashed outline: 4 pt drawn, 3 pt gap.
        g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
        g.draw(Rectangle2D.Float(ob.x + ol + d.dxPt, ob.top + d.dyPt, or - ol, ob.height))
    }

    // Where a drop at screen point lands: before the first block on the page whose
    // vertical midpoint lies below the point (lines and non-floating objects), else
    // after the page's last block.
    private fun dropTarget(pt: Point): Triple<Int, Int, Float> {
        val pi = pageAtY(pt.y)
        val y = (pt.y - pageOrigin(pi).y) / scale
        val page = layout.pages[pi]
        // TreeMap keyed by block index, so iteration follows document order; each value is the
        // merged [top, bottom] of all lines of that block on this page.
        val ys = TreeMap<Int, FloatArray>()
        for (ln in page.lines) {
            val r = ys.getOrPut(ln.block) { floatArrayOf(ln.top, ln.top + ln.height) }
            r[0] = minOf(r[0], ln.top); r[1] = maxOf(r[1], ln.top + ln.height)
        }
        // Floating objects are skipped because they don't occupy a place in the flow.
        for (ob in page.objs) if (!ob.floating) ys[ob.block] = floatArrayOf(ob.top, ob.top + ob.height)
        // A page with no lines or inline objects drops at the end of the document, drawn at the
        // top margin.
        if (ys.isEmpty()) return Triple(doc.blocks.size, pi, pgAt(pi).marginTop)
        // If block 3 spans 100..140 its midpoint is 120; a point at y=110 inserts before block 3
        // with the line at 99.
        for ((b, r) in ys) if (y < (r[0] + r[1]) / 2) return Triple(b, pi, r[0] - 1f)
        val last = ys.lastEntry()
        return Triple(last.key + 1, pi, last.value[1] + 1f)
    }

    private fun dragObject(d: ObjDrag, pt: Point) {
        // A press becomes a drag only after 5 px of combined x+y movement, so small jitter stays a
        // click.
        if (!d.on && kotlin.math.abs(pt.x - d.start.x) + kotlin.math.abs(pt.y - d.start.y) < 5) return
        // In a read-only document the pending drag is discarded instead of started.
        if (!d.on && !editable()) { objDrag = null; return }
        d.on = true
        d.dxPt = (pt.x - d.start.x).toFloat() / scale
        d.dyPt = (pt.y - d.start.y).toFloat() / scale
        val ob = objBoxOf(d.block)
        if (ob != null && ob.floating) {
            // floating: no reordering target
            d.drop = -2
            canvas.scrollRectToVisible(Rectangle(pt.x - 10, pt.y - 30, 20, 60))
            canvas.repaint(); return
        }
        val (insert, page, y) = dropTarget(pt)
        // Inserting at the object's own index or just after it leaves the order unchanged, so drop
        // is set to the block itself and the line is hidden.
        if (insert == d.block || insert == d.block + 1) { d.drop = d.block; d.dropPage = -1 }
        else { d.drop = insert; d.dropPage = page; d.dropY = y }
        // autoscroll so long moves can reach far targets
        canvas.scrollRectToVisible(Rectangle(pt.x - 10, pt.y - 30, 20, 60))
        canvas.repaint()
    }

    // Move object `from` to insertion index `to` (a block boundary: 0..size, not
    // equal to from's own bounds), and/or shift it horizontally by dxPt.
    private fun moveObject(from: Int, to: Int, dxPt: Float) {
        // Non-object blocks are ignored.
        val o = doc.blocks.getOrNull(from) as? EObject ?: return
        if (!editable()) return
        commitComposition()
        var blk: Block = o.block
        objBoxOf(from)?.let { ob ->
            if (kotlin.math.abs(dxPt) >= 2f) {
                val (ol, or) = objSpan(ob)
                val w = or - ol
                val cw = pgOfBlock(from).contentWidth
                // nx is clamped inside the content width: with cw=450, w=150, ol=0, dxPt=400 it
                // becomes 300.
                val nx = (ol + dxPt).coerceIn(0f, maxOf(0f, cw - w))
                // Tables keep the exact offset as a left indent; images snap by their centre to
                // thirds of the width (with cw=450, centre under 150 is LEFT, over 300 RIGHT);
                // other kinds are unchanged.
                blk = when (val b0 = blk) {
                    is Block.Table -> b0.copy(indentLeft = nx, align = Align.LEFT)
                    is Block.Image -> b0.copy(align = when {
                        nx + w / 2 < cw / 3 -> Align.LEFT
                        nx + w / 2 > cw * 2 / 3 -> Align.RIGHT
                        else -> Align.CENTER
                    })
                    else -> b0
                }
            }
        }
        // Only a boundary different from the object's own two edges and inside 0..size counts as a
        // vertical move.
        val vertical = to != from && to != from + 1 && to in 0..doc.blocks.size
        // blk is still the same instance when no horizontal change was applied, so nothing is
        // recorded and only a repaint happens.
        if (!vertical && blk === o.block) { canvas.repaint(); return }
        checkpoint()
        val moved = EObject(blk, o.images).also { it.chartData = o.chartData }
        var at = from
        if (vertical) {
            doc.blocks.removeAt(from)
            // Removing first shifts later indices down: from=2, to=5 lands at index 4.
            at = if (to > from) to - 1 else to
            doc.blocks.add(at, moved)
        } else doc.blocks[from] = moved
        // The document must start and end with a paragraph; inserting one at the front shifts the
        // object's index by one.
        if (doc.blocks.first() !is EPara) { doc.blocks.add(0, EPara()); at++ }
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        selObj = at
        // The caret moves to the paragraph nearest after the object, collapsing any text
        // selection.
        caret = nearestPara(at + 1, true); anchor = caret
        changed()
    }

    // Arrow-key nudge of a selected floating object in 2 pt steps; false if it isn't floating.
    private fun nudge(b: Int, dx: Float, dy: Float): Boolean {
        val o = doc.blocks.getOrNull(b) as? EObject ?: return false
        val (_, _, pl) = geom(o) ?: return false
        // Only objects with a floating placement are nudged; inline ones return false so the
        // caller can fall back to reordering.
        if (pl == null || !pl.floating || !editable()) return false
        commitComposition(); checkpoint(true)
        val step = 2f
        // One arrow press moves 2 pt, e.g. a left press turns dx 10 into 8.
        val np = pl.copy(dx = pl.dx + dx * step, dy = pl.dy + dy * step)
        val blocks = doc.blocks
        // The object is rebuilt with the new placement, carrying images, chartData and inherit(o)
        // over from the old one.
        blocks[b] = EObject(withPlace(o.block, np), o.images).also { it.chartData = o.chartData }.inherit(o)
        selObj = b; changed(); return true
    }

    private fun deleteObject(b: Int) {
        if (doc.blocks.getOrNull(b) !is EObject || !editable()) return
        commitComposition(); checkpoint()
        doc.blocks.removeAt(b)
        // Covers both an emptied list and one whose first block is no longer a paragraph.
        if (doc.blocks.isEmpty() || doc.blocks.first() !is EPara) doc.blocks.add(0, EPara())
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        selObj = null
        // The index is clamped because the removed block may have been the last one.
        caret = nearestPara(b.coerceAtMost(doc.blocks.size - 1), true); anchor = caret
        changed()
    }

    // Keys while an inline object is selected. Returns true if consumed.
    private fun objectKey(e: KeyEvent): Boolean {
        val b = selObj ?: return false
        val mod = e.isAltDown || e.isControlDown || e.isMetaDown
        // Keys not consumed in this when fall through below, e.g. a plain Up on an inline object
        // clears the selection.
        when (e.keyCode) {
            KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE -> { deleteObject(b); return true }
            KeyEvent.VK_ESCAPE -> { selObj = null; selMore.clear(); canvas.repaint(); return true }
            KeyEvent.VK_UP -> when {
                nudge(b, 0f, -1f) -> return true
                // Boundary b-1 places the object before its previous block.
                mod -> { if (b > 0) moveObject(b, b - 1, 0f); return true }
            }
            KeyEvent.VK_DOWN -> when {
                nudge(b, 0f, 1f) -> return true
                // Boundary b+2 places it after its next block; the bound keeps it at most size.
                mod -> { if (b + 2 <= doc.blocks.size) moveObject(b, b + 2, 0f); return true }
            }
            KeyEvent.VK_LEFT -> when {
                // With a modifier Left/Right shift the object 10 pt via moveObject even if it
                // floats; without one, only floating objects nudge.
                mod -> { moveObject(b, b, -10f); return true }
                nudge(b, -1f, 0f) -> return true
            }
            KeyEvent.VK_RIGHT -> when {
                mod -> { moveObject(b, b, 10f); return true }
                nudge(b, 1f, 0f) -> return true
            }
            // Ctrl/Cmd+G groups shapes, and with Shift it ungroups.
            KeyEvent.VK_G -> if (e.isControlDown || e.isMetaDown) {
                if (e.isShiftDown) ungroupShape() else groupShapes(); return true
            }
            // clipboard chords pass through untouched so the selection survives copy
            KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_X ->
                if (e.isControlDown || e.isMetaDown) return false
        }
        // Bare modifier presses keep the selection so a chord can still be completed.
        if (e.keyCode == KeyEvent.VK_SHIFT || e.keyCode == KeyEvent.VK_CONTROL
            || e.keyCode == KeyEvent.VK_ALT) return false
        // Any other key drops the object selection and is passed on unconsumed.
        selObj = null; canvas.repaint()
        return false
    }

    // Mouse position -> page index + page-local points (pt).
    private fun pagePt(pt: Point): Triple<Int, Float, Float> {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        return Triple(pi, (pt.x - o.x) / scale, (pt.y - o.y) / scale)
    }

    // Table column geometry recomputed from the block: x of the table's left edge
    // (pt from the left margin) and each column's width. Null if `b` isn't a table.
    private fun tableGeom(b: Int): Pair<Float, FloatArray>? {
        val t = ((doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Table) ?: return null
        val n = TableTools.colCount(t); if (n == 0) return null
        // Available width is never below 40 pt.
        val avail = (pgOfBlock(b).colWidth - t.indentLeft).coerceAtLeast(40f)
        // Stored widths are used only when every column has a positive one; otherwise missing
        // entries get an equal share, e.g. avail 300, n=3, widths [100] gives [100, 100, 100].
        val w = if (t.columnWidths.size == n && t.columnWidths.all { it > 0f })
            t.columnWidths.toFloatArray()
        else FloatArray(n) { t.columnWidths.getOrNull(it)?.takeIf { x -> x > 0f } ?: (avail / n) }
        val tot = w.sum()
        // Oversized tables shrink proportionally: avail 300 with [200, 200] becomes [150, 150].
        if (tot > avail) { for (i in w.indices) w[i] = w[i] * avail / tot }
        val f = when (t.align) {
            Align.CENTER -> (avail - w.sum()) / 2f
            Align.RIGHT -> avail - w.sum()
            else -> 0f
        }
        return (t.indentLeft + f.coerceAtLeast(0f)) to w
    }

    // If `pt` sits on a column divider (the right edge included) of the table under it,
    // the (block, edge) being dragged — edge i is the boundary after column i-1.
    private fun colEdgeAt(pt: Point): Pair<Int, Int>? {
        val b = objectAt(pt) ?: return null
        val (x0, w) = tableGeom(b) ?: return null
        val x = pagePt(pt).second
        // Hit tolerance is 4 screen pixels expressed in points, so it stays constant on screen at
        // any zoom.
        val tol = 4f / scale
        // Edges are accumulated in page-local points, the same space as x from pagePt.
        var edge = pgOfBlock(b).marginLeft + x0
        for (i in w.indices) {
            edge += w[i]
            // Matching the last column yields edge w.size, the table's outer right edge.
            if (kotlin.math.abs(x - edge) <= tol) return b to (i + 1)
        }
        return null
    }

    private fun startColDrag(b: Int, edge: Int, pt: Point) {
        if (!editable()) return
        val (x0, w) = tableGeom(b) ?: return
        val ob = objBoxOf(b) ?: return
        commitComposition()
        selObj = b
        // Records the press x, column geometry, page and vertical span used for live painting.
        colDrag = ColDrag(b, edge, pagePt(pt).second, x0, w, ob.page, ob.top, ob.top + ob.height)
        canvas.repaint()
    }

    // Live widths while dragging: the edge's two neighbours swap pt, the rest of the
    // table is unchanged; the last edge resizes the table.
    private fun colWidthsAfter(d: ColDrag): FloatArray {
        // Works on a copy so the starting widths in d stay intact for the next mouse move.
        val w = d.widths.copyOf()
        val dx = d.cur - d.start
        val min = 12f
        val i = d.edge - 1
        if (d.edge == w.size) {   // outer right edge resizes the table
            // The last column may grow only until the table reaches the content width: cw=450,
            // x0=0 and other columns totalling 300 allow 150.
            val max = pgOfBlock(d.block).contentWidth - d.x0 - (w.sum() - w[i])
            w[i] = (w[i] + dx).coerceIn(min, maxOf(min, max))
        } else {                  // interior edge: only the neighbours change
            val pair = w[i] + w[i + 1]
            // The pair's total is preserved and each keeps at least 12 pt: [100, 50] dragged +45
            // clamps to [138, 12].
            w[i] = (w[i] + dx).coerceIn(min, pair - min)
            w[i + 1] = pair - w[i]
        }
        return w
    }

}
