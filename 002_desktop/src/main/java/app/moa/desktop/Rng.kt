/*
 * Stores a cell range row-major, reading cell (r, c) at index r*cols+c and failing with #REF!
 * outside the range.
 */
package app.moa.desktop

/** 셀 범위 값(행×열, 행 우선). */
class Rng(val rows: Int, val cols: Int, items: List<Any?>) : ArrayList<Any?>(items) {
    @Throws(Formula.Err::class)
    fun at(r: Int, c: Int): Any? =
        if (r in 0 until rows && c in 0 until cols) get(r * cols + c) else throw Formula.Err("#REF!")
}
