/*
 * Replaces the HWP 5 reader of the app.docviewer library, which the program uses and which is not
 * part of this repository. It reads the file with hwplib and turns it into a FlowDocument. HWP
 * lengths are 1/7200 in, so points are value / 100; paragraph margins and spaces are stored doubled.
 */
package app.docviewer.engines

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CharStyle
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.FieldKind
import app.docviewer.api.FlowDocument
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Place
import app.docviewer.api.Section
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import kr.dogfoot.hwplib.`object`.HWPFile
import kr.dogfoot.hwplib.`object`.bodytext.control.Control
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlAutoNumber
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlColumnDefine
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlFooter
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlHeader
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlSectionDefine
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlTable
import kr.dogfoot.hwplib.`object`.bodytext.control.ControlType
import kr.dogfoot.hwplib.`object`.bodytext.control.ctrlheader.autonumber.NumberSort
import kr.dogfoot.hwplib.`object`.bodytext.control.ctrlheader.columndefine.ColumnSort
import kr.dogfoot.hwplib.`object`.bodytext.control.ctrlheader.gso.HorzRelTo
import kr.dogfoot.hwplib.`object`.bodytext.control.ctrlheader.gso.TextFlowMethod
import kr.dogfoot.hwplib.`object`.bodytext.control.ctrlheader.gso.VertRelTo
import kr.dogfoot.hwplib.`object`.bodytext.control.ctrlheader.header.HeaderFooterApplyPage
import kr.dogfoot.hwplib.`object`.bodytext.control.gso.ControlPicture
import kr.dogfoot.hwplib.`object`.bodytext.control.gso.textbox.TextVerticalAlignment
import kr.dogfoot.hwplib.`object`.bodytext.control.sectiondefine.PaperDirection
import kr.dogfoot.hwplib.`object`.bodytext.paragraph.Paragraph
import kr.dogfoot.hwplib.`object`.bodytext.paragraph.text.HWPCharType
import kr.dogfoot.hwplib.`object`.docinfo.borderfill.BorderType
import kr.dogfoot.hwplib.`object`.docinfo.borderfill.EachBorder
import kr.dogfoot.hwplib.`object`.docinfo.charshape.UnderLineSort
import kr.dogfoot.hwplib.`object`.docinfo.parashape.Alignment
import kr.dogfoot.hwplib.`object`.docinfo.parashape.LineSpaceSort
import kr.dogfoot.hwplib.`object`.docinfo.parashape.ParaHeadShape
import kr.dogfoot.hwplib.`object`.etc.Color4Byte
import kr.dogfoot.hwplib.reader.HWPReader
import java.io.ByteArrayInputStream

internal object HwpReader {

    fun read(bytes: ByteArray): FlowDocument {
        val f = try {
            HWPReader.fromInputStream(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            throw DocError("HWP 문서를 읽지 못했어요.")
        }
        return Doc(f).read()
    }

    /** Header, footer and page of the section being read. */
    private class Sec {
        var page = PageSetup()
        var columnsSet = false
        var header = emptyList<Block>(); var footer = emptyList<Block>()
        var headerEven: List<Block>? = null; var footerEven: List<Block>? = null
    }

    private class Doc(val f: HWPFile) {
        val info = f.docInfo
        val warnings = HashSet<DocWarning>()
        val chars = HashMap<Int, CharStyle>()
        val images = f.binData.embeddedBinaryDataList.associate { it.name.lowercase() to it.data }

        fun read(): FlowDocument {
            val sections = f.bodyText.sectionList.map { s ->
                val sec = Sec()
                val blocks = blocks(s.paragraphs.asList(), sec)
                Section(sec.page, blocks, sec.header, sec.footer, sec.headerEven, sec.footerEven)
            }
            return FlowDocument(sections, ImageProvider { images[it.lowercase()] }, warnings)
        }

        fun blocks(ps: List<Paragraph>, sec: Sec): List<Block> {
            val out = ArrayList<Block>()
            for (p in ps) para(p, sec, out)
            return out
        }

        fun para(p: Paragraph, sec: Sec, out: MutableList<Block>) {
            val shapes = p.charShape?.positonShapeIdPairList.orEmpty()
            val ctrls = p.controlList.orEmpty().iterator()
            val inl = ArrayList<Inline>()
            val after = ArrayList<Block>()
            val sb = StringBuilder()
            var style = CharStyle.DEFAULT
            fun flush() { if (sb.isNotEmpty()) { inl += Inline.Text(sb.toString(), style); sb.setLength(0) } }
            var pos = 0L
            for (ch in p.text?.charList.orEmpty()) {
                // 글자 모양 구간: 이 위치 이하에서 시작한 마지막 구간.
                val st = charStyle(shapes.lastOrNull { it.position <= pos }?.shapeId?.toInt() ?: 0)
                if (st != style) { flush(); style = st }
                when (ch.type) {
                    HWPCharType.Normal -> sb.append(ch.code.toChar())
                    HWPCharType.ControlChar -> when (ch.code) {
                        10 -> { flush(); inl += Inline.LineBreak }
                        24 -> sb.append('-')
                        30, 31 -> sb.append(' ')
                    }
                    HWPCharType.ControlInline -> if (ch.code == 9) { flush(); inl += Inline.Tab }
                    HWPCharType.ControlExtend -> { flush(); if (ctrls.hasNext()) control(ctrls.next(), st, sec, inl, after) }
                    else -> {}
                }
                pos += ch.charSize
            }
            flush()
            // 표·그림만 있는 문단은 빈 줄을 따로 만들지 않는다.
            if (inl.isNotEmpty() || after.isEmpty()) out += Block.Paragraph(inl, paraStyle(p))
            out += after
        }

        fun control(c: Control, st: CharStyle, sec: Sec, inl: MutableList<Inline>, after: MutableList<Block>) {
            when (c) {
                is ControlSectionDefine -> sec.page = page(c, sec.page)
                is ControlColumnDefine -> if (!sec.columnsSet) {
                    sec.columnsSet = true
                    val h = c.header
                    sec.page = sec.page.copy(columns = h.property.columnCount.toInt().coerceAtLeast(1),
                        columnGap = h.gapBetweenColumn / 100f, parallel = h.property.columnSort == ColumnSort.Parallel)
                }
                is ControlHeader -> when (c.header.applyPage) {
                    HeaderFooterApplyPage.EvenPage -> sec.headerEven = blocks(c.paragraphList.paragraphs.asList(), sec)
                    else -> sec.header = blocks(c.paragraphList.paragraphs.asList(), sec)
                }
                is ControlFooter -> when (c.header.applyPage) {
                    HeaderFooterApplyPage.EvenPage -> sec.footerEven = blocks(c.paragraphList.paragraphs.asList(), sec)
                    else -> sec.footer = blocks(c.paragraphList.paragraphs.asList(), sec)
                }
                is ControlTable -> after += table(c, sec)
                is ControlPicture -> picture(c, sec, inl, after)
                is ControlAutoNumber -> if (c.header.property.numberSort == NumberSort.Page) inl += Inline.Field(FieldKind.PAGE_NUMBER, st)
                else -> if (c.type == ControlType.Gso || c.type == ControlType.Footnote || c.type == ControlType.Endnote || c.type == ControlType.Equation)
                    warnings += DocWarning("HWP 문서의 도형·각주·수식 일부는 읽지 못했어요.")
            }
        }

        fun page(c: ControlSectionDefine, old: PageSetup): PageSetup {
            val d = c.pageDef
            val w = d.paperWidth / 100f; val h = d.paperHeight / 100f
            val wide = d.property.paperDirection == PaperDirection.Landscape
            return old.copy(
                widthPt = if (wide) maxOf(w, h) else w, heightPt = if (wide) minOf(w, h) else h,
                // 본문 위 여백 = 머리말 거리 + 머리말 높이.
                marginTop = (d.topMargin + d.headerMargin) / 100f, marginBottom = (d.bottomMargin + d.footerMargin) / 100f,
                marginLeft = (d.leftMargin + d.gutterMargin) / 100f, marginRight = d.rightMargin / 100f,
                headerDistance = d.topMargin / 100f, footerDistance = d.bottomMargin / 100f,
            )
        }

        fun table(c: ControlTable, sec: Sec): Block.Table {
            val n = c.table.columnCount
            val widths = FloatArray(n)
            val rows = c.rowList.map { r ->
                TableRow(r.cellList.map { cell ->
                    val h = cell.listHeader
                    if (h.colSpan == 1 && h.colIndex in 0 until n) widths[h.colIndex] = h.width / 100f
                    val bf = info.borderFillList.getOrNull(h.borderFillId - 1)
                    val fill = bf?.fillInfo?.takeIf { it.type.hasPatternFill() }?.patternFill?.backColor
                    TableCell(
                        blocks(cell.paragraphList.paragraphs.asList(), sec), h.colIndex, h.colSpan, h.rowSpan,
                        fill?.let(::shade) ?: 0, border(bf?.topBorder), border(bf?.bottomBorder),
                        border(bf?.leftBorder), border(bf?.rightBorder),
                        when (h.property.textVerticalAlignment) {
                            TextVerticalAlignment.Center -> VAlign.CENTER
                            TextVerticalAlignment.Bottom -> VAlign.BOTTOM
                            else -> VAlign.TOP
                        },
                        h.leftMargin / 100f,
                    )
                })
            }
            return Block.Table(rows, widths.toList())
        }

        fun picture(c: ControlPicture, sec: Sec, inl: MutableList<Inline>, after: MutableList<Block>) {
            val bin = info.binDataList.getOrNull(c.shapeComponentPicture.pictureInfo.binItemID - 1)
            val id = bin?.let { "BIN%04X.%s".format(it.binDataID, it.extensionForEmbedding) }
            if (id == null || images[id.lowercase()] == null) { warnings += DocWarning("HWP 문서의 그림 일부를 찾지 못했어요."); return }
            val h = c.header; val pr = h.property
            val w = h.width / 100f; val ht = h.height / 100f
            if (pr.isLikeWord) { inl += Inline.Image(id, w, ht); return }
            val wrap = when (pr.textFlowMethod) {
                TextFlowMethod.FitWithText -> Wrap.SQUARE
                TextFlowMethod.BehindText -> Wrap.BEHIND
                TextFlowMethod.InFrontOfText -> Wrap.FRONT
                else -> Wrap.BLOCK
            }
            // 쪽 기준 위치는 용지 모서리로부터의 거리로 바꾼다.
            val onPage = pr.vertRelTo != VertRelTo.Para
            val dx = h.getxOffset() / 100f + if (onPage && pr.horzRelTo == HorzRelTo.Page) sec.page.marginLeft else 0f
            val dy = h.getyOffset() / 100f + if (pr.vertRelTo == VertRelTo.Page) sec.page.marginTop else 0f
            after += Block.Image(id, w, ht, place = Place(wrap, onPage, dx, dy),
                rotation = c.shapeComponent.rotateAngle.toFloat().mod(360f))
        }

        fun charStyle(id: Int): CharStyle = chars.getOrPut(id) {
            val c = info.charShapeList.getOrNull(id) ?: return@getOrPut CharStyle.DEFAULT
            val p = c.property
            CharStyle(
                sizePt = c.baseSize / 100f, bold = p.isBold, italic = p.isItalic,
                underline = p.underLineSort != UnderLineSort.None, strike = p.isStrikeLine,
                color = argb(c.charColor), background = shade(c.shadeColor),
                fontFamily = info.hangulFaceNameList.getOrNull(c.faceNameIds.hangul)?.name ?: CharStyle.DEFAULT.fontFamily,
                superscript = p.isSuperScript, subscript = p.isSubScript,
                widthPercent = c.ratios.hangul.toInt(), spacingPercent = c.charSpaces.hangul.toInt(),
            )
        }

        fun paraStyle(p: Paragraph): ParaStyle {
            val h = p.header
            val s = info.paraShapeList.getOrNull(h.paraShapeId) ?: return ParaStyle.DEFAULT
            val p1 = s.property1
            // 5.0.2.5 이후 파일은 줄 간격을 속성3과 두 번째 값에 둔다.
            val (sort, v) = if (s.lineSpace2 != 0L) s.property3.lineSpaceSort to s.lineSpace2.toFloat() else p1.lineSpaceSort to s.lineSpace.toFloat()
            val head = p1.paraHeadShape
            val level = p1.paraLevel.toInt()
            return ParaStyle(
                align = when (p1.alignment) {
                    Alignment.Left -> Align.LEFT; Alignment.Right -> Align.RIGHT; Alignment.Center -> Align.CENTER
                    Alignment.Distribute, Alignment.Divide -> Align.DISTRIBUTE
                    else -> Align.JUSTIFY
                },
                lineSpacing = when (sort) {
                    LineSpaceSort.FixedValue -> LineSpacing(LineSpacing.Kind.FIXED, v / 100f)
                    LineSpaceSort.AtLeast -> LineSpacing(LineSpacing.Kind.AT_LEAST, v / 100f)
                    LineSpaceSort.RatioForLetter -> LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, v)
                    else -> ParaStyle.DEFAULT.lineSpacing
                },
                indentLeft = s.leftMargin / 200f, indentRight = s.rightMargin / 200f, firstLine = s.indent / 200f,
                spaceBefore = s.topParaSpace / 200f, spaceAfter = s.bottomParaSpace / 200f,
                pageBreakBefore = h.divideSort.isDividePage, columnBreak = h.divideSort.isDivideColumn,
                list = when (head) { ParaHeadShape.Bullet -> 1; ParaHeadShape.Numbering -> 2; else -> 0 },
                listLevel = if (head == ParaHeadShape.Bullet || head == ParaHeadShape.Numbering) level else 0,
                outline = if (head == ParaHeadShape.Outline) level + 1 else 0,
                styleName = if (h.styleId > 0) info.styleList.getOrNull(h.styleId.toInt())?.hangulName.orEmpty() else "",
            )
        }
    }

    /** COLORREF (0x00BBGGRR) → opaque ARGB. */
    private fun argb(c: Color4Byte): Int = (0xFF shl 24) or (c.r.toInt() shl 16) or (c.g.toInt() shl 8) or c.b.toInt()

    /** A shade colour with its top byte set (0xFFFFFFFF) means none. */
    private fun shade(c: Color4Byte): Int = if (c.value and 0xFF000000L != 0L) 0 else argb(c)

    private fun border(b: EachBorder?): Border? {
        if (b == null || b.type == BorderType.None) return null
        // 굵기 이름은 "MM0_12" 꼴의 mm 값이다.
        val mm = b.thickness.name.removePrefix("MM").replace('_', '.').toFloat()
        return Border(mm * 72f / 25.4f, argb(b.color))
    }
}
