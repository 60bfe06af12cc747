/*
 * Keeps user-issued keys as id-to-key pairs in a per-user Preferences node.
 */
package app.moa.desktop

import java.util.prefs.Preferences

/** 사용자 발급 키(id→key) 저장소. */
object UserKeys {
    private val p get() = Preferences.userRoot().node("moa/keys")
    fun all(): Map<String, String> =
        p.keys().associateWith { p.get(it, "") }.filterValues { it.isNotBlank() }

    /** key가 비면 제거, 아니면 저장. 같은 key를 다른 id가 이미 쓰면 그 옛 id는 제거. */
    fun set(id: String, ks: String?) {
        if (ks.isNullOrBlank()) p.remove(id)
        else {
            // Every other id holding the same key is removed first, so one key maps to at most one
            // id.
            all().filter { it.value == ks }.keys.forEach { p.remove(it) }
            p.put(id, ks)
        }
    }
}
