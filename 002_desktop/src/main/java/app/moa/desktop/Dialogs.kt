/*
 * Supplies the shared pieces for the app's modal settings dialogs: ordered lookup tables for paper
 * sizes, license notice sentences, view background colours, shape names and shortcut labels, plus
 * helpers that build dialogs. A caller lays out its controls with form, creating numeric fields
 * with num, and passes that panel to frame as the content. frame wraps the content with a title, a
 * cancel and confirm row, and Enter and Escape handling. recentSymbols is mutable state held by
 * the singleton and shared by every caller for the life of the process.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.Crop
import app.docviewer.api.LineSpacing
import app.docviewer.api.ShapeKind
import app.docviewer.api.TabStop
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.prefs.Preferences
import javax.imageio.ImageIO
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 글자/문단 모양 대화상자. */
/** 다이얼로그/패널 공통 헬퍼 — 대화상자 본문을 같은 결로 짠다. */
/**
 * 문서 속성·도구 대화상자 — 별도 창(JDialog)으로 띄움.
 */
/** 작은 입력창들을 한 곳에서 여는 다이얼로그 모음. */
/** 공용 모달 유틸 */
object Dialogs {

    /**
     * A linked map keeps this order for the combo and for the matching search in pageSetup.
     */
    /**
     * Insertion order is kept, so iteration yields sizes in the written order; each value is width
     * to height in millimetres, and letter and legal keep exact fractions while their labels show
     * rounded figures.
     */
    private val papers = linkedMapOf(
        "A4 (210×297mm)" to (210f to 297f),
        "A3 (297×420mm)" to (297f to 420f),
        "A5 (148×210mm)" to (148f to 210f),
        "B5 (182×257mm)" to (182f to 257f),
        "B4 (257×364mm)" to (257f to 364f),
        "레터 (216×279mm)" to (215.9f to 279.4f),
        "리걸 (216×356mm)" to (215.9f to 355.6f),
    )
    /**
     * Points per millimetre (72 pt per inch over 25.4 mm); for example, A4 width 210 × this ≈
     * 595.3 pt.
     */
    private const val MM = 2.8346457f // pt 1mm

        // 최근에 고른 문자 — 메모리에만 둡니다.
    // ---------- 최근 사용 기호 ----------
    private val recentSymbols = ArrayList<String>()

    // ---------- CC 라이선스 본문 ----------
    val ccl = linkedMapOf(
        "저작자표시(BY)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시 4.0 국제 라이선스에 따라 이용할 수 있습니다.",
        "저작자표시-비영리(BY-NC)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-비영리 4.0 국제 라이선스에 따라 이용할 수 있습니다.",
        "저작자표시-변경금지(BY-ND)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-변경금지 4.0 국제 라이선스에 따라 이용할 수 있습니다.",
        "저작자표시-동일조건(BY-SA)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-동일조건변경허락 4.0 국제 라이선스에 따라 이용할 수 있습니다.",
        "저작자표시-비영리-변경금지(BY-NC-ND)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-비영리-변경금지 4.0 국제 라이선스에 따라 이용할 수 있습니다.",
        "저작자표시-비영리-동일조건(BY-NC-SA)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-비영리-동일조건변경허락 4.0 국제 라이선스에 따라 이용할 수 있습니다.",
    )

    // ---------- 공공누리 ----------
    val kogl = linkedMapOf(
        "제1유형: 출처표시" to
            "이 저작물은 공공누리 제1유형(출처표시) 조건에 따라 이용할 수 있습니다.",
        "제2유형: 출처표시+상업적 이용금지" to
            "이 저작물은 공공누리 제2유형(출처표시, 상업적 이용금지) 조건에 따라 이용할 수 있습니다.",
        "제3유형: 출처표시+변경금지" to
            "이 저작물은 공공누리 제3유형(출처표시, 변경금지) 조건에 따라 이용할 수 있습니다.",
        "제4유형: 출처표시+상업적 이용금지+변경금지" to
            "이 저작물은 공공누리 제4유형(출처표시, 상업적 이용금지, 변경금지) 조건에 따라 이용할 수 있습니다.",
    )

    // ---------- 보기 색 ----------
    val viewColors = linkedMapOf(
        "기본" to Moa.canvas,
        "흰색" to java.awt.Color(0xFFFFFF),
        "연한 회색" to java.awt.Color(0xE4E4E4),
        "어두운 회색" to java.awt.Color(0x4A4F59),
        "연한 녹색(눈 편하게)" to java.awt.Color(0xDCEBD8),
        "연한 노랑" to java.awt.Color(0xF3ECD3),
        "연한 하늘" to java.awt.Color(0xDCE8F2),
    )

    // Shape kinds with their display names; set in the object's init block with the other members.
    // ---------- 도형/선 공용 ----------
    val SHAPE_NAMES = listOf(
        ShapeKind.LINE to "직선",
        ShapeKind.ARROW to "화살표",
        ShapeKind.RECT to "직사각형",
        ShapeKind.ROUND_RECT to "둥근 사각형",
        ShapeKind.ELLIPSE to "타원",
        ShapeKind.TRIANGLE to "삼각형",
        ShapeKind.DIAMOND to "마름모",
        ShapeKind.STAR to "별",
    )

    /** 지금 동작하는 단축키 일람입니다. */
    // 단축키 목록
    private val shortcutList: List<Pair<String, String>> = listOf(
        "새 문서" to "Alt+N",
        "불러오기" to "Ctrl+O",
        "저장하기" to "Ctrl+S",
        "다른 이름으로 저장" to "Ctrl+Shift+S",
        "인쇄" to "Ctrl+P",
        "문서 닫기" to "Ctrl+W",
        "되돌리기 / 다시 실행" to "Ctrl+Z / Ctrl+Y",
        "오려 두기 / 복사 / 붙이기" to "Ctrl+X / Ctrl+C / Ctrl+V",
        "모두 선택" to "Ctrl+A",
        "찾기 / 찾아 바꾸기" to "Ctrl+F / Ctrl+H",
        "찾아가기" to "Ctrl+G",
        "진하게 / 기울임 / 밑줄" to "Ctrl+B / Ctrl+I / Ctrl+U",
        "글자 크게 / 작게" to "Ctrl+] / Ctrl+[",
        "왼쪽·가운데·오른쪽·양쪽 정렬" to "Ctrl+L / E / R / J",
        "쪽 나누기" to "Ctrl+Enter",
        "글자 모양 / 문단 모양" to "Alt+L / Alt+T",
        "편집 용지" to "F7",
        "문자표" to "Ctrl+F10",
        "확대 / 축소 / 100%" to "Ctrl++ / Ctrl+- / Ctrl+0",
        "폭 맞춤" to "Ctrl+1",
        "다음 문서" to "Ctrl+Tab",
        "처음 화면" to "Ctrl+Shift+H",
        "전체 화면" to "F11",
        "리본 접기" to "Ctrl+F1",
        "모아 찾기(기능 찾기)" to "Ctrl+K",
    )

    /** 대화상자를 짓고 돌려보낸다. 감싸는 창을 부모로 둬서 한가운데 붙는다.
     *  띄우는 건 호출자 몫이다. */
    // ---------- 공통 다이얼로그 뼈대 ----------
    private fun frame(
        owner: java.awt.Component, title: String, content: JComponent,
        ok: String = "설정", onOk: () -> Boolean,
    ): JDialog {
        // The dialog is owned by whatever window contains owner, and APPLICATION_MODAL blocks
        // input to every other window of the app until it is disposed.
        val d = JDialog(SwingUtilities.getWindowAncestor(owner), title, Dialog.ModalityType.APPLICATION_MODAL)
        val p = JPanel(BorderLayout(0, 18)).apply {
            background = Moa.panel; border = EmptyBorder(22, 26, 18, 26)
        }
        p.add(label(title, 17f, true), BorderLayout.NORTH)
        p.add(content, BorderLayout.CENTER)
        val row = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        row.add(MButton("취소", null, BtnStyle.SECONDARY) { d.dispose() })
        // Cancel always closes, but confirm closes only when onOk returns true, so a validator can
        // return false to keep the dialog and its input open.
        val okBtn = MButton(ok, null, BtnStyle.PRIMARY) { if (onOk()) d.dispose() }
        row.add(okBtn)
        // Pressing Enter fires this same button, so it goes through the onOk check too.
        d.rootPane.defaultButton = okBtn
        p.add(row, BorderLayout.SOUTH)
        d.contentPane = p
        // Escape closes without calling onOk, the same as cancel.
        d.rootPane.registerKeyboardAction({ d.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        // pack runs after all content is added so the size fits it, and centring follows pack so
        // it uses that final size; the dialog is returned unshown for the caller to make visible.
        d.pack(); d.isResizable = false; d.setLocationRelativeTo(owner)
        return d
    }

    private fun form(vararg rows: Pair<String, JComponent>): JPanel {
        val p = JPanel(GridBagLayout()).apply { isOpaque = false }
        // Pair i becomes grid row i, with the caption in column 0 and the control in column 1.
        rows.forEachIndexed { i, (k, v) ->
            p.add(label(k, 13f, color = Moa.inkSoft), GridBagConstraints().apply {
                gridx = 0; gridy = i; anchor = GridBagConstraints.WEST; insets = Insets(5, 0, 5, 16)
            })
            p.add(v, GridBagConstraints().apply {
                gridx = 1; gridy = i; anchor = GridBagConstraints.WEST
                // Only column 1 has weight, so any extra width stretches the controls and never
                // the captions.
                fill = GridBagConstraints.HORIZONTAL; weightx = 1.0; insets = Insets(5, 0, 5, 0)
            })
        }
        return p
    }

    /**
     * SpinnerNumberModel rejects a start value outside min..max with IllegalArgumentException, and
     * the spinner's values come back as Double.
     */
    private fun num(v: Float, min: Double, max: Double, step: Double): JSpinner =
        JSpinner(SpinnerNumberModel(v.toDouble(), min, max, step)).apply {
            preferredSize = java.awt.Dimension(110, 32); font = Moa.ui(13f)
        }


/*
 * Builds the character-shape and paragraph-shape dialogs for an EditorView. Each one reads the
 * current format with charFmtNow or paraFmtNow and seeds spinners, combos, checkboxes and colour
 * buttons from it. It lays them out with form and passes the panel to frame together with a block.
 * Chosen colours sit in local vars that both the ColorPopup callbacks and that block capture. The
 * block reads every control, turns colours into opaque ARGB ints where 0 means none, and hands a
 * copy-transform to applyChar or applyPara.
 */
    /**
     * Builds a java.util.Vector from a Kotlin List.
     */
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
    internal fun JSpinner.f(): Float = (value as Number).toFloat()

    /**
     * Transparent, so the panel background shows through, and it uses the same Moa.ui(13f) font as
     * the combos.
     */
    /**
     * A transparent checkbox in the theme ink and font, pre-set to v.
     */
    private fun check(t: String, v: Boolean): JCheckBox = JCheckBox(t).apply {
        isOpaque = false; foreground = Moa.ink; font = Moa.ui(13f); isSelected = v
    }

    /**
     * The selection is matched by equality, so sel must equal one of items for it to be shown.
     */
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
        val ratio = num(f.ratio.toFloat(), 50.0, 200.0, 1.0)
        val spacing = num(f.spacing.toFloat(), -50.0, 50.0, 1.0)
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
            if (p.lineKind == LineSpacing.Kind.PERCENT_OF_FONT) p.lineSpacing.toFloat() else p.linePt,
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
                    lineSpacing = if (lk.second == LineSpacing.Kind.PERCENT_OF_FONT) lineVal.f().toInt() else it.lineSpacing,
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


/*
 * Builds the app's small modal dialogs for tab stops, page numbers, per-page hiding, and page
 * border and background, and wires each OK result to an EditorView call. Every dialog follows the
 * same path: it fills controls from the editor's current state, lays them out with form, wraps
 * them with frame, and shows the result. When OK is pressed, the callback reads the controls and
 * pushes the new values back to the editor. Cancel only hides the dialog, so the editor is left
 * untouched.
 */
    /** 탭 위치를 글로 푼다 — "54, 200R" → 54pt 왼쪽, 200pt 오른쪽. */
    fun tabsText(l: List<TabStop>): String = l.joinToString(", ") { t ->
        val a = when (t.align) {
            Align.RIGHT -> "R"
            Align.CENTER -> "C"
            else -> ""
        }
        "${t.pos}$a"
    }

    /**
     * Splits on comma, space or semicolon and upper-cases each token. A trailing R or C sets the
     * alignment, and anything else is LEFT. Tokens that don't parse or fall outside 1–2000 are
     * dropped. On duplicate positions the first one wins, and the result is sorted. For example,
     * "200r, 54; 54C" gives 54 LEFT and 200 RIGHT.
     */
    fun parseTabs(s: String): List<TabStop> = s.split(',', ' ', ';')
        .map { it.trim().uppercase() }
        .filter { it.isNotEmpty() }
        .mapNotNull { tok ->
            val al = when {
                tok.endsWith("R") -> Align.RIGHT
                tok.endsWith("C") -> Align.CENTER
                else -> Align.LEFT
            }
            // All trailing R, C and L letters are stripped, so "12RC" reads as 12. Its alignment
            // is CENTER because the last letter is checked.
            val v = tok.trimEnd('R', 'C', 'L').toFloatOrNull() ?: return@mapNotNull null
            if (v !in 1f..2000f) return@mapNotNull null
            TabStop(v, al)
        }.distinctBy { it.pos }.sortedBy { it.pos }

    fun tabSettings(ed: EditorView) {
        // The field starts with the current paragraph's tabs in the same text form that parseTabs
        // reads back.
        val f = JTextField(tabsText(ed.paraFmtNow().tabs), 24).apply { font = Moa.ui(13f) }
        val hint = label("pt 단위, 쉼표로 나눔 · 뒤에 R 오른쪽 탭, C 가운데 탭 (예: 54, 200R)", 12f, false, Moa.inkFaint)
        frame(ed.component, "탭 설정", form("탭 위치" to f, "" to hint)) {
            // Invalid tokens are silently dropped, so OK always succeeds. An empty field sets an
            // empty tab list.
            ed.setTabs(parseTabs(f.text))
            true
        }.isVisible = true
    }

    fun pageNumbers(ed: EditorView) {
        // 이름 → (위쪽인지, 정렬)
        val pos = listOf(
            "아래 가운데" to (false to Align.CENTER),
            "아래 오른쪽" to (false to Align.RIGHT),
            "아래 왼쪽" to (false to Align.LEFT),
            "위 가운데" to (true to Align.CENTER),
            "위 오른쪽" to (true to Align.RIGHT),
            "위 왼쪽" to (true to Align.LEFT),
        )
        // The combo lists the names in the same order as pos, so selectedIndex indexes pos
        // directly.
        val where = combo(pos.map { it.first }, pos.first().first)
        val deco = check("줄표 넣기 (- 1 -)", true)
        frame(
            ed.component, "쪽 번호 매기기",
            form(
                "위치" to where,
                "" to deco,
                "" to label("지금 구역의 머리말/꼬리말을 쪽 번호로 바꿔요", 12f, false, Moa.inkFaint),
            ),
        ) {
            // The pair is split into the top/bottom flag and the alignment.
            val (top, align) = pos[where.selectedIndex].second
            ed.pageNumbers(top, align, deco.isSelected)
            true
        }.isVisible = true
    }

    fun hidePage(ed: EditorView) {
        // 감춤 비트: 1 머리말, 2 꼬리말, 0x20 쪽 번호, 0x10 쪽 배경
        val h = ed.currentPageHide
        val hd = check("머리말", (h and 1) != 0)
        val ft = check("꼬리말", (h and 2) != 0)
        val pn = check("쪽 번호", (h and 0x20) != 0)
        val bg = check("쪽 배경", (h and 0x10) != 0)
        frame(
            ed.component, "현재 쪽만 감추기",
            form("감출 것" to hd, "" to ft, "" to pn, "" to bg),
        ) {
            // The mask built here uses the same bit values as the boxes were read with. The clear
            // call below passes 51, which is 1+2+16+32, so it removes all four bits before the
            // checked ones are set again.
            val bits = (if (hd.isSelected) 1 else 0) or (if (ft.isSelected) 2 else 0) or
                (if (pn.isSelected) 32 else 0) or (if (bg.isSelected) 16 else 0)
            // 네 비트를 모두 지운 뒤 고른 것만 다시 켠다
            ed.hideOnCurrentPage(51, false)
            // If every box is unchecked, the clear alone is enough.
            if (bits != 0) {
                ed.hideOnCurrentPage(bits, true)
            }
            true
        }.isVisible = true
    }

    fun pageBorderBg(ed: EditorView) {
        val pg = ed.curPageSetup
        val on = check(tr("쪽 테두리 그리기"), pg.border != null)
        val widths = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.25f, 3.0f)
        // 지금 굵기에 가장 가까운 항목을 고른다
        val cur = pg.border?.let { b -> widths.minBy { abs(it - b.widthPt) } } ?: 0.5f
        // The selection string is built with the same "$it pt" format as the items, so it matches
        // one of them.
        val w = combo(widths.map { "$it pt" }, "$cur pt")
        val col = ColorBtn(pg.border?.color ?: 0xFF000000.toInt(), null)
        // The background state has three outcomes: picture bytes that were picked, an explicit
        // clear, or neither, which leaves the background as it is.
        var bg: ByteArray? = null
        var clearBg = false
        val bgLabel = label(
            if (pg.background != null) tr("배경 그림 있음") else tr("배경 그림 없음"),
            12.5f, false, Moa.inkSoft,
        )
        val pick = MButton(tr("그림 고르기…"), null, BtnStyle.SECONDARY) {
            val fc = MoaChooser().apply {
                dialogTitle = tr("쪽 배경 그림")
                fileFilter = FileNameExtensionFilter("그림 (PNG·JPG)", "png", "jpg", "jpeg", "bmp", "gif")
            }
            if (fc.showOpenDialog(ed.component) == JFileChooser.APPROVE_OPTION) {
                // The whole file is read into memory at pick time, and any earlier clear is
                // cancelled.
                bg = fc.selectedFile.readBytes()
                clearBg = false
                bgLabel.text = fc.selectedFile.name
            }
        }
        val clear = MButton(tr("배경 지우기"), null, BtnStyle.GHOST) {
            bg = null
            clearBg = true
            bgLabel.text = tr("배경 그림 없음")
        }
        val bgRow = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(pick)
            add(clear)
            add(bgLabel)
        }
        frame(
            ed.component, tr("쪽 테두리/배경"),
            form(
                "" to on,
                tr("선 굵기") to w,
                tr("선 색") to col,
                tr("배경") to bgRow,
                "" to label(
                    tr("테두리는 본문에서 5mm 바깥에 그려요(한글과 같음). 배경 그림이 있으면 한글 파일에는 배경만 저장돼요."),
                    12f, false, Moa.inkFaint,
                ),
            ),
        ) {
            // The alpha is forced to opaque. The width comes from the same list the combo was
            // built from.
            val b = if (on.isSelected) Border(widths[w.selectedIndex], col.value or 0xFF000000.toInt()) else null
            ed.setPageBorder(b)
            val data = bg
            // A newly picked picture takes priority over a clear. If neither was chosen,
            // setPageBackground is not called.
            if (data != null) {
                ed.setPageBackground(data)
            } else if (clearBg) {
                ed.setPageBackground(null)
            }
            true
        }.isVisible = true
    }

/*
 * Builds the editor's modal dialogs and one-shot commands for the page background, printing and
 * page setup, and each one passes its result to an EditorView call. The page functions read
 * ed.curPageSetup, change fields with copy and hand the result to ed.setPage. They convert between
 * points and millimetres with 2.8346457 (72 / 25.4 points per mm). The papers table holds portrait
 * width and height in mm, and landscape is detected as width greater than height.
 */
    /** 쪽 배경 — 그림을 골라 깔거나 지움. */
    fun pageBackground(ed: EditorView) {
        // The answer is the option index: 0 cancels, 1 clears and 2 picks an image, with 2 given
        // as the default choice.
        val which = MDialog.ask(
            ed.component, "쪽 배경", "지금 구역의 모든 쪽에 깔 그림을 고르세요(쪽 크기에 맞춰 늘려요).",
            listOf("취소", "배경 지우기", "그림 고르기…"), 2,
        )
        // Any other answer, such as cancel or closing the box, leaves the background unchanged.
        when (which) {
            1 -> ed.setPageBackground(null)
            2 -> {
                val fc = MoaChooser().apply {
                    dialogTitle = "쪽 배경 그림"
                    fileFilter = FileNameExtensionFilter("그림 (PNG·JPG)", "png", "jpg", "jpeg", "bmp", "gif")
                }
                // The whole file is read into memory and passed as bytes, but only when the
                // chooser is approved.
                if (fc.showOpenDialog(ed.component) == JFileChooser.APPROVE_OPTION) ed.setPageBackground(fc.selectedFile.readBytes())
            }
        }
    }

    /** 문서 인쇄 — 프린터·인쇄 범위·매수·모아 찍기·홀짝·워터마크 고르기. */
    fun printOptions(ed: EditorView) {
        // If a lookup throws, the printer list becomes empty or the default becomes null, so the
        // dialog still opens.
        val svcs: List<PrintService> = try { PrintServiceLookup.lookupPrintServices(null, null).toList() } catch (_: Exception) { emptyList() }
        val def: PrintService? = try { PrintServiceLookup.lookupDefaultPrintService() } catch (_: Exception) { null }
        // With no services, the combo holds a single default-printer entry. The initial selection
        // is the system default, then the first service, then that entry.
        val printer = combo((svcs.map { it.name }.ifEmpty { listOf(tr("기본 프린터")) }), def?.name ?: svcs.firstOrNull()?.name ?: tr("기본 프린터")).apply { preferredSize = Dimension(260, 32) }
        val pages = ed.pageCount
        val rbAll = JRadioButton("${tr("문서 전체")} (1-$pages)", true).apply { isOpaque = false; font = Moa.ui(13f) }
        val rbCur = JRadioButton("${tr("현재 쪽")} (${ed.currentPage})").apply { isOpaque = false; font = Moa.ui(13f) }
        val rbRange = JRadioButton(tr("일부분")).apply { isOpaque = false; font = Moa.ui(13f) }
        ButtonGroup().apply { add(rbAll); add(rbCur); add(rbRange) }
        val rangeF = JTextField("1-$pages", 12).apply { font = Moa.ui(13f); toolTipText = tr("예: 1-3, 5, 8") }
        // Any edit to the range text selects the partial-range button, so typing a range is enough
        // to choose it.
        rangeF.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { rbRange.isSelected = true }
            override fun removeUpdate(e: DocumentEvent) { rbRange.isSelected = true }
            override fun changedUpdate(e: DocumentEvent) { rbRange.isSelected = true }
        })
        val rangePan = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isOpaque = false; add(rbAll); add(rbCur); add(rbRange); add(rangeF) }
        // 매수 + 한 부씩 찍기 — 한 줄
        val copies = num(1f, 1.0, 999.0, 1.0).apply { editor = JSpinner.NumberEditor(this, "0") }
        val collate = check(tr("한 부씩 찍기"), true)
        val copiesP = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false; add(copies); add(collate) }
        val nupCombo = combo(listOf(tr("기본 인쇄(1쪽)"), tr("모아 찍기 2쪽 (가로로 나란히)"), tr("모아 찍기 4쪽")), tr("기본 인쇄(1쪽)"))
        val oddEvenCombo = combo(listOf(tr("모든 쪽"), tr("홀수 쪽만"), tr("짝수 쪽만")), tr("모든 쪽"))
        val wmField = JTextField("", 16).apply { font = Moa.ui(13f) }      // 워터마크 글자
        frame(ed.component, tr("인쇄"), form(
            tr("프린터") to printer,
            tr("인쇄 범위") to rangePan,
            tr("인쇄 매수") to copiesP,
            tr("인쇄 방식") to nupCombo,       // 모아 찍기
            tr("홀짝") to oddEvenCombo,         // 홀짝 인쇄
            tr("워터마크 글자") to wmField,
            "" to label(tr("워터마크는 쪽 가운데에 비스듬하게 옅게 찍혀요"), 12f, color = Moa.inkFaint),
        ), tr("인쇄")) {
            // A blank partial range falls back to the whole document, for example "1-12" for a
            // 12-page file.
            val printRange = when {
                rbCur.isSelected -> "${ed.currentPage}"
                rbRange.isSelected && rangeF.text.isNotBlank() -> rangeF.text.trim()
                else -> "1-$pages"
            }
            // Odd/even keeps the page numbers whose remainder matches the choice (1 odd, 2 even).
            val oddEven = oddEvenCombo.selectedIndex
            ed.printWith(
                service = svcs.getOrNull(printer.selectedIndex),
                pageNos = PrintRange.parse(printRange, pages).filter { oddEven == 0 || it % 2 == oddEven % 2 },
                perSheet = nupCombo.selectedIndex + 1,
                watermark = wmField.text.trim().takeIf { it.isNotEmpty() },
                copies = (copies.value as Number).toInt(), collate = collate.isSelected,
            )
            true
        }.isVisible = true
    }

    /**
     * Opens a page-setup dialog showing the paper, orientation and margins in millimetres, then
     * writes them back in points.
     */
    fun pageSetup(ed: EditorView) {
        // pt 값을 mm 단위 입력칸으로
        fun mm(v: Float): JSpinner = num(v / 2.8346457f, 0.0, 80.0, 1.0)

        val pg = ed.curPageSetup
        val curW = min(pg.widthPt, pg.heightPt) / 2.8346457f
        val curH = max(pg.widthPt, pg.heightPt) / 2.8346457f
        // A paper name is matched within 2 mm on the short and long sides. Letter at 612×792 pt is
        // 215.9×279.4 mm and matches "Letter". With no match, the A4 label is used.
        val curName = papers.entries.firstOrNull { abs(it.value.first - curW) < 2f && abs(it.value.second - curH) < 2f }?.key ?: "A4 (210×297mm)"
        val s = combo(papers.keys.toList(), curName)
        val land = JCheckBox("가로로 놓기", pg.widthPt > pg.heightPt)
            .apply { isOpaque = false; font = Moa.ui(13f) }
        // The top and bottom fields hold the header and footer distances, while mh and mf hold the
        // rest of each margin, clamped at zero.
        val mt = mm(pg.headerDistance)
        val mb = mm(pg.footerDistance)
        val ml = mm(pg.marginLeft)
        val mr = mm(pg.marginRight)
        val mh = mm((pg.marginTop - pg.headerDistance).coerceAtLeast(0f))
        val mf = mm((pg.marginBottom - pg.footerDistance).coerceAtLeast(0f))
        frame(ed.component, "편집 용지", form(
            "종이" to s, "방향" to land, "위쪽(mm)" to mt, "아래쪽(mm)" to mb,
            "왼쪽(mm)" to ml, "오른쪽(mm)" to mr, "머리말(mm)" to mh, "꼬리말(mm)" to mf,
        )) {
            // The combo items come only from papers keys, so the lookup finds an entry.
            val (w, h) = papers[s.selectedItem as String]!!
            // Landscape swaps the portrait sizes, so A4 gives 841.9×595.3 pt.
            val (pw, ph) = if (land.isSelected) (h * 2.8346457f) to (w * 2.8346457f) else (w * 2.8346457f) to (h * 2.8346457f)
            // marginTop is rebuilt as the sum of the two fields. A 15 mm header distance plus 20
            // mm gives 35 mm, which is 99.2 pt.
            ed.setPage(pg.copy(
                widthPt = pw, heightPt = ph,
                marginTop = (mt.f() + mh.f()) * 2.8346457f, marginBottom = (mb.f() + mf.f()) * 2.8346457f,
                marginLeft = ml.f() * 2.8346457f, marginRight = mr.f() * 2.8346457f,
                headerDistance = mt.f() * 2.8346457f, footerDistance = mb.f() * 2.8346457f,
            ))
            true
        }.isVisible = true
    }

    /** 쪽 여백 프리셋 — 좁게 / 넓게 / 그 밖엔 기본값 (mm). */
    fun margins(ed: EditorView, kind: String) {
        val pg = ed.curPageSetup
        // The four values are top, bottom, left and right in mm, unpacked from the list's first
        // four components.
        val (t, b, l, r) = when (kind) {
            "좁게" -> listOf(10f, 10f, 15f, 15f)
            "넓게" -> listOf(25f, 20f, 40f, 40f)
            else -> listOf(20f, 15f, 30f, 30f)
        }
        // With "좁게", the header distance is 10 mm (28.3 pt) and marginTop is 25 mm (70.9 pt).
        ed.setPage(pg.copy(
            marginTop = (t + 15f) * 2.8346457f, marginBottom = (b + 15f) * 2.8346457f,  // 머리/꼬리말 여유 15mm
            marginLeft = l * 2.8346457f, marginRight = r * 2.8346457f,
            headerDistance = t * 2.8346457f, footerDistance = b * 2.8346457f,
        ))
    }

    /** 세로/가로 — 페이지 방향만 바꿈(이미 그 방향이면 그대로). */
    fun orientation(ed: EditorView, landscape: Boolean) {
        val pg = ed.curPageSetup
        // A square page counts as portrait. When the page already matches, nothing is sent to
        // setPage.
        if ((pg.widthPt > pg.heightPt) == landscape) return
        ed.setPage(pg.copy(widthPt = pg.heightPt, heightPt = pg.widthPt))
    }

    /** 이름으로 용지 크기만 바꿈(가로 방향이면 뒤집음). 나머지는 유지. */
    fun paper(ed: EditorView, name: String) {
        val pg = ed.curPageSetup
        // An unknown name returns without changing the page.
        val (w, h) = papers[name] ?: return
        val landscape = pg.widthPt > pg.heightPt
        ed.setPage(pg.copy(widthPt = (if (landscape) h else w) * 2.8346457f, heightPt = (if (landscape) w else h) * 2.8346457f))
    }

/*
 * Builds the Swing dialogs for column layout, column-setting breaks, table row and column
 * insertion or removal, and user styles. Each function reads the current state from the EditorView
 * and uses it to preselect the combo boxes and spinners. It then hands frame a confirm action,
 * which reads the widgets and calls back into the editor. That action returns true after applying
 * a change and false when it refuses the input.
 */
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
            ed.setPage(p.copy(columns = cols.selectedIndex + 1, columnGap = gap.f(), parallel = type.selectedIndex == 1))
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

/*
 * Builds the Swing dialogs for four editor commands: a table of contents, an index, a memo and a
 * click-here field. Each function reads the editor's current state to fill its controls, then
 * passes a panel and an action block to frame. The action block writes the user's choices back to
 * the EditorView, and the returned window is shown at once.
 */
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
        val all = (o.styles + ed.docStyles() + listOf("제목 1", "제목 2", "제목 3") + UserStyles.all().map { it.name }).distinct()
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

/*
 * Builds two editor dialogs. The first is an equation editor: it loads the equation under the
 * caret, lets the user type or drop in sample snippets while a preview follows, and hands the text
 * to the editor on confirm. The second is a modeless symbol table, whose tabbed grids of buttons
 * insert characters at the caret. Its tabs come from fixed character sets, an optional set decoded
 * from the CP949 code page, a grid of recent picks backed by a companion list, and a search tab.
 * Both dialogs rely on EditorView for the caret, the document and the host component.
 */
    fun equation(ed: EditorView) {
        val at = ed.equationAtCaret()
        // When the caret is on an equation, its block is taken to be an EPara and the source is
        // read from the format run at that offset; otherwise the editor starts empty.
        val old = at?.let { (ed.doc.blocks[it.block] as EPara).fmts[it.offset].eq } ?: ""
        val area = JTextArea(old, 4, 36).apply {
            lineWrap = true
            font = Font("Monospaced", Font.PLAIN, 13)
        }
        // 적는 대로 바뀌는 미리보기
        val preview = object : JLabel() {
            // Copies the raw source text as it is. The label is an anonymous object, so refresh
            // stays callable from the listener below through the local val's type.
            fun refresh() { text = area.text }
            init { refresh() }
        }
        // All three callbacks refresh, so insertions, deletions and attribute changes each keep
        // the preview in step with the area.
        area.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = preview.refresh()
            override fun removeUpdate(e: DocumentEvent) = preview.refresh()
            override fun changedUpdate(e: DocumentEvent) = preview.refresh()
        })
        // 자주 쓰는 한글 수식 견본 — 버튼 한 번으로 들어갑니다.
        val samples = listOf(
            "분수" to "{a+b} over {c}",
            "제곱근" to "sqrt {x^2 + y^2}",
            "합" to "sum from {i=1} to n i",
            "적분" to "int from a to b f(x) dx",
            "근의 공식" to "x = {-b pm sqrt {b^2 - 4ac}} over {2a}",
            "행렬" to "LEFT ( matrix{a & b # c & d} RIGHT )"
        )
        val chips = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            samples.forEach { (k, v) ->
                add(MButton(k, null, BtnStyle.SECONDARY) {
                    // replaceSelection puts the sample at the caret, overwriting any selected
                    // text. Focus then returns to the area, so typing continues straight after a
                    // click.
                    area.replaceSelection(v); area.requestFocusInWindow()
                })
            }
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(JPanel(BorderLayout(0, 6)).apply {
                isOpaque = false
                add(JLabel("<html>한글 수식 방식으로 적어요: a over b(분수), sqrt x(제곱근), " +
                    "x^2, x_1, alpha, LEFT ( … RIGHT ), sum from a to b</html>").apply {
                    font = Moa.ui(12f)
                }, BorderLayout.NORTH)
                add(chips, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            add(JScrollPane(area), BorderLayout.CENTER)
            add(preview, BorderLayout.SOUTH)
        }
        // Whether at is null picks both the title and the confirm label (insert wording versus
        // edit wording). The same at is passed to putEquation, so the typed text stays tied to the
        // equation it came from, or to none.
        frame(ed.component,
            if (at == null) "수식 넣기" else "수식 고치기", p,
            if (at == null) "넣기" else "고치기") {
            ed.putEquation(area.text, at)
            true
        }.isVisible = true
    }

    // ══════════════════════════════════════════════════════════════
    //  문자표
    // ══════════════════════════════════════════════════════════════
    /**
     * Each call builds a fresh dialog. The recent tab shows recentSymbols as it stands at that
     * moment, and every pick button passes recentGrid along so pickSymbol and pickRecentSymbol can
     * reach that grid.
     */
    fun symbols(ed: EditorView) {
        // linkedMapOf keeps insertion order, so tabs follow the order of the keys here, then the
        // jamo set, then the code-page set if it was built.
        val sets = linkedMapOf(
            "자주 쓰는" to "\u203b\u25cf\u25cb\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd\u25bc\u2606\u2605\u2661\u2665\u2192\u2190\u2191\u2193\u2194\u00b7\u2026\u2025\u300c\u300d\u300e\u300f\u3010\u3011\u3008\u3009\u300a\u300b\u201c\u201d\u2018\u2019\u00b0\u2103\u339c\u339d\u339e\u338f\u33a1",
            "번호" to "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u3260\u3261\u3262\u3263\u3264\u3265\u3266\u3267\u3268\u3269\u326e\u326f\u3270\u3271\u3272\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169",
            "수학" to "\u00b1\u00d7\u00f7\u2260\u2264\u2265\u221e\u2234\u2235\u2211\u220f\u221a\u222b\u2202\u2207\u2252\u2261\u2282\u2283\u2208\u2229\u222a\u2227\u2228\u00ac\u2200\u2203\u00b0\u2032\u2033\u03b1\u03b2\u03b3\u03b4\u03b5\u03b8\u03bb\u03bc\u03c0\u03c3\u03c6\u03c9",
            "단위·통화" to "\u20a9\$\u20ac\u00a3\u00a5\u00a2%\u2030\u338e\u338f\u3396\u3397\u3398\u3395\u33c4\u33a3\u33a4\u33a5\u33a6\u3390\u3391\u3392\u3393\u33be\u33bf\u33ca\u33cf",
            "괄호·문장" to "\uff08\uff09\uff3b\uff3d\uff5b\uff5d\u3014\u3015\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\u2015\u2010\uff5e\u00b6\u00a7\u2020\u2021\u203b\u3003\u3005"
        )
        sets["한글 자모"] =
            "\u3131\u3132\u3133\u3134\u3135\u3136\u3137\u3138\u3139\u313a\u313b\u313c\u313d\u313e\u313f\u3140\u3141\u3142\u3143\u3144\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e\u314f\u3150\u3151\u3152\u3153\u3154\u3155\u3156\u3157\u3158\u3159\u315a\u315b\u315c\u315d\u315e\u315f\u3160\u3161\u3162\u3163\u3260\u3261\u3262\u3263\u3264\u3265\u3266\u3267\u3268\u3269\u326a\u326b\u326c\u326d\u3200\u3201\u3202\u3203\u3204\u3205\u3206\u3207\u3208\u3209\u320a\u320b\u320c\u320d"
        // 완성형(CP949) 표의 A1~AC 행에서 글자 하나로 풀리는 것만 모읍니다.
        try {
            // Charset.forName throws when the runtime lacks this charset; the catch below then
            // leaves that tab out instead of failing the whole dialog.
            val cp949 = Charset.forName("x-windows-949")
            // Every lead byte from 0xA1 to 0xAC is paired with every trail byte from 0xA1 to 0xFE,
            // giving 12 × 94 = 1128 two-byte sequences, each decoded on its own.
            val ks = (0xA1..0xAC).flatMap { hi -> (0xA1..0xFE).map { lo ->
                String(byteArrayOf(hi.toByte(), lo.toByte()), cp949) } }
                .filter { it.length == 1 && it[0] != '\uFFFD' && !it[0].isWhitespace() }
                .joinToString("")
            if (ks.isNotEmpty()) sets["완성형(KS)"] = ks
        } catch (e: Exception) { /* 코드페이지 없으면 이 탭은 건너뜁니다 */ }

        // MODELESS keeps the editor usable while the table stays open, so several characters can
        // be inserted one after another.
        val d = JDialog(SwingUtilities.getWindowAncestor(ed.component),
            "문자표", Dialog.ModalityType.MODELESS)
        val tabs = JTabbedPane().apply { font = Moa.ui(13f) }
        // Zero rows with 12 columns lets GridLayout add rows as needed; for example, 30 buttons
        // fill 3 rows, the last one half full.
        val recentGrid = JPanel(GridLayout(0, 12, 4, 4)).apply {
            background = Moa.panel
            border = EmptyBorder(10, 10, 10, 10)
        }
        recentSymbols.forEach { r ->
            recentGrid.add(MButton(r, null, BtnStyle.TOOL, "‘$r’ 넣기") { symbolsPut(ed, recentGrid, r) }.apply {
                font = Moa.ui(17f)
                preferredSize = Dimension(38, 38)
            })
        }
        tabs.addTab("최근", JScrollPane(recentGrid).apply { border = null; preferredSize = Dimension(540, 300) })
        // Each set becomes one tab. Iterating a String yields its chars, so each char gets one
        // button.
        for ((name, chars) in sets) {
            val grid = JPanel(GridLayout(0, 12, 4, 4)).apply {
                background = Moa.panel
                border = EmptyBorder(10, 10, 10, 10)
            }
            for (c in chars) {
                grid.add(MButton("$c", null, BtnStyle.TOOL, "‘$c’ 넣기") { symbolsPut(ed, recentGrid, "$c") }.apply {
                    font = Moa.ui(17f)
                    preferredSize = Dimension(38, 38)
                })
            }
            tabs.addTab(name, JScrollPane(grid).apply { border = null; preferredSize = Dimension(540, 300); verticalScrollBar.unitIncrement = 20 })
        }
        // 이름이나 코드로 찾습니다.
        val q = JTextField(16).apply {
            font = Moa.ui(13f)
            toolTipText = "U+2603, 2603, 또는 영문 이름 일부(예: arrow, heart)"
        }
        val found = JPanel(GridLayout(0, 12, 4, 4)).apply {
            background = Moa.panel
            border = EmptyBorder(10, 10, 10, 10)
        }
        // Pressing Enter in the field and clicking the search button run the same search, which
        // writes its results into found.
        q.addActionListener { symbolsSearch(found, q, ed, recentGrid) }
        tabs.addTab("유니코드", JPanel(BorderLayout(0, 6)).apply {
            isOpaque = false
            add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(q); add(MButton("찾기", null, BtnStyle.SECONDARY) { symbolsSearch(found, q, ed, recentGrid) })
            }, BorderLayout.NORTH)
            add(JScrollPane(found).apply { border = null; preferredSize = Dimension(540, 260) }, BorderLayout.CENTER)
        })
        // 기본 탭: 최근 기록이 있으면 거기서 시작합니다.
        tabs.selectedIndex = if (recentSymbols.isEmpty()) 1 else 0

        val body = JPanel(BorderLayout(0, 10)).apply {
            background = Moa.panel
            border = EmptyBorder(16, 16, 14, 16)
            add(label("누르면 커서 자리에 들어갑니다", 12.5f, color = Moa.inkSoft), BorderLayout.NORTH)
            add(tabs, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                isOpaque = false
                // Closing disposes the dialog. recentSymbols lives in the companion, not in the
                // dialog, so it outlives disposal.
                add(MButton("닫기", null, BtnStyle.SECONDARY) { d.dispose() })
            }, BorderLayout.SOUTH)
        }
        d.contentPane = body
        // pack sizes the dialog from the scroll panes' preferred sizes; the dialog is then centred
        // on the editor component and shown.
        d.pack(); d.setLocationRelativeTo(ed.component); d.isVisible = true
    }

/*
 * Builds the editor's navigation and information dialogs and renders license badges as PNG images.
 * Each dialog method reads state from an EditorView, turns it into label and value rows, and
 * passes them to frame with a title and a button caption before showing the result. licenseParts
 * splits a license name into a kind and a list of segment texts, which licenseBadge then draws as
 * a row of cells into a PNG byte array.
 */
    fun gotoPage(ed: EditorView) {
        // The upper bound is coerced to at least 1, so a document with no pages still gets a valid
        // range from 1 to 1.
        val s = num(1f, 1.0, ed.pageCount.coerceAtLeast(1).toDouble(), 1.0)
        frame(ed.component, "찾아가기", form("쪽 (1~${ed.pageCount})" to s), "이동") {
            // The spinner value is read as a float and rounded, so an entry of 2.6 goes to page 3.
            ed.gotoPage(s.f().roundToInt()); true
        }.isVisible = true
    }

    fun stats(ed: EditorView) {
        val rows = ed.stats().map { (k, v) -> k to label(v, 14f, true) }
        frame(ed.component, "글자 수 세기", form(*rows.toTypedArray()), "확인") { true }.isVisible = true
    }

    fun docInfo(ed: EditorView) {
        val f = ed.file
        val pg = ed.curPageSetup
        // If the document has no file, the name falls back to untitled. The size is shown only
        // when the file exists. Paper size is converted from points to millimetres by dividing by
        // 72/25.4, so a width of 595.3 pt shows as 210 mm.
        val rows = listOf(
            "파일" to label(f?.name ?: ed.untitled, 13f, true),
            "위치" to label(f?.parentFile?.absolutePath ?: "아직 저장하지 않음", 12.5f, false, Moa.inkSoft),
            "크기" to label(if (f?.exists() == true) "%,d 바이트".format(f.length()) else "-", 13f),
            "용지" to label("%.0f × %.0f mm".format(pg.widthPt / 2.8346457f, pg.heightPt / 2.8346457f), 13f),
            "쪽" to label("${ed.pageCount}", 13f),
            "상태" to label(if (ed.dirty) "저장하지 않은 내용 있음" else "저장됨", 13f)
        )
        frame(ed.component, "문서 정보", form(*rows.toTypedArray()), "확인") { true }.isVisible = true
    }

    /**
     * Keys go in a muted left column and values in a right column that takes the spare width. The
     * whole grid sits in a scroll pane with a fixed preferred size.
     */
    private fun scrollText(rows: List<Pair<String, String>>, w: Int = 460, h: Int = 340): JComponent {
        val panel = JPanel(GridBagLayout()).apply { background = Moa.panel }
        rows.forEachIndexed { i, (k, v) ->
            panel.add(label(k, 13f, false, Moa.inkSoft), GridBagConstraints().apply {
                gridx = 0; gridy = i; anchor = GridBagConstraints.NORTHWEST
                insets = Insets(4, 0, 4, 18)
            })
            panel.add(label(v, 13f), GridBagConstraints().apply {
                gridx = 1; gridy = i; anchor = GridBagConstraints.NORTHWEST
                weightx = 1.0; insets = Insets(4, 0, 4, 0)
            })
        }
        // An empty, transparent filler in the row after the last pair takes all the vertical
        // weight. This pushes the rows to the top instead of centring them.
        panel.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridy = rows.size; weighty = 1.0 })
        return JScrollPane(panel).apply {
            border = BorderFactory.createLineBorder(Moa.line)
            preferredSize = Dimension(w, h)
            ThinScrollBarUI.apply(this)
        }
    }

    fun fontInfo(ed: EditorView) {
        val used = ed.fontsUsed()
        val rows = used.map { (f, n) ->
            val avail = FontList.installed(f)?.let { "" } ?: "  · 이 PC에 없음(대체 글꼴로 표시)"
            f to "%,d 글자".format(n) + avail
        }.ifEmpty { listOf("글꼴" to "없음") }
        frame(ed.component, "글꼴 정보", scrollText(rows, 420, 220), "확인") { true }.isVisible = true
    }

    // ── 라이선스 배지: 머리 칸(cc/공공누리) 뒤에 항목 칸을 이어 붙인 PNG ──
    fun licenseBadge(kind: String, parts: List<String>): ByteArray {
        // Everything is drawn at twice the base size, so the badge is 62 px tall.
        val sc = 2; val h = 31 * sc
        val fontB = Moa.ui(11f * sc, true)
        val probe = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().apply { font = fontB }
        val head = if (kind == "CC") "cc" else "공공누리"
        // Text widths are measured on a 1×1 probe before the real image exists, because the image
        // width depends on them. The head cell gets 32 px of padding and each part gets 24 px,
        // plus 2 px for the outer edge.
        val headW = probe.fontMetrics.stringWidth(head) + 16 * sc
        val segW = parts.map { probe.fontMetrics.stringWidth(it) + 12 * sc }
        val w = headW + segW.sum() + 2 * sc
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics(); Moa.antialias(g)
        g.color = Color(0x3D3D3D); g.fill(RoundRectangle2D.Float(0f, 0f, w.toFloat(), h.toFloat(), 6f * sc, 6f * sc))
        // 첫 칸(cc/공공누리)
        g.color = if (kind == "CC") Color(0xABB1AA) else Color(0x1E5AA8)
        // The head cell is inset by sc from the dark background, so a thin dark edge shows around
        // it as a border.
        g.fill(RoundRectangle2D.Float(sc.toFloat(), sc.toFloat(), headW.toFloat(), (h - 2f * sc), 5f * sc, 5f * sc))
        g.font = fontB
        val fm = g.fontMetrics
        g.color = if (kind == "CC") Color(0x111111) else Color.WHITE
        // Using (h + ascent − descent) / 2 as the baseline centres the glyphs vertically in the
        // cell.
        g.drawString(head, sc + (headW - fm.stringWidth(head)) / 2, (h + fm.ascent - fm.descent) / 2)
        var x = sc + headW
        g.color = Color.WHITE
        parts.forEachIndexed { i, t ->
            g.drawString(t, x + (segW[i] - fm.stringWidth(t)) / 2, (h + fm.ascent - fm.descent) / 2)
            x += segW[i]
        }
        g.dispose()
        val bo = ByteArrayOutputStream(); ImageIO.write(img, "png", bo); return bo.toByteArray()
    }

    fun licenseParts(name: String): Pair<String, List<String>> = when {
        // Names starting with 제 are treated as KOGL. The text before the colon becomes the first
        // segment, and the text after it is split on +, with blank pieces dropped.
        name.startsWith("제") -> "KOGL" to (listOf(name.substringBefore(":").trim()) +
                name.substringAfter(":").split("+").map { it.trim() }.filter { it.isNotEmpty() })
        else -> {
            // For CC, the first parenthesised group of capitals and hyphens is split on hyphens,
            // so "(BY-NC-SA)" becomes BY, NC and SA. A name with no such group defaults to BY.
            val m = Regex("\\(([A-Z-]+)\\)").find(name)
            "CC" to (m?.groupValues?.get(1)?.split("-") ?: listOf("BY"))
        }
    }


/*
 * Builds the editor's small dialogs for sorting paragraphs, inserting a formatted date, a Unicode
 * character, a stored phrase, or a block-calculation result. Each function assembles widgets with
 * the combo, label and form helpers. It passes them to frame with an action-button title and a
 * lambda that applies the choice to the EditorView and returns a Boolean, then shows the returned
 * window. Only the phrase dialog keeps state across runs, in a user Preferences node.
 */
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
    internal fun parse(t: String): Int? {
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
            if (kind in 0..2) { blockCalcRun(ed, kind); return }          // 계산 종류가 정해져 있으면 바로 실행
            val pick = combo(listOf("합계", "평균", "곱"), "합계")
            frame(ed.component, "블록 계산", form(
                "계산" to pick,
                "" to label("고른 칸의 마지막 빈 줄(또는 빈 칸)에 결과를 넣어요", 12f, color = Moa.inkFaint)),
                "넣기") { blockCalcRun(ed, pick.selectedIndex); true }.isVisible = true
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


/*
 * Builds the edit dialogs for the selected image's size, placement, rotation, crop and border, and
 * for a single shape's properties. Each function reads the current values from EditorView, puts
 * them into spinners, checkboxes and combos, lays them out with form, and gives frame an OK
 * callback. That callback writes the values back through EditorView setters or through
 * replaceSelImage and replaceSelShape. Sizes are shown in millimetres and stored in points, using
 * 2.8346457 points per millimetre. The image properties dialog can close itself and open the crop
 * or border dialog in its place.
 */
// This part of the Dialogs object holds the dialogs that edit an image's properties, crop,
// and border, and a shape's properties. The object's other members are declared in the
// other parts. This part uses these members:
//   fun frame(component: Component, title: String, content: JComponent, s1: String? = null, onOk: () -> Boolean): JDialog
//   fun form(vararg rows: Pair<String, JComponent>): JPanel
//   fun num(v: Float, min: Double, max: Double, step: Double): JSpinner
//   fun JSpinner.f(): Float
//   fun check(t: String, v: Boolean): JCheckBox
//   fun <T> combo(items: List<T>, sel: T): JComboBox<T>
//   fun imageMm(v: Float): JSpinner
//   fun imageCropPct(v: Float): JSpinner
//   fun shapeMm(v: Float): JSpinner
//   val SHAPE_NAMES: List<Pair<ShapeKind, String>>
//   class ColorBtn(color: Int, emptyText: String?) : JButton
    /** 그림 개체 속성 — 크기·회전·글 배치·가로 위치를 숫자로 넣는다. */
    fun imageProps(ed: EditorView) {
        // Returns with no dialog when there is no image size. The ratio comes from the starting
        // size, so the lock keeps the original proportions even after edits. A zero width falls
        // back to a ratio of 1.
        val (w0, h0) = ed.imageSize() ?: return
        val ratio = if (w0 > 0f) h0 / w0 else 1f
        val w = imagePropsMm(w0)
        val h = imagePropsMm(h0)
        val lock = check("비율 고정", true)
        // This guard stops the two listeners from feeding each other. Setting h from w fires h's
        // listener, which would otherwise set w again from a rounded value and make it drift.
        var busy = false
        w.addChangeListener {
            if (!busy && lock.isSelected) {
                busy = true
                // With w0=100 and h0=50 the ratio is 0.5. A width of 80.04 gives 400.2 after
                // multiplying by 10, which rounds to 400, so the height becomes 40.0.
                h.value = ((w.f() * ratio * 10).let { Math.round(it) / 10f }).toDouble()
                busy = false
            }
        }
        h.addChangeListener {
            // The ratio>0 test skips the division when the original height was zero.
            if (!busy && lock.isSelected && ratio > 0f) {
                busy = true
                val nw = h.f() / ratio
                w.value = ((Math.round(nw * 10) / 10f)).toDouble()
                busy = false
            }
        }
        val aligns = listOf(Align.LEFT, Align.CENTER, Align.RIGHT)
        val alignNames = listOf("왼쪽", "가운데", "오른쪽")
        // A null alignment counts as left. indexOf returns -1 for an alignment outside the three,
        // and coerceAtLeast(0) then selects left.
        val place = combo(alignNames, alignNames[aligns.indexOf(ed.imageAlign ?: Align.LEFT).coerceAtLeast(0)])
        val wrapNames = EditorView.WRAPS.map { it.second }
        // A wrap value that is not in WRAPS starts the combo on its first entry.
        val wrap = combo(wrapNames, EditorView.WRAPS.firstOrNull { it.first == ed.objWrap }?.second ?: wrapNames[0])
        // 원래 크기로 — 원본 크기(pt)를 mm로 환산해 넣는다.
        val orig = MButton("원래 크기", null, BtnStyle.SECONDARY) {
            ed.imageNaturalSize()?.let { (nw, nh) ->
                busy = true
                w.value = (Math.round(nw / 2.8346457f * 10) / 10f).toDouble()
                h.value = (Math.round(nh / 2.8346457f * 10) / 10f).toDouble()
                busy = false
            }
        }
        // 원래 크기·자르기·테두리 — 자르기와 테두리는 이 창을 닫고 해당 창을 연다.
        val more = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(orig)
            add(MButton("자르기…", null, BtnStyle.SECONDARY) {
                // Closes this dialog without running its OK step, so values edited here are
                // dropped before the crop dialog opens.
                SwingUtilities.getWindowAncestor(this@apply)?.dispose()
                imageCrop(ed)
            })
            add(MButton("테두리…", null, BtnStyle.SECONDARY) {
                SwingUtilities.getWindowAncestor(this@apply)?.dispose()
                imageBorder(ed)
            })
        }
        // 그림을 돌린 각도(도).
        val rot = num(ed.selImageBlock?.rotation ?: 0f, 0.0, 359.0, 1.0)
        frame(ed.component, "개체 속성 — 그림", form(
            "너비 (mm)" to w,
            "높이 (mm)" to h,
            "" to lock,
            "회전 (도)" to rot,
            "글 배치" to wrap,
            "가로 위치" to place,
            "" to more,
            "" to label("모서리 손잡이를 끌어도 비율을 지키며 크기가 바뀌어요", 12f, color = Moa.inkFaint),
        )) {
            // Converts the millimetre fields back to points before storing them.
            ed.setImageSize(w.f() * 2.8346457f, h.f() * 2.8346457f)
            ed.setImageAlign(aligns[place.selectedIndex])
            ed.setWrap(EditorView.WRAPS[wrap.selectedIndex].first)
            val deg = rot.f()   // 각도가 바뀐 때만 그림을 교체한다
            // Compares the new angle with the block's current rotation, or with 0 when there is no
            // block.
            if (deg != (ed.selImageBlock?.rotation ?: 0f)) ed.replaceImage { it.copy(rotation = rot.f()) }
            true
        }.isVisible = true
    }

    /** 그림 자르기 — 원본에서 가릴 네 변의 비율. */
    fun imageCrop(ed: EditorView) {
        val im = ed.selImageBlock ?: return
        // A missing crop is treated as a Crop() with no cut.
        val c = im.crop ?: Crop()
        val l = imageCropPct(c.l); val t = imageCropPct(c.t)
        val r = imageCropPct(c.r); val b = imageCropPct(c.b)
        // 자르기 후 개체 크기를 남은 부분에 맞출지 고른다.
        val keep = check("그림 크기를 남은 부분에 맞추기", true)
        frame(ed.component, "그림 자르기", form(
            "왼쪽 (%)" to l,
            "위쪽 (%)" to t,
            "오른쪽 (%)" to r,
            "아래쪽 (%)" to b,
            "" to keep,
            "" to label("0으로 두면 자르지 않아요. 잘라 낸 부분은 원본에 남아 다시 늘릴 수 있어요", 12f, color = Moa.inkFaint),
        )) {
            // Turns percentages into fractions, so 25% becomes 0.25.
            val (nl, nt, nr, nb) = listOf(l, t, r, b).map { it.f() / 100f }
            // Each opposite pair of edges may cut at most 95%. Left 50 and right 46 sum to 0.96,
            // which is rejected with a message, and the callback returns false.
            if (nl + nr > 0.95f || nt + nb > 0.95f) { MDialog.info(ed.component, "그림 자르기", "너무 많이 잘라요. 양쪽 합이 95%를 넘지 않게 해 주세요."); false }
            else {
                val nc = Crop(nl, nt, nr, nb)
                ed.replaceImage { old ->
                    if (!keep.isSelected) old.copy(crop = nc)
                    else {
                        // 이전 자르기에 견주어 남은 비율만큼 개체 크기를 바꾼다
                        val oc = old.crop ?: Crop()
                        // Size scales by the new visible fraction over the old one. With width
                        // 80pt and an old crop of 0.1 on each side, a new crop of 0.2 on each side
                        // gives 80×0.6/0.8 = 60pt.
                        old.copy(
                            crop = nc,
                            widthPt = old.widthPt * (1f - nl - nr) / (1f - oc.l - oc.r),
                            heightPt = old.heightPt * (1f - nt - nb) / (1f - oc.t - oc.b),
                        )
                    }
                }
                true
            }
        }.isVisible = true
    }

    /** 그림 테두리 — 색·굵기·끄기. */
    fun imageBorder(ed: EditorView) {
        val im = ed.selImageBlock ?: return
        // With no border, the dialog starts at opaque black and 1pt with "no border" checked.
        val col = ColorBtn(im.border?.color ?: 0xFF000000.toInt(), null)
        val width = num((im.border?.widthPt ?: 1f), 0.25, 12.0, 0.25)
        val none = check("테두리 없음", im.border == null)
        frame(ed.component, "그림 테두리", form(
            "선 색" to col,
            "선 굵기 (pt)" to width,
            "" to none,
        )) {
            // im이 아니라 교체 시점의 블록을 고친다.
            ed.replaceImage { it.copy(border = if (none.isSelected) null else Border(width.f(), col.value)) }
            // When "no border" is checked, the colour and width fields are ignored.
            true
        }.isVisible = true
    }

    /** 도형 개체 속성 — 모양·크기·회전·선·채우기·글 배치를 숫자로. 묶은 도형은 먼저 묶기를 풀어야 한다. */
    fun shapeProps(ed: EditorView) {
        val (_, sh) = ed.selShape() ?: return
        // A grouped shape, one with non-null parts, only gets a hint and opens no dialog.
        if (sh.parts != null) { ed.onHint?.invoke(tr("묶은 도형은 [묶기 풀기] 한 뒤에 고쳐 주세요")); return }
        val w = shapePropsMm(sh.widthPt); val h = shapePropsMm(sh.heightPt)
        val kinds = SHAPE_NAMES.map { it.second }
        val kind = combo(kinds, SHAPE_NAMES.first { it.first == sh.kind }.second)
        // A shape with no line starts at colour 0 with a default width of 0.75pt.
        val lineCol = ColorBtn((sh.line?.color ?: 0), "선 없음")
        val lineW = num((sh.line?.widthPt ?: 0.75f), 0.25, 12.0, 0.25)
        val fill = ColorBtn(sh.fill, "채우기 없음")
        val wrapNames = EditorView.WRAPS.map { it.second }
        val wrap = combo(wrapNames, EditorView.WRAPS.firstOrNull { it.first == sh.place.wrap }?.second ?: wrapNames[0])
        // 회전 — 도형을 돌린 각도(도).
        val rot = num(sh.rotation, 0.0, 359.0, 1.0)
        frame(ed.component, "개체 속성 — 도형", form(
            "모양" to kind,
            "너비 (mm)" to w,
            "높이 (mm)" to h,
            "회전 (도)" to rot,
            "선 색" to lineCol,
            "선 굵기 (pt)" to lineW,
            "채우기" to fill,
            "글 배치" to wrap,
        )) {
            val newKind = SHAPE_NAMES[kind.selectedIndex].first
            val newWrap = EditorView.WRAPS[wrap.selectedIndex].first
            // 색이 0이면 선 없음
            val line = lineCol.value.takeIf { it != 0 }?.let { Border(lineW.f(), it) }
            // The shape's position values are converted and written together in one replacement.
            // Only the wrap field of place changes.
            ed.replaceShape {
                it.copy(
                    kind = newKind,
                    widthPt = w.f() * 2.8346457f,
                    heightPt = h.f() * 2.8346457f,
                    rotation = rot.f(),
                    line = line,
                    fill = fill.value,
                    place = it.place.copy(wrap = newWrap),
                )
            }
            true
        }.isVisible = true
    }


/*
 * Builds the editor's dialogs from shared helpers such as form, combo, check, label and frame.
 * Each function loads current values into Swing controls and lays them out. It then passes them to
 * frame along with a callback that writes the result back to the editor, UserKeys or Settings. The
 * dialog appears when isVisible is set on the window that frame returns. shapeText and privacy
 * pass the real edit to shapeTextApply and privacyConfirm. userKeys applies each assignment at
 * once, so its close button has nothing left to save.
 */
    /** 도형 안의 글자: 크기·색·정렬을 함께 다룹니다. 선과 화살표는 도형 속성 창으로 넘깁니다. */
    fun shapeText(ed: EditorView) {
        // With no selected shape, no dialog opens; the shape is the second element of the pair
        // from selShape.
        val selected = ed.selShape() ?: return
        val sh = selected.second
        // A grouped shape (non-null parts) is not edited. The user only sees a hint, and only if
        // onHint is set.
        if (sh.parts != null) {
            ed.onHint?.invoke(tr("묶은\u0020도형은\u0020[묶기\u0020풀기]\u0020한\u0020뒤에\u0020고쳐\u0020주세요"))
            return
        }
        // Lines and arrows are sent to shapeProps, so this dialog only handles shapes that can
        // hold text.
        if (sh.kind == ShapeKind.LINE || sh.kind == ShapeKind.ARROW) {
            shapeProps(ed)
            return
        }
        val area = JTextArea(sh.text, 4, 28).apply {
            lineWrap = true
            wrapStyleWord = true
            font = Moa.ui(13f)
        }
        // All controls start from the shape's current textStyle, so pressing OK without changes
        // keeps its size, colour and weight.
        val sizeField = num(sh.textStyle.sizePt, 4.0, 200.0, 1.0)
        val colorBtn = ColorBtn(sh.textStyle.color, null)
        val bold = check("진하게", sh.textStyle.bold)
        // aligns and labels are parallel lists: labels[i] names aligns[i]. This lets the label
        // picked in the combo be mapped back to an Align by its index.
        val aligns = listOf(Align.LEFT, Align.CENTER, Align.RIGHT)
        val labels = listOf("왼쪽", "가운데", "오른쪽")
        // 목록에 없는 정렬이면 가운데를 고릅니다.
        val align = combo(labels, labels[aligns.indexOf(sh.textAlign).let { if (it < 0) 1 else it }])

        val box = JPanel(BorderLayout(0, 10)).apply {
            isOpaque = false
            add(javax.swing.JScrollPane(area), BorderLayout.CENTER)
            add(form(
                "글자\u0020크기\u0020(pt)" to sizeField,
                "글자\u0020색" to colorBtn,
                "" to bold,
                "정렬" to align,
            ), BorderLayout.SOUTH)
        }
        // The callback hands the current shape to shapeTextApply through replaceShape. It always
        // returns true, so no input is rejected here.
        frame(ed.component, "도형\u0020글자", box, "넣기") {
            ed.replaceShape { shapeTextApply(area, sizeField, colorBtn, bold, aligns, align, it) }
            true
        }.isVisible = true
    }

    /** 개인 정보 찾아서 바꾸기. */
    fun privacy(ed: EditorView) {
        // linkedMapOf keeps insertion order, so the i-th checkbox in checks matches the i-th
        // pattern. For example, the first pattern matches "900101-1234567": six digits, an
        // optional hyphen or space, a digit 1–8, then six digits. The \b boundaries stop matches
        // inside longer runs of digits. The e-mail pattern has no boundaries.
        val kinds = linkedMapOf(
            "주민등록번호·외국인등록번호" to Regex("\\b\\d{6}[- ]?[1-8]\\d{6}\\b"),
            "휴대\u0020전화·전화번호" to Regex("\\b0\\d{1,2}[- .]?\\d{3,4}[- .]?\\d{4}\\b"),
            "전자\u0020우편\u0020주소" to Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"),
            "신용\u0020카드\u0020번호" to Regex("\\b\\d{4}[- ]\\d{4}[- ]\\d{4}[- ]\\d{4}\\b"),
            "여권\u0020번호" to Regex("\\b[MSROD]\\d{8}\\b"),
        )
        // Every kind of information starts ticked.
        val checks = kinds.keys.map { check(it, true) }
        // The default style keeps the leading part of each match; the other option masks it all.
        val style = combo(listOf("모두\u0020*로", "앞부분만\u0020남기고\u0020*로"), "앞부분만\u0020남기고\u0020*로")
        val group = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            checks.forEach { add(it) }
        }
        // privacyConfirm gets the patterns, the parallel checkbox list and the chosen style. The
        // note tells the user that undo is the only way back.
        frame(ed.component, "개인\u0020정보\u0020찾아서\u0020바꾸기", form(
            "찾을\u0020정보" to group,
            "표시\u0020형식" to style,
            "" to label(
                "바꾼\u0020뒤에는\u0020되돌리기(Ctrl+Z)로만\u0020되살릴\u0020수\u0020있습니다",
                12f, color = Moa.inkFaint,
            ),
        ), "모두\u0020바꾸기") { privacyConfirm(kinds, ed, checks, style) }.isVisible = true
    }

    /** 사용자 단축키: 기능을 찾아 원하는 조합을 눌러 줍니다. */
    fun userKeys(owner: Component, commands: List<Pair<String, String>>, changed: () -> Unit) {
        val search = JTextField("", 24).apply {
            font = Moa.ui(13f)
            toolTipText = tr("기능\u0020이름으로\u0020찾기")
        }
        val model = DefaultListModel<Pair<String, String>>()
        val list = JList(model).apply {
            font = Moa.ui(13f)
            val renderer = DefaultListCellRenderer()
            // One DefaultListCellRenderer is reused and given a built string instead of the Pair.
            // UserKeys.all() is read on every paint, so after repaint a bound command shows three
            // spaces and the bracketed userKeysKeyText of its key.
            cellRenderer = ListCellRenderer { l, v, i, s, f ->
                val key = UserKeys.all()[v.first]
                val suffix = if (key != null) "\u0020\u0020\u0020[${userKeysKeyText(key)}]" else ""
                renderer.getListCellRendererComponent(l, v.second + suffix, i, s, f)
            }
        }
        // This one-slot array holds the last recorded key spec. The key listener writes it and
        // setBtn reads it. It stays null until a non-modifier key is pressed, and it keeps its
        // value after an assignment.
        val captured = arrayOfNulls<String>(1)
        val record = JTextField(tr("여기를\u0020누르고\u0020새\u0020키를\u0020누르세요"), 20).apply {
            font = Moa.ui(13f)
            isEditable = false
            addKeyListener(object : java.awt.event.KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    // Pressing a modifier alone is ignored, so with Ctrl then S the spec is taken
                    // on S, with the modifiers included.
                    when (e.keyCode) {
                        KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT,
                        KeyEvent.VK_META, KeyEvent.VK_ALT_GRAPH -> return
                    }
                    captured[0] = KeyStroke.getKeyStrokeForEvent(e).toString()
                    text = userKeysKeyText(captured[0]!!)
                    // Both keyPressed and keyTyped are consumed so the recorded key goes no
                    // further than this field.
                    e.consume()
                }
                override fun keyTyped(e: KeyEvent) { e.consume() }
            })
        }
        // fill rebuilds the model from scratch. An empty trimmed query lists every command.
        // Otherwise it keeps commands whose display name (second) contains the query, ignoring
        // case. The id (first) is what UserKeys stores.
        fun fill() {
            model.clear()
            val q = search.text.trim()
            commands.filter { q.isEmpty() || it.second.contains(q, ignoreCase = true) }
                .forEach { model.addElement(it) }
        }
        // All three document events call fill, so the list is filtered again on every edit of the
        // search text.
        search.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) = fill()
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) = fill()
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) = fill()
        })
        // This fills the list once before the dialog opens, when the query is still empty.
        fill()

        // Nothing happens unless both a command and a recorded key exist. changed() tells the
        // caller, and repaint refreshes the bracketed key in the list.
        val setBtn = MButton(tr("지정"), null, BtnStyle.SECONDARY) {
            val sel = list.selectedValue ?: return@MButton
            val key = captured[0] ?: return@MButton
            UserKeys.set(sel.first, key)
            changed()
            list.repaint()
        }
        // Setting null removes the command's binding. The recorded key is left as it was.
        val clearBtn = MButton(tr("지우기"), null, BtnStyle.GHOST) {
            val sel = list.selectedValue ?: return@MButton
            UserKeys.set(sel.first, null)
            changed()
            list.repaint()
        }
        val box = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(search, BorderLayout.NORTH)
            add(javax.swing.JScrollPane(list).apply { preferredSize = java.awt.Dimension(520, 300) }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(record); add(setBtn); add(clearBtn)
            }, BorderLayout.SOUTH)
        }
        // The close callback just returns true, because Set and Clear already saved their changes.
        frame(owner, tr("사용자\u0020설정:\u0020단축키"), box, tr("닫기")) { true }.isVisible = true
    }

    /** 단축키 일람. */
    fun shortcuts(owner: Component) {
        frame(owner, "단축키\u0020일람", scrollText(shortcutList, 460, 420), "닫기") { true }.isVisible = true
    }

    /** 환경 설정. 지금은 자동 저장 주기와 백업뿐입니다. */
    fun settings(owner: Component) {
        // Each label is the minute count with a 분 suffix. A stored value of 0 selects the first
        // label, "쓰지 않음".
        val options = listOf("쓰지\u0020않음", "1분", "3분", "5분", "10분", "20분")
        val minutes = combo(options, if (Settings.autosaveMinutes == 0) "쓰지\u0020않음" else "${Settings.autosaveMinutes}분")
        val backup = check("저장할\u0020때\u0020이전\u0020파일을\u0020.bak\u0020으로\u0020남기기", Settings.backup)
        // Backslashes in the autosave path are doubled before it goes into the HTML label. On OK,
        // "5분".removeSuffix("분") gives "5", which parses to 5. "쓰지 않음" does not parse, so it
        // becomes 0.
        frame(owner, "환경\u0020설정", form(
            "자동\u0020저장" to minutes,
            "백업\u0020파일" to backup,
            "" to label("<html>자동\u0020저장\u0020파일은\u0020${Settings.autosaveDir.absolutePath.replace("\\", "\\\\")}<br>에\u0020HWPX로\u0020남습니다.</html>", 12f, color = Moa.inkFaint),
        ), onOk = {
            val chosen = minutes.selectedItem as String
            Settings.autosaveMinutes = chosen.removeSuffix("분").toIntOrNull() ?: 0
            Settings.backup = backup.isSelected
            true
        }).isVisible = true
    }

    /** 새로운 기능. */
    fun whatsNew(owner: Component) {
        // These rows are title-and-description pairs with the same shape as shortcutList, so
        // scrollText shows them the same way.
        val rows = listOf(
            "리본" to "한글\u00202024\u0020메뉴\u0020차례(편집·보기·입력·서식·쪽·보안·검토·도구·표·그림)",
            "모든\u0020항목" to "한글\u00202024\u0020도움말\u0020978항목\u0020모두\u0020자리\u0020배치,\u0020제공·준비\u0020중\u0020표시",
            "파일" to "텍스트\u0020불러오기·저장,\u0020블록\u0020저장,\u0020그림으로\u0020저장,\u0020미리\u0020보기,\u0020PDF",
            "편집" to "지우기,\u0020다시\u0020찾기,\u0020전각/반각,\u0020정렬",
            "입력" to "날짜\u0020형식,\u0020상용구,\u0020원\u0020문자,\u0020로마자,\u0020유니코드\u0020문자표,\u0020파일\u0020이름",
            "도구" to "블록\u0020계산,\u0020개인\u0020정보\u0020찾아서\u0020바꾸기,\u0020프레젠테이션,\u0020자동\u0020저장",
        )
        // The title includes APP_VERSION, so the version shown always matches that constant.
        frame(owner, "새로운\u0020기능\u0020·\u0020모아\u0020${APP_VERSION}", scrollText(rows, 480, 260), "확인") { true }.isVisible = true
    }

/*
 * Builds the editor's modal dialogs: an open-source license list, a hyperlink editor, a bookmark
 * manager and the presentation settings. Each function assembles Swing controls with the helpers
 * combo, form and num. It then hands them to frame with an OK label and an onOk callback that
 * returns true when the action succeeded and false after a warning. Editor state is read and
 * changed through EditorView, and presentation options live in Presenter's fields.
 */
    /** 오픈 소스 라이선스 목록 */
    fun openSource(owner: Component) {
        // The last entry's license text comes from a bundled resource and becomes empty if it is
        // missing. "&" is escaped before "<" so the "&lt;" it produces is not escaped again, and
        // newlines become <br> so the text wraps inside the 330px HTML div.
        val entries = listOf(
            "Kotlin 표준 라이브러리" to "Apache License 2.0 · JetBrains",
            "FlatLaf" to "Apache License 2.0 · FormDev Software",
            "OpenJDK 런타임" to "GPLv2 + Classpath Exception",
            "한자 읽기 자료(Unicode Han Database)" to "Unicode License V3 · Unicode, Inc.",
            "Unicode License V3 전문" to "<html><div style='width:330px'>" +
                (Dialogs::class.java.getResourceAsStream("/lang/UNICODE-LICENSE.txt")
                    ?.readBytes()?.toString(Charsets.UTF_8) ?: "")
                    .replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") +
                "</div></html>",
        )
        frame(owner, "오픈 소스 라이선스", scrollText(entries, 560, 360), "확인") { true }.isVisible = true
    }

    /** 하이퍼링크 — 종류별 입력 + [찾아보기]로 연결할 문서 고르기 */
    fun hyperlink(ed: EditorView) {
        // cur is the link target under the caret, or null when a new link is being made.
        val cur = ed.linkNow()
        val kinds = listOf("웹 주소", "메일", "이 문서의 책갈피", "다른 문서(파일)")
        // The starting kind is chosen by prefix: "#intro" gives the bookmark kind, "mailto:a@b"
        // gives mail, "C:\x.txt", "file:…" or "/x" give the file kind, and anything else gives
        // web.
        val kind = combo(
            kinds, when {
                cur?.startsWith("#") == true -> kinds[2]
                cur?.startsWith("mailto:") == true -> kinds[1]
                // 드라이브 경로(A:\ 또는 A:/), file:, / 로 시작하면 파일로 본다
                cur != null && (cur.contains(Regex("^[A-Za-z]:[\\\\/]")) || cur.startsWith("file:") || cur.startsWith("/")) -> kinds[3]
                else -> kinds[0]
            })
        val addr = JTextField(cur?.removePrefix("mailto:")?.removePrefix("#") ?: "https://", 28)
            .apply { font = Moa.ui(13f) }
        // 책갈피 고르기 콤보 — 고치는 링크가 #책갈피면 그 책갈피를 고른 채로
        val marks = ed.bookmarks().map { it.first }
        // With no bookmarks the combo shows only a placeholder, which the "in marks" check at OK
        // turns into an empty target.
        val markBox = combo(
            marks.ifEmpty { listOf("(책갈피 없음)") },
            (cur?.removePrefix("#")?.takeIf { it in marks }) ?: marks.firstOrNull() ?: "(책갈피 없음)",
        )
        val sel = ed.selectedText()
        val text = JTextField(sel, 28).apply {
            font = Moa.ui(13f)
            // The display text can only be typed when nothing is selected and the link is new;
            // otherwise the selection or the existing link text is kept.
            isEnabled = sel.isEmpty() && cur == null   // 고른 글이 없고 새 링크일 때만
            toolTipText = "고른 글이 없을 때 넣을 글"
        }
        val browse = MButton("찾아보기…", null, BtnStyle.SECONDARY, onClick = {
            val fc = MoaChooser()
            fc.dialogTitle = "연결할 문서"
            if (fc.showOpenDialog(ed.component) == JFileChooser.APPROVE_OPTION) addr.text = fc.selectedFile.absolutePath
        })
        /** 종류에 따라 주소칸/책갈피 콤보/찾아보기를 보이거나 감춘다 */
        fun sync() {
            val k = kind.selectedItem
            addr.isVisible = k == kinds[0] || k == kinds[1] || k == kinds[3]
            markBox.isVisible = k == kinds[2]
            browse.isVisible = k == kinds[3]
            addr.toolTipText = if (k == kinds[3]) "그 문서의 파일 경로(또는 주소) — 비우면 이 문서" else null
        }
        kind.addActionListener {
            sync()
            // 종류 바꿀 때 엉뚱한 값 재사용 방지 (메일 칸에 http…)
            if (kind.selectedItem == kinds[1] || kind.selectedItem == kinds[3])
                if (addr.text.startsWith("http")) addr.text = ""
        }
        // 주소칸+콤보+찾아보기 묶음
        val addrGroup = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            add(addr); add(markBox); add(browse)
        }
        val content = form("종류" to kind, "주소" to addrGroup, "보일 글" to text)
        // Runs once before showing, so the first layout matches the preselected kind.
        sync()
        frame(ed.component, "하이퍼링크", content, ok = if (cur != null) "고치기" else "넣기", onOk = {
            val t = when (kind.selectedItem) {
                kinds[1] -> "mailto:${addr.text.trim()}"
                kinds[2] -> markBox.selectedItem?.toString()?.takeIf { it in marks }
                    ?.let { "#$it" }.orEmpty()
                // 다른 문서: 칸이 비면 이 문서
                kinds[3] -> addr.text.trim().ifEmpty { ed.file?.path.orEmpty() }
                else -> addr.text.trim()
            }
            if (t.isEmpty() && cur == null) {
                // An empty target on a new link only inserts typed text as [text](address); the
                // dialog is accepted even when nothing was inserted.
                if (text.text.trim().isNotEmpty()) ed.typeText("[${text.text}](${addr.text.trim()})")
                true
            } else if (ed.setLink(t.ifEmpty { null }, sel.ifEmpty { text.text.trim() }.ifEmpty { t }.ifEmpty { null }))
                true
            else {
                // setLink returned false, so the user is warned and onOk returns false.
                JOptionPane.showMessageDialog(
                    ed.component, "보일 글을 적어 주세요", "하이퍼링크", JOptionPane.WARNING_MESSAGE,
                ); false
            }
        }).isVisible = true
    }

    /** 책갈피 — 목록 + 현재에 추가 + 고르면 이동 */
    fun bookmark(ed: EditorView) {
        // The list model mirrors the editor's bookmark names and is updated only alongside the
        // editor calls in the add and delete handlers.
        val model = DefaultListModel<String>()
        ed.bookmarks().forEach { model.addElement(it.first) }
        val list = JList(model).apply { font = Moa.ui(13f); visibleRowCount = 8 }
        val name = JTextField(14).apply { font = Moa.ui(13f) }
        val addBtn = MButton("넣기", null, BtnStyle.SECONDARY, onClick = {
            val n = name.text.trim()
            if (n.isNotEmpty()) {
                // A false return is treated as a duplicate name; the name field is cleared only on
                // success.
                if (ed.addBookmark(n)) { model.addElement(n); name.text = "" }
                else JOptionPane.showMessageDialog(list, "같은 이름의 책갈피가 있어요", "책갈피", JOptionPane.WARNING_MESSAGE)
            }
        })
        val go = MButton("이동", null, BtnStyle.GHOST, onClick = {
            list.selectedValue?.let { ed.gotoBookmark(it) }
        })
        // Removes the bookmark from the editor first, then from the list.
        val del = MButton("지우기", null, BtnStyle.GHOST, onClick = {
            list.selectedValue?.let { ed.removeBookmark(it); model.removeElement(it) }
        })
        // 항목을 두 번 누르면 그 책갈피로 이동
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // selectedValue is null when nothing is selected, so a double-click on empty space
                // does nothing.
                if (e.clickCount == 2) list.selectedValue?.let { ed.gotoBookmark(it) }
            }
        })
        val panel = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(JLabel("이름")); add(name); add(addBtn)
            }, BorderLayout.NORTH)
            add(JScrollPane(list).apply { preferredSize = Dimension(320, 180) }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(go); add(del)
                add(JLabel("하이퍼링크에서 #이름 으로 이어 갈 수 있어요").apply {
                    foreground = Moa.inkSoft; font = Moa.ui(11.5f)
                })
            }, BorderLayout.SOUTH)
        }
        frame(ed.component, "책갈피", panel, ok = "닫기", onOk = { true }).isVisible = true
    }

    /** 프레젠테이션 설정 — 전환 효과·배경색·자동 넘기기·시작 쪽 */
    fun presentSettings(ed: EditorView, run: () -> Unit) {
        // The combos show translated labels, but selectedIndex is stored, so list positions must
        // stay aligned with Presenter.EFFECTS and Presenter.BACKGROUNDS.
        val fx = combo(Presenter.EFFECTS.map { tr(it) }, tr(Presenter.EFFECTS[Presenter.effect]))
        val bg = combo(Presenter.BACKGROUNDS.map { tr(it.first) },
            tr(Presenter.BACKGROUNDS[Presenter.background].first))
        // Allows 0–600 seconds in steps of 1; the value is truncated with toInt at OK.
        val auto = num(Presenter.autoSeconds.toFloat(), 0.0, 600.0, 1.0)
        val starts = listOf(tr("첫 쪽부터"), tr("지금 쪽부터"))
        val st = combo(starts, starts[if (Presenter.fromCurrent) 1 else 0])
        val panel = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(form(tr("화면 전환 효과") to fx, tr("배경색") to bg, tr("자동 넘기기(초)") to auto, tr("시작") to st),
                BorderLayout.CENTER)
            add(JLabel(tr("자동 넘기기 0초 = 손으로 넘기기(→·스페이스·누르기). Esc로 끝냅니다")),
                BorderLayout.SOUTH)
        }
        // All Presenter fields are written before run is queued with invokeLater, so run executes
        // after the current event and sees the new settings.
        frame(ed.component, "프레젠테이션", panel, ok = "시작", onOk = {
            Presenter.effect = fx.selectedIndex
            Presenter.background = bg.selectedIndex
            Presenter.autoSeconds = auto.f().toInt()
            Presenter.fromCurrent = st.selectedIndex == 1
            SwingUtilities.invokeLater(run)
            true
        }).isVisible = true
    }


/*
 * Builds two Swing windows for the editor, each shown through the shared frame helper. The Hanja
 * window keeps its Hangul field, Hanja field, status label and list of user words in step: edits
 * rerun the lookup, and each button writes through Hanja, then refreshes the list and label. The
 * spelling window loads the current Spell flags and user lists into widgets and writes them back
 * only when its confirm action runs.
 */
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
        fun fill() { model.clear(); Hanja.userWords().entries.sortedBy { it.key }.forEach { model.addElement("${it.key}  ${it.value}") } }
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

/*
 * Builds the editor's Swing dialogs and the small helpers behind them: a spelling-check window,
 * number spinners that convert points to millimetres or percent, a grid-row helper, a symbol
 * picker with a recent list and a name search, seeding of stored canned phrases, and table block
 * calculation messages. The spelling window keeps a mutable list of grouped hits in step with a
 * list model; every button edits the list and then rebuilds the model. The recent-symbol list is
 * shared object state, so it persists across symbol dialogs.
 */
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
            Spell.userRules = Spell.userRules + (g.key.first to g.key.second)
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
    private fun imageCropPct(v: Float) = num((v * 100f).roundToInt().toFloat(), 0.0, 95.0, 1.0)

    // 도형 크기: pt 값을 mm(소수 한 자리)로 보여 주는 스피너.
    private fun shapePropsMm(v: Float) = num(Math.round(v / 2.8346457f * 10f) / 10f, 0.0, 600.0, 1.0).apply {
        // Same pt-to-mm conversion as the page and image spinners, but this one allows up to
        // 600mm.
        editor = JSpinner.NumberEditor(this, "0.0")
    }

/*
 * Helpers for the Swing dialogs: they turn dialog control state into text lines, list-model
 * entries, control visibility or editor calls. The list fillers always clear their
 * DefaultListModel and rebuild it. The spell-check filler and selection handler must be given the
 * same groups list, because a list row index is used straight as a group index. The paragraph
 * border and background colours sit in Ref.ObjectRef holders: colour callbacks write them and
 * paraShapeLambda8 reads them when it applies. The print handler checks the page selection and
 * then defers printing with SwingUtilities.invokeLater.
 */
// This file shows part 15 of 16 of the Dialogs object. This part holds helpers for
// the key, hyperlink, hanja, spelling, character, paragraph, tab, page-number, print
// and symbol dialogs.
// Used here, declared in other parts:
//   fun JSpinner.f(): Float
//   fun parseTabs(s: String): List<TabStop>
//   private fun symbolsPut(ed: EditorView, recentGrid: JPanel, c: String)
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
            font = fn, highlight = h, ratio = ra, spacing = sp, sup = su, sub = sb)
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
        // For percent spacing, the value is rounded and clamped to 50..500 and linePt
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
            indentLeft = vals[0], indentRight = vals[1], firstLine = vals[2],
            spaceBefore = vals[3], spaceAfter = vals[4], pageBreakBefore = pb,
            tabs = tb,
            lineKind = k, linePt = lp,
            border = bd, shade = sd, widow = wd) }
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
        val pages = if (cur.isSelected) listOf(ed.currentPage)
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

/*
 * Turns the values of dialog widgets into editor changes. Each confirm callback reads its combo
 * boxes, spinners and check boxes and calls into EditorView, then returns true so the dialog can
 * close. The hyperlink callback returns false to keep its dialog open when no address can be
 * built. The apply helpers build a changed copy of the current image or shape block for the
 * editor's replace lambdas. The spelling callbacks keep a shared groups list row-aligned with the
 * list model. ColorBtn stores a packed ARGB int in which 0 means "none".
 */
// This file shows part of the object Dialogs: the dialog builders' callbacks for block calc,
// image, shape, shape text, privacy, hyperlink, spelling and symbol edits, and the small
// widgets they share.
// Members of the object declared elsewhere and used here:
//   private fun f(s: JSpinner): Float
//   private fun symbolsPut(ed: EditorView, recentGrid: JPanel, c: String)
//   private fun blockCalcRun(ed: EditorView, k: Int)
//   private fun spellCheckFill(model: DefaultListModel<String>, groups: List<Map.Entry<Pair<String, String>, List<Pair<Int, Spell.Hit>>>>)
    // ── 블록 계산식 — 고른 계산을 실행 ──
    private fun blockCalcConfirm(pick: JComboBox<*>, ed: EditorView): Boolean {
        // The combo box position is passed straight on as the calc index.
        blockCalcRun(ed, pick.selectedIndex)
        return true
    }

    // ── 그림 속성 — 회전 값 적용 ──
    private fun imagePropsRotate(rot: JSpinner, it: Block.Image): Block.Image =
        it.copy(rotation = rot.f())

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
        it.copy(border = if (none.isSelected) null else app.docviewer.api.Border(width.f(), col.value))

    // ── 도형 속성 — 크기(mm → pt), 선, 채우기, 회전 적용 ──
    private fun shapePropsApply(w: JSpinner, h: JSpinner, rot: JSpinner, lineCol: ColorBtn, lineW: JSpinner,
                                fill: ColorBtn, k: ShapeKind, it: Block.Shape): Block.Shape =
        it.copy(
            kind = k,
            widthPt = w.f() * 2.8346457f,
            heightPt = h.f() * 2.8346457f,
            line = if (lineCol.value == 0) null else app.docviewer.api.Border(lineW.f(), lineCol.value),
            fill = fill.value,
            rotation = rot.f())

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
                sizePt = size.f(),
                bold = bold.isSelected,
                color = col.value or 0xff000000.toInt(),
                fontFamily = it.textStyle.fontFamily ?: "맑은 고딕"),
            textAlign = aligns[al.selectedIndex])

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
}
