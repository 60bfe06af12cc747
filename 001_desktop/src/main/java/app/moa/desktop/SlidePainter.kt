package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.AlphaComposite
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.Shape
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 슬라이드를 720×405 논리 좌표계로 그린다.
 */
object SlidePainter {

    /** 슬라이드 레이아웃별 글자 상자 (논리 좌표). 옮기거나 크기를 바꾼 자리는 그 자리. */
    fun titleBox(s: Slide): Rectangle = s.titleRect?.bounds ?: when (s.layout) {
        // A zero-width box makes text() skip this slot, so BLANK slides draw no title.
        Slide.Layout.TITLE -> Rectangle(60, 130, 600, 90)
        Slide.Layout.SECTION -> Rectangle(60, 170, 600, 70)
        Slide.Layout.BLANK -> Rectangle(0, 0, 0, 0)
        else -> Rectangle(48, 34, 624, 56)
    }

    fun bodyBox(s: Slide): Rectangle = s.bodyRect?.bounds ?: when (s.layout) {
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

    /** 편집기에서 글을 고치는 중인 도형 — 그 글은 편집기가 보이므로 그리지 않는다. */
    var editing: SShape? = null

    /** 제목·본문의 실제 글자 모양: 슬라이드에 지정한 값, 없으면 레이아웃과 테마의 기본값. */
    fun titleLook(d: Deck, s: Slide): Look = look(s.titleStyle, titleSize(s), true, d.th.ink, 0)
    fun bodyLook(d: Deck, s: Slide): Look =
        look(s.bodyStyle, bodySize(s), false, d.th.sub, if (s.layout == Slide.Layout.CONTENT) 1 else 0)
    private fun look(t: TStyle, size: Float, bold: Boolean, color: Int, list: Int) =
        Look(t.font, if (t.size > 0f) t.size else size, t.bold ?: bold, t.italic, t.underline, t.strike, t.shadow,
            if (t.color >= 0) t.color else color, if (t.align >= 0) t.align else 0, if (t.list >= 0) t.list else list, t.indent)

    fun fontOf(l: Look): Font = fontOf(l.font, l.size, l.bold, l.italic)
    /** name이 null이면 화면 글꼴, 아니면 내장·설치 글꼴에서 찾는다. */
    fun fontOf(name: String?, size: Float, bold: Boolean, italic: Boolean): Font {
        val st = (if (bold) Font.BOLD else 0) or (if (italic) Font.ITALIC else 0)
        if (name == null) return font(size, bold).let { if (italic) it.deriveFont(st) else it }
        return (FontPack.font(name, st) ?: Font(FontResolver.family(name), st, 1)).deriveFont(size)
    }

    /** 목록 종류 k의 n번째 머리 글자: 1 •, 3 ○, 4 ■, 5 ✓, 6 ➤, 2 "1.", 7 "가.", 8 "①". */
    fun bullet(list: Int, n: Int): String = when (list) {
        2 -> "$n."
        3 -> "○"; 4 -> "■"; 5 -> "✓"; 6 -> "➤"
        7 -> "${"가나다라마바사아자차카타파하"[(n - 1) % 14]}."
        8 -> if (n in 1..20) (0x2460 + n - 1).toChar().toString() else "($n)"
        else -> "•"
    }

    /** 표의 (r, c) 칸 — 열 너비·행 높이가 칸 수와 맞으면 그 비율로, 아니면 고르게 나눈다. */
    fun cellRect(t: STable, r: Int, c: Int): Rectangle2D.Float {
        fun span(a: FloatArray?, n: Int, size: Float, i: Int): Pair<Float, Float> {
            val v = a?.takeIf { it.size == n && it.sum() > 0f } ?: return (i * size / n) to (size / n)
            val k = size / v.sum()
            return (0 until i).sumOf { v[it].toDouble() }.toFloat() * k to v[i] * k
        }
        val (x, w) = span(t.colW, t.cols, t.w, c); val (y, h) = span(t.rowH, t.rows, t.h, r)
        return Rectangle2D.Float(t.x + x, t.y + y, w, h)
    }

    /**
     * Works on a copy of g0, so the scale, colour, stroke and font set here do not leak to the
     * caller. Scale 1 draws at the 720×405 logical size.
     */
    /**
     * pageNo, slideNo and animIx carry the slide number shown when the deck numbers its slides;
     * float = false leaves the title and body text to the editor's own text panes. Boxes in hide
     * are skipped, and animBox is drawn at progress animT of its animation.
     */
    fun paint(g0: Graphics2D, d: Deck, s: Slide, scale: Float, drawText: Boolean = true, placeholders: Boolean = false,
              pageNo: Int = 0, slideNo: Int = 0, float: Boolean = true, hide: Set<SBox> = emptySet(),
              animBox: SBox? = null, animT: Float = 1f, animIx: Int = 0) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.scale(scale.toDouble(), scale.toDouble())
        val t = d.th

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

        // 마스터 개체는 모든 슬라이드의 맨 뒤에, 그 위에 이 슬라이드의 개체
        if (s !== d.master) paintObjects(g, d, d.master, hide, animBox, animT)
        paintObjects(g, d, s, hide, animBox, animT)

        // Layers are painted back to front: background, decoration, master objects, slide objects,
        // then text on top. With drawText false, only the non-text layers appear.
        if (drawText && float) {
            text(g, s.title, titleBox(s).toFloatRect(), titleLook(d, s), t.accent,
                if (placeholders) "제목을 입력하세요" else null, false)
            text(g, s.body, bodyBox(s).toFloatRect(), bodyLook(d, s), t.accent,
                if (placeholders) (if (s.layout == Slide.Layout.CONTENT) "내용을 입력하세요" else "부제목") else null, false)
        }
        // 슬라이드 번호
        val no = listOf(pageNo, slideNo, animIx).firstOrNull { it > 0 }
        if (d.showNumbers && no != null && s !== d.master) {
            g.font = font(12f, false); g.color = Color(t.sub)
            // Right-aligned at x 680, left of the corner decoration.
            g.drawString("$no", 680f - g.fontMetrics.stringWidth("$no"), 396f)
        }
        g.dispose()
    }

    private fun Rectangle.toFloatRect() = Rectangle2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())

    /** 슬라이드의 개체(그림·미디어·도형·표)를 그 순서대로 그린다. hide에 든 것은 건너뛴다. */
    fun paintObjects(g: Graphics2D, d: Deck, s: Slide, hide: Set<SBox> = emptySet(), animBox: SBox? = null, animT: Float = 1f) {
        for (b in s.boxes()) {
            if (b in hide) continue
            val gg = g.create() as Graphics2D
            if (b === animBox) animate(gg, b, animT)
            when (b) {
                is SImg -> image(gg, b)
                is SMedia -> media(gg, b)
                is SShape -> shape(gg, b, d)
                is STable -> table(gg, b, d)
            }
            gg.dispose()
        }
    }

    /** 애니메이션 도중의 모습: 나타나기는 흐려졌다 짙어지고, 끝내기는 그 반대, 강조는 크기·회전·깜박임. */
    private fun animate(g: Graphics2D, b: SBox, t: Float) {
        val e = AnimSpec.parse(b.anim).effect
        val cx = (b.x + b.w / 2).toDouble(); val cy = (b.y + b.h / 2).toDouble()
        var alpha = if (e.startsWith("x:")) 1f - t else if (e.startsWith("e:")) 1f else t
        when (e.removePrefix("x:")) {
            "fly" -> g.translate(0.0, (if (e.startsWith("x:")) -t else 1f - t) * 405.0)
            "flyleft" -> g.translate((if (e.startsWith("x:")) -t else -(1f - t)) * 720.0, 0.0)
            "wipe" -> g.clip(Rectangle2D.Float(b.x, b.y, b.w * t, b.h))
            "zoom", "e:grow", "e:pulse" -> {
                val k = when (e) { "zoom" -> t; "x:zoom" -> 1f - t; else -> 1f + 0.15f * sin(PI * t).toFloat() }
                g.translate(cx, cy); g.scale(k.coerceAtLeast(0.01f).toDouble(), k.coerceAtLeast(0.01f).toDouble()); g.translate(-cx, -cy)
            }
            "spin", "e:spin" -> g.rotate(2 * PI * t, cx, cy)
            "e:blink" -> alpha = if (cos(6 * PI * t) > 0) 1f else 0.2f
            "disappear" -> alpha = if (t < 1f) 1f else 0f
        }
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
    }

    private fun image(g: Graphics2D, im: SImg) {
        // An image that yields null is drawn as a grey box with the same bounds.
        val bi = im.image()
        if (bi != null) {
            g.drawImage(bi, im.x.toInt(), im.y.toInt(), im.w.toInt(), im.h.toInt(), null)
        } else {
            g.color = Color(0xDDDDDD)
            g.fillRect(im.x.toInt(), im.y.toInt(), im.w.toInt(), im.h.toInt())
        }
    }

    /** 동영상·소리 개체: 어두운 판에 재생 표시와 파일 이름. */
    private fun media(g: Graphics2D, m: SMedia) {
        g.color = Color(0x1C2230); g.fill(RoundRectangle2D.Float(m.x, m.y, m.w, m.h, 8f, 8f))
        val r = minOf(m.w, m.h) * 0.3f; val cx = m.x + (if (m.video) m.w / 2 else r + 8f); val cy = m.y + m.h / 2
        g.color = Color.WHITE
        g.fill(Path2D.Float().apply { moveTo(cx - r / 2, cy - r / 2); lineTo(cx + r / 2, cy); lineTo(cx - r / 2, cy + r / 2); closePath() })
        g.font = font(11f, false)
        g.drawString(m.name, m.x + (if (m.video) 8f else 2 * r + 16f), if (m.video) m.y + m.h - 8f else cy + 4f)
    }

    fun shapePath(sh: SShape): Shape {
        val x = sh.x; val y = sh.y; val w = sh.w; val h = sh.h
        return when (sh.kind) {
            SShape.Kind.RECT, SShape.Kind.TEXT -> Rectangle2D.Float(x, y, w, h)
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
            SShape.Kind.DIAMOND -> Path2D.Float().apply {
                moveTo(x + w / 2, y); lineTo(x + w, y + h / 2); lineTo(x + w / 2, y + h); lineTo(x, y + h / 2); closePath()
            }
            SShape.Kind.STAR -> Path2D.Float().apply {
                // Ten points alternate between the outer ellipse and one at 40% of it, starting at the top.
                for (i in 0 until 10) {
                    val a = -PI / 2 + i * PI / 5; val k = if (i % 2 == 0) 0.5f else 0.2f
                    val px = x + w / 2 + (w * k * cos(a)).toFloat(); val py = y + h / 2 + (h * k * sin(a)).toFloat()
                    if (i == 0) moveTo(px, py) else lineTo(px, py)
                }
                closePath()
            }
        }
    }

    private fun shape(g: Graphics2D, sh: SShape, d: Deck) {
        val p = shapePath(sh)
        // fill and line below 0 mean none. A LINE is never filled.
        if (sh.kind != SShape.Kind.LINE && sh.fill >= 0) { g.color = Color(sh.fill); g.fill(p) }
        if (sh.line >= 0) { g.color = Color(sh.line); g.stroke = BasicStroke(if (sh.kind == SShape.Kind.LINE) 3f else 1.5f); g.draw(p) }
        // 여러 줄을 도형 안에 세로 중앙 정렬 (글상자는 위에서부터). 편집 중인 도형의 글은 편집기가 보인다.
        if (sh.text.isNotEmpty() && sh.kind != SShape.Kind.LINE && sh !== editing)
            text(g, sh.text, Rectangle2D.Float(sh.x + 6, sh.y + 2, sh.w - 12, sh.h - 4), sh.look(), d.th.accent, null,
                sh.kind != SShape.Kind.TEXT)
    }

    private fun table(g: Graphics2D, t: STable, d: Deck) {
        // An empty table draws nothing. Cell sizes divide by rows and cols.
        if (t.rows == 0 || t.cols == 0) return
        val size = if (t.fontSize > 0f) t.fontSize else 13f
        for (r in 0 until t.rows) for (c in 0 until t.cols) {
            val cr = cellRect(t, r, c)
            val x = cr.x; val y = cr.y; val cw = cr.width; val rh = cr.height
            // Row 0 is the accent header. Later even rows are tinted and odd rows are white; a
            // colour set on the cell wins.
            g.color = t.fills?.getOrNull(r)?.getOrNull(c)?.let { Color(it) }
                ?: when { r == 0 -> Color(d.th.accent); r % 2 == 0 -> Color(0xF3F1EC); else -> Color.WHITE }
            g.fill(Rectangle2D.Float(x, y, cw, rh))
            g.color = Color(0xD3CFC6); g.stroke = BasicStroke(0.8f); g.draw(Rectangle2D.Float(x, y, cw, rh))
            g.font = font(size, r == 0)
            g.color = t.colors?.getOrNull(r)?.getOrNull(c)?.let { Color(it) } ?: if (r == 0) Color.WHITE else Color(0x1C2230)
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

    /**
     * Draws txt in box with look l: paragraphs split at newlines, leading tabs and the indent
     * level move a paragraph 24 to the right, list marks go before non-blank paragraphs and words
     * wrap at the box width. Kind 1 marks are accent-coloured dots.
     */
    private fun text(g: Graphics2D, txt: String, box: Rectangle2D.Float, l: Look, accent: Int, ph: String?, vCenter: Boolean) {
        if (box.width <= 0f) return
        // Empty text shows the placeholder if one is given and otherwise draws nothing. The
        // placeholder uses alpha 90 of 255.
        val show = if (txt.isEmpty()) ph ?: return else txt
        val c = Color(l.color and 0xFFFFFF)
        g.font = fontOf(l); g.color = if (txt.isEmpty()) Color(c.red, c.green, c.blue, 90) else c
        val fm = g.fontMetrics
        class Row(val s: String, val lead: Float, val ind: Float, val mark: String?)
        val rows = ArrayList<Row>(); var n = 0
        for (line in show.split('\n')) {
            val tabs = line.takeWhile { it == '\t' }.length; val body = line.substring(tabs)
            val lead = (l.indent + tabs) * 24f
            // Blank lines get no mark. Wrapped rows keep the paragraph's indent.
            val mark = if (l.list > 0 && body.isNotBlank()) bullet(l.list, ++n) else null
            val ind = lead + if (l.list > 0) maxOf(fm.stringWidth("00.") + 6f, l.size * 1.1f) else 0f
            ShapePaint.wrap(body, (box.width - ind).coerceAtLeast(8f)) { fm.stringWidth(it).toFloat() }
                .forEachIndexed { k, s -> rows += Row(s, lead, ind, if (k == 0) mark else null) }
        }
        val lh = fm.height * 1.05f
        var y = (if (vCenter) box.y + (box.height - rows.size * lh) / 2 else box.y) + fm.ascent
        for (r in rows) {
            val w = fm.stringWidth(r.s)
            val x = when (l.align) { 1 -> box.x + r.ind + (box.width - r.ind - w) / 2; 2 -> box.x + box.width - w; else -> box.x + r.ind }
            r.mark?.let { m ->
                if (l.list == 1) { val dd = maxOf(4f, l.size * .32f); g.color = Color(accent); g.fill(Ellipse2D.Float(box.x + r.lead + 2f, y - fm.ascent / 2f - dd / 2 + fm.descent / 3f, dd, dd)) }
                else g.drawString(m, box.x + r.lead, y)
                g.color = if (txt.isEmpty()) Color(c.red, c.green, c.blue, 90) else c
            }
            if (l.shadow) { g.color = Color(0, 0, 0, 80); g.drawString(r.s, x + l.size / 16f, y + l.size / 16f); g.color = if (txt.isEmpty()) Color(c.red, c.green, c.blue, 90) else c }
            g.drawString(r.s, x, y)
            if (l.underline) g.fill(Rectangle2D.Float(x, y + fm.descent / 2f, w.toFloat(), maxOf(1f, l.size / 16f)))
            if (l.strike) g.fill(Rectangle2D.Float(x, y - fm.ascent / 3f, w.toFloat(), maxOf(1f, l.size / 16f)))
            y += lh
            // Overflow is not clipped. Drawing stops only once y passes three font heights below
            // the box.
            if (y > box.y + box.height + fm.height * 3) return
        }
    }

    /** 슬라이드 차트의 내용: 종류("bar"·"line"·"pie"), 제목, 계열 이름, 항목, 계열마다의 값. */
    data class ChartData(val type: String, val title: String, val names: List<String>, val cats: List<String>, val vals: List<List<Double>>)

    /**
     * The spec kept in SImg.chart: the type, the title and the tab-joined series names on the
     * first three lines, then one line per category with its values.
     */
    fun specFull(d: ChartData): String {
        fun clean(v: String) = v.replace('\t', ' ').replace('\n', ' ')
        return (listOf(d.type, clean(d.title), d.names.joinToString("\t") { clean(it) }) +
            d.cats.mapIndexed { i, c -> (listOf(clean(c)) + d.vals.map { (it.getOrNull(i) ?: 0.0).toString() }).joinToString("\t") })
            .joinToString("\n")
    }

    /** specFull의 반대. 줄이 모자라거나 값이 숫자가 아니면 null. */
    fun parseFull(spec: String): ChartData? {
        val l = spec.split('\n')
        if (l.size < 4) return null
        val names = l[2].split('\t')
        val rows = l.drop(3).map { it.split('\t') }
        val vals = names.indices.map { k -> rows.map { it.getOrNull(k + 1)?.toDoubleOrNull() ?: return null } }
        return ChartData(l[0], l[1], names, rows.map { it[0] }, vals)
    }

    /** 차트 그림 — 시트 차트와 같은 그리기로, 첫 계열은 테마 강조색. */
    fun chartImageFull(d: ChartData, accent: Int): BufferedImage {
        val sheet = EditSheet("chart", null).apply {
            d.names.forEachIndexed { k, n -> setRaw(0, k + 1, n) }
            d.cats.forEachIndexed { i, c -> setRaw(i + 1, 0, c); d.vals.forEachIndexed { k, v -> setRaw(i + 1, k + 1, (v.getOrNull(i) ?: 0.0).toString()) } }
        }
        val type = when (d.type) { "line" -> SheetChart.Type.LINE; "pie" -> SheetChart.Type.PIE; else -> SheetChart.Type.BAR }
        val ch = SheetChart(type, 0, 0, d.cats.size, d.names.size, 0f, 0f, title = d.title)
        val im = BufferedImage(640, 400, BufferedImage.TYPE_INT_ARGB)
        val g = im.createGraphics()
        val first = ChartPainter.palette[0]
        try { ChartPainter.palette[0] = accent; ChartPainter.paint(g, sheet, ch, im.width, im.height) }
        finally { ChartPainter.palette[0] = first; g.dispose() }
        return im
    }

    /** 지정한 폭으로 슬라이드를 그린 이미지. */
    fun image(d: Deck, s: Slide, w: Int): BufferedImage {
        // Height keeps the 16:9 ratio, truncated. For example, w=1280 gives 720.
        val sc = w / 720f; val im = BufferedImage(w, (405f * sc).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = im.createGraphics(); paint(g, d, s, sc, true, false); g.dispose(); return im
    }
}
