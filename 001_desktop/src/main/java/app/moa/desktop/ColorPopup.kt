/*
 * Builds and shows a color picker popup under a component. It has a title, a five-column grid of
 * swatch buttons built from a list of RGB values, and a separator. After that come an optional
 * "none" item and an item that opens JColorChooser. Every choice is reported through the single
 * pick callback, which receives null only from the "none" item. The swatches and highlights lists
 * are ready-made palettes that callers pass in as list.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

object ColorPopup {
    /**
     * Plain 0xRRGGBB values with no alpha, so Color(c) makes each one opaque.
     */
    val swatches: List<Int> = listOf(
        0x000000, 0x404858, 0x6E7583, 0xA0A5AF, 0xFFFFFF, 0xC43B2E, 0xE5603A, 0xD99A00,
        0x14805E, 0x2B63D9, 0x1B2A6B, 0x6B4FD8, 0xB0306E, 0x0B7285, 0x5C4033
    )
    val highlights: List<Int> = listOf(
        0xFFF3A3, 0xC9F2D8, 0xCDE4FF, 0xFFD6CC, 0xE9DDFF, 0xF1F0EC
    )

    /** 색 피커(그리드 + 없음 + 다른 색…). owner 아래에 표시. */
    fun show(owner: JComponent, title: String, list: List<Int>, allowNone: String?, pick: (Color?) -> Unit) {
        val pop = MPopup()
        pop.addHeader(title)
        // Zero rows lets GridLayout add rows as needed, so the 15 swatches make 3 rows and the 6
        // highlights make 2.
        val grid = JPanel(GridLayout(0, 5, 6, 6)).apply { isOpaque = false; border = EmptyBorder(4, 8, 8, 8) }
        for (c0 in list) {
            val c = c0
            grid.add(object : JButton() {
                init {
                    setPreferredSize(Dimension(26, 26)); setContentAreaFilled(false); setBorderPainted(false)
                    // The tooltip is the value as six uppercase hex digits, so 0x2B63D9 shows as
                    // "#2B63D9".
                    setFocusPainted(false); setRolloverEnabled(true); setToolTipText(String.format("#%06X", c))
                    getAccessibleContext().setAccessibleName(String.format("색 #%06X", c)); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
                    // The popup is hidden before pick runs, so the callback works with the popup
                    // already closed.
                    addActionListener { pop.setVisible(false); pick(Color(c)) }
                }

                override fun paintComponent(g0: Graphics) {
                    // Painting uses a copy of the graphics context, so the antialiasing and stroke
                    // changes stay off the caller's context; the copy is disposed at the end.
                    val g = g0.create() as Graphics2D; Moa.antialias(g)
                    g.setColor(Color(c))
                    g.fill(RoundRectangle2D.Float(2f, 2f, (getWidth() - 4).toFloat(), (getHeight() - 4).toFloat(), 7f, 7f))
                    // On rollover the outline becomes a 2-pixel line in Moa.ink; otherwise it is a
                    // 1-pixel black line at alpha 30.
                    g.setColor(if (getModel().isRollover) Moa.ink else Color(0, 0, 0, 30))
                    g.setStroke(BasicStroke(if (getModel().isRollover) 2f else 1f))
                    g.draw(RoundRectangle2D.Float(2f, 2f, (getWidth() - 4).toFloat(), (getHeight() - 4).toFloat(), 7f, 7f))
                    g.dispose()
                }
            })
        }
        pop.add(grid)
        pop.addSep()
        // The "none" item appears only when a label is given, and it reports null.
        if (allowNone != null) pop.addItem(allowNone) { pick(null) }
        pop.addItem("다른 색…") {
            // The chooser is parented to the owner's window and starts at black. Cancelling
            // returns null, in which case pick is not called.
            val col = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(owner), title, Color.BLACK)
            if (col != null) pick(col)
        }
        // The popup opens 4 pixels below the owner's bottom edge, aligned with its left side.
        pop.show(owner, 0, owner.getHeight() + 4)
    }
}
