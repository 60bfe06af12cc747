/*
 * Feature status values, each holding the label string shown for it.
 */
package app.moa.desktop

internal enum class FStatus(val label: String) {
    DONE("제공"),
    PARTIAL("부분 제공"),
    UI("화면 제공"),
    PLANNED("준비 중"),
    EXCLUDED("제외·대체");
}
