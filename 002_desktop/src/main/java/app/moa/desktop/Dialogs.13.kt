/*
 * Builds two Swing windows for the editor, each shown through the shared frame helper. The Hanja
 * window keeps its Hangul field, Hanja field, status label and list of user words in step: edits
 * rerun the lookup, and each button writes through Hanja, then refreshes the list and label. The
 * spelling window loads the current Spell flags and user lists into widgets and writes them back
 * only when its confirm action runs.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

object Dialogs {

    /** 한자 낱말 사전. 한글 낱말 → 한자 낱말을 직접 넣어 내 사전에 기억시킨다. 한글 칸을 고칠 때마다
     *  사전에 있는지 바로 알려 준다. */
    fun hanjaDictionary(ed: EditorView) {
        // Only a one-line selection of 1 to 20 characters seeds the fields, so a 25-character
        // selection leaves both blank.
        val sel = ed.selectedText().trim().let { if (it.length in 1..20 && '\n' !in it) it else "" }
        val hanjaInSel = sel.any { Hanja.isHanja(it) }
        // A selection containing any Hanja is taken as the Hanja word and its Hangul reading fills
        // this field; otherwise the selection is the Hangul word and its lookup, or empty, fills
        // the Hanja field.
        val hangul = JTextField(if (hanjaInSel) Hanja.toHangul(sel) else sel, 12).apply { font = Moa.ui(13f) }
        val hanja = JTextField(if (hanjaInSel) sel else (Hanja.word(sel) ?: ""), 12).apply { font = Moa.ui(13f) }
        val found = JLabel(" ").apply { font = Moa.ui(12.5f) }
        fun look() {
            val han = hangul.text.trim()
            // Lookup runs only when every character is a precomposed Hangul syllable, so a Latin
            // letter or lone jamo resets the label.
            if (han.isEmpty() || !han.all { it.code in 0xAC00..0xD7A3 }) { found.text = tr(" "); return }
            val h = Hanja.word(han)
            found.text = (if (h != null) tr("사전에 있음") + ": $han → $h" else tr("사전에 없음 — 한자를 적어 [넣기]를 누르세요"))
        }
        // All three events rerun look, so the status follows typing, pasting and deleting alike.
        hangul.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = look()
            override fun removeUpdate(e: DocumentEvent) = look()
            override fun changedUpdate(e: DocumentEvent) = look()
        })
        look()
        // 내 사전 낱말 목록 — 고른 항목을 누르면 칸에 채워져 고칠 수 있다.
        val model = DefaultListModel<String>()
        // Each row is the key, two spaces, then the value, sorted by key; the selection and delete
        // handlers split rows on that same two-space separator.
        fun fill() { model.clear(); Hanja.userWordsSnapshot.entries.sortedBy { it.key }.forEach { model.addElement("${it.key}  ${it.value}") } }
        fill()
        val list = JList(model).apply { font = Moa.ui(13f); visibleRowCount = 8 }
        list.addListSelectionListener {
            val pick = list.selectedValue ?: return@addListSelectionListener
            hangul.text = pick.substringBefore("  ")
            hanja.text = pick.substringAfter("  ")
        }
        // 넣기/지우기는 눌러도 창을 닫지 않는다.
        val addBtn = MButton("넣기", null, BtnStyle.PRIMARY) {
            val han = hangul.text.trim()
            val han2 = hanja.text.trim()
            // Needs an all-syllable Hangul word and a Hanja field with at least one Hanja
            // character; otherwise the label shows a prompt instead.
            if (han.isNotEmpty() && han2.isNotEmpty() && han.all { it.code in 0xAC00..0xD7A3 } && han2.any { Hanja.isHanja(it) }) {
                Hanja.putUserWord(han, han2); fill(); look()
            } else found.text = tr("한글 낱말과 한자 낱말을 넣으세요")
        }
        val delBtn = MButton("지우기", null, BtnStyle.GHOST) {
            // Removal uses the Hangul part of the selected row, not the text fields.
            list.selectedValue?.let { Hanja.removeUserWord(it.substringBefore("  ")); fill(); look() }
        }
        val body = JPanel(BorderLayout(0, 8)).apply { isOpaque = false }
        body.add(
            JPanel(BorderLayout(0, 4)).apply { isOpaque = false }.also { top ->
                top.add(form(tr("한글 낱말") to hangul, tr("한자 낱말") to hanja), BorderLayout.CENTER)
                top.add(found, BorderLayout.SOUTH)
            }, BorderLayout.NORTH
        )
        body.add(
            JPanel(BorderLayout(0, 4)).apply { isOpaque = false }.also { mid ->
                mid.add(JLabel(tr("내 사전 낱말")), BorderLayout.NORTH)
                mid.add(JScrollPane(list).apply { preferredSize = Dimension(320, 170) }, BorderLayout.CENTER)
            }, BorderLayout.CENTER
        )
        body.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = false; add(addBtn); add(delBtn) }, BorderLayout.SOUTH)
        // The close action only returns true, since the buttons have already stored every change.
        frame(ed.component, "한자 단어 사전", body, "닫기") { true }.isVisible = true
    }

    /** 맞춤법 검사·교정 설정과 사용자 사전. [tab]으로 처음 열 칸을 고른다(0=선택 사항, 1=사용자 사전).
     *  [설정]을 누르면 바뀐 값을 적용하고 편집기를 다시 그린다. */
    fun spellSettings(ed: EditorView, tab: Int = 0) {
        val cbWords = check("자주 틀리는 말 목록으로 검사", Spell.useWords)
        val cbGrammar = check("띄어쓰기·문법 규칙으로 검사(‘할수있다’ → ‘할 수 있다’ 등)", Spell.useGrammar)
        val cbLive = check("입력하면서 빨간 밑줄로 보기", Spell.live)

        val ok = JTextArea(Spell.userOk.joinToString("\n"), 8, 16).apply { font = Moa.ui(13f) }
        val fix = JTextArea(Spell.userRules.joinToString("\n") { "${it.first} → ${it.second}" }, 8, 22).apply { font = Moa.ui(13f) }

        val pick = JPanel(GridLayout(0, 1, 0, 6)).apply { isOpaque = false; border = EmptyBorder(8, 8, 8, 8); add(cbWords); add(cbGrammar); add(cbLive) }
        val userPane = JPanel(GridLayout(1, 2, 10, 0)).apply { isOpaque = false; border = EmptyBorder(8, 8, 8, 8) }
        userPane.add(JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            add(JLabel(tr("맞는 말로 둘 낱말(한 줄에 하나)")), BorderLayout.NORTH)
            add(JScrollPane(ok), BorderLayout.CENTER)
        })
        userPane.add(JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            add(JLabel(tr("내가 고칠 말(틀린 말 → 바른 말)")), BorderLayout.NORTH)
            add(JScrollPane(fix), BorderLayout.CENTER)
        })
        // The tab index is clamped, so any value above 1 opens the user dictionary and negatives
        // open the options.
        val tabs = JTabbedPane().apply { font = Moa.ui(13f); addTab(tr("선택 사항"), pick); addTab(tr("사용자 사전"), userPane); selectedIndex = tab.coerceIn(0, 1) }
        frame(ed.component, "맞춤법 검사/교정 설정", tabs, "설정") {
            Spell.useWords = cbWords.isSelected; Spell.useGrammar = cbGrammar.isSelected; Spell.live = cbLive.isSelected
            // Lines are kept as typed, blank ones included.
            Spell.userOk = ok.text.split('\n')
            Spell.userRules = fix.text.split('\n').mapNotNull {
                // Splits on an arrow, "->" or a tab; only two non-empty, differing parts form a
                // rule, so "a → b → c" and "x → x" are dropped.
                val p = it.split("→", "->", "\t").map { s -> s.trim() }
                if (p.size == 2 && p[0].isNotEmpty() && p[1].isNotEmpty() && p[0] != p[1]) p[0] to p[1] else null
            }
            // Repaints so the underlines reflect the new settings at once.
            ed.repaintAll()
            true
        }.isVisible = true
    }
}
