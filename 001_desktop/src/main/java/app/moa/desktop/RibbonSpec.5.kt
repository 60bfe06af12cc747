/*
 * Builds the ribbon for the slide editor and for the viewer as lists of RTab, Group and Cmd
 * values, and opens the file menu. Each call to slides() or viewer() builds a new list. Parts that
 * depend on state, such as the theme check and the full-screen flag, are lambdas, so they are
 * evaluated each time they are invoked rather than when the list is made. Commands either call
 * MoaShell directly or go through px. Commands with onSelect build their popup at click time,
 * anchored on the component that was pressed.
 */
package app.moa.desktop

import javax.swing.JComponent

/**
 * 리본 탭·그룹·명령 구성.
 * 각 명령은 **실제 동작(실행) 함수**에 묶인다.
 */
class RibbonSpec(private val shell: MoaShell) {

    // ── 동작: 기능 id → 실제 동작 ───────
    // run(src): 버튼이 눌린 컴포넌트(src)를 같이 넘긴다.
    private class Act(val partial: Boolean, val needsSrc: Boolean = false, val run: (JComponent) -> Unit)
    /**
     * The map is keyed by feature id. Because it is a HashMap, iteration order is not defined, and
     * putting a second Act under an id that is already present replaces the first. Each Act
     * carries its run function, which receives the pressed component, along with the partial and
     * needsSrc flags.
     */
    private val acts: HashMap<String, Act> = hashMapOf()

    /** 슬라이드(발표) 문서의 리본 탭. */
    fun slides(): List<RTab> = listOf(
        RTab(
            "홈", listOf(
                Group(
                    "쪽", listOf(
                        c("새 쪽", "new", "새 쪽 (Ctrl+M)", px { newSlide() }),
                    ),
                    listOf(
                        Cmd("레이아웃", "columns", onSelect = { src ->
                            popup(src) {
                                addEnabled("빈 쪽", null) { px { newSlide() }() }
                                addEnabled("제목 개체", null) { px { newSlide() }() }
                                addEnabled("제목 + 개체 2개", null) { px { newSlide() }() }
                            }
                        }),
                        c("복제", "copy", act = px { duplicate() }),
                        c("지우기", "deleterow", act = px { deleteSlide() }),
                    ),
                ),
                Group(
                    "순서", small = listOf(
                        c("앞으로", "goto", "앞으로 옮기기", px { move(-1) }),
                        c("뒤로", "next", "뒤로 옮기기", px { move(+1) }),
                    ),
                ),
                Group(
                    "되돌리기", small = listOf(
                        c("되돌리기", "undo", "되돌리기 (Ctrl+Z)", px { undo() }),
                        c("다시 실행", "redo", "다시 실행 (Ctrl+Y)", px { redo() }),
                    ),
                ),
            ),
        ),
        RTab(
            "삽입", listOf(
                Group(
                    "개체", listOf(
                        c("그림", "image", "그림 넣기(PNG·JPG) — 끌어서 옮기고 오른쪽 아래 손잡이로 크기 조절, Delete로 지우기", { shell.insertImage() }),
                        Cmd(
                            "도형", "shape", "도형 넣기 — 두 번 누르면 글자 입력",
                            onSelect = { src ->
                                popup(src) {
                                    // Each pair is a shape code and its tooltip. The menu label
                                    // comes from MoaShell.shapeLabel(code), and choosing the item
                                    // passes the same code to addShape. For example, the pair "RC"
                                    // to "사각형" gives the label shapeLabel("RC"), the tip 사각형 and
                                    // the call addShape("RC"). Adding a shape here means adding
                                    // one pair; the label text must then be supplied by
                                    // shapeLabel.
                                    listOf(
                                        "TX" to "상자 안에 글자 넣기", "RC" to "사각형", "EL" to "타원",
                                        "LN" to "직선", "AR" to "화살표", "TR" to "삼각형", "TM" to "텍스트 개체",
                                    ).forEach { (t, tip) -> addEnabled(MoaShell.shapeLabel(t), tip) { px { addShape(t) }() } }
                                }
                            },
                        ),
                        Cmd(
                            "표", "table", "표 넣기 — 두 번 누르면 표 편집",
                            onSelect = { src ->
                                popup(src) {
                                    // The three presets are destructured as rows r and columns c.
                                    // Both the label and the tip are formatted from those two
                                    // numbers before they are handed to addTable. For example, 2
                                    // to 2 yields the label "표 2×2", the tip "표 삽입(2행×2열)" and the
                                    // call addTable(2, 2). Inside this lambda the name c refers to
                                    // the column count, not to the builder of the same name.
                                    listOf(1 to 2, 2 to 2, 3 to 3).forEach { (r, c) ->
                                        addEnabled("표 $r×$c", "표 삽입(${r}행×${c}열)") { px { addTable(r, c) }() }
                                    }
                                }
                            },
                        ),
                        spec("차트", "chart", "0300"),
                    ),
                ),
                Group(
                    "고른 개체", small = listOf(
                        Cmd("채우기 색", "highlight", onSelect = { src ->
                            popup(src) { MoaShell.COLORS.forEach { (hex, name) -> addEnabled(name, null) { px { setColor(false, false, hex) }() } }; addSeparator(); addEnabled("채우기 없음", null) { px { setColor(false, false, null) }() } }
                        }),
                        Cmd("선 색", "border", onSelect = { src ->
                            popup(src) { MoaShell.COLORS.forEach { (hex, name) -> addEnabled(name, null) { px { setColor(true, false, hex) }() } }; addSeparator(); addEnabled("선 없음", null) { px { setColor(true, false, null) }() } }
                        }),
                        Cmd("글자 색", "color", onSelect = { src ->
                            popup(src) { MoaShell.COLORS.forEach { (hex, name) -> addEnabled(name, null) { px { setColor(false, true, hex) }() } } }
                        }),
                        c("맨 앞으로", "goto", act = px { z(true) }),
                        c("맨 뒤로", "next", act = px { z(false) }),
                        c("개체 지우기", "deleterow", "고른 그림·도형·표 지우기 (Delete)", px { deleteObject() }),
                    ),
                ),
                Group(
                    "텍스트", small = listOf(
                        spec("텍스트 상자", "textbox", "0324"),
                        spec("기호", "symbol", "0433"),
                        spec("머리글/바닥글", "header", "0609"),
                    ),
                ),
                Group(
                    "미디어", small = listOf(
                        spec("동영상", "image", "0336"),
                        spec("소리", "image", "0337"),
                    ),
                ),
            ),
        ),
        RTab(
            "디자인", listOf(
                Group(
                    "테마",
                    Deck.Theme.entries.map { t -> Cmd(t.label, "highlight", "테마: " + t.label, active = { sl()?.deck?.theme == t }, act = px { setTheme(t) }) },
                ),
                Group(
                    "배경", small = listOf(
                        Cmd("배경 색", "highlight", onSelect = { src ->
                            popup(src) {
                                // Each COLORS pair supplies the hex value passed to setBgColor and
                                // the name shown as the item label. The list order therefore sets
                                // the menu order.
                                MoaShell.COLORS.forEach { (hex, name) -> addEnabled(name, null) { px { setBgColor(hex) }() } }
                                addSeparator()
                                // Passing null is the choice labelled as the theme's default
                                // colour. It comes after the separator, so it stays apart from the
                                // named colours.
                                addEnabled("기본(테마 색)", null) { px { setBgColor(null) }() }
                            }
                        }),
                    ),
                ),
            ),
        ),
        RTab(
            "슬라이드 쇼", listOf(
                Group(
                    "발표", listOf(
                        c("처음부터", "fullscreen", "처음부터 (F5)", px { present(0) }),
                        c("현재 쪽부터", "fullscreen", "현재 쪽부터 (Shift+F5)", px { present(idx) }),
                    ),
                ),
                Group(
                    "설정", small = listOf(
                        spec("화면 전환", "redo", "0769"),
                        spec("발표 설정", "settings", "0768"),
                    ),
                ),
            ),
        ),
        RTab(
            "보기", listOf(
                Group(
                    "확대/축소", listOf(
                        c("맞춤", "fitpage", act = px { fitToView() }),
                    ),
                    listOf(
                        c("확대", "zoomin") { shell.zoomIn() },
                        c("축소", "zoomout") { shell.zoomOut() },
                        c("100%", "zoom100") { shell.zoomReset() },
                    ),
                ),
                Group(
                    "창", small = listOf(
                        Cmd("전체 화면", "fullscreen", active = { shell.fullScreen }, act = { shell.fullScreen = !shell.fullScreen }),
                        c("처음 화면", "home") { shell.home() },
                        c("다음 문서", "next") { shell.nextTab() },
                    ),
                ),
            ),
        ),
        RTab(
            "파일", listOf(
                Group(
                    "파일", listOf(
                        c("저장", "save", "저장 (Ctrl+S)") { shell.saveActive(false) },
                        c("다른 이름으로", "saveas", "모아 발표·파워포인트로 저장") { shell.saveActive(true) },
                    ),
                    listOf(
                        c("파워포인트로 열기", "open", "지금 내용을 파워포인트에서 열기(사본)") { shell.openInOffice() },
                        c("새 발표", "new") { shell.newSlides() },
                        c("불러오기", "open") { shell.chooseAndOpen() },
                        c("닫기", "close") { shell.closeActive() },
                    ),
                ),
            ),
        ),
    )

    // ── 정적 탭 ──
    // 뷰어: 화면 조작만.
    fun viewer(): List<RTab> = listOf(
        RTab(
            "보기", listOf(
                Group(
                    "확대·축소", listOf(
                        Cmd("100%", "zoom100", act = { shell.zoomReset() }),
                        Cmd("폭 맞춤", "fitwidth", act = { shell.fitWidth() }),
                    ),
                    listOf(
                        Cmd("확대", "zoomin", act = { shell.zoomIn() }),
                        Cmd("축소", "zoomout", act = { shell.zoomOut() }),
                    ),
                ),
                Group(
                    "화면", listOf(Cmd("전체 화면", "fullscreen", active = { shell.fullScreen }, act = { shell.fullScreen = !shell.fullScreen })),
                    listOf(
                        Cmd("처음 화면", "home", act = { shell.home() }),
                        Cmd("다음 문서", "next", act = { shell.nextTab() }),
                    ),
                ),
            ),
        ),
    )

    /** 파일 메뉴를 src 에 띄운다. */
    fun fileMenu(src: JComponent) {
        // The menu is anchored on src, and every item calls the shell directly. Here the second
        // argument to addEnabled carries key-stroke text, while the ribbon popups pass a tip or
        // null.
        popup(src) {
            // The false argument marks a plain save. The item below passes true for the save-as
            // path, matching the ribbon's 저장 and 다른 이름으로 buttons.
            addEnabled("저장", "Ctrl+S") { shell.saveActive(false) }
            addEnabled("다른 이름으로 저장…", "Ctrl+Shift+S") { shell.saveActive(true) }
            // The separators split the menu into three groups: saving, opening in PowerPoint, and
            // document lifecycle.
            addSeparator()
            addEnabled("파워포인트로 열기", null) { shell.openInOffice() }
            addSeparator()
            // This item calls newDoc, whereas the ribbon's 새 발표 button calls newSlides. Changing
            // one of them does not affect the other.
            addEnabled("새 문서", null) { shell.newDoc() }
            addEnabled("닫기", "Ctrl+W") { shell.closeActive() }
        }
    }
}
