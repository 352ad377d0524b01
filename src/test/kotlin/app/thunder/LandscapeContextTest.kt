package app.thunder

import android.os.Looper
import app.MainActivity
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.event.DataEvent
import server.LocalServer
import yo.lib.mp.model.YoModel

/**
 * The location and weather that the start loads from the server stand-in reach the landscape
 * context; moving the displayed time moves the sun and changes the season with the date.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeContextTest {
    @Test
    fun weatherReachesContextAndTimeMovesSun() {
        // The server has to run before the activity is built, because setup asks it for the
        // location and the weather.
        LocalServer.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        // the start asked for the weather; it arrives from the server's thread
        val location = YoModel.locationManager.location
        // The reply comes on another thread, so each round sleeps in real time and then runs what
        // it posted to the main looper; the wait gives up after 100 × 50 ms = 5 s.
        for (i in 0 until 100) {
            if (location.info != null) break
            Thread.sleep(50)
            looper.idle()
        }
        val context = controller.get().win.getScreen().stageContainer().context
        val model = context.model
        assertEquals("Riga", model.location.info!!.name)

        val deltas = ArrayList<LandscapeContextDelta>()
        // Every change is recorded, so last() is the change made by the second time set.
        context.onChange.add { e: DataEvent -> deltas.add(e.data as LandscapeContextDelta) }
        // The wall-clock time is written as UTC epoch ms. For example, 13:00 becomes 13 × 3 600
        // 000 ms past that day's midnight, with no zone offset applied.
        fun localMs(t: LocalDateTime) = t.toEpochSecond(ZoneOffset.UTC) * 1000
        // 13:00 in Riga is 10:00 UTC, inside the forecast's partly cloudy morning interval
        context.getMomentController().setInstantLocalTimeMs(localMs(LocalDateTime.of(2025, 6, 21, 13, 0)))
        val noon = context.sunState.sun.position().horizon.altitude
        assertTrue(noon > 50)
        assertEquals("summer", context.seasonState.seasonId)
        assertEquals("partlyCloudy", model.weather.condition.current.value())
        assertEquals("mostlyCloudy", model.weather.condition.next.value())
        assertFalse(model.weatherModel.skyWeather.thunderstorm.isActive())

        // A winter night after a summer midday: light, season and parts all change in a single
        // delta.
        context.getMomentController().setInstantLocalTimeMs(localMs(LocalDateTime.of(2025, 12, 21, 23, 0)))
        val delta = deltas.last()
        assertTrue(delta.lightChanged && delta.seasonChanged && delta.partChange)
        assertTrue(context.sunState.sun.position().horizon.altitude < -30)
        assertEquals("winter", context.seasonState.seasonId)
        assertTrue(context.lighting().sunLight.intensity == 0f)
        controller.pause().stop().destroy()
        // Lets the callbacks posted during teardown run before the next test.
        looper.idle()
    }
}
