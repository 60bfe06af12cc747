/*
 * Builds the spreadsheet ribbon as six tabs, each made of titled groups of commands. Each command
 * carries a label, an icon key, an optional tooltip and a lambda that the ribbon runs later, so
 * building the tabs runs none of the actions. Actions reach the MoaShell given to the constructor,
 * either directly or through the sheet-scoped wrappers. Menu commands receive a source object and
 * pass it on to a popup builder. Toggle commands pair a getter, which reports the pressed state,
 * with an action that flips that same state.
 */
package app.moa.desktop

/**
 * Holds only the shell reference. The private px wrapper looks up the slide view through sl() each
 * time its action runs, not when the ribbon is built, so it does nothing while no slide view
 * exists.
 */
class RibbonSpec(private val s: MoaShell) {

    // ─── 스프레드시트 탭 ──────────────────────────────────────────────────────

    fun sheet(): List<RTab> {
        // The three cell buttons (insert, delete, size) all open the same row-and-column context
        // menu and send the chosen item to runCM; only their labels and tooltips differ. The fill
        // and font colour menus pass the picked colour to the current sheet. Find and Go To call
        // the shell directly instead of going through sx.
        val home = RTab("홈", listOf(
            Group("클립보드", listOf(
                c("붙여넣기", "paste", "붙여넣기 (Ctrl+V)", sx { doPaste() })),
            listOf(c("잘라내기", "cut", "잘라내기 (Ctrl+X)", sx { doCut() }),
                c("복사", "copy", "복사 (Ctrl+C)", sx { doCopy() }),
                c("지우기", "deleterow", "내용 지우기 (Delete)", sx { clearSelection() }))),
            Group("되돌리기", small = listOf(
                c("되돌리기", "undo", "되돌리기 (Ctrl+Z)", sx { doUndo() }),
                c("다시 실행", "redo", "다시 실행 (Ctrl+Y)", sx { doRedo() }))),
            Group("글꼴", small = listOf(
                c("굵게", "bold", "굵게 (Ctrl+B)", sx { toggleBold() }),
                c("기울임꼴", "italic", "기울임꼴 (Ctrl+I)", sx { toggleItalic() }),
                c("밑줄", "underline", "밑줄 (Ctrl+U)", sx { toggleUnderline() }),
                Cmd("채우기 색", "highlight", menu = { src -> CellContextMenu.showFill(src) { sh()?.setBackground(it) } }),
                Cmd("글꼴 색", "color", menu = { src -> CellContextMenu.showFont(src) { sh()?.setFontColor(it) } }),
                spec("테두리", "border", "0840"))),
            Group("맞춤", small = listOf(
                c("왼쪽", "alignleft", act = sx { setAlign(0) }),
                c("가운데", "aligncenter", act = sx { setAlign(1) }),
                c("오른쪽", "alignright", act = sx { setAlign(2) }),
                c("병합", "merge", "셀 합치기 / 합친 셀 나누기", sx { toggleMerge() }),
                spec("줄 바꿈", "pagebreak", "0836"))),
            Group("표시 형식", small = listOf(
                c("쉼표", "numformat", "1,000 단위 쉼표", sx { applyFormat(",0.##") }),
                c("백분율", "percent", act = sx { applyFormat("0.##%") }),
                c("일반", "currency", "표시 형식 없애기", sx { applyFormat("") }))),
            Group("셀", small = listOf(
                Cmd("삽입", "insertrow", "행·열 삽입", menu = { src -> CellContextMenu.show(src, inRow = true, inCol = true) { sh()?.runCM(it) } }),
                Cmd("삭제", "deleterow", "행·열 삭제", menu = { src -> CellContextMenu.show(src, inRow = true, inCol = true) { sh()?.runCM(it) } }),
                Cmd("크기", "cellformat", "행 높이·열 너비", menu = { src -> CellContextMenu.show(src, inRow = true, inCol = true) { sh()?.runCM(it) } }))),
            Group("편집", listOf(
                c("자동 합계", "sum", "고른 칸 아래(또는 위쪽 숫자들)의 합계", sx { autoSum() })),
            listOf(spec("채우기", "autofill", "0405"),
                c("정렬", "sort", "정렬 기준 고르기", sx { sortMenu(src = this) }),
                c("모두 선택", "selectall", act = sx { selectAll() }))),
            Group("찾기", listOf(
                c("찾기", "find", "글자가 든 칸 찾기") { s.sheetFind() }),
            listOf(
                c("이동", "goto", "칸 주소로 이동 (예: B12)") { s.sheetGoto() })),
        ))
        // Filter here runs the same toggleFilterRow action as the filter button on the data tab.
        // The chart button hands its source object to the shell's chart popup rather than acting
        // on the sheet itself.
        val insert = RTab("삽입", listOf(
            Group("시트", listOf(
                c("새 시트", "sheet", act = sx { model.addSheet() })),
            listOf(c("시트 이름 바꾸기", "charshape", act = sx { renameActiveSheet() }))),
            Group("표·차트", listOf(
                Cmd("차트", "chart", "고른 범위로 차트 넣기(첫 열 = 항목, 첫 행 = 계열 이름)", menu = { src -> s.showChartPopup(src) }),
                c("필터", "filter", "머리글 행에 필터 켜기/끄기", sx { toggleFilterRow() }))),
            Group("그림", small = listOf(
                spec("그림", "image", "0283"),
                spec("도형", "shape", "0250"),
                spec("텍스트 상자", "textbox", "0324"))),
            Group("텍스트", small = listOf(
                spec("머리글/바닥글", "header", "0609"),
                spec("기호", "symbol", "0433"),
                spec("메모", "comment", "0461"))),
        ))
        // Auto Sum repeats the home tab's action, so changing autoSum affects both buttons. The
        // function list is a menu command built by the shell from the source object.
        val fn = RTab("수식", listOf(
            Group("함수", listOf(
                c("자동 합계", "sum", act = sx { autoSum() })),
            listOf(Cmd("쓸 수 있는 함수", "fx", menu = { src -> s.functionPickerMenu(src) }))),
            Group("계산", small = listOf(
                spec("계산식", "sum", "0875"),
                spec("쉬운 계산식", "sum", "0868"))),
        ))
        // The ascending and descending buttons differ only in the asc flag passed to sortColumn.
        // Row and column insert share the insertrow icon, and row and column delete share the
        // deleterow icon.
        val data = RTab("데이터", listOf(
            Group("정렬 및 필터", listOf(
                c("정렬", "sort", "정렬 기준 고르기", sx { sortMenu(src = this) }),
                c("필터", "filter", "고른 행을 머리글로 필터 켜기/끄기 — 머리글 칸의 ▼를 눌러 값 고르기", sx { toggleFilterRow() })),
            listOf(
                c("오름차순", "sort", "고른 열 기준 오름차순(첫 행 머리글)", sx { sortColumn(asc = true) }),
                c("내림차순", "sort", "고른 열 기준 내림차순(첫 행 머리글)", sx { sortColumn(asc = false) }),
            )),
            Group("행·열", small = listOf(
                c("행 삽입", "insertrow", act = sx { insertRows() }),
                c("행 삭제", "deleterow", act = sx { deleteRows() }),
                c("열 삽입", "insertrow", act = sx { insertCols() }),
                c("열 삭제", "deleterow", act = sx { deleteCols() }))),
            Group("데이터 도구", small = listOf(
                spec("텍스트 나누기", "columns", "0296"),
                spec("채우기", "autofill", "0405"),
                spec("유효성 검사", "validation", "0875"))),
        ))
        // The grid toggle reads false and its action does nothing when sh() returns null, so the
        // button shows as off while no sheet is open. Full screen and the zoom buttons work on the
        // shell and do not depend on a sheet.
        val view = RTab("보기", listOf(
            Group("확대/축소", listOf(
                c("100%", "zoom100") { s.zoomReset() },
                c("폭 맞춤", "fitwidth", "열을 창 폭에 맞춤", sx { fitColumnsToWidth() })),
            listOf(c("확대", "zoomin") { s.zoomIn() }, c("축소", "zoomout") { s.zoomOut() })),
            // 토글 명령 — getter/setter 로 눌린(켜진) 상태 표시.
            Group("표시", small = listOf(
                Cmd("눈금선", "grid",
                    toggle = { sh()?.grid ?: false },
                    act = { sh()?.let { it.grid = !it.grid } }),
                Cmd("틀 고정", "freeze", menu = { src -> CellContextMenu.showFreeze(src) { sh()?.runCM(it) } }))),
            Group("시트", listOf(
                Cmd("시트 이동", "sheet", "다른 시트로",
                    menu = { src -> s.sheetNavMenu(src) })),
            listOf(
                Cmd("전체 화면", "fullscreen", "전체 화면 (F11)",
                    toggle = { s.fullScreen },
                    act = { s.fullScreen = !s.fullScreen }),
                c("처음 화면", "home") { s.home() },
                c("다음 문서", "next") { s.nextTab() },
            )),
        ))
        // 파일 — 저장/열기/닫기 동작을 한데 묶음.
        val file = RTab("파일", listOf(
            Group("파일", listOf(
                c("저장", "save", "저장 (Ctrl+S)") { s.saveActive(false) },
                c("다른 이름으로", "saveas", "모아 표·엑셀·CSV 로 저장") { s.saveActive(true) },
            ), listOf(
                c("엑셀로 열기", "open", "지금 내용을 엑셀에서 열기(사본)") { s.openInOffice() },
                c("새 표", "new") { s.newSheet() },
                c("불러오기", "open") { s.chooseAndOpen() },
                c("닫기", "close") { s.closeActive() },
            )),
        ))

        // Each call builds new RTab objects, and the caller receives them in the fixed order home,
        // insert, formulas, data, view, file. The Boolean passed to saveActive in the file tab is
        // the only difference between the Save and Save As buttons.
        return listOf(home, insert, fn, data, view, file)
    }

    /** 현재 슬라이드 뷰 — 없으면 null. */
    private fun sl(): SlideView? = s.slides()

    /** 슬라이드 뷰가 있으면 f 를 실행하는 동작. */
    private fun px(f: SlideView.() -> Unit): () -> Unit = {
        val view = sl()
        if (view != null) view.f()
    }

}
