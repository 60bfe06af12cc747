/*
 * Edits a sheet's print settings in a modal dialog: it fills Swing controls from `current`, lays
 * them out in a grid, and on OK parses each control back into `current` before calling
 * `changed()`. Margins are converted from inches to mm on the way in and back on the way out.
 * Range text uses 1-based A1 notation, while the stored values are 0-based.
 */
package app.moa.desktop

import app.docviewer.api.columnName
import javax.swing.JPanel
import kotlin.math.roundToInt

class SheetView : DocView {

    internal var current: EditSheet

    internal val root: JPanel

    /** 쪽 설정 대화상자. 가로·세로, 모든 열을 한쪽 폭에, 인쇄 영역, 머리/바닥글, 여백(mm) */
    fun pageSetupDialog() {
        // Read-only views return before building anything, so their settings stay untouched.
        if (!editable()) return
        val land = javax.swing.JRadioButton("가로", current.landscape)
        val port = javax.swing.JRadioButton("세로", !current.landscape)
        javax.swing.ButtonGroup().also { it.add(port); it.add(land) }
        val fit = javax.swing.JCheckBox("모든 열을 한 쪽 폭에 맞춤", current.fitWidth)
        // A stored range with r1=0, c1=0, r2=29, c2=5 shows as "A1:F30"; with no print area the
        // field is empty.
        val area = javax.swing.JTextField(current.printArea?.let { r ->
            "${columnName(r.c1)}${r.r1 + 1}:${columnName(r.c2)}${r.r2 + 1}"
        } ?: "", 12)
        // Stored 0-based rows 0..1 show as "1:2".
        val rep = javax.swing.JTextField(current.repeatRows?.let { rr ->
            "${rr.first + 1}:${rr.last + 1}"
        } ?: "", 8)
        val hd = javax.swing.JTextField(current.header, 22)
        val ft = javax.swing.JTextField(current.footer, 22)
        // 여백은 인치로 저장되고 대화상자에서는 mm(소수 첫째 자리)로 보인다
        val mm = current.margins.map { m -> javax.swing.JSpinner(
            javax.swing.SpinnerNumberModel((m * 25.4 * 10).roundToInt() / 10.0, 0.0, 100.0, 1.0)
        ).apply { preferredSize = java.awt.Dimension(70, 28) } }
        val p = javax.swing.JPanel(java.awt.GridBagLayout())
        val g = java.awt.GridBagConstraints().apply { anchor = java.awt.GridBagConstraints.WEST; insets = java.awt.Insets(4, 4, 4, 4); gridy = 0 }
        p.add(javax.swing.JLabel("용지 방향"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(port); add(land) }, g)
        // gridx=1 puts the checkbox under the control column; RELATIVE on the next row restores
        // left-to-right placement.
        g.gridy = 1; g.gridx = 1; p.add(fit, g)
        g.gridy = 2; g.gridx = java.awt.GridBagConstraints.RELATIVE
        p.add(javax.swing.JLabel("인쇄 영역"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(area); add(javax.swing.JLabel("예: A1:F30 (비우면 쓴 범위 전체)")) }, g)
        g.gridy = 3; p.add(javax.swing.JLabel("반복할 행"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(rep); add(javax.swing.JLabel("예: 1:2 — 쪽마다 맨 위에 다시 인쇄")) }, g)
        g.gridy = 5; p.add(javax.swing.JLabel("머리글"), g); p.add(hd, g)
        g.gridy = 6; p.add(javax.swing.JLabel("바닥글"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
            .apply { isOpaque = false; add(ft); add(javax.swing.JLabel("&P 쪽 · &N 전체 쪽 · &D 날짜 · &F 파일")) }, g)
        // This row is added last but sits between the repeat-rows and header rows, because
        // GridBagLayout places it by gridy.
        g.gridy = 4; p.add(javax.swing.JLabel("여백(mm)"), g)
        p.add(javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0))
            .apply {
                isOpaque = false
                listOf("왼쪽", "오른쪽", "위", "아래").forEachIndexed { i, lab -> add(javax.swing.JLabel(lab)); add(mm[i]) }
            }, g)
        // Cancel or closing the dialog returns before any field of `current` is written.
        if (javax.swing.JOptionPane.showConfirmDialog(root, p, "쪽 설정",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) return
        current.landscape = land.isSelected
        current.fitWidth = fit.isSelected
        // The index order follows the labels: left, right, top, bottom.
        current.margins = DoubleArray(4) { (mm[it].value as Number).toDouble() / 25.4 }
        current.header = hd.text.trim()
        current.footer = ft.text.trim()
        // "3" gives 2..2, and "5:2" is ordered to 1..4. Text that does not match, including an
        // empty field, sets null.
        current.repeatRows = Regex("""^\s*(\d+)\s*(?::\s*(\d+))?\s*$""").find(rep.text)?.let { m ->
            val a = m.groupValues[1].toInt(); val b = m.groupValues[2].ifEmpty { m.groupValues[1] }.toInt()
            (kotlin.math.min(a, b) - 1).coerceAtLeast(0)..kotlin.math.max(a, b) - 1
        }
        // An empty field clears the area, and text that does not parse keeps the old one. "F30:A1"
        // is ordered to min row 0, min column 0, max row 29, max column 5.
        current.printArea = area.text.trim().uppercase().let { t ->
            // 열 문자(A, B, …, AA)를 0부터 시작하는 열 번호로
            fun col(x: String): Int = x.fold(0) { acc, ch -> acc * 26 + (ch - 'A' + 1) } - 1
            if (t.isEmpty()) null else {
                val m = Regex("""^([A-Z]{1,3})(\d+):([A-Z]{1,3})(\d+)$""").find(t)
                if (m != null) app.docviewer.api.CellRange(
                    kotlin.math.min(m.groupValues[2].toInt(), m.groupValues[4].toInt()) - 1,
                    kotlin.math.min(col(m.groupValues[1]), col(m.groupValues[3])),
                    kotlin.math.max(m.groupValues[2].toInt(), m.groupValues[4].toInt()) - 1,
                    kotlin.math.max(col(m.groupValues[1]), col(m.groupValues[3])),
                ) else current.printArea
            }
        }
        // Runs only after every field is written, so `changed()` sees the full new setup.
        changed()
    }
}
