/*
 * Shows the laid-out document as a column of pages on a Swing canvas, and takes keyboard, mouse
 * and input-method events for it. getPreferredSize calls geom() first, which fills the page top
 * and height arrays. paintComponent reads those arrays through pageOrigin. Each visible page is
 * painted by the DocPainter, with callbacks that add the selection, composition, spelling, guide
 * and object marks, then the caret. The small nested types hold the state for in-place table-cell
 * editing, cell range selection and column-edge dragging.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.awt.im.InputMethodRequests
import javax.swing.JComponent
import javax.swing.JTextPane
import javax.swing.Scrollable
import javax.swing.SwingConstants
import javax.swing.ToolTipManager
import javax.swing.text.AttributeSet
import javax.swing.text.StyleContext
import javax.swing.undo.UndoManager
import kotlin.math.roundToInt

class EditorView : DocView {
    lateinit var doc: EDoc
        private set
    lateinit var layouter: Layouter
        private set
    private lateinit var lay: DocLayout
    // 조합 중인 한글 입력 — 있으면 캐럿을 항상 그린다
    private var comp: Triple<Int, Int, Int>? = null
    /**
     * Pixel margin around the pages. The canvas is maxPageW + 2*gap wide and, with no pages, 2*gap
     * tall.
     */
    private val gap: Int

    private lateinit var painter: DocPainter

    /**
     * The caret draws only when this is true, the canvas has focus and the selection is empty; an
     * active composition ignores it.
     */
    private var caretOn = true

    // 페이지별 위쪽 좌표와 높이(화면 px), geom()이 채운다
    private var pageTops = IntArray(0)
    /**
     * Parallel to pageTops and indexed by page index; both must have the same length.
     */
    private var pageHs = IntArray(0)
    private var maxPageW = 0

    /**
     * The primary selected object's block index. Objects in it or in selMore get a frame when
     * painted.
     */
    private var selObj: Int? = null
    /**
     * A LinkedHashSet, so extra selected blocks keep insertion order and never repeat.
     */
    private val selMore = LinkedHashSet<Int>()

    // 셀 편집기 글자 속성에 CharStyle을 담아 두는 키
    private val MOA_ST: String

    companion object {
        /**
         * It lives in the companion object, so every EditorView instance shares this one value.
         */
        private var clip: Pair<String, List<EPara>>? = null
    }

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
                    Moa.shadow(g, o.x, o.y, pw, ph, 3f, 6, 9)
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

    /**
     * Gives the cell editor's text the same font as the painted page when its attributes hold a
     * CharStyle under MOA_ST. For example, 10 pt at scale 1.5 becomes 15. Without one, it falls
     * back to StyleContext's default font.
     */
    private inner class CellStyles : StyleContext() {
        override fun getFont(attr: AttributeSet): Font {
            val st = attr.getAttribute(MOA_ST) as? CharStyle ?: return super.getFont(attr)
            return layouter.font(EDoc.charFmt(st)).deriveFont(st.sizePt * scale)
        }
    }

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
}
