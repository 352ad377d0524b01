package rs.lib.mp.pixi

import color.ColorTransforms

/**
 * A solid-colour quad without texture, width x height in local units. Its corners are white (or
 * the colours given by [setVertexColor]) seen through its colour transform composed with its
 * parents', so `color` gives it its colour and `alpha` its opacity.
 */
class DisplayTile : DisplayObject(), Sizeable {
    private var tileWidth = 0f
    private var tileHeight = 0f
    /**
     * The zero entries are never written; each vertices() call only refreshes the width and height
     * entries.
     */
    private val vertices = FloatArray(8)
    private val colors = FloatArray(16)
    /**
     * Corners start white. Alpha entries stay 1 because setVertexColor writes only RGB.
     */
    private val vertexColors = FloatArray(16) { 1f }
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
        // Returns the same array every call, overwritten by the next call.
        vertices[2] = tileWidth
        vertices[4] = tileWidth
        vertices[5] = tileHeight
        vertices[7] = tileHeight
        return vertices
    }

    /**
     * Gives corner `index` (0 top left, then clockwise) the colour 0xRRGGBB; the quad shades
     * between its corners.
     */
    fun setVertexColor(index: Int, color: Int) {
        // 0xFF8000 gives 1, about 0.502 and 0.
        vertexColors[index * 4] = ((color shr 16) and 0xff) / 255f
        vertexColors[index * 4 + 1] = ((color shr 8) and 0xff) / 255f
        vertexColors[index * 4 + 2] = (color and 0xff) / 255f
    }

    /**
     * RGBA of the four corners, each corner colour times the multipliers plus the offsets of the
     * composed colour transform, within 0..1.
     */
    fun colors(): FloatArray {
        val own = colorTransform
        val parentCt = parent?.compositeColorTransform
        val ct = when {
            parentCt == null -> own
            own == null -> parentCt
            else -> ColorTransforms.concat(own, parentCt, composite)
        }
        for (k in 0..15) {
            // k / 4 is the corner and k % 4 the channel: k 6 is corner 1, blue.
            val i = k % 4
            // A white corner with multiplier 0.5 and offset 0.1 gives 0.6.
            colors[k] = if (ct == null) vertexColors[k] else (vertexColors[k] * ct[i] + ct[i + 4]).coerceIn(0f, 1f)
        }
        return colors
    }
}
