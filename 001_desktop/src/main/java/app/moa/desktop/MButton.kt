/*
 * A custom-painted button in five styles. The constructor sets font, color, padding and size per
 * style. paintComponent draws the rounded background from the model's pressed and rollover state,
 * and Swing then paints the text and icon over it. Setting selectedLook repaints right away, so a
 * toggle can keep a lasting highlight.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon
import javax.swing.JButton
import javax.swing.border.EmptyBorder

internal open class MButton(
    text: String? = null, icon: Icon? = null,
    val style: BtnStyle = BtnStyle.SECONDARY,
    tip: String? = null, act: (() -> Unit)? = null,
) : JButton(text, icon) {
    /**
     * Only GHOST, ICON and TOOL buttons draw this highlight; PRIMARY and SECONDARY ignore it.
     */
    var selectedLook = false
        set(v) { field = v; repaint() }
    /** 모서리 반경 — PRIMARY/SECONDARY는 알약 모양, 그 밖은 8. */
    var radius = if (style == BtnStyle.PRIMARY || style == BtnStyle.SECONDARY) 999f else 8f

    init {
        // Swing's own fill, border and focus painting are off so that only the drawn shape shows.
        // Being non-opaque lets the parent show through the rounded corners.
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        isRolloverEnabled = true; isOpaque = false
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        iconTextGap = 8
        when (style) {
            BtnStyle.PRIMARY -> {
                font = Moa.ui(14f, true); foreground = Color.WHITE
                border = EmptyBorder(10, 20, 10, 22)
            }
            BtnStyle.SECONDARY -> {
                font = Moa.ui(14f, true); foreground = Moa.ink
                border = EmptyBorder(10, 18, 10, 20)
            }
            BtnStyle.GHOST -> {
                font = Moa.ui(13f); foreground = Moa.inkSoft
                border = EmptyBorder(6, 10, 6, 10)
            }
            BtnStyle.ICON -> {
                border = EmptyBorder(0, 0, 0, 0)
                preferredSize = Dimension(34, 34)
                isFocusable = false
            }
            BtnStyle.TOOL -> {
                font = Moa.ui(13f); foreground = Moa.ink
                border = EmptyBorder(0, 0, 0, 0)
                preferredSize = Dimension(32, 32)
                isFocusable = false
            }
        }
        if (tip != null) { toolTipText = tip; accessibleContext.accessibleName = tip }
        if (act != null) addActionListener { act() }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        val m = model
        val w = width; val h = height
        // The radius is capped at the height. With 999 on a 40px-tall button the arc becomes 40,
        // which gives a full semicircle at each end.
        val r = minOf(radius, h.toFloat())
        // The half-pixel inset keeps the one-pixel outline inside the bounds.
        val shape = RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, r, r)
        when (style) {
            BtnStyle.PRIMARY -> {
                g.color = when {
                    !isEnabled -> Moa.lineStrong
                    m.isPressed -> Moa.accentDeep
                    m.isRollover -> Color(0xD9542F)
                    else -> Moa.accent
                }
                g.fill(shape)
            }
            BtnStyle.SECONDARY -> {
                g.color = when {
                    m.isPressed -> Moa.sunken
                    m.isRollover -> Color(0xFBFAF8)
                    else -> Moa.panel
                }
                g.fill(shape)
                g.color = if (m.isRollover) Moa.lineStrong else Moa.line
                g.draw(shape)
            }
            else -> {
                val bg = when {
                    // The selected look overrides the pressed state and is darker while hovered.
                    selectedLook && m.isRollover -> Color(0xF9D6D8)
                    selectedLook -> Moa.accentSoft
                    m.isPressed -> Color(0xE9E6DF)
                    m.isRollover -> Color(0xF0EEE9)
                    else -> null
                }
                if (bg != null) { g.color = bg; g.fill(shape) }
            }
        }
        // 키보드 포커스 링 — 2px 두께의 반투명 accent 외곽선.
        if (isFocusOwner) {
            g.color = Color(Moa.accent.red, Moa.accent.green, Moa.accent.blue, 140)
            g.stroke = BasicStroke(2f)
            // Inset 1.5px so the 2px stroke stays inside the component.
            g.draw(RoundRectangle2D.Float(1.5f, 1.5f, w - 3f, h - 3f, r, r))
        }
        g.dispose()
        // This is called last, on the original graphics rather than the disposed copy, so the text
        // and icon land on top of the background.
        super.paintComponent(g0)
    }
}
