/*
 * Starts the desktop app by setting JVM and AWT properties, reading an optional --app mode and
 * file arguments, and then either passing them to an already running instance or building the main
 * window on the Swing event thread. On that thread it applies the look and feel, enforces the
 * license state, which can end the process, and opens a new document for the mode when no files
 * were given. It then opens the given files and listens for later launches, whose requests
 * handleSecondInstance applies to the same window. On macOS, setOpenFileHandler, setQuitHandler
 * and setAboutHandler send open-file, quit and about events back onto the event thread.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Desktop
import java.awt.Insets
import java.awt.event.WindowEvent
import java.io.File

import javax.swing.BorderFactory
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource
import javax.swing.plaf.FontUIResource
import kotlin.system.exitProcess

/**
 * Moa Desktop app entry point.
 */
fun main(args: Array<String>) {
    // These properties are set before any window or toolkit work, because AWT and Swing read such
    // settings when they start.
    System.setProperty("apple.awt.application.name", "MoaOffice")
    // Honor the OS proxy settings.
    System.setProperty("java.net.useSystemProxies", "true")
    // 시스템 안티앨리어싱 힌트 사용.
    System.setProperty("awt.useSystemAAFontSettings", "on")
    // Swing 컴포넌트를 플랫폼 DPI 배율에 맞춰 스케일.
    System.setProperty("sun.java2d.uiScale.enabled", "true")
    // --app <word|sheet|slide|pdf|hwp>: 형식 전용 모드. 지정하지 않으면 전체 모드.
    val appAt = args.indexOf("--app")
    // The word after --app becomes the mode in lower case, so "--app Sheet" gives "sheet". If
    // --app is last, getOrNull yields null and the app runs in full mode. For [a.docx, --app,
    // word], the file filter skips indices 1 and 2, leaving [a.docx]. Paths that are not existing
    // files are dropped.
    val appMode: String? = appAt
        .takeIf { it >= 0 }?.let { args.getOrNull(it + 1)?.lowercase() }
    // --app 인자와 그 값을 뺀 나머지 중 실제 파일만.
    val files = args.filterIndexed { i, _ -> !(appAt >= 0 && (i == appAt || i == appAt + 1)) }
        .map { File(it) }.filter { it.isFile }
    // 이미 실행 중인 인스턴스에 넘겼으면 즉시 종료.
    if (SingleInstance.handOff(appMode, files)) return

    // These calls run on the launching thread before invokeLater, so they finish before any window
    // code runs.
    FontPack.load()
    I18n.install()
    License.launchCheck()
    SwingUtilities.invokeLater {
        // The look and feel is set before MainWindow is built, so its components pick up the
        // UIManager defaults below.
        setupLookAndFeel()
        MDialog.installGlobal()
        val window = MainWindow()
        window.title = when (appMode) {
            "word" -> "MoaDoc"
            "sheet" -> "MoaSheet"
            "slide" -> "MoaSlide"
            "pdf" -> "MoaPDF"
            "hwp" -> "MoaHWP"
            else -> tr("모아오피스 2027")
        }
        // 앱 전용 모드면 해당 앱 아이콘을 창 아이콘으로.
        val brand = when (appMode) {
            "word" -> "doc"
            "sheet" -> "sheet"
            "slide" -> "slide"
            "pdf" -> "pdf"
            "hwp" -> "hwp"
            else -> null
        }
        // brand is null in full mode, so the window keeps its default icons.
        MainWindow.launchBrand = brand
        if (brand != null) window.iconImages = MainWindow.brandIcons(brand)
        window.isVisible = true
        // The refresh is wrapped in invokeLater, so it runs on the event thread whatever thread
        // calls back.
        License.onChecked = { SwingUtilities.invokeLater { window.shell.refreshLicense() } }
        // Queued behind the current task, so the reminder appears only after this setup block
        // finishes.
        SwingUtilities.invokeLater { License.remindExpiry(window) }
        macHandlers(window)
        if (License.ptrViewOnly()) {
            // 읽기 전용 모드 — 잠금 안내를 표시.
            License.showLocked(window)
        } else if (!License.canEdit()) {
            // 편집 권한이 없으면 활성화 대화상자를 띄우고, 그래도 없으면 종료.
            License.showDialog(window)
            window.shell.refreshLicense()
            // canEdit is checked again after the dialog. If it is still false, the window is
            // disposed and the process exits with status 0, so no document or listener below is
            // set up.
            if (!License.canEdit()) { window.dispose(); exitProcess(0) }
        }
        // 파일 인자가 없으면 모드별 새 문서를 연다.
        when (appMode) {
            "word" -> if (files.isEmpty()) window.shell.newDocument(null, SaveFormat.DOCX)
            "sheet" -> if (files.isEmpty()) window.shell.newSheet("xlsx")
            "slide" -> if (files.isEmpty()) window.shell.newSlides("pptx")
            "pdf" -> if (files.isEmpty()) window.shell.chooseAndOpen()   // PDF 뷰어는 파일 선택
            "hwp" -> if (files.isEmpty()) window.shell.newDocument(null, SaveFormat.HWP)
        }
        // When files were given, the mode's new document is skipped above and only these files
        // open.
        files.forEach { window.shell.open(it) }
        // The listener is registered last, so requests from later launches reach a window that is
        // fully set up.
        SingleInstance.listen { mode, fs -> handleSecondInstance(window, mode, fs) }
    }
}

/**
 * FlatLaf 라이트 LAF 위에 Moa 팔레트와 기본 폰트를 적용한다. 실패 시 시스템 LAF로 폴백.
 */
fun setupLookAndFeel() {
    // If FlatLaf fails to load, none of the arc or title-pane keys are set, but the fonts and
    // palette below still apply over the system look and feel.
    try {
        UIManager.setLookAndFeel("com.formdev.flatlaf.FlatLightLaf")
        // 라운드코너·포커스 링.
        UIManager.put("Component.arc", 10)
        // An arc of 999 is larger than any button height, which gives fully rounded ends.
        UIManager.put("Button.arc", 999)          // pill 버튼
        UIManager.put("TextComponent.arc", 9)
        UIManager.put("ScrollBar.thumbArc", 999)
        UIManager.put("ScrollBar.width", 12)
        UIManager.put("Component.focusColor", Moa.accent)
        UIManager.put("Component.focusWidth", 1)
        // 타이틀바 배경을 앱 배경색으로 통일.
        UIManager.put("TitlePane.unifiedBackground", true)
        UIManager.put("TitlePane.background", Moa.app)
        // 메뉴바 테두리 색.
        UIManager.put("MenuBar.borderColor", Moa.line)
        UIManager.put("PopupMenu.borderCornerRadius", 10)
        UIManager.put("MenuItem.selectionArc", 8)
    } catch (_: Exception) {
        // FlatLaf 로딩 실패 시만 시스템 LAF로 폴백 — 그래도 팔레트는 아래에서 입힌다.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) } catch (_: Exception) {}
    }
    // 기본 폰트 통일.
    val base = Moa.ui(13f)
    // Each font is wrapped in FontUIResource so Swing treats it as a look-and-feel default rather
    // than a value set per component.
    listOf("Label.font", "Button.font", "Menu.font", "MenuItem.font", "MenuBar.font", "ToolTip.font",
        "Table.font", "TableHeader.font", "List.font", "TextField.font", "ComboBox.font",
        "OptionPane.messageFont", "OptionPane.buttonFont", "ToggleButton.font",
        "FileChooser.listFont", "Tree.font", "CheckBoxMenuItem.font", "PopupMenu.font")
        .forEach { UIManager.put(it, FontUIResource(base)) }
    // Moa 팔레트 — 메뉴·팝업의 기본 색을 고정.
    fun c(x: Color) = ColorUIResource(x)
    // c() wraps each colour as a ColorUIResource for the same reason as the fonts.
    UIManager.put("MenuBar.background", c(Moa.app))
    UIManager.put("Menu.background", c(Moa.app))
    UIManager.put("Menu.selectionBackground", c(Moa.accentSoft))
    UIManager.put("Menu.selectionForeground", c(Moa.ink))
    UIManager.put("MenuItem.selectionBackground", c(Moa.accentSoft))
    UIManager.put("MenuItem.selectionForeground", c(Moa.ink))
    UIManager.put("MenuItem.background", c(Moa.panel))
    UIManager.put("PopupMenu.background", c(Moa.panel))
    UIManager.put("MenuItem.acceleratorForeground", c(Moa.inkFaint))
    UIManager.put("MenuItem.margin", Insets(5, 8, 5, 12))
    // 툴팁 — 짙은 잉크 배경 + 흰 글자.
    UIManager.put("ToolTip.background", c(Moa.ink))
    UIManager.put("ToolTip.foreground", c(Color.WHITE))
    UIManager.put("ToolTip.border", BorderFactory.createEmptyBorder(6, 10, 6, 10))
    UIManager.put("Panel.background", c(Moa.panel))
    UIManager.put("Separator.foreground", c(Moa.line))
    // Tooltips appear after 450 ms of hovering.
    ToolTipManager.sharedInstance().initialDelay = 450
}

/** macOS 시스템 핸들러 — 파일 열기·앱 종료·정보. macOS에서만 등록. */
private fun macHandlers(w: MainWindow) {
    if (!System.getProperty("os.name").startsWith("Mac")) return
    try {
        val d = Desktop.getDesktop()
        if (d.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            // Only entries that are regular files are opened, and this happens on the event
            // thread.
            d.setOpenFileHandler { e ->
                SwingUtilities.invokeLater {
                    e.files.filter { it.isFile }.forEach { w.shell.open(it) }
                }
            }
        }
        // ⌘Q — 즉시 종료하지 않고 창 닫기 이벤트를 보낸다.
        if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // The quit is cancelled and a WINDOW_CLOSING event is sent instead, so the window's
            // own close handling decides whether the app ends.
            d.setQuitHandler { _, r ->
                r.cancelQuit()  // 즉시 종료하지 않고
                SwingUtilities.invokeLater {
                    w.dispatchEvent(WindowEvent(w, WindowEvent.WINDOW_CLOSING))
                }
            }
        }
        if (d.isSupported(Desktop.Action.APP_ABOUT)) {
            d.setAboutHandler { SwingUtilities.invokeLater { w.shell.about() } }
        }
    } catch (_: Exception) { /* 핸들러 미지원 플랫폼은 무시 */ }
}

/** 두 번째 인스턴스가 보낸 (모드, 파일)을 실행 중 창에 반영: 최소화면 복원·앞으로, 파일이 없으면 모드별 새 문서, 파일은 오픈. */
private fun handleSecondInstance(w: MainWindow, mode: String?, fs: List<File>) {
    // Clears only the ICONIFIED bit, so a window that was maximized before it was minimized comes
    // back maximized.
    if (w.extendedState and java.awt.Frame.ICONIFIED != 0) w.extendedState = w.extendedState and java.awt.Frame.ICONIFIED.inv()
    w.toFront(); w.requestFocus()
    // With no files and a null or unknown mode, the running window is only brought to the front.
    if (fs.isEmpty()) when (mode) {
        "word" -> w.shell.newDocument(null, SaveFormat.DOCX)
        "sheet" -> w.shell.newSheet("xlsx")
        "slide" -> w.shell.newSlides("pptx")
        "pdf" -> w.shell.chooseAndOpen()
        "hwp" -> w.shell.newDocument(null, SaveFormat.HWP)
    }
    fs.forEach { w.shell.open(it) }
}
