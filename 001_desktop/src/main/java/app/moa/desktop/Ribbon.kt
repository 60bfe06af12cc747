/*
 * Builds a Swing ribbon: a row of tab labels with a collapse button, and below it the selected
 * tab's command groups laid out as big and small buttons. setTabs picks which tab stays selected
 * when the list changes, and rebuild then recreates every tab label and the body panel. Each
 * command button registers a closure in refreshers, and run calls refresh after each command so
 * buttons re-read their enabled state. The refreshers list is cleared on each rebuild, so only the
 * visible tab's buttons are refreshed.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

/**
 * fileMenu receives the clicked "파일" label when no tab has that title, and notReady receives the
 * label of a command that is not ready.
 */
class Ribbon(
    private val fileMenu: (JComponent) -> Unit,
    private val notReady: (String) -> Unit,
) : JPanel(BorderLayout()) {
    private var tabs: List<RTab> = emptyList()
    /**
     * Index into tabs. It is only kept valid by setTabs and the tab click handlers, so getOrNull
     * guards every read.
     */
    private var current = 0
    private val tabRow = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }
    private val body = JPanel(BorderLayout()).apply { isOpaque = false }
    /**
     * Filled by RBtn constructors during rebuild and emptied before each new body is built.
     */
    private val refreshers = ArrayList<() -> Unit>()

    /**
     * The field initializer does not run this setter, so collapseBtn being declared below is not
     * touched during construction.
     */
    var collapsed = false
        set(v) {
            field = v
            body.isVisible = !v
            collapseBtn.icon = Ico(if (v) Ico.K.CHEVRON_UP else Ico.K.CHEVRON_DOWN, 14)
            revalidate(); repaint()
        }
    private val collapseBtn = MButton(null, Ico(Ico.K.CHEVRON_DOWN, 14), BtnStyle.TOOL,
        "리본 접기/펴기") { collapsed = !collapsed }.apply { preferredSize = Dimension(28, 28) }

    /**
     * Title of the last selected non-context tab, used as the third fallback in setTabs.
     */
    private var lastPlain: String? = null
    // 새 목록에서 사라진 컨텍스트 탭의 제목. 다시 나타나면 그 탭을 고른다.
    private var wantContext: String? = null
    // "컨텍스트 탭이었다" 표식을 제목으로 따로 기억한다.
    private var contextTitles = HashSet<String>()

    init {
        background = Moa.panel
        border = BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line)
        val head = JPanel(BorderLayout()).apply {
            isOpaque = false; border = EmptyBorder(4, 10, 0, 10)
            add(tabRow, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 2)).apply { isOpaque = false; add(collapseBtn) }, BorderLayout.EAST)
        }
        add(head, BorderLayout.NORTH)
        add(body, BorderLayout.CENTER)
    }

    private fun oldContext(title: String): Boolean =
        title in contextTitles

    /**
     * contextTitles only grows. A title stays marked as context even after a later list marks it
     * plain.
     */
    private fun prevTabsContext() {
        for (t in tabs) if (t.context) contextTitles += t.title
    }

    /** keep 이면 탭 목록을 바꿔도 선택이 유지되도록. */
    fun setTabs(t: List<RTab>, keep: Boolean = true) {
        val prevIdx = tabs.getOrNull(current)
        val prev = prevIdx?.title
        // Recording the old list first lets oldContext recognise the previous tab even though tabs
        // is about to be replaced.
        prevTabsContext() // 이전 탭 중 컨텍스트였던 이름을 빠짐없이 기록

        tabs = t
        for (x in t) if (x.context) contextTitles += x.title

        // 이전 탭이 새 목록에 없고 컨텍스트 탭이었다면: 그 제목을 기억해 둔다.
        if (prev != null && t.none { it.title == prev } && oldContext(prev)) {
            wantContext = prev
        }

        // Priority is the remembered context tab, then the previous title, then lastPlain, then
        // the first tab. Without keep, the first tab is always selected.
        current = if (keep) {
            val after = wantContext
            val afterIdx = if (after != null) t.indexOfFirst { it.title == after } else -1
            val prevIdx2 = t.indexOfFirst { it.title == prev }
            val plainIdx = t.indexOfFirst { it.title == lastPlain }
            when {
                afterIdx >= 0 -> afterIdx                       // 기억해 둔 컨텍스트 탭이 다시 나타남
                prevIdx2 >= 0 -> prevIdx2                       // 이전 탭 그대로 유지
                plainIdx >= 0 -> plainIdx
                else          -> 0
            }
        } else 0

        // 기억해 둔 탭을 골랐으면 해제
        if (t.getOrNull(current)?.title == wantContext) {
            wantContext = null
        }
        rebuild()
    }

    fun refresh() { refreshers.forEach { it() } }

    private fun rebuild() {
        tabRow.removeAll()
        // A tab titled "파일" is drawn first with the file styling instead of in its list position,
        // and is skipped in the loop below.
        val fileIdx = tabs.indexOfFirst { it.title == "파일" }
        tabRow.add(TabLabel("파일", fileIdx >= 0 && fileIdx == current, file = true) { c -> if (fileIdx >= 0) { current = fileIdx; if (collapsed) collapsed = false; rebuild() } else fileMenu(c) })
        // Runs before any click, so lastPlain reflects the selection this rebuild shows.
        tabs.getOrNull(current)?.let { if (!it.context) lastPlain = it.title }
        tabs.forEachIndexed { i, t ->
            if (i == fileIdx) return@forEachIndexed
            tabRow.add(TabLabel(t.title, i == current,
                context = t.context) { current = i; wantContext = null; if (collapsed) collapsed = false; rebuild() })
        }
        body.removeAll(); refreshers.clear()
        tabs.getOrNull(current)?.let { body.add(groupsPanel(it), BorderLayout.CENTER) }
        revalidate(); repaint()
    }

    /** 그룹들을 한 줄에(가로 스크롤). */
    private fun groupsPanel(t: RTab): JComponent {
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; border = EmptyBorder(4, 8, 2, 8) }
        t.groups.forEachIndexed { i, g ->
            row.add(groupPanel(g))
            // A 13×88 separator painting a 1-pixel line from y 8 to 80, added only between groups,
            // not after the last one.
            if (i < t.groups.size - 1) row.add(object : JComponent() {
                init { preferredSize = Dimension(13, 88) }
                override fun paintComponent(gr: java.awt.Graphics) { gr.color = Moa.line; gr.fillRect(6, 8, 1, 72) }
            })
        }
        // Groups never wrap. Overflow scrolls horizontally on a 6-pixel bar.
        val pane = JScrollPane(row, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED).apply {
            border = null; isOpaque = false; viewport.isOpaque = false
        }
        ThinScrollBarUI.apply(pane)
        pane.horizontalScrollBar.preferredSize = Dimension(0, 6)
        return pane
    }

    private fun groupPanel(g: Group): JComponent {
        val content = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }
        g.big.forEach { content.add(BigBtn(it)) }
        if (g.small.isNotEmpty()) {
            // Small commands stack in columns of three. For example, five small commands give
            // columns of three and two.
            g.small.chunked(3).forEach { col ->
                val cp = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
                col.forEach { c ->
                    val b = SmallBtn(c)
                    b.alignmentX = Component.LEFT_ALIGNMENT
                    cp.add(b)
                }
                content.add(cp)
            }
        }
        // The group title sits under its buttons, centred.
        return JPanel(BorderLayout(0, 0)).apply { isOpaque = false }.also { p ->
            p.add(content, BorderLayout.CENTER)
            p.add(JLabel(g.title, SwingConstants.CENTER).apply {
                font = Moa.ui(11f); foreground = Moa.inkFaint; border = EmptyBorder(1, 0, 3, 0)
            }, BorderLayout.SOUTH)
        }
    }

    private fun run(c: Cmd, src: JComponent) {
        // A command that is not ready never runs. Only the notReady callback is told.
        if (!c.ready) { notReady(c.label); return }
        // A command with a menu opens it anchored at the clicked button instead of calling act.
        c.menu?.invoke(src) ?: c.act()
        refresh()
    }

    // ─── 버튼 ───
    /** 라벨을 두 줄로 나누기(공백에서만). 한국어는 4자, 그 외는 9자를 넘으면 두 줄. */
    private fun wrap(s: String): List<String> {
        val ko = I18n.isKo()
        val limit = if (ko) 4 else 9
        if (s.length <= limit || !s.contains(' ')) return listOf(s)
        val idx = s.lastIndexOf(' ', (s.length / 2) + 1).let { if (it > 0) it else s.indexOf(' ') }
        return listOf(s.substring(0, idx), s.substring(idx + 1))
    }

    /**
     * Shared base for big and small command buttons. It wires the click to run and supplies the
     * background and text colour rules.
     */
    private abstract inner class RBtn(val c: Cmd) : JButton() {
        init {
            isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
            isRolloverEnabled = true; isOpaque = false; isFocusable = false
            toolTipText = if (c.ready) tr(c.tip) else "${tr(c.tip)} — " + tr("다음 업데이트에서 제공됩니다")
            accessibleContext.accessibleName = c.label
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { run(c, this) }
            // The same enabled check runs now and on every refresh, defaulting to enabled when the
            // command has no check.
            refreshers.add { isEnabled = c.enabled?.invoke() ?: true; repaint() }
            isEnabled = c.enabled?.invoke() ?: true
        }
        fun bg(g: java.awt.Graphics2D, r: Float) {
            val on = c.isOn?.invoke() ?: false
            // Disabled buttons get no background even when on or hovered. An on state takes
            // precedence over pressed.
            val col = when {
                !isEnabled -> null
                on && model.isRollover -> Color(0xF9D6D8)   // 켜진 상태 hover
                on         -> Moa.accentSoft                // 켜짐
                model.isPressed -> Color(0xE9E6DF)
                model.isRollover -> Color(0xF0EEE9)
                else -> null
            }
            if (col != null) { g.color = col; g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), r, r)) }
        }
        fun fg() = when {
            !isEnabled -> Color(0xB5B2AA)
            !c.ready   -> Color(0xA19D95)
            (c.isOn?.invoke() ?: false) -> Moa.accentDeep       // 켜짐 = 진한 강조색 글자
            else       -> Moa.ink
        }
    }

    /** 큰 버튼: 아이콘 위, 라벨 아래(필요 시 두 줄). */
    private inner class BigBtn(c: Cmd) : RBtn(c) {
        private val lines = wrap(tr(c.label))
        init {
            // Width is the wider label line plus 16 px of padding, but never below 54. Height is
            // fixed at 76 to fit an icon and two label lines.
            val w = (lines.maxOf { textW(it) } + 16).coerceAtLeast(54)
            preferredSize = Dimension(w, 76)
        }
        private fun textW(s: String) = getFontMetrics(Moa.ui(12f)).stringWidth(s)
        override fun paintComponent(g0: java.awt.Graphics) {
            val g = g0.create() as java.awt.Graphics2D; Moa.antialias(g)
            bg(g, 10f)
            val ic = RIcon(c.icon, 26, if (c.ready) Moa.inkSoft else Color(0xB8B4AC))
            ic.paintIcon(this, g, (width - 26) / 2, 8)
            g.font = Moa.ui(12f); g.color = fg()
            val fm = g.fontMetrics
            // Lines start at baseline 50 and step 14 px, so a second line lands at 64.
            lines.forEachIndexed { i, s ->
                val x = (width - fm.stringWidth(s)) / 2f
                g.drawString(s, x, 50f + i * 14f)
            }
            // The menu chevron drops from y 56 to 66 when the label wraps, to stay below the
            // second line.
            if (c.menu != null) Ico(Ico.K.CHEVRON_DOWN, 9, Moa.inkFaint).paintIcon(this, g, (width - 9) / 2, if (lines.size > 1) 66 else 56)
            // A small dot in the top-right corner marks a command that is not ready.
            if (!c.ready) { g.color = Color(0xD8D4CC); g.fill(Ellipse2D.Float(width - 12f, 6f, 6f, 6f)) }
            g.dispose()
        }
    }

    /** 작은 버튼: 한 줄(가로 배치). */
    private inner class SmallBtn(c: Cmd) : RBtn(c) {
        private val text = tr(c.label)
        init {
            // 42 px covers the 18 px icon at x 6 and the gap before the text at x 30. A menu adds
            // 12 px for the chevron.
            val w = getFontMetrics(Moa.ui(12.5f)).stringWidth(text) + 42 + if (c.menu != null) 12 else 0
            // Fixing minimum, preferred and maximum size stops BoxLayout from stretching the
            // button to the column width.
            preferredSize = Dimension(w, 25); maximumSize = preferredSize; minimumSize = preferredSize
        }
        override fun paintComponent(g0: java.awt.Graphics) {
            val g = g0.create() as java.awt.Graphics2D; Moa.antialias(g)
            bg(g, 7f)
            val ic = RIcon(c.icon, 18, if (c.ready) Moa.inkSoft else Color(0xB8B4AC))
            ic.paintIcon(this, g, 6, (height - 18) / 2)
            g.font = Moa.ui(12.5f); g.color = fg()
            val fm = g.fontMetrics
            g.drawString(text, 30f, height / 2f + fm.ascent / 2f - 2)
            if (c.menu != null) Ico(Ico.K.CHEVRON_DOWN, 9, Moa.inkFaint).paintIcon(this, g, width - 14, (height - 9) / 2)
            g.dispose()
        }
    }

    private inner class TabLabel(t: String, private val on: Boolean, private val file: Boolean = false, private val context: Boolean = false, val click: (JComponent) -> Unit) : JButton(t) {
        init {
            isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
            isRolloverEnabled = true; isOpaque = false; isFocusable = false
            // Bold text marks the selected tab, the file tab and every context tab.
            font = Moa.ui(13.5f, on || file || context)
            foreground = when { file -> Color.WHITE; context -> Moa.accentDeep; on -> Moa.ink; else -> Moa.inkSoft }
            border = EmptyBorder(7, 14, 9, 14)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { click(this) }
        }
        override fun paintComponent(g0: java.awt.Graphics) {
            val g = g0.create() as java.awt.Graphics2D; Moa.antialias(g)
            // The file tab and context tabs are always filled. A plain tab is filled only while
            // hovered and not selected.
            when {
                file    -> { g.color = if (model.isRollover || on) Moa.accentDeep else Moa.accent
                             g.fill(RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 8f, 9f, 9f)) }
                context -> { g.color = if (model.isRollover && !on) Color(0xF9D6D8) else Moa.accentSoft
                             g.fill(RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 8f, 9f, 9f)) }
                model.isRollover && !on -> { g.color = Color(0xF2F0EB); g.fill(RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 8f, 9f, 9f)) }
            }
            // The selected tab gets a 3-pixel accent bar, inset 10 px on each side.
            if (on) { g.color = Moa.accent; g.fill(RoundRectangle2D.Float(10f, height - 3f, width - 20f, 3f, 3f, 3f)) }
            // The superclass paints the label text over the custom background.
            g.dispose(); super.paintComponent(g0)
        }
    }
}
