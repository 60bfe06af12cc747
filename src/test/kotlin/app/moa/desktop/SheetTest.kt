/*
 * Tests EditSheet formulas directly, and SheetView editing through its JTable selection and
 * commands. The covered commands are sort, filter, row insertion and deletion with undo and redo,
 * freezing and merging. Inserted rows must keep merges, filters, notes, validations, groups,
 * charts and references in step. The file also covers edits started by a key, CSV export, and XLSX
 * output that is checked part by part and then reopened through Loader.
 */
package app.moa.desktop

import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.SheetData
import java.awt.event.KeyEvent
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SheetTest {
    // The view puts its first selection on the event queue; waiting for it keeps it from landing
    // over a selection the test makes.
    private fun view(vararg cells: Triple<Int, Int, String>) = SheetView(null).apply { preset(cells.toList()); SwingUtilities.invokeAndWait {} }
    /**
     * The first changeSelection sets the anchor at (r1, c1); the second, with extend true,
     * stretches the selection to (r2, c2).
     */
    private fun SheetView.select(r1: Int, c1: Int, r2: Int = r1, c2: Int = c1) {
        table.changeSelection(r1, c1, false, false); table.changeSelection(r2, c2, false, true)
    }

    @Test
    fun formulasSumChainsAndErrors() {
        val s = EditSheet("s", null)
        listOf("1", "2", "3", "=SUM(A1:A3)").forEachIndexed { r, v -> s.setRaw(r, 0, v) }
        s.setRaw(0, 1, "=A4*2"); s.setRaw(0, 2, "=B1+1")
        s.setRaw(1, 1, "=1/0"); s.setRaw(1, 2, "=B2+1")
        // A4 = 6, B1 = A4*2 = 12 and C1 = B1+1 = 13; B2 divides by zero, and C2 inherits its
        // error.
        assertEquals(listOf("6", "12", "13"), listOf(s.displayText(3, 0), s.displayText(0, 1), s.displayText(0, 2)))
        assertEquals(listOf("#DIV/0!", "#DIV/0!"), listOf(s.displayText(1, 1), s.displayText(1, 2)))
        // A changed input flows down the chain.
        s.setRaw(0, 0, "10")
        // With A1 = 10, A4 becomes 15, B1 30 and C1 31.
        assertEquals("31", s.displayText(0, 2))
        // IFERROR keeps a good first value even when its fallback errs; XMATCH mode 2 matches wildcards.
        s.setRaw(4, 0, "=IFERROR(A1,1/0)"); s.setRaw(5, 0, "바나나"); s.setRaw(6, 0, "사과"); s.setRaw(7, 0, "=XMATCH(\"*과\",A6:A7,2)")
        // IFERROR returns A1's 10, and the wildcard matches A7, the second cell of A6:A7, not A6.
        assertEquals("10" to "2", s.displayText(4, 0) to s.displayText(7, 0))
        // An AM/PM time shows the marker and a 12-hour clock.
        assertEquals("1:30 PM", EditSheet.fmtNum(0.5625, "h:mm AM/PM"))
    }

    @Test
    fun sortFilterRowsAndMergeThroughTheView() {
        val v = view(Triple(0, 0, "이름"), Triple(0, 1, "값"), Triple(1, 0, "다"), Triple(1, 1, "3"),
            Triple(2, 0, "가"), Triple(2, 1, "1"), Triple(3, 0, "나"), Triple(3, 1, "2"), Triple(0, 2, "=SUM(B2:B4)"))
        val sh = v.current
        // Row 0 stays as the header; rows 1–3 sort by column A, and column B moves with them.
        v.select(0, 0); v.sort(false, true)
        assertEquals(listOf("이름", "가", "나", "다"), (0..3).map { sh.displayText(it, 0) })
        assertEquals(listOf("1", "2", "3"), (1..3).map { sh.displayText(it, 1) })

        v.toggleFilter(); sh.filterCols[1] = setOf("1", "3")
        // Only values 1 and 3 in column B are kept, so row 2 (value 2 after the sort) is hidden
        // while the header row stays shown.
        assertEquals(listOf(false, false, true, false), (0..3).map { sh.isRowHidden(it) })
        v.toggleFilter()
        assertFalse(sh.isRowHidden(2))

        v.select(1, 0); v.insertRowsAbove()
        assertEquals(listOf("", "가"), listOf(sh.displayText(1, 0), sh.displayText(2, 0)))
        // The SUM in C1 follows its rows from B2:B4 to B3:B5 and still totals 6.
        assertEquals("=SUM(B3:B5)" to "6", sh.rawText(0, 2) to sh.displayText(0, 2))
        v.select(1, 0); v.deleteSelRows()
        assertEquals("가" to "=SUM(B2:B4)", sh.displayText(1, 0) to sh.rawText(0, 2))
        // Undo brings back the blank row; redo deletes it again.
        v.undo()
        assertEquals("", sh.displayText(1, 0))
        v.redo()

        // A frozen row leaves the grid (1px) and the change keeps the selected cell.
        v.select(2, 1); v.freezeTopRow()
        // Freezing shrinks row 0 to 1px in the grid while the selection stays on row 2.
        assertEquals(1 to 2, v.table.getRowHeight(0) to v.table.selectedRow)

        v.select(5, 0, 6, 1); v.mergeOrSplit()
        assertEquals(CellRange(5, 0, 6, 1), sh.mergeAt(6, 1))
        v.select(5, 0); v.mergeOrSplit()
        assertEquals(null, sh.mergeAt(6, 1))
    }

    @Test
    fun insertedRowsMoveMergesFilterRulesGroupsAndOnlyThisSheetsReferencesAndUndoPutsNotesBack() {
        val v = view(Triple(2, 0, "머리"), Triple(3, 0, "가"), Triple(4, 0, "=A4&\"A4\"&시트2!A4"))
        val sh = v.current
        sh.merge(5, 0, 5, 1); sh.setFilter(2); sh.notes[3 to 0] = "메모"
        sh.valids += EditSheet.Valid(3, 0, 3, 0, "list", "가,나", ""); sh.groups += EditSheet.RowGroup(3, 4)
        sh.charts += SheetChart(SheetChart.Type.BAR, 2, 0, 3, 0, 0f, 0f)
        v.select(0, 0); v.insertRowsAbove()
        // Only the real A4 reference shifts; the quoted literal "A4" and the other sheet's A4 stay
        // as they are.
        assertEquals("=A5&\"A4\"&시트2!A4", sh.rawText(5, 0))
        assertEquals(listOf(CellRange(6, 0, 6, 1), 3, 4 until 6), listOf(sh.mergeAt(6, 0), sh.filterRow, sh.filterRange()))
        // The validation moves from row 3 to 4, the group from 3..4 to 4..5 and the note from 3 to
        // 4, and the chart's rows 2..3 now read A4:A5.
        assertEquals(listOf(4, 4, 5, "메모", "A4:A5"), listOf(sh.valids.single().r1, sh.groups.single().r1, sh.groups.single().r2, sh.notes[4 to 0], sh.charts.single().ref()))
        v.undo()
        assertEquals(mapOf((3 to 0) to "메모"), sh.notes)
    }

    @Test
    fun aStructuralEditKeepsTheLoadedSheetsTextHeightsHiddenRowsAndColumnsAndGrid() {
        // A loaded sheet: text that reads like a number or TRUE, row 2 30pt high, row 3 and column B hidden, no grid.
        val base = object : SheetData {
            override val name = "s"; override val rowCount = 3; override val colCount = 3
            override val merges = emptyList<CellRange>(); override val hidden = false; override val showGridLines = false
            override fun cell(row: Int, col: Int): CellValue = if (row == 0 && col < 2) CellValue.Text(listOf("007", "TRUE")[col]) else CellValue.Empty
            override fun formula(row: Int, col: Int): String? = null
            override fun style(row: Int, col: Int) = CellStyle.DEFAULT
            override fun displayText(row: Int, col: Int) = (cell(row, col) as? CellValue.Text)?.value ?: ""
            override fun columnWidth(col: Int) = 64f
            override fun rowHeight(row: Int) = if (row == 1) 30f else 15f
            override fun isColumnHidden(col: Int) = col == 1
            override fun isRowHidden(row: Int) = row == 2
        }
        val s = EditSheet("s", base)
        // The row inserted at 0 moves base's content down one. The text stays Text, the 30pt
        // height goes to row 2 and the hidden row to row 3, while column B stays hidden and
        // gridlines stay off.
        s.insertRows(0, 1)
        assertEquals(listOf(CellValue.Text("007"), CellValue.Text("TRUE")), listOf(s.cell(1, 0), s.cell(1, 1)))
        assertEquals(listOf(30f, true, false, true, false), listOf(s.rowHeight(2), s.isRowHidden(3), s.isRowHidden(2), s.isColumnHidden(1), s.showGridLines))
    }

    @Test
    fun anEditStartedByAKeyReplacesTheCellAndOneStartedOtherwiseEditsIt() {
        val v = view(Triple(0, 0, "10"))
        v.select(0, 0)
        // JTable starts the edit with the key, then hands the key on to the editor.
        v.table.editCellAt(0, 0, KeyEvent(v.table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '5'))
        // The '5' key started the edit, so typing 5 stores 5 rather than joining it to the old 10.
        v.editorField.replaceSelection("5"); v.table.cellEditor.stopCellEditing()
        assertEquals("5", v.current.rawText(0, 0))
        // An edit started without a key opens on the current content.
        v.table.editCellAt(0, 0)
        assertEquals("5", v.editorField.text)
    }

    @Test
    fun csvQuotesTheShownText() {
        val v = view(Triple(0, 0, "a,b"), Triple(0, 1, "say \"hi\""), Triple(1, 0, "2"), Triple(1, 1, "=A2*1.5"))
        // Fields with a comma or quotes are quoted and inner quotes doubled. B2 is written as its
        // shown value 3 (2 × 1.5), and rows end in CRLF.
        assertEquals("\"a,b\",\"say \"\"hi\"\"\"\r\n2,3\r\n", String(XlsxWriter.csv(v.current), Charsets.UTF_8))
    }

    @Test
    fun xlsxWrittenReopensWithFormulasStylesMergesAndTheMoaEntry(@TempDir dir: File) {
        val v = view(Triple(0, 0, "제목 & <표>"), Triple(1, 0, "1"), Triple(2, 0, "2"), Triple(3, 0, "=SUM(A2:A3)"), Triple(4, 0, "=1/0"))
        val sh = v.current
        v.select(0, 0); v.toggleBold(); v.select(0, 0, 0, 1); v.mergeOrSplit()
        sh.freezeRows = 1; sh.notes[1 to 0] = "메모"; sh.setColumnWidth(0, 120f)
        // A chart of two columns and a filter that keeps blank cells along with a value.
        sh.charts += SheetChart(SheetChart.Type.BAR, 0, 0, 3, 2, 0f, 0f, cols = listOf(1, 2))
        // The filter values include the empty string, so blank cells are kept along with 1.
        sh.setFilter(0); sh.filterCols[0] = setOf("", "1")
        v.addSheet()
        val bytes = XlsxWriter.write(v.sheets)
        // Both sheets go into one zip, and each entry is read as UTF-8 text keyed by its name.
        val parts = LinkedHashMap<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
            generateSequence { z.nextEntry }.forEach { parts[it.name] = String(z.readBytes(), Charsets.UTF_8) }
        }
        // Every part is well-formed XML with a content type.
        val xml = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        // Namespace-aware parsing throws on any malformed part; .txt entries are not XML and are
        // skipped.
        parts.filterKeys { !it.endsWith(".txt") }.values.forEach { xml.parse(ByteArrayInputStream(it.toByteArray())) }
        // Each xl/ part outside _rels must be named in [Content_Types].xml; the part name serves
        // as the assertion message.
        parts.keys.filter { it.startsWith("xl/") && !it.contains("_rels") }
            .forEach { assertTrue(parts.getValue("[Content_Types].xml").contains("PartName=\"/$it\""), it) }
        // Reopened through Loader, as the app opens a file: the workbook plus the moa entry.
        var r: SheetView? = null
        val make = Loader.load(File(dir, "a.xlsx").also { it.writeBytes(bytes) })
        SwingUtilities.invokeAndWait { r = make().view as SheetView }
        val back = r!!
        val b = back.current
        assertEquals(listOf("시트1", "시트2"), back.sheetNames)
        // The raw text keeps &, < and > through the XML round trip, the SUM shows 1 + 2 = 3, and
        // 1/0 shows #DIV/0!.
        assertEquals(listOf("제목 & <표>", "=SUM(A2:A3)", "3", "#DIV/0!"), listOf(b.rawText(0, 0), b.rawText(3, 0), b.displayText(3, 0), b.displayText(4, 0)))
        assertEquals(listOf(true, false), listOf(b.style(0, 0).bold, b.style(1, 0).bold))
        assertEquals(CellRange(0, 0, 0, 1), b.mergeAt(0, 1))
        assertEquals(120f, b.columnWidth(0), 1f)
        assertEquals(1 to "메모", b.freezeRows to b.notes[1 to 0])
        assertEquals(listOf(1, 2), b.charts.single().cols)
        assertEquals(setOf("", "1"), b.filterCols[0])
    }

    @Test
    fun chartPartCarriesCategoriesAndValues() {
        val s = EditSheet("표", null)
        listOf("항목" to "매출", "가" to "10", "나" to "2.5").forEachIndexed { r, (a, b) -> s.setRaw(r, 0, a); s.setRaw(r, 1, b) }
        val x = XlsxWriter.chartXml(s, SheetChart(SheetChart.Type.BAR, 0, 0, 2, 1, 0f, 0f))
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(x.toByteArray()))
        // BAR becomes vertical bars (barDir col), and header cell B1 names the series.
        assertTrue(x.contains("<c:barDir val=\"col\"/>") && x.contains("<a:t>매출</a:t>"))
        // Point index 1 is the second data row: category 나 and value 2.5.
        assertTrue(x.contains("<c:pt idx=\"1\"><c:v>나</c:v></c:pt>") && x.contains("<c:pt idx=\"1\"><c:v>2.5</c:v></c:pt>"))
        // The value range uses the quoted sheet name and absolute references to B2:B3.
        assertTrue(x.contains("<c:f>'표'!\$B\$2:\$B\$3</c:f>"))
    }
}
