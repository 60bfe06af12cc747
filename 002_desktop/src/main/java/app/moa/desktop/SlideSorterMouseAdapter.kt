/*
 * Turns clicks on the slide sorter list into a slide selection and leaves sorter mode on a double
 * click.
 */
package app.moa.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList

/** 분류기에서 한 장을 고른다. 더블클릭하면 분류기를 닫고 그 장으로 들어간다. */
class SlideSorterMouseAdapter(private val list: JList<Int>, private val slideView: SlideView) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        val i = list.locationToIndex(e.point)
        // locationToIndex gives -1 when the list has no cells, so such clicks are ignored.
        if (i < 0) return
        slideView.select(i)
        if (e.clickCount == 2) slideView.setSorter(false) // 두 번 누르면 그 장으로 들어간다.
    }
}
