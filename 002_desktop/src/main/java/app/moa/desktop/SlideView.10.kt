/*
 * Edits one slide of a deck in Swing by keeping a shared selection list, a selected table cell and
 * at most one inline editor that sits over the stage. Model changes follow one pattern: check
 * editable(), call checkpoint() before the change and touched() after it. Each inline editor first
 * calls endInline(), then adds its own component to the stage and stores a commit closure in
 * inlineCommit. The animation dialog changes working copies of the specs and writes them back to
 * the boxes only when the user confirms.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

class SlideView(initial: Deck? = null, list: ArrayList<Deck>? = null, open: (Deck) -> Unit = {}) : DocView {

    private val deck: Deck
    /** 객체 선택이 바뀔 때 알림 */
    var onSelection: (() -> Unit)? = null
    private val stage: Stage

    // Each editor clears this list and puts the box it edits into it, so the selection always
    // points at the object being edited.
    val sel: ArrayList<SBox> = ArrayList() // 선택된 객체들
    private val titleArea: JTextPane
    private val bodyArea: JTextPane

    // 선택된 표 셀 (행, 열)
    private var selCell: Pair<Int, Int>? = null

    // === 범용 인라인 편집 ===
    // 현재 편집 중인 인라인 컴포넌트(텍스트영역/셀 텍스트필드)
    private var inlineEditor: JComponent? = null
    // The shape-text and cell editors both set this closure to write to the model only when the
    // text has changed, so an edit that changes nothing adds no undo checkpoint.
    private var inlineCommit: (() -> Unit)? = null
    // 선택 표시를 그리는 레이어
    private val hitLayer: HitLayer

    private val root: JPanel
    //모션 적용 순서 편집기
    fun animPane() {
        endInline()
        val cur = getCurrent()
        // Only boxes with an animation are listed, sorted by their parsed order; an order of 0 or
        // less sorts as 1000, so unordered boxes go last, and ties keep slide order. Orders [2, 0,
        // 1] give the boxes in order 1, 2, then the unordered one.
        val items = cur.boxes().filter { it.anim.isNotEmpty() }.withIndex()
            .sortedWith(compareBy<IndexedValue<SBox>>({ AnimSpec.parse(it.value.anim).order.let { o -> if (o > 0) o else 1000 } }, { it.index }))
            .map { it.value }.toMutableList()
        if (items.isEmpty()) {
            JOptionPane.showMessageDialog(
                root, "이 슬라이드에는 애니메이션이 없어요. 개체를 고르고 애니메이션 탭에서 효과를 넣어 주세요.",
                "애니메이션 순서", JOptionPane.INFORMATION_MESSAGE
            )
            return
        }
        // specs runs in parallel with items: index k in both is the same box, so move() must swap
        // both lists together.
        val specs = items.map { AnimSpec.parse(it.anim) }.toMutableList()

        val model = DefaultListModel<String>()
        // Rebuilds every label from specs, which also clears the list selection; callers set
        // selectedIndex again afterwards.
        fun fill() {
            model.clear()
            items.forEachIndexed { k, b ->
                val s = specs[k]; val cat = Anim.byTrig(s.trig); val ef = cat.find(s.eff)
                model.addElement("${k + 1}. ${b.name.ifEmpty { b.type.name }}  —  ${ef.ko}")
            }
        }
        fill()
        val list = JList(model)
        list.font = Moa.ui(13.toFloat(), false); list.visibleRowCount = 10
        list.selectedIndex = 0
        val chkAfter = JCheckBox("앞 효과 다음에 자동으로")
        val spinDelay = JSpinner(SpinnerNumberModel(0.0, 0.0, 30.0, 0.5))
        fun load() {
            val i = list.selectedIndex; if (i < 0) return
            val s = specs[i]
            chkAfter.isSelected = s.after
            // Delay is kept in milliseconds but the spinner shows seconds, so 1500 displays as
            // 1.5.
            spinDelay.value = s.delay / 1000.0
        }
        list.addListSelectionListener { if (!it.valueIsAdjusting) load() }
        chkAfter.addActionListener {
            val i = list.selectedIndex; if (i < 0) return@addActionListener
            val s = specs[i]; specs[i] = s.copy(
                after = chkAfter.isSelected
            )
            // fill() dropped the selection, so it is restored here to keep load() and the editing
            // controls on the same row.
            fill(); list.selectedIndex = i
        }
        spinDelay.addChangeListener {
            val i = list.selectedIndex; if (i < 0) return@addChangeListener
            // Seconds are turned back into whole milliseconds, so 2.5 in the spinner becomes 2500.
            val s = specs[i]; specs[i] = s.copy(delay = (((spinDelay.value as Number).toDouble()) * 1000).roundToInt())
            fill(); list.selectedIndex = i
        }
        fun move(d: Int) {
            val i = list.selectedIndex; if (i < 0) return
            // A move past either end of the list is ignored, so ▲ on the first row does nothing.
            val j = i + d; if (j < 0 || j >= items.size) return
            java.util.Collections.swap(items, i, j); java.util.Collections.swap(specs, i, j)
            fill(); list.selectedIndex = j
        }
        val p = JPanel(BorderLayout(0, 8))
        p.add(JScrollPane(list).apply { preferredSize = Dimension(420, 220) }, BorderLayout.CENTER)
        val side = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
        side.add(JButton("▲ 위로").apply { addActionListener { move(-1) } })
        side.add(JButton("▼ 아래로").apply { addActionListener { move(+1) } })
        side.add(chkAfter)
        side.add(JLabel("지연(초)")); side.add(spinDelay)
        p.add(side, BorderLayout.SOUTH)
        load()
        val res = JOptionPane.showConfirmDialog(
            root, p, "애니메이션 순서·타이밍", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
        )
        // Nothing is written on Cancel or when the deck cannot be edited, so changes to the
        // working specs are thrown away.
        if (res == JOptionPane.OK_OPTION && editable()) {
            checkpoint()
            // The order is renumbered from list position, starting at 1, so the list as shown
            // becomes the play order and the 1000 fallback is never stored.
            items.forEachIndexed { k, b -> b.anim = specs[k].copy(order = k + 1).enc() }
            touched()
        }
    }

    /** 전환 효과를 이 슬라이드에만/전체에 적용 */
    fun setTransition(t: String, all: Boolean = false) {
        if (!editable()) return
        checkpoint()
        // With all set, every slide gets the same transition string in one checkpoint, so a single
        // undo reverts it.
        if (all) deck.slides.forEach { it.transition = t } else getCurrent().transition = t
        touched()
    }

    fun applyTransitionToAll() { setTransition(getCurrent().transition, all = true) }

    /** 선택한 표에 행/열 추가·삭제 (커서가 있는 행/열 기준) */
    fun tableRow(add: Boolean, below: Boolean = true) {
        val t = getSelectedTable() ?: return
        if (!editable()) return
        checkpoint()
        // With no selected cell, rows are added or removed at the last row.
        val (r, _) = selCell ?: (t.rows - 1 to 0)
        // Row height is the table height split evenly and taken before the change. A table 120
        // high with 4 rows gives 30, and adding a row makes it 150. coerceAtLeast avoids dividing
        // by zero.
        val rh = t.h / t.rows.coerceAtLeast(1)
        if (add) {
            val at = if (below) r + 1 else r
            t.cells.add(at, MutableList(t.cols) { "" }); t.h += rh
            selCell = at to (selCell?.second ?: 0)
        } else if (t.rows > 1) {
            t.cells.removeAt(r); t.h -= rh
            // Keeps the selected row within range, so deleting the bottom row moves the selection
            // up by one.
            selCell = r.coerceAtMost(t.rows - 1) to (selCell?.second ?: 0)
        }
        touched()
    }

    fun tableCol(add: Boolean, right: Boolean = true) {
        val t = getSelectedTable() ?: return
        if (!editable()) return
        checkpoint()
        // With no selected cell, columns are added or removed at the last column.
        val (_, c) = selCell ?: (0 to t.cols - 1)
        if (add) {
            val at = if (right) c + 1 else c
            t.cells.forEach { it.add(at, "") }
            selCell = (selCell?.first ?: 0) to at
        } else if (t.cols > 1) {
            t.cells.forEach { it.removeAt(c) }
            selCell = (selCell?.first ?: 0) to c.coerceAtMost(t.cols - 1)
        }
        touched()
    }

    /** 선택한 표의 편집 창을 연다 */
    fun editTableDialog() { getSelectedTable()?.let { tableEditor(it) } }

    /** 객체를 종류에 맞게 바로 편집한다 */
    fun editObject(b: SBox, x: Float = b.x, y: Float = b.y) {
        // Media playback and placeholder text are still allowed when the deck is not editable. All
        // other kinds need edit rights.
        if (b !is SMedia && b !is PBox && !editable()) return
        when (b) {
            is STable -> { val (r, c) = cellAt(b, x, y) ?: (0 to 0)
                setSelImg(b); sel.clear(); sel.add(b); selCell = r to c; editCell(b, r, c) }
            is SShape -> { if (b.kind != SShape.Kind.LINE) { sel.clear(); sel.add(b); editShapeText(b) } }
            // 차트는 편집 창을 연다
            is SImg -> { if (b.chart.isNotEmpty()) {
                sel.clear(); sel.add(b); chartDialog("", b) } }
            is SMedia -> MediaPlayer.play(b, root)
            is PBox -> {
                val ta = if (b.which == 0) titleArea else bodyArea
                sel.clear(); onSelection?.invoke(); hitLayer.repaint()
                ta.requestFocusInWindow()
                // 두 번 클릭한 위치에 커서 — 슬라이드 좌표를 화면 좌표로 바꾼다
                try {
                    // Slide coordinates are scaled by stage.sc and shifted by ox/oy into stage
                    // pixels, then converted into the text pane. With x=100, sc=2 and ox=10, the
                    // point is at 210.
                    val p0 = SwingUtilities.convertPoint(stage, (x * stage.sc + stage.ox).toInt(), (y * stage.sc + stage.oy).toInt(), ta)
                    // The caret is clamped to the text length, and if the conversion fails the
                    // caret goes to the end.
                    ta.caretPosition = ta.viewToModel2D(p0).coerceIn(0, ta.text.length)
                } catch (e: Exception) { ta.caretPosition = ta.text.length }
            }
            else -> {}
        }
    }

    /** 도형 더블클릭 — 그 도형의 글자를 직접 타이핑한다 */
    private fun editShapeText(sh: SShape) {
        endInline()
        sel.clear(); sel.add(sh); onSelection?.invoke()
        val ta = ShapeTextPane(sh.align, sh.kind != SShape.Kind.TEXT).apply {
            text = sh.text; isOpaque = false
            outer = BorderFactory.createDashedBorder(Color(deck.th.accent), 3f, 3f); border = outer
            foreground = Color(sh.textColor)
            // When the text color matches the shape's fill on the RGB bits and fill is not
            // negative, the caret uses the theme accent so it does not blend into the fill.
            caretColor = Color(sh.textColor).let { if (sh.fill >= 0 && (it.rgb and 0xFFFFFF) == (sh.fill and 0xFFFFFF)) Color(deck.th.accent) else it }
            applyAlign()
        }
        SlidePainter.editing = sh   // 편집 중인 도형을 캔버스에 알린다
        val start = sh.text
        inlineEditor = ta
        // Compares against the text captured at open time, so typing and then restoring the
        // original text records nothing.
        inlineCommit = { if (ta.text != start) { checkpoint(); sh.text = ta.text; touched() } }
        // Editing ends only if this pane is still the active editor and focus went to another
        // component. A null opposite, such as switching windows, keeps the editor open.
        ta.addFocusListener(object : FocusAdapter() { override fun focusLost(e: FocusEvent) { if (inlineEditor === ta && e.oppositeComponent != null) endInline() } })
        ta.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "end")
        ta.actionMap.put("end", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) { endInline(); stage.requestFocusInWindow() } })
        // Index 0 puts the editor in front of the stage's other children so it receives mouse and
        // paint first.
        stage.add(ta, 0)   // 맨 앞에 둔다
        placeInline()
        stage.revalidate(); stage.repaint()
        ta.requestFocusInWindow()
        ta.caretPosition = ta.text.length
    }

    private fun editCell(t: STable, r: Int, c: Int) {
        endInline()
        sel.clear(); sel.add(t); selCell = r to c
        val tf = JTextField(t.cells[r][c]).apply {
            border = BorderFactory.createLineBorder(Color(deck.th.accent), 2)
            // The font size follows the stage zoom, and row 0 gets the other style flag of Moa.ui.
            font = Moa.ui(13f * stage.sc, r == 0)
        }
        inlineEditor = tf
        // The bounds check covers a table that lost rows or columns while the field was open, so
        // the commit skips instead of writing out of range.
        inlineCommit = { if (r < t.rows && c < t.cols && t.cells[r][c] != tf.text) { checkpoint(); t.cells[r][c] = tf.text; touched() } }
        // Tab / Shift+Tab / Enter 로 셀 이동, Esc 로 편집 끝
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "next")
        tf.actionMap.put("next", CellNextAction(r, c, t, this))
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "prev")
        tf.actionMap.put("prev", CellPrevAction(r, c, t, this))
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "down")
        tf.actionMap.put("down", CellDownAction(r, t, this, c))
        tf.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "end")
        tf.actionMap.put("end", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) { endInline(); stage.requestFocusInWindow() } })
        // Focus traversal is turned off so Tab and Shift+Tab reach the input map above instead of
        // moving focus.
        tf.isFocusTraversalKeysEnabled = false
        tf.addFocusListener(object : FocusAdapter() { override fun focusLost(e: FocusEvent) { if (inlineEditor === tf && e.oppositeComponent != null) endInline() } })
        stage.add(tf, 0)
        placeInline(); stage.revalidate(); stage.repaint()
        tf.requestFocusInWindow(); tf.selectAll()
    }

    /** 편집창에서 키보드로 셀 이동 (Tab/Shift+Tab/Enter) */
    private class CellNextAction(val r: Int, val c: Int, val t: STable, val view: SlideView) : AbstractAction() { override fun actionPerformed(e: ActionEvent?) {
        // Tab moves right and wraps to the start of the next row. On the last cell it only commits
        // and calls touched().
        view.endInline(); val nc = c + 1
        if (nc < t.cols) view.editCell(t, r, nc)
        else if (r + 1 < t.rows) view.editCell(t, r + 1, 0)
        else { view.touched() }
    } }
    // Shift+Tab moves left and wraps to the last column of the previous row. On the first cell it
    // only commits.
    private class CellPrevAction(val r: Int, val c: Int, val t: STable, val view: SlideView) : AbstractAction() { override fun actionPerformed(e: ActionEvent?) {
        view.endInline(); val nc = c - 1
        if (nc >= 0) view.editCell(t, r, nc)
        else if (r - 1 >= 0) view.editCell(t, r - 1, t.cols - 1)
    } }
    // Enter moves down in the same column. On the last row it just ends editing.
    private class CellDownAction(val r: Int, val t: STable, val view: SlideView, val c: Int) : AbstractAction() { override fun actionPerformed(e: ActionEvent?) {
        view.endInline(); if (r + 1 < t.rows) view.editCell(t, r + 1, c)
    } }
}
