/*
 * Builds a fixed panel that centres a bold title above a softer, wrapped detail line, and exposes
 * it through the DocView members with an empty status.
 */
package app.moa.desktop

import java.awt.GridBagLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class MessageView(title: String, detail: String) : DocView {

    override var onStatus: (() -> Unit)? = null

    /**
     * A GridBagLayout holding one child with default constraints keeps the box centred both ways,
     * whatever size the panel is given.
     */
    private val panel = JPanel(GridBagLayout()).apply { background = Moa.app }

    init {
        val box = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
        }
        box.add(JLabel(title).apply {
            font = Moa.ui(20f, bold = true); foreground = Moa.ink; alignmentX = JComponent.CENTER_ALIGNMENT
        })
        box.add(Box.createVerticalStrut(10))
        // The 420px div wraps long detail text. The detail string is inserted unescaped, so any
        // HTML in it is rendered.
        box.add(JLabel("<html><div style='text-align:center;width:420px'>$detail</div></html>").apply {
            font = Moa.ui(14f); foreground = Moa.inkSoft; alignmentX = JComponent.CENTER_ALIGNMENT
        })
        panel.add(box)
    }

    override val component: JComponent get() = panel
    override fun status(): String = ""
}
