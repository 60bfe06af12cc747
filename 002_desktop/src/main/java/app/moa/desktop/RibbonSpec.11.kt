/*
 * Binds each sheet-ribbon command to a handler stored as a private function value, all reading
 * shared state only through the shell `s` and `sh()`. Handlers of two shapes exist: those taking a
 * `SheetView` act on the view they are handed, while those taking a `JComponent` open a menu
 * anchored at that component. Menu items look up the sheet with `sh()` only when clicked, so they
 * act on whatever it returns at that moment. When it returns null the `?.` calls skip the action
 * and the pick is silently dropped.
 */
package app.moa.desktop

import app.docviewer.api.HAlign
import java.awt.GraphicsEnvironment
import javax.swing.JComponent

// Handlers for the sheet ribbon: clipboard, font, borders, alignment, conditional formats,
// table formats, number formats and row/column insert and delete.
class RibbonSpec(private val s: MoaShell) {

    /**
     * Ignores the component it is given and only passes the notice through `tr` to `s.say`.
     */
    private val unsupported = fun (_: JComponent) { s.say(tr("현재 버전에서는 이 기능을 지원하지 않습니다.")) }

    // ── 클립보드 ──
    private val pasteSheet = fun (sx: SheetView) {
        // Direct handlers like this one assume a view was already resolved by the caller, so they
        // carry no null check.
        sx.paste()
    }
    private val copySheet = fun (sx: SheetView) {
        sx.copy()
    }
    private val cutSheet = fun (sx: SheetView) {
        sx.cut()
    }

    private val clearSheet = fun (sx: SheetView) {
        sx.clear()
    }

    private val undoSheet = fun (sx: SheetView) {
        sx.undo()
    }

    private val redoSheet = fun (sx: SheetView) {
        sx.redo()
    }

    // ── 글꼴 ──
    private val boldSheet = fun (sx: SheetView) {
        sx.toggleBold()
    }

    private val italicSheet = fun (sx: SheetView) {
        sx.toggleItalic()
    }

    private val underlineSheet = fun (sx: SheetView) {
        sx.toggleUnderline()
    }

    private val fillColorSheet = fun (src: JComponent) {
        // The fill palette joins `highlights` before `swatches`, and adds a no-fill choice. The
        // picked colour `c2` goes straight to `fill`.
        ColorPopup.show(src, "채우기 색", ColorPopup.highlights + ColorPopup.swatches, "채우기 없음") { c2 -> sh()?.fill(c2) }
    }

    private val fontColorSheet = fun (src: JComponent) {
        // Offers only `swatches`, with an automatic choice instead of a no-fill one.
        ColorPopup.show(src, "글꼴 색", ColorPopup.swatches, "자동(검정)") { c2 -> sh()?.fontColor(c2) }
    }

    private val fontNameSheet = fun (src: JComponent) {
        popup(src) { addHeader("글꼴")
            // Passing null to `fontName` selects the default font rather than a named family.
            addItem("기본 글꼴") { sh()?.fontName(null) }
            listOf("맑은 고딕","나눔고딕","굴림","돋움","바탕","궁서","Arial","Calibri","Times New Roman","Consolas")
                .filter { it in GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames || it=="맑은 고딕" }
                .forEach { n -> addItem(n) { sh()?.fontName(n) } } }
    }

    private val fontSizeSheet = fun (src: JComponent) {
        popup(src) { addHeader("글자 크기")
            // Every size is a whole number, so `toInt()` in the label drops nothing: 10f shows as
            // "10 pt" and sends 10f.
            for (p2 in listOf(8f,9f,10f,11f,12f,14f,16f,18f,20f,24f,28f,36f))
                addItem("${p2.toInt()} pt") { sh()?.fontSize(p2) } }
    }

    private val bordersSheet = fun (src: JComponent) {
        popup(src) { addHeader("테두리")
            // Each item sends a fixed key string to `borders`. The separator sets "none" apart
            // from the four keys that add lines.
            addItem("모든 테두리") { sh()?.borders("all") }
            addItem("바깥쪽 테두리") { sh()?.borders("out") }
            addItem("위쪽 테두리") { sh()?.borders("top") }
            addItem("아래쪽 테두리") { sh()?.borders("bottom") }
            addSep()
            addItem("테두리 없음") { sh()?.borders("none") } }
    }
    // ── 정렬 ──
    private val alignLeftSheet = fun (sx: SheetView) {
        sx.align(HAlign.LEFT)
    }

    private val alignCenterSheet = fun (sx: SheetView) {
        sx.align(HAlign.CENTER)
    }

    private val alignRightSheet = fun (sx: SheetView) {
        sx.align(HAlign.RIGHT)
    }

    private val mergeSheet = fun (sx: SheetView) {
        sx.mergeOrSplit()
    }

    private val wrapSheet = fun (sx: SheetView) {
        sx.toggleWrap()
    }

    private val condFormatSheet = fun (src: JComponent) {
        popup(src) { addHeader("셀 강조 규칙")
            // Each item opens the same dialog, keyed by a rule string from "gt" through "top10".
            addItem("보다 큼…") { (sh())?.condFormatDialog("gt") }
            addItem("보다 작음…") { (sh())?.condFormatDialog("lt") }
            addItem("사이…") { (sh())?.condFormatDialog("between") }
            addItem("같음…") { (sh())?.condFormatDialog("eq") }
            addItem("글자 포함…") { (sh())?.condFormatDialog("text") }
            addItem("중복 값…") { (sh())?.condFormatDialog("dup") }
            addItem("상위 N개…") { (sh())?.condFormatDialog("top10") }
            addSep()
            // The flag picks the scope: false clears rules on the selected range only, and true
            // clears them on the whole sheet.
            addItem("고른 범위 규칙 지우기") { (sh())?.clearCondFormats(false) }
            addItem("시트 전체 규칙 지우기") { (sh())?.clearCondFormats(true) } }
    }

    private val tableFormatSheet = fun (src: JComponent) {
        popup(src) { addHeader("표 서식")
            // Each item passes its pair of int values to `tableFormat` unchanged, in the order
            // written.
            addItem("파랑") { (sh())?.tableFormat(0x4472C4, 0xD9E1F2) }
            addItem("초록") { (sh())?.tableFormat(0x548235, 0xE2EFDA) }
            addItem("주황") { (sh())?.tableFormat(0xC65911, 0xFCE4D6) }
            addItem("회색") { (sh())?.tableFormat(0x595959, 0xEDEDED) }
            addItem("누리 빨강") { (sh())?.tableFormat(0xD7262E, 0xFBE3E4) } }
    }
    // ── 표시 형식 ──
    private val numFormatSheet = fun (sx: SheetView) {
        sx.formatCells()
    }

    private val numThousandsSheet = fun (sx: SheetView) {
        // Pattern strings are handed to `numFormat` as written. "General" is sent by name, as a
        // keyword rather than a digit pattern.
        sx.numFormat("#,##0")
    }

    private val numPercentSheet = fun (sx: SheetView) {
        sx.numFormat("0%")
    }

    private val numGeneralSheet = fun (sx: SheetView) {
        sx.numFormat("General")
    }

    private val insertSheet = fun (src: JComponent) {
        popup(src) { addItem("위에 행 삽입") { (sh())?.insertRowsAbove() }
            addItem("아래에 행 삽입") { (sh())?.insertRowsBelow() }
            addSep()
            addItem("왼쪽에 열 삽입") { (sh())?.insertColsLeft() }
            addItem("오른쪽에 열 삽입") { (sh())?.insertColsRight() }
        }
    }

    private val deleteSheet = fun (src: JComponent) {
        popup(src) { addItem("고른 행 삭제") { (sh())?.deleteSelRows() }
            addItem("고른 열 삭제") { (sh())?.deleteSelCols() } }
    }

    private val rowColSheet = fun (src: JComponent) {
        popup(src) { addItem("행 높이…") { (sh())?.rowHeightDialog() }
            addItem("열 너비…") { (sh())?.colWidthDialog() }
            // The hint is added as a header after the separator, below the two dialog items.
            addSep(); addHeader("행 번호 아래 경계·열 머리 경계를 끌어도 됩니다") }
    }

    /**
     * Unlike the handlers above, this one takes an `EditorView` and returns whatever
     * `deleteSelectedObject()` returns.
     */
    private val deleteShapeSelection = { ex: EditorView -> ex.deleteSelectedObject() }

}
