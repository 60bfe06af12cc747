/*
 * Converts between a plain string grid and a Block.Table, makes small table edits (cell text, cell
 * blocks, an appended row), and provides three Swing UIs: a drag-to-size grid popup, a create
 * dialog that returns a Spec, and a modal grid editor. The editor flattens a table with grid(),
 * lets the user change cells in a DefaultTableModel, and passes the strings back to build() along
 * with the old table, so cell formatting is kept when the shape is unchanged. Every table
 * operation returns a new Block.Table through copy() and never mutates its argument. fontOverride
 * is shared state that baseStyle reads on every access, so it affects each cell created while it
 * is set.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.CharStyle
import app.docviewer.api.Inline
import app.docviewer.api.ParaStyle
import app.docviewer.api.TableCell
import app.docviewer.api.TableRow
import app.docviewer.api.VAlign
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.BasicStroke
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel

/** 표 만들기/편집 대화상자 + 표 모델(그리드 ↔ Block.Table) 조작. */
object TableTools {
    /** 표 만들기 대화상자 결과 */
    class Spec(val rows: Int, val cols: Int, val header: Boolean)

    /** 새 표에 쓸 글꼴 — 표를 만드는 동안만 입력 글꼴로 둔다(null 이면 기본 글꼴). */
    var fontOverride: String? = null
    /**
     * Recomputed on every read, so a change to fontOverride applies to the next style built: size
     * 10, with the override family or the fixed default family.
     */
    private val baseStyle: CharStyle get() = CharStyle(10f, fontFamily = fontOverride ?: "함초롬바탕")
    /**
     * build and editDialog compare backgrounds to this exact value to decide whether a first row
     * counts as a title row, so any other background is left alone.
     */
    const val HEAD_BG = -854793  // 첫 줄(제목) 바탕색 0xFFF2F4F7

    /**
     * Turns a string grid into a table, taking the column count from the first row. When old has
     * the same row and column counts, each old cell is reused with new text, keeping its style,
     * spans and position; otherwise fresh cells get even widths, e.g. width 300 over 3 columns
     * gives 100 each.
     */
    fun build(grid: List<List<String>>, width: Float, header: Boolean, old: Block.Table? = null): Block.Table {
        val rows = grid.size
        // An empty grid gives 0 columns and a table with no rows.
        val cols = grid.firstOrNull()?.size ?: 0
        // 기존 표와 같은 모양이면 셀 서식(글자·정렬)을 보존하고 글자만 새 값으로 교체
        val sameShape = old != null && old.rows.size == rows && colCount(old) == cols
        // Old widths are kept only when their count also matches, since colCount can exceed
        // columnWidths.size when cells extend past it.
        val widths = if (sameShape && old!!.columnWidths.size == cols) old.columnWidths
                     else List(cols) { width / cols }
        val outRows = (0 until rows).map { r ->
            val cells = if (sameShape) old!!.rows[r].cells.map { tc ->
                val st0 = styleOf(tc)
                // With header on, row 0 is bolded. With header off, it is unbolded only if its
                // background shows it was a title row, so a bold first row that the user set stays
                // bold.
                val baseSt = when {
                    header && r == 0 -> st0.copy(bold = true)
                    !header && r == 0 && tc.background == HEAD_BG -> st0.copy(bold = false)
                    else -> st0
                }
                // 제목 줄: 체크를 켜면 굵게+바탕색, 끄면 원래대로(기존에 있던 바탕색 제거)
                val bg = if (r == 0) (if (header) HEAD_BG else (if (tc.background == HEAD_BG) 0 else tc.background))
                         else tc.background
                // Only the first paragraph's style is kept, and it is applied to every new line.
                val ps = tc.blocks.filterIsInstance<Block.Paragraph>().firstOrNull()?.style ?: ParaStyle.DEFAULT
                // Text is looked up by the cell's col, so a merged cell takes the text of its
                // starting column, and a missing entry becomes empty. A tab produced by textOf
                // stays as a character inside the Text run.
                tc.copy(blocks = grid[r].getOrElse(tc.col) { "" }.split('\n')
                    .map { Block.Paragraph(listOf(Inline.Text(it, baseSt)), ps) }, background = bg)
            } else (0 until cols).map { c ->
                val st = if (header && r == 0) baseStyle.copy(bold = true) else baseStyle
                // New cells get 4pt padding and vertical centering; title-row cells get HEAD_BG
                // and all others background 0.
                TableCell(paras(grid[r][c], st), col = c, background = if (header && r == 0) HEAD_BG else 0,
                          paddingPt = 4f, verticalAlign = VAlign.CENTER)
            }
            // isHeader is true only for row 0, and only when header is on.
            TableRow(cells, isHeader = header && r == 0)
        }
        return Block.Table(outRows, widths)
    }

    /**
     * Goes through the new-cell path because no old table is passed; rows = 0 yields a table with
     * no rows.
     */
    fun empty(rows: Int, cols: Int, width: Float, header: Boolean): Block.Table {
        val g = List(rows) { List(cols) { "" } }
        return build(g, width, header)
    }

    /** 글자만 있는 셀인가 — 글자·줄바꿈·탭만. */
    fun textOnly(c: TableCell): Boolean = c.blocks.all { b ->
        b is Block.Paragraph && b.inlines.all { it is Inline.Text || it is Inline.Tab || it is Inline.LineBreak }
    }

    /** 셀 글자만 바꾼다 — 줄바꿈마다 단락으로 나눈다. 글자 서식은 첫 글자 스타일을 쓴다. */
    fun setCellText(t: Block.Table, r: Int, i: Int, text: String): Block.Table {
        // r and i are list indexes into rows and cells, not column coordinates, so with merges i
        // can differ from the cell's col; out-of-range values throw.
        val row = t.rows[r]; val c = row.cells[i]
        // styleOf falls back to baseStyle when the cell has no Text run.
        val st = styleOf(c)
        val ps = c.blocks.filterIsInstance<Block.Paragraph>().firstOrNull()?.style ?: ParaStyle.DEFAULT
        // Unlike withText, which goes through paras with the default paragraph style, this keeps
        // the cell's first paragraph style on every line; "a\nb" gives two paragraphs.
        val nb = text.split('\n').map { Block.Paragraph(listOf(Inline.Text(it, st)), ps) }
        // Fresh list copies, so the table passed in is not changed.
        val cells = row.cells.toMutableList().also { it[i] = c.copy(blocks = nb) }
        val rows = t.rows.toMutableList().also { it[r] = row.copy(cells = cells) }
        return t.copy(rows = rows)
    }

    /** 셀 하나의 글자만 바꾼다 — 줄바꿈마다 단락, 글자 서식은 첫 글자 스타일. */
    fun withText(c: TableCell, text: String): TableCell = c.copy(blocks = paras(text, styleOf(c)))

    /** 셀 blocks를 통째로 갈아끼운다. */
    fun setCellBlocks(t: Block.Table, r: Int, i: Int, blocks: List<Block>): Block.Table {
        val row = t.rows[r]
        // The given blocks are stored as they are, with no restyling.
        val cells = row.cells.toMutableList().also { it[i] = it[i].copy(blocks = blocks) }
        val rows = t.rows.toMutableList().also { it[r] = row.copy(cells = cells) }
        return t.copy(rows = rows)
    }

    /** 마지막 행 아래에 같은 칸수의 빈 행 추가(표 기본 양식 재사용). */
    fun addRowBelow(t: Block.Table): Block.Table {
        // Width comes from colCount, so a last row with merged cells still gets one plain cell per
        // column.
        val cols = colCount(t)
        // A table with no rows is returned unchanged.
        val last = t.rows.lastOrNull() ?: return t
        val proto = last.cells.firstOrNull()
        // Uses the first cell's text style with bold removed, so a row added under a title row is
        // not bold.
        val st = proto?.let { styleOf(it).copy(bold = false) } ?: baseStyle
        val cells = (0 until cols).map { c ->
            val tc = last.cells.firstOrNull { it.col <= c && c < it.col + it.colSpan } ?: proto
            // Each cell holds one empty Text run so the style survives. If the last row is a
            // header, the background is reset to 0.
            TableCell(listOf(Block.Paragraph(listOf(Inline.Text("", st)))),
                      col = c, background = if (last.isHeader) 0 else (tc?.background ?: 0),
                      paddingPt = tc?.paddingPt ?: 4f, verticalAlign = tc?.verticalAlign ?: VAlign.CENTER)
        }
        // The new row has isHeader at its default, and columnWidths are left as they were.
        return t.copy(rows = t.rows + TableRow(cells))
    }

    /**
     * One paragraph per '\n'-separated line, using the default paragraph style; an empty line
     * still gets an empty Text run that carries the style, so "x\n" gives two paragraphs.
     */
    private fun paras(text: String, st: CharStyle): List<Block> =
        text.split('\n').map { line ->
            Block.Paragraph(
                inlines = if (line.isEmpty()) listOf(Inline.Text("", st)) else listOf(Inline.Text(line, st)),
                style = ParaStyle.DEFAULT)
        }

    /**
     * The larger of the width count and the furthest col + colSpan over all cells. Three widths
     * plus a cell at col 2 with colSpan 2 gives 4; no rows and no widths gives 0.
     */
    fun colCount(t: Block.Table): Int =
        maxOf(t.columnWidths.size, (t.rows.maxOfOrNull { r -> r.cells.maxOfOrNull { it.col + it.colSpan } ?: 0 } ?: 0))

    /** 병합(가로·세로 2~)이 하나라도 있는 표인가. */
    fun hasSpans(t: Block.Table): Boolean = t.rows.any { r -> r.cells.any { it.colSpan > 1 || it.rowSpan > 1 } }

    /**
     * Searches lazily across paragraphs for the first Text run; a cell with none uses baseStyle.
     */
    fun styleOf(c: TableCell): CharStyle =
        (c.blocks.asSequence().filterIsInstance<Block.Paragraph>()
            .flatMap { it.inlines.asSequence() }.filterIsInstance<Inline.Text>().firstOrNull()?.style)
            ?: baseStyle

    /**
     * Only paragraph blocks are read; any other block in the cell contributes nothing to the
     * string.
     */
    fun textOf(c: TableCell): String =
        c.blocks.filterIsInstance<Block.Paragraph>().joinToString("\n") {
            // A Tab becomes "\t" and a LineBreak becomes "\n". Every other non-Text inline adds
            // nothing, and paragraphs are joined with "\n".
            it.inlines.joinToString("") { i -> if (i is Inline.Text) i.text else if (i is Inline.Tab) "\t" else if (i is Inline.LineBreak) "\n" else "" }
        }

    /** 병합 셀을 풀어 칸 좌표 기준 그리드로. 병합으로 가려진 칸은 null. */
    fun grid(t: Block.Table): List<List<String?>> {
        val cols = colCount(t)
        // Every slot starts as null and is filled in the passes below.
        val g = List(t.rows.size) { MutableList<String?>(cols) { null } }
        // Holds the (row, column) positions hidden under another cell's span.
        val covered = HashSet<Pair<Int, Int>>()
        t.rows.forEachIndexed { r, row -> row.cells.forEach { c ->
            for (dr in 0 until c.rowSpan) for (dc in 0 until c.colSpan) {
                // The span's origin slot is where the cell itself sits, so it is not marked
                // covered.
                if (dr == 0 && dc == 0) continue
                covered.add(r + dr to c.col + dc)
            }
            // Text goes at the cell's starting column; a col at or past cols is skipped.
            if (c.col < cols) g[r][c.col] = textOf(c)
        }}
        // Slots that are neither filled nor covered become "", so only merge-hidden slots stay
        // null; a cell at (0,0) with colSpan 2 leaves g[0][1] null.
        for (r in g.indices) for (c in 0 until cols) if (g[r][c] == null && (r to c) !in covered) g[r][c] = ""
        return g
    }

    // ── 표 칸수 고르기(엑셀식) ───────────────────────────────────────

    /**
     * 격자(그리드) 생성기 — 마우스를 끌어 칸수를 고르면 8×10 →최대 30×30까지 격자가
     * 자동으로 넓어지고, "N줄 × X칸"이 실시간으로 표시된다. 놓으면 확정.
     */
    fun picker(src: JComponent, onPick: (Int, Int) -> Unit, onDialog: () -> Unit) {
        val pop = MPopup()
        val cell = 20      // 칸 한 변(px)
        val gap = 3
        // Zero means nothing is chosen yet, and mouseReleased ignores a release in that state.
        var rows = 0; var cols = 0      // 현재 쥔 칸수(0=아직)
        // The visible grid starts at 8 rows by 10 columns and grows as the pointer moves.
        var visR = 8; var visC = 10     // 격자 기본 칸수 → 최대 30
        val label = JLabel(" ", JLabel.CENTER).apply {
            font = Moa.ui(13f, true); foreground = Moa.ink; border = EmptyBorder(6, 0, 4, 0)
        }
        // 커서를 따라 늘어나는 격자
        val grid = object : JComponent() {
            // Derived from the visible counts plus gaps: 10 columns give 10 × 23 + 3 = 233 px.
            override fun getPreferredSize() = Dimension(visC * (cell + gap) + gap, visR * (cell + gap) + gap)
            override fun paintComponent(g0: Graphics) {
                // Draws on a copy of the graphics so the antialias and stroke changes stay local;
                // the copy is disposed after the loop.
                val g = g0.create() as Graphics2D; Moa.antialias(g)
                for (r in 0 until visR) for (c in 0 until visC) {
                    // A square is highlighted when it lies inside the chosen rows × cols block
                    // anchored at the top-left.
                    val on = r < rows && c < cols
                    val x = gap + c * (cell + gap); val y = gap + r * (cell + gap)
                    val box = RoundRectangle2D.Float(x.toFloat(), y.toFloat(), cell.toFloat(), cell.toFloat(), 4f, 4f)
                    g.color = if (on) Moa.accentSoft else Color.WHITE; g.fill(box)
                    g.color = if (on) Moa.accent else Moa.lineStrong
                    g.stroke = BasicStroke(if (on) 1.6f else 1f); g.draw(box)
                }
                g.dispose()
            }
            fun at(e: MouseEvent) {
                // Converts pixels to a 1-based count: x = 50 gives 50 / 23 = 2, +1 = 3 columns,
                // clamped to 1..30.
                val c = (e.x / (cell + gap) + 1).coerceIn(1, 30)
                val r = (e.y / (cell + gap) + 1).coerceIn(1, 30)
                rows = r; cols = c
                // Keeps the visible grid one larger than the selection so there is always a square
                // to move into, never smaller than 8×10 or larger than 30; c = 12 gives nc = 13.
                val nr = (r + 1).coerceIn(8, 30); val nc = (c + 1).coerceIn(10, 30)
                // Resizes only when the visible counts change; revalidate and then pop.pack let
                // the popup take the new preferred size.
                if (nr != visR || nc != visC) { visR = nr; visC = nc; revalidate(); pop.pack() }
                pickerUpd(label, rows, cols); repaint()
            }
        }.apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            val ma = object : MouseAdapter() {
                override fun mouseMoved(e: MouseEvent) { this@apply.at(e) }
                override fun mouseDragged(e: MouseEvent) { this@apply.at(e) }
                // Does nothing, so moving the pointer out keeps the last selection.
                override fun mouseExited(e: MouseEvent) {}
                // The popup is hidden before onPick runs.
                override fun mouseReleased(e: MouseEvent) { if (rows > 0 && cols > 0) { pop.isVisible = false; onPick(rows, cols) } }
            }
            // The same adapter is registered as both a mouse and a motion listener, because
            // releases and moves arrive through different listener types.
            addMouseListener(ma)
            addMouseMotionListener(ma)
        }

        // Sets the label's initial text before any movement.
        pickerUpd(label, rows, cols)
        val box = JPanel(BorderLayout()).apply {
            isOpaque = false; border = EmptyBorder(6, 8, 4, 8)
            add(label, BorderLayout.NORTH); add(grid, BorderLayout.CENTER)
            add(JLabel(tr("끌어서 크기를 고르고 놓으면 표가 들어가요"), JLabel.CENTER).apply {
                font = Moa.ui(11.5f); foreground = Moa.inkFaint; border = EmptyBorder(6, 0, 2, 0)
            }, BorderLayout.SOUTH)
        }
        pop.add(box)
        pop.addSep()
        pop.addItem("표 만들기…", shortcut = "Ctrl+N, T") { onDialog() }
        // Opens the popup just below src's bottom edge.
        pop.show(src, 0, src.height)
    }

    private fun pickerUpd(label: JLabel, rows: Int, cols: Int) {
        // With rows = 0 the label shows the title text; otherwise it shows the formatted row and
        // column counts.
        label.text = if (rows == 0) tr("표 만들기") else I18n.tf("{0}줄 × {1}칸", rows, cols)
    }

    /**
     * 표 설정 대화상자 — 행/열 개수 + 제목 줄 굵게.
     * 확인 시 Spec을 돌려주고, 취소·닫기면 null.
     */
    fun makeDialog(owner: Component): Spec? {
        // The dialog is application-modal, so setting isVisible blocks until it is disposed;
        // result is non-null only if the create button ran first.
        val d = JDialog(SwingUtilities.getWindowAncestor(owner), tr("표 만들기"), Dialog.ModalityType.APPLICATION_MODAL)
        // Rows range over 1..200 and columns over 1..60, both starting at 5.
        val rs = JSpinner(SpinnerNumberModel(5, 1, 200, 1)).apply { font = Moa.ui(13f); preferredSize = Dimension(100, 32) }
        val cs = JSpinner(SpinnerNumberModel(5, 1, 60, 1)).apply { font = Moa.ui(13f); preferredSize = Dimension(100, 32) }
        val head = JCheckBox(tr("제목 줄(첫 줄 굵게·바탕색)"), false).apply { isOpaque = false; font = Moa.ui(13f) }
        val fit = JRadioButton(tr("단에 맞춤"), true).apply { isOpaque = false; font = Moa.ui(13f) }
        var result: Spec? = null
        val body = JPanel(BorderLayout(0, 14)).apply {
            background = Moa.panel; border = EmptyBorder(20, 24, 16, 24)
            add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
                add(label("줄/칸", 13.5f, true).apply { alignmentX = 0f })
                add(Box.createVerticalStrut(6))
                add(makeDialogRow("줄 개수", rs).apply { alignmentX = 0f })
                add(makeDialogRow("칸 개수", cs).apply { alignmentX = 0f })
                add(Box.createVerticalStrut(10))
                add(label("크기 지정", 13.5f, true).apply { alignmentX = 0f })
                add(Box.createVerticalStrut(6))
                add(makeDialogRow("너비", fit).apply { alignmentX = 0f })
                add(makeDialogRow("높이", JLabel(tr("자동")).apply { font = Moa.ui(13f) }).apply { alignmentX = 0f })
                add(Box.createVerticalStrut(10))
                add(head.apply { alignmentX = 0f })
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false
                add(MButton("취소", null, BtnStyle.SECONDARY) { d.dispose() })
                // Registered as the default button, so Enter also creates the table.
                add(MButton("만들기", null, BtnStyle.PRIMARY) {
                    // Spinner values are read as Number and converted to Int.
                    result = Spec((rs.value as Number).toInt(), (cs.value as Number).toInt(), head.isSelected)
                    d.dispose()
                }.also { d.rootPane.defaultButton = it })
            }, BorderLayout.SOUTH)
        }
        d.contentPane = body
        // Escape disposes the dialog without setting result, so it returns null just like cancel.
        d.rootPane.registerKeyboardAction({ d.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.pack(); d.setLocationRelativeTo(owner); d.isVisible = true
        return result
    }

    private fun makeDialogRow(t: String, c: JComponent): JPanel =
        JPanel(BorderLayout(16, 0)).apply {
            isOpaque = false; border = EmptyBorder(4, 0, 4, 0)
            // A fixed 90 px label width lines up the controls across rows.
            add(JLabel(tr(t)).apply { font = Moa.ui(13f); preferredSize = Dimension(90, 30) }, BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(c) }, BorderLayout.CENTER)
        }

    /** 격자 편집 대화상자. 고친 표(표 지우기면 빈 Notice)를 반환. null=취소. */
    fun editDialog(owner: Component, t: Block.Table, width: Float): Block? {
        val spans = hasSpans(t)   // 병합(가로·세로 2~) — 줄·칸 구조 편집을 막는다
        // Model data turns null slots into "", while g keeps the nulls for the editability and
        // rendering checks below.
        val g = grid(t); val cols = colCount(t)
        val os = Array(g.size) { r -> Array<Any>(cols) { c -> g[r][c] ?: "" } }
        val os2 = Array<Any>(cols) { c -> colName(c) }
        val model = object : DefaultTableModel(os, os2) {
            // These checks index g by model position, which stays aligned only while the structure
            // is unchanged; the structure buttons are disabled whenever spans is true.
            override fun isCellEditable(row: Int, column: Int) =
                !spans || g.getOrNull(row)?.getOrNull(column) != null // 병합으로 가려진 칸은 편집 불가
        }
        val table = JTable(model).apply {
            font = Moa.ui(13.5f); rowHeight = 30; setShowGrid(true)
            gridColor = Moa.lineStrong
            tableHeader.font = Moa.ui(12f, true)
            tableHeader.reorderingAllowed = false  // 열 끌어서 자리 바꾸기 막기
            cellSelectionEnabled = true
            // Ends editing when focus is lost, so typed text reaches the model.
            putClientProperty("terminateEditOnFocusLost", true)
            surrendersFocusOnKeystroke = true  // 키 입력 시 편집기로 포커스
            setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
                override fun getTableCellRendererComponent(tb: JTable, v: Any?, s: Boolean, f: Boolean, r: Int, c: Int): Component {
                    val comp = super.getTableCellRendererComponent(tb, v, s, f, r, c)
                    // Merge-hidden slots show a placeholder; the text is replaced after super has
                    // configured the renderer.
                    if (spans && g.getOrNull(r)?.getOrNull(c) == null) {
                        text = tr("(합친 칸)"); foreground = Moa.inkFaint; background = Color(0xF4F3F0)
                    } else { foreground = Moa.ink; if (!s) background = Color.WHITE }
                    border = EmptyBorder(0, 8, 0, 8)
                    return comp
                }
            })
            putClientProperty("moa.noTr", true)
        }
        // 첫 줄 제목 여부 — 원래 제목 줄(헤더 or 회색바탕)이면 체크. 없으면 체크 해제.
        val head = JCheckBox(tr("제목 줄(첫 줄 굵게·바탕색)"),
            t.rows.firstOrNull()?.let { it.isHeader || it.cells.any { c -> c.background == HEAD_BG } } ?: false)
            .apply { isOpaque = false; font = Moa.ui(13f) }
        // Stays null unless the confirm or delete button runs.
        var result: Block? = null
        val d = JDialog(SwingUtilities.getWindowAncestor(owner), tr("표 편집"), Dialog.ModalityType.APPLICATION_MODAL)

        // Commits any in-progress edit so the model holds the latest text before a structural
        // change or a read.
        fun stop() {
            if (table.isEditing) table.cellEditor?.stopCellEditing()
        }
        // 선택이 없으면 마지막 줄/칸
        fun sr() = table.selectedRow.let { if (it < 0) model.rowCount - 1 else it }
        // Like sr, falls back to the last column when nothing is selected.
        fun sc() = table.selectedColumn.let { if (it < 0) model.columnCount - 1 else it }
        fun colNames() {
            // Needed after addCol and removeCol, which reset every column header to "".
            model.setColumnIdentifiers(Array<Any>(model.columnCount) { colName(it) })
        }
        // Every toolbar button commits the current edit before acting.
        fun btn(text: String, act: () -> Unit): MButton =
            MButton(text, null, BtnStyle.SECONDARY) { stop(); act() }.apply {
                font = Moa.ui(12.5f, true)
                border = EmptyBorder(6, 12, 6, 12)
            }

        val tools = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(btn("위에 줄 추가") {
                // Inserts above the selected row; the nulls are read back as "" on confirm.
                model.insertRow(sr().coerceAtLeast(0), arrayOfNulls<Any>(model.columnCount))
            })
            add(btn("아래에 줄 추가") {
                // Inserts below the selection; coerceAtMost keeps the index at or below rowCount.
                model.insertRow((sr() + 1).coerceAtMost(model.rowCount), arrayOfNulls<Any>(model.columnCount))
            })
            add(btn("왼쪽에 칸 추가") {
                addCol(model, sc().coerceAtLeast(0)); colNames()
            })
            add(btn("오른쪽에 칸 추가") {
                addCol(model, sc() + 1); colNames()
            })
            add(btn("줄 지우기") {
                // Keeps at least one row; the column button below keeps at least one column.
                if (model.rowCount > 1) model.removeRow(sr())
            })
            add(btn("칸 지우기") {
                if (model.columnCount > 1) { removeCol(model, sc()); colNames() }
            })
            // With merges present, every toolbar button is disabled.
            if (spans) components.forEach { it.isEnabled = false }
        }

        val body = JPanel(BorderLayout(0, 12)).apply {
            background = Moa.panel; border = EmptyBorder(16, 18, 14, 18)
            add(JPanel(BorderLayout(0, 8)).apply {
                isOpaque = false
                add(label(if (spans) "합친 칸이 있는 표는 글자만 고칠 수 있어요"
                          else "칸을 두 번 누르거나 바로 입력하세요 · Tab·화살표로 이동",
                          12.5f, color = Moa.inkSoft), BorderLayout.NORTH)
                add(tools, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            add(JScrollPane(table).apply {
                // Grows 120 px per column and 30 per row, capped at 900×520; 4 columns give a
                // width of 600.
                preferredSize = Dimension(minOf(900, 120 + cols * 120), minOf(520, 60 + t.rows.size * 30))
                border = BorderFactory.createLineBorder(Moa.line)
            }, BorderLayout.CENTER)
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                    isOpaque = false
                    add(head)
                    // 표 지우기: 빈 Notice로 대체
                    add(MButton("표 지우기", null, BtnStyle.GHOST) {
                        // Deleting returns an empty Notice in place of the table.
                        result = Block.Notice(""); d.dispose()
                    })
                }, BorderLayout.WEST)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    isOpaque = false
                    add(MButton("취소", null, BtnStyle.SECONDARY) { d.dispose() })
                    add(MButton("확인", null, BtnStyle.PRIMARY) {
                        stop()
                        val out = List(model.rowCount) { r ->
                            List(model.columnCount) { c -> model.getValueAt(r, c)?.toString() ?: "" }
                        }
                        // The old table t is passed in, so when the shape is unchanged the
                        // existing cell formatting is kept.
                        result = build(out, width, head.isSelected, t)
                        d.dispose()
                    })
                }, BorderLayout.EAST)
            }, BorderLayout.SOUTH)
        }
        d.contentPane = body
        d.rootPane.registerKeyboardAction({ d.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        d.pack(); d.setLocationRelativeTo(owner)
        // Selection and focus are deferred because the dialog does not exist on screen until
        // isVisible is set, and that call blocks.
        SwingUtilities.invokeLater {
            table.changeSelection(0, 0, false, false)
            table.requestFocusInWindow()
        }
        d.isVisible = true
        return result
    }

    /**
     * Spreadsheet-style base-26 letters with no zero digit: i = 25 gives "Z"; i = 27 gives 'B'
     * then n = 0 gives 'A', so "AB".
     */
    private fun colName(i: Int): String {
        // 엑셀식 열 이름 A,B,...,Z,AA...
        var n = i; val sb = StringBuilder()
        do { sb.insert(0, ('A' + n % 26)); n = n / 26 - 1 } while (n >= 0)
        return sb.toString()
    }

    /**
     * Rebuilds the whole data vector with "" inserted at position at in each row, clamped to the
     * row length; identifiers become "" until colNames runs.
     */
    private fun addCol(m: DefaultTableModel, at: Int) {
        val data = (0 until m.rowCount).map { r ->
            (0 until m.columnCount).map { c -> m.getValueAt(r, c) as Any? }
                .toMutableList().apply { add(at.coerceIn(0, size), "") }
        }
        m.setDataVector(data.map { it.toTypedArray() }.toTypedArray(),
            Array<Any?>(m.columnCount + 1) { "" })
    }
    /**
     * Rebuilds the data vector without column at in every row, then resets the identifiers to "".
     */
    private fun removeCol(m: DefaultTableModel, at: Int) {
        val data = (0 until m.rowCount).map { r ->
            (0 until m.columnCount).filter { it != at }.map { c -> m.getValueAt(r, c) }
        }
        m.setDataVector(data.map { it.toTypedArray() }.toTypedArray(),
            Array(m.columnCount - 1) { "" })
    }
}
