/*
 * Stateless string helpers: today's date, toggling between ASCII and fullwidth forms, case
 * inversion, enclosed-character forms, Hangul romanization, and adding or removing thousands
 * separators. romanize breaks each precomposed syllable into initial, medial and final indexes by
 * arithmetic on its code point. It looks those indexes up in the jamo tables and changes a final
 * by the initial of the syllable after it. addCommas shares the num regex, which limits grouping
 * to bare integer runs.
 */
package app.moa.desktop

import java.time.LocalDate

/** Text helpers, Hangul-aware. */
object Text {
    /**
     * The tables follow Unicode syllable order: 19 initials, 21 medials, and 28 finals where index
     * 0 is no final. Initial 11, the silent ㅇ, is empty.
     */
    private val initialJamo = arrayOf("g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s",
        "ss", "", "j", "jj", "ch", "k", "t", "p", "h")
    private val medialJamo = arrayOf("a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa",
        "wae", "oe", "yo", "u", "wo", "we", "wi", "yu", "eu", "ui", "i")
    private val finalJamo = arrayOf("", "k", "k", "k", "n", "n", "n", "t", "l", "k",
        "m", "l", "l", "l", "p", "l", "m", "p", "p", "t", "t", "ng", "t", "t", "k", "t", "p", "t")
    // Spellings of a final consonant carried over into a following ㅇ-initial syllable.
    private val carry = arrayOf("", "g", "kk", "gs", "n", "nj", "nh", "d", "r", "lg",
        "lm", "lb", "ls", "lt", "lp", "lh", "m", "b", "bs", "s", "ss", "ng", "j", "ch", "k", "t", "p", "h")

    /**
     * Year, month and day without zero padding, each followed by a period.
     */
    fun today(): String {
        val d = LocalDate.now(); return "${d.year}. ${d.monthValue}. ${d.dayOfMonth}."
    }

    /** Fullwidth ⇄ halfwidth. */
    fun toggleWidth(s: String): String {
        // If any ASCII printable character or space is present, all of them become fullwidth.
        // Otherwise fullwidth characters turn back. The offset 0xFEE0 maps '!' (0x21) to U+FF01.
        val toFull = s.any { it in '!'..'~' || it == ' ' }
        return if (toFull) s.map { c -> when { c in '!'..'~' -> c + 0xFEE0; c == ' ' -> '　'; else -> c } }.joinToString("")
        else s.map { c -> when { c in '！'..'～' -> c - 0xFEE0; c == '　' -> ' '; else -> c } }.joinToString("")
    }

    /** Upper ⇄ lower case, letter by letter. */
    fun invertCase(s: String): String =
        s.map { if (it.isUpperCase()) it.lowercaseChar() else it.uppercaseChar() }.joinToString("")

    /** Spaces become fullwidth underscores (＿). */
    fun spaceToWideUnderscore(s: String): String = s.replace(' ', '＿')

    fun circled(s: String): String {
        // Only standalone 1–20 convert, so "7" becomes U+2466 but "123" stays as it is. Hangul
        // syllables, jamo and Latin letters then map by their index in each list.
        val nums = Regex("(?<!\\d)(1[0-9]|20|[1-9])(?!\\d)")
        val t = nums.replace(s) { m -> (0x2460 + (m.value.toInt() - 1)).toChar().toString() }
        val ga = "가나다라마바사아자차카타파하"
        val jamo = "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ"
        return t.map { c ->
            when {
                ga.indexOf(c) >= 0 -> (0x326E + ga.indexOf(c)).toChar()
                jamo.indexOf(c) >= 0 -> (0x3260 + jamo.indexOf(c)).toChar()
                c in 'a'..'z' -> (0x24D0 + (c - 'a')).toChar()
                c in 'A'..'Z' -> (0x24B6 + (c - 'A')).toChar()
                else -> c
            }
        }.joinToString("")
    }

    /** Hangul → Latin transcription. */
    fun romanize(s: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            // Each unbroken run of syllables becomes one word whose first letter is capitalized.
            if (ch !in '\uAC00'..'\uD7A3') { out.append(s[i]); i++; continue }
            val start = out.length
            var prevF = 0
            var j = i
            while (j < s.length && s[j] in '\uAC00'..'\uD7A3') {
                val code = s[j].code - 0xAC00
                // code = 588*l + 28*v + t. For 한, code 10588 gives l = 18, v = 0 and t = 4, so "h"
                // + "a" + "n".
                val l = code / 588
                val v = (code % 588) / 28
                val t = code % 28
                val nextL = if (j + 1 < s.length && s[j + 1] in '\uAC00'..'\uD7A3')
                    (s[j + 1].code - 0xAC00) / 588 else -1
                // An initial ㄹ (index 5) is "l" after a final ㄹ (index 8) and "r" anywhere else.
                out.append(if (l == 5) (if (prevF == 8) "l" else "r") else initialJamo[l])
                out.append(medialJamo[v])
                // Before a ㅇ initial the final takes its carried spelling. A final ㄹ before an
                // initial ㄹ gives "l", so the pair reads "ll".
                if (t != 0) out.append(
                    if (nextL == 11) carry[t]
                    else if (nextL == 5 && t == 8) "l" else finalJamo[t])
                prevF = if (nextL == 11) 0 else t
                j++
            }
            // Every medial is non-empty, so each syllable appends at least one character at start.
            out.setCharAt(start, out[start].uppercaseChar())
            i = j
        }
        return out.toString()
    }

    /** Thousands separators — digits of 4+ in a row. */
    fun addCommas(s: String): String = num.replace(s) { String.format("%,d", it.value.toBigInteger()) }

    /**
     * A comma is dropped only when a digit comes before it and three digits follow.
     */
    fun removeCommas(s: String): String = s.replace(Regex("(?<=\\d),(?=\\d{3})"), "")

    /**
     * Matches runs of four or more digits with no digit, dot or comma before them, and no digit or
     * comma after an optional fraction. "12345.678" becomes "12,345.678", and digits after a point
     * are left alone.
     */
    private val num = Regex("(?<![\\d.,])\\d{4,}(?=(\\.\\d+)?(?![\\d,]))")

    /** Extract numeric tokens, with or without thousands separators: 1,200 / 3.14 / 1200.50. */
    fun numbers(s: String): List<Double> =
        Regex("-?\\d{1,3}(,\\d{3})+(\\.\\d+)?|-?\\d+(\\.\\d+)?").findAll(s)
            .mapNotNull { it.value.replace(",", "").toDoubleOrNull() }.toList()

    /**
     * Whole values under 1e15 print as grouped integers. Other values print with four decimals,
     * then trailing zeros and the point are trimmed, so 1234.5 becomes "1,234.5".
     */
    fun fmt(d: Double): String =
        if (d == Math.rint(d) && Math.abs(d) < 1e15) String.format("%,d", d.toLong())
        else String.format("%,.4f", d).trimEnd('0').trimEnd('.')
}
