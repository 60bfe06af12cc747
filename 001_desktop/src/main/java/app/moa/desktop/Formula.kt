/*
 * Evaluates a spreadsheet formula by recursive descent, one method per precedence level from
 * comparisons down to atoms. A single cursor, pos, is moved through src by skip, peek and eat, so
 * each level consumes its own tokens and leaves pos just past them. Cell references and ranges are
 * read through the sheet's valueAt with the given depth, and ranges come back as lists that
 * single() reduces to their first value wherever a scalar is needed. Failures are thrown as Err
 * carrying an error code.
 */
package app.moa.desktop

import java.time.LocalDate

// 셀 계산식(수식) 평가기. 수식 본문을 읽어 값으로 환산하며,
// 오류는 엑셀식 오류 코드(#VALUE!, #NAME?, #REF!, #DIV/0!)를 담은 Err 로 던진다.
class Formula(
    private val src: String, // 수식 본문
    private val sh: EditSheet, // 참조 셀 값을 얻을 시트
    private val depth: Int // 참조 셀 평가 깊이
) {
    class Err(val code: String) : Exception(code)

    private var pos = 0

    fun eval(): Any? {
        val v = compare()
        skip()
        // Any text left after the top-level expression, as in "1 2", gives #VALUE!.
        if (pos < src.length) throw Err("#VALUE!")
        return single(v)
    }

    private fun skip() { while (pos < src.length && src[pos] == ' ') pos++ }
    /**
     * Only plain spaces are skipped between tokens.
     */
    private fun peek(s: String): Boolean { skip(); return src.startsWith(s, pos) }
    private fun eat(s: String): Boolean { if (peek(s)) { pos += s.length; return true }; return false }

    private fun single(v: Any?): Any? = if (v is List<*>) v.firstOrNull() else v
    /**
     * Blank counts as 0 and TRUE as 1, and text only if it parses, so "3" gives 3.0 while "abc"
     * raises #VALUE!.
     */
    private fun toNumber(v: Any?): Double = when (val s = single(v)) {
        is Double -> s; is Boolean -> if (s) 1.0 else 0.0
        null -> 0.0; is String -> s.toDoubleOrNull() ?: throw Err("#VALUE!")
        else -> throw Err("#VALUE!")
    }

    private fun compare(): Any? {
        var a = concat()
        while (true) {
            // Two-character operators come first so "<=" is not read as "<". Comparisons chain
            // left to right: 1<2=TRUE compares TRUE with TRUE.
            val op = listOf("<=", ">=", "<>", "=", "<", ">").firstOrNull { peek(it) } ?: return a
            pos += op.length; val b = concat()
            val x = single(a); val y = single(b)
            // If either side is a number both are coerced, so "5"=5 is TRUE; otherwise both are
            // compared as text ignoring case, with blank as empty text.
            val c = if (x is Double || y is Double) toNumber(x).compareTo(toNumber(y))
                else (x?.toString() ?: "").compareTo(y?.toString() ?: "", ignoreCase = true)
            a = when (op) {
                "=" -> c == 0; "<>" -> c != 0; "<" -> c < 0
                ">" -> c > 0; "<=" -> c <= 0; else -> c >= 0
            }
        }
    }

    private fun concat(): Any? {
        var a = add()
        while (eat("&")) { val b = add(); a = (str(a) + str(b)) }
        return a
    }

    private fun str(v: Any?): String = when (val s = single(v)) {
        is Double -> EditSheet.num(s); is Boolean -> if (s) "TRUE" else "FALSE"
        // Booleans render as TRUE or FALSE and blank as empty text, so "a"&TRUE gives "aTRUE".
        null -> ""; else -> s.toString()
    }

    private fun add(): Any? {
        var a = mul()
        while (true) {
            // Folding into a keeps left associativity: 10-3-2 is (10-3)-2 = 5.
            a = when { eat("+") -> toNumber(a) + toNumber(mul())
                eat("-") -> toNumber(a) - toNumber(mul()); else -> return a }
        }
    }

    private fun mul(): Any? {
        var a = pow()
        while (true) {
            a = when {
                eat("*") -> toNumber(a) * toNumber(pow())
                // A zero divisor raises #DIV/0! instead of yielding infinity.
                eat("/") -> { val d = toNumber(pow()); if (d == 0.0) throw Err("#DIV/0!"); toNumber(a) / d }
                else -> return a
            }
        }
    }

    private fun pow(): Any? {
        var a = unary()
        // Powers fold left, so 2^3^2 is 64, and operands come from unary, so -2^2 is (-2)^2 = 4.
        while (eat("^")) { a = Math.pow(toNumber(a), toNumber(unary())) }
        return a
    }

    /**
     * A trailing % divides the atom by 100, so 50% is 0.5.
     */
    private fun unary(): Any? = when {
        eat("-") -> -toNumber(unary())
        eat("+") -> toNumber(unary())
        else -> { val p = atom(); if (eat("%")) toNumber(p) / 100 else p }
    }

    private fun atom(): Any? {
        // Atoms are tried in order: parenthesised expression, quoted text, number, then a word.
        skip(); if (pos >= src.length) throw Err("#VALUE!")
        if (eat("(")) {
            val v = compare(); if (!eat(")")) throw Err("#VALUE!"); return v
        }
        if (src[pos] == '"') { // 텍스트 상수
            // Text runs to the next quote with no escape for embedded quotes; an unclosed quote
            // gives #VALUE!.
            val e = src.indexOf('"', pos + 1); if (e < 0) throw Err("#VALUE!")
            val s = src.substring(pos + 1, e); pos = e + 1; return s
        }
        // 숫자
        Regex("^[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?").find(src.substring(pos))?.value
            ?.takeIf { it.isNotEmpty() }?.let { pos += it.length; return it.toDouble() }

        // A word is an optional $, letters, an optional $ and optional digits, which matches both
        // function names like SUM and references like $B$2.
        val word = Regex("^\\$?[A-Za-z]+\\$?[0-9]*").find(src.substring(pos))?.value
            ?: throw Err("#NAME?")
        pos += word.length
        if (eat("(")) { // 함수 호출
            val args = ArrayList<Any?>()
            // Empty parentheses are allowed, as in TODAY().
            if (!eat(")")) { do { args.add(compare()) } while (eat(",")); if (!eat(")")) throw Err("#VALUE!") }
            return callFunction(word.uppercase(), args)
        }
        when (word.uppercase()) { "TRUE" -> return true; "FALSE" -> return false }
        // A word that is not a call, TRUE or FALSE must parse as a reference, else #NAME?.
        val a = EditSheet.ref(word) ?: throw Err("#NAME?")
        if (eat(":")) { // 범위
            // Unlike the word pattern, the range end must contain digits.
            val w = Regex("^\\$?[A-Za-z]+\\$?[0-9]+").find(src.substring(run { skip(); pos }))?.value
                ?: throw Err("#REF!")
            pos += w.length
            val b = EditSheet.ref(w) ?: throw Err("#REF!")
            // Corners are normalised with min and max, so B3:A1 covers the same cells as A1:B3.
            val r = buildList { for (rr in minOf(a.first, b.first)..maxOf(a.first, b.first))
                for (cc in minOf(a.second, b.second)..maxOf(a.second, b.second)) add(sh.valueAt(rr, cc, depth)) }
            return r
        }
        return sh.valueAt(a.first, a.second, depth)
    }

    /**
     * Inside ranges only numeric values are kept, while direct arguments are coerced: a text cell
     * in A1:A2 is skipped by SUM, but SUM("x") raises #VALUE!.
     */
    private fun nums(args: List<Any?>): List<Double> =
        args.flatMap { if (it is List<*>) it.filterIsInstance<Double>() else listOf(toNumber(it)) }

    /**
     * MAX and MIN of nothing give 0. ROUND rounds the magnitude and restores the sign, so
     * ROUND(-2.5,0) is -3, not Math.round's -2.
     */
    private fun callFunction(f: String, a: List<Any?>): Any? = when (f) {
        "SUM" -> nums(a).sum()
        "AVERAGE" -> { val n = nums(a); if (n.isEmpty()) throw Err("#DIV/0!") else n.average() }
        "COUNT" -> nums(a).size.toDouble()
        "COUNTA" -> a.flatMap { if (it is List<*>) it else listOf(it) }
            .count { it != null && it != "" }.toDouble()
        "MAX" -> nums(a).maxOrNull() ?: 0.0
        "MIN" -> nums(a).minOrNull() ?: 0.0
        "ROUND" -> { val d = Math.pow(10.0, toNumber(a.getOrNull(1))); val x = toNumber(a[0]); Math.signum(x) * Math.round(Math.abs(x) * d) / d }
        "INT" -> kotlin.math.floor(toNumber(a[0]))
        "ABS" -> Math.abs(toNumber(a[0]))
        "PRODUCT" -> nums(a).fold(1.0) { acc, x -> acc * x }
        "IF" -> { val c = single(a[0])
            // Only booleans and numbers can make the condition true; text or blank counts as
            // false.
            val t = when (c) { is Boolean -> c; is Double -> c != 0.0; else -> false }
            // A missing or blank else value yields FALSE.
            if (t) single(a.getOrNull(1)) else single(a.getOrNull(2)) ?: false }
        "AND" -> a.flatMap { if (it is List<*>) it else listOf(it) }.all { it as? Boolean ?: (toNumber(it) != 0.0) }
        "OR" -> a.flatMap { if (it is List<*>) it else listOf(it) }.any { it as? Boolean ?: (toNumber(it) != 0.0) }
        "TODAY" -> LocalDate.now().toString()
        "CONCATENATE", "CONCAT" -> a.joinToString("") { str(it) }
        "LEN" -> str(a[0]).length.toDouble()
        else -> throw Err("#NAME?")
    }
}
