/*
 * EditorView is a document editor view. It keeps an EDoc model, has Layouter turn it into a
 * DocLayout, and shows that layout on a canvas inside a scroll pane, with a ruler above it and a
 * format bar and find bar stacked over the scroll pane. Edits are undone through whole-document
 * snapshots: checkpoint copies the document before a change, and undo and redo swap copies between
 * two capped stacks. When a table cell is being edited, its own undo manager gets the first chance
 * at undo and redo. Page positions on screen are cached and rebuilt only when the layout or the
 * zoom changes.
 */
package app.moa.desktop

import app.docviewer.api.PageSetup
import app.docviewer.api.ShapeKind
import app.docviewer.api.Wrap
import java.awt.BorderLayout
import java.awt.Color
import java.io.File
import java.util.LinkedHashSet
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.collections.ArrayDeque
import kotlin.text.Regex

class EditorView(
    doc: EDoc, file0: File?,
    var savedFormat: String?,
    val notes: List<String> = emptyList(),
) : DocView {
    /**
     * Holds a shape being drawn from its start point; the current point cx, cy begins at the
     * start.
     */
    private class ShapeDraw(val kind: ShapeKind, val page: Int, val sx: Float, val sy: Float) {
        var cx = sx
        var cy = sy
    }

    /**
     * One undo or redo entry: a copy of the document with the caret and anchor at the time it was
     * taken.
     */
    private class Snap(val doc: EDoc, val caret: Pos, val anchor: Pos)

    /**
     * The auto fields are refreshed before the first layout, because that layout is built from
     * this document.
     */
    var doc: EDoc = doc.also { it.refreshAuto(file0) }
        private set
    var file: File? = file0
        set(v) {
            field = v
            // 자동 필드가 바뀌었으면 다시 배치
            if (doc.refreshAuto(v, untitled)) { lay = layouter.layout(doc); canvas.repaint() }
        }
    private val layouter = Layouter()
    /**
     * Depends on layouter being declared above it, since Kotlin runs property initializers in
     * declaration order.
     */
    private var lay: DocLayout = layouter.layout(doc)
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    private var goalX: Float? = null
    private var typingFmt: CharFmt? = null
    private var comp: Triple<Int, Int, Int>? = null
    private var zoom = 1f

    // 쪽 사이·위아래 여백(px)
    private val gap = 28
    var dirty = false
        private set
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    var untitled: String = "새 문서"
    var preferFormat: SaveFormat? = null
    var canEdit: () -> Boolean = { true }
    var onLocked: (() -> Unit)? = null       // 편집할 수 없을 때 호출
    override var onStatus: (() -> Unit)? = null

    /**
     * Runs the canEdit check; on refusal it notifies onLocked and returns false, so callers only
     * need to test the result.
     */
    private fun editable(): Boolean {
        if (canEdit()) return true
        onLocked?.invoke()
        return false
    }

    /**
     * Both stacks hold at most 300 entries, because checkpoint drops the oldest one.
     */
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    private var lastTypeAt = 0L
    private var lastTypeEnd: Pos? = null

    private val canvas: JComponent = Canvas()
    private val painter = DocPainter(layouter)
    private val ruler = Ruler()
    private val scroll: JScrollPane = JScrollPane(canvas).apply {
        border = BorderFactory.createEmptyBorder()
        viewport.background = Moa.canvas
        verticalScrollBar.unitIncrement = 40
        // Ctrl+휠 = 확대/축소
        addMouseWheelListener { e ->
            if (e.isControlDown) {
                // A negative rotation means the wheel moved up, which zooms in; the event is
                // consumed so the view does not also scroll.
                if (e.wheelRotation < 0) zoomIn() else zoomOut()
                e.consume()
            }
            // 무-Ctrl는 손 안 대고 소비하지 않음 → ScrollPane 기본 스크롤 그대로
        }
        viewport.addChangeListener { onStatus?.invoke() }   // 스크롤하면 상태 갱신
        setColumnHeaderView(ruler)   // 가로자
        ThinScrollBarUI.apply(this)
    }
    private val bar = FormatBar()
    private val findBar = FindBar()
    private val root: JPanel = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply { add(bar, BorderLayout.NORTH); add(findBar, BorderLayout.SOUTH) }, BorderLayout.NORTH)
        add(scroll, BorderLayout.CENTER)
    }
    private var caretOn = true
    /**
     * Toggles caret visibility every 530 ms and repaints only the caret.
     */
    private val blink = Timer(530) { caretOn = !caretOn; repaintCaret() }.apply { start() }

    private var geomLay: DocLayout? = null
    private var geomScale = -1f
    private var pageTops = IntArray(0); private var pageHs = IntArray(0); private var maxPageW = 0
    private var documentPassword: CharArray? = null
    private var trackChanges = false
    private var selObj: Int? = null
    private val selMore = LinkedHashSet<Int>()
    private var objDrag: ObjDrag? = null
    private var colDrag: ColDrag? = null
    private var imgDrag: ImgDrag? = null
    private val PAGE_TOKEN = "{쪽}"
    private val TOTAL_TOKEN = "{전체 쪽}"
    private var cellEd: CellEd? = null
    /**
     * Does not repeat, so calling restart debounces: the cell text is pushed 120 ms after the last
     * restart.
     */
    private val cellTimer = Timer(120) { pushCellText() }.apply { isRepeats = false }
    private var cellSel: CellSel? = null
    private var cellPress: CellRef? = null
    private var penWidth = 0.5f
    private var penColor = 0xFF000000.toInt()
    private val MOA_ST = "moa.charStyle"
    private val MOA_PS = "moa.paraStyle"
    private var swallowTyped = false
    private var lastImeAct = 0L
    private var opBlock = -1
    private var objClip: EObject? = null
    private var pendingShape: ShapeKind? = null
    private var shapeDraw: ShapeDraw? = null
    private var onHint: ((String) -> Unit)? = null
    private var tblDrag: TblDrag? = null
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    private var matchIdx = -1
    private var showMarks = false
    private var toolbarVisible = true
    private var rulerVisible = true
    private var painterFmt: CharFmt? = null
    private var painterPara: ParaFmt? = null
    /**
     * Matches a leading bullet followed by a space, or digits followed by a period and a space,
     * for example "12. ".
     */
    private val listPrefix = Regex("^(\u2022 |\\d+\\. )")
    private val listIndent = 14f
    private var onMessage: ((String) -> Unit)? = null
    private var tocOpts = TocOpts()
    private var tocHasOutline = false
    private var viewColor: Color = Moa.canvas

    private fun checkpoint(typing: Boolean = false) {
        val now = System.currentTimeMillis()
        // 이어 치는 타이핑은 한 단계로 묶는다
        if (typing && lastTypeEnd == caret && caret == anchor && now - lastTypeAt < 1500L) {
            lastTypeAt = now
            return
        }
        undo.addLast(Snap(doc.copy(), caret, anchor))
        if (undo.size > 300) undo.removeFirst()
        // A new change makes the redo history invalid.
        redo.clear()
        lastTypeAt = now
        lastTypeEnd = null
    }

    /**
     * If the undo stack is empty, the cell edit has still been ended and the cell is not reopened.
     * The current state goes onto redo before the snapshot is restored.
     */
    fun undo() {
        cellEd?.let { ed ->
            if (ed.um.canUndo()) { ed.um.undo(); cellTimer.restart(); return }
        }
        val back = cellEd?.let { it.ref to it.area.caretPosition }
        if (cellEd != null) endCellEdit(true)
        commitComposition()
        val s = undo.removeLastOrNull() ?: return
        redo.addLast(Snap(doc.copy(), caret, anchor))
        restore(s)
        // Reopens the cell at the same caret position only if that cell still exists in the
        // restored document.
        back?.let { (ref, pos) ->
            if (cellOf(ref) != null) startCellEdit(ref, caretPos = pos, selectAll = false)
        }
    }

    /**
     * Mirrors undo, moving the current state onto the undo stack.
     */
    fun redo() {
        cellEd?.let { ed ->
            if (ed.um.canRedo()) { ed.um.redo(); cellTimer.restart(); return }
        }
        val back = cellEd?.let { it.ref to it.area.caretPosition }
        if (cellEd != null) endCellEdit(true)
        commitComposition()
        val s = redo.removeLastOrNull() ?: return
        undo.addLast(Snap(doc.copy(), caret, anchor))
        restore(s)
        back?.let { (ref, pos) ->
            if (cellOf(ref) != null) startCellEdit(ref, caretPos = pos, selectAll = false)
        }
    }

    /**
     * Clears the object and cell selections because they point into the document being replaced,
     * then relays out through changed().
     */
    private fun restore(s: Snap) {
        doc = s.doc
        caret = s.caret
        anchor = s.anchor
        lastTypeEnd = null
        selObj = null
        cellSel = null
        changed()
        onStatus?.invoke()
    }

    override val component: JComponent get() = root

    fun focus() {
        // The focus request is deferred on the Swing event thread; the cell editor gets focus when
        // a cell is being edited.
        SwingUtilities.invokeLater { (cellEd?.area ?: canvas).requestFocusInWindow() }
    }

    val canvasComponent: JComponent get() = canvas

    // ─────────── 좌표·레이오웃 ───────────
    /** pt → 화면 px(96dpi) 배율에 확대율을 곱한 값. */
    private val scale get() = 1.3333334f * zoom

    /**
     * Cached by the identity of the layout and by the scale. For example, two pages 842 pt high at
     * zoom 1 are each 1122 px tall, with tops at 28 and 1178.
     */
    private fun geom() {
        if (geomLay === lay && geomScale == scale) return
        val n = lay.pages.size
        pageTops = IntArray(n); pageHs = IntArray(n); maxPageW = 0
        var y = gap
        for (i in 0 until n) {
            val pg = lay.pages[i].pg
            pageTops[i] = y
            pageHs[i] = (pg.heightPt * scale).toInt()
            maxPageW = Math.max(maxPageW, (pg.widthPt * scale).toInt())
            y += pageHs[i] + gap
        }
        // With no pages, the width comes from the document's default page size.
        if (n == 0) maxPageW = (doc.page.widthPt * scale).toInt()   // 쪽이 없으면 문서 기본 쪽 폭
        geomLay = lay; geomScale = scale
    }

    /**
     * For an index with no laid-out page, falls back to the document's page setup.
     */
    private fun pgAt(i: Int): PageSetup = lay.pages.getOrNull(i)?.pg ?: doc.page

    companion object {
        /**
         * Lives in the companion, so it is shared by every EditorView.
         */
        var openFileHook: ((File) -> Unit)? = null
        /**
         * Pairs each Wrap value with its label in this fixed order.
         */
        private val WRAPS: List<Pair<Wrap, String>> = listOf(
            Wrap.BLOCK to "자리 차지",
            Wrap.SQUARE to "어울림",
            Wrap.FRONT to "글 앞으로",
            Wrap.BEHIND to "글 뒤로",
        )
        private val SIZES: List<Float> = listOf(8f, 9f, 10f, 11f, 12f, 14f, 16f, 18f, 20f, 24f, 28f, 32f, 36f, 48f, 72f)
        /**
         * Clipboard of text and paragraphs, shared by all editor instances.
         */
        private var clip: Pair<String, List<EPara>>? = null
        private val navy = 0xFF1B2A6B.toInt()
        /**
         * linkedMapOf keeps the style names in insertion order. Each entry pairs a
         * character-format transform with a paragraph-format transform.
         */
        private val STYLES: Map<String, Pair<(CharFmt) -> CharFmt, (ParaFmt) -> ParaFmt>> = linkedMapOf(
            "바탕글" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목 1" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목 2" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목 3" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "본문" to ({ c: CharFmt -> c } to { p: ParaFmt -> p }),
            "인용" to ({ c: CharFmt -> c } to { p: ParaFmt -> p }),
            "강조" to ({ c: CharFmt -> c } to { p: ParaFmt -> p }),
        )
    }
}
