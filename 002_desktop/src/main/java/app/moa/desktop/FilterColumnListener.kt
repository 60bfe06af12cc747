/*
 * Reruns the filter condition on every edit to a column's filter text, whether text is inserted,
 * removed or its attributes change.
 */
package app.moa.desktop

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** 각 열 필터 입력이 바뀌면 조건을 적용한다. */
class FilterColumnListener(
    private val applyCond: () -> Unit,
) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = applyCond()
    override fun removeUpdate(e: DocumentEvent) = applyCond()
    override fun changedUpdate(e: DocumentEvent) = applyCond()
}
