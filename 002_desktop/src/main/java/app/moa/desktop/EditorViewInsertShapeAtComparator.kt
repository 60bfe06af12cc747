/*
 * Orders line boxes by their top coordinate, ascending.
 */
package app.moa.desktop

internal class EditorViewInsertShapeAtComparator : java.util.Comparator<LineBox> {
    override fun compare(a: LineBox, b: LineBox) = compareValues(a.top, b.top)
}
