/*
 * Members of RibbonSpec that stay out of the build: this file is not listed in pom.xml. They come
 * from another version of the class and read names that neither part declares: a ribbon model
 * (RibbonModel, RibbonStateEval, app.moa.model.Const), drop-down classes (NewCtrlsRibbonDropDown,
 * TableFormListDropDown), text and table helpers (DictOps, Tx, Text.colonList,
 * app.moa.engine.ListNumbering) and EditorView.applyListNumbering. Kotlin has no partial classes, so
 * they stand here in a class of their own; the registrations in init belonged to RibbonSpec's init.
 * The tool tab lists (RibTab, RibGroup, RibItem, Ico constants) and backstage (BsGroup, BsItem) are
 * data that nothing reads.
 */
package app.moa.desktop

private class RibbonSpecModelPart(private val s: MoaShell) {
    init {
        // `edd` builds the action lambda, which is passed as `run`. `joinLines` falls back to the
        // whole document text when nothing is selected.
        on(arrayOf("0151"), run = edd { joinLines(it) })

        onSrc(arrayOf("0167")) { insertHanjaBeside(it) }

        onSrc(arrayOf("0255")) { formObjectsMenu(it) }

        onSrc(arrayOf("0550")) { multiLevelList(it) }

        on(arrayOf("0877", "0878"), run = tf(Text::colonList))

        onSrc(arrayOf("0613")) { masterPage(it) }

        // — 표 변환과 계산
        on(arrayOf("0853")) { edd { blockToTable(it) }.invoke() }
        on(arrayOf("0852")) { edd { textToTable(it) }.invoke() }
        on(arrayOf("0854")) { edd { blockToText(it) }.invoke() }
        on(arrayOf("0855")) { edd { blockSum(it) }.invoke() }
        on(arrayOf("0848")) { edd { mirrorTable(it) }.invoke() }
        on(arrayOf("0849")) { edd { mirrorTableReverse(it) }.invoke() }
    }

    /** 명령을 실행한다. 문서가 필요한 명령은 문서가 없으면 안내만 한다. */
    fun execute(id: String, src: JComponent? = null) {
        // This test runs before the table lookup, so it also covers IDs that fall through to
        // `dispatch`.
        if (RibbonStateEval.requiresDocument(id) && s.ed() == null) {
            s.say("먼저 문서를 여세요"); return
        }
        val a = acts[id]
        if (a != null) {
            // A second guard, so that registered non-partial entries also get the message even
            // when `requiresDocument` does not list their ID.
            if (!a.partial && s.ed() == null) { s.say("먼저 문서를 여세요"); return }
            // Returns silently, with no message, unlike the document checks above.
            if (a.needsSrc && src == null) return  // 드롭다운에서 호출될 때만 실행
            // The component is `src` if it was passed, otherwise the active editor's component,
            // otherwise `s.root`. `onSrc` entries always reach this line with a non-null `src`.
            a.run(src ?: (s.ed()?.component ?: s.root)); return
        }
        // Only IDs with no Act reach this point.
        dispatch(id)
    }

    /** 확장형(드롭다운/대화상자 실행기)이 아닌 순수 명령인가. */
    fun isPureCommand(id: String): Boolean = id !in RibbonModel.expandableForms

    /** 명령 검색: 리본 모델을 순회해 실제 존재하는 명령을 모은다(중복 제거). */
    fun searchCommands(): Map<String, Map<String, String>> {
        // `LinkedHashMap` keeps first-insertion order. Putting an existing key again replaces its
        // value but keeps its original position.
        val out = LinkedHashMap<String, Map<String, String>>()
        // Walks exactly three levels below `node`. Deeper levels are reached only through the
        // template recursion.
        fun walk(node: RibbonModel.Node) {
            for (t in node.children) for (g in t.children) for (c in g.children) {
                // Nodes without an id are skipped entirely, including template nodes, which are
                // then never descended into.
                val id = c.attr["id"] ?: continue
                // A template node is treated as a new root, so `walk` descends three more levels
                // beneath it.
                if (c.name == "template") { walk(c); continue }
                // Set only when the id is a key of `Const.SYMBOLS`. Otherwise it is null and the
                // caption text is used.
                val sym = c.attr["id"]?.takeIf { app.moa.model.Const.SYMBOLS.containsKey(it) }
                // Newlines become spaces, each parenthesised part is replaced lazily on its own,
                // and `Ctrl+` becomes `^`. For example, "Save\n(Ctrl+S)" becomes "Save (Ctrl+S)",
                // then "Save  ", then "Save". "Copy Ctrl+C" becomes "Copy ^C".
                val caption = (sym?.let { app.moa.model.Const.SYMBOLS[it] }
                    ?: c.attr["captiontext"].orEmpty()).replace("\n", " ")
                    .replace(Regex("\\(.*?\\)"), " ").replace("Ctrl+", "^").trim()
                // Entries whose caption is empty after the cleanup are left out of the results.
                if (caption.isEmpty()) continue
                // Form commands are keyed by "ev", then the editor's form value (or the id when
                // there is no editor), then the kind. For example, id X with kind k and no editor
                // gives "evXk". All other commands are keyed by their id alone.
                val key = if (id in RibbonModel.formCmds)
                    "ev" + (s.ed()?.formValue(id) ?: id) + (c.attr["kind"] ?: "") else id
                out[key] = mapOf("command" to id, "event" to (c.attr["event"] ?: ""),
                    "kind" to (c.attr["kind"] ?: ""), "name" to caption)
            }
        }
        // When `RibbonModel.main` is null, the result is an empty map.
        RibbonModel.main?.let { walk(it) }
        return out
    }

    /** 명령 ID로 실행한다. */
    fun executeCommand(id: String, arg: String = "") = execute(id)

    // 선택이 없으면 문서 전체를 대상으로 한다
    private fun joinLines(it : EditorView) {
        // When the selection is empty, the whole document is selected first, so the joined text
        // replaces it instead of being inserted at the caret.
        if (it.getSelectionText().isEmpty()) it.selectAll()
        it.replaceSelection(Tx.joinLinesStripTrailingHyphen(it.getSelectionText()))
    }

    private fun insertHanjaBeside(c : JComponent) {
        DictOps.insertHanjaBeside(ed() ?: return)
    }

    private fun shapeMenu(c : JComponent) {
        // Runs the third command whose event is InsertShape through `execute`, so the usual
        // document checks apply and `src` is null. With fewer than three such commands, the empty
        // string is passed to `execute`, which has no entry for it and falls through to
        // `dispatch`.
        val ids = RibbonModel.cmdsWithEvent("InsertShape")
        (if (ids.size >= 3) ids[2] else "")?.let { execute(it) }
    }

    private fun formObjectsMenu(c : JComponent) {
        // Only casts. Any other component type throws `ClassCastException`, and nothing else is
        // done.
        c as NewCtrlsRibbonDropDown
    }

    private fun tableMenu(c : JComponent) {
        // Only casts. A component that is not a `TableFormListDropDown` throws
        // `ClassCastException`.
        c as app.moa.desktop.TableFormListDropDown
    }

    private fun multiLevelList(c : JComponent) {
        // 여러 수준 번호 매기기 — 7단계
        ed()?.applyListNumbering(
            app.moa.engine.ListNumbering.TABLE13.substring(0, 7), 7, false)
    }

    private fun masterPage(c : JComponent) {
        // Does nothing when no editor is active.
        DictOps.insertMasterPage(ed() ?: return)
    }

    private fun blockToTable(it: EditorView) {
        // `ifEmpty` is inline, so `return` leaves `blockToTable` itself and nothing is replaced
        // when the selection is empty.
        it.replaceSelection(DictOps.tableBlockToTable(it.getSelectionText().ifEmpty { return }))
    }

    private fun textToTable(it: EditorView) {
        it.replaceSelection(DictOps.tableTextToTable(it.getSelectionText().ifEmpty { return }))
    }

    private fun blockToText(it: EditorView) {
        it.replaceSelection(DictOps.tableBlockToText(it.getSelectionText().ifEmpty { return }))
    }

    private fun blockSum(it: EditorView) {
        it.replaceSelection(DictOps.tableBlockSum(it.getSelectionText().ifEmpty { return }))
    }

    private fun mirrorTable(it: EditorView) {
        // Same early return on an empty selection. The flag passed to `tableMirror` is true here
        // and false in `mirrorTableReverse`.
        it.replaceSelection(DictOps.tableMirror(it.getSelectionText().ifEmpty { return }, true))
    }

    private fun mirrorTableReverse(it: EditorView) {
        it.replaceSelection(DictOps.tableMirror(it.getSelectionText().ifEmpty { return }, false))
    }

/*
 * Declares the ribbon contents for context tools as plain data: tab lists for tables, images and
 * shapes, each a tree of tabs, groups and items, plus the backstage groups, whose entries carry
 * command id strings, some dotted and some starting with two underscores. A plain item carries an
 * action built by tc, ix or shx. A MENU item instead gets an onMenu lambda that receives the
 * source component and builds a popup or a ColorPopup on demand. Picked colors are stored as ARGB
 * ints with the alpha byte forced to ff, so they are opaque. Table pen widths are kept in points
 * but offered in millimetres.
 */
/**
 * Every list is built once, when an instance is constructed. The onMenu lambdas run only when
 * their menu opens, so headers and check marks read the editor state at that moment. Only
 * backstage is public; the three tool tab lists are private.
 */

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
                RibItem("그림 속성…", Ico.IMAGE_PROPS, requireImage { Dialogs.imageProps(this) }),
                RibItem("원래 크기", Ico.IMAGE_ORIGINAL, requireImage { imageOriginalSize() }),
            )),
            RibGroup("줄 바꿈", listOf(
                RibItem("줄 바꿈 ⌄", Ico.WRAP_SQUARE, ItemKind.MENU, onMenu = { src ->
                    popup(src) {
                        // Adds one entry per Wrap constant, labelled with its raw enum name and
                        // never checked. The action is the value ix builds around setWrap for that
                        // constant.
                        for (w in Wrap.entries) addItem(w.name, null, false, null, requireImage { setWrap(w) })
                    }
                }))),
            RibGroup("자르기", listOf(RibItem("자르기", Ico.CROP, requireImage { Dialogs.imageCrop(this) }))),
            RibGroup("테두리", listOf(RibItem("테두리", Ico.BORDERS, requireImage { Dialogs.imageBorder(this) }))),
            RibGroup("회전", listOf(RibItem("왼쪽 90° 회전", Ico.IMAGE_ROTATE_LEFT, requireImage { rotateImage(-90f) }),
                RibItem("오른쪽 90° 회전", Ico.IMAGE_ROTATE_RIGHT, requireImage { rotateImage(90f) }))),
            RibGroup("가로", listOf(
                RibItem("왼쪽", Ico.ALIGN_LEFT, requireImage { setImageAlign(Align.LEFT) }),
                RibItem("가운데", Ico.ALIGN_CENTER, requireImage { setImageAlign(Align.CENTER) }),
                RibItem("오른쪽", Ico.ALIGN_RIGHT, requireImage { setImageAlign(Align.RIGHT) }))),
            RibGroup("클립보드", listOf(RibItem("잘라내기", Ico.CUT, requireImage { cut() }),
                                     RibItem("복사", Ico.COPY, requireImage { copy() }),
                                     RibItem("삭제", Ico.ERASER, requireImage { deleteSelectedObject() }))))),
    )

    // ===== 도형 도구 =====
    private val shapeTabs = listOf(
        RibTab("그리기 도구", listOf(
            RibGroup("도형 속성", listOf(
                RibItem("도형 속성…", Ico.SHAPE_PROPS, requireShape { Dialogs.shapeProps(this) }),
                RibItem("도형 글자…", Ico.TEXTBOX, requireShape { Dialogs.shapeText(this) }))),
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
                    for (w in Wrap.entries) addItem(w.name, null, false, null, requireShape { setWrap(w) })
                }
            }))),
            RibGroup("회전", listOf(RibItem("왼쪽 90°", Ico.IMAGE_ROTATE_LEFT, requireShape { rotateShape(-90f) }),
                RibItem("오른쪽 90°", Ico.IMAGE_ROTATE_RIGHT, requireShape { rotateShape(90f) }),
                RibItem("좌우 뒤집기", Ico.FLIP_HORIZONTAL, requireShape { mirrorShape(true) }),
                RibItem("상하 뒤집기", Ico.FLIP_VERTICAL, requireShape { mirrorShape(false) }))),
            RibGroup("효과", listOf(RibItem("그림자", Ico.SHADOW, requireShape { toggleShadow() }))),
            RibGroup("묶기", listOf(RibItem("묶기", Ico.GROUP, requireShape { groupShapes() }),
                RibItem("풀기", Ico.UNGROUP, requireShape { ungroupShape() }))),
            RibGroup("클립보드", listOf(RibItem("잘라내기", Ico.CUT, requireShape { cut() }),
                                     RibItem("복사", Ico.COPY, requireShape { copy() }))))),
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

    // Recent templates (Templates.recent) and slide shows from the start, in a window or looping
    // (slideShow fromStart/inWindow/loop) have no counterpart in this version; nothing calls these.
    private fun templateMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            // The recent header appears only when there is at least one recent template.
            Templates.recent().takeIf { it.isNotEmpty() }?.let { rec ->
                addHeader("최근 이용한 문서마당")
                rec.forEach { t -> addItem(t.name, tx = t.desc) { spec.s.useTemplate(t) } }
            }
            Templates.categories.forEach { cat ->
                addHeader(cat)
                // A template whose category is not listed in `categories` never appears here.
                Templates.all.filter { it.category == cat }.forEach { t ->
                    addItem(t.name, tx = t.desc) { spec.s.useTemplate(t) }
                }
            }
        }
    }

    private fun SlideView.playFromCurrentRestart() { slideShow(index, fromStart = true) }
    private fun SlideView.playInWindow() { slideShow(index, inWindow = true) }
    private fun SlideView.playLooping() { slideShow(0, loop = true) }
}
