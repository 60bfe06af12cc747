/*
 * Builds two editor dialogs. The first is an equation editor: it loads the equation under the
 * caret, lets the user type or drop in sample snippets while a preview follows, and hands the text
 * to the editor on confirm. The second is a modeless symbol table, whose tabbed grids of buttons
 * insert characters at the caret. Its tabs come from fixed character sets, an optional set decoded
 * from the CP949 code page, a grid of recent picks backed by a companion list, and a search tab.
 * Both dialogs rely on EditorView for the caret, the document and the host component.
 */
package app.moa.desktop

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import java.nio.charset.Charset
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Has no per-instance state; the only shared state is recentSymbols in the companion, which every
 * instance sees.
 */
class Dialogs {
    fun equation(ed: EditorView) {
        val at = ed.equationAtCaret()
        // When the caret is on an equation, its block is taken to be an EPara and the source is
        // read from the format run at that offset; otherwise the editor starts empty.
        val old = at?.let { (ed.doc.blocks[it.block] as EPara).fmts[it.offset].eq } ?: ""
        val area = JTextArea(old, 4, 36).apply {
            lineWrap = true
            font = Font("Monospaced", Font.PLAIN, 13)
        }
        // 적는 대로 바뀌는 미리보기
        val preview = object : JLabel() {
            // Copies the raw source text as it is. The label is an anonymous object, so refresh
            // stays callable from the listener below through the local val's type.
            fun refresh() { text = area.text }
            init { refresh() }
        }
        // All three callbacks refresh, so insertions, deletions and attribute changes each keep
        // the preview in step with the area.
        area.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = preview.refresh()
            override fun removeUpdate(e: DocumentEvent) = preview.refresh()
            override fun changedUpdate(e: DocumentEvent) = preview.refresh()
        })
        // 자주 쓰는 한글 수식 견본 — 버튼 한 번으로 들어갑니다.
        val samples = listOf(
            "분수" to "{a+b} over {c}",
            "제곱근" to "sqrt {x^2 + y^2}",
            "합" to "sum from {i=1} to n i",
            "적분" to "int from a to b f(x) dx",
            "근의 공식" to "x = {-b pm sqrt {b^2 - 4ac}} over {2a}",
            "행렬" to "LEFT ( matrix{a & b # c & d} RIGHT )"
        )
        val chips = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            samples.forEach { (k, v) ->
                add(MButton(k, null, BtnStyle.SECONDARY) {
                    // replaceSelection puts the sample at the caret, overwriting any selected
                    // text. Focus then returns to the area, so typing continues straight after a
                    // click.
                    area.replaceSelection(v); area.requestFocusInWindow()
                })
            }
        }
        val p = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(JPanel(BorderLayout(0, 6)).apply {
                isOpaque = false
                add(JLabel("<html>한글 수식 방식으로 적어요: a over b(분수), sqrt x(제곱근), " +
                    "x^2, x_1, alpha, LEFT ( … RIGHT ), sum from a to b</html>").apply {
                    font = Moa.ui(12f)
                }, BorderLayout.NORTH)
                add(chips, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            add(JScrollPane(area), BorderLayout.CENTER)
            add(preview, BorderLayout.SOUTH)
        }
        // Whether at is null picks both the title and the confirm label (insert wording versus
        // edit wording). The same at is passed to putEquation, so the typed text stays tied to the
        // equation it came from, or to none.
        frame(ed.component,
            if (at == null) "수식 넣기" else "수식 고치기", p,
            if (at == null) "넣기" else "고치기") {
            ed.putEquation(area.text, at)
            true
        }.isVisible = true
    }

    // ══════════════════════════════════════════════════════════════
    //  문자표
    // ══════════════════════════════════════════════════════════════
    private companion object {
        // 최근에 고른 문자 — 메모리에만 둡니다.
        val recentSymbols = ArrayList<String>()
    }

    /**
     * Each call builds a fresh dialog. The recent tab shows recentSymbols as it stands at that
     * moment, and every pick button passes recentGrid along so pickSymbol and pickRecentSymbol can
     * reach that grid.
     */
    fun symbols(ed: EditorView) {
        // linkedMapOf keeps insertion order, so tabs follow the order of the keys here, then the
        // jamo set, then the code-page set if it was built.
        val sets = linkedMapOf(
            "자주 쓰는" to "\u203b\u25cf\u25cb\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd\u25bc\u2606\u2605\u2661\u2665\u2192\u2190\u2191\u2193\u2194\u00b7\u2026\u2025\u300c\u300d\u300e\u300f\u3010\u3011\u3008\u3009\u300a\u300b\u201c\u201d\u2018\u2019\u00b0\u2103\u339c\u339d\u339e\u338f\u33a1",
            "번호" to "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469\u246a\u246b\u246c\u246d\u246e\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u3260\u3261\u3262\u3263\u3264\u3265\u3266\u3267\u3268\u3269\u326e\u326f\u3270\u3271\u3272\u2160\u2161\u2162\u2163\u2164\u2165\u2166\u2167\u2168\u2169",
            "수학" to "\u00b1\u00d7\u00f7\u2260\u2264\u2265\u221e\u2234\u2235\u2211\u220f\u221a\u222b\u2202\u2207\u2252\u2261\u2282\u2283\u2208\u2229\u222a\u2227\u2228\u00ac\u2200\u2203\u00b0\u2032\u2033\u03b1\u03b2\u03b3\u03b4\u03b5\u03b8\u03bb\u03bc\u03c0\u03c3\u03c6\u03c9",
            "단위·통화" to "\u20a9\$\u20ac\u00a3\u00a5\u00a2%\u2030\u338e\u338f\u3396\u3397\u3398\u3395\u33c4\u33a3\u33a4\u33a5\u33a6\u3390\u3391\u3392\u3393\u33be\u33bf\u33ca\u33cf",
            "괄호·문장" to "\uff08\uff09\uff3b\uff3d\uff5b\uff5d\u3014\u3015\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\u2015\u2010\uff5e\u00b6\u00a7\u2020\u2021\u203b\u3003\u3005"
        )
        sets["한글 자모"] =
            "\u3131\u3132\u3133\u3134\u3135\u3136\u3137\u3138\u3139\u313a\u313b\u313c\u313d\u313e\u313f\u3140\u3141\u3142\u3143\u3144\u3145\u3146\u3147\u3148\u3149\u314a\u314b\u314c\u314d\u314e\u314f\u3150\u3151\u3152\u3153\u3154\u3155\u3156\u3157\u3158\u3159\u315a\u315b\u315c\u315d\u315e\u315f\u3160\u3161\u3162\u3163\u3260\u3261\u3262\u3263\u3264\u3265\u3266\u3267\u3268\u3269\u326a\u326b\u326c\u326d\u3200\u3201\u3202\u3203\u3204\u3205\u3206\u3207\u3208\u3209\u320a\u320b\u320c\u320d"
        // 완성형(CP949) 표의 A1~AC 행에서 글자 하나로 풀리는 것만 모읍니다.
        try {
            // Charset.forName throws when the runtime lacks this charset; the catch below then
            // leaves that tab out instead of failing the whole dialog.
            val cp949 = Charset.forName("x-windows-949")
            // Every lead byte from 0xA1 to 0xAC is paired with every trail byte from 0xA1 to 0xFE,
            // giving 12 × 94 = 1128 two-byte sequences, each decoded on its own.
            val ks = (0xA1..0xAC).flatMap { hi -> (0xA1..0xFE).map { lo ->
                String(byteArrayOf(hi.toByte(), lo.toByte()), cp949) } }
                .filter { it.length == 1 && it[0] != '\uFFFD' && !it[0].isWhitespace() }
                .joinToString("")
            if (ks.isNotEmpty()) sets["완성형(KS)"] = ks
        } catch (e: Exception) { /* 코드페이지 없으면 이 탭은 건너뜁니다 */ }

        // MODELESS keeps the editor usable while the table stays open, so several characters can
        // be inserted one after another.
        val d = JDialog(SwingUtilities.getWindowAncestor(ed.component),
            "문자표", Dialog.ModalityType.MODELESS)
        val tabs = JTabbedPane().apply { font = Moa.ui(13f) }
        // Zero rows with 12 columns lets GridLayout add rows as needed; for example, 30 buttons
        // fill 3 rows, the last one half full.
        val recentGrid = JPanel(GridLayout(0, 12, 4, 4)).apply {
            background = Moa.panel
            border = EmptyBorder(10, 10, 10, 10)
        }
        recentSymbols.forEach { r ->
            recentGrid.add(MButton(r, null, BtnStyle.TOOL, "‘$r’ 넣기") { pickRecentSymbol(r, ed, recentGrid) }.apply {
                font = Moa.ui(17f)
                preferredSize = Dimension(38, 38)
            })
        }
        tabs.addTab("최근", JScrollPane(recentGrid).apply { border = null; preferredSize = Dimension(540, 300) })
        // Each set becomes one tab. Iterating a String yields its chars, so each char gets one
        // button.
        for ((name, chars) in sets) {
            val grid = JPanel(GridLayout(0, 12, 4, 4)).apply {
                background = Moa.panel
                border = EmptyBorder(10, 10, 10, 10)
            }
            for (c in chars) {
                grid.add(MButton("$c", null, BtnStyle.TOOL, "‘$c’ 넣기") { pickSymbol(c, ed, recentGrid) }.apply {
                    font = Moa.ui(17f)
                    preferredSize = Dimension(38, 38)
                })
            }
            tabs.addTab(name, JScrollPane(grid).apply { border = null; preferredSize = Dimension(540, 300); verticalScrollBar.unitIncrement = 20 })
        }
        // 이름이나 코드로 찾습니다.
        val q = JTextField(16).apply {
            font = Moa.ui(13f)
            toolTipText = "U+2603, 2603, 또는 영문 이름 일부(예: arrow, heart)"
        }
        val found = JPanel(GridLayout(0, 12, 4, 4)).apply {
            background = Moa.panel
            border = EmptyBorder(10, 10, 10, 10)
        }
        // Pressing Enter in the field and clicking the search button run the same search, which
        // writes its results into found.
        q.addActionListener { symbolsSearch(found, q, ed, recentGrid) }
        tabs.addTab("유니코드", JPanel(BorderLayout(0, 6)).apply {
            isOpaque = false
            add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(q); add(MButton("찾기", null, BtnStyle.SECONDARY) { symbolsSearch(found, q, ed, recentGrid) })
            }, BorderLayout.NORTH)
            add(JScrollPane(found).apply { border = null; preferredSize = Dimension(540, 260) }, BorderLayout.CENTER)
        })
        // 기본 탭: 최근 기록이 있으면 거기서 시작합니다.
        tabs.selectedIndex = if (recentSymbols.isEmpty()) 1 else 0

        val body = JPanel(BorderLayout(0, 10)).apply {
            background = Moa.panel
            border = EmptyBorder(16, 16, 14, 16)
            add(label("누르면 커서 자리에 들어갑니다", 12.5f, color = Moa.inkSoft), BorderLayout.NORTH)
            add(tabs, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                isOpaque = false
                // Closing disposes the dialog. recentSymbols lives in the companion, not in the
                // dialog, so it outlives disposal.
                add(MButton("닫기", null, BtnStyle.SECONDARY) { d.dispose() })
            }, BorderLayout.SOUTH)
        }
        d.contentPane = body
        // pack sizes the dialog from the scroll panes' preferred sizes; the dialog is then centred
        // on the editor component and shown.
        d.pack(); d.setLocationRelativeTo(ed.component); d.isVisible = true
    }
}
