/*
 * Builds HWPX markup as strings: header border/fill entries, tab items, page border fills,
 * header/footer and page-hiding controls placed before a paragraph, floating picture and shape
 * XML, estimated table row heights, and package manifest entries. Lengths are converted with hu or
 * mm and colours with col. Open click-here and memo fields are tracked in shared Ref holders, and
 * closeSectionFields ends them as soon as the current character format no longer carries the same
 * value.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.TabStop
import app.docviewer.api.TableRow
import kotlin.jvm.internal.Ref
import java.util.IdentityHashMap

object HwpxWriter {

    /** 글꼴 언어 범주(고정 순서). */
    private val langNames = listOf("HANGUL", "LATIN", "HANJA", "JAPANESE", "OTHER", "SYMBOL", "USER")
    /**
     * Gives every language category the same value, e.g. v=3 yields hangul="3" latin="3" …
     * user="3" in the fixed order above.
     */
    private fun langAttrs(v: Any) = langNames.joinToString(" ") { "${it.lowercase()}=\"$v\"" }
    /** Locale 에 매이지 않는 소수점 d자리 서식. */
    private fun fmt(v: Double, d: Int): String = "%.${d}f".format(java.util.Locale.ROOT, v)

    private fun headerSide(side: String, b: Border?): String {
        // A missing side is still written, as NONE with a fixed thin width, so each of the four
        // side elements is always present.
        if (b == null) return "<hh:$side type=\"NONE\" width=\"0.1 mm\" color=\"#000000\"/>"
        return "<hh:$side type=\"SOLID\" width=\"${mm(b.widthPt)}\" color=\"${col(b.color)}\"/>"
    }

    /** 표 셀 테두리·배경 hh:borderFill 을 덧붙인다. */
    private fun cellFill(b: StringBuilder, id: Int, f: CellFill): StringBuilder {
        // Sides go out left, right, top, bottom; a bg of 0 means no background, so the fill brush
        // is omitted.
        b.append("<hh:borderFill id=\"$id\" threeD=\"0\" shadow=\"0\" centerLine=\"NONE\" breakCellSeparateLine=\"0\">")
        b.append("<hh:slash type=\"NONE\" Crooked=\"0\" isCounter=\"0\"/>")
        b.append("<hh:backSlash type=\"NONE\" Crooked=\"0\" isCounter=\"0\"/>")
        b.append(headerSide("leftBorder", f.left)); b.append(headerSide("rightBorder", f.right))
        b.append(headerSide("topBorder", f.top)); b.append(headerSide("bottomBorder", f.bottom))
        b.append("<hh:diagonal type=\"NONE\" width=\"0.1 mm\" color=\"#000000\"/>")
        if (f.bg != 0) b.append("<hc:fillBrush><hc:winBrush faceColor=\"${col(f.bg)}\" hatchColor=\"#999999\" alpha=\"0\"/></hc:fillBrush>")
        b.append("</hh:borderFill>")
        return b
    }

    /**
     * Every alignment other than RIGHT and CENTER falls back to LEFT.
     */
    private fun tabType(a: Align): String = when (a) { Align.RIGHT -> "RIGHT"; Align.CENTER -> "CENTER"; else -> "LEFT" }

    /** 탭 항목 — HwpUnitChar 지원 시 HWPUNIT, 아니면 두 배 값. */
    private fun tabItem(t: TabStop): CharSequence =
        "<hp:switch><hp:case hp:required-namespace=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\"><hh:tabItem pos=\"${hu(t.pos)}\" type=\"${tabType(t.align)}\" leader=\"NONE\" unit=\"HWPUNIT\"/></hp:case><hp:default><hh:tabItem pos=\"${hu(t.pos) * 2}\" type=\"${tabType(t.align)}\" leader=\"NONE\"/></hp:default></hp:switch>"

    /** 쪽 테두리/배경 — BOTH 이고 배경 키가 있으면 배경 자리표시(@@PBG…@@)를 참조한다. */
    private fun pageBorderFill(bgK: Int?, bdId: Int?, type: String): CharSequence {
        // Example: type "BOTH" with bgK=2 gives "@@PBG2@@", a placeholder token rather than a
        // numeric id; other types with a null bdId give "1".
        val ref = if (type == "BOTH" && bgK != null) "@@PBG$bgK@@" else bdId?.toString() ?: "1"
        return "<hp:pageBorderFill type=\"$type\" borderFillIDRef=\"$ref\" textBorder=\"PAPER\" headerInside=\"0\" footerInside=\"0\" fillArea=\"PAPER\"><hp:offset left=\"1417\" right=\"1417\" top=\"1417\" bottom=\"1417\"/></hp:pageBorderFill>"
    }

    /** 문단 앞 머리말·꼬리말 컨트롤과 쪽 감추기 XML. */
    private fun sectionExtras(laterAt: IdentityHashMap<EBlock, SecMeta>, docMeta: SecMeta, doc: EDoc, sh: Shapes, hfId: () -> Int, pid: () -> Int, b: EBlock): String = buildString {
        // Order matters: controls for later-section metadata registered on this exact block
        // (identity lookup) come first, then the block's own header/footer changes, then page
        // hiding.
        val ls = laterAt[b]; if (ls != null) append(headerFooter(ls, doc, sh, ls.laterCtls(), hfId, pid))
        // 머리말/꼬리말 변경, 감추기.
        if (b.hfChanges.isNotEmpty()) append(headerFooter(docMeta, doc, sh, b.hfChanges, hfId, pid))
        // hide is a bit mask: bit 0 header, 1 footer, 2 master page, 3 border, 4 fill, 5 page
        // number; e.g. hide=5 gives hideHeader=1, hideFooter=0, hideMasterPage=1.
        if (b.hide != 0) { val h = b.hide
            append("<hp:ctrl><hp:pageHiding hideHeader=\"${h and 1}\" hideFooter=\"${(h shr 1) and 1}\" hideMasterPage=\"${(h shr 2) and 1}\" hideBorder=\"${(h shr 3) and 1}\" hideFill=\"${(h shr 4) and 1}\" hidePageNum=\"${(h shr 5) and 1}\"/></hp:ctrl>") }
    }

    /** 회전된 그림을 회전 반영 PNG 로 바꿔 (그림, 출력 박스)를 돌려준다. 회전이 없거나 못 바꾸면 null. */
    private fun sectionRotPic(sh: Shapes, im: Block.Image, images: ImageProvider): Pair<Shapes.Pic, Pair<Float, Float>>? {
        // Any multiple of 360, including 0 and -360, counts as unrotated.
        if (im.rotation % 360f == 0f) return null
        // Load errors become null, so the caller falls back to the plain picture path.
        val raw = try { images.load(im.imageId) } catch (e: Exception) { null } ?: return null
        val (png, box) = ShapePaint.rotatedImagePng(im, raw) ?: return null
        // The identity hash gives each Image instance its own name; the loader lambda returns the
        // PNG only for that name.
        val name = "moa-rot-${System.identityHashCode(im)}.png"
        return sh.pic(name) { n: String -> if (n == name) png else null }?.let { it to box }
    }

    private fun closeSectionFields(openClick: Ref.ObjectRef<String?>, b: StringBuilder, openClickId: Int, openMemo: Ref.ObjectRef<String?>, openMemoId: Int, f: CharFmt?) {
        // A null f closes both open fields; each fieldEnd is written once because the holder is
        // reset, and fieldid is offset plus begin id, e.g. id 3 gives 627000003.
        if (openClick.element != null && f?.clickHere != openClick.element) { b.append("<hp:run charPrIDRef=\"0\"><hp:ctrl><hp:fieldEnd beginIDRef=\"$openClickId\" fieldid=\"${627_000_000 + openClickId}\"/></hp:ctrl></hp:run>"); openClick.element = null }
        if (openMemo.element != null && f?.memo != openMemo.element) { b.append("<hp:run charPrIDRef=\"0\"><hp:ctrl><hp:fieldEnd beginIDRef=\"$openMemoId\" fieldid=\"${623_000_000 + openMemoId}\"/></hp:ctrl></hp:run>"); openMemo.element = null }
    }
    /** 떠 있는 개체(그림·도형) XML — 회전된 그림은 회전 반영 비트맵으로 쓴다. */
    private fun sectionFloatXml(sh: Shapes, tblId: () -> Int, pid: () -> Int, o: EObject): String {
        val b = o.block
        // A rotated bitmap's box can exceed the original; place is shifted back by half the growth
        // to keep the centre, e.g. width 100 and box 140 lower dx by 20.
        return when (b) {
            is Block.Image -> (sectionRotPic(sh, b, o.images)?.let { (pic, span) ->
                picXml(pic, span.first, span.second, tblId(), b.place.copy(dx = b.place.dx - (span.first - b.widthPt) / 2, dy = b.place.dy - (span.second - b.heightPt) / 2)) })
                ?: sh.pic(b.imageId, o.images)?.let { picXml(it, b.widthPt, b.heightPt, tblId(), b.place, b.crop, b.border, b.rotation) } ?: ""
            is Block.Shape -> if (b.parts != null) containerXml(b, sh, tblId(), b.place) { pid() } else shapeXml(b, sh, tblId(), b.place) { pid() }
            else -> ""
        }
    }

    /** 표 행 높이(HWPUNIT) — 지정 높이와, 셀의 최대 문단 수·첫 글자 크기로 어림한 높이 중 큰 값. */
    private fun rowH(r: TableRow): Int {
        // Lines are the largest paragraph count in any cell, at least 1; a row with no cells also
        // gives 1.
        val lines = r.cells.maxOfOrNull { c -> c.blocks.count { it is Block.Paragraph }.coerceAtLeast(1) } ?: 1
        val size = r.cells.firstNotNullOfOrNull { c ->
            c.blocks.filterIsInstance<Block.Paragraph>().flatMap { it.inlines }.filterIsInstance<Inline.Text>().firstOrNull()?.style?.sizePt
        } ?: 10f
        // Example: first text at 10pt with 2 lines gives 10×1.6×2+4 = 36pt, used if larger than
        // the set height.
        return maxOf(hu(r.heightPt), hu(size * 1.6f * lines + 4f))
    }

    /**
     * The item id doubles as the file name under BinData, with the picture's extension also
     * choosing the media type.
     */
    private fun binDataItem(p: Shapes.Pic): CharSequence =
        "<opf:item id=\"${p.item}\" href=\"BinData/${p.item}.${p.ext}\" media-type=\"${mime(p.ext)}\" isEmbeded=\"1\"/>"

    private fun sectionItem(n: Int): CharSequence =
        "<opf:item id=\"section$n\" href=\"Contents/section$n.xml\" media-type=\"application/xml\"/>"

    /**
     * The idref must match the id written by sectionItem for the same n.
     */
    private fun sectionItemRef(n: Int): CharSequence = "<opf:itemref idref=\"section$n\" linear=\"yes\"/>"
}
