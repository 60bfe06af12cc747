package app.moa.desktop

import java.io.File
import java.util.prefs.Preferences

/** 환경/설정: 자동저장 주기·백업본, 그리고 자동저장 폴더 경로. */
object Settings {
    private val p = Preferences.userRoot().node("moa/settings")

    /** 자동저장 주기(분). 기본 5분. */
    var autosaveMinutes: Int
        get() = p.getInt("autosave", 5)
        set(v) = p.putInt("autosave", v)

    /** 저장 시 백업본을 함께 둘지 여부. */
    var backup: Boolean
        get() = p.getBoolean("backup", false)
        set(v) = p.putBoolean("backup", v)

    /** 자동저장 파일을 두는 폴더(%APPDATA%, 없으면 사용자 홈 아래 Moa/autosave). 없으면 만든다. */
    val autosaveDir: File
        get() {
            // APPDATA is used when set. Otherwise the user's home folder is the base.
            val base = System.getenv("APPDATA") ?: System.getProperty("user.home")
            // The folder is created on every read. An existing folder is left as it is.
            return File(base, "Moa/autosave").apply { mkdirs() }
        }
}
