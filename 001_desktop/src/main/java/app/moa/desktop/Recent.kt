/*
 * Keeps up to 12 recent files as newline-joined absolute paths under one user preference key.
 * Reads skip blank entries and files that no longer exist.
 */
package app.moa.desktop

import java.io.File
import java.util.prefs.Preferences

object Recent {
    private val prefs = Preferences.userRoot().node("app/moa/desktop")
    private const val KEY = "recent"
    fun list(): List<File> =
        prefs.get(KEY, "").split('\n').filter { it.isNotBlank() }.map(::File).filter { it.exists() }
    fun add(f: File) {
        // Moves the file to the front and drops any earlier copy of it, then keeps the first 12.
        val l = (listOf(f.absoluteFile) + list().filter { it.absoluteFile != f.absoluteFile }).take(12)
        prefs.put(KEY, l.joinToString("\n") { it.absolutePath })
    }
    fun remove(f: File) =
        prefs.put(KEY, list().filter { it.absoluteFile != f.absoluteFile }.joinToString("\n") { it.absolutePath })
    fun clear() = prefs.remove(KEY)
}
