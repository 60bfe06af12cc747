/*
 * Builds a searchable PDF by painting each page at 150 dpi into an RGB image, embedding it as a
 * JPEG that fills the page, and laying invisible text over the painted glyphs. textRuns collects
 * runs in page points: the header first, then body lines and object draw ops in block order, then
 * the footer. writeRun splits each run across a font chain and stretches it horizontally to the
 * painted width. One ExportFonts instance is shared by every page of a document and caches the
 * font chosen for each character.
 */
package app.moa.desktop

import app.docviewer.api.FieldKind
import app.docviewer.api.layout.DrawOp
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import java.awt.image.BufferedImage
import java.io.File

/**
 * 페이지를 이미지로 내보내되, 보이지 않는 텍스트 층(투명 글자)을 겹쳐
 * 검색·복사가 되게 한다.
 */
internal object SearchablePdf {

    /**
     * One piece of overlay text in page points, measured from the top edge; width is the painted
     * extent that the invisible text is stretched to fill.
     */
    private data class TextRun(val text: String, val x: Float, val baseline: Float, val size: Float, val width: Float)

    /**
     * Pages are written in list order, and pages.size is the total passed to painting and to field
     * text, so page-count fields count only the exported pages.
     */
    fun write(target: File, doc: EDoc, pages: List<PageBox>, painter: DocPainter) {
        PDDocument().use { pdf ->
            val fonts = ExportFonts(pdf)
            val scale = 150f / 72f  // 150dpi 렌더 배율, 좌표는 pt
            for (pb in pages) {
                val pg = pb.pg
                val wpt = pg.widthPt
                val hpt = pg.heightPt
                val pdPage = PDPage(PDRectangle(wpt, hpt)).also { pdf.addPage(it) }

                // 1) 페이지 렌더 → JPEG 이미지로 깐다(150dpi).
                val img = BufferedImage((wpt * scale).toInt(), (hpt * scale).toInt(), BufferedImage.TYPE_INT_RGB)
                val g = img.createGraphics()
                try {
                    // Scaling the graphics lets the painter draw in points while the image holds
                    // pixels.
                    g.scale(scale.toDouble(), scale.toDouble())
                    painter.paintPage(g, doc, pb, total = pages.size)
                } finally { g.dispose() }
                PDPageContentStream(pdf, pdPage).use { cs ->
                    cs.drawImage(JPEGFactory.createFromImage(pdf, img, 0.92f, 150), 0f, 0f, wpt, hpt)
                    // 2) 보이지 않는 텍스트 층 — 각 런을 본문 글자 폭에 맞춰 얹는다.
                    for (ln in textRuns(doc, pb, painter, pages.size)) writeRun(cs, fonts, ln, hpt)
                }
            }
            pdf.save(target)
        }
    }

    /**
     * Within each block, text lines are added before the text of that block's objects.
     */
    private fun textRuns(doc: EDoc, pb: PageBox, painter: DocPainter, total: Int): List<TextRun> {
        val runs = mutableListOf<TextRun>()
        addHeaderFooter(painter, doc, pb, total, runs, header = true)

        val lineByBlock = pb.lines.groupBy { it.block }
        val objByBlock = pb.objs.groupBy { it.block }
        // The union of keys also covers blocks that have only lines or only objects.
        for (b in (lineByBlock.keys + objByBlock.keys).sorted()) {
            lineByBlock[b]?.forEach { ln ->
                val para = doc.para(b)
                var i = ln.start
                while (i < ln.end) {
                    // A field character always forms its own run, while plain text extends j as
                    // long as the format equals the one at i, so each style change inside a line
                    // starts a new run.
                    val field = para.fmts[i].field
                    var j = i + 1
                    if (field == null) {
                        while (j < ln.end && para.fmts[j] == para.fmts[i]) j++
                    }
                    val text = when (field) {
                        // Tabs become spaces so the run is a single printable string.
                        null -> para.text.substring(i, j).replace('\t', ' ')
                        FieldKind.PAGE_NUMBER -> (pb.index + 1).toString()
                        FieldKind.TOTAL_PAGES -> total.toString()
                    }
                    // The width is the gap between the line positions of i and j, so the overlay
                    // spans exactly the laid-out characters.
                    runs += TextRun(text, ln.xAt(i), ln.baseline, para.fmts[i].size, ln.xAt(j) - ln.xAt(i))
                    i = j
                }
            }
            objByBlock[b]?.forEach { o -> addOps(runs, o.ops, o.x, o.top) }
        }
        addHeaderFooter(painter, doc, pb, total, runs, header = false)
        return runs
    }

    private fun writeRun(cs: PDPageContentStream, fonts: ExportFonts, line: TextRun, ph: Float) {
        // Empty and zero-width runs are skipped, as are runs whose characters no font can encode,
        // because their natural width comes out as 0.
        if (line.text.isEmpty() || line.width <= 0f) return
        val segs = fonts.segments(line.text)
        // getStringWidth is in thousandths of an em, so multiplying by size/1000 gives points.
        val natural = segs.map { it.first.getStringWidth(it.second) * line.size / 1000f }.sum()
        if (natural <= 0f) return
        // Example: a natural width of 50 pt and a painted width of 60 pt give scale 1.2, set as
        // horizontal scaling 120.
        val scale = line.width / natural
        var x = line.x
        for ((font, text) in segs) {
            cs.beginText()
            cs.setFont(font, line.size)
            cs.setRenderingMode(RenderingMode.NEITHER) // 투명
            cs.setHorizontalScaling(scale * 100f)
            // PDF y grows upward, so the top-based baseline is flipped against the page height.
            cs.newLineAtOffset(x, ph - line.baseline)
            cs.showText(text)
            cs.endText()
            // Advancing by this segment's scaled width makes the next font's segment start where
            // this one ends.
            x += font.getStringWidth(text) * line.size / 1000f * scale
        }
    }

    /** Text op들을 (baseline, x) 순으로 정렬해 페이지 절대좌표 TextRun으로 추가한다. */
    private fun addOps(out: MutableList<TextRun>, ops: List<DrawOp>, bx: Float, by: Float) {
        // Op coordinates are relative to bx, by, which turns them into absolute page positions.
        ops.filterIsInstance<DrawOp.Text>().sortedWith(compareBy({ it.baseline }, { it.x }))
            .forEach { t -> out += TextRun(t.text, bx + t.x, by + t.baseline, t.style.sizePt, t.width) }
    }

    private fun addHeaderFooter(painter: DocPainter, doc: EDoc, pb: PageBox, total: Int,
                                out: MutableList<TextRun>, header: Boolean) {
        val blocks = painter.hfBlocks(doc, pb, header)
        if (blocks.isEmpty()) return
        // Layout gets the 1-based page number and the total, and the returned block height lets
        // hfTop place the header or footer.
        val (blockH, ops) = painter.hfLayout(blocks, pb.pg.contentWidth, pb.index + 1, total, doc.images)
        addOps(out, ops, pb.pg.marginLeft, painter.hfTop(pb.pg, header, blockH))
    }

    /** 글자마다 그 글자를 인코딩할 수 있는 첫 폰트를 고르는 폰트 체인. 마지막은 Helvetica. */
    private class ExportFonts(doc: PDDocument) {
        /**
         * Order matters: the first font that encodes a character wins, and Helvetica is always
         * last.
         */
        private val fonts: List<PDFont>
        /**
         * Keyed by a single-character string. A null value records that no font could encode it,
         * so the search is not repeated.
         */
        private val glyphFonts = mutableMapOf<String, PDFont?>()

        init {
            // PDType0Font(CID)는 문서에 임베드 + subset → 텍스트 추출·검색 일관.
            val win = System.getenv("WINDIR")?.let { java.io.File(it, "Fonts") }
            fonts = listOf(
                FontPack.file("Pretendard-Regular.ttf"),      // 본문 fallback
                FontPack.file("IBMPlexSansKR-Regular.ttf"),   // 본문 fallback
                win?.resolve("malgun.ttf"),                   // Windows 폴백: 한글
                win?.resolve("seguisym.ttf"),                 // Windows 폴백: Dingbats/Symbols
            ).filterNotNull().filter { it.isFile }.mapNotNull {
                // Font files that fail to load are dropped instead of stopping the export.
                runCatching { PDType0Font.load(doc, it) }.getOrNull()
            } + PDType1Font.HELVETICA                         // 라틴 최종 폴백
        }

        fun segments(text: String): List<Pair<PDFont, String>> {
            val out = mutableListOf<Pair<PDFont, StringBuilder>>()
            // Iterating by code point keeps surrogate pairs together as one character.
            text.codePoints().forEachOrdered { cp ->
                val s = String(Character.toChars(cp))
                val font = glyphFonts.getOrPut(s) {
                    fonts.firstOrNull { runCatching { it.encode(s) }.isSuccess }
                } ?: return@forEachOrdered
                val last = out.lastOrNull()
                // The identity check merges consecutive characters that share a font, so mixed
                // scripts become alternating segments.
                if (last?.first === font) last.second.append(s) else out += font to StringBuilder(s)
            }
            return out.map { (font, buf) -> font to buf.toString() }
        }
    }
}
