/*
 * Handles image resizing and column-boundary dragging, hit tests for the header, footer and note
 * markers, and converting blocks to and from editable text. Some other code sets imgDrag and
 * colDrag. paintSizeGuide reads them to draw dashed previews on the matching page, and
 * finishImgDrag commits the image size between checkpoint and changed. blocksText turns fields
 * into PAGE_TOKEN and TOTAL_TOKEN so that textDialog can show them. textBlocks then turns the
 * edited text back into paragraphs and reuses the old styles.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import java.awt.BasicStroke
import java.awt.Graphics2D
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlin.math.abs

class EditorView(initial: List<Block>) : DocView {
    private var doc: EDoc
    private var lay: DocLayout
    private var caret: Pos

    private val canvas: JComponent
    private val root: JPanel

    private var selObj: Int? = null
    private var colDrag: ColDrag? = null

    // 그림을 끌어 크기를 바꾸는 중의 상태
    private class ImgDrag(val block: Int, val start: Float, val w: Float, val h: Float,
                          val page: Int, val left: Float, val top: Float) {
        /**
         * Starts equal to start. The gap cur − start feeds imgSizeAfter and the half-unit click
         * test in finishImgDrag.
         */
        var cur = start  // 지금 끌고 있는 위치의 값
    }
    private var imgDrag: ImgDrag? = null

    private val PAGE_TOKEN: String
    private val TOTAL_TOKEN: String

    /** 이미지 드래그 끝 — 새 크기를 굳힌다. 거의 움직이지 않았으면 다시 그리기만 한다. */
    private fun finishImgDrag(d: ImgDrag) {
        // If the index no longer holds an image object, it returns without touching the document.
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val im = o.block as? Block.Image ?: return
        // A move under half a unit counts as a click, for example start 100 and cur 100.3. No undo
        // checkpoint or edit happens.
        if (abs(d.cur - d.start) < 0.5f) { canvas.repaint(); return }
        val (w, h) = imgSizeAfter(d)
        // The checkpoint is taken before the block is replaced, so the state saved is the one
        // before the resize.
        checkpoint()
        doc.blocks[d.block] = EObject(im.copy(width = w, height = h), o.images).inherit(doc.blocks[d.block])
        selObj = d.block
        changed()
    }

    // 끌고 있는 열 경계나 그림의 새 크기를 점선으로 그린다.
    private fun paintSizeGuide(g: Graphics2D, pageIndex: Int) {
        g.color = Moa.accent
        colDrag?.let { d ->
            if (d.page == pageIndex) {
                // 새 열 너비를 더해 이 경계의 x 좌표를 구한다
                val w = colWidthsAfter(d)
                // x starts at the page's left margin plus x0 and adds the new widths of the
                // columns before edge. For example, edge 2 with widths 50 and 80 gives marginLeft
                // + x0 + 130.
                var x = pgOfBlock(d.block).marginLeft + d.x0
                for (k in 0 until d.edge) x += w[k]
                g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10f, floatArrayOf(4f, 3f), 0f)
                // 선은 표의 세로 범위 전체를 따라 긋는다
                g.draw(java.awt.geom.Line2D.Float(x, d.top - 6f, x, d.bottom + 6f))
            }
        }
        imgDrag?.let { d ->
            if (d.page == pageIndex) {
                val (nW, nH) = imgSizeAfter(d)
                g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10f, floatArrayOf(4f, 3f), 0f)
                // The rectangle stays anchored at the image's left and top, so only its width and
                // height follow the drag.
                g.draw(java.awt.geom.Rectangle2D.Float(d.left, d.top, nW, nH))
            }
        }
    }

    /** `pt` 가 머리글(true)·꼬리글(false) 영역이면 그 값을, 아니면 null 을 돌려준다. */
    private fun hfAt(pt: Point): Boolean? {
        // With no pages laid out, nothing can be a header or footer.
        if (lay.pages.isEmpty()) return null
        val (pi, x, y) = pagePt(pt)
        val pg = pgAt(pi)
        if (x < pg.marginLeft || x > pg.widthPt - pg.marginRight) return null
        val o = pageOrigin(pi)
        // This vertical bound is checked in canvas pixels, using the page origin and scale. The
        // margin tests below use page units.
        if (pt.y < o.y || pt.y > o.y + pg.heightPt * scale) return null
        return when {
            // A 2-unit band beyond each margin counts as body. For example, with marginTop 72,
            // only y < 70 is treated as header.
            y < pg.marginTop - 2f -> true
            y > pg.heightPt - pg.marginBottom + 2f -> false
            else -> null
        }
    }

    /**
     * 캔버스 위치 `pt` 가 각주/미주 번호 위면 그 글의 본문을 돌려준다 (없으면 null).
     */
    private fun noteAt(pt: Point): String? {
        // A hit on an object wins over note markers, and a document with no notes skips the
        // search.
        if (doc.notes.isEmpty() || objectAt(pt) != null) return null
        val p = hit(pt)
        val para = doc.blocks.getOrNull(p.block) as? EPara ?: return null
        // 맞은 자리의 글자와 바로 앞 글자에서 각주를 찾는다
        for (i in listOf(p.offset, p.offset - 1)) para.fmts.getOrNull(i)?.note?.let { return it }
        return null
    }

    // 캐럿 앞쪽에서 가장 가까운 일반(특수 아닌) 글자 서식, 없으면 문단의 첫 일반 서식
    private fun afterNoteFmt(): CharFmt {
        // When the caret is not in a paragraph, the default format is used.
        val para = doc.blocks.getOrNull(caret.block) as? EPara ?: return CharFmt.DEFAULT
        for (i in caret.offset - 1 downTo 0) {
            para.fmts.getOrNull(i)?.let { if (!it.special) return it }
        }
        // If nothing before the caret qualifies, it uses the paragraph's first plain format.
        // Failing that, it uses endFmt.plain, raising sizes under 8 to 10.
        return para.fmts.firstOrNull { !it.special }
            ?: para.endFmt.plain.let { if (it.size < 8f) it.copy(size = 10f) else it }
    }

    /**
     * 블록 목록 → 평문 (블록마다 한 줄). */
    private fun blocksText(blocks: List<Block>) = blocks.joinToString("\n") { b ->
        when (b) {
            is Block.Paragraph -> b.inlines.mapNotNull {
                // Page fields become tokens so the text can be turned back into fields. Inlines
                // that are neither text nor fields are dropped.
                when (it) { is Inline.Text -> it.text; is Inline.Field -> when (it.field) { FieldKind.PAGE_NUMBER -> PAGE_TOKEN; FieldKind.TOTAL_PAGES -> TOTAL_TOKEN }; else -> null }
            }.joinToString("")
            is Block.Image -> "[그림]"
            else -> "[개체]"
        }
    }
    private fun textBlocks(text: String, old: List<Block>, base: CharStyle): List<Block> {
        // 글이 안 바뀌었으면 원본 블록을 그대로 돌려준다
        if (text == blocksText(old)) return old
        if (text.isBlank()) return emptyList()
        val oldParas = old.filterIsInstance<Block.Paragraph>()
        // Every new run takes the style of the first old text run, or base when there is none.
        val st = (oldParas.flatMap { it.inlines }.filterIsInstance<Inline.Text>()
            .firstOrNull()?.style) ?: base

        return text.split('\n').mapIndexed { li, line ->
            val ps = oldParas.getOrNull(li)?.style ?: oldParas.firstOrNull()?.style ?: ParaStyle.DEFAULT
            val inl = mutableListOf<Inline>()
            var rest = line
            while (rest.isNotEmpty()) {
                val ip = rest.indexOf(PAGE_TOKEN); val it2 = rest.indexOf(TOTAL_TOKEN)
                // k is the earlier token found. For example, if PAGE_TOKEN is at 5 and TOTAL_TOKEN
                // is at 2, the text before index 2 is kept and a total-pages field follows.
                val k = listOf(ip, it2).filter { i -> i >= 0 }.minOrNull()
                if (k == null) { inl.add(Inline.Text(rest, st)); break }
                if (k > 0) inl.add(Inline.Text(rest.substring(0, k), st))
                val total = k == it2
                inl.add(Inline.Field(if (total) FieldKind.TOTAL_PAGES else FieldKind.PAGE_NUMBER, st))
                // 찾은 토큰의 길이만큼 건너뛴다
                rest = rest.substring(k + if (total) TOTAL_TOKEN.length else PAGE_TOKEN.length)
            }
            // An empty line still yields a paragraph, so the number of lines is preserved.
            if (inl.isEmpty()) inl.add(Inline.Text("", st))
            Block.Paragraph(inl, ps)
        }
    }

    /** 여러 줄 글 입력창 — "확인" 시 새 글, 취소 시 null */
    private fun textDialog(title: String, text: String, pageButtons: Boolean = false): String? {
        val area = javax.swing.JTextArea(text, 6, 40).apply {
            lineWrap = true; wrapStyleWord = true; font = Moa.ui(14f)
        }
        val panel = JPanel(java.awt.BorderLayout(0, 8)).apply {
            add(JScrollPane(area), "Center")
            if (pageButtons) {
                add(JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0)).apply {
                    add(MButton("쪽 번호 넣기", null, BtnStyle.SECONDARY,
                        onClick = { area.replaceSelection(PAGE_TOKEN); area.requestFocusInWindow() }))
                    add(MButton("전체 쪽 수 넣기", null, BtnStyle.SECONDARY,
                        onClick = { area.replaceSelection(TOTAL_TOKEN); area.requestFocusInWindow() }))
                    add(javax.swing.JLabel(tr("내용을 모두 지우면 없어져요")).apply {
                        font = Moa.ui(12f); foreground = Moa.inkFaint
                    })
                }, "South")
            }
        }
        // Queued so the focus request runs once the modal dialog is shown. A direct call would
        // happen before it exists.
        javax.swing.SwingUtilities.invokeLater { area.requestFocusInWindow() }
        val r = JOptionPane.showConfirmDialog(root, panel, tr(title),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        // Focus goes back to the canvas whether the dialog was confirmed or cancelled.
        canvas.requestFocusInWindow()
        return if (r == JOptionPane.OK_OPTION) area.text else null
    }

    /**
     * A getter, so every access builds a new 9-point style.
     */
    private val hfBase: CharStyle get() = CharStyle(size = 9f, family = "함초롬바탕")
}
