/*
 * Provides a text pane for editing a shape's text, which keeps horizontal alignment and optional
 * vertical centring applied as the user types. Document insertions and removals schedule
 * applyAlign for later. applyAlign rewrites paragraph and character attributes. When vCenter is
 * set, it measures the text height and sets a top padding border inside outer.
 */
package app.moa.desktop

import javax.swing.BorderFactory
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/** 도형 글상자 입력용 JTextPane —
 *   글자가 바뀔 때마다 가로 정렬과 (vCenter면) 세로 가운데 패딩을 다시 적용한다. */
class ShapeTextPane(private val align: Int, private val vCenter: Boolean) : JTextPane() {
    var outer: Border? = null  // 안쪽 패딩 바깥에 두를 테두리
    /**
     * The value -1 matches no computed top, so the first centring pass always installs a border.
     */
    private var padTop = -1
    init {
        document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = later()
            override fun removeUpdate(e: DocumentEvent) = later()
            // Attribute changes made by applyAlign raise changedUpdate. Ignoring it keeps the pane
            // from rescheduling itself endlessly.
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }
    /**
     * The call is deferred because a Swing document cannot be mutated while it is notifying
     * listeners.
     */
    private fun later() = SwingUtilities.invokeLater { applyAlign() }
    fun applyAlign() {
        val a = SimpleAttributeSet()
        StyleConstants.setAlignment(a, when (align) { 0 -> StyleConstants.ALIGN_LEFT; 2 -> StyleConstants.ALIGN_RIGHT; else -> StyleConstants.ALIGN_CENTER })
        StyleConstants.setForeground(a, foreground)
        // length + 1 reaches the final paragraph, including an empty document.
        styledDocument.setParagraphAttributes(0, styledDocument.length + 1, a, false)
        // 문단 속성만으로는 글자에 안 물리므로 글자 속성까지 재적용
        styledDocument.setCharacterAttributes(0, styledDocument.length, a, false)
        if (vCenter && height > 0) {
            // The text height is the bottom of the caret position at the end of the text, minus
            // the top inset, plus 4. Any failure counts as height 0.
            val textH = try { (modelToView2D(maxOf(0, styledDocument.length))?.maxY ?: 0.0).toInt() - insets.top + 4 } catch (e: Exception) { 0 }
            val top = ((height - textH) / 2).coerceAtLeast(2)
            // The border is rebuilt only when the top padding actually changes.
            if (top != padTop) {
                padTop = top
                border = BorderFactory.createCompoundBorder(outer, EmptyBorder(top, 6, 0, 6))
            }
        }
    }
}
