/*
 * Turns a table cell's paragraphs into a styled Swing document for in-place editing, reads that
 * document back into model blocks, and places the editor over the cell on the page. Each run
 * carries its CharStyle under MOA_ST and each paragraph its ParaStyle under MOA_PS, so readCell
 * gets back the model objects rather than rebuilding them from Swing attributes. readCell expects
 * a document shaped by loadCell, and placeCellEd works from the current scale and the cell's
 * position on the page, so it has to run again after either one changes.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import app.docviewer.api.Inline.LineBreak
import app.docviewer.api.ParaStyle
import app.docviewer.api.TableCell
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.border.EmptyBorder
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class EditorView : DocView {

    override val root = JPanel(null)

    /** The in-cell editor currently shown over a table cell, if any. */
    private var cellEd: CellEd? = null

    // Attribute keys that carry the model's character and paragraph styles through the Swing document.
    private val MOA_ST = "moa.st"
    private val MOA_PS = "moa.ps"

    /**
     * The font size is scaled and clamped to at least 1, e.g. 10pt at scale 0.04 gives round(0.4)
     * = 0, which becomes 1. A zero background adds no background attribute.
     */
    private fun attrsFor(st: CharStyle): SimpleAttributeSet = SimpleAttributeSet().apply {
        StyleConstants.setFontSize(this, max(1, (st.sizePt * scale).roundToInt()))
        StyleConstants.setBold(this, st.bold)
        StyleConstants.setItalic(this, st.italic)
        StyleConstants.setUnderline(this, st.underline)
        StyleConstants.setStrikeThrough(this, st.strike)
        StyleConstants.setForeground(this, argb(st.color, Color.BLACK))
        if (st.background != 0) {
            StyleConstants.setBackground(this, argb(st.background, Color.YELLOW))
        }
        addAttribute(MOA_ST, st)
    }

    /**
     * DISTRIBUTE has no Swing equivalent and shows as justified, but the stored ParaStyle keeps
     * the original value for readCell.
     */
    private fun paraAttrs(ps: ParaStyle): SimpleAttributeSet = SimpleAttributeSet().apply {
        StyleConstants.setAlignment(this, when (ps.align) {
            Align.CENTER -> StyleConstants.ALIGN_CENTER
            Align.RIGHT -> StyleConstants.ALIGN_RIGHT
            Align.JUSTIFY, Align.DISTRIBUTE -> StyleConstants.ALIGN_JUSTIFIED
            else -> StyleConstants.ALIGN_LEFT
        })
        addAttribute(MOA_PS, ps)
    }

    private fun loadCell(pane: JTextPane, c: TableCell) {
        val d = pane.styledDocument
        val base = TableTools.styleOf(c)
        // Non-paragraph blocks are dropped, and an empty cell gets one empty paragraph so that
        // paras.first() below always succeeds.
        val paras = c.blocks.filterIsInstance<Block.Paragraph>().ifEmpty { listOf(Block.Paragraph(emptyList())) }
        paras.forEachIndexed { pi, p ->
            val start = d.length
            // Starting from the first text run's style means a leading tab or line break takes
            // that style instead of the cell base.
            var last = p.inlines.filterIsInstance<Inline.Text>().firstOrNull()?.style ?: base
            for (inl in p.inlines) {
                when (inl) {
                    is Inline.Text -> {
                        last = inl.style
                        if (inl.text.isNotEmpty()) {
                            d.insertString(d.length, inl.text, attrsFor(inl.style))
                        }
                    }
                    is Inline.Tab -> d.insertString(d.length, "\t", attrsFor(last))
                    is LineBreak -> d.insertString(d.length, "\n", attrsFor(last))
                }
            }
            // The last paragraph gets no newline; its implicit end mark takes the last style instead.
            if (pi < paras.size - 1) {
                d.insertString(d.length, "\n", attrsFor(last))
            } else {
                d.setCharacterAttributes(d.length, 1, attrsFor(last), true)
            }
            // max(1, ...) still gives an empty paragraph its attributes, and passing false merges
            // them instead of replacing the existing ones.
            d.setParagraphAttributes(start, max(1, d.length - start), paraAttrs(p.style), false)
        }
        pane.caretPosition = 0
        // Resetting the input attributes makes typing at offset 0 use the first run's style rather
        // than whatever was last applied.
        pane.inputAttributes.apply {
            removeAttributes(copyAttributes())
            addAttributes(attrsFor(paras.first().inlines.filterIsInstance<Inline.Text>().firstOrNull()?.style ?: base))
        }
    }

    private fun readCell(pane: JTextPane, c: TableCell): List<Block> {
        val d = pane.styledDocument
        val base = TableTools.styleOf(c)
        val root = d.defaultRootElement
        val out = ArrayList<Block>()
        for (i in 0 until root.elementCount) {
            val pe = root.getElement(i)
            val ps = pe.attributes.getAttribute(MOA_PS) as? ParaStyle ?: ParaStyle.DEFAULT
            val runs = ArrayList<Inline>()
            var endSt = base
            for (j in 0 until pe.elementCount) {
                val ce = pe.getElement(j)
                val st = ce.attributes.getAttribute(MOA_ST) as? CharStyle ?: base
                endSt = st
                // The last element ends one past the document length because of the implicit end
                // mark, so its end is clamped before getText.
                val e = min(ce.endOffset, d.length)
                if (e > ce.startOffset) {
                    val text = d.getText(ce.startOffset, e - ce.startOffset).replace("\n", "")
                    // Tabs become Tab inlines between pieces, e.g. "a\tb" gives Text("a"), Tab,
                    // Text("b"), while "\t" alone splits into two empty strings and yields only a
                    // Tab.
                    text.split('\t').forEachIndexed { k, s ->
                        if (k > 0) runs += Inline.Tab
                        if (s.isNotEmpty()) {
                            // Merge with the previous run when the style is the same.
                            val prev = runs.lastOrNull()
                            // Adjacent elements with an equal CharStyle join into one run, e.g.
                            // "ab" then "c" in the same style become Text("abc").
                            if (prev is Inline.Text && prev.style == st) {
                                runs[runs.size - 1] = prev.copy(text = prev.text + s)
                                return@forEachIndexed
                            }
                            runs += Inline.Text(s, st)
                        }
                    }
                }
            }
            // Keep an empty text run so the paragraph still records its character style.
            if (runs.none { it is Inline.Text }) runs.add(0, Inline.Text("", endSt))
            out += Block.Paragraph(runs, ps)
        }
        return out
    }

    /**
     * Gives null when the block is not a table or the row or cell index is out of range.
     */
    private fun cellOf(ref: CellRef): TableCell? =
        tableOf(ref.block)?.rows?.getOrNull(ref.row)?.cells?.getOrNull(ref.idx)

    private fun placeCellEd() {
        val ed = cellEd ?: return
        // If the cell no longer has a rectangle, the edit is ended through endCellEdit(false)
        // instead of leaving the editor floating.
        val r = cellRect(ed.ref) ?: run {
            endCellEdit(false)
            return
        }
        val ob = objBoxOf(ed.ref.block) ?: return
        val o = pageOrigin(ob.page)
        val c = cellOf(ed.ref) ?: return
        // Padding is at least 2 pixels, and the 1-pixel accent line uses part of it, so the empty
        // inset is pad - 1 and the text stays pad pixels from the edge.
        val pad = (c.paddingPt * scale).roundToInt().coerceAtLeast(2)
        ed.area.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Moa.accent, 1),
            EmptyBorder(pad - 1, pad - 1, pad - 1, pad - 1),
        )
        val x = o.x + (r.x * scale).roundToInt()
        val y = o.y + (r.y * scale).roundToInt()
        val w = (r.width * scale).roundToInt().coerceAtLeast(20)
        // Lay out at the final width first so the preferred height reflects wrapped text.
        ed.area.setSize(w, 10000)
        val need = ed.area.preferredSize.height
        // The editor is never shorter than the scaled cell and grows when wrapped text needs more
        // height.
        val h = max((r.height * scale).roundToInt(), need)
        ed.area.setBounds(x, y, w, h)
        ed.area.background = if (c.background != 0) {
            // A fully transparent cell color falls back to white so that the page content does not
            // show through the editor.
            Color(c.background, true).let { if (it.alpha == 0) Color.WHITE else it }
        } else {
            Color.WHITE
        }
        ed.area.revalidate()
        ed.area.repaint()
    }
}
