/*
 * Handles direct manipulation of image and table objects in the editor: it paints the selection
 * frame and the drag preview, picks a drop position from the pointer, and moves, realigns or
 * deletes object blocks in doc.blocks. It also tracks the selected object's keys, table
 * column-divider drags and image corner resizes. Four fields hold the shared state: selObj and the
 * objDrag, colDrag and imgDrag records, each null when idle. Every edit runs commitComposition,
 * then checkpoint, then mutates doc.blocks, then changed. Each edit also keeps an EPara at both
 * ends of the block list.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyEvent
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.util.TreeMap
import javax.swing.JComponent
import kotlin.math.abs
import kotlin.math.max

class EditorView : DocView {

    private lateinit var doc: EDoc
    private lateinit var lay: DocLayout
    private lateinit var caret: Pos
    private lateinit var anchor: Pos
    private lateinit var canvas: JComponent
    /**
     * Index in doc.blocks of the selected object, or null when nothing is selected.
     */
    private var selObj: Int? = null
    private var objDrag: ObjDrag? = null
    private var colDrag: ColDrag? = null
    /**
     * start and cur are pointer x in page points. w and h are the image's size when the drag
     * began. left and top give the object box's top-left corner on page.
     */
    private class ImgDrag(val block: Int, val start: Float, val w: Float, val h: Float,
        val page: Int, val left: Float, val top: Float) {
        /**
         * cur starts equal to start, so the size is unchanged until the pointer moves.
         */
        var cur: Float = start
    }
    private var imgDrag: ImgDrag? = null

    /** 객체 틀 + 모서리 핸들(표=열 드래그 전용 → 핸들 없음). */
    private fun paintObjFrame(g: Graphics2D, ob: ObjBox) {
        // a and b are the object's horizontal extent relative to ob.x, and the frame pads it by
        // 2pt on every side.
        val (a, b) = objSpan(ob)
        val r = Rectangle2D.Float(ob.x + a - 2f, ob.top - 2f, b - a + 4f, ob.height + 4f)
        g.color = Moa.accent; g.stroke = BasicStroke(1.4f); g.draw(r)
        // Tables get no corner handles, because their column dividers are dragged instead.
        if (tableOf(ob.block) != null) return
        // The 9pt handle is centred on the frame's top-left corner and carries a white plus sign.
        val hw = 9f; val hx = r.x - hw / 2; val hy = r.y - hw / 2
        g.fill(Rectangle2D.Float(hx, hy, hw, hw))
        g.color = Color.WHITE; g.stroke = BasicStroke(1f)
        g.draw(Line2D.Float(hx + hw / 2, hy + 2, hx + hw / 2, hy + hw - 2))
        g.draw(Line2D.Float(hx + 2, hy + hw / 2, hx + hw - 2, hy + hw / 2))
        // 그림은 사각 리사이즈 핸들도(우하단) — 드래그로 크기 변경
        val eo = doc.blocks.getOrNull(ob.block) as? EObject
        if (eo?.block is Block.Image) {
            g.color = Moa.accent
            // This 7pt square is centred on the object's exact bottom-right corner, the same point
            // imgCornerAt hit-tests.
            g.fill(Rectangle2D.Float(ob.x + b - 3.5f, ob.top + ob.height - 3.5f, 7f, 7f))
        }
    }

    /** 드래그 미리보기: 끌리는 자리 옅은 음영 + 놓일 자리 선. */
    private fun paintObjDrag(g: Graphics2D, pageIndex: Int) {
        val d = objDrag ?: return
        // Nothing is drawn until dragObject has switched the drag on past its threshold.
        if (!d.on) return
        val pg = pgAt(pageIndex)
        // 드롭 줄(이 페이지에 있을 때만)
        if (d.drop >= 0 && d.dropPage == pageIndex) {
            g.color = Moa.accent; g.stroke = BasicStroke(2.2f)
            g.draw(Line2D.Float(pg.marginLeft - 6f, d.dropY, pg.widthPt - pg.marginRight + 6f, d.dropY))
        }
        val ob = objBoxOf(d.block) ?: return
        if (ob.page != pageIndex) return
        val (a, b) = objSpan(ob)
        // A translucent copy of the box is drawn, shifted by the drag offset in points.
        g.color = Color(0xD7, 0x26, 0x2E, 40)
        g.fill(Rectangle2D.Float(ob.x + a + d.dxPt, ob.top + d.dyPt, b - a, ob.height))
        g.color = Moa.accent
        g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
        g.draw(Rectangle2D.Float(ob.x + a + d.dxPt, ob.top + d.dyPt, b - a, ob.height))
    }

    /** 경계 y(줄 윗줄 위 = 블록 i로 삽입). 표는 전체 줄 범위로 계산. */
    private fun dropTarget(pt: Point): Triple<Int, Int, Float> {
        val pi = pageAtY(pt.y)
        // Screen pixels are converted to page points by subtracting the page origin and dividing
        // by scale.
        val y = (pt.y - pageOrigin(pi).y) / scale
        val page = lay.pages[pi]
        // 각 블록의 [top..bottom] 범위.
        val spans = TreeMap<Int, FloatArray>()
        for (ln in page.lines) {
            // The TreeMap keeps blocks in index order, and each span grows to cover all lines of
            // that block on this page.
            val s = spans.getOrPut(ln.block) { floatArrayOf(ln.top, ln.top + ln.height) }
            s[0] = minOf(s[0], ln.top); s[1] = maxOf(s[1], ln.top + ln.height)
        }
        // An object's box replaces any line-based span for the same block.
        for (ob in page.objs) spans[ob.block] = floatArrayOf(ob.top, ob.top + ob.height)
        // On a page with no content, the drop appends at the end of the document, at the top
        // margin.
        if (spans.isEmpty()) return Triple(doc.blocks.size, pi, pgAt(pi).marginTop)
        for ((i, s) in spans) {
            // The drop goes before the first block whose vertical midpoint is below the pointer.
            // With spans 3:[100,140] and 4:[150,200], y=130 passes 120 and stops at 175, which
            // gives (4, page, 149).
            if (y < (s[0] + s[1]) / 2) return Triple(i, pi, s[0] - 1f)
        }
        val last = spans.lastEntry()
        // A pointer below every midpoint inserts after the last block on this page.
        return Triple(last.key + 1, pi, last.value[1] + 1f)
    }

    /** 객체 드래그 — 그림은 열(문단 경계) 이동+좌우 정렬 스냅, 표는 자유.
     *  `objDrag.on`은 5px 끌기에서 켜지고, 커밋은 여기서 안 함. */
    private fun dragObject(d: ObjDrag, pt: Point) {
        // The drag only starts after 5 pixels of Manhattan movement, so a plain click stays a
        // click.
        if (!d.on && Math.abs(pt.x - d.start.x) + Math.abs(pt.y - d.start.y) < 5) return
        if (!d.on && !editable()) { objDrag = null; return }
        d.on = true
        d.dxPt = (pt.x - d.start.x) / scale
        d.dyPt = (pt.y - d.start.y) / scale
        val (idx, pi, y) = dropTarget(pt)
        // Dropping just before or just after the object leaves the order unchanged, so no drop
        // line is shown.
        if (idx == d.block || idx == d.block + 1) { d.drop = d.block; d.dropPage = -1 }
        else { d.drop = idx; d.dropPage = pi; d.dropY = y }
        // Keeping a small rectangle around the pointer visible makes the view scroll while
        // dragging near an edge.
        canvas.scrollRectToVisible(Rectangle(pt.x - 10, pt.y - 30, 20, 60))
        canvas.repaint()
    }

    /** 객체를 새 열로 — from을 제거하고 to 자리에 삽입, 표는 새 좌우 여백.
     *  보이는 자리도 마우스 따라오도록 여백을 갱신. */
    private fun moveObject(from: Int, to: Int, dxPt: Float) {
        val eo = doc.blocks.getOrNull(from) as? EObject ?: return
        if (!editable()) return
        commitComposition()
        var nb = eo.block
        objBoxOf(from)?.let { ob ->
            // 좌우 정렬: 드롭한 여백 위치로 정렬 결정(그림) + 여백 갱신(표).
            if (abs(dxPt) < 2f) return@let
            val (a, b) = objSpan(ob); val w = b - a
            val cw = pgOfBlock(from).contentWidth
            // max guards the case where the object is wider than the content area, which would
            // otherwise make the range invalid.
            val newLeft = (a + dxPt).coerceIn(0f, max(0f, cw - w))
            nb = when (nb) {
                is Block.Table -> nb.copy(indentLeft = newLeft, align = Align.LEFT)
                is Block.Image -> nb.copy(align = when {
                    // Images snap to thirds of the content width. With cw=450 and w=150, a newLeft
                    // of 0 gives a centre of 75, which is LEFT, and 300 gives 375, which is RIGHT.
                    newLeft + w / 2 < cw / 3 -> Align.LEFT
                    newLeft + w / 2 > cw * 2 / 3 -> Align.RIGHT
                    else -> Align.CENTER
                })
                else -> nb
            }
        }
        val moved = idx@{
            // Targets that keep the order, or that fall outside 0..size, count as no move.
            if (to == from || to == from + 1 || to < 0 || to > doc.blocks.size) return@idx false
            true
        }()
        // Reference equality works here because nb is only replaced when alignment changed.
        if (!moved && nb === eo.block) { canvas.repaint(); return }
        checkpoint()
        val e = EObject(nb, eo.images)
        var dst = from
        if (moved) {
            doc.blocks.removeAt(from)
            // Removing from shifts later indexes down by one. From 2 to 5, the object lands at 4.
            dst = if (to > from) to - 1 else to
            doc.blocks.add(dst, e)
        }
        else doc.blocks[from] = e
        // Inserting the leading paragraph shifts the object, so dst is bumped to keep selObj
        // correct.
        if (doc.blocks.first() !is EPara) { doc.blocks.add(0, EPara()); dst++ }
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        selObj = dst
        // The caret collapses into the nearest paragraph after the object.
        caret = nearestPara(dst + 1, true); anchor = caret
        changed()
    }

    private fun deleteObject(b: Int) {
        if (doc.blocks.getOrNull(b) !is EObject || !editable()) return
        commitComposition(); checkpoint()
        doc.blocks.removeAt(b)
        // The isEmpty check must come first, since first() would throw on an empty list.
        if (doc.blocks.isEmpty() || doc.blocks.first() !is EPara) doc.blocks.add(0, EPara())
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        selObj = null
        // After removal b may point past the end, so it is clamped to the last block.
        caret = nearestPara(b.coerceAtMost(doc.blocks.size - 1), true); anchor = caret
        changed()
    }

    /** 선택된 객체의 키보드 조작. 처리했으면 true. */
    private fun objectKey(e: KeyEvent): Boolean {
        val b = selObj ?: return false
        val mod = e.isAltDown || e.isControlDown || e.isMetaDown
        when (e.keyCode) {
            KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE -> { deleteObject(b); return true }
            KeyEvent.VK_ESCAPE -> { selObj = null; canvas.repaint(); return true }
            // Left and Right pass to == from, so only the alignment changes, from a 10pt nudge.
            KeyEvent.VK_LEFT -> if (mod) { moveObject(b, b, -10f); return true }
            KeyEvent.VK_RIGHT -> if (mod) { moveObject(b, b, 10f); return true }
            KeyEvent.VK_UP -> if (mod) { if (b > 0) moveObject(b, b - 1, 0f); return true }
            // b + 2 places the object after its next block, because moveObject inserts before the
            // target index.
            KeyEvent.VK_DOWN -> if (mod) { if (b + 2 <= doc.blocks.size) moveObject(b, b + 2, 0f); return true }
            // Only Ctrl/Meta+C keeps the selection. A plain C, or an arrow without a modifier,
            // falls through and clears it.
            KeyEvent.VK_C -> if (e.isControlDown || e.isMetaDown) return false  // 복사는 선택 유지
        }
        // Pressing a modifier key alone must not drop the selection before the chord completes.
        if (e.keyCode == KeyEvent.VK_SHIFT || e.keyCode == KeyEvent.VK_CONTROL || e.keyCode == KeyEvent.VK_ALT) return false
        selObj = null; canvas.repaint()   // 그 외 입력 → 선택 해제하고 평소대로
        return false
    }

    // ── 표 열 구분선 드래그 ──────────────────────────────────────────────

    private fun pagePt(pt: Point): Triple<Int, Float, Float> {
        val pi = pageAtY(pt.y); val o = pageOrigin(pi)
        // The result is the page index and the point in page coordinates.
        return Triple(pi, (pt.x - o.x) / scale, (pt.y - o.y) / scale)
    }

    /** 표 b의 왼쪽 위치와 적용 열폭(pt). */
    private fun tableGeom(b: Int): Pair<Float, FloatArray>? {
        val t = ((doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Table) ?: return null
        val n = TableTools.colCount(t); if (n == 0) return null
        // The available width never goes below 40pt, even when the indent eats most of the content
        // width.
        val avail = (pgOfBlock(b).contentWidth - t.indentLeft).coerceAtLeast(40f)
        // Stored widths are used only when their count matches and all are positive. Otherwise
        // each missing or non-positive entry gets an equal share.
        val raw = if (t.columnWidths.size == n && t.columnWidths.all { it > 0f }) t.columnWidths.toFloatArray()
            else FloatArray(n) { t.columnWidths.getOrNull(it)?.takeIf { w -> w > 0f } ?: (avail / n) }
        val tot = raw.sum()
        // Over-wide tables are scaled down proportionally. With avail 300, widths [200, 200]
        // become [150, 150].
        val w = if (tot > avail) FloatArray(n) { raw[it] * avail / tot } else raw
        // x0 is measured from the content's left edge. The clamp applies only to the alignment
        // offset.
        val x0 = t.indentLeft + when (t.align) {
            Align.CENTER -> (avail - w.sum()) / 2
            Align.RIGHT -> avail - w.sum()
            else -> 0f
        }.coerceAtLeast(0f)
        return x0 to w
    }

    /** 포인트가 어느 표의 열 구분선 위면 (블록, 오른쪽 열 edge 1..). */
    private fun colEdgeAt(pt: Point): Pair<Int, Int>? {
        val b = objectAt(pt) ?: return null
        val (x0, w) = tableGeom(b) ?: return null
        val x = pagePt(pt).second
        // The 4-pixel tolerance is converted to points, so hit size stays constant at any zoom.
        val tol = 4f / scale
        var edge = pgOfBlock(b).marginLeft + x0
        for (i in w.indices) {
            edge += w[i]
            // The table's right border also counts, as edge number w.size.
            if (abs(x - edge) <= tol) return b to (i + 1)   // 왼쪽 열 i+1이 i+2에 맞닿는 선
        }
        return null
    }

    private fun startColDrag(b: Int, edge: Int, pt: Point) {
        if (!editable()) return
        val (x0, w) = tableGeom(b) ?: return
        val ob = objBoxOf(b) ?: return
        commitComposition(); selObj = b
        // The start x, origin and widths are snapshotted, so colWidthsAfter always works from the
        // widths at press time.
        colDrag = ColDrag(b, edge, pagePt(pt).second, x0, w, ob.page, ob.top, ob.top + ob.height)
        canvas.repaint()
    }

    private fun colWidthsAfter(d: ColDrag): FloatArray {
        val w = d.widths.copyOf()
        val dx = d.cur - d.start
        val minColPt = 12f
        val i = d.edge - 1
        if (d.edge == w.size) {
            // 마지막 구분선: 전체 폭은 유지 안 함, 여백 안으로 클램프.
            val right = pgOfBlock(d.block).contentWidth - d.x0 - (w.sum() - w[i])
            w[i] = (w[i] + dx).coerceIn(minColPt, max(minColPt, right))
        } else {
            // 내부 구분선: 인접 두 열만 맞바뀜(전체 폭 유지).
            val pair = w[i] + w[i + 1]
            // Both neighbouring columns keep at least 12pt, or half the pair when it is narrower.
            // With a pair of 100 and w[i]=60, dx=80 clamps w[i] to 88, leaving 12.
            val lo = minOf(minColPt, pair / 2)
            w[i] = (w[i] + dx).coerceIn(lo, pair - lo)
            // Only the two neighbouring columns change, so the pair's combined width is preserved.
            w[i + 1] = pair - w[i]
        }
        return w
    }

    private fun finishColDrag(d: ColDrag) {
        val e = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val t = e.block as? Block.Table ?: return
        // Movement under 0.5pt is treated as a click, so no undo checkpoint is recorded.
        if (abs(d.cur - d.start) < 0.5f) { canvas.repaint(); return }   // 그냥 클릭
        checkpoint()
        // 좌 정렬로 고정해 정렬값 없이도 같은 좌표로 끌던 대로 보이게.
        doc.blocks[d.block] = EObject(t.copy(columnWidths = colWidthsAfter(d).toList(),
            indentLeft = d.x0, align = Align.LEFT), e.images).inherit(doc.blocks[d.block])
        selObj = d.block
        changed()
    }

    // ── 그림 리사이즈(우하단 핸들 드래그) ─────────────────────────────────

    private fun imgCornerAt(pt: Point): Int? {
        val b = selObj ?: return null
        // Only an image that is already selected offers the resize corner.
        if ((doc.blocks.getOrNull(b) as? EObject)?.block !is Block.Image) return null
        val ob = objBoxOf(b) ?: return null
        val (pi, x, y) = pagePt(pt)
        if (pi != ob.page) return null
        val (_, rx) = objSpan(ob)
        val right = ob.x + rx; val bottom = ob.top + ob.height
        // The 6-pixel tolerance is converted to points, and both axes must fall within it.
        val tol = 6f / scale
        return if (abs(x - right) <= tol && abs(y - bottom) <= tol) b else null
    }

    private fun startImgDrag(b: Int, pt: Point) {
        if (!editable()) return
        // The casts rely on b being a selected image block, as imgCornerAt checks.
        val im = (doc.blocks[b] as EObject).block as Block.Image
        val ob = objBoxOf(b) ?: return
        commitComposition()
        imgDrag = ImgDrag(b, pagePt(pt).second, im.widthPt, im.heightPt, ob.page,
            ob.x + objSpan(ob).first, ob.top)
    }

    /** 폭 드래그 → (새폭, 새높이) pt. 비율 유지. */
    private fun imgSizeAfter(d: ImgDrag): Pair<Float, Float> {
        // Width is clamped between 16pt and the content width. Height follows the same ratio, so
        // 200×100 dragged by +100 becomes 300×150.
        val w = (d.w + (d.cur - d.start)).coerceIn(16f, pgOfBlock(d.block).contentWidth)
        return w to d.h * w / d.w
    }

}
