/*
 * Holds the state of a slide-deck editor view. This state covers the open deck and its file, the
 * host callbacks, undo and redo snapshots, selection and drag tracking, and the Swing components
 * that show them. Each Swing list draws from its own model, and a card panel switches what the
 * center shows.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.prefs.Preferences
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JColorChooser
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.table.AbstractTableModel
import javax.swing.text.JTextComponent
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import kotlin.collections.ArrayDeque
import kotlin.collections.IndexedValue
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 16:9 슬라이드 편집기 보기.
 */
/**
 * 프레젠테이션 슬라이드 편집 화면.
 */
/** Slide editing view. */
/**
 * Wraps a Deck for editing; every slide-show helper reads slides, master media and advance times
 * from this deck.
 */
/**
 * Wraps one Deck; every helper reads deck.slides, deck.master or deck.th rather than keeping its
 * own copy.
 */
class SlideView(
    val deck: Deck,
    var file: File? = null,
    var savedFormat: String? = null,
) : DocView {
    /*
     * A Swing editor for one slide deck, with a slide thumbnail list on the left, a stage with speaker
     * notes in the centre, and a quick-format bar on top. Mouse handlers on the stage share one set of
     * drag fields (mode, handle, last point, band, pending edit) that a press sets, each drag event
     * reads and updates, and a release clears. Object moves and resizes take one checkpoint when a
     * drag passes its threshold, and touched() runs on release. Key bindings come at two levels:
     * stage-only shortcuts for selected objects, and window-wide shortcuts for the whole document.
     */
    var overwriteOk = false
    // Extension to treat the saved file as; null = taken from the file name.
    var preferExt: String? = null
    override var onStatus: (() -> Unit)? = null
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    /**
     * Checked by the notes listener before it writes back, so returning false keeps typed notes
     * out of the slide.
     */
    var canEdit: () -> Boolean = { true }
    // Fired when an edit is blocked.
    var onLocked: (() -> Unit)? = null
    /** 개체 선택이 바뀔 때 호출한다. */
    var onSelection: (() -> Unit)? = null
    /**
     * Used as the print job name and the default PDF file name when there is no file.
     */
    var untitled: String = "새 발표"

    var dirty = false
        private set
    /**
     * Index of the slide being shown; the list listener compares against it so re-picking the
     * current slide does nothing.
     */
    var index = 0
        private set
    var masterMode = false
        private set

    /**
     * 0 means fit to window; any other value is a zoom percentage, used in Stage.doLayout.
     */
    private var zoomPct = 0

    /**
     * Holds the copy() of every slide and of the master, plus the slide index, so a whole deck
     * state can be stored as one value.
     */
    private class Snap(val slides: List<Slide>, val master: Slide, val index: Int)

    /**
     * Snapshot stacks for undo and redo; during a drag, checkpoint() is called at most once, after
     * the movement threshold is crossed.
     */
    private val undo = ArrayDeque<Snap>(); private val redo = ArrayDeque<Snap>()
    /**
     * Holds the dup() results of the last copy, never the selection list itself; pasteObj replaces
     * it with an offset clone on every paste.
     */
    private var clip: List<SBox> = emptyList()

    // ── 좌: 슬라이드 목록 ──
    private val listModel = DefaultListModel<Int>()
    /**
     * Each cell is a fresh Thumb built from the slide index held in the model and the selected
     * flag; cells are a fixed size.
     */
    private val list = JList(listModel).apply {
        fixedCellHeight = 118; fixedCellWidth = 200; background = Moa.app
        border = EmptyBorder(8, 6, 8, 6)
        cellRenderer = ListCellRenderer<Int> { _, value, _, sel, _ -> Thumb(value, sel) }
        addListSelectionListener {
            // Skips events while the selection is still adjusting, empty selections and the slide
            // already at index.
            if (!it.valueIsAdjusting && selectedIndex >= 0 && selectedIndex != index) select(selectedIndex)
        }
        // 마스터 모드에서는 누른 썸네일을 바로 고른다.
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) {
                // Outside master mode the selection listener above does the work, so this press
                // handler acts only in master mode.
                if (!masterMode) return
                val i = locationToIndex(e.point)
                if (i >= 0) select(i)
            }
        })
    }

    internal val titleArea = area(true)
    private val bodyArea = area(false)
    /**
     * While true, edits to the notes text are not copied into the current slide.
     */
    private var syncing = false
    private val notes = javax.swing.JTextArea(3, 20).apply {
        font = Moa.ui(13f); lineWrap = true; border = EmptyBorder(8, 12, 8, 12)
        document.addDocumentListener(object : javax.swing.event.DocumentListener {
            // Both insert and remove write the whole text back; attribute-only changes are ignored
            // because they do not alter plain text.
            fun u() { if (!syncing && canEdit()) { current.notes = text; touched() } }
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = u()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = u()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
        })
    }

    // ── 무대 ──
    /** 선택한 개체들. 묶음이면 여러 개다. */
    internal val sel = ArrayList<SBox>()
    /**
     * Table cell picked with cellAt on a single-selected table; cleared whenever the selection is
     * changed by toggle-click or band.
     */
    private var selCell: Pair<Int, Int>? = null
    // inline text editor mounted on the stage, and the action that commits its text
    private var inlineEditor: javax.swing.JComponent? = null
    private var inlineCommit: (() -> Unit)? = null
    internal val hitLayer = HitLayer()
    // 0: 없음, 1: 이동, 2: 크기 조절, 3: 범위 선택
    private var dragMode = 0
    /**
     * Rubber band in screen pixels; it is converted to document points only on release.
     */
    private var band: Rectangle2D.Float? = null
    private var bandX = 0
    private var bandY = 0
    /**
     * Handle index from handleAt, 0 to 7 as mapped in mouseMoved, or -1 when no handle is grabbed.
     */
    private var dragHandle = -1
    /**
     * Last pointer position in document points; each drag event applies the delta since this point
     * and then moves it forward.
     */
    private var lastPx = 0f
    private var lastPy = 0f
    private var dragStarted = false
    /**
     * A single click on an already-selected PBox is held here and turned into an edit on release
     * only if no drag started.
     */
    private var pendingEdit: Pair<SBox, Pair<Float, Float>>? = null

    internal val stage: Stage = Stage().also { st ->
        st.add(hitLayer)
        st.add(titleArea)
        st.add(bodyArea)
        // 누르는 곳에 따라 선택과 편집이 나뉜다 — 빈 곳은 선택 해제, 개체는 선택(더블클릭은 편집).
        val ma = object : java.awt.event.MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) {
                // Any inline edit is ended and focus taken by the stage before the hit test, so
                // the stage's own key bindings apply.
                endInline(); st.requestFocusInWindow()

                // Handles are tested before objects, so a handle on top of an object wins.
                val h = handleAt(e.x, e.y)

                val (x, y) = toPt(e.x, e.y)
                // A right click on a handle skips the resize and falls through to the object and
                // menu logic below.
                if (h >= 0 && selected != null && !SwingUtilities.isRightMouseButton(e)) {
                    if (!editable()) return
                    dragMode = 2; dragHandle = h; lastPx = x; lastPy = y; dragStarted = false; return
                }

                val hit = objectAt(e.x, e.y)
                dragMode = 0

                // Shift/⌃ 클릭이나 ⌘ 클릭은 선택에 더하거나 뺀다.
                val toggle = e.isShiftDown || e.isControlDown
                        || (e.modifiersEx and java.awt.event.InputEvent.META_DOWN_MASK) != 0
                                   && SwingUtilities.isLeftMouseButton(e)

                // 다중 선택 — 그룹이면 멤버 전체를 함께 더하거나 뺀다.
                if (toggle && hit != null) {
                    // A group is toggled as a unit: with 2 of 3 members selected the missing one
                    // is added; with all 3 selected all are removed.
                    val grp = members(hit); val whole = grp.all { sel.contains(it) }
                    if (whole) sel.removeAll(grp.toSet())
                    else for (g in grp) if (!sel.contains(g)) sel.add(g)
                    selCell = null; onSelection?.invoke(); hitLayer.repaint(); return
                }
                if (hit == null) {
                    // A plain click on empty space clears the selection; with a toggle key held
                    // the selection is kept and the band adds to it.
                    if (!toggle) { selImg = null; lastArea = -1; syncBar() }
                    if (!SwingUtilities.isRightMouseButton(e)) { dragMode = 3; bandX = e.x; bandY = e.y; band = null }
                    hitLayer.repaint(); st.repaint(); return
                }
                // The edit is deferred only for a plain single click, so a double click or toggle
                // never queues one.
                pendingEdit = if (hit is PBox && sel.contains(hit) && !toggle && e.clickCount == 1) hit to (x to y) else null
                // Clicking a member of the current multi-selection keeps the whole set, so all of
                // it can be dragged together.
                if (!sel.contains(hit)) selImg = hit // 묶음 안에서는 선택을 유지한다
                if (hit is STable && !multi) selCell = cellAt(hit, x, y)
                if (e.clickCount == 2 && !SwingUtilities.isRightMouseButton(e)) {
                    editObject(hit, x, y); return
                }
                // 오른쪽 클릭은 끌기로 넘기지 않고 바로 메뉴를 띄운다.
                if (SwingUtilities.isRightMouseButton(e)) { contextMenu(e); hitLayer.repaint(); return }
                // When not editable the object is still selected, but no drag is armed.
                if (!editable()) return
                dragMode = 1; lastPx = x; lastPy = y; dragStarted = false
                onSelection?.invoke(); hitLayer.repaint(); st.repaint()

            }
            override fun mouseDragged(e: java.awt.event.MouseEvent) {
                if (dragMode == 3) {
                    band = java.awt.geom.Rectangle2D.Float(
                        minOf(bandX, e.x).toFloat(), minOf(bandY, e.y).toFloat(),
                        kotlin.math.abs(e.x - bandX).toFloat(), kotlin.math.abs(e.y - bandY).toFloat()
                    )
                    hitLayer.repaint(); return
                }
                val imgs = selection
                if (imgs.isEmpty() || dragMode == 0) return
                val (x, y) = toPt(e.x, e.y)
                val dx = x - lastPx; val dy = y - lastPy
                if (!dragStarted) {
                    // Until |dx|+|dy| reaches 1.5 / stage.sc nothing moves and lastPx is not
                    // updated, so small jitters add up from the press point; with sc = 2 the sum
                    // must reach 0.75.
                    if (kotlin.math.abs(dx) + kotlin.math.abs(dy) < 1.5f / stage.sc) return
                    // One undo entry per drag, taken before the first change; a plain click adds
                    // none.
                    checkpoint(); dragStarted = true
                }
                // Every selected object gets the same delta, so relative positions stay fixed.
                if (dragMode == 1) for (im in imgs) {
                    im.x += dx; im.y += dy

                } else if (imgs.size == 1) {
                    // Shift held or keepRatio set on the box forces proportional resizing.
                    resize(imgs[0], dragHandle, dx, dy, e.isShiftDown || imgs[0].keepRatio)

                } else {
                    resizeMany(imgs, dragHandle, dx, dy, e.isShiftDown)
                }
                // PBox sizes feed the stage layout, so the stage is laid out again while they
                // change.
                if (imgs.any { it is PBox }) { stage.doLayout(); stage.repaint() }
                lastPx = x; lastPy = y; hitLayer.repaint(); list.repaint()
            }
            override fun mouseReleased(e: java.awt.event.MouseEvent) {
                if (dragMode == 3) {
                    band?.let { b ->
                        if (b.width > 3 || b.height > 3) {
                            val (x0, y0) = toPt(b.x.toInt(), b.y.toInt())
                            val (x1, y1) = toPt((b.x + b.width).toInt(), (b.y + b.height).toInt())
                            val area = java.awt.geom.Rectangle2D.Float(x0, y0, x1 - x0, y1 - y0)
                            // Boxes touching the band are picked, not only ones inside it, and
                            // each brings its whole group.
                            for (o in current.boxes().filter { area.intersects(it.bounds()) })
                                for (g in members(o)) if (!sel.contains(g)) sel.add(g)
                            selCell = null; onSelection?.invoke()
                        }
                    }
                    band = null; dragMode = 0; hitLayer.repaint(); return
                }

                val pe = pendingEdit; pendingEdit = null

                // A press on a selected PBox that never became a drag opens the editor at the
                // original press point.
                if (dragMode == 1 && !dragStarted && pe != null) { dragMode = 0; editObject(pe.first, pe.second.first, pe.second.second); return }

                // touched() runs only when an object actually moved or resized.
                if (dragMode != 0 && dragStarted) touched()
                dragMode = 0; dragStarted = false

            }
            override fun mouseMoved(e: java.awt.event.MouseEvent) {
                val h = handleAt(e.x, e.y)
                // Opposite handles share a cursor; handles 0 and 4, for example, both get the
                // diagonal NW cursor.
                val c = when (h) {
                    0, 4 -> java.awt.Cursor.NW_RESIZE_CURSOR
                    1, 5 -> java.awt.Cursor.N_RESIZE_CURSOR
                    2, 6 -> java.awt.Cursor.NE_RESIZE_CURSOR
                    3, 7 -> java.awt.Cursor.E_RESIZE_CURSOR

                    else -> if (objectAt(e.x, e.y) != null) java.awt.Cursor.MOVE_CURSOR
                            else java.awt.Cursor.DEFAULT_CURSOR

                }
                hitLayer.cursor = java.awt.Cursor.getPredefinedCursor(c)
                st.cursor = java.awt.Cursor.getPredefinedCursor(c)
            }
        }
        // The same adapter goes on the hit layer and the stage, so the drag state is shared
        // whichever component gets the event.
        hitLayer.addMouseListener(ma); hitLayer.addMouseMotionListener(ma)
        st.addMouseListener(ma); st.addMouseMotionListener(ma)
        // 선택 개체 단축키.
        val im = st.getInputMap(javax.swing.JComponent.WHEN_FOCUSED)
        val am = st.actionMap
        val m2 = java.awt.Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        fun key(ks: KeyStroke, name: String, f: () -> Unit) {
            im.put(ks, name)
            am.put(name, object : javax.swing.AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent) = f() })
        }
        key(KeyStroke.getKeyStroke(127, 0), "delObj") { deleteImage() }
        // Both bindings delete the selected objects.
        key(KeyStroke.getKeyStroke(8, 0), "delObj2") { deleteImage() }
        key(KeyStroke.getKeyStroke(27, 0), "deselect") { selImg = null; hitLayer.repaint() }
        key(KeyStroke.getKeyStroke(67, m2), "copyObj") { copyObj() }
        key(KeyStroke.getKeyStroke(88, m2), "cutObj") { cutObj() }
        key(KeyStroke.getKeyStroke(86, m2), "pasteObj") { pasteObj() }
        key(KeyStroke.getKeyStroke(68, m2), "dupObj") { duplicateObj() }
        key(KeyStroke.getKeyStroke(65, m2), "selAll") { selectAll() }
        key(KeyStroke.getKeyStroke(71, m2), "grp") { groupObjs() }
        key(KeyStroke.getKeyStroke(71, m2 or java.awt.event.InputEvent.SHIFT_DOWN_MASK), "ungrp") { ungroupObjs() }
        // Editing from the keyboard passes a point just inside the box's top-left corner, as if it
        // had been clicked there.
        key(KeyStroke.getKeyStroke(10, 0), "editObj") { selected?.let { editObject(it, it.x + 1, it.y + 1) } }
        key(KeyStroke.getKeyStroke(113, 0), "editObj2") { selected?.let { editObject(it, it.x + 1, it.y + 1) } }
        // 방향키(←, →, ↑, ↓)로 조금씩, Shift와 함께면 10배로 옮긴다.
        for ((k, d) in listOf(37 to (-1 to 0), 39 to (1 to 0), 38 to (0 to -1), 40 to (0 to 1))) {
            key(KeyStroke.getKeyStroke(k, 0), "nudge$k") { nudge(d.first.toFloat(), d.second.toFloat()) }
            key(KeyStroke.getKeyStroke(k, java.awt.event.InputEvent.SHIFT_DOWN_MASK), "nudgeBig$k") { nudge(d.first * 10f, d.second * 10f) }
        }
        // 편집이 끝나면 무대로 포커스를 되돌린다(입력칸에서 입력칸으로 넘어갈 때는 건드리지 않는다).
        val fl = object : java.awt.event.FocusAdapter() {
            override fun focusLost(e: java.awt.event.FocusEvent) {
                val other = e.oppositeComponent
                // With a null opposite component the safe call gives null, which is not false, so
                // focus stays where it went.
                if (other !is javax.swing.text.JTextComponent
                    && other?.javaClass?.name?.contains("moa.desktop") == false) st.requestFocusInWindow()
            }
        }
        titleArea.addFocusListener(fl); bodyArea.addFocusListener(fl)

        // 글 칸에서 Esc를 누르면 무대로 돌아간다.
        for ((a, w) in listOf(titleArea to 0, bodyArea to 1)) {
            a.inputMap.put(KeyStroke.getKeyStroke(27, 0), "selBox")
            a.actionMap.put("selBox", object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) {
                    lastArea = w; st.requestFocusInWindow(); hitLayer.repaint()
                }
            })
        }
        // Body text changes lay the stage out again so the area's size follows its content. The
        // layout restyles the pane, which a document may not do while it notifies, so it runs later.
        bodyArea.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { SwingUtilities.invokeLater { st.doLayout(); st.repaint() } }
            override fun removeUpdate(e: DocumentEvent) { SwingUtilities.invokeLater { st.doLayout(); st.repaint() } }
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    /** The style keys already baked into each pane, so we restyle a pane only when its look changes. */
    private val styleKeys = HashMap<JTextPane, String>()
    /**
     * Last text area left with Esc: -1 for none, 0 for title, 1 for body.
     */
    internal var lastArea = -1
    /**
     * These callbacks are null-checked with ?.invoke, so a menu item does nothing while its
     * callback is unset.
     */
    var onNew: (() -> Unit)? = null
    var onOpen: (() -> Unit)? = null
    var onSaveAs: (() -> Unit)? = null
    /**
     * Only print() stores a new value here; exportPdfDialog reads it as the initial choice but
     * leaves it unchanged.
     */
    private var printMode = PrintMode.FULL
    // Shows a short note in the status line.
    var onMessage: ((String) -> Unit)? = null

    // 빠른 실행 막대 — 처음 쓸 때 만든다.
    private val quick by lazy { QuickBar() }
    /**
     * Stays false until the quick bar has been added to root.
     */
    private var quickReady = false

    private val root = JPanel(BorderLayout())
    /**
     * CardLayout shows one child at a time, so only one center view is visible.
     */
    private val centerCards = JPanel(java.awt.CardLayout())
    /** 슬라이드 정렬 모드 — CardLayout으로 정렬 화면 ↔ 일반 편집기 전환 */
    var sorterMode = false
        private set
    private val sorterModel = DefaultListModel<Int>()
    /**
     * HORIZONTAL_WRAP with visibleRowCount -1 lets the sorter fill its width with as many cells
     * per row as fit.
     */
    private val sorter: JList<Int> = JList(sorterModel).apply {
        layoutOrientation = JList.HORIZONTAL_WRAP; visibleRowCount = -1
        fixedCellWidth = 260; fixedCellHeight = 170
        background = Moa.canvas; border = EmptyBorder(16, 16, 16, 16)
        cellRenderer = ListCellRenderer<Int> { _, v, _, s, _ -> Thumb(v, s, true) }
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                val i = locationToIndex(e.point)
                // Leaves the sorter before selecting, so the chosen slide shows on the normal card
                // and the stage gets focus.
                if (i >= 0) { setSorter(false); select(i); syncBar(); stage.requestFocusInWindow() }
            }
        })
    }

    init {
        val left = JPanel(BorderLayout()).apply {
            background = Moa.app
            border = BorderFactory.createMatteBorder(0, 0, 0, 1, Moa.line)
            preferredSize = Dimension(214, 10)
            add(JScrollPane(list).apply { border = null; ThinScrollBarUI.apply(this) }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.CENTER, 4, 6)).apply {
                isOpaque = false
                add(MButton("새 슬라이드", Ico(Ico.K.PLUS, 14), BtnStyle.SECONDARY) { addSlide() })
                add(MButton(null, Ico(Ico.K.CLOSE, 14), BtnStyle.ICON, "슬라이드 지우기") { deleteSlide() }.apply {
                    preferredSize = Dimension(30, 30)
                })
            }, BorderLayout.SOUTH)
        }

        val normal = JPanel(BorderLayout()).apply {
            add(stage, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                background = Color.WHITE; border = BorderFactory.createMatteBorder(1, 0, 0, 0, Moa.line)
                add(label("  발표자 메모", 11.5f, false, Moa.inkFaint).apply { border = EmptyBorder(6, 6, 0, 0) }, BorderLayout.NORTH)
                add(notes, BorderLayout.CENTER)
                preferredSize = Dimension(10, 92)
            }, BorderLayout.SOUTH)
        }
        // The two centre cards are registered under the names "normal" and "sorter".
        centerCards.add(normal, "normal")
        centerCards.add(JScrollPane(sorter).apply { border = null }, "sorter")
        root.add(left, BorderLayout.WEST)
        root.add(centerCards, BorderLayout.CENTER)
        root.add(quick, BorderLayout.NORTH)   // 빠른 서식 막대
        quickReady = true
        // Runs after every panel and the quick bar are in place, then opens the first slide.
        rebuild(); select(0)

        val sc = java.awt.Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        // 문서 단축키 — 창 안 어디에 포커스가 있어도 이 문서에 걸린다.
        fun k(ks: KeyStroke, name: String, f: () -> Unit) {
            // Bound on root for the whole focused window, unlike the stage bindings, so they work
            // from the text areas and the list too.
            root.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, name)
            root.actionMap.put(name, object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = f() })
        }
        k(javax.swing.KeyStroke.getKeyStroke(77, sc), "newSlide") { addSlide() }
        k(javax.swing.KeyStroke.getKeyStroke(90, sc), "undo") { undo() }
        k(javax.swing.KeyStroke.getKeyStroke(89, sc), "redo") { redo() }
        k(javax.swing.KeyStroke.getKeyStroke(83, sc), "save") { onSave?.invoke() }
        // F5 starts the show at the first slide; Shift+F5 starts it at the current one.
        k(javax.swing.KeyStroke.getKeyStroke("F5"), "show") { slideShow(0) }
        k(javax.swing.KeyStroke.getKeyStroke(80, sc), "print") { print() }
        k(javax.swing.KeyStroke.getKeyStroke(66, sc), "fmtB") { fmtBold() }
        k(javax.swing.KeyStroke.getKeyStroke(73, sc), "fmtI") { fmtItalic() }
        k(javax.swing.KeyStroke.getKeyStroke(85, sc), "fmtU") { fmtUnderline() }
        k(javax.swing.KeyStroke.getKeyStroke(93, sc), "grow") { fmtGrow(1f) }     // ⌘] ▲
        k(javax.swing.KeyStroke.getKeyStroke(91, sc), "shrink") { fmtGrow(-1f) }  // ⌘[ ▼
        k(javax.swing.KeyStroke.getKeyStroke("shift F5"), "showCur") { slideShow(index) }

        // 슬라이드 목록에서 Delete로 지울 수 있게 한다.
        list.inputMap.put(javax.swing.KeyStroke.getKeyStroke("DELETE"), "del")
        list.actionMap.put("del", object : javax.swing.AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) = deleteSlide()
        })
    }

    private var lastTyping = 0L
    /**
     * Per-user preferences node at the path moa/slides.
     */
    private val themePrefs = java.util.prefs.Preferences.userRoot().node("moa/slides")

    /*
     * Tracks editing state for one Deck: which slide or the master is shown, the selected boxes, the
     * open inline text editor, and the mapping between slide coordinates and stage pixels. The mapping
     * uses the stage's origin (ox, oy) and scale sc. Hit tests turn a stage point into slide
     * coordinates, look for slide objects first, and only then look at the title and body
     * placeholders. The selection is kept in sel and always read back through selection, which filters
     * the current slide's boxes.
     */
    /**
     * In master mode this ignores index; otherwise index must lie within deck.slides.
     */
    val current: Slide get() = if (masterMode) deck.master else deck.slides[index]

    private fun snap() = Snap(deck.slides.map { it.copy() }, deck.master.copy(), index)

    /**
     * Only body panes bind Tab and Shift+Tab, which change the indent level by +1 or -1; title
     * panes keep the default Tab behaviour.
     */
    private fun area(title: Boolean) = javax.swing.JTextPane().apply {
        isOpaque = false
        border = null
        margin = java.awt.Insets(0, 0, 0, 0)
        focusTraversalKeysEnabled = false   // Ctrl+Tab reaches the window's next-tab key
        if (!title) {
            val nest = "moaLvlDown"
            val lift = "moaLvlUp"
            inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0), nest)
            actionMap.put(nest, IndentLineAction(this))
            inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, java.awt.event.InputEvent.SHIFT_DOWN_MASK), lift)
            actionMap.put(lift, OutdentLineAction(this))
        }
        document.addDocumentListener(object : javax.swing.event.DocumentListener {
            // Each insert or remove copies the whole pane text into the current slide's title or
            // body, with checkpoint(true) called first; nothing is written while syncing is true
            // or editable() is false.
            private fun commitText() { if (syncing) return; if (!editable()) return; if (title) { checkpoint(true); current.title = text; touched() } else { checkpoint(true); current.body = text; touched() } }
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) { commitText() }
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) { commitText() }
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
        })
    }

    /**
     * Index 0 is the title and 1 is the body; each is included only if the painter gives it a
     * non-zero width, and there are none in master mode.
     */
    private fun placeholders(): List<SBox> = if (masterMode) emptyList() else listOfNotNull(
        PBox(current, 0).takeIf { SlidePainter.titleBox(current).width > 0 },
        PBox(current, 1).takeIf { SlidePainter.bodyBox(current).width > 0 },
    )

    /**
     * The order follows placeholders and then boxes(), not the order of insertion into sel, so
     * selected is the first match in that order.
     */
    val selection: List<SBox> get() = (placeholders() + current.boxes()).filter { it in sel }

    private fun members(b: SBox) =
        if (b.group.isEmpty()) listOf(b) else current.boxes().filter { it.group == b.group }

    // selecting one object selects its whole group
    internal var selImg: SBox?
        get() = selected
        set(v) {
            // lastArea is set to -1 only when something is selected; clearing leaves it unchanged.
            sel.clear(); if (v != null) { sel += members(v); lastArea = -1 }
            // A cell choice survives only while exactly one table stays selected.
            if (selectedTable == null) selCell = null
            onSelection?.invoke(); syncBar()
        }

    val selected: SBox? get() = selection.firstOrNull()
    val multi: Boolean get() = selection.size > 1
    /**
     * A filled shape is preferred; a line is returned only if no other shape is selected.
     */
    val selectedShape: SShape? get() = selection.firstOrNull { it is SShape && it.kind != SShape.Kind.LINE } as? SShape ?: selection.firstOrNull { it is SShape } as? SShape
    val selectedTable: STable? get() = selection.singleOrNull() as? STable
    // the single selected image, if it carries chart data
    val selectedChart: SImg? get() = (selection.singleOrNull() as? SImg)?.takeIf { it.chart.isNotEmpty() }
    // selected shapes
    private val selShapes: List<SShape> get() = selection.filterIsInstance<SShape>()

    private fun selBounds(): Rectangle2D.Float? {
        val l = selection; if (l.isEmpty()) return null
        // The union starts from the first box's bounds, so an empty rectangle at 0,0 never widens
        // the result.
        val r = Rectangle2D.Float(); r.setRect(l.first().bounds()); l.drop(1).forEach { r.add(it.bounds()) }; return r
    }

    // ---- inline slide text editing ----
    internal fun endInline(commit: Boolean = true) {
        val ed = inlineEditor ?: return
        // The fields are cleared before the commit runs, so a nested endInline call stops at the
        // null check.
        val c = inlineCommit; inlineEditor = null; inlineCommit = null
        SlidePainter.editing = null
        if (commit) c?.invoke()
        stage.remove(ed); stage.revalidate(); stage.repaint(); list.repaint()
    }

    // slide coordinates -> stage coordinates
    private fun toScreen(bb: Rectangle2D.Float): Rectangle2D.Float {
        val st = stage
        // With ox=20 and sc=0.5, slide x=100 maps to stage x=70.
        return Rectangle2D.Float(st.ox + bb.x * st.sc, st.oy + bb.y * st.sc, bb.width * st.sc, bb.height * st.sc)
    }

    private fun screenRect(b: SBox): Rectangle2D.Float = toScreen(b.bounds())

    // corner and edge-midpoint handles, clockwise from the top-left corner
    private fun handlesOf(r: Rectangle2D.Float): List<Point2D.Float> {
        val x0 = r.x
        val y0 = r.y
        val x1 = r.x + r.width
        val y1 = r.y + r.height
        val mx = (x0 + x1) / 2
        val my = (y0 + y1) / 2
        // Indices 0 to 7 run top-left, top-middle, top-right, right-middle, bottom-right,
        // bottom-middle, bottom-left, left-middle.
        return listOf(x0 to y0, mx to y0, x1 to y0, x1 to my, x1 to y1, mx to y1, x0 to y1, x0 to my)
            .map { Point2D.Float(it.first, it.second) }
    }

    // index of the selection handle at a stage point, or -1
    private fun handleAt(x: Int, y: Int): Int {
        val ub = selBounds() ?: return -1
        // The 7-pixel tolerance is in stage pixels, so it stays the same at any zoom; a handle at
        // (70,40) is hit by a click at (76,35).
        return handlesOf(toScreen(ub)).indexOfFirst { abs(it.x - x) <= 7f && abs(it.y - y) <= 7f }
    }

    // stage point -> slide coordinates
    private fun toPt(x: Int, y: Int): Pair<Float, Float> =
        Pair((x - stage.ox) / stage.sc, (y - stage.oy) / stage.sc)

    private fun objectAt(x: Int, y: Int): SBox? {
        val (px, py) = toPt(x, y)
        // The last match in boxes() wins; lines count as hit within 6 stage pixels of the segment,
        // which is 6/sc in slide units.
        current.boxes().lastOrNull {
            if (it is SShape && it.kind == SShape.Kind.LINE)
                java.awt.geom.Line2D.ptSegDist(it.x.toDouble(), it.y.toDouble(), (it.x + it.w).toDouble(), (it.y + it.h).toDouble(), px.toDouble(), py.toDouble()) < 6 / stage.sc
            else it.bounds().contains(px.toDouble(), py.toDouble())
        }?.let { return it }
        for (p in placeholders().reversed()) {
            val r = screenRect(p)
            // The zone reaches 9 px outside the placeholder. A selected placeholder is hit
            // anywhere in that zone. An unselected one is hit only in the band reaching 3 px
            // inside its edge, so with r.x=100 a click at x=95 hits and one at x=150 does not.
            if (java.awt.geom.Rectangle2D.Float(r.x - 9, r.y - 9, r.width + 18, r.height + 18).contains(x.toDouble(), y.toDouble())) {
                if (p in sel) return p
                if (!java.awt.geom.Rectangle2D.Float(r.x + 3, r.y + 3, r.width - 6, r.height - 6).contains(x.toDouble(), y.toDouble())) return p
            }
        }
        // This is reached when neither an object nor a placeholder edge is under the point.
        return null
    }

    /*
     * Slide editor view over a deck that is mutated in place, with a selection of boxes on the current
     * slide, undo and redo snapshot stacks, and title and body text panes. Geometry commands (resize,
     * resizeMany, nudge) write box coordinates directly. Format commands all go through fmt, which
     * takes its targets from fmtTargets, checkpoints, applies a style lambda to placeholders and a
     * shape lambda to shapes, then clears the styleKeys cache so styleArea restyles the panes on the
     * next render. styleArea sets syncing while it rewrites pane attributes. The print helpers count
     * pages over the slides that would be printed.
     */
    /**
     * Moves the edge(s) of [b] grabbed by handle [h] by (dx, dy).
     * Handles: 0 top-left, 1 top, 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6 bottom-left, 7 left.
     * With [ratio], corner drags keep the box's aspect ratio.
     */
    private fun resize(b: SBox, h: Int, dx: Float, dy: Float, ratio: Boolean) {
        // Lines may reach a negative width or height (down to -2000), so dragging one end past the
        // other flips the line; other boxes stop at 12×10.
        val minW = if (b is SShape && b.kind == SShape.Kind.LINE) -2000f else 12f
        val minH = if (b is SShape && b.kind == SShape.Kind.LINE) -2000f else 10f
        // Aspect ratio is taken before the drag; a 200×100 box gives 0.5.
        val r0 = if (b.w == 0f) 1f else b.h / b.w
        var nx = b.x
        var ny = b.y
        var nw = b.w
        var nh = b.h
        // Left-side handles move x and shrink the width by the same dx, so the right edge stays
        // fixed: x=100, w=200, dx=30 gives x=130, w=170.
        if (h in listOf(0, 6, 7)) { nx += dx; nw -= dx }
        if (h in listOf(2, 3, 4)) nw += dx
        if (h in listOf(0, 1, 2)) { ny += dy; nh -= dy }
        if (h in listOf(4, 5, 6)) nh += dy
        // Height is derived from the new width; for top corners y shifts by the height change so
        // the bottom edge stays put. Example: r0=0.5, handle 0, dx=-40, dy=0 gives nw=240 and
        // nh2=120, so ny moves up by 20.
        if (ratio && h in listOf(0, 2, 4, 6)) {
            val nh2 = nw * r0
            if (h in listOf(0, 2)) ny += nh - nh2
            nh = nh2
        }
        // Clamping keeps the opposite edge fixed: for left-side handles nx+nw is preserved while
        // the width is forced up to the minimum.
        if (nw < minW) {
            if (h in listOf(0, 6, 7)) nx -= minW - nw
            nw = minW
        }
        if (nh < minH) {
            if (h in listOf(0, 1, 2)) ny -= minH - nh
            nh = minH
        }
        b.x = nx
        b.y = ny
        b.w = nw
        b.h = nh
    }

    /** Resizes the selection's bounding box by handle [h] and scales every box in [l] with it. */
    private fun resizeMany(l: List<SBox>, h: Int, dx: Float, dy: Float, ratio: Boolean) {
        // With no selection bounds there is nothing to scale.
        val u = selBounds() ?: return
        var nx = u.x
        var ny = u.y
        var nw = u.width
        var nh = u.height
        if (h in listOf(0, 6, 7)) { nx += dx; nw -= dx }
        if (h in listOf(2, 3, 4)) nw += dx
        if (h in listOf(0, 1, 2)) { ny += dy; nh -= dy }
        if (h in listOf(4, 5, 6)) nh += dy
        if (ratio && h in listOf(0, 2, 4, 6)) {
            // The old width is floored at 1 so a zero-width union cannot divide by zero.
            val nh2 = nw * u.height / u.width.coerceAtLeast(1f)
            if (h in listOf(0, 2)) ny += nh - nh2
            nh = nh2
        }
        // Unlike resize, a drag that would make the union smaller than 12×10 is ignored entirely
        // rather than clamped.
        if (nw < 12f || nh < 10f) return
        // Each box keeps its relative position: if the union grows from 100 to 150 wide, sx=1.5
        // and a box 20 from the left edge ends up 30 from it.
        val sx = nw / u.width.coerceAtLeast(0.01f)
        val sy = nh / u.height.coerceAtLeast(0.01f)
        for (b in l) {
            b.x = nx + (b.x - u.x) * sx
            b.y = ny + (b.y - u.y) * sy
            b.w *= sx
            b.h *= sy
            // Font scales by the smaller factor, clamped to 6–120: sx=1.5 and sy=1.2 multiply it
            // by 1.2. If either factor is within 0.001 of 1, the font is unchanged.
            if (b is SShape) {
                // Text only scales when both dimensions change.
                b.fontSize = (b.fontSize * min(sx, sy).let { if (!(abs(sx - 1) < 0.001) && !(abs(sy - 1) < 0.001)) it else 1f })
                    .coerceIn(6f, 120f)
            }
        }
    }

    private fun nudge(dx: Float, dy: Float) {
        val l = selection
        // Does nothing when the selection is empty or the view is not editable.
        if (l.isEmpty() || !editable()) return
        // Checkpoint is taken before the move so the nudge can be undone.
        checkpoint(true)
        l.forEach {
            it.x += dx
            it.y += dy
        }
        touched()
    }

    /** Select every element on the current slide. */
    fun selectAll() {
        // Inline editing is ended before the selection is replaced with every box on the current
        // slide.
        endInline(); sel.clear(); sel.addAll(current.boxes())
        selCell = null; onSelection?.invoke(); hitLayer.repaint()
    }

    /** Table cell (row,col) under (x,y) — rows/columns sized to the table rect. */
    private fun cellAt(t: STable, x: Float, y: Float): Pair<Int, Int>? {
        // Zero rows or columns return null before any division by the cell size.
        if (t.rows == 0 || t.cols == 0) return null
        // Cell size is the table size divided evenly: a table at x=100 with w=300 and 3 columns
        // maps x=250 to (150/100).toInt() = column 1.
        val col = ((x - t.x) / (t.w / t.cols)).toInt()
        val row = ((y - t.y) / (t.h / t.rows)).toInt()
        return if (row in 0 until t.rows && col in 0 until t.cols) row to col else null
    }

    /** Style a pane from [l] at [sc]× size — gated by a key so we don't re-set attrs every render. */
    private fun styleArea(a: JTextPane, l: Look, sc: Float) {
        // The key combines the look's string form, the scale and the current slide's identity, so
        // switching slides or zoom forces a restyle even when the look is equal.
        val key = "$l|$sc|${System.identityHashCode(current)}"
        if (styleKeys[a] == key) return; styleKeys[a] = key
        val f = SlidePainter.fontOf(l.font, l.size * sc, l.bold, l.italic)
        val set = SimpleAttributeSet()
        StyleConstants.setFontFamily(set, f.family); StyleConstants.setFontSize(set, f.size2D.roundToInt().coerceAtLeast(1))
        StyleConstants.setBold(set, l.bold); StyleConstants.setItalic(set, l.italic)
        StyleConstants.setUnderline(set, l.underline); StyleConstants.setStrikeThrough(set, l.strike)
        // Only the low 24 RGB bits are used, so any alpha in the look's colour is dropped.
        StyleConstants.setForeground(set, Color(l.color and 0xFFFFFF))
        // Look alignment 1 maps to centre and 2 to right; any other value maps to left.
        StyleConstants.setAlignment(set, when (l.align) { 1 -> 1; 2 -> 2; else -> 0 })
        StyleConstants.setLineSpacing(set, .05f)
        val doc = a.styledDocument
        // The previous flag is restored in finally, so a nested call or an exception cannot leave
        // syncing in the wrong state.
        val was = syncing
        syncing = true
        try {
            // Length+1 also covers the document's final paragraph end, and replace=true discards
            // attributes set earlier.
            doc.setParagraphAttributes(0, doc.length + 1, set, true)
            doc.setCharacterAttributes(0, doc.length + 1, set, true)
            // Input attributes are reset so newly typed text gets the same style as the restyled
            // content.
            a.inputAttributes.removeAttributes(a.inputAttributes); a.inputAttributes.addAttributes(set)
        } finally { syncing = was }
    }

    /**
     * Placeholder indexes and non-line shapes a format command applies to;
     * falls back to the last focused text area when nothing is selected.
     */
    private fun fmtTargets(): Pair<List<Int>, List<SShape>> {
        val ph = selection.filterIsInstance<PBox>().map { it.which }
        val sh = selShapes.filter { it.kind != SShape.Kind.LINE }
        // The last focused pane is a fallback only outside master mode and only when nothing
        // formattable is selected.
        if (ph.isEmpty() && sh.isEmpty() && lastArea >= 0 && !masterMode) return listOf(lastArea) to emptyList()
        return ph to sh
    }

    /** Placeholder 0 is the title, any other the body. */
    private fun styleOf(w: Int) = if (w == 0) current.titleStyle else current.bodyStyle
    /**
     * styleOf returns the stored style that gets mutated, while lookOf resolves the effective look
     * from the deck and slide.
     */
    private fun lookOf(w: Int) = if (w == 0) SlidePainter.titleLook(deck, current) else SlidePainter.bodyLook(deck, current)

    /** The look of the first format target, or null if there is none. */
    fun currentLook(): Look? {
        val (ph, sh) = fmtTargets()
        // Placeholders take precedence over shapes when choosing which look to report.
        return ph.firstOrNull()?.let { lookOf(it) } ?: sh.firstOrNull()?.look()
    }

    /** Applies [fp] to each targeted placeholder's style and [fs] to each targeted shape. */
    private fun fmt(fp: (TStyle, Look) -> Unit, fs: (SShape) -> Unit) {
        if (!editable()) return
        val (ph, sh) = fmtTargets()
        if (ph.isEmpty() && sh.isEmpty()) return
        endInline()
        // One checkpoint before all mutations makes the whole command a single undo step.
        checkpoint()
        ph.forEach { w -> fp(styleOf(w), lookOf(w)) }
        sh.forEach { fs(it) }
        styleKeys.clear()
        touched()
        onSelection?.invoke()
        // When the fallback pane was formatted, focus is handed back to it after the current event
        // finishes.
        if (ph.isNotEmpty() && selection.isEmpty()) {
            SwingUtilities.invokeLater { (if (ph[0] == 0) titleArea else bodyArea).requestFocusInWindow() }
        }
    }

    fun fmtFont(n: String?) { fmt({ s, l -> fmtFontStyle(n, s, l) }, { fmtFontShape(n, it) }) }
    fun fmtSize(v: Float) { fmt({ s, l -> fmtSizeStyle(v, s, l) }, { fmtSizeShape(v, it) }) }
    fun fmtGrow(d: Float) { fmt({ s, l -> fmtGrowStyle(d, s, l) }, { fmtGrowShape(d, it) }) }
    /**
     * The toggle follows the first target's look: if it is already bold, every target is set to
     * not bold.
     */
    fun fmtBold() { val on = !(currentLook()?.bold ?: false); fmt({ s, l -> fmtBoldStyle(on, s, l) }, { fmtBoldShape(on, it) }) }
    fun fmtItalic() { val on = !(currentLook()?.italic ?: false); fmt({ s, l -> fmtItalicStyle(on, s, l) }, { fmtItalicShape(on, it) }) }
    fun fmtUnderline() { val on = !(currentLook()?.underline ?: false); fmt({ s, l -> fmtUnderlineStyle(on, s, l) }, { fmtUnderlineShape(on, it) }) }
    fun fmtStrike() { val on = !(currentLook()?.strike ?: false); fmt({ s, l -> fmtStrikeStyle(on, s, l) }, { fmtStrikeShape(on, it) }) }
    fun fmtShadow() { val on = !(currentLook()?.shadow ?: false); fmt({ s, l -> fmtShadowStyle(on, s, l) }, { fmtShadowShape(on, it) }) }
    fun fmtColor(c: Color?) { fmt({ s, l -> fmtColorStyle(c, s, l) }, { fmtColorShape(c, it) }) }
    fun fmtAlign(a: Int) { fmt({ s, l -> fmtAlignStyle(a, s, l) }, { fmtAlignShape(a, it) }) }
    fun fmtList(k: Int) { fmt({ s, l -> fmtListStyle(k, s, l) }, { fmtListShape(k, it) }) }
    fun fmtIndent(d: Int) { fmt({ s, l -> fmtIndentStyle(d, s, l) }, { fmtIndentShape(d, it) }) }

    val canFormat: Boolean get() = fmtTargets().let { it.first.isNotEmpty() || it.second.isNotEmpty() }

    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()

    /** Slides to print: hidden ones are skipped, unless every slide is hidden. */
    private fun printSlides(): List<Slide> {
        val v = deck.slides.filter { !it.hidden }
        // If every slide is hidden, all slides are printed instead of none.
        return v.takeIf { it.isNotEmpty() } ?: deck.slides
    }

    /**
     * Ceiling division: 7 slides at 3 per page give (7+2)/3 = 3 pages; an empty deck gives 0.
     */
    fun pageCount(m: PrintMode): Int = (printSlides().size + m.per - 1) / m.per

    /*
     * Draws the deck's slides onto pages in one of several layouts, for printing, PDF export and an
     * on-screen preview. paintPage is the shared renderer: print feeds it printer pages through a
     * Printable, while exportPdf feeds it one white off-screen image per page, encodes each image as
     * JPEG and hands the list to SimplePdf. The layout chosen in the print dialog is stored in
     * printMode, and both the print and PDF dialogs open on that choice. The print, PDF and preview
     * paths each call endInline before drawing.
     */
    /** 페이지당 슬라이드 배치 방식. */
    enum class PrintMode(val label: String, val per: Int, val landscape: Boolean) {
        /**
         * per is how many slides share one page, and drives both pageCount and the grid in
         * paintPage; landscape sets the orientation of the printer page and of the PDF page.
         */
        FULL("슬라이드 1개", 1, true),
        NOTES("슬라이드 + 노트", 1, false),
        H2("2개 (가로)", 2, false),
        V2("2개 (세로)", 2, true),
        H3("3개", 3, false),
        G4("4개", 4, false),
        G6("6개", 6, false),
    }

    /**
     * Draws page number page of layout m into a w×h box whose top-left corner is the graphics
     * origin, using the slides from printSlides(); a page past the last slide draws nothing. Every
     * slide is scaled from a 720×405 base.
     */
    fun paintPage(g: Graphics2D, w: Double, h: Double, page: Int, m: PrintMode) {
        // 슬라이드를 (x, y)에서 maxW×maxH 안에 맞춰 그린다.
        fun slideAt(s: Slide, x: Double, y: Double, maxW: Double, maxH: Double) {
            // The tighter of the two ratios wins, so the 16:9 shape is kept: maxW 360 and maxH 405
            // give sc 0.5 and a 360×202 slide.
            val sc = minOf(maxW / 720.0, maxH / 405.0)
            val sw = (720 * sc).toInt(); val sh = (405 * sc).toInt()
            g.drawImage(SlidePainter.image(deck, s, sw), x.toInt(), y.toInt(), sw, sh, null)
        }

        val shown = printSlides()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        when (m) {
            PrintMode.FULL -> {
                val s = shown.getOrNull(page) ?: return
                // Centres one slide on the page: w 800 and h 600 give sc 1.111, a 800×450 slide,
                // ox 0 and oy 75.
                val sc = minOf(w / 720.0, h / 405.0)
                val ox = (w - Deck.W * sc) / 2; val oy = (h - Deck.H * sc) / 2
                slideAt(s, ox, oy, w, h)
            }
            PrintMode.NOTES -> {
                val s = shown.getOrNull(page) ?: return
                // The slide takes 86% of the width and sits 18 units from the top, leaving the
                // lower part of the page for notes.
                val sw = w * 0.86; val sh = sw * Deck.H / Deck.W
                slideAt(s, (w - sw) / 2, 18.0, sw, sh)
                g.color = Color(0x222222)
                g.font = Moa.ui(11f)
                val fm = g.getFontMetrics()
                var y = 18 + sh + 34
                // Each newline-separated paragraph is wrapped to 86% of the page width; an empty
                // wrap result becomes one blank line, so blank paragraphs still push y down.
                for (para in s.notes.ifBlank { "" }.split("\n")) {
                    for (ln in ShapePaint.wrap(para, (w * 0.86).toFloat()) { fm.stringWidth(it).toFloat() }.ifEmpty { listOf("") }) {
                        // Lines below h − 10 are skipped but y keeps advancing, so long notes are
                        // cut off and never continue on another page.
                        if (y < h - 10) g.drawString(ln, ((w - sw) / 2).toInt(), y.toInt())
                        y += fm.getHeight() * 1.25
                    }
                }
            }
            else -> {
                val per = m.per
                // 2 and 3 per page use one column, while 4 and 6 use two; rows is the ceiling of
                // per / cols. H2 and V2 share the same one-column, two-row grid and differ only in
                // page orientation.
                val cols = when (per) { 2, 3 -> 1; 4, 6 -> 2; else -> 3 }
                val rows = (per + cols - 1) / cols
                val pad = 14.0
                // In the three-per-page layout the cell is the left half of the page. Otherwise, w
                // 500 and h 700 in 4-per-page give cellW (500 − 14) / 2 = 243 and cellH (700 − 14)
                // / 2 = 343.
                val cellW = if (per == 3) w * 0.50 else (w - pad * (cols - 1)) / cols
                val cellH = (h - pad * (rows - 1)) / rows
                for (k in 0 until per) {
                    // Page 1 of the 6-per-page layout shows slides 6 to 11; the loop stops at the
                    // first index past the end, leaving the rest of the page blank.
                    val s = shown.getOrNull(page * per + k) ?: return
                    // 3개 모드: 왼쪽 절반에 슬라이드, 오른쪽에 메모 줄.
                    val cx = (k % cols) * (cellW + pad); val cy = (k / cols) * (cellH + pad)
                    val sc = minOf(cellW / 720.0, cellH / 405.0)
                    val sw = Deck.W * sc; val sh = Deck.H * sc
                    slideAt(s, cx + (cellW - sw) / 2, cy + (cellH - sh) / 2, cellW, cellH)
                    if (per == 3) {
                        // 오른쪽 45%에 메모용 가로줄.
                        g.color = Color(0xC8C8C8)
                        val lx = w * 0.55
                        var ly = cy + 16
                        // Rules are drawn every 20 units, from 16 below the cell top to 4 above
                        // its bottom, running from 55% of the width to the right edge.
                        while (ly < cy + cellH - 4) { g.drawLine(lx.toInt(), ly.toInt(), w.toInt(), ly.toInt()); ly += 20 }
                    }
                }
            }
        }
    }

    fun print() {
        endInline()
        val box = JComboBox(PrintMode.entries.map { it.label }.toTypedArray()).apply { selectedIndex = printMode.ordinal }
        // Cancelling the layout dialog returns before printMode changes.
        if (JOptionPane.showConfirmDialog(root, arrayOf<Any>("인쇄 모양", box), "인쇄", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        printMode = PrintMode.entries[box.selectedIndex]
        val m = printMode
        val job = PrinterJob.getPrinterJob()
        job.jobName = file?.name ?: untitled
        val pf = job.defaultPage()
        pf.orientation = if (m.landscape) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
        // The page total is fixed here once, and the Printable compares against it to end the job.
        val total = pageCount(m)
        job.setPrintable(
            Printable { g, f, i ->
                if (i >= total) Printable.NO_SUCH_PAGE else {
                    val g2 = g as Graphics2D
                    // Moves the origin to the printable area, so paintPage can draw from (0, 0)
                    // within imageableWidth × imageableHeight.
                    g2.translate(f.imageableX, f.imageableY)
                    paintPage(g2, f.imageableWidth, f.imageableHeight, i, m)
                    Printable.PAGE_EXISTS
                }
            },
            pf,
        )
        // Hands the job to PrintUtil together with focus() as the callback.
        PrintUtil.run(job, root) { focus() }
    }

    /** 페이지 모양대로 JPEG로 그려 최소 PDF로 저장. */
    fun exportPdf(out: File, m: PrintMode = printMode) {
        endInline()
        // A4 size in PDF points (1/72 inch), swapped for landscape.
        val pw = if (m.landscape) 841.9 else 595.3; val ph = if (m.landscape) 595.3 else 841.9
        val margin = 24.0
        // Pages are drawn at twice the point size, so a portrait page becomes a 1190×1683 pixel
        // image.
        val renderScale = 2.0
        val pages = ArrayList<Triple<Int, Int, ByteArray>>()
        for (i in 0 until pageCount(m)) {
            val img = BufferedImage((pw * renderScale).toInt(), (ph * renderScale).toInt(), BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            // A TYPE_INT_RGB image starts black, so it is filled white first.
            g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
            g.scale(renderScale, renderScale)
            // The translate comes after the scale, so the 24-unit margin is in points, and
            // paintPage gets pw − 48 by ph − 48.
            g.translate(margin, margin)
            paintPage(g, pw - margin * 2, ph - margin * 2, i, m)
            g.dispose()
            val bo = ByteArrayOutputStream()
            // Uses the first JPEG writer; a new writer is fetched for each page and disposed once
            // that page is written.
            val w = ImageIO.getImageWritersByFormatName("jpg").next()
            ImageIO.createImageOutputStream(bo).use { ios ->
                w.output = ios
                val p = w.defaultWriteParam
                p.compressionMode = ImageWriteParam.MODE_EXPLICIT
                p.compressionQuality = 0.9f
                w.write(null, IIOImage(img, null, null), p)
                w.dispose()
            }
            // Stores the pixel size together with the JPEG bytes; SimplePdf gets the page size in
            // points separately.
            pages += Triple(img.width, img.height, bo.toByteArray())
        }
        out.writeBytes(SimplePdf.write(pages, pw.toFloat(), ph.toFloat()))
    }

    fun exportPdfDialog() {
        val box = JComboBox(PrintMode.entries.map { it.label }.toTypedArray()).apply { selectedIndex = printMode.ordinal }
        if (JOptionPane.showConfirmDialog(root, arrayOf<Any>("PDF 모양", box), "PDF로 저장", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        val m = PrintMode.entries[box.selectedIndex]
        // Offers a name next to the open file, with its extension replaced by .pdf, or
        // untitled.pdf in the Documents folder under the user's home.
        val base = file?.let { File(it.parentFile, it.nameWithoutExtension + ".pdf") } ?: File(File(System.getProperty("user.home"), "Documents"), untitled + ".pdf")
        val fc = MoaChooser(base.parentFile).apply { dialogTitle = "PDF로 저장"; fileFilter = FileNameExtensionFilter("PDF 문서 (*.pdf)", "pdf"); selectedFile = base }
        if (fc.showSaveDialog(root) != JFileChooser.APPROVE_OPTION) return
        val f0 = fc.selectedFile
        // Adds .pdf only when the chosen name lacks it; the check ignores case, so "a.PDF" is kept
        // as it is.
        val f = if (f0.extension.equals("pdf", true)) f0 else File(f0.parentFile, f0.name + ".pdf")
        try {
            exportPdf(f, m)
            onMessage?.invoke("${f.name}(으)로 PDF를 만들었습니다")
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(root, e.message ?: "PDF를 만들지 못했습니다", "PDF로 저장", JOptionPane.WARNING_MESSAGE)
        }
    }

    /** 보이는 슬라이드의 인쇄 미리 보기 — 슬라이드마다 한 장씩. */
    fun printPreview() {
        endInline()
        // Hidden slides are left out, unless every slide is hidden, in which case all slides are
        // shown.
        val shown = deck.slides.filter { !it.hidden }.ifEmpty { deck.slides }
        val pages = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Moa.canvas
            border = EmptyBorder(16, 16, 16, 16)
        }
        shown.forEachIndexed { i, s ->
            val img = SlidePainter.image(deck, s, 640)
            pages.add(JLabel(ImageIcon(img)).apply {
                alignmentX = 0.5f
                border = BorderFactory.createCompoundBorder(EmptyBorder(0, 0, 14, 0), BorderFactory.createLineBorder(Moa.line))
            })
            if (i == 0) pages.add(Box.createVerticalStrut(2))
        }
        // The dialog is application-modal, so this call blocks until it is closed; the page count
        // in its title equals the number of slides shown.
        val dlg = JDialog(SwingUtilities.getWindowAncestor(root), "인쇄 미리 보기 — ${shown.size}쪽", Dialog.ModalityType.APPLICATION_MODAL).apply {
            contentPane = JPanel(BorderLayout()).apply {
                add(JScrollPane(pages).apply { border = null; verticalScrollBar.unitIncrement = 24 }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 8)).apply {
                    add(MButton("닫기", null, BtnStyle.SECONDARY) { dispose() })
                    // Closes the preview before printing. The qualified call reaches the view's
                    // print rather than a method of the dialog.
                    add(MButton("인쇄…", Ico(Ico.K.PRINT, 16, Color.WHITE), BtnStyle.PRIMARY) { dispose(); this@SlideView.print() })
                }, BorderLayout.SOUTH)
            }
            setSize(740, 640); setLocationRelativeTo(root)
        }
        dlg.isVisible = true
    }

    /** 빠른 실행 막대가 만들어진 뒤에만 그 상태를 맞춘다. */
    internal fun syncBar() { if (quickReady) quick.sync() }

    override val component: JComponent get() = root

    // 편집할 수 없으면 잠김 알림을 부르고 false를 돌려준다.
    private fun editable(): Boolean {
        // Returns true without side effects when editing is allowed.
        if (canEdit()) return true
        onLocked?.invoke()
        return false
    }

    /*
     * Implements a slide-deck editor view that edits a shared Deck through a slide list, a sorter
     * grid, title and body text panes, and a notes area. Every mutating action follows the same order:
     * check editable(), push an undo snapshot with checkpoint(), change the deck, then rebuild the
     * list models if slides moved, call select() to refresh the widgets, and call touched() to repaint
     * and raise the dirty flag. Undo and redo trade Snap objects between two bounded stacks. Theme
     * colours are kept in user Preferences as a string that savedThemes, saveUserTheme and
     * deleteUserTheme parse and rewrite.
     */
    /** 타이핑 중 연속 입력은 1.2초 안이면 한 단계로 묶는다 */
    private fun checkpoint(typing: Boolean = false) {
        // Example: typing pushes a snapshot at t=0, then at t=500 and t=1600 it only updates
        // lastTyping, because each gap is under 1200 ms. A non-typing checkpoint resets lastTyping
        // to 0, so the next typing checkpoint always records a snapshot.
        val now = System.currentTimeMillis()
        if (typing && now - lastTyping < 1200L) { lastTyping = now; return }
        lastTyping = if (typing) now else 0L
        // A new checkpoint clears redo, because redo entries only make sense as the continuation
        // of the undo chain.
        undo.addLast(snap()); if (undo.size > 200) undo.removeFirst(); redo.clear()
    }

    private fun restore(s: Snap) {
        // select() leaves master mode unless keepMaster is true, so the current mode is saved here
        // and passed through.
        val mm = masterMode
        lastTyping = 0L
        deck.slides.clear(); deck.slides.addAll(s.slides); deck.master = s.master
        index = index.coerceIn(0, deck.slides.size - 1)
        selImg = null
        rebuild()
        select(s.index.coerceIn(0, deck.slides.size - 1), mm)
        touched()
    }
    /**
     * The current state goes onto the opposite stack before restoring, so undo and redo can
     * alternate without losing a state.
     */
    fun undo() { endInline(false); val s = undo.removeLastOrNull() ?: return; redo.addLast(snap()); restore(s) }
    fun redo() { endInline(false); val s = redo.removeLastOrNull() ?: return; undo.addLast(snap()); restore(s) }

    /**
     * onDirty fires only on the clean-to-dirty transition, not on every edit.
     */
    private fun touched() { syncBar(); stage.doLayout(); list.repaint(); sorter.repaint(); stage.repaint(); hitLayer.repaint(); if (!dirty) { dirty = true; onDirty?.invoke() }; onStatus?.invoke() }
    fun markSaved() { dirty = false; onDirty?.invoke() }

    private fun rebuild() {
        listModel.clear(); for (i in deck.slides.indices) listModel.addElement(i)
        sorterModel.clear(); for (i in deck.slides.indices) sorterModel.addElement(i)
    }

    fun select(i: Int, keepMaster: Boolean = false) {
        endInline(false)            // 인라인 편집 중이면 마감
        if (masterMode && !keepMaster) { masterMode = false; selImg = null }
        // Compared against the old index before clamping, so reselecting the same slide keeps the
        // image selection and lastArea.
        val changed = i != index
        index = i.coerceIn(0, deck.slides.size - 1)
        if (changed) selImg = null
        if (changed) lastArea = -1
        // Clears styleKeys before the panes get new text.
        styleKeys.clear()
        syncing = true
        titleArea.text = current.title; bodyArea.text = current.body; notes.text = current.notes
        syncing = false
        if (list.selectedIndex != index) list.selectedIndex = index
        if (sorter.selectedIndex != index) sorter.selectedIndex = index
        list.ensureIndexIsVisible(index)
        stage.revalidate()
        stage.doLayout(); stage.repaint()
        onStatus?.invoke(); onSelection?.invoke()
    }

    /** 마스터 슬라이드 편집 전환 */
    fun setMasterMode(on: Boolean) {
        endInline(false)
        // Master editing happens only in the single-slide view, so the sorter is closed first.
        if (on && sorterMode) setSorter(false)   // 마스터는 단일뷰에서만 편집
        selImg = null
        masterMode = on
        // keepMaster stops select() from turning master mode back off.
        select(index, keepMaster = true)
        hitLayer.repaint()
    }

    fun setSorter(on: Boolean) {
        endInline(false)
        sorterMode = on
        (centerCards.layout as CardLayout).show(centerCards, if (on) "sorter" else "normal")
        // When leaving the sorter, select() reloads the editor panes for whatever index the sorter
        // ended on.
        if (!on) select(index)
        onSelection?.invoke()
    }

    // ── 슬라이드 조작 ────────────────────────────────
    fun addSlide(layout: Slide.Layout = Slide.Layout.CONTENT) {
        if (!editable()) return
        checkpoint()
        // Inserts after the current slide, so the new slide becomes index + 1.
        deck.slides.add(index + 1, Slide(layout))
        rebuild(); select(index + 1); touched()
        titleArea.requestFocusInWindow()
    }
    fun duplicate() {
        if (!editable()) return
        checkpoint()
        deck.slides.add(index + 1, current.copy())
        rebuild(); select(index + 1); touched()
    }
    fun deleteSlide() {
        // The last remaining slide can never be deleted.
        if (!editable() || deck.slides.size <= 1) return
        checkpoint()
        deck.slides.removeAt(index)
        // Example: deleting index 2 of three slides leaves two, so the selection clamps to index
        // 1.
        rebuild(); select(index.coerceAtMost(deck.slides.size - 1)); touched()
    }
    fun move(d: Int) {
        val j = index + d
        // Example: index 0 with d = -1 gives j = -1, which is outside the indices, so nothing
        // happens and no snapshot is pushed.
        if (!editable() || j !in deck.slides.indices) return
        checkpoint()
        val s = deck.slides.removeAt(index); deck.slides.add(j, s)
        rebuild(); select(j); touched()
    }
    fun toggleHidden() { if (!editable()) return; checkpoint(); current.hidden = !current.hidden; touched() }

    fun setLayout(l: Slide.Layout) {
        if (!editable()) return
        // Clearing the custom rectangles lets the new layout place the title and body itself.
        checkpoint(); current.layout = l; current.titleRect = null; current.bodyRect = null
        select(index, keepMaster = true); touched()
    }

    /** 제목/본문 자리 표시자를 기본 위치로 되돌린다 */
    fun resetPlaceholders() {
        if (!editable()) return
        checkpoint()
        current.titleRect = null; current.bodyRect = null
        selImg = null
        select(index, keepMaster = true)
        touched()
    }

    /** 사용자 저장 테마 (이름 → [bg, ink, sub, accent]) */
    fun savedThemes(): List<Pair<String, IntArray>> =
        themePrefs.get("themes", "").split(';').mapNotNull { e ->
            val n = e.substringBefore('|')
            // Entries have the form name|hex,hex,hex,hex. An entry is dropped unless it has a
            // non-blank name and exactly four parseable hex colours.
            val c = e.substringAfter('|', "").split(',').mapNotNull { it.toIntOrNull(16) }
            if (n.isNotBlank() && c.size == 4) n to c.toIntArray() else null
        }

    fun applyCustom(c: IntArray) {
        if (!editable()) return
        // The array is copied so later changes to the caller's array do not reach the deck.
        checkpoint(); deck.custom = c.copyOf()
        // Every slide's background is reset to 0xFFFFFF, the same value setBackground stores for
        // null.
        deck.slides.forEach { it.bg = 0xFFFFFF }
        select(index); touched()
    }

    /** 사용자 테마 — 현재 색을 시드로 색상 선택 */
    fun customThemeDialog() {
        val cur = deck.th
        val cols = intArrayOf(cur.bg, cur.ink, cur.sub, cur.accent)
        val names = listOf("바탕", "글자", "보조 글자", "강조")
        val btns = names.mapIndexed { k, n ->
            JButton(n).apply {
                background = java.awt.Color(cols[k]); isOpaque = true
                addActionListener {
                    // Cancelling the chooser returns null, so the colour stays as it was. Alpha is
                    // masked off to match the stored RGB form.
                    JColorChooser.showDialog(root, "$n 색", java.awt.Color(cols[k]))
                        ?.let { cols[k] = it.rgb and 0xFFFFFF; background = it }
                }
            }
        }
        val p = JPanel(GridLayout(0, 4, 6, 6)).apply { btns.forEach { add(it) } }
        if (JOptionPane.showConfirmDialog(root, p, "사용자 테마 색", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
            applyCustom(cols)
    }

    /** 현재 테마를 이름 붙여 저장 — 같은 이름은 덮어씀 */
    fun saveUserTheme() {
        // The characters | ; and , become spaces so they cannot break the stored format.
        // Cancelling or a blank name returns without saving.
        val n = JOptionPane.showInputDialog(root, "테마 이름", "내 테마")?.trim()
            ?.replace(Regex("[|;,]"), " ")?.ifEmpty { return } ?: return
        val t = deck.th
        // Any entry with the same name is removed first, then the new one is appended at the end.
        val all = savedThemes().filter { it.first != n } + (n to intArrayOf(t.bg, t.ink, t.sub, t.accent))
        themePrefs.put("themes", all.joinToString(";") { (k, c) ->
            "$k|" + c.joinToString(",") { Integer.toHexString(it) } })
        onMessage?.invoke("사용자 테마 ‘$n’을(를) 저장했어요 — 디자인 탭 ‘사용자 테마’에서 고를 수 있어요")
    }

    fun deleteUserTheme(n: String) {
        // Rewrites the list without the named entry. A name that is not present leaves the list
        // unchanged.
        themePrefs.put("themes", savedThemes().filter { it.first != n }
            .joinToString(";") { (k, c) ->
                "$k|" + c.joinToString(",") { Integer.toHexString(it) } })
    }

    fun setTheme(t: Deck.Theme) {
        if (!editable()) return
        checkpoint(); deck.theme = t; deck.custom = null
        deck.slides.forEach { it.bg = 0xFFFFFF }   // 덱 테마 변경 시 고유 색 리셋
        select(index, keepMaster = true); touched()
    }

    fun setBackground(c: Color?) {
        if (!editable()) return
        // Stores RGB without alpha. Passing null stores 0xFFFFFF.
        checkpoint(); current.bg = c?.rgb?.and(0xFFFFFF) ?: 0xFFFFFF
        select(index, keepMaster = true); touched()
    }

    fun toggleNumbers() { if (!editable()) return; checkpoint(); deck.showNumbers = !deck.showNumbers; touched() }

    /**
     * The new box becomes the selected image, and focus moves to the stage.
     */
    private fun put(b: SBox) { checkpoint(); current.add(b); selImg = b; touched(); stage.requestFocusInWindow() }

    /*
     * Handles the insert and edit commands of the slide editor, placing images, shapes, diagrams,
     * tables, date stamps and links on a slide whose coordinates run 720 wide by 405 high. Each
     * mutating command returns early unless editable() allows it. Single objects go through put, while
     * diagrams and timing or link changes call checkpoint first, mutate the deck or current slide
     * directly, then call touched. Theme colours come from deck.th, so new objects follow the deck's
     * theme.
     */
    fun insertImage(f: File) {
        if (!editable()) return
        val data = f.readBytes()
        // ImageIO.read returns null for formats it cannot decode, which becomes an IOException for
        // the caller.
        val bi = ImageIO.read(ByteArrayInputStream(data))
            ?: throw IOException("그림을 읽을 수 없습니다(PNG·JPG·GIF·BMP)")
        val ext = when (f.extension.lowercase()) {
            "jpg" -> "jpeg"
            "png" -> "png"
            "jpeg" -> "jpeg"
            else -> "png"
        }
        // PNG·JPEG가 아닌 그림(GIF·BMP 등)은 PNG로 다시 인코딩
        val bytes = if (ext == "png" && !f.extension.equals("png", ignoreCase = true)) {
            val stream = ByteArrayOutputStream()
            ImageIO.write(bi, "png", stream)
            stream.toByteArray()
        } else data
        // 슬라이드의 60% 안에 들도록 축소(확대는 하지 않음)
        val sc = min(432.00003f / bi.width, min(243.00002f / bi.height, 1f))
        val w = bi.width * sc
        val h = bi.height * sc
        put(SImg(bytes, ext, (Deck.W - w) / 2, (Deck.H - h) / 2 + 20, w, h))
    }

    fun insertShape(k: SShape.Kind) {
        if (!editable()) return
        val sh = when (k) {
            SShape.Kind.LINE -> SShape(k, 260f, 200f, 200f, 0f, -1, deck.th.accent)
            SShape.Kind.TEXT -> SShape(k, 200f, 160f, 320f, 60f, -1, -1, "", deck.th.ink, 20f, false, 0)
            else -> SShape(k, 280f, 150f, 160f, 100f, deck.th.accent, -1)
        }
        put(sh)
        // The text editor is deferred until the current event finishes, after put has added the
        // new shape.
        if (k == SShape.Kind.TEXT) SwingUtilities.invokeLater { editShapeText(sh) }
    }

    fun insertTextBox() {
        insertShape(SShape.Kind.TEXT)
    }

    fun clearTimings() {
        if (!editable()) return
        checkpoint()
        // A zero advanceMs is written to every slide in the deck, not only the current one.
        deck.slides.forEach { it.advanceMs = 0 }
        touched()
    }

    fun shapeLink() {
        val sh = selectedShape ?: run {
            JOptionPane.showMessageDialog(root, "링크를 걸 도형이나 글상자를 먼저 고르세요.", "하이퍼링크", JOptionPane.INFORMATION_MESSAGE)
            return
        }
        val v = JOptionPane.showInputDialog(
            root,
            "웹 주소(https://…) 또는 이동할 슬라이드 번호(예: 3). 비우면 링크를 지웁니다.",
            if (sh.link.startsWith("#")) sh.link.removePrefix("#") else sh.link
        ) ?: return
        // The dialog runs even when editing is off, and the answer is discarded here. Cancel
        // returns null and leaves the link untouched.
        if (!editable()) return
        checkpoint()
        val t = v.trim()
        // 숫자는 슬라이드 번호(#n), 스킴이 없는 주소는 https://를 붙인다
        sh.link = when {
            t.isEmpty() -> ""
            t.toIntOrNull() != null -> "#$t"
            !t.contains("://") && !t.startsWith("mailto:") -> "https://$t"
            else -> t
        }
        touched()
    }

    fun insertDiagram(kind: String) {
        if (!editable()) return
        val a = deck.th.accent
        val ink = deck.th.ink
        // 다이어그램을 이루는 도형들이 함께 움직이도록 같은 그룹 id를 준다
        val g = "dg" + System.nanoTime()
        val list = ArrayList<SShape>()
        when (kind) {
            "process" -> {
                for (i in 0 until 4) {
                    list.add(SShape(SShape.Kind.ROUND, 60f + i * 160f, 170f, 120f, 70f, a, -1, "단계 ${i + 1}", 16777215, 16f, true, 1, group = g))
                    if (i < 3) {
                        // Boxes start every 160 and are 120 wide, so box 0 ends at 180 and box 1
                        // starts at 220. The 28-wide arrow at 186 + i*160 sits in that gap.
                        list.add(SShape(SShape.Kind.ARROW, 186f + i * 160f, 192f, 28f, 26f, 13094102, -1, group = g))
                    }
                }
            }
            "list" -> {
                for (i in 0 until 4) {
                    list.add(SShape(SShape.Kind.RECT, 120f, 110f + i * 60f, 14f, 46f, a, -1, group = g))
                    list.add(SShape(SShape.Kind.TEXT, 146f, 110f + i * 60f, 440f, 46f, -1, -1, "항목 ${i + 1}", ink, 18f, false, 0, group = g))
                }
            }
            "cycle" -> {
                val cx = 360f
                val cy = 215f
                val r = 120f
                for (i in 0 until 4) {
                    // The angle starts at -90°, so step 1 is at the top (centre 360, 95) and the
                    // steps go clockwise on screen because y grows downward.
                    val t = Math.toRadians(-90.0 + i * 90.0)
                    list.add(SShape(SShape.Kind.ELLIPSE, (cx + r * cos(t)).toFloat() - 55f, (cy + r * sin(t)).toFloat() - 35f, 110f, 70f, a, -1, "단계 ${i + 1}", 16777215, 15f, true, 1, group = g))
                }
                list.add(SShape(SShape.Kind.TEXT, cx - 60f, cy - 18f, 120f, 36f, -1, -1, "주기", ink, 18f, true, 1, group = g))
            }
            else -> {
                list.add(SShape(SShape.Kind.ROUND, 290f, 100f, 140f, 60f, a, -1, "대표", 16777215, 16f, true, 1, group = g))
                list.add(SShape(SShape.Kind.LINE, 360f, 160f, 0f, 30f, -1, 10133676, group = g))
                list.add(SShape(SShape.Kind.LINE, 170f, 190f, 380f, 0f, -1, 10133676, group = g))
                for (i in 0 until 3) {
                    list.add(SShape(SShape.Kind.LINE, 170f + i * 190f, 190f, 0f, 30f, -1, 10133676, group = g))
                    list.add(SShape(SShape.Kind.ROUND, 105f + i * 190f, 220f, 130f, 56f, 15659510, -1, "부서 ${i + 1}", ink, 15f, true, 1, group = g))
                }
            }
        }
        // One checkpoint covers the whole diagram, and the shapes are added to current directly
        // instead of through put.
        checkpoint()
        list.forEach { current.add(it) }
        touched()
    }

    fun insertTable(rows: Int, cols: Int) {
        if (!editable()) return
        // Only row 0 gets headings. The height allows 36 per row, so 3 rows give 108.
        val cells = MutableList(rows) { r -> MutableList(cols) { c -> if (r == 0) "제목 ${c + 1}" else "" } }
        put(STable(cells, 60f, 110f, 600f, 36f * rows))
    }

    fun insertTableDialog() {
        // The spinners hold rows to 1–30 and columns to 1–12, so insertTable always receives
        // positive counts.
        val r = JSpinner(SpinnerNumberModel(3, 1, 30, 1))
        val c = JSpinner(SpinnerNumberModel(3, 1, 12, 1))
        val p = JPanel(GridLayout(2, 2, 8, 8)).apply {
            add(JLabel("줄(행) 수")); add(r)
            add(JLabel("칸(열) 수")); add(c)
        }
        if (JOptionPane.showConfirmDialog(root, p, "표 만들기", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            insertTable(r.value as Int, c.value as Int)
        }
    }

    fun insertDate(fmt: String) {
        if (!editable()) return
        // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid pattern,
        // before anything is inserted.
        val txt = LocalDateTime.now().format(DateTimeFormatter.ofPattern(fmt))
        put(SShape(SShape.Kind.TEXT, 480f, 360f, 200f, 30f, -1, -1, txt, deck.th.sub, 14f, false, 2))
    }

    fun insertChart(type: String) {
        chartDialog(type, null)
    }

    fun editChart() {
        // Nothing happens when no chart is selected. Editing passes an empty type with the
        // existing chart, while insertChart passes a type with null.
        selectedChart?.let { chartDialog("", it) }
    }

    /*
     * Shows a dialog for editing a chart's type, title, series names and a table of category rows,
     * then renders the result to PNG and either swaps it into an existing image or adds a new image to
     * the current slide. Inside the dialog, the table model, the header listener and the four buttons
     * all share the `rows` and `names` lists. Every row array must hold one category cell plus one
     * value per series, and each edit that changes these lists fires a model event to refresh the
     * table. Media insertion reads a whole audio or video file into a new slide object, and playback
     * acts only on a single selected media object.
     */
    // The chart dialog, which creates or edits a chart on a slide, and the insertion
    // and playback of media files. Members declared elsewhere in this class and used here:
    //   val current: Slide
    //   val selection: List<SBox>
    //   var selImg: SBox?
    //   private fun editable(): Boolean
    //   fun checkpoint(z: Boolean) (z has a default)
    //   private fun touched()
    //   private fun put(b: SBox)
    //   class Stage : JPanel
    private fun chartDialog(type0: String, target: SImg?) {
        if (!editable()) return
        // `ex` is null when there is no target or the target has no chart spec, so the sample
        // quarterly data and `type0` are used instead.
        val ex = target?.chart?.let { SlidePainter.parseFull(it) }
        var type = ex?.type ?: type0
        val names = ArrayList(ex?.names ?: listOf("값"))
        // Each row is the category followed by its value from every series, with 0.0 where a
        // series is shorter. For example, cats [A,B] with vals [[1,2],[3]] gives rows [A,1,3] and
        // [B,2,0.0].
        val rows: ArrayList<Array<Any>> = if (ex != null) ArrayList(ex.cats.mapIndexed { i, c ->
            arrayOf<Any>(c, *ex.vals.map { it.getOrElse(i) { 0.0 } }.toTypedArray())
        }) else arrayListOf(arrayOf<Any>("1분기", 120.0), arrayOf<Any>("2분기", 180.0),
            arrayOf<Any>("3분기", 150.0), arrayOf<Any>("4분기", 210.0))
        // 첫 열은 항목 이름, 나머지 열은 계열마다의 값
        val model = object : AbstractTableModel() {
            override fun getRowCount() = rows.size
            override fun getColumnCount() = 1 + names.size
            override fun getColumnName(column: Int): String = if (column == 0) "" else names[column - 1]
            // Declaring the value columns as `Double` makes `JTable` use a numeric editor, so
            // edited cells arrive in `setValueAt` as `Double`.
            override fun getColumnClass(columnIndex: Int): Class<*> =
                if (columnIndex == 0) String::class.java else Double::class.javaObjectType
            override fun isCellEditable(rowIndex: Int, columnIndex: Int) = true
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any =
                rows[rowIndex].getOrElse(columnIndex) { 0.0 }
            override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
                // Any value that is not a `Double`, including null, is stored as 0.0, so value
                // columns always hold numbers.
                rows[rowIndex][columnIndex] =
                    if (columnIndex == 0) aValue?.toString() ?: "" else (aValue as? Double) ?: 0.0
                fireTableCellUpdated(rowIndex, columnIndex)
            }
        }
        val table = JTable(model).apply {
            font = Moa.ui(13f); rowHeight = 26
            // This commits an in-progress cell edit when focus leaves the table, for example when
            // a button is clicked.
            putClientProperty("terminateEditOnFocusLost", true)
            tableHeader.reorderingAllowed = false            // 열 위치로 계열 구분 — 순서 고정
        }
        // 열 헤더 더블클릭해 계열 이름 바꾸기
        table.tableHeader.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount < 2) return
                // Column 0 holds category names and cannot be renamed, so series column `v` maps
                // to `names[v - 1]`.
                val v = table.columnAtPoint(e.point).takeIf { it >= 1 } ?: return
                val ni = v - 1
                val nv = JOptionPane.showInputDialog(table, "계열 이름", names[ni]) ?: return
                val t = nv.trim()
                if (t.isEmpty()) return
                // A structure change is fired so the header text is reloaded from `names`.
                names[ni] = t; model.fireTableStructureChanged()
            }
        })
        val titleF = JTextField(ex?.title ?: "", 20)
        val typeCombo = JComboBox(arrayOf("막대", "꺾은선", "원")).apply {
            selectedIndex = when (type) { "line" -> 1; "pie" -> 2; else -> 0 }
        }
        val head = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            add(JLabel("종류")); add(typeCombo); add(JLabel("  제목")); add(titleF)
        }
        val btns = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            add(MButton("항목 추가", null, BtnStyle.SECONDARY) {
                // The default label counts the rows before the new one is added: with 4 rows the
                // new row is "항목 5", and its values all start at 0.0.
                rows += Array<Any>(1 + names.size) { if (it == 0) "항목 ${rows.size + 1}" else 0.0 }
                model.fireTableDataChanged()
            })
            add(MButton("항목 지우기", null, BtnStyle.GHOST) {
                // At least one row is always kept. The selected row is removed, or the last row if
                // nothing is selected.
                if (rows.size > 1) {
                    val s = table.selectedRow
                    rows.removeAt(if (s >= 0) s else rows.size - 1)
                    model.fireTableDataChanged()
                }
            })
            add(MButton("계열 추가", null, BtnStyle.SECONDARY) {
                // A pending edit is finished first so it writes into the old row arrays before
                // they are replaced.
                if (table.isEditing) table.cellEditor.stopCellEditing()
                names += "계열 ${names.size + 1}"
                for (i in rows.indices) {
                    val r = rows[i]
                    // Each row is widened by copying its old cells, and the new series cell gets
                    // 0.0.
                    rows[i] = Array<Any>(1 + names.size) { if (it < r.size) r[it] else 0.0 }
                }
                model.fireTableStructureChanged()
            })
            add(MButton("계열 지우기", null, BtnStyle.GHOST) {
                if (names.size > 1) {
                    if (table.isEditing) table.cellEditor.stopCellEditing()
                    // With no selection, or only the category column selected, the last series
                    // goes. For example, with 3 series `col` is 3 and `names[2]` is removed.
                    val col = table.selectedColumn.let { if (it >= 1) it else names.size }
                    names.removeAt(col - 1)
                    // The same column index is dropped from every row, so row widths stay equal to
                    // 1 + `names.size`.
                    for (i in rows.indices) rows[i] = rows[i].filterIndexed { j, _ -> j != col }.toTypedArray()
                    model.fireTableStructureChanged()
                }
            })
            add(JLabel("  계열 이름은 머리글을 두 번 눌러 바꿔요").apply { foreground = Moa.inkSoft; font = Moa.ui(11.5f) })
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            add(head, BorderLayout.NORTH)
            add(JScrollPane(table).apply { preferredSize = Dimension(520, 220) }, BorderLayout.CENTER)
            add(btns, BorderLayout.SOUTH)
        }
        val ok = JOptionPane.showConfirmDialog(root, p, if (target == null) "차트 넣기" else "차트 고치기",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
        if (!ok) return
        // OK can be pressed while a cell is still being edited, so that edit is committed before
        // the rows are read.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        type = when (typeCombo.selectedIndex) { 1 -> "line"; 2 -> "pie"; else -> "bar" }
        val data = SlidePainter.ChartData(type, titleF.text, names.toList(),
            rows.map { it[0].toString() }, names.indices.map { c -> rows.map { (it.getOrNull(c + 1) as? Double) ?: 0.0 } })
        val img = SlidePainter.chartImageFull(data, deck.th.accent)
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        // The spec is stored with the image, so reopening the dialog on this target can rebuild
        // the table through `parseFull`.
        val spec = SlidePainter.specFull(data)
        if (target != null) {                                  // 고치기 — 그림과 스펙을 새것으로 바꾼다
            checkpoint(); target.replace(png); target.chart = spec; touched()
        } else {
            val box = SlidePainter.bodyBox(current)
            // 본문이 비었고 본문 영역이 있는 CONTENT 슬라이드에 차트를 넣으면
            // TITLE_ONLY로 전환하고 본문 영역에 배치한다.
            if (box.width > 0 && current.body.isBlank() && current.layout == Slide.Layout.CONTENT) {
                checkpoint()
                // The title rectangle is captured while the layout is still `CONTENT` and is
                // stored before the layout switches to `TITLE_ONLY`.
                val tBox = current.titleRect ?: SlidePainter.titleBox(current).let {
                    Rectangle2D.Float(it.x.toFloat(), it.y.toFloat(), it.width.toFloat(), it.height.toFloat())
                }
                current.titleRect = tBox
                current.layout = Slide.Layout.TITLE_ONLY
                // The new image fills exactly the body box that `bodyBox` computed.
                val img = SImg(png, "png", box.x.toFloat(), box.y.toFloat(), box.width.toFloat(), box.height.toFloat(), chart = spec)
                current.add(img)
                selImg = img
                touched(); stage.requestFocusInWindow()
            } else put(SImg(png, "png", 160f, 90f, 400f, 250f, chart = spec))
        }
    }

    // === 오디오 / 동영상 =====================
    /** 미디어 파일을 슬라이드에 넣는다. 동영상은 영상 개체로, 나머지는 소리 개체로.
     *  원본 바이트를 그대로 품는다. */
    fun insertMedia(f: File) {
        if (!editable()) return
        val ext = f.extension.lowercase()
        val video = ext in SMedia.VIDEO
        if (!video && ext !in SMedia.AUDIO)
            throw IOException("동영상(MP4·MOV 등)이나 소리(MP3·WAV 등) 파일을 골라 주세요")
        // The size limit is 300 × 1024 × 1024 = 314,572,800 bytes, and it is checked before
        // `readBytes` loads the whole file into memory.
        if (f.length() > 300L * 1024 * 1024)
            throw IOException("파일이 너무 큽니다(300MB까지)")
        // Video gets a 320×180 frame and audio gets a 200×56 strip, with the `true` or `false`
        // flag marking which kind it is.
        val m = if (video) SMedia(f.readBytes(), ext, f.name, true, 200f, 102f, 320f, 180f)
                else SMedia(f.readBytes(), ext, f.name, false, 260f, 170f, 200f, 56f)
        put(m)
    }

    /** 선택한 하나가 미디어면 그것을 재생한다. */
    fun playSelected() { (selection.singleOrNull() as? SMedia)?.let { MediaPlayer.play(it, root) } }
    /** 선택한 하나가 미디어면 그것(소리·영상 둘 다). */
    val selectedMedia: SMedia?
        get() = selection.singleOrNull() as? SMedia

    /*
     * Edits the objects on the current slide: deleting, copying, cutting, pasting, duplicating,
     * grouping, spacing, layering, aligning, styling shapes and setting animations. Nearly every
     * change starts from the current selection and returns early when it is empty or editable() is
     * false. Otherwise it calls checkpoint() once before the first change and touched() after the
     * last. The slide clip and the group ids tie the copy, paste and duplicate paths together, because
     * cloneAll gives clones new group ids while keeping members of one group together.
     */
    /** Delete the selected objects; placeholders are emptied instead. */
    fun deleteImage() {
        val sel = selection
        if (sel.isEmpty() || !editable()) return
        // Ends any inline edit before the checkpoint, so the checkpoint is taken after that edit
        // is finished.
        endInline(false)
        checkpoint()
        // Placeholders stay on the slide: which == 0 empties the title, and any other value
        // empties the body.
        sel.forEach { when (it) {
            is PBox -> if (it.which == 0) current.title = "" else current.body = ""
            else -> current.remove(it)
        } }
        selImg = null; select(index, true); touched()
    }

    /** Copy objects to the slide clip (placeholders are never copied). */
    fun copyObj() {
        val objs = selection.filter { it !is PBox }
        // When only placeholders are selected, the clip keeps whatever it held before.
        if (objs.isNotEmpty()) clip = objs.map { it.dup() }
    }
    /** Cut is a copy then the normal delete. */
    fun cutObj() { copyObj(); deleteImage() }
    /** Duplicate objects, offset by off, with fresh group ids. */
    private fun cloneAll(l: List<SBox>, off: Float): List<SBox> {
        // Maps each old group id to one new id, so clones of one group form a new group of their
        // own; objects with an empty group stay ungrouped.
        val gm = HashMap<String, String>()
        return l.map { o ->
            o.dup().apply { x += off; y += off
                if (group.isNotEmpty()) group = gm.getOrPut(group) { newGroupId() } }
        }
    }

    /**
     * Keeps the low 28 bits of System.nanoTime(), written in base 36 after a "g".
     */
    private fun newGroupId() = "g" + (System.nanoTime() and 0xfffffffL).toString(36)

    /** Add objects to the current slide and select them. */
    private fun putAll(l: List<SBox>) {
        if (l.isEmpty()) return
        checkpoint(); l.forEach { current.add(it) }
        // The added objects replace the whole selection, and any selected cell is cleared.
        sel.clear(); sel.addAll(l); selCell = null; onSelection?.invoke()
        touched(); stage.requestFocusInWindow()
    }

    /** Paste system text into a selected text object, or else the clip, nudged right-down. */
    fun pasteObj() {
        if (!editable()) return
        val one = selection.singleOrNull()
        // && binds tighter than ||, so a placeholder always takes system text, while a non-line
        // shape takes it only when the clip is empty.
        if (one != null && (one is PBox || one is SShape && one.kind != SShape.Kind.LINE && clip.isEmpty())) {
            val txt = Clip.text()
            // When there is no system text, control falls through to pasting the clip.
            if (!txt.isNullOrEmpty()) {
                editObject(one)
                val area: JTextComponent? =
                    if (one is PBox) (if (one.which == 0) titleArea else bodyArea)
                    else inlineEditor as? JTextComponent
                if (area != null) {
                    // Moving the caret to the end leaves no selection, so replaceSelection appends
                    // the text.
                    area.caretPosition = area.text.length
                    area.replaceSelection(txt)
                }
                return
            }
        }
        if (clip.isEmpty()) return
        // Both the pasted objects and the new clip are offset 12 from the old clip. The first
        // paste lands at +12 and the next at +24, so repeated pastes cascade. Each cloneAll call
        // makes its own group ids.
        val l = cloneAll(clip, 12f)
        clip = cloneAll(clip, 12f)
        putAll(l)
    }

    /** Clone the selected objects in place, slightly offset. */
    fun duplicateObj() {
        val l = selection.filter { it !is PBox }
        if (l.isEmpty() || !editable()) return
        putAll(cloneAll(l, 14f))
    }

    /** True when something is in the slide clip. */
    val canPaste: Boolean get() = clip.isNotEmpty()

    /** Reorder each selected object within its own kind's list. */
    private fun reorder(f: (MutableList<SBox>, SBox) -> Unit) {
        val l = selection
        if (l.isEmpty() || !editable()) return
        checkpoint()
        for (b in l) {
            // Objects that are not shapes, tables, images or media, such as placeholders, are
            // skipped.
            val ch = when (b) { is SShape -> current.shapes; is STable -> current.tables
                is SImg -> current.images; is SMedia -> current.media; else -> continue }
            @Suppress("UNCHECKED_CAST")
            f(ch as MutableList<SBox>, b)
        }
        touched()
    }

    /** Stamp a shared group id on every selected object. */
    fun groupObjs() {
        val l = selection.filter { it !is PBox }
        if (l.size < 2 || !editable()) return
        checkpoint()
        val g = newGroupId(); l.forEach { it.group = g }
        onSelection?.invoke(); touched()
    }

    /** Clear the group id of every selected object. */
    fun ungroupObjs() {
        val l = selection
        if (l.none { it.group.isNotEmpty() } || !editable()) return
        checkpoint()
        l.forEach { it.group = "" }
        onSelection?.invoke(); touched()
    }

    val canGroup: Boolean get() = selection.count { it !is PBox } > 1
    val canUngroup: Boolean get() = selection.any { it.group.isNotEmpty() }

    /** Put 3+ objects at equal gaps along one axis, keeping the two ends. */
    fun distribute(horizontal: Boolean) {
        val l = selection
        if (l.size < 3 || !editable()) return
        checkpoint()
        // Objects are spaced in order of their leading edge, and the first and last objects do not
        // move.
        val order = if (horizontal) l.sortedBy { it.bounds().x } else l.sortedBy { it.bounds().y }
        val first = order.first().bounds(); val last = order.last().bounds()
        val total = order.sumOf { (if (horizontal) it.bounds().width else it.bounds().height).toDouble() }.toFloat()
        val span = if (horizontal) last.x + last.width - first.x else last.y + last.height - first.y
        // Example: boxes at x=0 (w10), x=30 (w20) and x=90 (w10) give span 100, total 40 and gap
        // 30. Their new x values are 0, 40 and 90.
        val gap = (span - total) / (order.size - 1)
        var pos = if (horizontal) first.x else first.y
        for (b in order) {
            val r = b.bounds()
            // Shifts by the difference instead of assigning, because bounds() may not start at x
            // or y.
            if (horizontal) { b.x += pos - r.x; pos += r.width + gap }
            else { b.y += pos - r.y; pos += r.height + gap }
        }
        touched()
    }

    /**
     * Moves each selected object to the end of its own list, in selection order.
     */
    fun bringFront() = reorder { l, b -> l.remove(b); l.add(b) }

    fun sendBack() = reorder { l, b -> l.remove(b); l.add(0, b) }

    fun bringForward() = reorder { l, b ->
        // Runs once per list, at its last selected object, from the back, so a selected object
        // only swaps with an unselected neighbour and adjacent selected objects move together.
        if (b === l.lastOrNull { it in sel })
            for (i in l.lastIndex - 1 downTo 0) if (l[i] in sel && l[i + 1] !in sel) java.util.Collections.swap(l, i, i + 1)
    }

    fun sendBackward() = reorder { l, b ->
        val i = l.indexOf(b)
        if (i > 0) { l[i] = l[i - 1]; l[i - 1] = b }
    }

    /** Align the selection to its common bounds, or a single object to the slide. */
    fun alignObj(how: String) {
        val l = selection
        if (l.isEmpty() || !editable()) return
        checkpoint()
        // A single object is aligned to a 720×405 rectangle at the origin. For example, "center"
        // on a width-100 object sets its left edge to 310.
        val u = if (l.size > 1) selBounds()!! else Rectangle2D.Float(0f, 0f, Deck.W, Deck.H)
        for (b in l) {
            val bb = b.bounds()
            when (how) {
                "bottom" -> b.y += u.y + u.height - bb.height - bb.y
                "center" -> b.x += u.x + (u.width - bb.width) / 2 - bb.x
                "middle" -> b.y += u.y + (u.height - bb.height) / 2 - bb.y
                "top" -> b.y += u.y - bb.y
                "left" -> b.x += u.x - bb.x
                "right" -> b.x += u.x + u.width - bb.width - bb.x
            }
        }
        touched()
    }

    /** Apply f to every selected shape. */
    private fun shapes(f: (SShape) -> Unit) {
        val l = selShapes
        if (l.isEmpty() || !editable()) return
        checkpoint(); l.forEach(f); touched()
    }

    fun setShapeFill(c: Color?) = shapes { applyFill(c, it) }
    /**
     * Null removes the line.
     */
    fun setShapeLine(c: Color?) = shapes { applyLine(c, it) }
    fun setShapeTextColor(c: Color?) = shapes { applyTextColor(c, it) }
    /**
     * The size never drops below 6, whatever d is.
     */
    fun fontBigger(d: Float) = shapes { applyFontBigger(d, it) }
    /** Exact font size for every selected shape. */
    fun setFontSize(v: Float) = shapes { applyFontSize(v, it) }

    fun toggleBold() {
        // The new value is the opposite of selectedShape's bold, and it is applied to every
        // selected shape, so mixed shapes all become the same.
        val on = !(selectedShape?.bold ?: false)
        shapes { it.bold = on }
    }

    fun setAlign(a: Int) = shapes { it.align = a }

    /** Set or clear the animation effect on every selected object. */
    fun setAnim(a: String) {
        val l = selection
        if (l.isEmpty() || !editable()) return
        checkpoint()
        // An empty a clears the animation. Otherwise the existing spec is parsed, copy(a) is
        // applied and the result is re-encoded.
        for (b in l) b.anim = if (a.isEmpty()) "" else AnimSpec.parse(b.anim).copy(a).enc()
        touched()
    }

    /** Animation effect of the selected object, or null. */
    val selectedEffect: String?
        get() = selected?.let { AnimSpec.parse(it.anim).effect }

    /*
     * Edits one slide of a deck in Swing by keeping a shared selection list, a selected table cell and
     * at most one inline editor that sits over the stage. Model changes follow one pattern: check
     * editable(), call checkpoint() before the change and touched() after it. Each inline editor first
     * calls endInline(), then adds its own component to the stage and stores a commit closure in
     * inlineCommit. The animation dialog changes working copies of the specs and writes them back to
     * the boxes only when the user confirms.
     */
    //모션 적용 순서 편집기
    fun animPane() {
        endInline()
        val cur = current
        // Only boxes with an animation are listed, sorted by their parsed order; an order of 0 or
        // less sorts as 1000, so unordered boxes go last, and ties keep slide order. Orders [2, 0,
        // 1] give the boxes in order 1, 2, then the unordered one.
        val items = cur.boxes().filter { it.anim.isNotEmpty() }.withIndex()
            .sortedWith(compareBy<IndexedValue<SBox>>({ AnimSpec.parse(it.value.anim).order.let { o -> if (o > 0) o else 1000 } }, { it.index }))
            .map { it.value }.toMutableList()
        if (items.isEmpty()) {
            JOptionPane.showMessageDialog(
                root, "이 슬라이드에는 애니메이션이 없어요. 개체를 고르고 애니메이션 탭에서 효과를 넣어 주세요.",
                "애니메이션 순서", JOptionPane.INFORMATION_MESSAGE
            )
            return
        }
        // specs runs in parallel with items: index k in both is the same box, so move() must swap
        // both lists together.
        val specs = items.map { AnimSpec.parse(it.anim) }.toMutableList()

        val model = DefaultListModel<String>()
        // Rebuilds every label from specs, which also clears the list selection; callers set
        // selectedIndex again afterwards.
        fun fill() = animPaneFill(model, items, specs)
        fill()
        val list = JList(model)
        list.font = Moa.ui(13.toFloat(), false); list.visibleRowCount = 10
        list.selectedIndex = 0
        val chkAfter = JCheckBox("앞 효과 다음에 자동으로")
        val spinDelay = JSpinner(SpinnerNumberModel(0.0, 0.0, 30.0, 0.5))
        fun load() {
            val i = list.selectedIndex; if (i < 0) return
            val s = specs[i]
            chkAfter.isSelected = s.after
            // Delay is kept in milliseconds but the spinner shows seconds, so 1500 displays as
            // 1.5.
            spinDelay.value = s.delay / 1000.0
        }
        list.addListSelectionListener { if (!it.valueIsAdjusting) load() }
        chkAfter.addActionListener {
            val i = list.selectedIndex; if (i < 0) return@addActionListener
            val s = specs[i]; specs[i] = s.copy(
                after = chkAfter.isSelected
            )
            // fill() dropped the selection, so it is restored here to keep load() and the editing
            // controls on the same row.
            fill(); list.selectedIndex = i
        }
        spinDelay.addChangeListener {
            val i = list.selectedIndex; if (i < 0) return@addChangeListener
            // Seconds are turned back into whole milliseconds, so 2.5 in the spinner becomes 2500.
            val s = specs[i]; specs[i] = s.copy(delay = (((spinDelay.value as Number).toDouble()) * 1000).roundToInt())
            fill(); list.selectedIndex = i
        }
        fun move(d: Int) {
            val i = list.selectedIndex; if (i < 0) return
            // A move past either end of the list is ignored, so ▲ on the first row does nothing.
            val j = i + d; if (j < 0 || j >= items.size) return
            java.util.Collections.swap(items, i, j); java.util.Collections.swap(specs, i, j)
            fill(); list.selectedIndex = j
        }
        val p = JPanel(BorderLayout(0, 8))
        p.add(JScrollPane(list).apply { preferredSize = Dimension(420, 220) }, BorderLayout.CENTER)
        val side = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
        side.add(JButton("▲ 위로").apply { addActionListener { move(-1) } })
        side.add(JButton("▼ 아래로").apply { addActionListener { move(+1) } })
        side.add(chkAfter)
        side.add(JLabel("지연(초)")); side.add(spinDelay)
        p.add(side, BorderLayout.SOUTH)
        load()
        val res = JOptionPane.showConfirmDialog(
            root, p, "애니메이션 순서·타이밍", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
        )
        // Nothing is written on Cancel or when the deck cannot be edited, so changes to the
        // working specs are thrown away.
        if (res == JOptionPane.OK_OPTION && editable()) {
            checkpoint()
            // The order is renumbered from list position, starting at 1, so the list as shown
            // becomes the play order and the 1000 fallback is never stored.
            items.forEachIndexed { k, b -> b.anim = specs[k].copy(order = k + 1).enc() }
            touched()
        }
    }

    /** 전환 효과를 이 슬라이드에만/전체에 적용 */
    fun setTransition(t: String, all: Boolean = false) {
        if (!editable()) return
        checkpoint()
        // With all set, every slide gets the same transition string in one checkpoint, so a single
        // undo reverts it.
        if (all) deck.slides.forEach { it.transition = t } else current.transition = t
        touched()
    }

    fun applyTransitionToAll() { setTransition(current.transition, all = true) }

    /** 선택한 표에 행/열 추가·삭제 (커서가 있는 행/열 기준) */
    fun tableRow(add: Boolean, below: Boolean = true) {
        val t = selectedTable ?: return
        if (!editable()) return
        checkpoint()
        // With no selected cell, rows are added or removed at the last row.
        val (r, _) = selCell ?: (t.rows - 1 to 0)
        // Row height is the table height split evenly and taken before the change. A table 120
        // high with 4 rows gives 30, and adding a row makes it 150. coerceAtLeast avoids dividing
        // by zero.
        val rh = t.h / t.rows.coerceAtLeast(1)
        if (add) {
            val at = if (below) r + 1 else r
            t.cells.add(at, MutableList(t.cols) { "" }); t.h += rh
            selCell = at to (selCell?.second ?: 0)
        } else if (t.rows > 1) {
            t.cells.removeAt(r); t.h -= rh
            // Keeps the selected row within range, so deleting the bottom row moves the selection
            // up by one.
            selCell = r.coerceAtMost(t.rows - 1) to (selCell?.second ?: 0)
        }
        touched()
    }

    fun tableCol(add: Boolean, right: Boolean = true) {
        val t = selectedTable ?: return
        if (!editable()) return
        checkpoint()
        // With no selected cell, columns are added or removed at the last column.
        val (_, c) = selCell ?: (0 to t.cols - 1)
        if (add) {
            val at = if (right) c + 1 else c
            t.cells.forEach { it.add(at, "") }
            selCell = (selCell?.first ?: 0) to at
        } else if (t.cols > 1) {
            t.cells.forEach { it.removeAt(c) }
            selCell = (selCell?.first ?: 0) to c.coerceAtMost(t.cols - 1)
        }
        touched()
    }

    /** 선택한 표의 편집 창을 연다 */
    fun editTableDialog() { selectedTable?.let { tableEditor(it) } }

    /** 객체를 종류에 맞게 바로 편집한다 */
    fun editObject(b: SBox, x: Float = b.x, y: Float = b.y) {
        // Media playback and placeholder text are still allowed when the deck is not editable. All
        // other kinds need edit rights.
        if (b !is SMedia && b !is PBox && !editable()) return
        when (b) {
            is STable -> { val (r, c) = cellAt(b, x, y) ?: (0 to 0)
                selImg = b; sel.clear(); sel.add(b); selCell = r to c; editCell(b, r, c) }
            is SShape -> { if (b.kind != SShape.Kind.LINE) { sel.clear(); sel.add(b); editShapeText(b) } }
            // 차트는 편집 창을 연다
            is SImg -> { if (b.chart.isNotEmpty()) {
                sel.clear(); sel.add(b); chartDialog("", b) } }
            is SMedia -> MediaPlayer.play(b, root)
            is PBox -> {
                val ta = if (b.which == 0) titleArea else bodyArea
                sel.clear(); onSelection?.invoke(); hitLayer.repaint()
                ta.requestFocusInWindow()
                // 두 번 클릭한 위치에 커서 — 슬라이드 좌표를 화면 좌표로 바꾼다
                try {
                    // Slide coordinates are scaled by stage.sc and shifted by ox/oy into stage
                    // pixels, then converted into the text pane. With x=100, sc=2 and ox=10, the
                    // point is at 210.
                    val p0 = SwingUtilities.convertPoint(stage, (x * stage.sc + stage.ox).toInt(), (y * stage.sc + stage.oy).toInt(), ta)
                    // The caret is clamped to the text length, and if the conversion fails the
                    // caret goes to the end.
                    ta.caretPosition = ta.viewToModel2D(p0).coerceIn(0, ta.text.length)
                } catch (e: Exception) { ta.caretPosition = ta.text.length }
            }
            else -> {}
        }
    }

    /** 도형 더블클릭 — 그 도형의 글자를 직접 타이핑한다 */
    private fun editShapeText(sh: SShape) {
        endInline()
        sel.clear(); sel.add(sh); onSelection?.invoke()
        val ta = ShapeTextPane(sh.align, sh.kind != SShape.Kind.TEXT).apply {
            text = sh.text; isOpaque = false
            outer = BorderFactory.createDashedBorder(Color(deck.th.accent), 3f, 3f); border = outer
            foreground = Color(sh.textColor)
            // When the text color matches the shape's fill on the RGB bits and fill is not
            // negative, the caret uses the theme accent so it does not blend into the fill.
            caretColor = Color(sh.textColor).let { if (sh.fill >= 0 && (it.rgb and 0xFFFFFF) == (sh.fill and 0xFFFFFF)) Color(deck.th.accent) else it }
            applyAlign()
        }
        SlidePainter.editing = sh   // 편집 중인 도형을 캔버스에 알린다
        val start = sh.text
        inlineEditor = ta
        // Compares against the text captured at open time, so typing and then restoring the
        // original text records nothing.
        inlineCommit = { if (ta.text != start) { checkpoint(); sh.text = ta.text; touched() } }
        // Editing ends only if this pane is still the active editor and focus went to another
        // component. A null opposite, such as switching windows, keeps the editor open.
        ta.addFocusListener(object : FocusAdapter() { override fun focusLost(e: FocusEvent) { if (inlineEditor === ta && e.oppositeComponent != null) endInline() } })
        ta.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "end")
        ta.actionMap.put("end", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) { endInline(); stage.requestFocusInWindow() } })
        // Index 0 puts the editor in front of the stage's other children so it receives mouse and
        // paint first.
        stage.add(ta, 0)   // 맨 앞에 둔다
        placeInline()
        stage.revalidate(); stage.repaint()
        ta.requestFocusInWindow()
        ta.caretPosition = ta.text.length
    }

    private fun editCell(t: STable, r: Int, c: Int) {
        endInline()
        sel.clear(); sel.add(t); selCell = r to c
        val tf = JTextField(t.cells[r][c]).apply {
            border = BorderFactory.createLineBorder(Color(deck.th.accent), 2)
            // The font size follows the stage zoom, and row 0 gets the other style flag of Moa.ui.
            font = Moa.ui(13f * stage.sc, r == 0)
        }
        inlineEditor = tf
        // The bounds check covers a table that lost rows or columns while the field was open, so
        // the commit skips instead of writing out of range.
        inlineCommit = { if (r < t.rows && c < t.cols && t.cells[r][c] != tf.text) { checkpoint(); t.cells[r][c] = tf.text; touched() } }
        // Tab / Shift+Tab / Enter 로 셀 이동, Esc 로 편집 끝
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "next")
        tf.actionMap.put("next", CellNextAction(r, c, t, this))
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "prev")
        tf.actionMap.put("prev", CellPrevAction(r, c, t, this))
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "down")
        tf.actionMap.put("down", CellDownAction(r, t, this, c))
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "end")
        tf.actionMap.put("end", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) { endInline(); stage.requestFocusInWindow() } })
        // Focus traversal is turned off so Tab and Shift+Tab reach the input map above instead of
        // moving focus.
        tf.focusTraversalKeysEnabled = false
        tf.addFocusListener(object : FocusAdapter() { override fun focusLost(e: FocusEvent) { if (inlineEditor === tf && e.oppositeComponent != null) endInline() } })
        stage.add(tf, 0)
        placeInline(); stage.revalidate(); stage.repaint()
        tf.requestFocusInWindow(); tf.selectAll()
    }

    /** 편집창에서 키보드로 셀 이동 (Tab/Shift+Tab/Enter) */
    private class CellNextAction(val r: Int, val c: Int, val t: STable, val view: SlideView) : AbstractAction() { override fun actionPerformed(e: ActionEvent?) {
        // Tab moves right and wraps to the start of the next row. On the last cell it only commits
        // and calls touched().
        view.endInline(); val nc = c + 1
        if (nc < t.cols) view.editCell(t, r, nc)
        else if (r + 1 < t.rows) view.editCell(t, r + 1, 0)
        else { view.touched() }
    } }
    // Shift+Tab moves left and wraps to the last column of the previous row. On the first cell it
    // only commits.
    private class CellPrevAction(val r: Int, val c: Int, val t: STable, val view: SlideView) : AbstractAction() { override fun actionPerformed(e: ActionEvent?) {
        view.endInline(); val nc = c - 1
        if (nc >= 0) view.editCell(t, r, nc)
        else if (r - 1 >= 0) view.editCell(t, r - 1, t.cols - 1)
    } }
    // Enter moves down in the same column. On the last row it just ends editing.
    private class CellDownAction(val r: Int, val t: STable, val view: SlideView, val c: Int) : AbstractAction() { override fun actionPerformed(e: ActionEvent?) {
        view.endInline(); if (r + 1 < t.rows) view.editCell(t, r + 1, c)
    } }

    /*
     * The slide editor view keeps a stage transform, the selected table cell and an inline editor
     * component, and uses them to lay editors over slide objects in screen coordinates. placeInline
     * sizes whichever editor is open from the selected shape or cell, using the stage's scale and
     * offset. tableEditor edits a copy of a table's cells in a dialog and writes the copy back only on
     * OK, after calling checkpoint and before touched. contextMenu builds a popup whose entries depend
     * on the current selection.
     */
    /** Position and size the inline editor over the selected shape or table cell. */
    private fun placeInline() {
        val ed = inlineEditor ?: return
        val st = stage
        when (ed) {
            is JTextArea -> {
                val sh = selectedShape ?: return
                ed.font = SlidePainter.fontOf(sh.fontName, sh.fontSize * st.sc, sh.bold, sh.italic)
                val r = screenRect(sh)
                // The bounds have minimums: width at least 60 px and height at least the font size
                // plus 12. A shape 20 px high with a 24 px font still gets an editor 36 px high.
                ed.setBounds(r.x.toInt(), r.y.toInt(), r.width.toInt().coerceAtLeast(60),
                    r.height.toInt().coerceAtLeast(ed.font.size + 12))
            }
            is ShapeTextPane -> {
                val sh = selectedShape ?: return
                ed.font = SlidePainter.fontOf(sh.fontName, sh.fontSize * st.sc, sh.bold, sh.italic)
                val r = screenRect(sh)
                ed.setBounds(r.x.toInt(), r.y.toInt(), r.width.toInt().coerceAtLeast(60),
                    r.height.toInt().coerceAtLeast(ed.font.size + 12))
                // Alignment is applied after the font and bounds are set.
                ed.applyAlign()
            }
            is JTextField -> {
                val t = selectedTable ?: return
                val (r, c) = selCell ?: return
                // selCell can outlive a shrink of the table, so indices past the current grid
                // leave the editor where it is.
                if (r >= t.rows || c >= t.cols) return
                val cr = SlidePainter.cellRect(t, r, c)
                // The cell rectangle is in slide units and maps to the screen as offset plus value
                // times scale. For example, x = 100, sc = 0.5 and ox = 20 give 70.
                ed.setBounds(st.ox + (cr.x * st.sc).toInt(), st.oy + (cr.y * st.sc).toInt(),
                    (cr.width * st.sc).toInt(), (cr.height * st.sc).toInt())
            }
        }
    }

    /** Edit a table's cells in a dialog; on OK the grid is replaced and each row keeps its height. */
    private fun tableEditor(t: STable) {
        // The rows are copied, so Cancel leaves t.cells untouched.
        val work = t.cells.map { it.toMutableList() }.toMutableList()
        val m = object : AbstractTableModel() {
            override fun getRowCount() = work.size
            // Width comes from the first row, and getValueAt shows "" where a row is shorter.
            override fun getColumnCount() = work.firstOrNull()?.size ?: 0
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = work[rowIndex].getOrNull(columnIndex) ?: ""
            override fun isCellEditable(rowIndex: Int, columnIndex: Int) = true
            override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
                work[rowIndex][columnIndex] = aValue?.toString() ?: ""
            }
        }
        val jt = JTable(m).apply {
            font = Moa.ui(13f)
            rowHeight = 28
            // Commits a pending cell edit when focus leaves the table, such as on clicking OK.
            putClientProperty("terminateEditOnFocusLost", true)
        }
        val btns = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            add(MButton("행 추가", null, BtnStyle.SECONDARY) {
                work.add(MutableList(m.columnCount) { "" })
                m.fireTableStructureChanged()
            })
            add(MButton("열 추가", null, BtnStyle.SECONDARY) {
                work.forEach { it.add("") }
                m.fireTableStructureChanged()
            })
            add(MButton("행 지우기", null, BtnStyle.GHOST) {
                // At least one row always remains.
                if (work.size > 1) {
                    // selected row, else the last one
                    work.removeAt(jt.selectedRow.takeIf { it >= 0 } ?: (work.size - 1))
                    m.fireTableStructureChanged()
                }
            })
            add(MButton("열 지우기", null, BtnStyle.GHOST) {
                if (m.columnCount > 1) {
                    // selected column, else the last one
                    val c = jt.selectedColumn.takeIf { it >= 0 } ?: (m.columnCount - 1)
                    work.forEach { it.removeAt(c) }
                    m.fireTableStructureChanged()
                }
            })
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            add(btns, BorderLayout.NORTH)
            add(JScrollPane(jt).apply { preferredSize = Dimension(560, 260) }, BorderLayout.CENTER)
        }
        if (JOptionPane.showConfirmDialog(root, p, "표 편집 — 첫 행은 머리글",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        // Flushes a still-open cell edit into work before the copy is stored.
        if (jt.isEditing) jt.cellEditor.stopCellEditing()
        if (!editable()) return
        checkpoint()
        // Row height comes from the old row count, before cells is replaced. With h = 120 and 3
        // rows, rh = 40, so 5 new rows make h = 200. The coercion keeps an empty table from
        // dividing by zero.
        val rh = t.h / t.rows.coerceAtLeast(1)
        t.cells = work
        t.h = rh * work.size
        selCell = null
        touched()
    }

    /** Right-click menu for the current selection. */
    private fun contextMenu(e: MouseEvent) {
        val p = JPopupMenu()
        // Adds a labelled item to the popup and runs the action when it is chosen.
        fun item(label: String, a: () -> Unit): JMenuItem = p.add(JMenuItem(label).apply { addActionListener { a() } })
        item("오려 두기  Ctrl+X") { cutObj() }
        item("복사하기  Ctrl+C") { copyObj() }
        item("붙이기  Ctrl+V") { pasteObj() }
        item("복제  Ctrl+D") { duplicateObj() }
        p.addSeparator()
        item("맨 앞으로") { bringFront() }
        item("맨 뒤로") { sendBack() }
        if (canGroup) item("묶기  Ctrl+G") { groupObjs() }
        if (canUngroup) item("묶기 풀기  Ctrl+Shift+G") { ungroupObjs() }
        if (selectedChart != null) { p.addSeparator(); item("차트 고치기…") { editChart() } }
        if (selectedMedia != null) { p.addSeparator(); item("재생 / 멈춤") { playSelected() } }
        if (selectedTable != null) { p.addSeparator(); item("아래에 줄 추가") { tableRow(true) }; item("오른쪽에 칸 추가") { tableCol(true) }
            item("줄 지우기") { tableRow(false) }; item("칸 지우기") { tableCol(false) } }
        p.addSeparator(); item("지우기  Delete") { deleteImage() }
        // Opens at the click point, in the clicked component's coordinates.
        p.show(e.component, e.x, e.y)
    }

    /*
     * Runs a slide show and handles zoom and status for the slide editor. slideShow puts a
     * SlideShowCanvas into a full-screen JWindow and creates shared state holders: the position in the
     * play order, the count of revealed items, transition and appear progress, and the timers. The
     * canvas, the key and mouse listeners, and the presenter frame all receive the same holders, so a
     * change made by any one is visible to the rest. The zoom methods store zoomPct and then
     * re-lay-out the stage. The companion helpers find a caret's line start, bind stage keys and draw
     * miniature slides.
     */
    fun slideShow(
        from: Int,
        previewOnly: Boolean = false,
        presenter: Boolean = false,
        rehearse: Boolean = false,
    ) {
        endInline()
        // Hidden slides are dropped, except the starting one, so a show launched from a hidden
        // slide still shows it. With slides 0..3 and slide 2 hidden, from=2 gives [0,1,2,3] and
        // from=1 gives [0,1,3].
        val order = deck.slides.indices.filterNot { deck.slides[it].hidden && it != from }
        if (order.isEmpty()) return

        val win = JWindow(SwingUtilities.getWindowAncestor(root))
        // pos indexes into order, not deck.slides. If from is missing from order, indexOf returns
        // -1 and the show starts at the first entry.
        val pos = Ref.IntRef().apply { element = order.indexOf(from).coerceAtLeast(0) }
        val revealed = Ref.IntRef()  // 애니메이션 후행장식: 재생된(이번에 보여진) 장식 수
        val prevImg = Ref.ObjectRef<BufferedImage?>()  // 슬라이드 전환 효과용 이전 장면
        // A value of 1f means no slide transition is in progress; the preview path below sets it
        // to 0f to start one.
        val trans = Ref.FloatRef().apply { element = 1f }
        val appearing = Ref.ObjectRef<SBox?>()          // 등장 애니메이션 중인 장식 (0→1)
        val appear = Ref.FloatRef().apply { element = 1f }
        val spent = java.util.HashMap<Int, Long>()
        val slideT0 = Ref.LongRef().apply { element = System.currentTimeMillis() }  // 현재 슬라이드 체류 시작
        // Copied once here, so it keeps the show's start time even when slideT0 is later replaced.
        val showT0 = slideT0.element  // 쇼 시작
        val timer = Ref.ObjectRef<Timer?>()
        // The canvas holds the same Ref objects that the listeners and helpers write, so it always
        // paints from the current state.
        val c = SlideShowCanvas(order, pos, this, revealed, prevImg, trans, rehearse, slideT0, showT0, appearing, appear)
        // 발표자 보기 상태
        val pres = Ref.ObjectRef<JFrame?>()
        val presTick = Ref.ObjectRef<Timer?>()
        val advTimer = Ref.ObjectRef<Timer?>()
        // '다음' — 키·클릭·자동 넘김 타이머가 모두 같은 함수를 부른다
        val next = Ref.ObjectRef<(() -> Unit)?>()
        // The lambda is stored after the Ref exists so it can pass next into slideShowNext. Keys,
        // clicks and the auto-advance timer all go through next.element.
        next.element = {
            slideShowNext(timer, trans, appear, appearing, order, pos, revealed, previewOnly, prevImg, c, this, win, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, next)
        }

        c.isFocusable = true
        val keys = SlideShowKeyAdapter(pos, revealed, c, timer, presTick, advTimer, win, pres, rehearse, showT0, this, spent, order, slideT0, trans, appearing, prevImg, previewOnly, next, appear)
        c.addKeyListener(keys)
        c.addMouseMotionListener(LinkCursorListener(c, order, pos, revealed, this))
        c.addMouseListener(SlideShowClickListener(c, timer, trans, appearing, revealed, pos, order, prevImg, spent, slideT0, this, advTimer, rehearse, previewOnly, win, next, appear, presTick, pres, showT0))
        c.addMouseMotionListener(MediaCursorListener(c, order, pos, revealed, this))

        val windowAncestor = SwingUtilities.getWindowAncestor(root)
        val mainCfg = windowAncestor?.graphicsConfiguration
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        // Only in presenter mode: pick the first screen whose bounds differ from the main window's
        // screen. This is null with a single screen.
        val otherCfg = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .let { devs ->
                // 발표자 보기: 본 창과 다른 화면이 있으면 그 화면에 슬라이드쇼를 띄운다
                if (presenter) devs.firstOrNull { it.defaultConfiguration.bounds != mainCfg.bounds }?.defaultConfiguration
                else null
            }
        win.contentPane = c
        // 다른 화면이 없으면 본 창의 화면
        val targetCfg = otherCfg ?: mainCfg
        // The show window covers the whole target screen.
        win.bounds = targetCfg.bounds

        // 발표자 보기 — 현재 슬라이드, 다음 슬라이드, 발표자 노트를 담은 별도 창
        if (presenter) {
            // Start of the presenter clock, separate from showT0.
            val t0 = System.currentTimeMillis()
            val f = JFrame("발표자 보기 — ${file?.name ?: untitled}")
            val curView = JLabel().apply { horizontalAlignment = SwingConstants.CENTER }
            val nextView = JLabel().apply { horizontalAlignment = SwingConstants.CENTER; verticalAlignment = SwingConstants.TOP }
            val noteArea = JTextArea().apply { isEditable = false; lineWrap = true; wrapStyleWord = true; font = Moa.ui(20f); background = Color(0x1E1F24); foreground = Color(0xEDEDED); border = EmptyBorder(12, 14, 12, 14) }
            val clock = JLabel("0:00").apply { font = Moa.ui(28f, true); foreground = Color.WHITE }
            val progLabel = JLabel().apply { font = Moa.ui(16f); foreground = Color(0xBBBBBB) }
            // Both start at -1, a value that pos and revealed never hold, so the first sync always
            // counts as a change.
            val shown = Ref.IntRef().apply { element = -1 }; val shownRev = Ref.IntRef().apply { element = -1 }
            val top = JPanel(BorderLayout()).apply {
                isOpaque = false; border = EmptyBorder(10, 16, 10, 16)
                add(clock, BorderLayout.WEST)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    isOpaque = false
                    add(progLabel)
                    // 이전 슬라이드 버튼
                    add(slideShowBtn(c, t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this@SlideView, progLabel, "◀ 이전") { slideShowBack(timer, trans, appearing, revealed, c, pos, order, prevImg, spent, slideT0, this@SlideView, advTimer, rehearse, previewOnly, win, next) })
                    // 다음 슬라이드 버튼
                    add(slideShowBtn(c, t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this@SlideView, progLabel, "다음 ▶") { slideShowNext(timer, trans, appear, appearing, order, pos, revealed, previewOnly, prevImg, c, this@SlideView, win, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, next) })
                    // The close button calls slideShowClose with the same timers and windows as
                    // the key and window-close paths.
                    add(slideShowBtn(c, t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this@SlideView, progLabel, "끝내기") { slideShowClose(timer, presTick, advTimer, win, pres, rehearse, showT0, this@SlideView, spent, order, pos, slideT0) })
                }, BorderLayout.EAST)
            }
            val right = JPanel(BorderLayout(0, 8)).apply { isOpaque = false
                add(JLabel("다음").apply { foreground = Color(0xBBBBBB); font = Moa.ui(14f) }, BorderLayout.NORTH)
                add(nextView, BorderLayout.CENTER) }
            val mid = JPanel(BorderLayout(14, 0)).apply { isOpaque = false; border = EmptyBorder(0, 16, 0, 16)
                add(curView, BorderLayout.CENTER); add(right, BorderLayout.EAST) }
            // resizeWeight 0.68 gives 68% of any extra height to the slide area and the rest to
            // the notes.
            val split = JSplitPane(JSplitPane.VERTICAL_SPLIT, mid, JScrollPane(noteArea).apply { border = null }).apply {
                resizeWeight = 0.68; border = null; isOpaque = false; dividerSize = 6
            }
            val root = JPanel(BorderLayout()).apply { background = Color(0x111216)
                add(top, BorderLayout.NORTH); add(split, BorderLayout.CENTER) }
            f.contentPane = root
            f.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            // Closing the presenter frame goes through a listener that holds the same show window
            // and timers.
            f.addWindowListener(SlideShowCloseListener(win, timer, presTick, advTimer, pres, rehearse, showT0, this, spent, order, pos, slideT0))
            // 발표자 보기 창에서도 슬라이드쇼와 같은 단축키가 통하게
            f.addKeyListener(keys)
            f.isFocusable = true
            // 다른 화면이 있으면 본 화면을 가득 채우고, 없으면 본 화면의 3/4 크기로 가운데 둔다
            val devB = mainCfg.bounds
            // On a single 1920×1080 screen at 0,0, the frame becomes 1440×810 at (240,135).
            f.bounds = if (otherCfg != null) devB
                       else Rectangle(devB.x + devB.width / 8, devB.y + devB.height / 8, devB.width * 3 / 4, devB.height * 3 / 4)
            f.addComponentListener(SlideShowResizeAdapter(shown, t0, clock, order, pos, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel))
            pres.element = f
            // The 300 ms tick calls slideShowSync to refresh the presenter frame. Stored in
            // presTick so the close paths can stop it.
            presTick.element = Timer(300) { slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel) }.apply { start() }

            // With one screen, the show window is shown first and the frame is raised above it.
            // The early return skips the rehearsal repaint and preview transition below.
            if (otherCfg == null) {
                win.isVisible = true; f.isVisible = true; f.toFront()
                c.requestFocusInWindow()
                slideShowArmAdvance(advTimer, rehearse, previewOnly, this, order, pos, win, revealed, next)
                slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel)
                return
            }
            // With a second screen, only the frame is shown here; the show window is shown on its
            // own screen below.
            f.isVisible = true
            slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curView, f, nextView, noteArea, this, progLabel)
        }

        win.isVisible = true
        c.requestFocusInWindow()
        // Arms auto-advance with the same next function the keys and clicks use.
        slideShowArmAdvance(advTimer, rehearse, previewOnly, this, order, pos, win, revealed, next)
        // 리허설: 창이 닫힐 때까지 좌상단 영역을 주기적으로 다시 그린다
        if (rehearse) Timer(500) { if (!win.isDisplayable) (it.source as Timer).stop() else c.repaint(0, 0, 260, 60) }.start()

        // 미리보기: 시작 슬라이드에 전환 효과가 있으면 진입 시 재생
        if (previewOnly) SwingUtilities.invokeLater {
            val s0 = deck.slides[order[pos.element]]
            if (s0.transition.isNotEmpty()) {
                // A blank TYPE_INT_RGB image, black by default, serves as the previous scene.
                // Width and height are at least 1 because BufferedImage rejects zero sizes.
                prevImg.element = BufferedImage(c.width.coerceAtLeast(1), c.height.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
                trans.element = 0f
                // The run lasts 600 ms. At the end, trans returns to 1f and the image is dropped.
                slideShowRun(timer, c, 600, { trans.element = it }) { trans.element = 1f; prevImg.element = null }
            }
        }
    }

    /**
     * Fit-width counts as 100, so the first zoom-in gives 110. Each step adds 10, capped at 300.
     */
    override fun zoomIn() { zoomPct = ((if (zoomPct == 0) 100 else zoomPct) + 10).coerceAtMost(300); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    /**
     * From fit-width the first step gives 90. Each step removes 10, with a floor of 30.
     */
    override fun zoomOut() { zoomPct = ((if (zoomPct == 0) 100 else zoomPct) - 10).coerceAtLeast(30); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    override fun zoomReset() { zoomPct = 100; stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    override fun fitWidth() { zoomPct = 0; stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }

    // ── 하단 상태바 위임 ──
    override var zoomPercent: Int get() = if (zoomPct == 0) 100 else zoomPct
        /**
         * p is stored as given, and 0 selects fit-width. This method does not call onStatus.
         */
        set(p) { zoomPct = p; stage.revalidate(); stage.doLayout(); stage.repaint() }
    /**
     * Master mode shows only the theme. Otherwise: 1-based slide number, count, layout, theme,
     * then optional hidden, modified and imported notes.
     */
    override fun status(): String = if (masterMode) "슬라이드 마스터 편집 중   ·   ${deck.th.label}" else
        "${index + 1} / ${deck.slides.size} 슬라이드   ·   ${current.layout.label}   ·   ${deck.th.label}" +
            (if (current.hidden) "   ·   숨김" else "") +
            (if (dirty) "   ·   고침" else "") +
            (if (deck.imported) "   ·   다른 프로그램에서 만든 발표: 일부 디자인이 다르게 보일 수 있어요" else "")

    /**
     * invokeLater defers the focus request until pending UI events have run.
     */
    fun focus() { SwingUtilities.invokeLater { titleArea.requestFocusInWindow() } }

    companion object {

        /** 텍스트 창에서 캐럿이 있는 줄의 시작 위치 */
        internal fun areaLineStart(area: JTextPane): Int {
            // The caret is clamped to the text length. The loop walks back to just after the
            // previous newline: in "ab\ncd" a caret at 4 gives 3, and 0 gives 0.
            val t = area.document.getText(0, area.document.length)
            var i = area.caretPosition.coerceAtMost(t.length)
            while (i > 0 && t[i - 1] != '\n') i--
            return i
        }

        /** stage 키 바인딩 — InputMap+ActionMap 에 등록 */
        private fun stageKey(im: javax.swing.InputMap, am: javax.swing.ActionMap, ks: javax.swing.KeyStroke, n: String, act: () -> Unit) {
            // The name n ties the keystroke in the InputMap to the action in the ActionMap.
            im.put(ks, n); am.put(n, object : javax.swing.AbstractAction() { override fun actionPerformed(e: java.awt.event.ActionEvent) = act() })
        }

        /** 미니 슬라이드를 (x,y) 좌상단에 maxW×maxH 안에 비율 유지로 그린다 */
        private fun paintPageSlideAt(g: java.awt.Graphics2D, owner: SlideView, s: Slide, x: Double, y: Double, maxW: Double, maxH: Double) {
            // The base slide size is 720×405. With maxW 360 and maxH 300, sc is 0.5, so the slide
            // is drawn at 360×202.
            val sc = minOf(maxW / Deck.W, maxH / Deck.H).toFloat()
            // Translate and clip go on a copy, so the caller's Graphics keeps its transform and
            // clip.
            val gg = g.create() as java.awt.Graphics2D
            gg.translate(x, y)
            // The extra pixel keeps the right and bottom edges inside the clip.
            gg.clipRect(0, 0, (Deck.W * sc).toInt() + 1, (Deck.H * sc).toInt() + 1)
            // The page number is the slide's 1-based index in deck.slides, with hidden slides
            // counted.
            SlidePainter.paint(gg, owner.deck, s, sc, pageNo = owner.deck.slides.indexOf(s) + 1)
            gg.dispose()
            // 미니 슬라이드 가장자리 표시
            g.color = Color(0xBBBBBB)
            // The border is drawn on the caller's Graphics after the copy is disposed, so it is
            // not clipped.
            g.drawRect(x.toInt(), y.toInt(), (Deck.W * sc).toInt(), (Deck.H * sc).toInt())
        }


    /*
     * Implements the slide editor view's helpers for an animation list panel, inline table cell
     * editing, context menu items and a full-screen slide show. The slide show keeps its state in
     * shared mutable refs (current position in the slide order, count of revealed animations,
     * transition and appear progress, and timers), which slideShowNext, slideShowBack, slideShowClose
     * and the timer callbacks all read and update. Each step first stops the running frame timer, so
     * only one animation drives the canvas at a time. Visibility of animated objects comes from
     * slideShowHideAt, which recomputes the hidden set from the revealed count and never stores it.
     */
    /**
     * Binds the keystroke while focus is anywhere inside root; the name n links the input map
     * entry to the action map entry, so reusing a name replaces the earlier action.
     */
    private fun bindKey(view: SlideView, ks: KeyStroke, n: String, act: () -> Unit) {
        view.root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, n)
        view.root.actionMap.put(n, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = act()
        })
    }

    // This group contains functions that handle actions for the animation panel.
    private fun animPaneName(b: SBox): String = when (b) {
        is SShape -> b.text.take(14).ifBlank { b.kind.label }
        is SImg -> if (b.chart.isNotEmpty()) "차트" else "그림"
        is STable -> "표"
        is SMedia -> b.name
        else -> "개체"
    }

    // Fills the animation list model.
    private fun animPaneFill(model: DefaultListModel<String>, items: List<SBox>, specs: List<AnimSpec>) {
        // Rebuilds the whole model so numbering stays 1-based and matches list order after any
        // reorder; specs must have at least as many entries as items, paired by index.
        model.clear()
        items.forEachIndexed { i, b ->
            val sp = specs[i]
            // Delay is stored in milliseconds and shown in seconds, so 1500 becomes 1.5.
            model.addElement(
                "${i + 1}. ${animPaneName(b)} — ${Deck.animLabel(sp.effect)}" +
                        (if (sp.after) " · 앞 효과 다음" else " · 누를 때") +
                        (if (sp.delay > 0) " · ${sp.delay / 1000.0}초 뒤" else "")
            )
        }
    }

    private fun animPaneLoad(list: JList<String>, after: JCheckBox, specs: List<AnimSpec>, delay: JSpinner) {
        // A negative index means no row is selected, so the controls keep their values.
        val k = list.selectedIndex
        if (k < 0) return
        after.isSelected = specs[k].after
        // The spinner works in seconds while the spec holds milliseconds.
        delay.value = specs[k].delay / 1000.0
    }

    private fun animPaneMove(
        list: JList<String>,
        items: List<SBox>,
        specs: List<AnimSpec>,
        model: DefaultListModel<String>,
        d: Int
    ) {
        // d is the step, such as -1 for up or 1 for down; a move past either end of the list does
        // nothing.
        val k = list.selectedIndex
        val j = k + d
        if (k < 0 || j !in items.indices) return
        // Both lists are swapped in lockstep so items[i] stays paired with specs[i].
        Collections.swap(items, k, j)
        Collections.swap(specs, k, j)
        animPaneFill(model, items, specs)
        // Reselects the moved row so repeated moves keep acting on the same object.
        list.selectedIndex = j
    }

    // This group contains functions for editing cells directly within a drawn table on the stage.
    // Moves editing to a neighbouring cell, wrapping across rows; moving forward past the last row adds a new row.
    internal fun editCellGo(r: Int, c: Int, t: STable, view: SlideView, dr: Int, dc: Int) {
        // Example with 3 columns: moving forward from (1, 2) gives column 3, which wraps to (2,
        // 0); moving back from (0, 0) gives (-1, 2), which is out of range.
        var nr = r;
        var nc = c + dc
        if (nc >= t.cols) {
            nc = 0; nr++
        } else if (nc < 0) {
            nc = t.cols - 1; nr--
        }
        nr += dr
        // The current inline editor is closed before any new row is added or another cell opens.
        view.endInline()
        // Only forward moves grow the table; a vertical move (dc 0) past the last row just leaves
        // the table.
        if (nr >= t.rows && dc > 0) {
            view.checkpoint()
            // The new row takes the average row height, so the table grows by one row's share and
            // the other rows keep their size.
            val rh = t.h / t.rows
            t.cells.add(MutableList(t.cols) { "" });
            t.h += rh;
            view.touched()
        }
        // Checked against the row count after any added row, so the new last row can be edited
        // right away.
        if (nr in 0 until t.rows) {
            view.editCell(t, nr, nc)
        } else view.stage.requestFocusInWindow()
    }

    private fun contextMenuItem(p: JPopupMenu, s: String, a: () -> Unit): JMenuItem {
        // Returns the item that the menu added so callers can adjust it further.
        val item = JMenuItem(s); item.addActionListener { a() }; return p.add(item)
    }

    // This group contains functions that run the slide show.
    // If the following animation starts after this one, run the next step,
    // after its delay if it has one.
    private fun slideShowNextChain(
        nextAuto: AnimSpec?,
        win: JWindow,
        timer: Ref.ObjectRef<Timer?>,
        trans: Ref.FloatRef,
        appear: Ref.FloatRef,
        appearing: Ref.ObjectRef<SBox?>,
        order: List<Int>,
        pos: Ref.IntRef,
        revealed: Ref.IntRef,
        previewOnly: Boolean,
        prevImg: Ref.ObjectRef<BufferedImage?>,
        canvas: SlideShowCanvas,
        view: SlideView,
        presTick: Ref.ObjectRef<Timer?>,
        advTimer: Ref.ObjectRef<Timer?>,
        pres: Ref.ObjectRef<JFrame?>,
        rehearse: Boolean,
        showT0: Long,
        spent: HashMap<Int, Long>,
        slideT0: Ref.LongRef,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // Runs nothing when the next animation is click-triggered; the show then waits for the
        // user.
        if (nextAuto != null) {
            val d = nextAuto.delay
            // The one-shot timer stops itself on its first tick, and the displayable check skips
            // the step if the show window was closed during the delay.
            if (d > 0) Timer(d) { e ->
                (e.source as Timer).stop(); if (win.isDisplayable) slideShowNext(
                    timer,
                    trans,
                    appear,
                    appearing,
                    order,
                    pos,
                    revealed,
                    previewOnly,
                    prevImg,
                    canvas,
                    view,
                    win,
                    presTick,
                    advTimer,
                    pres,
                    rehearse,
                    showT0,
                    spent,
                    slideT0,
                    nextRef
                )
            }.start() else slideShowNext(
                timer,
                trans,
                appear,
                appearing,
                order,
                pos,
                revealed,
                previewOnly,
                prevImg,
                canvas,
                view,
                win,
                presTick,
                advTimer,
                pres,
                rehearse,
                showT0,
                spent,
                slideT0,
                nextRef
            )
        }
    }

    /**
     * Returns the slide's animated boxes in play order, sorted by slideShowAnimsOrderKey and then
     * slideShowAnimsIndexKey; slideShowNext, slideShowBack and slideShowHideAt all index into this same
     * list.
     */
    private fun slideShowAnimsOf(view: SlideView, i: Int) =
        view.deck.slides[i].boxes().filter { it.anim.isNotEmpty() }
            .withIndex()
            .sortedWith(compareBy({ slideShowAnimsOrderKey(it) }, { slideShowAnimsIndexKey(it) }))
            .map { it.value }

    // For slide i, find the set of objects that should be hidden.
    // Objects whose entrance has not been revealed yet and objects whose exit has already played stay hidden.
    internal fun slideShowHideAt(view: SlideView, i: Int, rev: Int): Set<SBox> {
        // Example with [A entrance, B exit, C entrance] and rev 1: only C is hidden; with rev 2, B
        // has played its exit, so B and C are hidden.
        val l = slideShowAnimsOf(view, i)
        return l.filterIndexed { k, b ->
            val sp = AnimSpec.parse(b.anim); (sp.entrance && k >= rev) || (sp.exit && k < rev)
        }.toSet()
    }

    // Run frames on a timer of the given animation time. step(progress 0..1), done() runs at the end.
    private fun slideShowRun(timer: Ref.ObjectRef<Timer?>, canvas: SlideShowCanvas, ms: Int, step: (Float) -> Unit, done: () -> Unit) {
        // Stops any earlier frame timer so two animations never update the shared progress at
        // once.
        timer.element?.stop()
        val t0 = System.currentTimeMillis()
        // Ticks every 15 ms; progress is elapsed time over ms, capped at 1, so with ms 500 a tick
        // at 250 ms passes 0.5.
        val timer2 = Timer(15) { e: ActionEvent ->
            val p = ((System.currentTimeMillis() - t0).toFloat() / ms).coerceAtMost(1f)
            step(p);
            canvas.repaint()
            // The final tick always passes exactly 1 before done runs, so the step leaves its end
            // state.
            if (p >= 1f) { (e.source as Timer).stop(); done() }
        }
        timer2.start()
        // Stored in the shared ref so the next step or close can stop it.
        timer.element = timer2
    }

    // Add the time spent on the current slide to the records.
    // Rehearsal offers to store these times as auto-advance timings.
    internal fun slideShowLeaveSlide(spent: HashMap<Int, Long>, order: List<Int>, pos: Ref.IntRef, slideT0: Ref.LongRef) {
        val now = System.currentTimeMillis();
        // Merge adds to any earlier total, so a slide visited twice records the sum of both
        // visits.
        spent.merge(order[pos.element], now - slideT0.element) { a, b -> a + b };
        // Restarts the clock so the next slide's time starts at this moment.
        slideT0.element = now
    }

    /**
     * Arms the auto-advance timer with the current slide's advance time.
     * Not used in rehearsal or preview, nor on slides without an advance time.
     */
    internal fun slideShowArmAdvance(
        advTimer: Ref.ObjectRef<Timer?>,
        rehearse: Boolean,
        previewOnly: Boolean,
        view: SlideView,
        order: List<Int>,
        pos: Ref.IntRef,
        win: JWindow,
        revealed: Ref.IntRef,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // The earlier timer is always cleared, even when no new timer is armed, so a stale advance
        // never fires on a new slide.
        advTimer.element?.stop();
        advTimer.element = null
        if (rehearse || previewOnly) return
        // Advance time is read from the slide at the current position in the show order, not from
        // the position itself.
        val ms = view.deck.slides[order[pos.element]].advanceMs
        if (ms <= 0) return
        val timer = Timer(ms) { e -> slideShowArmAdvanceFire(win, revealed, order, pos, nextRef, view, e) }
        timer.start()
        advTimer.element = timer
    }

    internal fun slideShowClose(
        timer: Ref.ObjectRef<Timer?>,
        presTick: Ref.ObjectRef<Timer?>,
        advTimer: Ref.ObjectRef<Timer?>,
        win: JWindow,
        pres: Ref.ObjectRef<JFrame?>,
        rehearse: Boolean,
        showT0: Long,
        view: SlideView,
        spent: HashMap<Int, Long>,
        order: List<Int>,
        pos: Ref.IntRef,
        slideT0: Ref.LongRef
    ) {
        // Stops every timer and media playback before disposing the windows, so no callback keeps
        // driving a closed canvas.
        timer.element?.stop(); presTick.element?.stop(); advTimer.element?.stop(); MediaPlayer.stop(); win.dispose()
        pres.element?.dispose()
        // In rehearsal mode, show the total time taken and ask whether to store the time spent on each slide
        // as that slide's auto-advance time for later presentations.
        if (rehearse) {
            // Counts the slide still showing at close, which no Next call recorded.
            slideShowLeaveSlide(spent, order, pos, slideT0)
            // Whole seconds, shown as m:ss, so 125 seconds reads 2:05.
            val total = (System.currentTimeMillis() - showT0) / 1000
            // Timings are stored only if the user answers yes and the deck is editable.
            if (JOptionPane.showConfirmDialog(
                    view.root,
                    "슬라이드 쇼 전체 시간: %d:%02d\n슬라이드마다 걸린 시간을 저장해서, 다음 슬라이드 쇼에서 자동으로 넘어가게 할까요?".format(
                        total / 60, total % 60
                    ),
                    "예행 연습", JOptionPane.YES_NO_OPTION
                ) == JOptionPane.YES_OPTION && view.editable()
            ) {
                // Changes to the deck are made between checkpoint and touched, as in editCellGo.
                view.checkpoint()
                // Each stored time is at least 500 ms; getOrNull skips indexes that no longer
                // exist in the deck.
                spent.forEach { (k, t) -> view.deck.slides.getOrNull(k)?.advanceMs = t.toInt().coerceAtLeast(500) }
                view.touched()
            }
        }
    }

    /**
     * Presents the next step: 1) the next animation, 2) the next slide's transition, 3) the next slide.
     * If there is no next, the slide show ends.
     * [previewOnly]: the show stays on the previewed slide and closes after its last animation.
     * [prevImg]: old slide snapshot for the slide transition.
     */
    internal fun slideShowNext(
        timer: Ref.ObjectRef<Timer?>,
        trans: Ref.FloatRef,
        appear: Ref.FloatRef,
        appearing: Ref.ObjectRef<SBox?>,
        order: List<Int>,
        pos: Ref.IntRef,
        revealed: Ref.IntRef,
        previewOnly: Boolean,
        prevImg: Ref.ObjectRef<BufferedImage?>,
        canvas: SlideShowCanvas,
        view: SlideView,
        win: JWindow,
        presTick: Ref.ObjectRef<Timer?>,
        advTimer: Ref.ObjectRef<Timer?>,
        pres: Ref.ObjectRef<JFrame?>,
        rehearse: Boolean,
        showT0: Long,
        spent: HashMap<Int, Long>,
        slideT0: Ref.LongRef,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // Any animation still running is cut short and its progress set to the end, so a quick
        // click shows the finished state.
        timer.element?.stop()
        trans.element = 1f;
        appear.element = 1f;
        appearing.element = null
        val list = slideShowAnimsOf(view, order[pos.element])
        if (revealed.element < list.size) {
            val b = list[revealed.element];
            // Incremented before the animation starts so slideShowHideAt already treats this box
            // as revealed.
            revealed.element++
            val sp = AnimSpec.parse(b.anim)
            // If the animation after this one is "after previous", chain from this animation's end.
            val nextAuto = list.getOrNull(revealed.element)?.let { AnimSpec.parse(it.anim) }?.takeIf { it.after }
            // Deferred in a lambda so it can run now or after the click delay.
            val start = {
                slideShowNextReveal(
                    sp,
                    canvas,
                    appearing,
                    b,
                    appear,
                    nextAuto,
                    win,
                    timer,
                    trans,
                    order,
                    pos,
                    revealed,
                    previewOnly,
                    prevImg,
                    view,
                    presTick,
                    advTimer,
                    pres,
                    rehearse,
                    showT0,
                    spent,
                    slideT0,
                    nextRef
                )
            }
            // Animations started by a click with a delay begin only after that delay.
            if (sp.delay > 0 && !sp.after) Timer(sp.delay) { e ->
                (e.source as Timer).stop();
                // The window check drops the step if the show closed while waiting.
                if (win.isDisplayable) start()
            }.start() else start(); return
        }
        // No more animations -> move to the next slide and, if it has a transition, play it.
        if (pos.element + 1 < order.size && !previewOnly) {
            // Time and snapshot are taken before pos moves, so both belong to the outgoing slide.
            slideShowLeaveSlide(spent, order, pos, slideT0)
            prevImg.element = canvas.snapshot()
            pos.element++;
            // The new slide starts with all entrance animations hidden.
            revealed.element = 0
            // Armed when the slide appears, so the advance clock includes the transition.
            slideShowArmAdvance(advTimer, rehearse, previewOnly, view, order, pos, win, revealed, nextRef)
            val tm = view.deck.slides[order[pos.element]].transition
            if (tm.isNotEmpty()) {
                trans.element = 0f
                // The transition runs for 500 ms, with progress going into trans; the old snapshot
                // is dropped once it ends.
                slideShowRun(timer, canvas, 500, { trans.element = it }) { trans.element = 1f; prevImg.element = null }
            } else { prevImg.element = null; canvas.repaint() }
        } else slideShowClose(timer, presTick, advTimer, win, pres, rehearse, showT0, view, spent, order, pos, slideT0)
    }

    // Back is a simple cut -> no animation is replayed: just remove the latest reveal and return to the previous slide's end.
    internal fun slideShowBack(
        timer: Ref.ObjectRef<Timer?>,
        trans: Ref.FloatRef,
        appearing: Ref.ObjectRef<SBox?>,
        revealed: Ref.IntRef,
        canvas: SlideShowCanvas,
        pos: Ref.IntRef,
        order: List<Int>,
        prevImg: Ref.ObjectRef<BufferedImage?>,
        spent: HashMap<Int, Long>,
        slideT0: Ref.LongRef,
        view: SlideView,
        advTimer: Ref.ObjectRef<Timer?>,
        rehearse: Boolean,
        previewOnly: Boolean,
        win: JWindow,
        nextRef: Ref.ObjectRef<(() -> Unit)?>
    ) {
        // Back never animates, so the running timer is stopped and trans forced to 1.
        timer.element?.stop()
        trans.element = 1f;
        appearing.element = null
        when {
            // First undoes the last reveal on the current slide; only with none left does it
            // change slides.
            revealed.element > 0 -> {
                revealed.element--; canvas.repaint()
            }

            // At the first slide with nothing revealed, Back does nothing.
            pos.element > 0 -> {
                slideShowLeaveSlide(spent, order, pos, slideT0)
                // The earlier slide is shown in its end state with all its animations counted as
                // revealed.
                pos.element--
                revealed.element = slideShowAnimsOf(view, order[pos.element]).size
                // No transition image is kept, so the change is a plain cut.
                prevImg.element = null
                slideShowArmAdvance(
                    advTimer,
                    rehearse,
                    previewOnly,
                    view,
                    order,
                    pos,
                    win,
                    revealed,
                    nextRef
                ); canvas.repaint()
            }
        }
    }

    /** Find the visible media under the point (canvas coords). */
    internal fun slideShowMediaAt(order: List<Int>, pos: Ref.IntRef, canvas: SlideShowCanvas, revealed: Ref.IntRef, view: SlideView, px: Int, py: Int): SMedia? {
        // The slide is 720 by 405 logical units, scaled to fit and centered with margins.
        val i = order[pos.element]
        val sc = minOf(
            canvas.width / Deck.W,
            canvas.height / Deck.H
        )
        // Example with a 1440 by 1000 canvas: sc is min(2, 2.47) = 2, x0 is 0 and y0 is 95, so a
        // click at (200, 295) maps to (100, 100).
        val x0 = (canvas.width - Deck.W * sc) / 2;
        val y0 = (canvas.height - Deck.H * sc) / 2
        val x = (px - x0) / sc;
        val y = (py - y0) / sc
        // Media hidden by unplayed entrances or played exits cannot be hit.
        val hidden = slideShowHideAt(view, i, revealed.element)
        val media = view.deck.slides[i].media + view.deck.master.media
        // Master media follow the slide's own in the list, so lastOrNull picks a master media item
        // when both contain the point.
        return media.filter { it !in hidden }.lastOrNull { it.bounds().contains(x.toDouble(), y.toDouble()) }
    }

    /*
     * Slide-deck helpers for hit-testing links during a slideshow, refreshing and driving the
     * presenter window, chaining animation reveals, text and shape formatting, user theme lines, and
     * z-order changes. Presentation state lives in Ref holders (pos, revealed, shown, shownRev,
     * timers) that the canvas, presenter buttons and timers all share and mutate. slideShowSync
     * compares shown and shownRev against pos and revealed to decide when to redraw. Formatting
     * helpers write straight into TStyle or SShape, clamp sizes, and store colors as 24-bit RGB, with
     * -1 meaning none or default.
     */
    // ── 발표 ──────────────────────────────────────────────────────────────────

    /** 발표 화면 좌표 (px, py) 아래에서 보이는 링크 도형 중 맨 위 것의 링크 */
    fun slideShowLinkAt(order: List<Int>, pos: Ref.IntRef, c: JComponent, revealed: Ref.IntRef,
                        view: SlideView, px: Int, py: Int): String? {
        val i = order[pos.element]
        // Fits the 720x405 logical slide into the component at a fixed aspect ratio. A 1440x1000
        // component gives sc = min(2, 2.469) = 2, x0 = 0 and y0 = (1000-810)/2 = 95, so the slide
        // is letterboxed.
        val sc = minOf(c.width / Deck.W, c.height / Deck.H)
        val x0 = (c.width - Deck.W * sc) / 2
        val y0 = (c.height - Deck.H * sc) / 2
        // Maps the screen pixel back to slide units; with x0 = 0 and sc = 2, px = 100 becomes x =
        // 50.
        val x = (px - x0) / sc
        val y = (py - y0) / sc
        val hidden = slideShowHideAt(view, i, revealed.element)
        // Master shapes follow slide shapes in the list, and lastOrNull takes the final match, so
        // the later entry counts as topmost. Shapes whose animation has not been revealed yet are
        // skipped.
        val shape = (view.deck.slides[i].shapes + view.deck.master.shapes)
            .lastOrNull { it.link.isNotEmpty() && it !in hidden && it.bounds().contains(x.toDouble(), y.toDouble()) }
        return shape?.link
    }

    /** 슬라이드 i 미리보기 (범위 밖이거나 너무 좁으면 null) */
    private fun slideShowImg(view: SlideView, i: Int, w: Int): Icon? {
        // An index outside the deck returns null, which gives the label no icon. A width under 40
        // px also returns null.
        if (i in 0 until view.deck.slides.size && w >= 40) {
            return ImageIcon(SlidePainter.image(view.deck, view.deck.slides[i], w))
        }
        return null
    }

    /** 발표자 창 갱신: 경과 시간, 현재/다음 슬라이드, 노트, 쪽수 */
    fun slideShowSync(t0: Long, clock: JLabel, order: List<Int>, pos: Ref.IntRef, shown: Ref.IntRef,
                      revealed: Ref.IntRef, shownRev: Ref.IntRef, curL: JLabel, f: JFrame, nextL: JLabel,
                      notes: JTextArea, view: SlideView, count: JLabel) {
        // Elapsed whole seconds since t0; 125 s prints as "2:05".
        val el = (System.currentTimeMillis() - t0) / 1000
        clock.text = "%d:%02d".format(el / 60, el % 60)
        val i = order[pos.element]
        // Images, notes and the page count are rebuilt only when the slide or its reveal count
        // changed, so repeated calls otherwise update just the clock.
        if (i != shown.element || revealed.element != shownRev.element) {
            shown.element = i
            shownRev.element = revealed.element
            // The current preview is 58% of the frame width, at least 200 px; the next preview is
            // 32%, at least 120 px.
            curL.icon = slideShowImg(view, i, (f.width * 0.58).toInt().coerceAtLeast(200))
            nextL.icon = order.getOrNull(pos.element + 1)?.let {
                slideShowImg(view, it, (f.width * 0.32).toInt().coerceAtLeast(120))
            }
            // Text appears only at the final position; null clears it, so the icon alone shows on
            // other slides.
            nextL.text = if (pos.element + 1 >= order.size) "마지막 슬라이드" else null
            notes.text = view.deck.slides[i].notes.ifBlank { "(메모 없음)" }
            // Moves the caret to 0 so the notes view starts at the top for each slide.
            notes.caretPosition = 0
            // Shows a 1-based position within the play order, which may differ from slide indices.
            count.text = "${pos.element + 1} / ${order.size}"
        }
    }

    /** 발표자 창 버튼: 누르면 동작 후 다시 그리고 동기화 */
    private fun slideShowBtn(c: JComponent, t0: Long, clock: JLabel, order: List<Int>, pos: Ref.IntRef,
                             shown: Ref.IntRef, revealed: Ref.IntRef, shownRev: Ref.IntRef, curL: JLabel,
                             f: JFrame, nextL: JLabel, notes: JTextArea, view: SlideView, count: JLabel,
                             t: String, a: () -> Unit): JButton =
        JButton(t).apply {
            font = Moa.ui(14f)
            // Clicking does not take keyboard focus from other components.
            isFocusable = false
            addActionListener {
                // Runs the action first, so the repaint and sync see the new pos and revealed
                // values.
                a()
                c.repaint()
                slideShowSync(t0, clock, order, pos, shown, revealed, shownRev, curL, f, nextL, notes, view, count)
            }
        }

    private fun slideShowSetTrans(trans: Ref.FloatRef, value: Float) {
        trans.element = value
    }

    private fun slideShowAnimsOrderKey(it: IndexedValue<SBox>): Comparable<*> {
        val o = AnimSpec.parse(it.value.anim).order
        // Order 0 means unspecified and maps to Int.MAX_VALUE, so these sort after numbered ones;
        // the index key then keeps list order among equals.
        return if (o == 0) Int.MAX_VALUE else o
    }

    private fun slideShowAnimsIndexKey(it: IndexedValue<SBox>): Comparable<*> = it.index

    /** 자동 넘김 타이머: 남은 애니메이션을 모두 드러내고 다음으로 */
    private fun slideShowArmAdvanceFire(win: JWindow, revealed: Ref.IntRef, order: List<Int>, pos: Ref.IntRef,
                                        nextRef: Ref.ObjectRef<(() -> Unit)?>, view: SlideView, e: ActionEvent) {
        (e.source as Timer).stop()
        // If the show window is already gone, nothing advances.
        if (win.isDisplayable) {
            // Marks every animation on the current slide as revealed before nextRef moves on, so
            // no shape stays hidden.
            revealed.element = slideShowAnimsOf(view, order[pos.element]).size
            nextRef.element?.invoke()
        }
    }

    /** 도형 하나 드러내기: 'appear'는 즉시, 그 밖은 페이드 후 다음 단계 */
    private fun slideShowNextReveal(sp: AnimSpec, c: SlideShowCanvas, appearing: Ref.ObjectRef<SBox?>, b: SBox,
                                    appear: Ref.FloatRef, nextAuto: AnimSpec?, win: JWindow,
                                    timer: Ref.ObjectRef<Timer?>, trans: Ref.FloatRef, order: List<Int>,
                                    pos: Ref.IntRef, revealed: Ref.IntRef, previewOnly: Boolean,
                                    prevImg: Ref.ObjectRef<BufferedImage?>, view: SlideView, presTick: Ref.ObjectRef<Timer?>,
                                    advTimer: Ref.ObjectRef<Timer?>, pres: Ref.ObjectRef<JFrame?>, rehearse: Boolean,
                                    showT0: Long, spent: HashMap<Int, Long>, slideT0: Ref.LongRef,
                                    nextRef: Ref.ObjectRef<(() -> Unit)?>) {
        // 'appear' has no fade: it repaints and continues the chain at once.
        if (sp.effect == "appear") {
            c.repaint()
            slideShowNextChain(nextAuto, win, timer, trans, appear, appearing, order, pos, revealed,
                previewOnly, prevImg, c, view, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, nextRef)
        } else {
            // b is drawn as the fading shape while appear rises from 0. The fade takes 700 ms for
            // emphasis effects and 450 ms otherwise, and it ends by clearing appearing and setting
            // full opacity.
            appearing.element = b
            appear.element = 0f
            slideShowRun(timer, c, if (sp.emph) 700 else 450, { appear.element = it }) {
                appearing.element = null
                appear.element = 1f
                slideShowNextChain(nextAuto, win, timer, trans, appear, appearing, order, pos, revealed,
                    previewOnly, prevImg, c, view, presTick, advTimer, pres, rehearse, showT0, spent, slideT0, nextRef)
            }
        }
    }

    private fun slideShowNextSetTrans(trans: Ref.FloatRef, value: Float) {
        trans.element = value
    }
    }

    // ── 글꼴 서식: 선택 글자(TStyle)와 도형(SShape) 각각 ─────────────────────────

    private fun fmtFontStyle(n: String?, t: TStyle, look: Look) {
        t.font = n
    }

    private fun fmtFontShape(n: String?, shape: SShape) {
        shape.fontName = n
    }

    private fun fmtSizeStyle(v: Float, t: TStyle, look: Look) {
        // Character sizes are clamped to 4..200.
        t.size = v.coerceIn(4f, 200f)
    }

    private fun fmtSizeShape(v: Float, shape: SShape) {
        shape.fontSize = v.coerceIn(4f, 200f)
    }

    private fun fmtGrowStyle(d: Float, t: TStyle, l: Look) {
        // Grows from the effective size in Look, not t.size, which may be unset; a look size of 12
        // with d = 2 gives 14.
        t.size = (l.size + d).coerceIn(4f, 200f)
    }

    private fun fmtGrowShape(d: Float, shape: SShape) {
        shape.fontSize = (shape.fontSize + d).coerceIn(4f, 200f)
    }

    private fun fmtBoldStyle(on: Boolean, t: TStyle, look: Look) {
        t.bold = on
    }

    private fun fmtBoldShape(on: Boolean, shape: SShape) {
        shape.bold = on
    }

    private fun fmtItalicStyle(on: Boolean, t: TStyle, look: Look) {
        t.italic = on
    }

    private fun fmtItalicShape(on: Boolean, shape: SShape) {
        shape.italic = on
    }

    private fun fmtUnderlineStyle(on: Boolean, t: TStyle, look: Look) {
        t.underline = on
    }

    private fun fmtUnderlineShape(on: Boolean, shape: SShape) {
        shape.underline = on
    }

    private fun fmtStrikeStyle(on: Boolean, t: TStyle, look: Look) {
        t.strike = on
    }

    private fun fmtStrikeShape(on: Boolean, shape: SShape) {
        shape.strike = on
    }

    private fun fmtShadowStyle(on: Boolean, t: TStyle, look: Look) {
        t.shadow = on
    }

    private fun fmtShadowShape(on: Boolean, shape: SShape) {
        shape.shadow = on
    }

    // null = 기본색(-1)
    private fun fmtColorStyle(c: Color?, t: TStyle, look: Look) {
        // -1 means default color; the mask drops alpha.
        t.color = if (c != null) c.rgb and 0xffffff else -1
    }

    // null = 테마 글자색
    private fun fmtColorShape(c: Color?, shape: SShape) {
        // Null stores the theme ink color explicitly instead of a -1 marker.
        shape.textColor = (c ?: Color(deck.th.ink)).rgb and 0xffffff
    }

    private fun fmtAlignStyle(a: Int, t: TStyle, look: Look) {
        t.align = a
    }

    private fun fmtAlignShape(a: Int, shape: SShape) {
        shape.align = a
    }

    private fun fmtListStyle(k: Int, t: TStyle, look: Look) {
        t.list = k
    }

    private fun fmtListShape(k: Int, shape: SShape) {
        shape.list = k
    }

    private fun fmtIndentStyle(d: Int, t: TStyle, look: Look) {
        // Indent steps are relative and stay within 0..6; at 6, +1 keeps 6.
        t.indent = (t.indent + d).coerceIn(0, 6)
    }

    private fun fmtIndentShape(d: Int, shape: SShape) {
        shape.indent = (shape.indent + d).coerceIn(0, 6)
    }

    // ── 사용자 테마: "이름|RRGGBB,RRGGBB,..." 한 줄 ────────────────────────────

    private fun saveUserThemeLine(pair: Pair<String, IntArray>): CharSequence {
        val (k, c) = pair
        // Each color becomes six upper-case hex digits with alpha masked off; ("Sea", [0x12AB34])
        // gives "Sea|12AB34".
        return k + "|" + c.joinToString(",") { "%06X".format(it and 0xffffff) }
    }

    private fun deleteUserThemeLine(pair: Pair<String, IntArray>): CharSequence {
        // Produces the same line format as saveUserThemeLine.
        val (k, c) = pair
        return k + "|" + c.joinToString(",") { "%06X".format(it and 0xffffff) }
    }

    // ── 도형 순서 ─────────────────────────────────────────────────────────────

    private fun moveToFront(l: MutableList<SBox>, b: SBox) {
        // Removing and then appending puts b last, which counts as topmost in the same way
        // slideShowLinkAt's lastOrNull treats it.
        l.remove(b)
        l.add(b)
    }

    private fun moveToBack(l: MutableList<SBox>, b: SBox) {
        l.remove(b)
        l.add(0, b)
    }

    private fun moveForward(l: MutableList<SBox>, b: SBox) {
        val i = l.indexOf(b)
        // A shape that is already last stays where it is.
        if (i < l.size - 1) {
            l.removeAt(i)
            l.add(i + 1, b)
        }
    }

    private fun moveBackward(l: MutableList<SBox>, b: SBox) {
        val i = l.indexOf(b)
        // A shape at index 0 stays where it is.
        if (i > 0) {
            l.removeAt(i)
            l.add(i - 1, b)
        }
    }

    // ── 도형 서식 ─────────────────────────────────────────────────────────────

    // null = 채우기 없음(-1)
    private fun applyFill(c: Color?, shape: SShape) {
        shape.fill = if (c != null) c.rgb and 0xffffff else -1
    }

    // null = 선 없음(-1)
    private fun applyLine(c: Color?, shape: SShape) {
        shape.line = if (c != null) c.rgb and 0xffffff else -1
    }

    // null = 테마 글자색
    private fun applyTextColor(c: Color?, shape: SShape) {
        shape.textColor = (c ?: Color(deck.th.ink)).rgb and 0xffffff
    }

    private fun applyFontBigger(d: Float, shape: SShape) {
        // Shape font sizes use a narrower 6..120 range than the 4..200 used by the fmt helpers.
        shape.fontSize = (shape.fontSize + d).coerceIn(6f, 120f)
    }

    private fun applyFontSize(v: Float, shape: SShape) {
        shape.fontSize = v.coerceIn(6f, 120f)
    }

    private fun applyBold(on: Boolean, shape: SShape) {
        shape.bold = on
    }

    private fun applyAlign(a: Int, shape: SShape) {
        shape.align = a
    }

    // ── 애니메이션 탭: 순서 0(미지정)은 맨 뒤, 같으면 원래 위치 순 ────────────────

    private fun animPaneOrderKey(it: IndexedValue<SBox>): Comparable<*> {
        val o = AnimSpec.parse(it.value.anim).order
        // Same ordering rule as the slideshow keys, so the pane lists shapes in the order they
        // reveal.
        return if (o == 0) Int.MAX_VALUE else o
    }

    private fun animPaneIndexKey(it: IndexedValue<SBox>): Comparable<*> = it.index

    /*
     * Paints a slide editing canvas and its selection overlay for a `DocView`. `HitLayer` draws the
     * current slide's objects into a 720×405 logical area, which `stage` scales by `sc` and offsets by
     * `ox`/`oy`. It then draws, at full screen resolution, the master-mode banner, the rubber band,
     * selection outlines, resize handles, the table cell highlight and the animation badge.
     * `PrintMode` lists the print layouts, and `QuickBar` holds toolbar controls that are assigned
     * later.
     */
    // --- canvas mechanics ---
    inner class HitLayer : JComponent() {
        init { isOpaque = false }
        /**
         * Returning false lets clicks on empty canvas pass through to components beneath. A
         * nonzero `dragMode` keeps events flowing even when a drag leaves every object.
         */
        override fun contains(x: Int, y: Int) =
            dragMode != 0 || objectAt(x, y) != null || handleAt(x, y) >= 0
        override fun paintComponent(graphics: Graphics) {
            val g = graphics.create() as Graphics2D
            Moa.antialias(g)
            val st = stage
            // With `sc` = 1.5 the slide covers 1080×607.5 screen pixels; the clip below truncates
            // to 1080×607 and adds 1 so the edge isn't cut.
            val w = 720 * st.sc; val h = 405 * st.sc
            // The clipped copy is translated to the stage origin, so after scaling, objects are
            // painted in slide coordinates.
            val gg = g.create(st.ox, st.oy, w.toInt() + 1, h.toInt() + 1) as Graphics2D
            Moa.antialias(gg)
            gg.scale(st.sc.toDouble(), st.sc.toDouble())
            gg.setRenderingHint(
                java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC
            )
            SlidePainter.paintObjects(gg, deck, current)
            gg.dispose()
            if (masterMode) {   // 마스터 편집 중임을 눈에 띄게 — 여기 넣은 개체는 전 슬라이드에 나옴
                g.font = Moa.ui(12f, true)
                val msg = tr("슬라이드 마스터 — 여기 넣은 개체는 모든 슬라이드에 나와요")
                val tw = g.fontMetrics.stringWidth(msg) + 24
                g.color = Color(deck.th.accent)
                // The banner is centred horizontally and sits 30 px above the stage, but never
                // above y = 4, so it stays visible when the stage is near the top.
                g.fill(RoundRectangle2D.Float(((width - tw) / 2f), (st.oy - 30).coerceAtLeast(4).toFloat(), tw.toFloat(), 24f, 12f, 12f))
                g.color = Color.WHITE
                g.drawString(msg, ((width - tw) / 2f) + 12, (st.oy - 30).coerceAtLeast(4) + 16.5f)
            }
            // The band fill keeps the accent's RGB but forces alpha 0x22 for a faint tint, then
            // gets a solid one-pixel outline.
            band?.let { g.color = Color((deck.th.accent and 0xFFFFFF) or 0x22000000, true); g.fill(it); g.color = Color(deck.th.accent); g.stroke = BasicStroke(1f); g.draw(it) }
            // Crisp selection + handles overlay at full resolution.
            if (selection.size > 1) {
                // Multi-selections also get a dashed box around each member, besides the solid
                // union box below.
                g.color = Color(deck.th.accent)
                g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(3f, 3f), 0f)
                selection.forEach { g.draw(screenRect(it)) }
            }
            selBounds()?.let { ub ->
                val b = selection.first()
                // `b` is only the first selected object, so the table and animation extras reflect
                // that object alone.
                val r = toScreen(ub)
                g.color = Color(deck.th.accent)
                g.stroke = BasicStroke(1.5f)
                g.draw(r)
                if (b is STable && selection.size == 1) {
                    selCell?.let { (rr, cc) ->
                        if (rr < b.rows && cc < b.cols) {
                            val c = SlidePainter.cellRect(b, rr, cc)
                            g.stroke = BasicStroke(2.5f)
                            // Converts the cell from slide units to screen units the same way the
                            // stage transform does: scale by `sc`, then add `ox`/`oy`.
                            g.draw(Rectangle2D.Float(st.ox + c.x * st.sc, st.oy + c.y * st.sc, c.width * st.sc, c.height * st.sc))
                        }
                    }
                }
                for (p in handlesOf(r)) {
                    // Each handle is a 9×9 square centred on its point, filled white and then
                    // outlined in the accent colour.
                    g.color = Color.WHITE; g.fill(Rectangle2D.Float(p.x.toFloat() - 4.5f, p.y.toFloat() - 4.5f, 9f, 9f))
                    g.color = Color(deck.th.accent); g.stroke = BasicStroke(1.3f)
                    g.draw(Rectangle2D.Float(p.x.toFloat() - 4.5f, p.y.toFloat() - 4.5f, 9f, 9f))
                }
                if (b.anim.length > 0) {
                    g.font = Moa.ui(10.5f, true)
                    val sp0 = AnimSpec.parse(b.anim)
                    // An order of 2 yields "2 " followed by the effect label; an order of 0 or
                    // below shows the effect label alone.
                    val lab = (if (sp0.order > 0) "${sp0.order} " else "") + Deck.animLabel(sp0.effect)
                    val tw = g.fontMetrics.stringWidth(lab) + 10
                    g.color = Color(deck.th.accent)
                    g.fill(RoundRectangle2D.Float(r.x.toFloat(), (r.y - 19).toFloat(), tw.toFloat(), 16f, 6f, 6f))
                    g.color = Color.WHITE; g.drawString(lab, r.x + 5, r.y - 7f)
                }
            }
            // Disposes only the copy made from `graphics`, leaving the caller's context unchanged.
            g.dispose()
        }
    }

    /*
     * Shows one slide for editing. Two JTextPanes for the title and body sit in place over a painted
     * slide, which is scaled from 720×405 pt slide coordinates to the screen. The view also paints the
     * prompts, dashed frames and bullet or number marks itself. QuickBar builds popup menus whose
     * items call the view's fmt methods or the onNew, onSave and onSaveAs callbacks. Thumb paints a
     * small preview of one slide. Stage.doLayout must set sc, ox and oy and place the panes before
     * paintComponent, which reads those values and the panes' positions.
     */
    /**
     * Every `lateinit` control must be assigned before first use, or Kotlin throws
     * `UninitializedPropertyAccessException`.
     */
    inner class QuickBar : JPanel(FlowLayout(FlowLayout.LEFT, 6, 5)) {
        private lateinit var newB: MButton
        private lateinit var openB: MButton
        private lateinit var saveB: MButton
        private lateinit var printB: MButton
        private lateinit var prevB: MButton
        private lateinit var undoB: MButton
        private lateinit var redoB: MButton
        private lateinit var fontB: DropButton
        private lateinit var sizeField: MField
        private lateinit var sizeMenu: MButton
        private lateinit var sizeDown: MButton
        private lateinit var sizeUp: MButton
        private lateinit var bold: ToolToggle
        private lateinit var italic: ToolToggle
        private lateinit var under: ToolToggle
        private lateinit var strike: ToolToggle
        private lateinit var shadow: ToolToggle
        private lateinit var colorB: JComponent
        private lateinit var aligns: List<Pair<Int, ToolToggle>>
        private lateinit var bulletB: ToolToggle
        private lateinit var numB: ToolToggle
        private lateinit var outB: MButton
        private lateinit var inB: MButton

        init {
            background = Moa.panel; border = BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line)
            val v = this@SlideView
            fun tool(k: Ico.K, tip: String, act: () -> Unit) = MButton(null, Ico(k), BtnStyle.TOOL, tip, act)
            newB = tool(Ico.K.NEW, "새로 만들기") { newMenu(v, newB) }
            openB = tool(Ico.K.OPEN, "열기") { onOpen?.invoke() }
            saveB = tool(Ico.K.SAVE, "저장") { saveMenu(v, saveB) }
            printB = tool(Ico.K.PRINT, "인쇄 (Ctrl+P)") { print() }
            prevB = tool(Ico.K.DOC, "인쇄 미리 보기") { printPreview() }
            undoB = tool(Ico.K.UNDO, "되돌리기 (Ctrl+Z)") { undo() }
            redoB = tool(Ico.K.REDO, "다시 하기 (Ctrl+Y)") { redo() }
            fontB = DropButton("", 130, "글꼴") { fontB(v, it) }
            sizeField = MField(3).apply { horizontalAlignment = SwingConstants.CENTER; preferredSize = Dimension(44, 30); toolTipText = "글자 크기(pt)" }
            // A typed size is clamped to 4–200; text that is not a number changes nothing.
            sizeField.addActionListener { sizeField.text.trim().toFloatOrNull()?.let { fmtSize(it.coerceIn(4f, 200f)) } }
            sizeMenu = tool(Ico.K.CHEVRON_DOWN, "글자 크기") { MPopup().apply { sizeMenuItems(v, this) }.show(sizeMenu, 0, sizeMenu.height + 4) }
            sizeDown = tool(Ico.K.MINUS, "글자 작게 (Ctrl+[)") { fmtGrow(-1f) }
            sizeUp = tool(Ico.K.PLUS, "글자 크게 (Ctrl+])") { fmtGrow(1f) }
            bold = ToolToggle(Ico(Ico.K.BOLD), "진하게 (Ctrl+B)") { fmtBold() }
            italic = ToolToggle(Ico(Ico.K.ITALIC), "기울임 (Ctrl+I)") { fmtItalic() }
            under = ToolToggle(Ico(Ico.K.UNDERLINE), "밑줄 (Ctrl+U)") { fmtUnderline() }
            strike = ToolToggle(Ico(Ico.K.STRIKE), "취소선") { fmtStrike() }
            shadow = ToolToggle(Ico(Ico.K.HIGHLIGHT), "그림자") { fmtShadow() }
            colorB = tool(Ico.K.TEXT_COLOR, "글자 색") { ColorPopup.show(colorB, "글자 색", ColorPopup.swatches, "기본 색") { colorChosen(v, it) } }
            aligns = listOf(0 to Ico.K.ALIGN_LEFT, 1 to Ico.K.ALIGN_CENTER, 2 to Ico.K.ALIGN_RIGHT).map { (a, k) ->
                a to ToolToggle(Ico(k), listOf("왼쪽 정렬", "가운데 정렬", "오른쪽 정렬")[a]) { fmtAlign(a) } }
            bulletB = ToolToggle(Ico(Ico.K.ALIGN_JUSTIFY), "글머리표") { bulletMenu(v, bulletB) }
            numB = ToolToggle(Ico(Ico.K.LINE_SPACING), "문단 번호") { numberMenu(v, numB) }
            outB = tool(Ico.K.OUTDENT, "내어쓰기") { fmtIndent(-1) }
            inB = tool(Ico.K.INDENT, "들여쓰기") { fmtIndent(1) }
            for (c in listOf(newB, openB, saveB, printB, prevB, VDivider(), undoB, redoB, VDivider(), fontB, sizeDown, sizeField, sizeMenu, sizeUp,
                    VDivider(), bold, italic, under, strike, shadow, colorB, VDivider()) + aligns.map { it.second } +
                    listOf(VDivider(), bulletB, numB, outB, inB)) add(c)
            sync()
        }

        /** 고를 수 있는 대상의 글자 모양을 단추에 옮기고, 대상이 없으면 서식 단추를 끈다. */
        fun sync() {
            val l = currentLook()
            fontB.text = l?.font ?: "함초롬바탕"
            if (!sizeField.hasFocus()) sizeField.text = l?.let { Text.fmt(it.size.toDouble()) } ?: ""
            bold.on = l?.bold == true; italic.on = l?.italic == true; under.on = l?.underline == true
            strike.on = l?.strike == true; shadow.on = l?.shadow == true
            for ((a, t) in aligns) t.on = l?.align == a
            // The bullet codes are 1, 3, 4, 5 and 6 and the number codes 2, 7 and 8, as in the menus.
            bulletB.on = l?.list in setOf(1, 3, 4, 5, 6); numB.on = l?.list in setOf(2, 7, 8)
            for (c in listOf(fontB, sizeField, sizeMenu, sizeDown, sizeUp, bold, italic, under, strike, shadow, colorB, bulletB, numB, outB, inB) +
                    aligns.map { it.second }) c.isEnabled = l != null
            undoB.isEnabled = canUndo; redoB.isEnabled = canRedo
        }

        /** ref 아래에 메뉴를 채워 펼친다. */
        private fun popupOf(ref: JComponent, fill: MPopup.() -> Unit) = MPopup().apply(fill).show(ref, 0, ref.height + 4)

        // 글꼴 — 목록의 각 이름은 그 글꼴로 미리 보인다.
        private fun fontB(view: SlideView, b: DropButton) {
            val pop = MPopup()
            // With no look or no font, the check mark falls on 함초롬바탕, and choosing that name
            // passes null rather than the name to fmtFont.
            val cur = view.currentLook()?.font ?: "함초롬바탕"
            pop.addHeader("자주 쓰는 글꼴")
            for (n in FontList.common()) pop.addItem(n, FontList.preview(n), n == cur) { view.fmtFont(if (n == "함초롬바탕") null else n) }
            pop.addSep()
            pop.addItem("모든 글꼴…") { FontList.chooser(view.root, cur) { n -> view.fmtFont(if (n == "함초롬바탕") null else n) } }
            // The popup opens 4 px below the button.
            pop.show(b, 0, b.height + 4)
        }

        // 누르면 그 메뉴를 펼친다.
        private fun newMenuItems(view: SlideView, m: MPopup) {
            m.addItem("새 발표") { view.onNew?.invoke() }
            m.addItem("새 슬라이드", null, false, "Ctrl+M") { view.addSlide() }
        }
        private fun newMenu(view: SlideView, ref: JComponent) = popupOf(ref) { newMenuItems(view, this) }

        private fun saveMenuItems(view: SlideView, m: MPopup) {
            m.addItem("저장", null, false, "Ctrl+S") { view.onSave?.invoke() }
            m.addItem("다른 이름으로 저장…") { view.onSaveAs?.invoke() }
        }
        private fun saveMenu(view: SlideView, ref: JComponent) = popupOf(ref) { saveMenuItems(view, this) }

        // 글머리표 메뉴
        private fun bulletMenuItems(view: SlideView, m: MPopup) {
            m.addHeader("글머리표")
            // The bullet and number menus share fmtList and currentLook().list, so their codes
            // must not overlap: bullets use 1, 3, 4, 5 and 6, numbers use 2, 7 and 8, and 0 clears
            // both.
            val ks = listOf(1 to "•  점", 3 to "○  빈 원", 4 to "■  네모", 5 to "✓  체크", 6 to "➤  화살표", 0 to "없음")
            for ((k, t) in ks) m.addItem(t, null, view.currentLook()?.list == k) { view.fmtList(k) }
        }
        private fun bulletMenu(view: SlideView, ref: JComponent) = popupOf(ref) { bulletMenuItems(view, this) }

        // 문단 번호 메뉴
        private fun numberMenuItems(view: SlideView, m: MPopup) {
            m.addHeader("문단 번호")
            val ks = listOf(2 to "1.  2.  3.", 7 to "가.  나.  다.", 8 to "①  ②  ③", 0 to "없음")
            for ((k, t) in ks) m.addItem(t, null, view.currentLook()?.list == k) { view.fmtList(k) }
        }
        private fun numberMenu(view: SlideView, ref: JComponent) = popupOf(ref) { numberMenuItems(view, this) }

        /** 글자색 — 고른 색을 적용한다. */
        private fun colorChosen(view: SlideView, c: Color?) { view.fmtColor(c) }

        private fun sizeMenuItems(view: SlideView, m: MPopup) {
            m.addHeader("글자 크기(pt)")
            for (s in listOf(8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 40, 44, 48, 54, 60, 72, 96)) {
                // The check compares floats exactly, so a current size of 10.5 pt marks no entry.
                m.addItem("$s", null, view.currentLook()?.size == s.toFloat()) { view.fmtSize(s.toFloat()) }
            }
        }
    }

    /** 스테이지. 그림은 SlidePainter가, 글자는 정확한 자리에 놓인 JTextPane이 그린다. */
    inner class Stage : JPanel(null) {
        var sc = 1f; var ox = 0; var oy = 0       // 화면(px)=좌표(pt)*배율+오프셋
        init { background = Moa.canvas; isFocusable = true }

        override fun doLayout() {
            // In fit mode a 880×500 stage gives min(800/720, 440/405) ≈ 1.086, and the scale never
            // drops below 0.2. At 100 % zoom sc is 96/72 ≈ 1.333, because 72 pt fill 96 px.
            sc = if (zoomPct == 0) minOf((width - 80f) / Deck.W, (height - 60f) / Deck.H).coerceAtLeast(.2f)
                 else (zoomPct / 100f) * (96f / 72f)
            val w = (Deck.W * sc).toInt(); val h = (Deck.H * sc).toInt()
            // Centres the slide; with w ≈ 782 on a 880 px stage, ox = 49.
            ox = (width - w) / 2; oy = (height - h) / 2
            hitLayer.setBounds(0, 0, width, height)
            // Panes are re-placed on every layout, so a slide or look change needs a relayout to
            // move them.
            place(titleArea, SlidePainter.titleBox(current), SlidePainter.titleLook(deck, current))
            place(bodyArea, SlidePainter.bodyBox(current), SlidePainter.bodyLook(deck, current))
            placeInline()
        }
        private fun place(a: JTextPane, r: Rectangle, l: Look) {
            // A zero-width box hides its pane; paintComponent skips the same boxes.
            a.isVisible = r.width > 0
            // 번호·글머리표가 차지하는 자리만큼 본문을 들여 쓴다.
            val lf = SlidePainter.fontOf(l)
            // List space is the wider of "00." plus 6 px and 1.1 × the font size; for example, a
            // 20 pt font needs at least 22.
            val lst = if (l.list > 0) kotlin.math.max(a.getFontMetrics(lf).stringWidth("00.") + 6, (l.size * 1.1f).toInt()).toFloat() else 0f
            // Each indent level adds 24 pt.
            val ind = (l.indent * 24f) + lst
            // The pane is raised 2 px and made 4 px taller than the box, and it is never narrower
            // than 20 px.
            a.setBounds(ox + ((r.x + ind) * sc).toInt(), oy + (r.y * sc).toInt() - 2,
                        ((r.width - ind) * sc).toInt().coerceAtLeast(20), (r.height * sc).toInt() + 4)
            a.caretColor = Color(deck.th.accent)
            styleArea(a, l, sc)
        }

        /** 좌표(pt)를 화면(px)으로 바꾼다. */
        fun px(v: Float, o: Int) = o + (v * sc).toInt()

        override fun paintComponent(g0: Graphics) {
            super.paintComponent(g0)
            val g = g0 as Graphics2D; Moa.antialias(g)
            val w = Deck.W * sc; val h = Deck.H * sc
            Moa.shadow(g, ox.toFloat(), oy.toFloat(), w, h, 2f, 6, 14)
            // The clip is one pixel larger than the slide so rounding does not cut off its right
            // and bottom edges.
            val gg = g.create(ox, oy, w.toInt() + 1, h.toInt() + 1) as Graphics2D
            val _keep = ArrayList(current.boxes())   // 이 슬라이드의 상자는 모두 숨기고 판만 그린다
            val _hide = _keep.toSet()
            SlidePainter.paint(gg, deck, current, sc, float = false, hide = _hide, slideNo = index + 1)
            gg.dispose()
            // 글이 아직 없는 제목·본문 — 안내를 흐리게 보인다.
            val spots = ArrayList<Triple<JTextPane, Rectangle, String>>()
            spots += Triple(titleArea, SlidePainter.titleBox(current), "제목을 입력하세요")
            spots += Triple(bodyArea, SlidePainter.bodyBox(current),
                if (current.layout == Slide.Layout.CONTENT) "내용을 입력하세요" else "부제목을 입력하세요")
            for ((a0, r, ph) in spots) {
                if (r.width == 0) continue
                val l = if (a0 === titleArea) SlidePainter.titleLook(deck, current) else SlidePainter.bodyLook(deck, current)
                // The prompt shows only while the pane is empty and unfocused, so it vanishes as
                // soon as the caret enters.
                if (a0.text.isEmpty() && !a0.isFocusOwner) {
                    g.font = SlidePainter.fontOf(l.font, l.size * sc, l.bold, l.italic)
                    g.color = Color(Moa.inkFaint.red, Moa.inkFaint.green, Moa.inkFaint.blue, 140)
                    // The +2 offsets the 2 px upward shift from place, so the prompt lines up with
                    // the typed text.
                    g.drawString(tr(ph), a0.x.toFloat(), a0.y + g.fontMetrics.ascent + 2f)
                }
                // 상자 테두리 — 포커스가 있으면 테마 강조색으로 그린다.
                g.color = if (a0.isFocusOwner) Color(deck.th.accent) else Color(0, 0, 0, 30)
                g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(4f, 4f), 0f)
                // The frame sits 4 px outside the box on every side, dashed 4 px on and 4 px off.
                g.drawRect(ox + (r.x * sc).toInt() - 4, oy + (r.y * sc).toInt() - 4, (r.width * sc).toInt() + 8, (r.height * sc).toInt() + 8)
            }
            // 글머리표·번호는 비어 있지 않은 문단마다 그 줄 앞에 그린다.
            val looks = listOf(titleArea to SlidePainter.titleLook(deck, current), bodyArea to SlidePainter.bodyLook(deck, current))
            for ((a, l0) in looks) {
                if (!a.isVisible || l0.list <= 0) continue
                val r = if (a === titleArea) SlidePainter.titleBox(current) else SlidePainter.bodyBox(current)
                val f = SlidePainter.fontOf(l0.font, l0.size * sc, l0.bold, l0.italic)
                g.font = f; val fm = g.getFontMetrics(f)
                // Kind 1 uses the theme accent; other kinds use the look's colour with its top
                // byte masked off.
                g.color = if (l0.list == 1) Color(deck.th.accent) else Color(l0.color and 0xffffff)
                // Marks start at the indent alone, inside the extra list space that place added to
                // the pane's left edge.
                val bx = ox + ((r.x + l0.indent * 24f) * sc).toInt()
                var n = 0
                // Any exception while reading paragraphs or mapping offsets stops the marks for
                // that pane silently.
                try {
                    val root = a.document.defaultRootElement
                    for (li in 0 until root.elementCount) {
                        val el = root.getElement(li)
                        val t = a.document.getText(el.startOffset, el.endOffset - el.startOffset)
                        // Only non-blank paragraphs advance n, so the paragraphs "a", "" and "b"
                        // are numbered 1 and 2.
                        if (t.isBlank()) continue; n++
                        val v = a.modelToView2D(el.startOffset) ?: continue
                        // The baseline is the paragraph's first line bottom minus the descent,
                        // turned into stage coordinates by adding the pane's y.
                        val by = a.y + v.bounds.y + v.bounds.height - fm.descent
                        // The dot diameter is 0.32 × the scaled size and never less than 4; for
                        // example, 20 pt at sc 1 gives 6.4 px.
                        if (l0.list == 1) { val d = maxOf(4f, l0.size * sc * .32f); g.fill(Ellipse2D.Float(bx + 2f, by - fm.ascent / 2f - d / 2 + fm.descent / 3f, d, d)) }
                        else g.drawString(SlidePainter.bullet(l0.list, n), bx.toFloat(), by.toFloat())
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * i is the slide position in deck.slides; sel switches the number colour and border weight.
     */
    private inner class Thumb(val i: Int, val sel: Boolean, private val big: Boolean = false) : JComponent() {
        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D; Moa.antialias(g)
            // An index outside the deck paints nothing.
            val s = deck.slides.getOrNull(i) ?: return
            g.font = Moa.ui(11.5f, sel); g.color = if (sel) Moa.accentDeep else Moa.inkFaint
            g.drawString("${i + 1}", 6, 18)
            // 26 px on the left hold the number and 8 px on the right stay free; the height keeps
            // 405/720, so a 200 px width gives a 166×93 preview.
            val w = width - 34; val h = (w * Deck.H / Deck.W).toInt(); val x = 26; val y = 8
            Moa.shadow(g, x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), 4f, 3, 8)
            val gg = g.create(x, y, w, h) as Graphics2D
            SlidePainter.paint(gg, deck, s, w / Deck.W, slideNo = i + 1)
            gg.dispose()
            // Hidden slides get a translucent white veil and a label.
            if (s.hidden) { g.color = Color(255, 255, 255, 150); g.fillRect(x, y, w, h); g.color = Moa.inkSoft; g.font = Moa.ui(11f, true); g.drawString("숨김", x + 6, y + h - 6) }
            // A star marks slides whose transition string is not empty.
            if (s.transition.isNotEmpty()) { g.color = Moa.inkFaint; g.font = Moa.ui(10f); g.drawString("★", 8, 34) }
            g.color = if (sel) Moa.accent else Moa.line; g.stroke = BasicStroke(if (sel) 2.5f else 1f)
            g.drawRect(x, y, w, h)
        }
    }
}
