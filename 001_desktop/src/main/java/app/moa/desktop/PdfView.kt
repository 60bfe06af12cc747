/*
 * Shows a PDF as a scrollable column of rendered pages and lets the user lay pen, highlighter,
 * text and white cover marks over them, held as page-point coordinates in the marks list until
 * saving draws them into page content streams. Page images are rendered off the event thread by
 * one daemon worker and cached per page. Results that arrive after the document or renderer has
 * been replaced are dropped. Mouse handlers move through press, drag and release states kept in
 * drag and dragPage, and each committed change pushes a copy of the marks onto a bounded undo
 * history. Saving writes the baked bytes through a temporary file, then reloads the document and
 * clears marks and history.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.font.FontRenderContext
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JTextArea
import javax.swing.JViewport
import javax.swing.KeyStroke
import javax.swing.Scrollable
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.util.Matrix

/**
 * PDF viewer and annotator. Pen, highlighter, text and eraser marks are drawn over the pages and
 * written into the PDF as page content on save. Also offers page tools (rotate, delete, extract,
 * merge) and conversions to a MoaDoc document, a MoaSheet sheet, MoaSlide slides or PNG images.
 */
class PdfView(file: File, bytes: ByteArray, private val password: String?, private val host: Host) : DocView, AutoCloseable {

    /**
     * Callbacks the view needs from its container. They show status messages, open converted
     * results in other editors, report dirty changes and answer the edit lock. canEdit is checked
     * before tools, page operations, text editing and saving; locked is called whenever such a
     * step is refused.
     */
    interface Host {
        fun say(t: String)
        fun openDoc(doc: EDoc, name: String)
        fun openSheet(cells: List<Triple<Int, Int, String>>, name: String)
        fun openDeck(deck: Deck, name: String)
        fun openFile(f: File)
        fun canEdit(): Boolean
        fun locked()
        fun dirtyChanged()
    }

    /**
     * Reassigned by save when a different target is chosen, so later saves, extract names and
     * conversions use the new name.
     */
    var file: File = file

    /**
     * The live document. save replaces it with a reload of the written bytes. It also serves as
     * the lock object that worker renders, page edits, text extraction and saving synchronize on.
     */
    private var doc: PDDocument = if (password != null) PDDocument.load(bytes, password) else PDDocument.load(bytes)

    /**
     * A single thread, so page and thumbnail renders run one at a time in submission order. It is
     * a daemon thread, so a pending render does not keep the JVM alive; close shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "moa-pdf").apply { isDaemon = true } }
    /**
     * Replaced by reloadPages after the document changes. The event thread captures it before each
     * submit, so a finished render can be compared against the current one.
     */
    @Volatile private var renderer = PDFRenderer(doc)
    /**
     * Page index to rendered image, at whatever DPI was current when the page was queued. It is
     * read and written only on the event thread; worker results arrive through invokeLater.
     */
    private val cache = HashMap<Int, BufferedImage>()
    /**
     * Page indexes already queued for rendering. An index is removed when its result is delivered,
     * whether the result is kept or dropped.
     */
    private val pending = HashSet<Int>()

    // ── marks ──────────────────────────────────────────────────────────────
    sealed class Mark(page: Int) {
        // Mutable because deletePage shifts the marks on later pages down by one.
        var page = page
        abstract fun copy(): Mark
        abstract fun moveBy(dx: Float, dy: Float)

        // Points are page-local coordinates in PDF points, with a top-left origin and y growing
        // downward, as produced by toPt. cover marks eraser strokes: they are white, cannot be
        // selected, and are left out of the status count.
        class Ink(page: Int, pts: List<Pair<Float, Float>>, color: Color, width: Float, alpha: Float, val cover: Boolean = false) : Mark(page) {
            var pts = pts; var color = color; var width = width; var alpha = alpha
            // The point list is copied, so an undo snapshot keeps its own list. moveBy and resize
            // also replace pts with a new list rather than changing it in place.
            override fun copy(): Ink = Ink(page, ArrayList(pts), color, width, alpha, cover)
            override fun moveBy(dx: Float, dy: Float) { pts = pts.map { (x, y) -> x + dx to y + dy } }
        }
        // x and y are the top-left corner of the text box in page points. Line baselines are
        // derived from them by baseline(), both on screen and when baked into the PDF.
        class Text(page: Int, x: Float, y: Float, text: String, size: Float,
                   color: Color, family: String?, bold: Boolean) : Mark(page) {
            var x = x; var y = y; var text = text; var size = size
            var color = color; var family = family; var bold = bold
            override fun copy(): Text = Text(page, x, y, text, size, color, family, bold)
            override fun moveBy(dx: Float, dy: Float) { x += dx; y += dy }
        }
    }
    /**
     * List order is paint order: later marks draw on top. markAt searches from the end, so the
     * topmost mark under the pointer wins.
     */
    private var marks = ArrayList<Mark>()

    /**
     * Each entry is a full deep copy of marks taken before a change. Once there are more than 80
     * entries, the oldest is dropped. Both deletePage and save clear it.
     */
    private val history = ArrayList<List<Mark>>()
    /**
     * Set only through setDirty and cleared only by a successful save.
     */
    var dirty = false
        private set
    /**
     * Multiplies the base points-to-pixels factor; setZoom keeps it within 0.25 to 4.
     */
    private var zoom = 1f
    /**
     * Screen pixels above, between and below pages, and the minimum left margin.
     */
    private val gap = 24

    enum class Tool { SELECT, PEN, MARKER, TEXT, ERASE }
    private var tool = Tool.SELECT
    override var onStatus: (() -> Unit)? = null

    // default styles
    private var penColor = Color(0xE1252F)
    private var penWidth = 2.0f
    private var markColor = Color(0xFFE14D)
    private var markWidth = 14.0f
    private var textColor = Color(0x1C2230)
    private var textSize = 14.0f
    private var textBold = false
    private var textFamily: String? = null
    private var eraseSize = 16.0f
    /**
     * When true, an eraser drag is committed as one white cover mark. When false, marks under the
     * brush are removed as the pointer moves.
     */
    private var eraseOriginal = true   // erase the original content (paint white) vs. annotations only

    // interaction
    private var selected: Mark? = null
    /**
     * Chosen on mouse press, acted on while dragging, and always reset to NONE on release.
     */
    private enum class Drag { NONE, MOVE, RESIZE, DRAW, ERASE }
    private var drag = Drag.NONE
    /**
     * -1 means no drag in progress, and mouseDragged then does nothing. While dragging, every
     * point is converted against this page even if the pointer leaves it.
     */
    private var dragPage = -1
    /**
     * The previous drag position in page points, used to move a mark by the small step since the
     * last event.
     */
    private var last = 0f to 0f
    /**
     * A copy of the mark at resize start. Resizing always scales from this copy and origBox, so
     * the factor is not applied on top of itself on each drag event.
     */
    private var orig: Mark? = null
    private var origBox: Rectangle2D.Float? = null
    /**
     * The marks as they were before a move, resize or erase drag. It is pushed onto history on
     * release only if the drag changed something.
     */
    private var snapBefore: List<Mark>? = null
    private var moved = false
    private var current = ArrayList<Pair<Float, Float>>()   // in-progress drawing points
    private var hover: Point? = null                        // cursor position for the eraser brush

    /**
     * A text area placed directly on the canvas, which has a null layout. placeEditor positions it
     * over the mark being edited.
     */
    private var editor: JTextArea? = null      // live text-mark editor on the canvas
    private var editMark: Mark.Text? = null
    /**
     * True for a mark created by the text tool. Such a mark is not in marks until commitEdit adds
     * it.
     */
    private var editNew = false
    /**
     * A copy of the mark taken when editing starts. commitEdit compares against it to skip an undo
     * step when nothing changed.
     */
    private var editOrig: Mark.Text? = null

    /**
     * Antialiased, fractional-metrics context that box() uses to measure text widths in points.
     */
    private val frc = FontRenderContext(null, true, true)

    /** Font families offered for text marks. */
    private val fonts: List<String> by lazy {
        // Installed family names, or an empty set if the environment cannot list them.
        val sys = try { GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames(Locale.KOREAN).toSet() } catch (e: Exception) { emptySet() }
        // The single preferred family is kept only if installed. It comes first, followed by
        // FontPack's names, without duplicates, and falls back to Dialog if the result would be
        // empty.
        val preferred = listOf("맑은 고딕").filter(sys::contains)
        (preferred + FontPack.names()).distinct().ifEmpty { listOf("Dialog") }
    }

    // ─── UI ────────────────────────────────────────────────────────────────
    override val component: JComponent

    /**
     * Stacks all pages vertically at the current scale, centred horizontally, and paints marks,
     * the in-progress stroke, the selection frame and the eraser brush over them.
     */
    private val canvas: JComponent = object : JComponent(), Scrollable {
        init { isOpaque = true; background = Moa.canvas; isFocusable = true; layout = null }
        override fun getPreferredSize(): Dimension {
            // Width is the widest page plus a gap on each side. Height is one leading gap plus
            // each page's height and trailing gap. Example: two 792 pt pages at zoom 1 (scale
            // 1.333) give 24 + 1056 + 24 + 1056 + 24 = 2184 px.
            var w = 0f; var h = gap.toFloat()
            for (i in 0 until doc.numberOfPages) {
                val (pw, ph) = pageSize(i); w = max(w, pw * scale); h += ph * scale + gap
            }
            return Dimension((w + gap * 2).toInt(), h.toInt())
        }
        override fun getPreferredScrollableViewportSize() = preferredSize
        override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int) = 30
        override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int) = 400
        // Tracks the viewport width only when the viewport is wider than the pages, so the canvas
        // stretches and pageRect can centre them.
        override fun getScrollableTracksViewportWidth(): Boolean {
            val p = parent; return p is JViewport && p.width > preferredSize.width }
        override fun getScrollableTracksViewportHeight() = false

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            g.color = background; g.fillRect(0, 0, width, height)
            Moa.antialias(g)
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
            val clip = g.clipBounds
            for (i in 0 until doc.numberOfPages) {
                val r = pageRect(i)
                // Pages entirely above or below the clip are skipped, so a repaint does not queue
                // renders for off-screen pages.
                if (r.y + r.height < clip.y || r.y > clip.y + clip.height) continue
                g.color = Color(0, 0, 0, 24)
                g.fill(RoundRectangle2D.Float(r.x - 1f, r.y + 2f, r.width + 2f, r.height + 2f, 4f, 4f))
                g.color = Color.WHITE
                g.fillRect(r.x, r.y, r.width, r.height)
                // May be null while the first render is pending. It may also be an image at the
                // previous DPI, which is drawn stretched into the current rectangle until the new
                // one arrives.
                val img = imageFor(i)
                if (img != null) {
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                    g.drawImage(img, r.x, r.y, r.width, r.height, null)
                } else {
                    g.color = Moa.inkFaint; g.font = Moa.ui(12f)
                    g.drawString(tr("불러오는 중…"), r.x + 16, r.y + 28)
                }
                // marks: paint in a per-page-scaled space so they track zoom exactly.
                val pg = g.create() as Graphics2D
                pg.translate(r.x, r.y); pg.scale(scale.toDouble(), scale.toDouble())
                pg.clipRect(0, 0, (r.width / scale).toInt() + 1, (r.height / scale).toInt() + 1)
                // The mark under the open editor is skipped, because the text area shows its text.
                for (m in marks) if (m.page == i && m !== editMark) paintMark(pg, m)
                // the stroke currently being drawn, so the user sees it while dragging
                if (dragPage == i && current.size > 1) when (drag) {
                    Drag.DRAW -> paintMark(pg, if (tool == Tool.MARKER)
                        Mark.Ink(i, current, markColor, markWidth, 0.4f) else Mark.Ink(i, current, penColor, penWidth, 1f))
                    Drag.ERASE -> paintMark(pg, Mark.Ink(i, current, Color.WHITE, eraseSize, 1f, true))
                    else -> {}
                }
                selected?.let { s ->
                    if (s.page == i && s !== editMark) {
                        // px is one screen pixel in page units, so the dashed frame, its 3 px
                        // outset and the 8 px handle keep a constant on-screen size at every zoom.
                        val b = box(s); val px = 1f / scale
                        pg.color = Moa.accent
                        pg.stroke = BasicStroke(1.2f * px, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f * px, 3f * px), 0f)
                        pg.draw(Rectangle2D.Float(b.x - 3 * px, b.y - 3 * px, b.width + 6 * px, b.height + 6 * px))
                        val hs = 8f * px
                        pg.stroke = BasicStroke(1.2f * px)
                        // The handle square is centred on the frame's bottom-right corner. That is
                        // the corner onHandle tests, with a 9-pixel tolerance.
                        val hr = Rectangle2D.Float(b.x + b.width + 3 * px - hs / 2, b.y + b.height + 3 * px - hs / 2, hs, hs)
                        pg.color = Color.WHITE; pg.fill(hr); pg.color = Moa.accent; pg.draw(hr)
                    }
                }
                pg.dispose()
            }
            // eraser brush cursor
            hover?.let { h -> if (tool == Tool.ERASE && pageAt(h) != null) {
                // The brush diameter is the eraser size converted to screen pixels, so it matches
                // the width of the cover stroke that will be committed.
                val d = eraseSize * scale
                g.color = Color(255, 255, 255, 120)
                g.fill(Ellipse2D.Float(h.x - d / 2, h.y - d / 2, d, d))
                g.color = Moa.ink; g.stroke = BasicStroke(1f)
                g.draw(Ellipse2D.Float(h.x - d / 2, h.y - d / 2, d, d))
            }}
        }
    }

    /**
     * The canvas sits in a scroll pane whose viewport position drives currentPage and the
     * thumbnail highlight.
     */
    private val scroll = JScrollPane(canvas).apply {
        border = null; verticalScrollBar.unitIncrement = 30; ThinScrollBarUI.apply(this)
    }
    private val thumbs = Thumbs()

    // ── top toolbar ────────────────────────────────────────────────────────
    private val toolBtns = HashMap<Tool, MButton>()

    /**
     * The top row holds the tool toggles, undo, the page and conversion menus, and the two save
     * buttons.
     */
    private val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 6)).apply {
        background = Moa.panel
        add(toolBtn(Tool.SELECT, "선택", "메모 고르기·옮기기·크기 바꾸기"))
        add(toolBtn(Tool.PEN, "펜", "펜으로 메모"))
        add(toolBtn(Tool.MARKER, "형광펜", "형광펜으로 강조"))
        add(toolBtn(Tool.TEXT, "글자", "글자 메모 넣기"))
        add(toolBtn(Tool.ERASE, "지우개", "메모나 원본 지우기"))
        add(MButton(null, Ico(Ico.K.UNDO, 16), BtnStyle.TOOL, "되돌리기 (Ctrl+Z)", { undo() }))
        add(sep())
        add(menuBtn("쪽") { m -> m.addItem("오른쪽으로 돌리기") { rotate(90) }
            m.addItem("왼쪽으로 돌리기") { rotate(-90) }
            m.addItem("지금 쪽 지우기") { deletePage() }
            m.addSep()
            m.addItem("고른 쪽만 새 PDF로 저장…") { extract() }
            m.addItem("다른 PDF 뒤에 붙이기(합치기)…") { merge() }
        })
        add(menuBtn("변환") { m -> m.addHeader("바꿔서 편집하기")
            m.addItem("MoaDoc 문서로 (글자 편집)") { toWord() }
            m.addItem("MoaSheet 표로 (칸 나눔)") { toSheet() }
            m.addItem("MoaSlide 발표로 (쪽마다 슬라이드)") { toSlides() }
            m.addSep()
            m.addItem("쪽을 그림(PNG)으로 저장…") { toImages() }
        })
        add(sep())
        add(MButton("저장", Ico(Ico.K.SAVE, 15, Color.WHITE), BtnStyle.PRIMARY, "저장 (Ctrl+S)", { save(false) })
            .also { it.font = Moa.ui(13f, true); it.border = EmptyBorder(5, 12, 5, 14) })
        add(MButton("다른 이름으로", null, BtnStyle.GHOST) { save(true) }
            .also { it.font = Moa.ui(13f, true) })
    }
    /**
     * Filled and refilled by rebuildOpts according to the tool and the selection; it starts empty.
     */
    private val opts = JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply {
        background = Moa.app
        border = BorderFactory.createMatteBorder(1, 0, 1, 0, Moa.line)
        preferredSize = Dimension(10, 38)
    }

    /**
     * The layout is assembled first. setTool then fills the option row, and thumbs.reload queues
     * thumbnail renders after the view's fields exist.
     */
    init {
        val north = JPanel(BorderLayout()).apply { add(bar, BorderLayout.NORTH); add(opts, BorderLayout.SOUTH) }
        component = JPanel(BorderLayout()).apply { add(north, BorderLayout.NORTH); add(thumbs, BorderLayout.WEST); add(scroll, BorderLayout.CENTER) }
        setTool(Tool.SELECT)
        thumbs.reload()
        // Any scroll or resize repaints the thumbnails, so their current-page highlight follows
        // the view, and refreshes the status text.
        scroll.viewport.addChangeListener { thumbs.repaint(); onStatus?.invoke() }

        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                // An open text editor is always committed before the click is handled, so a click
                // elsewhere on the canvas finishes editing.
                if (editor != null) {
                    commitEdit()
                    // With the text tool, a click while editing only finishes the current text.
                    if (tool == Tool.TEXT) { updateCursor(e.point); return }
                }
                canvas.requestFocusInWindow()
                // A press outside every page clears the selection and starts no drag.
                val pi = pageAt(e.point) ?: run { select(null); return }
                val p = toPt(pi, e.point)
                dragPage = pi; last = p; moved = false
                when (tool) {
                    Tool.SELECT, Tool.TEXT -> {
                        // The resize handle is tested before hit-testing, so grabbing the handle
                        // resizes the selected mark even when another mark lies under it.
                        selected?.let { s -> if (host.canEdit() && onHandle(s, pi, p)) {
                            drag = Drag.RESIZE; snapBefore = marksCopy(); orig = s.copy(); origBox = box(s); return
                        }}
                        val hit = markAt(pi, p)
                        if (hit != null) {
                            select(hit)
                            // A double-click on a text mark opens its editor instead of starting a
                            // move. Moving also requires edit permission, but selecting does not.
                            if (e.clickCount >= 2 && hit is Mark.Text) { startEdit(hit, false); drag = Drag.NONE }
                            else if (host.canEdit()) { drag = Drag.MOVE; snapBefore = marksCopy() }
                        } else {
                            select(null)
                            // The new mark's top is raised by 0.65 of the text size, clamped at 0.
                            // Example: size 14, click at y = 100 gives a top of 90.9. The mark
                            // joins marks only if commitEdit finds text in it.
                            if (tool == Tool.TEXT) startEdit(Mark.Text(pi, p.first, (p.second - textSize * 0.65f).coerceAtLeast(0f),
                                "", textSize, textColor, defaultFamily(), textBold), true)
                        }
                    }
                    // No snapshot is taken yet; mouseReleased snapshots just before adding the
                    // finished stroke.
                    Tool.PEN, Tool.MARKER -> { drag = Drag.DRAW; current = arrayListOf(p) }
                    Tool.ERASE -> { drag = Drag.ERASE; snapBefore = marksCopy()
                        // Seed two near-coincident points so a single tap already leaves a stroke.
                        if (eraseOriginal) current = arrayListOf(p, p.first + 0.01f to p.second) else eraseAt(pi, p); canvas.repaint() }
                }
            }
            override fun mouseDragged(e: MouseEvent) {
                hover = e.point
                // Drag points are converted against the page where the press landed, so they can
                // fall outside that page, including negative values.
                val pi = dragPage.takeIf { it >= 0 } ?: return; val p = toPt(pi, e.point)
                when (drag) {
                    // The mark moves by the step since the previous event, not by the total offset
                    // from the press.
                    Drag.MOVE -> { selected?.let { it.moveBy(p.first - last.first, p.second - last.second); moved = true } }
                    Drag.RESIZE -> { val o = orig; val b = origBox; val s = selected
                        if (o != null && b != null && s != null) {
                            // The factor is the larger of the horizontal and vertical stretch of
                            // the pointer from the box's top-left corner, clamped to 0.1–20.
                            // Example: box at (100,100), 50×20; pointer at (200,120) gives max(2,
                            // 1) = 2.
                            val f = maxOf((p.first - b.x) / b.width.coerceAtLeast(1f), (p.second - b.y) / b.height.coerceAtLeast(1f)).coerceIn(0.1f, 20f)
                            // Text scales its font size, kept within 4–400 pt. Ink scales its
                            // points about the box corner, and its stroke width is unchanged.
                            when { s is Mark.Text && o is Mark.Text -> s.size = (o.size * f).coerceIn(4f, 400f)
                                   s is Mark.Ink && o is Mark.Ink -> s.pts = o.pts.map { (x, y) -> b.x + (x - b.x) * f to b.y + (y - b.y) * f }
                            }; moved = true } }
                    Drag.DRAW -> current.add(p)
                    Drag.ERASE -> if (eraseOriginal) current.add(p) else eraseAt(pi, p)   // live drag-erase
                    else -> {}
                }
                last = p; canvas.repaint()
            }
            override fun mouseReleased(e: MouseEvent) {
                when (drag) {
                    // The pre-drag copy becomes an undo step only if the mark actually moved.
                    // After a resize the option row is rebuilt, so the size box shows the new text
                    // size.
                    Drag.MOVE, Drag.RESIZE -> if (moved) { snapBefore?.let { history.add(it); if (history.size > 80) history.removeAt(0) }; setDirty(); if (drag == Drag.RESIZE) rebuildOpts() }
                    // At least two points are needed, so a click without a drag leaves no pen
                    // mark. The list is copied because current is replaced right after.
                    Drag.DRAW -> if (current.size > 1) { snapshot(); marks.add(
                        if (tool == Tool.MARKER) Mark.Ink(dragPage, ArrayList(current), markColor, markWidth, 0.4f)
                        else Mark.Ink(dragPage, ArrayList(current), penColor, penWidth, 1f)); setDirty() }
                    // The stroke is committed as a cover mark only when original content is being
                    // erased. In annotation-only mode, marks were already removed during the drag,
                    // and moved tells whether any were.
                    Drag.ERASE -> if (eraseOriginal && current.isNotEmpty()) {
                        // Commit the whole stroke as one white "cover" mark.
                        snapBefore?.let { history.add(it); if (history.size > 80) history.removeAt(0) }
                        marks.add(Mark.Ink(dragPage, ArrayList(current), Color.WHITE, eraseSize, 1f, true)); setDirty()
                    } else if (moved) { snapBefore?.let { history.add(it); if (history.size > 80) history.removeAt(0) }; setDirty() }   // annotation-only erase
                    else -> {}
                }
                // All drag state is cleared on every release, whatever the mode, so the next press
                // starts fresh.
                drag = Drag.NONE; dragPage = -1; current = ArrayList(); snapBefore = null; orig = null; origBox = null
                updateCursor(e.point); canvas.repaint()
            }
            override fun mouseMoved(e: MouseEvent) {
                hover = e.point; updateCursor(e.point); if (tool == Tool.ERASE) canvas.repaint()
            }
            override fun mouseExited(e: MouseEvent) { hover = null; if (tool == Tool.ERASE) canvas.repaint() }
        }
        canvas.addMouseListener(mouse); canvas.addMouseMotionListener(mouse)

        // Ctrl+wheel zooms; a plain wheel scrolls.
        canvas.addMouseWheelListener { e -> if (e.isControlDown) { if (e.wheelRotation < 0) zoomIn() else zoomOut() }
            else scroll.dispatchEvent(SwingUtilities.convertMouseEvent(canvas, e, scroll)) }

        // shortcuts
        val im = canvas.getInputMap(JComponent.WHEN_FOCUSED); val am = canvas.actionMap
        // Binds a keystroke to a named action in the canvas's focused input map. It is active only
        // while the canvas owns focus, not while the text editor does.
        fun key(ks: KeyStroke, name: String, act: () -> Unit) {
            im.put(ks, name); am.put(name, object : AbstractAction() { override fun actionPerformed(ev: ActionEvent) { act() } })
        }
        // The menu shortcut mask is Ctrl on most platforms and Command on macOS.
        key(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx), "moa-undo") { undo() }
        key(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "moa-del") { deleteSelected() }
        key(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "moa-del2") { deleteSelected() }
        key(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "moa-esc") { select(null) }
        // Each arrow key press nudges the selected mark by 2 points and records one undo step
        // through editSel.
        for ((k, d) in listOf(KeyEvent.VK_LEFT to (-1f to 0f), KeyEvent.VK_RIGHT to (1f to 0f), KeyEvent.VK_UP to (0f to -1f), KeyEvent.VK_DOWN to (0f to 1f)))
            key(KeyStroke.getKeyStroke(k, 0), "moa-mv$k") { selected?.let { if (host.canEdit()) { editSel { it.moveBy(d.first * 2, d.second * 2) } } } }

        // Deferred so the viewport has been laid out and has a real width for fitWidth to use.
        SwingUtilities.invokeLater { fitWidth() }
    }

    // ─── geometry ──────────────────────────────────────────────────────────
    private val scale get() = 96f / 72f * zoom          // PDF points → screen pixels
    /**
     * Uses the crop box, swapping width and height for pages rotated a quarter turn, so sizes
     * match the page as displayed.
     */
    private fun pageSize(i: Int): Pair<Float, Float> {
        val p = doc.getPage(i); val b = p.cropBox
        return if (p.rotation % 180 != 0) b.height to b.width else b.width to b.height }
    /**
     * Picks the family once: NanumGothic's FontPack name if it is in the list, otherwise the first
     * offered family. The choice is stored in textFamily.
     */
    private fun defaultFamily(): String {
        textFamily?.let { return it }
        val pick = FontPack.koName("NanumGothic")?.takeIf { it in fonts } ?: fonts.first()
        textFamily = pick; return pick }

    /**
     * Prefers a FontPack font. Otherwise it builds an AWT font by name, with Dialog for a null
     * family, then derives the requested style and size.
     */
    private fun awt(family: String?, bold: Boolean, size: Float): Font {
        val base = FontPack.font(family, if (bold) Font.BOLD else Font.PLAIN)
            ?: Font(family ?: Font.DIALOG, if (bold) Font.BOLD else Font.PLAIN, 1)
        return base.deriveFont(if (bold) Font.BOLD else Font.PLAIN, size)
    }

    /**
     * Line height is 1.3 × size, and the first baseline sits 0.92 × size below the top. Example:
     * size 14 puts baselines at y + 12.88, y + 31.08 and so on. Both paintMark and the PDF bake
     * use these values, so positions agree.
     */
    private fun lineH(m: Mark.Text) = m.size * 1.3f
    private fun baseline(m: Mark.Text, k: Int) = m.y + m.size * 0.92f + k * lineH(m)

    /**
     * For text, the width is the widest line but never less than the size, so an empty mark still
     * has a grabbable box; the height is the line count × line height. For ink, it is the points'
     * bounding box grown by half the stroke width on every side.
     */
    private fun box(m: Mark): Rectangle2D.Float = when (m) {
        is Mark.Text -> {
            val f = awt(m.family, m.bold, m.size)
            val lines = m.text.lines()
            val w = lines.maxOfOrNull { l -> if (l.isEmpty()) 0.0 else f.getStringBounds(l, frc).width }?.toFloat() ?: 0f
            Rectangle2D.Float(m.x, m.y, maxOf(w, m.size), lines.size * lineH(m))
        }
        is Mark.Ink -> { var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
            for ((x, y) in m.pts) { x0 = min(x0, x); y0 = min(y0, y); x1 = max(x1, x); y1 = max(y1, y) }
            val h = m.width / 2; Rectangle2D.Float(x0 - h, y0 - h, x1 - x0 + m.width, y1 - y0 + m.width) }
    }

    /**
     * tol is in page points. Text is hit anywhere in its box grown by tol. Single-point ink uses
     * the sum of the x and y distances, compared with width + tol. Longer ink tests each segment's
     * distance against half the width plus tol.
     */
    private fun hits(m: Mark, p: Pair<Float, Float>, tol: Float): Boolean = when (m) {
        is Mark.Text -> { val b = box(m)
            p.first >= b.x - tol && p.first <= b.x + b.width + tol && p.second >= b.y - tol && p.second <= b.y + b.height + tol }
        is Mark.Ink -> { if (m.pts.size == 1) abs(m.pts[0].first - p.first) + abs(m.pts[0].second - p.second) < m.width + tol
            else (1 until m.pts.size).any { k ->
                Line2D.ptSegDist(m.pts[k - 1].first.toDouble(), m.pts[k - 1].second.toDouble(),
                    m.pts[k].first.toDouble(), m.pts[k].second.toDouble(), p.first.toDouble(), p.second.toDouble()) <= m.width / 2 + tol } }
    }

    /**
     * The tolerance is 4 screen pixels converted to points, plus 1 point; at zoom 1 that is
     * 4/1.333 + 1 = 4.0 pt.
     */
    private fun markAt(i: Int, p: Pair<Float, Float>): Mark? =
        marks.lastOrNull { it.page == i && (it !is Mark.Ink || !it.cover) && hits(it, p, 4f / scale + 1f) }   // eraser strokes can't be selected

    /**
     * True when the point is within 9 screen pixels, on both axes, of the box's bottom-right
     * corner. A mark on another page never matches.
     */
    private fun onHandle(m: Mark, i: Int, p: Pair<Float, Float>): Boolean {
        if (m.page != i) return false
        val b = box(m); val h = 9f / scale
        return abs(p.first - (b.x + b.width)) <= h && abs(p.second - (b.y + b.height)) <= h
    }

    /**
     * Coordinates are page points, because the caller's graphics is already translated and scaled
     * to the page. Alpha is applied by rebuilding the colour with the mark's alpha.
     */
    private fun paintMark(g: Graphics2D, m: Mark) {
        when (m) {
            is Mark.Ink -> if (m.pts.isNotEmpty()) {
                val path = Path2D.Float(); path.moveTo(m.pts[0].first, m.pts[0].second)
                // A single point is extended a hair so the round cap draws a visible dot.
                if (m.pts.size == 1) path.lineTo(m.pts[0].first + 0.01f, m.pts[0].second)
                for (k in 1 until m.pts.size) path.lineTo(m.pts[k].first, m.pts[k].second)
                g.color = Color(m.color.red, m.color.green, m.color.blue, (m.alpha * 255).toInt())
                g.stroke = BasicStroke(m.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(path)
            }
            is Mark.Text -> { g.color = m.color; g.font = awt(m.family, m.bold, m.size)
                for ((k, l) in m.text.lines().withIndex()) g.drawString(l, m.x, baseline(m, k)) }
        }
    }

    // ─── rendering / pages ─────────────────────────────────────────────────
    private fun pageRect(i: Int): Rectangle {
        var y = gap.toFloat()
        for (k in 0 until i) y += pageSize(k).second * scale + gap
        val (pw, ph) = pageSize(i); val w = (pw * scale).roundToInt(); val h = (ph * scale).roundToInt()
        return Rectangle(((canvas.width - w) / 2).coerceAtLeast(gap), y.roundToInt(), w, h)
    }
    private fun pageAt(p: Point): Int? { for (i in 0 until doc.numberOfPages) if (pageRect(i).contains(p)) return i; return null }
    /**
     * Inverse of the page transform used for painting. Example: a click 40 px right of and 80 px
     * below the page corner at zoom 1 becomes (30, 60) points.
     */
    private fun toPt(i: Int, p: Point): Pair<Float, Float> {
        val r = pageRect(i); return (p.x - r.x) / scale to (p.y - r.y) / scale }

    /**
     * Renders 1.25× the on-screen density, clamped to 60–240. At zoom 1 that is 72 × 1.333 × 1.25
     * = 120 dpi.
     */
    private fun dpi(): Float = (72f * scale * 1.25f).coerceIn(60f, 240f)
    private fun imageFor(i: Int): BufferedImage? {
        val want = dpi(); val have = cache[i]
        // A cached image is accepted if its width is within 4 px of the width expected at the
        // wanted DPI. Example: a 612 pt wide page at 120 dpi expects 1020 px. Otherwise the old
        // image is returned for now and a new render is queued.
        if (have != null && abs(have.width - pageSize(i).first / 72f * want) < 4f) return have
        // pending stops the same page from being queued again on every repaint. The renderer and
        // document are captured so a later reload can be detected. The document is not thread-safe,
        // so rendering holds its lock, as do the event thread's changes, saves and text reads.
        if (i !in pending) { pending.add(i); val r = renderer; val d = doc
            worker.submit { val img = try { synchronized(d) { r.renderImageWithDPI(i, want, ImageType.RGB) } } catch (_: Exception) { null }
                SwingUtilities.invokeLater { pending.remove(i)
                    // A result for a document or renderer that has since been replaced is dropped.
                    if (d === doc && r === renderer && img != null) {
                        cache[i] = img
                        // Once more than 12 pages are cached, pages more than 6 away from the one
                        // just rendered are evicted.
                        if (cache.size > 12) cache.keys.filter { abs(it - i) > 6 }.forEach(cache::remove)
                        canvas.repaint()
                    } } } }
        return have
    }

    /**
     * A new renderer is needed after rotation, deletion, merge or save changes the document; stale
     * results are dropped by the renderer check in imageFor().
     */
    private fun reloadPages() { cache.clear(); pending.clear(); renderer = PDFRenderer(doc); thumbs.reload();
        canvas.revalidate(); canvas.repaint(); onStatus?.invoke() }

    /**
     * The current page is the first whose bottom plus one gap lies below a point one third of the
     * way down the viewport. The result is 0 if there is none.
     */
    fun currentPage(): Int { val y = scroll.viewport.viewPosition.y + scroll.viewport.height / 3
        for (i in 0 until doc.numberOfPages) { val r = pageRect(i); if (y < r.y + r.height + gap) return i }; return 0 }
    /**
     * Scrolls so the page's top sits half a gap below the viewport top, never past 0, keeping the
     * horizontal position.
     */
    fun goPage(i: Int) { val r = pageRect(i); scroll.viewport.viewPosition = Point(scroll.viewport.viewPosition.x, max(r.y - gap / 2, 0)); thumbs.repaint(); onStatus?.invoke() }

    private fun toolBtn(t: Tool, text: String, tip: String): MButton =
        MButton(text, null, BtnStyle.GHOST, tip, { setTool(t) }).also { toolBtns[t] = it; it.font = Moa.ui(13f, true) }
    /**
     * Without edit permission, every tool except SELECT is refused. Any open text edit is
     * committed before switching. Pen, marker and eraser drop the selection; the text tool keeps
     * it and fixes the default family.
     */
    private fun setTool(t: Tool) {
        if (t != Tool.SELECT && !host.canEdit()) { host.locked(); return }
        commitEdit(); tool = t
        toolBtns.forEach { (k, b) -> b.selectedLook = k == t }
        if (t != Tool.SELECT && t != Tool.TEXT) selected = null
        if (t == Tool.TEXT) defaultFamily()
        updateCursor(null); rebuildOpts(); canvas.repaint()
        host.say(when (t) {
            Tool.SELECT -> tr("선택: 메모를 눌러 옮기고, 오른쪽 아래 네모를 끌어 크기를 바꾸세요")
            Tool.PEN -> tr("펜: 쪽 위에 끌어서 그리세요")
            Tool.MARKER -> tr("형광펜: 강조할 곳을 끌어서 칠하세요")
            Tool.TEXT -> tr("글자: 쪽을 누르고 바로 쓰세요 · 쓴 글자를 누르면 옮기거나 고칠 수 있어요")
            Tool.ERASE -> if (eraseOriginal) tr("지우개: 끌어서 지우세요 · 원본 글자·그림도 흰색으로 덮어 지워요")
                          else tr("지우개: 지울 메모 위를 끌거나 누르세요")
        })
    }

    /** Toolbar dropdown that opens a popup menu below the button. */
    private fun menuBtn(text: String, build: (MPopup) -> Unit): MButton {
        val b = MButton(text, Ico(Ico.K.CHEVRON_DOWN, 12), BtnStyle.GHOST)
        b.font = Moa.ui(13f, true); b.horizontalTextPosition = SwingConstants.LEFT
        b.addActionListener { val m = MPopup(); build(m); m.show(b, 0, b.height) }
        return b
    }
    private fun sep(): JComponent = object : JComponent() {
        init { preferredSize = Dimension(9, 26) }
        override fun paintComponent(g: Graphics) { g.color = Moa.line; g.drawLine(width / 2, 5, width / 2, height - 5) }
    }
    private fun optLabel(t: String) = JLabel(tr(t)).apply { font = Moa.ui(12.5f); foreground = Moa.inkSoft; border = EmptyBorder(0, 6, 0, 0) }

    // ── contextual options row ──
    private fun swatches(list: List<Int>, cur: () -> Color, set: (Color) -> Unit): JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 3, 0)).apply {
            isOpaque = false
            val row = this
            for (c in list) add(object : JComponent() {
                init {
                    preferredSize = Dimension(20, 20)
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    addMouseListener(object : MouseAdapter() {
                        override fun mousePressed(e: MouseEvent) { set(Color(c)); row.repaint() }
                    })
                }
                override fun paintComponent(g0: Graphics) {
                    val g = g0 as Graphics2D; Moa.antialias(g)
                    g.color = Color(c); g.fillOval(2, 2, width - 4, height - 4)
                    if (cur().rgb and 0xFFFFFF == c) {
                        g.color = Moa.accent; g.stroke = BasicStroke(2f); g.drawOval(1, 1, width - 3, height - 3)
                    }
                }
            })
            val more = MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.TOOL, "다른 색…")
            more.preferredSize = Dimension(24, 24)
            more.addActionListener {
                ColorPopup.show(more, tr("색"), ColorPopup.swatches, null) { c ->
                    if (c != null) { set(c); row.repaint() } }
            }
            add(more)
        }

    /** A number picked from a list or typed in freely. */
    private fun numCombo(values: List<Int>, cur: Float, unit: String, set: (Float) -> Unit): JComboBox<String> {
        // If the current value is not a listed size, it is placed first so the combo can show it.
        val items = values.map { it.toString() }.toMutableList()
        val c = fmt(cur); if (c !in items) items.add(0, c)
        return JComboBox(items.toTypedArray()).apply {
            isEditable = true; selectedItem = c; font = Moa.ui(12.5f)
            putClientProperty("moa.noTr", true)
            preferredSize = Dimension(70, 26); toolTipText = tr(unit)
            addActionListener {
                (selectedItem as? String)?.replace(",", ".")?.trim()?.toFloatOrNull()?.let { if (it > 0f && it <= 400f) set(it) }
            }
        }
    }
    /**
     * Whole values print without decimals and others with one place: 14 gives "14", 10.5 gives
     * "10.5".
     */
    private fun fmt(f: Float) = if (f == f.roundToInt().toFloat()) "${f.roundToInt()}" else "%.1f".format(f)

    /** Apply a change to the selected mark, recording one undo step (only for the selection —
     *  an in-progress text mark is changed live and snapshotted once on commit). */
    private fun editSel(change: (Mark) -> Unit) {
        val s = selected ?: return
        if (s === editMark) { change(s); return }
        // The text mark open in the editor is changed directly above, because commitEdit records
        // its undo step. Other changes need edit permission.
        if (!guard()) return
        snapshot(); change(s); setDirty(); canvas.repaint()
    }

    /**
     * Rebuilds the option row from scratch each time. The selection decides first, then the tool.
     * Each control updates the default style for new marks and, when a mark is selected, that mark
     * through editSel. restyleEditor passes the change on to an open text editor.
     */
    private fun rebuildOpts() {
        opts.removeAll()
        val sel = selected
        // Text options apply to a selected text mark, or to the text tool with nothing selected.
        // With the text tool and an ink mark selected, the ink options show instead.
        val onTextMark = sel is Mark.Text || (tool == Tool.TEXT && sel == null)
        val onInkMark = sel is Mark.Ink || tool == Tool.PEN || tool == Tool.MARKER
        when {
            onTextMark -> {
                val st = sel as? Mark.Text
                opts.add(optLabel("글꼴"))
                opts.add(JComboBox(fonts.toTypedArray()).apply {
                    selectedItem = st?.family ?: defaultFamily(); font = Moa.ui(12.5f)
                    preferredSize = Dimension(150, 26); maximumRowCount = 16
                    putClientProperty("moa.noTr", true)
                    addActionListener { val f = selectedItem as String; textFamily = f
                        if (st != null) editSel { (it as Mark.Text).family = f }; restyleEditor() }
                })
                opts.add(optLabel("크기"))
                opts.add(numCombo(listOf(8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 40, 48, 60, 72, 96),
                    st?.size ?: textSize, "글자 크기(pt)") { v -> textSize = v
                    if (st != null) editSel { (it as Mark.Text).size = v }; restyleEditor() })
                opts.add(optLabel("pt"))
                val boldBtn = MButton(null, Ico(Ico.K.BOLD, 16), BtnStyle.TOOL, "굵게")
                boldBtn.selectedLook = st?.bold ?: textBold
                boldBtn.addActionListener { val b = if (st != null) !st.bold else !textBold
                    textBold = b; boldBtn.selectedLook = b; if (st != null) editSel { (it as Mark.Text).bold = b }; restyleEditor() }
                opts.add(boldBtn)
                opts.add(optLabel("색"))
                opts.add(swatches(listOf(0x1C2230, 0xE1252F, 0x2B63D9, 0x14805E, 0xD99A00, 0x6B4FD8),
                    { st?.color ?: textColor }) { c -> textColor = c
                        if (st != null) editSel { (it as Mark.Text).color = c }; restyleEditor() })
                if (st != null && st !== editMark)
                    opts.add(MButton("고치기", null, BtnStyle.GHOST, "글자 고치기 (두 번 누르기)", { startEdit(st, false) }))
            }
            onInkMark -> {
                val s = sel as? Mark.Ink
                // A selected ink mark with alpha below 1 is treated as a highlighter, so the
                // highlighter palette and widths are offered.
                val isHigh = s?.let { it.alpha < 1f } ?: (tool == Tool.MARKER)
                opts.add(optLabel("색"))
                val cs = if (isHigh) listOf(0xFFE14D, 0x8BE38B, 0x7FC4FF, 0xFF9EC4, 0xFFB35C, 0xC9A7FF)
                         else listOf(0xE1252F, 0x2B63D9, 0x14805E, 0x1C2230, 0xD99A00, 0x6B4FD8)
                opts.add(swatches(cs, { s?.color ?: if (isHigh) markColor else penColor }) { c ->
                    if (isHigh) markColor = c else penColor = c
                    if (s != null) editSel { (it as Mark.Ink).color = c }; opts.repaint()
                })
                opts.add(optLabel("굵기"))
                val ws = if (isHigh) listOf(6, 8, 10, 12, 14, 18, 24, 32, 40) else listOf(1, 2, 3, 4, 6, 8, 12, 16)
                opts.add(numCombo(ws, s?.width ?: (if (isHigh) markWidth else penWidth), "선 굵기(pt)") { v ->
                    if (isHigh) markWidth = v else penWidth = v
                    if (s != null) editSel { (it as Mark.Ink).width = v }; opts.repaint()
                })
                opts.add(optLabel("pt"))
                // preview of the current stroke width and color
                opts.add(lineSample { (s?.width ?: if (isHigh) markWidth else penWidth) to (s?.color ?: if (isHigh) markColor else penColor) })
            }
            tool == Tool.ERASE -> {
                opts.add(optLabel("크기"))
                val lab = JLabel("${fmt(eraseSize)} pt").apply { font = Moa.ui(12.5f); preferredSize = Dimension(52, 20); putClientProperty("moa.noTr", true) }
                // The slider sets the eraser diameter in points, from 2 to 120, and repaints the
                // canvas so the brush outline follows.
                opts.add(JSlider(2, 120, eraseSize.roundToInt()).apply { isOpaque = false; preferredSize = Dimension(170, 26)
                    addChangeListener { eraseSize = value.toFloat(); lab.text = "$value pt"; canvas.repaint() } })
                opts.add(lab)
                val g = ButtonGroup()
                for ((v, t) in listOf(true to tr("원본까지 지우기(흰색으로 덮기)"), false to tr("메모만 지우기"))) {
                    val rb = JRadioButton(t, eraseOriginal == v).apply { isOpaque = false; font = Moa.ui(12.5f) }
                    // Switching mode calls setTool again, so the hint message and the option row
                    // are refreshed for the new mode.
                    g.add(rb); rb.addActionListener { eraseOriginal = v; setTool(Tool.ERASE) }; opts.add(rb)
                }
            }
            else -> opts.add(optLabel("메모를 누르면 고를 수 있어요 · 끌어서 옮기고, 오른쪽 아래 네모로 크기를 바꿔요 · Delete 키로 지워요"))
        }
        // The delete button appears for any selected mark except the one open in the editor.
        if (sel != null && sel !== editMark)
            opts.add(MButton("메모 지우기", null, BtnStyle.GHOST, "고른 메모 지우기 (Delete)", { deleteSelected() }))
        opts.revalidate(); opts.repaint()
    }

    private fun lineSample(cur: () -> Pair<Float, Color>): JComponent = object : JComponent() {
        init { preferredSize = Dimension(48, 26) }
        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D; Moa.antialias(g)
            val (w, c) = cur()
            g.color = c
            // The sample line's thickness is capped at 4 px less than the component's height, so
            // wide highlighter strokes still fit.
            g.stroke = BasicStroke(w.coerceAtMost(max(1f, height - 4f)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.drawLine(8, height / 2, width - 8, height / 2)
        }
    }

    // ─── edit actions ──────────────────────────────────────────────────────
    private fun marksCopy() = marks.map { it.copy() }
    /**
     * Records the state before a change. Beyond 80 entries the oldest is discarded, so undo
     * reaches back at most 80 steps.
     */
    private fun snapshot() { history.add(marksCopy()); if (history.size > 80) history.removeAt(0) }
    private fun undo() {
        // While a text edit is open, undo closes the editor without committing instead of
        // restoring a snapshot.
        if (editor != null) { cancelEdit(); return }
        if (history.isEmpty()) return
        // The restored list replaces marks wholesale, so the selection is cleared because the old
        // selected object is no longer in it.
        marks = ArrayList(history.removeAt(history.size - 1)); selected = null; setDirty(); rebuildOpts(); canvas.repaint()
    }
    private fun deleteSelected() {
        // The mark being edited cannot be deleted this way; it is removed by committing it with
        // blank text.
        val s = selected ?: return; if (s === editMark) return
        if (!guard()) return
        snapshot(); marks.remove(s); selected = null; setDirty(); rebuildOpts(); canvas.repaint()
    }
    /**
     * The option row is rebuilt only when the selection actually changes, but the canvas always
     * repaints.
     */
    private fun select(m: Mark?) { if (selected !== m) { selected = m; rebuildOpts() }; canvas.repaint() }

    // ── text marks ─────────────────────────────────────────────────────────
    private fun startEdit(m: Mark.Text, isNew: Boolean) {
        commitEdit()
        if (!host.canEdit()) { host.locked(); return }
        // When an existing mark is edited, its style becomes the default style, so the option row
        // shows it and restyleEditor writes the same values back.
        editMark = m; editNew = isNew; selected = m; editOrig = m.copy()
        if (!isNew) { textFamily = m.family; textSize = m.size; textBold = m.bold; textColor = m.color }
        val ta = JTextArea(m.text).apply {
            isOpaque = false; lineWrap = false
            border = BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(Moa.accent, 3f, 2f), EmptyBorder(0, 1, 0, 1))
            putClientProperty("moa.noTr", true)
        }
        editor = ta
        restyleEditor()
        // The editor is resized and moved after every text change, so it grows with the typed
        // lines.
        ta.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = placeEditor()
            override fun removeUpdate(e: DocumentEvent) = placeEditor()
            override fun changedUpdate(e: DocumentEvent) = placeEditor()
        })
        ta.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Both Escape and Ctrl+Enter commit the text. A plain Enter inserts a new line.
                if (e.keyCode == KeyEvent.VK_ESCAPE || (e.keyCode == KeyEvent.VK_ENTER && e.isControlDown)) { e.consume(); commitEdit() } }
        })
        ta.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent) {
                val opp = e.oppositeComponent
                // Focus moving into the options row keeps the text box open.
                if (opp != null && SwingUtilities.isDescendingFrom(opp, opts)) return
                // Focus moving elsewhere in the same window finishes the edit once the click has
                // settled; focus leaving the window keeps it open.
                if (opp != null && SwingUtilities.getWindowAncestor(opp) ==
                    SwingUtilities.getWindowAncestor(canvas)) {
                    SwingUtilities.invokeLater {
                        if (editor === ta && !ta.isFocusOwner) commitEdit()
                    }
                }
            }
        })
        canvas.add(ta)
        placeEditor()
        rebuildOpts(); canvas.repaint()
        // Focus is requested later so the text area has been added and laid out first. The caret
        // is put at the end of the existing text.
        SwingUtilities.invokeLater { ta.requestFocusInWindow(); ta.caretPosition = ta.document.length }
    }
    private fun restyleEditor() {
        val ta = editor ?: return; val m = editMark ?: return
        // The edited mark takes the current default style, so option-row changes made during
        // editing land on it.
        m.family = textFamily ?: m.family; m.size = textSize; m.bold = textBold; m.color = textColor
        // The editor font is sized in screen pixels, size × scale, so the typed text matches the
        // painted text at the current zoom.
        ta.font = awt(m.family, m.bold, m.size * scale); ta.foreground = m.color; ta.caretColor = m.color
        placeEditor()
    }
    /** Keep the editor box over the text mark's position on the page. */
    private fun placeEditor() {
        val ta = editor ?: return; val m = editMark ?: return
        val r = pageRect(m.page); val ins = ta.insets
        val pref = ta.preferredSize
        // The editor's top-left corner is aligned with the mark's box, offset by the border
        // insets. Its width is at least 4 × size in pixels: a 14 pt mark at zoom 1 is at least 75
        // px wide.
        ta.setBounds(r.x + (m.x * scale).roundToInt() - ins.left, r.y + (m.y * scale).roundToInt() - ins.top,
            max(pref.width + 12, (m.size * scale * 4).roundToInt()), pref.height)
        canvas.repaint()
    }
    private fun cancelEdit() {
        val ta = editor ?: return; editor = null; canvas.remove(ta)
        // A new mark was never added to marks, so dropping the selection discards it completely.
        if (editNew) selected = null
        editMark = null; rebuildOpts(); canvas.repaint(); canvas.requestFocusInWindow()
    }
    private fun commitEdit() {
        val ta = editor ?: return; val m = editMark ?: return
        editor = null; editMark = null; canvas.remove(ta)
        // Trailing whitespace and blank lines are removed. Blank text deletes an existing mark and
        // discards a new one.
        val t = ta.text.trimEnd()
        if (t.isBlank()) {
            if (!editNew) { snapshot(); marks.remove(m); setDirty() }
            selected = null
        } else if (editNew) {
            snapshot(); m.text = t; marks.add(m); selected = m; setDirty()
        } else if (editOrig?.let { o -> o.text == t && o.size == m.size && o.bold == m.bold && o.color == m.color && o.family == m.family } != true) { snapshot(); m.text = t; setDirty() }
        rebuildOpts(); canvas.repaint(); canvas.requestFocusInWindow()
    }

    // ─── cursor + erase ────────────────────────────────────────────────────
    private fun updateCursor(p: Point?) {
        canvas.cursor = Cursor.getPredefinedCursor(when (tool) {
            // Resize diagonal over the handle, move cursor over a mark, text cursor for the text tool.
            Tool.SELECT, Tool.TEXT -> p?.let { pt -> pageAt(pt)?.let { i -> toPt(i, pt).let {
                // Over the selected mark's handle the cursor shows diagonal resize, over any
                // selectable mark it shows move, and elsewhere it shows a text cursor for the text
                // tool and the default cursor otherwise.
                if (selected?.let { s -> onHandle(s, i, it) } == true) Cursor.SE_RESIZE_CURSOR
                else if (markAt(i, it) != null) Cursor.MOVE_CURSOR
                else if (tool == Tool.TEXT) Cursor.TEXT_CURSOR else Cursor.DEFAULT_CURSOR } } } ?: Cursor.DEFAULT_CURSOR
            Tool.PEN, Tool.MARKER -> Cursor.HAND_CURSOR
            // The brush outline is painted at the pointer.
            Tool.ERASE -> Cursor.DEFAULT_CURSOR
        })
    }
    /**
     * Every mark on the page within half the eraser size of the point is removed, including
     * earlier cover strokes. moved is set so mouseReleased records the pre-drag snapshot.
     */
    private fun eraseAt(i: Int, p: Pair<Float, Float>) {
        val r = eraseSize / 2
        val hit = marks.filter { it.page == i && hits(it, p, r) }
        if (hit.isNotEmpty()) { marks.removeAll(hit.toSet()); if (hit.contains(selected)) select(null); moved = true; canvas.repaint() }
    }

    // ─── save / page ops ───────────────────────────────────────────────────
    private fun setDirty() { if (!dirty) { dirty = true; host.dirtyChanged() }; onStatus?.invoke() }
    /**
     * Returns whether editing is allowed, telling the host about the lock when it is not.
     */
    private fun guard(): Boolean { if (host.canEdit()) return true; host.locked(); return false }

    /**
     * Refuses when the current page carries marks, because marks are stored in displayed page
     * coordinates and would not turn with the page.
     */
    private fun rotate(d: Int) {
        if (!guard()) return
        commitEdit(); val i = currentPage()
        if (marks.any { it.page == i }) { MDialog.info(component, tr("먼저 저장해 주세요"), tr("메모가 있는 쪽은 저장한 뒤에 돌릴 수 있어요.")); return }
        // Normalised into 0–359: 0 turned by -90 gives ((-90 % 360) + 360) % 360 = 270.
        val p = doc.getPage(i); synchronized(doc) { p.rotation = ((p.rotation + d) % 360 + 360) % 360 }
        setDirty(); reloadPages(); goPage(i)
    }
    private fun deletePage() {
        if (!guard()) return
        commitEdit()
        // At least one page must remain.
        if (doc.numberOfPages <= 1) { MDialog.info(component, tr("지울 수 없어요"), tr("쪽이 하나뿐인 PDF예요.")); return }
        val i = currentPage()
        if (MDialog.ask(component, tr("쪽 지우기"), I18n.tf("{0}쪽을 지울까요? 저장하기 전까지는 원본이 그대로예요.", i + 1),
                listOf(tr("취소"), tr("지우기")), 1, true) != 1) return
        synchronized(doc) { doc.removePage(i) }
        // Marks on the removed page are dropped and later pages' marks shift down one index.
        // History is cleared below because its snapshots hold the old page numbers.
        marks.removeAll { it.page == i }
        marks.forEach { if (it.page > i) it.page -= 1 }
        history.clear(); selected = null; rebuildOpts(); setDirty(); reloadPages()
    }

    /**
     * Adds the extension when missing, case-insensitively. It asks before replacing an existing
     * file unless that file is the one being edited, since save handles that case itself.
     */
    private fun chooseSave(title: String, base: File, ext: String, label: String): File? {
        val fc = JFileChooser(base.parentFile).apply { dialogTitle = tr(title)
            fileFilter = FileNameExtensionFilter(tr(label), ext); selectedFile = base }
        if (fc.showSaveDialog(component) != JFileChooser.APPROVE_OPTION) return null
        var f = fc.selectedFile
        if (!f.extension.equals(ext, true)) f = File(f.parentFile, "${f.name}.$ext")
        if (f.exists() && f.absoluteFile != file.absoluteFile &&
            MDialog.ask(component, tr("파일을 바꿀까요?"), I18n.tf("{0} 파일이 이미 있습니다.", f.name),
                listOf(tr("취소"), tr("바꾸기")), 1) != 1) return null
        return f
    }

    /**
     * Pages are copied from the baked bytes, so marks appear in the extracted file. The range text
     * becomes part of the default name: "1-3, 5" gives name_1-3__5.pdf. The new file is then
     * opened through the host.
     */
    private fun extract() {
        commitEdit()
        val spec = JOptionPane.showInputDialog(component, tr("저장할 쪽 (예: 1-3, 5)"), "${currentPage() + 1}") ?: return
        val pages = parseRange(spec, doc.numberOfPages)
        if (pages.isEmpty()) { MDialog.info(component, tr("쪽 번호를 확인해 주세요"), tr("예: 1-3, 5")); return }
        val dst = chooseSave("고른 쪽만 새 PDF로 저장", File(file.parentFile, "${file.nameWithoutExtension}_${spec.replace(Regex("[^0-9-]"), "_")}.pdf"),
            "pdf", "PDF 문서 (*.pdf)") ?: return
        try {
            val src = bakedBytes()
            PDDocument.load(src).use { s -> PDDocument().use { d ->
                for (i in pages) d.importPage(s.getPage(i)); d.save(dst) } }
            host.say(I18n.tf("{0}에 저장했습니다", dst.name)); host.openFile(dst)
        } catch (e: Exception) { MDialog.info(component, tr("저장하지 못했습니다"), e.message ?: e.javaClass.simpleName) }
    }

    /**
     * Each chosen file is appended into the live document under its lock and closed. Existing
     * marks keep their page indexes because new pages go at the end.
     */
    private fun merge() {
        if (!guard()) return
        commitEdit()
        val fc = JFileChooser(file.parentFile).apply { dialogTitle = tr("뒤에 붙일 PDF 고르기")
            isMultiSelectionEnabled = true; fileFilter = FileNameExtensionFilter(tr("PDF 문서 (*.pdf)"), "pdf") }
        if (fc.showOpenDialog(component) != JFileChooser.APPROVE_OPTION) return
        try {
            val merger = PDFMergerUtility()
            for (f in fc.selectedFiles) PDDocument.load(f).use { synchronized(doc) { merger.appendDocument(doc, it) } }
            setDirty(); reloadPages()
            host.say(I18n.tf("{0}개 파일을 뒤에 붙였어요 · 저장하면 반영돼요", fc.selectedFiles.size))
        } catch (e: Exception) { MDialog.info(component, tr("합치지 못했습니다"), e.message ?: e.javaClass.simpleName) }
    }

    // ─── conversions ───────────────────────────────────────────────────────
    private fun pageTexts(): List<String> = (1..doc.numberOfPages).map { n ->
        val s = PDFTextStripper(); s.sortByPosition = true; s.startPage = n; s.endPage = n; synchronized(doc) { s.getText(doc) } }

    /**
     * Work runs in a later event-thread task, so the message and wait cursor can paint first. Any
     * exception is shown in a dialog, and the cursor is restored either way.
     */
    private fun busy(msg: String, work: () -> Unit) {
        commitEdit(); host.say(tr(msg)); component.cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
        SwingUtilities.invokeLater { try { work() } catch (e: Exception) {
            MDialog.info(component, tr("변환하지 못했습니다"), e.message ?: e.javaClass.simpleName) }
        finally { component.cursor = Cursor.getDefaultCursor() } }
    }

    /**
     * Every extracted line becomes a paragraph, including blank ones as empty paragraphs. The
     * first line of each page after the first starts with a page break.
     */
    private fun toWord() = busy("MoaDoc 문서로 바꾸는 중…") {
        val pages = pageTexts()
        if (pages.all { it.isBlank() }) {
            MDialog.info(component, tr("글자가 없는 PDF예요"), tr("스캔한 그림 PDF는 글자를 꺼낼 수 없어요. ‘MoaSlide 발표로’나 ‘그림으로 저장’을 써 보세요."))
            return@busy }
        val paras = ArrayList<EBlock>()
        pages.forEachIndexed { pi, text ->
            text.replace("\r", "").split('\n').forEachIndexed { k, line ->
                val p = EPara(pfmt = ParaFmt(spaceAfter = 160f, pageBreakBefore = k == 0 && pi > 0))
                if (line.isNotBlank()) p.insert(0, line.trimEnd(), CharFmt.DEFAULT)
                paras.add(p)
            }
        }
        host.openDoc(EDoc(blocks = paras), file.nameWithoutExtension)
        host.say(tr("글자를 꺼내 MoaDoc 문서로 열었어요 · 표·그림·글꼴 모양은 바뀔 수 있어요"))
    }

    /**
     * One row per non-blank line. Cells are split at a tab or a run of two or more spaces, and
     * empty pieces keep their column number. Example: "Name    Age  City" gives columns 0, 1 and 2
     * of that row.
     */
    private fun toSheet() = busy("MoaSheet 표로 바꾸는 중…") {
        val cells = ArrayList<Triple<Int, Int, String>>()
        var r = 0
        for (text in pageTexts()) for (line in text.replace("\r", "").split('\n')) {
            if (line.isBlank()) continue
            line.trim().split(Regex("\\t| {2,}")).forEachIndexed { c, v -> if (v.isNotBlank()) cells.add(Triple(r, c, v.trim())) }
            r++
        }
        if (cells.isEmpty()) { MDialog.info(component, tr("글자가 없는 PDF예요"), tr("스캔한 그림 PDF는 글자를 꺼낼 수 없어요.")); return@busy }
        host.openSheet(cells, file.nameWithoutExtension)
        host.say(tr("두 칸 이상 띄어진 곳을 칸으로 나눠 MoaSheet 표로 열었어요"))
    }

    /**
     * Renders at most 200 pages at 150 dpi from the baked bytes, so marks are included. Each image
     * is fitted into a 720×405 slide and centred. Example: a 612×792 page has ratio 0.773, so h =
     * 405, w = 313, x = 203.5.
     */
    private fun toSlides() = busy("MoaSlide 발표로 바꾸는 중…") {
        val deck = Deck(ArrayList<Slide>())
        val n = Math.min(doc.numberOfPages, 200)
        PDDocument.load(bakedBytes()).use { src ->
            val rr = PDFRenderer(src)
            for (i in 0 until n) {
                val img = rr.renderImageWithDPI(i, 150f, ImageType.RGB)
                val bos = ByteArrayOutputStream(); ImageIO.write(img, "png", bos)
                val s = Slide(Slide.Layout.BLANK, "", "")
                val ratio = img.width.toFloat() / img.height
                var w = 720f; var h = w / ratio
                if (h > 405f) { h = 405f; w = h * ratio }
                s.images.add(SImg(bos.toByteArray(), "png", (720f - w) / 2, (405f - h) / 2, w, h))
                deck.slides.add(s)
            }
        }
        host.openDeck(deck, file.nameWithoutExtension)
        host.say(I18n.tf("쪽 {0}개를 슬라이드로 만들었어요 · 위에 글상자·도형을 더해 고칠 수 있어요", n))
    }

    /**
     * The folder is chosen before the busy work starts. Files are named after the PDF with 1-based
     * page numbers, and marks are included through bakedBytes.
     */
    private fun toImages() {
        commitEdit()
        val fc = JFileChooser(file.parentFile).apply { dialogTitle = tr("그림을 저장할 폴더"); fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        if (fc.showSaveDialog(component) != JFileChooser.APPROVE_OPTION) return
        busy("그림으로 저장하는 중…") {
            val dir = fc.selectedFile
            PDDocument.load(bakedBytes()).use { src ->
                val r = PDFRenderer(src)
                for (i in 0 until src.numberOfPages)
                    ImageIO.write(r.renderImageWithDPI(i, 150f, ImageType.RGB), "png", File(dir, "${file.nameWithoutExtension}_${i + 1}.png"))
            }
            host.say(I18n.tf("{0}쪽을 {1}_1.png … 로 저장했습니다", doc.numberOfPages, file.nameWithoutExtension))
        }
    }

    // ─── serialization & write-out ─────────────────────────────────────────
    /** The document's bytes with every mark drawn into its page's content stream. */
    private fun bakedBytes(): ByteArray {
        val bos = ByteArrayOutputStream()
        synchronized(doc) { if (doc.isEncrypted) doc.setAllSecurityToBeRemoved(true); doc.save(bos) }
        if (marks.isEmpty()) return bos.toByteArray()
        PDDocument.load(bos.toByteArray()).use { d ->
            val fontCache = HashMap<String, PDFont>()
            for (i in 0 until d.numberOfPages) {
                val ms = marks.filter { it.page == i }; if (ms.isEmpty()) continue
                val page = d.getPage(i)
                PDPageContentStream(d, page, PDPageContentStream.AppendMode.APPEND, true, true)
                    .use { cs -> for (m in ms) draw(cs, page, m) { t -> bakedFont(fontCache, d, t) } }
            }
            val out = ByteArrayOutputStream(); d.save(out); return out.toByteArray()
        }
    }

    /** Page-local (top-left) point → the page's unrotated crop-box coordinate space. */
    private fun map(page: PDPage, u: Float, v: Float): Pair<Float, Float> {
        val b = page.cropBox; val w = b.width; val h = b.height
        val lx = b.lowerLeftX; val ly = b.lowerLeftY
        return when (((page.rotation % 360) + 360) % 360) {
            90 -> lx + v to ly + u
            180 -> lx + w - u to ly + v
            270 -> lx + w - v to ly + h - u
            else -> lx + u to ly + h - v
        }
    }

    private fun draw(cs: PDPageContentStream, page: PDPage, m: Mark, font: (Mark.Text) -> PDFont) {
        when (m) {
            is Mark.Ink -> {
                if (m.pts.isEmpty()) return
                // Stroke and fill alpha follow the mark; the highlighter is translucent.
                val gs = PDExtendedGraphicsState()
                gs.strokingAlphaConstant = m.alpha; gs.nonStrokingAlphaConstant = m.alpha
                cs.saveGraphicsState(); cs.setGraphicsStateParameters(gs)
                cs.setStrokingColor(m.color); cs.setLineWidth(m.width)
                cs.setLineCapStyle(1); cs.setLineJoinStyle(1)
                val (x0, y0) = map(page, m.pts[0].first, m.pts[0].second)
                cs.moveTo(x0, y0)
                if (m.pts.size == 1) cs.lineTo(x0 + 0.01f, y0)   // single point: extend a hair so the round cap leaves a dot
                for (k in 1 until m.pts.size) { val (x, y) = map(page, m.pts[k].first, m.pts[k].second); cs.lineTo(x, y) }
                cs.stroke(); cs.restoreGraphicsState()
            }
            is Mark.Text -> {
                val f = font(m)
                // The text matrix is rotated by the page's rotation, so baked text reads upright
                // as the page is displayed.
                val rot = Math.toRadians(((page.rotation % 360) + 360) % 360.0)
                for ((k, l) in m.text.lines().withIndex()) {
                    // Empty lines draw nothing but still count in k, so later lines keep their
                    // baseline.
                    if (l.isEmpty()) continue
                    val (x, y) = map(page, m.x, baseline(m, k))
                    cs.beginText()
                    cs.setFont(f, m.size)
                    cs.setNonStrokingColor(m.color)
                    cs.setTextMatrix(Matrix.getRotateInstance(rot, x, y))
                    cs.showText(PdfFonts.safe(f, l))
                    cs.endText()
                }
            }
        }
    }

    /**
     * The key combines family and bold, so each distinct face is loaded into the target document
     * only once per bake.
     */
    private fun bakedFont(fontCache: HashMap<String, PDFont>, d: PDDocument, t: Mark.Text): PDFont =
        fontCache.getOrPut("${t.family}|${t.bold}") {
            PdfFonts.load(d, t.family, t.bold) }

    /**
     * Returns true without writing when nothing changed and no new name was asked for. Otherwise
     * it bakes, checks that the result parses, optionally backs up, writes a temporary file and
     * moves it over the target, then reloads. It returns false on cancel, lock or error.
     */
    fun save(saveAs: Boolean): Boolean {
        commitEdit()
        if (!dirty && !saveAs) return true
        if (dirty && !host.canEdit()) { host.locked(); return false }
        val target = if (saveAs) chooseSave("다른 이름으로 저장", file, "pdf", "PDF 문서 (*.pdf)") ?: return false else file
        try {
            val bytes = bakedBytes()
            // Re-parse first so a broken result never replaces the file on disk.
            PDDocument.load(bytes).close()
            if (Settings.backup && target.exists()) {
                try { target.copyTo(File(target.parentFile, "${target.name}.bak"), overwrite = true) } catch (_: Exception) {}
            }
            val tmp = File(target.parentFile, ".${target.name}.moa-tmp")
            tmp.writeBytes(bytes)
            // If the old file cannot be deleted, the temporary copy is removed and the save fails
            // with a message, leaving the original file unchanged.
            if (target.exists() && !target.delete()) { tmp.delete()
                throw IOException(tr("파일을 덮어쓸 수 없습니다. 다른 프로그램에서 열려 있는지 확인해 주세요.")) }
            // If renaming fails, the bytes are written to the target directly.
            if (!tmp.renameTo(target)) { target.writeBytes(bytes); tmp.delete() }
            // Reload the saved bytes so the in-memory document matches the file.
            val old = doc
            // The reloaded document already contains the marks as page content, so the marks list
            // and undo history are cleared to avoid drawing them twice.
            doc = PDDocument.load(bytes)
            try { synchronized(old) { old.close() } } catch (_: Exception) {}
            marks.clear(); history.clear(); selected = null; dirty = false; file = target
            rebuildOpts(); reloadPages(); host.dirtyChanged()
            host.say(I18n.tf("{0}에 저장했습니다", target.name)); return true
        } catch (e: Exception) {
            MDialog.info(component, tr("저장하지 못했습니다"), e.message ?: e.javaClass.simpleName); return false
        }
    }

    // ─── zoom ──────────────────────────────────────────────────────────────
    private fun setZoom(z: Float) { commitEdit(); val p = currentPage(); zoom = z.coerceIn(0.25f, 4f)
        canvas.revalidate(); canvas.repaint(); SwingUtilities.invokeLater { goPage(p) }; onStatus?.invoke() }
    override fun zoomIn() = setZoom(zoom * 1.2f)
    override fun zoomOut() = setZoom(zoom / 1.2f)
    override fun zoomReset() = setZoom(1f)
    override fun fitWidth() {
        if (doc.numberOfPages == 0) return
        // Uses 900 px when the viewport is 100 px wide or less. Example: a 1000 px viewport and a
        // 612 pt first page give zoom (1000 − 48) / 816 = 1.167.
        val w = scroll.viewport.width.let { if (it > 100) it else 900 }
        setZoom((w - gap * 2) / (pageSize(0).first * 96f / 72f))
    }
    override var zoomPercent: Int
        get() = (zoom * 100).roundToInt()
        set(p) = setZoom(p / 100f)

    override fun status(): String {
        // Eraser cover strokes are not counted as memos in the status line.
        val n = marks.count { !(it is Mark.Ink && it.cover) }
        return I18n.tf("{0} / {1}쪽", currentPage() + 1, doc.numberOfPages) + (if (n > 0) "  ·  " + I18n.tf("메모 {0}개(저장하면 PDF에 들어가요)", n) else "")
    }

    /**
     * Stops the worker, then closes the document under its lock, so a render that holds the lock
     * finishes first.
     */
    override fun close() { worker.shutdownNow(); try { synchronized(doc) { doc.close() } } catch (_: Exception) {} }

    // ─── thumbnails ────────────────────────────────────────────────────────
    internal inner class Thumbs : JPanel() {
        val list = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Moa.app; border = EmptyBorder(10, 10, 10, 10) }
        val imgs = HashMap<Int, BufferedImage>()
        init { layout = BorderLayout(); val sp = JScrollPane(list).apply {
            border = BorderFactory.createMatteBorder(0, 0, 0, 1, Moa.line); preferredSize = Dimension(150, 10)
            verticalScrollBar.unitIncrement = 24; ThinScrollBarUI.apply(this) }
            add(sp) }

        fun reload() {
            imgs.clear(); list.removeAll()
            for (i in 0 until doc.numberOfPages) { list.add(Cell(i)); list.add(Box.createVerticalStrut(8)) }
            list.revalidate(); list.repaint()
            val d = doc; val r = renderer
            // At most the first 300 pages get thumbnail images. A result is kept only if the
            // document has not been replaced since reload queued it.
            for (i in 0 until doc.numberOfPages.coerceAtMost(300)) worker.submit {
                val img = try { synchronized(d) { r.renderImageWithDPI(i, 18f, ImageType.RGB) } } catch (_: Exception) { null } ?: return@submit
                SwingUtilities.invokeLater { if (d === doc) { imgs[i] = img; list.repaint() } } }
        }

        inner class Cell(val i: Int) : JComponent() {
            /**
             * The cell is 120 px wide, with a 100 px image whose height follows the page's aspect
             * ratio, plus 22 px for the page number.
             */
            init { val (w, h) = pageSize(i); preferredSize = Dimension(120, (100 * h / w).toInt() + 22)
                maximumSize = preferredSize; alignmentX = 0.5f; cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { goPage(i) } }) }
            override fun paintComponent(g0: Graphics) { val g = g0 as Graphics2D; Moa.antialias(g)
                // The page that currentPage reports gets an accent frame and a bold number.
                val w = 100; val h = height - 22; val x = (width - w) / 2; val sel = i == currentPage()
                g.color = Color.WHITE; g.fillRect(x, 0, w, h)
                imgs[i]?.let { g.drawImage(it, x, 0, w, h, null) }
                g.color = if (sel) Moa.accent else Moa.line; g.stroke = BasicStroke(if (sel) 2f else 1f)
                g.drawRect(x, 0, w, h)
                g.font = Moa.ui(11f, sel); g.color = if (sel) Moa.accentDeep else Moa.inkSoft
                val s = "${i + 1}"; g.drawString(s, (width - g.fontMetrics.stringWidth(s)) / 2f, h + 16f)
            }
        }
    }

    companion object {
        /**
         * Takes 1-based numbers separated by commas or spaces, with a-b ranges in either
         * direction, and returns 0-based indexes without duplicates in first-seen order.
         * Out-of-range numbers are skipped. Example with n = 5: "3-1, 2, 9" gives [0, 1, 2]. Parts
         * containing three numbers are ignored.
         */
        fun parseRange(s: String, n: Int): List<Int> {
            val out = LinkedHashSet<Int>()
            for (part in s.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }) {
                val ab = part.split('-').mapNotNull { it.trim().toIntOrNull() }
                when (ab.size) {
                    1 -> if (ab[0] in 1..n) out.add(ab[0] - 1)
                    2 -> for (k in min(ab[0], ab[1])..max(ab[0], ab[1])) if (k in 1..n) out.add(k - 1)
                }
            }
            return out.toList()
        }

        /**
         * True only when loading without a password throws InvalidPasswordException. The document
         * is closed right after a successful test load.
         */
        fun needsPassword(bytes: ByteArray): Boolean = try { PDDocument.load(bytes).close(); false }
            catch (e: InvalidPasswordException) { true }
            catch (e: java.io.IOException) { false }   // 손상된 파일은 PdfView를 열 때 같은 오류로 알린다
    }
}
