/*
 * Editing and view commands for the document editor, working on the selection between anchor and
 * caret. Each editing command returns early unless editable() allows it. It then commits any
 * pending input composition and calls checkpoint() before changing anything. Each changed
 * paragraph gets its version bumped, and the command ends with changed(). The other methods handle
 * zoom, page navigation, statistics, and PDF export, which renders every laid-out page through the
 * painter.
 */
package app.moa.desktop

import app.docviewer.api.PageSetup
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.swing.JComponent
import javax.swing.JScrollPane

class EditorView : DocView {
    private var file: File?
    private var doc: EDoc
    private var lay: DocLayout
    private var caret: Pos
    private var anchor: Pos  // 선택 시작(anchor)~caret 끝
    private val painter: DocPainter
    private val gap: Int

    private val canvas: JComponent
    private val ruler: Ruler
    private val scroll: JScrollPane

    /**
     * Start and end positions of the current find results; findAgain reopens the find dialog while
     * this is empty.
     */
    private var matches: List<Pair<Pos, Pos>>

    /** 구역별 용지·방향 변경. 커서가 있는 구역, 없으면 문서 전체 적용. */
    fun setPage(p: PageSetup) {
        if (!editable()) return
        checkpoint()
        // A negative index means the caret is in no section, so the page setup goes to the whole
        // document.
        val i = doc.secStartOf(caret.block)
        if (i < 0) doc.setPage(p)
        else when (val b = doc.blocks[i]) {
            is EPara -> b.sec = b.sec?.copy(page = p)
            is EObject -> doc.blocks[i] = EObject(b.block, b.images).also {
                it.sec = b.sec?.copy(page = p)
                it.hide = b.hide
                it.hfChanges = b.hfChanges
            }
        }
        painter.clearHf()
        changed()
        ruler.revalidate()
        ruler.repaint()
    }

    /** 스타일 적용. 선택 영역의 문단 전부. */
    fun applyStyle(name: String) {
        // An unknown style name returns before checkpoint(), so nothing is recorded for undo.
        val (cf, pf) = STYLES[name] ?: return
        if (!editable()) return
        commitComposition()
        checkpoint()
        val (s, e) = sel()
        for (b in s.block..e.block) {
            val p = doc.blocks[b] as? EPara ?: continue
            p.pfmt = pf(p.pfmt)
            // endFmt is mapped as well as every character format.
            for (i in 0 until p.length) p.fmts[i] = cf(p.fmts[i])
            p.endFmt = cf(p.endFmt)
            p.version++
        }
        changed()
    }

    /** 글머리 기호(•)/차례 번호를 선택한 문단들에 적용. 이미 붙어 있으면 뗀다(토글). */
    fun bullets(numbered: Boolean) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        val (s, e) = sel()
        val ps = (s.block..e.block).filter { doc.blocks[it] is EPara }
        // Matches a leading "• " or digits followed by ". ".
        val marker = Regex("^(• |\\d+\\. )")
        // This makes the command a toggle. If every selected paragraph is marked, markers are only
        // removed. Otherwise old markers are stripped and all are re-marked, numbering from 1, so
        // "1. a", "b" becomes "1. a", "2. b". With no paragraphs selected, all() is true and
        // nothing is inserted.
        val allHave = ps.all { marker.containsMatchIn(doc.para(it).text) }
        var n = 1
        for (b in ps) {
            val p = doc.para(b)
            marker.find(p.text)?.let {
                p.delete(0, it.value.length)
                // Removal undoes the 14pt hanging indent, and the left indent is clamped at zero.
                p.pfmt = p.pfmt.copy(indentLeft = (p.pfmt.indentLeft - 14f).coerceAtLeast(0f), indentFirst = 0f)
            }
            if (!allHave) {
                val m = if (numbered) "${n++}. " else "• "
                p.insert(0, m, p.fmtAt(0))
                p.pfmt = p.pfmt.copy(indentLeft = p.pfmt.indentLeft + 14f, indentFirst = -14f)
            }
            p.version++
        }
        changed()
    }

    /** 서식 지우기. 굵게·이탤릭·밑줄·글자색·배경색·글꼴 크기를 기본값으로. */
    fun clearFormat() = applyChar { it.copy(bold = false, italic = false, underline = false,
        fg = 0xFF000000.toInt(), bg = 0, fontSize = 10.5f) }

    /** 대·소문자 변환. 선택 영역 대상, 같은 문자수 유지. */
    fun changeCase() {
        if (!hasSel || !editable()) return
        commitComposition()
        checkpoint()
        val (s, e) = sel()
        val all = doc.plainText(s, e)
        // For "abC", "abC" differs from "ABC", so the text is uppercased; for "ABC" it is
        // lowercased.
        val up = all != all.uppercase()   // 하나라도 소문자가 있으면 → 대문자화, 아니면 소문자화
        for (b in s.block..e.block) {
            val p = doc.blocks[b] as? EPara ?: continue
            val st = if (b == s.block) s.offset else 0
            val en = if (b == e.block) e.offset else p.length
            // Characters are replaced one by one, so fmts stay aligned with the text.
            for (i in st until en) p.text[i] = if (up) p.text[i].uppercaseChar() else p.text[i].lowercaseChar()
            p.version++
        }
        changed()
    }

    /** 화면에 맞춤. 현재 페이지 기준 높이 맞춤. */
    fun fitPage() {
        // Available height over the page height in pixels at 96/72. With an 842pt page
        // (1122.67px), a 1000px viewport and gap 20, the zoom is 960/1122.67 ≈ 0.855.
        setZoom((scroll.viewport.height - gap * 2) / (pgAt(currentPage - 1).heightPt * (96f / 72f)))
    }

    /** n번째 페이지(1부터)로 이동. */
    fun gotoPage(n: Int) {
        // An out-of-range n, or a page with no lines, does nothing.
        val page = lay.pages.getOrNull(n - 1) ?: return
        val ln = page.lines.firstOrNull() ?: return
        move(Pos(ln.block, ln.start), false)
        // The target rectangle starts one gap above the page so its top margin shows.
        canvas.scrollRectToVisible(Rectangle(0, pageOrigin(n - 1).y - gap, 10, scroll.viewport.height))
    }

    /** 간단 통계 (문서 정보). */
    fun stats(): Map<String, String> {
        val text = doc.blocks.filterIsInstance<EPara>().joinToString("\n") { it.text.toString() }
        // Splits on whitespace runs; the empty piece from leading whitespace is dropped.
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return linkedMapOf(
            "쪽" to lay.pages.size.toString(),
            "문단" to doc.blocks.count { it is EPara }.toString(),
            "낱말(어절)" to "%,d".format(words),
            "글자(공백 포함)" to "%,d".format(text.replace("\n", "").length),
            "글자(공백 빼고)" to "%,d".format(text.count { !it.isWhitespace() }),
            "표·그림" to doc.objects().size.toString(),
        )
    }

    /** PDF 내보내기. 페이지를 JPEG 150dpi로 내장 — 텍스트층 손실이 있으나 외관 보존. */
    fun exportPdf(target: File) {
        commitComposition()
        val dpi = 150f
        // Points to pixels: 150/72 ≈ 2.083, so a 595×842pt page renders at 1239×1754 pixels.
        val sc = dpi / 72f
        val images = lay.pages.map { p ->
            val w = (p.pg.widthPt * sc).toInt(); val h = (p.pg.heightPt * sc).toInt()
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.scale(sc.toDouble(), sc.toDouble())
            painter.paintPage(g, doc, p, pageCount = lay.pages.size)
            g.dispose()
            val bos = ByteArrayOutputStream()
            // A fresh JPEG writer is used for each page and disposed after writing; next() throws
            // if no writer is available.
            val wr = ImageIO.getImageWritersByFormatName("jpeg").next()
            val prm = wr.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 0.92f
            }
            ImageIO.createImageOutputStream(bos).use { o ->
                wr.output = o
                wr.write(null, IIOImage(img, null, null), prm)
            }
            wr.dispose()
            Triple(w, h, bos.toByteArray())
        }
        // Pixel images and page sizes in points are passed in the same page order.
        target.writeBytes(SimplePdf.write(images, lay.pages.map { it.pg.widthPt to it.pg.heightPt }))
    }

    /** 선택 영역의 텍스트. 선택이 없으면 빈 문자열. */
    fun selectedText(): String = if (hasSel) sel().let { doc.plainText(it.first, it.second) } else ""

    /** 선택을 끝 위치로 접는다. */
    fun collapseToEnd() {
        val b = sel().second
        caret = b
        anchor = b
        afterMove(false)
    }

    /** 선택 영역 삭제. */
    fun eraseSelection() {
        if (!hasSel || !editable()) return
        commitComposition()
        checkpoint()
        deleteSelection()
        changed()
    }

    /** 다음 찾기. 찾은 결과가 없으면 찾기 창을 연다. */
    fun findAgain() {
        if (matches.isEmpty()) showFind(false) else gotoMatch(1)
    }

    /** 선택 영역의 문단별 텍스트를 f로 바꾼다. 바뀐 것이 있으면 true. */
    fun transformSelection(f: (String) -> String): Boolean {
        if (!hasSel || !editable()) return false
        commitComposition()
        val (a, b) = sel()
        var any = false
        var endOff = b.offset
        // 먼저 바뀔 구간만 모아 두고, 바뀌는 것이 있을 때만 되돌리기 지점을 만든다.
        val plan = (a.block..b.block).mapNotNull { bi ->
            val p = doc.blocks[bi] as? EPara ?: return@mapNotNull null
            val s0 = if (bi == a.block) a.offset else 0
            val e0 = if (bi == b.block) b.offset else p.length
            val old = p.text.substring(s0, e0)
            val nw = f(old)
            if (nw != old) Triple(bi, s0 to e0, nw) else null
        }
        if (plan.isEmpty()) return false
        checkpoint()
        for ((bi, r, nw) in plan) {
            val p = doc.para(bi)
            val (s0, e0) = r
            // An equal-length result overwrites characters in place, so per-character formats
            // survive.
            if (nw.length == e0 - s0) {
                // 길이가 같으면 글자만 바꿔 서식을 그대로 둔다.
                for (i in nw.indices) p.text[s0 + i] = nw[i]
            } else {
                // Replacement text takes the format of the first replaced character, or endFmt
                // when the range starts at the paragraph end.
                val fm = if (s0 < p.length) p.fmts[s0] else p.endFmt
                p.delete(s0, e0)
                p.insert(s0, nw, fm)
                // Only the last block's new length moves the caret; the anchor keeps the original
                // start.
                if (bi == b.block) endOff = s0 + nw.length
            }
            p.version++
            any = true
        }
        anchor = a
        // Clamps the caret so it stays within the last paragraph.
        caret = Pos(b.block, endOff.coerceAtMost(doc.para(b.block).length))
        changed()
        return any
    }
}
