/*
 * Builds a clickable card that shows either an app icon or an extension tag above a name and a
 * short description, and runs the supplied action when clicked. The constructor adds the three
 * children and one mouse listener that flips the hover flag and repaints. doLayout places the
 * children at fixed offsets, and paintComponent draws the rounded box, picking fill and outline
 * colours from the moa flag and the hover flag.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

// 새 문서 만들기 카드 — 형식 태그(또는 앱 아이콘) + 이름 + 보조문장.
// 카드 전체가 클릭 영역이며, hover 시 그림자가 생기고 테두리 색이 바뀐다.
class FormatCard(
    ext: String,
    name: String,
    desc: String,
    tagBg: Color,
    tagFg: Color,
    private val moa: Boolean,
    private val icon: String? = null,
    private val act: () -> Unit,
) : JPanel(null) {
    private var hover = false
    /**
     * The icon is given a 56-wide slot and the tag a 48-wide one; doLayout repeats this choice, so
     * the two must stay in step.
     */
    private val tag: JComponent = if (icon != null) AppIcon(icon, 56) else
        ExtTag(ext, tagBg, tagFg, 48, 56, true)
    private val nameLabel: JLabel = label(name, 15f, true, HomeColor.ink)
    private val descLabel: JLabel = label(desc, 12f, false, HomeColor.soft)

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "$name 새로 만들기"
        accessibleContext.accessibleName = "$name 새로 만들기"
        add(tag); add(nameLabel); add(descLabel)
        object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = act()
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
        }.let { addMouseListener(it) }
    }

    override fun doLayout() {
        tag.setBounds(18, 16, if (icon != null) 56 else 48, 56)
        // Labels span the card width less 30 (18 left inset plus 12 right margin), so a 200-wide
        // card gives 170-pixel labels.
        nameLabel.setBounds(18, 80, width - 30, 22)
        descLabel.setBounds(18, 103, width - 30, 18)
    }

    override fun paintComponent(g0: Graphics) {
        // Drawing goes through a copy of the graphics context, which is disposed at the end so the
        // antialias setting does not stay on the caller's context.
        val g = (g0.create() as Graphics2D).also { Moa.antialias(it) }
        if (hover) Moa.shadow(g, 1f, 1f, width - 2f, height - 3f, 14f, 5, 10)
        g.box(0f, 0f, width.toFloat(), height.toFloat(), 14f,
            if (moa) HomeColor.redCard else Color.WHITE,
            if (hover) { if (moa) Color(0xE7A3A7) else Color(0xCFC7C9) }
            else { if (moa) HomeColor.redLine else HomeColor.border })
        g.dispose()
    }
}
