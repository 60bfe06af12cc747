/*
 * Builds HWPX section XML as strings. secPr writes page size, margins, note settings, page border
 * or background and the column setup. picXml writes one picture with its crop, border, rotation
 * and position. containerXml writes a group of shapes, with each part coming from shapeXml.
 * Pictures and containers share posXml, wrapName and zOrder, so an anchored object gets the same
 * wrap and position rules either way. The object-level hasMaster flag is shared state: it must be
 * set before secPr runs, because it decides both masterPageCnt and the masterPage reference.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.Crop
import app.docviewer.api.PageSetup
import app.docviewer.api.Place
import app.docviewer.api.Wrap
import app.docviewer.api.scaledParts
import java.util.Locale
import kotlin.math.roundToInt

object HwpxWriter {

    /**
     * Lives on the object, so it keeps its value across documents. When true, secPr writes
     * masterPageCnt 1 and an idRef to masterpage0; when false it writes 0 and no reference.
     */
    private var hasMaster = false

    /* ================================================= 섹션(secPr) ================= */

    /**
     * 섹션 속성(hp:secPr)과 단 설정(hp:colPr).
     * 용지 수치는 세로 방향(짧은 쪽이 width)으로 쓰고, 가로 페이지(width > height)는
     * landscape 속성으로 표시한다.
     * hideFirst 의 비트 0 은 첫 쪽 머리말, 비트 1 은 첫 쪽 꼬리말 감춤이다.
     */
    private fun secPr(pg: PageSetup, hideFirst: Int = 0, sh: Shapes? = null): String {
        // A square page counts as portrait, so only a strictly wider page is marked NARROWLY.
        val landscape = pg.widthPt > pg.heightPt
        // For an 842 x 595 pt page, w takes the hu value of 595 and h the hu value of 842, and
        // landscape is true.
        val w = hu(minOf(pg.widthPt, pg.heightPt))
        val h = hu(maxOf(pg.widthPt, pg.heightPt))
        // head and foot become the top and bottom attributes of hp:margin. The margin heights
        // below are written as its header and footer attributes.
        val head = hu(pg.headerDistance); val foot = hu(pg.footerDistance)
        // 머리말/꼬리말 높이 = 위/아래 여백 - 머리말/꼬리말 거리 (음수면 0).
        val hdrSz = (hu(pg.marginTop) - head).coerceAtLeast(0)
        // If the marginTop hu value is 5669 and head is 4252, the header is 1417. A distance
        // larger than the margin gives 0, never a negative size.
        val ftrSz = (hu(pg.marginBottom) - foot).coerceAtLeast(0)
        // Shared by footNotePr and endNotePr, which differ only in their numbering and placement
        // elements.
        val nb = "<hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\")\" " +
            "supscript=\"0\"/><hp:noteLine length=\"-1\" type=\"SOLID\" width=\"0.12 mm\" " +
            "color=\"#000000\"/><hp:noteSpacing betweenNotes=\"283\" belowLine=\"567\" " +
            "aboveLine=\"850\"/>"
        // 쪽 배경 그림.
        val pbFid: Int? = run {
            // A page without a background gives a null fill id, and so does a background with no
            // Shapes registry. Either case lets the border branch run.
            val bg = pg.background ?: return@run null
            sh?.let { it.pageBg(bg, it.images) }
        }
        // 쪽 테두리. 배경이 있으면 쓰지 않고, 없으면 채우기 목록에 등록해 번호를 받는다.
        val pbBdId: Int? = if (pbFid != null) null else
            pg.border?.let { b ->
                sh?.let { s -> s.fills.getOrPut(CellFill(0, b, b, b, b)) { 4 + s.fills.size } }
            }
        // 양쪽·짝수쪽·홀수쪽(BOTH/EVEN/ODD) 각각의 쪽 테두리/배경 설정.
        fun pbf(it: String) = fillText(fillId = pbFid, borderId = pbBdId, type = it)
        // The border id comes from getOrPut keyed by CellFill, so an identical border reuses its
        // id. A new border gets 4 plus the map size before insertion, which is 4 for the first.
        // All three page types carry the same ids.
        val pstarts = listOf("BOTH", "EVEN", "ODD").joinToString("") { pbf(it) }
        // colCount is clamped to 1..4, so 6 columns are written as 4 and 0 as 1. The gap test uses
        // the unclamped count, so a count of 0 or 1 writes a gap of 0.
        return buildString {
        // hideFirst 2 writes hideFirstHeader 0 and hideFirstFooter 1, while 3 hides both.
        append("<hp:secPr id=\"\" textDirection=\"HORIZONTAL\" spaceColumns=\"1134\" tabStop=\"8000\" ")
            .append("tabStopVal=\"4000\" tabStopUnit=\"HWPUNIT\" outlineShapeIDRef=\"0\" ")
            .append("memoShapeIDRef=\"0\" textVerticalWidthHead=\"0\" masterPageCnt=\"")
            .append(if (hasMaster) 1 else 0).append("\">")
            .append("<hp:grid lineGrid=\"0\" charGrid=\"0\" wonggojiFormat=\"0\"/>")
            .append("<hp:startNum pageStartsOn=\"BOTH\" page=\"0\" pic=\"0\" tbl=\"0\" equation=\"0\"/>")
            .append("<hp:visibility hideFirstHeader=\"").append(hideFirst and 1)
            .append("\" hideFirstFooter=\"").append((hideFirst shr 1) and 1)
            .append("\" hideFirstMasterPage=\"0\" border=\"SHOW_ALL\" fill=\"SHOW_ALL\" ")
            .append("hideFirstPageNum=\"0\" hideFirstEmptyLine=\"0\" showLineNumber=\"0\"/>")
            .append("<hp:lineNumberShape restartType=\"0\" countBy=\"0\" distance=\"0\" startNumber=\"0\"/>")
            .append("<hp:pagePr landscape=\"").append(if (landscape) "NARROWLY" else "WIDELY")
            .append("\" width=\"").append(w).append("\" height=\"").append(h)
            .append("\" gutterType=\"LEFT_ONLY\">")
            .append("<hp:margin header=\"").append(hdrSz).append("\" footer=\"").append(ftrSz)
            .append("\" gutter=\"0\" left=\"").append(hu(pg.marginLeft))
            .append("\" right=\"").append(hu(pg.marginRight))
            .append("\" top=\"").append(head).append("\" bottom=\"").append(foot).append("\"/>")
            .append("</hp:pagePr>")
            .append("<hp:footNotePr>").append(nb)
            .append("<hp:numbering type=\"CONTINUOUS\" newNum=\"1\"/><hp:placement place=\"EACH_COLUMN\" beneathText=\"0\"/>")
            .append("</hp:footNotePr><hp:endNotePr>").append(nb)
            .append("<hp:numbering type=\"CONTINUOUS\" newNum=\"1\"/>")
            .append("<hp:placement place=\"END_OF_DOCUMENT\" beneathText=\"0\"/></hp:endNotePr>")
            .append(pstarts)
            .append(if (hasMaster) "<hp:masterPage idRef=\"masterpage0\"/>" else "")
            .append("</hp:secPr>")
            .append("<hp:ctrl><hp:colPr id=\"\" type=\"")
            .append(if (pg.parallel) "PARALLEL" else "NEWSPAPER")
            .append("\" layout=\"LEFT\" colCount=\"").append(pg.columns.coerceIn(1, 4))
            .append("\" sameSz=\"1\" sameGap=\"")
            // 다단이면 명시된 간격, 없으면 24pt. 1단은 간격 0.
            .append(if (pg.columns > 1) hu(if (pg.columnGap > 0) pg.columnGap else 24f) else 0)
            .append("\"/></hp:ctrl>")
        }
    }

    /**
     * Matching is exact and case-sensitive, so "PNG" or an unknown extension falls back to
     * image/png.
     */
    private fun mime(ext: String) = when (ext) {
        "png" -> "image/png"; "jpg" -> "image/jpeg"; "gif" -> "image/gif"
        "bmp" -> "image/bmp"; "tif" -> "image/tiff"
        "wmf" -> "image/x-wmf"; "emf" -> "image/x-emf"
        else -> "image/png"
    }

    /**
     * 그림 개체(hp:pic). 크기는 최소 100 HWPUNIT.
     * 위치(Place)가 floating 이면 떠 있는 배치로, 아니면 글자처럼 취급해 쓴다.
     */
    private fun picXml(p: Shapes.Pic, wPt: Float, hPt: Float, id: Int, place: Place? = null,
               crop: Crop? = null, border: Border? = null, rotation: Float = 0f): String {
        // The minimum applies before pw and ph fall back to these values, so a zero-size picture
        // still has a 100 by 100 box.
        val w = hu(wPt).coerceAtLeast(100); val h = hu(hPt).coerceAtLeast(100)
        // A positive p.pw is multiplied by 75; otherwise the displayed width stands in. The result
        // feeds imgDim and the crop rectangle.
        val pw = if (p.pw > 0) p.pw * 75 else w
        val ph = if (p.ph > 0) p.ph * 75 else h
        // Identity matrix used for the translation and scale matrices, which never change here.
        val one = "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""
        // 자르기 비율(l/t/r/b)을 원본 크기에 곱하고 반올림해 잘라 낼 영역을 정한다.
        val cr = crop?.takeIf { !it.none }
        // With pw 7500 and l 0.1, clipL is 750. Without a crop, or with a crop whose none flag is
        // set, the clip covers the whole image, from 0 to pw.
        val clipL = cr?.let { (it.l * pw).roundToInt() } ?: 0
        val clipT = cr?.let { (it.t * ph).roundToInt() } ?: 0
        // Right and bottom are far edges measured from the origin. With pw 7500 and r 0.2, clipR
        // is 6000.
        val clipR = cr?.let { (pw - it.r * pw).roundToInt() } ?: pw
        val clipB = cr?.let { (ph - it.b * ph).roundToInt() } ?: ph
        // 테두리가 있으면 lineShape 로 쓴다. 선 굵기는 최소 12 HWPUNIT.
        val line = if (border == null) "" else
            ("<hp:lineShape color=\"#%06X\" width=\"${hu(border.widthPt).coerceAtLeast(12)}\" " +
            "style=\"SOLID\" endCap=\"FLAT\" headStyle=\"NORMAL\" tailStyle=\"NORMAL\" " +
            "headfill=\"1\" tailfill=\"1\" headSz=\"MEDIUM_MEDIUM\" tailSz=\"MEDIUM_MEDIUM\" " +
            "outlineStyle=\"OUTER\" alpha=\"0\"/>").format(border.color and 0xFFFFFF)
        // offset 은 항상 (0,0)이고, 위치는 <hp:pos> 가 지닌다.
        return "<hp:pic id=\"$id\" zOrder=\"${zOrder(place, id)}\" numberingType=\"PICTURE\" textWrap=\"${wrapName(place)}\" " +
            "textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" " +
            "href=\"\" groupLevel=\"0\" instid=\"${id + 5000}\" reverse=\"0\">" +
            "<hp:offset x=\"0\" y=\"0\"/>" +
            "<hp:orgSz width=\"$w\" height=\"$h\"/>" +
            "<hp:curSz width=\"$w\" height=\"$h\"/>" +
            "<hp:flip horizontal=\"0\" vertical=\"0\"/>" +
            "<hp:rotationInfo angle=\"${normAngle(rotation)}\" centerX=\"${w / 2}\" " +
            "centerY=\"${h / 2}\" rotateimage=\"1\"/>" +
            "<hp:renderingInfo><hc:transMatrix $one/><hc:scaMatrix $one/>" +
            "<hc:rotMatrix ${rotMatrix(rotation, w, h)}/></hp:renderingInfo>" +
            line +
            "<hc:img binaryItemIDRef=\"${p.item}\" bright=\"0\" contrast=\"0\" " +
            "effect=\"REAL_PIC\" alpha=\"0\"/>" +
            "<hp:imgRect><hc:pt0 x=\"0\" y=\"0\"/><hc:pt1 x=\"$w\" y=\"0\"/>" +
            "<hc:pt2 x=\"$w\" y=\"$h\"/><hc:pt3 x=\"0\" y=\"$h\"/></hp:imgRect>" +
            "<hp:imgClip left=\"$clipL\" right=\"$clipR\" top=\"$clipT\" bottom=\"$clipB\"/>" +
            "<hp:inMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/>" +
            "<hp:imgDim dimwidth=\"$pw\" dimheight=\"$ph\"/>" +
            "<hp:effects/>" +
            "<hp:sz width=\"$w\" widthRelTo=\"ABSOLUTE\" height=\"$h\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>" +
            posXml(place) +
            "<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/></hp:pic>"
    }

    /** 회전각을 반올림해 0..359 도로 맞춘다. */
    private fun normAngle(r: Float): Int = Math.round(r).let { (it % 360 + 360) % 360 }

    /** 그림 중심을 기준으로 한 회전 행렬. 0도면 단위 행렬. */
    private fun rotMatrix(r: Float, w: Int, h: Int): String {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        fun f(v: Double, n: Int): String = String.format(Locale.ROOT, "%.${n}f", v)
        // normAngle wraps negative angles too: -90 becomes 270 and 450 becomes 90, so the checks
        // below see only 0..359.
        val ang = normAngle(r)
        // Matches the identity string used by picXml, so an unrotated picture has three equal
        // matrices.
        if (ang == 0) return "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""
        val rad = Math.toRadians(ang.toDouble())
        val cs = Math.cos(rad)
        val sn = Math.sin(rad)
        // e3 and e6 keep the center fixed. For w 200, h 100 and 90 degrees, cs is 0 and sn is 1,
        // giving e3 150 and e6 -50. The center (100, 50) then maps to (-50+150, 100-50), which is
        // (100, 50).
        return "e1=\"${f(cs, 6)}\" e2=\"${f(-sn, 6)}\" e3=\"" +
            "${f(w / 2.0 - w / 2.0 * cs + h / 2.0 * sn, 4)}\" e4=\"${f(sn, 6)}\" e5=\"" +
            "${f(cs, 6)}\" e6=\"${f(h / 2.0 - w / 2.0 * sn - h / 2.0 * cs, 4)}\""
    }

    /**
     * 위치(hp:pos). floating 이 아니면 글자처럼 취급하고, floating 이면 page 여부에 따라
     * 쪽(PAPER) 또는 문단/단(PARA/COLUMN) 기준 오프셋으로 쓴다.
     */
    private fun posXml(place: Place?): String {
        // A null place and a non-floating place both give an inline object at zero offset that
        // flows with the text.
        if (place == null || !place.floating)
            return "<hp:pos treatAsChar=\"1\" affectLSpacing=\"0\" flowWithText=\"1\" " +
                "allowOverlap=\"0\" holdAnchorAndSO=\"0\" vertRelTo=\"PARA\" horzRelTo=\"COLUMN\" " +
                "vertAlign=\"TOP\" horzAlign=\"LEFT\" vertOffset=\"0\" horzOffset=\"0\"/>"
        // Page-anchored objects use the paper on both axes and get flowWithText 0. Others use the
        // paragraph vertically and the column horizontally.
        val vr = if (place.page) "PAPER" else "PARA"
        // An offset whose hu value is -100 is written as 4294967196.
        val hr = if (place.page) "PAPER" else "COLUMN"
        // 음수 오프셋은 부호 없는 32비트 값으로 쓴다.
        return "<hp:pos treatAsChar=\"0\" affectLSpacing=\"0\" " +
            "flowWithText=\"${if (place.page) 0 else 1}\" allowOverlap=\"1\" holdAnchorAndSO=\"0\" " +
            "vertRelTo=\"$vr\" horzRelTo=\"$hr\" vertAlign=\"TOP\" " +
            "horzAlign=\"LEFT\" vertOffset=\"${hu(place.dy).toUInt()}\" " +
            "horzOffset=\"${hu(place.dx).toUInt()}\"/>"
    }

    /** Place 의 wrap 을 HWPX textWrap 값으로 바꾼다. 지정이 없으면 TOP_AND_BOTTOM. */
    private fun wrapName(place: Place?): String = when (place?.wrap) {
        // A null place, or any Wrap value not listed here, gives TOP_AND_BOTTOM.
        Wrap.BEHIND -> "BEHIND_TEXT"; Wrap.IN_FRONT -> "IN_FRONT_OF_TEXT"
        Wrap.SQUARE -> "SQUARE"
        else -> "TOP_AND_BOTTOM"
    }

    /**
     * BEHIND always gets 0. Any other wrap gets id % 1000 + 1, so id 2345 gives 346, and ids 5 and
     * 1005 both give 6.
     */
    private fun zOrder(place: Place?, id: Int): Int =
        if (place?.wrap == Wrap.BEHIND) 0 else (id % 1000 + 1)

    /** 여러 도형을 하나의 묶음 개체(hp:container)로 쓴다. */
    private fun containerXml(g: Block.Shape, sh: Shapes?, id: Int,
                             place: Place?, nextPid: () -> Int): String = buildString {
        // The minimum of 1 keeps a zero-size group from writing zero extents.
        val w = hu(g.widthPt).coerceAtLeast(1); val h = hu(g.heightPt).coerceAtLeast(1)
        val one = "e1=\"1\" e2=\"0\" e3=\"0\" e4=\"0\" e5=\"1\" e6=\"0\""
        // The element id and instid are the caller's id shifted by fixed constants. zOrder and
        // textWrap follow the same rules as for pictures.
        append("<hp:container id=\"${id + 1_258_900_000}\" zOrder=\"${zOrder(place, id)}\" ")
            .append("numberingType=\"PICTURE\" textWrap=\"${wrapName(place)}\" ")
            .append("textFlow=\"BOTH_SIDES\" lock=\"0\" dropcapstyle=\"None\" ")
            .append("href=\"\" groupLevel=\"0\" instid=\"${id + 185_000_000}\">")
        // Unlike picXml, curSz is written as 0 by 0 and the rotation is fixed at 0, so a group
        // carries no rotation of its own.
        append("<hp:offset x=\"0\" y=\"0\"/><hp:orgSz width=\"$w\" height=\"$h\"/>")
            .append("<hp:curSz width=\"0\" height=\"0\"/><hp:flip horizontal=\"0\" vertical=\"0\"/>")
            .append("<hp:rotationInfo angle=\"0\" centerX=\"${w / 2}\" centerY=\"${h / 2}\" rotateimage=\"1\"/>")
            .append("<hp:renderingInfo><hc:transMatrix $one/><hc:scaMatrix $one/>")
            .append("<hc:rotMatrix $one/></hp:renderingInfo>")
        // 각 부분 도형을 묶음 안의 좌표(HWPUNIT)와 순번으로 넣는다.
        scaledParts(g).forEachIndexed { i, (part, sx, sy) ->
            append(shapeXml(part, sh, id, null, hu(sx) to hu(sy), i, nextPid))
        }
        // The parts are already appended at this point, between renderingInfo and sz. Each part
        // received the group's id, a null place, its offset pair, its index and nextPid, so only
        // the container carries the position.
        append("<hp:sz width=\"$w\" widthRelTo=\"ABSOLUTE\" height=\"$h\" heightRelTo=\"ABSOLUTE\" protect=\"0\"/>")
            .append(posXml(place))
            .append("<hp:outMargin left=\"0\" right=\"0\" top=\"0\" bottom=\"0\"/>")
            .append("<hp:shapeComment>묶음 개체입니다.</hp:shapeComment></hp:container>")
    }

}
