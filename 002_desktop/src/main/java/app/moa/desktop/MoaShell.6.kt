/*
 * Runs the desktop window's tabbed workspace: a list of open tabs, one of which (or none, for the
 * home screen) is active and shown in the center panel. Commands from the palette, ribbon and tab
 * strip act on the active tab's editor, sheet or slides view. Closing a tab, switching tabs or
 * resizing rebuilds the tab strip through refreshTabs, which reads tabs, active and tabRoom
 * together. Files dropped onto a component go through installDrop, and the active document can be
 * exported to a temporary copy and handed to the system's associated program.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.TransferHandler

class MoaShell {
    /**
     * Open tabs in strip order; indices here drive closing, cycling and which tab takes over after
     * a close.
     */
    private val tabs = ArrayList<Tab>()
    private val center = JPanel()
    private val tabStrip = JPanel()
    /**
     * Int.MAX_VALUE means no width is known, so tabChars applies only the tab-count limit.
     */
    private var tabRoom = Int.MAX_VALUE
    internal val status = JLabel()
    private val root = JPanel()
    private val spec = RibbonSpec(this)
    private val ribbon = Ribbon()
    /**
     * Null means the home screen is showing rather than any tab.
     */
    private var active: Tab? = null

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
            Palette.Item("새 문서", "파일", FStatus.DONE, { createUntitledFile() }),
            Palette.Item("새 표", "모아 표", FStatus.DONE, { createSheetPicker(it) }),
            Palette.Item("한글·워드·엑셀·파워포인트로 열기", "파일 · 사본으로 열기", FStatus.DONE, { openInOffice() }),
            Palette.Item("새 발표", "모아 발표", FStatus.DONE, { startPlan("presentation") }),
            Palette.Item("불러오기", "파일", FStatus.DONE, { openFile() }),
            Palette.Item("처음 화면", "보기", FStatus.DONE, { home() }),
            Palette.Item("제품 등록", "도움말", FStatus.DONE, { showRegisterDialog() })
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
            val chip = TabChip(t.name, badgeFor(host, 18), active == t, t.dirty, 999,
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
        plus.addActionListener { showCreateMenu(plus) }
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

}
