/*
 * Builds the character-shape and paragraph-shape dialogs for an EditorView. Each one reads the
 * current format with charFmtNow or paraFmtNow and seeds spinners, combos, checkboxes and colour
 * buttons from it. It lays them out with form and passes the panel to frame together with a block.
 * Chosen colours sit in local vars that both the ColorPopup callbacks and that block capture. The
 * block reads every control, turns colours into opaque ARGB ints where 0 means none, and hands a
 * copy-transform to applyChar or applyPara.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.LineSpacing
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextField

/** 글자/문단 모양 대화상자. */
object Dialogs {

    /**
     * Inside Dialogs this private class shadows java.util.Vector, so combo's Vector(items) copies
     * the list into it and picks the JComboBox constructor that takes a Vector; both overrides
     * only delegate to super.
     */
    private class Vector<T>(l: List<T>) : java.util.Vector<T>(l) {
        public override val size: Int get() = super.size
        public override fun removeAt(index: Int): T = super.removeAt(index)
    }

    /** 스피너 값을 Number로 읽어 Float로 돌려준다. */
    private fun JSpinner.f(): Float = (value as Number).toFloat()

    /**
     * Transparent, so the panel background shows through, and it uses the same Moa.ui(13f) font as
     * the combos.
     */
    private fun check(t: String, v: Boolean) = JCheckBox(t, v).apply {
        isOpaque = false; font = Moa.ui(13f)
    }

    /**
     * sel is set as the selected item before the box is shown; the 200x32 preferred size gives
     * every combo in the form the same footprint.
     */
    private fun <T> combo(items: List<T>, sel: T): JComboBox<T> =
        JComboBox(Vector(items)).apply {
            selectedItem = sel; font = Moa.ui(13f)
            preferredSize = java.awt.Dimension(200, 32)
        }

    // ── 글자 모양 ─────────────────────────────────────────────────

    fun charShape(ed: EditorView) {
        val f = ed.charFmtNow()
        // distinct keeps the first occurrence of a name found in both lists, so common fonts keep
        // their order.
        val common = (FontList.common() + FontList.korean).distinct()
        val font = combo(common, f.font ?: "함초롬바탕").also { it.isEditable = true }
        val size = num(f.size, 1.0, 400.0, 0.5)
        val ratio = num(f.ratio, 50.0, 200.0, 1.0)
        val spacing = num(f.spacing, -50.0, 50.0, 1.0)
        val bold = check("진하게", f.bold); val it = check("기울임", f.italic)
        val ul = check("밑줄", f.underline); val st = check("취소선", f.strike)
        val isSup = check("위 첨자", f.sup); val isSub = check("아래 첨자", f.sub)
        // Together with the next listener this makes superscript and subscript mutually exclusive:
        // ticking one clears the other, while both may stay unticked.
        isSup.addActionListener { if (isSup.isSelected) isSub.isSelected = false }
        isSub.addActionListener { if (isSub.isSelected) isSup.isSelected = false }
        // OR-ing in 0xFF000000 forces full alpha, e.g. 0x336699 becomes 0xFF336699; a highlight of
        // 0 means none and becomes null.
        var color = Color(f.color or 0xFF000000.toInt(), true)
        var hi = if (f.highlight != 0) Color(f.highlight or 0xFF000000.toInt(), true) else null
        // 현재 선택한 글꼴·크기·속성·색으로 견본 글자를 그린다.
        val preview = object : JComponent() {
            init {
                preferredSize = java.awt.Dimension(0, 64)
            }

            override fun paintComponent(g: Graphics) {
                // Draws on a copy so the hint and font changes do not leak into the caller's
                // Graphics; the copy is released at the end.
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                var style = Font.PLAIN
                if (bold.isSelected) style = style or Font.BOLD
                if (it.isSelected) style = style or Font.ITALIC
                val name = font.selectedItem as? String ?: "함초롬바탕"
                // deriveFont takes the float spinner value, so fractional sizes such as 10.5pt
                // survive, which the int Font constructor cannot express.
                g2.font = Font(name, style, 1).deriveFont(size.f())
                val text = "가나다라 AaBb 123"
                val fm = g2.fontMetrics
                val w = fm.stringWidth(text)
                // Centres horizontally, e.g. width 300 and text 200 give x = 50; text wider than
                // the component clamps to 0 and is clipped on the right.
                val x = ((width - w) / 2).coerceAtLeast(0)
                // Baseline that centres the ascent-descent box, e.g. height 64, ascent 20, descent
                // 5 gives (64+20-5)/2 = 39 with integer division.
                val y = (height + fm.ascent - fm.descent) / 2
                hi?.let { h -> g2.color = h; g2.fillRect(x, y - fm.ascent, w, fm.height) }
                g2.color = color
                g2.drawString(text, x, y)
                // Underline sits 2px below the baseline; strikethrough sits a third of the ascent
                // above it.
                if (ul.isSelected) g2.drawLine(x, y + 2, x + w, y + 2)
                if (st.isSelected) {
                    val m = y - fm.ascent / 3
                    g2.drawLine(x, m, x + w, m)
                }
                g2.dispose()
            }
        }
        val colorBtn = MButton("글자 색", null, BtnStyle.GHOST).also { btn ->
            btn.addActionListener {
                // A null pick, the 기본(검정) entry, resets the colour to black rather than clearing
                // it.
                ColorPopup.show(btn, "글자 색", ColorPopup.swatches, "기본(검정)") { c ->
                    color = c ?: Color(0, 0, 0); preview.repaint()
                }
            }
        }
        val hiBtn = MButton("형광펜", null, BtnStyle.GHOST).also { btn ->
            btn.addActionListener {
                ColorPopup.show(btn, "형광펜", ColorPopup.highlights, "형광펜 없음") { c ->
                    hi = c; preview.repaint()
                }
            }
        }
        // 실시간 미리보기 갱신.
        for (x in listOf(bold, it, ul, st)) x.addActionListener { preview.repaint() }
        size.addChangeListener { preview.repaint() }; font.addActionListener { preview.repaint() }

        val right = JPanel(BorderLayout(0, 14)).apply { isOpaque = false }
        val faces = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply {
            isOpaque = false; add(bold); add(it); add(ul); add(st)
        }
        val scripts = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply {
            isOpaque = false; add(isSup); add(isSub)
        }
        val tints = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false; add(colorBtn); add(hiBtn)
        }
        right.add(form(
            "글꼴" to font, "크기(pt)" to size, "장평(%)" to ratio, "자간(%)" to spacing,
            "속성" to faces, "첨자" to scripts, "색" to tints
        ), BorderLayout.CENTER)
        right.add(preview, BorderLayout.SOUTH)
        frame(ed.component, "글자 모양", right) {
            // Inside takeIf, it is the lambda argument, not the italic checkbox; blank or
            // non-string entries become null.
            var doc = (font.selectedItem as? String)?.takeIf { it.isNotBlank() }
                ?.let { FontList.docName(it) }
            if (doc == "함초롬바탕") doc = null
            // Every control is read into a local before applyChar, because inside that lambda it
            // refers to the format being copied, not the italic checkbox.
            val sz = size.f(); val b = bold.isSelected; val i2 = it.isSelected
            val u = ul.isSelected; val s2 = st.isSelected
            val col = color.rgb or 0xFF000000.toInt()
            // Having no highlight becomes 0, while a chosen black highlight stays 0xFF000000, so
            // the two never collide.
            val h = hi?.let { x -> x.rgb or 0xFF000000.toInt() } ?: 0
            // toInt truncates toward zero, e.g. 99.7 becomes 99, and the result is clamped to the
            // spinner ranges.
            val r = ratio.f().toInt().coerceIn(50, 200)
            val sp = spacing.f().toInt().coerceIn(-50, 50)
            val sup2 = isSup.isSelected; val sub2 = isSub.isSelected
            ed.applyChar {
                it.copy(font = doc, size = sz, bold = b, italic = i2,
                    underline = u, sup = sup2, sub = sub2, strike = s2,
                    color = col, highlight = h, ratio = r, spacing = sp)
            }
            true
        }.isVisible = true
    }

    // ── 문단 모양 ─────────────────────────────────────────────────

    fun paraShape(ed: EditorView) {
        val p = ed.paraFmtNow()
        val alignList = listOf("양쪽" to Align.JUSTIFY, "왼쪽" to Align.LEFT,
            "가운데" to Align.CENTER, "오른쪽" to Align.RIGHT, "배분" to Align.DISTRIBUTE)
        // first requires p.align to be one of these five values; unlike the line-spacing kind,
        // there is no fallback.
        val align = combo(alignList.map { it.first },
            alignList.first { it.second == p.align }.first)
        val left = num(p.indentLeft, 0.0, 400.0, 1.0)
        val right = num(p.indentRight, 0.0, 400.0, 1.0)
        val first = num(p.firstLine, -200.0, 200.0, 1.0)
        val above = num(p.spaceBefore, 0.0, 200.0, 1.0)
        val below = num(p.spaceAfter, 0.0, 200.0, 1.0)
        val kindList = listOf("글자에 따라(%)" to LineSpacing.Kind.PERCENT_OF_FONT,
            "고정 값(pt)" to LineSpacing.Kind.FIXED, "최소(pt)" to LineSpacing.Kind.AT_LEAST)
        val kind = combo(kindList.map { it.first },
            kindList.firstOrNull { it.second == p.lineKind }?.first ?: kindList[0].first)
        // The spinner is seeded from lineSpacing for the percent kind and from linePt otherwise;
        // the 1 to 500 range serves both units.
        val lineVal = num(
            if (p.lineKind == LineSpacing.Kind.PERCENT_OF_FONT) p.lineSpacing else p.linePt,
            1.0, 500.0, 1.0)
        val pageBreak = check("이 문단 앞에서 쪽 나누기", p.pageBreakBefore)
        val widow = check("외톨이줄 보호", p.widow)
        var border = if (p.border != 0) Color(p.border or 0xFF000000.toInt(), true) else null
        var shade = if (p.shade != 0) Color(p.shade or 0xFF000000.toInt(), true) else null
        // The button text shows whether a border colour is set and is updated from the popup
        // callback.
        val borderBtn = MButton(if (border != null) "테두리 ●" else "테두리 없음",
            null, BtnStyle.GHOST).also { btn ->
            btn.addActionListener {
                ColorPopup.show(btn, "문단 테두리 색", ColorPopup.swatches,
                    "테두리 없음") { c -> border = c; btn.text = if (c != null) "테두리 ●" else "테두리 없음" }
            }
        }
        val shadeBtn = MButton(if (shade != null) "배경 ●" else "배경 없음",
            null, BtnStyle.GHOST).also { btn ->
            btn.addActionListener {
                ColorPopup.show(btn, "문단 배경색", ColorPopup.highlights,
                    "배경 없음") { c -> shade = c; btn.text = if (c != null) "배경 ●" else "배경 없음" }
            }
        }
        // Tab stops are edited as text through tabsText and read back with parseTabs; the tooltip
        // gives the expected format.
        val tabs = JTextField(tabsText(p.tabs), 18).apply {
            font = Moa.ui(13f)
            toolTipText = "pt 단위, 쉼표로 나눔 · 뒤에 R 오른쪽 탭, C 가운데 탭 (예: 54, 200R)"
        }
        val tint = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false; add(borderBtn); add(shadeBtn)
        }
        val content = form(
            "정렬" to align,
            "왼쪽 여백(pt)" to left, "오른쪽 여백(pt)" to right,
            "첫 줄(pt, −는 내어쓰기)" to first,
            "문단 위(pt)" to above, "문단 아래(pt)" to below,
            "줄 간격 종류" to kind, "줄 간격(% 또는 pt)" to lineVal,
            "탭 위치(pt)" to tabs, "테두리/배경" to tint,
            "" to pageBreak, " " to widow
        )
        frame(ed.component, "문단 모양", content) {
            // Maps the selected label back to its enum; the combo is not editable, so the label is
            // always one of the listed ones.
            val a = alignList.first { it.first == align.selectedItem }.second
            val lk = kindList.first { it.first == kind.selectedItem }
            ed.applyPara {
                it.copy(
                    align = a, firstLine = first.f(),
                    indentLeft = left.f(), indentRight = right.f(),
                    spaceBefore = above.f(), spaceAfter = below.f(),
                    lineKind = lk.second,
                    lineSpacing = if (lk.second == LineSpacing.Kind.PERCENT_OF_FONT) lineVal.f() else it.lineSpacing,
                    linePt = if (lk.second != LineSpacing.Kind.PERCENT_OF_FONT) lineVal.f() else it.linePt,
                    tabs = parseTabs(tabs.text),
                    pageBreakBefore = pageBreak.isSelected, widow = widow.isSelected,
                    border = border?.let { c -> c.rgb or 0xFF000000.toInt() } ?: 0,
                    shade = shade?.let { c -> c.rgb or 0xFF000000.toInt() } ?: 0,
                )
            }
            true
        }.isVisible = true
    }

}
