/*
 * Builds one clickable popup menu row from a label, an optional check icon and an optional hint.
 * It tracks the hover state to paint a rounded highlight and runs its action when the mouse is
 * released over the row.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/** A single menu row: optional check mark, label and optional hint, with a soft rounded fill on hover. */
class PopupRow(text: String, f: Font, checked: Boolean, hint: String?, act: () -> Unit) : JPanel(BorderLayout(8, 0)) {
    private var hover = false
    init {
        // The row is not opaque, so only the hover fill shows behind the labels.
        isOpaque = false; border = EmptyBorder(7, 10, 7, 12)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // The west slot always holds a 14 by 14 label, even when the row is unchecked, so the text
        // lines up across rows.
        add(JLabel(if (checked) Ico(Ico.K.CHECK, 14, Moa.accent) else null).apply { preferredSize = Dimension(14, 14) }, BorderLayout.WEST)
        add(JLabel(text).apply { font = Moa.fit(f, text); foreground = Moa.ink }, BorderLayout.CENTER)
        if (hint != null) add(JLabel(hint).apply { font = Moa.fit(Moa.ui(12f), hint); foreground = Moa.inkFaint }, BorderLayout.EAST)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
            // The action runs only if the pointer is still over the row on release, so dragging
            // off the row cancels the click.
            override fun mouseReleased(e: MouseEvent) { if (contains(e.point)) act() }
        })
        getAccessibleContext().accessibleName = text
    }
    override fun paintComponent(g0: Graphics) {
        if (!hover) return
        // Drawing works on a copy of the graphics context, so the antialias setting does not leak
        // out; the copy is disposed after the fill.
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        g.color = Color(0xF2F0EB)  // soft hover fill
        g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 8f, 8f)); g.dispose()
    }
}
