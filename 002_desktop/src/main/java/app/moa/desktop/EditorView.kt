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

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.CharStyle
import app.docviewer.api.FieldKind
import app.docviewer.api.Inline
import app.docviewer.api.Inline.LineBreak
import app.docviewer.api.ListMarks
import app.docviewer.api.PageSetup
import app.docviewer.api.ParaStyle
import app.docviewer.api.Place
import app.docviewer.api.ShapeKind
import app.docviewer.api.StyleNames
import app.docviewer.api.TabStop
import app.docviewer.api.TableCell
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import app.docviewer.api.layout.DrawOp
import app.docviewer.api.open
import app.docviewer.api.scaledParts
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Stroke
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputMethodEvent
import java.awt.event.InputMethodListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.awt.event.MouseWheelEvent
import java.awt.font.TextHitInfo
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.im.InputMethodRequests
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.io.ByteArrayInputStream
import java.io.File
import java.io.Serializable
import java.net.URI
import java.text.AttributedCharacterIterator
import java.text.AttributedString
import java.text.CharacterIterator
import java.text.Collator
import java.time.LocalDateTime
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet
import javax.imageio.ImageIO
import javax.print.PrintService
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextPane
import javax.swing.Scrollable
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.ToolTipManager
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultEditorKit
import javax.swing.text.DefaultStyledDocument
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext
import javax.swing.undo.UndoManager
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlin.text.Regex

// 본문 속 개체 자리표시 문자(U+FFFC)
private const val OBJ_MARK = "\uFFFC"

/**
 * 문서 편집기.
 */
/** [DocView] 구현 — 편집 뷰. */
/**
 * Owns the undo/redo history, the ruler and the root panel that the toolbar works with.
 */
/**
 * 文書の編集ビュー。キャレット・選択・IME 合成・キー入力を扱う。
 */
class EditorView(
    doc: EDoc, file0: File?,
    var savedFormat: String?,
    val notes: List<String> = emptyList(),
) : DocView {
    /**
     * sx and sy are the fixed press point in page coordinates; cx and cy follow the pointer, so a
     * new drag starts with zero size.
     */
    /** Shape in progress (dragging to specify size from page and point coordinates) */
    /** An insert-shape drag in progress: its start point and current corner on one page. */
    /**
     * Holds a shape being drawn from its start point; the current point cx, cy begins at the
     * start.
     */
    private class ShapeDraw(val kind: ShapeKind, val page: Int, val sx: Float, val sy: Float) {
        /**
         * Current corner of the shape being drawn, in the same page point coordinates as sx and
         * sy; it starts equal to the start point, so the shape has zero size until the corner
         * changes.
         */
        /**
         * The corner starts at the start point, so a shape that is never dragged has zero size.
         */
        var cx = sx
        var cy = sy

    }

    /** A document state with its caret and anchor. */
    /**
     * One undo or redo entry: a copy of the document with the caret and anchor at the time it was
     * taken.
     */
    private class Snap(val doc: EDoc, val caret: Pos, val anchor: Pos)

    /**
     * Block indices used throughout (selObj, drag blocks) index doc.blocks, so any insert or
     * removal shifts them.
     */
    // ── 데이터 ──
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
     * The layout is rebuilt only in changed(), so line and page lookups read the state from the
     * last call.
     */
    /**
     * Replaced after every change to doc.blocks; positions read from it are stale until it is
     * rebuilt.
     */
    /**
     * Built once from doc at construction; the IME handler rebuilds it with layouter.layout(doc)
     * after every change it makes to doc.
     */
    /**
     * Depends on layouter being declared above it, since Kotlin runs property initializers in
     * declaration order.
     */
    private var lay: DocLayout = layouter.layout(doc)
    /**
     * Insertion point; `pasteObject` sets `anchor` equal to it, which leaves no text selection.
     */
    /**
     * The two ends of the selection; list-marker edits move both so they stay on the same
     * characters.
     */
    /**
     * caret and anchor are the two ends of the text selection; setting anchor equal to caret
     * collapses it, as the cell-exit paths do.
     */
    /**
     * Its block index chooses the page whose content width caps the indent in indentedFmt.
     */
    /** キャレット / 選択アンカー / IME 合成中範囲（[block, offset, len]）。 */
    // --- model & selection ---
    private var caret = Pos(0, 0)
    /**
     * The fixed end of the selection; when it equals caret there is no selection.
     */
    /**
     * The other end of the selection, opposite caret.
     */
  /**
   * Edits reset this to caret after moving the caret, which collapses any selection.
   */
    /**
     * Selection runs from anchor to caret; commands that move the caret also assign anchor =
     * caret, which leaves no selection.
     */
    /**
     * Fixed end of the text selection, with caret as the moving end; when the two are equal
     * nothing is selected, which is why the press handler assigns both together when it places the
     * caret.
     */
    private var anchor: Pos = Pos(0, 0)    // fixed point of the selection
    /**
     * It survives a move only when afterMove gets keepGoal = true; any other move sets it back to
     * null.
     */
    /**
     * Horizontal target for up/down moves, taken from the caret's line on the first vertical move
     * and reused while it stays set.
     */
    private var goalX: Float? = null
  /**
   * When set and no cell is involved, currentFmt uses it instead of the format at the caret.
   */
    /**
     * Format for the next typed text when nothing is selected; applyChar sets it without touching
     * the document, and move() clears it.
     */
    private var typingFmt: CharFmt? = null          // 캐럿 위치에 대기 중인 서식
    /**
     * Holds the block, the start offset and the length of the text being composed; (2, 5, 3)
     * underlines offsets 5 to 8 of block 2.
     */
    // Uncommitted input-method text: block, start offset, length.
    // 조합 중인 한글 입력 — 있으면 캐럿을 항상 그린다
    /**
     * Non-null only while composed text sits inside doc; it is set right after that text is
     * inserted, and removeComposition runs at the start of every IME event.
     */
    private var comp: Triple<Int, Int, Int>? = null
    private var zoom = 1f

    /**
     * Pixel margin around the pages. The canvas is maxPageW + 2*gap wide and, with no pages, 2*gap
     * tall.
     */
    // 쪽 사이·위아래 여백(px)
    private val gap = 28
    var dirty = false
        private set
    var onDirty: (() -> Unit)? = null
    /**
     * Invoked by the save button; while null, the save button does nothing.
     */
    var onSave: (() -> Unit)? = null
    /**
     * untitled is the print job name when file is null. onStatus runs after each zoom change.
     */
    var untitled: String = "새 문서"
    var preferFormat: SaveFormat? = null
    var canEdit: () -> Boolean = { true }
    /** Hook fired when the user tries to edit but can't (read-only mode). */
    var onLocked: (() -> Unit)? = null       // 편집할 수 없을 때 호출
    /**
     * Invoked after selection or table changes so the status display can refresh.
     */
    /** Called when the selection or caret changes. */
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
     * Stacks of document snapshots; endCellEdit pops the newest undo entry when a cell session
     * changed nothing.
     */
    /**
     * The emptiness of each stack decides whether sync() enables the matching toolbar button.
     */
    /**
     * Both stacks hold at most 300 entries, because checkpoint drops the oldest one.
     */
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    private var lastTypeAt = 0L
    private var lastTypeEnd: Pos? = null

    /**
     * Source of the input context used to end a composition, and the component that is revalidated
     * after edits.
     */
    /** Swing canvas. */
    private val canvas: JComponent = Canvas()
    private val painter = DocPainter(layouter)
    // ── UI ──
    private val ruler = Ruler()
    /**
     * Its viewport height is the step used by Page Up and Page Down.
     */
    private val scroll: JScrollPane = object : JScrollPane(canvas) {
        // Ctrl+휠 = 확대/축소 — 스크롤 창의 휠 처리기보다 먼저 받아야 함께 스크롤하지 않는다.
        override fun processMouseWheelEvent(e: MouseWheelEvent) {
            // A negative rotation means the wheel moved up, which zooms in; the event then never
            // reaches the pane's own wheel handler, so the view does not also scroll.
            if (e.isControlDown) {
                if (e.wheelRotation < 0) zoomIn() else zoomOut()
                e.consume()
            } else super.processMouseWheelEvent(e)   // 무-Ctrl → ScrollPane 기본 스크롤 그대로
        }
    }.apply {
        border = BorderFactory.createEmptyBorder()
        viewport.background = Moa.canvas
        verticalScrollBar.unitIncrement = 40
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
    /**
     * The caret draws only when this is true, the canvas has focus and the selection is empty; an
     * active composition ignores it.
     */
    internal var caretOn = true
    /**
     * Toggles caret visibility every 530 ms and repaints only the caret.
     */
    private val blink = Timer(530) { caretOn = !caretOn; repaintCaret() }.apply { start() }

    private var geomLay: DocLayout? = null
    private var geomScale = -1f
    /**
     * Top y of each page, in ascending order; pageAtY binary-searches it.
     */
    // 페이지별 위쪽 좌표와 높이(화면 px), geom()이 채운다
    /**
     * Parallel to pageTops and indexed by page index; both must have the same length.
     */
    private var pageTops = IntArray(0); private var pageHs = IntArray(0); private var maxPageW = 0

    internal var documentPassword: CharArray? = null

  /**
   * When true, inserted characters get trackedIns and deletions go through the tracked-delete
   * paths.
   */
    var trackChanges: Boolean = false
        set(v) {
            // Setting the value also shows a message and refreshes the status.
            field = v
            onMessage?.invoke(
                if (v) "변경 추적을 켰어요 — 넣은 글은 파랑 밑줄, 지운 글은 빨강 줄로 남아요"
                else "변경 추적을 껐어요"
            )
            onStatus?.invoke()
        }
    // ───── 객체 커서 ─────
    /** 표를 통째 선택 중일 때의 블록 번호. */
    // selected object (block index)
    /** 선택된 개체 블록 번호. null이면 선택 없음 */
    /**
     * Index into doc.blocks of the selected object. inTable counts it only when tableOf finds a
     * table at that index.
     */
    /**
     * Index of the block selected as a whole object; Escape from cell selection and table commands
     * run on an object selection set it.
     */
    /** block index of the selected object, null when no object is selected. */
    /** 선택된 개체(이미지/도형)의 블록 인덱스. */
    /**
     * handleTable consults this state in the order selObj, cellSel, cellEd, and tblDrag is
     * non-null only while a handle drag is in progress.
     */
    /**
     * Block index of the currently selected object, read by selectedChart, replaceChart and set by
     * selectTable.
     */
    /**
     * The primary selected object's block index. Objects in it or in selMore get a frame when
     * painted.
     */
    /** Index of the selected object, if any. */
    /** Object (image/shape/table ...) currently selected: index of [EDoc.blocks] */
    private var selObj: Int? = null
    /** 다중(그룹) 선택 집합 */
    // further selected objects besides selObj
    /**
     * A LinkedHashSet, so extra selected blocks keep insertion order and never repeat.
     */
    /** Multi-selected shape blocks (additional to selObj; shift+click). */
    private val selMore = LinkedHashSet<Int>()
    /**
     * Set while an object drag is pending or active; drop is -2 for a floating object and the
     * block's own index when the drop would not move it.
     */
    // Object being dragged
    /**
     * Each of these fields is non-null only while its gesture runs. mouseDragged and mouseReleased
     * test them in a fixed order, and the first one that is set consumes the event.
     */
    private var objDrag: ObjDrag? = null
    /**
     * Holds the table geometry captured at press time, so live widths are always recomputed from
     * the start rather than accumulated.
     */
    /** 표 열 경계 드래그 상태. */
    private var colDrag: ColDrag? = null
    /** 그림·도형 크기 드래그 상태. */
    private var imgDrag: ImgDrag? = null
    /**
     * This token and TOTAL_TOKEN are stripped from the result of countText after paragraphs and
     * tables are gathered.
     */
    // Placeholders written in plain text for page-number and page-count fields.
    private val PAGE_TOKEN = "{쪽}"
    private val TOTAL_TOKEN = "{전체 쪽}"
    /**
     * When non-null, memo reads and writes target this cell editor's text area instead of the
     * document blocks.
     */
    /** 인라인 셀 편집 상태 — null이면 편집 중 아님. */
  /**
   * While non-null, typeText sends text straight to its text area.
   */
    /** The in-cell editor currently shown over a table cell, if any. */
    /** Cell being edited in place */
    private var cellEd: CellEd? = null          // 활성 셀 에디터(인플레이스)
    /**
     * Restarted on every insertion or removal in the cell pane and stopped when editing ends, so
     * it fires only after typing pauses.
     */
    /**
     * Does not repeat, so calling restart debounces: the cell text is pushed 120 ms after the last
     * restart.
     */
    private val cellTimer = Timer(120) { pushCellText() }.apply { isRepeats = false }
    /**
     * Rectangular cell selection inside one table block, with a fixed corner and a moving corner
     * (br, bc), or null when no cells are selected.
     */
    /** Selected cell range (shift+click) */
    private var cellSel: CellSel? = null
    // Cell hit by the last press
    private var cellPress: CellRef? = null
    /**
     * Current pen used by setBorders to build each new Border; the default colour is opaque black
     * in ARGB form.
     */
    var penWidth = 0.5f
    var penColor = 0xFF000000.toInt()
    // Attribute keys that carry the model's character and paragraph styles through the Swing document.
    /**
     * Attribute key under which each run's CharStyle is kept in cell panes and in CellStyles.
     */
    // 셀 편집기 글자 속성에 CharStyle을 담아 두는 키
    private val MOA_ST = "moa.charStyle"
    // 셀 편집기에서 줄 나눔(LineBreak)으로 적은 "\n" 에 다는 표시 — 문단 나눔과 구별한다.
    private val MOA_BR = "moa.lineBreak"
    /**
     * Key under which a ParaStyle is stored on paragraph elements of the cell editor's styled
     * document; both cellApplyPara and cellAlignNow read it.
     */
    private val MOA_PS = "moa.paraStyle"
    /**
     * Set true when cellSelKey consumes a key; modifier keys and unhandled keys set it back to
     * false.
     */
    /** Set to drop the next keyTyped event. */
    private var swallowTyped = false
    /** Time of the last IME input handled inside a cell selection. */
    private var lastImeAct = 0L
    /**
     * -1 means no block is pinned; tableOpRun sets it and cw reads it.
     */
    private var opBlock = -1                   // 명령 대상 블록 고정
    /** object copied by copyObject, pasted by pasteObject. */
    private var objClip: EObject? = null
    /** 도형 삽입 모드 — 다음 끌기로 그릴 도형. */
    /** Shape waiting to be placed. */
    /** Shape kind waiting to be drawn with the shape tool (dragging on a page makes a shape). null is normal mode */
    private var pendingShape: ShapeKind? = null
    /** 도형 그리기 — 왼쪽 버튼을 누른 채 끄는 중인 도형(미리보기 표시용). */
    /** Shape being drawn */
    private var shapeDraw: ShapeDraw? = null
    /** 안내 문구를 보여 줄 콜백. */
    /**
     * Receives user-facing hint text, for example from `groupBlocked`; when this is null the hints
     * are dropped.
     */
    var onHint: ((String) -> Unit)? = null
    private var tblDrag: TblDrag? = null
    /**
     * Each pair is the start and end Pos of a match inside a single paragraph block. A matchIdx of
     * -1 means no match is selected yet.
     */
    /**
     * Start and end positions of each search hit, with matchIdx pointing into it and set to -1
     * when the bar closes.
     */
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    private var matchIdx = -1
    
    var showMarks = false

        set(v) { field = v; canvas.repaint() }

    var toolbarVisible = true

        set(v) { field = v; bar.isVisible = v; root.revalidate() }

    var rulerVisible = true

        set(v) { field = v; scroll.setColumnHeaderView(if (v) ruler else null); scroll.revalidate() }
    /**
     * A non-null painterFmt means the format painter is armed.
     */
    /**
     * While painterFmt is set, mouseMoved leaves the cursor alone. The stored formats wait until a
     * release finds a selection.
     */
    private var painterFmt: CharFmt? = null
    private var painterPara: ParaFmt? = null
    /**
     * Used by listMarker only for paragraphs whose list flag is 0 but whose first-line indent
     * matches the list hanging indent.
     */
    /**
     * Matches a leading bullet followed by a space, or digits followed by a period and a space,
     * for example "12. ".
     */
    private val listPrefix = Regex("^(\u2022 |\\d+\\. )")
    // 목록 문단의 내어쓰기 폭. listMarker 는 firstLine 이 이 값의 음수일 때 목록으로 본다.
    private val listIndent = 14f
    /** 안내 메시지 수신. */
    var onMessage: ((String) -> Unit)? = null
    var tocOpts: TocOpts = TocOpts()
    private var tocHasOutline = false

    /**
     * The setter keeps the canvas and the scroll viewport in the same colour, so no strip of
     * another colour shows around the pages.
     */
    var viewColor: Color = Moa.canvas
        set(v) {
            field = v
            canvas.background = v
            scroll.viewport.background = v
            canvas.repaint()
        }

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
            if (cellOf(ref) != null) startCellEdit(ref, caretAt = pos)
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
            if (cellOf(ref) != null) startCellEdit(ref, caretAt = pos)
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

    /**
     * None of these helpers touches caret or cw.
     */
    companion object {
        /**
         * Lives in the companion, so it is shared by every EditorView.
         */
        var openFileHook: ((File) -> Unit)? = null
        /**
         * Pairs each wrap mode with its menu label; the list order is the menu order.
         */
        /**
         * Pairs each Wrap value with its label in this fixed order.
         */
        val WRAPS: List<Pair<Wrap, String>> = listOf(
            Wrap.BLOCK to "자리 차지",
            Wrap.SQUARE to "어울림",
            Wrap.FRONT to "글 앞으로",
            Wrap.BEHIND to "글 뒤로",
        )
        private val SIZES: List<Float> = listOf(8f, 9f, 10f, 11f, 12f, 14f, 16f, 18f, 20f, 24f, 28f, 32f, 36f, 48f, 72f)
        /**
         * Held in the companion, so it is shared by every EditorView; paste uses the paragraphs
         * only while the clipboard text still equals the stored text.
         */
        /**
         * It lives in the companion object, so every EditorView instance shares this one value.
         */
        /**
         * Clipboard of text and paragraphs, shared by all editor instances.
         */
        private var clip: Pair<String, List<EPara>>? = null
        // Shared by the heading 1 and heading 2 character presets.
        private val navy = 0xFF1B2A6B.toInt()
        // 내장 스타일: 이름 → (글자 모양 변환, 문단 모양 변환).
        /**
         * linkedMapOf keeps the style names in insertion order. Each entry pairs a
         * character-format transform with a paragraph-format transform.
         */
        val STYLES: Map<String, Pair<(CharFmt) -> CharFmt, (ParaFmt) -> ParaFmt>> = linkedMapOf(
            "바탕글" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목 1" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목 2" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "제목 3" to ({ fmt: CharFmt -> fmt } to { p: ParaFmt -> p }),
            "본문" to ({ c: CharFmt -> c } to { p: ParaFmt -> p }),
            "인용" to ({ c: CharFmt -> c } to { p: ParaFmt -> p }),
            "강조" to ({ c: CharFmt -> c } to { p: ParaFmt -> p }),
        )

        // Sets the alignment outright instead of toggling it.
        private fun imageWithAlign(a: Align, image: Block.Image): Block.Image = image.copy(align = a)

        /** Rotation normalised into [0, 360). */
        private fun rotatedShape(d: Float, shape: Block.Shape): Block.Shape =
            shape.copy(rotation = ((shape.rotation + d) % 360f + 360f) % 360f)

        // Uses the same normalisation as rotatedShape: a rotation of 10 with d = -30 gives -20 %
        // 360 = -20, then -20 + 360 = 340 and 340 % 360 = 340.
        private fun rotatedImage(d: Float, image: Block.Image): Block.Image =
            image.copy(rotation = ((image.rotation + d) % 360f + 360f) % 360f)

        // Sets the shadow to the given flag instead of toggling it.
        private fun shapeWithShadow(on: Boolean, shape: Block.Shape): Block.Shape = shape.copy(shadow = on)

        /** Open shapes only flip; closed shapes mirror horizontally or vertically. */
        private fun mirroredShape(horizontal: Boolean, shape: Block.Shape): Block.Shape =
            if (shape.kind.open) shape.copy(flip = !shape.flip)
            else if (horizontal) shape.copy(mirrorH = !shape.mirrorH)
            else shape.copy(mirrorV = !shape.mirrorV)

        /** Same-height rows; a selection shorter than two rows applies to the whole table. */
        private fun sameHeightTable(hs: FloatArray, t: Block.Table, x: TableOps.R): Block.Table =
            TableOps.sameHeight(t, if (x.rows < 2) TableOps.whole(t) else x, hs)

        // tableWithCharChange uses this for every style inside the selected cells.
        private fun applyCharChange(change: (CharFmt) -> CharFmt, st: CharStyle): CharStyle =
            TableOps.applyFmt(st, change)

        private fun fmtWithFont(name: String, fmt: CharFmt): CharFmt = fmt.copy(font = name)

        /** A null colour clears the highlight; otherwise it is stored fully opaque. */
        private fun fmtWithHighlight(c: Color?, fmt: CharFmt): CharFmt =
            fmt.copy(highlight = c?.let { (it.rgb and 0xffffff) or 0xff000000.toInt() } ?: 0)

        // Six character fields come from the user style, and every other field of c, such as
        // highlight and link, is kept.
        private fun userCharFmt(user: UserStyles.Def, c: CharFmt): CharFmt =
            c.copy(
                size = user.cf.size, bold = user.cf.bold, italic = user.cf.italic,
                underline = user.cf.underline, color = user.cf.color, font = user.cf.font,
            )

        // Seven layout fields come from the user style, while list, tabs and page break settings
        // stay as they are in p.
        private fun userParaFmt(user: UserStyles.Def, p: ParaFmt): ParaFmt =
            p.copy(
                align = user.pf.align, lineSpacing = user.pf.lineSpacing,
                indentLeft = user.pf.indentLeft, indentRight = user.pf.indentRight,
                firstLine = user.pf.firstLine, spaceBefore = user.pf.spaceBefore,
                spaceAfter = user.pf.spaceAfter,
            )

        // Takes the same six fields as userCharFmt, but reads them from f0.
        private fun copyCharFmt(f0: CharFmt, c: CharFmt): CharFmt =
            c.copy(
                size = f0.size, bold = f0.bold, italic = f0.italic,
                underline = f0.underline, color = f0.color, font = f0.font,
            )

        /** Source paragraph format, keeping the target's page break and list settings. */
        private fun docParaFmt(docSrc: EPara, p: ParaFmt): ParaFmt =
            docSrc.pfmt.copy(
                pageBreakBefore = p.pageBreakBefore, tabs = docSrc.pfmt.tabs,
                list = p.list, listLevel = p.listLevel,
            )

        // Ignores fmt, so every field, link and highlight included, goes back to CharFmt.DEFAULT.
        private fun clearedFmt(fmt: CharFmt): CharFmt = CharFmt.DEFAULT

        // A null url removes the link.
        private fun fmtWithLink(url: String?, fmt: CharFmt): CharFmt = fmt.copy(link = url)

        // Returns the fixed correction whatever text the match covered.
        private fun spellReplacement(right: String, match: MatchResult): String = right

        /** Block indices at or after [at] move past the inserted rows plus one more block. */
        private fun shiftedForToc(at: Int, rows: List<*>, bi: Int): Int =
            if (bi >= at) bi + 1 + rows.size else bi

        // Ignores fmt, as clearedFmt does.
        private fun plainChar(fmt: CharFmt): CharFmt = CharFmt.DEFAULT

        // Keeps only the page break, so a manual page break survives the reset.
        private fun plainPara(p: ParaFmt): ParaFmt =
            ParaFmt.DEFAULT.copy(pageBreakBefore = p.pageBreakBefore)

        // Builds a new CharFmt instead of copying, so font, highlight and link from fmt are
        // dropped.
        private fun titleChar(fmt: CharFmt): CharFmt = CharFmt(22f, true)

        private fun titlePara(p: ParaFmt): ParaFmt = p.copy(align = Align.CENTER, spaceAfter = 12f)

        // Builds a new CharFmt coloured navy, discarding the other fields of fmt.
        private fun heading1Char(fmt: CharFmt): CharFmt = CharFmt(16f, true, color = navy)

        // Zeroing firstLine removes any first-line indent from the heading.
        private fun heading1Para(p: ParaFmt): ParaFmt = p.copy(firstLine = 0f, spaceBefore = 14f, spaceAfter = 6f)

        private fun heading2Char(fmt: CharFmt): CharFmt = CharFmt(13f, true, color = navy)

        private fun heading2Para(p: ParaFmt): ParaFmt = p.copy(firstLine = 0f, spaceBefore = 10f, spaceAfter = 4f)

        // Unlike heading levels 1 and 2, this sets no colour.
        private fun heading3Char(fmt: CharFmt): CharFmt = CharFmt(11f, true)

        private fun heading3Para(p: ParaFmt): ParaFmt = p.copy(firstLine = 0f, spaceBefore = 8f, spaceAfter = 2f)

        // Keeps font, colour and the other fields of c.
        private fun smallChar(c: CharFmt): CharFmt = c.copy(size = 10f, bold = false)

        private fun smallPara(p: ParaFmt): ParaFmt = p.copy(lineSpacing = 170, firstLine = 10f)

        // Switches on italic and sets a fixed colour, keeping the other fields.
        private fun quoteChar(c: CharFmt): CharFmt = c.copy(italic = true, color = -11840669)

        private fun quotePara(p: ParaFmt): ParaFmt = p.copy(indentLeft = 24f, indentRight = 24f)

        // Switches on bold and sets a fixed colour, keeping the other fields.
        private fun accentChar(c: CharFmt): CharFmt = c.copy(bold = true, color = -3664353)

        // Returns p unchanged, so the accent preset changes only character formatting.
        private fun accentPara(p: ParaFmt): ParaFmt = p
        /**
         * Whole sizes lose their decimal part and others keep one digit, so 12f gives "12" and
         * 12.5f gives "12.5".
         */
        fun fmtSize(s: Float): String = if (s % 1f == 0f) s.toInt().toString() else String.format("%.1f", s)
    }

/*
 * Keeps a document model, its page layout, and a caret with an anchor for the selection, then maps
 * between canvas pixels and document positions. Page tops from geom() and the scale turn points
 * into page units: hit() picks a page and line, and pageOrigin() turns line geometry back into
 * pixels for painting and for the caret rectangle. Every edit must be followed by changed(), which
 * lays the document out again, clamps positions, marks the document dirty and calls afterMove().
 * The password dialog stores a copy of the typed characters and wipes the typed arrays.
 */
    /**
     * Centres the page horizontally but never less than gap from the left edge; with a canvas of
     * 1000 and pw 800, x is 100.
     */
    private fun pageOrigin(i: Int): Point {
        geom()
        val pw = (pgAt(i).widthPt * scale).toInt()
        return Point(((canvas.width - pw) / 2).coerceAtLeast(gap), pageTops.getOrElse(i) { gap })
    }

    private fun pageAtY(y: Int): Int {
        geom()
        if (pageTops.isEmpty()) return 0
        var lo = 0; var hi = pageTops.size - 1
        // Finds the last page whose top is at or above y, rounding the midpoint up so that lo
        // always advances. With tops [10, 900, 1800] and y = 1000 the result is 1; a y above every
        // top gives 0.
        while (lo < hi) { val m = (lo + hi + 1) / 2; if (pageTops[m] <= y) lo = m else hi = m - 1 }
        return lo
    }

    private fun pgOfBlock(b: Int) = doc.pageOf(b)
    val curPageSetup: PageSetup get() = pgOfBlock(caret.block)

    private fun paintMarks(g: Graphics2D, ln: LineBox, selA: Pos, selB: Pos) {
        val p = doc.blocks[ln.block] as EPara
        // Search hits are painted first, so the selection colour is drawn over them; the current
        // match gets the darker colour.
        matches.forEachIndexed { i, (a, b) ->
            if (a.block != ln.block) return@forEachIndexed
            val s = a.offset.coerceIn(ln.start, ln.end); val e = b.offset.coerceIn(ln.start, ln.end)
            if (e > s) { g.color = if (i == matchIdx) Color(0xFFC46B) else Color(0xFFEFA6)
                g.fill(Rectangle2D.Float(ln.xAt(s), ln.top, ln.xAt(e) - ln.xAt(s), ln.height)) }
        }
        if (selA == selB) return
        // Clips the selection to this line and skips the line when the selection ends before it or
        // starts after it.
        val a = if (selA.block < ln.block) ln.start else if (selA.block == ln.block) selA.offset.coerceIn(ln.start, ln.end) else return
        val b = if (selB.block > ln.block) ln.end else if (selB.block == ln.block) selB.offset.coerceIn(ln.start, ln.end) else return
        if (a > b) return
        val x1 = ln.xAt(a)
        var x2 = ln.xAt(b)
        // When the selection continues into the next paragraph, the highlight reaches past the
        // line end so the paragraph break reads as selected.
        if (ln.lastInPara && selB.block > ln.block) x2 += ln.maxSize * 0.4f
        if (x2 > x1) { g.color = Moa.accentSoftSel; g.fill(Rectangle2D.Float(x1, ln.top, x2 - x1, ln.height)) }
        // An empty paragraph inside the selection has no width, so it gets a small stub highlight.
        if (p.length == 0 && selB.block > ln.block && selA.block <= ln.block) {
            g.color = Moa.accentSoftSel; g.fill(Rectangle2D.Float(ln.xAt(0), ln.top, ln.maxSize * 0.4f, ln.height))
        }
    }

    private fun paintComp(g: Graphics2D, ln: LineBox) {
        val cp = comp ?: return
        if (cp.first != ln.block) return
        val a = cp.second.coerceIn(ln.start, ln.end)
        val b = (cp.second + cp.third).coerceIn(ln.start, ln.end)
        if (b <= a) return
        // The underline sits 0.2 × maxSize below the baseline.
        val y = ln.baseline + ln.maxSize * 0.2f
        g.color = Moa.accent; g.stroke = BasicStroke(1.3f)
        g.draw(Line2D.Float(ln.xAt(a), y, ln.xAt(b), y))
    }

    /** 네 모서리 바깥으로 꺾쇠 모양의 표시를 그린다. */
    private fun cornerMarks(g: Graphics2D, l: Float, t: Float, r: Float, b: Float) {
        // The length of each corner tick, in the same units as the coordinates.
        val k = 10f
        g.draw(Line2D.Float(l - k, t, l, t))
        g.draw(Line2D.Float(l, t - k, l, t))
        g.draw(Line2D.Float(r, t, r + k, t))
        g.draw(Line2D.Float(r, t - k, r, t))
        g.draw(Line2D.Float(l - k, b, l, b))
        g.draw(Line2D.Float(l, b, l, b + k))
        g.draw(Line2D.Float(r, b, r + k, b))
        g.draw(Line2D.Float(r, b, r, b + k))
    }

    /**
     * Returns null when the layout has no line for the caret. The caret is at least 60% of the
     * line's tallest size; its top is 0.9 × size above the baseline and its height is 1.15 × size
     * in pixels, never under 8. Size 10 at scale 1 gives a height of 12.
     */
    private fun caretRect(): Rectangle? {
        val ln = lay.lineFor(caret) ?: return null
        val o = pageOrigin(ln.page)
        val p = doc.para(caret.block)
        val fmt = typingFmt ?: p.fmtAt(caret.offset)
        val size = fmt.size.coerceAtLeast(ln.maxSize * 0.6f)
        val x = o.x + ln.xAt(caret.offset) * scale
        val top = o.y + (ln.baseline - size * 0.9f) * scale
        return Rectangle(x.roundToInt(), top.roundToInt(), 2, (size * 1.15f * scale).roundToInt().coerceAtLeast(8))
    }

    private fun repaintCaret() {
        val r = caretRect()
        // Repaints a narrow strip around the caret, or the whole canvas when the caret has no
        // line.
        if (r != null) canvas.repaint(r.x - 2, r.y - 2, 8, r.height + 4) else canvas.repaint()
    }

    // ───── 히트 테스트 ─────

    private fun hit(pt: Point): Pos {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        // Converts the point to page units by removing the page origin and dividing by the scale.
        val x = (pt.x - o.x) / scale
        val y = (pt.y - o.y) / scale
        val page = lay.pages[pi]
        // 인라인 객체 위를 누르면 그 뒤의 가장 가까운 문단으로
        page.objs.firstOrNull { !it.floating && y >= it.top && y < it.top + it.height }?.let {
            return nearestPara(it.block + 1, true)
        }
        val lines = page.lines
        // A page with no lines falls back to the last line of an earlier page.
        val coll = if (lines.isEmpty()) lay.lines.filter { it.page < pi }.takeLast(1) else lines
        if (coll.isEmpty()) return Pos(0, 0)
        // Takes the first line whose bottom is below y; a point below every line lands on the last
        // line.
        val ln = coll.firstOrNull { y < it.top + it.height } ?: coll.last()
        return Pos(ln.block, offsetInLine(ln, x))
    }

    private fun offsetInLine(ln: LineBox, x: Float): Int {
        var best = ln.start; var bd = Float.MAX_VALUE
        // On a wrapped line a trailing space is left out, so a click past the end stays on this
        // line. For "ab " with start 0 and end 3, hi is 2.
        val hi = if (ln.lastInPara) ln.end else (maxOf(ln.start, ln.end - if (ln.end > ln.start && (doc.blocks[ln.block] as EPara).text[ln.end - 1] == ' ') 1 else 0))
        // The strict comparison keeps the earlier offset when two offsets are equally close.
        for (k in ln.start..hi) { val d = abs(ln.xAt(k) - x); if (d < bd) { bd = d; best = k } }
        return best
    }

    /**
     * Walks forward or back to the next paragraph. Running off the end moves the search backward
     * from from − 1; running off the start gives (0, 0).
     */
    private fun nearestPara(from: Int, forward: Boolean): Pos {
        var i = from.coerceIn(0, doc.blocks.size - 1)
        while (i in doc.blocks.indices && doc.blocks[i] !is EPara) i += if (forward) 1 else -1
        if (i !in doc.blocks.indices) return if (forward) nearestPara(from - 1, false) else Pos(0, 0)
        return Pos(i, if (forward) 0 else doc.para(i).length)
    }

    /**
     * Orders the two ends so that the first position is never after the second.
     */
    private fun sel(): Pair<Pos, Pos> = if (anchor <= caret) anchor to caret else caret to anchor
    private val hasSel get() = anchor != caret

    private fun changed() {
        // 문서 구조가 바뀌어 셀/선택 객체가 사라졌으면 편집기를 함께 치운다.
        cellEd?.let { if (cellOf(it.ref) == null) { cellEd = null; canvas.remove(it.area) } }
        cellSel?.let { if (tableOf(it.block) == null) cellSel = null }
        renumberLists()
        lay = layouter.layout(doc)
        caret = clampPos(caret); anchor = clampPos(anchor)
        if (selObj != null && doc.blocks.getOrNull(selObj!!) !is EObject) selObj = null
        selMore.clear()
        canvas.revalidate(); canvas.repaint()
        // onDirty fires only on the first change after a save or after loading.
        if (!dirty) { dirty = true; onDirty?.invoke() }
        afterMove(keepGoal = false)
        placeCellEd()
    }

    private fun clampPos(p: Pos): Pos {
        val b = p.block.coerceIn(0, doc.blocks.size - 1)
        // A position on a non-paragraph block moves to the start of the next paragraph.
        return if (doc.blocks[b] is EPara) Pos(b, p.offset.coerceIn(0, doc.para(b).length)) else nearestPara(b, true)
    }

    private fun afterMove(keepGoal: Boolean, ensure: Boolean = true) {
        if (!keepGoal) goalX = null
        caretOn = true
        // Scrolls so there is a 40-pixel margin around the caret.
        if (ensure) caretRect()?.let { r ->
            canvas.scrollRectToVisible(Rectangle(r.x - 40, r.y - 40, 80, r.height + 80))
        }
        canvas.repaint(); bar.sync(); onStatus?.invoke()
    }

    /**
     * Asking to change the password needs an existing one, and leaving both fields empty removes
     * it. The typed arrays are wiped in finally on every return, including cancel.
     */
    internal fun setDocumentPasswordFromDialog(change: Boolean) {
        if (!editable()) return
        val current = documentPassword
        if (change && current == null) {
            MDialog.info(root, "문서 암호", "이 문서에 설정된 열기 암호가 없어요.")
            return
        }
        val first = JPasswordField(24)
        val second = JPasswordField(24)
        val label = if (change) "새 암호를 입력하세요. 두 칸을 비워 두면 암호를 해제합니다."
        else "새 암호를 두 번 입력하세요."
        val ok = JOptionPane.showConfirmDialog(root, arrayOf<Serializable>(label, first, "암호 확인", second),
            "HWPX 문서 암호", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        val a = first.password
        val b = second.password
        first.text = ""
        second.text = ""
        try {
            if (ok != JOptionPane.OK_OPTION) return
            if (!a.contentEquals(b)) {
                MDialog.info(root, "문서 암호", "암호 입력을 확인해 주세요.")
                return
            }
            if (!change && a.isEmpty()) {
                MDialog.info(root, "문서 암호", "암호 입력을 확인해 주세요.")
                return
            }
            // The old password array is zeroed before it is replaced.
            current?.fill(Character.MIN_VALUE)
            // Stores a copy because a is wiped in finally; empty input becomes null.
            documentPassword = a.takeIf { it.isNotEmpty() }?.copyOf()
            // Once a password is set, the document prefers HWPX when saved.
            if (documentPassword != null) preferFormat = SaveFormat.HWPX
            dirty = true
            onDirty?.invoke()
        } finally {
            a.fill(Character.MIN_VALUE)
            b.fill(Character.MIN_VALUE)
        }
    }

    /**
     * Also calls onDirty so a listener can read the cleared state.
     */
    fun markSaved() { dirty = false; onDirty?.invoke() }
    private fun deleteSelection() {
        if (!hasSel) return
        val (a, b) = sel()
        val pa = doc.para(a.block)
        // Across paragraphs, the head of the first paragraph keeps the tail of the last one, and
        // the blocks after it are removed. This does not lay out the document again; changed()
        // does.
        if (a.block == b.block) pa.delete(a.offset, b.offset)
        else {
            val pb = doc.para(b.block); val tail = pb.slice(b.offset, pb.length)
            pa.delete(a.offset, pa.length); appendTo(pa, tail)
            // Removes blocks from the highest index down so earlier indices do not shift.
            for (k in b.block downTo a.block + 1) doc.blocks.removeAt(k)
        }
        caret = a; anchor = a
    }

    /**
     * Turns off onMessage for the time of the set, so only the status refresh happens.
     */
    var trackChangesQuiet: Boolean get() = trackChanges; set(v) { val m = onMessage; onMessage = null; trackChanges = v; onMessage = m }

/*
 * Keeps tracked changes and memo notes on the characters of paragraph blocks, using the
 * per-character `fmts` entries of each `EPara`. Tracked deletion strikes out original text and
 * removes text inserted during tracking. `resolveChanges` then accepts or reverts those marks over
 * the selection or the whole document, and `nextChange` steps between them. Memos live on
 * paragraph characters, except while `cellEd` is set: table cell memos are then read and written
 * as `CharStyle` attributes under the `MOA_ST` key of the cell's styled document.
 */
    // ── 변경 추적 ───
    private fun trackDelete(p: EPara, from: Int, to: Int): Int {
        var kept = 0
        // Walks backward so that removing index i never shifts the indices still to be visited.
        for (i in to - 1 downTo from) {
            val f = p.fmts[i]
            if (f.ins) p.delete(i, i + 1)            // 방금 넣은 글자 → 진짜 삭제
            else { if (!f.del) p.fmts[i] = f.copy(del = true); kept++ }   // 원문 → 취소선만 으로 남김
        }
        // The return value counts only characters left in place as struck-through; removed
        // inserted characters are not counted.
        p.version++
        return kept
    }

    private fun trackDeleteSelection() {
        val (a, b) = sel()
        // Blocks go last to first, and only the first and last blocks are clipped to the selection
        // offsets; the caret then collapses to the selection start.
        for (bi in b.block downTo a.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            val s = if (bi == a.block) a.offset else 0
            val e = if (bi == b.block) b.offset else p.length
            trackDelete(p, s, e)
        }
        caret = a; anchor = a
    }

    // ── 바뀐 내용 적용/되돌리기 ─────────────────────
    fun resolveChanges(accept: Boolean): Int {     // 선택 범위 우선, 없으면 문서 전체
        if (!editable()) return 0
        commitComposition()
        val (a, b) = if (hasSel) sel()
                     else Pair(Pos(0, 0), Pos(doc.blocks.size - 1, (doc.blocks.last() as? EPara)?.length ?: 0))
        var n = 0
        // Offsets are captured before any edit; each paragraph is then edited backward, so its own
        // captured range stays valid while characters are removed.
        val plan = ArrayList<Triple<EPara, Int, Int>>()     // (단락, s, e)
        for (bi in a.block..b.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            plan.add(Triple(p,
                if (bi == a.block) a.offset else 0,
                if (bi == b.block) b.offset else p.length))
        }
        // Returns before `checkpoint()`, so a range with no marks creates no undo point.
        if (plan.all { (p, s, e) -> (s until e).none { p.fmts[it].ins || p.fmts[it].del } }) {
            onMessage?.invoke("바뀐 내용이 없어요"); return 0
        }
        checkpoint()
        for ((p, s, e) in plan) {
            for (i in e - 1 downTo s) {
                val f = p.fmts[i]
                when {
                    // Accept removes struck characters and clears insert marks; revert removes
                    // inserted characters and clears strike marks. Both kinds add to n.
                    if (accept) f.del else f.ins -> { p.delete(i, i + 1); n++ }  // 적용: 지움 확정 / 되돌림: 삽입 취소
                    f.ins || f.del -> { p.fmts[i] = f.copy(ins = false, del = false); n++ }   // 반대쪽 표시만 걷음
                }
            }
            p.version++
        }
        // Deletions can shorten paragraphs, so the caret is clamped back into range.
        val blk = caret.block.coerceAtMost(doc.blocks.size - 1)
        val p2 = doc.blocks[blk] as? EPara
        caret = Pos(blk, caret.offset.coerceAtMost(p2?.length ?: 0)); anchor = caret
        changed()
        onMessage?.invoke(if (accept) "바뀐 내용을 적용했어요" else "바뀐 내용을 되돌렸어요")
        return n
    }

    fun hasChanges(): Boolean =
        doc.blocks.any { (it as? EPara)?.fmts?.any { f -> f.ins || f.del } == true }

    fun nextChange() {
        // The search starts one past the caret, so a change that begins exactly at the caret is
        // skipped. It wraps to block 0 through the modulo, and `size + 1` passes let it rescan the
        // starting block from offset 0.
        var bi = caret.block; var off = caret.offset + 1
        repeat(doc.blocks.size + 1) {
            val p = doc.blocks.getOrNull(bi) as? EPara
            if (p != null) {
                var i = off
                while (i < p.length) {
                    if (p.fmts[i].ins || p.fmts[i].del) {
                        var e = i; val k = p.fmts[i].ins
                        // The selection extends only over neighbours of the same kind. For
                        // example, with ins at 4..6 and del at 7, it selects 4 until 7.
                        while (e < p.length && (if (k) p.fmts[e].ins else p.fmts[e].del)) e++
                        anchor = Pos(bi, i); caret = Pos(bi, e); afterMove(false, false); return
                    }
                    i++
                }
            }
            bi = (bi + 1) % doc.blocks.size; off = 0
        }
        onMessage?.invoke("바뀐 곳이 없어요")
    }

    // ── 메모 주석 ───────────────────────────
    fun memoAtCaret(): Triple<Int, IntRange, String>? {
        cellEd?.let { ed ->
            val d = ed.area.styledDocument
            // Clamped to the last character, and to 0 when the cell is empty, because the position
            // is read as a character element.
            val at = ed.area.selectionStart.coerceAtMost((d.length - 1).coerceAtLeast(0))
            val st = d.getCharacterElement(at).attributes.getAttribute(MOA_ST) as? CharStyle
            // Cell memos report block -1 and an empty range, since they have no position in the
            // block tree.
            return (st?.memo ?: return null).let { Triple(-1, 0..-1, it) }
        }
        val pos = if (hasSel) sel().first else caret
        val p = doc.blocks.getOrNull(pos.block) as? EPara ?: return null
        // Checks the character under the caret, then the one before it, so a caret just after a
        // memo span still finds that span.
        val i = listOf(pos.offset, pos.offset - 1).firstOrNull { it in 0 until p.length && p.fmts[it].memo != null } ?: return null
        val m = p.fmts[i].memo!!
        var a = i; var b = i
        while (a > 0 && p.fmts[a - 1].memo == m) a--
        while (b < p.length && p.fmts[b].memo == m) b++
        return Triple(pos.block, a until b, m)
    }

    fun setMemo(text: String?) {
        if (!editable()) return
        // Blank or whitespace-only text becomes null, which clears the memo.
        cellEd?.let { setCellMemo(it, text?.trim()?.takeIf { t -> t.isNotEmpty() }); return }
        commitComposition()
        val cur = memoAtCaret()
        val t = text?.trim()?.takeIf { it.isNotEmpty() }
        // With no selection on an existing memo, the whole span found by `memoAtCaret` is
        // rewritten in place.
        if (cur != null && !hasSel) {                 // 커서가 메모 위 → 확인 없이 지움/고침
            checkpoint()
            val p = doc.para(cur.first)
            for (i in cur.second) p.fmts[i] = p.fmts[i].copy(memo = t)
            p.version++; changed()
            onMessage?.invoke(if (t == null) "메모를 지웠어요" else "메모를 고쳤어요")
            return
        }
        if (!hasSel) {                                // 선택 없음 → 현재 단어에
            val p = doc.para(caret.block)
            if (p.length == 0) { onMessage?.invoke("메모를 달 글자를 고르세요"); return }
            val s0 = wordStartAt(p, caret.offset.coerceAtMost(p.length))
            // If the caret is on a space, start equals end; one character is then taken, for
            // example offset 5 gives 5 until 6.
            val e0 = wordEndNoSpace(p, caret.offset.coerceAtMost(p.length)).let { if (it == s0) minOf(p.length, s0 + 1) else it }
            anchor = Pos(caret.block, s0); caret = Pos(caret.block, e0)
        }
        applyChar { it.copy(memo = t) }
        onMessage?.invoke(if (t == null) "메모를 지웠어요"
            else "메모를 달았어요 — 글자를 두 번 누르거나 메모 고치기로 고칠 수 있어요")
    }

    /** 표 셀 안의 메모 = 선택 범위(없으면 같은 메모가 달린 조각/단어)에 MOA_ST.memo로 직접(문서 트리 밖) */
    private fun setCellMemo(ed: CellEd, t: String?) {
        val a = ed.area; val d = a.styledDocument
        var s = a.selectionStart; var e = a.selectionEnd
        val txt = d.getText(0, d.length)
        if (s == e) {                                  // 선택 없음
            // With no selection, the range grows to the run carrying the same memo; otherwise it
            // grows to the surrounding non-whitespace word.
            val oldMemo = (d.getCharacterElement(s.coerceAtMost((d.length - 1).coerceAtLeast(0)))
                .attributes.getAttribute(MOA_ST) as? CharStyle)?.memo
            if (oldMemo != null) {                     // 같은 메모가 달린 조각
                while (s > 0 && (d.getCharacterElement(s - 1).attributes.getAttribute(MOA_ST) as? CharStyle)?.memo == oldMemo) s--
                while (e < d.length && (d.getCharacterElement(e).attributes.getAttribute(MOA_ST) as? CharStyle)?.memo == oldMemo) e++
            } else {                                   // 단어
                while (s > 0 && !txt[s - 1].isWhitespace()) s--
                while (e < txt.length && !txt[e].isWhitespace()) e++
            }
        }
        if (s >= e) { onMessage?.invoke("메모를 달 글자를 고르세요"); return }
        var i = s
        while (i < e) {
            // Each run of equal attributes is rewritten separately, clipped at e, so that run's
            // other `CharStyle` fields are kept.
            val el = d.getCharacterElement(i); val end = minOf(el.endOffset, e)
            val st = (el.attributes.getAttribute(MOA_ST) as? CharStyle) ?: CharStyle()
            d.setCharacterAttributes(i, end - i, attrsFor(st.copy(memo = t)), true); i = end
        }
        pushCellText()
        onMessage?.invoke(if (t == null) "메모를 지웠어요" else "메모를 달았어요 — 오른쪽 여백에 메모가 보여요")
    }

    fun allMemos(): List<Pair<Pos, String>> {
        val out = ArrayList<Pair<Pos, String>>()
        doc.blocks.forEachIndexed { bi, b ->
            val p = b as? EPara ?: return@forEachIndexed
            var prev: String? = null
            for (i in 0 until p.length) {
                val m = p.fmts[i].memo
                // One entry is added per memo start. Adjacent characters with the same memo text
                // count as one span, and `prev` is reset for each paragraph.
                if (m != null && m != prev) out.add(Pair(Pos(bi, i), m))
                prev = m
            }
        }
        return out
    }

/*
 * Provides the editor's memo and click-here field commands. Memo marks on body text and in tables
 * can be cleared all at once or visited one by one, and a table that holds memos is selected as a
 * whole. A named click-here field can be inserted with guide text, and its untouched guide text
 * can be selected. These commands share doc, caret, anchor, selObj and cellEd. Editing commands
 * close any open cell edit first, call checkpoint() before changing anything, and call changed()
 * at the end.
 */
    /** 표에 메모 표식이 한 글자라도 있는가. */
    private fun tableHasMemo(t: Block.Table): Boolean = t.rows.any { r ->
        r.cells.any { c ->
            c.blocks.any { b -> b is Block.Paragraph && b.inlines.any { it is Inline.Text && it.style.memo != null } }
        }
    }

    /** 표의 메모 표식만 한 글자 단위로 걷어 낸 복사본. */
    private fun tableNoMemo(t: Block.Table): Block.Table = t.copy(rows = t.rows.map { r ->
        r.copy(cells = r.cells.map { c ->
            c.copy(blocks = c.blocks.map { b ->
                if (b !is Block.Paragraph) b else b.copy(inlines = b.inlines.map { iv ->
                    if (iv !is Inline.Text || iv.style.memo == null) iv
                    else iv.copy(style = iv.style.copy(memo = null))
                })
            })
        })
    })

    /** 본문+표에 남은 메모 표식을 일괄 지운다. 셀 편집 중이면 먼저 닫는다. */
    fun removeAllMemos() {
        if (!editable()) return
        // The open cell edit is committed first, so the table scan below sees its latest text.
        if (cellEd != null) endCellEdit(true)
        val tabs = doc.blocks.indices.filter { i -> tableOf(i)?.let { tableHasMemo(it) } == true }
        if (allMemos().isEmpty() && tabs.isEmpty()) {
            onMessage?.invoke("문서에 메모가 없어요"); return
        }
        // One checkpoint before every change, so a single undo brings back all the memos.
        checkpoint()
        for (b in doc.blocks) {
            val p = b as? EPara ?: continue
            for (i in 0 until p.length)
                if (p.fmts[i].memo != null) p.fmts[i] = p.fmts[i].copy(memo = null)
            // The version is bumped on every paragraph, even one that had no memo.
            p.version++
        }
        for (i in tabs) {
            val o = doc.blocks[i] as EObject
            // Tables are rebuilt from a memo-free copy that keeps the original images.
            doc.blocks[i] = EObject(tableNoMemo(tableOf(i)!!), o.images).inherit(o)
        }
        changed(); onMessage?.invoke("메모를 모두 지웠어요")
    }

    /** 이전/다음 메모로 점프(dir>0 다음, 그 밖은 이전) — 메모가 있는 표면 표 통째로 선택.
     *  목록의 양 끝에서는 반대쪽 끝으로 돈다. */
    fun gotoMemo(dir: Int) {
        if (cellEd != null) endCellEdit(true)
        // 본문 글자 메모와 메모가 있는 표(offset -1)를 (block, offset) 오름차순으로
        val texts = allMemos().map { it.first.block to it.first.offset }
        val tabs = doc.blocks.indices
            .filter { i -> tableOf(i)?.let { tableHasMemo(it) } == true }
            .map { it to -1 }
        // Offset -1 sorts a table before any text in the same block. For example, text memos at
        // (2,5) and (4,0) plus a table at block 3 give (2,5),(3,-1),(4,0).
        val pos = (texts + tabs).sortedWith(compareBy({ it.first }, { it.second }))
        if (pos.isEmpty()) {
            onMessage?.invoke("문서에 메모가 없어요"); return
        }
        val selObj = this.selObj
        // A selected table counts as (block,-1), so it equals its own entry and the search moves
        // past it.
        val nav = if (selObj != null) selObj to -1 else caret.block to caret.offset
        val cmp = compareBy<Pair<Int, Int>>({ it.first }, { it.second })
        // With entries (1,4),(3,-1) and the caret at (2,0), dir 1 finds (3,-1) and dir -1 finds
        // (1,4). Past either end, the search wraps to the other end.
        val t = if (dir > 0) pos.firstOrNull { cmp.compare(it, nav) > 0 } ?: pos.first()
                else pos.lastOrNull { cmp.compare(it, nav) < 0 } ?: pos.last()
        if (t.second >= 0) { // 본문 글자 메모
            this.selObj = null
            caret = Pos(t.first, t.second); anchor = caret
            afterMove(false)
        } else { // 메모가 있는 표 → 통째 선택
            // The caret parks in the nearest paragraph after the table. selObj is set only after
            // afterMove.
            caret = nearestPara(t.first + 1, true); anchor = caret
            afterMove(false)
            this.selObj = t.first; canvas.repaint(); onStatus?.invoke()
        }
    }

    /** 누름틀 넣기 — 선택을 지우고 캐럿 자리에 안내문을 이름 있는 누름틀로 넣은 뒤,
     *  누름틀 밖 서식의 빈칸 하나를 이어 붙인다. */
    fun insertClickHere(name: String, guide: String) {
        if (!editable()) return
        commitComposition(); checkpoint()
        deleteSelection()
        val mg = guide.ifBlank { "여기를 누르고 입력하세요" } // 비우면 기본 안내문
        val here = currentFmt()
        val fmt = if (here.special) afterNoteFmt() else here
        val mn = name.ifBlank { "누름틀" } // 비우면 기본 이름
        // The field is marked as inserted only while change tracking is on.
        val f = fmt.copy(clickHere = mn, clickGuide = mg, ins = trackChanges)
        val p = doc.para(caret.block)
        p.insert(caret.offset, mg, f)
        // The trailing space has no field name, so text typed after it falls outside the field.
        p.insert(caret.offset + mg.length, " ", f.copy(clickHere = null, clickGuide = null))
        // For a 10-character guide at offset 3, the caret lands at 14.
        caret = Pos(caret.block, caret.offset + mg.length + 1); anchor = caret
        changed()
        onMessage?.invoke("누름틀을 넣었어요 — 안내문을 누르고 치면 내용이 바뀌어요")
    }

    /** 캐럿이 누름틀에 닿아 있고 그 구간 글자가 안내문(clickGuide)과 같으면
     *  그 구간을 선택으로 잡는다. */
    private fun selectGuideAtCaret() {
        if (hasSel) return
        val p = doc.blocks.getOrNull(caret.block) as? EPara ?: return
        // The character at the caret is checked first, then the one before it, so a caret right
        // after the field still counts.
        val i = listOf(caret.offset, caret.offset - 1)
            .firstOrNull { it in 0 until p.length && p.fmts[it].clickHere != null } ?: return
        val marker = p.fmts[i]
        val key = marker.clickHere
        var s = i; var e = i
        // The range grows over neighbouring characters that carry the same field name.
        while (s > 0 && p.fmts[s - 1].clickHere == key) s--
        while (e < p.length && p.fmts[e].clickHere == key) e++
        if (marker.clickGuide != null && p.text.substring(s, e) == marker.clickGuide) {
            anchor = Pos(caret.block, s); caret = Pos(caret.block, e)
        }
    }


/*
 * Edits a document held as a list of blocks (paragraphs and embedded objects), tracking a caret
 * and an anchor that every edit moves together. Editing methods follow one order: check
 * editable(), commit any composition, take an undo checkpoint, change the blocks, move caret and
 * anchor, then call changed(). New text takes its format from currentFmt, which prefers the edited
 * or selected cell, then typingFmt, then the format at the caret. Click-here fields are runs of
 * characters that share a clickHere name, and they can be read or refilled by that name. Equations
 * are single placeholder characters, and text boxes are bordered 1×1 tables.
 */
  /**
   * Each maximal run of one clickHere name becomes an entry from name to run text. If a name
   * repeats, the later run's text wins, but the LinkedHashMap keeps the key at its first position.
   */
  fun clickHereFields(): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for (b in doc.blocks) {
      val p = b as? EPara ?: continue
      var i = 0
      while (i < p.length) {
        val n = p.fmts[i].clickHere
        if (n == null) { i++; continue }
        var e = i
        while (e < p.length && p.fmts[e].clickHere == n) e++
        out[n] = p.text.substring(i, e)
        i = e
      }
    }
    return out
  }

  /** 입력된 값을 칸에 채운다(안내문 → 값). 채운 칸 수 반환.
   *  값이 빈 칸은 안내문으로 되돌린다. 이름 일치하는 칸만. */
  fun fillClickHere(values: Map<String, String>): Int {
    if (!editable()) return 0
    var n = 0
    for (b in doc.blocks) {
      val p = b as? EPara ?: continue
      var i = 0
      while (i < p.length) {
        val f = p.fmts[i]
        val nm = f.clickHere
        // Runs whose names are absent from values are stepped over one character at a time.
        if (nm == null || nm !in values) { i++; continue }
        var e = i
        while (e < p.length && p.fmts[e].clickHere == nm) e++
        val v = values.getValue(nm).ifEmpty { f.clickGuide ?: "" }
        // The whole run is rewritten with its first character's format, so the name and guide
        // survive the replacement.
        if (n == 0) checkpoint()
        p.delete(i, e); p.insert(i, v, f)   // 칸 표기는 그대로 두고 글자만 바꾼다
        // Skipping past the new text prevents the replacement from being scanned again. Example: a
        // 3-character guide replaced by "Kim" moves i forward by 3.
        i += v.length; n++
      }
      p.version++
    }
    if (n > 0) changed()
    return n
  }

  /**
   * The character at the caret is checked first, then the one before it. With the caret at 3 and
   * an equation only at 2, this returns offset 2. At offset 0 the -1 candidate falls out of range.
   */
  fun equationAtCaret(): Pos? {
    val p = doc.blocks.getOrNull(caret.block) as? EPara ?: return null
    // 커서 자리의 글자와 커서 바로 앞 글자(caret-1)를 함께 본다.
    val off = listOf(caret.offset, caret.offset - 1)
      .firstOrNull { it in 0 until p.length && p.fmts[it].eq != null } ?: return null
    return Pos(caret.block, off)
  }

  /** 수식을 커서 자리에 넣는다. at 이 있으면 그 자리의 수식을 고친다. */
  fun putEquation(script: String, at: Pos? = null) {
    if (!editable() || script.isBlank()) return
    commitComposition()
    checkpoint()
    // A re-edit changes only the script on the existing character. The selection and the caret
    // stay as they are.
    if (at != null) {                                   // 재편집 — 글자 하나를 그대로 고친다
      val p = doc.para(at.block)
      p.fmts[at.offset] = p.fmts[at.offset].copy(eq = script.trim())
      p.version++; changed(); return
    }
    deleteSelection()
    val base = currentFmt()
    // 앞글자가 각주 글자면 수식이 거기에 매달리게 된다 — 옆으로 비켜나간다.
    val fmt = if (base.special) afterNoteFmt() else base
    val f = fmt.copy(ins = trackChanges, eq = script.trim())
    val p = doc.para(caret.block)
    // One placeholder character carries the equation script in its format.
    p.insert(caret.offset, "\ufffc", f)
    caret = Pos(caret.block, caret.offset + 1)
    anchor = caret
    changed()
  }
  // ── 글상자 ·바탕쪽 ──────────────────────────────────────────────────
  /** HWP 글상자 — 테두리를 두른 1×1 표를 문단 흐름에 넣는다. */
  fun insertTextBox() {
    if (!editable()) return
    commitComposition(); checkpoint()
    // The width is 60% of the column, but at least 80. Example: a 100-wide column gives 60, which
    // is raised to 80.
    val w = (pgOfBlock(caret.block).colWidth * 0.6f).coerceAtLeast(80f)
    var t = TableTools.empty(1, 1, w, false)
    val ln = Border(0.5f, 0xFF000000.toInt())
    t = t.copy(rows = t.rows.map { r ->
      r.copy(cells = r.cells.map { c -> c.copy(borderTop = ln, borderLeft = ln, borderBottom = ln, borderRight = ln) })
    }, textBox = true, align = Align.CENTER)
    val at = caret.block + 1
    doc.blocks.add(at, EObject(t) { null })
    // A paragraph must follow the table so the caret has somewhere to land.
    if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara)
      doc.blocks.add(at + 1, EPara(pfmt = doc.para(caret.block).pfmt, endFmt = currentFmt()))
    caret = Pos(at + 1, 0); anchor = caret
    changed()
    // This is deferred so it runs after changed() has been processed. It edits cell (0,0) if a
    // grid exists, otherwise the whole table.
    SwingUtilities.invokeLater {    // 글을 곧바로 적는다 — 그 칸을 편집 상태로
      if (tableGrid(at) != null) startCellEdit(CellRef(at, 0, 0)) else editTable(at)
    }
  }

  /** 한컴 바탕쪽 — 모든 쪽 본문 뒤에 까는 글을 적는다. 빈 글이면 뗀다. */
  fun editMaster() {
    if (!editable()) return
    val old = doc.master
    // A null result from the dialog (cancel) leaves everything untouched.
    val text = textDialog("바탕쪽 (모든 쪽 본문 뒤에 깔려요)", blocksText(old), allowPageNo = false) ?: return
    val nb = if (text.isBlank()) emptyList() else
      textBlocks(text, old, base = CharStyle(10f, color = 0xFF9AA0A6.toInt(), fontFamily = "함초롬바탕"))
    // Unchanged text returns before checkpoint, so no empty undo step is recorded.
    if (nb == old) return
    commitComposition(); checkpoint()
    doc.master = nb
    changed()
    onMessage?.invoke(if (nb.isEmpty()) "바탕쪽을 지웠어요" else "바탕쪽을 고쳤어요")
  }

  /** 바탕쪽을 뗀다. */
  fun editMasterClear() {
    if (!editable()) return
    // Clears even when the master is already empty, and still takes a checkpoint.
    checkpoint(); doc.master = emptyList(); changed()
    onMessage?.invoke("바탕쪽을 지웠어요")
  }

  private fun appendTo(p: EPara, q: EPara) {
    // Copies q's runs with their formats onto the end of p. q itself is not modified.
    for ((s, e, f) in q.runs()) p.insert(p.length, q.text.substring(s, e), f)
  }

  // ── 입력 서식 ───────────────────────────────────────────────────
  /** 새로 치는 글자의 서식. 셀 서식이 먼저, 그다음 명시해 둔 typingFmt, 없으면 커서 자리의 서식. */
  private fun currentFmt(): CharFmt {
    // 캐럿이 셀 안이면(셀 선택이나 인라인 셀 편집) 그 셀의 글자 모양을 입력 서식으로 한다.
    cellStyleNow()?.let { return EDoc.charFmt(it) }
    if (cellSel != null) selStyles().firstOrNull()?.let { return EDoc.charFmt(it) }
    return typingFmt ?: doc.para(caret.block).fmtAt(caret.offset)
  }

  // ── 조작 ────────────────────────────────────────────────────────
  /** 글을 친다. 한 글자씩 칠 때는 typing 체크포인트로 묶는다. */
  fun typeText(s: String) {
    if (s.isEmpty() || !editable()) return
    cellEd?.let { it.area.replaceSelection(s); it.area.requestFocusInWindow(); return }   // 셀 편집 중이면 그 칸에 바로
    if (cellSel != null && typeIntoSelectedCell(s)) return      // 셀을 골라 두고 치면 그 셀에 친다
    // A single character typed with no selection is grouped into a typing checkpoint.
    checkpoint(typing = s.length == 1 && !hasSel)
    selectGuideAtCaret()                                      // 캐럿이 안내문 위에 있으면 그 칸을 통째 선택 → 칠 글이 그 자리를 대체한다
    // The first selected character's format is read before the selection is deleted below.
    val selFirst: CharFmt? = if (hasSel) {
      val a = sel().first; val p = doc.para(a.block); if (a.offset < p.length) p.fmts[a.offset] else null
    } else null
    val base = currentFmt()
    // 앞/뒤 글자가 각주 글자면 그쪽에 매달리게 된다 — 일반 글자로 비켜나간다.
    // 단, 흡수할 선택이 클릭-여기 칸 글자면 그 칸 이름을 물려준다.
    var f = if (base.special) afterNoteFmt() else base
    if (selFirst?.clickHere != null) f = f.copy(clickHere = selFirst.clickHere, clickGuide = selFirst.clickGuide)
    // del is cleared so new text never inherits a deleted mark.
    f = f.copy(ins = trackChanges, del = false)
    if (trackChanges && hasSel) trackDeleteSelection() else deleteSelection()
    insertPlain(s, f)
    lastTypeEnd = caret
    changed()
  }

  /** 한 구간에 글을 넣는다(개행을 문단 나눔으로 바꿔가며). */
  private fun insertPlain(s: String, f: CharFmt) {
    movePastListMarker()
    // CRLF and lone CR both become LF before splitting.
    val lines = s.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val p = doc.para(caret.block)
    if (lines.size == 1) {
      p.insert(caret.offset, lines[0], f)
      caret = Pos(caret.block, caret.offset + lines[0].length)
      anchor = caret
      return
    }
    // 개행 → 붙여넣은 첫 조각은 현재 문단, 나머지 조각은 새 문단들, 마지막 조각 뒤에 남은 꼬리.
    val paras = lines.map { line ->
      EPara(pfmt = p.pfmt.copy(pageBreakBefore = false, columnBreak = false, style = ""), endFmt = f).also { it.insert(0, line, f) }
    }
    insertParas(paras)
  }

  /** 현재 문단을 쪼개며(커서 자리), 주어진 문단들을 그사이에 끼워 넣는다. */
  private fun insertParas(list: List<EPara>) {
    // list must not be empty. Example: "XY" with the caret at 1 and list ["a","b"] gives "Xa" and
    // "bY", with the caret at (bi+1, 1), just before the tail.
    val bi = caret.block
    val cur = doc.para(bi)
    val tail = cur.slice(caret.offset, cur.length)
    cur.delete(caret.offset, cur.length)
    appendTo(cur, list[0])
    if (list.size == 1) {
      val off = cur.length
      appendTo(cur, tail)
      caret = Pos(bi, off)
    } else {
      // Every element after the first becomes a new block; the first is merged into cur.
      val rest = list.drop(1).map { it.copy() }
      doc.blocks.addAll(bi + 1, rest)
      val last = rest.last()
      val off = last.length
      appendTo(last, tail)
      caret = Pos(bi + rest.size, off)
    }
    anchor = caret
  }

  /** Enter — 문단 나눔. 번호 목록 한가운데서 누르면 다음 번호가 알아서 붙는다. */
  fun newParagraph(continueList: Boolean = true) {
    if (!editable()) return
    checkpoint()
    deleteSelection()
    val cur = doc.para(caret.block)
    val marker = listMarker(cur)
    // 번호만 남은 빈 항목에서 누르면 번호를 뗀다.
    if (marker != null && continueList && cur.length == marker.length) {
      removeListMarker(cur, marker)
      caret = Pos(caret.block, 0); anchor = caret
      changed(); return
    }
    movePastListMarker()
    val f = currentFmt()
    val tail = cur.slice(caret.offset, cur.length)
    cur.delete(caret.offset, cur.length)
    cur.endFmt = f             // 빈 문단이 되어도 서식 커서가 남는다
    val np = EPara(pfmt = cur.pfmt.copy(pageBreakBefore = false, columnBreak = false, style = ""), endFmt = f)
    // 새 문단은 지금 입력 서식을 물려받는다.
    val nextMarker = when {
      !continueList || marker == null -> ""
      cur.pfmt.list != 0 -> marker
      marker.startsWith("•") -> marker
      else -> marker.substringBefore('.').toLongOrNull()?.takeIf { it != Long.MAX_VALUE }?.let { "${it + 1}. " } ?: marker
    }
    if (nextMarker.isNotEmpty()) np.insert(0, nextMarker, f.plain)
    else if (marker != null) np.pfmt = withoutListIndent(np.pfmt)
    appendTo(np, tail)
    doc.blocks.add(caret.block + 1, np)
    // The caret lands just after any marker in the new paragraph.
    caret = Pos(caret.block + 1, nextMarker.length)
    anchor = caret
    changed()
  }

  /** Backspace — 선택이나 커서 앞 글자(word 면 단어)를 지운다. 문단 맨 앞이면 앞 블록과 합친다. */
  fun backspace(word: Boolean) {
    if (!editable()) return
    if (hasSel) {
      checkpoint()
      if (trackChanges) trackDeleteSelection() else deleteSelection()
      changed()
      return
    }
    val p = doc.para(caret.block)
    if (caret.offset > 0) {
      checkpoint(typing = !word)
      // With word set, deletion runs back to wordStart. Otherwise exactly one character is
      // removed.
      val from = if (word) wordStart(p, caret.offset) else caret.offset - 1
      if (trackChanges) trackDelete(p, from, caret.offset) else p.delete(from, caret.offset)
      caret = Pos(caret.block, from)
      anchor = caret
      lastTypeEnd = caret
      changed()
      return
    }
    // Backspace at the very start of the document does nothing.
    if (caret.block == 0) return
    checkpoint()
    // 문단 맨 앞 — 앞 문단과 합친다.
    val prev = doc.blocks[caret.block - 1]
    if (prev is EPara) {
      val off = prev.length
      appendTo(prev, p)
      doc.blocks.removeAt(caret.block)
      caret = Pos(caret.block - 1, off)
    } else {
      // 앞이 문단이 아니면 그 블록을 통째 지운다.
      doc.blocks.removeAt(caret.block - 1)
      // After removing the block before it, the current paragraph has shifted down to
      // caret.block-1.
      caret = Pos(caret.block - 1, 0)
    }
    anchor = caret
    changed()
  }

/*
 * Implements the editing commands of a rich-text document view: forward deletion, character and
 * paragraph formatting, clipboard copy, cut and paste, caret movement and input-method
 * composition. Most edits follow one order: return if not editable, hand off to the table-cell
 * handlers when a cell editor or cell selection is active, commit pending composition, call
 * checkpoint(), change the blocks, then call changed(). The selection is the span between anchor
 * and caret, and the layout's lines drive vertical and line-wise movement. Copy keeps both plain
 * text and formatted paragraph slices, so a later paste of the same text can bring the formatting
 * back.
 */

    fun deleteForward(word: Boolean) {
        if (!editable()) return

        if (hasSel) {
            checkpoint()
            if (trackChanges) trackDeleteSelection()else deleteSelection()

            changed()
            return
        }

        val p = doc.para(caret.block)
        // Inside the paragraph; with tracking, the caret moves by the count trackDelete returns
        // and the anchor follows, so no selection remains.
        if (caret.offset < p.length) {
            checkpoint()
            val to = if (word) wordEnd(p, caret.offset)else caret.offset + 1
            if (trackChanges) caret = Pos(
                caret.block,
                caret.offset + trackDelete(p, caret.offset, to)
            ).also { anchor = it }else p.delete(caret.offset, to)

            changed()
            return
        }

        // At paragraph end the next block is joined: a paragraph's content is appended, while any
        // other block is removed without merging; at the last block nothing happens.
        val next = caret.block + 1
        if (next >= doc.blocks.size) return
        checkpoint()
        (doc.blocks[next] as? EPara)?.let { appendTo(p, it) }
        doc.blocks.removeAt(next)
        changed()
    }

    /**
     * Skips spaces, then the word before them; in "ab cd", offset 3 goes to 0 and offset 5 goes to
     * 3.
     */
    private fun wordStart(p: EPara, off: Int): Int {
        var i = off
        while (i > 0 && p.text[i - 1] == ' ') i--
        while (i > 0 && p.text[i - 1] != ' ') i--
        return i
    }

    /**
     * Skips the rest of the word, then the spaces after it; in "ab cd", offset 0 goes to 3.
     */
    private fun wordEnd(p: EPara, off: Int): Int {
        var i = off
        while (i < p.length && p.text[i] != ' ') i++

        while (i < p.length && p.text[i] == ' ') i++

        return i
    }

    fun applyChar(change: (CharFmt) -> CharFmt) {
        if (!editable()) return
        if (cellEd != null) {
            cellApplyChar(change)
            return
        }
        if (cellSel != null) {
            selApplyChar(change)
            return
        }
        commitComposition()
        // With no selection only the typing format changes, so there is no checkpoint and no
        // document edit.
        if (!hasSel) {
            typingFmt = change(currentFmt())
            bar.sync()
            canvas.repaint()
            return
        }

        checkpoint()
        val (a, b) = sel()
        for (bi in a.block..b.block) {
            (doc.blocks[bi] as? EPara)?.let { p ->
                val s = if (bi == a.block) a.offset else 0
                val e = if (bi == b.block) b.offset else p.length
                for (i in s until e) p.fmts[i] = change(p.fmts[i])

                // The paragraph's end format changes only when the whole paragraph lies inside the
                // selection.
                if (s == 0 && e == p.length) p.endFmt = change(p.endFmt)

                p.version++
            }
        }

        changed()
    }

    /**
     * True only when every selected character passes the test; an empty cell-style list gives
     * false, while an empty text range gives true.
     */
    private fun allSel(test: (CharFmt) -> Boolean): Boolean {
        if (cellEd != null) return cellAllSel(test)
        if (cellSel != null) {
            val l = selStyles()
            return l.isNotEmpty() && l.all { test(EDoc.charFmt(it)) }
        }
        if (!hasSel) return test(currentFmt())
        val (a, b) = sel()
        for (bi in a.block..b.block) {
            (doc.blocks[bi] as? EPara)?.let { p ->
                val s = if (bi == a.block) a.offset else 0
                val e = if (bi == b.block) b.offset else p.length
                for (i in s until e) if (!test(p.fmts[i])) return false
            }
        }

        return true
    }

    fun toggleBold() {
        // A mixed selection has some characters that are not bold, so the toggle turns bold on for
        // all of them; it turns bold off only when all are already bold.
        val on = !allSel { it.bold }
        applyChar { it.copy(bold = on) }
    }

    fun toggleItalic() {
        val on = !allSel { it.italic }
        applyChar { it.copy(italic = on) }
    }

    fun toggleUnderline() {
        val on = !allSel { it.underline }
        applyChar { it.copy(underline = on) }
    }

    fun toggleStrike() {
        val on = !allSel { it.strike }
        applyChar { it.copy(strike = on) }
    }

    fun setSize(s: Float) = applyChar { it.copy(size = s) }
    fun growSize(d: Int) {
        val cur = currentFmt().size
        // Steps to the next listed size; past the largest it adds 2, and below the smallest it
        // subtracts 1, never going under 1.
        val n = if (d > 0) SIZES.firstOrNull { it > cur } ?: (cur + 2)else SIZES.lastOrNull { it < cur } ?: maxOf(1f, cur - 1)

        setSize(n)
    }

    fun setColor(c: Color) = applyChar { it.copy(color = c.rgb) }
    fun setAlign(a: Align) = applyPara { it.copy(align = a) }
    fun setLineSpacing(v: Int) = applyPara { it.copy(lineSpacing = v) }
    fun applyPara(change: (ParaFmt) -> ParaFmt) {
        if (!editable()) return
        if (cellEd != null) {
            cellApplyPara(change)
            return
        }
        if (cellSel != null) {
            selApplyPara(change)
            return
        }
        commitComposition()
        checkpoint()
        val (a, b) = sel()
        // Unlike applyChar there is no separate no-selection path: every paragraph from sel()'s
        // start block to its end block gets the change, and blocks that are not paragraphs are
        // skipped.
        for (bi in a.block..b.block) (doc.blocks[bi] as? EPara)?.let {
            it.pfmt = change(
                it.pfmt
            )
            it.version++
        }
        changed()
    }

    fun copy() {
        if (!hasSel && selObj != null) {
            copyObject()
            return
        }
        if (!hasSel) return
        val (a, b) = sel()
        val text = doc.plainText(a, b)
        val paras = ArrayList<EPara>()
        // Slices only paragraph blocks, cutting the first and last ones at the selection offsets.
        for (bi in a.block..b.block) {
            (doc.blocks[bi] as? EPara)?.let {
                paras.add(
                    it.slice(
                        if (bi == a.block) a.offset else 0,
                        if (bi == b.block) b.offset else it.length
                    )
                )
            }
        }

        clip = text to paras
        // A clipboard failure is told with a beep, as paste reads the system clipboard first.
        try {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(text), null)
        } catch (_: Exception) {
            Toolkit.getDefaultToolkit().beep()
        }
    }

    fun cut() {
        if (!editable()) return
        if (!hasSel) {
            // The object is deleted only when copyObject reports success.
            selObj?.let { b -> if (copyObject()) deleteObject(b) }
            return
        }
        if (!hasSel) return

        copy()
        checkpoint()
        deleteSelection()
        changed()
    }

    fun paste() {
        if (!editable()) return
        commitComposition()
        if (pasteObject()) return
        cellSel?.let { cs ->
            val t0 = Clip.text()
            val tb = tableOf(cs.block)
            if (t0 != null && tb != null) {
                // A grid paste starts at the top-left cell of the cell selection; if TableOps.at
                // finds no cell there, the normal text paste below runs.
                TableOps.at(tb, min(cs.ar, cs.br), min(cs.ac, cs.bc))?.let { (r, col) ->
                    pasteGrid(
                        CellRef(cs.block, r, col),
                        t0
                    )
                    return
                }
            }
        }
        val text = Clip.text() ?: return
        checkpoint()
        deleteSelection()
        val c = clip
        if (c != null && c.first == text && c.second.isNotEmpty()) {
            // Pastes copies so the stored paragraphs stay unchanged for later pastes.
            insertParas(c.second.map { it.copy() })
        } else {
            insertPlain(text.replace("\t", "\t"), currentFmt())
        }

        changed()
    }

    fun selectAll() {
        commitComposition()
        anchor = Pos(0, 0)
        // The caret goes to the end of the last paragraph, found with nearestPara, and the anchor
        // stays at the document start.
        caret = nearestPara(doc.blocks.size - 1, false)
        afterMove(false, false)
    }

    private fun move(to: Pos, extend: Boolean, keepGoal: Boolean = false) {
        commitComposition()
        caret = clampPos(to)
        // Without extend the anchor follows the caret, which collapses the selection.
        if (!extend) anchor = caret

        typingFmt = null
        afterMove(keepGoal)
    }

    /**
     * At offset 0 it moves into the previous paragraph through nearestPara; at the very start of
     * the document it returns p unchanged.
     */
    private fun left(p: Pos): Pos = if (p.offset > 0) Pos(p.block, p.offset - 1)else if (p.block > 0) nearestPara(p.block - 1, false)else p

    private fun right(p: Pos): Pos = if (p.offset < doc.para(p.block).length) Pos(p.block, p.offset + 1)else if (p.block < doc.blocks.size - 1) nearestPara(
        p.block + 1,
        true
    )else p

    private fun vertical(dir: Int): Pos {
        val ln = lay.lineFor(caret) ?: return caret
        val gx = goalX ?: ln.xAt(caret.offset).also { goalX = it }
        // With no line above or below, the caret goes to the start or end of its own paragraph.
        val t = lay.lines.getOrNull(lay.lines.indexOf(ln) + dir)
            ?: return if (dir < 0) Pos(
                caret.block,
                0
            )else Pos(caret.block, doc.para(caret.block).length)

        return Pos(t.block, offsetInLine(t, gx))
    }

    private fun lineHome(): Pos = lay.lineFor(caret)?.let { Pos(it.block, it.start) } ?: caret
    private fun lineEnd(): Pos {
        val ln = lay.lineFor(caret) ?: return caret
        val p = doc.para(ln.block)
        // On a wrapped line the caret stops before a trailing space so it stays on that line: a
        // line "ab " ending at 3 gives offset 2.
        val e = if (ln.lastInPara)
            ln.end
        else if (ln.end > ln.start && p.text[ln.end - 1] == ' ') ln.end - 1 else ln.end

        return Pos(ln.block, e)
    }

    // Drops the uncommitted input-method text and puts the caret where it began.
    private fun removeComposition() {
        val c = comp ?: return
        doc.para(c.first).delete(c.second, c.second + c.third)
        caret = Pos(c.first, c.second)
        anchor = caret
        comp = null
    }

    fun commitComposition() {
        if (cellEd != null) {
            cellTimer.stop()
            pushCellText()
        }
        if (comp != null) canvas.inputContext?.endComposition()

        // The composed text is read before removeComposition deletes it, then typed again through
        // typeText as ordinary committed input.
        comp?.let { c ->
            val text = doc.para(c.first).text.substring(c.second, c.second + c.third)
            removeComposition()
            typeText(text)
        }
    }

    private fun wordLeft(): Pos {
        // At a paragraph boundary a word move acts like a single-character move into the
        // neighbouring paragraph.
        if (caret.offset == 0) return left(caret)
        return Pos(caret.block, wordStart(doc.para(caret.block), caret.offset))
    }

    private fun wordRight(): Pos {
        val p = doc.para(caret.block)
        if (caret.offset == p.length) return right(caret)
        return Pos(caret.block, wordEnd(p, caret.offset))
    }

    private fun objBoxOf(b: Int): ObjBox? = lay.objs.firstOrNull { it.block == b }
    private fun objSpan(ob: ObjBox): Pair<Float, Float> {
        // A positive width gives the span 0 to w; otherwise the span is the union of the
        // horizontal extents of the object's draw ops.
        if (ob.w > 0) return 0f to ob.w
        var a = Float.MAX_VALUE
        var z = -Float.MAX_VALUE
        fun extendSpan(x1: Float, x2: Float) {
            a = minOf(a, x1)
            z = maxOf(z, x2)
        }
        for (op in ob.ops) when (op) {
            is DrawOp.Rect -> extendSpan(op.x, op.x + op.w)
            is DrawOp.Line -> extendSpan(op.x1, op.x2)
            is DrawOp.Image -> extendSpan(op.x, op.x + op.w)
            is DrawOp.Placeholder -> extendSpan(op.x, op.x + op.w)
            is DrawOp.Text -> extendSpan(op.x, op.x + op.width)
        }
        // Without any drawn extent the object spans the whole column.
        return if (a > z)0f to (
            pgAt(ob.page)
        ).colWidth else a to z
    }

/*
 * Manages block objects in the editor: it paints selection frames and drag indicators, turns mouse
 * drags and arrow keys into reordering, horizontal repositioning or floating nudges, and resizes
 * table columns by dragging their dividers. The selection (selObj, selMore), the active drags
 * (objDrag, colDrag) and caret/anchor are shared by all of these paths. Each edit follows the same
 * order: check editable(), commitComposition(), checkpoint, change doc.blocks, keep a paragraph at
 * both ends, reset caret and anchor, then changed(). Sizes are page points, and screen pixels are
 * divided by scale before use.
 */
    /**
     * The frame sits 2 pt outside the object's span; tables stop after the frame, and other
     * objects get a plus handle, with images and shapes also getting corner handles.
     */
    private fun paintObjFrame(g: Graphics2D, ob: ObjBox) {
        val (ol, or) = objSpan(ob)
        // ol/or are offsets from ob.x; with ob.x=72, ol=10, or=110 the frame starts at x=80 and is
        // 104 pt wide.
        val r = Rectangle2D.Float(ob.x + ol - 2, ob.top - 2, (or - ol) + 4, ob.height + 4)
        g.color = Moa.accent
        g.stroke = BasicStroke(1.4f)
        g.draw(r)
        if (tableOf(ob.block) != null) return  // tables are resized by their column dividers
        // handle at the top-left corner, marked with a plus
        val h = 9f
        val hx = r.x - h / 2
        val hy = r.y - h / 2
        g.fill(Rectangle2D.Float(hx, hy, h, h))
        g.color = Color.WHITE
        g.stroke = BasicStroke(1f)
        g.draw(Line2D.Float(hx + h / 2, hy + 2, hx + h / 2, hy + h - 2))
        g.draw(Line2D.Float(hx + 2, hy + h / 2, hx + h - 2, hy + h / 2))
        // images and shapes also get corner handles
        val obj = doc.blocks.getOrNull(ob.block) as? EObject
        val blk = obj?.block
        if (blk is Block.Image || blk is Block.Shape) {
            g.color = Moa.accent
            for ((hxx, hyy) in listOf(
                ob.x + or to ob.top + ob.height, ob.x + ol to ob.top + ob.height,
                ob.x + or to ob.top, ob.x + ol to ob.top)) {
                // Of the four corners only three are filled, because the top-left already carries
                // the plus handle.
                if (hxx == ob.x + ol && hyy == ob.top) continue  // top-left already has the plus handle
                g.fill(Rectangle2D.Float(hxx - 3.5f, hyy - 3.5f, 7f, 7f))
                // Colour flips to white for the outline and back to accent so the next corner's
                // fill is accent again.
                g.color = Color.WHITE
                g.stroke = BasicStroke(0.8f)
                g.draw(Rectangle2D.Float(hxx - 3.5f, hyy - 3.5f, 7f, 7f))
                g.color = Moa.accent
            }
        }
    }

    // Indicators while dragging an object: a horizontal insert line where it will
    // land, and a faded box at its dragged position.
    private fun paintObjDrag(g: Graphics2D, pageIndex: Int) {
        val d = objDrag ?: return
        // Nothing is drawn until dragObject has passed its movement threshold and set on.
        if (!d.on) return
        val pg = pgAt(pageIndex)
        // A floating drag (drop -2) and a no-move drop (dropPage -1) both skip the insert line.
        if (d.drop >= 0 && d.dropPage == pageIndex) {
            g.color = Moa.accent
            g.stroke = BasicStroke(2.2f)
            g.draw(Line2D.Float(pg.marginLeft - 6, d.dropY, pg.widthPt - pg.marginRight + 6, d.dropY))
        }
        val ob = objBoxOf(d.block) ?: return
        if (ob.page != pageIndex) return
        val (ol, or) = objSpan(ob)
        // Red with alpha 40, so the text beneath stays readable through the ghost box.
        g.color = Color(215, 38, 46, 40)
        g.fill(Rectangle2D.Float(ob.x + ol + d.dxPt, ob.top + d.dyPt, or - ol, ob.height))
        g.color = Moa.accent
        // Dashed outline: 4 pt drawn, 3 pt gap.
        g.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
        g.draw(Rectangle2D.Float(ob.x + ol + d.dxPt, ob.top + d.dyPt, or - ol, ob.height))
    }

    // Where a drop at screen point lands: before the first block on the page whose
    // vertical midpoint lies below the point (lines and non-floating objects), else
    // after the page's last block.
    private fun dropTarget(pt: Point): Triple<Int, Int, Float> {
        val pi = pageAtY(pt.y)
        val y = (pt.y - pageOrigin(pi).y) / scale
        val page = lay.pages[pi]
        // TreeMap keyed by block index, so iteration follows document order; each value is the
        // merged [top, bottom] of all lines of that block on this page.
        val ys = TreeMap<Int, FloatArray>()
        for (ln in page.lines) {
            val r = ys.getOrPut(ln.block) { floatArrayOf(ln.top, ln.top + ln.height) }
            r[0] = minOf(r[0], ln.top); r[1] = maxOf(r[1], ln.top + ln.height)
        }
        // Floating objects are skipped because they don't occupy a place in the flow.
        for (ob in page.objs) if (!ob.floating) ys[ob.block] = floatArrayOf(ob.top, ob.top + ob.height)
        // A page with no lines or inline objects drops at the end of the document, drawn at the
        // top margin.
        if (ys.isEmpty()) return Triple(doc.blocks.size, pi, pgAt(pi).marginTop)
        // If block 3 spans 100..140 its midpoint is 120; a point at y=110 inserts before block 3
        // with the line at 99.
        for ((b, r) in ys) if (y < (r[0] + r[1]) / 2) return Triple(b, pi, r[0] - 1f)
        val last = ys.lastEntry()
        return Triple(last.key + 1, pi, last.value[1] + 1f)
    }

    private fun dragObject(d: ObjDrag, pt: Point) {
        // A press becomes a drag only after 5 px of combined x+y movement, so small jitter stays a
        // click.
        if (!d.on && kotlin.math.abs(pt.x - d.start.x) + kotlin.math.abs(pt.y - d.start.y) < 5) return
        // In a read-only document the pending drag is discarded instead of started.
        if (!d.on && !editable()) { objDrag = null; return }
        d.on = true
        d.dxPt = (pt.x - d.start.x).toFloat() / scale
        d.dyPt = (pt.y - d.start.y).toFloat() / scale
        val ob = objBoxOf(d.block)
        if (ob != null && ob.floating) {
            // floating: no reordering target
            d.drop = -2
            canvas.scrollRectToVisible(Rectangle(pt.x - 10, pt.y - 30, 20, 60))
            canvas.repaint(); return
        }
        val (insert, page, y) = dropTarget(pt)
        // Inserting at the object's own index or just after it leaves the order unchanged, so drop
        // is set to the block itself and the line is hidden.
        if (insert == d.block || insert == d.block + 1) { d.drop = d.block; d.dropPage = -1 }
        else { d.drop = insert; d.dropPage = page; d.dropY = y }
        // autoscroll so long moves can reach far targets
        canvas.scrollRectToVisible(Rectangle(pt.x - 10, pt.y - 30, 20, 60))
        canvas.repaint()
    }

    // Move object `from` to insertion index `to` (a block boundary: 0..size, not
    // equal to from's own bounds), and/or shift it horizontally by dxPt.
    private fun moveObject(from: Int, to: Int, dxPt: Float) {
        // Non-object blocks are ignored.
        val o = doc.blocks.getOrNull(from) as? EObject ?: return
        if (!editable()) return
        commitComposition()
        var blk: Block = o.block
        objBoxOf(from)?.let { ob ->
            if (kotlin.math.abs(dxPt) >= 2f) {
                val (ol, or) = objSpan(ob)
                val w = or - ol
                val cw = pgOfBlock(from).contentWidth
                // nx is clamped inside the content width: with cw=450, w=150, ol=0, dxPt=400 it
                // becomes 300.
                val nx = (ol + dxPt).coerceIn(0f, maxOf(0f, cw - w))
                // Tables keep the exact offset as a left indent; images snap by their centre to
                // thirds of the width (with cw=450, centre under 150 is LEFT, over 300 RIGHT);
                // other kinds are unchanged.
                blk = when (val b0 = blk) {
                    is Block.Table -> b0.copy(indentLeft = nx, align = Align.LEFT)
                    is Block.Image -> b0.copy(align = when {
                        nx + w / 2 < cw / 3 -> Align.LEFT
                        nx + w / 2 > cw * 2 / 3 -> Align.RIGHT
                        else -> Align.CENTER
                    })
                    else -> b0
                }
            }
        }
        // Only a boundary different from the object's own two edges and inside 0..size counts as a
        // vertical move.
        val vertical = to != from && to != from + 1 && to in 0..doc.blocks.size
        // blk is still the same instance when no horizontal change was applied, so nothing is
        // recorded and only a repaint happens.
        if (!vertical && blk === o.block) { canvas.repaint(); return }
        checkpoint()
        val moved = EObject(blk, o.images).also { it.chartData = o.chartData }
        var at = from
        if (vertical) {
            doc.blocks.removeAt(from)
            // Removing first shifts later indices down: from=2, to=5 lands at index 4.
            at = if (to > from) to - 1 else to
            doc.blocks.add(at, moved)
        } else doc.blocks[from] = moved
        // The document must start and end with a paragraph; inserting one at the front shifts the
        // object's index by one.
        if (doc.blocks.first() !is EPara) { doc.blocks.add(0, EPara()); at++ }
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        selObj = at
        // The caret moves to the paragraph nearest after the object, collapsing any text
        // selection.
        caret = nearestPara(at + 1, true); anchor = caret
        changed()
    }

    // Arrow-key nudge of a selected floating object in 2 pt steps; false if it isn't floating.
    private fun nudge(b: Int, dx: Float, dy: Float): Boolean {
        val o = doc.blocks.getOrNull(b) as? EObject ?: return false
        val (_, _, pl) = o.geom() ?: return false
        // Only objects with a floating placement are nudged; inline ones return false so the
        // caller can fall back to reordering.
        if (pl == null || !pl.floating || !editable()) return false
        commitComposition(); checkpoint(true)
        val step = 2f
        // One arrow press moves 2 pt, e.g. a left press turns dx 10 into 8.
        val np = pl.copy(dx = pl.dx + dx * step, dy = pl.dy + dy * step)
        val blocks = doc.blocks
        // The object is rebuilt with the new placement, carrying images, chartData and inherit(o)
        // over from the old one.
        blocks[b] = EObject(withPlace(o.block, np), o.images).also { it.chartData = o.chartData }.inherit(o)
        selObj = b; changed(); return true
    }

    private fun deleteObject(b: Int) {
        if (doc.blocks.getOrNull(b) !is EObject || !editable()) return
        commitComposition(); checkpoint()
        doc.blocks.removeAt(b)
        // Covers both an emptied list and one whose first block is no longer a paragraph.
        if (doc.blocks.isEmpty() || doc.blocks.first() !is EPara) doc.blocks.add(0, EPara())
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        selObj = null
        // The index is clamped because the removed block may have been the last one.
        caret = nearestPara(b.coerceAtMost(doc.blocks.size - 1), true); anchor = caret
        changed()
    }

    // Keys while an inline object is selected. Returns true if consumed.
    private fun objectKey(e: KeyEvent): Boolean {
        val b = selObj ?: return false
        val mod = e.isAltDown || e.isControlDown || e.isMetaDown
        // Keys not consumed in this when fall through below, e.g. a plain Up on an inline object
        // clears the selection.
        when (e.keyCode) {
            KeyEvent.VK_DELETE, KeyEvent.VK_BACK_SPACE -> { deleteObject(b); return true }
            KeyEvent.VK_ESCAPE -> { selObj = null; selMore.clear(); canvas.repaint(); return true }
            KeyEvent.VK_UP -> when {
                nudge(b, 0f, -1f) -> return true
                // Boundary b-1 places the object before its previous block.
                mod -> { if (b > 0) moveObject(b, b - 1, 0f); return true }
            }
            KeyEvent.VK_DOWN -> when {
                nudge(b, 0f, 1f) -> return true
                // Boundary b+2 places it after its next block; the bound keeps it at most size.
                mod -> { if (b + 2 <= doc.blocks.size) moveObject(b, b + 2, 0f); return true }
            }
            KeyEvent.VK_LEFT -> when {
                // With a modifier Left/Right shift the object 10 pt via moveObject even if it
                // floats; without one, only floating objects nudge.
                mod -> { moveObject(b, b, -10f); return true }
                nudge(b, -1f, 0f) -> return true
            }
            KeyEvent.VK_RIGHT -> when {
                mod -> { moveObject(b, b, 10f); return true }
                nudge(b, 1f, 0f) -> return true
            }
            // Ctrl/Cmd+G groups shapes, and with Shift it ungroups.
            KeyEvent.VK_G -> if (e.isControlDown || e.isMetaDown) {
                if (e.isShiftDown) ungroupShape() else groupShapes(); return true
            }
            // clipboard chords pass through untouched so the selection survives copy
            KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_X ->
                if (e.isControlDown || e.isMetaDown) return false
        }
        // Bare modifier presses keep the selection so a chord can still be completed.
        if (e.keyCode == KeyEvent.VK_SHIFT || e.keyCode == KeyEvent.VK_CONTROL
            || e.keyCode == KeyEvent.VK_ALT) return false
        // Any other key drops the object selection and is passed on unconsumed.
        selObj = null; canvas.repaint()
        return false
    }

    // Mouse position -> page index + page-local points (pt).
    private fun pagePt(pt: Point): Triple<Int, Float, Float> {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        return Triple(pi, (pt.x - o.x) / scale, (pt.y - o.y) / scale)
    }

    // Table column geometry recomputed from the block: x of the table's left edge
    // (pt from the left margin) and each column's width. Null if `b` isn't a table.
    private fun tableGeom(b: Int): Pair<Float, FloatArray>? {
        val t = ((doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Table) ?: return null
        val n = TableTools.colCount(t); if (n == 0) return null
        // Available width is never below 40 pt.
        val avail = (pgOfBlock(b).colWidth - t.indentLeft).coerceAtLeast(40f)
        // Stored widths are used only when every column has a positive one; otherwise missing
        // entries get an equal share, e.g. avail 300, n=3, widths [100] gives [100, 100, 100].
        val w = if (t.columnWidths.size == n && t.columnWidths.all { it > 0f })
            t.columnWidths.toFloatArray()
        else FloatArray(n) { t.columnWidths.getOrNull(it)?.takeIf { x -> x > 0f } ?: (avail / n) }
        val tot = w.sum()
        // Oversized tables shrink proportionally: avail 300 with [200, 200] becomes [150, 150].
        if (tot > avail) { for (i in w.indices) w[i] = w[i] * avail / tot }
        val f = when (t.align) {
            Align.CENTER -> (avail - w.sum()) / 2f
            Align.RIGHT -> avail - w.sum()
            else -> 0f
        }
        return (t.indentLeft + f.coerceAtLeast(0f)) to w
    }

    // If `pt` sits on a column divider (the right edge included) of the table under it,
    // the (block, edge) being dragged — edge i is the boundary after column i-1.
    private fun colEdgeAt(pt: Point): Pair<Int, Int>? {
        val b = objectAt(pt) ?: return null
        val (x0, w) = tableGeom(b) ?: return null
        val x = pagePt(pt).second
        // Hit tolerance is 4 screen pixels expressed in points, so it stays constant on screen at
        // any zoom.
        val tol = 4f / scale
        // Edges are accumulated in page-local points, the same space as x from pagePt.
        var edge = pgOfBlock(b).marginLeft + x0
        for (i in w.indices) {
            edge += w[i]
            // Matching the last column yields edge w.size, the table's outer right edge.
            if (kotlin.math.abs(x - edge) <= tol) return b to (i + 1)
        }
        return null
    }

    private fun startColDrag(b: Int, edge: Int, pt: Point) {
        if (!editable()) return
        val (x0, w) = tableGeom(b) ?: return
        val ob = objBoxOf(b) ?: return
        commitComposition()
        selObj = b
        // Records the press x, column geometry, page and vertical span used for live painting.
        colDrag = ColDrag(b, edge, pagePt(pt).second, x0, w, ob.page, ob.top, ob.top + ob.height)
        canvas.repaint()
    }

    // Live widths while dragging: the edge's two neighbours swap pt, the rest of the
    // table is unchanged; the last edge resizes the table.
    private fun colWidthsAfter(d: ColDrag): FloatArray {
        // Works on a copy so the starting widths in d stay intact for the next mouse move.
        val w = d.widths.copyOf()
        val dx = d.cur - d.start
        val min = 12f
        val i = d.edge - 1
        if (d.edge == w.size) {   // outer right edge resizes the table
            // The last column may grow only until the table reaches the content width: cw=450,
            // x0=0 and other columns totalling 300 allow 150.
            val max = pgOfBlock(d.block).contentWidth - d.x0 - (w.sum() - w[i])
            w[i] = (w[i] + dx).coerceIn(min, maxOf(min, max))
        } else {                  // interior edge: only the neighbours change
            val pair = w[i] + w[i + 1]
            // The pair's total is preserved and each keeps at least 12 pt, or half the pair when it
            // is narrower: [100, 50] dragged +45 clamps to [138, 12].
            val lo = minOf(min, pair / 2)
            w[i] = (w[i] + dx).coerceIn(lo, pair - lo)
            w[i + 1] = pair - w[i]
        }
        return w
    }


/*
 * Resizes table columns and images or shapes by dragging, finds notes and header or footer zones
 * under the pointer, and converts block lists to and from an editable string. Each drag runs in
 * three steps. A start step stores a ColDrag or ImgDrag in colDrag or imgDrag. While dragging,
 * paintSizeGuide previews the result through colWidthsAfter or imgSizeAfter. A finish step calls
 * checkpoint(), replaces the block with a resized copy, reselects it through selObj and calls
 * changed(). blocksText and textBlocks are paired: page fields become PAGE_TOKEN or TOTAL_TOKEN in
 * the text, and those tokens turn back into field inlines.
 */
    /** 표 열 경계 드래그를 끝내고, 움직였으면 새 열 폭으로 표를 갈아끼운다. */
    private fun finishColDrag(d: ColDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        // Movement under half a point counts as a click, so only a repaint happens and no undo
        // checkpoint is recorded.
        if (abs(d.cur - d.start) < 0.5f) {
            canvas.repaint()
            return
        }
        // The checkpoint is taken before the block is replaced, so undo returns to the old table.
        checkpoint()
        // The new table keeps the drag-start offset d.x0 with left alignment.
        doc.blocks[d.block] = EObject(
            t.copy(columnWidths = colWidthsAfter(d).toList(), indentLeft = d.x0, align = Align.LEFT),
            o.images
        ).inherit(doc.blocks[d.block])
        selObj = d.block
        changed()
    }

    /** 선택된 그림·도형의 모서리 핸들 위면 (블록, 방향) — 아래 오른쪽 1, 아래 왼쪽 -1, 위 오른쪽 2, 위 왼쪽 -2
     *  (본문 속 그림의 위 왼쪽은 -1). 아니면 null. */
    private fun imgCornerAt(pt: Point): Pair<Int, Int>? {
        val b = selObj ?: return null
        val blk = (doc.blocks.getOrNull(b) as? EObject)?.block
        if (blk !is Block.Image && blk !is Block.Shape) return null
        val ob = objBoxOf(b) ?: return null
        val (pi, x, y) = pagePt(pt)
        if (pi != ob.page) return null
        val (a, z) = objSpan(ob)
        // Six screen pixels converted to page points; at scale 2 a press within 3 pt of a corner
        // counts.
        val tol = 6f / scale
        val bottom = abs(y - (ob.top + ob.height)) <= tol
        val top = abs(y - ob.top) <= tol
        // Right corners are tested before left ones, so on a very narrow box the right handle
        // wins. The top-left corner of a non-floating image reports -1, so it resizes like the
        // bottom-left handle.
        return when {
            bottom && abs(x - (ob.x + z)) <= tol -> b to 1
            bottom && abs(x - (ob.x + a)) <= tol -> b to -1
            top && abs(x - (ob.x + z)) <= tol -> b to 2
            top && abs(x - (ob.x + a)) <= tol && blk is Block.Image && !ob.floating -> b to -1
            top && abs(x - (ob.x + a)) <= tol -> b to -2
            else -> null
        }
    }

    /**
     * The default sign 1 is the bottom-right handle.
     */
    private fun startImgDrag(b: Int, pt: Point, sign: Int = 1) {
        if (!editable()) return
        val o = doc.blocks[b] as EObject
        val (w0, h0) = o.geom() ?: return
        val ob = objBoxOf(b) ?: return
        commitComposition()
        val (_, px, py) = pagePt(pt)
        // A laid-out box with positive width supplies the current size; otherwise geom gives the
        // block's own size. left is the box x plus the start of objSpan.
        imgDrag = ImgDrag(
            b, px, if (ob.w > 0f) ob.w else w0, if (ob.w > 0f) ob.height else h0,
            ob.page, ob.x + objSpan(ob).first, ob.top, sign, py,
            o.block is Block.Shape
        )
    }

    /** 드래그 결과 크기 (폭, 높이) pt — 자유 비율이 아니면 높이는 폭에 비례한다. */
    private fun imgSizeAfter(d: ImgDrag): Pair<Float, Float> {
        val maxW = if (objBoxOf(d.block)?.floating == true) pgOfBlock(d.block).widthPt
        else pgOfBlock(d.block).contentWidth
        // Handles 1 and 2 (right side) give +1, and -1 and -2 (left side) give -1, so dragging
        // away from the fixed edge always grows the width.
        val xs = if (abs(d.sign) != 1 && d.sign != 2) -1 else if (d.sign > 0) 1 else -1
        // With w 100, sign -1 and a move 20 pt left, w = 100 + (-1)(-20) = 120. The minimum is 4
        // pt when free and 16 pt otherwise. The maximum is the page width for floating objects and
        // the content width otherwise.
        val w = (d.w + xs * (d.cur - d.start)).coerceIn(if (d.free) 4f else 16f, maxW)
        // The aspect ratio is kept: h 50 with w going from 100 to 120 gives 60.
        if (!d.free) return w to d.h * w / d.w
        // Top handles invert vertical motion. Height is clamped between 4 pt and the page height.
        val ys = if (abs(d.sign) == 2) -1 else 1
        val h = (d.h + ys * (d.curY - d.startY)).coerceIn(4f, pgOfBlock(d.block).heightPt)
        return w to h
    }

    /** 그림·도형 크기 드래그를 끝내고 새 크기로 갈아끼운다. 떠 있는 개체는 고정된 변에 맞춰 자리도 옮긴다. */
    private fun finishImgDrag(d: ImgDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        // Ends as a click only when both axes moved under half a point.
        if (abs(d.cur - d.start) < 0.5f && abs(d.curY - d.startY) < 0.5f) {
            canvas.repaint()
            return
        }
        val (w, h) = imgSizeAfter(d)
        val ob = objBoxOf(d.block)
        // Left handles keep the right edge fixed: left 50, w 100 and new w 120 give nx 30. Top
        // handles keep the bottom edge fixed in the same way.
        val nx = if (d.sign < 0) d.left + d.w - w else d.left
        val ny = if (abs(d.sign) == 2) d.top + d.h - h else d.top
        // Other block kinds return before checkpoint, so no undo entry is made.
        val nb: Block = when (val b0 = o.block) {
            is Block.Image -> b0.copy(widthPt = w, heightPt = h)
            is Block.Shape -> b0.copy(widthPt = w, heightPt = h)
            else -> return
        }
        checkpoint()
        // chartData is copied explicitly onto the new object.
        doc.blocks[d.block] = EObject(nb, o.images).also { it.chartData = o.chartData }
            .inherit(doc.blocks[d.block])
        selObj = d.block
        // Only floating objects are repositioned. Layout is rebuilt before setPlaceTo so the call
        // sees the resized block.
        if (ob?.floating == true && (nx != d.left || ny != d.top)) {
            lay = layouter.layout(doc)
            setPlaceTo(d.block, nx, ny)
        }
        changed()
    }

    /** 드래그 중인 표 경계·그림 크기의 점선 미리보기. */
    private fun paintSizeGuide(g: Graphics2D, pageIndex: Int) {
        g.color = Moa.accent
        colDrag?.let { d ->
            if (d.page == pageIndex) {
                // Guide x is the left margin plus x0 plus the widths of the columns before the
                // edge: margin 70, x0 0, widths [100, 80] and edge 2 give 250.
                val w = colWidthsAfter(d)
                var x = pgOfBlock(d.block).marginLeft + d.x0
                for (k in 0 until d.edge) x += w[k]
                g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
                g.draw(Line2D.Float(x, d.top - 6f, x, d.bottom + 6f))
            }
        }
        imgDrag?.let { d ->
            if (d.page == pageIndex) {
                // Uses the same anchoring as finishImgDrag, so the preview matches the final box.
                val (w, h) = imgSizeAfter(d)
                g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(4f, 3f), 0f)
                g.draw(
                    Rectangle2D.Float(
                        if (d.sign < 0) d.left + d.w - w else d.left,
                        if (abs(d.sign) == 2) d.top + d.h - h else d.top, w, h
                    )
                )
            }
        }
    }

    // ── 머리말/꼬리말 ─────────────────────────────

    /** 쪽 위 위치가 머리말 구역이면 true, 꼬리말 구역이면 false, 그 밖이면 null. */
    private fun hfAt(pt: Point): Boolean? {
        // Returns early before pagePt, which needs at least one page.
        if (lay.pages.isEmpty()) return null
        val (pi, x, y) = pagePt(pt)
        val pg = pgAt(pi)
        if (x < pg.marginLeft || x > pg.widthPt - pg.marginRight) return null
        val o = pageOrigin(pi)
        // pt is in screen pixels, so the vertical page bounds are checked against the page origin
        // scaled by scale.
        if (pt.y < o.y || pt.y > o.y + pg.heightPt * scale) return null
        return when {
            // A 2 pt band next to each margin is excluded: with marginTop 72 the header zone is
            // only y < 70.
            y < pg.marginTop - 2f -> true
            y > pg.heightPt - pg.marginBottom + 2f -> false
            else -> null
        }
    }

    // ── 각주·미주(note) ─────────

    /** 위치 [pt]의 글자(또는 바로 앞 글자)에 달린 note 본문. 없으면 null. */
    private fun noteAt(pt: Point): String? {
        // Returns null over an object, so an object under the pointer hides notes.
        if (doc.notes.isEmpty() || objectAt(pt) != null) return null
        val p = hit(pt)
        val para = doc.blocks.getOrNull(p.block) as? EPara ?: return null
        // Also checks the previous character, so a position just after a noted character still
        // finds its note.
        for (i in listOf(p.offset, p.offset - 1)) {
            val n = para.fmts.getOrNull(i)?.note
            if (n != null) return n
        }
        return null
    }

    /** 카레트 앞의 특수하지 않은 글자 서식 — 없으면 문단의 첫 일반 서식, 그마저 없으면 문단 끝 서식(8pt 미만이면 10pt). */
    private fun afterNoteFmt(): CharFmt {
        val para = doc.blocks.getOrNull(caret.block) as? EPara ?: return CharFmt.DEFAULT
        for (i in caret.offset - 1 downTo 0) {
            val f = para.fmts.getOrNull(i)
            if (f != null && !f.special) return f
        }
        val f = para.fmts.firstOrNull { !it.special }
        // Size is raised only below 8 pt: 6 becomes 10, while 9 stays 9.
        return f ?: para.endFmt.plain.let { if (it.size < 8f) it.copy(size = 10f) else it }
    }

    // ── 블록 갈아끼우기(편집) ────────────────────────────────────

    /** 블록 목록 → 개행으로 잇는 편집용 문자열. */
    private fun blocksText(blocks: List<Block>): String =
        blocks.joinToString("\n") { b ->
            (b as? Block.Paragraph)?.inlines?.joinToString("") { inl ->
                when (inl) {
                    is Inline.Text -> inl.text
                    is Inline.Field -> if (inl.kind == FieldKind.TOTAL_PAGES) TOTAL_TOKEN else PAGE_TOKEN
                    else -> ""
                }
            } ?: ""
        }

    /** 편집 문자열 → 갈아끼울 블록들. 안 바뀌었으면 원본 유지(무손실 보존). */
    private fun textBlocks(text: String, old: List<Block>, base: CharStyle): List<Block> {
        // Unchanged text returns the original list, keeping every style and any non-paragraph
        // blocks.
        if (text == blocksText(old)) return old
        if (text.isBlank()) return emptyList()
        val oldParas = old.filterIsInstance<Block.Paragraph>()
        // The first text run's style is applied to every new run, so mixed character formatting is
        // flattened after an edit.
        val st = oldParas.flatMap { it.inlines }.filterIsInstance<Inline.Text>()
            .firstOrNull()?.style ?: base
        return text.split('\n').mapIndexed { i, line ->
            val ps = oldParas.getOrNull(i)?.style ?: oldParas.firstOrNull()?.style ?: ParaStyle.DEFAULT
            val inl = mutableListOf<Inline>()
            var rest = line
            while (rest.isNotEmpty()) {                 // 쪽 번호/총 쪽수 표지 → 필드 인라인
                // The earliest token wins: the text A, then PAGE_TOKEN, then B yields Text A, a
                // page-number Field and Text B.
                val a = rest.indexOf(PAGE_TOKEN); val b = rest.indexOf(TOTAL_TOKEN)
                val k = listOf(a, b).filter { it >= 0 }.minOrNull()
                if (k == null) { inl.add(Inline.Text(rest, st)); break }
                if (k > 0) inl.add(Inline.Text(rest.substring(0, k), st))
                val total = k == b
                inl.add(Inline.Field(if (total) FieldKind.TOTAL_PAGES else FieldKind.PAGE_NUMBER, st))
                rest = rest.substring(k + if (total) TOTAL_TOKEN.length else PAGE_TOKEN.length)
            }
            // An empty line still gets an empty Text run, so no paragraph is left without inlines.
            if (inl.isEmpty()) inl.add(Inline.Text("", st))
            Block.Paragraph(inl, ps)
        }
    }

/*
 * Provides the editor's commands for headers and footers, page-number fields, hiding headers or
 * footers on a page, and footnote or endnote insertion. Each command checks editable(), finds its
 * page in the layout lay, then calls commitComposition() and checkpoint() before changing doc, so
 * undo returns to the earlier state. It ends with painter.clearHf() and changed(). A new header or
 * footer is written either into a matching hfChanges entry on a block in the page's section, or
 * into that section's SecMeta, with doc.meta0 used when the page has no section.
 */
    /** 편집 입력용 여러 줄 대화상자. 확인 시 입력 텍스트, 취소 시 null. */
    private fun textDialog(title: String, initial: String, allowPageNo: Boolean): String? {
        // The area is 6 rows by 40 columns and wraps at word boundaries.
        val area = JTextArea(initial, 6, 40).apply { lineWrap = true; wrapStyleWord = true;font = Moa.ui(14f)  }
        val body = JPanel(BorderLayout(0, 8))
        body.add(JScrollPane(area), BorderLayout.CENTER)
        if (allowPageNo) {
            val row = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
            // replaceSelection puts the token at the caret and replaces any selected text. Focus
            // goes back to the area so typing can continue.
            row.add(MButton("쪽 번호 넣기", null, BtnStyle.SECONDARY, onClick = { area.replaceSelection(PAGE_TOKEN); area.requestFocusInWindow() }))
            row.add(MButton("전체 쪽 수 넣기", null, BtnStyle.SECONDARY, onClick = { area.replaceSelection(TOTAL_TOKEN); area.requestFocusInWindow() }))
            val hint = JLabel(tr("내용을 모두 지우면 없어져요"))
            hint.font = Moa.ui(12f); hint.foreground = Moa.inkFaint
            row.add(hint)
            body.add(row, BorderLayout.SOUTH)
        }
        // A result of 0 means the dialog was confirmed. Focus goes back to the canvas either way,
        // so keyboard editing resumes.
        val ok = MDialog.confirm(root, body, tr(title), area)
        canvas.requestFocusInWindow()
        return if (ok == 0) area.text else null
    }

    /**
     * This getter builds a new 9pt style on every access.
     */
    private val hfBase get() = CharStyle(9f, fontFamily = "함초롬바탕")

    /**
     * 머리말/꼬리말 편집. [header] true=머리말. [pageIndex] = 대표로 쓸 쪽.
     * 해당 쪽의 구역 첫 쪽/짝수/홀수 위치에 맞춘다. [preset]을 주면 대화상자 없이 그 블록들을 쓰고,
     * 이 쪽에 해당하는 머리말/꼬리말 바꿈(hfChanges)이 있으면 그 값을 덮어쓴다.
     */
    fun editHeaderFooter(header: Boolean, pageIndex: Int = currentPage - 1, preset: List<Block>? = null) {
        if (!editable()) return
        // An out-of-range index falls back to the first page. The method does nothing if the
        // layout has no pages.
        val page = lay.pages.getOrNull(pageIndex) ?: lay.pages.firstOrNull() ?: return
        val m = painter.metaOf(doc, page)
        val pageNo = page.index + 1
        // The first-page variant applies only when the page starts its section and that variant is
        // already set.
        val first = page.firstInSec && (if (header) m.headerFirst else m.footerFirst) != null
        val evenSplit = if (header) m.headerEven != null else m.footerEven != null
        // With an even variant set and no first-page case, page 4 edits the even variant. Page 3
        // edits the plain header or footer, and the title says odd page.
        val even = !first && evenSplit && pageNo % 2 == 0
        val old = if (header) m.headerFor(pageNo, page.firstInSec) else m.footerFor(pageNo, page.firstInSec)
        val title = (if (header) "머리말" else "꼬리말") +
            when { first -> " (구역 첫 쪽)"; evenSplit -> if (even) " (짝수 쪽)" else " (홀수 쪽)"; else -> "" }
        val newBlocks = preset ?: run {
            val text = textDialog(title, blocksText(old), true) ?: return
            textBlocks(text, old, hfBase)
        }
        // When the blocks are unchanged, the method returns early and records no undo checkpoint.
        if (newBlocks == old) return
        commitComposition(); checkpoint()

        val pageBlocks = (page.lines.map { it.block } + page.objs.map { it.block })
        // This is the highest block index on the page, or -1 for an empty page. The next line
        // clamps it to 0.
        val pageLast = pageBlocks.maxOrNull() ?: -1
        val secStart = doc.secStartOf(pageLast.coerceAtLeast(0)).coerceAtLeast(0)
        // 이 쪽의 마지막 블록부터 구역 시작까지 거꾸로, 이 종류에 맞는 hfChanges 항목이 있는 블록을 찾는다(있으면 그 값을 덮어씀)
        var carrier = -1; var carrierIdx = -1
        // A section's first-page variant is always written to its SecMeta and never to hfChanges.
        if (!first) {
            for (bi in pageLast downTo secStart) {
                val p = doc.blocks.getOrNull(bi) ?: continue
                val list = p.hfChanges ?: continue
                // apply 0 matches every page and apply 1 matches even pages. Any other value
                // matches odd pages: on page 5, apply 2 matches and apply 1 does not. Within a
                // block, the last matching entry wins.
                val i = list.indexOfLast { it.header == header && (it.apply == 0 || (it.apply == 1) == (pageNo % 2 == 0)) }
                if (i >= 0) { carrier = bi; carrierIdx = i; break }
            }
        }
        if (carrier >= 0) {
            // 찾은 머리말/꼬리말 바꿈 항목을 새 값으로 덮어쓴다.
            val p = doc.blocks[carrier]
            val list = p.hfChanges!!.toMutableList()
            val old = list[carrierIdx]
            list[carrierIdx] = SecMeta.Hf(old.header, newBlocks, old.apply)
            when (p) {
                is EPara -> p.hfChanges = list
                is EObject -> doc.blocks[carrier] = EObject(p.block, p.images).also { it.chartData = p.chartData; it.sec = p.sec; it.hide = p.hide; it.hfChanges = list }
            }
            painter.clearHf(); changed(); return
        }
        // 그 외엔 이 쪽 구역의 SecMeta(없으면 문서 기본 meta0)를 고쳐 기록한다
        val base = page.sec ?: doc.meta0
        // Branch order matters: a first-page edit takes precedence, and even is already false
        // whenever first is true.
        val patched = when {
            header && first -> base.copy(headerFirst = newBlocks)
            !header && first -> base.copy(footerFirst = newBlocks)
            header && even -> base.copy(headerEven = newBlocks)
            header -> base.copy(header = newBlocks)
            even -> base.copy(footerEven = newBlocks)
            else -> base.copy(footer = newBlocks)
        }
        val secOwner = page.sec
        if (secOwner != null) {
            // An identity check finds the block that owns this exact SecMeta instance. If no block
            // does, nothing is written.
            val i = doc.blocks.indexOfFirst { it.sec === secOwner }
            if (i >= 0) { val p = doc.blocks[i]; when (p) { is EPara -> p.sec = patched; is EObject -> doc.blocks[i] = EObject(p.block, p.images).also { it.chartData = p.chartData; it.sec = patched; it.hide = p.hide; it.hfChanges = p.hfChanges } } }
        } else doc.meta0 = patched
        painter.clearHf(); changed()
    }

    /** 이 쪽 머리말/꼬리말 비우기. */
    fun clearHeaderFooter(header: Boolean) = editHeaderFooter(header, preset = emptyList())

    /** 쪽 번호 필드를 머리말/꼬리말 요소로 넣는다. */
    fun pageNumbers(top: Boolean, align: Align, deco: Boolean = true) {
        val f = hfBase
        val items = ArrayList<Inline>()
        if (deco) items.add(Inline.Text("- ", f))
        items.add(Inline.Field(FieldKind.PAGE_NUMBER, f))
        if (deco) items.add(Inline.Text(" -", f))
        // With deco, the result is one paragraph reading "- page -", and it replaces the whole
        // header or footer.
        editHeaderFooter(top, preset = listOf(Block.Paragraph(items, ParaStyle(align = align))))
    }

    /** 현재 쪽에서 감추기. 이 쪽 첫 블록의 감추기 비트에서 [bits]를 [on]에 따라 켜거나 끈다. */
    fun hideOnCurrentPage(bits: Int, on: Boolean = true) {
        if (!editable()) return
        val page = lay.pages.getOrNull(currentPage - 1) ?: return
        // The first block of the page is the smallest block index among its lines and objects. The
        // method returns if the page has neither.
        val b = (page.lines.map { it.block } + page.objs.map { it.block }).minOrNull() ?: return
        commitComposition(); checkpoint()
        val p = doc.blocks[b]
        // or sets the given bits, and and with inv() clears only those bits.
        p.hide = if (on) p.hide or bits else p.hide and bits.inv()
        painter.clearHf(); changed()
    }

    /** 현재 쪽의 감추기 비트(메뉴 체크 표시용) */
    val currentPageHide: Int get() = lay.pages.getOrNull(currentPage - 1)?.hide ?: 0

    /** 캐럿 위치에 각주/미주를 넣는다. */
    fun insertNote(endnote: Boolean) {
        if (!editable()) return
        // Any open cell edit is ended before the dialog appears.
        if (cellEd != null) endCellEdit(true)
        val text = textDialog(if (endnote) "미주" else "각주", "", false) ?: return
        if (text.isBlank()) { onMessage?.invoke(if (endnote) "미주 내용이 비어 있어 넣지 않았어요" else "각주 내용이 비어 있어 넣지 않았어요"); return }
        commitComposition(); checkpoint()
        if (hasSel) deleteSelection()
        val idx = doc.notes.size + 1
        // Adding the largest numeric suffix keeps new ids above existing ones. For example, with
        // keys n1 and n2, idx is 3 and the id becomes n5.
        val id = "n${idx + (doc.notes.keys.mapNotNull { it.drop(1).toIntOrNull() }.maxOrNull() ?: 0)}"
        // The visible reference number is one more than the count of notes already used.
        val n = (doc.usedNotes().size + 1).toString()
        doc.notes = doc.notes + (id to textBlocks(text, emptyList(), CharStyle(sizePt = 9f, fontFamily = "함초롬바탕")))
        val p = doc.para(caret.block)
        p.insert(caret.offset, n, currentFmt().copy(size = 7f, note = id))
        // The caret moves past the inserted number, and setting anchor to it collapses the
        // selection.
        caret = Pos(caret.block, caret.offset + n.length); anchor = caret
        changed()
    }


/*
 * Handles table, page and footnote editing in the editor, and finds table cells on screen. Each
 * edit follows the same order: it first checks editable(), then ends any cell edit, then runs
 * commitComposition() and checkpoint(). Only then does it change doc.blocks, clear selObj and
 * cellSel, and finish with changed(). For hit-testing, tableGrid rebuilds a table's column edges
 * from tableGeom widths and its row edges from the horizontal lines drawn in the object's box.
 * cellRect and cellAt both work from that grid.
 */
    /** 커서가 놓인 줄에서 표를 위·아래 두 표로 나눈다(사이에 빈 문단). */
    fun tableSplitTable(): Boolean {
        if (!editable()) return true
        val (b, x) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        // The rows before at go to the top table. For example, with 5 rows and at = 2, the top
        // table gets rows 0–1 and the bottom table gets rows 2–4.
        val at = x.r0
        if (at > 0 && at < t.rows.size) {
            // 위쪽 줄의 병합 칸이 나눌 자리 아래로 걸치는지
            val crosses = t.rows.take(at).withIndex().any { (ri, r) ->
                r.cells.any { ri + it.rowSpan > at }
            }
            if (crosses) {
                MDialog.info(root, "표 나누기",
                    "합친 칸이 나눌 자리를 걸쳐 있어요. 먼저 칸 나누기로 풀어 주세요.")
                return true
            }
            if (cellEd != null) endCellEdit(true)
            commitComposition()
            checkpoint()
            val o = doc.blocks[b] as EObject
            val top = t.copy(rows = t.rows.take(at))
            // Only the first row of the bottom table loses its header flag.
            val bottom = t.copy(rows = t.rows.drop(at).mapIndexed { i, r ->
                if (i == 0) r.copy(isHeader = false) else r
            })
            // Only the top object takes inherit(o). The bottom one is built new with the same
            // images, and the empty paragraph sits between the two tables.
            doc.blocks[b] = EObject(top, o.images).inherit(o)
            doc.blocks.add(b + 1, EPara())
            doc.blocks.add(b + 2, EObject(bottom, o.images))
            selObj = null
            cellSel = null
            changed()
            return true
        }
        // Reached when the caret row is the first row or lies outside the table.
        MDialog.info(root, "표 나누기",
            "나눌 줄(둘째 줄부터)의 칸을 누르고 다시 해 주세요.")
        return true
    }

    /** 바로 아래(빈 문단 하나는 건너뜀) 칸 수가 같은 표를 이 표에 붙인다. */
    fun tableJoinTable(): Boolean {
        if (!editable()) return true
        val (b, _) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        var n = b + 1
        // Skips at most one empty paragraph. For example, with b = 3 and an empty paragraph at 4,
        // the table at 5 is checked.
        if ((doc.blocks.getOrNull(n) as? EPara)?.length == 0) n++
        val u = tableOf(n)
        if (u != null && TableTools.colCount(u) == TableTools.colCount(t)) {
            if (cellEd != null) endCellEdit(true)
            commitComposition()
            checkpoint()
            val o = doc.blocks[b] as EObject
            // Rows taken from the lower table lose their header flag so they join as body rows.
            doc.blocks[b] = EObject(t.copy(rows = t.rows + u.rows.map { it.copy(isHeader = false) }), o.images)
                .inherit(o)
            // Removes blocks from the highest index down so earlier indices stay valid, and this
            // also deletes the skipped empty paragraph.
            for (k in n downTo b + 1) doc.blocks.removeAt(k)
            selObj = null
            cellSel = null
            // Removing blocks can leave the caret past the end, so it is moved to the start of the
            // last block.
            if (caret.block >= doc.blocks.size) caret = Pos(doc.blocks.size - 1, 0)
            anchor = caret
            changed()
            return true
        }
        MDialog.info(root, "표 붙이기",
            "바로 아래에 칸 수가 같은 표가 있어야 붙일 수 있어요.")
        return true
    }

    fun setTabs(tabs: List<TabStop>) {
        applyPara { it.copy(tabs = tabs) }
    }

    fun setPageBorder(b: Border?) {
        if (!editable()) return
        commitComposition()
        // setPage is called only when the border actually changes.
        if (curPageSetup.border != b) setPage(curPageSetup.copy(border = b))
    }

    /** 쪽 배경 그림. 바이트 해시로 이미지 id 를 만들어 문서 이미지 캐시에 넣는다. null = 배경 없음. */
    fun setPageBackground(bytes: ByteArray?) {
        if (!editable()) return
        commitComposition()
        // The same bytes always give the same hash-based id, so setting the same picture again
        // reuses the same cache key.
        val id = bytes?.let { "moa-bg-" + Integer.toHexString(it.contentHashCode()) }
        if (bytes != null) {
            // Reuses an existing CachedImages; otherwise it wraps the current images once.
            val cached = doc.images as? CachedImages
            if (cached != null) cached.put(id!!, bytes)
            else doc.images = CachedImages(doc.images).also { it.put(id!!, bytes) }
        }
        // When bytes is null, id is null, which clears the background.
        val pg = curPageSetup.copy(background = id)
        setPage(pg)
    }

    private fun editNote(id: String) {
        if (!editable()) return
        val old = doc.notes[id] ?: emptyList()
        val shown = blocksText(old)
        val t = textDialog("각주", shown.trimStart(), false) ?: return
        // An unchanged note returns early, before any checkpoint.
        if (t == shown.trimStart()) return
        commitComposition()
        checkpoint()
        // An empty result is replaced by one empty paragraph, so a note always keeps at least one
        // block.
        val nb = textBlocks(" " + t.trimStart(), old, hfBase).ifEmpty {
            listOf(Block.Paragraph(listOf(Inline.Text("", hfBase))))
        }
        doc.notes = doc.notes + (id to nb)
        changed()
    }

    val inTable: Boolean
        get() = cellEd != null || cellSel != null || selObj?.let { tableOf(it) } != null

    private fun tableOf(b: Int): Block.Table? =
        (doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Table

    /** 표의 열 경계 x(개체 기준)와 그려진 가로선에서 모은 행 경계 y. 행 수와 안 맞으면 null. */
    private fun tableGrid(b: Int): Pair<FloatArray, FloatArray>? {
        val t = tableOf(b) ?: return null
        val ob = objBoxOf(b) ?: return null
        val (x0, w) = tableGeom(b) ?: return null
        val xs = FloatArray(w.size + 1).also {
            it[0] = x0
            for (i in w.indices) it[i + 1] = it[i] + w[i]
        }
        // Lines shorter than the narrowest column (allowing a 0.6 tolerance) are not row edges.
        val minW = (w.minOrNull() ?: 0f) - 0.6f
        fun onEdge(xs: FloatArray, x: Float) = xs.any { abs(it - x) < 0.6f }
        val ys = ArrayList<Float>()
        for (op in ob.ops) {
            // A line counts only if it is horizontal (y equals y2) and both of its ends fall
            // within 0.6 of a column edge.
            if (op is DrawOp.Line && abs(op.y - op.y2) < 0.01f && abs(op.x2 - op.x1) >= minW &&
                onEdge(xs, min(op.x1, op.x2)) && onEdge(xs, max(op.x1, op.x2))) {
                // Lines within 0.6 of an edge already found are treated as the same edge.
                if (ys.none { abs(it - op.y) < 0.6f }) ys.add(op.y)
            }
        }
        ys.sort()
        // A table with 3 rows must give exactly 4 row edges; any other count returns null.
        if (ys.size != t.rows.size + 1) return null
        return xs to ys.toFloatArray()
    }

    private fun cellRect(ref: CellRef): Rectangle2D.Float? {
        val t = tableOf(ref.block) ?: return null
        val (xs, ys) = tableGrid(ref.block) ?: return null
        val ob = objBoxOf(ref.block) ?: return null
        val c = t.rows.getOrNull(ref.row)?.cells?.getOrNull(ref.idx) ?: return null
        // Clamping keeps the span at least one column wide and inside the grid, even if col or
        // colSpan overrun it.
        val c0 = c.col.coerceIn(0, xs.size - 2)
        val c1 = (c.col + c.colSpan).coerceIn(c0 + 1, xs.size - 1)
        val r1 = (ref.row + c.rowSpan).coerceAtMost(ys.size - 1)
        return Rectangle2D.Float(ob.x + xs[c0], ob.top + ys[ref.row], xs[c1] - xs[c0], ys[r1] - ys[ref.row])
    }

    /** 화면 점 아래의 표 칸. 테두리 근처(3px)는 칸이 아니다. any=false 면 글자만 든 칸만. */
    private fun cellAt(pt: Point, any: Boolean = false): CellRef? {
        val b = objectAt(pt) ?: return null
        val t = tableOf(b) ?: return null
        val (xs, ys) = tableGrid(b) ?: return null
        val ob = objBoxOf(b) ?: return null
        val (pi, px, py) = pagePt(pt)
        if (pi != ob.page) return null
        val x = px - ob.x
        val y = py - ob.top
        // The 3-pixel screen margin is converted to page units; at scale 2 it becomes 1.5.
        val tol = 3f / scale
        if (x < xs.first() + tol || x > xs.last() - tol || y < ys.first() + tol || y > ys.last() - tol) return null
        // The column chosen is the first one whose right edge lies past x.
        val col = (0 until xs.size - 1).firstOrNull { x < xs[it + 1] } ?: return null
        val row = (0 until ys.size - 1).firstOrNull { y < ys[it + 1] } ?: return null
        val (r, i) = TableOps.at(t, row, col) ?: return null
        // When any is false, cells that are not textOnly are rejected.
        return if (!any && !TableTools.textOnly(t.rows[r].cells[i])) null else CellRef(b, r, i)
    }

    /** 표 개체 위이되 어느 칸에도 안 닿는 점(테두리) → 표 블록 인덱스. */
    private fun tableBorderAt(pt: Point): Int? {
        val b = objectAt(pt) ?: return null
        if (tableOf(b) == null) return null
        // A point within the margin of a grid line lands on the table object but finds no cell.
        return if (cellAt(pt, true) == null) b else null
    }

    /** 0 = 기본색. 알파가 0 이면 불투명으로 본다. */
    private fun argb(c: Int, def: Color): Color =
        if (c == 0) def else Color(if (c ushr 24 == 0) c or 0xff000000.toInt() else c, true)

/*
 * Turns a table cell's paragraphs into a styled Swing document for in-place editing, reads that
 * document back into model blocks, and places the editor over the cell on the page. Each run
 * carries its CharStyle under MOA_ST and each paragraph its ParaStyle under MOA_PS, so readCell
 * gets back the model objects rather than rebuilding them from Swing attributes. readCell expects
 * a document shaped by loadCell, and placeCellEd works from the current scale and the cell's
 * position on the page, so it has to run again after either one changes.
 */
    /**
     * The font size is scaled and clamped to at least 1, e.g. 10pt at scale 0.04 gives round(0.4)
     * = 0, which becomes 1. A zero background adds no background attribute.
     */
    private fun attrsFor(st: CharStyle): SimpleAttributeSet = SimpleAttributeSet().apply {
        StyleConstants.setFontSize(this, max(1, (st.sizePt * scale).roundToInt()))
        StyleConstants.setBold(this, st.bold)
        StyleConstants.setItalic(this, st.italic)
        StyleConstants.setUnderline(this, st.underline)
        StyleConstants.setStrikeThrough(this, st.strike)
        StyleConstants.setForeground(this, argb(st.color, Color.BLACK))
        if (st.background != 0) {
            StyleConstants.setBackground(this, argb(st.background, Color.YELLOW))
        }
        addAttribute(MOA_ST, st)
    }

    /**
     * DISTRIBUTE has no Swing equivalent and shows as justified, but the stored ParaStyle keeps
     * the original value for readCell.
     */
    private fun paraAttrs(ps: ParaStyle): SimpleAttributeSet = SimpleAttributeSet().apply {
        StyleConstants.setAlignment(this, when (ps.align) {
            Align.CENTER -> StyleConstants.ALIGN_CENTER
            Align.RIGHT -> StyleConstants.ALIGN_RIGHT
            Align.JUSTIFY, Align.DISTRIBUTE -> StyleConstants.ALIGN_JUSTIFIED
            else -> StyleConstants.ALIGN_LEFT
        })
        addAttribute(MOA_PS, ps)
    }

    private fun loadCell(pane: JTextPane, c: TableCell) {
        val d = pane.styledDocument
        val base = TableTools.styleOf(c)
        // Non-paragraph blocks are dropped, and an empty cell gets one empty paragraph so that
        // paras.first() below always succeeds.
        val paras = c.blocks.filterIsInstance<Block.Paragraph>().ifEmpty { listOf(Block.Paragraph(emptyList())) }
        paras.forEachIndexed { pi, p ->
            val start = d.length
            // Starting from the first text run's style means a leading tab or line break takes
            // that style instead of the cell base.
            var last = p.inlines.filterIsInstance<Inline.Text>().firstOrNull()?.style ?: base
            for (inl in p.inlines) {
                when (inl) {
                    is Inline.Text -> {
                        last = inl.style
                        if (inl.text.isNotEmpty()) {
                            d.insertString(d.length, inl.text, attrsFor(inl.style))
                        }
                    }
                    is Inline.Tab -> d.insertString(d.length, "\t", attrsFor(last))
                    is LineBreak -> d.insertString(d.length, "\n", attrsFor(last).apply { addAttribute(MOA_BR, true) })
                }
            }
            // The last paragraph gets no newline; its implicit end mark takes the last style instead.
            if (pi < paras.size - 1) {
                d.insertString(d.length, "\n", attrsFor(last))
            } else {
                d.setCharacterAttributes(d.length, 1, attrsFor(last), true)
            }
            // max(1, ...) still gives an empty paragraph its attributes, and passing false merges
            // them instead of replacing the existing ones.
            d.setParagraphAttributes(start, max(1, d.length - start), paraAttrs(p.style), false)
        }
        pane.caretPosition = 0
        // Resetting the input attributes makes typing at offset 0 use the first run's style rather
        // than whatever was last applied.
        pane.inputAttributes.apply {
            removeAttributes(copyAttributes())
            addAttributes(attrsFor(paras.first().inlines.filterIsInstance<Inline.Text>().firstOrNull()?.style ?: base))
        }
    }

    private fun readCell(pane: JTextPane, c: TableCell): List<Block> {
        val d = pane.styledDocument
        val base = TableTools.styleOf(c)
        val root = d.defaultRootElement
        val out = ArrayList<Block>()
        var runs = ArrayList<Inline>()
        for (i in 0 until root.elementCount) {
            val pe = root.getElement(i)
            val ps = pe.attributes.getAttribute(MOA_PS) as? ParaStyle ?: ParaStyle.DEFAULT
            var endSt = base
            for (j in 0 until pe.elementCount) {
                val ce = pe.getElement(j)
                val st = ce.attributes.getAttribute(MOA_ST) as? CharStyle ?: base
                endSt = st
                // The last element ends one past the document length because of the implicit end
                // mark, so its end is clamped before getText.
                val e = min(ce.endOffset, d.length)
                if (e > ce.startOffset) {
                    val text = d.getText(ce.startOffset, e - ce.startOffset).replace("\n", "")
                    // Tabs become Tab inlines between pieces, e.g. "a\tb" gives Text("a"), Tab,
                    // Text("b"), while "\t" alone splits into two empty strings and yields only a
                    // Tab.
                    text.split('\t').forEachIndexed { k, s ->
                        if (k > 0) runs += Inline.Tab
                        if (s.isNotEmpty()) {
                            // Merge with the previous run when the style is the same.
                            val prev = runs.lastOrNull()
                            // Adjacent elements with an equal CharStyle join into one run, e.g.
                            // "ab" then "c" in the same style become Text("abc").
                            if (prev is Inline.Text && prev.style == st) {
                                runs[runs.size - 1] = prev.copy(text = prev.text + s)
                                return@forEachIndexed
                            }
                            runs += Inline.Text(s, st)
                        }
                    }
                }
            }
            // A "\n" written for a line break ends the element but not the paragraph, which goes on
            // in the next element.
            if (d.getCharacterElement(pe.endOffset - 1).attributes.getAttribute(MOA_BR) == true) { runs += LineBreak; continue }
            // Keep an empty text run so the paragraph still records its character style.
            if (runs.none { it is Inline.Text }) runs.add(0, Inline.Text("", endSt))
            out += Block.Paragraph(runs, ps)
            runs = ArrayList()
        }
        return out
    }

    /**
     * Gives null when the block is not a table or the row or cell index is out of range.
     */
    private fun cellOf(ref: CellRef): TableCell? =
        tableOf(ref.block)?.rows?.getOrNull(ref.row)?.cells?.getOrNull(ref.idx)

    private fun placeCellEd() {
        val ed = cellEd ?: return
        // If the cell no longer has a rectangle, the edit is ended through endCellEdit(false)
        // instead of leaving the editor floating.
        val r = cellRect(ed.ref) ?: run {
            endCellEdit(false)
            return
        }
        val ob = objBoxOf(ed.ref.block) ?: return
        val o = pageOrigin(ob.page)
        val c = cellOf(ed.ref) ?: return
        // Padding is at least 2 pixels, and the 1-pixel accent line uses part of it, so the empty
        // inset is pad - 1 and the text stays pad pixels from the edge.
        val pad = (c.paddingPt * scale).roundToInt().coerceAtLeast(2)
        ed.area.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Moa.accent, 1),
            EmptyBorder(pad - 1, pad - 1, pad - 1, pad - 1),
        )
        val x = o.x + (r.x * scale).roundToInt()
        val y = o.y + (r.y * scale).roundToInt()
        val w = (r.width * scale).roundToInt().coerceAtLeast(20)
        // Lay out at the final width first so the preferred height reflects wrapped text.
        ed.area.setSize(w, 10000)
        val need = ed.area.preferredSize.height
        // The editor is never shorter than the scaled cell and grows when wrapped text needs more
        // height.
        val h = max((r.height * scale).roundToInt(), need)
        ed.area.setBounds(x, y, w, h)
        ed.area.background = if (c.background != 0) {
            // A fully transparent cell color falls back to white so that the page content does not
            // show through the editor.
            Color(c.background, true).let { if (it.alpha == 0) Color.WHITE else it }
        } else {
            Color.WHITE
        }
        ed.area.revalidate()
        ed.area.repaint()
    }

/*
 * Implements in-place editing of table cells for an editor view that lays out a document of blocks
 * and draws it on a canvas. startCellEdit places a styled JTextPane over one cell and wires up its
 * keys, mouse and paste handling. The cell's text is written back into the document by
 * pushCellText, which also runs the layout again, and endCellEdit removes the pane. The undo stack
 * and the pane's edits are kept in step through checkpoint and CellEd.pushed. Character formatting
 * reads and writes a CharStyle that is stored in the pane's attributes under the MOA_ST key.
 */
    private fun startCellEdit(
        ref: CellRef,
        click: Point? = null,
        atEnd: Boolean = false,
        caretAt: Int? = null,
        snap: Boolean = true,
    ) {
        // Any open cell is committed first, so only one pane ever sits on the canvas; a cell with
        // more than plain text opens the whole-table editor instead.
        if (!editable()) return
        endCellEdit(true)
        cellSel = null
        val t = tableOf(ref.block) ?: return
        val c = t.rows.getOrNull(ref.row)?.cells?.getOrNull(ref.idx) ?: return
        if (!TableTools.textOnly(c)) { editTable(ref.block); return }
        commitComposition()
        selObj = null
        val a = JTextPane(DefaultStyledDocument(CellStyles()))
        a.isOpaque = true
        a.caretColor = Moa.ink
        a.focusTraversalKeysEnabled = false
        a.margin = Insets(0, 0, 0, 0)
        loadCell(a, c)
        val ed = CellEd(ref, a, c.blocks)
        a.getDocument().addUndoableEditListener(ed.um)
        cellEd = ed
        // pushed records whether this session took a checkpoint; with snap false it is cleared, so
        // endCellEdit never pops an undo entry this session did not add.
        if (snap) checkpoint() else ed.pushed = false
        a.getDocument().addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { cellTimer.restart() }
            override fun removeUpdate(e: DocumentEvent) { cellTimer.restart() }
            override fun changedUpdate(e: DocumentEvent) {}
        })
        a.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) = cellKey(e)
        })
        val plainPaste = a.actionMap.get(DefaultEditorKit.pasteAction)
        // Clipboard text that isGridText accepts is spread over the cells starting at this one,
        // and any other text goes through the pane's normal paste.
        a.actionMap.put(DefaultEditorKit.pasteAction, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                val t2 = Clip.text()
                if (t2 != null && isGridText(t2)) pasteGrid(ed.ref, t2)
                else if (plainPaste != null) plainPaste.actionPerformed(e) else a.paste()
            }
        })
        a.addCaretListener { if (cellEd === ed) bar.sync() }
        a.addMouseMotionListener(object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                // Pane-local mouse points are shifted by the pane's position to give canvas
                // coordinates for the cell hit tests.
                dragCellsTo(ed.ref, Point(a.x + e.x, a.y + e.y))
            }
        })
        a.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (SwingUtilities.isRightMouseButton(e)) { cellMenu(Point(a.x + e.x, a.y + e.y)); return }
                if (e.isShiftDown && e.clickCount == 1) {
                    e.consume(); extendCellsTo(ed.ref, Point(a.x + e.x, a.y + e.y)); return
                }
            }
            override fun mouseReleased(e: MouseEvent) { cellPress = null }
        })
        canvas.add(a)
        placeCellEd()
        a.requestFocusInWindow()
        // Caret placement priority: an explicit offset, then the clicked point mapped into the
        // pane, then the start or end. Each result is clamped to the text length.
        when {
            caretAt != null -> a.caretPosition = caretAt.coerceIn(0, a.document.length)
            click != null -> {
                val p = SwingUtilities.convertPoint(canvas, click, a)
                a.caretPosition = a.viewToModel2D(Point2D.Float(p.x.toFloat(), p.y.toFloat())).coerceIn(0, a.document.length)
            }
            else -> a.caretPosition = if (atEnd) a.document.length else 0
        }
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    private fun restartCellEdit() {
        val ed = cellEd ?: return
        val caret = ed.area.caretPosition
        val ref = ed.ref
        endCellEdit(true)
        // Rebuilds the pane for the same cell with the caret kept at the same offset, and takes a
        // fresh checkpoint.
        startCellEdit(ref, caretAt = caret, snap = true)
    }

    private fun pushCellText() {
        val ed = cellEd ?: return
        val t = tableOf(ed.ref.block) ?: return
        val c = t.rows.getOrNull(ed.ref.row)?.cells?.getOrNull(ed.ref.idx) ?: return
        val now = readCell(ed.area, c)
        // Nothing changes when the pane's content equals the stored blocks, so dirty stays unset
        // and no layout is run.
        if (c.blocks == now) return
        val o = doc.blocks[ed.ref.block] as EObject
        // The table block is replaced by a new EObject that keeps its images and inherits from the
        // old block.
        doc.blocks[ed.ref.block] = EObject(
            TableTools.setCellBlocks(t, ed.ref.row, ed.ref.idx, now), o.images,
        ).inherit(doc.blocks[ed.ref.block])
        lay = layouter.layout(doc)
        canvas.revalidate(); canvas.repaint()
        if (!dirty) { dirty = true; onDirty?.invoke() }
        // Layout may have moved or resized the cell, so the pane is placed again.
        placeCellEd()
    }

    private fun endCellEdit(keep: Boolean) {
        val ed = cellEd ?: return
        // Stopped before the final push so a pending tick cannot act on a pane that is being
        // removed.
        cellTimer.stop()
        if (keep) pushCellText()
        cellEd = null
        canvas.remove(ed.area)
        val c = cellOf(ed.ref)
        // When the cell no longer exists, only a repaint is done and the undo stack is left
        // untouched.
        if (c == null) { canvas.repaint(); return }
        // An edit that left the cell unchanged drops the checkpoint taken when it started
        if (c.blocks == ed.startBlocks && ed.pushed) undo.removeLastOrNull()
        lay = layouter.layout(doc)
        canvas.revalidate(); canvas.repaint()
        onStatus?.invoke()
    }

    /**
     * Lists a table's cells row by row, left to right by col; idx is the cell's position in the
     * unsorted row list. Cells with col 2, 0 give idx 1, then idx 0.
     */
    private fun cellOrder(b: Int): List<CellRef> {
        val t = tableOf(b) ?: return emptyList()
        return t.rows.flatMapIndexed { r, row ->
            row.cells
                .sortedBy { it.col }
                .map { c -> CellRef(b, r, row.cells.indexOf(c)) }
        }
    }

    private fun cellKey(e: KeyEvent) {
        val ed = cellEd ?: return
        val a = ed.area
        val ctrl = e.isControlDown || e.isMetaDown
        when {
            e.keyCode == KeyEvent.VK_TAB -> {
                e.consume()
                cellKeyGo(ed, e, if (e.isShiftDown) -1 else 1, atEnd = false)
            }
            e.keyCode == KeyEvent.VK_ESCAPE -> {
                e.consume()
                val b = ed.ref.block
                // Escape leaves the cell but keeps the whole table block selected, with focus back
                // on the canvas.
                selObj = b
                endCellEdit(keep = true)
                selObj = b
                canvas.requestFocusInWindow(); canvas.repaint(); onStatus?.invoke()
            }
            e.keyCode == KeyEvent.VK_F5 -> {
                e.consume()
                selectCell(ed.ref)
            }
            ctrl && e.keyCode == KeyEvent.VK_Z -> { e.consume(); if (e.isShiftDown) redo() else undo() }
            ctrl && e.keyCode == KeyEvent.VK_Y -> { e.consume(); redo() }
            ctrl && e.keyCode == KeyEvent.VK_S -> { e.consume(); pushCellText(); onSave?.invoke() }
            ctrl && e.keyCode == KeyEvent.VK_B -> { e.consume(); toggleBold() }
            ctrl && e.keyCode == KeyEvent.VK_I -> { e.consume(); toggleItalic() }
            ctrl && e.keyCode == KeyEvent.VK_U -> { e.consume(); toggleUnderline() }
            ctrl && e.keyCode == KeyEvent.VK_L -> { e.consume(); setAlign(Align.LEFT) }
            ctrl && e.keyCode == KeyEvent.VK_E -> { e.consume(); setAlign(Align.CENTER) }
            ctrl && e.keyCode == KeyEvent.VK_R -> { e.consume(); setAlign(Align.RIGHT) }
            ctrl && e.keyCode == KeyEvent.VK_J -> { e.consume(); setAlign(Align.JUSTIFY) }
            ctrl && e.keyCode == KeyEvent.VK_CLOSE_BRACKET -> { e.consume(); growSize(1) }
            ctrl && e.keyCode == KeyEvent.VK_OPEN_BRACKET -> { e.consume(); growSize(-1) }
            // Arrow keys leave the cell only at its edges; Left and Right do so only with no
            // selection.
            !e.isShiftDown && !ctrl -> when {
                e.keyCode == KeyEvent.VK_UP && cellKeyLineOf(a, a.caretPosition) == 0 ->
                    cellKeyVertical(ed, e, -1)
                e.keyCode == KeyEvent.VK_DOWN && (
                    cellKeyLineOf(a, a.caretPosition) == 2 ||
                        cellKeyLineOf(a, a.caretPosition) == 0 &&
                        cellKeyLineOf(a, a.document.length) == 0
                    ) -> cellKeyVertical(ed, e, 1)
                // Moving left from offset 0 enters the previous cell with the caret at its end.
                e.keyCode == KeyEvent.VK_LEFT && a.caretPosition == 0 &&
                    a.selectionStart == a.selectionEnd -> cellKeyGo(ed, e, -1, atEnd = true)
                e.keyCode == KeyEvent.VK_RIGHT && a.caretPosition == a.document.length &&
                    a.selectionStart == a.selectionEnd -> cellKeyGo(ed, e, 1, atEnd = false)
            }
        }
    }

    /**
     * The cell's own style comes first; outside a cell, or when the cell has none, a 10pt default
     * is used.
     */
    private fun cellBase(): CharStyle =
        cellEd?.let { cellOf(it.ref)?.let(TableTools::styleOf) } ?: CharStyle(
            sizePt = 10f, fontFamily = "함초롬바탕",
        )

    private fun cellStyleNow(): CharStyle? {
        val ed = cellEd ?: return null
        val p = ed.area
        // With no selection, pending input attributes win, since they hold formatting chosen
        // before anything was typed.
        if (p.selectionStart == p.selectionEnd) {
            (p.inputAttributes.getAttribute(MOA_ST) as? CharStyle)?.let { return it }
        }
        // Otherwise the style is read from the first selected character, or from the one before
        // the caret. With the caret at 0, max keeps the offset at 0.
        val pos = if (p.selectionStart != p.selectionEnd) p.selectionStart
            else max(0, p.caretPosition - 1)
        val a = p.styledDocument.getCharacterElement(pos).attributes
        return (a.getAttribute(MOA_ST) as? CharStyle) ?: cellBase()
    }

    private fun cellRuns(): List<Triple<Int, Int, CharStyle>> {
        val ed = cellEd ?: return emptyList()
        val p = ed.area
        val d = p.styledDocument
        val s = p.selectionStart
        val e = p.selectionEnd
        val out = ArrayList<Triple<Int, Int, CharStyle>>()
        var i = s
        // Splits the selection at character-element boundaries. For selection 3..10 with an
        // element ending at 6, this gives (3,3,…) and then (6,…). coerceAtLeast makes sure each
        // step advances.
        while (i < e) {
            val el = d.getCharacterElement(i)
            val b = min(e, el.endOffset).coerceAtLeast(i + 1)
            out.add(Triple(i, b - i, (el.attributes.getAttribute(MOA_ST) as? CharStyle) ?: cellBase()))
            i = b
        }
        return out
    }

    private fun cellApplyChar(change: (CharFmt) -> CharFmt) {
        val ed = cellEd ?: return
        val p = ed.area
        val d = p.styledDocument
        if (p.selectionStart == p.selectionEnd) {
            val base = cellStyleNow() ?: cellBase()
            val ns = TableOps.applyFmt(base, change)
            // An empty pane has no character to carry the style, so it is set on offset 0 as well
            // as in the input attributes.
            if (d.length == 0) d.setCharacterAttributes(0, 1, attrsFor(ns), true)
            val ia = p.inputAttributes
            // The input attributes are cleared before the new style is added, so text typed next
            // gets only the new style.
            ia.removeAttributes(ia.copyAttributes())
            ia.addAttributes(attrsFor(ns))
        } else {
            // Each run keeps its own style and has only the requested change applied, so mixed
            // formatting in a selection survives.
            for ((a, n, st) in cellRuns())
                d.setCharacterAttributes(a, n, attrsFor(TableOps.applyFmt(st, change)), true)
        }
        pushCellText()
        bar.sync()
        // Toolbar actions can take focus away, so focus goes back to the pane later, but only if
        // the same session is still open.
        SwingUtilities.invokeLater { if (cellEd === ed) p.requestFocusInWindow() }
    }

    /**
     * Gives the cell editor's text the same font as the painted page when its attributes hold a
     * CharStyle under MOA_ST. For example, 10 pt at scale 1.5 becomes 15. Without one, it falls
     * back to StyleContext's default font.
     */
    private inner class CellStyles : StyleContext() {
        override fun getFont(attr: AttributeSet): Font {
            val st = attr.getAttribute(MOA_ST) as? CharStyle
                ?: return super.getFont(attr)
            // The layouter's font is scaled to the view, so 10pt at a scale of 1.5 gives a
            // 15-point font.
            return layouter.font(EDoc.charFmt(st)).deriveFont(st.sizePt * scale)
        }
    }

/*
 * Handles table-cell interaction in the editor: selecting rectangular cell ranges by press, drag
 * or extend, pasting tabbed or multi-line text as a grid, applying paragraph formats inside the
 * inline cell editor, and painting the selection highlight and dashed guides. Shared state is
 * cellSel (anchor ar/ac and end br/bc in grid coordinates), cellEd (the open inline editor) and
 * cellPress. Selection changes first end any open cell edit, then repaint, sync the format bar and
 * fire onStatus. Readers go through selRange, so corners stored before a table edit are re-fitted
 * to the current table.
 */
    /** True when every run of the cell editor's selection (or the caret style) passes the test. */
    private fun cellAllSel(test: (CharFmt) -> Boolean): Boolean {
        val ed = cellEd ?: return false
        // An empty selection is judged by one style, because all() over an empty run list would
        // always return true.
        if (ed.area.selectionStart == ed.area.selectionEnd) {
            return test(EDoc.charFmt(cellStyleNow() ?: cellBase()))
        }
        return cellRuns().all { test(EDoc.charFmt(it.third)) }
    }

    /** Applies a paragraph format change; the old line spacing is kept when the spacing fields are untouched. */
    private fun paraStyleOf(ps: ParaStyle, change: (ParaFmt) -> ParaFmt): ParaStyle {
        val old = EDoc.paraFmt(ps)
        val f = change(old)
        // Example: changing only the alignment leaves all three spacing fields equal, so
        // ps.lineSpacing is kept as is rather than rebuilt from f.
        val spacing = if (f.lineSpacing == old.lineSpacing && f.lineKind == old.lineKind && f.linePt == old.linePt)
            ps.lineSpacing else f.toParaStyle().lineSpacing
        return ps.copy(
            align = f.align, indentLeft = f.indentLeft, indentRight = f.indentRight, firstLine = f.firstLine,
            spaceBefore = f.spaceBefore, spaceAfter = f.spaceAfter, lineSpacing = spacing,
            tabStops = f.tabs, borderColor = f.border, background = f.shade, widowControl = f.widow
        )
    }

    private fun cellApplyPara(change: (ParaFmt) -> ParaFmt) {
        val ed = cellEd ?: return
        val p = ed.area
        val d = p.styledDocument
        val root = d.defaultRootElement
        // These are the paragraph indices spanning the selection; with a bare caret a equals b, so
        // exactly one paragraph changes.
        val a = root.getElementIndex(p.selectionStart)
        val b = root.getElementIndex(p.selectionEnd)
        for (i in a..b) {
            val pe = root.getElement(i)
            val ps = pe.attributes.getAttribute(MOA_PS) as? ParaStyle ?: ParaStyle.DEFAULT
            // max(1, …) gives even an empty element a range of at least one character; replace =
            // false merges the new attributes with the existing ones.
            d.setParagraphAttributes(pe.startOffset, max(1, pe.endOffset - pe.startOffset), paraAttrs(paraStyleOf(ps, change)), false)
        }
        pushCellText()
        bar.sync()
        // Focus comes back later on the event queue, and only if the same editor is still open by
        // then.
        SwingUtilities.invokeLater {
            if (cellEd === ed) p.requestFocusInWindow()
        }
    }

    private fun cellAlignNow(): Align? {
        // While editing, the alignment comes from the caret's paragraph; otherwise from the first
        // paragraph of the selection's top-left cell, or LEFT if it has none.
        cellEd?.let { ed ->
            val d = ed.area.styledDocument
            return (d.getParagraphElement(ed.area.caretPosition).attributes.getAttribute(MOA_PS) as? ParaStyle)?.align
                ?: Align.LEFT
        }
        val (b, x) = selRange() ?: return null
        val t = tableOf(b) ?: return null
        val (r, i) = TableOps.at(t, x.r0, x.c0) ?: return null
        return t.rows[r].cells[i].blocks.filterIsInstance<Block.Paragraph>().firstOrNull()?.style?.align ?: Align.LEFT
    }

    /** Text with tabs or several lines is pasted as a grid. */
    private fun isGridText(t: String): Boolean =
        t.contains('\t') || t.trimEnd('\n', '\r').contains('\n')

    private fun pasteGrid(ref: CellRef, text: String) {
        val (r0, c0) = gridOf(ref) ?: return
        // Example: "a\tb\r\nc\n" becomes [[a, b], [c]]; trailing newlines are trimmed so no empty
        // last row is pasted.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n').split('\n').map { it.split('\t') }
        // Any open edit is ended before the table is read, so the paste works on the table as it
        // stands after that edit.
        if (cellEd != null) endCellEdit(true)
        val b = ref.block
        var t = tableOf(b) ?: return
        // One checkpoint covers the whole paste, taken before any row is added.
        checkpoint()
        // Rows are appended until the paste fits: starting at row 3 with 4 lines needs 7 rows.
        while (t.rows.size < r0 + lines.size) t = TableTools.addRowBelow(t)
        val nCols = TableTools.colCount(t)
        val c1 = min(nCols - 1, c0 + (lines.maxOfOrNull { it.size } ?: 1) - 1)
        val x = TableOps.R(r0, c0, r0 + lines.size - 1, c1)
        val o = doc.blocks[b] as EObject
        // The lambda gets offsets dr and dc relative to x; cells without a matching field keep
        // their content.
        val nt = TableOps.mapCells(t, x, pgOfBlock(b).colWidth) { cell, dr, dc ->
            lines.getOrNull(dr)?.getOrNull(dc)?.let { TableTools.withText(cell, it) } ?: cell
        }
        doc.blocks[b] = EObject(nt, o.images).inherit(o)
        cellSel = CellSel(b, r0, c0, r0 + lines.size - 1, c1)
        changed()
        // Some columns did not fit to the right of the start cell.
        val cut = lines.any { it.size > nCols - c0 }
        onMessage?.invoke(
            if (cut) "\ubd99\uc600\uc5b4\uc694 \u2014 \uce78\uc774 \ubaa8\uc790\ub77c \uc624\ub978\ucabd \uae00 \uc77c\ubd80\ub294 \ub123\uc9c0 \ubabb\ud588\uc5b4\uc694"
            else "${lines.size}\uc904 \u00d7 ${c1 - c0 + 1}\uce78\uc5d0 \ubd99\uc600\uc5b4\uc694"
        )
    }

    /** Grid row and column of a cell. */
    private fun gridOf(ref: CellRef): Pair<Int, Int>? = cellOf(ref)?.let { ref.row to it.col }

    /** Cell selection clamped to the table and expanded over merged cells. */
    private fun selRange(): Pair<Int, TableOps.R>? {
        // A selection whose block no longer holds a table is cleared here.
        val s = cellSel ?: return null
        val t = tableOf(s.block) ?: run {
            cellSel = null
            return null
        }
        val n = TableTools.colCount(t)
        // Corners are clamped to the current row and column counts; e.g. ar = 9 on a 4-row table
        // becomes 3.
        val r = TableOps.R(
            s.ar.coerceIn(0, t.rows.size - 1), s.ac.coerceIn(0, n - 1),
            s.br.coerceIn(0, t.rows.size - 1), s.bc.coerceIn(0, n - 1)
        )
        return s.block to TableOps.expand(t, r)
    }

    private fun selectCell(ref: CellRef) {
        val (r, c) = gridOf(ref) ?: return
        cellSel = CellSel(ref.block, r, c, r, c)
        endCellEdit(true)
        canvas.requestFocusInWindow()
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    private fun dragCellsTo(from: CellRef, pt: Point) {
        val to = cellAt(pt, true) ?: return
        if (to.block != from.block) return
        // With no selection yet, a press that stays on its own cell selects nothing.
        if (cellSel == null && to == from) return
        // An existing anchor is kept while dragging; otherwise the pressed cell becomes the
        // anchor.
        val (ar, ac) = cellSel?.let { it.ar to it.ac } ?: gridOf(from) ?: return
        val (br, bc) = gridOf(to) ?: return
        cellPress = from
        if (cellEd != null) {
            endCellEdit(true)
            canvas.requestFocusInWindow()
        }
        val n = CellSel(from.block, ar, ac, br, bc)
        // Repeated drag events over the same cell cause no repaint or notifications.
        if (n != cellSel) {
            cellSel = n
            canvas.repaint()
            bar.sync()
            onStatus?.invoke()
        }
    }

    private fun extendCellsTo(from: CellRef, pt: Point) {
        val to = cellAt(pt, true) ?: return
        if (to.block != from.block) return
        // Unlike dragCellsTo, the anchor is always the from cell, whatever cellSel held.
        val (ar, ac) = gridOf(from) ?: return
        val (br, bc) = gridOf(to) ?: return
        endCellEdit(true)
        canvas.requestFocusInWindow()
        cellSel = CellSel(from.block, ar, ac, br, bc)
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
    }

    /** Highlight of the selected cell range. */
    private fun paintCellSel(g: Graphics2D, ob: ObjBox) {
        val (b, r) = selRange() ?: return
        if (b != ob.block) return
        val g0 = tableGrid(b) ?: return
        val (ge, rs) = g0
        // ge holds column edges and rs row edges, so index c1 + 1 is the far edge; c0 = 1, c1 = 2
        // spans ge[1] to ge[3].
        val rect = Rectangle2D.Float(
            ob.x + ge[r.c0], ob.top + rs[r.r0],
            ge[r.c1 + 1] - ge[r.c0], rs[r.r1 + 1] - rs[r.r0]
        )
        g.color = Color(215, 38, 46, 36); g.fill(rect)
        // The stroke width shrinks as zoom grows: zoom 2 gives 0.8, and any zoom under 0.5 gives
        // 3.2.
        g.color = Moa.accent; g.stroke = BasicStroke(1.6f / max(0.5f, zoom)); g.draw(rect)
    }

    /** Dashed guides for table grid lines, which are drawn as DrawOp.Line with alpha 0. */
    private fun paintGuides(g: Graphics2D, ob: ObjBox) {
        if (tableOf(ob.block) == null) return
        var dash: Stroke? = null
        ob.ops.forEach { op ->
            if (op is DrawOp.Line && (op.color ushr 24) == 0) {
                // Stroke and colour are set once, on the first guide, so g is left untouched when
                // a table has none.
                if (dash == null) {
                    dash = BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(2f, 2f), 0f)
                    g.stroke = dash; g.color = Color(195, 138, 142)
                }
                g.draw(Line2D.Float(ob.x + op.x1, ob.top + op.y, ob.x + op.x2, ob.top + op.y2))
            }
        }
    }

/*
 * Handles table editing inside the editor view: keys and IME text while cells are selected, and
 * table commands such as merge, split, row and column insert and delete, borders, colours and
 * alignment. Every command goes through tableOp, which picks a block and range from tableTarget,
 * mutes onStatus and calls tableOpRun. tableOpRun closes any open cell editor, applies a transform
 * to the table, writes back a changed result after a checkpoint, then restores a clamped cell
 * selection, cell editor or object selection. opBlock pins the block being changed so that cw
 * measures that block's page.
 */
    /** 셀 선택 상태의 키 처리. 처리했으면 true. */
    private fun cellSelKey(e: KeyEvent): Boolean {
        // If the selected block is no longer a table, the stale cell selection is dropped and the
        // key is left unhandled.
        val s = cellSel ?: return false
        val t = tableOf(s.block) ?: run {
            cellSel = null
            return false
        }
        val ctrl = e.isControlDown || e.isMetaDown
        // Ctrl and Meta combinations are left for other handlers.
        if (ctrl) return false

        fun moveTo(r: Int, c: Int, extend: Boolean) {
            // Clamps to the grid, so on a 3-row table a target row of -1 becomes 0 and a target
            // row of 5 becomes 2.
            val rr = r.coerceAtMost(t.rows.size - 1).coerceAtLeast(0)
            val cc = c.coerceAtMost(TableTools.colCount(t) - 1).coerceAtLeast(0)
            // When extending, the anchor (ar, ac) stays fixed and only the end point moves;
            // otherwise the selection collapses to a single cell.
            cellSel = if (extend) s.copy(br = rr, bc = cc) else CellSel(s.block, rr, cc, rr, cc)
            canvas.repaint()
            onStatus?.invoke()
        }

        // Defers the command until the current key event has finished.
        fun later(f: () -> Unit) {
            SwingUtilities.invokeLater { f() }
        }

        swallowTyped = true
        when (e.keyCode) {
            KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE -> tableOp { tb, x -> TableOps.clearText(tb, x, cw) }
            // TableOps.at turns the anchor's grid position into a row and cell index; a null
            // result leaves nothing to edit.
            KeyEvent.VK_TAB -> TableOps.at(t, s.ar, s.ac)?.let { (r, i) ->
                startCellEdit(CellRef(s.block, r, i))
            }
            // Unlike Tab, Enter and F2 pass extra arguments to startCellEdit.
            KeyEvent.VK_ENTER, KeyEvent.VK_F2 -> TableOps.at(t, s.ar, s.ac)?.let { (r, i) ->
                startCellEdit(CellRef(s.block, r, i), null, true)
            }
            // A bare modifier counts as handled but leaves typed characters alone.
            KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_WINDOWS -> {
                swallowTyped = false
                return true
            }
            // Escape leaves cell mode and selects the whole table as an object.
            KeyEvent.VK_ESCAPE -> {
                cellSel = null
                selObj = s.block
                canvas.repaint()
                onStatus?.invoke()
            }
            // Shift: 선택 끝점(br, bc)을 옮겨 범위를 넓힌다
            KeyEvent.VK_LEFT -> moveTo(if (e.isShiftDown) s.br else s.ar,
                (if (e.isShiftDown) s.bc else s.ac) - 1, e.isShiftDown)
            // For example, Shift+Up with the end point on row 2 moves it to row 1 while the anchor
            // stays put.
            KeyEvent.VK_UP -> moveTo((if (e.isShiftDown) s.br else s.ar) - 1,
                if (e.isShiftDown) s.bc else s.ac, e.isShiftDown)
            KeyEvent.VK_RIGHT -> moveTo(if (e.isShiftDown) s.br else s.ar,
                (if (e.isShiftDown) s.bc else s.ac) + 1, e.isShiftDown)
            KeyEvent.VK_DOWN -> moveTo((if (e.isShiftDown) s.br else s.ar) + 1,
                if (e.isShiftDown) s.bc else s.ac, e.isShiftDown)
            // H·M·S·W: 같은 높이·병합·나누기·같은 너비
            KeyEvent.VK_H -> later { tableSameHeight() }
            KeyEvent.VK_M -> later { tableMerge() }
            KeyEvent.VK_S -> later { tableSplit() }
            KeyEvent.VK_W -> later { tableSameWidth() }
            else -> {
                swallowTyped = false
                return false
            }
        }
        return true
    }

    /** 선택된 셀의 편집을 시작하고 내용을 s로 바꾼다. */
    private fun typeIntoSelectedCell(s: String): Boolean {
        val sel = cellSel ?: return false
        val t = tableOf(sel.block) ?: return false
        val (r, i) = TableOps.at(t, sel.ar, sel.ac) ?: return false
        startCellEdit(CellRef(sel.block, r, i))
        // If startCellEdit opened no editor, the input still counts as consumed.
        val ed = cellEd ?: return true
        ed.area.selectAll()
        ed.area.replaceSelection(s)
        return true
    }

    /**
     * While cells are selected, any non-empty committed text is consumed: four characters start a
     * table command and any other text replaces the anchor cell's content.
     */
    private fun cellSelIme(text: String): Boolean {
        if (cellSel != null && text.isNotEmpty()) {
            // 두벌식 자판에서 S·W·H·M 키 자리의 자모
            when (text.first()) {
                '\u3134' -> SwingUtilities.invokeLater { tableSplit() }
                '\u3148' -> SwingUtilities.invokeLater { tableSameWidth() }
                '\u3157' -> SwingUtilities.invokeLater { tableSameHeight() }
                '\u3161' -> SwingUtilities.invokeLater { tableMerge() }
                else -> typeIntoSelectedCell(text)
            }
            return true
        }
        return false
    }

    /** 표 명령의 대상: 셀 선택 → 편집 중인 셀 → 선택된 표 → 가까운 표 순. */
    private fun tableTarget(): Pair<Int, TableOps.R>? {
        selRange()?.let { return it }
        cellEd?.let { ed ->
            val t = tableOf(ed.ref.block) ?: return null
            // An editor whose cell has vanished yields no target at all, rather than falling back
            // to the whole table.
            if (cellOf(ed.ref) == null) return null
            return ed.ref.block to TableOps.rangeOf(t, ed.ref.row, ed.ref.idx)
        }
        selObj?.let { b ->
            tableOf(b)?.let { return b to TableOps.whole(it) }
        }
        nearTable()?.let { b ->
            tableOf(b)?.let { return b to TableOps.whole(it) }
        }
        return null
    }

    val hasTableTarget: Boolean get() = tableTarget() != null

    fun tableBlock(): Int? = tableTarget()?.first

    /** 상태 콜백을 잠시 끄고 명령을 실행한 뒤 한 번만 알린다. */
    private fun tableOp(f: (Block.Table, TableOps.R) -> Block.Table?): Boolean {
        // A read-only document reports the command as handled without changing anything.
        if (!editable()) return true
        val (b, x) = tableTarget() ?: return false
        // Because onStatus is null during the run, the calls inside tableOpRun do nothing; the
        // finally block restores the callback and fires it exactly once, even if the transform
        // throws.
        val st = onStatus
        onStatus = null
        try {
            return tableOpRun(b, x, f)
        } finally {
            onStatus = st
            st?.invoke()
        }
    }

    private fun tableOpRun(b: Int, x: TableOps.R, f: (Block.Table, TableOps.R) -> Block.Table?): Boolean {
        opBlock = b
        // Captures the editor, selection and caret before endCellEdit clears them.
        val wasEd = cellEd?.ref
        val wasSel = cellSel
        val wasObj = selObj
        val pos = cellEd?.area?.caretPosition
        // Commits the open edit first so the transform sees the typed text.
        if (cellEd != null) endCellEdit(true)
        val t = tableOf(b) ?: return false
        val nt = f(t, x)
        // null 결과 = 표 자체 삭제
        if (nt == null) {
            cellSel = null
            deleteObject(b)
            onStatus?.invoke()
            return true
        }
        // The document is written only when the transform returns a different table, and the
        // checkpoint comes before the write.
        if (nt != t) {
            checkpoint()
            doc.blocks[b] = EObject(nt, (doc.blocks[b] as EObject).images).inherit(doc.blocks[b])
            changed()
        }
        val n = TableTools.colCount(nt)
        // Clamps the old range into the new table, so after two rows are deleted from a 5-row
        // table, row 4 becomes row 2.
        fun cr(v: Int) = v.coerceAtMost(nt.rows.size - 1).coerceAtLeast(0)
        fun cc(v: Int) = v.coerceAtMost(n - 1).coerceAtLeast(0)
        if (wasSel != null) {
            val s = CellSel(b, cr(x.r0), cc(x.c0), cr(x.r1), cc(x.c1))
            // 여러 칸이 한 칸으로 합쳐졌으면 선택을 그 칸 하나로 줄인다
            cellSel = if (x.rows * x.cols > 1 &&
                TableOps.expand(nt, TableOps.R(s.ar, s.ac, s.br, s.bc)).let { it.rows * it.cols == 1 }
            ) s.copy(br = s.ar, bc = s.ac) else s
        } else if (wasEd != null) {
            // The old caret position is restored only when the table is unchanged.
            TableOps.at(nt, cr(x.r0), cc(x.c0))?.let { (r, i) ->
                startCellEdit(CellRef(b, r, i), null, true, if (nt == t) pos else null)
            }
        } else if (wasObj != null) {
            selObj = b
        }
        canvas.repaint()
        bar.sync()
        onStatus?.invoke()
        return true
    }

    /** 명령 대상 블록이 놓인 페이지의 단 폭. */
    private val cw: Float
        get() = pgOfBlock(if (opBlock >= 0) opBlock else selObj ?: cellSel?.block ?: caret.block).colWidth

    fun tableMerge(): Boolean = tableOp { t, x -> TableOps.merge(t, x, cw) }

    fun tableSplit(): Boolean {
        val (b, x) = tableTarget() ?: return false
        val t = tableOf(b) ?: return false
        // A range holding merged cells is unmerged directly, with no dialog.
        if (TableOps.hasMerged(t, x)) return tableOp { tb, xx -> TableOps.unmerge(tb, xx, cw) }
        val (nr, nc) = splitDialog() ?: return true
        // A 1×1 split would change nothing.
        if (nr <= 1 && nc <= 1) return true
        return tableOp { tb, xx -> TableOps.split(tb, xx, nr, nc, cw) }
    }

    /** 줄 수·칸 수를 묻는다. 취소하면 null. */
    private fun splitDialog(): Pair<Int, Int>? {
        // Both spinners allow 1 to 20; the defaults split a cell into one row and two columns.
        val rows = JSpinner(SpinnerNumberModel(1, 1, 20, 1))
        val cols = JSpinner(SpinnerNumberModel(2, 1, 20, 1))
        val p = JPanel(GridLayout(2, 2, 10, 8)).apply {
            isOpaque = false
            border = EmptyBorder(4, 2, 4, 2)
            add(JLabel(tr("줄 수")).apply { font = Moa.ui(13f) })
            add(rows)
            add(JLabel(tr("칸 수")).apply { font = Moa.ui(13f) })
            add(cols)
        }
        val r = JOptionPane.showConfirmDialog(root, p, tr("칸 나누기"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        // Returns focus to the cell editor, or to the canvas if no cell is being edited.
        SwingUtilities.invokeLater { (cellEd?.area ?: canvas).requestFocusInWindow() }
        return if (r == JOptionPane.OK_OPTION) (rows.value as Int) to (cols.value as Int) else null
    }

    fun tableInsertRow(below: Boolean): Boolean = tableOp { t, x -> TableOps.insertRow(t, x, below, cw) }

    fun tableInsertCol(right: Boolean): Boolean = tableOp { t, x -> TableOps.insertCol(t, x, right, cw) }

    fun tableDeleteRows(): Boolean = tableOp { t, x -> TableOps.deleteRows(t, x, cw) }

    fun tableDeleteCols(): Boolean = tableOp { t, x -> TableOps.deleteCols(t, x, cw) }

    /**
     * A null result makes tableOpRun delete the whole table block.
     */
    fun tableDelete(): Boolean = tableOp { _, _ -> null }

    fun tableBorders(mode: TableOps.Edge): Boolean = tableOp { t, x -> TableOps.borders(t, x, mode, Border(penWidth, penColor), cw) }

    fun tableBackground(c: Color?): Boolean = tableOp { t, x -> TableOps.background(t, x, c?.rgb ?: 0, cw) }

    fun tableVAlign(v: VAlign): Boolean = tableOp { t, x -> TableOps.vAlign(t, x, v, cw) }

    fun tableHAlign(a: Align): Boolean = tableOp { t, x -> TableOps.hAlign(t, x, a, cw) }

    fun tableStyle(s: TableOps.Style): Boolean = tableOp { t, r -> TableOps.applyStyle(t, s, cw) }

    fun tableToggleHeader(): Boolean = tableOp { t, r1 -> TableOps.header(t, t.rows.firstOrNull()?.isHeader != true) }

    val tableHeaderOn: Boolean
        get() = tableTarget()?.let {
            // The header state is read from the first row only.
            tableOf(it.first)?.rows?.firstOrNull()?.isHeader == true
        } ?: false

    val hasCellSel: Boolean get() = cellSel != null

    /** 셀 텍스트의 숫자 값 — 빈 칸은 null, 숫자가 아니면 NaN. '원'·'%' 접미와 천 단위 쉼표 허용. */
    private fun cellNum(s0: String): Double? {
        // Removes all spaces, no-break spaces, newlines and tabs, so "1 234" becomes "1234".
        val s = s0.replace(" ", "").replace("\u00a0", "").replace("\n", "").replace("\t", "").trim()
        if (s.isEmpty()) return null
        // Each suffix is stripped at most once, so "12%" gives 12.
        val t = s.removeSuffix("원").removeSuffix("%")
        // Commas must group digits in threes: "1,234.5" gives 1234.5, "1,23" gives NaN and "-7"
        // gives -7.0.
        return if (Regex("^[-+]?(\\d{1,3}(,\\d{3})+|\\d+)(\\.\\d+)?$").matches(t))
            t.replace(",", "").toDouble()
        else Double.NaN
    }

/*
 * Runs spreadsheet-style calculations on a selected table range and edits the selected image or
 * shape object, and copies and pastes objects inside an `EDoc`. An object selection is kept only
 * as a block index in `selObj`. `selImage` and `selShape` resolve that index against `doc.blocks`
 * each time they are called. Every object edit first calls `commitComposition` and `checkpoint`,
 * then swaps in a new `EObject` at the same index and ends with `changed()`, so each edit is one
 * undo step. Object copy keeps the `EObject` in `objClip` and puts a one-character sentinel on the
 * system clipboard, and paste only proceeds while that sentinel is still there.
 */
    /**
     * Immutable holder of two counts and a Double sum, named filled, numbers and total.
     */
    /** Result of a block calculation: cells written, numbers found, value over all numbers. */
    class BlockCalcResult(val filled: Int, val numbers: Int, val total: Double)

    /**
     * Parses every cell of the selected range as a number and writes results into a blank last row
     * (one per column) or a blank last column (one per row), but never both. Example: a 3×2 range
     * holding 1,2 / 3,4 / blank,blank fills the last row with tableBlockCalc over [1,3] and over [2,4],
     * giving filled=2 and numbers=4. Returns null when there is no range or no table.
     */
    fun tableBlockCalc(kind: Int): BlockCalcResult? {
        val (tb, xr) = selRange() ?: return null
        val t = tableOf(tb) ?: return null
        val rows = xr.r1 - xr.r0 + 1
        val cols = xr.c1 - xr.c0 + 1
        val grid = Array(rows) { arrayOfNulls<Double>(cols) }
        val blank = Array(rows) { BooleanArray(cols) }
        for (r in xr.r0..xr.r1) for (c in xr.c0..xr.c1) {
            // positions TableOps.at doesn't resolve to a cell are skipped
            val (tr, tc) = TableOps.at(t, r, c) ?: continue
            val s = TableTools.textOf(t.rows[tr].cells[tc])
            val num = cellNum(s)
            // A NaN counts as non-blank but is kept out of `grid`, so a NaN in the last row stops
            // that row from receiving results.
            blank[r - xr.r0][c - xr.c0] = num == null
            grid[r - xr.r0][c - xr.c0] = num?.takeIf { !it.isNaN() }
        }
        val all = grid.flatMap { row -> row.filterNotNull() }
        if (all.isEmpty()) return BlockCalcResult(0, 0, 0.0)
        val byRange = HashMap<Pair<Int, Int>, String>()
        // an empty last row gets the column results, otherwise an empty last column gets the row results
        val lastRowBlank = rows > 1 && (0 until cols).all { c -> blank[rows - 1][c] }
        /**
         * `rows > 1` and `cols > 1` ensure there is at least one source line besides the target.
         */
        val lastColBlank = cols > 1 && (0 until rows).all { r -> blank[r][cols - 1] }
        if (lastRowBlank) {
            for (c in 0 until cols) {
                val vals = (0 until rows - 1).mapNotNull { r -> grid[r][c] }
                if (vals.isNotEmpty()) byRange[(rows - 1) to c] = Text.fmt(tableBlockCalc(kind, vals))
            }
        } else if (lastColBlank) {
            for (r in 0 until rows) {
                val vals = (0 until cols - 1).mapNotNull { c -> grid[r][c] }
                if (vals.isNotEmpty()) byRange[r to (cols - 1)] = Text.fmt(tableBlockCalc(kind, vals))
            }
        }
        /**
         * Nothing is written when no target cell got any values; only the summary over all numbers
         * is returned.
         */
        if (byRange.isEmpty()) {
            return BlockCalcResult(0, all.size, tableBlockCalc(kind, all))
        }
        /**
         * The keys in `byRange` are offsets from the range's top-left cell, not absolute table
         * positions.
         */
        tableOp { tb, xr -> calcTable(this, byRange, tb, xr) }
        return BlockCalcResult(byRange.size, all.size, tableBlockCalc(kind, all))
    }

    /** true when an image object is selected. */
    val inImage: Boolean get() = selImage() != null

    /** currently selected image with its block index; null when no image is selected. */
    private fun selImage(): Pair<Int, Block.Image>? {
        val si = selObj ?: return null
        val o = doc.blocks.getOrNull(si) as? EObject ?: return null
        return (o.block as? Block.Image)?.let { si to it }
    }

    /** current selected image width·height (pt). */
    fun imageSize(): Pair<Float, Float>? = selImage()?.let { (_, im) -> im.widthPt to im.heightPt }

    /** current image align. */
    val imageAlign: Align? get() = selImage()?.let { (_, im) -> im.align }

    // ── image property edit — one undo step each (snapshot before mutation) ──
    fun replaceImage(f: (Block.Image) -> Block.Image) {
        val (bi, im) = selImage() ?: return
        if (!editable()) return
        val o0 = doc.blocks[bi] as EObject
        commitComposition(); checkpoint()
        // The replacement keeps the old image store and chartData and takes other state via
        // `inherit`. `selObj` is restored so the object stays selected.
        doc.blocks[bi] = EObject(f(im), o0.images).also { it.chartData = o0.chartData }.inherit(o0); selObj = bi; changed()
    }

    /** 이미지 리사이즈. 페이지 content 폭 클램프. 폭이 줄면 높이도 같은 비율로 줄임. */
    fun setImageSize(wPt: Float, hPt: Float) {
        val (bi, _) = selImage() ?: return
        val pg = pgOfBlock(bi)
        val maxW = pg.contentWidth
        val w = wPt.coerceIn(8f, maxW)
        val h = (if (w < wPt) hPt * w / wPt else hPt).coerceAtLeast(8f)
        replaceImage { im -> im.copy(widthPt = w, heightPt = h) }
    }

    /** Sets the alignment of the selected image. */
    fun setImageAlign(a: Align) {
        replaceImage { im -> imageWithAlign(a, im) }
    }

    /** Natural size (pt) of the selected image: pixel size × 0.75 (96dpi → 72pt/in).
     *  null if there are no bytes or ImageIO can't read them. */
    fun imageNaturalSize(): Pair<Float, Float>? {
        val (bi, im) = selImage() ?: return null
        // Bytes come from the object's own image store, looked up by `imageId`.
        val bytes = (doc.blocks[bi] as EObject).images.load(im.imageId) ?: return null
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
        return img.width * 0.75f to img.height * 0.75f
    }

    /** 그림 본래 크기로 리셋. */
    fun imageOriginalSize() {
        // This goes through `setImageSize`, so the natural size is still clamped to the page
        // width.
        val (w, h) = imageNaturalSize() ?: return
        setImageSize(w, h)
    }

    /**
     * Does nothing when no object is selected.
     */
    fun deleteSelectedObject() { selObj?.let { deleteObject(it) } }

    // ── object 복사·붙여넣기 ─────────────────────
    // 선택된 `EObject`는 내부 클립보드(objClip)에 담고, 시스템 클립보드에는 sentinel 문자(U+FFFC)를 두어
    // "objClip 비어있지 않음 + 클립보드의 텍스트가 sentinel" 이면 object paste 분기로 진입.
    fun copyObject(): Boolean {
        val si = selObj ?: return false
        val o = doc.blocks.getOrNull(si) as? EObject ?: return false
        objClip = o
        // Clipboard errors are swallowed and the method still returns true. The later sentinel
        // check in `pasteObject` would then fail.
        try {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection("\ufffc"), null)
        } catch (_: Exception) {}
        return true
    }

    /** copyObject 후 호출. 시스템 클립보드가 sentinel이고 objClip이 있으면 선택 객체(없으면 커서 줄) 다음에
     *  객체를 paste. 본문 줄을 분할하지 않음. */
    private fun pasteObject(): Boolean {
        val o = objClip ?: return false
        val text = Clip.text()
        if (text != "\ufffc") return false
        checkpoint()
        // 커서 줄 직후에 객체 paragraph 삽입 — 본문 줄 분할 안 함.
        val at = ((selObj ?: caret.block) + 1).coerceAtMost(doc.blocks.size)
        doc.blocks.add(at, EObject(o.block, o.images).also { it.chartData = o.chartData })
        // Makes sure a paragraph follows the new object, so the caret at `at + 1`, offset 0, lands
        // in an `EPara`.
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) doc.blocks.add(at + 1, EPara())
        selObj = at
        caret = Pos(at + 1, 0); anchor = caret
        changed(); return true
    }

    // ── shape property edit (mirror of image) ─────────────────────────────

    /** true when a shape object is selected. */
    val inShape: Boolean get() = selShape() != null

    /** currently selected 도형 with its block index; null when none. — Image 와 대칭. */
    fun selShape(): Pair<Int, Block.Shape>? {
        val si = selObj ?: return null
        val o = doc.blocks.getOrNull(si) as? EObject ?: return null
        return (o.block as? Block.Shape)?.let { si to it }
    }

    /** currently selected image block (Block.Image). null when no image selected. */
    val selImageBlock: Block.Image? get() = selImage()?.second

    /**
     * Unlike `replaceImage`, this does not check `editable()`; callers must do that first.
     */
    private fun replaceObj(bi: Int, nb: Block) {
        val o0 = doc.blocks[bi] as EObject
        commitComposition(); checkpoint()
        doc.blocks[bi] = EObject(nb, o0.images).also { it.chartData = o0.chartData }.inherit(o0); selObj = bi; changed()
    }

    /** 선택된 도형에 f 적용. inline 그룹이면 조각 전체, 단일이면 그 도형만. */
    fun replaceShape(f: (Block.Shape) -> Block.Shape) {
        val (bi, sh) = selShape() ?: return
        if (!editable()) return
        // For a group, f is applied to every part's shape while the group's other fields are kept.
        val nb = if (sh.parts != null)
            sh.copy(parts = sh.parts!!.map { it.copy(shape = f(it.shape)) })
        else f(sh)
        replaceObj(bi, nb)
    }

    /** currently selected shape is an inline GROUP (has `parts`). */
    val inGroup: Boolean get() = selShape()?.second?.parts != null

    /** 선택이 inline 그룹(묶음 도형)이면 묶기 풀기 안내 힌트를 띄우고 true. */
    private fun groupBlocked(): Boolean {
        // Callers treat true as a signal to abort the edit.
        if (!inGroup) return false
        onHint?.invoke(tr("묶은 도형은 [묶기 풀기] 한 뒤에 고쳐 주세요"))
        return true
    }

    /** 묶을 대상이 있으면 true. */
    val canGroup: Boolean get() = groupTargets() != null

    /** 묶을 도형 블록들 — 고른 도형과 Shift로 더 고른 도형 가운데 같은 쪽에 떠 있는 것이 둘 이상일 때. */
    private fun groupTargets(): List<Int>? {
        val bs = (listOfNotNull(selObj) + selMore).distinct().filter { b ->
            ((doc.blocks.getOrNull(b) as? EObject)?.block as? Block.Shape)?.place?.floating == true }.sorted()
        val pages = bs.mapNotNull { b -> objBoxOf(b)?.page }.distinct()
        return bs.takeIf { it.size >= 2 && pages.size == 1 && objBoxOf(it[0]) != null }
    }

    /** 고른 도형들을 한 묶음(parts가 있는 도형)으로 묶어 맨 앞 도형 자리에 둔다. */
    fun groupShapes() {
        val bs = groupTargets() ?: return
        if (!editable()) return
        val boxes = bs.map { objBoxOf(it)!! }
        val x0 = boxes.minOf { it.x + objSpan(it).first }; val y0 = boxes.minOf { it.top }
        val parts = bs.mapIndexed { i, b -> Block.Shape.Part((doc.blocks[b] as EObject).block as Block.Shape,
            boxes[i].x + objSpan(boxes[i]).first - x0, boxes[i].top - y0) }
        val g = Block.Shape(ShapeKind.RECT, parts.maxOf { it.dx + it.shape.widthPt }, parts.maxOf { it.dy + it.shape.heightPt },
            line = null, fill = 0, place = parts[0].shape.place, parts = parts)
        commitComposition(); checkpoint()
        for (b in bs.asReversed()) doc.blocks.removeAt(b)
        doc.blocks.add(bs[0], EObject(g) { null })
        lay = layouter.layout(doc)
        setPlaceTo(bs[0], x0, y0)
        selObj = bs[0]; selMore.clear(); changed()
    }

    /** 고른 묶음을 조각 도형들로 풀어 묶음 자리에 떠 있게 둔다. */
    fun ungroupShape() {
        val (bi, g) = selShape() ?: return
        if (g.parts == null || !editable()) return
        val o = doc.blocks[bi] as EObject
        commitComposition(); checkpoint()
        doc.blocks.removeAt(bi)
        doc.blocks.addAll(bi, scaledParts(g).map { (part, dx, dy) ->
            EObject(part.copy(place = g.place.copy(wrap = if (g.place.floating) g.place.wrap else Wrap.FRONT,
                dx = g.place.dx + dx, dy = g.place.dy + dy)), o.images) })
        selObj = bi; selMore.clear(); changed()
    }

    /** 그림·도형 블록에 두는 법 [p]를 입힌다. */
    private fun withPlace(b: Block, p: Place): Block = when (b) {
        is Block.Image -> b.copy(place = p)
        is Block.Shape -> b.copy(place = p)
        else -> b
    }

    /** 고른 그림·도형의 글 배치. */
    val objWrap: Wrap get() = (selObj?.let { doc.blocks.getOrNull(it) } as? EObject)?.geom()?.third?.wrap ?: Wrap.BLOCK

    /** 고른 그림·도형의 글 배치를 바꾼다. 떠 있게 되는 개체는 지금 보이는 자리에 둔다. */
    fun setWrap(w: Wrap) {
        val b = selObj ?: return
        val o = doc.blocks[b] as? EObject ?: return
        val pl = o.geom()?.third ?: return
        if (!editable() || pl.wrap == w) return
        val ob = objBoxOf(b)
        replaceObj(b, withPlace(o.block, pl.copy(wrap = w, dx = 0f, dy = 0f)))
        if (w != Wrap.BLOCK && ob != null) { setPlaceTo(b, ob.x + objSpan(ob).first, ob.top); changed() }
    }

    /** 고른 그림·도형의 가로 정렬(자리 차지일 때). */
    var objAlign: Align?
        get() = when (val b = (selObj?.let { doc.blocks.getOrNull(it) } as? EObject)?.block) {
            is Block.Image -> b.align
            is Block.Shape -> b.align
            else -> null
        }
        set(a) {
            val b = selObj ?: return
            if (!editable()) return
            when (val x = (doc.blocks[b] as? EObject)?.block) {
                is Block.Image -> replaceObj(b, x.copy(align = a))
                is Block.Shape -> replaceObj(b, x.copy(align = a))
                else -> {}
            }
        }

    fun rotateImage(deg: Float) = replaceImage { rotatedImage(deg, it) }
    fun rotateShape(deg: Float) = replaceShape { rotatedShape(deg, it) }
    fun mirrorShape(horizontal: Boolean) = replaceShape { mirroredShape(horizontal, it) }
    val shapeShadow: Boolean get() = selShape()?.second?.shadow == true
    fun toggleShadow() { val on = !shapeShadow; replaceShape { shapeWithShadow(on, it) } }

/*
 * Places, moves and draws floating objects such as images and shapes, offers a context menu for a
 * selected object, and evens out table column widths and row heights. Every edit follows the same
 * order: end text composition, take a checkpoint, change doc.blocks, rebuild lay with the
 * layouter, adjust the position, then set selObj and the caret and call changed(). lay has to be
 * rebuilt before any position is read, because setPlaceTo and the insert helpers look objects and
 * lines up in it. A shape drag keeps a ShapeDraw in shapeDraw, which paintShapeDraw previews and
 * finishShapeDraw turns into an inserted shape.
 */
    /** 떠 있는 개체를 본문 좌표 (x, y)로 옮긴다. */
    private fun setPlaceTo(b: Int, x: Float, y: Float) {
        // 다시 배치한 뒤 한 번 더 맞춘다.
        for (pass in 0 until 2) {
            // Adds the gap between the laid-out position and the target to the placement offset,
            // then lays out again. For example, an object laid out at x=100 with dx=10 and a
            // target of 130 gets dx=40. A second pass corrects any drift, and the loop stops once
            // both axes are within 0.3pt. It returns without change if the object is not floating
            // or not in the layout.
            val o = doc.blocks.getOrNull(b) as? EObject ?: return
            val pl = o.geom()?.third ?: return
            if (!pl.floating) return
            val page = lay.objs.firstOrNull { it.block == b } ?: return
            if (abs(page.x - x) < 0.3f && abs(page.top - y) < 0.3f) return
            val nx = pl.dx + (x - page.x)
            val ny = pl.dy + (y - page.top)
            val np = pl.copy(dx = nx, dy = ny)
            // The block is replaced, not changed in place; chartData and inherit(o) carry the rest
            // of the old object over.
            doc.blocks[b] = EObject(withPlace(o.block, np), o.images).also { it.chartData = o.chartData }.inherit(o)
            lay = layouter.layout(doc)
        }
    }

    /** 떠 있는 개체를 끌어 옮긴다 — 다른 페이지에 놓으면 블록도 그 자리로 옮긴다. */
    private fun moveFloating(b0: Int, p: Point, origin: Point, dxPt: Float, dyPt: Float) {
        var b = b0
        val ob = objBoxOf(b) ?: return
        if (!editable()) return
        commitComposition()
        checkpoint()
        // The third component of pagePt is used as the y on page pi.
        val (pi, _, py) = pagePt(p)
        var tx = ob.x + dxPt
        var ty = ob.top + dyPt
        if (pi != ob.page) {
            val dropAt = dropTarget(p).first
            // 객체 블록을 대상 페이지로 이동
            val obj = doc.blocks.removeAt(b)
            // Removing the block shifts later indices down by one, so a drop index past b is
            // reduced: with b=3 and dropAt=7 the object lands at 6.
            b = (if (dropAt > b) dropAt - 1 else dropAt).coerceIn(0, doc.blocks.size)
            doc.blocks.add(b, obj)
            // 처음과 끝 블록이 문단이 되도록 채운다
            if (doc.blocks.first() !is EPara) { doc.blocks.add(0, EPara()); b++ }
            if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
            // 대상 페이지 기준으로 세로 위치를 다시 잡는다
            ty = py - (pagePt(origin).third - ob.top)
            lay = layouter.layout(doc)
        }
        setPlaceTo(b, tx, ty)
        selObj = b
        // The caret and anchor go to the same paragraph after the object, so no text stays
        // selected.
        caret = nearestPara(b + 1, forward = true).also { anchor = it }
        changed()
    }

    // ── 도형 삽입 ──────────────────────────────────────────────────
    /** 삽입 모드 시작 — 다음 끌기로 도형을 그린다. */
    fun startShape(kind: ShapeKind) {
        if (!editable()) return
        commitComposition()
        selObj = null
        pendingShape = kind
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
        canvas.requestFocusInWindow()
        canvas.repaint()
        onHint?.invoke(tr("쪽 위를 끌어서 도형을 그리세요 (Esc: 취소)"))
    }

    private fun paintShapeDraw(g: Graphics2D, pg: Int) {
        val d = shapeDraw ?: return
        if (d.page != pg) return
        // Builds the rectangle from the two corners, so dragging in any direction works.
        val x = min(d.sx, d.cx); val y = min(d.sy, d.cy)
        val w = abs(d.cx - d.sx); val hgt = abs(d.cy - d.sy)
        if (w < 1f && hgt < 1f) return
        // The shape is flipped when exactly one axis runs backwards. For example, from (10,10) to
        // (50,0) the product is 40·-10 < 0, so it is flipped.
        val tmp = Block.Shape(d.kind, w.coerceAtLeast(1f), hgt.coerceAtLeast(1f),
            flip = (d.cx - d.sx) * (d.cy - d.sy) < 0)
        // Draws on a copy so the 0.6 alpha does not leak into later painting.
        val gg = g.create() as Graphics2D
        gg.composite = AlphaComposite.getInstance(
            AlphaComposite.SRC_OVER, 0.6f)   // 미리보기는 반투명
        ShapePaint.paintShape(gg, tmp, x, y, w.coerceAtLeast(1f), hgt.coerceAtLeast(1f))
        gg.dispose()
    }

    /** 끌기 결과로 도형을 심는다 — 클릭(드래그 없음)이면 kind별 기본 크기. */
    private fun finishShapeDraw(d: ShapeDraw) {
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
        var w = abs(d.cx - d.sx); var hgt = abs(d.cy - d.sy)
        var x = min(d.sx, d.cx); var y = min(d.sy, d.cy)
        val isLine = d.kind == ShapeKind.LINE || d.kind == ShapeKind.ARROW
        // Movement under 4pt on both axes counts as a click and inserts at the press point: lines
        // are 100×0, other shapes 80×60.
        if (w < 4f && hgt < 4f) {           // 그냥 클릭 = 기본 크기로 삽입
            w = if (isLine) 100f else 80f; hgt = if (isLine) 0f else 60f
            x = d.sx; y = d.sy
        }
        if (isLine) {                        // 선은 한 축이 0일 수 있다 — 1pt로 살린다
            if (w < 1f) w = 1f; if (hgt < 1f) hgt = 1f
        }
        // Only lines are given a flip.
        insertShapeAt(d.kind, d.page, x, y, w, hgt, flip = isLine && (d.cx - d.sx) * (d.cy - d.sy) < 0)
    }

    /** 도형을 (page, x, y)에 w×h 크기로 심는다. */
    fun insertShapeAt(kind: ShapeKind, page: Int, x: Float, y: Float, w: Float, h: Float, flip: Boolean = false) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        // 클릭한 y 위쪽에서 가장 가까운 문단 첫 줄의 블록 자리에 둔다.
        val pg = lay.pages.getOrNull(page)
        // Uses the last paragraph-start line (start == 0) at or above y, or else the first one on
        // the page. Without one it falls back to the page's first line, then to the caret's block.
        // The shape is inserted before that block.
        val starts = pg?.lines?.filter { it.start == 0 }?.sortedBy { it.top } ?: emptyList()
        val row = starts.lastOrNull { it.top <= y } ?: starts.firstOrNull()
        val anchorBlock = row?.block ?: pg?.lines?.firstOrNull()?.block ?: caret.block
        val isLine = kind == ShapeKind.LINE || kind == ShapeKind.ARROW
        // Lines get a thicker stroke and fill 0; other shapes get a thin stroke and a fill colour.
        val shape = Block.Shape(kind, widthPt = w, heightPt = h,
            line = Border(if (isLine) 1.5f else 0.75f, if (isLine) 0xFF000000.toInt() else 0xFF2F5597.toInt()),
            fill = if (isLine) 0 else 0xFF4472C4.toInt(), flip = flip)
        var bi = anchorBlock.coerceIn(0, doc.blocks.size)
        // Index 0 is moved to 1 so the object is never the first block; on an empty list it stays
        // 0.
        if (bi == 0) bi = 1.coerceAtMost(doc.blocks.size)       // 맨 앞에는 두지 않는다
        doc.blocks.add(bi, EObject(shape) { null })
        if (doc.blocks.last() !is EPara) doc.blocks.add(EPara())
        lay = layouter.layout(doc)
        // Runs only after layout, since setPlaceTo finds the object in lay.objs.
        setPlaceTo(bi, x, y)          // 클릭한 자리로
        selObj = bi
        caret = nearestPara(bi + 1, forward = true).also { anchor = it }
        changed()
        onStatus?.invoke()
    }

    /** 커서가 있는 줄 아래, 본문 가로 가운데에 kind별 기본 크기로 놓는다. */
    fun insertShape(kind: ShapeKind) {
        // Lines are 120×1 and other shapes 90×60. The shape is centred in the content width: with
        // contentWidth 450 and w 90 it sits at marginLeft+180. It goes 4pt below the caret's line,
        // or at marginTop+12+4 when there is no line.
        val ln = lay.lineFor(caret)
        val pg = ln?.page ?: 0
        val pageObj = pgAt(pg)
        val isLine = kind == ShapeKind.LINE || kind == ShapeKind.ARROW
        val w = if (isLine) 120f else 90f
        val h = if (isLine) 1f else 60f
        insertShapeAt(kind, pg, pageObj.marginLeft + (pageObj.contentWidth - w) / 2,
            (ln?.top ?: pageObj.marginTop) + (ln?.height ?: 12f) + 4f, w, h)
    }

    private fun objectMenu(at: Point, b: Int) {
        // Selects the object first so the menu actions below work on it.
        commitComposition()
        selObj = b; caret = nearestPara(b + 1, forward = true).also { anchor = it }
        canvas.repaint(); onStatus?.invoke()
        MPopup().apply {
            // Cut deletes only when the copy reports success.
            addItem("잘라내기", shortcut = "Ctrl+X") { if (copyObject()) deleteObject(b) }
            addItem("복사하기", shortcut = "Ctrl+C") { copyObject() }
            addItem("붙이기", shortcut = "Ctrl+V") { paste() }
            addItem("지우기", shortcut = "Delete") { deleteObject(b) }
            // Table editing is offered only when the object is neither an image nor a shape.
            if (!inImage && !inShape && tableOf(b) != null) addSep().also {
                addItem("표 고치기…") { editTable(b) }
            }
            if (inImage || inShape) {
                addSep()
                if (inImage) {
                    addItem("개체 속성…") { Dialogs.imageProps(this@EditorView) }
                    addItem("그림 자르기…") { Dialogs.imageCrop(this@EditorView) }
                    addItem("그림 테두리…") { Dialogs.imageBorder(this@EditorView) }
                    addItem("왼쪽으로 90도") { rotateImage(-90f) }
                    addItem("오른쪽으로 90도") { rotateImage(90f) }
                    addItem("원래 크기로") { imageOriginalSize() }
                } else {
                    addItem("도형 속성…") { Dialogs.shapeProps(this@EditorView) }
                    addItem("글자 넣기·고치기…") { Dialogs.shapeText(this@EditorView) }
                    addHeader("회전")
                    addItem("왼쪽으로 90도") { rotateShape(-90f) }
                    addItem("오른쪽으로 90도") { rotateShape(90f) }
                    addItem("좌우 대칭") { mirrorShape(horizontal = true) }
                    addItem("상하 대칭") { mirrorShape(horizontal = false) }
                    addItem("그림자", checked = shapeShadow) { toggleShadow() }
                    addHeader("묶기")
                    if (canGroup)
                        addItem("개체 묶기 (Ctrl+G)") { groupShapes() }
                    if (inGroup)
                        addItem("묶기 풀기 (Ctrl+Shift+G)") { ungroupShape() }
                    if (!canGroup && !inGroup)
                        addItem("Shift를 누른 채 다른 도형도 누르면 묶을 수 있어요") { }
                }
                addHeader("글 배치")
                for ((w, n) in WRAPS)
                    addItem(n, checked = objWrap == w) { setWrap(w) }
                // Horizontal alignment applies only when the object is laid out in line with text
                // (BLOCK).
                if (objWrap == Wrap.BLOCK) {
                    addHeader("가로 위치")
                    for ((a, n) in listOf(Align.LEFT to "왼쪽", Align.CENTER to "가운데", Align.RIGHT to "오른쪽"))
                        addItem(n, checked = objAlign == a) { objAlign = a }
                }
            }
        }.show(canvas, at.x, at.y)
    }

    /** 선택한 표의 열 너비를 같게 맞춘다. */
    fun tableSameWidth(): Boolean =
        tableOp { t, r -> TableOps.sameWidth(t, r, pgAt(lay.lineFor(caret)?.page ?: 0).contentWidth) }

    /** 선택한 표의 행 높이를 같게 맞춘다 — 지금 격자의 행 높이를 넘긴다. */
    fun tableSameHeight(): Boolean {
        val b = tableTarget()?.first ?: return false
        // ys holds the row boundaries. The heights are their differences: [0,20,50] gives [20,30].
        // With no grid it returns true and changes nothing.
        val ys = tableGrid(b)?.second ?: return true
        val hs = FloatArray(ys.size - 1) { ys[it + 1] - ys[it] }
        return tableOp { t, r -> TableOps.sameHeight(t, r, hs) }
    }

/*
 * Applies formatting to selected table cells, builds the right-click cell menu and resizes a table
 * by dragging one of eight frame handles. A drag runs in this order. tableHandleAt finds the
 * handle under the pointer. startTblDrag snapshots the frame, column widths and row heights into
 * tblDrag. tblRect recomputes the clamped frame from the pointer offset, and paintTblGuide draws
 * that frame dashed. finishTblDrag scales the widths and row heights into a new table block. Which
 * table shows handles is decided from the shared selection state in selObj, cellSel and cellEd.
 */
    /**
     * Rewrites every text run in the selected cells, leaving non-paragraph blocks and non-text
     * inlines as they are.
     */
    private fun selApplyChar(change: (CharFmt) -> CharFmt) {
        tableOp { t, x ->
            var ci = 0
            val rows = t.rows.mapIndexed { ri, row ->
                row.copy(cells = row.cells.map { c ->
                    var dirty = false
                    val blocks = if (x.has(ri, c.col)) {
                        dirty = true
                        c.blocks.map { tb ->
                            if (tb is Block.Paragraph) tb.copy(inlines = tb.inlines.map { l ->
                                if (l is Inline.Text) {
                                    // Each run gets its own CharFmt built from its current style,
                                    // so the change is merged per run and the run's other
                                    // attributes survive.
                                    Inline.Text(l.text, applyCharChange(change, l.style))
                                } else l
                            }) else tb
                        }
                    } else c.blocks
                    // The cell under in-cell editing is copied even when it is outside the
                    // selection, so it becomes a new cell instance.
                    if (cellEd?.ref?.let { it.row == ri && it.idx == row.cells.indexOf(c) } == true) dirty = true
                    ci++
                    if (dirty) c.copy(blocks = blocks) else c
                })
            }
            t.copy(rows = rows)
        }
    }
    /**
     * Collects the style of every text run in the selected cells, and returns an empty list when
     * there is no selection or the block is not a table.
     */
    private fun selStyles(): List<CharStyle> {
        val (b, x) = selRange() ?: return emptyList()
        val t = tableOf(b) ?: return emptyList()
        return t.rows.flatMapIndexed { r, row ->
            row.cells.filter { x.has(r, it.col) }.flatMap { c ->
                c.blocks.filterIsInstance<Block.Paragraph>()
                    .flatMap { p ->
                        p.inlines.filterIsInstance<Inline.Text>().map { it.style }
                    }
            }
        }
    }
    private fun selApplyPara(change: (ParaFmt) -> ParaFmt) {
        tableOp { t, x ->
            var ci = 0
            val rows = t.rows.mapIndexed { ri, row ->
                row.copy(cells = row.cells.map { c ->
                    var dirty = false
                    // Unlike selApplyChar, applyPara receives every block in a selected cell, not
                    // only paragraphs.
                    val blocks = if (x.has(ri, c.col)) { dirty = true; cellWithParaChange(change, c, ri, c.col).blocks } else c.blocks
                    if (cellEd?.ref?.let { it.row == ri && it.idx == row.cells.indexOf(c) } == true) dirty = true
                    ci++
                    if (dirty) c.copy(blocks = blocks) else c
                })
            }
            t.copy(rows = rows)
        }
    }

    // ── 표 액션(병합/분할/줄·칸 추가제거/같게) ────────────
    // 셀 우클릭 메뉴: 병합/나누기 먼저.
    private fun cellMenu(pt: Point) {
        val ref = cellAt(pt, true) ?: return
        val (r, c) = gridOf(ref) ?: return
        // A click inside the current cell selection keeps that selection, so menu actions apply to
        // the whole range.
        val inSel = selRange()?.let { (b, x) -> b == ref.block && x.has(r, c) } ?: false
        if (!inSel) {
            // 보던 칸을 벗어나지 않게 — 같은 칸 안이면 선택기를 안 건드린다
            if (cellEd?.ref != ref) {
                // Ends the current cell edit with true before the selection is narrowed to the
                // clicked cell alone.
                endCellEdit(true)
                cellSel = CellSel(ref.block, r, c, r, c)
                canvas.requestFocusInWindow()
                canvas.repaint()
                onStatus?.invoke()
            }
        }
        // The actions run on whatever selection is current, which the code above resets to the
        // clicked cell when the click fell outside it.
        MPopup().apply {
            addItem("칸 합치기", accel = "M") { tableMerge() }
            addItem("칸 나누기…", accel = "S") { tableSplit() }
            addSep()
            addItem("위에 줄 넣기") { tableInsertRow(false) }
            addItem("아래에 줄 넣기") { tableInsertRow(true) }
            addItem("왼쪽에 칸 넣기") { tableInsertCol(false) }
            addItem("오른쪽에 칸 넣기") { tableInsertCol(true) }
            addSep()
            addItem("줄 지우기") { tableDeleteRows() }
            addItem("칸 지우기") { tableDeleteCols() }
            addSep()
            addItem("칸 너비를 같게", accel = "W") { tableSameWidth() }
            addItem("칸 높이를 같게", accel = "H") { tableSameHeight() }
            addItem("표 고치기 창…") { editTable(ref.block) }
        }.show(canvas, pt.x, pt.y)
    }

    // ── 표 드래그 크기조절(선택된 표의 손잡이를 직접 끈다) ──
    // 표 선택 중이거나 셀 선택·편집 중인 그 표 — 손잡이가 보이는 대상
    private fun handleTable(): Int? {
        // A selected object counts only if it is a table, and otherwise a cell selection or edit
        // decides.
        selObj?.let { if (tableOf(it) != null) return it }
        cellSel?.let { return it.block }
        cellEd?.ref?.let { return it.block }
        return null
    }
    // 선택된 표의 프레임(페이지 좌표) — 격자가 없으면 객체 폭으로.
    private fun tableFrame(b: Int): Rectangle2D.Float? {
        val ob = objBoxOf(b) ?: return null
        val (xs, ys) = tableGrid(b) ?: run {
            val (a, z) = objSpan(ob)
            // With no grid, the frame uses the object span and trims 4pt from the box height.
            return Rectangle2D.Float(ob.x + a, ob.top, z - a, ob.height - 4f)
        }
        // The grid line arrays are offsets inside the object box, so the first and last lines give
        // the outer frame.
        return Rectangle2D.Float(ob.x + xs.first(), ob.top + ys.first(), xs.last() - xs.first(), ys.last() - ys.first())
    }
    // 0 LT 1 T 2 RT 3 R 4 RB 5 B 6 LB 7 L — 가로/세로/대각이 되는 손잡이 8개
    private fun handlePts(r: Rectangle2D.Float): List<Point2D.Float> = listOf(
        Point2D.Float(r.x, r.y), Point2D.Float(r.x + r.width / 2, r.y), Point2D.Float(r.x + r.width, r.y),
        Point2D.Float(r.x + r.width, r.y + r.height / 2),
        Point2D.Float(r.x + r.width, r.y + r.height), Point2D.Float(r.x + r.width / 2, r.y + r.height),
        Point2D.Float(r.x, r.y + r.height), Point2D.Float(r.x, r.y + r.height / 2))
    private fun tableHandleAt(pt: Point): Pair<Int, Int>? {
        val b = handleTable() ?: return null
        val ob = objBoxOf(b) ?: return null
        val (pi, x, y) = pagePt(pt)
        if (pi != ob.page) return null
        val r = tableFrame(b) ?: return null
        // The tolerance is 5 screen pixels in page units: at scale 2 it is 2.5pt. The first handle
        // in index order wins.
        val tol = 5f / scale
        handlePts(r).forEachIndexed { i, p ->
            if (abs(x - p.x) <= tol && abs(y - p.y) <= tol) return b to i
        }
        return null
    }
    private fun paintHandles(g: Graphics2D, ob: ObjBox) {
        if (ob.block != handleTable()) return
        val r = tableFrame(ob.block) ?: return
        // Size and stroke are divided by scale so the squares look the same on screen at any zoom.
        val s = 6f / scale
        g.stroke = BasicStroke(1f / scale)
        handlePts(r).forEach { p ->
            val q = Rectangle2D.Float(p.x - s / 2, p.y - s / 2, s, s)
            g.color = Color.WHITE
            g.fill(q)
            g.color = Moa.accent
            g.draw(q)
        }
    }
    private fun startTblDrag(b: Int, h: Int, pt: Point) {
        if (!editable()) return
        val r = tableFrame(b) ?: return
        val w = tableGeom(b)?.second ?: return
        val ys = tableGrid(b)?.second
        val ob = objBoxOf(b) ?: return
        commitComposition()
        if (cellEd != null) endCellEdit(true)
        val (_, x, y) = pagePt(pt)
        // Row heights come from consecutive grid lines: ys [0, 20, 50] gives [20, 30]. With no
        // grid the array is empty.
        tblDrag = TblDrag(b, h, x, y, ob.page, r.x, r.y, r.width, r.height, w,
            if (ys != null) FloatArray(ys.size - 1) { ys[it + 1] - ys[it] } else FloatArray(0))
    }
    // 드래그 중 프레임 — 칸당 최소폭 12pt, 줄당 최소높이 6pt 아래로 안 눌린다.
    private fun tblRect(d: TblDrag): Rectangle2D.Float {
        val dx = d.cx - d.sx; val dy = d.cy - d.sy
        // Three columns give minW 36pt, and max(1, …) keeps a 6pt floor when there are no row
        // heights.
        val minW = 12f * d.widths.size; val minH = 6f * max(1, d.rowH.size)
        val pg = pgOfBlock(d.block)
        var l = d.left; var w = d.w; var h = d.hgt
        if (d.h == 2 || d.h == 3 || d.h == 4) // 동쪽 — 오른쪽 여백을 안 넘게
            // Example: left 72, page width 595, right margin 72 caps the width at 451pt.
            w = (d.w + dx).coerceIn(minW, (pg.widthPt - pg.marginRight) - l)
        if (d.h == 0 || d.h == 6 || d.h == 7) { // 서쪽 — 오른변 고정, 왼쪽 여백 안으로
            val r = l + w; l = (l + dx).coerceIn(pg.marginLeft, r - minW); w = r - l
        }
        if (d.h == 4 || d.h == 5 || d.h == 6) h = (d.hgt + dy).coerceAtLeast(minH)
        if (d.h == 0 || d.h == 1 || d.h == 2) h = (d.hgt - dy).coerceAtLeast(minH)
        // North handles keep the bottom edge fixed: hgt 100 with dy -20 gives h 120 and a top 20pt
        // higher.
        return Rectangle2D.Float(l, if (d.h <= 2) d.top + d.hgt - h else d.top, w, h)
    }
    // 놓기 — 변한 축만 비례로 적용. 변경은 이력에 남긴다. 선택은 유지.
    private fun finishTblDrag(d: TblDrag) {
        val o = doc.blocks.getOrNull(d.block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        if (!d.on) { canvas.repaint(); return }
        val r = tblRect(d)
        // kw and kh are the ratios applied below, so columns and rows keep their relative sizes.
        val kw = r.width / d.w; val kh = r.height / d.hgt
        val wChanged = abs(r.width - d.w) > 0.5f || abs(r.x - d.left) > 0.5f
        // Heights apply only when the snapshot had one height per table row.
        val hChanged = abs(r.height - d.hgt) > 0.5f && d.rowH.size == t.rows.size
        if (!wChanged && !hChanged) { canvas.repaint(); return }
        // The checkpoint is taken before any mutation so the resize can be undone as one step.
        checkpoint()
        var nt = t
        // Example: widths [100, 100] dragged from 200 to 300 wide gives kw 1.5 and [150, 150].
        // left becomes the offset from the left margin, never negative.
        if (wChanged) nt = nt.copy(
            columnWidths = d.widths.map { it * kw },
            indentLeft = (r.x - pgOfBlock(d.block).marginLeft).coerceAtLeast(0f),
            align = Align.LEFT) // 가운데/오른쪽 정렬은 기준 x가 달라 어긋난다 — 왼쪽으로
        if (hChanged) nt = nt.copy(rows = nt.rows.mapIndexed { i, row -> row.copy(heightPt = d.rowH[i] * kh) })
        // inherit is called with the old block, so the replacement takes over whatever the old
        // block carried.
        doc.blocks[d.block] = EObject(nt, o.images).inherit(doc.blocks[d.block])
        changed()
        canvas.repaint()
        onStatus?.invoke()
    }
    private fun paintTblGuide(g: Graphics2D, pageIndex: Int) {
        val d = tblDrag ?: return
        if (!d.on || d.page != pageIndex) return
        g.color = Moa.accent
        // A 4-on, 3-off dash separates the live guide from the solid table frame.
        g.stroke = BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
            floatArrayOf(4f, 3f), 0f)
        g.draw(tblRect(d))
    }


/*
 * EditorView is a Swing view that holds an EDoc with its computed layout, a caret/anchor
 * selection, a zoom factor and the current find matches. It provides zoom, the status line,
 * printing, find/replace, the format painter and field insertion. Methods that edit call
 * checkpoint() before they change paragraphs and changed() afterwards. Replacements run search
 * again because the edit shifts offsets. Every print path first calls commitComposition() and then
 * draws laid-out pages with DocPainter.
 */
    /**
     * Handles 0–7 mirror each other, so 0/4, 1/5 and 2/6 share a cursor. Every other index gets
     * the east resize cursor.
     */
    private fun handleCursor(h: Int): Int = when (h) { 0, 4 -> Cursor.NW_RESIZE_CURSOR; 1, 5 -> Cursor.N_RESIZE_CURSOR; 2, 6 -> Cursor.NE_RESIZE_CURSOR; else -> Cursor.E_RESIZE_CURSOR }

    
    /**
     * Scans back to the first character after a space, or to 0. For "ab cd" with off 4 this gives
     * 3.
     */
    private fun wordStartAt(p: EPara, off: Int): Int { var i = off; while (i > 0 && p.text[i - 1] != ' ') i--; return i }

    /**
     * Scans forward to the next space or to the end. For "ab cd" with off 0 this gives 2.
     */
    private fun wordEndNoSpace(p: EPara, off: Int): Int { var i = off; while (i < p.length && p.text[i] != ' ') i++; return i }

    
    /**
     * Zoom is clamped to 0.3–4.0. The caret follow-up, the cell-editor restart and the status
     * callback are queued so they run after the current event ends.
     */
    private fun setZoom(z: Float) { zoom = z.coerceIn(0.3f, 4.0f); canvas.revalidate(); canvas.repaint(); ruler.revalidate(); ruler.repaint(); SwingUtilities.invokeLater { afterMove(false); if (cellEd != null) restartCellEdit(); onStatus?.invoke() } }
    
    /**
     * Steps in tenths. A zoom of 1.25 rounds to 13, becomes 14 and gives 1.4. Zooming out from 0.3
     * gives 0.2, which setZoom clamps back to 0.3.
     */
    override fun zoomIn() { setZoom(((zoom * 10).roundToInt() + 1) / 10f) }
    override fun zoomOut() { setZoom(((zoom * 10).roundToInt() - 1) / 10f) }
    override fun zoomReset() { setZoom(1f) }
    /**
     * Fits the widest page into the viewport minus both gaps. For example, 1000 − 2·20 = 960, and
     * 960 / 600pt / 1.3333334 ≈ 1.2.
     */
    override fun fitWidth() { val vw = scroll.viewport.width - gap * 2; val pw = lay.pages.maxOfOrNull { it.pg.widthPt } ?: doc.page.widthPt; setZoom(vw / pw / 1.3333334f) }
    override var zoomPercent: Int
        get() = (zoom * 100).roundToInt()
        set(p) {
            setZoom(p / 100f)
        }
    /**
     * The page is the one under the viewport's vertical centre, or the caret's page when the
     * viewport has no height. It is clamped and shown 1-based. The line is the caret line's index
     * within its page. The character count excludes newlines.
     */
    override fun status(): String { val ln = lay.lineFor(caret); val vr = scroll.viewport.viewRect; val pg = (if (vr.height > 0) pageAtY(vr.y + vr.height / 2) else ln?.page ?: 0).coerceIn(0, (lay.pages.size - 1).coerceAtLeast(0)) + 1; val ln0 = if (ln != null) lay.pages[ln.page].lines.indexOf(ln) + 1 else 1; val chars = countText().count { it != '\n' }; return "${pg} / ${lay.pages.size}쪽   ·   ${ln0}줄 ${caret.offset + 1}칸   ·   글자 ${"%,d".format(chars)}" }

    
    fun setFont(name: String?) { applyChar { it.copy(font = name) } }
    fun setHighlight(c: Color?) { applyChar { fmtWithHighlight(c, it) } }
    /**
     * Indent never drops below zero.
     */
    fun indent(d: Float) { applyPara { it.copy(indentLeft = (it.indentLeft + d).coerceAtLeast(0f)) } }

    
    fun printWith(watermark: String?, perSheet: Int, pageNos: List<Int>? = null, copies: Int = 1, collate: Boolean = true, service: PrintService? = null) {
        // If the requested print service is rejected, the job keeps its default service.
        commitComposition(); val job = PrinterJob.getPrinterJob(); job.jobName = file?.name ?: untitled; if (service != null) try { job.printService = service } catch (_: Exception) {}
        // pageNos are 1-based, and numbers out of range are dropped. perSheet becomes 1, 2 or 4,
        // with 3 raised to 4. For 5 pages at 4 per sheet, sheets = (5+3)/4 = 2.
        val all = lay.pages; val pages = if (pageNos != null) pageNos.mapNotNull { p -> all.getOrNull(p - 1) } else all; val n = perSheet.coerceIn(1, 4).let { if (it == 3) 4 else it }; val sheets = (pages.size + n - 1) / n
        // The sheet takes its size from a default PageSetup, and the imageable area covers the
        // whole sheet. Two-up prints landscape.
        val a4 = PageSetup(); val pf = job.defaultPage().apply { paper = Paper().apply { setSize(a4.widthPt.toDouble(), a4.heightPt.toDouble()); setImageableArea(0.0, 0.0, width, height) }; orientation = if (n == 2) PageFormat.LANDSCAPE else PageFormat.PORTRAIT }
        val printable = Printable { g0, f, idx ->
            if (idx >= sheets) return@Printable Printable.NO_SUCH_PAGE
            val g = g0 as Graphics2D
            val sw = f.imageableWidth; val sh = f.imageableHeight
            g.translate(f.imageableX, f.imageableY)
            // Two per sheet gives a 2×1 grid, and four gives 2×2.
            val cols = if (n == 1) 1 else 2; val rows = if (n == 4) 2 else 1
            val cw = sw / cols; val ch = sh / rows
            for (k in 0 until n) {
                val page = pages.getOrNull(idx * n + k) ?: break
                // Scales the page to fit its cell without changing its aspect ratio, then centres
                // it in the cell.
                val s = minOf(cw / page.pg.widthPt, ch / page.pg.heightPt)
                val gg = g.create() as Graphics2D
                gg.translate((k % cols) * cw + (cw - page.pg.widthPt * s) / 2, (k / cols) * ch + (ch - page.pg.heightPt * s) / 2)
                gg.scale(s, s)
                // pageCount is the whole document's page count, even when only some pages print.
                painter.paintPage(gg, doc, page, total = all.size); printWithMark(watermark, gg, page.pg.widthPt.toDouble(), page.pg.heightPt.toDouble())
                if (n > 1) { gg.color = Color(0xD0D4DA); gg.drawRect(0, 0, page.pg.widthPt.toInt(), page.pg.heightPt.toInt()) }
                // Each cell draws on its own copy of the Graphics, so its translate and scale do
                // not carry into the next cell.
                gg.dispose()
            }
            Printable.PAGE_EXISTS
        }
        // With one page per sheet, each page is drawn unscaled on paper of its own size and
        // orientation (printWithFormatOf), and the custom PageFormat is not used.
        if (n == 1) { val one = Printable { g0, _, idx -> val p = pages.getOrNull(idx) ?: return@Printable Printable.NO_SUCH_PAGE; val g = g0 as Graphics2D; painter.paintPage(g, doc, p, total = all.size); printWithMark(watermark, g, p.pg.widthPt.toDouble(), p.pg.heightPt.toDouble()); Printable.PAGE_EXISTS }
            job.setPageable(EditorViewPrintWithPageable(pages, this, job, one)) } else job.setPrintable(printable, pf)
        // Focus returns to the editor once printing has been handed off.
        PrintUtil.direct(job, root, copies, collate) { focus() }
    }

    fun print() { commitComposition(); Dialogs.printOptions(this) }
    fun printNative() { commitComposition(); val job = PrinterJob.getPrinterJob(); job.jobName = file?.name ?: untitled; val pages = lay.pages
        // This path draws every laid-out page and adds no watermark.
        val pr = Printable { g, _, idx -> if (idx >= pages.size) return@Printable Printable.NO_SUCH_PAGE; painter.paintPage(g as Graphics2D, doc, pages[idx], total = pages.size); Printable.PAGE_EXISTS }
        job.setPageable(EditorViewPrintNativePageable(pages, this, job, pr)); PrintUtil.run(job, root) { focus() } }

    
    /**
     * The find box is prefilled only when the selection stays inside one block.
     */
    fun showFind(replace: Boolean) { findBar.open(replace, if (hasSel && sel().first.block == sel().second.block) doc.plainText(sel().first, sel().second) else null) }
    /**
     * Only paragraph blocks are searched, and case is ignored. The next search starts after each
     * hit, so matches never overlap: "aa" in "aaaa" hits at 0 and 2. The index resets to -1.
     */
    private fun search(q: String) { val res = mutableListOf<Pair<Pos, Pos>>(); if (q.isNotEmpty()) doc.blocks.forEachIndexed { bi, b -> if (b is EPara) { var i = b.text.indexOf(q, 0, true); while (i >= 0) { res.add(Pos(bi, i) to Pos(bi, i + q.length)); i = b.text.indexOf(q, i + q.length.coerceAtLeast(1), true) } } }; matches = res; matchIdx = -1; canvas.repaint() }
    /**
     * The first call picks the first match at or after the caret, or wraps to 0. Later calls step
     * by d with wrap-around: with 3 matches, index 0 and d = -1 give ((-1)%3+3)%3 = 2.
     */
    fun gotoMatch(d: Int) { if (matches.isEmpty()) return; matchIdx = if (matchIdx < 0) matches.indexOfFirst { it.first >= caret }.let { if (it >= 0) it else 0 } else ((matchIdx + d) % matches.size + matches.size) % matches.size; val (a, b) = matches[matchIdx]; anchor = a; caret = b; afterMove(false); canvas.repaint() }
    /**
     * Replaces only when the selection is exactly the current match. Otherwise it just moves to a
     * match. The new text takes the format of the match's first character.
     */
    private fun replaceCurrent(q: String, r: String) { if (!editable()) return; val m = matches.getOrNull(matchIdx) ?: run { gotoMatch(0); return }; val (a, b) = sel(); if (a == m.first && b == m.second) { checkpoint(); val p = doc.para(a.block); val f = p.fmts[a.offset]; p.delete(a.offset, b.offset); p.insert(a.offset, r, f); caret = Pos(a.block, a.offset + r.length); anchor = caret; changed(); search(q); gotoMatch(0) } else gotoMatch(0) }
    /**
     * Works from the last match backwards so earlier offsets in the same paragraph stay valid. One
     * checkpoint covers all replacements, and the return value is the number of matches replaced.
     */
    private fun replaceAll(q: String, r: String): Int { if (!editable() || matches.isEmpty()) return 0; checkpoint(); val n = matches.size; matches.reversed().forEach { (a, b) -> val p = doc.para(a.block); val f = p.fmts[a.offset]; p.delete(a.offset, b.offset); p.insert(a.offset, r, f) }; changed(); search(q); return n }

    /**
     * Clamps the caret block. If that block is not a paragraph, it uses nearestPara(i, true).
     */
    private fun caretBlock(): Int { val i = caret.block.coerceIn(0, doc.blocks.size - 1); return if (doc.blocks[i] is EPara) i else nearestPara(i, true).block }
    val painterOn: Boolean get() = painterFmt != null
    fun charFmtNow(): CharFmt = currentFmt()
    fun paraFmtNow(): ParaFmt = doc.para(caretBlock()).pfmt
    val hasSelection: Boolean get() = hasSel
    val pageCount: Int get() = lay.pages.size

    /**
     * Draws the mark only on a paragraph's last line, after the line's end, at 80% of its largest
     * text size.
     */
    private fun paintParaMark(g: Graphics2D, ln: LineBox) { if (!ln.lastInPara) return; g.font = Moa.ui(ln.maxSize * 0.8f); g.color = Color(0x9AA6C8); g.drawString("↵", ln.xAt(ln.end) + 1f, ln.baseline) }

    /**
     * Calling this a second time disarms the painter and restores the text cursor.
     */
    fun formatPainter() { if (painterFmt != null) { painterFmt = null; painterPara = null; canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR); return }
        // The paragraph format is captured only when the caret block is a paragraph; otherwise it
        // is null.
        painterFmt = currentFmt(); painterPara = (doc.blocks.getOrNull(caret.block) as? EPara)?.pfmt
        canvas.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR); focus() }

    /**
     * Does nothing while the document is not editable or a cell editor is open.
     */
    fun insertPageFields(vararg parts: Any) { if (!editable() || cellEd != null) return; commitComposition(); checkpoint()
        var f0 = currentFmt(); if (f0.special) f0 = afterNoteFmt()                     // 각주 안에선 일반 글로
        // With track changes on, inserted text is marked as inserted. It is never marked as
        // deleted.
        f0 = f0.copy(ins = trackChanges, del = false)
        if (trackChanges && hasSel) trackDeleteSelection() else deleteSelection()
        // A FieldKind is inserted as a "#" carrying that field. A String is inserted as literal
        // text. Other argument types are skipped.
        parts.forEach { when (it) { is FieldKind -> insertPlain("#", f0.copy(field = it)); is String -> insertPlain(it, f0) } }
        lastTypeEnd = caret; changed() }

/*
 * Holds an editable document model (doc), its computed layout (lay), a caret/anchor text selection
 * and separate object and table-cell selection state, and exposes the insert and layout commands
 * that act at the caret. Most commands run the same sequence: return early unless editable(),
 * commit any pending composition, call checkpoint() before the first mutation, change doc.blocks
 * or a paragraph's pfmt, then call changed(). Images and tables go into doc.blocks as EObject
 * entries right after the caret's block, and a paragraph is guaranteed to follow them so the caret
 * can land there. objectAt maps a screen point to page coordinates and hit-tests the laid-out
 * objects.
 */
    fun insertAutoField(kind: String) {
        if (!editable() || cellEd != null) return
        commitComposition()
        checkpoint()
        // A special current format is swapped for afterNoteFmt(); the result takes the current
        // track-changes flag and always has special cleared.
        val f = currentFmt().let {
            (if (it.special) afterNoteFmt() else it).copy(ins = trackChanges)
        }
        // With track changes on and a selection present, the selection is marked as deleted rather
        // than removed.
        if (trackChanges && hasSel) trackDeleteSelection() else deleteSelection()
        insertPlain(autoValue(kind, file, untitled), f.copy(auto = kind))
        lastTypeEnd = caret
        changed()
    }

    fun insertDate(withTime: Boolean) {
        val now = LocalDateTime.now()
        // Month and day are not zero-padded, while hour and minute always have two digits.
        val s = if (withTime) {
            "%d. %d. %d. %02d:%02d".format(now.year, now.monthValue, now.dayOfMonth, now.hour, now.minute)
        } else {
            "%d. %d. %d.".format(now.year, now.monthValue, now.dayOfMonth)
        }
        typeText(s)
    }

    fun columnBreak() {
        if (!editable()) return
        newParagraph(false)
        val p = doc.para(caret.block)
        p.pfmt = p.pfmt.copy(columnBreak = true)
        p.version++
        changed()
    }

    fun columnSettingBreak(n: Int, parallel: Boolean) {
        if (!editable()) return
        val p0 = doc.para(caretBlock())
        // 문단 머리나 빈 문단이면 새 문단 없이 그 문단에 단 설정을 건다
        if (caret.offset == 0 && p0.length > 0 || p0.length == 0) {
            checkpoint()
            p0.pfmt = p0.pfmt.copy(columnBreak = false, colSet = n.coerceIn(1, 4), colParallel = parallel)
            p0.version++
            changed()
            return
        }
        // Otherwise the paragraph is split at the caret, and the column setting goes on the new
        // paragraph that now holds the caret.
        newParagraph(false)
        val p = doc.para(caret.block)
        p.pfmt = p.pfmt.copy(columnBreak = false, colSet = n.coerceIn(1, 4), colParallel = parallel)
        p.version++
        changed()
    }

    fun pageBreak() {
        if (!editable()) return
        newParagraph(false)
        val p = doc.para(caret.block)
        p.pfmt = p.pfmt.copy(pageBreakBefore = true)
        p.version++
        changed()
    }

    fun insertImage(f: File) {
        if (!editable()) return
        insertImageBytes(f.readBytes())
    }

    fun insertLicense(badge: ByteArray, text: String) {
        if (!editable()) return
        insertImageBytes(badge)
        typeText(text)
    }

    internal fun selectedChart(): DocumentChart.Data? =
        selObj?.let { (doc.blocks.getOrNull(it) as? EObject)?.chartData }

    internal fun replaceChart(bytes: ByteArray, data: DocumentChart.Data) {
        if (!editable()) return
        val b = selObj ?: return
        val o = doc.blocks.getOrNull(b) as? EObject ?: return
        val im = o.block as? Block.Image ?: return
        val id = "user-${System.nanoTime()}.png"
        checkpoint()
        val old = o.images
        // The chart gets a fresh id; the new loader returns the new bytes for that id and
        // delegates any other id to the old object's loader.
        doc.blocks[b] = EObject(im.copy(imageId = id)) { if (it == id) bytes else old.load(it) }
            .also { it.chartData = data }
            .inherit(o)
        changed()
    }

    internal fun insertImageBytes(bytes: ByteArray, chartData: DocumentChart.Data? = null) {
        if (!editable()) return
        commitComposition()
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: run {
            MDialog.info(root, "그림을 넣지 못했습니다", "PNG·JPG·GIF·BMP 그림 파일을 골라 주세요.")
            return
        }
        // 픽셀을 포인트로 바꾼 뒤 본문 영역에 맞춰 줄인다
        var w = img.width * 0.75f
        var h = img.height * 0.75f
        val cpg = pgOfBlock(caret.block)
        val maxW = cpg.contentWidth
        if (w > maxW) {
            h *= maxW / w
            w = maxW
        }
        val maxH = cpg.contentHeight * 0.8f
        if (h > maxH) {
            w *= maxH / h
            h = maxH
        }
        // nanoTime makes the id unique per insert; the extension comes from imageKind, with png
        // used when that returns null.
        val id = "user-${System.nanoTime()}.${imageKind(bytes)?.first ?: "png"}"
        checkpoint()
        // The loader serves bytes only for this object's own id and returns null for anything
        // else.
        val obj = EObject(Block.Image(id, w, h, Align.CENTER)) { if (it == id) bytes else null }
            .also { it.chartData = chartData }
        val at = caret.block + 1
        doc.blocks.add(at, obj)
        // Without a following paragraph the caret would have nowhere to go after the object, so
        // one is added with the caret paragraph's pfmt and current format.
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) {
            doc.blocks.add(at + 1, EPara(pfmt = doc.para(caret.block).pfmt, endFmt = currentFmt()))
        }
        caret = Pos(at + 1, 0)
        anchor = caret
        changed()
    }

    fun insertTable(rows: Int, cols: Int, header: Boolean = false) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        // fontOverride is shared TableTools state; the finally block resets it even if empty()
        // throws.
        val t = try {
            TableTools.fontOverride = currentFmt().font
            TableTools.empty(rows, cols, pgOfBlock(caret.block).contentWidth, header)
        } finally {
            TableTools.fontOverride = null
        }
        val obj = EObject(t) { null }
        val at = caret.block + 1
        doc.blocks.add(at, obj)
        if (at + 1 >= doc.blocks.size || doc.blocks[at + 1] !is EPara) {
            doc.blocks.add(at + 1, EPara(pfmt = doc.para(caret.block).pfmt, endFmt = currentFmt()))
        }
        caret = Pos(at + 1, 0)
        anchor = caret
        changed()
        // Cell editing starts after the current event finishes; if tableGrid finds no grid for the
        // new block, the table dialog opens instead.
        SwingUtilities.invokeLater {
            if (tableGrid(at) != null) startCellEdit(CellRef(at, 0, 0)) else editTable(at)
        }
    }

    fun editTable(block: Int) {
        val o = doc.blocks.getOrNull(block) as? EObject ?: return
        val t = o.block as? Block.Table ?: return
        if (!editable()) return
        // A null dialog result returns before checkpoint(), leaving the document untouched.
        val r = TableTools.editDialog(root, t, pgOfBlock(block).contentWidth) ?: return
        commitComposition()
        checkpoint()
        // 대화상자가 Notice를 돌려주면 표를 지운다
        if (r is Block.Notice) {
            doc.blocks.removeAt(block)
            // After removal the first block must be a paragraph, covering the case where the table
            // was the only or first block.
            if (doc.blocks.isEmpty() || doc.blocks.first() !is EPara) {
                doc.blocks.add(0, EPara())
            }
            // The removed index is clamped to the last block before searching for the nearest
            // paragraph.
            caret = nearestPara(block.coerceAtMost(doc.blocks.size - 1), true)
            anchor = caret
        } else {
            doc.blocks[block] = EObject(r, o.images).inherit(doc.blocks[block])
        }
        changed()
    }

    val inCells: Boolean get() = cellEd != null || cellSel != null

    fun selectTable(b: Int) {
        if (tableOf(b) == null) return
        // Selecting a whole table ends any cell edit and drops the cell selection first.
        endCellEdit(true)
        cellSel = null
        selObj = b
        canvas.repaint()
        onStatus?.invoke()
    }

    /**
     * The block just before the caret wins over the one just after it.
     */
    fun nearTable(): Int? =
        listOf(caret.block - 1, caret.block + 1).firstOrNull {
            (doc.blocks.getOrNull(it) as? EObject)?.block is Block.Table
        }

    private fun objectAt(pt: Point): Int? {
        val pi = pageAtY(pt.y)
        val o = pageOrigin(pi)
        // Screen coordinates become page units by subtracting the page origin and dividing by
        // scale; tol is 3 screen pixels, so at scale 1.5 it is 2 page units.
        val x = (pt.x - o.x) / scale
        val y = (pt.y - o.y) / scale
        val page = lay.pages[pi]
        val tol = 3f / scale

        fun inside(ob: ObjBox): Boolean =
            x >= ob.x - tol && x <= ob.x + ob.w + tol &&
                y >= ob.top - tol && y <= ob.top + ob.height + tol

        // 떠 있는 개체(위에 그려진 것부터) → 줄 안 개체 → 글줄에 걸리지 않는 글 뒤 개체
        page.objs.asReversed().firstOrNull { it.floating && it.wrap != Wrap.BEHIND && inside(it) }
            ?.let { return it.block }
        // Inline objects match on the vertical band alone, since they occupy the full line height.
        page.objs.firstOrNull { !it.floating && y >= it.top && y < it.top + it.height }
            ?.let { return it.block }
        // A behind-text object is picked only where the point is not over a text line, with 2
        // units of slack at each line end.
        page.objs.firstOrNull {
            it.wrap == Wrap.BEHIND && inside(it) && page.lines.none { ln ->
                y >= ln.top && y < ln.top + ln.height &&
                    x >= ln.xs.first() - 2f && x <= ln.xs.last() + 2f
            }
        }?.let { return it.block }
        return null
    }

    fun setPage(p: PageSetup) {
        if (!editable()) return
        checkpoint()
        // A negative index means no section start precedes the caret, so the document-level page
        // setup changes.
        val i = doc.secStartOf(caret.block)
        if (i < 0) {
            doc.page = p
        } else {
            // An EPara's section is changed in place, while an EObject is rebuilt with its chart
            // data, hide flag and header/footer changes carried over.
            when (val b: EBlock = doc.blocks[i]) {
                is EPara -> b.sec = b.sec?.copy(page = p)
                is EObject -> doc.blocks[i] = EObject(b.block, b.images).also {
                    it.chartData = b.chartData
                    it.sec = b.sec?.copy(page = p)
                    it.hide = b.hide
                    it.hfChanges = b.hfChanges
                }
            }
        }
        // Cached header/footer state in the painter is cleared, and the ruler is refreshed because
        // the page geometry it shows may differ.
        painter.clearHf()
        changed()
        ruler.revalidate()
        ruler.repaint()
    }

/*
 * Implements paragraph-level editing commands on an EDoc: applying and saving styles, outline
 * levels, bullet and numbered lists, case changes, clearing character formatting, page navigation
 * and text for character counts. Mutating commands follow one order: check editable(), commit the
 * composition, call checkpoint(), take the sel() range, change each EPara in that block range and
 * bump its version, then call changed(). List state lives in pfmt.list (0 none, 1 bullet, 2
 * numbered) and listLevel, while the visible marker is literal text at the start of the paragraph.
 * Because inserting or deleting marker text shifts offsets, caret and anchor are shared state that
 * list code must adjust together.
 */
    /** 커서/선택 단락을 지정 스타일로 바꾼다. */
    fun applyStyle(name: String) {
        // Lookup order is built-in STYLES, then the user style, then the first document paragraph
        // carrying the same style name; each later source is consulted only when the earlier ones
        // miss.
        val ov = if (name in STYLES) null else UserStyles.get(name)   // 사용자 스타일
        // 문서 안의 같은 이름 스타일: 그 문단의 글자/문단 모양을 복제해 씀.
        val docSrc = if (name in STYLES || ov != null) null
            else doc.blocks.firstOrNull { (it as? EPara)?.pfmt?.style == name } as? EPara
        // If no source supplies the transforms, the method returns before touching the document.
        val (cfn, pfn) = STYLES[name]
            ?: ov?.let { { c: CharFmt -> userCharFmt(it, c) } to { p: ParaFmt -> userParaFmt(it, p) } }
            ?: docSrc?.let { s ->
                val f0 = s.fmts.firstOrNull { !it.special } ?: s.endFmt
                ({ c: CharFmt -> copyCharFmt(f0, c) }) to ({ p: ParaFmt -> docParaFmt(s, p) })
            }
            ?: return
        val sname = if (name == "바탕글") "" else name          // 기본 스타일은 이름을 비운다.
        // 개요 수준: 사용자 스타일 > 문서 복제 문단 > 내장 스타일 순.
        val ol = ov?.pf?.outline ?: docSrc?.pfmt?.outline ?: StyleNames.outlineOf(name)
        if (!editable()) return
        // The pending composition is committed before the checkpoint so the paragraphs about to be
        // changed already contain that text.
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        for (bi in s0.block..s1.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            p.pfmt = pfn(p.pfmt).copy(style = sname, outline = ol)
            // Special characters keep their own format; endFmt, the fallback format when a
            // paragraph has no ordinary character, is converted too.
            for (i in 0 until p.length) if (!p.fmts[i].special) p.fmts[i] = cfn(p.fmts[i])
            p.endFmt = cfn(p.endFmt)
            p.version++
        }
        changed()
    }

    /** 캐럿 문단의 스타일 이름. */
    fun styleNow(): String = doc.para(caretBlock()).pfmt.style

    /** 문서 단락에만 있는 스타일 이름(내장 스타일과 사용자 스타일 제외). */
    fun docStyles(): List<String> = doc.blocks.mapNotNull { (it as? EPara)?.pfmt?.style?.takeIf { n -> n.isNotEmpty() } }
        .distinct().filter { it !in STYLES && UserStyles.get(it) == null }

    /** 캐럿 문단의 글자/문단 모양을 `name` 스타일로 저장하고, 편집할 수 있으면 그 문단에도 적용.
     *  `outline`은 그 단락의 개요 수준. */
    fun saveStyleFromCaret(name: String, outline: Int = 0) {
        val p = doc.para(caretBlock())
        val c = p.fmts.firstOrNull { !it.special } ?: p.endFmt
        // The saved character format is the first non-special character's format, or endFmt for an
        // empty paragraph.
        UserStyles.put(UserStyles.Def(name, c, p.pfmt.copy(outline = outline, style = name)))
        if (editable()) { checkpoint(); p.pfmt = p.pfmt.copy(outline = outline, style = name); p.version++; changed() }
    }

    /** 선택 문단을 개요 수준 [level](0..7로 제한)으로. */
    fun setOutline(level: Int) {
        if (!editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        for (bi in s0.block..s1.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            // Out-of-range levels are clamped, so 9 becomes 7 and -1 becomes 0.
            p.pfmt = p.pfmt.copy(outline = level.coerceIn(0, 7)); p.version++
        }
        changed()
    }

    /**
     * A paragraph with list 0 still counts as a list when firstLine is within 0.1 of -listIndent;
     * for example, with listIndent 14, a firstLine of -14 gives abs(0) < 0.1.
     */
    private fun listMarker(p: EPara): String? = when {
        p.pfmt.list != 0 -> ListMarks.prefix.find(p.text)?.value
        kotlin.math.abs(p.pfmt.firstLine + listIndent) < 0.1f -> listPrefix.find(p.text)?.value
        else -> null
    }

    /** 문서의 목록 문단 앞 표식을 다시 매긴다. 번호 목록은 수준별 카운터를 쓰고, 한 수준의 번호가
     *  오르면 그 아래 수준 카운터를 0으로 되돌린다. 사이에 끼인 일반 단락은 번호를 끊지 않음. */
    private fun renumberLists() {
        // One counter for each list level 0..6; bullets leave the counters alone.
        var c = IntArray(7)
        doc.blocks.forEachIndexed { bi, b ->
            val p = b as? EPara ?: return@forEachIndexed
            if (p.pfmt.list == 0) return@forEachIndexed
            val lv = p.pfmt.listLevel.coerceIn(0, 6)
            // Numbered levels 0, 1, 1, 0 give c0=1, c1=1, c1=2, then c0=2 with c1 reset to 0.
            val want = if (p.pfmt.list == 1) "• " else { c[lv]++; for (k in (lv + 1) until 7) c[k] = 0; ListMarks.number(lv, c[lv]) }
            val have = ListMarks.prefix.find(p.text)?.value
            // A marker that is already correct is left alone, so the version is not bumped.
            if (have == want) return@forEachIndexed
            // The new marker takes the plain form of the format at offset 0.
            val f = p.fmtAt(0).plain
            val old = have?.length ?: 0; if (old > 0) p.delete(0, old); p.insert(0, want, f); p.version++
            caret = renumberListsAdjust(bi, old, want, caret); anchor = renumberListsAdjust(bi, old, want, anchor)
        }
    }

    /** 선택한 목록 문단의 수준을 [d]만큼 바꾸고(0..6), 수준당 왼쪽 들여쓰기 20pt를 맞춘다. */
    fun listLevel(d: Int) {
        if (!editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        for (bi in s0.block..s1.block) {
            val p = doc.blocks.getOrNull(bi) as? EPara ?: continue
            if (p.pfmt.list == 0) continue
            // A level that would leave 0..6 is clamped, and an unchanged level skips the
            // paragraph.
            val nl = (p.pfmt.listLevel + d).coerceIn(0, 6)
            if (nl == p.pfmt.listLevel) continue
            // Going from level 0 to 2 with indentLeft 34 gives 74; going down never goes below 0.
            val ind = (p.pfmt.indentLeft + (nl - p.pfmt.listLevel) * 20f).coerceAtLeast(0f)
            p.pfmt = p.pfmt.copy(listLevel = nl, indentLeft = ind)
            p.version++
        }
        changed()
    }

    /** 목록 들여쓰기(listIndent + listLevel*20)를 빼고 목록 속성과 첫 줄 들여쓰기를 끈 문단 모양. */
    private fun withoutListIndent(f: ParaFmt): ParaFmt =
        f.copy(indentLeft = (f.indentLeft - listIndent - f.listLevel * 20f).coerceAtLeast(0f),
            firstLine = 0f, list = 0, listLevel = 0)

    /** 문단 앞 목록 표식을 지우고 목록 들여쓰기를 되돌린다. */
    private fun removeListMarker(p: EPara, marker: String) {
        p.delete(0, marker.length)
        // The list flags and indents are reset together with the text, so the paragraph becomes an
        // ordinary one.
        p.pfmt = withoutListIndent(p.pfmt)
    }

    /** 캐럿이 목록 표식 안에 있으면 표식 뒤로 옮긴다. */
    private fun movePastListMarker() {
        val marker = listMarker(doc.para(caret.block)) ?: return
        // Only a caret inside the marker is moved, and the selection collapses to the end of the
        // marker.
        if (caret.offset < marker.length) {
            caret = Pos(caret.block, marker.length)
            anchor = caret
        }
    }

    /** 글머리표 적용·해제 — 단락 시작에 접두문자("• " 또는 "1. 2. ...")를 넣거나 제거한다.
     *  `numbered` → 순번(1부터 증가), 아니면 글머리. 모든 선택 문단이 이미 켜져 있으면 전부 끈다. */
    fun bullets(numbered: Boolean) {
        if (!editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        // A selection ending at offset 0 of a later block excludes that block; for example,
        // (2,x)..(4,0) covers blocks 2..3.
        val last = if (s0.block < s1.block && s1.offset == 0) s1.block - 1 else s1.block
        val paras = (s0.block..last).filter { doc.blocks[it] is EPara }
        // 선택 문단이 모두 같은 종류의 목록이면 끈다.
        val allHave = paras.all { doc.para(it).pfmt.list == (if (numbered) 2 else 1) }
        // Numbering restarts at 1 for each call and counts only the selected paragraphs.
        var n = 1
        for (bi in paras) {
            val p = doc.para(bi)
            // 기존 표식이 있으면 지우고 목록 들여쓰기를 되돌린다.
            val old = listMarker(p)?.also { removeListMarker(p, it) }
            var inserted = 0
            if (!allHave) {
                // 켤 때: 표식을 넣고 왼쪽 들여쓰기 +14pt, 첫 줄 -14pt(내어쓰기).
                val mk = if (numbered) "${n++}. " else "• "
                p.insert(0, mk, p.fmtAt(0).plain)
                inserted = mk.length
                // Turning the list on resets listLevel to 0 whatever level the paragraph had
                // before.
                p.pfmt = p.pfmt.copy(list = if (numbered) 2 else 1,
                    indentLeft = p.pfmt.indentLeft + 14f, firstLine = -14f, listLevel = 0)
            }
            // 지우고 넣은 표식 길이만큼 캐럿과 앵커를 옮긴다.
            caret = bulletsAdjust(bi, old, inserted, caret); anchor = bulletsAdjust(bi, old, inserted, anchor)
            p.version++
        }
        changed()
    }

    /** 글자 서식 초기화 — 선택/캐럿 글자의 글자 모양을 기본으로 되돌린다. 문단 모양은 건드리지 않는다. */
    fun clearFormat() {
        // Only the listed character attributes are reset; copy keeps every other field of the old
        // format.
        applyChar { old -> old.copy(size = 10f, bold = false, italic = false, underline = false,
            strike = false, color = 0xFF000000.toInt(), highlight = 0, sup = false,
            sub = false, ratio = 100, spacing = 0) }
    }

    /** 선택 글자의 대소문자를 바꾼다: 선택에 대문자가 아닌 글자가 있으면 대문자로, 아니면 소문자로. */
    fun changeCase() {
        if (!hasSel || !editable()) return
        commitComposition(); checkpoint()
        val (s0, s1) = sel()
        val txt = doc.plainText(s0, s1)
        // "AbC" differs from its upper case, so it becomes upper case; "ABC" becomes lower case.
        // Locale.ROOT keeps the test independent of the user's locale.
        val up = txt != txt.uppercase(Locale.ROOT)
        for (bi in s0.block..s1.block) {
            val p = doc.blocks[bi] as? EPara ?: continue
            val from = if (bi == s0.block) s0.offset else 0
            val to = if (bi == s1.block) s1.offset else p.length
            for (i in from until to) {
                val c = p.text[i]
                // Converting one character at a time keeps the text length fixed, so the offsets
                // and fmts stay aligned.
                p.text.setCharAt(i, if (up) c.uppercaseChar() else c.lowercaseChar())
            }
            p.version++
        }
        changed()
    }

    /** 현재 쪽 높이(pt → px)가 뷰포트 높이에 맞도록 배율을 정한다. */
    fun fitPage() {
        // For example, a 900 px viewport with gap 20 and an 842 pt page gives 860 / 1122.67, about
        // 0.77.
        setZoom((scroll.viewport.height - gap * 2) / (pgAt(currentPage - 1).heightPt * 1.3333334f))
    }

    /** [n]쪽(1부터)의 첫 줄로 캐럿을 옮기고 그 쪽이 보이도록 스크롤한다. */
    fun gotoPage(n: Int) {
        // n is 1-based; a missing page or a page with no lines does nothing.
        val p = lay.pages.getOrNull(n - 1) ?: return
        val first = p.lines.firstOrNull() ?: return
        move(Pos(first.block, first.start), false)
        // The target rectangle starts gap pixels above the page origin and is one viewport high.
        canvas.scrollRectToVisible(Rectangle(0, pageOrigin(n - 1).y - gap, 10, scroll.viewport.height))
    }

    /** 글자 수 세기용 텍스트: 필드·각주·수식·삭제 표시 글자와 폭 없는 공백·개체 자리 문자를 뺀
     *  단락 글자와 표 안 글자. 쪽 번호 토큰도 뺀다. */
    fun countText(): String {
        val sb = StringBuilder()
        for (b in doc.blocks) {
            when (b) {
                is EPara -> {
                    for (i in 0 until b.text.length) {
                        val f = b.fmts[i]
                        val c = b.text[i]
                        // Field, note, equation and deleted characters are skipped, along with the
                        // zero-width space and the object replacement character.
                        if (f.field == null && f.note == null && f.eq == null && !f.del && c != '\u200b'
                            && c != '\ufffc') sb.append(c)
                    }
                    // Each paragraph ends with a newline, even an empty one.
                    sb.append('\n')
                }
                is EObject -> (b.block as? Block.Table)?.let { countTextBlocks(sb, listOf(it)) }
            }
        }
        return sb.toString().replace(PAGE_TOKEN, "").replace(TOTAL_TOKEN, "")
    }


    fun fullText(): String {
        val sb = StringBuilder()
        for (b in doc.blocks) when (b) {
            is EPara -> sb.append(b.text).append('\n')
            is EObject -> (b.block as? Block.Table)?.let { t -> fullTextBlocks(sb, listOf(t)) }
        }
        val metas = listOf(doc.meta0) + doc.blocks.mapNotNull { it.sec }
        for (m in metas) {
            fullTextBlocks(sb, m.header); fullTextBlocks(sb, m.footer)
            m.headerEven?.let { fullTextBlocks(sb, it) }; m.footerEven?.let { fullTextBlocks(sb, it) }
            m.headerFirst?.let { fullTextBlocks(sb, it) }; m.footerFirst?.let { fullTextBlocks(sb, it) }
        }
        return sb.toString()
    }

    // ── 문서 통계 ──
    fun stats(): Map<String, String> {
        val text = countText()
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return linkedMapOf<String, String>().apply {
            put("쪽", lay.pages.size.toString())
            put("문단", doc.blocks.count { it is EPara }.toString())
            put("낱말(어절)", "%,d".format(words))
            put("글자(공백 포함)", "%,d".format(text.replace("\n", "").length))
            put("글자(공백 빼고)", "%,d".format(text.count { !it.isWhitespace() }))
            put("표·그림", doc.objects().size.toString())
        }
    }

    // ── PDF 내보내기 ──
    fun exportPdf(target: File) {
        commitComposition()
        SearchablePdf.write(target, doc, lay.pages, painter)
    }

    // ── 하이퍼링크 편집 ──
    fun linkNow(): String? {
        val p = doc.para(caretBlock())
        val o = if (hasSel) sel().first.offset else caret.offset
        val f = p.fmts.getOrNull(o)?.link ?: p.fmts.getOrNull(o - 1)?.link
        return f
    }

    /** 선택 범위(없으면 링크 전체)에 URL을 붙이거나 지운다. 새 링크는 표시 문자열을 삽입. */
    fun setLink(url: String?, text: String? = null): Boolean {
        if (!editable()) return false
        commitComposition()
        if (hasSel) applyChar { it.copy(link = url) }
        else if (url == null) {
            val b = caretBlock(); val p = doc.para(b); val cur = linkNow() ?: return false
            var s = caret.offset; var e = caret.offset
            while (s > 0 && p.fmts[s - 1].link == cur) s--
            while (e < p.length && p.fmts[e].link == cur) e++
            checkpoint()
            for (i in s until e) p.fmts[i] = p.fmts[i].copy(link = null)
            p.version++; changed()
        } else {
            val shown = text?.takeIf { it.isNotEmpty() } ?: url.removePrefix("mailto:").removePrefix("#")
            checkpoint()
            val base = currentFmt().let { if (it.special) afterNoteFmt() else it }
            insertPlain(shown, base.copy(link = url))
            typingFmt = base.copy(link = null)
            changed()
        }
        return true
    }

    /** 하이퍼링크를 연다 — 내부 책갈피(#이름)는 그 위치로 이동, 로컬 파일은 등록된 확장자면
     *  openFileHook으로, 그 밖은 기본 앱으로, 웹은 브라우저로, 메일은 메일 앱으로. */
    fun openLink(u: String) {
        if (u.startsWith("#")) { gotoBookmark(u.removePrefix("#")); return }
        val file = when {
            u.startsWith("file:") -> try { File(URI(u)) } catch (e: Exception) { File(u.removePrefix("file:")) }
            Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(u) || u.startsWith("/") -> File(u)
            else -> null
        }
        if (file != null) {
            if (!file.exists()) { onMessage?.invoke("문서를 찾을 수 없어요: ${file.absolutePath}"); return }
            val open = openFileHook
            if (open != null && file.extension.lowercase() in
                setOf("hwp", "hwpx", "docx", "doc", "moah", "moaw", "xlsx", "xls", "pptx", "pdf", "txt"))
                { open(file); return }
            if (JOptionPane.showConfirmDialog(root, "이 파일을 열까요?\n${file.absolutePath}", "링크 열기",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return
            try { Desktop.getDesktop().open(file) } catch (_: Exception) { onMessage?.invoke("문서를 열지 못했어요") }
            return
        }
        if (!u.startsWith("http://") && !u.startsWith("https://") && !u.startsWith("mailto:")) { onMessage?.invoke("열 수 없는 주소예요: $u"); return }
        try {
            if (u.startsWith("mailto:")) Desktop.getDesktop().mail(URI(u)) else Desktop.getDesktop().browse(URI(u))
        } catch (_: Exception) { onMessage?.invoke("링크를 열지 못했어요") }
    }

    /** 클릭 좌표의 글자가 링크(하이퍼링크)면 그 주소, 아니면 null. */
    private fun linkAt(pt: Point): String? {
        val p = hit(pt)
        val para = (doc.blocks.getOrNull(p.block) as? EPara) ?: return null
        para.fmts.getOrNull(p.offset)?.link?.let { return it }
        val prev = para.fmts.getOrNull(p.offset - 1)?.link ?: return null
        return if (p.offset == para.length || para.fmts.getOrNull(p.offset)?.link == prev) prev else null
    }

    // ── 책갈피 ──
    /** (이름, 위치) 목록 — 본문을 순서대로 훑어 책갈피 글자를 찾는다. */
    fun bookmarks(): List<Pair<String, Pos>> {
        val out = mutableListOf<Pair<String, Pos>>()
        for ((bi, b) in doc.blocks.withIndex()) {
            val p = b as? EPara ?: continue
            p.fmts.forEachIndexed { i, c -> c.bookmark?.let { out.add(it to Pos(bi, i)) } }
        }
        return out
    }

    /** 캐럿(선택이 있으면 선택 시작) 자리에 책갈피 글자를 넣는다. */
    fun addBookmark(name: String): Boolean {
        if (!editable() || name.isBlank() || bookmarks().any { it.first == name }) return false
        commitComposition(); checkpoint()
        val base = currentFmt().let { if (it.special) afterNoteFmt() else it }
        val s = if (hasSel) sel().first else caret
        caret = s; anchor = s
        doc.para(s.block).insert(s.offset, "\u200B", base.copy(link = null, bookmark = name))
        caret = Pos(s.block, s.offset + 1); anchor = caret
        changed(); return true
    }

    /** 책갈피가 있는 데로 캐럿을 옮긴다. */
    fun gotoBookmark(name: String) {
        val p = bookmarks().firstOrNull { it.first == name }?.second
        if (p == null) { onMessage?.invoke("책갈피 ‘$name’이 없어요"); return }
        commitComposition()
        caret = Pos(p.block, p.offset + 1); anchor = caret   // 책갈피 글자 바로 뒤로
        afterMove(false); focus()
    }

/*
 * Adds editor actions for removing bookmarks, underlining and fixing spelling mistakes, converting
 * between Hangul and hanja, and showing the right-click text menu. Every editing action runs in
 * the same order: check editable(), commit the pending composition, call checkpoint(), edit the
 * paragraph and bump its version, reset caret and anchor, then call changed(). Spelling hits are
 * not stored; painting, lookup and the document-wide list each call Spell.check on the paragraph
 * text again. Hanja popup items capture the block and range when the popup is built, and apply
 * replaceRange only when one is chosen. Extra candidates open a modal grid dialog.
 */
    /** 이름표 제거 */
    fun removeBookmark(name: String) {
        if (!editable()) return
        // Takes the first bookmark with this name. If there is none, it returns before any
        // checkpoint is made.
        val b = bookmarks().firstOrNull { it.first == name }?.second ?: return
        commitComposition()
        checkpoint()
        val p = doc.para(b.block)
        // 앵커 자리를 지운다 (ZWSP)
        val removed = p.text[b.offset] == '\u200B'
        if (removed) p.delete(b.offset, b.offset + 1) else p.fmts[b.offset] = p.fmts[b.offset].copy(bookmark = null)
        p.version++
        // 앵커 글자를 지웠고 캐럿이 그 뒤에 있으면 하나 당겨진다
        if (removed && caret.block == b.block && caret.offset > b.offset) {
            caret = Pos(caret.block, caret.offset - 1)
        }
        // Collapses any selection onto the caret.
        anchor = caret
        changed()
    }

    /** 그릴 때 호출되는 맞춤법 밑줄 */
    private fun paintSpell(g: Graphics2D, ln: LineBox) {
        if (!Spell.live) return
        val p = doc.blocks.getOrNull(ln.block) as? EPara ?: return
        val hits = Spell.check(p.text.toString())
        if (hits.isEmpty()) return
        g.color = Color(0xE0, 0x2A, 0x2A)
        g.stroke = BasicStroke(0.7f)
        for (h in hits) {
            // Clips the hit to this line's range, so a hit that spans wrapped lines is drawn one
            // line piece at a time.
            val s = maxOf(h.start, ln.start)
            val e = minOf(h.end, ln.end)
            if (s >= e) continue
            val x0 = ln.xAt(s)
            val x1 = ln.xAt(e)
            // Draws 20% of the line's largest size below the baseline.
            val y = ln.baseline + ln.maxSize * 0.2f
            // 물결
            val path = Path2D.Float()
            path.moveTo(x0, y)
            var x = x0; var up = true
            // Zigzags up by 1.1 every 1.6 units and clamps the last point to x1. From 10 to 14 the
            // points are 11.6 (up), 13.2 (down) and 14 (up).
            while (x < x1) { x += 1.6f; path.lineTo(minOf(x, x1), if (up) y - 1.1f else y); up = !up }
            g.draw(path)
        }
    }

    /** pos에 걸린 걸 찾는다 */
    private fun spellAt(pos: Pos): Spell.Hit? {
        val p = doc.blocks.getOrNull(pos.block) as? EPara ?: return null
        // The end is inclusive, so a position just after the word still finds the hit.
        return Spell.check(p.text.toString()).firstOrNull { pos.offset in it.start..it.end }
    }

    private fun replaceRange(block: Int, s: Int, e: Int, text: String) {
        val p = doc.para(block)
        // Reads the format at s before deleting, or endFmt when s is at the end of the text. The
        // whole replacement takes this one format.
        val fm = p.fmts.getOrElse(s) { p.endFmt }
        p.delete(s, e); p.insert(s, text, fm); p.version++
        caret = Pos(block, s + text.length); anchor = caret
    }

    fun fixSpell(pos: Pos, h: Spell.Hit) {
        if (!editable()) return
        commitComposition()
        checkpoint()
        // Replaces the hit's start to end range with its suggested text, and the caret ends after
        // it.
        replaceRange(pos.block, h.start, h.end, h.right)
        changed()
    }

    /** 문서 전체의 맞춤법 틀림을 모은다 */
    fun spellAll(): List<Pair<Int, Spell.Hit>> {
        val out = ArrayList<Pair<Int, Spell.Hit>>()
        for ((bi, b) in doc.blocks.withIndex()) {
            val p = b as? EPara ?: continue
            for (h in Spell.check(p.text.toString())) out.add(bi to h)
        }
        return out
    }

    fun selectRange(block: Int, s: Int, e: Int) {
        commitComposition()
        anchor = Pos(block, s); caret = Pos(block, e); afterMove(false); canvas.repaint()
    }

    fun replaceAllSpell(wrong: String, right: String): Int =
        transformAll(Regex(Regex.escape(wrong))) { right }

    fun repaintAll() = canvas.repaint()

    // ───── 한자 변환
    /** 한자 변환(F9): 커서 앞 한글을 한자로 */
    fun hanjaConvert(anchorComp: Component? = null) {
        if (!editable()) return
        commitComposition()
        val p = doc.para(caretBlock())
        var s: Int; var e: Int
        // Uses the selection only when it lies within one block. Otherwise it scans back from the
        // caret.
        if (hasSel && sel().first.block == sel().second.block) {
            s = sel().first.offset; e = sel().second.offset
        } else {
            // 커서 앞으로 이어진 한글·한자를 잡는다
            e = caret.offset
            s = e
            // Walks back over Hangul syllables and hanja. Example: with text "ab가나" and the caret
            // at 4, s becomes 2 and the word is "가나".
            while (s > 0 && (p.text[s - 1] in '\uAC00'..'\uD7A3' || Hanja.isHanja(p.text[s - 1]))) s--
            if (s == e) { onMessage?.invoke("한자로 바꿀 한글 앞에 커서를 두세요"); return }
        }
        val word = p.text.substring(s, e)
        // 이미 한자를 포함한 단어는 한글로
        if (word.any { Hanja.isHanja(it) }) {
            checkpoint(); replaceRange(caretBlock(), s, e, Hanja.toHangul(word)); changed(); return
        }
        // Captured now so that a later choice edits this block even if the caret moves.
        val block = caretBlock()
        val pop = MPopup()
        // 어휘 한자어가 있으면 맨 위로.
        Hanja.word(word)?.let { w ->
            pop.addHeader("낱말")
            pop.addItem("$w  ($word)") {
                checkpoint(); replaceRange(block, s, e, w); changed(); focus()
            }
            pop.addHeader("한 글자씩")
        }
        val last = word.last()
        val list = Hanja.forSyllable(last)
        // Gives up only when neither a whole-word match nor any candidate for the last syllable
        // exists.
        if (list.isEmpty() && Hanja.word(word) == null) {
            onMessage?.invoke("‘$word’에 맞는 한자가 없어요"); return
        }
        if (Hanja.word(word) == null) pop.addHeader("‘$last’ 한자")
        for (h in list.take(40)) {
            val m = Hanja.meaning(h)
            pop.addItem(if (m != null) "$h   $m" else h.toString()) {
                // A single-character candidate replaces only the last syllable, the range from e-1
                // to e.
                checkpoint(); replaceRange(block, e - 1, e, h.toString()); changed(); focus()
            }
        }
        // 확장 목록에서 기본 목록 다음에 오는 한자들
        val rest = Hanja.forSyllable(last, true).drop(list.size)
        if (rest.isNotEmpty()) {
            pop.addItem("그 밖의 한자 ${rest.size}자…") { hanjaGrid(last, rest, block, e) }
        }
        // Falls back to a 1×1 rectangle at the origin when there is no caret rectangle.
        val r = caretRect() ?: Rectangle(0, 0, 1, 1)
        pop.show(canvas, r.x, r.y + r.height + 4)
    }

    /** 나머지 한자를 격자 창에서 고르게 한다 */
    private fun hanjaGrid(syl: Char, list: List<Char>, block: Int, e: Int) {
        // Lays out 12 columns, with as many rows as needed.
        val grid = JPanel(GridLayout(0, 12, 2, 2))
        val d = JDialog(SwingUtilities.getWindowAncestor(canvas), "‘$syl’ 한자", Dialog.ModalityType.APPLICATION_MODAL)
        for (h in list) {
            val b = JButton(h.toString())
            b.toolTipText = Hanja.meaning(h)
            b.font = Moa.fit(Moa.ui(20f), h.toString())
            b.margin = Insets(2, 2, 2, 2)
            b.addActionListener {
                // Closes the dialog before editing, so the modal wait ends first.
                d.dispose(); checkpoint()
                replaceRange(block, e - 1, e, h.toString()); changed(); focus()
            }
            grid.add(b)
        }
        val sc = JScrollPane(grid)
        sc.preferredSize = Dimension(560, 360)
        d.contentPane = sc
        d.pack()
        d.setLocationRelativeTo(canvas)
        d.isVisible = true
    }

    /** 글 영역의 오른쪽 클릭 메뉴 */
    private fun textMenu(pt: Point) {
        val pos = hit(pt)
        // A click inside the current selection keeps it, so cut and copy act on it. A click
        // outside moves the caret there.
        if (!hasSel || sel().first > pos || pos > sel().second) move(pos, false)
        val pop = MPopup()
        spellAt(pos)?.let { h ->
            pop.addHeader("맞춤법: ‘${h.wrong}’")
            pop.addItem("‘${h.right}’(으)로 바꾸기") { fixSpell(pos, h); focus() }
            pop.addItem("이 말 무시") { Spell.ignored.add(h.wrong); canvas.repaint() }
            pop.addSep()
        }
        pop.addItem("잘라내기", hint = "Ctrl+X") { cut() }
        pop.addItem("복사하기", hint = "Ctrl+C") { copy() }
        pop.addItem("붙이기", hint = "Ctrl+V") { paste() }
        pop.addSep()
        // The link items depend on the clicked point, not on the caret.
        val lk = linkAt(pt)
        if (lk != null) {
            pop.addItem("링크 열기") { openLink(lk) }
            pop.addItem("링크 고치기…") { Dialogs.hyperlink(this) }
            pop.addItem("링크 지우기") { setLink(null) }
        } else {
            pop.addItem("하이퍼링크…") { Dialogs.hyperlink(this) }
        }
        pop.addItem("책갈피…") { Dialogs.bookmark(this) }
        pop.addItem("한자로 바꾸기", hint = "F9") { hanjaConvert() }
        pop.addSep()
        pop.addItem("글자 모양…", hint = "Alt+L") { Dialogs.charShape(this) }
        pop.addItem("문단 모양…", hint = "Alt+T") { Dialogs.paraShape(this) }
        pop.show(canvas, pt.x, pt.y)
    }

/*
 * Rebuilds an index section at the end of the document and rewrites paragraph text within the
 * selection or the whole document. Each editing method follows the same order: return if not
 * editable, commit the pending composition, take an undo checkpoint before the first change,
 * mutate the blocks or the text, then move the caret and call changed(). The index is recognised
 * by the "색인" bookmark on its title and by the index-paragraph check, so a rebuild can first
 * remove the previous one.
 */
    // ── 찾아보기(색인) ──────────────────────

    /** 찾아보기 제목 문단인지 — "색인" 책갈피가 붙은 글자가 있으면 제목으로 본다. */
    private fun isIndexTitle(b: EBlock): Boolean =
        (b as? EPara)?.let { p -> p.length > 0 && p.fmts.any { it.bookmark == "색인" } } == true

    /** 찾아보기 항목·머리 글자 문단인지 — "#색인" 링크가 붙은 글자가 있으면. */
    private fun isIndexPara(b: EBlock): Boolean =
        (b as? EPara)?.let { p -> p.length > 0 && p.fmts.any { it.link == "#색인" } } == true

    /** 차례 줄인지 — 글자마다 제목을 가리키는 "#이름" 링크가 있고 탭 뒤에 쪽 번호가 온다. */
    private fun isTocPara(b: EBlock): Boolean = (b as? EPara)?.let { p ->
        p.length > 0 && p.text.contains('\t') && p.fmts.all { it.link?.startsWith("#") == true && it.link != "#색인" } } == true

    /** 현재 찾아보기에 들어 있는 낱말(탭 앞부분). */
    fun indexWords(): List<String> =
        doc.blocks.filter { isIndexPara(it) }
            .map { (it as EPara).text.toString() }
            .filter { it.contains('\t') }
            .map { it.substringBefore('\t').trim() }
            .filter { it.isNotEmpty() }

    fun insertIndex(words0: List<String>) {
        if (!editable()) return
        // Words are trimmed, blanks and duplicates are dropped, and the rest are sorted in natural
        // String order, which also fixes the order of the entries and their head letters.
        val words = words0.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        commitComposition()
        checkpoint()
        // 이전 찾아보기 제거
        var i = 0
        // The counter only advances when nothing is removed, because removeAt shifts the next
        // block into slot i.
        while (i < doc.blocks.size) {
            if (isIndexPara(doc.blocks[i]) || isIndexTitle(doc.blocks[i])) doc.blocks.removeAt(i) else i++
        }
        // When no words remain, the call only removes the old index, and the caret goes back to
        // the start because its old block may be gone.
        if (words.isEmpty()) {
            caret = Pos(0, 0); anchor = caret
            changed()
            onMessage?.invoke("찾아보기를 지웠어요")
            return
        }
        // 낱말마다 나오는 쪽 번호 모으기 (목차 문단은 건너뜀)
        val lay = Layouter().layout(doc)
        val hits = LinkedHashMap<String, TreeSet<Int>>()
        for (w in words) {
            val set = TreeSet<Int>()
            for ((bi, b) in doc.blocks.withIndex()) {
                val p = b as? EPara ?: continue
                if (isTocPara(p)) continue
                val t = p.text.toString()
                var k = t.indexOf(w)
                while (k >= 0) {
                    set.add(pageOf(lay, bi, k))
                    k = t.indexOf(w, k + w.length)
                }
            }
            hits[w] = set
        }
        val base = CharFmt.DEFAULT
        // at is the slot the title will take, and the caret is placed there at the end.
        val at = doc.blocks.size
        val last = doc.blocks.lastOrNull() as? EPara
        val pg = doc.pageOf(at - 1)
        val title = EPara(
            pfmt = ParaFmt.DEFAULT.copy(
                align = Align.CENTER, spaceAfter = 8f,
                pageBreakBefore = last != null && last.length > 0),
            endFmt = base.copy(size = 15f, bold = true))
        title.insert(0, "찾아보기", base.copy(size = 15f, bold = true, bookmark = "색인"))
        doc.blocks.add(title)
        // 첫소리가 바뀔 때마다 머리 글자 문단을 둔다
        var head: Char? = null
        // hits is a LinkedHashMap, so entries come out in sorted word order. A head paragraph is
        // added before the first word and whenever Hanja.chosung of a word's first character
        // differs from the previous one.
        for ((w, set) in hits) {
            val h = Hanja.chosung(w.first())
            if (head == null || h != head) {
                head = h
                doc.blocks.add(EPara(
                    pfmt = ParaFmt.DEFAULT.copy(spaceBefore = 6f),
                    endFmt = base.copy(bold = true)).also {
                    it.insert(0, h.toString(), base.copy(bold = true, link = "#색인"))
                })
            }
            val p = EPara(
                pfmt = ParaFmt.DEFAULT.copy(
                    align = Align.LEFT, indentLeft = 10f,
                    tabs = listOf(TabStop(pg.colWidth - 12f, Align.RIGHT))),
                endFmt = base)
            // Each entry reads "word<tab>pages", with the pages pushed to a right tab 12 units
            // short of the column width. A word with no hits shows a dash.
            p.insert(0, w + "\t" + (if (set.isEmpty()) "—" else set.joinToString(", ")),
                base.copy(link = "#색인"))
            doc.blocks.add(p)
        }
        caret = Pos(at, 0); anchor = caret
        changed()
        onMessage?.invoke("찾아보기를 만들었어요(낱말 ${words.size}개) — 다시 만들면 새로 고칩니다")
    }

    /** 차례 만들기 — tocOpts에 따라 제목 문단을 모아 캐럿 문단 앞에 차례를 넣는다. 있던 차례는 지운다. */
    fun insertToc() {
        if (!editable() || cellEd != null) return
        commitComposition(); checkpoint()
        var at = caret.block
        var i = 0
        while (i < doc.blocks.size) {
            val b = doc.blocks[i]
            if (isTocPara(b) || (b as? EPara)?.fmts?.any { it.bookmark == "차례" } == true) { doc.blocks.removeAt(i); if (i < at) at-- } else i++
        }
        if (doc.blocks.isEmpty()) doc.blocks.add(EPara())
        at = at.coerceIn(0, doc.blocks.size - 1)
        // 개요 수준, 고른 스타일의 순서, 또는 진하고 큰 글자(16pt 이상 1수준, 13pt 이상 2수준)로 수준을 정한다
        val o = tocOpts
        val heads = ArrayList<Triple<Int, Int, String>>()
        for ((bi, b) in doc.blocks.withIndex()) {
            val p = b as? EPara ?: continue
            if (p.text.isBlank()) continue
            val f = p.fmts.firstOrNull { !it.special } ?: p.endFmt
            val lv = when (o.mode) {
                1 -> o.styles.indexOf(p.pfmt.style) + 1
                2 -> if (!f.bold) 0 else if (f.size >= 16f) 1 else if (f.size >= 13f) 2 else 0
                else -> p.pfmt.outline
            }
            if (lv !in 1..o.maxLevel) continue
            // 제목에 책갈피가 없으면 맨 앞에 책갈피 글자를 넣어 차례 줄이 가리키게 한다
            val name = p.fmts.firstNotNullOfOrNull { it.bookmark } ?: "차례${bi + 1}".also {
                p.insert(0, "\u200B", f.plain.copy(bookmark = it)); p.version++
            }
            heads.add(Triple(bi, lv, name))
        }
        tocHasOutline = heads.isNotEmpty()
        if (heads.isEmpty()) { changed(); onMessage?.invoke("차례에 넣을 제목이 없어요"); return }
        val base = CharFmt.DEFAULT
        val pg = doc.pageOf(at)
        val title = EPara(pfmt = ParaFmt.DEFAULT.copy(align = Align.CENTER, spaceAfter = 8f),
            endFmt = base.copy(size = 15f, bold = true))
        title.insert(0, "차례", base.copy(size = 15f, bold = true, bookmark = "차례"))
        val rows = heads.map { (_, lv, _) ->
            EPara(pfmt = ParaFmt.DEFAULT.copy(indentLeft = (lv - 1) * 12f,
                tabs = listOf(TabStop(pg.colWidth - 2f, Align.RIGHT))), endFmt = base)
        }
        doc.blocks.add(at, title); doc.blocks.addAll(at + 1, rows)
        val headsNow = heads.map { (bi, lv, n) -> Triple(shiftedForToc(at, rows, bi), lv, n) }
        // 줄을 한 번 채워 배치한 뒤, 그 배치에서 읽은 쪽 번호로 다시 채운다
        fillToc(headsNow, rows, this, base, emptyMap())
        val l = layouter.layout(doc)
        fillToc(headsNow, rows, this, base, headsNow.associate { it.first to pageOf(l, it.first, 0) })
        caret = Pos(at, 0); anchor = caret
        changed()
    }

    // ── 선택 영역 ──────────────────────

    fun selectedText(): String = if (hasSel) sel().let { doc.plainText(it.first, it.second) } else ""

    fun collapseToEnd() {
        val b = sel().second
        caret = b; anchor = b
        afterMove(false)
    }

    fun eraseSelection() {
        if (!hasSel || !editable()) return
        commitComposition()
        checkpoint()
        deleteSelection()
        changed()
    }

    /**
     * An empty match list means there are no results yet, so the find UI is opened instead of
     * moving to a match.
     */
    fun findAgain() {
        if (matches.isEmpty()) showFind(false) else gotoMatch(1)
    }

    /** 선택한 글자를 [f]로 바꾼다. 바뀐 것이 있으면 true. */
    fun transformSelection(f: (String) -> String): Boolean {
        if (!hasSel || !editable()) return false
        commitComposition()
        val (a, b) = sel()
        var any = false
        var endOff = b.offset
        // The plan is built before the checkpoint, so a transform that changes nothing returns
        // false and adds no undo entry. The first block starts at a.offset, the last ends at
        // b.offset, and the blocks between are taken whole.
        val plan = (a.block..b.block).mapNotNull { bi ->
            (doc.blocks[bi] as? EPara)?.let { p ->
                val s0 = if (bi == a.block) a.offset else 0
                val e0 = if (bi == b.block) b.offset else p.length
                val old = p.text.substring(s0, e0)
                val nw = f(old)
                if (nw != old) Triple(bi, s0 to e0, nw) else null
            }
        }
        if (plan.isEmpty()) return false
        checkpoint()
        for ((bi, r, nw) in plan) {
            val p = doc.para(bi)
            val (s0, e0) = r
            // Overwriting characters in place keeps each one's formatting. A change in length
            // replaces the range with the formatting of its first character, and only the last
            // block updates endOff so the selection end follows the new length.
            if (nw.length == e0 - s0) {
                // 길이가 같으면 서식을 그대로 두고 글자만 바꾼다
                for (i in nw.indices) p.text.setCharAt(s0 + i, nw[i])
            } else {
                val fm = if (s0 < p.length) p.fmts[s0] else p.endFmt
                p.delete(s0, e0)
                p.insert(s0, nw, fm)
                if (bi == b.block) endOff = s0 + nw.length
            }
            p.version++
            any = true
        }
        anchor = a
        caret = Pos(b.block, endOff.coerceAtMost(doc.para(b.block).length))
        changed()
        return any
    }

    /** 문서 전체에서 [rx]에 맞는 곳을 [repl]의 결과로 바꾸고 바꾼 개수를 돌려준다. */
    fun transformAll(rx: Regex, repl: (MatchResult) -> String): Int {
        if (!editable()) return 0
        commitComposition()
        var n = 0
        var first = true
        for (bi in 0 until doc.blocks.size) {
            val p = doc.blocks[bi] as? EPara ?: continue
            // 뒤에서부터 바꿔야 앞쪽 위치가 어긋나지 않는다
            val ms = rx.findAll(p.text).toList().asReversed()
            for (m in ms) {
                if (first) { checkpoint(); first = false }
                val r = repl(m)
                val fm = p.fmts.getOrElse(m.range.first) { p.endFmt }
                p.delete(m.range.first, m.range.last + 1)
                p.insert(m.range.first, r, fm)
                n++
            }
            if (ms.isNotEmpty()) p.version++
        }
        if (n > 0) changed()
        return n
    }

    fun sortParagraphs(descending: Boolean, numeric: Boolean) {
        if (!editable()) return
        commitComposition()
        // Without a selection the whole document is sorted.
        val (a, b) = if (hasSel) sel() else Pos(0, 0) to Pos(doc.blocks.size - 1, 0)
        val idx = (a.block..b.block).filter { doc.blocks[it] is EPara }
        if (idx.size < 2) return
        checkpoint()
        val paras = idx.map { doc.para(it) }
        val coll = Collator.getInstance(Locale.KOREAN)
        val cmp: Comparator<EPara> =
            if (numeric) compareBy { it.text.toString().trim().takeWhile { c -> c.isDigit() || c == '.' || c == '-' }.toDoubleOrNull() }
            else Comparator { x, y -> coll.compare(x.text.toString(), y.text.toString()) }
        val sorted = paras.sortedWith(if (descending) cmp.reversed() else cmp)
        // Sorted paragraphs go back into the same slots, so blocks that are not paragraphs keep
        // their positions.
        idx.forEachIndexed { i, bi -> doc.blocks[bi] = sorted[i] }
        anchor = Pos(idx.first(), 0)
        caret = Pos(idx.last(), doc.para(idx.last()).length)
        changed()
    }

/*
 * Implements the document editor view. It holds the editable document, its layout and a
 * caret/anchor pair, and offers helpers for exporting a selection or a page image, counting fonts,
 * moving between table cells by keyboard, selecting table cells, setting up printing and
 * watermarks, and extracting text. Whenever the document's blocks are replaced, the layout is
 * recomputed before any position is read from it. Cell key handlers either jump to another cell
 * through startCellEdit, or close the edit with endCellEdit and return the caret to the nearest
 * paragraph.
 */
    /** 선택 범위만 잘라 낸 문서. 선택이 없으면 null. */
    fun selectionDoc(): EDoc? {
        if (!hasSel) return null
        val (a, b) = sel()
        val out = ArrayList<EBlock>()
        for (bi in a.block..b.block) {
            val x = doc.blocks[bi]
            if (x is EPara) {
                // Only the first and last selected paragraphs are cut; middle ones run from 0 to
                // their full length. For example, block 2 offset 5 to block 4 offset 3 gives block
                // 2 from 5 to its end, all of block 3, and block 4 from 0 to 3.
                val s0 = if (bi == a.block) a.offset else 0
                val e0 = if (bi == b.block) b.offset else x.length
                out.add(x.slice(s0, e0).also { it.pfmt = x.pfmt })
            } else {
                // Non-paragraph blocks are added as the same object and are never trimmed, even if
                // only partly selected.
                out.add(x)
            }
        }
        // The result reuses the source document's page setup, notes and images, so references to
        // them still resolve.
        return EDoc(doc.page, out).also {
            it.notes = doc.notes
            it.images = doc.images
        }
    }

    fun pageImage(i: Int, dpi: Float = 150f): BufferedImage {
        commitComposition()
        val pg = pgAt(i)
        // Page sizes are in points (1/72 inch), so the scale is dpi/72. At 150 dpi, a 595 pt wide
        // page becomes 1239 pixels (595 × 2.0833, truncated).
        val s = dpi / 72f
        val img = BufferedImage((pg.widthPt * s).toInt(), (pg.heightPt * s).toInt(), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.scale(s.toDouble(), s.toDouble())
        painter.paintPage(g, doc, lay.pages[i], total = lay.pages.size)
        g.dispose()
        return img
    }

    /** 캐럿이 있는 페이지 번호 (1부터). */
    val currentPage: Int
        get() = (lay.pages.indexOfFirst { p ->
            p.lines.any { it.block == caret.block && caret.offset >= it.start && caret.offset <= it.end }
        } + 1).coerceAtLeast(1)

    /** 글꼴 이름별 사용 횟수. 글꼴 지정이 없으면 기본 글꼴로 센다. */
    fun fontsUsed(): Map<String, Int> {
        // A TreeMap, so the font names come back sorted.
        val m = TreeMap<String, Int>()
        for (b in doc.blocks) {
            if (b is EPara) {
                for (f in b.fmts) {
                    // Counts format runs, not characters: each entry in fmts adds 1 under its
                    // font, or under the fixed default name when font is null.
                    m.merge(f.font ?: "\ud568\ucd08\ub86c\ubc14\ud0d5", 1, Int::plus)
                }
            }
        }
        return m
    }

    /**
     * Widens the span a..z in place, through the Ref holders, so that it covers both x1 and x2 in
     * either order.
     */
    private fun objSpanGrow(a: Ref.FloatRef, z: Ref.FloatRef, x1: Float, x2: Float) {
        a.element = min(a.element, min(x1, x2))
        z.element = max(z.element, max(x1, x2))
    }

    /**
     * True when x lies within 0.8 of any grid line in xs.
     */
    private fun tableGridOnEdge(xs: FloatArray, x: Float): Boolean = xs.any { abs(it - x) < 0.8f }

    private fun cellKeyGo(ed: CellEd, e: KeyEvent, d: Int, atEnd: Boolean) {
        // order lists the table's cells in navigation order. Stepping by d to an index inside it
        // simply moves the edit to that cell.
        val order = cellOrder(ed.ref.block)
        val i = order.indexOf(ed.ref)
        val n = i + d
        if (n in order.indices) {
            e.consume()
            startCellEdit(order[n], atEnd = atEnd)
            return
        }
        if (d > 0 && e.keyCode == KeyEvent.VK_TAB) {
            // 마지막 셀에서 Tab: 아래에 행을 추가하고 새 행의 첫 셀로
            e.consume()
            // Called before the block is replaced, so the edited cell text goes into the table
            // that gets the new row.
            pushCellText()
            val b = ed.ref.block
            val t = tableOf(b) ?: return
            val o = doc.blocks[b] as EObject
            endCellEdit(true)
            checkpoint()
            doc.blocks[b] = EObject(TableTools.addRowBelow(t), o.images).inherit(doc.blocks[b])
            // Must relayout before startCellEdit, because the new row has no layout until then.
            lay = layouter.layout(doc)
            if (!dirty) { dirty = true; onDirty?.invoke() }
            val nr = tableOf(b)!!.rows.size - 1
            // The new row's cell starting at column 0, or index 0 when none does.
            val idx = tableOf(b)!!.rows[nr].cells.indexOfFirst { it.col == 0 }.coerceAtLeast(0)
            startCellEdit(CellRef(b, nr, idx))
            return
        }
        // Stepping past either end by another key leaves the table: after it when moving forward,
        // before it when moving back. The selection is collapsed and focus returns to the canvas.
        if (d > 0) {
            e.consume()
            val b = ed.ref.block
            endCellEdit(true)
            caret = nearestPara(b + 1, true)
            anchor = caret
            canvas.requestFocusInWindow()
            afterMove(false)
        } else {
            e.consume()
            val b = ed.ref.block
            endCellEdit(true)
            caret = nearestPara(b - 1, false)
            anchor = caret
            canvas.requestFocusInWindow()
            afterMove(false)
        }
    }

    /** 0 = 첫 줄, 2 = 마지막 줄, 1 = 그 사이. */
    private fun cellKeyLineOf(a: JTextPane, pos: Int): Int {
        val r = runCatching { a.modelToView2D(pos) }.getOrNull() ?: return 0
        val first = runCatching { a.modelToView2D(0) }.getOrNull() ?: return 0
        val last = runCatching { a.modelToView2D(a.document.length) }.getOrNull() ?: return 0
        // Rows are compared within 2.0 units of y. A one-line cell always reports 0, and any
        // failed lookup also gives 0.
        return if (abs(r.y - first.y) < 2.0) 0 else if (abs(r.y - last.y) < 2.0) 2 else 1
    }

    private fun cellKeyVertical(ed: CellEd, e: KeyEvent, d: Int) {
        val t = tableOf(ed.ref.block) ?: return
        val c = t.rows[ed.ref.row].cells[ed.ref.idx]
        // Moving down skips the current cell's row span. A cell at row 2 spanning 2 rows targets
        // row 4, while moving up always targets the row above.
        val tr = if (d > 0) ed.ref.row + c.rowSpan else ed.ref.row - 1
        if (tr !in t.rows.indices) {
            // 표 밖으로 나감
            cellKeyGo(ed, e, if (d > 0) 1073741823 else -1073741823, d < 0)
            return
        }
        val (r, i) = TableOps.at(t, tr, c.col) ?: return
        e.consume()
        startCellEdit(CellRef(ed.ref.block, r, i), atEnd = d < 0)
    }

    private fun cellSelMoveTo(t: Block.Table, s: CellSel, r: Int, c: Int, extend: Boolean) {
        val n = TableTools.colCount(t)
        val rr = r.coerceIn(0, t.rows.size - 1)
        val cc = c.coerceIn(0, n - 1)
        // Extending keeps the fixed corner and moves only br/bc; otherwise the selection
        // collapses to the single clamped cell.
        cellSel = if (extend) s.copy(br = rr, bc = cc) else CellSel(s.block, rr, cc, rr, cc)
        canvas.repaint()
        bar.sync()
    }

    private fun cellSelLater(f: () -> Unit) {
        // Runs f after the current event has been handled, not inside it.
        SwingUtilities.invokeLater { f() }
    }

    private fun tableOpClampRow(nt: Block.Table, v: Int): Int = v.coerceIn(0, nt.rows.size - 1)

    private fun tableOpClampCol(n: Int, v: Int): Int = v.coerceIn(0, n - 1)

    /** 1 = 평균, 2 = 곱, 그 밖 = 합. */
    private fun tableBlockCalc(kind: Int, l: List<Double>): Double = when (kind) {
        1 -> l.average()
        // The product starts at 1.0, so an empty list gives 1. An empty list gives NaN for the
        // average and 0 for the sum.
        2 -> l.fold(1.0) { a, v -> a * v }
        else -> l.sum()
    }

    private fun printWithMark(watermark: String?, g: Graphics2D, w: Double, h: Double) {
        // A null or blank watermark draws nothing.
        val t = watermark?.takeIf { it.isNotBlank() } ?: return
        // Draws on a copy of g, so the caller's colour, font and transform stay unchanged.
        val gg = g.create() as Graphics2D
        gg.color = Color(0, 0, 0, 38)
        // The text height is a seventh of the shorter page side; a 595 × 842 page gives 85.
        gg.font = Moa.ui((min(w, h) / 7).toFloat(), true)
        gg.translate(w / 2, h / 2)
        gg.rotate(-0.6283185307179586)
        val fm = gg.fontMetrics
        // Centres the text horizontally on the rotated page centre; ascent/3 lowers the baseline
        // so the text sits near the centre.
        gg.drawString(t, -fm.stringWidth(t) / 2f, fm.ascent / 3f)
        gg.dispose()
    }

    internal fun printWithFormatOf(job: PrinterJob, pg: PageSetup): PageFormat = job.defaultPage().apply {
        val paper = Paper()
        // The paper is always set portrait (short side first) with no margins, and orientation
        // supplies landscape. An 842 × 595 page becomes 595 × 842 paper in LANDSCAPE.
        paper.setSize(min(pg.widthPt, pg.heightPt).toDouble(), max(pg.widthPt, pg.heightPt).toDouble())
        paper.setImageableArea(0.0, 0.0, paper.width, paper.height)
        setPaper(paper)
        orientation = if (pg.widthPt > pg.heightPt) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
    }

    /**
     * Builds the same format as printWithFormatOf, assigning the properties one by one.
     */
    internal fun printNativeFormatOf(job: PrinterJob, pg: PageSetup): PageFormat {
        val pf = job.defaultPage()
        val paper = Paper()
        paper.setSize(min(pg.widthPt, pg.heightPt).toDouble(), max(pg.widthPt, pg.heightPt).toDouble())
        paper.setImageableArea(0.0, 0.0, paper.width, paper.height)
        pf.paper = paper
        pf.orientation = if (pg.widthPt > pg.heightPt) PageFormat.LANDSCAPE else PageFormat.PORTRAIT
        return pf
    }

    /**
     * The box is grown by tol on every side, and the edges count as inside.
     */
    private fun objectAtInside(x: Float, tol: Float, y: Float, ob: ObjBox): Boolean =
        x >= ob.x - tol && x <= ob.x + ob.w + tol && y >= ob.top - tol && y <= ob.top + ob.height + tol

    private fun renumberListsAdjust(bi: Int, old: Int, want: String, pos: Pos): Pos =
        if (pos.block != bi) pos else Pos(bi, (pos.offset - old).coerceAtLeast(0) + want.length)

    private fun bulletsAdjust(bi: Int, old: String?, length: Int, pos: Pos): Pos =
        if (pos.block != bi) pos else Pos(bi, (pos.offset - (old?.length ?: 0)).coerceAtLeast(0) + length)

    /**
     * Appends paragraph text and tabs with a newline after each paragraph, and descends into every
     * table cell. Other inline and block kinds add nothing.
     */
    private fun countTextBlocks(sb: StringBuilder, bs: List<Block>) {
        for (b in bs) {
            when (b) {
                is Block.Paragraph -> {
                    for (i in b.inlines) {
                        when (i) {
                            is Inline.Text -> sb.append(i.text)
                            is Inline.Tab -> sb.append('\t')
                            else -> Unit
                        }
                    }
                    sb.append('\n')
                }
                is Block.Table -> b.rows.forEach { r -> r.cells.forEach { c -> countTextBlocks(sb, c.blocks) } }
                else -> {}
            }
        }
    }

    /**
     * Builds exactly the string countTextBlocks builds for the same blocks.
     */
    private fun fullTextBlocks(sb: StringBuilder, bs: List<Block>) {
        for (b in bs) {
            when (b) {
                is Block.Paragraph -> {
                    for (i in b.inlines) {
                        when (i) {
                            is Inline.Text -> sb.append(i.text)
                            is Inline.Tab -> sb.append('\t')
                            else -> Unit
                        }
                    }
                    sb.append('\n')
                }
                is Block.Table -> b.rows.forEach { r -> r.cells.forEach { c -> fullTextBlocks(sb, c.blocks) } }
                else -> {}
            }
        }
    }

/*
 * Turns document blocks into plain text, rebuilds table-of-contents rows from headings and
 * laid-out pages, and wraps character, paragraph, image and table edits. Format helpers return
 * changed copies of CharFmt, ParaFmt or Block.Image and never modify the receiver. Table edits
 * take a Block.Table plus a TableOps.R range and return the new table from TableOps, passing the
 * view's cw along. Cell-level edits such as paste, header shading and computed values are applied
 * one cell at a time, using the cell's row and column offsets within the range.
 */
    /**
     * Fields of any kind other than PAGE_NUMBER become TOTAL_TOKEN, and inline kinds not listed
     * here contribute nothing to the text.
     */
    private fun plainInline(i: Inline): String = when (i) {
        is Inline.Text -> i.text
        is Inline.Tab -> "\t"
        is Inline.LineBreak -> "\n"
        is Inline.Field -> if (i.kind == FieldKind.PAGE_NUMBER) PAGE_TOKEN else TOTAL_TOKEN
        else -> ""
    }

    /** Flattened text of a block (paragraph concatenated, table/image as a
     *  placeholder). */
    private fun blockPlain(b: Block): String = when (b) {
        is Block.Paragraph -> b.inlines.joinToString("") { plainInline(it) }
        is Block.Table -> "[${tr("표")}]"; is Block.Image -> "[${tr("그림")}]"
        else -> ""
    }

    /** Clear each table-of-contents row and refill it with its heading's text
     *  and, after a tab, the heading's page (1 when unknown). Level-1
     *  headings are bold. */
    private fun fillToc(
        headsNow: List<Triple<Int, Int, String>>, rows: List<EPara>,
        view: EditorView, base: CharFmt, pages: Map<Int, Int>,
    ) {
        // Each triple is (block index, heading level, name), and rows are matched by position k,
        // so rows needs at least as many entries as headsNow. Each referenced block must be an
        // EPara.
        headsNow.forEachIndexed { k, (bi, lv, name) ->
            val p = rows[k]
            p.delete(0, p.length)
            // Zero-width spaces are removed before trimming, so they never reach the table of
            // contents.
            val txt = (view.doc.blocks[bi] as EPara).text.toString().replace("\u200B", "").trim()
            // Both runs carry the link "#name" so the whole row points at its heading. For
            // example, heading "Intro" at block 3 with pages[3] = 2 becomes "Intro\t2", in bold
            // when the level is 1.
            p.insert(0, txt, base.copy(link = "#$name", bold = lv == 1))
            p.insert(p.length, "\t${pages[bi] ?: 1}", base.copy(link = "#$name", bold = lv == 1))
            // Bumps version after the row is rewritten, so the change to p can be detected.
            p.version += 1
        }
    }

    private fun gotoMemoFirst1(it: Pair<Comparable<*>, Comparable<*>>) = it.first
    private fun gotoMemoSecond1(it: Pair<Comparable<*>, Comparable<*>>) = it.second
    private fun gotoMemoFirst2(it: Pair<Comparable<*>, Comparable<*>>) = it.first
    private fun gotoMemoSecond2(it: Pair<Comparable<*>, Comparable<*>>) = it.second

    /** 1-based page holding (blockIdx, charOffset), by the laid-out line that
     *  covers the offset (first line of the block when none does). */
    private fun pageOf(layout: DocLayout, bi: Int, off: Int): Int {
        // Layout pages are zero-based, so the result adds 1. A line on page 2 yields 3, and a
        // block with no laid-out lines yields 1.
        val here = layout.lines.firstOrNull { it.block == bi && off in it.start..it.end }
            ?: layout.lines.firstOrNull { it.block == bi }
        return (here?.page ?: 0) + 1
    }

    private fun CharFmt.withMemo(t: String) = copy(memo = t)
    private fun CharFmt.boldOf() = bold
    private fun CharFmt.withBold(v: Boolean) = copy(bold = v)
    private fun CharFmt.italicOf() = italic
    private fun CharFmt.withItalic(v: Boolean) = copy(italic = v)
    private fun CharFmt.underlineOf() = underline
    private fun CharFmt.withUnderline(v: Boolean) = copy(underline = v)
    private fun CharFmt.strikeOf() = strike
    private fun CharFmt.withStrike(v: Boolean) = copy(strike = v)
    /** Set display size in points, clamped to 1..400. */
    private fun CharFmt.withSize(s: Float) = copy(size = s.coerceIn(1f, 400f))
    /**
     * Forces the alpha byte to 0xFF so the stored colour is always opaque.
     */
    private fun CharFmt.withColor(c: Color) = copy(color = c.rgb or 0xFF000000.toInt())
    private fun ParaFmt.withAlign(a: Align) = copy(align = a)
    private fun ParaFmt.withLineSpacing(v: Int) = copy(lineSpacing = v)
    /**
     * Tabs are stored ordered by position whatever order the caller gives.
     */
    private fun withTabs(tabs: List<TabStop>, it: ParaFmt) = it.copy(tabs = tabs.sortedBy { it.pos })
    private fun Block.Image.withImageSize(w: Float, h: Float) = copy(widthPt = w, heightPt = h)

    /** Paste the clipboard cell at grid offset (dr,dc); cells past the
     *  clipboard extent, or left alone by TableOps.setText (null), keep
     *  their content. */
    private fun pasteCell(lines: List<List<String>>, c: TableCell, dr: Int, dc: Int): TableCell {
        // A missing row or column leaves the cell as is. With a two-row clipboard and dr = 3, c is
        // returned unchanged.
        val v = lines.getOrNull(dr)?.getOrNull(dc) ?: return c
        return TableOps.setText(c, v.trim()) ?: c
    }

                private fun clearSelected(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.clearText(t, x, view.cw)
    }

                private fun mergeCells(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        val ex = TableOps.expand(t, x)
        // Merging needs at least two cells. A 1×1 expanded range returns the table untouched,
        // while 2×1 or larger goes to TableOps.merge.
        if (ex.rows * ex.cols < 2) return t
        return TableOps.merge(t, x, view.cw)
    }

                private fun unmergeCells(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.unmerge(t, x, view.cw)
    }

                private fun splitCells(nr: Int, nc: Int, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.split(t, x, nr, nc, view.cw)
    }

                private fun insertRowAt(below: Boolean, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.insertRow(t, x, below, view.cw)
    }

                private fun insertColAt(right: Boolean, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.insertCol(t, x, right, view.cw)
    }

                private fun deleteRowsAt(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table? {
        return TableOps.deleteRows(t, x, view.cw)
    }

                private fun deleteColsAt(view: EditorView, t: Block.Table, x: TableOps.R): Block.Table? {
        return TableOps.deleteCols(t, x, view.cw)
    }

                private fun deleteTable(t: Block.Table, x: TableOps.R): Block.Table? {
        return null
    }

                private fun setBorders(mode: TableOps.Edge, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        // The border width and colour come from the current pen fields, not from the table.
        return TableOps.borders(t, x, mode, Border(view.penWidth, view.penColor), view.cw)
    }

                private fun setBackground(c: Color?, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        // A null colour becomes 0, the same value toggleHeaderOff restores. Any other colour is
        // made opaque.
        return TableOps.background(t, x, c?.rgb?.or(0xFF000000.toInt()) ?: 0, view.cw)
    }

                private fun setVAlign(v: VAlign, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.vAlign(t, x, v, view.cw)
    }

                private fun setHAlign(a: Align, view: EditorView, t: Block.Table, x: TableOps.R): Block.Table {
        return TableOps.hAlign(t, x, a, view.cw)
    }

                private fun setStyle(s: TableOps.Style, view: EditorView, t: Block.Table, r: TableOps.R): Block.Table {
        return TableOps.applyStyle(t, s, view.cw)
    }

                /**
                 * Makes text runs bold in every paragraph of the cell. Only cells with background
                 * 0 get the light header shade, so a custom fill is kept.
                 */
                private fun toggleHeaderOn(c: TableCell, dr: Int, dc: Int): TableCell {
        return c.copy(
            blocks = c.blocks.map { b -> if (b is Block.Paragraph) b.copy(
                inlines = b.inlines.map { i -> if (i is Inline.Text) i.copy(style = i.style.copy(bold = true)) else i },
            ) else b },
            background = if (c.background == 0) 0xFFF2F4F7.toInt() else c.background,
        )
    }

                /**
                 * Clears the background only when it exactly matches the header shade. Bold text
                 * set by toggleHeaderOn stays bold.
                 */
                private fun toggleHeaderOff(c: TableCell, dr: Int, dc: Int): TableCell {
        return c.copy(
            background = if (c.background == 0xFFF2F4F7.toInt()) 0 else c.background,
        )
    }

                private fun toggleHeaderTable(view: EditorView, t: Block.Table, r: TableOps.R): Block.Table {
        // Flips the first row's header flag. A table with no rows counts as not having a header,
        // so on becomes true.
        val on = !(t.rows.firstOrNull()?.isHeader ?: false)
        val with = TableOps.header(t, on)
        // The range covers row 0 across all columns, so only the first row is restyled. On or off
        // is read from the updated table.
        return TableOps.mapCells(
            with, TableOps.R(0, 0, 0, TableTools.colCount(with) - 1),
            view.cw,
        ) { c, dr, dc -> if (with.rows.first().isHeader) toggleHeaderOn(c, dr, dc) else toggleHeaderOff(c, dr, dc) }
    }

    /** Apply computed values into their cells (values keyed by (r,c)). */
                private fun calcCell(out: HashMap<Pair<Int, Int>, String>, c: TableCell, dr: Int, dc: Int): TableCell {
        // Keys are (dr, dc) offsets within the range, not absolute table positions. A cell with no
        // entry is returned unchanged.
        val ov = out[dr to dc] ?: return c
        return TableOps.setText(c, ov) ?: c
    }

                private fun calcTable(view: EditorView, out: HashMap<Pair<Int, Int>, String>, t: Block.Table, xr: TableOps.R): Block.Table {
        // Applies the same per-cell rule as calcCell over range xr. Cells without a computed
        // value, or left alone by setText, stay unchanged.
        return TableOps.mapCells(t, xr, view.cw) { c, dr, dc ->
            val ov = out[dr to dc] ?: return@mapCells c
            TableOps.setText(c, ov) ?: c
        }
    }

/*
 * Builds the edits that editor commands apply to a document: character and paragraph format
 * transforms, named style presets, table reshaping, and shape and image adjustments. Most helpers
 * take the setting first and the target last and return a new value, leaving the input untouched.
 * Only the instance helpers read view state, through cw for the content width or through the
 * page that holds the caret's block. Each named preset is split into a character function and a
 * paragraph function.
 */
// This file shows part of the EditorView class: helpers that build style, table and
// formatting edits, and a nested result holder. The members below are declared in other parts:
//   private fun pgOfBlock(b: Int): PageSetup
//   private fun paraStyleOf(ps: ParaStyle, change: (ParaFmt) -> ParaFmt): ParaStyle
//
    /** Same-width columns; a selection narrower than two columns applies to the whole table. */
    private fun sameWidthTable(t: Block.Table, x: TableOps.R): Block.Table =
        if (x.cols < 2) TableOps.sameWidth(t, TableOps.whole(t), cw)
        else TableOps.sameWidth(t, x, cw)

    /**
     * Each character style inside range x is rewritten through applyCharChange, and the current
     * content width from cw is passed along with the range.
     */
    private fun tableWithCharChange(change: (CharFmt) -> CharFmt, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.mapText(t, x, cw) { applyCharChange(change, this) }

    /** Applies the paragraph change to every paragraph block inside the cell. */
    private fun cellWithParaChange(change: (ParaFmt) -> ParaFmt, c: TableCell, row: Int, col: Int): TableCell =
        c.copy(blocks = c.blocks.map {
            // Blocks of any other kind pass through unchanged, so only the cell's direct paragraph
            // blocks are restyled.
            if (it is Block.Paragraph) it.copy(style = paraStyleOf(it.style, change)) else it
        })

    /**
     * TableOps.mapCells hands each cell in range x to cellWithParaChange together with its row and
     * column.
     */
    private fun tableWithParaChange(change: (ParaFmt) -> ParaFmt, t: Block.Table, x: TableOps.R): Block.Table =
        TableOps.mapCells(t, x, cw) { c, row, col -> cellWithParaChange(change, c, row, col) }

    /** Left indent moved by [d], kept between 0 and the content width minus 40. */
    private fun indentedFmt(d: Float, fmt: ParaFmt): ParaFmt =
        fmt.copy(indentLeft = (fmt.indentLeft + d).coerceIn(0f, pgOfBlock(caret.block).contentWidth - 40f))

/*
 * Shows the laid-out document as a column of pages on a Swing canvas, and takes keyboard, mouse
 * and input-method events for it. getPreferredSize calls geom() first, which fills the page top
 * and height arrays. paintComponent reads those arrays through pageOrigin. Each visible page is
 * painted by the DocPainter, with callbacks that add the selection, composition, spelling, guide
 * and object marks, then the caret. The small nested types hold the state for in-place table-cell
 * editing, cell range selection and column-edge dragging.
 */
    // 페이지들을 그리고 키보드·마우스·IME 입력을 받는 스크롤 캔버스
    inner class Canvas : JComponent(), Scrollable {
        init {
            // Focus traversal keys are turned off so Tab reaches the key listener instead of
            // moving focus. Tooltip registration is what makes Swing call getToolTipText.
            isOpaque = true
            background = Moa.canvas
            isFocusable = true
            enableInputMethods(true)
            focusTraversalKeysEnabled = false
            cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
            addInputMethodListener(Ime())
            addKeyListener(Keys())
            val m = Mouse()
            addMouseListener(m)
            addMouseMotionListener(m)
            ToolTipManager.sharedInstance().registerComponent(this)
            addFocusListener(object : FocusAdapter() {
                // A repaint is needed on both focus changes because the caret condition in
                // paintComponent checks hasFocus().
                override fun focusGained(e: FocusEvent) { repaint() }
                override fun focusLost(e: FocusEvent) { repaint() }
            })
        }

        /**
         * Checks in priority order: note, then header or footer, then link, then spelling. Returns
         * null when nothing is under the point.
         */
        override fun getToolTipText(e: MouseEvent): String? {
            val noteId = noteAt(e.point)
            if (noteId != null) {
                val t = blocksText(doc.notes[noteId] ?: emptyList()).trim()
                val title = tr("\uac01\uc8fc")
                val body = if (t.isEmpty()) tr("(\ube44\uc5b4 \uc788\uc74c)") else t
                return "<html><b>" + title + "</b> \u2014 " +
                    xmlEsc(body).replace("\n", "<br>") + "<br><span style='color:#888'>" +
                    tr("\ub450 \ubc88 \ub204\ub974\uba74 \uace0\uce60 \uc218 \uc788\uc5b4\uc694") +
                    "</span></html>"
            }
            // hfAt returns a nullable Boolean; true and false pick different labels. A link is
            // only checked when the point is over neither a cell nor an object.
            return hfAt(e.point)?.let { h ->
                "<html>" + tr(if (h) "\uba38\ub9ac\ub9d0" else "\uaf2c\ub9ac\ub9d0") +
                    "<br><span style='color:#888'>" +
                    tr("\ub450 \ubc88 \ub204\ub974\uba74 \uace0\uce60 \uc218 \uc788\uc5b4\uc694") +
                    "</span></html>"
            } ?: (if (cellAt(e.point, true) == null && objectAt(e.point) == null) linkAt(e.point) else null)?.let {
                "<html>" + xmlEsc(it) + "<br><span style='color:#888'>" +
                    tr("Ctrl+\ub204\ub974\uba74 \uc5f4\ub824\uc694") + "</span></html>"
            } ?: spellAt(hit(e.point))?.let {
                "<html>" + tr("\ub9de\ucda4\ubc95") + ": <b>" + xmlEsc(it.wrong) +
                    "</b> \u2192 " + xmlEsc(it.right) +
                    (if (it.why.isNotEmpty()) "<br>" + xmlEsc(it.why) else "") +
                    "<br><span style='color:#888'>" +
                    tr("\uc624\ub978\ucabd \ub2e8\ucd94\ub85c \ubc14\uafc0 \uc218 \uc788\uc5b4\uc694") +
                    "</span></html>"
            }
        }

        override fun getInputMethodRequests(): InputMethodRequests = ImeRequests()

        override fun addNotify() { super.addNotify(); blink.start() }

        override fun removeNotify() { blink.stop(); super.removeNotify() }

        override fun getPreferredSize(): Dimension {
            geom()
            // With a gap of 24 and a last page at top 1200 and height 1123, the height is 1200 +
            // 1123 + 24 = 2347.
            val h = if (pageTops.isEmpty()) gap * 2 else pageTops.last() + pageHs.last() + gap
            return Dimension(maxPageW + gap * 2, h)
        }

        override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

        /**
         * Every unit scroll moves a fixed 40 px, whatever the zoom.
         */
        override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int): Int = 40

        override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int): Int =
            if (o == SwingConstants.VERTICAL) r.height - 40 else r.width - 40

        override fun getScrollableTracksViewportWidth(): Boolean =
            parent != null && parent.width > preferredSize.width

        override fun getScrollableTracksViewportHeight(): Boolean = false

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            g.color = background
            g.fillRect(0, 0, width, height)
            val clip = g.clipBounds
            // Equal ends mean there is no selection, and only then can the caret draw.
            val (selA, selB) = sel()
            Moa.antialias(g)
            for (p in lay.pages) {
                val pg = p.pg
                val pw = pg.widthPt * scale
                val ph = pg.heightPt * scale
                val o = pageOrigin(p.index)
                // 보이는 영역 밖의 페이지는 건너뛴다
                if (!(o.y + ph < clip.y) && o.y <= clip.y + clip.height) {
                    Moa.shadow(g, o.x.toFloat(), o.y.toFloat(), pw, ph, 3f, 6, 9)
                    // A copy is used so the translate, clip and scale don't carry into the next
                    // page; it is disposed after the overlays.
                    val pgG = g.create() as Graphics2D
                    pgG.translate(o.x, o.y)
                    // The clip is set in pixels before scaling. The +1 covers page sizes that are
                    // truncated from fractional values.
                    pgG.clipRect(0, 0, pw.toInt() + 1, ph.toInt() + 1)
                    // From here the painter and the overlays work in page points, not screen
                    // pixels.
                    pgG.scale(scale.toDouble(), scale.toDouble())
                    painter.paintPage(pgG, doc, p,
                        { gg, ln -> paintMarks(gg, ln, selA, selB) },
                        { gg, ln ->
                            paintComp(gg, ln)
                            paintSpell(gg, ln)
                            if (showMarks) paintParaMark(gg, ln)
                        },
                        { gg, ob ->
                            if (selA != selB && Pos(ob.block, 0) >= selA && Pos(ob.block, 0) < selB) {
                                gg.color = Moa.accentSoftSel
                                gg.fill(Rectangle2D.Float(ob.x, ob.top, pg.contentWidth, ob.height))
                            }
                            paintGuides(gg, ob)
                            paintCellSel(gg, ob)
                            if (ob.block == selObj || selMore.contains(ob.block)) paintObjFrame(gg, ob)
                            paintHandles(gg, ob)
                        },
                        lay.pages.size)
                    // These overlays are drawn after paintPage, so they sit above the page
                    // content.
                    paintObjDrag(pgG, p.index)
                    paintSizeGuide(pgG, p.index)
                    paintTblGuide(pgG, p.index)
                    paintShapeDraw(pgG, p.index)
                    pgG.color = Color(0xD6D2C9)
                    pgG.stroke = BasicStroke(0.6f)
                    cornerMarks(pgG, pg.marginLeft, pg.marginTop,
                        pg.widthPt - pg.marginRight, pg.heightPt - pg.marginBottom)
                    pgG.dispose()
                }
            }
            // && binds tighter than ||. So the caret shows when (focused, caretOn and no
            // selection) or (composing and focused).
            if (hasFocus() && caretOn && selA == selB || comp != null && hasFocus()) {
                caretRect()?.let { r ->
                    g.color = Moa.ink
                    // The caret is at least 2 px wide. At scale 3 it is round(2.7) = 3 px.
                    g.fillRect(r.x, r.y, maxOf(2, (scale * 0.9f).roundToInt()), r.height)
                }
            }
        }
    }

    // 표 셀을 제자리에서 고치는 편집기와 그 되돌리기 기록
    private class CellEd(var ref: CellRef, val area: JTextPane, val startBlocks: List<Block>) {
        var pushed = true
        /**
         * The undo history keeps at most 200 edits; older ones are dropped.
         */
        val um = UndoManager().apply { limit = 200 }
    }

    private data class CellRef(val block: Int, val row: Int, val idx: Int)

    // 표 안의 셀 범위 선택 — (ar, ac)에서 (br, bc)까지
    private data class CellSel(val block: Int, val ar: Int, val ac: Int, val br: Int, val bc: Int)

    // 표 열 경계 끌기 — cur는 지금 끌고 있는 위치
    private class ColDrag(
        val block: Int,
        val edge: Int,
        val start: Float,
        val x0: Float,
        val widths: FloatArray,
        val page: Int,
        val top: Float,
        val bottom: Float,
    ) {
        /**
         * Starts at start, so a drag that doesn't move leaves the edge where it was.
         */
        var cur = start
    }

/*
 * An editor view built on DocView, with a hidden find-and-replace bar and a formatting toolbar
 * that both drive the view's editing calls. Each edit of the query text reruns the search, jumps
 * to a match and refreshes the counter, while Enter and the arrow buttons step through the shared
 * matches and matchIdx state. Closing the bar clears that state, then repaints the canvas,
 * relayouts and returns focus. Toolbar buttons pass each action to the editor, and undo or redo
 * rebuilds metrics, UI and layout only when something changed.
 */
    /**
     * Starts hidden and becomes visible only through open.
     */
    internal inner class FindBar : JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)) {
        private val q = MField(18, "찾을 글자")
        private val r = MField(18, "바꿀 글자")
        private val count = label("", 12.5f, color = Moa.inkSoft)
        /**
         * The replace controls are kept in this list so that open can show or hide them all
         * together.
         */
        private val replaceRow = mutableListOf<JComponent>()
        init {
            q.preferredSize = Dimension(220, 32); r.preferredSize = Dimension(220, 32)
            count.preferredSize = Dimension(70, 20)
            background = Moa.app
            isVisible = false
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line),
                EmptyBorder(8, 12, 8, 12),
            )
            add(JLabel(Ico(Ico.K.SEARCH, 16))); add(q); add(count)
            // Steps back one match and then refreshes the counter so it shows the new position.
            add(MButton(null, Ico(Ico.K.CHEVRON_LEFT), BtnStyle.TOOL, "이전 (Shift+Enter)") { gotoMatch(-1); updateCount() })
            add(MButton(null, Ico(Ico.K.CHEVRON_RIGHT), BtnStyle.TOOL, "다음 (Enter)") { gotoMatch(1); updateCount() })
            add(VDivider())
            replaceRow += JLabel(Ico(Ico.K.REPLACE, 16)); replaceRow += r
            replaceRow += MButton("바꾸기", null, BtnStyle.GHOST) { replaceCurrent(q.text, r.text); updateCount() }
            // After a replace-all the counter shows how many matches were replaced, not a
            // position.
            replaceRow += MButton("모두 바꾸기", null, BtnStyle.GHOST) { val c = replaceAll(q.text, r.text); count.text = "${c}개 바꿈" }
            replaceRow.forEach { add(it) }
            add(MButton(null, Ico(Ico.K.CLOSE, 16), BtnStyle.TOOL, "닫기 (Esc)") { close() })

            // Every kind of document change goes to live, so each keystroke reruns the search.
            q.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = live()
                override fun removeUpdate(e: DocumentEvent) = live()
                override fun changedUpdate(e: DocumentEvent) = live()
            })
            // Enter in the query field moves forward, the same as the next button.
            q.addActionListener { gotoMatch(1); updateCount() }
            q.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ESCAPE) close() }
            })
            r.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ESCAPE) close() }
            })
            // Enter in the replacement field replaces only the current match.
            r.addActionListener { replaceCurrent(q.text, r.text); updateCount() }
        }

        /**
         * When there are no hits it does not call gotoMatch, so the counter shows the no-result
         * label.
         */
        fun live() { search(q.text); if (matches.isNotEmpty()) gotoMatch(0); updateCount() }
        /**
         * An empty query blanks the counter whatever the matches are. With matchIdx 2 and 5 hits
         * it shows "3 / 5".
         */
        fun updateCount() {
            count.text = when {
                q.text.isEmpty() -> ""
                matches.isEmpty() -> "없음"
                else -> "${matchIdx + 1} / ${matches.size}"
            }
        }
        /**
         * Setting a non-empty preset fires the listener, and live is also called at the end so the
         * search runs even without a preset. Focus and select-all run through invokeLater, after
         * the revalidate has been handled.
         */
        fun open(replace: Boolean, preset: String?) {
            replaceRow.forEach { it.isVisible = replace }
            isVisible = true
            revalidate()
            if (!preset.isNullOrEmpty()) q.text = preset
            SwingUtilities.invokeLater { q.requestFocusInWindow(); q.selectAll() }
            live()
        }
        /**
         * Clearing the matches before the repaint means the canvas draws no leftover highlights.
         */
        fun close() {
            isVisible = false
            matches = emptyList(); matchIdx = -1
            canvas.repaint(); revalidate(); focus()
        }
    }


/*
 * Builds the editor's formatting toolbar, whose buttons, toggles, popups and size field call the
 * enclosing EditorView's editing methods and then return focus to the editor. Control flows one
 * way from toolbar actions into the editor. sync() flows the other way: it reads the format at the
 * caret and the paragraph format of the caret's block, then redraws the toolbar state to match.
 * The undo and redo stacks are shared with the toolbar, which enables each button only while its
 * stack is non-empty.
 */
    /** 서식 도구 막대 — 글꼴 · 크기 · 스타일 · 정렬 · 간격. */
    // ───────────────────────────── widgets ─────────────────────────────

    /** Formatting toolbar: undo/redo, font, size, styles, colors, alignment, spacing, indent, find, print, save. */
    private inner class FormatBar : JPanel() {
        /**
         * Like the other toolbar actions, this calls focus() after editing so keyboard input goes
         * back to the editor.
         */
        private val undoB = MButton(
            null,
            Ico(Ico.K.UNDO),
            BtnStyle.TOOL,
            "되돌리기 (Ctrl+Z)"
        ) { undo(); focus() }
        private val redoB = MButton(
            null,
            Ico(Ico.K.REDO),
            BtnStyle.TOOL,
            "다시 하기 (Ctrl+Y)"
        ) { redo(); focus() }
        private val fontB = DropButton("", 150, "글꼴") { b -> openFonts(b) }
        /**
         * The size field accepts typed point sizes; the action listener in init parses and applies
         * them.
         */
        private val sizeField = MField(3).apply {
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(48, 32); toolTipText = "글자 크기(pt)"
        }
        private val sizeDown = MButton(
            null,
            Ico(Ico.K.MINUS, 14),
            BtnStyle.TOOL,
            "글자 작게 (Ctrl+[)"
        ) { growSize(-1); focus() }.apply { preferredSize = Dimension(26, 32) }
        /**
         * Steps the size by one point per click, the opposite of sizeDown.
         */
        private val sizeUp = MButton(null, Ico(Ico.K.PLUS, 14), BtnStyle.TOOL, "글자 크게 (Ctrl+])") {
            growSize(
                1
            );focus()
        }.apply { preferredSize = Dimension(26, 32) }

        private val bold = ToolToggle(Ico(Ico.K.BOLD), "진하게 (Ctrl+B)") { toggleBold(); focus() }
        private val italic = ToolToggle(Ico(Ico.K.ITALIC), "기울임 (Ctrl+I)") { toggleItalic(); focus() }
        private val under = ToolToggle(Ico(Ico.K.UNDERLINE), "밑줄 (Ctrl+U)") { toggleUnderline(); focus() }
        private val strike = ToolToggle(Ico(Ico.K.STRIKE), "취소선") { toggleStrike(); focus() }
        private val colorB = SwatchButton(Ico.K.TEXT_COLOR, "글자 색") { b ->
            ColorPopup.show(
                b,
                "글자 색",
                ColorPopup.swatches,
                "기본(검정)"
            ) { c -> setColor(c ?: Color.BLACK); focus() }
        }
        private val hiB = SwatchButton(Ico.K.HIGHLIGHT, "형광펜") { b ->
            ColorPopup.show(
                b, "형광펜",
                ColorPopup.highlights + listOf(
                    0xFFE066, 0xB6F0FF, 0xFFC2E0, 0xD8F5A2
                ), "형광펜 없음"
            ) { c ->
                setHighlight(c)
                focus()
            }
        }
        /**
         * Pairs each alignment with its toggle; the tooltip map covers all four alignments, so the
         * !! lookup always finds a value.
         */
        private val aligns = listOf(
            Align.LEFT to Ico.K.ALIGN_LEFT,
            Align.CENTER to Ico.K.ALIGN_CENTER,
            Align.RIGHT to Ico.K.ALIGN_RIGHT,
            Align.JUSTIFY to Ico.K.ALIGN_JUSTIFY
        ).map { (a, k) ->
            a to ToolToggle(
                Ico(k), mapOf(
                    Align.LEFT to "왼쪽 정렬 (Ctrl+L)", Align.CENTER to "가운데 정렬 (Ctrl+E)",
                    Align.RIGHT to "오른쪽 정렬 (Ctrl+R)", Align.JUSTIFY to "양쪽 정렬 (Ctrl+J)"
                )[a]!!
            ) { setAlign(a); focus() }
        }
        /**
         * The label is replaced with the caret paragraph's spacing on every sync().
         */
        private val spacingB = DropButton("160%", 96, "줄 간격", false) { b ->
            MPopup().apply {
                addHeader("줄 간격")
                // The current spacing is read when the popup opens, so the matching preset shows
                // as selected; a value outside the presets marks none.
                val cur = doc.para(caretBlock()).pfmt.lineSpacing
                for (v in listOf(100, 130, 160, 180, 200, 250, 300))
                    addItem("$v%", checked = v == cur) {
                        setLineSpacing(v); focus()
                    }
            }.show(b, 0, b.height + 4)
        }.apply { icon = Ico(Ico.K.LINE_SPACING, 16); iconTextGap = 6 }
        /**
         * Outdent and indent move the paragraph by the same 20f step in opposite directions.
         */
        private val outB = MButton(
            null,
            Ico(Ico.K.OUTDENT),
            BtnStyle.TOOL,
            "내어쓰기"
        ) { indent(-20f); focus() }
        private val inB = MButton(
            null,
            Ico(Ico.K.INDENT),
            BtnStyle.TOOL,
            "들여쓰기"
        ) { indent(20f); focus() }
        private val findB = MButton(
            null,
            Ico(Ico.K.SEARCH),
            BtnStyle.TOOL,
            "찾기 (Ctrl+F)"
        ) { showFind(false) }
        private val printB = MButton(null, Ico(Ico.K.PRINT), BtnStyle.TOOL, "인쇄 (Ctrl+P)") { this@EditorView.print() }
        private val saveB = MButton("저장", Ico(Ico.K.SAVE, 16, Color.WHITE), BtnStyle.PRIMARY, "저장 (Ctrl+S)") {
            onSave?.invoke()
        }.apply { font = Moa.ui(13f, true); border = EmptyBorder(7, 14, 7, 16) }

        private var syncing = false

        init {
            background = Moa.panel; layout = BorderLayout()
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Moa.line),
                EmptyBorder(7, 12, 7, 12)
            )
            val left = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
                isOpaque = false
                add(undoB); add(redoB); add(VDivider())
                add(fontB); add(Box.createHorizontalStrut(4))
                add(sizeDown); add(sizeField); add(sizeUp); add(VDivider())
                add(bold); add(italic); add(under); add(strike); add(colorB); add(hiB); add(VDivider())
                // The loop body is only add(b), so a single divider follows all four alignment
                // toggles.
                for ((_, b) in aligns) add(b); add(VDivider())
                add(spacingB); add(outB); add(inB)
            }
            val right = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply {
                isOpaque = false
                add(findB); add(printB); add(Box.createHorizontalStrut(6)); add(saveB)
            }
            add(left, BorderLayout.CENTER); add(right, BorderLayout.EAST)
            // Input is trimmed and parsed as a float, and sizes are clamped to 1–400, so "500"
            // sets 400 and "0.5" sets 1; text that is not a number changes nothing, but focus()
            // still runs because it sits outside the let.
            sizeField.addActionListener {
                sizeField.text.trim().toFloatOrNull()
                    ?.let { this@EditorView.setSize(it.coerceIn(1f, 400f)) }; focus()
            }
            // Runs once at construction so the toolbar starts out matching the caret's format.
            sync()
        }

        /**
         * Mirrors the caret state into the widgets; syncing is true only while this runs.
         */
        fun sync() {
            syncing = true
            val f = currentFmt()
            bold.on = f.bold; italic.on = f.italic; under.on = f.underline; strike.on = f.strike
            // A size field that has focus is left alone, so a size the user is typing is not
            // overwritten.
            if (!sizeField.hasFocus()) sizeField.text = fmtSize(f.size)
            // A null font means the default font, so its name is shown in that case.
            fontB.text = f.font ?: "함초롬바탕"
            fontB.font = Moa.ui(13f) // keep UI font; label shows content font name
            // OR-ing with 0xFF000000 sets the alpha byte, so a stored 0x336699 is drawn as the
            // opaque 0xFF336699.
            colorB.swatch = Color(f.color or 0xFF000000.toInt(), true)
            // A highlight of 0 means no highlight and clears the swatch.
            hiB.swatch = if (f.highlight != 0) Color(f.highlight or 0xFF000000.toInt(), true) else null
            val pf = doc.para(caretBlock()).pfmt
            // The alignment inside a table cell, when present, takes precedence over the
            // paragraph's alignment.
            val a = cellAlignNow() ?: pf.align
            for ((al, t) in aligns) t.on = al == a
            spacingB.text = "${pf.lineSpacing}%"
            undoB.isEnabled = undo.isNotEmpty(); redoB.isEnabled = redo.isNotEmpty()
            // The ruler is repainted because it shows the same caret paragraph.
            syncing = false; ruler.repaint()
        }

        /**
         * Lists the common fonts, marks the current one, and adds an entry that opens the full
         * font chooser.
         */
        private fun openFonts(b: DropButton) {
            val cur = currentFmt().font ?: "함초롬바탕"
            MPopup().apply {
                addHeader("자주 쓰는 글꼴"); for (n in FontList.common()) {
                addItem(
                    n,
                    FontList.preview(n),
                    n == cur
                ) {
                    // Choosing the default font stores null, which keeps the round trip consistent
                    // with sync(), where null is displayed as that default name.
                    this@EditorView.setFont(
                        if (n == "함초롬바탕") null else n
                    ); focus()
                }
            }
                addSep()
                addItem("모든 글꼴…") { FontList.chooser(root, cur) { n ->
                    this@EditorView.setFont(if (n == "함초롬바탕") null else n); focus()
                } }
            }.show(b, 0, b.height + 4)
        }

    }

/*
 * Handles editing on the inherited doc: caret and selection movement, IME composition, and
 * keyboard commands, with lay rebuilt from doc after each change. Ime inserts uncommitted IME text
 * straight into the paragraph and records its span in comp, so the next IME event can remove it
 * before applying new text. Keys.keyPressed first offers each key to the cell selection, then to
 * pending shape placement, then to the selected object, and only then to text editing and
 * shortcuts. Printable characters are left to keyTyped, which can be told through swallowTyped to
 * drop one event.
 */
    private inner class Ime : InputMethodListener {
        /**
         * All characters of the event are collected into sb, and committedCharacterCount splits
         * them; for text "abc" with count 1, committed is "a" and composed is "bc".
         */
        override fun inputMethodTextChanged(e: InputMethodEvent) {
            val it = e.text
            val sb = StringBuilder()
            if (it != null) {
                var c = it.first()
                while (c != CharacterIterator.DONE) {
                    sb.append(c); c = it.next()
                }
            }
            // Clamped so the split never exceeds the collected text; a null text gives an empty sb
            // and n = 0.
            val n = e.committedCharacterCount.coerceAtMost(sb.length)
            val committed = sb.substring(0, n)
            val composed = sb.substring(n)
            // Read-only: swallow the IME input and end the composition; a real commit goes to onLocked.
            if (!canEdit()) {
                e.consume()
                canvas.inputContext?.endComposition()
                if (committed.isNotEmpty()) onLocked?.invoke()
                return
            }
            // Inside a cell selection, IME input types into the cell; input within 400 ms of the
            // previous one is swallowed.
            if (cellSel != null) {
                e.consume()
                val now = System.currentTimeMillis()
                // Only accepted events update lastImeAct; with events at 1000, 1300 and 1500 ms,
                // the second is dropped (300 ≤ 400) and the third passes (500 > 400).
                if (now - lastImeAct > 400 && (committed + composed).isNotEmpty()) {
                    lastImeAct = now
                    // End the composition before typing into the cell.
                    canvas.inputContext?.endComposition()
                    cellSelIme(committed + composed)
                }
                return
            }
            // The old composed text is removed first, and the layout is rebuilt if there was any,
            // so typeText and the insertion below work on positions without it.
            val hadComp = comp != null
            removeComposition()
            if (hadComp) lay = layouter.layout(doc)
            if (committed.isNotEmpty()) typeText(committed)
            if (composed.isNotEmpty()) {
                // Composed text replaces a selection; the checkpoint is taken before the deletion.
                if (hasSel) {
                    checkpoint(); deleteSelection()
                }
                // リストマーカー上にキャレットがあれば本文側へ進める。
                movePastListMarker()
                val f = currentFmt()
                doc.para(caret.block).insert(caret.offset, composed, f)
                // Records where the composed text now lives; the caret goes after it and anchor is
                // collapsed onto the caret, so no selection remains.
                comp = Triple(caret.block, caret.offset, composed.length)
                caret = Pos(caret.block, caret.offset + composed.length); anchor = caret
                // Full relayout while composing.
                lay = layouter.layout(doc)
                // onDirty fires only on the first change, when dirty goes from false to true.
                if (!dirty) {
                    dirty = true; onDirty?.invoke()
                }
                canvas.revalidate()
                afterMove(false)
            } else if (hadComp && committed.isEmpty()) {
                // Composition cleared without a commit: rebuild the layout.
                lay = layouter.layout(doc); canvas.revalidate(); afterMove(false)
            }
            e.consume()
        }

        /**
         * Ignored, because caret placement follows from comp and the text event above.
         */
        override fun caretPositionChanged(e: InputMethodEvent) { e.consume() }
    }

    /** InputMethodRequests to keep the candidate window anchored at the caret. */
    private inner class ImeRequests : InputMethodRequests {
        /**
         * The caret rectangle is in canvas coordinates and is converted to screen coordinates;
         * without a caret it falls back to a 2×16 box at the canvas origin.
         */
        override fun getTextLocation(offset: TextHitInfo?): Rectangle {
            val r = caretRect() ?: Rectangle(0, 0, 2, 16)
            val p = Point(r.x, r.y); SwingUtilities.convertPointToScreen(p, canvas)
            return Rectangle(p.x, p.y, r.width, r.height)
        }

        /**
         * No hit offsets or committed text are reported, so the input method sees no surrounding
         * text.
         */
        override fun getLocationOffset(x: Int, y: Int): TextHitInfo? = null
        override fun getInsertPositionOffset(): Int = caret.offset
        override fun getCommittedText(b: Int, e: Int, a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator =
            AttributedString("").iterator
        override fun getCommittedTextLength(): Int = 0
        override fun cancelLatestCommittedText(a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator? = null
        /**
         * The selected text is sent as plain text between the two ends returned by sel().
         */
        override fun getSelectedText(a: Array<AttributedCharacterIterator.Attribute>?): AttributedCharacterIterator =
            AttributedString(if (hasSel) { val (s, e) = sel(); doc.plainText(s, e) } else "").iterator
    }

    /** Drag state for an image: start values plus the current positions [cur] and [curY]. */
    private class ImgDrag(
        val block: Int,
        val start: Float,
        val w: Float,
        val h: Float,
        val page: Int,
        val left: Float,
        val top: Float,
        val sign: Int = 1,
        val startY: Float = 0f,
        val free: Boolean = false,
    ) {
        /**
         * Only cur and curY change during a drag; they start from start and startY, while the
         * constructor values stay fixed.
         */
        var cur = start
        var curY = startY
    }

    private inner class Keys : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            val ctrl = e.isControlDown || e.isMetaDown; val sh = e.isShiftDown
            // Reset on every key press so that a stale flag cannot drop a later keyTyped.
            swallowTyped = false
            // In-cell navigation/editing for a selected table cell.
            if (cellSel != null && cellSelKey(e)) {
                e.consume(); return
            }
            // Insert shape: Esc cancels the pending shape placement.
            if (pendingShape != null && e.keyCode == KeyEvent.VK_ESCAPE) {
                pendingShape = null; canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR); e.consume(); return
            }
            // Keys for a selected object.
            if (selObj != null && objectKey(e)) {
                e.consume(); return
            }
            val handled = when (e.keyCode) {
                // While a composition is active, Backspace is not handled here and is left
                // unconsumed for the input method.
                KeyEvent.VK_BACK_SPACE -> if (comp == null) {
                    backspace(ctrl); true
                } else false

                KeyEvent.VK_DELETE -> {
                    commitComposition(); deleteForward(ctrl); true
                }

                KeyEvent.VK_ENTER -> {
                    // ^Enter / ^⇧Enter insert a page / column break; plain Enter splits the paragraph.
                    commitComposition()
                    if (ctrl && e.isShiftDown) columnBreak()
                    else if (ctrl) pageBreak()
                    else newParagraph()
                    true
                }

                KeyEvent.VK_TAB -> if (ctrl) false else {   // Ctrl+Tab is the window's next-tab key
                    // Tab / Shift+Tab change the list level at the marker edge; otherwise a tab character.
                    commitComposition()
                    val lp = doc.blocks.getOrNull(caret.block) as? EPara
                    val ml = lp?.let { listMarker(it)?.length }
                    // Example: a list paragraph whose marker is "1. " (length 3) with the caret at
                    // offset 3 and no selection gets a level change, while the caret at offset 5
                    // gets a tab character.
                    if (lp != null && lp.pfmt.list != 0 && ml != null && !hasSel && caret.offset == ml) listLevel(if (e.isShiftDown) -1 else 1)
                    else typeText("\t")
                    true
                }

                KeyEvent.VK_LEFT -> {
                    // Without Shift, an existing selection collapses to its start (Right collapses
                    // to its end) instead of moving the caret.
                    if (!sh && hasSel) move(sel().first, false)
                    else move(if (ctrl) wordLeft() else left(caret), sh)
                    true
                }

                KeyEvent.VK_RIGHT -> {
                    if (!sh && hasSel) move(sel().second, false)
                    else move(if (ctrl) wordRight() else right(caret), sh)
                    true
                }

                KeyEvent.VK_UP -> {
                    // Up and Down are the only moves that pass keepGoal = true.
                    move(vertical(-1), sh, keepGoal = true); true
                }

                KeyEvent.VK_DOWN -> {
                    move(vertical(1), sh, keepGoal = true); true
                }

                KeyEvent.VK_HOME -> {
                    move(if (ctrl) Pos(0, 0) else lineHome(), sh); true
                }

                KeyEvent.VK_END -> {
                    // Ctrl+End targets nearestPara for the last block instead of a line end.
                    move(if (ctrl) nearestPara(doc.blocks.size - 1, false) else lineEnd(), sh); true
                }

                KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN -> {
                    // Jump ~one viewport, keeping the caret's screen column (hit-test a shifted point).
                    val r = caretRect() ?: return
                    // Example: with a viewport height of 600 and the caret at y = 100, Page Down
                    // hit-tests (x, 702); the +2 puts the point just below the shifted top edge.
                    val dy = scroll.viewport.height * (if (e.keyCode == KeyEvent.VK_PAGE_UP) -1 else 1)
                    move(hit(Point(r.x, r.y + dy + 2)), sh); true
                }

                else -> false
            }
            // Only unhandled keys reach the shortcut table, and only with Ctrl or Meta held; an
            // unknown combination returns without consuming the event.
            if (handled) e.consume(); else if (ctrl) {
                when (e.keyCode) {
                    KeyEvent.VK_B -> toggleBold(); KeyEvent.VK_I -> toggleItalic()
                    KeyEvent.VK_U -> toggleUnderline()
                    KeyEvent.VK_E -> setAlign(Align.CENTER); KeyEvent.VK_L -> setAlign(Align.LEFT)
                    KeyEvent.VK_R -> setAlign(Align.RIGHT); KeyEvent.VK_J -> setAlign(Align.JUSTIFY)
                    // ^] / ^[ grow/shrink the size.
                    KeyEvent.VK_CLOSE_BRACKET -> growSize(1); KeyEvent.VK_OPEN_BRACKET -> growSize(-1)
                    // Ctrl+Shift+Z and Ctrl+Y both redo.
                    KeyEvent.VK_Z -> if (sh) redo() else undo()
                    KeyEvent.VK_Y -> redo()
                    KeyEvent.VK_X -> cut()
                    KeyEvent.VK_C -> copy()
                    KeyEvent.VK_V -> paste()
                    KeyEvent.VK_A -> selectAll()
                    KeyEvent.VK_S -> onSave?.invoke()
                    KeyEvent.VK_P -> print()
                    KeyEvent.VK_F -> showFind(false)
                    KeyEvent.VK_H -> if (sh) return else showFind(true)   // Ctrl+Shift+H is the window's home key
                    else -> {
                        return
                    }
                }
                e.consume()
            }
        }

        override fun keyTyped(e: KeyEvent) {
            // Printable characters arrive via keyTyped after keyPressed handled control keys.
            val c = e.keyChar
            if (swallowTyped) { swallowTyped = false; e.consume(); return }
            // Ctrl characters were dealt with in keyPressed and are dropped here, but Ctrl+Alt
            // (AltGr on some keyboards) still passes; Meta always drops.
            if (e.isControlDown && !e.isAltDown || e.isMetaDown) return
            // In a cell selection a printable character types into the selected cell.
            if (cellSel != null && c != KeyEvent.CHAR_UNDEFINED && c >= ' ' && c.code != 127) {
                typeIntoSelectedCell(c.toString())
                e.consume()
                return
            }
            // Non-printable characters are ignored; printable ones commit any composition and are typed.
            if (c == KeyEvent.CHAR_UNDEFINED || c < ' ' || c.code == 127) return
            commitComposition()
            typeText(c.toString())
            e.consume()
        }
    }

/*
 * Holds the editor's selection state and turns mouse presses into selection, editing and dragging
 * actions. The text selection runs from anchor to caret. Object selection uses selObj plus the
 * extra shapes in selMore. Cell editing, cell ranges, object drags and shape drawing each keep
 * their own nullable state field. The Mouse handler checks each press against a fixed priority
 * chain and stops at the first match: context menus, link opening, a pending shape tool, table and
 * image handles, cells, objects, then double-click targets. Only when nothing else matches does it
 * fall through to plain text caret placement by click count.
 */
    private inner class Mouse : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            // Focus is requested on every press, before any branch can return, so keys typed after
            // any click reach the canvas.
            canvas.requestFocusInWindow()
            // Right-click = context menu for a cell, an object or text
            if (SwingUtilities.isRightMouseButton(e)) {
                // The cell test runs before the object test because a table is itself an object; a
                // right-click inside a table therefore gets the cell menu, not the object menu.
                if (cellAt(e.point, any = true) != null) { cellMenu(e.point); return }
                val ro = objectAt(e.point)
                if (ro != null) { objectMenu(e.point, ro); return }
                textMenu(e.point); return
            }
            // Ctrl/Cmd+click = open a link (before hitting object selection)
            if (SwingUtilities.isLeftMouseButton(e) && e.clickCount == 1 && (e.isControlDown || e.isMetaDown)) {
                val u = linkAt(e.point)
                if (u != null) { openLink(u); return }
            }
            if (!SwingUtilities.isLeftMouseButton(e)) return
            // Draw with a shape tool: start a size-specifying drag from the page (point coordinates)
            val kind = pendingShape
            // The shape tool is one-shot: clearing pendingShape means the next press is handled
            // normally, and only shapeDraw remembers the start page and point.
            if (kind != null) {
                val (pi, px, py) = pagePt(e.point)
                shapeDraw = ShapeDraw(kind, pi, px, py)
                pendingShape = null
                return
            }
            // Table handle → column edge → image corner take precedence over cells and objects
            if (e.clickCount == 1) {
                tableHandleAt(e.point)?.let { (b, h) -> startTblDrag(b, h, e.point); return }
                // Any cell range is dropped before a column drag starts.
                colEdgeAt(e.point)?.let { (b, e2) -> cellSel = null; startColDrag(b, e2, e.point); return }
                imgCornerAt(e.point)?.let { (b, s) -> startImgDrag(b, e.point, s); return }
            }
            // shift + click in the cell: extend the selection from the anchor cell
            if (e.isShiftDown && e.clickCount == 1) {
                // The extension anchor is the cell being edited, or else the range's ar/ac cell
                // resolved through TableOps.at. It only applies when the clicked cell is in the
                // same table block; otherwise the press falls through.
                val anchor: CellRef? = cellEd?.ref
                    ?: cellSel?.let { tableOf(it.block)?.let { t -> TableOps.at(t, it.ar, it.ac)?.let { p -> CellRef(it.block, p.first, p.second) } } }
                if (anchor != null) {
                    cellAt(e.point, any = true)?.let { c ->
                        if (c.block == anchor.block) { extendCellsTo(anchor, e.point); return }
                    }
                }
            }
            // An open cell edit is ended with true before any later selection change.
            if (cellEd != null) endCellEdit(true)
            // single click / drag outside the cell = release the cell range selection
            if (cellSel != null) { cellSel = null; canvas.repaint(); onStatus?.invoke() }
            // click in a cell = start editing that cell
            if (e.clickCount == 1) {
                // This first lookup, without any, starts an in-place edit. The second lookup, with
                // any = true, only selects the cell. The edit case must stay first or editable
                // cells would just be selected.
                cellAt(e.point)?.let { ref ->
                    objDrag = null; cellPress = ref
                    startCellEdit(ref, e.point); return
                }
            }
            if (e.clickCount == 1) {
                cellAt(e.point, any = true)?.let { ref ->
                    objDrag = null; cellPress = ref
                    selectCell(ref); return
                }
            }
            // shift+click: additional multi-selection of shapes (before object selection)
            if (e.isShiftDown && e.clickCount == 1 && selObj != null) {
                objectAt(e.point)?.let { ob ->
                    if (ob != selObj && (doc.blocks[ob] as? EObject)?.block is app.docviewer.api.Block.Shape) {
                        // Toggles membership: remove returns false when the index was absent, and
                        // then it is added.
                        if (!selMore.remove(ob)) selMore.add(ob)
                        objDrag = null; canvas.repaint(); onStatus?.invoke(); return
                    }
                }
            }
            // Object hit (image/table/shape/chart) → object selection + dragging (double-click opens the object's editing)
            objectAt(e.point)?.let { b ->
                if (e.clickCount == 1 && b != selObj) selMore.clear()
                if (e.clickCount == 2) {
                    val eo = doc.blocks[b] as? EObject
                    if (eo != null && eo.block is app.docviewer.api.Block.Table) {
                        objDrag = null
                        // Double-clicking a table edits the cell under the pointer, or opens the
                        // table dialog when no cell is hit.
                        cellAt(e.point)?.let { startCellEdit(it, e.point) } ?: editTable(b)
                        return
                    }
                    // Only shapes whose parts is null open the shape text dialog; other shapes
                    // fall through to selection and drag.
                    if (eo != null && eo.block is app.docviewer.api.Block.Shape && eo.block.parts == null) {
                        objDrag = null; selObj = b; Dialogs.shapeText(this@EditorView); return
                    }
                    if (eo != null && eo.chartData != null) {
                        objDrag = null; selObj = b; DocumentChart.insert(this@EditorView); return
                    }
                    if (eo != null && eo.block is app.docviewer.api.Block.Image) {
                        objDrag = null; selObj = b; Dialogs.imageProps(this@EditorView); return
                    }
                }
                // The caret is moved to the nearest paragraph after the object at index b, so that
                // anchor equals caret and no text stays selected alongside the object.
                commitComposition(); selObj = b; objDrag = ObjDrag(b, e.point)
                caret = nearestPara(b + 1, forward = true); anchor = caret
                canvas.cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                canvas.repaint(); onStatus?.invoke(); return
            }
            // A press that reaches here hit no object, so the whole object selection, extra shapes
            // included, is cleared.
            if (selObj != null) { selObj = null; selMore.clear(); canvas.repaint(); onStatus?.invoke() }
            // Double-click on a note reference mark = jump to editing of that note
            if (e.clickCount == 2) {
                noteAt(e.point)?.let { id -> editNote(id); return }
                // Equation double-click: the character at or right before the click position holds an equation = open the dialog
                run {
                    val g = hit(e.point)
                    val pa = doc.blocks.getOrNull(g.block) as? EPara
                    // Both the character at the click offset and the one before it are tried. A
                    // click at offset 5 checks fmts[5], then fmts[4]. The caret is placed just
                    // after the matching character.
                    val sr = listOf(g.offset, g.offset - 1).firstOrNull { pa != null && it in 0 until pa.length && pa.fmts[it].eq != null }
                    if (sr != null) { caret = Pos(g.block, sr + 1); anchor = caret; Dialogs.equation(this@EditorView); return }
                    // memo (comment) double-click: directly under the click position = memo comment = open the dialog
                    if (pa != null && g.offset in 0 until pa.length && pa.fmts[g.offset].memo != null) {
                        caret = g; anchor = g; Dialogs.memo(this@EditorView); return
                    }
                }
                // double-click on header/footer (band in the page margin) = edit the header/footer for that page
                hfAt(e.point)?.let { z -> editHeaderFooter(z, pagePt(e.point).first); return }
            }
            val p = hit(e.point)
            // Two clicks select a word, three select the whole paragraph from 0 to its length, and
            // any other count moves the caret, extending the selection when shift is held.
            when (e.clickCount) {
                2 -> {
                    commitComposition()   // commit the preedit before selecting the word
                    val para = doc.para(p.block)
                    val s = wordStart(para, p.offset)
                    // When the clicked character is not a space, the word start comes from
                    // wordStartAt; on a space or at the paragraph end, wordStart is used.
                    val st = if (p.offset < para.length && para.text[p.offset] != ' ') wordStartAt(para, p.offset) else s
                    anchor = Pos(p.block, st); caret = Pos(p.block, wordEndNoSpace(para, p.offset))
                    afterMove(keepGoal = false, ensure = false)
                }
                3 -> { commitComposition(); anchor = Pos(p.block, 0); caret = Pos(p.block, doc.para(p.block).length); afterMove(keepGoal = false, ensure = false) }
                else -> move(p, e.isShiftDown)
            }
        }

        override fun mouseMoved(e: MouseEvent) {
            if (painterFmt != null) return
            if (pendingShape != null) { canvas.cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR); return }
            // The second element of the handle pair selects the cursor through handleCursor.
            tableHandleAt(e.point)?.let { canvas.cursor = Cursor.getPredefinedCursor(handleCursor(it.second)); return }
            canvas.cursor = Cursor.getPredefinedCursor(when {
                // The order of these cases decides overlaps: a column edge wins over an image
                // corner, then an editable cell, then an object. Anything else gets a text cursor.
                colEdgeAt(e.point) != null -> Cursor.E_RESIZE_CURSOR
                // A corner whose second value is 1 gets the south-east resize cursor; every other
                // corner gets the south-west one.
                imgCornerAt(e.point) != null -> if (imgCornerAt(e.point)?.second == 1)
                    Cursor.SE_RESIZE_CURSOR else Cursor.SW_RESIZE_CURSOR
                cellAt(e.point, true) != null -> Cursor.TEXT_CURSOR
                objectAt(e.point) != null -> Cursor.MOVE_CURSOR
                else -> Cursor.TEXT_CURSOR
            })
        }

        override fun mouseDragged(e: MouseEvent) {
            tblDrag?.let { d ->                         // table handle drag (preview until release)
                val (_, x, y) = pagePt(e.point)
                d.cx = x; d.cy = y
                // The preview switches on once the Manhattan distance exceeds 2/scale page points,
                // which is about two screen pixels. At scale 0.5 that threshold is 4 points.
                if (!d.on && (abs(d.cx - d.sx) + abs(d.cy - d.sy)) > 2f / scale) d.on = true
                canvas.repaint(); return
            }
            // A column drag only follows the second component of pagePt, the x position on the
            // page.
            colDrag?.let { d -> d.cur = pagePt(e.point).second; canvas.repaint(); return }
            imgDrag?.let { d ->
                val (_, x, y) = pagePt(e.point)
                d.cur = x; d.curY = y; canvas.repaint(); return
            }
            shapeDraw?.let { d ->
                val (pp, x, y) = pagePt(e.point)        // only follow the pointer on the page the shape started on
                // The shape keeps its last corner while the pointer is on another page, but it is
                // repainted anyway.
                if (pp == d.page) { d.cx = x; d.cy = y }; canvas.repaint(); return
            }
            cellPress?.let { from ->                    // in-cell select vs cross-cell range
                cellEd?.let { ed ->
                    if (cellSel == null && cellAt(e.point, true) == from) {
                        // same-cell drag → extend the text area's own selection
                        val pt = SwingUtilities.convertPoint(canvas, e.point, ed.area)
                        // The model offset is clamped to the document length, so a point past the
                        // text stays a valid caret position.
                        ed.area.moveCaretPosition(ed.area.viewToModel2D(pt).coerceIn(0, ed.area.document.length))
                        return
                    }
                }
                // This is also reached with no active cell editor, or once a cell range exists, so
                // a drag that has become a range stays a range.
                dragCellsTo(from, e.point); return      // cross-cell move → grow the range
            }
            objDrag?.let { d -> dragObject(d, e.point); return }
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Only the caret moves here, so the anchor set at press time stays put and the
                // drag extends a selection.
                caret = hit(e.point); afterMove(false, false)
                // The 20×20 rectangle is centred on the pointer, so the view scrolls as the drag
                // nears an edge.
                canvas.scrollRectToVisible(Rectangle(e.x - 10, e.y - 10, 20, 20))  // keep the drag point visible
            }
        }

        override fun mouseReleased(e: MouseEvent) {
            // Cleared before any early return, so every release ends a cell press.
            cellPress = null
            // Each state is nulled before its finish call, so a repaint triggered inside finish no
            // longer draws the preview.
            tblDrag?.let { d -> tblDrag = null; finishTblDrag(d); return }
            colDrag?.let { d -> colDrag = null; finishColDrag(d); return }
            imgDrag?.let { d -> imgDrag = null; finishImgDrag(d); return }
            objDrag?.let { d ->
                objDrag = null
                when {
                    // A drag that really moved commits either as a float-relative move (drop -2)
                    // or as a move into flow slot drop; a drop of -1 or a click does neither.
                    d.on && d.drop == -2 -> moveFloating(d.block, e.point, d.start, d.dxPt, d.dyPt)
                    d.on && d.drop >= 0 -> moveObject(d.block, d.drop, d.dxPt)
                    else -> canvas.repaint()            // click, no drag → selection only
                }
                return
            }
            shapeDraw?.let { d -> shapeDraw = null; finishShapeDraw(d); return }
            val pf = painterFmt ?: return           // format painter: applied once there is a selection,
            if (!hasSel) return                       // otherwise it stays armed
            val pp = painterPara
            // Clearing both fields makes the painter one-shot after a successful apply.
            painterFmt = null
            painterPara = null
            canvas.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
            applyChar { pf.plain }                  // replace the character format wholesale
            // The copied paragraph format keeps the target's own pageBreakBefore, so painting does
            // not add or remove page breaks.
            pp?.let { q -> applyPara { c -> q.copy(pageBreakBefore = c.pageBreakBefore) } }
        }
    }

/*
 * Holds an editable document with its layout, a caret and anchor, and one nullable state object
 * per mouse gesture: table handle, column edge, image corner, floating object, cell range, shape
 * insert and format painter. The Mouse adapter picks a cursor on hover. On drag it hands the event
 * to the first gesture state that is set, in a fixed order. On release it clears that state before
 * calling its finish routine. The Ruler paints a centimetre scale and indent markers for the page
 * the caret is on.
 */
    /** A floating-object drag. Holds point deltas (zoom-independent) + the press point;
     *  `drop` = -1 none, -2 float-relative, ≥0 flow slot. */
    private class ObjDrag(val block: Int, val start: Point) {
        /**
         * Becomes true once the press has turned into a real drag; release checks it before
         * committing.
         */
        var on = false
        var dxPt = 0f
        var dyPt = 0f
        /**
         * Selects which of the two commit paths the release takes.
         */
        var drop = -1
        var dropPage = 0
        var dropY = 0f
    }

    /** The top ruler: a centimetre scale counted from the left margin, with the caret paragraph's indent markers. */
    private inner class Ruler : JComponent() {
        init {
            preferredSize = Dimension(10, 24)
            isOpaque = true
            toolTipText = "눈금자(cm)"
        }

        /**
         * The width tracks the canvas, so the ruler lines up with the pages horizontally.
         */
        override fun getPreferredSize() = Dimension(canvas.preferredSize.width, 24)

        override fun paintComponent(g0: Graphics) {
            val g = g0 as Graphics2D
            Moa.antialias(g)
            g.color = Moa.app
            g.fillRect(0, 0, width, height)
            g.color = Moa.line
            g.fillRect(0, height - 1, width, 1)
            // Falls back to page 0 when the caret has no laid-out line.
            val cp = lay.lineFor(caret)?.page ?: 0
            val pg = pgAt(cp)
            val o = pageOrigin(cp).x
            // Converts a page x in points into a ruler pixel, using the caret page's origin and
            // the zoom.
            val px = { x: Float -> o + x * scale }     // the CARET's page ruler, screen-mapped
            val y0 = 4f
            val h = height - 8f
            g.color = Color(0xE4E1DA)
            g.fill(RoundRectangle2D.Float(px(0f), y0, pg.widthPt * scale, h, 4f, 4f))   // paper
            g.color = Moa.panel
            g.fill(Rectangle2D.Float(
                px(pg.marginLeft), y0, pg.contentWidth * scale, h)) // text area = panel colour
            g.font = Moa.ui(9.5f)
            g.color = Moa.inkFaint
            // Points per centimetre, about 28.35.
            val cm = 72f / 2.54f
            // Starts at minus the number of whole centimetres in the left margin. With a 72 pt
            // margin, 72/28.35 ≈ 2.54 truncates to -2, so 2 and 1 are labelled to the left of
            // zero.
            var i = -(pg.marginLeft / cm).toInt()
            while (pg.marginLeft + i * cm <= pg.widthPt) {        // 0 at the MARGIN, BOTH directions (value only)
                val x = px(pg.marginLeft + i * cm)
                // The zero mark and labels left of the paper edge are skipped; labels show
                // absolute values.
                if (i != 0 && x > px(0f)) {
                    g.color = Moa.inkFaint
                    val s = abs(i).toString()
                    val sw = g.fontMetrics
                    // At a zoom of 0.55 or less only even labels are drawn so they do not crowd.
                    if (scale > 0.55f || i % 2 == 0) g.drawString(s, x - sw.stringWidth(s) / 2f, y0 + h / 2 + sw.ascent / 2f - 1)
                }
                // A half-centimetre tick is drawn for every step, even where the label is skipped.
                val mid = px(pg.marginLeft + (i + 0.5f) * cm)     // half-centimetre tick
                g.color = Color(0xB9B4AA)
                g.fill(Rectangle2D.Float(mid, y0 + h - 4, 1f, 3f))
                i++
            }
            val pf = doc.para(caretBlock()).pfmt
            val left = px(pg.marginLeft + pf.indentLeft)
            // The first-line marker sits at indentLeft plus firstLine, so a negative firstLine
            // draws a hanging indent to the left of the left marker.
            val first = px(pg.marginLeft + pf.indentLeft + pf.firstLine)
            // The right indent is measured inward from the right margin.
            val right = px(pg.widthPt - pg.marginRight - pf.indentRight)
            g.color = Moa.accent
            g.fill(java.awt.Polygon(                 // ▼ first-line indent, at the top
                intArrayOf((first - 4.5f).toInt(), (first + 4.5f).toInt(), first.toInt()),
                intArrayOf(y0.toInt(), y0.toInt(), (y0 + 6).toInt()), 3))
            g.fill(java.awt.Polygon(                 // ▲ left indent, at the bottom
                intArrayOf((left - 4.5f).toInt(), (left + 4.5f).toInt(), left.toInt()),
                intArrayOf((y0 + h).toInt(), (y0 + h).toInt(), (y0 + h - 6).toInt()), 3))
            g.fill(java.awt.Polygon(                 // ▲ right indent, at the bottom
                intArrayOf((right - 4.5f).toInt(), (right + 4.5f).toInt(), right.toInt()),
                intArrayOf((y0 + h).toInt(), (y0 + h).toInt(), (y0 + h - 6).toInt()), 3))
        }
    }

/*
 * Defines an editor document view with private helpers. A toolbar colour-swatch button hands
 * itself to a callback when clicked and paints a chevron and a colour bar over its icon. The view
 * also holds table-resize drag state and table-of-contents options.
 */
  private class SwatchButton(
    k: Ico.K, tip: String, val open: (JComponent) -> Unit
  ) : MButton(null, Ico(k, 18), BtnStyle.TOOL, tip) {
    /** The selected colour. While null, the swatch slot is drawn as an empty outline. */
    var swatch: Color? = Color.BLACK
      set(v) { field = v; repaint() }
    init {
      preferredSize = Dimension(42, 32)
      // Passing the button itself lets the callback anchor whatever it opens to this component.
      addActionListener { open(this) }
      // The icon sits left-aligned in the wide button, leaving room for the chevron on the right.
      horizontalAlignment = LEFT
      // The insets shift the icon 7px right and 4px up, keeping it clear of the swatch bar drawn
      // below.
      border = EmptyBorder(0, 7, 4, 0)
    }
    override fun getIcon() = super.getIcon() as Icon
    /**
     * Suppresses border painting; the border still supplies its insets for layout.
     */
    override fun paintBorder(g: Graphics?) {}
    override fun paintComponent(g0: Graphics) {
      super.paintComponent(g0)
      // Draws on a copy, so antialiasing and colour changes don't leak to the caller's Graphics;
      // the copy is released at the end.
      val g = g0.create() as Graphics2D
      Moa.antialias(g)
      // A down chevron anchored to the right edge.
      Ico(Ico.K.CHEVRON_DOWN, 10, Moa.inkFaint).paintIcon(this, g, width - 13, height / 2 - 6)
      // A little swatch bar along the lower-left, under the icon.
      val sw = swatch
      if (sw != null) {
        g.color = sw
        // With the preferred height 32, the bar spans x 8 to 26 and starts at y 24.
        g.fill(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
      } else {
        // No colour: an outlined empty slot.
        g.color = Moa.lineStrong
        g.draw(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
      }
      g.dispose()
    }
  }

  /** State of a live table-resize drag. */
  private class TblDrag(val block: Int, val h: Int, val sx: Float, val sy: Float,
                        val page: Int, val left: Float, val top: Float, val w: Float, val hgt: Float,
                        val widths: FloatArray, val rowH: FloatArray) { var cx = sx; var cy = sy; var on = false }
  /** Table-of-contents options: a [mode], the [styles] names to include and the deepest level [maxLevel]. */
  data class TocOpts(val mode: Int = 0, val styles: List<String> = emptyList(), val maxLevel: Int = 3)

}
