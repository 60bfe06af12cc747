/*
 * Slide-deck helpers for hit-testing links during a slideshow, refreshing and driving the
 * presenter window, chaining animation reveals, text and shape formatting, user theme lines, and
 * z-order changes. Presentation state lives in Ref holders (pos, revealed, shown, shownRev,
 * timers) that the canvas, presenter buttons and timers all share and mutate. slideShowSync
 * compares shown and shownRev against pos and revealed to decide when to redraw. Formatting
 * helpers write straight into TStyle or SShape, clamp sizes, and store colors as 24-bit RGB, with
 * -1 meaning none or default.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.event.ActionEvent
import java.util.HashMap
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.Timer
import kotlin.collections.IndexedValue
import kotlin.jvm.internal.Ref

/**
 * Wraps one Deck; every helper reads deck.slides, deck.master or deck.th rather than keeping its
 * own copy.
 */
class SlideView(private val deck: Deck) : DocView {

    // ── 발표 ──────────────────────────────────────────────────────────────────

    /** 발표 화면 좌표 (px, py) 아래에서 보이는 링크 도형 중 맨 위 것의 링크 */
    fun slideShowLinkAt(order: List<Int>, pos: Ref.IntRef, c: JComponent, revealed: Ref.IntRef,
                        px: Int, py: Int): String? {
        val i = order[pos.element]
        // Fits the 720x405 logical slide into the component at a fixed aspect ratio. A 1440x1000
        // component gives sc = min(2, 2.469) = 2, x0 = 0 and y0 = (1000-810)/2 = 95, so the slide
        // is letterboxed.
        val sc = minOf(c.width / 720f, c.height / 405f)
        val x0 = (c.width - 720f * sc) / 2
        val y0 = (c.height - 405f * sc) / 2
        // Maps the screen pixel back to slide units; with x0 = 0 and sc = 2, px = 100 becomes x =
        // 50.
        val x = (px - x0) / sc
        val y = (py - y0) / sc
        val hidden = slideShowHideAt(i, revealed.element)
        // Master shapes follow slide shapes in the list, and lastOrNull takes the final match, so
        // the later entry counts as topmost. Shapes whose animation has not been revealed yet are
        // skipped.
        val shape = (deck.slides[i].shapes + deck.master.shapes)
            .lastOrNull { it.link.isNotEmpty() && it !in hidden && it.bounds().contains(x, y) }
        return shape?.link
    }

    /** 슬라이드 i 미리보기 (범위 밖이거나 너무 좁으면 null) */
    private fun slideShowImg(i: Int, w: Int): Icon? {
        // An index outside the deck returns null, which gives the label no icon. A width under 40
        // px also returns null.
        if (i in 0 until deck.slides.size && w >= 40) {
            return ImageIcon(SlidePainter.image(deck, deck.slides[i], w))
        }
        return null
    }

    /** 발표자 창 갱신: 경과 시간, 현재/다음 슬라이드, 노트, 쪽수 */
    fun slideShowSync(t0: Long, clock: JLabel, order: List<Int>, pos: Ref.IntRef, shown: Ref.IntRef,
                      revealed: Ref.IntRef, shownRev: Ref.IntRef, curL: JLabel, f: JFrame, nextL: JLabel,
                      notes: JTextArea, count: JLabel) {
        // Elapsed whole seconds since t0; 125 s prints as "2:05".
        val el = (System.currentTimeMillis() - t0) / 1000
        clock.text = "%d:%02d".format(el / 60, el % 60)
        val i = order[pos.element]
        // Images, notes and the page count are rebuilt only when the slide or its reveal count
        // changed, so repeated calls otherwise update just the clock.
        if (i != shown.element || revealed.element != shownRev.element) {
            shown.element = i
            shownRev.element = revealed.element
            // The current preview is 58% of the frame width, at least 200 px; the next preview is
            // 32%, at least 120 px.
            curL.icon = slideShowImg(i, (f.width * 0.58).toInt().coerceAtLeast(200))
            nextL.icon = order.getOrNull(pos.element + 1)?.let {
                slideShowImg(it, (f.width * 0.32).toInt().coerceAtLeast(120))
            }
            // Text appears only at the final position; null clears it, so the icon alone shows on
            // other slides.
            nextL.text = if (pos.element + 1 >= order.size) "마지막 슬라이드" else null
            notes.text = deck.slides[i].notes.ifBlank { "(메모 없음)" }
            // Moves the caret to 0 so the notes view starts at the top for each slide.
            notes.caretPosition = 0
            // Shows a 1-based position within the play order, which may differ from slide indices.
            count.text = "${pos.element + 1} / ${order.size}"
        }
    }

    /** 발표자 창 버튼: 누르면 동작 후 다시 그리고 동기화 */
    private fun slideShowBtn(c: JComponent, t0: Long, clock: JLabel, order: List<Int>, pos: Ref.IntRef,
                             shown: Ref.IntRef, revealed: Ref.IntRef, shownRev: Ref.IntRef, curL: JLabel,
                             f: JFrame, nextL: JLabel, notes: JTextArea, count: JLabel,
                             t: String, a: () -> Unit): JButton =
        JButton(t).apply {
            font = Moa.ui(14f)
            // Clicking does not take keyboard focus from other components.
            isFocusable = false
            addActionListener {
                // Runs the action first, so the repaint and sync see the new pos and revealed
                // values.
                a()
                c.repaint()
                slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curL, f, nextL, notes, count)
            }
        }

    private fun slideShowSetTrans(trans: Ref.FloatRef, value: Float) {
        trans.element = value
    }

    private fun slideShowAnimsOrderKey(it: IndexedValue<SBox>): Comparable<*> {
        val o = AnimSpec.parse(it.value.anim).order
        // Order 0 means unspecified and maps to Int.MAX_VALUE, so these sort after numbered ones;
        // the index key then keeps list order among equals.
        return if (o == 0) Int.MAX_VALUE else o
    }

    private fun slideShowAnimsIndexKey(it: IndexedValue<SBox>): Comparable<*> = it.index

    /** 자동 넘김 타이머: 남은 애니메이션을 모두 드러내고 다음으로 */
    private fun slideShowArmAdvanceFire(win: JWindow, revealed: Ref.IntRef, order: List<Int>, pos: Ref.IntRef,
                                        nextRef: Ref.ObjectRef<() -> Unit>, e: ActionEvent) {
        (e.source as Timer).stop()
        // If the show window is already gone, nothing advances.
        if (win.isDisplayable) {
            // Marks every animation on the current slide as revealed before nextRef moves on, so
            // no shape stays hidden.
            revealed.element = slideShowAnimsOf(order[pos.element]).size
            nextRef.element()
        }
    }

    /** 도형 하나 드러내기: 'appear'는 즉시, 그 밖은 페이드 후 다음 단계 */
    private fun slideShowNextReveal(sp: AnimSpec, c: JComponent, appearing: Ref.ObjectRef<SBox?>, b: SBox,
                                    appear: Ref.FloatRef, nextAuto: AnimSpec?, win: JWindow,
                                    timer: Ref.ObjectRef<Timer?>, trans: Ref.FloatRef, order: List<Int>,
                                    pos: Ref.IntRef, revealed: Ref.IntRef, previewOnly: Boolean,
                                    prevImg: Ref.ObjectRef<*>, presTick: Ref.ObjectRef<*>,
                                    advTimer: Ref.ObjectRef<*>, pres: Ref.ObjectRef<*>, rehearse: Boolean,
                                    showT0: Long, spent: HashMap<*, *>, slideT0: Ref.LongRef,
                                    nextRef: Ref.ObjectRef<() -> Unit>) {
        // 'appear' has no fade: it repaints and continues the chain at once.
        if (sp.effect == "appear") {
            c.repaint()
            slideShowNextChain(nextAuto, win, timer, trans, appear, appearing, order, pos, revealed,
                previewOnly, prevImg, c, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, nextRef)
        } else {
            // b is drawn as the fading shape while appear rises from 0. The fade takes 700 ms for
            // emphasis effects and 450 ms otherwise, and it ends by clearing appearing and setting
            // full opacity.
            appearing.element = b
            appear.element = 0f
            slideShowRun(timer, c, if (sp.emph) 700 else 450, { appear.element = it }) {
                appearing.element = null
                appear.element = 1f
                slideShowNextChain(nextAuto, win, timer, trans, appear, appearing, order, pos, revealed,
                    previewOnly, prevImg, c, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, nextRef)
            }
        }
    }

    private fun slideShowNextSetTrans(trans: Ref.FloatRef, value: Float) {
        trans.element = value
    }

    // ── 글꼴 서식: 선택 글자(TStyle)와 도형(SShape) 각각 ─────────────────────────

    private fun fmtFontStyle(n: String, t: TStyle, look: Look) {
        t.font = n
    }

    private fun fmtFontShape(n: String, shape: SShape) {
        shape.fontName = n
    }

    private fun fmtSizeStyle(v: Float, t: TStyle, look: Look) {
        // Character sizes are clamped to 4..200.
        t.size = v.coerceIn(4f, 200f)
    }

    private fun fmtSizeShape(v: Float, shape: SShape) {
        shape.fontSize = v.coerceIn(4f, 200f)
    }

    private fun fmtGrowStyle(d: Float, t: TStyle, l: Look) {
        // Grows from the effective size in Look, not t.size, which may be unset; a look size of 12
        // with d = 2 gives 14.
        t.size = (l.size + d).coerceIn(4f, 200f)
    }

    private fun fmtGrowShape(d: Float, shape: SShape) {
        shape.fontSize = (shape.fontSize + d).coerceIn(4f, 200f)
    }

    private fun fmtBoldStyle(on: Boolean, t: TStyle, look: Look) {
        t.bold = on
    }

    private fun fmtBoldShape(on: Boolean, shape: SShape) {
        shape.bold = on
    }

    private fun fmtItalicStyle(on: Boolean, t: TStyle, look: Look) {
        t.italic = on
    }

    private fun fmtItalicShape(on: Boolean, shape: SShape) {
        shape.italic = on
    }

    private fun fmtUnderlineStyle(on: Boolean, t: TStyle, look: Look) {
        t.underline = on
    }

    private fun fmtUnderlineShape(on: Boolean, shape: SShape) {
        shape.underline = on
    }

    private fun fmtStrikeStyle(on: Boolean, t: TStyle, look: Look) {
        t.strike = on
    }

    private fun fmtStrikeShape(on: Boolean, shape: SShape) {
        shape.strike = on
    }

    private fun fmtShadowStyle(on: Boolean, t: TStyle, look: Look) {
        t.shadow = on
    }

    private fun fmtShadowShape(on: Boolean, shape: SShape) {
        shape.shadow = on
    }

    // null = 기본색(-1)
    private fun fmtColorStyle(c: Color?, t: TStyle, look: Look) {
        // -1 means default color; the mask drops alpha.
        t.color = if (c != null) c.rgb and 0xffffff else -1
    }

    // null = 테마 글자색
    private fun fmtColorShape(c: Color?, shape: SShape) {
        // Null stores the theme ink color explicitly instead of a -1 marker.
        shape.textColor = (c ?: Color(deck.th.ink)).rgb and 0xffffff
    }

    private fun fmtAlignStyle(a: Int, t: TStyle, look: Look) {
        t.align = a
    }

    private fun fmtAlignShape(a: Int, shape: SShape) {
        shape.align = a
    }

    private fun fmtListStyle(k: Int, t: TStyle, look: Look) {
        t.list = k
    }

    private fun fmtListShape(k: Int, shape: SShape) {
        shape.list = k
    }

    private fun fmtIndentStyle(d: Int, t: TStyle, look: Look) {
        // Indent steps are relative and stay within 0..6; at 6, +1 keeps 6.
        t.indent = (t.indent + d).coerceIn(0, 6)
    }

    private fun fmtIndentShape(d: Int, shape: SShape) {
        shape.indent = (shape.indent + d).coerceIn(0, 6)
    }

    // ── 사용자 테마: "이름|RRGGBB,RRGGBB,..." 한 줄 ────────────────────────────

    private fun saveUserThemeLine(pair: Pair<String, IntArray>): CharSequence {
        val (k, c) = pair
        // Each color becomes six upper-case hex digits with alpha masked off; ("Sea", [0x12AB34])
        // gives "Sea|12AB34".
        return k + "|" + c.joinToString(",") { "%06X".format(it and 0xffffff) }
    }

    private fun deleteUserThemeLine(pair: Pair<String, IntArray>): CharSequence {
        // Produces the same line format as saveUserThemeLine.
        val (k, c) = pair
        return k + "|" + c.joinToString(",") { "%06X".format(it and 0xffffff) }
    }

    // ── 도형 순서 ─────────────────────────────────────────────────────────────

    private fun moveToFront(l: MutableList<SBox>, b: SBox) {
        // Removing and then appending puts b last, which counts as topmost in the same way
        // slideShowLinkAt's lastOrNull treats it.
        l.remove(b)
        l.add(b)
    }

    private fun moveToBack(l: MutableList<SBox>, b: SBox) {
        l.remove(b)
        l.add(0, b)
    }

    private fun moveForward(l: MutableList<SBox>, b: SBox) {
        val i = l.indexOf(b)
        // A shape that is already last stays where it is.
        if (i < l.size - 1) {
            l.removeAt(i)
            l.add(i + 1, b)
        }
    }

    private fun moveBackward(l: MutableList<SBox>, b: SBox) {
        val i = l.indexOf(b)
        // A shape at index 0 stays where it is.
        if (i > 0) {
            l.removeAt(i)
            l.add(i - 1, b)
        }
    }

    // ── 도형 서식 ─────────────────────────────────────────────────────────────

    // null = 채우기 없음(-1)
    private fun applyFill(c: Color?, shape: SShape) {
        shape.fill = if (c != null) c.rgb and 0xffffff else -1
    }

    // null = 선 없음(-1)
    private fun applyLine(c: Color?, shape: SShape) {
        shape.line = if (c != null) c.rgb and 0xffffff else -1
    }

    // null = 테마 글자색
    private fun applyTextColor(c: Color?, shape: SShape) {
        shape.textColor = (c ?: Color(deck.th.ink)).rgb and 0xffffff
    }

    private fun applyFontBigger(d: Float, shape: SShape) {
        // Shape font sizes use a narrower 6..120 range than the 4..200 used by the fmt helpers.
        shape.fontSize = (shape.fontSize + d).coerceIn(6f, 120f)
    }

    private fun applyFontSize(v: Float, shape: SShape) {
        shape.fontSize = v.coerceIn(6f, 120f)
    }

    private fun applyBold(on: Boolean, shape: SShape) {
        shape.bold = on
    }

    private fun applyAlign(a: Int, shape: SShape) {
        shape.align = a
    }

    // ── 애니메이션 탭: 순서 0(미지정)은 맨 뒤, 같으면 원래 위치 순 ────────────────

    private fun animPaneOrderKey(it: IndexedValue<SBox>): Comparable<*> {
        val o = AnimSpec.parse(it.value.anim).order
        // Same ordering rule as the slideshow keys, so the pane lists shapes in the order they
        // reveal.
        return if (o == 0) Int.MAX_VALUE else o
    }

    private fun animPaneIndexKey(it: IndexedValue<SBox>): Comparable<*> = it.index
}
