/*
 * Helpers for the Swing dialogs: they turn dialog control state into text lines, list-model
 * entries, control visibility or editor calls. The list fillers always clear their
 * DefaultListModel and rebuild it. The spell-check filler and selection handler must be given the
 * same groups list, because a list row index is used straight as a group index. The paragraph
 * border and background colours sit in Ref.ObjectRef holders: colour callbacks write them and
 * paraShapeLambda8 reads them when it applies. The print handler checks the page selection and
 * then defers printing with SwingUtilities.invokeLater.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import app.docviewer.api.TabStop
import java.awt.Color
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.print.PrintService
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSpinner
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

// This file shows part 15 of 16 of the Dialogs object. This part holds helpers for
// the key, hyperlink, hanja, spelling, character, paragraph, tab, page-number, print
// and symbol dialogs.
// Used here, declared in other parts:
//   fun JSpinner.f(): Float
//   fun parseTabs(s: String): List<TabStop>
//   private fun symbolsPut(ed: EditorView, recentGrid: JPanel, c: String)
object Dialogs {

    /* ─────────────────────────  단축키  ───────────────────────── */

    private fun userKeysKeyText(ks: String?): String = ks?.let {
        // getKeyStroke returns null for an unparsable string, so null or invalid input ends at the
        // outer ?: and yields "". For example, "ctrl S" gives the modifier text plus "+" and the
        // key text, typically "Ctrl+S".
        KeyStroke.getKeyStroke(it)?.let { k ->
            val mod = InputEvent.getModifiersExText(k.modifiers)
            "${if (mod.isEmpty()) "" else "$mod+"}${KeyEvent.getKeyText(k.keyCode)}"
        }
    } ?: ""

    /**
     * Pairs are (command id, display name): the filter matches the display name
     * case-insensitively, and the key lookup uses the id.
     */
    private fun userKeysFill(
        model: DefaultListModel<Pair<String, String>>, search: JTextField,
        commands: List<Pair<String, String>>,
    ) {
        // Cleared first so each new search text replaces the earlier results instead of adding to
        // them.
        model.clear()
        val q = search.text.trim()
        // sortedBy is stable, so commands with an assigned key come first in their original order,
        // then the rest. The list is capped at 400 rows.
        val keys = UserKeys.all()
        // 지정된 단축키가 있는 명령을 위로
        commands.filter { q.isEmpty() || it.second.contains(q, ignoreCase = true) }
            .sortedBy { if (keys.containsKey(it.first)) 0 else 1 }
            .take(400).forEach { model.addElement(it) }
    }

    /* ─────────────────────────  하이퍼링크  ───────────────────────── */

    private fun hyperlinkSync(
        kind: JComboBox<String>, kinds: List<String>, addr: JTextField,
        markBox: JComboBox<String>, browse: MButton,
    ) {
        // Index 2 of kinds swaps the address field for the mark combo box, and index 3 shows the
        // browse button. kinds needs at least four entries.
        val bm = kind.selectedItem == kinds[2]
        addr.isVisible = !bm
        markBox.isVisible = bm
        browse.isVisible = kind.selectedItem == kinds[3]
        // Revalidating the parent re-lays out the panel after the visibility changes. With no
        // parent, nothing happens.
        addr.parent?.revalidate()
    }

    /* ─────────────────────────  한자 사전  ───────────────────────── */

    /** 한글 입력란의 글자를 한자 사전(사용자 → 내장) 에서 찾아 결과 라벨에 보인다. */
    private fun hanjaDictionaryLook(hangul: JTextField, found: JLabel) {
        // Input is trimmed before the lookup, so surrounding spaces never cause a miss.
        val w = hangul.text.trim()
        val b = Hanja.builtinWord(w)
        val u = Hanja.userWords()[w]
        found.text = when {
            // A single space rather than "" keeps the JLabel from collapsing to zero height.
            w.isEmpty() -> " "
            // A user entry wins, and the built-in entry is appended after a separator when both
            // exist.
            u != null -> tr("내 사전") + ": $u" + (b?.let { "  ·  " + tr("모아 사전") + ": $it" } ?: "")
            b != null -> tr("모아 사전") + ": $b"
            else -> tr("사전에 없는 낱말이에요")
        }
    }

    /** 목록을 사용자 사전에서 채운다. */
    private fun hanjaDictionaryFill(model: DefaultListModel<String>) {
        model.clear()
        // toSortedMap orders rows by the Hangul key, and each row is the key, two spaces, then the
        // stored value.
        Hanja.userWords().toSortedMap().forEach { (k, v) -> model.addElement("$k  $v") }
    }

    /* ─────────────────────────  맞춤법 검사  ───────────────────────── */

    /** 낱말별로 묶은 발견 내역을 한 줄씩 목록에 채운다. */
    private fun spellCheckFill(
        model: DefaultListModel<String>,
        groups: List<Map.Entry<Pair<String, String>, List<Pair<Int, Spell.Hit>>>>,
    ) {
        model.clear()
        // Each group must hold at least one occurrence, since first() is called. For example,
        // three occurrences give "(3곳)", and the first occurrence's why text is appended only when
        // it is non-empty.
        groups.forEach { (key, occ) ->
            val (word, suggestion) = key
            model.addElement("$word  →  $suggestion   (${occ.size}곳)" +
                occ.first().second.why.let { if (it.isEmpty()) "" else " · $it" })
        }
    }

    /** 목록에서 고른 발견 내역의 첫 위치로 이동하고 안내 문장을 보인다. */
    private fun spellCheckShowSel(
        groups: List<Map.Entry<Pair<String, String>, List<Pair<Int, Spell.Hit>>>>,
        list: JList<String>, guide: JTextArea, ed: EditorView,
    ) {
        // getOrNull turns the -1 of an empty selection into null, which clears the guide text.
        val g = groups.getOrNull(list.selectedIndex)
        if (g == null) { guide.text = ""; return }
        // Only the group's first occurrence is shown and selected: its Int component and the hit's
        // start and end go to selectRange.
        val (bi, h) = g.value.first()
        guide.text = tr("길잡이") + ": " + Spell.guide(h)
        ed.selectRange(bi, h.start, h.end)
    }

    /* ─────────────────────────  글자 모양  ───────────────────────── */

    private fun charShapeLambda3_0(
        color: Ref.ObjectRef<Color?>,
        preview: Component,
        c: Color?,
    ){
                    // A null text colour falls back to black, whereas the highlight callback below
                    // stores null as is.
                    color.element = c ?: Color.BLACK
                    preview.repaint()
                }

    private fun charShapeLambda4_0(
        hi: Ref.ObjectRef<Color?>,
        preview: Component,
        c: Color?,
    ){ hi.element = c; preview.repaint() }

    private fun charShapeLambda9_3(
        sz: Float,
        bo: Boolean,
        it2: Boolean,
        un: Boolean,
        st: Boolean,
        co: Int,
        fn: String,
        h: Int,
        ra: Int,
        sp: Int,
        su: Boolean,
        sb: Boolean,
        it: CharFmt,
    ): CharFmt {
        // copy keeps every CharFmt field not listed and replaces these twelve at once.
        return it.copy(size = sz, bold = bo, italic = it2, underline = un, strike = st, color = co,
            fontName = fn, highlight = h, ratio = ra, spacing = sp, superscript = su, subscript = sb)
    }

    /* ─────────────────────────  문단 모양  ───────────────────────── */

    private fun paraShapeLambda4_0(
        border: Ref.ObjectRef<Color?>,
        borderB: MButton,
        c: Color?,
    ){
                    // The button label shows whether a border colour is set. The holder is read
                    // later when the paragraph shape is applied.
                    border.element = c
                    borderB.text = if (c != null) "테두리 ●" else "테두리 없음"
                }

    private fun paraShapeLambda5_0(
        shade: Ref.ObjectRef<Color?>,
        shadeB: MButton,
        c: Color?,
    ){
                    shade.element = c
                    shadeB.text = if (c != null) "배경 ●" else "배경 없음"
                }

    private fun paraShapeLambda8(
        aligns: List<Pair<String?, Align>>,
        left: JSpinner,
        right: JSpinner,
        first: JSpinner,
        before: JSpinner,
        after: JSpinner,
        brk: JCheckBox,
        tabs: JTextField,
        kinds: List<Pair<String?, LineSpacing.Kind>>,
        ls: JSpinner,
        border: Ref.ObjectRef<Color?>,
        shade: Ref.ObjectRef<Color?>,
        widow: JCheckBox,
        ed: EditorView,
        align: JComboBox<*>,
        kind: JComboBox<*>,
    ): Boolean {
        // first() throws if the combo box's selected item matches no label in aligns.
        val a = aligns.first { it.first == align.selectedItem }.second
        // The spinner values are read in a fixed order, left, right, first, before, after, and
        // used by index in applyPara.
        val vals = listOf(left.f(), right.f(), first.f(),
            before.f(), after.f())
        val pb = brk.isSelected
        val tb = parseTabs(tabs.text)
        val k = kinds.first { it.first == kind.selectedItem }.second
        // For percent spacing, the value is rounded and clamped to 50..500 and lineSpacingPt
        // becomes 0. For other kinds, the points are clamped to 1..500 and lineSpacing stays as it
        // was. For example, 123.6 percent gives 124, and 0.5 points gives 1.
        val pct = k == LineSpacing.Kind.PERCENT_OF_FONT
        val l2 = if (pct) { ls.f().roundToInt().coerceIn(50, 500) } else null
        val lp = if (!pct) { ls.f().coerceIn(1f, 500f) } else 0f
        // 테두리·배경 — 고른 색은 불투명하게, 고르지 않았으면 0.
        val bd = border.element?.rgb?.or(0xFF000000.toInt()) ?: 0
        val sd = shade.element?.rgb?.or(0xFF000000.toInt()) ?: 0
        val wd = widow.isSelected
        ed.applyPara { p -> p.copy(align = a, lineSpacing = l2 ?: p.lineSpacing,
            indentLeft = vals[0], indentRight = vals[1], indentFirst = vals[2],
            spaceBefore = vals[3], spaceAfter = vals[4], pageBreakBefore = pb,
            tabStops = tb,
            lineSpacingKind = k, lineSpacingPt = lp,
            borderColor = bd, shadeColor = sd, widowOrphan = wd) }
        return true
    }

    /* ─────────────────────────  탭 위치  ───────────────────────── */

    private fun tabsTextLambda0(t: TabStop): CharSequence {
        // "%.1f" then removeSuffix(".0") drops a whole-number fraction. For example, 12.0 centred
        // gives "12C" and 12.5 right-aligned gives "12.5R". Any other alignment adds no letter.
        val pos = String.format("%.1f", t.pos).removeSuffix(".0")
        return pos + when (t.align) { Align.RIGHT -> "R"; Align.CENTER -> "C"; else -> "" }
    }

    /* ─────────────────────────  쪽 번호  ───────────────────────── */

    private fun pageNumbersLambda1(
        pos: List<Pair<String?, Pair<Boolean, Align>>>,
        ed: EditorView,
        deco: JCheckBox,
        where: JComboBox<*>,
    ): Boolean{
        // The label chosen in the combo box selects a (Boolean, Align) pair, and the Boolean is
        // passed as the first argument of pageNumbers.
        val (top, al) = pos.first { it.first == where.selectedItem }.second
        ed.pageNumbers(top, al, deco.isSelected); return true
    }

    /* ─────────────────────────  인쇄 선택지  ───────────────────────── */

    private fun printOptionsLambda12(
        cur: JRadioButton,
        ed: EditorView,
        some: JRadioButton,
        pagesF: JTextField,
        total: Int,
        nup: JComboBox<*>,
        services: List<PrintService>,
        oddEven: JComboBox<*>,
        printer: JComboBox<*>,
        wm: JTextField,
        copies: JSpinner,
        collate: JCheckBox,
    ): Boolean {
        // The current-page radio button wins over the typed range. With neither selected, all
        // pages from 1 to total are used.
        val pages = if (cur.isSelected) listOf(ed.getCurrentPage())
            else if (some.isSelected) PrintRange.parse(pagesF.text, total)
            else (1..total).toList()
        // Index 1 keeps odd pages and index 2 keeps even ones. For example, pages 1..5 with index
        // 2 give [2, 4].
        val filtered = when (oddEven.selectedIndex) {
            1 -> pages.filter { it % 2 == 1 }; 2 -> pages.filter { it % 2 == 0 }; else -> pages }
        // Returning false after the message leaves nothing printed when the filter empties the
        // list.
        if (filtered.isEmpty()) { MDialog.info(ed.component, tr("인쇄"), tr("인쇄할 쪽이 없어요. 쪽 번호를 확인해 주세요.")); return false }
        // Combo box index 1 maps to 2 pages per sheet, index 2 to 4, and anything else to 1.
        val nu = when (nup.selectedIndex) { 1 -> 2; 2 -> 4; else -> 1 }
        // A printer name with no matching service gives null, which is passed on unchanged.
        val svc = services.firstOrNull { it.name == printer.selectedItem }
        // The watermark, copies and collate values are read when the deferred block runs, not when
        // the handler returns. A blank watermark becomes null.
        SwingUtilities.invokeLater {
            ed.printWith(wm.text.trim().ifEmpty { null }, nu, filtered,
                (copies.value as Number).toInt(), collate.isSelected, svc)
        }; return true
    }

    /* ─────────────────────────  기호  ───────────────────────── */

    private fun symbolsLambda5_0(
        r: String,
        ed: EditorView,
        recentGrid: JPanel,
    ){ symbolsPut(ed, recentGrid, r) }

    /**
     * The Char becomes a one-character string, so both symbol callbacks share the same symbolsPut
     * path.
     */
    private fun symbolsLambda8(
        c: Char,
        ed: EditorView,
        recentGrid: JPanel,
    ){ symbolsPut(ed, recentGrid, c.toString()) }
}
