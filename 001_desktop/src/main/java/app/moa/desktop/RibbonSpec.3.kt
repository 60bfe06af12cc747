/*
 * Builds the two contextual table tabs of the ribbon: a design tab (style, header row, borders,
 * cell background, text formatting) and a layout tab (insert, delete, merge, split, equal size,
 * alignment and a table edit window). Each command is a Cmd that either runs an act lambda or
 * opens a popup built from the pressed source. Popups are shown with x 0 and y equal to the
 * source's height. Because ed() and sh() are called inside these lambdas and not when the tabs are
 * built, each press or isOn check reads whatever editor or sheet is current at that moment.
 */
package app.moa.desktop

/**
 * 리본 명령 정의.
 * 편집기·시트 참조는 ed()/sh()로 누를 때마다 새로 잡는다.
 */

class RibbonSpec(private val s: MoaShell) {

    /**
     * Builds a new list on every call, and both tabs carry contextual = true. isOn predicates
     * compare with == true, so a missing editor (ed() returning null) reads as off instead of
     * throwing. In the table-edit command, nearTable() is tried first and tableBlock() only when
     * that gives null; if neither finds an index, or there is no editor, the user is asked to
     * press inside a table or select cells.
     */
    fun tableTabs(): List<RTab> = listOf(
        RTab(
            "표 디자인",
            listOf(
                Group(
                    "표 스타일",
                    listOf(
                        Cmd(
                            "표 스타일",
                            "tstyle",
                            "표 모양(제목 줄·줄무늬·선 색)을 한 번에",
                            popup = { src ->
                                tablePopup(src).show(0, src.height)
                                Unit
                            }
                        )
                    ),
                    listOf(
                        Cmd(
                            "제목 줄", "tablehead", "첫 줄을 제목 줄로(켜기/끄기)",
                            isOn = { ed()?.tableHeaderOn == true },
                            act = tx { toggleTableHeader(); tableHeaderOn }
                        )
                    )
                ),
                Group(
                    "테두리",
                    listOf(
                        Cmd("테두리", "border", "고른 칸(없으면 표 전체)에 테두리", popup = { src ->
                            borderPopup(src).show(0, src.height)
                            Unit
                        })
                    ),
                    listOf(
                        Cmd("선 굵기", "pen", "테두리 선 굵기", popup = { src -> linePopup(src).show(0, src.height); Unit }),
                        Cmd("선 색", "pencolor", "테두리 선 색", popup = { src -> borderColorPopup(src).show(0, src.height); Unit }),
                        tc("테두리 없음", "noborder", "고른 칸 테두리 지우기(화면에는 점선으로 보여요)") {
                            // Applies one CellBorder of "1pt" width and colour "0x000000" with all
                            // four flags false to the selected span. When selSpan() returns null,
                            // the span (1 to 1) is used instead, so the call still goes ahead
                            // without a selection.
                            applyBorders(ultimateCell.CellBorder("1pt", "0x000000", false, false, false, false), selSpan() ?: (1 to 1))
                            // hasSel is the block's last expression, so it is the value handed
                            // back to tc, just as tableHeaderOn is for the header-row toggle.
                            hasSel
                        }
                    )
                ),
                Group(
                    "칸 배경",
                    listOf(
                        Cmd("칸 배경", "cellbg", "고른 칸 바탕색", popup = { src -> cellColorPopup(src).show(0, src.height); Unit })
                    )
                ),
                Group(
                    "글자",
                    small = listOf(
                        Cmd(
                            "진하게", "bold", "칸 글자 진하게 (Ctrl+B)",
                            isOn = { ed()?.charFmtNow()?.bold == true },
                            act = { ed()?.toggleBold() }
                        ),
                        Cmd("글자 색", "color", "칸 글자 색", popup = { src -> textColorPopup(src).show(0, src.height); Unit }),
                        Cmd("형광펜", "highlight", "칸 글자 형광펜", popup = { src -> hlPopup(src).show(0, src.height); Unit })
                    )
                )
            ),
            contextual = true
        ),
        RTab(
            "표 레이아웃",
            listOf(
                Group("줄·칸 넣기", small = listOf(
                    tc("위에 줄 넣기", "insertrow") { insertRow(true) },
                    tc("아래에 줄 넣기", "insertrow") { insertRow(false) },
                    tc("왼쪽에 칸 넣기", "insertcol") { insertColumn(true) },
                    tc("오른쪽에 칸 넣기", "insertcol") { insertColumn(false) }
                )),
                Group("지우기", small = listOf(
                    tc("줄 지우기", "deleterow") { deleteRow() },
                    tc("칸 지우기", "deletecol") { deleteColumn() },
                    tc("표 지우기", "deltable") { deleteTable() }
                )),
                Group("합치기·나누기", listOf(
                    tc("칸 합치기", "merge", "고른 칸 합치기 (M) — 칸을 끌어서 여러 칸을 고르세요") { mergeCells() },
                    tc("칸 나누기", "split", "칸 나누기 (S) — 합친 칸은 풀고, 아니면 줄·칸 수를 정해 나눠요") { splitCellDialog() }
                )),
                Group("크기", small = listOf(
                    tc("칸 너비를 같게", "samew", "칸 너비를 같게 (W)") { equalize(true) },
                    tc("칸 높이를 같게", "sameh", "칸 높이를 같게 (H)") { equalize(false) }
                )),
                Group("칸 안 정렬", small = listOf(
                    tc("위쪽", "valigntop", "칸 안 위쪽 맞춤") { applyValign(hwpx.VA_TOP) },
                    tc("세로 가운데", "valignmid", "칸 안 세로 가운데 맞춤") { applyValign(hwpx.VA_MID) },
                    tc("아래쪽", "valignbot", "칸 안 아래쪽 맞춤") { applyValign(hwpx.VA_BOT) },
                    tc("왼쪽", "alignleft", "칸 글자 왼쪽 정렬") { applyAlignment(hwpx.ALIGN_LEFT) },
                    tc("가운데", "aligncenter", "칸 글자 가운데 정렬") { applyAlignment(hwpx.ALIGN_CENTER) },
                    tc("오른쪽", "alignright", "칸 글자 오른쪽 정렬") { applyAlignment(hwpx.ALIGN_RIGHT) }
                )),
                Group("표", listOf(
                    Cmd(
                        "표 고치기",
                        "cellformat",
                        "표 편집 창(칸 글자를 한눈에)",
                        act = {
                            val ve = ed()
                            // 커서 가까운 표가 없으면 고른 칸이 든 표를 쓴다.
                            val idx = ve?.nearTable() ?: ve?.tableBlock()
                            if (ve != null && idx != null) ve.editTable(idx)
                            else s.say("표 안을 누르거나 칸을 고르세요")
                        }
                    )
                ))
            ),
            contextual = true
        )
    )

    // 시트가 열려 있을 때만 f를 부른다.
    private fun sx(f: (SheetView) -> Unit): () -> Unit = {
        sh()?.let(f)
        Unit
    }

    /**
     * Shorthand for an act-only Cmd; when no tip is given, the label is reused as the tooltip.
     */
    private fun c(label: String, icon: String, tip: String = label, act: () -> Unit) = Cmd(label, icon, tip, act = act)

    /**
     * Makes a popup-style Cmd whose tooltip is the label followed by a settings-window note.
     * Pressing it passes the id and the pressed source to s.openSpec, and the trailing Unit makes
     * the lambda's result Unit whatever openSpec returns.
     */
    private fun spec(label: String, icon: String, id: String) =
        Cmd(label, icon, "$label · 설정 창(화면 먼저 제공)", popup = { src -> s.openSpec(id, src); Unit })
}
