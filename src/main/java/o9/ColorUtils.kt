package o9

/**
 * Parsing never throws: empty or non-hex text yields the caller's default.
 */
object ColorUtils {
    /**
     * Parses "rrggbb" (a leading '#' is allowed) into 0xRRGGBB; text that is not a hex colour gives
     * default.
     */
    fun parseColor(hex: String, default: Int): Int = hex.removePrefix("#").toIntOrNull(16) ?: default
}
