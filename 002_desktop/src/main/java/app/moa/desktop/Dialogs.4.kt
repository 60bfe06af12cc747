/*
 * Builds the editor's modal dialogs and one-shot commands for the page background, printing and
 * page setup, and each one passes its result to an EditorView call. The page functions read
 * ed.curPageSetup, change fields with copy and hand the result to ed.setPage. They convert between
 * points and millimetres with 2.8346457 (72 / 25.4 points per mm). The papers table holds portrait
 * width and height in mm, and landscape is detected as width greater than height.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.FlowLayout
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JFileChooser
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 문서 속성·도구 대화상자 — 별도 창(JDialog)으로 띄움.
 */
internal object Dialogs {

    /** 쪽 배경 — 그림을 골라 깔거나 지움. */
    fun pageBackground(ed: EditorView) {
        // The answer is the option index: 0 cancels, 1 clears and 2 picks an image, with 2 given
        // as the default choice.
        val which = MDialog.ask(
            ed.component, "쪽 배경", "지금 구역의 모든 쪽에 깔 그림을 고르세요(쪽 크기에 맞춰 늘려요).",
            listOf("취소", "배경 지우기", "그림 고르기…"), 2,
        )
        // Any other answer, such as cancel or closing the box, leaves the background unchanged.
        when (which) {
            1 -> ed.setPageBackground(null)
            2 -> {
                val fc = MoaChooser().apply {
                    dialogTitle = "쪽 배경 그림"
                    fileFilter = FileNameExtensionFilter("그림 (PNG·JPG)", "png", "jpg", "jpeg", "bmp", "gif")
                }
                // The whole file is read into memory and passed as bytes, but only when the
                // chooser is approved.
                if (fc.showOpenDialog(ed.component) == JFileChooser.APPROVE_OPTION) ed.setPageBackground(fc.selectedFile.readBytes())
            }
        }
    }

    /** 문서 인쇄 — 프린터·인쇄 범위·매수·모아 찍기·홀짝·워터마크 고르기. */
    fun printOptions(ed: EditorView) {
        // If a lookup throws, the printer list becomes empty or the default becomes null, so the
        // dialog still opens.
        val svcs: List<PrintService> = try { PrintServiceLookup.lookupPrintServices(null, null).toList() } catch (_: Exception) { emptyList() }
        val def: PrintService? = try { PrintServiceLookup.lookupDefaultPrintService() } catch (_: Exception) { null }
        // With no services, the combo holds a single default-printer entry. The initial selection
        // is the system default, then the first service, then that entry.
        val printer = combo((svcs.map { it.name }.ifEmpty { listOf(tr("기본 프린터")) }), def?.name ?: svcs.firstOrNull()?.name ?: tr("기본 프린터")).apply { preferredSize = Dimension(260, 32) }
        val pages = ed.pageCount
        val rbAll = JRadioButton("${tr("문서 전체")} (1-$pages)", true).apply { isOpaque = false; font = Moa.ui(13f) }
        val rbCur = JRadioButton("${tr("현재 쪽")} (${ed.currentPage})").apply { isOpaque = false; font = Moa.ui(13f) }
        val rbRange = JRadioButton(tr("일부분")).apply { isOpaque = false; font = Moa.ui(13f) }
        ButtonGroup().apply { add(rbAll); add(rbCur); add(rbRange) }
        val rangeF = JTextField("1-$pages", 12).apply { font = Moa.ui(13f); toolTipText = tr("예: 1-3, 5, 8") }
        // Any edit to the range text selects the partial-range button, so typing a range is enough
        // to choose it.
        rangeF.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { rbRange.isSelected = true }
            override fun removeUpdate(e: DocumentEvent) { rbRange.isSelected = true }
            override fun changedUpdate(e: DocumentEvent) { rbRange.isSelected = true }
        })
        val rangePan = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply { isOpaque = false; add(rbAll); add(rbCur); add(rbRange); add(rangeF) }
        // 매수 + 한 부씩 찍기 — 한 줄
        val copies = num(1f, 1.0, 999.0, 1.0).apply { editor = JSpinner.NumberEditor(this, "0") }
        val collate = check(tr("한 부씩 찍기"), true)
        val copiesP = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply { isOpaque = false; add(copies); add(collate) }
        val nupCombo = combo(listOf(tr("기본 인쇄(1쪽)"), tr("모아 찍기 2쪽 (가로로 나란히)"), tr("모아 찍기 4쪽")), tr("기본 인쇄(1쪽)"))
        val oddEvenCombo = combo(listOf(tr("모든 쪽"), tr("홀수 쪽만"), tr("짝수 쪽만")), tr("모든 쪽"))
        val wmField = JTextField("", 16).apply { font = Moa.ui(13f) }      // 워터마크 글자
        frame(ed.component, tr("인쇄"), form(
            tr("프린터") to printer,
            tr("인쇄 범위") to rangePan,
            tr("인쇄 매수") to copiesP,
            tr("인쇄 방식") to nupCombo,       // 모아 찍기
            tr("홀짝") to oddEvenCombo,         // 홀짝 인쇄
            tr("워터마크 글자") to wmField,
            "" to label(tr("워터마크는 쪽 가운데에 비스듬하게 옅게 찍혀요"), 12f, color = Moa.inkFaint),
        ), tr("인쇄")) {
            // A blank partial range falls back to the whole document, for example "1-12" for a
            // 12-page file.
            val printRange = when {
                rbCur.isSelected -> "${ed.currentPage}"
                rbRange.isSelected && rangeF.text.isNotBlank() -> rangeF.text.trim()
                else -> "1-$pages"
            }
            ed.printDoc(
                selectService = svcs.getOrNull(printer.selectedIndex), range = printRange,
                nUp = nupCombo.selectedIndex + 1, oddEven = oddEvenCombo.selectedIndex,
                watermark = wmField.text.trim().takeIf { it.isNotEmpty() },
                copies = (copies.value as Number).toInt(), collate = collate.isSelected,
            )
            true
        }.isVisible = true
    }

    /**
     * Opens a page-setup dialog showing the paper, orientation and margins in millimetres, then
     * writes them back in points.
     */
    fun pageSetup(ed: EditorView) {
        // pt 값을 mm 단위 입력칸으로
        fun mm(v: Float): JSpinner = num(v / 2.8346457f, 0.0, 80.0, 1.0)

        val pg = ed.curPageSetup
        val curW = min(pg.widthPt, pg.heightPt) / 2.8346457f
        val curH = max(pg.widthPt, pg.heightPt) / 2.8346457f
        // A paper name is matched within 2 mm on the short and long sides. Letter at 612×792 pt is
        // 215.9×279.4 mm and matches "Letter". With no match, the A4 label is used.
        val curName = papers.entries.firstOrNull { abs(it.value.first - curW) < 2f && abs(it.value.second - curH) < 2f }?.key ?: "A4 (210×297mm)"
        val s = combo(papers.keys.toList(), curName)
        val land = JCheckBox("가로로 놓기", pg.widthPt > pg.heightPt)
            .apply { isOpaque = false; font = Moa.ui(13f) }
        // The top and bottom fields hold the header and footer distances, while mh and mf hold the
        // rest of each margin, clamped at zero.
        val mt = mm(pg.headerDistance)
        val mb = mm(pg.footerDistance)
        val ml = mm(pg.marginLeft)
        val mr = mm(pg.marginRight)
        val mh = mm((pg.marginTop - pg.headerDistance).coerceAtLeast(0f))
        val mf = mm((pg.marginBottom - pg.footerDistance).coerceAtLeast(0f))
        frame(ed.component, "편집 용지", form(
            "종이" to s, "방향" to land, "위쪽(mm)" to mt, "아래쪽(mm)" to mb,
            "왼쪽(mm)" to ml, "오른쪽(mm)" to mr, "머리말(mm)" to mh, "꼬리말(mm)" to mf,
        )) {
            // The combo items come only from papers keys, so the lookup finds an entry.
            val (w, h) = papers[s.selectedItem as String]!!
            // Landscape swaps the portrait sizes, so A4 gives 841.9×595.3 pt.
            val (pw, ph) = if (land.isSelected) (h * 2.8346457f) to (w * 2.8346457f) else (w * 2.8346457f) to (h * 2.8346457f)
            // marginTop is rebuilt as the sum of the two fields. A 15 mm header distance plus 20
            // mm gives 35 mm, which is 99.2 pt.
            ed.setPage(pg.copy(
                widthPt = pw, heightPt = ph,
                marginTop = (mt.f() + mh.f()) * 2.8346457f, marginBottom = (mb.f() + mf.f()) * 2.8346457f,
                marginLeft = ml.f() * 2.8346457f, marginRight = mr.f() * 2.8346457f,
                headerDistance = mt.f() * 2.8346457f, footerDistance = mb.f() * 2.8346457f,
            ))
            true
        }.isVisible = true
    }

    /** 쪽 여백 프리셋 — 좁게 / 넓게 / 그 밖엔 기본값 (mm). */
    fun margins(ed: EditorView, kind: String) {
        val pg = ed.curPageSetup
        // The four values are top, bottom, left and right in mm, unpacked from the list's first
        // four components.
        val (t, b, l, r) = when (kind) {
            "좁게" -> listOf(10f, 10f, 15f, 15f)
            "넓게" -> listOf(25f, 20f, 40f, 40f)
            else -> listOf(20f, 15f, 30f, 30f)
        }
        // With "좁게", the header distance is 10 mm (28.3 pt) and marginTop is 25 mm (70.9 pt).
        ed.setPage(pg.copy(
            marginTop = (t + 15f) * 2.8346457f, marginBottom = (b + 15f) * 2.8346457f,  // 머리/꼬리말 여유 15mm
            marginLeft = l * 2.8346457f, marginRight = r * 2.8346457f,
            headerDistance = t * 2.8346457f, footerDistance = b * 2.8346457f,
        ))
    }

    /** 세로/가로 — 페이지 방향만 바꿈(이미 그 방향이면 그대로). */
    fun orientation(ed: EditorView, landscape: Boolean) {
        val pg = ed.curPageSetup
        // A square page counts as portrait. When the page already matches, nothing is sent to
        // setPage.
        if ((pg.widthPt > pg.heightPt) == landscape) return
        ed.setPage(pg.copy(widthPt = pg.heightPt, heightPt = pg.widthPt))
    }

    /** 이름으로 용지 크기만 바꿈(가로 방향이면 뒤집음). 나머지는 유지. */
    fun paper(ed: EditorView, name: String) {
        val pg = ed.curPageSetup
        // An unknown name returns without changing the page.
        val (w, h) = papers[name] ?: return
        val landscape = pg.widthPt > pg.heightPt
        ed.setPage(pg.copy(widthPt = (if (landscape) h else w) * 2.8346457f, heightPt = (if (landscape) w else h) * 2.8346457f))
    }

    /**
     * A linked map keeps this order for the combo and for the matching search in pageSetup.
     */
    val papers = linkedMapOf(
        "A4 (210×297mm)"      to (210f to 297f),
        "A5 (148×210mm)"      to (148f to 210f),
        "B5 (182×257mm)"      to (182f to 257f),
        "Letter (216×279mm)"  to (216f to 279f),
        "Legal (216×356mm)"   to (216f to 356f),
    )
}
