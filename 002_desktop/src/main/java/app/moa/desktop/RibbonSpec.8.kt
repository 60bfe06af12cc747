/*
 * Builds the ribbon's viewer tab and its popup menus, each command or item wired to an action on
 * the shell `s` or on the current editor from `ed()`. The popup builders pass `spec.popup` a block
 * that adds headers, separators and items, and each item's lambda runs only when it is chosen.
 * `add` walks a feature tree, using `acts` to decide whether a node becomes a clickable item or
 * only a header.
 */
package app.moa.desktop

import app.docviewer.api.ShapeKind
import javax.swing.JComponent

class RibbonSpec(private val s: MoaShell) {

    /**
     * Keyed by feature id; a node with no entry here has no action of its own, so `add` shows it
     * as a header, or drops it if it is a leaf and `Dev.on` is false.
     */
    private val acts = HashMap<String, Act>()

    // ────────────────────────────── 화면(뷰어) 탭 ──────────────────────────────

    /**
     * 화면(뷰어) 탭. 배율(100%, 폭 맞춤, 확대, 축소)과 전체 화면, 처음 화면, 다음 문서 명령.
     */
    fun viewer(): List<RTab> {
        // Each group takes two lists of two commands.
        val zoom = Group("확대·축소", listOf(
            Cmd("100%", "zoom100") { s.zoomReset() },
            Cmd("폭 맞춤", "fitwidth") { s.fitWidth() }),
            listOf(Cmd("확대", "zoomin") { s.zoomIn() },
                Cmd("축소", "zoomout") { s.zoomOut() }))
        val screen = Group("화면", listOf(
            Cmd("전체 화면", "fullscreen", checked = { s.fullScreen }) {
                s.fullScreen = !s.fullScreen }),
            listOf(Cmd("처음 화면", "home") { s.home() },
                Cmd("다음 문서", "next") { s.nextTab() }))
        return listOf(RTab("보기", listOf(zoom, screen)))
    }


    fun fileMenu(src: JComponent) = popup(src) { fileMenuItems(this) }

    // ────────────────────────────── 기능 트리와 팝업 메뉴 ──────────────────────────────

    /** 기능 id별 동작. */
    private class Act(val partial: Boolean, val needsSrc: Boolean = false,
                      val run: (JComponent) -> Unit)

    /** 표 컨텍스트 탭 열기 — 커서가 표 밖이면 가까운 표를 고르고, 탭이 안 뜨면 안내. */
    private fun tableTab(name: String) {
        /**
         * With no editor the method returns without any message.
         */
        val e = ed() ?: return
        if (!e.inTable) {
            // Outside a table, the nearest table is selected first; the context tab is shown only
            // after that.
            val an = e.nearTable()
            if (an == null) { s.say("표 안이나 표 바로 앞뒤에 커서를 두세요"); return }
            e.selectTable(an)
        }
        /**
         * A false result from `showContextTab` means the tab did not appear, so the user gets a
         * hint instead.
         */
        if (!s.showContextTab(name)) s.say("표를 누르면 ‘$name’ 탭이 나와요")
    }

    /** 기능 트리의 한 항목을 메뉴에 넣고, 쓸 수 있는 하위 항목을 한 단계 더 들여 써서 잇는다. */
    private fun add(popup: MPopup, src: JComponent, x: Feature, level: Int) {
        val st = status(x)
        val a = acts[x.id]
        val pad = "    ".repeat(level)
        // Example: a leaf with no action is skipped unless `Dev.on`; a node with children and no
        // action becomes a header at level 1 or deeper, but at level 0 it is still added as an
        // item.
        if (!Dev.on && a == null && x.children.isEmpty()) return
        if (x.children.isNotEmpty() && a == null && level > 0) {
            popup.addHeader(pad + x.label)
        } else {
            // The status label is shown beside the item only in Dev mode.
            popup.addItem(pad + x.label, tx = if (Dev.on) tr(st.label) else null) {
                runFeature(x, src, false) }
        }
        // Excluded or unavailable children are dropped with their whole subtree, and each level
        // adds four more spaces of indent.
        x.children.filter { !it.excluded && available(it) }.forEach { add(popup, src, it, level + 1) }
    }

    /** 모인 낱 명령을 여섯 개씩 '기본' 그룹으로 묶어 넣고 비운다. */
    private fun flush(loose: ArrayList<Cmd>, groups: ArrayList<Group>) {
        if (loose.isNotEmpty()) {
            // Example: 14 loose commands make chunks of 6, 6 and 2, giving three groups all named
            // 기본; the list is then cleared so the next call starts empty.
            loose.chunked(6).forEach { groups.add(Group("기본", small = it.toList())) }
            loose.clear()
        }
    }

    /**
     * `src` is ignored; only `run` is called.
     */
    private fun runWithoutSrc(run: () -> Unit, src: JComponent) = run()

    private fun templateMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            // The recent header appears only when there is at least one recent template.
            Templates.recent().takeIf { it.isNotEmpty() }?.let { rec ->
                addHeader("최근 이용한 문서마당")
                rec.forEach { t -> addItem(t.name, tx = t.desc) { spec.s.useTemplate(t) } }
            }
            Templates.categories.forEach { cat ->
                addHeader(cat)
                // A template whose category is not listed in `categories` never appears here.
                Templates.all.filter { it.category == cat }.forEach { t ->
                    addItem(t.name, tx = t.desc) { spec.s.useTemplate(t) }
                }
            }
        }
    }

    private fun cclMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            addHeader("CCL(크리에이티브 커먼즈)")
            Dialogs.ccl.forEach { (nm, txt) ->
                addItem(nm) {
                    // The badge is built from the parts of the chosen name, and the entry's text
                    // goes in with it; nothing happens without an editor.
                    spec.ed()?.let { e ->
                        val (kind, parts) = Dialogs.licenseParts(nm)
                        e.insertLicense(Dialogs.licenseBadge(kind, parts), txt)
                    } } }
        }
    }

    private fun koglMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            addHeader("공공누리")
            Dialogs.kogl.forEach { (nm, txt) ->
                addItem(nm) {
                    spec.ed()?.let { e ->
                        val (kind, parts) = Dialogs.licenseParts(nm)
                        e.insertLicense(Dialogs.licenseBadge(kind, parts), txt)
                    } } }
        }
    }

    private fun recentMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            addHeader("최근 작업 문서")
            val r = Recent.list()
            // An item with an empty action keeps the menu from being blank when there are no
            // recent files.
            if (r.isEmpty()) addItem("없음") { }
            // The parent folder name is the hint; it is null for a file with no parent.
            r.forEach { f -> addItem(f.name, tx = f.parentFile?.name) { spec.s.open(f) } }
        }
    }

    private fun changeCase(edd: EditorView): Unit = edd.changeCase()
    private fun zoomMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            addHeader("확대/축소")
            listOf(50, 75, 100, 125, 150, 200, 300).forEach { p ->
                addItem("$p%") { spec.s.setZoom(p) } }
            addSep()
            // Page fit goes to the editor, while width fit goes to the shell.
            addItem("쪽 맞춤") { spec.ed()?.fitPage() }
            addItem("폭 맞춤") { spec.s.fitWidth() }
        }
    }

    private fun viewColorMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            addHeader("문서 보기 색")
            Dialogs.viewColors.forEach { (nm, c) ->
                addItem(nm) { spec.ed()?.setViewColor(c) } }
        }
    }

    private fun windowList(spec: RibbonSpec, src: JComponent): Unit = spec.s.windowList(src)
    private fun shapeMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) { // 도형 갤러리.
            addHeader("도형 — 고른 뒤 쪽 위를 끌어서 그려요")
            Dialogs.SHAPE_NAMES.forEach { (k, name) ->
                addItem(name) { spec.ed()?.startShape(k) } }
        }
    }

    private fun polygonMenu(spec: RibbonSpec, src: JComponent) {
        spec.popup(src) {
            addHeader("다각형")
            listOf(ShapeKind.TRIANGLE, ShapeKind.DIAMOND, ShapeKind.STAR).forEach { k ->
                addItem(Dialogs.SHAPE_NAMES.first { it.first == k }.second) {
                    spec.ed()?.startShape(k) } }
        }
    }

    private fun tableMenu(spec: RibbonSpec, src: JComponent) {
        // With no editor, neither the picker nor the dialog opens.
        val edd = spec.ed() ?: return; val e = edd
    // 격자 피커로 크기를 고르거나, 표 만들기 대화상자에서 정한다.
        TableTools.picker(src, { r, c -> e.insertTable(r, c) }) {
        // A null result from the dialog inserts no table.
        TableTools.makeDialog(src)?.let { cfg ->
            e.insertTable(cfg.rows, cfg.cols, cfg.header) } }
    }
}
