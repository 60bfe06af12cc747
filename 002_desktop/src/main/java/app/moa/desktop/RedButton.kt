/*
 * Draws a rounded, filled button with a white plus icon and bold white text, and its fill color
 * follows the press and hover state.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JButton

/** 빨간 버튼(+ 아이콘). */
class RedButton(text: String) : JButton(text, HIcon("plus", 16, Color.WHITE, 2.4f)) {
    init {
        // The default fill, border and focus ring are turned off, so only the custom rounded
        // background is drawn.
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isRolloverEnabled = true; isOpaque = false
        font = Moa.ui(14f, true); foreground = Color.WHITE
        iconTextGap = 8
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        // Pressed is checked before rollover, so a held button shows the deep red even while
        // hovered.
        val bg = when {
            model.isPressed -> HomeColor.redDeep
            model.isRollover -> Moa.railHover
            else -> HomeColor.red
        }
        box(g, 0f, 0f, width, height, 10f, bg, null, false, 0f)
        g.dispose()
        // The copied graphics is disposed first, and super then draws the icon and text over the
        // fill.
        super.paintComponent(g0)
    }
}
