/*
 * Describes a drawn shape such as a rectangle, ellipse, line or text box. It carries its fill and
 * line colors, optional text with formatting, and a link. look() gathers the text formatting into
 * one Look value, and dup() makes a shallow copy that counts as a new object.
 */
package app.moa.desktop

/** 도형(사각형·타원·선·글상자 등). */
data class SShape(
    var kind: Kind,
    override var x: Float, override var y: Float, override var w: Float, override var h: Float,
    var fill: Int,
    var line: Int,
    var text: String = "",
    var textColor: Int = 0xFFFFFF,
    var fontSize: Float = 16f,
    var bold: Boolean = true,
    var align: Int = 1,
    override var anim: String = "",
    override var group: String = "",
    // 텍스트 서식 — 글꼴·기울임·밑줄·취소선·그림자·목록·들여쓰기. fontName null = 지정 없음.
    var fontName: String? = null,
    var italic: Boolean = false, var underline: Boolean = false, var strike: Boolean = false,
    var shadow: Boolean = false, var list: Int = 0, var indent: Int = 0,
    var link: String = ""  // 링크. "" = 없음
) : SBox {
    /**
     * TEXT and RECT both use the prst value rect, so prst alone cannot tell them apart.
     */
    enum class Kind(val label: String, val prst: String) {
        RECT("사각형", "rect"), ROUND("둥근 사각형", "roundRect"), ELLIPSE("타원", "ellipse"),
        TRIANGLE("삼각형", "triangle"), ARROW("오른쪽 화살표", "rightArrow"),
        LINE("선", "line"), TEXT("글상자", "rect"),
        STAR("별", "star5"), DIAMOND("마름모", "diamond")
    }

    /**
     * Arguments are passed by position, so their order must match Look's parameters. Kind, colors,
     * geometry and link are not included.
     */
    fun look(): Look = Look(fontName, fontSize, bold, italic, underline, strike, shadow, textColor, align, list, indent)
    override fun dup(): SBox = copy()
    /**
     * Two shapes with identical fields are still unequal, which matters for set membership and
     * list removal.
     */
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)
}
