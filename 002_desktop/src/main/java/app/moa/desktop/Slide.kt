/*
 * Holds one slide's text, background, notes and its boxes, kept in four typed lists, plus layout
 * and style state kept for round-tripping. boxes() merges the lists into one view, while add and
 * remove send a box to the right list. copy makes a slide that can be edited without touching the
 * original.
 */
package app.moa.desktop

import java.awt.geom.Rectangle2D

class Slide(
    var layout: Layout = Layout.CONTENT,
    var title: String = "",
    var body: String = "",
    var bg: Int = 0xFFFFFF,
    var notes: String = "",                           // 발표자 노트 (글자만)
) {
    /**
     * Each constant carries its own display label.
     */
    enum class Layout(val label: String) {
        TITLE("제목 슬라이드"), CONTENT("제목과 내용"),
        SECTION("구역 머리글"), TITLE_ONLY("제목만"), BLANK("빈 화면")
    }

    val images = ArrayList<SImg>()
    val shapes = ArrayList<SShape>()
    val tables = ArrayList<STable>()
    val media = ArrayList<SMedia>()                  // 오디오/비디오
    var transition = ""                           // 전환

    // ── 라운드트립용 보존 상태 ──
    var hidden = false                                // 숨긴 슬라이드
    var advanceMs = 0                                 // 자동 넘김 시간 (ms)
    var titleRect: Rectangle2D.Float? = null          // 제목 영역
    var bodyRect: Rectangle2D.Float? = null
    var titleStyle: TStyle = TStyle()                 // 제목·본문 글자 모양
    var bodyStyle: TStyle = TStyle()
    var imported = false                              // 가져온 슬라이드
    var bgXml: String? = null                         // 배경 XML 원문
    var design: List<String> = emptyList()            // 레이아웃 디자인 레이어
    var designK = 1f                                  // 디자인 레이어 배율·오프셋
    var designOx = 0f
    var designOy = 0f

    /**
     * Builds a new list on each call, always in the order images, media, shapes, tables.
     */
    fun boxes(): List<SBox> = images + media + shapes + tables

    /**
     * Tries every list, so the caller need not know the box's type; a box found in no list is
     * ignored.
     */
    fun remove(b: SBox) { images.remove(b); media.remove(b); shapes.remove(b); tables.remove(b) }

    /**
     * The when has no else branch, so a box of any other SBox subtype is silently not added.
     */
    fun add(b: SBox) { when (b) { is SImg -> images.add(b); is SMedia -> media.add(b); is SShape -> shapes.add(b); is STable -> tables.add(b) } }

    fun copy(): Slide {
        val c = Slide(layout, title, body, bg, notes)
        images.forEach { c.images.add(it.copy()) }; media.forEach { c.media.add(it.copy()) }; shapes.forEach { c.shapes.add(it.copy()) }
        // Tables use deep() while the other boxes use copy().
        tables.forEach { c.tables.add(it.deep()) }
        // The rectangles and styles are duplicated, while bgXml and design share their references.
        c.transition = transition; c.hidden = hidden; c.advanceMs = advanceMs; c.titleRect = titleRect?.clone() as Rectangle2D.Float?; c.bodyRect = bodyRect?.clone() as Rectangle2D.Float?; c.titleStyle = titleStyle.copy(); c.bodyStyle = bodyStyle.copy(); c.imported = imported; c.bgXml = bgXml; c.design = design; c.designK = designK; c.designOx = designOx; c.designOy = designOy
        return c
    }
}
