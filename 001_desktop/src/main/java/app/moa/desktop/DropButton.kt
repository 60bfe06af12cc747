/*
 * Paints a dropdown trigger with a hand-drawn rounded face and a chevron at the right edge, then
 * lets Swing paint the label on top. Clicking passes the button itself to onOpen, so the caller
 * can place a popup against it.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

/**
 * Dropdown trigger with a chevron. With `fill` the face is always painted (darker on hover);
 * without it the face shows only on hover.
 */
class DropButton(
    text: String,
    width: Int,
    tip: String,
    private val fill: Boolean = true,
    val onOpen: (DropButton) -> Unit,
) : JButton(text) {
    init {
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        isRolloverEnabled = true
        font = Moa.ui(13f)
        foreground = Moa.ink
        horizontalAlignment = SwingConstants.LEFT
        // The 26-pixel right inset keeps the label clear of the chevron, which is 14 wide and
        // drawn 21 pixels in from the right edge.
        border = EmptyBorder(0, 10, 0, 26)
        preferredSize = Dimension(width, 32)
        toolTipText = tip
        getAccessibleContext().accessibleName = tip
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        isFocusable = false
        addActionListener { onOpen(this) }
    }

    override fun paintComponent(g0: Graphics) {
        // Drawing happens on a copy so the antialiasing and colour changes never reach g0, which
        // super uses afterwards for the label.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        val arc = RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, 8f, 8f)
        if (fill) {
            g.color = if (model.isRollover) Color(0xf0_ee_e9) else Moa.sunken
            g.fill(arc)
        } else if (model.isRollover) {
            g.color = Color(0xf0_ee_e9)
            g.fill(arc)
        }
        Ico(Ico.K.CHEVRON_DOWN, 14, Moa.inkFaint).paintIcon(this, g, width - 21, (height - 14) / 2)
        g.dispose()
        super.paintComponent(g0)
    }
}
