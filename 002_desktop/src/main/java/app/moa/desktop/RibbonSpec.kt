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

/**
 * 리본 명령 ID를 실행 동작과 잇는다. 명령의 활성 여부 판단과 명령 검색도 맡는다.
 */
class RibbonSpec(private val s: MoaShell) {

    /**
     * `partial` lets the action run with no active editor. With `needsSrc`, `execute` skips the
     * action unless a component is passed, and `isEnabled` reports false. `run` always receives
     * some component, chosen in `execute`.
     */
    private class Act(
        val partial: Boolean,                 // 열린 문서가 없어도 허용
        val needsSrc: Boolean = false,        // 호출한 컴포넌트(드롭다운)가 필요
        val run: (JComponent) -> Unit,
    )
    /**
     * Holds one Act instance per ID, even when several IDs share the same behaviour in one `on`
     * call.
     */
    private val acts = HashMap<String, Act>()

    // 암호 관련 명령(읽기 전용 문서에서는 비활성)
    private val passwordFeatures: Set<String>

    /**
     * Every action calls this when it runs, not when it is registered, so the action works on
     * whichever document is active when the command fires.
     */
    private fun ed() = s.ed()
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
        // 표 도구 탭으로 전환
        fun tableTab(name: String) { s.showContextTab(name) }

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
        // `edd` builds the action lambda, which is passed as `run`. `joinLines` falls back to the
        // whole document text when nothing is selected.
        on(arrayOf("0151"), run = edd { joinLines(it) })
        // `tf` reads the selection when the command runs, transforms it, and writes it back
        // through `replaceSelection`. An empty selection passes the empty string to the transform.
        on(arrayOf("0152"), run = tf(Text::invertCase))
        on(arrayOf("0155", "0156", "0157", "0159")) { ed()?.let { Dialogs.sort(it) } }
        onSrc(arrayOf("0167")) { insertHanjaBeside(it) }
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
        onSrc(arrayOf("0249")) { shapeMenu(it) }
        on(arrayOf("0250")) { ed()?.startShape(ShapeKind.LINE) }
        on(arrayOf("0251")) { ed()?.startShape(ShapeKind.RECT) }
        on(arrayOf("0252")) { ed()?.startShape(ShapeKind.ELLIPSE) }
        onSrc(arrayOf("0255")) { formObjectsMenu(it) }
        // The prompt also appears when there is no editor, because the null check and the
        // `inImage` check share a single else branch.
        on(arrayOf("0267")) { val e = ed(); if (e != null && e.inImage) Dialogs.imageBorder(e) else s.say("그림을 누르세요") }
        on(arrayOf("0274")) { val e = ed(); if (e != null && e.inImage) Dialogs.imageCrop(e) else s.say("그림을 누르세요") }
        on(arrayOf("0275")) { val e = ed(); if (e != null && e.inImage) Dialogs.imageProps(e) else s.say("그림을 누르세요") }
        on(arrayOf("0298")) { ed()?.let { DocumentChart.insert(it) } }
        onSrc(arrayOf("0290", "0291", "0815", "0816", "0817")) { tableMenu(it) }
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
        on(arrayOf("0395", "0397"), run = tf(Text::upper))
        on(arrayOf("0399"), run = tf(Text::invertCase))
        on(arrayOf("0492", "0493", "0494", "0495", "0499")) { ed()?.let { Dialogs.charShape(it) } }
        on(arrayOf("0503")) { ed()?.toggleStrike() }
        on(arrayOf("0507", "0508", "0509", "0510", "0511", "0512", "0513", "0515", "0518")) { ed()?.let { Dialogs.paraShape(it) } }
        on(arrayOf("0532", "0533", "0545")) { ed()?.bullets(false) }
        on(arrayOf("0535", "0544")) { ed()?.bullets(true) }
        onSrc(arrayOf("0550")) { multiLevelList(it) }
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
        on(arrayOf("0792", "0796", "0797", "0800")) { Dialogs.settings(s.root) }
        on(arrayOf("0877", "0878"), run = tf(Text::colonList))
        on(arrayOf("0879"), run = tf(Text::spaceToWideUnderscore))
        on(arrayOf("0002")) { Dialogs.whatsNew(s.root) }
        on(arrayOf("0973", "0972")) { s.about() }
        on(arrayOf("0974")) { Dialogs.openSource(s.root) }
        on(arrayOf("0975", "0976")) { s.licenseDialog() }
        // A `val` with no initializer must be assigned exactly once in `init`. Its only reader is
        // `isEnabled`.
        passwordFeatures = setOf("0648", "0649", "0650")

        // — 쪽
        onSrc(arrayOf("0608", "0609", "0610", "0611")) { headerFooter(it) }
        on(arrayOf("0612")) { ed()?.let { Dialogs.hidePage(it) } }
        onSrc(arrayOf("0613")) { masterPage(it) }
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
        // — 표 변환과 계산
        on(arrayOf("0853")) { tx { blockToTable(it) }.invoke() }
        on(arrayOf("0852")) { tx { textToTable(it) }.invoke() }
        on(arrayOf("0854")) { tx { blockToText(it) }.invoke() }
        on(arrayOf("0855")) { tx { blockSum(it) }.invoke() }
        on(arrayOf("0848")) { tx { mirrorTable(it) }.invoke() }
        on(arrayOf("0849")) { tx { mirrorTableReverse(it) }.invoke() }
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
        if (s.ed() == null) return false
        if (id in passwordFeatures && s.ed()!!.isReadOnlyDoc) return false
        return true
    }

    /** 명령을 실행한다. 문서가 필요한 명령은 문서가 없으면 안내만 한다. */
    fun execute(id: String, src: JComponent? = null) {
        // This test runs before the table lookup, so it also covers IDs that fall through to
        // `dispatch`.
        if (RibbonStateEval.requiresDocument(id) && s.ed() == null) {
            s.say("먼저 문서를 여세요"); return
        }
        val a = acts[id]
        if (a != null) {
            // A second guard, so that registered non-partial entries also get the message even
            // when `requiresDocument` does not list their ID.
            if (!a.partial && s.ed() == null) { s.say("먼저 문서를 여세요"); return }
            // Returns silently, with no message, unlike the document checks above.
            if (a.needsSrc && src == null) return  // 드롭다운에서 호출될 때만 실행
            // The component is `src` if it was passed, otherwise the active editor's component,
            // otherwise `s.root`. `onSrc` entries always reach this line with a non-null `src`.
            a.run(src ?: (s.ed()?.component ?: s.root)); return
        }
        // Only IDs with no Act reach this point.
        dispatch(id)
    }

    /** 확장형(드롭다운/대화상자 실행기)이 아닌 순수 명령인가. */
    fun isPureCommand(id: String): Boolean = id !in RibbonModel.expandableForms

    /** 단축키의 별칭 목록(현재는 단축키 자신만). */
    fun activeAccelAliases(accel: String): List<String> = listOf(accel)

    /** 명령 검색: 리본 모델을 순회해 실제 존재하는 명령을 모은다(중복 제거). */
    fun searchCommands(): Map<String, Map<String, String>> {
        // `LinkedHashMap` keeps first-insertion order. Putting an existing key again replaces its
        // value but keeps its original position.
        val out = LinkedHashMap<String, Map<String, String>>()
        // Walks exactly three levels below `node`. Deeper levels are reached only through the
        // template recursion.
        fun walk(node: RibbonModel.Node) {
            for (t in node.children) for (g in t.children) for (c in g.children) {
                // Nodes without an id are skipped entirely, including template nodes, which are
                // then never descended into.
                val id = c.attr["id"] ?: continue
                // A template node is treated as a new root, so `walk` descends three more levels
                // beneath it.
                if (c.name == "template") { walk(c); continue }
                // Set only when the id is a key of `Const.SYMBOLS`. Otherwise it is null and the
                // caption text is used.
                val sym = c.attr["id"]?.takeIf { app.moa.model.Const.SYMBOLS.containsKey(it) }
                // Newlines become spaces, each parenthesised part is replaced lazily on its own,
                // and `Ctrl+` becomes `^`. For example, "Save\n(Ctrl+S)" becomes "Save (Ctrl+S)",
                // then "Save  ", then "Save". "Copy Ctrl+C" becomes "Copy ^C".
                val caption = (sym?.let { app.moa.model.Const.SYMBOLS[it] }
                    ?: c.attr["captiontext"].orEmpty()).replace("\n", " ")
                    .replace(Regex("\\(.*?\\)"), " ").replace("Ctrl+", "^").trim()
                // Entries whose caption is empty after the cleanup are left out of the results.
                if (caption.isEmpty()) continue
                // Form commands are keyed by "ev", then the editor's form value (or the id when
                // there is no editor), then the kind. For example, id X with kind k and no editor
                // gives "evXk". All other commands are keyed by their id alone.
                val key = if (id in RibbonModel.formCmds)
                    "ev" + (s.ed()?.formValue(id) ?: id) + (c.attr["kind"] ?: "") else id
                out[key] = mapOf("command" to id, "event" to (c.attr["event"] ?: ""),
                    "kind" to (c.attr["kind"] ?: ""), "name" to caption)
            }
        }
        // When `RibbonModel.main` is null, the result is an empty map.
        RibbonModel.main?.let { walk(it) }
        return out
    }

    /** 명령 ID로 실행한다. */
    fun executeCommand(id: String, arg: String = "") = execute(id)

    // ═══ 공용 헬퍼 ═══
    // 선택 글자에 변환 함수를 적용해 바꾼다
    private fun tf(f: (String) -> String): () -> Unit = { ed()?.let { it.replaceSelection(f(it.getSelectionText())) } }
    /**
     * Passes the editor itself to `f`, which is skipped when no editor exists.
     */
    private fun tx(f: (EditorView) -> Unit): () -> Unit = { ed()?.let(f) }

    /**
     * With a safe call, the argument is not evaluated on a null receiver, so `f` runs only when an
     * editor exists.
     */
    private fun ins(f: () -> String): () -> Unit = { ed()?.insertText(f()) }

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

    // 선택이 없으면 문서 전체를 대상으로 한다
    private fun joinLines(it : EditorView) {
        // When the selection is empty, the whole document text is joined, and the result still
        // goes through `replaceSelection`.
        val sel = it.getSelectionText().ifEmpty { it.doc.text }
        it.replaceSelection(Tx.joinLinesStripTrailingHyphen(sel))
    }

    private fun insertHanjaBeside(c : JComponent) {
        DictOps.insertHanjaBeside(ed() ?: return)
    }

    private fun resetZoom(c : JComponent) {
        // Resets to a zoom factor of 1.0. There is no effect without an editor.
        ed()?.let { it.viewZoom = 1.0 }
    }

    private fun showSidebar(c : JComponent) {
        // Re-applies the current sidebar index and forces the tabs visible every time, rather than
        // toggling them.
        s.setSidebar(s.sidebarIndex()); s.showTabs = true
    }

    private fun shapeMenu(c : JComponent) {
        // Runs the third command whose event is InsertShape through `execute`, so the usual
        // document checks apply and `src` is null. With fewer than three such commands, the empty
        // string is passed to `execute`, which has no entry for it and falls through to
        // `dispatch`.
        val ids = RibbonModel.cmdsWithEvent("InsertShape")
        (if (ids.size >= 3) ids[2] else "")?.let { execute(it) }
    }

    private fun formObjectsMenu(c : JComponent) {
        // Only casts. Any other component type throws `ClassCastException`, and nothing else is
        // done.
        c as NewCtrlsRibbonDropDown
    }

    private fun tableMenu(c : JComponent) {
        // Only casts. A component that is not a `TableFormListDropDown` throws
        // `ClassCastException`.
        c as app.moa.desktop.TableFormListDropDown
    }

    private fun multiLevelList(c : JComponent) {
        // 여러 수준 번호 매기기 — 7단계
        ed()?.applyListNumbering(
            app.moa.engine.ListNumbering.TABLE13.substring(0, 7), 7, false)
    }

    private fun runSettingLine(c : JComponent) {
        ed()?.let { Dialogs.runSettingLine(it) }
    }

    private fun headerFooter(c : JComponent) {
        // Indexing the array literal at 0 always passes its first element.
        ed()?.let { Dialogs.headerFooter(it, arrayOf("머리말","꼬리말")[0]) }
    }

    private fun masterPage(c : JComponent) {
        // Does nothing when no editor is active.
        DictOps.insertMasterPage(ed() ?: return)
    }

    private fun toHalfWidth(t: String): String = Text.toHalf(t)

    private fun blockToTable(it: EditorView) {
        // `ifEmpty` is inline, so `return` leaves `blockToTable` itself and nothing is replaced
        // when the selection is empty.
        it.replaceSelection(DictOps.tableBlockToTable(it.getSelectionText().ifEmpty { return }))
    }

    private fun textToTable(it: EditorView) {
        it.replaceSelection(DictOps.tableTextToTable(it.getSelectionText().ifEmpty { return }))
    }

    private fun blockToText(it: EditorView) {
        it.replaceSelection(DictOps.tableBlockToText(it.getSelectionText().ifEmpty { return }))
    }

    private fun blockSum(it: EditorView) {
        it.replaceSelection(DictOps.tableBlockSum(it.getSelectionText().ifEmpty { return }))
    }

    private fun mirrorTable(it: EditorView) {
        // Same early return on an empty selection. The flag passed to `tableMirror` is true here
        // and false in `mirrorTableReverse`.
        it.replaceSelection(DictOps.tableMirror(it.getSelectionText().ifEmpty { return }, true))
    }

    private fun mirrorTableReverse(it: EditorView) {
        it.replaceSelection(DictOps.tableMirror(it.getSelectionText().ifEmpty { return }, false))
    }

    /**
     * Does nothing when no editor is active. The dropdown component is not used.
     */
    private fun cellBorderMenu(c : JComponent) {
        // 셀 테두리 대화상자
        ed()?.cellBorderDialog()
    }

    private fun cellBackgroundMenu(c : JComponent) {
        ed()?.cellBorderDialog()
    }

    companion object

}
