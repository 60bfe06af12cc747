package app.moa.desktop

import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPopupMenu
import javax.swing.border.EmptyBorder

// ────────────────────────── 드롭다운/컨텍스트 메뉴 ──────────────────────────
open class MPopup : JPopupMenu() {
    init { border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Moa.lineStrong), EmptyBorder(6, 6, 6, 6)); background = Moa.panel }
    /** 선택 가능한 항목. checked=선택 표시, hint=보조 글씨. 누르면 메뉴를 닫고 act 실행. font가 null이면 기본 글꼴. */
    // hint 가 없으면 tx(설명), trailing(뒤 표시), shortcut·accel(단축키)이 그 자리에 보인다. action 은 act 대신.
    fun addItem(text: String, font: Font? = Moa.ui(13f), checked: Boolean = false, hint: String? = null,
                shortcut: String? = null, accel: String? = null, tx: String? = null, trailing: String? = null,
                action: () -> Unit = {}, act: () -> Unit = action): JComponent {
        // The menu is hidden before act runs, so it's already closed if act opens a dialog.
        val row = PopupRow(tr(text), font ?: Moa.ui(13f), checked, (hint ?: tx ?: trailing ?: shortcut ?: accel)?.let { tr(it) }, act = { isVisible = false; act() })
        add(row); return row
    }
    fun addHeader(text: String): Component = add(JLabel(text).apply { this.font = Moa.ui(11.5f, true); foreground = Moa.inkFaint; border = EmptyBorder(6, 10, 4, 10) })
    /**
     * A 9px-tall row with a 1px line at y=4, inset 6px from each side.
     */
    fun addSep(): Component = add(object : JComponent() { init { preferredSize = Dimension(10, 9) }; override fun paintComponent(g: Graphics) { g.color = Moa.line; g.fillRect(6, 4, width - 12, 1) } })
}
