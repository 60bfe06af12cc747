package app.moa.desktop

/**
 * One paragraph as parallel arrays: fmts[i] is the style of text[i].
 */
class EPara(
    val text: StringBuilder = StringBuilder(),
    val fmts: ArrayList<CharFmt> = ArrayList(),
    var pfmt: ParaFmt = ParaFmt.DEFAULT,
    /** Style used while the paragraph has no text; follows the last character's style. */
    var endFmt: CharFmt = CharFmt.DEFAULT,
) : EBlock() {
    /** Incremented when the text changes. */
    var version = 0

    val length get() = text.length
    /**
     * An empty paragraph answers endFmt. Otherwise it gives the style of the character before i,
     * clamped so that i at or past the end gives the last character's.
     */
    fun fmtAt(i: Int) = when {
        text.isEmpty() -> endFmt
        i <= 0 -> fmts[0]
        else -> fmts[minOf(i, fmts.size) - 1]
    }

    fun insert(at: Int, s: String, f: CharFmt) {
        text.insert(at, s)
        val list = ArrayList<CharFmt>(s.length)
        repeat(s.length) { list.add(f) }
        fmts.addAll(at, list)
        // Skipped only when both the text and s are empty, so endFmt stays as it was.
        if (text.isNotEmpty()) endFmt = fmts.last()
        version++
    }

    fun delete(from: Int, to: Int) {
        if (to <= from) return
        // Read before deleting so that a paragraph emptied by delete(0, length) keeps its first
        // removed character's style as endFmt.
        val first = fmts[from]
        text.delete(from, to)
        fmts.subList(from, to).clear()
        endFmt = if (fmts.isNotEmpty()) fmts.last() else first
        version++
    }

    /** A copy with its own text and fmts. */
    fun copy(): EPara = EPara(StringBuilder(text), ArrayList(fmts), pfmt, endFmt).also {
        it.sec = sec; it.hide = hide; it.hfChanges = hfChanges
    }

    fun slice(from: Int, to: Int): EPara = EPara(
        StringBuilder(text.substring(from, to)),
        ArrayList(fmts.subList(from, to)),
        pfmt, if (to > from) fmts[to - 1] else fmtAt(from),
    )

    /** Runs of equal style: (from, to_exclusive, fmt). */
    fun runs(): List<Triple<Int, Int, CharFmt>> {
        val out = ArrayList<Triple<Int, Int, CharFmt>>()
        var s = 0
        // Starting at 1 makes empty text give no runs. Checking i == length first avoids reading
        // fmts[length]. Example: "aab" styled A, A, B gives (0,2,A), (2,3,B).
        for (i in 1..text.length) {
            if (i == text.length || fmts[i] != fmts[s]) {
                out.add(Triple(s, i, fmts[s]))
                s = i
            }
        }
        return out
    }
}
