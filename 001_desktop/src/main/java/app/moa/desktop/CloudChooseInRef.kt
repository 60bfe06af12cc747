package app.moa.desktop

import java.io.File

/** 구름 쪽에서 준 위치에서 파일을 고르게 한다. */
internal class CloudChooseInRef(private val receiver: MoaShell) : (File) -> Unit {
  /**
   * Passes the given location unchanged to the shell's chooseIn.
   */
  override fun invoke(p0: File) {
    receiver.chooseIn(p0)
  }
}
