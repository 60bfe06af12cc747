package app.docviewer.api

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ShapeGeometryTest {
    @Test
    fun linePointsFlipAndPolygonsFillTheBox() {
        assertArrayEquals(floatArrayOf(0f, 0f, 40f, 20f), shapePoints(ShapeKind.ARROW, 40f, 20f))
        assertArrayEquals(floatArrayOf(0f, 20f, 40f, 0f), shapePoints(ShapeKind.ARROW, 40f, 20f, flip = true))
        assertArrayEquals(floatArrayOf(20f, 0f, 40f, 10f, 20f, 20f, 0f, 10f), shapePoints(ShapeKind.DIAMOND, 40f, 20f))
        val star = shapePoints(ShapeKind.STAR, 40f, 20f)
        assertEquals(20, star.size)
        assertEquals(20f, star[0], 1e-3f); assertEquals(0f, star[1], 1e-3f)
        assertEquals(true, ShapeKind.LINE.open && !getOpen(ShapeKind.STAR))
    }

    @Test
    fun groupPartsScaleWithTheGroup() {
        val a = Block.Shape(ShapeKind.RECT, 50f, 20f)
        val b = Block.Shape(ShapeKind.ELLIPSE, 30f, 40f)
        // Made as a 100×40 box, now shown at 200×20.
        val g = Block.Shape(ShapeKind.RECT, 200f, 20f,
            parts = listOf(Block.Shape.Part(a, 0f, 0f), Block.Shape.Part(b, 70f, 0f)))
        val (pa, ax, ay) = scaledParts(g)[0]
        val (pb, bx, by) = scaledParts(g)[1]
        assertEquals(listOf(100f, 10f, 0f, 0f), listOf(pa.widthPt, pa.heightPt, ax, ay))
        assertEquals(listOf(60f, 20f, 140f, 0f), listOf(pb.widthPt, pb.heightPt, bx, by))
        assertEquals(ShapeKind.ELLIPSE, pb.kind)
    }
}
