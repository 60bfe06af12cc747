package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ImageProvider

/** An opaque block (table, image or other object) together with its image source. */
class EObject(val block: Block, val images: ImageProvider) : EBlock() {
    /**
     * Only fields still at their defaults are taken from old; a null old leaves them untouched. It
     * returns this for chaining.
     */
    fun inherit(old: EBlock?): EObject {
        if (sec == null) sec = old?.sec
        if (hide == 0) hide = old?.hide ?: 0
        if (hfChanges.isEmpty()) hfChanges = old?.hfChanges ?: emptyList()
        return this
    }

    val kind: String get() = when (block) {
        is Block.Table -> "표"
        is Block.Image -> "그림"
        else -> "개체"
    }
}
