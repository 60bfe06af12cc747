/*
 * Builds the editor's dialogs from shared helpers such as form, combo, check, label and frame.
 * Each function loads current values into Swing controls and lays them out. It then passes them to
 * frame along with a callback that writes the result back to the editor, UserKeys or Settings. The
 * dialog appears when isVisible is set on the window that frame returns. shapeText and privacy
 * pass the real edit to shapeTextLambda and privacyLambda. userKeys applies each assignment at
 * once, so its close button has nothing left to save.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.ShapeKind

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListCellRenderer

object Dialogs {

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
        val colorBtn = ColorBtn(sh.textStyle.color)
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
        // The callback hands the current shape to shapeTextLambda through replaceShape. It always
        // returns true, so no input is rejected here.
        frame(ed.component, "도형\u0020글자", box, "넣기") {
            ed.replaceShape { shapeTextLambda(area, sizeField, colorBtn, bold, aligns, align, it) }
            true
        }.isVisible = true
    }

    val SHAPE_NAMES: List<Pair<ShapeKind, String>>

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
        // privacyLambda gets the patterns, the parallel checkbox list and the chosen style. The
        // note tells the user that undo is the only way back.
        frame(ed.component, "개인\u0020정보\u0020찾아서\u0020바꾸기", form(
            "찾을\u0020정보" to group,
            "표시\u0020형식" to style,
            "" to label(
                "바꾼\u0020뒤에는\u0020되돌리기(Ctrl+Z)로만\u0020되살릴\u0020수\u0020있습니다",
                12f, color = Moa.inkFaint,
            ),
        ), "모두\u0020바꾸기") { privacyLambda(kinds, ed, checks, style) }.isVisible = true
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
            // spaces and the bracketed keyText of its key.
            cellRenderer = ListCellRenderer { l, v, i, s, f ->
                val key = UserKeys.all()[v.first]
                val suffix = if (key != null) "\u0020\u0020\u0020[${keyText(key)}]" else ""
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
                    captured[0] = UserKeys.spec(e)
                    text = keyText(captured[0]!!)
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

    /** 지금 동작하는 단축키 일람입니다. */
    val shortcutList: List<Pair<String, String>> = listOf(
        "파일" to "Ctrl+N\t만들기\nCtrl+T\t만들기(탭만 늘리기)\nCtrl+O\t열기\nCtrl+O(파일 하나를 열 때)\t현재 탭에서 열기\nCtrl+E\t새 탭에서 열기\nCtrl+S\t저장\nCtrl+Shift+S\t다른 이름으로\nCtrl+P\t인쇄",
        "★ 보기" to "Ctrl+M\t보기 형식 돌리기(모아▸2021)\nAlt+Enter(한컴오피스)\t쪽 폭/너비로\nCtrl+Tab\t다음 탭\nCtrl+Shift+Tab\t이전 탭\nAlt+좌/우\t모아 되돌림/다시 실행\nShift+Esc\t[ 키로도 탭을 옮깁니다(Finder 감성, 확장 가능).",
        "편집" to "Ctrl+C/X/V\t복사/오림/붙임\nCtrl+Z\t되돌리기\nCtrl+Y\t다시 실행\nCtrl+F\t찾기\nCtrl+H\t바꾸기\nCtrl+A\t전체 선택\nCtrl+Enter\t나누기\nCtrl+]/Ctrl+U\t글자 키우기/줄이기",
        "서식" to "Ctrl+B\t진하게\nCtrl+I\t기울임\nCtrl+U\t밑줄\nCtrl+L\t왼쪽 정렬\nCtrl+E\t가운데 정렬\nCtrl+R\t오른쪽 정렬",
        "★ 도구" to "Alt+구름\t한컴 빨간 점을 모아도 누릅니다(Alt+`). 단독 키(user01)는 macOS가 가로채므로 두 겹으로 받습니다.\nctrl≡\t구름(⇧⌘K) 메뉴 — 텍스트 상자 켜기(⌃⌥T)로만 넣습니다.\n단축키 [\t확대, ]\t축소, =\t원래대로(Finder 감성). alt+`는 macOS가 삼키므로 alt+1 로 대신합니다.\n[지정값] 눈금자·깔개+나쁜 버릇(비워 둠, 안전)",
        "찾기 창" to "F3/Shift+F3\t다음/이전 찾기\n영역 \"문서\"\t본문/표/도형 글자 모두\n↺/↻\t뒤로/앞으로 — 화면 이동을 되짚습니다\n표식\t기억해 둔 자리를 모아 걸러 봅니다",
        "★ 위치 기어" to "확대(+)\t축소(-)\t원래대로(0)\t좌(←)\t우(→)\t상(↑)\t하(↓)\t초점 리셋(f)\n\n위치 기어는 초점과 배율을 다루고, 오른쪽 화살표 끝은 선택을 다룹니다.\n왼쪽 화살표 끝은 모아 기능이 아닙니다. 뒤로/앞으로는 편집 기록입니다.",
        "문서 끝" to "★현재 문서: Option+↑/↓ = 글자 끝/시작(한컴식)\n★현재 문서: Ctrl+Alt+Home/End = 글자 끝/시작\n★현재 문서: Cmd+Ctrl+Home/End = 글자 끝/시작\n★현재 문서: Cmd+↑/↓ = 글자 끝/시작(Pages식, Finder 감성)\n★현재 문서: Ctrl+End/Home = 문서 끝/시작\n★현재 문서: Ctrl+Home = 처음으로 되돌림(보기/편집 도구)",
        "건드리지 않은 것" to "탭 이동(Ctrl+Tab는 다음 탭)\n선택 바꾸기 → [사용자 설정: 단축키]에서 지정합니다.",
    )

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
}
