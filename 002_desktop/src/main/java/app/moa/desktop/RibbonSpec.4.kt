/*
 * Builds the ribbon for a word-processor style layout as an ordered list of tabs, each holding
 * named groups of commands. Most commands act on the current editor, which is looked up when the
 * button is pressed or its state is read, not when the ribbon is built, so one ribbon keeps
 * working as the active editor changes. Toggle buttons carry an isOn check that reads the live
 * character format or tracking flag, so their pressed look follows the caret. The tab list from
 * document() is also used: its file and help tabs and the groups of its view tab are placed into
 * this layout by title.
 */
package app.moa.desktop

import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/**
 * The shell passed in is used to show the fallback message and to switch the ribbon style from the
 * view tab.
 */
class RibbonSpec(private val s: MoaShell) {

    /** Runs [f] on the current editor; when there is no editor or [f] declines,
     *  asks the user to click inside a table or pick cells. */
    private fun tx(f: (EditorView) -> Boolean): () -> Unit = {
        val e = ed()
        if (e == null || !f(e)) s.say("표 안을 누르거나 칸을 고르세요")
    }

    private fun tc(
        label: String,
        icon: String,
        tip: String = label,
        f: (EditorView) -> Boolean
    ): Cmd = Cmd(
        label,
        icon,
        tip,
        action = tx(f)
    )

    private fun styleGallery(src: JComponent) {
        val pop = MPopup()
        pop.addHeader(tr("표 스타일"))
        val grid = JPanel(GridLayout(0, 5, 6, 6)).apply {
            isOpaque = false
            border = EmptyBorder(2, 6, 6, 6)
        }
        for (st in TableOps.styles) grid.add(object : JButton(st.name) {
            init {
                addActionListener {
                    pop.isVisible = false
                    ed()?.let { TableOps.applyStyle(it, st) }
                }
            }
        })
        pop.add(grid)
        pop.show(src, 0, src.height)
    }

    /**
     * Returns the tabs in display order: file, home, insert, layout, references, review, view,
     * help. Each call builds new RTab, Group and Cmd objects.
     */
    fun wordDocument(): List<RTab> {
        // Only read for its titles here. A tab missing from it is left out rather than causing an
        // error.
        val hwp = document()
        val home = RTab(
            "홈", listOf(
                Group(
                    "클립보드",
                    fc("0120"),
                    fc("0118", "0119", "0124")
                ),
                Group(
                    "글꼴", fc("0492"),
                    listOf(
                        ec("진하게", "bold", "진하게 (Ctrl+B)",
                            isOn = { ed()?.charFmtNow()?.bold == true }) {
                            // The lambda gets the current character style and returns a copy with
                            // the bold flag flipped, so a bold run becomes plain and a second
                            // press restores it. The italic, underline and strike buttons below
                            // follow the same pattern.
                            applyCharStyle { cs -> cs.copy(bold = !cs.bold) }
                        },
                        ec("기울임꼴", "italic", "기울임꼴 (Ctrl+I)",
                            isOn = { ed()?.charFmtNow()?.italic == true }) {
                            applyCharStyle { cs -> cs.copy(italic = !cs.italic) }
                        },
                        ec("밑줄", "underline", "밑줄 (Ctrl+U)",
                            isOn = { ed()?.charFmtNow()?.underline == true }) {
                            applyCharStyle { cs -> cs.copy(underline = !cs.underline) }
                        },
                        ec("취소선", "strike", "취소선",
                            isOn = { ed()?.charFmtNow()?.strike == true }) {
                            applyCharStyle { cs -> cs.copy(strike = !cs.strike) }
                        },
                        Cmd("글자 색", "color", "글자 색", popup = { src ->
                            Dialogs.pickColor(ed(), src) {
                                // The editor is fetched again inside the colour callback, so the
                                // colour goes to whichever editor is current once a colour is
                                // chosen. When there is none, the safe call does nothing.
                                ed()?.applyCharColor(it)
                            }
                        }),
                        Cmd("형광펜", "highlight", "형광펜", popup = { src ->
                            Dialogs.pickColor(ed(), src) {
                                ed()?.applyHighlight(it)
                            }
                        })
                    )
                ),
                Group(
                    "단락", fc("0507"),
                    fc("0545", "0544") + listOf(
                        ec("왼쪽 맞춤", "alignleft") { applyParaAlign(Para.LEFT) },
                        ec("가운데 맞춤", "aligncenter") { applyParaAlign(Para.CENTER) },
                        ec("오른쪽 맞춤", "alignright") { applyParaAlign(Para.RIGHT) },
                        ec("양쪽 맞춤", "alignjustify") { applyParaAlign(Para.JUSTIFY) }
                    ) + fc("0524")
                ),
                Group("편집", small = fc("0131", "0139", "0130", "0116", "0117"))
            )
        )
        // The page group here uses the same code as the breaks group on the layout tab, so both
        // tabs offer that command.
        val insert = RTab(
            "삽입", listOf(
                Group("페이지", small = fc("0622")),
                Group("표", fc("0290")),
                Group(
                    "일러스트레이션",
                    fc("0263"),
                    fc("0298")
                ),
                Group("링크", small = fc("0483", "0476")),
                Group(
                    "머리글/바닥글",
                    small = listOf(
                        ec("머리글", "header", "머리글 고치기") { editRegion(true) },
                        ec("바닥글", "footer", "바닥글 고치기") { editRegion(false) }
                    ) + fc("0616")
                ),
                Group(
                    "텍스트·기호",
                    small = fc("0419", "0428", "0437") + listOf(
                        ec("글상자", "textbox", "글상자 넣기") { addTextBox() },
                        Cmd("수식", "fx", "수식 넣기", action = { ed()?.let(Dialogs::equation) }),
                        Cmd("누름틀", "field", "누름틀(입력 칸) 넣기",
                            action = { ed()?.let(Dialogs::clickHere) })
                    )
                )
            )
        )
        // The layout tab holds page setup, columns, breaks and page background. The background
        // group adds the master page editor after the listed commands.
        val layout = RTab(
            "레이아웃", listOf(
                Group(
                    "페이지 설정",
                    fc("0585"),
                    fc("0588", "0589")
                ),
                Group("단", fc("0624"), fc("0630")),
                Group("나누기", small = fc("0622")),
                Group(
                    "페이지 배경",
                    small = fc("0595") + listOf(
                        ec("바탕쪽", "master", "모든 쪽 본문 뒤에 깔리는 글") { editMasterPage() }
                    )
                )
            )
        )
        // The references tab uses only listed command codes and adds no editor actions of its own.
        val refs = RTab(
            "참조", listOf(
                Group("목차", fc("0743"), fc("0747")),
                Group("각주", small = fc("0411", "0412")),
                Group("색인", fc("0751"))
            )
        )
        // The tracking toggle reports off when there is no editor. Its action flips the flag on
        // the current editor, so its pressed look changes on the next isOn read.
        val review = RTab(
            "검토", listOf(
                Group("언어 교정", fc("0681"), fc("0437")),
                Group("변경 내용 추적", listOf(
                    Cmd("변경 추적", "track", "변경 내용 추적 켜기/끄기",
                        isOn = { ed()?.trackChanges ?: false },
                        action = { ed()?.let { it.trackChanges = !it.trackChanges } })
                ), listOf(
                    ec("적용", "check") { acceptTrackedChanges() },
                    ec("되돌리기", "undo") { rejectTrackedChanges() },
                    ec("다음 변경", "next") { gotoNextTrackedChange() }
                )
                ),
                Group(
                    "메모",
                    small = listOf(
                        Cmd("새 메모", "comment", "고른 글자에 메모",
                            action = { ed()?.let(Dialogs::memo) }),
                        ec("메모 지우기", "delete") { deleteMemo() },
                        ec("이전 메모", "undo") { gotoPrevMemo() },
                        ec("다음 메모", "next") { gotoNextMemo() },
                        ec("모두 지우기", "delete") { removeAllMemos() }
                    )
                ),
                Group("비교", fc("0675")),
                Group("편지", fc("0725")),
                Group("보호", small = fc("0646", "0647"))
            )
        )
        // The style switch button comes first. The groups of the 보기 tab from document() follow it
        // in their own order. If that tab is absent, only the switch remains.
        val view = RTab(
            "보기", listOf(
                Group(
                    "화면", listOf(
                        c("한글식 리본", "style", "리본을 한글식(편집·입력·서식·쪽 …)으로 바꾸기") {
                            // Hands the switch to the shell, which decides how the ribbon is
                            // rebuilt.
                            s.toggleRibbonStyle()
                        }
                    )
                )
            ) + (hwp.firstOrNull { it.title == "보기" }?.groups ?: emptyList())
        )
        // Found by exact title match. The first tab with that title wins, and none gives null.
        val file = hwp.firstOrNull { it.title == "파일" }
        val help = hwp.firstOrNull { it.title == "도움말" }
        // listOfNotNull drops a file or help tab that document() did not supply. The five tabs
        // built above are never null, so they always appear, in this order.
        return listOfNotNull(file, home, insert, layout, refs, review, view, help)
    }
}
