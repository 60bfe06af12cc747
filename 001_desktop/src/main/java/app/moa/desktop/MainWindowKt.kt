@file:JvmName("MainWindowKt")

package app.moa.desktop

const val APP_NAME = "모아"
const val PRODUCT_NAME = "모아오피스 2027"

/** App version from the license config, "1.0.0" if not set. */
val APP_VERSION: String get() = License.config("appVersion", "1.0.0")
const val HANCOM_NOTICE = "본 제품은 한글과컴퓨터의 ᄒᆞ글 문서 파일(.hwp) 공개 문서를 참고하여 개발하였습니다."
