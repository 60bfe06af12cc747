package app.moa.desktop

/** 한 장을 떠날 때 그 장의 체류 시간을 쌓인 값에 더하는 합산 함수. */
internal val slideShowLeaveSlide: (Long, Long) -> Long = Long::plus
