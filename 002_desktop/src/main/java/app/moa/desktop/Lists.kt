/*
 * Documents without list paragraphs skip the copy entirely; otherwise each list paragraph of the
 * copy loses its leading marker and is re-indented.
 */
package app.moa.desktop

import app.docviewer.api.ListMarks

/**
 * 목록 문단의 글머리 표시를 떼고 왼쪽 들여쓰기를 줄인 사본을 돌려준다.
 * 목록 문단이 하나도 없으면 원본을 그대로 돌려준다.
 */
object Lists {
    fun strip(doc: EDoc): EDoc {
        if (doc.blocks.none { it is EPara && it.pfmt.list != 0 }) return doc
        val d = doc.copy()
        for (b in d.blocks) {
            val p = b as? EPara ?: continue
            if (p.pfmt.list == 0) continue
            val n = ListMarks.markerLength(p.text)
            if (n > 0) p.delete(0, n)
            // The left indent drops by 14 and is floored at zero, so 20 becomes 6 and 10 becomes
            // 0.
            p.pfmt = p.pfmt.copy(indentLeft = (p.pfmt.indentLeft - 14f).coerceAtLeast(0f), firstLine = 0f)
        }
        return d
    }
}
