/*
 * Holds an editable document with its layout, a caret and anchor, and one nullable state object
 * per mouse gesture: table handle, column edge, image corner, floating object, cell range, shape
 * insert and format painter. The Mouse adapter picks a cursor on hover. On drag it hands the event
 * to the first gesture state that is set, in a fixed order. On release it clears that state before
 * calling its finish routine. The Ruler paints a centimetre scale and indent markers for the page
 * the caret is on.
 */
package app.moa.desktop

import app.docviewer.api.ShapeKind
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.math.abs

class EditorView : DocView {
    lateinit var doc: EDoc
        private set
    private lateinit var lay: DocLayout
    private lateinit var caret: Pos
    private lateinit var anchor: Pos
    private val canvas: JComponent
    /**
     * Each of these fields is non-null only while its gesture runs. mouseDragged and mouseReleased
     * test them in a fixed order, and the first one that is set consumes the event.
     */
    private var objDrag: ObjDrag? = null
    private var colDrag: ColDrag? = null
    private var imgDrag: ImgDrag? = null
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null
    private var cellPress: CellRef? = null
    private var pendingShape: ShapeKind? = null
    private var shapeDraw: ShapeDraw? = null
    private var tblDrag: TblDrag? = null
    /**
     * While painterFmt is set, mouseMoved leaves the cursor alone. The stored formats wait until a
     * release finds a selection.
     */
    private var painterFmt: CharFmt? = null
    private var painterPara: ParaFmt? = null

    private inner class Mouse : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) {
            if (painterFmt != null) return
            if (pendingShape != null) { canvas.cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR); return }
            // The second element of the handle pair selects the cursor through handleCursor.
            tableHandleAt(e.point)?.let { canvas.cursor = Cursor.getPredefinedCursor(handleCursor(it.second)); return }
            canvas.cursor = Cursor.getPredefinedCursor(when {
                // The order of these cases decides overlaps: a column edge wins over an image
                // corner, then an editable cell, then an object. Anything else gets a text cursor.
                colEdgeAt(e.point) != null -> Cursor.E_RESIZE_CURSOR
                // A corner whose second value is 1 gets the south-east resize cursor; every other
                // corner gets the south-west one.
                imgCornerAt(e.point) != null -> if (imgCornerAt(e.point)?.second == 1)
                    Cursor.SE_RESIZE_CURSOR else Cursor.SW_RESIZE_CURSOR
                cellAt(e.point, true) != null -> Cursor.TEXT_CURSOR
                objectAt(e.point) != null -> Cursor.MOVE_CURSOR
                else -> Cursor.TEXT_CURSOR
            })
        }

        override fun mouseDragged(e: MouseEvent) {
            tblDrag?.let { d ->                         // table handle drag (preview until release)
                val (_, x, y) = pagePt(e.point)
                d.cx = x; d.cy = y
                // The preview switches on once the Manhattan distance exceeds 2/scale page points,
                // which is about two screen pixels. At scale 0.5 that threshold is 4 points.
                if (!d.on && (abs(d.cx - d.sx) + abs(d.cy - d.sy)) > 2f / scale) d.on = true
                canvas.repaint(); return
            }
            // A column drag only follows the second component of pagePt, the x position on the
            // page.
            colDrag?.let { d -> d.cur = pagePt(e.point).second; canvas.repaint(); return }
            imgDrag?.let { d ->
                val (_, x, y) = pagePt(e.point)
                d.cur = x; d.curY = y; canvas.repaint(); return
            }
            shapeDraw?.let { d ->
                val (pp, x, y) = pagePt(e.point)        // only follow the pointer on the page the shape started on
                // The shape keeps its last corner while the pointer is on another page, but it is
                // repainted anyway.
                if (pp == d.page) { d.cx = x; d.cy = y }; canvas.repaint(); return
            }
            cellPress?.let { from ->                    // in-cell select vs cross-cell range
                cellEd?.let { ed ->
                    if (cellSel == null && cellAt(e.point, true) == from) {
                        // same-cell drag → extend the text area's own selection
                        val pt = SwingUtilities.convertPoint(canvas, e.point, ed.area)
                        // The model offset is clamped to the document length, so a point past the
                        // text stays a valid caret position.
                        ed.area.moveCaretPosition(ed.area.viewToModel2D(pt).coerceIn(0, ed.area.document.length))
                        return
                    }
                }
                // This is also reached with no active cell editor, or once a cell range exists, so
                // a drag that has become a range stays a range.
                dragCellsTo(from, e.point); return      // cross-cell move → grow the range
            }
            objDrag?.let { d -> dragObject(d, e.point); return }
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Only the caret moves here, so the anchor set at press time stays put and the
                // drag extends a selection.
                caret = hit(e.point); afterMove(false, false)
                // The 20×20 rectangle is centred on the pointer, so the view scrolls as the drag
                // nears an edge.
                canvas.scrollRectToVisible(Rectangle(e.x - 10, e.y - 10, 20, 20))  // keep the drag point visible
            }
        }

        override fun mouseReleased(e: MouseEvent) {
            // Cleared before any early return, so every release ends a cell press.
            cellPress = null
            // Each state is nulled before its finish call, so a repaint triggered inside finish no
            // longer draws the preview.
            tblDrag?.let { d -> tblDrag = null; finishTblDrag(d); return }
            colDrag?.let { d -> colDrag = null; finishColDrag(d); return }
            imgDrag?.let { d -> imgDrag = null; finishImgDrag(d); return }
            objDrag?.let { d ->
                objDrag = null
                when {
                    // A drag that really moved commits either as a float-relative move (drop -2)
                    // or as a move into flow slot drop; a drop of -1 or a click does neither.
                    d.on && d.drop == -2 -> moveFloating(d.block, e.point, d.start, d.dxPt, d.dyPt)
                    d.on && d.drop >= 0 -> moveObject(d.block, d.drop, d.dxPt)
                    else -> canvas.repaint()            // click, no drag → selection only
                }
                return
            }
            shapeDraw?.let { d -> shapeDraw = null; finishShapeDraw(d); return }
            val pf = painterFmt ?: return           // format painter: applied once there is a selection,
            if (!hasSel) return                       // otherwise it stays armed
            val pp = painterPara
            // Clearing both fields makes the painter one-shot after a successful apply.
            painterFmt = null
            painterPara = null
            canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
            applyChar { pf.plain }                  // replace the character format wholesale
            // The copied paragraph format keeps the target's own pageBreakBefore, so painting does
            // not add or remove page breaks.
            pp?.let { q -> applyPara { c -> q.copy(pageBreakBefore = c.pageBreakBefore) } }
        }
    }

    /** A floating-object drag. Holds point deltas (zoom-independent) + the press point;
     *  `drop` = -1 none, -2 float-relative, ≥0 flow slot. */
    private class ObjDrag(val block: Int, val start: Point) {
        /**
         * Becomes true once the press has turned into a real drag; release checks it before
         * committing.
         */
        var on = false
        var dxPt = 0f
        var dyPt = 0f
        /**
         * Selects which of the two commit paths the release takes.
         */
        var drop = -1
        var dropPage = 0
        var dropY = 0f
    }

    /** The top ruler: a centimetre scale counted from the left margin, with the caret paragraph's indent markers. */
    private inner class Ruler : JComponent() {
        init {
            preferredSize = Dimension(10, 24)
            isOpaque = true
            toolTipText = "눈금자(cm)"
        }

        /**
         * The width tracks the canvas, so the ruler lines up with the pages horizontally.
         */
        override fun getPreferredSize() = Dimension(canvas.preferredSize.width, 24)

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            Moa.antialias(g)
            g.color = Moa.app
            g.fillRect(0, 0, width, height)
            g.color = Moa.line
            g.fillRect(0, height - 1, width, 1)
            // Falls back to page 0 when the caret has no laid-out line.
            val cp = lay.lineFor(caret)?.page ?: 0
            val pg = pgAt(cp)
            val o = pageOrigin(cp).x
            // Converts a page x in points into a ruler pixel, using the caret page's origin and
            // the zoom.
            val px = { x: Float -> o + x * scale }     // the CARET's page ruler, screen-mapped
            val y0 = 4f
            val h = height - 8f
            g.color = Color(0xE4E1DA)
            g.fill(RoundRectangle2D.Float(px(0f), y0, pg.widthPt * scale, h, 4f, 4f))   // paper
            g.color = Moa.panel
            g.fill(Rectangle2D.Float(
                px(pg.marginLeft), y0, pg.contentWidth * scale, h)) // text area = panel colour
            g.font = Moa.ui(9.5f)
            g.color = Moa.inkFaint
            // Points per centimetre, about 28.35.
            val cm = 72f / 2.54f
            // Starts at minus the number of whole centimetres in the left margin. With a 72 pt
            // margin, 72/28.35 ≈ 2.54 truncates to -2, so 2 and 1 are labelled to the left of
            // zero.
            var i = -(pg.marginLeft / cm).toInt()
            while (pg.marginLeft + i * cm <= pg.widthPt) {        // 0 at the MARGIN, BOTH directions (value only)
                val x = px(pg.marginLeft + i * cm)
                // The zero mark and labels left of the paper edge are skipped; labels show
                // absolute values.
                if (i != 0 && x > px(0f)) {
                    g.color = Moa.inkFaint
                    val s = abs(i).toString()
                    val sw = g.fontMetrics
                    // At a zoom of 0.55 or less only even labels are drawn so they do not crowd.
                    if (scale > 0.55f || i % 2 == 0) g.drawString(s, x - sw.stringWidth(s) / 2f, y0 + h / 2 + sw.ascent / 2f - 1)
                }
                // A half-centimetre tick is drawn for every step, even where the label is skipped.
                val mid = px(pg.marginLeft + (i + 0.5f) * cm)     // half-centimetre tick
                g.color = Color(0xB9B4AA)
                g.fill(Rectangle2D.Float(mid, y0 + h - 4, 1f, 3f))
                i++
            }
            val pf = doc.para(caretBlock()).pfmt
            val left = px(pg.marginLeft + pf.indentLeft)
            // The first-line marker sits at indentLeft plus firstLine, so a negative firstLine
            // draws a hanging indent to the left of the left marker.
            val first = px(pg.marginLeft + pf.indentLeft + pf.firstLine)
            // The right indent is measured inward from the right margin.
            val right = px(pg.widthPt - pg.marginRight - pf.indentRight)
            g.color = Moa.accent
            g.fill(java.awt.Polygon(                 // ▼ first-line indent, at the top
                intArrayOf((first - 4.5f).toInt(), (first + 4.5f).toInt(), first.toInt()),
                intArrayOf(y0.toInt(), y0.toInt(), (y0 + 6).toInt()), 3))
            g.fill(java.awt.Polygon(                 // ▲ left indent, at the bottom
                intArrayOf((left - 4.5f).toInt(), (left + 4.5f).toInt(), left.toInt()),
                intArrayOf((y0 + h).toInt(), (y0 + h).toInt(), (y0 + h - 6).toInt()), 3))
            g.fill(java.awt.Polygon(                 // ▲ right indent, at the bottom
                intArrayOf((right - 4.5f).toInt(), (right + 4.5f).toInt(), right.toInt()),
                intArrayOf((y0 + h).toInt(), (y0 + h).toInt(), (y0 + h - 6).toInt()), 3))
        }
    }

    /** An insert-shape drag in progress: its start point and current corner on one page. */
    private class ShapeDraw(val kind: ShapeKind, val page: Int, val sx: Float, val sy: Float) {
        /**
         * The corner starts at the start point, so a shape that is never dragged has zero size.
         */
        var cx = sx
        var cy = sy
    }

    /** A document state with its caret and anchor. */
    private class Snap(val doc: EDoc, val caret: Pos, val anchor: Pos)
}
