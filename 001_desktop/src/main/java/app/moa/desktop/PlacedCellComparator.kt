/*
 * Orders TableOps.G values by c using compareValues, which puts null first.
 */
package app.moa.desktop

import kotlin.comparisons.compareValues

class PlacedCellComparator<T> : Comparator<TableOps.G> {
    override fun compare(a: TableOps.G, b: TableOps.G): Int = compareValues(a.c, b.c)
}
