/*
 * Sorts position-keyed map entries by first index, then second, via one combined Long rank.
 */
package app.moa.desktop

import java.util.Comparator

class PositionEntryComparator<T> : Comparator<Map.Entry<Pair<Int, Int>, *>> {
    override fun compare(a: Map.Entry<Pair<Int, Int>, *>, b: Map.Entry<Pair<Int, Int>, *>): Int {
        // Long math avoids Int overflow.
        val x = a.key.first.toLong() * 100000L + a.key.second
        val y = b.key.first.toLong() * 100000L + b.key.second
        return compareValues(x, y)
    }
}
