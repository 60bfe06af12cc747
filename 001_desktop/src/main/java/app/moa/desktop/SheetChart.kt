package app.moa.desktop

import app.docviewer.api.columnName

/** 시트에 내장된 차트 속성: 차종, 데이터 범위(r1~r2, c1~c2), 시트 위 위치·크기, 제목. */
data class SheetChart(
    var type: Type,
    var r1: Int, var c1: Int, var r2: Int, var c2: Int,   // 데이터 범위(0-based)
    var x: Float, var y: Float,                            // 시트 좌표
    var w: Float = 420f, var h: Float = 260f,
    var title: String = "",
) {
    /** 데이터 범위를 "A1:B2" 형식의 참조로. */
    fun ref(): String = "${columnName(c1)}${r1 + 1}:${columnName(c2)}${r2 + 1}"

    /**
     * label is the display text. Entries keep declaration order for ordinal and values().
     */
    enum class Type(val label: String) { BAR("세로 막대"), LINE("꺾은선"), PIE("원형") }
}
