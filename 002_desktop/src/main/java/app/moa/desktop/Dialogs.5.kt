/*
 * Builds the Swing dialogs for column layout, column-setting breaks, table row and column
 * insertion or removal, and user styles. Each function reads the current state from the EditorView
 * and uses it to preselect the combo boxes and spinners. It then hands frame a confirm action,
 * which reads the widgets and calls back into the editor. That action returns true after applying
 * a change and false when it refuses the input.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel

object Dialogs {

    /** 단 수·단 종류·단 사이 간격 대화상자. */
    fun columns(ed: EditorView) {
        val p = ed.curPageSetup
        // The column count is clamped to 1..4 so that it always maps to a label. For example, 6
        // columns selects "넷" at index 3, and selectedIndex + 1 turns the index back into the
        // count on save.
        val cols = combo(listOf("하나", "둘", "셋", "넷"), listOf("하나", "둘", "셋", "넷")[p.columns.coerceIn(1, 4) - 1])
        // A gap of zero or less falls back to 24pt as the starting value, within a 0 to 200 range.
        val gap = num(if (p.columnGap > 0f) p.columnGap else 24f, 0.0, 200.0, 1.0)
        val type = combo(listOf(tr("일반 단(신문처럼 이어서)"), tr("평행 단(단마다 따로, 단 나누기로 옆 단)")),
            listOf(tr("일반 단(신문처럼 이어서)"), tr("평행 단(단마다 따로, 단 나누기로 옆 단)"))[if (p.parallel) 1 else 0])
        frame(ed.component, "단 설정", form("단 수" to cols, "단 종류" to type, "단 사이 간격(pt)" to gap), "설정") {
            // Only columns, gap and the parallel flag change; every other field of the page setup
            // is carried over by copy.
            ed.page = p.copy(columns = cols.selectedIndex + 1, columnGap = f(gap), parallel = type.selectedIndex == 1)
            true
        }.isVisible = true
    }

    /** 커서 뒤부터 새 단 수와 단 종류로 단 설정을 나눈다. */
    fun columnSettingBreak(ed: EditorView) {
        // The default proposes a switch: one column when the page already has several, two
        // otherwise.
        val cols = combo(listOf("하나", "둘", "셋", "넷"), listOf("하나", "둘", "셋", "넷")[if (ed.curPageSetup.columns > 1) 0 else 1])
        val type = combo(listOf(tr("일반 단"), tr("평행 단")), listOf(tr("일반 단"), tr("평행 단"))[0])
        val info = JLabel(tr("커서 뒤 글부터 같은 쪽 아래에서 새 단 수로 이어 씁니다"))
        val panel = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(form("단 수" to cols, "단 종류" to type), BorderLayout.CENTER)
            add(info, BorderLayout.SOUTH)
        }
        frame(ed.component, "단 설정 나누기", panel, "나누기") {
            ed.columnSettingBreak(cols.selectedIndex + 1, type.selectedIndex == 1); true
        }.isVisible = true
    }

    /** 표에 줄/칸을 정한 개수만큼 추가한다. */
    fun tableAdd(ed: EditorView) {
        val where = combo(listOf(tr("위쪽에 줄"), tr("아래쪽에 줄"), tr("왼쪽에 칸"), tr("오른쪽에 칸")), listOf(tr("위쪽에 줄"), tr("아래쪽에 줄"), tr("왼쪽에 칸"), tr("오른쪽에 칸"))[1])
        // The model keeps the count between 1 and 50, so the loop below always runs at least once.
        val count = JSpinner(SpinnerNumberModel(1, 1, 50, 1)).apply {
            preferredSize = Dimension(110, 32)
            font = Moa.ui(13f)
        }
        frame(ed.component, tr("줄/칸 추가하기"), form(tr("넣을 곳") to where, tr("개수") to count), tr("추가")) {
            val n = (count.value as Int)
            repeat(n) {
                // Index 0 is a row above, 1 a row below, 2 a column left and 3 a column right; the
                // boolean passed picks the side.
                when (where.selectedIndex) {
                    0 -> ed.tableInsertRow(false)
                    1 -> ed.tableInsertRow(true)
                    2 -> ed.tableInsertCol(false)
                    else -> ed.tableInsertCol(true)
                }
            }
            true
        }.isVisible = true
    }

    /** 표에서 줄·칸이나 표 전체를 지운다. 줄/칸은 표 칸 안에 있을 때만 지운다. */
    fun tableRemove(ed: EditorView) {
        val what = combo(listOf(tr("줄"), tr("칸"), tr("표 전체")), listOf(tr("줄"), tr("칸"), tr("표 전체"))[0])
        frame(ed.component, tr("줄/칸 지우기"), form(tr("지울 것") to what), tr("지우기")) {
            // Only row and column deletion needs the caret inside cells; deleting the whole table
            // skips this check.
            if (what.selectedIndex < 2 && !ed.inCells) {
                ed.onMessage?.invoke(tr("지울 줄이나 칸 안을 누른 뒤 다시 하세요")); return@frame false
            }
            when (what.selectedIndex) {
                0 -> ed.tableDeleteRows()
                1 -> ed.tableDeleteCols()
                else -> ed.tableDelete()
            }
            true
        }.isVisible = true
    }

    /** 지금 문단의 서식을 개요 수준과 함께 새 스타일로 저장한다.
     *  이름이 비었거나 이미 있는 스타일이면 만들지 않고, 만들면 [changed] 를 부른다. */
    fun newStyle(ed: EditorView, changed: () -> Unit = {}) {
        val name = JTextField(ed.styleNow().ifEmpty { "" }.toString(), 16).apply { font = Moa.ui(13f) }
        // Index 0 means no outline and indexes 1 to 7 are outline levels, so the clamped current
        // level is used directly as the index, and the chosen index is passed on as the level.
        val ol = combo(listOf(tr("개요 아님")) + (1..7).map { tr("개요 %d").replace("%d", "$it") }, listOf(tr("개요 아님")) + (1..7).map { tr("개요 %d").replace("%d", "$it") }[ed.paraFmtNow().outline.coerceIn(0, 7)])
        val info = JLabel(tr("지금 문단의 글꼴·크기·색·정렬·여백·줄 간격을 이 이름으로 저장해요"))
        val panel = JPanel(BorderLayout(0, 8)).apply {
            add(form(tr("스타일 이름") to name, tr("개요 수준") to ol), BorderLayout.CENTER)
            add(info, BorderLayout.SOUTH)
        }
        frame(ed.component, tr("새 스타일"), panel, tr("만들기")) {
            val nm = name.text.trim()
            // An empty trimmed name or one already in STYLES returns false without saving or
            // calling changed.
            if (nm.isNotEmpty() && nm !in EditorView.STYLES) { ed.saveStyleFromCaret(nm, ol.selectedIndex); changed(); true } else false
        }.isVisible = true
    }

    /** 내가 만든 스타일을 지운다. */
    fun deleteStyle(ed: EditorView) {
        val names = UserStyles.all().map { it.name }
        // With no user styles, only a message is shown and no dialog opens.
        if (names.isEmpty()) { ed.onMessage?.invoke(tr("내가 만든 스타일이 없어요")); return }
        val sel = combo(names, names.first())
        frame(ed.component, tr("내 스타일 지우기"), form(tr("스타일") to sel), tr("지우기")) {
            UserStyles.remove(sel.selectedItem as String); true
        }.isVisible = true
    }
}
