/*
 * Maps the document model onto numbered HWPX records: fonts, character formats, paragraph formats,
 * styles, pictures, page backgrounds and fills each get a stable integer id. Shapes registers the
 * defaults first, then walks the saved blocks in its constructor, so ids exist before any writing
 * begins. Later lookups reuse an existing id or append a new one. Ids are list positions or fixed
 * offsets, so entries must never be removed or reordered.
 */
package app.moa.desktop

import app.docviewer.api.Block
import app.docviewer.api.Border
import app.docviewer.api.ImageProvider
import app.docviewer.api.Inline
import app.docviewer.api.TableCell
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * HWPX(OWPML) 작성기.
 */
object HwpxWriter {

    /** 모델→HWPX 매핑 레지스트리: 글꼴·글자서식·문단서식·스타일·그림·페이지 배경·채움을 번호로 등록한다. */
    class Shapes(doc: EDoc) {
        val fonts = arrayListOf<String>()
        val chars = arrayListOf<CharFmt>()
        val paras = arrayListOf<ParaFmt>()
        /**
         * Reverse indexes from a format to its position in chars and paras; they stay in step only
         * because entries are added solely through charId and paraId.
         */
        private val ci = HashMap<CharFmt, Int>()
        private val pi = HashMap<ParaFmt, Int>()
        val styleList = LinkedHashMap<String, Int>()   // styleName → 문단서식 id
        val pics      = LinkedHashMap<String, Pic>()   // id → 그림(첨부+크기)
        internal val charts = arrayListOf<DocumentChart.Data>()   // 차트 데이터
        /** 페이지 배경 그림 저장셋. */
        val pageBgs   = arrayListOf<Pic>()

        /** 그림 출처 공급자(저장 시 첨부를 읽는다). */
        var images: ImageProvider = ImageProvider { null }

        /** 채움 → borderFill id. 3 = PLAIN, 새 항목은 4부터. */
        val fills = LinkedHashMap<CellFill, Int>()

        /**
         * The defaults are registered first, so font 0, character format 0 and paragraph format 0
         * are always the defaults; reordering these calls would shift every id.
         */
        init {
            fonts += "함초롬바탕"   // font 0 — 글자서식의 기본 글꼴
            charId(CharFmt.DEFAULT) // CharId 0 = 기본 글자서식
            paraId(ParaFmt.DEFAULT) // ParaId 0 = 기본 문단서식
            // Only paragraphs and table cells are scanned; inside cells only paragraph blocks and
            // their text inlines register formats.
            for (b in doc.savedBlocks()) when (b) {
                is EPara -> {
                    val pf = b.pfmt
                    // Registers endFmt and each run format in their plain form, along with the
                    // paragraph's fill.
                    paraId(pf); paraFill(pf); charId(b.endFmt.plain)
                    b.fmts.forEach { charId(it.plain) }
                }
                is EObject -> when (val blk = b.block) {
                    is Block.Table -> for (row in blk.rows) for (cell in row.cells) {
                        fillId(cell)
                        cell.blocks.filterIsInstance<Block.Paragraph>().forEach { paraId(EDoc.paraFmt(it.style)) }
                        cell.blocks.filterIsInstance<Block.Paragraph>().forEach { p ->
                            p.inlines.filterIsInstance<Inline.Text>().forEach { charId(EDoc.charFmt(it.style)) }
                        }
                    }
                    else -> {}
                }
            }
        }

        fun font(f: CharFmt): Int {
            // A null font falls back to the default name, so it resolves to index 0.
            val name = f.font ?: "함초롬바탕"
            val i = fonts.indexOf(name)
            if (i >= 0) return i
            fonts += name; return fonts.size - 1
        }

        /**
         * Registering a format also registers its font, so a new format with an unseen font
         * appends to both fonts and chars.
         */
        fun charId(f: CharFmt): Int = ci.getOrPut(f) {
            font(f)            // 글꼴 등록 보장
            chars += f
            chars.size - 1
        }

        fun styleId(f: ParaFmt): Int {
            // An empty style with outline 2 becomes "제목 2"; an empty result or the base style name
            // returns 0.
            val name = f.style.ifEmpty { if (f.outline > 0) "제목 ${f.outline}" else "" }
            if (name.isEmpty() || name == "바탕글") return 0
            styleList.getOrPut(name) { paraId(f) }
            // Style ids are 1-based positions in insertion order, and the first format registered
            // under a name is the one it keeps.
            return styleList.keys.indexOf(name) + 1
        }

        // 문단서식 표에서는 쪽 나눔 여부를 구분하지 않는다.
        fun paraId(f: ParaFmt): Int = pi.getOrPut(f.copy(pageBreak = false)) {
            // The stored entry also drops pageBreak, so formats differing only in it share one id.
            paras += f.copy(pageBreak = false)
            paras.size - 1
        }

        /** 그림 id → 참조(item id, 확장자, 바이트, 크기 px). 첨부를 읽을 수 없으면 null. */
        fun pic(id: String, images: ImageProvider): Pic? {
            // Cached by source id, so each attachment is loaded once and keeps one item name.
            pics[id]?.let { return it }
            // A failed or null load returns null without caching, so a later call tries again.
            val data = (try { images.load(id) } catch (e: Exception) { null }) ?: return null
            // Returns -1 past the end, so short data matches no signature and falls through to
            // png.
            fun at(i: Int) = data.getOrNull(i)?.toInt()?.and(0xFF) ?: -1
            val ext = when {
                at(0) == 0xFF && at(1) == 0xD8 -> "jpg"
                at(0) == 0x47 && at(1) == 0x49 -> "gif"
                at(0) == 0x42 && at(1) == 0x4D -> "bmp"
                at(0) == 0xD7 && at(1) == 0xCD -> "wmf"
                at(0) == 0x01 && at(40) == 0x20 && at(41) == 0x45 -> "emf"
                at(0) == 0x49 && at(1) == 0x49 && at(2) == 0x2A ||
                    at(0) == 0x4D && at(1) == 0x4D && at(3) == 0x2A -> "tif"
                else -> "png"
            }
            // When ImageIO cannot decode the bytes, the size is stored as 0 by 0.
            val img = try { ImageIO.read(ByteArrayInputStream(data)) } catch (e: Exception) { null }
            // Item names follow cache size: the third distinct picture becomes image3.
            return Pic("image${pics.size + 1}", ext, data, img?.width ?: 0, img?.height ?: 0)
                .also { pics[id] = it }
        }

        /** 페이지 배경 그림 → pageBgs 안의 번호. 그림을 읽을 수 없으면 null. */
        fun pageBg(id: String, images: ImageProvider): Int? {
            val p = pic(id, images) ?: return null
            // The pic cache returns the same instance for an id, so repeated backgrounds resolve
            // to one index.
            val i = pageBgs.indexOf(p)
            return if (i >= 0) i else { pageBgs += p; pageBgs.size - 1 }
        }

        /** 셀 배경 → borderFill id. 기본 심(PLAIN)=3, 심·채움 있으면 4+ 새 항목 */
        fun fillId(c: TableCell): Int = CellFill(c.background, c.borderLeft, c.borderRight,
            c.borderTop, c.borderBottom).let { k ->
            if (k == PLAIN) 3 else fills.getOrPut(k) { 4 + fills.size }
        }

        /** 문단 심·배경 → borderFill id. 둘 다 없으면 기본(2) */
        fun paraFill(p: ParaFmt): Int {
            if (p.border == 0 && p.shade == 0) return 2
            val b = Border(0.5f, p.border)
            fun s() = if (p.border != 0) b else null
            // Cells and paragraphs share the fills map, so identical keys share an id; the first
            // two new fills get 4 and 5.
            return fills.getOrPut(CellFill(p.shade, s(), s(), s(), s())) { 4 + fills.size }
        }

        /** 작성기가 기록할 그림: item=`image1`.., 확장자, 바이트, 크기(px) */
        class Pic(val item: String, val ext: String, val data: ByteArray, val pw: Int, val ph: Int)
    }

}
