/*
 * Holds one paragraph's layout settings, with defaults, and converts them into the viewer's
 * ParaStyle. lineHeight gives the spacing used for layout, and toParaStyle passes the spacing rule
 * on to the viewer, so the two read lineKind, lineSpacing and linePt together.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import app.docviewer.api.ParaStyle
import app.docviewer.api.TabStop
import kotlin.math.max

/** The per-paragraph layout properties, convertible to a [ParaStyle]. */
data class ParaFmt(
    val align: Align = Align.JUSTIFY,
    val lineSpacing: Int = 160,          // percent of the font size
    val indentLeft: Float = 0f,
    val indentRight: Float = 0f,
    val firstLine: Float = 0f,
    val spaceBefore: Float = 0f,
    val spaceAfter: Float = 0f,
    val pageBreakBefore: Boolean = false,
    val tabs: List<TabStop> = emptyList(),
    val lineKind: LineSpacing.Kind = LineSpacing.Kind.PERCENT_OF_FONT,
    val linePt: Float = 0f,              // points, for FIXED / AT_LEAST
    val border: Int = 0,
    val shade: Int = 0,
    val widow: Boolean = false,
    val list: Int = 0,
    val listLevel: Int = 0,
    val style: String = "",
    val outline: Int = 0,
    val columnBreak: Boolean = false,
    val colSet: Int = 0,
    val colParallel: Boolean = false,
) {
    /** The inter-line distance (pt) this format produces at font size [maxSize]. */
    fun lineHeight(maxSize: Float): Float = when (lineKind) {
        // FIXED uses linePt only when it is positive and otherwise falls back to the percentage:
        // with the default 160 at size 10 that gives 16 pt.
        LineSpacing.Kind.FIXED -> if (linePt > 0f) linePt else maxSize * lineSpacing / 100f
        // AT_LEAST never goes below 1.2 times the size: linePt 10 at size 12 gives 14.4, and
        // linePt 20 gives 20.
        LineSpacing.Kind.AT_LEAST -> max(linePt, maxSize * 1.2f)
        else -> maxSize * lineSpacing / 100f
    }

    /**
     * Converts to a [ParaStyle]: FIXED and AT_LEAST carry [linePt], every other rule becomes
     * `LineSpacing(PERCENT_OF_FONT, lineSpacing)`.
     */
    fun toParaStyle(): app.docviewer.api.ParaStyle {
        // Every other kind is sent as PERCENT_OF_FONT with lineSpacing, and linePt is dropped for
        // it.
        val pgmType = when (lineKind) {
            LineSpacing.Kind.FIXED, LineSpacing.Kind.AT_LEAST ->
                LineSpacing(lineKind, linePt)
            else -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, lineSpacing.toFloat())
        }
        // Some names change on the way: tabs becomes tabStops, border becomes borderColor, shade
        // becomes background, widow becomes widowControl and style becomes styleName.
        return app.docviewer.api.ParaStyle(
            align = align, indentLeft = indentLeft, indentRight = indentRight,
            firstLine = firstLine, spaceBefore = spaceBefore, spaceAfter = spaceAfter,
            lineSpacing = pgmType,
            pageBreakBefore = pageBreakBefore, tabStops = tabs,
            borderColor = border, background = shade, widowControl = widow,
            list = list, listLevel = listLevel, styleName = style, outline = outline,
            columnBreak = columnBreak, colSet = colSet, colParallel = colParallel,
        )
    }

    /**
     * Shared all-defaults instance: justified, with 160 percent spacing.
     */
    companion object { val DEFAULT = ParaFmt() }
}
