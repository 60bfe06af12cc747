/*
 * Builds the start page: a scrollable, top-centred column holding a greeting and date line,
 * buttons for new sheets, new slides and opening files, a gallery of template cards, and the
 * recent-documents list. StartScreen does not open or create anything itself. Every click is
 * passed to one of the constructor callbacks (onOpen, onFile, onNew, onSheet, onSlides). recentBox
 * is declared before component because the column adds it. The init block then fills it through
 * refresh(), which can be called again to rebuild the list from Recent.list(). Template thumbnails
 * are cached by template name in thumbs, which all cards share.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Line2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.border.EmptyBorder

/**
 * 시작 페이지.
 *
 * 가로 중앙 폭에 콘텐츠를 모으고, 위에서 아래로 '인사 → 새로 만들기 → 최근 문서'
 * 순으로 내려가게 한다.
 */
class StartScreen(
    private val onOpen: () -> Unit,
    private val onFile: (File) -> Unit,
    private val onNew: (Templates.T) -> Unit,
    private val onSheet: () -> Unit = {},
    private val onSlides: () -> Unit = {}
) {
    /** 최근 문서 목록 자리 (refresh에서 채움) */
    private val recentBox = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }

    // The value of this block is the JScrollPane built at its end. The column inside it caps its
    // own preferred width.
    val component: JComponent = run {
        val col = object : JPanel() {
            // 콘텐츠는 최대 폭(1040)을 넘지 않게.
            override fun getPreferredSize(): Dimension {
                // Only the width is capped. A column preferring 1300×900 reports 1040×900. Because
                // wrap uses fill NONE, the column is laid out at that capped width.
                val p = super.getPreferredSize()
                return Dimension(minOf(p.width, 1040), p.height)
            }
        }.apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = EmptyBorder(40, 48, 40, 48)
        }

        // The hour picks the greeting. 5–11 is morning and 12–17 is afternoon. Everything else,
        // for example 3 or 20, falls through to evening. The greeting and the date below are
        // computed once, when the screen is built, and are not updated later.
        val hour = LocalTime.now().hour
        val greeting = when {
            hour in 5..11   -> "좋은 아침이에요"
            hour in 12..17  -> "좋은 오후예요"
            else            -> "좋은 저녁이에요"
        }
        col.add(left(label(greeting, 28f, true)))
        col.add(Box.createVerticalStrut(6))
        val today = LocalDate.now()
        col.add(left(label(
            "${today.monthValue}월 ${today.dayOfMonth}일 · 로그인하지 않으면 문서는 이 PC 안에서만 처리합니다",
            14f, false, Moa.inkSoft)))
        col.add(Box.createVerticalStrut(30))

        // ── 새로 만들기: 포맷 배지가 붙은 새 문서 시작 버튼 + 서식 있는 빈 문서 시작점
        col.add(left(sectionTitle("새로 만들기", JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            add(MButton("새 표", FormatBadge("표", MoaKind.SHEET.color, 16), BtnStyle.SECONDARY) { onSheet() }
                .apply { font = Moa.ui(13f, true); border = EmptyBorder(7, 12, 7, 14) })
            add(MButton("새 발표", FormatBadge("발", MoaKind.SLIDE.color, 16), BtnStyle.SECONDARY) { onSlides() }
                .apply { font = Moa.ui(13f, true); border = EmptyBorder(7, 12, 7, 14) })
            add(MButton("문서 열기", Ico(Ico.K.FOLDER, 16), BtnStyle.SECONDARY) { onOpen() }
                .apply { font = Moa.ui(13f, true); border = EmptyBorder(7, 14, 7, 16) })
        })))
        col.add(Box.createVerticalStrut(14))
        // 템플릿별 빈 문서 시작점 갤러리.
        col.add(left(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            // Every card, including the last, is followed by an 18px strut.
            Templates.all.forEach { t -> add(TemplateCard(t)); add(Box.createHorizontalStrut(18)) }
        }))

        col.add(Box.createVerticalStrut(34))
        // ── 최근 문서
        col.add(left(sectionTitle("최근 문서", null)))
        col.add(Box.createVerticalStrut(12))
        col.add(left(recentBox))
        col.add(Box.createVerticalGlue())

        // 콘텐츠를 가로 중앙·상단 배치
        val wrap = JPanel(GridBagLayout()).apply { background = Moa.app }
        // Weights of 1.0 give the single cell all spare space. NORTH keeps the column at the top
        // centre of that space, and NONE keeps it at its preferred size instead of stretching.
        val gc = GridBagConstraints().apply {
            anchor = GridBagConstraints.NORTH
            weighty = 1.0; weightx = 1.0; fill = GridBagConstraints.NONE
        }
        wrap.add(col, gc)
        JScrollPane(wrap).apply {
            border = null
            viewport.background = Moa.app
            // The scroll pane moves 24px per arrow or wheel step instead of the default small
            // unit.
            verticalScrollBar.unitIncrement = 24
            ThinScrollBarUI.apply(this)
        }
    }

    // This runs after component is initialised, so recentBox is already inside the column when it
    // is first filled.
    init { refresh() }

    // BoxLayout Y_AXIS positions children by their alignmentX. Giving every child the same left
    // value keeps them flush to one edge instead of offsetting mixed alignments.
    private fun left(c: JComponent): JComponent { c.alignmentX = Component.LEFT_ALIGNMENT; return c }

    private fun sectionTitle(t: String, right: JComponent?): JPanel = JPanel(BorderLayout()).apply {
        // The maximum height of 40 lets the title row stretch to full width in the vertical
        // BoxLayout without growing taller.
        isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 40)
        add(label(t, 16f, true), BorderLayout.WEST)
        right?.let { add(it, BorderLayout.EAST) }
    }

    private val thumbs = HashMap<String, BufferedImage>()

    /**
     * 빈 문서 시작점 카드 — 그 템플릿으로 만든 문서를 축소해 미리보기로 보여 주고,
     * 클릭하면 그 템플릿으로 시작한다.
     */
    inner class TemplateCard(val t: Templates.T) : JPanel(BorderLayout(0, 10)) {
        private var hover = false
        // The image is lazy, so the thumbnail is built on first paint. getOrPut then builds it
        // only once per template name across all cards. Reading thumbs lazily also matters because
        // thumbs is declared after component and is not yet initialised while the cards are being
        // constructed.
        private val img: BufferedImage by lazy {
            thumbs.getOrPut(t.name) { DocPainter(Layouter()).thumbnail(t.build(), 300) }
        }

        init {
            isOpaque = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = "${t.name} 만들기"
            getAccessibleContext().accessibleName = "${t.name} 만들기"

            val page = object : JComponent() {
                init { preferredSize = Dimension(150, 200) }
                override fun paintComponent(gg: Graphics) {
                    val g = gg.create() as Graphics2D
                    Moa.antialias(g)
                    // Hovering deepens the shadow: the values passed are 8 and 16 instead of 4 and
                    // 8.
                    Moa.shadow(g, 2f, 2f, width - 4f, height - 4f, 8f, if (hover) 8 else 4, if (hover) 16 else 8)
                    val r = RoundRectangle2D.Float(2f, 2f, width - 4f, height - 4f, 8f, 8f)
                    g.color = Color.WHITE; g.fill(r)
                    // Clipping to the rounded rectangle trims the image corners and any part
                    // taller than the card.
                    g.clip(r)
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                    // The blank template is recognised by its exact name string.
                    if (t.name == "빈 문서") {
                        // 빈 문서는 미리보기 대신 가운데에 + 표시를 그린다.
                        g.color = Moa.accent
                        g.stroke = BasicStroke(2f)
                        val cx = width / 2f; val cy = height / 2f
                        g.draw(Line2D.Float(cx - 12, cy, cx + 12, cy))
                        g.draw(Line2D.Float(cx, cy - 12, cx, cy + 12))
                    } else {
                        // 이미지 비율을 지켜 카드 안에 맞춘다(상단 정렬).
                        val iw = width - 4
                        // The height is scaled to keep the aspect ratio. For example, a 300×400
                        // image in a 150-wide card gives iw 146 and ih 146*400/300 = 194. Anything
                        // beyond the card is clipped.
                        val ih = ((iw * img.height).toFloat() / img.width).toInt()
                        g.drawImage(img, 2, 2, iw, ih, null)
                    }
                    // The clip is removed before the border is drawn so the outline's outer half
                    // is not cut off.
                    g.clip = null
                    g.color = if (hover) Moa.accent else Moa.line
                    g.stroke = BasicStroke(if (hover) 2f else 1f)
                    g.draw(r)
                    g.dispose()
                }
            }
            add(page, BorderLayout.CENTER)
            add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
                add(label(t.name, 14f, true))
                add(Box.createVerticalStrut(2))
                add(label(t.desc, 12f, false, Moa.inkFaint))
            }, BorderLayout.SOUTH)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = onNew(t)
                override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
                override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
            })
        }
    }

    /** 최근 문서를 하나의 카드 안에 라벨(이름 · 위치 · 고친 시각)로 나열. 없으면 안내 문구를 보인다. */
    fun refresh() {
        // The list is rebuilt from scratch on each call. revalidate and repaint at the end are
        // needed because removing and adding children does not re-lay-out or redraw the panel on
        // its own.
        recentBox.removeAll()
        val list = Recent.list()
        val card = Card(BorderLayout()).apply {
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
            border = EmptyBorder(6, 6, 6, 6)
        }
        // An empty list shows an icon and help text inside the card instead of a header and rows.
        if (list.isEmpty()) {
            card.add(JPanel(BorderLayout(14, 0)).apply {
                isOpaque = false; border = EmptyBorder(22, 22, 22, 22)
                add(JLabel(Ico(Ico.K.DOC, 34, Moa.lineStrong)), BorderLayout.WEST)
                add(JPanel().apply {
                    layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
                    add(label("아직 연 문서가 없습니다", 15f, true))
                    add(Box.createVerticalStrut(4))
                    add(label("한글·워드·엑셀·PDF 파일을 이 창으로 끌어다 놓거나 ‘문서 열기’를 누르세요.",
                        13f, false, Moa.inkSoft))
                }, BorderLayout.CENTER)
            }, BorderLayout.CENTER)
        } else {
            val inner = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
            inner.add(RecentHeader())
            // One row is added per entry, in the order Recent.list() returns them.
            list.forEach { inner.add(RecentRow(it)) }
            card.add(inner, BorderLayout.CENTER)
        }
        card.alignmentX = Component.LEFT_ALIGNMENT
        recentBox.add(card)
        recentBox.revalidate(); recentBox.repaint()
    }

    /** 마지막으로 고친 시각을 자연스러운 한국어로. */
    private fun ago(f: File): String {
        val t = f.lastModified(); val now = System.currentTimeMillis()
        // Minutes are whole minutes, using integer division. For example, 90 gives "1시간 전", 2000
        // (under 2880) gives "어제", and 3000 gives a date. A timestamp in the future gives a
        // negative value, which yields "방금". File.lastModified returns 0 for a missing file, so
        // such a file shows a 1970 date.
        val min = (now - t) / 60000
        return when {
            min < 1 -> "방금"
            min < 60 -> "${min}분 전"
            min < 1440 -> "${min / 60}시간 전"
            min < 2880 -> "어제"
            else -> {
                val d = Instant.ofEpochMilli(t)
                    .atZone(ZoneId.systemDefault()).toLocalDate()
                "${d.year}. ${d.monthValue}. ${d.dayOfMonth}."
            }
        }
    }

    /** 컬럼 머리 — 아이콘 칸만큼 들여써, 아래 행의 이름·위치와 정렬. */
    private class RecentHeader : JPanel(BorderLayout()) {
        init {
            isOpaque = false; border = EmptyBorder(8, 58, 6, 18); maximumSize = Dimension(Int.MAX_VALUE, 30)
            add(label("이름", 12f, false, Moa.inkFaint), BorderLayout.CENTER)
            val mh = label("고친 때", 12f, false, Moa.inkFaint)
            // The 110px width matches the time label in RecentRow, so the "고친 때" heading sits over
            // the times.
            mh.preferredSize = Dimension(110, 16)
            add(mh, BorderLayout.EAST)
        }
    }

    /** 최근 문서 한 줄 — 파일종류 배지 · 이름(+위치) · 고친 시각. 호버 시 행 배경. */
    inner class RecentRow(val f: File) : JPanel(BorderLayout(14, 0)) {
        private var hover = false
        init {
            isOpaque = false
            border = EmptyBorder(9, 14, 9, 18)
            maximumSize = Dimension(Int.MAX_VALUE, 56)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            getAccessibleContext().accessibleName = "${f.name} 열기"
            add(JLabel(badgeFor(f, 32)), BorderLayout.WEST)
            add(JPanel(GridLayout(2, 1)).apply {
                isOpaque = false
                add(label(f.name, 14f, true))
                // A file with no parent shows an empty location line.
                add(label(f.parentFile?.absolutePath ?: "", 12f, false, Moa.inkFaint))
            }, BorderLayout.CENTER)
            // The relative time is computed when the row is built. It only changes when refresh()
            // runs again.
            val tl = label(ago(f), 12.5f, false, Moa.inkSoft)
            tl.preferredSize = Dimension(110, 16)
            add(tl, BorderLayout.EAST)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = onFile(f)
                override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
                override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
            })
        }
        override fun paintComponent(g0: Graphics) {
            // The row is not opaque, so without hover nothing is painted and the card behind it
            // shows through. With hover, a rounded fill covers the row's whole bounds.
            if (!hover) return
            val g = g0.create() as Graphics2D
            Moa.antialias(g)
            g.color = Color(0xF6F4F0)
            g.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 10f, 10f))
            g.dispose()
        }
    }
}
