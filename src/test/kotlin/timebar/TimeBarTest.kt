package timebar

import android.os.Looper
import android.view.KeyEvent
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
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent

/**
 * A6: the started screen's time bar moves the displayed time (of the whole screen): a tap by
 * dx/width x 24 h, a horizontal drag, keys 21/22; live, its cursor follows the clock; with an
 * hours limit it shows the limit button once the cursor is that far ahead.
 */
@RunWith(RobolectricTestRunner::class)
class TimeBarTest {
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun timeBar() {
        val controller = startApp()
        val container = controller.get().win.getScreen().stageContainer()
        val bar = container.timeBar!!
        val moment = container.context.model.momentModel.moment
        val stage = container.requireStage()
        // Every touch uses this y, 10 above the bottom edge of the bar, in stage coordinates.
        val y = bar.localToGlobal(Point(0f, bar.height - 10f)).y
        fun touch(action: Int, x: Float) = stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0)), 0L)
        val hour = 3_600_000L
        // a zone where it is now 02:xx, so the rest of the day lies ahead
        val utcMinutes = java.time.LocalTime.now(java.time.ZoneOffset.UTC).let { it.hour * 60 + it.minute }
        // Example: at 10:00 UTC, floorMod(120 − 600 + 720, 1440) = 240 minutes, and 240 × 60 −
        // 43,200 gives an offset of −8 h, so local time is 02:00. The shift of 12 h keeps offsets
        // within −12 h..+11:59.
        moment.timeZone = java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(Math.floorMod(120 - utcMinutes + 12 * 60, 24 * 60) * 60 - 12 * 3600))
        idle()

        // live: the cursor follows the clock, moved by the minute timer
        assertTrue(moment.isLive())
        val x0 = bar.cursor.x
        // Ten minutes of idling lets the minute timer fire several times.
        idle(10 * 60_000L)
        assertTrue(bar.cursor.x > x0)

        // a tap: the time under the finger, plus dx / inner width x 24 h
        val w = bar.width - 2 * bar.leftMargin
        // Example: with an inner width of 400, a drag of 2 px adds 2 / 400 × 86,400,000 = 432,000
        // ms.
        val expected = bar.xToTimeMs(100f) + (2f / w * 24 * hour).toLong()
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_UP, 102f)
        assertEquals(expected.toFloat(), moment.getLocalTimeMs().toFloat(), 1000f)
        assertFalse(moment.isLive())
        // to the millisecond: a tenth of a pixel is its share of the day, not a step of float time
        assertEquals(0.1 / w * 24 * hour, (bar.xToTimeMs(120.1f) - bar.xToTimeMs(120f)).toDouble(), 1000.0)

        // keys: right steps 30 min forward, left back
        bar.setFocused(true)
        val t = moment.getLocalTimeMs()
        fun key(code: Int) = container.screen.dispatchKey(RsKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)))
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right adds 30 minutes to the time read just before.
        assertEquals(t + hour / 2, moment.getLocalTimeMs())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Two lefts from t + 30 min land at t − 30 min.
        assertEquals(t - hour / 2, moment.getLocalTimeMs())

        // a drag to the right moves the time forward, to the time under the finger
        moment.goLive()
        val at130 = bar.xToTimeMs(130f)
        touch(MotionEvent.ACTION_DOWN, 50f)
        touch(MotionEvent.ACTION_MOVE, 90f)
        touch(MotionEvent.ACTION_MOVE, 130f)
        touch(MotionEvent.ACTION_UP, 130f)
        assertTrue(moment.getLocalTimeMs() > moment.now + hour)
        assertEquals(at130.toFloat(), moment.getLocalTimeMs().toFloat(), 60_000f)
        // right to left: a drag to the left moves the time forward the same way
        d8.LayoutSettings.rtl = true
        moment.goLive()
        touch(MotionEvent.ACTION_DOWN, bar.mirrorX(50f))
        touch(MotionEvent.ACTION_MOVE, bar.mirrorX(90f))
        touch(MotionEvent.ACTION_MOVE, bar.mirrorX(130f))
        touch(MotionEvent.ACTION_UP, bar.mirrorX(130f))
        d8.LayoutSettings.rtl = false
        assertEquals(at130.toFloat(), moment.getLocalTimeMs().toFloat(), 60_000f)

        // the limit: 2 h ahead of now; the bar lays out again with the minute timer
        bar.setHoursLimit(2)
        moment.setLocalTimeMs(moment.now + hour)
        moment.goLive()
        // 61 s is enough for at least one tick of the minute timer.
        idle(61_000)
        // One hour ahead is within the limit of 2 h, so no visible limit button is expected; three
        // hours ahead is past it.
        assertTrue(bar.children.none { it.isVisible && it.name == "RsButtonTransparent" })
        moment.setLocalTimeMs(moment.now + 3 * hour)
        idle(61_000)
        assertTrue(bar.children.any { it.isVisible && it.name == "RsButtonTransparent" })
    }
}
