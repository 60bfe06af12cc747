/*
 * Hosts an editable document: the document is laid out into pages, painted on a canvas inside a
 * scroll pane with a ruler, and topped by a format bar and a find bar. Edits are undoable through
 * whole-document snapshots that record the caret and anchor; checkpoint must run before a change
 * so that the state before it is captured, and runs of typing can fold into one step. Page
 * positions on the canvas are cached per layout object and per scale, and the hit-testing helpers
 * read that cache. The caret blink timer runs only while the root panel is attached.
 */
package app.moa.desktop

import app.docviewer.api.PageSetup
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Point
import java.awt.event.MouseWheelEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer

/** 편집 + 렌더 + 페이지 모드 스크롤 + IME 조합. */
class EditorView(
    doc: EDoc,
    var file: File?,
    var savedFormat: String?,
    val notes: List<String> = emptyList(),
) : DocView {
    /**
     * Swapped as a whole by undo and redo, and the setter is private so that only this view can
     * replace it.
     */
    var doc: EDoc = doc
        private set
    private val layouter = Layouter()
    /**
     * geom compares this object by identity, so assigning a new layout result invalidates the
     * cached page geometry.
     */
    private var lay = layouter.layout(doc)
    /**
     * The caret and anchor mark a selection when they differ, and checkpoint merges typing only
     * when they are equal.
     */
    private var caret = Pos(0, 0)
    private var anchor = Pos(0, 0)
    private var goalX: Float? = null   // 상하 이동의 가로 기억
    private var typingFmt: CharFmt? = null   // 다음 입력에 쓸 글자모양
    private var comp: Triple<Int, Int, Int>? = null   // IME 조합 영역 (블록, 시작, 끝)
    private var zoom = 1f
    /**
     * A gap in pixels that sits above the first page, between pages, and as the minimum left
     * margin of a page.
     */
    private val gap = 28

    var dirty = false
        private set
    var onDirty: (() -> Unit)? = null
    var onSave: (() -> Unit)? = null
    var untitled = "새 문서"
    var preferFormat: SaveFormat? = null
    var canEdit: () -> Boolean = { true }   // 이 문서를 편집할 수 있나
    var onLocked: (() -> Unit)? = null      // 편집할 수 없는데 편집을 시도하면 호출
    override var onStatus: (() -> Unit)? = null   // 상태줄(캐럿 위치/페이지)이 바뀔 때 호출
    /**
     * Both stacks hold snapshots, and checkpoint caps the undo stack at 300 by dropping the oldest
     * entry.
     */
    private val undo = ArrayDeque<Snap>()
    private val redo = ArrayDeque<Snap>()
    private var lastTypeAt = 0L   // 타이핑 병합 — 1.5초 안 연속 글자는 한 단계로
    private var lastTypeEnd: Pos? = null   // 끝난 자리에 이어서 치는 경우만 병합 — 점프한 뒤 타이핑은 새 단계

    val canvasComponent: JComponent
        get() = canvas

    private val canvas: JComponent = Canvas()
    private val painter = DocPainter(layouter)
    private val ruler = Ruler()
    private val scroll = object : JScrollPane(canvas) {
        // Ctrl+wheel zooms instead of scrolling; it is taken before the pane's own wheel handler
        // runs, so the viewport does not also scroll.
        override fun processMouseWheelEvent(e: MouseWheelEvent) {
            if (e.isControlDown) { if (e.wheelRotation < 0) zoomIn() else zoomOut(); e.consume() } else super.processMouseWheelEvent(e)
        }
    }.apply {
        border = BorderFactory.createEmptyBorder(); viewport.background = Moa.canvas
        verticalScrollBar.unitIncrement = 40
        viewport.addChangeListener {
            onStatus?.invoke()    // 스크롤하면 상태줄 갱신
        }
        setColumnHeaderView(ruler)
        ThinScrollBarUI.apply(this)
    }
    private val bar = FormatBar()
    private val findBar = FindBar()
    private val root = object : JPanel(BorderLayout()) {
        // 화면에서 떼어지면 캐럿 깜빡임도 멈춘다 — 다시 붙으면 다시 돈다.
        override fun addNotify() { super.addNotify(); blink.start() }
        override fun removeNotify() { blink.stop(); super.removeNotify() }
    }.apply {
        // A nested north panel stacks the format bar above the find bar.
        add(JPanel(BorderLayout()).also { north -> north.add(bar, BorderLayout.NORTH); north.add(findBar, BorderLayout.SOUTH) }, BorderLayout.NORTH)
        add(scroll, BorderLayout.CENTER)
    }
    override val component: JComponent
        get() = root

    private var caretOn = true
    /**
     * The timer toggles caret visibility every 530 ms; it is started here and again on addNotify.
     */
    private val blink = Timer(530) { caretOn = !caretOn; repaintCaret() }.apply { start() }

    private var geomLay: DocLayout? = null   // 페이지 기하 캐시
    private var geomScale = -1f
    private var pageTops = IntArray(0)
    private var pageHs = IntArray(0)
    private var maxPageW = 0

    private var selObj: Int? = null
    private var objDrag: ObjDrag? = null
    private var colDrag: ColDrag? = null
    private var imgDrag: ImgDrag? = null
    private val PAGE_TOKEN = "{쪽}"
    private val TOTAL_TOKEN = "{전체 쪽}"
    private var cellEd: CellEd? = null
    /**
     * This timer is non-repeating, so pushCellText fires once, 120 ms after each start.
     */
    private val cellTimer = Timer(120) { pushCellText() }.apply { isRepeats = false }
    private var cellSel: CellSel? = null
    private var cellPress: CellRef? = null
    private var penWidth = 0.5f
    private var penColor = -16777216
    private val MOA_ST = "moa.charStyle"
    private val MOA_PS = "moa.paraStyle"
    private val MOA_BR = "moa.lineBreak"   // 셀 편집기에서 줄 나눔으로 적은 "\n" 의 표시 — 문단 나눔과 구별
    private var swallowTyped = false
    private var lastImeAct = 0L
    private var opBlock = -1
    private var tblDrag: TblDrag? = null
    private var matches: List<Pair<Pos, Pos>> = emptyList()
    private var matchIdx = -1
    private var showMarks = false
    private var toolbarVisible = true
    private var rulerVisible = true
    private var painterFmt: CharFmt? = null
    private var viewColor: Color = Moa.canvas

    private class ImgDrag(
        val block: Int,
        val start: Float,
        val w: Float,
        val h: Float,
        val page: Int,
        val left: Float,
        val top: Float,
    ) {
        var cur = start
    }

    private class Snap(val doc: EDoc, val caret: Pos, val anchor: Pos)

    /**
     * Returns false and calls onLocked once when the document cannot be edited, so callers just
     * return early.
     */
    private fun editable(): Boolean {
        if (canEdit()) return true
        onLocked?.invoke()
        return false
    }

    /**
     * Typing merges only when it continues exactly at lastTypeEnd with no selection and within 1.5
     * s; for example, a key 800 ms after the last one at the same position adds no snapshot and
     * slides the window forward. Any other call copies the document, clears redo and resets
     * lastTypeEnd to null, so merging resumes only after lastTypeEnd is set to the caret again.
     */
    private fun checkpoint(typing: Boolean = false) {
        val now = System.currentTimeMillis()
        if (typing && lastTypeEnd == caret && caret == anchor && now - lastTypeAt < 1500L) {
            lastTypeAt = now
            return
        }
        undo.addLast(Snap(doc.copy(), caret, anchor))
        if (undo.size > 300) undo.removeFirst()
        redo.clear()
        lastTypeAt = now
        lastTypeEnd = null
    }

    /**
     * The cell edit is closed and the IME composition committed first, so pending text lands in
     * the current document before it is saved onto the redo stack; if the undo stack is empty,
     * nothing happens.
     */
    fun undo() {
        if (cellEd != null) endCellEdit(true)
        commitComposition()
        val s = undo.removeLastOrNull() ?: return
        redo.addLast(Snap(doc.copy(), caret, anchor))
        restore(s)
    }

    fun redo() {
        if (cellEd != null) endCellEdit(true)
        commitComposition()
        val s = redo.removeLastOrNull() ?: return
        undo.addLast(Snap(doc.copy(), caret, anchor))
        restore(s)
    }

    /**
     * Clearing lastTypeEnd makes the next keystroke start a fresh undo step instead of merging
     * into restored state.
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

    fun focus() {
        // Focus goes to the cell editor's text area while a cell is being edited, and to the
        // canvas otherwise.
        SwingUtilities.invokeLater { (cellEd?.area ?: canvas).requestFocusInWindow() }
    }

    /**
     * Converts points to pixels at 96 dpi, times zoom; at zoom 1 a 595 pt wide page is 793 px.
     */
    private val scale: Float get() = 96f / 72f * zoom

    /**
     * Two pages of 842 pt at scale 1.333 give heights of 1122 px and tops of 28 and 1178 (28 +
     * 1122 + 28).
     */
    private fun geom() {
        if (geomLay === lay && geomScale == scale) return
        val n = lay.pages.size
        pageTops = IntArray(n); pageHs = IntArray(n); var y = gap; var mw = 0
        for (i in 0 until n) {
            val pg = lay.pages[i].pg
            pageTops[i] = y; pageHs[i] = (pg.heightPt * scale).toInt(); mw = maxOf(mw, (pg.widthPt * scale).toInt()); y += pageHs[i] + gap
        }
        // With no laid-out pages, the width comes from the document's own page setup.
        maxPageW = if (n == 0) (doc.page.widthPt * scale).toInt() else mw
        geomLay = lay; geomScale = scale
    }

    private fun pgAt(i: Int) = lay.pages.getOrNull(i)?.pg ?: doc.page
    /**
     * Centres the page horizontally but keeps it at least gap from the left edge; an unknown index
     * falls back to a top of gap.
     */
    private fun pageOrigin(i: Int): Point {
        geom(); val w = (pgAt(i).widthPt * scale).toInt()
        val x = ((canvas.width - w) / 2).coerceAtLeast(gap)
        return Point(x, pageTops.getOrNull(i) ?: gap)
    }
    /**
     * A binary search for the last page whose top is at or above y; with tops 28 and 1178, y =
     * 1150 gives 0 and y = 1178 gives 1, and a y above the first page also gives 0.
     */
    private fun pageAtY(y: Int): Int {
        geom(); val t = pageTops; if (t.isEmpty()) return 0
        var a = 0; var b = t.size - 1
        // Taking the upper middle keeps the loop moving when a = m.
        while (a < b) { val m = (a + b + 1) / 2; if (t[m] <= y) a = m else b = m - 1 }
        return a
    }
    private fun pgOfBlock(b: Int): PageSetup = doc.pageOf(b)
    val curPageSetup: PageSetup get() = pgOfBlock(caret.block)   // 커서가 있는 블록의 용지 설정

    companion object {
        val SIZES: List<Float> = listOf(8f, 9f, 10f, 11f, 12f, 14f, 16f, 18f, 20f, 24f, 28f, 32f, 36f, 48f, 72f)
        // Being in the companion, this clipboard is shared by every editor view.
        private var clip: Pair<String, List<EPara>>? = null
        private val navy = -14996885

        /** 스타일 이름 → (글자모양 변환, 문단모양 변환) */
        val STYLES: Map<String, Pair<(CharFmt) -> CharFmt, (ParaFmt) -> ParaFmt>> = linkedMapOf(
            "바탕글" to Pair(::styleChar0, ::stylePara0),
            "제목" to Pair(::styleChar1, ::stylePara1),
            "제목 1" to Pair(::styleChar2, ::stylePara2),
            "제목 2" to Pair(::styleChar3, ::stylePara3),
            "제목 3" to Pair(::styleChar4, ::stylePara4),
            "본문" to Pair(::styleChar5, ::stylePara5),
            "인용" to Pair(::styleChar6, ::stylePara6),
            "강조" to Pair(::styleChar7, ::stylePara7),
        )

        /** 글자 크기 표시 — 정수면 소수점 없이, 아니면 소수 한 자리 */
        fun fmtSize(s: Float): String = if (s % 1f == 0f) s.toInt().toString() else "%.1f".format(s)
    }
}
