/*
 * Draws line-art toolbar icons as Swing Icon objects, choosing one outline per kind and drawing it
 * on a fixed 20-unit grid scaled to the requested pixel size. Each paint works on a private copy
 * of the Graphics, with antialiasing, translation to the icon origin, scaling, a faded tint for
 * disabled components and a round 1.6-unit stroke. Small local helpers turn coordinate lists and
 * centred glyphs into shapes, and the kind picks which helpers run. A companion object separately
 * maps ribbon item names to string icon ids, several of which share an id.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon

/** Stroke icon sized to [size], tinted [color]. */
class Ico(val kind: K, private val size: Int = 18, var color: Color = Moa.inkSoft) : Icon {
    /**
     * Width and height are both size, so the icon is always square.
     */
    override fun getIconWidth() = size
    override fun getIconHeight() = size

    override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
        // Works on a copy so the translate, scale, font, stroke and colour set below never leak
        // into the caller's Graphics; the copy is disposed at the end.
        val g = g0.create() as Graphics2D
        Moa.antialias(g); g.translate(x, y)
        // For example size 18 gives k = 0.9, so grid point 20 lands at 18 pixels and the 1.6
        // stroke becomes about 1.44 pixels; size 0 scales everything to nothing.
        val k = size / 20.0                     // draw on a 20×20 grid
        g.scale(k, k)
        // A disabled component gets the same RGB at alpha 90 of 255, replacing any alpha of color
        // itself; with no component the colour is used unchanged.
        g.color = if (c != null && !c.isEnabled) Color(color.red, color.green, color.blue, 90)
                  else color
        g.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

        fun ln(x1: Number, y1: Number, x2: Number, y2: Number) =
            g.draw(Line2D.Float(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat()))
        // Arguments are flat x,y pairs: the first pair starts the path and each later pair adds a
        // straight segment, so the count must be even and at least two or indexing throws.
        fun path(vararg pts: Number) {
            val p = Path2D.Float(); p.moveTo(pts[0].toFloat(), pts[1].toFloat())
            var i = 2; while (i < pts.size) { p.lineTo(pts[i].toFloat(), pts[i + 1].toFloat()); i += 2 }
            g.draw(p)
        }
        // fx is the horizontal centre and fy the baseline, both in grid units; the font is built
        // at size 1 and then derived to sz, which the scale also enlarges.
        fun text(s: String, style: Int, fx: Float, fy: Float, sz: Float = 13f) {
            g.font = Font(Moa.uiFamily, style, 1).deriveFont(sz)
            val fm = g.fontMetrics
            g.drawString(s, fx - fm.stringWidth(s) / 2f, fy)
        }

        // Every kind in K has a branch, so each icon draws something.
        when (kind) {
            K.HOME -> {
                path(3, 9.5, 10, 3.5, 17, 9.5)
                path(5, 8, 5, 16.5, 15, 16.5, 15, 8)
                path(8.5, 16.5, 8.5, 12, 11.5, 12, 11.5, 16.5)
            }
            // The page outline runs back to its top corner and then traces the folded corner; the
            // two lines form a plus centred at (10, 11.5).
            K.NEW -> { path(12, 2.5, 5, 2.5, 5, 17.5, 15, 17.5, 15, 5.5, 12, 2.5, 12, 5.5, 15, 5.5); ln(10, 9, 10, 14); ln(7.5, 11.5, 12.5, 11.5) }
            // OPEN and FOLDER deliberately share the same folder outline.
            K.OPEN, K.FOLDER -> path(2.5, 15.5, 2.5, 4.5, 7.5, 4.5, 9, 6.5, 17.5, 6.5, 17.5, 15.5, 2.5, 15.5)
            K.SAVE -> {
                g.draw(RoundRectangle2D.Float(3f, 3f, 14f, 14f, 3f, 3f))
                path(6.5, 3, 6.5, 7.5, 13.5, 7.5, 13.5, 3)
                g.draw(RoundRectangle2D.Float(6.5f, 11f, 7f, 6f, 1f, 1f))
            }
            K.PRINT -> {
                path(6, 7, 6, 2.5, 14, 2.5, 14, 7)
                g.draw(RoundRectangle2D.Float(2.5f, 7f, 15f, 7f, 2.5f, 2.5f))
                g.draw(Rectangle2D.Float(6f, 11.5f, 8f, 6f))
            }
            // The arrowhead points at (3.5, 7.5), and the shaft leaves that point before curving
            // down into a return stroke along y = 16.5.
            K.UNDO -> { path(7, 4, 3.5, 7.5, 7, 11); g.draw(Path2D.Float().apply { moveTo(3.5f, 7.5f); lineTo(12f, 7.5f); curveTo(15.5f, 7.5f, 17f, 10f, 17f, 12f); curveTo(17f, 14.5f, 15f, 16.5f, 12f, 16.5f); lineTo(8f, 16.5f) }) }
            // Mirrors UNDO across x = 10: each x becomes 20 − x, for example 7 → 13 and 3.5 →
            // 16.5.
            K.REDO -> { path(13, 4, 16.5, 7.5, 13, 11); g.draw(Path2D.Float().apply { moveTo(16.5f, 7.5f); lineTo(8f, 7.5f); curveTo(4.5f, 7.5f, 3f, 10f, 3f, 12f); curveTo(3f, 14.5f, 5f, 16.5f, 8f, 16.5f); lineTo(12f, 16.5f) }) }
            K.SEARCH -> { g.draw(Ellipse2D.Float(3f, 3f, 10f, 10f)); ln(11.5, 11.5, 16.5, 16.5) }
            K.CLOSE -> { ln(5.5, 5.5, 14.5, 14.5); ln(14.5, 5.5, 5.5, 14.5) }
            K.INFO -> { g.draw(Ellipse2D.Float(2.5f, 2.5f, 15f, 15f)); ln(10, 9, 10, 14); g.fill(Ellipse2D.Float(9f, 5.5f, 2f, 2f)) }
            K.KEY -> { g.draw(Ellipse2D.Float(2.5f, 7f, 7f, 7f)); path(9.5, 10.5, 17.5, 10.5, 17.5, 13.5); ln(14.5, 10.5, 14.5, 13) }
            K.ZOOM_IN -> { g.draw(Ellipse2D.Float(3f, 3f, 11f, 11f)); ln(12.5, 12.5, 17, 17); ln(6, 8.5, 11, 8.5); ln(8.5, 6, 8.5, 11) }
            K.ZOOM_OUT -> { g.draw(Ellipse2D.Float(3f, 3f, 11f, 11f)); ln(12.5, 12.5, 17, 17); ln(6, 8.5, 11, 8.5) }
            // Four L-shaped brackets, one per corner, each with 4-unit arms.
            K.FIT -> { path(3, 7, 3, 3, 7, 3); path(13, 3, 17, 3, 17, 7); path(3, 13, 3, 17, 7, 17); path(13, 17, 17, 17, 17, 13) }
            K.CHEVRON_DOWN -> path(5.5, 8, 10, 12.5, 14.5, 8)
            // Mirrors CHEVRON_DOWN across y = 10.
            K.CHEVRON_UP -> path(5.5, 12, 10, 7.5, 14.5, 12)
            K.DOWNLOAD -> { ln(10, 3, 10, 13); path(6, 9, 10, 13, 14, 9); path(4, 14, 4, 17, 16, 17, 16, 14) }
            K.CHEVRON_LEFT -> path(12, 5, 7, 10, 12, 15)
            K.CHEVRON_RIGHT -> path(8, 5, 13, 10, 8, 15)
            K.BOLD -> text(glyphA, Font.BOLD, 10f, 15.5f, 14f)
            K.ITALIC -> text(glyphA, Font.ITALIC, 10f, 15.5f, 14f)
            // The glyph baseline is raised to 14 so the underline at 17.2 sits clear of it.
            K.UNDERLINE -> { text(glyphA, Font.PLAIN, 10f, 14f, 13f); ln(4.5, 17.2, 15.5, 17.2) }
            // The strike line at y = 10.3 crosses the middle of a 13-unit glyph sitting on
            // baseline 15.
            K.STRIKE -> { text(glyphA, Font.PLAIN, 10f, 15f, 13f); ln(3.5, 10.3, 16.5, 10.3) }
            K.TEXT_COLOR -> text(glyphA, Font.BOLD, 10f, 13.5f, 12.5f)
            K.HIGHLIGHT -> { path(5, 13, 11.5, 6.5, 14.5, 9.5, 8, 16, 5, 16, 5, 13); ln(10.5, 7.5, 13.5, 10.5); ln(11.5, 6.5, 13.5, 4.5); ln(14.5, 9.5, 16.5, 7.5); ln(13.5, 4.5, 16.5, 7.5) }
            // The four alignment icons share rows at y 5, 8.5, 12 and 15.5; only where the shorter
            // lines start and end differs.
            K.ALIGN_LEFT -> { ln(3.5, 5, 16.5, 5); ln(3.5, 8.5, 12, 8.5); ln(3.5, 12, 16.5, 12); ln(3.5, 15.5, 10, 15.5) }
            K.ALIGN_CENTER -> { ln(3.5, 5, 16.5, 5); ln(6, 8.5, 14, 8.5); ln(3.5, 12, 16.5, 12); ln(7, 15.5, 13, 15.5) }
            K.ALIGN_RIGHT -> { ln(3.5, 5, 16.5, 5); ln(8, 8.5, 16.5, 8.5); ln(3.5, 12, 16.5, 12); ln(10, 15.5, 16.5, 15.5) }
            K.ALIGN_JUSTIFY -> { ln(3.5, 5, 16.5, 5); ln(3.5, 8.5, 16.5, 8.5); ln(3.5, 12, 16.5, 12); ln(3.5, 15.5, 16.5, 15.5) }
            // Three text lines sit on the right, and a vertical shaft with an arrowhead at each
            // end on the left.
            K.LINE_SPACING -> { ln(9, 5, 17, 5); ln(9, 10, 17, 10); ln(9, 15, 17, 15); path(3, 6, 5, 4, 7, 6); path(3, 14, 5, 16, 7, 14); ln(5, 4.5, 5, 15.5) }
            K.INDENT -> { ln(3.5, 4.5, 16.5, 4.5); ln(9.5, 8.5, 16.5, 8.5); ln(9.5, 12, 16.5, 12); ln(3.5, 16, 16.5, 16); path(3.5, 7.5, 6.5, 10.2, 3.5, 13) }
            // Same lines as INDENT; only the triangle points left instead of right.
            K.OUTDENT -> { ln(3.5, 4.5, 16.5, 4.5); ln(9.5, 8.5, 16.5, 8.5); ln(9.5, 12, 16.5, 12); ln(3.5, 16, 16.5, 16); path(6.5, 7.5, 3.5, 10.2, 6.5, 13) }
            // Two opposite arrows: the top one points right at (13, 7) and the bottom one points
            // left at (7, 13).
            K.REPLACE -> { path(3, 7, 13, 7); path(10, 4, 13, 7, 10, 10); path(17, 13, 7, 13); path(10, 10, 7, 13, 10, 16) }
            K.CHECK -> path(4, 10.5, 8, 14.5, 16, 5.5)
            K.PLUS -> { ln(10, 4.5, 10, 15.5); ln(4.5, 10, 15.5, 10) }
            K.MINUS -> ln(4.5, 10, 15.5, 10)
            K.CLOCK -> { g.draw(Ellipse2D.Float(2.5f, 2.5f, 15f, 15f)); path(10, 6, 10, 10, 13, 12) }
            K.DOC -> { path(12, 2.5, 5, 2.5, 5, 17.5, 15, 17.5, 15, 5.5, 12, 2.5, 12, 5.5, 15, 5.5); ln(7.5, 9.5, 12.5, 9.5); ln(7.5, 12.5, 12.5, 12.5) }
        }
        // Releases the copy made at the start of the method.
        g.dispose()
    }

    enum class K {
        HOME, NEW, OPEN, SAVE, PRINT, UNDO, REDO, SEARCH, CLOSE, INFO, KEY,
        ZOOM_IN, ZOOM_OUT, FIT, CHEVRON_DOWN, CHEVRON_LEFT, CHEVRON_RIGHT, CHEVRON_UP, DOWNLOAD,
        BOLD, ITALIC, UNDERLINE, STRIKE, TEXT_COLOR, HIGHLIGHT,
        ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_JUSTIFY, LINE_SPACING,
        INDENT, OUTDENT, REPLACE, CHECK, PLUS, MINUS, CLOCK, FOLDER, DOC
    }

    /** Ribbon icon ids (the names RIcon draws) under the names the ribbon items use. */
    companion object {
        /**
         * These string ids have no link to K; several names map to the same id, such as CUT and
         * CROP to "cut" and FILL and HIGHLIGHT to "highlight".
         */
        const val FILE_NEW = "new"; const val FILE_OPEN = "open"; const val FILE_SAVE = "save"; const val FILE_PRINT = "print"
        const val CUT = "cut"; const val COPY = "copy"; const val CROP = "cut"; const val ERASER = "deltable"
        const val ALIGN_LEFT = "alignleft"; const val ALIGN_CENTER = "aligncenter"; const val ALIGN_RIGHT = "alignright"
        const val ALIGN_TOP = "valigntop"; const val ALIGN_MIDDLE = "valignmid"; const val ALIGN_BOTTOM = "valignbot"
        const val BORDERS = "border"; const val PEN = "pen"; const val PEN_COLOR = "pencolor"; const val CELL_BG = "cellbg"
        const val FILL = "highlight"; const val FONT_COLOR = "color"; const val HIGHLIGHT = "highlight"; const val SHADOW = "cellbg"
        const val TABLE = "table"; const val INSERT_TABLE = "table"; const val TABLE_PROPS = "cellformat"
        const val INSERT_ROW = "insertrow"; const val INSERT_COL = "insertcol"
        const val IMAGE_PROPS = "cellformat"; const val IMAGE_ORIGINAL = "image"; const val SHAPE_PROPS = "cellformat"
        /**
         * Rotation reuses the undo and redo ids, and the flips reuse alignment ids.
         */
        const val IMAGE_ROTATE_LEFT = "undo"; const val IMAGE_ROTATE_RIGHT = "redo"
        const val FLIP_HORIZONTAL = "alignleft"; const val FLIP_VERTICAL = "valignbot"
        const val GROUP = "merge"; const val UNGROUP = "split"; const val TEXTBOX = "textbox"; const val WRAP_SQUARE = "textbox"
    }
}
