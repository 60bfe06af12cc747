package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign

/**
 * 표 편집 연산 엔진.
 *
 * 표를 [open]으로 격자에 펼쳐 좌표계에서 고친 뒤 [close]로 되닫는 구조다.
 *  - 좌표는 병합을 무시한 논리 좌표(행×열)다. 한 셀의 시작 열은 `TableCell.col`과 같다.
 *  - 사각형 선택은 항상 병합 셀을 통째로 포함하도록 [expand]한다.
 */
object TableOps {

    // ── 격자 표현 ──

    /** 격자 위 셀 하나의 좌표/스팬/셀 내용. */
    class G(
        var r: Int, var c: Int, var rs: Int, var cs: Int,
        var cell: TableCell,
        var sel: Boolean = false,
    ) {
        /**
         * Span ends are inclusive: a cell occupies rows r..r+rs-1.
         */
        fun overlaps(x: R) = r <= x.r1 && r + rs - 1 >= x.r0 && c <= x.c1 && c + cs - 1 >= x.c0
        fun inside(x: R) = r >= x.r0 && r + rs - 1 <= x.r1 && c >= x.c0 && c + cs - 1 <= x.c1
        fun covers(rr: Int, cc: Int) = rr in r until r + rs && cc in c until c + cs
    }

    /** 논리 좌표의 사각 범위(행 [r0]..[r1], 열 [c0]..[c1]). */
    data class R(val r0: Int, val c0: Int, val r1: Int, val c1: Int) {
        /**
         * Both bounds are inclusive.
         */
        fun has(r: Int, c: Int) = r in r0..r1 && c in c0..c1
        val rows: Int get() = r1 - r0 + 1
        val cols: Int get() = c1 - c0 + 1
    }

    private class TableGrid(
        val cells: MutableList<G>,
        val rows: MutableList<TableRow>,
        val widths: MutableList<Float>,
    )

    /** 표를 격자로 편다. 빠진 열 폭은 같게 채우고(전체를 `width`에 맞춤), 행높이를 보존한다. */
    private fun open(t: Block.Table, width: Float): TableGrid {
        val n = TableTools.colCount(t)
        /**
         * Reuse the stored widths only if all n are present and positive. Otherwise known positive
         * entries stay and the rest get (width − indentLeft, at least 40) / n, e.g. (500 − 20) / 4
         * = 120.
         */
        val widths = if (t.columnWidths.size == n && t.columnWidths.all { it > 0f }) t.columnWidths.toMutableList()
        else MutableList(n) { t.columnWidths.getOrNull(it)?.takeIf { v -> v > 0f } ?: (width - t.indentLeft).coerceAtLeast(40f) / n }
        val cells = mutableListOf<G>()
        t.rows.forEachIndexed { r, row ->
            row.cells.forEach { tc -> cells += G(r, tc.col, tc.rowSpan.coerceAtLeast(1), tc.colSpan.coerceAtLeast(1), tc) }
        }
        /**
         * Row metadata keeps no cells; until close, the cells live only in the G list.
         */
        val rows = t.rows.map { it.copy(cells = emptyList()) }.toMutableList()
        return TableGrid(cells, rows, widths)
    }

    /** 격자를 되닫는다. 걸쳐 지나는 셀로만 덮인 줄/열은 접는다. */
    private fun close(t: Block.Table, w: TableGrid): Block.Table {
        normalize(w)
        val rows = w.rows.mapIndexed { r, meta ->
            val own = w.cells.filter { it.r == r }.sortedBy { it.c }
            // col, colSpan and rowSpan are rewritten from the grid, so edits to G spans take
            // effect here.
            meta.copy(cells = own.map { it.cell.copy(col = it.c, colSpan = it.cs, rowSpan = it.rs) })
        }
        return t.copy(rows = rows, columnWidths = w.widths.toList())
    }

    /** 시작하는 셀 없이 걸쳐 지나는 셀로만 덮인 행/열을 앞쪽 행/열에 접는다. */
    private fun normalize(w: TableGrid) {
        // Walk from the last row down to 1 so removing a row never shifts rows not yet visited;
        // row 0 is never folded.
        for (r in w.rows.size - 1 downTo 1) {
            val starts = w.cells.any { it.r == r }
            val spanning = w.cells.filter { it.r < r && it.r + it.rs > r }
            // 걸쳐 지나는 셀의 폭 합이 모든 열을 덮으면 이 행은 접는다.
            val allSpan = spanning.sumOf { it.cs } >= w.widths.size
            if (!starts && allSpan) {
                // 높이는 접힌 행의 몫을 위쪽 행이 이어받는다.
                val h = w.rows[r].heightPt
                // If either row has a positive height, the upper row takes the sum (20 + 15 = 35);
                // if both are 0, it stays 0.
                w.rows[r - 1] = w.rows[r - 1].let { it.copy(heightPt = if (it.heightPt > 0f || h > 0f) it.heightPt + h else 0f) }
                w.rows.removeAt(r)
                for (p in w.cells) {
                    when {
                        p.r < r && p.r + p.rs > r -> p.rs -= 1
                        p.r > r -> p.r -= 1
                    }
                }
            }
        }
        for (c in w.widths.size - 1 downTo 1) {
            val starts = w.cells.any { it.c == c }
            val spanning = w.cells.filter { it.c < c && it.c + it.cs > c }
            // For columns, the row spans of the cells passing through must add up to the row
            // count.
            val allSpan = spanning.sumOf { it.rs } >= w.rows.size
            if (!starts && allSpan) {
                w.widths[c - 1] = w.widths[c - 1] + w.widths[c]
                w.widths.removeAt(c)
                for (p in w.cells) {
                    when {
                        p.c < c && p.c + p.cs > c -> p.cs -= 1
                        p.c > c -> p.c -= 1
                    }
                }
            }
        }
    }

    // ── 좌표/선택 ──

    /** 논리 좌표([r], [c])를 덮는 셀의 (행, 그 행 안의 셀 순번). */
    fun at(t: Block.Table, r: Int, c: Int): Pair<Int, Int>? {
        // Walk upward from row r to find a cell that starts in an earlier row and whose rowSpan
        // reaches r. Returns null if no row has a cell covering (r, c).
        var row = r
        while (row >= 0) {
            val i = t.rows.getOrNull(row)?.cells?.indexOfFirst {
                it.col <= c && c < it.col + it.colSpan && row + it.rowSpan > r
            } ?: -1
            if (i >= 0) return row to i
            row--
        }
        return null
    }

    /** 선택이 걸친 병합 셀을 통째로 포함하도록 선택을 넓힌다. */
    fun expand(t: Block.Table, x: R): R {
        // The width argument only fills missing column widths, which expand does not read.
        val w = open(t, 500f).cells
        // Sort the corners so a selection dragged up or left works the same.
        var r0 = minOf(x.r0, x.r1)
        var r1 = maxOf(x.r0, x.r1)
        var c0 = minOf(x.c0, x.c1)
        var c1 = maxOf(x.c0, x.c1)
        var grew = true
        // Repeat until stable, because taking in one merged cell can make the rectangle overlap
        // another. Example: selecting (0,0) where that cell spans 2 rows sets r1 = 1; a cell at
        // (1,1) spanning 2 columns then pushes c1 to 2.
        while (grew) {
            grew = false
            for (p in w) {
                if (!p.overlaps(R(r0, c0, r1, c1))) continue
                if (p.r < r0) { r0 = p.r; grew = true }
                if (p.c < c0) { c0 = p.c; grew = true }
                if (p.r + p.rs - 1 > r1) { r1 = p.r + p.rs - 1; grew = true }
                if (p.c + p.cs - 1 > c1) { c1 = p.c + p.cs - 1; grew = true }
            }
        }
        return R(r0, c0, r1, c1)
    }

    /** [row]행 [idx]번째 셀이 차지하는 논리 좌표 범위(병합 셀이면 병합 크기). */
    fun rangeOf(t: Block.Table, row: Int, idx: Int): R {
        val c = t.rows[row].cells[idx]
        return R(row, c.col, row + c.rowSpan - 1, c.col + c.colSpan - 1)
    }

    fun whole(t: Block.Table) = R(0, 0, t.rows.size - 1, TableTools.colCount(t) - 1)

    // ── 병합 / 분할 ──

    /** 범위 안에 병합된 셀이 있는가. */
    fun hasMerged(t: Block.Table, x: R): Boolean {
        // x is not expanded here; only merged cells wholly inside it count.
        val w = open(t, 500f)
        return w.cells.any { it.inside(x) && (it.rs > 1 || it.cs > 1) }
    }

    /** 내용만 비운 1×1 칸. 글자/문단 서식은 원래 칸의 것을 쓴다. */
    private fun emptyLike(c: TableCell): TableCell {
        val st = TableTools.styleOf(c)
        // Paragraph style comes from the first paragraph, or the default if the cell has none.
        val ps = c.blocks.filterIsInstance<Block.Paragraph>().firstOrNull()?.style
            ?: ParaStyle.DEFAULT
        return c.copy(blocks = listOf(Block.Paragraph(listOf(Inline.Text("", st)), ps)), colSpan = 1, rowSpan = 1)
    }

    /**
     * A paragraph with no inlines counts as blank; a block that is not a paragraph never does.
     */
    private fun isBlank(b: Block): Boolean =
        b is Block.Paragraph && b.inlines.all { it is Inline.Text && it.text.isBlank() }

    /** 범위를 한 칸으로 합친다. 내용은 이어 붙이고, 테두리는 바깥쪽을 따른다. */
    fun merge(t: Block.Table, x0: R, width: Float): Block.Table {
        val x = expand(t, x0)
        val w = open(t, width)
        val inside = w.cells.filter { it.inside(x) }.sortedWith(compareBy({ it.r }, { it.c }))
        // Fewer than two cells inside returns the same table instance unchanged.
        if (inside.size < 2) return t
        // first throws if no cell starts exactly at (x.r0, x.c0). After expand, the cell covering
        // that corner must start there.
        val tl = inside.first { it.r == x.r0 && it.c == x.c0 }
        // 품은 셀의 내용을 블록 단위로 잇는다 — 빈 문단은 빼고, 전부 비면 왼쪽 위 칸의 것을 쓴다.
        val content = inside.flatMap { p -> p.cell.blocks.filterNot { isBlank(it) } }
        // The right border comes from the topmost cell on the right edge and the bottom border
        // from the leftmost cell on the bottom edge; top and left stay those of tl.
        val tr = inside.filter { it.c + it.cs - 1 == x.c1 }.minByOrNull { it.r }?.cell
        val bl = inside.filter { it.r + it.rs - 1 == x.r1 }.minByOrNull { it.c }?.cell
        tl.cell = tl.cell.copy(
            blocks = content.ifEmpty { tl.cell.blocks },
            borderRight = tr?.borderRight ?: tl.cell.borderRight,
            borderBottom = bl?.borderBottom ?: tl.cell.borderBottom,
        )
        tl.rs = x.rows
        tl.cs = x.cols
        // Identity comparison keeps tl even though it lies inside x.
        w.cells.removeAll { it !== tl && it.inside(x) }
        return close(t, w)
    }

    /** 범위의 병합을 푼다. 새로 생긴 칸은 비어 있다. */
    fun unmerge(t: Block.Table, x0: R, width: Float): Block.Table {
        val x = expand(t, x0)
        val w = open(t, width)
        val targets = w.cells.filter { it.inside(x) && (it.rs > 1 || it.cs > 1) }
        for (p in targets) {
            val blank = emptyLike(p.cell)
            for (dr in 0 until p.rs) for (dc in 0 until p.cs) {
                if (dr == 0 && dc == 0) continue
                w.cells += G(p.r + dr, p.c + dc, 1, 1, blank)
            }
            p.rs = 1
            p.cs = 1
            p.cell = p.cell.copy(colSpan = 1, rowSpan = 1)
        }
        return close(t, w)
    }

    /**
     * 범위의 각 칸을 [nRows]×[nCols]로 나눈다.
     * 병합된 칸은 나누지 않고, 나눌 칸이 하나도 없으면 표를 그대로 돌려준다.
     */
    fun split(t: Block.Table, x0: R, nRows: Int, nCols: Int, width: Float): Block.Table {
        val x = expand(t, x0)
        val w = open(t, width)
        // Only 1×1 cells wholly inside the selection are marked; merged cells are never split.
        w.cells.forEach { it.sel = it.inside(x) && it.rs == 1 && it.cs == 1 }
        if (w.cells.none { it.sel }) return t
        // 열을 먼저, 뒤에서부터 — 앞쪽 열이 늘어도 아직 안 나눈 열의 위치가 안 밀린다.
        if (nCols > 1) {
            // Right to left, so columns not yet split keep their indices.
            for (c in x.c1 downTo x.c0) {
                val add = nCols - 1
                val news = mutableListOf<G>()
                for (p in w.cells) {
                    when {
                        p.c > c -> p.c += add
                        // The order of branches matters. Cells to the right shift, the selected
                        // cell starting at c gets add new 1-column siblings, and any other cell
                        // covering column c widens by add so the columns stay aligned.
                        p.covers(p.r, c) && p.sel && p.c == c -> {
                            // 새 칸은 원래 칸 오른쪽에 같은 높이로 붙는다.
                            for (k in 1..add) news += G(p.r, c + k, p.rs, 1, emptyLike(p.cell), true)
                        }
                        p.c <= c && c < p.c + p.cs -> p.cs += add
                    }
                }
                w.cells += news
                // 원 폭을 유지한다(표 전체가 안 움직임) — [nCols]등분.
                val half = w.widths[c] / nCols
                w.widths[c] = half
                repeat(add) { w.widths.add(c + 1, half) }
            }
        }
        if (nRows > 1) {
            for (r in x.r1 downTo x.r0) {
                val add = nRows - 1
                val news = mutableListOf<G>()
                for (p in w.cells) {
                    when {
                        p.r > r -> p.r += add
                        // New cells copy p.cs, which the column pass may already have widened, so
                        // they line up under their parent.
                        p.sel && p.r == r && p.rs == 1 ->
                            for (k in 1..add) news += G(r + k, p.c, 1, p.cs, emptyLike(p.cell), true)
                        p.r <= r && r < p.r + p.rs -> p.rs += add
                    }
                }
                w.cells += news
                val meta = w.rows[r]
                // Example: 30 split into 2 gives 15 each; a height of 0 stays 0.
                val h = meta.heightPt / nRows
                w.rows[r] = meta.copy(heightPt = h)
                repeat(add) { w.rows.add(r + 1, meta.copy(heightPt = h, isHeader = false)) }
            }
        }
        return close(t, w)
    }

    // ── 줄/칸 삽입 ──

    /** 줄 삽입. 걸쳐 지나는 병합은 한 칸만큼 자라고, 새 칸은 이웃 행 칸의 모양(서식 포함)으로 채운다. */
    fun insertRow(t: Block.Table, x: R, below: Boolean, width: Float): Block.Table {
        val w = open(t, width)
        // k is the index the new row takes; ref is the neighbouring row it copies, clamped into
        // range.
        val k = if (below) x.r1 + 1 else x.r0
        val ref = (if (below) x.r1 else x.r0).coerceIn(0, w.rows.size - 1)
        // 참조 행이 머리 줄이면 새 칸은 굵기와 배경색을 빼고 채운다.
        val refHead = w.rows[ref].isHeader
        for (p in w.cells) {
            when {
                p.r >= k -> p.r += 1
                // Cells starting above k that reach k grow by one; cells at or below k move down.
                p.r + p.rs > k -> p.rs += 1
            }
        }
        w.rows.add(k, w.rows[ref].copy(isHeader = false, heightPt = 0f))
        // 세로 병합이 걸쳐 지나는 열은 건너뛰고, 나머지 칸은 이웃 행 칸을 본뜬 빈 칸으로 채운다.
        for (c in 0 until w.widths.size) {
            if (w.cells.any { it.covers(k, c) }) continue
            // If no neighbouring cell covers this column, the new row gets no cell there.
            val src = w.cells.firstOrNull { it.covers(if (below) k - 1 else k + 1, c) } ?: continue
            val e = emptyLike(src.cell)
            w.cells += G(k, c, 1, 1,
                if (refHead) e.copy(background = 0, blocks = e.blocks.map(::unbold)) else e)
        }
        return close(t, w)
    }

    private fun unbold(b: Block): Block =
        if (b !is Block.Paragraph) b else b.copy(inlines = b.inlines.map {
            if (it is Inline.Text) it.copy(style = it.style.copy(bold = false)) else it
        })

    /** 칸 삽입. 걸쳐 지나는 병합은 한 칸 자라고, 폭은 참조 열이 반반을 나눠 가진다. */
    fun insertCol(t: Block.Table, x: R, right: Boolean, width: Float): Block.Table {
        val w = open(t, width)
        val k = if (right) x.c1 + 1 else x.c0
        val ref = (if (right) x.c1 else x.c0).coerceIn(0, w.widths.size - 1)
        for (p in w.cells) {
            when {
                p.c >= k -> p.c += 1
                p.c + p.cs > k -> p.cs += 1
            }
        }
        // Example: a 120 column becomes two of 60, so the table width is unchanged.
        val half = w.widths[ref] / 2
        w.widths[ref] = half
        w.widths.add(k, half)
        for (r in 0 until w.rows.size) {
            if (w.cells.any { it.covers(r, k) }) continue
            val src = w.cells.firstOrNull { it.covers(r, if (right) k - 1 else k + 1) } ?: continue
            w.cells += G(r, k, 1, 1, emptyLike(src.cell))
        }
        return close(t, w)
    }

    // ── 줄/칸 지우기 ──

    /** 선택된 줄들을 지운다. 전체를 지우는 요청은 null(표를 지워야 한다). */
    fun deleteRows(t: Block.Table, x: R, width: Float): Block.Table? {
        val w = open(t, width)
        val n = x.r1 - x.r0 + 1
        // Deleting every row returns null; the caller must remove the table.
        if (n >= w.rows.size) return null
        // Cells lying wholly in the range go; cells partly in it lose as many rows as they
        // overlap.
        w.cells.removeAll { it.r >= x.r0 && it.r + it.rs - 1 <= x.r1 }
        for (p in w.cells) {
            val ov0 = maxOf(p.r, x.r0)
            val ov1 = minOf(p.r + p.rs - 1, x.r1)
            when {
                ov0 <= ov1 -> {
                    p.rs -= ov1 - ov0 + 1
                    // A merge that starts inside the deleted rows and continues below moves to
                    // x.r0. Example: a cell at row 2 spanning 3 rows, deleting rows 1..2, becomes
                    // row 1 spanning 2.
                    if (p.r >= x.r0 && p.r <= x.r1) p.r = x.r0 // 지운 줄에서 시작해 아래로 이어지는 병합은 지운 자리로
                }
                p.r > x.r1 -> p.r -= n
            }
        }
        repeat(n) { w.rows.removeAt(x.r0) }
        return close(t, w)
    }

    fun deleteCols(t: Block.Table, x: R, width: Float): Block.Table? {
        val w = open(t, width)
        val n = x.c1 - x.c0 + 1
        if (n >= w.widths.size) return null
        w.cells.removeAll { it.c >= x.c0 && it.c + it.cs - 1 <= x.c1 }
        for (p in w.cells) {
            val ov0 = maxOf(p.c, x.c0)
            val ov1 = minOf(p.c + p.cs - 1, x.c1)
            when {
                ov0 <= ov1 -> {
                    p.cs -= ov1 - ov0 + 1
                    if (p.c >= x.c0 && p.c <= x.c1) p.c = x.c0
                }
                p.c > x.c1 -> p.c -= n
            }
        }
        val gone = (x.c0..x.c1).sumOf { w.widths[it].toDouble() }.toFloat()
        repeat(n) { w.widths.removeAt(x.c0) }
        // 지운 폭은 남은 열에 폭 비율대로 나눠 준다 — 표 전체 폭은 유지된다.
        val tot = w.widths.sum()
        // Example: remaining widths 100 and 300 with 80 removed gain 20 and 60.
        if (tot > 0f) for (i in w.widths.indices) w.widths[i] += gone * w.widths[i] / tot
        return close(t, w)
    }

    // ── 같은 폭 / 같은 높이 ──

    /** 선택한 열 폭의 평균으로. 표 전체 폭은 유지한다. */
    fun sameWidth(t: Block.Table, x: R, width: Float): Block.Table {
        val w = open(t, width)
        // The column sum is unchanged, so the table width stays the same up to float rounding.
        val avg = (x.c0..x.c1).sumOf { w.widths[it].toDouble() }.toFloat() / x.cols
        for (c in x.c0..x.c1) w.widths[c] = avg
        return close(t, w)
    }

    /** 선택한 행 높이([heights])의 평균으로 맞춘다. 없는 높이는 0으로 친다. */
    fun sameHeight(t: Block.Table, x: R, heights: FloatArray): Block.Table {
        // Works on t directly; heights is indexed by row, and missing entries count as 0.
        val avg = (x.r0..x.r1).sumOf { (heights.getOrElse(it) { 0f }).toDouble() }.toFloat() / x.rows
        val rows = t.rows.mapIndexed { i, r -> if (i in x.r0..x.r1) r.copy(heightPt = avg) else r }
        return t.copy(rows = rows)
    }

    // ── 테두리 ──

    enum class Edge(val label: String) {
        ALL("모든 테두리"), OUTER("바깥쪽 테두리"), INNER("안쪽 테두리"),
        TOP("위 테두리"), BOTTOM("아래 테두리"), LEFT("왼쪽 테두리"), RIGHT("오른쪽 테두리"),
        INNER_H("안쪽 가로선"), INNER_V("안쪽 세로선"), NONE("테두리 없음"),
    }

    /** 선택 범위의 테두리를 [mode]에 따라 [pen]으로 칠한다([Edge.NONE]이면 지운다). */
    fun borders(t: Block.Table, x0: R, mode: Edge, pen: Border, width: Float): Block.Table {
        val x = expand(t, x0)
        val w = open(t, width)
        val bb: Border? = if (mode == Edge.NONE) null else pen
        // 선택 안 셀의 면
        for (p in w.cells.filter { it.inside(x) }) {
            var c = p.cell
            // Flags for which edges of the selection this cell touches.
            val top = p.r == x.r0
            val bot = p.r + p.rs - 1 == x.r1
            val lft = p.c == x.c0
            val rgt = p.c + p.cs - 1 == x.c1
            if (mode.wantInner(top, Edge.TOP)) c = c.copy(borderTop = bb)
            if (mode.wantInner(bot, Edge.BOTTOM)) c = c.copy(borderBottom = bb)
            if (mode.wantInner(lft, Edge.LEFT)) c = c.copy(borderLeft = bb)
            if (mode.wantInner(rgt, Edge.RIGHT)) c = c.copy(borderRight = bb)
            p.cell = c
        }
        // 선택 밖에서 선택 가장자리에 맞닿은 이웃 셀은 맞닿는 면을 같은 테두리로 칠한다.
        for (p in w.cells.filter { !it.overlaps(x) }) {
            val h = p.c <= x.c1 && p.c + p.cs - 1 >= x.c0
            val vv = p.r <= x.r1 && p.r + p.rs - 1 >= x.r0
            var c = p.cell
            if (h && p.r + p.rs == x.r0 && mode.wantInner(true, Edge.TOP)) c = c.copy(borderBottom = bb)
            if (h && p.r == x.r1 + 1 && mode.wantInner(true, Edge.BOTTOM)) c = c.copy(borderTop = bb)
            if (vv && p.c + p.cs == x.c0 && mode.wantInner(true, Edge.LEFT)) c = c.copy(borderRight = bb)
            if (vv && p.c == x.c1 + 1 && mode.wantInner(true, Edge.RIGHT)) c = c.copy(borderLeft = bb)
            p.cell = c
        }
        return close(t, w)
    }

    /**
     * ALL and NONE hit every side. OUTER hits only sides on the selection boundary and INNER only
     * the others. INNER_H and INNER_V restrict INNER to one direction, and a single side such as
     * TOP hits only that boundary.
     */
    private fun Edge.wantInner(outer: Boolean, side: Edge): Boolean = when (this) {
        Edge.ALL, Edge.NONE -> true
        Edge.OUTER -> outer
        Edge.INNER -> !outer
        Edge.INNER_H -> !outer && (side == Edge.TOP || side == Edge.BOTTOM)
        Edge.INNER_V -> !outer && (side == Edge.LEFT || side == Edge.RIGHT)
        else -> outer && side == this
    }

    // ── 셀 칠하기(배경·정렬·서식 등) ──

    /** 선택의 각 셀에 [f]를 적용한다(좌표는 선택 안 지역 좌표). */
    fun mapCells(t: Block.Table, x0: R, width: Float, f: (TableCell, Int, Int) -> TableCell): Block.Table {
        val x = expand(t, x0)
        val w = open(t, width)
        // f gets coordinates local to the expanded selection; close reapplies spans from G
        // regardless of what f returns.
        for (p in w.cells) if (p.inside(x)) p.cell = f(p.cell, p.r - x.r0, p.c - x.c0)
        return close(t, w)
    }

    fun background(t: Block.Table, x: R, argb: Int, width: Float) =
        mapCells(t, x, width) { c, _, _ -> c.copy(background = argb) }

    fun vAlign(t: Block.Table, x: R, v: VAlign, width: Float) =
        mapCells(t, x, width) { c, _, _ -> c.copy(verticalAlign = v) }

    fun hAlign(t: Block.Table, x: R, a: Align, width: Float) =
        mapCells(t, x, width) { c, _, _ -> c.copy(blocks = c.blocks.map { b -> if (b is Block.Paragraph) b.copy(style = b.style.copy(align = a)) else b }) }

    fun mapText(t: Block.Table, x: R, width: Float, f: CharStyle.() -> CharStyle) =
        mapCells(t, x, width) { c, _, _ ->
            c.copy(blocks = c.blocks.map { b ->
                if (b !is Block.Paragraph) b else b.copy(inlines = b.inlines.map { inl ->
                    if (inl is Inline.Text) inl.copy(style = f(inl.style)) else inl
                })
            })
        }

    /** 선택한 칸의 내용을 비운다(서식은 첫 문단의 것을 따른다). */
    fun clearText(t: Block.Table, x: R, width: Float) =
        mapCells(t, x, width) { c, _, _ -> emptyLike(c).let { it.copy(colSpan = c.colSpan, rowSpan = c.rowSpan) } }

    /** 칸 글자를 [v]로 바꾼다. 글자만 있는 칸이 아니면(그림·표가 든 칸) 건드리지 않고 null. */
    fun setText(c: TableCell, v: String): TableCell? = if (TableTools.textOnly(c)) TableTools.withText(c, v) else null

    // ── 머리 줄 / 머리 지정 ──

    /** 첫 줄을 머리 줄로 쓸지 정한다(표 속성). */
    fun header(t: Block.Table, on: Boolean): Block.Table =
        t.copy(rows = t.rows.mapIndexed { i, r -> if (i == 0) r.copy(isHeader = on) else r })

    // ── 표 전체 서식 ──

    /** [change]로 바꾼 글자 서식을 [st]에 입힌다. 글꼴이 없으면 기본 글꼴을 쓴다. */
    fun applyFmt(st: CharStyle, change: CharFmt.() -> CharFmt): CharStyle {
        // A missing font falls back to a fixed default font name.
        val f = EDoc.charFmt(st).change()
        return st.copy(sizePt = f.size, bold = f.bold, italic = f.italic, underline = f.underline,
            strike = f.strike, color = f.color, background = f.highlight, fontFamily = f.font ?: "함초롬바탕")
    }

    /**
     * 표 스타일 [s]를 표 전체에 입힌다 — 머리 줄과 줄무늬 배경, 테두리 선, 글자 색과 굵기.
     */
    fun applyStyle(t: Block.Table, s: Style, width: Float): Block.Table {
        val x = whole(t)
        // A style with a header background forces the header on; otherwise the existing row-0 flag
        // is kept.
        val headOn = if (s.head != 0) true else t.rows.firstOrNull()?.isHeader == true
        val ln = Border(0.5f, s.line)
        val out = Border(s.outer, if (s.vertical) s.line else s.line)
        val styled = mapCells(t, x, width) { c, r, col ->
            val head = r == 0 && headOn
            val lastRow = r + c.rowSpan - 1 == x.r1
            val bg = when {
                head -> s.head
                s.band == 0 -> 0
                // Only even rows after row 0 get the band colour, e.g. rows 2 and 4.
                r % 2 == 0 && r > 0 -> s.band
                else -> 0
            }
            // Non-header text is black, but only inline colours equal to -1 are replaced; other
            // colours are kept.
            val tc = if (head) s.headText else 0xFF000000.toInt()
            c.copy(
                background = bg,
                borderTop = if (r == 0) out else ln,
                borderBottom = if (lastRow) out else if (head) Border(maxOf(0.8f, s.outer), s.line) else ln,
                borderLeft = if (!s.vertical) null else if (col == 0) out else ln,
                borderRight = if (!s.vertical) null else if (col + c.colSpan - 1 == x.c1) out else ln,
            ).let { cc ->
                cc.copy(blocks = cc.blocks.map { b ->
                    if (b !is Block.Paragraph) b else b.copy(inlines = b.inlines.map { inl ->
                        if (inl is Inline.Text) inl.copy(style = inl.style.copy(
                            bold = if (head) true else if (r == 0) false else inl.style.bold,
                            color = if (head) tc else (if (inl.style.color == -1) tc else inl.style.color),
                        )) else inl
                    })
                })
            }
        }
        // The header flag is written to row 0 after the cell styling.
        return header(styled, headOn)
    }

    /** 표 스타일 — 머리 줄 배경/머리 글자/줄무늬 배경/선 색. */
    class Style(
        val name: String,
        val head: Int,        // 머리 줄 배경(ARGB, 0=없음)
        val headText: Int,    // 머리 글자 색
        val band: Int,        // 줄무늬 배경
        val line: Int,        // 선 색
        val vertical: Boolean = true, // 세로 선이 있는가(없으면 가로 선만)
        val outer: Float = 0.5f,      // 바깥 테두리 굵기
    )

    val styles = listOf(
        Style("기본", 0, 0xFF000000.toInt(), 0, 0xFF000000.toInt()),
        Style("회색 제목", 0xFFF2F4F7.toInt(), 0xFF1F2328.toInt(), 0, 0xFF9AA0A6.toInt()),
        Style("모아 산호", 0xFFD7262E.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFF1F1.toInt(), 0xFFF2B8BB.toInt()),
        Style("한글 파랑", 0xFF2B63D9.toInt(), 0xFFFFFFFF.toInt(), 0xFFEEF3FD.toInt(), 0xFFB9CBF3.toInt()),
        Style("표 초록", 0xFF14805E.toInt(), 0xFFFFFFFF.toInt(), 0xFFEAF6F1.toInt(), 0xFFA9D9C6.toInt()),
        Style("남색 줄무늬", 0xFF24305E.toInt(), 0xFFFFFFFF.toInt(), 0xFFF1F3F8.toInt(), 0xFFC5CAD9.toInt()),
        Style("발표 주황", 0xFFE8710A.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFF4EA.toInt(), 0xFFF5C9A1.toInt()),
        Style("노랑 메모", 0xFFFFE9A8.toInt(), 0xFF5A4300.toInt(), 0xFFFFF9E6.toInt(), 0xFFE8D9A6.toInt()),
        Style("가로선만", 0, 0xFF1F2328.toInt(), 0, 0xFF5F6368.toInt(), vertical = false, outer = 1.2f),
        Style("가로선 회색 제목", 0xFFF2F4F7.toInt(), 0xFF1F2328.toInt(), 0xFFFAFAFB.toInt(), 0xFFD0D4DA.toInt(), vertical = false, outer = 1.2f),
    )
}
