package app.moa.desktop

import app.docviewer.api.PageSetup

/**
 * 페이지 한 장이 들고 다니는 상태 — 줄(LineBox)과 개체(ObjBox)를 묶는다.
 */
class PageBox(
    val index: Int,
    val lines: MutableList<LineBox>,
    val objs: MutableList<ObjBox>,
    val sec: SecMeta? = null,
    val pg: PageSetup = PageSetup(),
    val firstInSec: Boolean = false,
    val hide: Int = 0,
    val hf: SecMeta? = null,
)
