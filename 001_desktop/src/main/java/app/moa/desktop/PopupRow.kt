/*
 * Builds one popup-menu row with a 14-pixel check slot on the left, the label in the center and an
 * optional faint hint on the right. A mouse listener tracks hover to toggle a rounded highlight
 * painted behind the children. It also runs the action on release.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/** 팝업 메뉴 한 줄. 선택됨·도움말을 함께 갖는다. */
class PopupRow(
    text: String, f: Font, checked: Boolean, hint: String?, act: () -> Unit,
) : JPanel(BorderLayout(8, 0)) {
    private var hover = false
    init {
        isOpaque = false
        border = EmptyBorder(7, 10, 7, 12)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        val mark = JLabel(if (checked) Ico(Ico.K.CHECK, 14, Moa.accent) else null)
        // With this fixed size, the label starts at the same x whether or not the row is checked.
        mark.preferredSize = Dimension(14, 14)
        add(mark, BorderLayout.WEST)
        add(JLabel(text).apply { font = f; foreground = Moa.ink }, BorderLayout.CENTER)
        if (hint != null) add(JLabel(hint).apply { font = Moa.ui(12f); foreground = Moa.inkFaint }, BorderLayout.EAST)
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseEntered(e: java.awt.event.MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: java.awt.event.MouseEvent) { hover = false; repaint() }
            // Fires only if released inside the row, so dragging off the row before releasing
            // cancels the action.
            override fun mouseReleased(e: java.awt.event.MouseEvent) { if (contains(e.point)) act() }
        })
        accessibleContext.accessibleName = text
    }
    override fun paintComponent(g0: Graphics) {
        if (!hover) return
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        g.color = Color(0xF2F0EB); g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 8f, 8f))
        g.dispose()
    }
}
