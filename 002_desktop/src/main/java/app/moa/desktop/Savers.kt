/*
 * Turns an edited document into bytes for a chosen format and saves it to disk. bytes flattens
 * groups, strips lists, then passes the result to the writer for that format. save refreshes auto
 * fields on a copy and can add a password. It then reopens the bytes through the viewer engine
 * with verify, and only after that writes a temp file and moves it over the target. verifySheets
 * runs a similar reopen check for spreadsheets, comparing cell text.
 */
package app.moa.desktop

import app.docviewer.api.ByteArraySource
import app.docviewer.api.CancelToken
import app.docviewer.api.OpenedDocument
import app.docviewer.api.Block
import app.docviewer.api.columnName
import app.docviewer.engines.DocumentOpener
import app.docviewer.hwp.HwpxPassword
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.abs

/**
 * Returns true for every format.
 */
val SaveFormat.keepsObjects: Boolean get() = true

/** Tables, images and shapes are kept as objects. */
fun SaveFormat.keeps(o: EObject): Boolean {
    // The receiver format is not consulted, so only table, image and shape blocks count.
    return o.block is Block.Table || o.block is Block.Image || o.block is Block.Shape
}

object Savers {
    /** Serialized bytes: groups are flattened and lists stripped before writing. */
    fun bytes(doc0: EDoc, fmt: SaveFormat): ByteArray {
        // For each shape group, Groups.keeps decides whether this format keeps it. Lists.strip
        // then runs on the flattened result.
        val doc = Lists.strip(Groups.flatten(doc0) { g: Block.Shape -> Groups.keeps(fmt, g) })
        return when (fmt) {
            SaveFormat.HWPX -> HwpxWriter.write(doc)
            SaveFormat.DOCX -> DocxWriter.write(doc)
            SaveFormat.HWP -> HwpWriter.write(doc)
            // Moa containers wrap the already-built document bytes
            SaveFormat.MOAH -> MoaFormat.wrap(HwpxWriter.write(doc), MoaKind.DOC)
            SaveFormat.MOAW -> MoaFormat.wrap(DocxWriter.write(doc), MoaKind.WORD)
        }
    }

    /**
     * Save: write, verify by reopening, then atomically replace the target.
     */
    fun save(doc: EDoc, target: File, fmt: SaveFormat, password: CharArray? = null) {
        // A password is accepted only for HWPX; any other format with a password throws
        // IllegalArgumentException.
        require(password == null || fmt == SaveFormat.HWPX)
        // Auto fields are refreshed on a copy so the editor's document stays untouched.
        val saved = if (doc.blocks.any { b -> b is EPara && b.fmts.any { it.auto != null } }) {
            doc.copy().also { it.refreshAuto(target) }
        } else doc
        val plain = bytes(saved, fmt)
        val data = if (password == null) {
            plain
        } else {
            try {
                HwpxPassword.protect(plain, password)
            } finally {
                // The unprotected bytes are zeroed whether protection succeeds or throws.
                plain.fill(0)
            }
        }
        // If reopening throws, the target file is never touched.
        verify(data, target.name, password)
        val finalPath = target.toPath().toAbsolutePath()
        // The temp file is created beside the target so the move stays on one file system. The
        // finally block removes it if the write or the move fails.
        val temp = Files.createTempFile(finalPath.parent, ".moa-", ".tmp")
        try {
            Files.write(temp, data)
            Files.move(temp, finalPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    /** Bytes → re-read by the viewer engine and compare cell by cell; returns up to five mismatching cell references. */
    fun verifySheets(data: ByteArray, sheets: List<EditSheet>): List<String> {
        val engine = DocumentOpener()
        val src = ByteArraySource(data)
        val detection = engine.detect("check.xlsx", null, src)
        val opened = engine.open(src, detection, "check.xlsx", null, CancelToken())
        val workbook = (opened as? OpenedDocument.Sheet)?.workbook ?: return listOf("다시 읽기 실패")
        val problems = ArrayList<String>()
        sheets.forEachIndexed { si, edit ->
            val back = workbook.sheets.getOrNull(si)?.let { EditSheet(edit.name, it) }
                ?: return listOf("${edit.name} 시트 없음")
            // The scan is capped at 5000 rows by 300 columns.
            for (r in 0 until minOf(edit.usedRows(), 5000)) for (c in 0 until minOf(edit.usedCols(), 300)) {
                val merge = edit.mergeAt(r, c)
                // Inside a merge, only the top-left cell is checked.
                if (merge != null && (merge.r1 != r || merge.c1 != c)) continue
                val want = edit.rawText(r, c)
                if (want.isEmpty()) continue
                val got = back.rawText(r, c)
                if (want == got) continue
                // "1.0" against "1" parses to a difference of 0, so the cell passes. Two formulas
                // pass whenever both start with "=".
                val numericEqual = want.toDoubleOrNull()?.let { got.toDoubleOrNull()?.let { g -> abs(g - it) < 1e-9 } } == true
                if (!numericEqual && !(want.startsWith("=") && got.startsWith("="))) {
                    problems.add("${edit.name}!${columnName(c)}${r + 1}")
                    if (problems.size >= 5) return problems
                }
            }
        }
        return problems
    }

    fun verify(data: ByteArray, name: String, password: CharArray? = null) {
        val engine = DocumentOpener()
        val src = ByteArraySource(data)
        val outputName = MoaFormat.engineName(name)
        // The opened document is discarded; success means nothing was thrown.
        engine.open(src, engine.detect(outputName, null, src), outputName, password, CancelToken())
    }
}
