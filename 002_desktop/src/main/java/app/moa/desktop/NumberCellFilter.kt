/*
 * Predicate accepting only numeric cell values; null and other kinds give false.
 */
package app.moa.desktop

import app.docviewer.api.CellValue

/** 셀 서식 지정에서 숫자 셀 값만 골라낸다. */
object NumberCellFilter : (Any?) -> Boolean {
    override fun invoke(v: Any?): Boolean = v is CellValue.Number
}
