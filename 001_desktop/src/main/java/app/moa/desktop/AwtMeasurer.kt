package app.moa.desktop

import app.docviewer.api.CharStyle
import app.docviewer.api.layout.TextMeasurer

import java.awt.font.FontRenderContext

/**
 * AWT 기반 TextMeasurer. 레이아웃 엔진이 글자 폭을 재는 데 쓴다. FontResolver 가 고른
 * 글꼴로 폭을 재고 장평·자간을 반영한다.
 */
class AwtMeasurer : TextMeasurer {
    /**
     * Identity transform with antialiasing and fractional metrics, so widths are not rounded to
     * whole pixels.
     */
    private val frc = FontRenderContext(null, true, true)

    override fun advance(text: String, style: CharStyle): Float {
        val font = FontResolver.font(style)
        // widthPercent 는 글자 폭(장평)만 바꾼다.
        val stretch = font.getStringBounds(text, frc).width.toFloat() * style.widthPercent / 100f
        // 글자 간격은 장평에 곱해지지 않는다; 글자 수와 글자 크기에 비례한다.
        val spacing = text.length * style.sizePt * style.spacingPercent / 100f
        // Example: bounds 24, widthPercent 50, 3 chars at 10pt, spacingPercent 10 gives 12 + 3 =
        // 15.
        return stretch + spacing
    }

    // 글자 크기에 대한 고정 비율로 어림한 위·아래 높이.
    override fun ascent(style: CharStyle): Float = style.sizePt * 0.88f
    override fun descent(style: CharStyle): Float = style.sizePt * 0.24f
}
