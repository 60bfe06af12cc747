/*
 * Builds one paragraph's text as two-byte little-endian units counted in pos, while charPos
 * records shape runs, mask gathers a bit for each control code used, and ctrls queues record
 * builders in insertion order.
 */
package app.moa.desktop

import java.io.ByteArrayOutputStream

import kotlin.collections.ArrayList

class ParaBuf {
    val body = ByteArrayOutputStream()
    val charPos = ArrayList<Pair<Int, Int>>()   // (start, shapeId)
    var pos = 0
    var mask = 0
    val ctrls = ArrayList<(Int) -> List<HwpWriter.Rec>>()

    /**
     * An id equal to the last run's is skipped; a run with no text yet is replaced.
     */
    fun shape(id: Int) { if (charPos.lastOrNull()?.second != id) { if (charPos.lastOrNull()?.first == pos) charPos.removeAt(charPos.size - 1); charPos.add(pos to id) } }
    fun ch(c: Int) { body.write(c and 0xFF); body.write((c shr 8) and 0xFF); pos++ }
    fun tab() { intArrayOf(9, 0, 0, 0, 0, 0, 0, 9).forEach(::ch); mask = mask or 0x200 }
    /** 확장 컨트롤 문자(기본 코드 11)를 넣고 레코드 생성 함수를 등록한다 */
    fun ctrl(id: Int, recs: (Int) -> List<HwpWriter.Rec>, code: Int = 11) {
        ch(code); ch(id and 0xFFFF); ch(id ushr 16); repeat(4) { ch(0) }; ch(code); mask = mask or (1 shl code); ctrls.add(recs)
    }
}
