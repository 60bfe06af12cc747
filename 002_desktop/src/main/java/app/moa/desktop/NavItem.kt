/*
 * A sidebar entry: a transparent panel holding an icon label, coloured and bolded when selected,
 * that paints a rounded background only while selected or under the mouse. Entering and leaving
 * with the mouse flips hover and repaints, and a click calls onClick.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

/** 선택·호버 때 둥근 배경을 그리는 사이드바 항목. */
class NavItem(iconKind: String, text: String, private val selected: Boolean = false,
              var onClick: () -> Unit) : JPanel(BorderLayout()) {
    private var hover = false
    init {
        isOpaque = false
        border = EmptyBorder(0, 12, 0, 12)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        add(JLabel(text, HIcon(iconKind, 18, if (selected) HomeColor.redDeep else HomeColor.nav),
            SwingConstants.LEFT).apply {
            font = Moa.ui(14f, selected)
            foreground = if (selected) HomeColor.redDeep else HomeColor.nav
            iconTextGap = 10
        }, BorderLayout.CENTER)
        getAccessibleContext().accessibleName = text
        addMouseListener(object : MouseAdapter() {
            // onClick is read at click time, so reassigning it later takes effect.
            override fun mouseClicked(e: MouseEvent) = onClick()
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
        })
    }
    override fun paintComponent(g0: Graphics) {
        if (!selected && !hover) return
        // Drawing happens on a copy of the graphics so that the antialiasing setting does not
        // carry over to other painting; the copy is disposed afterwards.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        box(g, 0f, 0f, width, height, 8f,
            if (selected) HomeColor.redSoft else Color(0xF3F4F6), null, false, 0f)
        g.dispose()
    }
}
