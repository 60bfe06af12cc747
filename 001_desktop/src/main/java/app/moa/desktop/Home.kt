/*
 * Draws rounded boxes with an optional fill and an optional solid or dashed border on a
 * Graphics2D.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D

private fun Graphics2D.box(x: Float, y: Float, w: Float, h: Float, r: Float, fill: Color?, border: Color?, dash: Boolean = false, bw: Float = 1f) {
    // Inset by half the border width so the stroke stays inside w by h: bw 1, x 0 and w 10 give a
    // shape from 0.5 to 9.5, inked from 0 to 10.
    val s = RoundRectangle2D.Float(x + bw / 2, y + bw / 2, w - bw, h - bw, r * 2, r * 2)
    if (fill != null) { color = fill; fill(s) }
    if (border != null) {
        color = border
        stroke = if (dash) BasicStroke(bw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(5f, 4f), 0f) else BasicStroke(bw)
        draw(s)
    }
}

/** The same rounded box, called as box(g, …) with Int or Float sizes. */
fun box(g: Graphics2D, x: Float, y: Float, w: Number, h: Number, r: Float, fill: Color?, border: Color?, dash: Boolean = false, bw: Float = 1f) =
    g.box(x, y, w.toFloat(), h.toFloat(), r, fill, border, dash, bw)
