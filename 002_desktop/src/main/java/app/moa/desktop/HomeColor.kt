/*
 * Fixed start-screen colours written as 0xRRGGBB values. red and redDeep are the same value, and
 * so are line and border.
 */
package app.moa.desktop

import java.awt.Color

/** MOA 시작화면 팔레트 */
object HomeColor {
    val bg = Color(0xF5F6F8)
    val line = Color(0xE4E6EB)
    val border = Color(0xE4E6EB)
    val ink = Color(0x191C24)
    val soft = Color(0x5A6070)
    val nav = Color(0x3A4050)
    val red = Color(0x0B1530)
    val redDeep = Color(0x0B1530)
    val redSoft = Color(0xEEF0F4)
    val redCard = Color(0xF7F8FA)
    val redLine = Color(0xD5D9E1)
    val green = Color(0x1E7A4E)
    val bar = Color(0xEEF0F3)
}
