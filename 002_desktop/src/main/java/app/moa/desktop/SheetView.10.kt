/*
 * Editing commands for the sheet view: continuing named sequences, shifting formula references,
 * pasting values or remembered styles, table and border formatting, and style changes on the
 * selection. Most commands read the table's selected rows and columns, rewrite each cell through
 * current.setStyle with a copy of its CellStyle, then call changed() once. Style-only paste works
 * only after rememberStyles has stored a grid, and paperName is looked up through paperPt.
 */
package app.moa.desktop

import app.docviewer.api.CellStyle

class SheetView : DocView {
    var fitPage = false
    /** 인쇄 용지 이름(paperPt 로 크기 조회) */
    var paperName: String = "A4"

    /** 요일·월·간지 등 목록에서 마지막 값의 다음 항목(k번째). 맞는 목록이 없으면 null */
    private fun nextInList(src: List<String>, k: Int): String? {
        val lists = listOf(
            listOf("월","화","수","목","금","토","일"), listOf("월요일","화요일","수요일","목요일","금요일","토요일","일요일"),
            listOf("Mon","Tue","Wed","Thu","Fri","Sat","Sun"), listOf("Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"),
            listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"),
            listOf("January","February","March","April","May","June","July","August","September","October","November","December"),
            listOf("일월","이월","삼월","사월","오월","유월","칠월","팔월","구월","시월","십일월","십이월"),
            listOf("갑","을","병","정","무","기","경","신","임","계"), listOf("자","축","인","묘","진","사","오","미","신","유","술","해"),
            listOf("상반기","하반기"), listOf("오전","오후"), listOf("봄","여름","가을","겨울"))
        // src must be non-empty, since last() throws otherwise; matching trims and ignores case,
        // so "mon" finds "Mon".
        val last = src.last().trim()
        for (l in lists) {
            val i = l.indexOfFirst { it.equals(last, true) }
            // A list is used only if it holds the last value and every entry of src, otherwise the
            // next list is tried; when lists share a value, the earlier list wins.
            if (i >= 0 && src.none { s -> l.none { it.equals(s.trim(), true) } }) {
                val prev = src.getOrNull(src.size - 2)?.trim()?.let { p -> l.indexOfFirst { it.equals(p, true) } } ?: -1
                // The step is the gap between the last two entries, taken modulo the list size, so
                // ["월","수"] gives step 2 and ["수","월"] gives 5, which is two steps back; a single
                // value steps by 1.
                val step = if (prev >= 0) ((i - prev) % l.size + l.size) % l.size else 1
                // The double modulo keeps the index in range, so ["Nov","Dec"] with k=1 gives
                // (11+1)%12 = 0, "Jan", and ["월","수"] with k=1 gives index 4, "금".
                val w = l[(((i + step * k) % l.size) + l.size) % l.size]
                // 원래 값이 대문자로만 되어 있으면 결과도 대문자로
                return if (last.uppercase() == last && last.lowercase() != last) w.uppercase() else w
            }
        }
        return null
    }

    /** 수식의 셀 참조를 행/열 오프셋만큼 이동($ 고정 참조는 그대로) */
    private fun shiftFormula(f: String, dr: Int, dc: Int) =
        Regex("""(\$?)([A-Za-z]{1,3})(\$?)(\d+)""").replace(f) { m ->
            val end = m.range.last + 1
            // 함수 이름(예: LOG10() 은 셀 참조가 아님
            if (end < f.length && f[end] == '(') return@replace m.value
            // For example, "A1+$B$2" shifted by dr=1, dc=1 becomes "B2+$B$2".
            val (colAbs, col, rowAbs, row) = m.destructured
            // Letters are read as bijective base 26, so "AB" becomes 1*26+2 = 28.
            var ci = col.uppercase().fold(0) { a, ch -> a * 26 + (ch - 'A' + 1) }
            if (colAbs.isEmpty()) ci += dc
            // Digit runs too long for an Int leave the match as it was.
            var ri = row.toIntOrNull() ?: return@replace m.value
            if (rowAbs.isEmpty()) ri += dr
            // A reference that would move above row 1 or left of column A stays unchanged.
            if (ci < 1 || ri < 1) return@replace m.value
            val sb = StringBuilder()
            var n = ci
            while (n > 0) {
                // This turns the number back into letters: 28 gives 'B', then n=1 gives 'A', so
                // the result is "AB".
                sb.insert(0, 'A' + (n - 1) % 26)
                n = (n - 1) / 26
            }
            "$colAbs$sb$rowAbs$ri"
        }


    fun fillDown() {  // 선택의 첫 행을 아래로 복사
        val rows = table.selectedRows; val cols = table.selectedColumns
        // At least two rows are needed, so that there is something below the source row.
        if (rows.size >= 2 && cols.isNotEmpty())
            fillTo(rows.first(), cols.first(), rows.first(), cols.last(), rows.last(), cols.last(), true)
    }
    fun fillRight() {  // 선택의 첫 열을 오른쪽으로 복사
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (cols.size >= 2 && rows.isNotEmpty())
            fillTo(rows.first(), cols.first(), rows.last(), cols.first(), rows.last(), cols.last(), true)
    }

    /** 값만/서식만 붙여넣기.
     *  값만: 선택 좌상단부터 TSV 텍스트를 값으로 입력(앞의 '=' 는 떼어 수식이 아닌 값으로).
     *  서식만: 기억해 둔 스타일만 선택 셀에 적용(값 불변). */
    fun pasteSpecial(valuesOnly: Boolean) {
        if (!editable()) return
        // A negative selection index is clamped, so the paste is anchored at row or column 0.
        val r0 = table.selectedRow.coerceAtLeast(0); val c0 = table.selectedColumn.coerceAtLeast(0)
        if (valuesOnly) {
            val txt = Clip.text() ?: return
            // Trailing line breaks are dropped so they add no empty row, and the '\r' trimmed on
            // each row handles CRLF text.
            val rows = txt.trimEnd('\n', '\r').split('\n')
            val ed = rows.flatMapIndexed { i, rs ->
                rs.trimEnd('\r').split('\t').mapIndexed { j, v ->
                    val raw = if (v.startsWith("=")) v.removePrefix("=") else v
                    Triple(r0 + i, c0 + j, raw)
                }
            }
            set(ed)
        } else {
            val st = copiedStyles ?: return
            // The copied grid is laid out from the anchor cell. The target keeps its own
            // background and alignment when they are set, and wrap stays on if either side has it.
            st.forEachIndexed { i, row -> row.forEachIndexed { j, cs -> current.setStyle(r0 + i, c0 + j) {
                cs.copy(bg = it.bg ?: cs.bg, hAlign = it.hAlign ?: cs.hAlign, wrap = it.wrap || cs.wrap)
            } } }
            changed()
        }
    }

    /** 서식만 붙여넣기용으로 기억한 선택 영역 스타일(행 × 열) */
    private var copiedStyles: List<List<CellStyle>>? = null
    private fun rememberStyles() {
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (rows.isEmpty() || cols.isEmpty()) return
        // The styles are stored row by row in selection order for pasteSpecial(false).
        copiedStyles = rows.map { r -> cols.map { c -> current.style(r, c) } }
    }


    /** 표 서식 — 첫 행 머리글 색·행 줄무늬 색·테두리를 선택 셀에 적용 */
    fun tableFormat(head: Int, band: Int) {
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (rows.isEmpty() || cols.isEmpty() || !editable()) return
        rows.forEachIndexed { i, r -> cols.forEach { c ->
            current.setStyle(r, c) { st ->
                val bd = 0xFF or (cols.size shl 12) or (i shl 16) or (c shl 28)
                // A negative head or band skips that colour. Row 0 takes head and is made bold,
                // odd rows take band, and other rows keep their background.
                val bg = when { i == 0 && head >= 0 -> head; band >= 0 && i % 2 == 1 -> band; else -> st.bg }
                st.copy(bg = bg, bold = st.bold || (i == 0 && head >= 0), border = bd, borderColor = 0x4A4A4A)
            }
        } }
        changed()
    }

    /** 테두리 — kind: "outline"=외곽선, "grid"=격자선, 그 밖=지우기.
     *  외곽선은 선택 영역의 실제 경계(위/아래/좌/우)에만 긋는다. */
    fun borders(kind: String) {
        val rows = table.selectedRows; val cols = table.selectedColumns
        if (rows.isEmpty() || cols.isEmpty() || !editable()) return
        rows.forEach { r -> cols.forEach { c ->
            current.setStyle(r, c) { st ->
                val first = r == rows.first(); val last = r == rows.last()
                val firstC = c == cols.first(); val lastC = c == cols.last()
                // An outline sets an edge nibble only for cells on the first or last selected row
                // or column; any other kind clears the border to 0.
                val bd = when (kind) {
                    "outline" -> 0xF0 or (if (first) 0xF else 0) or (if (lastC) (0xF shl 8) else 0) or
                        (if (last) (0xF shl 12) else 0) or (if (firstC) (0xF shl 16) else 0)
                    "grid" -> 0xFF or (cols.size shl 12) or (rows.size shl 16) or (c shl 28)
                    else -> 0
                }
                st.copy(border = bd, borderColor = 0x4A4A4A)
            }
        } }
        changed()
    }

    fun toggleWrap() {  // 선택의 줄바꿈이 전부 켜짐이면 끔(혼합이면 켬)
        // On an empty selection, all() is true, so the applied value is false.
        val all = selCells().all { p -> current.style(p.first, p.second).wrap }
        style { st -> st.copy(wrap = !all) }
    }
    /** 글꼴 크기(pt)를 선택 셀에 적용 */
    fun fontSize(pt: Float) = style { it.copy(fontSize = pt) }
    /** 글꼴 이름을 선택 셀에 적용 */
    fun fontName(name: String?) = style { it.copy(fontName = name) }
    /** 용지 크기(pt) — 알 수 없는 이름은 A4 */
    private fun paperPt(n: String) = when (n) {
        "A3" -> 841.89 to 1190.55; "Letter" -> 612.0 to 792.0
        "Legal" -> 612.0 to 1008.0; "B5" -> 515.91 to 728.5; else -> 595.28 to 841.89
    }
    var printSelectionOnly = false
}
