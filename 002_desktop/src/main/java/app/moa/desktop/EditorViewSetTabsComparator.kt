/*
 * Orders tab stops by position, ascending.
 */
package app.moa.desktop

import app.docviewer.api.TabStop

internal class EditorViewSetTabsComparator : Comparator<TabStop> {
    override fun compare(a: TabStop, b: TabStop) = compareValues(a.pos, b.pos)
}
