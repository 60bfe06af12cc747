/*
 * Pill-shaped chip button whose selected state is fixed when built; each click runs the given
 * action. The default fill and border are turned off so paintComponent can draw the shape first
 * and then let the superclass paint the text over it.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.JButton
import javax.swing.border.EmptyBorder

/** 알약형 선택 칩 */
internal class FilterChip(private val text0: String, private val on: Boolean, private val act: () -> Unit) : JButton(text0) {
    init {
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isRolloverEnabled = true; isOpaque = false; font = Moa.ui(12f, on)
        foreground = if (on) Color.WHITE else HomeColor.nav
        border = EmptyBorder(6, 13, 6, 13); cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { act() }
    }
    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        // A corner radius of half the height makes the ends fully round.
        box(g, 0f, 0f, width.toFloat(), height.toFloat(), height / 2f,
            if (on) HomeColor.ink else if (model.isRollover) Color(0xF6F3F3) else Color.WHITE,
            if (on) null else HomeColor.border)
        g.dispose(); super.paintComponent(g0)
    }
}
