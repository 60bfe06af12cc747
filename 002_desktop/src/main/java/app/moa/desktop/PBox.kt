/*
 * Exposes a slide's title or body placeholder through SBox position and size. A getter reads the
 * stored rectangle, or the painter's default box if none is stored. A setter changes one field of
 * that effective rectangle and writes it back, so the first edit stores the default explicitly.
 * Animation and group stay empty.
 */
package app.moa.desktop

import java.awt.Rectangle
import java.awt.geom.Rectangle2D

/** 슬라이드의 제목·본문 자리(플레이스홀더)를 [SBox]로 다루는 상자 — 위치·크기는
 *  [Slide.titleRect]/[Slide.bodyRect](null이면 [SlidePainter]의 기본 자리)에 둔다. */
internal class PBox(val s: Slide, val which: Int) : SBox {   // which: 0=제목, 그 밖=본문

    /** 실제로 쓸 좌표·크기의 사본 — 지정되지 않은 자리는 [SlidePainter.titleBox]/[SlidePainter.bodyBox]의 값이다. */
    private fun r(): Rectangle2D.Float {
        val f = (if (which == 0) s.titleRect else s.bodyRect)?.let { Rectangle2D.Float(it.x, it.y, it.width, it.height) }
        if (f != null) return f
        val b = if (which == 0) SlidePainter.titleBox(s) else SlidePainter.bodyBox(s)
        return Rectangle2D.Float(b.x.toFloat(), b.y.toFloat(), b.width.toFloat(), b.height.toFloat())
    }
    private fun put(f: (Rectangle2D.Float) -> Unit) {
        val r = r(); f(r)
        if (which == 0) s.titleRect = r else s.bodyRect = r
    }

    override var x: Float get() = r().x; set(v) = put { it.x = v }
    override var y: Float get() = r().y; set(v) = put { it.y = v }
    /**
     * Width is kept at 20 or more, and height on the next line at 16 or more.
     */
    override var w: Float get() = r().width; set(v) = put { it.width = v.coerceAtLeast(20f) }
    override var h: Float get() = r().height; set(v) = put { it.height = v.coerceAtLeast(16f) }
    override var anim: String get() = ""; set(_) {}
    override var group: String get() = ""; set(_) {}
    override fun dup(): SBox = this            // 복제하지 않고 자신을 돌려준다
    /**
     * Two boxes are equal when they wrap the same slide object and slot, which matches the
     * identity-based hash.
     */
    override fun equals(other: Any?) = other is PBox && other.s === s && other.which == which
    override fun hashCode() = System.identityHashCode(s) * 31 + which
}
