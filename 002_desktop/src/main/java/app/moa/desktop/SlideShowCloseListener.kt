/*
 * When a watched window closes, this ends the show through slideShowClose, handing it the timers,
 * the presenter frame and the timing state, but only if the show window win is still displayable.
 */
package app.moa.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JWindow
import javax.swing.Timer
import kotlin.jvm.internal.Ref

/** 창이 닫혔을 때 쇼 창이 아직 떠 있으면 쇼를 끝낸다 */
class SlideShowCloseListener(
    private val win: JWindow, private val timer: Ref.ObjectRef<Timer?>, private val presTick: Ref.ObjectRef<Timer?>,
    private val advTimer: Ref.ObjectRef<Timer?>, private val pres: Ref.ObjectRef<JFrame?>, private val rehearse: Boolean,
    private val showT0: Long, private val view: SlideView, private val spent: HashMap<Int, Long>,
    private val order: List<Int>, private val pos: Ref.IntRef, private val slideT0: Ref.LongRef
) : WindowAdapter() {
    /**
     * isDisplayable becomes false once win is disposed, so a close that arrives after the show has
     * already ended does nothing.
     */
    override fun windowClosed(e: WindowEvent) { if (win.isDisplayable) SlideView.slideShowClose(timer, presTick,
        advTimer, win, pres, rehearse, showT0, view, spent, order, pos, slideT0) }
}
