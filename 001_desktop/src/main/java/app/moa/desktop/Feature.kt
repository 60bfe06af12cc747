package app.moa.desktop

/**
 * features.tsv 의 한 줄에 해당하는 기능 항목.
 */
class Feature(
    val id: String,
    val parent: String,
    val depth: Int,
    val tab: String,
    val area: String,
    /** "한/글: 파일 만들기" 형태의 기능 이름. */
    val name: String,
    /** 메뉴 경로. */
    val path: String,
    /** 묶음 항목인지 여부. */
    val group: Boolean,
    val note: String,
    /** 안내 주소. 없으면 빈 문자열. */
    val url: String,
) {
    val children = ArrayList<Feature>()

    /** 이름에서 ": " 앞 접두어를 떼고 rename 규칙을 적용한 짧은 이름. */
    val label: String
        get() {
            // With no ": " the whole name is kept, and a blank remainder such as "X: " also falls
            // back to it.
            val base = name.substringAfter(": ", name).ifBlank { name }
            // Rules run in list order, each on the previous result.
            return rename.fold(base) { acc, (from, to) -> acc.replace(from, to) }
        }

    /** note 가 "제외"·"향후"로 시작하거나 "대체"를 담으면 빠진 기능으로 본다. */
    val excluded: Boolean
        get() = note.startsWith("제외") || note.startsWith("향후") || "대체" in note
}
