package app.moa.desktop

import app.docviewer.api.CharStyle
import java.awt.Font

/**
 * CharStyle 의 글꼴 이름을 실제로 렌더에 쓸 폰트로 해석한다.
 */
object FontResolver {

    /**
     * Keyed on family, size, bold, italic and the super/subscript flag. Entries are never evicted.
     */
    private val cache = HashMap<String, Font>()

    // 한국어 지문 -> 명조(세리프) 계열 제네릭 매핑 (설치된 폰트 패밀리명에 부분일치로 대응).
    private val serifHints = listOf(
        "바탕", "명조", "batang", "myeongjo", "serif", "times", "함초롬바탕",
        "hcr batang", "궁서",
    )

    // 정확 키가 없을 때만 쓰는 세리프/산세리프 대표 폰트의 "엔진-렌더 패밀리명".
    private val serifFallback: String? by lazy {
        // Outside the Korean locale, the Java logical font name is used.
        if (!I18n.isKo()) return@lazy "Serif"
        listOf("Batang", "바탕", "Noto Serif CJK KR", "Noto Serif KR",
            "NanumMyeongjo", "나눔명조", "Gowun Batang")
            .firstOrNull { Moa.hasFamily(it) }
    }
    private val sansFallback: String by lazy {
        if (!I18n.isKo()) return@lazy "Dialog"
        listOf("Malgun Gothic", "맑은 고딕", "Noto Sans CJK KR", "Noto Sans KR",
            "NanumGothic", "나눔고딕", "Pretendard")
            .firstOrNull { Moa.hasFamily(it) } ?: "Dialog"
    }

    /**
     * 폰트 이름(한국어/영문)을 렌더·PDF 에 쓸 **엔진-렌더 패밀리명**으로. 설치폰트 정확명 -> 세리프/산세 대표 -> 시스템기본.
     */
    fun family(requested: String?): String {
        if (requested != null) FontList.installed(requested)?.let { return it }
        if (requested != null) {
            val r = requested.lowercase()
            // Substring match on the lowercased name, e.g. "HY신명조" contains "명조" and so gets the
            // serif font. If no serif font is installed, the sans font is used.
            return if (serifHints.any { it in r }) (serifFallback ?: sansFallback) else sansFallback
        }
        return sansFallback
    }

    fun font(s: CharStyle): Font {
        val key = "${s.fontFamily}|${s.sizePt}|${s.bold}|${s.italic}|${s.superscript || s.subscript}"
        return cache.getOrPut(key) {
            val base =
                if (s.superscript || s.subscript) s.sizePt * 0.65f else s.sizePt
            val size = base.toFloat()
            // FontPack.font reads bit 1 as bold and bit 2 as italic, which matches the values of
            // Font.BOLD and Font.ITALIC.
            val st = (if (s.bold) Font.BOLD else 0) or (if (s.italic) Font.ITALIC else 0)
            // 1) 번들(내장) 폰트에 이 패밀리가 있으면 그대로 사용 (OS에 설치 안 돼도 동일 렌더).
            (FontPack.font(s.fontFamily, st) ?: Font(family(s.fontFamily), st, 1))
                .deriveFont(size)
        }
    }
}
