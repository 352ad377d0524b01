package z6

object BidiUtils {
    /**
     * True for white space, which has no direction of its own. TextLayout gives these characters
     * their own run kind, so a space between two left-to-right runs joins them into one run.
     */
    @JvmStatic
    fun isStrong(c: Char): Boolean {
        // Only the three white-space directionality classes count; letters of either direction and
        // digits give false.
        return when (Character.getDirectionality(c)) {
            Character.DIRECTIONALITY_WHITESPACE,
            Character.DIRECTIONALITY_SEGMENT_SEPARATOR,
            Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR -> true
            else -> false
        }
    }
}
