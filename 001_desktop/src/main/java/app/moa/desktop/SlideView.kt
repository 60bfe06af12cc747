/*
 * Edits a slide deck in place: a thumbnail list on the left, a canvas where the title and body
 * text areas sit over the painted slide, and a speaker-notes area below. Each edit follows the
 * same path: editable() gates it, checkpoint() snapshots the slides for undo, the deck is changed,
 * and touched() repaints and raises the dirty flag. select() loads the current slide's text into
 * the text areas with syncing set, so their document listeners don't write it back. The canvas
 * maps pointer pixels to 720×405 slide units through sc, ox and oy for picking, moving and
 * resizing boxes. slideShow opens a borderless full-screen window that scales each slide to fit.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel
import kotlin.math.abs

/**
 * The deck's slides list is mutated directly, so every method here assumes it holds at least one
 * slide.
 */
class SlideView(val deck: Deck, var file: File? = null, var savedFormat: String? = null) : DocView {
    var preferExt: String? = null
    override var onStatus: (() -> Unit)? = null
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    /**
     * Asked before every edit; when it returns false, editable() calls onLocked and the edit is
     * dropped.
     */
    var canEdit: () -> Boolean = { true }
    var onLocked: (() -> Unit)? = null

    var untitled = "새 발표"

    var dirty = false; private set
    var index = 0; private set
    /**
     * Any nonzero value is a percentage that doLayout multiplies by 1.3333334 to get the pixel
     * scale.
     */
    private var zoomPct = 0   // 0 = 창에 맞춤

    /**
     * Callers return early on false, so the refusal and the onLocked notice come from this one
     * place.
     */
    private fun editable(): Boolean {
        if (canEdit()) return true
        onLocked?.invoke(); return false
    }

    /**
     * Each entry holds the slide list as Slide.copy() results plus the selected index, so undo
     * also restores which slide was shown.
     */
    private val undo = ArrayDeque<Pair<List<Slide>, Int>>()
    private val redo = ArrayDeque<Pair<List<Slide>, Int>>()

    private var lastTyping = 0L
    /**
     * Keystrokes are merged into one undo step. With typing at 0, 500 and 1000 ms, only the first
     * pushes a snapshot; the later ones just move lastTyping forward. A pause of 1200 ms or more
     * starts a new step. A non-typing call sets lastTyping to 0, so the next keystroke always
     * snapshots. The stack keeps at most 200 entries, dropping the oldest, and every new step
     * clears redo.
     */
    private fun checkpoint(typing: Boolean = false) {
        val now = System.currentTimeMillis()
        if (typing && now - lastTyping < 1200) { lastTyping = now; return }
        lastTyping = if (typing) now else 0L
        undo.addLast(deck.slides.map { it.copy() } to index)
        if (undo.size > 200) undo.removeFirst()
        redo.clear()
    }
    /**
     * lastTyping is reset so the first keystroke after undo or redo records its own step. The
     * index is clamped in case the restored list is shorter.
     */
    private fun restore(s: Pair<List<Slide>, Int>) {
        lastTyping = 0L
        deck.slides.clear(); deck.slides.addAll(s.first); rebuild(); select(s.second.coerceIn(0, deck.slides.size - 1)); touched()
    }
    /**
     * The current state goes onto the opposite stack before restoring, so undo and redo can
     * alternate. An empty stack makes the call a no-op.
     */
    fun undo() { undo.removeLastOrNull()?.let { redo.addLast(deck.slides.map { s -> s.copy() } to index); restore(it) } }
    fun redo() { redo.removeLastOrNull()?.let { undo.addLast(deck.slides.map { s -> s.copy() } to index); restore(it) } }

    /**
     * onDirty fires only when dirty turns from false to true, while onStatus fires on every
     * change.
     */
    private fun touched() { list.repaint(); stage.repaint(); if (!dirty) { dirty = true; onDirty?.invoke() }; onStatus?.invoke() }
    /**
     * onDirty is fired even if nothing was dirty, so listeners always learn about the save.
     */
    fun markSaved() { dirty = false; onDirty?.invoke() }

    // ── 좌측 슬라이드 패널 ──────────────────────────────
    private val listModel = DefaultListModel<Int>()
    /**
     * The model stores slide indices, not slides. The renderer makes a fresh Thumb that paints
     * deck.slides[value], so a repaint alone shows edits. The listener skips adjusting events, the
     * empty selection (-1) and a selection equal to index, which stops a loop with select(), since
     * select() sets selectedIndex itself.
     */
    private val list = JList(listModel).apply {
        fixedCellHeight = 118; fixedCellWidth = 200
        background = Moa.app
        border = EmptyBorder(8, 6, 8, 6)
        cellRenderer = ListCellRenderer<Int> { _, value, _, sel, _ -> Thumb(value, sel) }
        addListSelectionListener { if (!it.valueIsAdjusting && selectedIndex >= 0 && selectedIndex != index) select(selectedIndex) }
    }
    /**
     * Must run after any insert, delete or reorder so that the model holds exactly 0 until size-1.
     */
    private fun rebuild() { listModel.clear(); deck.slides.indices.forEach { listModel.addElement(it) } }

    // ── 편집 영역 ────────────────────────────────────────
    private fun area(title: Boolean) = JTextArea().apply {
        isOpaque = false; lineWrap = true; wrapStyleWord = false; border = null
        document.addDocumentListener(object : DocumentListener {
            fun chk() {
                // While select() sets the text programmatically, syncing is true, so loading a
                // slide never counts as an edit.
                if (syncing) return; if (!editable()) return
                checkpoint(true)
                if (title) current.title = text else current.body = text
                touched()
            }
            override fun insertUpdate(e: DocumentEvent) = chk()
            override fun removeUpdate(e: DocumentEvent) = chk()
            // Plain-text documents raise no attribute changes worth recording.
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }
    private val titleArea = area(true)
    private val bodyArea = area(false)
    /**
     * Notes changes are written straight to the slide. They skip checkpoint and editable(), so
     * they add no undo step and a locked state does not trigger onLocked.
     */
    private val notes = JTextArea(3, 20).apply {
        font = Moa.ui(13f); lineWrap = true; border = EmptyBorder(8, 12, 8, 12)
        document.addDocumentListener(object : DocumentListener {
            fun chg() { if (syncing || !canEdit()) return; current.notes = text; touched() }
            override fun insertUpdate(e: DocumentEvent) = chg(); override fun removeUpdate(e: DocumentEvent) = chg(); override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    /**
     * Always valid because select() clamps index and deleteSlide refuses to remove the last slide.
     */
    val current: Slide get() = deck.slides[index]
    private var syncing = false

    /**
     * The index is clamped: select(5) on a 3-slide deck shows slide 2. The stage is laid out again
     * at once because the text-box rectangles depend on the slide's layout.
     */
    fun select(i: Int) {
        index = i.coerceIn(0, deck.slides.size - 1); syncing = true
        titleArea.text = current.title; bodyArea.text = current.body; notes.text = current.notes; syncing = false
        if (list.selectedIndex != index) list.selectedIndex = index
        list.ensureIndexIsVisible(index); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke()
    }

    /**
     * The new slide goes right after the current one, and the title gets focus so typing can start
     * at once.
     */
    fun addSlide(layout: Slide.Layout = Slide.Layout.CONTENT) {
        if (!editable()) return
        checkpoint(); deck.slides.add(index + 1, Slide(layout)); rebuild(); select(index + 1); touched(); titleArea.requestFocusInWindow()
    }
    fun duplicate() { if (!editable()) return; checkpoint(); deck.slides.add(index + 1, current.copy()); rebuild(); select(index + 1); touched() }
    /**
     * At least one slide always stays. Deleting the last of 4 slides (index 3) leaves index 3,
     * which select clamps to 2.
     */
    fun deleteSlide() { if (!editable() || deck.slides.size <= 1) return; checkpoint(); deck.slides.removeAt(index); rebuild(); select(index.coerceAtMost(deck.slides.size - 1)); touched() }
    /**
     * d = -1 moves the slide earlier and d = 1 later. Moving past either end, such as d = -1 at
     * index 0, does nothing.
     */
    fun move(d: Int) { val j = index + d; if (!editable() || j !in deck.slides.indices) return; checkpoint(); val s = deck.slides.removeAt(index); deck.slides.add(j, s); rebuild(); select(j); touched() }

    // ── 이미지 ──────────────────────────────────────────
    private var selImg: SBox? = null
    fun insertImage(f: File) {
        if (!editable()) return
        // Throws when ImageIO cannot decode the bytes, before any checkpoint, so a bad file leaves
        // no undo step.
        val data = f.readBytes()
        val bi = ImageIO.read(data.inputStream()) ?: throw IOException("그림을 읽을 수 없습니다(PNG·JPG·GIF·BMP)")
        // PNG and JPEG keep their original bytes. Any other extension, such as gif or bmp, is
        // stored as "png" and re-encoded below.
        val ext = when (f.extension.lowercase()) { "png" -> "png"; "jpg", "jpeg" -> "jpeg"; else -> "png" }
        val bytes: ByteArray = if (ext == "png" && !f.extension.equals("png", true)) {
            val baos = ByteArrayOutputStream()
            ImageIO.write(bi, "png", baos); baos.toByteArray()
        } else data
        // The image fits into 60% of the 720×405 slide and is never enlarged. A 1600×900 image
        // gives min(432/1600, 243/900, 1) = 0.27, so 432×243, placed at x = (720−432)/2 = 144 and
        // y = (405−243)/2+20 = 101.
        val max = minOf(720f * 0.6f / bi.width, 405f * 0.6f / bi.height, 1f)
        val w = bi.width * max; val h = bi.height * max
        checkpoint()
        val im = SImg(bytes, ext, (720 - w) / 2, (405 - h) / 2 + 20, w, h)
        current.images.add(im); selImg = im; touched(); stage.requestFocusInWindow()
    }
    /**
     * Removes any selected box kind, not just images. The canvas's Delete and Backspace keys call
     * this.
     */
    fun deleteImage() { val im = selImg ?: return; if (!editable()) return; checkpoint(); current.remove(im); selImg = null; touched() }

    fun insertShape(k: SShape.Kind) {
        if (!editable()) return
        checkpoint()
        val t = deck.theme
        // A line is a 200-wide, zero-height box with -1 for fill (none) and the accent colour as
        // its stroke. Other kinds get an accent fill and -1 for stroke.
        val sh = if (k == SShape.Kind.LINE)
            SShape(k, 260f, 200f, 200f, 0f, -1, t.accent)
        else
            SShape(k, 280f, 150f, 160f, 100f, t.accent, -1)
        current.shapes.add(sh)
        selImg = sh
        touched()
        stage.requestFocusInWindow()
    }

    /** 표 삽입 — 첫 행은 머리글. */
    fun insertTable(rows: Int, cols: Int) {
        if (!editable()) return
        checkpoint()
        // Row 0 gets numbered header labels and the other cells start empty.
        val cells = MutableList(rows) { r -> MutableList(cols) { c -> if (r == 0) "제목 ${c + 1}" else "" } }
        // The height is 36 per row, so 3 rows give 108. tableEditor keeps this per-row height when
        // rows change.
        val t = STable(cells, 60f, 110f, 600f, 36f * rows)
        current.tables.add(t)
        selImg = t
        touched()
        stage.requestFocusInWindow()
    }

    fun setShapeFill(c: Color?) {
        val sh = selImg as? SShape ?: return
        if (!editable()) return
        checkpoint()
        // Alpha is masked off to leave 0xRRGGBB. Null stores -1, the same "none" value insertShape
        // uses.
        sh.fill = c?.rgb?.and(0xffffff) ?: -1
        touched()
    }
    fun setShapeLine(c: Color?) {
        val sh = selImg as? SShape ?: return
        if (!editable()) return
        checkpoint()
        sh.line = c?.rgb?.and(0xffffff) ?: -1
        touched()
    }

    /** 도형 글자색. 색이 없으면 흰색. */
    fun setShapeTextColor(c: Color?) {
        val sh = selImg as? SShape ?: return
        if (!editable()) return
        checkpoint()
        // With no colour given, white is used. Unlike fill and line, the text colour is never -1.
        sh.textColor = (c ?: Color.WHITE).rgb and 0xffffff
        touched()
    }

    /**
     * Moves the box to the end of its own kind's list, which is the end that mouse picking treats
     * as topmost. Its order relative to the other kinds does not change.
     */
    fun bringFront() {
        val b = selImg?.takeIf { it in current.boxes() } ?: return; if (!editable()) return; checkpoint()
        when (b) {
            is SShape -> { current.shapes.remove(b); current.shapes.add(b) }
            is STable -> { current.tables.remove(b); current.tables.add(b) }
            is SImg -> { current.images.remove(b); current.images.add(b) }
        }
        touched()
    }
    fun sendBack() {
        // Same as bringFront, but the box is inserted at index 0 of its list.
        val b = selImg?.takeIf { it in current.boxes() } ?: return; if (!editable()) return; checkpoint()
        when (b) {
            is SShape -> { current.shapes.remove(b); current.shapes.add(0, b) }
            is STable -> { current.tables.remove(b); current.tables.add(0, b) }
            is SImg -> { current.images.remove(b); current.images.add(0, b) }
        }
        touched()
    }

    /** 선택된 개체가 도형이면 그 도형, 아니면 null. */
    fun getSelectedShape(): SShape? = selImg as? SShape
    /**
     * Double-clicking a box calls this. A checkpoint is taken only when the dialog is confirmed,
     * so cancelling leaves no undo step. Images have nothing to edit.
     */
    fun editObject(b: SBox) {
        if (!editable()) return
        when (b) {
            is SShape -> {
                val ta = JTextArea(b.text, 4, 24).apply { font = Moa.ui(14f); lineWrap = true }
                if (JOptionPane.showConfirmDialog(root, JScrollPane(ta), "도형 글자", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    checkpoint(); b.text = ta.text; touched()
                }
            }
            is STable -> tableEditor(b)
            else -> {}
        }
    }

    /** 표 편집 — 칸마다 커서를 두고 타이핑한다. */
    private fun tableEditor(t: STable) {
        // Edits go to a row-by-row copy, so cancelling the dialog leaves the table unchanged.
        val work = t.cells.map { it.toMutableList() }.toMutableList()
        val model = object : AbstractTableModel() {
            override fun getRowCount() = work.size
            // The width comes from the first row. This holds because the add and remove column
            // buttons change every row alike.
            override fun getColumnCount() = work.firstOrNull()?.size ?: 0
            override fun getValueAt(r: Int, c: Int) = work[r][c]
            override fun isCellEditable(r: Int, c: Int) = true
            override fun setValueAt(v: Any?, r: Int, c: Int) { work[r][c] = v?.toString() ?: "" }
            override fun getColumnName(c: Int) = "${c + 1}열"
        }
        val jt = JTable(model).apply {
            font = Moa.ui(13f); rowHeight = 28
            // 글자를 치다가 곧바로 버튼을 눌러도 입력이 사라지지 않게 한다.
            putClientProperty("terminateEditOnFocusLost", true)
        }
        val btns = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            // The new row gets as many empty cells as there are columns.
            add(MButton("행 추가", null, BtnStyle.SECONDARY) { work.add(MutableList(model.columnCount) { "" }); model.fireTableStructureChanged() })
            add(MButton("열 추가", null, BtnStyle.SECONDARY) { work.forEach { it.add("") }; model.fireTableStructureChanged() })
            add(MButton("행 지우기", null, BtnStyle.GHOST) {
                // At least one row always stays. The selected row is removed, or the last one when
                // none is selected.
                if (work.size > 1) { val i = jt.selectedRow; work.removeAt(if (i >= 0) i else work.size - 1); model.fireTableStructureChanged() }
            })
            add(MButton("열 지우기", null, BtnStyle.GHOST) {
                // At least one column always stays. The selected column is removed from every row,
                // or the last one.
                if (model.columnCount > 1) { val c = jt.selectedColumn.let { if (it >= 0) it else model.columnCount - 1 }; work.forEach { it.removeAt(c) }; model.fireTableStructureChanged() }
            })
        }
        val panel = JPanel(BorderLayout(0, 8)).apply { add(btns, "North"); add(JScrollPane(jt).apply { preferredSize = Dimension(560, 260) }, "Center") }
        if (JOptionPane.showConfirmDialog(root, panel, "표 편집 — 첫 행은 머리글", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        // Ends a cell edit still in progress, so the last typed value is stored in work before it
        // is committed.
        if (jt.isEditing) jt.cellEditor.stopCellEditing()
        checkpoint()
        // 행 높이는 "한 칸의 높이"로 일정하게 유지
        val rh = t.h / t.rows.coerceAtLeast(1)
        t.cells = work
        t.h = rh * work.size
        touched()
    }

    /**
     * Calls select again so the stage lays out the text boxes for the new layout.
     */
    fun setLayout(l: Slide.Layout) { if (!editable()) return; checkpoint(); current.layout = l; select(index); touched() }
    /**
     * Every slide's own background is set back to white as well as the theme being changed.
     */
    fun setTheme(t: Deck.Theme) { if (!editable()) return; checkpoint(); deck.theme = t; deck.slides.forEach { it.bg = 0xffffff }; select(index); touched() }
    /**
     * Null means no custom background and stores white (0xffffff).
     */
    fun setBackground(c: Color?) { if (!editable()) return; checkpoint(); current.bg = c?.rgb?.and(0xffffff) ?: 0xffffff; select(index); touched() }
    /** 전체 화면으로 발표 시작 (F5) */

    fun slideShow(from: Int) {
        // i is separate from index, so moving through the show does not change which slide the
        // editor shows.
        val w = JWindow(SwingUtilities.getWindowAncestor(root)); var i = from
        val c = object : JComponent() {
            override fun paintComponent(g0: Graphics) {
                val g = g0 as Graphics2D; g.color = Color.BLACK; g.fillRect(0, 0, width, height)
                // The slide is letterboxed. On 1920×1200, s = min(2.667, 2.963) = 2.667, which
                // gives a 1920×1080 slide at y offset 60.
                val s = minOf(width / 720f, height / 405f)
                val gg = g.create(((width - 720 * s) / 2).toInt(), ((height - 405 * s) / 2).toInt(), (720 * s).toInt() + 1, (405 * s).toInt() + 1) as Graphics2D
                SlidePainter.paint(gg, deck, deck.slides[i], s); gg.dispose()
            }
        }
        // Going before the first slide or past the last closes the window.
        fun go(d: Int) { i += d; if (i !in deck.slides.indices) w.dispose() else c.repaint() }
        c.isFocusable = true
        // Back keys act only when i > 0. Escape closes the window, and any other key moves
        // forward.
        c.addKeyListener(object : KeyAdapter() { override fun keyPressed(e: KeyEvent) { when (e.keyCode) { KeyEvent.VK_ESCAPE -> w.dispose(); KeyEvent.VK_LEFT, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_PAGE_UP -> { if (i > 0) go(-1) }; else -> go(1) } } })
        // A right click on the first slide makes i = -1, so go() closes the window.
        c.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { go(if (SwingUtilities.isRightMouseButton(e)) -1 else 1) } })
        w.contentPane = c
        // Covers the screen that holds the editor, or the default screen when there is no window
        // ancestor.
        w.bounds = (SwingUtilities.getWindowAncestor(root)?.graphicsConfiguration ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration).bounds
        w.isVisible = true; c.requestFocusInWindow()
    }

    // ── 캔버스 ───────────────────────────────────────────
    private inner class Stage : JPanel(null) {
        /**
         * sc is pixels per slide unit, and ox, oy are the slide's top-left corner in stage pixels.
         * doLayout sets them, and the mouse and paint code read them.
         */
        var sc = 1f; var ox = 0; var oy = 0
        init {
            background = Moa.canvas; isFocusable = true
            add(titleArea); add(bodyArea)
            val ma = object : MouseAdapter() {
                // drag is 0 for none, 1 for move and 2 for resize. dx and dy hold the last pointer
                // position in slide units.
                var drag = 0; var dx = 0f; var dy = 0f
                // Turns pixels into slide units. With sc = 1.5 and ox = 40, e.x = 190 maps to 100.
                fun pt(e: MouseEvent) = Pair((e.x - ox) / sc, (e.y - oy) / sc)
                override fun mousePressed(e: MouseEvent) {
                    requestFocusInWindow(); val (mx, my) = pt(e)
                    // Picks the last box that contains the point or whose bottom-right corner is
                    // within 8 units, so a handle just outside a box still hits. The selection
                    // changes even when editing is locked.
                    selImg = current.boxes().lastOrNull { it.bounds().contains(mx, my) ||
                        (abs(it.x + it.w - mx) < 8f && abs(it.y + it.h - my) < 8f) }
                    drag = 0
                    val b = selImg
                    // A double click opens the editor before any checkpoint, so it adds no drag
                    // step.
                    if (b != null && e.clickCount == 2) { editObject(b); return }
                    if (b != null) {
                        if (!editable()) return
                        // The snapshot is taken on press, so a whole drag undoes as one step.
                        checkpoint()
                        // The resize zone (10 units) is a little wider than the pick tolerance
                        // (8).
                        drag = if (abs(b.x + b.w - mx) < 10f && abs(b.y + b.h - my) < 10f) 2 else 1
                        dx = mx; dy = my
                    }
                    stage.repaint()
                }
                override fun mouseDragged(e: MouseEvent) {
                    val im = selImg ?: return; if (drag == 0) return
                    val (mx, my) = pt(e)
                    // Moves by the change since the previous event, and dx and dy are updated
                    // after each event.
                    if (drag == 1) { im.x += mx - dx; im.y += my - dy }
                    else if (im.keepRatio) { val r = im.h / im.w; im.w = maxOf(16f, im.w + (mx - dx)); im.h = im.w * r }
                    else { im.w = maxOf(if (im is SShape && im.kind == SShape.Kind.LINE) 2f else 16f, im.w + (mx - dx)); im.h = maxOf(if (im is SShape && im.kind == SShape.Kind.LINE) 0f else 12f, im.h + (my - dy)) }
                    // The list repaints too, so the thumbnail follows the drag live.
                    dx = mx; dy = my; stage.repaint(); list.repaint()
                }
                // The slide is marked dirty once, on release, not on every motion.
                override fun mouseReleased(e: MouseEvent) { if (drag != 0) touched(); drag = 0 }
                override fun mouseMoved(e: MouseEvent) {
                    val (mx, my) = pt(e); val im = selImg
                    cursor = when {
                        im != null && abs(im.x + im.w - mx) < 10f && abs(im.y + im.h - my) < 10f -> Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)
                        current.boxes().any { it.bounds().contains(mx, my) } -> Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                        else -> Cursor.getDefaultCursor() }
                }
            }
            addMouseListener(ma); addMouseMotionListener(ma)
            // Bound only while the canvas itself has focus, so Backspace in the text areas still
            // deletes text.
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delImg")
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delImg")
            actionMap.put("delImg", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = deleteImage() })

            // The dashed border and placeholder depend on focus, so both focus changes repaint.
            val fl = object : FocusAdapter() { override fun focusGained(e: FocusEvent) = repaint(); override fun focusLost(e: FocusEvent) = repaint() }
            titleArea.addFocusListener(fl); bodyArea.addFocusListener(fl)
            // The bullets come from the body's lines, so each text change repaints them.
            bodyArea.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = repaint(); override fun removeUpdate(e: DocumentEvent) = repaint(); override fun changedUpdate(e: DocumentEvent) {}
            })
        }
        override fun doLayout() {
            // 창에 맞춤일 때 배율은 최소 0.2로 둔다.
            sc = if (zoomPct == 0) maxOf(minOf((width - 80f) / 720f, (height - 60f) / 405f), 0.2f) else zoomPct / 100f * 1.3333334f
            val w = (720 * sc).toInt(); val h = (405 * sc).toInt()
            // The slide is centred. The offsets go negative when the scaled slide is larger than
            // the stage.
            ox = (width - w) / 2; oy = (height - h) / 2
            place(titleArea, SlidePainter.titleBox(current), SlidePainter.titleSize(current), true)
            place(bodyArea, SlidePainter.bodyBox(current), SlidePainter.bodySize(current), false)
        }
        private fun place(a: JTextArea, r: Rectangle, size: Float, bold: Boolean) {
            // A layout that gives a zero-width box hides that text area.
            a.isVisible = r.width > 0
            // 본문(CONTENT)은 글머리표 자리만큼 왼쪽을 비운다.
            val pad = if (current.layout == Slide.Layout.CONTENT && !bold) 22 else 0
            // The -2 and +4 give vertical slack around the painted text box. The 22-unit pad
            // leaves room for the bullet dots drawn 18 units to the left.
            a.setBounds(ox + ((r.x + pad) * sc).toInt(), oy + (r.y * sc).toInt() - 2, ((r.width - pad) * sc).toInt(), (r.height * sc).toInt() + 4)
            // The font size is scaled with sc so the typed text lines up with the painted slide.
            a.font = SlidePainter.font(size * sc, bold)
            a.foreground = Color(if (bold) deck.theme.ink else deck.theme.sub)
            a.caretColor = Color(deck.theme.accent)
        }
        override fun paintComponent(g0: Graphics) {
            super.paintComponent(g0); val g = g0 as Graphics2D; Moa.antialias(g)
            val w = 720 * sc; val h = 405 * sc
            Moa.shadow(g, ox, oy, w, h, 2f, 6, 14)
            // Clipped to the slide rectangle plus 1 px, so the slide painter cannot draw outside
            // it.
            val gg = g.create(ox, oy, w.toInt() + 1, h.toInt() + 1) as Graphics2D
            SlidePainter.paint(gg, deck, current, sc, false); gg.dispose()
            // 선택 개체
            val im = selImg
            // Drawn only when the selection is on this slide. The 12 px handle is centred on the
            // bottom-right corner, where the resize zone is.
            if (im != null && im in current.boxes()) {
                val rx = ox + (im.x * sc).toInt(); val ry = oy + (im.y * sc).toInt()
                val rw = (im.w * sc).toInt(); val rh = (im.h * sc).toInt()
                g.color = Color(deck.theme.accent); g.stroke = BasicStroke(2f)
                g.drawRect(rx, ry, rw, rh)
                g.color = Color.WHITE; g.fillRect(rx + rw - 6, ry + rh - 6, 12, 12)
                g.color = Color(deck.theme.accent); g.drawRect(rx + rw - 6, ry + rh - 6, 12, 12)
            }
            // 자리표시자와 점선 테두리 — 포커스된 곳은 강조색
            listOf(Triple(titleArea, SlidePainter.titleBox(current), "제목을 입력하세요"),
                   Triple(bodyArea, SlidePainter.bodyBox(current), if (current.layout == Slide.Layout.CONTENT) "• 내용을 입력하세요" else "부제목을 입력하세요")).forEach { (a, r, ph) ->
                if (r.width == 0) return@forEach
                // The placeholder shows only when the area is empty and unfocused, drawn
                // translucent (alpha 140) at the area's baseline.
                if (a.text.isEmpty() && !a.isFocusOwner) {
                    g.font = a.font; g.color = Color(Moa.inkFaint.red, Moa.inkFaint.green, Moa.inkFaint.blue, 140)
                    g.drawString(tr(ph), a.x.toFloat(), a.y + g.fontMetrics.ascent.toFloat() + 2f)
                }
                g.color = if (a.isFocusOwner) Color(deck.theme.accent) else Color(0, 0, 0, 30)
                g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, floatArrayOf(4f, 4f), 0f)
                // The dashed border sits 4 px outside the box on every side.
                g.drawRect(ox + (r.x * sc).toInt() - 4, oy + (r.y * sc).toInt() - 4, (r.width * sc).toInt() + 8, (r.height * sc).toInt() + 8)
            }
            // 글머리표 — 강조색 점
            if (current.layout == Slide.Layout.CONTENT) {
                g.color = Color(deck.theme.accent)
                val fm = bodyArea.getFontMetrics(bodyArea.font)
                // 빈 줄에는 점을 찍지 않음
                try {
                    val root = bodyArea.document.defaultRootElement
                    for (li in 0 until root.elementCount) {
                        val el = root.getElement(li)
                        val line = bodyArea.document.getText(el.startOffset, el.endOffset - el.startOffset)
                        if (line.isBlank()) continue
                        val rr = bodyArea.modelToView2D(el.startOffset) ?: continue
                        // The dot diameter is 7 units but at least 4 px: at sc = 0.4, 7·0.4 = 2,
                        // so 4 is used.
                        g.fillOval(bodyArea.x - (18 * sc).toInt(), bodyArea.y + rr.bounds.y + fm.ascent / 2 - (2 * sc).toInt(), maxOf((7 * sc).toInt(), 4), maxOf((7 * sc).toInt(), 4))
                    }
                } catch (_: Exception) {}
            }
        }
    }

    // ── 썸네일 ──────────────────────────────────────────
    private inner class Thumb(val i: Int, val sel: Boolean) : JComponent() {
        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D; Moa.antialias(g)
            g.font = Moa.ui(11.5f, sel)
            g.color = if (sel) Moa.accentDeep else Moa.inkFaint
            g.drawString("${i + 1}", 6, 18)
            // With the list's fixed cell width of 200, w = 166 and h = 166·405/720 = 93; the left
            // 26 px hold the slide number.
            val w = width - 34; val h = (w * 405f / 720f).toInt(); val x = 26; val y = 8
            Moa.shadow(g, x, y, w, h, 4f, 3, 8)
            val gg = g.create(x, y, w, h) as Graphics2D
            SlidePainter.paint(gg, deck, deck.slides[i], w / 720f); gg.dispose()
            g.color = if (sel) Moa.accent else Moa.line; g.stroke = BasicStroke(if (sel) 2.5f else 1f)
            g.drawRect(x, y, w, h)
        }
    }

    // ── 레이아웃 ─────────────────────────────────────────
    private val stage = Stage()
    private val root = JPanel(BorderLayout())
    override val component: JComponent get() = root

    /**
     * Builds the panels, then fills the list and shows slide 0, which needs at least one slide in
     * the deck.
     */
    init {
        val left = JPanel(BorderLayout()).apply {
            background = Moa.app
            border = BorderFactory.createMatteBorder(0, 0, 0, 1, Moa.line)
            preferredSize = Dimension(214, 10)
            val sp = JScrollPane(list).apply { border = null }
            ThinScrollBarUI.apply(sp)
            add(sp, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.CENTER, 4, 6)).apply {
                isOpaque = false
                add(MButton("쪽 추가", Ico(Ico.K.PLUS, 14), BtnStyle.SECONDARY) { addSlide() })
                add(MButton(null, Ico(Ico.K.CLOSE, 14), BtnStyle.ICON, "쪽 지우기") { deleteSlide() }.apply { preferredSize = Dimension(30, 30) })
            }, BorderLayout.SOUTH)
        }
        val center = JPanel(BorderLayout()).apply {
            add(stage, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                background = Color.WHITE
                border = BorderFactory.createMatteBorder(1, 0, 0, 0, Moa.line)
                add(label("  발표자 메모", 11.5f, false, Moa.inkFaint).apply { border = EmptyBorder(6, 6, 0, 0) }, BorderLayout.NORTH)
                add(notes, BorderLayout.CENTER)
                preferredSize = Dimension(10, 92)
            }, BorderLayout.SOUTH)
        }
        root.add(left, BorderLayout.WEST); root.add(center, BorderLayout.CENTER)

        rebuild(); select(0)

        // The key map is on root for the focused component's ancestor, so shortcuts work from any
        // child, including the text areas.
        fun bindKey(ks: KeyStroke, n: String, act: () -> Unit) {
            root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, n)
            root.actionMap.put(n, object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = act() })
        }
        // Ctrl on most platforms and Command on macOS.
        val m = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, m), "newSlide") { addSlide() }
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, m), "undo") { undo() }
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Y, m), "redo") { redo() }
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, m), "save") { onSave?.invoke() }
        // F5 starts from the first slide and Shift+F5 from the current one.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "show") { slideShow(0) }
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK), "showCur") { slideShow(index) }
        // Delete in the thumbnail list removes the whole slide, whereas on the canvas it removes
        // the selected box.
        list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "del")
        list.actionMap.put("del", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = deleteSlide() })
    }

    /**
     * From fit mode, zooming starts at 100, so 0 becomes 110. It steps by 10 up to a limit of 300.
     */
    override fun zoomIn() { zoomPct = ((if (zoomPct == 0) 100 else zoomPct) + 10).coerceAtMost(300); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    /**
     * From fit mode, 0 becomes 90; the floor is 30.
     */
    override fun zoomOut() { zoomPct = ((if (zoomPct == 0) 100 else zoomPct) - 10).coerceAtLeast(30); stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    override fun zoomReset() { zoomPct = 100; stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    override fun fitWidth() { zoomPct = 0; stage.revalidate(); stage.doLayout(); stage.repaint(); onStatus?.invoke() }
    /**
     * Fit mode is reported as 100 whatever the real scale is. The setter relays out but does not
     * call onStatus.
     */
    override var zoomPercent: Int
        get() = if (zoomPct == 0) 100 else zoomPct
        set(p) { zoomPct = p; stage.revalidate(); stage.doLayout(); stage.repaint() }

    /**
     * Shows the 1-based slide number, the count, the layout and theme labels, and a marker while
     * there are unsaved changes.
     */
    override fun status(): String = "${index + 1} / ${deck.slides.size}쪽   ·   ${current.layout.label}   ·   ${deck.theme.label}${if (dirty) "   ·   고침" else ""}"
    /**
     * Deferred so the request runs after the component has been shown.
     */
    fun focus() { SwingUtilities.invokeLater { titleArea.requestFocusInWindow() } }
}
