package fb

/**
 * A rectangle of the sprite sheet, in base pixels.
 */
class FbRegion(val x: Float, val y: Float, val width: Float, val height: Float)
