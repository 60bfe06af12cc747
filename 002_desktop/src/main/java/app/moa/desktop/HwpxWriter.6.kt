/*
 * Assembles HWPX XML strings for memo fields, equations, text-box rectangles, hyperlink field
 * openings and footnote auto-numbers, each function returning one complete fragment built from
 * string templates. The memo and text-box builders take a nextPid callback and call it once for
 * each paragraph they emit, so paragraph ids advance in the order fragments are built. Each
 * caller-supplied id is added to fixed offsets to form the separate id attributes of one control.
 * Colors are written as six-digit hex with the top byte masked off, and no function keeps state
 * between calls.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.VAlign
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

// Builds the XML fragments for memo fields, equations, text boxes, hyperlink fields and footnote auto-numbers.
object HwpxWriter {

    private fun memoBegin(text: String, id: Int, sh: Shapes, nextPid: () -> Int): String {
        val b = StringBuilder()
        // Truncating to seconds drops the fractional part from the Instant's ISO-8601 text, so
        // CreateDateTime never carries sub-second digits.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        b.append("""<hp:ctrl><hp:fieldBegin id="$id" type="MEMO" name="" editable="1" dirty="1" zorder="1" fieldid="${id + 623000000}">""")
        b.append("""<hp:parameters cnt="7" name=""><hp:integerParam name="Prop">0</hp:integerParam>""")
        b.append("""<hp:stringParam name="Command">MEMO/65535/1/0/0/모아/\;;</hp:stringParam>""")
        b.append("""<hp:stringParam name="ID">memo$id</hp:stringParam>""")
        b.append("""<hp:integerParam name="Number">$id</hp:integerParam>""")
        b.append("""<hp:stringParam name="Author">모아</hp:stringParam>""")
        b.append("""<hp:stringParam name="MemoShapeIDRef">65535</hp:stringParam>""")
        b.append("""<hp:stringParam name="CreateDateTime">$now</hp:stringParam></hp:parameters>""")
        b.append("""<hp:subList id="" textDirection="HORIZONTAL" lineWrap="BREAK" vertAlign="TOP" linkListIDRef="0" linkListNextIDRef="0" textWidth="0" textHeight="0" hasTextRef="0" hasNumRef="0">""")
        // Each newline-separated line becomes its own paragraph and takes one id from nextPid.
        // Empty text still splits into one empty string, so it yields one empty paragraph.
        for (line in text.split('\n'))
            b.append("""<hp:p id="${nextPid()}" paraPrIDRef="0" styleIDRef="0" pageBreak="0" columnBreak="0" merged="0"><hp:run charPrIDRef="0"><hp:t>${xmlEsc(line)}</hp:t></hp:run></hp:p>""")
        b.append("</hp:subList></hp:fieldBegin></hp:ctrl>")
        return b.toString()
    }

    private fun equationXml(script: String, wPt: Float, hPt: Float, ascPt: Float, id: Int, color: Int): String {
        val w = hu(wPt)
        val h = hu(hPt)
        // The baseline is the ascent as a percentage of the height. For example, ascent 8 and
        // height 10 give 80. Raising the height to at least 1 avoids division by zero, and the
        // result is clamped to 0..100.
        val base = (ascPt / hPt.coerceAtLeast(1f) * 100).roundToInt().coerceIn(0, 100)
        // Masking keeps the low 24 bits, so 0xFF336699 is written as #336699.
        val col = "#%06X".format(color and 0xFFFFFF)
        return """<hp:equation id="${id + 1258800000}" zOrder="0" numberingType="EQUATION" textWrap="TOP_AND_BOTTOM" textFlow="BOTH_SIDES" lock="0" dropcapstyle="None" version="Equation Version 60" baseLine="$base" textColor="$col" baseUnit="1000" lineMode="CHAR" font="HancomEQN"><hp:sz width="$w" widthRelTo="ABSOLUTE" height="$h" heightRelTo="ABSOLUTE" protect="0"/><hp:pos treatAsChar="1" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="PARA" vertAlign="TOP" horzAlign="LEFT" vertOffset="0" horzOffset="0"/><hp:outMargin left="56" right="56" top="0" bottom="0"/><hp:shapeComment>수식입니다.</hp:shapeComment><hp:script>${xmlEsc(script)}</hp:script></hp:equation>"""
    }

    private fun textBoxXml(t: Block.Table, sh: Shapes, id: Int, images: ImageProvider, nextPid: () -> Int): String {
        val b = StringBuilder()
        // Without column widths, or when they sum to zero or less, the box falls back to a width
        // of 200 pt.
        val wPt = if (t.columnWidths.sum() > 0f) t.columnWidths.sum() else 200f
        val cell0 = t.rows.firstOrNull()?.cells?.firstOrNull()
        // Rough line count of the first cell, used to estimate the box height.
        var lines = 0
        (cell0?.blocks ?: emptyList()).forEach { blk ->
            val txt = (blk as? Block.Paragraph)?.inlines?.filterIsInstance<Inline.Text>()?.sumOf { it.text.length } ?: 0
            // Each paragraph is estimated at about 10 pt per character against the inner width,
            // and counts as at least one line. For example, 100 characters in a 200 pt box give
            // 100*10/184 = 5.43, which becomes 5 + 1 = 6 lines.
            lines += maxOf(1, (txt * 10f / (wPt - 16f).coerceAtLeast(20f)).toInt() + 1)
        }
        // The height is the largest of the first row's height, lines*16+16 and 30. Six lines
        // therefore give 112 pt unless the row is taller.
        val hPt = maxOf(t.rows.firstOrNull()?.heightPt ?: 0f, maxOf(lines * 16f + 16f, 30f))
        val w = hu(wPt); val h = hu(hPt)
        val bd = cell0?.borderTop
        // Only the first cell's top border sets the outline. Without it the color is black and the
        // line style below is NONE.
        val lc = if (bd != null) "#%06X".format(bd.color and 0xFFFFFF) else "#000000"
        val lw = if (bd != null) hu(bd.widthPt / 2.835f * 2.835f).coerceAtLeast(12) else 33
        val bg = cell0?.background
        // A background value of 0 counts as no fill and gives white.
        val fill = if (bg != null && bg != 0) "#%06X".format(bg and 0xFFFFFF) else "#FFFFFF"
        // id % 100 keeps zOrder within 0..99 for non-negative ids.
        b.append("""<hp:rect id="${id + 1258900000}" zOrder="${id % 100}" numberingType="PICTURE" textWrap="TOP_AND_BOTTOM" textFlow="BOTH_SIDES" lock="0" dropcapstyle="None" href="" groupLevel="0" instid="${id + 185000000}" ratio="0">""")
        // The rotation center is half the size, using integer division.
        b.append("""<hp:offset x="0" y="0"/><hp:orgSz width="$w" height="$h"/><hp:curSz width="$w" height="$h"/><hp:flip horizontal="0" vertical="0"/><hp:rotationInfo angle="0" centerX="${w / 2}" centerY="${h / 2}" rotateimage="1"/><hp:renderingInfo><hc:transMatrix e1="1" e2="0" e3="0" e4="0" e5="1" e6="0"/><hc:scaMatrix e1="1" e2="0" e3="0" e4="0" e5="1" e6="0"/><hc:rotMatrix e1="1" e2="0" e3="0" e4="0" e5="1" e6="0"/></hp:renderingInfo>""")
        b.append("""<hp:lineShape color="$lc" width="$lw" style="${if (bd == null) "NONE" else "SOLID"}" endCap="FLAT" headStyle="NORMAL" tailStyle="NORMAL" headfill="1" tailfill="1" headSz="MEDIUM_MEDIUM" tailSz="MEDIUM_MEDIUM" outlineStyle="NORMAL" alpha="0"/><hc:fillBrush><hc:winBrush faceColor="$fill" hatchColor="#000000" alpha="0"/></hc:fillBrush><hp:shadow type="NONE" color="#B2B2B2" offsetX="0" offsetY="0" alpha="0"/>""")
        // A null or any other alignment falls back to CENTER.
        val vAl = when (cell0?.verticalAlign) { VAlign.TOP -> "TOP"; VAlign.BOTTOM -> "BOTTOM"; else -> "CENTER" }
        b.append("""<hp:drawText lastWidth="$w" name="" editable="0"><hp:subList id="" textDirection="HORIZONTAL" lineWrap="BREAK" vertAlign="$vAl" linkListIDRef="0" linkListNextIDRef="0" textWidth="0" textHeight="0" hasTextRef="0" hasNumRef="0">""")
        val inner = StringBuilder()
        // Only the first cell's blocks are rendered, and the 16 pt taken off the width matches the
        // allowance in the line estimate above.
        blocksXml(inner, cell0?.blocks ?: emptyList(), sh, wPt - 16f, images, id, nextPid)
        b.append(inner).append("</hp:subList><hp:textMargin left=\"283\" right=\"283\" top=\"283\" bottom=\"283\"/></hp:drawText>")
        // The four corner points trace the w-by-h rectangle clockwise from the origin.
        b.append("""<hc:pt0 x="0" y="0"/><hc:pt1 x="$w" y="0"/><hc:pt2 x="$w" y="$h"/><hc:pt3 x="0" y="$h"/>""")
        b.append("""<hp:sz width="$w" widthRelTo="ABSOLUTE" height="$h" heightRelTo="ABSOLUTE" protect="0"/><hp:pos treatAsChar="1" affectLSpacing="0" flowWithText="1" allowOverlap="0" holdAnchorAndSO="0" vertRelTo="PARA" horzRelTo="COLUMN" vertAlign="TOP" horzAlign="LEFT" vertOffset="0" horzOffset="0"/><hp:outMargin left="0" right="0" top="0" bottom="0"/><hp:shapeComment>글상자입니다.</hp:shapeComment></hp:rect>""")
        return b.toString()
    }

    private fun linkBegin(url: String, id: Int): String {
        // A leading '#' marks a bookmark target. The '#' is removed from both Command and Path.
        val bm = url.startsWith("#")
        val cmd = (if (bm) url.removePrefix("#") else url)
            .replace("\\", "\\\\").replace(":", "\\:").replace(";", "\\;")
        // Bookmarks are checked first, then mailto: links. Every other target is treated as a URL.
        val cat = when { bm -> "HWPHYPERLINK_TYPE_BOOKMARK"; url.startsWith("mailto:") -> "HWPHYPERLINK_TYPE_EMAIL"; else -> "HWPHYPERLINK_TYPE_URL" }
        return "<hp:ctrl><hp:fieldBegin id=\"$id\" type=\"HYPERLINK\" name=\"\" editable=\"0\" dirty=\"0\" zorder=\"-1\" fieldid=\"${id + 627000000}\">" +
                "<hp:parameters cnt=\"6\" name=\"\"><hp:integerParam name=\"Prop\">0</hp:integerParam>" +
                "<hp:stringParam name=\"Command\">${xmlEsc(cmd)};1;0;0;</hp:stringParam>" +
                "<hp:stringParam name=\"Path\">${xmlEsc(if (bm) url.removePrefix("#") else url)}</hp:stringParam>" +
                "<hp:stringParam name=\"Category\">$cat</hp:stringParam>" +
                "<hp:stringParam name=\"TargetType\">HWPHYPERLINK_TARGET_DOCUMENT_DONTCARE</hp:stringParam>" +
                "<hp:stringParam name=\"DocOpenType\">HWPHYPERLINK_JUMP_NEWTAB</hp:stringParam>" +
                "</hp:parameters></hp:fieldBegin></hp:ctrl>"
    }

    /**
     * Emits a footnote number n in digit form with ')' as its suffix.
     */
    private fun autoNumNote(n: Int) =
        """<hp:ctrl><hp:autoNum num="$n" numType="FOOTNOTE"><hp:autoNumFormat type="DIGIT" userChar="" prefixChar="" suffixChar=")" supscript="0"/></hp:autoNum></hp:ctrl>"""

}
