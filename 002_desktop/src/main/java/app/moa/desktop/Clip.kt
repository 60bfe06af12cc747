/*
 * Reads plain text from the system clipboard, waiting and retrying while another process holds it.
 */
package app.moa.desktop

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/** Clipboard text read — retries a few times while the clipboard is busy; null if unavailable. */
object Clip {
    fun text(): String? {
        // IllegalStateException means the clipboard is busy, so each failed attempt waits longer:
        // 30, 60, 90, 120, 150 and 180 ms, then null is returned.
        repeat(6) { i ->
            try {
                val cb = Toolkit.getDefaultToolkit().systemClipboard
                if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    val s = cb.getData(DataFlavor.stringFlavor) as? String
                    return s
                }
                return null
            } catch (_: IllegalStateException) {
                Thread.sleep(30L + i * 30L)
            } catch (_: Exception) { return null }
        }
        return null
    }
}
