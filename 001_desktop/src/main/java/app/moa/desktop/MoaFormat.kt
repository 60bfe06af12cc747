/*
 * Wraps a zip package into a moa package and detects such packages. wrap copies every entry, adds
 * a json content type where missing, and appends a manifest naming the kind. isMoa looks for that
 * manifest. engineName maps a moa file name back to its base extension.
 */
package app.moa.desktop

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.readBytes
import kotlin.text.Charsets

object MoaFormat {
    const val MANIFEST = "moa/manifest.json"

    fun engineName(name: String): String =
        MoaKind.of(name.substringAfterLast('.', ""))?.let { name.substringBeforeLast('.') + "." + it.base } ?: name

    fun wrap(baseZip: ByteArray, kind: MoaKind): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zo ->
            ZipInputStream(ByteArrayInputStream(baseZip)).use { zi ->
                while (true) {
                    val entry = zi.nextEntry ?: break
                    var data = zi.readBytes()
                    // Register the json extension so the added manifest is a valid part of the package.
                    if (entry.name == "[Content_Types].xml") {
                        val t = String(data, Charsets.UTF_8)
                        if (!t.contains("Extension=\"json\"")) {
                            // Only the first opening Types tag gets the Default element; without
                            // that tag the text is left unchanged.
                            data = Regex("(<Types[^>]*>)")
                                .replaceFirst(t, "$1<Default Extension=\"json\" ContentType=\"application/json\"/>")
                                .toByteArray(Charsets.UTF_8)
                        }
                    }
                    // Only the name is copied, so deflated entries are recompressed and their
                    // sizes are computed by the stream.
                    val ne = ZipEntry(entry.name)
                    // Stored entries (and "mimetype") need size and CRC set up front.
                    if (entry.method == ZipEntry.STORED || entry.name == "mimetype") {
                        ne.method = ZipEntry.STORED
                        ne.size = data.size.toLong(); ne.compressedSize = data.size.toLong()
                        val crc = CRC32(); crc.update(data); ne.crc = crc.value
                    }
                    zo.putNextEntry(ne); zo.write(data); zo.closeEntry()
                }
            }
            // Appended after all copied entries. ZipOutputStream rejects duplicate names, so a
            // base that already has this entry throws here.
            zo.putNextEntry(ZipEntry(MANIFEST))
            zo.write("""{"format":"${kind.ext}","base":"${kind.base}","version":1,"app":"모아 $APP_VERSION"}"""
                .toByteArray(Charsets.UTF_8))
            zo.closeEntry()
        }
        return out.toByteArray()
    }

    fun isMoa(data: ByteArray): Boolean = try {
        // Stops at the first manifest entry. Data that is not a readable zip either yields no
        // entries or throws, and both return false.
        ZipInputStream(ByteArrayInputStream(data)).use { zi -> generateSequence { zi.nextEntry }.any { it.name == MANIFEST } }
    } catch (e: Exception) { false }
}
