package app.moa.desktop

/** 수식 오류값 — 오류 코드를 그대로 문자열로 보여 준다. */
class ErrVal(val code: String) { override fun toString() = code }
