package app.moa.desktop

import javax.swing.JTable
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumnModel

// 얼린 영역을 따라가는 미러 — 모델은 공유하고, 편집은 받지 않으며 렌더러는 원본 것을 쓴다.
class MirrorTable(cm: TableColumnModel, private val sheet: SheetView, model: SheetTableModel) : JTable(model, cm) {
    /**
     * Edits belong to sheet.table only. Borrowing its renderers keeps frozen cells looking
     * identical.
     */
    override fun isCellEditable(r: Int, c: Int) = false
    override fun getCellRenderer(r: Int, c: Int): TableCellRenderer = sheet.table.getCellRenderer(r, c)
}
