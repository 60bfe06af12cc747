/*
 * A button with an upload icon that runs its callback on click. Swing's own fill and border are
 * switched off, and paintComponent draws a rounded box whose fill changes on rollover. Swing then
 * paints the icon and text over the box.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JButton
import javax.swing.border.EmptyBorder

/** 업로드 아이콘이 붙은 상자형 버튼 — 클릭 시 콜백. */
class DashButton(text: String, act: () -> Unit) : JButton(text, HIcon("upload", 16, HomeColor.redDeep)) {
    init {
        setContentAreaFilled(false); setBorderPainted(false); setFocusPainted(false); setRolloverEnabled(true); setOpaque(false)
        setFont(Moa.ui(13f, true)); setForeground(HomeColor.redDeep); setIconTextGap(8); setBorder(EmptyBorder(9, 16, 9, 16))
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        addActionListener { act() }
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D; Moa.antialias(g)
        box(g, 0f, 0f, getWidth(), getHeight(), 10f, if (getModel().isRollover) HomeColor.redSoft else HomeColor.redCard, Color(0xE7A3A7), true, 1.5f)
        // The copy is disposed first, then super.paintComponent paints on the untouched original
        // context.
        g.dispose(); super.paintComponent(g0)
    }
}
