package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs

private val PLAIN = CellFill(
    color = 0,
    top = Border(width = 0.34f),
    bottom = Border(width = 0.34f),
    left = Border(width = 0.34f),
    right = Border(width = 0.34f),
)

// Converts points to millimetres, snapped to the nearest standard line width.
private fun mm(pt: Float): String {
    // 2.835 pt per mm; e.g. 0.34 pt gives 0.12 mm and 1 pt gives 0.4 mm.
    val base = pt / 2.835f
    val nice = listOf(0.1f, 0.12f, 0.15f, 0.2f, 0.25f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 1f, 1.5f, 2f, 3f, 4f, 5f)
    val best = nice.minByOrNull { abs(it - base) }!!
    // Whole sizes and 1.5 keep one decimal ("1.0 mm"); the rest drop trailing zeros ("0.12 mm").
    return (if (best == 1f || best == 2f || best == 3f || best == 4f || best == 5f || best == 1.5f)
        String.format(Locale.ROOT, "%.1f", best)
    else
        BigDecimal(best.toString()).stripTrailingZeros().toPlainString()) + " mm"
}

fun noteContent(blocks: List<Block>): List<Block> {
    val p0 = blocks.firstOrNull() as? Block.Paragraph ?: return blocks
    val lead = p0.inlines.firstOrNull() as? Inline.Text
    // A paragraph already led by whitespace stays unchanged; otherwise a space in the first text
    // run's style is prepended.
    if (lead?.text?.firstOrNull()?.isWhitespace() == true) return blocks
    val st = (p0.inlines.filterIsInstance<Inline.Text>().firstOrNull())?.style ?: CharStyle.DEFAULT
    val keep = listOf(p0.copy(inlines = listOf(Inline.Text(" ", st)) + p0.inlines))
    return keep + blocks.drop(1)
}
