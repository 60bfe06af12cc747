/*
 * Builds the editor's small dialogs for sorting paragraphs, inserting a formatted date, a Unicode
 * character, a stored phrase, or a block-calculation result. Each function assembles widgets with
 * the combo, label and form helpers. It passes them to frame with an action-button title and a
 * lambda that applies the choice to the EditorView and returns a Boolean, then shows the returned
 * window. Only the phrase dialog keeps state across runs, in a user Preferences node.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.prefs.Preferences
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer

object Dialogs {

    /** 기준(글자/숫자) × 차순(오름/내림) — 기본은 글자 오름차순. */
    fun sort(ed: EditorView) {
        val order = combo(listOf("오름차순(가→하, 1→9)", "내림차순(하→가, 9→1)"), "오름차순(가→하, 1→9)")
        val kind = combo(listOf("글자", "숫자"), "글자")
        frame(ed.component, "정렬", form(
            "정렬 형식" to order, "기준" to kind,
            "범위" to label(if (ed.hasSelection) "고른 문단" else "문서 전체 문단", 13f),
        ), "정렬") {
            // The second entry of each combo means descending or numeric, so index 1 turns into a
            // true flag.
            ed.sortParagraphs(order.selectedIndex == 1, kind.selectedIndex == 1); true
        }.isVisible = true
    }

    /** 지금 시각을 형식별로 미리 적어 두고, 골라서 커서 자리에 넣는다. */
    fun dateFormat(ed: EditorView) {
        val now = LocalDateTime.now()
        val pats = listOf("yyyy. M. d.", "yyyy년 M월 d일", "yyyy년 M월 d일 EEEE", "yyyy-MM-dd",
            "yyyy/MM/dd", "M월 d일 (E)", "yyyy. M. d. a h:mm", "yyyy-MM-dd HH:mm:ss", "a h시 m분")
        // Every pattern is formatted once, with the Korean locale, at the moment the dialog opens.
        // This makes E, EEEE and a render as Korean names, and the inserted text is this
        // pre-rendered string, not the time of the click.
        val shown = pats.map { DateTimeFormatter.ofPattern(it, Locale.KOREAN).format(now) }
        // Index 1 preselects the second pattern, so pressing the button without choosing still
        // inserts text.
        val list = JList(shown.toTypedArray()).apply { selectedIndex = 1; font = Moa.ui(14f); visibleRowCount = 9 }
        frame(ed.component, "날짜/시간 형식", JScrollPane(list).apply { preferredSize = Dimension(340, 250) },
            "넣기") {
            // With no selection nothing is inserted, yet the lambda still returns true.
            list.selectedValue?.let { ed.typeText(it) }; true
        }.isVisible = true
    }

    /** 유니코드 문자표 — 코드 → 글자 즉석 미리보기. 코드는 16진수(U+ 생략 가능). */
    fun unicode(ed: EditorView) {
        val f = MField(14, "예: AC00 또는 1F600")
        val prev = label(" ", 40f)
        f.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            // Runs on every insert, remove or attribute change, so the preview follows each
            // keystroke. Unparsable input shows a single space.
            fun u() { val cp = parse(f.text); prev.text = if (cp != null) String(Character.toChars(cp)) else " " }
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = u()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = u()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) = u()
        })
        frame(ed.component, "유니코드 문자표", form("코드(16진수)" to f, "미리 보기" to prev), "넣기") {
            // An invalid code returns false from the action and inserts nothing.
            val cp = parse(f.text) ?: return@frame false
            ed.typeText(String(Character.toChars(cp))); true
        }.isVisible = true
    }

    /**
     * For example, "U+AC00" is reduced to "AC00" and parsed as 0xAC00, which is accepted. Values
     * below 0x20 are rejected, as are values that are not valid code points, such as negatives or
     * anything above the Unicode maximum.
     */
    private fun parse(t: String): Int? {
        val s = t.trim().removePrefix("U+").removePrefix("u+")
        val cp = s.toIntOrNull(16) ?: return null
        return if (Character.isValidCodePoint(cp) && cp >= 0x20) cp else null
    }

    /** 상용구 등록/입력 — 자주 쓰는 말을 목록에 쌓아 두고 한 번에 넣는다.
     *  고른 글자가 있으면 그것을, 없으면 직접 적은 말을 등록한다. */
    fun autoText(ed: EditorView) {
        // Stored per user under this node path, so phrases survive restarts.
        val prefs = Preferences.userRoot().node("moa/autotext")
        val model = DefaultListModel<String>()
        // Rebuilds the model from scratch, adding the stored values in ascending string order of
        // their keys.
        fun load() { model.clear(); for (k in prefs.keys().sorted()) model.addElement(prefs.get(k, "")) }
        load()
        val list = JList(model)
        val r = DefaultListCellRenderer()
        list.cellRenderer = ListCellRenderer<String> { l, v, i, s, f -> r.getListCellRendererComponent(l, prefs.get(v, ""), i, s, f) }
        list.font = Moa.ui(13.5f); list.selectedIndex = 0
        val add = MButton("등록", null, BtnStyle.SECONDARY) {
            // A non-blank selection wins. The input dialog appears only otherwise, and a cancelled
            // dialog becomes an empty string, which stores nothing.
            val t = ed.selectedText().ifBlank {
                (JOptionPane.showInputDialog(ed.component, "등록할 말", "상용구 등록",
                    JOptionPane.PLAIN_MESSAGE) as? String).orEmpty()
            }
            // Zero-padding to 13 digits makes string order match numeric order, so the sort at
            // load follows registration time.
            if (t.isNotBlank()) { prefs.put("%013d".format(System.currentTimeMillis()), t); load() }   // 시간순(=등록 순)으로 쌓는다
        }
        val del = MButton("지우기", null, BtnStyle.GHOST) {
            list.selectedValue?.let { prefs.remove(it); load() }
        }
        val content = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(JScrollPane(list).apply { preferredSize = Dimension(380, 220) }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false; add(add); add(del)
                add(label("고른 글자가 있으면 그 글자를 등록합니다", 12f, color = Moa.inkFaint))
            }, BorderLayout.SOUTH)
        }
        frame(ed.component, "상용구", content, "넣기") {
            list.selectedValue?.let { ed.typeText(prefs.get(it, "")) }; true
        }.isVisible = true
    }

    /** 블록 계산 — 고른 칸이나 고른 글자 안의 숫자로 합계/평균/곱을 구해 결과를 써 넣는다. */
    fun blockCalc(ed: EditorView, kind: Int = -1) {
        // A cell selection takes a separate path. Kinds 0, 1 and 2 are sum, average and product.
        // The default of -1 shows the picker first.
        if (ed.hasCellSel) {
            if (kind in 0..2) { runBlockCalc(ed, kind); return }          // 계산 종류가 정해져 있으면 바로 실행
            val pick = combo(listOf("합계", "평균", "곱"), "합계")
            frame(ed.component, "블록 계산", form(
                "계산" to pick,
                "" to label("고른 칸의 마지막 빈 줄(또는 빈 칸)에 결과를 넣어요", 12f, color = Moa.inkFaint)),
                "넣기") { runBlockCalc(ed, pick.selectedIndex); true }.isVisible = true
            return
        }
        // If the selection yields the numbers 3 and 4, the options read sum 7, average 3.5 and
        // product 12.
        val xs = Text.numbers(ed.selectedText())
        if (xs.isEmpty()) { MDialog.info(ed.component, "블록 계산", "먼저 숫자가 든 부분을 고르세요."); return }
        // All three are computed up front so the combo labels can show the values. The product
        // fold starts from 1.0.
        val sum = xs.sum(); val avg = xs.average(); val prod = xs.fold(1.0) { a, b -> a * b }
        val opts = listOf("합계  " + Text.fmt(sum), "평균  " + Text.fmt(avg), "곱  " + Text.fmt(prod))
        // A kind outside 0..2 falls back to the sum.
        val pick = combo(opts, opts[if (kind in 0..2) kind else 0])
        frame(ed.component, "블록 계산", form(
            "숫자 개수" to label("${xs.size}개", 13f),
            "결과" to pick,
            "" to label("‘넣기’를 누르면 고른 부분 뒤에 결과를 넣습니다", 12f, color = Moa.inkFaint)),
            "넣기") {
            val v = listOf(sum, avg, prod)[pick.selectedIndex]
            // Collapsing to the end puts the result after the selection instead of replacing it.
            // The leading space separates it from the chosen text.
            ed.collapseToEnd(); ed.typeText(" " + Text.fmt(v)); true
        }.isVisible = true
    }

}
