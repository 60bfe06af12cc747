/*
 * EditorView is an editable document view that lays out an EDoc with Layouter and keeps the caret,
 * anchor, undo/redo stacks and an in-progress input-method composition as shared state. Key
 * presses go through Keys, which handles navigation and shortcuts in keyPressed and inserts
 * printable characters in keyTyped. Ime writes uncommitted composed text straight into the
 * paragraph, records it in comp, and removes it again at the start of the next input-method event.
 * After an edit, lay is recomputed from doc, and FormatBar.sync copies the format at the caret
 * into the toolbar controls.
 */
package app.moa.desktop

import app.docviewer.api.Align
import java.awt.Color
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
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

class EditorView(initial: EDoc, devicePx: Float) : DocView {
    companion object {
        /** 글자 크기 표기: 정수면 소수점 없이, 아니면 소수 한 자리. */
        fun fmtSize(s: Float): String = if (s % 1f == 0f) s.toInt().toString() else "%.1f".format(s)
    }

    private val layouter = Layouter(devicePx)
    private var lay = layouter.layout(initial)
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    /**
     * Non-null only while composed text sits in the document. Ime removes that span before it
     * applies the next input-method event.
     */
    private var comp: Triple<Int, Int, Int>? = null   // 미확정 글자 (block, offset, len)
    /**
     * Ime sets this only on the first change, so onDirty fires once until the flag is cleared
     * through the private setter.
     */
    var dirty = false
        private set
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    var onLocked: (() -> Unit)? = null

    /**
     * sync enables the undo and redo buttons only when the matching deque is not empty.
     */
    private val undo = ArrayDeque<Snap>(); private val redo = ArrayDeque<Snap>()

    private val canvas: JComponent; private val ruler: Ruler
    private val scroll: JScrollPane; private val root: JPanel
    private var selObj: Int? = null
    private var cellSel: CellSel? = null   // null 아님 = 표 셀 영역 선택 중
    /**
     * keyPressed resets this flag on every key. When it is set, keyTyped drops exactly one typed
     * event.
     */
    private var swallowTyped = false
    /**
     * Time in milliseconds of the last input-method text sent to a cell selection. Ime uses it for
     * a 400 ms gate.
     */
    private var lastImeAct = 0L

    // ==================================================================
    // 서식 막대
    private inner class FormatBar : JPanel() {
        /**
         * Raised only while sync() writes the current format into the controls.
         */
        private var syncing = false

        fun sync() {
            syncing = true
            val f = currentFmt()
            bold.setOn(f.bold); italic.setOn(f.italic); under.setOn(f.underline); strike.setOn(f.strike)
            if (!sizeField.hasFocus()) sizeField.text = fmtSize(f.size)
            // A null font means the default face, which is shown by name. openFonts maps choosing
            // that name back to null.
            val fam = f.font ?: "함초롬바탕"
            fontB.text = fam; fontB.font = Moa.ui(13f)
            // ORing in 0xFF000000 forces full alpha, so a color stored without an alpha byte still
            // shows opaque. A highlight of 0 shows an empty swatch.
            colorB.setSwatch(Color(f.color or 0xFF000000.toInt(), true))
            hiB.setSwatch(if (f.highlight != 0) Color(f.highlight or 0xFF000000.toInt(), true) else null)
            val pf = doc.para(caretBlock()).pfmt
            // An alignment from cellAlignNow, when present, takes priority over the paragraph's
            // own alignment.
            val curAlign = cellAlignNow() ?: pf.align
            for ((a, b) in aligns) b.setOn(a == curAlign)
            spacingB.text = "${pf.lineSpacing}%"
            undoB.isEnabled = undo.isNotEmpty(); redoB.isEnabled = redo.isNotEmpty()
            syncing = false
            ruler.repaint()
        }

        // 글꼴 목록 팝업: 자주 쓰는 글꼴 + 전체 글꼴 선택 창
        private fun openFonts(b: DropButton) {
            val pop = MPopup()
            val cur = currentFmt().font ?: "함초롬바탕"
            pop.addHeader("자주 쓰는 글꼴")
            for (n in FontList.common()) {
                pop.addItem(n, FontList.preview(n), n == cur) {
                    // Choosing the default face stores null rather than its name, which matches
                    // how sync reads it.
                    setFont(if (n == "함초롬바탕") null else n); focus()
                }
            }
            pop.addSep()
            pop.addItem("모든 글꼴…") {
                FontList.chooser(root, cur) { n -> setFont(if (n == "함초롬바탕") null else n); focus() }
            }
            pop.show(b, 0, b.height + 4)
        }

        // 글자 색 팝업 (선택 없으면 검정)
        private fun pickColor(b: JComponent) {
            // A null choice, the "default" entry, becomes black.
            ColorPopup.show(b, "글자 색", ColorPopup.swatches, "기본(검정)") { c ->
                setColor(c ?: Color.BLACK); focus()
            }
        }

        // 형광펜 팝업 (기본 형광색 네 가지 추가)
        private fun pickHighlight(b: JComponent) {
            // Four fixed highlight colors are added after the shared highlight list.
            ColorPopup.show(b, "형광펜", ColorPopup.highlights + listOf(0xFFE066, 0xB6F0FF, 0xFFC2E0, 0xD8F5A2),
                "형광펜 없음") { c -> setHighlight(c); focus() }
        }

        // 줄 간격 팝업
        private fun pickSpacing(b: DropButton) {
            val pop = MPopup()
            pop.addHeader("줄 간격")
            val cur = doc.para(caretBlock()).pfmt.lineSpacing
            // Only a spacing equal to one of these presets is shown as checked. For a value such
            // as 150, no item is marked.
            for (v in listOf(100, 130, 160, 180, 200, 250, 300)) {
                pop.addItem("$v%", null, v == cur) { setLineSpacing(v); focus() }
            }
            pop.show(b, 0, b.height + 4)
        }

        private val undoB: MButton; private val redoB: MButton
        private val fontB: DropButton
        private val sizeField: MField
        private val bold: ToolToggle; private val italic: ToolToggle
        private val under: ToolToggle; private val strike: ToolToggle
        private val colorB: SwatchButton; private val hiB: SwatchButton
        private val aligns: List<Pair<Align, ToolToggle>>
        private val spacingB: DropButton
    }

    // 입력기(IME) 조합 처리
    private inner class Ime : InputMethodListener {
        override fun inputMethodTextChanged(e: InputMethodEvent) {
            val it = e.text
            val sb = StringBuilder()
            if (it != null) {
                var c = it.first()
                while (c != CharacterIterator.DONE) { sb.append(c); c = it.next() }
            }
            // The first committedCharacterCount characters are final and the rest are still being
            // composed. For "한글" with a count of 1, committed is "한" and composed is "글". The
            // coerceAtMost call keeps the substring in range if the count is larger than the text.
            val committed = sb.substring(0, e.committedCharacterCount.coerceAtMost(sb.length))
            val composed = sb.substring(committed.length)
            if (!canEdit()) {
                e.consume()
                canvas.inputContext?.endComposition()
                // Composing alone does not trigger onLocked. Only committed text does.
                if (committed.isNotEmpty()) onLocked?.invoke()
                return
            }
            // 셀 영역 선택 중: 짧은 간격의 중복 입력은 무시
            if (cellSel != null) {
                e.consume()
                val now = System.currentTimeMillis()
                // Committed and composed text go to cellSelIme together, at most once per 400 ms.
                // The composition is then ended, so the next keystroke starts fresh.
                if (now - lastImeAct > 400L && (committed + composed).isNotEmpty()) {
                    lastImeAct = now
                    canvas.inputContext?.endComposition()
                    cellSelIme(committed + composed)
                }
                return
            }
            // The previous preview has to come out before committed text is typed, so that
            // typeText works on offsets without the stale span. Layout is redone only when a
            // preview was removed.
            val hadComp = comp != null
            removeComposition()
            if (hadComp) lay = layouter.layout(doc)
            if (committed.isNotEmpty()) typeText(committed)
            if (composed.isNotEmpty()) {
                // Composed text replaces the selection, and a checkpoint is taken before it is
                // deleted.
                if (hasSel) { checkpoint(); deleteSelection() }
                val f = currentFmt()
                doc.para(caret.block).insert(caret.offset, composed, f)
                // Example: with the caret at (2,5) and "가" composed, comp becomes (2,5,1) and the
                // caret moves to (2,6) with the anchor collapsed onto it.
                comp = Triple(caret.block, caret.offset, composed.length)
                caret = Pos(caret.block, caret.offset + composed.length)
                anchor = caret
                lay = layouter.layout(doc)
                if (!dirty) { dirty = true; onDirty?.invoke() }
                canvas.revalidate()
                afterMove(false)
            } else if (hadComp && committed.isEmpty()) {
                lay = layouter.layout(doc)
                canvas.revalidate()
                afterMove(false)
            }
            e.consume()
        }

        override fun caretPositionChanged(e: InputMethodEvent) {
            e.consume()
        }
    }

    private inner class ImeRequests : InputMethodRequests {
        override fun getTextLocation(offset: TextHitInfo?): Rectangle {
            // The caret rectangle is in canvas coordinates and is converted to the screen for the
            // IME window. If no caret rectangle exists, a 2×16 box at the canvas origin is used.
            val r = caretRect() ?: Rectangle(0, 0, 2, 16)
            val p = Point(r.x, r.y)
            SwingUtilities.convertPointToScreen(p, canvas)
            return Rectangle(p.x, p.y, r.width, r.height)
        }

        override fun getLocationOffset(x: Int, y: Int): TextHitInfo? = null

        /**
         * This is the offset inside the caret's block only, not a position in the whole document.
         */
        override fun getInsertPositionOffset(): Int = caret.offset

        override fun getCommittedText(b: Int, e: Int, a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator =
            AttributedString("").iterator

        /**
         * No committed text is exposed to the input method, so reconversion has nothing to read.
         */
        override fun getCommittedTextLength(): Int = 0

        override fun cancelLatestCommittedText(a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator? = null

        override fun getSelectedText(a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator {
            // The selection from sel() is returned as plain text, and an empty string is returned
            // when nothing is selected.
            val s = if (hasSel) sel().let { doc.plainText(it.first, it.second) } else ""
            return AttributedString(s).iterator
        }
    }

    // 그림 끌기 크기 미리보기
    private class ImgDrag(
        val block: Int, val start: Float, val w: Float, val h: Float,
        val page: Int, val left: Float, val top: Float
    ) {
        var cur = start
    }

    private inner class Keys : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            // The Meta key counts as Ctrl, so Command shortcuts behave the same as Ctrl shortcuts.
            val ctrl = e.isControlDown || e.isMetaDown; val sh = e.isShiftDown
            swallowTyped = false
            // 표 셀 영역 선택 중이면 셀 선택 키 처리 먼저
            if (cellSel != null && cellSelKey(e)) { e.consume(); return }
            // 개체 선택 중이면 개체 키 처리 먼저
            if (selObj != null && objectKey(e)) { e.consume(); return }
            var used = true
            when (e.keyCode) {
                // During composition Backspace is left unconsumed so the input method can edit its
                // own text.
                KeyEvent.VK_BACK_SPACE -> if (comp == null) backspace(ctrl) else used = false
                KeyEvent.VK_DELETE -> { commitComposition(); deleteForward(ctrl) }
                KeyEvent.VK_ENTER -> { commitComposition(); if (ctrl) pageBreak() else newParagraph() }
                // Without Shift, an existing selection collapses to its start for Left or to its
                // end for Right, instead of moving one step.
                KeyEvent.VK_LEFT -> if (!sh && hasSel) move(sel().first, false) else move(if (ctrl) wordLeft() else left(caret), sh)
                KeyEvent.VK_RIGHT -> if (!sh && hasSel) move(sel().second, false) else move(if (ctrl) wordRight() else right(caret), sh)
                KeyEvent.VK_UP -> move(vertical(-1), sh, true)
                KeyEvent.VK_DOWN -> move(vertical(1), sh, true)
                KeyEvent.VK_HOME -> move(if (ctrl) Pos(0, 0) else lineHome(), sh)
                KeyEvent.VK_END -> move(if (ctrl) nearestPara(doc.blocks.size - 1, false) else lineEnd(), sh)
                KeyEvent.VK_TAB -> { commitComposition(); typeText("\t") }
                KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN -> {
                    // With no caret rectangle the key is neither moved on nor consumed. Otherwise
                    // the hit point moves by one viewport height, plus 2 px to land inside a line.
                    val r = caretRect() ?: return
                    val dy = scroll.viewport.height * if (e.keyCode == KeyEvent.VK_PAGE_UP) -1 else 1
                    move(hit(Point(r.x, r.y + dy + 2)), sh)
                }
                else -> used = false
            }
            // Letter shortcuts are checked only when the first table did not use the key, so Ctrl
            // with arrows, Home, End and Enter stay handled above.
            if (!used && ctrl) {
                used = true
                when (e.keyCode) {
                    KeyEvent.VK_A -> selectAll()
                    KeyEvent.VK_C -> copy()
                    KeyEvent.VK_X -> cut()
                    KeyEvent.VK_V -> paste()
                    // Ctrl+Shift+Z also redoes, the same as Ctrl+Y.
                    KeyEvent.VK_Z -> if (sh) redo() else undo()
                    KeyEvent.VK_Y -> redo()
                    KeyEvent.VK_S -> onSave?.invoke()
                    KeyEvent.VK_B -> toggleBold()
                    KeyEvent.VK_I -> toggleItalic()
                    KeyEvent.VK_U -> toggleUnderline()
                    KeyEvent.VK_L -> setAlign(Align.LEFT)
                    KeyEvent.VK_E -> setAlign(Align.CENTER)
                    KeyEvent.VK_R -> setAlign(Align.RIGHT)
                    KeyEvent.VK_J -> setAlign(Align.JUSTIFY)
                    // The right bracket grows the font size by 1 and the left bracket shrinks it
                    // by 1.
                    KeyEvent.VK_CLOSE_BRACKET -> growSize(1)
                    KeyEvent.VK_OPEN_BRACKET -> growSize(-1)
                    KeyEvent.VK_F -> showFind(false)
                    KeyEvent.VK_H -> showFind(true)
                    KeyEvent.VK_P -> print()
                    else -> used = false
                }
            }
            if (used) e.consume()
        }

        // swallowTyped가 켜져 있으면 keyTyped 1회 삼킴
        override fun keyTyped(e: KeyEvent) {
            val c = e.keyChar
            if (swallowTyped) { swallowTyped = false; e.consume(); return }
            // Ctrl without Alt and Meta are skipped because keyPressed already handles them.
            // Ctrl+Alt still passes, because some layouts use it to produce characters.
            if ((e.isControlDown && !e.isAltDown) || e.isMetaDown) return
            // 셀 영역 선택 중이면 선택한 셀에 글자 입력
            if (cellSel != null && c != KeyEvent.CHAR_UNDEFINED && c >= ' ' && c != '\u007F') {
                typeIntoSelectedCell("$c"); e.consume(); return
            }
            // Any pending composition is committed first, so the typed character lands after it.
            if (c != KeyEvent.CHAR_UNDEFINED && c.code >= 0x20 && c.code != 0x7F) {
                commitComposition(); typeText("$c"); e.consume()
            }
        }
    }

    private inner class Mouse : MouseAdapter()

}
