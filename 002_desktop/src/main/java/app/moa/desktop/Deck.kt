/*
 * Holds a presentation's slides along with its colour theme, optional custom colours, embedded
 * media bytes keyed by name, a master slide and the source slide size. The th property works out
 * the active colours each time it is read, and the custom array wins over the theme enum when it
 * is set. The companion supplies the fixed 720×405 logical slide size and the effect and
 * transition lists that map stored effect values to Korean labels.
 */
package app.moa.desktop

/** 슬라이드 묶음 — 슬라이드 목록·테마·미디어·원본 크기. */
class Deck(val slides: ArrayList<Slide> = arrayListOf(Slide(Slide.Layout.TITLE, "", ""))) {

    var theme = Theme.MOA
    /**
     * When this is set, th reads indices 0 to 3, so the array needs at least four entries; null
     * falls back to theme.
     */
    var custom: IntArray? = null           // bg,ink,sub,accent
    var imported = false
    val media = HashMap<String, ByteArray>()
    var master = Slide(Slide.Layout.BLANK)   // 슬라이드 마스터
    /**
     * The defaults 12192000 × 6858000 EMU give a 16:9 ratio, the same as W × H (720 × 405).
     */
    var srcCx = 12192000L                  // 원본 가로 EMU
    var srcCy = 6858000L
    var importLost = 0                     // 불러올 때 표현하지 못한 항목 수
    var showNumbers = false                // 슬라이드 번호 표시

    /**
     * A new Th is built on every read, so a change to theme or custom shows up at once.
     */
    val th: Th get() = custom
        ?.let { Th("사용자 테마", it[0], it[1], it[2], it[3]) }
        ?: Th(theme.label, theme.bg, theme.ink, theme.sub, theme.accent)

    class Th(val label: String, val bg: Int, val ink: Int, val sub: Int, val accent: Int)

    enum class Theme(val label: String, val bg: Int, val ink: Int, val sub: Int, val accent: Int) {
        MOA("모아 레드", 0xFFFFFF, 0x1C2230, 0x4B5363, 0xE1252F),
        INK("먹색", 0x1C2230, 0xF6F5F2, 0xC7CCD6, 0xE1252F),
        PAPER("한지", 0xF6F1E7, 0x2A2420, 0x6B5E52, 0xB81C25),
        SKY("하늘", 0xEEF4FB, 0x14304F, 0x3E5C7A, 0x2B63D9),
        FOREST("숲", 0xEFF5F0, 0x183A2A, 0x3F5F4E, 0x14805E),
        SUNSET("노을", 0xFFF6EE, 0x3A2418, 0x7A5A48, 0xE8710A),
        VIOLET("보라", 0xF4F1FB, 0x241A44, 0x584C7A, 0x6B4FD8),
        MONO("단색", 0xFFFFFF, 0x111111, 0x555555, 0x111111),
        NIGHT("밤하늘", 0x0F1724, 0xE8EEF7, 0xA9B4C6, 0x3EA6FF),
    }

    companion object {
        const val W = 720f    // 슬라이드 논리 크기 — 16:9
        const val H = 405f

        /** 입장(애니메이션) 목록 — (이펙트 값, 한국어 라벨). */
        val ANIMS = listOf(
            "" to "없음", "appear" to "나타내기", "fade" to "밝기 변화", "fly" to "날아오기",
            "flyleft" to "왼쪽에서 날아오기", "wipe" to "닦아내기", "zoom" to "확대",
            "spin" to "회전하며 나타내기")
        /** 강조 목록. */
        val EMPH = listOf("e:pulse" to "펄스", "e:spin" to "회전", "e:grow" to "커졌다 작아지기", "e:blink" to "깜박이기")
        /** 나가기(퇴장) 목록. */
        val EXITS = listOf("x:fade" to "밝기 변화(끝내기)", "x:fly" to "날아가기", "x:zoom" to "축소(끝내기)", "x:disappear" to "사라지기")

        /** 이펙트 값 → 한국어 라벨(목록에 없으면 값 그대로). */
        fun animLabel(e: String): String =
            (ANIMS + EMPH + EXITS).firstOrNull { it.first == e }?.second ?: e

        /** 화면 전환 목록. */
        val TRANS = listOf(
            "" to "없음", "fade" to "밝기 변화", "push" to "밀어내기", "wipe" to "닦아내기", "cover" to "덮기",
            "uncover" to "걷어내기", "zoom" to "확대", "split" to "나누기", "circle" to "원형")
    }
}
