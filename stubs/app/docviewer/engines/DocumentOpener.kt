/*
 * Replaces the document opener of the app.docviewer library, which the program uses and which is
 * not part of this repository. detect names the format from the bytes (zip package, compound file,
 * PDF, Photoshop) or else from the extension; open hands the bytes to the reader of that format
 * (a `when` that further readers join); PDF and AI are shown by the app itself.
 */
package app.docviewer.engines

import app.docviewer.api.ByteSource
import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocumentFormat
import app.docviewer.api.OpenedDocument
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipInputStream

/** What detect found; open reads the document as this format. */
class Detection(val format: DocumentFormat)

/** Holds no state, so one instance serves every caller. */
class DocumentOpener {

    fun detect(name: String, mime: String?, src: ByteSource): Detection {
        val b = src.readAll()
        val ext = name.substringAfterLast('.', "").lowercase()
        fun at(sig: String) = b.size >= sig.length && sig.indices.all { b[it] == sig[it].code.toByte() }
        val format = when {
            b.isEmpty() -> throw DocError("빈 파일이에요.")
            at("PK\u0003\u0004") -> zipFormat(b)
            at("\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1") -> cfbNames(b).let { n ->
                when {
                    "FileHeader" in n -> DocumentFormat.HWP
                    "WordDocument" in n -> DocumentFormat.DOC
                    "Workbook" in n || "Book" in n -> DocumentFormat.XLS
                    // 암호가 걸린 DOCX/XLSX 도 복합 파일이다: 확장자를 믿는다.
                    else -> DocumentFormat.fromExtension(ext)?.takeIf { it.name in setOf("HWP", "DOC", "XLS", "DOCX", "XLSX") }
                }
            }
            at("%PDF") || at("%!PS") && ext == "ai" -> if (ext == "ai") DocumentFormat.AI else DocumentFormat.PDF
            at("8BPS") -> if (b.size > 5 && b[5].toInt() == 2) DocumentFormat.PSB else DocumentFormat.PSD
            ext == "csv" || ext == "tsv" -> DocumentFormat.fromExtension(ext)
            else -> null
        }
        return Detection(format ?: throw DocError("지원하지 않는 파일 형식이에요."))
    }

    /** [password] is only read, never kept. */
    fun open(src: ByteSource, detection: Detection, name: String, password: CharArray?, cancel: CancelToken): OpenedDocument {
        val bytes = src.readAll()
        return try {
            when (detection.format) {
                DocumentFormat.HWPX -> HwpxReader.read(bytes, password).let { OpenedDocument.Flow(it, it.warnings) }
                DocumentFormat.HWP -> HwpReader.read(bytes).let { OpenedDocument.Flow(it, it.warnings) }
                DocumentFormat.DOCX -> DocxReader.read(bytes).let { OpenedDocument.Flow(it, it.warnings) }
                DocumentFormat.DOC -> DocReader.read(bytes).let { OpenedDocument.Flow(it, it.warnings) }
                DocumentFormat.XLSX, DocumentFormat.XLS -> OpenedDocument.Sheet(WorkbookReader.read(bytes, password))
                DocumentFormat.CSV, DocumentFormat.TSV ->
                    OpenedDocument.Sheet(CsvReader.read(bytes, if (detection.format == DocumentFormat.CSV) ',' else '\t', name.substringBeforeLast('.')))
                DocumentFormat.PSD, DocumentFormat.PSB -> OpenedDocument.Raster(PsdReader.read(bytes))
                else -> throw DocError("이 형식은 아직 열 수 없어요.")
            }
        } catch (e: DocError) {
            throw e
        } catch (e: Exception) {
            throw DocError("문서가 손상되어 읽을 수 없어요.").apply { initCause(e) }
        }
    }

    /** HWPX by its mimetype entry or its Contents folder, DOCX/XLSX by their main part. */
    private fun zipFormat(b: ByteArray): DocumentFormat? = try {
        ZipInputStream(ByteArrayInputStream(b)).use { z ->
            generateSequence { z.nextEntry }.firstNotNullOfOrNull { e ->
                when {
                    e.name == "mimetype" && String(z.readNBytes(64), Charsets.US_ASCII).startsWith("application/hwp+zip") -> DocumentFormat.HWPX
                    e.name.startsWith("Contents/") -> DocumentFormat.HWPX
                    e.name == "word/document.xml" -> DocumentFormat.DOCX
                    e.name == "xl/workbook.xml" -> DocumentFormat.XLSX
                    else -> null
                }
            }
        }
    } catch (e: java.io.IOException) { null }

    /** Names of every entry in a compound file's directory; empty when the file cannot be walked. */
    private fun cfbNames(b: ByteArray): Set<String> = try {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val ss = 1 shl bb.getShort(30).toInt()
        fun off(s: Int) = (s + 1) * ss
        // FAT 섹터 번호: 머리의 109 개, 그 뒤는 DIFAT 사슬.
        val fat = ArrayList<Int>()
        for (i in 0 until 109) fat += bb.getInt(76 + 4 * i)
        var d = bb.getInt(68); var guard = 0
        while (d >= 0 && guard++ < 10_000) {
            for (i in 0 until ss / 4 - 1) fat += bb.getInt(off(d) + 4 * i)
            d = bb.getInt(off(d) + ss - 4)
        }
        val names = HashSet<String>()
        var s = bb.getInt(48); var n = 0
        while (s >= 0 && n++ < 100_000) {
            for (k in 0 until ss / 128) {
                val e = off(s) + k * 128
                val len = bb.getShort(e + 64).toInt()
                if (len in 2..64) names += String(b, e, len - 2, Charsets.UTF_16LE)
            }
            s = bb.getInt(off(fat[s / (ss / 4)]) + 4 * (s % (ss / 4)))
        }
        names
    } catch (e: RuntimeException) { emptySet() }
}
