/*
 * Holds a table as rows of string cells inside a positioned box.
 */
package app.moa.desktop

/** 표 (행렬 문자열). */
data class STable(var cells: List<MutableList<String>>, override var x: Float, override var y: Float, override var w: Float, override var h: Float) : SBox {
    val rows get() = cells.size
    /**
     * Column count comes from the first row only, and an empty table gives 0.
     */
    val cols get() = cells.firstOrNull()?.size ?: 0
    /**
     * Copies every row list, so editing the copy's cells leaves this table's rows unchanged.
     */
    fun deep(): STable = copy(cells = cells.map { it.toMutableList() }.toMutableList())
}
