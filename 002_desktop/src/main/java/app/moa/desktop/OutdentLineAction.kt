/*
 * Shift+Tab handler: if the caret's line begins with a tab, it removes that one tab and pulls the
 * caret back by one, but never before the line start.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JTextPane

/** Shift+Tab — 줄 시작의 탭 하나 제거 */
class OutdentLineAction(private val textPane: JTextPane) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        val ls = SlideView.areaLineStart(textPane)
        val c = textPane.caretPosition
        // This guards an empty last line, where ls equals the document length and getText(ls, 1)
        // would throw.
        if (ls < textPane.document.length) {
            val ch = textPane.document.getText(ls, 1)
            // If the caret was at ls itself, c - 1 would fall on the previous line, so
            // coerceAtLeast keeps it at ls.
            if (ch == "\t") { textPane.document.remove(ls, 1); textPane.caretPosition = (c - 1).coerceAtLeast(ls) }
        }
    }
}
