/*
 * Builds HWPX XML fragments as strings: shapes become drawing-object elements, and click-here
 * fields become a fieldBegin control. Each shape is written either as a top-level object with its
 * own size, position, wrapping and optional text box, or as a group child placed only by an offset
 * pair. Output identifiers are derived from the caller's id over fixed bases, so callers must pass
 * distinct ids to keep them apart. Text inside a shape is turned into paragraphs and written
 * through blocksXml, which shares the caller's nextPid counter.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.ParaStyle
import app.docviewer.api.Place
import app.docviewer.api.ShapeKind
import app.docviewer.api.open
import app.docviewer.api.shapePoints
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

object HwpxWriter
{
    /** 도형 1개 → <hp:rect|ellipse|line|polygon> */
    private fun shapeXml(b: Block.Shape, sh: Shapes, id: Int, place: Place?, child: Pair<Int, Int>? = null, childNo: Int = 0, nextPid: () -> Int): String
    {
        // Returns one complete shape element. A non-null child selects the group-child branch,
        // which skips rotation, mirroring, wrapping, text and the trailing size and position, so
        // those properties only take effect for top-level shapes.
        val sb = StringBuilder()
        // Both sides are floored at 1, so a zero-size shape still yields positive sizes and
        // outline points.
        val w = hu(b.widthPt).coerceAtLeast(1); val h = hu(b.heightPt).coerceAtLeast(1)
        // Identity values for the six-entry matrices reused below.
        val ident = "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""

        if(child != null)
        {
            // ROUND_RECT differs from RECT only by ratio 20 in extra, and ARROW shares the line
            // tag and differs only by its tail style. Every other kind is written as a polygon
            // from its point list.
            val tag = when(b.kind) { ShapeKind.RECT, ShapeKind.ROUND_RECT -> "rect"; ShapeKind.ELLIPSE -> "ellipse"; ShapeKind.LINE, ShapeKind.ARROW -> "line"; else -> "polygon" }
            val extra = when(b.kind) { ShapeKind.RECT -> " ratio=\"0\""; ShapeKind.ROUND_RECT -> " ratio=\"20\""; ShapeKind.ELLIPSE -> " intervalDirty=\"0\" hasArcPr=\"0\" arcType=\"NORMAL\""; ShapeKind.LINE, ShapeKind.ARROW -> " isReverseHV=\"0\""; else -> "" }
            val (ox, oy) = child
            // instid is id*10+childNo over a fixed base, so children of one group stay distinct
            // while childNo stays within 0..9.
            sb.append("<hp:$tag id=\"0\" zOrder=\"0\" numberingType=\"NONE\" textWrap=\"TOP_AND_BOTTOM\" textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" href=\"\" groupLevel=\"1\" instid=\"${id*10+childNo+185001000}\"$extra>")
            sb.append("<hp:offset x=\"$ox\" y=\"$oy\"/><hp:orgSz width=\"$w\" height=\"$h\"/><hp:curSz width=\"0\" height=\"0\"/><hp:flip horizontal=\"0\" vertical=\"0\"/><hp:rotationInfo angle=\"0\" centerX=\"${w/2}\" centerY=\"${h/2}\" rotateimage=\"1\"/>")
            // The child's offset is repeated in the translation matrix's e3 and e6 entries.
            sb.append("<hp:renderingInfo><hc:transMatrix e1=\"1\" e2=\"0\" e3=\"$ox\" e4=\"0\" e5=\"1\" e6=\"$oy\"/><hc:scaMatrix $ident/><hc:rotMatrix $ident/><hc:scaMatrix $ident/><hc:rotMatrix $ident/></hp:renderingInfo>")
            val ln = b.line
            // A missing line gives color #000000, width 0 and style NONE, while a present line
            // gets width at least 12. Masking with 0xFFFFFF drops any alpha byte, so 0xFF3366CC
            // prints as #3366CC.
            val lc = "#%06X".format((ln?.color ?: 0) and 0xFFFFFF); val lw = if(ln!=null) hu(ln.widthPt).coerceAtLeast(12) else 0
            sb.append("<hp:lineShape color=\"$lc\" width=\"$lw\" style=\"${if(ln==null)"NONE" else "SOLID"}\" endCap=\"FLAT\" headStyle=\"NORMAL\" tailStyle=\"${if(b.kind==ShapeKind.ARROW)"ARROW" else "NORMAL"}\" headfill=\"1\" tailfill=\"1\" headSz=\"MEDIUM_MEDIUM\" tailSz=\"MEDIUM_MEDIUM\" outlineStyle=\"NORMAL\" alpha=\"0\"/>")
            // A fill of 0 means no brush, and open kinds never get one.
            if(b.fill != 0 && !b.kind.open) { val fc = "#%06X".format(b.fill and 0xFFFFFF); sb.append("<hc:fillBrush><hc:winBrush faceColor=\"$fc\" hatchColor=\"#000000\" alpha=\"0\"/></hc:fillBrush>") }
            sb.append(if(b.shadow) "<hp:shadow type=\"PARELLEL_RIGHTBOTTOM\" color=\"#B2B2B2\" offsetX=\"5\" offsetY=\"5\" alpha=\"0\"/>" else "<hp:shadow type=\"NONE\" color=\"#B2B2B2\" offsetX=\"0\" offsetY=\"0\" alpha=\"0\"/>")
            when(b.kind)
            {
                ShapeKind.RECT, ShapeKind.ROUND_RECT -> sb.append("<hc:pt0 x=\"0\" y=\"0\"/><hc:pt1 x=\"$w\" y=\"0\"/><hc:pt2 x=\"$w\" y=\"$h\"/><hc:pt3 x=\"0\" y=\"$h\"/>")
                ShapeKind.ELLIPSE -> sb.append("<hc:center x=\"${w/2}\" y=\"${h/2}\"/><hc:ax1 x=\"$w\" y=\"${h/2}\"/><hc:ax2 x=\"${w/2}\" y=\"0\"/><hc:start1 x=\"0\" y=\"0\"/><hc:end1 x=\"0\" y=\"0\"/><hc:start2 x=\"0\" y=\"0\"/><hc:end2 x=\"0\" y=\"0\"/>")
                // With flip set, the segment runs from bottom-left to top-right instead of
                // top-left to bottom-right.
                ShapeKind.LINE, ShapeKind.ARROW -> if(b.flip) sb.append("<hc:startPt x=\"0\" y=\"$h\"/><hc:endPt x=\"$w\" y=\"0\"/>") else sb.append("<hc:startPt x=\"0\" y=\"0\"/><hc:endPt x=\"$w\" y=\"$h\"/>")
                else -> { val pp = shapePoints(b.kind, b.widthPt, b.heightPt); for(i in 0 until pp.size step 2) sb.append("<hc:pt x=\"${hu(pp[i])}\" y=\"${hu(pp[i+1])}\"/>") }
            }
            sb.append("</hp:$tag>")
        }
        else
        {
            val tag = when(b.kind) { ShapeKind.RECT, ShapeKind.ROUND_RECT -> "rect"; ShapeKind.ELLIPSE -> "ellipse"; ShapeKind.LINE, ShapeKind.ARROW -> "line"; else -> "polygon" }
            val extra = when(b.kind) { ShapeKind.RECT -> " ratio=\"0\""; ShapeKind.ROUND_RECT -> " ratio=\"20\""; ShapeKind.ELLIPSE -> " intervalDirty=\"0\" hasArcPr=\"0\" arcType=\"NORMAL\""; ShapeKind.LINE, ShapeKind.ARROW -> " isReverseHV=\"0\""; else -> "" }
            // Top-level shapes use different id and instid bases than group children. zOrder and
            // textWrap are taken from place and id.
            sb.append("<hp:$tag id=\"${id + 1258900000}\" zOrder=\"${zOrder(place, id)}\" numberingType=\"PICTURE\" textWrap=\"${wrapName(place)}\" textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" href=\"\" groupLevel=\"0\" instid=\"${id + 185000000}\"$extra>")
            // ── 회전 있으면 AABB(회전 경계상자)로 <hp:sz>, 중심 고정. 기울기는 행렬가산+회전정보.
            val ang = normAngle(b.rotation)
            val rot = rotMatrix(b.rotation, w, h)
            val rrad = Math.toRadians(ang.toDouble())
            // When rotated, the size becomes the axis-aligned box around the rotated rectangle. If
            // ang is 30 with w=1000 and h=500, bw=round(866+250)=1116 and bh=round(500+433)=933.
            val bw = if(ang == 0) w else Math.round(w * kotlin.math.abs(cos(rrad)) + h * kotlin.math.abs(sin(rrad))).toInt()
            val bh = if(ang == 0) h else Math.round(w * kotlin.math.abs(sin(rrad)) + h * kotlin.math.abs(cos(rrad))).toInt()
            // These are integer halves of the growth, giving xo=58 and yo=216 in the 30 degree
            // case. At 90 degrees with the same sizes, bw=500, so xo is -250.
            val xo = (bw - w) / 2; val yo = (bh - h) / 2   // 경계상자 vs 원 크기 차이 → 원도형을 중심에
            // Unrotated shapes keep the identity translation. Rotated ones are shifted by the
            // centring offset.
            val offM = if(ang == 0) ident else "e1=\"1\" e2=\"0\" e3=\"$xo\" e4=\"0\" e5=\"1\" e6=\"$yo\""
            // The rotation centre is the middle of the enlarged box, not of the original size.
            sb.append("<hp:offset x=\"$xo\" y=\"$yo\"/><hp:orgSz width=\"$w\" height=\"$h\"/><hp:curSz width=\"$w\" height=\"$h\"/><hp:flip horizontal=\"${if(b.mirrorH)1 else 0}\" vertical=\"${if(b.mirrorV)1 else 0}\"/><hp:rotationInfo angle=\"$ang\" centerX=\"${bw/2}\" centerY=\"${bh/2}\" rotateimage=\"1\"/>")
            sb.append("<hp:renderingInfo><hc:transMatrix $offM/><hc:scaMatrix $ident/><hc:rotMatrix $rot/></hp:renderingInfo>")
            val ln = b.line
            val lc = "#%06X".format((ln?.color ?: 0) and 0xFFFFFF); val lw = if(ln!=null) hu(ln.widthPt).coerceAtLeast(12) else 0
            sb.append("<hp:lineShape color=\"$lc\" width=\"$lw\" style=\"${if(ln==null)"NONE" else "SOLID"}\" endCap=\"FLAT\" headStyle=\"NORMAL\" tailStyle=\"${if(b.kind==ShapeKind.ARROW)"ARROW" else "NORMAL"}\" headfill=\"1\" tailfill=\"1\" headSz=\"MEDIUM_MEDIUM\" tailSz=\"MEDIUM_MEDIUM\" outlineStyle=\"NORMAL\" alpha=\"0\"/>")
            if(b.fill != 0 && !b.kind.open) { val fc = "#%06X".format(b.fill and 0xFFFFFF); sb.append("<hc:fillBrush><hc:winBrush faceColor=\"$fc\" hatchColor=\"#000000\" alpha=\"0\"/></hc:fillBrush>") }
            sb.append(if(b.shadow) "<hp:shadow type=\"PARELLEL_RIGHTBOTTOM\" color=\"#B2B2B2\" offsetX=\"5\" offsetY=\"5\" alpha=\"0\"/>" else "<hp:shadow type=\"NONE\" color=\"#B2B2B2\" offsetX=\"0\" offsetY=\"0\" alpha=\"0\"/>")
            if(b.text.isNotEmpty() && !b.kind.open)
            {
                // 글상자(drawText) — 줄마다 원본 글꼴+정렬의 문단 하나
                sb.append("<hp:drawText lastWidth=\"$w\" name=\"\" editable=\"0\"><hp:subList id=\"\" textDirection=\"HORIZONTAL\" lineWrap=\"BREAK\" vertAlign=\"CENTER\" linkListIDRef=\"0\" linkListNextIDRef=\"0\" textWidth=\"0\" textHeight=\"0\" hasTextRef=\"0\" hasNumRef=\"0\">")
                // Each newline-separated line becomes its own paragraph in the shape's text style
                // and alignment, at 130% of font line spacing. An empty line still yields a
                // paragraph.
                val paras = b.text.split('\n').map { Block.Paragraph(listOf(Inline.Text(it, b.textStyle)), ParaStyle(align = b.textAlign, lineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 130f))) }
                // Text is laid out 8 pt narrower than the shape and shares nextPid with the
                // caller, so paragraph ids keep counting across the whole document.
                val tb = StringBuilder(); blocksXml(tb, paras, sh, b.widthPt - 8f, { null }, id, nextPid); sb.append(tb)
                sb.append("</hp:subList><hp:textMargin left=\"283\" right=\"283\" top=\"141\" bottom=\"141\"/></hp:drawText>")
            }
            when(b.kind)
            {
                ShapeKind.RECT, ShapeKind.ROUND_RECT -> sb.append("<hc:pt0 x=\"0\" y=\"0\"/><hc:pt1 x=\"$w\" y=\"0\"/><hc:pt2 x=\"$w\" y=\"$h\"/><hc:pt3 x=\"0\" y=\"$h\"/>")
                ShapeKind.ELLIPSE -> sb.append("<hc:center x=\"${w/2}\" y=\"${h/2}\"/><hc:ax1 x=\"$w\" y=\"${h/2}\"/><hc:ax2 x=\"${w/2}\" y=\"0\"/><hc:start1 x=\"0\" y=\"0\"/><hc:end1 x=\"0\" y=\"0\"/><hc:start2 x=\"0\" y=\"0\"/><hc:end2 x=\"0\" y=\"0\"/>")
                ShapeKind.LINE, ShapeKind.ARROW -> if(b.flip) sb.append("<hc:startPt x=\"0\" y=\"$h\"/><hc:endPt x=\"$w\" y=\"0\"/>") else sb.append("<hc:startPt x=\"0\" y=\"0\"/><hc:endPt x=\"$w\" y=\"$h\"/>")
                else -> { val pp = shapePoints(b.kind, b.widthPt, b.heightPt); for(i in 0 until pp.size step 2) sb.append("<hc:pt x=\"${hu(pp[i])}\" y=\"${hu(pp[i+1])}\"/>") }
            }
            // 회전 시 pos를 AABB 좌상단으로. 렌더는 <hp:sz>(AABB)중심==원 중심 → 오프셋차(xo,yo)만큼 off를 보정.
            val bplace = if(ang != 0 && place?.floating == true) place.copy(dx = place.dx - xo / 100f, dy = place.dy - yo / 100f) else place
            // The declared size is the enlarged box, matching the shifted position above.
            sb.append("<hp:sz width=\"$bw\" widthRelTo=\"ABSOLUTE\" height=\"$bh\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>")
            sb.append(posXml(bplace))
            sb.append("<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/><hp:shapeComment>모아 도형</hp:shapeComment>")
            sb.append("</hp:$tag>")
        }
        return sb.toString()
    }

    private fun clickBegin(name: String, guide: String, id: Int): String
    {
        // This is a length-prefixed parameter string in which each value follows its character
        // count. With guide "Name", the body is 46 characters long and starts
        // "Direction:wstring:4:Name".
        val body = "Direction:wstring:${guide.length}:$guide HelpState:wstring:0: "
        // Lengths are counted on the raw text before escaping, so they need not match the escaped
        // text written into the XML.
        val cmd = "Clickhere:set:${body.length}:$body "
        // fieldid is id over a fixed base. The name, command and guide are escaped through xmlEsc
        // only as they are inserted.
        return "<hp:ctrl><hp:fieldBegin id=\"$id\" type=\"CLICK_HERE\" name=\"${xmlEsc(name)}\" editable=\"1\" dirty=\"0\" zorder=\"-1\" fieldid=\"${id + 627000000}\"><hp:parameters cnt=\"3\" name=\"\"><hp:integerParam name=\"Prop\">9</hp:integerParam><hp:stringParam name=\"Command\" xml:space=\"preserve\">${xmlEsc(cmd)}</hp:stringParam><hp:stringParam name=\"Direction\">${xmlEsc(guide)}</hp:stringParam></hp:parameters></hp:fieldBegin></hp:ctrl>"
    }

}
