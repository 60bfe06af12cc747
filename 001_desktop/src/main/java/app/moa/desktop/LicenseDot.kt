/*
 * Paints a fixed 10 by 10 antialiased dot whose colour reflects the licence status.
 */
package app.moa.desktop

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.JComponent

/** Small dot coloured by the current licence state. */
internal class LicenseDot : JComponent() {
    init { preferredSize = Dimension(10, 10) }
    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        Moa.antialias(g2)
        // Licensed is checked first; otherwise edit permission chooses the warning colour, and
        // anything else shows danger.
        g2.color = when {
            License.state() is License.State.Licensed -> Moa.ok
            License.canEdit() -> Moa.warn
            else -> Moa.danger
        }
        g2.fillOval(0, 0, 10, 10)
    }
}
