/*
 * Keeps dialog placement and keyboard focus consistent across the app. installGlobal adds two
 * listeners. One notes the focus owner of the window a dialog took activation from, storing it in
 * a weak map. The other centres dialogs as they open, moves focus to their first text field, and
 * restores the noted component when they close. ask builds a modal button-choice dialog, blocks
 * until it is disposed, and returns the chosen index. info and confirm are built on ask and
 * JOptionPane. focusOnShow delays a focus request until its component is actually on screen.
 */
package app.moa.desktop

import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.HierarchyEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.WeakHashMap
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder
import javax.swing.text.JTextComponent

/**
 * 다이얼로그 표시를 통일한다.
 *
 * - 새 다이얼로그: 열린 owner 체인의 맨 위 표시 중인 창 기준으로 중앙 배치 (모달 체인 타고 올라감)
 * - 새 Dialog 가 활성화될 때 그 직전에 포커스를 가지고 있던 컴포넌트를 기억했다가
 *   닫힐 때 되돌려 줌.
 * - 다이얼로그가 열리면 첫 텍스트 필드에 포커스.
 * - 선택 다이얼로그: Enter 는 기본 버튼, Esc 는 닫기.
 */
object MDialog {

    /** 각 다이얼로그가 열리는 시점의 직전 포커스 컴포넌트 */
    private val before = WeakHashMap<Window, Component>()

    /** Window 를 owner 의 맨 위 열린 모달 다이얼로그(없으면 owner) 기준으로 중앙 배치 */
    fun center(d: Window, owner: Component?) {
        val owning = when (owner) {
            null -> null
            is Window -> owner
            else -> SwingUtilities.getWindowAncestor(owner)
        }
        // Walks up the owner chain from the owner's window and takes the outermost window that is
        // showing. For dialog A owned by frame F, that gives F when F is showing. If nothing in
        // the chain is showing, it falls back to the owner's window.
        val top = generateSequence(owning) { it.owner }
            .lastOrNull { it.isShowing } ?: owning
        d.setLocationRelativeTo(top)
    }

    /**
     * 다이얼로그가 창 포커스를 확보한 '후에' 컴포넌트에 키보드 포커스를 준다.
     *
     * 창이 데스크톱에 실제 표시되면 isShowing(hierarchyListener)로 잡고,
     * 창이 '활성화'되면 windowGainedFocus, 그리고 두 차례 폴백 타이머로 포커스를 보강.
     */
    fun focusOnShow(c: JComponent) {
        // The flag makes the listener act only the first time the component becomes showing. The
        // listener itself stays attached.
        var done = false
        c.addHierarchyListener { e ->
            if (done) return@addHierarchyListener
            // SHOWING_CHANGED is a bit in changeFlags. Checking isShowing as well skips the event
            // where the component is hidden.
            if ((e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && c.isShowing) {
                done = true
                val w = SwingUtilities.getWindowAncestor(c) ?: return@addHierarchyListener
                // A one-shot listener that removes itself on the first window focus gain.
                w.addWindowFocusListener(object : WindowAdapter() {
                    override fun windowGainedFocus(ev: WindowEvent) {
                        w.removeWindowFocusListener(this)
                        SwingUtilities.invokeLater { c.requestFocusInWindow() }
                    }
                })
                // Asks for focus right away too, in case the window was already active before the
                // listener was added.
                SwingUtilities.invokeLater { c.requestFocusInWindow() }
                // Fallback requests at 120 and 350 ms. They do nothing once the component has
                // focus, is hidden, or its window is inactive.
                for (ms in intArrayOf(120, 350)) {
                    Timer(ms) { if (c.isShowing && !c.isFocusOwner && w.isActive) c.requestFocusInWindow() }
                        .apply { isRepeats = false; start() }
                }
            }
        }
    }

    /**
     * JOptionPane 확인(OK/취소)을 띄우고 focus 컴포넌트에 포커스를 준다.
     * 선택된 옵션 값을 반환한다(닫힘 → CLOSED_OPTION).
     */
    fun confirm(owner: Component?, content: Any, title: String, focus: JComponent): Int {
        // JOptionPane calls selectInitialValue when its dialog is shown. Overriding it sends the
        // first focus to the given component instead of a button.
        val pane = object : JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            // 초기 포커스를 focus 컴포넌트로
            override fun selectInitialValue() { focus.requestFocusInWindow() }
        }
        // focusOnShow must be set up before the dialog is shown, or the SHOWING_CHANGED event
        // would be missed.
        val d = pane.createDialog(owner, title).also { focusOnShow(focus) }
        // The dialog is modal, so this blocks until the user closes it.
        d.isVisible = true
        d.dispose()
        // A clicked option leaves an Integer in value. Closing the window leaves no Integer, which
        // maps to CLOSED_OPTION.
        return (pane.value as? Int) ?: JOptionPane.CLOSED_OPTION
    }

    /** 한 번만 설치: 새 다이얼로그 중앙 배치 + 포커스 되살리기. */
    fun installGlobal() {
        val fm = KeyboardFocusManager.getCurrentKeyboardFocusManager()

        // Because of the mask only window events arrive, and events from windows that are not
        // dialogs are dropped.
        Toolkit.getDefaultToolkit().addAWTEventListener(AWTEventListener { ev ->
            val w = ev as? WindowEvent ?: return@AWTEventListener
            val d = w.window as? Dialog ?: return@AWTEventListener
            when (w.id) {
                WindowEvent.WINDOW_OPENED -> {
                    // 위치 정책: rootPane 에 moa.keepPos 가 설정된 다이얼로그는 위치 유지,
                    // 그 외엔 owner 기준 중앙.
                    val keep = (d as? JDialog)?.rootPane?.getClientProperty("moa.keepPos") == true
                    // Opting out needs the client property to be exactly Boolean true. Centring
                    // happens only when the owner is showing.
                    if (!keep && d.owner != null && d.owner.isShowing) center(d, d.owner)
                    // 150ms 뒤, 포커스가 없거나 버튼에 있거나 다른 창에 있으면
                    // 첫 텍스트 필드로 옮긴다.
                    val fld = findFirstField(d)
                    if (fld != null) {
                        // After 150 ms, focus counts as idle if nothing has it, a button has it,
                        // or it sits in another window. Only then, and only while the dialog is
                        // still showing, does the first text field take it.
                        Timer(150) {
                            val fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                            val idle = fo == null || fo is AbstractButton
                                || SwingUtilities.getWindowAncestor(fo) != d
                            if (d.isShowing && idle) fld.requestFocusInWindow()
                        }.apply { isRepeats = false; start() }
                    }
                }
                WindowEvent.WINDOW_CLOSED -> {
                    // The entry is removed so it is used once. Focus goes back only if that
                    // component is still on screen.
                    before.remove(d)?.let { c ->
                        // 열리기 전 포커스를 가졌던 컴포넌트로 한 프레임 뒤에 되돌린다.
                        if (c.isShowing) SwingUtilities.invokeLater { c.requestFocusInWindow() }
                    }
                }
            }
        }, AWTEvent.WINDOW_EVENT_MASK)

        // 새 Dialog 가 활성화될 때마다, '직전 포커스 소유자' 를 기억(그곳으로 되돌린다).
        fm.addPropertyChangeListener("activeWindow") { e ->
            val nw = e.newValue as? Dialog ?: return@addPropertyChangeListener
            // The window being left supplies the focus owner to restore later.
            val ow = e.oldValue as? Window ?: return@addPropertyChangeListener
            val prev = ow.mostRecentFocusOwner
            // Only the first activation of each dialog is recorded. Reactivating it after a child
            // dialog closes therefore does not overwrite the entry. A JRootPane is never stored.
            if (prev != null && !before.containsKey(nw) && prev !is JRootPane) {
                before[nw] = prev
            }
        }
    }

    /**
     * 선언형 모달 선택 다이얼로그.
     *
     * buttons 순서대로 표시되며 인덱스를 반환한다(닫힘/Esc → -1).
     * primary 가 기본 버튼(Enter) 이 된다.
     *
     * @param owner 부모 창(그 창 기준으로 위치)
     * @param title 다이얼로그 제목
     * @param message 메시지 본문(줄바꿈 지원)
     * @param buttons 버튼 라벨 목록
     * @param primary 주요 버튼 인덱스(기본 0)
     * @param danger true 면 primary 버튼의 radius 를 999 로 지정
     */
    fun ask(owner: Component?, title: String, message: String,
            buttons: List<String>, primary: Int = 0, danger: Boolean = false, destructiveAt: Int = -1): Int {
        // destructiveAt names the button that destroys or overwrites: it is the primary one, drawn as danger.
        if (destructiveAt >= 0) return ask(owner, title, message, buttons, destructiveAt, true)
        // Uses the owner itself when it is a Window, otherwise the owner's window ancestor.
        val win: Window? = owner?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }
        val d = JDialog(win, title, Dialog.ModalityType.APPLICATION_MODAL)
        d.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        // Stays -1 unless a button action sets it, so Esc and closing the window both return -1.
        var result = -1

        val body = JPanel(BorderLayout(0, 18)).apply {
            background = Moa.panel
            border = EmptyBorder(24, 28, 20, 28)
        }
        val text = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
            add(JLabel(title).apply { font = Moa.ui(17f, true); foreground = Moa.ink; alignmentX = 0f })
            add(Box.createVerticalStrut(10))
            // Newlines become <br> inside a fixed 380px HTML block, so long text wraps.
            add(JLabel("<html><div style='width:380px;line-height:1.5'>${message.replace("\n", "<br>")}</div></html>").apply {
                font = Moa.ui(14f); foreground = Moa.inkSoft; alignmentX = 0f
            })
        }
        body.add(text, BorderLayout.CENTER)

        val btns = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        // Each button records its index and then disposes the dialog. The primary index gets
        // PRIMARY style and becomes the root pane's default button, so Enter triggers it. With an
        // out-of-range primary, every button is SECONDARY and there is no default.
        buttons.forEachIndexed { i, t ->
            val b = MButton(
                t, null,
                if (i == primary) BtnStyle.PRIMARY else BtnStyle.SECONDARY,
                null
            ) { result = i; d.dispose() }
            if (i == primary && danger) b.radius = 999f
            btns.add(b)
            if (i == primary) d.rootPane.defaultButton = b
        }
        body.add(btns, BorderLayout.SOUTH)

        d.contentPane = body
        // Esc disposes the dialog without touching result.
        d.rootPane.registerKeyboardAction({ d.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.pack()
        d.isResizable = false
        d.setLocationRelativeTo(win)
        // APPLICATION_MODAL makes this call block until dispose, after which result holds the
        // chosen index.
        d.isVisible = true
        return result
    }

    /** 단순 확인(OK) 다이얼로그. */
    fun info(owner: Component?, title: String, message: String) {
        // A single-button ask whose returned index is ignored.
        ask(owner, title, message, listOf("확인"), primary = 0, danger = false)
    }

    /**
     * A depth-first search in component order that returns the first text component that is
     * editable, showing and enabled, or null.
     */
    private fun findFirstField(c: Component): JTextComponent? {
        if (c is JTextComponent && c.isEditable && c.isShowing && c.isEnabled) return c
        if (c is Container) for (child in c.components) {
            val r = findFirstField(child)
            if (r != null) return r
        }
        return null
    }
}
