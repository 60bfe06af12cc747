package app.moa.desktop

// 본문 속 개체 자리표시 문자(U+FFFC)
private const val OBJ_MARK = "\uFFFC"
