package app.moa.desktop

/** 글자·문단 모양 값을 한 묶음으로 옮긴다. */
data class Look(
    val font: String?,
    val size: Float,
    val bold: Boolean, val italic: Boolean, val underline: Boolean, val strike: Boolean, val shadow: Boolean,
    val color: Int, val align: Int, val list: Int, val indent: Int,
)
