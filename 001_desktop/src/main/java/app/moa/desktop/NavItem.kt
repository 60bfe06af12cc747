/*
 * Builds one clickable row of the left navigation, with an icon and label tinted by the selected
 * flag. A rounded background is painted only when the row is selected or hovered. Mouse enter and
 * exit toggle hover and repaint, and a click calls onClick, which can be reassigned after
 * construction.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/** 왼쪽 길잡이의 한 칸 — 아이콘과 이름; 골랐거나 마우스를 올리면 둥근 바탕을 그린다. */
class NavItem(
    iconKind: String,
    text: String,
    private val selected: Boolean = false,
    var onClick: () -> Unit,
) : JPanel(BorderLayout()) {
    private var hover = false

    init {
        isOpaque = false
        border = javax.swing.border.EmptyBorder(0, 12, 0, 12)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        val label = JLabel(text, HIcon(iconKind, 18, if (selected) HomeColor.redDeep else HomeColor.nav), SwingConstants.LEFT)
        label.font = Moa.ui(14f, selected)
        label.foreground = if (selected) HomeColor.redDeep else HomeColor.nav
        label.iconTextGap = 10
        add(label, BorderLayout.CENTER)
        accessibleContext.accessibleName = text // 스크린리더엔 이름을 직접 건다
        addMouseListener(object : java.awt.event.MouseAdapter() {
            // onClick is read at click time, so a callback assigned later takes effect.
            override fun mouseClicked(e: java.awt.event.MouseEvent) = onClick()
            override fun mouseEntered(e: java.awt.event.MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: java.awt.event.MouseEvent) { hover = false; repaint() }
        })
    }

    override fun paintComponent(g0: Graphics) {
        // An idle row paints nothing, and since the panel is non-opaque the parent shows through.
        if (!selected && !hover) return
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        box(g, 0f, 0f, width, height, 8f, if (selected) HomeColor.redSoft else Color(0xF6F3F3), null)
        g.dispose()
    }
}
