/*
 * Holds the shared palette, font choice and painting helpers. The UI font family is resolved once,
 * on first use. Bundled FontPack families are tried first, then installed families. "Dialog" is
 * used for ja, zh and vi, or when nothing matches. ui() derives fonts from that family and caches
 * them. paintMark and shadow draw on a caller's Graphics2D.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D

object Moa {
    val app = Color(0xF6F5F2)
    val panel = Color(0xFFFFFF)
    val canvas = Color(0xECEAE5)
    val sunken = Color(0xF1EFEB)
    val line = Color(0xE6E3DC)
    val lineStrong = Color(0xD3CFC6)
    val ink = Color(0x1C2230)
    val inkSoft = Color(0x4B5363)
    val inkFaint = Color(0x6E7583)
    val accent = Color(0xE1252F)
    val accentDeep = Color(0xB81C25)
    val accentSoft = Color(0xFDECEC)
    val accentLine = Color(0xF5C2C5)

    val rail = Color(0x1C2230)
    val railHover = Color(0x2C3446)
    val doc = Color(0x2B63D9)
    val sheet = Color(0x14805E)
    val pdf = Color(0xC43B2E)
    val image = Color(0x6B4FD8)
    val ok = Color(0x14805E)
    val warn = Color(0xA35A00)
    val danger = Color(0xB42318)

    /**
     * A getter over app, so paper always has the same colour as the app background.
     */
    val paper: Color get() = app

    /**
     * The true flag makes the top byte the alpha, giving a translucent selection tint.
     */
    val accentSoftSel = Color(0x55F29096, true)

    const val R = 10f

    /**
     * Lazy, so the installed family list is read once, after FontPack.load() has run.
     */
    private val available: Set<String> by lazy {
        FontPack.load()
        GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toHashSet()
    }

    fun hasFamily(name: String): Boolean = name in available || FontPack.has(name)

    // Bundled fonts first, then installed Korean-capable families; some languages fall back to "Dialog".
    val uiFamily: String by lazy {
        FontPack.load()
        // I18n.lang is read only on first access; the lazy value then stays fixed, even if the
        // language changes later.
        if (I18n.lang in listOf("ja", "zh", "vi")) return@lazy "Dialog"
        listOf("Pretendard", "NanumGothic", "Nanum Gothic", "IBM Plex Sans KR")
            .firstOrNull { FontPack.has(it) }
            ?: listOf("Pretendard", "Pretendard Variable", "Malgun Gothic",
                      "맑은 고딕", "Noto Sans CJK KR", "Noto Sans KR", "Apple SD Gothic Neo",
                      "NanumGothic")
                .firstOrNull { it in available }
                ?: "Dialog"
    }

    /**
     * Keyed by size and weight only, for example "14.0|false" for ui(14f). This is enough because
     * uiFamily never changes once resolved.
     */
    private val fontCache = HashMap<String, Font>()

    fun ui(size: Float, bold: Boolean = false): Font =
        fontCache.getOrPut("$size|$bold") {
            val st = if (bold) Font.BOLD else Font.PLAIN
            (FontPack.font(uiFamily, st)?.deriveFont(size))
                ?: Font(uiFamily, st, 1).deriveFont(size)
        }

    fun antialias(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    }

    fun paintMark(g0: Graphics, x: Int, y: Int, size: Int, onDark: Boolean) {
        // Drawing works on a copy, so the translate, scale and hints never reach the caller's
        // Graphics; the copy is disposed at the end.
        val g = g0.create() as Graphics2D
        antialias(g)
        // The mark is drawn on a 40-unit grid. With size 20 the scale is 0.5, so the 28-unit-tall
        // rectangle becomes 14px.
        val s = size / 40f
        g.translate(x, y); g.scale(s.toDouble(), s.toDouble())
        g.color = if (onDark) Color(0xF6F5F2) else ink
        g.stroke = BasicStroke(4.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(RoundRectangle2D.Float(4f, 5f, 21f, 28f, 6f, 6f))
        g.color = accent
        g.fill(Ellipse2D.Float(19.5f, 14.5f, 17f, 17f))
        g.dispose()
    }

    fun shadow(g: Graphics2D, x: Float, y: Float, w: Float, h: Float,
               r: Float, depth: Int = 6, alpha: Int = 10) {
        for (i in depth downTo 1) {
            // Alpha grows toward the inner layers through integer division. With depth 6 and alpha
            // 10, the outermost layer (i=6) gets 1 and the innermost (i=1) gets 10, painted last.
            g.color = Color(28, 34, 48, (alpha * (depth - i + 1) / depth).coerceAtMost(255))
            // Each layer widens by 1.2i and is centred horizontally. Its top moves down 0.6i and
            // its bottom 1.8i, so for i=6 the shadow reaches 10.8 below the shape.
            g.fill(RoundRectangle2D.Float(x - i * 0.6f, y - i * 0.30f + i * 0.9f,
                w + i * 1.2f, h + i * 1.2f, r + i, r + i))
        }
    }
}
