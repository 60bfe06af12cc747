/*
 * Keeps a preview label in step with a text field. Every document change reparses the text with
 * Dialogs.parse and shows that code point's character, or a single space when parsing returns
 * null.
 */
package app.moa.desktop

import javax.swing.JLabel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** 유니코드 입력 → 미리보기 글자 즉시 반영 */
class UnicodeFieldListener(private val prev: JLabel, private val field: MField) : DocumentListener {
    fun u() {
        val v = Dialogs.parse(field.getText())
        prev.setText(if (v != null) String(Character.toChars(v)) else " ")
    }

    override fun insertUpdate(e: DocumentEvent) {
        u()
    }

    override fun removeUpdate(e: DocumentEvent) {
        u()
    }

    override fun changedUpdate(e: DocumentEvent) {
        u()
    }
}
