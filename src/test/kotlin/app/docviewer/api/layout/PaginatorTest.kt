package app.docviewer.api.layout

import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CancelToken
import app.docviewer.api.CharStyle
import app.docviewer.api.FlowDocument
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PaginatorTest {
    /** Every character is 5pt wide. */
    private val fixed = object : TextMeasurer {
        override fun advance(text: String, style: CharStyle) = text.length * 5f
        override fun ascent(style: CharStyle) = 8f
        override fun descent(style: CharStyle) = 2f
    }

    private fun layout(page: PageSetup, vararg blocks: Block) =
        Paginator(fixed).paginate(FlowDocument(listOf(Section(page, blocks.toList())), { null }, emptySet()), CancelToken())

    private fun para(s: String) = Block.Paragraph(listOf(Inline.Text(s, CharStyle.DEFAULT)))

    @Test
    fun tableTextStandsInItsCellBetweenTheDrawnEdges() {
        val guide = Border(0.3f, 0)
        fun cell(col: Int, s: String) = TableCell(listOf(para(s)), col, borderTop = guide, borderBottom = guide, borderLeft = guide, borderRight = guide)
        val t = Block.Table(listOf(TableRow(listOf(cell(0, "a"), cell(1, "b"))), TableRow(listOf(cell(0, "c"), cell(1, "long text that must wrap")))), listOf(100f, 100f))
        val ops = layout(PageSetup(300f, 20000f, 0f, 0f, 0f, 0f, 0f, 0f), t).single().ops
        val rows = ops.filterIsInstance<DrawOp.Line>().filter { it.y == it.y2 }.map { it.y }.distinct().sorted()
        assertEquals(3, rows.size)
        val cols = ops.filterIsInstance<DrawOp.Line>().filter { it.x1 == it.x2 }.map { it.x1 }.distinct().sorted()
        assertEquals(listOf(0f, 100f, 200f), cols)
        val texts = ops.filterIsInstance<DrawOp.Text>()
        assertEquals("a b c long text that must wrap", texts.joinToString(" ") { it.text.trim() })
        // The last cell wraps inside its column and its lines stay in the second row.
        val last = texts.drop(3)
        assertTrue(last.map { it.baseline }.distinct().size > 1)
        for (op in last) assertTrue(op.x >= 100f && op.x + op.width <= 200f && op.baseline > rows[1] && op.baseline < rows[2], op.toString())
    }

    @Test
    fun longParagraphWrapsInTheColumnAndFlowsOntoTheNextPage() {
        val pages = layout(PageSetup(200f, 150f, 20f, 20f, 20f, 20f, 0f, 0f), para("abcd ".repeat(60).trim()))
        assertEquals(2, pages.size)
        val texts = pages.flatMap { p -> p.ops.filterIsInstance<DrawOp.Text>() }
        assertTrue(texts.all { it.x >= 20f && it.x + it.width <= 180.01f && it.baseline < 130f })
        assertEquals("abcd ".repeat(60).trim(), texts.joinToString(" ") { it.text.trim() })
    }
}
