/*
 * Builds the editor's Swing dialogs and the small helpers behind them: a spelling-check window,
 * number spinners that convert points to millimetres or percent, a grid-row helper, a symbol
 * picker with a recent list and a name search, seeding of stored canned phrases, and table block
 * calculation messages. The spelling window keeps a mutable list of grouped hits in step with a
 * list model; every button edits the list and then rebuilds the model. The recent-symbol list is
 * shared object state, so it persists across symbol dialogs.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.Insets
import java.util.prefs.Preferences
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

object Dialogs {
    private val recentSymbols = ArrayList<String>()

    fun spellCheck(ed: EditorView) {
        val hits = ed.spellAll()
        if (hits.isEmpty()) {
            JOptionPane.showMessageDialog(ed.component,
                "고칠 곳을 찾지 못했어요.\n(모아오피스 맞춤법은 자주 틀리는 말 목록과 띄어쓰기·문법 규칙으로 검사합니다)",
                "맞춤법 검사", JOptionPane.INFORMATION_MESSAGE); return
        }
        // 잘못→올바름이 같은 것끼리 모은다(본문에 여러 번 나와도 한 줄).
        val groups = hits.groupBy { it.second.wrong to it.second.right }.entries.toMutableList()

        val model = DefaultListModel<String>()
        fun fill() {
            model.clear()
            // Each row shows the key's second part, then its first part, then the number of hits,
            // with backslashes turned into spaces for display.
            for ((k, v) in groups) model.addElement(
                "${k.second.replace("\\", " ")}    ${k.first.replace("\\", " ")}    ${v.size}"
            )
        }
        fill()
        val list = JList(model).apply { font = Moa.ui(13f); visibleRowCount = 10; selectedIndex = 0 }
        // 선택한 줄의 안내.
        val guide = JTextArea(2, 30).apply {
            isEditable = false; lineWrap = true; wrapStyleWord = true
            font = Moa.ui(12.5f); isOpaque = false; border = EmptyBorder(4, 2, 4, 2)
        }
        list.addListSelectionListener {
            // Skips the intermediate events fired while a mouse drag is still changing the
            // selection.
            if (it.valueIsAdjusting) return@addListSelectionListener
            spellCheckShowSel(groups, list, guide, ed)
        }

        fun one() {
            val sel = list.selectedIndex
            val g = groups.getOrNull(sel) ?: return
            // Replaces every occurrence of this wrong/right pair in the text, not just the
            // selected hit.
            ed.replaceAllSpell(g.key.first, g.key.second)
            groups.removeAt(sel); fill()
            // Keeps the cursor at the same row, clamped to the new end: removing row 2 of 3 leaves
            // 2 rows and selects row 1.
            if (model.size > 0) list.selectedIndex = sel.coerceAtMost(model.size - 1)
        }
        val bOne = MButton("바꾸기", null, BtnStyle.PRIMARY, onClick = { one() })
        val bAll = MButton("모두 바꾸기", null, BtnStyle.SECONDARY, onClick = {
            for (g in groups) ed.replaceAllSpell(g.key.first, g.key.second)
            groups.clear(); fill()
        })
        val bDict = MButton("사전에 넣기", null, BtnStyle.GHOST, onClick = {
            val sel = list.selectedIndex
            val g = groups.getOrNull(sel) ?: return@MButton
            Spell.addProhibit(g.key.first, g.key.second)
            groups.removeAt(sel); fill()
            if (model.size > 0) list.selectedIndex = sel.coerceAtMost(model.size - 1)
            ed.repaintAll()
        })
        // 무시 = 목록에서 치울 뿐.
        fun skip() {
            // With nothing selected the index is -1, so removeAt would throw; the guard returns
            // first.
            val sel = list.selectedIndex; if (sel < 0) return
            groups.removeAt(sel); fill()
            if (model.size > 0) list.selectedIndex = sel.coerceAtMost(model.size - 1)
        }
        val bOpts = MButton("설정…", null, BtnStyle.GHOST, onClick = { spellSettings(ed, 0) })
        val bSkip = MButton("무시", null, BtnStyle.GHOST, onClick = { skip() })

        // 입력하면서 검사 토글 — 틀린 곳을 빨간 밑줄로 본다.
        val toggle = check("입력하면서 빨간 밑줄로 보기", Spell.live).apply {
            // Repainting right away makes the red underlines appear or vanish without any new
            // typing.
            addActionListener { Spell.live = isSelected; ed.repaintAll() }
        }
        val panel = JPanel(BorderLayout(0, 8)).apply { isOpaque = false }
        panel.add(JLabel("자주 틀리는 말 ${hits.size}곳 — 항목을 고르면 문서에서 보여 줘요")
            .apply { font = Moa.ui(12.5f) }, BorderLayout.NORTH)
        panel.add(JScrollPane(list).apply { preferredSize = Dimension(420, 230) }, BorderLayout.CENTER)
        val south = JPanel(BorderLayout()).apply { isOpaque = false }
        south.add(guide, BorderLayout.NORTH)
        south.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false; add(bOne); add(bAll); add(bSkip); add(bDict); add(bOpts)
        }, BorderLayout.CENTER)
        south.add(toggle, BorderLayout.SOUTH)
        panel.add(south, BorderLayout.SOUTH)
        // Fills the guide for the row preselected at index 0 before the window opens; the listener
        // only fires on later changes.
        spellCheckShowSel(groups, list, guide, ed)
        frame(ed.component, "맞춤법 검사", panel, "닫기") { true }.isVisible = true
    }

    // pt 값을 mm(소수 한 자리)로 보여 주는 스피너.
    private fun pageSetupMm(v: Float) = num(Math.round(v / 2.8346457f * 10f) / 10f, 0.0, 100.0, 0.5).apply {
        // The "0.0" pattern shows one decimal place, matching the rounding above. Dividing by
        // 2.8346457 turns pt into mm: 72pt gives 25.4mm, times 10 is 254, rounded and divided by
        // 10 gives 25.4.
        editor = JSpinner.NumberEditor(this, "0.0")
    }

    // 차례 만들기 창의 한 줄: 다음 행에 왼쪽 정렬·가로 채움으로 붙인다.
    private fun tocRow(panel: JPanel, y: Ref.IntRef, c: Component) {
        panel.add(c, GridBagConstraints().apply {
            // The post-increment returns the current row and advances the shared counter, so
            // successive calls stack components downward.
            gridy = y.element++
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            insets = Insets(2, 0, 2, 0)
        })
    }

    private fun symbolsPut(ed: EditorView, recentGrid: JPanel, c: String) {
        ed.typeText(c)                                 // 커서 자리에 입력
        // 최근 것 앞으로(중복 제거, 최대 36개)
        recentSymbols.remove(c); recentSymbols.add(0, c)
        // The cap is 9×4 = 36 entries. Putting an existing symbol again moves it to the front
        // instead of duplicating it.
        while (recentSymbols.size > 9 * 4) recentSymbols.removeAt(recentSymbols.size - 1)
        // The grid is rebuilt from scratch, and each button calls back into this method so that it
        // also reorders the list.
        recentGrid.removeAll()
        for (r in recentSymbols)
            recentGrid.add(MButton(r, null, BtnStyle.TOOL, "‘$r’ 넣기") {
                symbolsPut(ed, recentGrid, r)
            }.apply { font = Moa.ui(17f); preferredSize = Dimension(38, 38) })
        recentGrid.revalidate(); recentGrid.repaint()
    }

    /** q 입력으로 찾은 글자들을 found 칸에 채운다. 코드로 읽히면 그 코드의 글자,
     *  3자 이상의 낱말이면 유니코드 문자 이름에 검색어가 들어간 글자(최대 240개). */
    private fun symbolsSearch(found: JPanel, q: JTextField, ed: EditorView, recentGrid: JPanel) {
        found.removeAll()
        val t = q.text.trim()
        val cps = mutableListOf<Int>()
        // 코드로 읽히면 → 그 코드의 글자 하나
        parse(t)?.let { cps += it }
        // 그 밖의 낱말 → 유니코드 문자 이름에 검색어가 들어간 글자를 모은다(최대 240개).
        if (t.length >= 3 && parse(t) == null) {
            var cp = 0x20
            // The scan walks code points from 0x20 up to below 0x2FFFF and stops once 4×60 = 240
            // matches are collected. Control characters and undefined code points are skipped.
            while (cp < 0x2FFFF && cps.size < 4 * 60) {
                if (java.lang.Character.isDefined(cp) && !java.lang.Character.isISOControl(cp)
                    && Character.getName(cp)?.contains(t, ignoreCase = true) == true) cps += cp
                cp++
            }
        }
        for (cp in cps) {
            val s = String(Character.toChars(cp))
            found.add(MButton(s, null, BtnStyle.TOOL,
                "U+%04X %s".format(cp, Character.getName(cp) ?: "")) {
                symbolsPut(ed, recentGrid, s)
            }.apply { font = Moa.ui(17f); preferredSize = Dimension(38, 38) })
        }
        found.revalidate(); found.repaint()
    }

    private fun autoTextLoad(model: DefaultListModel<String>, prefs: Preferences) {
        model.clear()
        for (k in prefs.keys().sorted()) model.addElement(k)
        // 비어 있으면 자주 쓰는 상용어구를 씨앗으로 넣는다
        if (model.isEmpty()) {
            // The seed keys are zero-padded ("00", "01", "02"), so the sorted key order below
            // keeps the phrases in their listed order.
            listOf("수고하셨습니다.", "감사합니다.", "붙임  1부.  끝.").forEachIndexed { i, v ->
                prefs.put("%02d".format(i), v)
            }
            for (k in prefs.keys().sorted()) model.addElement(k)
        }
    }

    private fun blockCalcRun(ed: EditorView, k: Int) {
        val r = ed.tableBlockCalc(k) ?: return
        val name = listOf("합계", "평균", "곱")[k]
        // Only the two cases below show a message. When numbers were found and result cells were
        // filled, the method stays silent.
        when {
            r.numbers == 0 -> MDialog.info(ed.component, "블록 계산",
                "고른 칸에 숫자가 없어요. 숫자가 든 칸을 고르세요.")
            r.filled == 0 -> MDialog.info(ed.component, "블록 $name",
                "$name: ${Text.fmt(r.total)}\n\n결과를 넣으려면 블록 마지막 줄(또는 마지막 칸)을 빈칸으로 함께 고르세요.")
        }
    }

    // 그림 크기: pt 값을 mm(소수 한 자리)로 보여 주는 스피너.
    private fun imagePropsMm(v: Float) = num(Math.round(v / 2.8346457f * 10f) / 10f, 3.0, 500.0, 1.0).apply {
        editor = JSpinner.NumberEditor(this, "0.0")
    }

    // 그림 자르기 비율(0~1)을 %(0~95) 스피너로.
    private fun imageCropPct(v: Float) = num((v * 100f).roundToInt(), 0.0, 95.0, 1.0)

    // 도형 크기: pt 값을 mm(소수 한 자리)로 보여 주는 스피너.
    private fun shapePropsMm(v: Float) = num(Math.round(v / 2.8346457f * 10f) / 10f, 0.0, 600.0, 1.0).apply {
        // Same pt-to-mm conversion as the page and image spinners, but this one allows up to
        // 600mm.
        editor = JSpinner.NumberEditor(this, "0.0")
    }
}
