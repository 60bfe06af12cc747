/*
 * Holds an editable body as one flat list of blocks: paragraphs plus opaque objects such as tables
 * and images. The document-level fields carry the first section's page setup and headers and
 * footers, while each later section's metadata rides on the block where that section starts.
 * `from` flattens a FlowDocument's sections into this list. Along the way it renumbers note
 * references, splits paragraphs around inline images and attaches hide bits and header/footer
 * changes to emitted blocks. `sections()` rebuilds the section split for saving, and
 * `savedBlocks()` drops a leading pad paragraph that was only added so the cursor can reach a
 * leading object.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FlowDocument
import app.docviewer.api.HfChange
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Section

/** 본문 편집 문서 모델. 블록 = 단락·생소블록(대상). */
class EDoc(
    var page: PageSetup = PageSetup(),

    /** 블록 = 단락 또는 생소블록(대상). 편집창 = 외부면(머리/꼬리/각주) 제외 구역, 본문. */
    val blocks: ArrayList<EBlock> = arrayListOf(EPara()),
) {
    /**
     * These apply to the first section only; later sections carry their own copies in a block's
     * `sec`.
     */
    var header: List<Block> = emptyList()
    var footer: List<Block> = emptyList()
    var headerEven: List<Block>? = null
    var footerEven: List<Block>? = null
    var headerFirst: List<Block>? = null
    var footerFirst: List<Block>? = null

    /**
     * Each read builds a fresh SecMeta from the seven first-section fields, and each write
     * overwrites all seven.
     */
    var meta0: SecMeta
        get() = SecMeta(
            page,
            header, footer, headerEven, footerEven, headerFirst, footerFirst,
        )
        set(m) {
            page = m.page; header = m.header; footer = m.footer
            headerEven = m.headerEven; footerEven = m.footerEven
            headerFirst = m.headerFirst; footerFirst = m.footerFirst
        }

    /** block i 가 속한 구역의 페이지 설정(앞으로 가장 가까운 sec, 없으면 기본). */
    fun pageOf(block: Int): PageSetup {
        // Clamping lets an index past the end, such as `blocks.size`, search from the last block;
        // a negative index skips the loop and yields the document page. Example: if block 3 has
        // `sec`, pageOf(5) checks 5, 4, 3 and returns block 3's page.
        var b = kotlin.math.min(block, blocks.size - 1)
        while (b >= 0) {
            blocks[b].sec?.let { return it.page }
            b--
        }
        return page
    }

    /** block i 가 속한 구역의 시작 블록 인덱스(-1=첫 구역, 그 외=sec 블록 인덱스). */
    fun secStartOf(block: Int): Int {
        // Uses the same backward walk as `pageOf`, but returns the index instead of the page.
        var b = kotlin.math.min(block, blocks.size - 1)
        while (b >= 0) {
            if (blocks[b].sec != null) return b
            b--
        }
        return -1
    }

    /** 구역 분할: sec 가 붙은 블록에서 새 구역 시작([meta0] + (메타,블록들)[]). */
    fun sections(): List<Pair<SecMeta, List<EBlock>>> {
        val out = mutableListOf<Pair<SecMeta, List<EBlock>>>()
        var meta = meta0; var cur = mutableListOf<EBlock>()
        for (b in savedBlocks()) {
            val s = b.sec
            // A `sec` on the very first saved block replaces meta0 rather than emitting an empty
            // leading section. Example: `sec` on blocks 0 and 4 gives two sections, blocks 0–3
            // under block 0's meta and blocks 4 onward under block 4's.
            if (s != null && cur.isNotEmpty()) { out.add(meta to cur); meta = s; cur = mutableListOf() }
            else if (s != null) meta = s
            cur.add(b)
        }
        // An empty block list still yields one section with one empty paragraph.
        if (cur.isEmpty()) cur = mutableListOf(EPara())
        out.add(meta to cur)
        return out
    }

    /** 각주 본문 id → 내용. */
    var notes: Map<String, List<Block>> = emptyMap()

    /**
     * The default provider returns null for every image id.
     */
    var images: ImageProvider = ImageProvider { null }

    /**
     * Throws ClassCastException when block i is an EObject.
     */
    fun para(i: Int): EPara = blocks[i] as EPara

    /** 선행패드 단락. copy() 는 복제본 쪽 대응 단락으로 옮겨 건다. */
    var leadPad: EPara? = null
    /**
     * Scratch slot filled inside copy()'s mapping lambda and cleared before copy() returns.
     */
    private var leadPadCopy: EPara? = null

    fun copy(): EDoc {
        // Paragraphs are duplicated with EPara.copy, while objects are reused by reference; the
        // identity check finds the pad's counterpart.
        val d = EDoc(page, blocks.mapTo(ArrayList<EBlock>()) {
            if (it is EPara) it.copy().also { c -> if (it === leadPad) leadPadCopy = c } else it
        })
        d.header = header; d.footer = footer
        d.headerEven = headerEven; d.footerEven = footerEven
        d.headerFirst = headerFirst; d.footerFirst = footerFirst
        // Header and footer lists, the notes map and the image provider are shared with the copy,
        // not duplicated.
        d.notes = notes; d.images = images
        d.leadPad = leadPadCopy; leadPadCopy = null
        return d
    }

    /** 빈 선행패드는 파일엔 없던 것 → 저장 시 제외. leadPad 가 맨 앞 빈단락일 때만. */
    fun savedBlocks(): List<EBlock> {
        val lp = leadPad
        // All four conditions must hold, so the saved list never becomes empty and a pad the user
        // has typed into is kept.
        return if (lp != null && blocks.firstOrNull() === lp && lp.length == 0 && blocks.size > 1)
            blocks.drop(1) else blocks
    }

    /** 실제 본문에 꽂힌 각주 id 집합. */
    fun usedNotes(): Set<String> =
        blocks.asSequence().filterIsInstance<EPara>()
            .flatMap { it.fmts.asSequence() }.mapNotNull { it.note }.toSet()

    /** 생소블록(대상) 모음. */
    fun objects(): List<EObject> = blocks.filterIsInstance<EObject>()

    /** [from,to) 범위 평문(자리표시자 "[kind]" 포함). */
    fun plainText(from: Pos, to: Pos): String {
        val sb = StringBuilder()
        // Both ends are inclusive, and offsets apply only to the boundary paragraphs; an object
        // always contributes its whole "[kind]". Example: "hello","world" from (0,2) to (1,3)
        // gives "llo\nwor", with no trailing newline.
        for (i in from.block..to.block) {
            val blk = blocks[i]
            if (blk is EPara) {
                val s = if (i == from.block) from.offset else 0
                val e = if (i == to.block) to.offset else blk.length
                sb.append(blk.text, s, e)
            } else sb.append("[").append((blk as EObject).kind).append("]")
            if (i != to.block) sb.append('\n')
        }
        return sb.toString()
    }

    /**
     * When the last block is an object, the end offset is 0.
     */
    fun allText(): String = plainText(Pos(0, 0), Pos(blocks.size - 1, (blocks.last() as? EPara)?.length ?: 0))

    companion object {
        /** FlowDocument → EDoc + 생소 자리표시 목록(이미지·표 등). */
        fun from(doc: FlowDocument): Pair<EDoc, List<String>> {
            // Keeps labels in first-seen order and drops duplicates.
            val placeholders = LinkedHashSet<String>()
            // The first section supplies the document-level page and headers/footers at the end.
            val sec = doc.sections.firstOrNull() ?: return Pair(EDoc(), emptyList())
            val imgCache = CachedImages(doc.images)   // 이미지 프리패치
            // Every block list of every section, including header/footer changes and notes, goes
            // through `prefetch` before any EObject is built.
            for (s in doc.sections) {
                imgCache.prefetch(s.blocks); imgCache.prefetch(s.header); imgCache.prefetch(s.footer)
                s.headerEven?.let { imgCache.prefetch(it) }; s.footerEven?.let { imgCache.prefetch(it) }
                s.headerFirst?.let { imgCache.prefetch(it) }; s.footerFirst?.let { imgCache.prefetch(it) }
                s.hfChanges.forEach { imgCache.prefetch(it.blocks) }
                s.notes.forEach { imgCache.prefetch(it.second) }
            }
            val images = imgCache
            val blocks = ArrayList<EBlock>()
            // Set at each later section boundary and by PageBreak blocks; the next paragraph
            // consumes it as `pageBreakBefore`.
            var pendingBreak = false    // 구역 경계 = 페이지나눔(다음 문단 앞)
            val notes = mutableMapOf<String, List<Block>>()
            for ((si, s) in doc.sections.withIndex()) {
                if (si > 0) pendingBreak = true
                val secStart = blocks.size
                // Matched notes are removed, so repeated marks pair with successive notes in
                // source order.
                val secNotes = ArrayDeque(s.notes)   // 구역별 각주 모음(참조 시 팝 매칭)
                // 쪽 감춤 비트와 머리/꼬리 교체는 해당 블록의 첫 출력 블록에 붙인다.
                val hides = HashMap<Int, Int>().apply { s.pageHides.forEach { merge(it.first, it.second) { a, b -> a or b } } }
                var pendingHide = 0
                val hfByBlock = s.hfChanges.groupBy { it.blockIndex }
                var pendingHf = emptyList<SecMeta.Hf>()
                for ((bi, b) in s.blocks.withIndex()) {
                    // Hide bits and header/footer changes keep accumulating across source blocks
                    // that emit nothing, such as PageBreak, until some block is emitted.
                    pendingHide = pendingHide or (hides[bi] ?: 0)
                    hfByBlock[bi]?.let { pendingHf = pendingHf + it.map { c -> SecMeta.Hf(c.header, c.blocks, c.apply) } }
                    val beforeSize = blocks.size
                when (b) {
                    is Block.Paragraph -> {
                        // `var` because line breaks and images start continuation paragraphs that
                        // later inlines append to.
                        var para = EPara(pfmt = paraFmt(b.style).let { if (pendingBreak) it.copy(pageBreakBefore = true) else it })
                        pendingBreak = false
                        blocks.add(para)
                        for (inl in b.inlines) when (inl) {
                            is Inline.Text -> para.insert(para.length, inl.text.replace('\n', ' '), charFmt(inl.style))
                            is Inline.Tab -> para.insert(para.length, "\t", para.fmtAt(para.length))
                            is Inline.LineBreak -> {
                                // A line break becomes a new paragraph with the same format, minus
                                // space-before and page break, starting in the current end
                                // character format.
                                para = EPara(pfmt = para.pfmt.copy(spaceBefore = 0f, pageBreakBefore = false), endFmt = para.fmtAt(para.length)).also { blocks.add(it) }
                            }
                            is Inline.Field -> para.insert(para.length, "#", charFmt(inl.style).copy(kind = inl.kind))
                            is Inline.NoteRef -> {
                                // 같은 구역의 모음에서 mark 매칭 → 문서 단위 id 재부여.
                                val idx = secNotes.indexOfFirst { it.first == inl.mark }
                                val content = if (idx >= 0) secNotes.removeAt(idx).second else emptyList()
                                // Ids run n1, n2, … in order of appearance across the whole
                                // document; an unmatched mark gets empty content.
                                val id = "n" + (notes.size + 1); notes[id] = content
                                // The mark itself stays in the text, in 7pt, tagged with the note
                                // id.
                                para.insert(para.length, inl.mark, charFmt(inl.style).copy(size = 7f, note = id))  // 위첨자식(텍스트엔 mark)
                            }
                            is Inline.Image -> {
                                // 이미지 객체화: 나뉜 단락 + 그림 객체.
                                blocks.add(EObject(Block.Image(inl.imageId, inl.widthPt, inl.heightPt), images))
                                // The image object goes after the current paragraph, and the
                                // remaining inlines continue in a fresh paragraph.
                                para = EPara(pfmt = para.pfmt.copy(spaceBefore = 0f, pageBreakBefore = false), endFmt = para.fmtAt(para.length)).also { blocks.add(it) }
                                placeholders.add("그림")
                            }
                            is Inline.Placeholder -> placeholders.add(inl.label.substringBefore(':'))
                        }
                        // An empty paragraph takes its end format from the first text run's style,
                        // if any, so typing there matches the source.
                        if (para.length == 0) para.endFmt = b.inlines.filterIsInstance<Inline.Text>().firstOrNull()
                            ?.let { charFmt(it.style) } ?: para.endFmt
                    }
                    is Block.PageBreak -> pendingBreak = true
                    is Block.Table -> { blocks.add(EObject(b, images)); placeholders.add("표") }  // 표 객체화
                    is Block.Image -> { blocks.add(EObject(b, images)); placeholders.add("그림") }
                    is Block.Notice -> blocks.add(EPara().apply { insert(0, b.text, CharFmt.DEFAULT.copy(color = 0xFF888888.toInt())) })
                }
                    // `blocks[beforeSize]` is the first block emitted for this source block, which
                    // may be a pad paragraph from an earlier split.
                    if (pendingHide != 0 && blocks.size > beforeSize) {
                        blocks[beforeSize].let { it.hide = it.hide or pendingHide }
                        pendingHide = 0
                    }
                    if (pendingHf.isNotEmpty() && blocks.size > beforeSize) {
                        blocks[beforeSize].let { it.hfChanges = it.hfChanges + pendingHf }
                        pendingHf = emptyList()
                    }
                }
                // For the first section (si == 0) no `sec` is attached; its metadata lives in the
                // document-level fields.
                if (si > 0) {
                    // 구역 첫 블록에 구역메타(PageSetup+머리/꼬리) + 강제 나눔.
                    if (blocks.size == secStart) blocks.add(EPara(pfmt = ParaFmt.DEFAULT.copy(pageBreakBefore = true)))
                    blocks[secStart].sec = SecMeta(
                        s.page, s.header, s.footer,
                        s.headerEven, s.footerEven, s.headerFirst, s.footerFirst,
                    )
                    pendingBreak = false
                }
            }
            // Ensures the cursor always has a paragraph to land on after a trailing object.
            if (blocks.isEmpty() || blocks.last() !is EPara) blocks.add(EPara())   // 마지막은 항상 단락(커서 안착)
            var pad: EPara? = null
            // The pad is recorded in `leadPad` so `savedBlocks` can drop it if it is still empty.
            if (blocks.first() !is EPara) blocks.add(0, EPara().also { pad = it })  // 맨 앞 표/이미지면 패드(생소블록 진입 경로)
            val d = EDoc(sec.page, blocks)
            d.header = sec.header; d.footer = sec.footer
            d.headerEven = sec.headerEven; d.footerEven = sec.footerEven
            d.headerFirst = sec.headerFirst; d.footerFirst = sec.footerFirst
            d.notes = notes; d.images = images; d.leadPad = pad
            return Pair(d, placeholders.toList())
        }

        // Maps CharStyle fields to CharFmt positionally, in constructor order.
        fun charFmt(s: CharStyle) = CharFmt(s.sizePt, s.bold, s.italic, s.underline, s.strike, s.color, s.fontFamily, s.background)

        fun paraFmt(s: ParaStyle): ParaFmt {
            // Examples: PERCENT 150 gives 180, and any other kind with value 20 gives 200. The
            // final value is then clamped to 80..500, so PERCENT 500 gives 500 rather than 600.
            val d = when (s.lineSpacing.kind) {
                // PERCENT_OF_FONT = 배수, 원값 그대로.
                LineSpacing.Kind.PERCENT_OF_FONT -> s.lineSpacing.value.toInt()
                // PERCENT = 값 ×1.2.
                LineSpacing.Kind.PERCENT -> (s.lineSpacing.value * 1.2f).toInt()
                else -> (s.lineSpacing.value * 10).toInt().coerceIn(100, 300) // 그 외 = 값×10, 100..300 으로 제한
            }
            return ParaFmt(s.align, d.coerceIn(80, 500), s.indentLeft, s.indentRight, s.firstLine,
                s.spaceBefore, s.spaceAfter, s.pageBreakBefore)
        }
    }
}
