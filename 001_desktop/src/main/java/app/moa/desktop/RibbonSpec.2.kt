/*
 * Builds the ribbon tabs and the feature-search palette entries from the Features catalog, keyed
 * by feature id. Actions are stored in the acts map through on and onSrc. status, runFeature and
 * cmdFor each look up that map first, then fall back to SpecDialogs, child menus or a not-ready
 * notice. Because of this, actions must be registered before document or paletteItems are built.
 * The table style gallery adds preview chips that apply a style to the active editor as one
 * structural undo step.
 */
package app.moa.desktop

import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class RibbonSpec(private val shell: MoaShell) {

    /**
     * partial makes status report PARTIAL instead of DONE. needsSrc makes cmdFor wire the action
     * through onSrc, so it receives the clicked component instead of shell.root.
     */
    private class Act(val partial: Boolean, val needsSrc: Boolean = false, val run: (JComponent) -> Unit)

    /** 기능 id → 실행 동작. */
    private val acts = HashMap<String, Act>()

    private fun editor(): EditorView? = shell.editor()
    private fun sheet(): SheetView? = shell.sheet()

    private fun plainCmd(label: String, icon: String, tip: String = label) = Cmd(label, icon, tip, false)

    private fun popup(src: JComponent, build: MPopup.() -> Unit) {
        val popup = MPopup()
        popup.build()
        popup.show(src, 0, src.height)
    }

    /**
     * Wraps a source-less action so runOn still receives the component. Registering an id again
     * replaces the earlier Act.
     */
    private fun on(ids: Array<String>, partial: Boolean = false, run: () -> Unit) {
        for (id in ids) acts[id] = Act(partial) { runOn(run, it) }
    }

    private fun onSrc(ids: Array<String>, partial: Boolean = false, run: (JComponent) -> Unit) {
        for (id in ids) acts[id] = Act(partial, true, run)
    }

    /**
     * The returned lambda does nothing when no editor is active.
     */
    private fun editorAction(f: EditorView.() -> Unit) = {
        val ed = editor(); if (ed != null) ed.f()
    }

    /** 선택한 글자를 f로 바꾼다. */
    private fun textTransform(f: (String) -> String): () -> Unit = {
        val ed = editor()
        if (ed != null && !ed.transformSelection(f)) shell.say("먼저 바꿀 글자를 고르세요")
    }

    /** f가 만든 글을 커서에 넣는다. */
    private fun insertText(f: () -> String): () -> Unit = {
        val ed = editor(); if (ed != null) ed.typeText(f())
    }

    /**
     * A registered action outranks everything else, so an excluded feature that has an act still
     * reports DONE or PARTIAL. Without an action, the order is EXCLUDED, then UI for dialog-only
     * features, then PLANNED.
     */
    fun status(f: Feature): FStatus =
        acts[f.id]?.let { if (it.partial) FStatus.PARTIAL else FStatus.DONE }
            ?: if (f.excluded) FStatus.EXCLUDED else if (SpecDialogs.has(f.id)) FStatus.UI else FStatus.PLANNED

    /**
     * Uses the same precedence as status: action, settings dialog, child menu, and finally the
     * shell's not-ready notice. With menuIfKids false, a parent that has no action or dialog goes
     * straight to the notice.
     */
    private fun runFeature(f: Feature, src: JComponent, menuIfKids: Boolean = true) {
        val a = acts[f.id]
        if (a != null) a.run(src)
        else if (SpecDialogs.has(f.id)) SpecDialogs.open(src, f.id) { t -> openSettingsTab(this, t) }
        else if (menuIfKids && f.children.isNotEmpty()) treeMenu(src, f)
        else shell.notReadyFeature(f)
    }

    /**
     * Tooltip example: path "A › B", id "12" and a partial action give "A › B · HWP-12 · 일부 제공".
     * An empty path falls back to the feature name.
     */
    private fun cmdFor(f: Feature, big: Boolean = false): Cmd {
        val a = acts[f.id]
        val where = f.path.ifEmpty { f.name }
        val state = when (status(f)) {
            FStatus.PARTIAL -> " · 일부 제공"
            FStatus.EXCLUDED -> " · ${f.note}"
            else -> ""
        }
        val tip = "${where} · HWP-${f.id}$state"
        // A parent opens its child menu when drawn big or when it has no action of its own;
        // otherwise its action runs.
        val sub = f.children.isNotEmpty() && (big || a == null)
        return when {
            sub -> Cmd(f.label, Icons.forName(f.name, f.tab), tip, onSrc = { s -> openChildMenu(this, f, s) })
            a != null && a.needsSrc -> Cmd(f.label, Icons.forName(f.name, f.tab), tip, onSrc = { s -> runWithSource(a, s) })
            // Non-source actions run against shell.root because the click handler gets no button.
            a != null -> Cmd(f.label, Icons.forName(f.name, f.tab), tip) { a.run(shell.root) }
            SpecDialogs.has(f.id) -> Cmd(f.label, Icons.forName(f.name, f.tab), "$tip · 설정 창(화면 먼저 제공)", onSrc = { s -> openSettingsFor(this, f, s) })
            else -> plainCmd(f.label, Icons.forName(f.name, f.tab), tip)
        }
    }

    private fun treeMenu(src: JComponent, f: Feature) = popup(src) { fillTreeMenu(f, this@RibbonSpec, src, this) }

    // ---------- 기능 검색용 항목 ----------

    fun paletteItems(): List<Palette.Item> = Features.all
        .filter { !it.excluded && it.depth > 0 }
        .map { f ->
            val path = f.tab + (if (f.path.contains(" › ")) " › " + f.path.substringBeforeLast(" › ") else "")
            // The location shows the tab plus the parent part of the path. For example, tab "입력"
            // with path "A › B › C" gives "입력 › A › B". Each segment goes through pathSegment, and
            // the label goes through tr.
            Palette.Item(tr(f.label), path.split(" › ").joinToString(" › ") { pathSegment(it) }, status(f)) { s -> pickPaletteItem(this, f, s) }
        }

    // ---------- 리본 문서 조립 ----------

    fun document(): List<RTab> {
        // Tabs absent from this list never appear, and the ribbon keeps this order.
        val order = listOf("편집", "보기", "입력", "서식", "쪽", "보안", "검토", "도구", "표", "그리기", "파일", "도움말")
        return order.map { tab ->
            val groups = ArrayList<Group>()
            val loose = ArrayList<Cmd>()
            // Leaf features collect in loose and are flushed into a group whenever a parent
            // appears, so the features keep their order from Features.top.
            for (f in Features.top(tab)) {
                if (f.excluded) continue
                if (f.children.isEmpty()) {
                    loose.add(cmdFor(f))
                } else {
                    flushLoose(loose, groups)
                    val kids = f.children.filter { !it.excluded }
                    // With at most six visible children, the parent button is big only when it has
                    // no action. With more, the parent is always big, so it opens the full menu,
                    // and only the first nine children are shown.
                    groups.add(if (kids.size <= 6) Group(f.label,
                        listOf(cmdFor(f, big = acts[f.id] == null)), kids.map { cmdFor(it) })
                    else Group(f.label, listOf(cmdFor(f, big = true)), kids.take(9).map { cmdFor(it) }))
                }
            }
            // Flushes the leaves that come after the last parent.
            flushLoose(loose, groups)
            // Inserting at index 0 puts the extra group first on the file tab.
            if (tab == "파일") groups.add(0, Group("모아",
                listOf(
                    actionCmd("모아 문서로 저장", "save",
                        "모아 문서(.moah)·모아 워드(.moaw)·HWP·HWPX·DOCX로 저장") { shell.saveActive(true) },
                    actionCmd("한글·워드로 열기", "open",
                        "지금 내용을 한글(HWPX) 또는 워드(DOCX)에서 열기 — 사본") { shell.openInOffice() },
                )))
            RTab(tab, groups)
        }
    }

    /**
     * Shows the hint both when no editor exists and when f reports that it did nothing.
     */
    private fun tx(f: (EditorView) -> Boolean): () -> Unit = {
        val ed = editor()
        if (ed == null || !f(ed)) shell.say("표 안을 누르거나 칸을 고르세요")
    }

    private fun tableCmd(label: String, icon: String, tip: String = label, f: (EditorView) -> Boolean) =
        Cmd(label, icon, tip, action = tx(f))

    /**
     * Five columns with as many rows as the styles need.
     */
    private fun styleGallery(src: JComponent) {
        val pop = MPopup()
        pop.addHeader(tr("표 스타일"))
        val body = JPanel(GridLayout(0, 5, 6, 6)).apply {
            isOpaque = false; border = EmptyBorder(2, 6, 6, 6)
        }
        for (st in TableOps.styles) body.add(StyleGalleryItem(st, pop, this))
        pop.add(body)
        pop.show(src, 0, src.height)
    }

    /** 표 스타일 미리보기 칩. 누르면 그 스타일을 표에 입힌다. */
    private class StyleGalleryItem(
        private val st: TableOps.Style, private val pop: MPopup, private val spec: RibbonSpec,
    ) : javax.swing.JComponent() {
        /**
         * Set by mouse enter and exit; it drives the border, fill and text colour.
         */
        private var hover = false
        init {
            preferredSize = java.awt.Dimension(70, 64); minimumSize = preferredSize
            maximumSize = preferredSize; isOpaque = false
            toolTipText = tr(st.name) + " 스타일 적용"
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    pop.close()
                    // beginStructUndo and finishStructUndo bracket apply so the change undoes as
                    // one step. Each call asks for the editor again.
                    spec.editor()?.beginStructUndo()
                    spec.editor()?.let { st.apply(it) }
                    spec.editor()?.finishStructUndo(tr(st.name) + " 스타일 적용")
                }
                override fun mouseEntered(e: java.awt.event.MouseEvent) { hover = true; repaint() }
                override fun mouseExited(e: java.awt.event.MouseEvent) { hover = false; repaint() }
            })
        }
        override fun paintComponent(g: java.awt.Graphics) {
            val g2 = g as? java.awt.Graphics2D ?: return
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            val r = java.awt.Rectangle(0, 0, width - 1, height - 1)
            g2.color = if (hover) Palette.ACCENT else Palette.BORDER
            g2.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10)
            if (hover) { g2.color = Palette.ACCENT_A(.08f); g2.fillRoundRect(r.x + 1, r.y + 1, r.width - 1, r.height - 1, 9, 9) }
            // A 5×4 mini table with 9 px margins and 16 px reserved for the name. At 70×64, each
            // cell is (70-18)/5 = 10 px wide and (64-18-16)/4 = 7 px high.
            val gx = 9; val gy = 9; val cols = 5; val rows = 4
            val cw = (width - gx * 2) / cols; val ch = (height - gy * 2 - 16) / rows
            for (row in 0 until rows) for (c in 0 until cols) {
                val x = gx + c * cw; val y = gy + row * ch
                val header = row == 0
                // Row 0 is the header. When banded, rows 1 and 3 use band; otherwise only row 1
                // does, since row % 4 == 1 among rows 1 to 3.
                val band = row > 0 && (row % if (st.banded) 2 else 4) == 1
                g2.color = when {
                    header -> st.header; band -> st.band; else -> st.body
                }
                g2.fillRect(x, y, cw - 1, ch - 1)
                g2.color = st.border; g2.drawRect(x, y, cw - 1, ch - 1)
            }
            g2.font = Palette.fontBold(10f)
            g2.color = if (hover) Palette.ACCENT else Palette.TEXT
            val txt = tr(st.name)
            // Centres the name horizontally, with its baseline 10 px above the bottom edge.
            g2.drawString(txt, (width - g2.fontMetrics.stringWidth(txt)) / 2, height - 10)
        }
    }

}
