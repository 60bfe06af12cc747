/*
 * Builds the editor's formatting toolbar, whose buttons, toggles, popups and size field call the
 * enclosing EditorView's editing methods and then return focus to the editor. Control flows one
 * way from toolbar actions into the editor. sync() flows the other way: it reads the format at the
 * caret and the paragraph format of the caret's block, then redraws the toolbar state to match.
 * The undo and redo stacks are shared with the toolbar, which enables each button only while its
 * stack is non-empty.
 */
package app.moa.desktop

import app.docviewer.api.Align
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

/**
 * Owns the undo/redo history, the ruler and the root panel that the toolbar works with.
 */
class EditorView : DocView {

    /**
     * Invoked by the save button; while null, the save button does nothing.
     */
    var onSave: (() -> Unit)? = null

    /**
     * The emptiness of each stack decides whether sync() enables the matching toolbar button.
     */
    private val undo: ArrayDeque<Snap>
    private val redo: ArrayDeque<Snap>

    // ── UI ──
    private val ruler: Ruler
    private val root: JPanel

    // ───────────────────────────── widgets ─────────────────────────────

    /** Formatting toolbar: undo/redo, font, size, styles, colors, alignment, spacing, indent, find, print, save. */
    private inner class FormatBar : JPanel() {
        /**
         * Like the other toolbar actions, this calls focus() after editing so keyboard input goes
         * back to the editor.
         */
        private val undoB = MButton(
            null,
            Ico(Ico.K.UNDO),
            BtnStyle.TOOL,
            "되돌리기 (Ctrl+Z)"
        ) { undo(); focus() }
        private val redoB = MButton(
            null,
            Ico(Ico.K.REDO),
            BtnStyle.TOOL,
            "다시 하기 (Ctrl+Y)"
        ) { redo(); focus() }
        private val fontB = DropButton("", 150, "글꼴") { b -> openFonts(b) }
        /**
         * The size field accepts typed point sizes; the action listener in init parses and applies
         * them.
         */
        private val sizeField = MField(3).apply {
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(48, 32); toolTipText = "글자 크기(pt)"
        }
        private val sizeDown = MButton(
            null,
            Ico(Ico.K.MINUS, 14),
            BtnStyle.TOOL,
            "글자 작게 (Ctrl+[)"
        ) { growSize(-1); focus() }.apply { preferredSize = Dimension(26, 32) }
        /**
         * Steps the size by one point per click, the opposite of sizeDown.
         */
        private val sizeUp = MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.TOOL, "글자 크게 (Ctrl+])") {
            growSize(
                1
            );focus()
        }.apply { preferredSize = Dimension(26, 32) }

        private val bold = ToolToggle(Ico(Ico.K.BOLD), "진하게 (Ctrl+B)") { toggleBold(); focus() }
        private val italic = ToolToggle(Ico(Ico.K.ITALIC), "기울임 (Ctrl+I)") { toggleItalic(); focus() }
        private val under = ToolToggle(Ico(Ico.K.UNDERLINE), "밑줄 (Ctrl+U)") { toggleUnderline(); focus() }
        private val strike = ToolToggle(Ico(Ico.K.STRIKE), "취소선") { toggleStrike(); focus() }
        private val colorB = SwatchButton(Ico.K.TEXT_COLOR, "글자 색") { b ->
            ColorPopup.show(
                b,
                "글자 색",
                ColorPopup.swatches,
                "기본(검정)"
            ) { c -> setColor(c ?: Color.BLACK); focus() }
        }
        private val hiB = SwatchButton(Ico.K.HIGHLIGHT, "형광펜") { b ->
            ColorPopup.show(
                b, "형광펜",
                ColorPopup.highlights + listOf(
                    0xFFE066, 0xB6F0FF, 0xFFC2E0, 0xD8F5A2
                ), "형광펜 없음"
            ) { c ->
                setHighlight(c)
                focus()
            }
        }
        /**
         * Pairs each alignment with its toggle; the tooltip map covers all four alignments, so the
         * !! lookup always finds a value.
         */
        private val aligns = listOf(
            Align.LEFT to Ico.K.ALIGN_LEFT,
            Align.CENTER to Ico.K.ALIGN_CENTER,
            Align.RIGHT to Ico.K.ALIGN_RIGHT,
            Align.JUSTIFY to Ico.K.ALIGN_JUSTIFY
        ).map { (a, k) ->
            a to ToolToggle(
                Ico(k), mapOf(
                    Align.LEFT to "왼쪽 정렬 (Ctrl+L)", Align.CENTER to "가운데 정렬 (Ctrl+E)",
                    Align.RIGHT to "오른쪽 정렬 (Ctrl+R)", Align.JUSTIFY to "양쪽 정렬 (Ctrl+J)"
                )[a]!!
            ) { setAlign(a); focus() }
        }
        /**
         * The label is replaced with the caret paragraph's spacing on every sync().
         */
        private val spacingB = DropButton("160%", 96, "줄 간격", false) { b ->
            MPopup().apply {
                addHeader("줄 간격")
                // The current spacing is read when the popup opens, so the matching preset shows
                // as selected; a value outside the presets marks none.
                val cur = doc.para(caretBlock()).pfmt.lineSpacing
                for (v in listOf(100, 130, 160, 180, 200, 250, 300))
                    addItem("$v%", selected = v == cur) {
                        setLineSpacing(v); focus()
                    }
            }.show(b, 0, b.height + 4)
        }.apply { icon = Ico(Ico.K.LINE_SPACING, 16); iconTextGap = 6 }
        /**
         * Outdent and indent move the paragraph by the same 20f step in opposite directions.
         */
        private val outB = MButton(
            null,
            Ico(Ico.K.OUTDENT),
            BtnStyle.TOOL,
            "내어쓰기"
        ) { indent(-20f); focus() }
        private val inB = MButton(
            null,
            Ico(Ico.K.INDENT),
            BtnStyle.TOOL,
            "들여쓰기"
        ) { indent(20f); focus() }
        private val findB = MButton(
            null,
            Ico(Ico.K.SEARCH),
            BtnStyle.TOOL,
            "찾기 (Ctrl+F)"
        ) { showFind(false) }
        private val printB = MButton(null, Ico(Ico.K.PRINT), BtnStyle.TOOL, "인쇄 (Ctrl+P)") { this@EditorView.print() }
        private val saveB = MButton("저장", Ico(Ico.K.SAVE, 16, Color.WHITE), BtnStyle.PRIMARY, "저장 (Ctrl+S)") {
            onSave?.invoke()
        }.apply { font = Moa.ui(13f, true); border = EmptyBorder(7, 14, 7, 16) }

        private var syncing = false

        init {
            background = Moa.panel; layout = BorderLayout()
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line),
                EmptyBorder(7, 12, 7, 12)
            )
            val left = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
                isOpaque = false
                add(undoB); add(redoB); add(VDivider())
                add(fontB); add(Box.createHorizontalStrut(4))
                add(sizeDown); add(sizeField); add(sizeUp); add(VDivider())
                add(bold); add(italic); add(under); add(strike); add(colorB); add(hiB); add(VDivider())
                // The loop body is only add(b), so a single divider follows all four alignment
                // toggles.
                for ((_, b) in aligns) add(b); add(VDivider())
                add(spacingB); add(outB); add(inB)
            }
            val right = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply {
                isOpaque = false
                add(findB); add(printB); add(Box.createHorizontalStrut(6)); add(saveB)
            }
            add(left, BorderLayout.CENTER); add(right, BorderLayout.EAST)
            // Input is trimmed and parsed as a float, and sizes are clamped to 1–400, so "500"
            // sets 400 and "0.5" sets 1; text that is not a number changes nothing, but focus()
            // still runs because it sits outside the let.
            sizeField.addActionListener {
                sizeField.text.trim().toFloatOrNull()
                    ?.let { this@EditorView.setSize(it.coerceIn(1f, 400f)) }; focus()
            }
            // Runs once at construction so the toolbar starts out matching the caret's format.
            sync()
        }

        /**
         * Mirrors the caret state into the widgets; syncing is true only while this runs.
         */
        fun sync() {
            syncing = true
            val f = currentFmt()
            bold.setOn(f.bold); italic.setOn(f.italic); under.setOn(f.underline); strike.setOn(f.strike)
            // A size field that has focus is left alone, so a size the user is typing is not
            // overwritten.
            if (!sizeField.hasFocus()) sizeField.text = fmtSize(f.size)
            // A null font means the default font, so its name is shown in that case.
            fontB.text = f.font ?: "함초롬바탕"
            fontB.font = Moa.ui(13f) // keep UI font; label shows content font name
            // OR-ing with 0xFF000000 sets the alpha byte, so a stored 0x336699 is drawn as the
            // opaque 0xFF336699.
            colorB.setSwatch(Color(f.color or 0xFF000000.toInt(), true))
            // A highlight of 0 means no highlight and clears the swatch.
            hiB.setSwatch(if (f.highlight != 0) Color(f.highlight or 0xFF000000.toInt(), true) else null)
            val pf = doc.para(caretBlock()).pfmt
            // The alignment inside a table cell, when present, takes precedence over the
            // paragraph's alignment.
            val a = cellAlignNow() ?: pf.align
            for ((al, t) in aligns) t.setOn(al == a)
            spacingB.text = "${pf.lineSpacing}%"
            undoB.isEnabled = undo.isNotEmpty(); redoB.isEnabled = redo.isNotEmpty()
            // The ruler is repainted because it shows the same caret paragraph.
            syncing = false; ruler.repaint()
        }

        /**
         * Lists the common fonts, marks the current one, and adds an entry that opens the full
         * font chooser.
         */
        private fun openFonts(b: DropButton) {
            val cur = currentFmt().font ?: "함초롬바탕"
            MPopup().apply {
                addHeader("자주 쓰는 글꼴"); for (n in FontList.common()) {
                addItem(
                    n,
                    FontList.preview(n),
                    n == cur
                ) {
                    // Choosing the default font stores null, which keeps the round trip consistent
                    // with sync(), where null is displayed as that default name.
                    this@EditorView.setFont(
                        if (n == "함초롬바탕") null else n
                    ); focus()
                }
            }
                addSep()
                addItem("모든 글꼴…") { FontList.chooser(root, cur) { n ->
                    this@EditorView.setFont(if (n == "함초롬바탕") null else n); focus()
                } }
            }.show(b, 0, b.height + 4)
        }

    }
}
