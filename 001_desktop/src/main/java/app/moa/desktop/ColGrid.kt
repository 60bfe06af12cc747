/*
 * A LayoutManager that fills a fixed number of columns row by row. Column width comes from the
 * container width less insets and gaps, and row height is the caller's cellH applied to that
 * width. The preferred height follows from the row count. After each layout pass the actual height
 * is compared with that value, so the grid grows or shrinks as its width changes.
 */
package app.moa.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** 열 N개에 셀을 차례로 배치하고, 셀 높이는 셀 폭으로 정하는 간단한 그리드. */
class ColGrid(private val cols: Int, private val gap: Int, private val cellH: (Int) -> Int) : LayoutManager {
    /**
     * An unsized container (width 0) is treated as 900 wide, and the result is never below 60. For
     * example, 900 wide with 3 columns and gap 12 gives (900-24)/3 = 292.
     */
    private fun cellW(p: Container): Int {
        val i = p.getInsets()
        val w = (if (p.getWidth() > 0) p.getWidth() else 900) - i.left - i.right
        return ((w - gap * (cols - 1)) / cols).coerceAtLeast(60)
    }

    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun preferredLayoutSize(p: Container): Dimension {
        val n = p.getComponentCount()
        // Ceiling division: 7 children in 3 columns need 3 rows.
        val rows = (n + cols - 1) / cols
        val i = p.getInsets()
        return Dimension(
            300, i.top + i.bottom + (if (rows == 0) 0 else rows * cellH(cellW(p)) + (rows - 1) * gap)
        )
    }

    override fun minimumLayoutSize(p: Container): Dimension {
        return Dimension(200, this.preferredLayoutSize(p).height)
    }

    override fun layoutContainer(p: Container) {
        val cw = cellW(p)
        val ch = cellH(cw)
        val i = p.getInsets()
        // Child k goes to column k % cols and row k / cols, so k = 4 with 3 columns lands at
        // column 1, row 1.
        for ((k, c) in p.getComponents().withIndex()) {
            c.setBounds(
                i.left + (k % cols) * (cw + gap), i.top + (k / cols) * (ch + gap),
                cw, ch
            )
        }
        // 셀 높이가 폭에 따라 변하므로, 실제 높이가 필요한 높이와 어긋나면
        // 자신과 상위 컨테이너를 다시 검증해 새 높이가 반영되게 함
        val need = this.preferredLayoutSize(p).height
        // A height of 0 (not yet shown) is ignored and an excess of exactly 1 pixel is tolerated.
        // The revalidation is deferred with invokeLater so it runs after the current layout pass.
        if ((p.getHeight() in 1..<need) || p.getHeight() > need + 1) {
            val c = p as? JComponent
            if (c != null) SwingUtilities.invokeLater { c.revalidate(); c.getParent()?.revalidate() }
        }
    }
}
