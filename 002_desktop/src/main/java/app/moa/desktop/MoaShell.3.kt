/*
 * Hosts the document tabs of a desktop office window: each tab's view sits as a card in a
 * card-layout centre panel. The status bar, zoom control, phone-share bar, window icon and ribbon
 * are kept in step with whichever tab is active. show() is the single switch point: it records the
 * active tab and product, then calls refreshTabs and refreshRibbon in that order. refreshRibbon
 * rebuilds the ribbon only when its computed kind string changes, which is why toggleRibbonStyle
 * clears ribbonKind first. Save targets come from askTarget, which uses a native FileDialog on
 * macOS and a JFileChooser elsewhere, with withExt settling the final extension.
 */
package app.moa.desktop

import java.awt.CardLayout
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileFilter
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * owner is called each time a dialog parent or the frame to maximise is needed, rather than being
 * captured once.
 */
class MoaShell(private val owner: () -> Window) {

    private val tabs = ArrayList<Tab>()
    private val cards = CardLayout()
    /** 카드 전환 대상 패널. */
    private val center = JPanel(cards)
    internal val status = JLabel(" ")
    private val zoom: ZoomControl
    /**
     * Null means the start screen is showing; sheet(), slides(), hasDocument and refreshRibbon all
     * read this.
     */
    private var active: Tab? = null
    /**
     * This only matters with no tab open, because show() always keeps the share bar visible while
     * a tab is active.
     */
    private var phoneOpen = false   // 폰 공유 바 토글 상태
    private val root: JPanel
    private val spec: RibbonSpec
    private val ribbon: Ribbon
    private val cloud: CloudPanel
    private lateinit var topBar: JComponent
    private lateinit var bottomBar: JComponent
    private var onExit: () -> Unit
    private val isMac: Boolean

    private fun macSave(title: String, dir: File, name: String, ext: String): File? {
        // macOS 표준 저장 대화상자(FileDialog)로 파일을 고른다.
        val fd = FileDialog(SwingUtilities.getWindowAncestor(root) as? Frame, title, FileDialog.SAVE)
        fd.directory = safeDir(dir).path
        fd.file = "$name.$ext"
        fd.isVisible = true
        // FileDialog leaves file null when the user cancels, so null here means "no target".
        val f = fd.file ?: return null
        val out = File(fd.directory, f)
        // An unwritable or missing parent folder is reported and then treated like a cancel, so
        // the caller gets null either way.
        if (out.parentFile?.canWrite() != true) {
            MDialog.info(root, "저장할 수 없는 폴더예요",
                "${out.parentFile?.path ?: ""} 에는 쓸 수 없어요. " +
                    "문서·바탕 화면 같은 폴더를 골라 주세요.")
            return null
        }
        return out
    }

    private fun askTarget(e: EditorView): Pair<File, SaveFormat>? {
        // Password-protected documents are offered only HWPX, so both the filter list and the
        // macOS default format shrink to that one entry.
        val formats = if (e.documentPassword != null) listOf(SaveFormat.HWPX)
        else SaveFormat.entries
        val filters = formats.map {
            FileNameExtensionFilter(tr(it.label), it.ext)
        }
        // An untitled document starts in the folder of the most recent file, or else ~/Documents,
        // under its untitled name.
        val base = e.file
            ?: File(Recent.list().firstOrNull()?.parentFile
                ?: File(System.getProperty("user.home"), "Documents"), e.untitled)

        // macOS 에서는 네이티브 저장 대화상자를 쓴다.
        if (isMac) {
            val cur = if (e.documentPassword != null) SaveFormat.HWPX
            else SaveFormat.of(base) ?: e.preferFormat ?: SaveFormat.MOAH
            val picked = macSave("다른 이름으로 저장", base.parentFile,
                base.nameWithoutExtension, cur.ext) ?: return null
            val f0 = picked
            // A typed name without a recognised save extension gets the current one, so "report"
            // becomes "report.moah" when cur is MOAH; a recognised extension the user typed
            // decides the format instead.
            val f = if (SaveFormat.of(f0) != null) f0
            else File(f0.parentFile, "${f0.name}.${cur.ext}")
            return f to (SaveFormat.of(f) ?: cur)
        }

        val fc = object : MoaChooser(base.parentFile) {
            /** 자동으로 덧붙는 확장자까지 미리 보고 덮어쓰기를 묻는다. */
            override fun approveSelection() {
                fixSelection()
                // The extension is applied before the existence check so the overwrite prompt
                // names the real file; "a" under a DOCX filter checks "a.docx".
                val f = withExt(selectedFile, fileFilter)
                // Any answer other than replace returns without calling super, so the chooser
                // stays open for another name.
                if (f.exists() && MDialog.ask(this, "파일을 바꿀까요?",
                        "${f.name} 파일이 이미 있습니다.",
                        listOf("취소", "바꾸기"), destructiveAt = 1) != 1) return
                super.approveSelection()
            }
        }
        fc.dialogTitle = "다른 이름으로 저장"
        fc.isAcceptAllFileFilterUsed = false
        filters.forEach { fc.addChoosableFileFilter(it) }
        val cur = SaveFormat.of(base) ?: e.preferFormat ?: SaveFormat.MOAH
        // indexOf gives -1 when cur is not in the offered list, for example a .docx base with a
        // password set, so the first filter is used.
        fc.fileFilter = filters[formats.indexOf(cur).coerceAtLeast(0)]
        // The extension is stripped here and re-added by withExt from whichever filter is chosen.
        fc.selectedFile = File(base.parentFile, base.nameWithoutExtension)
        if (fc.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) return null
        val f = withExt(fc.selectedFile, fc.fileFilter)
        return f to (SaveFormat.of(f) ?: cur)
    }

    /** 고른 파일 형식의 확장자를 붙인다.
     *  - 끝의 "." 은 떼어 낸다.
     *  - 이름이 이미 다른 저장 형식의 확장자로 끝나면 그 확장자를 바꾼다. */
    private fun withExt(f: File, filter: FileFilter): File {
        // A filter that is not an extension filter leaves the name unchanged; only the filter's
        // first extension is ever applied.
        val ext = (filter as? FileNameExtensionFilter)?.extensions?.first() ?: return f
        if (f.extension.equals(ext, true)) return f      // 이미 원하는 확장자
        val clean = f.name.removeSuffix(".")
        // "memo.docx." under an HWPX filter becomes "memo.docx" and then, if SaveFormat.of
        // recognises docx, "memo.hwpx"; a name like "v1.2" is not recognised, so it keeps its dot
        // and becomes "v1.2.hwpx".
        val fixed = if (SaveFormat.of(File(clean)) != null)
            clean.substringBeforeLast('.') else clean     // 다른 저장 형식의 확장자는 떼어 낸다
        return File(f.parentFile, "$fixed.$ext")
    }

    /** 변경분이 남아 있으면 저장 여부를 묻고, 닫아도 되는지를 돌려준다. */
    private fun confirmClose(t: Tab): Boolean {
        if (!t.dirty) return true
        // The tab is brought to the front so the user sees which document the prompt is about.
        show(t)
        // Button indices are 0 cancel, 1 don't save and 2 save; for save, the result of save()
        // decides, so a failed or cancelled save keeps the tab open.
        return when (MDialog.ask(root, "저장할까요?",
            "‘${t.name}’에 저장하지 않은 내용이 있습니다.",
            listOf("취소", "저장 안 함", "저장"), destructiveAt = 2)) {
            1 -> true
            2 -> save(t, saveAs = false)
            else -> false               // 0 = 취소
        }
    }

    /** 앱을 끝내기 전에 열린 탭마다 닫아도 되는지 묻는다. */
    fun confirmExit(): Boolean = tabs.toList().all { confirmClose(it) }

    /** 지금 창이 어느 제품의 창인지 — Moa.product 로 적힌다.
     *  탭이 없으면 모아오피스(홈)다. */
    private fun productOf(t: Tab?): String {
        // An editor with no file uses preferFormat: DOCX or MOAW gives "doc", and anything else,
        // including null, gives "hwp". View types not listed fall back to the tab file's
        // extension.
        val ve = t?.view
        if (t != null && ve != null) {
            return when (ve) {
                is PdfView -> "pdf"; is SheetView -> "sheet"; is SlideView -> "slide"
                is EditorView -> when (ve.file?.extension?.lowercase() ?: "") {
                    // 아직 저장하지 않은 새 문서는 선호 형식으로 가른다.
                    "" -> if (ve.preferFormat != SaveFormat.DOCX && ve.preferFormat != SaveFormat.MOAW) "hwp" else "doc"
                    "doc", "odt", "rtf", "docx", "moaw" -> "doc"
                    else -> "hwp"
                }
                else -> when (t.file.extension.lowercase()) {
                    "csv", "xls", "xlsx" -> "sheet"
                    "doc", "docx" -> "doc"
                    "pdf" -> "pdf"
                    "ppt", "pptx" -> "slide"
                    else -> "hwp"
                }
            }
        }
        return "home"
    }

    /** 탭을 보여 준다 — null 이면 시작 화면. */
    private fun show(t: Tab?) {
        active = t
        Moa.product = productOf(t)
        // 창 아이콘도 문서의 제품을 따라간다.
        SwingUtilities.getWindowAncestor(root)?.let { w ->
            val icons = MainWindow.brandIcons(if (t == null) MainWindow.launchBrand else Moa.product)
            // Icons are reassigned only when the list differs, avoiding a needless window update
            // on every tab switch.
            if (w.iconImages != icons) w.iconImages = icons
        }
        // The repaint is queued so it runs after the card and bar changes below.
        SwingUtilities.invokeLater { root.repaint() }
        // 폰 공유 바는 문서가 열려 있으면 보이고, 빈 창에서는 사용자가 연/닫은 상태를 따른다.
        val cloudOn = t != null || phoneOpen
        if (cloud.component.isVisible != cloudOn) {
            cloud.component.isVisible = cloudOn
            cloud.component.parent?.revalidate(); cloud.component.parent?.repaint()
        }
        if (t == null) { cards.show(center, "start"); status.text = "${tr("모아오피스 2027")} · $APP_VERSION"; zoom.isVisible = false }
        else {
            // Cards are looked up by the tab's hashCode string, so each tab's card must be added
            // to center under that same key.
            cards.show(center, t.hashCode().toString())
            status.text = t.view.status()
            zoom.isVisible = true; zoom.value = t.view.zoomPercent
        }
        refreshTabs(); refreshRibbon()
    }

    /** 본문 서식 리본 탭 — 한글식과 워드식. */
    private val hwpTabs by lazy { hwpTemplate(this).build() }
    private val wordTabs by lazy { wordTemplate(this).build() }
    /** 현재 문서에 보이는 본문 서식 탭 — 설정에 따라 둘 중 하나. */
    private val docTabs get() = if (Settings.wordRibbon) wordTabs else hwpTabs

    /** 본문 리본 모양을 한글식/워드식으로 바꾼다. */
    fun toggleRibbonStyle() {
        Settings.wordRibbon = !Settings.wordRibbon
        ribbonKind = ""               // 다음 refresh 에 다시 갈아 붙인다
        refreshRibbon()
        status.text = if (Settings.wordRibbon) "워드식 리본(홈·삽입·레이아웃·참조·검토)으로 바꿨어요"
        else "한글식 리본으로 바꿨어요"
    }
    private val tableTabs by lazy { tableTemplate(this).build() }
    private val imageTabs by lazy { imageTemplate(this).build() }
    private val shapeTabs by lazy { shapeTemplate(this).build() }

    /** 리본을 갱신한 뒤 제목이 [title] 인 탭을 연다. */
    fun showContextTab(title: String): Boolean {
        // Refreshing first attaches any table, image or shape tabs, so showTab can find a context
        // title; the result says whether it was found.
        refreshRibbon()
        return ribbon.showTab(title)
    }

    // 현재 붙여 둔 리본 종류 — 종류가 바뀔 때만 갈아 붙인다.
    private var ribbonKind = ""

    /** 현재 문서에 맞는 리본 탭을 갈아 붙인다 — 표/그림/도형
     *  탭은 해당 객체에 커서가 들어가면 붙는다. PDF 엔 없다. */
    private fun refreshRibbon() {
        val v = active?.view
        // For example, an editor whose caret is in a table yields "doct", which attaches the body
        // tabs plus the table tabs.
        val kind = when {
            v == null -> "none"
            v is PdfView -> "none"
            v is EditorView -> when {
                v.inTable -> "doct"; v.inImage -> "doci"; v.inShape -> "docs"; else -> "doc"
            }
            // 시트는 객체 탭 없이.
            v is SheetView -> "sheet"
            v is SlideView -> "slide"
            else -> "view"   // 전용 뷰어
        }
        if (kind != ribbonKind) {
            ribbonKind = kind
            ribbon.setTabs(when (kind) {
                "doc" -> docTabs                  // 본문 서식 — 설정 따라 한글/워드
                "doct" -> docTabs + tableTabs     // 본문 + 표 객체
                "doci" -> docTabs + imageTabs     // 본문 + 그림 객체
                "docs" -> docTabs + shapeTabs     // 본문 + 도형 객체
                "sheet" -> spec.sheet()
                "slide" -> spec.slides()
                "view" -> spec.viewer()
                else -> emptyList()
            })
            // 탭이 없는 문서(PDF 등)는 리본을 치운다. 전체 화면 중엔 켜지 않는다.
            ribbon.isVisible = kind != "none" && !fullScreen
        }
        // 방금 연 문서엔 홈 탭부터 보여 준다.
        if (freshTab && kind != "none") { freshTab = false; ribbon.showHomeTab() }
        // The ribbon refreshes on every call, even when its tabs were not replaced.
        ribbon.refresh()
    }

    /**
     * Cleared by refreshRibbon after it shows the home tab once for a document that has a ribbon.
     */
    private var freshTab = false

    internal fun notReady(name: String) { status.text = "‘$name’은(는) 다음 업데이트에서 제공됩니다" }

    /** 지금 탭의 시트 에디터. 아니면 null. */
    fun sheet(): SheetView? = active?.view as? SheetView

    /** 슬라이드 에디터 — 그림 삽입용. 아니면 null. */
    fun slides(): SlideView? = active?.view as? SlideView

    /** 문서 탭이 열려 있는가. */
    val hasDocument get() = active != null

    fun exitApp() {
        onExit()
    }

    fun licenseDialog() {
        License.showDialog(owner())
        refreshLicense()
    }

    /** 전체 화면 — 위·아래 막대와 리본을 숨기고 창을 최대화한다. */
    var fullScreen = false
        set(v) {
            field = v
            // The ribbon returns on exit only if a tab is active, matching refreshRibbon's "none"
            // rule.
            topBar.isVisible = !v; cloud.component.isVisible = !v; ribbon.isVisible = !v && active != null; bottomBar.isVisible = !v
            val f = owner() as? JFrame
            if (f != null) {
                // prevState keeps the pre-maximise state so leaving full screen restores it; an
                // owner that is not a JFrame is not resized.
                if (v) { prevState = f.extendedState; f.extendedState = Frame.MAXIMIZED_BOTH } else f.extendedState = prevState
            }
            root.revalidate(); root.repaint()
            if (v) status.text = "전체 화면 — Esc를 누르면 나옵니다"
            ribbon.refresh()
        }
    private var prevState = Frame.NORMAL

    /** 슬라이드면 슬라이드에, 아니면 열린 본문에 그림을 넣는다. */
    fun insertImage() {
        // Slides take priority: once a slide view handles the image, the early return skips the
        // editor path.
        slides()?.let { v ->
            val f = RibbonSpec.pickFile(owner(), "그림 넣기",
                "그림 (PNG·JPG·GIF·BMP)", arrayOf("png", "jpg", "jpeg", "gif", "bmp")) ?: return
            try {
                v.insertImage(f)
            } catch (ex: Exception) {
                MDialog.info(root, "그림을 넣지 못했습니다", ex.message ?: "")
            }
            return
        }
        // With neither a slide view nor an editor, nothing is asked or inserted.
        val e = editor() ?: return
        val f = RibbonSpec.pickFile(owner(), "그림 넣기",
            "그림 (PNG·JPG·GIF·BMP)", arrayOf("png", "jpg", "jpeg", "gif", "bmp")) ?: return
        try {
            e.insertImage(f)
        } catch (ex: Exception) {
            MDialog.info(root, "그림을 넣지 못했습니다", ex.message ?: "그림을 읽을 수 없습니다.")
        }
    }
}
