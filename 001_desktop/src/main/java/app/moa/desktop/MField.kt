/*
 * A single-line input that paints its own rounded background, a faint placeholder while empty, and
 * a rounded border whose color and width follow focus; the focus listener repaints so the border
 * updates.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.JTextField
import javax.swing.border.AbstractBorder

// ────────────────────────── 다듬은 입력창 (둥근 테두리, 포커스 색 변화) ──────────────────────────
class MField(cols: Int = 12, private val ph: String = "") : JTextField(cols) {
    init {
        font = Moa.ui(13f); foreground = Moa.ink; caretColor = Moa.ink; selectionColor = Moa.accentLine
        // Turning off opacity stops Swing's square background fill, so the rounded fill below
        // shows with transparent corners.
        isOpaque = false
        border = object : javax.swing.border.AbstractBorder() {
            override fun getBorderInsets(c: Component) = Insets(6, 10, 6, 10)
            override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
                val g2 = g.create() as Graphics2D; Moa.antialias(g2)
                g2.color = if (c.hasFocus()) Moa.accent else Moa.lineStrong
                g2.stroke = BasicStroke(if (c.hasFocus()) 1.6f else 1f)
                // Offsetting by 0.75 and shrinking by 1.5 keeps the stroke inside the bounds
                // instead of clipped.
                g2.draw(RoundRectangle2D.Float(x + 0.75f, y + 0.75f, w - 1.5f, h - 1.5f, 9f, 9f))
                g2.dispose()
            }
        }
        addFocusListener(object : java.awt.event.FocusAdapter() {
            override fun focusGained(e: java.awt.event.FocusEvent) = repaint()
            override fun focusLost(e: java.awt.event.FocusEvent) = repaint()
        })
    }
    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D; Moa.antialias(g2)
        g2.color = Moa.panel; g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 9f, 9f))
        // Vertically centers the baseline: height 30, ascent 13, descent 4 gives y = (30+13-4)/2 =
        // 19.
        if (text.isEmpty() && ph.isNotEmpty()) { g2.color = Moa.inkFaint; g2.font = font; g2.drawString(tr(ph), insets.left, (height + g2.fontMetrics.ascent - g2.fontMetrics.descent) / 2) }
        g2.dispose()
        // Called last so text and caret draw over the fill.
        super.paintComponent(g)
    }
}
