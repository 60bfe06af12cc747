package app.moa.desktop

import app.docviewer.api.Wrap
import app.docviewer.api.layout.DrawOp

/** 페이지 위 개체 박스. [wrap]이 BLOCK이 아니면 떠다니는 개체다. */
internal class ObjBox(
    val block: Int, val page: Int, val x: Float, val top: Float, val height: Float,
    val ops: List<DrawOp>, val w: Float = 0f, val wrap: Wrap = Wrap.BLOCK,
) {
    /** [wrap]이 BLOCK이 아닌 떠다니는 개체인지. */
    val floating: Boolean get() = wrap != Wrap.BLOCK
}
