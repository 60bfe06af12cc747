/*
 * Builds a zoom widget from a minus button, a custom slider track, a plus button and a percent
 * button, all sharing `value`. Each user action first sets `value`, which clamps it, updates the
 * percent text and repaints the track. It then passes the new zoom to `onChange`. Setting `value`
 * from outside does not call `onChange`.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

import kotlin.math.abs

/** 배율 조정 위젯 — − [슬라이더] + 퍼센트. */
class ZoomControl(private val onChange: (Int) -> Unit) : JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)) {
    /**
     * The setter clamps to 25..400, so 410 becomes 400. It refreshes the label and thumb but never
     * notifies `onChange`.
     */
    var value: Int = 100
        set(v) { field = v.coerceIn(25, 400); pct.text = "$field%"; track.repaint() }

    private val pct = JButton("100%").apply {
        isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
        font = Moa.ui(12f); foreground = Moa.inkSoft; margin = Insets(0, 0, 0, 0)
        border = javax.swing.border.EmptyBorder(0, 0, 0, 0)
        preferredSize = Dimension(46, 26)
        toolTipText = "100%로 (Ctrl+0)"
        addActionListener { value = 100; onChange(100) }
    }

    // 구간별 선형: 25~100%는 왼쪽 절반, 100~400%는 오른쪽 절반
    private fun toX(v: Int): Float {
        // This maps 25 to 0, 100 to 0.5 and 400 to 1. For example, 250 gives 0.5 + 150/300 × 0.5 =
        // 0.75, which is then placed between 8-pixel margins at each end.
        val t = if (v <= 100) (v - 25) / 75f * 0.5f else 0.5f + (v - 100) / 300f * 0.5f
        return 8f + t * (track.width - 16)
    }
    private fun fromX(x: Int): Int {
        // This is the inverse of `toX`. Clicks in the margins clamp to 25 or 400, and results are
        // truncated, so t = 0.75 gives 250.
        val t = ((x - 8f) / (track.width - 16)).coerceIn(0f, 1f)
        return if (t <= 0.5f) (25 + t / 0.5f * 75f).toInt() else (100 + (t - 0.5f) / 0.5f * 300f).toInt()
    }

    private val track = object : JComponent() {
        init {
            preferredSize = Dimension(110, 26)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = "확대·축소"
            val m = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) { set(e.x) }
                override fun mouseDragged(e: MouseEvent) { set(e.x) }
            }
            addMouseListener(m); addMouseMotionListener(m)
        }
        private fun set(x: Int) {
            var v = fromX(x)
            // Any result from 95 to 105 becomes exactly 100.
            if (abs(v - 100) < 6) v = 100  // 100%에 스냅
            this@ZoomControl.value = v; onChange(v)
        }
        override fun paintComponent(g0: Graphics) {
            val g = g0.create() as Graphics2D; Moa.antialias(g)
            val cy = height / 2f
            // 트랙
            g.color = Moa.lineStrong
            g.fill(RoundRectangle2D.Float(8f, cy - 1.5f, width - 16f, 3f, 3f, 3f))
            // 100% 눈금
            g.color = Moa.inkFaint
            g.fillRect(toX(100).toInt(), (cy - 5).toInt(), 1, 10)
            // 엄지
            val x = toX(value)
            g.color = Color.WHITE
            g.fill(java.awt.geom.Ellipse2D.Float(x - 7, cy - 7, 14f, 14f))
            g.color = Moa.inkSoft
            g.stroke = BasicStroke(1.5f)
            g.draw(java.awt.geom.Ellipse2D.Float(x - 7, cy - 7, 14f, 14f))
            g.dispose()
        }
    }

    init {
        isOpaque = false
        // The minus button steps down by 25 above 100 and by 10 otherwise: 125 goes to 100, then
        // 90. At 25 the clamp keeps it at 25, but `onChange` is still called.
        add(MButton(null, Ico(Ico.K.MINUS, 14), BtnStyle.TOOL, "축소 (Ctrl+-)") { value = value - (if (value > 100) 25 else 10); onChange(value) }.apply { preferredSize = Dimension(26, 26) })
        add(track)
        // The plus button steps up by 10 below 100 and by 25 from 100 up: 90 goes to 100, then
        // 125. At 400 the value stays clamped.
        add(MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.TOOL, "확대 (Ctrl++)") { value = value + (if (value >= 100) 25 else 10); onChange(value) }.apply { preferredSize = Dimension(26, 26) })
        add(pct)
    }
}
