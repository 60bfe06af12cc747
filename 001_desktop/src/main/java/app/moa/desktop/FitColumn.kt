/*
 * Panel for a scroll view whose width always follows the viewport while its height grows with its
 * content; unit steps scroll 24 pixels and block steps 240.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.Scrollable

/**
 * 보기 영역 폭에 맞춰 늘어나고, 내용이 길면 세로로 스크롤되는 컬럼.
 */
internal class FitColumn : JPanel(), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableUnitIncrement(v: Rectangle?, o: Int, d: Int) = 24
    override fun getScrollableBlockIncrement(v: Rectangle?, o: Int, d: Int) = 240
    override fun getScrollableTracksViewportWidth() = true
    override fun getScrollableTracksViewportHeight() = false
}
