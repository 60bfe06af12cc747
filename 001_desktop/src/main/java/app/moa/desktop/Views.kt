package app.moa.desktop

/** 포인트 → 화면 픽셀 (1pt = 1/72인치, 96DPI 기준 4/3). */
const val PT_TO_PX = 96f / 72f
