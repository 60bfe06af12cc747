/*
 * Builds a ribbon: a row of tab buttons above a body that shows the selected tab's command groups
 * as big and small buttons. setTabs prunes commands that aren't ready and chooses which tab stays
 * selected. rebuild then recreates the tab row and the body from `tabs` and `current`, and every
 * tab click, showTab and showHomeTab ends by calling rebuild. Each command button registers a
 * refresher closure, and run() calls refresh() after a command so that enabled and on states are
 * repainted. The body lays out groups by hand and moves groups that don't fit into a popup behind
 * a 「더 보기」 button.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics2D

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/** 리본 메뉴 — 탭 바 + 명령 그룹. 탭 행 우측에 접기 토글을 둔다. */
class Ribbon(
    private val fileMenu: (JComponent) -> Unit,
    private val notReady: (String) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * `current` indexes `tabs`. setTabs falls back to 0, so with an empty list every lookup goes
     * through getOrNull and nothing is drawn in the body.
     */
    private var tabs: List<RTab> = emptyList()
    private var current = 0
    private val tabRow = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }
    private val body = JPanel(BorderLayout()).apply { isOpaque = false }
    /**
     * Holds one closure per RBtn built since the last rebuild, except buttons of a 「더 보기」 popup
     * that has closed. rebuild clears the list before it
     * builds the new body, so buttons of a tab that is no longer shown are not refreshed.
     */
    private val refreshers = mutableListOf<() -> Unit>()

    /** 접기 상태 — 참이면 명령 영역만 숨긴다(탭 바는 유지). */
    var collapsed = false
        set(v) { field = v
            // Only the body is hidden. revalidate lets the ribbon shrink to the height of the tab
            // row. The initial `false` goes straight into the backing field, so this setter, which
            // uses collapseBtn, never runs during construction.
            body.isVisible = !v; collapseBtn.icon = Ico(if (v) Ico.K.CHEVRON_UP else Ico.K.CHEVRON_DOWN, 14); revalidate(); repaint() }

    private val collapseBtn = MButton(null, Ico(Ico.K.CHEVRON_DOWN, 14), BtnStyle.TOOL, "리본 접기/펴기") {
        collapsed = !collapsed
    }.apply { preferredSize = Dimension(28, 28) }

    /**
     * The header puts the tab row in the centre and the collapse toggle at the east edge. The body
     * fills the rest below.
     */
    init {
        background = Moa.panel
        border = BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line)
        val head = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = EmptyBorder(4, 10, 0, 10)
            add(tabRow, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 2)).apply { isOpaque = false; add(collapseBtn) }, BorderLayout.EAST)
        }
        add(head, BorderLayout.NORTH)
        add(body, BorderLayout.CENTER)
    }

    /** 직전에 보고 있던 '일반' 탭 — 고를 탭이 없으면 여기로 복귀 */
    private var lastPlain: String? = null
    /** 대기 중인 내부 탭 — 다시 생기면 우선 선택 */
    private var wantContext: String? = null
    /** 지금까지 한 번이라도 떠 있었던 내부 탭들 — 사라졌다 돌아오면 다시 선택한다 */
    private val contextTitles = HashSet<String>()
    /**
     * contextTitles only grows, so a title seen once as a context tab stays known for the life of
     * the ribbon.
     */
    private fun oldContext(title: String) = title in contextTitles
    private fun prevTabsContext() { tabs.filter { it.context }.forEach { contextTitles += it.title } }

    /** 준비되지 않은 명령은 그룹에서 빼고, 개발 모드(Dev.on)에서는 '로드맵' 그룹으로 모아 안내한다. */
    private fun prune(t: RTab): RTab {
        // Collects the labels of every command that isn't ready, across all groups. Duplicates
        // stay here and are removed only when the roadmap popup is filled.
        val later = mutableListOf<String>()
        val groups = t.groups.mapNotNull { g ->
            val big = g.big.filter { it.ready.also { r -> if (!r) later += it.label } }
            val small = g.small.filter { it.ready.also { r -> if (!r) later += it.label } }
            // A group left with no commands is dropped. For example, a group whose two big buttons
            // are both not ready disappears together with its caption.
            if (big.isEmpty() && small.isEmpty()) null else Group(g.title, big, small)
        }
        // Outside Dev.on, commands that aren't ready simply vanish, and no roadmap group is added.
        if (later.isNotEmpty() && Dev.on) {
            val road = Cmd(
                tr("로드맵"),
                "docinfo", tr("준비 중인 기능 모아 보기"),
                menu = { src ->
                    val popup = MPopup()
                    popup.addHeader(tr("준비 중 — 다음 업데이트에서 제공돼요"))
                    later.distinct().forEach { n ->
                        popup.addItem(n, null, false, tr("준비 중")) { notReady(n) }
                    }
                    popup.show(src, 0, src.height)
                },
            )
            // The roadmap group is always appended last, so it is the first to fold into 「더 보기」
            // when space runs short.
            return RTab(t.title, groups + Group(tr("로드맵"), listOf(road)), t.context)
        }
        return RTab(t.title, groups, t.context)
    }

    /** 새 탭 집합 적용. keep 이면 대기 중인 내부 탭, 직전 탭, 직전 '일반' 탭 순으로 다시 고른다. */
    fun setTabs(t0: List<RTab>, keep: Boolean = true) {
        val t = t0.map { prune(it) }
        // The previous title must be read before `tabs` is replaced, because `current` still
        // indexes the old list.
        val prev = tabs.getOrNull(current)?.title
        prevTabsContext()
        tabs = t; t.filter { it.context }.forEach { contextTitles += it.title }
        // 사라진 탭이 내부 탭이었으면 다시 나타날 때 고르도록 대기 등록
        if (prev != null) {
            // Example: the context tab "표" was showing and the new set lacks it, so wantContext
            // becomes "표". A later setTabs that contains "표" selects it again.
            if (t.none { it.title == prev } && oldContext(prev)) wantContext = prev
        }
        // Selection priority with keep: the pending context tab, then the tab shown before, then
        // the last plain tab, then index 0. Without keep it is always 0.
        current = if (keep) {
            t.indexOfFirst { it.title == wantContext }.takeIf { it >= 0 }
                ?: t.indexOfFirst { it.title == prev }.takeIf { it >= 0 }
                ?: t.indexOfFirst { it.title == lastPlain }.takeIf { it >= 0 }
                ?: 0
        } else 0
        // wantContext is cleared only once it has been honoured. Otherwise it stays pending
        // through any number of setTabs calls.
        if (t.getOrNull(current)?.title == wantContext) wantContext = null
        rebuild()
    }
    /**
     * Re-evaluates `enabled` for every button and repaints it, so that state changed by a command
     * shows up without a rebuild.
     */
    fun refresh() { refreshers.forEach { it() } }

    /** 이름으로 탭 선택 */
    fun showTab(title: String): Boolean {
        // Matches either the raw title or the tr(title) result, so callers may pass either form.
        val i = tabs.indexOfFirst { it.title == tr(title) || it.title == title }
        if (i < 0) return false
        current = i; wantContext = null
        if (collapsed) collapsed = false   // 접혀 있어도 열어서 보여준다
        rebuild(); return true
    }

    /** 홈 탭으로 돌아가 처음 상태로 */
    fun showHomeTab() {
        // Tries 「홈」, then 「편집」 (raw or tr form). Otherwise it takes the first tab that is neither
        // 「파일」 nor a context tab, and finally falls back to 0.
        current = listOf("홈", "편집").firstNotNullOfOrNull { n ->
            tabs.indexOfFirst { it.title == tr(n) || it.title == n }.takeIf { it >= 0 }
        } ?: tabs.indexOfFirst { it.title != "파일" && !it.context }.takeIf { it >= 0 } ?: 0
        // Dropping both memories means a later setTabs with keep won't jump back to an older
        // context tab or plain tab.
        wantContext = null; lastPlain = null
        rebuild()
    }

    /**
     * Everything is recreated on each call. No TabLabel or button survives a tab switch, and `on`
     * is baked in when each label is built.
     */
    private fun rebuild() {
        tabRow.removeAll()
        // 「파일」은 따로 그린다 — 「파일」 탭이 있으면 그 탭으로, 없으면 파일 메뉴(fileMenu)를 연다.
        val fi = tabs.indexOfFirst { it.title == "파일" }
        // The 「파일」 label is always drawn first. Without such a tab, clicking it calls fileMenu
        // with the label as the anchor component.
        tabRow.add(TabLabel("파일", on = fi >= 0 && fi == current,
             file = true) { c ->
            if (fi >= 0) { current = fi; if (collapsed) collapsed = false; rebuild() }
            else fileMenu(c)
        })
        // lastPlain follows only tabs that aren't context tabs, so setTabs can return there after
        // a context tab goes away.
        tabs.getOrNull(current)?.let { if (!it.context) lastPlain = it.title }
        tabs.forEachIndexed { i, t ->
            if (i == fi) return@forEachIndexed // 「파일」은 위에서 따로 그림
            tabRow.add(TabLabel(t.title, i == current, context = t.context) { _ ->
                current = i; wantContext = null; if (collapsed) collapsed = false; rebuild()
            })
        }
        // Clearing comes before groupsPanel, whose new buttons register fresh refreshers.
        body.removeAll(); refreshers.clear()
        tabs.getOrNull(current)?.let { body.add(groupsPanel(it), BorderLayout.CENTER) }
        revalidate(); repaint()
    }

    private fun sep(): JComponent = Separator()

    /** 한 탭의 그룹들을 컴포넌트로 만든다 — 폭은 선호 크기로 잰다.
     *  창이 좁아 다 안 들어가면 오른쪽 끝 「더 보기」로 접는다. */
    private fun groupsPanel(t: RTab): JComponent {
        val groups = t.groups.map { groupPanel(it) }
        val seps = t.groups.indices.map { sep() }
        val more = MButton("더 보기", Ico(Ico.K.CHEVRON_DOWN, 14), BtnStyle.GHOST, "가려진 메뉴 보기") { }
        // Written by doLayout and read later by the 「더 보기」 action, so the popup always reflects
        // the latest layout.
        var hiddenFrom = groups.size // [hiddenFrom..) 은 더 보기로 접힘

        val row = object : JPanel(null) {
            init { isOpaque = false; groups.forEachIndexed { i, g -> add(g); add(seps[i]) }; add(more) }

            // Width is 16 px of padding, plus each group's width, plus 13 px per separator between
            // groups. For example, groups of 100 and 80 give 16+100+13+80 = 209.
            override fun getPreferredSize(): Dimension {
                var w = 16
                var h = 0
                groups.forEachIndexed { i, g ->
                    val d = g.preferredSize
                    w += d.width + if (i < groups.size - 1) 13 else 0
                    h = maxOf(h, d.height)
                }
                return Dimension(w, h + 6)
            }
            // The small minimum lets the parent give the row less than its preferred width, which
            // is what triggers the folding in doLayout.
            override fun getMinimumSize(): Dimension = Dimension(120, preferredSize.height)

            override fun doLayout() {
                val avail = width - 16
                val more_w = more.preferredSize.width + 10
                val ws = groups.map { it.preferredSize.width }
                // Same sum as getPreferredSize without the padding, compared with the width
                // actually available.
                val total = ws.mapIndexed { i, w -> w + if (i < ws.size - 1) 13 else 0 }.sum()
                hiddenFrom = groups.size
                if (total > avail) {
                    var used = 0
                    var k = 0
                    // Greedy fit that leaves room for the more button. Example: avail 200, more_w
                    // 70, widths 100/80: group 0 needs 113 ≤ 130; group 1 would make 206 > 130, so
                    // hiddenFrom = 1.
                    while (k < groups.size) {
                        val need = ws[k] + 13
                        if (used + need > avail - more_w) break
                        used += need; k++
                    }
                    hiddenFrom = k
                }
                var x = 8
                groups.forEachIndexed { i, g ->
                    val vis = i < hiddenFrom
                    g.isVisible = vis
                    // A separator is shown after a visible group that isn't the last one, when
                    // either a visible group follows or some groups are hidden, so it also divides
                    // the row from 「더 보기」.
                    seps[i].isVisible = vis && i < groups.size - 1 && (i < hiddenFrom - 1 || hiddenFrom < groups.size)
                    if (vis) {
                        val d = g.preferredSize
                        g.setBounds(x, 4, d.width, d.height); x += d.width
                        // Separators get a fixed 13×88 box at y 4, which matches Separator's
                        // preferred size.
                        if (seps[i].isVisible) { seps[i].setBounds(x, 4, 13, 88); x += 13 }
                    }
                }
                more.isVisible = hiddenFrom < groups.size
                if (more.isVisible) {
                    val d = more.preferredSize
                    // Placed 4 px after the last visible item and centred vertically within the
                    // same 88 px band as the separators.
                    more.setBounds(x + 4, 4 + (88 - d.height) / 2, d.width, d.height)
                }
            }
        }
        // A new popup with new group panels is built on every click, from the current hiddenFrom.
        // The buttons in it also add their refreshers.
        more.addActionListener {
            val menu = JPopupMenu()
            menu.border = BorderFactory.createLineBorder(Moa.line)
            menu.background = java.awt.Color.WHITE
            val box = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                background = java.awt.Color.WHITE; border = EmptyBorder(6, 8, 4, 8)
            }
            // Hidden groups are laid out left to right, with a separator between them but not
            // after the last one.
            val mark = refreshers.size
            for (i in hiddenFrom until t.groups.size) { box.add(groupPanel(t.groups[i])); if (i < t.groups.size - 1) box.add(sep()) }
            val popRefreshers = refreshers.subList(mark, refreshers.size).toList()
            menu.add(box)
            val mp = SwingUtilities.convertPoint(more, 0, 0, row)
            // Aligns the popup so its right side sits near the more button's right edge.
            // coerceAtLeast(0) keeps it from starting left of the row.
            menu.show(row, (mp.x + more.width - box.preferredSize.width - 18).coerceAtLeast(0), row.height + 2)
            // Esc 로 펼친 팝업 닫기 — 팝업이 닫히면 디스패처를 뗀다
            val esc = java.awt.KeyEventDispatcher { e ->
                if (menu.isVisible && e.id == java.awt.event.KeyEvent.KEY_PRESSED
                    && e.keyCode == java.awt.event.KeyEvent.VK_ESCAPE) { menu.isVisible = false; true } else false
            }
            // A dispatcher is registered globally on each open. It consumes Escape only while this
            // popup is visible.
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(esc)
            // Both the hide and cancel callbacks remove the dispatcher, so it doesn't outlive its
            // popup.
            menu.addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
                override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent) {}
                override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent) {
                    refreshers.removeAll(popRefreshers)
                    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(esc)
                }
                override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent) {
                    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(esc)
                }
            })
        }
        return row
    }

    /**
     * Big buttons go in one row. Small buttons are stacked in columns of up to three; for example,
     * seven small commands make columns of 3, 3 and 1. The group title sits underneath as a
     * caption.
     */
    private fun groupPanel(g: Group): JComponent {
        val content = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply { isOpaque = false }
        g.big.forEach { content.add(BigBtn(it)) }
        if (g.small.isNotEmpty()) {
            g.small.chunked(3).forEach { col ->
                val c = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
                col.forEach { c.add(SmallBtn(it).apply { alignmentX = LEFT_ALIGNMENT }) }
                content.add(c)
            }
        }
        val outer = JPanel(BorderLayout(0, 0)).apply { isOpaque = false; add(content, BorderLayout.CENTER) }
        val cap = JLabel(g.title, JLabel.CENTER).apply {
            font = Moa.ui(11f); foreground = Moa.inkFaint; border = EmptyBorder(1, 0, 3, 0)
        }
        outer.add(cap, BorderLayout.SOUTH)
        return outer
    }

    /**
     * A command that isn't ready but has a menu still opens its menu. Only a command with neither
     * ready nor a menu falls back to notReady.
     */
    private fun run(c: Cmd, src: JComponent) {
        when {                                              // 메뉴도 없는 미구현 명령은 안내만 한다
            !c.ready && c.menu == null -> { notReady(c.label); return }
            else -> {
                // 메뉴가 없는 명령은 실행 전에 열린 메뉴 선택을 모두 닫는다
                if (c.menu == null) MenuSelectionManager.defaultManager().clearSelectedPath()
                // The button itself is passed as src, so menu popups are anchored to it.
                if (c.menu != null) c.menu.invoke(src) else c.act()
            }
        }
        // Reached only when a command actually ran or opened a menu. The notReady path returns
        // before this.
        refresh()
    }

    /** 큰 버튼 라벨을 두 줄로 — 문턱(한국어 4자, 그 외 9자)보다 길고 공백이 있으면
     *  가운데 가까운 공백에서 나눈다. */
    private fun wrap(s: String): List<String> {
        // Example: "Insert Table Row" (16 chars > 9), mid = 8. The last space at or before index 9
        // is at 6, giving "Insert" / "Table Row". When no space lies in that range, the first
        // space is used.
        val threshold = if (I18n.isKo()) 4 else 9
        if (s.length <= threshold || !s.contains(' ')) return listOf(s)
        val mid = s.length / 2
        val cut = s.lastIndexOf(' ', mid + 1).takeIf { it > 0 } ?: s.indexOf(' ')
        return listOf(s.substring(0, cut), s.substring(cut + 1))
    }

    /** 큰 버튼: 아이콘 위 + 라벨(필요하면 두 줄) 아래 + 드롭다운 표시 */
    private inner class BigBtn(c: Cmd) : RBtn(c) {
        private val lines = wrap(displayLabel())
        init {
            // At least 54 px wide, otherwise the widest line plus 16. The height is fixed at 76.
            val w = maxOf(54, lines.maxOf { textW(it) } + 16)
            preferredSize = Dimension(w, 76)
        }
        private fun textW(s: String) = getFontMetrics(Moa.ui(12f)).stringWidth(s)
        override fun paintComponent(gr: java.awt.Graphics) {
            val g = gr.create() as Graphics2D; Moa.antialias(g)
            bg(g, 10f)
            RIcon(c.icon, 26, if (c.ready) Moa.inkSoft else java.awt.Color(0xB8B4AC))
                .paintIcon(this, g, (width - 26) / 2, 8)
            g.font = Moa.ui(12f); g.color = fg()
            val fm = g.fontMetrics
            // The first line's baseline is at y 50 and the second at 64, each line centred on its
            // own.
            lines.forEachIndexed { i, l -> g.drawString(l, (width - fm.stringWidth(l)) / 2f, 50f + i * 14f) }
            if (c.ready && c.menu != null) Ico(Ico.K.CHEVRON_DOWN, 9, Moa.inkFaint)
                .paintIcon(this, g, (width - 9) / 2, if (lines.size > 1) 66 else 56)
            // A small grey dot at the top right marks a command that isn't ready.
            if (!c.ready) { g.color = java.awt.Color(0xD8D4CC); g.fill(java.awt.geom.Ellipse2D.Float(width - 12f, 6f, 6f, 6f)) }
            g.dispose()
        }
    }

    /** 작은 버튼: 아이콘 + 라벨(가로) */
    private inner class SmallBtn(c: Cmd) : RBtn(c) {
        private val caption = displayLabel()
        init {
            val tw = getFontMetrics(Moa.ui(12.5f)).stringWidth(caption)
            // Width is the text plus 42 for icon and padding, plus 12 when a dropdown mark is
            // drawn. The size is fixed so BoxLayout won't stretch the button.
            preferredSize = Dimension(tw + 42 + if (c.ready && c.menu != null) 12 else 0, 25)
            maximumSize = preferredSize; minimumSize = preferredSize
        }
        override fun paintComponent(gr: java.awt.Graphics) {
            val g = gr.create() as Graphics2D; Moa.antialias(g)
            bg(g, 7f)
            RIcon(c.icon, 18, if (c.ready) Moa.inkSoft else java.awt.Color(0xB8B4AC))
                .paintIcon(this, g, 6, (height - 18) / 2)
            g.font = Moa.ui(12.5f); g.color = fg()
            // Baseline is centred vertically from the ascent, then nudged up 2 px.
            g.drawString(caption, 30f, height / 2f + g.fontMetrics.ascent / 2f - 2)
            // 드롭다운이 있는 명령엔 ▾ 표시
            if (c.ready && c.menu != null)
                Ico(Ico.K.CHEVRON_DOWN, 9, Moa.inkFaint).paintIcon(this, g, width - 14, (height - 9) / 2)
            g.dispose()
        }
    }

    /**
     * Shared base for ribbon buttons. It draws everything itself and routes clicks through run().
     */
    private abstract inner class RBtn(val c: Cmd) : JButton() {
        fun displayLabel(): String =
            // 메뉴만 가진 준비 중 명령(ready=false, menu!=null)은 메뉴는 열리므로
            // 라벨에 '· 준비 중' 을 붙여 구분한다.
            if (!c.ready && c.menu != null) "${tr(c.label)} · ${tr("준비 중")}" else tr(c.label)

        init {
            isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
            isRolloverEnabled = true; isOpaque = false; isFocusable = false
            // Only commands that do nothing when clicked get the extra "next update" note in their
            // tooltip.
            toolTipText = if (!c.ready && c.menu == null) "${tr(c.tip)} — ${tr("다음 업데이트에서 제공됩니다")}" else tr(c.tip)
            getAccessibleContext().accessibleName = displayLabel()
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addActionListener { run(c, this) }
            // A null `enabled` means always enabled. The same rule is applied once right away, for
            // the initial state.
            refreshers += { isEnabled = c.enabled?.invoke() ?: true; repaint() }
            isEnabled = c.enabled?.invoke() ?: true
        }
        /**
         * Priority: disabled gets no fill, then on with hover, then on, then pressed, then hover.
         * The local `c` shadows the command property `c` from here on.
         */
        fun bg(g: Graphics2D, r: Float) {
            val on = c.isOn?.invoke() ?: false
            // 상태에 맞는 배경색이 있을 때만 채운다
            val c = when {
                !isEnabled -> null
                on && model.isRollover -> Moa.accentSoftHover
                on -> Moa.accentSoft
                model.isPressed -> Moa.press
                model.isRollover -> Moa.hover
                else -> null
            }
            if (c != null) { g.color = c; g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), r, r)) }
        }
        /**
         * Disabled greys win over the not-ready colour, which wins over the on accent.
         */
        fun fg(): java.awt.Color = when {
            !isEnabled -> java.awt.Color(0xB4B8C0)
            !c.ready -> java.awt.Color(0x9AA0AC)
            (c.isOn?.invoke() ?: false) -> Moa.accentDeep
            else -> Moa.ink
        }
    }

    /** 탭. file=true 는 강조색으로 채운 「파일」 버튼, context=true 는 내부 모드 탭. */
    private inner class TabLabel(t: String, private val on: Boolean,
        private val file: Boolean = false, private val context: Boolean = false,
        val click: (JComponent) -> Unit) : JButton(t) {
        /**
         * The font is bold when the tab is selected, is 「파일」, or is a context tab.
         */
        init {
            isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
            isRolloverEnabled = true; isOpaque = false; isFocusable = false
            font = Moa.ui(13.5f, on || file || context)
            // 「파일」은 채움 버튼이라 글자가 흰색
            foreground = when {
                file -> java.awt.Color.WHITE
                context -> Moa.accentDeep
                on -> Moa.ink
                else -> Moa.inkSoft
            }
            border = EmptyBorder(7, 14, 9, 14)
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addActionListener { click(this) }
        }
        /**
         * 「파일」 always gets a filled shape, context tabs get a soft fill, and plain tabs get a fill
         * only on hover when not selected. The selected tab gets a 3 px underline. super paints
         * the text last, on top.
         */
        override fun paintComponent(gr: java.awt.Graphics) {
            val g = gr.create() as Graphics2D; Moa.antialias(g)
            if (file) {
                g.color = if (model.isRollover || on) Moa.accentDeep else Moa.accent
                g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 8f, 9f, 9f))
            } else if (context) {
                g.color = if (model.isRollover && !on) Moa.accentSoftHover else Moa.accentSoft
                g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 8f, 9f, 9f))
            } else if (model.isRollover && !on) {
                g.color = java.awt.Color(0xF2F0EB); g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 3f, width.toFloat(), height - 8f, 9f, 9f))
            }
            if (on) { g.color = Moa.accent; g.fill(java.awt.geom.RoundRectangle2D.Float(10f, height - 3f, width - 20f, 3f, 3f, 3f)) }
            g.dispose(); super.paintComponent(gr)
        }
    }

    /**
     * Its 13×88 size matches the bounds doLayout assigns. It draws a 1 px line at x 6.
     */
    private class Separator : JComponent() {
        init { preferredSize = Dimension(13, 88) }
        override fun paintComponent(gr: java.awt.Graphics) { gr.color = Moa.line; gr.fillRect(6, 8, 1, 72) }
    }
}
