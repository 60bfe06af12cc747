/*
 * Builds the edits that editor commands apply to a document: character and paragraph format
 * transforms, named style presets, table reshaping, and shape and image adjustments. Most helpers
 * take the setting first and the target last and return a new value, leaving the input untouched.
 * Only the instance helpers read view state, through getCw for the content width or through the
 * page that holds the caret's block. Each named preset is split into a character function and a
 * paragraph function.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.TableCell
import app.docviewer.api.open
import java.awt.Color

// This file shows part of the EditorView class: helpers that build style, table and
// formatting edits, and a nested result holder. The members below are declared in other parts:
//   private fun pgOfBlock(b: Int): PageSetup
//   private fun paraStyleOf(ps: ParaStyle, change: (ParaFmt) -> ParaFmt): ParaStyle
//   private fun getCw(): Float
//
class EditorView : DocView {

    /**
     * Its block index chooses the page whose content width caps the indent in indentedFmt.
     */
    private var caret: Pos

    /** Same-width columns; a selection narrower than two columns applies to the whole table. */
    private fun sameWidthTable(t: Block.Table, x: TableOps.R): Block.Table =
        if (x.cols < 2) TableOps.sameWidth(t, TableOps.whole(t), getCw())
        else TableOps.sameWidth(t, x, getCw())

    /**
     * Each character style inside range x is rewritten through applyCharChange, and the current
     * content width from getCw is passed along with the range.
     */
    private fun tableWithCharChange(change: (CharFmt) -> CharFmt, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.mapText(t, x, getCw()) { st -> applyCharChange(change, st) }

    /** Applies the paragraph change to every paragraph block inside the cell. */
    private fun cellWithParaChange(change: (ParaFmt) -> ParaFmt, c: TableCell, row: Int, col: Int): TableCell =
        c.copy(blocks = c.blocks.map {
            // Blocks of any other kind pass through unchanged, so only the cell's direct paragraph
            // blocks are restyled.
            if (it is Block.Paragraph) it.copy(style = paraStyleOf(it.style, change)) else it
        })

    /**
     * TableOps.mapCells hands each cell in range x to cellWithParaChange together with its row and
     * column.
     */
    private fun tableWithParaChange(change: (ParaFmt) -> ParaFmt, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.mapCells(t, x, getCw()) { c, row, col -> cellWithParaChange(change, c, row, col) }

    /** Left indent moved by [d], kept between 0 and the content width minus 40. */
    private fun indentedFmt(d: Float, fmt: ParaFmt): ParaFmt =
        fmt.copy(indentLeft = (fmt.indentLeft + d).coerceIn(0f, pgOfBlock(caret.block).contentWidth - 40f))

    /**
     * Immutable holder of two counts and a Double sum, named filled, numbers and total.
     */
    class BlockCalcResult(val filled: Int, val numbers: Int, val total: Double)

    /**
     * None of these helpers touches caret or getCw.
     */
    companion object {
        // Shared by the heading 1 and heading 2 character presets.
        private val navy: Int

        // Sets the alignment outright instead of toggling it.
        private fun imageWithAlign(a: Align, image: Block.Image): Block.Image = image.copy(align = a)

        /** Rotation normalised into [0, 360). */
        private fun rotatedShape(d: Float, shape: Block.Shape): Block.Shape =
            shape.copy(rotation = ((shape.rotation + d) % 360f + 360f) % 360f)

        // Uses the same normalisation as rotatedShape: a rotation of 10 with d = -30 gives -20 %
        // 360 = -20, then -20 + 360 = 340 and 340 % 360 = 340.
        private fun rotatedImage(d: Float, image: Block.Image): Block.Image =
            image.copy(rotation = ((image.rotation + d) % 360f + 360f) % 360f)

        // Sets the shadow to the given flag instead of toggling it.
        private fun shapeWithShadow(on: Boolean, shape: Block.Shape): Block.Shape = shape.copy(shadow = on)

        /** Open shapes only flip; closed shapes mirror horizontally or vertically. */
        private fun mirroredShape(horizontal: Boolean, shape: Block.Shape): Block.Shape =
            if (shape.kind.open) shape.copy(flip = !shape.flip)
            else if (horizontal) shape.copy(mirrorH = !shape.mirrorH)
            else shape.copy(mirrorV = !shape.mirrorV)

        /** Same-height rows; a selection shorter than two rows applies to the whole table. */
        private fun sameHeightTable(hs: FloatArray, t: Block.Table, x: TableOps.R): Block.Table =
            TableOps.sameHeight(t, if (x.rows < 2) TableOps.whole(t) else x, hs)

        // tableWithCharChange uses this for every style inside the selected cells.
        private fun applyCharChange(change: (CharFmt) -> CharFmt, st: CharStyle): CharStyle =
            TableOps.applyFmt(st, change)

        private fun fmtWithFont(name: String, fmt: CharFmt): CharFmt = fmt.copy(font = name)

        /** A null colour clears the highlight; otherwise it is stored fully opaque. */
        private fun fmtWithHighlight(c: Color?, fmt: CharFmt): CharFmt =
            fmt.copy(highlight = c?.let { (it.rgb and 0xffffff) or 0xff000000.toInt() } ?: 0)

        // Six character fields come from the user style, and every other field of c, such as
        // highlight and link, is kept.
        private fun userCharFmt(user: UserStyles.Def, c: CharFmt): CharFmt =
            c.copy(
                size = user.cf.size, bold = user.cf.bold, italic = user.cf.italic,
                underline = user.cf.underline, color = user.cf.color, font = user.cf.font,
            )

        // Seven layout fields come from the user style, while list, tabs and page break settings
        // stay as they are in p.
        private fun userParaFmt(user: UserStyles.Def, p: ParaFmt): ParaFmt =
            p.copy(
                align = user.pf.align, lineSpacing = user.pf.lineSpacing,
                indentLeft = user.pf.indentLeft, indentRight = user.pf.indentRight,
                firstLine = user.pf.firstLine, spaceBefore = user.pf.spaceBefore,
                spaceAfter = user.pf.spaceAfter,
            )

        // Takes the same six fields as userCharFmt, but reads them from f0.
        private fun copyCharFmt(f0: CharFmt, c: CharFmt): CharFmt =
            c.copy(
                size = f0.size, bold = f0.bold, italic = f0.italic,
                underline = f0.underline, color = f0.color, font = f0.font,
            )

        /** Source paragraph format, keeping the target's page break and list settings. */
        private fun docParaFmt(docSrc: EPara, p: ParaFmt): ParaFmt =
            docSrc.pfmt.copy(
                pageBreakBefore = p.pageBreakBefore, tabs = docSrc.pfmt.tabs,
                list = p.list, listLevel = p.listLevel,
            )

        // Ignores fmt, so every field, link and highlight included, goes back to CharFmt.DEFAULT.
        private fun clearedFmt(fmt: CharFmt): CharFmt = CharFmt.DEFAULT

        // A null url removes the link.
        private fun fmtWithLink(url: String?, fmt: CharFmt): CharFmt = fmt.copy(link = url)

        // Returns the fixed correction whatever text the match covered.
        private fun spellReplacement(right: String, match: MatchResult): String = right

        /** Block indices at or after [at] move past the inserted rows plus one more block. */
        private fun shiftedForToc(at: Int, rows: List<*>, bi: Int): Int =
            if (bi >= at) bi + 1 + rows.size else bi

        // Ignores fmt, as clearedFmt does.
        private fun plainChar(fmt: CharFmt): CharFmt = CharFmt.DEFAULT

        // Keeps only the page break, so a manual page break survives the reset.
        private fun plainPara(p: ParaFmt): ParaFmt =
            ParaFmt.DEFAULT.copy(pageBreakBefore = p.pageBreakBefore)

        // Builds a new CharFmt instead of copying, so font, highlight and link from fmt are
        // dropped.
        private fun titleChar(fmt: CharFmt): CharFmt = CharFmt(22f, true)

        private fun titlePara(p: ParaFmt): ParaFmt = p.copy(align = Align.CENTER, spaceAfter = 12f)

        // Builds a new CharFmt coloured navy, discarding the other fields of fmt.
        private fun heading1Char(fmt: CharFmt): CharFmt = CharFmt(16f, true, color = navy)

        // Zeroing firstLine removes any first-line indent from the heading.
        private fun heading1Para(p: ParaFmt): ParaFmt = p.copy(firstLine = 0f, spaceBefore = 14f, spaceAfter = 6f)

        private fun heading2Char(fmt: CharFmt): CharFmt = CharFmt(13f, true, color = navy)

        private fun heading2Para(p: ParaFmt): ParaFmt = p.copy(firstLine = 0f, spaceBefore = 10f, spaceAfter = 4f)

        // Unlike heading levels 1 and 2, this sets no colour.
        private fun heading3Char(fmt: CharFmt): CharFmt = CharFmt(11f, true)

        private fun heading3Para(p: ParaFmt): ParaFmt = p.copy(firstLine = 0f, spaceBefore = 8f, spaceAfter = 2f)

        // Keeps font, colour and the other fields of c.
        private fun smallChar(c: CharFmt): CharFmt = c.copy(size = 10f, bold = false)

        private fun smallPara(p: ParaFmt): ParaFmt = p.copy(lineSpacing = 170, firstLine = 10f)

        // Switches on italic and sets a fixed colour, keeping the other fields.
        private fun quoteChar(c: CharFmt): CharFmt = c.copy(italic = true, color = -11840669)

        private fun quotePara(p: ParaFmt): ParaFmt = p.copy(indentLeft = 24f, indentRight = 24f)

        // Switches on bold and sets a fixed colour, keeping the other fields.
        private fun accentChar(c: CharFmt): CharFmt = c.copy(bold = true, color = -3664353)

        // Returns p unchanged, so the accent preset changes only character formatting.
        private fun accentPara(p: ParaFmt): ParaFmt = p
    }
}
