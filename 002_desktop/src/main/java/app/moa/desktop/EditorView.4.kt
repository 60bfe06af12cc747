/*
 * Keeps tracked changes and memo notes on the characters of paragraph blocks, using the
 * per-character `fmts` entries of each `EPara`. Tracked deletion strikes out original text and
 * removes text inserted during tracking. `resolveChanges` then accepts or reverts those marks over
 * the selection or the whole document, and `nextChange` steps between them. Memos live on
 * paragraph characters, except while `cellEd` is set: table cell memos are then read and written
 * as `CharStyle` attributes under the `MOA_ST` key of the cell's styled document.
 */
package app.moa.desktop

import app.docviewer.api.CharStyle

class EditorView : DocView {
    private lateinit var doc: EDoc
    private lateinit var caret: Pos
    private lateinit var anchor: Pos
    /**
     * When non-null, memo reads and writes target this cell editor's text area instead of the
     * document blocks.
     */
    private var cellEd: CellEd? = null
    private var onMessage: ((String) -> Unit)? = null
    private lateinit var MOA_ST: String

    // ── 변경 추적 ───
    private fun trackDelete(p: EPara, from: Int, to: Int): Int {
        var kept = 0
        // Walks backward so that removing index i never shifts the indices still to be visited.
        for (i in to - 1 downTo from) {
            val f = p.fmts[i]
            if (f.ins) p.delete(i, i + 1)            // 방금 넣은 글자 → 진짜 삭제
            else { if (!f.del) p.fmts[i] = f.copy(del = true); kept++ }   // 원문 → 취소선만 으로 남김
        }
        // The return value counts only characters left in place as struck-through; removed
        // inserted characters are not counted.
        p.version++
        return kept
    }

    private fun trackDeleteSelection() {
        val (a, b) = sel()
        // Blocks go last to first, and only the first and last blocks are clipped to the selection
        // offsets; the caret then collapses to the selection start.
        for (bi in b.block downTo a.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            val s = if (bi == a.block) a.offset else 0
            val e = if (bi == b.block) b.offset else p.length
            trackDelete(p, s, e)
        }
        caret = a; anchor = a
    }

    // ── 바뀐 내용 적용/되돌리기 ─────────────────────
    fun resolveChanges(accept: Boolean): Int {     // 선택 범위 우선, 없으면 문서 전체
        if (!editable()) return 0
        commitComposition()
        val (a, b) = if (hasSel) sel()
                     else Pair(Pos(0, 0), Pos(doc.blocks.size - 1, (doc.blocks.last() as? EPara)?.length ?: 0))
        var n = 0
        // Offsets are captured before any edit; each paragraph is then edited backward, so its own
        // captured range stays valid while characters are removed.
        val plan = ArrayList<Triple<EPara, Int, Int>>()     // (단락, s, e)
        for (bi in a.block..b.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            plan.add(Triple(p,
                if (bi == a.block) a.offset else 0,
                if (bi == b.block) b.offset else p.length))
        }
        // Returns before `checkpoint()`, so a range with no marks creates no undo point.
        if (plan.all { (p, s, e) -> (s until e).none { p.fmts[it].ins || p.fmts[it].del } }) {
            onMessage?.invoke("바뀐 내용이 없어요"); return 0
        }
        checkpoint()
        for ((p, s, e) in plan) {
            for (i in e - 1 downTo s) {
                val f = p.fmts[i]
                when {
                    // Accept removes struck characters and clears insert marks; revert removes
                    // inserted characters and clears strike marks. Both kinds add to n.
                    if (accept) f.del else f.ins -> { p.delete(i, i + 1); n++ }  // 적용: 지움 확정 / 되돌림: 삽입 취소
                    f.ins || f.del -> { p.fmts[i] = f.copy(ins = false, del = false); n++ }   // 반대쪽 표시만 걷음
                }
            }
            p.version++
        }
        // Deletions can shorten paragraphs, so the caret is clamped back into range.
        val blk = caret.block.coerceAtMost(doc.blocks.size - 1)
        val p2 = doc.blocks[blk] as? EPara
        caret = Pos(blk, caret.offset.coerceAtMost(p2?.length ?: 0)); anchor = caret
        changed()
        onMessage?.invoke(if (accept) "바뀐 내용을 적용했어요" else "바뀐 내용을 되돌렸어요")
        return n
    }

    fun hasChanges(): Boolean =
        doc.blocks.any { (it as? EPara)?.fmts?.any { f -> f.ins || f.del } == true }

    fun nextChange() {
        // The search starts one past the caret, so a change that begins exactly at the caret is
        // skipped. It wraps to block 0 through the modulo, and `size + 1` passes let it rescan the
        // starting block from offset 0.
        var bi = caret.block; var off = caret.offset + 1
        repeat(doc.blocks.size + 1) {
            val p = doc.blocks.getOrNull(bi) as? EPara
            if (p != null) {
                var i = off
                while (i < p.length) {
                    if (p.fmts[i].ins || p.fmts[i].del) {
                        var e = i; val k = p.fmts[i].ins
                        // The selection extends only over neighbours of the same kind. For
                        // example, with ins at 4..6 and del at 7, it selects 4 until 7.
                        while (e < p.length && (if (k) p.fmts[e].ins else p.fmts[e].del)) e++
                        anchor = Pos(bi, i); caret = Pos(bi, e); afterMove(false, false); return
                    }
                    i++
                }
            }
            bi = (bi + 1) % doc.blocks.size; off = 0
        }
        onMessage?.invoke("바뀐 곳이 없어요")
    }

    // ── 메모 주석 ───────────────────────────
    fun memoAtCaret(): Triple<Int, IntRange, String>? {
        cellEd?.let { ed ->
            val d = ed.area.styledDocument
            // Clamped to the last character, and to 0 when the cell is empty, because the position
            // is read as a character element.
            val at = ed.area.selectionStart.coerceAtMost((d.length - 1).coerceAtLeast(0))
            val st = d.getCharacterElement(at).attributes.getAttribute(MOA_ST) as? CharStyle
            // Cell memos report block -1 and an empty range, since they have no position in the
            // block tree.
            return (st?.memo ?: return null).let { Triple(-1, 0..-1, it) }
        }
        val pos = if (hasSel) sel().first else caret
        val p = doc.blocks.getOrNull(pos.block) as? EPara ?: return null
        // Checks the character under the caret, then the one before it, so a caret just after a
        // memo span still finds that span.
        val i = listOf(pos.offset, pos.offset - 1).firstOrNull { it in 0 until p.length && p.fmts[it].memo != null } ?: return null
        val m = p.fmts[i].memo!!
        var a = i; var b = i
        while (a > 0 && p.fmts[a - 1].memo == m) a--
        while (b < p.length && p.fmts[b].memo == m) b++
        return Triple(pos.block, a until b, m)
    }

    fun setMemo(text: String?) {
        if (!editable()) return
        // Blank or whitespace-only text becomes null, which clears the memo.
        cellEd?.let { setCellMemo(it, text?.trim()?.takeIf { t -> t.isNotEmpty() }); return }
        commitComposition()
        val cur = memoAtCaret()
        val t = text?.trim()?.takeIf { it.isNotEmpty() }
        // With no selection on an existing memo, the whole span found by `memoAtCaret` is
        // rewritten in place.
        if (cur != null && !hasSel) {                 // 커서가 메모 위 → 확인 없이 지움/고침
            checkpoint()
            val p = doc.para(cur.first)
            for (i in cur.second) p.fmts[i] = p.fmts[i].copy(memo = t)
            p.version++; changed()
            onMessage?.invoke(if (t == null) "메모를 지웠어요" else "메모를 고쳤어요")
            return
        }
        if (!hasSel) {                                // 선택 없음 → 현재 단어에
            val p = doc.para(caret.block)
            if (p.length == 0) { onMessage?.invoke("메모를 달 글자를 고르세요"); return }
            val s0 = wordStartAt(p, caret.offset.coerceAtMost(p.length))
            // If the caret is on a space, start equals end; one character is then taken, for
            // example offset 5 gives 5 until 6.
            val e0 = wordEndNoSpace(p, caret.offset.coerceAtMost(p.length)).let { if (it == s0) minOf(p.length, s0 + 1) else it }
            anchor = Pos(caret.block, s0); caret = Pos(caret.block, e0)
        }
        applyChar { it.copy(memo = t) }
        onMessage?.invoke(if (t == null) "메모를 지웠어요"
            else "메모를 달았어요 — 글자를 두 번 누르거나 메모 고치기로 고칠 수 있어요")
    }

    /** 표 셀 안의 메모 = 선택 범위(없으면 같은 메모가 달린 조각/단어)에 MOA_ST.memo로 직접(문서 트리 밖) */
    private fun setCellMemo(ed: CellEd, t: String?) {
        val a = ed.area; val d = a.styledDocument
        var s = a.selectionStart; var e = a.selectionEnd
        val txt = d.getText(0, d.length)
        if (s == e) {                                  // 선택 없음
            // With no selection, the range grows to the run carrying the same memo; otherwise it
            // grows to the surrounding non-whitespace word.
            val oldMemo = (d.getCharacterElement(s.coerceAtMost((d.length - 1).coerceAtLeast(0)))
                .attributes.getAttribute(MOA_ST) as? CharStyle)?.memo
            if (oldMemo != null) {                     // 같은 메모가 달린 조각
                while (s > 0 && (d.getCharacterElement(s - 1).attributes.getAttribute(MOA_ST) as? CharStyle)?.memo == oldMemo) s--
                while (e < d.length && (d.getCharacterElement(e).attributes.getAttribute(MOA_ST) as? CharStyle)?.memo == oldMemo) e++
            } else {                                   // 단어
                while (s > 0 && !txt[s - 1].isWhitespace()) s--
                while (e < txt.length && !txt[e].isWhitespace()) e++
            }
        }
        if (s >= e) { onMessage?.invoke("메모를 달 글자를 고르세요"); return }
        var i = s
        while (i < e) {
            // Each run of equal attributes is rewritten separately, clipped at e, so that run's
            // other `CharStyle` fields are kept.
            val el = d.getCharacterElement(i); val end = minOf(el.endOffset, e)
            val st = (el.attributes.getAttribute(MOA_ST) as? CharStyle) ?: CharStyle()
            d.setCharacterAttributes(i, end - i, attrsFor(st.copy(memo = t)), true); i = end
        }
        pushCellText()
        onMessage?.invoke(if (t == null) "메모를 지웠어요" else "메모를 달았어요 — 오른쪽 여백에 메모가 보여요")
    }

    fun allMemos(): List<Pair<Pos, String>> {
        val out = ArrayList<Pair<Pos, String>>()
        doc.blocks.forEachIndexed { bi, b ->
            val p = b as? EPara ?: return@forEachIndexed
            var prev: String? = null
            for (i in 0 until p.length) {
                val m = p.fmts[i].memo
                // One entry is added per memo start. Adjacent characters with the same memo text
                // count as one span, and `prev` is reset for each paragraph.
                if (m != null && m != prev) out.add(Pair(Pos(bi, i), m))
                prev = m
            }
        }
        return out
    }
}
