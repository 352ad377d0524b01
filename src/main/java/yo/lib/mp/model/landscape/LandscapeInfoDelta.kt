package yo.lib.mp.model.landscape

/**
 * What changed in a LandscapeInfo; dispatched by LandscapeInfo.apply().
 */
class LandscapeInfoDelta {
    /**
     * Set by LandscapeViewInfo.invalidate(); cleared with its delta by apply().
     */
    var manifest = false
}
