package textutil

object LineBreaks {
    /**
     * True where a line may break just before c: white space, and the ideographs and kana of
     * scripts written without spaces.
     */
    @JvmStatic
    fun isBreakable(c: Char): Boolean {
        // Kana are not ideographic, so their blocks are checked below.
        if (Character.isWhitespace(c) || Character.isIdeographic(c.code)) {
            return true
        }
        val block = Character.UnicodeBlock.of(c)
        return block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA
    }
}
