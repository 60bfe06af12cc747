/*
 * Handles spreadsheet-view actions: following links, reading the table selection and removing
 * duplicate rows. removeDuplicates calls dataBox, which calls selBox to get the selection, then
 * writes every cell of the range in one set call and reports the outcome through onStatusText.
 */
package app.moa.desktop

import app.docviewer.api.columnName
import java.awt.Desktop
import java.awt.Dimension
import java.awt.GridLayout
import java.net.URI
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane

/** Spreadsheet document view. */
class SheetView(private val onStatusText: (String) -> Unit) : DocView {

    override fun openLink(u: String) {
        if (u.startsWith("#"))  { // 내부 셀 링크: #Sheet1!B2
            val ref = u.removePrefix("#")
            // If there is no '!', substringBefore returns the empty default, so the current sheet
            // is kept, and substringAfter below yields the whole reference as the cell.
            val sheet = ref.substringBefore('!', "").trim('\'')
            val cell = ref.substringAfter('!').uppercase()
            if (sheet.isNotEmpty()) sheetNames.indexOf(sheet).let { if (it >= 0) showSheet(it) }
            Regex("^([A-Z]{1,3})(\\d+)").find(cell)?.let { m ->
                val col = m.groupValues[1].fold(0) { acc, c -> acc * 26 + (c - 'A' + 1) } - 1
                val row = m.groupValues[2].toInt() - 1
                table.changeSelection(row, col, false, false)
            }
        } else try {
            Desktop.getDesktop().browse(URI(u))
        } catch (_: Exception) { onStatusText("링크를 열 수 없어요: $u") }
    }

    /** 현재 선택 범위 [첫 행, 첫 열, 끝 행, 끝 열], 선택이 없으면 null. */
    private fun selBox(): IntArray? {
        val rs = table.selectedRows
        val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return null
        // The box spans from the first to the last selected index.
        return intArrayOf(rs.first(), cs.first(), rs.last(), cs.last())
    }

    /** 선택 범위를 엑셀식 데이터 덩어리로 확장 — 1셀 선택이면 빈 행/열로 감싸인
     *  연속 표 전체. */
    private fun dataBox(): IntArray? {
        val b = selBox() ?: return null
        // A single cell grows into the block of non-empty rows and columns around it.
        if (b[0] != b[2] || b[1] != b[3]) return b          // 다중 선택은 손대지 않음
        var r1 = b[0]; var r2 = b[0]; var c1 = b[1]; var c2 = b[1]
        // Rows are grown first, down and then up, while any used column in the next row has text.
        // Columns are then grown only within r1..r2.
        while (r2 + 1 < current.usedRows() && (0 until current.usedCols()).any { current.rawText(r2 + 1, it).isNotEmpty() }) r2++
        while (r1 > 0 && (0 until current.usedCols()).any { current.rawText(r1 - 1, it).isNotEmpty() }) r1--
        while (c2 + 1 < current.usedCols() && (r1..r2).any { current.rawText(it, c2 + 1).isNotEmpty() }) c2++
        while (c1 > 0 && (r1..r2).any { current.rawText(it, c1 - 1).isNotEmpty() }) c1--
        return intArrayOf(r1, c1, r2, c2)
    }

    /** 중복 항목 제거: 비교할 열을 골라 첫 등장 행만 남긴다 (첫 행은 머리글로 유지). */
    fun removeDuplicates() {
        if (!editable()) return
        val b = dataBox() ?: return
        val head = JCheckBox("첫 행은 머리글", true)
        val cols = (b[1]..b[3]).map { c ->
            val h = current.displayText(b[0], c).toString().ifEmpty { columnName(c) }
            JCheckBox(h, true)
        }
        val panel = JPanel(GridLayout(0, 1, 2, 2))
        panel.add(JLabel("범위 ${columnName(b[1])}${b[0] + 1}:${columnName(b[3])}${b[2] + 1} — 비교할 열"))
        panel.add(head); cols.forEach { panel.add(it) }
        val pane = JScrollPane(panel).apply { preferredSize = Dimension(320, 260); border = null }
        if (JOptionPane.showConfirmDialog(root, pane, "중복된 항목 제거", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        // Checkbox i stands for column b[1]+i.
        val keyCols = (b[1]..b[3]).filterIndexed { i, _ -> cols[i].isSelected }
        if (keyCols.isEmpty()) return
        val start = if (head.isSelected) b[0] + 1 else b[0]
        val seen = HashSet<List<String>>(); val keep = mutableListOf<List<String>>()
        for (r in start..b[2]) {
            val key = keyCols.map { current.rawText(r, it) }
            // The whole row is kept only the first time its key values appear, so the original row
            // order is preserved.
            if (seen.add(key)) keep.add((b[1]..b[3]).map { current.rawText(r, it) })
        }
        val removed = (b[2] - start + 1) - keep.size
        val out = mutableListOf<Triple<Int, Int, String>>()
        for (r in start..b[2]) {
            // Kept rows are packed from the top of the range and the rows left over are blanked.
            // For example, rows A,B,A become A,B and an empty row, and removed is 3-2=1.
            val row = keep.getOrNull(r - start)
            for (c in b[1]..b[3]) out.add(Triple(r, c, row?.get(c - b[1]) ?: ""))
        }
        set(out)
        onStatusText(if (removed > 0) "중복 ${removed}행을 지우고 ${keep.size}행을 남겼어요" else "중복된 행이 없어요")
    }

}
