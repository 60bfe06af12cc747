/*
 * Handles the insert and edit commands of the slide editor, placing images, shapes, diagrams,
 * tables, date stamps and links on a slide whose coordinates run 720 wide by 405 high. Each
 * mutating command returns early unless editable() allows it. Single objects go through put, while
 * diagrams and timing or link changes call checkpoint first, mutate the deck or current slide
 * directly, then call touched. Theme colours come from deck.th, so new objects follow the deck's
 * theme.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.GridLayout
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 프레젠테이션 슬라이드 편집 화면.
 */
class SlideView(file: File, private val deck: Deck, app: AppFrame) : DocView {

    private val root = JPanel(BorderLayout())

    fun insertImage(f: File) {
        if (!editable()) return
        val data = f.readBytes()
        // ImageIO.read returns null for formats it cannot decode, which becomes an IOException for
        // the caller.
        val bi = ImageIO.read(ByteArrayInputStream(data))
            ?: throw IOException("그림을 읽을 수 없습니다(PNG·JPG·GIF·BMP)")
        val ext = when (f.extension.lowercase()) {
            "jpg" -> "jpeg"
            "png" -> "png"
            "jpeg" -> "jpeg"
            else -> "png"
        }
        // PNG·JPEG가 아닌 그림(GIF·BMP 등)은 PNG로 다시 인코딩
        val bytes = if (ext == "png" && !f.extension.equals("png", ignoreCase = true)) {
            val stream = ByteArrayOutputStream()
            ImageIO.write(bi, "png", stream)
            stream.toByteArray()
        } else data
        // 슬라이드의 60% 안에 들도록 축소(확대는 하지 않음)
        val sc = min(432.00003f / bi.width, min(243.00002f / bi.height, 1f))
        val w = bi.width * sc
        val h = bi.height * sc
        put(SImg(bytes, ext, (720f - w) / 2, (405f - h) / 2 + 20, w, h))
    }

    fun insertShape(k: SShape.Kind) {
        if (!editable()) return
        val sh = when (k) {
            SShape.Kind.LINE -> SShape(k, 260f, 200f, 200f, 0f, -1, deck.th.accent)
            SShape.Kind.TEXT -> SShape(k, 200f, 160f, 320f, 60f, -1, -1, "", deck.th.ink, 20f, false, 0)
            else -> SShape(k, 280f, 150f, 160f, 100f, deck.th.accent, -1)
        }
        put(sh)
        // The text editor is deferred until the current event finishes, after put has added the
        // new shape.
        if (k == SShape.Kind.TEXT) SwingUtilities.invokeLater { editShapeText(sh) }
    }

    fun insertTextBox() {
        insertShape(SShape.Kind.TEXT)
    }

    fun clearTimings() {
        if (!editable()) return
        checkpoint()
        // A zero advanceMs is written to every slide in the deck, not only the current one.
        deck.slides.forEach { it.advanceMs = 0 }
        touched()
    }

    fun shapeLink() {
        val sh = selectedShape ?: run {
            JOptionPane.showMessageDialog(root, "링크를 걸 도형이나 글상자를 먼저 고르세요.", "하이퍼링크", JOptionPane.INFORMATION_MESSAGE)
            return
        }
        val v = JOptionPane.showInputDialog(
            root,
            "웹 주소(https://…) 또는 이동할 슬라이드 번호(예: 3). 비우면 링크를 지웁니다.",
            if (sh.link.startsWith("#")) sh.link.removePrefix("#") else sh.link
        ) ?: return
        // The dialog runs even when editing is off, and the answer is discarded here. Cancel
        // returns null and leaves the link untouched.
        if (!editable()) return
        checkpoint()
        val t = v.trim()
        // 숫자는 슬라이드 번호(#n), 스킴이 없는 주소는 https://를 붙인다
        sh.link = when {
            t.isEmpty() -> ""
            t.toIntOrNull() != null -> "#$t"
            !t.contains("://") && !t.startsWith("mailto:") -> "https://$t"
            else -> t
        }
        touched()
    }

    fun insertDiagram(kind: String) {
        if (!editable()) return
        val a = deck.th.accent
        val ink = deck.th.ink
        // 다이어그램을 이루는 도형들이 함께 움직이도록 같은 그룹 id를 준다
        val g = "dg" + System.nanoTime()
        val list = ArrayList<SShape>()
        when (kind) {
            "process" -> {
                for (i in 0 until 4) {
                    list.add(SShape(SShape.Kind.ROUND, 60f + i * 160f, 170f, 120f, 70f, a, -1, "단계 ${i + 1}", 16777215, 16f, true, 1, gid = g))
                    if (i < 3) {
                        // Boxes start every 160 and are 120 wide, so box 0 ends at 180 and box 1
                        // starts at 220. The 28-wide arrow at 186 + i*160 sits in that gap.
                        list.add(SShape(SShape.Kind.ARROW, 186f + i * 160f, 192f, 28f, 26f, 13094102, -1, gid = g))
                    }
                }
            }
            "list" -> {
                for (i in 0 until 4) {
                    list.add(SShape(SShape.Kind.RECT, 120f, 110f + i * 60f, 14f, 46f, a, -1, gid = g))
                    list.add(SShape(SShape.Kind.TEXT, 146f, 110f + i * 60f, 440f, 46f, -1, -1, "항목 ${i + 1}", ink, 18f, false, 0, gid = g))
                }
            }
            "cycle" -> {
                val cx = 360f
                val cy = 215f
                val r = 120f
                for (i in 0 until 4) {
                    // The angle starts at -90°, so step 1 is at the top (centre 360, 95) and the
                    // steps go clockwise on screen because y grows downward.
                    val t = Math.toRadians(-90.0 + i * 90.0)
                    list.add(SShape(SShape.Kind.ELLIPSE, (cx + r * cos(t)).toFloat() - 55f, (cy + r * sin(t)).toFloat() - 35f, 110f, 70f, a, -1, "단계 ${i + 1}", 16777215, 15f, true, 1, gid = g))
                }
                list.add(SShape(SShape.Kind.TEXT, cx - 60f, cy - 18f, 120f, 36f, -1, -1, "주기", ink, 18f, true, 1, gid = g))
            }
            else -> {
                list.add(SShape(SShape.Kind.ROUND, 290f, 100f, 140f, 60f, a, -1, "대표", 16777215, 16f, true, 1, gid = g))
                list.add(SShape(SShape.Kind.LINE, 360f, 160f, 0f, 30f, -1, 10133676, gid = g))
                list.add(SShape(SShape.Kind.LINE, 170f, 190f, 380f, 0f, -1, 10133676, gid = g))
                for (i in 0 until 3) {
                    list.add(SShape(SShape.Kind.LINE, 170f + i * 190f, 190f, 0f, 30f, -1, 10133676, gid = g))
                    list.add(SShape(SShape.Kind.ROUND, 105f + i * 190f, 220f, 130f, 56f, 15659510, -1, "부서 ${i + 1}", ink, 15f, true, 1, gid = g))
                }
            }
        }
        // One checkpoint covers the whole diagram, and the shapes are added to current directly
        // instead of through put.
        checkpoint()
        list.forEach { current.add(it) }
        touched()
    }

    fun insertTable(rows: Int, cols: Int) {
        if (!editable()) return
        // Only row 0 gets headings. The height allows 36 per row, so 3 rows give 108.
        val cells = List(rows) { r -> List(cols) { c -> if (r == 0) "제목 ${c + 1}" else "" } }
        put(STable(cells, 60f, 110f, 600f, 36f * rows))
    }

    fun insertTableDialog() {
        // The spinners hold rows to 1–30 and columns to 1–12, so insertTable always receives
        // positive counts.
        val r = JSpinner(SpinnerNumberModel(3, 1, 30, 1))
        val c = JSpinner(SpinnerNumberModel(3, 1, 12, 1))
        val p = JPanel(GridLayout(2, 2, 8, 8)).apply {
            add(JLabel("줄(행) 수")); add(r)
            add(JLabel("칸(열) 수")); add(c)
        }
        if (JOptionPane.showConfirmDialog(root, p, "표 만들기", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            insertTable(r.value as Int, c.value as Int)
        }
    }

    fun insertDate(fmt: String) {
        if (!editable()) return
        // DateTimeFormatter.ofPattern throws IllegalArgumentException for an invalid pattern,
        // before anything is inserted.
        val txt = LocalDateTime.now().format(DateTimeFormatter.ofPattern(fmt))
        put(SShape(SShape.Kind.TEXT, 480f, 360f, 200f, 30f, -1, -1, txt, deck.th.sub, 14f, false, 2))
    }

    fun insertChart(type: String) {
        chartDialog(type, null)
    }

    fun editChart() {
        // Nothing happens when no chart is selected. Editing passes an empty type with the
        // existing chart, while insertChart passes a type with null.
        selectedChart?.let { chartDialog("", it) }
    }
}
