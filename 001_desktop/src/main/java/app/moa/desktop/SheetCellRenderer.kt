/*
 * Draws a header cell as centered text with a bottom and right rule, and switches its colors and
 * font when the table reports that column as selected, whatever selection and focus flags Swing
 * passes in.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JTable
import javax.swing.border.EmptyBorder
import javax.swing.table.DefaultTableCellRenderer

/** Column header rendering; the selected column's header is highlighted. */
class SheetCellRenderer : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(
        table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
    ): Component {
        // Passing false for both flags keeps the default selection colors and focus border off, so
        // the column-selection check below is the only state that styles the header.
        super.getTableCellRendererComponent(table, value, false, false, row, column)
        val on = table?.isColumnSelected(column) == true
        horizontalAlignment = CENTER
        background = if (on) Moa.accentSoft else Color(0xF1EFEA)
        foreground = if (on) Moa.accentDeep else Moa.inkSoft
        font = Moa.ui(12f, on)
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 1, Color(0xE0DCD3)),
            EmptyBorder(4, 0, 4, 0),
        )
        // The same renderer instance is reconfigured and returned for every header cell.
        return this
    }
}
