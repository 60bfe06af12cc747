/*
 * Implements a slide-deck editor view that edits a shared Deck through a slide list, a sorter
 * grid, title and body text panes, and a notes area. Every mutating action follows the same order:
 * check editable(), push an undo snapshot with checkpoint(), change the deck, then rebuild the
 * list models if slides moved, call select() to refresh the widgets, and call touched() to repaint
 * and raise the dirty flag. Undo and redo trade Snap objects between two bounded stacks. Theme
 * colours are kept in user Preferences as a string that savedThemes, saveUserTheme and
 * deleteUserTheme parse and rewrite.
 */
package app.moa.desktop

import java.awt.CardLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import java.util.prefs.Preferences
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextPane

internal class SlideView(private val deck: Deck) : DocView {
    override var onDirty: (() -> Unit)? = null
    override var onSelection: (() -> Unit)? = null
    override var dirty = false

    var index = 0
        private set
    var masterMode = false
        private set

    private class Snap(val slides: List<Slide>, val master: Slide, val index: Int)
    /**
     * Undo history. It holds at most 200 snapshots because checkpoint drops the oldest one.
     */
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()

    private val listModel = DefaultListModel<Int>()
    private val list = JList(listModel)
    private val titleArea = JTextPane()
    private val bodyArea = JTextPane()
    /**
     * Raised while select() fills the text panes from code, so those writes can be told apart from
     * user edits.
     */
    private var syncing = false
    private val styleKeys = HashMap<JTextPane, String>()
    /**
     * Set to -1 whenever the selection moves to a different slide.
     */
    private var lastArea = -1
    var onMessage: ((String) -> Unit)? = null
    private var lastTyping = 0L

    /** 타이핑 중 연속 입력은 1.2초 안이면 한 단계로 묶는다 */
    private fun checkpoint(typing: Boolean = false) {
        // Example: typing pushes a snapshot at t=0, then at t=500 and t=1600 it only updates
        // lastTyping, because each gap is under 1200 ms. A non-typing checkpoint resets lastTyping
        // to 0, so the next typing checkpoint always records a snapshot.
        val now = System.currentTimeMillis()
        if (typing && now - lastTyping < 1200L) { lastTyping = now; return }
        lastTyping = if (typing) now else 0L
        // A new checkpoint clears redo, because redo entries only make sense as the continuation
        // of the undo chain.
        undo.addLast(snap()); if (undo.size > 200) undo.removeFirst(); redo.clear()
    }

    private fun restore(s: Snap) {
        // select() leaves master mode unless keepMaster is true, so the current mode is saved here
        // and passed through.
        val mm = masterMode
        deck.slides.clear(); deck.slides.addAll(s.slides); deck.master = s.master
        selImg = null
        rebuild()
        select(s.index.coerceIn(0, deck.slides.size - 1), mm)
        touched()
    }
    /**
     * The current state goes onto the opposite stack before restoring, so undo and redo can
     * alternate without losing a state.
     */
    fun undo() { endInline(false); val s = undo.removeLastOrNull() ?: return; redo.addLast(snap()); restore(s) }
    fun redo() { endInline(false); val s = redo.removeLastOrNull() ?: return; undo.addLast(snap()); restore(s) }

    /**
     * onDirty fires only on the clean-to-dirty transition, not on every edit.
     */
    private fun touched() { syncBar(); stage.doLayout(); list.repaint(); sorter.repaint(); stage.repaint(); hitLayer.repaint(); if (!dirty) { dirty = true; onDirty?.invoke() }; onStatus?.invoke() }
    override fun markSaved() { dirty = false; onDirty?.invoke() }

    private fun rebuild() {
        listModel.clear(); for (i in deck.slides.indices) listModel.addElement(i)
        sorterModel.clear(); for (i in deck.slides.indices) sorterModel.addElement(i)
    }

    fun select(i: Int, keepMaster: Boolean = false) {
        endInline(false)            // 인라인 편집 중이면 마감
        if (masterMode && !keepMaster) { masterMode = false; selImg = null }
        // Compared against the old index before clamping, so reselecting the same slide keeps the
        // image selection and lastArea.
        if (i != index) selImg = null
        if (i != index) lastArea = -1
        index = i.coerceIn(0, deck.slides.size - 1)
        // Clears styleKeys before the panes get new text.
        styleKeys.clear()
        syncing = true
        titleArea.text = current.title; bodyArea.text = current.body; notes.text = current.notes
        syncing = false
        if (list.selectedIndex != index) list.selectedIndex = index
        if (sorter.selectedIndex != index) sorter.selectedIndex = index
        list.ensureIndexIsVisible(index)
        stage.revalidate()
        stage.doLayout(); stage.repaint()
        onStatus?.invoke(); onSelection?.invoke()
    }

    /** 마스터 슬라이드 편집 전환 */
    fun setMasterMode(on: Boolean) {
        endInline(false)
        // Master editing happens only in the single-slide view, so the sorter is closed first.
        if (on && sorterMode) setSorter(false)   // 마스터는 단일뷰에서만 편집
        selImg = null
        masterMode = on
        // keepMaster stops select() from turning master mode back off.
        select(index, keepMaster = true)
        hitLayer.repaint()
    }

    /** 슬라이드 정렬 모드 — CardLayout으로 정렬 화면 ↔ 일반 편집기 전환 */
    var sorterMode = false
        private set
    private val sorterModel = DefaultListModel<Int>()
    private val sorter = JList(sorterModel)
    fun setSorter(on: Boolean) {
        endInline(false)
        sorterMode = on
        (centerCards.layout as CardLayout).show(centerCards, if (on) "sorter" else "normal")
        // When leaving the sorter, select() reloads the editor panes for whatever index the sorter
        // ended on.
        if (!on) select(index)
        onSelection?.invoke()
    }

    // ── 슬라이드 조작 ────────────────────────────────
    fun addSlide(layout: Slide.Layout = Slide.Layout.CONTENT) {
        if (!editable()) return
        checkpoint()
        // Inserts after the current slide, so the new slide becomes index + 1.
        deck.slides.add(index + 1, Slide(layout))
        rebuild(); select(index + 1); touched()
        titleArea.requestFocusInWindow()
    }
    fun duplicate() {
        if (!editable()) return
        checkpoint()
        deck.slides.add(index + 1, current.copy())
        rebuild(); select(index + 1); touched()
    }
    fun deleteSlide() {
        // The last remaining slide can never be deleted.
        if (!editable() || deck.slides.size <= 1) return
        checkpoint()
        deck.slides.removeAt(index)
        // Example: deleting index 2 of three slides leaves two, so the selection clamps to index
        // 1.
        rebuild(); select(index.coerceAtMost(deck.slides.size - 1)); touched()
    }
    fun move(d: Int) {
        val j = index + d
        // Example: index 0 with d = -1 gives j = -1, which is outside the indices, so nothing
        // happens and no snapshot is pushed.
        if (!editable() || j !in deck.slides.indices) return
        checkpoint()
        val s = deck.slides.removeAt(index); deck.slides.add(j, s)
        rebuild(); select(j); touched()
    }
    fun toggleHidden() { if (!editable()) return; checkpoint(); current.hidden = !current.hidden; touched() }

    fun setLayout(l: Slide.Layout) {
        if (!editable()) return
        // Clearing the custom rectangles lets the new layout place the title and body itself.
        checkpoint(); current.layout = l; current.titleRect = null; current.bodyRect = null
        select(index); touched()
    }

    /** 제목/본문 자리 표시자를 기본 위치로 되돌린다 */
    fun resetPlaceholders() {
        if (!editable()) return
        checkpoint()
        current.titleRect = null; current.bodyRect = null
        selImg = null
        select(index, keepMaster = true)
        touched()
    }

    private val themePrefs = java.util.prefs.Preferences.userRoot().node("moa/themes")

    /** 사용자 저장 테마 (이름 → [bg, ink, sub, accent]) */
    fun savedThemes(): List<Pair<String, IntArray>> =
        themePrefs.get("themes", "").split(';').mapNotNull { e ->
            val n = e.substringBefore('|')
            // Entries have the form name|hex,hex,hex,hex. An entry is dropped unless it has a
            // non-blank name and exactly four parseable hex colours.
            val c = e.substringAfter('|', "").split(',').mapNotNull { it.toIntOrNull(16) }
            if (n.isNotBlank() && c.size == 4) n to c.toIntArray() else null
        }

    fun applyCustom(c: IntArray) {
        if (!editable()) return
        // The array is copied so later changes to the caller's array do not reach the deck.
        checkpoint(); deck.custom = c.copyOf()
        // Every slide's background is reset to 0xFFFFFF, the same value setBackground stores for
        // null.
        deck.slides.forEach { it.bg = 0xFFFFFF }
        select(index); touched()
    }

    /** 사용자 테마 — 현재 색을 시드로 색상 선택 */
    fun customThemeDialog() {
        val cur = deck.th
        val cols = intArrayOf(cur.bg, cur.ink, cur.sub, cur.accent)
        val names = listOf("바탕", "글자", "보조 글자", "강조")
        val btns = names.mapIndexed { k, n ->
            JButton(n).apply {
                background = java.awt.Color(cols[k]); isOpaque = true
                addActionListener {
                    // Cancelling the chooser returns null, so the colour stays as it was. Alpha is
                    // masked off to match the stored RGB form.
                    JColorChooser.showDialog(root, "$n 색", java.awt.Color(cols[k]))
                        ?.let { cols[k] = it.rgb and 0xFFFFFF; background = it }
                }
            }
        }
        val p = JPanel(GridLayout(0, 4, 6, 6)).apply { btns.forEach { add(it) } }
        if (JOptionPane.showConfirmDialog(root, p, "사용자 테마 색", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
            applyCustom(cols)
    }

    /** 현재 테마를 이름 붙여 저장 — 같은 이름은 덮어씀 */
    fun saveUserTheme() {
        // The characters | ; and , become spaces so they cannot break the stored format.
        // Cancelling or a blank name returns without saving.
        val n = JOptionPane.showInputDialog(root, "테마 이름", "내 테마")?.trim()
            ?.replace(Regex("[|;,]"), " ")?.ifEmpty { return } ?: return
        val t = deck.th
        // Any entry with the same name is removed first, then the new one is appended at the end.
        val all = savedThemes().filter { it.first != n } + (n to intArrayOf(t.bg, t.ink, t.sub, t.accent))
        themePrefs.put("themes", all.joinToString(";") { (k, c) ->
            "$k|" + c.joinToString(",") { Integer.toHexString(it) } })
        onMessage?.invoke("사용자 테마 ‘$n’을(를) 저장했어요 — 디자인 탭 ‘사용자 테마’에서 고를 수 있어요")
    }

    fun deleteUserTheme(n: String) {
        // Rewrites the list without the named entry. A name that is not present leaves the list
        // unchanged.
        themePrefs.put("themes", savedThemes().filter { it.first != n }
            .joinToString(";") { (k, c) ->
                "$k|" + c.joinToString(",") { Integer.toHexString(it) } })
    }

    fun setTheme(t: Deck.Theme) {
        if (!editable()) return
        checkpoint(); deck.theme = t; deck.custom = null
        deck.slides.forEach { it.bg = 0xFFFFFF }   // 덱 테마 변경 시 고유 색 리셋
        select(index); touched()
    }

    fun setBackground(c: Color?) {
        if (!editable()) return
        // Stores RGB without alpha. Passing null stores 0xFFFFFF.
        checkpoint(); current.bg = c?.rgb?.and(0xFFFFFF) ?: 0xFFFFFF
        select(index); touched()
    }

    fun toggleNumbers() { if (!editable()) return; checkpoint(); deck.showNumbers = !deck.showNumbers; touched() }

    /**
     * The new box becomes the selected image, and focus moves to the stage.
     */
    private fun put(b: SBox) { checkpoint(); current.add(b); selImg = b; touched(); stage.requestFocusInWindow() }

    override val root: JPanel
    private val centerCards: JPanel
    val stage: Stage
    val hitLayer: HitLayer
    private val notes = JTextArea().apply { lineWrap = true; wrapStyleWord = true; font = Font("Dialog", Font.PLAIN, 13) }
}
