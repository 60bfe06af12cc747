package app.moa.desktop

/** 리본에서 아직 준비되지 않은 기능을 누르면 창이 알린다. */
internal class RibbonNotReadyRef(private val receiver: MoaShell) : (String) -> Unit {
  /**
   * Passes the feature text on so the shell can report it.
   */
  override fun invoke(p0: String) {
    receiver.notReady(p0)
  }
}
