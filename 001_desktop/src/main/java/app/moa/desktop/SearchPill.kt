/*
 * A pill-shaped search button that passes itself to the given callback when clicked. Init turns
 * off standard button painting, so paintComponent draws the fill, border, icon, hint and shortcut
 * badge, with a white fill on hover.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.JComponent

class SearchPill(private val act: (JComponent) -> Unit) : JButton() {
    init {
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isRolloverEnabled = true; isOpaque = false; isFocusable = false
        preferredSize = Dimension(460, 38)
        toolTipText = "파일·서식·기능 찾기 (Ctrl+K)"
        cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
        getAccessibleContext().accessibleName = "찾기"
        addActionListener { act(this) }
    }
    override fun paintComponent(g0: Graphics) {
        // Draws on a copy of the graphics, disposed at the end, so these settings stay local.
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        // The half-pixel inset keeps the one-pixel outline inside the component.
        val r = RoundRectangle2D.Float(.5f, .5f, width - 1f, height - 1f, 20f, 20f)
        g.color = if (getModel().isRollover) Color.WHITE else HomeColor.bg; g.fill(r)
        g.color = if (getModel().isRollover) Color(0xCFC7C9) else HomeColor.border; g.draw(r)
        val cy = height / 2f
        HIcon("search", 16, HomeColor.soft).paintIcon(this, g, 12, (height - 16) / 2)
        g.font = Moa.ui(13f); g.color = HomeColor.soft
        g.drawString(tr("파일·서식·기능 찾기 (초성도 돼요)"), 38f, cy + 4.5f)
        // 단축키 배지
        val k = "Ctrl K"
        // Badge width is the text width plus 12, giving 6 pixels of padding per side.
        g.font = Moa.ui(11f); val kw = g.fontMetrics.stringWidth(k) + 12
        val kr = RoundRectangle2D.Float(width - kw - 10f, cy - 10f, kw.toFloat(), 20f, 10f, 10f)
        g.color = Color.WHITE; g.fill(kr); g.color = Color(0xD9D2D4); g.draw(kr)
        // Text starts 6 pixels inside the badge's left edge at width - kw - 10.
        g.color = HomeColor.soft; g.drawString(k, width - kw - 4f, cy + 4f)
        g.dispose()
    }
}
