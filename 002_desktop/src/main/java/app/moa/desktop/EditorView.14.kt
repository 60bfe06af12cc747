/*
 * Handles table-cell interaction in the editor: selecting rectangular cell ranges by press, drag
 * or extend, pasting tabbed or multi-line text as a grid, applying paragraph formats inside the
 * inline cell editor, and painting the selection highlight and dashed guides. Shared state is
 * cellSel (anchor ar/ac and end br/bc in grid coordinates), cellEd (the open inline editor) and
 * cellPress. Selection changes first end any open cell edit, then repaint, sync the format bar and
 * fire onStatus. Readers go through selRange, so corners stored before a table edit are re-fitted
 * to the current table.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.ParaStyle
import app.docviewer.api.layout.DrawOp
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Stroke
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min

class EditorView : DocView {
    private lateinit var doc: EDoc
    private var zoom = 1f
    var onStatus: (() -> Unit)? = null
    private lateinit var canvas: JComponent
    private lateinit var bar: FormatBar
    private var cellEd: CellEd? = null
    private var cellSel: CellSel? = null
    private var cellPress: CellRef? = null
    /**
     * Key under which a ParaStyle is stored on paragraph elements of the cell editor's styled
     * document; both cellApplyPara and cellAlignNow read it.
     */
    private val MOA_PS = ParaStyle.ATTR.key()
    var onMessage: ((String) -> Unit)? = null

    /** True when every run of the cell editor's selection (or the caret style) passes the test. */
    private fun cellAllSel(test: (CharFmt) -> Boolean): Boolean {
        val ed = cellEd ?: return false
        // An empty selection is judged by one style, because all() over an empty run list would
        // always return true.
        if (ed.area.selectionStart == ed.area.selectionEnd) {
            return test(EDoc.charFmt(cellStyleNow() ?: cellBase()))
        }
        return cellRuns().all { test(EDoc.charFmt(it.third)) }
    }

    /** Applies a paragraph format change; the old line spacing is kept when the spacing fields are untouched. */
    private fun paraStyleOf(ps: ParaStyle, change: (ParaFmt) -> ParaFmt): ParaStyle {
        val old = EDoc.paraFmt(ps)
        val f = change(old)
        // Example: changing only the alignment leaves all three spacing fields equal, so
        // ps.lineSpacing is kept as is rather than rebuilt from f.
        val spacing = if (f.lineSpacing == old.lineSpacing && f.lineKind == old.lineKind && f.linePt == old.linePt)
            ps.lineSpacing else f.toParaStyle().lineSpacing
        return ps.copy(
            align = f.align, indentLeft = f.indentLeft, indentRight = f.indentRight, firstLine = f.firstLine,
            spaceBefore = f.spaceBefore, spaceAfter = f.spaceAfter, lineSpacing = spacing,
            tabs = f.tabs, border = f.border, shade = f.shade, widow = f.widow
        )
    }

    private fun cellApplyPara(change: (ParaFmt) -> ParaFmt) {
        val ed = cellEd ?: return
        val p = ed.area
        val d = p.styledDocument
        val root = d.defaultRootElement
        // These are the paragraph indices spanning the selection; with a bare caret a equals b, so
        // exactly one paragraph changes.
        val a = root.getElementIndex(p.selectionStart)
        val b = root.getElementIndex(p.selectionEnd)
        for (i in a..b) {
            val pe = root.getElement(i)
            val ps = pe.attributes.getAttribute(MOA_PS) as? ParaStyle ?: ParaStyle.DEFAULT
            // max(1, …) gives even an empty element a range of at least one character; replace =
            // false merges the new attributes with the existing ones.
            d.setParagraphAttributes(pe.startOffset, max(1, pe.endOffset - pe.startOffset), paraAttrs(paraStyleOf(ps, change)), false)
        }
        pushCellText()
        bar.sync()
        // Focus comes back later on the event queue, and only if the same editor is still open by
        // then.
        SwingUtilities.invokeLater {
            if (cellEd === ed) p.requestFocusInWindow()
        }
    }

    private fun cellAlignNow(): Align? {
        // While editing, the alignment comes from the caret's paragraph; otherwise from the first
        // paragraph of the selection's top-left cell, or LEFT if it has none.
        cellEd?.let { ed ->
            val d = ed.area.styledDocument
            return (d.getParagraphElement(ed.area.caretPosition).attributes.getAttribute(MOA_PS) as? ParaStyle)?.align
                ?: Align.LEFT
        }
        val (b, x) = selRange() ?: return null
        val t = tableOf(b) ?: return null
        val (r, i) = TableOps.at(t, x.r0, x.c0) ?: return null
        return t.rows[r].cells[i].blocks.filterIsInstance<Block.Paragraph>().firstOrNull()?.style?.align ?: Align.LEFT
    }

    /** Text with tabs or several lines is pasted as a grid. */
    private fun isGridText(t: String): Boolean =
        t.contains('\t') || t.trimEnd('\n', '\r').contains('\n')

    private fun pasteGrid(ref: CellRef, text: String) {
        val (r0, c0) = gridOf(ref) ?: return
        // Example: "a\tb\r\nc\n" becomes [[a, b], [c]]; trailing newlines are trimmed so no empty
        // last row is pasted.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n').split('\n').map { it.split('\t') }
        // Any open edit is ended before the table is read, so the paste works on the table as it
        // stands after that edit.
        if (cellEd != null) endCellEdit(true)
        val b = ref.block
        var t = tableOf(b) ?: return
        // One checkpoint covers the whole paste, taken before any row is added.
        checkpoint()
        // Rows are appended until the paste fits: starting at row 3 with 4 lines needs 7 rows.
        while (t.rows.size < r0 + lines.size) t = TableTools.addRowBelow(t)
        val nCols = TableTools.colCount(t)
        val c1 = min(nCols - 1, c0 + (lines.maxOfOrNull { it.size } ?: 1) - 1)
        val x = TableOps.R(r0, c0, r0 + lines.size - 1, c1)
        val o = doc.blocks[b] as EObject
        // The lambda gets offsets dr and dc relative to x; cells without a matching field keep
        // their content.
        val nt = TableOps.mapCells(t, x, getColWidth(pgOfBlock(b))) { cell, dr, dc ->
            lines.getOrNull(dr)?.getOrNull(dc)?.let { TableTools.withText(cell, it) } ?: cell
        }
        doc.blocks[b] = EObject(nt, o.images).inherit(o)
        cellSel = CellSel(b, r0, c0, r0 + lines.size - 1, c1)
        changed()
        // Some columns did not fit to the right of the start cell.
        val cut = lines.any { it.size > nCols - c0 }
        onMessage?.invoke(
            if (cut) "\ubd99\uc600\uc5b4\uc694 \u2014 \uce78\uc774 \ubaa8\uc790\ub77c \uc624\ub978\ucabd \uae00 \uc77c\ubd80\ub294 \ub123\uc9c0 \ubabb\ud588\uc5b4\uc694"
            else "${lines.size}\uc904 \u00d7 ${c1 - c0 + 1}\uce78\uc5d0 \ubd99\uc600\uc5b4\uc694"
        )
    }

    /** Grid row and column of a cell. */
    private fun gridOf(ref: CellRef): Pair<Int, Int>? = cellOf(ref)?.let { ref.row to it.col }

    /** Cell selection clamped to the table and expanded over merged cells. */
    private fun selRange(): Pair<Int, TableOps.R>? {
        // A selection whose block no longer holds a table is cleared here.
        val s = cellSel ?: return null
        val t = tableOf(s.block) ?: run {
            cellSel = null
            return null
        }
        val n = TableTools.colCount(t)
        // Corners are clamped to the current row and column counts; e.g. ar = 9 on a 4-row table
        // becomes 3.
        val r = TableOps.R(
            s.ar.coerceIn(0, t.rows.size - 1), s.ac.coerceIn(0, n - 1),
            s.br.coerceIn(0, t.rows.size - 1), s.bc.coerceIn(0, n - 1)
        )
        return s.block to TableOps.expand(t, r)
    }

    private fun selectCell(ref: CellRef) {
        val (r, c) = gridOf(ref) ?: return
        cellSel = CellSel(ref.block, r, c, r, c)
        endCellEdit(true)
        canvas.requestFocusInWindow()
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    private fun dragCellsTo(from: CellRef, pt: Point) {
        val to = cellAt(pt, true) ?: return
        if (to.block != from.block) return
        // With no selection yet, a press that stays on its own cell selects nothing.
        if (cellSel == null && to == from) return
        // An existing anchor is kept while dragging; otherwise the pressed cell becomes the
        // anchor.
        val (ar, ac) = cellSel?.let { it.ar to it.ac } ?: gridOf(from) ?: return
        val (br, bc) = gridOf(to) ?: return
        cellPress = from
        if (cellEd != null) {
            endCellEdit(true)
            canvas.requestFocusInWindow()
        }
        val n = CellSel(from.block, ar, ac, br, bc)
        // Repeated drag events over the same cell cause no repaint or notifications.
        if (n != cellSel) {
            cellSel = n
            canvas.repaint()
            bar.sync()
            onStatus?.invoke()
        }
    }

    private fun extendCellsTo(from: CellRef, pt: Point) {
        val to = cellAt(pt, true) ?: return
        if (to.block != from.block) return
        // Unlike dragCellsTo, the anchor is always the from cell, whatever cellSel held.
        val (ar, ac) = gridOf(from) ?: return
        val (br, bc) = gridOf(to) ?: return
        endCellEdit(true)
        canvas.requestFocusInWindow()
        cellSel = CellSel(from.block, ar, ac, br, bc)
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    /** Highlight of the selected cell range. */
    private fun paintCellSel(g: Graphics2D, ob: ObjBox) {
        val (b, r) = selRange() ?: return
        if (b != ob.block) return
        val g0 = tableGrid(b) ?: return
        val (ge, rs) = g0
        // ge holds column edges and rs row edges, so index c1 + 1 is the far edge; c0 = 1, c1 = 2
        // spans ge[1] to ge[3].
        val rect = Rectangle2D.Float(
            ob.x + ge[r.c0], ob.top + rs[r.r0],
            ge[r.c1 + 1] - ge[r.c0], rs[r.r1 + 1] - rs[r.r0]
        )
        g.color = Color(215, 38, 46, 36); g.fill(rect)
        // The stroke width shrinks as zoom grows: zoom 2 gives 0.8, and any zoom under 0.5 gives
        // 3.2.
        g.color = Moa.accent; g.stroke = BasicStroke(1.6f / max(0.5f, zoom)); g.draw(rect)
    }

    /** Dashed guides for table grid lines, which are drawn as DrawOp.Line with alpha 0. */
    private fun paintGuides(g: Graphics2D, ob: ObjBox) {
        if (tableOf(ob.block) == null) return
        var dash: Stroke? = null
        ob.ops.forEach { op ->
            if (op is DrawOp.Line && (op.color ushr 24) == 0) {
                // Stroke and colour are set once, on the first guide, so g is left untouched when
                // a table has none.
                if (dash == null) {
                    dash = BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(2f, 2f), 0f)
                    g.stroke = dash; g.color = Color(195, 138, 142)
                }
                g.draw(Line2D.Float(ob.x + op.x1, ob.top + op.y, ob.x + op.x2, ob.top + op.y2))
            }
        }
    }
}
