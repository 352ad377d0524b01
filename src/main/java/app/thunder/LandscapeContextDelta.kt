package app.thunder

/**
 * What changed in the landscape context. Each pair of names is one flag.
 */
class LandscapeContextDelta {
    /** Everything changed (a new location). */
    @JvmField var all = false
    /** Parts must apply their colours again (light or season changed). */
    @JvmField var partChange = false
    @JvmField var infoChanged = false
    @JvmField var viewsChanged = false
    @JvmField var weatherChanged = false
    @JvmField var cloudsChanged = false
    @JvmField var lightChanged = false
    @JvmField var seasonChanged = false
    @JvmField var wind = false
    /** The displayed local date changed. */
    @JvmField var day = false

    var fullChange: Boolean
        get() = all
        set(value) { all = value }
    var light: Boolean
        get() = lightChanged
        set(value) { lightChanged = value }
    var weather: Boolean
        get() = weatherChanged
        set(value) { weatherChanged = value }
    var season: Boolean
        get() = seasonChanged
        set(value) { seasonChanged = value }
    var info: Boolean
        get() = infoChanged
        set(value) { infoChanged = value }
}
