package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.KeyEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

// ────────────────────────── 모달 다이얼로그 ──────────────────────────
object MDialog {
    /** 메시지 + 버튼 줄. buttons=[라벨...], primary=기본 강조 버튼 인덱스, danger=기본 버튼을 둥글게. 누른 버튼 인덱스 반환(닫기=-1). Esc=닫기. */
    fun ask(owner: java.awt.Component?, title: String, message: String, buttons: List<String>, primary: Int = 0, danger: Boolean = false): Int {
        // The owner itself is used when it is a Window, otherwise its window ancestor. A null owner
        // gives an ownerless dialog.
        val win = owner?.let { it as? Window ?: javax.swing.SwingUtilities.getWindowAncestor(it) }
        val dlg = JDialog(win, title, Dialog.ModalityType.APPLICATION_MODAL)
        dlg.defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
        // Stays -1 unless a button sets it, so Esc and the window close box both report -1.
        var result = -1
        val root = JPanel(BorderLayout(0, 18)).apply { background = Moa.panel; border = EmptyBorder(24, 28, 20, 28) }
        // 본문: 제목 + 메시지 (긴 메시지는 자동 줄바꿈)
        root.add(JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
            add(JLabel(title).apply { font = Moa.ui(17f, true); foreground = Moa.ink; alignmentX = 0f })
            add(Box.createVerticalStrut(10))
            // Newlines become <br> because the HTML label ignores them. The fixed 380px width
            // makes long text wrap instead of widening the dialog.
            add(JLabel("<html><div style='width:380px;line-height:1.5'>${message.replace("\n", "<br>")}</div></html>").apply {
                font = Moa.ui(14f); foreground = Moa.inkSoft; alignmentX = 0f
            })
        }, BorderLayout.CENTER)
        // 버튼
        root.add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            buttons.forEachIndexed { i, label ->
                val b = MButton(label, style = if (i == primary) BtnStyle.PRIMARY else BtnStyle.SECONDARY, onClick = { result = i; dlg.dispose() })
                // A primary index outside buttons leaves no button highlighted and no Enter
                // default.
                if (i == primary && danger) b.setRadius(999f)
                add(b)
                if (i == primary) dlg.rootPane.defaultButton = b  // Enter = 기본
            }
        }, BorderLayout.SOUTH)
        dlg.contentPane = root
        dlg.rootPane.registerKeyboardAction({ dlg.dispose() }, javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        // With APPLICATION_MODAL, isVisible = true blocks until dispose, so the return below sees
        // the clicked index.
        dlg.pack(); dlg.isResizable = false; dlg.setLocationRelativeTo(win); dlg.isVisible = true
        return result
    }

    /** 확인 한 버튼짜리 정보창. */
    fun info(owner: java.awt.Component?, title: String, message: String) { ask(owner, title, message, listOf("확인")) }
}
