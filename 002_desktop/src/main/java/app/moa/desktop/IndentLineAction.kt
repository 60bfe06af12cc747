/*
 * Tab handler for a text pane: it inserts one tab at the start of the caret's line and moves the
 * caret right by one, so the caret stays on the same character.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JTextPane

/** Tab — 글상자 줄 시작에 탭(들여쓰기) 하나 */
class IndentLineAction(private val textPane: JTextPane) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        val ls = SlideView.areaLineStart(textPane)
        val c = textPane.caretPosition
        // 이미 들여쓰기가 깊으면 제한
        val text = textPane.document.getText(0, textPane.document.length)
        // Only tabs at the very start of the line count, and at 8 or more the key does nothing.
        val leading = text.substring(ls).takeWhile { it == '\t' }
        if (leading.length >= 8) return
        // The caret moves by 1 because an insert at ls, which is at or before c, pushes the
        // following text right.
        textPane.document.insertString(ls, "\t", null); textPane.caretPosition = c + 1
    }
}
