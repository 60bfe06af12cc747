/*
 * Stand-in for the sign-in and phone document-box service, an outside service that is not part of
 * this repository. It keeps the account and the documents in a local folder (the system property
 * moa.cloud.dir, else "Moa/cloud" under the user's config folder), so that CloudPanel's sign-in,
 * listing, upload, download and after-save upload run without a network.
 */
package app.moa.desktop

import java.io.File
import java.util.Properties

object Cloud {
    class Doc(val name: String, val size: Long, val modified: Long)

    private val root: File get() = File(System.getProperty("moa.cloud.dir")
        ?: (System.getProperty("user.home") + "/.config/Moa/cloud"))
    private val box: File get() = File(root, "docs")
    private val account: File get() = File(root, "account.properties")
    private val props: Properties get() = Properties().also { p ->
        if (account.isFile) account.inputStream().use { p.load(it) } }

    val signedIn: Boolean get() = account.isFile
    val email: String get() = props.getProperty("email", "")
    val name: String get() = props.getProperty("name", "")
    var syncOn: Boolean
        get() = props.getProperty("sync", "true").toBoolean()
        set(v) { save(props.apply { setProperty("sync", v.toString()) }) }
    @Volatile var docs: List<Doc> = emptyList(); private set
    val usedBytes: Long get() = docs.sumOf { it.size }

    private fun save(p: Properties) { root.mkdirs(); account.outputStream().use { p.store(it, "Moa cloud") } }

    /** Signs in as this machine's user; the local folder plays the service's account. */
    fun signIn() {
        val user = System.getProperty("user.name") ?: "moa"
        save(Properties().apply { setProperty("email", "$user@localhost"); setProperty("name", user)
            setProperty("sync", "true") })
    }

    fun signOut() { account.delete(); docs = emptyList() }

    fun refresh() {
        check(signedIn) { "로그인해 주세요" }
        docs = (box.listFiles() ?: emptyArray()).filter { it.isFile }
            .sortedByDescending { it.lastModified() }.map { Doc(it.name, it.length(), it.lastModified()) }
    }

    /** Copies the document out of the box into a temporary folder and returns the copy. */
    fun download(d: Doc): File {
        val dir = File(System.getProperty("java.io.tmpdir"), "moa-cloud").apply { mkdirs() }
        return File(box, d.name).copyTo(File(dir, d.name), overwrite = true)
    }

    fun upload(f: File) {
        check(signedIn) { "로그인해 주세요" }
        box.mkdirs(); f.copyTo(File(box, f.name), overwrite = true)
    }

    /** After a save, uploads the file when signed in with sync on; cb gets a message or null. */
    fun afterSave(f: File, cb: (String?) -> Unit) {
        if (!signedIn || !syncOn || !f.isFile) return cb(null)
        cb(runCatching { upload(f); refresh(); "${f.name}을(를) 내 문서함에 올렸습니다" }
            .getOrElse { it.message ?: "올리지 못했습니다" })
    }
}
