/*
 * Builds one paragraph as 2-byte characters. pos counts characters, charPos records shape changes,
 * and mask sets one bit per control code used. tab and ctrl each take eight character slots, and
 * ctrl also queues a record serializer.
 */
package app.moa.desktop.hwpwriter.write

import app.moa.desktop.HwpWriter
import java.io.ByteArrayOutputStream

class ParaBuf {
    val body = ByteArrayOutputStream()
    /** 글자 모양이 바뀌는 위치 → 글자 모양 번호 */
    val charPos = ArrayList<Pair<Int, Int>>()
    var pos = 0
    var mask = 0
    var brk = 0
    /** 컨트롤 직렬화기 (넣은 순서대로) */
    val ctrls = ArrayList<(Int) -> List<HwpWriter.Rec>>()

    fun shape(id: Int) {
        if (charPos.lastOrNull()?.second != id) {
            // A shape set at the same pos with no text since is replaced, so shape(3) followed by
            // shape(5) at pos 0 leaves only (0, 5).
            if (charPos.lastOrNull()?.first == pos) charPos.removeAt(charPos.size - 1)
            charPos.add(pos to id)
        }
    }

    /** 글자 하나 (2바이트, 리틀 엔디언) */
    fun ch(c: Int) {
        body.write(c and 0xff); body.write((c shr 8) and 0xff)
        pos += 1
    }

    fun tab() { // 탭 글자: 9로 시작하고 끝나는 8칸 묶음
        listOf(9, 0, 0, 0, 0, 0, 0, 9).forEach(::ch); mask = mask or (1 shl 9)
    }

    /** 8칸 컨트롤 글자를 차지하고 컨트롤 직렬화기를 얹는다 */
    fun ctrl(id: Int, recs: (Int) -> List<HwpWriter.Rec>, code: Int = 11) {
        // The 32-bit id takes two characters, low half first.
        ch(code); ch(id and 0xffff); ch(id ushr 16)
        repeat(4) { ch(0) }
        ch(code)
        mask = mask or (1 shl code)
        ctrls.add(recs)
    }
}
