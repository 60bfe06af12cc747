/*
 * Orders positions by block, then offset: (1, 9) sorts before (2, 0).
 */
package app.moa.desktop

data class Pos(val block: Int, val offset: Int) : Comparable<Pos> {
    override fun compareTo(other: Pos) =
        if (block != other.block) block.compareTo(other.block) else offset.compareTo(other.offset)
}
