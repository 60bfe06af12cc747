/*
 * Non-opaque rounded panel that fills itself with the panel color and strokes an outline around
 * it. When hoverable and hover are both true, it also paints a drop shadow and uses the stronger
 * line color.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LayoutManager
import java.awt.geom.RoundRectangle2D

import javax.swing.JPanel

/** 테두리를 가진 라운드 패널. `hoverable` 이면 호버에 섀도와 진한 테두리가 올라온다. */
open class Card(layout: LayoutManager = BorderLayout(), private val r: Float = 14f) : JPanel(layout) {
    var hover = false
        set(v) { field = v; repaint() }
    var hoverable = false

    /**
     * Swing then paints the parent behind the panel, which shows outside the rounded corners.
     */
    init { isOpaque = false }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        if (hoverable && hover) Moa.shadow(g, 1f, 1f, width - 2f, height - 3f, r, depth = 5, alpha = 12)
        g.color = Moa.panel
        g.fill(RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, r, r))
        g.color = if (hoverable && hover) Moa.lineStrong else Moa.line
        g.draw(RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, r, r))
        g.dispose()
    }
}
