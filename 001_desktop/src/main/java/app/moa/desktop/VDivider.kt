/*
 * A 13-pixel-wide spacer that paints a 1-pixel line at x=6, centred vertically. Its maximum size
 * is pinned to its preferred size.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Graphics

import javax.swing.JComponent

class VDivider(h: Int = 20) : JComponent() {
    init {
        preferredSize = Dimension(13, h)
        maximumSize = preferredSize
    }

    override fun paintComponent(g: Graphics) {
        g.color = Moa.line
        g.fillRect(6, (height - preferredSize.height) / 2, 1, preferredSize.height)
    }
}
