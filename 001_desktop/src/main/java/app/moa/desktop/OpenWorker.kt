package app.moa.desktop

import java.io.File
import javax.swing.SwingWorker

/** 열기 — 읽기는 백그라운드에 맡기고(UI 스레드가 멈추지 않도록), 끝나면 최근 목록과 홈을 고치고 탭을 붙인다.
 * PDF면 PDF로 연다. */
internal class OpenWorker(
    private val file: File,
    private val shell: MoaShell,
) : SwingWorker<() -> Loader.Loaded, Unit>() {
    /**
     * Only the reading runs here; the returned function is called in done, on the event thread.
     */
    override fun doInBackground(): () -> Loader.Loaded = Loader.load(file)

    override fun done() {
        val loaded =
            try {
                get()()
            } catch (e: Exception) {
                // 읽지 못하면 안내 화면을 띄운다; 그래도 최근 목록에는 남긴다.
                Loader.Loaded(file, null, MessageView("문서를 열지 못했습니다", "문서를 읽을 수 없습니다. 파일이 손상되었을 수 있습니다."), emptySet())
            }
        Recent.add(file)
        shell.start.refresh()
        // PDF bytes take their own path, and no tab is added for them.
        loaded.pdfBytes?.let {
            shell.openPdf(file, it)
            return
        }
        shell.addTab(MoaShell.Tab(file, loaded.view, loaded.resource))
    }
}
