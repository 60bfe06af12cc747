/*
 * Turns lists of document blocks into HWPX section XML: paragraphs with their text runs, page
 * fields, tabs, line breaks and pictures, plus block images and tables. blocksXml is the shared
 * renderer. headerFooter, footNote and table each open an hp:subList and call it for the blocks
 * they contain, and blocksXml calls table for table blocks, so nested tables recurse through the
 * same path. Every call shares one Shapes instance, which hands out paragraph, style, character,
 * fill and picture ids. Every call also shares a paragraph-id closure that must return a fresh id
 * each time it is called. Table and picture ids are derived from a seed that each level passes
 * down.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.FieldKind
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.VAlign

// This file shows part 7 of 9 of the HwpxWriter object. This part writes block lists,
// header and footer, footnote and table markup as HWPX XML. Members used here and
// declared in other parts:
//   fun picXml(pic: Shapes.Pic, f: Float, f1: Float, i: Int, place: Place? = null, crop: Crop? = null, border: Border? = null, f2: Float = 0.0f): String
//   private fun autoNumNote(n: Int): String
//   private fun rowHeight(r: TableRow): Int
//   class Shapes
object HwpxWriter {
    /**
     * Appends into b instead of returning a string. Tables and pictures in one call get ids
     * seed*10 + imgSeq, where imgSeq counts only tables and successfully resolved pictures; with
     * seed 7, a table then a picture get 70 and 71.
     */
    private fun blocksXml(
        b: StringBuilder, blocks: List<Block>, st: Shapes, contentW: Float,
        images: ImageProvider, seed: Int, paraIds: () -> Int, noteNo: Int? = null
    ) {
        // Block kinds other than paragraph, table and image are dropped. An empty result becomes
        // one empty paragraph, so every subList written through here holds at least one hp:p.
        val list = blocks.filter { it is Block.Paragraph || it is Block.Table || it is Block.Image }
            .ifEmpty { listOf(Block.Paragraph(emptyList())) }
        var firstPara = true
        var imgSeq = 0
        for (blk in list) {
            // firstPara is cleared after any block kind. The note number therefore goes only on
            // the first block, even when that block is a table or image, and then it sits in the
            // wrapper paragraph's run.
            val marker = if (firstPara && noteNo != null) autoNumNote(noteNo) else ""
            firstPara = false
            when (blk) {
                is Block.Table -> {
                    // A table has no paragraph of its own here, so it is wrapped in a default
                    // paragraph and run, closed by an empty hp:t.
                    b.append("<hp:p id=\"").append(paraIds()).append("\" paraPrIDRef=\"0\" styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">")
                    if (marker.isNotEmpty()) b.append(marker)
                    // The table's subtree gets the same paraIds closure, so ids inside cells keep
                    // counting from the outer sequence.
                    b.append(table(blk, st, contentW, seed * 10 + imgSeq++, images, paraIds))
                    b.append("<hp:t/></hp:run></hp:p>")
                }
                is Block.Image -> {
                    b.append("<hp:p id=\"").append(paraIds()).append("\" paraPrIDRef=\"0\" styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">")
                    if (marker.isNotEmpty()) b.append(marker)
                    // The scale only shrinks, never enlarges. A 600 by 400 pt image in a 450 pt
                    // column gets s = 0.75 and is written as 450 by 300. The coerceAtLeast keeps a
                    // zero width from dividing by zero.
                    val s = minOf(1f, contentW / blk.widthPt.coerceAtLeast(1f))
                    // When no picture is found, the wrapper paragraph is still written empty and
                    // imgSeq does not advance.
                    st.pic(blk.imageId, images)?.let { pic ->
                        b.append(picXml(pic, blk.widthPt * s, blk.heightPt * s, seed * 10 + imgSeq++))
                    }
                    b.append("<hp:t/></hp:run></hp:p>")
                }
                is Block.Paragraph -> {
                    // Both the paragraph-shape id and the style id come from the same paragraph
                    // format.
                    val pid = st.paraId(EDoc.paraFmt(blk.style))
                    val sid = st.styleId(EDoc.paraFmt(blk.style))
                    b.append("<hp:p id=\"").append(paraIds()).append("\" paraPrIDRef=\"").append(pid)
                        .append("\" styleIDRef=\"").append(sid).append("\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\">")
                    // The first text inline's character format styles the note marker run and the
                    // empty-paragraph run. Tabs, breaks, note marks and pictures keep using it
                    // until a text inline replaces it.
                    val firstCf = blk.inlines.filterIsInstance<Inline.Text>().firstOrNull()?.let { EDoc.charFmt(it.style) } ?: CharFmt.DEFAULT
                    var curCid = st.charId(firstCf)
                    if (marker.isNotEmpty()) {
                        b.append("<hp:run charPrIDRef=\"").append(curCid).append("\">").append(marker).append("<hp:t/></hp:run>")
                    }
                    // A paragraph with nothing visible still gets one empty run so it keeps a
                    // character shape. That run is skipped when the marker run already supplied
                    // one.
                    if (blk.inlines.none { (it is Inline.Text && it.text.isNotEmpty()) || it is Inline.Image
                            || it is Inline.Tab || it is Inline.LineBreak || it is Inline.Field || it is Inline.NoteRef }) {
                        if (marker.isEmpty()) b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"/>")
                    } else {
                        for (inl in blk.inlines) when (inl) {
                            is Inline.Text -> {
                                // curCid changes even for empty text, so an empty styled text
                                // still sets the format of the tabs or breaks after it.
                                curCid = st.charId(EDoc.charFmt(inl.style))
                                // The text is escaped before tabs are replaced, so the inserted
                                // hp:tab tags are not escaped themselves.
                                if (inl.text.isNotEmpty()) b.append("<hp:run charPrIDRef=\"").append(curCid)
                                    .append("\"><hp:t>").append(xmlEsc(inl.text).replace("\t", "<hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/>")).append("</hp:t></hp:run>")
                            }
                            is Inline.Field -> {
                                // Any field kind other than PAGE_NUMBER is written as the total
                                // page count.
                                val autoNum = if (inl.kind == FieldKind.PAGE_NUMBER)
                                    "<hp:ctrl><hp:autoNum num=\"1\" numType=\"PAGE\"><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl>"
                                else
                                    "<hp:ctrl><hp:autoNum num=\"1\" numType=\"TOTAL_PAGE\"><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl>"
                                // The field uses its own character id but leaves curCid unchanged
                                // for later tabs and breaks.
                                b.append("<hp:run charPrIDRef=\"").append(st.charId(EDoc.charFmt(inl.style))).append("\">").append(autoNum).append("<hp:t/></hp:run>")
                            }
                            // 각주/미주 마커는 텍스트로 쓴다.
                            is Inline.NoteRef -> {
                                b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"><hp:t>")
                                    .append(xmlEsc(inl.mark)).append("</hp:t></hp:run>")
                            }
                            is Inline.Tab -> b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"><hp:t><hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/></hp:t></hp:run>")
                            is Inline.LineBreak -> b.append("<hp:run charPrIDRef=\"").append(curCid).append("\"><hp:t><hp:lineBreak/></hp:t></hp:run>")
                            is Inline.Image -> {
                                // Uses the same shrink-only scaling as block images, measured
                                // against the width of the enclosing text area.
                                val s = minOf(1f, contentW / inl.widthPt.coerceAtLeast(1f))
                                st.pic(inl.imageId, images)?.let { pic ->
                                    b.append("<hp:run charPrIDRef=\"").append(curCid).append("\">")
                                    b.append(picXml(pic, inl.widthPt * s, inl.heightPt * s, seed * 10 + imgSeq++))
                                    b.append("<hp:t/></hp:run>")
                                }
                            }
                            else -> {}
                        }
                    }
                    b.append("</hp:p>")
                }
                else -> {}
            }
        }
    }

    /** 머리말/꼬리말 컨트롤.
     *  applyPageType: BOTH(양쪽)/EVEN(짝수)/ODD(홀수). */
    private fun headerFooter(meta: SecMeta, doc: EDoc, st: Shapes, items: List<SecMeta.Hf>, ctrlId: () -> Int, paraId: () -> Int): String {
        // Builds one hp:ctrl per item and returns them joined. All items share the page content
        // width as their text width.
        val b = StringBuilder()
        val role = meta.page
        val textW = role.contentWidth
        for (it in items) {
            val tag = if (it.header) "header" else "footer"
            // The apply code 1 maps to EVEN and 2 to ODD; every other value, including 0, gives
            // BOTH.
            val apply = when (it.apply) {
                1 -> "EVEN"
                2 -> "ODD"
                else -> "BOTH"
            }
            // Each item takes one control id, which also seeds its pictures as 90 + cid. textH is
            // the margin minus the header or footer distance, clamped at 0 when the distance is
            // larger; a top margin of 56.7 with a header distance of 42.5 gives 14.2.
            val cid = ctrlId()
            // textHeight 에는 여백에서 머리말/꼬리말 거리를 뺀 높이를 쓴다.
            val textH = (if (it.header) role.marginTop - role.headerDistance
                else role.marginBottom - role.footerDistance).coerceAtLeast(0f)
            b.append("<hp:ctrl><hp:").append(tag).append(" id=\"").append(cid)
                .append("\" applyPageType=\"").append(apply).append("\">")
                .append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"")
                .append(if (it.header) "TOP" else "BOTTOM")
                .append("\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"").append(hu(textW))
                .append("\" textHeight=\"").append(hu(textH))
                .append("\" hasTextRef=\"0\" hasNumRef=\"0\">")
            // No note number is passed, so header and footer paragraphs carry no marker.
            blocksXml(b, it.blocks, st, textW, doc.images, 90 + cid, paraId, null)
            b.append("</hp:subList></hp:").append(tag).append("></hp:ctrl>")
        }
        return b.toString()
    }

    /** 각주(Block 들의 텍스트)를 hp:footNote 로. */
    private fun footNote(doc: EDoc, st: Shapes, mark: String, number: Int, paraId: () -> Int): String {
        val b = StringBuilder()
        // A mark with no entry in doc.notes falls back to an empty list before noteContent handles
        // it.
        val content = noteContent(doc.notes[mark].orEmpty())
        // instId is offset by the note number, so two notes get different values only when their
        // numbers differ.
        b.append("<hp:ctrl><hp:footNote number=\"").append(number).append("\" suffixChar=\"41\" instId=\"")
            .append(1300000000 + number).append("\"><hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"TOP\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
        // 첫 문단 앞에 각주 번호를 붙인다.
        blocksXml(b, content, st, doc.page.contentWidth, doc.images, 500 + number, paraId, noteNo = number)
        b.append("</hp:subList></hp:footNote></hp:ctrl>")
        return b.toString()
    }

    private fun table(t: Block.Table, st: Shapes, maxW: Float, seq: Int, images: ImageProvider, paraId: () -> Int): String {
        // The column count is at least 1, so the equal split below never divides by zero.
        val cols = TableTools.colCount(t).coerceAtLeast(1)
        // Given widths are used only when their count matches the column count. Otherwise maxW is
        // split evenly, so 450 over 3 columns gives 150 each.
        val colWs = if (t.columnWidths.size == cols) t.columnWidths else List(cols) { maxW / cols }
        // The sums run in Long and are then narrowed to Int for the size attributes.
        val tw = colWs.sumOf { hu(it).toLong() }.toInt()
        val th = t.rows.sumOf { rowHeight(it).toLong() }.toInt()
        val b = StringBuilder()
        // The table id is the seq computed by the caller.
        b.append("<hp:tbl id=\"").append(seq).append("\" zOrder=\"0\" numberingType=\"TABLE\" textWrap=\"TOP_AND_BOTTOM\" textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" pageBreak=\"CELL\" repeatHeader=\"1\" rowCnt=\"").append(t.rows.size)
            .append("\" colCnt=\"").append(cols).append("\" cellSpacing=\"0\" borderFillIDRef=\"3\" noAdjust=\"0\">")
        b.append("<hp:sz width=\"").append(tw).append("\" widthRelTo=\"ABSOLUTE\" height=\"").append(th).append("\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>")
        // 표 가로 정렬은 horzAlign, 왼쪽 들여쓰기는 horzOffset 으로.
        val horzAlign = when (t.align) {
            Align.RIGHT -> "RIGHT"
            Align.CENTER -> "CENTER"
            else -> "LEFT"
        }
        // Alignment picks the anchor side, and the left indent is written as the horizontal
        // offset.
        b.append("<hp:pos treatAsChar=\"0\" affectLSpacing=\"0\" flowWithText=\"1\" allowOverlap=\"0\" holdAnchorAndSO=\"0\" vertRelTo=\"PARA\" horzRelTo=\"COLUMN\" vertAlign=\"TOP\" horzAlign=\"").append(horzAlign)
            .append("\" vertOffset=\"0\" horzOffset=\"").append(hu(t.indentLeft)).append("\"/>")
        b.append("<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/><hp:inMargin left=\"510\" right=\"510\" top=\"141\" bottom=\"141\"/>")
        t.rows.forEachIndexed { r, row ->
            b.append("<hp:tr>")
            rowHeight(row)
            // Cells are written in column order, whatever order the row lists them in.
            for (cell in row.cells.sortedBy { it.col }) {
                // A span is clipped to the column count. In a 3-column table, a cell at column 1
                // with colSpan 3 sums only columns 1 and 2.
                val w = (cell.col until minOf(cols, cell.col + cell.colSpan)).sumOf { hu(colWs[it]) }
                // Cell height sums the heights of the spanned rows and stops at the last row.
                val h = (r until minOf(t.rows.size, r + cell.rowSpan)).sumOf { rowHeight(t.rows[it]) }
                val va = when (cell.verticalAlign) {
                    VAlign.BOTTOM -> "BOTTOM"
                    VAlign.CENTER -> "CENTER"
                    else -> "TOP"
                }
                b.append("<hp:tc name=\"\" header=\"").append(if (row.isHeader) 1 else 0)
                    .append("\" hasMargin=\"0\" protect=\"0\" editable=\"0\" dirty=\"0\" borderFillIDRef=\"").append(st.fillId(cell)).append("\">")
                b.append("<hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"").append(va)
                    .append("\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
                // Dividing by 100 brings the width back to the unit used by blocksXml. The 10.2
                // equals the 510 + 510 left and right cell margins divided by 100, and the result
                // is floored at 10. A cell 15000 wide gives 139.8.
                val cellTextW = (w / 100f - 10.2f).coerceAtLeast(10f)
                // Each cell seeds its pictures with seq*100 + r*10 + col, so a cell's ids follow
                // the table's own id.
                blocksXml(b, cell.blocks, st, cellTextW, images, seq * 100 + r * 10 + cell.col, paraId, noteNo = null)
                b.append("</hp:subList>")
                // The cell's address pairs its own column index with the row's position in t.rows.
                b.append("<hp:cellAddr colAddr=\"").append(cell.col).append("\" rowAddr=\"").append(r).append("\"/>")
                    .append("<hp:cellSpan colSpan=\"").append(cell.colSpan).append("\" rowSpan=\"").append(cell.rowSpan).append("\"/>")
                    .append("<hp:cellSz width=\"").append(w).append("\" height=\"").append(h).append("\"/>")
                    .append("<hp:cellMargin left=\"510\" right=\"510\" top=\"141\" bottom=\"141\"/></hp:tc>")
            }
            b.append("</hp:tr>")
        }
        b.append("</hp:tbl>")
        return b.toString()
    }
}
