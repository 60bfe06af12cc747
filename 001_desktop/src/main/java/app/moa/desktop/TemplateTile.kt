/*
 * Shows a template as a clickable card: a rounded page area holding the cached preview from
 * TemplateThumbs, with name and kind labels placed by hand under it in a null-layout panel.
 * doLayout and paintComponent both use pageH, so the labels always start just below the painted
 * page. Mouse enter and exit set the hover flag and repaint, which adds a shadow and a ring in the
 * template's tone. A click passes the template to the callback.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A clickable template tile: a 3:4 page preview with the template's name and kind below it.
 */
class TemplateTile(private val t: Templates.T, private val act: (Templates.T) -> Unit) : JPanel(null) {
    private var hover = false
    private val nameLabel = label(t.name, 13f, true, HomeColor.ink)
    private val kindLabel = label(t.kind.label, 11f, false, HomeColor.soft)

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "${t.name} — ${t.desc}"
        getAccessibleContext().accessibleName = "${t.name} 서식으로 만들기"
        add(nameLabel); add(kindLabel)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { act(t) }
            override fun mouseEntered(e: MouseEvent) { hover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { hover = false; repaint() }
        })
    }

    /**
     * Height of a 3:4 page, with integer division; a width of 240 gives 320.
     */
    private fun pageH() = width * 4 / 3
    override fun doLayout() {
        // With a width of 240 the name label starts at y 328 and the kind label at y 347.
        nameLabel.setBounds(0, pageH() + 8, width, 20)
        kindLabel.setBounds(0, pageH() + 27, width, 16)
    }

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        val w = width.toFloat(); val ph = pageH().toFloat()
        // shadow + clipped page
        if (hover) Moa.shadow(g, 1f, 1f, w - 2f, ph - 2f, 10f, 5, 12)
        // The rectangle is inset half a pixel and one pixel smaller so the stroked outline stays
        // inside the panel bounds.
        val clip = RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, ph - 1f, 20f, 20f)
        g.color = Color.WHITE; g.fill(clip)
        val img = TemplateThumbs.get(t)
        // The old clip is kept so the outline drawn later is not cut to the page shape.
        val old = g.clip; g.clip(clip)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // The thumbnail is drawn at full width, uncropped and top-anchored.
        val ih = (width * img.height / img.width).toFloat()
        // The height follows the image's aspect ratio. A 320×427 abstract preview drawn at width
        // 240 gives 240*427/320 = 320, which fills the page.
        g.drawImage(img, 0, 0, width, ih.toInt(), null)
        // the tone chip stays as a thin signature stripe over the preview
        g.color = Color(t.tone); g.fill(Rectangle2D.Float(0f, 0f, w, 4f))
        g.clip = old
        // page edge + hover ring
        g.color = if (hover) Color(t.tone) else HomeColor.border
        g.stroke = BasicStroke(if (hover) 1.6f else 1f); g.draw(clip)
        // Only the copy made from g0 is disposed, so the caller's Graphics keeps its state.
        g.dispose()
    }
}
