/*
 * Defines an editor document view with private helpers. A toolbar colour-swatch button hands
 * itself to a callback when clicked and paints a chevron and a colour bar over its icon. The view
 * also holds table-resize drag state and table-of-contents options.
 */
package app.moa.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.border.EmptyBorder

class EditorView : DocView {
  private class SwatchButton(
    k: Ico.K, tip: String, val open: (JComponent) -> Unit
  ) : MButton(null, Ico(k, 18), BtnStyle.TOOL, tip) {
    /** The selected colour. While null, the swatch slot is drawn as an empty outline. */
    var swatch: Color? = Color.BLACK
      set(v) { field = v; repaint() }
    init {
      preferredSize = Dimension(42, 32)
      // Passing the button itself lets the callback anchor whatever it opens to this component.
      addActionListener { open(this) }
      // The icon sits left-aligned in the wide button, leaving room for the chevron on the right.
      horizontalAlignment = LEFT
      // The insets shift the icon 7px right and 4px up, keeping it clear of the swatch bar drawn
      // below.
      border = EmptyBorder(0, 7, 4, 0)
    }
    override fun getIcon() = super.getIcon() as Icon
    /**
     * Suppresses border painting; the border still supplies its insets for layout.
     */
    override fun paintBorder(g: Graphics?) {}
    override fun paintComponent(g0: Graphics) {
      super.paintComponent(g0)
      // Draws on a copy, so antialiasing and colour changes don't leak to the caller's Graphics;
      // the copy is released at the end.
      val g = g0.create() as Graphics2D
      Moa.antialias(g)
      // A down chevron anchored to the right edge.
      Ico(Ico.K.CHEVRON_DOWN, 10, Moa.inkFaint).paintIcon(this, g, width - 13, height / 2 - 6)
      // A little swatch bar along the lower-left, under the icon.
      val sw = swatch
      if (sw != null) {
        g.color = sw
        // With the preferred height 32, the bar spans x 8 to 26 and starts at y 24.
        g.fill(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
      } else {
        // No colour: an outlined empty slot.
        g.color = Moa.lineStrong
        g.draw(RoundRectangle2D.Float(8f, height - 8f, 18f, 3.5f, 2f, 2f))
      }
      g.dispose()
    }
  }

  /** State of a live table-resize drag. */
  private class TblDrag(val block: Int, val h: Int, val sx: Float, val sy: Float,
                        val page: Int, val left: Float, val top: Float, val w: Float, val hgt: Float,
                        val widths: FloatArray, val rowH: FloatArray) { var cx = sx; var cy = sy; var on = false }
  /** Table-of-contents options: a [mode], the [styles] names to include and the deepest level [maxLevel]. */
  data class TocOpts(val mode: Int = 0, val styles: List<String> = emptyList(), val maxLevel: Int = 3)

}
