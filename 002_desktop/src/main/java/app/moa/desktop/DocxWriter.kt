/*
 * Prepares text and image bytes for Word output: xmlEsc escapes markup characters, and imageKind
 * sniffs raster signatures. wordImage keeps known formats as they are and otherwise uses ImageIO
 * to re-encode the image as PNG.
 */
package app.moa.desktop

/** 문서 문자열 → XML 본문 이스케이프. XML 1.0 금지 제어문자(탭·줄바꿈 제외)는 버린다. */
fun xmlEsc(s: String): String = buildString(s.length) {
    for (c in s) when {
        c == '&' -> append("&amp;"); c == '<' -> append("&lt;"); c == '>' -> append("&gt;")
        c == '"' -> append("&quot;")
        c.code < 0x20 && c != '\t' && c != '\n' && c != '\r' -> {}
        else -> append(c)
    }
}

/** 이미지 바이트의 시그니처로 (확장자, MIME) 판정 — PNG/JPEG/GIF/BMP 가 아니면 null. */
fun imageKind(b: ByteArray): Pair<String, String>? = when {
    // The size guard keeps the indexed leading bytes in range, and the first matching branch wins.
    b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png" to "image/png"
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "jpg" to "image/jpeg"
    b.size > 6 && String(b, 0, 3, Charsets.ISO_8859_1) == "GIF" -> "gif" to "image/gif"
    b.size > 2 && b[0] == 'B'.code.toByte() && b[1] == 'M'.code.toByte() -> "bmp" to "image/bmp"
    else -> null
}

/** Word 용 이미지: 아는 래스터·WMF·EMF 는 그대로 두고, 그 밖에 ImageIO 로 읽히면 PNG 로 재부호화,
 *  못 읽으면 null. */
fun wordImage(b: ByteArray): Pair<String, ByteArray>? {
    imageKind(b)?.let { return it.first to b }
    // u returns -1 past the end, so short arrays fail the WMF and EMF tests instead of throwing.
    fun u(i: Int) = b.getOrNull(i)?.toInt()?.and(0xFF) ?: -1
    // WMF: 시그니처 첫 두 바이트 D7 CD.
    if (u(0) == 0xD7 && u(1) == 0xCD) return "wmf" to b
    // EMF: EMR_HEADER 레코드(타입 1) + @40 의 " EMF" 시그니처 앞 두 바이트(20 45).
    if (u(0) == 0x01 && u(40) == 0x20 && u(41) == 0x45) return "emf" to b
    return try {
        val img = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(b)) ?: return null
        val o = java.io.ByteArrayOutputStream()
        // If no PNG writer accepts the decoded image's type, it is redrawn onto an ARGB canvas and
        // written again.
        if (!javax.imageio.ImageIO.write(img, "png", o)) {
            val rgb = java.awt.image.BufferedImage(img.width, img.height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = rgb.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
            o.reset(); javax.imageio.ImageIO.write(rgb, "png", o)
        }
        // An empty stream means even the redraw wrote nothing, so the result is null.
        if (o.size() > 0) "png" to o.toByteArray() else null
    } catch (_: Throwable) { null }
}
