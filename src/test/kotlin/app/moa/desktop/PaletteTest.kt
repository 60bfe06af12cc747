/*
 * On the event dispatch thread, checks that Palette.match ranks the find-and-replace item first,
 * both for its title typed without the space and for the title's initial consonants.
 */
package app.moa.desktop

import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PaletteTest {
    @Test
    fun paletteFindsAFeatureOfTheListByNameAndByInitials() = SwingUtilities.invokeAndWait {
        val frame = JFrame()
        val items = RibbonSpec(MoaShell { frame }).paletteItems()
        val hit = Palette.match(items, "찾아바꾸기").first()
        assertEquals("찾아 바꾸기" to "편집 › 찾기", hit.title to hit.sub)
        assertEquals("찾아 바꾸기", Palette.match(items, "ㅊㅇㅂㄲㄱ").first().title)
        frame.dispose()
    }
}
