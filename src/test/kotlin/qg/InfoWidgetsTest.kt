package qg

import android.content.Intent
import android.os.Looper
import app.font.TextField
import app.startApp
import app.ui.widgets.ArrowWidget
import j8.TimeSettings
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import location.LocationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.ui.IconLabel
import rs.lib.mp.ui.LayoutBox
import yo.lib.mp.model.YoModel

/**
 * A8: the started screen's info panel: sun times for the location and date ("absent" on a polar
 * day), the moon phase, the pressure with its trend arrow (red when steep, "?" with no data), each arrow in its box, the
 * weather source and its link, the wind row.
 */
@RunWith(RobolectricTestRunner::class)
class InfoWidgetsTest {
    /**
     * Defaults to 50 ms, enough for the panel to react to one change.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun widgets() {
        val controller = startApp()
        val activity = controller.get()
        val container = activity.win.getScreen().stageContainer()
        val panel = container.infoPanel!!
        val context = container.context
        // 21 June 2025, 07:00 in Riga: the forecast's second interval
        context.model.momentModel.moment.setLocalTimeMs(LocalDateTime.of(2025, 6, 21, 10, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        idle()
        // The destructuring depends on the order of panel.widgets.
        val (sunrise, sunset, moon, pressure, antenna) = panel.widgets
        // An IconLabel keeps its icon at index 0 and its text at 1; the other views hold the text
        // first.
        fun text(w: InfoWidget) = ((w.getView() as LayoutBox).getChildAt(if (w.getView() is IconLabel) 1 else 0) as TextField).text

        val times = context.astronomy.sunTimes
        assertTrue(times.sunrise > 0)
        assertEquals(TimeSettings.current().format(times.sunrise, false, true), text(sunrise))
        assertEquals(TimeSettings.current().format(times.sunset, false, true), text(sunset))
        assertTrue(text(moon).matches(Regex("Moon Phase \\d+%")))

        val arrow = (pressure.getView() as LayoutBox).getChildAt(1) as ArrowWidget
        assertEquals("Pressure 1012 hPa", text(pressure))
        assertTrue(arrow.isVisible)
        assertEquals(0xFFFFFF, arrow.sprite.color)
        val entries = YoModel.locationManager.weather.forecast.intervals
        // A drop from 1012 to 1000 hPa, 12 hPa, makes the trend steep, and the arrow turns from
        // white to red.
        entries[2].weather.pressure.value = 1000f
        // The value is set in place without any signal, so the panel is updated by hand.
        panel.update()
        assertEquals(0xFC5052, arrow.sprite.color)
        // each arrow turns about the centre of the box that its row gives it (the pressure arrow's
        // pivot moves it by 2.5 units at most)
        fun offset(a: ArrowWidget): Float {
            val box = a.parent!!.localToGlobal(rs.lib.mp.pixi.Point(a.x + a.width / 2, a.y + a.height / 2))
            val mid = a.sprite.localToGlobal(rs.lib.mp.pixi.Point(a.sprite.width / 2, a.sprite.height / 2))
            return kotlin.math.hypot(box.x - mid.x, box.y - mid.y)
        }
        assertEquals(0f, offset((moon.getView() as LayoutBox).getChildAt(1) as ArrowWidget), 0.5f)
        assertEquals(0f, offset(panel.windWidget.arrow), 0.5f)
        // Up to 2.5 units on each axis gives a diagonal of about 3.54, rounded to 3.6 and scaled
        // by the screen density.
        assertTrue(offset(arrow) <= 3.6f * container.requireStage().colorScheme.density())
        // NaN in the interval that holds the set moment counts as no data: the text shows "?" and
        // the arrow hides.
        entries[1].weather.pressure.value = Float.NaN
        panel.update()
        assertEquals("Pressure ?", text(pressure))
        assertFalse(arrow.isVisible)

        assertEquals("Riga Airport", (antenna.getView() as app.controls.SkinnedButton).getLabel()!!.text)
        (antenna.getView() as app.controls.SkinnedButton).onClickSignal.dispatch(null)
        idle()
        // The button click must start a VIEW intent for the source's link.
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.yr.no/", opened.dataString)

        assertEquals("4 m/s", panel.windWidget.speedLabel.text)
        assertEquals("SW", panel.windWidget.directionLabel.text)

        // a polar day: no sunrise, no sunset
        val location = context.model.location
        val info = location.info!!
        // Latitude 80 in late June gives a polar day; the change is dispatched by hand so the
        // widgets recompute.
        location.info = LocationInfo(info.id, info.name, 80.0, info.longitude, info.timeZone)
        location.onChange.dispatch(location)
        idle()
        assertEquals("absent", text(sunrise))
        assertEquals("absent", text(sunset))
    }
}
