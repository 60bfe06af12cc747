/*
 * Replaces the spreadsheet-model part of the app.docviewer library, which the program uses and
 * which is not part of this repository. Rows and columns are 0-based; widths and heights are points.
 */
package app.docviewer.api

enum class HAlign { GENERAL, LEFT, CENTER, RIGHT, JUSTIFY, FILL }

/** One sheet. Cells outside the used range read as empty, never throw. */
interface SheetData {
    val name: String
    val rowCount: Int
    val colCount: Int
    val merges: List<CellRange>
    val hidden: Boolean
    val showGridLines: Boolean get() = true
    fun cell(row: Int, col: Int): CellValue
    /** The formula without its leading "=", or null. */
    fun formula(row: Int, col: Int): String?
    fun style(row: Int, col: Int): CellStyle
    fun displayText(row: Int, col: Int): String
    fun columnWidth(col: Int): Float
    fun rowHeight(row: Int): Float
    fun isColumnHidden(col: Int): Boolean
    fun isRowHidden(row: Int): Boolean
}

class Workbook(val sheets: List<SheetData>)

sealed class CellValue {
    object Empty : CellValue()
    /** Dates are numbers too (days since 1899-12-30) with a date format. */
    data class Number(val value: Double) : CellValue()
    data class Text(val value: String) : CellValue()
    data class Bool(val value: Boolean) : CellValue()
    data class Error(val code: String) : CellValue()
}

data class CellStyle(
    val numFmt: String = "General",
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    /** null = the app's own font. */
    val fontName: String? = null,
    val fontSizePt: Float = 11f,
    val fontColor: Int = 0xFF000000.toInt(),
    /** 0 = no fill. */
    val fill: Int = 0,
    val hAlign: HAlign = HAlign.GENERAL,
    val vAlign: VAlign = VAlign.BOTTOM,
    val wrap: Boolean = false,
    val borderLeft: Boolean = false,
    val borderRight: Boolean = false,
    val borderTop: Boolean = false,
    val borderBottom: Boolean = false,
) {
    companion object { val DEFAULT = CellStyle() }
}

/** Rows r1..r2 and columns c1..c2, both ends included. */
data class CellRange(val r1: Int, val c1: Int, val r2: Int, val c2: Int) {
    operator fun contains(rc: Pair<Int, Int>): Boolean = rc.first in r1..r2 && rc.second in c1..c2
}

/** Column letters of a 0-based index: 0 "A", 25 "Z", 26 "AA". */
fun columnName(col: Int): String {
    val sb = StringBuilder(); var n = col + 1
    while (n > 0) { sb.append('A' + (n - 1) % 26); n = (n - 1) / 26 }
    return sb.reverse().toString()
}
