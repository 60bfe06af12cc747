package app.moa.desktop

/** 한 시각적 줄 — 블록/페이지 문맥과 글자 경계별 x 위치. */
class LineBox(
    val block: Int,
    val start: Int,
    val end: Int,
    val xs: FloatArray,
    val top: Float,
    val height: Float,
    val baseline: Float,
    val page: Int,
    val maxSize: Float,
    val lastInPara: Boolean,
) {
    /** 오프셋 → 캐럿 x ([xs] 범위로 클램프). */
    fun xAt(offset: Int): Float = xs[(offset - start).coerceIn(0, xs.size - 1)]
}
