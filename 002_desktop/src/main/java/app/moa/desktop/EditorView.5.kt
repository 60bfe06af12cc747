/*
 * Provides the editor's memo and click-here field commands. Memo marks on body text and in tables
 * can be cleared all at once or visited one by one, and a table that holds memos is selected as a
 * whole. A named click-here field can be inserted with guide text, and its untouched guide text
 * can be selected. These commands share doc, caret, anchor, selObj and cellEd. Editing commands
 * close any open cell edit first, call checkpoint() before changing anything, and call changed()
 * at the end.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Inline
import javax.swing.JComponent

/** [DocView] 구현 — 편집 뷰. */
class EditorView : DocView {
    var doc: EDoc = sample(); private set
    var caret: Pos = Pos(0, 0)
        private set
    /**
     * The other end of the selection, opposite caret.
     */
    var anchor: Pos = Pos(0, 0)
    var onStatus: (() -> Unit)? = null

    private val canvas: JComponent
    private var trackChanges = false
    /** 표를 통째 선택 중일 때의 블록 번호. */
    private var selObj: Int? = null
    /** 인라인 셀 편집 상태 — null이면 편집 중 아님. */
    private var cellEd: CellEd? = null
    /** 안내 메시지 수신. */
    var onMessage: ((String) -> Unit)? = null

    /** 표에 메모 표식이 한 글자라도 있는가. */
    private fun tableHasMemo(t: Block.Table): Boolean = t.rows.any { r ->
        r.cells.any { c ->
            c.blocks.any { b -> b is Block.Paragraph && b.inlines.any { it is Inline.Text && it.style.memo != null } }
        }
    }

    /** 표의 메모 표식만 한 글자 단위로 걷어 낸 복사본. */
    private fun tableNoMemo(t: Block.Table): Block.Table = t.copy(rows = t.rows.map { r ->
        r.copy(cells = r.cells.map { c ->
            c.copy(blocks = c.blocks.map { b ->
                if (b !is Block.Paragraph) b else b.copy(inlines = b.inlines.map { iv ->
                    if (iv !is Inline.Text || iv.style.memo == null) iv
                    else iv.copy(style = iv.style.copy(memo = null))
                })
            })
        })
    })

    /** 본문+표에 남은 메모 표식을 일괄 지운다. 셀 편집 중이면 먼저 닫는다. */
    fun removeAllMemos() {
        if (!editable()) return
        // The open cell edit is committed first, so the table scan below sees its latest text.
        if (cellEd != null) endCellEdit(true)
        val tabs = doc.blocks.indices.filter { i -> tableOf(i)?.let { tableHasMemo(it) } == true }
        if (allMemos().isEmpty() && tabs.isEmpty()) {
            onMessage?.invoke("문서에 메모가 없어요"); return
        }
        // One checkpoint before every change, so a single undo brings back all the memos.
        checkpoint()
        for (b in doc.blocks) {
            val p = b as? EPara ?: continue
            for (i in 0 until p.length)
                if (p.fmts[i].memo != null) p.fmts[i] = p.fmts[i].copy(memo = null)
            // The version is bumped on every paragraph, even one that had no memo.
            p.version++
        }
        for (i in tabs) {
            val o = doc.blocks[i] as EObject
            // Tables are rebuilt from a memo-free copy that keeps the original images.
            doc.blocks[i] = EObject(tableNoMemo(tableOf(i)!!), o.images).inherit(o)
        }
        changed(); onMessage?.invoke("메모를 모두 지웠어요")
    }

    /** 이전/다음 메모로 점프(dir>0 다음, 그 밖은 이전) — 메모가 있는 표면 표 통째로 선택.
     *  목록의 양 끝에서는 반대쪽 끝으로 돈다. */
    fun gotoMemo(dir: Int) {
        if (cellEd != null) endCellEdit(true)
        // 본문 글자 메모와 메모가 있는 표(offset -1)를 (block, offset) 오름차순으로
        val texts = allMemos().map { it.first.block to it.first.offset }
        val tabs = doc.blocks.indices
            .filter { i -> tableOf(i)?.let { tableHasMemo(it) } == true }
            .map { it to -1 }
        // Offset -1 sorts a table before any text in the same block. For example, text memos at
        // (2,5) and (4,0) plus a table at block 3 give (2,5),(3,-1),(4,0).
        val pos = (texts + tabs).sortedWith(compareBy({ it.first }, { it.second }))
        if (pos.isEmpty()) {
            onMessage?.invoke("문서에 메모가 없어요"); return
        }
        val selObj = this.selObj
        // A selected table counts as (block,-1), so it equals its own entry and the search moves
        // past it.
        val nav = if (selObj != null) selObj to -1 else caret.block to caret.offset
        val cmp = compareBy<Pair<Int, Int>>({ it.first }, { it.second })
        // With entries (1,4),(3,-1) and the caret at (2,0), dir 1 finds (3,-1) and dir -1 finds
        // (1,4). Past either end, the search wraps to the other end.
        val t = if (dir > 0) pos.firstOrNull { cmp.compare(it, nav) > 0 } ?: pos.first()
                else pos.lastOrNull { cmp.compare(it, nav) < 0 } ?: pos.last()
        if (t.second >= 0) { // 본문 글자 메모
            this.selObj = null
            caret = Pos(t.first, t.second); anchor = caret
            afterMove(false)
        } else { // 메모가 있는 표 → 통째 선택
            // The caret parks in the nearest paragraph after the table. selObj is set only after
            // afterMove.
            caret = nearestPara(t.first + 1, true); anchor = caret
            afterMove(false)
            this.selObj = t.first; canvas.repaint(); onStatus?.invoke()
        }
    }

    /** 누름틀 넣기 — 선택을 지우고 캐럿 자리에 안내문을 이름 있는 누름틀로 넣은 뒤,
     *  누름틀 밖 서식의 빈칸 하나를 이어 붙인다. */
    fun insertClickHere(name: String, guide: String) {
        if (!editable()) return
        commitComposition(); checkpoint()
        deleteSelection()
        val mg = guide.ifBlank { "여기를 누르고 입력하세요" } // 비우면 기본 안내문
        val here = currentFmt()
        val fmt = if (here.special) afterNoteFmt() else here
        val mn = name.ifBlank { "누름틀" } // 비우면 기본 이름
        // The field is marked as inserted only while change tracking is on.
        val f = fmt.copy(clickHere = mn, clickGuide = mg, inserted = trackChanges)
        val p = doc.para(caret.block)
        p.insert(caret.offset, mg, f)
        // The trailing space has no field name, so text typed after it falls outside the field.
        p.insert(caret.offset + mg.length, " ", f.copy(clickHere = null, clickGuide = null))
        // For a 10-character guide at offset 3, the caret lands at 14.
        caret = Pos(caret.block, caret.offset + mg.length + 1); anchor = caret
        changed()
        onMessage?.invoke("누름틀을 넣었어요 — 안내문을 누르고 치면 내용이 바뀌어요")
    }

    /** 캐럿이 누름틀에 닿아 있고 그 구간 글자가 안내문(clickGuide)과 같으면
     *  그 구간을 선택으로 잡는다. */
    private fun selectGuideAtCaret() {
        if (hasSel) return
        val p = doc.blocks.getOrNull(caret.block) as? EPara ?: return
        // The character at the caret is checked first, then the one before it, so a caret right
        // after the field still counts.
        val i = listOf(caret.offset, caret.offset - 1)
            .firstOrNull { it in 0 until p.length && p.fmts[it].clickHere != null } ?: return
        val marker = p.fmts[i]
        val key = marker.clickHere
        var s = i; var e = i
        // The range grows over neighbouring characters that carry the same field name.
        while (s > 0 && p.fmts[s - 1].clickHere == key) s--
        while (e < p.length && p.fmts[e].clickHere == key) e++
        if (marker.clickGuide != null && p.text.substring(s, e) == marker.clickGuide) {
            anchor = Pos(caret.block, s); caret = Pos(caret.block, e)
        }
    }

}
