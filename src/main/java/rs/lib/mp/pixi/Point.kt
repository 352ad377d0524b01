package rs.lib.mp.pixi

/**
 * @param x horizontal position of the point
 * @param y vertical position of the point
 */
class Point(@JvmField var x: Float, @JvmField var y: Float) {

	/**
	 * Starts at the origin.
	 */
	constructor() : this(0f, 0f)

	/**
	 * @param ob point to copy position from
	 */
	fun copyFrom(ob: Point) {
		// Copies the values only, so later changes to ob don't affect this point.
		x = ob.x
		y = ob.y
	}
}
