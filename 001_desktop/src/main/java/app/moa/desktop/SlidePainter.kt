package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Rectangle
import java.awt.Shape
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/**
 * 슬라이드를 720×405 논리 좌표계로 그린다.
 */
object SlidePainter {

    /** 슬라이드 레이아웃별 글자 상자 (논리 좌표). */
    fun titleBox(s: Slide) = when (s.layout) {
        // A zero-width box makes text() skip this slot, so BLANK slides draw no title.
        Slide.Layout.TITLE -> Rectangle(60, 130, 600, 90)
        Slide.Layout.SECTION -> Rectangle(60, 170, 600, 70)
        Slide.Layout.BLANK -> Rectangle(0, 0, 0, 0)
        else -> Rectangle(48, 34, 624, 56)
    }

    fun bodyBox(s: Slide) = when (s.layout) {
        Slide.Layout.TITLE -> Rectangle(60, 232, 600, 60)
        Slide.Layout.SECTION -> Rectangle(60, 246, 600, 40)
        // TITLE_ONLY and BLANK get an empty body box, so their body text is never drawn.
        Slide.Layout.BLANK, Slide.Layout.TITLE_ONLY -> Rectangle(0, 0, 0, 0)
        else -> Rectangle(48, 104, 624, 266)
    }

    fun titleSize(s: Slide) = when (s.layout) {
        Slide.Layout.TITLE -> 40f
        Slide.Layout.SECTION -> 34f
        else -> 28f
    }

    fun bodySize(s: Slide) = when (s.layout) {
        Slide.Layout.TITLE -> 20f
        Slide.Layout.SECTION -> 18f
        else -> 20f
    }

    fun font(size: Float, bold: Boolean): Font = Moa.ui(size, bold)

    /**
     * Works on a copy of g0, so the scale, colour, stroke and font set here do not leak to the
     * caller. Scale 1 draws at the 720×405 logical size.
     */
    fun paint(g0: Graphics2D, d: Deck, s: Slide, scale: Float, drawText: Boolean = true, placeholders: Boolean = false) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.scale(scale.toDouble(), scale.toDouble())
        val t = d.theme

        // 배경
        g.color = Color(if (s.bg != 0xFFFFFF) s.bg else t.bg)
        // A slide bg of exactly 0xFFFFFF falls back to the theme background, so that value cannot
        // force white over a non-white theme.
        g.fillRect(0, 0, 720, 405)

        // 장식 (레이아웃별)
        g.color = Color(t.accent)
        when (s.layout) {
            Slide.Layout.TITLE -> {
                g.fillRect(60, 120, 56, 5)
                g.fillOval(660, 345, 22, 22)
            }
            Slide.Layout.SECTION -> g.fillRect(0, 0, 14, 405)
            Slide.Layout.BLANK -> {}
            else -> {
                g.fillRect(48, 92, 40, 3)
                g.fillOval(690, 383, 10, 10)
            }
        }

        // Images are stretched to their w×h box, so bicubic interpolation is set before drawing
        // them.
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)

        // 이미지 (맨 뒤)
        for (im in s.images) {
            // An image that yields null is drawn as a grey box with the same bounds.
            val bi = im.image()
            if (bi != null) {
                g.drawImage(bi, im.x.toInt(), im.y.toInt(), im.w.toInt(), im.h.toInt(), null)
            } else {
                g.color = Color(0xDDDDDD)
                g.fillRect(im.x.toInt(), im.y.toInt(), im.w.toInt(), im.h.toInt())
            }
        }

        // 도형
        for (sh in s.shapes) shape(g, sh)
        // 표
        for (t in s.tables) table(g, t, d)

        // Layers are painted back to front: background, decoration, images, shapes, tables, then
        // text on top. With drawText false, only the non-text layers appear.
        if (drawText) {
            text(g, s.title, titleBox(s), font(titleSize(s), true), Color(t.ink),
                false, if (placeholders) "제목을 입력하세요" else null)
            text(g, s.body, bodyBox(s), font(bodySize(s), false), Color(t.sub),
                s.layout == Slide.Layout.CONTENT,
                if (placeholders) (if (s.layout == Slide.Layout.CONTENT) "내용을 입력하세요" else "부제목") else null)
        }
        g.dispose()
    }

    fun shapePath(sh: SShape): Shape {
        val x = sh.x; val y = sh.y; val w = sh.w; val h = sh.h
        return when (sh.kind) {
            SShape.Kind.RECT -> Rectangle2D.Float(x, y, w, h)
            // The corner arc is 33% of the shorter side. For example, 120×60 gives 19.8.
            SShape.Kind.ROUND -> RoundRectangle2D.Float(x, y, w, h, minOf(w, h) * 0.33f, minOf(w, h) * 0.33f)
            SShape.Kind.ELLIPSE -> Ellipse2D.Float(x, y, w, h)
            SShape.Kind.TRIANGLE -> Path2D.Float().apply {
                moveTo((x + w / 2), y); lineTo(x + w, y + h); lineTo(x, y + h); closePath()
            }
            SShape.Kind.ARROW -> Path2D.Float().apply {
                // The head is 40% of the width, capped at the height, and the shaft spans the
                // middle half of the height. For example, w=200 and h=60 give hw=60, so the shaft
                // ends at x+140.
                val hw = minOf(w * 0.4f, h) // 화살촉 폭
                moveTo(x, y + h * 0.25f); lineTo(x + w - hw, y + h * 0.25f)
                lineTo(x + w - hw, y); lineTo(x + w, y + h / 2); lineTo(x + w - hw, y + h)
                lineTo(x + w - hw, y + h * 0.75f); lineTo(x, y + h * 0.75f); closePath()
            }
            SShape.Kind.LINE -> Line2D.Float(x, y, x + w, y + h)
        }
    }

    private fun shape(g: Graphics2D, sh: SShape) {
        val p = shapePath(sh)
        // fill and line below 0 mean none. A LINE is never filled.
        if (sh.kind != SShape.Kind.LINE && sh.fill >= 0) { g.color = Color(sh.fill); g.fill(p) }
        if (sh.line >= 0) { g.color = Color(sh.line); g.stroke = BasicStroke(if (sh.kind == SShape.Kind.LINE) 3f else 1.5f); g.draw(p) }
        if (sh.text.isNotEmpty() && sh.kind != SShape.Kind.LINE) {
            g.font = font(16f, true); g.color = Color(sh.textColor)
            val fm = g.fontMetrics
            // 여러 줄을 도형 안에 세로 중앙 정렬.
            val lines = sh.text.split('\n')
            // Centres the text block vertically. For example, h=100 with 2 lines of height 20 puts
            // the first baseline at y+30+ascent.
            var yy = sh.y + (sh.h - lines.size * fm.height) / 2 + fm.ascent
            for (l in lines) {
                g.drawString(l, sh.x + (sh.w - fm.stringWidth(l)) / 2, yy)
                yy += fm.height
            }
        }
    }

    private fun table(g: Graphics2D, t: STable, d: Deck) {
        // An empty table draws nothing. Cell sizes divide by rows and cols.
        if (t.rows == 0 || t.cols == 0) return
        val cw = t.w / t.cols; val rh = t.h / t.rows
        g.font = font(13f, false)
        for (r in 0 until t.rows) for (c in 0 until t.cols) {
            val x = t.x + c * cw; val y = t.y + r * rh
            // Row 0 is the accent header. Later even rows are tinted and odd rows are white.
            g.color = when { r == 0 -> Color(d.theme.accent); r % 2 == 0 -> Color(0xF3F1EC); else -> Color.WHITE }
            g.fill(Rectangle2D.Float(x, y, cw, rh))
            g.color = Color(0xD3CFC6); g.stroke = BasicStroke(0.8f); g.draw(Rectangle2D.Float(x, y, cw, rh))
            g.font = font(13f, r == 0)
            g.color = if (r == 0) Color.WHITE else Color(0x1C2230)
            val fm = g.fontMetrics
            // 열 폭을 넘치는 글은 잘라낸다 (겹침 방지).
            var txt = t.cells[r][c]
            // Drops one character at a time until the text fits in the cell minus 10 padding. If
            // nothing fits, the text becomes empty.
            while (txt.isNotEmpty() && fm.stringWidth(txt) > cw - 10) txt = txt.dropLast(1)
            // This baseline centres the glyphs vertically in the row.
            g.drawString(txt, x + 6, y + (rh + fm.ascent - fm.descent) / 2)
        }
    }

    private fun text(g: Graphics2D, txt: String, box: Rectangle, f: Font, c: Color, bullets: Boolean, ph: String?) {
        if (box.width == 0) return
        // Empty text shows the placeholder if one is given and otherwise draws nothing. The
        // placeholder uses alpha 90 of 255.
        val show = if (txt.isEmpty()) ph ?: return else txt
        g.font = f; g.color = if (txt.isEmpty()) Color(c.red, c.green, c.blue, 90) else c
        val fm = g.fontMetrics
        var y = box.y + fm.ascent
        for (line in show.split('\n')) {
            var x = box.x.toFloat()
            // Blank lines get no bullet. Wrapped rows keep the 22 indent.
            if (bullets && line.isNotBlank()) { g.fillOval(box.x + 2, y - fm.ascent / 2 - 3, 7, 7); x += 22 }
            // 줄 바꿈 (한국어 어절 무시, 글자 단위).
            var rest = line
            while (true) {
                var n = rest.length
                // Keeps the longest prefix that fits the width left after the indent. At least one
                // character is taken per row so the loop always advances.
                while (n > 0 && fm.stringWidth(rest.substring(0, n)) > box.width - (x - box.x)) n--
                if (n == 0 && rest.isNotEmpty()) n = 1
                // Rows are 1.25× font height. An empty line still advances one row.
                g.drawString(rest.substring(0, n), x, y.toFloat()); y += (fm.height * 1.25f).toInt()
                rest = rest.substring(n); if (rest.isEmpty()) break
            }
            // Overflow is not clipped. Drawing stops only once y passes three font heights below
            // the box.
            if (y > box.y + box.height + fm.height * 3) return
        }
    }

    /** 지정한 폭으로 슬라이드를 그린 이미지. */
    fun image(d: Deck, s: Slide, w: Int): BufferedImage {
        // Height keeps the 16:9 ratio, truncated. For example, w=1280 gives 720.
        val sc = w / 720f; val im = BufferedImage(w, (405f * sc).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = im.createGraphics(); paint(g, d, s, sc, true, false); g.dispose(); return im
    }
}
