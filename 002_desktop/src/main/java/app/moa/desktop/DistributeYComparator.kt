/*
 * Orders slide boxes top to bottom by the y of bounds(), for spreading them out evenly.
 */
package app.moa.desktop

class DistributeYComparator : Comparator<SBox> { override fun compare(a: SBox, b: SBox) = compareValues(a.bounds().y, b.bounds().y) }
