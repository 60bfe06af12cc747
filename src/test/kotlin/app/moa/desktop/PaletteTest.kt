package app.moa.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PaletteTest {
    @Test
    fun paletteFindsAFeatureOfTheListByNameAndByInitials() {
        val items = Features.all.filter { it.depth > 0 && it.children.isEmpty() }
            .map { Palette.Item(it.label, it.tab + " › " + it.path, FStatus.DONE) { } }
        val f = Features.byId.getValue("0139")
        assertEquals("찾아 바꾸기", f.label)
        assertEquals("찾기", Features.byId.getValue(f.parent).label)
        assertEquals("찾아 바꾸기", Palette.match(items, "찾아바꾸기").first().title)
        assertEquals("찾아 바꾸기", Palette.match(items, "ㅊㅇㅂㄲㄱ").first().title)
    }
}
