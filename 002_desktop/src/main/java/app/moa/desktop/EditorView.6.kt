/*
 * Edits a document held as a list of blocks (paragraphs and embedded objects), tracking a caret
 * and an anchor that every edit moves together. Editing methods follow one order: check
 * editable(), commit any composition, take an undo checkpoint, change the blocks, move caret and
 * anchor, then call changed(). New text takes its format from currentFmt, which prefers the edited
 * or selected cell, then typingFmt, then the format at the caret. Click-here fields are runs of
 * characters that share a clickHere name, and they can be read or refilled by that name. Equations
 * are single placeholder characters, and text boxes are bordered 1×1 tables.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Border
import app.docviewer.api.CharStyle
import javax.swing.SwingUtilities

public class EditorView(private var doc: EDoc) : DocView {

  private var caret = Pos(0, 0)
  /**
   * Edits reset this to caret after moving the caret, which collapses any selection.
   */
  private var anchor = Pos(0, 0)
  /**
   * When set and no cell is involved, currentFmt uses it instead of the format at the caret.
   */
  private var typingFmt: CharFmt? = null
  private var lastTypeEnd: Pos? = null
  /**
   * When true, inserted characters get trackedIns and deletions go through the tracked-delete
   * paths.
   */
  private var trackChanges = false
  /**
   * While non-null, typeText sends text straight to its text area.
   */
  private var cellEd: CellEd? = null
  private var cellSel: CellSel? = null
  private var onMessage: ((String) -> Unit)? = null

  /**
   * Each maximal run of one clickHere name becomes an entry from name to run text. If a name
   * repeats, the later run's text wins, but the LinkedHashMap keeps the key at its first position.
   */
  fun clickHereFields(): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (b in doc.blocks) {
      val p = b as? EPara ?: continue
      var i = 0
      while (i < p.length) {
        val n = p.fmts[i].clickHere
        if (n == null) { i++; continue }
        var e = i
        while (e < p.length && p.fmts[e].clickHere == n) e++
        out[n] = p.text.substring(i, e)
        i = e
      }
    }
    return out
  }

  /** 입력된 값을 칸에 채운다(안내문 → 값). 채운 칸 수 반환.
   *  값이 빈 칸은 안내문으로 되돌린다. 이름 일치하는 칸만. */
  fun fillClickHere(values: Map<String, String>): Int {
    var n = 0
    for (b in doc.blocks) {
      val p = b as? EPara ?: continue
      var i = 0
      while (i < p.length) {
        val f = p.fmts[i]
        val nm = f.clickHere
        // Runs whose names are absent from values are stepped over one character at a time.
        if (nm == null || nm !in values) { i++; continue }
        var e = i
        while (e < p.length && p.fmts[e].clickHere == nm) e++
        val v = values.getValue(nm).ifEmpty { f.clickGuide ?: "" }
        // The whole run is rewritten with its first character's format, so the name and guide
        // survive the replacement.
        p.delete(i, e); p.insert(i, v, f)   // 칸 표기는 그대로 두고 글자만 바꾼다
        // Skipping past the new text prevents the replacement from being scanned again. Example: a
        // 3-character guide replaced by "Kim" moves i forward by 3.
        i += v.length; n++
      }
      p.version++
    }
    if (n > 0) changed()
    return n
  }

  /**
   * The character at the caret is checked first, then the one before it. With the caret at 3 and
   * an equation only at 2, this returns offset 2. At offset 0 the -1 candidate falls out of range.
   */
  fun equationAtCaret(): Pos? {
    val p = doc.blocks.getOrNull(caret.block) as? EPara ?: return null
    // 커서 자리의 글자와 커서 바로 앞 글자(caret-1)를 함께 본다.
    val off = listOf(caret.offset, caret.offset - 1)
      .firstOrNull { it in 0 until p.length && p.fmts[it].eq != null } ?: return null
    return Pos(caret.block, off)
  }

  /** 수식을 커서 자리에 넣는다. at 이 있으면 그 자리의 수식을 고친다. */
  fun putEquation(script: String, at: Pos? = null) {
    if (!editable() || script.isBlank()) return
    commitComposition()
    checkpoint()
    // A re-edit changes only the script on the existing character. The selection and the caret
    // stay as they are.
    if (at != null) {                                   // 재편집 — 글자 하나를 그대로 고친다
      val p = doc.para(at.block)
      p.fmts[at.offset] = p.fmts[at.offset].copy(eq = script.trim())
      p.version++; changed(); return
    }
    deleteSelection()
    val base = currentFmt()
    // 앞글자가 각주 글자면 수식이 거기에 매달리게 된다 — 옆으로 비켜나간다.
    val fmt = if (base.special) afterNoteFmt() else base
    val f = fmt.copy(trackedIns = trackChanges, eq = script.trim())
    val p = doc.para(caret.block)
    // One placeholder character carries the equation script in its format.
    p.insert(caret.offset, "\ufffc", f)
    caret = Pos(caret.block, caret.offset + 1)
    anchor = caret
    changed()
  }
  // ── 글상자 ·바탕쪽 ──────────────────────────────────────────────────
  /** HWP 글상자 — 테두리를 두른 1×1 표를 문단 흐름에 넣는다. */
  fun insertTextBox() {
    if (!editable()) return
    commitComposition(); checkpoint()
    // The width is 60% of the column, but at least 80. Example: a 100-wide column gives 60, which
    // is raised to 80.
    val w = (getColWidth(pgOfBlock(caret.block)) * 0.6f).coerceAtLeast(80f)
    var t = TableTools.empty(1, 1, w, false)
    val ln = Border(0.5f, 0xFF000000.toInt())
    t = t.copy(rows = t.rows.map { r ->
      r.copy(cells = r.cells.map { c -> c.copy(top = ln, left = ln, bottom = ln, right = ln) })
    }, textbox = true, align = Align.CENTER)
    val at = caret.block + 1
    doc.blocks.add(at, EObject(t) { null })
    // A paragraph must follow the table so the caret has somewhere to land.
    if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara)
      doc.blocks.add(at + 1, EPara(pfmt = doc.para(caret.block).pfmt, endFmt = currentFmt()))
    caret = Pos(at + 1, 0); anchor = caret
    changed()
    // This is deferred so it runs after changed() has been processed. It edits cell (0,0) if a
    // grid exists, otherwise the whole table.
    SwingUtilities.invokeLater {    // 글을 곧바로 적는다 — 그 칸을 편집 상태로
      if (tableGrid(at) != null) startCellEdit(CellRef(at, 0, 0)) else editTable(at)
    }
  }

  /** 한컴 바탕쪽 — 모든 쪽 본문 뒤에 까는 글을 적는다. 빈 글이면 뗀다. */
  fun editMaster() {
    if (!editable()) return
    val old = doc.master
    // A null result from the dialog (cancel) leaves everything untouched.
    val text = textDialog("바탕쪽 (모든 쪽 본문 뒤에 깔려요)", blocksText(old), pageButtons = false) ?: return
    val nb = if (text.isBlank()) emptyList() else
      textBlocks(text, old, base = CharStyle(10f, color = 0xFF9AA0A6.toInt(), font = "함초롬바탕"))
    // Unchanged text returns before checkpoint, so no empty undo step is recorded.
    if (nb == old) return
    commitComposition(); checkpoint()
    doc.master = nb
    changed()
    onMessage?.invoke(if (nb.isEmpty()) "바탕쪽을 지웠어요" else "바탕쪽을 고쳤어요")
  }

  /** 바탕쪽을 뗀다. */
  fun editMasterClear() {
    if (!editable()) return
    // Clears even when the master is already empty, and still takes a checkpoint.
    checkpoint(); doc.master = emptyList(); changed()
    onMessage?.invoke("바탕쪽을 지웠어요")
  }

  private fun appendTo(p: EPara, q: EPara) {
    // Copies q's runs with their formats onto the end of p. q itself is not modified.
    for ((s, e, f) in q.runs()) p.insert(p.length, q.text.substring(s, e), f)
  }

  // ── 입력 서식 ───────────────────────────────────────────────────
  /** 새로 치는 글자의 서식. 셀 서식이 먼저, 그다음 명시해 둔 typingFmt, 없으면 커서 자리의 서식. */
  private fun currentFmt(): CharFmt {
    // 캐럿이 셀 안이면(셀 선택이나 인라인 셀 편집) 그 셀의 글자 모양을 입력 서식으로 한다.
    cellStyleNow()?.let { return EDoc.charFmt(it) }
    if (cellSel != null) selStyles().firstOrNull()?.let { return EDoc.charFmt(it) }
    return typingFmt ?: doc.para(caret.block).fmtAt(caret.offset)
  }

  // ── 조작 ────────────────────────────────────────────────────────
  /** 글을 친다. 한 글자씩 칠 때는 typing 체크포인트로 묶는다. */
  fun typeText(s: String) {
    if (s.isEmpty() || !editable()) return
    cellEd?.let { it.area.replaceSelection(s); it.area.requestFocusInWindow(); return }   // 셀 편집 중이면 그 칸에 바로
    if (cellSel != null && typeIntoSelectedCell(s)) return      // 셀을 골라 두고 치면 그 셀에 친다
    // A single character typed with no selection is grouped into a typing checkpoint.
    checkpoint(typing = s.length == 1 && !hasSel)
    selectGuideAtCaret()                                      // 캐럿이 안내문 위에 있으면 그 칸을 통째 선택 → 칠 글이 그 자리를 대체한다
    // The first selected character's format is read before the selection is deleted below.
    val selFirst: CharFmt? = if (hasSel) {
      val a = sel().first; val p = doc.para(a.block); if (a.offset < p.length) p.fmts[a.offset] else null
    } else null
    val base = currentFmt()
    // 앞/뒤 글자가 각주 글자면 그쪽에 매달리게 된다 — 일반 글자로 비켜나간다.
    // 단, 흡수할 선택이 클릭-여기 칸 글자면 그 칸 이름을 물려준다.
    var f = if (base.special) afterNoteFmt() else base
    if (selFirst?.clickHere != null) f = f.copy(clickHere = selFirst.clickHere, clickGuide = selFirst.clickGuide)
    // trackedDel is cleared so new text never inherits a deleted mark.
    f = f.copy(trackedIns = trackChanges, trackedDel = false)
    if (trackChanges && hasSel) trackDeleteSelection() else deleteSelection()
    insertPlain(s, f)
    lastTypeEnd = caret
    changed()
  }

  /** 한 구간에 글을 넣는다(개행을 문단 나눔으로 바꿔가며). */
  private fun insertPlain(s: String, f: CharFmt) {
    movePastListMarker()
    // CRLF and lone CR both become LF before splitting.
    val lines = s.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val p = doc.para(caret.block)
    if (lines.size == 1) {
      p.insert(caret.offset, lines[0], f)
      caret = Pos(caret.block, caret.offset + lines[0].length)
      anchor = caret
      return
    }
    // 개행 → 붙여넣은 첫 조각은 현재 문단, 나머지 조각은 새 문단들, 마지막 조각 뒤에 남은 꼬리.
    val paras = lines.map { line ->
      EPara(pfmt = p.pfmt.copy(pageBreak = false, colBreak = false, styleId = 0), endFmt = f).also { it.insert(0, line, f) }
    }
    insertParas(paras)
  }

  /** 현재 문단을 쪼개며(커서 자리), 주어진 문단들을 그사이에 끼워 넣는다. */
  private fun insertParas(list: List<EPara>) {
    // list must not be empty. Example: "XY" with the caret at 1 and list ["a","b"] gives "Xa" and
    // "bY", with the caret at (bi+1, 1), just before the tail.
    val bi = caret.block
    val cur = doc.para(bi)
    val tail = cur.slice(caret.offset, cur.length)
    cur.delete(caret.offset, cur.length)
    appendTo(cur, list[0])
    if (list.size == 1) {
      val off = cur.length
      appendTo(cur, tail)
      caret = Pos(bi, off)
    } else {
      // Every element after the first becomes a new block; the first is merged into cur.
      val rest = list.drop(1).map { it.copy() }
      doc.blocks.addAll(bi + 1, rest)
      val last = rest.last()
      val off = last.length
      appendTo(last, tail)
      caret = Pos(bi + rest.size, off)
    }
    anchor = caret
  }

  /** Enter — 문단 나눔. 번호 목록 한가운데서 누르면 다음 번호가 알아서 붙는다. */
  fun newParagraph(continueList: Boolean = true) {
    if (!editable()) return
    checkpoint()
    deleteSelection()
    val cur = doc.para(caret.block)
    val marker = listMarker(cur)
    // 번호만 남은 빈 항목에서 누르면 번호를 뗀다.
    if (marker != null && continueList && cur.length == marker.length) {
      removeListMarker(cur, marker)
      caret = Pos(caret.block, 0); anchor = caret
      changed(); return
    }
    movePastListMarker()
    val f = currentFmt()
    val tail = cur.slice(caret.offset, cur.length)
    cur.delete(caret.offset, cur.length)
    cur.endFmt = f             // 빈 문단이 되어도 서식 커서가 남는다
    val np = EPara(pfmt = cur.pfmt.copy(pageBreak = false, colBreak = false, styleId = 0), endFmt = f)
    // 새 문단은 지금 입력 서식을 물려받는다.
    val nextMarker = when {
      !continueList || marker == null -> ""
      cur.pfmt.list != 0 -> marker
      marker.startsWith("•") -> marker
      else -> marker.substringBefore('.').toLongOrNull()?.takeIf { it != Long.MAX_VALUE }?.let { "${it + 1}. " } ?: marker
    }
    if (nextMarker.isNotEmpty()) np.insert(0, nextMarker, f.plain)
    else if (marker != null) np.pfmt = withoutListIndent(np.pfmt)
    appendTo(np, tail)
    doc.blocks.add(caret.block + 1, np)
    // The caret lands just after any marker in the new paragraph.
    caret = Pos(caret.block + 1, nextMarker.length)
    anchor = caret
    changed()
  }

  /** Backspace — 선택이나 커서 앞 글자(word 면 단어)를 지운다. 문단 맨 앞이면 앞 블록과 합친다. */
  fun backspace(word: Boolean) {
    if (!editable()) return
    if (hasSel) {
      checkpoint()
      if (trackChanges) trackDeleteSelection() else deleteSelection()
      changed()
      return
    }
    val p = doc.para(caret.block)
    if (caret.offset > 0) {
      checkpoint(typing = !word)
      // With word set, deletion runs back to wordStart. Otherwise exactly one character is
      // removed.
      val from = if (word) wordStart(p, caret.offset) else caret.offset - 1
      if (trackChanges) trackDelete(p, from, caret.offset) else p.delete(from, caret.offset)
      caret = Pos(caret.block, from)
      anchor = caret
      lastTypeEnd = caret
      changed()
      return
    }
    // Backspace at the very start of the document does nothing.
    if (caret.block == 0) return
    checkpoint()
    // 문단 맨 앞 — 앞 문단과 합친다.
    val prev = doc.blocks[caret.block - 1]
    if (prev is EPara) {
      val off = prev.length
      appendTo(prev, p)
      doc.blocks.removeAt(caret.block)
      caret = Pos(caret.block - 1, off)
    } else {
      // 앞이 문단이 아니면 그 블록을 통째 지운다.
      doc.blocks.removeAt(caret.block - 1)
      // After removing the block before it, the current paragraph has shifted down to
      // caret.block-1.
      caret = Pos(caret.block - 1, 0)
    }
    anchor = caret
    changed()
  }
}
