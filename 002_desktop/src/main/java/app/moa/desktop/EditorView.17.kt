/*
 * Places, moves and draws floating objects such as images and shapes, offers a context menu for a
 * selected object, and evens out table column widths and row heights. Every edit follows the same
 * order: end text composition, take a checkpoint, change doc.blocks, rebuild lay with the
 * layouter, adjust the position, then set selObj and the caret and call changed(). lay has to be
 * rebuilt before any position is read, because setPlaceTo and the insert helpers look objects and
 * lines up in it. A shape drag keeps a ShapeDraw in shapeDraw, which paintShapeDraw previews and
 * finishShapeDraw turns into an inserted shape.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.ShapeKind
import app.docviewer.api.Wrap

import java.awt.AlphaComposite
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.Point
import javax.swing.JComponent
import kotlin.math.abs
import kotlin.math.min

class EditorView : DocView {

    private lateinit var doc: EDoc
    private lateinit var layouter: Layouter
    /**
     * Replaced after every change to doc.blocks; positions read from it are stale until it is
     * rebuilt.
     */
    private lateinit var lay: DocLayout
    private lateinit var caret: Pos
    private lateinit var anchor: Pos

    private lateinit var canvas: JComponent
    /** 선택된 개체(이미지/도형)의 블록 인덱스. */
    private var selObj: Int? = null
    /** 도형 삽입 모드 — 다음 끌기로 그릴 도형. */
    private var pendingShape: ShapeKind? = null
    /** 도형 그리기 — 왼쪽 버튼을 누른 채 끄는 중인 도형(미리보기 표시용). */
    private var shapeDraw: ShapeDraw? = null

    /**
     * sx and sy are the fixed press point in page coordinates; cx and cy follow the pointer, so a
     * new drag starts with zero size.
     */
    private class ShapeDraw(val kind: ShapeKind, val page: Int,
                            val sx: Float, val sy: Float) {
        var cx: Float = sx
        var cy: Float = sy
    }

    /** 안내 문구를 보여 줄 콜백. */
    var onHint: ((String) -> Unit)? = null

    /** 떠 있는 개체를 본문 좌표 (x, y)로 옮긴다. */
    private fun setPlaceTo(b: Int, x: Float, y: Float) {
        // 다시 배치한 뒤 한 번 더 맞춘다.
        for (pass in 0 until 2) {
            // Adds the gap between the laid-out position and the target to the placement offset,
            // then lays out again. For example, an object laid out at x=100 with dx=10 and a
            // target of 130 gets dx=40. A second pass corrects any drift, and the loop stops once
            // both axes are within 0.3pt. It returns without change if the object is not floating
            // or not in the layout.
            val o = doc.blocks.getOrNull(b) as? EObject ?: return
            val pl = geom(o)?.third ?: return
            if (!pl.floating) return
            val page = lay.objs.firstOrNull { it.block == b } ?: return
            if (abs(page.x - x) < 0.3f && abs(page.top - y) < 0.3f) return
            val nx = pl.dx + (x - page.x)
            val ny = pl.dy + (y - page.top)
            val np = pl.copy(dx = nx, dy = ny)
            // The block is replaced, not changed in place; chartData and inherit(o) carry the rest
            // of the old object over.
            doc.blocks[b] = EObject(withPlace(o.block, np), o.images).also { it.chartData = o.chartData }.inherit(o)
            lay = layouter.layout(doc)
        }
    }

    /** 떠 있는 개체를 끌어 옮긴다 — 다른 페이지에 놓으면 블록도 그 자리로 옮긴다. */
    private fun moveFloating(b0: Int, p: Point, origin: Point, dxPt: Float, dyPt: Float) {
        var b = b0
        val ob = objBoxOf(b) ?: return
        if (!editable()) return
        commitComposition()
        checkpoint()
        // The third component of pagePt is used as the y on page pi.
        val (pi, _, py) = pagePt(p)
        var tx = ob.x + dxPt
        var ty = ob.top + dyPt
        if (pi != ob.page) {
            val dropAt = dropTarget(p).first
            // 객체 블록을 대상 페이지로 이동
            val obj = doc.blocks.removeAt(b)
            // Removing the block shifts later indices down by one, so a drop index past b is
            // reduced: with b=3 and dropAt=7 the object lands at 6.
            b = (if (dropAt > b) dropAt - 1 else dropAt).coerceIn(0, doc.blocks.size)
            doc.blocks.add(b, obj)
            // 처음과 끝 블록이 문단이 되도록 채운다
            if (doc.blocks.first() !is EPara) { doc.blocks.add(0, EPara()); b++ }
            if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
            // 대상 페이지 기준으로 세로 위치를 다시 잡는다
            ty = py - (pagePt(origin).third - ob.top)
            lay = layouter.layout(doc)
        }
        setPlaceTo(b, tx, ty)
        selObj = b
        // The caret and anchor go to the same paragraph after the object, so no text stays
        // selected.
        caret = nearestPara(b + 1, forward = true).also { anchor = it }
        changed()
    }

    // ── 도형 삽입 ──────────────────────────────────────────────────
    /** 삽입 모드 시작 — 다음 끌기로 도형을 그린다. */
    fun startShape(kind: ShapeKind) {
        if (!editable()) return
        commitComposition()
        selObj = null
        pendingShape = kind
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
        canvas.requestFocusInWindow()
        canvas.repaint()
        onHint?.invoke(tr("쪽 위를 끌어서 도형을 그리세요 (Esc: 취소)"))
    }

    private fun paintShapeDraw(g: Graphics2D, pg: Int) {
        val d = shapeDraw ?: return
        if (d.page != pg) return
        // Builds the rectangle from the two corners, so dragging in any direction works.
        val x = min(d.sx, d.cx); val y = min(d.sy, d.cy)
        val w = abs(d.cx - d.sx); val hgt = abs(d.cy - d.sy)
        if (w < 1f && hgt < 1f) return
        // The shape is flipped when exactly one axis runs backwards. For example, from (10,10) to
        // (50,0) the product is 40·-10 < 0, so it is flipped.
        val tmp = Block.Shape(d.kind, w.coerceAtLeast(1f), hgt.coerceAtLeast(1f),
            flipH = (d.cx - d.sx) * (d.cy - d.sy) < 0)
        // Draws on a copy so the 0.6 alpha does not leak into later painting.
        val gg = g.create() as Graphics2D
        gg.composite = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.6f)   // 미리보기는 반투명
        ShapePaint.paintShape(gg, tmp, x, y, w.coerceAtLeast(1f), hgt.coerceAtLeast(1f))
        gg.dispose()
    }

    /** 끌기 결과로 도형을 심는다 — 클릭(드래그 없음)이면 kind별 기본 크기. */
    private fun finishShapeDraw(d: ShapeDraw) {
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
        var w = abs(d.cx - d.sx); var hgt = abs(d.cy - d.sy)
        var x = min(d.sx, d.cx); var y = min(d.sy, d.cy)
        val isLine = d.kind == ShapeKind.LINE || d.kind == ShapeKind.ARROW
        // Movement under 4pt on both axes counts as a click and inserts at the press point: lines
        // are 100×0, other shapes 80×60.
        if (w < 4f && hgt < 4f) {           // 그냥 클릭 = 기본 크기로 삽입
            w = if (isLine) 100f else 80f; hgt = if (isLine) 0f else 60f
            x = d.sx; y = d.sy
        }
        if (isLine) {                        // 선은 한 축이 0일 수 있다 — 1pt로 살린다
            if (w < 1f) w = 1f; if (hgt < 1f) hgt = 1f
        }
        // Only lines are given a flip.
        insertShapeAt(d.kind, d.page, x, y, w, hgt, flip = isLine && (d.cx - d.sx) * (d.cy - d.sy) < 0)
    }

    /** 도형을 (page, x, y)에 w×h 크기로 심는다. */
    fun insertShapeAt(kind: ShapeKind, page: Int, x: Float, y: Float, w: Float, h: Float, flip: Boolean = false) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        // 클릭한 y 위쪽에서 가장 가까운 문단 첫 줄의 블록 자리에 둔다.
        val pg = lay.pages.getOrNull(page)
        // Uses the last paragraph-start line (start == 0) at or above y, or else the first one on
        // the page. Without one it falls back to the page's first line, then to the caret's block.
        // The shape is inserted before that block.
        val starts = pg?.lines?.filter { it.start == 0 }?.sortedBy { it.top } ?: emptyList()
        val row = starts.lastOrNull { it.top <= y } ?: starts.firstOrNull()
        val anchorBlock = row?.block ?: pg?.lines?.firstOrNull()?.block ?: caret.block
        val isLine = kind == ShapeKind.LINE || kind == ShapeKind.ARROW
        // Lines get a thicker stroke and fill 0; other shapes get a thin stroke and a fill colour.
        val shape = Block.Shape(kind, width = w, height = h,
            stroke = Border(if (isLine) 1.5f else 0.75f, if (isLine) 0xFF000000.toInt() else 0xFF2F5597.toInt()),
            fill = if (isLine) 0 else 0xFF4472C4.toInt(), flipH = flip)
        var bi = anchorBlock.coerceIn(0, doc.blocks.size)
        // Index 0 is moved to 1 so the object is never the first block; on an empty list it stays
        // 0.
        if (bi == 0) bi = 1.coerceAtMost(doc.blocks.size)       // 맨 앞에는 두지 않는다
        doc.blocks.add(bi, EObject(shape) { null })
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        lay = layouter.layout(doc)
        // Runs only after layout, since setPlaceTo finds the object in lay.objs.
        setPlaceTo(bi, x, y)          // 클릭한 자리로
        selObj = bi
        caret = nearestPara(bi + 1, forward = true).also { anchor = it }
        changed()
        onStatus?.invoke()
    }

    /** 커서가 있는 줄 아래, 본문 가로 가운데에 kind별 기본 크기로 놓는다. */
    fun insertShape(kind: ShapeKind) {
        // Lines are 120×1 and other shapes 90×60. The shape is centred in the content width: with
        // contentWidth 450 and w 90 it sits at marginLeft+180. It goes 4pt below the caret's line,
        // or at marginTop+12+4 when there is no line.
        val ln = lay.lineFor(caret)
        val pg = ln?.page ?: 0
        val pageObj = pgAt(pg)
        val isLine = kind == ShapeKind.LINE || kind == ShapeKind.ARROW
        val w = if (isLine) 120f else 90f
        val h = if (isLine) 1f else 60f
        insertShapeAt(kind, pg, pageObj.marginLeft + (pageObj.contentWidth - w) / 2,
            (ln?.top ?: pageObj.marginTop) + (ln?.height ?: 12f) + 4f, w, h)
    }

    private fun objectMenu(at: Point, b: Int) {
        // Selects the object first so the menu actions below work on it.
        commitComposition()
        selObj = b; caret = nearestPara(b + 1, forward = true).also { anchor = it }
        canvas.repaint(); onStatus?.invoke()
        MPopup().apply {
            // Cut deletes only when the copy reports success.
            addItem("잘라내기", shortcut = "Ctrl+X") { if (copyObject()) deleteObject(b) }
            addItem("복사하기", shortcut = "Ctrl+C") { copyObject() }
            addItem("붙이기", shortcut = "Ctrl+V") { paste() }
            addItem("지우기", shortcut = "Delete") { deleteObject(b) }
            // Table editing is offered only when the object is neither an image nor a shape.
            if (!inImage && !inShape && tableOf(b) != null) addSep().also {
                addItem("표 고치기…") { editTable(b) }
            }
            if (inImage || inShape) {
                addSep()
                if (inImage) {
                    addItem("개체 속성…") { Dialogs.imageProps(this@EditorView) }
                    addItem("그림 자르기…") { Dialogs.imageCrop(this@EditorView) }
                    addItem("그림 테두리…") { Dialogs.imageBorder(this@EditorView) }
                    addItem("왼쪽으로 90도") { rotateImage(-90f) }
                    addItem("오른쪽으로 90도") { rotateImage(90f) }
                    addItem("원래 크기로") { imageOriginalSize() }
                } else {
                    addItem("도형 속성…") { Dialogs.shapeProps(this@EditorView) }
                    addItem("글자 넣기·고치기…") { Dialogs.shapeText(this@EditorView) }
                    addHeader("회전")
                    addItem("왼쪽으로 90도") { rotateShape(-90f) }
                    addItem("오른쪽으로 90도") { rotateShape(90f) }
                    addItem("좌우 대칭") { mirrorShape(horizontal = true) }
                    addItem("상하 대칭") { mirrorShape(horizontal = false) }
                    addItem("그림자", checked = shapeShadow) { toggleShadow() }
                    addHeader("묶기")
                    if (canGroup)
                        addItem("개체 묶기 (Ctrl+G)") { groupShapes() }
                    if (inGroup)
                        addItem("묶기 풀기 (Ctrl+Shift+G)") { ungroupShape() }
                    if (!canGroup && !inGroup)
                        addItem("Shift를 누른 채 다른 도형도 누르면 묶을 수 있어요") { }
                }
                addHeader("글 배치")
                for ((w, n) in WRAPS)
                    addItem(n, checked = objWrap == w) { setWrap(w) }
                // Horizontal alignment applies only when the object is laid out in line with text
                // (BLOCK).
                if (objWrap == Wrap.BLOCK) {
                    addHeader("가로 위치")
                    for ((a, n) in listOf(Align.LEFT to "왼쪽", Align.CENTER to "가운데", Align.RIGHT to "오른쪽"))
                        addItem(n, checked = objAlign == a) { objAlign = a }
                }
            }
        }.show(canvas, at.x, at.y)
    }

    /** 선택한 표의 열 너비를 같게 맞춘다. */
    fun tableSameWidth(): Boolean =
        tableOp { t, r -> TableOps.sameWidth(t, r, pgAt(lay.lineFor(caret)?.page ?: 0).contentWidth) }

    /** 선택한 표의 행 높이를 같게 맞춘다 — 지금 격자의 행 높이를 넘긴다. */
    fun tableSameHeight(): Boolean {
        val b = tableTarget()?.first ?: return false
        // ys holds the row boundaries. The heights are their differences: [0,20,50] gives [20,30].
        // With no grid it returns true and changes nothing.
        val ys = tableGrid(b)?.second ?: return true
        val hs = FloatArray(ys.size - 1) { ys[it + 1] - ys[it] }
        return tableOp { t, r -> TableOps.sameHeight(t, r, hs) }
    }

    companion object {
        /**
         * Pairs each wrap mode with its menu label; the list order is the menu order.
         */
        private val WRAPS = listOf(
            Wrap.BLOCK to "줄과 같은 행", Wrap.SQUARE to "사각형 배치", Wrap.TIGHT to "윤곽선 배치",
            Wrap.THROUGH to "투과", Wrap.TOP_BOTTOM to "위·아래", Wrap.BEHIND to "글 뒤로",
            Wrap.FRONT to "글 앞으로",
        )
    }
}
