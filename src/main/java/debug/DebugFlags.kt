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

    /**
     * Private with no setter, so isShowHitRects() is always false.
     */
    private var showHitRects = false

    /**
     * Divides animation time and scales timed delays (clouds, thunder); 1 is real time.
     */
    @JvmStatic
    var timeScale = 1f

    @JvmStatic
    var isTesting = false

    /**
     * Lets thunder bursts run where isTesting is set.
     */
    @JvmStatic
    var allowThunderInTests = false

    /**
     * Actors that would spawn over time (horses) don't; parts preload their art up front.
     */
    @JvmStatic
    var noAnimation = false

    /**
     * Parts preload all their art up front.
     */
    @JvmStatic
    var preloadAll = false

    /**
     * Debug interaction on display objects (e.g. the moon cycles its phases).
     */
    @JvmStatic
    var interactive = false

    /**
     * The object itself, for callers written against an instance.
     */
    val instance: DebugFlags
        get() = this

    fun isShowHitRects(): Boolean = showHitRects
}
