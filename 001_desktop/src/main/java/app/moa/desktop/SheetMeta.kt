/*
 * Converts each sheet's freeze panes, autofilter and charts to one line of semicolon-separated
 * key=value fields, and parses such lines back onto existing sheets. write builds the line for one
 * sheet index, and apply finds each line's sheet by its sheet field and changes it in place.
 * Filter values and chart titles are URL-safe Base64 without padding, so they never contain the ;
 * , | : = separators.
 */
package app.moa.desktop

/** Spreadsheet metadata — freeze panes, autofilter, charts — serialized one line per sheet. */
object SheetMeta {

    private fun b64(s: String) =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    private fun u64(s: String) = String(java.util.Base64.getUrlDecoder().decode(s))

    fun write(i: Int, sh: EditSheet): String {
        val parts = mutableListOf("sheet=$i")
        // Freeze is written only when a count is positive, so apply then leaves the sheet's freeze
        // values as they were.
        if (sh.freezeRows > 0 || sh.freezeCols > 0) parts += "freeze=${sh.freezeRows},${sh.freezeCols}"
        // Example: filter row 0 with values a and b in column 2 gives filter=0|2:YQ,Yg.
        sh.filterRow?.let { fr ->
            parts += "filter=" + "$fr" + sh.filterCols.entries.joinToString("") { (c, vs) ->
                "|$c:" + vs.joinToString(",") { b64(it) }
            }
        }
        for (ch in sh.charts) parts += "chart=${ch.type.name},${ch.r1},${ch.c1},${ch.r2},${ch.c2}," +
                "${ch.x},${ch.y},${ch.w},${ch.h},${b64(ch.title)}"
        return parts.joinToString(";")
    }

    fun apply(text: String, sheets: List<EditSheet>) {
        for (line in text.lines()) {
            // Splitting stops at the first '=', and fields without one are dropped.
            val kv = line.split(';').mapNotNull { it.split('=', limit = 2).let { p -> if (p.size == 2) p else null } }
            // A line with no numeric sheet field, or an index outside the list, is skipped.
            val i = kv.firstOrNull { it[0] == "sheet" }?.get(1)?.toIntOrNull() ?: continue
            val sh = sheets.getOrNull(i) ?: continue
            for ((k, v) in kv) when (k) {
                "freeze" -> { val f = v.split(','); sh.freezeRows = f[0].toInt(); sh.freezeCols = f[1].toInt() }
                "filter" -> { val ps = v.split('|'); sh.setFilter(ps[0].toInt())
                              // An empty item is read back as the empty-string value.
                              for (p in ps.drop(1)) { val c = p.substringBefore(':').toInt()
                                  sh.filterCols[c] = p.substringAfter(':').split(',')
                                      .map(::u64).toSet() } }
                "chart" -> { val a = v.split(',')
                             // Each chart field adds a chart to those the sheet already has.
                             sh.charts += SheetChart(SheetChart.Type.valueOf(a[0]),
                                 a[1].toInt(), a[2].toInt(), a[3].toInt(), a[4].toInt(), a[5].toFloat(), a[6].toFloat(), a[7].toFloat(), a[8].toFloat(), u64(a[9])) }
            }
        }
    }
}
