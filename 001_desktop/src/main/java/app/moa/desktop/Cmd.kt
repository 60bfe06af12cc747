package app.moa.desktop

import javax.swing.JComponent

/** 한 명령의 명세. */
class Cmd(
    val label: String,
    val icon: String,
    val tip: String = label,
    val ready: Boolean = true,
    val isOn: (() -> Boolean)? = null,      // 토글 상태
    val enabled: (() -> Boolean)? = null,   // 활성 조건
    val menu: ((JComponent) -> Unit)? = null, // 드롭다운
    val act: () -> Unit = {},
)
