package app.moa.desktop

import app.docviewer.api.Align
import java.time.LocalDate

/** 양식 모음. 글은 한국어로 적고 `{오늘}` 은 오늘 날짜로 채운다. 글자는 tr() 로 현재 로케일에 맞게 번역한다.
 *  종류는 [Kind] — 문서·표·발표. */
object Templates {

    /** 어떤 작성기로 여는 양식인지. */
    enum class Kind(val label: String) { DOC("MoaHWP"), SHEET("MoaSheet"), SLIDE("MoaSlide") }

    /**
     * One template entry. Only the DOC path uses build, which defaults to a one-block empty
     * document. cells is set only by sheet() and deck only by slides(). The other argument is left
     * null. Each content source is a lambda, so it runs again on every open and picks up the
     * current locale and today's date. The doc() overload passes tone both as the card colour and
     * as the accent of labels and chapter titles.
     */
    class T(val name: String, val desc: String, val category: String,
            val kind: Kind = Kind.DOC,
            val tone: Int = 0xFF2A62C4.toInt(),
            val build: () -> EDoc = { EDoc() },
            val cells: (() -> List<Triple<Int, Int, String>>)? = null,
            val deck: (() -> Deck)? = null)

    /**
     * The category argument of every entry must equal one of these strings. The value "표·발표" is
     * hard-wired into sheet() and slides().
     */
    val categories: List<String> = listOf("업무", "공공·학교", "생활·개인", "표·발표")

    // 양식 강조 색.
    private val ink = 0xFF1C2230.toInt()
    /**
     * A hex literal with the top byte set exceeds Int range, so Kotlin types it as Long. toInt()
     * keeps the low 32 bits and yields a negative Int whose top byte is 0xFF.
     */
    private val navy = 0xFF1B2A6B.toInt()
    private val blue = 0xFF2A62C4.toInt()
    private val red = 0xFFB81C25.toInt()
    private val green = 0xFF187A42.toInt()
    private val orange = 0xFFB4511A.toInt()
    private val purple = 0xFF5B3FC4.toInt()
    private val gray = 0xFF6E7583.toInt()

    /** 빈 문서 한 장. */
    val blank: T = T("빈 문서", "A4 · 바로 쓰기", "업무")

    /**
     * Called freshly by every builder, so a template opened after midnight shows the new day.
     */
    private fun today(): String {
        // Uses the system clock and default time zone. Month and day are not zero-padded: month 3,
        // day 5 of year Y gives "Y. 3. 5.".
        val d = LocalDate.now()
        return "${d.year}. ${d.monthValue}. ${d.dayOfMonth}."
    }

    /** 문단 1개(런 1개). 글이 비면 런 없이 서식만 둔다. */
    private fun para(text: String, f: CharFmt, pf: ParaFmt): EPara =
        EPara(pfmt = pf, endFmt = f).also { if (text.isNotEmpty()) it.insert(0, text, f) }
    /** 번역한 뒤 `{오늘}` 을 오늘 날짜로 바꾼다. */
    private fun docText(s: String): String = tr(s).replace("{오늘}", today())

    /** 문단 1개, 런 여럿 (부분 서식). */
    private fun runs(pf: ParaFmt, vararg r: Pair<String, CharFmt>): EPara =
        EPara(pfmt = pf).also { p -> for ((t, f) in r) p.insert(p.length, t, f) }

    /** 문서 빌더 ─ 줄 머리로 서식을 고른다: `#` 제목, `@` 부제, `##` 장 제목, `-` 항목, `>` 오른쪽 정렬,
     *  `^` 가운데 강조, `~` 작은 회색 글, `= 라벨|값` 머리 항목. [body]/[head] 글꼴은 한국어 로케일에서만 싣는다. */
    private fun doc(accent: Int, body: String? = null, head: String? = null,
                    size: Float = 10.5f, vararg lines: String): EDoc {
        // Outside the Korean locale every font argument collapses to null, so CharFmt keeps its
        // default face. In Korean the name is passed to FontPack.koName, and the given name is
        // kept when that returns null.
        fun font(m: String?) = if (!I18n.isKo()) null else m?.let { FontPack.koName(it) ?: it }
        val bf = font(body)
        // When head is null, headings reuse the already resolved body font.
        val hf = font(head ?: bf)
        // base is the body format. "- ", ">" and plain lines use it unchanged, and "^" and "="
        // lines derive from it through copy().
        val base = CharFmt(size.toFloat(), color = ink, font = bf)
        // Each raw line becomes exactly one paragraph, in order. A prefix only matches with its
        // trailing space. "# x" and "## x" never collide, because the second character of "## " is
        // not a space. A bare "-" or "#" falls through to the plain-text branch.
        val paras = lines.mapTo(ArrayList<EBlock>()) { raw ->
            when {
                // The title is fixed at 22pt whatever size is passed, so only body-relative lines
                // scale with size.
                raw.startsWith("# ") -> para(docText(raw.substring(2)),
                    CharFmt(22f, bold = true, color = ink, font = hf),
                    ParaFmt(align = Align.CENTER, spaceAfter = 6f))
                // The subtitle gets the widest spaceAfter of all prefixes, which separates the
                // title block from the body.
                raw.startsWith("@ ") -> para(docText(raw.substring(2)),
                    CharFmt(10f, color = gray, font = bf), ParaFmt(align = Align.CENTER, spaceAfter = 20f))
                // Chapter titles take the accent colour, which is why tone differs per template.
                raw.startsWith("## ") -> para(docText(raw.substring(3)),
                    CharFmt(13.5f, bold = true, color = accent, font = hf),
                    ParaFmt(spaceBefore = 12f, spaceAfter = 5f))
                // A "- " line with nothing after it becomes an empty paragraph with no run,
                // indented and ready to type into.
                raw.startsWith("- ") -> para(docText(raw.substring(2)), base, ParaFmt(indentLeft = 12f, lineSpacing = 170))
                // ^ 가운데 정렬, 조금 크고 굵게.
                raw.startsWith("^ ") -> para(docText(raw.substring(2)),
                    base.copy(size = size + 2f, bold = true, font = hf), ParaFmt(align = Align.CENTER, lineSpacing = 170, spaceBefore = 10f))
                // > 오른쪽 정렬 — 서명·날짜 줄.
                raw.startsWith("> ") -> para(docText(raw.substring(2)), base,
                    ParaFmt(align = Align.RIGHT, lineSpacing = 170))
                // Used for small captions such as a notice header or a cut line.
                raw.startsWith("~ ") -> para(docText(raw.substring(2)),
                    CharFmt(9f, color = gray, font = bf), ParaFmt(lineSpacing = 160))
                // = "라벨|값" — 라벨은 굵게 강조색, 값은 본문. 한국어면 라벨 폭을 전각 공백으로 맞춘다.
                raw.startsWith("= ") -> {
                    // With limit 2, only the first '|' splits. "1단계|준비 (  월  일 ~   월  일)" gives k
                    // = "1단계" and the rest as v. A line with no '|' leaves v as "".
                    val (k, v) = raw.substring(2).split('|', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    EPara(pfmt = ParaFmt(lineSpacing = 180)).also { p ->
                        val label = if (I18n.isKo()) k.padEnd(6, '　') else docText(k)
                        // Two ASCII spaces follow the padded label, and the value run is appended
                        // at p.length so it lands after them.
                        p.insert(0, "$label  ", base.copy(bold = true, color = accent))
                        // 값이 비면 공백 하나를 넣는다.
                        p.insert(p.length, docText(v).ifEmpty { " " }, base)
                    }
                }
                // An empty line still carries base as endFmt, so text typed into the blank
                // paragraph uses body format rather than the EPara default.
                raw.isEmpty() -> para("", base, ParaFmt(lineSpacing = 170))
                else -> para(docText(raw), base, ParaFmt(lineSpacing = 170))
            }
        }
        // This only triggers when no lines are passed, so the returned document always has at
        // least one block.
        if (paras.isEmpty()) paras.add(EPara())
        return EDoc(blocks = paras)
    }

    // 문서 양식 한 장 — 열 때마다 lines 로 문서를 만든다.
    private fun doc(name: String, desc: String, cat: String, tone: Int, body: String? = null, head: String? = null,
                    size: Float = 10.5f, vararg lines: String) =
        T(name, desc, cat, Kind.DOC, tone, { doc(tone, body, head, size, *lines) })

    // 시트 양식 한 장 ─ (행, 열) 셀. 글자는 여는 즉시 현재 로케일로 번역, 수식은 그대로.
    private fun sheet(name: String, desc: String, tone: Int,
                      cells: () -> List<Triple<Int, Int, String>>) =
        T(name, desc, "표·발표", Kind.SHEET, tone, cells = cells)
    /**
     * ri and ci are zero-based list positions, so list row ri is sheet row ri+1. In the 가계부 sheet,
     * list index 1 writes "=D2-E2" into (1, 5), which is F2. Its last list, index 8, is row 9, so
     * "=SUM(D2:D7)" lands in D9. The two listOf("") rows produce no cells because empty strings
     * are dropped.
     */
    private fun rows(vararg r: List<String>): List<Triple<Int, Int, String>> =
        r.flatMapIndexed { ri, row -> row.mapIndexedNotNull { ci, v ->
            // 수식은 그대로, 글자만 번역.
            if (v.isEmpty()) null else Triple(ri, ci, if (v.startsWith("=")) v else tr(v))
        } }

    // 발표 양식 한 장 ─ 장별 (레이아웃, 제목, 본문) + 테마. 글자는 현재 로케일로 번역(본문은 줄바꿈 보존).
    private fun slides(name: String, desc: String, tone: Int, theme: Deck.Theme,
                       vararg s: Slide) =
        T(name, desc, "표·발표", Kind.SLIDE, tone,
            deck = { Deck(s.map {
                // Translation is written into the result of copy(), not into the Slide objects
                // stored in all. Those keep their original text for the next open.
                it.copy().also { c ->
                    c.title = tr(c.title)
                    // The body is translated line by line so each "• " marker survives. {오늘} is
                    // replaced after translation, but only in the body; the title gets tr() alone.
                    c.body = c.body.split('\n').joinToString("\n") { bl -> bulletLine(bl).replace("{오늘}", today()) } } }.toCollection(ArrayList()))
                .also { d -> d.theme = theme } })

    /** 본문 한 줄의 번역 — "• " 글머리는 보존. */
    private fun bulletLine(line: String): String =
        if (line.startsWith("• ")) "• " + tr(line.substring(2)) else tr(line)

    /**
     * Built once when the object initialises. Insertion order is display order within each
     * category. featured, recent() and used() find entries by name with firstOrNull, so a repeated
     * name would shadow any later entry with that name.
     */
    val all: List<T> = buildList {
        // ── 업무 ────────────────────────────────────────────────────────────────
        add(doc("보고서", "제목 · 개요 · 현황 · 방안", "업무", blue,
            null, null, 10.5f,
            "# 보고서 제목",
            "@ {오늘}  ·  작성: ○○○",
            "## 1. 개요",
            "이 보고서의 목적과 배경을 두세 문장으로 적습니다.",
            "## 2. 현황",
            "지금 상황을 숫자와 함께 정리합니다.",
            "## 3. 개선 방안",
            "- 가. 첫째 방안",
            "- 나. 둘째 방안",
            "## 4. 기대 효과",
            "방안을 실행했을 때 달라지는 점을 적습니다."))
        // Only a body font is given here, so headings fall back to it through head ?: bf.
        add(doc("기획안", "배경 · 목표 · 일정 · 예산", "업무", blue,
            "Nanum Gothic", null, 10.5f,
            "# ○○ 기획안",
            "@ {오늘}  ·  기획: ○○팀 ○○○",
            "## 1. 추진 배경",
            "왜 이 일이 필요한지 적습니다.",
            "## 2. 목표",
            "- 정량 목표: ",
            "- 정성 목표: ",
            "## 3. 주요 내용",
            "- 가. ",
            "- 나. ",
            "- 다. ",
            "## 4. 추진 일정",
            "= 1단계|준비 (  월  일 ~   월  일)",
            "= 2단계|실행 (  월  일 ~   월  일)",
            "= 3단계|평가 (  월  일 ~   월  일)",
            "## 5. 예산",
            "= 합계|     원",
            "## 6. 기대 효과",
            ""))
        // The date in the "= 일시" value is filled by docText, because values always go through it
        // even in Korean.
        add(doc("회의록", "일시 · 참석자 · 결정 사항", "업무", navy, null, null, 10.5f,
            "# 회의록",
            "",
            "= 일시|{오늘} 오전 10:00",
            "= 장소|3층 회의실",
            "= 참석|○○○, ○○○, ○○○",
            "= 작성|○○○",
            "## 안건",
            "- 1. ",
            "## 논의 내용",
            "- ",
            "## 결정 사항",
            "- ",
            "## 다음 할 일",
            "- 담당: ○○○ / 기한: "))
        add(doc("주간 업무 보고", "지난주 한 일 · 이번 주 할 일", "업무", blue, null, null, 10.5f,
            "# 주간 업무 보고",
            "@ {오늘}  ·  ○○팀 ○○○",
            "## 지난주 한 일",
            "- ",
            "- ",
            "## 이번 주 할 일",
            "- ",
            "- ",
            "## 문제 · 도움이 필요한 일",
            "- ",
            "## 기타",
            ""))
        add(doc("업무 일지", "날짜 · 오늘 한 일 · 특이 사항", "업무", navy, null, null, 10.5f,
            "# 업무 일지",
            "",
            "= 날짜|{오늘}",
            "= 작성자|",
            "## 오늘 한 일",
            "- 09:00  ",
            "- 11:00  ",
            "- 14:00  ",
            "- 16:00  ",
            "## 내일 할 일",
            "- ",
            "## 특이 사항",
            ""))
        // The leading "~ " line renders as a small grey caption above the title.
        add(doc("보도자료", "제목 · 리드 · 본문 · 문의", "업무", red, null, null, 10.5f,
            "~ 보도자료  ·  배포 즉시 보도해 주시기 바랍니다",
            "",
            "# ○○, ○○○ 출시",
            "@ ― 한 줄로 핵심을 요약하는 부제 ―",
            "(서울={오늘}) ○○는 ○일 ○○○를 출시한다고 밝혔다.",
            "",
            "두 번째 문단에는 배경과 숫자를 적습니다.",
            "",
            "세 번째 문단에는 담당자의 말을 따옴표로 적습니다.",
            "## 문의",
            "= 담당|○○팀 ○○○",
            "= 전화|",
            "= 메일|"))
        // The final "> " line puts both signature blocks on one right-aligned paragraph.
        add(doc("인수인계서", "업무 · 진행 중인 일 · 자료 위치", "업무", navy, null, null, 10.5f,
            "# 업무 인수인계서",
            "",
            "= 인계자|",
            "= 인수자|",
            "= 인계일|{오늘}",
            "## 1. 담당 업무",
            "- ",
            "## 2. 진행 중인 일",
            "- ",
            "## 3. 자료 · 파일 위치",
            "- ",
            "## 4. 연락처",
            "- ",
            "",
            "> 인계자 ○○○ (서명)      인수자 ○○○ (서명)"))
        add(doc("출장 보고서", "출장 개요 · 내용 · 결과", "업무", blue, null, null, 10.5f,
            "# 출장 보고서",
            "",
            "= 출장자|",
            "= 기간|  월  일 ~   월  일",
            "= 출장지|",
            "= 목적|",
            "## 주요 내용",
            "- ",
            "## 결과 · 성과",
            "- ",
            "## 후속 조치",
            "- ",
            "",
            "> {오늘}  보고자 ○○○"))
        // The "= 합계" line reuses the label format inside the list, so the total stands out with
        // the accent colour.
        add(doc("견적 안내", "품목 · 금액 · 조건", "업무", green, null, null, 10.5f,
            "# 견 적 서",
            "",
            "= 받는 곳|○○○ 귀하",
            "= 견적일|{오늘}",
            "= 유효 기간|견적일로부터 30일",
            "## 견적 내용",
            "- 1. 품목 ○○ / 수량 1 / 금액     원",
            "- 2. ",
            "= 합계|     원 (부가세 별도)",
            "## 조건",
            "- 납기: ",
            "- 결제: ",
            "",
            "> 회사명 ○○○  대표 ○○○ (인)"))
        // ── 공공·학교 ────────────────────────────────────────────────────────────
        // 공문 — 라벨만 굵게 하는 부분 서식이 있어 문단을 직접 짠다.
        add(T("공문", "수신 · 제목 · 본문 · 붙임", "공공·학교", Kind.DOC, ink, {
            // Only bold is set; the size and colour of this format are whatever CharFmt defaults
            // to.
            val label = CharFmt(bold = true)
            // Assembled by hand, without doc(), so no ink colour or locale-dependent font is
            // applied. The date enters through the I18n.tf placeholder {0} rather than {오늘}, and
            // each run is translated separately with tr().
            EDoc(blocks = arrayListOf<EBlock>(
                para(tr("○○기관"), CharFmt(20f, bold = true),
                    ParaFmt(align = Align.CENTER, spaceAfter = 18f)),
                runs(ParaFmt(lineSpacing = 180), tr("수신  ") to label, tr("수신자 참조") to CharFmt.DEFAULT),
                runs(ParaFmt(lineSpacing = 180), tr("(경유)") to label),
                runs(ParaFmt(lineSpacing = 180, spaceAfter = 10f),
                    tr("제목  ") to label, tr("○○○○ 협조 요청") to CharFmt.DEFAULT),
                para(I18n.tf("1. 관련: ○○과-1234({0})", today()), CharFmt.DEFAULT,
                    ParaFmt(lineSpacing = 180)),
                para(tr("2. 위 호와 관련하여 다음과 같이 협조를 요청합니다."), CharFmt.DEFAULT,
                    ParaFmt(lineSpacing = 180)),
                para(tr("  가. 기간: "), CharFmt.DEFAULT, ParaFmt(lineSpacing = 180, indentLeft = 10f)),
                para(tr("  나. 내용: "), CharFmt.DEFAULT,
                    ParaFmt(lineSpacing = 180, indentLeft = 10f, spaceAfter = 12f)),
                runs(ParaFmt(lineSpacing = 180), tr("붙임  ") to label, tr("○○○ 1부.  끝.") to CharFmt.DEFAULT),
                para("", CharFmt.DEFAULT, ParaFmt.DEFAULT),
                para("", CharFmt.DEFAULT, ParaFmt.DEFAULT),
                para(tr("○○기관장"), CharFmt(16f, bold = true),
                    ParaFmt(align = Align.CENTER, spaceBefore = 20f))))
        }))
        // The "~ " dashed line gives a small grey cut line above a reply slip built from "=" rows.
        add(doc("가정통신문", "학교에서 가정으로 보내는 안내", "공공·학교", orange,
            "Gowun Dodum", null, 11f,
            "~ 가정통신문 제   호",
            "",
            "# ○○ 안내",
            "@ ○○초등학교  ·  {오늘}",
            "학부모님, 안녕하십니까. 늘 학교 교육에 관심을 가져 주셔서 감사합니다.",
            "다음과 같이 ○○를 안내해 드리오니 가정에서도 함께 살펴 주시기 바랍니다.",
            "## 안내 내용",
            "= 일시|",
            "= 장소|",
            "= 준비물|",
            "## 부탁 말씀",
            "- ",
            "",
            "^ ○○초등학교장",
            "",
            "~ ✂ - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -",
            "= 학년 반|      학년      반",
            "= 학생 이름|",
            "= 보호자|                (서명)"))
        // A separate head font applies to "#" and "^" lines, while "=" labels stay in the body
        // font.
        add(doc("공지 안내문", "알림 · 일정 · 문의", "공공·학교", red, "Nanum Gothic", "Black Han Sans", 11f,
            "# 알 려 드 립 니 다",
            "",
            "^ ○○ 안내",
            "",
            "= 언제|{오늘} (  ) 오전 10시",
            "= 어디서|",
            "= 대상|",
            "= 내용|",
            "",
            "## 꼭 지켜 주세요",
            "- ",
            "- ",
            "",
            "> 문의  ○○○ (☎ 000-0000)"))
        // The times in the headings are plain text inside the heading strings.
        add(doc("수업 지도안", "단원 · 목표 · 활동 · 평가", "공공·학교", green,
            null, null, 10.5f,
            "# ○학년 ○○과 교수·학습 과정안",
            "",
            "= 단원|",
            "= 차시|  /  차시",
            "= 학습 목표|",
            "= 준비물|",
            "## 도입 (5분)",
            "- 동기 유발: ",
            "- 학습 목표 확인",
            "## 전개 (30분)",
            "- 활동 1: ",
            "- 활동 2: ",
            "- 활동 3: ",
            "## 정리 (5분)",
            "- 배운 내용 정리",
            "- 차시 예고",
            "## 평가",
            "- 평가 방법: ",
            "- 평가 기준: "))
        // The empty lines after each heading leave blank body paragraphs to write in.
        add(doc("체험학습 보고서", "어디 · 무엇을 · 느낀 점", "공공·학교", green,
            "Gowun Dodum", null, 11f,
            "# 체험학습 보고서",
            "",
            "= 이름|      학년      반      번",
            "= 기간|",
            "= 장소|",
            "= 함께 간 사람|",
            "## 한 일",
            "",
            "## 새로 알게 된 점",
            "",
            "## 느낀 점",
            ""))
        // The "@ " line sits directly under the title, and no blank line separates it from the "="
        // rows.
        add(doc("독후감", "책 정보 · 줄거리 · 생각", "공공·학교", purple,
            "Gowun Batang", null, 11f,
            "# 『책 제목』을 읽고",
            "@ ○학년 ○반 ○○○",
            "= 지은이|",
            "= 출판사|",
            "## 책을 고른 까닭",
            "",
            "## 줄거리",
            "",
            "## 기억에 남는 장면",
            "",
            "## 나의 생각",
            ""))
        // ── 생활·개인 ────────────────────────────────────────────────────────────
        add(doc("편지", "받는 분 · 본문 · 맺음말", "생활·개인", red, "Gowun Batang", null, 11f,
            "> {오늘}",
            "",
            "○○○ 님께",
            "",
            "안녕하세요. 이곳에 전하고 싶은 이야기를 적어 주세요.",
            "",
            "늘 건강하시길 바랍니다.",
            "",
            "> ○○○ 드림"))
        // The spaced title letters are literal spaces, not letter-spacing.
        add(doc("이력서", "인적 사항 · 학력 · 경력 · 자격", "생활·개인", red, "Nanum Gothic", null, 10.5f,
            "# 이 력 서",
            "",
            "= 이름|",
            "= 생년월일|",
            "= 연락처|",
            "= 이메일|",
            "= 주소|",
            "## 학력",
            "- 20  .  ~ 20  .   ○○대학교 ○○학과 졸업",
            "## 경력",
            "- 20  .  ~ 20  .   ○○회사 ○○팀 (담당 업무)",
            "## 자격 · 면허",
            "- 20  .    ○○○ (발급 기관)",
            "## 수상 · 활동",
            "- ",
            "",
            "위에 적은 내용은 사실과 다름없습니다.",
            "> {오늘}   ○○○ (인)"))
        // Headings use a different face from the body, as a second font argument is given.
        add(doc("자기소개서", "성장 과정 · 지원 동기 · 포부", "생활·개인", blue, "Nanum Myeongjo", "Nanum Gothic", 11f,
            "# 자기소개서",
            "@ 지원자 ○○○  ·  지원 분야 ○○",
            "## 1. 성장 과정",
            "",
            "## 2. 성격의 장단점",
            "",
            "## 3. 지원 동기",
            "",
            "## 4. 입사 후 포부",
            ""))
        // Two consecutive empty lines leave extra room before the closing sentence.
        add(doc("경위서", "일시 · 경위 · 재발 방지", "생활·개인", ink, null, null, 10.5f,
            "# 경 위 서",
            "",
            "= 소속|",
            "= 이름|",
            "= 일시|",
            "= 장소|",
            "## 경위",
            "",
            "## 원인",
            "",
            "## 재발 방지 대책",
            "",
            "",
            "위와 같이 경위서를 제출합니다.",
            "> {오늘}   ○○○ (서명)"))
        // The closing "^" line is centred and bold at size+2, here 13pt.
        add(doc("사직서", "소속 · 사유 · 사직일", "생활·개인", ink, null, null, 11f,
            "# 사 직 서",
            "",
            "= 소속|",
            "= 직위|",
            "= 이름|",
            "= 입사일|",
            "= 사직 예정일|",
            "## 사직 사유",
            "",
            "",
            "위와 같은 사유로 사직하고자 하오니 허락하여 주시기 바랍니다.",
            "",
            "> {오늘}",
            "> 위 본인 ○○○ (인)",
            "",
            "^ ○○주식회사 대표이사 귀하"))
        // The "종류" value lists the choices in one run for the writer to strike out.
        add(doc("휴가 신청서", "기간 · 종류 · 사유", "생활·개인", green, null, null, 10.5f,
            "# 휴가 신청서",
            "",
            "= 소속|",
            "= 이름|",
            "= 종류|연차 · 반차 · 병가 · 경조사 · 기타",
            "= 기간|20  .   .   . ~ 20  .   .   . (   일)",
            "= 사유|",
            "= 비상 연락처|",
            "## 업무 대행",
            "= 대행자|",
            "= 인계 내용|",
            "",
            "> {오늘}   신청인 ○○○ (서명)"))
        // The same labels repeat under two headings; each becomes its own paragraph.
        add(doc("위임장", "위임인 · 수임인 · 위임 내용", "생활·개인", navy, null, null, 11f,
            "# 위 임 장",
            "",
            "## 위임인 (맡기는 사람)",
            "= 이름|",
            "= 생년월일|",
            "= 주소|",
            "= 연락처|",
            "## 수임인 (맡는 사람)",
            "= 이름|",
            "= 생년월일|",
            "= 주소|",
            "= 연락처|",
            "## 위임 내용",
            "",
            "",
            "위 사람에게 위 내용에 관한 모든 권한을 위임합니다.",
            "> {오늘}",
            "> 위임인 ○○○ (인)"))
        // At size 14 the "^" lines render at 16pt, while the "#" title stays at 22pt.
        add(doc("초대장", "행사 · 일시 · 장소", "생활·개인", purple,
            "Nanum Pen Script", "Nanum Brush Script", 14f,
            "",
            "# 초대합니다",
            "",
            "^ 소중한 분들을 모시고 작은 자리를 마련했어요.",
            "^ 바쁘시더라도 오셔서 자리를 빛내 주세요.",
            "",
            "^ 일시  ·  20  년   월   일 (  ) 오후   시",
            "^ 장소  ·  ",
            "",
            "^ ○○○ 드림"))
        // With size 16, "^" lines become 18pt, just below the fixed 22pt title.
        add(doc("감사 카드", "짧은 감사 인사", "생활·개인", orange,
            "Nanum Pen Script", "Nanum Brush Script", 16f,
            "",
            "",
            "# 고맙습니다",
            "",
            "^ ○○○ 님 덕분에 큰 힘이 되었어요.",
            "^ 마음을 담아 감사 인사를 전합니다.",
            "",
            "> {오늘}  ○○○"))
        // ── 표·발표 ──────────────────────────────────────────────────────────────
        add(sheet("가계부", "날짜 · 항목 · 수입 · 지출 · 잔액", green) {
            // 잔액·합계는 값이 아니라 수식.
            rows(listOf("날짜", "항목", "분류", "수입", "지출", "잔액", "메모"),
                listOf(LocalDate.now().withDayOfMonth(1).toString(), "월급", "수입", "2500000", "", "=D2-E2"),
                listOf("", "점심", "식비", "", "9000", "=F2+D3-E3"),
                listOf("", "교통 카드 충전", "교통", "", "30000", "=F3+D4-E4"),
                listOf("", "", "", "", "", "=F4+D5-E5"),
                listOf("", "", "", "", "", "=F5+D6-E6"),
                listOf(""), listOf(""),
                listOf("", "합계", "", "=SUM(D2:D7)", "=SUM(E2:E7)", "=D9-E9"))
        })
        // LocalDate.toString() gives an ISO yyyy-MM-dd string. That string does not start with
        // "=", so rows still passes it through tr().
        add(sheet("일정표", "날짜 · 할 일 · 담당 · 상태", blue) {
            // The status words in column E are plain strings and are translated, unlike formulas.
            rows(listOf("날짜", "시간", "할 일", "담당", "상태", "메모"),
                listOf(LocalDate.now().toString(), "10:00", "", "", "예정"),
                listOf("", "", "", "", "예정"),
                listOf("", "", "", "", "진행 중"),
                listOf("", "", "", "", "끝"))
        })
        // 1~10회는 C~L 열, 출석 수는 그 열을 센다.
        add(sheet("출석부", "이름 · 날짜별 출석 · 합계", green) {
            // The columns are 번호 A, 이름 B, 1회…10회 C…L and 출석 수 M. Person n is at list row n, which
            // is sheet row n+1, so n = 1 gives =COUNTA(C2:L2).
            val head = listOf("번호", "이름") + (1..10).map { "${it}회" } + listOf("출석 수")
            // The row number "$n" is a plain string, so it goes through tr(). The name and ten
            // session cells are empty and emit nothing, so each person row yields only the number
            // cell and the count formula.
            val people = (1..10).map { n ->
                listOf("$n", "") + List(10) { "" } + listOf("=COUNTA(C${n + 1}:L${n + 1})")
            }
            // head becomes list row 0, sheet row 1, which keeps people[n-1] on sheet row n+1 as
            // the formula expects.
            rows(head, *people.toTypedArray())
        })
        // 성적표 ─ 합계·평균 수식 + 과목 평균 행.
        add(sheet("성적표", "과목별 점수 · 평균", blue) {
            // Here r is already the sheet row: the five score rows are list indices 1 to 5, which
            // are sheet rows 2 to 6. For r = 2 the row holds six empties (A to F), then
            // "=SUM(B2:F2)" in G and "=ROUND(AVERAGE(B2:F2),1)" in H. The final row lands on sheet
            // row 7.
            rows(listOf("이름", "국어", "수학", "영어", "과학", "사회", "합계", "평균"),
                *(2..6).map { r -> listOf("", "", "", "", "", "",
                    "=SUM(B$r:F$r)", "=ROUND(AVERAGE(B$r:F$r),1)") }.toTypedArray(),
                listOf("과목 평균", "=ROUND(AVERAGE(B2:B6),1)", "=ROUND(AVERAGE(C2:C6),1)",
                    "=ROUND(AVERAGE(D2:D6),1)", "=ROUND(AVERAGE(E2:E6),1)", "=ROUND(AVERAGE(F2:F6),1)"))
        })
        // The Slide objects are built once when `all` is first initialised, but `{오늘}` in a body
        // is replaced with today's date after translation on each open, as in documents.
        add(slides("기본 발표", "표지 · 목차 · 내용 · 마무리", orange, Deck.Theme.MOA,
            Slide(Slide.Layout.TITLE, "발표 제목", "발표자 · {오늘}"),
            Slide(Slide.Layout.CONTENT, "목차", "1. 배경\n2. 내용\n3. 정리"),
            Slide(Slide.Layout.CONTENT, "배경", "• 첫째 내용\n• 둘째 내용\n• 셋째 내용"),
            Slide(Slide.Layout.CONTENT, "내용", "• \n• \n• "),
            Slide(Slide.Layout.SECTION, "감사합니다", "질문을 받겠습니다")))

        // The theme is assigned after the Deck is constructed, so every open gets the theme given
        // here.
        add(slides("사업 소개", "문제 · 해결 · 시장 · 계획", orange, Deck.Theme.INK,
            Slide(Slide.Layout.TITLE, "회사 이름", "한 줄로 말하는 우리 회사"),
            Slide(Slide.Layout.CONTENT, "문제", "• 사람들이 겪는 불편\n• 지금 쓰는 방법의 한계"),
            Slide(Slide.Layout.CONTENT, "해결", "• 우리 제품이 하는 일\n• 다른 점"),
            Slide(Slide.Layout.CONTENT, "시장", "• 시장 크기\n• 고객"),
            Slide(Slide.Layout.CONTENT, "앞으로의 계획", "• 1년 안에\n• 3년 안에"),
            Slide(Slide.Layout.SECTION, "함께해 주세요", "연락처 · 메일")))

        // An empty body still goes through split and bulletLine as a single empty line, so tr("")
        // is called once.
        add(slides("수업 발표", "주제 · 조사한 내용 · 느낀 점", orange, Deck.Theme.SKY,
            Slide(Slide.Layout.TITLE, "조사 주제", "○학년 ○반 ○모둠"),
            Slide(Slide.Layout.CONTENT, "왜 이 주제를 골랐나요?", "• "),
            Slide(Slide.Layout.CONTENT, "조사한 내용", "• \n• \n• "),
            Slide(Slide.Layout.CONTENT, "알게 된 점과 느낀 점", "• "),
            Slide(Slide.Layout.SECTION, "들어 주셔서 고맙습니다", "")))
    }

    /** 먼저 보여 줄 양식, 이 순서대로. */
    val featured: List<T>
        get() = listOf("보고서", "회의록", "공문", "이력서", "가계부", "기본 발표")
            .mapNotNull { n -> all.firstOrNull { it.name == n } }

    /**
     * A per-user preferences node. Under the key "recentTemplates", recent() reads a
     * newline-joined list of names and drops any that no longer match an entry in all, including
     * the "" produced by an empty value. used() moves the opened name to the front, removes its
     * older copy and keeps five names. Stored "A\nB" becomes "B\nA" after using B.
     */
    private val prefs = java.util.prefs.Preferences.userRoot().node("app/moa/desktop")

    /** 최근 이용한 양식, 새것부터 많아야 5개. */
    fun recent(): List<T> =
        prefs.get("recentTemplates", "").split('\n').mapNotNull { n -> all.firstOrNull { it.name == n } }

    /** 양식을 열 때 최근 목록 맨 앞에 적는다. */
    fun used(t: T) = prefs.put("recentTemplates",
        (listOf(t.name) + recent().map { it.name }.filter { it != t.name }).take(5).joinToString("\n"))
}
