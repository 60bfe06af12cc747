/*
 * Serializes per-sheet metadata of EditSheet objects to text and restores it. write turns one
 * sheet into a single line of key=value fields joined by ';', always starting with its sheet
 * index. apply reads newline-separated lines of that form and mutates the matching sheets in
 * place. Free-text values go through b64 so they can't collide with the ';', ',', '|', ':' and '='
 * separators. Fields at their defaults are omitted, so apply leaves those properties untouched.
 */
package app.moa.desktop

import app.docviewer.api.CellRange
import java.util.Base64

/** 시트 메타데이터(필터/동결/조건부서식 등) 직렬화. */
object SheetMeta {
    // 구분자가 섞여 직렬화가 깨지지 않도록 URL-안전 Base64(패딩 없음)로 인코딩.
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray(Charsets.UTF_8))
    /**
     * Throws on text that isn't valid URL-safe Base64, and the exception escapes apply after
     * earlier lines have already been applied.
     */
    private fun u64(s: String) = String(Base64.getUrlDecoder().decode(s), Charsets.UTF_8)

    /**
     * For example, sheet 0 frozen at 2 rows and 1 column with note "hi" at (3,4) yields
     * "sheet=0;freeze=2,1;note=3,4,aGk".
     */
    fun write(i: Int, sh: EditSheet): String {
        val p = ArrayList<String>()
        p += "sheet=$i"
        if (sh.freezeRows > 0 || sh.freezeCols > 0) p += "freeze=${sh.freezeRows},${sh.freezeCols}"
        // Each filter column becomes "|col:" plus its Base64 values; an empty string encodes to
        // nothing, so a column whose only value is "" ends in a bare colon.
        sh.filterRow?.let { fr ->
            p += "filter=$fr" + sh.filterCols.entries.joinToString("") { (c, vs) -> "|$c:" + vs.joinToString(",") { b64(it) } }
        }
        sh.conds.forEach { c -> p += "cond=${c.r1},${c.c1},${c.r2},${c.c2},${c.op},${b64(c.v1)},${b64(c.v2)},${c.fill},${c.font}" }
        // Keys are (row, column) pairs, written as two integers before the value.
        sh.notes.forEach { (k, v) -> p += "note=${k.first},${k.second},${b64(v)}" }
        sh.links.forEach { (k, v) -> p += "link=${k.first},${k.second},${b64(v)}" }
        sh.printArea?.let { r -> p += "parea=${r.r1},${r.c1},${r.r2},${r.c2}" }
        // 기본값(세로·폭맞춤)이 아닐 때만 기록 — page=가로,폭맞춤
        if (sh.landscape || !sh.fitWidth) p += "page=${if (sh.landscape) 1 else 0},${if (sh.fitWidth) 1 else 0}"
        // 기본 여백(0.7/0.7/0.75/0.75)이 아닐 때만 기록
        if (!sh.margins.contentEquals(doubleArrayOf(0.7, 0.7, 0.75, 0.75)))
            p += "margin=" + sh.margins.joinToString(",") { it.toString() }
        sh.repeatRows?.let { p += "reprow=${it.first},${it.last}" }
        if (sh.protect) p += "prot=1"
        // apply accepts a record without the eighth field and treats the message as empty.
        sh.valids.forEach { v -> p += "valid=${v.r1},${v.c1},${v.r2},${v.c2},${v.kind},${b64(v.a)},${b64(v.b)},${b64(v.msg)}" }
        // 행 그룹(개요) — 접힌 상태 보존
        sh.groups.forEach { g -> p += "group=${g.r1},${g.r2},${if (g.collapsed) 1 else 0}" }
        // 머리글/바닥글(각각 base64) — 둘 다 비어 있으면 생략
        if (sh.header.isNotEmpty() || sh.footer.isNotEmpty()) p += "hf=${b64(sh.header)},${b64(sh.footer)}"
        // Workbook protection and names belong to the shared book, so only sheet 0's line carries
        // them.
        if (i == 0) {
            if (sh.book.protect) p += "bookprot=1"
            sh.book.names.forEach { (k, v) -> p += "name=${b64(k)},${b64(v)}" }
        }
        // 차트 — 범위·좌표·제목·옵션 보존. cols는 :로 구분, 없으면 빈 값
        sh.charts.forEach { c ->
            p += "chart=${c.type.name},${c.r1},${c.c1},${c.r2},${c.c2},${c.x},${c.y},${c.w},${c.h},${b64(c.title)}" +
                "," + (if (c.labels) 1 else 0) + "," + c.legend + "," + b64(c.yTitle) +
                "," + (c.cols?.joinToString(":") ?: "")
        }
        // Every free-text field is Base64, so the result holds no newline and stays one line for
        // apply.
        return p.joinToString(";")
    }

    /**
     * Lines without a numeric sheet index, or whose index is outside sheets, are skipped, and
     * unknown keys are ignored. conds, valids, groups and charts are appended to, so applying the
     * same text twice duplicates them. Malformed numbers or missing fields throw.
     */
    fun apply(text: String, sheets: List<EditSheet>) {
        for (line in text.lines()) {
            // Fields without '=' are dropped; limit 2 keeps the rest of the field as the value.
            val kv = line.split(';').mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 } }
            val idx = kv.firstOrNull { it[0] == "sheet" }?.get(1)?.toIntOrNull() ?: continue
            val sh = sheets.getOrNull(idx) ?: continue
            for ((k, v) in kv) when (k) {
                "freeze" -> { val a = v.split(','); sh.freezeRows = a[0].toInt(); sh.freezeCols = a[1].toInt() }
                "filter" -> { val b = v.split('|'); sh.setFilter(b[0].toInt())
                    // Empty tokens are filtered out before decoding, and any empty token restores
                    // the empty-string value written by write.
                    for (c in b.drop(1)) sh.filterCols[c.substringBefore(':').toInt()] =
                        c.substringAfter(':').split(',').filter { it.isNotEmpty() }.map { s -> u64(s) }.toSet() + if (c.substringAfter(':').split(',').contains("")) setOf("") else emptySet() }
                "cond" -> v.split(',').let { a -> sh.conds.add(EditSheet.CondRule(a[0].toInt(), a[1].toInt(), a[2].toInt(), a[3].toInt(), a[4], u64(a[5]), u64(a[6]), a[7].toInt(), a[8].toInt())) }
                "note" -> v.split(',').let { a -> sh.notes[a[0].toInt() to a[1].toInt()] = u64(a[2]) }
                "link" -> v.split(',').let { a -> sh.links[a[0].toInt() to a[1].toInt()] = u64(a[2]) }
                "parea" -> v.split(',').let { a -> sh.printArea = CellRange(a[0].toInt(), a[1].toInt(), a[2].toInt(), a[3].toInt()) }
                "page" -> v.split(',').let { a -> sh.landscape = a[0] == "1"; sh.fitWidth = a.getOrNull(1) != "0" }
                "margin" -> v.split(',').mapNotNull { it.toDoubleOrNull() }
                    .takeIf { it.size == 4 }?.let { sh.margins = it.toDoubleArray() }
                "hf" -> v.split(',').let { a -> sh.header = u64(a[0]); sh.footer = u64(a.getOrNull(1) ?: "") }
                "reprow" -> v.split(',').let { a -> sh.repeatRows = a[0].toInt()..a[1].toInt() }
                "prot" -> sh.protect = v == "1"
                "valid" -> v.split(',').let { a -> sh.valids.add(EditSheet.Valid(a[0].toInt(), a[1].toInt(), a[2].toInt(), a[3].toInt(), a[4], u64(a[5]), u64(a[6]), u64(a.getOrNull(7) ?: ""))) }
                "group" -> v.split(',').let { a -> sh.groups.add(EditSheet.RowGroup(a[0].toInt(), a[1].toInt(), a[2] == "1")) }
                "chart" -> v.split(',').let { a -> sh.charts.add(SheetChart(SheetChart.Type.valueOf(a[0]),
                    a[1].toInt(), a[2].toInt(), a[3].toInt(), a[4].toInt(), a[5].toFloat(), a[6].toFloat(), a[7].toFloat(), a[8].toFloat(), u64(a[9]),
                    a.getOrNull(10) == "1", a.getOrNull(11)?.toIntOrNull() ?: 0, a.getOrNull(12)?.let { x -> u64(x) } ?: "",
                    a.getOrNull(13)?.takeIf { it.isNotBlank() }?.split(';', ':')?.mapNotNull { s -> s.toIntOrNull() })) }
                "bookprot" -> sh.book.protect = v == "1"
                "name" -> v.split(',').let { a -> sh.book.names[u64(a[0])] = u64(a[1]) }
            }
        }
    }
}
