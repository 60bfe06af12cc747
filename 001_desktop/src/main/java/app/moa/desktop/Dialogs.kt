/*
 * Builds the editor's Swing dialogs and the quick page commands that need no dialog. Most modal
 * dialogs go through frame(), which wraps a content panel with a title, Cancel and OK buttons and
 * an Escape binding; the OK callback returns true to close the dialog or false to keep it open.
 * Page sizes and margins are stored in points, but the page dialogs show them in millimetres,
 * converting through MM on the way in and out. Each dialog reads current values from the
 * EditorView it is given, and only its OK callback (or a button inside the dialog) writes changes
 * back through EditorView calls such as applyChar, applyPara, setPage and typeText.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.PageSetup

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
import java.awt.event.KeyEvent
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.prefs.Preferences

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTabbedPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 대화창 모음 — 글자 모양·문단 모양·편집 용지·특수 문자 등. 용지 치수는 pt 로 두고
 *  대화창에서는 mm 로 보여 준다. */
internal object Dialogs {

    /**
     * Points per millimetre, about 2.8346. Multiplying converts mm to pt and dividing converts
     * back; for example, 210 mm × MM ≈ 595.3 pt.
     */
    private const val MM = 72f / 25.4f      // mm → pt

    // ── 용지 프리셋 (mm) ───────────────────────────────────────────
    val papers = linkedMapOf(
        "A4 (210×297mm)" to (210f to 297f),
        "A3 (297×420mm)" to (297f to 420f),
        "A5 (148×210mm)" to (148f to 210f),
        "B5 (182×257mm)" to (182f to 257f),
        "B4 (257×364mm)" to (257f to 364f),
        "레터 (216×279mm)" to (215.9f to 279.4f),
        "리갈 (216×356mm)" to (215.9f to 355.6f),
    )

    // ── 라이선스 표기 문구 ─────────────────────────────────────────
    val ccl = linkedMapOf(
        "저작자표시(BY)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시 4.0 국제 라이선스에 따라 " +
            "이용할 수 있습니다.",
        "저작자표시-비영리(BY-NC)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-비영리 4.0 국제 라이선스에 따라 " +
            "이용할 수 있습니다.",
        "저작자표시-변경금지(BY-ND)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-변경금지 4.0 국제 라이선스에 따라 " +
            "이용할 수 있습니다.",
        "저작자표시-동일조건(BY-SA)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-동일조건변경허락 4.0 국제 라이선스에 따라 " +
            "이용할 수 있습니다.",
        "저작자표시-비영리-변경금지(BY-NC-ND)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-비영리-변경금지 4.0 국제 라이선스에 따라 " +
            "이용할 수 있습니다.",
        "저작자표시-비영리-동일조건(BY-NC-SA)" to
            "이 저작물은 크리에이티브 커먼즈 저작자표시-비영리-동일조건변경허락 4.0 국제 라이선스에 따라 " +
            "이용할 수 있습니다.",
    )

    /**
     * Like ccl above, this maps a short display label to its full notice sentence. linkedMapOf
     * keeps the entries in declaration order.
     */
    val kogl = linkedMapOf(
        "제1유형: 출처표시" to
            "이 저작물은 공공누리 제1유형(출처표시) 조건에 따라 이용할 수 있습니다.",
        "제2유형: 출처표시+상업적 이용금지" to
            "이 저작물은 공공누리 제2유형(출처표시, 상업적 이용금지) 조건에 따라 이용할 수 있습니다.",
        "제3유형: 출처표시+변경금지" to
            "이 저작물은 공공누리 제3유형(출처표시, 변경금지) 조건에 따라 이용할 수 있습니다.",
        "제4유형: 출처표시+상업적 이용금지+변경금지" to
            "이 저작물은 공공누리 제4유형(출처표시, 상업적 이용금지, 변경금지) 조건에 따라 " +
            "이용할 수 있습니다.",
    )

    // ── 보기 배경색 (테마 안에서 고르는 눈 편한 여백색) ────────
    val viewColors = linkedMapOf(
        "기본" to Moa.canvas,
        "흰색" to Color(0xFFFFFF),
        "연한 회색" to Color(0xE4E4E4),
        "어두운 회색" to Color(0x4A4F59),
        "연한 녹색(눈 편하게)" to Color(0xDCEBD8),
        "연한 노랑" to Color(0xF3ECD3),
        "연한 하늘" to Color(0xDCE8F2),
    )

    // ── 단축키 일람 ────────────────────────────────────────────────
    val shortcutList = listOf(
        "새 문서" to "Ctrl+N",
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

    // ── 공통 ────────────────────────────────────────────────────────
    private fun frame(owner: Component, title: String, content: JComponent,
                      ok: String = "설정", onOk: () -> Boolean): JDialog {
        // The dialog is application-modal, so the caller's isVisible = true blocks until it is
        // disposed. The owner window is taken from the component's ancestor rather than the
        // component itself.
        val d = JDialog(SwingUtilities.getWindowAncestor(owner), title,
            Dialog.ModalityType.APPLICATION_MODAL)
        val p = JPanel(BorderLayout(0, 18)).apply {
            background = Moa.panel; border = EmptyBorder(22, 26, 18, 26)
        }
        // The title appears twice: once in the window frame and once as a large bold heading
        // inside the panel.
        p.add(label(title, 17f, true), BorderLayout.NORTH)
        p.add(content, BorderLayout.CENTER)
        val btns = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        // Cancel disposes the dialog without calling onOk, so nothing the dialog edited is
        // applied.
        btns.add(MButton("취소", null, BtnStyle.SECONDARY) { d.dispose() })
        // The dialog closes only when onOk returns true. A callback that returns false, such as
        // unicode() on unparsable input, keeps the dialog open for correction.
        val okBtn = MButton(ok, null, BtnStyle.PRIMARY) { if (onOk()) d.dispose() }
        btns.add(okBtn)
        // Setting the default button lets Enter trigger the same OK path, including the onOk
        // check.
        d.rootPane.defaultButton = okBtn
        p.add(btns, BorderLayout.SOUTH)
        d.contentPane = p
        // Escape behaves like Cancel. WHEN_IN_FOCUSED_WINDOW makes it fire from any focused child,
        // such as a spinner or text field.
        d.rootPane.registerKeyboardAction({ d.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        // pack() must run before setLocationRelativeTo so the final size is known when the dialog
        // is centred on the owner.
        d.pack(); d.isResizable = false; d.setLocationRelativeTo(owner)
        return d
    }

    /** 이름–값 행을 세로로 쌓는다. */
    private fun form(vararg rows: Pair<String, JComponent>) = JPanel(GridBagLayout()).apply {
        isOpaque = false
        // Each pair becomes one grid row: the label in column 0 and the editor in column 1, at
        // gridy equal to the pair's index.
        rows.forEachIndexed { i, (k, v) ->
            add(label(k, 13f, color = Moa.inkSoft), GridBagConstraints().apply {
                gridx = 0; gridy = i; anchor = GridBagConstraints.WEST
                insets = Insets(5, 0, 5, 16)
            })
            // Only the value column has weightx and horizontal fill, so extra width goes to the
            // editors while the labels stay at their natural width.
            add(v, GridBagConstraints().apply {
                gridx = 1; gridy = i; anchor = GridBagConstraints.WEST
                fill = GridBagConstraints.HORIZONTAL; weightx = 1.0
                insets = Insets(5, 0, 5, 0)
            })
        }
    }

    /**
     * The spinner model holds Doubles even though callers pass Float values. The initial value
     * must lie within min..max for SpinnerNumberModel.
     */
    private fun num(v: Float, min: Double, max: Double, step: Double) =
        JSpinner(SpinnerNumberModel(v.toDouble(), min, max, step)).apply {
            preferredSize = Dimension(110, 32); font = Moa.ui(13f)
        }

    /**
     * Reads the spinner's current value as a Float through Number, so it works whatever numeric
     * type the model returns.
     */
    private fun JSpinner.f() = (value as Number).toFloat()

    private fun check(t: String, v: Boolean) =
        JCheckBox(t, v).apply { isOpaque = false; font = Moa.ui(13f) }

    /**
     * The nested Vector class at the bottom of this object wraps the List so that JComboBox's
     * Vector constructor can be used. Assigning selectedItem after construction preselects sel.
     */
    private fun <T> combo(items: List<T>, sel: T) =
        JComboBox(Vector(items)).apply {
            selectedItem = sel; font = Moa.ui(13f)
            preferredSize = Dimension(200, 32)
        }

    // ── 글자 모양 (Alt+L) ───────────────────────────────────────────
    fun charShape(ed: EditorView) {
        // Snapshot of the current character format. It seeds every control below and is the base
        // that applyChar copies from on OK.
        val f = ed.charFmtNow()
        // 자주 쓰는 글꼴 + 한글 글꼴, 겹침 없이
        val fonts = (FontList.common() + FontList.korean).distinct()
        // A null font in the format means the default face, so the combo shows that face name. The
        // combo is editable, so a typed name that is not in the list is accepted.
        val font = combo(fonts, f.font ?: "함초롬바탕")
        font.isEditable = true
        // Size range is 1–400 pt in 0.5 pt steps.
        val size = num(f.size, 1.0, 400.0, 0.5)
        val b = check("진하게", f.bold); val i = check("기울임", f.italic)
        val u = check("밑줄", f.underline); val s = check("취소선", f.strike)
        // 색 — 색 스와치 팝업으로 고른다. 글자 색을 비우면 검정.
        var color = Color(f.color or 0xFF000000.toInt(), true)
        // Colours are stored as ints. OR-ing in 0xFF000000 forces full alpha, so a stored value
        // without alpha still renders opaque. A highlight of 0 means none and maps to null here.
        var hi: Color? = if (f.highlight != 0) Color(f.highlight or 0xFF000000.toInt(), true) else null
        // 미리보기 — 바꾼 즉시 실제 글자로 보여 준다.
        val preview = object : JComponent() {
            init { preferredSize = Dimension(360, 72) }

            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                var style = Font.PLAIN
                if (b.isSelected) style = style or Font.BOLD
                if (i.isSelected) style = style or Font.ITALIC
                // The font is created at size 1 and then resized with deriveFont(float), which
                // gives the fractional point sizes the spinner allows.
                g2.font = Font(font.selectedItem?.toString(), style, 1).deriveFont(size.f())
                val text = "가나다 AaBb 123"
                val fm = g2.fontMetrics
                val tw = fm.stringWidth(text)
                // Centres the sample horizontally. y puts the baseline so that the line box
                // (ascent plus descent plus leading) sits centred vertically.
                val x = (width - tw) / 2
                val y = (height - fm.height) / 2 + fm.ascent
                // The highlight is painted first, as a rectangle covering the full line box behind
                // the text, so the glyphs are drawn on top of it.
                hi?.let { g2.color = it; g2.fillRect(x, y - fm.ascent, tw, fm.height) }
                g2.color = color
                g2.drawString(text, x, y)
                // Underline sits 2 px below the baseline. Strikethrough sits a third of the ascent
                // above it.
                if (u.isSelected) g2.drawLine(x, y + 2, x + tw, y + 2)
                if (s.isSelected) g2.drawLine(x, y - fm.ascent / 3, x + tw, y - fm.ascent / 3)
            }
        }
        val colorB = MButton("글자 색", null, BtnStyle.GHOST).apply {
            addActionListener {
                // The popup passes null when its reset choice is picked; that becomes black,
                // matching the OK path that always writes an opaque colour.
                ColorPopup.show(this, "글자 색", ColorPopup.swatches, "기본(검정)") {
                    color = it ?: Color.BLACK; preview.repaint() }
            }
        }
        val hiB = MButton("형광펜", null, BtnStyle.GHOST).apply {
            addActionListener {
                // Here null is kept, meaning no highlight, and on OK it turns into 0.
                ColorPopup.show(this, "형광펜", ColorPopup.highlights, "형광펜 없음") {
                    hi = it; preview.repaint() }
            }
        }
        // Every control repaints the preview, so it tracks unconfirmed edits. Nothing reaches the
        // document until OK.
        listOf(b, i, u, s).forEach { it.addActionListener { preview.repaint() } }
        size.addChangeListener { preview.repaint() }
        font.addActionListener { preview.repaint() }

        val p = JPanel(BorderLayout(0, 14)).apply { isOpaque = false }
        val styles = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0)).apply { isOpaque = false }
        styles.add(b); styles.add(i); styles.add(u); styles.add(s)
        val colors = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = false }
        colors.add(colorB); colors.add(hiB)
        p.add(form("글꼴" to font, "크기(pt)" to size,
            "속성" to styles, "색" to colors), BorderLayout.CENTER)
        p.add(preview, BorderLayout.SOUTH)
        // On OK the current format is copied with every dialog field overwritten, and the callback
        // always returns true, so the dialog closes.
        frame(ed.component, "글자 모양", p) {
            ed.applyChar { fm ->
                fm.copy(size = size.f(), bold = b.isSelected, italic = i.isSelected,
                    underline = u.isSelected, strike = s.isSelected,
                    color = color.rgb or 0xFF000000.toInt(),
                    font = (font.selectedItem as? String)?.takeIf { it.isNotBlank() }
                        ?.let { FontList.docName(it) }
                        ?.takeIf { it != "함초롬바탕" },   // 기본 글꼴이면 null
                    highlight = hi?.rgb?.or(0xFF000000.toInt()) ?: 0)
            }
            true
        }.isVisible = true
    }

    // ── 문단 모양 (Alt+T) ───────────────────────────────────────────
    fun paraShape(ed: EditorView) {
        // Snapshot of the current paragraph format, used to seed the controls.
        val p = ed.paraFmtNow()
        val aligns = listOf("양쪽" to Align.JUSTIFY, "왼쪽" to Align.LEFT,
            "가운데" to Align.CENTER, "오른쪽" to Align.RIGHT, "배분" to Align.DISTRIBUTE)
        // The combo shows Korean labels, and the pairs list maps each label to its Align value in
        // both directions: here from the current align to a label, and on OK back again.
        val align = combo(aligns.map { it.first },
            aligns.first { it.second == p.align }.first)
        val il = num(p.indentLeft, 0.0, 400.0, 1.0)
        val ir = num(p.indentRight, 0.0, 400.0, 1.0)
        // First-line indent is the only field allowed to go negative (down to −200 pt), for
        // hanging indents.
        val fl = num(p.firstLine, -200.0, 200.0, 1.0)
        val sb = num(p.spaceBefore, 0.0, 200.0, 1.0)
        val sa = num(p.spaceAfter, 0.0, 200.0, 1.0)
        // Line spacing is a percentage in steps of 10; it is rounded back to an Int on OK.
        val ls = num(p.lineSpacing.toFloat(), 50.0, 500.0, 10.0)
        val brk = check("이 문단 앞에서 쪽 나누기", p.pageBreakBefore)
        val content = form("정렬" to align, "왼쪽 여백(pt)" to il,
            "오른쪽 여백(pt)" to ir, "첫 줄(pt, −는 내어쓰기)" to fl,
            "문단 위(pt)" to sb, "문단 아래(pt)" to sa,
            "줄 간격(%)" to ls, "" to brk)
        frame(ed.component, "문단 모양", content) {
            // Looks up the Align for the selected label, reversing the mapping used to seed the
            // combo.
            val a = aligns.first { it.first == align.selectedItem }.second
            ed.applyPara { fm ->
                fm.copy(align = a, lineSpacing = ls.f().roundToInt(),
                    indentLeft = il.f(), indentRight = ir.f(),
                    firstLine = fl.f(), spaceBefore = sb.f(), spaceAfter = sa.f(),
                    pageBreakBefore = brk.isSelected)
            }
            true
        }.isVisible = true
    }

    // ── 쪽 설정 (F7) ────────────────────────────────────────────────
    fun pageSetup(ed: EditorView) {
        val pg = ed.curPageSetup
        // 종이 종류 — 현재 치수와 2mm 안쪽으로 맞는 프리셋, 없으면 A4.
        val cur = run {
            // Comparing the shorter side with the shorter preset side makes a landscape page match
            // its portrait preset. For example, 842×595 pt becomes 210×297 mm, which is A4.
            val w = min(pg.widthPt, pg.heightPt) / MM
            val h = max(pg.widthPt, pg.heightPt) / MM
            // Each side must be within 2 mm of the preset. If none fits, the combo falls back to
            // A4, and pressing OK then applies A4's size.
            papers.entries.firstOrNull {
                abs(it.value.first - w) < 2 && abs(it.value.second - h) < 2
            }?.key ?: "A4 (210×297mm)"
        }
        val paper = combo(papers.keys.toList(), cur)
        val land = JCheckBox("가로로 놓기", pg.widthPt > pg.heightPt).apply {
            isOpaque = false; font = Moa.ui(13f)
        }
        // Local helper that shows a pt value as an mm spinner, limited to 0–100 mm in 1 mm steps.
        fun mm(v: Float) = num(v / MM, 0.0, 100.0, 1.0)
        // 용지의 가장자리와 본문 영역 가장자리의 거리 — HWP의 위쪽·아래쪽·왼쪽·오른쪽이 이것.
        val top = mm(pg.headerDistance)
        val bottom = mm(pg.footerDistance)
        val left = mm(pg.marginLeft)
        val right = mm(pg.marginRight)
        // 머리말·꼬리말은 여백 안쪽의 별도 영역 — 여백과의 거리로 역산한다.
        val head = mm((pg.marginTop - pg.headerDistance).coerceAtLeast(0f))
        val foot = mm((pg.marginBottom - pg.footerDistance).coerceAtLeast(0f))
        val content = form("종이" to paper, "방향" to land,
            "위쪽(mm)" to top, "아래쪽(mm)" to bottom,
            "왼쪽(mm)" to left, "오른쪽(mm)" to right,
            "머리말(mm)" to head, "꼬리말(mm)" to foot)
        frame(ed.component, "편집 용지", content) {
            // The size always comes from the selected preset, never from the page's current exact
            // size.
            val (w0, h0) = papers[paper.selectedItem as String]!!
            // In landscape the preset's width and height are swapped.
            val (w, h) = if (land.isSelected) h0 to w0 else w0 to h0
            // Reverses the split made when the dialog opened: marginTop = top + header, and
            // headerDistance = top. So 15 + 20 mm gives a 35 mm top margin again.
            ed.setPage(PageSetup(
                widthPt = w * MM, heightPt = h * MM,
                marginTop = (top.f() + head.f()) * MM,
                marginBottom = (bottom.f() + foot.f()) * MM,
                marginLeft = left.f() * MM, marginRight = right.f() * MM,
                headerDistance = top.f() * MM, footerDistance = bottom.f() * MM))
            true
        }.isVisible = true
    }

    /** 여백 모양 — 좁게·보통·넓게. */
    fun margins(ed: EditorView, kind: String) {
        val pg = ed.curPageSetup
        // Values are top, bottom, left and right in mm. Any kind other than the two named ones
        // gets the middle set.
        val (t, b, l, r) = when (kind) {
            "좁게" -> listOf(10f, 10f, 15f, 15f)
            "넓게" -> listOf(25f, 20f, 40f, 40f)
            else -> listOf(20f, 15f, 30f, 30f)   // 보통
        }
        // Each top and bottom margin adds a fixed 15 mm area above or below the header or footer
        // distance. For the middle set, that gives marginTop (20 + 15) = 35 mm and headerDistance
        // 20 mm. Width and height keep their current values.
        ed.setPage(pg.copy(marginTop = (t + 15f) * MM, marginBottom = (b + 15f) * MM,
            marginLeft = l * MM, marginRight = r * MM,
            headerDistance = t * MM, footerDistance = b * MM))
    }

    /** 용지 방향 — 세로/가로. */
    fun orientation(ed: EditorView, landscape: Boolean) {
        val pg = ed.curPageSetup
        val isLand = pg.widthPt > pg.heightPt
        // Returns without changes if the page already has the requested orientation. Otherwise
        // width and height are swapped and the margins stay as they are.
        if (isLand == landscape) return
        ed.setPage(pg.copy(widthPt = pg.heightPt, heightPt = pg.widthPt))
    }

    /** 용지 종류 — 편집 용지의 프리셋 (A4·A3·레터 …). */
    fun paper(ed: EditorView, name: String) {
        val pg = ed.curPageSetup
        // An unknown preset name does nothing. The current orientation is kept by swapping the
        // preset's sides when the page is landscape.
        val (pw, ph) = papers[name] ?: return
        val land = pg.widthPt > pg.heightPt
        ed.setPage(pg.copy(widthPt = (if (land) ph else pw) * MM,
            heightPt = (if (land) pw else ph) * MM))
    }

    // ── 기호(특수 문자) — Ctrl+F10 ──────────────────────────────────
    fun symbols(ed: EditorView) {
        // Tab name → the characters it offers. linkedMapOf keeps the tab order.
        val sets = linkedMapOf(
            "자주 쓰는" to "※●○◎◇◆□■△▲▽▼☆★♡♥→←↑↓↔·…‥「」『』【】〈〉《》“”‘’°℃" +
                "\u339c\u339d\u339e\u338f\u33a1",
            "번호" to "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e" +
                "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d" +
                "\u3260\u3261\u3262\u3263\u3264\u3265\u3266\u3267\u3268\u3269" +
                "\u326e\u326f\u3270\u3271\u3272" +
                "\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169",
            "수학" to "±×÷≠≤≥∞∴∵∑∏√∫∂∇≒≡⊂⊃∈∩∪∧∨¬∀∃°′″αβγδεθλμπσφω",
            "단위·통화" to "₩\$€£¥¢%‰" +
                "\u338e\u338f\u3396\u3397\u3398\u3395\u33c4\u33a3\u33a4\u33a5\u33a6" +
                "\u3390\u3391\u3392\u3393\u33be\u33bf\u33ca\u33cf",
            "괄호·문장" to "（）［］｛｝〔〕〈〉《》「」『』【】―‐～¶§†‡※〃\u3005",
        )
        // Modeless, unlike the frame() dialogs, so it can stay open while the user keeps typing in
        // the editor.
        val d = JDialog(SwingUtilities.getWindowAncestor(ed.component),
            "특수 문자", Dialog.ModalityType.MODELESS)
        val tabs = JTabbedPane().apply { font = Moa.ui(13f) }
        for ((name, chars) in sets) {
            // Twelve columns, with as many rows as each set needs.
            val grid = JPanel(GridLayout(0, 12, 4, 4)).apply {
                background = Moa.panel; border = EmptyBorder(10, 10, 10, 10)
            }
            // Each String char becomes its own button, and clicking it inserts that single char at
            // the caret through typeText.
            for (c in chars) {
                grid.add(MButton(c.toString(), null, BtnStyle.TOOL, "‘$c’ 넣기") {
                    ed.typeText(c.toString())            // 클릭 → 캐럿 자리에 바로
                }.apply {
                    font = Moa.ui(17f)
                    preferredSize = Dimension(38, 38)
                })
            }
            tabs.addTab(name, grid)
        }
        val p = JPanel(BorderLayout(0, 10)).apply {
            background = Moa.panel; border = EmptyBorder(16, 16, 14, 16)
        }
        p.add(label("누르면 커서 자리에 들어갑니다", 12.5f, color = Moa.inkSoft),
            BorderLayout.NORTH)
        p.add(tabs, BorderLayout.CENTER)
        val btns = JPanel(FlowLayout(FlowLayout.RIGHT)).apply { isOpaque = false }
        btns.add(MButton("닫기", null, BtnStyle.SECONDARY) { d.dispose() })
        p.add(btns, BorderLayout.SOUTH)
        d.contentPane = p
        d.pack(); d.setLocationRelativeTo(ed.component); d.isVisible = true
    }

    // ── 찾아가기 ────────────────────────────────────────────────────
    fun gotoPage(ed: EditorView) {
        // The spinner maximum is the page count, clamped to at least 1 so that an empty document
        // still gets a valid 1..1 range.
        val n = num(1f, 1.0, ed.pageCount.toDouble().coerceAtLeast(1.0), 1.0)
        frame(ed.component, "찾아가기", form("쪽 (1~${ed.pageCount})" to n),
            ok = "이동") {
            // The Float value is rounded to a page number before navigating.
            ed.gotoPage(n.f().roundToInt()); true
        }.isVisible = true
    }

    // ── 글자 수 세기 ────────────────────────────────────────────────
    fun stats(ed: EditorView) {
        // Each stat pair becomes a bold value row. The cast to JComponent gives the array the
        // element type that form's vararg expects.
        frame(ed.component, "글자 수 세기",
            form(*ed.stats().map { (k, v) ->
                k to label(v, 14f, bold = true) as JComponent
            }.toTypedArray()), ok = "확인") { true }.isVisible = true
    }

    // ── 문서 정보 ───────────────────────────────────────────────────
    fun docInfo(ed: EditorView) {
        val f: File? = ed.file
        val pg = ed.curPageSetup
        // Unsaved documents show the untitled name, a not-yet-saved location and "-" for size.
        // Size is also "-" when the file no longer exists on disk.
        frame(ed.component, "문서 정보", form(
            "파일" to label(f?.name ?: ed.untitled, 13f, bold = true),
            "위치" to label(f?.parentFile?.absolutePath ?: "아직 저장하지 않음",
                12.5f, color = Moa.inkSoft),
            "크기" to label(if (f?.exists() == true) "%,d 바이트".format(f.length()) else "-", 13f),
            "용지" to label("%.0f × %.0f mm".format(pg.widthPt / MM, pg.heightPt / MM), 13f),
            "쪽" to label("${ed.pageCount}", 13f),
            "상태" to label(if (ed.dirty) "저장하지 않은 내용 있음" else "저장됨", 13f),
        ), ok = "확인") { true }.isVisible = true
    }

    // ── 이름–값 목록을 스크롤 창에 / 글꼴 정보 ──────────────────────
    private fun scrollText(rows: List<Pair<String, String>>, w: Int = 460, h: Int = 340): JComponent {
        // Read-only version of form() inside a scroll pane; values are plain labels.
        val p = JPanel(GridBagLayout()).apply { background = Moa.panel }
        rows.forEachIndexed { i, (k, v) ->
            p.add(label(k, 13f, color = Moa.inkSoft), GridBagConstraints().apply {
                gridx = 0; gridy = i; anchor = GridBagConstraints.NORTHWEST
                insets = Insets(4, 0, 4, 18)
            })
            p.add(label(v, 13f), GridBagConstraints().apply {
                gridx = 1; gridy = i; anchor = GridBagConstraints.NORTHWEST
                weightx = 1.0; insets = Insets(4, 0, 4, 0)
            })
        }
        // An empty, weighted filler row below the last entry takes up the spare height, so the
        // rows stay at the top.
        p.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply {
            gridy = rows.size; weighty = 1.0
        })
        return JScrollPane(p).apply {
            border = BorderFactory.createLineBorder(Moa.line)
            preferredSize = Dimension(w, h)
            ThinScrollBarUI.apply(this)
        }
    }

    fun fontInfo(ed: EditorView) {
        // Each font used becomes a row with its character count. Fonts that FontList.installed
        // cannot resolve get a fallback note, and an empty result becomes a single placeholder
        // row.
        val rows = ed.fontsUsed().map { (f, n) ->
            val ok = FontList.installed(f) != null
            f to ("%,d 글자".format(n) + if (ok) "" else "  · 이 PC에 없음(대체 글꼴로 표시)")
        }.ifEmpty { listOf("글꼴" to "없음") }
        frame(ed.component, "글꼴 정보", scrollText(rows, 420, 220), ok = "확인") { true }
            .isVisible = true
    }

    // ── 정렬 ────────────────────────────────────────────────────────
    fun sort(ed: EditorView) {
        // Index 1 means descending; in the kind combo, index 1 means numeric. These indexes are
        // passed straight to sortParagraphs as booleans.
        val order = combo(listOf("오름차순(가→하, 1→9)", "내림차순(하→가, 9→1)"),
            "오름차순(가→하, 1→9)")
        val kind = combo(listOf("글자", "숫자"), "글자")
        frame(ed.component, "정렬", form(
            "정렬 형식" to order, "기준" to kind,
            "범위" to label(if (ed.hasSelection) "고른 문단" else "문서 전체 문단",
                13f)), ok = "정렬") {
            ed.sortParagraphs(order.selectedIndex == 1, kind.selectedIndex == 1); true
        }.isVisible = true
    }

    // ── 날짜/시간 형식 ───────────────────────────────────────────────
    fun dateFormat(ed: EditorView) {
        // The current time is captured once when the dialog opens. Inserted text therefore
        // reflects that moment, not the moment OK is pressed.
        val now = LocalDateTime.now()
        val pats = listOf("yyyy. M. d.", "yyyy년 M월 d일", "yyyy년 M월 d일 EEEE",
            "yyyy-MM-dd", "yyyy/MM/dd", "M월 d일 (E)", "yyyy. M. d. a h:mm",
            "yyyy-MM-dd HH:mm:ss", "a h시 m분")
        // Each pattern is formatted with the Korean locale, which gives localized weekday and
        // AM/PM text. The list shows the results, not the patterns, and row 1 is preselected.
        val list = JList(pats.map { DateTimeFormatter.ofPattern(it, Locale.KOREAN).format(now) }.toTypedArray())
            .apply { selectedIndex = 1; font = Moa.ui(14f); visibleRowCount = 9 }
        frame(ed.component, "날짜/시간 형식",
            JScrollPane(list).apply { preferredSize = Dimension(340, 250) },
            ok = "넣기") {
            // If nothing is selected, nothing is inserted, but the dialog still closes.
            list.selectedValue?.let { ed.typeText(it) }; true
        }.isVisible = true
    }

    // ── 유니코드 입력 ───────────────────────────────────────────────
    fun unicode(ed: EditorView) {
        val f = MField(14, "예: AC00 또는 1F600")
        // The preview starts as a single space so the large label keeps its height before any
        // input.
        val prev = label(" ", 40f)
        // Every edit re-parses the field and shows the character, or a space if the input is not
        // valid.
        f.document.addDocumentListener(object : DocumentListener {
            fun show() { prev.text = parse(f.text)?.let { String(Character.toChars(it)) } ?: " " }
            override fun insertUpdate(e: DocumentEvent) = show()
            override fun removeUpdate(e: DocumentEvent) = show()
            override fun changedUpdate(e: DocumentEvent) = show()
        })
        frame(ed.component, "유니코드 문자표", form("코드(16진수)" to f,
            "미리 보기" to prev), ok = "넣기") {
            // Invalid input returns false, so the dialog stays open.
            parse(f.text)?.let { ed.typeText(String(Character.toChars(it))); true } ?: false
        }.isVisible = true
    }
    /**
     * Accepts hex with an optional U+ or u+ prefix. The result must be a valid code point of at
     * least 0x20, so control characters are rejected. For example, "AC00" gives 44032.
     */
    private fun parse(t: String): Int? =
        t.trim().removePrefix("U+").removePrefix("u+").toIntOrNull(16)
            ?.takeIf { Character.isValidCodePoint(it) && it >= 0x20 }

    // ── 상용구 ──────────────────────────────────────────────────────
    fun autoText(ed: EditorView) {
        // Stored per user. Keys are sort keys and values are the phrases.
        val prefs = Preferences.userRoot().node("moa/autotext")
        // 비어 있으면 기본 상용구를 채운다.
        fun load(m: DefaultListModel<String>) {
            // The list model holds keys, not phrases, sorted lexically.
            m.clear(); prefs.keys().sorted().forEach { m.addElement(it) }
            if (m.isEmpty) {
                // Defaults are seeded under keys "00", "01" and "02" when the node is empty. This
                // also re-seeds them after the user deletes every entry.
                listOf("수고하셨습니다.", "감사합니다.", "붙임  1부.  끝.")
                    .forEachIndexed { i, t -> prefs.put("%02d".format(i), t) }
                prefs.keys().sorted().forEach { m.addElement(it) }
            }
        }
        val model = DefaultListModel<String>(); load(model)
        val list = JList(model).apply {
            // The renderer shows the phrase stored under each key, while the model keeps the key,
            // which is needed for deletion.
            cellRenderer = DefaultListCellRenderer().let { r ->
                ListCellRenderer<String> { l, v, i, s, fo ->
                    r.getListCellRendererComponent(l, prefs.get(v, ""), i, s, fo)
                }
            }
            font = Moa.ui(13.5f); selectedIndex = 0
        }
        val add = MButton("등록", null, BtnStyle.SECONDARY) {
            // Selected text is preferred. Only when the selection is blank is the user asked for
            // input, and a cancelled prompt yields an empty string.
            val sel = ed.selectedText()
            val text = sel.ifBlank {
                JOptionPane.showInputDialog(ed.component, "등록할 말",
                    "상용구 등록", JOptionPane.PLAIN_MESSAGE) ?: ""
            }
            // The key is the time in milliseconds zero-padded to 13 digits, so lexical order
            // matches creation order and new entries sort after the two-digit defaults.
            if (text.isNotBlank()) { prefs.put("%013d".format(System.currentTimeMillis()), text); load(model) }
        }
        val del = MButton("지우기", null, BtnStyle.GHOST) {
            // Removes the selected key from storage and reloads the list.
            list.selectedValue?.let { prefs.remove(it); load(model) }
        }
        val p = JPanel(BorderLayout(0, 8)).apply { isOpaque = false }
        p.add(JScrollPane(list).apply { preferredSize = Dimension(380, 220) }, BorderLayout.CENTER)
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = false }
        row.add(add); row.add(del)
        row.add(label("고른 글자가 있으면 그 글자를 등록합니다", 12f, color = Moa.inkFaint))
        p.add(row, BorderLayout.SOUTH)
        frame(ed.component, "상용구", p, ok = "넣기") {
            // Inserts the phrase for the selected key, or nothing if no row is selected.
            list.selectedValue?.let { ed.typeText(prefs.get(it, "")) }; true
        }.isVisible = true
    }

    // ── 블록 계산 ───────────────────────────────────────────────────
    fun blockCalc(ed: EditorView) {
        // Numbers are extracted from the selection by Text.numbers. If there are none, an info
        // message is shown and no dialog opens.
        val ns = Text.numbers(ed.selectedText())
        if (ns.isEmpty()) {
            MDialog.info(ed.component, "블록 계산", "먼저 숫자가 든 부분을 고르세요.")
            return
        }
        // All three results are computed up front. For example, 2, 3 and 4 give sum 9, average 3
        // and product 24; the product starts from 1.0.
        val sum = ns.sum(); val avg = ns.average(); val prod = ns.fold(1.0) { a, b -> a * b }
        val pick = combo(listOf("합계  ${Text.fmt(sum)}", "평균  ${Text.fmt(avg)}", "곱  ${Text.fmt(prod)}"),
            "합계  ${Text.fmt(sum)}")
        frame(ed.component, "블록 계산", form("숫자 개수" to label("${ns.size}개", 13f),
            "결과" to pick,
            "" to label("‘넣기’를 누르면 고른 부분 뒤에 결과를 넣습니다", 12f, color = Moa.inkFaint)),
            ok = "넣기") {
            // The combo index selects from the same order as the list built above: sum, average,
            // product.
            val v = listOf(sum, avg, prod)[pick.selectedIndex]
            // The caret collapses to the end of the selection first, so the result is added after
            // the selection instead of replacing it, separated by a space.
            ed.collapseToEnd(); ed.typeText(" " + Text.fmt(v)); true
        }.isVisible = true
    }

    // ── 개인 정보 찾아서 바꾸기 ─────────────────────────────────────
    fun privacy(ed: EditorView) {
        // 찾을 정보 종류와 그 정규식
        val kinds = linkedMapOf(
            "주민등록번호·외국인등록번호" to Regex("\\b\\d{6}[- ]?[1-8]\\d{6}\\b"),
            "휴대 전화·전화번호" to Regex("\\b0\\d{1,2}[- .]?\\d{3,4}[- .]?\\d{4}\\b"),
            "전자 우편 주소" to Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"),
            "신용 카드 번호" to Regex("\\b\\d{4}[- ]\\d{4}[- ]\\d{4}[- ]\\d{4}\\b"),
            "여권 번호" to Regex("\\b[MSROD]\\d{8}\\b"))
        // One checkbox per kind, all checked initially, in the same order as kinds, so index i
        // links each checkbox to its regex.
        val checks = kinds.keys.map { check(it, true) }
        // Index 0 masks every character; index 1 keeps a leading part visible.
        val pick = combo(listOf("모두 *로", "앞부분만 남기고 *로"), "앞부분만 남기고 *로")
        val kindBox = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
            checks.forEach { add(it) }
        }
        frame(ed.component, "개인 정보 찾아서 바꾸기", form(
            "찾을 정보" to kindBox, "표시 형식" to pick,
            "" to label("바꾼 뒤에는 되돌리기(Ctrl+Z)로만 되살릴 수 있습니다", 12f, color = Moa.inkFaint)),
            ok = "모두 바꾸기") {
            // Running total of replacements across all checked kinds, used for the summary
            // message.
            var n = 0
            kinds.values.forEachIndexed { i, rx ->
                if (checks[i].isSelected)
                    // transformAll replaces each match with the lambda's result, and its return
                    // value is added to the total.
                    n += ed.transformAll(rx) { m ->
                        val v = m.value
                        // Letters and digits become '*', while separators such as hyphens, dots
                        // and '@' are kept.
                        if (pick.selectedIndex == 0) v.map { if (it.isLetterOrDigit()) '*' else it }.joinToString("")
                        else { val keep = (v.length * 0.4).toInt().coerceAtLeast(2)
                            // Keeps the first 40% of the match, rounded down but at least 2
                            // characters. For example, a 14-character match keeps 5; a 4-character
                            // match keeps 2.
                            v.take(keep) + v.drop(keep).map { if (it.isLetterOrDigit()) '*' else it }.joinToString("") }
                    }
            }
            // The summary is shown after all kinds have been processed, before the dialog closes.
            MDialog.info(ed.component, "개인 정보 찾아서 바꾸기",
                if (n == 0) "찾은 개인 정보가 없습니다." else "${n}곳을 바꾸었습니다.")
            true
        }.isVisible = true
    }

    // ── 단축키 일람 ────────────────────────────────────────────────
    fun shortcuts(owner: Component) {
        // Display only; the list does not bind any keys.
        frame(owner, "단축키 일람", scrollText(shortcutList, 460, 420), ok = "닫기") { true }
            .isVisible = true
    }

    // ── 환경 설정 ───────────────────────────────────────────────────
    fun settings(owner: Component) {
        // 0 minutes is shown as the off label; any other value is shown as "<n>분".
        val minutes = combo(listOf("쓰지 않음", "1분", "3분", "5분", "10분", "20분"),
            Settings.autosaveMinutes.let { if (it == 0) "쓰지 않음" else "${it}분" })
        val backup = check("저장할 때 이전 파일을 .bak 으로 남기기", Settings.backup)
        frame(owner, "환경 설정", form("자동 저장" to minutes,
            "백업 파일" to backup,
            "" to label(
                "<html>자동 저장 파일은 ${Settings.autosaveDir.absolutePath.replace("\\", "\\\\")}<br>에 HWPX로 남습니다.</html>",
                12f, color = Moa.inkFaint)),
            ok = "설정") {
            // Strips the unit suffix and parses the number, so "10분" gives 10. The off label does
            // not parse and becomes 0.
            Settings.autosaveMinutes =
                (minutes.selectedItem as String).removeSuffix("분").toIntOrNull() ?: 0
            Settings.backup = backup.isSelected
            true
        }.isVisible = true
    }

    // ── 소식 ────────────────────────────────────────────────────────
    fun whatsNew(owner: Component) {
        val title = "새로운 기능 · 모아 $APP_VERSION"
        val rows = listOf(
            "리본" to "한글 2024 메뉴 차례(편집·보기·입력·서식·쪽·보안·검토·도구·표·그리기)",
            "모든 항목" to "한글 2024 도움말 978항목 모두 자리 배치, 제공·준비 중 표시",
            "파일" to "텍스트 불러오기·저장, 블록 저장, 그림으로 저장, 미리 보기, PDF",
            "편집" to "지우기, 다시 찾기, 전각/반각, 정렬",
            "입력" to "날짜 형식, 상용구, 원 문자, 로마자, 유니코드 문자표, 파일 이름",
            "도구" to "블록 계산, 개인 정보 찾아서 바꾸기, 프레젠테이션, 자동 저장")
        // Static list of feature notes. The title includes the app version constant.
        frame(owner, title, scrollText(rows, 480, 260), ok = "확인") { true }.isVisible = true
    }

    // ── 오픈 소스 라이선스 ──────────────────────────────────────────
    fun openSource(owner: Component) {
        val rows = listOf(
            "Kotlin 표준 라이브러리" to "Apache License 2.0 · JetBrains",
            "FlatLaf" to "Apache License 2.0 · FormDev Software",
            "OpenJDK 런타임" to "GPLv2 + Classpath Exception")
        // Static list of bundled components and their licenses, shown read-only.
        frame(owner, "오픈 소스 라이선스", scrollText(rows, 440, 160), ok = "확인") { true }
            .isVisible = true
    }

    /** 콤보 상자 항목을 담는 목록. */
    private class Vector<T>(l: List<T>) : java.util.Vector<T>(l)
}
