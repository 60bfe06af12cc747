/*
 * Builds the ribbon tab specs for table and picture editing, each a tab of command groups whose
 * entries pair a label, icon key and tooltip with callbacks. Every callback calls ed() when it
 * runs rather than when the tabs are built, so the lists can be built once and still act on
 * whichever editor is current. When nothing usable is under the caret, a command shows a hint
 * through the shell instead of editing. Table commands pick the table near the caret, else the
 * table block; picture commands go through requireImage.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Wrap

/**
 * The shell is the only state held here; it shows hints and runs the pickers and choosers whose
 * results feed the editor.
 */
class RibbonSpec(private val shell: MoaShell) {

    /** 표 도구 리본: 표 디자인 + 표 레이아웃. */
    fun tableTabs(): List<RTab> {
        // Popup commands capture the table t when the popup opens, but call ed() again when the
        // picker reports a choice. If the picker gives nothing, no edit is made. The width and
        // color choosers return null on no choice, and then nothing is applied. Each call passes
        // only one named argument to tableBorderStyle. The pressed checks fall back to false when
        // there is no editor, so buttons show as not pressed.
        val design = RTab("표 디자인", listOf(
            Group("표 스타일", listOf(
                Cmd("표 스타일", "tstyle", "표 모양(제목 줄·줄무늬·선 색)을 한 번에", onPopup = { _ -> ed()?.run { nearTable() ?: tableBlock() }?.let { shell.pickTableTone(it, null) } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            ), listOf(
                Cmd("제목 줄", "tablehead", "첫 줄을 제목 줄로(켜기/끄기)", pressed = { ed()?.let { it.tableHeaderOn } ?: false }, onClick = tx { tableHeader() }),
            )),
            Group("테두리", listOf(
                Cmd("테두리", "border", "고른 칸(없으면 표 전체)에 테두리", onPopup = { _ -> ed()?.run { nearTable() ?: tableBlock() }?.let { t -> shell.pickCellBorder { width, color, side -> ed()?.cellBorder(t, width, color, side) } } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            ), listOf(
                Cmd("선 굵기", "pen", "테두리 선 굵기", onPopup = { _ -> shell.chooseBorderWidth()?.let { w -> ed()?.tableBorderStyle(width = w) } }),
                Cmd("선 색", "pencolor", "테두리 선 색", onPopup = { _ -> shell.pickColor()?.let { c -> ed()?.tableBorderStyle(color = c) } }),
                tc("테두리 없음", "noborder", "고른 칸 테두리 지우기(화면에는 점선으로 보여요)") { cellBorder(null) },
            )),
            Group("칸 배경", listOf(
                Cmd("칸 배경", "cellbg", "고른 칸 바탕색", onPopup = { _ -> ed()?.run { nearTable() ?: tableBlock() }?.let { t -> shell.pickCellBg { mode, color -> ed()?.cellBg(t, null, null, mode, color, null) } } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            )),
            Group("글자", small = listOf(
                Cmd("진하게", "bold", "칸 글자 진하게 (Ctrl+B)", pressed = { ed()?.charFmtNow()?.bold ?: false }, onClick = { ed()?.toggleBold() }),
                Cmd("글자 색", "color", "칸 글자 색", onPopup = { _ -> ed()?.run { nearTable() ?: tableBlock() }?.let { t -> shell.pickCellTextColor { c -> ed()?.cellTextColor(t, null, null, c) } } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
                Cmd("형광펜", "highlight", "칸 글자 형광펜", onPopup = { _ -> ed()?.run { nearTable() ?: tableBlock() }?.let { t -> shell.pickCellHighlight { c -> ed()?.cellHighlight(t, null, null, c) } } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            )),
        ), true)

        // Both insert-row entries share one icon, and both insert-column entries share another;
        // only the label and flag differ. Each alignment entry sets only one axis by name, either
        // vAlign or hAlign. The edit-table entry is a click rather than a popup, but it resolves
        // the table the same way and shows the same hint when nothing is found.
        val layout = RTab("표 레이아웃", listOf(
            Group("줄·칸 넣기", small = listOf(
                tc("위에 줄 넣기", "insertrow") { insertRow(above = true) },
                tc("아래에 줄 넣기", "insertrow") { insertRow(above = false) },
                tc("왼쪽에 칸 넣기", "insertcol") { insertCol(left = true) },
                tc("오른쪽에 칸 넣기", "insertcol") { insertCol(left = false) },
            )),
            Group("지우기", small = listOf(
                tc("줄 지우기", "deleterow") { deleteRow() },
                tc("칸 지우기", "deletecol") { deleteCol() },
                tc("표 지우기", "deltable") { deleteTable() },
            )),
            Group("합치기·나누기", listOf(
                tc("칸 합치기", "merge", "고른 칸 합치기 (M) — 칸을 끌어서 여러 칸을 고르세요") { mergeCells() },
                tc("칸 나누기", "split", "칸 나누기 (S) — 합친 칸은 풀고, 아니면 줄·칸 수를 정해 나눠요") { splitCell() },
            )),
            Group("크기", small = listOf(
                tc("칸 너비를 같게", "samew", "칸 너비를 같게 (W)") { equalizeColumns() },
                tc("칸 높이를 같게", "sameh", "칸 높이를 같게 (H)") { equalizeRows() },
            )),
            Group("칸 안 정렬", small = listOf(
                tc("위쪽", "valigntop", "칸 안 위쪽 맞춤") { cellAlign(vAlign = VAlign.TOP) },
                tc("세로 가운데", "valignmid", "칸 안 세로 가운데 맞춤") { cellAlign(vAlign = VAlign.MIDDLE) },
                tc("아래쪽", "valignbot", "칸 안 아래쪽 맞춤") { cellAlign(vAlign = VAlign.BOTTOM) },
                tc("왼쪽", "alignleft", "칸 글자 왼쪽 정렬") { cellAlign(hAlign = Align.LEFT) },
                tc("가운데", "aligncenter", "칸 글자 가운데 정렬") { cellAlign(hAlign = Align.CENTER) },
                tc("오른쪽", "alignright", "칸 글자 오른쪽 정렬") { cellAlign(hAlign = Align.RIGHT) },
            )),
            Group("표", listOf(
                Cmd("표 고치기", "cellformat", "표 편집 창(칸 글자를 한눈에)", onClick = {
                    val e = ed(); val b = e?.nearTable() ?: e?.tableBlock()
                    if (e != null && b != null) e.editTable(b) else shell.say("표 안을 누르거나 칸을 고르세요")
                }),
            )),
        ), true)

        // The list order sets the tab order: design first, then layout.
        return listOf(design, layout)
    }

    /** 그림을 고른 때만 f를 실행하고, 아니면 안내를 띄운다. */
    private fun requireImage(f: EditorView.() -> Unit): () -> Unit = {
        val e = ed()
        if (e != null && e.inImage) f(e) else shell.say("그림을 누르세요")
    }

    /** 그림 — 선택 전용 명령은 전부 requireImage로 감싼다. */
    fun imageTabs(): List<RTab> {
        // requireImage checks inImage at click time, so these commands stay visible when no
        // picture is selected and show a hint instead of acting.
        val sizeGroup = Group("크기", listOf(
            Cmd("개체 속성", "cellformat", "너비·높이(mm)·비율 고정·배치", onClick = requireImage { editImageProps() }),
        ), listOf(
            Cmd("원래 크기", "image", "그림 파일의 원래 크기로", onClick = requireImage { resetImageSize() }),
        ))
        // There is one command per entry of EditorView.WRAPS, in that order, each destructured as
        // a wrap and its label. It shows as pressed while the editor's objWrap equals that wrap.
        // With no editor, null never equals w, so it shows as not pressed.
        val wraps = EditorView.WRAPS.map { (w, name) ->
            Cmd(name, wrapIcon(w), wrapTip(w),
                pressed = { ed()?.objWrap == w },
                onClick = requireImage { setImageWrap(w) })
        }
        val wrapGroup = Group("글 배치", small = wraps)
        // Left is -90 and right is 90. The undo and redo icon keys are reused as arrows.
        val rotateGroup = Group("회전", small = listOf(
            Cmd("왼쪽으로 90도", "undo", "그림을 회전해요", onClick = requireImage { rotateImage(-90) }),
            Cmd("오른쪽으로 90도", "redo", "그림을 회전해요", onClick = requireImage { rotateImage(90) }),
        ))
        // The pressed state compares imageAlign per button, so at most one shows as pressed.
        val alignGroup = Group("배치", small = listOf(
            Cmd("왼쪽", "alignleft", "그림을 왼쪽에", pressed = { ed()?.imageAlign == Align.LEFT }, onClick = requireImage { setImageAlign(Align.LEFT) }),
            Cmd("가운데", "aligncenter", "그림을 가운데에", pressed = { ed()?.imageAlign == Align.CENTER }, onClick = requireImage { setImageAlign(Align.CENTER) }),
            Cmd("오른쪽", "alignright", "그림을 오른쪽에", pressed = { ed()?.imageAlign == Align.RIGHT }, onClick = requireImage { setImageAlign(Align.RIGHT) }),
        ))
        val edit = Group("그림 다루기", small = listOf(
            Cmd("자르기", "cut", "네 변에서 잘라 내기", onClick = requireImage { cropStart() }),
            Cmd("테두리", "border", "그림 테두리 선 굵기·색", onClick = requireImage { editImageBorder() }),
        ))
        val clip = Group("편집", small = listOf(
            Cmd("잘라내기", "cut", "그림 잘라내기 (Ctrl+X)", onClick = requireImage { cutImage() }),
            Cmd("복사하기", "copy", "그림 복사 (Ctrl+C)", onClick = requireImage { copyImage() }),
            Cmd("지우기", "deltable", "그림 지우기 (Delete)", onClick = requireImage { deleteImageSelection() }),
        ))
        // The group order on the tab differs from the order they are declared in. "Picture
        // handling" comes before rotate and align, and clipboard commands come last.
        return listOf(RTab("그림", listOf(sizeGroup, wrapGroup, edit, rotateGroup, alignGroup, clip), true))
    }

    /**
     * This when has no else branch, so every Wrap value needs a branch here and in wrapTip, or the
     * code will not compile.
     */
    private fun wrapIcon(w: Wrap): String = when (w) {
        // The icons are borrowed from other commands: block uses the center icon and square uses
        // the left icon.
        Wrap.BLOCK -> "aligncenter"; Wrap.SQUARE -> "alignleft"
        // Front uses the picture icon and behind uses the cell-background icon.
        Wrap.FRONT -> "image"; Wrap.BEHIND -> "cellbg"
    }

    /**
     * Gives the tooltip for each wrap mode, describing where the body text goes relative to the
     * object.
     */
    private fun wrapTip(w: Wrap): String = when (w) {
        Wrap.BLOCK -> "개체가 한 줄을 차지해요(위아래에 글)"
        Wrap.SQUARE -> "글이 개체 옆으로 흘러요"
        Wrap.FRONT -> "개체를 글 위에 띄워요"
        Wrap.BEHIND -> "개체를 글 뒤에 깔아요"
    }

    /** 도형을 고른 때만 f를 실행하고, 아니면 안내를 띄운다. */
    private fun requireShape(f: EditorView.() -> Unit): () -> Unit = {
        val e = ed()
        if (e != null && e.inShape) f(e) else shell.say("도형을 누르세요")
    }

}
