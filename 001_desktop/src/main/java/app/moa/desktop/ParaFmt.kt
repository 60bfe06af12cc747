package app.moa.desktop

import app.docviewer.api.Align

/** 문단 서식. */
data class ParaFmt(
    val align: Align = Align.JUSTIFY,
    val lineSpacing: Int = 160,
    val indentLeft: Float = 0f,
    val indentRight: Float = 0f,
    val firstLine: Float = 0f,
    val spaceBefore: Float = 0f,
    val spaceAfter: Float = 0f,
    val pageBreakBefore: Boolean = false,
) { companion object { val DEFAULT = ParaFmt() } }
