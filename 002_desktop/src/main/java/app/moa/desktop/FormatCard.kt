/*
 * A clickable card that shows a format tag or glyph above a name and a description, with children
 * placed at fixed positions. While the mouse is over it, the card is repainted with a shadow and a
 * darker border, and a click runs act.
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

// 포맷 카드 — 파일형식+설명 (호버 그림자). 누르면 새로 만들기.
class FormatCard(
    ext: String, name: String, desc: String,
    tagBg: Color, tagFg: Color, private val moa: Boolean,
    private val icon: String? = null,   // 있으면 카드 내장 글리프(AppIcon)로
    private val act: () -> Unit,
) : JPanel(null) {
    /**
     * Enter and exit events toggle this flag, and paintComponent reads it to add the shadow and
     * pick the border colour.
     */
    private var hover = false
    private val tag: JComponent = if (icon != null) AppIcon(icon, 56)
        else ExtTag(ext, tagBg, tagFg, 48, 56, fold = true)
    private val nameLabel: JLabel = label(name, 15f, bold = true, color = HomeColor.ink)
    private val descLabel: JLabel = label(desc, 12f, bold = false, color = HomeColor.soft)

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "$name 새로 만들기"
        getAccessibleContext().accessibleName = "$name 새로 만들기"
        add(tag); add(nameLabel); add(descLabel)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = act()
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
        })
    }

    /**
     * With the null layout, only this code places the children: the tag sits at (18,16) and the
     * labels at y 80 and 103. The card therefore needs about 121 px of height, and each label is
     * 30 px narrower than the card.
     */
    override fun doLayout() {
        tag.setBounds(18, 16, if (icon != null) 56 else 48, 56)
        nameLabel.setBounds(18, 80, width - 30, 22)
        descLabel.setBounds(18, 103, width - 30, 18)
    }

    override fun paintComponent(g0: Graphics) {
        // Painting on a copy and disposing it keeps antialias and other settings from reaching the
        // child components.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        if (hover) Moa.shadow(g, 1f, 1f, width - 2f, height - 3f, 14f, 5, 10)
        box(g, 0f, 0f, width.toFloat(), height.toFloat(), 14f,
            if (moa) HomeColor.redCard else Color.WHITE,
            if (hover) (if (moa) Color(0xB9C0CE) else Color(0xC9CDD6)) else (if (moa) HomeColor.redLine else HomeColor.border))
        g.dispose()
    }
}
