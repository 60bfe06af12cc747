/*
 * Prints a spreadsheet view and shows an interactive print preview for it. The print plan copies
 * the chosen range of the on-screen table into a separate off-screen JTable and builds a
 * PageFormat from the sheet's paper, orientation and margin settings. Preview and printing both
 * use that same plan, so the preview matches the printed output. The preview dialog writes its
 * choices straight into the view's fields and the sheet, then rebuilds the plan and re-renders the
 * pages on every change.
 */
package app.moa.desktop

import app.docviewer.api.CellRange

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.table.AbstractTableModel

class SheetView : DocView {
    private var file: File? = null
    var current: EditSheet = EditSheet()
    /**
     * Used as the print job name and page title when no file is attached.
     */
    private var untitled = ""
    internal val table = JTable()
    internal val root = JPanel(BorderLayout())
    /**
     * Paper name handed to paperPt for the page size; the preview changes it.
     */
    private var paperName = "A4"
    /**
     * Fit-whole-page mode; it lives only in this view, while width fitting is stored on the sheet
     * as fitWidth.
     */
    private var fitPage = false
    /**
     * When set, printPlan prints the current selection in place of the print area.
     */
    private var printSelectionOnly = false

    /** 시트를 인쇄용 JTable로 옮기고(편집 중 셀 커밋) 그에 맞는 PageFormat을 만든다. */
    private fun printPlan(): Pair<java.awt.print.Printable, java.awt.print.PageFormat> {
        // Commits any cell still being edited, so the printed copy reads the latest value.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        // selBox gives [r1, c1, r2, c2]; with no selection this is null and the sheet's print area
        // is used instead.
        val sel = if (printSelectionOnly) selBox()?.let { CellRange(it[0], it[1], it[2], it[3]) } else null
        val area = sel ?: current.printArea
        val r0 = area?.r1 ?: 0; val c0 = area?.c1 ?: 0
        // Inclusive bounds: an area from rows 2 to 5 gives 4 rows. With no area the used size is
        // printed, and it is never less than 1.
        val nrows = if (area != null) (area.r2 - area.r1 + 1) else current.usedRows().coerceAtLeast(1)
        val ncols = if (area != null) (area.c2 - area.c1 + 1) else current.usedCols().coerceAtLeast(1)
        // 인쇄 영역만 보여 주는 모델: 원본 시트 좌표에서 r0/c0만큼 밀어서 읽는다
        val sub = object : AbstractTableModel() {
            override fun getRowCount() = nrows
            override fun getColumnCount() = ncols
            override fun getValueAt(r: Int, c: Int): Any? {
                val m = table.model
                // Cells beyond the source model's size print as empty, so an area wider than the
                // data cannot throw.
                return if (r + r0 < m.rowCount && c + c0 < m.columnCount) m.getValueAt(r + r0, c + c0) else ""
            }
        }
        // 인쇄 영역 모델을 별도 JTable로 구성(원본 JScrollPane 계층과 분리)
        val pt0 = JTable(sub)
        val pt: javax.swing.JTable = pt0
        // The renderer receives the offset so it can map printed cells back to sheet coordinates.
        pt.setDefaultRenderer(Object::class.java, CellRenderer(true, r0, c0))
        pt.rowHeight = table.rowHeight
        pt.setShowHorizontalLines(true); pt.setShowVerticalLines(true); pt.gridColor = Color(0xD0D4DA)
        pt.autoResizeMode = JTable.AUTO_RESIZE_OFF
        for (c in 0 until ncols) pt.columnModel.getColumn(c).preferredWidth = table.columnModel.getColumn((c + c0).coerceAtMost(table.columnCount - 1)).width
        // Only rows with a custom height are copied; all other rows keep the shared rowHeight set
        // above.
        for (r in 0 until nrows) if (current.hasCustomHeight(r + r0)) pt.setRowHeight(r, table.getRowHeight(r + r0))
        // The copy has no parent container, so it must be sized and laid out by hand before it can
        // paint.
        pt.setSize(pt.preferredSize); pt.doLayout()
        val pf = java.awt.print.PageFormat().apply { orientation = if (current.landscape) java.awt.print.PageFormat.LANDSCAPE else java.awt.print.PageFormat.PORTRAIT
            val p = java.awt.print.Paper(); val (ppw, pph) = paperPt(paperName); p.setSize(ppw, pph)
            val m = current.margins; val pw = p.width; val ph = p.height   // [left,right,top,bottom] 인치
            // 용지 물리 방향은 고정이라 가로 출력이면 여백을 돌려서 배치한다
            val mm = if (current.landscape) listOf(m[2], m[1], m[3], m[0]) else listOf(m[0], m[2], m[1], m[3])
            val (l, t, r, b) = mm
            // Margins are in inches and 72 points make an inch. Each printable side is kept at one
            // inch or more: a 600-point width with 0.7-inch margins on both sides leaves 600 −
            // 100.8 = 499.2.
            p.setImageableArea(l * 72, t * 72, (pw - (l + r) * 72).coerceAtLeast(72.0), (ph - (t + b) * 72).coerceAtLeast(72.0))
            setPaper(p) }
        val rr = current.repeatRows
        // Repeat rows are moved into the printed table's coordinates. Repeat rows 3..7 with r0 = 5
        // become 0..2, while rows 0..1 with r0 = 5 end before the area and are dropped.
        val rep = (rr?.let { (it.first - r0).coerceAtLeast(0)..(it.last - r0) })?.takeIf { it.last >= 0 && it.first <= it.last }
        return Pair(SheetPrintable(pt, rep, current.fitWidth || fitPage, current.header, current.footer, file?.name ?: untitled, fitPage), pf)
    }

    fun print() {
        val (pr, pf) = printPlan()
        val job = java.awt.print.PrinterJob.getPrinterJob(); job.jobName = file?.name ?: untitled; job.setPrintable(pr, pf)
        app.moa.desktop.PrintUtil.run(job, root) { table.requestFocusInWindow() }
    }

    /** 페이지를 PAGE_EXISTS가 안 나올 때까지(최대 max쪽) 화면용 이미지로 렌더한다. */
    private fun pageImages(pr: java.awt.print.Printable, pf: java.awt.print.PageFormat, max: Int = 200): List<BufferedImage> {
        val out = mutableListOf<BufferedImage>()
        val k = 1.4  // 화면용 배율(글자 선명도)
        // The max limit stops rendering even if the Printable never reports the end.
        for (i in 0 until max) {
            val img = BufferedImage((pf.width * k).toInt(), (pf.height * k).toInt(), BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics(); g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
            Moa.antialias(g); g.scale(k, k)
            val r = pr.print(g, pf, i); g.dispose()
            // The first index without a page ends the loop, and its blank image is thrown away.
            if (r != java.awt.print.Printable.PAGE_EXISTS) break
            out += img
        }
        return out
    }

    fun printPreview() {
        if (table.isEditing) table.cellEditor.stopCellEditing()
        val owner = javax.swing.SwingUtilities.getWindowAncestor(root)
        val d = javax.swing.JDialog(owner, "인쇄 미리 보기", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
        // 좌측 설정 패널 + 가운데 미리보기 + 아래 이전/다음/인쇄. 설정 바꾸면 즉시 재렌더
        var pages = emptyList<BufferedImage>(); var page = 0
        val pv = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val img = pages.getOrNull(page) ?: return
                // 창 안에 들어가도록 줄여서 가운데에 그림(확대는 안 함)
                val s = minOf((width - 24).toDouble() / img.width, (height - 24).toDouble() / img.height).coerceIn(0.0, 1.0)
                val w = (img.width * s).toInt(); val h = (img.height * s).toInt()
                g.drawImage(img, (width - w) / 2, (height - h) / 2, w, h, null)
            }
        }
        pv.preferredSize = Dimension(640, 760)
        val info = JLabel("").apply { font = Moa.ui(13f, false) }
        val paperBox = JComboBox(arrayOf("A4", "A3", "B5", "Letter", "Legal")).apply { selectedItem = paperName }
        val orientBox = JComboBox(arrayOf("세로", "가로")).apply { selectedIndex = if (current.landscape) 1 else 0 }
        val marginOpts = arrayOf("보통" to doubleArrayOf(0.7, 0.7, 0.75, 0.75), "좁게" to doubleArrayOf(0.25, 0.25, 0.75, 0.75), "넓게" to doubleArrayOf(1.0, 1.0, 1.0, 1.0))
        val marginBox = JComboBox(marginOpts.map { it.first }.toTypedArray()).apply {
            // Margins that match no preset show as the first option. The first apply() then
            // overwrites the sheet's margins with that preset.
            selectedIndex = marginOpts.indexOfFirst { it.second.contentEquals(current.margins) }.coerceAtLeast(0) }
        val fitBox = JComboBox(arrayOf("원래 크기", "폭을 한 쪽에 맞춤", "전체를 한 쪽에 맞춤")).apply {
            selectedIndex = if (fitPage) 2 else if (current.fitWidth) 1 else 0 }
        val sel0 = selBox()
        // Counts the selected cells: rows 2–4 of a single column give 3 × 1 = 3. The "selected
        // cells only" option is offered only when more than one cell is chosen.
        val selCnt = if (sel0 != null) (sel0[2] - sel0[0] + 1) * (sel0[3] - sel0[1] + 1) else 1
        val areaOpts = listOfNotNull("쓰인 범위 전체",
            current.printArea?.let { "지정한 인쇄 영역" }, if (selCnt > 1) "고른 칸만" else null)
        val areaBox = JComboBox(areaOpts.toTypedArray()).apply {
            selectedItem = when {
                printSelectionOnly && selCnt > 1 -> "고른 칸만"
                current.printArea != null -> "지정한 인쇄 영역"
                else -> "쓰인 범위 전체" } }
        // The print area at the time the dialog opened. This lets the user pick "whole used range"
        // and later switch back without losing the area.
        val areaSaved = current.printArea
        fun apply() {
            paperName = paperBox.selectedItem as String
            current.landscape = orientBox.selectedIndex == 1
            current.margins = marginOpts[marginBox.selectedIndex.coerceAtLeast(0)].second
            fitPage = fitBox.selectedIndex == 2
            current.fitWidth = fitBox.selectedIndex == 1
            // "쓰인 범위 전체"면 인쇄 영역 없이, 그 밖엔 다이얼로그를 열 때의 인쇄 영역을 쓴다
            printSelectionOnly = areaBox.selectedItem == "고른 칸만"
            current.printArea = if (areaBox.selectedItem == "쓰인 범위 전체") null else areaSaved
            // Rebuilds the plan from the values just written, then renders it again and returns to
            // page 1.
            val (pr, pf) = printPlan()
            pages = pageImages(pr, pf); page = 0; info.text = "${page + 1} / ${pages.size}쪽"; pv.repaint()
        }
        listOf(paperBox, orientBox, marginBox, fitBox, areaBox).forEach { b ->
            val l = ActionListener { apply(); changed() }; b.addActionListener(l)
        }
        val form = JPanel(java.awt.GridBagLayout()).apply {
            // 라벨 왼쪽, 값 오른쪽으로 한 줄씩; 값 콤보만 가로로 채움
            background = Moa.panel; border = BorderFactory.createEmptyBorder(16, 16, 16, 12); val c = java.awt.GridBagConstraints()
            c.anchor = java.awt.GridBagConstraints.WEST; c.insets = java.awt.Insets(4, 0, 4, 8); c.fill = java.awt.GridBagConstraints.HORIZONTAL; var ro = 0
            fun row(n: String, comp: javax.swing.JComponent) {
                c.gridy = ro++; c.gridx = 0; c.weightx = 0.0; add(JLabel(n ), c)
                c.gridx = 1; c.weightx = 1.0; add(comp, c) }
            row("용지", paperBox); row("방향", orientBox); row("여백", marginBox); row("맞춤", fitBox); row("인쇄 영역", areaBox)
            // An empty filler row with vertical weight pushes the form rows to the top.
            c.gridy = 9; c.weighty = 1.0; add(JPanel().apply { isOpaque = false }, c)
        }
        val w = JPanel(FlowLayout(FlowLayout.CENTER, 8, 8)).apply {
            background = Moa.panel
            add(MButton("이전 쪽", null, BtnStyle.SECONDARY, onClick = { if (page > 0) { page--; info.text = "${page + 1} / ${pages.size}쪽"; pv.repaint() } }))
            add(info)
            add(MButton("다음 쪽", null, BtnStyle.SECONDARY, onClick = { if (page < pages.size - 1) { page++; info.text = "${page + 1} / ${pages.size}쪽"; pv.repaint() } }))
            // Closes the preview first; print() then uses the settings that apply() already
            // stored.
            add(MButton("인쇄", null, BtnStyle.PRIMARY, onClick = { d.dispose(); print() }))
            add(MButton("닫기", null, BtnStyle.GHOST, onClick = { d.dispose() }))
        }
        d.rootPane.registerKeyboardAction({ d.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.contentPane = JPanel(BorderLayout()).apply { add(form, BorderLayout.WEST); add(pv, BorderLayout.CENTER); add(w, BorderLayout.SOUTH) }
        // Renders the first pages before the dialog is shown. The combo boxes were filled before
        // their listeners were added, so setting them did not trigger apply().
        apply()
        // The dialog is modal, so setVisible blocks until it closes; focus then goes back to the
        // table.
        d.pack(); MDialog.center(d, owner); d.isVisible = true; table.requestFocusInWindow()
    }
}
