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

/**
 * 모아 창 안의 모든 것 — 처음 화면·자료실·리본·상태바와 탭별 문서.
 */
class MoaShell(private val owner: () -> Window) {

    private val tabs = ArrayList<Tab>()
    /**
     * The center panel switches between cards by name; the home screen is registered under
     * "start".
     */
    private val cards = CardLayout()
    private val center = JPanel(cards)

    private val tabStrip = JPanel(TabStripLayout()).apply { isOpaque = false }
    private var tabRoom = Int.MAX_VALUE
    private var tabMax = -1

    private val markBtn: MarkButton by lazy { MarkButton() }

    /** 로고와 제품 이름을 보여 주는 버튼(클릭 = 처음 화면). */
    private inner class MarkButton : JButton("모아오피스 2027", MoaLogo.icon(30)) {
        init {
            isContentAreaFilled = false; isBorderPainted = false; isFocusPainted = false
            isRolloverEnabled = true; isOpaque = false; isFocusable = false
            font = Moa.ui(16f, true); foreground = HomeColor.ink; iconTextGap = 10
            border = EmptyBorder(4, 2, 4, 6)
            toolTipText = "처음 화면 (Ctrl+Shift+H)"
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            // Clicking the logo goes back to the home screen.
            addActionListener { home() }
        }
    }
    val status = label(" ", 12.5f, color = Moa.inkSoft)
    /** 글자 크기를 단계별로 바꾸는 상태바의 확대 단추. */
    private val zoom = ZoomControl { p ->
        (owner() as? app.moa.ui.ChuiWindow)?.setTextScale(1f + 0.3f * p)
        say(if (p == 0) "글자 크기를 보통으로 돌렸어요" else "글자 크기를 한 단계 키웠어요")
    }
    /**
     * Refreshes after the dialog closes, so the chip reflects any license change made in it.
     */
    private val licenseChip = Chip { License.showDialog(owner()); refreshLicense() }

    // ── 콘텐츠 ──
    private var active: Tab? = null

    /**
     * Toggled by the home screen's library button; it is the only thing that shows or hides the
     * library panel.
     */
    private var phoneOpen = false
    /** 업데이트 알림 띠를 담는 자리. 알림이 있을 때만 내용이 들어간다. */
    private val notice: JPanel = JPanel(BorderLayout()).apply { isOpaque = false }

    /**
     * These callbacks read cloud and root, which are initialized further down, so they are only
     * usable once construction has finished.
     */
    val start = HomeScreen(::chooseAndOpen, ::open,
        { newFromTemplate(it) }, { newDocument(it) }, { runFeatureId(it) }, { say(it) },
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
    private val ribbon = Ribbon({ ribbonChanged(it) }, ::runFeatureId)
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
            val mid = SearchPill { openSearch(it) }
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

    private var freshTab = false
    private var untitledNo = 1
    /**
     * Weak keys let entries vanish once their key objects are no longer referenced elsewhere.
     */
    private val lossAck = WeakHashMap<Any, String>()
    private val isMac = System.getProperty("os.name").startsWith("Mac")

    internal val hwpTabs by lazy { spec.document() }

    internal val wordTabs by lazy { spec.wordDocument() }

    /** 표를 고르면 붙는 탭들. */
    internal val tableTabs by lazy { spec.tableTabs() }
    internal val imageTabs by lazy { spec.imageTabs() }

    internal val shapeTabs by lazy { spec.shapeTabs() }

    private var fullScreen = false
    private var prevState = 0
    private var showTabs = true
    private var showStatus = true

    /** 1분마다 자동 저장을 확인한다. */
    private val autosave = Timer(60000) { autosaveTick() }.apply { start() }
    private var ticks = 0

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

}
