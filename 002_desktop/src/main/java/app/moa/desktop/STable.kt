/*
 * Holds a table box as a grid of cell strings with optional style grids and column and row size
 * arrays. Equality is by identity, so two tables with equal content stay separate boxes. deep and
 * dup return copies that share no mutable state with the original.
 */
package app.moa.desktop

import java.awt.geom.Rectangle2D

/** Table box: cells plus optional per-cell styling and column/row sizes. */
data class STable(
    var cells: MutableList<MutableList<String>>,
    override var x: Float, override var y: Float, override var w: Float, override var h: Float,
    override var anim: String = "",
    override var group: String = "",
) : SBox {
    /** Per-cell style (parallel to rows×cols). */
    var fills: MutableList<MutableList<Int?>>? = null
    var colors: MutableList<MutableList<Int?>>? = null
    var fontSize: Float = 0f
    /** Optional column widths and row heights. */
    var colW: FloatArray? = null
    var rowH: FloatArray? = null
    val rows get() = cells.size
    /**
     * The column count is read from the first row only, so it is 0 when there are no rows.
     */
    val cols get() = cells.firstOrNull()?.size ?: 0
    override fun bounds(): Rectangle2D.Float = super.bounds()

    // Identity semantics: two tables with the same content are still distinct boxes.
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)

    /**
     * copy() carries over only constructor properties and reuses the same cells list. The body
     * fields are therefore set by hand, and every row list and size array is cloned so that edits
     * to the copy never reach the original.
     */
    fun deep() = copy(cells = cells.map { it.toMutableList() }.toMutableList()).also {
        it.fills = fills?.map { r -> r.toMutableList() }?.toMutableList()
        it.colors = colors?.map { r -> r.toMutableList() }?.toMutableList()
        it.fontSize = fontSize
        it.colW = colW?.clone(); it.rowH = rowH?.clone()
    }
    override fun dup(): SBox = deep()
}
