/*
 * Counterpart of the link cursor for media: it shows a hand over any item that slideShowMediaAt
 * reports on the current slide, because clicking such an item plays it instead of advancing.
 */
package app.moa.desktop

import java.awt.Cursor
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import kotlin.jvm.internal.Ref

class MediaCursorListener(
    private val canvas: SlideShowCanvas, private val order: List<Int>, private val pos: Ref.IntRef,
    private val revealed: Ref.IntRef, private val view: SlideView
) : MouseMotionAdapter() {
    override fun mouseMoved(e: MouseEvent) {
        canvas.cursor = Cursor.getPredefinedCursor(
            if (SlideView.slideShowMediaAt(order, pos, canvas, revealed, view, e.x, e.y) != null) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
    }
}
