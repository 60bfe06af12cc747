/*
 * Implements paragraph-level editing commands on an EDoc: applying and saving styles, outline
 * levels, bullet and numbered lists, case changes, clearing character formatting, page navigation
 * and text for character counts. Mutating commands follow one order: check editable(), commit the
 * composition, call checkpoint(), take the sel() range, change each EPara in that block range and
 * bump its version, then call changed(). List state lives in pfmt.list (0 none, 1 bullet, 2
 * numbered) and listLevel, while the visible marker is literal text at the start of the paragraph.
 * Because inserting or deleting marker text shifts offsets, caret and anchor are shared state that
 * list code must adjust together.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.ListMarks
import app.docviewer.api.StyleNames
import java.awt.Rectangle
import java.util.Locale
import javax.swing.JComponent
import javax.swing.JScrollPane

internal class EditorView : DocView {
    private var doc: EDoc
    private var lay: DocLayout
    /**
     * The two ends of the selection; list-marker edits move both so they stay on the same
     * characters.
     */
    private var caret: Pos
    private var anchor: Pos
    private val gap: Int
    val canvas: JComponent
    val scroll: JScrollPane

    /**
     * This token and TOTAL_TOKEN are stripped from the result of countText after paragraphs and
     * tables are gathered.
     */
    private val PAGE_TOKEN: String
    private val TOTAL_TOKEN: String
    /**
     * Used by listMarker only for paragraphs whose list flag is 0 but whose first-line indent
     * matches the list hanging indent.
     */
    private val listPrefix: Regex
    // 목록 문단의 내어쓰기 폭. listMarker 는 firstLine 이 이 값의 음수일 때 목록으로 본다.
    private val listIndent: Float

    private companion object {
        // 내장 스타일: 이름 → (글자 모양 변환, 문단 모양 변환).
        val STYLES: Map<String, Pair<(CharFmt) -> CharFmt, (ParaFmt) -> ParaFmt>>
    }

    /** 커서/선택 단락을 지정 스타일로 바꾼다. */
    fun applyStyle(name: String) {
        // Lookup order is built-in STYLES, then the user style, then the first document paragraph
        // carrying the same style name; each later source is consulted only when the earlier ones
        // miss.
        val ov = if (name in STYLES) null else UserStyles.get(name)   // 사용자 스타일
        // 문서 안의 같은 이름 스타일: 그 문단의 글자/문단 모양을 복제해 씀.
        val docSrc = if (name in STYLES || ov != null) null
            else doc.blocks.firstOrNull { (it as? EPara)?.pfmt?.style == name } as? EPara
        // If no source supplies the transforms, the method returns before touching the document.
        val (cfn, pfn) = STYLES[name]
            ?: ov?.let { { c: CharFmt -> styleCharFromUser(it, c) } to { p: ParaFmt -> styleParaFromUser(it, p) } }
            ?: docSrc?.let { s ->
                val f0 = s.fmts.firstOrNull { !it.special } ?: s.endFmt
                ({ c: CharFmt -> styleCharFromFirst(f0, c) }) to ({ p: ParaFmt -> styleParaFromSource(s, p) })
            }
            ?: return
        val sname = if (name == "바탕글") "" else name          // 기본 스타일은 이름을 비운다.
        // 개요 수준: 사용자 스타일 > 문서 복제 문단 > 내장 스타일 순.
        val ol = ov?.pf?.outline ?: docSrc?.pfmt?.outline ?: StyleNames.outlineOf(name)
        if (!editable()) return
        // The pending composition is committed before the checkpoint so the paragraphs about to be
        // changed already contain that text.
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        for (bi in s0.block..s1.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            p.pfmt = pfn(p.pfmt).copy(style = sname, outline = ol)
            // Special characters keep their own format; endFmt, the fallback format when a
            // paragraph has no ordinary character, is converted too.
            for (i in 0 until p.length) if (!p.fmts[i].special) p.fmts[i] = cfn(p.fmts[i])
            p.endFmt = cfn(p.endFmt)
            p.version++
        }
        changed()
    }

    /** 캐럿 문단의 스타일 이름. */
    fun styleNow(): String = doc.para(caretBlock()).pfmt.style

    /** 문서 단락에만 있는 스타일 이름(내장 스타일과 사용자 스타일 제외). */
    fun docStyles(): List<String> = doc.blocks.mapNotNull { (it as? EPara)?.pfmt?.style?.takeIf { n -> n.isNotEmpty() } }
        .distinct().filter { it !in STYLES && UserStyles.get(it) == null }

    /** 캐럿 문단의 글자/문단 모양을 `name` 스타일로 저장하고, 편집할 수 있으면 그 문단에도 적용.
     *  `outline`은 그 단락의 개요 수준. */
    fun saveStyleFromCaret(name: String, outline: Int = 0) {
        val p = doc.para(caretBlock())
        val c = p.fmts.firstOrNull { !it.special } ?: p.endFmt
        // The saved character format is the first non-special character's format, or endFmt for an
        // empty paragraph.
        UserStyles.put(UserStyles.Def(name, c, p.pfmt.copy(outline = outline, style = name)))
        if (editable()) { checkpoint(); p.pfmt = p.pfmt.copy(outline = outline, style = name); p.version++; changed() }
    }

    /** 선택 문단을 개요 수준 [level](0..7로 제한)으로. */
    fun setOutline(level: Int) {
        if (!editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        for (bi in s0.block..s1.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            // Out-of-range levels are clamped, so 9 becomes 7 and -1 becomes 0.
            p.pfmt = p.pfmt.copy(outline = level.coerceIn(0, 7)); p.version++
        }
        changed()
    }

    /**
     * A paragraph with list 0 still counts as a list when firstLine is within 0.1 of -listIndent;
     * for example, with listIndent 14, a firstLine of -14 gives abs(0) < 0.1.
     */
    private fun listMarker(p: EPara): String? = when {
        p.pfmt.list != 0 -> ListMarks.prefix.find(p.text)?.value
        kotlin.math.abs(p.pfmt.firstLine + listIndent) < 0.1f -> listPrefix.find(p.text)?.value
        else -> null
    }

    /** 문서의 목록 문단 앞 표식을 다시 매긴다. 번호 목록은 수준별 카운터를 쓰고, 한 수준의 번호가
     *  오르면 그 아래 수준 카운터를 0으로 되돌린다. 사이에 끼인 일반 단락은 번호를 끊지 않음. */
    private fun renumberLists() {
        // One counter for each list level 0..6; bullets leave the counters alone.
        var c = IntArray(7)
        doc.blocks.forEachIndexed { bi, b ->
            val p = b as? EPara ?: return@forEachIndexed
            if (p.pfmt.list == 0) return@forEachIndexed
            val lv = p.pfmt.listLevel.coerceIn(0, 6)
            // Numbered levels 0, 1, 1, 0 give c0=1, c1=1, c1=2, then c0=2 with c1 reset to 0.
            val want = if (p.pfmt.list == 1) "• " else { c[lv]++; for (k in (lv + 1) until 7) c[k] = 0; ListMarks.number(lv, c[lv]) }
            val have = ListMarks.prefix.find(p.text)?.value
            // A marker that is already correct is left alone, so the version is not bumped.
            if (have == want) return@forEachIndexed
            // The new marker takes the plain form of the format at offset 0.
            val f = p.fmtAt(0).plain
            val old = have?.length ?: 0; if (old > 0) p.delete(0, old); p.insert(0, want, f); p.version++
            caret = renumberListsAdj(bi, old, want, caret); anchor = renumberListsAdj(bi, old, want, anchor)
        }
    }

    /** 선택한 목록 문단의 수준을 [d]만큼 바꾸고(0..6), 수준당 왼쪽 들여쓰기 20pt를 맞춘다. */
    fun listLevel(d: Int) {
        if (!editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        for (bi in s0.block..s1.block) {
            val p = doc.blocks.getOrNull(bi) as? EPara ?: continue
            if (p.pfmt.list == 0) continue
            // A level that would leave 0..6 is clamped, and an unchanged level skips the
            // paragraph.
            val nl = (p.pfmt.listLevel + d).coerceIn(0, 6)
            if (nl == p.pfmt.listLevel) continue
            // Going from level 0 to 2 with indentLeft 34 gives 74; going down never goes below 0.
            val ind = (p.pfmt.indentLeft + (nl - p.pfmt.listLevel) * 20f).coerceAtLeast(0f)
            p.pfmt = p.pfmt.copy(listLevel = nl, indentLeft = ind)
            p.version++
        }
        changed()
    }

    /** 목록 들여쓰기(listIndent + listLevel*20)를 빼고 목록 속성과 첫 줄 들여쓰기를 끈 문단 모양. */
    private fun withoutListIndent(f: ParaFmt): ParaFmt =
        f.copy(indentLeft = (f.indentLeft - listIndent - f.listLevel * 20f).coerceAtLeast(0f),
            firstLine = 0f, list = 0, listLevel = 0)

    /** 문단 앞 목록 표식을 지우고 목록 들여쓰기를 되돌린다. */
    private fun removeListMarker(p: EPara, marker: String) {
        p.delete(0, marker.length)
        // The list flags and indents are reset together with the text, so the paragraph becomes an
        // ordinary one.
        p.pfmt = withoutListIndent(p.pfmt)
    }

    /** 캐럿이 목록 표식 안에 있으면 표식 뒤로 옮긴다. */
    private fun movePastListMarker() {
        val marker = listMarker(doc.para(caret.block)) ?: return
        // Only a caret inside the marker is moved, and the selection collapses to the end of the
        // marker.
        if (caret.offset < marker.length) {
            caret = Pos(caret.block, marker.length)
            anchor = caret
        }
    }

    /** 글머리표 적용·해제 — 단락 시작에 접두문자("• " 또는 "1. 2. ...")를 넣거나 제거한다.
     *  `numbered` → 순번(1부터 증가), 아니면 글머리. 모든 선택 문단이 이미 켜져 있으면 전부 끈다. */
    fun bullets(numbered: Boolean) {
        if (!editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        // A selection ending at offset 0 of a later block excludes that block; for example,
        // (2,x)..(4,0) covers blocks 2..3.
        val last = if (s0.block < s1.block && s1.offset == 0) s1.block - 1 else s1.block
        val paras = (s0.block..last).filter { doc.blocks[it] is EPara }
        // 선택 문단이 모두 같은 종류의 목록이면 끈다.
        val allHave = paras.all { doc.para(it).pfmt.list == (if (numbered) 2 else 1) }
        // Numbering restarts at 1 for each call and counts only the selected paragraphs.
        var n = 1
        for (bi in paras) {
            val p = doc.para(bi)
            // 기존 표식이 있으면 지우고 목록 들여쓰기를 되돌린다.
            val old = listMarker(p)?.also { removeListMarker(p, it) }
            var inserted = 0
            if (!allHave) {
                // 켤 때: 표식을 넣고 왼쪽 들여쓰기 +14pt, 첫 줄 -14pt(내어쓰기).
                val mk = if (numbered) "${n++}. " else "• "
                p.insert(0, mk, p.fmtAt(0).plain)
                inserted = mk.length
                // Turning the list on resets listLevel to 0 whatever level the paragraph had
                // before.
                p.pfmt = p.pfmt.copy(list = if (numbered) 2 else 1,
                    indentLeft = p.pfmt.indentLeft + 14f, firstLine = -14f, listLevel = 0)
            }
            // 지우고 넣은 표식 길이만큼 캐럿과 앵커를 옮긴다.
            caret = bulletsAdjust(bi, old, inserted, caret); anchor = bulletsAdjust(bi, old, inserted, anchor)
            p.version++
        }
        changed()
    }

    /** 글자 서식 초기화 — 선택/캐럿 글자의 글자 모양을 기본으로 되돌린다. 문단 모양은 건드리지 않는다. */
    fun clearFormat() {
        // Only the listed character attributes are reset; copy keeps every other field of the old
        // format.
        applyChar { old -> old.copy(sizePt = 0f, bold = false, italic = false, underline = false,
            strike = false, smallCaps = false, color = 0, highlightIdx = 0, superscript = false,
            subscript = false, emboss = 0, engrave = 0, outline = 0, shadow = 0, hidden = false,
            charShift = 0, horiSpacing = 0, charWidth = 100, relSize = 100, ratioH = 100,
            altFont = "", spacing = 0) }
    }

    /** 선택 글자의 대소문자를 바꾼다: 선택에 대문자가 아닌 글자가 있으면 대문자로, 아니면 소문자로. */
    fun changeCase() {
        if (!hasSel || !editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        val txt = doc.plainText(s0, s1)
        // "AbC" differs from its upper case, so it becomes upper case; "ABC" becomes lower case.
        // Locale.ROOT keeps the test independent of the user's locale.
        val up = txt != txt.uppercase(Locale.ROOT)
        for (bi in s0.block..s1.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            val from = if (bi == s0.block) s0.offset else 0
            val to = if (bi == s1.block) s1.offset else p.length
            for (i in from until to) {
                val c = p.text[i]
                // Converting one character at a time keeps the text length fixed, so the offsets
                // and fmts stay aligned.
                p.text.setCharAt(i, if (up) c.uppercaseChar() else c.lowercaseChar())
            }
            p.version++
        }
        changed()
    }

    /** 현재 쪽 높이(pt → px)가 뷰포트 높이에 맞도록 배율을 정한다. */
    fun fitPage() {
        // For example, a 900 px viewport with gap 20 and an 842 pt page gives 860 / 1122.67, about
        // 0.77.
        setZoom((scroll.viewport.height - gap * 2) / (pgAt(currentPage - 1).heightPt * 1.3333334f))
    }

    /** [n]쪽(1부터)의 첫 줄로 캐럿을 옮기고 그 쪽이 보이도록 스크롤한다. */
    fun gotoPage(n: Int) {
        // n is 1-based; a missing page or a page with no lines does nothing.
        val p = lay.pages.getOrNull(n - 1) ?: return
        val first = p.lines.firstOrNull() ?: return
        move(Pos(first.block, first.start), false)
        // The target rectangle starts gap pixels above the page origin and is one viewport high.
        canvas.scrollRectToVisible(Rectangle(0, pageOrigin(n - 1).y - gap, 10, scroll.viewport.height))
    }

    /** 글자 수 세기용 텍스트: 필드·각주·수식·삭제 표시 글자와 폭 없는 공백·개체 자리 문자를 뺀
     *  단락 글자와 표 안 글자. 쪽 번호 토큰도 뺀다. */
    fun countText(): String {
        val sb = StringBuilder()
        for (b in doc.blocks) {
            when (b) {
                is EPara -> {
                    for (i in 0 until b.text.length) {
                        val f = b.fmts[i]
                        val c = b.text[i]
                        // Field, note, equation and deleted characters are skipped, along with the
                        // zero-width space and the object replacement character.
                        if (f.field == null && f.note == null && f.eq == null && !f.del && c != '\u200b'
                            && c != '\ufffc') sb.append(c)
                    }
                    // Each paragraph ends with a newline, even an empty one.
                    sb.append('\n')
                }
                is EObject -> (b.block as? Block.Table)?.let { countTextBlocks(sb, listOf(it)) }
            }
        }
        return sb.toString().replace(PAGE_TOKEN, "").replace(TOTAL_TOKEN, "")
    }

}
