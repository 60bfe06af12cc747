/*
 * Lays out a Swing container's children by their "moa.role" client property: home items at the
 * left, a window of equal-width tabs, an overflow button when the tabs don't fit, then plus items.
 * Only layoutContainer sets bounds, and roles are re-read on every pass, so the add and remove
 * hooks keep no state.
 */
package app.moa.desktop

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * 타브 스트립 레이아웃 — 홈은 고정 좌측, 타브는 균등 분배, 창이 좁으면 활성 타브가 보이도록
 * 나머지 타브를 흡수(≤) 버튼으로 접고, ＋는 항상 바로 붙어 따라온다.
 */
class TabStripLayout : LayoutManager {
    private val gap = 4
    private val minW = 120
    private val maxW = 220
    private fun role(c: Component): String = (c as? JComponent)?.getClientProperty("moa.role") as? String ?: ""
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    /**
     * Preferred width counts each tab as 190 and the overflow button as 0, plus one gap per child,
     * and the height is fixed at 40.
     */
    override fun preferredLayoutSize(p: Container) = p.components.sumOf {
        (when (role(it)) { "tab" -> 190; "more" -> 0; else -> it.preferredSize.width }) + gap
    }.let { Dimension(it, 40) }
    override fun minimumLayoutSize(p: Container) = Dimension(80, 40)
    override fun layoutContainer(p: Container) {
        val ins = p.insets
        val y = ins.top
        val h = (p.height - ins.top - ins.bottom).coerceAtLeast(0)
        val cs = p.components.toList()
        val homes = cs.filter { role(it) == "home" }
        val tabs = cs.filter { role(it) == "tab" }
        val more = cs.firstOrNull { role(it) == "more" }
        val plus = cs.filter { role(it) == "plus" }
        var homeW = 0
        // Home and plus widths are reserved first, so the tabs share only what is left.
        for (it in homes + plus) homeW += it.preferredSize.width + gap
        var avail = p.width - ins.left - ins.right - homeW
        var k = tabs.size
        var showMore = false
        // Example: 800 px free and 8 tabs gives 100 per tab, below 124, so 44 px go to the
        // overflow button and k = 756 / 124 = 6.
        if (k > 0 && avail / k < minW + gap) {          // 한 타브 너비 + 간격 없이 안 들어가면 흡수
            showMore = true
            avail -= 40 + gap
            k = (avail / (minW + gap)).coerceIn(1, tabs.size)
        }
        // 활성 타브가 보이는 k개 창 안에 들어오도록 시작 위치를 정함
        val activeIdx = tabs.indexOfFirst { (it as? JComponent)?.getClientProperty("moa.active") == true }
        // With k = 6 and the active tab at index 7, start is 2, so tabs 2 to 7 show; with no
        // active tab, start is 0.
        val start = if (activeIdx >= k) activeIdx - k + 1 else 0
        // Tab width is only ever 180 or 120: in the example 756 / 6 - 4 = 122, so each tab gets
        // 120.
        val per = if (k == 0) 0 else if (avail / k - gap >= 180) 180 else minW
        var x = ins.left
        for (c in homes) {                  // 홈 고정 좌측
            val w = c.preferredSize.width
            c.setBounds(x, y, w, h); x += w + gap
        }
        for ((i, c) in tabs.withIndex()) {  // 타브: start부터 k개만 표시, 나머지 흡수
            if (i in start until start + k) {
                c.isVisible = true
                c.setBounds(x, y, per, h); x += per + gap
            } else {
                c.isVisible = false
                c.setBounds(0, 0, 0, 0) // 스테일 bounds 제거
            }
        }
        if (more != null) {
            if (showMore) {
                more.isVisible = true
                more.setBounds(x, y + (h - 32) / 2, 36, 32); x += 36 + gap + 4
            } else {
                more.isVisible = false
                more.setBounds(0, 0, 0, 0) // 숨은 흡수 버튼의 스테일 bounds도 제거
            }
        }
        for (c in plus) {                   // ＋ 바로 붙어서
            val w = c.preferredSize.width
            c.setBounds(x, y + (h - 32) / 2, w, 32); x += w + gap
        }
    }
}
