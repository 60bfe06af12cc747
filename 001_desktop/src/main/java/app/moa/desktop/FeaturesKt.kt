package app.moa.desktop

/**
 * 한컴 이름을 MOA에서 읽기 쉬운 이름으로 바꾸는 단어 치환 규칙들.
 */
internal val rename: List<Pair<String, String>> = listOf(
    "한/워드 문서" to "워드 문서",
    "한/셀 문서" to "표 문서",
    "한/쇼 문서" to "발표 문서",
    "한/글 정보" to "모아 정보",
    "한/글 문서" to "모아 문서",
    "한/글 문자표" to "모아 문자표",
    "한컴 사전" to "사전",
    "한글 인쇄 관리자" to "인쇄 관리자",
    "한컴 기본 설정" to "기본 설정",
    "한컴오피스 추가 기능" to "추가 기능",
)
