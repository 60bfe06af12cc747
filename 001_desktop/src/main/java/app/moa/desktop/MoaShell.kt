/*
 * Builds the main window's content and runs it. The top bar holds the logo button, a strip of
 * document tabs, a search pill and the cloud chip; below it sit an update notice and the ribbon,
 * then the cloud panel beside a card area, then a status bar with the license chip and zoom
 * control. Every open document is a private Tab wrapping a DocView. open, openPdf and the new*
 * methods all end in addTab, which registers the view as a card, wires its callbacks and calls
 * show. show sets the shared `active` tab, which save, zoom, export and the ribbon all read, and
 * then rebuilds the tab strip and the ribbon. A one-minute timer drives autosave, and TopLayout
 * feeds the measured top-bar width back into how long tab titles may be.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.TransferHandler
import javax.swing.border.EmptyBorder
import javax.swing.filechooser.FileFilter
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * owner is called each time a dialog needs a parent or the frame state changes, so whatever window
 * it returns at that moment is used; root is the one component that holds the whole shell.
 */
class MoaShell(private val owner: () -> Window) {

    /**
     * Open tabs in strip order; active is always one of these or null, where null means the home
     * screen.
     */
    private val tabs = mutableListOf<Tab>()
    private val cards = CardLayout()
    private val center = JPanel(cards)
    private val tabStrip = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = false }
    /**
     * Width the top bar last gave the tabs; MAX_VALUE means no layout has run yet, so tabChars
     * applies only its count-based cap.
     */
    private var tabRoom = Int.MAX_VALUE
    /**
     * Title cap used by the last refreshTabs; -1 makes the first comparison in TopLayout differ.
     */
    private var tabMax = -1

    private val markBtn by lazy { MarkButton() }
    private val status = label(" ", 12.5f, fg = Moa.inkSoft)
    /**
     * The zoom control only forwards the chosen percent to the active view; show and onStatus push
     * the view's current value back into it.
     */
    private val zoom = ZoomControl { p -> active?.view?.setZoomPercent(p) }
    private val licenseChip: Chip = Chip { License.showDialog(owner()); refreshLicense() }

    private var active: Tab? = null
    /**
     * Toggled from the home screen; keeps the cloud panel visible even when no document tab is
     * active.
     */
    private var phoneOpen = false

    /**
     * Holds at most one update banner; showUpdate clears it before adding one.
     */
    private val notice = JPanel(BorderLayout()).apply { isOpaque = false }

    /**
     * The callbacks are lambdas, so those that touch cloud and root (declared further down) run
     * only later, after construction has set them.
     */
    private val start: HomeScreen = HomeScreen(
        ::chooseAndOpen,
        ::open,
        { useTemplate(it) },
        { newDocument(null, it) },
        { newSheet(it) },
        { newSlides(it) },
        { phoneOpen = !phoneOpen; cloud.component.isVisible = phoneOpen; root.revalidate() },
        { licenseDialog() },
        { about() },
        { checkUpdateNow() }
    )

    val root = JPanel(BorderLayout())

    /**
     * RibbonSpec receives this shell while construction is still under way; the ribbon builds its
     * file menu through spec and reports unbuilt commands through notReady.
     */
    private val spec = RibbonSpec(this)
    private val ribbon = Ribbon({ spec.fileMenu(it) }, ::notReady)
    /**
     * Empty string matches no ribbon kind, so the first refreshRibbon always installs a tab set.
     */
    private var ribbonKind = ""

    /**
     * The fourth callback gives the cloud panel the active tab's file only when it exists on disk,
     * so untitled tabs yield null.
     */
    private val cloud = CloudPanel(
        ::open,
        ::chooseIn,
        { home() },
        { active?.file?.takeIf { it.isFile } },
        { status.text = it }
    )

    private lateinit var topBar: JComponent
    private lateinit var bottomBar: JComponent

    /**
     * Called by exitApp; the default does nothing, so the holder of the shell must set it to close
     * the window.
     */
    var onExit: () -> Unit = {}

    /**
     * Properties declared below this block are initialized only after it runs, so code reached
     * from here must not rely on them. With no active tab, refreshRibbon picks the empty ribbon
     * and never touches docTabs, and fullScreen still reads false.
     */
    init {
        center.add(start.component, "start")
        val layout = BorderLayout(16, 0)
        // The top bar paints its own background.
        val top = object : JPanel(layout) {
            override fun paintComponent(g: Graphics) {
                g.color = Moa.panel
                g.fillRect(0, 0, width, height)
            }
        }.apply {
            border = EmptyBorder(9, 18, 0, 18)
            val left = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(markBtn)
                add(Box.createHorizontalStrut(14))
                add(tabStrip)
            }
            val mid = SearchPill { openPalette(it) }
            val right = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 4)).apply {
                isOpaque = false
                add(cloud.chip)
            }
            this.layout = TopLayout(left, mid, right)
            add(left)
            add(mid)
            add(right)
            // Fixed 56-pixel height; the width is ignored because the top bar sits in
            // BorderLayout.NORTH and is stretched across.
            preferredSize = Dimension(10, 56)
        }
        val bottom = JPanel(BorderLayout()).apply {
            background = Moa.panel
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Moa.line), EmptyBorder(3, 16, 3, 10))
            add(status, BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                isOpaque = false
                add(licenseChip)
                add(zoom)
            }, BorderLayout.EAST)
            preferredSize = Dimension(10, 34)
        }
        topBar = top
        bottomBar = bottom
        // The notice sits between the top bar and the ribbon, so a banner pushes the ribbon down
        // instead of covering it.
        val north = JPanel(BorderLayout()).apply {
            add(top, BorderLayout.NORTH)
            add(JPanel(BorderLayout()).apply {
                add(notice, BorderLayout.NORTH)
                add(ribbon, BorderLayout.CENTER)
            }, BorderLayout.CENTER)
        }
        val main = JPanel(BorderLayout()).apply {
            add(north, BorderLayout.NORTH)
            add(JPanel(BorderLayout()).apply {
                add(cloud.component, BorderLayout.WEST)
                add(center, BorderLayout.CENTER)
            }, BorderLayout.CENTER)
            add(bottom, BorderLayout.SOUTH)
        }
        root.add(main, BorderLayout.CENTER)
        // Files dropped anywhere in the shell are opened as documents.
        installDrop(root)
        refreshTabs()
        refreshLicense()
        show(null)
        // Any update found later is shown as a banner through showUpdate.
        Updater.checkLater { showUpdate(it) }
    }

    /**
     * Used after the installer has started; the default ends the JVM at once without asking about
     * unsaved tabs (doUpdate asks beforehand).
     */
    var onExitNow: () -> Unit = { System.exit(0) }

    /**
     * One counter shared by all kinds: a first new document gets 1 and a new sheet made next gets
     * 2.
     */
    private var untitledNo = 1
    private fun newUntitled(prefix: String): String = "$prefix ${untitledNo++}"

    /**
     * Built on first use; the ribbon kinds "doc" and "doct" reuse the same list.
     */
    private val docTabs by lazy { spec.document() }
    private val tableTabs by lazy { spec.tableTabs() }

    /**
     * Entering full screen remembers the frame state once (only when it was not already on) and
     * maximizes the frame. Leaving restores that state, which is 0 if it was never entered. The
     * cloud panel comes back only if a tab is active or the phone panel is open, and the ribbon
     * only if the current kind has one.
     */
    var fullScreen = false
        set(v) {
            val was = field
            field = v
            topBar.isVisible = !v
            cloud.component.isVisible = !v && (active != null || phoneOpen)
            ribbon.isVisible = !v && ribbonKind != "none"
            bottomBar.isVisible = !v
            (owner() as? JFrame)?.let {
                if (v) { if (!was) prevState = it.extendedState; it.extendedState = JFrame.MAXIMIZED_BOTH }
                else it.extendedState = prevState
            }
            root.revalidate(); root.repaint()
            if (v) status.text = "전체 화면 — Esc를 누르면 나옵니다"
            ribbon.refresh()
        }
    private var prevState = 0

    var showTabs = true
        set(v) { field = v; topBar.isVisible = v; root.revalidate() }

    var showStatus = true
        set(v) { field = v; bottomBar.isVisible = v; root.revalidate() }

    /**
     * Fires every minute and runs on the event thread; autosaveTick counts the ticks against the
     * minute setting.
     */
    private val autosave = Timer(60000) { autosaveTick() }.apply { start() }
    private var ticks = 0

    /**
     * Replaces any earlier banner; the dismiss action empties the notice and re-lays out the
     * shell.
     */
    private fun showUpdate(info: Updater.Info) {
        notice.removeAll()
        notice.add(Updater.banner(info, { doUpdate(info) }, {
            notice.removeAll(); notice.revalidate(); root.revalidate(); root.repaint()
        }))
        notice.revalidate(); root.revalidate(); root.repaint()
    }

    /**
     * A download that returns null ends the update quietly. confirmExit may ask to save each dirty
     * tab and aborts on cancel. Only a started installer triggers onExitNow; otherwise the message
     * says whether the elevation prompt was declined or gives the last error text.
     */
    private fun doUpdate(info: Updater.Info) {
        val f = Updater.download(root, info) ?: return
        if (!confirmExit()) return
        if (Updater.runInstaller(f)) { onExitNow(); return }
        if (Updater.lastCancelled)
            MDialog.info(root, tr("업데이트를 시작하지 못했어요"),
                tr("관리자 확인 창에서 ‘예’를 눌러야 설치돼요. 다시 해 주세요."))
        else
            MDialog.info(root, tr("업데이트를 시작하지 못했어요"),
                tr("설치 프로그램을 실행하지 못했어요. 홈페이지에서 새 설치 파일을 받아 설치해 주세요.") +
                    if (!Updater.lastError.isBlank()) "\n(${Updater.lastError})" else "")
    }

    /**
     * The fetch runs on a daemon thread so the window stays responsive and the thread cannot keep
     * the JVM alive. Its result is handled on the event thread, with three outcomes: no answer, a
     * newer version (banner), or already current (dialog).
     */
    fun checkUpdateNow() {
        say(tr("업데이트를 확인하는 중…"))
        Thread {
            val info = Updater.fetch()
            SwingUtilities.invokeLater {
                if (info == null) {
                    say("")
                    MDialog.info(root, tr("업데이트 확인"),
                        tr("업데이트 서버에 연결하지 못했어요. 인터넷 연결을 확인해 주세요."))
                } else if (Updater.newer(info.version, APP_VERSION)) {
                    say("")
                    showUpdate(info)
                } else {
                    say("")
                    MDialog.info(root, tr("업데이트 확인"),
                        I18n.tf("지금 최신 버전({0})을 쓰고 있어요.", APP_VERSION))
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Chip colour: a Licensed state is ok; otherwise warn while editing is still allowed, and
     * danger once it is not. start.refresh lets the home screen reflect the same state.
     */
    fun refreshLicense() {
        start.refresh()
        licenseChip.text = License.statusText()
        licenseChip.tone = when {
            License.state() is License.State.Licensed -> Moa.ok
            License.canEdit() -> Moa.warn
            else -> Moa.danger
        }
        licenseChip.repaint()
    }

    /**
     * Starts in the folder of the most recent file; with no recent files the chooser gets null and
     * uses its default directory. Each selected file is opened separately.
     */
    fun chooseAndOpen() {
        val chooser = JFileChooser(Recent.list().firstOrNull()?.parentFile).apply {
            dialogTitle = "문서 열기"; isMultiSelectionEnabled = true
            fileFilter = FileNameExtensionFilter(
                "모아에서 열 수 있는 문서 (모아·한글·워드·엑셀·CSV·PDF·포토샵)", *Loader.extensions.toTypedArray())
        }
        if (chooser.showOpenDialog(owner()) == JFileChooser.APPROVE_OPTION)
            for (f in chooser.selectedFiles) open(f)
    }

    /**
     * A directory argument becomes the start folder; anything else gives null and the chooser
     * default.
     */
    fun chooseIn(dir: File) {
        val chooser = JFileChooser(dir.takeIf { it.isDirectory }).apply {
            dialogTitle = "문서 열기"; isMultiSelectionEnabled = true
            fileFilter = FileNameExtensionFilter(
                "모아에서 열 수 있는 문서 (모아·한글·워드·엑셀·CSV·PDF·포토샵)", *Loader.extensions.toTypedArray())
        }
        if (chooser.showOpenDialog(owner()) == JFileChooser.APPROVE_OPTION)
            for (f in chooser.selectedFiles) open(f)
    }

    /**
     * A file already open in a tab, compared by absolute path, is just brought to front instead of
     * loaded twice.
     */
    fun open(file: File) {
        tabs.find { it.file.absoluteFile == file.absoluteFile }?.let { show(it); return }
        status.text = "${file.name} 여는 중…"
        // Reads in the background; PDFs go through openPdf, other files through the loader.
        object : SwingWorker<Any, Unit>() {
            override fun doInBackground(): Any =
                if (file.extension.equals("pdf", true)) file.readBytes() else Loader.load(file)

            override fun done() {
                try {
                    val r = get()
                    if (r is ByteArray) { openPdf(file, r); return }
                    @Suppress("UNCHECKED_CAST")
                    val loaded = (r as () -> Loader.Loaded).invoke()
                    Recent.add(file); start.refresh()
                    addTab(Tab(file, loaded.view, loaded.resource))
                } catch (ex: Exception) {
                    status.text = ""
                    MDialog.info(root, "문서를 열지 못했습니다",
                        ex.cause?.message ?: ex.message ?: ex.javaClass.simpleName)
                }
            }
        }.execute()
    }

    /**
     * Same as open but on the calling thread, with no duplicate check and no error dialog;
     * failures propagate to the caller.
     */
    fun openBlocking(file: File) {
        val loaded = Loader.load(file).invoke()
        Recent.add(file); start.refresh()
        addTab(Tab(file, loaded.view, loaded.resource))
    }

    /**
     * The card key is the tab's hash as text; show uses the same key to switch cards.
     */
    private fun addTab(t: Tab) {
        tabs += t
        center.add(t.view.component, t.hashCode().toString())
        // Only the active tab may update the status bar, zoom and ribbon; background tabs' reports
        // are ignored.
        t.view.onStatus = { if (active === t) { status.text = t.view.status(); zoom.value = t.view.zoomPercent; refreshRibbon() } }
        t.editor?.let { e ->
            e.onDirty = { refreshTabs() }
            e.onSave = { save(t, false) }
            // canEdit is a lambda, so every edit asks License at that moment, and a license change
            // takes effect without rewiring.
            e.canEdit = { License.canEdit() }
            e.onLocked = { License.showLocked(root); refreshLicense() }
        }
        t.sheet?.let { e ->
            e.onDirty = { refreshTabs() }
            e.onSave = { save(t, false) }
            e.canEdit = { License.canEdit() }
            e.onLocked = { License.showLocked(root); refreshLicense() }
        }
        t.slides?.let { e ->
            e.onDirty = { refreshTabs() }
            e.onSave = { save(t, false) }
            e.canEdit = { License.canEdit() }
            e.onLocked = { License.showLocked(root); refreshLicense() }
        }
        show(t)
        // Only the matching one of the three views is non-null, so only that view gets focus.
        t.editor?.focus(); t.sheet?.focus(); t.slides?.focus()
    }

    /**
     * cells are (row, column, text) triples passed to preset; ext is the preferred save extension
     * that saveOther uses when no file exists yet.
     */
    fun newSheet(ext: String? = null, cells: List<Triple<Int, Int, String>>? = null,
                 name: String? = null) {
        val v = SheetView(null).apply {
            untitled = name ?: newUntitled("새 표")
            preferExt = ext
            cells?.let { preset(it) }
        }
        // The tab's file is only the untitled title until a save assigns a real path.
        addTab(Tab(File(v.untitled), v))
    }

    fun newSlides(ext: String? = null, deck: Deck? = null, name: String? = null) {
        val v = SlideView(deck ?: Deck()).apply {
            untitled = name ?: newUntitled("새 발표")
            preferExt = ext
        }
        addTab(Tab(File(v.untitled), v))
    }

    /**
     * The template's cell or deck builders are invoked only here, when the template is chosen.
     */
    fun useTemplate(t: Templates.T) {
        when (t.kind) {
            Templates.Kind.DOC -> newDocument(t)
            Templates.Kind.SHEET -> newSheet(null, t.cells?.invoke(), t.name)
            Templates.Kind.SLIDE -> newSlides(null, t.deck?.invoke(), t.name)
        }
    }

    fun newDocument(t: Templates.T? = null, fmt: SaveFormat? = null) {
        val doc = t?.build?.invoke() ?: EDoc()
        val e = EditorView(doc, null, null).apply {
            // A template named with the fixed blank-document title gets a numbered untitled name
            // like any new document; fmt becomes the default format in the save dialog.
            untitled = if (t != null && t.name != "빈 문서") t.name else newUntitled("새 문서"); preferFormat = fmt
        }
        addTab(Tab(File(e.untitled), e))
    }

    fun saveActive(saveAs: Boolean) { active?.let { save(it, saveAs) } }

    /**
     * An encrypted PDF first asks for a password, and cancelling clears the status and opens
     * nothing.
     */
    private fun openPdf(file: File, bytes: ByteArray) {
        var pw: String? = null
        if (PdfView.needsPassword(bytes)) {
            val f = JPasswordField(20)
            if (JOptionPane.showConfirmDialog(root, arrayOf(tr("암호가 걸린 PDF예요. 암호를 넣어 주세요."), f),
                    tr("PDF 암호"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                status.text = ""; return
            }
            pw = String(f.password)
        }
        // Adapter through which the PDF view reaches the shell: status text, opening converted
        // documents, sheets or decks as new tabs, license checks and tab-strip updates.
        val host = object : PdfView.Host {
            override fun say(t: String) { status.text = t }
            override fun openDoc(doc: EDoc, name: String) { addTab(EditorView(doc, null, null).apply { untitled = name; preferFormat = SaveFormat.DOCX }.let { Tab(File(it.untitled), it) }) }
            override fun openSheet(cells: List<Triple<Int, Int, String>>, name: String) = newSheet("xlsx", cells, name)
            override fun openDeck(deck: Deck, name: String) = newSlides("pptx", deck, name)
            override fun openFile(f: File) = open(f)
            override fun canEdit() = License.canEdit()
            override fun locked() { License.showLocked(root) }
            override fun dirtyChanged() { refreshTabs() }
        }
        val view: PdfView
        // When a password was given, any construction failure is reported as a wrong password or
        // damaged file.
        try { view = PdfView(file, bytes, pw, host) } catch (e: Exception) {
            MDialog.info(root, tr("PDF를 열지 못했습니다"),
                if (pw != null) tr("암호가 맞지 않거나 손상된 PDF예요.")
                else e.message ?: e.javaClass.simpleName)
            status.text = ""; return
        }
        addTab(Tab(file, view, view))
    }

    /**
     * Routes by view type: PDFs save themselves, sheets and slides go to saveOther, and word
     * documents continue here. Returns true only when the file was written, which confirmClose
     * relies on.
     */
    private fun save(t: Tab, saveAs: Boolean): Boolean {
        t.pdf?.let { p ->
            val ok = p.save(saveAs)
            if (ok) { t.file = p.file; Recent.add(p.file); start.refresh(); refreshTabs() }
            return ok
        }
        if (t.sheet != null || t.slides != null) return saveOther(t, saveAs)
        val e = t.editor ?: run { MDialog.info(root, "저장할 수 없는 문서", "이 문서는 보기만 할 수 있습니다."); return false }
        if (!License.canEdit()) { License.showLocked(root); return false }
        // Pending composition is committed first so the saved document matches what is on screen.
        e.commitComposition()
        var target = e.file; var fmt = target?.let { SaveFormat.of(it) }

        // The dialog opens for Save As, a never-saved document, one never saved in a known format,
        // or a file whose extension is not a SaveFormat.
        if (saveAs || target == null || e.savedFormat == null || fmt == null) {
            val picked = askTarget(e) ?: return false
            target = picked.first; fmt = picked.second
        }

        // Objects the target format does not keep are listed; the warning appears only when the
        // format differs from the last saved one, so repeated saves in the same format do not ask
        // again.
        val lost = e.doc.objects().filter { !fmt!!.keeps(it) }
        if (lost.isNotEmpty() && e.savedFormat != fmt!!.ext) {
            val kinds = lost.map { it.kind }.distinct().joinToString("·")
            val go = MDialog.ask(
                root, "${fmt.ext.uppercase()}로 저장할까요?",
                "이 문서의 $kinds 은(는) 아직 ${fmt.ext.uppercase()}로 " +
                    "저장되지 않고 [$kinds] 표시로 남습니다.\n" +
                    "표는 HWPX·모아 문서(.moah)·DOCX로, 그림은 모아 워드(.moaw)·DOCX로 " +
                    "저장하면 그대로 남아요.",
                listOf("취소", "그래도 저장"), 1)
            if (go != 1) return false
        }

        return try {
            // The backup copy is best effort; a failed copy does not stop the save.
            if (Settings.backup && target!!.exists())
                try { target.copyTo(File(target.parentFile, target.name + ".bak"), overwrite = true) } catch (_: Exception) {}
            Savers.save(e.doc, target!!, fmt!!)
            // File, format and saved mark are updated only after Savers.save returns, so a failed
            // save leaves the document dirty and still pointing at its old file.
            e.file = target; e.savedFormat = fmt.ext; t.file = target; e.markSaved()
            Recent.add(target); start.refresh(); refreshTabs()
            status.text = "${target.name}에 저장했습니다"
            cloud.afterSave(target)
            true
        } catch (ex: Exception) {
            MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName); false
        }
    }

    /**
     * Saves sheets and slides. The bytes are built and checked in memory before the file on disk
     * is touched.
     */
    private fun saveOther(t: Tab, saveAs: Boolean): Boolean {
        if (!License.canEdit()) { License.showLocked(root); return false }
        val sh = t.sheet; val sl = t.slides
        sh?.commitEdit()
        val opts = if (sh != null) listOf(
            "moax" to "모아 표 (*.moax)", "xlsx" to "엑셀 통합 문서 (*.xlsx)",
            "csv" to "CSV (쉼표로 분리, 첫 시트) (*.csv)")
        else listOf("moap" to "모아 발표 (*.moap)", "pptx" to "파워포인트 발표 (*.pptx)")
        var target = sh?.file ?: sl?.file
        // An extension counts only when the file exists; otherwise the view's preferred extension
        // is used. Example: a new sheet made with "xlsx" and no file gets ext "xlsx".
        var ext = target?.let { f -> f.extension.lowercase().takeIf { f.isFile } }
            ?: sh?.preferExt ?: sl?.preferExt
        val saved = sh?.savedFormat ?: sl?.savedFormat
        // A sheet opened from a CSV but not yet saved has no saved format, so it always goes
        // through the dialog first.
        if (saveAs || target == null || saved == null || opts.none { it.first == ext }) {
            val base = target ?: File(Recent.list().firstOrNull()?.parentFile
                ?: File(System.getProperty("user.home"), "Documents"), sh?.untitled ?: sl?.untitled ?: "모아")
            val filters = opts.map { (e, d) -> FileNameExtensionFilter(tr(d), e) }
            val chooser = JFileChooser(base.parentFile).apply {
                dialogTitle = "다른 이름으로 저장"; isAcceptAllFileFilterUsed = false
                filters.forEach { addChoosableFileFilter(it) }
                // indexOfFirst gives -1 for an unknown extension, and coerceAtLeast(0) then
                // preselects the first option.
                fileFilter = filters[opts.indexOfFirst { it.first == ext }.coerceAtLeast(0)]
                selectedFile = File(base.parentFile, base.nameWithoutExtension)
            }
            if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) return false
            ext = (chooser.fileFilter as FileNameExtensionFilter).extensions.first()
            val f = chooser.selectedFile
            // Appends the filter's extension when it is missing: "report" with the xlsx filter
            // becomes "report.xlsx".
            target = if (f.extension.equals(ext, true)) f else File(f.parentFile, f.name + ".$ext")
            if (target.exists() && MDialog.ask(root, "파일을 바꿀까요?", "${target.name} 파일이 이미 있습니다.",
                    listOf("취소", "바꾸기"), 1) != 1) return false
        }
        return try {
            val bytes = when (ext) {
                "moax" -> MoaFormat.wrap(XlsxWriter.write(sh!!.sheets), MoaKind.SHEET)
                "xlsx" -> XlsxWriter.write(sh!!.sheets)
                "csv" -> XlsxWriter.csv(sh!!.sheets.first())
                "moap" -> MoaFormat.wrap(Pptx.write(sl!!.deck), MoaKind.SLIDE)
                else -> Pptx.write(sl!!.deck)
            }
            // Written bytes are read back (workbook formats through Savers.verify, decks through
            // Pptx.read), so a writer error throws here before any file changes; CSV is not
            // checked.
            if (ext == "moax" || ext == "xlsx") Savers.verify(bytes, "check.xlsx")
            else if (ext != "csv") Pptx.read(bytes)
            val tg = target!!
            if (Settings.backup && tg.exists())
                try { tg.copyTo(File(tg.parentFile, tg.name + ".bak"), overwrite = true) } catch (_: Exception) {}
            // The bytes go to a hidden temp file beside the target, which replaces the target; if
            // the rename fails they are written to the target directly and the temp is removed.
            val tmp = File(tg.parentFile, ".${tg.name}.moa-tmp")
            tmp.writeBytes(bytes)
            if (tg.exists()) tg.delete()
            if (!tmp.renameTo(tg)) { tg.writeBytes(bytes); tmp.delete() }
            if (sh != null) { sh.file = tg; sh.savedFormat = ext; sh.markSaved() }
            else { sl!!.file = tg; sl.savedFormat = ext; sl.markSaved() }
            t.file = tg; Recent.add(tg); start.refresh(); refreshTabs()
            status.text = "${tg.name}에 저장했습니다"
            cloud.afterSave(tg)
            true
        } catch (ex: Exception) {
            MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName); false
        }
    }

    /**
     * Offers every SaveFormat as a filter, in entries order, so a format's index in entries is
     * also its filter index. The preselected format comes from the current file's extension, then
     * the view's preferred format, then MOAH.
     */
    private fun askTarget(e: EditorView): Pair<File, SaveFormat>? {
        val filters = SaveFormat.entries.map { FileNameExtensionFilter(tr(it.label), it.ext) }
        val base = e.file ?: File(Recent.list().firstOrNull()?.parentFile
            ?: File(System.getProperty("user.home"), "Documents"), e.untitled)
        val cur = SaveFormat.of(base) ?: e.preferFormat ?: SaveFormat.MOAH
        val chooser = object : JFileChooser(base.parentFile) {
            // The overwrite question is asked on the extension-adjusted name before the dialog
            // closes; answering cancel keeps the chooser open.
            override fun approveSelection() {
                val f = withExt(selectedFile, fileFilter)
                if (f.exists() && MDialog.ask(this, "파일을 바꿀까요?", "${f.name} 파일이 이미 있습니다.",
                        listOf("취소", "바꾸기"), 1) != 1) return
                super.approveSelection()
            }
        }.apply {
            dialogTitle = "다른 이름으로 저장"; isAcceptAllFileFilterUsed = false
            filters.forEach { addChoosableFileFilter(it) }
            fileFilter = filters[SaveFormat.entries.indexOf(cur)]
            selectedFile = File(base.parentFile, base.nameWithoutExtension)
        }
        if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) return null
        val f = withExt(chooser.selectedFile, chooser.fileFilter)
        // A name whose extension is not a save format falls back to the format chosen at the
        // start.
        return f to (SaveFormat.of(f) ?: cur)
    }

    /**
     * Makes the name end with the filter's first extension. "memo." becomes "memo.hwpx" under an
     * hwpx filter. A name whose current extension is itself a save format has it swapped, while
     * any other extension is kept and the new one is appended. Filters without extensions leave
     * the file unchanged.
     */
    private fun withExt(f: File, filter: FileFilter): File {
        val ext = (filter as? FileNameExtensionFilter)?.extensions?.first() ?: return f
        return if (f.extension.equals(ext, true)) f
        else File(f.parentFile, f.name.removeSuffix(".").let { n ->
            (if (SaveFormat.of(File(n)) != null) n.substringBeforeLast('.') else n) + ".$ext"
        })
    }

    /**
     * The tab is shown first so the user sees what the question is about. Answer 2 saves and
     * returns the save's success, 1 discards, and any other answer cancels.
     */
    private fun confirmClose(t: Tab): Boolean {
        if (!t.dirty) return true
        show(t)
        return when (MDialog.ask(root, "저장할까요?", "\u2018${t.name}\u2019에 저장하지 않은 내용이 있습니다.",
            listOf("취소", "저장 안 함", "저장"), 2)) {
            2 -> save(t, false)
            1 -> true
            else -> false
        }
    }

    /**
     * Goes through a copy of the tab list and stops at the first tab the user does not let go,
     * leaving the remaining tabs unasked.
     */
    fun confirmExit(): Boolean = tabs.toList().all { confirmClose(it) }

    /**
     * The single place that changes active; it also switches the card, status and zoom and
     * rebuilds the tab strip and ribbon, so callers need nothing else.
     */
    private fun show(t: Tab?) {
        active = t
        cloud.component.isVisible = t != null || phoneOpen
        if (t == null) {
            cards.show(center, "start")
            status.text = "${tr("모아오피스 2027")} · $APP_VERSION"
            zoom.isVisible = false
        } else {
            cards.show(center, t.hashCode().toString())
            status.text = t.view.status(); zoom.isVisible = true; zoom.value = t.view.zoomPercent
        }
        refreshTabs(); refreshRibbon()
    }

    /**
     * Maps the active view to a ribbon kind: none for home and PDFs, doct when the editor caret is
     * in a table (doc otherwise), and sheet, slide or view. The tab set is replaced only when the
     * kind changes, so switching between two documents keeps the ribbon as it is.
     */
    private fun refreshRibbon() {
        val goal =
            when (val v = active?.view) {
                null, is PdfView -> "none"
                is EditorView -> if (v.inTable) "doct" else "doc"
                is SheetView -> "sheet"; is SlideView -> "slide"
                else -> "view"
            }
        if (goal != ribbonKind) { ribbonKind = goal
            ribbon.setTabs(when (goal) {
                "doc" -> docTabs; "doct" -> docTabs + tableTabs
                "sheet" -> spec.sheet(); "slide" -> spec.slides(); "view" -> spec.viewer()
                else -> emptyList()
            })
            ribbon.isVisible = goal != "none" && !fullScreen
        }
        ribbon.refresh()
    }

    /**
     * Used by the ribbon for commands that have no action yet.
     */
    private fun notReady(name: String) { status.text = "\u2018${name}\u2019은(는) 다음 업데이트에서 제공됩니다" }

    fun sheet(): SheetView? = active?.view as? SheetView

    fun slides(): SlideView? = active?.view as? SlideView

    val hasDocument get() = active != null

    fun exitApp() { onExit() }

    fun licenseDialog() { License.showDialog(owner()); refreshLicense() }

    /**
     * A slide tab takes precedence; otherwise the active word editor gets the image. With neither,
     * nothing happens.
     */
    fun insertImage() {
        val v = slides()
        if (v != null) {
            val f = RibbonSpec.pickFile(owner(), "그림 넣기", "그림 (PNG·JPG·GIF·BMP)",
                arrayOf("png", "jpg", "jpeg", "gif", "bmp")) ?: return
            try { v.insertImage(f) } catch (ex: Exception) {
                MDialog.info(root, "그림을 넣지 못했습니다", ex.message ?: "")
            }
            return
        }
        val e = editor() ?: return
        val f = RibbonSpec.pickFile(owner(), "그림 넣기", "그림 (PNG·JPG·GIF·BMP)",
            arrayOf("png", "jpg", "jpeg", "gif", "bmp")) ?: return
        try { e.insertImage(f) } catch (ex: Exception) {
            MDialog.info(root, "그림을 넣지 못했습니다", ex.message ?: "그림을 읽을 수 없습니다.")
        }
    }

    /**
     * Defaults to the current file's name with .pdf next to it, or to the untitled title in
     * Documents under the user's home folder.
     */
    fun exportPdf() {
        val e = editor() ?: return
        val base = e.file?.let { File(it.parentFile, it.nameWithoutExtension + ".pdf") }
            ?: File(File(System.getProperty("user.home"), "Documents"), e.untitled + ".pdf")
        val chooser = JFileChooser(base.parentFile).apply {
            dialogTitle = "PDF로 저장"
            fileFilter = FileNameExtensionFilter("PDF 문서 (*.pdf)", "pdf")
            selectedFile = base
        }
        if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) return
        val sel = chooser.selectedFile
        val f = if (sel.extension.equals("pdf", true)) sel else File(sel.parentFile, sel.name + ".pdf")
        if (f.exists() && MDialog.ask(root, "파일을 바꿀까요?", "${f.name} 파일이 이미 있습니다.",
                listOf("취소", "바꾸기"), 1) != 1) return
        try {
            e.exportPdf(f)
            status.text = "${f.name}(으)로 PDF를 만들었습니다"
        } catch (ex: Exception) {
            MDialog.info(root, "PDF를 만들지 못했습니다", ex.message ?: ex.javaClass.simpleName)
        }
    }

    fun say(t: String) { status.text = t }

    /**
     * Excluded features show their note; the others name their id.
     */
    fun notReadyFeature(f: Feature) {
        status.text = if (f.excluded) "‘${f.name}’ — ${f.note}"
            else "‘${f.name}’은(는) 다음 업데이트에서 제공됩니다 (HWP-${f.id})"
    }

    fun setZoom(p: Int) { active?.view?.setZoomPercent(p) }

    /**
     * One entry per tab; the active one is checked and dirty ones carry a marker.
     */
    fun windowList(src: JComponent) {
        MPopup().apply {
            addHeader("열린 창 목록")
            if (tabs.isEmpty()) addItem("없음") {}
            for (t in tabs) addItem(t.name, checked = t === active, suffix = if (t.dirty) "고침" else null) { show(t) }
        }.show(src, 0, src.height)
    }

    /**
     * Save dialog for a single extension. The extension is appended when missing and an existing
     * file needs confirmation. Returns null on cancel.
     */
    private fun ask(title: String, desc: String, ext: String, base: File): File? {
        val chooser = JFileChooser(base.parentFile).apply {
            dialogTitle = title
            fileFilter = FileNameExtensionFilter(desc, ext)
            selectedFile = base
        }
        if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) return null
        val sel = chooser.selectedFile
        val f = if (sel.extension.equals(ext, true)) sel else File(sel.parentFile, sel.name + ".$ext")
        if (f.exists() && MDialog.ask(root, "파일을 바꿀까요?", "${f.name} 파일이 이미 있습니다.",
                listOf("취소", "바꾸기"), 1) != 1) return null
        return f
    }

    /**
     * Same folder and base name as the document's file with the given extension, or the untitled
     * title in Documents under the user's home folder.
     */
    private fun baseFor(e: EditorView, ext: String): File = e.file?.let { File(it.parentFile, "${it.nameWithoutExtension}.$ext") }
        ?: File(File(System.getProperty("user.home"), "Documents"), "${e.untitled}.$ext")

    fun openText() {
        val f = RibbonSpec.pickFile(owner(), "텍스트 파일 불러오기", "텍스트 문서 (*.txt)", arrayOf("txt")) ?: return
        val bytes = f.readBytes()
        // Not valid UTF-8: fall back to the Korean Windows code page.
        val txt = try {
            // newDecoder reports malformed input instead of replacing it, which is what makes the
            // fallback below trigger.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: Exception) {
            String(bytes, Charset.forName("MS949"))
        }
        // A leading BOM is dropped and CRLF normalized, so every line becomes one unformatted
        // paragraph; empty lines give empty paragraphs.
        val blocks = ArrayList<EBlock>(txt.removePrefix("\uFEFF").replace("\r\n", "\n").split('\n')
            .map { l -> EPara().also { it.insert(0, l, CharFmt.DEFAULT) } })
        val e = EditorView(EDoc(blocks = blocks), null, null)
        e.untitled = f.nameWithoutExtension
        addTab(Tab(File(e.untitled), e))
        status.text = "${f.name}을(를) 불러왔습니다 · 저장하면 한글·워드 형식으로 바뀝니다"
    }

    /**
     * Writes plain paragraph text and a bracketed kind for each object, joined with CRLF in UTF-8;
     * formatting is not written.
     */
    fun saveText() {
        val e = editor() ?: return
        val f = ask("텍스트 파일로 저장", "텍스트 문서 (*.txt, UTF-8)", "txt", baseFor(e, "txt")) ?: return
        e.commitComposition()
        try {
            f.writeText(e.doc.blocks.joinToString("\r\n") { b ->
                if (b is EPara) b.text.toString() else "[${(b as EObject).kind}]"
            }, Charsets.UTF_8)
        } catch (ex: Exception) {
            MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName); return
        }
        status.text = "${f.name}에 글자만 저장했습니다(글자 모양은 빠짐)"
    }

    fun saveBlock() {
        val e = editor() ?: return
        val d = e.selectionDoc() ?: run {
            MDialog.info(root, "블록 저장하기", "먼저 저장할 부분을 고르세요.")
            return
        }
        // The selection gets a throwaway editor that is never shown, only so askTarget can derive
        // a default name and format. The result is not opened as a tab and nothing is marked
        // saved.
        val tmp = EditorView(d, null, null)
        tmp.untitled = (e.file?.nameWithoutExtension ?: e.untitled) + "_블록"
        val r = askTarget(tmp) ?: return
        try {
            Savers.save(d, r.first, r.second)
            status.text = "고른 부분을 ${r.first.name}에 저장했습니다"
        } catch (ex: Exception) {
            MDialog.info(root, "저장하지 못했습니다", ex.message ?: "")
        }
    }

    fun saveAsImage() {
        val e = editor() ?: return
        val f = ask("그림으로 저장하기", "PNG 그림 (*.png)", "png", baseFor(e, "png")) ?: return
        val n = e.pageCount
        // With several pages, the files are named _1, _2 and so on, and one question covers all of
        // them. A single page is written to the chosen name itself.
        if (n > 1 && (1..n).any { File(f.parentFile, "${f.nameWithoutExtension}_$it.png").exists() } &&
            MDialog.ask(root, "파일을 바꿀까요?", "${f.nameWithoutExtension}_1.png … 파일이 이미 있습니다.",
                listOf("취소", "바꾸기"), 1) != 1) return
        for (i in 0 until n) {
            val out = if (n == 1) f else File(f.parentFile, "${f.nameWithoutExtension}_${i + 1}.png")
            // A failed page stops the loop; pages already written stay on disk.
            try { ImageIO.write(e.pageImage(i), "png", out) } catch (ex: Exception) {
                MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName); return
            }
        }
        status.text = if (n == 1) "${f.name}(으)로 저장했습니다"
            else "${n}쪽을 ${f.nameWithoutExtension}_1.png … 로 저장했습니다"
    }

    fun printPreview() {
        val e = editor() ?: return
        val d = JDialog(owner(), "미리 보기", Dialog.ModalityType.APPLICATION_MODAL)
        // Zero-based index into pageImage; currentPage is read as one-based, as the label's page +
        // 1 shows.
        var page = e.currentPage - 1
        // Draws the current page scaled to fit.
        val img = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val im = e.pageImage(page)
                // Fits the page inside the panel while keeping its aspect ratio. A 1200×1720 image
                // in a 720×860 panel gives s = min(0.6, 0.5) = 0.5, drawn 600×860 at x 60, y 0.
                val s = minOf(width.toDouble() / im.width, height.toDouble() / im.height)
                val w = (im.width * s).toInt(); val h = (im.height * s).toInt()
                g.drawImage(im, (width - w) / 2, (height - h) / 2, w, h, null)
            }
        }.apply { preferredSize = Dimension(720, 860) }
        val lbl = label("", 13f)
        fun upd() {
            lbl.text = "${page + 1} / ${e.pageCount}쪽"
            img.repaint()
        }
        val bar = JPanel(FlowLayout(FlowLayout.CENTER, 8, 8)).apply {
            background = Moa.panel
            add(MButton("이전 쪽", null, BtnStyle.SECONDARY) {
                if (page > 0) { page--; upd() }
            })
            add(lbl)
            add(MButton("다음 쪽", null, BtnStyle.SECONDARY) {
                if (page < e.pageCount - 1) { page++; upd() }
            })
            // The modal dialog is disposed before printing, so printing starts with it closed.
            add(MButton("인쇄", null, BtnStyle.PRIMARY) { d.dispose(); e.print() })
            add(MButton("닫기", null, BtnStyle.GHOST) { d.dispose() })
        }
        d.rootPane.registerKeyboardAction({ d.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.rootPane.registerKeyboardAction({
            if (page < e.pageCount - 1) { page++; upd() }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.rootPane.registerKeyboardAction({
            if (page > 0) { page--; upd() }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.contentPane = JPanel(BorderLayout()).apply {
            add(img, BorderLayout.CENTER)
            add(bar, BorderLayout.SOUTH)
        }
        upd()
        // The dialog is modal, so this call returns only after it is disposed.
        d.pack(); d.setLocationRelativeTo(owner()); d.isVisible = true
    }

    /**
     * Full screen is set first; fitting and going to the page run on a later event so they see the
     * relaid-out size.
     */
    fun presentation() {
        val e = editor() ?: return
        fullScreen = true
        SwingUtilities.invokeLater {
            e.fitPage()
            e.gotoPage(e.currentPage)
            status.text = "프레젠테이션 — PageDown/PageUp으로 넘기고 Esc로 나옵니다"
        }
    }

    /**
     * A setting of zero or less disables autosave without counting ticks. With 5 minutes, ticks 5,
     * 10, 15 and so on save.
     */
    private fun autosaveTick() {
        val m = Settings.autosaveMinutes
        if (m <= 0) return
        ticks++
        if (ticks % m != 0) return
        for (t in tabs) {
            val e = t.editor ?: continue
            if (e.dirty) {
                try {
                    e.commitComposition()
                    Savers.save(e.doc,
                        File(Settings.autosaveDir, (e.file?.nameWithoutExtension ?: e.untitled) + "_자동저장.hwpx"),
                        SaveFormat.HWPX)
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Writes a copy of the active document to a temp folder and opens it with the desktop's
     * associated program; the tab's own file is not changed.
     */
    fun openInOffice() {
        val t = active ?: return
        try {
            val (name, data) = when {
                t.editor != null -> {
                    val e = t.editor!!
                    e.commitComposition()
                    val n = e.file?.nameWithoutExtension ?: e.untitled
                    // Documents from docx, moaw or doc files go out as DOCX, and all others as
                    // HWPX; PDF and other views leave through the else branch without doing
                    // anything.
                    if (e.file?.extension?.lowercase() in setOf("docx", "moaw", "doc"))
                        "$n.docx" to DocxWriter.write(e.doc)
                    else "$n.hwpx" to HwpxWriter.write(e.doc)
                }
                t.sheet != null -> {
                    t.sheet!!.commitEdit()
                    "${t.sheet!!.file?.nameWithoutExtension ?: t.sheet!!.untitled}.xlsx" to
                        XlsxWriter.write(t.sheet!!.sheets)
                }
                t.slides != null ->
                    "${t.slides!!.file?.nameWithoutExtension ?: t.slides!!.untitled}.pptx" to
                        Pptx.write(t.slides!!.deck)
                else -> return
            }
            // A fixed folder under the temp directory, so a copy with the same name overwrites the
            // previous one.
            val dir = File(System.getProperty("java.io.tmpdir"), "moa-open").also { it.mkdirs() }
            val f = File(dir, name)
            f.writeBytes(data)
            Desktop.getDesktop().open(f)
            status.text = "${f.name}을(를) 연결된 프로그램으로 열었습니다(사본). 모아 원본은 그대로입니다"
        } catch (ex: Exception) {
            MDialog.info(root, "다른 프로그램으로 열지 못했습니다",
                "이 형식에 연결된 프로그램(한글·워드·엑셀·파워포인트)이 없거나 열 수 없습니다.\n" + (ex.message ?: ""))
        }
    }

    /**
     * The fixed entries come first, followed by the ribbon's palette items.
     */
    fun openPalette(anchor: JComponent = root) {
        val base = listOf(
            Palette.Item("새 문서", "파일", FStatus.DONE) { newDocument() },
            Palette.Item("새 표", "모아 표", FStatus.DONE) { newSheet() },
            Palette.Item("한글·워드·엑셀·파워포인트로 열기", "파일 · 사본으로 열기", FStatus.DONE) { openInOffice() },
            Palette.Item("새 발표", "모아 발표", FStatus.DONE) { newSlides() },
            Palette.Item("불러오기", "파일", FStatus.DONE) { chooseAndOpen() },
            Palette.Item("처음 화면", "보기", FStatus.DONE) { home() },
            Palette.Item("제품 등록", "도움말", FStatus.DONE) { licenseDialog() }
        )
        Palette.show(anchor, base + spec.paletteItems())
    }

    // How many characters a tab title may show, given the room of the top bar.
    private fun tabChars(room: Int): Int {
        // The count cap drops 3 per tab from 30 but never below 8; five tabs give 15.
        var m = (30 - tabs.size * 3).coerceAtLeast(8)
        if (room != Int.MAX_VALUE && tabs.isNotEmpty()) {
            val fixed = markBtn.preferredSize.width + 14 + 80 + 40 + 4 * (tabs.size + 3)
            // Worked example: room 1000, two tabs and a 200-pixel mark button. fixed =
            // 200+14+80+40+4*5 = 354, then ((1000-354)/2 - 84)/12 = 19, and min(24, 19) = 19. The
            // result is never below 2.
            m = m.coerceAtMost((((room - fixed) / tabs.size - 84) / 12).coerceAtLeast(2))
        }
        return m
    }

    fun sheetFind() {
        val v = sheet() ?: return
        val q = JOptionPane.showInputDialog(root, "찾을 글자", "찾기", JOptionPane.PLAIN_MESSAGE) ?: return
        if (!v.find(q)) status.text = "‘${q}’을(를) 찾지 못했습니다"
    }

    fun sheetGoto() {
        val v = sheet() ?: return
        val q = JOptionPane.showInputDialog(root, "칸 주소 (예: B12)", "이동", JOptionPane.PLAIN_MESSAGE) ?: return
        if (!v.gotoCell(q)) status.text = "‘${q}’ 칸으로 갈 수 없습니다"
    }

    fun closeActive() { active?.let { close(it) } }

    private fun close(t: Tab) {
        if (!confirmClose(t)) return
        val i = tabs.indexOf(t); tabs.remove(t)
        center.remove(t.view.component)
        try { t.resource?.close() } catch (_: Exception) {}
        // The tab that slides into the closed tab's index is shown, or the new last one. Closing B
        // in [A,B,C] shows C, closing C shows B, and closing the only tab gives index -1, so the
        // home screen is shown. Closing a tab that is not active keeps the current one.
        show(if (active === t) tabs.getOrNull(i.coerceAtMost(tabs.size - 1)) else active)
    }

    fun home() = show(null)

    /**
     * From the home screen indexOf gives -1, so the first tab is shown; from the last tab it wraps
     * to the first.
     */
    fun nextTab() {
        if (tabs.isNotEmpty()) show(tabs[(tabs.indexOf(active) + 1) % tabs.size])
    }

    fun editor(): EditorView? = active?.editor

    fun zoomIn() = active?.view?.zoomIn()
    fun zoomOut() = active?.view?.zoomOut()
    fun zoomReset() = active?.view?.zoomReset()
    fun fitWidth() = active?.view?.fitWidth()

    fun toggleRibbon() { ribbon.collapsed = !ribbon.collapsed }

    private fun refreshTabs() {
        tabStrip.removeAll()
        // The cap is stored so TopLayout can tell whether a new width would change it.
        val cap = tabChars(tabRoom).also { tabMax = it }
        tabStrip.add(TabChip("홈", HIcon("home", 15, if (active == null) HomeColor.redDeep else HomeColor.soft),
            active == null, false, 8, { home() }, null))
        for (t in tabs) {
            val name = t.name
            // Unsaved tabs use a file name typed by view kind, so their badge shows the kind
            // before there is any file.
            val badgeFile = t.editor?.file ?: t.sheet?.file ?: t.slides?.file
                ?: if (t.editor != null) File("x.moah")
                else if (t.sheet != null) File("x.moax")
                else if (t.slides != null) File("x.moap")
                else t.file
            tabStrip.add(TabChip(name, badgeFor(badgeFile, 18),
                active === t, t.dirty, cap, { show(t) }) { close(t) })
        }
        // The strip is rebuilt from scratch on every call, so this button and its popup are
        // recreated each time.
        MButton(null, Ico(Ico.K.PLUS, 16), BtnStyle.ICON, "새로 만들기") {}
            .also { b ->
                b.addActionListener {
                    MPopup().apply {
                        addItem("MoaHWP 문서", suffix = "Ctrl+N") { newDocument(null, SaveFormat.HWP) }
                        addItem("MoaDoc 문서") { newDocument(null, SaveFormat.DOCX) }
                        addItem("MoaSheet 표") { newSheet("xlsx") }
                        addItem("MoaSlide 발표") { newSlides("pptx") }
                        addSep()
                        addItem("서식 모두 보기…") { home(); start.gallery() }
                    }.show(b, 0, b.height)
                }
            }
            .also { it.preferredSize = Dimension(32, 32) }.let { tabStrip.add(it) }
        tabStrip.revalidate(); tabStrip.repaint()
    }

    /**
     * Only plain files from the drop are opened and directories are skipped; the drop is accepted
     * even when nothing opens.
     */
    private fun installDrop(c: JComponent) {
        c.transferHandler = object : TransferHandler() {
            override fun canImport(s: TransferSupport) =
                s.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
            @Suppress("UNCHECKED_CAST")
            override fun importData(s: TransferSupport): Boolean {
                val files = s.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                files.filter(File::isFile).forEach { open(it) }
                return true
            }
        }
    }

    fun about() {
        val d = JDialog(owner(), "모아오피스 2027 정보", Dialog.ModalityType.APPLICATION_MODAL)
        d.contentPane = JPanel(BorderLayout(0, 16)).apply {
            background = Moa.panel; border = EmptyBorder(26, 30, 22, 30)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 14, 0)).apply {
                isOpaque = false
                // Product logo.
                add(object : JComponent() {
                    override fun getPreferredSize() = Dimension(56, 56)
                    override fun paintComponent(g: Graphics) {
                        MoaLogo.icon(56).paintIcon(this, g, 0, 0)
                    }
                })
                add(JPanel().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
                    add(label("모아오피스 2027", 22f, true))
                    add(label("버전 $APP_VERSION  ·  ${License.statusText()}", 13f, fg = Moa.inkSoft))
                })
            }, BorderLayout.NORTH)
            add(label("<html><div style='width:380px;line-height:1.55'>" +
                "한글·워드·엑셀·PDF 문서를 이 PC 안에서 열고 고칩니다. " +
                "구글 로그인한 경우에만 내 문서함으로 올립니다.<br><br>" +
                "<span style='color:#6E7583'>" +
                "본 제품은 한글과컴퓨터의 \u1112\u119e\u11ab글 문서 파일(.hwp) 공개 문서를 참고하여 개발하였습니다.<br>" +
                "글꼴: 이 PC에 설치된 글꼴과 함께 설치된 무료 글꼴(SIL Open Font License)을 사용합니다." +
                "</span></div></html>", 13.5f, fg = Moa.ink), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(MButton("제품 등록", null, BtnStyle.SECONDARY) {
                    d.dispose(); License.showDialog(owner()); refreshLicense() })
                add(MButton("닫기", null, BtnStyle.PRIMARY) { d.dispose() })
            }, BorderLayout.SOUTH)
        }
        d.pack(); d.isResizable = false; d.setLocationRelativeTo(owner()); d.isVisible = true
    }

    /**
     * Clicking the logo returns to the home screen.
     */
    private inner class MarkButton : JButton("모아오피스 2027", MoaLogo.icon(30)) {
        init {
            isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
            isRolloverEnabled = true; isOpaque = false; isFocusable = false
            font = Moa.ui(16f, true)
            foreground = HomeColor.ink
            iconTextGap = 10
            border = EmptyBorder(4, 2, 4, 6)
            toolTipText = "처음 화면 (Ctrl+Shift+H)"
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { home() }
        }
    }

    /**
     * file is the path the tab was opened with and is updated on save; view decides which of
     * editor, sheet, slides and pdf is non-null.
     */
    private class Tab(var file: File, val view: DocView, val resource: AutoCloseable? = null) {
        val editor get() = view as? EditorView
        val sheet get() = view as? SheetView
        val slides get() = view as? SlideView
        val pdf get() = view as? PdfView
        /**
         * Name order: the view's own file name, else its untitled title, then the tab's file name.
         */
        val name get() = editor?.let { it.file?.name ?: it.untitled }
            ?: sheet?.let { it.file?.name ?: it.untitled }
            ?: slides?.let { it.file?.name ?: it.untitled }
            ?: pdf?.let { it.file.name }
            ?: file.name
        /**
         * Dirty when the wrapped view of any of the four kinds reports unsaved changes; other
         * views never count as dirty.
         */
        val dirty get() = editor?.dirty == true || sheet?.dirty == true
            || slides?.dirty == true || pdf?.dirty == true
    }

    // Lays out logo and tabs on the left, the search pill in the middle and the cloud chip on the right.
    private inner class TopLayout(
        private val left: JComponent,
        private val mid: JComponent,
        private val right: JComponent
    ) : LayoutManager {
        override fun addLayoutComponent(name: String?, comp: Component?) {}

        override fun removeLayoutComponent(comp: Component?) {}

        /**
         * Width is nominal because the parent stretches the bar; only the 56-pixel height matters.
         */
        override fun preferredLayoutSize(parent: Container): Dimension = Dimension(10, 56)

        override fun minimumLayoutSize(parent: Container): Dimension = Dimension(10, 56)

        /**
         * Worked example: width 1200 with 18-pixel side insets gives x0 18 and x1 1182. A 100-wide
         * right part goes at 1082, so room = 1182-100-16-18 = 1048. A left part of 500 leaves free
         * = 532, and the search pill gets 460, centred at x 570.
         */
        override fun layoutContainer(parent: Container) {
            val ins = parent.insets
            val x0 = ins.left
            val x1 = parent.width - ins.right
            val y = ins.top
            val h = (parent.height - ins.top - ins.bottom).coerceAtLeast(0)
            val gap = 16
            val rw = right.preferredSize.width
            right.setBounds(x1 - rw, y, rw, h)
            val room = (x1 - rw - gap - x0).coerceAtLeast(0)
            val lw = left.preferredSize.width.coerceAtMost(room)
            left.setBounds(x0, y, lw, h)
            val free = room - lw - gap
            // Below 170 free pixels the search pill is hidden rather than squeezed.
            if (free >= 170) {
                val mw = free.coerceAtMost(460)
                val mh = mid.preferredSize.height.coerceAtMost(h)
                mid.isVisible = true
                mid.setBounds(x0 + lw + gap + (free - mw) / 2, y + (h - mh) / 2, mw, mh)
            } else {
                mid.isVisible = false
                mid.setBounds(0, 0, 0, 0)
            }
            // A new width is stored, but the tabs are rebuilt only when the title cap changes, and
            // only later on the event thread, so the component tree is not changed during layout
            // and a rebuild cannot cause a rebuild loop.
            if (room != tabRoom) {
                tabRoom = room
                if (tabChars(room) != tabMax) SwingUtilities.invokeLater { refreshTabs() }
            }
        }
    }
}
