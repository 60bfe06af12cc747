package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import app.docviewer.api.TableCell
import java.awt.Color
import java.awt.Insets
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.StyleContext
import kotlin.math.roundToInt

class EditorView(private val layouter: Layouter) : DocView {

    private var doc: EDoc
    private var lay: DocLayout
    private var dirty = false
    private var onDirty: (() -> Unit)? = null
    var onStatus: (() -> Unit)? = null
    private val canvas: JComponent
    private val bar: FormatBar
    private val root: JPanel
    private var selObj: Int? = null
    private var cellEd: CellEd? = null
    private val cellTimer: Timer
    private var cellSel: CellSel? = null
    private var cellPress: CellRef? = null
    private val MOA_ST: String
    private val MOA_PS: String
    private val MOA_BR: String

    /** Resolves a run's font from its own CharStyle attribute through the layouter,
     *  scaled to the current zoom; runs without one use the default lookup. */
    private inner class CellStyles : StyleContext() {
        override fun getFont(attr: javax.swing.text.AttributeSet): java.awt.Font {
            val st = attr.getAttribute(MOA_ST) as? CharStyle ?: return super.getFont(attr)
            return layouter.font(EDoc.charFmt(st)).deriveFont(st.sizePt * scale)
        }
    }

    // ── table-cell editing — cells are nested mini-documents, not plain text ──
    /** cell blocks → pane text: one line per paragraph, tabs and line breaks as
     *  '\t' and '\n', each run with its own style and each line its paragraph style. */
    private fun loadCell(pane: JTextPane, c: TableCell) {
        val d = pane.styledDocument
        val base = TableTools.styleOf(c)
        val paras = c.blocks.filterIsInstance<Block.Paragraph>()
            .ifEmpty { listOf(Block.Paragraph(emptyList())) }
        paras.forEachIndexed { pi, p ->
            val pStart = d.length
            // cell-start style = first text's own (not the class default) — else a
            // leading Tab/LineBreak reads `base` and drops the real first style
            var st = p.inlines.filterIsInstance<Inline.Text>().firstOrNull()?.style ?: base
            for (inl in p.inlines) when (inl) {
                is Inline.Text -> {
                    // st follows the latest text style, so a Tab or LineBreak after it takes that
                    // style.
                    st = inl.style
                    if (inl.text.isNotEmpty()) d.insertString(d.length, inl.text, attrsFor(inl.style))
                }
                is Inline.Tab -> d.insertString(d.length, "\t", attrsFor(st))
                is Inline.LineBreak -> d.insertString(d.length, "\n", attrsFor(st).apply { addAttribute(MOA_BR, true) })
            }
            // Paragraphs are joined by '\n'. After the last one, only the document's implicit end
            // mark remains, and it takes the last style instead of getting a new character.
            if (pi < paras.size - 1) d.insertString(d.length, "\n", attrsFor(st))
            else d.setCharacterAttributes(d.length, 1, attrsFor(st), true) // trailing ¶ = last style
            // maxOf(1, …) gives an empty paragraph a one-character range, so its paragraph style
            // still applies.
            d.setParagraphAttributes(pStart, maxOf(1, d.length - pStart), paraAttrs(p.style), false)
        }
        pane.caretPosition = 0
        // input attrs explicit at the cell-start style (first text's own), so text
        // typed into the cell starts in that style
        pane.inputAttributes.apply {
            // The pane's current input attributes are cleared first, so only the cell-start style
            // remains.
            removeAttributes(copyAttributes())
            addAttributes(attrsFor(paras.first().inlines.filterIsInstance<Inline.Text>().firstOrNull()?.style ?: base))
        }
    }
    /** pane text → cell blocks (spans split per `\t`, ¶ per para + style). */
    private fun readCell(pane: JTextPane, c: TableCell): List<Block> {
        val d = pane.styledDocument
        val base = TableTools.styleOf(c)
        val root = d.defaultRootElement
        val out = ArrayList<Block>()
        var runs = ArrayList<Inline>()
        for (i in 0 until root.elementCount) {
            val pe = root.getElement(i)
            val ps = pe.attributes.getAttribute(MOA_PS) as? ParaStyle ?: ParaStyle.DEFAULT
            var st = base
            for (j in 0 until pe.elementCount) {
                val ce = pe.getElement(j)
                // unstyled-run default = cell style
                st = ce.attributes.getAttribute(MOA_ST) as? CharStyle ?: base
                // The last element of a styled document ends one past its length because of the
                // implicit final newline, so the end is clamped to keep getText in range.
                val e = minOf(ce.endOffset, d.length)
                if (e <= ce.startOffset) continue
                // paragraph splits come from the paragraph elements; newlines
                // inside a run are dropped
                val text = d.getText(ce.startOffset, e - ce.startOffset).replace("\n", "")
                // split keeps empty segments, so each '\t' still yields a Tab. "a\tb" gives Text
                // a, Tab, Text b. A lone "\t" gives just a Tab.
                text.split('\t').forEachIndexed { k, seg ->
                    if (k > 0) runs.add(Inline.Tab)
                    if (seg.isEmpty()) return@forEachIndexed
                    val last = runs.lastOrNull()
                    // Adjacent segments in the same style merge into one Text, including across
                    // elements, so an unchanged cell reads back equal and pushCellText skips it.
                    if (last is Inline.Text && last.style == st) {
                        runs[runs.size - 1] = last.copy(text = last.text + seg)
                    } else runs.add(Inline.Text(seg, st))
                }
            }
            // a "\n" written for a line break ends the element, not the paragraph: it goes on in the next
            if (d.getCharacterElement(pe.endOffset - 1).attributes.getAttribute(MOA_BR) == true) { runs.add(Inline.LineBreak); continue }
            // a paragraph without text still keeps an empty Text in its last run's style
            if (runs.none { it is Inline.Text }) runs.add(0, Inline.Text("", st))
            out.add(Block.Paragraph(runs, ps))
            runs = ArrayList()
        }
        return out
    }
    private fun cellOf(ref: CellRef): TableCell? =
        tableOf(ref.block)?.rows?.getOrNull(ref.row)?.cells?.getOrNull(ref.idx)

    /** places the editor pane over the cell being edited, in canvas coords; ends the
     *  edit when the cell no longer has a rect. */
    private fun placeCellEd() {
        val ed = cellEd ?: return
        val r = cellRect(ed.ref) ?: return endCellEdit(false)
        val box = objBoxOf(ed.ref.block) ?: return
        val o = pageOrigin(box.page)
        val c = cellOf(ed.ref) ?: return
        // inner padding follows the cell's own, less the 1px line border
        val pad = (c.paddingPt * scale).roundToInt().coerceAtLeast(2)
        ed.area.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Moa.accent, 1),
            EmptyBorder(pad - 1, pad - 1, pad - 1, pad - 1))
        val x = o.x + (r.x * scale).roundToInt(); val y = o.y + (r.y * scale).roundToInt()
        val w = (r.width * scale).roundToInt().coerceAtLeast(20)
        // The pane's preferred height depends on its width, so it is sized to the final width with
        // a tall height first; the preferred height read next then reflects line wrapping at that
        // width.
        ed.area.setSize(w, 10_000)
        // the pane's own preferred height already includes the border + margin
        val need = ed.area.preferredSize.height
        // The pane is never shorter than the cell and grows past it when the content needs more
        // room.
        val h = maxOf((r.height * scale).roundToInt(), need)
        ed.area.setBounds(x, y, w, h)
        // background: cell shading, else solid WHITE (a fully transparent shading
        // also falls back to WHITE)
        val bg = c.background
        // bg is read as ARGB with alpha. 0 means no shading.
        ed.area.background = if (bg != 0) Color(bg, true).let { if (it.alpha == 0) Color.WHITE else it } else Color.WHITE
        ed.area.revalidate()
        ed.area.repaint()
    }

    /** a cell edit. A text-only cell gains an in-place pane, its caret at [caretAt],
     *  else at [click], else at the start (or the end with [atEnd]). A cell holding
     *  other blocks opens the full table editor instead. */
    private fun startCellEdit(ref: CellRef, click: Point? = null, atEnd: Boolean = false, caretAt: Int? = null) {
        if (!editable()) return
        // Any pane already open is ended with keep = true before a new one replaces it.
        endCellEdit(true)
        cellSel = null
        val t = tableOf(ref.block) ?: return
        val c = t.rows.getOrNull(ref.row)?.cells?.getOrNull(ref.idx) ?: return
        if (!TableTools.textOnly(c)) {
            editTable(ref.block)
            return
        }
        commitComposition()
        selObj = null
        val pane = JTextPane(DefaultStyledDocument(CellStyles())).apply {
            isOpaque = true
            caretColor = Moa.ink
            // With traversal keys disabled, Tab reaches the pane and cellKey instead of moving
            // focus.
            focusTraversalKeysEnabled = false
            margin = Insets(0, 0, 0, 0)
        }
        loadCell(pane, c)
        val ed = CellEd(ref, pane, c.blocks)
        cellEd = ed
        checkpoint()
        pane.document.addDocumentListener(object : DocumentListener {
            // Each edit restarts cellTimer, so it fires only once edits pause for its delay.
            override fun insertUpdate(e: DocumentEvent) { cellTimer.restart() }
            override fun removeUpdate(e: DocumentEvent) { cellTimer.restart() }
            override fun changedUpdate(e: DocumentEvent) {}
        })
        pane.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) { cellKey(e) }
        })
        // A pane left over from an earlier edit no longer matches cellEd, so its caret events are
        // ignored.
        pane.addCaretListener { if (cellEd === ed) bar.sync() }
        pane.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                // Pane-local coordinates are shifted by the pane's position to canvas coordinates.
                dragCellsTo(ed.ref, Point(pane.x + e.x, pane.y + e.y))
            }
        })
        pane.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    cellMenu(Point(pane.x + e.x, pane.y + e.y))
                    return
                }
                // The shift-click is consumed so the pane keeps its caret while the selection
                // extends across cells.
                if (e.isShiftDown && e.clickCount == 1) {
                    e.consume()
                    extendCellsTo(ed.ref, Point(pane.x + e.x, pane.y + e.y))
                }
            }

            override fun mouseReleased(e: MouseEvent) { cellPress = null }
        })
        // The pane must be on the canvas and placed before focus is requested and before the click
        // below is converted into its coordinates.
        canvas.add(pane)
        placeCellEd()
        pane.requestFocusInWindow()
        when {
            // The offset can exceed the reloaded text, so it is clamped.
            caretAt != null -> pane.caretPosition = caretAt.coerceIn(0, pane.document.length)
            click != null -> {
                val p = SwingUtilities.convertPoint(canvas, click, pane)
                pane.caretPosition = pane.viewToModel2D(p).coerceIn(0, pane.document.length)
            }
            else -> pane.caretPosition = if (atEnd) pane.document.length else 0
        }
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    /** reopens the current cell pane from its cell's blocks, keeping the caret offset. */
    private fun restartCellEdit() {
        val ed = cellEd ?: return
        val pos = ed.area.caretPosition
        val ref = ed.ref
        endCellEdit(keep = true)                 // close the current pane
        startCellEdit(ref, caretAt = pos)        // open a fresh pane from the blocks
    }

    /** writes the cell pane's current text back into its table cell, if it changed. */
    private fun pushCellText() {
        val ed = cellEd ?: return
        val table = tableOf(ed.ref.block) ?: return
        val cell = table.rows.getOrNull(ed.ref.row)?.cells?.getOrNull(ed.ref.idx) ?: return
        val now = readCell(ed.area, cell)
        // An unchanged cell causes no relayout and does not mark the document dirty.
        if (cell.blocks == now) return
        val old = doc.blocks[ed.ref.block] as EObject
        doc.blocks[ed.ref.block] = EObject(
            TableTools.setCellBlocks(table, ed.ref.row, ed.ref.idx, now), old.images
        ).inherit(doc.blocks[ed.ref.block])
        lay = layouter.layout(doc)
        canvas.revalidate(); canvas.repaint()
        if (!dirty) { dirty = true; onDirty?.invoke() }
        // The relayout can change the cell's rect, so the pane is placed again.
        placeCellEd()
    }

}
