package app.clock

import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import app.controls.UiControl
import app.font.TextField
import app.startApp
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import seasonal.SeasonalSprite
import weather.Weather

/**
 * A7: the started screen's forecast panel shows a tile per forecast day (date, weather icon,
 * temperature at the tile's time); a tap on a tile moves the displayed time of the whole screen to
 * that day, keys move a day, a horizontal swipe pages the row, highlightFrom locks the tiles, a
 * reload with fewer days shows fewer tiles.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ForecastPanelTest {
    /**
     * 50 ms by default; time passes and due tasks run on the main looper.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun forecastPanel() {
        val controller = startApp()
        val container = controller.get().win.getScreen().stageContainer()
        val panel = container.forecastPanel!!
        val moment = container.context.model.momentModel.moment
        val stage = container.requireStage()
        val row = panel.getChildByNameOrNullRecursive("tileContainer") as DisplayObjectContainer
        // The tiles in row order, the first day first.
        val tiles = row.children.map { it as DayTile }
        fun text(t: DayTile, name: String) = (t.getChildByNameOrNullRecursive(name) as TextField).text

        // the forecast's five days (Riga, from 21 June 2025), three and a half tiles in view
        assertEquals(5, tiles.size)
        assertTrue(tiles[0].compact)
        assertEquals("Jun 22", text(tiles[1], "title"))
        // 22 June noon in Riga is 09:00 UTC: 14 °C at 00:00, 24 °C at 12:00, three quarters on:
        // 21.5 °C, in the US locale's Fahrenheit
        assertEquals("71°", text(tiles[1], "temperature"))
        assertEquals("fair", (tiles[1].getChildByNameOrNullRecursive("sky_icon") as SeasonalSprite).getFrameName())
        assertEquals("overcast", (tiles[2].getChildByNameOrNullRecursive("sky_icon") as SeasonalSprite).getFrameName())
        // Tile 3 is the half tile: shown, but its right edge lies past the panel's width.
        assertTrue(tiles[3].isVisible && tiles[3].x + tiles[3].getWidth() > panel.getWidth())
        // a tile's row: the temperature right of the icon; title and row within the tile's height
        val icon = tiles[1].getChildByNameOrNullRecursive("sky_icon") as SeasonalSprite
        val temperature = tiles[1].getChildByNameOrNullRecursive("temperature") as TextField
        assertTrue(temperature.x >= icon.x + icon.width && temperature.parent === icon.parent)
        val content = tiles[1].getChildByNameOrNullRecursive("title")!!.parent as UiControl
        assertTrue(content.y >= 0f && content.y + content.getHeight() <= tiles[1].getHeight())
        // an unselected tile shows its underline along its bottom edge
        val underline = tiles[1].children.single { it is rs.lib.mp.pixi.DisplayTile && it.name != "skin" } as rs.lib.mp.pixi.DisplayTile
        assertTrue(underline.isVisible && underline.y + underline.getHeight() == tiles[1].getHeight())
        // weather without an icon hides it; the same frame as before shows it again
        icon.updateFromWeather(Weather().apply { condition = "rain" }, false)
        assertFalse(icon.isVisible)
        icon.updateFromWeather(Weather(), false)
        assertTrue(icon.isVisible)

        // a tap on a tile: the displayed time goes to that day, and the tile is selected
        fun touch(action: Int, x: Float) {
            // Half the panel's height, in global coordinates, so every touch below lands on the
            // tile row.
            val y = panel.localToGlobal(Point(0f, panel.getHeight() / 2)).y
            // Sent through the stage, so hit testing and the press's capture apply as for a real
            // touch.
            stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0)), 0L)
        }
        val x2 = tiles[2].localToGlobal(Point(tiles[2].getWidth() / 2, 0f)).x
        touch(MotionEvent.ACTION_DOWN, x2)
        touch(MotionEvent.ACTION_UP, x2)
        idle()
        val day = 86_400_000L
        // Local time is held as the day's wall clock counted as UTC milliseconds. Tile 2 (23 June)
        // moves it to noon of that day.
        assertEquals(LocalDateTime.of(2025, 6, 23, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), moment.getLocalTimeMs())

        // keys: right a day on; left, back from a day not after tomorrow (June 2025), goes live
        panel.setFocused(true)
        // Sent through the screen, which hands it to the focused panel.
        fun key(code: Int) = container.screen.dispatchKey(RsKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
        val t = moment.getLocalTimeMs()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(t + day, moment.getLocalTimeMs())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(moment.isLive())

        // a swipe to the left pages the row on: the last tile comes into view
        touch(MotionEvent.ACTION_DOWN, 250f)
        touch(MotionEvent.ACTION_MOVE, 150f)
        touch(MotionEvent.ACTION_MOVE, 50f)
        touch(MotionEvent.ACTION_UP, 50f)
        idle()
        // The swipe selected no day, so the time stays live.
        assertTrue(moment.isLive())
        val last = tiles[4].localToGlobal(Point(tiles[4].getWidth(), 0f)).x
        // 1 px of slack for float rounding in localToGlobal.
        assertTrue(last <= panel.getWidth() + 1f)

        // highlightFrom (the program sets none): the tiles from that day on are locked
        assertFalse(tiles[3].limited)
        // highlightFrom is a tile index: 3 locks tiles 3 and 4.
        panel.highlightFrom = 3
        idle()
        assertTrue(tiles[3].limited && tiles[4].limited && !tiles[2].limited)
        assertFalse(tiles[3].getChildByNameOrNullRecursive("temperature")!!.isVisible)

        // a reload that brings fewer days shows fewer tiles: two days fit, so the three places of
        // the row are filled
        val location = container.context.model.location
        // Clears the model's interval list in place, from index 4 to 11.
        location.weather.forecast.intervals.subList(4, 12).clear()
        // Editing the list shows nothing by itself. The change signal makes the panel rebuild.
        location.onChange.dispatch(location)
        idle()
        assertEquals(3, row.children.size)
    }
}
