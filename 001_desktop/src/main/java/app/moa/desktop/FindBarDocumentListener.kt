/*
 * Reruns the find bar's live search after every change to the watched document, whether it is an
 * insert, a removal or an attribute change.
 */
package app.moa.desktop

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

internal class FindBarDocumentListener(
    private val findBar: EditorView.FindBar,
) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = findBar.live()
    override fun removeUpdate(e: DocumentEvent) = findBar.live()
    override fun changedUpdate(e: DocumentEvent) = findBar.live()
}
