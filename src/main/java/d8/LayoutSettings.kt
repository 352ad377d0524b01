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
}
