/*
 * Orders map entries keyed by (row, column) pairs, row first, then column.
 */
package app.moa.desktop

import java.util.Comparator

class RowColEntryComparator<T> : Comparator<Map.Entry<Pair<Int, Int>, *>> {
    override fun compare(a: Map.Entry<Pair<Int, Int>, *>, b: Map.Entry<Pair<Int, Int>, *>): Int {
        // (2,3) ranks 200003, above (1,99999).
        val x = a.key.first.toLong() * 100000L + a.key.second
        val y = b.key.first.toLong() * 100000L + b.key.second
        return compareValues(x, y)
    }
}
