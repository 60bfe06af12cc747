/*
 * Finds bundled TrueType/OpenType files in a few candidate folders, registers each with the local
 * graphics environment, and groups them into families reachable by both their Korean and English
 * names. load() must run first: it fills byKey and order, and every lookup (has, font, fileOf,
 * names, koName, enName) only reads those maps, so each returns null or false until then. Each
 * family keeps at most a plain and a bold face, and font() builds the requested style from them at
 * size 1.
 */
package app.moa.desktop

import java.awt.Font
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.Locale

// 번들 폰트팩 — 이름으로 글꼴을 고른다.
object FontPack {
    /** 한 폰트패밀리 — 한글이름과 영문이름으로 함께 찾는다. */
    private class Fam(val ko: String, val en: String) {
        /**
         * Holds at most the PLAIN and BOLD keys; files mirrors faces so fileOf returns the source
         * file of the same face.
         */
        val faces = HashMap<Int, Font>()      // Font.PLAIN / Font.BOLD
        val files = HashMap<Int, File>()
        var fallback = false                  // PLAIN holds a stand-in face, not a regular one
    }
    /**
     * One Fam is stored under both its normalized English and Korean keys, so either name finds
     * it.
     */
    private val byKey = HashMap<String, Fam>()
    private val order = ArrayList<Fam>()
    /**
     * Set before scanning, so any later call returns at once, even if the first scan hit bad
     * files.
     */
    @Volatile private var loaded = false

    // 패밀리 이름 끝의 굵기 단어를 떼어 내 같은 족을 한 항목으로 묶는다.
    private val weightWord = Regex(
        "\\s+(Thin|ExtraLight|Extra Light|UltraLight|Light|Regular|Book|Medium|SemiBold|Semi Bold|" +
        "DemiBold|Bold|ExtraBold|Extra Bold|Heavy|Black)$", RegexOption.IGNORE_CASE)
    /**
     * For example "Noto Sans KR Bold" becomes "Noto Sans KR".
     */
    private fun clean(n: String) = weightWord.replace(n, "").trim()
    // 한글명과 영문명이 같은 패밀리를 찾도록 소문자화하고 공백·하이픈을 뺀 키로 정규화한다.
    private fun key(n: String) = n.lowercase().replace(" ", "").replace("-", "")

    private fun dirs(): List<File> {
        val out = ArrayList<File>()
        System.getProperty("jpackage.app-path")?.let {       // 설치판: 실행 파일이 있는 폴더 기준
            val root = File(it).absoluteFile.parentFile ?: return@let
            out += File(root, "fonts"); out += File(root, "app/fonts")
            root.parentFile?.let { c -> out += File(c, "app/fonts") }
        }
        val ud = File(System.getProperty("user.dir"))        // 개발판: 작업 폴더 기준
        out += File(ud, "fonts"); out += File(ud, "desktop/fonts")
        out += File(ud.parentFile ?: ud, "fonts")
        // Only folders that exist are kept, and candidates that resolve to the same absolute path
        // appear once.
        return out.filter { it.isDirectory }.distinctBy { it.absolutePath }
    }

    fun load() {
        if (loaded) return
        loaded = true
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        for (d in dirs())
            // Files are visited in name order within each folder, so whichever file first claims a
            // style keeps it, except that a stand-in PLAIN face gives way to a regular one.
            for (f in d.walkTopDown()
                .filter { it.isFile && (it.extension.equals("ttf", true) || it.extension.equals("otf", true)) }
                .sortedBy { it.name }) {
                try {
                    val font = Font.createFont(Font.TRUETYPE_FONT, f)
                    ge.registerFont(font)
                    // 굵기는 영문 글꼴 이름(과 파일 이름)으로 판단한다.
                    val ps = font.getFontName(Locale.ENGLISH)
                    val bold = ps.contains(Regex("(?i)(^|[-\\s])bold$")) || f.nameWithoutExtension.endsWith("-Bold", true)
                    val heavier = ps.contains(Regex("(?i)(extra|ultra|semi|demi)\\s*bold|black|heavy"))
                    val lighter = ps.contains(Regex("(?i)thin|light"))
                    val en = clean(font.getFamily(Locale.ENGLISH))
                    val k = clean(font.getFamily(Locale.KOREAN))   // getFamily()는 호스트 로캘 — 영문이면 영문명만 나와
                    val ko = if (k.isBlank()) en else k
                    // The first face seen creates the family and registers its English and Korean
                    // keys, so later faces match it by English name.
                    val fam = byKey[key(en)] ?: Fam(ko, en).also {
                        order += it; byKey[key(en)] = it; byKey[key(ko)] = it
                    }
                    // Worked cases: a face named "X ExtraBold" has heavier true, so style is -1
                    // and it is never kept, not even as a fallback; "X Light" also gets -1 but
                    // becomes PLAIN if the family has no face yet.
                    val style = when {
                        bold && !heavier -> Font.BOLD
                        !heavier && !lighter -> Font.PLAIN
                        else -> -1                    // 그 밖의 굵기 — 정식 굵기로는 안 쓴다
                    }
                    if (style >= 0 && (style !in fam.faces || (style == Font.PLAIN && fam.fallback))) {
                        fam.faces[style] = font; fam.files[style] = f
                        if (style == Font.PLAIN) fam.fallback = ps.contains(Regex("(?i)italic|oblique|medium"))
                    }
                    else if (style < 0 && fam.faces.isEmpty() && !heavier) {   // 그 족에 정식 굵기가 없으면 이걸로라도
                        fam.faces[Font.PLAIN] = font; fam.files[Font.PLAIN] = f; fam.fallback = true
                    }
                } catch (e: Exception) {
                }
            }
        // 쓸 굵기가 하나도 없는 족은 목록에서 뺀다.
        order.removeAll { it.faces.isEmpty() }
    }

    // 파일 이름(대소문자 무시)으로 번들 폴더 안의 글꼴 파일을 찾는다.
    fun file(fileName: String): File? =
        dirs().asSequence().flatMap { it.walkTopDown() }
            .firstOrNull { it.isFile && it.name.equals(fileName, true) }

    // 글꼴 이름의 원본 파일 — 굵게를 원하면 Bold 파일부터, 없으면 레귤러, 그다음 아무 파일.
    fun fileOf(name: String?, bold: Boolean): File? {
        if (name == null) return null
        val fam = byKey[key(name)] ?: return null
        return (if (bold) fam.files[Font.BOLD] else null) ?: fam.files[Font.PLAIN] ?: fam.files.values.firstOrNull()
    }

    /**
     * Families dropped by load() stay in byKey, so this also checks that faces is not empty.
     */
    fun has(name: String?) = name != null && byKey[key(name)]?.faces?.isNotEmpty() == true
    fun names(): List<String> = order.map { it.ko }                    // 한글이름, 등록 순서
    fun koName(name: String): String? = byKey[key(name)]?.ko
    /** 이름에 해당하는 패밀리의 영문 이름. */
    fun enName(name: String): String? = byKey[key(name)]?.en

    fun font(name: String?, style: Int): Font? {
        if (name == null) return null
        val fam = byKey[key(name)] ?: return null
        // Kotlin's infix and binds tighter than !=, so this tests the bold bit.
        val wantBold = style and Font.BOLD != 0
        val base = (if (wantBold) fam.faces[Font.BOLD] else null)
            ?: fam.faces[Font.PLAIN] ?: fam.faces.values.firstOrNull() ?: return null
        var st = Font.PLAIN
        // 굵은 글씨인데 이 족에 진짜 Bold 면이 없으면 합성 굵게를 건다.
        if (wantBold && fam.faces[Font.BOLD] == null) st = st or Font.BOLD
        if (style and Font.ITALIC != 0) st = st or Font.ITALIC
        // The result has size 1, so callers must derive the real size. With BOLD|ITALIC and only a
        // plain face, st becomes BOLD|ITALIC, which is synthetic bold; with a real bold face, st
        // is ITALIC only.
        return if (st == Font.PLAIN) base.deriveFont(1f) else base.deriveFont(st, 1f)
    }
}
