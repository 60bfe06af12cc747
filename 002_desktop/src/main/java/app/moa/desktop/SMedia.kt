/*
 * Holds an inserted video or audio clip as its raw file bytes, with its position, size, animation
 * and group through SBox. Equality is by identity, so two clips with the same contents stay
 * distinct.
 */
package app.moa.desktop

/** 삽입한 동영상·음성. data = 원본 파일 바이트. */
data class SMedia(
    val data: ByteArray,
    val ext: String,            // "mp4" "mp3" 등
    val name: String,
    val video: Boolean,         // true=영상, false=음성
    override var x: Float, override var y: Float, override var w: Float, override var h: Float,
    override var anim: String = "",
    override var group: String = ""
) : SBox {
    /**
     * The data class copy() is shallow, so the duplicate shares the same data array.
     */
    override fun dup(): SBox = copy()
    override fun equals(other: Any?) = this === other
    override fun hashCode() = System.identityHashCode(this)

    companion object {
        // VIDEO and AUDIO share no extension, so an extension can match at most one set.
        val VIDEO = setOf("mp4", "m4v", "mov", "avi", "wmv", "mkv", "webm", "mpg", "mpeg")
        val AUDIO = setOf("mp3", "wav", "m4a", "aac", "wma", "ogg", "flac", "aif", "aiff", "au")
    }
}
