/*
 * Swing action that, when fired, casts its stored row and column offsets to Int and passes them,
 * the view and the shared tab start column to keysMoveAfterInput.
 */
package app.moa.desktop

import java.awt.event.ActionEvent
import java.io.Serializable

import javax.swing.AbstractAction

import kotlin.jvm.internal.Ref

/** 입력 완료 후 지정한 방향으로 셀을 옮기는 액션. */
class MoveAfterInputAction(
    private val dr: Serializable,
    private val dc: Serializable,
    private val view: SheetView,
    private val tabStartCol: Ref.IntRef,
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        view.keysMoveAfterInput(tabStartCol, dr as Int, dc as Int)
    }
}
