package yo.lib.mp.gl.landscape.sky.model

import app.thunder.LandscapeContextDelta

/**
 * What changed in a sky model. landscapeDelta is the context change that caused it, if any.
 */
class SkyModelDelta {
    /** Everything changed: layers refresh as on a full reset. */
    var all = false
    var positionChanged = false
    var sizeChanged = false
    var sunChanged = false
    var landscapeDelta: LandscapeContextDelta? = null

    /**
     * A full rebuild is asked for only through all; the other flags, even all set together, never
     * make one.
     */
    val fullRebuild: Boolean
        get() = all

    fun isPositionChanged(): Boolean = positionChanged

    /**
     * This delta when anything changed, else null.
     */
    val changed: SkyModelDelta?
        get() = if (all || positionChanged || sizeChanged || sunChanged || landscapeDelta != null) this else null
}
