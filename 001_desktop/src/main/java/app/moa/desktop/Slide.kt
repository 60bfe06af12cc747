package app.moa.desktop

/**
 * One slide = a layout, a title, a body, a background color, presenter notes
 * and free-positioned boxes.
 */
class Slide(
    var layout: Layout = Layout.CONTENT,
    /** layout slot texts (plain) */
    var title: String = "",
    var body: String = "",
    /** background color; 0xFFFFFF = plain white */
    var bg: Int = 0xFFFFFF,
    /** presenter notes (plain) */
    var notes: String = "",
) {
    /** Slide layouts with their display labels. */
    enum class Layout(val label: String) {
        TITLE("제목 쪽"),
        CONTENT("제목과 내용"),
        SECTION("구역 머리"),
        TITLE_ONLY("제목만"),
        BLANK("빈 쪽"),
    }

    val images = ArrayList<SImg>()
    val shapes = ArrayList<SShape>()
    val tables = ArrayList<STable>()

    /** All free-standing boxes: images, then shapes, then tables. */
    fun boxes(): List<SBox> = images + shapes + tables

    /**
     * Removes the box from whichever list holds it; does nothing if none does.
     */
    fun remove(b: SBox) { images.remove(b); shapes.remove(b); tables.remove(b) }

    /**
     * Each box goes through its own copy, and tables through deep(), so the duplicate gets its own
     * box objects.
     */
    fun copy(): Slide = Slide(layout, title, body, bg, notes).also { d ->
        images.forEach { d.images.add(it.copy()) }
        shapes.forEach { d.shapes.add(it.copy()) }
        tables.forEach { d.tables.add(it.deep()) }
    }
}
