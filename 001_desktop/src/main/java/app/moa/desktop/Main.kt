package app.moa.desktop

import java.awt.Color
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource
import javax.swing.plaf.FontUIResource
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // These properties are read when AWT and Swing start up, so they must be set before any window
    // or toolkit class is touched.
    System.setProperty("awt.useSystemAAFontSettings", "on")
    System.setProperty("sun.java2d.uiScale.enabled", "true")

    // `--app <field>` 은 실행 기능을 고르는 값이라 문서 경로가 아니다.
    val appAt = args.indexOf("--app")
    // If `--app` is the last argument, app is null and the default title is used. Only the first
    // `--app` is honoured.
    val app = if (appAt >= 0) args.getOrNull(appAt + 1)?.lowercase() else null
    // Drops the flag and its value. Paths that are not existing regular files are skipped without
    // notice.
    val files = args.filterIndexed { i, _ -> !(appAt >= 0 && (i == appAt || i == appAt + 1)) }
        .map { File(it) }.filter { it.isFile }

    // Fonts and the UI language are set up before the window is built.
    app.moa.desktop.FontPack.load()
    I18n.install()

    // Start the license check before the UI comes up.
    License.launchCheck()

    // Everything that builds or changes Swing components runs on the event thread from here.
    SwingUtilities.invokeLater {
        setupLookAndFeel()
        val w = MainWindow()
        // The launcher's app picks the window title and icon.
        w.title = when (app) {
            "hwp" -> "MoaHWP"; "pdf" -> "MoaPDF"; "word" -> "MoaDoc"
            "sheet" -> "MoaSheet"; "slide" -> "MoaSlide"
            else -> tr(PRODUCT_NAME)
        }
        // Maps the launcher key to the icon file name. Only "word" differs ("doc").
        val brand = when (app) {
            "hwp" -> "hwp"; "pdf" -> "pdf"; "word" -> "doc"
            "sheet" -> "sheet"; "slide" -> "slide"
            else -> null
        }
        if (brand != null) {
            // Use the bundled brand icon when there is one; failures are ignored.
            runCatching {
                // getResource gives null for a missing icon. ImageIO.read then throws, and
                // runCatching swallows that.
                ImageIO.read(MainWindow::class.java.getResource("/brand/$brand.png"))
                    ?.let { w.iconImages = listOf(it) }
            }
        }
        // The window is shown before the license dialog, so that dialog has a visible owner.
        w.isVisible = true
        // Refresh the license state once the check reports back.
        License.onChecked = { SwingUtilities.invokeLater { w.shell.refreshLicense() } }
        // Expiry reminder after the window is shown.
        SwingUtilities.invokeLater { License.remindExpiry(w) }
        // Without a license that allows editing the activation dialog comes
        // first; if editing is still not allowed afterwards, the app exits.
        if (!License.canEdit()) {
            // When the dialog returns, the shell's license display is refreshed before canEdit is
            // asked again.
            License.showDialog(w)
            w.shell.refreshLicense()
            if (!License.canEdit()) {
                w.dispose()
                // Quitting here skips the shell's exit confirmation.
                exitProcess(0)
            }
        }
        // With no files given, a launcher starts a new document of its kind
        // (the PDF launcher asks for a file to open).
        when (app) {
            "hwp" -> if (files.isEmpty()) w.shell.newDocument(null, SaveFormat.HWP)
            "pdf" -> if (files.isEmpty()) w.shell.chooseAndOpen()
            "word" -> if (files.isEmpty()) w.shell.newDocument(null, SaveFormat.DOCX)
            "sheet" -> if (files.isEmpty()) w.shell.newSheet("xlsx")
            "slide" -> if (files.isEmpty()) w.shell.newSlides("pptx")
        }
        // Files named on the command line are opened after the launcher step, which only runs when
        // no files were given.
        files.forEach { w.shell.open(it) }
    }
}

fun setupLookAndFeel() {
    try {
        // Loaded by class name, so a missing FlatLaf throws here and the platform look is used
        // instead.
        UIManager.setLookAndFeel("com.formdev.flatlaf.FlatLightLaf")
        UIManager.put("Component.arc", 10)
        // An arc of 999 is larger than any button height, so the ends are fully round.
        UIManager.put("Button.arc", 999)
        UIManager.put("TextComponent.arc", 9)
        UIManager.put("ScrollBar.thumbArc", 999)
        UIManager.put("ScrollBar.width", 12)
        UIManager.put("Component.focusColor", Moa.accent)
        UIManager.put("Component.focusWidth", 1)
        // Menu bar and title bar share one background.
        UIManager.put("TitlePane.unifiedBackground", true)
        UIManager.put("TitlePane.background", Moa.app)
        UIManager.put("MenuBar.borderColor", Moa.line)
        UIManager.put("PopupMenu.borderCornerRadius", 10)
        UIManager.put("MenuItem.selectionArc", 8)
    } catch (_: Exception) {
        // Fall back to the platform look if FlatLaf can't be set up.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (_: Exception) {
        }
    }
    // App font on the common components.
    val f = Moa.ui(13f)
    // Wrapped as FontUIResource so the values count as look-and-feel defaults, not app-set values.
    listOf("Label.font", "Button.font", "Menu.font", "MenuItem.font", "MenuBar.font", "ToolTip.font", "Table.font",
        "TableHeader.font", "List.font", "TextField.font", "ComboBox.font", "OptionPane.messageFont",
        "OptionPane.buttonFont", "ToggleButton.font", "FileChooser.listFont", "Tree.font", "CheckBoxMenuItem.font",
        "PopupMenu.font").forEach { UIManager.put(it, FontUIResource(f)) }
    fun c(x: Color) = ColorUIResource(x)
    UIManager.put("MenuBar.background", c(Moa.app))
    UIManager.put("Menu.background", c(Moa.app));            UIManager.put("Menu.selectionBackground", c(Moa.accentSoft))
    UIManager.put("Menu.selectionForeground", c(Moa.ink))
    UIManager.put("MenuItem.selectionBackground", c(Moa.accentSoft)); UIManager.put("MenuItem.selectionForeground", c(Moa.ink))
    UIManager.put("MenuItem.background", c(Moa.panel));      UIManager.put("PopupMenu.background", c(Moa.panel))
    UIManager.put("MenuItem.acceleratorForeground", c(Moa.inkFaint))
    UIManager.put("MenuItem.margin", java.awt.Insets(5, 8, 5, 12))
    UIManager.put("ToolTip.background", c(Moa.ink));         UIManager.put("ToolTip.foreground", c(Color.WHITE))
    UIManager.put("ToolTip.border", javax.swing.BorderFactory.createEmptyBorder(6, 10, 6, 10))
    UIManager.put("Panel.background", c(Moa.panel))
    UIManager.put("Separator.foreground", c(Moa.line))
    // Tooltips appear after 450 ms instead of Swing's 750 ms default.
    ToolTipManager.sharedInstance().initialDelay = 450
}
