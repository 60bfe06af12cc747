/*
 * Builds the ribbon's dropdown menus and one-step editor commands for indentation, paragraph
 * styles, header and footer, tables, text color and highlight, alignment, tracked changes and
 * memos. Each menu builder takes the owning RibbonSpec and the clicked component, and opens a
 * popup or ColorPopup anchored at that component. An item's action calls ed() only when it is
 * clicked, so if no editor is available at that moment the item does nothing. Table border and
 * background changes go through tx, which turns an EditorView call returning Boolean into a plain
 * action. Each one-line helper forwards to a single EditorView method.
 */
package app.moa.desktop

import app.docviewer.api.Align
import java.awt.Color
import javax.swing.JComponent

// This excerpt shows part 10 of the RibbonSpec class: the popup menus and commands for indent,
// style, header and footer, page numbers, table cells, text formatting, and the table tab.
// It uses these members, declared in the other parts:
//   private fun ed(): EditorView?
//   private fun popup(src: JComponent, build: MPopup.() -> Unit)
//   private fun runFeature(f: Feature, src: JComponent, menuIfKids: Boolean)  (menuIfKids has a default)
//   private fun treeMenu(src: JComponent, f: Feature)
//   fun tx(f: EditorView.() -> Boolean): () -> Unit
//   private fun styleGallery(src: JComponent)
//   private fun addTreeMenuItems(owner: RibbonSpec, popup: MPopup, src: JComponent, x: Feature, level: Int)
class RibbonSpec {
    // 셀 배경색 팔레트
    private val cellBgs: List<Int>

    /**
     * An action that takes the source component, with two flags; needsSrc is false unless given.
     */
    private class Act(val partial: Boolean, val needsSrc: Boolean = false, val run: (JComponent) -> Unit)

    // 들여쓰기 드롭다운 — 한 수준(20)씩 늘리거나 줄인다.
    private fun indentMenu(owner: RibbonSpec, src: JComponent) {
        // Each step moves the indent by 20, positive to increase and negative to decrease; ed() is
        // looked up when the item is clicked, not when the menu opens.
        owner.popup(src) {
            addItem("한 수준 증가") { owner.ed()?.indent(20f) }
            addItem("한 수준 감소") { owner.ed()?.indent(-20f) }
        }
    }

    // 스타일 버튼(▾) — 내장 스타일, 내 스타일, 이 문서의 스타일을 펼치고 현재 문단의 스타일에 체크가 선다.
    // 끝에 새 스타일 만들기와 내 스타일 지우기가 붙는다.
    private fun styleMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            // cur is read once, when the menu opens; with no editor or no current style it is
            // empty, and the built-in list then checks the default style.
            val cur = owner.ed()?.styleNow() ?: ""
            // 내장 스타일 — 현재 스타일이 없으면 "바탕글"에 체크.
            addHeader("스타일")
            // Built-in entries keep the order of EditorView.STYLES; only the name in each pair is
            // used.
            for ((n, _) in EditorView.STYLES) addItem(n, null, n == cur || (cur.isEmpty() && n == "바탕글"), null) { owner.ed()?.applyStyle(n) }
            // "내 스타일" — 개요 수준이 있으면 함께 보여 준다.
            val mine = UserStyles.all()
            if (mine.isNotEmpty()) {
                addSep(); addHeader("내 스타일")
                // An outline level above zero adds a side label, so outline 2 shows "개요 2"; a
                // level of zero or less shows no label.
                for (d in mine) addItem(d.name, null, d.name == cur, if (d.pf.outline > 0) "개요 ${d.pf.outline}" else null) { owner.ed()?.applyStyle(d.name) }
            }
            // 이 문서에서 쓰는 스타일 — 앞의 20개까지.
            val inDoc = owner.ed()?.docStyles() ?: emptyList()
            if (inDoc.isNotEmpty()) {
                addSep(); addHeader("이 문서의 스타일")
                // At most the first 20 document styles are listed, and a name already shown above
                // can appear here again.
                for (n in inDoc.take(20)) addItem(n, null, n == cur, null) { owner.ed()?.applyStyle(n) }
            }
            addSep()
            addItem("새 스타일(지금 문단 모양으로)…") { owner.ed()?.let { Dialogs.newStyle(it) } }
            // The delete entry appears only when user styles existed at the moment the menu
            // opened.
            if (mine.isNotEmpty()) addItem("내 스타일 지우기…") { owner.ed()?.let { Dialogs.deleteStyle(it) } }
        }
    }

    private fun maskedText(t: String): String = "*".repeat(t.length)
    private fun asCharSequence(p: String): CharSequence = p

    private fun openTreeMenu(owner: RibbonSpec, f: Feature, src: JComponent) {
        owner.treeMenu(src, f)
    }

    private fun runAct(a: Act, src: JComponent) = a.run(src)

    /**
     * Passes menuIfKids as false, whereas runPaletteItem relies on runFeature's default.
     */
    private fun runFeatureOn(owner: RibbonSpec, f: Feature, src: JComponent) = owner.runFeature(f, src, false)

    /**
     * Tree items start at level 0.
     */
    private fun buildTreeMenu(f: Feature, owner: RibbonSpec, src: JComponent, m: MPopup) = addTreeMenuItems(owner, m, src, f, 0)

    private fun headerFooterMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            // true selects the header and false the footer; the clear menu and
            // editHeader/editFooter use the same convention.
            addItem("머리말 고치기…") { owner.ed()?.editHeaderFooter(true) }
            addItem("꼬리말 고치기…") { owner.ed()?.editHeaderFooter(false) }
            addSep(); addItem("쪽 번호 매기기…") { owner.ed()?.let { Dialogs.pageNumbers(it) } }
        }
    }

    private fun clearHeaderFooterMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            addItem("머리말 지우기") { owner.ed()?.clearHeaderFooter(true) }
            addItem("꼬리말 지우기") { owner.ed()?.clearHeaderFooter(false) }
        }
    }

    // 셀 합치기
    private fun mergeCells(view: EditorView): Boolean = view.tableMerge()

    private fun splitCell(view: EditorView): Boolean = view.tableSplit()

    private fun sameHeight(view: EditorView): Boolean = view.tableSameHeight()

    private fun sameWidth(view: EditorView): Boolean = view.tableSameWidth()

    private fun splitTable(view: EditorView): Boolean = view.tableSplitTable()

    private fun joinTable(view: EditorView): Boolean = view.tableJoinTable()

    // 테두리 목록은 Edge 선언 순서를 따르고, NONE 앞에 구분선이 들어간다.
    private fun tableMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            addHeader("테두리")
            // A separator goes right before NONE; tx builds the action, and the trailing () runs
            // it as soon as the item is clicked.
            for (e in TableOps.Edge.entries) { if (e == TableOps.Edge.NONE) addSep(); addItem(e.label) { owner.tx { tableBorders(e) }() } }
        }
    }

    private fun tableBackgroundMenu(owner: RibbonSpec, src: JComponent) {
        // The picked color c goes unchanged to tableBackground, wrapped by tx like the border
        // items.
        ColorPopup.show(src, "칸 배경", owner.cellBgs, "배경 없음") { c ->
            owner.tx { tableBackground(c) }()
        }
    }

    private fun translateItem(it: String): CharSequence {
        // Returns the result of tr unchanged, typed as CharSequence.
        val w = tr(it)
        return w
    }

    private fun runPaletteItem(owner: RibbonSpec, f: Feature, src: JComponent) {
        owner.runFeature(f, src)
    }

    private fun applyBold(view: EditorView) = view.toggleBold()

    private fun applyItalic(view: EditorView) = view.toggleItalic()

    private fun applyUnderline(view: EditorView) = view.toggleUnderline()

    private fun applyStrike(view: EditorView) = view.toggleStrike()

    // 글자색 — 팔레트(ColorPopup), 색이 없으면(null) 검정으로 되돌린다.
    private fun textColorMenu(owner: RibbonSpec, src: JComponent) {
        // A null pick falls back to Color.BLACK, so setColor never receives null from this menu.
        ColorPopup.show(src, "글자 색", ColorPopup.swatches, "기본(검정)") { c -> owner.ed()?.setColor(c ?: Color.BLACK) }
    }

    // 형광펜 — 팔레트에서 고른 색을 그대로 넘긴다.
    private fun highlightMenu(owner: RibbonSpec, src: JComponent) {
        // Unlike text color, a null pick is passed straight to setHighlight with no fallback.
        ColorPopup.show(src, "형광펜", ColorPopup.highlights, "형광펜 없음") { c -> owner.ed()?.setHighlight(c) }
    }

    private fun alignLeft(view: EditorView) = view.setAlign(Align.LEFT)

    private fun alignCenter(view: EditorView) = view.setAlign(Align.CENTER)

    private fun alignRight(view: EditorView) = view.setAlign(Align.RIGHT)

    private fun alignJustify(view: EditorView) = view.setAlign(Align.JUSTIFY)

    private fun editHeader(view: EditorView) = view.editHeaderFooter(true)

    private fun editFooter(view: EditorView) = view.editHeaderFooter(false)

    private fun insertTextBox(view: EditorView) = view.insertTextBox()

    private fun editMaster(view: EditorView) = view.editMaster()

    /**
     * true accepts the changes and false rejects them.
     */
    private fun acceptChange(view: EditorView) = view.resolveChanges(true)

    private fun rejectChange(view: EditorView) = view.resolveChanges(false)

    private fun nextChange(view: EditorView) = view.nextChange()

    // 메모 지우기
    private fun clearMemo(view: EditorView) = view.setMemo(null)

    /**
     * An offset of -1 moves to the previous memo and 1 moves to the next.
     */
    private fun previousMemo(view: EditorView) = view.gotoMemo(-1)

    private fun nextMemo(view: EditorView) = view.gotoMemo(1)

    private fun removeAllMemos(view: EditorView) = view.removeAllMemos()

    private fun openStyleGallery(owner: RibbonSpec, src: JComponent) = owner.styleGallery(src)

    private fun toggleTableHeader(view: EditorView): Boolean = view.tableToggleHeader()

    private fun tableBordersOf(m: TableOps.Edge, view: EditorView): Boolean = view.tableBorders(m)
}
