/*
 * Renders document shapes and images with Java2D, either onto a caller's Graphics2D or into
 * transparent PNG bytes, and wraps text to fit inside a shape. paintShape is the core: it builds
 * the outline, applies rotation and mirroring as graphics transforms, then draws shadow, fill,
 * line, arrowhead and box text in that order, and recurses for grouped parts. shapePng and
 * rotatedImagePng size a bitmap from the rotated bounding box plus padding, scale pt to pixels,
 * and reuse paintShape or paintImage to draw centred in it. paintImage draws a cropped source
 * image with a border, or a gray placeholder when no image was decoded.
 */
package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.api.ShapeKind
import app.docviewer.api.getOpen
import app.docviewer.api.scaledParts
import app.docviewer.api.shapePoints

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** 도형/이미지를 Graphics2D로 그리거나 투명 PNG로 굽는다.
 *  좌표는 모두 pt. 회전/좌우상하는 그리기 변환으로 반영. */
object ShapePaint {

    // 그림자 오프셋 (pt)
    const val SHADOW_OFF = 3f

    /**
     * shapePoints returns a flat array of x,y pairs relative to the box corner. Each pair becomes
     * one vertex, and the path is closed only for kinds that getOpen reports as closed.
     */
    fun outline(s: Block.Shape, x: Float, y: Float, w: Float, h: Float): java.awt.Shape = when (s.kind) {
        ShapeKind.RECT -> Rectangle2D.Float(x, y, w, h)
        // The corner arc is 40% of the shorter side, so a 100×50 box gets 20pt arcs.
        ShapeKind.ROUND_RECT -> RoundRectangle2D.Float(x, y, w, h, minOf(w, h) * 0.4f, minOf(w, h) * 0.4f)
        ShapeKind.ELLIPSE -> Ellipse2D.Float(x, y, w, h)
        else -> {
            // ShapePaths 꼭짓점(박스 0..w/h 기준)을 도형 박스로 평행이동
            val pts = shapePoints(s.kind, w, h, s.flip)
            Path2D.Float().apply {
                moveTo(x + pts[0], y + pts[1])
                var i = 2
                while (i < pts.size) { lineTo(x + pts[i], y + pts[i + 1]); i += 2 }
                if (!getOpen(s.kind)) closePath()
            }
        }
    }

    fun paintShape(g: Graphics2D, s: Block.Shape, x: Float, y: Float, w: Float, h: Float) {
        // parts 그룹: 자식 도형을 그룹 박스(x,y,w,h)에 비례 스케일로 재배치해 재귀 드로잉
        if (s.parts != null) {
            // Scale factors map the group's own size to the requested box. For example, a
            // 200pt-wide group painted 100pt wide gives kx = 0.5. The part offsets and sizes are
            // scaled by it. coerceAtLeast(1f) keeps a zero-sized group from dividing by zero.
            val kx = w / s.widthPt.coerceAtLeast(1f)
            val ky = h / s.heightPt.coerceAtLeast(1f)
            for ((p, px, py) in scaledParts(s)) {
                paintShape(g, p, x + px * kx, y + py * ky, p.widthPt * kx, p.heightPt * ky)
            }
            return
        }
        // All drawing goes through copies, so the caller's transform, color and stroke are never
        // changed. Both copies are disposed at the end.
        val gg = g.create() as Graphics2D
        Moa.antialias(gg)
        // 회전: 도형 중심을 축으로
        if (s.rotation != 0f) gg.rotate(Math.toRadians(s.rotation.toDouble()), (x + w / 2).toDouble(), (y + h / 2).toDouble())
        // This copy is taken after rotation but before mirroring, so the text turns with the shape
        // but is never flipped.
        val txG = gg.create() as Graphics2D   // 글은 좌우상하 반전 없이 정방향
        if (s.mirrorH || s.mirrorV) {
            // Mirroring is a scale of -1 about the box centre: translate to the centre, flip,
            // translate back.
            gg.translate((x + w / 2).toDouble(), (y + h / 2).toDouble())
            gg.scale(if (s.mirrorH) -1.0 else 1.0, if (s.mirrorV) -1.0 else 1.0)
            gg.translate(-(x + w / 2).toDouble(), -(y + h / 2).toDouble())
        }
        val sh = outline(s, x, y, w, h)
        // 그림자: 채움/선보다 먼저 그려 도형 아래에 깔린다
        if (s.shadow) {
            val sg = gg.create() as Graphics2D
            // The 3pt offset is applied inside the rotated and mirrored transform, so the shadow
            // direction turns and flips with the shape.
            sg.translate(3.0, 3.0); sg.color = Color(0, 0, 0, 70)
            if (getOpen(s.kind)) { // 열린 도형(curve 등)의 그림자 = 선을 살짝 밀어 그림
                sg.stroke = BasicStroke((s.line?.widthPt ?: 1f).coerceAtLeast(0.5f)); sg.draw(sh)
            } else sg.fill(sh)
            sg.dispose()
        }
        // 채움 (열린 곡선은 채움 없음)
        if (s.fill != 0 && !getOpen(s.kind)) {
            // Passing true keeps the alpha from s.fill. A fill of 0 is skipped above as "no fill".
            gg.color = Color(s.fill, true) // ARGB 그대로
            gg.fill(sh)
        }
        // 선
        s.line?.let { l ->
            gg.color = Color(l.color or (0xFF shl 24).toInt(), true)
            gg.stroke = BasicStroke(l.widthPt.coerceAtLeast(0.3f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            gg.draw(sh)
            // 화살표: 끝점(points 인덱스 2,3) 방향으로 삼각 촉 채움
            if (s.kind == ShapeKind.ARROW) {
                val pts = shapePoints(s.kind, w, h, s.flip)
                val ex = x + pts[2]; val ey = y + pts[3]
                // The head points along the first segment, from (pts[0],pts[1]) to
                // (pts[2],pts[3]). Its two barbs sit 0.45 rad either side of that direction.
                // Length grows with the stroke: a 1pt line gives 5 + 3 = 8pt.
                val ang = atan2((pts[3] - pts[1]).toDouble(), (pts[2] - pts[0]).toDouble())
                val len = 5f + l.widthPt * 3f; val back = 0.45
                val head = Path2D.Float().apply {
                    moveTo(ex, ey)
                    lineTo(ex - len * cos(ang - back).toFloat(), ey - len * sin(ang - back).toFloat())
                    lineTo(ex - len * cos(ang + back).toFloat(), ey - len * sin(ang + back).toFloat())
                    closePath()
                }
                gg.fill(head)
            }
        }
        // 글상자: 도형 박스 안에 자동 줄바꿈해 그림
        if (s.text.isNotEmpty() && !getOpen(s.kind)) {
            // txG is used here, so the text sees only the rotation.
            paintText(txG, s, x, y, w, h)
        }
        txG.dispose(); gg.dispose()
    }

    // 글상자 글: 세로 가운데, 가로 정렬, 박스로 잘라 그림
    private fun paintText(g: Graphics2D, s: Block.Shape, x: Float, y: Float, w: Float, h: Float) {
        val f = FontResolver.font(s.textStyle)
        g.font = f
        val fm = g.fontMetrics
        val pad = 4f
        // The usable width is the box minus 4pt padding on each side, but never below 8pt, so very
        // narrow boxes still wrap.
        val lines = wrap(s.text, (w - pad * 2).coerceAtLeast(8f)) { fm.stringWidth(it).toFloat() }
        val lh = fm.height.toFloat()
        // This centres the whole block vertically. With h = 100, a line height of 20 and 2 lines,
        // the first baseline is at y + 30 + ascent.
        var ty = y + (h - lh * lines.size) / 2 + fm.ascent // 세로 가운데
        g.color = Color(s.textStyle.color or (0xFF shl 24).toInt(), true)
        val clip = g.clip
        // The previous clip is saved and restored below, so the box clip does not leak into later
        // drawing.
        g.clip(Rectangle2D.Float(x, y, w, h)) // 넘치면 안 그림(잘림)
        for (ln in lines) {
            val lw = fm.stringWidth(ln).toFloat()
            val tx = when (s.textAlign) { Align.LEFT -> x + pad; Align.RIGHT -> x + w - pad - lw; else -> x + (w - lw) / 2 }
            g.drawString(ln, tx, ty)
            if (s.textStyle.underline)
                g.draw(Line2D.Float(tx, ty + 2f, tx + lw, ty + 2f))
            ty += lh
        }
        g.clip = clip
    }

    /** 문단(\n)별 단어 줄바꿈. width 넘는 단어는 글자 단위 쪼개기 */
    fun wrap(text: String, width: Float, measure: (String) -> Float): List<String> {
        val out = mutableListOf<String>()
        for (para in text.split('\n')) {
            var cur = StringBuilder()
            for (word in para.split(' ')) {
                // A word joins the current line while the joined text still fits. When it doesn't,
                // the line is emitted and the word starts the next one.
                val cand = if (cur.isEmpty()) word else "$cur $word"
                if (measure(cand) <= width || cur.isEmpty()) {
                    if (measure(cand) <= width) { cur = StringBuilder(cand); continue }
                }
                if (cur.isNotEmpty()) { out += cur.toString(); cur = StringBuilder(); if (measure(word) <= width) { cur.append(word); continue } }
                // 단어 자체가 너비 초과 → 글자 쪼개기
                for (ch in word) {
                    if (measure(cur.toString() + ch) > width && cur.isNotEmpty()) { out += cur.toString(); cur = StringBuilder() }
                    cur.append(ch)
                }
            }
            // Every paragraph emits at least one line, so an empty paragraph (for example
            // "a\n\nb") yields an empty string and keeps its vertical space.
            out += cur.toString()
        }
        return out
    }

    /** 이미지 한 장: 크롭(소스 일부) + 테두리를 (x,y,w,h) pt 영역에 그림 */
    fun paintImage(g0: Graphics2D, im: Block.Image, img: BufferedImage?, x: Float, y: Float, w: Float, h: Float) {
        val g = g0.create() as Graphics2D
        try {  // 회전: 이미지 중심을 축으로
        if (im.rotation % 360f != 0f)
            g.rotate(Math.toRadians(im.rotation.toDouble()), (x + w / 2).toDouble(), (y + h / 2).toDouble())
        paintImage0(g, im, img, x, y, w, h)
        } finally { g.dispose() }
    }

    private fun paintImage0(g: Graphics2D, im: Block.Image, img: BufferedImage?, x: Float, y: Float, w: Float, h: Float) {
        if (img == null) {
            // 디코딩 실패 = 회색 빈 상자
            g.color = Color(0xEEEEEE); g.fill(Rectangle2D.Float(x, y, w, h))
            g.color = Color(0x999999); g.stroke = BasicStroke(0.6f); g.draw(Rectangle2D.Float(x, y, w, h))
        } else {
            val c = im.crop?.takeUnless { it.none }
            // Crop values are fractions trimmed from each edge. For a 200px-wide image with l =
            // 0.1 and r = 0.2, columns 20 to 160 are used. The coercions keep at least one pixel
            // inside the image.
            val sx1 = ((c?.l ?: 0f) * img.width).toInt().coerceIn(0, img.width - 1)
            val sy1 = ((c?.t ?: 0f) * img.height).toInt().coerceIn(0, img.height - 1)
            val sx2 = (img.width - (c?.r ?: 0f) * img.width).toInt().coerceIn(sx1 + 1, img.width)
            val sy2 = (img.height - (c?.b ?: 0f) * img.height).toInt().coerceIn(sy1 + 1, img.height)
            val gg = g.create() as Graphics2D
            gg.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            // 크롭 영역을 (x,y,w,h)로 매핑
            gg.translate(x.toDouble(), y.toDouble())
            // Scaling by box size over crop size in pixels stretches the cropped region to fill
            // exactly w×h pt.
            gg.scale(w.toDouble() / (sx2 - sx1), h.toDouble() / (sy2 - sy1))
            gg.drawImage(img, 0, 0, sx2 - sx1, sy2 - sy1, sx1, sy1, sx2, sy2, null)
            gg.dispose()
        }
        // 액자 테두리
        im.border?.let { b ->
            g.color = Color(b.color or (0xFF shl 24).toInt(), true)
            g.stroke = BasicStroke(b.widthPt.coerceAtLeast(0.3f))
            g.draw(Rectangle2D.Float(x, y, w, h))
        }
    }

    /** shapePng가 도형 둘레에 두는 여백(선굵기·화살촉 등). */
    fun pngPad(s: Block.Shape): Float =
        if (s.parts != null)
            // part별: 여백 + (그 part의 그림자 3pt) 중 최댓값
            2f + (s.parts!!.maxOfOrNull { pngPad(it.shape) + if (it.shape.shadow) 3f else 0f } ?: 0f)
        else
            2f + (s.line?.widthPt ?: 0f) + if (s.kind == ShapeKind.ARROW) 6f else 0f

    /** 회전된 이미지의 축정렬 경계 PNG와 그 박스 크기(pt). 디코딩 실패 시 null. */
    fun rotatedImagePng(im: Block.Image, bytes: ByteArray): Pair<ByteArray, Pair<Float, Float>>? {
        val src = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null } ?: return null
        val r = Math.toRadians(im.rotation.toDouble())
        val ca = abs(cos(r)); val si = abs(sin(r))
        val bw = (im.widthPt * ca + im.heightPt * si).toFloat()
        val bh = (im.widthPt * si + im.heightPt * ca).toFloat()
        // Pixels per pt follow the source resolution, clamped to 1–4. An 800px source at 100pt
        // gives 8, which is clamped to 4.
        val k = (src.width / im.widthPt.coerceAtLeast(1f)).coerceIn(1f, 4f)
        // The image is placed so its unrotated box is centred in the rotated bounding box.
        // paintImage then rotates it about that centre, so the corners land inside the bitmap.
        val out = BufferedImage((bw * k).toInt().coerceAtLeast(2), (bh * k).toInt().coerceAtLeast(2), BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics(); g.scale(k.toDouble(), k.toDouble())
        // rotation은 paintImage가 담당.
        paintImage(g, im, src, (bw - im.widthPt) / 2, (bh - im.heightPt) / 2, im.widthPt, im.heightPt)
        g.dispose()
        val o = java.io.ByteArrayOutputStream(); ImageIO.write(out, "png", o)
        return o.toByteArray() to (bw to bh)
    }

    /** 회전을 반영한 축정렬 경계 박스 (pt) */
    fun rotatedBox(s: Block.Shape): Pair<Float, Float> {
        if (s.rotation % 360f == 0f) return s.widthPt to s.heightPt
        val r = Math.toRadians(s.rotation.toDouble())
        val c = abs(cos(r)); val si = abs(sin(r))
        // The axis-aligned bounds of a rotated w×h box. A 100×50 box at 90° becomes 50×100, and at
        // 45° about 106×106.
        return (s.widthPt * c + s.heightPt * si).toFloat() to (s.widthPt * si + s.heightPt * c).toFloat()
    }

    /** 도형 한 개를 투명 PNG로 (pt×4 해상도 ≈ 288dpi). */
    fun shapePng(s: Block.Shape): ByteArray {
        val k = 4f
        // For a 100×50 shape with a 2pt line and no shadow, the pad is 4, so the bitmap is (108×4)
        // × (58×4) = 432×232 px.
        val pad = pngPad(s) + if (s.shadow) 3f else 0f   // 선굵기+그림자 잘림 방지
        val (bw, bh) = rotatedBox(s)
        val img = BufferedImage(((bw + pad * 2) * k).toInt().coerceAtLeast(4), ((bh + pad * 2) * k).toInt().coerceAtLeast(4), BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics(); g.scale(k.toDouble(), k.toDouble())
        // 회전 박스 중앙에 도형 박스를 놓고 s의 회전으로 그림(paintShape)
        paintShape(g, s, pad + (bw - s.widthPt) / 2, pad + (bh - s.heightPt) / 2, s.widthPt, s.heightPt)
        g.dispose()
        val o = java.io.ByteArrayOutputStream(); ImageIO.write(img, "png", o)
        return o.toByteArray()
    }
}
