/*
 * On press, a popup trigger opens the chart box menu; otherwise the drag start and resize flag are
 * set, and release clears both.
 */
package app.moa.desktop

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
        box.drag = null
        box.resize = false
    }
}
