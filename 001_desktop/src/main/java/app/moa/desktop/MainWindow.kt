/*
 * Builds the application frame around the shell. The close button and the shell's own exit request
 * both go through exit(), which asks the shell before anything is disposed. Shortcuts go in the
 * root pane's focused-window input map, so they fire whichever child has focus, unless a focused
 * component binds the same stroke first.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Image
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.KeyStroke
import kotlin.system.exitProcess

/** The main window: a JFrame around [MoaShell] with the quit confirmation,
 *  the app icon and the window-wide keyboard shortcuts. */
class MainWindow : JFrame(PRODUCT_NAME) {

    /**
     * The shell is created before the init block runs, so its root already exists when it becomes
     * the content pane.
     */
    val shell = MoaShell { this }

    init {
        // DO_NOTHING_ON_CLOSE leaves closing to the listener below; the JFrame default
        // HIDE_ON_CLOSE would hide the window even when the shell refuses to exit.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = exit()
        })

        contentPane = shell.root
        // The shell's exit request takes the same confirmation path as the window's close button.
        shell.onExit = ::exit
        installKeys()

        // App icon in several sizes.
        iconImages = listOf(16, 24, 32, 48, 64, 128, 256).map { appIcon(it) }

        // The minimum size limits manual resizing; setLocationRelativeTo(null) then centres the
        // 1360x900 starting window on screen.
        minimumSize = Dimension(1000, 660)
        setSize(1360, 900)
        setLocationRelativeTo(null)
    }

    fun exit() {
        // If confirmExit returns false, the window stays open and nothing else happens.
        if (shell.confirmExit()) {
            dispose()
            exitProcess(0)
        }
    }

    // ── keyboard shortcuts ─────────────────────────────────────────────────
    // Window-wide shortcuts, forwarded to the shell.
    private fun installKeys() {
        // menuShortcutKeyMaskEx is Ctrl on most platforms and Command on macOS, so every mod
        // binding follows the platform convention.
        val mod = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        val im = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        val am = rootPane.actionMap
        // Each stroke needs its own action name; reusing a name would replace the earlier action
        // for both strokes.
        fun key(code: Int, mods: Int, name: String, act: () -> Unit) {
            im.put(KeyStroke.getKeyStroke(code, mods), name)
            am.put(name, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) = act()
            })
        }
        val sh = InputEvent.SHIFT_DOWN_MASK
        key(KeyEvent.VK_N, mod, "new") { shell.newDocument() }
        key(KeyEvent.VK_O, mod, "open") { shell.chooseAndOpen() }
        key(KeyEvent.VK_S, mod, "save") { shell.saveActive(false) }
        key(KeyEvent.VK_S, mod or sh, "saveAs") { shell.saveActive(true) }
        key(KeyEvent.VK_P, mod, "print") { shell.editor()?.print() }
        key(KeyEvent.VK_W, mod, "close") { shell.closeActive() }
        key(KeyEvent.VK_TAB, mod, "next") { shell.nextTab() }
        key(KeyEvent.VK_H, mod or sh, "home") { shell.home() }
        key(KeyEvent.VK_EQUALS, mod, "zoomIn") { shell.zoomIn() }
        // Keypad plus and minus have separate names so both keyboards reach the same zoom calls.
        key(KeyEvent.VK_ADD, mod, "zoomIn2") { shell.zoomIn() }
        key(KeyEvent.VK_MINUS, mod, "zoomOut") { shell.zoomOut() }
        key(KeyEvent.VK_SUBTRACT, mod, "zoomOut2") { shell.zoomOut() }
        key(KeyEvent.VK_0, mod, "zoom100") { shell.zoomReset() }
        key(KeyEvent.VK_1, mod, "fitWidth") { shell.fitWidth() }
        // Go to a page in the editor, otherwise the sheet's go-to.
        key(KeyEvent.VK_G, mod, "goto") {
            // The elvis falls through to sheetGoto when there is no editor or when the let block
            // yields null.
            shell.editor()?.let { Dialogs.gotoPage(it) }
                ?: shell.sheetGoto()
        }
        // Page setup, character, paragraph and symbol dialogs for the editor.
        key(KeyEvent.VK_F7, 0, "pageSetup") { shell.editor()?.let { Dialogs.pageSetup(it) } }
        key(KeyEvent.VK_L, InputEvent.ALT_DOWN_MASK, "charShape") { shell.editor()?.let { Dialogs.charShape(it) } }
        key(KeyEvent.VK_T, InputEvent.ALT_DOWN_MASK, "paraShape") { shell.editor()?.let { Dialogs.paraShape(it) } }
        key(KeyEvent.VK_F10, InputEvent.CTRL_DOWN_MASK, "symbols") { shell.editor()?.let { Dialogs.symbols(it) } }
        key(KeyEvent.VK_F11, 0, "full") { shell.fullScreen = !shell.fullScreen }
        // Escape only turns full screen off, so outside full screen it does nothing.
        key(KeyEvent.VK_ESCAPE, 0, "fullOff") { if (shell.fullScreen) shell.fullScreen = false }
        key(KeyEvent.VK_F1, mod, "ribbon") { shell.toggleRibbon() }
        key(KeyEvent.VK_K, mod, "palette") { shell.openPalette() }
    }

    companion object {
        /** Window icon from [MoaLogo]; if none is available, the mark is drawn
         *  on a rounded square in the accent colour. */
        fun appIcon(size: Int): Image {
            // A non-null logo returns here; the drawing below runs only without one.
            app.moa.desktop.MoaLogo.image(size)?.let { return it }
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics(); Moa.antialias(g)
            g.color = Moa.accent
            // The corner arc is 28% of the side, e.g. 32 * 0.28 = 8.96 px for a 32 px icon.
            g.fill(RoundRectangle2D.Float(0f, 0f, size.toFloat(), size.toFloat(), size * 0.28f, size * 0.28f))
            // The scaled values are truncated; for size 32 they are 4.16 to 4, 3.84 to 3 and 23.68
            // to 23.
            Moa.paintMark(g, (size * 0.13).toInt(), (size * 0.12).toInt(), (size * 0.74).toInt(), true)
            g.dispose()
            return img
        }
    }
}
