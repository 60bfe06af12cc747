package app.moa.desktop

/** 한 줄: 들여쓰기·글머리기호를 반영한 모양. */
data class Ln(val s: String, val prefix: String?, val left: Float, val width: Float, val px: Float, val lvl: Int = 0) {
    /** [px]를 주지 않으면 [ind]를 쓴다. */
    constructor(ind: Float, s: String, prefix: String?, left: Float, width: Float, px: Float = ind, lvl: Int = 0) :
        this(s, prefix, left, width, px, lvl)
}
