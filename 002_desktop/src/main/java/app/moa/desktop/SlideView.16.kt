/*
 * Shows one slide for editing. Two JTextPanes for the title and body sit in place over a painted
 * slide, which is scaled from 720×405 pt slide coordinates to the screen. The view also paints the
 * prompts, dashed frames and bullet or number marks itself. QuickBar builds popup menus whose
 * items call the view's fmt methods or the onNew, onSave and onSaveAs callbacks. Thumb paints a
 * small preview of one slide. Stage.doLayout must set sc, ox and oy and place the panes before
 * paintComponent, which reads those values and the panes' positions.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Ellipse2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextPane

class SlideView : DocView {
    /**
     * Zero-based position of the current slide; painting passes index + 1 as the slide number.
     */
    var index = 0
    /**
     * 0 means fit to window; any other value is a zoom percentage, used in Stage.doLayout.
     */
    private var zoomPct = 0

    private val root = JPanel(BorderLayout())

    // 편집 — 제목·본문은 그 자리(인라인)에서 친다.
    internal val titleArea = JTextPane(); private val bodyArea = JTextPane()

    // 골라 둔 상자들
    internal val sel: ArrayList<SBox> = ArrayList()
    /**
     * Stage.doLayout stretches this layer over the whole stage.
     */
    internal val hitLayer = HitLayer()

    /**
     * These callbacks are null-checked with ?.invoke, so a menu item does nothing while its
     * callback is unset.
     */
    var onNew: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    var onSaveAs: (() -> Unit)? = null

    inner class QuickBar : JPanel(FlowLayout(FlowLayout.LEFT, 6, 5)) {

        // 글꼴 — 목록의 각 이름은 그 글꼴로 미리 보인다.
        private fun fontB(view: SlideView, b: DropButton) {
            val pop = MPopup()
            // With no look or no font, the check mark falls on 함초롬바탕, and choosing that name
            // passes null rather than the name to fmtFont.
            val cur = view.currentLook()?.font ?: "함초롬바탕"
            pop.addHeader("자주 쓰는 글꼴")
            for (n in FontList.common()) pop.addItem(n, FontList.preview(n), n == cur) { view.fmtFont(if (n == "함초롬바탕") null else n) }
            pop.addSep()
            pop.addItem("모든 글꼴…") { FontList.chooser(view.root, cur) { n -> view.fmtFont(if (n == "함초롬바탕") null else n) } }
            // The popup opens 4 px below the button.
            pop.show(b, 0, b.height + 4)
        }

        // 누르면 그 메뉴를 펼친다.
        private fun newMenuItems(view: SlideView, m: MPopup) {
            m.addItem("새 발표") { view.onNew?.invoke() }
            m.addItem("새 슬라이드", null, false, "Ctrl+M") { view.addSlide() }
        }
        private fun newMenu(view: SlideView, ref: JComponent) = popupOf(ref) { newMenuItems(view, this) }

        private fun saveMenuItems(view: SlideView, m: MPopup) {
            m.addItem("저장", null, false, "Ctrl+S") { view.onSave?.invoke() }
            m.addItem("다른 이름으로 저장…") { view.onSaveAs?.invoke() }
        }
        private fun saveMenu(view: SlideView, ref: JComponent) = popupOf(ref) { saveMenuItems(view, this) }

        // 글머리표 메뉴
        private fun bulletMenuItems(view: SlideView, m: MPopup) {
            m.addHeader("글머리표")
            // The bullet and number menus share fmtList and currentLook().list, so their codes
            // must not overlap: bullets use 1, 3, 4, 5 and 6, numbers use 2, 7 and 8, and 0 clears
            // both.
            val ks = listOf(1 to "•  점", 3 to "○  빈 원", 4 to "■  네모", 5 to "✓  체크", 6 to "➤  화살표", 0 to "없음")
            for ((k, t) in ks) m.addItem(t, null, view.currentLook()?.list == k) { view.fmtList(k) }
        }
        private fun bulletMenu(view: SlideView, ref: JComponent) = popupOf(ref) { bulletMenuItems(view, this) }

        // 문단 번호 메뉴
        private fun numberMenuItems(view: SlideView, m: MPopup) {
            m.addHeader("문단 번호")
            val ks = listOf(2 to "1.  2.  3.", 7 to "가.  나.  다.", 8 to "①  ②  ③", 0 to "없음")
            for ((k, t) in ks) m.addItem(t, null, view.currentLook()?.list == k) { view.fmtList(k) }
        }
        private fun numberMenu(view: SlideView, ref: JComponent) = popupOf(ref) { numberMenuItems(view, this) }

        /** 글자색 — 고른 색을 적용한다. */
        private fun colorChosen(view: SlideView, c: Color?) { view.fmtColor(c) }

        private fun sizeMenuItems(view: SlideView, m: MPopup) {
            m.addHeader("글자 크기(pt)")
            for (s in listOf(8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 40, 44, 48, 54, 60, 72, 96)) {
                // The check compares floats exactly, so a current size of 10.5 pt marks no entry.
                m.addItem("$s", null, view.currentLook()?.size == s.toFloat()) { view.fmtSize(s.toFloat()) }
            }
        }
    }

    // 슬라이드·마스터·현재 위치를 담은 스냅샷.
    private class Snap(val slides: List<Slide>, val master: Slide, val index: Int)

    /** 스테이지. 그림은 SlidePainter가, 글자는 정확한 자리에 놓인 JTextPane이 그린다. */
    internal inner class Stage : JPanel(null) {
        var sc = 1f; var ox = 0; var oy = 0       // 화면(px)=좌표(pt)*배율+오프셋
        init { background = Moa.canvas; isFocusable = true }

        override fun doLayout() {
            // In fit mode a 880×500 stage gives min(800/720, 440/405) ≈ 1.086, and the scale never
            // drops below 0.2. At 100 % zoom sc is 96/72 ≈ 1.333, because 72 pt fill 96 px.
            sc = if (zoomPct == 0) minOf((width - 80f) / 720f, (height - 60f) / 405f).coerceAtLeast(.2f)
                 else (zoomPct / 100f) * (96f / 72f)
            val w = (720f * sc).toInt(); val h = (405f * sc).toInt()
            // Centres the slide; with w ≈ 782 on a 880 px stage, ox = 49.
            ox = (width - w) / 2; oy = (height - h) / 2
            hitLayer.setBounds(0, 0, width, height)
            // Panes are re-placed on every layout, so a slide or look change needs a relayout to
            // move them.
            place(titleArea, SlidePainter.titleBox(current), SlidePainter.titleLook(deck, current))
            place(bodyArea, SlidePainter.bodyBox(current), SlidePainter.bodyLook(deck, current))
            placeInline()
        }
        private fun place(a: JTextPane, r: Rectangle, l: Look) {
            // A zero-width box hides its pane; paintComponent skips the same boxes.
            a.isVisible = r.width > 0
            // 번호·글머리표가 차지하는 자리만큼 본문을 들여 쓴다.
            val lf = SlidePainter.fontOf(l)
            // List space is the wider of "00." plus 6 px and 1.1 × the font size; for example, a
            // 20 pt font needs at least 22.
            val lst = if (l.list > 0) kotlin.math.max(a.getFontMetrics(lf).stringWidth("00.") + 6, (l.size * 1.1f).toInt()).toFloat() else 0f
            // Each indent level adds 24 pt.
            val ind = (l.indent * 24f) + lst
            // The pane is raised 2 px and made 4 px taller than the box, and it is never narrower
            // than 20 px.
            a.setBounds(ox + ((r.x + ind) * sc).toInt(), oy + (r.y * sc).toInt() - 2,
                        ((r.width - ind) * sc).toInt().coerceAtLeast(20), (r.height * sc).toInt() + 4)
            a.caretColor = Color(deck.th.accent)
            styleArea(a, l, sc)
        }

        /** 좌표(pt)를 화면(px)으로 바꾼다. */
        fun px(v: Float, o: Int) = o + (v * sc).toInt()

        override fun paintComponent(g0: Graphics) {
            super.paintComponent(g0)
            val g = g0 as Graphics2D; Moa.antialias(g)
            val w = 720f * sc; val h = 405f * sc
            Moa.shadow(g, ox, oy, w, h, 2f, 6, 14)
            // The clip is one pixel larger than the slide so rounding does not cut off its right
            // and bottom edges.
            val gg = g.create(ox, oy, w.toInt() + 1, h.toInt() + 1) as Graphics2D
            val _keep = ArrayList(current.boxes())   // 이 슬라이드의 상자는 모두 숨기고 판만 그린다
            val _hide = _keep.toSet()
            SlidePainter.paint(gg, deck, current, sc, float = false, hide = _hide, slideNo = index + 1)
            gg.dispose()
            // 글이 아직 없는 제목·본문 — 안내를 흐리게 보인다.
            val spots = ArrayList<Triple<JTextPane, Rectangle, String>>()
            spots += Triple(titleArea, SlidePainter.titleBox(current), "제목을 입력하세요")
            spots += Triple(bodyArea, SlidePainter.bodyBox(current),
                if (current.layout == Slide.Layout.CONTENT) "내용을 입력하세요" else "부제목을 입력하세요")
            for ((a0, r, ph) in spots) {
                if (r.width == 0) continue
                val l = if (a0 === titleArea) SlidePainter.titleLook(deck, current) else SlidePainter.bodyLook(deck, current)
                // The prompt shows only while the pane is empty and unfocused, so it vanishes as
                // soon as the caret enters.
                if (a0.text.isEmpty() && !a0.isFocusOwner) {
                    g.font = SlidePainter.fontOf(l.font, l.size * sc, l.bold, l.italic)
                    g.color = Color(Moa.inkFaint.red, Moa.inkFaint.green, Moa.inkFaint.blue, 140)
                    // The +2 offsets the 2 px upward shift from place, so the prompt lines up with
                    // the typed text.
                    g.drawString(tr(ph), a0.x.toFloat(), a0.y + g.fontMetrics.ascent + 2f)
                }
                // 상자 테두리 — 포커스가 있으면 테마 강조색으로 그린다.
                g.color = if (a0.isFocusOwner) Color(deck.th.accent) else Color(0, 0, 0, 30)
                g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(4f, 4f), 0f)
                // The frame sits 4 px outside the box on every side, dashed 4 px on and 4 px off.
                g.drawRect(ox + (r.x * sc).toInt() - 4, oy + (r.y * sc).toInt() - 4, (r.width * sc).toInt() + 8, (r.height * sc).toInt() + 8)
            }
            // 글머리표·번호는 비어 있지 않은 문단마다 그 줄 앞에 그린다.
            val looks = listOf(titleArea to SlidePainter.titleLook(deck, current), bodyArea to SlidePainter.bodyLook(deck, current))
            for ((a, l0) in looks) {
                if (!a.isVisible || l0.list <= 0) continue
                val r = if (a === titleArea) SlidePainter.titleBox(current) else SlidePainter.bodyBox(current)
                val f = SlidePainter.fontOf(l0.font, l0.size * sc, l0.bold, l0.italic)
                g.font = f; val fm = g.getFontMetrics(f)
                // Kind 1 uses the theme accent; other kinds use the look's colour with its top
                // byte masked off.
                g.color = if (l0.list == 1) Color(deck.th.accent) else Color(l0.color and 0xffffff)
                // Marks start at the indent alone, inside the extra list space that place added to
                // the pane's left edge.
                val bx = ox + ((r.x + l0.indent * 24f) * sc).toInt()
                var n = 0
                // Any exception while reading paragraphs or mapping offsets stops the marks for
                // that pane silently.
                try {
                    val root = a.document.defaultRootElement
                    for (li in 0 until root.elementCount) {
                        val el = root.getElement(li)
                        val t = a.document.getText(el.startOffset, el.endOffset - el.startOffset)
                        // Only non-blank paragraphs advance n, so the paragraphs "a", "" and "b"
                        // are numbered 1 and 2.
                        if (t.isBlank()) continue; n++
                        val v = a.modelToView2D(el.startOffset) ?: continue
                        // The baseline is the paragraph's first line bottom minus the descent,
                        // turned into stage coordinates by adding the pane's y.
                        val by = a.y + v.bounds.y + v.bounds.height - fm.descent
                        // The dot diameter is 0.32 × the scaled size and never less than 4; for
                        // example, 20 pt at sc 1 gives 6.4 px.
                        if (l0.list == 1) { val d = maxOf(4f, l0.size * sc * .32f); g.fill(Ellipse2D.Float(bx + 2f, by - fm.ascent / 2f - d / 2 + fm.descent / 3f, d, d)) }
                        else g.drawString(SlidePainter.bullet(l0.list, n), bx.toFloat(), by.toFloat())
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * i is the slide position in deck.slides; sel switches the number colour and border weight.
     */
    private inner class Thumb(val i: Int, val sel: Boolean, private val big: Boolean = false) : JComponent() {
        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D; Moa.antialias(g)
            // An index outside the deck paints nothing.
            val s = deck.slides.getOrNull(i) ?: return
            g.font = Moa.ui(11.5f, sel); g.color = if (sel) Moa.accentDeep else Moa.inkFaint
            g.drawString("${i + 1}", 6, 18)
            // 26 px on the left hold the number and 8 px on the right stay free; the height keeps
            // 405/720, so a 200 px width gives a 166×93 preview.
            val w = width - 34; val h = (w * 405f / 720f).toInt(); val x = 26; val y = 8
            Moa.shadow(g, x, y, w, h, 4f, 3, 8)
            val gg = g.create(x, y, w, h) as Graphics2D
            SlidePainter.paint(gg, deck, s, w / 720f, slideNo = i + 1)
            gg.dispose()
            // Hidden slides get a translucent white veil and a label.
            if (s.hidden) { g.color = Color(255, 255, 255, 150); g.fillRect(x, y, w, h); g.color = Moa.inkSoft; g.font = Moa.ui(11f, true); g.drawString("숨김", x + 6, y + h - 6) }
            // A star marks slides whose transition string is not empty.
            if (s.transition.isNotEmpty()) { g.color = Moa.inkFaint; g.font = Moa.ui(10f); g.drawString("★", 8, 34) }
            g.color = if (sel) Moa.accent else Moa.line; g.stroke = BasicStroke(if (sel) 2.5f else 1f)
            g.drawRect(x, y, w, h)
        }
    }
}
