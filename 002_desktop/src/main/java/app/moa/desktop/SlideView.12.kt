/*
 * Runs a slide show and handles zoom and status for the slide editor. slideShow puts a
 * SlideShowCanvas into a full-screen JWindow and creates shared state holders: the position in the
 * play order, the count of revealed items, transition and appear progress, and the timers. The
 * canvas, the key and mouse listeners, and the presenter frame all receive the same holders, so a
 * change made by any one is visible to the rest. The zoom methods store zoomPct and then
 * re-lay-out the stage. The companion helpers find a caret's line start, bind stage keys and draw
 * miniature slides.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.image.BufferedImage
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextPane
import javax.swing.JWindow
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import kotlin.jvm.internal.Ref

class SlideView(private val deck: Deck) : DocView {

    fun slideShow(
        from: Int,
        previewOnly: Boolean = false,
        presenter: Boolean = false,
        rehearse: Boolean = false,
    ) {
        endInline()
        // Hidden slides are dropped, except the starting one, so a show launched from a hidden
        // slide still shows it. With slides 0..3 and slide 2 hidden, from=2 gives [0,1,2,3] and
        // from=1 gives [0,1,3].
        val order = deck.slides.indices.filterNot { deck.slides[it].hidden && it != from }
        if (order.isEmpty()) return

        val win = JWindow(SwingUtilities.getWindowAncestor(root))
        // pos indexes into order, not deck.slides. If from is missing from order, indexOf returns
        // -1 and the show starts at the first entry.
        val pos = Ref.IntRef().apply { element = order.indexOf(from).coerceAtLeast(0) }
        val revealed = Ref.IntRef()  // 애니메이션 후행장식: 재생된(이번에 보여진) 장식 수
        val prevImg = Ref.ObjectRef<BufferedImage?>()  // 슬라이드 전환 효과용 이전 장면
        // A value of 1f means no slide transition is in progress; the preview path below sets it
        // to 0f to start one.
        val trans = Ref.FloatRef().apply { element = 1f }
        val appearing = Ref.ObjectRef<Any?>()          // 등장 애니메이션 중인 장식 (0→1)
        val appear = Ref.FloatRef().apply { element = 1f }
        val spent = java.util.HashMap<Any, Any>()
        val slideT0 = Ref.LongRef().apply { element = System.currentTimeMillis() }  // 현재 슬라이드 체류 시작
        // Copied once here, so it keeps the show's start time even when slideT0 is later replaced.
        val showT0 = slideT0.element  // 쇼 시작
        val timer = Ref.ObjectRef<Timer?>()
        // The canvas holds the same Ref objects that the listeners and helpers write, so it always
        // paints from the current state.
        val c = SlideShowCanvas(order, pos, this, revealed, prevImg, trans, rehearse, slideT0, showT0, appearing, appear)
        // 발표자 보기 상태
        val pres = Ref.ObjectRef<JFrame?>()
        val presTick = Ref.ObjectRef<Timer?>()
        val advTimer = Ref.ObjectRef<Timer?>()
        // '다음' — 키·클릭·자동 넘김 타이머가 모두 같은 함수를 부른다
        val next = Ref.ObjectRef<() -> Unit>()
        // The lambda is stored after the Ref exists so it can pass next into slideShowNext. Keys,
        // clicks and the auto-advance timer all go through next.element.
        next.element = {
            slideShowNext(timer, trans, appear, appearing, order, pos, revealed, previewOnly, prevImg, c, this, win, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, next)
        }

        c.isFocusable = true
        val keys = SlideShowKeys(pos, revealed, c, timer, presTick, advTimer, win, pres, rehearse, showT0, this, spent, order, slideT0, trans, appearing, prevImg, previewOnly, next, appear)
        c.addKeyListener(keys)
        c.addMouseMotionListener(SlideShowMouseMove(c, order, pos, revealed, this))
        c.addMouseListener(SlideShowMouseClick(c, timer, trans, appearing, revealed, pos, order, prevImg, spent, slideT0, this, advTimer, rehearse, previewOnly, win, next, appear, presTick, pres, showT0))
        c.addMouseMotionListener(SlideShowHover(c, order, pos, revealed, this))

        val windowAncestor = SwingUtilities.getWindowAncestor(root)
        val mainCfg = windowAncestor?.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        // Only in presenter mode: pick the first screen whose bounds differ from the main window's
        // screen. This is null with a single screen.
        val otherCfg = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .let { devs ->
                // 발표자 보기: 본 창과 다른 화면이 있으면 그 화면에 슬라이드쇼를 띄운다
                if (presenter) devs.firstOrNull { it.defaultConfiguration.bounds != mainCfg.bounds }?.defaultConfiguration
                else null
            }
        win.contentPane = c
        // 다른 화면이 없으면 본 창의 화면
        val targetCfg = otherCfg ?: mainCfg
        // The show window covers the whole target screen.
        win.bounds = targetCfg.bounds

        // 발표자 보기 — 현재 슬라이드, 다음 슬라이드, 발표자 노트를 담은 별도 창
        if (presenter) {
            // Start of the presenter clock, separate from showT0.
            val t0 = System.currentTimeMillis()
            val f = JFrame("발표자 보기 — ${file?.name ?: untitled}")
            val curView = JLabel().apply { horizontalAlignment = SwingConstants.CENTER }
            val nextView = JLabel().apply { horizontalAlignment = SwingConstants.CENTER; verticalAlignment = SwingConstants.TOP }
            val noteArea = JTextArea().apply { isEditable = false; lineWrap = true; wrapStyleWord = true; font = Moa.ui(20f); background = Color(0x1E1F24); foreground = Color(0xEDEDED); border = EmptyBorder(12, 14, 12, 14) }
            val clock = JLabel("0:00").apply { font = Moa.ui(28f, true); foreground = Color.WHITE }
            val progLabel = JLabel().apply { font = Moa.ui(16f); foreground = Color(0xBBBBBB) }
            // Both start at -1, a value that pos and revealed never hold, so the first sync always
            // counts as a change.
            val shown = Ref.IntRef().apply { element = -1 }; val shownRev = Ref.IntRef().apply { element = -1 }
            val top = JPanel(BorderLayout()).apply {
                isOpaque = false; border = EmptyBorder(10, 16, 10, 16)
                add(clock, BorderLayout.WEST)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    isOpaque = false
                    add(progLabel)
                    // 이전 슬라이드 버튼
                    add(slideShowBtn(c, t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this@SlideView, progLabel, "◀ 이전") { slideShowBack(timer, trans, appearing, revealed, c, pos, order, prevImg, spent, slideT0, this@SlideView, advTimer, rehearse, previewOnly, win, next) })
                    // 다음 슬라이드 버튼
                    add(slideShowBtn(c, t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this@SlideView, progLabel, "다음 ▶") { slideShowNext(timer, trans, appear, appearing, order, pos, revealed, previewOnly, prevImg, c, this@SlideView, win, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, next) })
                    // The close button calls slideShowClose with the same timers and windows as
                    // the key and window-close paths.
                    add(slideShowBtn(c, t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this@SlideView, progLabel, "끝내기") { slideShowClose(timer, presTick, advTimer, win, pres, rehearse, showT0, this@SlideView, spent, order, pos, slideT0) })
                }, BorderLayout.EAST)
            }
            val right = JPanel(BorderLayout(0, 8)).apply { isOpaque = false
                add(JLabel("다음").apply { foreground = Color(0xBBBBBB); font = Moa.ui(14f) }, BorderLayout.NORTH)
                add(nextView, BorderLayout.CENTER) }
            val mid = JPanel(BorderLayout(14, 0)).apply { isOpaque = false; border = EmptyBorder(0, 16, 0, 16)
                add(curView, BorderLayout.CENTER); add(right, BorderLayout.EAST) }
            // resizeWeight 0.68 gives 68% of any extra height to the slide area and the rest to
            // the notes.
            val split = JSplitPane(JSplitPane.VERTICAL_SPLIT, mid, JScrollPane(noteArea).apply { border = null }).apply {
                resizeWeight = 0.68; border = null; isOpaque = false; dividerSize = 6
            }
            val root = JPanel(BorderLayout()).apply { background = Color(0x111216)
                add(top, BorderLayout.NORTH); add(split, BorderLayout.CENTER) }
            f.contentPane = root
            f.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            // Closing the presenter frame goes through a listener that holds the same show window
            // and timers.
            f.addWindowListener(SlideShowWindowListener(win, timer, presTick, advTimer, pres, rehearse, showT0, this, spent, order, pos, slideT0))
            // 발표자 보기 창에서도 슬라이드쇼와 같은 단축키가 통하게
            f.addKeyListener(keys)
            f.isFocusable = true
            // 다른 화면이 있으면 본 화면을 가득 채우고, 없으면 본 화면의 3/4 크기로 가운데 둔다
            val devB = mainCfg.bounds
            // On a single 1920×1080 screen at 0,0, the frame becomes 1440×810 at (240,135).
            f.bounds = if (otherCfg != null) devB
                       else Rectangle(devB.x + devB.width / 8, devB.y + devB.height / 8, devB.width * 3 / 4, devB.height * 3 / 4)
            f.addComponentListener(SlideShowResize(shown, t0, clock, order, pos, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel))
            pres.element = f
            // The 300 ms tick calls slideShowSync to refresh the presenter frame. Stored in
            // presTick so the close paths can stop it.
            presTick.element = Timer(300) { slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel) }.apply { start() }

            // With one screen, the show window is shown first and the frame is raised above it.
            // The early return skips the focus request, auto-advance arming, rehearsal repaint and
            // preview transition below.
            if (otherCfg == null) {
                win.isVisible = true; f.isVisible = true; f.toFront()
                slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel)
                return
            }
            // With a second screen, only the frame is shown here; the show window is shown on its
            // own screen below.
            f.isVisible = true
            slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel)
        }

        win.isVisible = true
        c.requestFocusInWindow()
        // Arms auto-advance with the same next function the keys and clicks use.
        slideShowArmAdvance(advTimer, rehearse, previewOnly, this, order, pos, win, revealed, next)
        // 리허설: 창이 닫힐 때까지 좌상단 영역을 주기적으로 다시 그린다
        if (rehearse) Timer(500) { if (!win.isDisplayable) (it.source as Timer).stop() else c.repaint(0, 0, 260, 60) }.start()

        // 미리보기: 시작 슬라이드에 전환 효과가 있으면 진입 시 재생
        if (previewOnly) SwingUtilities.invokeLater {
            val s0 = deck.slides[order[pos.element]]
            if (s0.transition.isNotEmpty()) {
                // A blank TYPE_INT_RGB image, black by default, serves as the previous scene.
                // Width and height are at least 1 because BufferedImage rejects zero sizes.
                prevImg.element = BufferedImage(c.width.coerceAtLeast(1), c.height.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
                trans.element = 0f
                // The run lasts 600 ms. At the end, trans returns to 1f and the image is dropped.
                slideShowRun(timer, c, 600, { trans.element = it }) { trans.element = 1f; prevImg.element = null }
            }
        }
    }

    // ── 배율 ──
    private var zoomPct = 0 // 0 = fit-width
    /**
     * Fit-width counts as 100, so the first zoom-in gives 110. Each step adds 10, capped at 300.
     */
    override fun zoomIn() { zoomPct = ((if (zoomPct == 0) 100 else zoomPct) + 10).coerceAtMost(300); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    /**
     * From fit-width the first step gives 90. Each step removes 10, with a floor of 30.
     */
    override fun zoomOut() { zoomPct = ((if (zoomPct == 0) 100 else zoomPct) - 10).coerceAtLeast(30); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    override fun zoomReset() { zoomPct = 100; stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    override fun fitWidth() { zoomPct = 0; stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }

    // ── 하단 상태바 위임 ──
    override val zoomPercent: Int get() = if (zoomPct == 0) 100 else zoomPct
    /**
     * p is stored as given, and 0 selects fit-width. This method does not call onStatus.
     */
    override fun setZoomPercent(p: Int) { zoomPct = p; stage.revalidate(); stage.doLayout(); stage.repaint() }
    /**
     * Master mode shows only the theme. Otherwise: 1-based slide number, count, layout, theme,
     * then optional hidden, modified and imported notes.
     */
    override fun status(): String = if (masterMode) "슬라이드 마스터 편집 중   ·   ${deck.th.label}" else
        "${index + 1} / ${deck.slides.size} 슬라이드   ·   ${current.layout.label}   ·   ${deck.th.label}" +
            (if (current.hidden) "   ·   숨김" else "") +
            (if (dirty) "   ·   고침" else "") +
            (if (deck.imported) "   ·   다른 프로그램에서 만든 발표: 일부 디자인이 다르게 보일 수 있어요" else "")

    /**
     * invokeLater defers the focus request until pending UI events have run.
     */
    fun focus() { SwingUtilities.invokeLater { titleArea.requestFocusInWindow() } }

    companion object {

        /** 텍스트 창에서 캐럿이 있는 줄의 시작 위치 */
        private fun areaLineStart(area: JTextPane): Int {
            // The caret is clamped to the text length. The loop walks back to just after the
            // previous newline: in "ab\ncd" a caret at 4 gives 3, and 0 gives 0.
            val t = area.document.getText(0, area.document.length)
            var i = area.caretPosition.coerceAtMost(t.length)
            while (i > 0 && t[i - 1] != '\n') i--
            return i
        }

        /** stage 키 바인딩 — InputMap+ActionMap 에 등록 */
        private fun stageKey(im: javax.swing.InputMap, am: javax.swing.ActionMap, ks: javax.swing.KeyStroke, n: String, act: () -> Unit) {
            // The name n ties the keystroke in the InputMap to the action in the ActionMap.
            im.put(ks, n); am.put(n, object : javax.swing.AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent) = act() })
        }

        /** 미니 슬라이드를 (x,y) 좌상단에 maxW×maxH 안에 비율 유지로 그린다 */
        private fun paintPageSlideAt(g: java.awt.Graphics2D, owner: SlideView, s: Slide, x: Double, y: Double, maxW: Double, maxH: Double) {
            // The base slide size is 720×405. With maxW 360 and maxH 300, sc is 0.5, so the slide
            // is drawn at 360×202.
            val sc = minOf(maxW / 720f, maxH / 405f).toFloat()
            // Translate and clip go on a copy, so the caller's Graphics keeps its transform and
            // clip.
            val gg = g.create() as java.awt.Graphics2D
            gg.translate(x, y)
            // The extra pixel keeps the right and bottom edges inside the clip.
            gg.clipRect(0, 0, (720f * sc).toInt() + 1, (405f * sc).toInt() + 1)
            // The page number is the slide's 1-based index in deck.slides, with hidden slides
            // counted.
            SlidePainter.paint(gg, owner.deck, s, sc, pageNo = owner.deck.slides.indexOf(s) + 1)
            gg.dispose()
            // 미니 슬라이드 가장자리 표시
            g.color = Color(0xBBBBBB)
            // The border is drawn on the caller's Graphics after the copy is disposed, so it is
            // not clipped.
            g.drawRect(x.toInt(), y.toInt(), (720f * sc).toInt(), (405f * sc).toInt())
        }

    }

}
