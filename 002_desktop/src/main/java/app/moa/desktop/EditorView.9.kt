/*
 * Resizes table columns and images or shapes by dragging, finds notes and header or footer zones
 * under the pointer, and converts block lists to and from an editable string. Each drag runs in
 * three steps. A start step stores a ColDrag or ImgDrag in colDrag or imgDrag. While dragging,
 * paintSizeGuide previews the result through colWidthsAfter or imgSizeAfter. A finish step calls
 * checkpoint(), replaces the block with a resized copy, reselects it through selObj and calls
 * changed(). blocksText and textBlocks are paired: page fields become PAGE_TOKEN or TOTAL_TOKEN in
 * the text, and those tokens turn back into field inlines.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import java.awt.BasicStroke
import java.awt.Graphics2D
import java.awt.Point
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import kotlin.math.abs

class EditorView : DocView {

    private var doc: EDoc

    private val layouter: Layouter

    private var lay: DocLayout

    private var caret: Pos

    private val canvas: JComponent

    /** 선택된 개체 블록 번호. null이면 선택 없음 */
    private var selObj: Int? = null

    /** 표 열 경계 드래그 상태. */
    private var colDrag: ColDrag? = null

    /** 그림·도형 크기 드래그 상태. */
    private var imgDrag: ImgDrag? = null

    private val PAGE_TOKEN: String
    private val TOTAL_TOKEN: String

    /** 표 열 경계 드래그를 끝내고, 움직였으면 새 열 폭으로 표를 갈아끼운다. */
    private fun finishColDrag(d: ColDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        // Movement under half a point counts as a click, so only a repaint happens and no undo
        // checkpoint is recorded.
        if (abs(d.cur - d.start) < 0.5f) {
            canvas.repaint()
            return
        }
        // The checkpoint is taken before the block is replaced, so undo returns to the old table.
        checkpoint()
        // The new table keeps the drag-start offset d.x0 with left alignment.
        doc.blocks[d.block] = EObject(
            t.copy(colWidths = colWidthsAfter(d).toList(), x = d.x0, align = Align.LEFT),
            o.images
        ).inherit(doc.blocks[d.block])
        selObj = d.block
        changed()
    }

    /** 선택된 그림·도형의 모서리 핸들 위면 (블록, 방향) — 아래 오른쪽 1, 아래 왼쪽 -1, 위 오른쪽 2, 위 왼쪽 -2
     *  (본문 속 그림의 위 왼쪽은 -1). 아니면 null. */
    private fun imgCornerAt(pt: Point): Pair<Int, Int>? {
        val b = selObj ?: return null
        val blk = (doc.blocks.getOrNull(b) as? EObject)?.block
        if (blk !is Block.Image && blk !is Block.Shape) return null
        val ob = objBoxOf(b) ?: return null
        val (pi, x, y) = pagePt(pt)
        if (pi != ob.page) return null
        val (a, z) = objSpan(ob)
        // Six screen pixels converted to page points; at scale 2 a press within 3 pt of a corner
        // counts.
        val tol = 6f / scale
        val bottom = abs(y - (ob.top + ob.height)) <= tol
        val top = abs(y - ob.top) <= tol
        // Right corners are tested before left ones, so on a very narrow box the right handle
        // wins. The top-left corner of a non-floating image reports -1, so it resizes like the
        // bottom-left handle.
        return when {
            bottom && abs(x - (ob.x + z)) <= tol -> b to 1
            bottom && abs(x - (ob.x + a)) <= tol -> b to -1
            top && abs(x - (ob.x + z)) <= tol -> b to 2
            top && abs(x - (ob.x + a)) <= tol && blk is Block.Image && !ob.floating -> b to -1
            top && abs(x - (ob.x + a)) <= tol -> b to -2
            else -> null
        }
    }

    /**
     * The default sign 1 is the bottom-right handle.
     */
    private fun startImgDrag(b: Int, pt: Point, sign: Int = 1) {
        if (!editable()) return
        val o = doc.blocks[b] as EObject
        val (w0, h0) = geom(o) ?: return
        val ob = objBoxOf(b) ?: return
        commitComposition()
        val (_, px, py) = pagePt(pt)
        // A laid-out box with positive width supplies the current size; otherwise geom gives the
        // block's own size. left is the box x plus the start of objSpan.
        imgDrag = ImgDrag(
            b, px, if (ob.w > 0f) ob.w else w0, if (ob.w > 0f) ob.height else h0,
            ob.page, ob.x + objSpan(ob).first, ob.top, sign, py,
            o.block is Block.Shape
        )
    }

    /** 드래그 결과 크기 (폭, 높이) pt — 자유 비율이 아니면 높이는 폭에 비례한다. */
    private fun imgSizeAfter(d: ImgDrag): Pair<Float, Float> {
        val maxW = if (objBoxOf(d.block)?.floating == true) pgOfBlock(d.block).widthPt
        else pgOfBlock(d.block).contentWidth
        // Handles 1 and 2 (right side) give +1, and -1 and -2 (left side) give -1, so dragging
        // away from the fixed edge always grows the width.
        val xs = if (abs(d.sign) != 1 && d.sign != 2) -1 else if (d.sign > 0) 1 else -1
        // With w 100, sign -1 and a move 20 pt left, w = 100 + (-1)(-20) = 120. The minimum is 4
        // pt when free and 16 pt otherwise. The maximum is the page width for floating objects and
        // the content width otherwise.
        val w = (d.w + xs * (d.cur - d.start)).coerceIn(if (d.free) 4f else 16f, maxW)
        // The aspect ratio is kept: h 50 with w going from 100 to 120 gives 60.
        if (!d.free) return w to d.h * w / d.w
        // Top handles invert vertical motion. Height is clamped between 4 pt and the page height.
        val ys = if (abs(d.sign) == 2) -1 else 1
        val h = (d.h + ys * (d.curY - d.startY)).coerceIn(4f, pgOfBlock(d.block).heightPt)
        return w to h
    }

    /** 그림·도형 크기 드래그를 끝내고 새 크기로 갈아끼운다. 떠 있는 개체는 고정된 변에 맞춰 자리도 옮긴다. */
    private fun finishImgDrag(d: ImgDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        // Ends as a click only when both axes moved under half a point.
        if (abs(d.cur - d.start) < 0.5f && abs(d.curY - d.startY) < 0.5f) {
            canvas.repaint()
            return
        }
        val (w, h) = imgSizeAfter(d)
        val ob = objBoxOf(d.block)
        // Left handles keep the right edge fixed: left 50, w 100 and new w 120 give nx 30. Top
        // handles keep the bottom edge fixed in the same way.
        val nx = if (d.sign < 0) d.left + d.w - w else d.left
        val ny = if (abs(d.sign) == 2) d.top + d.h - h else d.top
        // Other block kinds return before checkpoint, so no undo entry is made.
        val nb: Block = when (val b0 = o.block) {
            is Block.Image -> b0.copy(widthPt = w, heightPt = h)
            is Block.Shape -> b0.copy(widthPt = w, heightPt = h)
            else -> return
        }
        checkpoint()
        // chartData is copied explicitly onto the new object.
        doc.blocks[d.block] = EObject(nb, o.images).also { it.chartData = o.chartData }
            .inherit(doc.blocks[d.block])
        selObj = d.block
        // Only floating objects are repositioned. Layout is rebuilt before setPlaceTo so the call
        // sees the resized block.
        if (ob?.floating == true && (nx != d.left || ny != d.top)) {
            lay = layouter.layout(doc)
            setPlaceTo(d.block, nx, ny)
        }
        changed()
    }

    /** 드래그 중인 표 경계·그림 크기의 점선 미리보기. */
    private fun paintSizeGuide(g: Graphics2D, pageIndex: Int) {
        g.color = Moa.accent
        colDrag?.let { d ->
            if (d.page == pageIndex) {
                // Guide x is the left margin plus x0 plus the widths of the columns before the
                // edge: margin 70, x0 0, widths [100, 80] and edge 2 give 250.
                val w = colWidthsAfter(d)
                var x = pgOfBlock(d.block).marginLeft + d.x0
                for (k in 0 until d.edge) x += w[k]
                g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
                g.draw(Line2D.Float(x, d.top - 6f, x, d.bottom + 6f))
            }
        }
        imgDrag?.let { d ->
            if (d.page == pageIndex) {
                // Uses the same anchoring as finishImgDrag, so the preview matches the final box.
                val (w, h) = imgSizeAfter(d)
                g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
                g.draw(
                    Rectangle2D.Float(
                        if (d.sign < 0) d.left + d.w - w else d.left,
                        if (abs(d.sign) == 2) d.top + d.h - h else d.top, w, h
                    )
                )
            }
        }
    }

    // ── 머리말/꼬리말 ─────────────────────────────

    /** 쪽 위 위치가 머리말 구역이면 true, 꼬리말 구역이면 false, 그 밖이면 null. */
    private fun hfAt(pt: Point): Boolean? {
        // Returns early before pagePt, which needs at least one page.
        if (lay.pages.isEmpty()) return null
        val (pi, x, y) = pagePt(pt)
        val pg = pgAt(pi)
        if (x < pg.marginLeft || x > pg.widthPt - pg.marginRight) return null
        val o = pageOrigin(pi)
        // pt is in screen pixels, so the vertical page bounds are checked against the page origin
        // scaled by scale.
        if (pt.y < o.y || pt.y > o.y + pg.heightPt * scale) return null
        return when {
            // A 2 pt band next to each margin is excluded: with marginTop 72 the header zone is
            // only y < 70.
            y < pg.marginTop - 2f -> true
            y > pg.heightPt - pg.marginBottom + 2f -> false
            else -> null
        }
    }

    // ── 각주·미주(note) ─────────

    /** 위치 [pt]의 글자(또는 바로 앞 글자)에 달린 note 본문. 없으면 null. */
    private fun noteAt(pt: Point): String? {
        // Returns null over an object, so an object under the pointer hides notes.
        if (doc.notes.isEmpty() || objectAt(pt) != null) return null
        val p = hit(pt)
        val para = doc.blocks.getOrNull(p.block) as? EPara ?: return null
        // Also checks the previous character, so a position just after a noted character still
        // finds its note.
        for (i in listOf(p.offset, p.offset - 1)) {
            val n = para.fmts.getOrNull(i)?.note
            if (n != null) return n
        }
        return null
    }

    /** 카레트 앞의 특수하지 않은 글자 서식 — 없으면 문단의 첫 일반 서식, 그마저 없으면 문단 끝 서식(8pt 미만이면 10pt). */
    private fun afterNoteFmt(): CharFmt {
        val para = doc.blocks.getOrNull(caret.block) as? EPara ?: return CharFmt.DEFAULT
        for (i in caret.offset - 1 downTo 0) {
            val f = para.fmts.getOrNull(i)
            if (f != null && !f.special) return f
        }
        val f = para.fmts.firstOrNull { !it.special }
        // Size is raised only below 8 pt: 6 becomes 10, while 9 stays 9.
        return f ?: para.endFmt.plain.let { if (it.size < 8f) it.copy(size = 10f) else it }
    }

    // ── 블록 갈아끼우기(편집) ────────────────────────────────────

    /** 블록 목록 → 개행으로 잇는 편집용 문자열. */
    private fun blocksText(blocks: List<Block>): String =
        blocks.joinToString("\n") { b ->
            (b as? Block.Paragraph)?.inlines?.joinToString("") { inl ->
                when (inl) {
                    is Inline.Text -> inl.text
                    is Inline.Field -> if (inl.kind == FieldKind.TOTAL_PAGES) TOTAL_TOKEN else PAGE_TOKEN
                    else -> ""
                }
            } ?: ""
        }

    /** 편집 문자열 → 갈아끼울 블록들. 안 바뀌었으면 원본 유지(무손실 보존). */
    private fun textBlocks(text: String, old: List<Block>, base: CharStyle): List<Block> {
        // Unchanged text returns the original list, keeping every style and any non-paragraph
        // blocks.
        if (text == blocksText(old)) return old
        if (text.isBlank()) return emptyList()
        val oldParas = old.filterIsInstance<Block.Paragraph>()
        // The first text run's style is applied to every new run, so mixed character formatting is
        // flattened after an edit.
        val st = oldParas.flatMap { it.inlines }.filterIsInstance<Inline.Text>()
            .firstOrNull()?.style ?: base
        return text.split('\n').mapIndexed { i, line ->
            val ps = oldParas.getOrNull(i)?.style ?: oldParas.firstOrNull()?.style ?: ParaStyle.DEFAULT
            val inl = mutableListOf<Inline>()
            var rest = line
            while (rest.isNotEmpty()) {                 // 쪽 번호/총 쪽수 표지 → 필드 인라인
                // The earliest token wins: the text A, then PAGE_TOKEN, then B yields Text A, a
                // page-number Field and Text B.
                val a = rest.indexOf(PAGE_TOKEN); val b = rest.indexOf(TOTAL_TOKEN)
                val k = listOf(a, b).filter { it >= 0 }.minOrNull()
                if (k == null) { inl.add(Inline.Text(rest, st)); break }
                if (k > 0) inl.add(Inline.Text(rest.substring(0, k), st))
                val total = k == b
                inl.add(Inline.Field(if (total) FieldKind.TOTAL_PAGES else FieldKind.PAGE_NUMBER, st))
                rest = rest.substring(k + if (total) TOTAL_TOKEN.length else PAGE_TOKEN.length)
            }
            // An empty line still gets an empty Text run, so no paragraph is left without inlines.
            if (inl.isEmpty()) inl.add(Inline.Text("", st))
            Block.Paragraph(inl, ps)
        }
    }
}
