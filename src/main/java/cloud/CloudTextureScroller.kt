/*
 * Turns a scroll velocity for one cloud texture layer into a time-based UV offset. Changes to
 * velocity, view size or texture size go through updateSpeed, which converts velocity to a period
 * per texture repeat on each axis and shifts the stored offsets so the position at the current
 * time does not jump. updateUv adds time divided by that period to the offset, keeps the
 * fractional part and writes it into the first two uv entries, swapping axes for wide views.
 */
package cloud

import rs.lib.mp.pixi.FloatMath
import rs.lib.mp.pixi.Point
import kotlin.math.floor
import rs.lib.mp.pixi.PointF
import y7.Clock
import debug.DebugFlags

class CloudTextureScroller {

    private var textureSize: PointF? = null
    private var viewWidth = 0
    private var viewHeight = 0

    private var speedX = 0f
    private var speedY = 0f
    private val velocity = Point(0f, 0f)

    private var stepSize = Point(0f, 0f)
    private var offsetX = 0.0
    private var offsetY = 0.0


    val uv = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)

    private fun updateSpeed() {
        // Nothing is computed until a texture size exists.
        val textureSize = textureSize ?: return

        val velocityX = velocity.coords()[0]
        val velocityY = velocity.coords()[1]
        val horizontal = viewWidth >= viewHeight

        // In a wide view the axes swap, so the x step uses the texture height and the y step the
        // texture width.
        val stepX = if (horizontal) textureSize.y.toInt() else textureSize.x.toInt()
        val stepY = if (horizontal) textureSize.x.toInt() else textureSize.y.toInt()

        // Period = step / velocity × 1000; e.g. step 512 at velocity 7.5 gives about 68267. Zero
        // velocity gives period 0, which later means no movement on that axis.
        speedX = if (velocityX == 0f) 0f else stepX.toFloat() / velocityX * 1000f
        speedY = if (velocityY == 0f) 0f else stepY.toFloat() / velocityY * 1000f

        // Shift the offsets so the scroll position stays continuous when the speed changes.
        val now = (Clock.now() / DebugFlags.timeScale).toLong()
        val nextOffsetX = offsetX + if (stepSize.coords()[0] == 0f) 0.0 else now.toDouble() / stepSize.coords()[0]
        val nextOffsetY = offsetY + if (stepSize.coords()[1] == 0f) 0.0 else now.toDouble() / stepSize.coords()[1]

        // Keeps the position continuous: old offset + now / old period equals new offset + now /
        // new period.
        offsetX = nextOffsetX - if (speedX == 0f) 0.0 else now.toDouble() / speedX
        offsetY = nextOffsetY - if (speedY == 0f) 0.0 else now.toDouble() / speedY
        // The new periods are kept for updateUv and for the next speed change.
        stepSize = Point(speedX, speedY)

        updateUv(time = now)
    }


    fun setSpeed(x: Float, y: Float) {
        // Near-identical speeds return early, leaving the offsets untouched.
        if (FloatMath.approxEqual(velocity.coords()[0], x) &&
            FloatMath.approxEqual(velocity.coords()[1], y)
        ) {
            return
        }
        velocity.coords()[0] = x
        velocity.coords()[1] = y
        updateSpeed()
    }

    fun setViewSize(width: Int, height: Int) {
        if (viewWidth == width && viewHeight == height) {
            return
        }
        viewWidth = width
        viewHeight = height
        updateSpeed()
    }

    fun setTextureSize(width: Int, height: Int) {
        val current = textureSize
        if (current == null) {
            // The first call only stores the size and does not run updateSpeed; later calls update
            // it in place and recompute.
            textureSize = PointF(width.toFloat(), height.toFloat())
            return
        }
        current.x = width.toFloat()
        current.y = height.toFloat()
        updateSpeed()
    }

    fun updateUv(time: Long) {
        val horizontal = viewWidth >= viewHeight
        val current0 = offsetX +
                if (stepSize.coords()[0] == 0f) 0.0 else time.toDouble() / stepSize.coords()[0]
        val current1 = offsetY +
                if (stepSize.coords()[1] == 0f) 0.0 else time.toDouble() / stepSize.coords()[1]

        // Keeps only the fractional part, in [0, 1); e.g. 3.25 gives 0.25 and -1.25 gives 0.75.
        val frac0 = current0 - floor(current0)
        val frac1 = current1 - floor(current1)

        // In wide views uv[0] follows the y axis and uv[1] the x axis, otherwise uv[0] is x and
        // uv[1] is +y; uv[2] and uv[3] are never written here.
        uv[0] = if (horizontal) -frac1.toFloat() else -frac0.toFloat()
        uv[1] = if (horizontal) -frac0.toFloat() else frac1.toFloat()
    }

}
