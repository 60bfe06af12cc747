/*
 * Paints the top bar itself: a white fill, a one-pixel divider along the bottom edge and a
 * three-pixel band along the top.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics

import javax.swing.JPanel

internal class TopBarPanel(layout: BorderLayout) : JPanel(layout) {
    override fun paintComponent(g: Graphics) {
        g.color = Color.WHITE; g.fillRect(0, 0, width, height)
        g.color = HomeColor.line; g.fillRect(0, height - 1, width, 1)
        if (Moa.product == "home") {
            // 홈 제품은 위 가장자리에 4색 줄, 그 밖은 강조색 한 줄.
            val seg = width / 4
            // The four segments are equal and the last takes the remainder, e.g. width 1001 gives
            // 250, 250, 250, 251.
            intArrayOf(0xF11D20, 0xE44F00, 0x26AA6D, 0x01BDFA).forEachIndexed { i, c ->
                g.color = Color(c); g.fillRect(i * seg, 0, if (i == 3) width - 3 * seg else seg, 3) }
        } else { g.color = Moa.accent; g.fillRect(0, 0, width, 3) }
    }
}
