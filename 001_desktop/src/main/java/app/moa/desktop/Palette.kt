/*
 * Palette shows a borderless, modeless search popup over a list of Items and runs the one the user
 * picks. Each edit to the text field calls match, which scores items by title, by the title's
 * initial consonants and then by subtitle, and the list model is refilled with the best match
 * selected. Enter, the arrow keys and mouse clicks all go through runSelected, which closes the
 * dialog before scheduling the item's action. Escape or loss of focus also closes it, and Row
 * paints each entry from its status.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics2D
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/**
 * 기능 팔레트 — 모아 안의 기능을 검색해 실행한다.
 * 검색은 한글 초성을 지원한다.
 */
object Palette {

    /**
     * There are 19 initial consonants in Unicode syllable order, and each block of 588 syllables
     * (21 vowels × 28 finals) shares one of them: '나' is 0xB098, 0xB098 − 0xAC00 = 1176, 1176 /
     * 588 = 2, giving 'ㄴ'.
     */
    private val CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"

    /** 한글 글자를 초성만 남긴 문자열로 — 그 외 글자는 그대로. */
    fun chosung(s: String): String =
        s.map { c -> if (c.code in 0xAC00..0xD7A3) CHO[(c.code - 0xAC00) / 588] else c }.joinToString("")

    /** 팔레트에 오르는 기능 하나 — 검색 대상 이름과 실행 동작. */
    class Item(val title: String, val sub: String, val status: FStatus, val run: (JComponent) -> Unit)

    /**
     * Only ASCII spaces are removed, so "편집 용지" and "편집용지" compare equal.
     */
    private fun norm(s: String) = s.lowercase().replace(" ", "")

    /**
     * 검색 결과 — 매칭 정확도 순으로 모은다.
     * 정확히 일치 > 앞글자 일치 > 포함 > 초성 매칭 > 설명 매칭.
     * 같은 점수면 상태 순서, 그다음 짧은 제목이 앞. 최대 80개.
     */
    fun match(items: List<Item>, q: String): List<Item> {
        val n = norm(q)
        // 빈 검색어면 완성된(DONE) 기능만 최대 40개.
        if (n.isEmpty()) return items.filter { it.status == FStatus.DONE }.take(40)
        // This is true only when every character is one of the CHO letters, so a mixed query like
        // "ㄱ편" never reaches the consonant branch.
        val onlyCho = n.all { it in CHO }
        return items.mapNotNull { i ->
            val t = norm(i.title); val p = norm(i.sub)
            // The first branch that matches wins: for the query "편집", the title "편집 용지" normalises
            // to "편집용지", passes startsWith and scores 1.
            val score = when {
                t == n -> 0
                t.startsWith(n) -> 1
                t.contains(n) -> 2
                // The consonant match runs on the normalised title, so the title "가 나" becomes
                // "ㄱㄴ" and matches the query "ㄱㄴ" with score 3.
                onlyCho && chosung(t).contains(n) -> 3
                p.contains(n) -> 4
                else -> return@mapNotNull null
            }
            // Triples compare field by field, so the score comes first, then the FStatus
            // declaration order, then the title length. sortedWith is stable, so ties keep their
            // input order.
            Triple(score, i.status.ordinal, i.title.length) to i
        }.sortedWith(compareBy({ it.first.first }, { it.first.second }, { it.first.third }))
            .map { it.second }
            .take(80)
    }

    fun show(anchor: JComponent, items: List<Item>) {
        val w = SwingUtilities.getWindowAncestor(anchor)
        val d = JDialog(w, java.awt.Dialog.ModalityType.MODELESS)
        d.isUndecorated = true
        // If per-pixel translucency is not supported, or the check throws, clear is false and the
        // card paints an opaque rectangle instead of a rounded shape with a shadow.
        val clear = try {
            w.graphicsConfiguration.device.isWindowTranslucencySupported(java.awt.GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
        } catch (e: Exception) { false }
        if (clear) d.background = java.awt.Color(0, 0, 0, 0)

        val field = MField(30, "기능 이름을 치세요  ·  예: 편집 용지, ㄱㅈㅁㅇ")
        field.font = Moa.ui(15f)
        val model = javax.swing.DefaultListModel<Item>()
        val list = javax.swing.JList(model)
        list.isOpaque = false
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.fixedCellHeight = 46
        // A new Row is built for every cell paint, with the selection flag passed in.
        list.cellRenderer = javax.swing.ListCellRenderer<Item> { _, v, _, sel, _ -> Row(v, sel) }

        // Selecting row 0 after each refill lets Enter run the top-ranked match at once.
        fun refill() {
            model.clear()
            match(items, field.text).forEach { model.addElement(it) }
            if (!model.isEmpty) list.selectedIndex = 0
        }
        field.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = refill()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = refill()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) = refill()
        })

        // The dialog is disposed first, and invokeLater runs the action only after the current key
        // or mouse event has finished.
        fun runSelected() {
            val it = list.selectedValue ?: return
            d.dispose()
            SwingUtilities.invokeLater { it.run(anchor) }
        }
        field.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_ENTER -> { runSelected(); e.consume() }
                    KeyEvent.VK_ESCAPE -> d.dispose()
                    // Both directions are clamped so the selection stops at the first or the last
                    // row instead of wrapping.
                    KeyEvent.VK_UP -> { list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0); list.ensureIndexIsVisible(list.selectedIndex); e.consume() }
                    KeyEvent.VK_DOWN -> { list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(model.size() - 1); list.ensureIndexIsVisible(list.selectedIndex); e.consume() }
                }
            }
        })
        list.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // locationToIndex returns the nearest cell, so a click below the last row selects
                // the last row.
                list.selectedIndex = list.locationToIndex(e.point); runSelected()
            }
        })

        // The rounded panel is inset 10 px at the sides and 6 px at the top, and height − 18
        // leaves 12 px below it for the shadow. The card's empty border keeps the child components
        // inside that shape.
        val card = object : javax.swing.JPanel(BorderLayout(0, 8)) {
            override fun paintComponent(g0: java.awt.Graphics) {
                // Drawing on a copy keeps the antialias settings from leaking into the children,
                // and the copy is disposed at the end.
                val g = g0.create() as Graphics2D
                Moa.antialias(g)
                if (!clear) {
                    g.color = Moa.panel; g.fillRect(0, 0, width, height)
                    g.color = Moa.lineStrong; g.drawRect(0, 0, width - 1, height - 1)
                } else {
                    Moa.shadow(g, 10f, 6f, width - 20f, height - 18f, 16f, 8, 22)
                }
                g.color = Moa.panel
                g.fill(java.awt.geom.RoundRectangle2D.Float(10f, 6f, width - 20f, height - 18f, 16f, 16f))
                g.color = Moa.accent
                g.fill(java.awt.geom.RoundRectangle2D.Float(10f, 6f, width - 20f, 4f, 4f, 4f)) // 강조색 상단 띠
                g.dispose()
            }
        }
        card.isOpaque = false
        card.border = EmptyBorder(22, 24, 24, 24)
        val top = JPanel(BorderLayout(10, 0)); top.isOpaque = false
        top.add(JLabel(Ico(Ico.K.SEARCH, 20, Moa.accent)), BorderLayout.WEST)
        top.add(field, BorderLayout.CENTER)
        card.add(top, BorderLayout.NORTH)
        val scroll = JScrollPane(list)
        scroll.border = null; scroll.isOpaque = false; scroll.viewport.isOpaque = false
        scroll.preferredSize = java.awt.Dimension(600, 380)
        ThinScrollBarUI.apply(scroll)
        card.add(scroll, BorderLayout.CENTER)
        card.add(label("↑↓ 고르기   Enter 실행   Esc 닫기   ·   파란 표시는 설정 화면만 먼저 제공", 11.5f, color = Moa.inkFaint),
            BorderLayout.SOUTH)

        d.contentPane = card
        // Closing on focus loss dismisses the palette on any click outside it.
        d.addWindowFocusListener(object : WindowAdapter() { override fun windowLostFocus(e: WindowEvent) = d.dispose() })
        refill()
        d.pack()
        val wb = w.bounds
        // The dialog is centred horizontally on the owner window and placed 70 px below its top
        // edge.
        d.setLocation(wb.x + (wb.width - d.width) / 2, wb.y + 70)
        d.isVisible = true
        // Focus is requested after the dialog is visible, because a component must be showing
        // before it can take focus in its window.
        field.requestFocusInWindow()
    }

    /** 한 줄 — 좌측 점과 우측 칩으로 상태를 보이고, 계획 단계(PLANNED) 기능은 옅게. */
    private class Row(val v: Item, val sel: Boolean) : javax.swing.JComponent() {
        override fun paintComponent(g0: java.awt.Graphics) {
            val g = g0.create() as Graphics2D
            Moa.antialias(g)
            if (sel) { g.color = Moa.accentSoft; g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 2f, width.toFloat(), height - 4f, 10f, 10f)) }
            // Only the title is dimmed for PLANNED items; the subtitle is always drawn faint.
            val pendingStub = v.status == FStatus.PLANNED
            val chip = when (v.status) {
                FStatus.DONE -> Moa.ok
                FStatus.PARTIAL -> Moa.warn
                FStatus.UI -> java.awt.Color(0x2B63D9)
                else -> Moa.lineStrong
            }
            // 좌측 점 — 상태를 색으로 한눈에.
            g.color = chip; g.fill(java.awt.geom.Ellipse2D.Float(12f, height / 2f - 3.5f, 7f, 7f))
            g.font = Moa.ui(14f, sel)
            g.color = if (pendingStub) Moa.inkFaint else Moa.ink
            // The baselines at 20 and 37 place two lines of text within the fixed 46 px cell
            // height.
            g.drawString(v.title, 30f, 20f)
            g.font = Moa.ui(11.5f)
            g.color = Moa.inkFaint
            g.drawString(v.sub, 30f, 37f)
            // 상태 칩 — 우측. 글자로도 명시해 색만으로 구분하지 않는다.
            val tag = v.status.label
            g.font = Moa.ui(11.5f, true)
            // The chip is the text width plus 16 px. For a 30 px tag, tw is 46, the chip spans
            // width−56 to width−10 and the text starts at width−48, 8 px inside the chip.
            val tw = g.fontMetrics.stringWidth(tag) + 16
            g.color = when (v.status) {
                FStatus.DONE -> Color(0xE3F2EC)
                FStatus.PARTIAL -> Color(0xFBEFD9)
                FStatus.UI -> Color(0xE6EEFB)
                else -> Moa.sunken
            }
            // A corner arc equal to the 22 px height makes the chip a pill, vertically centred on
            // the row.
            g.fill(java.awt.geom.RoundRectangle2D.Float(width - tw - 10f, height / 2f - 11, tw.toFloat(), 22f, 22f, 22f))
            g.color = when (v.status) {
                FStatus.DONE -> Moa.ok
                FStatus.PARTIAL -> Moa.warn
                FStatus.UI -> java.awt.Color(0x2B63D9)
                else -> Moa.inkFaint
            }
            g.drawString(tag, width - tw - 2.0f, height / 2f + 4.5f)
            g.dispose()
        }
    }
}
