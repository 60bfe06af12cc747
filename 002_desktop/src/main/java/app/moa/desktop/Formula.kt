/*
 * Parses and evaluates one spreadsheet formula in a single left-to-right pass, computing values as
 * it goes rather than building a tree. eval enters at cmp, and each level in the chain cmp, cat,
 * add, mul, pow, unary, atom calls the next tighter level, so operator precedence is the order of
 * that chain; every level shares the cursor pos. References are read through the EditSheet given
 * to the constructor, and a name followed by '(' goes to callFunction once its arguments are
 * evaluated. Failures travel two ways: Err exceptions abort evaluation, while ErrVal values sit
 * inside ranges and argument lists until a consumer turns them back into Err.
 */
package app.moa.desktop

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** Recursive-descent formula evaluator: numbers, strings, booleans, ranges, references,
 *  operators and a set of spreadsheet functions. */
class Formula(private val src: String, private val sh: EditSheet, private val depth: Int) {
    /**
     * Index of the next unread character of src; every parsing method reads and advances it, so
     * they only work when called in grammar order.
     */
    private var pos = 0

    /**
     * Aborts evaluation with a spreadsheet error code; catch sites that must keep going wrap the
     * code in an ErrVal value instead.
     */
    class Err(val code: String) : Exception(code)

    /**
     * Any text left after the top-level expression gives #VALUE!, e.g. "1 2" parses 1 and stops at
     * "2". A range result collapses to its first cell, and an error held as a value is rethrown,
     * so callers get either a plain value or Err.
     */
    @Throws(Err::class)
    fun eval(): Any? {
        val v = cmp()
        skip()
        if (pos < src.length) throw Err("#VALUE!")
        val s = single(v)
        if (s is ErrVal) throw Err(s.code)
        return s
    }

    /**
     * Only the space character counts as whitespace here.
     */
    private fun skip() { while (pos < src.length && src[pos] == ' ') pos++ }
    /**
     * peek skips spaces before testing, so every token check tolerates spaces before the token;
     * eat consumes it only when peek matched.
     */
    private fun peek(s: String): Boolean { skip(); return src.startsWith(s, pos) }
    private fun eat(s: String): Boolean { if (peek(s)) { pos += s.length; return true }; return false }

    /**
     * Lists, ranges included, reduce to their first element (null when empty), so scalar operators
     * applied to A1:A3 use A1 alone.
     */
    private fun single(v: Any?): Any? = if (v is List<*>) v.firstOrNull() else v

    /**
     * Blank is 0 and TRUE is 1. Text is trimmed and loses its commas before parsing, so " 1,234 "
     * gives 1234.0; text that is not a number is tried as a date and becomes its serial, and
     * anything else gives #VALUE!.
     */
    private fun toNumber(v: Any?): Double = when (val s = single(v)) {
        is Double -> s
        is Boolean -> if (s) 1.0 else 0.0
        null -> 0.0
        is String -> s.trim().replace(",", "").toDoubleOrNull() ?: dateOf(s) ?: throw Err("#VALUE!")
        is ErrVal -> throw Err(s.code)
        else -> throw Err("#VALUE!")
    }

    /**
     * Comparisons chain left to right on the previous Boolean: 1<2<3 becomes TRUE<3, and TRUE
     * converts to 1, giving TRUE.
     */
    private fun cmp(): Any? {
        var a = cat()
        while (true) {
            // Two-character operators are listed first so "<=" is not read as "<" followed by "=".
            val op = listOf("<=", ">=", "<>", "=", "<", ">").firstOrNull { peek(it) } ?: break
            pos += op.length
            val b = cat()
            val x = single(a); val y = single(b)
            // If either side is a number both are compared numerically, so text on the other side
            // must convert or throw; otherwise the texts compare ignoring case, with blank as "",
            // so "abc"="ABC" is TRUE.
            val c = if (x is Double || y is Double)
                toNumber(x).compareTo(toNumber(y))
            else (x?.toString() ?: "").compareTo(y?.toString() ?: "", ignoreCase = true)
            a = when (op) {
                "=" -> c == 0; "<>" -> c != 0; "<" -> c < 0; ">" -> c > 0
                "<=" -> c <= 0; else -> c >= 0
            }
        }
        return a
    }

    /**
     * & binds looser than + and -, so "a"&1+2 adds first; a blank operand contributes an empty
     * string.
     */
    private fun cat(): Any? {
        var a = add()
        while (eat("&")) { val b = add(); a = str(a) + str(b) }
        return a
    }

    /**
     * Converts a value to the text form used by &, LEN and the text functions; an error value
     * aborts with its own code.
     */
    private fun str(v: Any?): String = when (val s = single(v)) {
        is Double -> EditSheet.num(s)
        null -> ""
        is Boolean -> if (s) "TRUE" else "FALSE"
        is ErrVal -> throw Err(s.code)
        else -> s.toString()
    }

    /**
     * Each operand passes through toNumber, so "2"+3 gives 5.0 while "x"+3 raises #VALUE!.
     */
    private fun add(): Any? {
        var a = mul()
        while (true) {
            a = when {
                eat("+") -> toNumber(a) + toNumber(mul())
                eat("-") -> toNumber(a) - toNumber(mul())
                else -> return a
            }
        }
    }

    private fun mul(): Any? {
        var a = pow()
        while (true) {
            a = when {
                eat("*") -> toNumber(a) * toNumber(pow())
                // The divisor is evaluated and tested first; a zero divisor raises #DIV/0! before
                // the left side is converted.
                eat("/") -> { val d = toNumber(pow()); if (d == 0.0) throw Err("#DIV/0!"); toNumber(a) / d }
                else -> return a
            }
        }
    }

    /**
     * The loop makes ^ left-associative: 2^3^2 is (2^3)^2 = 64.
     */
    private fun pow(): Any? {
        var a = unary()
        while (eat("^")) a = toNumber(a).pow(toNumber(unary()))
        return a
    }

    /**
     * Unary signs sit below ^ in the chain, so -2^2 parses as (-2)^2 = 4. A single trailing %
     * divides the atom by 100, so 50% is 0.5.
     */
    private fun unary(): Any? {
        if (eat("-")) return -toNumber(unary())
        if (eat("+")) return toNumber(unary())
        var a = atom()
        if (eat("%")) a = toNumber(a) / 100
        return a
    }

    // Advances past one function argument without evaluating it (used by IFERROR's
    // fallback and the untaken branches of IF/IFS).
    private fun skipArg() {
        // Counts nested parentheses so that commas and ')' inside inner calls are passed over; it
        // stops at a comma or ')' at depth zero, leaving that character unread for the caller.
        var d = 0
        while (pos < src.length) {
            val c = src[pos]
            if (c == '"') {
                // A quoted string is jumped over whole so commas or parentheses inside it do not
                // count; an unclosed quote runs to the end of the source.
                val e = src.indexOf('"', pos + 1); pos = if (e < 0) src.length else e + 1
            } else if (c == '(') { d++; pos++ }
            else if (c == ')') { if (d == 0) return; d--; pos++ }
            else if (c == ',' && d == 0) return
            else pos++
        }
    }

    // IF/IFS evaluate lazily: the untaken branch may contain an error (for example
    // `#DIV/0!`) and must not escape.
    private fun lazyIf(f: String): Any? {
        // The condition is read first, then only the chosen branch is evaluated and the other
        // skipped. An empty branch gives 0 when chosen, e.g. IF(TRUE,,5) is 0.0, and a false
        // condition with no else branch gives FALSE.
        if (f == "IF") {
            val c = truth(cmp())
            var res: Any? = false
            if (eat(",")) res = if (!peek(",") && !peek(")")) evalOrSkip(c) else if (c) 0.0 else null
            if (eat(",")) {
                val r2 = if (peek(")")) (if (!c) 0.0 else null) else evalOrSkip(!c)
                if (!c) res = r2
            } else if (!c) res = false
            if (!eat(")")) throw Err("#VALUE!")
            return res
        }
        // IFS reads condition/value pairs; only the value after the first true condition is
        // evaluated, and if none is true the result is #N/A.
        var res: Any? = null; var found = false
        do {
            // Once a match is found, the remaining pairs are consumed with skipArg, two arguments
            // per pass of the loop.
            if (found) { skipArg(); if (eat(",")) skipArg() }
            else {
                val c = truth(cmp())
                // A condition without a following comma and value is malformed, giving #VALUE!.
                if (!eat(",")) throw Err("#VALUE!")
                if (c) { res = cmp(); found = true } else skipArg()
            }
        } while (eat(","))
        if (!eat(")")) throw Err("#VALUE!")
        if (!found) throw Err("#N/A")
        return res
    }

    /**
     * Nonzero numbers are true and blank is false; the text TRUE, in any case, is accepted, and
     * other text raises #VALUE!.
     */
    private fun truth(v: Any?): Boolean = when (val c = single(v)) {
        is Boolean -> c
        is Double -> c != 0.0
        is ErrVal -> throw Err(c.code)
        null -> false
        is String -> if (c.equals("TRUE", true)) true else throw Err("#VALUE!")
        else -> false
    }

    /**
     * A skipped branch yields null, which callers only use when that branch was not chosen.
     */
    private fun evalOrSkip(take: Boolean): Any? = if (take) cmp() else { skipArg(); null }

    private fun atom(): Any? {
        skip()
        if (pos >= src.length) throw Err("#VALUE!")
        // Parentheses restart at cmp, so any expression, comparisons included, can be grouped.
        if (eat("(")) { val v = cmp(); if (!eat(")")) throw Err("#VALUE!"); return v }
        when (src[pos]) {
            '"' -> {
                val sb = StringBuilder(); var i = pos + 1
                while (true) {
                    val e = src.indexOf('"', i); if (e < 0) throw Err("#VALUE!")
                    sb.append(src, i, e)
                    // A doubled quote inside a string stands for one quote character, so "say
                    // ""hi""" yields say "hi".
                    if (src.getOrNull(e + 1) == '"') { sb.append('"'); i = e + 2 } else { pos = e + 1; break }
                }
                return sb.toString()
            }
            '#' -> {
                // Only the listed error literals are recognised and are raised at once; any other
                // text starting with '#' gives #NAME?.
                val m = Regex("^#(N/A|DIV/0!|VALUE!|REF!|NAME\\?|NUM!|NULL!)").find(src.substring(pos))
                    ?: throw Err("#NAME?")
                throw Err(m.value)
            }
        }
        // Matches digits with an optional fraction and exponent; a leading dot is allowed, so .5
        // reads as 0.5.
        Regex("^[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?").find(src.substring(pos))?.let { m ->
            if (m.value.isNotEmpty()) {
                pos += m.value.length
                return m.value.toDouble()
            }
        }
        // A cell-reference match only counts when no name character or '(' follows it;
        // otherwise the whole word is read as a name (e.g. a function such as LOG10).
        val rest = src.substring(pos)
        // One to three letters, optional $ markers, then digits; the $ signs are kept in the text
        // handed to EditSheet.ref.
        val ref = Regex("^\\$?[A-Za-z]{1,3}\\$?[0-9]+").find(rest)?.value
        val after = ref?.let { rest.getOrNull(it.length) }
        val isRef = ref != null && !(after != null && (after.isLetterOrDigit() || after == '(' || after == '.' || after == '_'))
        // A name may contain letters, digits, '_' and '.', so dotted function names such as
        // RANK.EQ read as one word.
        val word = if (isRef) ref!! else (Regex("^[A-Za-z_][A-Za-z0-9_.]*").find(rest)?.value ?: throw Err("#NAME?"))
        pos += word.length
        if (eat("(")) {
            // Function names are matched case-insensitively, and the _XLFN. and _XLWS. prefixes
            // are dropped, so _XLFN.XLOOKUP dispatches like XLOOKUP.
            val f = word.uppercase().removePrefix("_XLFN.").removePrefix("_XLWS.")
            // IFERROR/IFNA evaluate lazily: the erroring arm must not abort before
            // the wrapper can handle it (e.g. IFERROR(1/0, "x")).
            if (f == "IFERROR" || f == "IFNA") {
                // The first argument is evaluated under try; on failure skipArg advances from
                // wherever evaluation stopped, and the error is kept as an ErrVal so the fallback
                // can be chosen.
                val v: Any? = try {
                    val r = cmp(); val s = single(r); if (s is ErrVal) throw Err(s.code); r
                } catch (e: Err) {
                    skipArg()
                    // IFNA only absorbs #N/A; any other error passes through.
                    if (f == "IFNA" && e.code != "#N/A") throw e
                    ErrVal(e.code)
                }
                val a = mutableListOf(v)
                while (eat(",")) a.add(evalOrSkip(single(v) is ErrVal))
                if (!eat(")")) throw Err("#VALUE!")
                val first = single(a[0])
                // A missing fallback argument yields null.
                return if (first is ErrVal) a.getOrNull(1) else a[0]
            }
            if (f == "IF" || f == "IFS") return lazyIf(f)
            val a = mutableListOf<Any?>()
            if (!eat(")")) {
                do {
                    // An empty argument slot becomes null, so F(1,,2) passes [1.0, null, 2.0].
                    a.add(if (peek(",") || peek(")")) null else cmp())
                } while (eat(","))
                if (!eat(")")) throw Err("#VALUE!")
            }
            return callFunction(f, a)
        }
        if (word.equals("TRUE", true)) return true
        if (word.equals("FALSE", true)) return false
        // Any other name must parse as a cell reference; the pair is used as row then column, as
        // the range code below shows.
        var a = EditSheet.ref(word) ?: throw Err("#NAME?")
        if (eat(":")) {
            skip()
            // The second endpoint allows any number of letters, unlike the first, and a bad one
            // gives #REF!.
            val m = Regex("^\\$?[A-Za-z]+\\$?[0-9]+").find(src.substring(pos)) ?: throw Err("#REF!")
            pos += m.value.length
            val b = EditSheet.ref(m.value) ?: throw Err("#REF!")
            // The corners are normalised, so B3:A1 reads the same cells as A1:B3.
            val r1 = min(a.first, b.first); val r2 = max(a.first, b.first)
            val c1 = min(a.second, b.second); val c2 = max(a.second, b.second)
            // Ranges above two million cells give #REF! before any cell is read; the product is
            // taken in Long so it cannot overflow.
            if ((r2 - r1 + 1).toLong() * (c2 - c1 + 1) > 2_000_000) throw Err("#REF!")
            val list = ArrayList<Any?>()
            for (r in r1..r2) for (cN in c1..c2) list.add(
                try { sh.valueAt(r, cN, depth) } catch (e: Err) { ErrVal(e.code) })
            // Values are stored row by row, so index r*cols+c holds the cell at row r, column c of
            // the range.
            return Rng(r2 - r1 + 1, c2 - c1 + 1, list)
        }
        // The same depth value is passed to every cell read.
        return sh.valueAt(a.first, a.second, depth)
    }

    /**
     * Expands list arguments one level so each range cell counts as a separate item.
     */
    private fun flat(a: List<Any?>): List<Any?> = a.flatMap { if (it is List<*>) it else listOf(it) }

    /**
     * In lists and ranges only numbers count, text and blanks are dropped, but an error cell
     * aborts; a direct argument is converted, so SUM("5") gives 5 while SUM of a range holding
     * text "5" ignores it.
     */
    private fun nums(args: List<Any?>): List<Double> = args.flatMap { arg ->
        when (arg) {
            is List<*> -> arg.map { if (it is ErrVal) throw Err(it.code); it }.filterIsInstance<Double>()
            else -> listOf(toNumber(arg))
        }
    }

    /**
     * Wraps any argument as a range: a list becomes one column, a scalar a 1×1 range.
     */
    private fun rng(v: Any?): Rng = when (v) {
        is Rng -> v
        is List<*> -> Rng(v.size, 1, v as List<Any?>)
        else -> Rng(1, 1, listOf(v))
    }

    /**
     * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    private fun toInt(v: Any?): Int = toNumber(v).toInt()

    // Build a criteria predicate (COUNTIF/SUMIF and the *IFS family).
    private fun crit(c: Any?): (Any?) -> Boolean {
        // A numeric criterion matches equal numbers and text that parses to them; a Boolean
        // criterion matches only that Boolean.
        val x = single(c)
        if (x is Double) return { it is Double && it == x || (it is String && it.toDoubleOrNull() == x) }
        if (x is Boolean) return { it == x }
        val s = x?.toString() ?: ""
        // Text criteria may start with a comparison operator; the rest is compared as a number
        // when it parses, e.g. ">=1,000" gives op ">=" and num 1000.0.
        val op = listOf("<=", ">=", "<>", "=", "<", ">").firstOrNull { s.startsWith(it) } ?: ""
        val rest = s.substring(op.length)
        val num = rest.replace(",", "").toDoubleOrNull()
        // * and ? become .* and ., a ~ makes the next character literal, and everything else is
        // escaped; the pattern must match the whole cell text, ignoring case, so "a*" matches
        // "Apple".
        val pat = if (rest.any { it == '*' || it == '?' }) buildString {
            var i = 0
            while (i < rest.length) {
                val ch = rest[i]
                when {
                    ch == '~' && i + 1 < rest.length -> { append(Regex.escape(rest[i + 1].toString())); i++ }
                    ch == '*' -> append(".*")
                    ch == '?' -> append('.')
                    else -> append(Regex.escape(ch.toString()))
                }
                i++
            }
        }.toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)) else null
        return { v ->
            if (v is ErrVal) false
            else {
                // The cell is rendered as text for pattern and text tests and parsed as a number
                // for numeric tests; error cells never match.
                val vs = when (v) {
                    is Double -> EditSheet.num(v)
                    null -> ""
                    is Boolean -> if (v) "TRUE" else "FALSE"
                    else -> v.toString()
                }
                val vn = v as? Double ?: (v as? String)?.toDoubleOrNull()
                // With no operator or "=" the test is numeric equality when both sides parse, else
                // the wildcard pattern, else case-insensitive text equality; a bare "=" matches
                // only blank or empty cells.
                when (op) {
                    "", "=" -> if (num != null && vn != null) vn == num
                        else if (pat != null) pat.matches(vs)
                        else if (op == "=" && rest.isEmpty()) vs.isEmpty() else vs.equals(rest, true)
                    "<>" -> if (num != null && vn != null) vn != num
                        else if (pat != null) !pat.matches(vs) else !vs.equals(rest, true)
                    else -> if (num != null) {
                        // A numeric comparison never matches a cell that is not numeric: ">5"
                        // rejects "abc".
                        if (vn == null) false else {
                            val cmpN = vn.compareTo(num)
                            when (op) { "<" -> cmpN < 0; ">" -> cmpN > 0; "<=" -> cmpN <= 0; else -> cmpN >= 0 }
                        }
                    } else if (v !is Double && v != null) {
                        val cmpR = vs.compareTo(rest, true)
                        when (op) { "<" -> cmpR < 0; ">" -> cmpR > 0; "<=" -> cmpR <= 0; else -> cmpR >= 0 }
                    } else false
                }
            }
        }
    }

    /**
     * Used by exact lookups and UNIQUE: if either side is a number both must parse to the same
     * number, so "1" equals 1.0; otherwise text compares ignoring case, with blank as "".
     */
    private fun equivalent(a: Any?, b: Any?): Boolean {
        if (a is ErrVal || b is ErrVal) return false
        if (a is Double || b is Double) {
            val x = a as? Double ?: (a as? String)?.toDoubleOrNull()
            val y = b as? Double ?: (b as? String)?.toDoubleOrNull()
            return x == y
        }
        return (a?.toString() ?: "").equals(b?.toString() ?: "", true)
    }

    /**
     * Numbers sort before text, and texts compare ignoring case.
     */
    private fun order(a: Any?, b: Any?): Int = when {
        a is Double && b is Double -> a.compareTo(b)
        a is Double -> -1
        b is Double -> 1
        else -> (a?.toString() ?: "").compareTo(b?.toString() ?: "", true)
    }

    // Lookup search mode:
    // 0 = exact (wildcards allowed), 1 = largest <= value, -1 = smallest >= value.
    private fun find(key: Any?, list: List<Any?>, mode: Int): Int {
        // Exact mode returns the first index that matches; a key containing * or ? is matched
        // through crit, so wildcards apply.
        val k = single(key)
        if (mode == 0) {
            val wild = k is String && (k.contains('*') || k.contains('?'))
            val p = if (wild) crit(k) else null
            list.forEachIndexed { i, v -> if (if (p != null) p(v) else equivalent(v, k)) return i }
            return -1
        }
        var best = -1
        list.forEachIndexed { i, v ->
            if (v == null || v is ErrVal || (v is Double) != (k is Double)) return@forEachIndexed
            val c = order(v, k)
            // The whole list is scanned and need not be sorted; equal candidates go to the later
            // one. With [1,3,5] and key 4, mode 1 gives index 1 (value 3) and mode -1 gives index
            // 2 (value 5); -1 means none found.
            if (mode > 0) { if (c <= 0 && (best < 0 || order(v, list[best]) >= 0)) best = i }
            else { if (c >= 0 && (best < 0 || order(v, list[best]) <= 0)) best = i }
        }
        return best
    }

    // Indices of the entries that satisfy every range/criterion pair (the *IFS functions).
    private fun ifs(a: List<Any?>, start: Int): List<Int> {
        // Every criteria range must have as many cells as the one at start, or the result is
        // #VALUE!; an index survives only if it passes every criterion.
        val first = rng(a[start]); val size = first.size
        val ok = BooleanArray(size) { true }
        var k = start
        // Arguments from start are read as range/criterion pairs; a trailing unpaired argument is
        // ignored.
        while (k + 1 < a.size) {
            val r = rng(a[k]); if (r.size != size) throw Err("#VALUE!")
            val p = crit(a[k + 1])
            for (j in 0 until r.size) if (!p(r[j])) ok[j] = false
            k += 2
        }
        return ok.indices.filter { ok[it] }
    }

    /**
     * Entries that are not numbers add 0, and indices past the end of s are treated as not
     * numeric.
     */
    private fun sumAt(s: Rng, idx: List<Int>) = idx.sumOf { s.getOrNull(it) as? Double ?: 0.0 }
    private fun numsAt(s: Rng, idx: List<Int>) = idx.mapNotNull { s.getOrNull(it) as? Double }

    /**
     * Used by SUMPRODUCT: TRUE counts as 1, text and blanks as 0.
     */
    private fun numOrZero(x: Any?): Double = when (x) {
        is Double -> x; is Boolean -> if (x) 1.0 else 0.0; else -> 0.0
    }

    /**
     * Arguments arrive already evaluated; any name that reaches the end unmatched gives #NAME?.
     */
    private fun callFunction(f: String, a: MutableList<Any?>): Any? {
        when (f) {
            "SUM" -> return nums(a).sum()
            "AVERAGE" -> { val v = nums(a); if (v.isEmpty()) throw Err("#DIV/0!"); return v.average() }
            "COUNT" -> return flat(a).count { it is Double }.toDouble()
            "COUNTA" -> return flat(a).count { it != null && it != "" }.toDouble()
            "COUNTBLANK" -> return flat(a).count { it == null || it == "" }.toDouble()
            "MAX" -> return nums(a).maxOrNull() ?: 0.0
            "MIN" -> return nums(a).minOrNull() ?: 0.0
            "PRODUCT" -> return nums(a).fold(1.0) { p, v -> p * v }
            "MEDIAN" -> { val v = nums(a).sorted(); if (v.isEmpty()) throw Err("#NUM!")
                // An even count averages the middle pair: [1,3,4,8] gives (3+4)/2 = 3.5.
                return if (v.size % 2 == 1) v[v.size / 2] else (v[v.size / 2 - 1] + v[v.size / 2]) / 2 }
            "LARGE", "SMALL" -> { val v = nums(listOf(a[0])).sorted(); val k = toInt(a[1])
                // k counts from 1 at the extreme: LARGE with k=1 returns the last sorted value,
                // the maximum.
                if (k < 1 || k > v.size) throw Err("#NUM!")
                return if (f == "SMALL") v[k - 1] else v[v.size - k] }
            "RANK", "RANK.EQ" -> {
                val v = toNumber(a[0]); val l = rng(a[1]).filterIsInstance<Double>()
                if (v !in l) throw Err("#N/A")
                val asc = a.size > 2 && toNumber(a[2]) != 0.0
                // The rank is one plus the number of strictly better values, so ties share a rank:
                // 5 in [5,3,5] descending ranks 1.
                return (l.count { if (asc) it < v else it > v } + 1).toDouble()
            }
            "AND" -> return flat(a).filter { it != null && it !is String }
                .all { (it as? Boolean) ?: (toNumber(it) != 0.0) }
            "OR" -> return flat(a).filter { it != null && it !is String }
                .any { (it as? Boolean) ?: (toNumber(it) != 0.0) }
            "NOT" -> { val v = single(a[0]); return (v as? Boolean)?.not() ?: (toNumber(v) == 0.0) }
            "ISBLANK" -> return single(a[0]) == null
            "ISNUMBER" -> return single(a[0]) is Double
            "ISTEXT" -> return single(a[0]) is String
            "ISERROR" -> return single(a[0]) is ErrVal
            "NA" -> throw Err("#N/A")
            "SQRT" -> { val v = toNumber(a[0]); if (v < 0) throw Err("#NUM!"); return sqrt(v) }
            "ABS" -> return abs(toNumber(a[0]))
            "ROUND", "ROUNDUP", "ROUNDDOWN", "TRUNC" -> {
                // BigDecimal.valueOf starts from the shortest decimal text of the double, so 2.675
                // rounds to 2.68. A negative digit count rounds left of the point, e.g.
                // ROUND(1234,-2) is 1200, and halves round away from zero, so -2.5 gives -3.
                val v = toNumber(a[0])
                val d = (a.getOrNull(1)?.let { toNumber(it) } ?: 0.0).toInt()
                fun rnd(mode: RoundingMode) =
                    BigDecimal.valueOf(v).setScale(d, mode).toDouble()
                return when (f) {
                    "ROUNDUP" -> rnd(RoundingMode.UP)
                    "ROUNDDOWN", "TRUNC" -> rnd(RoundingMode.DOWN)
                    else -> rnd(RoundingMode.HALF_UP)
                }
            }
            "INT" -> return floor(toNumber(a[0]))
            "MOD" -> { val d = toNumber(a[1]); if (d == 0.0) throw Err("#DIV/0!")
                // The result takes the divisor's sign: MOD(-3,2) = -3 - 2*floor(-1.5) = 1.
                val x = toNumber(a[0]); return x - d * floor(x / d) }
            "SUMIF" -> {
                val r = rng(a[0]); val sm = if (a.size > 2) rng(a[2]) else r
                val p = crit(a[1])
                // The optional third range is indexed by the positions that passed in the first;
                // positions beyond its end add nothing.
                return sumAt(sm, r.indices.filter { p(r[it]) })
            }
            "AVERAGEIF" -> {
                val r = rng(a[0]); val sm = if (a.size > 2) rng(a[2]) else r
                val p = crit(a[1])
                val v = numsAt(sm, r.indices.filter { p(r[it]) })
                if (v.isEmpty()) throw Err("#DIV/0!")
                return v.average()
            }
            "COUNTIF" -> { val p = crit(a[1]); return rng(a[0]).count { p(it) }.toDouble() }
            "COUNTIFS" -> return ifs(a, 0).size.toDouble()
            "SUMIFS" -> return sumAt(rng(a[0]), ifs(a, 1))
            "AVERAGEIFS" -> { val v = numsAt(rng(a[0]), ifs(a, 1))
                if (v.isEmpty()) throw Err("#DIV/0!"); return v.average() }
            "MAXIFS", "MINIFS" -> { val v = numsAt(rng(a[0]), ifs(a, 1))
                return if (v.isEmpty()) 0.0 else if (f == "MAXIFS") v.max() else v.min() }
            "LEN" -> return str(a[0]).length.toDouble()
            "LEFT" -> return str(a[0]).take(if (a.size > 1) toInt(a[1]) else 1)
            "RIGHT" -> return str(a[0]).takeLast(if (a.size > 1) toInt(a[1]) else 1)
            "MID" -> { val s = str(a[0]); val st = (toInt(a[1]) - 1).coerceAtLeast(0)
                // Start positions are 1-based and a start beyond the text gives "".
                if (st >= s.length) return ""
                // A negative length counts as zero, and the end is clipped to the text length.
                return s.substring(st, minOf(s.length, st + toInt(a[2]).coerceAtLeast(0))) }
            "CONCATENATE", "CONCAT" -> return flat(a).joinToString("") { str(it) }
            "TEXTJOIN" -> {
                // The ignore-empty flag is set by TRUE or any nonzero number; text joined from
                // blanks is "" and is dropped only when the flag is set.
                val sep = str(a[0]); val skipE = (single(a[1]) == true || (single(a[1]) as? Double)?.let { it != 0.0 } == true)
                return flat(a.drop(2)).map { str(it) }.filter { !(skipE && it.isEmpty()) }.joinToString(sep) }
            "UPPER" -> return str(a[0]).uppercase()
            "LOWER" -> return str(a[0]).lowercase()
            "TRIM" -> return str(a[0]).trim().replace(Regex(" {2,}"), " ")
            "SUBSTITUTE" -> {
                val s = str(a[0]); val o = str(a[1]); val nw = str(a[2])
                if (o.isEmpty()) return s
                if (a.size > 3) { // replace the nth occurrence only
                    // Searches forward n times, each from just past the previous hit: the 2nd "-"
                    // in "a-b-c" replaced by "+" gives "a-b+c"; fewer than n hits return the text
                    // unchanged.
                    val n = toInt(a[3]); var i = -1
                    repeat(n) { i = s.indexOf(o, i + 1); if (i < 0) return s }
                    return s.substring(0, i) + nw + s.substring(i + o.length)
                }
                return s.replace(o, nw)
            }
            "REPLACE" -> {
                // The 1-based start is clamped into the text, then the given number of characters
                // after it is replaced.
                val s = str(a[0]); val st = (toInt(a[1]) - 1).coerceIn(0, s.length)
                return s.substring(0, st) + str(a[3]) + s.substring(minOf(s.length, st + toInt(a[2])))
            }
            "FIND", "SEARCH" -> {
                val s = str(a[1]); val st = if (a.size > 2) toInt(a[2]) - 1 else 0
                val i = if (f == "FIND") s.indexOf(str(a[0]), st)
                        else s.indexOf(str(a[0]), st, ignoreCase = true)
                if (i < 0) throw Err("#VALUE!")
                // Positions are returned 1-based, like the optional start argument; FIND is
                // case-sensitive, SEARCH is not.
                return i + 1.0
            }
            "VALUE" -> return toNumber(a[0])
            "TEXT" -> return EditSheet.fmtNum(toNumber(a[0]), str(a[1]))
            "DAY" -> return date(a[0]).dayOfMonth.toDouble()
            "MONTH" -> return date(a[0]).monthValue.toDouble()
            "YEAR" -> return date(a[0]).year.toDouble()
            "WEEKDAY" -> {
                // The ISO weekday (Monday 1 to Sunday 7) is remapped: type 1 maps Sunday to 1 and
                // Monday to 2, type 2 keeps ISO, and type 3 gives Monday 0 to Sunday 6.
                val w = date(a[0]).dayOfWeek.value
                return when (if (a.size > 1) toInt(a[1]) else 1) {
                    2 -> w
                    3 -> w - 1
                    else -> w % 7 + 1
                }.toDouble()
            }
            "TODAY" -> return serial(LocalDate.now())
            "NOW" -> { val n = java.time.LocalDateTime.now()
                // The time of day is added as a fraction of 86400 seconds, so noon adds 0.5.
                return serial(n.toLocalDate()) + n.toLocalTime().toSecondOfDay() / 86400.0 }
            "EDATE" -> return serial(date(a[0]).plusMonths(toInt(a[1]).toLong()))
            "EOMONTH" -> { val d = date(a[0]).plusMonths(toInt(a[1]).toLong())
                // Moves by whole months first, then takes the last day of the resulting month.
                return serial(d.withDayOfMonth(d.lengthOfMonth())) }
            "NETWORKDAYS" -> {
                val s = date(a[0]); val e = date(a[1])
                // Only numeric holiday entries are used, each as a date serial; text entries are
                // dropped.
                val holidays = if (a.size > 2) flat(listOf(a[2])).mapNotNull { (it as? Double)?.let(::date) }.toSet()
                               else emptySet()
                val lo = if (s <= e) s else e; val hi = if (s <= e) e else s
                var c = 0; var d = lo
                // Counts Monday to Friday, both ends included, one day at a time; reversed
                // arguments give the negative count.
                while (!d.isAfter(hi)) { if (d.dayOfWeek.value < 6 && d !in holidays) c++; d = d.plusDays(1) }
                return (if (s <= e) c else -c).toDouble()
            }
            "DATE" -> return serial(LocalDate.of(toInt(a[0]), 1, 1)
                .plusMonths(toInt(a[1]) - 1L).plusDays(toInt(a[2]) - 1L))
            "POWER" -> return toNumber(a[0]).pow(toNumber(a[1]))
            "SUMPRODUCT" -> {
                // Every argument must have the same cell count, or #VALUE!; products use
                // numOrZero, so text counts as 0 and TRUE as 1.
                val rs = a.map { rng(it) }
                if (rs.any { it.size != rs[0].size }) throw Err("#VALUE!")
                var sum = 0.0
                for (i in rs[0].indices) sum += rs.fold(1.0) { p, r -> p * numOrZero(r[i]) }
                return sum
            }
            "MATCH" -> {
                // The match type defaults to 1 (approximate), and values beyond ±1 are clamped.
                val r = rng(a[1]); val mt = if (a.size > 2) toInt(a[2]) else 1
                val i = find(a[0], r, mt.coerceIn(-1, 1))
                if (i < 0) throw Err("#N/A")
                return i + 1.0
            }
            "XMATCH" -> {
                // XMATCH's match mode is negated because find's codes run the other way: 1 (next
                // larger) becomes -1 (smallest >= key).
                val r = rng(a[1]); val mode = if (a.size > 2) toInt(a[2]).let { if (it == 2) 0 else -it.coerceIn(-1, 1) } else 0
                val i = find(a[0], r, mode); if (i < 0) throw Err("#N/A"); return i + 1.0
            }
            "INDEX" -> {
                val t = rng(a[0]); var r = toInt(a.getOrNull(1))
                var c = if (a.size > 2) toInt(a[2]) else 1
                // With a single-row range and one index, that index selects the column.
                if (t.rows == 1 && a.size == 2) { c = r; r = 1 }
                if (r < 1 || c < 1) throw Err("#REF!")
                return t.at(r - 1, c - 1).let { if (it is ErrVal) throw Err(it.code) else it }
            }
            "VLOOKUP", "HLOOKUP" -> {
                val t = rng(a[1]); val idx = toInt(a[2])
                // The fourth argument defaults to approximate; FALSE or 0 asks for an exact match.
                val approx = if (a.size >= 4) (single(a[3]) == true || (single(a[3]) as? Double)?.let { it != 0.0 } == true) else true
                val vert = f == "VLOOKUP"
                if (idx < 1 || idx > if (vert) t.cols else t.rows) throw Err("#REF!")
                // Keys are the first column for VLOOKUP and the first row for HLOOKUP; the hit
                // index then selects the row or column.
                val keys = if (vert) (0 until t.rows).map { t.at(it, 0) } else (0 until t.cols).map { t.at(0, it) }
                val i = find(a[0], keys, if (approx) 1 else 0)
                if (i < 0) throw Err("#N/A")
                val res = if (vert) t.at(i, idx - 1) else t.at(idx - 1, i)
                return res.let { if (it is ErrVal) throw Err(it.code) else it }
            }
            // XLOOKUP(value, lookup, return, [if_not_found], [match_mode])
            "XLOOKUP" -> {
                val look = rng(a[1]); val r = rng(a[2])
                val mode = if (a.size > 4) toInt(a[4]) else 0
                // The match mode is mapped onto find's codes: -1 (exact or next smaller) to 1, 1
                // (exact or next larger) to -1.
                val m = when (mode) { -1 -> 1; 1 -> -1; else -> 0 }
                val i = find(a[0], look, m)
                // The fallback is used only when given and not blank; otherwise a miss is #N/A.
                if (i < 0) return if (a.size > 3 && a[3] != null) a[3] else throw Err("#N/A")
                // A return range the same size as the lookup yields one cell; otherwise a vertical
                // lookup returns the whole matching row and a horizontal one the matching column,
                // and any other shape is #VALUE!.
                if (r.size == look.size) return r[i].let { if (it is ErrVal) throw Err(it.code) else it }
                if (look.cols == 1 && r.rows == look.rows) // vertical: return matching row
                    return Rng(1, r.cols, MutableList(r.cols) { r.at(i, it) })
                if (look.rows == 1 && r.cols == look.cols)
                    return Rng(r.rows, 1, MutableList(r.rows) { r.at(it, i) })
                throw Err("#VALUE!")
            }
            "UNIQUE" -> {
                val r = rng(a[0]); val seen = mutableListOf<Any?>()
                // Keeps first occurrences in order, compared with equivalent, so "1" and 1.0 count
                // once; the result is one column.
                for (v in r) if (seen.none { equivalent(it, v) }) seen.add(v)
                return Rng(seen.size, 1, seen)
            }
            // FILTER(array, include, [if_empty])
            "FILTER" -> {
                val r = rng(a[0]); val inc = rng(a[1])
                // An include entry counts when it is TRUE or a nonzero number.
                val keep = inc.indices.filter { inc[it] == true || (inc[it] as? Double)?.let { d -> d != 0.0 } == true }
                // With nothing kept, the third argument is returned if given, else #CALC!.
                if (keep.isEmpty()) { if (a.size > 2) return a[2]; throw Err("#CALC!") }
                // A multi-column array whose include list has one entry per row keeps whole rows;
                // otherwise entries are picked by position into a single column.
                return if (r.cols > 1 && inc.size == r.rows)
                    Rng(keep.size, r.cols, keep.flatMap { rr -> (0 until r.cols).map { r.at(rr, it) } }.toMutableList())
                else Rng(keep.size, 1, keep.map { r.getOrNull(it) }.toMutableList())
            }
        }
        // Names not handled above fall through here.
        throw Err("#NAME?")
    }

    /**
     * Text must parse as a date; any other value is read as a date serial via toNumber.
     */
    private fun date(v: Any?): LocalDate = when (val s = single(v)) {
        is String -> dateOf(s)?.let { EditSheet.dateFromSerial(it) } ?: throw Err("#VALUE!")
        else -> EditSheet.dateFromSerial(toNumber(s))
    }

    private fun serial(d: LocalDate): Double = EditSheet.serial(d)

    /**
     * Accepts '/', '.' or '-' as separators in year, month, day order, with trailing separators
     * removed; anything unparsable yields null rather than throwing.
     */
    private fun dateOf(s: String): Double? {
        return runCatching {
            val d = s.trim().replace('/', '-').replace('.', '-')
            val date = java.time.LocalDate.parse(d.trimEnd('-'),
                java.time.format.DateTimeFormatter.ofPattern("y-M-d"))
            serial(date)
        }.getOrNull()
    }
}
