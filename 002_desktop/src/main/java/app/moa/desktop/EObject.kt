/*
 * Wraps a document Block and its image source as an object block. It caches chart data, can take
 * state over from a replaced block, and gives a Korean kind label based on the block type.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ImageProvider

class EObject(
    val block: Block,
    val images: ImageProvider,
) : EBlock() {
    /** Cached chart data. */
    internal var chartData: DocumentChart.Data? = null

    /** 비어 있는 구역·숨김·머리말/꼬리말 변경을 old 에서 물려받고 자신을 돌려준다. */
    fun inherit(old: EBlock?): EObject {
        if (sec == null) sec = old?.sec
        if (hide == 0) hide = old?.hide ?: 0
        if (hfChanges.isEmpty()) hfChanges = old?.hfChanges.orEmpty()
        return this
    }

    val kind: String get() = when (block) {
        is Block.Table -> "표"
        is Block.Image -> "그림"
        is Block.Shape -> "도형"
        else -> "개체"
    }
}
