/*
 * Decides from extension and detected format which view a file opens into, doing file reading now
 * and deferring view construction to the returned lambda. Slide files skip the engine; everything
 * else goes through detect, then open, and each result kind picks its own view. Failures turn into
 * a MessageView inside the lambda instead of being thrown.
 */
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
 * 파일을 읽어 알맞은 뷰를 만드는 블록을 돌려준다.
 */
internal object Loader {

    /**
     * One opener is shared by every load call, and both detect and open go through it.
     */
    private val opener = DocumentOpener()

    /** 파일 다이얼로그에 거는 확장자 목록. */
    val extensions = listOf(
        "moah", "moaw", "moax", "moap", "pptx", "hwp", "hwpx", "doc", "docx",
        "xls", "xlsx", "csv", "tsv", "pdf", "psd", "psb", "ai",
    )

    /** 불러온 결과. */
    class Loaded(
        val file: File, val format: DocumentFormat?, val view: DocView,
        val warnings: Set<DocWarning>, val resource: AutoCloseable? = null,
        /** PDF일 때 들고 가는 원본 바이트. */
        val pdfBytes: ByteArray? = null,
        /** 비밀번호를 물어 멈춘 경우 — 에러메시지가 아니라 입력창을 띄운다. */
        val passwordRequested: Boolean = false,
    )

    /** 읽기는 여기서 하고, 뷰 생성은 반환한 블록에서 한다. */
    fun load(file: File, password: CharArray? = null): () -> Loaded {
        // 슬라이드는 엔진을 거치지 않는다.
        if (file.extension.lowercase() in setOf("pptx", "moap")) {
            // Any read or parse error becomes a message view rather than propagating.
            val deck = try { Pptx.read(file.readBytes()) }
            catch (e: Exception) { return { Loaded(file, null, MessageView("발표 문서를 열지 못했습니다", e.message ?: ""), emptySet()) } }
            // Only moap files pass a kind tag; plain pptx passes null.
            return { Loaded(file, null, SlideView(deck, file, if (file.extension.equals("moap", true)) "moap" else null), emptySet()) }
        }
        val src = FileByteSource(file)
        // Detection and opening use the name mapped by MoaFormat, not the raw file name.
        val name = MoaFormat.engineName(file.name)
        val det = try {
            opener.detect(name, null, src)
        } catch (e: DocError) {
            // Every early return closes the byte source first, because no Loaded keeps it as its
            // resource on these paths.
            src.close()
            return { Loaded(file, null, MessageView("열 수 없는 파일입니다", e.userMessage), emptySet()) }
        }
        // PDF는 원본 바이트를 들고 간다.
        if (det.format.isPdfLike() && file.extension.equals("pdf", true)) {
            src.close()
            // The bytes are read here, so the lambda itself does no I/O.
            val bytes = file.readBytes()
            return { Loaded(file, det.format, MessageView("PDF", ""), emptySet(), pdfBytes = bytes) }
        }
        // PDF-like formats reached through any other extension get a fixed message.
        if (det.format.isPdfLike()) {
            src.close()
            return { Loaded(file, det.format, MessageView("열 수 없는 파일입니다", "이 형식은 아직 열 수 없어요."), emptySet()) }
        }
        val doc = try {
            opener.open(src, det, name, password, CancelToken())
        } catch (e: Exception) {
            src.close()
            // After the source is closed, exceptions that are not DocError propagate to the
            // caller.
            if (e !is DocError) throw e
            // HWPX의 비밀번호 실패는 에러메시지가 아니라 입력창으로 간다.
            val ask = det.format == app.docviewer.api.DocumentFormat.HWPX &&
                (e is DocError.PasswordRequired || e is DocError.WrongPassword)
            return { Loaded(file, det.format, MessageView("문서를 열지 못했습니다",
                e.userMessage), emptySet(), passwordRequested = ask) }
        }
        return when (doc) {
            is OpenedDocument.Flow -> {
                val (ed, notes) = EDoc.from(doc.document)
                // The document counts as tracked if any run format in any paragraph carries an
                // insertion or deletion mark.
                val tracked = ed.blocks.any { (it as? EPara)?.fmts?.any { f -> f.ins || f.del } == true }
                val mk = MoaKind.of(file)
                ({ Loaded(file, det.format, EditorView(ed, file, mk?.ext, notes).also {
                    // HWPX는 연 비밀번호를 편집기에 넘긴다.
                    if (det.format == app.docviewer.api.DocumentFormat.HWPX && password != null)
                        // The editor gets a copy, so it holds its own array apart from the
                        // caller's.
                        it.documentPassword = password.copyOf()
                    // 변경 표시가 있는 문서는 변경 추적을 켠 채로 연다.
                    if (tracked) it.trackChangesQuiet = true
                }, doc.warnings, src) })
            }
            is OpenedDocument.Sheet -> {
                // xlsx/moax 안의 moa/sheet.txt 를 읽는다. 없거나 읽지 못하면 null.
                val fx = if (file.extension.lowercase() in setOf("xlsx", "moax")) try {
                    // The sidecar text is read now, before the lambda runs, and any zip error
                    // yields null rather than failing the load.
                    ZipFile(file).use { z -> z.getEntry("moa/sheet.txt")?.let { z.getInputStream(it).readBytes().toString(Charsets.UTF_8) } }
                } catch (e: Exception) { null } else null
                ({ Loaded(file, det.format, SheetView(doc.workbook, file, if (file.extension.equals("moax", true)) "moax" else null, fx), doc.warnings, src) })
            }
            is OpenedDocument.Raster ->
                ({ Loaded(file, det.format, RasterView(doc.image), doc.warnings, src) })
        }
    }
}
