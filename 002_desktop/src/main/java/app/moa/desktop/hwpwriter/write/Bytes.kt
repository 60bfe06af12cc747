/*
 * Collects little-endian binary values in memory. u8 keeps only the low byte, u16 and u32 build on
 * it low half first, and dbl writes 8-byte IEEE 754 doubles.
 */
package app.moa.desktop.hwpwriter.write

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Bytes {
    val o = ByteArrayOutputStream()
    fun u8(v: Int) { o.write(v and 0xff) }
    fun u16(v: Int) { u8(v); u8(v shr 8) }
    fun u32(v: Int) { u16(v and 0xffff); u16(v ushr 16) }
    fun dbl(v: Double) { o.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array()) }
    fun mat(a: Double, b: Double, c: Double, d: Double, e: Double, f: Double) {
        dbl(a); dbl(b); dbl(c); dbl(d); dbl(e); dbl(f)
    }
    /**
     * Writes 1, 0, 0, 0, 1, 0, which is the identity when the six values are read as rows a b c
     * and d e f.
     */
    fun ident() = mat(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)
}
