/*
 * Draws a sample string in a rounded sunken box, styled by whatever the supplied spinner, check
 * boxes, font combo and color fields hold at paint time. It registers no listeners of its own, so
 * edits appear only when something repaints it, and color and highlight may be reassigned from
 * outside before that.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JSpinner

/** 글자 모양 미리보기 패널: 입력 조건을 그대로 페인팅해서 보여줌 */
class CharShapePreview(
    private val spinner: JSpinner, private val bold: JCheckBox, private val italic: JCheckBox,
    private val underline: JCheckBox, private val strike: JCheckBox, var color: Color,
    private val fontBox: JComboBox<String>, var highlight: Color?
) : JComponent() {
    init {
        setPreferredSize(Dimension(360, 64))
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        Moa.antialias(g); g.setColor(Moa.sunken)
        g.fill(RoundRectangle2D.Float(0f, 0f, getWidth().toFloat(), getHeight().toFloat(), 10f, 10f))
        // The spinner size is capped at 28 before the font is scaled by 1.33, so a value of 40
        // still renders at about 37.2.
        val cf = CharFmt(
            with(Dialogs) { spinner.f() }.coerceAtMost(28f), bold.isSelected, italic.isSelected,
            underline.isSelected, strike.isSelected, color.rgb, fontBox.getSelectedItem() as String?
        )
        g.setFont(FontResolver.font(cf.toCharStyle()).deriveFont(cf.size * 1.33f))
        val t = "가나다 AaBb 123"
        val fm = g.fontMetrics
        val x = (getWidth() - fm.stringWidth(t)) / 2f
        // Centers the ascent-to-descent box vertically: with height 64, ascent 30 and descent 8,
        // the baseline is at (64+30-8)/2 = 43.
        val y = (getHeight() + fm.ascent - fm.descent) / 2f
        // The highlight spans from the top of the ascent over the full font height, and is filled
        // before the text so the text lands on top.
        highlight?.let {
            g.setColor(it); g.fillRect(x.toInt(), (y - fm.ascent).toInt(), fm.stringWidth(t), fm.height)
        }
        g.setColor(color)
        g.drawString(t, x, y)
        // Underline and strike are 1-pixel bars in the text color, 3 pixels below the baseline and
        // a third of the ascent above it.
        if (underline.isSelected) g.fillRect(x.toInt(), (y + 3).toInt(), fm.stringWidth(t), 1)
        if (strike.isSelected) g.fillRect(x.toInt(), (y - fm.ascent / 3f).toInt(), fm.stringWidth(t), 1)
    }
}
