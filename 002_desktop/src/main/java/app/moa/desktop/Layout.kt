/*
 * Page geometry helpers. laterHfStarts runs a full Layouter pass, so it returns early when no
 * section needs later-page headers or footers.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.PageSetup
import app.docviewer.api.Place
import java.util.IdentityHashMap

/** 안내선 테두리 — 0.3pt */
val GUIDE = Border(0.3f, 0)

/** 단 폭: 다단이면 (본문 폭 − 간격) ÷ 단 수, 아니면 본문 폭 그대로 */
val PageSetup.colWidth: Float get() = run {
    // With 2 columns, 500pt of content and no gap set, the default 24pt gap gives (500−24)/2 =
    // 238pt.
    val c = columns.coerceIn(1, 4)
    if (c == 1) contentWidth
    else {
        val gap = if (columnGap > 0f) columnGap else 24f
        (contentWidth - gap * (c - 1)) / c
    }
}

/** 개체 치수와 두는 법 — 그림·도형이 아니면 null */
fun EObject.geom(): Triple<Float, Float, Place>? = when (val b = block) {
    is Block.Image -> Triple(b.widthPt, b.heightPt, b.place)
    is Block.Shape -> Triple(b.widthPt, b.heightPt, b.place)
    else -> null
}

/** 기본 배치에서 벗어난 개체인지 — 도형은 늘 그렇고, 그림은
    떠 있거나 자르기·테두리·회전이 있을 때 그렇다 */
val EObject.custom: Boolean get() = when (val b = block) {
    is Block.Shape -> true
    is Block.Image -> b.place.floating || b.crop?.none == false ||
        b.border != null || b.rotation % 360f != 0f
    else -> false
}

/** 구역 둘째 쪽이 시작되는 블록 → 그 구역 설정.
    나중 쪽 머리글·바닥글이 필요한 구역만 모은다. */
fun laterHfStarts(doc: EDoc): IdentityHashMap<EBlock, SecMeta> {
    val out = IdentityHashMap<EBlock, SecMeta>()
    if (!doc.meta0.needsLater && doc.blocks.none { it.sec?.needsLater == true }) return out
    val lay = Layouter().layout(doc)
    for (i in 1 until lay.pages.size) {
        val p = lay.pages[i]
        // 구역 첫 쪽 바로 다음 쪽만 본다
        if (p.firstInSec || !lay.pages[i - 1].firstInSec) continue
        val sec = p.sec ?: doc.meta0
        if (!sec.needsLater) continue
        // Lines with start 0 begin their block on this page, and objects are counted as well. The
        // smallest index found is the first block that starts on the page.
        val first = p.lines.filter { it.start == 0 }.map { it.block } +
            p.objs.map { it.block }
        val idx = first.minOrNull() ?: continue
        // The map is keyed by block identity, so blocks that are equal in value stay separate
        // entries.
        doc.blocks.getOrNull(idx)?.let { out[it] = sec }
    }
    return out
}
