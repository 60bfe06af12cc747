package app.moa.desktop

import app.docviewer.api.Border
import java.util.IdentityHashMap

/** 안내선에 쓰는 두께 0.3 의 테두리. */
internal val GUIDE = Border(0.3f, 0)

/** 구역의 둘째 쪽에서 시작하는 첫 블록 → 그 구역의 [SecMeta] (needsLater 인 구역만). */
internal fun laterHfStarts(doc: EDoc): IdentityHashMap<EBlock, SecMeta> {
    val res = IdentityHashMap<EBlock, SecMeta>()
    // needsLater 인 구역이 없으면 레이아웃할 필요가 없다.
    val mayStartLater = doc.meta0.needsLater || doc.blocks.any { it.sec?.needsLater == true }
    if (!mayStartLater) return res
    // 둘째 쪽의 시작 블록 = 그 쪽에서 시작하는 줄·개체의 블록 중 가장 작은 것.
    val pages = Layouter().layout(doc).pages
    for (i in 1 until pages.size) {
        val p = pages[i]
        // This picks each section's second page: the previous page starts the section and this one
        // does not.
        if (!p.firstInSec && pages[i - 1].firstInSec) {
            val meta = p.sec ?: doc.meta0
            if (meta.needsLater) {
                // Only lines with start 0 begin a block on this page, while objects always count.
                // The smallest block index wins.
                val first = (p.lines.filter { it.start == 0 }.map { it.block } +
                    p.objs.map { it.block }).minOrNull()
                // getOrNull skips an index that is past the end of doc.blocks.
                if (first != null) doc.blocks.getOrNull(first)?.let { res[it] = meta }
            }
        }
    }
    return res
}
