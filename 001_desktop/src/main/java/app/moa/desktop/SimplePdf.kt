/*
 * Assembles a PDF 1.4 file in memory in which each page shows one JPEG scaled to fill the page.
 * Each page triple gives the image's pixel width, pixel height and JPEG bytes, and the bytes are
 * embedded unchanged with DCTDecode as DeviceRGB. Objects are numbered from 1 in the order they
 * are written, and each object's byte offset is recorded so the closing xref table can point to
 * it.
 */
package app.moa.desktop

import java.io.ByteArrayOutputStream
import java.util.Locale

/** Minimal JPEG→PDF writer: one image per page. */
object SimplePdf {
    /**
     * Every page gets the same point size.
     */
    fun write(pages: List<Triple<Int, Int, ByteArray>>, widthPt: Number, heightPt: Number): ByteArray =
        write(pages, pages.map { widthPt.toFloat() to heightPt.toFloat() })

    fun write(
        pages: List<Triple<Int, Int, ByteArray>>,
        sizes: List<Pair<Float, Float>>,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // ISO-8859-1 writes one byte per character, so string lengths equal byte counts in /Length
        // and in the offsets.
        fun str(s: String) = s.toByteArray(Charsets.ISO_8859_1).let { out.write(it) }
        // Object numbers come from the offset count after adding, so the order of obj calls must
        // match the ids planned below.
        fun obj(body: () -> Unit) { offsets.add(out.size()); str("${offsets.size} 0 obj\n"); body(); str("\nendobj\n") }

        str("%PDF-1.4\n%âãÏÓ\n")
        val n = pages.size
        // ids: 1 catalog, 2 pages, then per page: page, image, content
        val pageIds = (0 until n).map { 3 + it * 3 }
        obj { str("<< /Type /Catalog /Pages 2 0 R >>") }
        obj { str("<< /Type /Pages /Count $n /Kids [" + pageIds.joinToString(" ") { "$it 0 R" } + "] >>") }
        pages.forEachIndexed { i, (pw, ph, jpg) ->
            val (w, h) = sizes.getOrElse(i) { sizes.firstOrNull() ?: (595.3f to 841.9f) }
            val fw = String.format(Locale.ROOT, "%.2f", w)
            val fh = String.format(Locale.ROOT, "%.2f", h)
            val pid = pageIds[i]
            obj { str("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $fw $fh] " +
                    "/Resources << /XObject << /Im$i ${pid + 1} 0 R >> >> /Contents ${pid + 2} 0 R >>") }
            obj { str("<< /Type /XObject /Subtype /Image /Width $pw /Height $ph /ColorSpace /DeviceRGB " +
                    "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpg.size} >>\nstream\n"); out.write(jpg); str("\nendstream") }
            // The cm matrix stretches the image's unit square to fw by fh points at the origin.
            val content = "q $fw 0 0 $fh 0 0 cm /Im$i Do Q"
            obj { str("<< /Length ${content.length} >>\nstream\n$content\nendstream") }
        }
        val xref = out.size()
        // Entry 0 is the standard free head, so the table has one more entry than the written
        // objects.
        str("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { str(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        str("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}
