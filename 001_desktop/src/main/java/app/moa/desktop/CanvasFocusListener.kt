/*
 * Repaints the editor canvas whenever focus changes, and turns the caret on when focus arrives so
 * it shows at once.
 */
package app.moa.desktop

import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

internal class CanvasFocusListener(
    private val canvas: EditorView.Canvas,
    private val editor: EditorView,
) : FocusAdapter() {
    override fun focusGained(e: FocusEvent) {
        editor.caretOn = true; canvas.repaint()
    }

    override fun focusLost(e: FocusEvent) {
        canvas.repaint()
    }
}
