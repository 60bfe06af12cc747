/*
 * Runs spreadsheet-style calculations on a selected table range and edits the selected image or
 * shape object, and copies and pastes objects inside an `EDoc`. An object selection is kept only
 * as a block index in `selObj`. `selImage` and `selShape` resolve that index against `doc.blocks`
 * each time they are called. Every object edit first calls `commitComposition` and `checkpoint`,
 * then swaps in a new `EObject` at the same index and ends with `changed()`, so each edit is one
 * undo step. Object copy keeps the `EObject` in `objClip` and puts a one-character sentinel on the
 * system clipboard, and paste only proceeds while that sentinel is still there.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class EditorView(private var doc: EDoc) : DocView {

    /**
     * Insertion point; `pasteObject` sets `anchor` equal to it, which leaves no text selection.
     */
    private var caret: Pos = Pos(0, 0)
    private var anchor: Pos = Pos(0, 0)    // fixed point of the selection
    /** block index of the selected object, null when no object is selected. */
    private var selObj: Int? = null
    /** object copied by copyObject, pasted by pasteObject. */
    private var objClip: EObject? = null
    /**
     * Receives user-facing hint text, for example from `groupBlocked`; when this is null the hints
     * are dropped.
     */
    var onHint: ((String) -> Unit)? = null

    /** Result of a block calculation: cells written, numbers found, value over all numbers. */
    class BlockCalcResult(val filled: Int, val numbers: Int, val total: Double)

    /**
     * Parses every cell of the selected range as a number and writes results into a blank last row
     * (one per column) or a blank last column (one per row), but never both. Example: a 3×2 range
     * holding 1,2 / 3,4 / blank,blank fills the last row with calcValue over [1,3] and over [2,4],
     * giving filled=2 and numbers=4. Returns null when there is no range or no table.
     */
    fun tableBlockCalc(kind: Int): BlockCalcResult? {
        val (tb, xr) = selRange() ?: return null
        val t = tableOf(tb) ?: return null
        val rows = xr.r1 - xr.r0 + 1
        val cols = xr.c1 - xr.c0 + 1
        val grid = Array(rows) { arrayOfNulls<Double>(cols) }
        val blank = Array(rows) { BooleanArray(cols) }
        for (r in xr.r0..xr.r1) for (c in xr.c0..xr.c1) {
            // positions TableOps.at doesn't resolve to a cell are skipped
            val (tr, tc) = TableOps.at(t, r, c) ?: continue
            val s = TableTools.textOf(t.rows[tr].cells[tc])
            val num = cellNum(s)
            // A NaN counts as non-blank but is kept out of `grid`, so a NaN in the last row stops
            // that row from receiving results.
            blank[r - xr.r0][c - xr.c0] = num == null
            grid[r - xr.r0][c - xr.c0] = num?.takeIf { !it.isNaN() }
        }
        val all = grid.flatMap { row -> row.filterNotNull() }
        if (all.isEmpty()) return BlockCalcResult(0, 0, 0.0)
        val byRange = HashMap<Pair<Int, Int>, Any>()
        // an empty last row gets the column results, otherwise an empty last column gets the row results
        val lastRowBlank = rows > 1 && (0 until cols).all { c -> blank[rows - 1][c] }
        /**
         * `rows > 1` and `cols > 1` ensure there is at least one source line besides the target.
         */
        val lastColBlank = cols > 1 && (0 until rows).all { r -> blank[r][cols - 1] }
        if (lastRowBlank) {
            for (c in 0 until cols) {
                val vals = (0 until rows - 1).mapNotNull { r -> grid[r][c] }
                if (vals.isNotEmpty()) byRange[(rows - 1) to c] = Text.fmt(calcValue(kind, vals))
            }
        } else if (lastColBlank) {
            for (r in 0 until rows) {
                val vals = (0 until cols - 1).mapNotNull { c -> grid[r][c] }
                if (vals.isNotEmpty()) byRange[r to (cols - 1)] = Text.fmt(calcValue(kind, vals))
            }
        }
        /**
         * Nothing is written when no target cell got any values; only the summary over all numbers
         * is returned.
         */
        if (byRange.isEmpty()) {
            return BlockCalcResult(0, all.size, calcValue(kind, all))
        }
        /**
         * The keys in `byRange` are offsets from the range's top-left cell, not absolute table
         * positions.
         */
        tableOp { tb, xr -> applyBlockCalc(this, byRange, tb, xr) }
        return BlockCalcResult(byRange.size, all.size, calcValue(kind, all))
    }

    /** true when an image object is selected. */
    val inImage: Boolean get() = selImage() != null

    /** currently selected image with its block index; null when no image is selected. */
    private fun selImage(): Pair<Int, Block.Image>? {
        val si = selObj ?: return null
        val o = doc.blocks.getOrNull(si) as? EObject ?: return null
        return (o.block as? Block.Image)?.let { si to it }
    }

    /** current selected image width·height (pt). */
    fun imageSize(): Pair<Float, Float>? = selImage()?.let { (_, im) -> im.widthPt to im.heightPt }

    /** current image align. */
    val imageAlign: Align? get() = selImage()?.let { (_, im) -> im.align }

    // ── image property edit — one undo step each (snapshot before mutation) ──
    private fun replaceImage(f: (Block.Image) -> Block.Image) {
        val (bi, im) = selImage() ?: return
        if (!editable()) return
        val o0 = doc.blocks[bi] as EObject
        commitComposition(); checkpoint()
        // The replacement keeps the old image store and chartData and takes other state via
        // `inherit`. `selObj` is restored so the object stays selected.
        doc.blocks[bi] = EObject(f(im), o0.images).also { it.chartData = o0.chartData }.inherit(o0); selObj = bi; changed()
    }

    /** 이미지 리사이즈. 페이지 content 폭 클램프. 폭이 줄면 높이도 같은 비율로 줄임. */
    fun setImageSize(wPt: Float, hPt: Float) {
        val (bi, _) = selImage() ?: return
        val pg = pgOfBlock(bi)
        val maxW = pg.contentWidth
        val w = wPt.coerceIn(8f, maxW)
        val h = (if (w < wPt) hPt * w / wPt else hPt).coerceAtLeast(8f)
        replaceImage { im -> sizeImage(w, h, im) }
    }

    /** Sets the alignment of the selected image. */
    fun setImageAlign(a: Align) {
        replaceImage { im -> alignImage(a, im) }
    }

    /** Natural size (pt) of the selected image: pixel size × 0.75 (96dpi → 72pt/in).
     *  null if there are no bytes or ImageIO can't read them. */
    fun imageNaturalSize(): Pair<Float, Float>? {
        val (bi, im) = selImage() ?: return null
        // Bytes come from the object's own image store, looked up by `imageId`.
        val bytes = (doc.blocks[bi] as EObject).images.load(im.imageId) ?: return null
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        return img.width * 0.75f to img.height * 0.75f
    }

    /** 그림 본래 크기로 리셋. */
    fun imageOriginalSize() {
        // This goes through `setImageSize`, so the natural size is still clamped to the page
        // width.
        val (w, h) = imageNaturalSize() ?: return
        setImageSize(w, h)
    }

    /**
     * Does nothing when no object is selected.
     */
    fun deleteSelectedObject() { selObj?.let { deleteObject(it) } }

    // ── object 복사·붙여넣기 ─────────────────────
    // 선택된 `EObject`는 내부 클립보드(objClip)에 담고, 시스템 클립보드에는 sentinel 문자(U+FFFC)를 두어
    // "objClip 비어있지 않음 + 클립보드의 텍스트가 sentinel" 이면 object paste 분기로 진입.
    fun copyObject(): Boolean {
        val si = selObj ?: return false
        val o = doc.blocks.getOrNull(si) as? EObject ?: return false
        objClip = o
        // Clipboard errors are swallowed and the method still returns true. The later sentinel
        // check in `pasteObject` would then fail.
        try {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection("\ufffc"), null)
        } catch (_: Exception) {}
        return true
    }

    /** copyObject 후 호출. 시스템 클립보드가 sentinel이고 objClip이 있으면 선택 객체(없으면 커서 줄) 다음에
     *  객체를 paste. 본문 줄을 분할하지 않음. */
    private fun pasteObject(): Boolean {
        val o = objClip ?: return false
        val text = Clip.text()
        if (text != "\ufffc") return false
        checkpoint()
        // 커서 줄 직후에 객체 paragraph 삽입 — 본문 줄 분할 안 함.
        val at = ((selObj ?: caret.block) + 1).coerceAtMost(doc.blocks.size)
        doc.blocks.add(at, EObject(o.block, o.images).also { it.chartData = o.chartData })
        // Makes sure a paragraph follows the new object, so the caret at `at + 1`, offset 0, lands
        // in an `EPara`.
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) doc.blocks.add(at + 1, EPara())
        selObj = at
        caret = Pos(at + 1, 0); anchor = caret
        changed(); return true
    }

    // ── shape property edit (mirror of image) ─────────────────────────────

    /** true when a shape object is selected. */
    val inShape: Boolean get() = selShape() != null

    /** currently selected 도형 with its block index; null when none. — Image 와 대칭. */
    fun selShape(): Pair<Int, Block.Shape>? {
        val si = selObj ?: return null
        val o = doc.blocks.getOrNull(si) as? EObject ?: return null
        return (o.block as? Block.Shape)?.let { si to it }
    }

    /** currently selected image block (Block.Image). null when no image selected. */
    val selImageBlock: Block.Image? get() = selImage()?.second

    /**
     * Unlike `replaceImage`, this does not check `editable()`; callers must do that first.
     */
    private fun replaceObj(bi: Int, nb: Block) {
        val o0 = doc.blocks[bi] as EObject
        commitComposition(); checkpoint()
        doc.blocks[bi] = EObject(nb, o0.images).also { it.chartData = o0.chartData }.inherit(o0); selObj = bi; changed()
    }

    /** 선택된 도형에 f 적용. inline 그룹이면 조각 전체, 단일이면 그 도형만. */
    fun replaceShape(f: (Block.Shape) -> Block.Shape) {
        val (bi, sh) = selShape() ?: return
        if (!editable()) return
        // For a group, f is applied to every part's shape while the group's other fields are kept.
        val nb = if (sh.parts != null)
            sh.copy(parts = sh.parts!!.map { it.copy(shape = f(it.shape)) })
        else f(sh)
        replaceObj(bi, nb)
    }

    /** currently selected shape is an inline GROUP (has `parts`). */
    val inGroup: Boolean get() = selShape()?.second?.parts != null

    /** 선택이 inline 그룹(묶음 도형)이면 묶기 풀기 안내 힌트를 띄우고 true. */
    private fun groupBlocked(): Boolean {
        // Callers treat true as a signal to abort the edit.
        if (!inGroup) return false
        onHint?.invoke(tr("묶은 도형은 [묶기 풀기] 한 뒤에 고쳐 주세요"))
        return true
    }

    /** 묶을 대상이 있으면 true. */
    val canGroup: Boolean get() = groupTargets() != null
}
