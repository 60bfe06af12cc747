/*
 * Opens a word document, a sheet and a slide deck in one shell and unlocks each view's canEdit. It
 * then fires ribbon commands by label and checks their effect on the active view's data, all on
 * the event dispatch thread.
 */
package app.moa.desktop

import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Ribbon commands reach the active document's view through the shell, for each document kind.
 *  The views start behind the licence check (canEdit), as after an activation. */
class RibbonSpecTest {
    /**
     * Searches every group of every tab, big buttons before small ones, and throws if no command
     * has the label.
     */
    private fun List<RTab>.cmd(label: String) = flatMap { it.groups }.flatMap { it.big + it.small }.first { it.label == label }

    @Test
    fun commandsReachTheEditorTheSheetAndTheSlides() = SwingUtilities.invokeAndWait {
        val frame = JFrame()
        val shell = MoaShell { frame }
        val spec = RibbonSpec(shell)
        shell.newDocument()
        val ed = shell.editor()!!.apply { canEdit = { true } }
        ed.typeText("모아 문서")
        shell.runFeatureId("0130")                    // 모두 선택
        shell.runFeatureId("0503")                    // 취소선
        spec.wordDocument().cmd("진하게").act()
        assertTrue((ed.doc.blocks[0] as EPara).fmts.all { it.bold && it.strike })

        shell.newSheet(cells = listOf(Triple(0, 0, "가")))
        val sv = shell.sheet()!!.apply { canEdit = { true } }
        sv.table.changeSelection(0, 0, false, false)
        spec.sheet().cmd("행 삽입").act()
        // The row inserted above the selection pushes 가 from row 0 to row 1.
        assertEquals("가", sv.current.displayText(1, 0))

        shell.newSlides()
        shell.slides()!!.canEdit = { true }
        val n = shell.slides()!!.deck.slides.size
        spec.slides().cmd("새 쪽").act()
        assertEquals(n + 1, shell.slides()!!.deck.slides.size)
        frame.dispose()
    }
}
