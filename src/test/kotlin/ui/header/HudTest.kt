package ui.header

import android.os.Looper
import android.view.MotionEvent
import app.startApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.YoModel

/**
 * A5: the started screen's HUD is faded once the displayed moment has reached the forecast, or in
 * view mode 2, and expanded in view mode 0; a tap on it collapses the UI (HUD option off).
 */
@RunWith(RobolectricTestRunner::class)
class HudTest {
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun hud() {
        val controller = startApp()
        val container = controller.get().win.getScreen().stageContainer()
        val hud = container.hudController!!.view
        val moment = container.context.model.momentModel.moment
        // live, now is past the forecast's first interval
        assertTrue(hud.getState().isFaded)
        assertFalse(hud.getState().isExpanded)
        val first = YoModel.locationManager.weather.forecast.getFirstInterval()!!.start
        moment.setLocalTimeMs(time.DateUtils.toLocal(first, moment.timeZone) - 3_600_000L)
        assertFalse(hud.getState().isFaded)
        container.setViewMode(0)
        assertTrue(hud.getState().isExpanded)

        val p = hud.localToGlobal(Point(2f, 2f))
        val stage = container.requireStage()
        stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, p.x, p.y, 0)), 0L)
        stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, p.x, p.y, 0)), 0L)
        idle()
        assertEquals(2, container.getViewMode())
        assertTrue(hud.getState().isFaded)
    }
}
