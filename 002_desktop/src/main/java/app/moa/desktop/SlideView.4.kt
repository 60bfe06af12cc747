/*
 * Slide editor view over a deck that is mutated in place, with a selection of boxes on the current
 * slide, undo and redo snapshot stacks, and title and body text panes. Geometry commands (resize,
 * resizeMany, nudge) write box coordinates directly. Format commands all go through fmt, which
 * takes its targets from fmtTargets, checkpoints, applies a style lambda to placeholders and a
 * shape lambda to shapes, then clears the styleKeys cache so styleArea restyles the panes on the
 * next render. styleArea sets syncing while it rewrites pane attributes. The print helpers count
 * pages over the slides that would be printed.
 */
package app.moa.desktop

import java.awt.Color
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

class SlideView : DocView {
    /** The edited deck — mutate it in place. */
    private val deck: Deck

    /**
     * Invoked after the selection or the formatting of the selection changes, so listeners can
     * refresh.
     */
    private var onSelection: (() -> Unit)? = null

    // —— editing surface ——
    private var masterMode = false
    /** Undo/redo snapshot stacks. */
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    /** Text panes for the title and body placeholders. */
    internal val titleArea: JTextPane
    private val bodyArea: JTextPane
    /** Set while a pane is restyled from the model. */
    private var syncing = false

    /** Selected boxes on the current slide; empty = none. */
    internal val sel = ArrayList<SBox>()

    /** Selected table cell (row, col), if any. */
    private var selCell: Pair<Int, Int>? = null

    internal val hitLayer: HitLayer

    /** The style keys already baked into each pane, so we restyle a pane only when its look changes. */
    private val styleKeys = HashMap<JTextPane, String>()

    /** Which text area had focus last (0=title,1=body) — formats target it when no shape is selected. */
    internal var lastArea = -1

    var onNew: (() -> Unit)? = null
    var onOpen: (() -> Unit)? = null
    var onSaveAs: (() -> Unit)? = null
    var printMode: PrintMode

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
    override fun selectAll() {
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
    fun fmtColor(c: Color?) { fmt({ s, l -> fmtColorStyle(c, s, l) }, { fmtColorShape(c, this, it) }) }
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
}
