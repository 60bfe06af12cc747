/*
 * Draws a simple bar, line or pie chart for a sheet cell range into a w×h area. data reads the
 * range: its first row gives series names, its first column gives category labels, and the
 * remaining cells give the values. paint calls data, draws the frame and title, then takes either
 * the pie branch or the axis-based bar/line branch, and finishes with a legend. All drawing goes
 * to a copy of the caller's Graphics2D that is disposed on both exit paths.
 */
package app.moa.desktop

import app.docviewer.api.CellValue
import app.docviewer.api.SheetData
import app.docviewer.api.columnName

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D

/** 시트 안에 그려 넣는 간단 차트(막대·선·원). */
object ChartPainter {
    /**
     * Series or slice i takes entry i modulo the table size, so colors repeat once the table runs
     * out.
     */
    val palette = intArrayOf(0xE1252F, 0x2B63D9, 0x14805E, 0xE8710A, 0x6B4FD8, 0x4B5363, 0xC8A100, 0x0E9AA7)

    /** 차트가 가리키는 셀 범위 → (카테고리, 시리즈명, 시리즈값). 숨긴 행은 건너뛴다. */
    fun data(sh: SheetData, ch: SheetChart): Triple<List<String>, List<String>, List<List<Double>>> {
        // Row r1 is the header, so data rows start at r1+1; if r2 <= r1 the range is empty.
        val rs = (ch.r1 + 1..ch.r2).filter { !sh.isRowHidden(it) }
        val cats = rs.map { sh.displayText(it, ch.c1) }
        val names = (ch.c1 + 1..ch.c2).map { sh.displayText(ch.r1, it).ifEmpty { columnName(it) } }
        // Cells that are not numbers count as 0.0, so text or blank cells plot as zero; vals is
        // indexed [series][row].
        val vals = (ch.c1 + 1..ch.c2).map { c ->
            rs.map { r -> (sh.cell(r, c) as? CellValue.Number)?.value ?: 0.0 }
        }
        return Triple(cats, names, vals)
    }

    fun paint(g0: Graphics2D, sh: SheetData, ch: SheetChart, w: Int, h: Int) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.color = Color(0xD3CFC6)
        g.drawRect(0, 0, w - 1, h - 1)
        val (cats, names, vals) = data(sh, ch)
        g.font = Moa.ui(13f, true)
        g.color = Moa.ink
        val title = ch.title.ifEmpty { if (names.size == 1) names[0] else "차트" }
        g.drawString(title, (w - g.fontMetrics.stringWidth(title)) / 2f, 22f)
        // Plot margins; left leaves room for the axis labels drawn at x=4.
        val top = 36; val bottom = h - 46; val left = 52; val right = w - 16
        g.font = Moa.ui(10.5f)

        if (ch.type == SheetChart.Type.PIE) {
            // Only the first series is used, by magnitude, and tot falls back to 1.0 so all-zero
            // data gives empty slices instead of dividing by zero.
            val v = vals.firstOrNull().orEmpty()
            val tot = v.sumOf { kotlin.math.abs(it) }.let { if (it > 0) it else 1.0 }
            val d = (minOf(right - left, bottom - top) - 10)
            val cx = left + (right - left - d) / 2
            // Slices start at 90° (top), and negative sweeps run clockwise; values 1 and 3 give
            // sweeps of -90 and -270.
            var a = 90.0
            v.forEachIndexed { i, x ->
                val sweep = -(kotlin.math.abs(x) / tot) * 360
                g.color = Color(palette[i % palette.size])
                g.fill(Arc2D.Double(cx.toDouble(), top + 5.0, d.toDouble(), d.toDouble(), a, sweep, Arc2D.PIE))
                a += sweep
            }
            legend(g, cats, w, h); g.dispose(); return
        }
        val all = vals.flatten()
        // The range always includes zero: values 5..20 give mn 0 and mx 20.
        val mx = (all.maxOrNull() ?: 1.0).coerceAtLeast(0.0)
        val mn = (all.minOrNull() ?: 0.0).coerceAtMost(0.0)
        val span = (mx - mn).let { if (it > 0) it else 1.0 }
        // Maps mn to bottom and mx to top; with bottom 254, top 36 and span 20, v=10 maps to
        // 254-0.5*218=145.
        fun y(v: Double) = bottom.toFloat() - ((v - mn) / span * (bottom - top)).toFloat()
        g.color = Color(0xEDEBE6)
        for (k in 0..4) {
            val v = mn + span * k / 4
            g.drawLine(left, y(v).toInt(), right, y(v).toInt())
            g.color = Moa.inkFaint; g.drawString(Text.fmt(v), 4f, y(v) + 4)
            g.color = Color(0xEDEBE6)
        }
        // At least 1, so that an empty category list does not divide by zero.
        val n = cats.size.coerceAtLeast(1)
        val slot = (right - left).toFloat() / n
        g.color = Moa.inkSoft
        cats.forEachIndexed { i, c ->
            val t = if (g.fontMetrics.stringWidth(c) > slot) c.take(4) + "…" else c
            g.drawString(t, left + slot * i + (slot - g.fontMetrics.stringWidth(t)) / 2, bottom + 14f)
        }
        vals.forEachIndexed { si, series ->
            g.color = Color(palette[si % palette.size])
            if (ch.type == SheetChart.Type.BAR) {
                // Bars share 70% of the slot after 15% padding; slot 100 with 2 series gives bw
                // 35, at x offsets 15 and 50.
                val bw = (slot * 0.7f) / vals.size
                series.forEachIndexed { i, v ->
                    val x = left + slot * i + slot * 0.15f + bw * si
                    val y0 = y(0.0)
                    // Each bar spans from the zero line to the value, so negative bars grow
                    // downward.
                    g.fill(Rectangle2D.Float(x, minOf(y0, y(v)), bw - 1, kotlin.math.abs(y(v) - y0)))
                }
            } else {
                g.stroke = BasicStroke(2.2f)
                val pts = series.mapIndexed { i, v -> (left + slot * i + slot / 2) to y(v) }
                for (i in 1 until pts.size) g.draw(Line2D.Float(pts[i - 1].first, pts[i - 1].second, pts[i].first, pts[i].second))
                pts.forEach { (x, yy) -> g.fill(Ellipse2D.Float(x - 3, yy - 3, 6f, 6f)) }
            }
        }
        if (names.size > 1) legend(g, names, w, h)
        g.dispose()
    }

    private fun legend(g: Graphics2D, items: List<String>, w: Int, h: Int) {
        g.font = Moa.ui(10.5f)
        // Items run left to right and stop once x passes w-40; later items are dropped, not
        // wrapped.
        var x = 12f; val y = h - 12f
        items.forEachIndexed { i, t ->
            if (x > w - 40) return
            g.color = Color(palette[i % palette.size]); g.fillRect(x.toInt(), (y - 8).toInt(), 9, 9)
            g.color = Moa.inkSoft; g.drawString(t, x + 13, y)
            x += 22f + g.fontMetrics.stringWidth(t)
        }
    }
}
