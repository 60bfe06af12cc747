/*
 * Draws the row-number column beside the sheet table. Row positions and heights are taken from
 * sheet.table, so the numbers line up with the cells, and selected rows are shaded.
 * RowHeaderMouseHandler is registered during construction; it resizes or selects rows and repaints
 * this header while resizing.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point

import javax.swing.JComponent

import kotlin.ranges.coerceAtLeast

// 행 머리(1,2,3…). 행 경계에 줄을 끌면 행 높이, 누르면 행 선택.
class RowHeader(private val sheet: SheetView) : JComponent() {
    init {
        font = Moa.ui(12f)
        RowHeaderMouseHandler(sheet, this).also { addMouseListener(it); addMouseMotionListener(it) }
    }
    /**
     * The height follows the table's preferred height, so the header spans exactly as many pixels
     * as the rows.
     */
    override fun getPreferredSize() = Dimension(52, sheet.table.preferredSize.height)

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D; Moa.antialias(g)
        val clip = g.clipBounds
        g.color = Color(0xF1EFEA); g.fillRect(clip.x, clip.y, clip.width, clip.height)
        // Only rows crossing the clip are painted. A point below the last row yields -1, which is
        // replaced by the last row index.
        val first = sheet.table.rowAtPoint(Point(0, clip.y)).coerceAtLeast(0)
        val last = sheet.table.rowAtPoint(Point(0, clip.y + clip.height)).let { if (it < 0) sheet.table.rowCount - 1 else it }
        // Putting the selected rows in a set makes each row's check a lookup instead of an array
        // scan.
        val sel = sheet.table.selectedRows.toSet()
        g.font = font; val fm = g.fontMetrics
        for (r in first..last) {
            val rc = sheet.table.getCellRect(r, 0, true)
            if (sel.contains(r)) { g.color = Moa.accentSoft; g.fillRect(0, rc.y, width, rc.height) }
            g.color = Color(0xE0DCD3); g.drawLine(0, rc.y + rc.height - 1, width, rc.y + rc.height - 1)
            g.color = if (sel.contains(r)) Moa.accentDeep else Moa.inkSoft
            val t = (r + 1).toString()
            if (rc.height > 8) g.drawString(t, (width - fm.stringWidth(t)) / 2, rc.y + (rc.height + fm.ascent - fm.descent) / 2)
        }
        // A line on the right edge separates the header from the cells.
        g.color = Color(0xE0DCD3); g.drawLine(width - 1, clip.y, width - 1, clip.y + clip.height)
    }
}
