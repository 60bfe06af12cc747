/*
 * Keeps user settings in the Java Preferences user node moa/settings. Each property reads its key
 * with a default and writes changes straight through. autosaveDir is worked out again on every
 * access.
 */
package app.moa.desktop

import java.io.File
import java.util.prefs.Preferences

/** 사용자 환경설정 — java.util.prefs 사용자 노드에 영속 저장된다. */
object Settings {
    /**
     * Missing keys fall back to 5 minutes, false and false.
     */
    private val prefs: Preferences = Preferences.userRoot().node("moa/settings")

    /** 자동 저장 주기(분). */
    var autosaveMinutes: Int
        get() = prefs.getInt("autosave", 5)
        set(v) { prefs.putInt("autosave", v) }

    /** Word식 탭 리본 사용 여부. */
    var wordRibbon: Boolean
        get() = prefs.getBoolean("wordRibbon", false)
        set(v) { prefs.putBoolean("wordRibbon", v) }

    /** 저장 시 백업 사용 여부. */
    var backup: Boolean
        get() = prefs.getBoolean("backup", false)
        set(v) { prefs.putBoolean("backup", v) }

    /** 자동 저장 파일을 두는 디렉토리 — 없으면 만든다. */
    val autosaveDir: File
        get() {
            // APPDATA is used when set, otherwise the user's home directory. mkdirs runs on every
            // read and leaves an existing directory as it is.
            val base = System.getenv("APPDATA") ?: System.getProperty("user.home")
            return File(base, "Moa/autosave").apply { mkdirs() }
        }
}
