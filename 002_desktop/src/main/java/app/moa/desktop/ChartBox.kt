/*
 * Swing component that shows one sheet chart. It sizes itself from the chart's stored geometry and
 * the view zoom, paints the chart and a resize handle, and offers a popup menu that edits the
 * chart's fields. Each menu change repaints and calls view.changed(), and deletion first pushes an
 * undo snapshot.
 */
package app.moa.desktop

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JOptionPane

import kotlin.math.roundToInt

class ChartBox(
    private val view: SheetView, private val ch: SheetChart,
) : JComponent() {
    /**
     * The press point recorded by ChartMouseHandler is null when no drag is under way; resize is
     * true only while the bottom-right handle is held.
     */
    var drag: Point? = null
    var resize = false

    init {
        toolTipText = "\ucc28\ud2b8 \u2014 \ub04c\uc5b4\uc11c \uc62e\uae30\uae30, \uc624\ub978\ucabd \uc544\ub798 \ub04c\uc5b4 \ud06c\uae30, \uc624\ub978\ucabd \ub2e8\ucd94\ub85c \uc885\ub958\u00b7\uc81c\ubaa9\u00b7\uc9c0\uc6b0\uae30"
        ChartMouseHandler(this, view, ch).also { addMouseListener(it); addMouseMotionListener(it) }
        // Bounds are set at construction from the chart's current geometry and zoom.
        place()
    }

    fun menu(e: MouseEvent) {
        val p = MPopup()
        val ch = this.ch
        p.addHeader("\ucc28\ud2b8 \uc885\ub958")
        for (t in SheetChart.Type.entries)
            // The item matching the current type is checked.
            p.addItem(t.label, checked = ch.type == t) { ch.type = t; p.repaint(); view.changed() }
        p.addSep()
        p.addItem("\uc81c\ubaa9 \ubc14\uafb8\uae30\u2026") {
            JOptionPane.showInputDialog(view.root, "\ucc28\ud2b8 \uc81c\ubaa9", ch.title)?.let { ch.title = it; p.repaint(); view.changed() }
        }
        p.addItem("\ub370\uc774\ud130 \ub808\uc774\ube14", checked = ch.labels) { ch.labels = !ch.labels; p.repaint(); view.changed() }
        // The legend is stored as 0, 1 or 2, and each of these three items is checked when it
        // matches.
        p.addItem("\ubc94\ub840: \uc544\ub798", checked = ch.legend == 0) { ch.legend = 0; p.repaint(); view.changed() }
        p.addItem("\ubc94\ub840: \uc624\ub978\ucabd", checked = ch.legend == 1) { ch.legend = 1; p.repaint(); view.changed() }
        p.addItem("\ubc94\ub840 \uc5c6\uc74c", checked = ch.legend == 2) { ch.legend = 2; p.repaint(); view.changed() }
        p.addItem("\uc138\ub85c\ucd95 \uc81c\ubaa9\u2026") {
            JOptionPane.showInputDialog(view.root, "\uc138\ub85c\ucd95 \uc81c\ubaa9(\ube44\uc6b0\uba74 \uc5c6\uc74c)", ch.yTitle)
                ?.let { ch.yTitle = it; p.repaint(); view.changed() }
        }
        p.addItem("\ubc94\uc704: ${ch.ref()}") {}
        p.addItem("\ucc28\ud2b8 \uc9c0\uc6b0\uae30") {
            // The snapshot is taken before the chart is removed so undo can restore it, and
            // layoutCharts then lays the charts out again.
            val snap = SheetView.Snap(view.current, view.current.snapshot())
            view.current.charts.remove(ch); view.undo.addLast(snap); view.layoutCharts(); view.changed()
        }
        p.show(this, e.x, e.y)
    }

    /**
     * Each geometry value is scaled by 1.3333334 and the zoom, then rounded; e.g. x 30 at zoom 1.5
     * gives 60.
     */
    fun place() { setBounds((ch.x * 1.3333334f * view.zoom).roundToInt(), (ch.y * 1.3333334f * view.zoom).roundToInt(),
        (ch.w * 1.3333334f * view.zoom).roundToInt(), (ch.h * 1.3333334f * view.zoom).roundToInt()) }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        ChartPainter.paint(g, view.current, ch, width, height)
        // 크기 조절 손잡이
        g.color = Moa.inkFaint
        // This triangle sits in the same bottom-right 10-pixel zone that ChartMouseHandler treats
        // as a resize grab.
        val xs = intArrayOf(width - 2, width - 2, width - 10)
        val ys = intArrayOf(height - 10, height - 2, height - 2)
        g.fillPolygon(xs, ys, 3)
    }
}
