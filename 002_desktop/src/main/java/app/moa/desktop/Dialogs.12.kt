/*
 * Builds the editor's modal dialogs: an open-source license list, a hyperlink editor, a bookmark
 * manager and the presentation settings. Each function assembles Swing controls with the helpers
 * combo, form and num. It then hands them to frame with an OK label and an onOk callback that
 * returns true when the action succeeded and false after a warning. Editor state is read and
 * changed through EditorView, and presentation options live in Presenter's fields.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListModel
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities

/** 공용 모달 유틸 */
object Dialogs {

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
                kinds[3] -> addr.text.trim().ifEmpty { ed.docName }
                else -> addr.text.trim()
            }
            if (t.isEmpty() && cur == null) {
                // An empty target on a new link only inserts typed text as [text](address); the
                // dialog is accepted even when nothing was inserted.
                if (text.text.trim().isNotEmpty()) ed.insertText("[${text.text}](${addr.text.trim()})")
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

}
