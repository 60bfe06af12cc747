/*
 * Builds and runs the main window's content: the top bar with logo, tab strip, search and library
 * chip, the ribbon with an update banner above it, a side library panel, the card-switched work
 * area, and a status bar with license and zoom controls. The constructor wires these parts
 * together in a fixed order, then starts the background update check. Opening files always funnels
 * through open, which is used by the choosers, the home screen, the library panel and the editor
 * hook. Update checking, installing and license display share the status line and the notice slot.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.io.File
import java.util.WeakHashMap
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import javax.swing.filechooser.FileNameExtensionFilter
import java.util.Locale
import javax.swing.JLabel
import java.awt.FileDialog
import java.awt.Frame
import javax.swing.JFrame
import javax.swing.filechooser.FileFilter
import java.awt.Dialog
import javax.swing.JDialog
import javax.swing.JOptionPane
import kotlin.jvm.internal.Ref
import java.awt.datatransfer.DataFlavor
import javax.swing.TransferHandler
import java.awt.Component
import java.awt.Container
import java.awt.Graphics
import java.awt.LayoutManager
import javax.swing.BoxLayout
import javax.swing.JPasswordField

/**
 * 모아 창 안의 모든 것 — 처음 화면·자료실·리본·상태바와 탭별 문서.
 * 모아오피스 2027 의 앱 셸 — 시작 화면([HomeScreen]), 열린 문서 탭, 리본([RibbonSpec])을 한 창에 담는다.
 * owner is called each time a dialog parent or the frame to maximise is needed, rather than being
 * captured once.
 */
class MoaShell(private val owner: () -> Window) {

    /**
     * Open tabs in strip order; indices here drive closing, cycling and which tab takes over after
     * a close.
     * Tabs in opening order; the tab-list popup lists them in this same order.
     * Every open tab; autosave walks this list and skips tabs that have no editor.
     */
    private val tabs = ArrayList<Tab>()
    /**
     * The center panel switches between cards by name; the home screen is registered under
     * "start".
     */
    private val cards = CardLayout()
    /** 카드 전환 대상 패널. */
    private val center = JPanel(cards)

    private val tabStrip = JPanel(TabStripLayout()).apply { isOpaque = false }
    /**
     * 상단 바에서 탭 영역에 남는 너비 — [TopLayout] 이 배치할 때마다 갱신한다.
     * Int.MAX_VALUE means no width is known, so tabChars applies only the tab-count limit.
     */
    private var tabRoom = Int.MAX_VALUE

    private val markBtn: MarkButton by lazy { MarkButton() }
    val status = label(" ", 12.5f, color = Moa.inkSoft)
    /** 지금 탭의 배율을 바꾸는 상태바의 확대 단추. */
    private val zoom = ZoomControl { p -> zoomActive(p) }
    /**
     * Refreshes after the dialog closes, so the chip reflects any license change made in it.
     */
    private val licenseChip = Chip { License.showDialog(owner()); refreshLicense() }

    // ── 콘텐츠 ──
    /**
     * Null means the start screen is showing; sheet(), slides(), hasDocument and refreshRibbon all
     * read this.
     * Null when no tab is open; zoom, focus and the window list then act on nothing.
     * The tab in front; printPreview checks it first and hands off to its sheet when it has one.
     * Null means the home screen is showing rather than any tab.
     * Null when no document tab is open, in which case zoom and tab hints do nothing.
     */
    private var active: Tab? = null

    /**
     * Toggled by the home screen's library button; it is the only thing that shows or hides the
     * library panel.
     * This only matters with no tab open, because show() always keeps the share bar visible while
     * a tab is active.
     */
    private var phoneOpen = false   // 폰 공유 바 토글 상태
    /** 업데이트 알림 띠를 담는 자리. 알림이 있을 때만 내용이 들어간다. */
    private val notice: JPanel = JPanel(BorderLayout()).apply { isOpaque = false }

    /**
     * These callbacks read cloud and root, which are initialized further down, so they are only
     * usable once construction has finished.
     */
    val start = HomeScreen(::chooseAndOpen, ::open,
        { useTemplate(it) }, { newDocument(null, it) }, { newSheet(it) }, { newSlides(it) },
        { phoneOpen = !phoneOpen; cloud.component.isVisible = phoneOpen; root.revalidate() },
        { licenseDialog() },
        { about() },
        { checkUpdateNow() })

    // ── 상단 ──
    /** 루트 — 상단 바·리본·자료실과 작업 영역, 그 아래 상태바를 둔다. */
    val root = JPanel(BorderLayout())
    private val spec = RibbonSpec(this)
    /** 단축키가 바뀌었을 때 부를 콜백. */
    var onKeysChanged: (() -> Unit)? = null
    private val ribbon = Ribbon({ fileMenu(it) }, ::runFeatureId)
    // 현재 붙여 둔 리본 종류 — 종류가 바뀔 때만 갈아 붙인다.
    /** 리본을 어떤 종류의 메뉴로 채웠는지. */
    private var ribbonKind = ""
    /** 자료실 패널 — 처음 화면의 단추로 보이고 숨긴다. */
    private val cloud = CloudPanel(::open, ::chooseIn, { home() },
                           { active?.file?.takeIf { it.isFile } }, { say(it) })

    private lateinit var topBar: JComponent
    private lateinit var bottomBar: JComponent

    var onExit: () -> Unit = {}

    init {
        // Files that the editor asks to open go through the same path as every other open request.
        EditorView.openFileHook = { open(it) }
        center.add(start.component, "start")
        // 왼쪽 명패·탭, 가운데 검색, 오른쪽 자료실 칩을 TopLayout이 한 줄에 놓는다.
        val top = TopBarPanel(BorderLayout(16, 0)).apply {
            border = EmptyBorder(9, 18, 0, 18)
            val left = JPanel(BorderLayout(14, 0)).apply {
                isOpaque = false
                add(markBtn, BorderLayout.WEST)
                add(tabStrip, BorderLayout.CENTER)
            }
            val mid = SearchPill { openPalette(it) }
            val right = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 4)).apply { isOpaque = false
                                      add(cloud.chip) }
            // TopLayout places the three parts itself, so they are added only after it is set.
            layout = TopLayout(left, mid, right)
            add(left); add(mid); add(right)
            preferredSize = Dimension(10, 56)
        }
        val bottom = JPanel(BorderLayout()).apply {
            background = Moa.panel
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Moa.line), EmptyBorder(3, 16, 3, 10))
            add(status, BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                isOpaque = false; add(licenseChip); add(zoom)
            }, BorderLayout.EAST)
            preferredSize = Dimension(10, 34)
        }
        topBar = top; bottomBar = bottom
        // 업데이트 알림이 상단 바 아래·리본 위에 걸리도록 묶는다.
        val work = JPanel(BorderLayout()).apply {
            // The notice slot sits above the ribbon and stays empty until showUpdate fills it.
            add(notice, BorderLayout.NORTH); add(ribbon, BorderLayout.CENTER)
        }
        val north = JPanel(BorderLayout()).apply { add(top, BorderLayout.NORTH); add(work, BorderLayout.CENTER) }
        val main = JPanel(BorderLayout()).apply {
            add(north, BorderLayout.NORTH)
            add(JPanel(BorderLayout()).apply { add(cloud.component, BorderLayout.WEST)
                                       add(center, BorderLayout.CENTER) }, BorderLayout.CENTER)
            add(bottom, BorderLayout.SOUTH)
        }
        root.add(main, BorderLayout.CENTER)
        installDrop(root)
        // Runs only after every panel is in place, so the first display and license state see the
        // finished layout.
        refreshTabs(); refreshLicense(); show(null)
        // 새 버전이 있으면 위에 알려 준다.
        Updater.checkLater { showUpdate(it) }
    }

    /**
     * Replaceable exit action; the update flow calls it after the installer starts.
     */
    var onExitNow: () -> Unit = { System.exit(0) }

    private var untitledNo = 1
    /**
     * One counter is shared by documents, sheets and slides. A new document followed by a new
     * sheet gives "새 문서 1" and "새 표 2".
     */
    private fun newUntitled(prefix: String): String = "$prefix ${untitledNo++}"
    // 손실 안내에서 "그래도 저장"을 고른 에디터마다 그때의 손실 목록을 기억해, 같은 내용이면 다시 묻지 않는다.
    /**
     * Weak keys let entries vanish once their key objects are no longer referenced elsewhere.
     */
    private val lossAck = WeakHashMap<Any, String>()
    private val isMac = System.getProperty("os.name").startsWith("Mac")

    /** 본문 서식 리본 탭 — 한글식과 워드식. */
    internal val hwpTabs by lazy { spec.document() }

    internal val wordTabs by lazy { spec.wordDocument() }

    /** 표를 고르면 붙는 탭들. */
    internal val tableTabs by lazy { spec.tableTabs() }
    internal val imageTabs by lazy { spec.imageTabs() }

    internal val shapeTabs by lazy { spec.shapeTabs() }


    /** 1분마다 자동 저장을 확인한다. */
    private val autosave = Timer(60000) { autosaveTick() }.apply { start() }

    fun runFeatureId(id: String) {
        spec.runById(id, root)
    }

    /**
     * Pairs of command data taken from the ribbon spec.
     */
    fun userCommands(): List<Pair<String, String>> = spec.commandList()

    private fun showUpdate(info: Updater.Info) {
        // Any earlier banner is dropped, so only one update notice is ever shown.
        notice.removeAll()
        notice.add(Updater.banner(info, { doUpdate(info) }, {
            // Dismissing clears the slot and relayouts root so the empty strip collapses.
            notice.removeAll()
            notice.revalidate()
            root.revalidate()
            root.repaint()
        }))
        notice.revalidate()
        root.revalidate()
        root.repaint()
    }

    private fun doUpdate(info: Updater.Info) {
        // Stops if the download returns null; otherwise the user must confirm closing before the
        // installer runs.
        val f = Updater.download(root, info) ?: return
        if (!confirmExit()) return
        // The app exits only when the installer was launched. Otherwise the message depends on
        // whether the user cancelled the admin prompt or the launch failed, and it adds the last
        // error text when there is one.
        if (Updater.runInstaller(f)) {
            onExitNow()
            return
        }
        if (Updater.lastCancelled) {
            MDialog.info(root, tr("업데이트를 시작하지 못했어요"),
                tr("관리자 확인 창에서 ‘예’를 눌러야 설치돼요. 다시 해 주세요."))
        } else {
            MDialog.info(root, tr("업데이트를 시작하지 못했어요"),
                tr("설치 프로그램을 실행하지 못했어요. 홈페이지에서 새 설치 파일을 받아 설치해 주세요.") +
                    if (Updater.lastError.isNotBlank()) "\n(" + Updater.lastError + ")" else "")
        }
    }

    /**
     * Fetches on a background thread so the UI stays responsive, then handles the result on the
     * event thread. No answer means the server could not be reached, a newer version shows the
     * banner, and anything else reports the current version. The status text is cleared in every
     * case.
     */
    fun checkUpdateNow() {
        say(tr("업데이트를 확인하는 중…"))
        val thread = Thread {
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
        }
        // A daemon thread does not keep the JVM alive if the app exits mid-check.
        thread.isDaemon = true
        thread.start()
    }

    fun refreshLicense() {
        start.refresh()
        licenseChip.text = License.statusText()
        // Licensed shows as ok. Otherwise the chip shows warn if editing is still allowed and
        // danger if it is not.
        licenseChip.tone = if (License.state() is License.State.Licensed) Moa.ok
            else if (License.canEdit()) Moa.warn else Moa.danger
        licenseChip.repaint()
    }

    fun chooseAndOpen() {
        // Starts in the folder of the most recent file, or in the default place when there is no
        // recent file.
        val fc = MoaChooser(Recent.list().firstOrNull()?.parentFile)
        fc.dialogTitle = "문서 열기"
        fc.isMultiSelectionEnabled = true
        fc.fileFilter = FileNameExtensionFilter(
            "모아에서 열 수 있는 문서 (모아·한글·워드·엑셀·CSV·PDF·포토샵)",
            *Loader.extensions.toTypedArray())
        if (fc.showOpenDialog(owner()) == JFileChooser.APPROVE_OPTION) {
            // Each selected file is opened in turn, one tab per file.
            fc.selectedFiles.forEach { open(it) }
        }
    }

    /** 주어진 폴더에서 시작하는 열기 대화상자를 연다. 폴더가 아니면 기본 위치에서 시작한다. */
    fun chooseIn(dir: File) {
        // Same dialog as chooseAndOpen, but it starts from the given folder instead of the recent
        // one.
        val fc = MoaChooser(if (dir.isDirectory) dir else null)
        fc.dialogTitle = "문서 열기"
        fc.isMultiSelectionEnabled = true
        fc.fileFilter = FileNameExtensionFilter(
            "모아에서 열 수 있는 문서 (모아·한글·워드·엑셀·CSV·PDF·포토샵)",
            *Loader.extensions.toTypedArray())
        if (fc.showOpenDialog(owner()) == JFileChooser.APPROVE_OPTION)
            fc.selectedFiles.forEach { open(it) }
    }

    fun open(file: File) = openDocument(file)

    /** 읽기는 [OpenDocumentWorker]가 백그라운드에서 하고, HWPX 암호를 물으면 [password]로 다시 부른다. */
    internal fun openDocument(file: File, password: CharArray? = null) {
        // A file already open, compared by absolute path, is brought to the front instead of being
        // loaded again.
        tabs.find { it.file.absoluteFile == file.absoluteFile }?.let { show(it); return }
        status.text = "${file.name} 여는 중…"
        OpenDocumentWorker(file, password, this).execute()
    }

    internal fun addTab(t: Tab) {
        tabs += t
        // The card is keyed by the tab's hash code, the same key show uses.
        center.add(t.view.component, t.hashCode().toString())
        // Status, zoom and ribbon follow a view only while its tab is active.
        t.view.onStatus = { if (active === t) { status.text = t.view.status(); zoom.value = t.view.zoomPercent; refreshRibbon() } }
        t.editor?.let { e ->
            e.onMessage = { say(it) }
            e.onDirty = { refreshTabs() }
            e.onSave = { save(t, false) }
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
            e.onMessage = { say(it) }
            e.onDirty = { refreshTabs() }
            e.onSave = { save(t, false) }
            e.canEdit = { License.canEdit() }
            e.onLocked = { License.showLocked(root); refreshLicense() }
        }
        show(t)
        t.editor?.focus(); t.sheet?.focus(); t.slides?.focus()
    }

    fun newSheet(ext: String? = null, cells: List<Triple<Int, Int, String>>? = null,
                 name: String? = null) {
        val v = SheetView(null).apply {
            untitled = name ?: newUntitled("새 표")
            preferExt = ext
            cells?.let { preset(it) }
        }
        addTab(Tab(File(v.untitled), v))
    }

    fun newSlides(ext: String? = null, deck: Deck? = null, name: String? = null) {
        val v = SlideView(deck ?: Deck()).apply {
            untitled = name ?: newUntitled("새 발표")
            preferExt = ext
        }
        addTab(Tab(File(v.untitled), v))
    }

    fun useTemplate(t: Templates.T) {
        Templates.used(t)
        when (t.kind) {
            Templates.Kind.DOC -> newDocument(t)
            Templates.Kind.SHEET -> newSheet(null, t.cells?.invoke(), t.name)
            Templates.Kind.SLIDE -> newSlides(null, t.deck?.invoke(), t.name)
        }
    }

    fun newDocument(t: Templates.T? = null, fmt: SaveFormat? = null) {
        val doc = t?.build?.invoke() ?: EDoc()
        val e = EditorView(doc, null, null).apply {
            // The "빈 문서" template gets a numbered untitled name, like a plain new document.
            untitled = if (t != null && t.name != "빈 문서") t.name else newUntitled("새 문서"); preferFormat = fmt
        }
        addTab(Tab(File(e.untitled), e))
    }

    fun saveActive(saveAs: Boolean) { active?.let { save(it, saveAs) } }

    internal fun openPdf(file: File, bytes: ByteArray) {
        var pw: String? = null
        if (PdfView.needsPassword(bytes)) {
            val f = JPasswordField(20)
            if (JOptionPane.showConfirmDialog(root, arrayOf(tr("암호가 걸린 PDF예요. 암호를 넣어 주세요."), f),
                    tr("PDF 암호"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                status.text = ""; return
            }
            pw = String(f.password)
        }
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
        try { view = PdfView(file, bytes, pw, host) } catch (e: Exception) {
            MDialog.info(root, tr("PDF를 열지 못했습니다"),
                if (pw != null) tr("암호가 맞지 않거나 손상된 PDF예요.")
                else e.message ?: e.javaClass.simpleName)
            status.text = ""; return
        }
        // The PdfView is also the tab's resource, so closing the tab closes it.
        addTab(Tab(file, view, view))
    }


/*
 * Saves one document tab and reports whether anything was written. PDF tabs save through their own
 * object, and tabs with a sheet or slides go to saveOther. Text-editor tabs go through these steps
 * in order: license check, choosing a target, format checks, placeholder and loss warnings, an
 * optional backup, and then the write. Every successful write updates the tab, recent list, home
 * screen, tab strip and cloud panel. The lossAck map remembers which loss warnings were accepted
 * per editor.
 */
    /**
     * Every cancel, refusal or exception path returns false; true means a file was written.
     */
    private fun save(t: Tab, saveAs: Boolean): Boolean {
        t.pdf?.let { p ->
            val ok = p.save(saveAs)
            if (ok) {
                t.file = p.file
                Recent.add(p.file)
                start.refresh()
                refreshTabs()
            }
            return ok
        }
        // A tab here with no editor counts as view-only, and the license check runs only after
        // that.
        if (t.sheet == null && t.slides == null) {
            val e = t.editor ?: run {
                MDialog.info(root, "저장할 수 없는 문서", "이 문서는 보기만 할 수 있습니다.")
                return false
            }
            if (!License.canEdit()) {
                License.showLocked(root)
                return false
            }
            e.commitComposition()
            var target = e.file
            var fmt = target?.let { SaveFormat.of(it) }
            // The user picks a target if any of these hold: save-as, no file, no saved format, an
            // unrecognised extension, or a password-protected document whose format isn't HWPX.
            if (saveAs || target == null || e.savedFormat == null || fmt == null ||
                e.documentPassword != null && fmt != SaveFormat.HWPX
            ) {
                val r = askTarget(e) ?: return false
                target = r.first
                fmt = r.second
            }
            // The dialog may still return a non-HWPX format, so the password rule is checked again
            // after it.
            if (e.documentPassword != null && fmt != SaveFormat.HWPX) {
                MDialog.info(root, "HWPX로 저장해 주세요", "암호가 설정된 문서는 HWPX로 저장할 수 있어요.")
                return false
            }
            // 이 형식으로는 저장되지 않고 자리 표시로만 남는 개체들
            val objs = e.doc.objects().filter { !fmt!!.keeps(it) }
            // This warning is skipped when the format equals the last saved format, so repeated
            // saves in one format ask only once.
            if (objs.isNotEmpty() && e.savedFormat != fmt.ext) {
                val kinds = objs.map { it.kind }.distinct().joinToString("·")
                val answer = MDialog.ask(
                    root,
                    fmt.ext.uppercase(Locale.ROOT) + "로 저장할까요?",
                    "이 문서의 " + kinds + " 은(는) 아직 " + fmt.ext.uppercase(Locale.ROOT) +
                        "로 저장되지 않고 [" + kinds + "] 표시로 남습니다.\n" +
                        "표는 HWPX·모아 문서(.moah)·DOCX로, 그림은 모아 워드(.moaw)·DOCX로 저장하면 그대로 남아요.",
                    listOf("취소", "그래도 저장"),
                    1,
                )
                if (answer != 1) return false
            }
            val losses = LossCheck.doc(e.doc, fmt!!)
            // For example, DOCX with losses a and b gives "docx:a|b"; a change in format or in the
            // losses asks again.
            val lossKey = fmt.ext + ":" + losses.joinToString("|")
            if (losses.isNotEmpty() && lossAck[e] != lossKey) {
                // For an HWP target, the copy is written as HWPX so that nothing is lost.
                val copyExt = if (fmt == SaveFormat.HWP) "hwpx" else fmt.ext
                val msg = tr("이 형식으로 저장하면 다음이 바뀌어요:") +
                    "\n• " + losses.joinToString("\n• ") + "\n\n" +
                    (if (fmt == SaveFormat.HWP) tr("HWPX로 저장하면 모두 그대로 남아요.")
                    else tr("원본은 그대로 두고 복사본으로 저장할 수 있어요."))
                when (
                    MDialog.ask(
                        root,
                        tr("저장하기 전에 확인해 주세요"),
                        msg,
                        listOf(
                            tr("취소"),
                            if (fmt == SaveFormat.HWP) tr("HWPX 복사본으로 저장") else tr("복사본으로 저장"),
                            tr("그래도 저장"),
                        ),
                        1,
                    )
                ) {
                    1 -> {
                        // This choice writes a copy beside the target and returns early, and the
                        // editor then points at the copy. If the copy's extension is unrecognised,
                        // the format falls back to fmt, and the password is passed only for HWPX.
                        val copy = LossCheck.copyOf(target!!, copyExt)
                        val cf = SaveFormat.of(copy) ?: fmt
                        return try {
                            Savers.save(e.doc, copy, cf, if (cf == SaveFormat.HWPX) e.documentPassword else null)
                            e.file = copy
                            e.savedFormat = cf.ext
                            t.file = copy
                            e.markSaved()
                            Recent.add(copy)
                            start.refresh()
                            refreshTabs()
                            status.text = I18n.tf("{0}에 저장했습니다", copy.name)
                            cloud.afterSave(copy)
                            true
                        } catch (ex: Exception) {
                            MDialog.info(root, tr("저장하지 못했습니다"), ex.message ?: ex.javaClass.simpleName)
                            false
                        }
                    }
                    // "Save anyway" records the key and continues to the normal write below.
                    2 -> lossAck[e] = lossKey
                    else -> return false
                }
            }
            return try {
                // A backup is made only when the setting is on and there is no password; a backup
                // failure never blocks the save.
                if (Settings.backup && e.documentPassword == null) {
                    if (target!!.exists()) {
                        try {
                            target.copyTo(File(target.parentFile, target.name + ".bak"), true)
                        } catch (ignored: Exception) {
                        }
                    }
                }
                // If this throws, the editor's file, format and saved state are left unchanged.
                Savers.save(e.doc, target!!, fmt, e.documentPassword)
                e.file = target
                e.savedFormat = fmt.ext
                t.file = target
                e.markSaved()
                Recent.add(target)
                start.refresh()
                refreshTabs()
                status.text = target.name + "에 저장했습니다"
                cloud.afterSave(target)
                true
            } catch (ex: Exception) {
                MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName)
                false
            }
        }
        // Only tabs with a sheet or slides reach this call.
        return saveOther(t, saveAs)
    }

    private fun saveOther(t: Tab, saveAs: Boolean): Boolean {
        if (!License.canEdit()) { License.showLocked(root); return false }
        val sh = t.sheet; val sl = t.slides
        sh?.commitEdit()
        val opts = if (sh != null) listOf(
            "moax" to "모아 표 (*.moax)", "xlsx" to "엑셀 통합 문서 (*.xlsx)",
            "csv" to "CSV (쉼표로 분리, 첫 시트) (*.csv)")
        else listOf("moap" to "모아 발표 (*.moap)", "pptx" to "파워포인트 발표 (*.pptx)")
        var target = sh?.file ?: sl?.file
        // The current extension counts only when the target is an existing file. Otherwise the
        // view's preferred extension is used.
        var ext = target?.let { f -> f.extension.lowercase().takeIf { f.isFile } }
            ?: sh?.preferExt ?: sl?.preferExt
        val saved = sh?.savedFormat ?: sl?.savedFormat
        // The dialog opens for Save As, for a view never saved, or when the extension is not one
        // of this kind's options.
        if (saveAs || target == null || saved == null || opts.none { it.first == ext }) {
            // The default folder is that of the most recent file, else Documents in the home
            // folder. The default name is the untitled name.
            val base = target ?: File(Recent.list().firstOrNull()?.parentFile
                ?: File(System.getProperty("user.home"), "Documents"), sh?.untitled ?: sl?.untitled ?: "모아")
            val filters = opts.map { (e, d) -> FileNameExtensionFilter(tr(d), e) }
            val chooser = JFileChooser(base.parentFile).apply {
                dialogTitle = "다른 이름으로 저장"; isAcceptAllFileFilterUsed = false
                filters.forEach { addChoosableFileFilter(it) }
                // An extension not in opts falls back to the first option.
                fileFilter = filters[opts.indexOfFirst { it.first == ext }.coerceAtLeast(0)]
                selectedFile = File(base.parentFile, base.nameWithoutExtension)
            }
            if (chooser.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION) return false
            // The format comes from the chosen filter, not from the typed name. A missing
            // extension is appended, so "a.xlsx" under the CSV filter becomes "a.xlsx.csv".
            ext = (chooser.fileFilter as FileNameExtensionFilter).extensions.first()
            val f = chooser.selectedFile
            target = if (f.extension.equals(ext, true)) f else File(f.parentFile, f.name + ".$ext")
            if (target.exists() && MDialog.ask(root, "파일을 바꿀까요?", "${target.name} 파일이 이미 있습니다.",
                    listOf("취소", "바꾸기"), 1) != 1) return false
        }
        return try {
            // The else branch only ever sees "pptx". ext is always one of the listed options by
            // this point, and sheets only have the three sheet options.
            val bytes = when (ext) {
                "moax" -> MoaFormat.wrap(XlsxWriter.write(sh!!.sheets), MoaKind.SHEET)
                "xlsx" -> XlsxWriter.write(sh!!.sheets)
                "csv" -> XlsxWriter.csv(sh!!.sheets.first())
                "moap" -> MoaFormat.wrap(Pptx.write(sl!!.deck), MoaKind.SLIDE)
                else -> Pptx.write(sl!!.deck)
            }
            // The bytes are checked before the target is touched, with Savers.verify or by
            // re-reading through Pptx.read. If the check throws, the existing file and its backup
            // stay as they were. CSV output is not checked.
            if (ext == "moax" || ext == "xlsx") Savers.verify(bytes, "check.xlsx")
            else if (ext != "csv") Pptx.read(bytes)
            val tg = target!!
            // The backup copy is best effort, and failing to write .bak does not stop the save.
            if (Settings.backup && tg.exists())
                try { tg.copyTo(File(tg.parentFile, tg.name + ".bak"), overwrite = true) } catch (_: Exception) {}
            // The bytes go first to a hidden temp file beside the target and then replace it by
            // rename. A failed write therefore leaves the old file in place.
            val tmp = File(tg.parentFile, ".${tg.name}.moa-tmp")
            tmp.writeBytes(bytes)
            // The target is deleted first because File.renameTo can fail when the destination
            // exists. If the rename still fails, the bytes are written directly and the temp file
            // is removed.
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

/*
 * Hosts the document tabs of a desktop office window: each tab's view sits as a card in a
 * card-layout centre panel. The status bar, zoom control, phone-share bar, window icon and ribbon
 * are kept in step with whichever tab is active. show() is the single switch point: it records the
 * active tab and product, then calls refreshTabs and refreshRibbon in that order. refreshRibbon
 * rebuilds the ribbon only when its computed kind string changes, which is why toggleRibbonStyle
 * clears ribbonKind first. Save targets come from askTarget, which uses a native FileDialog on
 * macOS and a JFileChooser elsewhere, with withExt settling the final extension.
 */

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

    /** 저장 대화상자가 열 폴더 — 없거나 쓸 수 없으면 문서 폴더, 그것도 없으면 홈 폴더. */
    private fun safeDir(dir: File?): File =
        dir?.takeIf { it.isDirectory && it.canWrite() }
            ?: File(System.getProperty("user.home"), "Documents").takeIf { it.isDirectory }
            ?: File(System.getProperty("user.home"))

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
            // A typed name without a recognised save extension gets the current one, so "report"
            // becomes "report.moah" when cur is MOAH; a recognised extension the user typed
            // decides the format instead.
            val f = if (SaveFormat.of(picked) != null) picked
            else File(picked.parentFile, "${picked.name}.${cur.ext}")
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

    /** 리본을 갱신한 뒤 제목이 [title] 인 탭을 연다. */
    fun showContextTab(title: String): Boolean {
        // Refreshing first attaches any table, image or shape tabs, so showTab can find a context
        // title; the result says whether it was found.
        refreshRibbon()
        return ribbon.showTab(title)
    }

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
            topBar.isVisible = !v; cloud.component.isVisible = !v && (active != null || phoneOpen); ribbon.isVisible = !v && ribbonKind != "none"; bottomBar.isVisible = !v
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
                "그림 (PNG·JPG·GIF·BMP)", *arrayOf("png", "jpg", "jpeg", "gif", "bmp")) ?: return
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
            "그림 (PNG·JPG·GIF·BMP)", *arrayOf("png", "jpg", "jpeg", "gif", "bmp")) ?: return
        try {
            e.insertImage(f)
        } catch (ex: Exception) {
            MDialog.info(root, "그림을 넣지 못했습니다", ex.message ?: "그림을 읽을 수 없습니다.")
        }
    }

/*
 * Holds the document window's body: a list of open tabs with one active tab, and a status label
 * that most actions write their result into. Each public action first looks up the active view
 * through editor() or slides() and quietly returns when that gives null. It then runs a file
 * chooser or dialog owned by the owner() window and hands the chosen file to the view. Save
 * actions share one pattern: a default name next to the current file or in the user's Documents
 * folder, the extension forced on, and a prompt before replacing an existing file. Document
 * comparison matches paragraphs with an LCS table and shows the result read-only.
 */
// 문서 창 셸 — 여러 문서를 탭으로 열고, 상태 바에 메시지를 보여 줘요.
// 셸이 활성 탭의 뷰에 동작을 적용해요.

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
            RibbonSpec.pickFile(owner(), "동영상 넣기", "동영상 (MP4·MOV·AVI·WMV·MKV·WEBM)", *arrayOf("mp4", "m4v", "mov", "avi", "wmv", "mkv", "webm", "mpg", "mpeg"))
        else
            RibbonSpec.pickFile(owner(), "소리 넣기", "소리 (MP3·WAV·M4A·AAC·WMA·OGG·FLAC)", *arrayOf("mp3", "wav", "m4a", "aac", "wma", "ogg", "flac", "aif", "aiff", "au"))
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
    internal fun notReadyFeature(f: Feature) {
        status.text =
            if (f.excluded) "‘${f.name}’ — ${f.note}"
            else "‘${f.name}’은(는) 다음 업데이트에서 제공됩니다 (HWP-${f.id})"
    }

    fun setZoom(p: Int) { active?.view?.zoomPercent = p }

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
        val f = RibbonSpec.pickFile(owner(), "텍스트 파일 불러오기", "텍스트 문서 (*.txt)", *arrayOf("txt")) ?: return
        // newDecoder() reports malformed bytes by throwing, which sends non-UTF-8 files to MS949;
        // after decoding, a leading BOM is dropped and CRLF becomes LF.
        val txt = f.readBytes().let { b ->
            try { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)).toString() }
            catch (e: Exception) { String(b, java.nio.charset.Charset.forName("MS949")) }
        }.removePrefix("\ufeff").replace("\r\n", "\n")
        // One EPara per line; an empty file still yields one empty paragraph, since split returns
        // a single empty string.
        val blocks = ArrayList<EBlock>(txt.split('\n').map { l -> EPara().apply { insert(0, l, CharFmt.DEFAULT) } })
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
        try {
            f.writeText(e.doc.blocks.joinToString("\r\n") { b -> blockText(b) }, Charsets.UTF_8)
        } catch (ex: Exception) {
            MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName); return
        }
        status.text = "${f.name}에 글자만 저장했습니다(글자 모양은 빠짐)"
    }

    // 문서 비교 — 지금 문서와 고른 문서를 LCS로 문단 단위로 맞춰, 넣은 문단(초록)·지운 문단(빨강
    // 취소선)을 읽기 전용으로 보여 줘요 — 실제로 합치지는 않아요.
    fun compareDocs() {
        fun esc(t: String): String =
            t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        val e = editor() ?: return
        val f = RibbonSpec.pickFile(owner(), "비교할 문서", "한글·워드 문서", *arrayOf("hwp", "hwpx", "docx", "doc", "moah", "moaw")) ?: return
        // A failed load, a result that isn't Loader.Loaded, or a non-editor view all end as null
        // and a "could not open" message.
        val other = try {
            ((Loader.load(f).invoke() as Loader.Loaded).view as? EditorView)?.doc
        } catch (e1: Exception) {
            null
        }
        if (other == null) { MDialog.info(root, "문서 비교", "${f.name}을(를) 열지 못했습니다."); return }
        val a = docLines(e.doc); val b = docLines(other)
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

/*
 * Implements the shell's document commands: mail merge from a spreadsheet, saving a selection or
 * each page as PNG, a modal print preview, presentation launch and periodic autosave. Each command
 * starts from the current editor and stops quietly when there is none. Mail merge and autosave
 * call commitComposition first, so text still being composed is part of what they read. Results go
 * into a new tab or a file, and a short message is written to the status label. The open tabs, the
 * active tab and the root panel are shared by all commands; root is the parent of their message
 * dialogs.
 */
// This file is part of MoaShell, a long class split over several files.
// It covers the mail-merge commands, saving a selection or an image,
// print preview, presentation, and the autosave timer. The members below
// belong to the other files and are used here:
//   fun addTab(tab: Tab)
//   private fun askTarget(e: EditorView): Pair<File, SaveFormat>?
//   private fun ask(title: String, desc: String, ext: String, base: File): File?
//   private fun baseFor(e: EditorView, ext: String): File
//   fun editor(): EditorView?
//   private fun updatePreview(lbl: JLabel, page: Ref.IntRef, e: EditorView, img: JComponent)
//   class PagePreview(e: EditorView, page: Ref.IntRef)
//   class Tab

    // ── File: 메일 머지 · 선택/이미지 저장 · 자동 저장 ─────────────────────────
    fun mailMerge() {
        val e = editor() ?: return
        e.commitComposition()
        val f = RibbonSpec.pickFile(owner(), "메일 머지 자료(첫 행 = 필드 이름)",
            "표 파일", *arrayOf("xlsx", "xls", "csv", "moax")) ?: return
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
            if (k > 0) (part.firstOrNull() as? EPara)?.let { if (it.sec == null) it.pfmt = it.pfmt.copy(pageBreakBefore = true) }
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
        if (n > 1 && (0 until n).any { File(f.parentFile, "${f.nameWithoutExtension}_${it + 1}.png").exists() } &&
            MDialog.ask(root, "파일을 바꿀까요?", "${f.nameWithoutExtension}_1.png … 파일이 이미 있습니다.",
                listOf("취소", "바꾸기"), destructiveAt = 1) != 1) return
        for (i in 0 until n) {
            // With one page the chosen file is written as is. With more pages the chosen name is
            // not written; for report.png and 3 pages the files are report_1.png, report_2.png and
            // report_3.png in the same folder.
            val out = if (n == 1) f else File(f.parentFile, "${f.nameWithoutExtension}_${i + 1}.png")
            try { javax.imageio.ImageIO.write(e.pageImage(i), "png", out) } catch (ex: Exception) {
                MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName); return
            }
        }
        status.text = if (n == 1) "${f.name}(으)로 저장했습니다"
                      else "${n}쪽을 ${f.nameWithoutExtension}_1.png … 로 저장했습니다"
    }

    /** 인쇄 미리 보기 — 현재 쪽을 크게 보여 주고 쪽을 넘기면서 확인한다. */
    fun printPreview() {
        (active?.sheet)?.let { it.printPreview(); return }   // 시트 자리는 표 인쇄를 미리 본다
        val e = editor() ?: return
        val d = JDialog(owner(), "미리 보기", Dialog.ModalityType.APPLICATION_MODAL)
        // Holds the zero-based page index that the buttons, the keys and PagePreview all read and
        // change, starting at the editor's current page.
        val page = Ref.IntRef().apply { element = e.currentPage - 1 }
        val img = PagePreview(e, page).apply { preferredSize = Dimension(720, 860) }
        val lbl = label("", 13f)
        val bar = JPanel(FlowLayout(FlowLayout.CENTER, 8, 8)).apply {
            background = Moa.panel
            add(MButton("이전 쪽", null, BtnStyle.SECONDARY) { if (page.element > 0) { page.element--; updatePreview(lbl, page, e, img) } })
            add(lbl)
            // Buttons and keys keep the index within 0..pageCount-1 and redraw only when it
            // actually moves.
            add(MButton("다음 쪽", null, BtnStyle.SECONDARY) { if (page.element < e.pageCount - 1) { page.element++; updatePreview(lbl, page, e, img) } })
            // The dialog closes before printing starts, so the print step runs with the modal
            // preview gone.
            add(MButton("인쇄", null, BtnStyle.PRIMARY) { d.dispose(); e.print() })
            add(MButton("닫기", null, BtnStyle.GHOST) { d.dispose() })
        }
        d.rootPane.registerKeyboardAction({ d.dispose() }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.rootPane.registerKeyboardAction({ if (page.element < e.pageCount - 1) { page.element++; updatePreview(lbl, page, e, img) } }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.rootPane.registerKeyboardAction({ if (page.element > 0) { page.element--; updatePreview(lbl, page, e, img) } }, javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.contentPane = javax.swing.JPanel(java.awt.BorderLayout()).apply { add(img, java.awt.BorderLayout.CENTER); add(bar, java.awt.BorderLayout.SOUTH) }
        // The first update fills the label and image before pack sizes the dialog; because the
        // dialog is modal, setting it visible blocks until it closes.
        updatePreview(lbl, page, e, img); d.pack(); d.setLocationRelativeTo(owner()); d.isVisible = true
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

/*
 * Runs the desktop window's tabbed workspace: a list of open tabs, one of which (or none, for the
 * home screen) is active and shown in the center panel. Commands from the palette, ribbon and tab
 * strip act on the active tab's editor, sheet or slides view. Closing a tab, switching tabs or
 * resizing rebuilds the tab strip through refreshTabs, which reads tabs, active and tabRoom
 * together. Files dropped onto a component go through installDrop, and the active document can be
 * exported to a temporary copy and handed to the system's associated program.
 */

    fun editor(): EditorView? = active?.editor

    /** 탭 글자 수 상한 — 창 폭과 탭 수에 맞춰 tabChars()가 정한다. */
    private var tabMax = 10
    /**
     * Only the active tab is exported; with no active tab or an unrecognised tab kind the method
     * returns without doing anything.
     */
    fun openInOffice() {
        val t = active ?: return
        try {
            val (name, bytes) = when {
                t.editor != null -> {
                    // The pending composition is committed before writing, so the exported bytes
                    // include it.
                    val d = t.editor!!; d.commitComposition()
                    val base = d.file?.nameWithoutExtension ?: d.untitled
                    // A docx, moaw or doc file is exported as .docx; any other extension, or an
                    // unsaved document whose extension is null, is exported as .hwpx.
                    if (d.file?.extension?.lowercase() in setOf("docx", "moaw", "doc"))
                        "$base.docx" to DocxWriter.write(d.doc) else "$base.hwpx" to HwpxWriter.write(d.doc)
                }
                t.sheet != null -> { t.sheet!!.commitEdit()
                    val base = t.sheet!!.file?.nameWithoutExtension ?: t.sheet!!.untitled
                    "$base.xlsx" to XlsxWriter.write(t.sheet!!.sheets) }
                t.slides != null -> {
                    val base = t.slides!!.file?.nameWithoutExtension ?: t.slides!!.untitled
                    "$base.pptx" to Pptx.write(t.slides!!.deck) }
                else -> return
            }
            // The copy goes into a fixed "moa-open" folder under the temp directory, so exporting
            // a file with the same name again overwrites the earlier copy.
            val f = java.io.File(System.getProperty("java.io.tmpdir"), "moa-open").apply { mkdirs() }
                .let { java.io.File(it, name) }
            f.writeBytes(bytes)
            // Opens the file with the program the operating system associates with its extension;
            // a missing association or an unsupported desktop throws, and the catch shows the
            // dialog instead.
            java.awt.Desktop.getDesktop().open(f)
            status.text = "${f.name}을(를) 연결된 프로그램으로 열었습니다(사본). 모아 원본은 그대로입니다"
        } catch (ex: Exception) {
            MDialog.info(root, "다른 프로그램으로 열지 못했습니다",
                "이 형식에 연결된 프로그램(한글·워드·엑셀·파워포인트)이 없거나 열 수 없습니다.\n" + (ex.message ?: ""))
        }
    }

    fun openPalette(anchor: JComponent = root) {
        // The fixed shell items come first, followed by the items from the ribbon spec.
        Palette.show(anchor, listOf(
            Palette.Item("새 문서", "파일", FStatus.DONE, { newDocument() }),
            Palette.Item("새 표", "모아 표", FStatus.DONE, { newSheet() }),
            Palette.Item("한글·워드·엑셀·파워포인트로 열기", "파일 · 사본으로 열기", FStatus.DONE, { openInOffice() }),
            Palette.Item("새 발표", "모아 발표", FStatus.DONE, { newSlides() }),
            Palette.Item("불러오기", "파일", FStatus.DONE, { chooseAndOpen() }),
            Palette.Item("처음 화면", "보기", FStatus.DONE, { home() }),
            Palette.Item("제품 등록", "도움말", FStatus.DONE, { licenseDialog() })
        ) + spec.paletteItems())
    }

    private fun tabChars(room: Int): Int {
        // Starts at 30 characters and loses 3 for each tab, never going below 8.
        var m = (30 - tabs.size * 3).coerceAtLeast(8)
        if (room != Int.MAX_VALUE && tabs.isNotEmpty()) {
            val fixed = markBtn.preferredSize.width + 14 + 80 + 40 + 4 * (tabs.size + 3)
            // The room left after the fixed widths is shared among the tabs, then 84 is taken off
            // each and the rest divided by 12, with a minimum of 2. If markBtn were 38 wide with 4
            // tabs and room 1200: fixed = 38+14+80+40+28 = 200, (1000/4 − 84)/12 = 13, so m =
            // min(18, 13) = 13.
            m = m.coerceAtMost((((room - fixed) / tabs.size - 84) / 12).coerceAtLeast(2))
        }
        return m
    }

    fun sheetFind() {
        val v = sheet() ?: return
        val q = JOptionPane.showInputDialog(root, "찾을 글자", "찾기", JOptionPane.PLAIN_MESSAGE) ?: return
        if (!v.find(q)) status.text = "‘$q’을(를) 찾지 못했습니다"
    }

    fun sheetGoto() {
        val v = sheet() ?: return
        val ref = JOptionPane.showInputDialog(root, "칸 주소 (예: B12)", "이동", JOptionPane.PLAIN_MESSAGE) ?: return
        if (!v.gotoCell(ref)) status.text = "‘$ref’ 칸으로 갈 수 없습니다"
    }

    fun closeActive() { active?.let { close(it) } }

    /** 닫기 전 미저장 점검. */
    private fun close(t: Tab) {
        if (!confirmClose(t)) return
        // The index is read before removal so the neighbour that moves into that slot can become
        // active.
        val idx = tabs.indexOf(t); tabs.remove(t)
        center.remove(t.view.component)
        // Overwrites the tab's document password with zero characters before the tab is dropped.
        t.editor?.documentPassword?.fill('\u0000')
        // Close failures are swallowed so the tab is still removed and another view is shown.
        try { t.resource?.close() } catch (e: Exception) {}
        // Closing the last of three tabs (idx 2) selects index 1; if no tabs remain, idx is
        // limited to −1, getOrNull gives null and the home screen is shown.
        show(if (active == t) tabs.getOrNull(idx.coerceAtMost(tabs.size - 1)) else active)
    }

    fun home() = show(null)

    /** 탭을 순환 전환한다. */
    fun nextTab() { if (tabs.isNotEmpty()) show(tabs[(tabs.indexOf(active) + 1) % tabs.size]) }

    fun zoomIn() = active?.view?.zoomIn()
    fun zoomOut() = active?.view?.zoomOut()
    fun zoomReset() = active?.view?.zoomReset()
    fun fitWidth() = active?.view?.fitWidth()
    fun toggleRibbon() { ribbon.collapsed = !ribbon.collapsed }

    private fun refreshTabs() {
        tabStrip.removeAll()
        tabMax = tabChars(tabRoom)   // 창 크기가 바뀌면 탭 글자수도 따라 변한다
        // 처음 화면 탭(항상 첫 번째)
        val homeTab = TabChip("홈", HIcon("home", 15, if (active == null) HomeColor.redDeep else HomeColor.soft),
            active == null, false, 8, onClick = { home() }, onClose = null)
        // The home chip is always added first, ahead of every document tab.
        homeTab.putClientProperty("moa.role", "home"); tabStrip.add(homeTab)
        for (t in tabs) {
            val host = t.editor?.file ?: t.sheet?.file ?: t.slides?.file
                ?: when { t.editor != null -> java.io.File("x.moah")
                    t.sheet != null -> java.io.File("x.moax")
                    t.slides != null -> java.io.File("x.moap")
                      else -> t.file }
            val chip = TabChip(t.name, badgeFor(host, 18), active == t, t.dirty, tabMax,
                onClick = { show(t) }, onClose = { close(t) })
            chip.putClientProperty("moa.role", "tab"); chip.putClientProperty("moa.active", active == t)
            tabStrip.add(chip)
        }
        // 열린 문서 팝업 메뉴(파일 형식으로 묶어 보여주기)
        val more = MButton(null, Ico(Ico.K.CHEVRON_DOWN, 16), BtnStyle.ICON, "열린 문서 모두 보기") {}
        more.addActionListener {
            val pop = javax.swing.JPopupMenu()
            if (tabs.isEmpty()) pop.add(javax.swing.JMenuItem("열린 문서 없음").also { it.isEnabled = false })
            // Tabs are grouped by badge label, and toSortedMap orders the groups by that label.
            tabs.groupBy { badgeFor(it.editor?.file ?: it.sheet?.file ?: it.slides?.file
                ?: when { it.editor != null -> java.io.File("x.moah"); it.sheet != null -> java.io.File("x.moax")
                    it.slides != null -> java.io.File("x.moap"); else -> it.file }).label }
                .toSortedMap().forEach { (_, group) ->
                    group.forEach { t ->
                        val mark = when { active == t -> "● "; t.dirty -> "● "; else -> "" }
                        pop.add(javax.swing.JMenuItem(mark + t.name).also { it.addActionListener { show(t) } })
                    }
                }
            // 버튼 바로 아래 왼쪽에 맞춰 띄운다
            pop.show(more, 0, more.height)
        }
        more.preferredSize = Dimension(36, 32); more.putClientProperty("moa.role", "more"); tabStrip.add(more)
        val plus = MButton(null, Ico(Ico.K.PLUS, 16), BtnStyle.ICON, "새로 만들기") {}
        plus.addActionListener { showNewMenu(plus) }
        plus.preferredSize = Dimension(32, 32)
        plus.putClientProperty("moa.role", "plus"); tabStrip.add(plus)
        tabStrip.revalidate(); tabStrip.repaint()
    }

    private fun installDrop(c: JComponent) {
        // Accepts only file-list drags; folders in the list are skipped and each remaining file is
        // opened in turn.
        c.transferHandler = object : TransferHandler() {
            override fun canImport(s: TransferSupport) = s.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
            @Suppress("UNCHECKED_CAST")
            override fun importData(s: TransferSupport): Boolean {
                (s.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>)
                    .filter { it.isFile }.forEach { open(it) }
                // Reports success even when every dropped entry was filtered out.
                return true
            }
        }
    }


/*
 * Builds the main application window's shell: a start screen, one tab per open document, a ribbon,
 * a status line and a custom top bar. Open documents live in the tabs list, and the active field
 * points at the tab whose view receives zoom changes and whose hints reach the status label.
 * Popups for the tab list and the new-document menu call back into show, newDocument, newSheet and
 * newSlides. The about dialog and document-comparison helpers build HTML text for labels.
 * TopLayout records the width left for tabs in tabRoom each time it lays out the bar.
 */

    // ──────────────────────────── 정보(제품 등록) ────────────────────────────

    /** 정보 창 — 표식, 버전·등록 상태, 안내 문구와 함께 제품 등록 버튼을 보여 준다. */
    fun about() {
        // The modal dialog blocks until it is closed, so the code after setVisible runs only once
        // the dialog is gone.
        val d = JDialog(owner(), "모아오피스 2027 정보", Dialog.ModalityType.APPLICATION_MODAL)
        d.contentPane = JPanel(BorderLayout(0, 16)).apply {
            background = Moa.panel
            border = EmptyBorder(26, 30, 22, 30)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 14, 0)).apply {
                isOpaque = false
                add(object : JComponent() {
                    private val icon = MoaLogo.icon(48)
                    override fun getPreferredSize() = Dimension(icon.iconWidth, icon.iconHeight)
                    override fun paintComponent(g: Graphics) = icon.paintIcon(this, g, 0, 0)
                })
                add(JPanel().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    isOpaque = false
                    add(label("모아오피스 2027", 22f, true))
                    add(label("버전 " + APP_VERSION + "  ·  " + License.statusText(), 13f, color = Moa.inkSoft))
                })
            }, BorderLayout.NORTH)
            add(
                label(
                    "<html><div style='width:380px;line-height:1.55'>HWP·DOCX·XLSX·PPTX·PDF 문서를 이 PC 안에서 열고 고칩니다. 구글 로그인한 경우에만 내 문서함으로 올립니다.<br><br><span style='color:#6E7583'>본 제품은 한글과컴퓨터의 한/글 문서 파일(.hwp) 공개 문서를 참고하여 개발하였습니다.<br>글꼴: 이 PC에 설치된 글꼴과 함께 설치된 무료 글꼴(SIL Open Font License)을 사용합니다.</span></div></html>",
                    13.5f,
                    color = Moa.ink,
                ),
                BorderLayout.CENTER,
            )
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(MButton("제품 등록", null, BtnStyle.SECONDARY) {
                    // The about dialog is disposed before the registration dialog opens, and
                    // refreshLicense runs only after showDialog returns.
                    d.dispose()
                    License.showDialog(owner())
                    refreshLicense()
                })
                add(MButton("닫기", null, BtnStyle.PRIMARY) {
                    d.dispose()
                })
            }, BorderLayout.SOUTH)
        }
        d.pack()
        d.isResizable = false
        d.setLocationRelativeTo(owner())
        d.isVisible = true
    }

    // ──────────────────────────── 문서 비교 ────────────────────────────

    /** 비교용 문단 목록 — 본문은 폭 없는 공백을 빼고 뒤 공백을 자르며, 개체는 "[종류]" 로 적는다. */
    private fun docLines(d: EDoc): List<String> = d.blocks.map { b ->
        if (b is EPara) {
            // Zero-width spaces are removed and trailing blanks are cut so that such differences
            // do not make otherwise equal paragraphs count as changed.
            b.text.toString().replace("\u200b", "").trimEnd()
        } else {
            "[" + (b as EObject).kind + "]"
        }
    }

    /** HTML 로 넣을 글 — 빈 줄은 자리를 지키도록 &nbsp; 로 바꾼다. */
    private fun escapeHtml(t: String): String =
        t.replace("&", "&amp;").replace("<", "&lt;").ifEmpty { "&nbsp;" }

    /** 쌓인 같은 문단 수를 한 줄로 적고 0으로 돌린다. */
    private fun flushSame(same: Ref.IntRef, html: StringBuilder) {
        // Writes nothing when the count is zero, so calling it twice in a row adds only one
        // summary line.
        if (same.element > 0) {
            html.append("<div style='color:#999'>… 같은 문단 " + same.element + "개 …</div>")
            same.element = 0
        }
    }

    // ──────────────────────────── 인쇄 미리 보기 ────────────────────────────

    private fun updatePreview(lbl: JLabel, page: Ref.IntRef, e: EditorView, img: JComponent) {
        // The page index is zero-based: element 0 with 5 pages shows "1 / 5쪽".
        lbl.text = "${page.element + 1} / ${e.pageCount}쪽"
        img.repaint()
    }

    // ──────────────────────────── 리본·상태줄 ────────────────────────────

    private fun zoomActive(p: Int) {
        // Does nothing when no tab is active.
        active?.view?.zoomPercent = p
    }

    private fun fileMenu(anchor: JComponent) {
        spec.fileMenu(anchor)
    }

    private fun setCloudStatus(text: String) {
        status.text = text
    }

    /** 탭이 알려 온 안내는 그 탭이 활성일 때만 상태줄에 띄운다. */
    private fun tabStatus(t: Tab, hint: String) {
        // Tab does not override equals, so this is an identity check; hints from background tabs
        // are dropped.
        if (active == t) {
            status.text = hint
        }
    }

    /**
     * Uses the same EPara/EObject rule as docLines but keeps zero-width spaces and trailing
     * blanks.
     */
    private fun blockText(b: EBlock): CharSequence =
        if (b is EPara) b.text.toString() else "[" + (b as EObject).kind + "]"

    /** 편지 병합 필드 이름 — 첫 묶음을 앞뒤 공백 없이. */
    private fun fieldName(m: MatchResult): String = m.groupValues[1].trim()

    // ──────────────────────────── 탭 줄 메뉴 ────────────────────────────

    /** 열린 탭 목록 — 고치고 저장 안 한 탭엔 ● 를 붙인다. */
    private fun showTabList(b: MButton) {
        val popup = MPopup()
        for (t in tabs) {
            // The currently active tab is shown as selected; choosing an entry switches to that
            // tab.
            popup.addItem((if (t.dirty) "● " else "") + t.name, null, active == t, null) {
                show(t)
            }
        }
        popup.show(b, 0, b.height)
    }

    private fun showNewMenu(b: MButton) {
        val popup = MPopup()
        popup.addItem("MoaHWP 문서", null, false, "Alt+N") { newDocument(null, SaveFormat.HWP) }
        popup.addItem("MoaDoc 문서") { newDocument(null, SaveFormat.DOCX) }
        popup.addItem("MoaSheet 표") { newSheet("xlsx") }
        popup.addItem("MoaSlide 발표") { newSlides("pptx") }
        popup.addSep()
        popup.addItem("서식 모두 보기…") {
            // Goes to the start screen first, then opens its template gallery.
            home()
            start.gallery()
        }
        popup.show(b, 0, b.height)
    }

    /** 브랜드 자리 — 표식과 제품 이름, 누르면 처음 화면으로. */
    private inner class MarkButton : JButton("모아오피스 2027", MoaLogo.icon(30)) {
        init {
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            isRolloverEnabled = true
            isOpaque = false
            isFocusable = false
            font = Moa.ui(16f, bold = true)
            foreground = HomeColor.ink
            iconTextGap = 10
            border = EmptyBorder(4, 2, 4, 6)
            toolTipText = "처음 화면 (Ctrl+Shift+H)"
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener { home() }
        }
    }

    /**
     * Exactly one of the typed getters is non-null when view is one of the four known kinds;
     * otherwise all are null.
     */
    internal class Tab(var file: File, val view: DocView, val resource: AutoCloseable? = null) {
        val editor: EditorView? get() = view as? EditorView
        val sheet: SheetView? get() = view as? SheetView
        val slides: SlideView? get() = view as? SlideView
        val pdf: PdfView? get() = view as? PdfView

        /** 저장된 파일 이름, 없으면 새 문서 이름. */
        val name: String
            get() = when {
                // Checked in order editor, sheet, slides, pdf; an unsaved document shows its
                // untitled name.
                editor != null -> editor!!.file?.name ?: editor!!.untitled
                sheet != null -> sheet!!.file?.name ?: sheet!!.untitled
                slides != null -> slides!!.file?.name ?: slides!!.untitled
                pdf != null -> pdf!!.file.name
                else -> file.name
            }

        /**
         * True if the view, whatever its kind, reports unsaved changes; unknown view kinds always
         * report false.
         */
        val dirty: Boolean
            get() = editor?.dirty == true || sheet?.dirty == true || slides?.dirty == true || pdf?.dirty == true
    }

    /**
     * 상단 바 배치 — 오른쪽은 제 너비대로, 왼쪽은 남는 자리 안에서, 가운데는 170px 이상 남을 때만
     * 최대 460px 로 가운데 맞춰 보인다.
     */
    private inner class TopLayout(
        private val left: JComponent,
        private val mid: JComponent,
        private val right: JComponent,
    ) : LayoutManager {
        override fun addLayoutComponent(name: String?, comp: Component?) {}

        override fun removeLayoutComponent(comp: Component?) {}

        /**
         * Width is nominal; the bar always asks for a height of 56.
         */
        override fun preferredLayoutSize(parent: Container): Dimension = Dimension(10, 56)

        override fun minimumLayoutSize(parent: Container): Dimension = Dimension(10, 56)

        override fun layoutContainer(parent: Container) {
            val ins = parent.insets
            val x0 = ins.left
            val x1 = parent.width - ins.right
            val y = ins.top
            val h = (parent.height - ins.top - ins.bottom).coerceAtLeast(0)
            val gap = 16
            val rw = right.preferredSize.width
            // The right part gets its full preferred width first; left and middle share what
            // remains.
            right.setBounds(x1 - rw, y, rw, h)
            // Example: width 1200, no insets, right width 200 gives room 1200 − 200 − 16 = 984.
            val room = (x1 - rw - gap - x0).coerceAtLeast(0)
            val lw = left.preferredSize.width.coerceAtMost(room)
            left.setBounds(x0, y, lw, h)
            // Continuing: left width 300 leaves free = 984 − 300 − 16 = 668.
            val free = room - lw - gap
            if (free >= 170) {
                // Continuing: 668 is at least 170, so the middle is 460 wide and starts at 316 +
                // (668 − 460) / 2 = 420.
                val mw = free.coerceAtMost(460)
                val mh = mid.preferredSize.height.coerceAtMost(h)
                mid.isVisible = true
                // The middle keeps its preferred height, capped at the bar height, and is centred
                // vertically.
                mid.setBounds(x0 + lw + gap + (free - mw) / 2, y + (h - mh) / 2, mw, mh)
            } else {
                mid.isVisible = false
                // Zero bounds plus hiding keep a bar that is too narrow from showing a clipped
                // middle part.
                mid.setBounds(0, 0, 0, 0)
            }
            // tabRoom only changes when the room actually differs from the last layout.
            if (room != tabRoom) {
                tabRoom = room
                SwingUtilities.invokeLater { refreshTabs() }
            }
        }
    }
}
