/*
 * Keeps an editable spreadsheet layer over an optional read-only SheetData base. Text, styles,
 * sizes, merges, filters and hidden rows or columns live in local maps keyed by position, and each
 * read falls back to the base when no local entry exists. Cell text is stored as typed and parsed
 * on every read, with formulas evaluated through Formula and valueAt. Structural edits first call
 * materialize, which copies the base in and drops it, then remap the maps, rewrite references with
 * shiftRefs and move extras with shiftExtras. snapshot and restore copy the whole state as a
 * positional list for undo.
 */
package app.moa.desktop

import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.SheetData
import app.docviewer.api.columnName
import java.text.Collator
import java.util.Locale

/**
 * 편집용 시트 모델. 읽기 전용 base 시트 위에 값·스타일 변경을 덮어 쓴다.
 * 값은 내부 표현(raw) — 값이면 그 텍스트, 수식이면 "=..." — 으로 저장하고 표시값은 그것에서 계산한다.
 * 구조 변경 전에는 materialize로 base를 한 번 동결하고, 그 전에는 base 값을 따른다.
 */
class EditSheet(
    override var name: String,
    private var base: SheetData?,
    minRows: Int = 100,
    minCols: Int = 26,
) : SheetData {
    /**
     * Cell text keyed by key(r, c); while a base exists, an empty string is kept rather than
     * removed, so it hides the base value.
     */
    private val raw = hashMapOf<Long, String>()
    private val styles = hashMapOf<Long, CellStyle>()
    private val widths = hashMapOf<Int, Float>()
    /**
     * Grid size starts at no less than minRows by minCols and grows as edits near the edges, apart
     * from how many cells hold data.
     */
    private var rows = maxOf(base?.rowCount ?: 0, minRows)
    private var cols = maxOf(base?.colCount ?: 0, minCols)
    /**
     * Stays null until materialize or merge creates it; while null, merges come from the base.
     */
    private var ownMerges: MutableList<CellRange>? = null
    /** 셀병합 해제: 먼저 동결한 뒤 이 셀을 포함한 병합을 제거. */
    fun unmerge(r: Int, c: Int): Boolean {
        if (!materialize()) return false
        // Returns false when there is no merge list (no base and nothing merged yet) or when no
        // range contains the cell; every range containing the cell is removed.
        return ownMerges?.removeAll { it.contains(r to c) } ?: false
    }
    /** 이 셀을 포함하는 병합 범위(동결 전이면 base 병합 포함). */
    fun mergeAt(r: Int, c: Int): CellRange? = merges.firstOrNull { it.contains(r to c) }
    private val heights = hashMapOf<Int, Float>()  // 사용자 지정 행 높이
    private val hiddenRows = hashSetOf<Int>()      // 동결 때 base에서 넘겨받은 숨긴 행·열
    private val hiddenCols = hashSetOf<Int>()
    /** 자동필터 헤더 행(null=필터 없음). 데이터는 헤더 다음 행부터 filterEnd 전까지. */
    var filterRow: Int? = null
    /**
     * A row passes only if its display text is in the allowed set for every column listed here, so
     * an empty map filters nothing.
     */
    val filterCols = hashMapOf<Int, Set<String>>()   // 컬럼 → 허용 표시값(없음=필터 없음)
    private var filterEnd = 0    // 필터 범위 끝(배타)
    /**
     * The exclusive end is fixed at the used row count at this moment and later grows only through
     * setRaw.
     */
    fun setFilter(headerRow: Int?) { filterRow = headerRow; filterCols.clear(); filterEnd = usedRows() }
    fun filterRange(): IntRange? = filterRow?.let { (it + 1) until filterEnd }
    /** 필터 범위 안의 고유 표시값: 비어 있지 않은 값 먼저, 숫자순, 그다음 문자열순, 최대 1000개. */
    fun distinct(col: Int): List<String> {
        val range = filterRange() ?: return emptyList()
        // Empty strings sort last, numbers ascend ahead of other text (which gets
        // Double.MAX_VALUE), and ties break by string order; "b", "10", "2", "" becomes "2", "10",
        // "b", "".
        return range.map { displayText(it, col) }.distinct()
            .sortedWith(compareBy({ it.isEmpty() }, { it.toDoubleOrNull() ?: Double.MAX_VALUE }, { it }))
            .take(1000)
    }
    /** 이 행이 자동필터로 숨겨지는지. */
    fun isFiltered(r: Int): Boolean {
        val f = filterRow ?: return false
        // The header row and rows at or past the exclusive end are never hidden.
        if (r <= f || r >= filterEnd || filterCols.isEmpty()) return false
        return filterCols.any { (c, allowed) -> displayText(r, c) !in allowed }
    }

    var freezeRows = 0
    var freezeCols = 0

    override fun isColumnHidden(col: Int) = col in hiddenCols || base?.let { col < it.colCount && it.isColumnHidden(col) } ?: false  // base의 숨김 열 준수
    /**
     * A row is hidden when the autofilter hides it, when it was marked hidden during materialize,
     * or when the base hides it within its bounds.
     */
    override fun isRowHidden(row: Int) = isFiltered(row) || row in hiddenRows || (base?.let { row < it.rowCount && it.isRowHidden(row) } ?: false)  // 자동필터 또는 base 숨김

    override val rowCount: Int get() = rows
    override val colCount: Int get() = cols
    override val merges: List<CellRange> get() = ownMerges ?: base?.merges ?: emptyList()
    override val hidden: Boolean get() = base?.hidden ?: false

    /**
     * Packs the row into the high bits and the column into the low 20, so columns must stay below
     * 1,048,576; key(2, 3) is 2 * 1048576 + 3 = 2097155, and shr 20 with and 0xFFFFF recovers
     * both.
     */
    private fun key(r: Int, c: Int): Long = (r.toLong() shl 20) or c.toLong()

    /** 원시 텍스트(편집 시작용): 값=텍스트, 수식=원식(=포함). */
    fun rawText(r: Int, c: Int): String {
        // Lookup order: local text, then a base formula with "=" put back, then the base value
        // turned back into typed form, then base display text for other kinds inside the base
        // bounds.
        raw[key(r, c)]?.let { return it }
        val b = base
        val f = b?.formula(r, c)
        if (f != null) return "=$f"
        return when (val v = b?.cell(r, c)) {
            is CellValue.Number -> num(v.value)
            is CellValue.Text -> v.value
            is CellValue.Bool -> if (v.value) "TRUE" else "FALSE"
            else -> if (b != null && r < b.rowCount && c < b.colCount) b.displayText(r, c) else ""
        }
    }

    fun setRaw(r: Int, c: Int, v: String) {
        // Removal happens only without a base; with one, an empty string must be stored so the
        // base value does not show through.
        if (v.isEmpty() && base == null) raw.remove(key(r, c)) else raw[key(r, c)] = v
        // 필터 범위 끝 이후에 입력하면 필터 범위를 넓힌다.
        filterRow?.let { if (r >= filterEnd) filterEnd = r + 1 }
        // 가장자리 입력 시 행/열 수 확장.
        if (r >= rows - 5) rows = r + 50
        if (c >= cols - 2) cols = c + 10
    }
    /**
     * An empty string stored to mask a base value also counts as edited.
     */
    fun isEdited(r: Int, c: Int) = key(r, c) in raw

    override fun cell(row: Int, col: Int): CellValue {
        val s = raw[key(row, col)]
        val b = base
        // Cells outside the base bounds, or with no base, read as Empty.
        return if (s == null) (if (b != null && row < b.rowCount && col < b.colCount) b.cell(row, col) else null) ?: CellValue.Empty
        else parse(s, row, col, 0)
    }

    override fun formula(row: Int, col: Int): String? {
        val s = raw[key(row, col)]
        if (s != null && s.startsWith("=")) return s.drop(1)
        // A local non-formula entry hides any formula the base holds for that cell.
        return if (key(row, col) in raw) null else base?.formula(row, col)
    }

    override fun style(row: Int, col: Int): CellStyle {
        val b = base
        return styles[key(row, col)]
            ?: (if (b != null && row < b.rowCount && col < b.colCount) b.style(row, col) else null)
            ?: CellStyle.DEFAULT
    }

    /**
     * The function receives the effective style, including one inherited from the base, so other
     * base attributes carry over.
     */
    fun setStyle(r: Int, c: Int, f: (CellStyle) -> CellStyle) { styles[key(r, c)] = f(style(r, c)) }

    override fun columnWidth(col: Int): Float {
        val b = base
        // Width defaults to 64 when neither a local nor an in-bounds base width exists.
        return widths[col] ?: (if (b != null && col < b.colCount) b.columnWidth(col) else null) ?: 64f
    }

    fun setColumnWidth(c: Int, w: Float) { widths[c] = w }

    /** 행 높이: 사용자 지정, 없으면 base, 그것도 없으면 기본 15. */
    override fun rowHeight(row: Int): Float {
        val b = base
        return heights[row] ?: (if (b != null && row < b.rowCount) b.rowHeight(row) else null) ?: 15f
    }

    /**
     * Heights are clamped to 4..400.
     */
    fun setRowHeight(r: Int, h: Float) { heights[r] = h.coerceIn(4f, 400f) }
    /** 이 행 높이가 사용자 지정인지. */
    fun hasCustomHeight(r: Int): Boolean = r in heights

    /**
     * Branch order decides the type: a leading quote forces text, TRUE/FALSE match in any case,
     * commas are stripped before the number test and a trailing % divides by 100, so "1,234" is
     * 1234.0 and "12%" is 0.12. A Formula.Err keeps its code; any other exception becomes #VALUE!.
     */
    private fun parse(s: String, r: Int, c: Int, depth: Int): CellValue = when {
        s.isEmpty() -> CellValue.Empty
        s.startsWith("=") -> try { toCell(Formula(s.drop(1), this, depth + 1).eval()) }
            catch (e: Formula.Err) { CellValue.Error(e.code) }
            catch (_: Exception) { CellValue.Error("#VALUE!") }
        s.startsWith("'") -> CellValue.Text(s.drop(1))   // 앞 따옴표 = 글자로 둔 값
        s.equals("TRUE", true) -> CellValue.Bool(true)
        s.equals("FALSE", true) -> CellValue.Bool(false)
        s.replace(",", "").toDoubleOrNull() != null -> CellValue.Number(s.replace(",", "").toDouble())
        s.removeSuffix("%").replace(",", "").toDoubleOrNull() != null && s.endsWith("%") ->
            CellValue.Number(s.removeSuffix("%").replace(",", "").toDouble() / 100)
        else -> CellValue.Text(s)
    }

    /**
     * NaN and infinite results become #DIV/0!; a result that is neither Double nor Boolean becomes
     * text through toString.
     */
    private fun toCell(v: Any?): CellValue = when (v) {
        is Double -> if (v.isNaN() || v.isInfinite()) CellValue.Error("#DIV/0!") else CellValue.Number(v)
        is Boolean -> CellValue.Bool(v)
        null -> CellValue.Empty
        else -> CellValue.Text(v.toString())
    }

    internal fun valueAt(r: Int, c: Int, depth: Int): Any? {
        // Ends chains of formulas referring to formulas, cycles included, once the depth passes
        // 60.
        if (depth > 60) throw Formula.Err("#REF!")
        // A local entry is parsed with the current depth; otherwise cell() supplies the base
        // value. Error cells rethrow their code so the error reaches the referring formula.
        val v = raw[key(r, c)]?.let { parse(it, r, c, depth) } ?: cell(r, c)
        return when (v) {
            is CellValue.Number -> v.value
            is CellValue.Text -> v.value
            is CellValue.Bool -> v.value
            is CellValue.Error -> throw Formula.Err(v.code)
            else -> null
        }
    }

    override fun displayText(row: Int, col: Int): String {
        val s = raw[key(row, col)]
        if (s == null) {
            val b = base
            return (if (b != null && row < b.rowCount && col < b.colCount) b.displayText(row, col) else null) ?: ""
        }
        // Numbers use the cell's number format; cells without a local entry use the base's own
        // display text.
        return when (val v = parse(s, row, col, 0)) {
            is CellValue.Number -> fmtNum(v.value, style(row, col).numFmt)
            is CellValue.Text -> v.value
            is CellValue.Bool -> if (v.value) "TRUE" else "FALSE"
            is CellValue.Error -> v.code
            else -> ""
        }
    }

    fun usedRows(): Int {
        var m = base?.rowCount ?: 0
        // Any local entry counts, even an empty string stored to mask a base value.
        raw.keys.maxOfOrNull { (it shr 20).toInt() }?.let { m = maxOf(m, it + 1) }
        return m
    }

    fun usedCols(): Int {
        var m = base?.colCount ?: 0
        raw.keys.maxOfOrNull { (it and 0xFFFFF).toInt() }?.let { m = maxOf(m, it + 1) }
        return m
    }

    /** base 동결: base의 원시 텍스트·스타일·폭·높이·숨김·병합을 복사하고 base를 떼어낸다. 1회. */
    fun materialize(): Boolean {
        val b = base ?: return true
        // Returns false above 400,000 base cells, leaving the base attached; callers then abandon
        // their structural change.
        if (b.rowCount.toLong() * b.colCount > 400_000L) return false // 40만 셀 초과 시 동결하지 않음
        for (r in 0 until b.rowCount) for (c in 0 until b.colCount) {
            val k = key(r, c)
            // 숫자·논리값·식으로 다시 읽힐 글자("007", "TRUE")는 앞 따옴표를 붙여 글자로 남긴다.
            val t = (b.cell(r, c) as? CellValue.Text)?.value?.takeIf {
                it.isNotEmpty() && b.formula(r, c) == null && (it.startsWith("=") || parse(it, r, c, 0) != CellValue.Text(it)) }
            // Local text and styles already present win over base content; empty text and default
            // styles are not copied.
            if (k !in raw) (t?.let { "'$it" } ?: rawText(r, c)).takeIf { it.isNotEmpty() }?.let { raw[k] = it }
            if (k !in styles) b.style(r, c).takeIf { it != CellStyle.DEFAULT }?.let { styles[k] = it }
        }
        for (r in 0 until b.rowCount) {
            // putIfAbsent keeps sizes the user already set; only non-default base heights are
            // copied, while each base column width is.
            b.rowHeight(r).takeIf { it != 15f }?.let { heights.putIfAbsent(r, it) }
            if (b.isRowHidden(r)) hiddenRows += r
        }
        for (c in 0 until b.colCount) {
            widths.putIfAbsent(c, b.columnWidth(c))
            if (b.isColumnHidden(c)) hiddenCols += c
        }
        ownMerges = b.merges.toMutableList()
        // From here reads use only local state, and later calls return true at once.
        base = null
        return true
    }

    // ── 구조 변형: 맵 이전 + 수식 참조 보정 ──
    private fun <V> remap(m: HashMap<Long, V>, f: (Int, Int) -> Pair<Int, Int>?) {
        // Rebuilds from a copy so moved keys cannot collide with entries not yet read; a null from
        // f drops the entry.
        val old = HashMap(m); m.clear()
        for ((k, v) in old) {
            val r = (k shr 20).toInt(); val c = (k and 0xFFFFF).toInt()
            f(r, c)?.let { (nr, nc) -> m[key(nr, nc)] = v }
        }
    }

    /** 행/열 삽입(n>0)·삭제(n<0) 시 수식 참조 보정. 삭제된 단일 참조는 #REF!, 범위 참조는 축소. */
    private fun shiftRefs(rowAt: Int?, colAt: Int?, n: Int) {
        // Groups 1–4 hold the first reference ($, letters, $, digits) and 5–8 the optional range
        // end, so o is 0 or 4; "AB" gives 1*26+2 = 28, stored zero-based as 27.
        fun parse(g: List<String>, o: Int): Pair<Int, Int> {
            var col = 0
            for (ch in g[o + 2].uppercase()) col = col * 26 + (ch - 'A' + 1)
            return (g[o + 4].toInt() - 1) to (col - 1)
        }
        // Keeps the $ markers while writing the shifted position, so absolute references move as
        // well.
        fun fmt(g: List<String>, o: Int, r: Int, c: Int) = "${g[o + 1]}${columnName(c)}${g[o + 3]}${r + 1}"
        // 삭제 구간 안의 위치: 단일 참조는 null, 범위 끝은 구간 앞 칸, 범위 시작은 구간 자리
        fun mv(p: Int, at: Int, isEnd: Boolean?): Int? = when {
            p < at -> p
            n > 0 -> p + n
            p >= at - n -> p + n
            isEnd == null -> null
            isEnd == true -> at - 1
            else -> at
        }
        val one = "(\\$?)([A-Za-z]{1,3})(\\$?)(\\d+)"
        val rx = Regex(one + "(?::" + one + ")?")
        for ((k, v) in raw.entries.toList()) {
            if (v.startsWith("=")) {
                val body = v.drop(1)
                // Only formula text is rewritten; values and quoted text keep their contents.
                raw[k] = "=" + rx.replace(body) { m ->
                    if (body.getOrNull(m.range.last + 1) == '(') return@replace m.value // 뒤에 '('가 오면 함수 이름
                    // 따옴표 안 글자, 낱말의 일부(시트 이름 Sheet1), 다른 시트의 참조(Sheet2!A1)는 그대로 둔다.
                    val pre = body.substring(0, m.range.first)
                    if (pre.count { it == '"' } % 2 == 1 || pre.lastOrNull()?.let { it.isLetterOrDigit() || it == '_' } == true ||
                        body.getOrNull(m.range.last + 1) == '!') return@replace m.value
                    // A reference qualified with this sheet's own name is shifted; one qualified
                    // with another sheet's name stays as written.
                    if (pre.endsWith("!") && SHEET_Q.find(pre)?.groupValues?.get(1)?.trim('\'') != name) return@replace m.value
                    val g = m.groupValues
                    val (r1, c1) = parse(g, 0)
                    if (g[6].isEmpty()) { // 단일셀
                        val r = if (rowAt != null) mv(r1, rowAt, null) else r1
                        val c = if (colAt != null) mv(c1, colAt, null) else c1
                        // A single reference into the deleted span becomes #REF!.
                        if (r != null && c != null) fmt(g, 0, r, c) else "#REF!"
                    } else { // 범위
                        val (r2, c2) = parse(g, 4)
                        // With a non-null isEnd, mv returns at - 1 or at inside the span, never
                        // null; a range wholly inside the deleted span ends before it starts and
                        // becomes #REF!.
                        val nr1 = if (rowAt != null) mv(r1, rowAt, false)!! else r1
                        val nr2 = if (rowAt != null) mv(r2, rowAt, true)!! else r2
                        val nc1 = if (colAt != null) mv(c1, colAt, false)!! else c1
                        val nc2 = if (colAt != null) mv(c2, colAt, true)!! else c2
                        if (nr2 >= nr1 && nc2 >= nc1) fmt(g, 0, nr1, nc1) + ":" + fmt(g, 4, nr2, nc2) else "#REF!"
                    }
                }
            }
        }
    }

    /** 병합·자동필터·차트·숨긴 행/열을 행·열 삽입(n>0)·삭제(n<0)에 맞춰 옮기고, 지워진 것은 줄이거나 버린다. */
    private fun shiftExtras(rowAt: Int?, colAt: Int?, n: Int) {
        // Positions before at stay, insertions add n, positions past a deleted span move back, and
        // positions inside it give null; a null at leaves the position as it is.
        fun mv(p: Int, at: Int?): Int? = if (at == null || p < at) p else if (n > 0 || p >= at - n) p + n else null
        // Range ends inside a deleted span clamp to the position before it and starts clamp to at,
        // so merges and charts shrink and are dropped once empty.
        fun mvEnd(p: Int, at: Int?, isEnd: Boolean): Int = mv(p, at) ?: if (isEnd) at!! - 1 else at!!
        ownMerges = ownMerges?.mapNotNull {
            CellRange(mvEnd(it.r1, rowAt, false), mvEnd(it.c1, colAt, false), mvEnd(it.r2, rowAt, true), mvEnd(it.c2, colAt, true))
                .takeIf { m -> m.r1 <= m.r2 && m.c1 <= m.c2 }
        }?.toMutableList()
        // The exclusive end is moved as an inclusive last row and then incremented; deleting the
        // header row makes filterRow null, turning the filter off.
        filterRow?.let { h -> filterEnd = mvEnd(filterEnd - 1, rowAt, true) + 1; filterRow = mv(h, rowAt) }
        HashMap(filterCols).let { old -> filterCols.clear(); for ((c, v) in old) mv(c, colAt)?.let { filterCols[it] = v } }
        // Charts are adjusted in place and removed once their range is empty; deleted series
        // columns are dropped.
        charts.removeAll { ch ->
            ch.r1 = mvEnd(ch.r1, rowAt, false); ch.r2 = mvEnd(ch.r2, rowAt, true)
            ch.c1 = mvEnd(ch.c1, colAt, false); ch.c2 = mvEnd(ch.c2, colAt, true)
            ch.cols = ch.cols?.mapNotNull { mv(it, colAt) }
            ch.r1 > ch.r2 || ch.c1 > ch.c2
        }
        for ((set, at) in listOf(hiddenRows to rowAt, hiddenCols to colAt)) {
            val old = set.toList(); set.clear(); old.mapNotNullTo(set) { mv(it, at) }
        }
    }

    fun insertRows(at: Int, n: Int): Boolean {
        // Nothing changes when materialize fails; the same holds for each structural operation
        // below.
        if (!materialize()) return false
        remap(raw) { r, c -> if (r >= at) r + n to c else r to c }
        remap(styles) { r, c -> if (r >= at) r + n to c else r to c }
        // Heights move with their rows; widths are untouched by row operations.
        val hh = HashMap(heights); heights.clear(); for ((r, v) in hh) heights[if (r >= at) r + n else r] = v
        shiftRefs(at, null, n)
        shiftExtras(at, null, n)
        rows += n; return true
    }

    fun deleteRows(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        // Entries in rows at until at + n are dropped and later rows move up by n.
        remap(raw) { r, c -> if (r < at) r to c else if (r < at + n) null else (r - n) to c }
        remap(styles) { r, c -> if (r < at) r to c else if (r < at + n) null else (r - n) to c }
        val hh = HashMap(heights); heights.clear(); for ((r, v) in hh) if (r < at) heights[r] = v else if (r >= at + n) heights[r - n] = v
        shiftRefs(at, null, -n)
        shiftExtras(at, null, -n)
        // The grid keeps at least one row.
        rows = maxOf(rows - n, 1); return true
    }

    fun insertCols(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        remap(raw) { r, c -> if (c >= at) r to c + n else r to c }
        remap(styles) { r, c -> if (c >= at) r to c + n else r to c }
        val w = HashMap(widths); widths.clear(); for ((c, v) in w) widths[if (c >= at) c + n else c] = v
        shiftRefs(null, at, n)
        shiftExtras(null, at, n)
        cols += n; return true
    }

    fun deleteCols(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        remap(raw) { r, c -> if (c < at) r to c else if (c < at + n) null else r to (c - n) }
        remap(styles) { r, c -> if (c < at) r to c else if (c < at + n) null else r to (c - n) }
        // Widths of deleted columns are dropped and later ones move left; the grid keeps at least
        // one column.
        val w = HashMap(widths); widths.clear(); for ((c, v) in w) if (c < at) widths[c] = v else if (c >= at + n) widths[c - n] = v
        shiftRefs(null, at, -n)
        shiftExtras(null, at, -n)
        cols = maxOf(cols - n, 1); return true
    }

    /** 행 정렬: [col] 값 기준. 빈 셀은 항상 맨 뒤, 숫자가 문자보다 앞. */
    fun sortRows(r1: Int, r2: Int, col: Int, desc: Boolean, header: Boolean): Boolean {
        if (!materialize()) return false
        // With header true the first row stays put; a span of one row or less needs no sorting.
        val from = if (header) r1 + 1 else r1
        if (r2 <= from) return true
        val nc = cols
        val coll = Collator.getInstance(Locale.KOREAN)
        // Each row carries its local text and style for every column up to cols, paired with the
        // evaluated value of the key column.
        val rowsData = (from..r2).map { r -> (0 until nc).map { c -> raw[key(r, c)] to styles[key(r, c)] } to cell(r, col) }
        val cmp = Comparator<Pair<List<Pair<String?, CellStyle?>>, CellValue>> { a, b ->
            val x = a.second
            val y = b.second
            // Empty keys go last and numbers precede other values whatever desc is; only the order
            // within numbers and within text flips. Text and booleans compare by Korean collation
            // of displayOf, and errors compare as "".
            when {
                // 비어있음은 항상 맨 아래(오름/내림 공통). 두 셀 다 비면 동점 → 원래 순서(stable).
                x is CellValue.Empty && y is CellValue.Empty -> 0
                x is CellValue.Empty -> 1
                y is CellValue.Empty -> -1
                x is CellValue.Number && y is CellValue.Number ->
                    (if (desc) -1 else 1) * x.value.compareTo(y.value)
                x is CellValue.Number -> -1
                y is CellValue.Number -> 1
                else -> (if (desc) -1 else 1) * coll.compare(displayOf(x), displayOf(y))
            }
        }
        // sortedWith is stable, so rows with equal keys keep their order; text is written back as
        // stored, formula text included.
        rowsData.sortedWith(cmp).forEachIndexed { i, (cells, _) ->
            val r = from + i
            for (c in 0 until nc) {
                val (v, st) = cells[c]
                if (v == null) raw.remove(key(r, c)) else raw[key(r, c)] = v
                if (st == null) styles.remove(key(r, c)) else styles[key(r, c)] = st
            }
        }
        return true
    }

    private fun displayOf(v: CellValue): String = when (v) {
        is CellValue.Text -> v.value
        is CellValue.Bool -> v.value.toString()
        else -> ""
    }

    /** 셀 범위 이동: [dr,dc]만큼 값과 스타일을 옮기고 원래 자리는 비운다. */
    fun moveRange(r1: Int, c1: Int, r2: Int, c2: Int, dr: Int, dc: Int): Boolean {
        if (!materialize()) return false
        // Every source cell is removed before any target is written, so an overlapping move such
        // as shifting A1:A3 down one row reads each value before it is overwritten.
        val vals = HashMap<Long, String?>()
        val sts = HashMap<Long, CellStyle?>()
        for (r in r1..r2) for (c in c1..c2) {
            val k = key(r, c)
            vals[k] = raw.remove(k)
            sts[k] = styles.remove(k)
        }
        for (r in r1..r2) for (c in c1..c2) {
            val k = key(r, c)
            val t = key(r + dr, c + dc)
            val v = vals[k]
            // A null source clears the target, so the target area ends up an exact copy of the
            // source area.
            if (v == null) raw.remove(t) else raw[t] = v
            val st = sts[k]
            if (st == null) styles.remove(t) else styles[t] = st
        }
        // Grows the grid as setRaw does when the moved block nears the edge.
        if (r2 + dr >= rows - 5) rows = r2 + dr + 50
        if (c2 + dc >= cols - 2) cols = c2 + dc + 10
        return true
    }

    // ── 병합 ─────────────────────────────────────────────────────
    // 먼저 동결한 뒤 ownMerges에 추가한다.
    fun merge(r1: Int, c1: Int, r2: Int, c2: Int): Boolean {
        if (!materialize()) return false
        // After materialize ownMerges is null only when no base existed, so a new list is created
        // then.
        val m = ownMerges ?: mutableListOf<CellRange>().also { ownMerges = it }
        // A merge overlapping the new range in both rows and columns is removed.
        m.removeAll { it.r1 <= r2 && it.r2 >= r1 && it.c1 <= c2 && it.c2 >= c1 }  // 겹치는 기존 병합 제거
        // Only text is cleared; styles of the covered cells remain.
        for (r in r1..r2) for (c in c1..c2) if (r != r1 || c != c1) raw.remove(key(r, c))  // 좌상단 제외 내용 삭제
        m.add(CellRange(r1, c1, r2, c2))
        return true
    }

    // 복원용 스냅샷: raw/styles/widths/merges/base/rows/cols/heights/charts/필터/숨김 복사.
    fun snapshot(): Any = listOf(HashMap(raw), HashMap(styles), HashMap(widths), ownMerges?.toMutableList(), base, rows, cols, HashMap(heights), charts.map { it.copy() },
        filterRow, filterEnd, HashMap(filterCols), HashSet(hiddenRows), HashSet(hiddenCols))
    /**
     * restore reads the list from snapshot by position, so both must keep the same 14-entry order;
     * maps and sets are copied and charts copied again, so one snapshot can be restored more than
     * once, while name and freeze counts are left as they are.
     */
    @Suppress("UNCHECKED_CAST")
    fun restore(s: Any) {
        val l = s as List<Any?>
        raw.clear(); raw.putAll(l[0] as Map<Long, String>)
        styles.clear(); styles.putAll(l[1] as Map<Long, CellStyle>)
        widths.clear(); widths.putAll(l[2] as Map<Int, Float>)
        ownMerges = (l[3] as MutableList<CellRange>?)?.toMutableList()
        // Restoring a snapshot taken before materialize reattaches the base, so reads fall back to
        // it again.
        base = l[4] as SheetData?
        rows = l[5] as Int; cols = l[6] as Int
        heights.clear(); heights.putAll(l[7] as Map<Int, Float>)
        charts.clear(); charts.addAll((l[8] as List<SheetChart>).map { it.copy() })
        filterRow = l[9] as Int?; filterEnd = l[10] as Int
        filterCols.clear(); filterCols.putAll(l[11] as Map<Int, Set<String>>)
        hiddenRows.clear(); hiddenRows.addAll(l[12] as Set<Int>)
        hiddenCols.clear(); hiddenCols.addAll(l[13] as Set<Int>)
    }

    // 차트 목록.
    val charts = arrayListOf<SheetChart>()

    companion object {
        // 참조 앞의 시트 한정자 — 'My Sheet'! 또는 Sheet2!
        private val SHEET_Q = Regex("""('[^']*'|[^\s(),;:+\-*/&=<>^"]+)!$""")
        // Whole numbers under 1e15 print without ".0", so 3.0 gives "3"; others use
        // Double.toString, so 2.5 gives "2.5".
        fun num(d: Double): String =
            if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()

        /**
         * numFmt 반영 표시: 퍼센트(`…%`)·천단위(`#,##0…`) 서식의 소수 자릿수만 해석한다.
         * 그 밖에는 정수면 정수로, 아니면 유효숫자 10자리로 표시한다.
         */
        fun fmtNum(d: Double, fmt: String): String {
            if (fmt.contains("%")) {
                // The decimal count is the run of zeros after the first '.', so "0.00%" shows
                // 0.1234 as "12.34%".
                val dp = fmt.substringAfter('.', "").takeWhile { it == '0' }.length
                return "%.${dp}f%%".format(d * 100)
            }
            if (fmt.contains("#,##0")) {
                // "#,##0.0" shows 1234.56 as "1,234.6".
                val dp = fmt.substringAfter('.', "").takeWhile { it == '0' }.length
                return "%,.${dp}f".format(d)
            }
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return d.toLong().toString()
            // Ten significant digits, then trailing zeros and a bare point are trimmed unless
            // exponent form is used; 0.1 + 0.2 gives "0.3000000000" and then "0.3".
            return "%.10g".format(d).let {
                if ('.' in it && 'e' !in it) it.trimEnd('0').trimEnd('.') else it
            }
        }
        fun ref(s: String): Pair<Int, Int>? {
            // Accepts only a whole single reference with optional $ markers; "$B$3" gives row 2,
            // column 1, and anything else gives null.
            val m = Regex("^\\$?([A-Za-z]{1,3})\\$?(\\d+)$").find(s) ?: return null
            val col = m.groupValues[1].uppercase().fold(0) { a, ch -> a * 26 + (ch - 'A' + 1) } - 1
            return m.groupValues[2].toInt() - 1 to col
        }
    }
}
