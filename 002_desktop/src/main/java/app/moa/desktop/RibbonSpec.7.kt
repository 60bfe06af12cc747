/*
 * Builds the spreadsheet ribbon as a list of tabs, where each tab holds groups and each group
 * holds one or two lists of commands. Each command pairs a label, an icon key and an optional
 * tooltip with a handler. Building the ribbon runs none of these handlers: the lambdas are only
 * captured, and the state lambdas (protection, grid, full screen) read current values each time
 * they are invoked. Fixed-size nullable arrays are filled by index and compacted with
 * filterNotNull, so the index order is the display order. The slide helpers at the end look up the
 * slide view in the same lazy way.
 */
package app.moa.desktop

/**
 * 리본 탭의 데이터를 한곳에서 조립한다.
 * 각 버튼이 실행할 동작(람다)은 여기서 만들어 두고, 화면 부품(SlideView/SheetView)에
 * 연결한다.
 */
class RibbonSpec(private val shell: MoaShell) {

    /**
     * 시트 전용 리본. 홈·삽입·수식·데이터·검토·페이지 레이아웃·보기·파일 탭으로 나누며,
     * 삽입 탭의 '시트'(새 시트/이름 바꾸기)로 시트를 더하거나 이름을 바꾼다.
     */
    fun sheet(): List<RTab> {
        // Eight slots, filled 0 through 7 below, so tab order follows these indices. Assigning a
        // ninth index would throw ArrayIndexOutOfBoundsException, and a slot left unassigned would
        // silently drop that tab through filterNotNull.
        val tabArr = arrayOfNulls<RTab>(8)
        // Nine group slots for the first tab, indices 0 to 8. The same sizing rule applies: the
        // array length must equal the number of groups assigned.
        val gArr = arrayOfNulls<Group>(9)

        // This one-element list is passed as the group's separate first list, apart from the
        // cut/copy/clear array that follows.
        val sm = listOf(command("붙여넣기", "paste", "붙여넣기 (Ctrl+V)", sheetAction {sheetLambda0(it)}))
        // Each command here goes through sheetAction, which receives a lambda that forwards its
        // argument to a numbered helper. The wiring to the active sheet therefore lives in
        // sheetAction, not in this builder.
        val tmpArr = arrayOfNulls<Cmd>(3)
        tmpArr[0] = command("잘라내기", "cut", "잘라내기 (Ctrl+X)", sheetAction {sheetLambda1(it)})
        tmpArr[1] = command("복사", "copy", "복사 (Ctrl+C)", sheetAction {sheetLambda2(it)})
        tmpArr[2] = command("지우기", "deleterow", "내용 지우기 (Delete)", sheetAction {sheetLambda3(it)})
        gArr[0] = Group(
            "클립보드", sm,
            tmpArr.filterNotNull()
        )

        val tmpArr1 = arrayOfNulls<Cmd>(2)
        tmpArr1[0] = command("되돌리기", "undo", "되돌리기 (Ctrl+Z)", sheetAction {sheetLambda4(it)})
        tmpArr1[1] = command("다시 실행", "redo", "다시 실행 (Ctrl+Y)", sheetAction {sheetLambda5(it)})
        // Groups built with null as the second argument have only the one command list.
        gArr[1] = Group(
            "되돌리기", null,
            tmpArr1.filterNotNull()
        )

        val tmpArr2 = arrayOfNulls<Cmd>(8)
        tmpArr2[0] = command("굵게", "bold", "굵게 (Ctrl+B)", sheetAction {sheetLambda6(it)})
        tmpArr2[1] = command("기울임꼴", "italic", "기울임꼴 (Ctrl+I)", sheetAction {sheetLambda7(it)})
        tmpArr2[2] = command("밑줄", "underline", "밑줄 (Ctrl+U)", sheetAction {sheetLambda8(it)})
        // Unlike the command(...) entries, these Cmd values are built directly. They pass false
        // and two nulls, then a one-argument lambda that also receives this builder, then a
        // trailing null.
        tmpArr2[3] = Cmd("채우기 색", "highlight", null, false, null, null, {sheetLambda9(this, it)}, null)
        tmpArr2[4] = Cmd("글꼴 색", "color", null, false, null, null, {sheetLambda10(this, it)}, null)
        // The font-name and font-size entries share the "charshape" icon key and differ only by
        // label, tooltip and helper.
        tmpArr2[5] = Cmd("글꼴", "charshape", "글꼴 이름", false, null, null, {sheetLambda11(this, it)}, null)
        tmpArr2[6] = Cmd("글자 크기", "charshape", "글자 크기(pt)", false, null, null, {sheetLambda12(this, it)}, null)
        tmpArr2[7] = Cmd("테두리", "border", "칸 테두리", false, null, null, {sheetLambda13(this, it)}, null)
        gArr[2] = Group(
            "글꼴", null,
            tmpArr2.filterNotNull()
        )

        val tmpArr3 = arrayOfNulls<Cmd>(5)
        tmpArr3[0] = command("왼쪽", "alignleft", null, sheetAction {sheetLambda14(it)})
        tmpArr3[1] = command("가운데", "aligncenter", null, sheetAction {sheetLambda15(it)})
        tmpArr3[2] = command("오른쪽", "alignright", null, sheetAction {sheetLambda16(it)})
        // Merge and wrap are single buttons whose tooltips describe toggling. Any on/off decision
        // is made inside their helpers, because no state lambda is passed here.
        tmpArr3[3] = command("병합", "merge", "셀 합치기 / 합친 셀 나누기", sheetAction {sheetLambda17(it)})
        tmpArr3[4] = command("줄 바꿈", "pagebreak", "칸 안에서 자동 줄 바꿈 켜기/끄기", sheetAction {sheetLambda18(it)})
        gArr[3] = Group(
            "맞춤", null,
            tmpArr3.filterNotNull()
        )

        val tmpArr4 = arrayOfNulls<Cmd>(2)
        tmpArr4[0] = Cmd("조건부 서식", "cellbg", "값에 따라 칸 색 바꾸기", false, null, null, {sheetLambda19(this, it)}, null)
        tmpArr4[1] = Cmd("표 서식", "tstyle", "고른 범위를 머리글+줄무늬 표로", false, null, null, {sheetLambda20(this, it)}, null)
        gArr[4] = Group(
            "스타일", null,
            tmpArr4.filterNotNull()
        )

        val tmpArr5 = arrayOfNulls<Cmd>(4)
        tmpArr5[0] = command("셀 서식", "cellformat", "셀 서식 (Ctrl+1) — 표시 형식·맞춤·글꼴·테두리·채우기", sheetAction {sheetLambda21(it)})
        tmpArr5[1] = command("쉼표", "numformat", "1,000 단위 쉼표", sheetAction {sheetLambda22(it)})
        tmpArr5[2] = command("백분율", "percent", null, sheetAction {sheetLambda23(it)})
        // Its icon key is "currency" although the tooltip says it removes number formatting. The
        // icon key and the action are independent.
        tmpArr5[3] = command("일반", "currency", "표시 형식 없애기", sheetAction {sheetLambda24(it)})
        gArr[5] = Group(
            "표시 형식", null,
            tmpArr5.filterNotNull()
        )

        val tmpArr6 = arrayOfNulls<Cmd>(3)
        tmpArr6[0] = Cmd("삽입", "insertrow", "행·열 삽입", false, null, null, {sheetLambda25(this, it)}, null)
        tmpArr6[1] = Cmd("삭제", "deleterow", "행·열 삭제", false, null, null, {sheetLambda26(this, it)}, null)
        tmpArr6[2] = Cmd("크기", "cellformat", "행 높이·열 너비", false, null, null, {sheetLambda27(this, it)}, null)
        gArr[6] = Group(
            "셀", null,
            tmpArr6.filterNotNull()
        )

        // The auto-sum command is repeated on the formula tab with a different helper. Changing
        // one of them does not change the other.
        val sm2 = listOf(command("자동 합계", "sum", "고른 칸 아래(또는 위쪽 숫자들)의 합계", sheetAction {sheetLambda28(it)}))
        val tmpArr7 = arrayOfNulls<Cmd>(3)
        // This fill command is duplicated under the data tab with a shorter tooltip and its own
        // helper.
        tmpArr7[0] = Cmd("채우기", "autofill", "아래·오른쪽으로 채우기 (Ctrl+D / Ctrl+R) — 고른 범위 오른쪽 아래 작은 네모를 끌어도 됩니다", false, null, null, {sheetLambda29(this, it)}, null)
        tmpArr7[1] = command("정렬", "sort", "정렬 기준 고르기", sheetAction {sheetLambda30(it)})
        tmpArr7[2] = command("모두 선택", "selectall", null, sheetAction {sheetLambda31(it)})
        gArr[7] = Group(
            "편집", sm2,
            tmpArr7.filterNotNull()
        )

        // Find and go-to call shell methods directly rather than going through sheetAction. Each
        // of the two lists carries a single command.
        gArr[8] = Group(
            "찾기",
            listOf(
                command("찾기", "find", "글자가 든 칸 찾기") { shell.sheetFind() }
            ),
            listOf(
                command(
                    "\uc774\ub3d9",
                    "goto",
                    "\uce78 \uc8fc\uc18c\ub85c \uc774\ub3d9 (\uc608: B12)"
                ) { shell.sheetGoto() }
            )
        )

        // All nine group slots are assigned, so filterNotNull keeps all nine in index order.
        tabArr[0] = RTab("홈", gArr.filterNotNull())

        val gArr2 = arrayOfNulls<Group>(4)
        // The add-sheet and rename commands sit in separate lists of one group. Both go through
        // sheetAction like the home-tab commands.
        gArr2[0] = Group(
            "시트",
            listOf(command("새 시트", "sheet", null, sheetAction {sheetLambda34(it)})),
            listOf(command("시트 이름 바꾸기", "charshape", null, sheetAction {sheetLambda35(it)}))
        )
        val tmpArr8 = arrayOfNulls<Cmd>(2)
        tmpArr8[0] = Cmd("차트", "chart", "고른 범위로 차트 넣기(첫 열 = 항목, 첫 행 = 계열 이름)", false, null, null, {sheetLambda36(this, it)}, null)
        tmpArr8[1] = command("필터", "filter", "머리글 행에 필터 켜기/끄기", sheetAction {sheetLambda37(it)})
        // This two-argument Group form passes only a name and one command list.
        gArr2[1] = Group(
            "표·차트", tmpArr8.filterNotNull()
        )
        val tmpArr9 = arrayOfNulls<Cmd>(3)
        // These three entries come from spec with a label, an icon key and a string code. What
        // each code means is decided inside spec.
        tmpArr9[0] = spec("그림", "image", "0283")
        tmpArr9[1] = spec("도형", "shape", "0250")
        tmpArr9[2] = spec("텍스트 상자", "textbox", "0324")
        gArr2[2] = Group(
            "그림", null,
            tmpArr9.filterNotNull()
        )
        val tmpArr10 = arrayOfNulls<Cmd>(4)
        tmpArr10[0] = command("머리글/바닥글", "header", "인쇄할 때 쪽 위·아래 글(쪽 설정)", sheetAction {sheetLambda38(it)})
        tmpArr10[1] = Cmd("기호", "symbol", "고른 칸에 기호 넣기", false, null, null, {sheetLambda39(this, it)}, null)
        tmpArr10[2] = command("메모", "comment", "고른 칸에 메모", sheetAction {sheetLambda40(it)})
        tmpArr10[3] = command("하이퍼링크", "link", "하이퍼링크 (Ctrl+K)", sheetAction {sheetLambda41(it)})


        gArr2[3] = Group(
            "텍스트", null,
            tmpArr10.filterNotNull()
        )
        // The insert tab's array has four slots, all filled.
        tabArr[1] = RTab("삽입", gArr2.filterNotNull())

        val gArr3 = arrayOfNulls<Group>(3)
        gArr3[0] = Group(
            "함수", listOf(command("자동 합계", "sum", null, sheetAction {sheetLambda42(it)})),
            listOf(Cmd("쓸 수 있는 함수", "fx", null, false, null, null, {sheetLambda43(this, it)}, null))
        )
        // This group has only a name and a single list holding one command.
        gArr3[1] = Group(
            "정의된 이름", listOf(command("이름 정의", "docinfo", "칸 범위에 이름 붙이기 — 수식에서 =SUM(이름)", sheetAction {sheetLambda44(it)}))
        )
        val tmpArr11 = arrayOfNulls<Cmd>(2)
        // Both calculation entries share the "sum" icon and are created through spec with
        // different codes.
        tmpArr11[0] = spec("계산식", "sum", "0875")
        tmpArr11[1] = spec("쉬운 계산식", "sum", "0868")
        gArr3[2] = Group(
            "계산", null,
            tmpArr11.filterNotNull()
        )
        tabArr[2] = RTab("수식", gArr3.filterNotNull())

        val gArr4 = arrayOfNulls<Group>(5)

        val tmpArr12 = arrayOfNulls<Cmd>(2)
        tmpArr12[0] = command("정렬", "sort", "정렬 기준 고르기", sheetAction {sheetLambda45(it)})
        tmpArr12[1] = command("필터", "filter", "고른 행을 머리글로 필터 켜기/끄기 — 머리글 칸의 ▼를 눌러 값 고르기", sheetAction {sheetLambda46(it)})
        // The sort/filter pair becomes the group's first list, and the ascending/descending pair
        // becomes its second list.
        val sm3 = tmpArr12.filterNotNull()
        val tmpArr13 = arrayOfNulls<Cmd>(2)
        tmpArr13[0] = command("오름차순", "sort", "고른 열 기준 오름차순(첫 행 머리글)", sheetAction {sheetLambda47(it)})
        tmpArr13[1] = command("내림차순", "sort", "고른 열 기준 내림차순(첫 행 머리글)", sheetAction {sheetLambda48(it)})
        gArr4[0] = Group(
            "정렬 및 필터", sm3,
            tmpArr13.filterNotNull()
        )

        val tmpArr14 = arrayOfNulls<Cmd>(4)
        // Insert and delete reuse the "insertrow"/"deleterow" icons for both rows and columns.
        // Only the label and helper tell them apart.
        tmpArr14[0] = command("행 삽입", "insertrow", null, sheetAction {sheetLambda49(it)})
        tmpArr14[1] = command("행 삭제", "deleterow", null, sheetAction {sheetLambda50(it)})
        tmpArr14[2] = command("열 삽입", "insertrow", null, sheetAction {sheetLambda51(it)})
        tmpArr14[3] = command("열 삭제", "deleterow", null, sheetAction {sheetLambda52(it)})
        gArr4[1] = Group(
            "행·열", null,
            tmpArr14.filterNotNull()
        )

        // Pivot goes in the summary group's first list, and subtotal and duplicate removal go in
        // the second.
        val pivot = listOf(command("피벗 테이블", "chart", "고른 표로 요약표(행·열·값)를 새 시트에", sheetAction {sheetLambda53(it)}))
        val tmpArr15 = arrayOfNulls<Cmd>(2)
        tmpArr15[0] = command("부분합", "sum", "그룹마다 합계·평균 행 넣기", sheetAction {sheetLambda54(it)})
        tmpArr15[1] = command("중복된 항목 제거", "deleterow", "같은 값인 행을 지우고 첫 행만 남기기", sheetAction {sheetLambda55(it)})
        gArr4[2] = Group(
            "요약", pivot,
            tmpArr15.filterNotNull()
        )

        val tmpArr16 = arrayOfNulls<Cmd>(3)
        tmpArr16[0] = command("텍스트 나누기", "columns", "고른 열의 글을 쉼표·탭·공백으로 나눠 오른쪽 열에", sheetAction {sheetLambda56(it)})
        tmpArr16[1] = Cmd("채우기", "autofill", "아래·오른쪽으로 채우기", false, null, null, {sheetLambda57(this, it)}, null)
        tmpArr16[2] = command("유효성 검사", "validation", "고른 칸에 넣을 수 있는 값 제한(목록·정수·소수·글자 수)", sheetAction {sheetLambda58(it)})
        gArr4[3] = Group(
            "데이터 도구", null,
            tmpArr16.filterNotNull()
        )

        val tmpArr17 = arrayOfNulls<Cmd>(3)
        tmpArr17[0] = command("그룹", "merge", "고른 행을 그룹으로 묶기", sheetAction {sheetLambda59(it)})
        tmpArr17[1] = command("그룹 해제", "split", "고른 행의 그룹 풀기", sheetAction {sheetLambda60(it)})
        // Collapse/expand uses the "freeze" icon key, which the freeze-panes command in the view
        // tab also uses.
        tmpArr17[2] = Cmd("접기/펼치기", "freeze", "그룹 행 숨기기·보이기", false, null, null, {sheetLambda61(this, it)}, null)
        gArr4[4] = Group(
            "개요", null,
            tmpArr17.filterNotNull()
        )
        tabArr[3] = RTab("데이터", gArr4.filterNotNull())

        val gArr5 = arrayOfNulls<Group>(2)
        gArr5[0] = Group(
            "메모", null, listOf(command("새 메모", "comment", "고른 칸에 메모", sheetAction {sheetLambda62(it)})))
        val tmpArr18 = arrayOfNulls<Cmd>(2)
        // Here the fifth argument reads protection from sheet2() and falls back to false when
        // there is no sheet. The trailing lambda toggles it and does nothing if sheet2() is null.
        // Both lambdas run at use time, so they follow whichever sheet is active then.
        tmpArr18[0] = Cmd("시트 보호", "key", "이 시트의 값·모양 고치기를 막거나 풀기", false, { sheet2()?.isProtected ?: false }, null, null) { sheet2()?.toggleProtect() }
        // Workbook protection follows the same pattern but reads and toggles a separate flag on
        // the same object.
        tmpArr18[1] = Cmd("통합 문서 보호", "key", "시트 더하기·이름 바꾸기 막거나 풀기", false, { sheet2()?.isBookProtected ?: false }, null, null) { sheet2()?.toggleBookProtect() }
        gArr5[1] = Group(
            "보호", tmpArr18.filterNotNull()
        )
        tabArr[4] = RTab("검토", gArr5.filterNotNull())

        val gArr6 = arrayOfNulls<Group>(2)
        // Page setup is the print group's first list, and the print area and orientation entries
        // form its second.
        val sm4 = listOf(command("쪽 설정", "pagesetup", "용지 방향·폭 맞춤·여백·반복할 행·인쇄 영역", sheetAction {sheetLambda67(it)}))
        val tmpArr19 = arrayOfNulls<Cmd>(2)
        tmpArr19[0] = Cmd("인쇄 영역", "cellsel", "고른 범위만 인쇄", false, null, null, {sheetLambda68(this, it)}, null)
        tmpArr19[1] = Cmd("용지 방향", "orientation", null, false, null, null, {sheetLambda69(this, it)}, null)
        gArr6[0] = Group(
            "페이지 설정", sm4,
            tmpArr19.filterNotNull()
        )
        val tmpArr20 = arrayOfNulls<Cmd>(2)
        tmpArr20[0] = command("인쇄", "print", "인쇄 (Ctrl+P)", sheetAction {sheetLambda70(it)})
        tmpArr20[1] = command("미리 보기", "fitpage", "인쇄 미리 보기: 용지·방향·여백·맞춤·인쇄 영역", sheetAction {sheetLambda71(it)})
        gArr6[1] = Group(
            "인쇄", tmpArr20.filterNotNull()
        )
        tabArr[5] = RTab("페이지 레이아웃", gArr6.filterNotNull())

        val gArr7 = arrayOfNulls<Group>(3)
        val tmpArr21 = arrayOfNulls<Cmd>(2)
        // The zoom commands call shell directly, so they work whether or not a sheet view is
        // present.
        tmpArr21[0] = command("100%", "zoom100", null) { shell.zoomReset() }
        tmpArr21[1] = command("폭 맞춤", "fitwidth", "열을 창 폭에 맞춤", sheetAction {sheetLambda73(it)})
        gArr7[0] = Group(
            "확대/축소", tmpArr21.filterNotNull(),
            listOf(command("확대", "zoomin", null) { shell.zoomIn() }, command("축소", "zoomout", null) { shell.zoomOut() })
        )
        val tmpArr22 = arrayOfNulls<Cmd>(2)
        // The grid state is read from the current sheet each time it is queried and shows false
        // without one. A click flips the flag in place on that same object.
        tmpArr22[0] = Cmd("눈금선", "grid", null, false, { sheet2()?.grid ?: false }, null, null) { sheet2()?.let { it.grid = !it.grid } }
        tmpArr22[1] = Cmd("틀 고정", "freeze", null, false, null, null, {sheetLambda78(this, it)}, null)
        gArr7[1] = Group(
            "표시", null,
            tmpArr22.filterNotNull()
        )
        val sm5 = listOf(Cmd("시트 이동", "sheet", "다른 시트로", false, null, null, {sheetLambda79(this, it)}, null))
        val tmpArr23 = arrayOfNulls<Cmd>(3)
        // Full screen reads shell.fullScreen for its state and negates it on click. For example,
        // if the flag is false, one click sets it to true and a second click restores false.
        tmpArr23[0] = Cmd("전체 화면", "fullscreen", "전체 화면 (F11)", false, { shell.fullScreen }, null, null) { shell.fullScreen = !shell.fullScreen }
        tmpArr23[1] = command("처음 화면", "home", null) { shell.home() }
        tmpArr23[2] = command("다음 문서", "next", null) { shell.nextTab() }
        gArr7[2] = Group(
            "시트", sm5,
            tmpArr23.filterNotNull()
        )
        tabArr[6] = RTab("보기", gArr7.filterNotNull())

        val tmpArr24 = arrayOfNulls<Cmd>(3)
        // Save and save-as call the same shell method and differ only in the boolean: false here,
        // true on the next line.
        tmpArr24[0] = command("저장", "save", "저장 (Ctrl+S)") { shell.saveActive(false) }
        tmpArr24[1] = command("다른 이름으로", "saveas", "모아 표·엑셀·CSV 로 저장") { shell.saveActive(true) }
        // This print entry has its own helper, separate from the page-layout print command above.
        tmpArr24[2] = command("인쇄", "print", "인쇄 (Ctrl+P) — 쓰인 범위를 폭에 맞춰", sheetAction {sheetLambda86(it)})
        val sm6 = tmpArr24.filterNotNull()
        val tmpArr25 = arrayOfNulls<Cmd>(5)
        tmpArr25[0] = command("인쇄 미리 보기", "fitpage", "용지·방향·여백·맞춤·인쇄 영역을 고르며 미리 보기", sheetAction {sheetLambda87(it)})
        tmpArr25[1] = command("엑셀로 열기", "open", "지금 내용을 엑셀에서 열기(사본)") { shell.openInOffice() }
        tmpArr25[2] = command("새 표", "new", null) { shell.newSheet() }
        tmpArr25[3] = command("불러오기", "open", null) { shell.chooseAndOpen() }
        tmpArr25[4] = command("닫기", "close", null) { shell.closeActive() }
        // The file tab is a single group whose first list holds save, save-as and print, and whose
        // second list holds the rest.
        tabArr[7] = RTab(
            "파일",
            listOf(Group("파일", sm6, tmpArr25.filterNotNull()))
        )
        // Every one of the eight slots is assigned, so all tabs are returned in index order.
        return tabArr.filterNotNull()
    }

    /**
     * Asks the shell for the slide view on every call instead of caching it, so later changes to
     * the open view are picked up.
     */
    private fun sl(): SlideView? = shell.slides()

    /** 슬라이드 화면에 동작을 걸 때 쓰는 도우미 — 화면이 없으면 아무것도 하지 않는다. */
    private fun px(f: (SlideView) -> Unit): () -> Unit =
        { sl()?.let { f(it) } }

    /** 슬라이드에서 도형·개체·표가 선택돼 있는지. */
    private fun shp(): Boolean = sl()?.selectedShape != null
    /**
     * Like shp, these re-query the view on each call and report false whenever no slide view is
     * available.
     */
    private fun obj(): Boolean = sl()?.selected != null
    private fun tbl(): Boolean = sl()?.selectedTable != null
}
