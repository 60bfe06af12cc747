/*
 * Declares the ribbon contents for context tools as plain data: tab lists for tables, images and
 * shapes, each a tree of tabs, groups and items, plus the backstage groups, whose entries carry
 * command id strings, some dotted and some starting with two underscores. A plain item carries an
 * action built by tc, ix or shx. A MENU item instead gets an onMenu lambda that receives the
 * source component and builds a popup or a ColorPopup on demand. Picked colors are stored as ARGB
 * ints with the alpha byte forced to ff, so they are opaque. Table pen widths are kept in points
 * but offered in millimetres.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Border
import app.docviewer.api.VAlign
import app.docviewer.api.Wrap
import java.awt.Color
import kotlin.math.abs

/**
 * Every list is built once, when an instance is constructed. The onMenu lambdas run only when
 * their menu opens, so headers and check marks read the editor state at that moment. Only
 * backstage is public; the three tool tab lists are private.
 */
class RibbonSpec {

    // 선 굵기 메뉴에 나오는 mm 값들 (1 mm = 2.835 pt)
    private val penMm: List<Float> = listOf(0.12f, 0.15f, 0.2f, 0.3f, 0.4f, 0.5f, 0.7f, 1.0f)

    // 칸 배경 색 팝업의 색 목록
    private val cellBgs: List<Int> = ColorPopup.swatches

    // ===== 표 도구 =====
    private val tableTabs = listOf(
        RibTab("표 디자인", listOf(
            RibGroup("테두리", listOf(
                RibItem("테두리", Ico.BORDERS, ItemKind.MENU, onMenu = { src ->
                    popup(src) {
                        // Converts the stored width from points back to millimetres with two
                        // decimals, e.g. 1.134 pt shows as 0.40 mm. When ed() yields null, the 0.5
                        // fallback is treated as points and shows as 0.18 mm.
                        addHeader("테두리 — 지금 선: ${"%.2f mm".format((ed()?.penWidth ?: 0.5f) / 2.835f)}")
                        // Lists every edge choice in the enum's declared order, so reordering
                        // TableOps.Edge reorders this menu.
                        for (m in TableOps.Edge.entries) {
                            // A separator goes in just before NONE, setting it and any later
                            // entries apart from the ones above it.
                            if (m == TableOps.Edge.NONE) addSep()
                            // The value tx returns is invoked at once inside the click handler, so
                            // the border change runs when the item is picked, with the chosen edge
                            // captured per item.
                            addItem(m.label) { tx { tableBorders(m) }.invoke() }
                        }
                    }
                }),
                RibItem("선 굵기", Ico.PEN, ItemKind.MENU, onMenu = { src ->
                    popup(src) {
                        // Offers the fixed millimetre widths from penMm and checks the one
                        // matching the current width.
                        addHeader("선 굵기")
                        // Current width in points. The 0.5 fallback used when ed() yields null is
                        // 0.075 pt from the nearest entry (0.15 mm = 0.425 pt), so nothing gets
                        // checked.
                        val cur = ed()?.penWidth ?: 0.5f
                        // Labels use the Float's own text, so 1.0f shows as 1.0 mm and 0.2f as 0.2
                        // mm.
                        for (mm in penMm) {
                            // Uses the same 2.835 factor as the header, e.g. 0.4 mm gives 1.134 pt
                            // and 0.12 mm gives 0.3402 pt.
                            val pt = mm * 2.835f
                            // The 0.05 pt tolerance lets a width stored by this menu match again
                            // despite float rounding. Entries at the low end are only 0.085 pt
                            // apart, so a width lying between 0.12 and 0.15 mm can be within
                            // tolerance of both. Picking an entry stores the width in points.
                            addItem("$mm mm", null, abs(pt - cur) < 0.05f, null) { ed()?.penWidth = pt }
                        }
                    }
                }),
                RibItem("선 색", Ico.PEN_COLOR, ItemKind.MENU, onMenu = { src ->
                    ColorPopup.show(src, "선 색", ColorPopup.swatches, null) { c ->
                        ed()?.setPenColor((c ?: Color.BLACK).rgb or 0xff000000.toInt())
                    }
                }),
                RibItem("테두리 없음", Ico.BORDERS, tc { tableBorders(TableOps.Edge.NONE) }))),
            RibGroup("배경색", listOf(
                RibItem("칸 배경", Ico.CELL_BG, ItemKind.MENU, onMenu = { src ->
                    ColorPopup.show(src, "칸 배경", cellBgs, "배경 없음") { c ->
                        tx { tableBackground(c) }.invoke()
                    }
                }))),
            RibGroup("글자", listOf(
                RibItem("글자 색", Ico.FONT_COLOR, ItemKind.MENU, onMenu = { src ->
                    ColorPopup.show(src, "글자 색", ColorPopup.swatches, "기본(검정)") { c -> ed()?.setColor(c ?: Color.BLACK) }
                }),
                RibItem("형광펜", Ico.HIGHLIGHT, ItemKind.MENU, onMenu = { src ->
                    ColorPopup.show(src, "형광펜", ColorPopup.highlights, "형광펜 없음") { c -> ed()?.setHighlight(c) }
                })))
        )),
        RibTab("레이아웃", listOf(
            RibGroup("행/열", listOf(
                RibItem("위에 행 삽입", Ico.INSERT_ROW, tc { tableInsertRow(false) }),
                RibItem("아래에 행 삽입", Ico.INSERT_ROW, tc { tableInsertRow(true) }),
                RibItem("왼쪽에 열 삽입", Ico.INSERT_COL, tc { tableInsertCol(false) }),
                RibItem("오른쪽에 열 삽입", Ico.INSERT_COL, tc { tableInsertCol(true) }))),
            RibGroup("삭제", listOf(
                RibItem("행 삭제", Ico.ERASER, tc { tableDeleteRows() }),
                RibItem("열 삭제", Ico.ERASER, tc { tableDeleteCols() }),
                RibItem("표 삭제", Ico.ERASER, tc { tableDelete() }))),
            RibGroup("병합/분할", listOf(
                RibItem("셀 합치기", Ico.TABLE, tc { tableMerge() }),
                RibItem("셀 나누기", Ico.TABLE, tc { tableSplit() }))),
            RibGroup("크기", listOf(
                RibItem("열 너비를 같게", Ico.TABLE_PROPS, tc { tableSameWidth() }),
                RibItem("행 높이를 같게", Ico.TABLE_PROPS, tc { tableSameHeight() }))),
            RibGroup("세로 정렬", listOf(
                RibItem("위", Ico.ALIGN_TOP, tc { tableVAlign(VAlign.TOP) }),
                RibItem("가운데", Ico.ALIGN_MIDDLE, tc { tableVAlign(VAlign.CENTER) }),
                RibItem("아래", Ico.ALIGN_BOTTOM, tc { tableVAlign(VAlign.BOTTOM) }))),
            RibGroup("가로 정렬", listOf(
                RibItem("왼쪽", Ico.ALIGN_LEFT, tc { tableHAlign(Align.LEFT) }),
                RibItem("가운데", Ico.ALIGN_CENTER, tc { tableHAlign(Align.CENTER) }),
                RibItem("오른쪽", Ico.ALIGN_RIGHT, tc { tableHAlign(Align.RIGHT) })))
        )),
    )

    // ===== 그림 도구 =====
    private val imageTabs = listOf(
        RibTab("그림 도구", listOf(
            RibGroup("그림", listOf(
                RibItem("그림 속성…", Ico.IMAGE_PROPS, ix { Dialogs.imageProps(this) }),
                RibItem("원래 크기", Ico.IMAGE_ORIGINAL, ix { imageOriginalSize() }),
            )),
            RibGroup("줄 바꿈", listOf(
                RibItem("줄 바꿈 ⌄", Ico.WRAP_SQUARE, ItemKind.MENU, onMenu = { src ->
                    popup(src) {
                        // Adds one entry per Wrap constant, labelled with its raw enum name and
                        // never checked. The action is the value ix builds around setWrap for that
                        // constant.
                        for (w in Wrap.entries) addItem(w.name, null, false, null, ix { setWrap(w) })
                    }
                }))),
            RibGroup("자르기", listOf(RibItem("자르기", Ico.CROP, ix { Dialogs.imageCrop(this) }))),
            RibGroup("테두리", listOf(RibItem("테두리", Ico.BORDERS, ix { Dialogs.imageBorder(this) }))),
            RibGroup("회전", listOf(RibItem("왼쪽 90° 회전", Ico.IMAGE_ROTATE_LEFT, ix { rotateImage(-90f) }),
                RibItem("오른쪽 90° 회전", Ico.IMAGE_ROTATE_RIGHT, ix { rotateImage(90f) }))),
            RibGroup("가로", listOf(
                RibItem("왼쪽", Ico.ALIGN_LEFT, ix { setImageAlign(Align.LEFT) }),
                RibItem("가운데", Ico.ALIGN_CENTER, ix { setImageAlign(Align.CENTER) }),
                RibItem("오른쪽", Ico.ALIGN_RIGHT, ix { setImageAlign(Align.RIGHT) }))),
            RibGroup("클립보드", listOf(RibItem("잘라내기", Ico.CUT, ix { cut() }),
                                     RibItem("복사", Ico.COPY, ix { copy() }),
                                     RibItem("삭제", Ico.ERASER, ix { deleteSelectedObject() }))))),
    )

    // ===== 도형 도구 =====
    private val shapeTabs = listOf(
        RibTab("그리기 도구", listOf(
            RibGroup("도형 속성", listOf(
                RibItem("도형 속성…", Ico.SHAPE_PROPS, shx { Dialogs.shapeProps(this) }),
                RibItem("도형 글자…", Ico.TEXTBOX, shx { Dialogs.shapeText(this) }))),
            RibGroup("채우기", listOf(RibItem("채우기 색 ⌄", Ico.FILL, ItemKind.MENU, onMenu = { src ->
                ColorPopup.show(src, "채우기 색", ColorPopup.swatches + listOf(0x4472C4, 0xED7D31, 0x70AD47, 0xFFC000),
                    "채우기 없음") { c -> ed()?.replaceShape { s -> s.copy(fill = if (c != null) c.rgb or 0xff000000.toInt() else 0) } } }))),
            RibGroup("테두리", listOf(
                RibItem("선 색 ⌄", Ico.BORDERS, ItemKind.MENU, onMenu = { src ->
                    ColorPopup.show(src, "선 색", ColorPopup.swatches, "선 없음") { c ->
                        ed()?.replaceShape { s ->
                            s.copy(line = if (c != null) Border(s.line?.widthPt ?: 0.75f, c.rgb or 0xff000000.toInt()) else null)
                        }
                    }
                }),
                RibItem("선 굵기 ⌄", Ico.PEN, ItemKind.MENU, onMenu = { src ->
                    popup(src) {
                        // Unlike the table pen menu, these widths are plain points, with no
                        // millimetre conversion and no check mark.
                        addHeader("선 굵기")
                        // Fixed sizes from 0.5 to 6.0 pt; labels print the Float directly, e.g.
                        // 2.25 pt.
                        for (w in listOf(0.5f, 0.75f, 1.0f, 1.5f, 2.25f, 3.0f, 4.5f, 6.0f))
                            // Each entry captures its own width w for the click handler.
                            addItem("$w pt") {
                                // Keeps the shape's current line color, or opaque black 0xff000000
                                // when it has no line. Picking a width on a lineless shape
                                // therefore gives it a black line of that width.
                                ed()?.replaceShape { s -> s.copy(line = Border(w, s.line?.color ?: 0xff000000.toInt())) }
                            }
                    }
                }))),
            RibGroup("어울림", listOf(RibItem("어울림 ⌄", Ico.WRAP_SQUARE, ItemKind.MENU, onMenu = { src ->
                popup(src) {
                    // Builds the same per-constant Wrap menu as the image tab, but the action is
                    // built with shx instead of ix.
                    for (w in Wrap.entries) addItem(w.name, null, false, null, shx { setWrap(w) })
                }
            }))),
            RibGroup("회전", listOf(RibItem("왼쪽 90°", Ico.IMAGE_ROTATE_LEFT, shx { rotateShape(-90f) }),
                RibItem("오른쪽 90°", Ico.IMAGE_ROTATE_RIGHT, shx { rotateShape(90f) }),
                RibItem("좌우 뒤집기", Ico.FLIP_HORIZONTAL, shx { mirrorShape(true) }),
                RibItem("상하 뒤집기", Ico.FLIP_VERTICAL, shx { mirrorShape(false) }))),
            RibGroup("효과", listOf(RibItem("그림자", Ico.SHADOW, shx { toggleShadow() }))),
            RibGroup("묶기", listOf(RibItem("묶기", Ico.GROUP, shx { groupShapes() }),
                RibItem("풀기", Ico.UNGROUP, shx { ungroupShape() }))),
            RibGroup("클립보드", listOf(RibItem("잘라내기", Ico.CUT, shx { cut() }),
                                     RibItem("복사", Ico.COPY, shx { copy() }))))),
    )

    // ===== 백스테이지 =====
    val backstage: List<BsGroup> = listOf(
        BsGroup("", listOf(BsItem("", null, "__done"))),
        BsGroup("시작하기", listOf(
            BsItem("새로 만들기", Ico.FILE_NEW, "file.new"),
            BsItem("열기", Ico.FILE_OPEN, "__open"),
            BsItem("클라우드 파일", null, "__cloudfile"),
            BsItem("PDF 파일 열기", null, "file.open_pdf"),
            BsItem("보기 전용으로 열기", null, "file.open_readonly"))),
        BsGroup("스냅샷", listOf(
            BsItem("새 표 (3표)", null, "__table3"),
            BsItem("새 표 (2표)", null, "__table2"),
            BsItem("표 삽입 (모양/크기 조정)", Ico.INSERT_TABLE, "__tableCustom"))),
        BsGroup("문서 저장하기", listOf(
            BsItem("탭 추가…", null, "__addtab"),
            BsItem("저장하기", Ico.FILE_SAVE, "file.save"),
            BsItem("다른 이름으로 저장하기…", null, "file.saveas"),
            BsItem("자동 업데이트", null, "file.autoupdate"),
            BsItem("보내기", null, "file.send"))),
        BsGroup("인쇄", listOf(BsItem("인쇄", Ico.FILE_PRINT, "file.print"))),
        BsGroup("정리하기", listOf(BsItem("권한/개인정보 comment 더블 클릭 최대 M3 전까지는 단순", null, "__tweak"))),
    )

}
