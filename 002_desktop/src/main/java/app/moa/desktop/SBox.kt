/*
 * Defines the position, size, animation and group shared by slide objects, plus duplication and a
 * hit box.
 */
package app.moa.desktop

import java.awt.geom.Rectangle2D
import kotlin.math.abs

/** 슬라이드 오브젝트 공통 인터페이스. */
interface SBox {
    var x: Float
    var y: Float
    var w: Float
    var h: Float
    var anim: String
    var group: String
    val keepRatio: Boolean get() = false
    fun dup(): SBox
    /**
     * Negative width or height is normalised and each side is at least 6, so a flat line with h 0
     * gets a box from y-3 to y+3.
     */
    fun bounds(): Rectangle2D.Float =
        Rectangle2D.Float(
            minOf(x, x + w), minOf(y, y + h) - (if (abs(h) < 6f) (6f - abs(h)) / 2f else 0f),
            abs(w).coerceAtLeast(6f), abs(h).coerceAtLeast(6f))
}
