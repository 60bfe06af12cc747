/*
 * Builds and holds the editable model of a document: a flat list of paragraph and object blocks,
 * plus the page, header, footer and note data of its first section. Later sections are not kept
 * separately. Each one rides on the `sec` field of its first block, so `pageOf`, `secStartOf` and
 * `sections()` recover section boundaries by scanning that list. `from` converts an engine
 * `FlowDocument` into this shape. `sections()` and `savedBlocks()` give the view used when writing
 * it back, and `copy()` duplicates paragraphs while sharing objects.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle

/** 편집 중인 문서 — 블록 목록과 구역(용지/머리말/꼬리말) 정보 */
class EDoc(
    var page: PageSetup = PageSetup(),
    val blocks: ArrayList<EBlock> = arrayListOf(EPara()),
) {
    /**
     * These fields belong to the first section only; later sections carry their own header and
     * footer in the `SecMeta` stored on their first block.
     */
    var header: List<Block> = emptyList(); var master: List<Block> = emptyList(); var footer: List<Block> = emptyList() // 이 문서 자체의 머리말/꼬리말
    var headerEven: List<Block>? = null; var footerEven: List<Block>? = null
    var headerFirst: List<Block>? = null; var footerFirst: List<Block>? = null
    /**
     * Keys are the ids `from` assigns in the order note references are met ("n1", "n2", …), and
     * they match the `note` attribute of character formats.
     */
    var notes: Map<String, List<Block>> = emptyMap() // noteId → 내용
    /**
     * The default provider answers null for every image id until `from` installs a `CachedImages`.
     */
    var images: ImageProvider = ImageProvider { null }  // 생성 시 캐시로 교체
    /** 선두 보강 문단 — 원본이 오브젝트(표/그림)로 시작해 첫 문단이 없을 때
     *  붙인 편집용 더미. 비어 있으면 저장 대상에서 뺀다 (savedBlocks). */
    var leadPad: EPara? = null
    /**
     * Scratch slot that is set only while `copy()` maps the blocks, and cleared again before it
     * returns.
     */
    private var leadPadCopy: EPara? = null // copy() 가 채움
    /** [block] 을 담은 section 의 page — 블록의 sec 를 거슬러 올라간다 */
    fun pageOf(block: Int): PageSetup {
        // Walks backward from the clamped index to the nearest block that opens a section. With
        // `sec` on block 3, `pageOf(5)` gives that section's page, while `pageOf(2)` or a negative
        // index falls through to the document page.
        for (i in block.coerceAtMost(blocks.size - 1) downTo 0) blocks[i].sec?.let { return it.page }
        return page
    }
    /** [block] 을 담은 section 이 시작하는 블록 인덱스. 첫 section 은 -1 */
    fun secStartOf(block: Int): Int {
        // The same backward walk as `pageOf`. -1 means the block lies in the first section, whose
        // data is `meta0`.
        for (i in block.coerceAtMost(blocks.size - 1) downTo 0)
            if (blocks[i].sec != null) return i
        return -1
    }

    /**
     * The getter builds a new `SecMeta` on every read. Neither direction touches `master` or
     * `notes`.
     */
    var meta0: SecMeta // 문서 본체 section 의 스냅샷
        get() = SecMeta(page, header, footer, headerEven, footerEven, headerFirst, footerFirst)
        set(m) { page = m.page; header = m.header; footer = m.footer; headerEven = m.headerEven; footerEven = m.footerEven; headerFirst = m.headerFirst; footerFirst = m.footerFirst }
    /** section 순서로 묶은 저장용 뷰 — [(메타, 블록)] */
    fun sections(): List<Pair<SecMeta, List<EBlock>>> {
        // A block with `sec` closes the current group and opens a new one. Example: [A, B(sec=S1),
        // C] gives [(meta0,[A]), (S1,[B,C])].
        val out = ArrayList<Pair<SecMeta, List<EBlock>>>()
        var meta = meta0; var cur = ArrayList<EBlock>()
        for (b in savedBlocks()) {
            val s = b.sec
            // If `sec` appears while the group is still empty (the very first saved block), it
            // replaces `meta0` instead of producing an empty leading group.
            if (s != null && cur.isNotEmpty()) { out.add(meta to cur); meta = s; cur = ArrayList() }
            else if (s != null) meta = s
            cur.add(b)
        }
        // The last group is padded with a blank paragraph only when there were no saved blocks at
        // all.
        out.add(meta to cur.ifEmpty { arrayListOf(EPara()) })
        return out
    }
    /**
     * Only paragraph format runs are scanned, so an id that sits in `notes` but is missing from
     * this set has no reference in the body.
     */
    fun usedNotes(): Set<String> = blocks.asSequence().filterIsInstance<EPara>().flatMap { it.fmts.asSequence() }.mapNotNull { it.note }.toSet()
    fun objects(): List<EObject> = blocks.filterIsInstance<EObject>()

    /**
     * Throws ClassCastException when the block at `i` is an object.
     */
    fun para(i: Int) = blocks[i] as EPara

    /** EPara 블록을 복사한 새 문서 — EObject 는 공유한다.
     *  leadPad 참조도 복사본으로 같이 재매핑한다 */
    fun copy(): EDoc {
        // The pad is found by identity, so the copy's `leadPad` points at the new paragraph rather
        // than the original.
        val newBlocks = blocks.mapTo(ArrayList()) { b ->
            if (b is EPara) { val c = b.copy(); if (b === leadPad) leadPadCopy = c; c } else b
        }
        // Header, footer, notes and image references are assigned, not cloned, so both documents
        // share those objects.
        return EDoc(page, newBlocks).also {
            it.header = header; it.footer = footer; it.headerEven = headerEven; it.footerEven = footerEven; it.headerFirst = headerFirst; it.footerFirst = footerFirst
            it.notes = notes; it.images = images; it.master = master
            it.leadPad = leadPadCopy; leadPadCopy = null
        }
    }

    /** 저장 대상 블록 — 비어 있는 leadPad 는 편집 더미 (저장하지 않는다) */
    fun savedBlocks(): List<EBlock> {
        val lp = leadPad ?: return blocks
        // The pad is dropped only while it is still first, still empty and not the sole block, so
        // the result is never empty.
        if (blocks.firstOrNull() === lp && lp.length == 0 && blocks.size > 1) return blocks.drop(1)
        return blocks
    }

    /**
     * Expects `from` at or before `to`. Example: blocks "hello" and "world", from (0,2) to (1,3),
     * gives "llo\nwor". An object block contributes "[kind]" and its offsets are ignored.
     */
    fun plainText(from: Pos, to: Pos): String {
        val b = StringBuilder()
        for (i in from.block..to.block) {
            when (val blk = blocks[i]) {
                is EPara -> {
                    val s = if (i == from.block) from.offset else 0
                    val e = if (i == to.block) to.offset else blk.length
                    b.append(blk.text, s, e)
                }
                else -> b.append("[").append((blk as EObject).kind).append("]")
            }
            if (i != to.block) b.append('\n')
        }
        return b.toString()
    }

    /**
     * The end offset is the last paragraph's length, or 0 when the last block is an object.
     */
    fun allText(): String = plainText(Pos(0, 0), Pos(blocks.size - 1, (blocks.last() as? EPara)?.length ?: 0))

    companion object {
    /** 엔진 FlowDocument → EDoc. 구역 경계 메타(용지/머리말/꼬리말)는 EBlock.sec 로 보존하고,
     *  편집할 수 없는 항목(표/그림/도형/자리표시)의 이름을 함께 돌려준다 */
    fun from(doc: FlowDocument): Pair<EDoc, List<String>> {
        // Being a set that keeps insertion order, each uneditable kind is reported once, in
        // first-seen order.
        val missed = LinkedHashSet<String>()
        // A document without sections becomes a blank document with nothing reported.
        val sec = doc.sections.firstOrNull() ?: return EDoc() to emptyList()
        val images = CachedImages(doc.images)
        // 모든 section 의 이미지를 미리 읽어 둔다 (본문·머리말/꼬리말·각주)
        doc.sections.forEach { s ->
            images.prefetch(s.blocks); images.prefetch(s.header); images.prefetch(s.footer)
            s.headerEven?.let(images::prefetch); s.footerEven?.let(images::prefetch)
            s.headerFirst?.let(images::prefetch); s.footerFirst?.let(images::prefetch)
            s.hfChanges.forEach { images.prefetch(it.blocks) }
            s.notes.forEach { images.prefetch(it.second) }
            s.page.background?.let(images::load)  // 배경 이미지도 같이
        }
        val blocks = ArrayList<EBlock>()
        val noteMap = LinkedHashMap<String, List<Block>>()
        // Carries a page break forward until the next paragraph is created, because breaks and
        // section starts are not blocks themselves.
        var pendingBreak = false   // 다음 문단의 pageBreakBefore
        doc.sections.forEachIndexed { si, s ->
            if (si > 0) pendingBreak = true   // section 경계 = 페이지 나눔 (새 section 의 page 는 첫 문단 sec 메타로 실린다)
            val secStart = blocks.size
            // Note bodies are taken by matching their mark, and each one is removed once used, so
            // two references never share a body.
            val secNotes = ArrayDeque(s.notes)   // 문서 순 소비 — mark 매칭으로 인라인 위치 불문
            // Several hide entries for the same engine block are combined with bitwise or.
            val hides = HashMap<Int, Int>().also { for ((i, m) in s.pageHides) it.merge(i, m) { a, b -> a or b } }
            // Hide flags and header/footer changes accumulate here until some engine block
            // actually yields an editable block.
            var pendingHide = 0   // 홀드 — 적용 문단이 필터로 blocks 에 안 들어오면 다음 생존 문단으로
            val hfIdx = s.hfChanges.groupBy { it.blockIndex }   // engine 인덱스 기준 → EBlock 인덱스로 재매핑
            var pendingHf = emptyList<SecMeta.Hf>()
            s.blocks.forEachIndexed { bi, b ->
                pendingHide = pendingHide or (hides[bi] ?: 0)
                hfIdx[bi]?.let { pendingHf = pendingHf + it.map { c -> SecMeta.Hf(c.header, c.blocks, c.apply) } }
                val before = blocks.size
                when (b) {
                is Block.Paragraph -> {
                    val start = blocks.size
                    // Creating the paragraph consumes the pending break, so it is applied at most
                    // once.
                    var cur = EPara(pfmt = paraFmt(b.style).let { if (pendingBreak) it.copy(pageBreakBefore = true) else it }).also { pendingBreak = false; blocks.add(it) }
                    for (inl in b.inlines) {
                        when (inl) {
                            is Inline.Text -> cur.insert(cur.length, inl.text.replace('\n', ' '), charFmt(inl.style))
                            is Inline.Tab -> cur.insert(cur.length, "\t", cur.fmtAt(cur.length))
                            is Inline.LineBreak -> {
                                // 줄나눔 — 같은 문단 모양으로 새 문단을 잇는다 (앞 간격·쪽 나눔은 뺀다)
                                cur = EPara(pfmt = cur.pfmt.copy(spaceBefore = 0f, pageBreakBefore = false), endFmt = cur.fmtAt(cur.length)).also { blocks.add(it) }
                            }
                            is Inline.Field -> cur.insert(cur.length, "#", charFmt(inl.style).copy(field = inl.kind))
                            is Inline.NoteRef -> {
                                // An unmatched mark gets an empty body but still receives a fresh
                                // id.
                                val idx = secNotes.indexOfFirst { it.first == inl.mark }
                                val body = if (idx >= 0) secNotes.removeAt(idx).second else emptyList()
                                // Ids count across all sections, so the third reference in the
                                // whole document is always "n3".
                                val nid = "n${noteMap.size + 1}"; noteMap[nid] = body
                                cur.insert(cur.length, inl.mark, charFmt(inl.style).copy(note = nid, size = 7f))
                            }
                            is Inline.Image -> {
                                // 이미지 앞에 남은 빈 문단(각주·필드·책갈피·메모·변경 추적·쪽 나눔·구역 정보 없음)은 버린다
                                if (cur.text.isBlank()
                                    && cur.fmts.none { it.note != null || it.field != null || it.bookmark != null || it.memo != null || it.ins || it.del }
                                    && !cur.pfmt.pageBreakBefore && blocks.lastOrNull() === cur
                                    && cur.sec == null && cur.hide == 0 && cur.hfChanges.isEmpty()
                                ) blocks.removeAt(blocks.size - 1)
                                // An inline image splits its paragraph: the text before it, an
                                // object block, then a continuation paragraph for the rest.
                                blocks.add(fromImageObject(images, doc, Block.Image(inl.imageId, inl.widthPt, inl.heightPt, b.style.align)))
                                // 이미지 뒤의 나머지 인라인은 같은 문단 모양의 새 문단으로
                                cur = EPara(pfmt = cur.pfmt.copy(spaceBefore = 0f, pageBreakBefore = false), endFmt = cur.fmtAt(cur.length)).also { blocks.add(it) }
                                missed.add("그림")
                            }
                            is Inline.Placeholder -> {
                                // 수식은 개체 문자로 넣고, 나머지는 편집할 수 없는 항목으로 보고한다
                                if (inl.equation != null) cur.insert(cur.length, "\uFFFC", cur.fmtAt(cur.length).copy(note = null, field = null, bookmark = null, eq = inl.equation))
                                else missed.add(inl.label.substringBefore(':'))
                            }
                        }
                    }
                    // 빈 문단 — 첫 텍스트 인라인의 글자 모양을 입력 모양으로 유지
                    if (cur.length == 0) b.inlines.firstOrNull { it is Inline.Text }?.let { cur.endFmt = charFmt((it as Inline.Text).style) }
                    // 오브젝트 바로 뒤에 남은 빈 꼬리 문단은 버린다
                    if (cur.text.isBlank() && cur.fmts.none { it.note != null || it.field != null || it.bookmark != null || it.memo != null || it.ins || it.del }
                        && blocks.size - 2 >= start && blocks.lastOrNull() === cur && blocks.getOrNull(blocks.size - 2) is EObject) blocks.removeAt(blocks.size - 1)
                }
                is Block.PageBreak -> pendingBreak = true
                is Block.Table -> { blocks.add(EObject(b, images)); missed.add("표") }
                is Block.Image -> { blocks.add(fromImageObject(images, doc, b)); missed.add("그림") }
                is Block.Shape -> { blocks.add(EObject(b, images)); missed.add("도형") }
                is Block.Notice -> blocks.add(EPara().also { it.insert(0, b.text, CharFmt.DEFAULT.copy(color = 0xFF888888.toInt())) })  // 회색 톤
            }
            // 이 블록에서 나온 첫 블록에 숨김/머리말 변경을 붙인다 — 블록이 생기지 않았으면 다음 블록으로 넘긴다
            if (pendingHide != 0 && blocks.size > before) { blocks.get(before).hide = blocks.get(before).hide or pendingHide; pendingHide = 0 }
            // Pending flags attach to the first block this engine block produced. A page break
            // adds no block, so its hide carries over to the next one.
            if (pendingHf.isNotEmpty() && blocks.size > before) { blocks.get(before).hfChanges = blocks.get(before).hfChanges + pendingHf; pendingHf = emptyList() }
            }
            // 새 section 의 첫 블록에 section 메타를 싣는다 — 블록이 하나도 없으면
            // 쪽 나눔 빈 문단을 만들어 그 문단에 싣는다.
            if (si > 0) {
                // A section that produced no blocks still needs a carrier for its metadata, so a
                // blank paragraph with a page break is added.
                if (blocks.size == secStart) blocks.add(EPara(pfmt = ParaFmt.DEFAULT.copy(pageBreakBefore = true)))
                blocks[secStart].sec = SecMeta(s.page, s.header, s.footer, s.headerEven, s.footerEven, s.headerFirst, s.footerFirst)
                // The section boundary already implies a page break, so a break carried over from
                // the previous section is dropped.
                pendingBreak = false  // section 경계로 이미 나눴으므로 carry 제거
            }
        }
        // A trailing paragraph guarantees there is always somewhere to place the caret after a
        // final object.
        if (blocks.isEmpty() || blocks.last() !is EPara) blocks.add(EPara())
        var pad: EPara? = null
        // The pad is remembered as `leadPad` so that `savedBlocks` can omit it if it stays empty.
        if (blocks.first() !is EPara) {
            // 오브젝트로 시작하는 문서 — 앞에 편집용 빈 문단(leadPad)을 둔다
            pad = EPara()
            blocks.add(0, pad)
        }
        // Only the first section's data goes onto the document fields; later sections were stored
        // through `sec` above.
        return EDoc(sec.page, blocks).also {
            it.header = sec.header; it.footer = sec.footer
            it.headerEven = sec.headerEven; it.footerEven = sec.footerEven
            it.headerFirst = sec.headerFirst; it.footerFirst = sec.footerFirst
            it.notes = noteMap; it.images = images; it.leadPad = pad
            it.master = sec.master
        } to missed.toList()
    }

    /** 엔진 이미지 Block → EObject. 문서에 차트 데이터가 있으면 함께 읽어 붙인다. */
    private fun fromImageObject(images: CachedImages, doc: FlowDocument, image: Block.Image): EObject {
        val obj = EObject(image, images)
        // Chart data is attached only when the document has an entry for this image id.
        obj.chartData = doc.imageCharts[image.imageId]?.let(DocumentChart::read)
        return obj
    }
    /** 엔진 CharStyle → 도메인 CharFmt. 장평은 50..200, 자간은 -50..50 으로 클램프한다. */
    fun charFmt(s: CharStyle) = CharFmt(s.sizePt, s.bold, s.italic, s.underline, s.strike, s.color, s.fontFamily, s.background,
        ratio = s.widthPercent.coerceIn(50, 200), spacing = s.spacingPercent.coerceIn(-50, 50),
        sup = s.superscript, sub = s.subscript, link = s.link, bookmark = s.bookmark, memo = s.memo,
        clickHere = s.clickHere, clickGuide = s.clickGuide, ins = s.inserted, del = s.deleted, eq = s.equation,
        auto = s.autoField)
    /** 엔진 ParaStyle → 도메인 ParaFmt.
     *  줄 간격은 kind 에 따라 % 로 바꿔 80..500 으로 클램프하고, FIXED/AT_LEAST 는 값도 함께 싣는다 */
    fun paraFmt(s: ParaStyle) = ParaFmt(s.align,
        lineSpacing = when (s.lineSpacing.kind) {
            // The percentage is clamped to 80..500 afterwards. Examples: PERCENT 100 becomes 120,
            // PERCENT 500 becomes 600 and then 500. FIXED 20pt becomes 200, while FIXED 5pt gives
            // 50 and is raised to 100 by the inner clamp.
            LineSpacing.Kind.PERCENT_OF_FONT -> s.lineSpacing.value.toInt()
            LineSpacing.Kind.PERCENT -> (s.lineSpacing.value * 1.2f).toInt()
            else -> (s.lineSpacing.value * 10).toInt().coerceIn(100, 300)}.coerceIn(80, 500),   // FIXED/AT_LEAST pt → %
        indentLeft = s.indentLeft, indentRight = s.indentRight, firstLine = s.firstLine,
        spaceBefore = s.spaceBefore, spaceAfter = s.spaceAfter, pageBreakBefore = s.pageBreakBefore, tabs = s.tabStops,
        lineKind = s.lineSpacing.kind.takeIf { it == LineSpacing.Kind.FIXED || it == LineSpacing.Kind.AT_LEAST } ?: LineSpacing.Kind.PERCENT_OF_FONT,
        linePt = if (s.lineSpacing.kind != LineSpacing.Kind.PERCENT_OF_FONT) s.lineSpacing.value else 0f,
        border = s.borderColor, shade = s.background, widow = s.widowControl, list = s.list,
        listLevel = s.listLevel, style = s.styleName,
        // outline 이 0 이하이고 스타일 이름이 있으면 이름으로 복원
        outline = if (s.outline > 0 || s.styleName.isEmpty()) s.outline else UserStyles.outlineOf(s.styleName),
        columnBreak = s.columnBreak, colSet = s.colSet, colParallel = s.colParallel)
    }
}
