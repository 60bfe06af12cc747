/*
 * Stores named character-plus-paragraph formats in user preferences, one key per name. put and
 * remove write and flush, while get and all re-read and decode every entry. outlineOf answers from
 * a name-to-outline map built lazily from all(), which any write clears.
 */
package app.moa.desktop

import app.docviewer.api.Align
import java.util.prefs.Preferences

/**
 * 사용자가 이름을 붙여 저장한 서식의 **이름표 저장소** — 이름 → (글자모양+문단모양).
 * java.util.prefs 의 "moa/styles" 노드에 영속한다.
 * 직렬화는 0~5 = CharFmt(크기·굵게·기울임·밑줄·색·글꼴), 6~13 = ParaFmt(정렬·줄간격·… ·개요).
 */
object UserStyles {
    data class Def(val name: String, val cf: CharFmt, val pf: ParaFmt)

    private val p get() = Preferences.userRoot().node("moa/styles")
    /**
     * Null means stale; volatile so every thread sees the reset.
     */
    @Volatile private var cache: Map<String, Int>? = null   // 이름 → 개요 수준

    private fun enc(d: Def): String {
        val f = d.cf; val pa = d.pf
        // Fourteen fields are joined by the unit separator; the name is not stored here, only used
        // as the key.
        return listOf(
            f.size, f.bold, f.italic, f.underline, f.color, f.font ?: "",   // 0~5 글자모양
            pa.align.name, pa.lineSpacing, pa.indentLeft, pa.indentRight, pa.firstLine,  // 6~10 문단
            pa.spaceBefore, pa.spaceAfter, pa.outline).joinToString("\u001F")  // 11~13 개요까지
    }

    /**
     * A missing field, a bad number or an unknown align name gives null, so all() skips that
     * entry.
     */
    private fun dec(name: String, s: String): Def? = runCatching {
        val a = s.split("\u001F")
        val cf = CharFmt(
            size = a[0].toFloat(), bold = a[1].toBoolean(), italic = a[2].toBoolean(),
            underline = a[3].toBoolean(), color = a[4].toInt(), font = a[5].ifEmpty { null })
        val pf = ParaFmt(
            align = Align.valueOf(a[6]), lineSpacing = a[7].toInt(), indentLeft = a[8].toFloat(),
            indentRight = a[9].toFloat(), firstLine = a[10].toFloat(), spaceBefore = a[11].toFloat(),
            spaceAfter = a[12].toFloat(), style = name,
            outline = a[13].toInt())   // 13 = 개요 수준
        Def(name, cf, pf)
    }.getOrNull()

    fun all(): List<Def> = runCatching { p.keys().sorted().mapNotNull { k -> dec(k, p.get(k, "")) } }.getOrElse { emptyList() }
    fun get(name: String): Def? = all().firstOrNull { it.name == name }
    /**
     * The key keeps only the first 60 characters, and dec takes the name back from that key.
     */
    fun put(d: Def) { runCatching { p.put(d.name.take(60), enc(d)); p.flush() }; cache = null }
    fun remove(name: String) { runCatching { p.remove(name); p.flush() }; cache = null }
    /** 이름의 개요 수준(없으면 0). ★ 결과는 캐시되며 put/remove 때 비워진다. */
    fun outlineOf(name: String): Int { val c = cache ?: all().associate { it.name to it.pf.outline }.also { cache = it }; return c[name] ?: 0 }
}
