/*
 * Describes one animation step as an effect string plus order, an after flag and a delay. enc()
 * packs it into a compact string and parse() reads it back. The flags classify the step by the
 * effect's prefix.
 */
package app.moa.desktop

/**
 * 动画规格。effect 为空表示无效果；"x:" 前缀为退出效果，"e:" 前缀为强调效果，其余非空为进入效果。
 */
data class AnimSpec(
    val effect: String,
    val order: Int = 0,
    val after: Boolean = false,
    val delay: Int = 0,
) {
    val exit: Boolean get() = effect.startsWith("x:")
    val emph: Boolean get() = effect.startsWith("e:")
    /**
     * This is true only for a non-empty effect without either prefix, so "fade" is an entrance and
     * "" is no effect.
     */
    val entrance: Boolean get() = !exit && !emph && effect.isNotEmpty()

    /** 编码为 effect@order+~delay（各段按需省略）；空规格 = 空串 */
    fun enc(): String =
        if (effect.isEmpty()) "" else effect + (if (order > 0) "@$order" else "") +
            (if (after) "+" else "") + (if (delay > 0) "~$delay" else "")

    companion object {
        /** 解码 enc() 的格式；不匹配时整串作为 effect */
        fun parse(s: String): AnimSpec {
            if (s.isEmpty()) return AnimSpec("")
            // For example, "x:fly@2+~500" parses to effect "x:fly", order 2, after true and delay
            // 500. Omitted order and delay fall back to 0, matching what enc() skips.
            val m = Regex("""^([^@+~]*)(?:@(\d+))?(\+)?(?:~(\d+))?$""").find(s) ?: return AnimSpec(s)
            return AnimSpec(m.groupValues[1], m.groupValues[2].toIntOrNull() ?: 0,
                m.groupValues[3] == "+", m.groupValues[4].toIntOrNull() ?: 0)
        }
    }
}
