package app.moa.desktop

/** 고르게 배분용 — 슬라이드 객체를 x 좌표 순으로 정렬 */
class DistributeXComparator : Comparator<SBox> { override fun compare(a: SBox, b: SBox) = compareValues(a.bounds().x, b.bounds().x) }
