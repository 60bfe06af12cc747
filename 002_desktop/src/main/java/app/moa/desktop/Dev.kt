/*
 * Reads JVM system properties once, on first use, to set dev mode.
 */
package app.moa.desktop

/** 개발 모드 판별 — jpackage 로 설치된 앱이 아니면 on, `-Dmoa.dev=1` 로 설치본에서도 on. */
object Dev {
    val on: Boolean = System.getProperty("jpackage.app-path") == null ||
        System.getProperty("moa.dev") == "1"
}
