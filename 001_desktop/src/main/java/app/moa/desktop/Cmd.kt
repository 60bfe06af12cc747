package app.moa.desktop

import javax.swing.JComponent

/** 한 명령의 명세. 002의 호출부가 쓰는 다른 이름(onClick·action, onPopup·onPick·popup·onSelect,
 *  pressed·on·checked·active)은 act, menu, isOn 으로 모인다. */
class Cmd(
    val label: String,
    val icon: String,
    tip: String? = label,
    val ready: Boolean = true,
    isOn: (() -> Boolean)? = null,      // 토글 상태
    val enabled: (() -> Boolean)? = null,   // 활성 조건
    menu: ((JComponent) -> Unit)? = null, // 드롭다운
    onClick: (() -> Unit)? = null, action: (() -> Unit)? = null,
    onPopup: ((JComponent) -> Unit)? = null, onPick: ((JComponent) -> Unit)? = null,
    popup: ((JComponent) -> Unit)? = null, onSelect: ((JComponent) -> Unit)? = null,
    pressed: (() -> Boolean)? = null, on: (() -> Boolean)? = null,
    checked: (() -> Boolean)? = null, active: (() -> Boolean)? = null,
    act: () -> Unit = {},
) {
    val tip = tip ?: label
    val isOn = isOn ?: pressed ?: on ?: checked ?: active
    val menu = menu ?: onPopup ?: onPick ?: popup ?: onSelect
    val act = onClick ?: action ?: act
}
