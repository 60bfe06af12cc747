/*
 * Finds shape groups (a Block.Shape whose parts is non-null) in an EDoc and rewrites the ones a
 * save format cannot keep. has and lost only scan the block list. keeps defers to
 * HwpWriter.hwpDrawable for HWP, HWPX and MOAH, and returns false for a group in any other format.
 * flatten replaces each rejected group in place on a copy of the document.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.scaledParts

/** 그룹 개체 처리 — 저장 형식이 그림묶기를 보존하지 못하면
    떠 있는 묶음은 풀어 쓰고, 문단 안 묶음은 이미지 한 장으로 바꾼다. */
object Groups {
    /** 그림묶기 된 개체가 있는지 */
    fun has(doc: EDoc): Boolean =
        doc.blocks.any { (it as? EObject)?.block?.let { g ->
            g is Block.Shape && g.parts != null } == true }

    /** 그룹 한 개가 형식에서도 그룹으로 보존되는지 */
    fun keeps(fmt: SaveFormat, g: Block.Shape): Boolean = when (fmt) {
        SaveFormat.HWP, SaveFormat.HWPX, SaveFormat.MOAH -> HwpWriter.hwpDrawable(g)
        else -> false
    }

    /** 선택한 형식에서 그림묶기를 잃는지 */
    fun lost(doc: EDoc, fmt: SaveFormat): Boolean =
        doc.blocks.any { (it as? EObject)?.block?.let { g ->
            g is Block.Shape && g.parts != null && !keeps(fmt, g)
        } == true }

    /** 보존되지 않는 그룹을 바꾼다: 떠 있는 그룹은 조각 개체들로 풀고,
        문단 안 그룹은 PNG 그림 한 장이 된다.
        [keep]이 참인 묶음은 건드리지 않는다. */
    fun flatten(doc: EDoc, keep: (Block.Shape) -> Boolean = { false }): EDoc {
        // When nothing needs flattening, the same EDoc instance is returned and no copy is made.
        if (doc.blocks.none { (it as? EObject)?.block
                ?.let { g -> g is Block.Shape && g.parts != null && !keep(g) } == true }) return doc
        val d = doc.copy()
        var i = 0
        while (i < d.blocks.size) {
            val o = d.blocks[i]
            val g = (o as? EObject)?.block
            if (o is EObject && g is Block.Shape && g.parts != null && !keep(g)) {
                d.blocks.removeAt(i)
                // Floating parts keep the group's place, with each part's offset added to the
                // group's dx and dy.
                val repl: List<EObject> = if (g.place.floating) {
                    // 떠 있는 개체: 조각들을 묶음 자리에 맞춰 풀어 쓴다
                    scaledParts(g).map { (part, dx, dy) ->
                        EObject(part.copy(place = g.place.copy(
                            dx = g.place.dx + dx, dy = g.place.dy + dy)), o.images)
                    }
                } else {
                    // 문단 안: 본문 흐름에 두어야 하므로 한 장의 PNG 그림이다
                    val id = "moa-group-$i-${System.identityHashCode(g)}.png"
                    val png = ShapePaint.shapePng(g)
                    // The image grows by pad on every side, so a 100×50pt group with pad 2 becomes
                    // a 104×54pt image.
                    val pad = ShapePaint.pngPad(g)
                    // The loader serves the new PNG for its own id and passes every other key to
                    // the original object's images.
                    listOf(EObject(Block.Image(id, g.widthPt + pad * 2, g.heightPt + pad * 2,
                        g.align)) { k -> if (k == id) png else o.images.load(k) })
                }
                d.blocks.addAll(i, repl)
                // Advancing past the replacements keeps them from being examined again, so one
                // group split into three parts moves i forward by three.
                i += repl.size   // 끼워 넣은 개체는 건너뛴다
            } else i++
        }
        return d
    }
}
