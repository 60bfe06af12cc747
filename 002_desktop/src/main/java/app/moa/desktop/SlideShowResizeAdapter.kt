/*
 * Reacts to resizing of the component it is attached to by marking the shown slide as unknown and
 * then running slideShowSync with the whole shared show state, so the display is rebuilt for the
 * new size.
 */
package app.moa.desktop

import app.moa.desktop.SlideView.Companion.slideShowSync
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextArea

import kotlin.jvm.internal.Ref

/** 창 크기가 바뀌면 표시 상태를 무효로 하고 다시 동기화한다. */
class SlideShowResizeAdapter(
    private val shown: Ref.IntRef,
    private val t0: Long,
    private val clock: JLabel,
    private val order: List<Int>,
    private val pos: Ref.IntRef,
    private val revealed: Ref.IntRef,
    private val shownRev: Ref.IntRef,
    private val curL: JLabel,
    private val frame: JFrame,
    private val nextL: JLabel,
    private val notes: JTextArea,
    private val slideView: SlideView,
    private val count: JLabel,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        // -1 matches no slide position, so the sync cannot treat the current slide as already
        // shown.
        shown.element = -1
        slideShowSync(
            t0, clock, order, pos, shown, revealed, shownRev, curL, frame, nextL, notes, slideView, count
        )
    }
}
