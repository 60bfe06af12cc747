/*
 * Handles editing on the inherited doc: caret and selection movement, IME composition, and
 * keyboard commands, with lay rebuilt from doc after each change. Ime inserts uncommitted IME text
 * straight into the paragraph and records its span in comp, so the next IME event can remove it
 * before applying new text. Keys.keyPressed first offers each key to the cell selection, then to
 * pending shape placement, then to the selected object, and only then to text editing and
 * shortcuts. Printable characters are left to keyTyped, which can be told through swallowTyped to
 * drop one event.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.ShapeKind
import java.awt.Cursor
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.InputMethodEvent
import java.awt.event.InputMethodListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.font.TextHitInfo
import java.awt.im.InputMethodRequests
import java.text.AttributedCharacterIterator
import java.text.AttributedString
import java.text.CharacterIterator
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.collections.ArrayDeque

/**
 * 文書の編集ビュー。キャレット・選択・IME 合成・キー入力を扱う。
 */
class EditorView : DocView {
    private val layouter = Layouter()
    /**
     * Built once from doc at construction; the IME handler rebuilds it with layouter.layout(doc)
     * after every change it makes to doc.
     */
    private var lay: DocLayout = layouter.layout(doc)

    /** キャレット / 選択アンカー / IME 合成中範囲（[block, offset, len]）。 */
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    /**
     * Non-null only while composed text sits inside doc; it is set right after that text is
     * inserted, and removeComposition runs at the start of every IME event.
     */
    private var comp: Triple<Int, Int, Int>? = null
    var dirty = false
        private set
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    /** Hook fired when the user tries to edit but can't (read-only mode). */
    var onLocked: (() -> Unit)? = null

    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()

    /**
     * Source of the input context used to end a composition, and the component that is revalidated
     * after edits.
     */
    private val canvas: JComponent
    /**
     * Its viewport height is the step used by Page Up and Page Down.
     */
    private val scroll: JScrollPane

    /** Index of the selected object, if any. */
    private var selObj: Int? = null
    private var cellSel: CellSel? = null
    /** Set to drop the next keyTyped event. */
    private var swallowTyped = false
    /** Time of the last IME input handled inside a cell selection. */
    private var lastImeAct = 0L
    /** Shape waiting to be placed. */
    private var pendingShape: ShapeKind? = null

    private inner class Ime : InputMethodListener {
        /**
         * All characters of the event are collected into sb, and committedCharacterCount splits
         * them; for text "abc" with count 1, committed is "a" and composed is "bc".
         */
        override fun inputMethodTextChanged(e: InputMethodEvent) {
            val it = e.text
            val sb = StringBuilder()
            if (it != null) {
                var c = it.first()
                while (c != CharacterIterator.DONE) {
                    sb.append(c); c = it.next()
                }
            }
            // Clamped so the split never exceeds the collected text; a null text gives an empty sb
            // and n = 0.
            val n = e.committedCharacterCount.coerceAtMost(sb.length)
            val committed = sb.substring(0, n)
            val composed = sb.substring(n)
            // Read-only: swallow the IME input and end the composition; a real commit goes to onLocked.
            if (!canEdit()) {
                e.consume()
                canvas.inputContext?.endComposition()
                if (committed.isNotEmpty()) onLocked?.invoke()
                return
            }
            // Inside a cell selection, IME input types into the cell; input within 400 ms of the
            // previous one is swallowed.
            if (cellSel != null) {
                e.consume()
                val now = System.currentTimeMillis()
                // Only accepted events update lastImeAct; with events at 1000, 1300 and 1500 ms,
                // the second is dropped (300 ≤ 400) and the third passes (500 > 400).
                if (now - lastImeAct > 400 && (committed + composed).isNotEmpty()) {
                    lastImeAct = now
                    // End the composition before typing into the cell.
                    canvas.inputContext?.endComposition()
                    cellSelIme(committed + composed)
                }
                return
            }
            // The old composed text is removed first, and the layout is rebuilt if there was any,
            // so typeText and the insertion below work on positions without it.
            val hadComp = comp != null
            removeComposition()
            if (hadComp) lay = layouter.layout(doc)
            if (committed.isNotEmpty()) typeText(committed)
            if (composed.isNotEmpty()) {
                // Composed text replaces a selection; the checkpoint is taken before the deletion.
                if (hasSel) {
                    checkpoint(); deleteSelection()
                }
                // リストマーカー上にキャレットがあれば本文側へ進める。
                movePastListMarker()
                val f = currentFmt()
                doc.para(caret.block).insert(caret.offset, composed, f)
                // Records where the composed text now lives; the caret goes after it and anchor is
                // collapsed onto the caret, so no selection remains.
                comp = Triple(caret.block, caret.offset, composed.length)
                caret = Pos(caret.block, caret.offset + composed.length); anchor = caret
                // Full relayout while composing.
                lay = layouter.layout(doc)
                // onDirty fires only on the first change, when dirty goes from false to true.
                if (!dirty) {
                    dirty = true; onDirty?.invoke()
                }
                canvas.revalidate()
                afterMove(false)
            } else if (hadComp && committed.isEmpty()) {
                // Composition cleared without a commit: rebuild the layout.
                lay = layouter.layout(doc); canvas.revalidate(); afterMove(false)
            }
            e.consume()
        }

        /**
         * Ignored, because caret placement follows from comp and the text event above.
         */
        override fun caretPositionChanged(e: InputMethodEvent) { e.consume() }
    }

    /** InputMethodRequests to keep the candidate window anchored at the caret. */
    private inner class ImeRequests : InputMethodRequests {
        /**
         * The caret rectangle is in canvas coordinates and is converted to screen coordinates;
         * without a caret it falls back to a 2×16 box at the canvas origin.
         */
        override fun getTextLocation(offset: TextHitInfo?): Rectangle {
            val r = caretRect() ?: Rectangle(0, 0, 2, 16)
            val p = Point(r.x, r.y); SwingUtilities.convertPointToScreen(p, canvas)
            return Rectangle(p.x, p.y, r.width, r.height)
        }

        /**
         * No hit offsets or committed text are reported, so the input method sees no surrounding
         * text.
         */
        override fun getLocationOffset(x: Int, y: Int): TextHitInfo? = null
        override fun getInsertPositionOffset(): Int = caret.offset
        override fun getCommittedText(b: Int, e: Int, a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator =
            AttributedString("").iterator
        override fun getCommittedTextLength(): Int = 0
        override fun cancelLatestCommittedText(a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator? = null
        /**
         * The selected text is sent as plain text between the two ends returned by sel().
         */
        override fun getSelectedText(a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator =
            AttributedString(if (hasSel) { val (s, e) = sel(); doc.plainText(s, e) } else "").iterator
    }

    /** Drag state for an image: start values plus the current positions [cur] and [curY]. */
    private class ImgDrag(
        val block: Int,
        val start: Float,
        val w: Float,
        val h: Float,
        val page: Int,
        val left: Float,
        val top: Float,
        val sign: Int = 1,
        val startY: Float = 0f,
        val free: Boolean = false,
    ) {
        /**
         * Only cur and curY change during a drag; they start from start and startY, while the
         * constructor values stay fixed.
         */
        var cur = start
        var curY = startY
    }

    private inner class Keys : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            val ctrl = e.isControlDown || e.isMetaDown; val sh = e.isShiftDown
            // Reset on every key press so that a stale flag cannot drop a later keyTyped.
            swallowTyped = false
            // In-cell navigation/editing for a selected table cell.
            if (cellSel != null && cellSelKey(e)) {
                e.consume(); return
            }
            // Insert shape: Esc cancels the pending shape placement.
            if (pendingShape != null && e.keyCode == KeyEvent.VK_ESCAPE) {
                pendingShape = null; canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR); e.consume(); return
            }
            // Keys for a selected object.
            if (selObj != null && objectKey(e)) {
                e.consume(); return
            }
            val handled = when (e.keyCode) {
                // While a composition is active, Backspace is not handled here and is left
                // unconsumed for the input method.
                KeyEvent.VK_BACK_SPACE -> if (comp == null) {
                    backspace(ctrl); true
                } else false

                KeyEvent.VK_DELETE -> {
                    commitComposition(); deleteForward(ctrl); true
                }

                KeyEvent.VK_ENTER -> {
                    // ^Enter / ^⇧Enter insert a page / column break; plain Enter splits the paragraph.
                    commitComposition()
                    if (ctrl && e.isShiftDown) columnBreak()
                    else if (ctrl) pageBreak()
                    else newParagraph()
                    true
                }

                KeyEvent.VK_TAB -> {
                    // Tab / Shift+Tab change the list level at the marker edge; otherwise a tab character.
                    commitComposition()
                    val lp = doc.blocks.getOrNull(caret.block) as? EPara
                    val ml = lp?.let { listMarker(it)?.length }
                    // Example: a list paragraph whose marker is "1. " (length 3) with the caret at
                    // offset 3 and no selection gets a level change, while the caret at offset 5
                    // gets a tab character.
                    if (lp != null && lp.pfmt.list != 0 && ml != null && !hasSel && caret.offset == ml) listLevel(if (e.isShiftDown) -1 else 1)
                    else typeText("\t")
                    true
                }

                KeyEvent.VK_LEFT -> {
                    // Without Shift, an existing selection collapses to its start (Right collapses
                    // to its end) instead of moving the caret.
                    if (!sh && hasSel) move(sel().first, false)
                    else move(if (ctrl) wordLeft() else left(caret), sh)
                    true
                }

                KeyEvent.VK_RIGHT -> {
                    if (!sh && hasSel) move(sel().second, false)
                    else move(if (ctrl) wordRight() else right(caret), sh)
                    true
                }

                KeyEvent.VK_UP -> {
                    // Up and Down are the only moves that pass keepGoal = true.
                    move(vertical(-1), sh, keepGoal = true); true
                }

                KeyEvent.VK_DOWN -> {
                    move(vertical(1), sh, keepGoal = true); true
                }

                KeyEvent.VK_HOME -> {
                    move(if (ctrl) Pos(0, 0) else lineHome(), sh); true
                }

                KeyEvent.VK_END -> {
                    // Ctrl+End targets nearestPara for the last block instead of a line end.
                    move(if (ctrl) nearestPara(doc.blocks.size - 1, false) else lineEnd(), sh); true
                }

                KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN -> {
                    // Jump ~one viewport, keeping the caret's screen column (hit-test a shifted point).
                    val r = caretRect() ?: return
                    // Example: with a viewport height of 600 and the caret at y = 100, Page Down
                    // hit-tests (x, 702); the +2 puts the point just below the shifted top edge.
                    val dy = scroll.viewport.height * (if (e.keyCode == KeyEvent.VK_PAGE_UP) -1 else 1)
                    move(hit(Point(r.x, r.y + dy + 2)), sh); true
                }

                else -> false
            }
            // Only unhandled keys reach the shortcut table, and only with Ctrl or Meta held; an
            // unknown combination returns without consuming the event.
            if (handled) e.consume(); else if (ctrl) {
                when (e.keyCode) {
                    KeyEvent.VK_B -> toggleBold(); KeyEvent.VK_I -> toggleItalic()
                    KeyEvent.VK_U -> toggleUnderline()
                    KeyEvent.VK_E -> setAlign(Align.CENTER); KeyEvent.VK_L -> setAlign(Align.LEFT)
                    KeyEvent.VK_R -> setAlign(Align.RIGHT); KeyEvent.VK_J -> setAlign(Align.JUSTIFY)
                    // ^] / ^[ grow/shrink the size.
                    KeyEvent.VK_CLOSE_BRACKET -> growSize(1); KeyEvent.VK_OPEN_BRACKET -> growSize(-1)
                    // Ctrl+Shift+Z and Ctrl+Y both redo.
                    KeyEvent.VK_Z -> if (sh) redo() else undo()
                    KeyEvent.VK_Y -> redo()
                    KeyEvent.VK_X -> cut()
                    KeyEvent.VK_C -> copy()
                    KeyEvent.VK_V -> paste()
                    KeyEvent.VK_A -> selectAll()
                    KeyEvent.VK_S -> onSave?.invoke()
                    KeyEvent.VK_P -> print()
                    KeyEvent.VK_F -> showFind(false)
                    KeyEvent.VK_H -> showFind(true)
                    else -> {
                        return
                    }
                }
                e.consume()
            }
        }

        override fun keyTyped(e: KeyEvent) {
            // Printable characters arrive via keyTyped after keyPressed handled control keys.
            val c = e.keyChar
            if (swallowTyped) { swallowTyped = false; e.consume(); return }
            // Ctrl characters were dealt with in keyPressed and are dropped here, but Ctrl+Alt
            // (AltGr on some keyboards) still passes; Meta always drops.
            if (e.isControlDown && !e.isAltDown || e.isMetaDown) return
            // In a cell selection a printable character types into the selected cell.
            if (cellSel != null && c != KeyEvent.CHAR_UNDEFINED && c >= ' ' && c.code != 127) {
                typeIntoSelectedCell(c.toString())
                e.consume()
                return
            }
            // Non-printable characters are ignored; printable ones commit any composition and are typed.
            if (c == KeyEvent.CHAR_UNDEFINED || c < ' ' || c.code == 127) return
            commitComposition()
            typeText(c.toString())
            e.consume()
        }
    }

    /**
     * It overrides nothing, so every MouseAdapter callback keeps its default empty body.
     */
    private inner class Mouse : MouseAdapter()
}
