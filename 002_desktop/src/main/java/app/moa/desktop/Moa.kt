/*
 * Central UI tokens: fixed surface, text and status colors, plus accent colors looked up on every
 * read from the palette of the current product key. Fonts are resolved lazily once, preferring
 * bundled then installed Korean families. The drawing helpers antialias, draw the mark and draw
 * layered shadows. Set product before painting. The UI family is fixed after its first use.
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

/** 모아 UI 토큰: 표면/글자 색, 제품별 액센트 팔레트, UI 글꼴, 공통 그리기 도우미. */
object Moa {
    // ── 표면 ──
    val app        = Color(0xF5F6F8)   // 앱 배경 (연한 쿨 그레이)
    /** 카드/패널 표면. */
    val panel      = Color(0xFFFFFF)
    /** 옅은 틴트 표면. */
    val canvas     = Color(0xEDEFF2)
    // 패널 위 오목한 숨은행/입력 바닥
    val sunken     = Color(0xF3F4F6)
    // ── 구분선 (쿨 그레이, 1px) ──
    val line       = Color(0xE4E6EB)   // 연한 1px 구분선
    val lineStrong = Color(0xD3D7DE)
    val hover      = Color(0xF0F1F4)   // 호버 한 단계 진하게
    val press      = Color(0xE6E8EC)   // 눌림
    // ── 글자 단계 ──
    val ink   = Color(0x191C24)  // 본문 제목
    val inkSoft   = Color(0x4A5060)  // 설명
    val inkFaint   = Color(0x6B7180)  // 라벨/메타
    // ── 액센트 (테마) ──
    // 제품별 팔레트. main=대표색, deep=글자/짙은 톤, soft=탭틴트, line=포커스링, hover=호버.
    class Pal(val main: Int, val deep: Int, val soft: Int, val line: Int, val hover: Int)
    /**
     * Each product key maps to five packed RGB ints. These are turned into Color objects only when
     * an accent getter is read.
     */
    private val PALS = mapOf(
        "home"  to Pal(0x0B1530, 0x0B1530, 0xEEF0F4, 0xC9CEDA, 0x1B2A4F),
        "hwp"   to Pal(0x11898E, 0x00787C, 0xE3F4F4, 0xA9D9DA, 0x0E7C80),
        "doc"   to Pal(0x2D5BD0, 0x1E3FA8, 0xE7ECFA, 0xB9C7F0, 0x2550BE),
        "sheet" to Pal(0x168B4C, 0x0F7A44, 0xE4F5EB, 0xAEDCC0, 0x127E44),
        "slide" to Pal(0xCC591A, 0xB04A12, 0xFCEDE2, 0xF0C3A3, 0xBA5017),
        "pdf"   to Pal(0xC2191B, 0xA8151A, 0xFCE6E6, 0xEFB3B4, 0xB0171A),
    )
    /**
     * Volatile so that a product switch made on one thread is seen by painting code on another. An
     * unknown key silently falls back to the home palette.
     */
    @Volatile var product: String = "home"   // 현재 제품 키(PALS 키) — 액센트 색을 정한다
    private val pal get() = PALS[product] ?: PALS["home"]!!
    /** 제품별 대표 색. */
    fun productColor(p: String) = Color((PALS[p] ?: PALS["home"]!!).main)
    /**
     * These are getters, not stored values, so each read builds a new Color from whatever product
     * is current at that moment.
     */
    val accent       get() = Color(pal.main)
    val accentDeep   get() = Color(pal.deep)
    val accentSoft   get() = Color(pal.soft)
    val accentLine   get() = Color(pal.line)
    val accentHover  get() = Color(pal.hover)
    // soft(파스텔 틴트)와 line(액센트 테두리)의 중간색.
    val accentSoftHover get() = Color((Color(pal.soft).red + Color(pal.line).red) / 2, (Color(pal.soft).green + Color(pal.line).green) / 2, (Color(pal.soft).blue + Color(pal.line).blue) / 2)
    val paper        get() = app
    /**
     * Alpha 64 of 255 gives roughly a quarter-opaque accent for selection fills.
     */
    val accentSoftSel get() = Color(accent.red, accent.green, accent.blue, 64)

    // ── 사이드바 ──
    val rail      = Color(0x0B1530)
    val railHover = Color(0x1B2A4F)   // 호버 틴트

    // ── 문서 종류별 색 (소형 도형/아이콘) ──
    val doc   = Color(0x2D5BD0)
    val sheet = Color(0x168B4C)   // 스프레드시트 전용 녹색 (위 PALS['sheet'].main 과 동일)
    val pdf   = Color(0xC2191B)   // PDF 빨강
    val image = Color(0x6B4FD8)   // 이미지 = 보라
    // 상태 색
    val ok   = Color(0x14805E)
    val warn = Color(0xA35A00)
    val danger = Color(0xB42318)

    // ── 기본 모서리 반지름 ──
    const val R = 10f

    /** 설치된 글꼴 패밀리 이름(FontPack 로드 후). */
    private val available: Set<String> by lazy { FontPack.load(); GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toHashSet() }

    /**
     * Reading available runs FontPack.load first, so fonts that FontPack registers with the
     * graphics environment are counted along with fonts FontPack reports itself.
     */
    fun hasFamily(name: String): Boolean = name in available || FontPack.has(name)

    /** UI 글꼴: ja/zh/vi 는 Dialog, 그 밖에는 번들 글꼴 → 시스템 한글 글꼴 → Dialog 순으로 고른다. */
    val uiFamily: String by lazy {
        FontPack.load()
        // 일본어/중국어/베트남어 UI 는 논리 글꼴 Dialog.
        if (I18n.lang in listOf("ja", "zh", "vi")) return@lazy "Dialog"
        // The bundled families are checked through FontPack before any installed family is tried.
        // Dialog is the final choice if neither list matches.
        listOf("Pretendard", "NanumGothic", "Nanum Gothic", "IBM Plex Sans KR").firstOrNull { FontPack.has(it) }
            ?: listOf("Pretendard", "Pretendard Variable", "Malgun Gothic", "맑은 고딕", "Noto Sans CJK KR", "Noto Sans KR", "Apple SD Gothic Neo", "NanumGothic").firstOrNull { it in available }
            ?: "Dialog"
    }
    /**
     * Keyed only by size and weight, because uiFamily never changes once computed. For example,
     * ui(13f, true) is stored under "13.0|true".
     */
    private val fontCache = HashMap<String, Font>()  // "크기|굵기" 별 UI 글꼴 캐시
    fun ui(size: Float, bold: Boolean = false): Font =
        fontCache.getOrPut("$size|$bold") {
            (FontPack.font(uiFamily, if (bold) Font.BOLD else Font.PLAIN) ?: Font(uiFamily, if (bold) Font.BOLD else Font.PLAIN, 1))
                .deriveFont(size)
        }

    /** 시스템 CJK 폰트 후보(존재하는 것만, 선호순). */
    private val cjkFallback: List<String> by lazy {
        val have = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toHashSet()
        // Listed in order of preference. Only families present on this machine survive the filter,
        // and the list is computed once.
        listOf("Malgun Gothic", "맑은 고딕", "Noto Sans CJK KR", "Noto Sans KR", "Apple SD Gothic Neo", "Microsoft JhengHei", "Microsoft YaHei", "PingFang TC", "SimSun", "Batang", "바탕")
            .filter { it in have }
    }

    /** f 로 text 를 다 그릴 수 없으면 cjkFallback 중 모두 그릴 수 있는 첫 글꼴을, 없으면 Dialog 를 같은 크기로 돌려준다. */
    fun fit(f: Font, text: String): Font {
        // canDisplayUpTo returns -1 only when every character has a glyph, so the font that was
        // passed in is kept whenever it covers the whole text.
        if (text.isEmpty() || f.canDisplayUpTo(text) == -1) return f
        for (n in cjkFallback) {
            val c = Font(n, f.style, f.size)
            // The Font constructor takes an int size, so deriveFont restores any fraction. A 13.5f
            // font is first built at 13, then derived back to 13.5.
            if (c.canDisplayUpTo(text) == -1) return c.deriveFont(f.size2D)
        }
        // 최후: 논리 글꼴 Dialog
        return Font("Dialog", f.style, f.size).deriveFont(f.size2D)
    }

    fun antialias(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    }

    /** 모아 마크(잉크색 둥근 사각 테두리 + 액센트 원). 40x40 기준으로 size 에 맞춰 스케일. */
    fun paintMark(g0: Graphics, x: Int, y: Int, size: Int, onDark: Boolean) {
        // Works on a copy of the graphics so that the translate, scale and hints don't leak to the
        // caller. The copy is disposed at the end.
        val g = g0.create() as Graphics2D
        antialias(g)
        // All coordinates below are in a 40-unit box. size 20 gives a scale of 0.5, so the
        // rectangle stroke becomes 2.2px.
        val s = size / 40f
        g.translate(x, y); g.scale(s.toDouble(), s.toDouble())
        g.color = if (onDark) Color(0xF6F5F2) else Moa.ink
        g.stroke = BasicStroke(4.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        g.draw(RoundRectangle2D.Float(4f, 5f, 21f, 28f, 6f, 6f))
        g.color = Moa.accent
        // The circle spans 19.5 to 36.5 horizontally, so it overlaps the rectangle's right edge at
        // 25.
        g.fill(Ellipse2D.Float(19.5f, 14.5f, 17f, 17f))
        g.dispose()
    }

    /** 부드러운 겹그림자(아주 은은하게). */
    fun shadow(g: Graphics2D, x: Float, y: Float, w: Float, h: Float, r: Float, depth: Int = 6, alpha: Int = 10) {
        for (i in depth downTo 1) {
            // Outer layers are drawn first and are the faintest, and the translucent fills add up.
            // With depth 6 and alpha 10, integer division gives alpha 1 for i=6 up to 10 for i=1.
            // The graphics is left set to the last layer's color.
            g.color = Color(28, 34, 48, (alpha * (depth - i + 1) / depth).coerceAtMost(255))
            // Width grows by 1.2*i centered on x, while the top moves down 0.6*i and the bottom
            // down 1.8*i, so the shadow falls below the shape.
            g.fill(RoundRectangle2D.Float(x - i * 0.6f, y - i * 0.3f + i * 0.9f, w + i * 1.2f, h + i * 1.2f, r + i, r + i))
        }
    }
}
