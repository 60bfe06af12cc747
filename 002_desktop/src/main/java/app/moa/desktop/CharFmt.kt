/*
 * Holds the character formatting applied to newly entered text as an immutable value, defaulting
 * to a plain 10-point black run. toCharStyle turns it into the viewer API's CharStyle, plain drops
 * the per-run markers so they do not spread to following text, and special reports whether a
 * footnote, field, bookmark, equation or auto marker is present.
 */
package app.moa.desktop

import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind

/** Character style for newly typed/pasted text. */
data class CharFmt(
    val size: Float = 10.0f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val color: Int = 0xFF000000.toInt(),
    val font: String? = null,
    val highlight: Int = 0,
    val note: String? = null,
    val field: FieldKind? = null,
    val ratio: Int = 100,                   // 장평 %
    val spacing: Int = 0,                   // 자간 %
    val sup: Boolean = false,
    val sub: Boolean = false,
    val link: String? = null,
    val bookmark: String? = null,
    val memo: String? = null,
    val clickHere: String? = null,
    val clickGuide: String? = null,
    val ins: Boolean = false,
    val del: Boolean = false,
    val eq: String? = null,
    val auto: String? = null,
) {
    /**
     * Arguments are positional, so their order must match the CharStyle constructor. A null font
     * falls back to a fixed font name, and note and field are not passed on.
     */
    fun toCharStyle() = CharStyle(size, bold, italic, underline, strike, color, highlight,
        font ?: "함초롬바탕", sup, sub, ratio, spacing, link, bookmark, memo, clickHere, clickGuide,
        ins, del, eq, auto)

    /** This format with note, field, link, bookmark, memo, click-here, revision, equation and auto markers cleared. */
    val plain: CharFmt
        get() = if (note == null && this.field == null && link == null && bookmark == null &&
            memo == null && clickHere == null && clickGuide == null && !ins && !del && eq == null && auto == null) this
            else copy(note = null, field = null, link = null, bookmark = null, memo = null, clickHere = null,
                clickGuide = null, ins = false, del = false, eq = null, auto = null)

    /** True when a footnote, field, bookmark, equation or auto marker is set. */
    val special: Boolean
        get() = note != null || this.field != null || bookmark != null || eq != null || auto != null

    companion object { val DEFAULT = CharFmt() }
}
