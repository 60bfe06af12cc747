/*
 * Draws its own rounded button background for each style, then lets JButton paint the text and
 * icon on top. The constructor sets font, colour, padding and size from the style. paintComponent
 * picks a fill colour from the button model's pressed, rollover and enabled state, and for GHOST,
 * ICON and TOOL buttons also from selectedLook. It then adds a focus ring. Both selectedLook and
 * radius can change after construction. Setting selectedLook repaints at once, and radius is read
 * on the next paint.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.border.EmptyBorder

/**
 * 커스텀 페인팅 버튼. 둥근 모서리·호버·눌림 상태를 직접 그린다.
 * ICON 스타일은 아이콘만, TOOL은 툴바용 작은 라벨 버튼.
 */
open class MButton(
    text: String? = null,
    icon: Icon? = null,
    val style: BtnStyle = BtnStyle.SECONDARY,
    tip: String? = null,
    act: (() -> Unit)? = null,
    cell: Int? = null,
    onClick: (() -> Unit)? = null,
) : JButton(text, icon) {
    /**
     * With content fill, border, focus painting and opacity all off, only paintComponent draws the
     * background. Rollover must stay enabled, or model.isRollover never turns true on hover.
     */
    init {
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isRolloverEnabled = true
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        iconTextGap = 8
        // ICON sets no font or foreground, so it keeps the JButton defaults and relies on its
        // icon.
        when (style) {
            BtnStyle.PRIMARY -> {
                font = Moa.ui(14f, true)
                foreground = Color.WHITE
                border = EmptyBorder(10, 20, 10, 22)
            }
            BtnStyle.SECONDARY -> {
                font = Moa.ui(14f, true)
                foreground = Moa.ink
                border = EmptyBorder(10, 18, 10, 20)
            }
            BtnStyle.GHOST -> {
                font = Moa.ui(13f)
                foreground = Moa.inkSoft
                border = EmptyBorder(6, 10, 6, 10)
            }
            BtnStyle.ICON -> {
                border = EmptyBorder(0, 0, 0, 0)
                preferredSize = Dimension(34, 34)
                isFocusable = false
            }
            BtnStyle.TOOL -> {
                font = Moa.ui(13f)
                foreground = Moa.ink
                border = EmptyBorder(0, 0, 0, 0)
                preferredSize = Dimension(32, 32)
                isFocusable = false
            }
        }
        // The tip is also used as the accessible name, so a button with no text still has one.
        if (tip != null) {
            toolTipText = tip
            getAccessibleContext().accessibleName = tip
        }
        if (act != null) addActionListener { act() }
        // onClick is act under its other name; cell makes the button a cell x cell square.
        if (onClick != null) addActionListener { onClick() }
        if (cell != null) preferredSize = Dimension(cell, cell)
    }

    /**
     * Only GHOST, ICON and TOOL read this flag. The setter repaints so the change shows without
     * other state changing.
     */
    var selectedLook = false
        set(v) { field = v; repaint() }

    /** 모서리 둥근 정도. PRIMARY/SECONDARY 는 알약(999), 나머지는 기본 8. */
    var radius = if (style == BtnStyle.PRIMARY || style == BtnStyle.SECONDARY) 999f else 8f

    /**
     * Draws on a copy of the Graphics, so antialiasing and stroke changes never reach
     * super.paintComponent.
     */
    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        Moa.antialias(g2)
        val m = model
        val w = width.toFloat(); val h = height.toFloat()
        // 버튼 높이를 벗어나지 않게 clamp
        val r = minOf(radius, h)
        // The half-pixel inset keeps a 1px outline inside the bounds. For example, width 100 gives
        // a rect from 0.5 to 99.5. Clamping turns the pill radius 999 at height 36 into 36, an arc
        // as tall as the button.
        val shape = RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, r, r)
        when (style) {
            // Disabled is tested first, so a disabled PRIMARY button shows lineStrong even while
            // hovered or pressed.
            BtnStyle.PRIMARY -> {
                g2.color = when {
                    !isEnabled -> Moa.lineStrong
                    m.isPressed -> Moa.accentDeep
                    m.isRollover -> Moa.accentHover
                    else -> Moa.accent
                }
                g2.fill(shape)
            }
            // SECONDARY ignores isEnabled. Hover lightens the fill and darkens the outline.
            BtnStyle.SECONDARY -> {
                val bg = when {
                    m.isPressed -> Moa.sunken
                    m.isRollover -> Color(0xFAFBFC)
                    else -> Moa.panel
                }
                g2.color = bg
                g2.fill(shape)
                g2.color = if (m.isRollover) Moa.lineStrong else Moa.line
                g2.draw(shape)
            }
            else -> {
                // selectedLook outranks pressed and rollover. When none of these states apply, no
                // background is painted at all.
                val bg = when {
                    selectedLook && m.isRollover -> Moa.accentSoftHover
                    selectedLook -> Moa.accentSoft
                    m.isPressed -> Moa.press
                    m.isRollover -> Moa.hover
                    else -> null
                }
                if (bg != null) {
                    g2.color = bg
                    g2.fill(shape)
                }
            }
        }
        // 포커스 표시(접근성) - 은은한 액센트 링
        if (isFocusOwner) {
            // Accent colour at alpha 140 of 255.
            g2.color = Color(Moa.accent.red, Moa.accent.green, Moa.accent.blue, 140)
            g2.stroke = BasicStroke(2f)
            // Inset by 1.5 so the 2px stroke stays inside the component.
            g2.draw(RoundRectangle2D.Float(1.5f, 1.5f, w - 3, h - 3, r, r))
        }
        g2.dispose()
        // Called on the original Graphics after the copy is disposed, so text and icon paint over
        // the background.
        super.paintComponent(g)
    }
}
