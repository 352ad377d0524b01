package skymodel

/**
 * Sun crown size by sun altitude (degrees): wide near the horizon (1.2 at -2°, 1 at 0°), 0.7 at
 * 15°, 0.5 from 90°.
 */
class SunGlowCalc : PiecewiseCurve(-2f, 1.2f, 0f, 1f, 15f, 0.7f, 90f, 0.5f)
