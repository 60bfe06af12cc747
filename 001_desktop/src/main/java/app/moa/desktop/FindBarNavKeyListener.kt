/*
 * Handles find-bar keys: Escape closes the bar, and Shift+Enter moves back one match, refreshes
 * the match count and consumes the event.
 */
package app.moa.desktop

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

internal class FindBarNavKeyListener(
    private val findBar: EditorView.FindBar,
    private val editor: EditorView,
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ESCAPE) findBar.close()
        if (e.keyCode == KeyEvent.VK_ENTER && e.isShiftDown) {
            editor.gotoMatch(-1); findBar.updateCount(); e.consume()
        }
    }
}
