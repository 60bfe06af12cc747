/*
 * Wraps another ImageProvider and keeps loaded bytes by image id. load checks the map before the
 * wrapped provider, and put seeds entries directly. prefetch walks blocks through load to warm the
 * cache.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline

/** 图片缓存：按 id 缓存底层提供者加载到的字节，加载失败不缓存。 */
class CachedImages(private val src: ImageProvider) : ImageProvider {
    private val cache = HashMap<String, ByteArray>()
    fun put(id: String, bytes: ByteArray) { synchronized(cache) { cache[id] = bytes } }
    override fun load(imageId: String): ByteArray? = synchronized(cache) {
        // The whole lookup holds the lock, so callers wait in turn. Exceptions become null, and
        // null results are not stored, so a later call retries.
        cache[imageId] ?: (try { src.load(imageId) } catch (e: Exception) { null })?.also { cache[imageId] = it }
    }

    /** 递归预取块中（含段落内联与表格单元格内）的全部图片。 */
    fun prefetch(blocks: List<Block>) = walk(blocks)
    private fun walk(blocks: List<Block>) {
        for (b in blocks) when (b) {
            is Block.Image -> { load(b.imageId) }
            is Block.Paragraph -> b.inlines.forEach { it.takeIf { i -> i is Inline.Image }?.let { img ->
                load((img as Inline.Image).imageId)
            } }
            is Block.Table -> b.rows.forEach { r -> r.cells.forEach { walk(it.blocks) } }
            else -> {}
        }
    }
}
