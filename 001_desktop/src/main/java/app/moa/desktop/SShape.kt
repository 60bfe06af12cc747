package app.moa.desktop

/** 도형(종류·위치·크기·색).
 *  text: 도형 안 문자열, textColor 0xRRGGBB. */
data class SShape(
    var kind: Kind,
    override var x: Float, override var y: Float, override var w: Float, override var h: Float,
    var fill: Int, var line: Int,
    var text: String = "", var textColor: Int = 0xFFFFFF,
) : SBox {
    /** prst: 표준 DrawingML preset geometry 이름. */
    enum class Kind(val label: String, val prst: String) {
        /**
         * prst must match the preset name exactly, including case, for example roundRect.
         */
        RECT("사각형", "rect"), ROUND("둥근 사각형", "roundRect"), ELLIPSE("타원", "ellipse"),
        TRIANGLE("삼각형", "triangle"), ARROW("오른쪽 화살표", "rightArrow"), LINE("선", "line");
    }
}
