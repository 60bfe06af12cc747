/*
 * A Swing editor for one slide deck, with a slide thumbnail list on the left, a stage with speaker
 * notes in the centre, and a quick-format bar on top. Mouse handlers on the stage share one set of
 * drag fields (mode, handle, last point, band, pending edit) that a press sets, each drag event
 * reads and updates, and a release clears. Object moves and resizes take one checkpoint when a
 * drag passes its threshold, and touched() runs on release. Key bindings come at two levels:
 * stage-only shortcuts for selected objects, and window-wide shortcuts for the whole document.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.io.File
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class SlideView(private val deck: Deck, private var file: File?, private var savedFormat: String?) : DocView {
    var onSave: (() -> Unit)? = null
    /**
     * Checked by the notes listener before it writes back, so returning false keeps typed notes
     * out of the slide.
     */
    var canEdit: () -> Boolean = { true }
    /** 개체 선택이 바뀔 때 호출한다. */
    var onSelection: (() -> Unit)? = null
    var untitled: String = "새 발표"

    /**
     * Index of the slide being shown; the list listener compares against it so re-picking the
     * current slide does nothing.
     */
    private var index = 0
    /**
     * Snapshot stacks for undo and redo; during a drag, checkpoint() is called at most once, after
     * the movement threshold is crossed.
     */
    private val undo = ArrayDeque<Snap>(); private val redo = ArrayDeque<Snap>()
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

    private val titleArea = area(true)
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
    private val sel = ArrayList<SBox>()
    /**
     * Table cell picked with cellAt on a single-selected table; cleared whenever the selection is
     * changed by toggle-click or band.
     */
    private var selCell: Pair<Int, Int>? = null
    private val hitLayer = HitLayer()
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

    private val stage = Stage().also { st ->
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
                    if (!toggle) { setSelImg(null); lastArea = -1; syncBar() }
                    if (!SwingUtilities.isRightMouseButton(e)) { dragMode = 3; bandX = e.x; bandY = e.y; band = null }
                    hitLayer.repaint(); st.repaint(); return
                }
                // The edit is deferred only for a plain single click, so a double click or toggle
                // never queues one.
                pendingEdit = if (hit is PBox && sel.contains(hit) && !toggle && e.clickCount == 1) hit to (x to y) else null
                // Clicking a member of the current multi-selection keeps the whole set, so all of
                // it can be dragged together.
                if (!sel.contains(hit)) setSelImg(hit) // 묶음 안에서는 선택을 유지한다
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
        key(KeyStroke.getKeyStroke(27, 0), "deselect") { setSelImg(null); hitLayer.repaint() }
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
            key(KeyStroke.getKeyStroke(k, 0), "nudge$k") { nudge(d.first, d.second) }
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
        // Body text changes lay the stage out again so the area's size follows its content.
        bodyArea.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { st.doLayout(); st.repaint() }
            override fun removeUpdate(e: DocumentEvent) { st.doLayout(); st.repaint() }
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    private val styleKeys = HashMap<JTextPane, String>()
    /**
     * Last text area left with Esc: -1 for none, 0 for title, 1 for body.
     */
    private var lastArea = -1
    private var printMode = PrintMode.FULL

    private val quick by lazy { QuickBar() }
    /**
     * Stays false until the quick bar has been added to root.
     */
    private var quickReady = false

    private val root = JPanel(BorderLayout())
    private val centerCards = JPanel(java.awt.CardLayout())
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
                if (i >= 0) { exitSorter(); select(i); syncBar(); focusStage() }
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

    /**
     * Per-user preferences node at the path moa/slides.
     */
    private val themePrefs = java.util.prefs.Preferences.userRoot().node("moa/slides")
}
