package app.moa.desktop

import app.docviewer.api.CancelToken
import app.docviewer.api.DocError
import app.docviewer.api.DocWarning
import app.docviewer.api.DocumentFormat
import app.docviewer.api.FileByteSource
import app.docviewer.api.OpenedDocument
import app.docviewer.engines.DocumentOpener

import java.io.File
import java.util.zip.ZipFile

/**
 * 파일 → 문서 화면. 포맷 판독과 열기는 엔진 모듈의 [DocumentOpener]가 맡는다.
 */
internal object Loader {
    /**
     * One opener is shared by every load call.
     */
    private val opener = DocumentOpener()

    /** 열 수 있는 확장자 목록. */
    val extensions = listOf(
        "moah", "moaw", "moax", "moap", "pptx",
        "hwp", "hwpx", "doc", "docx", "xls", "xlsx", "csv", "tsv",
        "pdf", "psd", "psb", "ai",
    )

    /** 열린 문서 화면과 그 부속. */
    class Loaded(
        val file: File,
        val format: DocumentFormat?, // 배지용 포맷(없으면 "?")
        val view: DocView,
        val warnings: Set<DocWarning>,
        val resource: AutoCloseable? = null, // 엔진이 파일을 물고 있을 때 닫을 자원
        val pdfBytes: ByteArray? = null,     // PDF 원본 바이트
    )

    /**
     * 파일을 판독해 열고, 문서 화면을 만드는 람다를 돌려준다.
     * 열지 못하면 람다가 안내 화면을 만든다. 암호 문서라면 [password]를 넘긴다.
     */
    fun load(file: File, password: CharArray? = null): () -> Loaded {
        // 발표 문서(pptx/moap)는 엔진을 거치지 않고 직접 읽는다.
        if (file.extension.lowercase() in setOf("pptx", "moap")) {
            // The whole file is read into memory. Any failure becomes a message screen and is
            // never thrown.
            val deck = try { Pptx.read(file.readBytes()) } catch (e: Exception) {
                return { Loaded(file, null, MessageView("발표 문서를 열지 못했습니다",
                    e.message.orEmpty()), emptySet()) }
            }
            // The extension check ignores case. Only moap passes the "moap" tag to SlideView,
            // while pptx passes null.
            val manual = file.extension.equals("moap", true)
            return { Loaded(file, null, SlideView(deck, file, if (manual) "moap" else null), emptySet()) }
        }
        val source = FileByteSource(file)
        val engineName = MoaFormat.engineName(file.name)
        val detection = try { opener.detect(engineName, null, source) }
        catch (e: DocError) {
            // Each failure path closes the source before returning, because only successful engine
            // opens keep it.
            source.close()
            return {
                Loaded(file, null, MessageView("열 수 없는 파일입니다", e.userMessage),
                    emptySet())
            }
        }
        // PDF는 원본 바이트를 그대로 넘긴다.
        if (detection.format.isPdfLike && file.extension.equals("pdf", ignoreCase = true)) {
            // The source is closed and the bytes are read now, not inside the lambda. A read
            // failure therefore throws from load itself.
            source.close()
            val bytes = file.readBytes()
            return { Loaded(file, detection.format, MessageView("PDF", ""), emptySet(),
                pdfBytes = bytes) }
        }
        // 그 밖의 PDF 계열 형식은 아직 열지 못한다.
        if (detection.format.isPdfLike) {
            // This covers PDF-like formats whose extension is not pdf.
            source.close()
            return { Loaded(file, detection.format, MessageView("열 수 없는 파일입니다",
                "이 형식은 아직 열 수 없어요."), emptySet()) }
        }
        val doc = try { opener.open(source, detection, engineName, password, CancelToken()) }
        catch (e: Exception) {
            source.close()
            // Only DocError becomes a message screen. Other exceptions are rethrown after the
            // source is closed.
            if (e !is DocError) throw e
            return { Loaded(file, detection.format, MessageView("문서를 열지 못했습니다", e.userMessage),
                emptySet()) }
        }
        // Detection, opening and conversion all run eagerly in load. The returned lambda only
        // builds the view, and the source stays open as Loaded.resource for the caller to close.
        val function: () -> Loaded
        when (doc) {
            is OpenedDocument.Flow -> {
                // The conversion runs once, outside the lambda. Every lambda call reuses the same
                // eDoc and notes.
                val (eDoc, notes) = EDoc.from(doc.document)
                val moa = MoaKind.of(file)
                function = { Loaded(file, detection.format,
                    EditorView(eDoc, file, moa?.ext, notes), doc.warnings,
                    resource = source) }
            }
            is OpenedDocument.Sheet -> {
                // MOA 전용 표 메타(moa/sheet.txt)를 읽어 둔다 — 없거나 못 읽으면 null.
                val meta = if (file.extension.lowercase() in setOf("xlsx", "moax")) {
                    // use closes the zip on every path. A missing entry or any error gives null,
                    // and the entry bytes decode as UTF-8.
                    try { ZipFile(file).use { z ->
                        z.getEntry("moa/sheet.txt")?.let { String(z.getInputStream(it).readBytes()) }
                    } } catch (e: Exception) { null }
                } else null
                function = { Loaded(file, detection.format,
                    SheetView(doc.workbook, file,
                        if (file.extension.equals("moax", true)) "moax" else null, meta),
                    doc.warnings, resource = source) }
            }
            is OpenedDocument.Raster -> {
                function = { Loaded(file, detection.format, RasterView(doc.image), doc.warnings,
                    resource = source) }
            }
        }
        return function
    }
}
