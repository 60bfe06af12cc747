/*
 * Maps feature ids to ribbon actions and turns feature-tree nodes into toolbar commands. The
 * private helpers register one Act per id into acts, and status, commandList, cmdFor and available
 * all read that map, so actions must be registered before those are consulted. A button either
 * runs its action with the shell root, runs it with the clicked button as the popup anchor, opens
 * the node's children as a dropdown, or reports that the feature is unsupported. runById runs a
 * feature by id without the dropdown fallback.
 */
package app.moa.desktop

import javax.swing.JComponent

class RibbonSpec(
    private val shell: MoaShell,
    private val exPath: () -> String,
    private val fxAPath: () -> String,
) {
    /** An implemented feature's action; [partial] marks one that covers only part of the feature. */
    private class Act(
        val partial: Boolean,
        val needsSrc: Boolean = false,
        val run: (JComponent) -> Unit,
    )

    /**
     * Keyed by feature id, and on and onSrc assign with plain put, so a later registration for the
     * same id replaces the earlier one.
     */
    private val acts = HashMap<String, Act>()
    /**
     * These ids get an info dialog instead of the generic unsupported message, but only when no
     * action is registered for them, because runFeature checks acts first.
     */
    private val passwordFeatures = setOf("0724", "0725", "0726", "0727")

    private fun editor(): EditorView? = shell.editor()
    private fun sheet(): SheetView? = shell.sheet()

    private fun cmd(label: String, icon: String, tip: String = label) =
        Cmd(label, icon, tip, false)
    private fun popup(src: JComponent, build: MPopup.() -> Unit) {
        val popup = MPopup()
        popup.build()
        /**
         * Anchors the popup at the bottom-left of src, so it opens just below the button.
         */
        popup.show(src, 0, src.height)
    }

    // ── Action helpers ───────────────────────────────────────────────────────

    /** feature(s) → shell-level action. */
    private fun on(vararg ids: String, partial: Boolean = false, run: () -> Unit) =
        ids.forEach { acts[it] = Act(partial) { run() } }

    /** feature(s) → action that needs the toolbar button as the popup anchor. */
    private fun onSrc(vararg ids: String, partial: Boolean = false, run: (JComponent) -> Unit) =
        ids.forEach { acts[it] = Act(partial, needsSrc = true, run = run) }

    /** feature(s) → edit the active editor (no-op if no editor). */
    private fun editorAction(f: (EditorView) -> Unit): () -> Unit =
        { editor()?.let { f(it) } }
    /** feature(s) → transform the selection. */
    private fun transformAction(f: (String) -> String): () -> Unit =
        { editor()?.let { if (!it.transformSelection(f)) shell.say("먼저 바꿀 글자를 고르세요") } }
    /** feature(s) → insert text at the cursor. */
    private fun insertAction(f: () -> String): () -> Unit = { editor()?.typeText(f()) }

    fun status(f: Feature): FStatus {
        // Any registered action counts as implemented, and excluded is read only when there is
        // none, so an excluded feature with an action still reports DONE or PARTIAL.
        acts[f.id]?.let { return if (it.partial) FStatus.PARTIAL else FStatus.DONE }
        return if (f.excluded) FStatus.EXCLUDED else FStatus.PLANNED
    }

    /**
     * Supplies the hint shown in developer tooltips for PARTIAL features; any id without its own
     * entry gets the else text.
     */
    private fun partialHint(id: String): String = tr(when (id) {
        "0041" -> "일반 파일 열기로 연결됩니다."
        "0029", "0030" -> "\uBAA8\uC544 \uAE30\uBCF8 \uC11C\uC2DD\uC5D0\uC11C \uC120\uD0DD\uD560 \uC218 \uC788\uC2B5\uB2C8\uB2E4."
        "0124" -> "선택한 내용의 모양을 복사합니다."
        "0076", "0077" -> "현재 위치에 안내 문구를 글자로 넣습니다."
        "0098", "0099", "0100", "0101" -> "기본 인쇄 대화상자를 사용합니다."
        "0138" -> "기본 글자 찾기로 연결됩니다."
        "0292", "0293", "0818", "0819", "0850", "0851" -> "표 가까이에 커서를 두면 표 편집을 열 수 있습니다."
        "0298" -> "차트를 그림으로 삽입합니다. 삽입한 차트의 데이터는 문서에서 편집할 수 없습니다."
        "0372", "0373", "0375" -> "기본 상용구에서 선택할 수 있습니다."
        "0385", "0386", "0387", "0421" -> "현재 값을 일반 글자로 넣습니다. 자동 갱신되지 않습니다."
        "0399" -> "선택한 한글을 기본 규칙으로 로마자로 바꿉니다."
        "0532", "0533", "0535", "0544", "0545" -> "글머리표와 번호를 일반 글자로 저장합니다."
        "0551", "0561" -> "스타일을 고르거나 지금 문단 모양으로 새 스타일을 만듭니다."
        "0764", "0765" -> "기본 전체 화면 보기를 사용합니다."
        "0789", "0791", "0960", "0970", "0971" -> "기본 단축키 안내를 엽니다."
        "0792", "0796", "0797", "0800" -> "모아 기본 설정을 엽니다."
        else -> "\uC77C\uBD80 \uC635\uC158\uB9CC \uC0AC\uC6A9\uD560 \uC218 \uC788\uC2B5\uB2C8\uB2E4."
    })

    /** id → translated path for every feature that has an action. */
    fun commandList(): List<Pair<String, String>> = Features.all
        .filter { acts.containsKey(it.id) }
        .map { it.id to tr(it.path.split(" › ").joinToString(" › ") { p -> tr(p) }) }

    /** Run one feature's implemented action by id (no-op if missing). */
    fun runById(id: String, src: JComponent) {
        // An unknown id does nothing, and menuIfKids = false makes a parent without an action
        // report unsupported instead of opening its child menu.
        Features.byId[id]?.let { runFeature(it, src, menuIfKids = false) }
    }

    /** Run an implemented leaf, or explain — feature buttons never fail silently. */
    private fun runFeature(f: Feature, src: JComponent, menuIfKids: Boolean = true) {
        // A registered action overrides every later branch, including the password dialog and the
        // child menu.
        acts[f.id]?.let { it.run(src); return }
        if (f.id in passwordFeatures) {
            MDialog.info(src, tr("준비 중"), tr("현재 버전은 문서 암호 설정을 지원하지 않습니다."))
            return
        }
        if (menuIfKids && f.children.isNotEmpty()) { treeMenu(src, f); return }
        shell.say(tr("현재 버전에서는 이 기능을 지원하지 않습니다."))
    }

    /** Convert a tree feature into a toolbar command. */
    private fun cmdFor(f: Feature, big: Boolean = false): Cmd {
        val act = acts[f.id]
        val st = status(f)
        val path = f.path.ifEmpty { f.name }
        // For example, a PARTIAL feature "0138" gets a tip of its path, " · ", the translated
        // status label, " — " and its hint; outside Dev.on the tip is just the path.
        val tip = if (Dev.on) buildString {
            append(path); append(" · "); append(tr(st.label))
            if (st == FStatus.PARTIAL) { append(" — "); append(partialHint(f.id)) }
        } else path
        return when {
            // Branch order matters: a big parent always opens its menu even when it has an action,
            // while a small parent does so only when it has none.
            f.children.isNotEmpty() && (big || act == null) -> Cmd(
                f.label, Icons.forName(f.name, f.tab), tip,
                available(f),
                onPick = { treeMenu(it, f) },
            )
            act != null && act.needsSrc -> Cmd(
                f.label, Icons.forName(f.name, f.tab), tip,
                onPick = { act.run(it) },
            )
            // Actions that need no anchor are run with shell.root instead of the clicked
            // component.
            act != null -> Cmd(
                f.label, Icons.forName(f.name, f.tab), tip,
                onClick = { act.run(shell.root) },
            )
            else -> Cmd(
                f.label, Icons.forName(f.name, f.tab), tip,
                false,
                onPick = { runFeature(f, it) },
            )
        }
    }

    /**
     * The check is recursive but skips excluded children, so a parent whose only implemented
     * descendants are excluded counts as unavailable.
     */
    private fun available(f: Feature): Boolean =
        acts.containsKey(f.id) || f.children.any { !it.excluded && available(it) }

    /** Open the feature tree as a dropdown menu. */
    private fun treeMenu(src: JComponent, f: Feature) {
        // The menu contents are built by fillMenu on the new popup, with src passed along.
        popup(src) { fillMenu(f, this, src) }
    }
}
