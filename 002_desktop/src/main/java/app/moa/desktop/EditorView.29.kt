/*
 * An editor view built on DocView, with a hidden find-and-replace bar and a formatting toolbar
 * that both drive the view's editing calls. Each edit of the query text reruns the search, jumps
 * to a match and refreshes the counter, while Enter and the arrow buttons step through the shared
 * matches and matchIdx state. Closing the bar clears that state, then repaints the canvas,
 * relayouts and returns focus. Toolbar buttons pass each action to the editor, and undo or redo
 * rebuilds metrics, UI and layout only when something changed.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Wrap
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class EditorView : DocView {
    private val canvas: JComponent
    /**
     * Start and end positions of each search hit, with matchIdx pointing into it and set to -1
     * when the bar closes.
     */
    private var matches: List<Pair<Pos, Pos>>
    private var matchIdx: Int

    companion object {
        var openFileHook: ((File) -> Unit)? = null
        /**
         * Whole sizes lose their decimal part and others keep one digit, so 12f gives "12" and
         * 12.5f gives "12.5".
         */
        fun fmtSize(s: Float): String = if (s % 1f == 0f) s.toInt().toString() else String.format("%.1f", s)
        /**
         * The setter is private, so only the companion assigns these lists. Reading one before it
         * is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var WRAPS: List<Pair<Wrap, String>>
            private set
        lateinit var SIZES: List<Float>
            private set
        lateinit var STYLES: Map<String, Pair<(CharFmt) -> CharFmt, (ParaFmt) -> ParaFmt>>
            private set
    }

    /**
     * Starts hidden and becomes visible only through open.
     */
    private inner class FindBar : JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)) {
        private val q = MField(18, "찾을 글자")
        private val r = MField(18, "바꿀 글자")
        private val count = label("", 12.5f, color = Moa.inkSoft)
        /**
         * The replace controls are kept in this list so that open can show or hide them all
         * together.
         */
        private val replaceRow = mutableListOf<JComponent>()
        init {
            q.preferredSize = Dimension(220, 32); r.preferredSize = Dimension(220, 32)
            count.preferredSize = Dimension(70, 20)
            background = Moa.app
            isVisible = false
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line),
                EmptyBorder(8, 12, 8, 12),
            )
            add(JLabel(Ico(Ico.K.SEARCH, 16))); add(q); add(count)
            // Steps back one match and then refreshes the counter so it shows the new position.
            add(MButton(null, Ico(Ico.K.CHEVRON_LEFT), BtnStyle.TOOL, "이전 (Shift+Enter)") { gotoMatch(-1); updateCount() })
            add(MButton(null, Ico(Ico.K.CHEVRON_RIGHT), BtnStyle.TOOL, "다음 (Enter)") { gotoMatch(1); updateCount() })
            add(VDivider())
            replaceRow += JLabel(Ico(Ico.K.REPLACE, 16)); replaceRow += r
            replaceRow += MButton("바꾸기", null, BtnStyle.GHOST) { replaceCurrent(q.text, r.text); updateCount() }
            // After a replace-all the counter shows how many matches were replaced, not a
            // position.
            replaceRow += MButton("모두 바꾸기", null, BtnStyle.GHOST) { val c = replaceAll(q.text, r.text); count.text = "${c}개 바꿈" }
            replaceRow.forEach { add(it) }
            add(MButton(null, Ico(Ico.K.CLOSE, 16), BtnStyle.TOOL, "닫기 (Esc)") { close() })

            // Every kind of document change goes to live, so each keystroke reruns the search.
            q.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = live()
                override fun removeUpdate(e: DocumentEvent) = live()
                override fun changedUpdate(e: DocumentEvent) = live()
            })
            // Enter in the query field moves forward, the same as the next button.
            q.addActionListener { gotoMatch(1); updateCount() }
            q.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ESCAPE) close() }
            })
            r.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ESCAPE) close() }
            })
            // Enter in the replacement field replaces only the current match.
            r.addActionListener { replaceCurrent(q.text, r.text); updateCount() }
        }

        /**
         * When there are no hits it does not call gotoMatch, so the counter shows the no-result
         * label.
         */
        private fun live() { search(q.text); if (matches.isNotEmpty()) gotoMatch(0); updateCount() }
        /**
         * An empty query blanks the counter whatever the matches are. With matchIdx 2 and 5 hits
         * it shows "3 / 5".
         */
        private fun updateCount() {
            count.text = when {
                q.text.isEmpty() -> ""
                matches.isEmpty() -> "없음"
                else -> "${matchIdx + 1} / ${matches.size}"
            }
        }
        /**
         * Setting a non-empty preset fires the listener, and live is also called at the end so the
         * search runs even without a preset. Focus and select-all run through invokeLater, after
         * the revalidate has been handled.
         */
        fun open(replace: Boolean, preset: String?) {
            replaceRow.forEach { it.isVisible = replace }
            isVisible = true
            revalidate()
            if (!preset.isNullOrEmpty()) q.text = preset
            SwingUtilities.invokeLater { q.requestFocusInWindow(); q.selectAll() }
            live()
        }
        /**
         * Clearing the matches before the repaint means the canvas draws no leftover highlights.
         */
        fun close() {
            isVisible = false
            matches = emptyList(); matchIdx = -1
            canvas.repaint(); revalidate(); focus()
        }
    }

    /** 서식 도구 막대 — 글꼴 · 크기 · 스타일 · 정렬 · 간격. */
    private inner class FormatBar : JPanel() {
        /**
         * The rebuild, refresh and relayout run only when doUndo reports true, and the redo button
         * below works the same way.
         */
        private val undoB = MButton(null, Ico(Ico.K.UNDO, 15), style = BtnStyle.TOOL, tip = "실행 취소 (Ctrl+Z)") { if (doUndo()) { rebuildMetrics(); refreshUI(); recomputeLayout() } }
        private val redoB = MButton(null, Ico(Ico.K.REDO, 15), style = BtnStyle.TOOL, tip = "다시 실행 (Ctrl+Y)") { if (doRedo()) { rebuildMetrics(); refreshUI(); recomputeLayout() } }
        private val fontB = DropButton("글꼴", 96, tip = "글꼴") { d -> d.add("글꼴 서식 도구는 PDF 적용 단계에서 연결돼요").disabled() }
        private val sizeField = MField(6).apply { preferredSize = Dimension(56, 32); maximumSize = Dimension(56, 32) }
        /**
         * Each click changes the size by half a point through sizeBy, with sizeUp adding the same
         * step.
         */
        private val sizeDown = MButton(null, Ico(Ico.K.CHEVRON_DOWN, 13), style = BtnStyle.GHOST, tip = "글씨 작게", cell = 22) { sizeBy(-0.5f) }
        private val sizeUp = MButton(null, Ico(Ico.K.CHEVRON_UP, 13), style = BtnStyle.GHOST, tip = "글씨 크게", cell = 22) { sizeBy(0.5f) }
        /**
         * Each toggle passes its new on state to applyChar together with the CharFmt property to
         * set.
         */
        private val bold = ToolToggle(Ico(Ico.K.BOLD, 15), "굵게 (Ctrl+B)") { on -> applyChar(CharFmt::bold) { on } }
        private val italic = ToolToggle(Ico(Ico.K.ITALIC, 15), "기울임 (Ctrl+I)") { on -> applyChar(CharFmt::italic) { on } }
        private val under = ToolToggle(Ico(Ico.K.UNDERLINE, 15), "밑줄 (Ctrl+U)") { on -> applyChar(CharFmt::underline) { on } }
        private val strike = ToolToggle(Ico(Ico.K.STRIKE, 15), "취소선") { on -> applyChar(CharFmt::strike) { on } }
        /**
         * The chosen colour goes to the text colour, while the highlighter button below sets the
         * background.
         */
        private val colorB = SwatchButton("글씨색", Color.BLACK, padX = 9, tip = "글씨 색") { d -> colorPop(d) { applyChar(CharFmt::color, it) } }
        private val hiB = SwatchButton("형광펜", Moa.yellow, padX = 9, tip = "형광") { d -> colorPop(d) { applyChar(CharFmt::bg, it) } }
        /**
         * Each Align value is paired with its toggle button.
         */
        private val aligns = listOf(Align.LEFT to ToolToggle(Ico(Ico.K.ALIGN_LEFT, 15), "왼쪽 맞춤"), Align.CENTER to ToolToggle(Ico(Ico.K.ALIGN_CENTER, 15), "가운데 맞춤"), Align.JUSTIFY to ToolToggle(Ico(Ico.K.ALIGN_JUSTIFY, 15), "양쪽 맞춤"), Align.RIGHT to ToolToggle(Ico(Ico.K.ALIGN_RIGHT, 15), "오른쪽 맞춤"))
        private val spacingB = DropButton("간격", 96, tip = "줄 간격") { d -> d.add("줄 간격은 PDF 적용 단계에서 연결돼요").disabled() }
        /**
         * Outdent and indent move the paragraph by 18 units in opposite directions.
         */
        private val outB = MButton(null, Ico(Ico.K.OUTDENT, 15), style = BtnStyle.TOOL, tip = "내어쓰기") { indentBy(-18f) }
        private val inB = MButton(null, Ico(Ico.K.INDENT, 15), style = BtnStyle.TOOL, tip = "들여쓰기") { indentBy(18f) }
        /**
         * Opens the find bar without the replace controls, using the current selection as the
         * query.
         */
        private val findB = MButton(null, Ico(Ico.K.SEARCH, 15), style = BtnStyle.TOOL, tip = "찾기 (Ctrl+F)") { findBar.open(false, caret.selText()) }
        private val printB = MButton("인쇄", Ico(Ico.K.PRINT, 14), style = BtnStyle.GHOST, tip = "인쇄") { print() }
        private val saveB = MButton("PDF 저장", Ico(Ico.K.DOWNLOAD, 14), style = BtnStyle.PRIMARY, tip = "fillable PDF (Ctrl+S)") { save() }
        private var syncing = false
    }

}
