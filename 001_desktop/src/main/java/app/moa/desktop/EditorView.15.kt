/*
 * Builds the Swing chrome of a document editor view: a find/replace bar and a formatting toolbar,
 * both inner classes that act on the enclosing EditorView's state. Each toolbar control calls an
 * editor operation such as undo, growSize or setAlign, and many then hand focus back through
 * focus(). The find bar shares the matches list and matchIdx with the outer view: search fills
 * them, gotoMatch moves through them, and close empties them and repaints canvas. onSave is the
 * only outward hook, and the save button calls it only when it has been set.
 */
package app.moa.desktop

import app.docviewer.api.Align
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.collections.ArrayDeque

/**
 * Takes its starting content as a list of StyledPara plus an initial size in dip and a style name,
 * alongside the file name and extension.
 */
class EditorView(
    private val fileName: String,
    private val ext: String,
    private val initialSizeDip: Double,
    private val initialStyle: String,
    private val initialParas: List<StyledPara>
) : DocView {

    /**
     * Set by the owner after construction; while it is null the save button does nothing, because
     * the button calls it with ?.invoke.
     */
    var onSave: (() -> Unit)? = null

    // ───────── Undo / redo ─────────
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    private val canvas: JComponent

    // search hits as (start, end) positions and the index of the current one
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    /**
     * A value of -1 means there is no current hit, and close() resets it to that; updateCount
     * shows matchIdx + 1, so index 2 of 5 hits reads 3 / 5.
     */
    private var matchIdx = -1

    // ───────── Find / Replace ─────────
    private inner class FindBar : JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)) {
        private val q = MField(18, "찾을 글자").apply { preferredSize = Dimension(220, 32) }
        private val r = MField(18, "바꿀 글자").apply { preferredSize = Dimension(220, 32) }
        private val count = label("", 12.5f, false, Moa.inkSoft).apply { preferredSize = Dimension(70, 20) }
        private val replaceRow = ArrayList<JComponent>()
        init {
            background = Moa.app; isVisible = false
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line), EmptyBorder(8, 12, 8, 12))
            add(JLabel(Ico(Ico.K.SEARCH, 16))); add(q); add(count)
            add(MButton(null, Ico(Ico.K.CHEVRON_LEFT), BtnStyle.TOOL, "이전 (Shift+Enter)") { gotoMatch(-1); updateCount() })
            add(MButton(null, Ico(Ico.K.CHEVRON_RIGHT), BtnStyle.TOOL, "다음 (Enter)") { gotoMatch(1); updateCount() })
            add(VDivider())
            replaceRow.add(JLabel(Ico(Ico.K.REPLACE, 16))); replaceRow.add(r)
            replaceRow.add(MButton("바꾸기", null, BtnStyle.GHOST) { replaceCurrent(q.text, r.text); updateCount() })
            // The replace-all button writes the count returned by replaceAll straight into the
            // label, for example 4개 바꿈, instead of calling updateCount.
            replaceRow.add(MButton("모두 바꾸기", null, BtnStyle.GHOST) { count.text = "${replaceAll(q.text, r.text)}개 바꿈" })
            replaceRow.forEach { add(it) }
            add(MButton(null, Ico(Ico.K.CLOSE, 16), BtnStyle.TOOL, "닫기 (Esc)") { close() })
            // Every edit to the query field, whether an insert, a removal or an attribute change,
            // re-runs the search, so the hits follow the typing without needing Enter.
            q.document.addDocumentListener(object : javax.swing.event.DocumentListener {
                override fun insertUpdate(e: javax.swing.event.DocumentEvent) = live()
                override fun removeUpdate(e: javax.swing.event.DocumentEvent) = live()
                override fun changedUpdate(e: javax.swing.event.DocumentEvent) = live()
            })
            q.addActionListener { gotoMatch(1); updateCount() }
            // Escape closes the bar, and Shift+Enter steps back one hit instead of forward.
            q.addKeyListener(object : java.awt.event.KeyAdapter() {
                override fun keyPressed(e: java.awt.event.KeyEvent) {
                    when {
                        e.keyCode == java.awt.event.KeyEvent.VK_ESCAPE -> close()
                        e.keyCode == java.awt.event.KeyEvent.VK_ENTER -> { gotoMatch(if (e.isShiftDown) -1 else 1); updateCount() }
                    }
                }
            })
            r.addKeyListener(object : java.awt.event.KeyAdapter() {
                override fun keyPressed(e: java.awt.event.KeyEvent) { if (e.keyCode == java.awt.event.KeyEvent.VK_ESCAPE) close() }
            })
            r.addActionListener { replaceCurrent(q.text, r.text); updateCount() }
        }
        /**
         * Runs search on the current query, then calls gotoMatch with a step of 0 when there are
         * hits, rather than the ±1 used by the arrow buttons; the label is refreshed either way.
         */
        private fun live() { search(q.text); if (matches.isNotEmpty()) gotoMatch(0); updateCount() }
        /**
         * An empty query shows nothing, a query with no hits shows 없음, and otherwise the label
         * shows the 1-based position over the total.
         */
        private fun updateCount() { count.text = when {
            q.text.isEmpty() -> ""; matches.isEmpty() -> "없음"; else -> "${matchIdx + 1} / ${matches.size}"
        } }
        fun open(replace: Boolean, preset: String?) {
            // The replace row's visibility follows the replace flag. A null or empty preset keeps
            // the previous query text, and focus plus select-all are posted with invokeLater so
            // they run after the current event, once the bar has been made visible.
            replaceRow.forEach { it.isVisible = replace }; isVisible = true; revalidate()
            if (preset?.isNotEmpty() == true) q.text = preset
            SwingUtilities.invokeLater { q.requestFocusInWindow(); q.selectAll() }
            live()
        }
        /**
         * Clearing matches and matchIdx before canvas.repaint() lets the repaint run with no hits;
         * focus() then returns input to the editor.
         */
        fun close() { isVisible = false; matches = emptyList(); matchIdx = -1; canvas.repaint(); revalidate(); focus() }
    }

    // ───────── Format toolbar ─────────
    private inner class FormatBar : JPanel() {
        private val undoB = MButton(null, Ico(Ico.K.UNDO), BtnStyle.TOOL, "되돌리기 (Ctrl+Z)") { undo(); focus() }
        private val redoB = MButton(null, Ico(Ico.K.REDO), BtnStyle.TOOL, "다시 하기 (Ctrl+Y)") { redo(); focus() }
        /**
         * Opens fontMenu anchored on the button itself and passes the chosen value to educe.
         */
        private val fontB = DropButton("", 150, "글꼴") { b -> fontMenu(b) { v -> educe(v) } }
        private val sizeField = MField(3).apply {
            horizontalAlignment = SwingConstants.CENTER; preferredSize = Dimension(48, 32); toolTipText = "글자 크기(pt)"
        }
        /**
         * Together with sizeUp, this calls growSize with a step of one in each direction.
         */
        private val sizeDown = MButton(null, Ico(Ico.K.MINUS, 14), BtnStyle.TOOL, "글자 작게 (Ctrl+[)") { growSize(-1); focus() }
            .apply { preferredSize = Dimension(26, 32) }
        private val sizeUp = MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.TOOL, "글자 크게 (Ctrl+])") { growSize(1); focus() }
            .apply { preferredSize = Dimension(26, 32) }
        private val bold = ToolToggle(Ico(Ico.K.BOLD), "진하게 (Ctrl+B)") { toggleBold(); focus() }
        private val italic = ToolToggle(Ico(Ico.K.ITALIC), "기울임 (Ctrl+I)") { toggleItalic(); focus() }
        private val under = ToolToggle(Ico(Ico.K.UNDERLINE), "밑줄 (Ctrl+U)") { toggleUnderline(); focus() }
        private val strike = ToolToggle(Ico(Ico.K.STRIKE), "취소선") { toggleStrike(); focus() }
        private val colorB = SwatchButton(Ico.K.TEXT_COLOR, "글자 색") { b -> colorMenu(b) { c -> applyColor(c) } }
        private val hiB = SwatchButton(Ico.K.HIGHLIGHT, "형광펜") { b -> colorMenu(b) { c -> applyHighlight(c) } }
        /**
         * Pairs each Align with its toggle, keeping the left, center, right, justify order used in
         * the toolbar. The tooltip map has a key for every Align in the list, so the !! lookup
         * cannot fail.
         */
        private val aligns = listOf(
            Align.LEFT to Ico.K.ALIGN_LEFT, Align.CENTER to Ico.K.ALIGN_CENTER,
            Align.RIGHT to Ico.K.ALIGN_RIGHT, Align.JUSTIFY to Ico.K.ALIGN_JUSTIFY
        ).map { (a, k) ->
            a to ToolToggle(Ico(k), mapOf(Align.LEFT to "왼쪽 정렬 (Ctrl+L)", Align.CENTER to "가운데 정렬 (Ctrl+E)",
                Align.RIGHT to "오른쪽 정렬 (Ctrl+R)", Align.JUSTIFY to "양쪽 정렬 (Ctrl+J)")[a]!!) { setAlign(a); focus() }
        }
        /**
         * Labeled 160% until other code changes it.
         */
        private val spacingB = DropButton("160%", 96, "줄 간격", false) { b -> spacingMenu(b) { v -> setLineSpacing(v) } }.apply {
            icon = Ico(Ico.K.LINE_SPACING, 16); iconTextGap = 6
        }
        /**
         * Outdent and indent each move by a fixed 20f per press.
         */
        private val outB = MButton(null, Ico(Ico.K.OUTDENT), BtnStyle.TOOL, "내어쓰기") { indent(-20f); focus() }
        private val inB = MButton(null, Ico(Ico.K.INDENT), BtnStyle.TOOL, "들여쓰기") { indent(20f); focus() }
        private val findB = MButton(null, Ico(Ico.K.SEARCH), BtnStyle.TOOL, "찾기 (Ctrl+F)") { showFind(false) }
        private val printB = MButton(null, Ico(Ico.K.PRINT), BtnStyle.TOOL, "인쇄 (Ctrl+P)") { print() }
        private val saveB = MButton("저장", Ico(Ico.K.SAVE, 16, Color.WHITE), BtnStyle.PRIMARY, "저장 (Ctrl+S)") {
            onSave?.invoke()
        }.apply { font = Moa.ui(13f, bold = true); border = EmptyBorder(7, 14, 7, 16) }
        private var syncing = false

        init {
            background = Moa.panel; layout = BorderLayout()
            border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line), EmptyBorder(7, 12, 7, 12))
            val left = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
                isOpaque = false
                add(undoB); add(redoB); add(VDivider())
                add(fontB)
                add(Box.createHorizontalStrut(4)); add(sizeDown); add(sizeField); add(sizeUp)
                add(VDivider())
                add(bold); add(italic); add(under); add(strike); add(colorB); add(hiB)
                add(VDivider())
                aligns.forEach { add(it.second) }
                add(VDivider())
                add(spacingB)
                add(outB); add(inB)
            }
            val right = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply {
                isOpaque = false; add(findB); add(printB); add(Box.createHorizontalStrut(6)); add(saveB)
            }
            add(left, BorderLayout.CENTER); add(right, BorderLayout.EAST)
            // Only a parseable number is applied, clamped to 1..400: 500 becomes 400, 0.5 becomes
            // 1, and text like abc applies nothing. Focus returns to the editor in every case.
            sizeField.addActionListener { sizeField.text.trim().toFloatOrNull()?.let { setSize(it.coerceIn(1f, 400f)) }; focus() }
            // Called last, after every control has been created and added to the bar.
            sync()
        }
    }
}
