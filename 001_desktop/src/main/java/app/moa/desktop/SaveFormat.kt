/*
 * Lists the formats the editor can save, each with a file extension and a dialog label.
 */
package app.moa.desktop

import java.io.File

/** 편집기가 저장할 수 있는 포맷. */
enum class SaveFormat(val ext: String, val label: String) {
    MOAH("moah", "모아 문서 (*.moah)"),
    MOAW("moaw", "모아 워드 문서 (*.moaw)"),
    HWP("hwp", "한글 문서 (*.hwp)"),
    HWPX("hwpx", "한글 문서 (*.hwpx)"),
    DOCX("docx", "워드 문서 (*.docx)");

    companion object {
        /**
         * Matches the extension ignoring case, so a.HWPX gives HWPX, while an unknown or missing
         * extension gives null.
         */
        fun of(f: File): SaveFormat? = entries.firstOrNull { it.ext.equals(f.extension, true) }
    }
}
