/*
 * Draws a set of line-style toolbar icons, each picked by a string key, on a 24-unit virtual
 * canvas that is scaled to the requested pixel size. paintIcon works on a copy of the Graphics: it
 * turns on antialiasing through Moa.antialias, translates and scales, and works out the stroke
 * colors, which are dimmed when the host component is disabled. It then dispatches on name to
 * small shape helpers that take mixed Int/Double coordinates and convert them to Float. Colors and
 * the font family come from the shared Moa palette. Because color is a var, a caller can recolor
 * an existing instance, and the change shows on its next paint. A name that matches no key is
 * drawn as its first two characters.
 */
package app.moa.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D

import javax.swing.Icon

/**
 * 라인-스타일 아이콘. 24 단위 가상 좌표로 그린 뒤 [size] 에 맞게 확대·축소한다.
 * 기본 색은 [Moa.inkSoft].
 */
class RIcon(val name: String, private val size: Int, var color: Color = Moa.inkSoft) : Icon {
    /**
     * The icon is square, so Swing layout gets the same size for both width and height.
     */
    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size

    /**
     * c may be null, and then the icon is drawn as enabled. Every drawing call below uses virtual
     * 0..24 coordinates, never pixels.
     */
    override fun paintIcon(c: Component?, g0: Graphics, x: Int, y: Int) {
        // Drawing on a copy keeps the translate, scale, stroke, font and color changes made here
        // out of the caller's Graphics. The copy is released by dispose at the end.
        val g = g0.create() as Graphics2D
        Moa.antialias(g)
        // Translating before scaling keeps x and y in device pixels, while every later coordinate
        // is in virtual units.
        g.translate(x, y)
        // Dividing by 24.0 gives a fractional factor, so sizes below 24 shrink the icon instead of
        // collapsing to a scale of 0. Example: size 16 gives k ≈ 0.667, so the virtual point
        // (24,24) lands at pixel (16,16) past the offset. Stroke widths scale too, so 1.7 becomes
        // about 1.13 px.
        val k = size / 24.0
        g.scale(k, k)
        // 비활성 컴포넌트는 반투명 색으로 흐리게 그린다.
        val dim = c != null && !c.isEnabled
        // When dimmed, the RGB of color is kept but its alpha is set to 80 of 255 (about 31%
        // opacity), whatever alpha color had before.
        val base = if (dim) Color(color.red, color.green, color.blue, 80) else color
        // The accent is dimmed the same way, so two-tone icons fade evenly when disabled.
        val acc = if (dim) Color(Moa.accent.red, Moa.accent.green, Moa.accent.blue, 80) else Moa.accent
        // The dimmed variant uses a fixed RGB with alpha 80 and does not derive it from Moa.doc.
        // Only the enabled case reads Moa.doc.
        val blue = if (dim) Color(43, 99, 217, 80) else Moa.doc
        // base is the default outline color. Branches that switch to acc or another color and then
        // draw more outlines set it back to base explicitly, as "image" and "paste" do.
        g.color = base
        // Round caps and joins suit the line style. Some branches replace the stroke with a
        // thinner, thicker or dashed one. That change lives only in this copy, so it cannot leak
        // into the next paint.
        g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // The match is exact and case-sensitive. Inside a branch, later shapes paint over earlier
        // ones. For example, "pdf" fills its label box over the lower page outline, then writes
        // white text on top. "settings" draws 8 radial ticks at angle π·i/4: i=0 gives a tick from
        // (19,12) to (21.2,12). In the fallback, names shorter than two characters are drawn
        // whole.
        when (name) {
            "new" -> { drawPage(g); g.color = acc; drawLine(g,12,10,12,17); drawLine(g,8.5,13.5,15.5,13.5) }
            "open" -> drawPolyline(g,3,19,3,5,9,5,11,7.5,21,7.5,21,19,3,19)
            "save" -> { drawRoundRect(g,4,4,16,16); drawPolyline(g,8,4,8,9,16,9,16,4); g.color = acc; drawRoundRect(g,8,13,8,7,1f) }
            "sheet" -> { drawRoundRect(g,3,5,18,14,2f); drawLine(g,3,9.5,21,9.5); g.color = acc; fillRoundRect(g,4,15.5,6,3,1f) }
            "pdf" -> { drawPage(g); g.color = Moa.pdf; fillRoundRect(g,3,12,13,7,1.5f); g.color = Color.WHITE; drawText(g,"PDF",1,9.5f,17.5f,5.5f) }
            "print" -> { drawPolyline(g,7,9,7,3,17,3,17,9); drawRoundRect(g,3,9,18,8,2.5f); g.draw(Rectangle2D.Float(7f,14f,10f,7f)) }
            "image" -> { drawRoundRect(g,3,5,18,14,2f); g.color = acc; g.fill(Ellipse2D.Float(6f,8f,4f,4f)); g.color = base; drawPolyline(g,4,17,10,12,13,15,16,11,20,16) }
            "table" -> { drawRoundRect(g,3,4,18,16,2f); drawLine(g,3,9.5,21,9.5); drawLine(g,3,14.8,21,14.8); drawLine(g,9,4,9,20); drawLine(g,15,4,15,20); g.color = acc; g.fill(Rectangle2D.Float(3.8f,4.8f,16.4f,4f)) }
            "grid" -> { drawRoundRect(g,3,4,18,16,2f); drawLine(g,3,9.3,21,9.3); drawLine(g,3,14.7,21,14.7); drawLine(g,9,4,9,20); drawLine(g,15,4,15,20) }
            "chart" -> { drawLine(g,4,20,20,20); g.color = blue; fillRoundRect(g,6,12,3,8,1f); g.color = acc; fillRoundRect(g,11,7,3,13,1f); g.color = Moa.sheet; fillRoundRect(g,16,10,3,10,1f) }
            "shape" -> { g.color = blue; g.draw(Rectangle2D.Float(3f,10f,10f,10f)); g.color = acc; drawOval(g,10,3,11,11) }
            "cut" -> { drawOval(g,4,15,5.5,5.5); drawOval(g,14.5,15,5.5,5.5); drawLine(g,8.5,15.5,17,4); drawLine(g,15.5,15.5,7,4) }
            "copy" -> { drawRoundRect(g,8,8,12,13); drawPolyline(g,16,8,16,4,4,4,4,16,8,16) }
            "paste" -> { drawRoundRect(g,5,5,14,17); g.color = acc; fillRoundRect(g,9,3,6,4,2f); g.color = base; drawLine(g,9,12,15,12); drawLine(g,9,16,15,16) }
            "painter" -> { drawRoundRect(g,4,4,14,6); drawLine(g,18,7,20,7); drawPolyline(g,20,7,20,12,12,12,12,15); g.color = acc; fillRoundRect(g,10.5f,15,3,7,1.5f) }
            "undo" -> { drawPolyline(g,8,5,4,9,8,13); val p = Path2D.Float().apply { moveTo(4f,9f); lineTo(14f,9f); curveTo(18f,9f,20f,12f,20f,14.5f); curveTo(20f,17.5f,17.5f,20f,14f,20f); lineTo(9f,20f) }; g.draw(p) }
            "redo" -> { drawPolyline(g,16,5,20,9,16,13); val p = Path2D.Float().apply { moveTo(20f,9f); lineTo(10f,9f); curveTo(6f,9f,4f,12f,4f,14.5f); curveTo(4f,17.5f,6.5f,20f,10f,20f); lineTo(15f,20f) }; g.draw(p) }
            "bold" -> drawText(g,glyphA,1,12f,17f,15f)
            "italic" -> drawText(g,glyphA,2,12f,17f,15f)
            "underline" -> { drawText(g,glyphA,0,12f,16f,14f); drawLine(g,5,20,19,20) }
            "strike" -> { drawText(g,glyphA,0,12f,17f,14f); drawLine(g,4,12,20,12) }
            "color" -> { drawText(g,glyphA,1,12f,15f,13f); g.color = acc; fillRoundRect(g,4,18,16,3,1f) }
            "highlight" -> { drawPolyline(g,6,16,14,8,17,11,9,19,6,19,6,16); drawLine(g,13,9,16,12); g.color = Color(0xFFD43B); fillRoundRect(g,4,20,16,2.5f,1f) }
            "sub" -> { drawText(g,"x",0,9f,15f,13f); drawText(g,"2",1,17f,20f,8f) }
            "sup" -> { drawText(g,"x",0,9f,18f,13f); drawText(g,"2",1,17f,10f,8f) }
            "alignleft" -> { drawLine(g,4,6,20,6); drawLine(g,4,10,14,10); drawLine(g,4,14,20,14); drawLine(g,4,18,12,18) }
            "aligncenter" -> { drawLine(g,4,6,20,6); drawLine(g,7,10,17,10); drawLine(g,4,14,20,14); drawLine(g,8,18,16,18) }
            "alignright" -> { drawLine(g,4,6,20,6); drawLine(g,10,10,20,10); drawLine(g,4,14,20,14); drawLine(g,12,18,20,18) }
            "alignjustify" -> { drawLine(g,4,6,20,6); drawLine(g,4,10,20,10); drawLine(g,4,14,20,14); drawLine(g,4,18,20,18) }
            "bullets" -> { g.fill(Ellipse2D.Float(4f,5f,3.2f,3.2f)); g.fill(Ellipse2D.Float(4f,11f,3.2f,3.2f)); g.fill(Ellipse2D.Float(4f,17f,3.2f,3.2f)); drawLine(g,10,6.6,20,6.6); drawLine(g,10,12.6,20,12.6); drawLine(g,10,18.6,20,18.6) }
            "numbering" -> { g.font = Font(Moa.uiFamily, Font.BOLD, 1).deriveFont(6.5f); g.drawString("1",4f,8.5f); g.drawString("2",4f,14.5f); g.drawString("3",4f,20.5f); drawLine(g,10,6.6,20,6.6); drawLine(g,10,12.6,20,12.6); drawLine(g,10,18.6,20,18.6) }
            "outdent" -> { drawLine(g,4,5,20,5); drawLine(g,11,10,20,10); drawLine(g,11,14,20,14); drawLine(g,4,19,20,19); g.color = acc; drawPolyline(g,7.5,9,4,12,7.5,15) }
            "indent" -> { drawLine(g,4,5,20,5); drawLine(g,11,10,20,10); drawLine(g,11,14,20,14); drawLine(g,4,19,20,19); g.color = acc; drawPolyline(g,4,9,7.5,12,4,15) }
            "linespacing" -> { drawLine(g,11,6,20,6); drawLine(g,11,12,20,12); drawLine(g,11,18,20,18); g.color = acc; drawPolyline(g,4,7,6.5,4.5,9,7); drawPolyline(g,4,17,6.5,19.5,9,17); drawLine(g,6.5,5,6.5,19) }
            "columns" -> { drawLine(g,4,5,10.5,5); drawLine(g,4,9,10.5,9); drawLine(g,4,13,10.5,13); drawLine(g,4,17,10.5,17); drawLine(g,13.5,5,20,5); drawLine(g,13.5,9,20,9); drawLine(g,13.5,13,20,13); drawLine(g,13.5,17,20,17) }
            "pen" -> { g.stroke = BasicStroke(1f); drawLine(g,4,6,20,6); g.stroke = BasicStroke(2f); drawLine(g,4,11,20,11); g.stroke = BasicStroke(3.4f); g.color = acc; drawLine(g,4,17.5,20,17.5) }
            "pencolor" -> { drawPolyline(g,5,19,6,15,15,6,18,9,9,18,5,19); g.color = acc; fillRoundRect(g,3,20.5,18,2.5f,1f) }
            "cellbg" -> { drawRoundRect(g,3,5,18,14,2f); drawLine(g,3,12,21,12); drawLine(g,12,5,12,19); g.color = Color(0xFFD43B); fillRoundRect(g,12.6,12.6,7.8,5.8,1f) }
            "cellformat" -> { drawRoundRect(g,3,5,18,14,2f); drawLine(g,3,10,21,10); drawLine(g,10,5,10,19); g.color = acc; fillRoundRect(g,10.8f,10.8f,9.4f,7.4f,1f) }
            "cellsel" -> { drawRoundRect(g,3,5,18,14,2f); drawLine(g,3,12,21,12); drawLine(g,12,5,12,19); g.color = acc; g.stroke = BasicStroke(2f); drawRoundRect(g,3,5,9,7,1f) }
            "border" -> { g.stroke = BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(1.5f,2.5f),0f); drawRoundRect(g,4,4,16,16,1f); g.stroke = BasicStroke(2.2f); g.color = acc; drawLine(g,4,20,20,20) }
            "noborder" -> { g.stroke = BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(1.2f,2.4f),0f); drawRoundRect(g,4,4,16,16,1f); drawLine(g,4,12,20,12); drawLine(g,12,4,12,20) }
            "tstyle" -> { fillRoundRect(g,3,4,18,5,1.5f); g.color = acc; fillRoundRect(g,3,4,18,5,1.5f); g.color = base; drawRoundRect(g,3,4,18,16,2f); drawLine(g,3,14,21,14); drawLine(g,9,4,9,20); drawLine(g,15,4,15,20) }
            "marks" -> drawText(g,"\u00b6",1,12f,18f,17f)
            "orientation" -> { drawRoundRect(g,3,7,13,10,2f); g.color = acc; drawRoundRect(g,10,4,10,16,2f) }
            "zoom100" -> drawText(g,"1:1",1,12f,16f,10.5f)
            "zoomin" -> { drawOval(g,4,4,13,13); drawLine(g,15,15,20,20); drawLine(g,7.5,10.5,13.5,10.5); drawLine(g,10.5,7.5,10.5,13.5) }
            "zoomout" -> { drawOval(g,4,4,13,13); drawLine(g,15,15,20,20); drawLine(g,7.5,10.5,13.5,10.5) }
            "find" -> { drawOval(g,4,4,12,12); drawLine(g,14.5,14.5,20,20) }
            "replace" -> { drawPolyline(g,4,8,17,8); drawPolyline(g,13,4,17,8,13,12); drawPolyline(g,20,16,7,16); drawPolyline(g,11,12,7,16,11,20) }
            "merge" -> { drawRoundRect(g,3,6,18,12,2f); g.color = acc; drawPolyline(g,6,12,10,12); drawPolyline(g,8,10,10,12,8,14); drawPolyline(g,18,12,14,12); drawPolyline(g,16,10,14,12,16,14) }
            "split" -> { drawRoundRect(g,3,6,18,12,2f); g.color = acc; drawLine(g,12,6,12,18); drawPolyline(g,9,10,7,12,9,14); drawPolyline(g,15,10,17,12,15,14) }
            "comment" -> { drawPolyline(g,4,5,20,5,20,16,11,16,7,20,7,16,4,16,4,5); drawLine(g,8,9,16,9); drawLine(g,8,12,14,12) }
            "spell" -> { drawText(g,glyphA,1,9f,13f,11f); g.color = Moa.sheet; drawPolyline(g,10,17,13,20,20,12) }
            "clearformat" -> { drawText(g,glyphA,1,10f,15f,12f); g.color = acc; drawLine(g,13,13,20,20); drawLine(g,20,13,13,20) }
            "sum" -> drawText(g,"\u03a3",1,12f,18f,16f)
            "key" -> { drawOval(g,3,9,8,8); drawPolyline(g,11,13,21,13,21,17); drawLine(g,17,13,17,16) }
            "info" -> { drawOval(g,3,3,18,18); drawLine(g,12,11,12,17); g.fill(Ellipse2D.Float(10.8f,6.5f,2.4f,2.4f)) }
            "next" -> { drawRoundRect(g,3,5,12,14,2f); g.color = acc; drawPolyline(g,17,9,20,12,17,15); drawLine(g,12,12,20,12) }
            "close" -> { drawLine(g,6,6,18,18); drawLine(g,18,6,6,18) }
            "macro" -> drawText(g,"{ }",1,12f,16.5f,11f)
            "wordcount" -> { drawText(g,"123",1,12f,15f,9f); drawLine(g,4,19,20,19) }
            "link" -> { g.draw(RoundRectangle2D.Float(3f,9f,10f,6f,6f,6f)); g.draw(RoundRectangle2D.Float(11f,9f,10f,6f,6f,6f)) }
            "fullscreen" -> { drawPolyline(g,4,9,4,4,9,4); drawPolyline(g,15,4,20,4,20,9); drawPolyline(g,4,15,4,20,9,20); drawPolyline(g,15,20,20,20,20,15) }
            "deltable" -> { drawRoundRect(g,3,4,15,13,2f); drawLine(g,3,10.5,18,10.5); drawLine(g,10.5,4,10.5,17); g.color = acc; drawLine(g,15,15,21,21); drawLine(g,21,15,15,21) }
            "freeze" -> { drawRoundRect(g,3,4,18,16,2f); g.color = acc; g.stroke = BasicStroke(2.2f); drawLine(g,3,9,21,9); drawLine(g,8,4,8,20) }
            "autofill" -> { drawRoundRect(g,3,4,10,8,1.5f); g.color = acc; fillRoundRect(g,10,9,4,4,1f); g.color = base; g.stroke = BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(2f,2f),0f); drawRoundRect(g,3,12,10,8,1.5f) }
            "charshape" -> { drawText(g,glyphA,1,10.5f,15f,13f); g.color = acc; fillRoundRect(g,4,18,14,2.5f,1f) }
            "parashape" -> { drawLine(g,4,6,20,6); drawLine(g,8,10,20,10); drawLine(g,4,14,20,14); drawLine(g,4,18,14,18); g.color = acc; drawPolyline(g,4,9,6,10.5,4,12) }
            "numformat" -> drawText(g,"0.0",1,12f,16f,10f)
            "sort" -> { drawText(g,glyphA,1,7f,10f,7.5f); drawText(g,glyphZ,1,7f,20f,7.5f); g.color = acc; drawLine(g,16,4,16,20); drawPolyline(g,13,17,16,20,19,17) }
            "insertcol" -> { drawRoundRect(g,4,3,16,18,2f); drawLine(g,12,3,12,21); g.color = acc; drawLine(g,14,12,19,12); drawLine(g,16.5,9.5,16.5,14.5) }
            "insertrow" -> { drawRoundRect(g,3,4,18,16,2f); drawLine(g,3,12,21,12); g.color = acc; drawLine(g,12,14,12,19); drawLine(g,9.5,16.5,14.5,16.5) }
            "deletecol" -> { drawRoundRect(g,4,3,16,18,2f); drawLine(g,12,3,12,21); g.color = acc; drawLine(g,14,12,19,12) }
            "deleterow" -> { drawRoundRect(g,3,4,18,16,2f); drawLine(g,3,12,21,12); g.color = acc; drawLine(g,9.5,16.5,14.5,16.5) }
            "validation" -> { drawRoundRect(g,3,4,18,16,2f); g.color = Moa.sheet; drawPolyline(g,7,12,10.5,15.5,17,8.5) }
            "case" -> drawText(g,"Aa",1,12f,16.5f,12f)
            "fx" -> drawText(g,"fx",2,12f,17f,13f)
            "sameh" -> { drawRoundRect(g,6,3,12,18,2f); drawLine(g,6,9,18,9); drawLine(g,6,15,18,15); g.color = acc; drawPolyline(g,3,4.5,3,7.5); drawPolyline(g,3,10.5,3,13.5); drawPolyline(g,3,16.5,3,19.5) }
            "samew" -> { drawRoundRect(g,3,6,18,12,2f); drawLine(g,9,6,9,18); drawLine(g,15,6,15,18); g.color = acc; drawPolyline(g,4.5,3,7.5,3); drawPolyline(g,10.5,3,13.5,3); drawPolyline(g,16.5,3,19.5,3) }
            "style" -> { drawRoundRect(g,3,4,18,16,2f); drawText(g,glyphA,1,9f,14.5f,9f); drawLine(g,14,9,18,9); drawLine(g,14,13,18,13); drawLine(g,6,17,18,17) }
            "tablehead" -> { drawRoundRect(g,3,5,18,14,2f); g.color = acc; fillRoundRect(g,3.6,5.6,16.8,4.4,1.2f); g.color = base; drawLine(g,3,10,21,10); drawLine(g,3,14.5,21,14.5) }
            "textbox" -> { drawRoundRect(g,3,5,18,14,2f); drawText(g,glyphA,1,12f,16.5f,10f) }
            "valigntop" -> { drawRoundRect(g,4,3,16,18,2f); g.color = acc; drawLine(g,8,7,16,7); drawLine(g,8,10,14,10) }
            "valignmid" -> { drawRoundRect(g,4,3,16,18,2f); g.color = acc; drawLine(g,8,10.5,16,10.5); drawLine(g,8,13.5,14,13.5) }
            "valignbot" -> { drawRoundRect(g,4,3,16,18,2f); g.color = acc; drawLine(g,8,14,16,14); drawLine(g,8,17,14,17) }
            "footnote" -> { drawPage(g); drawText(g,"1",1,11f,12f,7f); drawLine(g,8.5,16,13,16); drawLine(g,8.5,18.5,15,18.5) }
            "endnote" -> { drawPage(g); drawText(g,"i",1,11f,12f,8f); drawLine(g,8.5,18.5,15,18.5) }
            "compare" -> { drawRoundRect(g,3,4,8,16,2f); drawRoundRect(g,13,4,8,16,2f) }
            "bookmark" -> drawPolyline(g,7,3,17,3,17,21,12,17,7,21,7,3)
            "pagesetup" -> { drawPage(g); g.color = acc; drawRoundRect(g,8.5,8.5,7,9,1f) }
            "pageborder" -> { drawPage(g); g.color = acc; drawRoundRect(g,8,7,8,11,1f) }
            "papersize" -> { drawRoundRect(g,7,6,11,15,2f); drawRoundRect(g,4,3,11,15,2f); drawText(g,"A4",1,9.5f,13f,6.5f) }
            "margins" -> { drawRoundRect(g,5,3,14,18,2f); g.color = acc; g.stroke = BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(1.5f,2f),0f); drawLine(g,8.5,3,8.5,21); drawLine(g,15.5,3,15.5,21); drawLine(g,5,7,19,7); drawLine(g,5,17,19,17) }
            "pagebreak" -> { drawPolyline(g,5,3,5,8,19,8,19,3); drawPolyline(g,5,21,5,16,19,16,19,21); g.color = acc; g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, floatArrayOf(2f,2.5f),0f); drawLine(g,3,12,21,12) }
            "master" -> { drawRoundRect(g,5,5,14,17,2f); drawRoundRect(g,3,2,14,17,2f) }
            "pagenum" -> { drawPage(g); drawText(g,"#",1,12f,18.5f,8f) }
            "docinfo" -> { drawPage(g); drawText(g,"i",1,12f,17f,10f) }
            "header" -> { drawPage(g); g.color = acc; fillRoundRect(g,7.5,6.5,9,3,1f) }
            "equation" -> drawText(g,"\u221ax",2,12f,17f,13f)
            "track" -> { drawPage(g); g.color = acc; drawLine(g,8.5,12,15.5,12); drawLine(g,8.5,15.5,13,15.5) }
            "footer" -> { drawPage(g); g.color = acc; fillRoundRect(g,7.5,16,9,3,1f) }
            "filter" -> drawPolyline(g,3,5,21,5,14,13,14,20,10,18,10,13,3,5)
            "selectall" -> { val f = floatArrayOf(2.5f,2.5f); g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, f, 0f); drawRoundRect(g,4,4,16,16,2f) }
            "goto" -> { drawPage(g); g.color = acc; drawPolyline(g,9,13,15,13); drawPolyline(g,12,10,15,13,12,16) }
            "fitpage" -> { drawRoundRect(g,6,3,12,18,2f); g.color = acc; drawPolyline(g,12,6,12,18); drawPolyline(g,10,8,12,6,14,8); drawPolyline(g,10,16,12,18,14,16) }
            "fitwidth" -> { drawRoundRect(g,3,6,18,12,2f); g.color = acc; drawPolyline(g,6,12,18,12); drawPolyline(g,8,10,6,12,8,14); drawPolyline(g,16,10,18,12,16,14) }
            "saveas" -> { drawRoundRect(g,4,4,14,14,3f); drawPolyline(g,7.5,4,7.5,8,14.5,8,14.5,4); g.color = acc; drawPolyline(g,14,20,21,13); drawLine(g,19,13,21,13); drawLine(g,21,13,21,15) }
            "date" -> { drawRoundRect(g,4,5,16,15,2f); drawLine(g,4,9.5,20,9.5); drawLine(g,8,3,8,7); drawLine(g,16,3,16,7); g.color = acc; fillRoundRect(g,13,13,4,4,1f) }
            "percent" -> drawText(g,"%",1,12f,17.5f,14f)
            "currency" -> drawText(g,"\u20a9",1,12f,17.5f,14f)
            "home" -> { drawPolyline(g,4,11,12,4,20,11); drawPolyline(g,6.5,9.5,6.5,20,17.5,20,17.5,9.5) }
            "ruler" -> { drawRoundRect(g,3,8,18,8,2f); drawLine(g,7,8,7,11); drawLine(g,11,8,11,12); drawLine(g,15,8,15,11) }
            "settings" -> { drawOval(g,8.5,8.5,7,7); for (i in 0 until 8) { val a = Math.PI * i / 4; drawLine(g,12 + 7 * Math.cos(a),12 + 7 * Math.sin(a),12 + 9.2 * Math.cos(a),12 + 9.2 * Math.sin(a)) } }
            "symbol" -> drawText(g,"\u203b",0,12f,18f,16f)
            else -> drawText(g,name.take(2),1,12f,16f,11f)
        }
        // This releases the copy made at the start; the caller's Graphics stays as it was.
        g.dispose()
    }

    /**
     * Number parameters let call sites mix Int and Double literals such as 8.5 and 12. Every value
     * becomes a Float before drawing.
     */
    private fun drawLine(g: Graphics2D, x1: Number, y1: Number, x2: Number, y2: Number) =
        g.draw(Line2D.Float(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat()))

    /**
     * v holds x,y pairs: the first pair is moveTo and each later pair is lineTo. The path is never
     * closed, so closed outlines repeat their start point as the last pair; "bookmark", for
     * example, ends back at 7,3. At least two values and an even count are needed, or v[i + 1] or
     * v[0] goes out of bounds. Example: (4,8,17,8) draws a single segment.
     */
    private fun drawPolyline(g: Graphics2D, vararg v: Number) {
        val p = Path2D.Float()
        // The first pair only positions the pen and draws nothing by itself.
        p.moveTo(v[0].toFloat(), v[1].toFloat())
        var i = 2
        // i steps by 2 so that each loop reads one x,y pair. An arrow such as (13,4,17,8,13,12)
        // therefore draws two segments that meet at the tip.
        while (i < v.size) { p.lineTo(v[i].toFloat(), v[i + 1].toFloat()); i += 2 }
        // The path is stroked, not filled, so it uses whatever color and stroke are current.
        g.draw(p)
    }

    /**
     * r is used as both arc width and arc height. Its default of 3f is the arc diameter in virtual
     * units, not a radius.
     */
    private fun drawRoundRect(g: Graphics2D, x: Number, y: Number, w: Number, h: Number, r: Float = 3f) =
        g.draw(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), r, r))

    /**
     * This is the filled twin of drawRoundRect, used for accent bars and blocks drawn over
     * outlines.
     */
    private fun fillRoundRect(g: Graphics2D, x: Number, y: Number, w: Number, h: Number, r: Float = 3f) =
        g.fill(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), r, r))

    /**
     * The arguments are the bounding box's top-left corner and size, not a center. For example,
     * (4,4,13,13) is a circle centered at (10.5,10.5).
     */
    private fun drawOval(g: Graphics2D, x: Number, y: Number, w: Number, h: Number) =
        g.draw(Ellipse2D.Float(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat()))

    /** 굵기/크기 지정 텍스트를 cx 기준 가운데 정렬로 그린다 (가상 24 단위). */
    private fun drawText(g: Graphics2D, s: String, style: Int, cx: Float, by: Float, sz: Float) {
        // The font is built at size 1 and then resized with deriveFont, which allows fractional
        // virtual sizes such as 5.5. The current transform scales them with the rest of the icon.
        g.font = Font(Moa.uiFamily, style, 1).deriveFont(sz)
        // The metrics are read after the font is set, so they measure this size. stringWidth
        // returns an Int, so centering is only as exact as whole virtual units.
        val fm = g.fontMetrics
        // by is the baseline, not the top of the text. Example: with cx 12 and a string 10 units
        // wide, drawing starts at x 7.
        g.drawString(s, cx - fm.stringWidth(s) / 2f, by)
    }

    /** 페이지(모서리 접힌 문서) 공통 모양 — 문서 아이콘의 형태를 통일한다. */
    private fun drawPage(g: Graphics2D) {
        // The outline starts at the fold corner (15,3). It runs left along the top, down the left
        // side, across the bottom and up to (18,6), then takes the diagonal back to (15,3). It
        // ends with the fold's inner edges, down to (15,6) and across to (18,6). The page spans x
        // 6..18 and y 3..21.
        drawPolyline(g, 15, 3, 6, 3, 6, 21, 18, 21, 18, 6, 15, 3, 15, 6, 18, 6)
    }
}
