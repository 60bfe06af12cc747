package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import java.awt.Color
import javax.swing.JComponent

/**
 * RibbonSpec holds the shell only for status messages; each handler either forwards to a view
 * passed in or opens a popup whose callbacks reach their target through ed() or sh() when an item
 * is chosen, and do nothing if that yields null.
 */
class RibbonSpec(private val shell: MoaShell) {

    // Table tab: character colour popup. Choosing no colour falls back to black.
    private fun tableTextColor(src: JComponent) {
        // The elvis operator turns a null choice into Color.BLACK, so setColor never receives
        // null; the whole call is skipped when ed() yields null.
        ColorPopup.show(src, "글자 색", ColorPopup.swatches, "기본(검정)") { c -> ed()?.setColor(c ?: Color.BLACK) }
    }

    // Table tab: highlighter popup. Choosing no colour removes the highlight.
    private fun tableHighlight(src: JComponent) {
        // Unlike the text colour, a null choice is passed on unchanged to setHighlight.
        ColorPopup.show(src, "형광펜", ColorPopup.highlights, "형광펜 없음") { c -> ed()?.setHighlight(c) }
    }

    // Table commands run on the current editor; each reports whether it applied.
    private fun tableInsertRowBelow(view: EditorView): Boolean = view.tableInsertRow(false)

    private fun tableInsertRowAbove(view: EditorView): Boolean = view.tableInsertRow(true)

    /**
     * For columns false means left and true means right, so true does not pick the same side as it
     * does for rows.
     */
    private fun tableInsertColLeft(view: EditorView): Boolean = view.tableInsertCol(false)

    private fun tableInsertColRight(view: EditorView): Boolean = view.tableInsertCol(true)

    private fun tableDeleteRowsOf(view: EditorView): Boolean = view.tableDeleteRows()

    private fun tableDeleteColsOf(view: EditorView): Boolean = view.tableDeleteCols()

    private fun tableDeleteOf(view: EditorView): Boolean = view.tableDelete()

    private fun tableMergeOf(view: EditorView): Boolean = view.tableMerge()

    private fun tableSplitOf(view: EditorView): Boolean = view.tableSplit()

    private fun tableSameWidthOf(view: EditorView): Boolean = view.tableSameWidth()

    private fun tableSameHeightOf(view: EditorView): Boolean = view.tableSameHeight()

    /**
     * The middle button maps to VAlign.CENTER; horizontal table alignment uses Align, not the
     * HAlign the sheet handlers use.
     */
    private fun tableAlignTop(view: EditorView): Boolean = view.tableVAlign(VAlign.TOP)

    private fun tableAlignMiddle(view: EditorView): Boolean = view.tableVAlign(VAlign.CENTER)

    private fun tableAlignBottom(view: EditorView): Boolean = view.tableVAlign(VAlign.BOTTOM)

    private fun tableAlignLeft(view: EditorView): Boolean = view.tableHAlign(Align.LEFT)

    private fun tableAlignCenter(view: EditorView): Boolean = view.tableHAlign(Align.CENTER)

    private fun tableAlignRight(view: EditorView): Boolean = view.tableHAlign(Align.RIGHT)

    // Spec dialogs only tell the user that the chosen setting takes effect later.
    private fun specOpen(id: String, src: JComponent) {
        // The id is handed to SpecDialogs.open, and the value t its callback receives is placed
        // inside the status message.
        SpecDialogs.open(src, id) { t -> shell.say("‘${t}’ 설정은 다음 업데이트에서 적용됩니다") }
    }

    /**
     * Sheet handlers return Unit, unlike the table handlers, so callers get no success flag from
     * them.
     */
    private fun sheetPaste(view: SheetView) {
        view.paste()
    }

    private fun sheetCut(view: SheetView) {
        view.cut()
    }

    private fun sheetCopy(view: SheetView) {
        view.copy()
    }

    private fun sheetClear(view: SheetView) {
        view.clear()
    }

    private fun sheetUndo(view: SheetView) {
        view.undo()
    }

    private fun sheetRedo(view: SheetView) {
        view.redo()
    }

    private fun sheetBold(view: SheetView) {
        view.toggleBold()
    }

    private fun sheetItalic(view: SheetView) {
        view.toggleItalic()
    }

    private fun sheetUnderline(view: SheetView) {
        view.toggleUnderline()
    }

    // Fill colour popup offers the highlight colours followed by the regular swatches.
    private fun sheetFillColor(src: JComponent) {
        // The plus operator joins the two colour lists into one list, and a null choice is passed
        // on to fill.
        ColorPopup.show(src, "채우기 색", ColorPopup.highlights + ColorPopup.swatches, "채우기 없음") { col -> sh()?.fill(col) }
    }

    private fun sheetFontColor(src: JComponent) {
        // fontColor receives a null choice unchanged, whereas tableTextColor replaces null with
        // black before applying it.
        ColorPopup.show(src, "글꼴 색", ColorPopup.swatches, "자동(검정)") { col -> sh()?.fontColor(col) }
    }

    private fun sheetAlignLeft(view: SheetView) {
        view.align(HAlign.LEFT)
    }

    private fun sheetAlignCenter(view: SheetView) {
        view.align(HAlign.CENTER)
    }

    private fun sheetAlignRight(view: SheetView) {
        view.align(HAlign.RIGHT)
    }

    private fun sheetMergeOrSplit(view: SheetView) {
        view.mergeOrSplit()
    }

    private fun sheetFormatThousands(view: SheetView) {
        // In the usual spreadsheet format-code syntax this groups thousands with no decimals, so
        // 1234567.8 shows as 1,234,568.
        view.numFormat("#,##0")
    }

    private fun sheetFormatPercent(view: SheetView) {
        // In that syntax the value is scaled by 100 and rounded, so 0.256 shows as 26%.
        view.numFormat("0%")
    }

    private fun sheetFormatGeneral(view: SheetView) {
        // "General" is the plain format code with no fixed pattern.
        view.numFormat("General")
    }

    private fun sheetInsertMenu(src: JComponent) {
        // The builder only registers items; each lambda calls sh() at click time, not when the
        // menu is built.
        popup(src) {
            addItem("위에 행 삽입") { sh()?.insertRowsAbove() }
            addItem("아래에 행 삽입") { sh()?.insertRowsBelow() }
            addSep()
            addItem("왼쪽에 열 삽입") { sh()?.insertColsLeft() }
            addItem("오른쪽에 열 삽입") { sh()?.insertColsRight() }
        }
    }

    private fun sheetDeleteMenu(src: JComponent) {
        popup(src) {
            addItem("고른 행 삭제") { sh()?.deleteSelRows() }
            addItem("고른 열 삭제") { sh()?.deleteSelCols() }
        }
    }

    private fun sheetSizeMenu(src: JComponent) {
        popup(src) {
            addItem("행 높이…") { sh()?.rowHeightDialog() }
            addItem("열 너비…") { sh()?.colWidthDialog() }
            addSep()
            // addHeader takes no action lambda, so this line is text only and runs nothing when
            // shown.
            addHeader("행 번호 아래 경계·열 머리 경계를 끌어도 됩니다")
        }
    }

    private fun sheetAutoSum(view: SheetView) {
        view.autoSum()
    }

    private fun sheetSortDialog(view: SheetView) {
        view.sortDialog()
    }

    private fun sheetSelectAll(view: SheetView) {
        view.selectAll()
    }

    private fun sheetAddSheet(view: SheetView) {
        view.addSheet()
    }

    private fun sheetRenameSheet(view: SheetView) {
        view.renameSheet()
    }

    // One menu item per chart type.
    private fun sheetChartMenu(src: JComponent) {
        popup(src) {
            addHeader("차트 종류")
            // entries lists the enum constants in declaration order, and each lambda captures its
            // own t, so every item inserts its own chart type.
            SheetChart.Type.entries.forEach { t ->
                addItem(t.label) { sh()?.insertChart(t) }
            }
        }
    }

    private fun sheetToggleFilter(view: SheetView) {
        view.toggleFilter()
    }

    /**
     * Makes the same autoSum call as sheetAutoSum.
     */
    private fun sheetAutoSumAgain(view: SheetView) {
        view.autoSum()
    }

    // The function items only show a hint on how to type the formula into a cell.
    private fun sheetFunctionMenu(src: JComponent) {
        popup(src) {
            addHeader("모아 표 함수")
            // The 16 names appear in this order, each labelled as "=NAME( )".
            listOf(
                "SUM", "AVERAGE", "MIN", "MAX", "COUNT", "COUNTA", "PRODUCT", "ROUND",
                "INT", "ABS", "IF", "AND", "OR", "LEN", "CONCAT", "TODAY",
            ).forEach { f ->
                addItem("=$f( )") { shell.say("칸에 =$f(…) 처럼 입력하세요") }
            }
        }
    }

    private fun sheetSortDialogAgain(view: SheetView) {
        view.sortDialog()
    }

    private fun sheetToggleFilterAgain(view: SheetView) {
        view.toggleFilter()
    }

    private fun sheetSortAscending(view: SheetView) {
        // The first argument is false here and true in sheetSortDescending, so it picks descending
        // order; the second is true in both.
        view.sort(false, true)
    }

    private fun sheetSortDescending(view: SheetView) {
        view.sort(true, true)
    }

    private fun sheetInsertRowsAboveAgain(view: SheetView) {
        // Makes the same call as the insert menu's first item, but on the view passed in rather
        // than through sh().
        view.insertRowsAbove()
    }
}
