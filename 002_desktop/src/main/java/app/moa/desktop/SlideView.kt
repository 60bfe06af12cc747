/*
 * Holds the state of a slide-deck editor view. This state covers the open deck and its file, the
 * host callbacks, undo and redo snapshots, selection and drag tracking, and the Swing components
 * that show them. Each Swing list draws from its own model, and a card panel switches what the
 * center shows.
 */
package app.moa.desktop

import java.awt.CardLayout
import java.awt.geom.Rectangle2D
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.prefs.Preferences
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextPane
import kotlin.collections.ArrayDeque

class SlideView : DocView {
    /**
     * deck, canEdit and printMode are lateinit, so reading any of them before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var deck: Deck
    private var file: File? = null
    // The format the open file was read as; null when there is no open file.
    private var savedFormat: String? = null
    private var overwriteOk = false
    // Extension to treat the saved file as; null = taken from the file name.
    private var preferExt: String? = null
    private var onStatus: (() -> Unit)? = null
    private var onDirty: (() -> Unit)? = null
    private var onSave: (() -> Unit)? = null
    private lateinit var canEdit: () -> Boolean
    // Fired when an edit is blocked.
    private var onLocked: (() -> Unit)? = null
    private var onSelection: (() -> Unit)? = null
    private var untitled: String = ""
    private var dirty = false

    // ---------- editor state ----------
    private var index = 0
    private var masterMode = false
    private var zoomPct = 0       // 0 = fit to window; otherwise an explicit percentage
    // Snapshot of the deck for undo/redo.
    private class Snap(val slides: List<Slide>, val master: Slide, val index: Int)
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    private var clip: List<SBox> = emptyList()
    // ---------- panel ----------
    private val listModel = DefaultListModel<Int>()
    /**
     * The list draws its rows from listModel, so adding or removing model entries updates what it
     * shows.
     */
    private val list = JList(listModel)
    internal val titleArea = JTextPane()
    private val bodyArea = JTextPane()
    private var syncing = false
    private val notes = JTextArea()
    internal val sel = ArrayList<SBox>()
    private var selCell: Pair<Int, Int>? = null
    private var inlineEditor: JComponent? = null
    private var inlineCommit: (() -> Unit)? = null
    internal val hitLayer = HitLayer()
    private var dragMode = 0
    private var band: Rectangle2D.Float? = null
    private var bandX = 0
    private var bandY = 0
    private var dragHandle = 0
    private var lastPx = 0f
    private var lastPy = 0f
    private var dragStarted = false
    private var pendingEdit: Pair<SBox, Pair<Float, Float>>? = null
    internal val stage = Stage()
    private val styleKeys = HashMap<JTextPane, String>()
    internal var lastArea = 0
    private var onNew: (() -> Unit)? = null
    private var onOpen: (() -> Unit)? = null
    private var onSaveAs: (() -> Unit)? = null

    private lateinit var printMode: PrintMode

    // Shows a short note in the status line.
    var onMessage: ((String) -> Unit)? = null

    // The shared format-and-fill tool, built on first use.
    private val quick by lazy { QuickStyle(::styleTarget, ::status, ::pushUndo) }
    private var quickReady = false
    private val root = JPanel()
    /**
     * CardLayout shows one child at a time, so only one center view is visible.
     */
    private val centerCards = JPanel(CardLayout())
    private var sorterMode = false
    private val sorterModel = DefaultListModel<Int>()
    /**
     * Backed by sorterModel in the same way that list is backed by listModel.
     */
    private val sorter = JList(sorterModel)
    private var lastTyping = 0L
    /**
     * userNodeForPackage keys the node by the class's package, so the path is /app/moa/desktop.
     * The node is shared with any class in that package that asks the same way.
     */
    private val themePrefs: Preferences = Preferences.userNodeForPackage(SlideView::class.java)
}
