/*
 * Builds a table from ribbon command id strings to actions, filled once by the init block. Each id
 * is bound either with on, where the action ignores the component that fired it, or with onSrc,
 * where the action gets that component and reads its client properties or button text. Actions
 * call the shell s or the editor returned by activeEditor at run time, and editor actions do
 * nothing when no editor is open. The helpers tf and ins build actions that either transform the
 * editor's range text in place or paste generated text through insertionDummy.
 */
package app.moa.desktop

import java.io.File
import javax.swing.AbstractButton
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JOptionPane

// Maps ribbon command ids to the actions they run.
class RibbonSpec(
    private val s: MoaShell,
) {
    /** A registered ribbon action; needsSrc actions receive the component that fired them. */
    private class Act(val partial: Boolean, val needsSrc: Boolean = false, val run: (JComponent) -> Unit)
    /**
     * Keyed by command id; registering an id again replaces the earlier Act. It must be declared
     * above the init block, because Kotlin runs property initializers and init blocks in source
     * order and acts would still be null when init calls on.
     */
    private val acts = HashMap<String, Act>()
    /**
     * Wraps a no-argument action so that it matches Act.run, dropping the component and marking
     * needsSrc false.
     */
    private fun on(ids: Array<String>, partial: Boolean = false, run: () -> Unit) =
        ids.forEach { acts[it] = Act(partial) { _ -> run() } }
    /**
     * Stores the action unchanged with needsSrc true, so it receives the component that fired it.
     */
    private fun onSrc(ids: Array<String>, partial: Boolean = false, run: (JComponent) -> Unit) =
        ids.forEach { acts[it] = Act(partial, needsSrc = true, run = run) }

    /**
     * Looked up on every call rather than cached, so each action reaches whichever editor is
     * active when it runs; null means no editor is open.
     */
    private fun ed(): EditorView? = s.activeEditor()

    /** Run f on the active editor, if there is one. */
    private fun edd(f: (EditorView) -> Unit): () -> Unit = {
        ed()?.let(f)
    }
    /** Replace the active editor's selection with the result of a text transform. */
    private fun tf(f: (String) -> String): () -> Unit = {
        ed()?.let { e ->
            val (s, en) = e.wholeOrRange()
            // Reads the text between the two offsets from wholeOrRange, passes it through f, and
            // writes the result back over the same offsets.
            e.replaceRange(s, en, f(e.getText(s, en)))
        }
    }
    /** Insert the produced text into the active editor. */
    private fun ins(f: () -> String): () -> Unit = {
        ed()?.let { e ->
            val tmp = insertionDummy
            // insertionDummy is a single shared object that is overwritten on every call, so its
            // text is set immediately before the paste that reads it.
            tmp.text = f()
            M.paste(e, tmp)
        }
    }

    /**
     * Registration order matters only when an id is registered twice, since the later on or onSrc
     * call wins.
     */
    init {
        // --- file ---
        on(arrayOf("0024", "0025")) { s.newDocument() }
        onSrc(arrayOf("0029", "0030"), partial = true) { src ->
            s.openTemplate(macroBool(src.getClientProperty("template.blank")))
        }
        on(arrayOf("0039")) { s.home() }
        on(arrayOf("0040")) { s.chooseAndOpen() }
        on(arrayOf("0041"), partial = true) { s.chooseAndOpen() }
        on(arrayOf("0042")) { s.openText() }
        on(arrayOf("0053")) { s.saveActive(false) }
        on(arrayOf("0055", "0056")) { s.saveActive(true) }
        on(arrayOf("0054", "0103")) { s.saveAsImage() }
        on(arrayOf("0058")) { s.saveText() }
        on(arrayOf("0060")) { s.saveBlock() }
        on(arrayOf("0061")) { s.exportPdf() }

        on(arrayOf("0063", "0064")) { ed()?.let(Dialogs::docInfo) }
        on(arrayOf("0067")) { ed()?.let(Dialogs::stats) }
        on(arrayOf("0068")) { ed()?.let(Dialogs::fontInfo) }

        onSrc(arrayOf("0076"), partial = true) { src ->
            val name = src.getClientProperty("delivery.url") as String
            s.openUrl(name)
        }
        onSrc(arrayOf("0077"), partial = true) { src ->
            val path = src.getClientProperty("path") as String
            s.openPath(File(path))
        }

        // --- page & print ---
        on(arrayOf("0087", "0088", "0089", "0090", "0091", "0093")) { ed()?.let(Dialogs::pageSetup) }
        on(arrayOf("0096", "0097")) { s.printPreview() }
        on(arrayOf("0098", "0099", "0100", "0101"), partial = true) { ed()?.print() }

        onSrc(arrayOf("0112")) { src ->
            val label = (src as AbstractButton).text
            // Matches in either direction, so the button label "Report" matches a template named
            // "Report A4" and the reverse also holds. An empty label matches the first template,
            // because every name starts with an empty string.
            val hit = Templates.ALL.firstOrNull {
                it.name.startsWith(label) || label.startsWith(it.name)
            }
            // If no template matches, a file chooser opens instead.
            if (hit != null) s.openTemplate(hit.icon) else s.chooseAndOpen()
        }
        on(arrayOf("0113")) { s.closeActive() }
        on(arrayOf("0114")) { s.exitApp() }

        // --- edit ---
        on(arrayOf("0116")) { ed()?.undo() }
        on(arrayOf("0117")) { ed()?.redo() }
        on(arrayOf("0118")) { ed()?.cut() }
        on(arrayOf("0119")) { ed()?.copy() }
        on(arrayOf("0120")) { ed()?.paste() }
        on(arrayOf("0124"), partial = true) { ed()?.formatPainter() }
        on(arrayOf("0128")) { ed()?.eraseSelection() }
        on(arrayOf("0130")) { ed()?.selectAll() }
        on(arrayOf("0131", "0132", "0133")) { ed()?.showFind(replace = false) }
        on(arrayOf("0138"), partial = true) { ed()?.showFind(replace = false) }
        on(arrayOf("0139")) { ed()?.showFind(replace = true) }
        on(arrayOf("0140")) { ed()?.findAgain() }
        on(arrayOf("0141", "0142")) { ed()?.let(Dialogs::gotoPage) }

        // --- text transforms ---
        on(arrayOf("0151"), run = edd { e ->
            val (s, en) = e.wholeOrRange()
            e.replaceRange(s, en, Text.removeSpaces(e.getText(s, en)))
        })
        on(arrayOf("0152"), run = tf(Text::halfWidth))
        on(arrayOf("0155", "0156", "0157", "0159")) { ed()?.let(Dialogs::sort) }
        // Only the value "wide" does anything; it switches to landscape and keeps the current
        // paper size, or A4 when paperSizeValue is null.
        onSrc(arrayOf("0167")) { src ->
            when (macroValue(src.getClientProperty("global.width"))) {
                "wide" -> ed()?.paperOrientation(Orientation.LANDSCAPE, ed()?.paperSizeValue ?: A4)
            }
        }

        // --- view options ---
        on(arrayOf("0170", "0172")) { ed()?.let { it.showMarks = !it.showMarks } }
        // Editor focus is restored after any block.op value, not only after "fullscreen".
        onSrc(arrayOf("0194")) { src ->
            when (macroValue(src.getClientProperty("block.op"))) {
                "fullscreen" -> JOptionPane.showMessageDialog(
                    s.root, "전체 화면을 끝내려면 ESC 키를 누르십시오", "전체 화면", JOptionPane.INFORMATION_MESSAGE)
            }
            ed()?.activate()
        }
        on(arrayOf("0195")) {
            val e = ed() ?: return@on
            // showDialog returns null when the user cancels, so the colour changes only on a
            // confirmed choice.
            val c = JColorChooser.showDialog(e.component, "사용자 색", e.viewColor)
            if (c != null) e.viewColor = c
        }
        on(arrayOf("0196", "0197")) { s.toggleRibbon() }
        on(arrayOf("0206")) { ed()?.let { it.toolbarVisible = !it.toolbarVisible } }
        on(arrayOf("0230")) { s.showTabs = !s.showTabs }
        on(arrayOf("0231")) { s.showStatus = !s.showStatus }
        on(arrayOf("0234")) { ed()?.let { it.rulerVisible = !it.rulerVisible } }
        // Any insert.char.name other than "line-sp" or "par-sp", null included, inserts an
        // ideographic space (U+3000).
        onSrc(arrayOf("0229", "0246", "0247")) { src ->
            when (macroValue(src.getClientProperty("insert.char.name"))) {
                "line-sp" -> ins { "↩" }.invoke()
                "par-sp" -> ins { "¶" }.invoke()
                else -> ins { "\u3000" }.invoke()
            }
        }

        // --- insert objects ---
        on(arrayOf("0263", "0264", "0273")) { s.insertImage() }
        onSrc(arrayOf("0290", "0291", "0815", "0816", "0817")) { src ->
            val op = macroValue(src.getClientProperty("table.op"))
            val selected = ed()
            // The callback receives an error from runTableOp and shows it in an error dialog; with
            // no editor the op does not run.
            if (selected != null) M.runTableOp(selected, op) {
                JOptionPane.showMessageDialog(s.root, it, "표", JOptionPane.ERROR_MESSAGE)
            }
        }
        on(arrayOf("0292", "0293", "0818", "0819", "0850", "0851"), partial = true) {
            val e = ed() ?: return@on
            val t = e.nearTable()
            // Without a table near the cursor, a status message is shown instead of a dialog.
            if (t != null) e.editTable(t) else s.say("표 가까이에 커서를 두거나 표를 두 번 누르세요")
        }

        // --- insert fields ---
        on(arrayOf("0419", "0420")) { ed()?.insertDate(time = false) }
        on(arrayOf("0421"), partial = true) { ed()?.insertDate(time = true) }
        on(arrayOf("0422")) { ed()?.let(Dialogs::dateFormat) }
        on(arrayOf("0423"), run = ins {
            // Inserts an empty string when no editor is open; otherwise the file name, or the
            // untitled name for an unsaved document.
            val e = ed() ?: return@ins ""
            e.file?.name ?: e.untitled ?: ""
        })
        on(arrayOf("0428", "0429", "0431", "0432")) { ed()?.let(Dialogs::symbols) }
        on(arrayOf("0430")) { ed()?.let(Dialogs::unicode) }

        on(arrayOf("0372", "0373", "0375"), partial = true) { ed()?.let(Dialogs::autoText) }
        on(arrayOf("0384"), partial = true) { ed()?.insertDate(time = false) }
        // Falls back to an empty string when the user.name system property is not set.
        on(arrayOf("0385"), partial = true, ins { System.getProperty("user.name") ?: "" })
        on(arrayOf("0386"), partial = true, ins {
            val e = ed() ?: return@ins ""
            "${System.getProperty("user.name")}, ${e.currentPage}쪽, ${Text.today()}"
        })
        on(arrayOf("0387"), partial = true, ins {
            ed()?.let { it.file?.nameWithoutExtension ?: it.untitled } ?: ""
        })
        on(arrayOf("0388"), partial = true, ins { (ed()?.pageCount ?: 1).toString() })
        on(arrayOf("0389"), partial = true, ins {
            ed()?.let { it.file?.name ?: it.untitled } ?: ""
        })
        on(arrayOf("0390"), partial = true, ins {
            ed()?.let { it.file?.absolutePath ?: it.untitled } ?: ""
        })
        on(arrayOf("0391"), partial = true, ins { (ed()?.currentPage ?: 1).toString() })
        // Produces text such as "3/10" for page 3 of 10, and nothing when no editor is open.
        on(arrayOf("0392"), partial = true, ins {
            ed()?.let { "${it.currentPage}/${it.pageCount}" } ?: ""
        })
        on(arrayOf("0395", "0397"), run = tf(Text::removeSpaces))
        on(arrayOf("0399"), partial = true, tf(Text::alignColumns))

        // --- format: character shape ---
        on(arrayOf("0492", "0493", "0494", "0495", "0499")) { ed()?.let(Dialogs::charShape) }
        on(arrayOf("0503")) { ed()?.toggleStrike() }

        // --- format: paragraph ---
        on(arrayOf("0507", "0508", "0509", "0510", "0511", "0512", "0513", "0515", "0518")) {
            ed()?.let(Dialogs::paraShape)
        }
        on(arrayOf("0532", "0533", "0545"), partial = true) { ed()?.bullets(numbered = false) }
        on(arrayOf("0535", "0544"), partial = true) { ed()?.bullets(numbered = true) }
        onSrc(arrayOf("0550")) { src ->
            when (macroValue(src.getClientProperty("para.op"))) {
                "outline-promote" -> while (ed()?.outlineStep(promote = true) == true) {}
            }
        }
        onSrc(arrayOf("0551", "0561"), partial = true) { src ->
            when (macroValue(src.getClientProperty("para.op"))) {
                "outline-demote" -> while (ed()?.outlineStep(promote = false) == true) {}
            }
        }
        on(arrayOf("0562")) { ed()?.applyStyle("바탕글") }

        // --- format: layout ---
        on(arrayOf("0585", "0586", "0587", "0588", "0589", "0591")) { ed()?.let(Dialogs::pageSetup) }
        on(arrayOf("0622")) { ed()?.pageBreak() }

        // --- tools ---
        on(arrayOf("0754", "0755", "0756", "0863", "0864", "0865", "0866")) { ed()?.let(Dialogs::blockCalc) }
        on(arrayOf("0759", "0761", "0762", "0763")) { ed()?.let(Dialogs::privacy) }
        on(arrayOf("0760")) {
            // Removes each hyphen that is followed by three digits and then any run of digits,
            // colons or asterisks, so "900101-1234567" becomes "900101". The inner s is the
            // lambda's text parameter, not the shell.
            tf { s -> s.replace(Regex("-[0-9][0-9][0-9:*]*"), "") }()
        }
        on(arrayOf("0764", "0765"), partial = true) { s.presentation() }
        on(arrayOf("0789", "0791", "0960", "0970", "0971"), partial = true) {
            Dialogs.shortcuts(s.root)
        }
        on(arrayOf("0792", "0796", "0797", "0800"), partial = true) { Dialogs.settings(s.root) }
        on(arrayOf("0877", "0878"), run = tf(Text::escapeHtml))
        on(arrayOf("0879"), run = tf(Text::unescapeHtml))

        // --- help ---
        on(arrayOf("0002")) { Dialogs.whatsNew(s.root) }
        on(arrayOf("0973", "0972")) { s.about() }
        on(arrayOf("0974")) { Dialogs.openSource(s.root) }
        on(arrayOf("0975", "0976")) { s.licenseDialog() }
    }

    // Pen widths in millimetres and cell background colours.
    private val penMm = listOf(0.1f, 0.12f, 0.2f, 0.3f, 0.4f, 0.5f, 0.7f, 1.0f)
    private val cellBgs = listOf(
        0xF2F4F7, 0xE6E8EC, 0xFFF1F1, 0xF9D6D8, 0xFFF4EA, 0xFFE9A8,
        0xEAF6F1, 0xD7F0E6, 0xEEF3FD, 0xD6E2FA, 0xF1F3F8, 0xE8E0F5,
        0xFFFFFF, 0xD7262E, 0x2B63D9, 0x14805E, 0x24305E, 0xE8710A,
    )

    companion object
}
