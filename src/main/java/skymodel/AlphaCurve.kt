package skymodel

/**
 * Sun glow size factor by sun altitude (degrees): 0.3 at 6° below the horizon, largest (1) at the
 * horizon, 0.6 at 20°, 0.4 from 90°.
 */
class AlphaCurve : PiecewiseCurve(-6f, 0.3f, 0f, 1f, 20f, 0.6f, 90f, 0.4f)
