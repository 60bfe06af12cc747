/*
 * Defines the ribbon's command handlers and dropdown menus. One-line wrappers forward sheet and
 * slide commands to a SheetView or SlideView. Each build/show pair fills an MPopup and hands the
 * builder to popup together with the clicked component, and colour choices go through ColorPopup,
 * with a label for the empty choice. The file menu decides which entries to add from state read
 * when it is built. A companion helper opens a file chooser filtered by extension.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Component
import java.io.File
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class RibbonSpec(private val s: MoaShell) {

    private fun sheetDeleteRows(sx: SheetView) {
        sx.deleteSelRows()
    }

    private fun sheetInsertColsLeft(sx: SheetView) {
        sx.insertColsLeft()
    }

    private fun sheetDeleteCols(sx: SheetView) {
        sx.deleteSelCols()
    }

    private fun sheetFitCols(sx: SheetView) {
        sx.fitWidthCols()
    }

    private fun buildFreezeMenu(p: MPopup) {
        // sh() is called again when an item is clicked, not when the menu is built, and the safe
        // call makes the item do nothing if it yields null.
        p.addItem("틀 고정(고른 칸 위·왼쪽)") { sh()?.toggleFreeze() }
        p.addItem("첫 행 고정") { sh()?.freezeTopRow() }
        p.addItem("첫 열 고정") { sh()?.freezeFirstCol() }
    }

    private fun showFreezeMenu(x: JComponent) {
        popup(x) { buildFreezeMenu(it) }
    }

    private fun buildSheetListMenu(p: MPopup) {
        p.addHeader("시트")
        // Adds one item per sheet name, checking the one whose position equals sheetIndex(); with
        // names [A, B, C] and index 1, B is checked and clicking C calls showSheet(2). A null name
        // list leaves only the header.
        sh()?.let { v -> v.sheetNames?.forEachIndexed { i, n -> p.addItem(n, check = i == v.sheetIndex()) { v.showSheet(i) } } }
    }

    private fun showSheetListMenu(x: JComponent) {
        popup(x) { buildSheetListMenu(it) }
    }

    private fun slideAdd(px: SlideView) {
        px.addSlide()
    }

    private fun buildLayoutMenu(p: MPopup) {
        p.addHeader("레이아웃")
        // Adds one item per Layout entry, checked when it matches the current slide's layout as
        // read at build time.
        Slide.Layout.entries.forEach { l ->
            p.addItem(l.label, check = sl()?.current?.layout == l) { sl()?.setLayout(l) }
        }
    }

    private fun showLayoutMenu(x: JComponent) {
        popup(x) { buildLayoutMenu(it) }
    }

    private fun slideDuplicate(px: SlideView) {
        px.duplicate()
    }

    private fun slideDelete(px: SlideView) {
        px.deleteSlide()
    }

    private fun slideMoveUp(px: SlideView) {
        px.move(-1)
    }

    private fun slideMoveDown(px: SlideView) {
        px.move(1)
    }

    private fun slideUndo(px: SlideView) {
        px.undo()
    }

    private fun slideRedo(px: SlideView) {
        px.redo()
    }

    private fun buildShapeMenu(p: MPopup) {
        p.addHeader("도형")
        SShape.Kind.entries.forEach { k -> p.addItem(k.label) { sl()?.insertShape(k) } }
    }

    private fun showShapeMenu(x: JComponent) {
        popup(x) { buildShapeMenu(it) }
    }

    private fun buildTableMenu(p: MPopup) {
        p.addHeader("표 크기(행 × 열)")
        // Each pair is rows to columns, so 4 to 3 gives the label "4 × 3" and calls insertTable(4,
        // 3).
        listOf(2 to 2, 3 to 3, 4 to 3, 4 to 4, 5 to 4, 6 to 5).forEach { (r, c) ->
            p.addItem("$r × $c") { sl()?.insertTable(r, c) }
        }
    }

    private fun showTableMenu(x: JComponent) {
        popup(x) { buildTableMenu(it) }
    }

    private fun applyShapeFill(col: Color?) {
        sl()?.setShapeFill(col)
    }

    private fun showShapeFillColors(x: JComponent) {
        // The Color? from the callback is forwarded unchanged, null included, so the fill setter
        // must accept null.
        ColorPopup.show(x, "도형 채우기", ColorPopup.swatches + ColorPopup.highlights, "채우기 없음") {
            applyShapeFill(it)
        }
    }

    private fun applyShapeLine(col: Color?) {
        sl()?.setShapeLine(col)
    }

    private fun showShapeLineColors(x: JComponent) {
        ColorPopup.show(x, "도형 선", ColorPopup.swatches, "선 없음") { applyShapeLine(it) }
    }

    private fun applyShapeTextColor(col: Color?) {
        sl()?.setShapeTextColor(col)
    }

    private fun showShapeTextColors(x: JComponent) {
        ColorPopup.show(x, "도형 글자", ColorPopup.swatches, "흰색") { applyShapeTextColor(it) }
    }

    private fun slideBringFront(px: SlideView) {
        px.bringFront()
    }

    private fun slideSendBack(px: SlideView) {
        px.sendBack()
    }

    private fun slideDeleteImage(px: SlideView) {
        px.deleteImage()
    }

    private fun applyTheme(t: Deck.Theme, px: SlideView) {
        px.setTheme(t)
    }

    private fun applySlideBackground(col: Color?) {
        sl()?.setBackground(col)
    }

    private fun showBackgroundColors(x: JComponent) {
        // The palette order is reversed from the fill picker, with highlights first.
        ColorPopup.show(x, "이 쪽 배경", ColorPopup.highlights + ColorPopup.swatches, "테마 배경") {
            applySlideBackground(it)
        }
    }

    private fun slideShowFromStart(px: SlideView) {
        px.slideShow(0)
    }

    private fun slideShowFromCurrent(px: SlideView) {
        // Starts the show at the current slide's index, whereas slideShowFromStart always passes
        // 0.
        px.slideShow(px.index)
    }

    private fun slideFitWidth(px: SlideView) {
        px.fitWidth()
    }

    private fun buildFileMenu(p: MPopup) {
        p.addItem("새 문서", accel = "Ctrl+N") { s.newDocument() }
        p.addItem("서식으로 새로 만들기…") { s.home() }
        p.addItem("열기…", accel = "Ctrl+O") { s.chooseAndOpen() }
        // Shows at most six recent files, in the order Recent.list() returns them, and the section
        // is omitted when the list is empty.
        val rec = Recent.list().take(6)
        if (rec.isNotEmpty()) {
            p.addSep(); p.addHeader("최근 문서"); rec.forEach { f -> p.addItem(f.name) { s.open(f) } }
        }
        p.addSep()
        // Save, export, print and info entries appear only when ed() is non-null at build time;
        // print and info check ed() again when clicked.
        if (ed() != null) {
            p.addItem("저장", accel = "Ctrl+S") { s.saveActive(false) }
            p.addItem("다른 이름으로 저장…", accel = "Ctrl+Shift+S") { s.saveActive(true) }
            p.addItem("PDF로 저장…") { s.exportPdf() }
            p.addItem("한글·워드로 열기(사본)") { s.openInOffice() }
            p.addItem("인쇄…", accel = "Ctrl+P") { ed()?.print() }
            p.addItem("문서 정보") { ed()?.let { Dialogs.docInfo(it) } }
            p.addSep()
        }
        // Close is offered only while hasDocument is true, independent of the ed() check above.
        if (s.hasDocument) p.addItem("닫기", accel = "Ctrl+W") { s.closeActive() }
        p.addItem("제품 등록…") { s.licenseDialog() }
        p.addItem("모아 정보") { s.about() }
        p.addSep(); p.addItem("끝내기", accel = "Alt+F4") { s.exitApp() }
    }

    private class Act(val partial: Boolean, val needsSrc: Boolean = false, val run: (JComponent) -> Unit)

    companion object {
        // Opens in the folder of the most recently used file, if any.
        fun pickFile(owner: Component?, title: String, desc: String, vararg ext: String): File? {
            // If there is no recent file, null reaches JFileChooser, which then starts in its
            // default directory.
            val c = JFileChooser(Recent.list().firstOrNull()?.parentFile).apply {
                dialogTitle = title; fileFilter = FileNameExtensionFilter(desc, *ext)
            }
            // Returns null on cancel or error; ext feeds the filter, so pickFile(w, t, "Images",
            // "png", "jpg") lists only those two extensions.
            return if (c.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) c.selectedFile else null
        }
    }
}
