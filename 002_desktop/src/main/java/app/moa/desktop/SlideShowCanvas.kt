/*
 * Paints the current slide of a show, letterboxed onto black, reading the shared position, reveal
 * count and animation state held in Ref holders that other handlers update. Each paint renders the
 * slide into an offscreen image first. While a previous image exists and transition progress is
 * below 1, that image is blended with the new one in the style named by the slide's transition. In
 * rehearsal mode a timer box is drawn on top. snapshot uses the same geometry, without transition
 * or running animation.
 */
package app.moa.desktop

import app.moa.desktop.SlideView.Companion.slideShowHideAt
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage

import javax.swing.JComponent

import kotlin.jvm.internal.Ref

/**
 * 슬라이드 쇼 그리기 캔버스. 전환 중에는 직전 결과를 함께 그리며 섞는다.
 */
class SlideShowCanvas(
    private val order: List<Int>,
    private val pos: Ref.IntRef,
    private val slideView: SlideView,
    private val revealed: Ref.IntRef,
    private val prevImg: Ref.ObjectRef<BufferedImage?>,
    private val trans: Ref.FloatRef,
    private val rehearse: Boolean,
    private val slideT0: Ref.LongRef,
    private val showT0: Long,
    private val appearing: Ref.ObjectRef<SBox?>,
    private val appear: Ref.FloatRef,
) : JComponent() {
    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        g.color = Color.BLACK; g.fillRect(0, 0, width, height)
        // pos indexes the play order and order maps it to the deck's slide index i; i + 1 is
        // passed to the painter as animIx.
        val i = order[pos.element]
        val s = slideView.deck.slides[i]
        // Fits the 720×405 slide into the component. For 1440×900: sc = min(2, 2.22) = 2, w =
        // 1441, h = 811, x0 = 0, y0 = (900 - 810) / 2 = 45.
        val sc = minOf(width / Deck.W, height / Deck.H)
        val x0 = ((width - 720 * sc) / 2).toInt()
        val y0 = ((height - 405 * sc) / 2).toInt()
        val w = (720 * sc).toInt() + 1; val h = (405 * sc).toInt() + 1

        // 퇴장 애니메이션 중인 도형은 사라지는 동안 그려지도록 숨김 목록에서 뺀다.
        val baseHide = slideShowHideAt(slideView, i, revealed.element)
        val hideNow = appearing.element?.let { b ->
            if (AnimSpec.parse(b.anim).exit) baseHide - b else baseHide
        } ?: baseHide
        val cur = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val gg = cur.createGraphics()
        SlidePainter.paint(gg,
            d = slideView.deck, s = s, scale = sc, hide = hideNow,
            animBox = appearing.element, animT = appear.element, animIx = i + 1,
        )
        gg.dispose()
        val pi = prevImg.element
        // Blends only while a previous image exists and progress t is below 1. Otherwise the
        // current image is drawn plainly.
        if (pi != null && trans.element < 1f) {
            val t = trans.element
            when (s.transition) {
                "circle" -> {
                    // 원이 퍼지며 새 슬라이드가 드러난다.
                    g.drawImage(pi, x0, y0, null)
                    // The radius grows to half the diagonal, so it reaches every corner at t = 1.
                    // For 1441×811 that is about 827.
                    val r = (kotlin.math.hypot(w.toDouble(), h.toDouble()) / 2 * t).toFloat()
                    val cx = x0 + w / 2f; val cy = y0 + h / 2f
                    val g2 = g.create() as Graphics2D
                    g2.clip(Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2))
                    g2.drawImage(cur, x0, y0, null); g2.dispose()
                }
                "uncover" -> { // 이전 슬라이드가 아래로 내려가며 새 슬라이드가 드러난다.
                    g.drawImage(cur, x0, y0, null)
                    g.drawImage(pi, x0, y0 + (h * t).toInt(), null)
                }
                "push" -> { // 이전 슬라이드가 밀려 나가고 새 슬라이드가 들어온다.
                    g.drawImage(pi, x0 - (w * t).toInt(), y0, null)
                    g.drawImage(cur, x0 + w - (w * t).toInt(), y0, null)
                }
                "wipe" -> { // 왼쪽에서 새 슬라이드가 닦인다.
                    g.drawImage(pi, x0, y0, null)
                    // The clip width w*t grows from the left edge. coerceAtLeast(1) keeps the
                    // region at least one pixel wide at t = 0.
                    val g2 = g.create(x0, y0, (w * t).toInt().coerceAtLeast(1), h) as Graphics2D
                    g2.drawImage(cur, 0, 0, null); g2.dispose()
                }
                "zoom" -> { // 새 슬라이드가 중심에서 커지며 나타난다.
                    g.drawImage(pi, x0, y0, null)
                    // The size grows from 30% to 100% of the slide while opacity rises with t,
                    // always centred on the slide area.
                    val zw = (w * (0.3f + 0.7f * t)).toInt().coerceAtLeast(1)
                    val zh = (h * (0.3f + 0.7f * t)).toInt().coerceAtLeast(1)
                    val g2 = g.create() as Graphics2D
                    g2.composite = AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, t.coerceIn(0f, 1f))
                    g2.drawImage(cur, x0 + (w - zw) / 2, y0 + (h - zh) / 2, zw, zh, null)
                    g2.dispose()
                }
                "cover" -> { // 새 슬라이드가 아래에서 올라와 덮는다.
                    g.drawImage(pi, x0, y0, null)
                    g.drawImage(cur, x0, y0 + h - (h * t).toInt(), null)
                }
                "split" -> { // 안쪽에서 바깥쪽으로 새 슬라이드가 열린다.
                    g.drawImage(pi, x0, y0, null)
                    // cw is half the open width. With w = 1441 and t = 0.5, cw = 360, so the
                    // region spans x0+360 to x0+1080, and cur is shifted by -(720-360) to stay
                    // aligned with x0.
                    val cw = (w * t / 2).toInt().coerceAtLeast(1)
                    val g2 = g.create(x0 + w / 2 - cw, y0, cw * 2, h) as Graphics2D
                    g2.drawImage(cur, -(w / 2 - cw), 0, null); g2.dispose()
                }
                else -> { // fade (기본)
                    g.drawImage(pi, x0, y0, null)
                    val g2 = g.create() as Graphics2D
                    g2.composite = AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, t.coerceIn(0f, 1f))
                    g2.drawImage(cur, x0, y0, null)
                    g2.dispose()
                }
            }
        } else {
            g.drawImage(cur, x0, y0, null)
        }
        // 리허설: 은은한 타이머.
        if (rehearse) {
            val now = System.currentTimeMillis()
            // Whole seconds since this slide began and since the show began, printed as m:ss. For
            // example, 125 s is shown as 2:05.
            val e1 = (now - slideT0.element) / 1000
            val e2 = (now - showT0) / 1000
            g.color = Color(0, 0, 0, 170)
            g.fillRoundRect(12, 12, 230, 34, 10, 10)
            g.color = Color.WHITE
            g.font = Moa.ui(15f, true)
            g.drawString(String.format("예행 연습  이 슬라이드 %d:%02d · 전체 %d:%02d",
                e1 / 60, e1 % 60, e2 / 60, e2 % 60), 22, 35)
        }
    }

    /** 현재 슬라이드를 이미지로 스냅샷한다. */
    fun snapshot(): BufferedImage? {
        // Returns null until the component has a width. Otherwise it draws with the paintComponent
        // scaling, hiding shapes only by reveal count.
        if (width <= 0) return null
        val i = order[pos.element]
        val sc = minOf(width / Deck.W, height / Deck.H)
        val w = (720 * sc).toInt() + 1; val h = (405 * sc).toInt() + 1
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val gg = img.createGraphics()
        SlidePainter.paint(gg, d = slideView.deck, s = slideView.deck.slides[i],
            scale = sc, hide = slideShowHideAt(slideView, i, revealed.element), animIx = i + 1)
        gg.dispose()
        return img
    }
}
