/*
 * Paints the numbers of the first fr frozen rows in the top-left block of the frozen area. The
 * block is 52 pixels wide, and its height comes from sheet.frozenRowsHeight(fr). Each row's height
 * is worked out the same way as in the sheet, and a separator line is drawn below each row.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.JComponent

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// 틀 고정 영역의 좌상단 모서리 — 고정된 행들의 번호를 그린다.
class FreezeCorner(private val fr: Int, private val sheet: SheetView) : JComponent() {
    init {
        preferredSize = Dimension(52, sheet.frozenRowsHeight(fr))
        font = Moa.ui(12f)
    }
    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D; Moa.antialias(g)
        g.color = Color(0xF1EFEA); g.fillRect(0, 0, width, height)
        g.font = font
        var y = 0
        for (r in 0 until fr) {
            // Hidden rows take 1 pixel. Other rows use height × 1.3333334f × zoom with a minimum
            // of 18, so a height of 15 at zoom 1 gives 20 pixels.
            val h = if (sheet.current.isRowHidden(r)) 1
                    else (sheet.current.rowHeight(r) * 1.3333334f * sheet.zoom).roundToInt().coerceAtLeast(18)
            g.color = Moa.inkSoft
            val t = (r + 1).toString()
            // Rows of 8 pixels or less get no label. Other labels are centred across the 52-pixel
            // width and centred vertically using the font's ascent and descent.
            if (h > 8) g.drawString(t, (52 - g.fontMetrics.stringWidth(t)) / 2, y + (h + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
            y += h
            g.color = Color(0xE0DCD3); g.drawLine(0, y - 1, width, y - 1)
        }
    }
}
