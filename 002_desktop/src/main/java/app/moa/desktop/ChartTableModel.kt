/*
 * Table model over chart data: each row array holds the category at index 0 and one number per
 * series after it, and the column count follows names.
 */
package app.moa.desktop

import javax.swing.table.AbstractTableModel

/** 차트 편집 표 — 첫 열 = 항목, 나머지 = 계열(수치). rows 는 원본을 직접 편집. */
class ChartTableModel(val rows: ArrayList<Array<Any?>>, val names: ArrayList<String>) : AbstractTableModel() {
    override fun getRowCount() = rows.size
    override fun getColumnCount() = 1 + names.size
    override fun getColumnName(c: Int): String = if (c == 0) "항목" else names[c - 1]
    /**
     * A row shorter than the column count shows 0.0 for the missing series, so a 2-element row
     * reads 0.0 in column 3.
     */
    override fun getValueAt(r: Int, c: Int): Any? = rows[r].let { if (c >= 0 && c < it.size) it[c] else 0.0 }
    override fun isCellEditable(r: Int, c: Int) = true
    override fun setValueAt(v: Any?, r: Int, c: Int) {
        // A short row is first replaced by a copy padded with 0.0 up to 1 + names.size, so writing
        // column 3 of [cat, v1] gives [cat, v1, 0.0, new].
        if (c >= rows[r].size) rows[r] = Array(1 + names.size) { i -> if (i < rows[r].size) rows[r][i] else 0.0 }
        // Series cells drop commas before parsing, so "1,234" becomes 1234.0, while null or
        // unparseable text becomes 0.0; column 0 stores text.
        rows[r][c] = if (c >= 1) v?.toString()?.replace(",", "")?.toDoubleOrNull() ?: 0.0 else (v?.toString() ?: "")
    }
}
