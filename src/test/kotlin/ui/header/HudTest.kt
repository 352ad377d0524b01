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
 * view mode 2, and expanded in view mode 0; its time follows a live moment; a tap on it is its
 * action (view mode 0), then collapses the UI while the HUD option is off.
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
        // live: the time follows the clock, turning as each minute begins
        fun shown() = (hud.getChildByNameOrNullRecursive("time") as app.font.TextField).text.take(5)
        repeat(3) {
            // Waits until 1 s into the next minute. Example: 20,000 ms into a minute gives an idle
            // of 41,000 ms.
            idle(60_000L - moment.getLocalTimeMs() % 60_000L + 1_000L)
            // Local milliseconds already include the zone offset, so reading them as UTC gives the
            // wall-clock time shown.
            val now = java.time.Instant.ofEpochMilli(moment.getLocalTimeMs()).atOffset(java.time.ZoneOffset.UTC).toLocalTime()
            assertEquals("%02d:%02d".format(now.hour, now.minute), shown())
        }
        // live, now is past the forecast's first interval
        assertTrue(hud.getState().isFaded)
        assertFalse(hud.getState().isExpanded)
        val first = YoModel.locationManager.weather.forecast.getFirstInterval()!!.start
        // This is one hour before the forecast's first interval begins, in local time.
        moment.setLocalTimeMs(time.DateUtils.toLocal(first, moment.timeZone) - 3_600_000L)
        assertFalse(hud.getState().isFaded)
        container.setViewMode(0)
        assertTrue(hud.getState().isExpanded)

        val stage = container.requireStage()
        fun tap() {
            val p = hud.localToGlobal(Point(2f, 2f))
            stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, p.x, p.y, 0)), 0L)
            stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, p.x, p.y, 0)), 0L)
            idle()
        }
        // a tap is the HUD's action: the UI expands, the HUD shows its date (HUD option on)
        container.setViewMode(1)
        val prefs = app.App.instance().getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
        // commit() writes at once, so the next tap reads the new option.
        prefs.edit().putBoolean("hud.visible", true).commit()
        tap()
        assertEquals(0, container.getViewMode())
        assertTrue(hud.getChildByNameOrNullRecursive("date")!!.isVisible)
        // the info panel stays under the HUD as it grows
        assertTrue(container.infoPanel!!.view.y >= hud.y + hud.height)
        prefs.edit().putBoolean("hud.visible", false).commit()
        tap()
        // With the option off, the same tap collapses the UI to mode 2.
        assertEquals(2, container.getViewMode())
        assertTrue(hud.getState().isFaded)
    }
}
