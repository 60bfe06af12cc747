package app.moa.desktop

import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind

// 글자 서식. `note` 는 주석 텍스트, `field` 는 필드 종류이며, 둘 중 하나라도 있으면
//   특수 글자로 본다(null 이면 평범한 글자).
data class CharFmt(
    val size: Float = 10f, val bold: Boolean = false, val italic: Boolean = false,
    val underline: Boolean = false, val strike: Boolean = false, val color: Int = 0xFF000000.toInt(),
    val font: String? = null, val highlight: Int = 0, val note: String? = null,
    val field: FieldKind? = null,
) {
    /** note/field 마커를 뗀 평범한 글자 서식. */
    val plain: CharFmt get() = if (note == null && field == null) this else copy(note = null, field = null)
    /**
     * Uses the same test as plain, so special is true exactly when plain strips a marker.
     */
    val special: Boolean get() = note != null || field != null
    // 렌더링용 CharStyle 로 옮긴다. 글꼴이 없으면 함초롬바탕을 쓴다.
    fun toCharStyle(): CharStyle = CharStyle(
        sizePt    = size,
        bold      = bold,
        italic    = italic,
        underline = underline,
        strike    = strike,
        color     = color,
        highlight = highlight,
        font      = font ?: "함초롬바탕",
    )
    /**
     * Shared default: 10pt opaque black with no font, so toCharStyle falls back to 함초롬바탕.
     */
    companion object { val DEFAULT = CharFmt() }
}
