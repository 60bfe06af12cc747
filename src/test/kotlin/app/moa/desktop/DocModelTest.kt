package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.PageSetup
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.layout.DrawOp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocModelTest {
    private fun p(s: String, vararg more: Inline) = Block.Paragraph(listOf(Inline.Text(s, CharStyle.DEFAULT)) + more)
    private fun para(s: String, pf: ParaFmt = ParaFmt.DEFAULT) = EPara(pfmt = pf).also { it.insert(0, s, CharFmt.DEFAULT) }

    @Test
    fun fromTurnsParagraphsTableNoteAndPageBreakIntoBlocks() {
        val table = Block.Table(listOf(TableRow(listOf(TableCell(listOf(p("칸")))))), listOf(100f))
        val sec = Section(PageSetup(), listOf(p("첫 문단", Inline.NoteRef("1", CharStyle.DEFAULT)), table, p("둘째"), Block.PageBreak, p("새 쪽")),
            notes = listOf("1" to listOf(p("각주 내용"))))
        val (doc, missed) = EDoc.from(FlowDocument(listOf(sec), { null }, emptySet()))
        assertEquals("첫 문단1\n[표]\n둘째\n새 쪽", doc.allText())
        assertEquals(listOf("표"), missed)
        assertSame(table, (doc.blocks[1] as EObject).block)
        // The note mark is the last character, small and tied to the note body by its id.
        val mark = doc.para(0).fmts.last()
        assertEquals("n1" to 7f, mark.note to mark.size)
        assertEquals(listOf(p("각주 내용")), doc.notes["n1"])
        assertEquals(listOf(false, false, true), listOf(0, 2, 3).map { doc.para(it).pfmt.pageBreakBefore })
        // The app's formats go to the library's styles and come back unchanged.
        val cf = CharFmt(12f, bold = true, font = "돋움", highlight = 0xFFFFFF00.toInt(), ratio = 90, sup = true, eq = "a over b")
        val pf = ParaFmt(indentLeft = 10f, lineSpacing = 200, border = 1, shade = 0xFFEEEEEE.toInt(), widow = true, style = "본문", colSet = 2)
        assertEquals(cf to pf, EDoc.charFmt(cf.toCharStyle()) to EDoc.paraFmt(pf.toParaStyle()))
    }

    @Test
    fun layouterBreaksLinesAtTheColumnWidthAndFillsPages() {
        val page = PageSetup(300f, 200f, 20f, 20f, 30f, 30f, 0f, 0f)
        val doc = EDoc(page, arrayListOf(para("가나다 라마바 사아자 ".repeat(40)), para("다음 쪽", ParaFmt(pageBreakBefore = true))))
        val lay = Layouter().layout(doc)
        val first = lay.linesOf(0)
        assertTrue(first.size > 5)
        // A line's last visible character ends inside the 240pt column that starts at 30; only a trailing space may hang.
        for (l in first) assertTrue(l.xs.first() >= 30f && l.xAt(l.start + doc.para(0).text.substring(l.start, l.end).trimEnd().length) <= 270.5f)
        // The long paragraph runs over several pages; the page break puts the next one at the top of a new page.
        val last = first.last().page
        assertTrue(last >= 1)
        val next = lay.linesOf(1).single()
        assertEquals(last + 1 to 20f, next.page to next.top)
        assertEquals(last + 2, lay.pages.size)
    }

    @Test
    fun tableTextStandsInItsCellsAndTheHeaderOnEveryPage() {
        val page = PageSetup(300f, 200f, 20f, 20f, 30f, 30f, 10f, 10f)
        val table = Block.Table(listOf(TableRow(listOf(TableCell(listOf(p("왼칸"))), TableCell(listOf(p("오른칸")), col = 1)))), listOf(100f, 100f))
        val doc = EDoc(page, arrayListOf(EObject(table, ImageProvider { null }), para("가나다 라마바 ".repeat(60))))
        doc.header = listOf(p("머리말 글"))
        val layouter = Layouter()
        val lay = layouter.layout(doc)
        // The table's column edges come from the paginator; each cell's text starts between its own edges.
        val ops = lay.objs.single().ops
        val xs = ops.filterIsInstance<DrawOp.Line>().filter { it.x1 == it.x2 }.map { it.x1 }.distinct().sorted()
        assertEquals(3, xs.size)
        for ((text, col) in listOf("왼칸" to 0, "오른칸" to 1)) {
            val t = ops.filterIsInstance<DrawOp.Text>().single { it.text == text }
            assertTrue(t.x > xs[col] && t.x + t.width < xs[col + 1])
        }
        assertTrue(lay.pages.size > 1)
        val painter = DocPainter(layouter)
        for (pg in lay.pages) {
            val (_, hops) = painter.hfLayout(painter.hfBlocks(doc, pg, true), pg.pg.contentWidth, pg.index + 1, lay.pages.size, doc.images)
            assertEquals("머리말 글", hops.filterIsInstance<DrawOp.Text>().joinToString("") { it.text }.trim())
        }
    }
}
