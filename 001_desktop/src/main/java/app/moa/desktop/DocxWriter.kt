package app.moa.desktop

import kotlin.text.Charsets

/** XML escaper. Drops control chars other than tab/newline/cr, which are
 *  illegal in XML 1.0. */
internal fun xmlEsc(s: String): String {
    val b = StringBuilder(s.length)
    for (c in s) {
        when (c) {
            '&' -> b.append("&amp;")
            '<' -> b.append("&lt;")
            '>' -> b.append("&gt;")
            '"' -> b.append("&quot;")
            else -> if (c >= ' ' || c == '\n' || c == '\r' || c == '\t') b.append(c)
        }
    }
    return b.toString()
}

/** Magic bytes → (ext, content-type) of a raster image; null for other formats. */
internal fun imageKind(b: ByteArray): Pair<String, String>? = when {
    // Only the leading bytes are compared; the size guards keep indexing in range, so short arrays
    // give null.
    b.size > 8 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() -> "png" to "image/png"
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg" to "image/jpeg"
    b.size > 6 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF" -> "gif" to "image/gif"
    b.size > 2 && b[0] == 'B'.code.toByte() && b[1] == 'M'.code.toByte() -> "bmp" to "image/bmp"
    else -> null
}
