/*
 * Turns a plain-text equation script into nested, measured boxes and paints or rasterises them
 * with Java2D. Data flows from tokens to a recursive-descent parser (seq, atomWithScripts, atom),
 * which calls composite constructors such as frac, sqrt, scripts, fence and matrix. Each of these
 * returns a Box whose width, ascent and descent are fixed when it is built, and whose lambda
 * paints relative to a baseline point. Parsing and measuring happen once per script and size
 * inside box, which caches the result; draw and png only replay the stored lambdas. All glyph
 * measuring goes through one shared scratch Graphics2D.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.max

/**
 * Desktop equation-script renderer.
 *
 * Pure AWT (Java2D): a box model parsed from the script draws straight into the
 * canvas, and [png] rasterises the same boxes to PNG.
 */
object EqRender {

    // ── tables ──
    private val GREEK = mapOf(
        "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ε",
        "zeta" to "ζ", "eta" to "η", "theta" to "θ", "iota" to "ι", "kappa" to "κ",
        "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ", "omicron" to "ο",
        "pi" to "π", "rho" to "ρ", "sigma" to "σ", "tau" to "τ", "upsilon" to "υ",
        "phi" to "φ", "chi" to "χ", "psi" to "ψ", "omega" to "ω",
        "ALPHA" to "Α", "BETA" to "Β", "GAMMA" to "Γ", "DELTA" to "Δ", "THETA" to "Θ",
        "LAMBDA" to "Λ", "XI" to "Ξ", "PI" to "Π", "SIGMA" to "Σ", "PHI" to "Φ",
        "PSI" to "Ψ", "OMEGA" to "Ω",
    )
    /**
     * Two-character operators such as "<=", "->" and "+-" are keys here so the tokenizer can
     * recognise them as single tokens; word keys like "le" reach this table through the
     * tokenizer's letter rule instead.
     */
    private val SYMS = mapOf(
        "times" to "×", "div" to "÷", "pm" to "±", "+-" to "±", "mp" to "∓", "-+" to "∓",
        "cdot" to "·", "le" to "≤", "leq" to "≤", "ge" to "≥", "geq" to "≥", "ne" to "≠",
        "neq" to "≠", "!=" to "≠", "<=" to "≤", ">=" to "≥", "approx" to "≈", "equiv" to "≡",
        "sim" to "∼", "inf" to "∞", "infinity" to "∞", "->" to "→", "rarrow" to "→",
        "larrow" to "←", "<-" to "←", "lrarrow" to "↔", "RARROW" to "⇒", "LARROW" to "⇐",
        "LRARROW" to "⇔", "=>" to "⇒", "partial" to "∂", "nabla" to "∇", "deg" to "°",
        "angle" to "∠", "in" to "∈", "notin" to "∉", "subset" to "⊂", "supset" to "⊃",
        "subseteq" to "⊆", "supseteq" to "⊇", "cup" to "∪", "cap" to "∩", "emptyset" to "∅",
        "forall" to "∀", "exist" to "∃", "therefore" to "∴", "because" to "∵", "cdots" to "⋯",
        "ldots" to "…", "prime" to "′", "perp" to "⊥", "triangle" to "△", "circ" to "∘",
        "bullet" to "•", "neg" to "¬", "vee" to "∨", "wedge" to "∧", "oplus" to "⊕",
        "otimes" to "⊗", "propto" to "∝", "smallint" to "∫",
    )
    /**
     * Names here become enlarged operators, and atomWithScripts stacks their scripts above and
     * below them rather than beside them.
     */
    private val BIG = mapOf(
        "sum" to "∑", "int" to "∫", "prod" to "∏", "oint" to "∮", "dint" to "∬",
        "tint" to "∭", "coprod" to "∐", "union" to "⋃", "inter" to "⋂",
        "bigcup" to "⋃", "bigcap" to "⋂",
    )
    private val FUNCS = setOf(
        "sin", "cos", "tan", "cot", "sec", "csc", "log", "ln", "lg", "exp", "lim",
        "max", "min", "det", "mod", "sinh", "cosh", "tanh", "arcsin", "arccos",
        "arctan", "gcd", "lcm", "Lim",
    )
    private val ACCENTS = setOf("bar", "vec", "hat", "dot", "ddot", "tilde", "under",
        "dyad", "acute", "grave", "check", "arch")
    private val SKIP = setOf("it", "rm", "bold", "box")  // styling → plain atom

    // ── box model ──
    // draw(g, x, y) paints with the baseline at (x, y).
    class Box(val w: Float, val asc: Float, val desc: Float,
              val draw: (Graphics2D, Float, Float) -> Unit)

    /** A 1px AWT scratch image's Graphics2D — used only to measure glyph advance
     *  widths. */
    private val scratch = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()

    // ── tokenizer ──
    private fun tokens(s: String): List<String> {
        // Splits the script into single punctuation characters, quoted strings, numbers, letter
        // runs, two-character operators and any other single character; whitespace only separates
        // tokens. Example: x^2 <= "ab gives x, ^, 2, <=, and "ab, the last kept as one token with
        // its leading quote.
        val out = ArrayList<String>()
        var i = 0
        val n = s.length
        while (i < n) {
            val c = s[i]
            if (c.isWhitespace()) { i++; continue }
            if (c == '{' || c == '}' || c == '^' || c == '_' || c == '&' ||
                c == '#' || c == '~' || c == '`' || c == '(' || c == ')' ||
                c == '[' || c == ']' || c == '|' || c == ',') {
                out.add(c.toString()); i++; continue
            }
            // An unclosed quote runs to the end of the script. The token keeps the opening quote
            // as a marker so atom can tell literal text from a word.
            if (c == '"') {
                val e = s.indexOf('"', i + 1)
                val end = if (e < 0) n else e
                out.add("\"" + s.substring(i + 1, end)); i = end + 1; continue
            }
            // A number may start with a dot only if a digit follows, and it then takes every
            // following digit and dot, so "1.2.3" stays one token.
            if (c.isDigit() || (c == '.' && i + 1 < n && s[i + 1].isDigit())) {
                var j = i
                while (j < n && (s[j].isDigit() || s[j] == '.')) j++
                out.add(s.substring(i, j)); i = j; continue
            }
            // Letters run together until a non-letter, so "sinx" is one unknown word rather than
            // sin followed by x; keywords need a space or other separator.
            if (c in 'a'..'z' || c in 'A'..'Z') {
                var j = i
                while (j < n && (s[j] in 'a'..'z' || s[j] in 'A'..'Z')) j++
                out.add(s.substring(i, j)); i = j; continue
            }
            // Checked only after the other rules, so "<=" becomes one token while a lone "<" falls
            // through to the single-character case.
            val two = if (i + 1 < n) s.substring(i, i + 2) else ""
            if (SYMS.containsKey(two) || two == "==") { out.add(two); i += 2; continue }
            out.add(c.toString()); i++
        }
        return out
    }

    // ── primitive boxes ──
    private fun font(size: Float, italic: Boolean): Font =
        Font("Serif", if (italic) Font.ITALIC else Font.PLAIN, 10).deriveFont(size)

    /**
     * Width comes from real font metrics, but ascent and descent are fixed fractions of size, so
     * every text box of one size has the same height. At size 20 that is 14.4 above and 4.4 below
     * the baseline, and italic text gains 1 extra unit of width.
     */
    private fun text(t: String, size: Float, italic: Boolean): Box {
        val f = font(size, italic)
        val fm = scratch.getFontMetrics(f)
        val w = fm.stringWidth(t) + if (italic) size * 0.05f else 0f
        val asc = size * 0.72f
        val desc = size * 0.22f
        return Box(w, asc, desc) { g, x, y -> g.font = f; g.drawString(t, x, y) }
    }

    private fun hspace(w: Float) = Box(w, 0f, 0f) { _, _, _ -> }

    /**
     * A single item is returned unchanged. Otherwise widths add up, and the largest ascent and
     * descent are kept so all items sit left to right on one shared baseline. An empty list gives
     * a zero-size box.
     */
    private fun row(items: List<Box>): Box {
        if (items.size == 1) return items[0]
        val w = items.sumOf { it.w.toDouble() }.toFloat()
        val asc = items.maxOfOrNull { it.asc } ?: 0f
        val desc = items.maxOfOrNull { it.desc } ?: 0f
        return Box(w, asc, desc) { g, x, y ->
            var cx = x
            for (b in items) { b.draw(g, cx, y); cx += b.w }
        }
    }

    // composite constructors
    private fun frac(n: Box, d: Box, size: Float): Box {
        // The bar sits at axis height above the baseline, with the numerator gap above it and the
        // denominator gap below it, and both parts are centred horizontally. At size 20 the bar is
        // 6 above the baseline and each part is 2.4 clear of it.
        val w = max(n.w, d.w) + size * 0.30f
        val axis = size * 0.30f
        val gap = size * 0.12f
        val asc = axis + gap + n.desc + n.asc
        val desc = -axis + gap + d.asc + d.desc
        return Box(w, asc, desc) { g, x, y ->
            n.draw(g, x + (w - n.w) / 2f, y - axis - gap - n.desc)
            d.draw(g, x + (w - d.w) / 2f, y - axis + gap + d.asc)
            g.stroke = BasicStroke(max(0.6f, size / 18f))
            g.draw(Line2D.Float(x + size * 0.05f, y - axis, x + w - size * 0.05f, y - axis))
        }
    }

    /**
     * The radical's lead is the index width or 0.33 of size, whichever is larger, so an index fits
     * to the left of the hook. At size 20 with no index, the width is a 6.6 lead, plus 4.95 for
     * the hook, plus the content width, plus 2.4 padding.
     */
    private fun sqrt(b: Box, idx: Box?, size: Float): Box {
        val pad = size * 0.12f
        val head = size * 0.55f
        val lead = (idx?.w ?: 0f).coerceAtLeast(head * 0.6f)
        val w = lead + head * 0.45f + b.w + pad
        val a = b.asc + pad * 2f
        val d = b.desc
        return Box(w, a, d) { g, x, y ->
            val x0 = x + lead - head * 0.6f
            val p = Path2D.Float()    // radical sign polyline
            p.moveTo(x0, y - (a + d) * 0.35f)
            p.lineTo(x0 + head * 0.20f, y - (a + d) * 0.45f)
            p.lineTo(x0 + head * 0.45f, y + d)
            p.lineTo(x0 + head * 0.60f + head * 0.45f * 0f + head * 0.40f, y - a + pad * 0.2f)
            p.lineTo(x + w, y - a + pad * 0.2f)
            g.stroke = BasicStroke(max(0.6f, size / 18f))
            g.draw(p)
            // The index baseline sits at 45% of the total height above the baseline, level with
            // the hook's upper bend.
            idx?.draw(g, x, y - (a + d) * 0.45f)
            b.draw(g, x + lead + head * 0.45f, y)
        }
    }

    /**
     * Ordinary scripts go to the right of the base, the superscript raised by supUp and the
     * subscript lowered by subDn. For big operators the base and both scripts are instead centred
     * in a vertical stack with 0.1-size gaps.
     */
    private fun scripts(base: Box, sup: Box?, sub: Box?, size: Float, big: Boolean = false): Box {
        if (sup == null && sub == null) return base
        if (big) {
            val w = max(base.w, max(sup?.w ?: 0f, sub?.w ?: 0f))
            val a = base.asc + (if (sup != null) sup.asc + sup.desc + size * 0.10f else 0f)
            val d = base.desc + (if (sub != null) sub.asc + sub.desc + size * 0.10f else 0f)
            return Box(w, a, d) { g, x, y ->
                base.draw(g, x + (w - base.w) / 2f, y)
                sup?.draw(g, x + (w - sup.w) / 2f, y - base.asc - size * 0.10f - sup.desc)
                sub?.draw(g, x + (w - sub.w) / 2f, y + base.desc + size * 0.10f + sub.asc)
            }
        }
        val w = max(sup?.w ?: 0f, sub?.w ?: 0f)
        // Example at size 20, with a base of ascent 14.4 and a 14-size superscript of ascent
        // 10.08: supUp = max(8, 14.4 − 6.048) = 8.352, and the box ascent grows to 8.352 + 10.08 =
        // 18.432.
        val supUp = max(size * 0.40f, base.asc - (sup?.asc ?: 0f) * 0.6f)
        val subDn = max(size * 0.18f, base.desc + (sub?.asc ?: 0f) * 0.4f)
        val a = max(base.asc, supUp + (sup?.asc ?: 0f))
        val d = max(base.desc, subDn + (sub?.desc ?: 0f))
        return Box(base.w + w + size * 0.05f, a, d) { g, x, y ->
            base.draw(g, x, y)
            sup?.draw(g, x + base.w + size * 0.03f, y - supUp)
            sub?.draw(g, x + base.w + size * 0.03f, y + subDn)
        }
    }

    /**
     * Marks are drawn above the content in a strip of 0.22 size added to the ascent. "under"
     * instead draws a line just below the content's descent.
     */
    private fun accent(kind: String, b: Box, size: Float): Box {
        val h = size * 0.22f
        val a = b.asc + h
        val d = if (kind == "under") b.desc + h else b.desc
        return Box(b.w, a, d) { g, x, y ->
            b.draw(g, x, y)
            val top = y - b.asc - h * 0.4f
            g.stroke = BasicStroke(max(0.6f, size / 18f))
            when (kind) {
                "bar" -> g.draw(Line2D.Float(x + size * 0.05f, top, x + b.w - size * 0.02f, top))
                "vec" -> {
                    g.draw(Line2D.Float(x, top, x + b.w, top))
                    g.draw(Line2D.Float(x + b.w, top, x + b.w - h * 0.6f, top - h * 0.4f))
                    g.draw(Line2D.Float(x + b.w, top, x + b.w - h * 0.6f, top + h * 0.4f))
                }
                "tilde" -> {
                    val p = Path2D.Float()
                    p.moveTo(x + b.w * 0.2f, top + h * 0.1f)
                    p.quadTo(x + b.w * 0.35f, top - h * 0.4f, x + b.w * 0.5f, top)
                    p.quadTo(x + b.w * 0.65f, top + h * 0.4f, x + b.w * 0.8f, top - h * 0.1f)
                    g.draw(p)
                }
                "under" -> g.draw(Line2D.Float(x, y + b.desc + size * 0.05f, x + b.w, y + b.desc + size * 0.05f))
                "dot", "ddot" -> {
                    val cx = x + b.w / 2f
                    val r = size * 0.05f
                    if (kind == "dot") g.fill(Ellipse2D.Float(cx - r, top - r, r * 2, r * 2))
                    else {
                        g.fill(Ellipse2D.Float(cx - r * 3, top - r, r * 2, r * 2))
                        g.fill(Ellipse2D.Float(cx + r, top - r, r * 2, r * 2))
                    }
                }
                else -> { // hat / acute / grave / check / arch / dyad
                    // Every remaining accent name, not only hat, is drawn as the same two-stroke
                    // peak.
                    g.draw(Line2D.Float(x + b.w * 0.3f, top + h * 0.3f, x + b.w * 0.5f, top - h * 0.2f))
                    g.draw(Line2D.Float(x + b.w * 0.5f, top - h * 0.2f, x + b.w * 0.7f, top + h * 0.3f))
                }
            }
        }
    }

    private fun fence(open: String, inner: Box, close: String, size: Float): Box {
        val h = inner.asc + inner.desc
        // Delimiters scale with how much taller the contents are than one text line. A plain line
        // is exactly 0.94 of size tall, so k is 1, while a two-line fraction gives k above 2. k is
        // never below 1.
        val k = (h / (size * 0.94f)).coerceAtLeast(1f)   // scale delimiters to contents
        return row(listOf(fenceSide(size, k, inner, open), inner, fenceSide(size, k, inner, close)))
    }

    private fun fenceSide(size: Float, k: Float, inner: Box, t: String): Box {
        // An empty or "." delimiter becomes a zero-width placeholder, allowing a one-sided fence.
        if (t.isEmpty() || t == ".") return hspace(0f)
        // Delimiter drawn as text, scaled and centred on the contents.
        val fs = size * k
        val tb = text(t, fs, false)
        // The scaled glyph's baseline is shifted so the glyph centres on the middle of the
        // contents. The box reports the contents' ascent and descent rather than the glyph's own.
        val mid = (inner.asc - inner.desc) / 2f
        return Box(tb.w, inner.asc, inner.desc) { g, x, y ->
            tb.draw(g, x, y - mid + fs * 0.25f)
        }
    }

    /**
     * Each column is as wide as its widest cell. Rows shorter than the widest row leave their
     * trailing columns blank.
     */
    private fun matrix(rows: List<List<Box>>, size: Float): Box {
        val cols = rows.maxOf { it.size }
        val cw = FloatArray(cols) { c -> rows.maxOf { r -> r.getOrNull(c)?.w ?: 0f } }
        // The fallback heights apply only to a row with no cells.
        val rh = rows.map { r -> Pair(r.maxOfOrNull { it.asc } ?: size * 0.70f,
                                      r.maxOfOrNull { it.desc } ?: size * 0.20f) }
        val gap = size * 0.80f
        val vgap = size * 0.25f
        val total = rh.sumOf { (it.first + it.second).toDouble() }.toFloat() + vgap * (rows.size - 1)
        val w = cw.sum() + gap * (cols - 1)
        val axis = size * 0.30f
        // Ascent and descent split the total height around the same axis line frac uses, so a
        // matrix centres on a fraction bar. Painting starts at the top and steps down by each
        // row's ascent, descent and vgap, and each cell is centred in its column.
        return Box(w, total / 2f + axis, total / 2f - axis) { g, x, y ->
            var cy = y - total / 2f - axis
            for ((ri, r) in rows.withIndex()) {
                val (a, d) = rh[ri]
                cy += a
                var cx = x
                for (c in 0 until cols) {
                    r.getOrNull(c)?.let { b -> b.draw(g, cx + (cw[c] - b.w) / 2f, cy) }
                    cx += cw[c] + gap
                }
                cy += d + vgap
            }
        }
    }

    // ── recursive-descent parser ──
    private class TokenCursor(private val tokens: List<String>) {
        /**
         * pos only moves forward. next past the end returns null, which every parsing routine
         * treats as the end of input.
         */
        var pos = 0
        fun peek(): String? = tokens.getOrNull(pos)
        fun next(): String? = tokens.getOrNull(pos++)
    }

    /**
     * Parses atoms until the end of input or a stop token, which is left unconsumed for the
     * caller. Each "over" starts a new group, and groups combine left to right, so a over b over c
     * becomes (a over b) over c. An empty group becomes a zero-width box.
     */
    private fun seq(p: TokenCursor, size: Float, stop: Set<String>): Box {
        val parts = arrayListOf(arrayListOf<Box>())
        while (true) {
            val t = p.peek()
            if (t == null || t in stop) break
            if (t == "over" || t == "OVER") { p.next(); parts.add(arrayListOf()); continue }
            // A null atom means a stray "}", or a styling word with nothing usable after it, was
            // consumed; parsing simply continues.
            val a = atomWithScripts(p, size) ?: continue
            parts.last().add(a)
        }
        var cur = row(parts[0].ifEmpty { listOf(hspace(0f)) })
        for (k in 1 until parts.size)
            cur = frac(cur, row(parts[k].ifEmpty { listOf(hspace(0f)) }), size)
        return cur
    }

    /**
     * big must be decided before atom consumes the token, because afterwards the base's name is no
     * longer visible.
     */
    private fun atomWithScripts(p: TokenCursor, size: Float): Box? {
        val t = p.peek()
        val big = (t != null) && (t in BIG || t == "lim" || t == "Lim")
        val base = atom(p, size) ?: return null
        var sup: Box? = null
        var sub: Box? = null
        // Scripts are read at 0.7 size in any order, and a repeat overwrites the earlier one, so
        // in x^2^3 only the 3 is kept. A marker with nothing after it gives a zero-width script.
        // "to" acts as an upper limit only after a big operator or lim; elsewhere it ends the
        // scripts and is later parsed as an ordinary word. "from" is always a subscript.
        while (true) {
            val s = p.peek()
            when (s) {
                "^", "SUP", "sup" -> { p.next(); sup = atom(p, size * 0.7f) ?: hspace(0f) }
                "_", "SUB", "sub" -> { p.next(); sub = atom(p, size * 0.7f) ?: hspace(0f) }
                "to" -> if (big) { p.next(); sup = atom(p, size * 0.7f) ?: hspace(0f) }
                else return scripts(base, sup, sub, size, big)
                "from" -> { p.next(); sub = atom(p, size * 0.7f) ?: hspace(0f) }
                else -> return scripts(base, sup, sub, size, big)
            }
        }
    }

    /**
     * Consumes one token and builds its box, reading further atoms as operands. Keywords such as
     * sqrt, accents and styling words take only the next single atom, so operands of several
     * tokens need braces.
     */
    private fun atom(p: TokenCursor, size: Float): Box? {
        val t = p.next() ?: return null
        // A missing closing brace is tolerated, and the group then ends at the end of input.
        if (t == "{") {
            val b = seq(p, size, setOf("}"))
            if (p.peek() == "}") p.next()
            return b
        }
        // An unmatched closing brace yields null so callers can skip it.
        if (t == "}") return null
        if (t == "~") return hspace(size * 0.28f)
        if (t == "`") return hspace(size * 0.12f)
        if (t == "&" || t == "#") return hspace(size * 0.5f)
        if (t.startsWith("\"")) return text(t.substring(1), size, false)
        if (t == "sqrt") {
            val b = atom(p, size) ?: hspace(size * 0.3f)
            return sqrt(b, null, size)
        }
        // The form is root n of x, with "of" optional; the index is built at 0.6 size.
        if (t == "root") {
            val n = atom(p, size * 0.6f)
            if (p.peek() == "of") p.next()
            val b = atom(p, size) ?: hspace(size * 0.3f)
            return sqrt(b, n, size)
        }
        // The form is left D ... right D, where each D is the next single token, as in left ( a
        // over b right ).
        if (t == "LEFT" || t == "left") {
            val open = p.next() ?: ""
            val inner = seq(p, size, setOf("RIGHT", "right"))
            p.next() // 'right'
            val close = p.next() ?: ""
            return fence(open, inner, close, size)
        }
        // The form is matrix{a & b # c & d}: & separates cells and # ends a row. Without a
        // following brace the word is drawn as italic text. The loop ends at the closing brace or
        // at the end of input.
        if (t == "matrix" || t == "pmatrix" || t == "bmatrix" || t == "dmatrix") {
            if (p.peek() != "{") return text(t, size, true)
            p.next()
            val rows = ArrayList<List<Box>>()
            var cur = ArrayList<Box>()
            while (true) {
                val c = seq(p, size, setOf("&", "#", "}"))
                cur.add(c)
                when (p.next()) {
                    "&" -> {}
                    "#" -> { rows.add(cur); cur = ArrayList() }
                    else -> { rows.add(cur); break }
                }
            }
            val m = matrix(rows, size)
            return when (t) {
                "pmatrix" -> fence("(", m, ")", size)
                "bmatrix" -> fence("[", m, "]", size)
                "dmatrix" -> fence("|", m, "|", size)
                else -> m
            }
        }
        if (t in ACCENTS) {
            val b = atom(p, size) ?: hspace(size * 0.3f)
            return accent(t, b, size)
        }
        // Styling words have no effect; the next atom is returned unchanged.
        if (t in SKIP) return atom(p, size)
        // Lowercase Greek names are drawn italic and uppercase names upright.
        if (t in GREEK) return text(GREEK[t]!!, size, t[0].isLowerCase())
        // Symbols get 0.12-size spacing on each side.
        if (t in SYMS) return row(listOf(hspace(size * 0.12f), text(SYMS[t]!!, size, false), hspace(size * 0.12f)))
        // Big operator glyphs are drawn at 1.5 size and lowered by 0.25 size. They report a fixed
        // ascent of 0.95 size and descent of 0.4 size instead of measured values.
        if (t in BIG) {
            val b = text(BIG[t]!!, size * 1.5f, false)
            val asc = size * 0.95f
            val desc = size * 0.4f
            return Box(b.w + size * 0.10f, asc, desc) { g, x, y -> b.draw(g, x, y + size * 0.25f) }
        }
        // Function names are upright, and Lim is shown in lowercase.
        if (t in FUNCS) return text(if (t == "Lim") "lim" else t, size, false)
        if (t == "=" || t == "+" || t == "-" || t == "<" || t == ">")
            // The hyphen is drawn as a Unicode minus sign, and these operators get 0.15-size
            // spacing on each side.
            return row(listOf(hspace(size * 0.15f), text(if (t == "-") "−" else t, size, false), hspace(size * 0.15f)))
        if (t[0].isDigit() || t[0] == '.') return text(t, size, false)
        val c = t[0]
        // Remaining letter runs are italic variables. Anything else, such as other single
        // characters or "==", is upright text.
        if (c in 'a'..'z' || c in 'A'..'Z') return text(t, size, true)
        return text(t, size, false)
    }

    // ── public API ──
    /** LRU-cached box for a script at a size. */
    private val cache = object : LinkedHashMap<Pair<String, Float>, Box>(64, 0.75f, true) {
        // Access order (the third constructor argument, true) makes this an LRU map, and the least
        // recently used entry is dropped once more than 200 are held. Keys pair the script with
        // its size, so the same script at another size is built again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<String, Float>, Box>?) = size > 200
    }

    /**
     * The lookup and build both run under the cache lock, which also means the shared scratch
     * graphics is used by one thread at a time. Any exception while parsing falls back to the raw
     * script as upright text, and that fallback is cached too.
     */
    fun box(script: String, size: Float): Box = synchronized(cache) {
        cache.getOrPut(script to size) {
            try {
                val p = TokenCursor(tokens(script))
                val b = seq(p, size, emptySet())
                // small inset so glyphs don't clip at the edges
                val pad = size * 0.05f
                // Adds 0.05 size of padding on each side, and drawing shifts the content right by
                // the same amount.
                Box(b.w + pad * 2f, b.asc, b.desc) { g, x, y -> b.draw(g, x + pad, y) }
            } catch (e: Exception) {
                text(script, size, false) // graceful fallback: raw script as text
            }
        }
    }

    /** Paint `script` with its baseline origin at (x, y). */
    fun draw(g: Graphics2D, script: String, size: Float, x: Float, y: Float,
             color: Color = Color.BLACK) {
        // Drawing goes through a copy, so the colour, font and stroke set while painting do not
        // change the caller's graphics; the copy is disposed afterwards.
        val gg = g.create() as Graphics2D
        Moa.antialias(gg)
        gg.color = color
        box(script, size).draw(gg, x, y)
        gg.dispose()
    }

    /** Rasterise `script` to a PNG at `scale`×.
     *  Returns (png bytes, width, height), width and height unscaled. */
    fun png(script: String, size: Float, scale: Float = 3f): Triple<ByteArray, Float, Float> {
        val b = box(script, size)
        // Pixel size is the box size times scale, truncated and at least 1. For a single text line
        // at size 20 and scale 3, the height is 3 × 18.8 = 56.4, giving 56 pixels.
        val w = (b.w * scale).toInt().coerceAtLeast(1)
        val h = ((b.asc + b.desc) * scale).toInt().coerceAtLeast(1)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.scale(scale.toDouble(), scale.toDouble())
        // Placing the baseline at the box ascent puts the top of the box at the top of the image,
        // and the scale transform on g maps each box unit to scale pixels.
        draw(g, script, size, 0f, b.asc)
        g.dispose()
        val bo = ByteArrayOutputStream()
        ImageIO.write(img, "png", bo)
        return Triple(bo.toByteArray(), b.w, b.asc + b.desc)
    }
}
