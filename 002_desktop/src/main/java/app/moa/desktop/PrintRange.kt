/*
 * Turns a typed page-range string into distinct 1-based page numbers within the document, keeping
 * the order they first appear.
 */
package app.moa.desktop

/** 인쇄 페이지 범위 파서 — "3", "10-12", "1,3-5" → 중복 없는 페이지(1부터) 리스트(입력 순서). */
object PrintRange {
    fun parse(s: String, total: Int): List<Int> {
        val out = linkedSetOf<Int>()
        for (part in s.replace(Regex("\\s*([-~])\\s*"), "\$1").split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }) {
            val m = Regex("^(\\d*)\\s*[-~]\\s*(\\d*)$").find(part)
            if (m != null) {
                val a = m.groupValues[1].toIntOrNull() ?: 1
                val b = m.groupValues[2].toIntOrNull() ?: total
                // A missing start means 1 and a missing end means total, and reversed ends are
                // swapped, so with total 10 "8-" gives 8,9,10 and "5-3" gives 3,4,5.
                for (p in minOf(a, b)..maxOf(a, b)) if (p in 1..total) out.add(p)
            } else {
                part.toIntOrNull()?.let { if (it in 1..total) out.add(it) }
            }
        }
        return out.toList()
    }
}
