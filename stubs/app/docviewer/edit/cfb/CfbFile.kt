/*
 * Replaces the compound-file part of the app.docviewer library, which the program uses and which
 * is not part of this repository. It reads and rewrites an OLE compound file (CFB) through Apache
 * POI's POIFS; paths are '/'-separated from the root storage.
 */
package app.docviewer.edit.cfb

import org.apache.poi.poifs.filesystem.DirectoryEntry
import org.apache.poi.poifs.filesystem.DirectoryNode
import org.apache.poi.poifs.filesystem.DocumentEntry
import org.apache.poi.poifs.filesystem.DocumentInputStream
import org.apache.poi.poifs.filesystem.Entry
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class CfbFile private constructor(private val fs: POIFSFileSystem) {

    /** The stream or storage at [path], null when there is none. */
    fun find(path: String): Entry? {
        var e: Entry = fs.root
        for (name in path.split('/').filter { it.isNotEmpty() }) {
            val d = e as? DirectoryEntry ?: return null
            if (!d.hasEntry(name)) return null
            e = d.getEntry(name)
        }
        return e
    }

    /** The bytes of the stream at [path], null when it is missing or a storage. */
    fun read(path: String): ByteArray? =
        (find(path) as? DocumentEntry)?.let { DocumentInputStream(it).use { s -> s.readAllBytes() } }

    /** Replaces (or makes) the stream at [path], making the storages on the way. */
    fun write(path: String, data: ByteArray) {
        val names = path.split('/').filter { it.isNotEmpty() }
        var d: DirectoryNode = fs.root
        for (name in names.dropLast(1))
            d = (if (d.hasEntry(name)) d.getEntry(name) else d.createDirectory(name)) as DirectoryNode
        d.createOrUpdateDocument(names.last(), ByteArrayInputStream(data))
    }

    /** The whole container, written anew. */
    fun toBytes(): ByteArray = ByteArrayOutputStream().also { fs.writeFilesystem(it) }.toByteArray()

    companion object {
        fun read(bytes: ByteArray): CfbFile = CfbFile(POIFSFileSystem(ByteArrayInputStream(bytes)))
    }
}
