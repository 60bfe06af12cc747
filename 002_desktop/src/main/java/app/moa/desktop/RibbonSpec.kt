/*
 * Maps ribbon command ID strings to actions in a table that is filled once during construction,
 * then answers enable queries and runs commands from that table. `on` and `onSrc` store one Act
 * per ID, and `isEnabled` and `execute` look up that Act. They then check whether the shell has an
 * active editor and whether an invoking component was passed. IDs with no entry count as enabled
 * and are handed to `dispatch` when executed. `searchCommands` does not use the table: it walks
 * the ribbon model to build a caption list keyed by command.
 */
package app.moa.desktop

import app.docviewer.api.FieldKind
import app.docviewer.api.ShapeKind
import javax.swing.JColorChooser
import javax.swing.JComponent
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.border.EmptyBorder
import app.docviewer.api.Align
import app.docviewer.api.Wrap
import java.awt.Color
import app.docviewer.api.Border
import app.docviewer.api.VAlign
import kotlin.math.abs
import app.docviewer.api.HAlign
import java.awt.GraphicsEnvironment
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.awt.Component
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * 리본 명령 ID를 실행 동작과 잇는다. 명령의 활성 여부 판단과 명령 검색도 맡는다.
 */
class RibbonSpec(private val s: MoaShell) {

    /**
     * `partial` lets the action run with no active editor. With `needsSrc`, `execute` skips the
     * action unless a component is passed, and `isEnabled` reports false. `run` always receives
     * some component, chosen in `execute`.
     * An implemented feature's action; [partial] marks one that covers only part of the feature.
     */
    private class Act(
        val partial: Boolean,                 // 열린 문서가 없어도 허용
        val needsSrc: Boolean = false,        // 호출한 컴포넌트(드롭다운)가 필요
        val run: (JComponent) -> Unit,
    )
    /**
     * Holds one Act instance per ID, even when several IDs share the same behaviour in one `on`
     * call.
     * Keyed by feature id, and on and onSrc assign with plain put, so a later registration for the
     * same id replaces the earlier one.
     * Keyed by feature id; a node with no entry here has no action of its own, so `add` shows it
     * as a header, or drops it if it is a leaf and `Dev.on` is false.
     */
    private val acts = HashMap<String, Act>()

    // 암호 관련 명령(읽기 전용 문서에서는 비활성)
    /**
     * These ids get an info dialog instead of the generic unsupported message, but only when no
     * action is registered for them, because runFeature checks acts first.
     */
    private val passwordFeatures: Set<String>

    /**
     * Every action calls this when it runs, not when it is registered, so the action works on
     * whichever document is active when the command fires.
     */
    private fun ed() = s.editor()
    private val shell get() = s
    /**
     * Wraps a no-argument action and ignores the component it is given. Because `HashMap` put
     * replaces an existing key, registering an ID a second time replaces the earlier entry, so the
     * later registration in `init` wins. When `partial` is left at false, the command needs an
     * open document.
     */
    private fun on(ids: Array<String>, partial: Boolean = false, run: () -> Unit) {
        for (id in ids) acts[id] = Act(partial) { run() }
    }
    /**
     * Same as `on`, but marks the entry as needing the invoking component and passes that
     * component to `run`.
     */
    private fun onSrc(ids: Array<String>, partial: Boolean = false, run: (JComponent) -> Unit) {
        for (id in ids) acts[id] = Act(partial, true, run)
    }

    /**
     * Order of registration matters only where an ID appears more than once, because the last
     * registration replaces the earlier ones.
     */
    init {
        // — 파일
        // 문서 암호 설정/해제
        on(arrayOf("0646")) { ed()?.setDocumentPasswordFromDialog(false) }
        on(arrayOf("0647")) { ed()?.setDocumentPasswordFromDialog(true) }
        on(arrayOf("0024", "0025")) { s.newDocument() }
        // `openRecent` receives the dropdown component but only shows the open-file chooser.
        onSrc(arrayOf("0029", "0030")) { openRecent(it) }
        on(arrayOf("0039")) { s.home() }
        on(arrayOf("0040", "0041")) { s.chooseAndOpen() }
        on(arrayOf("0042")) { s.openText() }
        on(arrayOf("0053")) { s.saveActive(false) }
        on(arrayOf("0055", "0056")) { s.saveActive(true) }
        on(arrayOf("0054", "0103")) { s.saveAsImage() }
        on(arrayOf("0058")) { s.saveText() }
        on(arrayOf("0060")) { s.saveBlock() }
        on(arrayOf("0061")) { s.exportPdf() }
        // The `ed()?.let` form does nothing when there is no editor. `execute` already stops
        // non-partial entries before that point.
        on(arrayOf("0063", "0064")) { ed()?.let { Dialogs.docInfo(it) } }
        on(arrayOf("0067")) { ed()?.let { Dialogs.stats(it) } }
        on(arrayOf("0068")) { ed()?.let { Dialogs.fontInfo(it) } }
        onSrc(arrayOf("0076")) { quickPrintSettings(it) }
        onSrc(arrayOf("0077")) { printSizeSettings(it) }
        on(arrayOf("0087", "0088", "0089", "0090", "0091", "0093")) { ed()?.let { Dialogs.pageSetup(it) } }
        on(arrayOf("0096", "0097")) { s.printPreview() }
        on(arrayOf("0098", "0099", "0100", "0101")) { ed()?.print() }
        onSrc(arrayOf("0112")) { newFromTemplate(it) }
        on(arrayOf("0113")) { s.closeActive() }
        on(arrayOf("0114")) { s.exitApp() }

        // — 편집
        on(arrayOf("0116")) { ed()?.undo() }
        on(arrayOf("0117")) { ed()?.redo() }
        on(arrayOf("0118")) { ed()?.cut() }
        on(arrayOf("0119")) { ed()?.copy() }
        on(arrayOf("0120")) { ed()?.paste() }
        on(arrayOf("0124")) { ed()?.formatPainter() }
        on(arrayOf("0128")) { ed()?.eraseSelection() }
        on(arrayOf("0130")) { ed()?.selectAll() }
        on(arrayOf("0131", "0132", "0133")) { ed()?.showFind(false) }
        on(arrayOf("0138")) { ed()?.showFind(false) }
        on(arrayOf("0139")) { ed()?.showFind(true) }
        on(arrayOf("0140")) { ed()?.findAgain() }
        on(arrayOf("0141", "0142")) { ed()?.let { Dialogs.gotoPage(it) } }
        // `tf` reads the selection when the command runs, transforms it, and writes it back
        // through `replaceSelection`. An empty selection passes the empty string to the transform.
        on(arrayOf("0152"), run = tf(Text::invertCase))
        on(arrayOf("0155", "0156", "0157", "0159")) { ed()?.let { Dialogs.sort(it) } }
        // Flips the flag on each call, so running the command twice restores the original state.
        on(arrayOf("0170", "0172")) { ed()?.let { it.showMarks = !it.showMarks } }
        onSrc(arrayOf("0194")) { resetZoom(it) }
        on(arrayOf("0195")) { ed()?.let {
            // `JColorChooser.showDialog` returns null when the dialog is cancelled, so the view
            // colour only changes when the user confirms a colour.
            val c = JColorChooser.showDialog(it.component, "사용자 색", it.viewColor)
            if (c != null) it.viewColor = c
        } }
        on(arrayOf("0196", "0197")) { s.toggleRibbon() }
        on(arrayOf("0206")) { ed()?.let { it.toolbarVisible = !it.toolbarVisible } }
        on(arrayOf("0230")) { s.showTabs = !s.showTabs }
        on(arrayOf("0231")) { s.showStatus = !s.showStatus }
        on(arrayOf("0234")) { ed()?.let { it.rulerVisible = !it.rulerVisible } }
        onSrc(arrayOf("0229", "0246", "0247")) { showSidebar(it) }

        on(arrayOf("0263", "0264", "0273")) { s.insertImage() }
        onSrc(arrayOf("0249")) { shapeMenu(this, it) }
        on(arrayOf("0250")) { ed()?.startShape(ShapeKind.LINE) }
        on(arrayOf("0251")) { ed()?.startShape(ShapeKind.RECT) }
        on(arrayOf("0252")) { ed()?.startShape(ShapeKind.ELLIPSE) }
        // The prompt also appears when there is no editor, because the null check and the
        // `inImage` check share a single else branch.
        on(arrayOf("0267")) { val e = ed(); if (e != null && e.inImage) Dialogs.imageBorder(e) else s.say("그림을 누르세요") }
        on(arrayOf("0274")) { val e = ed(); if (e != null && e.inImage) Dialogs.imageCrop(e) else s.say("그림을 누르세요") }
        on(arrayOf("0275")) { val e = ed(); if (e != null && e.inImage) Dialogs.imageProps(e) else s.say("그림을 누르세요") }
        on(arrayOf("0298")) { ed()?.let { DocumentChart.insert(it) } }
        onSrc(arrayOf("0290", "0291", "0815", "0816", "0817")) { tableMenu(this, it) }
        on(arrayOf("0292", "0818")) { tableTab("표 디자인") }
        on(arrayOf("0293", "0819")) { tableTab("표 레이아웃") }
        // `return@on` leaves only this action lambda, so with no editor nothing happens and no
        // message is shown.
        on(arrayOf("0850")) { val e = ed() ?: return@on; if (!e.hasTableTarget) s.say("표 안이나 표 바로 앞뒤에 커서를 두세요") else Dialogs.tableAdd(e) }
        on(arrayOf("0851")) { val e = ed() ?: return@on; if (!e.hasTableTarget) s.say("표 안이나 표 바로 앞뒤에 커서를 두세요") else Dialogs.tableRemove(e) }

        // — 입력: 날짜/필드/기호/문자표
        on(arrayOf("0419", "0420")) { ed()?.insertDate(false) }
        on(arrayOf("0421")) { ed()?.insertAutoField("DATE") }
        on(arrayOf("0422")) { ed()?.let { Dialogs.dateFormat(it) } }
        // `ins` evaluates the text only when the command runs. The file name keeps its extension.
        // An unsaved document uses `untitled`, and the result is the empty string when no editor
        // exists.
        on(arrayOf("0423"), run = ins { ed()?.let { it.file?.name ?: it.untitled } ?: "" })
        on(arrayOf("0428", "0429", "0431", "0432")) { ed()?.let { Dialogs.symbols(it) } }
        on(arrayOf("0430")) { ed()?.let { Dialogs.unicode(it) } }
        // — 자동 텍스트와 필드
        on(arrayOf("0372", "0373", "0375")) { ed()?.let { Dialogs.autoText(it) } }
        on(arrayOf("0384")) { ed()?.insertAutoField("DATE") }
        on(arrayOf("0385"), run = ins { System.getProperty("user.name") ?: "" })
        // Builds the text as user name, page and date. For example, user name u1 on page 3 gives
        // "u1, 3쪽, " followed by `Text.today()`.
        on(arrayOf("0386"), run = ins { ed()?.let { System.getProperty("user.name") + ", " + it.currentPage + "쪽, " + Text.today() } ?: "" })
        on(arrayOf("0387"), run = ins { ed()?.let { it.file?.nameWithoutExtension ?: it.untitled } ?: "" })
        on(arrayOf("0388")) { ed()?.insertPageFields(FieldKind.TOTAL_PAGES) }
        on(arrayOf("0389")) { ed()?.insertAutoField("FILE") }
        on(arrayOf("0390")) { ed()?.insertAutoField("PATH") }
        on(arrayOf("0391")) { ed()?.insertPageFields(FieldKind.PAGE_NUMBER) }
        // Inserts a page-number field, a literal slash and a total-pages field, in that order.
        on(arrayOf("0392")) { ed()?.insertPageFields(FieldKind.PAGE_NUMBER, "/", FieldKind.TOTAL_PAGES) }

        // — 글자 변환, 서식, 블록 계산
        on(arrayOf("0395", "0397"), run = tf(String::uppercase))
        on(arrayOf("0399"), run = tf(Text::romanize))
        on(arrayOf("0492", "0493", "0494", "0495", "0499")) { ed()?.let { Dialogs.charShape(it) } }
        on(arrayOf("0503")) { ed()?.toggleStrike() }
        on(arrayOf("0507", "0508", "0509", "0510", "0511", "0512", "0513", "0515", "0518")) { ed()?.let { Dialogs.paraShape(it) } }
        on(arrayOf("0532", "0533", "0545")) { ed()?.bullets(false) }
        on(arrayOf("0535", "0544")) { ed()?.bullets(true) }
        onSrc(arrayOf("0551", "0561")) { runSettingLine(it) }
        on(arrayOf("0562")) { ed()?.applyStyle("바탕글") }
        on(arrayOf("0585", "0586", "0587", "0588", "0589", "0591")) { ed()?.let { Dialogs.pageSetup(it) } }
        on(arrayOf("0622")) { ed()?.pageBreak() }
        on(arrayOf("0754", "0863")) { ed()?.let { Dialogs.blockCalc(it) } }
        on(arrayOf("0755", "0864")) { ed()?.let { Dialogs.blockCalc(it, 0) } }
        on(arrayOf("0756", "0865")) { ed()?.let { Dialogs.blockCalc(it, 1) } }
        on(arrayOf("0866")) { ed()?.let { Dialogs.blockCalc(it, 2) } }
        on(arrayOf("0759", "0761", "0762", "0763")) { ed()?.let { Dialogs.privacy(it) } }
        // Builds the transform lambda and invokes it immediately inside the action. The effect is
        // the same as passing `run = tf(...)`.
        on(arrayOf("0760")) { tf { toHalfWidth(it) }.invoke() }
        // — 프레젠테이션
        on(arrayOf("0764")) { s.presentationSetup() }
        on(arrayOf("0765")) { s.presentation() }
        // — 단축키와 환경 설정
        on(arrayOf("0960", "0970", "0971")) { Dialogs.shortcuts(s.root) }
        // The trailing lambda runs after the user changes keys. `onKeysChanged` is nullable, so
        // the notification is skipped when nothing is set.
        on(arrayOf("0789", "0791")) { Dialogs.userKeys(s.root, s.userCommands()) {
            s.onKeysChanged?.invoke() } }
        on(arrayOf("0792", "0796", "0797", "0800"), partial = true) { Dialogs.settings(s.root) }
        on(arrayOf("0879"), run = tf(Text::spaceToWideUnderscore))
        on(arrayOf("0002")) { Dialogs.whatsNew(s.root) }
        on(arrayOf("0973", "0972")) { s.about() }
        on(arrayOf("0974")) { Dialogs.openSource(s.root) }
        on(arrayOf("0975", "0976")) { s.licenseDialog() }
        // A `val` with no initializer must be assigned exactly once in `init`. Its only reader is
        // `isEnabled`.
        passwordFeatures = setOf("0646", "0647", "0648", "0649", "0650")

        // — 쪽
        onSrc(arrayOf("0608", "0609", "0610", "0611")) { headerFooter(it) }
        on(arrayOf("0612")) { ed()?.let { Dialogs.hidePage(it) } }
        on(arrayOf("0616", "0393")) { ed()?.let { Dialogs.pageNumbers(it) } }
        on(arrayOf("0618")) { ed()?.let { Dialogs.hidePage(it) } }
        on(arrayOf("0595", "0597")) { ed()?.let { Dialogs.pageBorderBg(it) } }
        // — 바탕쪽 편집
        on(arrayOf("0603", "0605", "0606")) { ed()?.editMaster() }
        // `editMasterClear` is called only when the document's master has content.
        on(arrayOf("0607")) { ed()?.let { if (!it.doc.master.isEmpty()) it.editMasterClear() } }

        // — 메모, 개체, 변경 추적, 쪽 배경
        on(arrayOf("0176", "0460", "0461", "0463", "0677")) { ed()?.let { Dialogs.memo(it) } }
        on(arrayOf("0464")) { ed()?.setMemo(null) }
        on(arrayOf("0362", "0361")) { ed()?.let { Dialogs.clickHere(it) } }
        on(arrayOf("0338", "0343", "0581")) { ed()?.let { Dialogs.equation(it) } }
        on(arrayOf("0261", "0323")) { ed()?.insertTextBox() }
        on(arrayOf("0665")) { ed()?.let { it.trackChanges = !it.trackChanges } }
        on(arrayOf("0607")) { ed()?.setPageBackground(null) }
        // — 맞춤법
        on(arrayOf("0681", "0682", "0683")) { ed()?.let { Dialogs.spellCheck(it) } }
        on(arrayOf("0684", "0685")) { ed()?.let { Dialogs.spellSettings(it, 0) } }
        on(arrayOf("0686")) { ed()?.let { Dialogs.spellSettings(it, 1) } }

        on(arrayOf("0149", "0436", "0437", "0438")) { ed()?.hanjaConvert() }
        on(arrayOf("0439")) { ed()?.let { Dialogs.hanjaDictionary(it) } }
        on(arrayOf("0476", "0147", "0212", "0213", "0214", "0215")) { ed()?.let { Dialogs.bookmark(it) } }
        on(arrayOf("0483", "0486", "0487", "0489", "0474")) { ed()?.let { Dialogs.hyperlink(it) } }
        on(arrayOf("0485")) { ed()?.let { Dialogs.hyperlink(it) } }
        // The link opens only when `linkNow` returns a link.
        on(arrayOf("0488")) { ed()?.let { e -> e.linkNow()?.let { e.openLink(it) } } }
        on(arrayOf("0490")) { ed()?.setLink(null) }
        on(arrayOf("0742", "0743", "0747")) { ed()?.insertToc() }

        on(arrayOf("0675", "0676")) { s.compareDocs() }
        on(arrayOf("0624", "0629")) { ed()?.let { Dialogs.columns(it) } }
        on(arrayOf("0625")) { ed()?.let { Dialogs.columns(it) } }
        on(arrayOf("0630")) { ed()?.let { Dialogs.columnSettingBreak(it) } }
        on(arrayOf("0623")) { ed()?.columnBreak() }
        on(arrayOf("0524")) { ed()?.let { Dialogs.paraShape(it) } }
        on(arrayOf("0750", "0751")) { ed()?.let { Dialogs.index(it) } }
        on(arrayOf("0725", "0727")) { s.mailMerge() }
        on(arrayOf("0726")) { s.mailMergeField() }
        on(arrayOf("0744", "0745")) { ed()?.let { Dialogs.toc(it) } }
        on(arrayOf("0411")) { ed()?.insertNote(false) }
        on(arrayOf("0412")) { ed()?.insertNote(true) }
        on(arrayOf("0521", "0522")) { ed()?.let { Dialogs.tabSettings(it) } }
        on(arrayOf("0110", "0102", "0105")) { ed()?.let { Dialogs.printOptions(it) } }
        onSrc(arrayOf("0838", "0840", "0856", "0857", "0830")) { cellBorderMenu(it) }
        onSrc(arrayOf("0841", "0858", "0832")) { cellBackgroundMenu(it) }
    }

    // 펜 굵기(mm) 목록과 셀 배경 팔레트
    private val penMm = listOf(0.1f, 0.12f, 0.2f, 0.3f, 0.4f, 0.5f, 0.7f, 1f)
    private val cellBgs = listOf(0xF2F4F7, 0xE6E8EC, 0xFFF1F1, 0xF9D6D8, 0xFFF4EA,
        0xFFE9A8, 0xEAF6F1, 0xD7F0E6, 0xEEF3FD, 0xD6E2FA, 0xF1F3F8, 0xE8E0F5,
        0xFFFFFF, 0xD7262E, 0x2B63D9, 0x14805E, 0x24305E, 0xE8710A)

    /** 사용할 수 있는가 — 문서가 있어야 하는 명령은 비활성. */
    fun isEnabled(id: String, src: JComponent? = null): Boolean {
        // An unregistered ID is reported as enabled, and no further checks are made for it.
        val a = acts[id] ?: return true
        // A dropdown-only entry asked about without a component is disabled, even when a document
        // is open.
        if (a.needsSrc && src == null) return false
        // Partial entries skip both the editor check and the read-only check.
        if (a.partial) return true
        if (s.editor() == null) return false
        if (id in passwordFeatures && !s.editor()!!.canEdit()) return false
        return true
    }

    /** 단축키의 별칭 목록(현재는 단축키 자신만). */
    fun activeAccelAliases(accel: String): List<String> = listOf(accel)

    // ═══ 공용 헬퍼 ═══
    // 선택 글자에 변환 함수를 적용해 바꾼다
    private fun tf(f: (String) -> String): () -> Unit = { ed()?.transformSelection(f) }

    /**
     * With a safe call, the argument is not evaluated on a null receiver, so `f` runs only when an
     * editor exists.
     */
    private fun ins(f: () -> String): () -> Unit = { ed()?.typeText(f()) }

    /**
     * Passes the editor itself to `f`, which is skipped when no editor exists.
     */
    private fun edd(f: (EditorView) -> Unit): () -> Unit = { ed()?.let(f) }

    private fun openRecent(c : JComponent) {
        s.chooseAndOpen()
    }

    /**
     * `ed() ?: return` leaves the function when there is no editor, so the dialog is never given
     * null.
     */
    private fun quickPrintSettings(c : JComponent) {
        Dialogs.pageSetup(ed() ?: return)
    }

    private fun printSizeSettings(c : JComponent) {
        Dialogs.pageSetup(ed() ?: return)
    }

    private fun newFromTemplate(c : JComponent) {
        s.newDocument()
    }

    private fun resetZoom(c : JComponent) {
        // Resets to a zoom factor of 1.0. There is no effect without an editor.
        ed()?.let { it.zoomPercent = 100 }
    }

    private fun showSidebar(c : JComponent) {
        // Forces the tabs visible every time, rather than toggling them. The shell has no sidebar
        // whose index could be re-applied.
        s.showTabs = true
    }

    private fun runSettingLine(c : JComponent) {
        styleMenu(this, c)
    }

    private fun headerFooter(c : JComponent) {
        headerFooterMenu(this, c)
    }

    private fun toHalfWidth(t: String): String = Text.toggleWidth(t)

    /**
     * Does nothing when no editor is active. The dropdown component is not used.
     */
    private fun cellBorderMenu(c : JComponent) {
        // 셀 테두리 메뉴
        tableBorderMenu(this, c)
    }

    private fun cellBackgroundMenu(c : JComponent) {
        tableBackgroundMenu(this, c)
    }


/*
 * Maps feature ids to ribbon actions and turns feature-tree nodes into toolbar commands. The
 * private helpers register one Act per id into acts, and status, commandList, cmdFor and available
 * all read that map, so actions must be registered before those are consulted. A button either
 * runs its action with the shell root, runs it with the clicked button as the popup anchor, opens
 * the node's children as a dropdown, or reports that the feature is unsupported. runById runs a
 * feature by id without the dropdown fallback.
 */

    private fun editor(): EditorView? = shell.editor()
    private fun sh(): SheetView? = shell.sheet()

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
        popup(src) { add(this, src, f, 0) }
    }

/*
 * Turns the Features map into command-palette items and ribbon tabs. Both skip excluded features
 * and build buttons through cmdFor, and document() also puts fixed editor and shell groups at the
 * front of three tabs.
 */
// ── 리본 스펙 ────────────────────────────────────────────────────────────

    fun paletteItems(): List<Palette.Item> =
        Features.all.filter { !it.excluded && it.depth > 0 && (Dev.on || status(it) != FStatus.PLANNED) }.map { f ->
            val where = f.tab + if (f.path.contains(" › "))
                " › " + f.path.substringBeforeLast(" › ") else ""
            val st = status(f)
            val context = where.split(" › ").joinToString(" › ") { translateItem(it) }
            // A partial feature gets its hint after a dot in the subtitle.
            Palette.Item(tr(f.label),
                if (st == FStatus.PARTIAL) "$context · ${partialHint(f.id)}" else context, st) { src -> runFeatureOn(this, f, src) }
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
                flush(loose, groups)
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
            flush(loose, groups)
            // 검토 탭: 변경 추적 + 메모 모음 그룹.
            if (tabName == "검토") {
                // These groups are inserted at index 0 after the feature loop, so they come before
                // every feature group of the tab.
                groups.add(0, Group("변경 추적", listOf(
                    Cmd("변경 추적", "track", "변경 내용 추적 켜기/끄기 — 넣은 글은 파랑 밑줄, 지운 글은 빨강 줄", on = { editor()?.trackChanges ?: false }) { editor()?.let { it.trackChanges = !it.trackChanges } }),
                    listOf(
                        c("적용", "check", "바뀐 내용 적용(고른 곳이 있으면 그 안만)") { editor()?.resolveChanges(true) },
                        c("되돌리기", "undo", "바뀐 내용 되돌리기(고른 곳이 있으면 그 안만)") { editor()?.resolveChanges(false) },
                        c("다음 바뀐 곳", "next", "다음 바뀐 곳으로") { editor()?.nextChange() },
                        c("메모 넣기", "comment", "고른 글자에 메모") { editor()?.let { Dialogs.memo(it) } },
                        c("메모 모두 지우기", "delete", "문서의 메모를 모두 지우기") { editor()?.removeAllMemos() })))
            }
            // 보기 탭: 리본 스타일 전환
            if (tabName == "보기") groups.add(0, Group("화면",
                listOf(c("워드식 리본", "style", "리본을 워드식(홈·삽입·레이아웃·참조·검토)으로 바꾸기") { shell.toggleRibbonStyle() })))
            // 파일 탭: 모아 형식으로 저장, 한글·워드로 열기.
            if (tabName == "파일") groups.add(0, Group("모아", listOf(
                c("모아 문서로 저장", "save", "모아 문서(.moah)·모아 워드(.moaw)·HWP·HWPX·DOCX로 저장") { shell.saveActive(true) },
                c("한글·워드로 열기", "open", "지금 내용을 한글(HWPX) 또는 워드(DOCX)에서 열기 — 사본") { shell.openInOffice() })))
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
                          on: (() -> Boolean)? = null, f: EditorView.() -> Unit): Cmd =
        Cmd(label, icon, tip, on = on) { editor()?.let(f) }

/*
 * Builds the ribbon for a word-processor style layout as an ordered list of tabs, each holding
 * named groups of commands. Most commands act on the current editor, which is looked up when the
 * button is pressed or its state is read, not when the ribbon is built, so one ribbon keeps
 * working as the active editor changes. Toggle buttons carry an isOn check that reads the live
 * character format or tracking flag, so their pressed look follows the caret. The tab list from
 * document() is also used: its file and help tabs and the groups of its view tab are placed into
 * this layout by title.
 */
/**
 * The shell passed in is used to show the fallback message and to switch the ribbon style from the
 * view tab.
 */

    /** Runs [f] on the current editor; when there is no editor or [f] declines,
     *  asks the user to click inside a table or pick cells. */
    private fun tx(f: EditorView.() -> Boolean): () -> Unit = {
        val e = ed()
        if (e == null || !f(e)) s.say("표 안을 누르거나 칸을 고르세요")
    }

    private fun tc(
        label: String,
        icon: String,
        tip: String = label,
        f: EditorView.() -> Boolean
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
                    ed()?.tableStyle(st)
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
                    commandsForIds("0120"),
                    commandsForIds("0118", "0119", "0124")
                ),
                Group(
                    "글꼴", commandsForIds("0492"),
                    listOf(
                        editorCmd("진하게", "bold", "진하게 (Ctrl+B)",
                            on = { ed()?.charFmtNow()?.bold == true }) {
                            // The lambda gets the current character style and returns a copy with
                            // the bold flag flipped, so a bold run becomes plain and a second
                            // press restores it. The italic, underline and strike buttons below
                            // follow the same pattern.
                            applyChar { cs -> cs.copy(bold = !cs.bold) }
                        },
                        editorCmd("기울임꼴", "italic", "기울임꼴 (Ctrl+I)",
                            on = { ed()?.charFmtNow()?.italic == true }) {
                            applyChar { cs -> cs.copy(italic = !cs.italic) }
                        },
                        editorCmd("밑줄", "underline", "밑줄 (Ctrl+U)",
                            on = { ed()?.charFmtNow()?.underline == true }) {
                            applyChar { cs -> cs.copy(underline = !cs.underline) }
                        },
                        editorCmd("취소선", "strike", "취소선",
                            on = { ed()?.charFmtNow()?.strike == true }) {
                            applyChar { cs -> cs.copy(strike = !cs.strike) }
                        },
                        Cmd("글자 색", "color", "글자 색", popup = { src ->
                            ColorPopup.show(src, "글자 색", ColorPopup.swatches, "기본(검정)") {
                                // The editor is fetched again inside the colour callback, so the
                                // colour goes to whichever editor is current once a colour is
                                // chosen. When there is none, the safe call does nothing.
                                ed()?.setColor(it ?: Color.BLACK)
                            }
                        }),
                        Cmd("형광펜", "highlight", "형광펜", popup = { src ->
                            ColorPopup.show(src, "형광펜", ColorPopup.highlights, "형광펜 없음") {
                                ed()?.setHighlight(it)
                            }
                        })
                    )
                ),
                Group(
                    "단락", commandsForIds("0507"),
                    commandsForIds("0545", "0544") + listOf(
                        editorCmd("왼쪽 맞춤", "alignleft") { setAlign(Align.LEFT) },
                        editorCmd("가운데 맞춤", "aligncenter") { setAlign(Align.CENTER) },
                        editorCmd("오른쪽 맞춤", "alignright") { setAlign(Align.RIGHT) },
                        editorCmd("양쪽 맞춤", "alignjustify") { setAlign(Align.JUSTIFY) }
                    ) + commandsForIds("0524")
                ),
                Group("편집", small = commandsForIds("0131", "0139", "0130", "0116", "0117"))
            )
        )
        // The page group here uses the same code as the breaks group on the layout tab, so both
        // tabs offer that command.
        val insert = RTab(
            "삽입", listOf(
                Group("페이지", small = commandsForIds("0622")),
                Group("표", commandsForIds("0290")),
                Group(
                    "일러스트레이션",
                    commandsForIds("0263"),
                    commandsForIds("0298")
                ),
                Group("링크", small = commandsForIds("0483", "0476")),
                Group(
                    "머리글/바닥글",
                    small = listOf(
                        editorCmd("머리글", "header", "머리글 고치기") { editHeaderFooter(true) },
                        editorCmd("바닥글", "footer", "바닥글 고치기") { editHeaderFooter(false) }
                    ) + commandsForIds("0616")
                ),
                Group(
                    "텍스트·기호",
                    small = commandsForIds("0419", "0428", "0437") + listOf(
                        editorCmd("글상자", "textbox", "글상자 넣기") { insertTextBox() },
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
                    commandsForIds("0585"),
                    commandsForIds("0588", "0589")
                ),
                Group("단", commandsForIds("0624"), commandsForIds("0630")),
                Group("나누기", small = commandsForIds("0622")),
                Group(
                    "페이지 배경",
                    small = commandsForIds("0595") + listOf(
                        editorCmd("바탕쪽", "master", "모든 쪽 본문 뒤에 깔리는 글") { editMaster() }
                    )
                )
            )
        )
        // The references tab uses only listed command codes and adds no editor actions of its own.
        val refs = RTab(
            "참조", listOf(
                Group("목차", commandsForIds("0743"), commandsForIds("0747")),
                Group("각주", small = commandsForIds("0411", "0412")),
                Group("색인", commandsForIds("0751"))
            )
        )
        // The tracking toggle reports off when there is no editor. Its action flips the flag on
        // the current editor, so its pressed look changes on the next isOn read.
        val review = RTab(
            "검토", listOf(
                Group("언어 교정", commandsForIds("0681"), commandsForIds("0437")),
                Group("변경 내용 추적", listOf(
                    Cmd("변경 추적", "track", "변경 내용 추적 켜기/끄기",
                        isOn = { ed()?.trackChanges ?: false },
                        action = { ed()?.let { it.trackChanges = !it.trackChanges } })
                ), listOf(
                    editorCmd("적용", "check") { resolveChanges(true) },
                    editorCmd("되돌리기", "undo") { resolveChanges(false) },
                    editorCmd("다음 변경", "next") { nextChange() }
                )
                ),
                Group(
                    "메모",
                    small = listOf(
                        Cmd("새 메모", "comment", "고른 글자에 메모",
                            action = { ed()?.let(Dialogs::memo) }),
                        editorCmd("메모 지우기", "delete") { setMemo(null) },
                        editorCmd("이전 메모", "undo") { gotoMemo(-1) },
                        editorCmd("다음 메모", "next") { gotoMemo(1) },
                        editorCmd("모두 지우기", "delete") { removeAllMemos() }
                    )
                ),
                Group("비교", commandsForIds("0675")),
                Group("편지", commandsForIds("0725")),
                Group("보호", small = commandsForIds("0646", "0647"))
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

/*
 * Builds the ribbon tab specs for table and picture editing, each a tab of command groups whose
 * entries pair a label, icon key and tooltip with callbacks. Every callback calls ed() when it
 * runs rather than when the tabs are built, so the lists can be built once and still act on
 * whichever editor is current. When nothing usable is under the caret, a command shows a hint
 * through the shell instead of editing. Table commands pick the table near the caret, else the
 * table block; picture commands go through requireImage.
 */
/**
 * The shell is the only state held here; it shows hints and runs the pickers and choosers whose
 * results feed the editor.
 */

    /** 표 도구 리본: 표 디자인 + 표 레이아웃. */
    fun tableTabs(): List<RTab> {
        // Popup commands open their menu only when a table is near the caret, and the menu calls
        // ed() again when a choice is picked. The width and color menus set the editor's pen,
        // which the border commands draw with. The pressed checks fall back to false when
        // there is no editor, so buttons show as not pressed.
        val design = RTab("표 디자인", listOf(
            Group("표 스타일", listOf(
                Cmd("표 스타일", "tstyle", "표 모양(제목 줄·줄무늬·선 색)을 한 번에", onPopup = { src -> ed()?.run { nearTable() ?: tableBlock() }?.let { styleGallery(src) } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            ), listOf(
                Cmd("제목 줄", "tablehead", "첫 줄을 제목 줄로(켜기/끄기)", pressed = { ed()?.let { it.tableHeaderOn } ?: false }, onClick = tx { tableToggleHeader() }),
            )),
            Group("테두리", listOf(
                Cmd("테두리", "border", "고른 칸(없으면 표 전체)에 테두리", onPopup = { src -> ed()?.run { nearTable() ?: tableBlock() }?.let { tableBorderMenu(this, src) } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            ), listOf(
                Cmd("선 굵기", "pen", "테두리 선 굵기", onPopup = { src -> popup(src) { for (mm in penMm) addItem("$mm mm") { ed()?.penWidth = mm * 2.835f } } }),
                Cmd("선 색", "pencolor", "테두리 선 색", onPopup = { src -> ColorPopup.show(src, "선 색", ColorPopup.swatches, null) { c -> ed()?.penColor = (c ?: Color.BLACK).rgb or 0xff000000.toInt() } }),
                tc("테두리 없음", "noborder", "고른 칸 테두리 지우기(화면에는 점선으로 보여요)") { tableBorders(TableOps.Edge.NONE) },
            )),
            Group("칸 배경", listOf(
                Cmd("칸 배경", "cellbg", "고른 칸 바탕색", onPopup = { src -> ed()?.run { nearTable() ?: tableBlock() }?.let { tableBackgroundMenu(this, src) } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            )),
            Group("글자", small = listOf(
                Cmd("진하게", "bold", "칸 글자 진하게 (Ctrl+B)", pressed = { ed()?.charFmtNow()?.bold ?: false }, onClick = { ed()?.toggleBold() }),
                Cmd("글자 색", "color", "칸 글자 색", onPopup = { src -> ed()?.run { nearTable() ?: tableBlock() }?.let { textColorMenu(this, src) } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
                Cmd("형광펜", "highlight", "칸 글자 형광펜", onPopup = { src -> ed()?.run { nearTable() ?: tableBlock() }?.let { highlightMenu(this, src) } ?: shell.say("표 안을 누르거나 칸을 고르세요") }),
            )),
        ), true)

        // Both insert-row entries share one icon, and both insert-column entries share another;
        // only the label and flag differ. Each alignment entry sets only one axis, through
        // tableVAlign or tableHAlign. The edit-table entry is a click rather than a popup, but it resolves
        // the table the same way and shows the same hint when nothing is found.
        val layout = RTab("표 레이아웃", listOf(
            Group("줄·칸 넣기", small = listOf(
                tc("위에 줄 넣기", "insertrow") { tableInsertRow(false) },
                tc("아래에 줄 넣기", "insertrow") { tableInsertRow(true) },
                tc("왼쪽에 칸 넣기", "insertcol") { tableInsertCol(false) },
                tc("오른쪽에 칸 넣기", "insertcol") { tableInsertCol(true) },
            )),
            Group("지우기", small = listOf(
                tc("줄 지우기", "deleterow") { tableDeleteRows() },
                tc("칸 지우기", "deletecol") { tableDeleteCols() },
                tc("표 지우기", "deltable") { tableDelete() },
            )),
            Group("합치기·나누기", listOf(
                tc("칸 합치기", "merge", "고른 칸 합치기 (M) — 칸을 끌어서 여러 칸을 고르세요") { tableMerge() },
                tc("칸 나누기", "split", "칸 나누기 (S) — 합친 칸은 풀고, 아니면 줄·칸 수를 정해 나눠요") { tableSplit() },
            )),
            Group("크기", small = listOf(
                tc("칸 너비를 같게", "samew", "칸 너비를 같게 (W)") { tableSameWidth() },
                tc("칸 높이를 같게", "sameh", "칸 높이를 같게 (H)") { tableSameHeight() },
            )),
            Group("칸 안 정렬", small = listOf(
                tc("위쪽", "valigntop", "칸 안 위쪽 맞춤") { tableVAlign(VAlign.TOP) },
                tc("세로 가운데", "valignmid", "칸 안 세로 가운데 맞춤") { tableVAlign(VAlign.CENTER) },
                tc("아래쪽", "valignbot", "칸 안 아래쪽 맞춤") { tableVAlign(VAlign.BOTTOM) },
                tc("왼쪽", "alignleft", "칸 글자 왼쪽 정렬") { tableHAlign(Align.LEFT) },
                tc("가운데", "aligncenter", "칸 글자 가운데 정렬") { tableHAlign(Align.CENTER) },
                tc("오른쪽", "alignright", "칸 글자 오른쪽 정렬") { tableHAlign(Align.RIGHT) },
            )),
            Group("표", listOf(
                Cmd("표 고치기", "cellformat", "표 편집 창(칸 글자를 한눈에)", onClick = {
                    val e = ed(); val b = e?.nearTable() ?: e?.tableBlock()
                    if (e != null && b != null) e.editTable(b) else shell.say("표 안을 누르거나 칸을 고르세요")
                }),
            )),
        ), true)

        // The list order sets the tab order: design first, then layout.
        return listOf(design, layout)
    }

    /** 그림을 고른 때만 f를 실행하고, 아니면 안내를 띄운다. */
    private fun requireImage(f: EditorView.() -> Unit): () -> Unit = {
        val e = ed()
        if (e != null && e.inImage) f(e) else shell.say("그림을 누르세요")
    }

    /** 그림 — 선택 전용 명령은 전부 requireImage로 감싼다. */
    fun imageTabs(): List<RTab> {
        // requireImage checks inImage at click time, so these commands stay visible when no
        // picture is selected and show a hint instead of acting.
        val sizeGroup = Group("크기", listOf(
            Cmd("개체 속성", "cellformat", "너비·높이(mm)·비율 고정·배치", onClick = requireImage { Dialogs.imageProps(this) }),
        ), listOf(
            Cmd("원래 크기", "image", "그림 파일의 원래 크기로", onClick = requireImage { imageOriginalSize() }),
        ))
        // There is one command per entry of EditorView.WRAPS, in that order, each destructured as
        // a wrap and its label. It shows as pressed while the editor's objWrap equals that wrap.
        // With no editor, null never equals w, so it shows as not pressed.
        val wraps = EditorView.WRAPS.map { (w, name) ->
            Cmd(name, wrapIcon(w), wrapTip(w),
                pressed = { ed()?.objWrap == w },
                onClick = requireImage { setWrap(w) })
        }
        val wrapGroup = Group("글 배치", small = wraps)
        // Left is -90 and right is 90. The undo and redo icon keys are reused as arrows.
        val rotateGroup = Group("회전", small = listOf(
            Cmd("왼쪽으로 90도", "undo", "그림을 회전해요", onClick = requireImage { rotateImage(-90f) }),
            Cmd("오른쪽으로 90도", "redo", "그림을 회전해요", onClick = requireImage { rotateImage(90f) }),
        ))
        // The pressed state compares imageAlign per button, so at most one shows as pressed.
        val alignGroup = Group("배치", small = listOf(
            Cmd("왼쪽", "alignleft", "그림을 왼쪽에", pressed = { ed()?.imageAlign == Align.LEFT }, onClick = requireImage { setImageAlign(Align.LEFT) }),
            Cmd("가운데", "aligncenter", "그림을 가운데에", pressed = { ed()?.imageAlign == Align.CENTER }, onClick = requireImage { setImageAlign(Align.CENTER) }),
            Cmd("오른쪽", "alignright", "그림을 오른쪽에", pressed = { ed()?.imageAlign == Align.RIGHT }, onClick = requireImage { setImageAlign(Align.RIGHT) }),
        ))
        val edit = Group("그림 다루기", small = listOf(
            Cmd("자르기", "cut", "네 변에서 잘라 내기", onClick = requireImage { Dialogs.imageCrop(this) }),
            Cmd("테두리", "border", "그림 테두리 선 굵기·색", onClick = requireImage { Dialogs.imageBorder(this) }),
        ))
        val clip = Group("편집", small = listOf(
            Cmd("잘라내기", "cut", "그림 잘라내기 (Ctrl+X)", onClick = requireImage { cut() }),
            Cmd("복사하기", "copy", "그림 복사 (Ctrl+C)", onClick = requireImage { copy() }),
            Cmd("지우기", "deltable", "그림 지우기 (Delete)", onClick = requireImage { deleteSelectedObject() }),
        ))
        // The group order on the tab differs from the order they are declared in. "Picture
        // handling" comes before rotate and align, and clipboard commands come last.
        return listOf(RTab("그림", listOf(sizeGroup, wrapGroup, edit, rotateGroup, alignGroup, clip), true))
    }

    /**
     * This when has no else branch, so every Wrap value needs a branch here and in wrapTip, or the
     * code will not compile.
     */
    private fun wrapIcon(w: Wrap): String = when (w) {
        // The icons are borrowed from other commands: block uses the center icon and square uses
        // the left icon.
        Wrap.BLOCK -> "aligncenter"; Wrap.SQUARE -> "alignleft"
        // Front uses the picture icon and behind uses the cell-background icon.
        Wrap.FRONT -> "image"; Wrap.BEHIND -> "cellbg"
    }

    /**
     * Gives the tooltip for each wrap mode, describing where the body text goes relative to the
     * object.
     */
    private fun wrapTip(w: Wrap): String = when (w) {
        Wrap.BLOCK -> "개체가 한 줄을 차지해요(위아래에 글)"
        Wrap.SQUARE -> "글이 개체 옆으로 흘러요"
        Wrap.FRONT -> "개체를 글 위에 띄워요"
        Wrap.BEHIND -> "개체를 글 뒤에 깔아요"
    }

    /** 도형을 고른 때만 f를 실행하고, 아니면 안내를 띄운다. */
    private fun requireShape(f: (EditorView) -> Unit): () -> Unit = {
        val e = ed()
        if (e != null && e.inShape) f(e) else shell.say("도형을 누르세요")
    }


/*
 * Describes the shape tab of a desktop ribbon as data: one tab of command groups, each command
 * holding a label, an icon name, an optional tooltip and lambdas that act on the editor returned
 * by ed(). Click handlers are wrapped through shx, while popup handlers call ed() directly and
 * pass along the button they were opened from. Private helpers build sheet-view actions, commands
 * whose tooltip defaults to their label, and commands tagged as in preparation.
 */
/**
 * Holds no state, so every call to shapeTabs builds fresh RTab, Group and Cmd objects, and the
 * lambdas look up the current view only when they run.
 */

    /** 도형 탭: 개체 속성·글자 넣기, 선·채우기, 글 배치, 회전·뒤집기·그림자, 묶기, 편집. */
    fun shapeTabs(): List<RTab> {
        // The tab is created with active = true. In the wrap group, each (w, n) entry of
        // EditorView.WRAPS becomes one button, so three entries give three buttons. Its active
        // check compares ed()?.objWrap with w, so only the button for the current wrap shows as
        // pressed. If ed() is null, that comparison is false and no wrap button is pressed. The
        // rotate buttons pass -90 and 90 degrees.
        return listOf(RTab("도형", groups = listOf(
            // 개체 속성 — 모양·크기·선·채우기·글 배치 / 글자 넣기 — 도형 안에 글자.
            Group("도형", listOf(
                Cmd("개체 속성", "cellformat", "모양·크기·선·채우기·글 배치",
                    onClick = requireShape { Dialogs.shapeProps(it) })),
                listOf(
                Cmd("글자 넣기", "charshape", "도형 안 글자(두 번 눌러도 돼요)",
                    onClick = requireShape { Dialogs.shapeText(it) }))),
            // 선·채우기 — 누른 단추를 받아 그 자리에서 값을 고른다.
            Group("선·채우기", cmds = listOf(
                Cmd("채우기 색", "highlight",
                    onPopup = { src -> ColorPopup.show(src, "채우기 색", ColorPopup.swatches + listOf(0x4472C4, 0xED7D31, 0x70AD47, 0xFFC000),
                    "채우기 없음") { c -> ed()?.replaceShape { s -> s.copy(fill = if (c != null) c.rgb or 0xff000000.toInt() else 0) } } }),
                Cmd("선 색", "color",
                    onPopup = { src -> ColorPopup.show(src, "선 색", ColorPopup.swatches, "선 없음") { c ->
                        ed()?.replaceShape { s ->
                            s.copy(line = if (c != null) Border(s.line?.widthPt ?: 0.75f, c.rgb or 0xff000000.toInt()) else null)
                        }
                    } }),
                Cmd("선 굵기", "border",
                    onPopup = { src -> popup(src) {
                        for (w in listOf(0.5f, 0.75f, 1.0f, 1.5f, 2.25f, 3.0f, 4.5f, 6.0f))
                            addItem("$w pt") { ed()?.replaceShape { s -> s.copy(line = Border(w, s.line?.color ?: 0xff000000.toInt())) } }
                    } })
            )),
            // 글 배치 — EditorView.WRAPS 항목마다 단추 하나.
            Group("글 배치", cmds = EditorView.WRAPS.map { (w, n) ->
                Cmd(n, wrapIcon(w), wrapTip(w),
                    active = { ed()?.objWrap == w },
                    onClick = requireShape { it.setWrap(w) })
            }),
            // 회전 — 90도 회전과 좌우/상하 대칭.
            Group("회전", cmds = listOf(
                Cmd("왼쪽으로 90도", "undo", "도형을 회전하거나 뒤집어요",
                    onClick = requireShape { it.rotateShape(-90f) }),
                Cmd("오른쪽으로 90도", "redo", "도형을 회전하거나 뒤집어요",
                    onClick = requireShape { it.rotateShape(90f) }),
                Cmd("좌우 대칭", "alignleft", "도형을 회전하거나 뒤집어요",
                    onClick = requireShape { it.mirrorShape(horizontal = true) }),
                Cmd("상하 대칭", "valignbot", "도형을 회전하거나 뒤집어요",
                    onClick = requireShape { it.mirrorShape(horizontal = false) }),
                // 그림자 — 도형 오른쪽 아래에 그림자.
                Cmd("그림자", "cellbg", "도형 오른쪽 아래에 그림자",
                    active = { ed()?.shapeShadow == true },
                    onClick = requireShape { it.toggleShadow() })
            )),
            // 묶기 — 선택한 개체들을 한 덩어리로.
            Group("묶기", cmds = listOf(
                Cmd("개체 묶기", "merge", "Shift를 누른 채 도형을 여러 개 고른 뒤 묶어요 (Ctrl+G)",
                    onClick = requireShape { it.groupShapes() }),
                Cmd("묶기 풀기", "split", "묶은 도형을 따로따로 (Ctrl+Shift+G)",
                    onClick = requireShape { it.ungroupShape() })
            )),
            // 편집 — 도형 잘라내기/복사/지우기.
            Group("편집", cmds = listOf(
                Cmd("잘라내기", "cut", "도형 잘라내기 (Ctrl+X)",
                    onClick = requireShape { it.cut() }),
                Cmd("복사하기", "copy", "도형 복사 (Ctrl+C)",
                    onClick = requireShape { it.copy() }),
                Cmd("지우기", "deltable", "도형 지우기 (Delete)",
                    onClick = requireShape { it.deleteSelectedObject() })
            ))
        ), context = true))
    }

    // 시트 보기가 열려 있을 때만 f 를 실행하는 동작으로 감싼다.
    private fun sx(f: (SheetView) -> Unit): () -> Unit = {
        val view = sh()
        if (view != null) f(view)
    }

    // 설명을 주지 않으면 이름을 설명으로 쓰는 단순 명령.
    private fun c(label: String, icon: String, tip: String? = label, act: () -> Unit): Cmd =
        Cmd(label, icon, tip, onClick = act)

    // 아직 준비 중인 명령: 설명에 "준비 중"을 붙인다.
    private fun spec(label: String, icon: String, id: String): Cmd =
        Cmd(label, icon, label + " · " + tr("준비 중"),
            onPopup = { component -> ed()?.component?.requestFocusInWindow() })


/*
 * Builds the spreadsheet ribbon as a list of tabs, where each tab holds groups and each group
 * holds one or two lists of commands. Each command pairs a label, an icon key and an optional
 * tooltip with a handler. Building the ribbon runs none of these handlers: the lambdas are only
 * captured, and the state lambdas (protection, grid, full screen) read current values each time
 * they are invoked. Fixed-size nullable arrays are filled by index and compacted with
 * filterNotNull, so the index order is the display order. The slide helpers at the end look up the
 * slide view in the same lazy way.
 */
/**
 * 리본 탭의 데이터를 한곳에서 조립한다.
 * 각 버튼이 실행할 동작(람다)은 여기서 만들어 두고, 화면 부품(SlideView/SheetView)에
 * 연결한다.
 */

    /**
     * 시트 전용 리본. 홈·삽입·수식·데이터·검토·페이지 레이아웃·보기·파일 탭으로 나누며,
     * 삽입 탭의 '시트'(새 시트/이름 바꾸기)로 시트를 더하거나 이름을 바꾼다.
     */
    fun sheet(): List<RTab> {
        // Eight slots, filled 0 through 7 below, so tab order follows these indices. Assigning a
        // ninth index would throw ArrayIndexOutOfBoundsException, and a slot left unassigned would
        // silently drop that tab through filterNotNull.
        val sheetTabs = arrayOfNulls<RTab>(8)
        // Nine group slots for the first tab, indices 0 to 8. The same sizing rule applies: the
        // array length must equal the number of groups assigned.
        val homeGroups = arrayOfNulls<Group>(9)

        // This one-element list is passed as the group's separate first list, apart from the
        // cut/copy/clear array that follows.
        val clipboardBig = listOf(c("붙여넣기", "paste", "붙여넣기 (Ctrl+V)", sx(pasteSheet)))
        // Each command here goes through sx, which runs its handler on the active sheet. The
        // wiring to the active sheet therefore lives in sx, not in this builder.
        val clipboardCmds = arrayOfNulls<Cmd>(3)
        clipboardCmds[0] = c("잘라내기", "cut", "잘라내기 (Ctrl+X)", sx(cutSheet))
        clipboardCmds[1] = c("복사", "copy", "복사 (Ctrl+C)", sx(copySheet))
        clipboardCmds[2] = c("지우기", "deleterow", "내용 지우기 (Delete)", sx(clearSheet))
        homeGroups[0] = Group(
            "클립보드", clipboardBig,
            clipboardCmds.filterNotNull()
        )

        val undoCmds = arrayOfNulls<Cmd>(2)
        undoCmds[0] = c("되돌리기", "undo", "되돌리기 (Ctrl+Z)", sx(undoSheet))
        undoCmds[1] = c("다시 실행", "redo", "다시 실행 (Ctrl+Y)", sx(redoSheet))
        // Groups built with null as the second argument have only the one command list.
        homeGroups[1] = Group(
            "되돌리기", null,
            undoCmds.filterNotNull()
        )

        val fontCmds = arrayOfNulls<Cmd>(8)
        fontCmds[0] = c("굵게", "bold", "굵게 (Ctrl+B)", sx(boldSheet))
        fontCmds[1] = c("기울임꼴", "italic", "기울임꼴 (Ctrl+I)", sx(italicSheet))
        fontCmds[2] = c("밑줄", "underline", "밑줄 (Ctrl+U)", sx(underlineSheet))
        // Unlike the c(...) entries, these Cmd values are built directly and open their handler
        // as a menu anchored at the button.
        fontCmds[3] = Cmd("채우기 색", "highlight", menu = fillColorSheet)
        fontCmds[4] = Cmd("글꼴 색", "color", menu = fontColorSheet)
        // The font-name and font-size entries share the "charshape" icon key and differ only by
        // label, tooltip and helper.
        fontCmds[5] = Cmd("글꼴", "charshape", "글꼴 이름", menu = fontNameSheet)
        fontCmds[6] = Cmd("글자 크기", "charshape", "글자 크기(pt)", menu = fontSizeSheet)
        fontCmds[7] = Cmd("테두리", "border", "칸 테두리", menu = bordersSheet)
        homeGroups[2] = Group(
            "글꼴", null,
            fontCmds.filterNotNull()
        )

        val alignCmds = arrayOfNulls<Cmd>(5)
        alignCmds[0] = c("왼쪽", "alignleft", null, sx(alignLeftSheet))
        alignCmds[1] = c("가운데", "aligncenter", null, sx(alignCenterSheet))
        alignCmds[2] = c("오른쪽", "alignright", null, sx(alignRightSheet))
        // Merge and wrap are single buttons whose tooltips describe toggling. Any on/off decision
        // is made inside their helpers, because no state lambda is passed here.
        alignCmds[3] = c("병합", "merge", "셀 합치기 / 합친 셀 나누기", sx(mergeSheet))
        alignCmds[4] = c("줄 바꿈", "pagebreak", "칸 안에서 자동 줄 바꿈 켜기/끄기", sx(wrapSheet))
        homeGroups[3] = Group(
            "맞춤", null,
            alignCmds.filterNotNull()
        )

        val styleCmds = arrayOfNulls<Cmd>(2)
        styleCmds[0] = Cmd("조건부 서식", "cellbg", "값에 따라 칸 색 바꾸기", menu = condFormatSheet)
        styleCmds[1] = Cmd("표 서식", "tstyle", "고른 범위를 머리글+줄무늬 표로", menu = tableFormatSheet)
        homeGroups[4] = Group(
            "스타일", null,
            styleCmds.filterNotNull()
        )

        val numberFormatCmds = arrayOfNulls<Cmd>(4)
        numberFormatCmds[0] = c("셀 서식", "cellformat", "셀 서식 (Ctrl+1) — 표시 형식·맞춤·글꼴·테두리·채우기", sx(numFormatSheet))
        numberFormatCmds[1] = c("쉼표", "numformat", "1,000 단위 쉼표", sx(numThousandsSheet))
        numberFormatCmds[2] = c("백분율", "percent", null, sx(numPercentSheet))
        // Its icon key is "currency" although the tooltip says it removes number formatting. The
        // icon key and the action are independent.
        numberFormatCmds[3] = c("일반", "currency", "표시 형식 없애기", sx(numGeneralSheet))
        homeGroups[5] = Group(
            "표시 형식", null,
            numberFormatCmds.filterNotNull()
        )

        val cellCmds = arrayOfNulls<Cmd>(3)
        cellCmds[0] = Cmd("삽입", "insertrow", "행·열 삽입", menu = insertSheet)
        cellCmds[1] = Cmd("삭제", "deleterow", "행·열 삭제", menu = deleteSheet)
        cellCmds[2] = Cmd("크기", "cellformat", "행 높이·열 너비", menu = rowColSheet)
        homeGroups[6] = Group(
            "셀", null,
            cellCmds.filterNotNull()
        )

        // The auto-sum command is repeated on the formula tab with a different helper. Changing
        // one of them does not change the other.
        val editBig = listOf(c("자동 합계", "sum", "고른 칸 아래(또는 위쪽 숫자들)의 합계", sx(homeAutoSum)))
        val editCmds = arrayOfNulls<Cmd>(3)
        // This fill command is duplicated under the data tab with a shorter tooltip and its own
        // helper.
        editCmds[0] = Cmd("채우기", "autofill", "아래·오른쪽으로 채우기 (Ctrl+D / Ctrl+R) — 고른 범위 오른쪽 아래 작은 네모를 끌어도 됩니다", menu = homeFillMenu)
        editCmds[1] = c("정렬", "sort", "정렬 기준 고르기", sx(homeSort))
        editCmds[2] = c("모두 선택", "selectall", null, sx(homeSelectAll))
        homeGroups[7] = Group(
            "편집", editBig,
            editCmds.filterNotNull()
        )

        // Find and go-to call shell methods directly rather than going through sheetAction. Each
        // of the two lists carries a single command.
        homeGroups[8] = Group(
            "찾기",
            listOf(
                c("찾기", "find", "글자가 든 칸 찾기") { shell.sheetFind() }
            ),
            listOf(
                c(
                    "\uc774\ub3d9",
                    "goto",
                    "\uce78 \uc8fc\uc18c\ub85c \uc774\ub3d9 (\uc608: B12)"
                ) { shell.sheetGoto() }
            )
        )

        // All nine group slots are assigned, so filterNotNull keeps all nine in index order.
        sheetTabs[0] = RTab("홈", homeGroups.filterNotNull())

        val insertGroups = arrayOfNulls<Group>(4)
        // The add-sheet and rename commands sit in separate lists of one group. Both go through
        // sheetAction like the home-tab commands.
        insertGroups[0] = Group(
            "시트",
            listOf(c("새 시트", "sheet", null, sx(homeAddSheet))),
            listOf(c("시트 이름 바꾸기", "charshape", null, sx(homeRenameSheet)))
        )
        val tableChartCmds = arrayOfNulls<Cmd>(2)
        tableChartCmds[0] = Cmd("차트", "chart", "고른 범위로 차트 넣기(첫 열 = 항목, 첫 행 = 계열 이름)", menu = insertChartMenu)
        tableChartCmds[1] = c("필터", "filter", "머리글 행에 필터 켜기/끄기", sx(insertFilter))
        // This two-argument Group form passes only a name and one command list.
        insertGroups[1] = Group(
            "표·차트", tableChartCmds.filterNotNull()
        )
        val pictureCmds = arrayOfNulls<Cmd>(3)
        // These three entries come from spec with a label, an icon key and a string code. What
        // each code means is decided inside spec.
        pictureCmds[0] = spec("그림", "image", "0283")
        pictureCmds[1] = spec("도형", "shape", "0250")
        pictureCmds[2] = spec("텍스트 상자", "textbox", "0324")
        insertGroups[2] = Group(
            "그림", null,
            pictureCmds.filterNotNull()
        )
        val textCmds = arrayOfNulls<Cmd>(4)
        textCmds[0] = c("머리글/바닥글", "header", "인쇄할 때 쪽 위·아래 글(쪽 설정)", sx(insertPageSetup))
        textCmds[1] = Cmd("기호", "symbol", "고른 칸에 기호 넣기", menu = insertSymbolMenu)
        textCmds[2] = c("메모", "comment", "고른 칸에 메모", sx(insertNote))
        textCmds[3] = c("하이퍼링크", "link", "하이퍼링크 (Ctrl+K)", sx(insertLink))


        insertGroups[3] = Group(
            "텍스트", null,
            textCmds.filterNotNull()
        )
        // The insert tab's array has four slots, all filled.
        sheetTabs[1] = RTab("삽입", insertGroups.filterNotNull())

        val formulaGroups = arrayOfNulls<Group>(3)
        formulaGroups[0] = Group(
            "함수", listOf(c("자동 합계", "sum", null, sx(formulasAutoSum))),
            listOf(Cmd("쓸 수 있는 함수", "fx", menu = formulasFunctionMenu))
        )
        // This group has only a name and a single list holding one command.
        formulaGroups[1] = Group(
            "정의된 이름", listOf(c("이름 정의", "docinfo", "칸 범위에 이름 붙이기 — 수식에서 =SUM(이름)", sx(formulasNames)))
        )
        val calcCmds = arrayOfNulls<Cmd>(2)
        // Both calculation entries share the "sum" icon and are created through spec with
        // different codes.
        calcCmds[0] = spec("계산식", "sum", "0875")
        calcCmds[1] = spec("쉬운 계산식", "sum", "0868")
        formulaGroups[2] = Group(
            "계산", null,
            calcCmds.filterNotNull()
        )
        sheetTabs[2] = RTab("수식", formulaGroups.filterNotNull())

        val dataGroups = arrayOfNulls<Group>(5)

        val sortFilterBigCmds = arrayOfNulls<Cmd>(2)
        sortFilterBigCmds[0] = c("정렬", "sort", "정렬 기준 고르기", sx(dataSort))
        sortFilterBigCmds[1] = c("필터", "filter", "고른 행을 머리글로 필터 켜기/끄기 — 머리글 칸의 ▼를 눌러 값 고르기", sx(dataFilter))
        // The sort/filter pair becomes the group's first list, and the ascending/descending pair
        // becomes its second list.
        val sortFilterBig = sortFilterBigCmds.filterNotNull()
        val sortOrderCmds = arrayOfNulls<Cmd>(2)
        sortOrderCmds[0] = c("오름차순", "sort", "고른 열 기준 오름차순(첫 행 머리글)", sx(dataSortAscending))
        sortOrderCmds[1] = c("내림차순", "sort", "고른 열 기준 내림차순(첫 행 머리글)", sx(dataSortDescending))
        dataGroups[0] = Group(
            "정렬 및 필터", sortFilterBig,
            sortOrderCmds.filterNotNull()
        )

        val rowColCmds = arrayOfNulls<Cmd>(4)
        // Insert and delete reuse the "insertrow"/"deleterow" icons for both rows and columns.
        // Only the label and helper tell them apart.
        rowColCmds[0] = c("행 삽입", "insertrow", null, sx(dataInsertRows))
        rowColCmds[1] = c("행 삭제", "deleterow", null, sx(dataDeleteRows))
        rowColCmds[2] = c("열 삽입", "insertrow", null, sx(dataInsertCols))
        rowColCmds[3] = c("열 삭제", "deleterow", null, sx(dataDeleteCols))
        dataGroups[1] = Group(
            "행·열", null,
            rowColCmds.filterNotNull()
        )

        // Pivot goes in the summary group's first list, and subtotal and duplicate removal go in
        // the second.
        val pivot = listOf(c("피벗 테이블", "chart", "고른 표로 요약표(행·열·값)를 새 시트에", sx(dataPivot)))
        val summaryCmds = arrayOfNulls<Cmd>(2)
        summaryCmds[0] = c("부분합", "sum", "그룹마다 합계·평균 행 넣기", sx(dataSubtotal))
        summaryCmds[1] = c("중복된 항목 제거", "deleterow", "같은 값인 행을 지우고 첫 행만 남기기", sx(dataRemoveDuplicates))
        dataGroups[2] = Group(
            "요약", pivot,
            summaryCmds.filterNotNull()
        )

        val dataToolCmds = arrayOfNulls<Cmd>(3)
        dataToolCmds[0] = c("텍스트 나누기", "columns", "고른 열의 글을 쉼표·탭·공백으로 나눠 오른쪽 열에", sx(dataTextToColumns))
        dataToolCmds[1] = Cmd("채우기", "autofill", "아래·오른쪽으로 채우기", menu = dataFillMenu)
        dataToolCmds[2] = c("유효성 검사", "validation", "고른 칸에 넣을 수 있는 값 제한(목록·정수·소수·글자 수)", sx(dataValidation))
        dataGroups[3] = Group(
            "데이터 도구", null,
            dataToolCmds.filterNotNull()
        )

        val outlineCmds = arrayOfNulls<Cmd>(3)
        outlineCmds[0] = c("그룹", "merge", "고른 행을 그룹으로 묶기", sx(dataGroupRows))
        outlineCmds[1] = c("그룹 해제", "split", "고른 행의 그룹 풀기", sx(dataUngroupRows))
        // Collapse/expand uses the "freeze" icon key, which the freeze-panes command in the view
        // tab also uses.
        outlineCmds[2] = Cmd("접기/펼치기", "freeze", "그룹 행 숨기기·보이기", menu = dataGroupsMenu)
        dataGroups[4] = Group(
            "개요", null,
            outlineCmds.filterNotNull()
        )
        sheetTabs[3] = RTab("데이터", dataGroups.filterNotNull())

        val reviewGroups = arrayOfNulls<Group>(2)
        reviewGroups[0] = Group(
            "메모", null, listOf(c("새 메모", "comment", "고른 칸에 메모", sx(dataNote))))
        val protectCmds = arrayOfNulls<Cmd>(2)
        // Here isOn reads protection from sh() and falls back to false when
        // there is no sheet. The trailing lambda toggles it and does nothing if sh() is null.
        // Both lambdas run at use time, so they follow whichever sheet is active then.
        protectCmds[0] = Cmd("시트 보호", "key", "이 시트의 값·모양 고치기를 막거나 풀기", isOn = { sh()?.isProtected() ?: false }) { sh()?.toggleProtect() }
        // Workbook protection follows the same pattern but reads and toggles a separate flag on
        // the same object.
        protectCmds[1] = Cmd("통합 문서 보호", "key", "시트 더하기·이름 바꾸기 막거나 풀기", isOn = { sh()?.isBookProtected() ?: false }) { sh()?.toggleBookProtect() }
        reviewGroups[1] = Group(
            "보호", protectCmds.filterNotNull()
        )
        sheetTabs[4] = RTab("검토", reviewGroups.filterNotNull())

        val layoutGroups = arrayOfNulls<Group>(2)
        // Page setup is the print group's first list, and the print area and orientation entries
        // form its second.
        val pageSetupBig = listOf(c("쪽 설정", "pagesetup", "용지 방향·폭 맞춤·여백·반복할 행·인쇄 영역", sx(layoutPageSetup)))
        val pageSetupCmds = arrayOfNulls<Cmd>(2)
        pageSetupCmds[0] = Cmd("인쇄 영역", "cellsel", "고른 범위만 인쇄", menu = layoutPrintAreaMenu)
        pageSetupCmds[1] = Cmd("용지 방향", "orientation", menu = layoutOrientationMenu)
        layoutGroups[0] = Group(
            "페이지 설정", pageSetupBig,
            pageSetupCmds.filterNotNull()
        )
        val printCmds = arrayOfNulls<Cmd>(2)
        printCmds[0] = c("인쇄", "print", "인쇄 (Ctrl+P)", sx(layoutPrint))
        printCmds[1] = c("미리 보기", "fitpage", "인쇄 미리 보기: 용지·방향·여백·맞춤·인쇄 영역", sx(layoutPrintPreview))
        layoutGroups[1] = Group(
            "인쇄", printCmds.filterNotNull()
        )
        sheetTabs[5] = RTab("페이지 레이아웃", layoutGroups.filterNotNull())

        val viewGroups = arrayOfNulls<Group>(3)
        val zoomCmds = arrayOfNulls<Cmd>(2)
        // The zoom commands call shell directly, so they work whether or not a sheet view is
        // present.
        zoomCmds[0] = c("100%", "zoom100", null) { shell.zoomReset() }
        zoomCmds[1] = c("폭 맞춤", "fitwidth", "열을 창 폭에 맞춤", sx(layoutFitWidth))
        viewGroups[0] = Group(
            "확대/축소", zoomCmds.filterNotNull(),
            listOf(c("확대", "zoomin", null) { shell.zoomIn() }, c("축소", "zoomout", null) { shell.zoomOut() })
        )
        val showCmds = arrayOfNulls<Cmd>(2)
        // The grid state is read from the current sheet each time it is queried and shows false
        // without one. A click flips the flag in place on that same object.
        showCmds[0] = Cmd("눈금선", "grid", null, isOn = { sh()?.grid ?: false }) { sh()?.let { it.grid = !it.grid } }
        showCmds[1] = Cmd("틀 고정", "freeze", menu = viewFreezeMenu)
        viewGroups[1] = Group(
            "표시", null,
            showCmds.filterNotNull()
        )
        val viewSheetBig = listOf(Cmd("시트 이동", "sheet", "다른 시트로", menu = viewSheetsMenu))
        val viewSheetCmds = arrayOfNulls<Cmd>(3)
        // Full screen reads shell.fullScreen for its state and negates it on click. For example,
        // if the flag is false, one click sets it to true and a second click restores false.
        viewSheetCmds[0] = Cmd("전체 화면", "fullscreen", "전체 화면 (F11)", isOn = { shell.fullScreen }) { shell.fullScreen = !shell.fullScreen }
        viewSheetCmds[1] = c("처음 화면", "home", null) { shell.home() }
        viewSheetCmds[2] = c("다음 문서", "next", null) { shell.nextTab() }
        viewGroups[2] = Group(
            "시트", viewSheetBig,
            viewSheetCmds.filterNotNull()
        )
        sheetTabs[6] = RTab("보기", viewGroups.filterNotNull())

        val fileBigCmds = arrayOfNulls<Cmd>(3)
        // Save and save-as call the same shell method and differ only in the boolean: false here,
        // true on the next line.
        fileBigCmds[0] = c("저장", "save", "저장 (Ctrl+S)") { shell.saveActive(false) }
        fileBigCmds[1] = c("다른 이름으로", "saveas", "모아 표·엑셀·CSV 로 저장") { shell.saveActive(true) }
        // This print entry has its own helper, separate from the page-layout print command above.
        fileBigCmds[2] = c("인쇄", "print", "인쇄 (Ctrl+P) — 쓰인 범위를 폭에 맞춰", sx(filePrint))
        val fileBig = fileBigCmds.filterNotNull()
        val fileCmds = arrayOfNulls<Cmd>(5)
        fileCmds[0] = c("인쇄 미리 보기", "fitpage", "용지·방향·여백·맞춤·인쇄 영역을 고르며 미리 보기", sx(filePrintPreview))
        fileCmds[1] = c("엑셀로 열기", "open", "지금 내용을 엑셀에서 열기(사본)") { shell.openInOffice() }
        fileCmds[2] = c("새 표", "new", null) { shell.newSheet() }
        fileCmds[3] = c("불러오기", "open", null) { shell.chooseAndOpen() }
        fileCmds[4] = c("닫기", "close", null) { shell.closeActive() }
        // The file tab is a single group whose first list holds save, save-as and print, and whose
        // second list holds the rest.
        sheetTabs[7] = RTab(
            "파일",
            listOf(Group("파일", fileBig, fileCmds.filterNotNull()))
        )
        // Every one of the eight slots is assigned, so all tabs are returned in index order.
        return sheetTabs.filterNotNull()
    }

    /**
     * Asks the shell for the slide view on every call instead of caching it, so later changes to
     * the open view are picked up.
     */
    private fun sl(): SlideView? = shell.slides()

    /** 슬라이드 화면에 동작을 걸 때 쓰는 도우미 — 화면이 없으면 아무것도 하지 않는다. */
    private fun px(f: SlideView.() -> Unit): () -> Unit =
        { sl()?.let { f(it) } }

    /** 슬라이드에서 도형·개체·표가 선택돼 있는지. */
    private fun shp(): Boolean = sl()?.selectedShape != null
    /**
     * Like shp, these re-query the view on each call and report false whenever no slide view is
     * available.
     */
    private fun obj(): Boolean = sl()?.selected != null
    private fun tbl(): Boolean = sl()?.selectedTable != null

    /** 슬라이드(발표) 문서의 리본 탭. */
    fun slides(): List<RTab> = listOf(
        RTab(
            "홈", listOf(
                Group(
                    "쪽", listOf(
                        c("새 쪽", "new", "새 쪽 (Ctrl+M)", px { addSlide() }),
                    ),
                    listOf(
                        Cmd("레이아웃", "columns", onSelect = { src ->
                            popup(src) {
                                // px builds the action and the trailing () runs it at once, so the
                                // slide is added only when the menu item is picked, not when the
                                // popup opens.
                                addItem("빈 쪽") { px { addSlide() }() }
                                // Same action as the 빈 쪽 entry above; the chosen layout is not
                                // passed to addSlide.
                                addItem("제목 개체") { px { addSlide() }() }
                                addItem("제목 + 개체 2개") { px { addSlide() }() }
                            }
                        }),
                        c("복제", "copy", act = px { duplicate() }),
                        c("지우기", "deleterow", act = px { deleteSlide() }),
                    ),
                ),
                Group(
                    "순서", small = listOf(
                        c("앞으로", "goto", "앞으로 옮기기", px { move(-1) }),
                        c("뒤로", "next", "뒤로 옮기기", px { move(+1) }),
                    ),
                ),
                Group(
                    "되돌리기", small = listOf(
                        c("되돌리기", "undo", "되돌리기 (Ctrl+Z)", px { undo() }),
                        c("다시 실행", "redo", "다시 실행 (Ctrl+Y)", px { redo() }),
                    ),
                ),
            ),
        ),
        RTab(
            "삽입", listOf(
                Group(
                    "개체", listOf(
                        c("그림", "image", "그림 넣기(PNG·JPG) — 끌어서 옮기고 오른쪽 아래 손잡이로 크기 조절, Delete로 지우기", { shell.insertImage() }),
                        Cmd(
                            "도형", "shape", "도형 넣기 — 두 번 누르면 글자 입력",
                            onSelect = { src -> slideShapeMenu(src) },
                        ),
                        Cmd(
                            "표", "table", "표 넣기 — 두 번 누르면 표 편집",
                            onSelect = { src ->
                                popup(src) {
                                    // Each pair is rows to columns, so 2 to 2 shows "표 2×2" and
                                    // calls insertTable(2, 2); the label and the call read the same
                                    // pair, so they cannot disagree.
                                    listOf(1 to 2, 2 to 2, 3 to 3).forEach { (r, c) ->
                                        addItem("표 $r×$c", hint = "표 삽입(${r}행×${c}열)") { px { insertTable(r, c) }() }
                                    }
                                }
                            },
                        ),
                        spec("차트", "chart", "0300"),
                    ),
                ),
                Group(
                    "고른 개체", small = listOf(
                        Cmd("채우기 색", "highlight", onSelect = { src ->
                            pickShapeFill(src)
                        }),
                        Cmd("선 색", "border", onSelect = { src ->
                            pickShapeLine(src)
                        }),
                        Cmd("글자 색", "color", onSelect = { src ->
                            textColorPicker(src)
                        }),
                        c("맨 앞으로", "goto", act = px { bringFront() }),
                        c("맨 뒤로", "next", act = px { sendBack() }),
                        c("개체 지우기", "deleterow", "고른 그림·도형·표 지우기 (Delete)", px { deleteImage() }),
                    ),
                ),
                Group(
                    "텍스트", small = listOf(
                        spec("텍스트 상자", "textbox", "0324"),
                        spec("기호", "symbol", "0433"),
                        spec("머리글/바닥글", "header", "0609"),
                    ),
                ),
                Group(
                    "미디어", small = listOf(
                        spec("동영상", "image", "0336"),
                        spec("소리", "image", "0337"),
                    ),
                ),
            ),
        ),
        RTab(
            "디자인", listOf(
                Group(
                    "테마",
                    Deck.Theme.entries.map { t -> Cmd(t.label, "highlight", "테마: " + t.label, active = { sl()?.deck?.theme == t }, act = px { setTheme(t) }) },
                ),
                Group(
                    "배경", small = listOf(
                        Cmd("배경 색", "highlight", onSelect = { src ->
                            pickSlideBackground(src)
                        }),
                    ),
                ),
            ),
        ),
        RTab(
            "슬라이드 쇼", listOf(
                Group(
                    "발표", listOf(
                        c("처음부터", "fullscreen", "처음부터 (F5)", px { slideShow(0) }),
                        c("현재 쪽부터", "fullscreen", "현재 쪽부터 (Shift+F5)", px { slideShow(index) }),
                    ),
                ),
                Group(
                    "설정", small = listOf(
                        spec("화면 전환", "redo", "0769"),
                        spec("발표 설정", "settings", "0768"),
                    ),
                ),
            ),
        ),
        RTab(
            "보기", listOf(
                Group(
                    "확대/축소", listOf(
                        c("맞춤", "fitpage", act = px { fitWidth() }),
                    ),
                    listOf(
                        c("확대", "zoomin") { shell.zoomIn() },
                        c("축소", "zoomout") { shell.zoomOut() },
                        c("100%", "zoom100") { shell.zoomReset() },
                    ),
                ),
                Group(
                    "창", small = listOf(
                        Cmd("전체 화면", "fullscreen", active = { shell.fullScreen }, act = { shell.fullScreen = !shell.fullScreen }),
                        c("처음 화면", "home") { shell.home() },
                        c("다음 문서", "next") { shell.nextTab() },
                    ),
                ),
            ),
        ),
        RTab(
            "파일", listOf(
                Group(
                    "파일", listOf(
                        c("저장", "save", "저장 (Ctrl+S)") { shell.saveActive(false) },
                        c("다른 이름으로", "saveas", "모아 발표·파워포인트로 저장") { shell.saveActive(true) },
                    ),
                    listOf(
                        c("파워포인트로 열기", "open", "지금 내용을 파워포인트에서 열기(사본)") { shell.openInOffice() },
                        c("새 발표", "new") { shell.newSlides() },
                        c("불러오기", "open") { shell.chooseAndOpen() },
                        c("닫기", "close") { shell.closeActive() },
                    ),
                ),
            ),
        ),
    )

/*
 * Builds the ribbon's viewer tab and its popup menus, each command or item wired to an action on
 * the shell `s` or on the current editor from `ed()`. The popup builders pass `spec.popup` a block
 * that adds headers, separators and items, and each item's lambda runs only when it is chosen.
 * `add` walks a feature tree, using `acts` to decide whether a node becomes a clickable item or
 * only a header.
 */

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
                addItem(nm) { spec.ed()?.viewColor = c } }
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

/*
 * Builds the ribbon's dropdown menus and one-step editor commands for indentation, paragraph
 * styles, header and footer, tables, text color and highlight, alignment, tracked changes and
 * memos. Each menu builder takes the owning RibbonSpec and the clicked component, and opens a
 * popup or ColorPopup anchored at that component. An item's action calls ed() only when it is
 * clicked, so if no editor is available at that moment the item does nothing. Table border and
 * background changes go through tx, which turns an EditorView call returning Boolean into a plain
 * action. Each one-line helper forwards to a single EditorView method.
 */
// This excerpt shows part 10 of the RibbonSpec class: the popup menus and commands for indent,
// style, header and footer, page numbers, table cells, text formatting, and the table tab.
// It uses these members, declared in the other parts:
//   private fun ed(): EditorView?
//   private fun popup(src: JComponent, build: MPopup.() -> Unit)
//   private fun runFeature(f: Feature, src: JComponent, menuIfKids: Boolean)  (menuIfKids has a default)
//   private fun treeMenu(src: JComponent, f: Feature)
//   fun tx(f: EditorView.() -> Boolean): () -> Unit
//   private fun styleGallery(src: JComponent)
//   private fun addTreeMenuItems(owner: RibbonSpec, popup: MPopup, src: JComponent, x: Feature, level: Int)
    // 들여쓰기 드롭다운 — 한 수준(20)씩 늘리거나 줄인다.
    private fun indentMenu(owner: RibbonSpec, src: JComponent) {
        // Each step moves the indent by 20, positive to increase and negative to decrease; ed() is
        // looked up when the item is clicked, not when the menu opens.
        owner.popup(src) {
            addItem("한 수준 증가") { owner.ed()?.indent(20f) }
            addItem("한 수준 감소") { owner.ed()?.indent(-20f) }
        }
    }

    // 스타일 버튼(▾) — 내장 스타일, 내 스타일, 이 문서의 스타일을 펼치고 현재 문단의 스타일에 체크가 선다.
    // 끝에 새 스타일 만들기와 내 스타일 지우기가 붙는다.
    private fun styleMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            // cur is read once, when the menu opens; with no editor or no current style it is
            // empty, and the built-in list then checks the default style.
            val cur = owner.ed()?.styleNow() ?: ""
            // 내장 스타일 — 현재 스타일이 없으면 "바탕글"에 체크.
            addHeader("스타일")
            // Built-in entries keep the order of EditorView.STYLES; only the name in each pair is
            // used.
            for ((n, _) in EditorView.STYLES) addItem(n, null, n == cur || (cur.isEmpty() && n == "바탕글"), null) { owner.ed()?.applyStyle(n) }
            // "내 스타일" — 개요 수준이 있으면 함께 보여 준다.
            val mine = UserStyles.all()
            if (mine.isNotEmpty()) {
                addSep(); addHeader("내 스타일")
                // An outline level above zero adds a side label, so outline 2 shows "개요 2"; a
                // level of zero or less shows no label.
                for (d in mine) addItem(d.name, null, d.name == cur, if (d.pf.outline > 0) "개요 ${d.pf.outline}" else null) { owner.ed()?.applyStyle(d.name) }
            }
            // 이 문서에서 쓰는 스타일 — 앞의 20개까지.
            val inDoc = owner.ed()?.docStyles() ?: emptyList()
            if (inDoc.isNotEmpty()) {
                addSep(); addHeader("이 문서의 스타일")
                // At most the first 20 document styles are listed, and a name already shown above
                // can appear here again.
                for (n in inDoc.take(20)) addItem(n, null, n == cur, null) { owner.ed()?.applyStyle(n) }
            }
            addSep()
            addItem("새 스타일(지금 문단 모양으로)…") { owner.ed()?.let { Dialogs.newStyle(it) } }
            // The delete entry appears only when user styles existed at the moment the menu
            // opened.
            if (mine.isNotEmpty()) addItem("내 스타일 지우기…") { owner.ed()?.let { Dialogs.deleteStyle(it) } }
        }
    }

    private fun maskedText(t: String): String = "*".repeat(t.length)
    private fun asCharSequence(p: String): CharSequence = p

    private fun openTreeMenu(owner: RibbonSpec, f: Feature, src: JComponent) {
        owner.treeMenu(src, f)
    }

    private fun runAct(a: Act, src: JComponent) = a.run(src)

    /**
     * Passes menuIfKids as false, whereas runPaletteItem relies on runFeature's default.
     */
    private fun runFeatureOn(owner: RibbonSpec, f: Feature, src: JComponent) = owner.runFeature(f, src, false)

    /**
     * Tree items start at level 0.
     */
    private fun buildTreeMenu(f: Feature, owner: RibbonSpec, src: JComponent, m: MPopup) = add(m, src, f, 0)

    private fun headerFooterMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            // true selects the header and false the footer; the clear menu and
            // editHeader/editFooter use the same convention.
            addItem("머리말 고치기…") { owner.ed()?.editHeaderFooter(true) }
            addItem("꼬리말 고치기…") { owner.ed()?.editHeaderFooter(false) }
            addSep(); addItem("쪽 번호 매기기…") { owner.ed()?.let { Dialogs.pageNumbers(it) } }
        }
    }

    private fun clearHeaderFooterMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            addItem("머리말 지우기") { owner.ed()?.clearHeaderFooter(true) }
            addItem("꼬리말 지우기") { owner.ed()?.clearHeaderFooter(false) }
        }
    }

    // 셀 합치기
    private fun mergeCells(view: EditorView): Boolean = view.tableMerge()

    private fun splitCell(view: EditorView): Boolean = view.tableSplit()

    private fun sameHeight(view: EditorView): Boolean = view.tableSameHeight()

    private fun sameWidth(view: EditorView): Boolean = view.tableSameWidth()

    private fun splitTable(view: EditorView): Boolean = view.tableSplitTable()

    private fun joinTable(view: EditorView): Boolean = view.tableJoinTable()

    // 테두리 목록은 Edge 선언 순서를 따르고, NONE 앞에 구분선이 들어간다.
    private fun tableBorderMenu(owner: RibbonSpec, src: JComponent) {
        owner.popup(src) {
            addHeader("테두리")
            // A separator goes right before NONE; tx builds the action, and the trailing () runs
            // it as soon as the item is clicked.
            for (e in TableOps.Edge.entries) { if (e == TableOps.Edge.NONE) addSep(); addItem(e.label) { owner.tx { tableBorders(e) }() } }
        }
    }

    private fun tableBackgroundMenu(owner: RibbonSpec, src: JComponent) {
        // The picked color c goes unchanged to tableBackground, wrapped by tx like the border
        // items.
        ColorPopup.show(src, "칸 배경", owner.cellBgs, "배경 없음") { c ->
            owner.tx { tableBackground(c) }()
        }
    }

    private fun translateItem(it: String): CharSequence {
        // Returns the result of tr unchanged, typed as CharSequence.
        val w = tr(it)
        return w
    }

    private fun runPaletteItem(owner: RibbonSpec, f: Feature, src: JComponent) {
        owner.runFeature(f, src)
    }

    private fun applyBold(view: EditorView) = view.toggleBold()

    private fun applyItalic(view: EditorView) = view.toggleItalic()

    private fun applyUnderline(view: EditorView) = view.toggleUnderline()

    private fun applyStrike(view: EditorView) = view.toggleStrike()

    // 글자색 — 팔레트(ColorPopup), 색이 없으면(null) 검정으로 되돌린다.
    private fun textColorMenu(owner: RibbonSpec, src: JComponent) {
        // A null pick falls back to Color.BLACK, so setColor never receives null from this menu.
        ColorPopup.show(src, "글자 색", ColorPopup.swatches, "기본(검정)") { c -> owner.ed()?.setColor(c ?: Color.BLACK) }
    }

    // 형광펜 — 팔레트에서 고른 색을 그대로 넘긴다.
    private fun highlightMenu(owner: RibbonSpec, src: JComponent) {
        // Unlike text color, a null pick is passed straight to setHighlight with no fallback.
        ColorPopup.show(src, "형광펜", ColorPopup.highlights, "형광펜 없음") { c -> owner.ed()?.setHighlight(c) }
    }

    private fun alignLeft(view: EditorView) = view.setAlign(Align.LEFT)

    private fun alignCenter(view: EditorView) = view.setAlign(Align.CENTER)

    private fun alignRight(view: EditorView) = view.setAlign(Align.RIGHT)

    private fun alignJustify(view: EditorView) = view.setAlign(Align.JUSTIFY)

    private fun editHeader(view: EditorView) = view.editHeaderFooter(true)

    private fun editFooter(view: EditorView) = view.editHeaderFooter(false)

    private fun insertTextBox(view: EditorView) = view.insertTextBox()

    private fun editMaster(view: EditorView) = view.editMaster()

    /**
     * true accepts the changes and false rejects them.
     */
    private fun acceptChange(view: EditorView) = view.resolveChanges(true)

    private fun rejectChange(view: EditorView) = view.resolveChanges(false)

    private fun nextChange(view: EditorView) = view.nextChange()

    // 메모 지우기
    private fun clearMemo(view: EditorView) = view.setMemo(null)

    /**
     * An offset of -1 moves to the previous memo and 1 moves to the next.
     */
    private fun previousMemo(view: EditorView) = view.gotoMemo(-1)

    private fun nextMemo(view: EditorView) = view.gotoMemo(1)

    private fun removeAllMemos(view: EditorView) = view.removeAllMemos()

    private fun openStyleGallery(owner: RibbonSpec, src: JComponent) = owner.styleGallery(src)

    private fun toggleTableHeader(view: EditorView): Boolean = view.tableToggleHeader()

    private fun tableBordersOf(m: TableOps.Edge, view: EditorView): Boolean = view.tableBorders(m)



/*
 * Binds each sheet-ribbon command to a handler stored as a private function value, all reading
 * shared state only through the shell `s` and `sh()`. Handlers of two shapes exist: those taking a
 * `SheetView` act on the view they are handed, while those taking a `JComponent` open a menu
 * anchored at that component. Menu items look up the sheet with `sh()` only when clicked, so they
 * act on whatever it returns at that moment. When it returns null the `?.` calls skip the action
 * and the pick is silently dropped.
 */
// Handlers for the sheet ribbon: clipboard, font, borders, alignment, conditional formats,
// table formats, number formats and row/column insert and delete.

    /**
     * Ignores the component it is given and only passes the notice through `tr` to `s.say`.
     */
    private val unsupported = fun (_: JComponent) { s.say(tr("현재 버전에서는 이 기능을 지원하지 않습니다.")) }

    // ── 클립보드 ──
    private val pasteSheet = fun (sx: SheetView) {
        // Direct handlers like this one assume a view was already resolved by the caller, so they
        // carry no null check.
        sx.paste()
    }
    private val copySheet = fun (sx: SheetView) {
        sx.copy()
    }
    private val cutSheet = fun (sx: SheetView) {
        sx.cut()
    }

    private val clearSheet = fun (sx: SheetView) {
        sx.clear()
    }

    private val undoSheet = fun (sx: SheetView) {
        sx.undo()
    }

    private val redoSheet = fun (sx: SheetView) {
        sx.redo()
    }

    // ── 글꼴 ──
    private val boldSheet = fun (sx: SheetView) {
        sx.toggleBold()
    }

    private val italicSheet = fun (sx: SheetView) {
        sx.toggleItalic()
    }

    private val underlineSheet = fun (sx: SheetView) {
        sx.toggleUnderline()
    }

    private val fillColorSheet = fun (src: JComponent) {
        // The fill palette joins `highlights` before `swatches`, and adds a no-fill choice. The
        // picked colour `c2` goes straight to `fill`.
        ColorPopup.show(src, "채우기 색", ColorPopup.highlights + ColorPopup.swatches, "채우기 없음") { c2 -> sh()?.fill(c2) }
    }

    private val fontColorSheet = fun (src: JComponent) {
        // Offers only `swatches`, with an automatic choice instead of a no-fill one.
        ColorPopup.show(src, "글꼴 색", ColorPopup.swatches, "자동(검정)") { c2 -> sh()?.fontColor(c2) }
    }

    private val fontNameSheet = fun (src: JComponent) {
        popup(src) { addHeader("글꼴")
            // Passing null to `fontName` selects the default font rather than a named family.
            addItem("기본 글꼴") { sh()?.fontName(null) }
            listOf("맑은 고딕","나눔고딕","굴림","돋움","바탕","궁서","Arial","Calibri","Times New Roman","Consolas")
                .filter { it in GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames || it=="맑은 고딕" }
                .forEach { n -> addItem(n) { sh()?.fontName(n) } } }
    }

    private val fontSizeSheet = fun (src: JComponent) {
        popup(src) { addHeader("글자 크기")
            // Every size is a whole number, so `toInt()` in the label drops nothing: 10f shows as
            // "10 pt" and sends 10f.
            for (p2 in listOf(8f,9f,10f,11f,12f,14f,16f,18f,20f,24f,28f,36f))
                addItem("${p2.toInt()} pt") { sh()?.fontSize(p2) } }
    }

    private val bordersSheet = fun (src: JComponent) {
        popup(src) { addHeader("테두리")
            // Each item sends a fixed key string to `borders`. The separator sets "none" apart
            // from the four keys that add lines.
            addItem("모든 테두리") { sh()?.borders("all") }
            addItem("바깥쪽 테두리") { sh()?.borders("out") }
            addItem("위쪽 테두리") { sh()?.borders("top") }
            addItem("아래쪽 테두리") { sh()?.borders("bottom") }
            addSep()
            addItem("테두리 없음") { sh()?.borders("none") } }
    }
    // ── 정렬 ──
    private val alignLeftSheet = fun (sx: SheetView) {
        sx.align(HAlign.LEFT)
    }

    private val alignCenterSheet = fun (sx: SheetView) {
        sx.align(HAlign.CENTER)
    }

    private val alignRightSheet = fun (sx: SheetView) {
        sx.align(HAlign.RIGHT)
    }

    private val mergeSheet = fun (sx: SheetView) {
        sx.mergeOrSplit()
    }

    private val wrapSheet = fun (sx: SheetView) {
        sx.toggleWrap()
    }

    private val condFormatSheet = fun (src: JComponent) {
        popup(src) { addHeader("셀 강조 규칙")
            // Each item opens the same dialog, keyed by a rule string from "gt" through "top10".
            addItem("보다 큼…") { (sh())?.condFormatDialog("gt") }
            addItem("보다 작음…") { (sh())?.condFormatDialog("lt") }
            addItem("사이…") { (sh())?.condFormatDialog("between") }
            addItem("같음…") { (sh())?.condFormatDialog("eq") }
            addItem("글자 포함…") { (sh())?.condFormatDialog("text") }
            addItem("중복 값…") { (sh())?.condFormatDialog("dup") }
            addItem("상위 N개…") { (sh())?.condFormatDialog("top10") }
            addSep()
            // The flag picks the scope: false clears rules on the selected range only, and true
            // clears them on the whole sheet.
            addItem("고른 범위 규칙 지우기") { (sh())?.clearCondFormats(false) }
            addItem("시트 전체 규칙 지우기") { (sh())?.clearCondFormats(true) } }
    }

    private val tableFormatSheet = fun (src: JComponent) {
        popup(src) { addHeader("표 서식")
            // Each item passes its pair of int values to `tableFormat` unchanged, in the order
            // written.
            addItem("파랑") { (sh())?.tableFormat(0x4472C4, 0xD9E1F2) }
            addItem("초록") { (sh())?.tableFormat(0x548235, 0xE2EFDA) }
            addItem("주황") { (sh())?.tableFormat(0xC65911, 0xFCE4D6) }
            addItem("회색") { (sh())?.tableFormat(0x595959, 0xEDEDED) }
            addItem("누리 빨강") { (sh())?.tableFormat(0xD7262E, 0xFBE3E4) } }
    }
    // ── 표시 형식 ──
    private val numFormatSheet = fun (sx: SheetView) {
        sx.formatCells()
    }

    private val numThousandsSheet = fun (sx: SheetView) {
        // Pattern strings are handed to `numFormat` as written. "General" is sent by name, as a
        // keyword rather than a digit pattern.
        sx.numFormat("#,##0")
    }

    private val numPercentSheet = fun (sx: SheetView) {
        sx.numFormat("0%")
    }

    private val numGeneralSheet = fun (sx: SheetView) {
        sx.numFormat("General")
    }

    private val insertSheet = fun (src: JComponent) {
        popup(src) { addItem("위에 행 삽입") { (sh())?.insertRowsAbove() }
            addItem("아래에 행 삽입") { (sh())?.insertRowsBelow() }
            addSep()
            addItem("왼쪽에 열 삽입") { (sh())?.insertColsLeft() }
            addItem("오른쪽에 열 삽입") { (sh())?.insertColsRight() }
        }
    }

    private val deleteSheet = fun (src: JComponent) {
        popup(src) { addItem("고른 행 삭제") { (sh())?.deleteSelRows() }
            addItem("고른 열 삭제") { (sh())?.deleteSelCols() } }
    }

    private val rowColSheet = fun (src: JComponent) {
        popup(src) { addItem("행 높이…") { (sh())?.rowHeightDialog() }
            addItem("열 너비…") { (sh())?.colWidthDialog() }
            // The hint is added as a header after the separator, below the two dialog items.
            addSep(); addHeader("행 번호 아래 경계·열 머리 경계를 끌어도 됩니다") }
    }

    /**
     * Unlike the handlers above, this one takes an `EditorView` and returns whatever
     * `deleteSelectedObject()` returns.
     */
    private val deleteShapeSelection = { ex: EditorView -> ex.deleteSelectedObject() }


/*
 * Binds ribbon commands to sheet and slide view operations as private lambda properties. There are
 * two shapes of binding. Receiver lambdas of type SheetView.() -> Unit or SlideView.() -> Unit
 * expect the caller to supply the view. Menu builders take the anchoring JComponent, open a popup
 * through popup(src) and find the current sheet with sh(). Most menu items call sh() when clicked
 * rather than when built, and the safe call makes them do nothing when no sheet view is current.
 * Several bindings on different tabs run the same view method.
 */
// Ribbon actions and popup menu builders that act on the sheet and slide views.
// Members used here, declared in other parts of the class:
//   private fun sh(): SheetView?
//   private fun popup(src: JComponent, build: MPopup.() -> Unit)

    /**
     * Receiver lambdas like this one do not look up a view themselves, so whoever invokes them
     * must already hold a SheetView to call them on.
     */
    private val homeAutoSum: SheetView.() -> Unit = { autoSum() }

    /**
     * Each item runs sh() at click time, so it acts on whichever sheet view is current when
     * clicked; dataFillMenu builds the same two items.
     */
    private val homeFillMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addItem("아래로", shortcut = "Ctrl+D") { sh()?.fillDown() }
            addItem("오른쪽으로", shortcut = "Ctrl+R") { sh()?.fillRight() }
        }
    }

    private val homeSort: SheetView.() -> Unit = { sortDialog() }

    private val homeSelectAll: SheetView.() -> Unit = { selectAll() }

    private val homeAddSheet: SheetView.() -> Unit = { addSheet() }

    private val homeRenameSheet: SheetView.() -> Unit = { renameSheet() }

    private val insertChartMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addHeader("차트 종류")
            // One item is added per SheetChart.Type entry, in declaration order, labelled with its
            // label and passing that entry to insertChart.
            SheetChart.Type.entries.forEach { t ->
                addItem(t.label) { sh()?.insertChart(t) }
            }
        }
    }

    private val insertFilter: SheetView.() -> Unit = { toggleFilter() }

    private val insertPageSetup: SheetView.() -> Unit = { pageSetupDialog() }

    private val insertSymbolMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // Each character of the string below becomes its own item, whose label and appended
            // text are that single character, in string order.
            addHeader("기호")
            "\u203b\u25cf\u25cb\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u2606\u2605\u2192\u2190\u2191\u2193\u00b7\u2026\u300c\u300d\u300e\u300f\u3010\u3011\u00b0\u2103\u00b1\u00d7\u00f7\u2260\u2264\u2265\u221e\u221a\u20a9\$\u20ac\u00a5%\u2030\u2460\u2461\u2462\u2463\u2464".forEach { ch ->
                addItem(ch.toString()) { sh()?.appendText(ch.toString()) }
            }
        }
    }

    private val insertNote: SheetView.() -> Unit = { editNote() }

    private val insertLink: SheetView.() -> Unit = { editLink() }

    private val formulasAutoSum: SheetView.() -> Unit = { autoSum() }

    private val formulasFunctionMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addHeader("모아 표 함수")
            // Items show a skeleton such as =SUM( ) while insertFunction receives only the bare
            // name, here SUM.
            listOf(
                "SUM", "AVERAGE", "MIN", "MAX", "COUNT", "COUNTA", "COUNTIF", "COUNTIFS",
                "SUMIF", "SUMIFS", "AVERAGEIF", "VLOOKUP", "HLOOKUP", "XLOOKUP", "INDEX", "MATCH",
                "IF", "IFS", "IFERROR", "AND", "OR", "ROUND", "ROUNDUP", "ROUNDDOWN",
                "SUMPRODUCT", "RANK", "TEXT", "LEFT", "RIGHT", "MID", "LEN", "TRIM",
                "SUBSTITUTE", "CONCAT", "TODAY", "DATE", "YEAR", "MONTH", "DAY", "EOMONTH",
                "NETWORKDAYS", "UNIQUE", "FILTER",
            ).forEach { f ->
                addItem("=$f( )") {
                    val view = sh()
                    // Unlike the other menus, a missing sheet view is reported through s.say
                    // instead of being skipped silently.
                    if (view != null) view.insertFunction(f) else s.say("표 문서에서 칸을 고르세요")
                }
            }
        }
    }

    private val formulasNames: SheetView.() -> Unit = { namesDialog() }

    private val dataSort: SheetView.() -> Unit = { sortDialog() }

    private val dataFilter: SheetView.() -> Unit = { toggleFilter() }

    /**
     * The first flag is false here and true in dataSortDescending; the second flag is true in
     * both.
     */
    private val dataSortAscending: SheetView.() -> Unit = { sort(false, true) }

    private val dataSortDescending: SheetView.() -> Unit = { sort(true, true) }

    private val dataInsertRows: SheetView.() -> Unit = { insertRowsAbove() }

    private val dataDeleteRows: SheetView.() -> Unit = { deleteSelRows() }

    private val dataInsertCols: SheetView.() -> Unit = { insertColsLeft() }

    private val dataDeleteCols: SheetView.() -> Unit = { deleteSelCols() }

    private val dataPivot: SheetView.() -> Unit = { pivot() }

    private val dataSubtotal: SheetView.() -> Unit = { subtotal() }

    private val dataRemoveDuplicates: SheetView.() -> Unit = { removeDuplicates() }

    private val dataTextToColumns: SheetView.() -> Unit = { textToColumns() }

    private val dataFillMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addItem("아래로", shortcut = "Ctrl+D") { sh()?.fillDown() }
            addItem("오른쪽으로", shortcut = "Ctrl+R") { sh()?.fillRight() }
        }
    }

    private val dataValidation: SheetView.() -> Unit = { validationDialog() }

    private val dataGroupRows: SheetView.() -> Unit = { groupRows() }

    private val dataUngroupRows: SheetView.() -> Unit = { ungroupRows() }

    private val dataGroupsMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // Only this item passes true; both later items pass false, so they make the same call.
            addItem("접기") { sh()?.toggleGroups(true) }
            addItem("펼치기") { sh()?.toggleGroups(false) }
            addItem("모두 펼치기") { sh()?.let { v -> v.toggleGroups(false) } }
        }
    }

    private val dataNote: SheetView.() -> Unit = { editNote() }

    private val layoutPageSetup: SheetView.() -> Unit = { pageSetupDialog() }

    private val layoutPrintAreaMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // The flag is false to set the area from the selection and true to clear it.
            addItem("고른 범위를 인쇄 영역으로") { sh()?.setPrintArea(false) }
            addItem("인쇄 영역 지우기") { sh()?.setPrintArea(true) }
        }
    }

    private val layoutOrientationMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            // The flag is true only for the landscape item.
            addItem("세로") { sh()?.setLandscape(false) }
            addItem("가로") { sh()?.setLandscape(true) }
        }
    }

    private val layoutPrint: SheetView.() -> Unit = { print() }

    private val layoutPrintPreview: SheetView.() -> Unit = { printPreview() }

    private val layoutFitWidth: SheetView.() -> Unit = { fitWidthCols() }

    private val viewFreezeMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addItem("틀 고정(고른 칸 위·왼쪽)") { sh()?.toggleFreeze() }
            addItem("첫 행 고정") { sh()?.freezeTopRow() }
            addItem("첫 열 고정") { sh()?.freezeFirstCol() }
        }
    }

    // Lists the workbook's sheets; the current one is checked.
    private val viewSheetsMenu: (JComponent) -> Unit = { src ->
        popup(src) {
            addHeader("시트")
            // The view is read once while the menu is built, so the checkmark and each item's
            // showSheet target refer to that view; with no sheet view only the header appears.
            val v = sh()
            // An item is checked when its position equals sheetIndex(); with three sheets and
            // index 1, only the second item is checked.
            v?.sheetNames?.forEachIndexed { i, n ->
                addItem(n, checked = i == v.sheetIndex()) { v.showSheet(i) }
            }
        }
    }

    private val filePrint: SheetView.() -> Unit = { print() }

    private val filePrintPreview: SheetView.() -> Unit = { printPreview() }

    /**
     * Slide bindings work like the sheet receiver lambdas, but the caller must supply a SlideView
     * instead.
     */
    private val slidesPaste: SlideView.() -> Unit = { pasteObj() }

    private val slidesCut: SlideView.() -> Unit = { cutObj() }

    private val slidesCopy: SlideView.() -> Unit = { copyObj() }

    private val slidesDuplicate: SlideView.() -> Unit = { duplicateObj() }

/*
 * Builds the slide ribbon's popup menus and passes each ribbon command on to a SlideView.
 * Single-step commands take the view as a parameter and call one method on it. Menu builders take
 * the source component and fill a popup with headers, separators and items. They call sl() again
 * inside each click handler, and the safe call makes the click do nothing when it yields null.
 * Check marks and labels are worked out once, when the popup is built.
 */
// Slide-related ribbon menus and the actions that they run on the current slide view.

    // ── 슬라이드 ──
    private fun addSlide(v: SlideView) = v.addSlide()

    private fun layoutMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("레이아웃")
            // One item per Slide.Layout entry, in declaration order. The current slide's layout
            // gets the check mark, and none is checked when sl() or its current slide is null.
            for (l in Slide.Layout.entries) {
                m.addItem(l.label, action = { sl()?.setLayout(l) },
                    checked = sl()?.current?.layout == l)
            }
            m.addSep()
            m.addItem("제목·내용 칸 원래 자리로") { sl()?.resetPlaceholders() }
        }

    private fun duplicateSlide(v: SlideView) = v.duplicate()
    private fun deleteSlide(v: SlideView) = v.deleteSlide()
    private fun moveUp(v: SlideView) = v.move(-1)
    private fun moveDown(v: SlideView) = v.move(1)
    private fun toggleHidden(v: SlideView) = v.toggleHidden()

    private fun bringToFront(v: SlideView) = v.bringFront()
    private fun bringForward(v: SlideView) = v.bringForward()
    private fun sendBackward(v: SlideView) = v.sendBackward()
    private fun sendToBack(v: SlideView) = v.sendBack()

    private fun alignMenu(src: JComponent) =
        popup(src) { val m = this
            val multi = sl()?.multi == true
            // multi only picks the header text; the same six alignObj keys are offered either way.
            m.addHeader(if (multi) "고른 개체끼리" else "슬라이드 기준")
            val dirs = listOf(
                "left" to "왼쪽", "center" to "가운데", "right" to "오른쪽",
                "top" to "위쪽", "middle" to "중간", "bottom" to "아래쪽"
            )
            for ((k, name) in dirs) {
                m.addItem(name) { sl()?.alignObj(k) }
            }
            // The spacing commands appear only when three or more objects are selected. A null
            // result from sl() counts as zero, so they stay hidden.
            if ((sl()?.selection?.size ?: 0) >= 3) {
                m.addSep()
                m.addHeader("간격 같게")
                m.addItem("가로 간격") { sl()?.distribute(true) }
                m.addItem("세로 간격") { sl()?.distribute(false) }
            }
        }

    private fun deleteImage(v: SlideView) = v.deleteImage()
    private fun selectAll(v: SlideView) = v.selectAll()
    private fun groupObjects(v: SlideView) = v.groupObjs()
    private fun ungroupObjects(v: SlideView) = v.ungroupObjs()
    private fun undo(v: SlideView) = v.undo()
    private fun redo(v: SlideView) = v.redo()
    /**
     * Normal view turns off both master mode and the sorter. The sorter path turns master mode off
     * before it enables the sorter.
     */
    private fun setNormalMode(v: SlideView) { v.setMasterMode(false); v.setSorter(false) }
    private fun setSorterMode(v: SlideView) { v.setMasterMode(false); v.setSorter(true) }
    /**
     * Flips only master mode and leaves the sorter setting as it is.
     */
    private fun toggleMasterMode(v: SlideView) { v.setMasterMode(!v.masterMode) }

    private fun fitWidth(v: SlideView) = v.fitWidth()

    private fun newSlideMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("새 슬라이드")
            for (l in Slide.Layout.entries) m.addItem(l.label) { sl()?.addSlide(l) }
        }

    private fun slideTableMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("표 크기(줄 × 칸)")
            // Each pair is rows to columns, as the header says, so 4 to 3 shows "4 × 3" and calls
            // insertTable(4, 3).
            listOf(2 to 2, 3 to 3, 4 to 3, 4 to 4, 5 to 4, 6 to 5).forEach { (r, c) ->
                m.addItem("$r × $c") { sl()?.insertTable(r, c) }
            }
            m.addSep()
            m.addItem("크기 직접 정하기…") { sl()?.insertTableDialog() }
        }

    private fun chartMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("차트")
            m.addItem("막대") { sl()?.insertChart("bar") }
            m.addItem("꺾은선") { sl()?.insertChart("line") }
            m.addItem("원") { sl()?.insertChart("pie") }
        }

    // TEXT 종류는 빼고 나머지 도형만
    private fun slideShapeMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("도형")
            for (k in SShape.Kind.entries.filter { it != SShape.Kind.TEXT }) {
                m.addItem(k.label) { sl()?.insertShape(k) }
            }
        }

    private fun shapeLink(v: SlideView) = v.shapeLink()

    private fun diagramMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("다이어그램")
            listOf("process" to "프로세스(→)", "list" to "세로 목록", "cycle" to "주기(원형)",
                "org" to "계층(조직도)").forEach { (k, n) ->
                m.addItem(n) { sl()?.insertDiagram(k) }
            }
        }

    private fun playSelected(v: SlideView) = v.playSelected()
    private fun insertTextBox(v: SlideView) = v.insertTextBox()

    private fun dateMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("날짜/시간")
            for (f in listOf("yyyy-MM-dd", "yyyy년 M월 d일", "yyyy. M. d.", "HH:mm", "yyyy-MM-dd HH:mm")) {
                // Each label shows the current time in pattern f as of when the menu opens, so
                // 9:05 in the morning appears as "09:05" for HH:mm. The click passes the pattern,
                // not this sample text.
                val sample = LocalDateTime.now().format(DateTimeFormatter.ofPattern(f))
                m.addItem(sample) { sl()?.insertDate(f) }
            }
        }

    private fun toggleNumbers(v: SlideView) = v.toggleNumbers()

    /**
     * Grows by 2 pt; shrinking uses the same fontBigger call with a negative delta.
     */
    private fun growFont(v: SlideView) = v.fontBigger(2f)
    private fun shrinkFont(v: SlideView) = v.fontBigger(-2f)

    private fun fontSizeMenu(src: JComponent) =
        popup(src) { val m = this
            m.addHeader("글자 크기(pt)")
            // Inside this loop s is the point size, which shadows the class property s.
            for (s in listOf(10, 12, 14, 16, 18, 20, 24, 28, 32, 40, 48, 60)) {
                m.addItem("$s", action = { sl()?.setFontSize(s.toFloat()) },
                    checked = sl()?.selectedShape?.fontSize == s.toFloat())
            }
        }

    private fun toggleBold(v: SlideView) = v.toggleBold()

    private fun textColorPicker(src: JComponent) =
        ColorPopup.show(src, "글자 색", ColorPopup.swatches, "테마 글자색") { col: Color? -> sl()?.setShapeTextColor(col) }


/*
 * Builds the popup menus and small action helpers behind the slide and file ribbon tabs, mostly as
 * private extension functions in the companion object. Extensions on SlideView change one property
 * or call one method on the view they receive. Extensions on RibbonSpec look up the current slide
 * view through sl() or ed() each time they run, so a handler does nothing once no view is active.
 * Menu builders fill an MPopup, and the matching button function hands that builder to popup(src).
 * pickFile is the only public member.
 */
// This file is an excerpt of the class RibbonSpec. It holds the popup builders and
// action handlers for the slide and file ribbon tabs, plus the nested Act holder and
// the file picker. Members declared elsewhere in the class and used here:
//   private fun ed(): EditorView?
//   private fun popup(src: JComponent, build: MPopup.() -> Unit)
//   private fun sl(): SlideView?

  companion object {
    private fun SlideView.alignLeft() { setAlign(0) }

    private fun SlideView.alignCenter() { setAlign(1) }

    private fun SlideView.alignRight() { setAlign(2) }

    /**
     * sl() is re-read on every call, so a missing slide view turns this into a no-op rather than
     * an error.
     */
    private fun RibbonSpec.applyShapeFill(col: Color?) { sl()?.setShapeFill(col) }
    /**
     * The chooser's Color? result goes straight to applyShapeFill, so any value the popup
     * delivers, including null, ends up as shapeFill.
     */
    private fun RibbonSpec.pickShapeFill(src: JComponent) { ColorPopup.show(src, "도형 채우기", ColorPopup.swatches + ColorPopup.highlights, "채우기 없음") { applyShapeFill(it) } }
    private fun RibbonSpec.applyShapeLine(col: Color?) { sl()?.setShapeLine(col) }
    private fun RibbonSpec.pickShapeLine(src: JComponent) { ColorPopup.show(src, "도형 선", ColorPopup.swatches, "선 없음") { applyShapeLine(it) } }
    private fun SlideView.addTableRow() { tableRow(true) }

    private fun SlideView.addTableCol() { tableCol(true) }

    private fun SlideView.removeTableRow() { tableRow(false) }

    private fun SlideView.removeTableCol() { tableCol(false) }

    private fun SlideView.openTableDialog() { editTableDialog() }

    private fun SlideView.openChartEditor() { editChart() }

    private fun SlideView.applyTheme(t: Deck.Theme) { setTheme(t) }

    private fun RibbonSpec.themeMenu(popup: MPopup) {
      popup.addItem("색 직접 고르기…") { sl()?.customThemeDialog() }
      // onMessage is set before saveUserTheme so that messages from the save are shown through
      // shell.say.
      popup.addItem("지금 테마 저장…") { sl()?.apply { onMessage = { shell.say(it) }; saveUserTheme() } }
      // The saved-theme list is read once, when the menu is built, but each item calls sl() again
      // when clicked.
      val saved = sl()?.savedThemes() ?: emptyList()
      if (saved.isNotEmpty()) {
        popup.addSep(); popup.addHeader("저장한 테마")
        // Each saved entry is a (name, value) pair: the name labels the item and the value goes to
        // applyCustom.
        for ((n, c) in saved) popup.addItem(n) { sl()?.applyCustom(c) }
        popup.addSep(); popup.addHeader("지우기")
        // The delete items are a separate section reusing the same names, so applying a theme and
        // deleting it are never the same item.
        for ((n, _) in saved) popup.addItem("$n 지우기") { sl()?.deleteUserTheme(n) }
      }
    }

    /**
     * popup runs the block with the MPopup as receiver, which is why this is passed to themeMenu.
     */
    private fun RibbonSpec.themeButton(src: JComponent) = popup(src) { themeMenu(this) }

    private fun RibbonSpec.applySlideBackground(col: Color?) { sl()?.setBackground(col) }
    private fun RibbonSpec.pickSlideBackground(src: JComponent) { ColorPopup.show(src, "이 슬라이드 배경", ColorPopup.highlights + ColorPopup.swatches, "테마 배경") { applySlideBackground(it) } }
    private fun SlideView.applyAnim(k: String) { setAnim(k) }

    private fun RibbonSpec.emphasisMenu(popup: MPopup) {
      popup.addHeader("강조")
      // An item is checked when the current view's selectedEffect equals its key; with no slide
      // view the left side is null.
      for ((k, v) in Deck.EMPH) popup.addItem(v, checked = (sl()?.let { it.selectedEffect } == k)) { sl()?.setAnim(k) }
    }

    private fun RibbonSpec.emphasisButton(src: JComponent) = popup(src) { emphasisMenu(this) }

    private fun RibbonSpec.exitMenu(popup: MPopup) {
      popup.addHeader("끝내기")
      for ((k, v) in Deck.EXITS) popup.addItem(v, checked = (sl()?.let { it.selectedEffect } == k)) { sl()?.setAnim(k) }
    }

    private fun RibbonSpec.exitButton(src: JComponent) = popup(src) { exitMenu(this) }
    private fun SlideView.openAnimPane() { animPane() }
    private fun SlideView.playFromCurrent() { slideShow(index) }
    private fun SlideView.applyTransition(k: String) { setTransition(k) }
    private fun SlideView.applyTransitionToAllSlides() { applyTransitionToAll() }
    private fun SlideView.playFromFirst() { slideShow(0) }
    private fun SlideView.playFromCurrentPlain() { slideShow(index) }
    private fun SlideView.resetTimings() { clearTimings() }
    private fun SlideView.toggleSlideHidden() { toggleHidden() }

    private fun SlideView.printSlides() { print() }

    private fun RibbonSpec.exportPdfFlow(px: SlideView) {
      // Message routing is attached before the dialog opens, so output from the export reaches the
      // shell.
      px.onMessage = { shell.say(it) }
      px.exportPdfDialog()
    }

    private fun SlideView.showPrintPreview() { printPreview() }

    private fun RibbonSpec.fileMenuItems(popup: MPopup) {
      popup.addItem("새 문서", shortcut = "Alt+N") { shell.newDocument() }
      popup.addItem("서식으로 새로 만들기…") { shell.home() }
      popup.addItem("열기…", shortcut = "Ctrl+O") { shell.chooseAndOpen() }
      // At most six recent files are listed; with none, the section and its separator are left
      // out.
      val rec = Recent.list().take(6)
      if (rec.isNotEmpty()) {
        popup.addSep()
        popup.addHeader("최근 문서")
        for (f in rec) popup.addItem(f.name) { shell.open(f) }
      }
      popup.addSep()
      // Editor items appear only if an editor view exists when the menu is built; print and info
      // look it up again on click.
      val hasEd = ed() != null
      if (hasEd) {
        popup.addItem("저장", shortcut = "Ctrl+S") { shell.saveActive(false) }
        popup.addItem("다른 이름으로 저장…", shortcut = "Ctrl+Shift+S") { shell.saveActive(true) }
        popup.addItem("PDF로 저장…") { shell.exportPdf() }
        popup.addItem("한글·워드로 열기(사본)") { shell.openInOffice() }
        popup.addItem("인쇄…", shortcut = "Ctrl+P") { ed()?.print() }
        popup.addItem("문서 정보") { ed()?.let { Dialogs.docInfo(it) } }
        popup.addSep()
      }
      val sv = shell.sheet()
      if (sv != null) {
        popup.addItem("저장", shortcut = "Ctrl+S") { shell.saveActive(false) }
        popup.addItem("다른 이름으로 저장…", shortcut = "Ctrl+Shift+S") { shell.saveActive(true) }
        // sv is captured at build time, so this print targets the sheet that was active when the
        // menu opened.
        popup.addItem("인쇄…", shortcut = "Ctrl+P") { sv.print() }
        popup.addSep()
      }
      if (shell.hasDocument) popup.addItem("닫기", shortcut = "Ctrl+W") { shell.closeActive() }
      popup.addItem("제품 등록…") { shell.licenseDialog() }
      popup.addItem("모아 정보") { shell.about() }
      popup.addSep()
      popup.addItem("끝내기", shortcut = "Alt+F4") { shell.exitApp() }
    }

    fun pickFile(owner: Component?, title: String, desc: String, vararg ext: String): File? {
      // The chooser starts in the folder of the most recent file; with no recent files it is given
      // null.
      val c = MoaChooser(Recent.list().firstOrNull()?.parentFile)
      c.dialogTitle = title
      c.fileFilter = FileNameExtensionFilter(desc, *ext)
      // Returns null on cancel or any result other than approve; for example pickFile(w, t,
      // "Images", "png", "jpg") shows only those two extensions.
      return if (c.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) c.selectedFile else null
    }

  }
}
