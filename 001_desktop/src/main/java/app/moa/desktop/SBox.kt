package app.moa.desktop

import java.awt.geom.Rectangle2D

/** 모든 도형 객체의 공통 부분 — 위치/크기. */
interface SBox {
    var x: Float
    var y: Float
    var w: Float
    var h: Float
    /** 크기 변경 시 종횡비 유지 여부(이미지 true). */
    val keepRatio: Boolean get() = false
    /**
     * A new rectangle is returned on every call, so changing it does not move the shape.
     */
    fun bounds() = Rectangle2D.Float(x, y, w, h)
}
