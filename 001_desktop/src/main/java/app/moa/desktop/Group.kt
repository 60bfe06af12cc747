package app.moa.desktop

/** 제목과 큰/작은 명령 목록을 가진 한 묶음 */
class Group(val title: String, val big: List<Cmd> = emptyList(), val small: List<Cmd> = emptyList())
