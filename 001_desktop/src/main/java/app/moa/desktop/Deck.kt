/*
 * Holds the slide list, which starts with one title slide whose two strings are empty, and the
 * chosen theme. W and H give the 720×405 slide coordinate space, and theme colors are 0xRRGGBB
 * values.
 */
package app.moa.desktop

/** 발표 자료 — 720×405 슬라이드 목록과 테마. */
class Deck(val slides: ArrayList<Slide> = arrayListOf(Slide(Slide.Layout.TITLE, "", ""))) {
    enum class Theme(val label: String, val bg: Int, val ink: Int, val sub: Int, val accent: Int) {
        MOA("모아 레드", 0xFFFFFF, 0x1C2230, 0x4B5363, 0xE1252F),
        INK("먹색", 0x1C2230, 0xF6F5F2, 0xC7CCD6, 0xE1252F),
        PAPER("한지", 0xF6F1E7, 0x2A2420, 0x6B5E52, 0xB81C25),
        SKY("하늘", 0xEEF4FB, 0x14304F, 0x3E5C7A, 0x2B63D9),
        FOREST("숲", 0xEFF5F0, 0x183A2A, 0x3F5F4E, 0x14805E)
    }

    var theme: Theme = Theme.MOA

    companion object {
        const val W: Float = 720f
        const val H: Float = 405f // 16:9
    }
}
