/*
 * Turns the values of dialog widgets into editor changes. Each confirm callback reads its combo
 * boxes, spinners and check boxes and calls into EditorView, then returns true so the dialog can
 * close. The hyperlink callback returns false to keep its dialog open when no address can be
 * built. The apply helpers build a changed copy of the current image or shape block for the
 * editor's replace lambdas. The spelling callbacks keep a shared groups list row-aligned with the
 * list model. ColorBtn stores a packed ARGB int in which 0 means "none".
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Crop
import app.docviewer.api.ShapeKind
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextField

// This file shows part of the object Dialogs: the dialog builders' callbacks for block calc,
// image, shape, shape text, privacy, hyperlink, spelling and symbol edits, and the small
// widgets they share.
// Members of the object declared elsewhere and used here:
//   private fun f(s: JSpinner): Float
//   private fun symbolsPut(ed: EditorView, recentGrid: JPanel, c: String)
//   private fun blockCalcRun(ed: EditorView, k: Int)
//   private fun spellCheckFill(model: DefaultListModel<String>, groups: List<Map.Entry<Pair<String, String>, List<Pair<Int, Spell.Hit>>>>)
object Dialogs {
    // Shape kinds with their display names; set in the object's init block with the other members.
    private val SHAPE_NAMES: List<Pair<ShapeKind, String>>

    // ── 블록 계산식 — 고른 계산을 실행 ──
    private fun blockCalcConfirm(pick: JComboBox<*>, ed: EditorView): Boolean {
        // The combo box position is passed straight on as the calc index.
        blockCalcRun(ed, pick.selectedIndex)
        return true
    }

    // ── 그림 속성 — 회전 값 적용 ──
    private fun imagePropsRotate(rot: JSpinner, it: Block.Image): Block.Image =
        it.copy(rotDeg = f(rot))

    // ── 그림 자르기 — 비율을 유지하면 자르기 전 원래 크기를 기준으로 너비·높이를 다시 잡는다.
    private fun imageCropApply(keep: JCheckBox, nc: Crop, nl: Float, nr: Float, nt: Float, nb: Float, old: Block.Image): Block.Image {
        // A block with no crop yet is treated as a default Crop().
        val oc = old.crop ?: Crop()
        // The old crop is undone to get the full size: with widthPt 60, l 0.2 and r 0.2, the
        // visible fraction is 0.6, so fullW is 100. The 0.05 floor keeps the divisor positive, so
        // the full size is never more than 20 times the shown size.
        val fullW = old.widthPt / (1f - oc.l - oc.r).coerceAtLeast(0.05f)
        val fullH = old.heightPt / (1f - oc.t - oc.b).coerceAtLeast(0.05f)
        // With keep selected, the new size is the full size times the new visible fraction (fullW
        // 100, nl 0.1, nr 0 gives 90). A crop that trims nothing is stored as null.
        return if (keep.isSelected) {
            old.copy(
                widthPt = fullW * (1f - nl - nr),
                heightPt = fullH * (1f - nt - nb),
                crop = nc.takeIf { !it.none })
        } else {
            // Without keep, the size stays and only the crop changes.
            old.copy(crop = nc.takeIf { !it.none })
        }
    }

    // ── 그림 테두리 — 선 적용 또는 제거 ──
    private fun imageBorderApply(none: JCheckBox, width: JSpinner, col: ColorBtn, it: Block.Image): Block.Image =
        it.copy(border = if (none.isSelected) null else app.docviewer.api.Border(f(width), col.value))

    // ── 도형 속성 — 크기(mm → pt), 선, 채우기, 회전 적용 ──
    private fun shapePropsApply(w: JSpinner, h: JSpinner, rot: JSpinner, lineCol: ColorBtn, lineW: JSpinner,
                                fill: ColorBtn, k: ShapeKind, it: Block.Shape): Block.Shape =
        it.copy(
            shape = k,
            widthPt = f(w) * 2.8346457f,
            heightPt = f(h) * 2.8346457f,
            stroke = if (lineCol.value == 0) null else app.docviewer.api.Border(f(lineW), lineCol.value),
            fill = fill.value,
            rotDeg = f(rot))

    /**
     * The shape's size is in millimetres; 2.8346457 points per mm turns 10 mm into about 28.35 pt.
     * A line colour of 0 removes the stroke.
     */
    private fun shapePropsConfirm(kind: JComboBox<*>, ed: EditorView, wrap: JComboBox<*>, w: JSpinner, h: JSpinner,
                                  rot: JSpinner, lineCol: ColorBtn, lineW: JSpinner, fill: ColorBtn): Boolean {
        // The combo index picks from SHAPE_NAMES, so the combo's order must match that list. The
        // same holds for WRAPS below.
        val k = SHAPE_NAMES[kind.selectedIndex].first
        ed.replaceShape { shapePropsApply(w, h, rot, lineCol, lineW, fill, k, it) }
        ed.setWrap(EditorView.WRAPS[wrap.selectedIndex].first)
        return true
    }

    // ── 도형 글 — 글, 글자 크기·색·굵기, 정렬 적용. 글꼴이 없으면 기본 글꼴을 쓴다.
    private fun shapeTextApply(area: JTextArea, size: JSpinner, col: ColorBtn, bold: JCheckBox,
                               aligns: List<Align>, al: JComboBox<*>, it: Block.Shape): Block.Shape =
        it.copy(
            text = area.text.trimEnd(),
            textStyle = it.textStyle.copy(
                size = f(size),
                bold = bold.isSelected,
                color = col.value or 0xff000000.toInt(),
                fontFamily = it.textStyle.fontFamily ?: "맑은 고딕"),
            align = aligns[al.selectedIndex])

    // ── 개인 정보 가리기 — 0번 방식은 모두 가리고, 그 외는 앞 40%(최소 2자)만 남긴다.
    private fun privacyMask(style: JComboBox<*>, m: MatchResult): String {
        val v = m.value
        return if (style.selectedIndex == 0) {
            // In style 0, every letter and digit becomes '*' and separators stay, so
            // "010-1234-5678" becomes "***-****-****".
            v.map { if (it.isLetterOrDigit()) '*' else it }.joinToString("")
        } else {
            // keep is 40% of the length, rounded down, with a minimum of 2. For 13 characters, 5.2
            // gives 5, so "010-1" stays. For a 3-character match, 1.2 gives 1, which is raised to
            // 2.
            val keep = (v.length * 0.4).toInt().coerceAtLeast(2)
            v.take(keep) + v.drop(keep).map { if (it.isLetterOrDigit()) '*' else it }.joinToString("")
        }
    }

    private fun privacyConfirm(kinds: LinkedHashMap<String, Regex>, ed: EditorView, checks: List<JCheckBox>,
                               style: JComboBox<*>): Boolean {
        // n adds up the replacements over all the checked kinds for the final message.
        var n = 0
        // Check boxes pair with kinds by position, using the LinkedHashMap's insertion order.
        kinds.values.forEachIndexed { i, rx ->
            if (checks[i].isSelected) {
                n += ed.transformAll(rx) { privacyMask(style, it) }
            }
        }
        MDialog.info(ed.component, "개인 정보 찾아서 바꾸기",
            if (n == 0) "찾은 개인 정보가 없습니다." else "${n}곳을 바꾸었습니다.")
        return true
    }

    // ── 하이퍼링크 — 종류(웹 주소 · 이메일 · 책갈피 · 파일)에 맞게 주소를 만든다. 주소가 없으면 닫지 않는다.
    private fun hyperlinkConfirm(kind: JComboBox<*>, kinds: List<String>, addr: JTextField, markBox: JComboBox<*>,
                                 cur: String?, sel: String, ed: EditorView, text: JTextField, marks: List<String>): Boolean {
        val url = when (kind.selectedItem) {
            // The prefix is removed before it is added, so a typed "mailto:" is not doubled.
            kinds[1] -> addr.text.trim().takeIf { it.isNotEmpty() }?.let { "mailto:" + it.removePrefix("mailto:") }
            // Only a bookmark still found in marks gives a "#name" link.
            kinds[2] -> (markBox.selectedItem as? String)?.takeIf { marks.contains(it) }?.let { "#$it" }
            // Quotes around a pasted file path are stripped.
            kinds[3] -> addr.text.trim().removeSurrounding("\"").takeIf { it.isNotEmpty() }
            else -> addr.text.trim().takeIf { it.isNotEmpty() && it != "https://" }
                ?.let { if (it.contains("://")) it else "https://$it" }
        } ?: return false
        // 선택 없이 기존 링크 위에 있으면 먼저 그 링크를 지운다.
        if (cur != null && sel.isEmpty()) ed.setLink(null)
        // With no selection, the text field supplies the link text. With a selection, null is
        // passed for the text.
        ed.setLink(url, if (sel.isEmpty()) text.text else null)
        return true
    }

    // ── 맞춤법 설정 — 바꿀 말 한 줄 ──
    private fun spellSettingsLine(it: Pair<String, String>): CharSequence = "${it.first} → ${it.second}"

    // ── 맞춤법 검사 — 고른 말을 사용자 사전에 넣기 ──
    private fun spellCheckAccept(list: JList<String>, groups: MutableList<Map.Entry<Pair<String, String>, List<Pair<Int, Spell.Hit>>>>,
                                 ed: EditorView, model: DefaultListModel<String>) {
        // Group rows line up with list rows because spellCheckFill rebuilds the model from groups.
        val i = list.selectedIndex
        val g = groups.getOrNull(i) ?: return
        // The word (the key's first part) is added to a new userOk value, replacing the old one.
        Spell.userOk = Spell.userOk + g.key.first
        groups.removeAt(i)
        spellCheckFill(model, groups)
        ed.repaintAll()
        // The same row index is reselected, clamped to the new last row. Removing row 5 of 6
        // leaves 5 rows, so row 4 is selected.
        if (model.size() > 0) list.selectedIndex = i.coerceAtMost(model.size() - 1)
    }

    // ── 맞춤법 검사 — 고른 말을 무시 목록에 넣기 ──
    private fun spellCheckIgnore(list: JList<String>, groups: MutableList<Map.Entry<Pair<String, String>, List<Pair<Int, Spell.Hit>>>>,
                                 ed: EditorView, model: DefaultListModel<String>) {
        // This follows the same path as accept, but the word goes into Spell.ignored instead.
        val i = list.selectedIndex
        val g = groups.getOrNull(i) ?: return
        Spell.ignored += g.key.first
        groups.removeAt(i)
        spellCheckFill(model, groups)
        ed.repaintAll()
        if (model.size() > 0) list.selectedIndex = i.coerceAtMost(model.size() - 1)
    }

    // ── 기호 — 최근 기호 · 검색 결과 누르기 ──
    private fun symbolsRecentClick(r: String, ed: EditorView, recentGrid: JPanel) {
        // Recent-symbol and search-result clicks both go through symbolsPut.
        symbolsPut(ed, recentGrid, r)
    }

    private fun symbolsSearchClick(str: String, ed: EditorView, recentGrid: JPanel) {
        symbolsPut(ed, recentGrid, str)
    }

    // 색 고르기 버튼 — 0 은 "없음"(noneLabel)으로 그린다.
    private class ColorBtn(var value: Int, val noneLabel: String?) : JButton() {
        init {
            preferredSize = Dimension(110, 30)
            isFocusPainted = false
            font = Moa.ui(12f)
            // A chosen colour is ORed with an opaque alpha, so a chosen black is 0xff000000 and
            // never 0. That keeps 0 free to mean "none".
            addActionListener {
                ColorPopup.show(this, "색",
                    ColorPopup.swatches + ColorPopup.highlights + listOf(0x4472C4, 0x2F5597, 0xED7D31, 0x70AD47, 0xFFC000),
                    noneLabel) { c ->
                    value = if (c != null) c.rgb or 0xff000000.toInt() else 0
                    repaint()
                }
            }
        }

        override fun paintComponent(g0: Graphics) {
            super.paintComponent(g0)
            val g = g0 as Graphics2D
            // Value 0 draws the none label, or nothing if noneLabel is null. Any other value draws
            // a swatch inset 8 by 7 pixels with a grey outline.
            if (value == 0) {
                g.color = Moa.inkSoft
                g.font = Moa.ui(12f)
                g.drawString(noneLabel ?: "", 10, height / 2 + 5)
            } else {
                // The true flag makes Color read the alpha bits of value.
                g.color = Color(value, true)
                g.fillRect(8, 7, width - 16, height - 14)
                g.color = Color(0x999999)
                g.drawRect(8, 7, width - 16, height - 14)
            }
        }
    }

    /**
     * Builds a java.util.Vector from a Kotlin List.
     */
    private class Vector<T>(l: List<T>) : java.util.Vector<T>(l)
}
