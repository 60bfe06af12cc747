/*
 * Paints a sheet range as a chart onto a Graphics2D. shape decides whether the range's first row
 * holds series names and its first column holds category labels. valueCols and data then use that
 * to pull category labels, series names and numeric series, skipping hidden rows. paint fills the
 * frame and title, then branches by chart type: pie, horizontal bar and scatter draw and return
 * early, while stacked, area, bar and line share one vertical value axis. legend is shared by all
 * types.
 */
package app.moa.desktop

import app.docviewer.api.CellValue
import app.docviewer.api.SheetData
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * 시트의 차트를 Graphics2D 위에 그린다.
 */
object ChartPainter {

    /** 계열/슬라이스 색. */
    val palette = intArrayOf(
        0xE1252F, 0x2B63D9, 0x14805E, 0xE8710A, 0x6B4FD8, 0x4B5363, 0xC8A100, 0x0E9AA7
    )

    /** (머리글 행이 있는지, 항목 열이 있는지) */
    fun shape(sh: SheetData, ch: SheetChart): Pair<Boolean, Boolean> {
        val cols = ch.cols
        // With no explicit cols, a range wider than one column takes c1+1..c2 as value columns,
        // e.g. c1=0, c2=3 gives 1..3, while a one-column range uses c1 itself; this set only
        // serves the header-row test.
        val vcs = cols ?: if (ch.c2 > ch.c1) (ch.c1 + 1..ch.c2) else (ch.c1..ch.c2)
        // A header row needs at least two rows and some Text cell in row r1 among the value
        // columns.
        val headerRow =
            ch.r2 > ch.r1 && vcs.any { sh.cell(ch.r1, it) is CellValue.Text }
        // With explicit cols, c1 can be the label column only if it is not itself a value column;
        // otherwise the range must span several columns. In both cases c1 needs a Text cell
        // somewhere below the header row.
        val labelCol = (if (cols != null) !cols.contains(ch.c1) else ch.c2 > ch.c1) &&
            ((if (headerRow) ch.r1 + 1 else ch.r1)..ch.r2)
                .any { sh.cell(it, ch.c1) is CellValue.Text }
        return headerRow to labelCol
    }

    /**
     * Recomputes shape, so a label column shifts the value columns one to the right; explicit cols
     * are used unchanged.
     */
    fun valueCols(sh: SheetData, ch: SheetChart): List<Int> =
        ch.cols ?: ((if (shape(sh, ch).second) ch.c1 + 1 else ch.c1)..ch.c2).toList()

    /** 범주(가로축 라벨)·계열명·계열값. 숨김 행은 뺀다. */
    fun data(sh: SheetData, ch: SheetChart): Triple<List<String>, List<String>, List<List<Double>>> {
        val (headerRow, labelCol) = shape(sh, ch)
        // Hidden rows are filtered once here, so categories and every series stay aligned index by
        // index.
        val rs = ((if (headerRow) ch.r1 + 1 else ch.r1)..ch.r2).filter { !sh.isRowHidden(it) }
        val cols = valueCols(sh, ch)
        // Without a label column, categories are 1-based positions among visible rows, e.g. "1",
        // "2", "3" even if a hidden row sits between them.
        val cats = rs.mapIndexed { i, r ->
            if (labelCol) sh.displayText(r, ch.c1) else "${i + 1}"
        }
        // Name order: header cell, else a Text cell directly above the range, else empty.
        val names = cols.mapIndexed { i, c ->
            val n = if (headerRow) sh.displayText(ch.r1, c)
            else if (ch.r1 > 0 && sh.cell(ch.r1 - 1, c) is CellValue.Text) sh.displayText(ch.r1 - 1, c)
            else ""
            // Numbered fallback names apply only with several series; a lone series stays empty,
            // so the title fallback and legend omit it.
            n.ifEmpty { if (cols.size > 1) "계열${i + 1}" else "" }
        }
        // Any cell that is not a Number, text included, counts as 0.0.
        val vals = cols.map { c -> rs.map { (sh.cell(it, c) as? CellValue.Number)?.value ?: 0.0 } }
        return Triple(cats, names, vals)
    }

    fun paint(g0: Graphics2D, sh: SheetData, ch: SheetChart, w: Int, h: Int) {
        // Drawing on a copy keeps font, color, stroke and rotation changes from reaching the
        // caller; every return path disposes it.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.color = Color.WHITE; g.fillRect(0, 0, w, h)
        g.color = Color(0xD3CFC6); g.drawRect(0, 0, w - 1, h - 1)
        val (cats, names, vals) = data(sh, ch)
        g.font = Moa.ui(13f, true); g.color = Moa.ink
        val title = ch.title.ifEmpty { if (names.size == 1) names[0] else "" }
        if (title.isNotEmpty())
            g.drawString(title, (w - g.fontMetrics.stringWidth(title)) / 2f, 22f)

        // Plot box: top at pad, bottom at bot leaving room for category labels and legend, left
        // margin for value labels.
        val pad = 36; val bot = h - 46; val left = 52; val right = w - 16
        g.font = Moa.ui(10.5f)

        // 원형
        if (ch.type == SheetChart.Type.PIE) {
            // Pie uses only the first series, and each slice's share is the absolute value over
            // the absolute total.
            val vs = vals.firstOrNull() ?: emptyList()
            // An all-zero total becomes 1.0 to avoid dividing by zero; every slice then has zero
            // sweep.
            val total = vs.sumOf { kotlin.math.abs(it) }.let { if (it > 0) it else 1.0 }
            val d = minOf(right - left, bot - pad) - 10
            val cx = left + (right - left - d) / 2
            // Arc2D angles run counterclockwise from three o'clock, so starting at 90 with
            // negative sweeps fills clockwise from twelve. Values 1 and 3 give total 4: the first
            // slice sweeps -90 (90 to 0), the second -270.
            var ang = 90.0
            vs.forEachIndexed { i, v ->
                val sweep = -(kotlin.math.abs(v) / total) * 360
                g.color = Color(palette[i % palette.size])
                g.fill(Arc2D.Double(cx.toDouble(), pad + 5.0, d.toDouble(), d.toDouble(), ang, sweep, Arc2D.PIE))
                ang += sweep
            }
            if (ch.labels) {      // 조각에 값을 직접 단다
                g.font = Moa.ui(10f)
                var a2 = 90.0
                vs.forEach { v ->
                    val sweep = -(kotlin.math.abs(v) / total) * 360
                    // Labels retrace the same angles and sit at the slice's middle angle, 65% of
                    // the radius out; y is subtracted because screen y grows downward.
                    val mid = Math.toRadians(a2 + sweep / 2)
                    val rr = d / 2.0 * 0.65
                    g.color = Color.WHITE
                    val tx = Text.fmt(v)
                    g.drawString(tx, (cx + d / 2.0 + rr * cos(mid)).toFloat() - g.fontMetrics.stringWidth(tx) / 2,
                        (pad + 5.0 + d / 2.0 - rr * sin(mid)).toFloat() + 4)
                    a2 += sweep
                }
            }
            // Pie legend lists categories, since slices are categories; legend value 2 hides it.
            if (ch.legend != 2) legend(g, cats, w, h)
            g.dispose(); return
        }
        // 가로 막대
        if (ch.type == SheetChart.Type.BARH) {
            paintBarH(g, cats, if (ch.legend != 2) names else emptyList(), vals, w, h, pad, bot); g.dispose(); return
        }
        // 산점도 — 항목명을 수치 X로 읽고, 수치가 아니면 순번으로 대신한다.
        if (ch.type == SheetChart.Type.SCATTER) {
            paintScatter(g, cats, names, vals, pad, bot, left, right)
            if (names.size > 1 && ch.legend != 2) legend(g, names, w, h)
            g.dispose(); return
        }
        // 누적 막대는 계열을 쌓는다 — 축 범위를 합계 기준으로 잡아야 막대가 잘리지 않는다.
        val stackTotals = if (ch.type == SheetChart.Type.STACKED)
            // Per-category sums of positive values only, matching the stacking below, so the
            // tallest stack fits; the first series' length sets the category count.
            vals.firstOrNull()?.indices?.map { i -> vals.sumOf { if (i in it.indices) max(0.0, it[i]) else 0.0 } }
                ?: emptyList()
        else emptyList()
        val all = vals.flatten() + stackTotals
        // Clamping max to at least 0 and min to at most 0 keeps zero inside the axis, e.g. values
        // 5..20 give minV 0, maxV 20.
        val maxV = (all.maxOrNull() ?: 1.0).coerceAtLeast(0.0)
        val minV = (all.minOrNull() ?: 0.0).coerceAtMost(0.0)
        // An all-equal-to-zero range falls back to 1.0 to avoid division by zero.
        val range = (maxV - minV).takeIf { it > 0 } ?: 1.0
        // Maps minV to bot and maxV to pad: with minV 0, range 20, pad 36, bot 254, v=10 lands at
        // 145.
        fun py(v: Double) = bot - ((v - minV) / range * (bot - pad)).toFloat()

        // 눈금(가로선)과 값 라벨
        g.color = Color(0xEDEBE6)
        // Five gridlines at quarter steps of the range, each labeled at the left edge.
        for (k in 0..4) {
            val v = minV + range * k / 4
            val y = py(v)
            g.drawLine(left, y.toInt(), right, y.toInt())
            g.color = Moa.inkFaint
            g.drawString(Text.fmt(v), 4f, y + 4)
            g.color = Color(0xEDEBE6)
        }

        // At least one slot so an empty category list does not divide by zero.
        val n = cats.size.coerceAtLeast(1)
        val slot = (right - left).toFloat() / n
        g.color = Moa.inkSoft
        cats.forEachIndexed { i, c ->
            val x = left + slot * i
            // Labels wider than their slot are cut to four characters plus an ellipsis.
            val s = if (g.fontMetrics.stringWidth(c) > slot) c.take(4) + "…" else c
            g.drawString(s, x + (slot - g.fontMetrics.stringWidth(s)) / 2, bot + 14f)
        }
        // 누적 막대의 범주별 쌓인 값
        val stackAt = DoubleArray(n)

        vals.forEachIndexed { si, series ->
            g.color = Color(palette[si % palette.size])
            if (ch.type == SheetChart.Type.STACKED) {
                // Stacked bars take the middle 60% of the slot, offset 20% from its left.
                val bw = slot * 0.6f
                series.forEachIndexed { i, v ->
                    val lo = stackAt[i]; val hi = lo + max(0.0, v)
                    stackAt[i] = hi
                    val x = left + slot * i + slot * 0.2f
                    val yTop = py(hi); val yBot = py(lo)
                    g.fill(Rectangle2D.Float(x, yTop, bw, yBot - yTop))
                }
            } else if (ch.type == SheetChart.Type.AREA) {
                // Points sit at slot centers; the path drops to the zero line at both ends and
                // closes, so the fill spans from the baseline.
                val pts = series.mapIndexed { i, v -> Pair(left + slot * i + slot / 2, py(v)) }
                if (pts.isNotEmpty()) {
                    val path = Path2D.Float().apply {
                        moveTo(pts[0].first, py(0.0))
                        pts.forEach { lineTo(it.first, it.second) }
                        lineTo(pts.last().first, py(0.0)); closePath()
                    }
                    val base = Color(palette[si % palette.size])
                    // Alpha 120 keeps earlier series visible beneath later ones; the stroke set
                    // here stays on g for later drawing.
                    g.color = Color(base.red, base.green, base.blue, 120); g.fill(path)
                    g.color = base; g.stroke = BasicStroke(1.6f); g.draw(path)
                }
            } else if (ch.type == SheetChart.Type.BAR) {
                // Grouped bars share 70% of the slot with a 15% margin; slot 100 and two series
                // give bw 35, series 0 at +15 and series 1 at +50.
                val bw = slot * 0.7f / vals.size
                series.forEachIndexed { i, v ->
                    val x = left + slot * i + slot * 0.15f + bw * si
                    val y0 = py(0.0); val y1 = py(v)
                    // minOf and abs let negative values extend below the zero line.
                    g.fill(Rectangle2D.Float(x, minOf(y0, y1), bw - 1, kotlin.math.abs(y1 - y0)))
                }
            } else {
                g.stroke = BasicStroke(2.2f)
                val pts = series.mapIndexed { i, v -> Pair(left + slot * i + slot / 2, py(v)) }
                for (i in 1 until pts.size) g.draw(Line2D.Float(pts[i - 1].first, pts[i - 1].second, pts[i].first, pts[i].second))
                pts.forEach { (x, y) -> g.fill(Ellipse2D.Float(x - 3, y - 3, 6f, 6f)) }
            }
        }

        // 값 라벨 — 막대 위(꺾은선은 점 위). 누적은 쌓인 끝에 단다
        if (ch.labels) {
            g.font = Moa.ui(9.5f); g.color = Moa.ink
            vals.forEachIndexed { si, series ->
                series.forEachIndexed { i, v ->
                    val bw = slot * 0.7f / vals.size
                    val cx = when (ch.type) {
                        SheetChart.Type.BAR -> left + slot * i + slot * 0.15f + bw * si + bw / 2
                        else -> left + slot * i + slot / 2
                    }
                    val yv = if (ch.type == SheetChart.Type.STACKED)
                        // Stacked labels sit at the cumulative sum of positive values of this and
                        // earlier series at category i.
                        py(vals.take(si + 1).sumOf { if (i in it.indices) max(0.0, it[i]) else 0.0 })
                    else py(v)
                    val txt = Text.fmt(v)
                    g.drawString(txt, cx - g.fontMetrics.stringWidth(txt) / 2, yv - 3)
                }
            }
        }
        // 세로 축 제목
        if (ch.yTitle.isNotBlank()) {
            val gg = g.create() as Graphics2D
            gg.font = Moa.ui(10.5f); gg.color = Moa.inkSoft
            // After rotating by -90 degrees, rotated x equals minus the original y, so
            // -(pad+bot)/2 centers the title vertically and 12 is its distance from the left edge.
            gg.rotate(-Math.PI / 2)
            gg.drawString(ch.yTitle, -(pad + bot) / 2f - gg.fontMetrics.stringWidth(ch.yTitle) / 2f, 12f)
            gg.dispose()
        }
        // Legend appears only with several series, unless legend is 2.
        if (names.size > 1 && ch.legend != 2) legend(g, names, w, h)
        g.dispose()
    }

    /** 가로 막대 — X축 수치 눈금, 범주는 세로 라벨. 계열은 범주 슬롯을 나눠 쓴다. */
    private fun paintBarH(g: Graphics2D, cats: List<String>, names: List<String>,
                          vals: List<List<Double>>, w: Int, h: Int, pad: Int, bot: Int) {
        // A wider left margin holds category labels beside the bars.
        val left = 80; val right = w - 20
        val all = vals.flatten()
        val maxV = (all.maxOrNull() ?: 1.0).coerceAtLeast(0.0)
        val minV = (all.minOrNull() ?: 0.0).coerceAtMost(0.0)
        val range = (maxV - minV).takeIf { it > 0 } ?: 1.0
        fun px(v: Double) = left + ((v - minV) / range * (right - left)).toFloat()
        g.font = Moa.ui(10.5f)
        for (k in 0..4) {
            val v = minV + range * k / 4; val x = px(v)
            g.color = Color(0xEDEBE6); g.drawLine(x.toInt(), pad, x.toInt(), bot)
            g.color = Moa.inkFaint
            val s = Text.fmt(v); g.drawString(s, x - g.fontMetrics.stringWidth(s) / 2, bot + 14f)
        }
        val n = cats.size.coerceAtLeast(1)
        // Categories split the plot height; series share 70% of each slot, with coerceAtLeast(1)
        // guarding an empty vals.
        val slot = (bot - pad).toFloat() / n
        val bh = slot * 0.7f / vals.size.coerceAtLeast(1)
        cats.forEachIndexed { i, c ->
            g.color = Moa.inkSoft
            // Labels wider than the margin are cut to five characters and right-aligned 6px left
            // of the axis.
            val s = if (g.fontMetrics.stringWidth(c) > left - 8) c.take(5) + "…" else c
            g.drawString(s, left - 6f - g.fontMetrics.stringWidth(s), pad + slot * i + slot / 2 + 4)
        }
        vals.forEachIndexed { si, series ->
            g.color = Color(palette[si % palette.size])
            series.forEachIndexed { i, v ->
                val y = pad + slot * i + slot * 0.15f + bh * si
                val x0 = px(0.0); val x1 = px(v)
                g.fill(Rectangle2D.Float(minOf(x0, x1), y, kotlin.math.abs(x1 - x0), bh - 1))
            }
        }
        if (names.size > 1) legend(g, names, w, h)
    }

    /** 산점도 — 양쪽 축 모두 수치. X 범주가 숫자가 아니면 순번을 쓴다. */
    private fun paintScatter(g: Graphics2D, cats: List<String>, names: List<String>,
                             vals: List<List<Double>>, pad: Int, bot: Int, left: Int, right: Int) {
        // Thousands commas are stripped before parsing, so "1,200" becomes 1200.0; unparsable
        // labels such as "A" at index 2 become 3.0.
        val xs = cats.mapIndexed { i, c -> c.replace(",", "").toDoubleOrNull() ?: (i + 1).toDouble() }
        val all = vals.flatten()
        // Equal min and max get widened by 1 so the scale never divides by zero; only the y axis
        // is forced to include zero.
        val xmn = xs.minOrNull() ?: 0.0; val xmx = (xs.maxOrNull() ?: 1.0).let { if (it == xmn) xmn + 1 else it }
        val ymn = (all.minOrNull() ?: 0.0).coerceAtMost(0.0); val ymx = (all.maxOrNull() ?: 1.0).let { if (it == ymn) ymn + 1 else it }
        fun px(x: Double) = left + ((x - xmn) / (xmx - xmn) * (right - left)).toFloat()
        fun py(y: Double) = bot - ((y - ymn) / (ymx - ymn) * (bot - pad)).toFloat()
        g.font = Moa.ui(10.5f)
        for (k in 0..4) {
            val v = ymn + (ymx - ymn) * k / 4; val y = py(v)
            g.color = Color(0xEDEBE6); g.drawLine(left, y.toInt(), right, y.toInt())
            g.color = Moa.inkFaint; g.drawString(Text.fmt(v), 4f, y + 4)
        }
        for (k in 0..4) {          // X축 눈금
            val v = xmn + (xmx - xmn) * k / 4; val x = px(v)
            g.color = Moa.inkFaint
            val s = Text.fmt(v); g.drawString(s, x - g.fontMetrics.stringWidth(s) / 2, bot + 14f)
        }
        vals.forEachIndexed { si, series ->
            g.color = Color(palette[si % palette.size])
            series.forEachIndexed { i, v ->
                val x = px(xs.getOrElse(i) { 0.0 })
                g.fill(Ellipse2D.Float(x - 3.5f, py(v) - 3.5f, 7f, 7f))
            }
        }
    }

    /** 범례 — y는 차트 맨 아래선. 넘치면 거기서 끊는다. */
    private fun legend(g: Graphics2D, items: List<String>, w: Int, h: Int) {
        // Items run left to right along the bottom: a 9px swatch, then the name, each advancing by
        // 22 plus the text width.
        g.font = Moa.ui(10.5f); var lx = 12f; val ly = h - 12f
        items.forEachIndexed { i, nm ->
            if (lx > w - 40) return
            g.color = Color(palette[i % palette.size]); g.fillRect(lx.toInt(), (ly - 8).toInt(), 9, 9)
            g.color = Moa.inkSoft; g.drawString(nm, lx + 13, ly)
            lx += 22 + g.fontMetrics.stringWidth(nm)
        }
    }

}
