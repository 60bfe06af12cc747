/*
 * Turns footnote and endnote blocks into plain text and wraps that text into lines that fit a
 * given width. The text is measured in a fixed 9-point font with an antialiased,
 * fractional-metrics render context.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import java.awt.Font
import java.awt.font.FontRenderContext

// 각주/미주 본문 유틸.
object FootNotes {
    const val SIZE = 9f          // 글씨
    const val LINE = 13f         // 줄높이
    const val GAP = 10f          // 본문과 각주영역 사이

    private val frc = FontRenderContext(null, true, true)

    fun font(): Font = FontResolver.font(CharStyle(SIZE, fontFamily = "함초롬바탕"))

    /** 각주/미주 본문을 한 문자열로 — 블록들을 줄바꿈으로 이어 붙인다(단락이 아닌 블록은 빈 줄). */
    fun text(blocks: List<Block>): String = blocks.joinToString("\n") { b ->
        if (b is Block.Paragraph) b.inlines.joinToString("") { i ->
            when (i) {
                is Inline.Text -> i.text
                is Inline.Tab -> "\t"
                is Inline.LineBreak -> "\n"
                else -> ""
            }
        } else ""
    }.trim()

    /** 본문을 폭에 맞춰 줄나눔한 줄 목록. */
    fun wrap(mark: String, body: String, width: Float): List<String> {
        val f = font()
        fun w(x: String) = f.getStringBounds(x, frc).width.toFloat()
        val out = ArrayList<String>()
        val lead = w("$mark) ")
        // An empty body becomes one space, so at least one line comes back; each '\n' starts a new
        // paragraph.
        for ((pi, para) in (if (body.isEmpty()) " " else body).split('\n').withIndex()) {
            var cur = ""
            // Both branches give the same value, so every line, not only the first, leaves room
            // for the "mark) " prefix.
            val avail = { if (out.isEmpty() && pi == 0) width - lead else width - lead }
            for (ch in para) {
                // Breaks are greedy, per character. A character wider than the whole line still
                // goes in when cur is empty, and trimStart drops a space that lands at the start
                // of a new line.
                if (w(cur + ch) > avail() && cur.isNotEmpty()) { out += cur; cur = ch.toString().trimStart() }
                else cur += ch
            }
            out += cur
        }
        return out
    }
}
