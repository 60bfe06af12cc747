/*
 * Packs a text style into a pipe-joined list of eleven fields, then encodes it as URL-safe Base64
 * without padding; dec reads it back by field position, so enc and dec must keep the same order.
 */
package app.moa.desktop

import java.util.Base64

/** 글꼴 스타일을 한 줄 Base64 토큰으로 직렬화한다(`font|size|bold|italic|underline|strike|shadow|color|align|list|indent`). */
data class TStyle(
    var font: String? = null, var size: Float = 0f,
    var bold: Boolean? = null, var italic: Boolean = false, var underline: Boolean = false,
    var strike: Boolean = false, var shadow: Boolean = false,
    var color: Int = -1, var align: Int = -1, var list: Int = -1,
    var indent: Int = 0,
) {
    /**
     * A null font is written as an empty field and a null bold as -1, so dec can restore both as
     * null.
     */
    fun enc(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        listOf(font ?: "", size, bold?.let { if (it) 1 else 0 } ?: -1,
            b(italic), b(underline), b(strike), b(shadow),
            color, align, list, indent).joinToString("|").toByteArray())

    private fun b(v: Boolean): Int = if (v) 1 else 0

    companion object {
        fun dec(v: String): TStyle = try {
            val p = String(Base64.getUrlDecoder().decode(v), Charsets.UTF_8).split('|')
            // A negative bold field decodes to null, 1 decodes to true, and any other number
            // decodes to false.
            TStyle(p[0].ifEmpty { null }, p[1].toFloat(), p[2].toInt().let { if (it < 0) null else it == 1 },
                p[3] == "1", p[4] == "1", p[5] == "1", p[6] == "1", p[7].toInt(), p[8].toInt(), p[9].toInt(), p[10].toInt())
        } catch (e: Exception) {
            // Any malformed token, such as bad Base64, too few fields or a non-numeric field,
            // yields a default style instead of an error.
            TStyle()
        }
    }
}
