/*
 * Button that paints its own red rounded background and then lets Swing draw the white text and
 * plus icon on top.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JButton

/** 빨간 채움 + 흰 글씨 + `+` 아이콘 버튼. */
class RedButton(text: String) : JButton(text, HIcon("plus", 16, Color.WHITE, 2.4f)) {
    init {
        // Turning these off leaves only the custom background, with no look-and-feel fill, border
        // or focus ring.
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isRolloverEnabled = true
        isOpaque = false
        font = Moa.ui(14f, true)
        foreground = Color.WHITE
        iconTextGap = 8
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        // Pressed is checked before rollover, so a pressed button under the cursor shows the deep
        // red.
        val bg = when {
            model.isPressed -> HomeColor.redDeep
            model.isRollover -> Color(0xD01F28)
            else -> HomeColor.red
        }
        box(g, 0f, 0f, width.toFloat(), height.toFloat(), 10f, bg, shadow = 0f)
        // Only the copied context is disposed, so super can still paint the label on g0.
        g.dispose()
        super.paintComponent(g0)
    }
}
