package rs.lib.mp.pixi

import gl.GlConstants
import gl.VertexBuffer
import vertex.VertexAttribute

/**
 * A filled disc of the given radius around the local origin, drawn white through its parents'
 * colour transform, at its world alpha.
 */
class CircleShape : ShaderObject() {
	private var radius = 0f
	private val mesh = VertexBuffer()
	/**
	 * A triangle fan: the centre, then SEGMENTS + 1 points round the edge (the last closes it).
	 */
	private val fan = FloatArray((SEGMENTS + 2) * 2)

	init {
		mesh.attributes().add(VertexAttribute(2, GlConstants.floatType()))
	}

	fun setRadius(value: Float) {
		radius = value
		// i runs up to SEGMENTS so the last edge point repeats the first and closes the disc. With
		// 24 segments that makes 26 vertices, 52 floats.
		for (i in 0..SEGMENTS) {
			val a = (2.0 * Math.PI * i / SEGMENTS)
			fan[2 + i * 2] = (radius * Math.cos(a)).toFloat()
			fan[3 + i * 2] = (radius * Math.sin(a)).toFloat()
		}
	}

	override fun doDispose() {
		// The mesh holds GL resources only once GL has been initialised.
		if (isGlInitialized) mesh.dispose()
		super.doDispose()
	}

	override fun doInit() {
		shader = renderer.shaderManager.getShader(renderer, "shaders/simple.glsl", emptySet())
	}

	override fun doRender(matrix: FloatArray) {
		val shader = requireShader()
		shader.bind()
		shader.setUniformMatrix(0, matrix, 1)
		GlConstants.enableBlending()
		val ct = parent?.compositeColorTransform
		// Each channel is the multiplier plus the offset, clamped: 0.5 + 0.2 gives 0.7. Without a
		// transform the disc is white.
		val col = FloatArray(4) { i -> if (ct == null) 1f else (ct[i] + ct[i + 4]).coerceIn(0f, 1f) }
		// Alpha comes from worldAlpha, not from the colour transform.
		col[3] = worldAlpha
		shader.setUniform("col", col, 1)
		mesh.draw(fan, null, GL_TRIANGLE_FAN)
	}

	companion object {
		private const val SEGMENTS = 24
		/**
		 * GL's value for GL_TRIANGLE_FAN.
		 */
		private const val GL_TRIANGLE_FAN = 6
	}
}
