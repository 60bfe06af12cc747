/*
 * Repaints the stage whenever text is inserted into or removed from a document it listens to.
 */
package app.moa.desktop

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** 글이 추가되거나 지워지면 무대를 다시 그린다. */
class SlideStageDocumentListener(private val st: SlideView.Stage) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = st.repaint()
    override fun removeUpdate(e: DocumentEvent) = st.repaint()
    /**
     * Attribute-only changes are ignored, so they cause no repaint.
     */
    override fun changedUpdate(e: DocumentEvent) {}
}
