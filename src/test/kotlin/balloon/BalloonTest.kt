package balloon

import android.view.MotionEvent
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.sign
import landscape.country.idle
import landscape.country.startCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent

/**
 * X6: on the country landscape a balloon in a painted skin drifts and tilts with the wind, its
 * burner's flash tints it, lift brings it up near the bottom of the view, it can be dragged down
 * only to its limit, and it goes when it leaves the view.
 */
@RunWith(RobolectricTestRunner::class)
class BalloonTest {
    @Test
    fun balloon() {
        val (controller, landscape) = startCountry()
        val context = landscape.context
        // 00:00 local: wind 3.1 m/s
        context.getMomentController().setInstantLocalTimeMs(LocalDateTime.of(2025, 6, 21, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        idle(100)
        val host = landscape.balloons
        val balloon = host.balloons.single()
        val bounds = host.getViewBounds()
        // Placed in the middle so the drift cannot carry it out of view during the test.
        balloon.screenX = bounds.width / 2
        val body = balloon.container.getChildByName("body_mc") as DisplayObjectContainer
        // The skin paints 45 of the body's parts.
        assertEquals(45, body.children.count { it.color != 0 })

        // tilted w² / 100 degrees with the wind, drifting with it
        val wind = context.getWindSpeed()
        assertTrue(abs(wind) > 2)
        // For example, 3.1 m/s gives a tilt of 3.1² / 100 = 0.0961° in radians, with the sign of
        // the wind.
        assertEquals(Math.toRadians(wind * wind / 100.0).toFloat() * sign(wind), balloon.rotation, 1e-5f)
        val x = balloon.screenX
        idle(500)
        // The drift has the same sign as the wind.
        assertTrue((balloon.screenX - x) * wind > 0)

        // the burner fires every 3 s: its flash shows and warms the body for a second
        val flash = balloon.container.getChildByName("fireFlash_mc")
        // Waits up to 70 × 50 ms = 3.5 s, which covers the 3 s burner interval.
        repeat(70) { if (!flash.isVisible) idle(50) }
        assertTrue(flash.isVisible)
        idle(300)
        val warm = body.colorTransform!![4]
        idle(1000)
        assertFalse(flash.isVisible)
        // Once the flash is over, the fifth colour transform entry is more than 0.02 lower than it
        // was during the flash.
        assertTrue(warm > body.colorTransform!![4] + 0.02f)

        // near the bottom, lift takes it up
        balloon.screenY = bounds.height - 10
        // Clearing vy leaves only lift acting on the balloon.
        balloon.vy = 0f
        idle(1000)
        assertTrue(balloon.vy < 0 && balloon.screenY < bounds.height - 10)

        // dragged far down, it stops one height below the view
        val p = balloon.parent!!.localToGlobal(Point(balloon.screenX, balloon.screenY))
        fun touch(action: Int, y: Float) = balloon.motion(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, p.x, y, 0)))
        touch(MotionEvent.ACTION_DOWN, p.y)
        touch(MotionEvent.ACTION_MOVE, p.y + 5000)
        touch(MotionEvent.ACTION_UP, p.y + 5000)
        // The drag is clamped at bounds.height plus the balloon's scaled height, however far the
        // finger goes.
        assertEquals(bounds.height + balloon.height * balloon.dobScale, balloon.screenY, 0.01f)

        // past the downwind edge it is gone
        balloon.screenX = if (wind > 0) bounds.width + balloon.width else -balloon.width
        idle(100)
        assertTrue(balloon.isDisposed)
        assertNull(balloon.parent)
        controller.pause().stop().destroy()
        idle(1000)
    }
}
