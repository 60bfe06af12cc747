/*
 * Runs a full-screen slide show of an EditorView's pages and sends the editor to the last shown
 * page on exit. Persisted settings in Preferences choose the transition effect, background,
 * auto-advance interval and start page, and each run reads them once. Inside run, local state
 * (page, prev, t, dir) is shared by the painting component, the navigation functions and three
 * Swing timers. Key, mouse and wheel input all go through go(), which sets up a transition that
 * the anim timer drives from t=0 to t=1 while the view repaints.
 */
package app.moa.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Window
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.util.prefs.Preferences

import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.swing.Timer

/** 프레젠테이션(풀스크린 슬라이드): 페이지 넘김 전환 효과 + 자동 넘김 + 에디터 페이지와 동기화. */
object Presenter {

    /**
     * Index positions matter: paintComponent treats 0 as no transition, 1 as cross-fade, 2 as
     * slide and any other value as wipe.
     */
    val EFFECTS = listOf("없음", "서서히", "밀어내기", "닦아내기")
    /**
     * Each pair is a display label and the fill colour used for the frame and the slide margins.
     */
    val BACKGROUNDS = listOf("검정" to Color(0x000000), "짙은 남색" to Color(0x0E1A3A),
        "회색" to Color(0x3A3D44), "흰색" to Color(0xFFFFFF))

    /**
     * All settings share this one user-level Preferences node, so they persist between sessions.
     */
    private fun pref() = Preferences.userRoot().node("moa/present")

    /**
     * Stored values are clamped on read, so an out-of-range stored index still yields a valid
     * effect.
     */
    var effect: Int
        get() = pref().getInt("effect", 1).coerceIn(0, EFFECTS.size - 1)
        set(v) = pref().putInt("effect", v)

    /** 배경색 인덱스. */
    var background: Int
        get() = pref().getInt("bg", 0).coerceIn(0, BACKGROUNDS.size - 1)
        set(v) = pref().putInt("bg", v)

    /** 자동 넘김 간격(초). 0이면 수동. */
    var autoSeconds: Int
        get() = pref().getInt("auto", 0).coerceIn(0, 600)
        set(v) = pref().putInt("auto", v)

    /** 현재 페이지부터 시작 여부. */
    var fromCurrent: Boolean
        get() = pref().getBoolean("cur", false)
        set(v) = pref().putBoolean("cur", v)

    /**
     * Does nothing when the editor has no pages; otherwise it opens an undecorated frame on the
     * owner's screen, or on the default screen when owner is null.
     */
    fun run(ed: EditorView, owner: Window?) {
        val n = ed.pageCount
        if (n <= 0) return
        val gc = (owner?.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration)
        val bounds = gc.bounds
        val bg = BACKGROUNDS[background].second
        val fx = effect
        // An access-ordered LinkedHashMap holds at most 6 rendered pages and evicts the least
        // recently used one, which bounds memory for long documents.
        val cache = object : LinkedHashMap<Int, java.awt.image.BufferedImage>(8, 0.75f, true) {
            override fun removeEldestEntry(e: MutableMap.MutableEntry<Int, java.awt.image.BufferedImage>) = size > 6
        }

        // currentPage is treated as 1-based and converted to a 0-based index clamped into the
        // valid range.
        var page = if (fromCurrent) (ed.currentPage - 1).coerceIn(0, n - 1) else 0
        var prev: java.awt.image.BufferedImage? = null
        var t = 1f               // 전환 진행(0→1)
        var dir = 1              // 진행 방향(+1 다음, -1 이전)
        var hint = true

        val frame = JFrame(tr("프레젠테이션")).apply {
            isUndecorated = true; this.bounds = bounds; background = bg
        }
        // Returns null for index n (the end screen) and any other out-of-range index; otherwise it
        // renders at 144 once and then reuses the cached image.
        fun img(i: Int): java.awt.image.BufferedImage? {
            if (i !in 0 until n) return null
            return cache.getOrPut(i) { ed.pageImage(i, 144f) }
        }
        // Declared lateinit because close and go capture these timers before they are created
        // further down; neither function runs before both are assigned.
        lateinit var anim: Timer
        lateinit var auto: Timer
        val view = object : JComponent() {
            // 슬라이드를 화면 비율 유지하며 중앙 배치.
            fun fit(im: java.awt.image.BufferedImage): Rectangle {
                // Uses the smaller scale so the whole slide fits; e.g. a 1000x1414 image in a
                // 1920x1080 view gives sc≈0.764, w=763, h=1080 and x=578.
                val sc = minOf(width.toFloat() / im.width, height.toFloat() / im.height)
                val w = (im.width * sc).toInt(); val h = (im.height * sc).toInt()
                return Rectangle((width - w) / 2, (height - h) / 2, w, h)
            }
            private fun draw(g: Graphics2D, im: java.awt.image.BufferedImage?, dx: Int = 0, alpha: Float = 1f) {
                im ?: return
                val r = fit(im)
                val old = g.composite
                // The composite is replaced only for partial alpha and is always restored
                // afterwards, so later drawing is unaffected.
                if (alpha < 1f) g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
                g.drawImage(im, r.x + dx, r.y, r.width, r.height, null)
                g.composite = old
            }
            override fun paintComponent(g0: Graphics) {
                val g = g0 as Graphics2D
                g.color = bg; g.fillRect(0, 0, width, height)
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                val cur = img(page)
                val p = prev
                // Draws the current page alone when the transition is done, there is no previous
                // image, or the effect is none.
                if (t >= 1f || p == null || fx == 0) {
                    draw(g, cur)
                } else when (fx) {
                    1 -> { // 서서히
                        draw(g, p, alpha = 1f - t)
                        draw(g, cur, alpha = t)
                    }
                    2 -> { // 밀어내기
                        // The old page moves out by t*width in the opposite direction to travel
                        // while the new one enters from a full width away.
                        draw(g, p, dx = (-dir * t * width).toInt())
                        draw(g, cur, dx = (dir * (1f - t) * width).toInt())
                    }
                    else -> { // 닦아내기
                        draw(g, p)
                        val old = g.clip
                        // Moving forward, the revealed strip grows from the left edge; moving
                        // backward, it starts at (1-t)*width and grows toward the left.
                        val x = if (dir > 0) 0 else ((1f - t) * width).toInt()
                        // The +1 covers the pixel lost when t*width is truncated, so no gap is
                        // left at t=1.
                        g.clipRect(x, 0, (t * width).toInt() + 1, height)
                        draw(g, cur)
                        g.clip = old
                    }
                }
                if (cur == null) {
                    // A channel sum above 380 marks a light background and picks dark text; black
                    // (sum 0) gets light grey and white (765) gets dark grey.
                    g.color = if (bg.red + bg.green + bg.blue > 380) Color(0x444444) else Color(0xBBBBBB)
                    g.font = Moa.ui(20f)
                    val s = tr("프레젠테이션이 끝났어요 — 누르면 나갑니다")
                    g.drawString(s, (width - g.fontMetrics.stringWidth(s)) / 2, height / 2)
                }
                if (hint) {   // 시작 시 컨트롤 안내(잠깐 표시 후 사라짐)
                    g.font = Moa.ui(13f, true).deriveFont(Font.PLAIN)
                    val s = tr("다음: → · 스페이스 · 누르기   이전: ← · 오른쪽 단추   끝내기: Esc") +
                        "   ${page + 1} / $n"
                    g.color = Color(0, 0, 0, 140)
                    val w = g.fontMetrics.stringWidth(s) + 24
                    g.fillRoundRect((width - w) / 2, height - 52, w, 30, 14, 14)
                    g.color = Color(0xF2F2F2)
                    g.drawString(s, (width - w) / 2 + 12, height - 32)
                }
            }
        }

        fun close() {
            anim.stop(); auto.stop()
            frame.dispose()
            SwingUtilities.invokeLater { ed.gotoPage((page + 1).coerceIn(1, n)) }   // 현재 페이지로 에디터 이동
        }
        fun go(i: Int) {
            // Index n is allowed and shows the end message; only a request past it closes the
            // show.
            if (i < 0) return
            if (i > n) { close(); return }
            if (i == page) return
            // A 1x1 placeholder keeps prev non-null when the page being left has no image, e.g.
            // when returning from the end screen, so the transition still runs.
            prev = img(page) ?: BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
            dir = if (i > page) 1 else -1
            page = i
            t = if (fx == 0) 1f else 0f
            img(page + 1)   // 다음 페이지 선로드(체감 지연 방지)
            // Animation runs only when an effect is active; with effect 0, t is already 1.
            if (t < 1f) anim.restart()
            view.repaint()
            // Restarting after every move resets the auto interval, so a manual step gets a full
            // delay before the next automatic one.
            if (autoSeconds > 0) auto.restart()
        }

        anim = Timer(15) {   // ~66fps 전환 진행
            // The step 3/76 per 15 ms tick reaches 1 after 26 ticks, about 0.39 seconds.
            t = (t + 3f / 76f).coerceAtMost(1f)
            view.repaint()
            if (t >= 1f) anim.stop()
        }
        // The delay is at least one second even when autoSeconds is 0, but this timer is started
        // only when the setting is positive, and it stops by itself at the last page.
        auto = Timer(autoSeconds.coerceAtLeast(1) * 1000) { if (page < n - 1) go(page + 1) else auto.stop() }.apply {
            isRepeats = true
        }
        // 안내 자동 숨김.
        Timer(4000) { hint = false; view.repaint() }.apply { isRepeats = false; start() }

        view.isFocusable = true
        view.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_ESCAPE -> close()
                    KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_SPACE, KeyEvent.VK_ENTER,
                    KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_N -> go(page + 1)
                    KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP, KeyEvent.VK_BACK_SPACE,
                    KeyEvent.VK_P -> go(page - 1)
                    KeyEvent.VK_HOME -> go(0)
                    KeyEvent.VK_END -> go(n - 1)
                }
            }
        })
        view.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (SwingUtilities.isRightMouseButton(e)) go(page - 1) else go(page + 1)
            }
        })
        view.addMouseWheelListener { e ->
            if (e.wheelRotation > 0) go(page + 1) else if (e.wheelRotation < 0) go(page - 1)
        }

        frame.contentPane = view
        frame.isVisible = true
        // Focus is requested after the frame is shown so that the key listener on the view
        // receives input.
        view.requestFocusInWindow()
        if (autoSeconds > 0) auto.start()
    }
}
