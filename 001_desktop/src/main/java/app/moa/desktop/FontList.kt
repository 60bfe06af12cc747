/*
 * Builds the list of font families that can show Korean text and converts between the Korean names
 * stored in documents and the English family names the system reports. One alias table feeds two
 * lookup maps: docName turns an installed name into a document name, and installed does the
 * reverse by checking bundled fonts first, then system families. korean scans system fonts once,
 * and chooser shows that list in a modal, searchable dialog where each name is drawn in its own
 * face.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GraphicsEnvironment

import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder

object FontList {
    private val alias = listOf(
        // 한글 이름 → 영문 이름.
        "맑은 고딕" to "Malgun Gothic",
        "바탕" to "Batang", "바탕체" to "BatangChe",
        "돋움" to "Dotum", "돋움체" to "DotumChe",
        "굴림" to "Gulim", "굴림체" to "GulimChe",
        "궁서" to "Gungsuh", "궁서체" to "GungsuhChe",
        "함초롬바탕" to "HCR Batang", "함초롬돋움" to "HCR Dotum",
        "나눔고딕" to "NanumGothic", "나눔명조" to "NanumMyeongjo",
        "나눔바른고딕" to "NanumBarunGothic", "나눔스퀘어" to "NanumSquare"
    )
    /**
     * Keyed by the lowercased English name so lookups ignore case, e.g. "malgun gothic" → "맑은 고딕".
     */
    private val toKo = alias.associate { it.second.lowercase() to it.first }
    /**
     * Keyed by the exact Korean name, so lookups here are case-sensitive.
     */
    private val toEn = alias.toMap()
    private val prefer = listOf(
        "함초롬바탕", "함초롬돋움", "맑은 고딕", "바탕", "돋움", "굴림", "궁서",
        "나눔고딕", "나눔명조", "나눔바른고딕",
        "Pretendard", "Noto Sans KR", "Noto Serif KR", "Noto Sans CJK KR", "Noto Serif CJK KR",
        "Arial", "Times New Roman", "Calibri"
    )

    /**
     * Computed on first access only, so fonts installed later stay absent. Names are converted to
     * document names, bundled names are appended, and then duplicates are removed, so an English
     * family and its Korean alias become one entry.
     */
    val korean: List<String> by lazy {
        GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts
            .map { it.family }.distinct()
            .filter {
                // Java logical families are dropped by prefix; every other family is kept only if
                // its face can draw '가'.
                !it.startsWith("Dialog") && !it.startsWith("Monospaced") &&
                    !it.startsWith("Serif") && !it.startsWith("SansSerif")
            }
            .filter { Font(it, Font.PLAIN, 12).canDisplay('가') }
            .map { docName(it) }
            .plus(FontPack.names())
            .distinct().sorted()
    }

    /** 설치 (영문) 이름을 문서에 박을 한글 이름으로. */
    fun docName(n: String): String = toKo[n.lowercase()] ?: FontPack.koName(n) ?: n

    /** 문서의 이름(ko 또는 en)에 대응되는 **실제 설치된** 패밀리명. 없으면 null. */
    fun installed(n: String): String? = when {
        // Bundled fonts are checked before the system, so a bundled name wins.
        FontPack.has(n) -> n                      // 번들 내장 글꼴
        Moa.hasFamily(n) -> n
        // A Korean document name is translated, e.g. "돋움" returns "Dotum" when Dotum is installed.
        toEn[n] != null && Moa.hasFamily(toEn[n]!!) -> toEn[n]
        // An English name resolves only if its Korean alias is itself an installed family.
        toKo[n.lowercase()] != null && Moa.hasFamily(toKo[n.lowercase()]!!) -> toKo[n.lowercase()]
        else -> null
    }

    /** 자주 쓰는 글꼴 (실제 설치된 것만) + 번들 내장 글꼴. */
    fun common(): List<String> = (listOf("함초롬바탕") + prefer)
        .distinct()
        .filter { it == "함초롬바탕" || installed(it) != null }
        .take(10)
        .plus(FontPack.names())
        .map { docName(it) }
        .distinct()
        .take(40)

    /**
     * A bundled face is preferred; otherwise the resolved family is created at size 1 and scaled
     * to 14pt.
     */
    fun preview(n: String): Font =
        (FontPack.font(n, Font.PLAIN) ?: Font(FontResolver.family(n), Font.PLAIN, 1)).deriveFont(14f)

    /** 전체 글꼴 중 찾아서 고르는 대화상자. 글꼴 이름을 그 글꼴로 보여준다. */
    fun chooser(owner: Component, cur: String, pick: (String) -> Unit) {
        // Application-modal, so making it visible at the end blocks until it is disposed.
        val d = JDialog(SwingUtilities.getWindowAncestor(owner), "글꼴", Dialog.ModalityType.APPLICATION_MODAL)
        // all keeps the full list, while model holds only the rows that match the search.
        val all = korean
        val model = DefaultListModel<String>().apply { all.forEach { addElement(it) } }
        val list = JList(model)
        list.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(l: JList<*>?, v: Any?, i: Int, s: Boolean, f: Boolean): Component {
                // Passing false for focus keeps the focus border off every row.
                val c = super.getListCellRendererComponent(l, v, i, s, false) as JLabel
                c.font = preview(v as String); c.border = EmptyBorder(7, 12, 7, 12)
                c.background = if (s) Moa.accentSoft else Moa.panel
                c.foreground = Moa.ink
                c.text = "$v   가나다 AaBb"
                return c
            }
        }
        // When cur is not in the list, indexOf gives -1 and no row is selected.
        list.selectedIndex = all.indexOf(cur)
        val q = MField(20, "글꼴 이름 찾기")
        fun refilter() {
            // Case-insensitive substring match; empty text restores every name. Rebuilding the
            // model drops the current selection.
            model.clear(); all.filter { it.contains(q.text, true) }.forEach { model.addElement(it) }
        }
        q.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent?) { refilter() }
            override fun removeUpdate(e: javax.swing.event.DocumentEvent?) { refilter() }
            override fun changedUpdate(e: javax.swing.event.DocumentEvent?) { refilter() }
        })
        // pick runs only when a row is selected, but the dialog closes either way.
        fun done() { list.selectedValue?.let(pick); d.dispose() }
        list.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) { if (e.clickCount == 2) done() }
        })

        val body = JPanel(BorderLayout(0, 12)).apply {
            background = Moa.panel; border = EmptyBorder(18, 18, 18, 18)
            add(q, BorderLayout.NORTH)
            val scroll = JScrollPane(list).apply {
                preferredSize = Dimension(420, 380)
                border = BorderFactory.createLineBorder(Moa.line); ThinScrollBarUI.apply(this)
            }
            add(scroll, BorderLayout.CENTER)
            val bar = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { isOpaque = false }
            bar.add(MButton("취소", null, style = BtnStyle.SECONDARY) { d.dispose() })
            bar.add(MButton("고르기", null, style = BtnStyle.PRIMARY) { done() })
            add(bar, BorderLayout.SOUTH)
        }
        // pack runs before positioning so the size is known when centring on owner.
        d.contentPane = body; d.pack(); d.setLocationRelativeTo(owner); d.isVisible = true
    }
}
