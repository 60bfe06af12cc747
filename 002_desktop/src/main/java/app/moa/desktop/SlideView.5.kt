/*
 * Draws the deck's slides onto pages in one of several layouts, for printing, PDF export and an
 * on-screen preview. paintPage is the shared renderer: print feeds it printer pages through a
 * Printable, while exportPdf feeds it one white off-screen image per page, encodes each image as
 * JPEG and hands the list to SimplePdf. The layout chosen in the print dialog is stored in
 * printMode, and both the print and PDF dialogs open on that choice. The print, PDF and preview
 * paths each call endInline before drawing.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * 16:9 슬라이드 편집기 보기.
 */
class SlideView(private var file: File?, initial: Deck, private var canEdit: () -> Boolean, private var onLocked: (() -> Unit)? = null) : DocView {
    /** 페이지당 슬라이드 배치 방식. */
    enum class PrintMode(val label: String, val per: Int, val landscape: Boolean) {
        /**
         * per is how many slides share one page, and drives both pageCount and the grid in
         * paintPage; landscape sets the orientation of the printer page and of the PDF page.
         */
        FULL("슬라이드 1개", 1, true),
        NOTES("슬라이드 + 노트", 1, false),
        H2("2개 (가로)", 2, false),
        V2("2개 (세로)", 2, true),
        H3("3개", 3, false),
        G4("4개", 4, false),
        G6("6개", 6, false),
    }

    private val deck = initial
    /**
     * Used as the print job name and the default PDF file name when there is no file.
     */
    private var untitled: String = MoaApp.t().untitled
    /**
     * Only print() stores a new value here; exportPdfDialog reads it as the initial choice but
     * leaves it unchanged.
     */
    private var printMode = PrintMode.FULL
    var onMessage: ((String) -> Unit)? = null

    private val root = JPanel(BorderLayout())

    var sorterMode = false
        private set

    /**
     * Draws page number page of layout m into a w×h box whose top-left corner is the graphics
     * origin, using the slides from printSlides(); a page past the last slide draws nothing. Every
     * slide is scaled from a 720×405 base.
     */
    fun paintPage(g: Graphics2D, w: Double, h: Double, page: Int, m: PrintMode) {
        // 슬라이드를 (x, y)에서 maxW×maxH 안에 맞춰 그린다.
        fun slideAt(s: Slide, x: Double, y: Double, maxW: Double, maxH: Double) {
            // The tighter of the two ratios wins, so the 16:9 shape is kept: maxW 360 and maxH 405
            // give sc 0.5 and a 360×202 slide.
            val sc = minOf(maxW / 720.0, maxH / 405.0)
            val sw = (720 * sc).toInt(); val sh = (405 * sc).toInt()
            g.drawImage(SlidePainter.image(deck, s, sw), x.toInt(), y.toInt(), sw, sh, null)
        }

        val shown = printSlides()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        when (m) {
            PrintMode.FULL -> {
                val s = shown.getOrNull(page) ?: return
                // Centres one slide on the page: w 800 and h 600 give sc 1.111, a 800×450 slide,
                // ox 0 and oy 75.
                val sc = minOf(w / 720.0, h / 405.0)
                val ox = (w - 720f * sc) / 2; val oy = (h - 405f * sc) / 2
                slideAt(s, ox, oy, w, h)
            }
            PrintMode.NOTES -> {
                val s = shown.getOrNull(page) ?: return
                // The slide takes 86% of the width and sits 18 units from the top, leaving the
                // lower part of the page for notes.
                val sw = w * 0.86; val sh = sw * 405f / 720f
                slideAt(s, (w - sw) / 2, 18.0, sw, sh)
                g.color = Color(0x222222)
                g.font = Moa.ui(11f)
                val fm = g.getFontMetrics()
                var y = 18 + sh + 34
                // Each newline-separated paragraph is wrapped to 86% of the page width; an empty
                // wrap result becomes one blank line, so blank paragraphs still push y down.
                for (para in s.notes.ifBlank { "" }.split("\n")) {
                    for (ln in SlidePainter.wrap(para, fm, (w * 0.86).toFloat()).ifEmpty { listOf("") }) {
                        // Lines below h − 10 are skipped but y keeps advancing, so long notes are
                        // cut off and never continue on another page.
                        if (y < h - 10) g.drawString(ln, ((w - sw) / 2).toInt(), y.toInt())
                        y += fm.getHeight() * 1.25
                    }
                }
            }
            else -> {
                val per = m.per
                // 2 and 3 per page use one column, while 4 and 6 use two; rows is the ceiling of
                // per / cols. H2 and V2 share the same one-column, two-row grid and differ only in
                // page orientation.
                val cols = when (per) { 2, 3 -> 1; 4, 6 -> 2; else -> 3 }
                val rows = (per + cols - 1) / cols
                val pad = 14.0
                // In the three-per-page layout the cell is the left half of the page. Otherwise, w
                // 500 and h 700 in 4-per-page give cellW (500 − 14) / 2 = 243 and cellH (700 − 14)
                // / 2 = 343.
                val cellW = if (per == 3) w * 0.50 else (w - pad * (cols - 1)) / cols
                val cellH = (h - pad * (rows - 1)) / rows
                for (k in 0 until per) {
                    // Page 1 of the 6-per-page layout shows slides 6 to 11; the loop stops at the
                    // first index past the end, leaving the rest of the page blank.
                    val s = shown.getOrNull(page * per + k) ?: return
                    // 3개 모드: 왼쪽 절반에 슬라이드, 오른쪽에 메모 줄.
                    val cx = (k % cols) * (cellW + pad); val cy = (k / cols) * (cellH + pad)
                    val sc = minOf(cellW / 720.0, cellH / 405.0)
                    val sw = 720f * sc; val sh = 405f * sc
                    slideAt(s, cx + (cellW - sw) / 2, cy + (cellH - sh) / 2, cellW, cellH)
                    if (per == 3) {
                        // 오른쪽 45%에 메모용 가로줄.
                        g.color = Color(0xC8C8C8)
                        val lx = w * 0.55
                        var ly = cy + 16
                        // Rules are drawn every 20 units, from 16 below the cell top to 4 above
                        // its bottom, running from 55% of the width to the right edge.
                        while (ly < cy + cellH - 4) { g.drawLine(lx.toInt(), ly.toInt(), w.toInt(), ly.toInt()); ly += 20 }
                    }
                }
            }
        }
    }

    fun print() {
        endInline()
        val box = JComboBox(PrintMode.entries.map { it.label }.toTypedArray()).apply { selectedIndex = printMode.ordinal }
        // Cancelling the layout dialog returns before printMode changes.
        if (JOptionPane.showConfirmDialog(root, arrayOf<Any>("인쇄 모양", box), "인쇄", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        printMode = PrintMode.entries[box.selectedIndex]
        val m = printMode
        val job = PrinterJob.getPrinterJob()
        job.jobName = file?.name ?: untitled
        val pf = job.defaultPage()
        pf.orientation = if (m.landscape) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
        // The page total is fixed here once, and the Printable compares against it to end the job.
        val total = pageCount(m)
        job.setPrintable(
            Printable { g, f, i ->
                if (i >= total) Printable.NO_SUCH_PAGE else {
                    val g2 = g as Graphics2D
                    // Moves the origin to the printable area, so paintPage can draw from (0, 0)
                    // within imageableWidth × imageableHeight.
                    g2.translate(f.imageableX, f.imageableY)
                    paintPage(g2, f.imageableWidth, f.imageableHeight, i, m)
                    Printable.PAGE_EXISTS
                }
            },
            pf,
        )
        // Hands the job to PrintUtil together with focus() as the callback.
        PrintUtil.run(job, root) { focus() }
    }

    /** 페이지 모양대로 JPEG로 그려 최소 PDF로 저장. */
    fun exportPdf(out: File, m: PrintMode = printMode) {
        endInline()
        // A4 size in PDF points (1/72 inch), swapped for landscape.
        val pw = if (m.landscape) 841.9 else 595.3; val ph = if (m.landscape) 595.3 else 841.9
        val margin = 24.0
        // Pages are drawn at twice the point size, so a portrait page becomes a 1190×1683 pixel
        // image.
        val renderScale = 2.0
        val pages = ArrayList<Triple<Int, Int, ByteArray>>()
        for (i in 0 until pageCount(m)) {
            val img = BufferedImage((pw * renderScale).toInt(), (ph * renderScale).toInt(), BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            // A TYPE_INT_RGB image starts black, so it is filled white first.
            g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
            g.scale(renderScale, renderScale)
            // The translate comes after the scale, so the 24-unit margin is in points, and
            // paintPage gets pw − 48 by ph − 48.
            g.translate(margin, margin)
            paintPage(g, pw - margin * 2, ph - margin * 2, i, m)
            g.dispose()
            val bo = ByteArrayOutputStream()
            // Uses the first JPEG writer; a new writer is fetched for each page and disposed once
            // that page is written.
            val w = ImageIO.getImageWritersByFormatName("jpg").next()
            ImageIO.createImageOutputStream(bo).use { ios ->
                w.output = ios
                val p = w.defaultWriteParam
                p.compressionMode = ImageWriteParam.MODE_EXPLICIT
                p.compressionQuality = 0.9f
                w.write(null, IIOImage(img, null, null), p)
                w.dispose()
            }
            // Stores the pixel size together with the JPEG bytes; SimplePdf gets the page size in
            // points separately.
            pages += Triple(img.width, img.height, bo.toByteArray())
        }
        out.writeBytes(SimplePdf.write(pages, pw.toFloat(), ph.toFloat()))
    }

    fun exportPdfDialog() {
        val box = JComboBox(PrintMode.entries.map { it.label }.toTypedArray()).apply { selectedIndex = printMode.ordinal }
        if (JOptionPane.showConfirmDialog(root, arrayOf<Any>("PDF 모양", box), "PDF로 저장", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return
        val m = PrintMode.entries[box.selectedIndex]
        // Offers a name next to the open file, with its extension replaced by .pdf, or
        // untitled.pdf in the Documents folder under the user's home.
        val base = file?.let { File(it.parentFile, it.nameWithoutExtension + ".pdf") } ?: File(File(System.getProperty("user.home"), "Documents"), untitled + ".pdf")
        val fc = MoaChooser(base.parentFile).apply { dialogTitle = "PDF로 저장"; fileFilter = FileNameExtensionFilter("PDF 문서 (*.pdf)", "pdf"); selectedFile = base }
        if (fc.showSaveDialog(root) != JFileChooser.APPROVE_OPTION) return
        val f0 = fc.selectedFile
        // Adds .pdf only when the chosen name lacks it; the check ignores case, so "a.PDF" is kept
        // as it is.
        val f = if (f0.extension.equals("pdf", true)) f0 else File(f0.parentFile, f0.name + ".pdf")
        try {
            exportPdf(f, m)
            onMessage?.invoke("${f.name}(으)로 PDF를 만들었습니다")
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(root, e.message ?: "PDF를 만들지 못했습니다", "PDF로 저장", JOptionPane.WARNING_MESSAGE)
        }
    }

    /** 보이는 슬라이드의 인쇄 미리 보기 — 슬라이드마다 한 장씩. */
    fun printPreview() {
        endInline()
        // Hidden slides are left out, unless every slide is hidden, in which case all slides are
        // shown.
        val shown = deck.slides.filter { !it.hidden }.ifEmpty { deck.slides }
        val pages = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Moa.canvas
            border = EmptyBorder(16, 16, 16, 16)
        }
        shown.forEachIndexed { i, s ->
            val img = SlidePainter.image(deck, s, 640)
            pages.add(JLabel(ImageIcon(img)).apply {
                alignmentX = 0.5f
                border = BorderFactory.createCompoundBorder(EmptyBorder(0, 0, 14, 0), BorderFactory.createLineBorder(Moa.line))
            })
            if (i == 0) pages.add(Box.createVerticalStrut(2))
        }
        // The dialog is application-modal, so this call blocks until it is closed; the page count
        // in its title equals the number of slides shown.
        val dlg = JDialog(SwingUtilities.getWindowAncestor(root), "인쇄 미리 보기 — ${shown.size}쪽", Dialog.ModalityType.APPLICATION_MODAL).apply {
            contentPane = JPanel(BorderLayout()).apply {
                add(JScrollPane(pages).apply { border = null; verticalScrollBar.unitIncrement = 24 }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 8)).apply {
                    add(MButton("닫기", null, BtnStyle.SECONDARY) { dispose() })
                    // Closes the preview before printing. The qualified call reaches the view's
                    // print rather than a method of the dialog.
                    add(MButton("인쇄…", Ico(Ico.K.PRINT, 16, Color.WHITE), BtnStyle.PRIMARY) { dispose(); this@SlideView.print() })
                }, BorderLayout.SOUTH)
            }
            setSize(740, 640); setLocationRelativeTo(root)
        }
        dlg.isVisible = true
    }

    // 빠른 실행 막대 — 처음 쓸 때 만든다.
    private val quick: QuickBar by lazy { QuickBar(this) }
    /**
     * syncBar checks this flag, so syncing alone never creates the lazily built bar.
     */
    private var quickReady = false

    /** 빠른 실행 막대가 만들어진 뒤에만 그 상태를 맞춘다. */
    internal fun syncBar() { if (quickReady) quick.sync() }

    override val component: JComponent get() = root

    // 편집할 수 없으면 잠김 알림을 부르고 false를 돌려준다.
    private fun editable(): Boolean {
        // Returns true without side effects when editing is allowed.
        if (canEdit()) return true
        onLocked?.invoke()
        return false
    }
}
