/*
 * Replaces Swing's basic scroll bar look with a thin bar that has no arrows. Both arrow buttons
 * are zero-sized, the track is filled with the parent's background, and the thumb is a padded
 * rounded rectangle that darkens while dragged or hovered. The companion `apply` puts a separate
 * instance on each bar of a scroll pane and sets each bar 12 pixels thick.
 */
package app.moa.desktop

import java.awt.Adjustable
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.RoundRectangle2D

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.plaf.basic.BasicScrollBarUI

/** 얇은 회색 스크롤바 (BasicScrollBarUI). */
class ThinScrollBarUI : BasicScrollBarUI() {
    override fun configureScrollBarColors() {
        trackColor = Moa.canvas
        thumbColor = Color(0xC3BFB6)
    }

    /**
     * Both arrow factories return this zero-sized button, so no arrows show and the thumb can use
     * the whole length of the bar.
     */
    private fun zero(): JButton = JButton().apply {
        preferredSize = Dimension(0, 0); minimumSize = Dimension(0, 0); maximumSize = Dimension(0, 0)
    }

    override fun createDecreaseButton(orientation: Int): JButton = zero()
    override fun createIncreaseButton(orientation: Int): JButton = zero()

    override fun paintTrack(g: Graphics, c: JComponent, r: Rectangle) {
        // With no parent, the track falls back to `Moa.canvas`.
        g.color = (c.parent?.background ?: Moa.canvas)
        g.fillRect(r.x, r.y, r.width, r.height)
    }

    override fun paintThumb(g0: Graphics, c: JComponent, r: Rectangle) {
        if (r.isEmpty) return
        // Drawing happens on a copy, so antialiasing, colour and other state stay out of the
        // caller's Graphics.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        g.color = if (isDragging || isThumbRollover) Color(0xA39E94) else Color(0xC9C5BC)
        val pad = 3f
        // The thumb is inset 3px across the bar and 2px along it. For example, a 12px-wide
        // vertical thumb is drawn 6px wide.
        val sh = if (scrollbar.orientation == Adjustable.VERTICAL)
            RoundRectangle2D.Float(r.x + pad, r.y + 2f, r.width - pad * 2, r.height - 4f, 8f, 8f)
        else
            RoundRectangle2D.Float(r.x + 2f, r.y + pad, r.width - 4f, r.height - pad * 2, 8f, 8f)
        g.fill(sh)
        g.dispose()
    }

    companion object {
        /** 스크롤 패인에 적용. */
        fun apply(sp: JScrollPane) {
            sp.verticalScrollBar.ui = ThinScrollBarUI()
            sp.horizontalScrollBar.ui = ThinScrollBarUI()
            sp.verticalScrollBar.preferredSize = Dimension(12, 0)
            sp.horizontalScrollBar.preferredSize = Dimension(0, 12)
            sp.verticalScrollBar.isOpaque = false
            sp.horizontalScrollBar.isOpaque = false
        }
    }
}
