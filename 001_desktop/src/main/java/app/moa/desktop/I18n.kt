package app.moa.desktop

fun tr(s: String) = I18n.t(s)

val glyphA get() = if (I18n.isKo()) "가" else "A"
val glyphZ get() = if (I18n.isKo()) "하" else "Z"

/**
 * Outside Korean, known Hangul badges become Latin letters; others pass through unchanged.
 */
fun badgeLetter(s: String): String = if (I18n.isKo()) s else when (s) {
    "문" -> "W"
    "표" -> "S"
    "글" -> "D"
    "그" -> "I"
    "발" -> "P"
    else -> s
}
