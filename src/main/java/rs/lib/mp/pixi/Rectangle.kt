/*
 * Mutable axis-aligned rectangle defined by its top-left corner x, y and its width and height. It
 * serves as bounds and as a clip area.
 */
package rs.lib.mp.pixi

import kotlin.math.abs

class Rectangle(x: Float = 0f, y: Float = 0f, width: Float = 0f, height: Float = 0f) {
    var x: Float = 0f
    var y: Float = 0f
    var width: Float = 0f
    var height: Float = 0f

    init {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    fun getArea(): Float {
        return width * height
    }

    /**
     * 0 x 0: as a clip rect, no clipping. Any other size clips, an empty or negative one to nothing.
     */
    fun isZeroSize(): Boolean = width == 0f && height == 0f

    /**
     * All four edges count as inside: (0,0,10,10) contains (10,10). A negative width or height
     * contains no point.
     */
    fun contains(x: Float, y: Float): Boolean {
        return this.x <= x && this.y <= y && x <= this.x + width && y <= this.y + height
    }

    fun set(rect: Rectangle) {
        this.x = rect.x
        this.y = rect.y
        this.width = rect.width
        this.height = rect.height
    }

    /**
     * Each field may differ by up to about 0.001 and still count as equal.
     */
    fun isEqualTo(rect: Rectangle): Boolean {
        if (abs(x - rect.x) > 0.001) return false
        if (abs(y - rect.y) > 0.001) return false
        if (abs(width - rect.width) > 0.001) return false
        return abs(height - rect.height) < 0.001
    }

    fun getBottom(): Float {
        return y + height
    }

    fun getRight(): Float {
        return x + width
    }

    /**
     * Same as set, but takes the four values separately instead of copying another Rectangle.
     */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    override fun toString(): String {
        return "x=${x}, y=${y}, width=${width}, height=${height}";
    }
}
