/*
 * Declares the app's name constants, a notice text and APP_VERSION, which is read from
 * License.config on every access and defaults to 1.0.0.
 */
package app.moa.desktop

const val APP_NAME = "모아"

const val PRODUCT_NAME = "모아오피스 2027"

val APP_VERSION: String
    get() = License.config("appVersion", "1.0.0")

/** Notice crediting the published HWP document format. */
const val HANCOM_NOTICE =
    "본 제품은 한글과컴퓨터의 한/글 문서 파일(.hwp) 공개 문서를 참고하여 개발하였습니다."
