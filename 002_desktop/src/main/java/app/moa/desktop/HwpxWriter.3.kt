/*
 * Builds the XML of one HWPX section from a list of edited blocks and returns it as a string.
 * Blocks are first reduced to paragraphs, tables, images and shapes, then walked in order, each
 * becoming an hp:p element. The first element written also carries the section properties and
 * header/footer controls. Floating objects are buffered and flushed into the next element's run.
 * Paragraph text is split into format runs that map to fields, equations, notes, bookmarks or
 * plain text. Paragraph and shape ids are counted per call, while link and track-change ids live
 * on the object and carry over between calls.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.FieldKind
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref

/** HWPX writer. */
object HwpxWriter {
    /**
     * Shared sequence for memo, click-here, link, equation and auto-field ids; because it lives on
     * the singleton, ids keep rising from one section call to the next.
     */
    private var linkSeq = 0
    /**
     * Sequence for insert/delete marks; every tracked run takes the next value, so the marks of a
     * run share one Id.
     */
    private var trackSeq = 0
    /**
     * Becomes true once any inserted or deleted run has been written.
     */
    private var usedTrack = false

    /**
     * Returns the section XML; noteCtr is a one-element array owned by the caller, so note numbers
     * continue across sections that share it.
     */
    private fun section(
        doc: EDoc,
        sh: Shapes,
        sm: SecMeta,
        blocks: List<EBlock>,
        noteCtr: IntArray,
        hasLater: Boolean,
        firstAt: IdentityHashMap<EBlock, SecMeta>,
    ): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
        sb.append("<hs:sec xmlns:ha=\"http://www.hancom.co.kr/hwpml/2011/app\" xmlns:hp=\"http://www.hancom.co.kr/hwpml/2011/paragraph\" xmlns:hp10=\"http://www.hancom.co.kr/hwpml/2016/paragraph\" xmlns:hs=\"http://www.hancom.co.kr/hwpml/2011/section\" xmlns:hc=\"http://www.hancom.co.kr/hwpml/2011/core\" xmlns:hh=\"http://www.hancom.co.kr/hwpml/2011/head\" xmlns:hhs=\"http://www.hancom.co.kr/hwpml/2011/history\" xmlns:hm=\"http://www.hancom.co.kr/hwpml/2011/master-page\" xmlns:hpf=\"http://www.hancom.co.kr/schema/2011/hpf\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf/\" xmlns:ooxmlchart=\"http://www.hancom.co.kr/hwpml/2016/ooxmlchart\" xmlns:hwpunitchar=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xmlns:config=\"urn:oasis:names:tc:opendocument:xmlns:config:1.0\">")
        var first = true
        // Paragraph id counter, also handed as a lambda to nested writers, so ids stay unique
        // inside cells, notes and headers.
        val pid = Ref.IntRef()
        val hfId = Ref.IntRef()
        // Content width, used to scale down images and tables that are wider than the page.
        val cw = sm.page.contentWidth
        // Blocks other than paragraphs, tables, images and shapes become a "[kind]" placeholder paragraph
        val paras = blocks.map { b ->
            when {
                b is EPara -> b
                b is EObject && (b.block is Block.Table || b.block is Block.Image || b.block is Block.Shape) -> b
                else -> EPara().apply { insert(0, "[${(b as EObject).kind}]", CharFmt.DEFAULT) }
            }
        }
        // Shape ids start at 1000 and grow by one per shape, picture, table or text box.
        val shapeId = Ref.IntRef()
        shapeId.element = 1000
        val floatRunAnchors = StringBuilder()
        for (el in paras) {
            // Floating objects are held back and anchored in the next paragraph's run
            if (el is EObject && geom(el)?.third?.floating == true) {
                floatRunAnchors.append(floatXml(sh, shapeId, pid, el))
                continue
            }
            if (el is EObject && el.block is Block.Shape) {
                val b = el.block as Block.Shape
                sb.append(
                    "<hp:p id=\"${pid.element++}\" paraPrIDRef=${'"'}${sh.paraId(ParaFmt.DEFAULT.copy(b.align?.takeIf { it == Align.CENTER || it == Align.RIGHT } ?: Align.LEFT, 100))}${'"'} styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">",
                )
                // Whichever element comes first takes secPr and the header/footer, whether it is a
                // shape, an object or a paragraph, and this happens only once per section.
                if (first) {
                    sb.append(secPr(sm.page, sm.hideFirstBits, sh))
                    sb.append(headerFooter(sm, doc, sh, sm.firstCtls(hasLater), { ++hfId.element }, { pid.element++ }))
                    first = false
                }
                sb.append(extras(firstAt, sm, doc, sh, hfId, pid, el))
                if (floatRunAnchors.isNotEmpty()) {
                    sb.append(floatRunAnchors); floatRunAnchors.setLength(0)
                }
                sb.append(shapeXml(b, sh, shapeId.element++, null) { pid.element++ })
                sb.append("<hp:t/></hp:run></hp:p>")
                continue
            }
            // Image or table block -> own paragraph (image alignment via paraPr)
            if (el is EObject) {
                val im = el.block as? Block.Image
                val ppr = if (im != null) sh.paraId(ParaFmt.DEFAULT.copy(im.align?.takeIf { it == Align.CENTER || it == Align.RIGHT } ?: Align.LEFT, 100)) else 0
                sb.append(
                    "<hp:p id=\"${pid.element++}\" paraPrIDRef=${'"'}$ppr${'"'} styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\">",
                )
                sb.append("<hp:run charPrIDRef=\"0\">")
                if (first) {
                    sb.append(secPr(sm.page, sm.hideFirstBits, sh))
                    sb.append(headerFooter(sm, doc, sh, sm.firstCtls(hasLater), { ++hfId.element }, { pid.element++ }))
                    first = false
                }
                sb.append(extras(firstAt, sm, doc, sh, hfId, pid, el))
                if (floatRunAnchors.isNotEmpty()) {
                    sb.append(floatRunAnchors); floatRunAnchors.setLength(0)
                }
                if (im != null) {
                    // The scale never exceeds 1, so images only shrink: with cw 400 and a width of
                    // 800, s is 0.5 and an 800x600 image becomes 400x300, while a 200-wide image
                    // keeps its size. The coerceAtLeast(1f) guards against dividing by a zero
                    // width.
                    val s = minOf(1f, cw / im.widthPt.coerceAtLeast(1f))
                    val rot = rotPic(sh, im, el.images)
                    val pic = rot?.first ?: sh.pic(im.imageId, el.images)
                    if (pic != null) {
                        val id = shapeId.element++
                        val dataXml = if (rot != null) {
                            // A rotated picture is scaled by its own returned size rather than by
                            // widthPt, and it is written without crop, border or rotation
                            // arguments.
                            val ps = minOf(1f, cw / rot.second.first.toFloat().coerceAtLeast(1f))
                            picXml(pic, rot.second.first.toFloat() * ps, rot.second.second.toFloat() * ps, id)
                        } else {
                            picXml(pic, im.widthPt * s, im.heightPt * s, id, null, im.crop, im.border, im.rotation)
                        }
                        // Charts are written as a switch with the picture as fallback
                        val registered = el.chartData
                        if (registered != null) {
                            // The chart is added before the switch is written, so sh.charts.size
                            // is the 1-based position of this chart. Its size comes from the
                            // unrotated, scaled image dimensions.
                            sh.charts.add(registered)
                            sb.append(chartSwitch(sh.charts.size, id, hu(im.widthPt * s), hu(im.heightPt * s), dataXml))
                        } else {
                            sb.append(dataXml)
                        }
                    } else {
                        sb.append("<hp:t>[그림]</hp:t>")
                    }
                } else {
                    val tb = el.block as Block.Table
                    if (tb.textBox) {
                        sb.append(textBoxXml(tb, sh, shapeId.element++, el.images, { pid.element++ }))
                    } else {
                        sb.append(table(tb, sh, cw, shapeId.element++, el.images, { pid.element++ }))
                    }
                }
                sb.append("<hp:t/></hp:run></hp:p>")
                continue
            }
            val p = el as EPara
            // pageBreak and columnBreak are forced to 0 on the section's first element, so a break
            // never opens a section.
            sb.append("<hp:p id=\"${pid.element++}\" paraPrIDRef=${'"'}${sh.paraId(p.pfmt)}${'"'} styleIDRef=${'"'}${sh.styleId(p.pfmt)}${'"'} pageBreak=${'"'}${if (p.pfmt.pageBreakBefore && !first) 1 else 0}${'"'} columnBreak=${'"'}${if (p.pfmt.columnBreak && !first) 1 else 0}${'"'} merged=\"0\">")
            if (p.pfmt.colSet > 0 && !first) {
                // A column change is written only after the first element; colCount is clamped to
                // 1..4. A gap is set only for more than one column, and it falls back to 24 pt
                // when the page gives none.
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}><hp:ctrl><hp:colPr id=${'"'}${'"'} type=${'"'}${if (p.pfmt.colParallel) "PARALLEL" else "NEWSPAPER"}${'"'} layout=${'"'}LEFT${'"'} colCount=${'"'}${p.pfmt.colSet.coerceIn(1, 4)}${'"'} sameSz=\"1\" sameGap=${'"'}${if (p.pfmt.colSet > 1) hu(if (sm.page.columnGap > 0f) sm.page.columnGap else 24f) else 0}${'"'}/></hp:ctrl></hp:run>")
            }
            if (first) {
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>")
                sb.append(secPr(sm.page, sm.hideFirstBits, sh))
                // The section properties get a run of their own, and the header/footer is placed
                // in a second run only when it produced any XML.
                sb.append("</hp:run>")
                val hf = headerFooter(sm, doc, sh, sm.firstCtls(hasLater), { ++hfId.element }, { pid.element++ })
                if (hf.isNotEmpty()) sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>$hf</hp:run>")
                first = false
            }
            val extra = extras(firstAt, sm, doc, sh, hfId, pid, p)
            if (extra.isNotEmpty()) {
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>$extra</hp:run>")
            }
            if (floatRunAnchors.isNotEmpty()) {
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(p.fmtAt(0).plain)}${'"'}>$floatRunAnchors</hp:run>")
                floatRunAnchors.setLength(0)
            }
            // An empty paragraph still gets one run carrying its end format, so the paragraph
            // keeps its character properties.
            if (p.length == 0) sb.append("<hp:run charPrIDRef=\"${sh.charId(p.endFmt.plain)}\"/>")
            val openClick = Ref.ObjectRef<String?>()
            val openClickId = Ref.IntRef()
            val openMemo = Ref.ObjectRef<String?>()
            val openMemoId = Ref.IntRef()
            // Memo and click-here fields stay open across runs that share the same value;
            // closeFields shuts those that no longer match before new ones are opened.
            for ((s0, e0, f) in p.runs()) {
                // close fields that no longer apply, then open memo / click-here fields that start here
                closeFields(openClick, sb, openClickId, openMemo, openMemoId, f)
                if (f.memo != null && openMemo.element == null) {
                    linkSeq += 1
                    openMemoId.element = linkSeq
                    openMemo.element = f.memo
                    sb.append("<hp:run charPrIDRef=\"0\">${memoBegin(f.memo, openMemoId.element, sh, { pid.element++ })}</hp:run>")
                }
                if (f.clickHere != null && openClick.element == null) {
                    linkSeq += 1
                    openClickId.element = linkSeq
                    openClick.element = f.clickHere
                    sb.append("<hp:run charPrIDRef=\"0\">${clickBegin(f.clickHere, f.clickGuide ?: "", openClickId.element)}</hp:run>")
                }
                // Equation: one native equation object per character
                if (f.eq != null) {
                    val b = EqRender.box(f.eq, f.size)
                    // Each character in the run becomes its own equation object with a fresh id,
                    // all sized from one rendered box: a three-character run yields three
                    // equations.
                    repeat(e0 - s0) {
                        sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}>${equationXml(f.eq, b.w, b.asc + b.desc, b.asc, ++linkSeq, f.color)}<hp:t/></hp:run>")
                    }
                    continue
                }
                if (f.auto != null) {
                    linkSeq += 1
                    val fid = 1264600000 + linkSeq
                    // Any auto value other than DATE or PATH gets the $F command and is typed
                    // PATH.
                    val cmd = when (f.auto) { "DATE" -> ":1년 2월 3일"; "PATH" -> "\$P\$F"; else -> "\$F" }
                    val ty = if (f.auto == "DATE") "DATE" else "PATH"
                    val params = if (f.auto == "DATE") {
                        "<hp:parameters cnt=\"4\" name=\"\"><hp:integerParam name=\"Prop\">8</hp:integerParam><hp:stringParam name=\"Command\">$cmd</hp:stringParam><hp:stringParam name=\"DateNation\">KOR</hp:stringParam><hp:stringParam name=\"DateFormat\">YYYY년 M월 D일</hp:stringParam></hp:parameters>"
                    } else {
                        "<hp:parameters cnt=\"3\" name=\"\"><hp:integerParam name=\"Prop\">8</hp:integerParam><hp:stringParam name=\"Command\">$cmd</hp:stringParam><hp:stringParam name=\"Format\">$cmd</hp:stringParam></hp:parameters>"
                    }
                    // The run text sits between fieldBegin and fieldEnd, and both ends refer to
                    // the same id fid plus 1000 as fieldid.
                    sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}><hp:ctrl><hp:fieldBegin id=${'"'}$fid${'"'} type=${'"'}$ty${'"'} name=\"\" editable=\"0\" dirty=\"0\" zorder=\"-1\" fieldid=${'"'}${fid + 1000}${'"'}>$params</hp:fieldBegin></hp:ctrl><hp:t>${p.text.substring(s0, e0).xmlEsc()}</hp:t><hp:ctrl><hp:fieldEnd beginIDRef=${'"'}$fid${'"'} fieldid=${'"'}${fid + 1000}${'"'}/></hp:ctrl></hp:run>")
                    continue
                }
                if (f.field != null) {
                    repeat(e0 - s0) {
                        // PAGE_NUMBER maps to PAGE and every other field kind to TOTAL_PAGE, with
                        // one autoNum control per character.
                        val n = if (f.field == FieldKind.PAGE_NUMBER) "PAGE" else "TOTAL_PAGE"
                        sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}><hp:ctrl><hp:autoNum num=\"1\" numType=${'"'}$n${'"'}><hp:autoNumFormat type=\"DIGIT\" userChar=\"\" prefixChar=\"\" suffixChar=\"\" supscript=\"0\"/></hp:autoNum></hp:ctrl><hp:t/></hp:run>")
                    }
                    continue
                }
                if (f.note != null) {
                    // The counter is bumped before use, so the first note in a fresh counter is
                    // number 1.
                    noteCtr[0] += 1
                    val nno = noteCtr[0]
                    sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}>")
                    sb.append(footNote(doc, sh, f.note, nno, { pid.element++ }))
                    sb.append("<hp:t/></hp:run>")
                    continue
                }
                if (f.bookmark != null) {
                    sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}><hp:ctrl><hp:bookmark name=${'"'}${f.bookmark.xmlEsc()}${'"'}/></hp:ctrl>")
                    // Zero-width spaces are removed; if nothing else is left, only the bookmark
                    // control is written.
                    val tx = p.text.substring(s0, e0).replace("\u200B", "")
                    if (tx.isNotEmpty()) sb.append("<hp:t>${tx.xmlEsc()}</hp:t>")
                    sb.append("</hp:run>")
                    continue
                }
                sb.append("<hp:run charPrIDRef=${'"'}${sh.charId(f.plain)}${'"'}>")
                // Only plain text runs reach this point, so link and insert/delete marks are not
                // applied to equation, field, note or bookmark runs.
                val linkFid = if (f.link != null) { linkSeq += 1; linkSeq } else 0
                if (f.link != null) sb.append(linkBegin(f.link, linkFid))
                sb.append("<hp:t>")
                // If a run is marked both inserted and deleted, the insert wins.
                val tcId = when { f.ins -> 1; f.del -> 2; else -> 0 }
                val cid = if (tcId != 0) { trackSeq += 1; trackSeq } else 0
                if (tcId != 0) {
                    usedTrack = true
                    sb.append(
                        if (f.ins) "<hp:insertBegin Id=\"$cid\" TcId=\"1\"/>"
                        else "<hp:deleteBegin Id=\"$cid\" TcId=\"2\"/>",
                    )
                }
                // Tabs become tab elements with a width of 4000 and every other character is
                // escaped one at a time, so the track marks wrap the whole run text.
                for (ch in p.text.substring(s0, e0)) {
                    when {
                        ch == '\t' -> sb.append("<hp:tab width=\"4000\" leader=\"NONE\" type=\"LEFT\"/>")
                        else -> sb.append(ch.toString().xmlEsc())
                    }
                }
                if (tcId != 0) {
                    sb.append(
                        if (f.ins) "<hp:insertEnd Id=\"$cid\" TcId=\"1\" paraend=\"0\"/>"
                        else "<hp:deleteEnd Id=\"$cid\" TcId=\"2\" paraend=\"0\"/>",
                    )
                }
                sb.append("</hp:t>")
                // The link's fieldid is derived from its begin id, so the end pairs with the
                // fieldBegin that linkBegin wrote for the same id.
                if (f.link != null) sb.append("<hp:ctrl><hp:fieldEnd beginIDRef=${'"'}$linkFid${'"'} fieldid=${'"'}${linkFid + 627000000}${'"'}/></hp:ctrl>")
                sb.append("</hp:run>")
            }
            // Passing null closes every memo or click-here field still open, so none crosses the
            // paragraph end.
            closeFields(openClick, sb, openClickId, openMemo, openMemoId, null)
            sb.append("</hp:p>")
        }
        // Floats with no following paragraph get their own anchor paragraph
        if (floatRunAnchors.isNotEmpty()) {
            // Floats that trail the last element are anchored in an extra paragraph with the
            // default paragraph and character properties.
            sb.append("<hp:p id=\"${pid.element++}\" paraPrIDRef=\"0\" styleIDRef=\"0\" pageBreak=\"0\" columnBreak=\"0\" merged=\"0\"><hp:run charPrIDRef=\"0\">$floatRunAnchors<hp:t/></hp:run></hp:p>")
        }
        sb.append("</hs:sec>")
        return sb.toString()
    }

}
