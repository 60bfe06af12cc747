/*
 * Shows a dialog for editing a chart's type, title, series names and a table of category rows,
 * then renders the result to PNG and either swaps it into an existing image or adds a new image to
 * the current slide. Inside the dialog, the table model, the header listener and the four buttons
 * all share the `rows` and `names` lists. Every row array must hold one category cell plus one
 * value per series, and each edit that changes these lists fires a model event to refresh the
 * table. Media insertion reads a whole audio or video file into a new slide object, and playback
 * acts only on a single selected media object.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.AbstractTableModel

// The chart dialog, which creates or edits a chart on a slide, and the insertion
// and playback of media files. Members declared elsewhere in this class and used here:
//   val current: Slide
//   val selection: List<SBox>
//   fun setSelImg(v: SBox)
//   private fun editable(): Boolean
//   fun checkpoint(z: Boolean) (z has a default)
//   private fun touched()
//   private fun put(b: SBox)
//   class Stage : JPanel
class SlideView(doc: Doc) : DocView {
    /**
     * `doc` must be a `Deck`, or this cast throws `ClassCastException` when the view is built.
     */
    override val deck = doc as Deck
    private val stage: Stage
    private val root: JPanel

    private fun chartDialog(type0: String, target: SImg?) {
        if (!editable()) return
        // `ex` is null when there is no target or the target has no chart spec, so the sample
        // quarterly data and `type0` are used instead.
        val ex = target?.chart?.let { SlidePainter.parseFull(it) }
        var type = ex?.type ?: type0
        val names = ArrayList(ex?.names ?: listOf("값"))
        // Each row is the category followed by its value from every series, with 0.0 where a
        // series is shorter. For example, cats [A,B] with vals [[1,2],[3]] gives rows [A,1,3] and
        // [B,2,0.0].
        val rows: ArrayList<Array<Any>> = if (ex != null) ArrayList(ex.cats.mapIndexed { i, c ->
            arrayOf<Any>(c, *ex.vals.map { it.getOrElse(i) { 0.0 } }.toTypedArray())
        }) else arrayListOf(arrayOf<Any>("1분기", 120.0), arrayOf<Any>("2분기", 180.0),
            arrayOf<Any>("3분기", 150.0), arrayOf<Any>("4분기", 210.0))
        // 첫 열은 항목 이름, 나머지 열은 계열마다의 값
        val model = object : AbstractTableModel() {
            override fun getRowCount() = rows.size
            override fun getColumnCount() = 1 + names.size
            override fun getColumnName(column: Int): String = if (column == 0) "" else names[column - 1]
            // Declaring the value columns as `Double` makes `JTable` use a numeric editor, so
            // edited cells arrive in `setValueAt` as `Double`.
            override fun getColumnClass(columnIndex: Int): Class<*> =
                if (columnIndex == 0) String::class.java else Double::class.javaObjectType
            override fun isCellEditable(rowIndex: Int, columnIndex: Int) = true
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any =
                rows[rowIndex].getOrElse(columnIndex) { 0.0 }
            override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
                // Any value that is not a `Double`, including null, is stored as 0.0, so value
                // columns always hold numbers.
                rows[rowIndex][columnIndex] =
                    if (columnIndex == 0) aValue?.toString() ?: "" else (aValue as? Double) ?: 0.0
                fireTableCellUpdated(rowIndex, columnIndex)
            }
        }
        val table = JTable(model).apply {
            font = Moa.ui(13f); rowHeight = 26
            // This commits an in-progress cell edit when focus leaves the table, for example when
            // a button is clicked.
            putClientProperty("terminateEditOnFocusLost", true)
            tableHeader.reorderingAllowed = false            // 열 위치로 계열 구분 — 순서 고정
        }
        // 열 헤더 더블클릭해 계열 이름 바꾸기
        table.tableHeader.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount < 2) return
                // Column 0 holds category names and cannot be renamed, so series column `v` maps
                // to `names[v - 1]`.
                val v = table.columnAtPoint(e.point).takeIf { it >= 1 } ?: return
                val ni = v - 1
                val nv = JOptionPane.showInputDialog(table, "계열 이름", names[ni]) ?: return
                val t = nv.trim()
                if (t.isEmpty()) return
                // A structure change is fired so the header text is reloaded from `names`.
                names[ni] = t; model.fireTableStructureChanged()
            }
        })
        val titleF = JTextField(ex?.title ?: "", 20)
        val typeCombo = JComboBox(arrayOf("막대", "꺾은선", "원")).apply {
            selectedIndex = when (type) { "line" -> 1; "pie" -> 2; else -> 0 }
        }
        val head = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            add(JLabel("종류")); add(typeCombo); add(JLabel("  제목")); add(titleF)
        }
        val btns = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            add(MButton("항목 추가", null, BtnStyle.SECONDARY) {
                // The default label counts the rows before the new one is added: with 4 rows the
                // new row is "항목 5", and its values all start at 0.0.
                rows += Array<Any>(1 + names.size) { if (it == 0) "항목 ${rows.size + 1}" else 0.0 }
                model.fireTableDataChanged()
            })
            add(MButton("항목 지우기", null, BtnStyle.GHOST) {
                // At least one row is always kept. The selected row is removed, or the last row if
                // nothing is selected.
                if (rows.size > 1) {
                    val s = table.selectedRow
                    rows.removeAt(if (s >= 0) s else rows.size - 1)
                    model.fireTableDataChanged()
                }
            })
            add(MButton("계열 추가", null, BtnStyle.SECONDARY) {
                // A pending edit is finished first so it writes into the old row arrays before
                // they are replaced.
                if (table.isEditing) table.cellEditor.stopCellEditing()
                names += "계열 ${names.size + 1}"
                for (i in rows.indices) {
                    val r = rows[i]
                    // Each row is widened by copying its old cells, and the new series cell gets
                    // 0.0.
                    rows[i] = Array<Any>(1 + names.size) { if (it < r.size) r[it] else 0.0 }
                }
                model.fireTableStructureChanged()
            })
            add(MButton("계열 지우기", null, BtnStyle.GHOST) {
                if (names.size > 1) {
                    if (table.isEditing) table.cellEditor.stopCellEditing()
                    // With no selection, or only the category column selected, the last series
                    // goes. For example, with 3 series `col` is 3 and `names[2]` is removed.
                    val col = table.selectedColumn.let { if (it >= 1) it else names.size }
                    names.removeAt(col - 1)
                    // The same column index is dropped from every row, so row widths stay equal to
                    // 1 + `names.size`.
                    for (i in rows.indices) rows[i] = rows[i].filterIndexed { j, _ -> j != col }.toTypedArray()
                    model.fireTableStructureChanged()
                }
            })
            add(JLabel("  계열 이름은 머리글을 두 번 눌러 바꿔요").apply { foreground = Moa.inkSoft; font = Moa.ui(11.5f) })
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            add(head, BorderLayout.NORTH)
            add(JScrollPane(table).apply { preferredSize = Dimension(520, 220) }, BorderLayout.CENTER)
            add(btns, BorderLayout.SOUTH)
        }
        val ok = JOptionPane.showConfirmDialog(root, p, if (target == null) "차트 넣기" else "차트 고치기",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
        if (!ok) return
        // OK can be pressed while a cell is still being edited, so that edit is committed before
        // the rows are read.
        if (table.isEditing) table.cellEditor.stopCellEditing()
        type = when (typeCombo.selectedIndex) { 1 -> "line"; 2 -> "pie"; else -> "bar" }
        val data = SlidePainter.ChartData(type, titleF.text, names.toList(),
            rows.map { it[0].toString() }, names.indices.map { c -> rows.map { (it.getOrNull(c + 1) as? Double) ?: 0.0 } })
        val img = SlidePainter.chartImageFull(data, deck.th.accent)
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        // The spec is stored with the image, so reopening the dialog on this target can rebuild
        // the table through `parseFull`.
        val spec = SlidePainter.specFull(data)
        if (target != null) {                                  // 고치기 — 그림과 스펙을 새것으로 바꾼다
            checkpoint(); target.replace(png); target.chart = spec; touched()
        } else {
            val box = SlidePainter.bodyBox(current)
            // 본문이 비었고 본문 영역이 있는 CONTENT 슬라이드에 차트를 넣으면
            // TITLE_ONLY로 전환하고 본문 영역에 배치한다.
            if (box.width > 0 && current.body.isBlank() && current.layout == Slide.Layout.CONTENT) {
                checkpoint()
                // The title rectangle is captured while the layout is still `CONTENT` and is
                // stored before the layout switches to `TITLE_ONLY`.
                val tBox = current.titleRect ?: SlidePainter.titleBox(current).let {
                    Rectangle2D.Float(it.x.toFloat(), it.y.toFloat(), it.width.toFloat(), it.height.toFloat())
                }
                current.titleRect = tBox
                current.layout = Slide.Layout.TITLE_ONLY
                // The new image fills exactly the body box that `bodyBox` computed.
                val img = SImg(png, "png", box.x.toFloat(), box.y.toFloat(), box.width.toFloat(), box.height.toFloat(), chart = spec)
                current.add(img)
                setSelImg(img)
                touched(); stage.requestFocusInWindow()
            } else put(SImg(png, "png", 160f, 90f, 400f, 250f, chart = spec))
        }
    }

    // === 오디오 / 동영상 =====================
    /** 미디어 파일을 슬라이드에 넣는다. 동영상은 영상 개체로, 나머지는 소리 개체로.
     *  원본 바이트를 그대로 품는다. */
    fun insertMedia(f: File) {
        if (!editable()) return
        val ext = f.extension.lowercase()
        val video = ext in SMedia.VIDEO
        if (!video && ext !in SMedia.AUDIO)
            throw IOException("동영상(MP4·MOV 등)이나 소리(MP3·WAV 등) 파일을 골라 주세요")
        // The size limit is 300 × 1024 × 1024 = 314,572,800 bytes, and it is checked before
        // `readBytes` loads the whole file into memory.
        if (f.length() > 300L * 1024 * 1024)
            throw IOException("파일이 너무 큽니다(300MB까지)")
        // Video gets a 320×180 frame and audio gets a 200×56 strip, with the `true` or `false`
        // flag marking which kind it is.
        val m = if (video) SMedia(f.readBytes(), ext, f.name, true, 200f, 102f, 320f, 180f)
                else SMedia(f.readBytes(), ext, f.name, false, 260f, 170f, 200f, 56f)
        put(m)
    }

    /** 선택한 하나가 미디어면 그것을 재생한다. */
    fun playSelected() { (selection.singleOrNull() as? SMedia)?.let { MediaPlayer.play(it, root) } }
    /** 선택한 하나가 미디어면 그것(소리·영상 둘 다). */
    val selectedMedia: SMedia?
        get() = selection.singleOrNull() as? SMedia

}
