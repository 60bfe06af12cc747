/*
 * Maps key presses during a slide show to shared handlers that all work on the same Ref state:
 * position, reveal count, timers and transition progress. Escape calls slideShowClose and the back
 * keys call slideShowBack. Home jumps to the start. Every other key except bare modifiers calls
 * slideShowNext, with the rest of the state passed through.
 */
package app.moa.desktop

import app.moa.desktop.SlideView.Companion.slideShowArmAdvance
import app.moa.desktop.SlideView.Companion.slideShowBack
import app.moa.desktop.SlideView.Companion.slideShowClose
import app.moa.desktop.SlideView.Companion.slideShowLeaveSlide
import app.moa.desktop.SlideView.Companion.slideShowNext
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage

import javax.swing.JFrame
import javax.swing.JWindow

import kotlin.jvm.internal.Ref

/**
 * 슬라이드 쇼 키 처리: 뒤로 가기, 처음으로, 닫기, 그 밖의 키는 다음으로.
 */
class SlideShowKeyAdapter(
    private val pos: Ref.IntRef,
    private val revealed: Ref.IntRef,
    private val c: SlideShowCanvas,
    private val timer: Ref.ObjectRef<javax.swing.Timer?>,
    private val presTick: Ref.ObjectRef<javax.swing.Timer?>,
    private val advTimer: Ref.ObjectRef<javax.swing.Timer?>,
    private val win: JWindow,
    private val pres: Ref.ObjectRef<JFrame?>,
    private val rehearse: Boolean,
    private val showT0: Long,
    private val slideView: SlideView,
    private val spent: HashMap<Int, Long>,
    private val order: List<Int>,
    private val slideT0: Ref.LongRef,
    private val trans: Ref.FloatRef,
    private val appearing: Ref.ObjectRef<SBox?>,
    private val prevImg: Ref.ObjectRef<BufferedImage?>,
    private val previewOnly: Boolean,
    private val nextRef: Ref.ObjectRef<(() -> Unit)?>,
    private val appear: Ref.FloatRef,
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        when (e.keyCode) {
            KeyEvent.VK_ESCAPE -> slideShowClose(
                timer, presTick, advTimer, win, pres, rehearse, showT0, slideView, spent, order, pos, slideT0
            )
            KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_PAGE_UP ->
                slideShowBack(timer, trans, appearing, revealed, c, pos, order, prevImg, spent, slideT0, slideView, advTimer, rehearse, previewOnly, win, nextRef)
            // Home is a plain cut to the first slide, like Back: the running animation stops, the
            // time on the slide left is logged and the advance timer is armed for slide one.
            KeyEvent.VK_HOME -> {
                timer.element?.stop(); trans.element = 1f; appearing.element = null; prevImg.element = null
                slideShowLeaveSlide(spent, order, pos, slideT0)
                pos.element = 0; revealed.element = 0
                slideShowArmAdvance(advTimer, rehearse, previewOnly, slideView, order, pos, win, revealed, nextRef); c.repaint()
            }
            // Modifier presses are ignored, so pressing one as part of a key combination does not
            // advance the show.
            KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT -> {}
            else ->
                slideShowNext(timer, trans, appear, appearing, order, pos, revealed, previewOnly,
                    prevImg, c, slideView, win, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, nextRef)
        }
    }
}
