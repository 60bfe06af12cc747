/*
 * Saves one document tab and reports whether anything was written. PDF tabs save through their own
 * object, and tabs with a sheet or slides go to saveOther. Text-editor tabs go through these steps
 * in order: license check, choosing a target, format checks, placeholder and loss warnings, an
 * optional backup, and then the write. Every successful write updates the tab, recent list, home
 * screen, tab strip and cloud panel. The lossAck map remembers which loss warnings were accepted
 * per editor.
 */
package app.moa.desktop

import java.io.File
import java.util.Locale
import java.util.WeakHashMap
import javax.swing.JLabel
import javax.swing.JPanel

class MoaShell {
    internal val status: JLabel

    internal val start: HomeScreen

    private val root: JPanel

    private val cloud: CloudPanel

    // 손실 안내에서 "그래도 저장"을 고른 에디터마다 그때의 손실 목록을 기억해, 같은 내용이면 다시 묻지 않는다.
    private val lossAck: WeakHashMap<Any, String>

    /**
     * Every cancel, refusal or exception path returns false; true means a file was written.
     */
    private fun save(t: Tab, saveAs: Boolean): Boolean {
        t.pdf?.let { p ->
            val ok = p.save(saveAs)
            if (ok) {
                t.file = p.file
                Recent.add(p.file)
                start.refresh()
                refreshTabs()
            }
            return ok
        }
        // A tab here with no editor counts as view-only, and the license check runs only after
        // that.
        if (t.sheet == null && t.slides == null) {
            val e = t.editor ?: run {
                MDialog.info(root, "저장할 수 없는 문서", "이 문서는 보기만 할 수 있습니다.")
                return false
            }
            if (!License.canEdit()) {
                License.showLocked(root)
                return false
            }
            e.commitComposition()
            var target = e.file
            var fmt = target?.let { SaveFormat.of(it) }
            // The user picks a target if any of these hold: save-as, no file, no saved format, an
            // unrecognised extension, or a password-protected document whose format isn't HWPX.
            if (saveAs || target == null || e.savedFormat == null || fmt == null ||
                e.documentPassword != null && fmt != SaveFormat.HWPX
            ) {
                val r = askTarget(e) ?: return false
                target = r.first
                fmt = r.second
            }
            // The dialog may still return a non-HWPX format, so the password rule is checked again
            // after it.
            if (e.documentPassword != null && fmt != SaveFormat.HWPX) {
                MDialog.info(root, "HWPX로 저장해 주세요", "암호가 설정된 문서는 HWPX로 저장할 수 있어요.")
                return false
            }
            // 이 형식으로는 저장되지 않고 자리 표시로만 남는 개체들
            val objs = e.doc.objects().filter { !keeps(fmt, it) }
            // This warning is skipped when the format equals the last saved format, so repeated
            // saves in one format ask only once.
            if (objs.isNotEmpty() && e.savedFormat != fmt.ext) {
                val kinds = objs.map { it.kind }.distinct().joinToString("·")
                val answer = MDialog.ask(
                    root,
                    fmt.ext.uppercase(Locale.ROOT) + "로 저장할까요?",
                    "이 문서의 " + kinds + " 은(는) 아직 " + fmt.ext.uppercase(Locale.ROOT) +
                        "로 저장되지 않고 [" + kinds + "] 표시로 남습니다.\n" +
                        "표는 HWPX·모아 문서(.moah)·DOCX로, 그림은 모아 워드(.moaw)·DOCX로 저장하면 그대로 남아요.",
                    listOf("취소", "그래도 저장"),
                    1,
                )
                if (answer != 1) return false
            }
            val losses = LossCheck.doc(e.doc, fmt!!)
            // For example, DOCX with losses a and b gives "docx:a|b"; a change in format or in the
            // losses asks again.
            val lossKey = fmt.ext + ":" + losses.joinToString("|")
            if (losses.isNotEmpty() && lossAck[e] != lossKey) {
                // For an HWP target, the copy is written as HWPX so that nothing is lost.
                val copyExt = if (fmt == SaveFormat.HWP) "hwpx" else fmt.ext
                val msg = tr("이 형식으로 저장하면 다음이 바뀌어요:") +
                    "\n• " + losses.joinToString("\n• ") + "\n\n" +
                    (if (fmt == SaveFormat.HWP) tr("HWPX로 저장하면 모두 그대로 남아요.")
                    else tr("원본은 그대로 두고 복사본으로 저장할 수 있어요."))
                when (
                    MDialog.ask(
                        root,
                        tr("저장하기 전에 확인해 주세요"),
                        msg,
                        listOf(
                            tr("취소"),
                            if (fmt == SaveFormat.HWP) tr("HWPX 복사본으로 저장") else tr("복사본으로 저장"),
                            tr("그래도 저장"),
                        ),
                        1,
                    )
                ) {
                    1 -> {
                        // This choice writes a copy beside the target and returns early, and the
                        // editor then points at the copy. If the copy's extension is unrecognised,
                        // the format falls back to fmt, and the password is passed only for HWPX.
                        val copy = LossCheck.copyOf(target!!, copyExt)
                        val cf = SaveFormat.of(copy) ?: fmt
                        return try {
                            Savers.save(e.doc, copy, cf, if (cf == SaveFormat.HWPX) e.documentPassword else null)
                            e.file = copy
                            e.savedFormat = cf.ext
                            t.file = copy
                            e.markSaved()
                            Recent.add(copy)
                            start.refresh()
                            refreshTabs()
                            status.text = I18n.tf("{0}에 저장했습니다", copy.name)
                            cloud.afterSave(copy)
                            true
                        } catch (ex: Exception) {
                            MDialog.info(root, tr("저장하지 못했습니다"), ex.message ?: ex.javaClass.simpleName)
                            false
                        }
                    }
                    // "Save anyway" records the key and continues to the normal write below.
                    2 -> lossAck[e] = lossKey
                    else -> return false
                }
            }
            return try {
                // A backup is made only when the setting is on and there is no password; a backup
                // failure never blocks the save.
                if (Settings.backup && e.documentPassword == null) {
                    if (target!!.exists()) {
                        try {
                            target.copyTo(File(target.parentFile, target.name + ".bak"), true)
                        } catch (ignored: Exception) {
                        }
                    }
                }
                // If this throws, the editor's file, format and saved state are left unchanged.
                Savers.save(e.doc, target!!, fmt, e.documentPassword)
                e.file = target
                e.savedFormat = fmt.ext
                t.file = target
                e.markSaved()
                Recent.add(target)
                start.refresh()
                refreshTabs()
                status.text = target.name + "에 저장했습니다"
                cloud.afterSave(target)
                true
            } catch (ex: Exception) {
                MDialog.info(root, "저장하지 못했습니다", ex.message ?: ex.javaClass.simpleName)
                false
            }
        }
        // Only tabs with a sheet or slides reach this call.
        return saveOther(t, saveAs)
    }
}
