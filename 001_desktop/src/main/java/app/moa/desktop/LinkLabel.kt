/*
 * A link-styled label: bold UI text in deep red with a hand cursor, running the given action on
 * every click.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.event.MouseEvent

import javax.swing.JLabel

/** 호버에서 색이 바뀌는 밑줄 없는 링크. */
internal class LinkLabel(text: String, size: Float = 13f, act: () -> Unit) : JLabel(text) {
    init {
        font = Moa.ui(size, true); foreground = HomeColor.redDeep
        cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        alignmentX = LEFT_ALIGNMENT
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = act()
            // Hovering switches the text to a darker fixed red, and leaving restores
            // HomeColor.redDeep, the color set at construction.
            override fun mouseEntered(e: MouseEvent) { foreground = Color(0x8E141B) }
            override fun mouseExited(e: MouseEvent) { foreground = HomeColor.redDeep }
        })
    }
}
