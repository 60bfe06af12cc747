/*
 * Action that focuses the stage, replaces the selection with box w of the current slide and then
 * notifies listeners.
 */
package app.moa.desktop

import java.awt.event.ActionEvent

import javax.swing.AbstractAction

/** 무대에 포커스를 주고 현재 슬라이드의 한 칸을 선택한다. */
class SlideStageAction(
    private val st: SlideView.Stage,
    private val slideView: SlideView,
    private val w: Int,
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        st.requestFocusInWindow()
        // 선택을 현재 슬라이드의 해당 칸 하나로 바꾼다.
        slideView.sel.clear()
        slideView.sel.add(PBox(slideView.current, w))
        // onSelection is optional and runs only when it is set. hitLayer is repainted to show the
        // new selection.
        slideView.onSelection?.invoke(); slideView.hitLayer.repaint()
    }
}
