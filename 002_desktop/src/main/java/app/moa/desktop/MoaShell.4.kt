/*
 * Holds the document window's body: a list of open tabs with one active tab, and a status label
 * that most actions write their result into. Each public action first looks up the active view
 * through editor() or slides() and quietly returns when that gives null. It then runs a file
 * chooser or dialog owned by the owner() window and hands the chosen file to the view. Save
 * actions share one pattern: a default name next to the current file or in the user's Documents
 * folder, the extension forced on, and a prompt before replacing an existing file. Document
 * comparison matches paragraphs with an LCS table and shows the result read-only.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.io.File
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.filechooser.FileNameExtensionFilter

// 문서 창 셸 — 여러 문서를 탭으로 열고, 상태 바에 메시지를 보여 줘요.
// 셸이 활성 탭의 뷰에 동작을 적용해요.

class MoaShell(private val owner: () -> java.awt.Window) {
    private val tabs = ArrayList<Tab>()
    /**
     * Null when no tab is open; zoom, focus and the window list then act on nothing.
     */
    private var active: Tab? = null
    private val root = JPanel(BorderLayout())
    private lateinit var topBar: JComponent     // 탭 띠
    private lateinit var bottomBar: JComponent  // 상태 바
    private val status = JLabel("준비됨")       // 상태 바 텍스트 — say/notReadyFeature가 여기로 써요

    /**
     * Setting this touches topBar, so topBar has to be assigned first or Kotlin throws
     * UninitializedPropertyAccessException; revalidate lets the layout reclaim the hidden strip.
     */
    var showTabs: Boolean = true
        set(v) {
            field = v
            topBar.isVisible = v
            root.revalidate()
        }

    /**
     * Same rule as showTabs, for bottomBar.
     */
    var showStatus: Boolean = true
        set(v) {
            field = v
            bottomBar.isVisible = v
            root.revalidate()
        }

    /**
     * Runs only when the active tab is a slide view; a cancelled chooser ends it silently, and a
     * failed insert shows the exception message (empty when there is none) instead of throwing.
     */
    fun insertMedia(video: Boolean) {
        val v = slides() ?: return
        val f = if (video)
            RibbonSpec.pickFile(owner(), "동영상 넣기", "동영상 (MP4·MOV·AVI·WMV·MKV·WEBM)", arrayOf("mp4", "m4v", "mov", "avi", "wmv", "mkv", "webm", "mpg", "mpeg"))
        else
            RibbonSpec.pickFile(owner(), "소리 넣기", "소리 (MP3·WAV·M4A·AAC·WMA·OGG·FLAC)", arrayOf("mp3", "wav", "m4a", "aac", "wma", "ogg", "flac", "aif", "aiff", "au"))
        if (f == null) return
        try {
            v.insertMedia(f)
        } catch (ex: Exception) {
            MDialog.info(
                root,
                if (video) "동영상을 넣지 못했습니다" else "소리를 넣지 못했습니다",
                ex.message ?: ""
            )
        }
    }

    // PDF로 내보내기 — 기본 이름은 문서 파일 옆(없으면 문서 폴더)의 같은 이름 .pdf
    fun exportPdf() {
        val e = editor() ?: return
        val base = e.file?.let { File(it.parentFile, it.nameWithoutExtension + ".pdf") }
            ?: File(File(System.getProperty("user.home"), "Documents"), e.untitled + ".pdf")
        val fc = MoaChooser(base.parentFile).apply {
            dialogTitle = "PDF로 저장"
            fileFilter = FileNameExtensionFilter("PDF 문서 (*.pdf)", "pdf")
            selectedFile = base
        }
        if (fc.showSaveDialog(owner()) != javax.swing.JFileChooser.APPROVE_OPTION) return
        // The extension check ignores case: "report" becomes "report.pdf", while "a.PDF" is kept
        // as it is.
        val f = fc.selectedFile.let { if (it.extension.equals("pdf", true)) it else File(it.parentFile, it.name + ".pdf") }
        // MDialog.ask returns the chosen index; only 1 ("바꾸기") goes on, so cancelling or closing
        // the dialog keeps the old file.
        if (f.exists() && MDialog.ask(root, "파일을 바꿀까요?", "${f.name} 파일이 이미 있습니다.", listOf("취소", "바꾸기"), 1) != 1) return
        try {
            e.exportPdf(f)
            status.text = "${f.name}(으)로 PDF를 만들었습니다"
        } catch (ex: Exception) {
            MDialog.info(root, "PDF를 만들지 못했습니다", ex.message ?: ex.javaClass.simpleName)
        }
    }

    fun say(t: String) { status.text = t }
    fun focusActive() {
        // Tries the editor first; the sheet and slide casts run only when the earlier step gave
        // null.
        editor()?.focus() ?: (active?.view as? SheetView)?.focus()
            ?: (active?.view as? SlideView)?.focus()
    }
    fun notReadyFeature(f: Feature) {
        status.text =
            if (f.excluded) "‘${f.name}’ — ${f.note}"
            else "‘${f.name}’은(는) 다음 업데이트에서 제공됩니다 (HWP-${f.id})"
    }

    fun setZoom(p: Int) { active?.view?.setZoomPercent(p) }

    // 창 목록 메뉴 — 열린 문서(탭)를 클릭으로 전환해요. active/dirty를 메뉴가 읽도록 매번 새로 채움.
    fun windowList(src: javax.swing.JComponent) {
        val m = MPopup()
        m.addHeader("열린 창 목록")
        if (tabs.isEmpty()) m.addItem("없음") {}
        // Rebuilt on every call, so the check mark follows the current active tab and "고침" marks
        // tabs with unsaved changes; clicking an item calls show(t).
        for (t in tabs) m.addItem(t.name, checked = t == active, trailing = if (t.dirty) "고침" else null) { show(t) }
        m.show(src, 0, src.height)
    }

    /**
     * Returns null on cancel or a refused overwrite; otherwise returns the picked file, with ext
     * appended when the name lacks it.
     */
    private fun ask(title: String, desc: String, ext: String, base: File): File? {
        val c = MoaChooser(base.parentFile).apply {
            dialogTitle = title
            fileFilter = javax.swing.filechooser.FileNameExtensionFilter(desc, ext)
            selectedFile = base
        }
        if (c.showSaveDialog(owner()) != javax.swing.JFileChooser.APPROVE_OPTION) return null
        val picked = c.selectedFile
        val f = if (picked.extension.equals(ext, true)) picked else File(picked.parentFile, picked.name + "." + ext)
        if (f.exists() && MDialog.ask(root, "파일을 바꿀까요?", "${f.name} 파일이 이미 있습니다.", listOf("취소", "바꾸기"), 1) != 1) return null
        return f
    }
    /**
     * With file /docs/a.hwp and ext "txt" this gives /docs/a.txt; an unsaved document gets
     * untitled plus the extension under ~/Documents.
     */
    private fun baseFor(e: EditorView, ext: String): File {
        val cur = e.file
        return if (cur != null) File(cur.parentFile, cur.nameWithoutExtension + "." + ext)
        else File(File(System.getProperty("user.home"), "Documents"), e.untitled + "." + ext)
    }

    /** 텍스트(.txt) 불러오기 — txt는 모양 없는 기록이라 한글·워드 형식으로 짓지 않고, 새 문서로
     *  열어서 나중에 '저장'하면 한글·워드 형식으로 바꾸게 해요. UTF-8로 읽지 못하면 MS949로 읽어요. */
    fun openText() {
        val f = RibbonSpec.pickFile(owner(), "텍스트 파일 불러오기", "텍스트 문서 (*.txt)", arrayOf("txt")) ?: return
        // newDecoder() reports malformed bytes by throwing, which sends non-UTF-8 files to MS949;
        // after decoding, a leading BOM is dropped and CRLF becomes LF.
        val txt = f.readBytes().let { b ->
            try { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)).toString() }
            catch (e: Exception) { String(b, java.nio.charset.Charset.forName("MS949")) }
        }.removePrefix("\ufeff").replace("\r\n", "\n")
        // One EPara per line; an empty file still yields one empty paragraph, since split returns
        // a single empty string.
        val blocks = ArrayList(txt.split('\n').map { l -> EPara().apply { insert(0, l, CharFmt.DEFAULT) } })
        val e = EditorView(EDoc(blocks = blocks), null, null)
        e.untitled = f.nameWithoutExtension
        // The tab's File holds only the name, with no folder.
        addTab(Tab(File(e.untitled), e))
        status.text = "${f.name}을(를) 불러왔습니다 · 저장하면 한글·워드 형식으로 바꿉니다"
    }

    fun saveText() {
        val e = editor() ?: return
        val f = ask("텍스트 파일로 저장", "텍스트 문서 (*.txt, UTF-8)", "txt", baseFor(e, "txt")) ?: return
        // Called before doc.blocks are read, so whatever it settles is part of the saved text.
        e.commitComposition()
        // 글자만 저장(모양은 빠짐).
        f.writeText(e.doc.blocks.joinToString("\r\n") { b ->
            when (b) { is EPara -> b.plain(); is ETable -> "[표 ${b.rows.size}×${b.cols}]" }
        }, Charsets.UTF_8)
        status.text = "${f.name}에 글자만 저장했습니다(글자 모양은 빠짐)"
    }

    // 문서 비교 — 지금 문서와 고른 문서를 LCS로 문단 단위로 맞춰, 넣은 문단(초록)·지운 문단(빨강
    // 취소선)을 읽기 전용으로 보여 줘요 — 실제로 합치지는 않아요.
    fun compareDocs() {
        // Builds the key each block is compared by: tables become "[표]" and runs with a nonzero
        // field are left out. A paragraph with no heading marker is indented two spaces per tab,
        // so tabs=2 with text "abc" gives "    abc". Blank keys become one space so the row still
        // shows.
        fun lines(d: EDoc): List<String> = d.blocks.map { b ->
            val p = b as? EPara ?: return@map "[표]"
            val f = p.runs.joinToString("") { if (it.fmt.field == 0) it.text else "" }
            (p.heading.marker.ifEmpty { "  ".repeat(p.tabs) } + f).replace("\ufffc", "[그림]").ifBlank { " " }
        }
        fun esc(t: String): String =
            t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        val e = editor() ?: return
        val f = RibbonSpec.pickFile(owner(), "비교할 문서", "한글·워드 문서", arrayOf("hwp", "hwpx", "docx", "doc", "moah", "moaw")) ?: return
        // A failed load, a result that isn't Loader.Loaded, or a non-editor view all end as null
        // and a "could not open" message.
        val other = try {
            ((Loader.load(f).invoke() as Loader.Loaded).view as? EditorView)?.doc
        } catch (e1: Exception) {
            null
        }
        if (other == null) { MDialog.info(root, "문서 비교", "${f.name}을(를) 열지 못했습니다."); return }
        val a = lines(e.doc); val b = lines(other)
        val n = a.size; val m = b.size
        // Long math keeps n*m from overflowing Int; 4,000,000 table cells is 2,000 paragraphs on
        // each side.
        if (n.toLong() * m > 4_000_000L) { MDialog.info(root, "문서 비교", "문서가 너무 길어 비교할 수 없어요(문단 2,000개 이하)."); return }
        val t = Array(n + 1) { IntArray(m + 1) }
        // t[i][j] is the LCS length of a from i onward and b from j onward, filled from the ends
        // backward so each cell reads cells already done.
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0)
            t[i][j] = if (a[i] == b[j]) t[i + 1][j + 1] + 1 else maxOf(t[i + 1][j], t[i][j + 1])
        val html = StringBuilder("<html><body style='font-family:sans-serif;font-size:11pt'>")
        var i = 0; var j = 0; var same = 0; var del = 0; var ins = 0

        // 이어진 같은 문단 수를 한 줄로 접어 적고 센 수를 비워요
        fun flushSame() {
            if (same > 0) html.append("<div style='color:#9CA3AF'>┄ 같은 문단 ${same}개</div>")
            same = 0
        }

        while (i < n || j < m) {
            when {
                i < n && j < m && a[i] == b[j] -> { same++; i++; j++ }
                // On ties, insertion goes first. With a=[x,y] and b=[y,z]: t[0][1]=0 < t[1][0]=1,
                // so x is deleted, y then matches, and z is inserted after "같은 문단 1개" is flushed.
                j < m && (i == n || t[i][j + 1] >= t[i + 1][j]) -> {
                    flushSame()
                    html.append("<div style='background:#E3F6E8;color:#14602E'>+ ${esc(b[j])}</div>"); ins++; j++
                }
                else -> {
                    flushSame()
                    html.append("<div style='background:#FDE7E7;color:#9C1C1C;text-decoration:line-through'>\u2212 ${esc(a[i])}</div>"); del++; i++
                }
            }
        }
        // Writes out a run of matches that reaches the end of both lists.
        flushSame()
        html.append("</body></html>")
        // caretPosition 0 keeps the view scrolled to the top.
        val pane = javax.swing.JEditorPane("text/html", html.toString()).apply { isEditable = false; caretPosition = 0 }
        val panel = JPanel(BorderLayout(0, 8))
        panel.add(JLabel("지금 문서 → ${f.name}:  넣은 문단 $ins · 지운 문단 $del  (빨강 = 지금 문서에만, 초록 = ${f.name}에만)"), BorderLayout.NORTH)
        panel.add(javax.swing.JScrollPane(pane).apply { preferredSize = Dimension(720, 460) }, BorderLayout.CENTER)
        javax.swing.JOptionPane.showMessageDialog(root, panel, "문서 비교", javax.swing.JOptionPane.PLAIN_MESSAGE)
    }
}
