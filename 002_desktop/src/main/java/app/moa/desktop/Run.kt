package app.moa.desktop

/** A run of uniformly formatted text. */
data class Run(val text: String, val size: Double, val bold: Boolean, val color: Int, val font: String?)
