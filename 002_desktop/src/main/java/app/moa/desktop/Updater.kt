/*
 * Checks for a newer version of the app and installs it. The update address is a setting: the
 * moa.update.url system property, else updateUrl in the bundled license configuration; with none
 * set there is no update. The address answers a properties text with version, url and notes.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.util.Properties
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

object Updater {
    class Info(val version: String, val url: String, val notes: String)

    var lastCancelled = false; private set
    var lastError = ""; private set

    private val address: String get() = System.getProperty("moa.update.url") ?: License.config("updateUrl", "")

    /** Fetches the update information on a background thread and calls cb on the event thread when a newer version is out. */
    fun checkLater(cb: (Info) -> Unit) {
        if (address.isEmpty()) return
        Thread {
            val info = fetch() ?: return@Thread
            if (newer(info.version, APP_VERSION)) javax.swing.SwingUtilities.invokeLater { cb(info) }
        }.apply { isDaemon = true; name = "moa-update-check" }.start()
    }

    /** Blocking; null when no address is set, the server cannot be reached or the answer has no version. */
    fun fetch(): Info? = runCatching {
        if (address.isEmpty()) return null
        val resp = License.http(10).send(HttpRequest.newBuilder(URI.create(address))
            .timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200) return null
        val p = Properties().apply { load(resp.body().reader()) }
        Info(p.getProperty("version") ?: return null, p.getProperty("url", ""), p.getProperty("notes", ""))
    }.getOrNull()

    /** True when version a is later than b, comparing the dotted numbers one by one ("1.10" > "1.9"). */
    fun newer(a: String, b: String): Boolean {
        val x = a.trim().split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.trim().split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c > 0
        }
        return false
    }

    fun banner(info: Info, onUpdate: () -> Unit, onDismiss: () -> Unit): JComponent = JPanel(BorderLayout()).apply {
        border = EmptyBorder(6, 12, 6, 12)
        add(JLabel(tr("새 버전 ${info.version}이 나왔어요.") + if (info.notes.isNotBlank()) "  " + info.notes else ""), BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            isOpaque = false
            add(JButton(tr("업데이트")).apply { addActionListener { onUpdate() } })
            add(JButton(tr("나중에")).apply { addActionListener { onDismiss() } })
        }, BorderLayout.EAST)
    }

    /** Downloads the installer into the temp folder; null (with lastError set) when it fails. */
    fun download(parent: Component, info: Info): File? = try {
        lastError = ""
        val name = info.url.substringAfterLast('/').substringBefore('?').ifEmpty { "moa-update" }
        val f = File(System.getProperty("java.io.tmpdir"), name)
        val resp = License.http(10).send(HttpRequest.newBuilder(URI.create(info.url)).GET().build(),
            HttpResponse.BodyHandlers.ofFile(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING))
        if (resp.statusCode() == 200) f else { lastError = "HTTP ${resp.statusCode()}"; MDialog.info(parent,
            tr("업데이트를 받지 못했어요"), lastError); null }
    } catch (e: Exception) {
        lastError = e.message ?: e.javaClass.simpleName
        MDialog.info(parent, tr("업데이트를 받지 못했어요"), lastError); null
    }

    /** Starts the installer with the system's handler for its kind; false with lastError when it cannot start. */
    fun runInstaller(f: File): Boolean = try {
        lastCancelled = false; lastError = ""
        val os = System.getProperty("os.name")
        val cmd = when {
            os.startsWith("Windows") -> listOf(f.absolutePath)
            os.startsWith("Mac") -> listOf("open", f.absolutePath)
            else -> { f.setExecutable(true); listOf(f.absolutePath) }
        }
        ProcessBuilder(cmd).start(); true
    } catch (e: Exception) {
        // Windows reports a declined administrator prompt as error 1223.
        lastCancelled = e.message?.contains("error=1223") == true
        lastError = e.message ?: e.javaClass.simpleName; false
    }
}
