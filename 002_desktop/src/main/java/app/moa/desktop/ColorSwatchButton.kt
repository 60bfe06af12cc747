/*
 * Paints a text-color button: after the normal MButton painting, it draws a small chevron at the
 * right edge and a rounded bar filled with swatch near the bottom.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D

/** 현재 색이 아래에 박힌 글자 색 버튼 */
class ColorSwatchButton(icon: Ico, style: BtnStyle) : MButton(null, icon, style, "글자 색") {
    /**
     * Read on every repaint, and assigning it triggers nothing, so the bar only shows a new color
     * the next time the button is painted.
     */
    var swatch: Color = Color.BLACK
    override fun paintComponent(g0: Graphics) {
        super.paintComponent(g0)
        // Drawing happens on a copy so that antialiasing and color changes stay out of the
        // caller's Graphics, and the copy is disposed at the end.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        Ico(Ico.K.CHEVRON_DOWN, 10, Moa.inkFaint).paintIcon(this, g, width - 13, height / 2 - 6)
        // 아래쪽에 현재 색 막대
        g.color = swatch
        // The bar sits 8 px in from the left and 8 px above the bottom and is 18 by 3.5 px, so on
        // a 30 px tall button it covers y 22 to 25.5.
        g.fill(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
        g.dispose()
    }
}
