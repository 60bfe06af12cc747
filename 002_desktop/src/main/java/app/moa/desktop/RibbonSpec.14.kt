/*
 * Builds the popup menus and small action helpers behind the slide and file ribbon tabs, mostly as
 * private extension functions in the companion object. Extensions on SlideView change one property
 * or call one method on the view they receive. Extensions on RibbonSpec look up the current slide
 * view through sl() or ed() each time they run, so a handler does nothing once no view is active.
 * Menu builders fill an MPopup, and the matching button function hands that builder to popup(src).
 * pickFile is the only public member.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Component
import java.io.File
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

// This file is an excerpt of the class RibbonSpec. It holds the popup builders and
// action handlers for the slide and file ribbon tabs, plus the nested Act holder and
// the file picker. Members declared elsewhere in the class and used here:
//   private fun ed(): EditorView?
//   private fun popup(src: JComponent, build: MPopup.() -> Unit)
//   private fun sl(): SlideView?
class RibbonSpec(private val shell: MoaShell) {

  /**
   * Holds a handler that receives a JComponent, plus two flags; needsSrc is false unless given.
   */
  private class Act(val partial: Boolean, val needsSrc: Boolean = false, val run: (src: JComponent) -> Unit)

  companion object {
    private fun SlideView.alignLeft() { align = 0 }

    private fun SlideView.alignCenter() { align = 1 }

    private fun SlideView.alignRight() { align = 2 }

    /**
     * sl() is re-read on every call, so a missing slide view turns this into a no-op rather than
     * an error.
     */
    private fun RibbonSpec.applyShapeFill(col: Color?) { sl()?.shapeFill = col }
    /**
     * The chooser's Color? result goes straight to applyShapeFill, so any value the popup
     * delivers, including null, ends up as shapeFill.
     */
    private fun RibbonSpec.pickShapeFill(src: JComponent) { ColorPopup.show(src, "도형 채우기", ColorPopup.swatches + ColorPopup.highlights, "채우기 없음") { applyShapeFill(it) } }
    private fun RibbonSpec.applyShapeLine(col: Color?) { sl()?.shapeLine = col }
    private fun RibbonSpec.pickShapeLine(src: JComponent) { ColorPopup.show(src, "도형 선", ColorPopup.swatches, "선 없음") { applyShapeLine(it) } }
    private fun SlideView.addTableRow() { tableRow(true) }

    private fun SlideView.addTableCol() { tableCol(true) }

    private fun SlideView.removeTableRow() { tableRow(false) }

    private fun SlideView.removeTableCol() { tableCol(false) }

    private fun SlideView.openTableDialog() { editTableDialog() }

    private fun SlideView.openChartEditor() { editChart() }

    private fun SlideView.applyTheme(t: Deck.Theme) { theme = t }

    private fun RibbonSpec.themeMenu(popup: MPopup) {
      popup.addItem("색 직접 고르기…") { sl()?.customThemeDialog() }
      // onMessage is set before saveUserTheme so that messages from the save are shown through
      // shell.say.
      popup.addItem("지금 테마 저장…") { sl()?.apply { onMessage = { shell.say(it) }; saveUserTheme() } }
      // The saved-theme list is read once, when the menu is built, but each item calls sl() again
      // when clicked.
      val saved = sl()?.savedThemes() ?: emptyList()
      if (saved.isNotEmpty()) {
        popup.addSep(); popup.addHeader("저장한 테마")
        // Each saved entry is a (name, value) pair: the name labels the item and the value goes to
        // applyCustom.
        for ((n, c) in saved) popup.addItem(n) { sl()?.applyCustom(c) }
        popup.addSep(); popup.addHeader("지우기")
        // The delete items are a separate section reusing the same names, so applying a theme and
        // deleting it are never the same item.
        for ((n, _) in saved) popup.addItem("$n 지우기") { sl()?.deleteUserTheme(n) }
      }
    }

    /**
     * popup runs the block with the MPopup as receiver, which is why this is passed to themeMenu.
     */
    private fun RibbonSpec.themeButton(src: JComponent) = popup(src) { themeMenu(this) }

    private fun RibbonSpec.applySlideBackground(col: Color?) { sl()?.background = col }
    private fun RibbonSpec.pickSlideBackground(src: JComponent) { ColorPopup.show(src, "이 슬라이드 배경", ColorPopup.highlights + ColorPopup.swatches, "테마 배경") { applySlideBackground(it) } }
    private fun SlideView.applyAnim(k: String) { anim = k }

    private fun RibbonSpec.emphasisMenu(popup: MPopup) {
      popup.addHeader("강조")
      // An item is checked when the current view's selectedEffect equals its key; with no slide
      // view the left side is null.
      for ((k, v) in Deck.EMPH) popup.addItem(v, checked = (sl()?.let { it.selectedEffect } == k)) { sl()?.anim = k }
    }

    private fun RibbonSpec.emphasisButton(src: JComponent) = popup(src) { emphasisMenu(this) }

    private fun RibbonSpec.exitMenu(popup: MPopup) {
      popup.addHeader("끝내기")
      for ((k, v) in Deck.EXITS) popup.addItem(v, checked = (sl()?.let { it.selectedEffect } == k)) { sl()?.anim = k }
    }

    private fun RibbonSpec.exitButton(src: JComponent) = popup(src) { exitMenu(this) }
    private fun SlideView.openAnimPane() { animPane() }
    private fun SlideView.playFromCurrent() { slideShow(index) }
    private fun SlideView.applyTransition(k: String) { setTransition(k) }
    private fun SlideView.applyTransitionToAllSlides() { applyTransitionToAll() }
    private fun SlideView.playFromCurrentRestart() { slideShow(index, fromStart = true) }
    private fun SlideView.playFromFirst() { slideShow(0) }
    private fun SlideView.playFromCurrentPlain() { slideShow(index) }
    private fun SlideView.playInWindow() { slideShow(index, inWindow = true) }
    private fun SlideView.playLooping() { slideShow(0, loop = true) }
    private fun SlideView.resetTimings() { clearTimings() }
    private fun SlideView.toggleSlideHidden() { toggleHidden() }

    private fun SlideView.printSlides() { print() }

    private fun RibbonSpec.exportPdfFlow(px: SlideView) {
      // Message routing is attached before the dialog opens, so output from the export reaches the
      // shell.
      px.onMessage = { shell.say(it) }
      px.exportPdfDialog()
    }

    private fun SlideView.showPrintPreview() { printPreview() }

    private fun RibbonSpec.fileMenu(popup: MPopup) {
      popup.addItem("새 문서", shortcut = "Alt+N") { shell.newDocument() }
      popup.addItem("서식으로 새로 만들기…") { shell.home() }
      popup.addItem("열기…", shortcut = "Ctrl+O") { shell.chooseAndOpen() }
      // At most six recent files are listed; with none, the section and its separator are left
      // out.
      val rec = Recent.list().take(6)
      if (rec.isNotEmpty()) {
        popup.addSep()
        popup.addHeader("최근 문서")
        for (f in rec) popup.addItem(f.name) { shell.open(f) }
      }
      popup.addSep()
      // Editor items appear only if an editor view exists when the menu is built; print and info
      // look it up again on click.
      val hasEd = ed() != null
      if (hasEd) {
        popup.addItem("저장", shortcut = "Ctrl+S") { shell.saveActive(false) }
        popup.addItem("다른 이름으로 저장…", shortcut = "Ctrl+Shift+S") { shell.saveActive(true) }
        popup.addItem("PDF로 저장…") { shell.exportPdf() }
        popup.addItem("한글·워드로 열기(사본)") { shell.openInOffice() }
        popup.addItem("인쇄…", shortcut = "Ctrl+P") { ed()?.print() }
        popup.addItem("문서 정보") { ed()?.let { Dialogs.docInfo(it) } }
        popup.addSep()
      }
      val sv = shell.sheet()
      if (sv != null) {
        popup.addItem("저장", shortcut = "Ctrl+S") { shell.saveActive(false) }
        popup.addItem("다른 이름으로 저장…", shortcut = "Ctrl+Shift+S") { shell.saveActive(true) }
        // sv is captured at build time, so this print targets the sheet that was active when the
        // menu opened.
        popup.addItem("인쇄…", shortcut = "Ctrl+P") { sv.print() }
        popup.addSep()
      }
      if (shell.hasDocument) popup.addItem("닫기", shortcut = "Ctrl+W") { shell.closeActive() }
      popup.addItem("제품 등록…") { shell.licenseDialog() }
      popup.addItem("모아 정보") { shell.about() }
      popup.addSep()
      popup.addItem("끝내기", shortcut = "Alt+F4") { shell.exitApp() }
    }

    fun pickFile(owner: Component?, title: String, desc: String, vararg ext: String): File? {
      // The chooser starts in the folder of the most recent file; with no recent files it is given
      // null.
      val c = MoaChooser(Recent.list().firstOrNull()?.parentFile)
      c.dialogTitle = title
      c.fileFilter = FileNameExtensionFilter(desc, *ext)
      // Returns null on cancel or any result other than approve; for example pickFile(w, t,
      // "Images", "png", "jpg") shows only those two extensions.
      return if (c.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) c.selectedFile else null
    }

  }
}
