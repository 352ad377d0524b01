package app.thunder

/**
 * What changed in the landscape context.
 */
class LandscapeContextDelta {
    /** Everything changed (a new location). */
    @JvmField var all = false
    /** Parts must apply their colours again (light or season changed). */
    @JvmField var partChange = false
    /**
     * Actor.update sets neither infoChanged nor viewsChanged.
     */
    @JvmField var infoChanged = false
    @JvmField var viewsChanged = false
    @JvmField var weatherChanged = false
    /**
     * In Actor.update, cloudsChanged is only set together with weatherChanged.
     */
    @JvmField var cloudsChanged = false
    @JvmField var lightChanged = false
    @JvmField var seasonChanged = false
    @JvmField var wind = false
    /** The displayed local date changed. */
    @JvmField var day = false

}
