/*
 * A button that paints its own pill background with a status dot, colored by tone, at its left,
 * and runs act when clicked.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Graphics2D

import javax.swing.JButton

/** 제품 등록 칩 — 상태등 + 텍스트 버튼. */
class Chip(act: () -> Unit) : JButton() {
    var tone: Color = Moa.warn
    init {
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isRolloverEnabled = true; isOpaque = false
        font = Moa.ui(12f); foreground = Moa.inkSoft
        // The left inset of 22 keeps the text clear of the dot drawn at x 9–16.
        border = javax.swing.border.EmptyBorder(3, 22, 3, 10)
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        toolTipText = "제품 등록"
        addActionListener { act() }
    }
    override fun paintComponent(g0: java.awt.Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.color = if (model.isRollover) Color(0xF0EEE9) else Moa.app
        g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 1f, width.toFloat(), height - 2f, height.toFloat(), height.toFloat()))
        g.color = tone; g.fill(java.awt.geom.Ellipse2D.Float(9f, height / 2f - 3.5f, 7f, 7f))
        // super draws the text over the custom background, because content-area filling is off.
        g.dispose(); super.paintComponent(g0)
    }
}
