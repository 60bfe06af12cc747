/*
 * During a slide show, the canvas cursor becomes a hand whenever slideShowLinkAt reports a link
 * under the pointer. pos and revealed are refs read on each move, so the hint follows slide
 * changes without rebuilding the listener.
 */
package app.moa.desktop

import java.awt.Cursor
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import kotlin.jvm.internal.Ref

/** 슬라이드쇼 — 링크 위 커서 힌트 */
class LinkCursorListener(
    private val canvas: SlideShowCanvas, private val order: List<Int>, private val pos: Ref.IntRef,
    private val revealed: Ref.IntRef, private val view: SlideView
) : MouseMotionAdapter() {
    override fun mouseMoved(e: MouseEvent) {
        // The cursor is set on every move, so leaving a link restores the default cursor.
        canvas.cursor = Cursor.getPredefinedCursor(
            if (SlideView.slideShowLinkAt(order, pos, canvas, revealed, view, e.x, e.y) != null)
                Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
    }
}
