/*
 * Draws small line icons for Swing by choosing a shape from kind and tracing it on a 24-unit grid
 * scaled to size pixels. paintIcon works on a copy of the Graphics, so its translate, scale, color
 * and stroke never reach the caller's context, and the shape branches build their outlines through
 * paintPath and paintRoundRect. An unknown kind paints nothing but still reports size by size.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon

/** kind 로 모양을 고르는 선 아이콘 (24 단위 좌표를 size 에 맞춰 그린다). */
class HIcon(private val kind: String, private val size: Int = 18, var color: Color = HomeColor.nav, private val stroke: Float = 2f) : Icon {
    override fun getIconWidth() = size
    override fun getIconHeight() = size
    override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.translate(x, y)
        // Scale from the 24-unit grid: size 18 gives 0.75, so point (12, 12) lands at (9, 9) past
        // x, y, and the 2-unit stroke draws 1.5 px wide because the stroke is scaled with the
        // shape.
        val s = size / 24.0
        g.scale(s, s)
        g.color = color
        g.stroke = BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        when (kind) {
            "home" -> paintPath(g, floatArrayOf(3f, 11f, 12f, 4f, 21f, 11f, 21f, 20f, 15f, 20f, 15f, 14f, 9f, 14f, 9f, 20f, 3f, 20f), close = true)
            "folder" -> paintPath(g, floatArrayOf(3f, 7f, 3f, 19f, 21f, 19f, 21f, 7f, 11f, 7f, 9f, 5f, 3f, 5f), close = true)
            "more" -> for (cx in floatArrayOf(5f, 12f, 19f)) g.fill(Ellipse2D.Float(cx - 1.8f, 10.2f, 3.6f, 3.6f))
            "grid" -> { paintRoundRect(g, 3f, 3f, 7f, 7f, 1f); paintRoundRect(g, 14f, 3f, 7f, 7f, 1f); paintRoundRect(g, 3f, 14f, 7f, 7f, 1f); paintRoundRect(g, 14f, 14f, 7f, 7f, 1f) }
            "plus" -> { paintPath(g, floatArrayOf(12f, 5f, 12f, 19f)); paintPath(g, floatArrayOf(5f, 12f, 19f, 12f)) }
            "clock" -> { g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f)); paintPath(g, floatArrayOf(12f, 7f, 12f, 12f, 15f, 14f)) }
            "phone" -> { paintRoundRect(g, 7f, 2f, 10f, 20f, 2f); paintPath(g, floatArrayOf(11f, 18f, 13f, 18f)) }
            "gear" -> {
                g.draw(Ellipse2D.Float(9f, 9f, 6f, 6f))
                // Eight spokes 45 degrees apart run from radius 6.5 to 9.5 around the centre; i =
                // 2 gives a = π/2 and a spoke from (12, 18.5) to (12, 21.5).
                for (i in 0 until 8) { val a = Math.PI / 4 * i; g.draw(Line2D.Double(12 + 6.5 * Math.cos(a), 12 + 6.5 * Math.sin(a), 12 + 9.5 * Math.cos(a), 12 + 9.5 * Math.sin(a))) }
                g.draw(Ellipse2D.Float(5.5f, 5.5f, 13f, 13f))
            }
            "search" -> { g.draw(Ellipse2D.Float(4f, 4f, 14f, 14f)); paintPath(g, floatArrayOf(20f, 20f, 16.5f, 16.5f)) }
            "shield" -> {
                paintPath(g, floatArrayOf(12f, 2f, 4f, 5f, 4f, 11f))
                val p = Path2D.Float(); p.moveTo(4.0, 11.0); p.curveTo(4.0, 16.0, 7.5, 20.0, 12.0, 22.0); p.curveTo(16.5, 20.0, 20.0, 16.0, 20.0, 11.0); g.draw(p)
                paintPath(g, floatArrayOf(20f, 11f, 20f, 5f, 12f, 2f))
                paintPath(g, floatArrayOf(9f, 12f, 11f, 14f, 15f, 10f))
            }
            "upload" -> {
                paintPath(g, floatArrayOf(12f, 15f, 12f, 3f)); paintPath(g, floatArrayOf(7f, 8f, 12f, 3f, 17f, 8f))
                paintPath(g, floatArrayOf(20f, 15f, 20f, 19f, 18f, 21f, 6f, 21f, 4f, 19f, 4f, 15f))
            }
        }
        g.dispose()
    }
    private fun paintPath(g: Graphics2D, p: FloatArray, close: Boolean = false) {
        // p holds x, y pairs: the first pair starts the path and each later pair adds a straight
        // segment, so its length must be even and at least 2.
        val path = Path2D.Float(); path.moveTo(p[0].toDouble(), p[1].toDouble())
        var i = 2; while (i < p.size) { path.lineTo(p[i].toDouble(), p[i + 1].toDouble()); i += 2 }
        if (close) path.closePath(); g.draw(path)
    }
    /**
     * RoundRectangle2D takes arc width and height, which are diameters, so the corner radius r is
     * doubled.
     */
    private fun paintRoundRect(g: Graphics2D, x: Float, y: Float, w: Float, h: Float, r: Float) = g.draw(RoundRectangle2D.Float(x, y, w, h, r * 2, r * 2))
}
