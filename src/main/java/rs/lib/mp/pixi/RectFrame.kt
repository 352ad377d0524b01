package rs.lib.mp.pixi

/**
 * Draws a rectangular frame made of four segments, sized by [setWidth] and [setHeight].
 */
class RectFrame : DisplayContainer() {
	private var width = 0f
	private var height = 0f
	private var color = 0

	private val topEdge: Segment = Segment()
	private val rightEdge: Segment = Segment()
	private val bottomEdge: Segment = Segment()
	private val leftEdge: Segment = Segment()

	init {
		addChild(topEdge)
		addChild(rightEdge)
		addChild(bottomEdge)
		addChild(leftEdge)
		// The cast holds because only the four Segment edges have been added at this point.
		for (child in children) (child as Segment).thickness = 2f
	}

	override fun setColor(color: Int) {
		this.color = color
		for (child in children) child.setColor(color)
	}

	/**
	 * These write directly into the edges' vectors. The change shows on the next render, since
	 * Segment recomputes its corners then.
	 */
	fun setHeight(height: Float) {
		this.height = height
		topEdge.end.toArray()[1] = height
		rightEdge.end.toArray()[1] = height
		leftEdge.start.toArray()[1] = height
		leftEdge.end.toArray()[1] = height
	}

	fun setWidth(width: Float) {
		this.width = width
		rightEdge.start.toArray()[0] = width
		rightEdge.end.toArray()[0] = width
		bottomEdge.end.toArray()[0] = width
		leftEdge.end.toArray()[0] = width
	}

	override fun getColor() = color
}
