/*
 * Tracks focus moving between the stage and the text areas, recording which text area was used
 * last and repainting the stage on every focus change.
 */
package app.moa.desktop

import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

/**
 * 무대 밖의 글 칸에 포커스가 가면 이미지 선택을 풀고 마지막 글 칸을 기억한다.
 * 포커스가 바뀔 때마다 무대를 다시 그린다.
 */
class SlideStageFocusListener(private val st: SlideView.Stage, private val slideView: SlideView) : FocusAdapter() {
    override fun focusGained(e: FocusEvent) {
        if (e.component !== st) {
            slideView.selImg = null
            // 마지막으로 있던 글 칸을 기억해 둔다.
            slideView.lastArea = if (e.component === slideView.titleArea) 0 else 1
            // lastArea is 0 for the title area and 1 for any other component. The bar and the hit
            // layer then refresh to match.
            slideView.syncBar(); slideView.hitLayer.repaint()
        }
        st.repaint()
    }
    override fun focusLost(e: FocusEvent) = st.repaint()
}
