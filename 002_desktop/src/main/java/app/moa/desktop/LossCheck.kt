/*
 * Tells, before a save, what of a document the chosen format cannot keep, and names the sibling
 * file a lossless copy goes to. HWPX and Moa documents keep everything; HWP is written over the
 * bundled template with text, character and paragraph shapes only; DOCX has no place for
 * click-here fields, master pages or page hiding.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.LineSpacing
import app.docviewer.api.PageSetup
import java.io.File

internal object LossCheck {

    /** Readable names of what [fmt] drops from [d]; empty when nothing is lost. */
    fun doc(d: EDoc, fmt: SaveFormat): List<String> {
        val fs = d.blocks.filterIsInstance<EPara>().flatMap { it.fmts }
        val ps = d.blocks.filterIsInstance<EPara>().map { it.pfmt }
        fun item(label: String, lost: Boolean) = if (lost) tr(label) else null
        val clickHere = item("누름틀", fs.any { it.clickHere != null })
        val master = item("바탕쪽", d.master.isNotEmpty())
        // Groups that the format cannot keep are split into their parts or turned into one image.
        val groups = d.objects().count { o ->
            (o.block as? Block.Shape)?.let { it.parts != null && !Groups.keeps(fmt, it) } == true }
        return listOfNotNull(if (groups == 0) null else I18n.tf("그림묶기 {0}개가 풀리거나 그림 한 장으로 바뀌어요", groups)) + when (fmt) {
            SaveFormat.HWP -> listOfNotNull(
                item("표·그림·도형", d.objects().isNotEmpty()),
                item("머리말·꼬리말", d.header.isNotEmpty() || d.footer.isNotEmpty() || d.headerEven != null || d.footerEven != null ||
                    d.headerFirst != null || d.footerFirst != null || d.blocks.any { it.hfChanges.isNotEmpty() }),
                item("각주", d.usedNotes().isNotEmpty()),
                master,
                item("쪽 모양·구역·쪽 감추기", d.page != PageSetup() || d.blocks.any { it.sec != null || it.hide != 0 }),
                item("다단", d.page.columns > 1 || ps.any { it.colSet > 0 || it.columnBreak }),
                item("하이퍼링크·책갈피", fs.any { it.link != null || it.bookmark != null }),
                item("메모", fs.any { it.memo != null }),
                clickHere,
                item("변경 추적 표시", fs.any { it.ins || it.del }),
                item("수식·쪽 번호·자동 필드", fs.any { it.eq != null || it.field != null || it.auto != null }),
                item("장평·자간·위/아래 첨자", fs.any { it.ratio != 100 || it.spacing != 0 || it.sup || it.sub }),
                item("글머리표·번호·개요·스타일", ps.any { it.list != 0 || it.outline != 0 || it.style.isNotEmpty() }),
                item("문단 테두리·배경·탭 위치·고정 줄 간격", ps.any {
                    it.border != 0 || it.shade != 0 || it.tabs.isNotEmpty() || it.lineKind != LineSpacing.Kind.PERCENT_OF_FONT
                }),
            )
            SaveFormat.DOCX, SaveFormat.MOAW -> listOfNotNull(clickHere, master, item("쪽 감추기", d.blocks.any { it.hide != 0 }))
            else -> emptyList()
        }
    }

    /** A file beside [target] with extension [ext] that does not exist yet and is not [target]. */
    fun copyOf(target: File, ext: String): File {
        val dir = target.absoluteFile.parentFile
        val base = target.nameWithoutExtension
        val names = (if (ext.equals(target.extension, true)) emptySequence() else sequenceOf("$base.$ext")) +
            generateSequence(1) { it + 1 }.map { if (it == 1) "$base (사본).$ext" else "$base (사본 $it).$ext" }
        return names.map { File(dir, it) }.first { !it.exists() }
    }
}
