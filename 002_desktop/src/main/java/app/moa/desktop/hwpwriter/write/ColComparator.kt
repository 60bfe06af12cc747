/*
 * Orders table cells by ascending col only and ignores every other field.
 */
package app.moa.desktop.hwpwriter.write

import app.docviewer.api.TableCell

class ColComparator : Comparator<TableCell> {
    override fun compare(a: TableCell, b: TableCell): Int = compareValues(a.col, b.col)
}
