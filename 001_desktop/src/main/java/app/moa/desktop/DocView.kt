package app.moa.desktop

import javax.swing.JComponent

/** Common face of the document views. */
interface DocView {
    val component: JComponent
    /**
     * The default zoom actions do nothing.
     */
    fun zoomIn() {}
    fun zoomOut() {}
    fun zoomReset() {}
    /** Scales to the width of the view. */
    fun fitWidth() {}
    fun status(): String
    var onStatus: (() -> Unit)?
    var zoomPercent: Int get() = 100; set(value) {}
}
