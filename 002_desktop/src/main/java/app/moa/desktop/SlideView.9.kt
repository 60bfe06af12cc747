/*
 * Edits the objects on the current slide: deleting, copying, cutting, pasting, duplicating,
 * grouping, spacing, layering, aligning, styling shapes and setting animations. Nearly every
 * change starts from the current selection and returns early when it is empty or editable() is
 * false. Otherwise it calls checkpoint() once before the first change and touched() after the
 * last. The slide clip and the group ids tie the copy, paste and duplicate paths together, because
 * cloneAll gives clones new group ids while keeping members of one group together.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JTextPane
import javax.swing.text.JTextComponent

/** Slide editing view. */
class SlideView : DocView {

    /**
     * Called by putAll, groupObjs and ungroupObjs after they change the selection or its grouping.
     */
    var onSelection: (() -> Unit)? = null

    private var index = 0

    /**
     * Holds the dup() results of the last copy, never the selection list itself; pasteObj replaces
     * it with an offset clone on every paste.
     */
    private var clip: List<SBox> = emptyList()

    internal val titleArea = JTextPane()

    private val bodyArea = JTextPane()

    internal val sel = ArrayList<SBox>()

    private var selCell: Pair<Int, Int>? = null

    /**
     * pasteObj reads this as the text component when a non-placeholder shape is being edited in
     * place.
     */
    private var inlineEditor: JComponent? = null

    internal val stage = Stage()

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
        setSelImg(null); select(index, true); touched()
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
        val i = l.indexOf(b)
        // Swaps the object with its next neighbour, and does nothing if it is already last.
        if (i >= 0 && i < l.lastIndex) { l[i] = l[i + 1]; l[i + 1] = b }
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
        val u = if (l.size > 1) selBounds()!! else Rectangle2D.Float(0f, 0f, 720f, 405f)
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

    fun setShapeFill(c: Color?) = shapes { it.fill = c?.rgb ?: 0 }
    /**
     * Giving a shape with zero line width a line colour also sets its width to 1.2, so the line
     * shows.
     */
    fun setShapeLine(c: Color?) = shapes { it.line = c?.rgb ?: 0; if (c != null && it.lineWidth == 0f) it.lineWidth = 1.2f }
    fun setShapeTextColor(c: Color?) = shapes { it.textColor = c?.rgb ?: 0; SvgEngine.forget(precompile(it, this)) }
    /**
     * The size never drops below 6, whatever d is.
     */
    fun fontBigger(d: Float) = shapes { it.size = (it.size + d).coerceAtLeast(6f) }
    /** Exact font size for every selected shape. */
    fun setFontSize(v: Float) = shapes { it.size = v }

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
}
