/*
 * Builds a modal cell-format dialog with six tabs, seeds every control from an existing CellStyle,
 * and returns a function that applies the chosen settings to any style. The number-format list and
 * the code field are linked: picking a list row writes its code, and every edit of the code
 * re-runs the preview through EditSheet.fmtNum on the sample value. Colour buttons read and write
 * local variables through closures, so the OK handler always sees the latest pick. Only OK assigns
 * the result; Cancel, Escape and closing the window leave it null, and show returns once the modal
 * dialog is disposed.
 */
package app.moa.desktop

import app.docviewer.api.CellStyle
import app.docviewer.api.HAlign
import app.docviewer.api.VAlign
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.event.KeyEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JColorChooser
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * 셀 서식 — 표시 형식·맞춤·글꼴·테두리·채우기·보호 탭을 가진 다이얼로그.
 *
 * 자주 쓰는 서식(숫자·백분율·통화·날짜 등)은 목록으로 고르고, 원하면 "형식 코드"를 직접 쓸 수 있다.
 * 입력과 동시에 표본 값으로 미리보기되므로 코드가 어떤 식으로 보일지 바로 안다
 * (#,##0 · 0.00% · yyyy-mm-dd · ₩#,##0 · 0.0"점" 같은 걸 화면 보고 만든다).
 */
internal object SheetFormat {

    /** 서식 목록 — (표시 이름, 형식 코드). */
    private val kinds = listOf(
        tr("일반") to "General",
        tr("숫자") to "0",
        tr("숫자(소수 2자리)") to "0.00",
        tr("숫자(천 단위 쉼표)") to "#,##0",
        tr("숫자(쉼표·소수 2자리)") to "#,##0.00",
        tr("통화(원)") to "₩#,##0",
        tr("회계(음수 괄호)") to "#,##0;(#,##0)",
        tr("날짜") to "yyyy-mm-dd",
        tr("날짜(한글)") to "yyyy\uB144 m\uC6D4 d\uC77C",   // 년 / 월 / 일
        tr("날짜·요일") to "yyyy-mm-dd (aaa)",
        tr("시간") to "h:mm",
        tr("백분율") to "0%",
        tr("백분율(소수 2자리)") to "0.00%",
        tr("텍스트") to "@",
    )

    /** 도구 UI를 띄워 사용자가 서식을 고르면 그 변환 함수를 돌려준다(취소면 null). */
    fun show(owner: Component, st0: CellStyle, sample: Double?): ((CellStyle) -> CellStyle)? {
        // Application modality makes the isVisible call at the end block until dispose, which is
        // what lets show return the result synchronously.
        val d = JDialog(
            SwingUtilities.getWindowAncestor(owner), tr("셀 서식"),
            Dialog.ModalityType.APPLICATION_MODAL,
        )
        d.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE

        // 목록 항목 = 서식 이름들 + "사용자 지정".
        val labels = kinds.map { it.first } + tr("사용자 지정")
        val list = JList(labels.toTypedArray()).apply {
            font = Moa.ui(13f)
            visibleRowCount = 10
        }
        // The field starts with the style's own code, so a custom code with no list entry is shown
        // unchanged.
        val code = JTextField(st0.numFmt, 18).apply { font = Moa.ui(13f) }
        val preview = JLabel(" ").apply {
            foreground = Moa.ink; font = Moa.ui(14f, bold = true)
        }
        // 목록에서 고르면 코드칸을 채운다. 현재 서식과 일치하는 항목을 미리 선택한다.
        val match = kinds.indexOfFirst { it.second == st0.numFmt }
        list.selectedIndex = if (match >= 0) match else kinds.size   // 못 맞추면 "사용자 지정"
        // Selecting the custom row (index kinds.size) leaves the code text untouched; only real
        // list entries overwrite it. Setting code.text also fires the document listener below, so
        // the preview is refreshed by that path as well.
        list.addListSelectionListener {
            if (!it.valueIsAdjusting) {
                val i = list.selectedIndex
                if (i in kinds.indices) code.text = kinds[i].second
                refreshPreview(preview, sample, code)
            }
        }
        // 코드를 직접 고치면 실시간 미리보기를 갱신한다.
        code.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refreshPreview(preview, sample, code)
            override fun removeUpdate(e: DocumentEvent) = refreshPreview(preview, sample, code)
            override fun changedUpdate(e: DocumentEvent) = refreshPreview(preview, sample, code)
        })
        // The initial selection was set before either listener existed, so no event has filled the
        // preview yet; this call shows it for the starting code.
        refreshPreview(preview, sample, code)

        // ── 표시 형식 탭 — 서식 목록(좌) + 코드·미리보기(우).
        val numFmtTab = JPanel(BorderLayout(12, 8)).apply {
            isOpaque = false; border = EmptyBorder(10, 10, 10, 10)
        }
        numFmtTab.add(JScrollPane(list).apply { preferredSize = Dimension(200, 240) }, BorderLayout.WEST)
        val rightCol = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        rightCol.add(row(lab(tr("형식 코드")), code))
        rightCol.add(row(lab(tr("보기")), preview))
        rightCol.add(row(JLabel("<html>${tr("예: #,##0 · 0.00% · yyyy-mm-dd · ₩#,##0 · 0.0\"점\"")}</html>")
            .apply { font = Moa.ui(12f); foreground = Moa.inkFaint }))
        numFmtTab.add(rightCol, BorderLayout.CENTER)

        // ── 맞춤 탭
        val hChoices = listOf(
            tr("일반") to HAlign.GENERAL, tr("왼쪽") to HAlign.LEFT,
            tr("가운데") to HAlign.CENTER, tr("오른쪽") to HAlign.RIGHT,
        )
        val vChoices = listOf(
            tr("위") to VAlign.TOP, tr("가운데") to VAlign.CENTER,
            tr("아래") to VAlign.BOTTOM,
        )
        val hCombo = JComboBox(hChoices.map { it.first }.toTypedArray()).apply { font = Moa.ui(13f) }
        // A style alignment not in the choices falls back to index 0, the general alignment.
        hCombo.selectedIndex = hChoices.indexOfFirst { it.second == st0.hAlign }.coerceAtLeast(0)
        val vCombo = JComboBox(vChoices.map { it.first }.toTypedArray()).apply { font = Moa.ui(13f) }
        // An unknown vertical alignment falls back to index 2, bottom, rather than the first
        // entry.
        vCombo.selectedIndex = vChoices.indexOfFirst { it.second == st0.vAlign }.let { if (it < 0) 2 else it }
        val wrapBox = JCheckBox(tr("자동 줄 바꿈"), st0.wrap).apply { isOpaque = false; font = Moa.ui(13f) }
        val alignTab = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(10, 10, 10, 10)
        }
        alignTab.add(row(lab(tr("가로")), hCombo))
        alignTab.add(row(lab(tr("세로")), vCombo))
        alignTab.add(row(wrapBox))

        // ── 글꼴 탭 — 크기·모양·글자 색.
        val sizeSpin = JSpinner(SpinnerNumberModel(st0.fontSizePt.toDouble(), minOf(6.0, st0.fontSizePt.toDouble()), maxOf(72.0, st0.fontSizePt.toDouble()), 0.5)).apply {
            font = Moa.ui(13f); preferredSize = Dimension(90, 30)
        }
        val boldBox = JCheckBox(tr("굵게"), st0.bold).apply { isOpaque = false; font = Moa.ui(13f) }
        val italicBox = JCheckBox(tr("기울임"), st0.italic).apply { isOpaque = false; font = Moa.ui(13f) }
        val underBox = JCheckBox(tr("밑줄"), st0.underline).apply { isOpaque = false; font = Moa.ui(13f) }
        val strikeBox = JCheckBox(tr("취소선"), st0.strike).apply { isOpaque = false; font = Moa.ui(13f) }
        // Kept as a local var so the colour button's getter and setter closures and the OK handler
        // share one value.
        var fontColor = st0.fontColor
        val fontColorBtn = colorButton({ fontColor }, { fontColor = it }, tr("글자 색"))
        val fontTab = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(10, 10, 10, 10)
        }
        fontTab.add(row(lab(tr("크기(pt)")), sizeSpin))
        fontTab.add(row(boldBox, italicBox, underBox, strikeBox))
        fontTab.add(row(lab(tr("글자 색")), fontColorBtn))

        // ── 테두리 탭 — 위/아래/왼쪽/오른쪽 4변 토글 + 일괄(없음/모두).
        val bT = JCheckBox(tr("위"), st0.borderTop).apply { isOpaque = false; font = Moa.ui(13f) }
        val bB = JCheckBox(tr("아래"), st0.borderBottom).apply { isOpaque = false; font = Moa.ui(13f) }
        val bL = JCheckBox(tr("왼쪽"), st0.borderLeft).apply { isOpaque = false; font = Moa.ui(13f) }
        val bR = JCheckBox(tr("오른쪽"), st0.borderRight).apply { isOpaque = false; font = Moa.ui(13f) }
        // Only toggles the four checkboxes; nothing reaches the style until OK reads them.
        fun setAll(v: Boolean) { bT.isSelected = v; bB.isSelected = v; bL.isSelected = v; bR.isSelected = v }
        val borderTab = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(10, 10, 10, 10)
        }
        borderTab.add(row(
            MButton(tr("없음"), null, BtnStyle.SECONDARY, onClick = { setAll(false) }),
            MButton(tr("모든 테두리"), null, BtnStyle.SECONDARY, onClick = { setAll(true) }),
        ))
        borderTab.add(row(bT, bB, bL, bR))
        borderTab.add(row(JLabel(tr("고른 칸마다 위·아래·왼쪽·오른쪽 선을 그어요"))
            .apply { font = Moa.ui(12f); foreground = Moa.inkFaint }))

        // ── 채우기 탭 — 배경 색 + 지우기.
        var fill = st0.fill
        // A fill of 0 is painted as white by colorButton and stands for no fill.
        val fillBtn = colorButton({ fill }, { fill = it }, tr("채우기 색"))
        val fillTab = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(10, 10, 10, 10)
        }
        fillTab.add(row(
            lab(tr("배경 색")), fillBtn,
            MButton(tr("채우기 없음"), null, BtnStyle.SECONDARY, onClick = { fill = 0; fillBtn.repaint() }),
        ))

        // ── 보호 탭 — 잠금 상태만 보여 준다(바꿀 수 없음).
        val protTab = JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = EmptyBorder(10, 10, 10, 10)
        }
        // Always checked and disabled, and OK never reads it, so it has no effect on the result.
        protTab.add(row(JCheckBox(tr("잠금"), true).apply { isOpaque = false; isEnabled = false; font = Moa.ui(13f) }))
        protTab.add(row(JLabel(tr("시트 보호는 준비 중이에요. 잠금 설정은 시트를 보호해야 적용돼요."))
            .apply { font = Moa.ui(12f); foreground = Moa.inkFaint }))

        // ── 탭 페인.
        val tabs = JTabbedPane().apply {
            font = Moa.ui(13f)
            addTab(tr("표시 형식"), numFmtTab)
            addTab(tr("맞춤"), alignTab)
            addTab(tr("글꼴"), fontTab)
            addTab(tr("테두리"), borderTab)
            addTab(tr("채우기"), fillTab)
            addTab(tr("보호"), protTab)
        }

        // Stays null unless OK runs, which is how the caller tells a cancel from a confirmed
        // change.
        var result: ((CellStyle) -> CellStyle)? = null

        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
        buttons.add(MButton(tr("취소"), null, BtnStyle.SECONDARY, onClick = { d.dispose() }))
        // Every control is read into plain values here, so the returned function captures a fixed
        // snapshot and never touches the disposed components. A code of "   " trims to empty and
        // becomes "General". The copy overwrites exactly the listed fields and keeps all other
        // fields of the style it is given. coerceAtLeast(0) maps a -1 combo selection to the first
        // choice. The spinner value is cast to Number, so a value of 10.5 becomes 10.5f.
        val okBtn = MButton(tr("확인"), null, BtnStyle.PRIMARY, onClick = {
            val fmt = code.text.trim().ifEmpty { "General" }
            val h = hChoices[hCombo.selectedIndex.coerceAtLeast(0)].second
            val v = vChoices[vCombo.selectedIndex.coerceAtLeast(0)].second
            val sz = (sizeSpin.value as Number).toFloat()
            val fc = fontColor
            val fl = fill
            val b = boldBox.isSelected; val i = italicBox.isSelected
            val u = underBox.isSelected; val s = strikeBox.isSelected
            val w = wrapBox.isSelected
            val bt = bT.isSelected; val bb = bB.isSelected
            val bl = bL.isSelected; val br = bR.isSelected
            result = { st: CellStyle ->
                st.copy(
                    numFmt = fmt,
                    bold = b, italic = i, underline = u, strike = s,
                    fontColor = fc, fontSizePt = sz,
                    fill = fl,
                    hAlign = h, vAlign = v, wrap = w,
                    borderLeft = bl, borderRight = br,
                    borderTop = bt, borderBottom = bb,
                )
            }
            d.dispose()
        })
        buttons.add(okBtn)
        // Enter triggers OK anywhere in the dialog as its default button.
        d.rootPane.defaultButton = okBtn

        val panel = JPanel(BorderLayout(0, 12)).apply {
            background = Moa.panel; border = EmptyBorder(16, 18, 14, 18)
        }
        panel.add(tabs, BorderLayout.CENTER)
        panel.add(buttons, BorderLayout.SOUTH)
        d.contentPane = panel
        // Escape disposes exactly like Cancel, so the result stays null.
        d.rootPane.registerKeyboardAction(
            { d.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        d.pack()
        // Centres on the owner's window, or on the owner component itself when it has no window
        // ancestor.
        d.setLocationRelativeTo(SwingUtilities.getWindowAncestor(owner) ?: owner)
        d.isVisible = true // 모달 — 사용자가 닫을 때까지 블로킹
        return result
    }

    /** 색 표시/선택 버튼 — 클릭하면 JColorChooser 로 색을 고른다. 값 0 은 흰색으로 그린다. */
    private fun colorButton(current: () -> Int, update: (Int) -> Unit, title: String): JButton {
        // The button holds no colour of its own; it paints and edits whatever the current and
        // update closures expose.
        return object : JButton() {
            init {
                preferredSize = Dimension(64, 28)
                toolTipText = title
                addActionListener {
                    val cur = current()
                    // The chooser starts on the current colour forced opaque. A stored 0 therefore
                    // opens as black, even though the swatch paints 0 as white.
                    val jc = JColorChooser.showDialog(this, title, Color(cur or 0xFF000000.toInt()))
                    if (jc != null) {
                        // The alpha bits are forced on, so a picked colour is never 0. Pure black
                        // is stored as 0xFF000000 and paints black instead of being mistaken for
                        // no fill.
                        update(jc.rgb or 0xFF000000.toInt())
                        repaint()
                    }
                }
            }
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val c = current()
                // 0 is the no-colour marker and is drawn white; any other value is drawn opaque.
                g.color = if (c == 0) Color.WHITE else Color(c or 0xFF000000.toInt())
                // The swatch is inset 6 px on each side. On the 64×28 button it fills 52×16 px.
                g.fillRect(6, 6, width - 12, height - 12)
                g.color = Moa.line
                // drawRect covers width+1 pixels, so using 13 instead of 12 keeps the outline on
                // the same last pixel as the fill. With width 64, both end at x = 57.
                g.drawRect(6, 6, width - 13, height - 13)
            }
        }
    }

    /**
     * Muted caption style shared by the field labels on every tab.
     */
    private fun lab(t: String) = JLabel(t).apply { font = Moa.ui(13f); foreground = Moa.inkSoft }

    /**
     * A transparent, left-aligned flow row, so the rows stack in the BoxLayout columns without
     * painting over the panel background.
     */
    private fun row(vararg cs: javax.swing.JComponent) = JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)).apply {
        isOpaque = false; for (c in cs) add(c)
    }

    /**
     * With no sample, a hint is shown instead of a preview. A blank code is formatted as General,
     * matching what OK stores. Any exception from fmtNum shows a dash, so an incomplete code being
     * typed cannot break the dialog. A null result from fmtNum falls back to the same hint.
     */
    private fun refreshPreview(preview: JLabel, sample: Double?, code: JTextField) {
        if (sample == null) { preview.text = tr("(숫자 칸을 고르면 보기가 나와요)"); return }
        preview.text = try {
            EditSheet.fmtNum(sample, code.text.ifBlank { "General" })
        } catch (e: Exception) {
            "—"
        } ?: tr("(숫자 칸을 고르면 보기가 나와요)")
    }
}
