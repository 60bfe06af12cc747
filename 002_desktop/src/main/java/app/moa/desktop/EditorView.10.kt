/*
 * Provides the editor's commands for headers and footers, page-number fields, hiding headers or
 * footers on a page, and footnote or endnote insertion. Each command checks editable(), finds its
 * page in the layout lay, then calls commitComposition() and checkpoint() before changing doc, so
 * undo returns to the earlier state. It ends with painter.clearHf() and changed(). A new header or
 * footer is written either into a matching hfChanges entry on a block in the page's section, or
 * into that section's SecMeta, with doc.meta0 used when the page has no section.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class EditorView : DocView {
    private var doc: EDoc
    private var lay: DocLayout
    private var caret: Pos
    private var anchor: Pos
    private val canvas: JComponent
    private val painter: DocPainter
    private val root: JPanel
    private val PAGE_TOKEN: String
    private val TOTAL_TOKEN: String
    private var cellEd: CellEd? = null
    private var onMessage: ((String) -> Unit)? = null

    /** 편집 입력용 여러 줄 대화상자. 확인 시 입력 텍스트, 취소 시 null. */
    private fun textDialog(title: String, initial: String, allowPageNo: Boolean): String? {
        // The area is 6 rows by 40 columns and wraps at word boundaries.
        val area = JTextArea(initial, 6, 40).apply { lineWrap = true; wrapStyleWord = true;font = Moa.ui(14f)  }
        val body = JPanel(BorderLayout(0, 8))
        body.add(JScrollPane(area), BorderLayout.CENTER)
        if (allowPageNo) {
            val row = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
            // replaceSelection puts the token at the caret and replaces any selected text. Focus
            // goes back to the area so typing can continue.
            row.add(MButton("쪽 번호 넣기", null, BtnStyle.SECONDARY, onClick = { area.replaceSelection(PAGE_TOKEN); area.requestFocusInWindow() }))
            row.add(MButton("전체 쪽 수 넣기", null, BtnStyle.SECONDARY, onClick = { area.replaceSelection(TOTAL_TOKEN); area.requestFocusInWindow() }))
            val hint = JLabel(tr("내용을 모두 지우면 없어져요"))
            hint.font = Moa.ui(12f); hint.foreground = Moa.inkFaint
            row.add(hint)
            body.add(row, BorderLayout.SOUTH)
        }
        // A result of 0 means the dialog was confirmed. Focus goes back to the canvas either way,
        // so keyboard editing resumes.
        val ok = MDialog.confirm(root, body, tr(title), area)
        canvas.requestFocusInWindow()
        return if (ok == 0) area.text else null
    }

    /**
     * This getter builds a new 9pt style on every access.
     */
    private val hfBase get() = CharStyle(9f, family = "함초롬바탕")

    /**
     * 머리말/꼬리말 편집. [header] true=머리말. [pageIndex] = 대표로 쓸 쪽.
     * 해당 쪽의 구역 첫 쪽/짝수/홀수 위치에 맞춘다. [preset]을 주면 대화상자 없이 그 블록들을 쓰고,
     * 이 쪽에 해당하는 머리말/꼬리말 바꿈(hfChanges)이 있으면 그 값을 덮어쓴다.
     */
    fun editHeaderFooter(header: Boolean, pageIndex: Int = currentPage - 1, preset: List<Block>? = null) {
        if (!editable()) return
        // An out-of-range index falls back to the first page. The method does nothing if the
        // layout has no pages.
        val page = lay.pages.getOrNull(pageIndex) ?: lay.pages.firstOrNull() ?: return
        val m = painter.metaOf(doc, page)
        val pageNo = page.index + 1
        // The first-page variant applies only when the page starts its section and that variant is
        // already set.
        val first = page.firstInSec && (if (header) m.headerFirst else m.footerFirst) != null
        val evenSplit = if (header) m.headerEven != null else m.footerEven != null
        // With an even variant set and no first-page case, page 4 edits the even variant. Page 3
        // edits the plain header or footer, and the title says odd page.
        val even = !first && evenSplit && pageNo % 2 == 0
        val old = if (header) m.headerFor(pageNo, page.firstInSec) else m.footerFor(pageNo, page.firstInSec)
        val title = (if (header) "머리말" else "꼬리말") +
            when { first -> " (구역 첫 쪽)"; evenSplit -> if (even) " (짝수 쪽)" else " (홀수 쪽)"; else -> "" }
        val newBlocks = preset ?: run {
            val text = textDialog(title, blocksText(old), true) ?: return
            textBlocks(text, old, hfBase)
        }
        // When the blocks are unchanged, the method returns early and records no undo checkpoint.
        if (newBlocks == old) return
        commitComposition(); checkpoint()

        val pageBlocks = (page.lines.map { it.block } + page.objs.map { it.block })
        // This is the highest block index on the page, or -1 for an empty page. The next line
        // clamps it to 0.
        val pageLast = pageBlocks.maxOrNull() ?: -1
        val secStart = doc.secStartOf(pageLast.coerceAtLeast(0)).coerceAtLeast(0)
        // 이 쪽의 마지막 블록부터 구역 시작까지 거꾸로, 이 종류에 맞는 hfChanges 항목이 있는 블록을 찾는다(있으면 그 값을 덮어씀)
        var carrier = -1; var carrierIdx = -1
        // A section's first-page variant is always written to its SecMeta and never to hfChanges.
        if (!first) {
            for (bi in pageLast downTo secStart) {
                val p = doc.blocks.getOrNull(bi) ?: continue
                val list = p.hfChanges ?: continue
                // apply 0 matches every page and apply 1 matches even pages. Any other value
                // matches odd pages: on page 5, apply 2 matches and apply 1 does not. Within a
                // block, the last matching entry wins.
                val i = list.indexOfLast { it.header == header && (it.apply == 0 || (it.apply == 1) == (pageNo % 2 == 0)) }
                if (i >= 0) { carrier = bi; carrierIdx = i; break }
            }
        }
        if (carrier >= 0) {
            // 찾은 머리말/꼬리말 바꿈 항목을 새 값으로 덮어쓴다.
            val p = doc.blocks[carrier]
            val list = p.hfChanges!!.toMutableList()
            val old = list[carrierIdx]
            list[carrierIdx] = SecMeta.Hf(old.header, newBlocks, old.apply)
            when (p) {
                is EPara -> p.hfChanges = list
                is EObject -> doc.blocks[carrier] = EObject(p.block, p.images).also { it.chartData = p.chartData; it.sec = p.sec; it.hide = p.hide; it.hfChanges = list }
            }
            painter.clearHf(); changed(); return
        }
        // 그 외엔 이 쪽 구역의 SecMeta(없으면 문서 기본 meta0)를 고쳐 기록한다
        val base = page.sec ?: doc.meta0
        // Branch order matters: a first-page edit takes precedence, and even is already false
        // whenever first is true.
        val patched = when {
            header && first -> base.copy(headerFirst = newBlocks)
            !header && first -> base.copy(footerFirst = newBlocks)
            header && even -> base.copy(headerEven = newBlocks)
            header -> base.copy(header = newBlocks)
            even -> base.copy(footerEven = newBlocks)
            else -> base.copy(footer = newBlocks)
        }
        val secOwner = page.sec
        if (secOwner != null) {
            // An identity check finds the block that owns this exact SecMeta instance. If no block
            // does, nothing is written.
            val i = doc.blocks.indexOfFirst { it.sec === secOwner }
            if (i >= 0) { val p = doc.blocks[i]; when (p) { is EPara -> p.sec = patched; is EObject -> doc.blocks[i] = EObject(p.block, p.images).also { it.chartData = p.chartData; it.sec = patched; it.hide = p.hide; it.hfChanges = p.hfChanges } } }
        } else doc.meta0 = patched
        painter.clearHf(); changed()
    }

    /** 이 쪽 머리말/꼬리말 비우기. */
    fun clearHeaderFooter(header: Boolean) = editHeaderFooter(header, preset = emptyList())

    /** 쪽 번호 필드를 머리말/꼬리말 요소로 넣는다. */
    fun pageNumbers(top: Boolean, align: Align, deco: Boolean = true) {
        val f = hfBase
        val items = ArrayList<Inline>()
        if (deco) items.add(Inline.Text("- ", f))
        items.add(Inline.Field(FieldKind.PAGE_NUMBER, f))
        if (deco) items.add(Inline.Text(" -", f))
        // With deco, the result is one paragraph reading "- page -", and it replaces the whole
        // header or footer.
        editHeaderFooter(top, preset = listOf(Block.Paragraph(items, ParaStyle(align = align))))
    }

    /** 현재 쪽에서 감추기. 이 쪽 첫 블록의 감추기 비트에서 [bits]를 [on]에 따라 켜거나 끈다. */
    fun hideOnCurrentPage(bits: Int, on: Boolean = true) {
        if (!editable()) return
        val page = lay.pages.getOrNull(currentPage - 1) ?: return
        // The first block of the page is the smallest block index among its lines and objects. The
        // method returns if the page has neither.
        val b = (page.lines.map { it.block } + page.objs.map { it.block }).minOrNull() ?: return
        commitComposition(); checkpoint()
        val p = doc.blocks[b]
        // or sets the given bits, and and with inv() clears only those bits.
        p.hide = if (on) p.hide or bits else p.hide and bits.inv()
        painter.clearHf(); changed()
    }

    /** 현재 쪽의 감추기 비트(메뉴 체크 표시용) */
    val currentPageHide: Int get() = lay.pages.getOrNull(currentPage - 1)?.hide ?: 0

    /** 캐럿 위치에 각주/미주를 넣는다. */
    fun insertNote(endnote: Boolean) {
        if (!editable()) return
        // Any open cell edit is ended before the dialog appears.
        if (cellEd != null) endCellEdit(true)
        val text = textDialog(if (endnote) "미주" else "각주", "", false) ?: return
        if (text.isBlank()) { onMessage?.invoke(if (endnote) "미주 내용이 비어 있어 넣지 않았어요" else "각주 내용이 비어 있어 넣지 않았어요"); return }
        commitComposition(); checkpoint()
        if (hasSel) deleteSelection()
        val idx = doc.notes.size + 1
        // Adding the largest numeric suffix keeps new ids above existing ones. For example, with
        // keys n1 and n2, idx is 3 and the id becomes n5.
        val id = "n${idx + (doc.notes.keys.mapNotNull { it.drop(1).toIntOrNull() }.maxOrNull() ?: 0)}"
        // The visible reference number is one more than the count of notes already used.
        val n = (doc.usedNotes().size + 1).toString()
        doc.notes = doc.notes + (id to textBlocks(text, emptyList(), CharStyle(size = 9f, family = "함초롬바탕")))
        val p = doc.para(caret.block)
        p.insert(caret.offset, n, currentFmt().copy(size = 7f, noteRef = id))
        // The caret moves past the inserted number, and setting anchor to it collapses the
        // selection.
        caret = Pos(caret.block, caret.offset + n.length); anchor = caret
        changed()
    }

}
