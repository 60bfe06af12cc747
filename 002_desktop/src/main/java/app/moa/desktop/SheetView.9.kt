/*
 * Edits the spreadsheet shown in a Swing table in two ways: conditional-format rules over the
 * selected cell range, and fill-handle drags that extend a selected block. Rules are added to or
 * removed from current.conds, after which the table is repainted and changed() is called. fillTo
 * builds the list of new cell texts, copies each source cell's style to its new cell, writes the
 * texts through set, and then widens the selection. series computes each new text, and it reads
 * fillCopy, so fillTo assigns that flag before anything else.
 */
package app.moa.desktop

import app.docviewer.api.columnName
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextField

class SheetView : DocView {

    internal lateinit var current: EditSheet

    internal lateinit var table: JTable

    internal lateinit var root: JPanel

    fun condFormatDialog(preset: String? = null) {
        if (!editable()) return
        // The rule's rectangle spans from the first to the last selected row and column.
        val rs = table.selectedRows; val cs = table.selectedColumns
        if (rs.isEmpty() || cs.isEmpty()) return
        val ops = listOf("gt" to "보다 큼","lt" to "보다 작음","ge" to "크거나 같음",
            "le" to "작거나 같음","eq" to "같음","ne" to "같지 않음","between" to "사이",
            "text" to "글자를 포함","dup" to "중복 값","top10" to "상위 N개")
        val op = JComboBox(ops.map { it.second }.toTypedArray())
        // A preset that matches no operator key gives -1, which is clamped to the first operator.
        op.selectedIndex = ops.indexOfFirst { it.first == preset }.coerceAtLeast(0)
        val v1 = JTextField(8); val v2 = JTextField(8)
        val colors = listOf("연한 빨강 + 진한 빨강 글자" to (0xFFC7CE to 0x9C0006),
                            "노랑 + 진한 노랑 글자" to (0xFFEB9C to 0x9C5700),
                            "초록 + 진한 초록 글자" to (0xC6EFCE to 0x006100),
                            "빨강 글자만" to (0x000000 to 0xC00000),
                            "연한 파랑" to (0xDDEBF7 to 0x000000))
        val col = JComboBox(colors.map { it.first }.toTypedArray())
        val p = JPanel(GridBagLayout()); val g = GridBagConstraints()
        g.anchor = GridBagConstraints.WEST; g.insets = Insets(4,4,4,4)
        g.gridy = 0; p.add(JLabel("고른 범위 ${columnName(cs.first())}${rs.first()+1}:${columnName(cs.last())}${rs.last()+1} 에서 값이"), g)
        g.gridy = 1; p.add(JPanel(FlowLayout(FlowLayout.LEFT,6,0)).apply { isOpaque=false; add(op); add(v1); add(JLabel("~")); add(v2) }, g)
        g.gridy = 2; p.add(JPanel(FlowLayout(FlowLayout.LEFT,6,0)).apply { isOpaque=false; add(JLabel("이면 모양:")); add(col) }, g)
        g.gridy = 3; p.add(JLabel("<html><span style='color:#777'>‘사이’만 두 번째 값을 씁니다. 상위 N개는 첫 칸에 N(기본 10).</span></html>"), g)
        // Cancelling or closing the dialog leaves the rule list unchanged.
        if (JOptionPane.showConfirmDialog(root, p, "조건부 서식", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return
        // Each colour choice pairs a fill colour with a font colour, which are stored separately
        // in the rule.
        val (fl, fo) = colors[col.selectedIndex].second
        current.conds.add(EditSheet.CondRule(rs.first(), cs.first(), rs.last(), cs.last(),
            ops[op.selectedIndex].first, v1.text.trim(), v2.text.trim(), fl, fo))
        table.repaint(); changed()
    }

    fun clearCondFormats(all: Boolean) {
        if (!editable()) return
        if (all) current.conds.clear() else {
            val rs = table.selectedRows; val cs = table.selectedColumns
            if (rs.isEmpty() || cs.isEmpty()) return
            // Any rule that overlaps the selection's bounding box is removed, not only rules
            // inside it. For example, a rule on rows 2–5 is removed when rows 4–8 are selected.
            current.conds.removeAll {
                it.r1 <= rs.max() && it.r2 >= rs.min() && it.c1 <= cs.max() && it.c2 >= cs.min() }
        }
        table.repaint(); changed()
    }

    /** 채우기 핸들: 선택 영역을 (tr,tc)까지 끈 만큼 연속값/서식 복사로 채운다.
     *  방향은 더 크게 움직인 쪽. 숫자는 등차, 텍스트는 순환 복사. */
    internal fun fillTo(r1: Int, c1: Int, r2: Int, c2: Int, tr: Int, tc: Int, copy: Boolean = false) {
        fillCopy = copy
        if (!editable()) return
        // down and right are the distances past the block's bottom and right edges. The fill goes
        // down when down is positive and at least right; otherwise it goes right, but only if
        // right is positive.
        val down = tr - r2; val right = tc - c2
        val out = ArrayList<Triple<Int,Int,String>>()
        if (down > 0 && down >= right) {                       // 아래로 채움
            for (c in c1..c2) {
                val src = (r1..r2).map { current.rawText(it, c) }
                // The block height is passed as n so that series can cycle through the source
                // cells.
                for (k in 1..down) out.add(Triple(r2 + k, c, series(src, k, true, r2 - r1 + 1)))
            }
        } else if (right > 0) {                                // 오른쪽으로 채움
            for (r in r1..r2) {
                val src = (c1..c2).map { current.rawText(r, it) }
                for (k in 1..right) out.add(Triple(r, c2 + k, series(src, k, false, c2 - c1 + 1)))
            }
        }
        if (out.isEmpty()) return
        // 새 칸 서식: 같은 열/행의 대응 원본 서식을 복사
        for ((r, c, _) in out) {
            val (sr, sc) = if (down > 0 && down >= right)
                // The source cell repeats with the block's period. With r1=0 and r2=2, new row 5
                // maps to (5-2-1)%3=2, which is row 2.
                r1 + (r - r2 - 1) % (r2 - r1 + 1) to c
            else r to c1 + (c - c2 - 1) % (c2 - c1 + 1)
            val st = current.style(sr, sc); current.setStyle(r, c) { it.apply { cloneStyleFrom(st) } }
        }
        set(out)
        table.changeSelection(r1, c1, false, false)            // 채운 결과까지 선택 확장
        // The second call extends the selection from the anchor cell to the farthest filled cell.
        if (down >= right) table.changeSelection(maxOf(r2, tr), c2, false, true)
        else table.changeSelection(r2, maxOf(c2, tc), false, true)
    }

    internal var fillCopy = false

    internal fun series(src: List<String>, k: Int, vertical: Boolean, n: Int): String {
        val last = src.last()
        // With n=3: k=1 gives idx 0 and shift 3, and k=4 gives idx 0 and shift 6. Each pass
        // through the block moves references one block further.
        val idx = (n - 1 + k) % n
        val shift = ((n - 1 + k) / n) * n
        // 수식: 순환하는 원본 수식을 참조 이동(순환할 때마다 원본 블록만큼 더 민다)
        if (src.any { it.startsWith("=") }) {
            val s0 = src[idx]
            return if (s0.startsWith("=")) shiftFormula(s0, if (vertical) shift else 0, if (vertical) 0 else shift) else s0
        }
        // 복사 모드: 원본 값을 그대로 순환
        if (fillCopy) return src[idx]
        // 드롭다운 순환
        nextInList(src, k)?.let { return it }
        // 숫자열: 마지막 두 값의 차로 등차 진행
        val nums = src.map { it.replace(",", "").toDoubleOrNull() }
        if (nums.all { it != null }) {
            // Commas are stripped, so "1,000" parses as a number. For the source 2 and 5 with k=2,
            // the result is 5+3×2=11. A single value steps by 1.
            val step = if (nums.size >= 2) nums[nums.size-1]!! - nums[nums.size-2]!! else 1.0
            return EditSheet.num(nums.last()!! + step * k)
        }
        // 날짜 / 접두문자+숫자 (1월→2월, Q1→Q2, 2교시→…)
        Regex("^(.*?)(\\d+)(\\D{0,3})$").find(last)?.let { m ->
            val pre = m.groupValues[1]; val num = m.groupValues[2]; val suf = m.groupValues[3]
            // 단계는 끝의 두 값의 차, 앞 값을 못 읽거나 차가 0이면 1
            val step = src.getOrNull(src.size - 2)
                ?.let { p -> Regex("^" + Regex.escape(pre) + "(\\d+)" + Regex.escape(suf) + "$").find(p) ?.groupValues?.get(1)?.toLongOrNull() }
                ?.let { num.toLong() - it }?.takeIf { it != 0L } ?: 1L
            var v = num.toLong() + step * k
            // 월/시(접두사 없음)와 분기/Q는 달력 단위 → 돌면 순환
            val cycle = when {
                suf == "월" && pre.isEmpty() -> 12; suf == "분기" || pre.equals("Q", true) && suf.isEmpty() -> 4
                suf == "시" && pre.isEmpty() -> 24; else -> 0 }
            // Wraps the value into the range 1..cycle. For example, month 11 plus 2 gives 13,
            // which becomes 1.
            if (cycle > 0) v = ((v - 1) % cycle + cycle) % cycle + 1
            // A leading zero keeps the width, so "007" becomes "008".
            return pre + (if (num.startsWith("0")) v.toString().padStart(num.length, '0') else v.toString()) + suf
        }
        // Text with no digits falls back to cycling the source cells.
        return src[idx]
    }
}
