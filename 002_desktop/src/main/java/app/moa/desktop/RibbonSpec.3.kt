/*
 * Turns the Features map into command-palette items and ribbon tabs. Both skip excluded features
 * and build buttons through cmdFor, and document() also puts fixed editor and shell groups at the
 * front of three tabs.
 */
package app.moa.desktop

// ── 리본 스펙 ────────────────────────────────────────────────────────────
class RibbonSpec(private val shell: MoaShell) {
    private val acts = HashMap<String, Act>()

    fun paletteItems(): List<Palette.Item> =
        Features.all.filter { !it.excluded && it.depth > 0 && (Dev.on || status(it) != FStatus.PLANNED) }.map { f ->
            val where = f.tab + if (f.path.contains(" › "))
                " › " + f.path.substringBeforeLast(" › ") else ""
            val st = status(f)
            val context = where.split(" › ").joinToString(" › ") { pathPart(it) }
            // A partial feature gets its hint after a dot in the subtitle.
            Palette.Item(tr(f.label),
                if (st == FStatus.PARTIAL) "$context · ${partialHint(f.id)}" else context, st) { src -> openFeature(this, f, src) }
        }

    /** 기능맵 → 리본 탭 목록. 자식이 6개를 넘는 기능은 큰 버튼과 앞의 9개 자식만 보인다. */
    fun document(): List<RTab> {
        // Tabs always come out in this fixed order, one for each name, even when a tab has no
        // features.
        val order = listOf("편집", "보기", "입력", "서식", "쪽", "보안", "검토", "도구", "표", "그리기", "파일", "도움말")
        return order.map { tabName ->
            val groups = ArrayList<Group>()
            val loose = ArrayList<Cmd>()   // 자식 없는 기능들의 명령

            for (f in Features.top(tabName)) {
                if (f.excluded) continue
                // Childless features collect in loose and are flushed as one group before the next
                // parent and again at the end, so the ribbon keeps the feature order.
                if (f.children.isEmpty()) { loose.add(cmdFor(f)); continue }
                flushLoose(loose, groups)
                val kids = f.children.filter { !it.excluded }
                // Up to six kids are all shown, and the parent button is big only when acts has no
                // entry for its id.
                if (kids.size <= 6) {
                    groups.add(Group(f.label,
                        listOf(cmdFor(f, big = !acts.containsKey(f.id))),
                        kids.map { cmdFor(it) }))
                } else {
                    groups.add(Group(f.label, listOf(cmdFor(f, true)),
                        kids.take(9).map { cmdFor(it) }))
                }
            }
            flushLoose(loose, groups)
            // 검토 탭: 변경 추적 + 메모 모음 그룹.
            if (tabName == "검토") {
                // These groups are inserted at index 0 after the feature loop, so they come before
                // every feature group of the tab.
                groups.add(0, Group("변경 추적", listOf(
                    Cmd("변경 추적", "track", "변경 내용 추적 켜기/끄기 — 넣은 글은 파랑 밑줄, 지운 글은 빨강 줄", on = { editor()?.trackChanges ?: false }) { editor()?.let { it.trackChanges = !it.trackChanges } }),
                    listOf(
                        command("적용", "check", "바뀐 내용 적용(고른 곳이 있으면 그 안만)") { editor()?.resolveChanges(true) },
                        command("되돌리기", "undo", "바뀐 내용 되돌리기(고른 곳이 있으면 그 안만)") { editor()?.resolveChanges(false) },
                        command("다음 바뀐 곳", "next", "다음 바뀐 곳으로") { editor()?.nextChange() },
                        command("메모 넣기", "comment", "고른 글자에 메모") { editor()?.let { Dialogs.memo(it) } },
                        command("메모 모두 지우기", "delete", "문서의 메모를 모두 지우기") { editor()?.removeAllMemos() })))
            }
            // 보기 탭: 리본 스타일 전환
            if (tabName == "보기") groups.add(0, Group("화면",
                listOf(command("워드식 리본", "style", "리본을 워드식(홈·삽입·레이아웃·참조·검토)으로 바꾸기") { shell.toggleRibbonStyle() })))
            // 파일 탭: 모아 형식으로 저장, 한글·워드로 열기.
            if (tabName == "파일") groups.add(0, Group("모아", listOf(
                command("모아 문서로 저장", "save", "모아 문서(.moah)·모아 워드(.moaw)·HWP·HWPX·DOCX로 저장") { shell.saveActive(true) },
                command("한글·워드로 열기", "open", "지금 내용을 한글(HWPX) 또는 워드(DOCX)에서 열기 — 사본") { shell.openInOffice() })))
            RTab(tabName, groups)
        }
    }

    /**
     * Unknown ids are dropped without error, and the rest keep the argument order.
     */
    private fun commandsForIds(vararg ids: String): List<Cmd> = ids.mapNotNull { id ->
        Features.all.firstOrNull { it.id == id }?.let { cmdFor(it) }
    }

    // 아이콘이 붙은 버튼 하나. f는 에디터가 있을 때만 부른다.
    private fun editorCmd(label: String, icon: String, tip: String = label,
                          on: (() -> Boolean)? = null, f: (EditorView) -> Unit): Cmd =
        Cmd(label, icon, tip, on = on) { editor()?.let(f) }
}
