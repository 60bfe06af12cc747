package app.moa.desktop

/** 레이아웃 결과: 페이지·줄·개체 상자 목록 */
internal class DocLayout(val pages: MutableList<PageBox>, val lines: MutableList<LineBox>, val objs: MutableList<ObjBox>) {
    /**
     * Grouped once at construction, so later changes to lines are not reflected.
     */
    private val byBlock: Map<Int, List<LineBox>> = lines.groupBy { l: LineBox -> l.block }

    fun linesOf(block: Int): List<LineBox> =
        byBlock[block] ?: emptyList()

    /** 위치에 대응하는 줄 (없으면 블록의 마지막 줄) */
    fun lineFor(p: Pos): LineBox? {
        val ls = linesOf(p.block)
        for (l: LineBox in ls) {
            // A line covers offsets from start up to but not including end. The last line of a
            // paragraph also takes offsets at or past its end.
            if (p.offset >= l.start && (p.offset < l.end || l.lastInPara)) return l
        }
        // Null only when the block has no lines.
        return ls.ifEmpty { null }?.last()
    }
}
