/*
 * Keeps an image or chart's encoded bytes together with its slide box, and decodes them lazily
 * into a cached BufferedImage.
 */
package app.moa.desktop

import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

data class SImg(
    var data: ByteArray, val ext: String,
    override var x: Float, override var y: Float, override var w: Float, override var h: Float,
    override var anim: String = "", override var group: String = "",
    var chart: String = ""   // ""=그림, 아니면 차트 종류
) : SBox {
    @Transient private var cache: BufferedImage? = null
    /**
     * Equality is by identity, so two objects with the same bytes and position stay distinct.
     */
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
    fun image(): BufferedImage? =
        cache ?: run { try { ImageIO.read(ByteArrayInputStream(data))?.also { cache = it } } catch (e: Exception) { null } }
    override val keepRatio get() = true
    /**
     * Clearing the cache makes the next image() call decode the new bytes.
     */
    fun replace(bytes: ByteArray) { data = bytes; cache = null }
    /**
     * The copy shares the same data array and starts with no cached image.
     */
    override fun dup() = copy()
}
