package skymodel

/**
 * Sun glow strength by sun altitude (degrees): none 6° below the horizon, full at the horizon,
 * fading as the sun climbs (0.8 at 10°, 0.3 at 30°, 0.1 from 60°).
 */
class ScaleCurve : PiecewiseCurve(-6f, 0f, 0f, 1f, 10f, 0.8f, 30f, 0.3f, 60f, 0.1f)
