package rs.lib.mp.pixi

/**
 * @param x horizontal position of the point
 * @param y vertical position of the point
 */
class Point(x: Float, y: Float) {

	/**
	 * The x and y values, written through: changing them moves the point.
	 */
	@JvmField
	val coords = floatArrayOf(x, y)

	fun getCoords(): FloatArray = coords

	var x: Float
		get() = coords[0]
		set(value) { coords[0] = value }

	var y: Float
		get() = coords[1]
		set(value) { coords[1] = value }

	/**
	 * Starts at the origin.
	 */
	constructor() : this(0f, 0f)

	constructor(v: Float) : this(v, v)

	constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

	constructor(p: Point) : this(p.x, p.y)

	val values: FloatArray
		get() = coords

	fun coords(): FloatArray = coords

	fun values(): FloatArray = coords

	fun toArray(): FloatArray = coords

	/**
	 * @param ob point to copy position from
	 */
	fun copyFrom(ob: Point) {
		// Copies the values only, so later changes to ob don't affect this point.
		x = ob.x
		y = ob.y
	}

	fun assign(ob: Point) = copyFrom(ob)

	/**
	 * A new vector, turned by rad radians.
	 */
	fun rotate(rad: Float): Point {
		val c = kotlin.math.cos(rad)
		val s = kotlin.math.sin(rad)
		return Point(x * c - y * s, x * s + y * c)
	}

	fun scale(f: Float): Point = Point(x * f, y * f)

	fun scaleBy(f: Float) {
		x *= f
		y *= f
	}

	operator fun plus(p: Point): Point = Point(x + p.x, y + p.y)

	operator fun minus(p: Point): Point = Point(x - p.x, y - p.y)
}
