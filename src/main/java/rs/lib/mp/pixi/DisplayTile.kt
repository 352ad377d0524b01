package rs.lib.mp.pixi

import color.ColorTransforms

/**
 * A solid-colour quad without texture, width x height in local units. It is a white quad seen
 * through its colour transform composed with its parents', so `color` gives it its colour and
 * `alpha` its opacity.
 */
class DisplayTile : DisplayObject(), Sizeable {
    private var tileWidth = 0f
    private var tileHeight = 0f
    private val vertices = FloatArray(8)
    private val colors = FloatArray(16)
    private val composite = ColorTransforms.create()

    /**
     * The batch blend selector: 0 is normal alpha blending, any other value additive.
     */
    var textureId = 0

    fun blendMode(): Int = 0

    override fun getWidth(): Float = tileWidth

    override fun getHeight(): Float = tileHeight

    override fun setWidth(width: Float) {
        tileWidth = width
    }

    override fun setHeight(height: Float) {
        tileHeight = height
    }

    /**
     * Corner positions (0,0), (w,0), (w,h), (0,h).
     */
    fun vertices(): FloatArray {
        vertices[2] = tileWidth
        vertices[4] = tileWidth
        vertices[5] = tileHeight
        vertices[7] = tileHeight
        return vertices
    }

    /**
     * RGBA of the four corners, each white times the multipliers plus the offsets of the composed
     * colour transform, within 0..1.
     */
    fun colors(): FloatArray {
        val own = colorTransform
        val parentCt = parent?.compositeColorTransform
        val ct = when {
            parentCt == null -> own
            own == null -> parentCt
            else -> ColorTransforms.concat(own, parentCt, composite)
        }
        for (i in 0..3) {
            val c = if (ct == null) 1f else (ct[i] + ct[i + 4]).coerceIn(0f, 1f)
            for (corner in 0..3) colors[corner * 4 + i] = c
        }
        return colors
    }
}
