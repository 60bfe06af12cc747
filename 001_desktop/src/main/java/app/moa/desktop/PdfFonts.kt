package app.moa.desktop

import java.io.File

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font

/**
 * PDF에 한글을 넣으려면 유니코드를 담은 폰트를 임베드해야 한다. PDFBox 기본 14서체는 라틴 전용이다.
 * 지정 서체, 나눔고딕, 맑은 고딕, AppleGothic 순으로 찾고, 모두 실패하면 Helvetica로 떨어진다.
 */
object PdfFonts {
    fun load(d: PDDocument, family: String? = null, bold: Boolean = false): PDFont {
        // Without WINDIR this falls back to C:\Windows. Where those files are absent, isFile
        // rejects them and the search moves on.
        val system = System.getenv("WINDIR") ?: "C:\\Windows"
        val fonts = File(system, "Fonts")
        fun sys(name: String) = File(fonts, name)
        // For bold, malgunbd.ttf is tried first, then regular malgun.ttf, so a missing bold file
        // still gives Hangul.
        val malgun = if (bold) listOf(sys("malgunbd.ttf"), sys("malgun.ttf")) else listOf(sys("malgun.ttf"))

        // 호출자가 지정한 서체를 가장 먼저 시도한다. 맑은 고딕은 시스템 폰트 파일을 쓴다.
        val wanted = when {
            family == null -> emptyList()
            family == "맑은 고딕" || family.equals("Malgun Gothic", true) -> malgun
            else -> listOfNotNull(FontPack.fileOf(family, bold))
        }
        // Order sets priority: the first file that exists and loads wins.
        val candidates = wanted + listOfNotNull(
            FontPack.fileOf("NanumGothic", bold),
            FontPack.file("NanumGothic-Regular.ttf"),        // 팩에 없으면 건너뛴다
        ) + malgun + File("/System/Library/Fonts/Supplemental/AppleGothic.ttf")
        for (f in candidates) {
            if (!f.isFile) continue
            // A file that fails to load is skipped in favour of the next candidate.
            try { return PDType0Font.load(d, f) } catch (e: Exception) { /* 다음 후보 */ }
        }
        // Helvetica cannot encode Hangul, so text drawn with it should pass through safe().
        return PDType1Font.HELVETICA   // 한글 서체를 끝내 못 찾은 경우
    }

    /** 이 서체로 인코딩할 수 없는 글자는 ?로 바꿔 적는다. */
    fun safe(font: org.apache.pdfbox.pdmodel.font.PDFont, s: String): String = buildString {
        for (ch in s) append(
            try {
                // encode throws for a character the font cannot map, and that character becomes
                // '?'.
                font.encode(ch.toString())
                ch
            } catch (e: Exception) { '?' }
        )
    }
}
