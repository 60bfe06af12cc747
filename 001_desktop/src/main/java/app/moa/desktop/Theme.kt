package app.moa.desktop

import java.awt.Color

/** Builds an [Ico]. */
fun LineIcon(kind: Ico.K, size: Int = 18, color: Color = Moa.inkSoft): Ico = Ico(kind, size, color)
