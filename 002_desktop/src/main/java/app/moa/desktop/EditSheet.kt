/*
 * Keeps an editable layer over an optional read-only SheetData: cell text, styles, sizes and sheet
 * extras sit in maps, and each reader checks the overlay first, then the base inside its bounds,
 * then a default. Entries that start with "=" are evaluated through Formula after workbook names
 * are expanded, and formulas read other cells back through valueAt, which limits the depth.
 * Structural edits call materialize first, which copies the base into the overlay and drops it.
 * They then shift cell keys, formula references and the range-based extras together. snapshot and
 * restore save and reload the same state list, entry by entry, and the companion formats numbers
 * and serial dates for displayText.
 */
package app.moa.desktop

import app.docviewer.api.CellRange
import app.docviewer.api.CellStyle
import app.docviewer.api.CellValue
import app.docviewer.api.SheetData
import app.docviewer.api.columnName
import java.text.Collator
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * 읽기 전용 시트 데이터 위에 붙는 편집 오버레이. 셀 원문(값 또는 `=식`)을 덮어
 * [Formula] 로 평가하고, 셀 서식과 열 너비·행 높이도 덮어쓴다.
 */
class EditSheet(
    override var name: String,
    private var base: SheetData?,
    minRows: Int = 100,
    minCols: Int = 26,
) : SheetData {
    /**
     * Packs a cell into one Long: the row sits above bit 20 and the column in the low 20 bits.
     * usedCols, remap and shiftRefs unpack it with shr 20 and and 0xFFFFF, so columns must stay
     * below 1,048,576. Example: key(2, 1) = 2 × 1,048,576 + 1 = 2,097,153.
     */
    private fun key(r: Int, c: Int) = (r.toLong() shl 20) or c.toLong()
    private val raw = HashMap<Long, String>()           // 입력 원문(값 또는 =식)
    private val styles = HashMap<Long, CellStyle>()
    private val widths = HashMap<Int, Float>()
    /**
     * The grid starts at the base size or the given minimum, whichever is larger. setRaw and
     * moveRange grow it ahead of the edit rather than to the exact last cell.
     */
    private var rows = max(base?.rowCount ?: 0, minRows)
    private var cols = max(base?.colCount ?: 0, minCols)
    /** null = 고유 병합 없음 → 베이스의 병합을 그대로 따른다. */
    private var ownMerges: MutableList<CellRange>? = null
    private var gridSet: Boolean? = null                // null = 베이스 값 따름
    /**
     * A row without an entry here takes the base height inside the base bounds, otherwise 15.
     */
    private val heights = HashMap<Int, Float>()
    /** 구체화 때 베이스에서 넘겨받은 숨긴 행·열. */
    private val hiddenRows = HashSet<Int>()
    /**
     * Both sets are filled only by materialize and are shifted with inserted or deleted rows and
     * columns in shiftExtras.
     */
    private val hiddenCols = HashSet<Int>()
    /** 자동 필터 — 헤더 행 번호. null = 꺼짐. */
    var filterRow: Int? = null
    /** 열별 허용 값 집합 — 라이브 필터 상태. */
    val filterCols = HashMap<Int, Set<String>>()
    /**
     * One past the last data row under the filter header. It is set from usedRows when the filter
     * is switched on, widened by setRaw below it and moved by shiftExtras.
     */
    private var filterEnd = 0
    // 창 고정 — 행/열 개수 (첫 행·첫 열부터).
    var freezeRows = 0
    var freezeCols = 0
    /** 내장 차트. */
    val charts = ArrayList<SheetChart>()
    /** 조건부 서식 규칙. */
    val conds = ArrayList<CondRule>()
    /** 인쇄 영역 — null = 전체 시트. */
    var printArea: CellRange? = null
    /** 데이터 입력 규칙 — 영역(r1,c1,r2,c2) + 종류(list/whole/decimal/length) + 파라미터. */
    val valids = ArrayList<Valid>()
    /** 행 그룹 개요. */
    val groups = ArrayList<RowGroup>()
    /** 인쇄 머리글/바닥글. */
    var header = ""
    var footer = ""
    /** 시트 보호. */
    var protect = false
    /** 통합 문서 수식 이름 (Name → 참조식). */
    var book = Book()
    /** 셀 메모. */
    val notes = HashMap<Pair<Int, Int>, String>()
    /** 하이퍼링크 — 셀 → URL. */
    val links = HashMap<Pair<Int, Int>, String>()
    /** 인쇄 페이지 — 가로 방향 켜짐. */
    var landscape = false
    /** 인쇄 여백. */
    var margins = doubleArrayOf(0.7, 0.7, 0.75, 0.75)
    /** 인쇄 반복 머리행. */
    var repeatRows: IntRange? = null
    /** 한 페이지 폭 맞춤. */
    var fitWidth = true

    override val rowCount get() = rows
    override val colCount get() = cols
    /**
     * Once ownMerges exists, even as an empty list, the base merges are no longer consulted.
     */
    override val merges get() = ownMerges ?: base?.merges ?: emptyList()
    // 시트 숨김은 베이스를 따른다.
    override val hidden: Boolean get() = base?.hidden ?: false
    /**
     * Setting stores an override in gridSet. Reading returns the override, then the base value,
     * then true.
     */
    override var showGridLines: Boolean
        get() = gridSet ?: base?.showGridLines ?: true
        set(v) { gridSet = v }

    /** 셀 입력 원문 — 미편집이면 베이스의 식/값을 사람이 읽기 쉬운 형태로. */
    fun rawText(r: Int, c: Int): String {
        // Overlay text wins, including an empty string stored to hide a base value.
        raw[key(r, c)]?.let { return it }
        val b = base ?: return ""
        // Base formulas come back with the leading "=", so the text goes through setRaw and parse
        // unchanged.
        b.formula(r, c)?.let { return "=$it" }
        // Numbers go through num, so 3.0 shows as "3". Any other kind of cell falls back to the
        // base display text, but only inside the base bounds.
        return when (val v = b.cell(r, c)) {
            is CellValue.Number -> num(v.value)
            is CellValue.Text -> v.value
            is CellValue.Bool -> if (v.value) "TRUE" else "FALSE"
            else -> if (r < b.rowCount && c < b.colCount) b.displayText(r, c) else ""
        }
    }

    fun setRaw(r: Int, c: Int, v: String) {
        // With no base, an empty input just deletes the entry. With a base it is stored as "", so
        // cell and displayText stop falling back to the base value.
        if (v.isEmpty() && base == null) raw.remove(key(r, c)) else raw[key(r, c)] = v
        // 필터 범위 아래에 값을 넣으면 범위를 넓힌다.
        filterRow?.let { if (r >= filterEnd) filterEnd = r + 1 }
        // Growth keeps a margin past the edited cell: with 100 rows, writing row 96 sets rows to
        // 146. Columns grow the same way with a margin of 2 and a step of 10.
        if (r >= rows - 5) rows = r + 50
        if (c >= cols - 2) cols = c + 10
    }

    /** 이 셀이 직접 입력으로 편집됐는가 (베이스 값 폴백 제외). */
    fun isEdited(r: Int, c: Int) = raw.containsKey(key(r, c))

    override fun cell(row: Int, col: Int): CellValue {
        // A missing overlay entry falls back to the base only inside its row and column counts;
        // outside them the cell is Empty.
        val s = raw[key(row, col)]
            ?: return (if (base != null && row < base!!.rowCount && col < base!!.colCount)
                base!!.cell(row, col) else null) ?: CellValue.Empty
        // Overlay text is parsed again on every read at depth 0. Nothing is cached, so formulas
        // are evaluated each time a cell is asked for.
        return parse(s, row, col, 0)
    }

    override fun formula(row: Int, col: Int): String? {
        val s = raw[key(row, col)]
        // Only overlay text that starts with "=" counts as a formula, and it is returned without
        // the sign. Any overlay value hides a base formula under it.
        if (s != null) return if (s.startsWith("=")) s.drop(1) else null
        if (raw.containsKey(key(row, col))) return null
        return base?.formula(row, col)
    }

    /**
     * The lookup order is overlay style, then base style inside the base bounds, then
     * CellStyle.DEFAULT.
     */
    override fun style(row: Int, col: Int): CellStyle = styles[key(row, col)]
        ?: (if (base != null && row < base!!.rowCount && col < base!!.colCount)
            base!!.style(row, col) else null) ?: CellStyle.DEFAULT

    fun setStyle(r: Int, c: Int, f: (CellStyle) -> CellStyle) {
        // The transform receives the effective style, base fallback included, so changing one
        // attribute keeps the rest of an inherited style.
        styles[key(r, c)] = f(style(r, c))
    }

    /**
     * A column with no override that lies outside the base gets width 64, just as rows default to
     * height 15.
     */
    override fun columnWidth(col: Int): Float =
        widths[col] ?: (if (base != null && col < base!!.colCount) base!!.columnWidth(col) else 64f)

    fun setColumnWidth(c: Int, w: Float) {
        widths[c] = w
    }

    override fun rowHeight(row: Int): Float =
        heights[row] ?: (if (base != null && row < base!!.rowCount) base!!.rowHeight(row) else 15f)

    fun setRowHeight(r: Int, h: Float) {
        // Heights are clamped to 4..400, so 2 is stored as 4 and 500 as 400.
        heights[r] = h.coerceIn(4f, 400f)
    }

    /** 이 행의 높이가 오버레이에 지정돼 있는가. */
    fun hasCustomHeight(r: Int) = heights.containsKey(r)

    /** 자동 필터 — [headerRow] 를 머리행으로 켠다, null 이면 해제. */
    fun setFilter(headerRow: Int?) {
        filterRow = headerRow
        filterCols.clear()
        // Turning the filter on or off always clears the column selections. The data range then
        // runs down to the last used row.
        filterEnd = usedRows()
    }

    /** 필터 대상 데이터 행 범위. */
    fun filterRange(): IntRange? {
        val h = filterRow ?: return null
        // The header row itself is left out. When filterEnd is not past the header, the range is
        // empty.
        return (h + 1) until filterEnd
    }

    /** 열의 고유 값 목록 — 드롭다운용 (숫자→문자 오름차순). */
    fun distinct(col: Int): List<String> {
        val r = filterRange() ?: return emptyList()
        // Values come from displayText, so number formats matter. Empty text sorts last, then
        // numbers by value come before other text, then plain string order. For "b", "10", "2", ""
        // the result is "2", "10", "b", "". At most 1000 values are returned.
        return r.map { displayText(it, col) }.distinct()
            .sortedWith(compareBy({ it.isEmpty() }, { it.toDoubleOrNull() ?: Double.MAX_VALUE }, { it }))
            .take(1000)
    }

    /** 라이브 필터에 걸려 숨겨진 행인가. */
    fun isFiltered(r: Int): Boolean {
        val h = filterRow ?: return false
        // The header, rows outside the filter range, and a filter with no column selections never
        // hide anything.
        if (r <= h || r >= filterEnd || filterCols.isEmpty()) return false
        // A row is hidden as soon as any filtered column shows text outside its allowed set, so
        // the column selections combine with AND.
        return filterCols.any { (c, allowed) -> displayText(r, c) !in allowed }
    }

    /** 셀에 걸린 데이터 입력 규칙 (여러 개면 나중 것). */
    fun validFor(r: Int, c: Int): Valid? =
        valids.lastOrNull { r in it.r1..it.r2 && c in it.c1..it.c2 }

    /** 입력 [v] 가 셀의 규칙을 어기면 한국어 오류(사용자 메시지 우선), 통과면 null. 수식은 통과. */
    fun validate(r: Int, c: Int, v: String): String? {
        // When several rules cover the cell, the one added last applies.
        val k = validFor(r, c) ?: return null
        // Empty input and formulas are accepted whatever the rule says.
        if (v.isEmpty() || v.startsWith("=")) return null
        // A bound that is not a number, including an empty a or b, leaves that side open.
        val lo = k.a.toDoubleOrNull()
        val hi = k.b.toDoubleOrNull()
        // list matches whole trimmed items and is case sensitive. whole and decimal strip commas
        // first, so "1,200" passes whole with range 1..2000, while "1.5" fails whole because 1.5 %
        // 1.0 is not 0. length counts the untrimmed characters, and an unknown kind passes.
        val ok = when (k.kind) {
            "list" -> k.a.split(",").map { it.trim() }.contains(v.trim())
            "whole" -> v.replace(",", "").toDoubleOrNull()
                ?.let { it % 1.0 == 0.0 && (lo == null || it >= lo) && (hi == null || it <= hi) } ?: false
            "decimal" -> v.replace(",", "").toDoubleOrNull()
                ?.let { (lo == null || it >= lo) && (hi == null || it <= hi) } ?: false
            "length" -> v.length.let { (lo == null || it >= lo) && (hi == null || it <= hi) }
            else -> true
        }
        // A non-blank rule message replaces the default text. The default for length is the else
        // branch, which unknown kinds never reach because they pass.
        return if (ok) null else k.msg.ifBlank {
            when (k.kind) {
                "list" -> "목록에 있는 값만 넣을 수 있어요: ${k.a}"
                "whole" -> "${k.a}~${k.b} 사이의 정수만 넣을 수 있어요"
                "decimal" -> "${k.a}~${k.b} 사이의 숫자만 넣을 수 있어요"
                else -> "글자 수는 ${k.a}~${k.b}자여야 해요"
            }
        }
    }

    /** 접힌 그룹 안에 있는 행인가. */
    fun isCollapsed(r: Int): Boolean = groups.any { it.collapsed && r in it.r1..it.r2 }

    /** 수식 이름을 참조식으로 제자리 치환 (eval 전에 본문만 푼다). 현재 시트 이름만 참조처로
     * 인식하고, 다른 시트를 가리키는 이름은 #REF! 로 둔다. 따옴표 안, 함수 이름,
     * 시트 한정자는 건드리지 않는다. */
    private fun expandNames(f: String): String {
        // Without defined names, the formula is returned untouched and the scan is skipped.
        if (book.names.isEmpty()) return f
        val sb = StringBuilder()
        var i = 0
        // q tracks whether the scan is inside a string literal. Each double quote toggles it and
        // is copied as is.
        var q = false
        while (i < f.length) {
            val ch = f[i]
            if (ch == '"') { q = !q; sb.append(ch); i++; continue }
            // A word starts only at a letter or underscore that does not follow a letter, digit,
            // $, _ or dot. So the B in $B1 is never looked up on its own, and the tail of a longer
            // word is never split off.
            if (!q && (ch.isLetter() || ch == '_') &&
                (i == 0 || !(f[i - 1].isLetterOrDigit() || f[i - 1] == '$' || f[i - 1] == '_' || f[i - 1] == '.'))
            ) {
                var j = i
                // Words may contain dots, so a dotted name is taken as one piece.
                while (j < f.length && (f[j].isLetterOrDigit() || f[j] == '_' || f[j] == '.')) j++
                val w = f.substring(i, j)
                val isFn = f.getOrNull(j) == '('
                // A word followed by "(" is a function and one followed by "!" is a sheet
                // qualifier; neither is looked up. Otherwise the first name that matches
                // case-insensitively, in insertion order, supplies the reference text.
                val ref = if (isFn || f.getOrNull(j) == '!') null
                    else book.names.entries.firstOrNull { it.key.equals(w, true) }?.value
                if (ref != null) {
                    // The part before "!" is unquoted and compared with this sheet's name. On
                    // sheet Data, 'Data'!$A$1 becomes $A$1; a reference without "!" is used whole;
                    // a reference to another sheet becomes #REF!.
                    val sn = ref.substringBefore('!', "").trim('\'')
                    sb.append(if (sn.isEmpty() || sn == name) ref.substringAfter('!') else "#REF!")
                } else sb.append(w)
                i = j
                continue
            }
            sb.append(ch); i++
        }
        return sb.toString()
    }

    /** 셀에 적용할 조건부 서식 (fill/font) — 첫 적중 규칙. */
    fun condStyle(r: Int, c: Int): Pair<Int, Int>? {
        // Rules are checked in list order. The first rule that covers the cell and hits decides
        // both colours, and later matches are ignored.
        for (k in conds) {
            if (r !in k.r1..k.r2 || c !in k.c1..k.c2) continue
            // dup counts cells in the whole rule range with the same display text, the cell itself
            // included, and hits when that count is above 1. dup and top10 rescan the range for
            // every cell asked about.
            val t = displayText(r, c)
            // v is set only for numeric cells. Text comparisons use the displayed text t.
            val v = (cell(r, c) as? CellValue.Number)?.value
            val a = k.v1.toDoubleOrNull()
            val b = k.v2.toDoubleOrNull()
            // eq and ne compare numbers when both the cell and v1 are numeric; otherwise they
            // compare the display text with v1 exactly. gt through between never hit text cells.
            // between accepts v1 and v2 in either order and includes both ends.
            val hit = when (k.op) {
                "eq" -> if (v != null && a != null) v == a else t == k.v1
                "ne" -> if (v != null && a != null) v != a else t != k.v1
                "gt" -> v != null && a != null && v > a
                "ge" -> v != null && a != null && v >= a
                "lt" -> v != null && a != null && v < a
                "le" -> v != null && a != null && v <= a
                "between" -> v != null && a != null && b != null && v >= min(a, b) && v <= max(a, b)
                "text" -> k.v1.isNotEmpty() && t.contains(k.v1, ignoreCase = true)
                "dup" -> t.isNotEmpty() && (k.r1..k.r2).sumOf { rr ->
                    (k.c1..k.c2).count { cc -> displayText(rr, cc) == t }
                } > 1
                "top10" -> {
                    // top10 reads n from v1, defaulting to 10, and hits when the value is at least
                    // the nth largest number in the range. For 5, 9, 3, 7 and n = 2 the threshold
                    // is 7, so 9 and 7 hit. If n exceeds the count, the smallest value becomes the
                    // threshold and every number hits.
                    if (v == null) false else {
                        val n = (a ?: 10.0).toInt()
                        val all = (k.r1..k.r2).flatMap { rr -> (k.c1..k.c2).mapNotNull { cc ->
                            (cell(rr, cc) as? CellValue.Number)?.value } }.sortedDescending()
                        all.isNotEmpty() && v >= all[minOf(n, all.size) - 1]
                    }
                }
                else -> false
            }
            // The pair is (fill, font), taken straight from the rule.
            if (hit) return k.fill to k.font
        }
        return null
    }

    /**
     * A column is hidden if materialize recorded it, or if the base reports it hidden inside the
     * base bounds.
     */
    override fun isColumnHidden(col: Int): Boolean = col in hiddenCols || base?.let { it.colCount > col && it.isColumnHidden(col) } ?: false
    /**
     * A row hides for any of four reasons: the live filter, a collapsed group, a hidden row taken
     * over by materialize, or the base marking it hidden.
     */
    override fun isRowHidden(row: Int): Boolean =
        isFiltered(row) || isCollapsed(row) || row in hiddenRows || (base?.let { it.rowCount > row && it.isRowHidden(row) } ?: false)

    override fun displayText(row: Int, col: Int): String {
        // A cell with no overlay text shows the base display text inside the base bounds, and
        // nothing outside them.
        val s = raw[key(row, col)]
            ?: return (if (base != null && row < base!!.rowCount && col < base!!.colCount)
                base!!.displayText(row, col) else "")
        val v = parse(s, row, col, 0)
        return when (v) {
            is CellValue.Number -> {
                // A number is formatted with the cell's number format. A General cell holding a
                // date formula such as =TODAY() shows as yyyy-mm-dd instead, while =TODAY()-NOW()
                // stays a plain number.
                val f = style(row, col).numFmt
                // 날짜 계산식 셀은 날짜로 본다 (서식이 General 인 경우만).
                val f2 = if (f == "General" && isDateFormula(s)) "yyyy-mm-dd" else f
                fmtNum(v.value, f2)
            }
            is CellValue.Text -> v.value
            is CellValue.Bool -> if (v.value) "TRUE" else "FALSE"
            is CellValue.Error -> v.code
            else -> ""
        }
    }

    /** 내용이 있는 행 수 (마지막 행 + 1). */
    fun usedRows(): Int = max(base?.rowCount ?: 0, (raw.keys.maxOfOrNull { (it shr 20).toInt() } ?: -1) + 1)
    /**
     * Both counts take the larger of the base size and one past the highest overlay key, decoded
     * from the packed key. An empty overlay gives -1 + 1 = 0.
     */
    fun usedCols(): Int = max(base?.colCount ?: 0, (raw.keys.maxOfOrNull { (it and 0xFFFFF).toInt() } ?: -1) + 1)

    /**
     * 베이스 시트를 오버레이로 흡수 — 이후 셀 쓰기는 오버레이에만 들어간다.
     * 행/열/병합 같은 구조적 편집 전에 한 번 구체화한다.
     * 거대한 시트(40만 셀 초과)는 거부 — true/false.
     */
    fun materialize(): Boolean {
        // Without a base there is nothing to absorb, so this returns true at once. Every
        // structural edit relies on that.
        val b = base ?: return true
        // The product is computed as a Long. For example, 1000 rows × 401 columns = 401,000 cells
        // is refused, and the sheet stays unchanged.
        if (b.rowCount.toLong() * b.colCount > 400_000) return false
        for (r in 0 until b.rowCount) for (c in 0 until b.colCount) {
            val k = key(r, c)
            // 숫자·논리값·식으로 다시 읽힐 글자("007", "TRUE")는 앞 따옴표를 붙여 글자로 남긴다.
            val t = (b.cell(r, c) as? CellValue.Text)?.value?.takeIf {
                // Base text such as "007" would parse back as the number 7, and "TRUE" as a
                // boolean. Such text is stored as "'007", which parse turns back into the text
                // "007". Text produced by a formula is left alone, because rawText returns the
                // formula itself.
                it.isNotEmpty() && b.formula(r, c) == null && (it.startsWith("=") || parse(it, r, c, 0) != CellValue.Text(it)) }
            // Overlay entries already present win over the base, and empty results are not stored.
            if (!raw.containsKey(k)) (t?.let { "'$it" } ?: rawText(r, c)).takeIf { it.isNotEmpty() }?.let { raw[k] = it }
            // Default styles are not copied, so the style map holds only real differences.
            if (!styles.containsKey(k)) b.style(r, c).takeIf { it != CellStyle.DEFAULT }?.let { styles[k] = it }
        }
        for (r in 0 until b.rowCount) {
            // Only heights other than 15, the overlay default, are copied, and putIfAbsent keeps
            // existing overrides. Widths are copied for every base column.
            b.rowHeight(r).takeIf { it != 15f }?.let { heights.putIfAbsent(r, it) }
            if (b.isRowHidden(r)) hiddenRows += r
        }
        for (c in 0 until b.colCount) {
            widths.putIfAbsent(c, b.columnWidth(c))
            if (b.isColumnHidden(c)) hiddenCols += c
        }
        // The base gridline setting is taken only when no override was set.
        if (gridSet == null) gridSet = b.showGridLines
        // The merges have to be copied before the base is cleared; otherwise the sheet would lose
        // them.
        ownMerges = b.merges.toMutableList()
        // After this the base is gone. Later calls return true at once, and every reader's
        // fallback ends at its default.
        base = null
        return true
    }

    /**
     * Entries are copied and the map is cleared before reinserting, so a moved key cannot
     * overwrite an entry that has not moved yet. A null from f drops the entry.
     */
    private fun <V> remap(m: HashMap<Long, V>, f: (Int, Int) -> Pair<Int, Int>?) {
        val old = HashMap(m)
        m.clear()
        for ((k, v) in old) {
            val r = (k shr 20).toInt()
            val c = (k and 0xFFFFF).toInt()
            f(r, c)?.let { (nr, nc) -> m[key(nr, nc)] = v }
        }
    }

    /**
     * 행/열 삽입(n>0)·삭제(n<0) 시 수식 참조 재작성 — 이동된 셀을 가리키도록.
     * 삭제된 단일 참조는 #REF!, 범위는 안쪽으로 줄이고 다 지워지면 #REF!.
     */
    private fun shiftRefs(rowAt: Int?, colAt: Int?, n: Int) {
        // One reference is an optional $, one to three letters, an optional $ and digits. The full
        // pattern may add ":" and a second reference, so groups 1–4 hold the first part and groups
        // 5–8 the second.
        val one = """(\$?)([A-Za-z]{1,3})(\$?)(\d+)"""
        val rx = Regex("$one(?::$one)?")
        // The callers run materialize first, so every formula of the sheet is in raw when this
        // runs.
        for ((k, v) in raw.entries.toList()) {
            if (!v.startsWith("=")) continue
            raw[k] = v.drop(1).let { body ->
                "=" + rx.replace(body) m@{ m ->
                    // 바로 뒤에 괄호가 오면 함수 이름이다 (LOG10(…)).
                    if (body.getOrNull(m.range.last + 1) == '(') return@m m.value
                    // 따옴표 안 글자, 낱말의 일부(시트 이름 Sheet1), 다른 시트의 참조(Sheet2!A1)는 그대로 둔다.
                    val pre = body.substring(0, m.range.first)
                    // Inside-quotes is judged by an odd count of quote characters before the
                    // match. Part-of-a-word is judged by the single character just before it.
                    if (pre.count { it == '"' } % 2 == 1 || pre.lastOrNull()?.let { it.isLetterOrDigit() || it == '_' } == true ||
                        body.getOrNull(m.range.last + 1) == '!') return@m m.value
                    // After a qualifier, only references qualified with this sheet's own name are
                    // shifted. SHEET_Q reads a quoted or bare name that ends at "!".
                    if (pre.endsWith("!") && SHEET_Q.find(pre)?.groupValues?.get(1)?.trim('\'') != name) return@m m.value

                    // Positions before at stay and inserts add n. For a delete, n is negative:
                    // positions at or past at - n move up by |n|, and positions inside the deleted
                    // block become null or are clamped. Example: deleting 2 rows at index 3 turns
                    // row index 5 into 3 and row index 4 into null.
                    fun mv(p: Int, at: Int, isEnd: Boolean?): Int? = when {
                        p < at -> p
                        n > 0 -> p + n
                        p >= at - n -> p + n           // 삭제 구간 아래
                        isEnd == null -> null          // 삭제된 단일 참조
                        isEnd -> at - 1                // 범위 끝: 삭제 구간 위로 줄어듦
                        else -> at                     // 범위 시작: 삭제 구간 자리로
                    }

                    val g = m.groupValues
                    // Letters count in base 26 without a zero, so "AA" is 27, and the result is
                    // zero-based (row, column). Offset 0 reads the first reference and offset 4
                    // the second.
                    fun parse(o: Int): Pair<Int, Int> {
                        var c = 0
                        for (ch in g[o + 2].uppercase()) c = c * 26 + (ch - 'A' + 1)
                        return (g[o + 4].toInt() - 1) to (c - 1)
                    }

                    // The original $ markers are kept, and absolute references shift just like
                    // relative ones.
                    fun fmt(o: Int, r: Int, c: Int) = g[o + 1] + columnName(c) + g[o + 3] + (r + 1)
                    val (r1, c1) = parse(0)
                    if (g[6].isEmpty()) {           // 단일 셀
                        val r = if (rowAt != null) mv(r1, rowAt, null) else r1
                        val c = if (colAt != null) mv(c1, colAt, null) else c1
                        // A deleted single cell turns the whole match into #REF!.
                        if (r == null || c == null) "#REF!" else fmt(0, r, c)
                    } else {                        // 범위: 끝이 잘리면 안쪽으로 줄인다
                        val (r2, c2) = parse(4)
                        // With isEnd given, mv never returns null, so the !! cannot fail. Deleting
                        // 2 rows at index 3 turns A2:A5 into A2:A3. A4:A5 collapses to #REF!
                        // because its end moves above its start.
                        val nr1 = rowAt?.let { mv(r1, it, false)!! } ?: r1
                        val nr2 = rowAt?.let { mv(r2, it, true)!! } ?: r2
                        val nc1 = colAt?.let { mv(c1, it, false)!! } ?: c1
                        val nc2 = colAt?.let { mv(c2, it, true)!! } ?: c2
                        if (nr2 < nr1 || nc2 < nc1) "#REF!" else fmt(0, nr1, nc1) + ":" + fmt(4, nr2, nc2)
                    }
                }
            }
        }
    }

    /** 메모/하이퍼링크/규칙/인쇄 영역/병합/필터/입력 규칙/그룹/차트/숨김을 행·열 구조 변화에 맞춰 이동·축소·파기. */
    private fun shiftExtras(rowAt: Int?, colAt: Int?, n: Int) {
        // mv drops a deleted position and is used for single-cell items. mvEnd clamps instead,
        // moving a range start to at and a range end to at - 1. A range that lay wholly in the
        // deleted block therefore ends with its start past its end, and is then discarded.
        fun mv(p: Int, at: Int?): Int? = when {
            at == null -> p
            p < at -> p
            n > 0 -> p + n
            p < at - n -> null             // 삭제된 위치
            else -> p + n
        }
        fun mvEnd(p: Int, at: Int?, isEnd: Boolean): Int = when {
            at == null -> p
            p < at -> p
            n > 0 -> p + n
            p < at - n -> if (isEnd) at - 1 else at
            else -> p + n
        }
        // Notes and links on deleted cells are dropped; the rest move with their cell.
        for (orig in listOf(notes, links)) {
            val old = HashMap(orig)
            orig.clear()
            for ((kk, v) in old) {
                val r = mv(kk.first, rowAt) ?: continue
                val c = mv(kk.second, colAt) ?: continue
                orig[r to c] = v
            }
        }
        run {
            val nc = ArrayList<CondRule>()
            for (k in conds) {
                val r1 = mvEnd(k.r1, rowAt, false)
                val r2 = mvEnd(k.r2, rowAt, true)
                val c1 = mvEnd(k.c1, colAt, false)
                val c2 = mvEnd(k.c2, colAt, true)
                // Condition rules, the print area, merges, validation rules, groups and charts all
                // follow the same clamp-then-drop rule.
                if (r1 <= r2 && c1 <= c2) nc.add(k.copy(r1 = r1, r2 = r2, c1 = c1, c2 = c2))
            }
            conds.clear()
            conds.addAll(nc)
        }
        printArea = printArea?.let {
            val r1 = mvEnd(it.r1, rowAt, false)
            val r2 = mvEnd(it.r2, rowAt, true)
            val c1 = mvEnd(it.c1, colAt, false)
            val c2 = mvEnd(it.c2, colAt, true)
            if (r1 <= r2 && c1 <= c2) CellRange(r1, c1, r2, c2) else null
        }
        ownMerges = ownMerges?.mapNotNull {
            CellRange(mvEnd(it.r1, rowAt, false), mvEnd(it.c1, colAt, false), mvEnd(it.r2, rowAt, true), mvEnd(it.c2, colAt, true))
                .takeIf { m -> m.r1 <= m.r2 && m.c1 <= m.c2 }
        }?.toMutableList()
        // filterEnd is exclusive, so its last row, filterEnd - 1, is shifted as a range end and
        // then 1 is added back. If the header row itself is deleted, mv returns null and filterRow
        // becomes null, which turns the filter off.
        filterRow?.let { h ->
            filterEnd = mvEnd(filterEnd - 1, rowAt, true) + 1
            filterRow = mv(h, rowAt)
        }
        // Column selections follow their column, and selections on deleted columns are dropped.
        HashMap(filterCols).let { old -> filterCols.clear(); for ((c, v) in old) mv(c, colAt)?.let { filterCols[it] = v } }
        val nv = valids.mapNotNull {
            it.copy(r1 = mvEnd(it.r1, rowAt, false), c1 = mvEnd(it.c1, colAt, false), r2 = mvEnd(it.r2, rowAt, true), c2 = mvEnd(it.c2, colAt, true))
                .takeIf { k -> k.r1 <= k.r2 && k.c1 <= k.c2 }
        }
        valids.clear(); valids.addAll(nv)
        val ng = groups.mapNotNull { it.copy(r1 = mvEnd(it.r1, rowAt, false), r2 = mvEnd(it.r2, rowAt, true)).takeIf { g -> g.r1 <= g.r2 } }
        groups.clear(); groups.addAll(ng)
        // Charts are changed in place inside the removeAll predicate, which also removes charts
        // left empty. Their column list drops deleted columns.
        charts.removeAll { ch ->
            ch.r1 = mvEnd(ch.r1, rowAt, false); ch.r2 = mvEnd(ch.r2, rowAt, true)
            ch.c1 = mvEnd(ch.c1, colAt, false); ch.c2 = mvEnd(ch.c2, colAt, true)
            ch.cols = ch.cols?.mapNotNull { mv(it, colAt) }
            ch.r1 > ch.r2 || ch.c1 > ch.c2
        }
        // Hidden rows and columns shift like single cells, and any inside a deleted block
        // disappear.
        for ((set, at) in listOf(hiddenRows to rowAt, hiddenCols to colAt)) {
            val old = set.toList(); set.clear(); old.mapNotNullTo(set) { mv(it, at) }
        }
    }

    /**
     * materialize must run first, so every base cell is in the overlay before keys move. If it
     * refuses a large sheet, nothing changes and false is returned.
     */
    fun insertRows(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        remap(raw) { r, c -> if (r >= at) (r + n) to c else r to c }
        remap(styles) { r, c -> if (r >= at) (r + n) to c else r to c }
        val h = HashMap(heights)
        // Heights move with their rows; column widths are untouched.
        heights.clear(); for ((r, v) in h) heights[if (r >= at) r + n else r] = v
        shiftRefs(at, null, n)
        shiftExtras(at, null, n)
        rows += n
        return true
    }

    fun deleteRows(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        // Deleted cells are dropped and later rows move up by n. For example, deleting 2 rows at
        // index 3 moves row index 7 to 5.
        remap(raw) { r, c -> when { r < at -> r to c; r < at + n -> null; else -> (r - n) to c } }
        remap(styles) { r, c -> when { r < at -> r to c; r < at + n -> null; else -> (r - n) to c } }
        val h = HashMap(heights)
        heights.clear(); for ((r, v) in h) when { r < at -> heights[r] = v; r >= at + n -> heights[r - n] = v }
        shiftRefs(at, null, -n)
        shiftExtras(at, null, -n)
        // The row count never drops below 1.
        rows = max(rows - n, 1)
        return true
    }

    fun insertCols(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        // The order is the same as for rows: cells and styles, then sizes, then formula
        // references, then the extras, then the count.
        remap(raw) { r, c -> if (c >= at) r to (c + n) else r to c }
        remap(styles) { r, c -> if (c >= at) r to (c + n) else r to c }
        val w = HashMap(widths)
        widths.clear(); for ((c, v) in w) widths[if (c >= at) c + n else c] = v
        shiftRefs(null, at, n)
        shiftExtras(null, at, n)
        cols += n
        return true
    }

    fun deleteCols(at: Int, n: Int): Boolean {
        if (!materialize()) return false
        remap(raw) { r, c -> when { c < at -> r to c; c < at + n -> null; else -> r to (c - n) } }
        remap(styles) { r, c -> when { c < at -> r to c; c < at + n -> null; else -> r to (c - n) } }
        val w = HashMap(widths)
        widths.clear(); for ((c, v) in w) when { c < at -> widths[c] = v; c >= at + n -> widths[c - n] = v }
        shiftRefs(null, at, -n)
        shiftExtras(null, at, -n)
        // The column count never drops below 1.
        cols = max(cols - n, 1)
        return true
    }

    /** [col] 열 기준 정렬 — 헤더 사용 시 첫 행 제외, 숫자 우선 자연 정렬. */
    fun sortRows(r1: Int, r2: Int, col: Int, desc: Boolean, header: Boolean): Boolean {
        if (!materialize()) return false
        // With header set, row r1 stays in place and sorting starts below it.
        val lo = if (header) r1 + 1 else r1
        // A block of one row or none needs no work.
        if (r2 <= lo) return true
        val nc = cols
        val collator = Collator.getInstance(Locale.KOREAN)
        // Each row is captured whole across all columns, raw text and style together. The key cell
        // value is computed before anything is written back.
        val rowsData = (lo..r2).map { r ->
            (0 until nc).map { c -> raw[key(r, c)] to styles[key(r, c)] } to cell(r, col)
        }
        // Kotlin's sortedWith is stable, so rows with equal keys keep their order.
        val sorted = rowsData.sortedWith { a, b ->
            val (x, y) = a.second to b.second
            // Empty keys sort last and numbers come before text in both directions. desc reverses
            // the order only within numbers and within text, and text compares through the Korean
            // Collator.
            when {
                x is CellValue.Empty && y is CellValue.Empty -> 0
                x is CellValue.Empty -> 1          // 빈 셀은 항상 아래
                y is CellValue.Empty -> -1
                x is CellValue.Number && y is CellValue.Number ->
                    (if (desc) -1 else 1) * x.value.compareTo(y.value)
                x is CellValue.Number -> -1        // 숫자가 글자보다 앞
                y is CellValue.Number -> 1
                else -> (if (desc) -1 else 1) * collator.compare(displayOf(x), displayOf(y))
            }
        }
        // Rows are written back as their original raw text, so formulas in moved rows keep their
        // references unchanged. A column with no entry or no style clears the target cell.
        sorted.forEachIndexed { i, (row, _) ->
            val r = lo + i
            for (c in 0 until nc) {
                val (v, st) = row[c]
                if (v == null) raw.remove(key(r, c)) else raw[key(r, c)] = v
                if (st == null) styles.remove(key(r, c)) else styles[key(r, c)] = st
            }
        }
        return true
    }

    /**
     * Gives the text used for collation. Booleans become "true" or "false", and errors and other
     * kinds all become "", so they compare equal to each other.
     */
    private fun displayOf(v: CellValue) = when (v) {
        is CellValue.Text -> v.value
        is CellValue.Bool -> v.value.toString()
        else -> ""
    }

    /** (r1..r2, c1..c2) 블록을 (dr, dc) 만큼 이동 — 겹침 안전(값 먼저 수거 후 기입). */
    fun moveRange(r1: Int, c1: Int, r2: Int, c2: Int, dr: Int, dc: Int): Boolean {
        if (!materialize()) return false
        // All source cells are lifted out before any target is written, so overlapping moves work:
        // moving A1:A3 down one row clears A1 and fills A2:A4.
        val vals = HashMap<Long, String?>(); val sts = HashMap<Long, CellStyle?>()
        for (r in r1..r2) for (c in c1..c2) {
            val k = key(r, c)
            vals[k] = raw.remove(k); sts[k] = styles.remove(k)
        }
        for (r in r1..r2) for (c in c1..c2) {
            val k = key(r, c); val t = key(r + dr, c + dc)
            // An empty source cell clears its target, so destination cells are overwritten even
            // where the source had nothing.
            vals[k]?.let { raw[t] = it } ?: raw.remove(t)
            sts[k]?.let { styles[t] = it } ?: styles.remove(t)
        }
        // The grid grows when the moved block lands near its edge, with the same margins as
        // setRaw.
        if (r2 + dr >= rows - 5) rows = r2 + dr + 50
        if (c2 + dc >= cols - 2) cols = c2 + dc + 10
        return true
    }

    /** 범위를 병합 — 좌상단만 살리고 나머지 셀은 제거. 겹치는 기존 병합은 해제. */
    fun merge(r1: Int, c1: Int, r2: Int, c2: Int): Boolean {
        if (!materialize()) return false
        val m = ownMerges ?: mutableListOf<CellRange>().also { ownMerges = it }
        // Any existing merge that overlaps the new rectangle at all is removed, tested by interval
        // overlap on both axes.
        m.removeAll { it.r1 <= r2 && it.r2 >= r1 && it.c1 <= c2 && it.c2 >= c1 }
        // Values outside the top-left cell are deleted, but their styles are kept.
        for (r in r1..r2) for (c in c1..c2) if (!(r == r1 && c == c1)) raw.remove(key(r, c))
        m.add(CellRange(r1, c1, r2, c2))
        return true
    }

    /**
     * 병합 안에 남은 좌상단 외 셀 값을 정리 — 좌상단이 비어 있으면 값(과 서식)을
     * 좌상단으로 옮기고, 아니면 잃은 셀로 센다. 옮긴 셀은 비운다.
     * 잃은 셀 개수를 반환.
     */
    fun settleMerged(): Int {
        var lost = 0
        // merges is read through the property, so the base merges are scanned when materialize has
        // not run yet.
        for (m in merges) for (r in m.r1..m.r2) for (c in m.c1..m.c2) if (!(r == m.r1 && c == m.c1)) {
            val v = rawText(r, c)
            if (v.isEmpty()) continue
            // A value moves only into an empty top-left cell. Later values in the same merge then
            // find it filled and are counted as lost.
            if (rawText(m.r1, m.c1).isEmpty()) {
                setRaw(m.r1, m.c1, v)
                // The moved cell's own overlay style goes with its value. Without one, the
                // top-left cell keeps its current style.
                val st = styles[key(r, c)] ?: style(m.r1, m.c1)
                styles[key(m.r1, m.c1)] = st
            } else lost++
            if (materialize()) raw.remove(key(r, c))    // 구체화에 성공했을 때만 비운다
        }
        return lost
    }

    /** 범위 안에 입력이 있는 셀 개수. */
    fun filledIn(r1: Int, c1: Int, r2: Int, c2: Int): Int {
        var n = 0
        // Counting goes through rawText, so base values count too.
        for (r in r1..r2) for (c in c1..c2) if (rawText(r, c).isNotEmpty()) n++
        return n
    }

    fun unmerge(r: Int, c: Int): Boolean {
        if (!materialize()) return false
        // Returns false when no own merge contains the cell, or when the sheet could not be
        // materialized.
        return ownMerges?.removeAll { it.contains(r to c) } ?: false
    }

    /**
     * Returns the first merge that contains the cell, whether it comes from the overlay or the
     * base.
     */
    fun mergeAt(r: Int, c: Int): CellRange? = merges.firstOrNull { it.contains(r to c) }

    /** 구조 편집 전 상태 스냅샷 (실행 취소). */
    fun snapshot(): Any = listOf(
        HashMap(raw), HashMap(styles), HashMap(widths),
        ownMerges?.toMutableList(), base, rows, cols, HashMap(heights),
        charts.map { it.copy() },
        HashMap(notes), HashMap(links), ArrayList(conds), printArea, filterRow, filterEnd, HashMap(filterCols),
        ArrayList(valids), groups.map { it.copy() }, HashSet(hiddenRows), HashSet(hiddenCols),
    )

    /**
     * Reads the list built by snapshot by position, so both must keep the same 20 entries in the
     * same order. Restoring the base reference also undoes a materialize.
     */
    fun restore(s: Any) {
        @Suppress("UNCHECKED_CAST")
        val l = s as List<Any?>
        raw.clear(); raw.putAll(l[0] as Map<Long, String>)
        styles.clear(); styles.putAll(l[1] as Map<Long, CellStyle>)
        widths.clear(); widths.putAll(l[2] as Map<Int, Float>)
        ownMerges = (l[3] as MutableList<CellRange>?)?.toMutableList()
        base = l[4] as SheetData?
        rows = l[5] as Int
        cols = l[6] as Int
        heights.clear(); heights.putAll(l[7] as Map<Int, Float>)
        // Charts and groups are copied again on the way in because they have mutable fields, so
        // one snapshot can be restored more than once.
        charts.clear(); charts.addAll((l[8] as List<SheetChart>).map { it.copy() })
        notes.clear(); notes.putAll(l[9] as Map<Pair<Int, Int>, String>)
        links.clear(); links.putAll(l[10] as Map<Pair<Int, Int>, String>)
        // Condition and validation rules have only val fields, so sharing the list elements is
        // enough.
        conds.clear(); conds.addAll(l[11] as List<CondRule>)
        printArea = l[12] as CellRange?
        filterRow = l[13] as Int?
        filterEnd = l[14] as Int
        filterCols.clear(); filterCols.putAll(l[15] as Map<Int, Set<String>>)
        valids.clear(); valids.addAll(l[16] as List<Valid>)
        groups.clear(); groups.addAll((l[17] as List<RowGroup>).map { it.copy() })
        hiddenRows.clear(); hiddenRows.addAll(l[18] as Set<Int>)
        hiddenCols.clear(); hiddenCols.addAll(l[19] as Set<Int>)
    }

    // --- 값 해석 + 수식 ---

    /** 통합 문서 — 수식 이름(이름 → 참조식)과 보호 상태. */
    class Book {
        /**
         * Insertion order matters here because expandNames takes the first name that matches
         * case-insensitively.
         */
        val names = LinkedHashMap<String, String>()
        /** 통합 문서 보호. */
        var protect = false
    }

    /**
     * Turns one overlay entry into a value. depth goes to Formula as depth + 1, so nested
     * evaluation stays bounded through valueAt.
     */
    private fun parse(s: String, r: Int, c: Int, depth: Int): CellValue {
        if (s.isEmpty()) return CellValue.Empty
        if (s.startsWith("=")) {
            return try {
                // Names are expanded before evaluation. A Formula.Err keeps its own code, and any
                // other exception becomes #VALUE!.
                toCell(Formula(expandNames(s.drop(1)), this, depth + 1).eval())
            } catch (e: Formula.Err) {
                CellValue.Error(e.code)
            } catch (e: Exception) {
                CellValue.Error("#VALUE!")
            }
        }
        // A leading apostrophe forces text; materialize relies on this to keep texts such as "007"
        // as text.
        if (s.startsWith("'")) return CellValue.Text(s.drop(1))    // 앞 따옴표 = 글자로 둔 값
        if (s.equals("TRUE", ignoreCase = true)) return CellValue.Bool(true)
        if (s.equals("FALSE", ignoreCase = true)) return CellValue.Bool(false)
        // Commas are removed wherever they appear, so "1,234.5" becomes 1234.5.
        s.replace(",", "").toDoubleOrNull()?.let { return CellValue.Number(it) }
        // A trailing percent sign divides by 100, so "12.5%" becomes 0.125.
        s.removeSuffix("%").replace(",", "").toDoubleOrNull()?.let {
            if (s.endsWith("%")) return CellValue.Number(it / 100)
        }
        return CellValue.Text(s)
    }

    /**
     * NaN and infinite results both show as #DIV/0!. Any other object becomes text through
     * toString.
     */
    private fun toCell(v: Any?): CellValue = when (v) {
        is ErrVal -> CellValue.Error(v.code)
        is Double -> if (v.isNaN() || v.isInfinite()) CellValue.Error("#DIV/0!") else CellValue.Number(v)
        is Boolean -> CellValue.Bool(v)
        null -> CellValue.Empty
        else -> CellValue.Text(v.toString())
    }

    /** 수식이 셀 참조를 평가할 때 쓰는 internal 조회 (깊이 제한). */
    internal fun valueAt(r: Int, c: Int, depth: Int): Any? {
        // Past depth 60 a lookup fails with #REF!. This ends reference chains that keep
        // re-entering evaluation through parse.
        if (depth > 60) throw Formula.Err("#REF!")
        val s = raw[key(r, c)]
        // Overlay text is parsed at the caller's depth, and other cells come through cell(). An
        // error value is rethrown as Formula.Err, so it reaches the formula that asked.
        return when (val cv = if (s != null) parse(s, r, c, depth) else cell(r, c)) {
            is CellValue.Number -> cv.value
            is CellValue.Text -> cv.value
            is CellValue.Bool -> cv.value
            is CellValue.Error -> throw Formula.Err(cv.code)
            else -> null
        }
    }

    companion object {
        // 시리얼 0 에 해당하는 날짜.
        private val EPOCH = LocalDate.of(1899, 12, 30)
        // 참조 앞의 시트 한정자 — 'My Sheet'! 또는 Sheet2!
        private val SHEET_Q = Regex("""('[^']*'|[^\s(),;:+\-*/&=<>^"]+)!$""")
        /**
         * Matches a formula that starts with a function returning a date, with leading spaces
         * allowed.
         */
        private val DATE_FX = Regex(
            "^\\s*(TODAY\\(\\s*\\)|NOW\\(\\s*\\)|DATE\\(|EDATE\\(|EOMONTH\\(|WORKDAY\\()",
            RegexOption.IGNORE_CASE
        )

        /**
         * Whole numbers below 1e15 print without a decimal part, so 42.0 gives "42". Other values
         * use Double.toString.
         */
        fun num(d: Double): String = if (d == Math.rint(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
        fun serial(d: LocalDate): Double = ChronoUnit.DAYS.between(EPOCH, d).toDouble()
        /**
         * serial and dateFromSerial convert between LocalDate and day counts from EPOCH.
         * dateFromSerial drops the time fraction, so 45000.75 gives the same day as 45000.
         */
        fun dateFromSerial(v: Double): LocalDate = EPOCH.plusDays(floor(v).toLong())

        /** 날짜를 돌려주는 수식인가 — 일수 계산용 TODAY()-TODAY() 류는 제외. */
        fun isDateFormula(f: String?): Boolean {
            f ?: return false
            // The leading "=" is optional. Differences such as TODAY()-DATE(…) or NOW()-TODAY()
            // count days, so they are excluded and display as numbers.
            if (!DATE_FX.containsMatchIn(f.removePrefix("="))) return false
            return !Regex("^\\s*(TODAY|NOW)\\(\\s*\\)\\s*-\\s*(TODAY|NOW|DATE)\\(", RegexOption.IGNORE_CASE)
                .containsMatchIn(f.removePrefix("="))
        }

        fun isDateFmt(fmt: String): Boolean {
            if (fmt == "General") return false
            // Quoted literals are removed first, so letters inside them do not count. "yyyy-mm-dd"
            // and "h:mm" count as dates; "0.00" and "#,##0" do not.
            return Regex("(?i)(yy|dd|m/d|d/m|mmm|\\bm\\b|aaa|h:mm)").containsMatchIn(
                fmt.replace(Regex("\"[^\"]*\""), "")
            )
        }

        private fun fmtDateRun(f: String, i: Int, ch: Char): Int {
            var j = i
            // Counts how many times the letter repeats from i, ignoring case, so "yyyy" gives 4.
            while (j < f.length && f[j].lowercaseChar() == ch) j++
            return j - i
        }

        private fun fmtDate(d: Double, fmt: String): String {
            val dt = dateFromSerial(d)
            // The time of day is rounded to whole seconds; 0.75 of a day gives 64,800 seconds.
            val secs = Math.round((d - floor(d)) * 86400).toInt()
            // Bracketed sections, such as colour tags, are dropped before formatting.
            val f = fmt.replace(Regex("\\[[^]]*]"), "")
            val days = listOf("일", "월", "화", "수", "목", "금", "토")
            // java.time numbers Monday 1 through Sunday 7, so the remainder lines up with the
            // day-name list, which starts on Sunday.
            val w = dt.dayOfWeek.value % 7   // Sunday = 0
            // AM/PM 이 있으면 시는 12시간제 (0시 → 12).
            val hr = (secs / 3600).let { if (f.contains("AM/PM", true)) (it + 11) % 12 + 1 else it }
            val out = StringBuilder()
            var i = 0
            // lastWasHour makes an m run right after an h run, with only colons between, print
            // minutes. So "h:mm" gives minutes while "yy-mm" gives the month. With AM/PM the hour
            // maps 0 to 12 and 13 to 1 through (h + 11) % 12 + 1.
            var lastWasHour = false
            while (i < f.length) {
                val ch = f[i]
                val lc = ch.lowercaseChar()
                when {
                    ch == '"' -> {                       // "…" 리터럴
                        val e = f.indexOf('"', i + 1).let { if (it < 0) f.length else it }
                        out.append(f, i + 1, e)
                        i = e + 1; continue
                    }
                    ch == '\\' && i + 1 < f.length -> { out.append(f[i + 1]); i += 2; continue }
                    lc == 'y' -> {
                        val c = fmtDateRun(f, i, 'y')
                        // One or two y letters print the two-digit year; three or more print the
                        // full year.
                        out.append(if (c <= 2) "%02d".format(dt.year % 100) else dt.year.toString())
                        i += c
                        lastWasHour = false
                    }
                    lc == 'm' -> {
                        val c = fmtDateRun(f, i, 'm')
                        if (lastWasHour) out.append("%02d".format((secs / 60) % 60))   // h:mm 의 분
                        else out.append(
                            when (c) {
                                1 -> dt.monthValue.toString()
                                2 -> "%02d".format(dt.monthValue)
                                // Month and weekday names come out in English. The a runs further
                                // down use the Korean day names.
                                3 -> dt.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
                                else -> dt.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                            }
                        )
                        i += c
                        lastWasHour = false
                    }
                    lc == 'd' -> {
                        val c = fmtDateRun(f, i, 'd')
                        out.append(
                            when (c) {
                                1 -> dt.dayOfMonth.toString()
                                2 -> "%02d".format(dt.dayOfMonth)
                                3 -> dt.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
                                else -> dt.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                            }
                        )
                        i += c
                    }
                    // AM/PM is tested before the single-a case, so it is never read as a weekday.
                    // PM starts at 43,200 seconds, which is noon.
                    f.regionMatches(i, "AM/PM", 0, 5, true) -> { out.append(if (secs >= 43200) "PM" else "AM"); i += 5 }
                    // Up to three a letters give the short Korean day; four or more add the full
                    // suffix.
                    lc == 'a' -> { val c = fmtDateRun(f, i, 'a'); out.append(if (c >= 4) days[w] + "요일" else days[w]); i += c }
                    lc == 'h' -> { val c = fmtDateRun(f, i, 'h'); out.append(if (c >= 2) "%02d".format(hr) else hr.toString()); i += c; lastWasHour = true }
                    // Seconds are always printed with two digits.
                    lc == 's' -> { val c = fmtDateRun(f, i, 's'); out.append("%02d".format(secs % 60)); i += c }
                    else -> { out.append(ch); if (ch != ':') lastWasHour = false; i++ }
                }
            }
            return out.toString()
        }

        /** Excel 숫자 서식 근사 — 날짜, `#,##0.00`, `0%`, `0.0%` 류 패턴 + 일반. */
        fun fmtNum(d: Double, fmt: String): String {
            // The checks run in order: General, then date patterns, then the "@" text format,
            // which prints the number plainly, then numeric patterns.
            if (fmt.isEmpty() || fmt.equals("General", true)) return general(d)
            if (isDateFmt(fmt)) return fmtDate(d, fmt)
            if (fmt == "@") return num(d)
            return fmtPattern(d, fmt)
        }

        /**
         * Fractions keep 10 significant digits with trailing zeros trimmed, so 0.1 + 0.2 shows as
         * "0.3". Exponent forms are left as printed.
         */
        private fun general(d: Double): String =
            if (d == Math.rint(d) && abs(d) < 1e15) d.toLong().toString()
            else "%.10g".format(d).let { if ('.' in it && 'e' !in it) it.trimEnd('0').trimEnd('.') else it }

        private fun fmtPattern(d0: Double, fmt0: String): String {
            // 구분자(;) 로 나눈 구역 — 양수;음수;0. 음수 구역이 있으면 부호를 떼고 그 서식으로.
            val secs = fmt0.split(';')
            // Sections split on ";". A negative value with a non-empty second section is formatted
            // as positive with that section, so "#,##0;(#,##0)" shows -5 as "(5)". Zero uses a
            // third section when one exists.
            val (d, fmt) = when {
                d0 < 0 && secs.size > 1 && secs[1].isNotEmpty() -> (-d0) to secs[1]
                d0 == 0.0 && secs.size > 2 -> d0 to secs[2]
                else -> d0 to secs[0]
            }
            var pat = fmt
            // Quoted text, escaped characters and bracket tags are removed only to find the
            // numeric core. A section with no digit placeholder falls back to general, using the
            // signed value.
            pat = pat.replace(Regex("\"[^\"]*\""), "").replace(Regex("\\\\."), "")
                .replace(Regex("\\[[^]]*]"), "")
            val m = Regex("[#0?][#0?,]*(\\.[#0?]+)?").find(pat) ?: return general(d0)
            val core = m.value
            // A percent sign anywhere in the section scales the value by 100.
            val v = if (pat.contains('%')) d * 100 else d
            val dec = core.substringAfter('.', "").length
            // Example: "#,##0.0#" with 1234.5 gives dec 2 and minDec 1, formats as "1,234.50", and
            // then trims to "1,234.5".
            val minDec = core.substringAfter('.', "").count { it == '0' }    // 0 = 최소 자리, # = 선택
            val pattern = if (core.contains(',')) "%,.${dec}f" else "%.${dec}f"
            var txt = pattern.format(v)
            // 선택 자리(#) 후행 0 제거.
            if (dec > minDec && '.' in txt) {
                var s = txt
                while (s.isNotEmpty() && s.last() == '0' && s.substringAfter('.').length > minDec) s = s.dropLast(1)
                txt = s.trimEnd('.')
            }
            // 정수부의 0 자리 수만큼 앞을 0 으로 채운다 (천 단위 구분 패턴 제외).
            val intPart = core.substringBefore('.')
            // Zero padding applies only with two or more integer zeros and no grouping: "000"
            // turns 7 into "007".
            val zeros = intPart.count { it == '0' }
            if (zeros > 1) {
                val neg = txt.startsWith("-")
                val body = txt.removePrefix("-").let { if (it.substringBefore('.').length < zeros && !core.contains(',')) "0".repeat(zeros - it.substringBefore('.').length) + it else it }
                txt = (if (neg) "-" else "") + body
            }
            // 패턴 자리를 값으로 치환하고 남은 리터럴/_/* 를 정리.
            val out = StringBuilder()
            var i = 0
            var placed = false
            // The output walk uses the section with its literals intact. It puts the formatted
            // number at the first place the core appears and copies everything else, so "0.0%"
            // with 0.256 gives "25.6%".
            val f = fmt.replace(Regex("\\[[^]]*]"), "")
            while (i < f.length) {
                val ch = f[i]
                when {
                    ch == '"' -> { val e = f.indexOf('"', i + 1).let { if (it < 0) f.length else it }; out.append(f, i + 1, e); i = e + 1 }
                    ch == '\\' && i + 1 < f.length -> { out.append(f[i + 1]); i += 2 }
                    !placed && f.startsWith(core, i) -> { out.append(txt); placed = true; i += core.length }
                    // An underscore plus the next character becomes one space, and an asterisk
                    // plus its fill character is skipped.
                    ch == '_' && i + 1 < f.length -> { out.append(' '); i += 2 }
                    ch == '*' -> i += 2
                    else -> { out.append(ch); i++ }
                }
            }
            return out.toString()
        }

        /** "B3" → (2, 1). 형식이 아니면 null. */
        fun ref(s: String): Pair<Int, Int>? {
            // Accepts $ markers and one to three letters; "AA10" gives (9, 26).
            val m = Regex("""^\$?([A-Za-z]{1,3})\$?(\d+)$""").find(s) ?: return null
            var c = 0
            for (ch in m.groupValues[1].uppercase()) c = c * 26 + (ch - 'A' + 1)
            return (m.groupValues[2].toInt() - 1) to (c - 1)
        }
    }

    /** 조건부 서식 규칙 — op: eq/ne/gt/ge/lt/le/between/text/dup/top10. */
    data class CondRule(
        val r1: Int, val c1: Int, val r2: Int, val c2: Int,
        val op: String, val v1: String, val v2: String, val fill: Int, val font: Int,
    )

    /** 행 그룹 — 접기 상태 포함. */
    data class RowGroup(val r1: Int, val r2: Int, var collapsed: Boolean = false)

    /** 데이터 입력 규칙 — kind: list(목록 a 가 콤마 구분) / whole / decimal / length, msg: 실패 시 문구(빈칸 → 기본). */
    data class Valid(val r1: Int, val c1: Int, val r2: Int, val c2: Int, val kind: String, val a: String, val b: String, val msg: String = "")
}
