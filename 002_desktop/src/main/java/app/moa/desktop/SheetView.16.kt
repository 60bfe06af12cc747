package app.moa.desktop

import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import app.docviewer.api.columnName
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.border.AbstractBorder
import javax.swing.border.EmptyBorder
import javax.swing.table.DefaultTableCellRenderer

/** Spreadsheet view over an [EditSheet]. */
class SheetView : DocView {

    private var zoom = 1.0f // view zoom for cell text
    private var current: EditSheet = EditSheet("")

    var onStatusText: (String) -> Unit = {}

    /** Shifts one A1 reference matched in formula [f] by [dc] columns and [dr] rows; `$`-anchored parts stay. */
    private fun shiftRef(f: String, dc: Int, dr: Int, m: MatchResult): CharSequence {
        // a name followed by "(" is a function call, not a cell reference
        if (f.getOrNull(m.range.last + 1) == '(') return m.value
        var col = 0
        for (ch in m.groupValues[2].uppercase(Locale.ROOT)) col = col * 26 + (ch - 'A' + 1)
        val nc = if (m.groupValues[1].isEmpty()) col - 1 + dc else col - 1
        val nr = if (m.groupValues[3].isEmpty()) m.groupValues[4].toInt() + dr else m.groupValues[4].toInt()
        return if (nc >= 0 && nr >= 1) m.groupValues[1] + columnName(nc) + m.groupValues[3] + nr else m.value
    }

    private fun pastedStyle(cs: CellStyle, @Suppress("UNUSED_PARAMETER") old: CellStyle): CellStyle = cs

    /** Header row bold on [head] fill with white text, body rows banded with [band], boxed by column. */
    private fun tableFormatStyle(i: Int, head: Int, band: Int, c: Int, cs: IntArray?, st: CellStyle): CellStyle {
        val top = i == 0
        return st.copy(bold = top || st.bold, fontColor = if (top) -1 else st.fontColor,
            fill = if (top) head else if (i % 2 == 0) band else 0,
            borderLeft = c == cs!!.first(), borderRight = c == cs.last(), borderTop = true, borderBottom = true)
    }

    private fun borderStyle(kind: String, r: Int, rs: IntArray?, c: Int, cs: IntArray?, st: CellStyle): CellStyle =
        when (kind) {
            "bottom" -> st.copy(borderBottom = r == rs!!.last() || st.borderBottom)
            "all" -> st.copy(borderLeft = true, borderRight = true, borderTop = true, borderBottom = true)
            "out" -> {
                val top = st.borderTop || r == rs!!.first()
                val bottom = st.borderBottom || r == rs!!.last()
                val left = st.borderLeft || c == cs!!.first()
                val right = st.borderRight || c == cs!!.last()
                st.copy(borderLeft = left, borderRight = right, borderTop = top, borderBottom = bottom)
            }
            "top" -> st.copy(borderTop = r == rs!!.first() || st.borderTop)
            "none" -> st.copy(borderLeft = false, borderRight = false, borderTop = false, borderBottom = false)
            else -> st
        }

    private fun wrapStyle(v: Boolean, it: CellStyle): CellStyle = it.copy(wrap = v)

    private fun fontSizeStyle(pt: Float, it: CellStyle): CellStyle = it.copy(fontSizePt = pt)

    private fun fontNameStyle(name: String?, it: CellStyle): CellStyle = it.copy(fontName = name)

    /** Re-ticks every value box against the condition, then syncs the "all" box. */
    private fun refreshFilterBoxes(boxes: List<JCheckBox>, all: JCheckBox, condVal: JTextField, cond: JComboBox<String>) {
        boxes.forEach { b -> b.isSelected = pass(condVal, cond, b.getClientProperty("v") as String) }
        all.isSelected = boxes.all { it.isSelected }
    }

    private fun EditSheet.sortFilterAscending(fr: Int, c: Int): Boolean = sortRows(fr, usedRows() - 1, c, false, true)

    private fun EditSheet.sortFilterDescending(fr: Int, c: Int): Boolean = sortRows(fr, usedRows() - 1, c, true, true)

    private fun EditSheet.setRowHeights(rs: IntArray?, v: Float): Boolean {
        rs!!.forEach { setRowHeight(it, v) }
        return true
    }

    private fun EditSheet.setColumnWidths(cs: IntArray?, v: Float): Boolean {
        cs!!.forEach { setColumnWidth(it, v.coerceIn(4f, 1000f)) }
        return true
    }

    private inner class CellRenderer(val printing: Boolean = false, val r0: Int = 0, val c0: Int = 0) : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(t: JTable, v: Any?, sel0: Boolean, foc0: Boolean, tr: Int, tc: Int): Component {
            val r = tr + r0
            val c = tc + c0
            val sel = sel0 && !printing
            val foc = foc0 && !printing
            val l = super.getTableCellRendererComponent(t, v, sel, false, tr, tc) as JLabel
            val st = current.style(r, c)
            // points to pixels (96/72), scaled by zoom
            val font = st.fontName?.let { n ->
                Font(n, if (st.bold) Font.BOLD else Font.PLAIN, 1).deriveFont(st.fontSizePt * 1.3333334f * zoom * 0.95f)
            } ?: Moa.ui(st.fontSizePt * 1.3333334f * zoom * 0.95f, st.bold)
            l.font = font.let { if (st.italic) it.deriveFont(it.style or Font.ITALIC) else it }
            Color(st.fontColor, true).let { l.foreground = if (it.alpha == 0) Color.BLACK else it }
            l.background = if (sel) (if (foc) Color.WHITE else Moa.accentSoft)
                else if (st.fill != 0) Color(st.fill or 0xff000000.toInt()) else Color.WHITE
            val cv = current.cell(r, c)
            current.condStyle(r, c)?.let { (fl, fo) ->
                if (fl != 0 && !sel) l.background = Color(fl or 0xff000000.toInt())
                if (fo != 0) l.foreground = Color(fo or 0xff000000.toInt())
            }
            if (cv is CellValue.Error) l.foreground = Moa.danger
            l.horizontalAlignment = when (st.hAlign) {
                HAlign.LEFT, HAlign.JUSTIFY, HAlign.FILL -> SwingConstants.LEFT
                HAlign.CENTER -> SwingConstants.CENTER
                HAlign.RIGHT -> SwingConstants.RIGHT
                HAlign.GENERAL -> if (cv is CellValue.Number) SwingConstants.RIGHT else SwingConstants.LEFT
            }
            val edge = if (!st.borderTop && !st.borderBottom && !st.borderLeft && !st.borderRight) null
                else BorderFactory.createMatteBorder(if (st.borderTop) 1 else 0, if (st.borderLeft) 1 else 0,
                    if (st.borderBottom) 1 else 0, if (st.borderRight) 1 else 0, Color.BLACK)
            l.border = if (foc && sel) BorderFactory.createLineBorder(Moa.accent, 2)
                else if (edge != null) BorderFactory.createCompoundBorder(edge, EmptyBorder(0, 3, 0, 3))
                else EmptyBorder(0, 4, 0, 4)
            l.verticalAlignment = when (st.vAlign) {
                VAlign.TOP -> SwingConstants.TOP
                VAlign.CENTER -> SwingConstants.CENTER
                else -> SwingConstants.BOTTOM
            }
            if (st.underline) l.text = "<html><u>" + (v ?: "").toString().replace("<", "&lt;") + "</u></html>"
            l.icon = null
            if (current.links.containsKey(r to c)) {
                l.foreground = Color(0x0563C1)
                l.text = "<html><u>" + (v ?: "").toString().replace("<", "&lt;") + "</u></html>"
            }
            if (current.notes.containsKey(r to c) && !printing) l.border = BorderFactory.createCompoundBorder(NoteMark, l.border)
            if (!printing && sel0) {
                if (current.validFor(r, c)?.kind == "list") l.border = BorderFactory.createCompoundBorder(ListMark, l.border)
            }
            val filterRow = current.filterRow
            if (filterRow != null && filterRow == r && c < Math.max(current.usedCols(), 1)) {
                l.icon = FilterMark(current.filterCols.containsKey(c))
                l.horizontalTextPosition = SwingConstants.LEFT
                l.iconTextGap = 4
            }
            return l
        }
    }

    private class Change(val sheet: EditSheet, val r: Int, val c: Int, val before: String?, val after: String)

    /** Drop-down arrow shown on filter header cells; filled with the accent when the column is filtered. */
    private class FilterMark(val on: Boolean) : Icon {
        override fun getIconWidth(): Int = 14
        override fun getIconHeight(): Int = 14

        override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
            val g = g0.create() as Graphics2D
            Moa.antialias(g)
            g.color = if (on) Moa.accent else Color(0xF1EFEA)
            g.fillRoundRect(x, y, 14, 14, 4, 4)
            g.color = if (on) Color.WHITE else Moa.inkSoft
            g.fillPolygon(intArrayOf(x + 3, x + 11, x + 7), intArrayOf(y + 5, y + 5, y + 10), 3)
            g.dispose()
        }
    }

    /** Drop-down button drawn at the right edge of a cell with a list validation. */
    private object ListMark : AbstractBorder() {
        override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
            g.color = Color(0xF1EFEA)
            g.fillRect(x + w - 15, y + 1, 14, h - 2)
            g.color = Color(0x6E7583)
            val cy = y + h / 2
            g.fillPolygon(intArrayOf(x + w - 12, x + w - 4, x + w - 8), intArrayOf(cy - 2, cy - 2, cy + 3), 3)
        }

        override fun getBorderInsets(c: Component): Insets = Insets(0, 0, 0, 0)
    }

    /** Red corner triangle marking a cell with a note. */
    private object NoteMark : AbstractBorder() {
        override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, w: Int, h: Int) {
            g.color = Color(0xD7262E)
            g.fillPolygon(intArrayOf(x + w - 7, x + w - 1, x + w - 1), intArrayOf(y + 1, y + 1, y + 7), 3)
        }

        override fun getBorderInsets(c: Component): Insets = Insets(0, 0, 0, 0)
    }
}
