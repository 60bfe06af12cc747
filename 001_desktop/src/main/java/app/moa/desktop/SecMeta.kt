package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.PageSetup

/** 한 section의 배치 메타 (PageSetup + 머리말/꼬리말).
 *  머리말/꼬리말은 양쪽(header/footer)과 짝수 쪽(headerEven/footerEven), 첫 쪽 전용(headerFirst/footerFirst)
 *  칸으로 나뉘어 보관된다. */
data class SecMeta(
    val page: PageSetup,
    val header: List<Block> = emptyList(),
    val footer: List<Block> = emptyList(),
    val headerEven: List<Block>? = null,
    val footerEven: List<Block>? = null,
    /** 이 section 첫 쪽 전용. 첫 쪽이면 이 칸을 우선 쓰고, 없으면 짝/홀 규칙(`headerFor`)을 따른다. */
    val headerFirst: List<Block>? = null,
    val footerFirst: List<Block>? = null,
) {
    /** pageNo 쪽이 쓰는 머리말/꼬리말(짝수 쪽이면 Even 칸, 없으면 양쪽 칸).
     *  first=true면 header/footerFirst를 우선 쓴다(없으면 짝/홀 규칙으로 폴백). */
    fun headerFor(pageNo: Int, first: Boolean = false): List<Block> =
        if (first && headerFirst != null) headerFirst
        else if (pageNo % 2 == 0) headerEven ?: header else header
    /**
     * Same rule as headerFor. A pageNo with pageNo % 2 == 0 counts as even.
     */
    fun footerFor(pageNo: Int, first: Boolean = false): List<Block> =
        if (first && footerFirst != null) footerFirst
        else if (pageNo % 2 == 0) footerEven ?: footer else footer

    /** 일반(첫 쪽 이외) 쪽의 적용 범위 그룹 — 비어 있는 그룹은 뺀다. */
    private fun regular(header: Boolean): List<Hf> {
        val both = if (header) this.header else footer
        val even = if (header) headerEven else footerEven
        // Without an Even slot, the Both list is one group for all pages (0). With one, Both only
        // reaches odd pages (2) and Even reaches even pages (1). Empty lists yield no group.
        return if (even == null) listOfNotNull(if (both.isNotEmpty()) Hf(header, both, 0) else null)
        else listOfNotNull(
            if (both.isNotEmpty()) Hf(header, both, 2) else null,   // 홀수
            if (even.isNotEmpty()) Hf(header, even, 1) else null    // 짝수
        )
    }
    private fun firstOf(header: Boolean) = if (header) headerFirst else footerFirst

    /** 이 section의 첫 쪽에 적용할 컨트롤.
     *  첫 쪽 전용 콘텐츠가 있으면 그것을, 없으면 일반 그룹을 쓴다. 둘 다 없고 laterSection이면
     *  빈 블록의 양쪽 그룹 하나를 넣는다. */
    fun firstCtls(laterSection: Boolean): List<Hf> =
        listOf(true, false).flatMap { h ->
            firstOf(h)?.takeIf { it.isNotEmpty() }?.let { listOf(Hf(h, it, 0)) }
                ?: regular(h).ifEmpty { if (laterSection) listOf(Hf(h, emptyList(), 0)) else emptyList() }
        }
    /** section의 둘째 쪽+에 적용할 컨트롤 — 첫 쪽 전용 콘텐츠가 있는 그룹에만 만든다.
     *  그런 그룹은 일반 그룹으로 되돌리고, 일반 그룹이 없으면 빈 블록의 양쪽 그룹 하나로 덮는다.
     *  첫 쪽 전용이 전혀 없으면 빈 목록을 돌려준다. */
    fun laterCtls(): List<Hf> =
        listOf(true, false).flatMap { h ->
            val fs = firstOf(h)
            // A null or empty first-page slot yields no group here, matching needsLater. This is
            // so even though an empty slot hides the first page.
            if (fs == null || fs.isEmpty()) emptyList() else regular(h).ifEmpty { listOf(Hf(h, emptyList(), 0)) }
        }
    /** 이 section이 첫 쪽 전용 콘텐츠를 쓰는가(둘째 쪽에 별도 머리말/꼬리말 분리 여부 결정용). */
    val needsLater: Boolean get() = !headerFirst.isNullOrEmpty() || !footerFirst.isNullOrEmpty()

    /** 한 적용 그룹(범위: 0=양쪽, 1=짝수, 2=홀수) + 블록. */
    class Hf(val header: Boolean, val blocks: List<Block>, val apply: Int)

    /** 한 범위만 교체. 해당 첫 쪽 전용 칸은 항상 지운다. */
    fun with(h: Hf): SecMeta {
        // Every branch clears the matching First slot, so after any apply the first page follows
        // the even/odd rule.
        if (h.header) when (h.apply) {
            // The shared header list is untouched, so odd pages keep their content.
            1 -> return copy(headerEven = h.blocks, headerFirst = null)    // 짝수만
            // Odd pages only. The old Both content moves into the Even slot so even pages keep
            // showing it. Example: header=[A] and headerEven=null, then applying [B] to odd pages
            // gives header=[B] and headerEven=[A].
            2 -> { val e = headerEven ?: header; return copy(header = h.blocks, headerEven = e, headerFirst = null) } // 홀수: Even 칸에 구 Both를 채워 가림
            else -> return copy(header = h.blocks, headerEven = null, headerFirst = null)      // 양쪽(Both)
        } else when (h.apply) {
            1 -> return copy(footerEven = h.blocks, footerFirst = null)
            2 -> { val e = footerEven ?: footer; return copy(footer = h.blocks, footerEven = e, footerFirst = null) }
            else -> return copy(footer = h.blocks, footerEven = null, footerFirst = null)
        }
    }
    /** 여러 범위를 한 번에(선택 다중 적용). */
    fun with(list: List<Hf>): SecMeta = list.fold(this) { m, h -> m.with(h) }

    /** 이 section의 첫 쪽에서 머리말/꼬리말을 감출 대상 그룹.
     *  비트: 1=머리말, 2=꼬리말. 첫 쪽 전용 칸이 빈 목록으로 지정된 그룹이 대상이다. */
    val hideFirstBits: Int get() = (if (headerFirst?.isEmpty() == true) 1 else 0) or
            (if (footerFirst?.isEmpty() == true) 2 else 0)
}
