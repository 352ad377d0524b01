package d8

/**
 * The locale's layout settings.
 */
object LayoutSettings {
    /**
     * Set for languages whose text needs bidi runs and joined letters (Arabic, Hebrew): text
     * fields then lay out through TextLayout.
     */
    @JvmStatic
    var useTextLayout = false

    /**
     * Set for right-to-left languages.
     */
    @JvmStatic
    var rtl = false

    val isRtl: Boolean
        get() = rtl

    /**
     * The text of a key in the locale's language. The keys are the English texts, and English is
     * the one language the app ships, so a key is its own text.
     */
    @JvmStatic
    fun translate(key: String): String = key

    @JvmStatic
    fun localize(key: String): String = translate(key)

    @JvmStatic
    fun get(key: String): String = translate(key)

    /**
     * The key's text with {0}, {1}... replaced by the arguments.
     */
    @JvmStatic
    fun format(key: String, vararg args: String): String {
        var s = translate(key)
        args.forEachIndexed { i, arg -> s = s.replace("{$i}", arg) }
        return s
    }

    @JvmStatic
    fun fontStyle(key: String): String = translate(key)
}
