package app.moa.desktop

import java.awt.Color

/** 홈 화면 색상표 */
object HomeColor {
    /**
     * Color(int) reads 0xRRGGBB and ignores the top byte, so every colour here is opaque.
     */
    val bg = Color(0xF7F5F5)        // 앱 배경
    val line = Color(0xECE7E8)
    val border = Color(0xE2DCDD)
    val ink = Color(0x1D1B1F)       // 본문 진한 글씨
    val soft = Color(0x5D5860)      // 보조 글씨
    val nav = Color(0x3F3B41)       // 아이콘 기본색
    val red = Color(0xE1252F)       // 포인트
    val redDeep = Color(0xB81C25)
    val redSoft = Color(0xFDECEC)
    val redCard = Color(0xFFF8F8)
    val redLine = Color(0xF3C9CB)
    val green = Color(0x187A42)
    val bar = Color(0xEEEAEB)
}
