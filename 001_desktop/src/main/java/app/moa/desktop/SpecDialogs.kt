/*
 * Reads the dialog description text from the classpath, parses it into a tree of windows, tabs,
 * sections and fields, and builds a modal Swing form from that tree on request. `parse` runs once,
 * lazily, through `specs`. `index` then maps every id to a window plus the tab and section to show
 * first. `open` looks up that entry, builds one card per tab with `page`, and `page` builds each
 * section's controls through `fields`. The only state kept between calls is the two lazy values;
 * each `open` call builds a fresh dialog.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.KeyEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/** /dialogs.txt 리소스에 적힌 대화상자 모양을 읽어 폼으로 띄운다.
 *   - `= 제목 | id...`는 창, `# 탭 | id...`는 탭, `## 섹션 | id...`는 섹션
 *   - 그 밖의 줄은 `종류[!] 라벨: 인자` 꼴의 필드 하나
 *   - 창은 `|` 뒤에 적힌 id로 연다
 *   - 탭이 하나뿐이면 탭 막대를 그리지 않는다
 */
object SpecDialogs {

    class Field(val kind: Char, val label: String, val arg: String, val on: Boolean)
    class Sec(val name: String, val ids: List<String>, val fields: ArrayList<Field> = ArrayList())
    class Tab(val name: String, val ids: List<String>, val secs: ArrayList<Sec> = ArrayList())
    class Spec(val title: String, val ids: List<String>, val tabs: ArrayList<Tab> = ArrayList())

    /**
     * A missing resource yields an empty string, which parses to an empty list, so every id lookup
     * later fails quietly.
     */
    val specs: List<Spec> by lazy {
        parse(SpecDialogs::class.java.getResourceAsStream("/dialogs.txt")
            ?.use { it.readBytes() }?.toString(Charsets.UTF_8).orEmpty())
    }
    /**
     * Each id maps to (window, tab index, section index), with -1 meaning no section is
     * highlighted. Because `putIfAbsent` keeps the first entry, section ids win over tab ids,
     * which win over window ids. Among duplicates, the one parsed earliest wins.
     */
    private val index: Map<String, Triple<Spec, Int, Int>> by lazy {
        val m = HashMap<String, Triple<Spec, Int, Int>>()
        specs.forEach { s ->
            s.tabs.forEachIndexed { ti, t ->
                t.secs.forEachIndexed { si, sc -> sc.ids.forEach { m.putIfAbsent(it, Triple(s, ti, si)) } }
            }
        }
        // Tab ids open their tab without highlighting any section.
        specs.forEach { s -> s.tabs.forEachIndexed { ti, t -> t.ids.forEach { m.putIfAbsent(it, Triple(s, ti, -1)) } } }
        // Window ids open the first tab.
        specs.forEach { s -> s.ids.forEach { m.putIfAbsent(it, Triple(s, 0, -1)) } }
        m
    }

    fun has(id: String) = index.containsKey(id)

    /**
     * Takes the text after the first '|' and splits it on whitespace. For example, "= Font | a  b"
     * gives ["a", "b"]. A line with no '|' gives an empty list.
     */
    private fun ids(s: String) = s.substringAfter('|', "").trim().split(Regex("\\s+")).filter(String::isNotBlank)

    /**
     * Builds the tree in a single pass, tracking the current window, tab and section. Blank lines
     * and lines starting with "//" are skipped. The text must start with a "= " line, because a
     * tab, section or field before one hits `spec!!` and throws.
     */
    fun parse(txt: String): List<Spec> {
        val out = ArrayList<Spec>()
        var spec: Spec? = null; var tab: Tab? = null; var sec: Sec? = null
        for (raw in txt.lines()) {
            val l = raw.trim()
            if (l.isEmpty() || l.startsWith("//")) continue
            when {
                // A new window clears the current tab and section, so its first field or section
                // gets fresh containers instead of joining the previous window's.
                l.startsWith("= ") -> { spec = Spec(l.drop(2).substringBefore('|').trim(), ids(l)); out += spec; tab = null; sec = null }
                l.startsWith("## ") ->
                    sec = Sec(l.drop(3).substringBefore('|').trim(), ids(l)).also { (tab ?: Tab("", emptyList()).also { t -> spec!!.tabs += t; tab = t }).secs += it }
                // A new tab clears the current section, so fields that follow it go into a fresh
                // unnamed section.
                l.startsWith("# ") -> { tab = Tab(l.drop(2).substringBefore('|').trim(), ids(l)); spec!!.tabs += tab!!; sec = null }
                else -> {
                    // Unnamed containers are stored back into `tab` and `sec`, so consecutive
                    // loose fields share them rather than each getting its own.
                    val t = tab ?: Tab("", emptyList()).also { spec!!.tabs += it; tab = it }
                    val s = sec ?: Sec("", emptyList()).also { t.secs += it; sec = it }
                    // The first character is always the kind, and a '!' right after it sets `on`.
                    // For example, "x! Bold" becomes kind 'x', label "Bold", arg "", on true. "t
                    // Name: abc" becomes kind 't', label "Name", arg "abc", on false.
                    val on = l.length > 1 && l[1] == '!'
                    val body = l.drop(if (on) 2 else 1).trim()
                    s.fields += Field(l[0], body.substringBefore(':').trim(), body.substringAfter(':', "").trim(), on)
                }
            }
        }
        return out
    }

    /**
     * An unknown id returns without showing anything. The dialog is application-modal, so the
     * `isVisible = true` at the end blocks until the dialog is disposed.
     */
    fun open(owner: Component, id: String, onApply: (String) -> Unit) {
        val (spec, ti, si) = index[id] ?: return
        val d = JDialog(SwingUtilities.getWindowAncestor(owner), spec.title, Dialog.ModalityType.APPLICATION_MODAL)

        // `cur` is read by every nav button's painter and written by their listeners, so exactly
        // one button is drawn as selected.
        var cur = ti
        val pages = CardLayout()
        val body = JPanel(pages).apply { background = Moa.panel }
        val navBtns = ArrayList<JButton>()

        val nav = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Moa.app; border = EmptyBorder(14, 10, 14, 10)
        }
        // Each tab becomes a card named by its index string. Only the starting tab receives the
        // section index to highlight; the others get -1.
        spec.tabs.forEachIndexed { i, t ->
            body.add(page(t, if (i == ti) si else -1), "$i")
            // The side navigation exists only for more than one tab, which matches the `add(nav,
            // ...)` check further down.
            if (spec.tabs.size > 1) {
                // An unnamed tab, such as the implicit one created by the parser, is labelled with
                // the window title.
                val b = object : JButton(t.name.ifEmpty { spec.title }) {
                    override fun paintComponent(g0: java.awt.Graphics) {
                        val g = g0.create() as Graphics2D; Moa.antialias(g)
                        when {
                            // The selected button gets a filled rounded background and a narrow
                            // accent bar on its left edge. Rollover shading applies only to
                            // buttons that are not selected.
                            cur == i -> {
                                g.color = Moa.panel
                                g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 10f, 10f))
                                g.color = Moa.accent
                                g.fill(RoundRectangle2D.Float(0f, 9f, 3.5f, height - 18f, 3f, 3f))
                            }
                            model.isRollover -> {
                                g.color = Color(0xEDEBE6)
                                g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 10f, 10f))
                            }
                        }
                        // The background is painted on a copy and disposed before `super` draws
                        // the text on the original graphics. The content-area fill is turned off
                        // below, so this painting is the button's only background.
                        g.dispose(); super.paintComponent(g0)
                    }
                }
                b.isContentAreaFilled = false; b.isBorderPainted = false; b.isFocusPainted = false
                b.isRolloverEnabled = true; b.isOpaque = false; b.isFocusable = false
                b.horizontalAlignment = SwingConstants.LEFT
                // The starting tab's button starts bold and in the darker ink. The listener below
                // restyles all the buttons in the same way on every click.
                b.font = Moa.ui(13f, i == ti)
                b.foreground = if (i == ti) Moa.ink else Moa.inkSoft
                b.border = EmptyBorder(9, 14, 9, 14)
                b.maximumSize = Dimension(190, 38); b.alignmentX = 0f
                // Updates `cur`, switches the card, restyles every sibling, and repaints the whole
                // panel so the previously selected button loses its background.
                b.addActionListener { cur = i; pages.show(body, "$i"); navBtns.forEachIndexed { k, sib -> sib.font = Moa.ui(13f, k == i); sib.foreground = if (k == i) Moa.ink else Moa.inkSoft }; nav.repaint() }
                navBtns += b
                nav.add(b); nav.add(Box.createVerticalStrut(2))
            }
        }
        pages.show(body, "$ti")

        val banner = JPanel(BorderLayout(8, 0)).apply {
            background = Color(0xFBEFD9); border = EmptyBorder(8, 14, 8, 14)
            add(label("화면을 먼저 만든 창입니다. 고른 설정은 아직 문서에 적용되지 않습니다.", 12f, false, Color(0x7A4A00)), BorderLayout.CENTER)
        }

        d.contentPane = JPanel(BorderLayout()).apply {
            background = Moa.panel
            add(JPanel(BorderLayout()).apply {
                background = Moa.panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(3, 0, 1, 0, Moa.accent),
                        BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line)), EmptyBorder(14, 22, 12, 22))
                add(label(spec.title, 17f, true), BorderLayout.WEST)
                add(label("HWP-$id", 11.5f, false, Moa.inkFaint), BorderLayout.EAST)
            }, BorderLayout.NORTH)
            if (spec.tabs.size > 1) add(nav, BorderLayout.WEST)
            add(body, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                background = Moa.panel
                add(banner, BorderLayout.NORTH)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 10)).apply {
                    isOpaque = false; border = EmptyBorder(0, 0, 0, 14)
                    add(MButton("취소", null, BtnStyle.SECONDARY) { d.dispose() })
                    val ok = MButton("설정", null, BtnStyle.PRIMARY) { d.dispose(); onApply(spec.title) }
                    // Enter triggers the confirm button. Confirming disposes the dialog before
                    // calling `onApply` with the window title.
                    d.rootPane.defaultButton = ok
                    add(ok)
                }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        }
        // Escape closes the dialog like the cancel button, without calling `onApply`.
        d.rootPane.registerKeyboardAction({ d.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.pack()
        // The width is at least 760 with the side navigation or 560 without it, and never more
        // than 980. For example, a packed width of 620 with tabs becomes 760, and 1100 becomes
        // 980. The height is clamped to the range 360 to 720.
        d.setSize(maxOf(d.width, if (spec.tabs.size > 1) 760 else 560).coerceAtMost(980),
            d.height.coerceIn(360, 720))
        d.setLocationRelativeTo(owner)
        d.isVisible = true
    }

    /**
     * `focus` is the index of the section to highlight and scroll to, or -1 for none.
     */
    private fun page(t: Tab, focus: Int): JComponent {
        val col = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Moa.panel
            border = EmptyBorder(16, 22, 16, 22)
        }
        var focusComp: JComponent? = null
        t.secs.forEachIndexed { i, s ->
            val card = object : JPanel(BorderLayout(0, 8)) {
                override fun paintComponent(g0: java.awt.Graphics) {
                    val g = g0.create() as Graphics2D; Moa.antialias(g)
                    // The card is non-opaque and paints its own rounded background. The
                    // highlighted section gets a tinted fill and an accent bar on its left.
                    g.color = if (i == focus) Moa.accentSoft else Color(0xFAF9F6)
                    g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f))
                    if (i == focus) {
                        g.color = Moa.accent
                        g.fill(RoundRectangle2D.Float(0f, 10f, 3.5f, height - 20f, 3f, 3f))
                    }
                    g.dispose()
                }
            }.apply { isOpaque = false; border = EmptyBorder(12, 16, 14, 16); alignmentX = 0f }
            if (s.name.isNotEmpty()) card.add(label(s.name, 13.5f, true), BorderLayout.NORTH)
            card.add(fields(s.fields), BorderLayout.CENTER)
            // 섹션 카드는 세로로 제 내용 높이만큼만 차지한다.
            card.maximumSize = Dimension(Int.MAX_VALUE, card.preferredSize.height)
            col.add(card); col.add(Box.createVerticalStrut(10))
            // The focused card is remembered so the scroll pane can bring it into view.
            if (i == focus) focusComp = card
        }
        // The glue pushes the cards to the top when the page is taller than its content.
        col.add(Box.createVerticalGlue())
        return JScrollPane(col).apply {
            border = null; verticalScrollBar.unitIncrement = 20
            ThinScrollBarUI.apply(this)
            (focusComp)?.let { SwingUtilities.invokeLater { col.scrollRectToVisible(it.bounds) } }
        }
    }

    /**
     * Splits option text on '/', trims each part and drops empty ones. For example, "A / B//C"
     * gives ["A", "B", "C"].
     */
    private fun opts(a: String) = a.split('/').map { it.trim() }.filter { it.isNotEmpty() }

    // 라벨·값 쌍을 한 줄에 두 칸씩 놓는 그리드.
    private fun fields(fs: List<Field>): JComponent {
        val p = JPanel(GridBagLayout()).apply { isOpaque = false }
        var row = 0; var col = 0
        // Each row holds two label/value pairs, in columns x and x+1 where x = col*2. A control
        // with no label takes both of its columns. A wide control starts a new row if the current
        // one is partly filled, spans four columns, and ends its row. For example, t, t, l places
        // the two t fields in row 0 and the list alone in row 1. For t, l, the list moves to row
        // 1.
        fun put(label: String?, c: JComponent, wide: Boolean) {
            if (wide && col != 0) { row++; col = 0 }
            val x = col * 2
            if (label != null && label.isNotEmpty())
                p.add(label(label, 12.5f, false, Moa.inkSoft),
                    GridBagConstraints().apply { gridx = x; gridy = row; anchor = GridBagConstraints.WEST; insets = Insets(4, 0, 4, 10) })
            p.add(c, GridBagConstraints().apply {
                gridx = if (label.isNullOrEmpty()) x else x + 1
                gridy = row; anchor = GridBagConstraints.WEST; insets = Insets(4, 0, 4, 22)
                gridwidth = if (wide) 4 else if (label.isNullOrEmpty()) 2 else 1
                fill = if (wide) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
                weightx = if (wide) 1.0 else 0.0
            })
            if (wide) { row++; col = 0 } else { col++; if (col == 2) { col = 0; row++ } }
        }
        fs.forEach { f ->
            when (f.kind) {
                't' -> put(f.label, MField(18, f.arg), false)
                'n' -> {
                    // "12.5 pt" gives value 12.5 with unit "pt" and a step of 0.1. "10 mm" gives a
                    // step of 1.0. A non-numeric start gives 0.0. A value outside ±9999 makes
                    // `SpinnerNumberModel` throw.
                    val v = f.arg.substringBefore(' ').toDoubleOrNull() ?: 0.0
                    val unit = f.arg.substringAfter(' ', "")
                    put(f.label, JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                        isOpaque = false
                        add(JSpinner(SpinnerNumberModel(v, -9999.0, 9999.0, if (v % 1.0 == 0.0) 1.0 else 0.1)).apply {
                            preferredSize = Dimension(84, 30); font = Moa.ui(12.5f)
                        })
                        if (unit.isNotEmpty()) add(label(unit, 12f, false, Moa.inkFaint))
                    }, false)
                }
                'c' -> put(f.label, JComboBox(opts(f.arg).map(::tr).toTypedArray()).apply {
                    font = Moa.ui(12.5f); preferredSize = Dimension(150, 30)
                }, false)
                'l' -> put(f.label, JScrollPane(JList(opts(f.arg).toTypedArray()).apply {
                    // The list starts with its first row selected, and the first radio button
                    // starts selected. A `ButtonGroup` makes the radio buttons exclusive.
                    font = Moa.ui(12.5f); visibleRowCount = 5; selectedIndex = 0
                }).apply { preferredSize = Dimension(340, 118) }, true)
                'r' -> put(f.label, JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply {
                    isOpaque = false
                    val g = ButtonGroup()
                    opts(f.arg).forEachIndexed { i, o ->
                        JRadioButton(o, i == 0).apply { isOpaque = false; font = Moa.ui(12.5f) }
                            .also { g.add(it); add(it) }
                    }
                }, true)
                'x' -> put(null, JCheckBox(f.label, f.on).apply { isOpaque = false; font = Moa.ui(12.5f) }, false)
                // 버튼 줄: 라벨과 인자를 '/'로 나눈 항목마다 버튼 하나, 각자 제 폭만큼만 차지한다.
                'b' -> put(null, JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                    isOpaque = false
                    // `parse` split the line at its first ':', so the colon is put back here. This
                    // makes text after the colon stay attached to the last label item. For
                    // example, "Save/Load: All" gives the buttons "Save" and "Load:All".
                    opts(f.label + (if (f.arg.isNotEmpty()) ":" + f.arg else "")).forEach {
                        add(MButton(it, null, BtnStyle.SECONDARY))
                    }
                }, true)
                // 미리 보기 상자: 위에 라벨, 가운데에 예시 글자를 Serif로 그린다.
                'p' -> put(null, object : JComponent() {
                    init { preferredSize = Dimension(360, 70) }
                    override fun paintComponent(g0: java.awt.Graphics) {
                        val g = g0 as Graphics2D; Moa.antialias(g)
                        g.color = Color.WHITE
                        g.fill(RoundRectangle2D.Float(0f, 0f, width - 1f, height - 1f, 10f, 10f))
                        g.color = Moa.line
                        g.draw(RoundRectangle2D.Float(0f, 0f, width - 1f, height - 1f, 10f, 10f))
                        g.font = Moa.ui(12f); g.color = Moa.inkFaint
                        g.drawString(tr(f.label.ifEmpty { "미리 보기" }), 12f, 20f)
                        g.font = Font("Serif", Font.PLAIN, 22); g.color = Moa.ink
                        val s = f.arg.ifEmpty { "가나다 AaBb 123" }
                        // The sample text is centred horizontally and drawn 14 px below the
                        // vertical middle.
                        g.drawString(s, (width - g.fontMetrics.stringWidth(s)) / 2f, height / 2f + 14)
                    }
                }, true)
                'k' -> put(f.label, object : JButton() {
                    // `c` is the colour shown in the swatch. A cancelled chooser returns null,
                    // which leaves `c` unchanged.
                    var c: Color = Color.BLACK
                    init {
                        preferredSize = Dimension(64, 28); isContentAreaFilled = false
                        isFocusPainted = false; isBorderPainted = false
                        addActionListener {
                            javax.swing.JColorChooser.showDialog(this, f.label, c)?.let { c = it; repaint() }
                        }
                    }
                    override fun paintComponent(g0: java.awt.Graphics) {
                        val g = g0 as Graphics2D; Moa.antialias(g)
                        g.color = Color.WHITE
                        g.fill(RoundRectangle2D.Float(0f, 0f, width - 1f, height - 1f, 8f, 8f))
                        g.color = Moa.lineStrong
                        g.draw(RoundRectangle2D.Float(0f, 0f, width - 1f, height - 1f, 8f, 8f))
                        g.color = c
                        // The swatch is inset 6 px inside the white frame on every side.
                        g.fillRoundRect(6, 6, width - 13, height - 13, 5, 5)
                    }
                }, false)
                'i' -> put(null, label("<html><div style='width:420px'>${f.label}${if (f.arg.isNotEmpty()) ": " + f.arg else ""}</div></html>", 12f, false, Moa.inkFaint), true)
            }
        }
        // Glue in a spare column past the four used ones takes up extra width, so the columns for
        // non-wide fields stay at their preferred widths.
        p.add(Box.createHorizontalGlue(), GridBagConstraints().apply { gridx = 9; gridy = 0; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
        return p
    }
}
