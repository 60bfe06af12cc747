package app.moa.desktop

/** 새 문서의 기본 글꼴. */
const val DEFAULT_FONT = "함초롬바탕"
