/*
 * Builds one document tab as a transparent panel with an optional badge on the left, a shortened
 * title in the centre and, when closing is allowed, a close button on the right. A single mouse
 * listener handles presses and hover for the chip and for every non-button child. paintComponent
 * reads the hover flag and selected to draw either the tab shape or a hover highlight.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

/** 문서 탭 칩 — maxChars 글자를 넘는 제목은 말줄임한다. 선택되면 윗면이 둥근 탭 모양으로 그린다. */
internal class TabChip(
    title: String, badge: Icon?, private val selected: Boolean, dirty: Boolean, maxChars: Int,
    onClick: () -> Unit, onClose: (() -> Unit)?,
) : JPanel(BorderLayout(7, 0)) {

    private var hover = false

    init {
        isOpaque = false
        border = EmptyBorder(4, 12, 6, 6)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        if (badge != null) add(JLabel(badge), BorderLayout.WEST)

        // A title longer than maxChars keeps maxChars-1 characters plus an ellipsis, so the label
        // is maxChars long. For example, maxChars 10 and a 12-character title show 9 characters
        // and the ellipsis. The full title stays in the tooltip.
        val name = JLabel(if (title.length > maxChars) "${title.take(maxChars - 1)}\u2026" else title).apply {
            font = Moa.ui(13f, selected)
            foreground = if (selected) Moa.ink else Moa.inkSoft
            toolTipText = title
            minimumSize = Dimension(10, 10)
        }
        add(name, BorderLayout.CENTER)

        if (onClose != null) {
            add(JPanel(GridBagLayout()).apply {
                isOpaque = false
                add(object : MButton(null, Ico(Ico.K.CLOSE, 14), BtnStyle.TOOL,
                    "닫기 (Ctrl+W)", { onClose() }) {
                    init { preferredSize = Dimension(22, 22); radius = 6f }
                    override fun paintComponent(g0: Graphics) {
                        // While the document is dirty and the pointer is not over the button, a
                        // filled accent dot is drawn instead of the close icon. Hovering the
                        // button shows the normal button.
                        if (dirty && !model.isRollover) {
                            val g = g0.create() as Graphics2D; Moa.antialias(g)
                            g.color = Moa.accent
                            g.fill(Ellipse2D.Float(width / 2f - 4f, height / 2f - 4f, 8f, 8f))
                            g.dispose()
                        } else super.paintComponent(g0)
                    }
                }.apply {
                    toolTipText = if (dirty) "저장하지 않은 내용이 있습니다 · 닫기" else "닫기 (Ctrl+W)"
                })
            }, BorderLayout.EAST)
        }

        val ml = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // A middle-button press closes the tab when a close action exists. Any other
                // press, including a middle press with no close action, selects the tab.
                if (SwingUtilities.isMiddleMouseButton(e) && onClose != null) onClose() else onClick()
            }
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) {
                // Exit events also arrive when the pointer moves onto a child component. So hover
                // is cleared only when the point, converted to chip coordinates, lies outside the
                // chip.
                val p = SwingUtilities.convertPoint(e.component, e.point, this@TabChip)
                if (!Rectangle(0, 0, width, height).contains(p)) { hover = false; repaint() }
            }
        }
        addMouseListener(ml)
        wire(ml, this)  // 이름 등 자식 위에서도 호버가 끊기지 않게 전부에 같은 리스너를
    }

    /** 모든 비-버튼 자손에 마우스 리스너와 커서를 건다 — 칸 전체에서 hover가 유지되도록 */
    private fun wire(ml: MouseListener, c: Component) {
        // Button subtrees are skipped, so the close button keeps its own clicks and rollover and a
        // click on it never runs onClick.
        if (c is MButton) return
        if (c !== this) { c.addMouseListener(ml); (c as? JComponent)?.cursor = cursor }
        (c as? Container)?.components?.forEach { wire(ml, it) }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        when {
            selected -> {   // 윗면만 둥글고 아래는 칩 바닥 너머로 이어지는 탭
                g.color = Moa.panel
                // The shape is 12 pixels taller than the chip, so its lower rounded corners fall
                // outside the painted area and only the top looks rounded.
                g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height + 12f, 12f, 12f))
                g.color = Moa.line
                g.draw(RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height + 12f, 12f, 12f))
                g.color = Moa.panel          // 바닥 테두리를 덮는다
                g.fillRect(1, height - 1, width - 2, 2)
                g.color = Moa.accent
                // An accent strip 2.5 pixels tall, inset 6 pixels from each side, marks the
                // selected tab along its top edge.
                g.fill(RoundRectangle2D.Float(6f, 0f, width - 12f, 2.5f, 2.5f, 2.5f))
            }
            // The hover fill starts 2 pixels down and stops 4 pixels above the bottom, so it sits
            // inside the chip rather than filling it.
            hover -> { g.color = Moa.hover; g.fill(RoundRectangle2D.Float(0f, 2f, width.toFloat(), height - 6f, 10f, 10f)) }
        }
        g.dispose()
    }
}
