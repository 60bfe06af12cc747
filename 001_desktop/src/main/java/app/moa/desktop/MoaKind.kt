/*
 * Maps each extension Moa opens to its base format, title, one-letter badge and color; lookups by
 * string or by file compare the extension ignoring case.
 */
package app.moa.desktop

import java.awt.Color
import java.io.File

/** 모아가 여는 형식 — 확장자, 바탕 형식, 이름, 뱃지, 색. */
enum class MoaKind(val ext: String, val base: String, val title: String, val badge: String, val color: Color) {
    DOC("moah", "hwpx", "모아 문서", "글", Moa.accent),
    WORD("moaw", "docx", "모아 워드 문서", "문", Color(0x24305E)),
    SHEET("moax", "xlsx", "모아 표", "표", Color(0x14805E)),
    SLIDE("moap", "pptx", "모아 발표", "발", Color(0xE8710A));

    companion object {
        /**
         * An unmatched extension gives null, including a file that has no extension.
         */
        fun of(ext: String): MoaKind? = entries.firstOrNull { it.ext.equals(ext, ignoreCase = true) }
        fun of(f: File): MoaKind? = of(f.extension)
    }
}
