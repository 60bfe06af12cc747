/*
 * Tracks editing state for one Deck: which slide or the master is shown, the selected boxes, the
 * open inline text editor, and the mapping between slide coordinates and stage pixels. The mapping
 * uses the stage's origin (ox, oy) and scale sc. Hit tests turn a stage point into slide
 * coordinates, look for slide objects first, and only then look at the title and body
 * placeholders. The selection is kept in sel and always read back through selection, which filters
 * the current slide's boxes.
 */
package app.moa.desktop

import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.io.File
import kotlin.math.abs

class SlideView(
    val deck: Deck,
    var file: File? = null,
    var savedFormat: String? = null,
) : DocView {
    /**
     * Holds the copy() of every slide and of the master, plus the slide index, so a whole deck
     * state can be stored as one value.
     */
    private class Snap(val slides: List<Slide>, val master: Slide, val index: Int)

    var overwriteOk = false
    var preferExt: String? = null
    override var onStatus: (() -> Unit)? = null
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    var canEdit: () -> Boolean = { true }
    var onLocked: (() -> Unit)? = null
    var onSelection: (() -> Unit)? = null
    var untitled: String = ""
    var dirty = false
        private set
    var index = 0
        private set
    var masterMode = false
        private set

    private val list = javax.swing.JList<Int>()
    private var syncing = false
    internal val sel = ArrayList<SBox>()
    // selected cell of the selected table, or null
    private var selCell: Pair<Int, Int>? = null
    // inline text editor mounted on the stage, and the action that commits its text
    private var inlineEditor: javax.swing.JComponent? = null
    private var inlineCommit: (() -> Unit)? = null
    internal val stage = Stage()
    internal var lastArea = 0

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
        if (!title) {
            val nest = "moaLvlDown"
            val lift = "moaLvlUp"
            inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0), nest)
            actionMap.put(nest, object : javax.swing.AbstractAction(){ override fun actionPerformed(e: java.awt.event.ActionEvent){ moaTryIndentLevel(this@apply, +1) } })
            inputMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, java.awt.event.InputEvent.SHIFT_DOWN_MASK), lift)
            actionMap.put(lift, object : javax.swing.AbstractAction(){ override fun actionPerformed(e: java.awt.event.ActionEvent){ moaTryIndentLevel(this@apply, -1) } })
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
    private var selImg: SBox?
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
    private fun endInline(commit: Boolean = true) {
        val ed = inlineEditor ?: return
        // The fields are cleared before the commit runs, so a nested endInline call stops at the
        // null check.
        val c = inlineCommit; inlineEditor = null; inlineCommit = null
        SlidePainter.setEditing(null)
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

}
