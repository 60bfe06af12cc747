package app.moa.desktop

import app.docviewer.api.Block
import java.awt.Desktop
import java.awt.Point
import java.io.File
import java.net.URI

class EditorView : DocView {

    // ── 데이터 ──
    private lateinit var doc: EDoc
    private lateinit var lay: DocLayout
    private lateinit var caret: Pos
    private lateinit var anchor: Pos
    private var typingFmt: CharFmt? = null          // 캐럿 위치에 대기 중인 서식
    private val painter = DocPainter()
    var onMessage: ((String) -> Unit)? = null

    override fun fullText(): String {
        val sb = StringBuilder()
        for (b in doc.blocks) when (b) {
            is EPara -> sb.append(b.text).append('\n')
            is EObject -> (b.block as? Block.Table)?.let { t -> appendBlocks(sb, listOf(t)) }
        }
        val metas = listOf(doc.meta0) + doc.blocks.mapNotNull { it.sec }
        for (m in metas) {
            appendBlocks(sb, m.header); appendBlocks(sb, m.footer)
            m.headerEven?.let { appendBlocks(sb, it) }; m.footerEven?.let { appendBlocks(sb, it) }
            m.headerFirst?.let { appendBlocks(sb, it) }; m.footerFirst?.let { appendBlocks(sb, it) }
        }
        return sb.toString()
    }

    // ── 문서 통계 ──
    fun stats(): Map<String, String> {
        val text = countText()
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return linkedMapOf<String, String>().apply {
            put("쪽", lay.pages.size.toString())
            put("문단", doc.blocks.count { it is EPara }.toString())
            put("낱말(어절)", "%,d".format(words))
            put("글자(공백 포함)", "%,d".format(text.replace("\n", "").length))
            put("글자(공백 빼고)", "%,d".format(text.count { !it.isWhitespace() }))
            put("표·그림", doc.objects().size.toString())
        }
    }

    // ── PDF 내보내기 ──
    fun exportPdf(target: File) {
        commitComposition()
        SearchablePdf.write(target, doc, lay.pages, painter)
    }

    // ── 하이퍼링크 편집 ──
    fun linkNow(): String? {
        val p = doc.para(caretBlock())
        val o = if (hasSel) sel().first.offset else caret.offset
        val f = p.fmts.getOrNull(o)?.link ?: p.fmts.getOrNull(o - 1)?.link
        return f
    }

    /** 선택 범위(없으면 링크 전체)에 URL을 붙이거나 지운다. 새 링크는 표시 문자열을 삽입. */
    fun setLink(url: String?, text: String? = null) {
        if (!editable()) return
        commitComposition()
        if (hasSel) applyChar { it.copy(link = url) }
        else if (url == null) {
            val b = caretBlock(); val p = doc.para(b); val cur = linkNow() ?: return
            var s = caret.offset; var e = caret.offset
            while (s > 0 && p.fmts[s - 1].link == cur) s--
            while (e < p.length && p.fmts[e].link == cur) e++
            checkpoint()
            for (i in s until e) p.fmts[i] = p.fmts[i].copy(link = null)
            p.version++; changed()
        } else {
            val shown = text?.takeIf { it.isNotEmpty() } ?: url.removePrefix("mailto:").removePrefix("#")
            checkpoint()
            val base = currentFmt().let { if (it.special) afterNoteFmt() else it }
            insertPlain(shown, base.copy(link = url))
            typingFmt = base.copy(link = null)
            changed()
        }
    }

    /** 하이퍼링크를 연다 — 내부 책갈피(#이름)는 그 위치로 이동, 로컬 파일은 등록된 확장자면
     *  openFileHook으로, 그 밖은 기본 앱으로, 웹은 브라우저로, 메일은 메일 앱으로. */
    fun openLink(u: String) {
        if (u.startsWith("#")) { gotoBookmark(u.removePrefix("#")); return }
        val file = when {
            u.startsWith("file:") -> try { File(URI(u)) } catch (e: Exception) { File(u.removePrefix("file:")) }
            Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(u) || u.startsWith("/") -> File(u)
            else -> null
        }
        if (file != null) {
            if (!file.exists()) { onMessage?.invoke("문서를 찾을 수 없어요: ${file.absolutePath}"); return }
            val open = openFileHook
            if (open != null && file.extension.lowercase() in
                setOf("hwp", "hwpx", "docx", "doc", "moah", "moaw", "xlsx", "xls", "pptx", "pdf", "txt"))
                { open(file); return }
            try { Desktop.getDesktop().open(file) } catch (_: Exception) { onMessage?.invoke("문서를 열지 못했어요") }
            return
        }
        if (!u.startsWith("http://") && !u.startsWith("https://") && !u.startsWith("mailto:")) { onMessage?.invoke("열 수 없는 주소예요: $u"); return }
        try {
            if (u.startsWith("mailto:")) Desktop.getDesktop().mail(URI(u)) else Desktop.getDesktop().browse(URI(u))
        } catch (_: Exception) { onMessage?.invoke("링크를 열지 못했어요") }
    }

    /** 클릭 좌표의 글자가 링크(하이퍼링크)면 그 주소, 아니면 null. */
    private fun linkAt(pt: Point): String? {
        val p = hit(pt)
        val para = (doc.blocks.getOrNull(p.block) as? EPara) ?: return null
        para.fmts.getOrNull(p.offset)?.link?.let { return it }
        val prev = para.fmts.getOrNull(p.offset - 1)?.link ?: return null
        return if (p.offset == para.length || para.fmts.getOrNull(p.offset)?.link == prev) prev else null
    }

    // ── 책갈피 ──
    /** (이름, 위치) 목록 — 본문을 순서대로 훑어 책갈피 글자를 찾는다. */
    fun bookmarks(): List<Pair<String, Pos>> {
        val out = mutableListOf<Pair<String, Pos>>()
        for ((bi, b) in doc.blocks.withIndex()) {
            val p = b as? EPara ?: continue
            p.fmts.forEachIndexed { i, c -> c.bookmark?.let { out.add(it to Pos(bi, i)) } }
        }
        return out
    }

    /** 캐럿(선택이 있으면 선택 시작) 자리에 책갈피 글자를 넣는다. */
    fun addBookmark(name: String): Boolean {
        if (!editable() || name.isBlank() || bookmarks().any { it.first == name }) return false
        commitComposition(); checkpoint()
        val base = currentFmt().let { if (it.special) afterNoteFmt() else it }
        val s = if (hasSel) sel().first else caret
        caret = s; anchor = s
        doc.para(s.block).insert(s.offset, "\u200B", base.copy(link = null, bookmark = name))
        caret = Pos(s.block, s.offset + 1); anchor = caret
        changed(); return true
    }

    /** 책갈피가 있는 데로 캐럿을 옮긴다. */
    fun gotoBookmark(name: String) {
        val p = bookmarks().firstOrNull { it.first == name }?.second
        if (p == null) { onMessage?.invoke("책갈피 ‘$name’이 없어요"); return }
        commitComposition()
        caret = Pos(p.block, p.offset + 1); anchor = caret   // 책갈피 글자 바로 뒤로
        afterMove(false); focus()
    }

    companion object {
        var openFileHook: ((File) -> Unit)? = null
    }
}
