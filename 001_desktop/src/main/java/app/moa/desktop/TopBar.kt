package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Graphics
import javax.swing.JPanel

/** 맨 위 띠 — 흰 바탕에 아래 구분선, 위에 강조색 줄. */
internal class TopBar : JPanel(BorderLayout()) {
    override fun paintComponent(g: Graphics) {
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, width, height)
        g.color = HomeColor.line
        g.fillRect(0, height - 1, width, 1)
        g.color = Moa.accent
        // Painted after the fill, so the 3-pixel accent strip covers the top edge.
        g.fillRect(0, 0, width, 3)
    }
}
