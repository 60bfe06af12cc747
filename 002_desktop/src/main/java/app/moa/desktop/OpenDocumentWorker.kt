/*
 * Loads a document off the event thread and then, on the event thread, either asks for a password
 * and retries through the shell, or opens the result as a PDF or a tab. The background step
 * returns a function that is only invoked in done, so the loaded result is built on the event
 * thread. Any failure in either step becomes an error-message view. The supplied password is
 * cleared once the outcome is known.
 */
package app.moa.desktop

import java.awt.Component
import java.io.File
import java.io.Serializable

import javax.swing.JOptionPane
import javax.swing.JPasswordField
import javax.swing.SwingWorker

/** 파일을 읽어 보기 모델로 만드는 일을 EDT 밖에서 하는 [SwingWorker]. */
internal class OpenDocumentWorker(
    private val file: File,
    private val password: CharArray?,
    private val shell: MoaShell,
) : SwingWorker<() -> Loader.Loaded, Unit>() {

    override fun doInBackground(): () -> Loader.Loaded = Loader.load(file, password)

    override fun done() {
        val loaded = try {
            get().invoke()
        } catch (e: Exception) {
            // 읽기 중 어떤 예외든 오류 안내 보기로 대신 연다
            Loader.Loaded(file, null, MessageView("문서를 열지 못했습니다",
                "문서를 읽을 수 없습니다. 파일이 손상되었을 수 있습니다."), emptySet())
        }
        password?.fill('\u0000')   // 열렸든 취소됐든, 평문 암호를 메모리에 남기지 않는다
        if (loaded.passwordRequested) {
            shell.status.text = ""
            val pf = JPasswordField(24)
            val msg = if (password == null) "HWPX 문서의 암호를 입력해 주세요."
                      else "암호가 맞지 않아요. 다시 입력해 주세요."
            val ok = JOptionPane.showConfirmDialog(shell.root as Component, arrayOf<Serializable>(msg, pf),
                "문서 암호", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            val pw = pf.password
            // The dialog field is blanked after its password is copied out, so pw is the only
            // remaining copy; it is either passed on or zeroed.
            pf.text = ""
            if (ok == JOptionPane.OK_OPTION && pw.isNotEmpty()) shell.openDocument(file, pw)
            else pw.fill('\u0000')
            return
        }
        Recent.add(file)
        shell.start.refresh()
        val pdf = loaded.pdfBytes
        if (pdf != null) shell.openPdf(file, pdf)
        else {
            shell.addTab(MoaShell.Tab(file, loaded.view, loaded.resource))
            // 일부 도형·OLE 개체는 아직 그리지 못한다 — 열자마자 한 번 알린다.
            val deck = (loaded.view as? SlideView)?.deck
            if (deck != null && deck.imported && deck.importLost > 0) MDialog.info(shell.root as Component,
                "일부 디자인이 표시되지 않을 수 있어요",
                "이 발표에는 모아가 아직 그리지 못하는 개체 ${deck.importLost}개(도식·OLE 개체 등)가 " +
                "있어요. 저장하면 그 개체는 빠지니, 원본은 그대로 두고 다른 이름으로 저장해 주세요.")
        }
    }
}
