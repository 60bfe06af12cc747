/*
 * Orders paragraphs by the first number in their text once commas are stripped, so "1,200.5"
 * counts as 1200.5; paragraphs with no number sort last.
 */
package app.moa.desktop

internal class ParagraphNumberComparator : Comparator<EPara> {
    override fun compare(a: EPara, b: EPara): Int {
        fun num(p: EPara) = """-?\d+(\.\d+)?""".toRegex().find(p.text.toString().replace(",", ""))?.value?.toDoubleOrNull() ?: Double.MAX_VALUE
        return compareValues(num(a), num(b))
    }
}
