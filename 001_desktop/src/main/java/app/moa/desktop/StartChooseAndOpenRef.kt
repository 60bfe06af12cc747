package app.moa.desktop

/** 시작 화면에서 파일을 골라 열게 한다 — 여는 일은 창이 맡는다. */
internal class StartChooseAndOpenRef(private val receiver: MoaShell) : () -> Unit {
  /**
   * Both choosing and opening are left entirely to the shell.
   */
  override fun invoke() {
    receiver.chooseAndOpen()
  }
}
