/*
 * Builds the ribbon's popup menus and the small command helpers behind them. Each menu opens
 * through popup(src), anchored at the clicked component, and fills in items. The item actions call
 * either the shell or the editor returned by ed(). Every editor call uses a safe call, so it does
 * nothing when ed() yields null. Pen widths are kept in points and shown in millimetres using the
 * 2.835 factor. Table edits are wrapped in tx { … } and then invoked.
 */
package app.moa.desktop

import app.moa.desktop.TableOps.Edge
import java.awt.Color
import javax.swing.JComponent

/**
 * The Moa ribbon: its command handlers and popup menus.
 */
class RibbonSpec(
    private val shell: MoaShell,
    private val penMm: List<Float>,
    private val cellBgs: List<Int>,
) {

    /** [run] is invoked with the command's source component. */
    private class Act(
        val partial: Boolean,
        val needsSrc: Boolean = false,
        val run: (JComponent) -> Unit,
    )

    private fun templatesMenu(src: JComponent) {
        popup(src) { m ->
            Templates.categories.forEach { c ->
                m.addHeader(c)
                // Re-filters the full template list once per category, so each template is listed
                // under the header equal to its category. A template whose category is missing
                // from categories is never shown.
                Templates.all.filter { it.category == c }.forEach { t ->
                    m.addItem(t.name, onAct = { shell.useTemplate(t) }, sub = t.desc)
                }
            }
        }
    }

    private fun cclMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("CCL(크리에이티브 커먼즈)")
            Dialogs.ccl.forEach { (k, v) -> m.addItem(k) { ed()?.typeText(v) } }
        }
    }

    private fun koglMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("공공누리")
            Dialogs.kogl.forEach { (k, v) -> m.addItem(k) { ed()?.typeText(v) } }
        }
    }

    private fun recentMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("최근 작업 문서")
            val r = Recent.list()
            // An empty recent list still gets one do-nothing entry, so the popup never opens
            // blank.
            if (r.isEmpty()) m.addItem("없음", onAct = {})
            r.forEach { f -> m.addItem(f.name, onAct = { shell.open(f) }, sub = f.parentFile?.name) }
        }
    }

    private fun changeCaseIn(e: EditorView) { e.changeCase() }

    private fun zoomMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("확대/축소")
            // Fixed percentages, passed to the shell as plain integers; 125 means 125%.
            listOf(50, 75, 100, 125, 150, 200, 300).forEach { p ->
                m.addItem("$p%", onAct = { shell.setZoom(p) })
            }
            m.addSep()
            m.addItem("쪽 맞춤", onAct = { ed()?.fitPage() })
            m.addItem("폭 맞춤", onAct = { shell.fitWidth() })
        }
    }

    private fun viewColorMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("문서 보기 색")
            Dialogs.viewColors.forEach { (k, c) -> m.addItem(k) { ed()?.setViewColor(c) } }
        }
    }

    private fun windowMenu(src: JComponent) = shell.windowList(src)

    private fun tablePicker(src: JComponent) {
        val e = ed() ?: return
        // The first callback inserts the grid size picked directly. The second opens the size
        // dialog and returns without inserting when that dialog yields null.
        TableTools.picker(src, { r, c -> e.insertTable(r, c) }, {
            val s = TableTools.makeDialog(src) ?: return@picker
            e.insertTable(s.rows, s.cols, s.header)
        })
    }

    private fun indentMenu(src: JComponent) {
        popup(src) { m ->
            m.addItem("한 수준 증가") { ed()?.indent(20f) }
            // Uses the same 20f step as the increase item, negated, so one increase followed by
            // one decrease cancels out.
            m.addItem("한 수준 감소") { ed()?.indent(-20f) }
        }
    }

    private fun styleMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("스타일")
            EditorView.STYLES.keys.forEach { k -> m.addItem(k) { ed()?.applyStyle(k) } }
        }
    }

    /**
     * Gives one asterisk per character, for example "abc" becomes "***"; an empty string gives an
     * empty string.
     */
    private fun maskText(t: String) = "*".repeat(t.length)

    private fun runFeatureNotice(t: String) =
        shell.say("‘" + t + "’ 설정은 다음 업데이트에서 문서에 적용됩니다")

    private fun treeMenuCmd(f: Feature, src: JComponent) = treeMenu(src, f)

    private fun runAct(a: Act, src: JComponent) = a.run(src)

    private fun runFeatureCmd(f: Feature, src: JComponent) = runFeature(f, src, false)

    private fun treeMenuRoot(f: Feature, src: JComponent, m: MPopup) = treeMenuAdd(m, src, f, 0)

    private fun paletteLabel(item: String) = tr(item)

    private fun paletteRun(f: Feature, src: JComponent) = runFeature(f, src)

    private fun styleGalleryCmd(src: JComponent) = styleGallery(src)

    private fun toggleTableHeader(view: EditorView) = view.tableToggleHeader()

    private fun applyBorder(m: Edge, view: EditorView) = view.tableBorders(m)

    /** Borders popup; its header shows the current line weight. */
    private fun borderMenu(src: JComponent) {
        popup(src) { m ->
            val cur = ed()?.penWidth ?: 0.5f
            // Converts points to millimetres, for example 0.5 / 2.835 ≈ 0.176, printed as "0.18
            // mm".
            m.addHeader("테두리 — 지금 선: " + "%.2f mm".format(cur / 2.835f))
            Edge.entries.forEach { mode ->
                if (mode == Edge.NONE) m.addSep()
                // tx returns a function, and the trailing () runs it at once with the border mode
                // chosen.
                m.addItem(mode.label) { tx { v -> applyBorder(mode, v) }() }
            }
        }
    }

    /** Pen weight — one mm list from [penMm]; picking sets [EditorView.setPenWidth]. */
    private fun penWidthMenu(src: JComponent) {
        popup(src) { m ->
            m.addHeader("선 굵기")
            val cur = ed()?.penWidth ?: 0.5f
            penMm.forEach { mm ->
                val pt = mm * 2.835f
                m.addItem(mm.toString() + " mm",
                          on = kotlin.math.abs(pt - cur) < 0.05f) { ed()?.setPenWidth(pt) }
            }
        }
    }

    /** Pen colour — sets [EditorView.setPenColor]. */
    private fun penColorMenu(src: JComponent) {
        ColorPopup.show(src, "선 색", ColorPopup.swatches, null) { c ->
            ed()?.setPenColor((c ?: Color.BLACK).rgb or 0xFF000000.toInt())
        }
    }

    private fun noBorder(view: EditorView) = view.tableBorders(Edge.NONE)

    /** Cell background colour. */
    private fun bgMenu(src: JComponent) {
        // Unlike the pen colour, no fallback is applied here: the picked value c goes straight to
        // tableBackground inside tx, so the "배경 없음" choice reaches the table as given.
        ColorPopup.show(src, "칸 배경", cellBgs, "배경 없음") { c ->
            tx { view -> view.tableBackground(c) }()
        }
    }

}
