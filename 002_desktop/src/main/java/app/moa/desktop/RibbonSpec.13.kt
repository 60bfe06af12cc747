/*
 * Builds the slide ribbon's popup menus and passes each ribbon command on to a SlideView.
 * Single-step commands take the view as a parameter and call one method on it. Menu builders take
 * the source component and fill a popup with headers, separators and items. They call sl() again
 * inside each click handler, and the safe call makes the click do nothing when it yields null.
 * Check marks and labels are worked out once, when the popup is built.
 */
package app.moa.desktop

import java.awt.Color
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.JComponent

// Slide-related ribbon menus and the actions that they run on the current slide view.
class RibbonSpec(private val s: MoaShell) {

    // ── 슬라이드 ──
    private fun addSlide(v: SlideView) = v.addSlide()

    private fun layoutMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("레이아웃")
            // One item per Slide.Layout entry, in declaration order. The current slide's layout
            // gets the check mark, and none is checked when sl() or its current slide is null.
            for (l in Slide.Layout.entries) {
                m.addItem(l.label, onClick = { sl()?.setLayout(l) },
                    checked = sl()?.current?.layout == l)
            }
            m.addSep()
            m.addItem("제목·내용 칸 원래 자리로") { sl()?.resetPlaceholders() }
        }

    private fun duplicateSlide(v: SlideView) = v.duplicate()
    private fun deleteSlide(v: SlideView) = v.deleteSlide()
    private fun moveUp(v: SlideView) = v.move(-1)
    private fun moveDown(v: SlideView) = v.move(1)
    private fun toggleHidden(v: SlideView) = v.toggleHidden()

    private fun bringToFront(v: SlideView) = v.bringFront()
    private fun bringForward(v: SlideView) = v.bringForward()
    private fun sendBackward(v: SlideView) = v.sendBackward()
    private fun sendToBack(v: SlideView) = v.sendBack()

    private fun alignMenu(src: JComponent) =
        popup(src) { m ->
            val multi = sl()?.multi == true
            // multi only picks the header text; the same six alignObj keys are offered either way.
            m.addHeader(if (multi) "고른 개체끼리" else "슬라이드 기준")
            val dirs = listOf(
                "left" to "왼쪽", "center" to "가운데", "right" to "오른쪽",
                "top" to "위쪽", "middle" to "중간", "bottom" to "아래쪽"
            )
            for ((k, name) in dirs) {
                m.addItem(name) { sl()?.alignObj(k) }
            }
            // The spacing commands appear only when three or more objects are selected. A null
            // result from sl() counts as zero, so they stay hidden.
            if ((sl()?.selection?.size ?: 0) >= 3) {
                m.addSep()
                m.addHeader("간격 같게")
                m.addItem("가로 간격") { sl()?.distribute(true) }
                m.addItem("세로 간격") { sl()?.distribute(false) }
            }
        }

    private fun deleteImage(v: SlideView) = v.deleteImage()
    private fun selectAll(v: SlideView) = v.selectAll()
    private fun groupObjects(v: SlideView) = v.groupObjs()
    private fun ungroupObjects(v: SlideView) = v.ungroupObjs()
    private fun undo(v: SlideView) = v.undo()
    private fun redo(v: SlideView) = v.redo()
    /**
     * Normal view turns off both master mode and the sorter. The sorter path turns master mode off
     * before it enables the sorter.
     */
    private fun setNormalMode(v: SlideView) { v.setMasterMode(false); v.setSorter(false) }
    private fun setSorterMode(v: SlideView) { v.setMasterMode(false); v.setSorter(true) }
    /**
     * Flips only master mode and leaves the sorter setting as it is.
     */
    private fun toggleMasterMode(v: SlideView) { v.setMasterMode(!v.masterMode) }

    private fun fitWidth(v: SlideView) = v.fitWidth()

    private fun newSlideMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("새 슬라이드")
            for (l in Slide.Layout.entries) m.addItem(l.label) { sl()?.addSlide(l) }
        }

    private fun tableMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("표 크기(줄 × 칸)")
            // Each pair is rows to columns, as the header says, so 4 to 3 shows "4 × 3" and calls
            // insertTable(4, 3).
            listOf(2 to 2, 3 to 3, 4 to 3, 4 to 4, 5 to 4, 6 to 5).forEach { (r, c) ->
                m.addItem("$r × $c") { sl()?.insertTable(r, c) }
            }
            m.addSep()
            m.addItem("크기 직접 정하기…") { sl()?.insertTableDialog() }
        }

    private fun chartMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("차트")
            m.addItem("막대") { sl()?.insertChart("bar") }
            m.addItem("꺾은선") { sl()?.insertChart("line") }
            m.addItem("원") { sl()?.insertChart("pie") }
        }

    // TEXT 종류는 빼고 나머지 도형만
    private fun shapeMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("도형")
            for (k in SShape.Kind.entries.filter { it != SShape.Kind.TEXT }) {
                m.addItem(k.label) { sl()?.insertShape(k) }
            }
        }

    private fun shapeLink(v: SlideView) = v.shapeLink()

    private fun diagramMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("다이어그램")
            listOf("process" to "프로세스(→)", "list" to "세로 목록", "cycle" to "주기(원형)",
                "org" to "계층(조직도)").forEach { (k, n) ->
                m.addItem(n) { sl()?.insertDiagram(k) }
            }
        }

    private fun playSelected(v: SlideView) = v.playSelected()
    private fun insertTextBox(v: SlideView) = v.insertTextBox()

    private fun dateMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("날짜/시간")
            for (f in listOf("yyyy-MM-dd", "yyyy년 M월 d일", "yyyy. M. d.", "HH:mm", "yyyy-MM-dd HH:mm")) {
                // Each label shows the current time in pattern f as of when the menu opens, so
                // 9:05 in the morning appears as "09:05" for HH:mm. The click passes the pattern,
                // not this sample text.
                val sample = LocalDateTime.now().format(DateTimeFormatter.ofPattern(f))
                m.addItem(sample) { sl()?.insertDate(f) }
            }
        }

    private fun toggleNumbers(v: SlideView) = v.toggleNumbers()

    /**
     * Grows by 2 pt; shrinking uses the same fontBigger call with a negative delta.
     */
    private fun growFont(v: SlideView) = v.fontBigger(2f)
    private fun shrinkFont(v: SlideView) = v.fontBigger(-2f)

    private fun fontSizeMenu(src: JComponent) =
        popup(src) { m ->
            m.addHeader("글자 크기(pt)")
            // Inside this loop s is the point size, which shadows the class property s.
            for (s in listOf(10, 12, 14, 16, 18, 20, 24, 28, 32, 40, 48, 60)) {
                m.addItem("$s", onClick = { sl()?.setFontSize(s) },
                    checked = sl()?.selectedShape?.fontSize == s.toFloat())
            }
        }

    private fun toggleBold(v: SlideView) = v.toggleBold()

    private fun textColorPicker(src: JComponent) =
        ColorPopup.show(src, "글자 색", ColorPopup.swatches, "테마 글자색") { col: Color -> sl()?.setShapeTextColor(col) }

}
