package debug

/**
 * Debug switches, all off in a normal run.
 */
object DebugFlags {
    @JvmStatic
    var enabled = false

    /**
     * Logs GL work (glyph uploads and such).
     */
    @JvmStatic
    var glLog = false

    @JvmStatic
    var isProfiling = false

    @JvmStatic
    var isDebug = false

    private var showHitRects = false

    val instance: DebugFlags
        get() = this

    fun isShowHitRects(): Boolean = showHitRects
}
