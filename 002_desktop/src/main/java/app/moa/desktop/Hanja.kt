/*
 * Converts between Hangul and Hanja using lazily loaded TSV resources and user-defined words
 * stored in java.util.prefs Preferences. Hangul-to-Hanja lookups go through forSyllable, which
 * orders byReading candidates by INITIAL_L and COMMON, and word, which prefers user words over
 * built-in words. Hanja-to-Hangul lookups go through toHangul, which tries whole-word reverse
 * lookups before per-character readings adjusted by dueum. userCache holds the user words and is
 * cleared after every put or remove, so the next userWords call re-reads Preferences.
 */
package app.moa.desktop

import java.util.prefs.Preferences

/**
 * 음절(한글 1자) ↔ 한자 사전. 리소스 /lang/hanja*.tsv 에서 읽음.
 * hanja.tsv 형식: hangul<TAB>후보<TAB>rare 후보
 */
object Hanja {
    /**
     * A line needs a single-character reading and a candidate column; a missing rare column
     * becomes "". A missing resource gives an empty map, and with duplicate readings toMap keeps
     * the last line.
     */
    private val byReading: Map<Char, Pair<String, String>> by lazy {
        Hanja::class.java.getResourceAsStream("/lang/hanja.tsv")?.bufferedReader()?.readLines()
            ?.filter { it.isNotBlank() && !it.startsWith("#") }
            ?.mapNotNull { l ->
                val p = l.split('\t'); if (p.size >= 2 && p[0].length == 1) p[0][0] to (p[1] to (p.getOrElse(2) { "" })) else null
            }?.toMap() ?: emptyMap()
    }
    /** 한자 → 음(독음) */
    private val readings: Map<Char, String> by lazy {
        // There is no tab here: the first character is the Hanja and the rest of the line is its
        // reading.
        Hanja::class.java.getResourceAsStream("/lang/hanja_read.tsv")?.bufferedReader()?.readLines()
            ?.filter { it.length >= 2 && !it.startsWith("#") }?.associate { it[0] to it.substring(1) } ?: emptyMap()
    }
    /**
     * The filter above keeps only lines of two or more characters, so every value is non-empty and
     * value[0] is safe.
     */
    private val readingOf: Map<Char, Char> by lazy { readings.mapValues { it.value[0] } }   // 한자 → 대표 음절
    /** 내장 단어 사전: 한글 → 한자 */
    private val words: Map<String, String> by lazy {
        Hanja::class.java.getResourceAsStream("/lang/hanja_words.tsv")?.bufferedReader()?.readLines()
            ?.filter { it.contains('\t') }?.associate { it.substringBefore('\t') to it.substringAfter('\t') } ?: emptyMap()
    }
    // ── 단어 사전: 내장 + 사용자(Preferences에 저장) ──
    @Volatile private var userCache: Map<String, String>? = null
    private val upref get() = Preferences.userRoot().node("moa/hanja")

    /** 단어 → 한자. 사용자 단어 우선, 없으면 내장 단어 */
    fun word(w: String): String? = userWords()[w] ?: words[w]

    /** 내장 단어 사전만 조회 */
    fun builtinWord(w: String): String? = words[w]

    /** 사용자가 등록한 단어(빈 값 제외). 읽기 실패 시 빈 맵 */
    fun userWords(): Map<String, String> = userCache ?: runCatching {
        // If keys() throws, the empty map is cached too, so it stays until the next put or remove.
        upref.keys().associateWith { upref.get(it, "") }.filterValues { it.isNotEmpty() }
    }.getOrDefault(emptyMap()).also { userCache = it }
    fun putUserWord(hangul: String, hanja: String) {
        // Both sides are trimmed and cut to 40 characters. A failure is swallowed, but the cache
        // is still cleared.
        runCatching { upref.put(hangul.trim().take(40), hanja.trim().take(40)); upref.flush() }
        userCache = null
    }
    fun removeUserWord(hangul: String) { runCatching { upref.remove(hangul); upref.flush() }; userCache = null }
    /** 한자(1자 또는 단어) → 한글 발음. 사용자·내장 단어 사전에 있으면 그 단어를 그대로 씀 */
    fun toHangul(s: String): String {
        // The reverse lookup is a linear scan and matches only when the whole string equals a
        // stored value.
        userWords().entries.firstOrNull { it.value == s }?.let { return it.key }
        words.entries.firstOrNull { it.value == s }?.let { return it.key }
        val sb = StringBuilder(); var inWord = false
        for (h in s) {
            val r = readingOf[h]
            // A non-Hanja character ends the word, so the next Hanja counts as a word start again.
            if (r == null) { sb.append(h); inWord = false }
            // 단어 첫 음절에만 두음법칙 적용
            else { sb.append(if (inWord) r else dueum(r)); inWord = true }
        }
        return sb.toString()
    }
    /** 단어 첫머리 음절 두음법칙: ㄴ+ㅑㅕㅖㅛㅠㅣ→ㅇ(녀→여), ㄹ+같은 모음→ㅇ(리→이), 그 밖의 ㄹ→ㄴ(로→노) */
    private fun dueum(r: Char): Char {
        if (r !in '가'..'힣') return r
        // A syllable is 0xAC00 + (cho*21 + jung)*28 + jong, and 588 = 21*28. For 녀 (0xB140), ch=2
        // and jung=6.
        val jung = ((r.code - 0xAC00) % 588) / 28
        val iy = jung in setOf(2, 6, 7, 12, 17, 20)   // ㅑ ㅕ ㅖ ㅛ ㅠ ㅣ
        val ch = (r.code - 0xAC00) / 588
        return when (ch) {
            2 -> if (iy) withCho(r, 11) else r        // ㄴ → ㅇ / 유지 (초성 인덱스 2 → 11)
            // For 로, ch=5 and jung=8 (not in the set), so this returns 노.
            5 -> withCho(r, if (iy) 11 else 2)        // ㄹ → ㅇ / ㄴ
            else -> r
        }
    }

    /** 한자 훈(뜻). 미수록=null */
    fun meaning(c: Char): String? = meanings[c]

    /** c가 한자(색인의 hanja 값)인가 */
    fun isHanja(c: Char): Boolean = c in readingOf

    // 초성 ㄹ 음절의 후보 중 앞에 둘 한자
    private const val INITIAL_L = "理利里李力歷論錄料了來令領例禮路勞老綠龍流留柳類律率立林臨良量兩旅麗連練列烈廉令靈六陸倫輪栗隆陵"

    /** 자주 쓰는 한자. 앞에 있을수록 후보에서 먼저 나옴 */
    private const val COMMON = "況皇一二三四五六七八九十百千萬年月日火水木金土人大中小上下山川天地國家學校生先韓漢字文化社會經濟政治法民主自由平和世界時間空長短東西南北前後左右内外入出男女子父母兄弟夫妻王公私心身手足口目耳面頭力名正直安全新古高低多少有無同異今昔明暗春夏秋冬朝夕晝夜開閉來去行住食衣色白黑紅青黃問答言語話說讀書記文章理論利用使事業工場市場商品物價金錢銀行計算數量分合半全部重要必要變化發展進步改革保護管理經營企業會議決定意見計劃目的方法結果原因關係問題解決責任義務權利法律規則制度政府行政國民市民住民社會福祉敎育學習硏究科學技術情報通信交通運動健康病院醫師藥品安全危險事故災害消防警察軍事平和統一外交貿易輸出輸入產業農業漁業工業商業觀光文化藝術音樂美術歷史傳統宗敎思想哲學道德心理感情愛情希望夢想努力成功失敗勝利敗北競爭協力支援參加參與代表選擧投票議員委員長官次官局長課長部長社長會長職員勞動賃金雇用就業退職年金保險稅金豫算資本投資貯蓄利益損害費用收入支出所得財產土地建物住宅道路鐵道港灣空港電氣電子機械自動車船舶航空宇宙環境自然生命動物植物海洋氣候溫度"

    /** 한자 → 훈(뜻). 형식: 한자<TAB>훈 */
    private val meanings: Map<Char, String> by lazy {
        Hanja::class.java.getResourceAsStream("/lang/hanja_mean.tsv")?.bufferedReader()?.readLines()
            ?.filter { it.length >= 3 && !it.startsWith("#") && it[1] == '\t' }?.associate { it[0] to it.substring(2) } ?: emptyMap()
    }

    private fun isSyl(c: Char) = c in '가'..'힣'
    private fun cho(c: Char) = (c.code - 0xAC00) / 588
    /**
     * The remainder mod 588 keeps the medial and the final, so only the initial changes. For
     * example, 녀 with 11 gives 여.
     */
    private fun withCho(c: Char, ch: Int) = (0xAC00 + ch * 588 + ((c.code - 0xAC00) % 588)).toChar()

    /**
     * 음절 → 한자 후보. 기본 후보를 정렬(초성 ㄹ이면 INITIAL_L 우선, 이어 COMMON 순)하고,
     * [rare]=true 면 나머지 후보를 뒤에 덧붙임.
     */
    fun forSyllable(c: Char, rare: Boolean = false): List<Char> {
        if (!isSyl(c)) return emptyList()
        val keys = linkedSetOf(c)
        val com = StringBuilder(); val more = StringBuilder()
        for (k in keys) byReading[k]?.let { com.append(it.first); more.append(it.second) }
        val l = cho(c) == 5
        // Candidates from INITIAL_L come first only when the initial is ㄹ. Then the position in
        // COMMON decides, and characters absent from COMMON go last. distinct keeps the first copy
        // when a rare candidate repeats a common one.
        val all = com.toList().sortedWith(compareBy({ if (l && it !in INITIAL_L) 1 else 0 }, { COMMON.indexOf(it).let { ix -> if (ix < 0) Int.MAX_VALUE else ix } })) +
            (if (rare) more.toList() else emptyList())
        return all.distinct()
    }

    /** 색인용 첫 글자: 한자는 음으로 바꾼 뒤 한글은 초성(겹자음은 홑자음), 라틴 문자는 대문자, 숫자 등은 '#' */
    fun chosung(c0: Char): Char {
        val c = readingOf[c0] ?: c0
        if (c in '가'..'힣') {
            // The table has 19 entries, one per initial, and doubled consonants map to their plain
            // form. For example, 까 has index 1, which gives ㄱ.
            return "ㄱㄱㄴㄷㄷㄹㅁㅂㅂㅅㅅㅇㅈㅈㅊㅋㅌㅍㅎ"[(c.code - 0xAC00) / 588]
        }
        // Letters below U+0250 are uppercased. Other letters are returned unchanged, and digits
        // and non-letters become '#'.
        if (c.isLetter() && c < '\u0250') return c.uppercaseChar()
        if (c.isDigit()) return '#'
        return if (c.isLetter()) c else '#'
    }
}
