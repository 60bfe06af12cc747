/*
 * Turns document blocks into plain text, rebuilds table-of-contents rows from headings and
 * laid-out pages, and wraps character, paragraph, image and table edits. Format helpers return
 * changed copies of CharFmt, ParaFmt or Block.Image and never modify the receiver. Table edits
 * take a Block.Table plus a TableOps.R range and return the new table from TableOps, passing the
 * view's cw along. Cell-level edits such as paste, header shading and computed values are applied
 * one cell at a time, using the cell's row and column offsets within the range.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.TableCell
import app.docviewer.api.VAlign
import java.awt.Color
import kotlin.ranges.coerceIn

class EditorView(private var doc: EDoc) : DocView {
    // Placeholders written in plain text for page-number and page-count fields.
    private val PAGE_TOKEN: String
    private val TOTAL_TOKEN: String
    /**
     * Current pen used by setBorders to build each new Border; the default colour is opaque black
     * in ARGB form.
     */
    private var penWidth = 0.5f
    private var penColor = 0xFF000000.toInt()

    /**
     * Fields of any kind other than PAGE_NUMBER become TOTAL_TOKEN, and inline kinds not listed
     * here contribute nothing to the text.
     */
    private fun plainInline(i: Inline): String = when (i) {
        is Inline.Text -> i.text
        is Inline.Tab -> "\t"
        is Inline.LineBreak -> "\n"
        is Inline.Field -> if (i.kind == FieldKind.PAGE_NUMBER) PAGE_TOKEN else TOTAL_TOKEN
        else -> ""
    }

    /** Flattened text of a block (paragraph concatenated, table/image as a
     *  placeholder). */
    private fun blockPlain(b: Block): String = when (b) {
        is Block.Paragraph -> b.inlines.joinToString("") { plainInline(it) }
        is Block.Table -> "[${tr("표")}]"; is Block.Image -> "[${tr("그림")}]"
        else -> ""
    }

    /** Clear each table-of-contents row and refill it with its heading's text
     *  and, after a tab, the heading's page (1 when unknown). Level-1
     *  headings are bold. */
    private fun fillToc(
        headsNow: List<Triple<Int, Int, String>>, rows: List<EPara>,
        view: EditorView, base: CharFmt, pages: Map<Int, Int>,
    ) {
        // Each triple is (block index, heading level, name), and rows are matched by position k,
        // so rows needs at least as many entries as headsNow. Each referenced block must be an
        // EPara.
        headsNow.forEachIndexed { k, (bi, lv, name) ->
            val p = rows[k]
            p.delete(0, p.length)
            // Zero-width spaces are removed before trimming, so they never reach the table of
            // contents.
            val txt = (view.doc.blocks[bi] as EPara).text.toString().replace("\u200B", "").trim()
            // Both runs carry the hole "#name" so the whole row points at its heading. For
            // example, heading "Intro" at block 3 with pages[3] = 2 becomes "Intro\t2", in bold
            // when the level is 1.
            p.insert(0, txt, base.copy(hole = "#$name", bold = lv == 1))
            p.insert(p.length, "\t${pages[bi] ?: 1}", base.copy(hole = "#$name", bold = lv == 1))
            // Bumps version after the row is rewritten, so the change to p can be detected.
            p.version += 1
        }
    }

    private fun gotoMemoFirst1(it: Pair<Comparable<*>, Comparable<*>>) = it.first
    private fun gotoMemoSecond1(it: Pair<Comparable<*>, Comparable<*>>) = it.second
    private fun gotoMemoFirst2(it: Pair<Comparable<*>, Comparable<*>>) = it.first
    private fun gotoMemoSecond2(it: Pair<Comparable<*>, Comparable<*>>) = it.second

    /** 1-based page holding (blockIdx, charOffset), by the laid-out line that
     *  covers the offset (first line of the block when none does). */
    private fun pageOf(layout: DocLayout, bi: Int, off: Int): Int {
        // Layout pages are zero-based, so the result adds 1. A line on page 2 yields 3, and a
        // block with no laid-out lines yields 1.
        val here = layout.lines.firstOrNull { it.block == bi && off in it.start..it.end }
            ?: layout.lines.firstOrNull { it.block == bi }
        return (here?.page ?: 0) + 1
    }

    private fun CharFmt.withMemo(t: String) = copy(memo = t)
    private fun CharFmt.boldOf() = bold
    private fun CharFmt.withBold(v: Boolean) = copy(bold = v)
    private fun CharFmt.italicOf() = italic
    private fun CharFmt.withItalic(v: Boolean) = copy(italic = v)
    private fun CharFmt.underlineOf() = underline
    private fun CharFmt.withUnderline(v: Boolean) = copy(underline = v)
    private fun CharFmt.strikeOf() = strike
    private fun CharFmt.withStrike(v: Boolean) = copy(strike = v)
    /** Set display size in points, clamped to 1..400. */
    private fun CharFmt.withSize(s: Float) = copy(sizePt = s.coerceIn(1f, 400f))
    /**
     * Forces the alpha byte to 0xFF so the stored colour is always opaque.
     */
    private fun CharFmt.withColor(c: Color) = copy(color = c.rgb or 0xFF000000.toInt())
    private fun ParaFmt.withAlign(a: Align) = copy(align = a)
    private fun ParaFmt.withLineSpacing(v: Int) = copy(lineSpacing = v)
    /**
     * Tabs are stored ordered by position whatever order the caller gives.
     */
    private fun withTabs(tabs: List<Tab>, it: ParaFmt) = it.copy(tabs = tabs.sortedBy { it.pos })
    private fun Block.Image.withImageSize(w: Float, h: Float) = copy(origW = w, origH = h)

    /** Paste the clipboard cell at grid offset (dr,dc); cells past the
     *  clipboard extent, or left alone by TableOps.setText (null), keep
     *  their content. */
    private fun pasteCell(lines: List<List<String>>, c: TableCell, dr: Int, dc: Int): TableCell {
        // A missing row or column leaves the cell as is. With a two-row clipboard and dr = 3, c is
        // returned unchanged.
        val v = lines.getOrNull(dr)?.getOrNull(dc) ?: return c
        return TableOps.setText(c, v.trim()) ?: c
    }

                private fun clearSelected(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.clearText(t, x, view.cw)
    }

                private fun mergeCells(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        val ex = TableOps.expand(t, x)
        // Merging needs at least two cells. A 1×1 expanded range returns the table untouched,
        // while 2×1 or larger goes to TableOps.merge.
        if (ex.rows * ex.cols < 2) return t
        return TableOps.merge(t, x, view.cw)
    }

                private fun unmergeCells(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.unmerge(t, x, view.cw)
    }

                private fun splitCells(nr: Int, nc: Int, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.split(t, x, nr, nc, view.cw)
    }

                private fun insertRowAt(below: Boolean, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.insertRow(t, x, below, view.cw)
    }

                private fun insertColAt(right: Boolean, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.insertCol(t, x, right, view.cw)
    }

                private fun deleteRowsAt(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.deleteRows(t, x, view.cw)
    }

                private fun deleteColsAt(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.deleteCols(t, x, view.cw)
    }

                private fun deleteTable(t: Block.Table, x: TableOps.R): Block.Table? {
        return null
    }

                private fun setBorders(mode: TableOps.Edge, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        // The border width and colour come from the current pen fields, not from the table.
        return TableOps.borders(t, x, mode, Border(view.penWidth, view.penColor), view.cw)
    }

                private fun setBackground(c: Color?, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        // A null colour becomes 0, the same value toggleHeaderOff restores. Any other colour is
        // made opaque.
        return TableOps.background(t, x, c?.rgb?.or(0xFF000000.toInt()) ?: 0, view.cw)
    }

                private fun setVAlign(v: VAlign, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.vAlign(t, x, v, view.cw)
    }

                private fun setHAlign(a: Align?, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.hAlign(t, x, a, view.cw)
    }

                private fun setStyle(s: TableOps.Style, view: EditorView, t: Block.Table, r: TableOps.R): Block.Table {
        return TableOps.applyStyle(t, s, view.cw)
    }

                /**
                 * Makes text runs bold in every paragraph of the cell. Only cells with background
                 * 0 get the light header shade, so a custom fill is kept.
                 */
                private fun toggleHeaderOn(c: TableCell, dr: Int, dc: Int): TableCell {
        return c.copy(
            blocks = c.blocks.map { b -> if (b is Block.Paragraph) b.copy(
                inlines = b.inlines.map { i -> if (i is Inline.Text) i.copy(style = i.style.copy(bold = true)) else i },
            ) else b },
            background = if (c.background == 0) 0xFFF2F4F7.toInt() else c.background,
        )
    }

                /**
                 * Clears the background only when it exactly matches the header shade. Bold text
                 * set by toggleHeaderOn stays bold.
                 */
                private fun toggleHeaderOff(c: TableCell, dr: Int, dc: Int): TableCell {
        return c.copy(
            background = if (c.background == 0xFFF2F4F7.toInt()) 0 else c.background,
        )
    }

                private fun toggleHeaderTable(view: EditorView, t: Block.Table, r: TableOps.R): Block.Table {
        // Flips the first row's header flag. A table with no rows counts as not having a header,
        // so on becomes true.
        val on = !(t.rows.firstOrNull()?.isHeader ?: false)
        val with = TableOps.header(t, on)
        // The range covers row 0 across all columns, so only the first row is restyled. On or off
        // is read from the updated table.
        return TableOps.mapCells(
            with, TableOps.R(0, 0, 0, TableTools.colCount(with) - 1),
            view.cw,
        ) { c, dr, dc -> if (with.rows.first().isHeader) toggleHeaderOn(c, dr, dc) else toggleHeaderOff(c, dr, dc) }
    }

    /** Apply computed values into their cells (values keyed by (r,c)). */
                private fun calcCell(out: HashMap<Pair<Int, Int>, String>, c: TableCell, dr: Int, dc: Int): TableCell {
        // Keys are (dr, dc) offsets within the range, not absolute table positions. A cell with no
        // entry is returned unchanged.
        val ov = out[dr to dc] ?: return c
        return TableOps.setText(c, ov) ?: c
    }

                private fun calcTable(view: EditorView, out: HashMap<Pair<Int, Int>, String>, t: Block.Table, xr: TableOps.R): Block.Table {
        // Applies the same per-cell rule as calcCell over range xr. Cells without a computed
        // value, or left alone by setText, stay unchanged.
        return TableOps.mapCells(t, xr, view.cw) { c, dr, dc ->
            val ov = out[dr to dc] ?: return@mapCells c
            TableOps.setText(c, ov) ?: c
        }
    }
}
