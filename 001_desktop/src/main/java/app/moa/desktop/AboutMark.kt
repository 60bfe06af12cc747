/*
 * Paints the about-window emblem: a 56-pixel rounded tile in the rail color, with the mark drawn
 * on top inside it.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent

/** 정보창의 모아 표지 — 둥근 타일 위에 마크를 그린다. */
internal class AboutMark : JComponent() {
    init {
        preferredSize = Dimension(56, 56)
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        Moa.antialias(g2)
        g2.color = Moa.rail
        g2.fill(RoundRectangle2D.Float(0f, 0f, 56f, 56f, 16f, 16f))
        Moa.paintMark(g, 8, 6, 40, true)
    }
}
