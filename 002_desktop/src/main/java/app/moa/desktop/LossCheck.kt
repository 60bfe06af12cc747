/*
 * Tells, before a save, what the chosen format cannot keep of a document, in words for the
 * save prompt, and names the sibling copy that the prompt offers to write instead.
 */
package app.moa.desktop

import app.docviewer.api.Block
import java.io.File

/** 저장 형식이 그대로 담지 못하는 것 — 저장 전에 알리고, 원본 옆 사본 이름을 짓는다. */
object LossCheck {
    /** [fmt]로 저장하면 바뀌는 것들. 없으면 빈 목록이다. */
    fun doc(d: EDoc, fmt: SaveFormat): List<String> {
        // Groups that the format cannot keep are split into their parts or turned into one image.
        val groups = d.objects().count { o ->
            (o.block as? Block.Shape)?.let { it.parts != null && !Groups.keeps(fmt, it) } == true }
        return if (groups == 0) emptyList()
        else listOf(I18n.tf("그림묶기 {0}개가 풀리거나 그림 한 장으로 바뀌어요", groups))
    }

    /** [target] 옆의 사본 — "이름 (사본).ext", 이미 있으면 "이름 (사본 2).ext" 처럼 번호를 붙인다. */
    fun copyOf(target: File, ext: String): File {
        val base = target.nameWithoutExtension
        var f = File(target.parentFile, "$base (${tr("사본")}).$ext")
        var n = 2
        while (f.exists()) f = File(target.parentFile, "$base (${tr("사본")} ${n++}).$ext")
        return f
    }
}
