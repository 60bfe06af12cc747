/*
 * Orders table cells by their col value, ascending, comparing nothing else.
 */
package app.moa.desktop

import app.docviewer.api.TableCell

class HwpWriterSortComparator : Comparator<TableCell> { override fun compare(a: TableCell, b: TableCell): Int = compareValues(a.col, b.col) }
