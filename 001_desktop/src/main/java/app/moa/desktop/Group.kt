package app.moa.desktop

/** 제목과 큰/작은 명령 목록을 가진 한 묶음 */
// big 이 null 이면 큰 명령 없음, cmds 는 small 의 다른 이름.
class Group(val title: String, big: List<Cmd>? = emptyList(), small: List<Cmd> = emptyList(), cmds: List<Cmd> = small) {
    val big = big.orEmpty()
    val small = cmds
}
