/*
 * Adds editor actions for removing bookmarks, underlining and fixing spelling mistakes, converting
 * between Hangul and hanja, and showing the right-click text menu. Every editing action runs in
 * the same order: check editable(), commit the pending composition, call checkpoint(), edit the
 * paragraph and bump its version, reset caret and anchor, then call changed(). Spelling hits are
 * not stored; painting, lookup and the document-wide list each call Spell.check on the paragraph
 * text again. Hanja popup items capture the block and range when the popup is built, and apply
 * replaceRange only when one is chosen. Extra candidates open a modal grid dialog.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.geom.Path2D
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

class EditorView : DocView {
    override var doc: EDoc
    var caret: Pos
    var anchor: Pos
    val canvas: JComponent
    var onMessage: ((String) -> Unit)? = null
    var tocOpts: TocOpts

    /** 이름표 제거 */
    fun removeBookmark(name: String) {
        if (!editable()) return
        // Takes the first bookmark with this name. If there is none, it returns before any
        // checkpoint is made.
        val b = bookmarks().firstOrNull { it.first == name }?.second ?: return
        commitComposition()
        checkpoint()
        val p = doc.para(b.block)
        // 앵커 자리를 지운다 (ZWSP)
        val removed = p.text[b.offset] == '\u200B'
        if (removed) p.delete(b.offset, b.offset + 1) else p.fmts[b.offset] = p.fmts[b.offset].copy(bookmark = null)
        p.version++
        // 앵커 글자를 지웠고 캐럿이 그 뒤에 있으면 하나 당겨진다
        if (removed && caret.block == b.block && caret.offset > b.offset) {
            caret = Pos(caret.block, caret.offset - 1)
        }
        // Collapses any selection onto the caret.
        anchor = caret
        changed()
    }

    /** 그릴 때 호출되는 맞춤법 밑줄 */
    private fun paintSpell(g: Graphics2D, ln: LineBox) {
        if (!Spell.live) return
        val p = doc.blocks.getOrNull(ln.block) as? EPara ?: return
        val hits = Spell.check(p.text.toString())
        if (hits.isEmpty()) return
        g.color = Color(0xE0, 0x2A, 0x2A)
        g.stroke = BasicStroke(0.7f)
        for (h in hits) {
            // Clips the hit to this line's range, so a hit that spans wrapped lines is drawn one
            // line piece at a time.
            val s = maxOf(h.start, ln.start)
            val e = minOf(h.end, ln.end)
            if (s >= e) continue
            val x0 = ln.xAt(s)
            val x1 = ln.xAt(e)
            // Draws 20% of the line's largest size below the baseline.
            val y = ln.baseline + ln.maxSize * 0.2f
            // 물결
            val path = Path2D.Float()
            path.moveTo(x0, y)
            var x = x0; var up = true
            // Zigzags up by 1.1 every 1.6 units and clamps the last point to x1. From 10 to 14 the
            // points are 11.6 (up), 13.2 (down) and 14 (up).
            while (x < x1) { x += 1.6f; path.lineTo(minOf(x, x1), if (up) y - 1.1f else y); up = !up }
            g.draw(path)
        }
    }

    /** pos에 걸린 걸 찾는다 */
    private fun spellAt(pos: Pos): Spell.Hit? {
        val p = doc.blocks.getOrNull(pos.block) as? EPara ?: return null
        // The end is inclusive, so a position just after the word still finds the hit.
        return Spell.check(p.text.toString()).firstOrNull { pos.offset in it.start..it.end }
    }

    private fun replaceRange(block: Int, s: Int, e: Int, text: String) {
        val p = doc.para(block)
        // Reads the format at s before deleting, or endFmt when s is at the end of the text. The
        // whole replacement takes this one format.
        val fm = p.fmts.getOrElse(s) { p.endFmt }
        p.delete(s, e); p.insert(s, text, fm); p.version++
        caret = Pos(block, s + text.length); anchor = caret
    }

    fun fixSpell(pos: Pos, h: Spell.Hit) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        // Replaces the hit's start to end range with its suggested text, and the caret ends after
        // it.
        replaceRange(pos.block, h.start, h.end, h.right)
        changed()
    }

    /** 문서 전체의 맞춤법 틀림을 모은다 */
    fun spellAll(): List<Pair<Int, Spell.Hit>> {
        val out = ArrayList<Pair<Int, Spell.Hit>>()
        for ((bi, b) in doc.blocks.withIndex()) {
            val p = b as? EPara ?: continue
            for (h in Spell.check(p.text.toString())) out.add(bi to h)
        }
        return out
    }

    fun selectRange(block: Int, s: Int, e: Int) {
        commitComposition()
        anchor = Pos(block, s); caret = Pos(block, e); afterMove(false); canvas.repaint()
    }

    fun replaceAllSpell(wrong: String, right: String): Int =
        transformAll(Regex(Regex.escape(wrong))) { right }

    fun repaintAll() = canvas.repaint()

    // ───── 한자 변환
    /** 한자 변환(F9): 커서 앞 한글을 한자로 */
    fun hanjaConvert(anchorComp: Component? = null) {
        if (!editable()) return
        commitComposition()
        val p = doc.para(caretBlock())
        var s: Int; var e: Int
        // Uses the selection only when it lies within one block. Otherwise it scans back from the
        // caret.
        if (hasSel && sel().first.block == sel().second.block) {
            s = sel().first.offset; e = sel().second.offset
        } else {
            // 커서 앞으로 이어진 한글·한자를 잡는다
            e = caret.offset
            s = e
            // Walks back over Hangul syllables and hanja. Example: with text "ab가나" and the caret
            // at 4, s becomes 2 and the word is "가나".
            while (s > 0 && (p.text[s - 1] in '\uAC00'..'\uD7A3' || Hanja.isHanja(p.text[s - 1]))) s--
            if (s == e) { onMessage?.invoke("한자로 바꿀 한글 앞에 커서를 두세요"); return }
        }
        val word = p.text.substring(s, e)
        // 이미 한자를 포함한 단어는 한글로
        if (word.any { Hanja.isHanja(it) }) {
            checkpoint(); replaceRange(caretBlock(), s, e, Hanja.toHangul(word)); changed(); return
        }
        // Captured now so that a later choice edits this block even if the caret moves.
        val block = caretBlock()
        val pop = MPopup()
        // 어휘 한자어가 있으면 맨 위로.
        Hanja.word(word)?.let { w ->
            pop.addHeader("낱말")
            pop.addItem("$w  ($word)") {
                checkpoint(); replaceRange(block, s, e, w); changed(); focus()
            }
            pop.addHeader("한 글자씩")
        }
        val last = word.last()
        val list = Hanja.forSyllable(last)
        // Gives up only when neither a whole-word match nor any candidate for the last syllable
        // exists.
        if (list.isEmpty() && Hanja.word(word) == null) {
            onMessage?.invoke("‘$word’에 맞는 한자가 없어요"); return
        }
        if (Hanja.word(word) == null) pop.addHeader("‘$last’ 한자")
        for (h in list.take(40)) {
            val m = Hanja.meaning(h)
            pop.addItem(if (m != null) "$h   $m" else h.toString()) {
                // A single-character candidate replaces only the last syllable, the range from e-1
                // to e.
                checkpoint(); replaceRange(block, e - 1, e, h.toString()); changed(); focus()
            }
        }
        // 확장 목록에서 기본 목록 다음에 오는 한자들
        val rest = Hanja.forSyllable(last, true).drop(list.size)
        if (rest.isNotEmpty()) {
            pop.addItem("그 밖의 한자 ${rest.size}자…") { hanjaGrid(last, rest, block, e) }
        }
        // Falls back to a 1×1 rectangle at the origin when there is no caret rectangle.
        val r = caretRect() ?: Rectangle(0, 0, 1, 1)
        pop.show(canvas, r.x, r.y + r.height + 4)
    }

    /** 나머지 한자를 격자 창에서 고르게 한다 */
    private fun hanjaGrid(syl: Char, list: List<Char>, block: Int, e: Int) {
        // Lays out 12 columns, with as many rows as needed.
        val grid = JPanel(GridLayout(0, 12, 2, 2))
        val d = JDialog(SwingUtilities.getWindowAncestor(canvas), "‘$syl’ 한자", Dialog.ModalityType.APPLICATION_MODAL)
        for (h in list) {
            val b = JButton(h.toString())
            b.toolTipText = Hanja.meaning(h)
            b.font = Moa.fit(Moa.ui(20f), h.toString())
            b.margin = Insets(2, 2, 2, 2)
            b.addActionListener {
                // Closes the dialog before editing, so the modal wait ends first.
                d.dispose(); checkpoint()
                replaceRange(block, e - 1, e, h.toString()); changed(); focus()
            }
            grid.add(b)
        }
        val sc = JScrollPane(grid)
        sc.preferredSize = Dimension(560, 360)
        d.contentPane = sc
        d.pack()
        d.setLocationRelativeTo(canvas)
        d.isVisible = true
    }

    /** 글 영역의 오른쪽 클릭 메뉴 */
    private fun textMenu(pt: Point) {
        val pos = hit(pt)
        // A click inside the current selection keeps it, so cut and copy act on it. A click
        // outside moves the caret there.
        if (!hasSel || sel().first > pos || pos > sel().second) move(pos, false)
        val pop = MPopup()
        spellAt(pos)?.let { h ->
            pop.addHeader("맞춤법: ‘${h.wrong}’")
            pop.addItem("‘${h.right}’(으)로 바꾸기") { fixSpell(pos, h); focus() }
            pop.addItem("이 말 무시") { Spell.ignored.add(h.wrong); canvas.repaint() }
            pop.addSep()
        }
        pop.addItem("잘라내기", null, false, "Ctrl+X") { cut() }
        pop.addItem("복사하기", null, false, "Ctrl+C") { copy() }
        pop.addItem("붙이기", null, false, "Ctrl+V") { paste() }
        pop.addSep()
        // The link items depend on the clicked point, not on the caret.
        val lk = linkAt(pt)
        if (lk != null) {
            pop.addItem("링크 열기") { openLink(lk) }
            pop.addItem("링크 고치기…") { Dialogs.hyperlink(this) }
            pop.addItem("링크 지우기") { setLink(null) }
        } else {
            pop.addItem("하이퍼링크…") { Dialogs.hyperlink(this) }
        }
        pop.addItem("책갈피…") { Dialogs.bookmark(this) }
        pop.addItem("한자로 바꾸기", null, false, "F9") { hanjaConvert() }
        pop.addSep()
        pop.addItem("글자 모양…", null, false, "Alt+L") { Dialogs.charShape(this) }
        pop.addItem("문단 모양…", null, false, "Alt+T") { Dialogs.paraShape(this) }
        pop.show(canvas, pt.x, pt.y)
    }
}
