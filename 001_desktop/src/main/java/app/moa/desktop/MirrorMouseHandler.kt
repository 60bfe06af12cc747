/*
 * Lets a click on the frozen mirror table move the main sheet table's selection to the same cell.
 */
package app.moa.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import kotlin.ranges.coerceAtLeast

class MirrorMouseHandler(
    private val mirror: MirrorTable,
    private val sheet: SheetView,
) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        // 얼린 영역을 누르면 원본의 선택을 그 자리로 옮긴다.
        val r = mirror.rowAtPoint(e.point); val c = mirror.columnModel.getColumn(mirror.columnAtPoint(e.point).coerceAtLeast(0)).modelIndex
        // Shift extends the existing selection, and focus moves to the main table so that keys go
        // there.
        if (r >= 0) { sheet.table.changeSelection(r, c, false, e.isShiftDown); sheet.table.requestFocusInWindow() }
    }
}
