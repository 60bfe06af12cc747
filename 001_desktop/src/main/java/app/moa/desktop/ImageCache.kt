package app.moa.desktop

import app.docviewer.api.ImageProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * 이미지 id → 디코드된 [BufferedImage] 캐시. 없거나 디코드에 실패한 이미지는 null 로 캐시된다.
 */
internal class ImageCache(private val provider: ImageProvider) {
    private val map = HashMap<String, BufferedImage?>()
    /**
     * getOrPut treats a stored null as absent, so ids whose load or decode gives null are tried
     * again on every call.
     */
    fun get(id: String): BufferedImage? = map.getOrPut(id) {
        try {
            val bytes = provider.load(id) ?: return@getOrPut null
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) { null }
    }
}
