/*
 * Builds one clickable tab from an optional badge icon, the title shortened to maxChars, and a
 * close button added only when onClose is given. A press on the chip calls onClick, except a
 * middle-button press, which calls onClose when there is one. Enter and exit events flip hover and
 * repaint, and paintComponent reads selected and hover to pick the background. When dirty, the
 * close button shows an accent dot in place of its icon until the pointer rolls over it.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

class TabChip(
    title: String,
    badge: Icon?,
    private val selected: Boolean,
    dirty: Boolean,
    maxChars: Int,
    onClick: () -> Unit,
    onClose: (() -> Unit)?,
) : JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)) {

    /**
     * Set by the mouse listener below, it only shows when the tab is not selected, because the
     * selected branch is tested first.
     */
    private var hover = false

    init {
        isOpaque = false
        border = EmptyBorder(9, 12, 9, 6)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        if (badge != null) add(JLabel(badge))
        // A title longer than maxChars keeps maxChars - 1 characters plus an ellipsis, so with
        // maxChars 10 a 14-character title shows 9 characters and "…", while the tooltip keeps the
        // full title.
        val label = JLabel(if (title.length > maxChars) title.take(maxChars - 1) + "…" else title).apply {
            font = Moa.ui(13f, selected)
            foreground = if (selected) Moa.ink else Moa.inkSoft
            toolTipText = title
        }
        add(label)

        if (onClose != null) {
            add(object : MButton(null, Ico(Ico.K.CLOSE, 14), BtnStyle.TOOL,
                "닫기 (Ctrl+W)",
                { onClose() }) {
                init {
                    preferredSize = Dimension(22, 22)
                    radius = 6f
                }
                override fun paintComponent(g0: Graphics) {
                    // On rollover the normal close icon comes back, so pointing at the dot shows
                    // what a click will do.
                    if (dirty && !model.isRollover) {
                        // 변경점이 있으면 ✕ 대신 채운 점을 보인다.
                        val g = g0.create() as Graphics2D
                        Moa.antialias(g)
                        g.color = Moa.accent
                        g.fill(Ellipse2D.Float(width / 2f - 4, height / 2f - 4, 8f, 8f))
                        g.dispose()
                    } else super.paintComponent(g0)
                }
            }.also {
                it.toolTipText = if (dirty) "저장하지 않은 내용이 있습니다 · 닫기" else "닫기 (Ctrl+W)"
            })
        }

        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                when {
                    SwingUtilities.isMiddleMouseButton(e) && onClose != null -> onClose()
                    else -> onClick()
                }
            }
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
        })
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        val r = 12f
        when {
            // 활성 탭은 아래로 늘려 그려 본문 패널과 이어지게 한다
            selected -> {
                g.color = Moa.panel
                // Adding r to the height pushes the bottom corners below the visible area, so only
                // the top corners look rounded.
                g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height + r, r, r))
                g.color = Moa.line
                g.draw(RoundRectangle2D.Float(.5f, .5f, width - 1f, height + r, r, r))
                // 패널과 맞닿는 선을 지우기
                g.color = Moa.panel
                g.fillRect(1, height - 1, width - 2, 2)
            }
            hover -> {
                g.color = Color(0xEDEBE6)
                g.fill(RoundRectangle2D.Float(0f, 2f, width.toFloat(), height - 6f, 10f, 10f))
            }
        }
        g.dispose()
    }
}
