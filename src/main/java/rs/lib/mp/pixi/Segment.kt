/*
 * Draws a line segment as a four-corner quad offset from start and end by a perpendicular normal,
 * using the simple shader in a single colour. The corners are rebuilt on every render from the
 * mutable start and end points, so in-place edits such as RectFrame's appear on the next frame.
 */
package rs.lib.mp.pixi

import gl.GlConstants
import gl.VertexBuffer
import vertex.VertexAttribute

class Segment: ShaderObject() {
	private val corners = FloatArray(8)
	/**
	 * Two triangles, 0-1-2 and 2-3-0, cover the four corners.
	 */
	private val indices = shortArrayOf(0, 1, 2, 2, 3, 0)
	private val mesh = VertexBuffer()
	/**
	 * start point of the segment
	 */
	var start = Point()
		private set
	/**
	 * end point of the segment
	 */
	var end = Point()
		private set
	var thickness = 1f

	init {
		color = 0x317eba
		mesh.attributes().add(VertexAttribute(2, GlConstants.floatType()))
	}

	private fun updateCorners() {
		val ab = end.minus(start)
		// The normal is (ab.y, -ab.x) times thickness. For ab = (10, 0) and thickness 2 it is (0,
		// -20), and the corners run start-n, start+n, end+n, end-n.
		val normal = Point(ab.toArray()[1], -ab.toArray()[0])
		normal.scaleBy(thickness)

		var p = start.minus(normal)
		corners[0] = p.toArray()[0]
		corners[1] = p.toArray()[1]
		p = start.plus(normal)
		corners[2] = p.toArray()[0]
		corners[3] = p.toArray()[1]
		p = end.plus(normal)
		corners[4] = p.toArray()[0]
		corners[5] = p.toArray()[1]
		p = end.minus(normal)
		corners[6] = p.toArray()[0]
		corners[7] = p.toArray()[1]
	}

	override fun doDispose() {
		if (isGlInitialized) mesh.dispose()
		super.doDispose()
	}

	override fun doInit() {
		shader = renderer.shaderManager.getShader(renderer, "shaders/simple.glsl", emptySet())
		updateCorners()
		mesh.setIndices(indices)
	}


	override fun doRender(transform: FloatArray) {
		if (!isGlInitialized) return
		val shader = requireShader()
		shader.bind()
		shader.setUniformMatrix(0, transform, 1)
		GlConstants.enableBlending()

		val colTransform = requestColorTransform()
		// RGB comes from elements 4 to 6 of the colour transform, and the object's own alpha is
		// the fourth component.
		shader.setUniform("col", floatArrayOf(colTransform[4],  colTransform[5], colTransform[6], alpha), 1)
		updateCorners()
		mesh.draw(corners, null, 4)
	}

	companion object {
	}
}
