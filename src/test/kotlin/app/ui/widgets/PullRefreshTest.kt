package app.ui.widgets

import android.os.Looper
import android.view.MotionEvent
import app.startApp
import device.DeviceInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.YoModel

/**
 * A3: on the started screen a drag down shows the refresh circle following the finger; a release
 * past 60 dp reloads the weather from the server, a short pull does not.
 */
@RunWith(RobolectricTestRunner::class)
class PullRefreshTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun pull() {
        val controller = startApp()
        val container = controller.get().win.getScreen().stageContainer()
        val stage = container.requireStage()
        val view = container.pullRefresh!!.getOrCreateView()
        fun temperature() = YoModel.locationManager.location.weather.current.temperature
        fun touch(action: Int, y: Float) = stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, 100f, y, 0)), 0L)
        fun pull(dp: Float, waits: Int) {
            // -99 marks the old value: any other value means the weather was reloaded.
            temperature().value = -99f
            // Converts the pull from dp to pixels.
            val dy = dp * DeviceInfo.dpScale
            touch(MotionEvent.ACTION_DOWN, 150f)
            touch(MotionEvent.ACTION_MOVE, 150f + dy / 2)
            touch(MotionEvent.ACTION_MOVE, 150f + dy)
            idle(16)
            assertTrue(view.alpha > 0f)
            // At rest the circle sits 24 dp below headerWidth and moves down with the finger by
            // dy.
            val targetY = container.header!!.headerWidth + 24f * DeviceInfo.dpScale
            assertEquals(targetY + dy, view.y, 0.01f)
            touch(MotionEvent.ACTION_UP, 150f + dy)
            // Each round runs the looper and then sleeps in real time, so the server thread's
            // reply can land.
            for (i in 0 until waits) {
                idle(50)
                if (temperature().value != -99f) break
                Thread.sleep(20)
            }
            // the circle goes back (400 ms)
            idle(500)
        }
        // 40 dp is under the 60 dp threshold, so 5 rounds are enough to show that nothing reloads.
        pull(40f, 5)
        assertEquals(-99f, temperature().value)
        // 80 dp is past the threshold, and the reload gets up to 100 rounds.
        pull(80f, 100)
        assertEquals(18.5f, temperature().value)
        // A vertical drag over the locked landscape pans it; the last pull does not reload again.
        container.getController().getRootView().getLandscapeView().getTouchController().setLocked(true)
        temperature().value = -99f
        touch(MotionEvent.ACTION_DOWN, 150f)
        touch(MotionEvent.ACTION_MOVE, 150f + 80f * DeviceInfo.dpScale)
        touch(MotionEvent.ACTION_UP, 150f + 80f * DeviceInfo.dpScale)
        // About 40 × 70 ms gives any reload the same chance to arrive as the pull above had.
        for (i in 0 until 40) { idle(50); Thread.sleep(20) }
        assertEquals(-99f, temperature().value)
    }
}
