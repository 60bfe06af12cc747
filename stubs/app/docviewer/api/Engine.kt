/*
 * Replaces the engine types of the app.docviewer library (formats, errors, byte sources, opened
 * documents), which the program uses and which is not part of this repository.
 */
package app.docviewer.api

import java.io.File

enum class DocumentFormat(val isSheet: Boolean = false, val isImage: Boolean = false, private val pdfLike: Boolean = false) {
    HWP, HWPX, DOC, DOCX,
    XLS(isSheet = true), XLSX(isSheet = true), CSV(isSheet = true), TSV(isSheet = true),
    PDF(pdfLike = true), AI(pdfLike = true),
    PSD(isImage = true), PSB(isImage = true);

    fun isPdfLike(): Boolean = pdfLike

    companion object {
        fun fromExtension(ext: String): DocumentFormat? = entries.firstOrNull { it.name.equals(ext, ignoreCase = true) }
    }
}

/** A failure to read a document; [userMessage] is shown to the user as it is. */
open class DocError(val userMessage: String) : Exception(userMessage) {
    class PasswordRequired : DocError("암호가 걸린 문서예요. 암호를 넣어 주세요.")
    class WrongPassword : DocError("암호가 맞지 않아요.")
}

/** Something read only in part; the document still opened. */
data class DocWarning(val message: String)

/** Bytes of a document, readable again as often as needed. */
interface ByteSource { fun readAll(): ByteArray }

class FileByteSource(val file: File) : ByteSource, AutoCloseable {
    override fun readAll(): ByteArray = file.readBytes()
    /** Nothing stays open between reads. */
    override fun close() {}
}

class ByteArraySource(private val data: ByteArray) : ByteSource {
    override fun readAll(): ByteArray = data
}

class CancelToken {
    @Volatile var isCancelled = false
        private set
    fun cancel() { isCancelled = true }
}

/** Bounds on the work done for one document. */
class Limits {
    companion object { val DEFAULT = Limits() }
}

/** Row-major ARGB pixels. */
class ArgbPixels(val width: Int, val height: Int, val argb: IntArray)

/** A picture decoded on request; [step] keeps every step-th pixel of each row and column. */
interface RasterImage {
    val width: Int
    val height: Int
    fun decode(x: Int, y: Int, w: Int, h: Int, step: Int, cancel: CancelToken): ArgbPixels
}

sealed class OpenedDocument {
    abstract val warnings: Set<DocWarning>
    class Flow(val document: FlowDocument, override val warnings: Set<DocWarning> = emptySet()) : OpenedDocument()
    class Sheet(val workbook: Workbook, override val warnings: Set<DocWarning> = emptySet()) : OpenedDocument()
    class Raster(val image: RasterImage, override val warnings: Set<DocWarning> = emptySet()) : OpenedDocument()
}
