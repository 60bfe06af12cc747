/*
 * Finds likely Korean spelling and spacing mistakes in a string and returns each as a span with a
 * suggested replacement. A call to check runs two passes: first the word-pair dictionary (user
 * pairs plus the bundled list), then the regex grammar rules. Both passes write into one shared
 * per-character flag array, so a span claimed earlier blocks any later hit that overlaps it.
 * Results are kept in a bounded cache. Settings live in Preferences, and every setter that changes
 * what check would return also clears the cached results.
 */
package app.moa.desktop

import java.util.prefs.Preferences

/**
 * 로컬 맞춤법 검사 — 명백한 오타·띄어쓰기 오류를 잡는다.
 * - 리소스(spell_ko.tsv)의 [잘못된 말][바른 말] 목록을 불러와 쓴다 (설정에서 끌 수 있음).
 * - 어절 단위 사전은 아니므로, 빈출 오타와 띄어쓰기 규칙만 담았다.
 */
object Spell {
    // 빈출 문법 오류 정규식 — (패턴, 교체식, 이유). 사전 목록으로는 못 잡는 활용·띄어쓰기.
    private class GrammarRule(pattern: String, val to: String, val why: String) {
        /**
         * Each pattern is compiled once, when the rule list is built.
         */
        val regex = Regex(pattern)
    }
    /**
     * List order is also priority: a rule whose match overlaps text already claimed by an earlier
     * rule or by a dictionary hit is skipped.
     */
    private val grammar = listOf(
        // '할 수' 류 — 의존 명사 '수'는 띄어 쓴다
        GrammarRule("([가-힣]+[을를])수(있|없)", "$1 수 $2", "의존 명사 ‘수’는 띄어 씁니다"),
        GrammarRule("([가-힣]*[ㄹ을할갈볼올줄될알살쓸])수(있|없)", "$1 수 $2", "의존 명사 ‘수’는 띄어 씁니다"),
        GrammarRule("([가-힣]*[ㄹ을할갈볼올줄될알살쓸])수(밖에)", "$1 수$2", "의존 명사 ‘수’는 띄어 씁니다"),
        GrammarRule("(할|갈|볼|올|먹을|있을|없을|될|줄|잘|살)때", "$1 때", "‘때’는 띄어 씁니다"),
        GrammarRule("([가-힣]+(?:는|은|던|을|ㄹ|할|한|된|될))것(이|을|은|도|만|과|처럼|같)", "$1 것$2", "의존 명사 ‘것’은 띄어 씁니다"),
        GrammarRule("수 밖에", "수밖에", "‘밖에’는 조사라 붙여 씁니다"),
        // 안 되/돼
        GrammarRule("안되(요|서)", "안 돼$1", "‘안 되다’는 띄어 쓰고 ‘되어’는 ‘돼’로 줄여 씁니다"),
        GrammarRule("안되(면|고|니|지|는|게)", "안 되$1", "부정의 ‘안’은 띄어 씁니다"),
        GrammarRule("안돼", "안 돼", "부정의 ‘안’은 띄어 씁니다"),
        // 되/돼·않/안 등 축약 실수
        GrammarRule("되요", "돼요", "‘되어요’의 준말은 ‘돼요’입니다"),
        GrammarRule("되서", "돼서", "‘되어서’의 준말은 ‘돼서’입니다"),
        GrammarRule("되버", "돼 버", "‘되어 버리다’는 ‘돼 버리다’입니다"),
        GrammarRule("않되", "안 되", "‘아니 되다’는 ‘안 되다’입니다"),
        GrammarRule("않하", "안 하", "‘아니 하다’는 ‘안 하다’입니다"),
        GrammarRule("않한", "안 한", "‘아니 한’은 ‘안 한’입니다"),
        GrammarRule("(?<![가-힣])안(하|가|먹|오|읽)(고|면|서|요|지|니|는|았|었)", "안 $1$2", "부정의 ‘안’은 띄어 씁니다"),
        GrammarRule("할려고", "하려고", "‘하려고’가 바른 말입니다"),
        GrammarRule("갈려고", "가려고", "‘가려고’가 바른 말입니다"),
        GrammarRule("볼려고", "보려고", "‘보려고’가 바른 말입니다"),
        GrammarRule("뵈요", "봬요", "‘뵈어요’의 준말은 ‘봬요’입니다"),
        GrammarRule("아니예요", "아니에요", "‘아니다’ 뒤에는 ‘-에요’를 씁니다"),
        GrammarRule("이였(다|고|습|는|던)", "이었$1", "‘이었-’이 바른 말입니다"),
        GrammarRule("되어지(다|고|는|면|며)", "되$1", "‘되어지다’는 이중 피동입니다"),
        GrammarRule("보여지(다|고|는|면|며)", "보이$1", "‘보여지다’는 이중 피동입니다"),
        GrammarRule("던지 말던지", "든지 말든지", "고르는 뜻에는 ‘-든지’를 씁니다"),
        GrammarRule("어떻해", "어떡해", "‘어떻게 해’의 준말은 ‘어떡해’입니다"),
        // 띄어쓰기
        GrammarRule("([가-힣]{2,}) \\1(?=[ .,!?]|$)", "$1", "같은 낱말이 두 번 나왔어요"),
        GrammarRule("([.?!])([가-힣])", "$1 $2", "문장 부호 뒤에는 띄어 씁니다"),
        GrammarRule("  +", " ", "빈칸이 여러 개예요"),
    )

    /** spell_ko.tsv(`[잘못]\t[바른]`)를 지연 로드. 길이 긴 것 우선(긴 구절을 먼저 매칭). */
    private val rules: List<Pair<String, String>> by lazy {
        // If the resource is missing, this yields an empty string, so the bundled list is simply
        // empty. Only the first tab splits a line.
        Spell::class.java.getResourceAsStream("/lang/spell_ko.tsv")?.readBytes()
            ?.toString(Charsets.UTF_8).orEmpty()
            .lines()
            .filter { it.isNotBlank() && !it.startsWith("#") && it.contains('\t') }
            .map { val p = it.substringBefore('\t'); val c = it.substringAfter('\t'); p to c }
            .sortedByDescending { it.first.length }
    }

    /** 무시할 오타들 — 검사 결과에서 뺀다. */
    val ignored = HashSet<String>()

    var live = true

    /** 검사 결과 캐시 — 같은 글은 다시 검사하지 않는다(최근 400개까지). */
    private val cache = object : LinkedHashMap<String, List<Hit>>(256, 0.75f, true) {
        // The third constructor argument turns on access order, so each lookup refreshes an entry.
        // Once there are more than 400 entries, the least recently used one is evicted.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<Hit>>) = size > 400
    }

    // ── 사용자 설정 (Preferences에 저장)
    private val pref get() = Preferences.userRoot().node("moa/spell")
    /**
     * Toggling the bundled dictionary changes the merged rule list, so both the merged list and
     * the result cache are reset.
     */
    var useWords: Boolean get() = pref.getBoolean("words", true); set(v) { pref.putBoolean("words", v); rulesCache = null; cache.clear() }
    var useGrammar: Boolean get() = pref.getBoolean("grammar", true); set(v) { pref.putBoolean("grammar", v); cache.clear() }
    /** 허용 단어 — 검사 결과에서 뺀다. 한 줄에 하나. */
    var userOk: List<String>
        get() = pref.get("ok", "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        set(v) { pref.put("ok", v.map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString("\n").take(7000)); okCache = null; cache.clear() }
    /** 사용자 사전 [잘못된 말, 바른 말] 쌍 — 기본 사전에 덧붙여 같이 검사한다. 한 줄에 탭으로 구분. */
    var userRules: List<Pair<String, String>>
        get() = pref.get("rules", "").split('\n').mapNotNull {
            // A line without exactly one tab is dropped. The right-hand side may still be blank.
            val f = it.split('\t'); if (f.size == 2 && f[0].isNotBlank()) f[0].trim() to f[1].trim() else null
        }
        set(v) {
            // When the same wrong word appears more than once, only its first pair is kept.
            pref.put("rules", v.filter { it.first.isNotBlank() }.distinctBy { it.first }
                .joinToString("\n") { "${it.first}\t${it.second}" }.take(7000))
            rulesCache = null; cache.clear()
        }
    // 허용/사전은 설정 변경 때만 바뀌니 한 번만 합치고(매 어절 검사마다 재변환 안 함)
    @Volatile private var okCache: Set<String>? = null
    @Volatile private var rulesCache: List<Pair<String, String>>? = null
    /**
     * The set is rebuilt lazily after the userOk setter clears it.
     */
    private fun okSet(): Set<String> = okCache ?: userOk.toHashSet().also { okCache = it }
    /**
     * For example, with pairs for "AB" and "B", "AB" sorts first and claims its span, so the "B"
     * inside it is never reported.
     */
    private fun activeRules(): List<Pair<String, String>> = rulesCache ?: (userRules + if (useWords) rules else emptyList())
        .sortedByDescending { it.first.length }.also { rulesCache = it }

    /** 힌트 설명 — 설명이 없는 사전 오타쌍에는 기본 문구를 만든다. */
    fun guide(h: Hit): String = h.why.ifEmpty {
        // Dictionary hits carry an empty why, so the text is built here from the user pairs as
        // currently stored.
        if (userRules.any { it.first == h.wrong }) "사용자 사전에 넣은 말: ‘${h.wrong}’은(는) ‘${h.right}’(으)로 고칩니다"
        else "‘${h.wrong}’은(는) 표준어·맞춤법에 맞게 ‘${h.right}’(으)로 씁니다"
    }

    /**
     * start and end are indices into the checked text, with end exclusive.
     */
    data class Hit(val start: Int, val end: Int, val wrong: String, val right: String, val why: String = "")  // 원문 [start,end) → right

    fun check(text: String): List<Hit> {
        if (text.isEmpty()) return emptyList()
        /**
         * Cached lists are stored unfiltered and filtered on every read, so a change to ignored
         * takes effect without clearing the cache.
         */
        cache[text]?.let { return it.filter { h -> h.wrong !in ignored && h.wrong !in okSet() } }
        val out = ArrayList<Hit>()
        val used = BooleanArray(text.length)
        // 사전(기본+사용자 합친 목록) — 긴 것 우선 매칭
        for ((w, r) in activeRules()) {
            var i = text.indexOf(w)
            // The search resumes at i + 1, so overlapping occurrences are still tried against the
            // used flags.
            while (i >= 0) { val e = i + w.length; if ((i until e).none { used[it] }) { out.add(Hit(i, e, w, r)); (i until e).forEach { used[it] = true } }; i = text.indexOf(w, i + 1) }
        }
        // 문법 오류 정규식
        if (useGrammar) for (g in grammar) {
            for (m in g.regex.findAll(text)) {
                val s = m.range.first; val e = m.range.last + 1
                // Empty matches are skipped, as are matches touching an already claimed character.
                if (e <= s || (s until e).any { used[it] }) continue
                // The rule is re-applied to the matched text alone to build the replacement.
                val repl = try { g.regex.replace(m.value, g.to) } catch (ex: Exception) { continue }
                if (repl == m.value) continue
                // This applies only to the punctuation-spacing rule. A period right after a digit,
                // as in "1.항목", is not flagged.
                if (g.to == "\$1 \$2" && m.value[0] == '.' && s > 0 && text[s - 1].isDigit()) continue  // 숫자 뒤 마침표는 건너뜀
                if (g.to == "이었\$1" && s > 0 && text[s - 1] in '가'..'힣' && (text[s - 1] - '가') % 28 == 0) continue  // 받침 없는 글자 뒤 ‘이’는 낱말의 일부일 수 있음
                out.add(Hit(s, e, m.value, repl, g.why))
                (s until e).forEach { used[it] = true }
            }
        }
        /**
         * The two passes add hits out of text order, so they are sorted by start here.
         */
        if (out.size > 1) out.sortBy { it.start }
        cache[text] = out
        return out.filter { it.wrong !in ignored && it.wrong !in okSet() }
    }
}
