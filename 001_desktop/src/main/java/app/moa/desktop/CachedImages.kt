package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow

/**
 * 메모이제이션하는 [ImageProvider] 어댑터: 첫 [load] 가 백킹 프로바이더를 조회하고,
 * 이후 조회는 저장된 [ByteArray] 를 반환한다.
 */
class CachedImages(private val src: ImageProvider) : ImageProvider {
    /**
     * Entries are never evicted, so every loaded image stays for the adapter's lifetime.
     */
    private val cache = HashMap<String, ByteArray>()

    /**
     * The backing load also runs under the lock, so concurrent callers wait on each other.
     */
    override fun load(imageId: String): ByteArray? = synchronized(cache) {
        // 성공한 로드 결과만 캐시한다. 실패(null 또는 예외)는 저장하지 않아
        // 다음 호출에서 다시 시도한다.
        val cached = cache[imageId]
        if (cached != null) cached
        else try { src.load(imageId)?.also { cache[imageId] = it } } catch (_: Exception) { null }
    }

    // 블록 트리(표 안의 블록 포함)의 모든 이미지를 미리 읽어 캐시에 넣는다.
    fun prefetch(blocks: List<Block>) = walk(blocks)

    /**
     * Only standalone images, inline paragraph images and table cells are visited; other blocks
     * are skipped.
     */
    private fun walk(blocks: List<Block>) {
        for (b in blocks) when (b) {
            is Block.Image -> load(b.imageId)
            is Block.Paragraph -> for (i in b.inlines) if (i is Inline.Image) load(i.imageId)
            is Block.Table -> for (r in b.rows) for (c in r.cells) walk(c.blocks)
            else -> {}
        }
    }
}
