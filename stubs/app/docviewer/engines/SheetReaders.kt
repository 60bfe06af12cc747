/*
 * Replaces the XLSX, XLS, CSV and TSV readers of the app.docviewer library, which the program uses
 * and which is not part of this repository. Apache POI reads the workbooks; CSV and TSV are read
 * here. Rows and columns are 0-based; widths and heights are points. Each sheet answers for its
 * used range only: cells outside it read as empty.
 */
package app.docviewer.engines

import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.DocError
import app.docviewer.api.HAlign
import app.docviewer.api.SheetData
import app.docviewer.api.VAlign
import app.docviewer.api.Workbook
import org.apache.poi.EncryptedDocumentException
import org.apache.poi.hssf.usermodel.HSSFFont
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.hssf.util.HSSFColor
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Color
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.ExtendedColor
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.FormulaError
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFFont
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import kotlin.math.max

/** XLSX and XLS through POI's WorkbookFactory; formula cells answer the values cached in the file. */
internal object WorkbookReader {
    fun read(bytes: ByteArray, password: CharArray? = null): Workbook {
        val wb = try {
            WorkbookFactory.create(ByteArrayInputStream(bytes), password?.let { String(it) })
        } catch (e: EncryptedDocumentException) {
            throw if (password == null) DocError.PasswordRequired() else DocError.WrongPassword()
        }
        val fmt = DataFormatter()
        val styles = HashMap<Short, CellStyle>()
        return Workbook((0 until wb.numberOfSheets).map { PoiSheet(wb, it, fmt, styles) })
    }
}

private class PoiSheet(
    val wb: org.apache.poi.ss.usermodel.Workbook, i: Int, val fmt: DataFormatter, val styles: MutableMap<Short, CellStyle>,
) : SheetData {
    val sheet = wb.getSheetAt(i)
    override val name: String = sheet.sheetName
    override val hidden = wb.isSheetHidden(i) || wb.isSheetVeryHidden(i)
    override val showGridLines = sheet.isDisplayGridlines
    override val merges = sheet.mergedRegions.map { CellRange(it.firstRow, it.firstColumn, it.lastRow, it.lastColumn) }
    override val rowCount: Int
    override val colCount: Int

    init {
        // The used range: cells that hold something, and merged areas.
        var rows = 0; var cols = 0
        for (row in sheet) for (c in row) if (c.cellType != CellType.BLANK) { rows = max(rows, c.rowIndex + 1); cols = max(cols, c.columnIndex + 1) }
        for (m in merges) { rows = max(rows, m.r2 + 1); cols = max(cols, m.c2 + 1) }
        rowCount = rows; colCount = cols
    }

    private fun at(r: Int, c: Int): Cell? = if (r in 0 until rowCount && c in 0 until colCount) sheet.getRow(r)?.getCell(c) else null

    override fun cell(row: Int, col: Int): CellValue {
        val c = at(row, col) ?: return CellValue.Empty
        return when (if (c.cellType == CellType.FORMULA) c.cachedFormulaResultType else c.cellType) {
            CellType.NUMERIC -> CellValue.Number(c.numericCellValue)
            CellType.STRING -> CellValue.Text(c.stringCellValue)
            CellType.BOOLEAN -> CellValue.Bool(c.booleanCellValue)
            CellType.ERROR -> CellValue.Error(FormulaError.forInt(c.errorCellValue).string)
            else -> CellValue.Empty
        }
    }

    override fun formula(row: Int, col: Int): String? = at(row, col)?.takeIf { it.cellType == CellType.FORMULA }?.cellFormula

    override fun style(row: Int, col: Int): CellStyle =
        at(row, col)?.cellStyle?.let { s -> styles.getOrPut(s.index) { convert(s) } } ?: CellStyle.DEFAULT

    override fun displayText(row: Int, col: Int): String = when (val v = cell(row, col)) {
        is CellValue.Number -> at(row, col)!!.cellStyle.let { fmt.formatRawCellContents(v.value, it.dataFormat.toInt(), it.dataFormatString) }
        is CellValue.Text -> v.value
        is CellValue.Bool -> if (v.value) "TRUE" else "FALSE"
        is CellValue.Error -> v.code
        else -> ""
    }

    override fun columnWidth(col: Int): Float = sheet.getColumnWidthInPixels(col) * 0.75f
    override fun rowHeight(row: Int): Float = sheet.getRow(row)?.heightInPoints ?: sheet.defaultRowHeightInPoints
    override fun isColumnHidden(col: Int): Boolean = sheet.isColumnHidden(col)
    override fun isRowHidden(row: Int): Boolean = sheet.getRow(row)?.zeroHeight == true

    /** The workbook's default font name reads as null, the app's own font. */
    private fun convert(s: org.apache.poi.ss.usermodel.CellStyle): CellStyle {
        val f = wb.getFontAt(s.fontIndex)
        return CellStyle(
            numFmt = s.dataFormatString ?: "General",
            bold = f.bold, italic = f.italic, underline = f.underline != Font.U_NONE, strike = f.strikeout,
            fontName = f.fontName.takeIf { it != wb.getFontAt(0).fontName },
            fontSizePt = f.fontHeightInPoints.toFloat().coerceIn(6f, 72f),
            fontColor = argb(when (f) { is XSSFFont -> f.xssfColor; is HSSFFont -> f.getHSSFColor(wb as HSSFWorkbook); else -> null })
                ?: 0xFF000000.toInt(),
            fill = if (s.fillPattern == FillPatternType.NO_FILL) 0 else argb(s.fillForegroundColorColor) ?: 0,
            hAlign = when (s.alignment) {
                HorizontalAlignment.LEFT -> HAlign.LEFT
                HorizontalAlignment.CENTER, HorizontalAlignment.CENTER_SELECTION -> HAlign.CENTER
                HorizontalAlignment.RIGHT -> HAlign.RIGHT
                HorizontalAlignment.JUSTIFY, HorizontalAlignment.DISTRIBUTED -> HAlign.JUSTIFY
                HorizontalAlignment.FILL -> HAlign.FILL
                else -> HAlign.GENERAL
            },
            vAlign = when (s.verticalAlignment) {
                VerticalAlignment.TOP -> VAlign.TOP
                VerticalAlignment.CENTER, VerticalAlignment.JUSTIFY, VerticalAlignment.DISTRIBUTED -> VAlign.CENTER
                else -> VAlign.BOTTOM
            },
            wrap = s.wrapText,
            borderLeft = s.borderLeft != BorderStyle.NONE, borderRight = s.borderRight != BorderStyle.NONE,
            borderTop = s.borderTop != BorderStyle.NONE, borderBottom = s.borderBottom != BorderStyle.NONE,
        )
    }

    /** Opaque ARGB of a POI colour; automatic or unresolved colours give null. */
    private fun argb(c: Color?): Int? {
        val rgb = when (c) {
            is ExtendedColor -> if (c.isAuto) null else c.rgbWithTint?.map { it.toInt() and 0xFF }
            is HSSFColor -> if (c.index == HSSFColor.HSSFColorPredefined.AUTOMATIC.index) null else c.triplet.map { it.toInt() }
            else -> null
        } ?: return null
        return 0xFF000000.toInt() or (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }
}

/** CSV and TSV: quoted fields, UTF-8 with or without a BOM, UTF-16 with a BOM, else MS949. */
internal object CsvReader {
    fun read(bytes: ByteArray, separator: Char, name: String): Workbook = Workbook(listOf(CsvSheet(name, parse(decode(bytes), separator))))

    private fun decode(b: ByteArray): String {
        fun starts(vararg x: Int) = b.size >= x.size && x.indices.all { b[it] == x[it].toByte() }
        return when {
            starts(0xEF, 0xBB, 0xBF) -> String(b, 3, b.size - 3, Charsets.UTF_8)
            starts(0xFF, 0xFE) -> String(b, 2, b.size - 2, Charsets.UTF_16LE)
            starts(0xFE, 0xFF) -> String(b, 2, b.size - 2, Charsets.UTF_16BE)
            else -> try { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString() }
                catch (e: CharacterCodingException) { String(b, Charset.forName("MS949")) }
        }
    }

    /** Rows of fields. A quote opens a field's quoting only at its start; "" inside quotes is one quote. */
    private fun parse(s: String, sep: Char): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val f = StringBuilder()
        var quoted = false
        var open = false   // the current row has begun
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            if (quoted) {
                if (ch != '"') f.append(ch)
                else if (i + 1 < s.length && s[i + 1] == '"') { f.append('"'); i++ }
                else quoted = false
            } else when (ch) {
                sep -> { row += f.toString(); f.setLength(0); open = true }
                '\r', '\n' -> {
                    if (ch == '\r' && i + 1 < s.length && s[i + 1] == '\n') i++
                    row += f.toString(); f.setLength(0); rows += row; row = ArrayList(); open = false
                }
                '"' -> { if (f.isEmpty()) quoted = true else f.append(ch); open = true }
                else -> { f.append(ch); open = true }
            }
            i++
        }
        if (open) { row += f.toString(); rows += row }
        return rows
    }
}

private val NUMBER = Regex("[-+]?(0|[1-9]\\d*)(\\.\\d+)?([eE][-+]?\\d+)?|[-+]?\\.\\d+")

/** A sheet of text fields; plain numbers (no leading zeros) read as numbers and show as written. */
private class CsvSheet(override val name: String, val rows: List<List<String>>) : SheetData {
    override val rowCount = rows.indexOfLast { r -> r.any { it.isNotEmpty() } } + 1
    override val colCount = rows.maxOfOrNull { r -> r.indexOfLast { it.isNotEmpty() } + 1 } ?: 0
    override val merges = emptyList<CellRange>()
    override val hidden = false

    private fun text(r: Int, c: Int) = if (r in 0 until rowCount && c in 0 until colCount) rows[r].getOrNull(c) ?: "" else ""

    override fun cell(row: Int, col: Int): CellValue {
        val t = text(row, col)
        return when {
            t.isEmpty() -> CellValue.Empty
            NUMBER.matches(t) -> CellValue.Number(t.toDouble())
            else -> CellValue.Text(t)
        }
    }

    override fun formula(row: Int, col: Int): String? = null
    override fun style(row: Int, col: Int): CellStyle = CellStyle.DEFAULT
    override fun displayText(row: Int, col: Int): String = text(row, col)
    override fun columnWidth(col: Int): Float = 64f
    override fun rowHeight(row: Int): Float = 15f
    override fun isColumnHidden(col: Int): Boolean = false
    override fun isRowHidden(row: Int): Boolean = false
}
