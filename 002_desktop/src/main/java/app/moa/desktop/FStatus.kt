package app.moa.desktop

/** 기능 지원 현황 상태. */
enum class FStatus(val label: String) { DONE("지원"), PARTIAL("일부 지원"), UI("화면 제공"), PLANNED("준비 중"), EXCLUDED("제외·대체") }
