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
        set(value) {
            // Only a real change dispatches, so listeners don't relayout for a repeated value.
            if (field == value) return
            field = value
            onChange.dispatch(null)
        }

    /** Fires when the locale's direction changes. */
    val onChange = rs.core.event.Signal<Any?>()

    fun currentLocale(): java.util.Locale = java.util.Locale.getDefault()

    fun languageOf(locale: java.util.Locale): String = locale.language

    /**
     * isRtl and isMirroredInterface both read rtl, so they never differ.
     */
    val isRtl: Boolean
        get() = rtl

    /**
     * The interface is mirrored (right-to-left) for the locale.
     */
    val isMirroredInterface: Boolean
        get() = rtl

    /**
     * Fires when the locale changes its texts' direction (texts are retranslated and laid out).
     */
    val onLocaleChange: rs.core.event.Signal<Any?>
        get() = onChange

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
        // Placeholders are replaced in order, so an argument holding a later {n} is replaced too:
        // format("{0}", "{1}", "x") gives "x".
        args.forEachIndexed { i, arg -> s = s.replace("{$i}", arg) }
        return s
    }

    @JvmStatic
    fun fontStyle(key: String): String = translate(key)
}
