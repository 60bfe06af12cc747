/*
 * Replaces the document-model part of the app.docviewer library, which the program uses and which
 * is not part of this repository. Only the members the program calls are written. Lengths are in
 * points (1/72 in), colours are ARGB Ints with 0 meaning none, angles are degrees clockwise.
 */
package app.docviewer.api

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

enum class Align { LEFT, RIGHT, CENTER, JUSTIFY, DISTRIBUTE }
enum class VAlign { TOP, CENTER, BOTTOM }
/** How body text flows around an object; every kind but BLOCK floats. */
enum class Wrap { BLOCK, SQUARE, FRONT, BEHIND }
enum class ShapeKind { LINE, ARROW, RECT, ROUND_RECT, ELLIPSE, TRIANGLE, DIAMOND, STAR }
enum class FieldKind { PAGE_NUMBER, TOTAL_PAGES }

/** Loads the bytes of an image by its id; null when the id is unknown. */
fun interface ImageProvider { fun load(imageId: String): ByteArray? }

data class Border(val widthPt: Float, val color: Int = 0xFF000000.toInt())
data class TabStop(val pos: Float, val align: Align)
/** Fractions 0..1 of the source image cut from the left, top, right and bottom edges. */
data class Crop(val l: Float = 0f, val t: Float = 0f, val r: Float = 0f, val b: Float = 0f) {
    val none: Boolean get() = listOf(l, t, r, b).all { kotlin.math.abs(it) < 1e-4f }
}
/**
 * Where an object stands. [page] true measures dx/dy from the paper's corner, false measures dx
 * from the column and dy from the anchor paragraph.
 */
data class Place(val wrap: Wrap = Wrap.BLOCK, val page: Boolean = false, val dx: Float = 0f, val dy: Float = 0f) {
    val floating: Boolean get() = wrap != Wrap.BLOCK
}

data class CharStyle(
    val sizePt: Float = 10f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val color: Int = 0xFF000000.toInt(),
    val background: Int = 0,
    val fontFamily: String = "함초롬바탕",
    val superscript: Boolean = false,
    val subscript: Boolean = false,
    val widthPercent: Int = 100,
    val spacingPercent: Int = 0,
    val link: String? = null,
    val bookmark: String? = null,
    val memo: String? = null,
    val clickHere: String? = null,
    val clickGuide: String? = null,
    val inserted: Boolean = false,
    val deleted: Boolean = false,
    val equation: String? = null,
    val autoField: String? = null,
) {
    companion object { val DEFAULT = CharStyle() }
}

/** [value] is a percent for PERCENT_OF_FONT and PERCENT, points for FIXED and AT_LEAST. */
data class LineSpacing(val kind: Kind, val value: Float) {
    enum class Kind { PERCENT_OF_FONT, PERCENT, FIXED, AT_LEAST }
}

data class ParaStyle(
    val align: Align = Align.JUSTIFY,
    val lineSpacing: LineSpacing = LineSpacing(LineSpacing.Kind.PERCENT_OF_FONT, 160f),
    val indentLeft: Float = 0f,
    val indentRight: Float = 0f,
    val firstLine: Float = 0f,
    val spaceBefore: Float = 0f,
    val spaceAfter: Float = 0f,
    val pageBreakBefore: Boolean = false,
    val tabStops: List<TabStop> = emptyList(),
    val borderColor: Int = 0,
    val background: Int = 0,
    val widowControl: Boolean = false,
    /** 0 none, 1 bullet, 2 numbered. */
    val list: Int = 0,
    val listLevel: Int = 0,
    val styleName: String = "",
    /** 0 none, 1..7 heading level. */
    val outline: Int = 0,
    val columnBreak: Boolean = false,
    /** 0 none, n > 0 starts a set of n columns. */
    val colSet: Int = 0,
    val colParallel: Boolean = false,
) {
    companion object { val DEFAULT = ParaStyle() }
}

abstract class Inline {
    data class Text(val text: String, val style: CharStyle) : Inline()
    object Tab : Inline()
    object LineBreak : Inline()
    data class Field(val kind: FieldKind, val style: CharStyle) : Inline()
    data class NoteRef(val mark: String, val style: CharStyle) : Inline()
    data class Image(val imageId: String, val widthPt: Float, val heightPt: Float) : Inline()
    /** [label] is "kind:detail"; [equation] holds an equation script. */
    data class Placeholder(val label: String, val equation: String? = null) : Inline()
}

data class TableCell(
    val blocks: List<Block>,
    val col: Int = 0,
    val colSpan: Int = 1,
    val rowSpan: Int = 1,
    val background: Int = 0,
    val borderTop: Border? = null,
    val borderBottom: Border? = null,
    val borderLeft: Border? = null,
    val borderRight: Border? = null,
    val verticalAlign: VAlign = VAlign.TOP,
    val paddingPt: Float = 4f,
)
/** [heightPt] 0 means automatic. */
data class TableRow(val cells: List<TableCell>, val isHeader: Boolean = false, val heightPt: Float = 0f)

sealed class Block {
    data class Paragraph(val inlines: List<Inline>, val style: ParaStyle = ParaStyle.DEFAULT) : Block()
    object PageBreak : Block()
    /** Column widths that are missing, of the wrong count or not positive mean equal shares. */
    data class Table(
        val rows: List<TableRow>, val columnWidths: List<Float>, val align: Align = Align.LEFT,
        val indentLeft: Float = 0f, val textBox: Boolean = false,
    ) : Block()
    data class Image(
        val imageId: String, val widthPt: Float, val heightPt: Float, val align: Align? = null,
        val place: Place = Place(), val crop: Crop? = null, val border: Border? = null, val rotation: Float = 0f,
    ) : Block()
    /** A drawn shape; non-null [parts] makes it a group. [flip] runs a line from bottom-left to top-right. */
    data class Shape(
        val kind: ShapeKind, val widthPt: Float, val heightPt: Float,
        val line: Border? = Border(0.75f), val fill: Int = 0xFFFFFFFF.toInt(), val shadow: Boolean = false,
        val flip: Boolean = false, val mirrorH: Boolean = false, val mirrorV: Boolean = false,
        val rotation: Float = 0f, val text: String = "", val textStyle: CharStyle = CharStyle.DEFAULT,
        val textAlign: Align = Align.CENTER, val align: Align? = null, val place: Place = Place(Wrap.FRONT),
        val parts: List<Part>? = null,
    ) : Block() {
        /** One shape of a group, at (dx, dy) from the group's corner in the size the group had when made. */
        data class Part(val shape: Shape, val dx: Float, val dy: Float)
    }
    /** A notice shown as grey text; an empty one stands for a removed table. */
    data class Notice(val text: String) : Block()
}

data class PageSetup(
    val widthPt: Float = 595.3f,
    val heightPt: Float = 841.9f,
    /** Paper top to body top, header band included. */
    val marginTop: Float = 99.2f,
    val marginBottom: Float = 85f,
    val marginLeft: Float = 85f,
    val marginRight: Float = 85f,
    /** Paper top to header. */
    val headerDistance: Float = 56.7f,
    val footerDistance: Float = 42.5f,
    val columns: Int = 1,
    val columnGap: Float = 0f,
    val parallel: Boolean = false,
    /** Id of the page background image. */
    val background: String? = null,
    val border: Border? = null,
) {
    val contentWidth: Float get() = widthPt - marginLeft - marginRight
    val contentHeight: Float get() = heightPt - marginTop - marginBottom
}

/** A header ([header] true) or footer change at [blockIndex]; [apply] 0 both, 1 even, 2 odd pages. */
data class HfChange(val blockIndex: Int, val header: Boolean, val blocks: List<Block>, val apply: Int = 0)

data class Section(
    val page: PageSetup,
    val blocks: List<Block>,
    val header: List<Block> = emptyList(),
    val footer: List<Block> = emptyList(),
    val headerEven: List<Block>? = null,
    val footerEven: List<Block>? = null,
    val headerFirst: List<Block>? = null,
    val footerFirst: List<Block>? = null,
    val hfChanges: List<HfChange> = emptyList(),
    /** Note mark to note body, in document order. */
    val notes: List<Pair<String, List<Block>>> = emptyList(),
    /** Block index to hide bits: 1 header, 2 footer, 4 master page, 8 border, 16 background, 32 page number. */
    val pageHides: List<Pair<Int, Int>> = emptyList(),
    val master: List<Block> = emptyList(),
)

/** [imageCharts] maps an image id to the chart XML behind it. */
data class FlowDocument(
    val sections: List<Section>, val images: ImageProvider, val warnings: Set<DocWarning>,
    val imageCharts: Map<String, String> = emptyMap(),
)

/** Lines and arrows are open: no fill, no text. */
@get:JvmName("isOpen")
val ShapeKind.open: Boolean get() = this == ShapeKind.LINE || this == ShapeKind.ARROW
fun getOpen(kind: ShapeKind): Boolean = kind.open

/**
 * Vertices of [kind] in a [w]×[h] box as flat x,y pairs from the box corner. A line or arrow runs
 * from (0,0) to (w,h), or from (0,h) to (w,0) when [flip] is set.
 */
fun shapePoints(kind: ShapeKind, w: Float, h: Float, flip: Boolean = false): FloatArray = when (kind) {
    ShapeKind.LINE, ShapeKind.ARROW -> if (flip) floatArrayOf(0f, h, w, 0f) else floatArrayOf(0f, 0f, w, h)
    ShapeKind.RECT, ShapeKind.ROUND_RECT -> floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
    ShapeKind.TRIANGLE -> floatArrayOf(w / 2, 0f, w, h, 0f, h)
    ShapeKind.DIAMOND -> floatArrayOf(w / 2, 0f, w, h / 2, w / 2, h, 0f, h / 2)
    // 별은 꼭짓점 5개와 안쪽 점 5개를 번갈아, 타원은 36각형으로 잇는다.
    ShapeKind.STAR, ShapeKind.ELLIPSE -> {
        val n = if (kind == ShapeKind.STAR) 10 else 36
        FloatArray(n * 2) { i ->
            val k = i / 2; val a = -PI / 2 + 2 * PI * k / n
            val r = if (kind == ShapeKind.STAR && k % 2 == 1) 0.382 else 1.0
            if (i % 2 == 0) (w / 2 * (1 + r * cos(a))).toFloat() else (h / 2 * (1 + r * sin(a))).toFloat()
        }
    }
}

/**
 * The parts of a group scaled to the group's current size, each with its offset from the group's
 * corner. The size the group had when made is the extent of its parts.
 */
fun scaledParts(group: Block.Shape): List<Triple<Block.Shape, Float, Float>> {
    val parts = group.parts ?: return emptyList()
    val kx = group.widthPt / (parts.maxOfOrNull { it.dx + it.shape.widthPt } ?: 0f).coerceAtLeast(1e-3f)
    val ky = group.heightPt / (parts.maxOfOrNull { it.dy + it.shape.heightPt } ?: 0f).coerceAtLeast(1e-3f)
    return parts.map { Triple(it.shape.copy(widthPt = it.shape.widthPt * kx, heightPt = it.shape.heightPt * ky), it.dx * kx, it.dy * ky) }
}

/** List markers: the bullet "• " and the numbers of the seven levels. */
object ListMarks {
    private val circled = "①②③④⑤⑥⑦⑧⑨⑩⑪⑫⑬⑭⑮⑯⑰⑱⑲⑳"
    private val hangul = "가나다라마바사아자차카타파하"
    val prefix = Regex("^(• |\\(?(\\d+|[가-힣])[.)] |[①-⑳] )")

    fun number(level: Int, n: Int): String {
        val h = hangul[(n - 1).mod(hangul.length)]
        return when (level) {
            0 -> "$n. "; 1 -> "$h. "; 2 -> "$n) "; 3 -> "$h) "; 4 -> "($n) "; 5 -> "($h) "
            else -> "${circled[(n - 1).mod(circled.length)]} "
        }
    }

    fun markerLength(text: CharSequence): Int = prefix.find(text)?.value?.length ?: 0
}

/** Built-in style names. */
object StyleNames {
    /** Outline level of a built-in heading style ("개요 1".."개요 7", "제목 1".."제목 3"), else 0. */
    fun outlineOf(name: String): Int =
        Regex("(?:개요|제목) ([1-7])").matchEntire(name.trim())?.groupValues?.get(1)?.toInt() ?: 0
}
