/*
 * Fills in automatic fields. autoValue computes a field's current text, and refreshAuto walks each
 * paragraph, finds runs of characters tagged with the same auto kind and rewrites each run whose
 * text differs.
 */
package app.moa.desktop

import java.io.File
import java.time.LocalDate

const val DEFAULT_FONT = "함초롬바탕"

/** 자동 필드 종류([kind])의 현재 값 — 날짜, 파일 경로, 그 밖엔 파일 이름. 파일이 없으면 [untitled]. */
internal fun autoValue(kind: String, file: File?, untitled: String = "새 문서"): String = when (kind) {
    "DATE" -> LocalDate.now().let { "${it.year}년 ${it.monthValue}월 ${it.dayOfMonth}일" }
    "PATH" -> file?.absolutePath ?: untitled
    else -> file?.name ?: untitled
}

/** 본문 안의 자동 필드 글자를 새 값으로 고쳐쓴다. 서식은 그 곳의 것을 그대로 이어받고,
 *  값이 그대로면 건드리지 않는다. 하나라도 바꿨으면 true. */
internal fun EDoc.refreshAuto(file: File?, untitled: String = "새 문서"): Boolean {
    var changed = false
    for (b in blocks) {
        val p = b as? EPara ?: continue
        var i = 0
        while (i < p.length) {
            val kind = p.fmts[i].auto
            if (kind == null) { i++; continue }
            var j = i
            // A run of the same kind is replaced as one unit.
            while (j < p.length && p.fmts[j].auto == kind) j++
            val value = autoValue(kind, file, untitled)
            // 새 값이 비어 있으면 그대로 둔다.
            if (p.text.substring(i, j) != value && value.isNotEmpty()) {
                val fmt = p.fmts[i]
                p.delete(i, j)
                p.insert(i, value, fmt)
                changed = true
                // Resumes after the inserted text, e.g. a 5-character name replaced by a
                // 10-character one moves j to i + 10.
                j = i + value.length
            }
            i = j
        }
    }
    return changed
}
