/*
 * A mouse press sets the shared tab start column to -1, so later moves start fresh.
 */
package app.moa.desktop

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import kotlin.jvm.internal.Ref

/** 마우스 입력(셀 선택)은 탭 시작점 기억을 끊는다. */
class TabStartResetListener(
    private val tabStartCol: Ref.IntRef,
) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        tabStartCol.element = -1
    }
}
