package app.moa.desktop

import app.docviewer.api.Align
import app.docviewer.api.Block
import app.docviewer.edit.cfb.CfbFile
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.roundToInt

/**
 * 편집된 [EDoc] 을 HWP 5.0 OLE 바이트로 직렬화한다.
 *
 * 내장 틀(templates/blank.hwp)을 [template] 로 읽어
 * 텍스트·서식·서식 테이블만 갈아 끼운다.
 *
 *  - 스트림은 압축(deflate raw)됐을 수 있어 풀고(inflate) 거꾸로 다시 누른다.
 *  - DocInfo 에 FaceName·CharShape(글자)·ParaShape(문단)를 추가(중복 제거)하고
 *    ID_MAPPINGS 의 개수를 맞춘다.
 *  - 첫 문단의 앞쪽 제어 문자는 보존하고, 줄 폭은 PageDef 여백·폭에서 구한다.
 *  - [lineSegs] (-Dmoa.hwp.lineseg=1) — 줄 배치 표(LineSeg) 채움 여부.
 */
object HwpWriter {

    /**
     * Read once when the object initializes, and can be reassigned afterwards.
     */
    var lineSegs: Boolean = System.getProperty("moa.hwp.lineseg") == "1"
    private fun template(): ByteArray =
        HwpWriter::class.java.getResourceAsStream("/templates/blank.hwp")
            ?.use { it.readBytes() }
            ?: throw IOException("HWP 저장 틀(templates/blank.hwp)이 프로그램에 없습니다.")

    // ── 압축 / 레코드 ────────────────────────────────────────────────
    fun inflate(b: ByteArray): ByteArray {
        // nowrap=true means raw deflate with no zlib header or checksum, for both directions.
        val inf = Inflater(true)
        inf.setInput(b)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(0x10000)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            // Stop when no progress is possible, so truncated input returns what was inflated so
            // far instead of looping forever.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
            out.write(buf, 0, n)
        }
        inf.end()
        return out.toByteArray()
    }

    fun deflate(b: ByteArray): ByteArray {
        val d = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        d.setInput(b)
        d.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(0x10000)
        while (!d.finished()) {
            val n = d.deflate(buf)
            out.write(buf, 0, n)
        }
        d.end()
        return out.toByteArray()
    }

    private fun le16(d: ByteArray, o: Int) = (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8)
    private fun le32(d: ByteArray, o: Int) = le16(d, o) or (le16(d, o + 2) shl 16)
    private fun put16(d: ByteArray, o: Int, v: Int) { d[o] = v.toByte(); d[o + 1] = (v shr 8).toByte() }
    private fun put32(d: ByteArray, o: Int, v: Int) { put16(d, o, v); put16(d, o + 2, v ushr 16) }

    class Rec(val tag: Int, val level: Int, var data: ByteArray)

    fun records(d: ByteArray): List<Rec> {
        val out = ArrayList<Rec>()
        var p = 0
        /**
         * Fewer than 4 trailing bytes are ignored. A size past the end makes copyOfRange throw.
         */
        while (p + 4 <= d.size) {
            val h = le32(d, p); p += 4
            var size = (h ushr 20) and 0xFFF
            if (size == 0xFFF) { size = le32(d, p); p += 4 }
            val tag = h and 0x3FF
            val level = (h ushr 10) and 0x3FF
            out.add(Rec(tag, level, d.copyOfRange(p, p + size)))
            p += size
        }
        return out
    }

    fun serialize(rs: List<Rec>): ByteArray {
        val o = ByteArrayOutputStream()
        for (r in rs) {
            val size = r.data.size
            // A 12-bit size of 0xFFF is the escape for a following u32 size, so a size of exactly
            // 0xFFF must also use the long form.
            var h = r.tag or (r.level shl 10) or ((if (size >= 0xFFF) 0xFFF else size) shl 20)
            o.write(byteArrayOf(h.toByte(), (h shr 8).toByte(), (h shr 16).toByte(), (h ushr 24).toByte()))
            if (size >= 0xFFF) o.write(byteArrayOf(size.toByte(), (size shr 8).toByte(), (size shr 16).toByte(), (size ushr 24).toByte()))
            o.write(r.data)
        }
        return o.toByteArray()
    }

    // ── 모양 테이블: CharShape(0x15) / ParaShape(0x19) ───────────────
    // ParaShape 속성1(bits2-4)=정렬코드, 들여쓰기·간격은 값×200.
    // 정렬코드: 0 양쪽 / 1 왼쪽 / 2 오른쪽 / 3 가운데 / 4 배분.
    private const val B = 16
    private const val ID_MAPPINGS = 17
    private const val FACE_NAME = 19   // 언어 0~6 블록 순
    private const val CHAR_SHAPE = 21
    private const val PARA_SHAPE = 25
    private const val PARA_HEADER = 66
    private const val PARA_TEXT = 67
    private const val PARA_CHAR_SHAPE = 68 // (u32 startPos, u32 charShapeId)*
    private const val PARA_LINE_SEG = 69   // LineSegInfo 36바이트
    private const val PAGE_DEF = 73

    // ARGB → COLORREF(0x00BBGGRR)
    private fun colorRef(argb: Int): Int {
        // 0xFF112233 becomes 0x00332211, and alpha is dropped.
        val b = argb and 0xFF; val g = (argb shr 8) and 0xFF; val r = (argb shr 16) and 0xFF
        return (b shl 16) or (g shl 8) or r
    }

    private fun writeLoad(cfb: CfbFile, compressed: Boolean, path: String): ByteArray {
        // A missing stream throws here.
        val b = cfb.read(path)!!
        return if (compressed) inflate(b) else b
    }

    private fun writeStore(cfb: CfbFile, compressed: Boolean, path: String, b: ByteArray) {
        cfb.write(path, if (compressed) deflate(b) else b)
    }

    // 낱글자 서식 → CharShape ID (중복 제거). 폰트는 언어 7블록(0~6)에 같은 이름을 채운다.
    private fun writeCharId(
        charIds: MutableMap<CharFmt, Int>, baseChar: ByteArray, newChars: MutableList<ByteArray>,
        counts: IntArray, defaultFace: Int,
        faceNames: MutableList<String>, newFaces: MutableList<String>, f: CharFmt,
    ): Int {
        return charIds.getOrPut(f) {
            val d = baseChar.copyOf()
            // 폰트: 모든 언어 블록에 같은 이름.
            val face = writeFaceId(defaultFace, faceNames, newFaces, f)
            for (lang in 0 until 7) put16(d, lang * 2, face)
            // Size is pt×100, so 10.5 becomes 1050.
            put32(d, 42, (f.size * 100).roundToInt())
            // Clear bits 0-3 and 18-20 before setting only the flags below, so flags from the base
            // shape don't carry over.
            var attr = le32(d, 46) and 0x001C000F.inv()
            if (f.italic) attr = attr or 0x01
            if (f.bold) attr = attr or 0x02
            if (f.underline) attr = attr or 0x04
            if (f.strike) attr = attr or 0x00040000
            put32(d, 46, attr)
            val c = colorRef(f.color)
            put32(d, 52, c); put32(d, 56, c)                               // 글자/밑줄 색
            // A highlight of 0 writes -1.
            put32(d, 60, if (f.highlight != 0) colorRef(f.highlight) else -1) // 음영 색
            // Shorter base records have no strike color field, so it is skipped.
            if (d.size >= 74) put32(d, 70, c)                              // 취소선 색
            newChars.add(d)
            (counts[9] + newChars.size) - 1 // 기존 개수 + 추가분의 마지막 인덱스
        }
    }

    // 문단 서식 → ParaShape ID (중복 제거).
    private fun writeParaId(
        paraIds: MutableMap<ParaFmt, Int>, basePara: ByteArray, newParas: MutableList<ByteArray>,
        counts: IntArray, f0: ParaFmt,
    ): Int {
        // Paragraphs that differ only in page break share one ParaShape.
        val f = f0.copy(pageBreakBefore = false) // 쪽 나누기는 문단 모양이 아님(문단 머리 bit2)
        return paraIds.getOrPut(f) {
            val d = basePara.copyOf()
            val a = when (f.align) { Align.JUSTIFY -> 0; Align.LEFT -> 1; Align.RIGHT -> 2; Align.CENTER -> 3; Align.DISTRIBUTE -> 4 }
            // Clears bits 0-4, then writes the alignment code into bits 2-4. For example, CENTER
            // gives 3 shl 2 = 0x0C.
            put32(d, 0, (le32(d, 0) and 0x1C.inv() and 3.inv()) or (a shl 2)) // bits2-4 교체, 하위 2비트 지움

            // Values are ×200 and rounded, so 10 becomes 2000.
            put32(d, 4, (f.indentLeft * 200).roundToInt())  // 왼쪽 여백
            put32(d, 8, (f.indentRight * 200).roundToInt()) // 오른쪽
            put32(d, 12, (f.firstLine * 200).roundToInt())   // 첫 줄(음수 = 내어쓰기)
            put32(d, 16, (f.spaceBefore * 200).roundToInt()) // 문단 위 간격
            put32(d, 20, (f.spaceAfter * 200).roundToInt())  // 문단 아래 간격
            put32(d, 24, f.lineSpacing) // 줄 간격
            // Only base records of at least 54 bytes carry this field.
            if (d.size >= 54) { // 속성3 줄 간격 종류(하위 5비트) 지우고 줄 간격 기록
                put32(d, 46, le32(d, 46) and 0x1F.inv())
                put32(d, 50, f.lineSpacing)
            }
            newParas.add(d)
            (counts[13] + newParas.size) - 1
        }
    }

    // 폰트 이름 → FaceName ID. 기본 폰트는 새로 만들지 않고 기본 글꼴 ID 를 쓴다.
    private fun writeFaceId(
        defaultFace: Int, faceNames: MutableList<String>, newFaces: MutableList<String>, f: CharFmt,
    ): Int {
        val n = f.font ?: return defaultFace
        if (n == "함초롬바탕") return defaultFace
        val i = faceNames.indexOf(n)
        // The same ID fills all seven language slots, so it lines up only when each language block
        // holds as many faces as the Hangul one.
        if (i >= 0) return i
        faceNames.add(n); newFaces.add(n)
        return faceNames.size - 1
    }

    // ── write: 틀 위에 EDoc 본문·서식을 덮어 쓴다 ─────────────────
    fun write(doc: EDoc): ByteArray {
        val cfb = CfbFile.read(template())
        // Bit 0 of the property field at offset 36 marks compressed streams.
        val compressed = (le32(cfb.read("FileHeader")!!, 36) and 1) != 0
        val info = records(writeLoad(cfb, compressed, "DocInfo"))
        val idm = info.first { it.tag == ID_MAPPINGS }
        val counts = IntArray(idm.data.size / 4) { le32(idm.data, it * 4) }
        // 언어 0(LANG_HANGUL) 폰트 이름들 = 기존 face (id 0 부터).
        val faceRecs = info.filter { it.tag == FACE_NAME }
        // Each name is a u16 length in UTF-16 units at offset 1, after a 1-byte attribute.
        val faceNames = faceRecs.take(counts[1]).map { r ->
            val n = le16(r.data, 1)
            String(r.data, 3, n * 2, Charsets.UTF_16LE)
        }.toMutableList()
        val baseChar = info.first { it.tag == CHAR_SHAPE }.data
        val basePara = info.first { it.tag == PARA_SHAPE }.data
        val defaultFace = le16(baseChar, 0) // 기본 글자 모양의 첫 글꼴 ID
        val newFaces = ArrayList<String>()
        val charIds = HashMap<CharFmt, Int>() // id = 기존 개수 + 추가 순번
        val newChars = ArrayList<ByteArray>()
        val paraIds = HashMap<ParaFmt, Int>()
        val newParas = ArrayList<ByteArray>()

        // 블록 → 문단(문단이 아닌 블록은 "[종류]" 자리표시 문단으로).
        val paras: List<EPara> = doc.blocks.map { b ->
            (b as? EPara) ?: EPara().apply { insert(0, "[${(b as EObject).kind}]", CharFmt.DEFAULT) }
        }
        // Every shape must get its ID here, before DocInfo is rebuilt. A format first seen later
        // would get an ID with no record behind it.
        for (p in paras) {
            writeParaId(paraIds, basePara, newParas, counts, p.pfmt)
            writeCharId(charIds, baseChar, newChars, counts, defaultFace, faceNames, newFaces, p.endFmt)
            for ((_, _, f) in p.runs()) writeCharId(charIds, baseChar, newChars, counts, defaultFace, faceNames, newFaces, f)
        }

        // DocInfo 재구성: FACE_NAME(언어별)/CHAR_SHAPE/PARA_SHAPE 묶음 끝에 새 항목 삽입.
        val rebuilt = ArrayList<Rec>()
        var faceSeen = 0
        var lang = 1
        val lastChar = info.indexOfLast { it.tag == CHAR_SHAPE }
        val lastPara = info.indexOfLast { it.tag == PARA_SHAPE }
        for ((i, r) in info.withIndex()) {
            rebuilt.add(r)
            if (r.tag == FACE_NAME) {
                faceSeen++
                if (lang <= 7 && faceSeen == counts.slice(1..lang).sum()) {
                    for (n in newFaces) {
                        // String.length counts UTF-16 units, so it matches the byte length divided
                        // by 2.
                        val d = ByteArray(3 + n.length * 2)
                        d[0] = 0; put16(d, 1, n.length)
                        n.toByteArray(Charsets.UTF_16LE).copyInto(d, 3)
                        rebuilt.add(Rec(FACE_NAME, r.level, d))
                    }
                    lang++
                }
            }
            if (i == lastChar) for (nc in newChars) rebuilt.add(Rec(CHAR_SHAPE, r.level, nc))
            if (i == lastPara) for (np in newParas) rebuilt.add(Rec(PARA_SHAPE, r.level, np))
        }
        // Slots 1-7 are per-language face counts, 9 is char shapes and 13 is para shapes.
        for (lg in 1..7) counts[lg] += newFaces.size
        counts[9] += newChars.size
        counts[13] += newParas.size
        val ndata = ByteArray(counts.size * 4); counts.forEachIndexed { k, v -> put32(ndata, k * 4, v) }
        idm.data = ndata
        writeStore(cfb, compressed, "DocInfo", serialize(rebuilt))

        // BodyText/Section0 재구성: 톱레벨 단락마다 ParaHeader+ParaText+ParaCharShape(+LineSeg).
        val sec = records(writeLoad(cfb, compressed, "BodyText/Section0"))
        val firstHeader = sec[0]
        // The index is into the list with one dropped, so +1 maps it back into sec. With no second
        // header, every record after the first one counts as a child of the first paragraph.
        val nextHeader = sec.drop(1).indexOfFirst { it.tag == PARA_HEADER && it.level == firstHeader.level }
        val nextPara = if (nextHeader < 0) sec.size else (nextHeader + 1)
        val firstKids = sec.subList(1, nextPara)
        // 첫 문단의 앞쪽 제어 문자(구역/단 정의 등): 틀의 ParaText 에서 끝 \r 만 빼고 그대로 쓴다.
        val tplText = firstKids.firstOrNull { it.tag == PARA_TEXT }?.data ?: ByteArray(0)
        // Drop only the trailing \r, which is 2 bytes. With less than 2 bytes the prefix is empty.
        val ctrlPrefix = tplText.copyOf((tplText.size - 2).coerceAtLeast(0))
        val ctrlChars = ctrlPrefix.size / 2
        // 본문 폭: PageDef(용지폭 - 좌우여백).
        val pageDef = sec.firstOrNull { it.tag == PAGE_DEF }?.data
        val segWidth = if (pageDef != null) {
            // Width is paper width minus left and right margins, read at offsets 0, 8 and 12.
            le32(pageDef, 0) - le32(pageDef, 8) - le32(pageDef, 12)
        } else 42520

        val out = ArrayList<Rec>()
        var vpos = 0
        for ((pi, p) in paras.withIndex()) {
            val first = pi == 0
            val last = pi == paras.size - 1
            val body = ByteArrayOutputStream()
            val charPos = ArrayList<Pair<Int, Int>>() // (시작 UTF-16 위치, 글자 ID) 연속
            var pos = if (first) ctrlChars else 0
            if (first) { // 제어 문자는 첫 글자 모양으로(본문 글자 모양은 첫 run 으로 덮음)
                body.write(ctrlPrefix)
                charPos.add(0 to writeCharId(charIds, baseChar, newChars, counts, defaultFace, faceNames, newFaces, p.fmtAt(0)))
            }
            var hasTab = false
            for ((s, e, f) in p.runs()) {
                val id = writeCharId(charIds, baseChar, newChars, counts, defaultFace, faceNames, newFaces, f)
                // UTF-16 start positions must continue from the control prefix. An empty run
                // leaves a segment at the same position, and the segment is replaced here.
                if (charPos.lastOrNull()?.second != id) {
                    // 앞 구간과 ID 가 다를 때만 새 구간
                    if (charPos.lastOrNull()?.first == pos) charPos.removeAt(charPos.size - 1) // 빈 run 지움
                    charPos.add(pos to id)
                }
                for (c in p.text.substring(s, e)) {
                    if (c == '\t') { // 탭 = 제어문자 9 + 6쌍(12B) + 코드 9 = 8 UTF-16
                        hasTab = true
                        // Every tab takes 8 UTF-16 units, so positions after it shift by 8.
                        for (ct in intArrayOf(9, 0,0,0,0,0,0, 9)) { body.write(byteArrayOf(ct.toByte(), 0)); pos++ }
                    } else {
                        // Written as raw UTF-16 code units. A surrogate pair stays two units.
                        body.write(byteArrayOf(c.code.toByte(), (c.code shr 8).toByte()))
                        pos++
                    }
                }
            }
            // Even an empty paragraph needs one char-shape segment at 0.
            if (charPos.isEmpty()) charPos.add(0 to writeCharId(charIds, baseChar, newChars, counts, defaultFace, faceNames, newFaces, p.endFmt))
            body.write(byteArrayOf(0x0D, 0x00))                // \r
            pos++
            val nChars = pos

            // Padded to 24 bytes so the writes up to offset 21 always fit.
            val hdr = firstHeader.data.copyOf(maxOf(firstHeader.data.size, 24))
            // The count includes the closing \r and, in the first paragraph, the control prefix.
            // For example, "ab" gives 3.
            put32(hdr, 0, nChars or (if (last) (1 shl 31) else 0)) // bit31: 마지막 문단
            // The first paragraph keeps the template's control mask. Bit 9 marks a tab.
            val cm = (if (first) le32(firstHeader.data, 4) else 0) or (if (hasTab) (1 shl 9) else 0)
            put32(hdr, 4, cm)
            put16(hdr, 8, writeParaId(paraIds, basePara, newParas, counts, p.pfmt)) // 문단 모양 ID
            hdr[10] = 0                                        // 문단 스타일
            // The first paragraph never gets the page-break bit 0x04.
            hdr[11] = ((if (first) firstHeader.data[11].toInt() else 0) or (if (p.pfmt.pageBreakBefore && !first) 0x04 else 0)).toByte()
            put16(hdr, 12, charPos.size)                       // 글자 모양 구간 수
            put16(hdr, 14, 0)                                  // range_tag 구간 수
            // This must match the number of PARA_LINE_SEG records written below.
            put16(hdr, 16, if (lineSegs) 1 else 0)             // 줄 세그먼트 수
            put32(hdr, 18, 0)                                  // misc id
            out.add(Rec(PARA_HEADER, firstHeader.level, hdr))
            // 빈 문단(\r 뿐)은 첫 문단이 아니면 ParaText 를 내지 않는다.
            val needText = nChars > 1 || first
            val cshapeRec = firstHeader.level + 1
            if (needText) out.add(Rec(PARA_TEXT, firstHeader.level + 1, body.toByteArray()))
            out.add(Rec(PARA_CHAR_SHAPE, cshapeRec, ByteArray(charPos.size * 8).also {
                charPos.forEachIndexed { k, (s0, id) -> put32(it, k * 8, s0); put32(it, k * 8 + 4, id) }
            }))
            // PARA_LINE_SEG(LineSegInfo, 36B): t,vpos,lh,th,bl,ls,cs,sw,flags
            // ─ 기본 꺼짐(-Dmoa.hwp.lineseg=1 로 켬). vpos 는 켜짐 여부와 무관하게 누적한다.
            val f = p.fmts.maxOfOrNull { it.size } ?: p.endFmt.size
            val lh = (f * 100).roundToInt()                         // 줄 높이(pt×100)
            // With lh 1000 and line spacing 160, this gives 600. Integer division truncates, and
            // spacing below 100 gives a negative value.
            val ls = lh * (p.pfmt.lineSpacing - 100) / 100         // 추가 줄간격
            if (lineSegs) {
                val d = ByteArray(36)
                put32(d, 0, 0)                                          // t: 줄 시작 문자 위치
                put32(d, 4, vpos)                                       // 세로 위치
                put32(d, 8, lh)
                put32(d, 12, lh)                                        // 텍스트 높이
                put32(d, 16, (lh * 0.85f).roundToInt())                 // 베이스라인
                put32(d, 20, ls)
                put32(d, 24, 0)                                         // column_start
                put32(d, 28, segWidth)                                  // segment_width(줄바꿈 폭)
                put32(d, 32, 0x00060000)                                // tag: 줄의 첫·마지막 세그먼트
                out.add(Rec(PARA_LINE_SEG, firstHeader.level + 1, d))
            }
            // vpos advances even when line segments are off.
            vpos += lh + ls
            // 첫 문단에는 틀 첫 문단의 나머지 하위 레코드(제어 등)를 붙인다.
            if (first) for (g in firstKids) if (g.tag != PARA_TEXT && g.tag != PARA_CHAR_SHAPE && g.tag != PARA_LINE_SEG) out.add(g)
        }
        writeStore(cfb, compressed, "BodyText/Section0", serialize(out))

        // PrvText 갱신(있으면): 새 평문 UTF-16, 1000자.
        if (cfb.find("PrvText") != null) {
            val prv = doc.allText().take(1000).toByteArray(Charsets.UTF_16LE)
            cfb.write("PrvText", prv)
        }
        return cfb.toBytes()
    }

    /** 그림묶기를 한/글 묶음 개체로 쓸 수 있는지 — 묶음 안 도형은 회전·대칭·글자 없이 위치만 실리고,
     *  묶음 자신도 회전·대칭을 싣지 않으며 겹묶음은 쓰지 못한다. */
    fun hwpDrawable(g: Block.Shape): Boolean = g.rotation == 0f && !g.mirrorH && !g.mirrorV &&
        g.parts.orEmpty().all { val s = it.shape; s.parts == null && s.rotation == 0f && !s.mirrorH && !s.mirrorV && s.text.isEmpty() }
}
