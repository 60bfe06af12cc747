/*
 * Holds a chart's type, zero-based cell range, position, size and display options, and formats
 * that range as a sheet reference.
 */
package app.moa.desktop

import app.docviewer.api.columnName

/** 데스크톱에서 직접 삽입한 차트. */
data class SheetChart(
    var type: Type, var r1: Int, var c1: Int, var r2: Int, var c2: Int,
    var x: Float, var y: Float, var w: Float = 420f, var h: Float = 260f,
    // 표시 옵션들.
    var title: String = "",
    var labels: Boolean = false,
    var legend: Int = 0,
    var yTitle: String = "",
    /** 차트가 쓰는 열 인덱스들. */
    var cols: List<Int>? = null
) {
    enum class Type(val label: String) {
        BAR("세로 막대"), LINE("꺾은선"), PIE("원형"),
        BARH("가로 막대"), STACKED("누적 세로 막대"), AREA("영역"), SCATTER("분산형")
    }
    /**
     * Rows are stored zero-based, so each gets +1: r1 = 0, r2 = 4 yield row parts 1 and 5.
     */
    fun ref() = columnName(c1) + (r1 + 1) + ":" + columnName(c2) + (r2 + 1)
}
