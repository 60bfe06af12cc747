/*
 * On press, a popup trigger opens the chart box menu; otherwise the drag start and resize flag are
 * set. Dragging moves the chart or, from the bottom-right handle, resizes it; release reports the
 * change and clears both.
 */
package app.moa.desktop

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** 차트 상자의 마우스 입력 — 팝업 메뉴를 띄우고 끌기 시작점과 크기 조절 여부를 기억한다. */
class ChartMouseHandler(
    private val box: ChartBox,
    private val view: SheetView,
    private val ch: SheetChart,
) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        // The popup trigger is checked on both press and release, since platforms report it on
        // different events.
        if (e.isPopupTrigger) { box.menu(e); return }
        box.drag = e.point
        // 오른쪽 아래 손잡이를 잡으면 크기 조절
        box.resize = e.x >= box.width - 10 && e.y >= box.height - 10
    }

    override fun mouseReleased(e: MouseEvent) {
        if (e.isPopupTrigger) box.menu(e)
        // One change is reported per drag, on release.
        else if (box.drag != null) view.changed()
        box.drag = null
        box.resize = false
    }

    override fun mouseDragged(e: MouseEvent) {
        val d = box.drag ?: return
        // The pixel delta goes back to chart units: 40px at zoom 1 is 30.
        val dx = (e.x - d.x) / (1.3333334f * view.zoom)
        val dy = (e.y - d.y) / (1.3333334f * view.zoom)
        // The size stays at least 160 by 120; the position never goes negative. A move shifts the
        // box under the pointer, so the press point stays the anchor; a resize does not, so the
        // anchor follows the pointer.
        if (box.resize) { ch.w = (ch.w + dx).coerceAtLeast(160f); ch.h = (ch.h + dy).coerceAtLeast(120f); box.drag = e.point }
        else { ch.x = (ch.x + dx).coerceAtLeast(0f); ch.y = (ch.y + dy).coerceAtLeast(0f) }
        box.place()
    }

    override fun mouseMoved(e: MouseEvent) {
        box.cursor = if (e.x >= box.width - 10 && e.y >= box.height - 10) Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)
                 else Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
    }
}
