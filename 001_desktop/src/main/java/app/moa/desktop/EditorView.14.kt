/*
 * Provides the editor view's formatting and table-editing helpers as small functions that take a
 * format or table and return a modified copy, so callers can pass them around as transforms.
 * Character helpers rewrite CharFmt, and paragraph helpers rewrite ParaFmt. Table helpers pass a
 * Block.Table, a TableOps.R and cw on to TableOps. The view's pen width and color supply the
 * border built by bordersOf, and the page of the caret's block bounds indentation. Companion
 * helpers map formats to preset styles such as title, headings, note and quote.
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

class EditorView : DocView {

    /**
     * indentBy reads caret.block to find the page whose contentWidth caps the left indent.
     */
    private var caret: Pos
    /**
     * Text put in place of page-number fields by inlineText; TOTAL_TOKEN is used for every other
     * field kind.
     */
    private val PAGE_TOKEN: String
    private val TOTAL_TOKEN: String
    // 그리기 팔레트: 펜 너비(pt)·색(0xAARRGGBB). 표 테두리에도 쓰인다.
    private var penWidth: Float
    private var penColor: Int

    private fun underlineSet(v: Boolean, f: CharFmt): CharFmt = f.copy(underline = v)

    private fun strikeOf(f: CharFmt): Boolean = f.strike

    private fun strikeSet(v: Boolean, f: CharFmt): CharFmt = f.copy(strike = v)

    /**
     * Size is clamped to 1..400, so 0f becomes 1f and 500f becomes 400f.
     */
    private fun sizeSet(s: Float, f: CharFmt): CharFmt = f.copy(size = s.coerceIn(1f, 400f))

    /**
     * OR with 0xff000000 forces the alpha byte to full, so a translucent Color is stored opaque
     * while its other bits are kept.
     */
    private fun colorSet(c: Color, f: CharFmt): CharFmt = f.copy(color = c.rgb or 0xff000000.toInt())

    private fun alignSet(a: Align, p: ParaFmt): ParaFmt = p.copy(align = a)

    private fun lineSpacingSet(v: Int, p: ParaFmt): ParaFmt = p.copy(lineSpacing = v)

    // 쪽 번호·전체 쪽수 필드는 토큰으로 바꿔 둔다
    private fun inlineText(i: Inline): CharSequence = when (i) {
        is Inline.Text -> i.text
        is Inline.Tab -> "\t"
        is Inline.LineBreak -> "\n"
        is Inline.Field -> if (i.kind == FieldKind.PAGE_NUMBER) PAGE_TOKEN else TOTAL_TOKEN
        else -> ""
    }

    /**
     * A paragraph joins its inline texts with no separator, tables and images become a bracketed
     * translated label, and other block kinds give an empty string.
     */
    private fun blockText(b: Block): CharSequence = when (b) {
        is Block.Paragraph -> b.inlines.joinToString("") { inlineText(it) }
        is Block.Table -> "[" + tr("\ud45c") + "]"
        is Block.Image -> "[" + tr("\uadf8\ub9bc") + "]"
        else -> ""
    }

    /**
     * Like every table helper here, it forwards cw to TableOps unchanged.
     */
    private fun cellClearText(tb: Block.Table, x: TableOps.R): Block.Table = TableOps.clearText(tb, x, cw)

    // 펼친 범위가 셀 하나뿐이면 병합하지 않는다
    private fun mergeCells(t: Block.Table, x: TableOps.R): Block.Table {
        // Only the size of the expanded range is checked; merge still receives the original x, so
        // a 1x1 expansion leaves the table unchanged.
        val range = TableOps.expand(t, x)
        return if (range.rows * range.cols < 2) t else TableOps.merge(t, x, cw)
    }

    private fun unmergeCells(tb: Block.Table, xx: TableOps.R): Block.Table = TableOps.unmerge(tb, xx, cw)

    /**
     * The counts come first so callers can bind them and pass the result as a table-and-range
     * transform.
     */
    private fun splitCells(nr: Int, nc: Int, tb: Block.Table, xx: TableOps.R): Block.Table =
        TableOps.split(tb, xx, nr, nc, cw)

    /**
     * The direction flag leads for the same reason; insertColOf follows the same pattern.
     */
    private fun insertRowOf(below: Boolean, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.insertRow(t, x, below, cw)

    private fun insertColOf(right: Boolean, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.insertCol(t, x, right, cw)

    private fun deleteRowsOf(t: Block.Table, x: TableOps.R): Block.Table = TableOps.deleteRows(t, x, cw)

    private fun deleteColsOf(t: Block.Table, x: TableOps.R): Block.Table = TableOps.deleteCols(t, x, cw)

    // null = 표 자체를 지움
    private fun dropTable(t: Block.Table, r: TableOps.R): Block.Table? = null

    /**
     * The border is built from the current penWidth and penColor at call time, so changing the
     * palette first changes the border applied to the edges chosen by mode.
     */
    private fun bordersOf(mode: TableOps.Edge, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.borders(t, x, mode, Border(penWidth, penColor), cw)

    // c == null 이면 배경 없음(0)
    private fun backgroundOf(c: Color?, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.background(t, x, c?.let { it.rgb or 0xff000000.toInt() } ?: 0, cw)

    private fun vAlignOf(v: VAlign, t: Block.Table, x: TableOps.R): Block.Table = TableOps.vAlign(t, x, v, cw)

    private fun hAlignOf(a: Align, t: Block.Table, x: TableOps.R): Block.Table = TableOps.hAlign(t, x, a, cw)

    private fun tableStyleOf(s: TableOps.Style, t: Block.Table, r: TableOps.R): Block.Table =
        TableOps.applyStyle(t, s, cw)

    // 머리행 켜기: 배경이 없으면 머리행 기본색(-854793), 글자는 굵게
    private fun headerCellOn(c: TableCell, row: Int, col: Int): TableCell {
        // Only an empty background (0) is replaced, but bold is still set on every Text inline of
        // the cell's paragraphs; other blocks and inlines pass through.
        val bg = if (c.background == 0) -854793 else c.background
        return c.copy(
            blocks = c.blocks.map { b ->
                if (b is Block.Paragraph) {
                    b.copy(inlines = b.inlines.map {
                        if (it is Inline.Text) it.copy(style = it.style.copy(bold = true)) else it
                    })
                } else {
                    b
                }
            },
            background = bg,
        )
    }

    // 머리행 끄기: 머리행 기본색만 걷어낸다
    private fun headerCellOff(c: TableCell, row: Int, col: Int): TableCell =
        c.copy(background = if (c.background == -854793) 0 else c.background)

    /**
     * Header is requested on when the table has no rows or its first row is not a header,
     * otherwise off. The first row is then restyled with headerCellOn or headerCellOff to match
     * the resulting flag.
     */
    private fun toggleHeaderOf(t: Block.Table, r: TableOps.R): Block.Table {
        val nt = TableOps.header(t, t.rows.firstOrNull()?.isHeader != true)
        return if (nt.rows.first().isHeader) {
            TableOps.mapCells(nt, TableOps.R(0, 0, 0, TableTools.colCount(nt) - 1), cw) { c, row, col ->
                headerCellOn(c, row, col)
            }
        } else {
            TableOps.mapCells(nt, TableOps.R(0, 0, 0, TableTools.colCount(nt) - 1), cw) { c, row, col ->
                headerCellOff(c, row, col)
            }
        }
    }

    // 열이 하나만 선택되면 표 전체를 같은 폭으로
    private fun sameWidthOf(t: Block.Table, x: TableOps.R): Block.Table =
        if (x.cols < 2) TableOps.sameWidth(t, TableOps.whole(t), cw) else TableOps.sameWidth(t, x, cw)

    // 행이 하나만 선택되면 표 전체를 같은 높이로
    private fun sameHeightOf(hs: FloatArray, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.sameHeight(t, if (x.rows < 2) TableOps.whole(t) else x, hs)

    /**
     * The char transform, usually one of the setters above with its value bound, is applied
     * through TableOps.applyFmt to the text that mapText visits in x.
     */
    private fun selCharOf(change: (CharFmt) -> CharFmt, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.mapText(t, x, cw) { st -> TableOps.applyFmt(st, change) }

    /**
     * Each paragraph's style goes through paraStyleOf with change; non-paragraph blocks in the
     * cell are left as they are.
     */
    private fun selParaCell(change: (ParaFmt) -> ParaFmt, c: TableCell, row: Int, col: Int): TableCell =
        c.copy(blocks = c.blocks.map {
            if (it is Block.Paragraph) it.copy(style = paraStyleOf(it.style, change)) else it
        })

    /**
     * Lets paragraph setters such as alignSet or lineSpacingSet act on every cell of a table
     * selection.
     */
    private fun selParaOf(change: (ParaFmt) -> ParaFmt, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.mapCells(t, x, cw) { c, row, col -> selParaCell(change, c, row, col) }

    private fun fontSet(name: String, f: CharFmt): CharFmt = f.copy(font = name)

    // c == null 이면 형광펜 없음(0)
    private fun highlightSet(c: Color?, f: CharFmt): CharFmt =
        f.copy(highlight = c?.let { (it.rgb and 0xffffff) or 0xff000000.toInt() } ?: 0)

    // 왼쪽 들여쓰기는 0 ~ (본문 폭 - 40) 안에서
    private fun indentBy(d: Float, p: ParaFmt): ParaFmt =
        p.copy(indentLeft = (p.indentLeft + d).coerceIn(0f, pgOfBlock(caret.block).contentWidth - 40f))

    /**
     * Any input resets to CharFmt.DEFAULT.
     */
    private fun clearedFmt(f: CharFmt): CharFmt = CharFmt.DEFAULT

    private fun paraText(p: EPara): CharSequence = p.text

    companion object {
        /**
         * Shared text color of the heading 1 and heading 2 presets.
         */
        private val navy: Int

        private fun normalChar(fmt: CharFmt): CharFmt = CharFmt.DEFAULT

        // 쪽 나눔 여부만 유지
        private fun normalPara(p: ParaFmt): ParaFmt = ParaFmt.DEFAULT.copy(pageBreakBefore = p.pageBreakBefore)

        /**
         * The title and heading char presets build a fresh CharFmt, so fields they don't name take
         * CharFmt's defaults, unlike noteChar and quoteChar, which copy the incoming format.
         */
        private fun titleChar(fmt: CharFmt): CharFmt = CharFmt(size = 22f, bold = true)

        /**
         * Other paragraph settings are kept; only alignment and space after change.
         */
        private fun titlePara(p: ParaFmt): ParaFmt = p.copy(align = Align.CENTER, spaceAfter = 12f)

        private fun heading1Char(fmt: CharFmt): CharFmt = CharFmt(size = 16f, bold = true, color = navy)

        /**
         * The heading presets reset the first-line indent and step their spacing down by level:
         * before 14/10/8, after 6/4/2.
         */
        private fun heading1Para(p: ParaFmt): ParaFmt = p.copy(indentFirst = 0f, spaceBefore = 14f, spaceAfter = 6f)

        private fun heading2Char(fmt: CharFmt): CharFmt = CharFmt(size = 13f, bold = true, color = navy)

        private fun heading2Para(p: ParaFmt): ParaFmt = p.copy(indentFirst = 0f, spaceBefore = 10f, spaceAfter = 4f)

        private fun heading3Char(fmt: CharFmt): CharFmt = CharFmt(size = 11f, bold = true)

        private fun heading3Para(p: ParaFmt): ParaFmt = p.copy(indentFirst = 0f, spaceBefore = 8f, spaceAfter = 2f)

        private fun noteChar(c: CharFmt): CharFmt = c.copy(size = 10f)

        private fun notePara(p: ParaFmt): ParaFmt = p.copy(lineSpacing = 170, indentFirst = 10f)

        private fun quoteChar(c: CharFmt): CharFmt = c.copy(italic = true, color = -11840669)

        /**
         * Quote indents both sides by 24 and keeps the rest of the paragraph format.
         */
        private fun quotePara(p: ParaFmt): ParaFmt = p.copy(indentLeft = 24f, indentRight = 24f)
    }
}
