/*
 * Picks an icon id for a ribbon label. The label is checked against an ordered list of keyword
 * rules, and the first rule whose keyword appears anywhere in the label wins. If no keyword
 * matches, the tab name chooses a default. The list has no lookup index, so rule order alone
 * settles a label that holds several keywords. A short keyword placed early shadows every later
 * rule it overlaps, and a keyword that is listed again further down can never be reached by its
 * later entry.
 */
package app.moa.desktop

/**
 * 리본 라벨 → 아이콘 매핑. 라벨 문구에 포함된 키워드 중 먼저 나오는 규칙의 Icons id를
 * 고르고, 맞는 키워드가 없으면 탭별 기본값을 쓴다.
 */
object Icons {
    // contains 매칭이라 라벨에 키워드가 포함되면 적용. 앞선 규칙이 우선.
    private val rules: List<Pair<String, String>> = listOf(
        // 편집
        "되돌리기" to "undo", "다시 실행" to "redo",
        "오려" to "cut", "복사하기" to "copy",
        "골라 붙이기" to "paste", "붙이기" to "paste", "모양 복사" to "painter",
        "모두 선택" to "selectall", "블록" to "selectall",
        "찾아 바꾸기" to "replace", "다시 찾기" to "find", "찾아가기" to "goto", "찾기" to "find",
        "지우기" to "deleterow",
        "대문자" to "case", "글자 바꾸기" to "case",
        // 서식·보기
        "한자" to "charshape", "정렬" to "sort",
        "확대" to "zoomin", "쪽 윤곽" to "fitpage", "여러 쪽" to "columns",
        "부호" to "marks", "표시/숨기기" to "marks", "투명 선" to "border", "격자" to "grid",
        "안내선" to "ruler", "눈금자" to "ruler",
        "보기 색" to "highlight", "도구 상자" to "settings",
        "작업 창" to "columns", "문서 창" to "fitwidth", "화면 나누기" to "columns",
        "창 배열" to "columns", "창 목록" to "next",
        // 삽입
        "도형" to "shape", "그림자" to "shape", "그리기" to "shape",
        "그림" to "image", "사진" to "image", "문자표" to "symbol", "글머리표" to "bullets", "표" to "table", "차트" to "chart",
        "글상자" to "textbox", "멀티미디어" to "image", "수식" to "equation",
        "글맵시" to "textbox", "필드" to "bookmark", "양식" to "cellformat",
        "캡션" to "textbox", "문단 띠" to "border", "상용구" to "textbox",
        "입력 도우미" to "textbox", "겹치기" to "symbol", "로마자" to "case",
        "채우기" to "autofill", "각주" to "footnote", "미주" to "endnote",
        "주석" to "footnote", "날짜" to "date", "덧말" to "comment",
        "끼워 넣기" to "open",
        // 개체 / 주석 / 문자
        "문자표" to "symbol", "메모" to "comment", "상호 참조" to "link",
        "책갈피" to "bookmark", "하이퍼링크" to "link",
        // 모양
        "글자 모양" to "charshape", "문단 모양" to "parashape",
        "첫 글자" to "charshape", "글머리표" to "bullets",
        "문단 번호" to "numbering", "개요" to "numbering",
        "수준" to "indent", "스타일" to "style",
        // 표
        "개체 속성" to "cellformat",
        // 쪽
        "편집 용지" to "pagesetup", "글자 방향" to "orientation",
        "쪽 테두리" to "pageborder", "바탕쪽" to "master", "머리말" to "header",
        "쪽 번호" to "pagenum", "새 번호" to "pagenum", "감추기" to "marks",
        "줄 번호" to "numbering", "쪽 나누기" to "pagebreak",
        "단 나누기" to "columns", "구역" to "pagebreak", "단축키" to "key", "단" to "columns",
        "쪽 복사" to "copy", "쪽 지우기" to "deleterow", "원고지" to "grid",
        "라벨" to "papersize",
        // 파일 / 도구
        "암호" to "key", "배포용" to "key", "개인 정보" to "key", "보안" to "key",
        "교정" to "spell", "변경" to "track", "이력" to "track",
        "비교" to "compare", "맞춤법" to "spell", "사전" to "docinfo",
        "번역" to "link", "빠른 교정" to "spell", "메일 머지" to "merge",
        "매크로" to "macro", "차례" to "bullets", "색인" to "bookmark",
        "참고 문헌" to "docinfo", "계산" to "sum", "문서 찾기" to "find",
        "프레젠테이션" to "fullscreen", "글자판" to "key",
        "사용자 설정" to "settings", "환경 설정" to "settings",
        // 표
        "스킨" to "highlight", "셀" to "cellformat",
        "줄/칸 추가" to "insertrow", "줄/칸 지우" to "deleterow", "합치기" to "merge",
        "나누기" to "pagebreak", "쉼표" to "numformat", "자릿점" to "numformat",
        "선 모양" to "border", "같은 크기" to "fitwidth",
        "본문과의 배치" to "textbox", "묶기" to "merge", "풀기" to "merge",
        // 일반
        "순서" to "sort", "맞춤" to "aligncenter", "회전" to "redo", "보호" to "key",
        "이동" to "next",
        // 파일 / 도움말
        "새 문서" to "new", "문서마당" to "new", "시작 도우미" to "home",
        "불러오기" to "open", "PDF" to "pdf", "다른 이름" to "saveas", "저장" to "save",
        "문서 정보" to "docinfo", "DAISY" to "docinfo", "CCL" to "docinfo", "공공누리" to "docinfo",
        "점자" to "charshape", "보내기" to "link", "미리 보기" to "fitpage", "인쇄" to "print",
        "최근" to "open", "닫기" to "close", "끝" to "close", "XML" to "docinfo",
        "정보" to "info", "단축키" to "key", "등록" to "key", "라이선스" to "docinfo",
        "지원" to "info", "새로운 기능" to "info", "사용 안내" to "info", "변환" to "open",
    )

    /** [name]과 [tab]에 대해 적용할 Icons id. */
    fun forName(name: String, tab: String): String {
        // Rules are scanned in list order with a case-sensitive substring test, so "PDF" or "XML"
        // match only in upper case. For example, "찾아 바꾸기" passes every earlier keyword and matches
        // its own rule, giving "replace" before the shorter "찾기" is tried. "표 나누기" instead stops
        // at "표" in the insert group and returns "table", so the later "나누기" rule never applies to
        // it. Every keyword is non-empty, so an empty name matches nothing and falls through.
        rules.firstOrNull { name.contains(it.first) }?.let { return it.second }
        // This is reached only when no keyword matched. It maps a known tab to its default icon
        // id, and any other tab, including an empty one, gets "info".
        return when (tab) {
            "편집" -> "selectall"; "서식" -> "charshape"; "쪽" -> "pagesetup"
            "표" -> "table"; "그리기" -> "shape"; "보안" -> "key"
            "파일" -> "docinfo"; "검토" -> "spell"; "보기" -> "fitpage"
            "도구" -> "settings"; "입력" -> "textbox"
            else -> "info"
        }
    }
}
