/*
 * Supplies the shared pieces for the app's modal settings dialogs: ordered lookup tables for paper
 * sizes, license notice sentences, view background colours, shape names and shortcut labels, plus
 * helpers that build dialogs. A caller lays out its controls with form, creating numeric fields
 * with num, and passes that panel to frame as the content. frame wraps the content with a title, a
 * cancel and confirm row, and Enter and Escape handling. recentSymbols is mutable state held by
 * the singleton and shared by every caller for the life of the process.
 */
package app.moa.desktop

import app.docviewer.api.ShapeKind
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

object Dialogs {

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

    // ---------- 최근 사용 기호 ----------
    private val recentSymbols = ArrayList<String>()

    // ---------- CC 라이선스 본문 ----------
    private val ccl = linkedMapOf(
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
    private val kogl = linkedMapOf(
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
    private val viewColors = linkedMapOf(
        "기본" to Moa.canvas,
        "흰색" to java.awt.Color(0xFFFFFF),
        "연한 회색" to java.awt.Color(0xE4E4E4),
        "어두운 회색" to java.awt.Color(0x4A4F59),
        "연한 녹색(눈 편하게)" to java.awt.Color(0xDCEBD8),
        "연한 노랑" to java.awt.Color(0xF3ECD3),
        "연한 하늘" to java.awt.Color(0xDCE8F2),
    )

    // ---------- 도형/선 공용 ----------
    private val SHAPE_NAMES = listOf(
        ShapeKind.LINE to "직선",
        ShapeKind.ARROW to "화살표",
        ShapeKind.RECT to "직사각형",
        ShapeKind.ROUND_RECT to "둥근 사각형",
        ShapeKind.ELLIPSE to "타원",
        ShapeKind.TRIANGLE to "삼각형",
        ShapeKind.DIAMOND to "마름모",
        ShapeKind.STAR to "별",
    )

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

}
