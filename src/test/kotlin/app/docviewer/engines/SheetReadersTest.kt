package app.docviewer.engines

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.CellValue
import app.docviewer.api.OpenedDocument
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class SheetReadersTest {
    private fun open(name: String, b: ByteArray) = DocumentOpener().let { o ->
        ByteArraySource(b).let { (o.open(it, o.detect(name, null, it), name, null, CancelToken()) as OpenedDocument.Sheet).workbook.sheets } }

    @Test
    fun xlsxGivesCellsCachedValueAndFormula() {
        val bytes = XSSFWorkbook().use { wb ->
            wb.createSheet("Data").createRow(1).apply {
                createCell(0).setCellValue(1.5); createCell(1).setCellValue("text"); createCell(2).cellFormula = "A2*2"
            }
            wb.creationHelper.createFormulaEvaluator().evaluateAll()
            ByteArrayOutputStream().also { wb.write(it) }.toByteArray()
        }
        val s = open("a.xlsx", bytes).single()
        assertEquals(listOf("Data", 2, 3), listOf(s.name, s.rowCount, s.colCount))
        assertEquals(CellValue.Number(1.5), s.cell(1, 0))
        assertEquals(CellValue.Text("text"), s.cell(1, 1))
        assertEquals(CellValue.Number(3.0), s.cell(1, 2))
        assertEquals("A2*2", s.formula(1, 2))
        assertEquals(CellValue.Empty, s.cell(5, 9))
        assertNull(s.formula(5, 9))
    }

    @Test
    fun csvGivesCells() {
        val text = "name,qty\r\n\"Kim, \"\"A\"\"\",12\n\"two\nlines\",007\n"
        val s = open("list.csv", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()).single()
        assertEquals(listOf("list", 3, 2), listOf(s.name, s.rowCount, s.colCount))
        assertEquals(CellValue.Text("Kim, \"A\""), s.cell(1, 0))
        assertEquals(CellValue.Number(12.0), s.cell(1, 1))
        assertEquals(CellValue.Text("two\nlines"), s.cell(2, 0))
        assertEquals("007", s.displayText(2, 1))
        val ko = open("ko.tsv", "이름\t값\n".toByteArray(charset("MS949"))).single()
        assertEquals(CellValue.Text("이름"), ko.cell(0, 0))
    }
}
