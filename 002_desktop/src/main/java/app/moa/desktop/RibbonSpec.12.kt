/*
 * Binds ribbon commands to sheet and slide view operations as private lambda properties. There are
 * two shapes of binding. Receiver lambdas of type SheetView.() -> Unit or SlideView.() -> Unit
 * expect the caller to supply the view. Menu builders take the anchoring JComponent, open a popup
 * through popup(src) and find the current sheet with sh(). Most menu items call sh() when clicked
 * rather than when built, and the safe call makes them do nothing when no sheet view is current.
 * Several bindings on different tabs run the same view method.
 */
package app.moa.desktop

import javax.swing.JComponent

// Ribbon actions and popup menu builders that act on the sheet and slide views.
// Members used here, declared in other parts of the class:
//   private fun sh(): SheetView?
//   private fun popup(src: JComponent, build: MPopup.() -> Unit)
class RibbonSpec(private val s: MoaShell) {

    /**
     * Receiver lambdas like this one do not look up a view themselves, so whoever invokes them
     * must already hold a SheetView to call them on.
     */
    private val homeAutoSum: SheetView.() -> Unit = { autoSum() }

    /**
     * Each item runs sh() at click time, so it acts on whichever sheet view is current when
     * clicked; dataFillMenu builds the same two items.
     */
    private val homeFillMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addItem("아래로", shortcut = "Ctrl+D") { sh()?.fillDown() }
            addItem("오른쪽으로", shortcut = "Ctrl+R") { sh()?.fillRight() }
        }
    }

    private val homeSort: SheetView.() -> Unit = { sortDialog() }

    private val homeSelectAll: SheetView.() -> Unit = { selectAll() }

    private val homeAddSheet: SheetView.() -> Unit = { addSheet() }

    private val homeRenameSheet: SheetView.() -> Unit = { renameSheet() }

    private val insertChartMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addHeader("차트 종류")
            // One item is added per SheetChart.Type entry, in declaration order, labelled with its
            // label and passing that entry to insertChart.
            SheetChart.Type.entries.forEach { t ->
                addItem(t.label) { sh()?.insertChart(t) }
            }
        }
    }

    private val insertFilter: SheetView.() -> Unit = { toggleFilter() }

    private val insertPageSetup: SheetView.() -> Unit = { pageSetupDialog() }

    private val insertSymbolMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // Each character of the string below becomes its own item, whose label and appended
            // text are that single character, in string order.
            addHeader("기호")
            "\u203b\u25cf\u25cb\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u2606\u2605\u2192\u2190\u2191\u2193\u00b7\u2026\u300c\u300d\u300e\u300f\u3010\u3011\u00b0\u2103\u00b1\u00d7\u00f7\u2260\u2264\u2265\u221e\u221a\u20a9\$\u20ac\u00a5%\u2030\u2460\u2461\u2462\u2463\u2464".forEach { ch ->
                addItem(ch.toString()) { sh()?.appendText(ch.toString()) }
            }
        }
    }

    private val insertNote: SheetView.() -> Unit = { editNote() }

    private val insertLink: SheetView.() -> Unit = { editLink() }

    private val formulasAutoSum: SheetView.() -> Unit = { autoSum() }

    private val formulasFunctionMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addHeader("모아 표 함수")
            // Items show a skeleton such as =SUM( ) while insertFunction receives only the bare
            // name, here SUM.
            listOf(
                "SUM", "AVERAGE", "MIN", "MAX", "COUNT", "COUNTA", "COUNTIF", "COUNTIFS",
                "SUMIF", "SUMIFS", "AVERAGEIF", "VLOOKUP", "HLOOKUP", "XLOOKUP", "INDEX", "MATCH",
                "IF", "IFS", "IFERROR", "AND", "OR", "ROUND", "ROUNDUP", "ROUNDDOWN",
                "SUMPRODUCT", "RANK", "TEXT", "LEFT", "RIGHT", "MID", "LEN", "TRIM",
                "SUBSTITUTE", "CONCAT", "TODAY", "DATE", "YEAR", "MONTH", "DAY", "EOMONTH",
                "NETWORKDAYS", "UNIQUE", "FILTER",
            ).forEach { f ->
                addItem("=$f( )") {
                    val view = sh()
                    // Unlike the other menus, a missing sheet view is reported through s.say
                    // instead of being skipped silently.
                    if (view != null) view.insertFunction(f) else s.say("표 문서에서 칸을 고르세요")
                }
            }
        }
    }

    private val formulasNames: SheetView.() -> Unit = { namesDialog() }

    private val dataSort: SheetView.() -> Unit = { sortDialog() }

    private val dataFilter: SheetView.() -> Unit = { toggleFilter() }

    /**
     * The first flag is false here and true in dataSortDescending; the second flag is true in
     * both.
     */
    private val dataSortAscending: SheetView.() -> Unit = { sort(false, true) }

    private val dataSortDescending: SheetView.() -> Unit = { sort(true, true) }

    private val dataInsertRows: SheetView.() -> Unit = { insertRowsAbove() }

    private val dataDeleteRows: SheetView.() -> Unit = { deleteSelRows() }

    private val dataInsertCols: SheetView.() -> Unit = { insertColsLeft() }

    private val dataDeleteCols: SheetView.() -> Unit = { deleteSelCols() }

    private val dataPivot: SheetView.() -> Unit = { pivot() }

    private val dataSubtotal: SheetView.() -> Unit = { subtotal() }

    private val dataRemoveDuplicates: SheetView.() -> Unit = { removeDuplicates() }

    private val dataTextToColumns: SheetView.() -> Unit = { textToColumns() }

    private val dataFillMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addItem("아래로", shortcut = "Ctrl+D") { sh()?.fillDown() }
            addItem("오른쪽으로", shortcut = "Ctrl+R") { sh()?.fillRight() }
        }
    }

    private val dataValidation: SheetView.() -> Unit = { validationDialog() }

    private val dataGroupRows: SheetView.() -> Unit = { groupRows() }

    private val dataUngroupRows: SheetView.() -> Unit = { ungroupRows() }

    private val dataGroupsMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // Only this item passes true; both later items pass false, so they make the same call.
            addItem("접기") { sh()?.toggleGroups(true) }
            addItem("펼치기") { sh()?.toggleGroups(false) }
            addItem("모두 펼치기") { sh()?.let { v -> v.toggleGroups(false) } }
        }
    }

    private val dataNote: SheetView.() -> Unit = { editNote() }

    private val layoutPageSetup: SheetView.() -> Unit = { pageSetupDialog() }

    private val layoutPrintAreaMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // The flag is false to set the area from the selection and true to clear it.
            addItem("고른 범위를 인쇄 영역으로") { sh()?.setPrintArea(false) }
            addItem("인쇄 영역 지우기") { sh()?.setPrintArea(true) }
        }
    }

    private val layoutOrientationMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // The flag is true only for the landscape item.
            addItem("세로") { sh()?.setLandscape(false) }
            addItem("가로") { sh()?.setLandscape(true) }
        }
    }

    private val layoutPrint: SheetView.() -> Unit = { print() }

    private val layoutPrintPreview: SheetView.() -> Unit = { printPreview() }

    private val layoutFitWidth: SheetView.() -> Unit = { fitWidthCols() }

    private val viewFreezeMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addItem("틀 고정(고른 칸 위·왼쪽)") { sh()?.toggleFreeze() }
            addItem("첫 행 고정") { sh()?.freezeTopRow() }
            addItem("첫 열 고정") { sh()?.freezeFirstCol() }
        }
    }

    // Lists the workbook's sheets; the current one is checked.
    private val viewSheetsMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addHeader("시트")
            // The view is read once while the menu is built, so the checkmark and each item's
            // showSheet target refer to that view; with no sheet view only the header appears.
            val v = sh()
            // An item is checked when its position equals sheetIndex(); with three sheets and
            // index 1, only the second item is checked.
            v?.sheetNames?.forEachIndexed { i, n ->
                addItem(n, checked = i == v.sheetIndex()) { v.showSheet(i) }
            }
        }
    }

    private val filePrint: SheetView.() -> Unit = { print() }

    private val filePrintPreview: SheetView.() -> Unit = { printPreview() }

    /**
     * Slide bindings work like the sheet receiver lambdas, but the caller must supply a SlideView
     * instead.
     */
    private val slidesPaste: SlideView.() -> Unit = { pasteObj() }

    private val slidesCut: SlideView.() -> Unit = { cutObj() }

    private val slidesCopy: SlideView.() -> Unit = { copyObj() }

    private val slidesDuplicate: SlideView.() -> Unit = { duplicateObj() }
}
