/*
 * Closes the find bar when Escape is pressed in whatever component this listener is attached to.
 */
package app.moa.desktop

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

internal class FindBarEscKeyListener(
    private val findBar: EditorView.FindBar,
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ESCAPE) findBar.close()
    }
}
