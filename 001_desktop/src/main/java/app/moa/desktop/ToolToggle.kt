package app.moa.desktop

/** 선택 가능한 도구 버튼. on/off 시 색을 전환한다. */
class ToolToggle(val ico: Ico, tip: String, act: () -> Unit) :
    MButton(null, ico, BtnStyle.TOOL, tip, act) {
    /**
     * Setting this recolours the icon and repaints, but never runs act.
     */
    var on = false
        set(v) { field = v; selectedLook = v; ico.color = if (v) Moa.accentDeep else Moa.inkSoft; repaint() }
}
