package app.moa.desktop

import java.io.File

/** 시작 화면에서 고른 파일을 창에서 연다. */
internal class StartOpenRef(private val receiver: MoaShell) : (File) -> Unit {
  /**
   * Like the cloud path, the file goes straight to the shell's open.
   */
  override fun invoke(p0: File) {
    receiver.open(p0)
  }
}
