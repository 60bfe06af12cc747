/*
 * Orders table cells by ascending column index only, ignoring rows.
 */
package app.moa.desktop

import app.docviewer.api.TableCell

internal class TableCellColumnComparator : Comparator<TableCell> {
    override fun compare(a: TableCell, b: TableCell) = a.col compareTo b.col
}
