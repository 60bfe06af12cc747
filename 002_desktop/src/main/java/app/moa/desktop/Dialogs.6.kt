/*
 * Builds the Swing dialogs for four editor commands: a table of contents, an index, a memo and a
 * click-here field. Each function reads the editor's current state to fill its controls, then
 * passes a panel and an action block to frame. The action block writes the user's choices back to
 * the EditorView, and the returned window is shown at once.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField

object Dialogs {

    /** 차례 만들기 — 어떤 글자 모양으로 개요를 모을지 고른다. 고른 방식/스타일은 기억된다 */
    fun toc(ed: EditorView) {
        val o = ed.tocOpts
        val g = ButtonGroup()
        val r0 = JRadioButton(tr("개요 수준(제목 1·2·3 스타일)으로 모으기"), o.mode == 0); val r1 = JRadioButton(tr("고른 스타일로 모으기(위에서부터 1수준)"), o.mode == 1)
        val r2 = JRadioButton(tr("진하고 큰 글자를 제목으로 짐작"), o.mode == 2)
        g.add(r0); g.add(r1); g.add(r2); r0.font = Moa.ui(13f); r1.font = Moa.ui(13f); r2.font = Moa.ui(13f)
        // Lists candidate styles in this order: saved styles, then used styles, then the three
        // heading defaults, then user styles. distinct keeps the first occurrence, and blank names
        // and the body style are dropped. For example, saved ["제목 1"] and used ["바탕글", "제목 2"]
        // give ["제목 1", "제목 2", "제목 3", …user styles].
        val all = (o.styles + ed.usedStyles() + listOf("제목 1", "제목 2", "제목 3") + UserStyles.all().map { it.name }).distinct()
            .filter { it.isNotEmpty() && it != "바탕글" }
        // A box starts checked only if its name was among the previously saved styles.
        val boxes = all.map { n -> JCheckBox(n, n in o.styles).apply { font = Moa.ui(13f) } }
        val sp = JScrollPane(JPanel(GridBagLayout()).apply { boxes.forEachIndexed { i, b -> add(b, GridBagConstraints().apply { gridy = i; anchor = GridBagConstraints.WEST }) } }).apply { preferredSize = Dimension(280, 130) }
        val lv = num(o.maxLevel.toFloat(), 1.0, 7.0, 1.0)
        val p = JPanel(GridBagLayout()).apply {
            var y = 0
            // 한 줄에 하나씩 위에서부터 차례로 붙인다
            fun row(c: Component) { add(c, GridBagConstraints().apply { gridy = y++; anchor = GridBagConstraints.WEST }) }
            row(r0); row(r1); row(sp); row(r2); row(form(tr("모을 수준(1~7)") to lv))
        }
        frame(ed.component, tr("차례 만들기"), p, tr("만들기")) {
            // The radio buttons share one ButtonGroup, so at most one is selected, and mode falls
            // back to 0 when neither r1 nor r2 is selected.
            val mode = if (r1.isSelected) 1 else if (r2.isSelected) 2 else 0
            ed.tocOpts = EditorView.TocOpts(mode, boxes.filter { it.isSelected }.map { it.text }, lv.f().toInt().coerceIn(1, 7))
            ed.insertToc(); true
        }.isVisible = true
    }

    /** 찾아보기 만들기 — 적은 낱말로 색인을 만든다 */
    fun index(ed: EditorView) {
        val old = ed.indexWords(); val s = ed.selectedText().trim()
        // The selection is added only if it is non-blank, under 40 characters and on a single
        // line. distinct stops it from duplicating an existing word.
        val init = (old + listOfNotNull(s.takeIf { it.isNotEmpty() && it.length < 40 && !it.contains('\n') })).distinct()
        val area = JTextArea(init.joinToString("\n"), 10, 28)
        frame(ed.component, "찾아보기 만들기", JPanel(BorderLayout(0, 8)).apply {
            add(JLabel("<html>찾아보기에 넣을 낱말을 한 줄에 하나씩 적으세요.<br>" +
                "낱말이 나오는 쪽을 모아 문서 끝에 가나다순으로 넣습니다.<br>" +
                "모두 지우고 누르면 찾아보기를 지웁니다.</html>"), BorderLayout.NORTH)
            add(JScrollPane(area), BorderLayout.CENTER)
        }, "만들기") {
            // Commas also split words, so "apple, pear" yields "apple" and " pear", and the pieces
            // are not trimmed here.
            ed.insertIndex(area.text.split('\n', ','))
            true
        }.isVisible = true
    }

    /** 메모 넣기/고치기 — 고른 글자(없으면 커서가 있는 낱말)에 메모를 단다 */
    fun memo(ed: EditorView) {
        // A null result means no memo exists here, so the dialog inserts one; otherwise third
        // holds the existing text to edit.
        val cur = ed.memoAtCaret()
        val area = JTextArea(cur?.third ?: "", 6, 30).apply { lineWrap = true; wrapStyleWord = true; font = Moa.ui(13f) }
        frame(ed.component, if (cur == null) "메모 넣기" else "메모 고치기", JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(JLabel(if (cur == null) "고른 글자(없으면 커서가 있는 낱말)에 메모를 답니다."
                       else "메모 내용을 고치세요. 모두 지우면 메모를 없앱니다.").apply { font = Moa.ui(12f) }, BorderLayout.NORTH)
            add(JScrollPane(area), BorderLayout.CENTER)
        }, if (cur == null) "넣기" else "고치기") { ed.setMemo(area.text); true }.isVisible = true
    }

    /** 누름틀 넣기 — 안내문을 가진 입력칸을 넣는다 */
    fun clickHere(ed: EditorView) {
        val guide = JTextField("여기를 누르고 입력하세요", 24).apply { font = Moa.ui(13f) }
        val name = JTextField("", 24).apply { font = Moa.ui(13f) }
        frame(ed.component, "누름틀 넣기", form("안내문" to guide, "필드 이름" to name), "넣기") {
            // The field name is trimmed but the guide text is passed as typed.
            ed.insertClickHere(name.text.trim(), guide.text); true
        }.isVisible = true
    }
}
