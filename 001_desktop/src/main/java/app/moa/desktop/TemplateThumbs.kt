package app.moa.desktop

import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage

/**
 * Template previews. DOC thumbs are produced by painting the template's real output through
 * DocPainter; other kinds, and any doc that fails to render, get an abstract preview. Cached by name.
 */
object TemplateThumbs {
    /**
     * Keyed by name only and never cleared, so each name renders once and templates sharing a name
     * share one image.
     */
    private val cache = HashMap<String, BufferedImage>()
    fun get(t: Templates.T): BufferedImage = cache.getOrPut(t.name) {
        when (t.kind) {
            // Any exception while building or painting the doc falls back to the abstract preview,
            // and that fallback is cached under the name as well.
            Templates.Kind.DOC -> try { DocPainter(Layouter()).thumbnail(t.build(), 320) }
                catch (e: Exception) { abstractThumb(t) }
            else -> abstractThumb(t)
        }
    }

    /** A page-shaped preview built from the template's tone, for SHEET/SLIDES + any doc failure. */
    private fun abstractThumb(t: Templates.T): BufferedImage {
        // 320×427 is roughly the 3:4 page that TemplateTile shows.
        val w = 320; val h = 427
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); Moa.antialias(g)
        g.color = Color.WHITE; g.fillRect(0, 0, w, h)
        val tone = Color(t.tone)
        if (t.kind == Templates.Kind.SHEET) {
            // a table: tone title bar + zebra grid
            g.color = tone; g.fillRect(24, 30, w - 170, 14)
            // cw = (320 - 48) / 5 = 54, so the grid spans 270 px from x = 24. The 12 rows of 26 px
            // end at y = 376.
            val cols = 5; val cw = (w - 48) / cols; val rh = 26
            for (r in 0 until 12) for (c in 0 until cols) {
                val x = 24 + c * cw; val y = 64 + r * rh
                g.color = if (r == 0) Color(tone.red, tone.green, tone.blue, 40) else if (r % 2 == 0) Color(0xF7F7F7) else Color.WHITE
                g.fillRect(x, y, cw, rh)
                g.color = Color(0xE3E3E3); g.drawRect(x, y, cw, rh)
                if (r > 0 && c >= 3) { g.color = Color(0xD8D8D8); g.fillRect(x + cw - 40, y + 10, 30, 6) }
            }
        } else {
            // 3 slide cards stacked, the deck theme's own palette
            val th = t.deck?.invoke()?.theme ?: Deck.Theme.MOA
            for (k in 0..2) {
                // Cards sit at y = 34, 162 and 290, each 108 tall with 20 px gaps, so the last
                // ends at 398.
                val y = 34 + k * 128; val sw = w - 48; val sh = 108
                g.color = Color(th.bg); g.fillRect(24, y, sw, sh)
                g.color = Color(0xDDDDDD); g.drawRect(24, y, sw, sh)
                g.color = Color(th.accent); g.fillRect(24, y, 8, sh)
                g.color = Color(th.ink); g.fillRect(48, y + 22, if (k == 0) 170 else 120, 12)
                g.color = Color(th.sub); for (l in 0..2) g.fillRect(48, y + 50 + l * 14, 200 - l * 30, 6)
            }
        }
        g.dispose(); return img
    }
}
