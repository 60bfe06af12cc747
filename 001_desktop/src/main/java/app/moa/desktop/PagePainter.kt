/*
 * Draws one laid-out page onto a Graphics2D whose transform already maps points to the device.
 * paint fills the white page area and passes the op list to paintOps, which sends each DrawOp kind
 * to a fill, a line, text, an image from ImageCache, or a dashed placeholder box. Colour, stroke
 * and font set here stay on the graphics afterwards.
 */
package app.moa.desktop

import app.docviewer.api.layout.DrawOp
import app.docviewer.api.layout.LaidOutPage
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D

/** 배치된 페이지를 Graphics2D에 그린다 */
internal object PagePainter {

    /** 페이지 영역은 이미 좌표계가 정해진 상태여야 한다(pt 단위). 흰 바탕부터 채운다. */
    fun paint(g: Graphics2D, p: LaidOutPage, images: ImageCache) {
        Moa.antialias(g)
        g.color = Color.WHITE
        g.fill(Rectangle2D.Float(0f, 0f, p.widthPt, p.heightPt))
        paintOps(g, p.ops, images)
    }

    /** 그리기 명령 목록을 차례로 그린다 */
    fun paintOps(g: Graphics2D, ops: List<DrawOp>, images: ImageCache) {
        // The clip is read in the page's point space. Each op is checked on its own, and the loop
        // goes on past a far op, so the list need not be sorted by y.
        val clip = g.clipBounds
        for (op in ops) {
            // 클립 영역 아래쪽 화면 밖은 건너뛴다
            if (clip != null && op.y > clip.maxY + 40) continue
            when (op) {
                is DrawOp.Rect -> {
                    g.color = Color(op.fill, true)
                    g.fill(Rectangle2D.Float(op.x, op.y, op.w, op.h))
                }
                is DrawOp.Line -> {
                    g.color = Color(op.color, true)
                    g.stroke = BasicStroke(op.width)
                    g.draw(Line2D.Float(op.x1, op.y, op.x2, op.y2))
                }
                is DrawOp.Text -> text(g, op)
                is DrawOp.Image -> {
                    val bi = images.get(op.imageId)
                    if (bi != null) {
                        // Width and height are truncated to whole units and kept at least 1, so an
                        // image narrower than 1 pt still gets a pixel.
                        g.drawImage(bi, op.x.toInt(), op.y.toInt(), op.w.toInt().coerceAtLeast(1), op.h.toInt().coerceAtLeast(1), null)
                    } else {
                        placeholder(g, op.x, op.y, op.w, op.h, "그림을 표시할 수 없음")
                    }
                }
                is DrawOp.Placeholder -> placeholder(g, op.x, op.y, op.w, op.h, op.label)
            }
        }
    }

    private fun text(g: Graphics2D, op: DrawOp.Text) {
        val s = op.style
        val f = FontResolver.font(s)
        var base = op.baseline
        // Superscript raises the glyphs by a third of the size and subscript lowers them by 0.15
        // of it; at 12 pt that is 3.96 pt up or 1.8 pt down.
        if (s.superscript) base -= s.sizePt * 0.33f
        if (s.subscript)   base += s.sizePt * 0.15f
        if (s.background != 0) {
            g.color = Color(s.background, true)
            // The highlight runs from 0.88 of the size above the unshifted baseline to 0.24 below
            // it, so it does not move with super- or subscript.
            g.fill(Rectangle2D.Float(op.x, op.baseline - s.sizePt * 0.88f, op.width, s.sizePt * 1.12f))
        }
        g.color = Color(s.color, true)
        g.font = f
        if (s.widthPercent != 100) {
            // 글자 폭(장평): 가로 방향으로만 늘리거나 줄인다.
            val t0 = g.transform
            // Translating to the start point before scaling keeps the start x fixed and stretches
            // only the glyph advance. The saved transform is restored so later ops are not scaled.
            g.translate(op.x.toDouble(), base.toDouble())
            g.scale(s.widthPercent / 100.0, 1.0)
            g.drawString(op.text, 0f, 0f)
            g.transform = t0
        } else {
            g.drawString(op.text, op.x, base)
        }
        if (s.underline) {
            // Line weight is a sixteenth of the size, 0.75 pt for 12 pt text; underline and strike
            // both use the unshifted baseline.
            g.stroke = BasicStroke(s.sizePt / 16f)
            g.draw(Line2D.Float(op.x, op.baseline + s.sizePt * 0.12f, op.x + op.width, op.baseline + s.sizePt * 0.12f))
        }
        if (s.strike) {
            g.stroke = BasicStroke(s.sizePt / 16f)
            g.draw(Line2D.Float(op.x, op.baseline - s.sizePt * 0.30f, op.x + op.width, op.baseline - s.sizePt * 0.30f))
        }
    }

    private fun placeholder(g: Graphics2D, x: Float, y: Float, w: Float, h: Float, label: String) {
        g.color = Color(0xFF9AA0AB.toInt())
        // Gray 0.5 pt border, dashed 2 on and 2 off; the label goes through tr and is drawn at 7
        // pt inside the top-left corner.
        g.stroke = BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(2f, 2f), 0f)
        g.draw(Rectangle2D.Float(x, y, w, h))
        g.font = Moa.ui(7f)
        g.drawString(tr(label), x + 2, y + 9)
    }
}
