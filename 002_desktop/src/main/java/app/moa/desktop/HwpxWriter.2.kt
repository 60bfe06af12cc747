/*
 * Builds the head part of an HWPX package as one XML string from a Shapes collection. header
 * writes the reference tables in a fixed order: fonts, border fills, character properties, tab
 * lists, list heads, paragraph properties, styles and, when usedTrack is set, track changes. Most
 * ids are positions in the Shapes lists, so Shapes must already hold everything the body will
 * point at before header runs.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import java.time.Instant
import java.time.temporal.ChronoUnit

object HwpxWriter {

    /**
     * secCnt is written unchanged onto hh:head. Character and paragraph property ids are list
     * indexes into sh.chars and sh.paras, so reordering those lists after this string is built
     * would misdirect every reference to them.
     */
    private fun header(sh: Shapes, secCnt: Int): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8" standalone="yes" ?>""")
        append("""<hh:head xmlns:ha="http://www.hancom.co.kr/hwpml/2011/app"""")
        append(""" xmlns:hp="http://www.hancom.co.kr/hwpml/2011/paragraph"""")
        append(""" xmlns:hp10="http://www.hancom.co.kr/hwpml/2016/paragraph"""")
        append(""" xmlns:hs="http://www.hancom.co.kr/hwpml/2011/section"""")
        append(""" xmlns:hc="http://www.hancom.co.kr/hwpml/2011/core"""")
        append(""" xmlns:hh="http://www.hancom.co.kr/hwpml/2011/head"""")
        append(""" xmlns:hhs="http://www.hancom.co.kr/hwpml/2011/history"""")
        append(""" xmlns:hm="http://www.hancom.co.kr/hwpml/2011/master-page"""")
        append(""" xmlns:hpf="http://www.hancom.co.kr/schema/2011/hpf"""")
        append(""" xmlns:dc="http://purl.org/dc/elements/1.1/"""")
        append(""" xmlns:opf="http://www.idpf.org/2007/opf/"""")
        append(""" xmlns:ooxmlchart="http://www.hancom.co.kr/hwpml/2016/ooxmlchart"""")
        append(""" xmlns:hwpunitchar="http://www.hancom.co.kr/hwpml/2016/HwpUnitChar"""")
        append(""" xmlns:epub="http://www.idpf.org/2007/ops"""")
        append(""" xmlns:config="urn:oasis:names:tc:opendocument:xmlns:config:1.0"""")
        append(""" version="1.4" secCnt="$secCnt">""")
        append("""<hh:beginNum page="1" footnote="1" endnote="1" pic="1" tbl="1" equation="1"/>""")
        append("<hh:refList>")

        // The count is fixed at 7, and every language gets the same full font list, so one font id
        // means the same face whatever the script.
        append("<hh:fontfaces itemCnt=\"7\">")
        for (lang in langNames) {
            append("<hh:fontface lang=\"$lang\" fontCnt=\"${sh.fonts.size}\">")
            // Font ids restart at 0 inside each fontface, so a charPr's font id from sh.font picks
            // the same face in every language.
            sh.fonts.forEachIndexed { i, f ->
                append("""<hh:font id="$i" face="${xmlEsc(f)}" type="TTF" isEmbedded="0">""")
                append("""<hh:typeInfo familyType="FCAT_GOTHIC" weight="6" proportion="0" contrast="0" strokeVariation="1" armStyle="1" letterform="1" midline="1" xHeight="1"/>""")
                append("</hh:font>")
            }
            append("</hh:fontface>")
        }
        append("</hh:fontfaces>")

        // Three fixed fills come first (ids 1 to 3), then one per entry of sh.fills, then one per
        // page background. With 2 fills and 1 background this gives 6.
        append("<hh:borderFills itemCnt=\"${3 + sh.fills.size + sh.pageBgs.size}\">")
        // Fills 1 and 2 have no visible borders. Only 2 adds a brush with faceColor none, and
        // every charPr below points at id 2.
        for (b in 1..2) append(
            """<hh:borderFill id="$b" threeD="0" shadow="0" centerLine="NONE" breakCellSeparateLine="0">""" +
            """<hh:slash type="NONE" Crooked="0" isCounter="0"/><hh:backSlash type="NONE" Crooked="0" isCounter="0"/>""" +
            """<hh:leftBorder type="NONE" width="0.1 mm" color="#000000"/><hh:rightBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
            """<hh:topBorder type="NONE" width="0.1 mm" color="#000000"/><hh:bottomBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
            """<hh:diagonal type="SOLID" width="0.1 mm" color="#000000"/>""" +
            (if (b == 2) """<hc:fillBrush><hc:winBrush faceColor="none" hatchColor="#999999" alpha="0"/></hc:fillBrush>""" else "") +
            """</hh:borderFill>""")
        // Fill 3 is the PLAIN cell fill. Entries of sh.fills carry their own ids instead of taking
        // them from their position.
        appendCellFill(this, 3, PLAIN)
        for ((f, id) in sh.fills) appendCellFill(this, id, f)
        // Background fills are numbered after 3 plus the number of fills. With 2 fills, the first
        // background gets id 6 and tiles the binary item p.item over the whole area.
        sh.pageBgs.forEachIndexed { i, p ->
            append("""<hh:borderFill id="${4 + sh.fills.size + i}" threeD="0" shadow="0" centerLine="NONE" breakCellSeparateLine="0">""" +
                """<hh:slash type="NONE" Crooked="0" isCounter="0"/><hh:backSlash type="NONE" Crooked="0" isCounter="0"/>""" +
                """<hh:leftBorder type="NONE" width="0.1 mm" color="#000000"/><hh:rightBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
                """<hh:topBorder type="NONE" width="0.1 mm" color="#000000"/><hh:bottomBorder type="NONE" width="0.1 mm" color="#000000"/>""" +
                """<hh:diagonal type="SOLID" width="0.1 mm" color="#000000"/>""" +
                """<hc:fillBrush><hc:imgBrush mode="TOTAL"><hc:img binaryItemIDRef="${p.item}" bright="0" contrast="0" effect="REAL_PIC" alpha="0"/></hc:imgBrush></hc:fillBrush>""" +
                """</hh:borderFill>""")
        }
        append("</hh:borderFills>")

        // A charPr id is the index in sh.chars, so a run refers to a style by its position in that
        // list.
        append("<hh:charProperties itemCnt=\"${sh.chars.size}\">")
        sh.chars.forEachIndexed { i, f ->
            val fid = sh.font(f)
            // A highlight of 0 means no shading and is written as none. Underline and strikeout
            // below reuse the text colour.
            append("""<hh:charPr id="$i" height="${hu(f.size)}" textColor="${col(f.color)}" shadeColor="${if (f.highlight != 0) col(f.highlight) else "none"}" useFontSpace="0" useKerning="0" symMark="NONE" borderFillIDRef="2">""")
            append("""<hh:fontRef ${refTag(fid)}/><hh:ratio ${refTag(f.ratio)}/><hh:spacing ${refTag(f.spacing)}/><hh:relSz ${refTag(100)}/><hh:offset ${refTag(0)}/>""")
            if (f.bold) append("<hh:bold/>")
            if (f.italic) append("<hh:italic/>")
            append("""<hh:underline type="${if (f.underline) "BOTTOM" else "NONE"}" shape="SOLID" color="${col(f.color)}"/>""")
            append("""<hh:strikeout shape="${if (f.strike) "SOLID" else "NONE"}" color="${col(f.color)}"/>""")
            append("""<hh:outline type="NONE"/><hh:shadow type="NONE" color="#B2B2B2" offsetX="10" offsetY="10"/>""")
            // If both flags are set, only superscript is written.
            if (f.sup) append("<hh:supscript/>") else if (f.sub) append("<hh:subscript/>")
            append("</hh:charPr>")
        }
        append("</hh:charProperties>")

        // 0번이 빈 기본, 그 뒤로 문단마다 달린 탭 정의.
        val tabLists = sh.paras.map { it.tabs }.filter { it.isNotEmpty() }.distinct()
        // Equal tab lists were merged by distinct, so paragraphs sharing the same stops share one
        // tabPr. Id 0 stays the empty default.
        append("<hh:tabProperties itemCnt=\"${1 + tabLists.size}\">")
        append("""<hh:tabPr id="0" autoTabLeft="0" autoTabRight="0"/>""")
        // A tab list's id is its index plus 1. For paragraphs with tabs A, none, A, B the lists
        // are [A, B], and the refs become 1, 0, 1, 2.
        tabLists.forEachIndexed { i, l ->
            append("""<hh:tabPr id="${i + 1}" autoTabLeft="0" autoTabRight="0">${l.joinToString("") { tabStopXml(it) }}</hh:tabPr>""")
        }
        append("</hh:tabProperties>")

        // The numbering table is written only when some paragraph has list 2. It holds one
        // numbering, id 1, with seven levels whose formats are given in order.
        if (sh.paras.any { it.list == 2 }) {
            val fm = listOf("DIGIT" to "^1.", "HANGUL_SYLLABLE" to "^2.", "DIGIT" to "^3)",
                "HANGUL_SYLLABLE" to "^4)", "DIGIT" to "(^5)", "HANGUL_SYLLABLE" to "(^6)", "CIRCLED_DIGIT" to "^7")
            append("""<hh:numberings itemCnt="1"><hh:numbering id="1" start="0">""")
            fm.forEachIndexed { i, (f, t) ->
                append("""<hh:paraHead start="1" level="${i + 1}" align="LEFT" useInstWidth="1" autoIndent="1" widthAdjust="0" textOffsetType="PERCENT" textOffset="50" numFormat="$f" charPrIDRef="4294967295" checkable="0">$t</hh:paraHead>""")
            }
            append("</hh:numbering></hh:numberings>")
        }
        // The bullet table is written only when some paragraph has list 1. It holds one bullet, id
        // 1, so bulleted and numbered paragraphs can both use idRef 1 in separate tables.
        if (sh.paras.any { it.list == 1 }) {
            append("<hh:bullets itemCnt=\"1\">")
            append("""<hh:bullet id="1" char="●" useImage="0"><hh:paraHead level="0" align="LEFT" useInstWidth="0" autoIndent="1" widthAdjust="0" textOffsetType="PERCENT" textOffset="50" numFormat="DIGIT" charPrIDRef="4294967295" checkable="0"/></hh:bullet>""")
            append("</hh:bullets>")
        }

        append("<hh:paraProperties itemCnt=\"${sh.paras.size}\">")
        // Paragraph property ids follow sh.paras order. Alignments with no case here fall back to
        // LEFT.
        sh.paras.forEachIndexed { i, p ->
            val al = when (p.align) { Align.CENTER -> "CENTER"; Align.RIGHT -> "RIGHT"; Align.JUSTIFY -> "JUSTIFY"; Align.DISTRIBUTE -> "DISTRIBUTE"; else -> "LEFT" }
            // FIXED and AT_LEAST spacing go through hu(p.linePt). Every other kind is written as
            // PERCENT with p.lineSpacing taken raw.
            val mar = """<hh:margin><hc:intent value="${hu(p.firstLine)}" unit="HWPUNIT"/><hc:left value="${hu(p.indentLeft)}" unit="HWPUNIT"/><hc:right value="${hu(p.indentRight)}" unit="HWPUNIT"/><hc:prev value="${hu(p.spaceBefore)}" unit="HWPUNIT"/><hc:next value="${hu(p.spaceAfter)}" unit="HWPUNIT"/></hh:margin>""" +
                """<hh:lineSpacing type="${when (p.lineKind) { LineSpacing.Kind.FIXED -> "FIXED"; LineSpacing.Kind.AT_LEAST -> "AT_LEAST"; else -> "PERCENT" }}" value="${if (p.lineKind == LineSpacing.Kind.FIXED || p.lineKind == LineSpacing.Kind.AT_LEAST) hu(p.linePt) else p.lineSpacing}" unit="HWPUNIT"/>"""
            // indexOf uses the same equality as distinct did. A non-empty list is therefore always
            // found, and adding 1 gives its tabPr id.
            val tabRef = if (p.tabs.isEmpty()) 0 else tabLists.indexOf(p.tabs) + 1
            append("""<hh:paraPr id="$i" tabPrIDRef="$tabRef" condense="0" fontLineHeight="0" snapToGrid="1" suppressLineNumbers="0" checked="0">""")
            val headType = when (p.list) { 1 -> "BULLET"; 2 -> "NUMBER"; else -> "NONE" }
            // A list paragraph points at numbering or bullet id 1, with its level clamped to 0
            // through 6, so a listLevel of 9 is written as 6. Non-list paragraphs get type NONE,
            // id 0 and level 0.
            append("""<hh:align horizontal="$al" vertical="BASELINE"/><hh:heading type="$headType" idRef="${if (p.list != 0) 1 else 0}" level="${if (p.list != 0) p.listLevel.coerceIn(0, 6) else 0}"/><hh:breakSetting breakLatinWord="KEEP_WORD" breakNonLatinWord="KEEP_WORD" widowOrphan="${if (p.widow) 1 else 0}" keepWithNext="0" keepLines="0" pageBreakBefore="0" lineWrap="BREAK"/><hh:autoSpacing eAsianEng="0" eAsianNum="0"/>""")
            // The same margin goes into both branches, so readers with and without the HwpUnitChar
            // namespace get identical indents and spacing.
            append("<hp:switch><hp:case hp:required-namespace=\"http://www.hancom.co.kr/hwpml/2016/HwpUnitChar\">${mar}</hp:case><hp:default>${mar}</hp:default></hp:switch>")
            // sh.paraFill picks the border fill id that frames this paragraph.
            append("""<hh:border borderFillIDRef="${sh.paraFill(p)}" offsetLeft="0" offsetRight="0" offsetTop="0" offsetBottom="0" connect="0" ignoreMargin="0"/>""")
            append("</hh:paraPr>")
        }
        append("</hh:paraProperties>")

        // Style 0 is always present and uses paraPr 0 and charPr 0. The styles in styleList follow
        // it.
        append("""<hh:styles itemCnt="${1 + sh.styleList.size}"><hh:style id="0" type="PARA" name="바탕글" engName="Normal" paraPrIDRef="0" charPrIDRef="0" nextStyleIDRef="0" langID="1042" lockForm="0"/>""")
        // Entries keep the map's iteration order and take ids from 1. Each name is escaped, and
        // each style points at the paraPr id stored as the entry's value.
        sh.styleList.entries.forEachIndexed { i, (n, pid) ->
            append("""<hh:style id="${i + 1}" type="PARA" name="${xmlEsc(n)}" engName="" paraPrIDRef="$pid" charPrIDRef="0" nextStyleIDRef="0" langID="1042" lockForm="0"/>""")
        }
        append("</hh:styles>")

        // Two change types are always declared together, Insert as id 1 and Delete as id 2, both
        // tied to a single author with id 1.
        if (usedTrack) {
            // Truncating to whole minutes drops seconds and fractions from the ISO-8601 text that
            // Instant.toString produces.
            val now = Instant.now().truncatedTo(ChronoUnit.MINUTES).toString()
            append("<hh:trackChanges itemCnt=\"2\"><hh:trackChange type=\"Insert\" date=\"$now\" authorID=\"1\" hide=\"0\" id=\"1\"/><hh:trackChange type=\"Delete\" date=\"$now\" authorID=\"1\" hide=\"0\" id=\"2\"/></hh:trackChanges><hh:trackChangeAuthors itemCnt=\"1\"><hh:trackChangeAuthor name=\"모아\" mark=\"1\" id=\"1\"/></hh:trackChangeAuthors>")
        }
        // The refList closes after the track changes. The compatibility element follows it, and
        // hh:head is closed last.
        append("</hh:refList>")
        append("""<hh:compatibleDocument targetProgram="HWP201X"><hh:layoutCompatibility/></hh:compatibleDocument>""")
        append("</hh:head>")
    }

}
