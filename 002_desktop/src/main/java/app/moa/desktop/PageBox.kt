package app.moa.desktop

import app.docviewer.api.PageSetup

/** 페이지 한 장(줄과 개체). */
internal class PageBox(
    val index: Int,
    val lines: List<LineBox>,
    val objs: List<ObjBox>,
    /** 이 쪽이 속한 구역 정보. */
    val sec: SecMeta? = null,
    val pg: PageSetup = PageSetup(),   // 이 쪽이 속한 구역의 쪽 설정.
    val firstInSec: Boolean = false,   // 이 쪽이 구역의 첫 쪽인지.
    /** 이 쪽에서 감출 요소. */
    val hide: Int = 0,
    /** 이 쪽의 머리말·꼬리말에 쓰는 구역 정보. */
    val hf: SecMeta? = null,
    /** 이 쪽에 딸린 주(이름과 줄 목록). */
    val notes: List<Pair<String, List<String>>> = emptyList(),
)
