/*
 * Robolectric tests drive the time-swipe tutorial of MainActivity with synthetic touches and by
 * advancing the paused main looper's clock instead of waiting in real time. start brings up the
 * local server and a new activity, idles 3 s and returns its window; touch wraps a MotionEvent in
 * an RsMotionEvent and dispatches it to the stage, and tap presses and releases at a button's
 * centre. UiOptions.isTimeSwipeTutorialDone persists between starts inside a test, so the result
 * of one start decides whether the next one gets a tutorial.
 */
package app.tutorial

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import app.MainActivity
import app.controls.SkinnedButton
import device.DeviceInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.RsMotionEvent
import server.LocalServer
import yo.lib.mp.model.options.UiOptions

/**
 * The first start shows the time-swipe tutorial; two 2 h drags lead to the LIVE step, going
 * live finishes it, and a finished tutorial does not show again. The close button and the 10 s
 * inactivity timeout stop it.
 */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    /**
     * idleFor moves the main looper's clock forward by ms and runs every task and frame due in
     * that span, so timers and animations advance deterministically.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Every call builds a fresh MainActivity; the 3 s idle lets the start settle before the window
     * is read.
     */
    private fun start(intent: Intent = Intent()) = LocalServer.start().let { Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle(3000) }.get().win }

    /**
     * Down time, event time and meta state are all 0; x and y are global stage coordinates, not
     * local to d.
     */
    private fun touch(d: DisplayObject, action: Int, x: Float, y: Float) =
        d.requireStage().dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0)), 0L)

    private fun tap(d: SkinnedButton) {
        // The button's centre is converted to global coordinates because touch dispatches at stage
        // level.
        val p = d.localToGlobal(Point(d.width / 2, d.height / 2))
        touch(d, MotionEvent.ACTION_DOWN, p.x, p.y)
        touch(d, MotionEvent.ACTION_UP, p.x, p.y)
        idle(50)
    }

    @Test
    fun swipesThenLive() {
        val win = start()
        val tutorial = checkNotNull(win.tutorial)
        val cont = win.getScreen().getContainer()
        // singleOrNull gives null when no labelled button or more than one is present, so a later
        // assertNull(text()) means the hint bubble is gone.
        fun text() = cont.children.filterIsInstance<SkinnedButton>().mapNotNull { it.getLabel()?.text }.singleOrNull()
        val finger = cont.children.filterIsInstance<RegionImage>().first()
        assertEquals("Swipe the screen to see weather changes over time", text())
        // the finger slides along the arrow in a 4 s loop
        val x0 = finger.x
        idle(2000)
        assertNotEquals(x0, finger.x)
        // Each drag spans 60% of the screen in four 16 ms steps and then holds 200 ms before
        // release; on a 480 px wide screen w is 288 and the moves go to 92, 164, 236 and 308.
        val w = DeviceInfo.getScreenWidth() * 0.6f
        fun drag(x0: Float, w: Float) {
            touch(cont, MotionEvent.ACTION_DOWN, x0, 200f)
            for (i in 1..4) {
                idle(16)
                touch(cont, MotionEvent.ACTION_MOVE, x0 + w * i / 4, 200f)
            }
            idle(200)
            touch(cont, MotionEvent.ACTION_UP, x0 + w, 200f)
            idle(100)
        }
        drag(20f, w)
        assertEquals("And one more time", text())
        // a swipe back counts as well
        drag(20f + w, -w)
        assertEquals("Press the 'LIVE' button to return to current time", text())
        val live = cont.getLivePanel()
        val dot = live.getLiveIndicator().getSkin().skin
        val a = dot.alpha
        idle(500)
        // A changed alpha after 500 ms shows the live dot is pulsing.
        assertNotEquals(a, dot.alpha)
        val button = live.getLiveButton()
        // The finger points at the LIVE button from 5 dp below its bottom edge, within 1 px.
        assertEquals(button.localToGlobal(Point(0f, button.height)).y + 5 * cont.getUiManager().getDpiScale(), finger.y, 1f)

        tap(button)
        assertTrue(win.getModel().getMomentModel().moment.isLive())
        assertEquals("Watch weather with pleasure", ShadowToast.getTextOfLatestToast())
        assertTrue(tutorial.isFinished)
        // 3.5 s gives the bubble time to leave after the finishing toast.
        idle(3500)
        assertNull(text())
        assertTrue(UiOptions.isTimeSwipeTutorialDone)
        // With the done flag set, a new start creates no tutorial at all.
        assertNull(start().tutorial)
    }

    @Test
    fun closeAndTimeout() {
        // edit=false asks for no editor: the tutorial shows
        val first = checkNotNull(start(Intent().putExtra("edit", false)).tutorial)
        // 10.5 s is past the 10 s inactivity timeout; the timeout stops with stopReason 1 and
        // leaves the done flag false, so the next start shows the tutorial again.
        idle(10_500)
        assertEquals(1, first.stopReason)
        assertFalse(UiOptions.isTimeSwipeTutorialDone)
        val win = start()
        val second = checkNotNull(win.tutorial)
        tap(win.getScreen().getContainer().children.first { it.name == "close-button" } as SkinnedButton)
        assertTrue(second.isFinished)
        assertTrue(win.getScreen().getContainer().children.none { it.name == "close-button" })
        assertTrue(UiOptions.isTimeSwipeTutorialDone)
    }
}
