/*
 * Replaces the HWPX password protection of the app.docviewer library, which the program uses and
 * which is not part of this repository. Every part but mimetype, version.xml and META-INF/ is
 * deflated, then encrypted with AES-256-GCM (the part's name as associated data) under a key
 * derived from the password with PBKDF2-HMAC-SHA256. META-INF/manifest.xml records, in the ODF
 * manifest's terms, the salt, iteration count and IV of each encrypted part.
 */
package app.docviewer.hwp

import app.docviewer.api.DocError
import app.docviewer.engines.unzip
import app.docviewer.engines.xml
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object HwpxPassword {
    private const val MANIFEST = "META-INF/manifest.xml"
    private const val NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0"
    private const val ITERATIONS = 100_000

    /** A new package with the parts of [hwpx] encrypted; neither argument is changed or kept. */
    fun protect(hwpx: ByteArray, password: CharArray): ByteArray {
        val rnd = SecureRandom()
        val salt = ByteArray(16).also(rnd::nextBytes)
        val key = key(password, salt, ITERATIONS)
        val b64 = Base64.getEncoder()
        val man = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><odf:manifest xmlns:odf=\"$NS\">")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, data) in unzip(hwpx)) {
                if (name == MANIFEST) continue
                val body = if (name == "mimetype" || name == "version.xml" || name.startsWith("META-INF/")) data else {
                    val iv = ByteArray(12).also(rnd::nextBytes)
                    val packed = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(data) } }.toByteArray()
                    data.fill(0)
                    man.append("<odf:file-entry odf:full-path=\"${name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")}\">")
                        .append("<odf:encryption-data><odf:algorithm odf:algorithm-name=\"http://www.w3.org/2009/xmlenc11#aes256-gcm\" ")
                        .append("odf:initialisation-vector=\"${b64.encodeToString(iv)}\"/><odf:key-derivation odf:key-derivation-name=\"PBKDF2\" ")
                        .append("odf:key-size=\"32\" odf:iteration-count=\"$ITERATIONS\" odf:salt=\"${b64.encodeToString(salt)}\"/>")
                        .append("</odf:encryption-data></odf:file-entry>")
                    cipher(Cipher.ENCRYPT_MODE, key, iv, name).doFinal(packed)
                }
                // mimetype 은 압축하지 않은 첫 항목으로 남는다.
                val e = ZipEntry(name)
                if (name == "mimetype") {
                    e.method = ZipEntry.STORED; e.size = body.size.toLong(); e.compressedSize = body.size.toLong()
                    e.crc = CRC32().apply { update(body) }.value
                }
                z.putNextEntry(e); z.write(body); z.closeEntry()
            }
            z.putNextEntry(ZipEntry(MANIFEST)); z.write(man.append("</odf:manifest>").toString().toByteArray(Charsets.UTF_8)); z.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * The parts with the encrypted ones decrypted; [files] itself when nothing is encrypted. Throws
     * PasswordRequired without a password and WrongPassword when it does not fit.
     */
    internal fun unprotect(files: Map<String, ByteArray>, password: CharArray?): Map<String, ByteArray> {
        fun Element.all(n: String) = getElementsByTagNameNS(NS, n).let { l -> List(l.length) { l.item(it) as Element } }
        val entries = files[MANIFEST]?.let { xml(it).all("file-entry").filter { e -> e.all("encryption-data").isNotEmpty() } }.orEmpty()
        if (entries.isEmpty()) return files
        if (password == null) throw DocError.PasswordRequired()
        val b64 = Base64.getDecoder()
        val keys = HashMap<String, SecretKeySpec>()
        val out = HashMap(files)
        for (e in entries) {
            val name = e.getAttributeNS(NS, "full-path")
            val data = files[name] ?: continue
            val alg = e.all("algorithm").first(); val kd = e.all("key-derivation").first()
            val salt = kd.getAttributeNS(NS, "salt"); val n = kd.getAttributeNS(NS, "iteration-count").toInt()
            val key = keys.getOrPut("$salt/$n") { key(password, b64.decode(salt), n) }
            val packed = try {
                cipher(Cipher.DECRYPT_MODE, key, b64.decode(alg.getAttributeNS(NS, "initialisation-vector")), name).doFinal(data)
            } catch (x: AEADBadTagException) { throw DocError.WrongPassword() }
            out[name] = InflaterInputStream(ByteArrayInputStream(packed)).use { it.readBytes() }
        }
        return out
    }

    private fun key(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally { spec.clearPassword() }
    }

    private fun cipher(mode: Int, key: SecretKeySpec, iv: ByteArray, name: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)); updateAAD(name.toByteArray(Charsets.UTF_8)) }
}
