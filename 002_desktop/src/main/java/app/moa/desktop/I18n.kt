/*
 * UI language. Korean is the source language: every string in the code is Korean and passes
 * through unchanged while the language is "ko". For English, t() looks a string up in the table
 * below, then in the table's {0}/{1} patterns (longest first), and otherwise returns it as it is.
 * The choice is kept in the Java Preferences user node moa/settings, like Settings. install()
 * translates labels, buttons and tool tips as components are added to the screen.
 */
package app.moa.desktop

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Toolkit
import java.awt.event.ContainerEvent
import java.util.prefs.Preferences
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel

/** 화면 언어: 한국어 원문을 그대로 쓰거나 영어 표로 옮긴다. */
object I18n {
    /** 자리표시자가 든 표 항목: rx 는 원문 꼴, to 는 옮긴 꼴. */
    class Pat(val rx: Regex, val to: String)

    private val prefs: Preferences = Preferences.userRoot().node("moa/settings")

    /** "ko" 또는 "en". 바꾸면 저장되고 옮김 캐시를 비운다. 저장된 값이 없으면 한국어. */
    var lang: String = prefs.get("lang", "ko")
        set(v) { field = v; prefs.put("lang", v); synchronized(cache) { cache.clear() } }

    fun isKo() = lang == "ko"

    private val PH = Regex("\\{(\\d)}")
    private val cache = I18nCache()

    // 한국어 원문 → 영어: 시작 화면과 리본 탭 제목.
    private val en = mapOf(
        "홈" to "Home", "새로 만들기" to "New", "전체" to "All", "기타" to "Other",
        "어떤 형식이든 여기서 만들고 고칠 수 있어요" to "Create and edit any format here",
        "파일 열기 · 끌어와도 돼요" to "Open a file · or drag it here",
        "HWP 문서 · .hwp · .hwpx" to "HWP document · .hwp · .hwpx",
        "워드 호환 · .docx" to "Word compatible · .docx",
        "엑셀 호환 · .xlsx · .csv" to "Excel compatible · .xlsx · .csv",
        "파워포인트 호환 · .pptx" to "PowerPoint compatible · .pptx",
        "Moa 전용 형식" to "Moa formats",
        "HWP형 · HWP에서도 열려요" to "HWP type · opens in HWP too",
        "Word형 · 워드에서도 열려요" to "Word type · opens in Word too",
        "Sheet형 · 엑셀에서도 열려요" to "Sheet type · opens in Excel too",
        "Slide형 · 파워포인트 호환" to "Slide type · PowerPoint compatible",
        "서식으로 시작" to "Start from a template", "모두 보기  ({0}개)" to "See all  ({0})",
        "최근 문서" to "Recent documents", "휴대폰 파일" to "Phone files", "템플릿" to "Templates",
        "이 PC에서 열기" to "Open from this PC", "설정" to "Settings",
        "제품 등록 · 제품 키" to "Registration · product key", "언어 · Language" to "Language",
        "업데이트 확인" to "Check for updates", "프로그램 정보" to "About",
        "MoaHWP 문서 (.hwp)" to "MoaHWP document (.hwp)", "MoaDoc 문서 (.docx)" to "MoaDoc document (.docx)",
        "MoaSheet 표 (.xlsx)" to "MoaSheet sheet (.xlsx)", "MoaSlide 발표 (.pptx)" to "MoaSlide slides (.pptx)",
        ".moah  (HWP형)" to ".moah  (HWP type)", ".moaw  (Word형)" to ".moaw  (Word type)",
        ".moax  (Sheet형)" to ".moax  (Sheet type)", ".moap  (Slide형)" to ".moap  (Slide type)",
        "서식 모두 보기…" to "All templates…", "정품 등록됨" to "Registered",
        "제품 등록 필요" to "Registration needed", "제품 등록" to "Registration",
        "사용 기간 · {0}" to "Valid · {0}", "기간 제한 없음" to "No time limit",
        "제품 키를 넣어 주세요" to "Please enter your product key",
        "제품 정보" to "Product info", "제품 키 넣기" to "Enter product key",
        "아직 연 문서가 없어요. 파일을 이 창으로 끌어다 놓거나 ‘파일 열기’를 눌러 보세요." to
            "No documents yet. Drag a file onto this window or press ‘Open a file’.",
        "{0} 문서가 없어요." to "No {0} documents.", "오늘 {0}" to "Today {0}", "어제" to "Yesterday",
        "{0}월 {1}일" to "{0}/{1}", "휴대폰에서 받음" to "From phone", "문서" to "Documents",
        "바탕 화면" to "Desktop", "다운로드" to "Downloads", "내 폴더" to "My folders",
        "이름" to "Name", "위치" to "Location", "고친 때" to "Modified", "더 보기" to "More",
        "열기" to "Open", "들어 있는 폴더 열기" to "Open containing folder",
        "목록에서 빼기" to "Remove from list", "서식 이름 찾기" to "Search templates", "분류" to "Category",
        "파일·서식·기능 찾기 (초성도 돼요)" to "Search files, templates and features",
        "확인" to "OK", "취소" to "Cancel",
        "다시 시작하면 모든 화면에 적용돼요." to "Restart the program to apply it everywhere.",
        // 리본 탭
        "파일" to "File", "편집" to "Edit", "보기" to "View", "입력" to "Insert", "삽입" to "Insert",
        "서식" to "Format", "쪽" to "Page", "보안" to "Security", "검토" to "Review", "도구" to "Tools",
        "표" to "Table", "그리기" to "Draw", "도움말" to "Help", "레이아웃" to "Layout",
        "참조" to "References", "수식" to "Formulas", "데이터" to "Data", "페이지 레이아웃" to "Page Layout",
        "도형" to "Shape", "그림" to "Picture", "표 디자인" to "Table Design", "표 레이아웃" to "Table Layout",
        "디자인" to "Design", "슬라이드 쇼" to "Slide Show",
    )
    private val pats: List<Pat> by lazy {
        en.filterKeys { PH in it }.map { (k, v) -> Pat(Regex(k.split(PH).joinToString("(.+?)") { Regex.escape(it) }), v) }
            .sortedWith(PatLengthDescending)
    }

    /** s 를 지금 언어로. 표에 없는 글은 그대로. */
    fun t(s: String): String = if (isKo() || s.isEmpty()) s else synchronized(cache) {
        cache.getOrPut(s) {
            en[s] ?: pats.firstNotNullOfOrNull { p ->
                p.rx.matchEntire(s)?.let { m -> PH.replace(p.to) { m.groupValues[it.groupValues[1].toInt() + 1] } }
            } ?: s
        }
    }

    /** pattern 을 옮긴 뒤 {0}, {1}… 에 a 를 넣는다. */
    fun tf(pattern: String, vararg a: Any?): String =
        PH.replace(t(pattern)) { m -> a.getOrNull(m.groupValues[1].toInt())?.toString() ?: m.value }

    /** 시작할 때 한 번: 화면에 붙는 라벨·버튼 글자와 풍선 도움말을 옮긴다. */
    fun install() {
        Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
            if (e.id == ContainerEvent.COMPONENT_ADDED) swap((e as ContainerEvent).child)
        }, AWTEvent.CONTAINER_EVENT_MASK)
    }

    private fun swap(c: Component) {
        if (isKo()) return
        (c as? JLabel)?.let { l -> l.text?.let { l.text = t(it) } }
        (c as? AbstractButton)?.let { b -> b.text?.let { b.text = t(it) } }
        (c as? JComponent)?.let { j -> j.toolTipText?.let { j.toolTipText = t(it) } }
        (c as? Container)?.components?.forEach(::swap)
    }

    /** 언어 메뉴(시작 화면 설정). 고르면 저장하고, 새로 그리는 화면부터 그 언어로 보인다. */
    fun chooser(anchor: JComponent) {
        val m = MPopup()
        for ((code, name) in listOf("ko" to "한국어", "en" to "English")) m.addItem(name, checked = lang == code) {
            if (lang != code) { lang = code; MDialog.info(anchor, t("언어 · Language"), t("다시 시작하면 모든 화면에 적용돼요.")) }
        }
        m.show(anchor, 0, anchor.height)
    }
}

// Access-ordered LRU cache holding at most 4000 entries.
private class I18nCache : LinkedHashMap<String, String>(512, 0.75f, true) {
    /**
     * Eviction runs after an insert pushes the size past 4000.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>) = size > 4000
}

private object PatLengthDescending : Comparator<I18n.Pat> {
    /**
     * Arguments are swapped so longer patterns sort first; equal lengths compare equal.
     */
    override fun compare(a: I18n.Pat, b: I18n.Pat) = compareValues(b.rx.pattern.length, a.rx.pattern.length)
}

fun tr(s: String) = I18n.t(s)

val glyphA get() = if (I18n.isKo()) "가" else "A"
val glyphZ get() = if (I18n.isKo()) "하" else "Z"

/**
 * Outside Korean, known Hangul badges become Latin letters; others pass through unchanged.
 */
fun badgeLetter(s: String): String = if (I18n.isKo()) s else when (s) {
    "문" -> "W"
    "표" -> "S"
    "글" -> "D"
    "그" -> "I"
    "발" -> "P"
    else -> s
}
