/*
 * The test sends synthetic motion, scale and scroll events straight to the started stage. It reads
 * the results from the moment controller and the landscape view's transform. drag() resets the
 * displayed time to one fixed instant each time, so each result is just that drag's offset. The
 * steps run in order: rtl is reset before the double tap, and the zoom lock is checked after the
 * pinch and scroll that set it.
 */
package app.geometry

import android.os.Looper
import android.view.MotionEvent
import app.MainActivity
import d8.LayoutSettings
import device.DeviceInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent

/**
 * L2: on the started screen a horizontal drag scrubs the displayed time (RTL inverted), a double
 * tap goes live, a pinch zooms and then a drag pans the view, and the zoom lock resets after 10 s.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeTouchTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun touch() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(3000)
        val container = controller.get().win.getScreen().stageContainer()
        val stage = container.requireStage()
        val nest = container.landscapeNest
        val moments = nest.context.getMomentController()
        // Every touch is at y 200, with t used as both the event time and the dispatch time.
        fun touch(action: Int, x: Float, t: Long = 0) =
            stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, t, action, x, 200f, 0)), t)
        // A fixed starting time, so the drag's effect is read as a difference from it.
        val t0 = 1_720_000_000_000L
        fun drag(dx: Float): Long {
            moments.setInstantLocalTimeMs(t0)
            touch(MotionEvent.ACTION_DOWN, 100f)
            idle(16)
            touch(MotionEvent.ACTION_MOVE, 100f + dx / 2)
            idle(16)
            touch(MotionEvent.ACTION_MOVE, 100f + dx)
            // held still before the release: no fling
            idle(200)
            touch(MotionEvent.ACTION_UP, 100f + dx)
            idle(1000)
            return moments.moment.getLocalTimeMs() - t0
        }
        // 5 hours per screen width
        val hour = 3_600_000L
        // 80 px as a share of the screen width times 5 h. On a 480 px wide screen this would be
        // 80/480 × 5 h = 50 min = 3,000,000 ms.
        val expected = (80f / DeviceInfo.getScreenWidth() * 5 * hour).toLong()
        // Allows 1000 ms of rounding error.
        assertEquals(expected.toFloat(), drag(80f).toFloat(), 1000f)
        LayoutSettings.rtl = true
        // The same rightward drag in right-to-left layout moves the time back by the same amount.
        assertEquals(-expected.toFloat(), drag(80f).toFloat(), 1000f)
        LayoutSettings.rtl = false

        // double tap
        assertFalse(moments.moment.isLive())
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_UP, 100f)
        idle(50)
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_UP, 100f)
        // Two taps 50 ms apart make a double tap and bring the time back to live.
        assertTrue(moments.moment.isLive())

        // pinch: scale 1.3 is taken as one 10% step, around the fingers' point (100, 200), which stays put
        val view = nest.landscape!!.requireLandscapeView()
        // Scale and scroll events are built on a source event whose target is the stage.
        val source = RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, 100f, 200f, 0)).also { it.target = stage }
        val pan0 = view.getTransform().pan.x
        stage.dispatchScaleChangeEvent(ScaleChangeEvent(source, 1.3f, 100f, 200f, 1))
        // A pinch factor of 1.3 gives zoom 1.1, one step.
        assertEquals(1.1f, view.getZoom(), 0.001f)
        val px = 100f - view.viewWidth / 2f
        // The pan is scaled by 1.1 about the pinch point px, taken from the view's centre.
        // Example: view width 400 gives px = −100, and pan0 0 gives −100 − (−100 × 1.1) = 10.
        assertEquals(px - (px - pan0) * 1.1f, view.getTransform().pan.x, 0.01f)
        val panX = view.getTransform().pan.x
        stage.dispatchScrollEvent(ScrollEvent(source, source, 20f, 0f, 0))
        // A 20 px scroll moves the pan 20 px left.
        assertEquals(panX - 20f, view.getTransform().pan.x, 0.001f)
        assertTrue(nest.getTouchController().isLocked())
        // 10.5 s is just past the 10 s after which the zoom lock ends.
        idle(10_500)
        assertFalse(nest.getTouchController().isLocked())
        controller.pause().stop().destroy()
        idle(1000)
    }
}
