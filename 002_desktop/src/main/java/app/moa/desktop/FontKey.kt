package app.moa.desktop

/** XLSX 쓰기에서 글꼴을 구분하는 키. */
internal data class FontKey(
    val b: Boolean, val i: Boolean,
    val color: Int, val size: Float, val name: String,
    val u: Boolean, val strike: Boolean,
)
