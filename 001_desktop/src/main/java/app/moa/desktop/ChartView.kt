/*
 * Shows one SheetChart as a Swing component laid over the sheet, with bounds taken from the
 * chart's coordinates. ChartMouseHandler reads and writes this view's drag and resize fields and
 * calls place() and menu(). The popup menu changes the chart's type or title or removes the chart,
 * and each of these calls sheet.changed().
 */
package app.moa.desktop

import app.docviewer.api.SheetData

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JOptionPane

import kotlin.math.roundToInt

// 시트 위에 떠 있는 차트 — 드래그로 옮기고, 오른쪽 아래 모서리를 끌면 크기가 바뀐다.
class ChartView(private val sheet: SheetView, val ch: SheetChart) : JComponent() {
    /**
     * Screen point of the running drag; it is null when no drag is in progress, which is how
     * mouseReleased tells a drag from a plain click.
     */
    var drag: Point? = null
    var resize = false
    init {
        toolTipText = "차트 — 끌어서 옮기기, 오른쪽 아래 끌어 크기, 오른쪽 단추로 종류·제목·지우기"
        ChartMouseHandler(this, sheet, ch).also { addMouseListener(it); addMouseMotionListener(it) }
        // Bounds are set during construction, so the view appears at the chart's position before
        // any drag.
        place()
    }

    fun menu(e: MouseEvent) {
        val p = MPopup()
        p.addHeader("차트 종류")
        for (t in SheetChart.Type.entries) p.addItem(t.label, checked = ch.type == t) { ch.type = t; p.repaint(); sheet.changed() }
        p.addSep()
        p.addItem("제목 바꾸기…") {
            val v = JOptionPane.showInputDialog(sheet.root as Component, "차트 제목", ch.title)
            if (v != null) { ch.title = v; p.repaint(); sheet.changed() }
        }
        p.addItem("범위: ${ch.ref()}") {}
        p.addItem("차트 지우기") {
            // The snapshot is taken before the chart is removed, so the undo entry still holds it.
            val snap = SheetView.Snap(sheet.current, sheet.current.snapshot()); sheet.current.charts.remove(ch)
            sheet.undo.addLast(snap); sheet.layoutCharts(); sheet.changed()
        }
        p.show(this, e.x, e.y)
    }

    fun place() {
        // Chart units are scaled by 1.3333334f × zoom and rounded, so a chart at x 30 starts at
        // pixel 40 at zoom 1.
        setBounds((ch.x * 1.3333334f * sheet.zoom).roundToInt(), (ch.y * 1.3333334f * sheet.zoom).roundToInt(),
                  (ch.w * 1.3333334f * sheet.zoom).roundToInt(), (ch.h * 1.3333334f * sheet.zoom).roundToInt())
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0 as Graphics2D
        ChartPainter.paint(g, sheet.current as SheetData, ch, width, height)
        // 모서리 손잡이 — 무얼 끌 수 있는지 알린다.
        g.color = Moa.inkFaint
        // The triangle sits inside the same bottom-right corner that ChartMouseHandler treats as
        // the resize zone.
        g.fillPolygon(intArrayOf(width - 2, width - 2, width - 10), intArrayOf(height - 10, height - 2, height - 2), 3)
    }
}
