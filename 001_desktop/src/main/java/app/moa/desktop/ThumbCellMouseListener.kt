/*
 * Clicking a thumbnail cell calls goPage on the view with that cell's i.
 */
package app.moa.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

internal class ThumbCellMouseListener(private val view: PdfView, private val cell: PdfView.Thumbs.Cell) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) { view.goPage(cell.i) }
}
