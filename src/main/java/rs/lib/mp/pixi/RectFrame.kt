/*
 * Builds a rectangle outline from four Segment children, each 2 units thick. The width and height
 * setters write into the shared start and end points of those segments in place, and the color
 * setter passes the colour to every child.
 */
package rs.lib.mp.pixi

/**
 * Draws a rectangular frame made of four segments, sized by [width] and [height].
 */
class RectFrame : DisplayContainer() {
	/**
	 * After both setters have run, topEdge spans (0,0)-(0,h), rightEdge (w,0)-(w,h), bottomEdge
	 * (0,0)-(w,0) and leftEdge (0,h)-(w,h).
	 */
	private val topEdge: Segment = Segment()
	private val rightEdge: Segment = Segment()
	private val bottomEdge: Segment = Segment()
	private val leftEdge: Segment = Segment()

	init {
		addChild(topEdge)
		addChild(rightEdge)
		addChild(bottomEdge)
		addChild(leftEdge)
		for (child in children) (child as Segment).thickness = 2f
	}

	override var color: Int = 0
		set(color) {
		field = color
		for (child in children) child.color = color
	}

	var height = 0f
		set(height) {
		field = height
		topEdge.end.toArray()[1] = height
		rightEdge.end.toArray()[1] = height
		leftEdge.start.toArray()[1] = height
		leftEdge.end.toArray()[1] = height
	}

	var width = 0f
		set(width) {
		field = width
		rightEdge.start.toArray()[0] = width
		rightEdge.end.toArray()[0] = width
		bottomEdge.end.toArray()[0] = width
		leftEdge.end.toArray()[0] = width
	}
}
