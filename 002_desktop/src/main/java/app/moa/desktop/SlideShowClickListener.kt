/*
 * Handles slide-show clicks in a fixed priority: the right button goes back, a link under the
 * pointer is followed, a media item is played, and any other click advances. All show state lives
 * in Ref holders, so writes here to pos, revealed and prevImg are visible to any other code
 * holding the same refs. Internal links take the form "#n", with n counted from 1.
 */
package app.moa.desktop

import java.awt.Desktop
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.net.URI
import javax.swing.JFrame
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.jvm.internal.Ref

/** 슬라이드쇼 — 오른쪽=이전/빈 곳=다음, 링크 열기 */
class SlideShowClickListener(
    private val canvas: SlideShowCanvas, private val timer: Ref.ObjectRef<Timer?>, private val trans: Ref.FloatRef,
    private val appearing: Ref.ObjectRef<SBox?>, private val revealed: Ref.IntRef, private val pos: Ref.IntRef,
    private val order: List<Int>, private val prevImg: Ref.ObjectRef<BufferedImage?>, private val spent: HashMap<Int, Long>,
    private val slideT0: Ref.LongRef, private val view: SlideView, private val advTimer: Ref.ObjectRef<Timer?>,
    private val rehearse: Boolean, private val previewOnly: Boolean, private val win: JWindow,
    private val nextRef: Ref.ObjectRef<(() -> Unit)?>, private val appear: Ref.FloatRef,
    private val presTick: Ref.ObjectRef<Timer?>, private val pres: Ref.ObjectRef<JFrame?>, private val showT0: Long
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        // This check runs before link hit-testing, so a right click on a link still goes back.
        if (SwingUtilities.isRightMouseButton(e)) {
            SlideView.slideShowBack(timer, trans, appearing, revealed, canvas, pos, order, prevImg, spent,
                slideT0, view, advTimer, rehearse, previewOnly, win, nextRef)
            return
        }
        // Links are tested before media, so an item that is both opens the link.
        val hit = SlideView.slideShowLinkAt(order, pos, canvas, revealed, view, e.x, e.y)
        if (hit != null) {
            if (hit.startsWith("#")) {
                // 내부 슬라이드 점프 — 떠나는 슬라이드를 기록하고 그 슬라이드로
                val num = hit.removePrefix("#").toIntOrNull()
                val idx = if (num != null) order.indexOf(num - 1) else -1
                if (idx >= 0) {
                    // Stopped first so its pending actions no longer fire once pos changes.
                    timer.element?.stop()
                    // Called before pos changes so that the time spent is logged against the slide
                    // being left.
                    SlideView.slideShowLeaveSlide(spent, order, pos, slideT0)
                    // The target slide starts with nothing revealed and no previous image.
                    pos.element = idx; revealed.element = 0; prevImg.element = null
                    // Called after pos is set, so it receives the new slide position.
                    SlideView.slideShowArmAdvance(advTimer, rehearse, previewOnly, view, order, pos, win, revealed, nextRef)
                    canvas.repaint()
                }
            } else {
                // 외부 링크는 브라우저로
                try { Desktop.getDesktop().browse(URI(hit)) }
                catch (ex: Exception) { /* 열기 실패는 조용히 무시 */ }
            }
            // A link click never falls through to advancing, even when it matched no slide.
            return
        }
        val media = SlideView.slideShowMediaAt(order, pos, canvas, revealed, view, e.x, e.y)
        if (media != null) { MediaPlayer.play(media, canvas); return }   // 미디어는 재생, 넘기지 않음
        // Only a non-right click with no link or media under it gets here and advances.
        SlideView.slideShowNext(timer, trans, appear, appearing, order, pos, revealed, previewOnly, prevImg, canvas,
            view, win, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, nextRef)
    }
}
