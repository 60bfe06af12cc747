package app.moa.desktop

import java.awt.Font
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.Locale

/**
 * Bundled font pack.
 *
 * {@link FontList} only knows fonts installed on the OS. This object loads .ttf/.otf files from a
 * pack folder at runtime and registers them, so those families become available for rendering and
 * PDF export.
 *
 * ── Layout (checked in this order) ──
 *   • <launcher dir>/fonts/ and <launcher dir>/app\fonts/ (launcher taken from {@code jpackage.app-path})
 *   • <cwd>/fonts/, <cwd>/desktop/fonts/, <cwd parent>/fonts/
 *
 * `Font.createFont` + `GraphicsEnvironment.registerFont` makes a font usable without touching the OS.
 *
 * Call {@link #load} once before any window/PDF work.
 */
object FontPack {

    /**
     * One family, registered under both its English and Korean keys. Slot 0 is the regular face
     * and slot 1 is the bold face.
     */
    private class Fam(val ko: String, val en: String) {
        val faces = HashMap<Int, Font>()   // 0 = regular, 1 = bold
        /**
         * Filled in the same steps as faces, so fileOf returns the file behind the face that
         * font() would use.
         */
        val files = HashMap<Int, File>()   // mirrors faces — the on-disk font file
    }

    private val byKey = HashMap<String, Fam>()
    private val order = ArrayList<Fam>()

    @Volatile private var loaded = false

    private val weightWord = Regex(
        "\\s+(Thin|ExtraLight|Extra Light|UltraLight|Light|Regular|Book|Medium|SemiBold|" +
            "Semi Bold|DemiBold|Bold|ExtraBold|Extra Bold|Heavy|Black)$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Strips one trailing weight word, so "Inter SemiBold" becomes "Inter" and the weights of one
     * family share a key.
     */
    private fun clean(n: String) = n.replace(weightWord, "").trim()
    /**
     * Ignores case, spaces and hyphens, so "Noto Sans-KR" and "notosanskr" find the same family.
     */
    private fun key(n: String) = n.lowercase().replace(" ", "").replace("-", "")
    /** True when the English font name carries no style or weight word other than regular ones. */
    private fun isPlain(ps: String) =
        !Regex("(?i)italic|oblique|medium|bold|black|heavy|thin|light").containsMatchIn(ps)

    /** Candidate folders to scan (existing only, de-duplicated). */
    private fun dirs(): List<File> = buildList {
        System.getProperty("jpackage.app-path")?.let { ap ->
            val appDir = File(ap).absoluteFile.parentFile ?: return@let   // folder containing the launcher
            add(File(appDir, "fonts"))
            add(File(appDir, "app\\fonts"))
        }
        val ud = File(System.getProperty("user.dir"))
        add(File(ud, "fonts"))            // when launched with cwd = the app folder
        add(File(ud, "desktop/fonts"))    // IDE / run-from-project
        add((ud.parentFile ?: ud).let { File(it, "fonts") })  // if cwd is desktop/
    }.filter { it.isDirectory }.distinctBy { it.absolutePath }

    /** Register every bundled font. Safe & fast if the folder is missing. Idempotent. */
    fun load() {
        if (loaded) return
        // Set before scanning, so a repeat call returns at once even if this scan threw on some
        // files.
        loaded = true
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        for (dir in dirs()) {
            val files = dir.walkTopDown()
                .filter { it.isFile && (it.extension.equals("ttf", true) || it.extension.equals("otf", true)) }
                .sortedBy { it.name }
                .toList()
            for (f in files) {
                try {
                    val font = Font.createFont(Font.TRUETYPE_FONT, f)
                    ge.registerFont(font)
                    val ps = font.getFontName(Locale.ENGLISH)
                    // Bold if the English font name ends in "Bold" after a space or hyphen, or the
                    // file name ends in "-Bold".
                    val bold = Regex("(?i)(^|[-\\s])bold$").containsMatchIn(ps) ||
                        f.nameWithoutExtension.endsWith("-Bold", true)
                    // Matches names such as "ExtraBold", "Black" and "Heavy". These faces never
                    // fill a slot.
                    val heavier = Regex("(?i)(extra|ultra|semi|demi)\\s*bold|black|heavy").containsMatchIn(ps)
                    val lighter = Regex("(?i)thin|light").containsMatchIn(ps)

                    val en = clean(font.getFamily(Locale.ENGLISH))
                    // Falls back to the English name when the font has no Korean family name.
                    val ko = clean(font.getFamily(Locale.KOREAN)).ifBlank { en }
                    // A family is looked up by its English key only. A new family also claims its
                    // Korean key.
                    val fam = byKey[key(en)] ?: Fam(ko, en).also {
                        order += it; byKey[key(en)] = it; byKey[key(ko)] = it
                    }
                    when {
                        // 0 = regular, 1 = bold — the first file (by name) wins per slot, except
                        // that a true regular face replaces a stand-in in slot 0.
                        bold && !heavier -> if (!fam.faces.containsKey(1)) { fam.faces[1] = font; fam.files[1] = f }
                        // A true regular face takes the regular slot unless another true regular
                        // face already holds it. Because files are sorted by name, the first wins.
                        isPlain(ps) -> if (fam.faces[0]?.let { isPlain(it.getFontName(Locale.ENGLISH)) } != true) {
                            fam.faces[0] = font; fam.files[0] = f
                        }
                        !heavier && !lighter -> if (!fam.faces.containsKey(0)) { fam.faces[0] = font; fam.files[0] = f }
                        else -> if (fam.faces.isEmpty() && !heavier) { fam.faces[0] = font; fam.files[0] = f }
                    }
                } catch (_: Exception) {
                    // unreadable/invalid font — skip, don't break resolution
                }
            }
        }
        // Families holding only heavy faces leave the picker list. Their keys stay mapped, but
        // has() reports false for them.
        order.removeAll { it.faces.isEmpty() }
    }

    /** On-disk font file for the exact [fileName] (e.g. "Inter-Bold.ttf"), searching all dirs. */
    fun file(fileName: String): File? = dirs().asSequence()
        .flatMap { it.walkTopDown() }
        .firstOrNull { it.isFile && it.name.equals(fileName, true) }

    /** On-disk file for a family name (matches [key] of EN/KO name) and bold flag, or null. */
    fun fileOf(name: String?, bold: Boolean): File? {
        if (name == null) return null
        val fam = byKey[key(name)] ?: return null
        // A bold request falls back to the regular file, then to any file present.
        return (if (bold) fam.files[1] else null) ?: fam.files[0] ?: fam.files.values.firstOrNull()
    }

    fun has(name: String?): Boolean {
        val k = key(name ?: return false)
        return byKey[k]?.faces?.isNotEmpty() == true
    }

    /** Korean display names of every bundled font (for the font picker), in load order. */
    fun names(): List<String> = order.map { it.ko }

    /** Korean display name for a family name that matches a bundled font (else null). */
    fun koName(name: String): String? = byKey[key(name)]?.ko

    /** English family name for a bundled font matched by any of its names (else null). */
    fun enName(name: String): String? = byKey[key(name)]?.en

    /** A derived bundled font for [name], or null if not in the pack. [style] 0=regular 1=bold 2=italic. */
    fun font(name: String?, style: Int): Font? {
        if (name == null) return null
        val fam = byKey[key(name)] ?: return null
        val boldReq = (style and 1) != 0
        val base = (if (boldReq) fam.faces[1] else null) ?: fam.faces[0]
            ?: fam.faces.values.firstOrNull() ?: return null
        var st = Font.PLAIN
        // With no bold face, bold is requested from the regular face through the style flag.
        if (boldReq && fam.faces[1] == null) st = st or Font.BOLD
        if ((style and 2) != 0) st = st or Font.ITALIC
        // Uses a 1pt size. Callers scale the result with deriveFont(size).
        return if (st == Font.PLAIN) base.deriveFont(1f) else base.deriveFont(st, 1f)
    }
}
