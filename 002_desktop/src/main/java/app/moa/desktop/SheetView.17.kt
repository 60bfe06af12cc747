/*
 * Prints a JTable across several pages. On the first print call, build picks a scale and makes a
 * plan: a list of row-range and column-range pairs, one pair per page. Each later print call
 * paints only its page's table band or bands, then draws centred header and footer text with
 * placeholders filled in. The plan and scale are stored state, so the PageFormat from the first
 * call decides the layout of every page. Snap stores an EditSheet with a before value and an
 * optional after value.
 */
package app.moa.desktop

import java.awt.print.Printable
import javax.swing.JTable

class SheetView : DocView {
    private class SheetPrintable(
        val t: JTable, val repeat: IntRange?, val fit: Boolean,
        val head: String = "", val foot: String = "", val fileName: String = "",
        val fitAll: Boolean = false
    ) : Printable {
        // Höhe oben reserviert, wenn eine Kopfzeile gedruckt wird
        private val headerHeight = if (head.isNotBlank()) 16.0 else 0.0
        /**
         * &P becomes the 1-based page number and &N the page count, which falls back to 1 while no
         * plan exists yet.
         */
        private fun fill(template: String, pageIndex: Int): String {
            val pages = plan?.size ?: 1
            return template
                .replace("&P", "${pageIndex + 1}")
                .replace("&N", "$pages")
                .replace("&D", java.time.LocalDate.now().toString())
                .replace("&F", fileName)
        }
        private fun rowY(r: Int) = t.getCellRect(r, 0, true).y
        private fun colX(c: Int) = t.getCellRect(0, c, true).x
        private var plan: List<Pair<IntRange, IntRange>>? = null
        private var scale = 1.0
        private fun build(pw: Double, ph: Double) {
            val tw = t.width.toDouble()
            // Scale only ever shrinks. Example: a 1000-wide table on a 500-wide page gives 0.5.
            scale = if (fit && tw > pw) pw / tw else 1.0
            // Fit-all: die ganze Tabellenhöhe auf eine Druckseite skalieren
            if (fitAll) {
                val th = t.height.toDouble()
                if (th * scale > ph - 18) scale = (ph - 18) / th
            }
            // 18 units are kept free for the footer. The result is in unscaled table units: ph 700
            // at scale 0.5 gives (700-18)/0.5 = 1364.
            val avail = (ph - 18) / scale
            // Wiederholzeilen auf Folgeseiten mit drucken
            val repeat = repeat
            // Height from the top of the first repeated row to the top of the row after the last
            // one.
            val repH = if (repeat != null) (rowY(repeat.last + 1).coerceAtLeast(0) - rowY(repeat.first)) else 0
            val rowsPages = mutableListOf<IntRange>()
            var r = 0
            while (r < t.rowCount) {
                // Only pages after the first that start below the repeated rows reserve repH,
                // which matches the extra band that print draws.
                var h = if (rowsPages.isNotEmpty() && repeat != null && r > repeat.last) repH else 0
                val start = r
                // The r == start condition puts at least one row on each page, even a row taller
                // than avail, so the loop always moves forward.
                while (r < t.rowCount && (r == start || h + t.getRowHeight(r) <= avail)) {
                    h += t.getRowHeight(r); r++
                }
                rowsPages.add(start until r)
            }
            val colPages = mutableListOf<IntRange>()
            // In fit mode all columns share one page strip, because the scale already made the
            // table width fit.
            if (fit) colPages.add(0 until t.columnCount)
            else {
                var c = 0
                while (c < t.columnCount) {
                    val s = c
                    var w = 0
                    while (c < t.columnCount && (c == s || w + t.columnModel.getColumn(c).width <= pw)) {
                        w += t.columnModel.getColumn(c).width; c++
                    }
                    colPages.add(s until c)
                }
            }
            // Column strips form the outer loop, so every row page of the first strip comes before
            // the next strip. pageIndex indexes this list.
            plan = colPages.flatMap { cs -> rowsPages.map { rs -> rs to cs } }
        }
        override fun print(graphics: java.awt.Graphics, pageFormat: java.awt.print.PageFormat, pageIndex: Int): Int {
            // Gezeichnet wird nur die angeforderte Seite
            if (plan == null) build(pageFormat.imageableWidth, pageFormat.imageableHeight - headerHeight)
            val plan = plan!!
            val (rs, cs) = plan.getOrNull(pageIndex) ?: return Printable.NO_SUCH_PAGE
            // Works on a copy so the translate and scale do not reach the header and footer drawn
            // later on graphics.
            val g = graphics.create() as java.awt.Graphics2D
            g.translate(pageFormat.imageableX, pageFormat.imageableY + headerHeight)
            g.scale(scale, scale)
            val x0 = colX(cs.first)
            val x1 = colX(cs.last) + t.columnModel.getColumn(cs.last).width
            // Zeilenband zeichnen, auf den Seitenausschnitt geclippt, und darunter weiterrücken
            var y = 0
            fun printBand(a: Int, b: Int) {
                val top = rowY(a)
                val h = rowY(b) + t.getRowHeight(b) - top
                val gg = (g.create() as java.awt.Graphics2D)
                // Shifts row a to the current y and column x0 to the left edge. The clip then
                // limits the full table paint to this band.
                gg.translate(-x0, y - top)
                gg.clipRect(x0, top, x1 - x0, h)
                t.paint(gg)
                gg.dispose()
                y += h
            }
            val repeat = repeat
            // Draws the repeated rows above the page's own rows, and y moves down past them.
            if (repeat != null && rs.first > repeat.last) printBand(repeat.first, repeat.last)
            printBand(rs.first, rs.last)
            g.dispose()
            // Kopfzeile (zentriert, Ausdruckdatum, Dateiname möglich)
            graphics.color = java.awt.Color.DARK_GRAY
            graphics.font = java.awt.Font("Dialog", java.awt.Font.PLAIN, 9)
            if (head.isNotBlank()) {
                val h = fill(head, pageIndex)
                graphics.drawString(h, (pageFormat.imageableX + pageFormat.imageableWidth / 2 -
                    graphics.fontMetrics.stringWidth(h) / 2).toInt(), (pageFormat.imageableY + 10).toInt())
            }
            // Fußzeile: eigene Vorlage mit Platzhaltern (&P &N &D &F) oder "- Seite -"
            val foot2 = if (foot.isNotBlank()) fill(foot, pageIndex) else "- ${pageIndex + 1} -"
            graphics.color = java.awt.Color.GRAY
            graphics.font = java.awt.Font("Dialog", java.awt.Font.PLAIN, 9)
            graphics.drawString(foot2, (pageFormat.imageableX + pageFormat.imageableWidth / 2 -
                graphics.fontMetrics.stringWidth(foot2) / 2).toInt(),
                (pageFormat.imageableY + pageFormat.imageableHeight - 4).toInt())
            return Printable.PAGE_EXISTS
        }
    }

    /**
     * before is fixed when created, and after may be set later.
     */
    private class Snap(val sheet: EditSheet, val before: Any, var after: Any? = null)

}
