/*
 * Builds a static pivot summary from the current sheet's data region and puts it on a new sheet.
 * pivot reads the region's first row as field names and asks for row, column and value fields plus
 * a calculation. It then groups the data rows and writes a title, a header row, the grouped cells
 * and a totals row into a new EditSheet that shares the current book. Finally it registers, shows
 * and marks the change.
 */
package app.moa.desktop

import app.docviewer.api.CellValue
import app.docviewer.api.columnName
import java.awt.GridLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel

class SheetView(
    private var onStatusText: (String) -> Unit = {},
) : DocView {

    // Sheets of this view; pivot appends here and shows the new sheet by its index.
    private val sheets = ArrayList<EditSheet>()
    lateinit var current: EditSheet

    lateinit var root: JPanel

    /**
     * 선택 영역의 데이터로 새 시트에 피벗 테이블을 만든다. 첫 행을 제목으로 두고,
     * 고른 행/열/값/계산으로 요약하되, 원본이 바뀌어도 따라오지 않는 값으로 만든다(수식이 아님).
     */
    fun pivot() {
        if (!editable()) return
        if (current.book.protect) { onStatusText("통합 문서가 보호되어 시트를 더할 수 없어요"); return }
        // The box is read as top row, left column, bottom row, right column.
        val b = dataBox() ?: return
        if (b[2] <= b[0]) return  // 제목에 데이터 한 줄은 있어야 한다.

        // 제목(첫 행)을 항목으로 쓴다. 빈 칸이면 열 글자로.
        val headers = (b[1]..b[3]).map { col ->
            current.displayText(b[0], col).ifEmpty { columnName(col) }
        }
        val rowF = JComboBox(headers.toTypedArray())          // 행으로 묶을 항목
        val colF = JComboBox((listOf("(없음)") + headers).toTypedArray())  // 열(없을 수 있다)
        val valF = JComboBox(headers.toTypedArray()); valF.selectedIndex = headers.size - 1
        val fn = JComboBox(arrayOf("합계", "개수", "평균", "최댓값", "최솟값"))
        val panel = JPanel(GridLayout(0, 2, 6, 6)).apply {
            add(JLabel("행")); add(rowF)
            add(JLabel("열")); add(colF)
            add(JLabel("값")); add(valF)
            add(JLabel("계산")); add(fn)
        }
        if (JOptionPane.showConfirmDialog(root, panel, "피벗 테이블", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return

        val rc = b[1] + rowF.selectedIndex
        // Index 0 is the "(없음)" entry, so the other entries shift by one: entry 2 maps to the
        // box's second column.
        val cc = if (colF.selectedIndex == 0) null else b[1] + colF.selectedIndex - 1
        val vc = b[1] + valF.selectedIndex

        // 데이터를 (행 항목, 열 항목, 값 숫자)로 모은다. 값이 숫자가 아니면 null로 둔다.
        data class Rec(val rk: String, val ck: String, val v: Double?)
        val recs = (b[0] + 1..b[2]).map { r ->
            Rec(
                rk = current.displayText(r, rc),
                ck = cc?.let { current.displayText(r, it) } ?: "",
                v = (current.cell(r, vc) as? CellValue.Number)?.value,
            )
        }

        // Count includes non-numeric cells, while sum ignores them and gives 0 on none. Average,
        // max and min give null when there are no numbers, which leaves the cell empty.
        fun agg(l: List<Double?>): Double? {
            val nums = l.filterNotNull()
            return when (fn.selectedItem as String) {
                "개수" -> l.size.toDouble()
                "평균" -> if (nums.isEmpty()) null else nums.sum() / nums.size
                "최댓값" -> nums.maxOrNull()
                "최솟값" -> nums.minOrNull()
                else -> nums.sum()       // 합계(빈 칸은 0)
            }
        }

        // Keys sort as text, so "10" comes before "9".
        val rowKeys = recs.map { it.rk }.distinct().sorted()
        // With no column field every ck is "", giving a single key. That key's header shows the
        // calculation name.
        val colKeys = recs.map { it.ck }.distinct().sorted()

        // 새 시트를 만든다. 현재 시트와 같은 책에 속한다.
        val newName = "피벗${(sheets.count { it.name.startsWith("피벗") }) + 1}"
        val sh = EditSheet(newName)
        sh.book = current.book
        val f = fn.selectedItem as String
        sh.setRaw(0, 0, headers[valF.selectedIndex] + " " + f)   // 값 · 계산
        sh.setStyle(0, 0) { it.copy(bold = true) }
        // 열 제목: 항목 이름(첫 칸에 행 항목, 그 오른쪽에 각 열 항목).
        sh.setRaw(1, 0, headers[rowF.selectedIndex])
        colKeys.forEachIndexed { i, ck -> sh.setRaw(1, i + 1, ck.ifEmpty { f }) }
        if (cc != null) sh.setRaw(1, colKeys.size + 1, "총합계")
        // Data rows start at row 2, below the title and header rows.
        rowKeys.forEachIndexed { i, rk ->
            sh.setRaw(i + 2, 0, rk)
            colKeys.forEachIndexed { j, ck ->
                agg(recs.filter { it.rk == rk && it.ck == ck }.map { it.v })
                    ?.let { sh.setRaw(i + 2, j + 1, EditSheet.num(it)) }
            }
            if (cc != null) agg(recs.filter { it.rk == rk }.map { it.v })?.let {
                sh.setRaw(i + 2, colKeys.size + 1, EditSheet.num(it))
            }
        }
        // 행 총합계 줄.
        val total = rowKeys.size + 2
        sh.setRaw(total, 0, "총합계")
        colKeys.forEachIndexed { j, ck ->
            agg(recs.filter { it.ck == ck }.map { it.v })?.let { sh.setRaw(total, j + 1, EditSheet.num(it)) }
        }
        if (cc != null) agg(recs.map { it.v })?.let { sh.setRaw(total, colKeys.size + 1, EditSheet.num(it)) }
        // 열 제목줄과 총합계줄에 굵게 + 윤곽선.
        val lastCol = if (cc != null) colKeys.size + 1 else colKeys.size
        for (c in 0..lastCol) {
            sh.setStyle(1, c) { it.copy(bold = true, borders = Borders(true, true, true, true)) }
            sh.setStyle(total, c) { it.copy(bold = true, borders = Borders(true, true, true, true)) }
        }

        // Adding first gives showSheet a valid last index, and changed() then records the new
        // sheet.
        sheets.add(sh); showSheet(sheets.size - 1); changed()
        onStatusText("새 시트 ‘${sh.name}’에 피벗 테이블을 만들었어요(값으로 만든 요약표 — 원본이 바뀌면 다시 만드세요)")
    }

}
