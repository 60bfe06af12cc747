/*
 * Dashboard button with an upload icon and label on a rounded card whose fill changes on hover;
 * clicking runs the given callback.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JButton
import javax.swing.border.EmptyBorder

/** Dashboard action button: upload icon, red-deep text and a rounded card background. */
class DashButton(text: String, act: () -> Unit) :
    JButton(text, HIcon("upload", 16, HomeColor.redDeep)) {
    init {
        // Swing's own fill, border and focus painting are off, so only the custom card shows.
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isRolloverEnabled = true; isOpaque = false
        font = Moa.ui(13f, true); foreground = HomeColor.redDeep
        iconTextGap = 8
        border = EmptyBorder(9, 16, 9, 16)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { act() }
    }
    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        // Drawn on a copied graphics so antialiasing stays local; super then paints the icon and
        // text on top.
        box(g, 0f, 0f, width, height, 10f, if (model.isRollover) HomeColor.redSoft else HomeColor.redCard, Color(0xB9C0CE), true, 1.5f)
        g.dispose(); super.paintComponent(g0)
    }
}
