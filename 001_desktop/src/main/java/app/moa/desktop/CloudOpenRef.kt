package app.moa.desktop

import java.io.File

/** 구름 쪽에서 고른 파일을 창에서 연다. */
internal class CloudOpenRef(private val receiver: MoaShell) : (File) -> Unit {
  /**
   * Hands the chosen file straight to the shell's open.
   */
  override fun invoke(p0: File) {
    receiver.open(p0)
  }
}
