/*
 * Image shape that stores the encoded bytes and decodes them lazily into a cached image. Resizing
 * keeps its aspect ratio.
 */
package app.moa.desktop

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** 이미지 도형: 원본 바이트(ext) + 슬라이드 내 위치/크기. */
data class SImg(val data: ByteArray, val ext: String,
                override var x: Float, override var y: Float, override var w: Float, override var h: Float) : SBox {
    @Transient private var cache: BufferedImage? = null
    override val keepRatio get() = true
    fun image(): BufferedImage? {
        val c = cache
        if (c != null) return c
        // A failed or unreadable decode returns null and is not cached, so it is retried on each
        // call.
        return try { ImageIO.read(ByteArrayInputStream(data))?.also { cache = it } } catch (_: Exception) { null }
    }
}
