/*
 * Describes the shape tab of a desktop ribbon as data: one tab of command groups, each command
 * holding a label, an icon name, an optional tooltip and lambdas that act on the editor returned
 * by ed(). Click handlers are wrapped through shx, while popup handlers call ed() directly and
 * pass along the button they were opened from. Private helpers build sheet-view actions, commands
 * whose tooltip defaults to their label, and commands tagged as in preparation.
 */
package app.moa.desktop

/**
 * Holds no state, so every call to shapeTabs builds fresh RTab, Group and Cmd objects, and the
 * lambdas look up the current view only when they run.
 */
internal class RibbonSpec {

    /** 도형 탭: 개체 속성·글자 넣기, 선·채우기, 글 배치, 회전·뒤집기·그림자, 묶기, 편집. */
    fun shapeTabs(): List<RTab> {
        // The tab is created with active = true. In the wrap group, each (w, n) entry of
        // EditorView.WRAPS becomes one button, so three entries give three buttons. Its active
        // check compares ed()?.objWrap with w, so only the button for the current wrap shows as
        // pressed. If ed() is null, that comparison is false and no wrap button is pressed. The
        // rotate buttons pass -90.0 and 90.0 degrees.
        return listOf(RTab("도형", groups = listOf(
            // 개체 속성 — 모양·크기·선·채우기·글 배치 / 글자 넣기 — 도형 안에 글자.
            Group("도형", listOf(
                Cmd("개체 속성", "cellformat", "모양·크기·선·채우기·글 배치",
                    onClick = shx { it.openShapeObjectProps() })),
                listOf(
                Cmd("글자 넣기", "charshape", "도형 안 글자(두 번 눌러도 돼요)",
                    onClick = shx { it.toggleShapeTextEdit() }))),
            // 선·채우기 — 누른 단추를 받아 그 자리에서 값을 고른다.
            Group("선·채우기", cmds = listOf(
                Cmd("채우기 색", "highlight",
                    onPopup = { src -> ed()?.pickShapeFillColor(src) }),
                Cmd("선 색", "color",
                    onPopup = { src -> ed()?.pickShapeLineColor(src) }),
                Cmd("선 굵기", "border",
                    onPopup = { src -> ed()?.pickShapeLineWidth(src) })
            )),
            // 글 배치 — EditorView.WRAPS 항목마다 단추 하나.
            Group("글 배치", cmds = EditorView.WRAPS.map { (w, n) ->
                Cmd(n, wrapIcon(w), wrapTip(w),
                    active = { ed()?.objWrap == w },
                    onClick = shx { it.objWrap = w })
            }),
            // 회전 — 90도 회전과 좌우/상하 대칭.
            Group("회전", cmds = listOf(
                Cmd("왼쪽으로 90도", "undo", "도형을 회전하거나 뒤집어요",
                    onClick = shx { it.rotateShape(-90.0) }),
                Cmd("오른쪽으로 90도", "redo", "도형을 회전하거나 뒤집어요",
                    onClick = shx { it.rotateShape(90.0) }),
                Cmd("좌우 대칭", "alignleft", "도형을 회전하거나 뒤집어요",
                    onClick = shx { it.flipShapeH() }),
                Cmd("상하 대칭", "valignbot", "도형을 회전하거나 뒤집어요",
                    onClick = shx { it.flipShapeV() }),
                // 그림자 — 도형 오른쪽 아래에 그림자.
                Cmd("그림자", "cellbg", "도형 오른쪽 아래에 그림자",
                    active = { ed()?.shapeShadow == true },
                    onClick = shx { it.toggleShapeShadow() })
            )),
            // 묶기 — 선택한 개체들을 한 덩어리로.
            Group("묶기", cmds = listOf(
                Cmd("개체 묶기", "merge", "Shift를 누른 채 도형을 여러 개 고른 뒤 묶어요 (Ctrl+G)",
                    onClick = shx { it.tryShapeGroup() }),
                Cmd("묶기 풀기", "split", "묶은 도형을 따로따로 (Ctrl+Shift+G)",
                    onClick = shx { it.ungroupSelected() })
            )),
            // 편집 — 도형 잘라내기/복사/지우기.
            Group("편집", cmds = listOf(
                Cmd("잘라내기", "cut", "도형 잘라내기 (Ctrl+X)",
                    onClick = shx { it.cutShape() }),
                Cmd("복사하기", "copy", "도형 복사 (Ctrl+C)",
                    onClick = shx { it.copyShape() }),
                Cmd("지우기", "deltable", "도형 지우기 (Delete)",
                    onClick = shx { it.deleteShape() })
            ))
        ), active = true))
    }

    // 시트 보기가 열려 있을 때만 f 를 실행하는 동작으로 감싼다.
    private fun sx(f: (SheetView) -> Unit): () -> Unit = {
        val view = sh()
        if (view != null) f(view)
    }

    // 설명을 주지 않으면 이름을 설명으로 쓰는 단순 명령.
    private fun c(label: String, icon: String, tip: String = label, act: () -> Unit): Cmd =
        Cmd(label, icon, tip, onClick = act)

    // 아직 준비 중인 명령: 설명에 "준비 중"을 붙인다.
    private fun spec(label: String, icon: String, id: String): Cmd =
        Cmd(label, icon, label + " · " + tr("준비 중"), wide = false,
            onPopup = { component -> ed()?.requestFocusInWindow() })

}
