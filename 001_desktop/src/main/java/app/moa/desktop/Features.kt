/*
 * Parses a bundled tab-separated feature table once, on first use, attaches each row under the row
 * its parent id names, and offers id lookup and per-tab top-level entries.
 */
package app.moa.desktop

/** 데스크톱 쪽 기능 목록. */
internal object Features {
    /**
     * A missing resource yields an empty list; the header line is skipped.
     */
    val all: List<Feature> by lazy {
        val txt = Features::class.java.getResourceAsStream("/features.tsv")
            ?.readBytes()?.toString(Charsets.UTF_8) ?: ""
        val list = txt.lineSequence().drop(1).filter { it.isNotBlank() }.map { l ->
            val c = l.split("\t")
            Feature(c[0], c[1], c[2].toInt(), c[3], c[4], c[5], c[6], c[7] == "1",
                c.getOrElse(8) { "" }, c.getOrElse(9) { "" })
        }.toList()
        val byId = list.associateBy { it.id }
        // Unknown parent ids leave a row unlinked.
        list.forEach { f -> byId[f.parent]?.children?.add(f) }
        list
    }

    val byId: Map<String, Feature> by lazy { all.associateBy { it.id } }

    val tabs = listOf("파일", "편집", "보기", "입력", "서식", "쪽", "보안", "검토", "도구", "표", "그리기", "도움말")

    /** 탭의 대표 기능(depth 1, 또는 자식 없는 depth 0). */
    fun top(tab: String): List<Feature> =
        all.filter { it.tab == tab && (it.depth == 1 || (it.depth == 0 && it.children.isEmpty())) }
}
