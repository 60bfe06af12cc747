/*
 * Builds the main frame around the shell's root component and turns keyboard input into shell
 * commands. Keys arrive by two routes: a global KeyEventDispatcher that sees events before any
 * component does and handles the second key of a Ctrl+N chord, and rootPane WHEN_IN_FOCUSED_WINDOW
 * bindings for the fixed and user-configured shortcuts. The Ctrl+N binding arms chordUntil and the
 * dispatcher reads and clears it, so the two share that field and swallowTypedOnce. Every way of
 * closing the window goes through exit(). The companion builds window icon stacks and caches one
 * per brand.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/** Top-level application window hosting [shell]. */
class MainWindow : JFrame(PRODUCT_NAME) {

    val shell = MoaShell { this }

    // End of the pending Ctrl+N chord window (0 = no chord pending).
    private var chordUntil = 0L

    // Set when a chord key was consumed, so its following KEY_TYPED is dropped.
    private var swallowTypedOnce = false

    init {
        // The window close box is routed through the listener below, so exit() can ask
        // shell.confirmExit() first; a refused confirmation leaves the window open.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) { exit() }
        })
        contentPane = shell.root
        // Exit requests raised inside the shell take the same confirm-then-quit path as the close
        // box.
        shell.onExit = { exit() }
        installKeys()
        // When the window gains focus and nothing specific owns it, hand the keyboard
        // to the active view so typing works without clicking in first.
        addWindowFocusListener(object : WindowAdapter() {
            override fun windowGainedFocus(e: WindowEvent) {
                // Deferred with invokeLater so the focus owner is read after the focus change has
                // settled, not in the middle of it.
                javax.swing.SwingUtilities.invokeLater {
                    val fo = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                    if (fo == null || fo === rootPane || fo === this@MainWindow
                        || fo is javax.swing.JRootPane || fo is javax.swing.JLayeredPane) {
                        shell.focusActive()
                    }
                }
            }
        })
        // Seven sizes from 16 to 256 px let AWT pick the closest match for each place the icon is
        // shown.
        val icons = listOf(16, 24, 32, 48, 64, 128, 256).map(::appIcon)
        iconImages = icons
        minimumSize = Dimension(1000, 660)
        setSize(1360, 900)
        setLocationRelativeTo(null)
    }

    /**
     * Does nothing when confirmExit() returns false; otherwise it disposes the frame and ends the
     * whole process with status 0.
     */
    fun exit() {
        if (shell.confirmExit()) { dispose(); System.exit(0) }
    }

    /** Installs the window-wide key handling: the Ctrl+N chord dispatcher, the built-in
     *  rootPane bindings and the user-configurable shortcuts. */
    private fun installKeys() {
        // The platform menu modifier is Command on macOS and Ctrl elsewhere, so every "ctrl"
        // binding below follows the platform convention.
        val ctrl = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx

        // The dispatcher runs before components and input maps see an event; returning true
        // consumes the event, false lets normal dispatch continue.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
            if (SwingUtilities.getWindowAncestor(e.component) !== this && e.component !== this)
                // Events for other windows, such as dialogs, pass through untouched, so chord and
                // Alt filtering apply only to this frame.
                return@addKeyEventDispatcher false
            when (e.id) {
                // Drop the KEY_TYPED left over from a consumed chord key; outside macOS,
                // Alt+character typing is consumed as well.
                KeyEvent.KEY_TYPED -> {
                    if (swallowTypedOnce) { swallowTypedOnce = false; return@addKeyEventDispatcher true }
                    // Outside macOS, Alt plus a character is consumed, so an Alt shortcut such as
                    // Alt+L does not also type an 'l'; AltGr and Ctrl combinations still type
                    // normally.
                    !System.getProperty("os.name").startsWith("Mac") &&
                            e.isAltDown && !e.isControlDown && !e.isAltGraphDown && e.keyChar != KeyEvent.CHAR_UNDEFINED
                }
                KeyEvent.KEY_PRESSED -> {
                    val code = e.keyCode
                    // Second key of a pending Ctrl+N chord; bare modifier presses keep it waiting.
                    if (chordUntil == 0L || code in listOf(
                            KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_ALT, KeyEvent.VK_META))
                        return@addKeyEventDispatcher false
                    // A repeated Ctrl+N is not consumed and leaves chordUntil set, so it reaches
                    // the "new" binding, which re-arms the chord with a fresh deadline.
                    if (code == KeyEvent.VK_N && (e.isControlDown || e.isMetaDown)) return@addKeyEventDispatcher false
                    // Any other key ends the chord; if the deadline has passed, the key is handled
                    // normally, e.g. pressing T three seconds after Ctrl+N just types a T.
                    val live = System.currentTimeMillis() < chordUntil
                    chordUntil = 0L
                    if (!live) return@addKeyEventDispatcher false
                    // From here on the key is consumed, and its KEY_TYPED is dropped as well,
                    // keeping the T or Esc out of the document.
                    swallowTypedOnce = e.keyChar != KeyEvent.CHAR_UNDEFINED
                    val ed = shell.editor()
                    when (code) {
                        // Esc cancels the chord by clearing the status message.
                        KeyEvent.VK_ESCAPE -> shell.say("")
                        KeyEvent.VK_T -> if (ed != null) {
                            shell.say("")
                            // A null result from makeDialog inserts nothing.
                            TableTools.makeDialog(ed.canvasComponent)?.let { sp ->
                                ed.insertTable(sp.rows, sp.cols, sp.header)
                            }
                        }
                        else -> shell.say(tr("이 조합 단축키는 아직 지원하지 않아요"))
                    }
                    // Every live second key is consumed, including unsupported ones, which only
                    // show a status message.
                    true
                }
                else -> false
            }
        }

        val ctrlShift = ctrl or KeyEvent.SHIFT_DOWN_MASK
        // Bindings in this map fire wherever focus is inside the window, unless the focused
        // component consumes the key first.
        val inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        val actionMap = rootPane.actionMap
        // Each stroke is linked to an action by name; putting the same stroke or name again
        // replaces the earlier entry.
        fun add(code: Int, mods: Int, name: String, act: () -> Unit) {
            inputMap.put(KeyStroke.getKeyStroke(code, mods), name)
            actionMap.put(name, object : AbstractAction() {
                override fun actionPerformed(e: java.awt.event.ActionEvent) = act()
            })
        }
        // Ctrl+N starts a chord while an editor is open (Ctrl+N, T = insert table);
        // otherwise it creates a new document.
        add(KeyEvent.VK_N, ctrl, "new") {
            if (shell.editor() != null) {
                // Arms the chord for 2500 ms; the dispatcher compares this deadline with the clock
                // on the next non-modifier key press.
                chordUntil = System.currentTimeMillis() + 2500
                shell.say(tr("Ctrl+N 다음 키: T 표 만들기 (취소: Esc)"))
            } else shell.newDocument()
        }
        // Alt+N always creates a document, bypassing the chord.
        add(KeyEvent.VK_N, KeyEvent.ALT_DOWN_MASK, "newAlt") { shell.newDocument() }
        add(KeyEvent.VK_O, ctrl, "open") { shell.chooseAndOpen() }
        add(KeyEvent.VK_S, ctrl, "save") { shell.saveActive(false) }
        add(KeyEvent.VK_S, ctrlShift, "saveAs") { shell.saveActive(true) }
        // Falls back to the sheet's print when no editor is active.
        add(KeyEvent.VK_P, ctrl, "print") { shell.editor()?.print() ?: shell.sheet()?.print() }
        add(KeyEvent.VK_W, ctrl, "close") { shell.closeActive() }
        add(KeyEvent.VK_TAB, ctrl, "next") { shell.nextTab() }
        add(KeyEvent.VK_H, ctrlShift, "home") { shell.home() }
        add(KeyEvent.VK_EQUALS, ctrl, "zoomIn") { shell.zoomIn() }
        // Keypad plus and minus are bound next to the main-row keys so both zoom.
        add(KeyEvent.VK_ADD, ctrl, "zoomIn2") { shell.zoomIn() }
        add(KeyEvent.VK_MINUS, ctrl, "zoomOut") { shell.zoomOut() }
        add(KeyEvent.VK_SUBTRACT, ctrl, "zoomOut2") { shell.zoomOut() }
        add(KeyEvent.VK_0, ctrl, "zoom100") { shell.zoomReset() }
        add(KeyEvent.VK_1, ctrl, "fitWidth") { shell.fitWidth() }
        // Go-to opens the page dialog for an editor and otherwise falls back to the sheet's go-to.
        add(KeyEvent.VK_G, ctrl, "goto") { shell.editor()?.let { Dialogs.gotoPage(it) } ?: shell.sheetGoto() }

        // Page Setup (F7), Spell Check (F8), Hanja Conversion (F9), Character Shape (Alt+L):
        // editor-only; no-ops when no editor is active.
        add(KeyEvent.VK_F7, 0, "pageSetup") { shell.editor()?.let { Dialogs.pageSetup(it) } }
        add(KeyEvent.VK_F8, 0, "spell") { shell.editor()?.let { Dialogs.spellCheck(it) } }
        add(KeyEvent.VK_F9, 0, "hanja") { shell.editor()?.hanjaConvert() }
        add(KeyEvent.VK_L, KeyEvent.ALT_DOWN_MASK, "charShape") { shell.editor()?.let { Dialogs.charShape(it) } }
        // Paragraph Shape (Alt+T) + Special Characters (Ctrl+F10).
        add(KeyEvent.VK_T, KeyEvent.ALT_DOWN_MASK, "paraShape") { shell.editor()?.let { Dialogs.paraShape(it) } }
        add(KeyEvent.VK_F10, KeyEvent.CTRL_DOWN_MASK, "symbols") { shell.editor()?.let { Dialogs.symbols(it) } }

        // Full Screen (F11) + Exit Full Screen (Esc).
        add(KeyEvent.VK_F11, 0, "full") { shell.fullScreen = !shell.fullScreen }
        // Esc only reaches this binding when the chord dispatcher did not consume it; outside full
        // screen it does nothing.
        add(KeyEvent.VK_ESCAPE, 0, "fullOff") { if (shell.fullScreen) shell.fullScreen = false }

        // Show/Hide Ribbon (Ctrl+F1).
        add(KeyEvent.VK_F1, ctrl, "ribbon") { shell.toggleRibbon() }
        // Command Palette (Ctrl+K).
        add(KeyEvent.VK_K, ctrl, "palette") { shell.openPalette() }

        // User-configurable shortcuts from [UserKeys], bound on top of the built-in ones
        // and re-applied whenever they change.
        val boundNames = ArrayList<Any>()
        val replaced = HashMap<KeyStroke, Any>()
        fun applyUserKeys() {
            // Clear any previous user rebinds so a removed override reverts to the default.
            for (n in boundNames) { inputMap.keys()?.filter { inputMap.get(it) == n }?.forEach { inputMap.remove(it) }; actionMap.remove(n) }
            for ((k, v) in replaced) inputMap.put(k, v)
            replaced.clear()
            boundNames.clear()
            for ((id, spec) in UserKeys.all()) {
                // Specs use KeyStroke.getKeyStroke(String) syntax such as "ctrl shift K"; a spec
                // that does not parse returns null and is skipped.
                val ks = KeyStroke.getKeyStroke(spec) ?: continue
                // The "user:" prefix keeps these action names apart from the built-in ones, but a
                // user stroke equal to a built-in stroke replaces that input-map entry.
                val name = "user:$id"; boundNames += name
                inputMap.get(ks)?.let { if (it !in boundNames && ks !in replaced) replaced[ks] = it }
                inputMap.put(ks, name)
                actionMap.put(name, object : AbstractAction() {
                    override fun actionPerformed(e: java.awt.event.ActionEvent) {
                        shell.runFeatureId(id)
                    }
                })
            }
        }
        // Applied once now and again whenever the shell reports a change; each pass removes the
        // previous user entries first.
        applyUserKeys()
        shell.onKeysChanged = { applyUserKeys() }
    }

    companion object {
        var launchBrand: String? = null

        private val brandCache = HashMap<String, List<java.awt.Image>>()

        /** The icon stack for [brand] ("hwp"/"doc"/"sheet"/"slide"/"pdf"), or the app icon for
         *  anything else / null. Cached per brand. */
        fun brandIcons(brand: String?): List<java.awt.Image> = brandCache.getOrPut(brand ?: "") {
            // An unknown brand, a missing resource or a read error leaves src null, so the plain
            // app icons are used, and that result is cached too.
            val src = brand?.takeIf { it in setOf("hwp", "doc", "sheet", "slide", "pdf") }
                ?.let { runCatching { javax.imageio.ImageIO.read(MainWindow::class.java.getResource("/brand/$it.png")) }.getOrNull() }
            val sizes = listOf(16, 24, 32, 48, 64, 128, 256)
            if (src == null) sizes.map(::appIcon)
            else sizes.map { s ->
                val bi = java.awt.image.BufferedImage(s, s, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                val g = bi.createGraphics()
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                    java.awt.RenderingHints.VALUE_RENDER_QUALITY)
                // The brand image is scaled into each square with bicubic interpolation, from
                // 16x16 up to 256x256.
                g.drawImage(src, 0, 0, s, s, null)
                g.dispose()
                bi
            }
        }

        fun appIcon(size: Int): java.awt.Image {
            // The shipped raster logo, when available.
            MoaLogo.image(size)?.let { return it }
            // Fallback when the logo is absent: the vector mark on an accent-coloured rounded square.
            val im = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB)
            val g = im.createGraphics()
            app.moa.desktop.Moa.antialias(g)
            g.color = app.moa.desktop.Moa.accent
            // The corner arc is 28% of the size, e.g. about 36 px at 128.
            g.fill(java.awt.geom.RoundRectangle2D.Float(0f, 0f, size.toFloat(), size.toFloat(), size * 0.28f, size * 0.28f))
            // Passes 13%, 12% and 74% of the size, truncated: at 256 these are 33, 30 and 189.
            app.moa.desktop.Moa.paintMark(g, (size * 0.13).toInt(), (size * 0.12).toInt(), (size * 0.74).toInt(), true)
            g.dispose()
            return im
        }
    }
}
