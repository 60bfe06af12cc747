/*
 * Turns mouse input on a chart overlay into moves and resizes of its SheetChart. A press stores
 * the screen point in chartView.drag and picks resize mode when it falls in the 14-pixel
 * bottom-right zone. Each drag turns the screen delta into chart units and re-places the view.
 * Release clears drag and reports the change.
 */
package app.moa.desktop

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

import kotlin.ranges.coerceAtLeast

class ChartMouseHandler(
    private val chartView: ChartView,
    private val sheet: SheetView,
    private val ch: SheetChart,
) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        // Popup or right-button presses open the menu and return before a drag point is stored, so
        // mouseReleased treats them as clicks.
        if (e.isPopupTrigger || SwingUtilities.isRightMouseButton(e)) { chartView.menu(e); return }
        chartView.drag = e.locationOnScreen; chartView.resize = e.x > chartView.width - 14 && e.y > chartView.height - 14
    }
    override fun mouseReleased(e: MouseEvent) {
        if (chartView.drag != null) { chartView.drag = null; sheet.changed() } else if (e.isPopupTrigger) chartView.menu(e)
    }
    override fun mouseDragged(e: MouseEvent) {
        val d = chartView.drag ?: return
        // The screen delta is divided by the same 1.3333334f × zoom factor that place() multiplies
        // by, so at zoom 1 a 4-pixel move becomes 3 chart units.
        val dx = (e.locationOnScreen.x - d.x) / (1.3333334f * sheet.zoom)
        val dy = (e.locationOnScreen.y - d.y) / (1.3333334f * sheet.zoom)
        // The anchor moves to the current point, so each event adds only its own delta.
        chartView.drag = e.locationOnScreen
        // Size is kept at no less than 160 × 120 and position at no less than 0.
        if (chartView.resize) { ch.w = (ch.w + dx).coerceAtLeast(160f); ch.h = (ch.h + dy).coerceAtLeast(120f) }
        else { ch.x = (ch.x + dx).coerceAtLeast(0f); ch.y = (ch.y + dy).coerceAtLeast(0f) }
        chartView.place()
    }
    override fun mouseMoved(e: MouseEvent) {
        chartView.cursor = if (e.x > chartView.width - 14 && e.y > chartView.height - 14) Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)
                 else Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
    }
}
