/*
 * Replaces the layout types of the app.docviewer library, which the program uses and which is not
 * part of this repository. Positions are points from the page's top-left corner.
 */
package app.docviewer.api.layout

import app.docviewer.api.CharStyle

interface TextMeasurer {
    fun advance(text: String, style: CharStyle): Float
    fun ascent(style: CharStyle): Float
    fun descent(style: CharStyle): Float
}

class LaidOutPage(val widthPt: Float, val heightPt: Float, val ops: List<DrawOp>)

sealed class DrawOp {
    abstract val y: Float
    data class Rect(val x: Float, override val y: Float, val w: Float, val h: Float, val fill: Int) : DrawOp()
    /** From (x1, y) to (x2, y2). */
    data class Line(val x1: Float, override val y: Float, val x2: Float, val y2: Float, val width: Float, val color: Int) : DrawOp()
    /** [width] is the advance of [text]; [y] is the baseline. */
    data class Text(val x: Float, val baseline: Float, val text: String, val style: CharStyle, val width: Float) : DrawOp() {
        override val y: Float get() = baseline
    }
    data class Image(val x: Float, override val y: Float, val w: Float, val h: Float, val imageId: String) : DrawOp()
    data class Placeholder(val x: Float, override val y: Float, val w: Float, val h: Float, val label: String) : DrawOp()
}
