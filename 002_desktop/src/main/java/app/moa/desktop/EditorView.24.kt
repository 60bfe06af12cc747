/*
 * Rebuilds an index section at the end of the document and rewrites paragraph text within the
 * selection or the whole document. Each editing method follows the same order: return if not
 * editable, commit the pending composition, take an undo checkpoint before the first change,
 * mutate the blocks or the text, then move the caret and call changed(). The index is recognised
 * by the "색인" bookmark on its title and by the index-paragraph check, so a rebuild can first
 * remove the previous one.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.TabStop
import java.text.Collator
import java.util.Locale
import java.util.TreeSet

class EditorView : DocView {
    private lateinit var doc: EDoc
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    var onMessage: ((String) -> Unit)? = null

    // ── 찾아보기(색인) ──────────────────────

    /** 찾아보기 제목 문단인지 — "색인" 책갈피가 붙은 글자가 있으면 제목으로 본다. */
    private fun isIndexTitle(b: EBlock): Boolean =
        (b as? EPara)?.let { p -> p.length > 0 && p.fmts.any { it.bookmark == "색인" } } == true

    /** 현재 찾아보기에 들어 있는 낱말(탭 앞부분). */
    fun indexWords(): List<String> =
        doc.blocks.filter { isIndexPara(it) }
            .map { (it as EPara).text.toString() }
            .filter { it.contains('\t') }
            .map { it.substringBefore('\t').trim() }
            .filter { it.isNotEmpty() }

    fun insertIndex(words0: List<String>) {
        if (!editable()) return
        // Words are trimmed, blanks and duplicates are dropped, and the rest are sorted in natural
        // String order, which also fixes the order of the entries and their head letters.
        val words = words0.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        commitComposition()
        checkpoint()
        // 이전 찾아보기 제거
        var i = 0
        // The counter only advances when nothing is removed, because removeAt shifts the next
        // block into slot i.
        while (i < doc.blocks.size) {
            if (isIndexPara(doc.blocks[i]) || isIndexTitle(doc.blocks[i])) doc.blocks.removeAt(i) else i++
        }
        // When no words remain, the call only removes the old index, and the caret goes back to
        // the start because its old block may be gone.
        if (words.isEmpty()) {
            caret = Pos(0, 0); anchor = caret
            changed()
            onMessage?.invoke("찾아보기를 지웠어요")
            return
        }
        // 낱말마다 나오는 쪽 번호 모으기 (목차 문단은 건너뜀)
        val lay = Layouter().layout(doc)
        val hits = LinkedHashMap<String, TreeSet<Int>>()
        for (w in words) {
            val set = TreeSet<Int>()
            for ((bi, b) in doc.blocks.withIndex()) {
                val p = b as? EPara ?: continue
                if (isTocPara(p)) continue
                val t = p.text.toString()
                var k = t.indexOf(w)
                while (k >= 0) {
                    set.add(insertIndexPageOf(lay, bi, k))
                    k = t.indexOf(w, k + w.length)
                }
            }
            hits[w] = set
        }
        val base = CharFmt.DEFAULT
        // at is the slot the title will take, and the caret is placed there at the end.
        val at = doc.blocks.size
        val last = doc.blocks.lastOrNull() as? EPara
        val pg = doc.pageOf(at - 1)
        val title = EPara(
            pfmt = ParaFmt.DEFAULT.copy(
                alignment = Align.CENTER, spaceAfter = 8f,
                pageBreakBefore = last != null && last.length > 0),
            endFmt = base.copy(size = 15f, bold = true))
        title.insert(0, "찾아보기", base.copy(size = 15f, bold = true, bookmark = "색인"))
        doc.blocks.add(title)
        // 첫소리가 바뀔 때마다 머리 글자 문단을 둔다
        var head: Char? = null
        // hits is a LinkedHashMap, so entries come out in sorted word order. A head paragraph is
        // added before the first word and whenever Hanja.chosung of a word's first character
        // differs from the previous one.
        for ((w, set) in hits) {
            val h = Hanja.chosung(w.first())
            if (head == null || h != head) {
                head = h
                doc.blocks.add(EPara(
                    pfmt = ParaFmt.DEFAULT.copy(spaceBefore = 6f),
                    endFmt = base.copy(bold = true)).also {
                    it.insert(0, h.toString(), base.copy(bold = true, link = "#색인"))
                })
            }
            val p = EPara(
                pfmt = ParaFmt.DEFAULT.copy(
                    alignment = Align.LEFT, leftIndent = 10f,
                    tabs = listOf(TabStop(pg.colWidth - 12f, Align.RIGHT))),
                endFmt = base)
            // Each entry reads "word<tab>pages", with the pages pushed to a right tab 12 units
            // short of the column width. A word with no hits shows a dash.
            p.insert(0, w + "\t" + (if (set.isEmpty()) "—" else set.joinToString(", ")),
                base.copy(link = "#색인"))
            doc.blocks.add(p)
        }
        caret = Pos(at, 0); anchor = caret
        changed()
        onMessage?.invoke("찾아보기를 만들었어요(낱말 ${words.size}개) — 다시 만들면 새로 고칩니다")
    }

    // ── 선택 영역 ──────────────────────

    fun selectedText(): String = if (hasSel) sel().let { doc.plainText(it.first, it.second) } else ""

    fun collapseToEnd() {
        val b = sel().second
        caret = b; anchor = b
        afterMove(false)
    }

    fun eraseSelection() {
        if (!hasSel || !editable()) return
        commitComposition()
        checkpoint()
        deleteSelection()
        changed()
    }

    /**
     * An empty match list means there are no results yet, so the find UI is opened instead of
     * moving to a match.
     */
    fun findAgain() {
        if (matches.isEmpty()) showFind(false) else gotoMatch(1)
    }

    /** 선택한 글자를 [f]로 바꾼다. 바뀐 것이 있으면 true. */
    fun transformSelection(f: (String) -> String): Boolean {
        if (!hasSel || !editable()) return false
        commitComposition()
        val (a, b) = sel()
        var any = false
        var endOff = b.offset
        // The plan is built before the checkpoint, so a transform that changes nothing returns
        // false and adds no undo entry. The first block starts at a.offset, the last ends at
        // b.offset, and the blocks between are taken whole.
        val plan = (a.block..b.block).mapNotNull { bi ->
            (doc.blocks[bi] as? EPara)?.let { p ->
                val s0 = if (bi == a.block) a.offset else 0
                val e0 = if (bi == b.block) b.offset else p.length
                val old = p.text.substring(s0, e0)
                val nw = f(old)
                if (nw != old) Triple(bi, s0 to e0, nw) else null
            }
        }
        if (plan.isEmpty()) return false
        checkpoint()
        for ((bi, r, nw) in plan) {
            val p = doc.para(bi)
            val (s0, e0) = r
            // Overwriting characters in place keeps each one's formatting. A change in length
            // replaces the range with the formatting of its first character, and only the last
            // block updates endOff so the selection end follows the new length.
            if (nw.length == e0 - s0) {
                // 길이가 같으면 서식을 그대로 두고 글자만 바꾼다
                for (i in nw.indices) p.text.setCharAt(s0 + i, nw[i])
            } else {
                val fm = if (s0 < p.length) p.fmts[s0] else p.endFmt
                p.delete(s0, e0)
                p.insert(s0, nw, fm)
                if (bi == b.block) endOff = s0 + nw.length
            }
            p.version++
            any = true
        }
        anchor = a
        caret = Pos(b.block, endOff.coerceAtMost(doc.para(b.block).length))
        changed()
        return any
    }

    /** 문서 전체에서 [rx]에 맞는 곳을 [repl]의 결과로 바꾸고 바꾼 개수를 돌려준다. */
    fun transformAll(rx: Regex, repl: (MatchResult) -> String): Int {
        if (!editable()) return 0
        commitComposition()
        var n = 0
        var first = true
        for (bi in 0 until doc.blocks.size) {
            val p = doc.blocks[bi] as? EPara ?: continue
            // 뒤에서부터 바꿔야 앞쪽 위치가 어긋나지 않는다
            val ms = rx.findAll(p.text).toList().asReversed()
            for (m in ms) {
                if (first) { checkpoint(); first = false }
                val r = repl(m)
                val fm = p.fmts.getOrElse(m.range.first) { p.endFmt }
                p.delete(m.range.first, m.range.last + 1)
                p.insert(m.range.first, r, fm)
                n++
            }
            if (ms.isNotEmpty()) p.version++
        }
        if (n > 0) changed()
        return n
    }

    fun sortParagraphs(descending: Boolean, numeric: Boolean) {
        if (!editable()) return
        commitComposition()
        // Without a selection the whole document is sorted.
        val (a, b) = if (hasSel) sel() else Pos(0, 0) to Pos(doc.blocks.size - 1, 0)
        val idx = (a.block..b.block).filter { doc.blocks[it] is EPara }
        if (idx.size < 2) return
        checkpoint()
        val paras = idx.map { doc.para(it) }
        val coll = Collator.getInstance(Locale.KOREAN)
        val cmp: Comparator<EPara> =
            if (numeric) compareBy { it.text.toString().trim().takeWhile { c -> c.isDigit() || c == '.' || c == '-' }.toDoubleOrNull() }
            else Comparator { x, y -> coll.compare(x.text.toString(), y.text.toString()) }
        val sorted = paras.sortedWith(if (descending) cmp.reversed() else cmp)
        // Sorted paragraphs go back into the same slots, so blocks that are not paragraphs keep
        // their positions.
        idx.forEachIndexed { i, bi -> doc.blocks[bi] = sorted[i] }
        anchor = Pos(idx.first(), 0)
        caret = Pos(idx.last(), doc.para(idx.last()).length)
        changed()
    }
}
