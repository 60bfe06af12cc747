/*
 * Implements the shell's document commands: mail merge from a spreadsheet, saving a selection or
 * each page as PNG, a modal print preview, presentation launch and periodic autosave. Each command
 * starts from the current editor and stops quietly when there is none. Mail merge and autosave
 * call commitComposition first, so text still being composed is part of what they read. Results go
 * into a new tab or a file, and a short message is written to the status label. The open tabs, the
 * active tab and the root panel are shared by all commands; root is the parent of their message
 * dialogs.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.io.File
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import kotlin.jvm.internal.Ref

// This file is part of MoaShell, a long class split over several files.
// It covers the mail-merge commands, saving a selection or an image,
// print preview, presentation, and the autosave timer. The members below
// belong to the other files and are used here:
//   fun addTab(tab: Tab)
//   private fun askTarget(e: EditorView): Pair<File, SaveFormat>?
//   private fun ask(title: String, desc: String, ext: String, base: File): File?
//   private fun baseFor(e: EditorView, ext: String): File
//   fun editor(): EditorView?
//   private fun printPreviewUpd(lbl: JLabel, page: Ref.IntRef, e: EditorView, img1: PreviewImage)
//   class PreviewImage(e: EditorView, page: Ref.IntRef)
//   class Tab
class MoaShell(private val owner: () -> Window) {

    /**
     * Every open tab; autosave walks this list and skips tabs that have no editor.
     */
    private val tabs = ArrayList<Tab>()
    internal val status = JLabel()
    /**
     * The tab in front; printPreview checks it first and hands off to its sheet when it has one.
     */
    private var active: Tab? = null
    private val root = JPanel(BorderLayout())

    // ── File: 메일 머지 · 선택/이미지 저장 · 자동 저장 ─────────────────────────
    fun mailMerge() {
        val e = editor() ?: return
        e.commitComposition()
        val f = RibbonSpec.pickFile(owner(), "메일 머지 자료(첫 행 = 필드 이름)",
            "표 파일", arrayOf("xlsx", "xls", "csv", "moax")) ?: return
        // Any load failure, a non-sheet view or a file with no sheets all end as null, so the
        // single message below covers every case.
        val sheet = try { (Loader.load(f)().view as? SheetView)?.sheets?.firstOrNull() } catch (ex: Exception) { null }
        if (sheet == null) { MDialog.info(root, "메일 머지", "${f.name}을(를) 열지 못했습니다."); return }
        // Row 0 holds the field names; column c of any later row is stored under the trimmed name
        // in cell (0, c).
        val cols = (0 until sheet.usedCols()).map { sheet.displayText(0, it).trim() }
        // Data rows start at 1, and a row counts only if at least one named column has non-blank
        // text, so empty lines inside the range are skipped.
        val rows = (1 until sheet.usedRows()).filter { r -> cols.indices.any { c -> sheet.displayText(r, c).isNotBlank() } }
        // 문서 필드 정리: {{이름}}
        val fields = Regex("\\{\\{([^}]+)\\}\\}").findAll(e.doc.allText()).map { it.groupValues[1].trim() }.toSet()
        if (fields.isEmpty()) {
            MDialog.info(root, "메일 머지", "문서에 {{필드 이름}} 자리가 없어요. 메일 머지 필드 넣기로 먼저 넣어 주세요.\n자료의 필드: ${cols.filter { it.isNotEmpty() }.joinToString(", ")}"); return
        }
        val missing = fields.filter { it !in cols }
        if (rows.isEmpty()) { MDialog.info(root, "메일 머지", "자료에 행이 없어요."); return }
        val merged = ArrayList<EBlock>()
        // Builds one copy of the document for each data row and joins the copies; index k marks
        // the first copy.
        rows.forEachIndexed { k, r ->
            val values = cols.mapIndexed { c, name -> name to sheet.displayText(r, c) }.toMap()
            val part = e.doc.blocks.map { b ->
                if (b !is EPara) b else {
                    val np = b.copy()
                    // {{이름}} 을 값으로 바꾼다(서식은 자리의 글자를 따른다)
                    var m = Regex("\\{\\{([^}]+)\\}\\}").find(np.text)
                    while (m != null) {
                        // A name with no column, or a column with no cell text, becomes an empty
                        // string, so the placeholder is removed.
                        val v = values[m.groupValues[1].trim()] ?: ""
                        val at = m.range.first
                        val fm = if (at in np.fmts.indices) np.fmts[at] else np.endFmt
                        np.delete(at, m.range.last + 1); np.insert(at, v, fm)
                        // Searching resumes just after the inserted value, so a value that
                        // contains braces is never expanded again. For "Hi {{이름}}!" with 이름 = Kim,
                        // the match spans 3..10, Kim goes in at 3, and the next search starts at
                        // 6.
                        m = Regex("\\{\\{([^}]+)\\}\\}").find(np.text, at + v.length)
                    }
                    np
                }
            }
            // From the second record on, the first paragraph gets a page break before it, unless
            // its sec is set, so each record begins on its own page.
            if (k > 0) (part.firstOrNull() as? EPara)?.let { if (it.sec == null) it.pfmt = it.pfmt.copy(breakBefore = true) }
            merged.addAll(part)
        }
        // The merged document keeps the source page setup and uses the same images object as the
        // source.
        val nd = EDoc(e.doc.page, ArrayList(merged)); nd.images = e.doc.images
        val v = EditorView(nd, null, null)
        v.untitled = (e.file?.nameWithoutExtension ?: e.untitled) + "_메일머지"
        addTab(Tab(File(v.untitled), v))
        status.text = "메일 머지: ${rows.size}건을 만들었습니다" +
                (if (missing.isNotEmpty()) " · 자료에 없는 필드: ${missing.joinToString(", ")}" else "")
    }

    fun mailMergeField() {
        val e = editor() ?: return
        val name = JOptionPane.showInputDialog(root, "필드 이름(자료 첫 행의 이름과 같게)", "이름") ?: return
        if (name.isBlank()) return
        // Writes the name trimmed inside double braces, the form that mailMerge searches for.
        e.typeText("{{" + name.trim() + "}}")
    }

    /** 선택한 부분만 새 파일로 저장한다. */
    fun saveBlock() {
        val e = editor() ?: return
        val part = e.selectionDoc() ?: run {
            MDialog.info(root, "블록 저장하기", "먼저 저장할 부분을 고르세요."); return
        }
        // This view exists only so askTarget can suggest a name; the selected part itself is what
        // gets saved.
        val helper = EditorView(part, null, null)
        helper.untitled = (e.file?.nameWithoutExtension ?: e.untitled) + "_블록"
        val (target, fmt) = askTarget(helper) ?: return
        try {
            Savers.save(part, target, fmt)
            status.text = "고른 부분을 ${target.name}에 저장했습니다"
        } catch (ex: Exception) { MDialog.info(root, "저장하지 못했습니다", ex.message ?: "") }
    }

    /** 문서의 쪽을 PNG 그림으로 저장한다. */
    fun saveAsImage() {
        val e = editor() ?: return
        val f = ask("그림으로 저장하기", "PNG 그림 (*.png)", "png", baseFor(e, "png")) ?: return
        val n = e.pageCount
        for (i in 0 until n) {
            // With one page the chosen file is written as is. With more pages the chosen name is
            // not written; for report.png and 3 pages the files are report_1.png, report_2.png and
            // report_3.png in the same folder.
            val out = if (n == 1) f else File(f.parentFile, "${f.nameWithoutExtension}_${i + 1}.png")
            javax.imageio.ImageIO.write(e.pageImage(i), "png", out)
        }
        status.text = if (n == 1) "${f.name}(으)로 저장했습니다"
                      else "${n}쪽을 ${f.nameWithoutExtension}_1.png … 로 저장했습니다"
    }

    /** 인쇄 미리 보기 — 현재 쪽을 크게 보여 주고 쪽을 넘기면서 확인한다. */
    fun printPreview() {
        (active?.sheet)?.let { it.printPreview(); return }   // 시트 자리는 표 인쇄를 미리 본다
        val e = editor() ?: return
        val d = JDialog(owner(), "미리 보기", Dialog.ModalityType.APPLICATION_MODAL)
        // Holds the zero-based page index that the buttons, the keys and PreviewImage all read and
        // change, starting at the editor's current page.
        val page = Ref.IntRef().apply { element = e.currentPage - 1 }
        val img = PreviewImage(e, page).apply { preferredSize = Dimension(720, 860) }
        val lbl = label("", 13f)
        val bar = JPanel(FlowLayout(FlowLayout.CENTER, 8, 8)).apply {
            background = Moa.panel
            add(MButton("이전 쪽", null, BtnStyle.SECONDARY) { if (page.element > 0) { page.element--; printPreviewUpd(lbl, page, e, img) } })
            add(lbl)
            // Buttons and keys keep the index within 0..pageCount-1 and redraw only when it
            // actually moves.
            add(MButton("다음 쪽", null, BtnStyle.SECONDARY) { if (page.element < e.pageCount - 1) { page.element++; printPreviewUpd(lbl, page, e, img) } })
            // The dialog closes before printing starts, so the print step runs with the modal
            // preview gone.
            add(MButton("인쇄", null, BtnStyle.PRIMARY) { d.dispose(); e.print() })
            add(MButton("닫기", null, BtnStyle.GHOST) { d.dispose() })
        }
        d.rootPane.registerKeyboardAction({ d.dispose() }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.rootPane.registerKeyboardAction({ if (page.element < e.pageCount - 1) { page.element++; printPreviewUpd(lbl, page, e, img) } }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.rootPane.registerKeyboardAction({ if (page.element > 0) { page.element--; printPreviewUpd(lbl, page, e, img) } }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.contentPane = javax.swing.JPanel(java.awt.BorderLayout()).apply { add(img, java.awt.BorderLayout.CENTER); add(bar, java.awt.BorderLayout.SOUTH) }
        // The first update fills the label and image before pack sizes the dialog; because the
        // dialog is modal, setting it visible blocks until it closes.
        printPreviewUpd(lbl, page, e, img); d.pack(); d.setLocationRelativeTo(owner()); d.isVisible = true
    }

    // ── 쪽 탭: 프레젠테이션 ────────────────────────────────────────────────────
    fun presentation() {
        val e = editor() ?: return
        e.commitComposition()
        Presenter.run(e, owner())
    }

    fun presentationSetup() {
        val e = editor() ?: return
        Dialogs.presentSettings(e) { presentation() }
    }

    /**
     * Counts autosave ticks and is never reset. With 5 minutes set, saving happens on ticks 5, 10,
     * 15 and so on; a setting of 0 or less turns autosave off.
     */
    private var ticks = 0
    private fun autosaveTick() {
        val min = Settings.autosaveMinutes
        if (min <= 0) return
        ticks++
        if (ticks % min != 0) return
        for (t in tabs) {
            val e = t.editor ?: continue           // 표 파일은 자동저장 대상이 아니다
            if (!e.dirty) continue
            try {
                e.commitComposition()
                val stamp = (e.file?.nameWithoutExtension ?: e.untitled) + "_자동저장"
                // Each dirty document is written as HWPX into the autosave folder with its
                // document password, under its file name or untitled name plus a suffix, so each
                // save replaces the previous one for that name.
                Savers.save(e.doc, File(Settings.autosaveDir, "$stamp.hwpx"), SaveFormat.HWPX, e.documentPassword)
            } catch (ex: Exception) {
                // 자동 저장에 실패해도 조용히 넘어간다
            }
        }
    }
}
