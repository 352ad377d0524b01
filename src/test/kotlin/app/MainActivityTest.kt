/*
 * Drives MainActivity through one Robolectric controller per test and advances the main looper so
 * the work queued to the GL thread runs. Each test begins with start(), which sets the activity up
 * and waits for the surface and renderer to exist. Every test then ends in tearDown, which closes
 * the same controller and checks the renderer has been released. Input events sent to the view or
 * activity are checked to arrive only after the looper runs. A layout change is checked to reach
 * the stage, the renderer's projection and the screen's container.
 */
package app

import android.os.Looper
import android.view.KeyEvent as AndroidKeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import app.landscape.LandscapeStage
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.RsMotionEvent

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shared by start() and tearDown, so every test must start its activity through this
     * controller for tearDown to close it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * idleFor moves the looper's clock on by ms and runs what falls due in that span. Here that
     * includes the GL thread's queued work, so "frames" means letting queued rendering and input
     * run.
     */
    private fun frames(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The window's teardown frees the renderer and its stage on the GL thread.
     */
    @After
    fun tearDown() {
        // Read before destroy: the early window in the first test shows a destroyed view no longer
        // holds a renderer.
        val renderer = controller.get().win.glSurfaceView.renderer
        controller.pause().stop().destroy()
        // Disposal is queued like other GL work, so the looper must run before the renderer's
        // state is checked.
        frames(20)
        assertTrue(renderer.isDisposed)
        assertEquals(null, renderer.stage())
    }

    private fun start(): MainActivity {
        // setup() takes the activity through create, start and resume to visible. The 100 ms wait
        // lets the surface come and the stage be built before tests read renderer.stage().
        controller.setup()
        frames(100)
        return controller.get()
    }

    @Test
    fun touchesAndKeysReachTheStageOnTheGlThread() {
        // A window whose surface never came drops the touch and key queued to it, and still closes.
        val early = Robolectric.buildActivity(MainActivity::class.java).create()
        early.get().win.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 30f, 0))
        early.get().dispatchKeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_DPAD_LEFT))
        frames(20)
        early.destroy()
        // Only create() ran, so no surface came, and the two queued events were dropped without a
        // crash.
        assertFalse(early.get().win.glSurfaceView.hasRenderer())

        val activity = start()
        val view = activity.win.glSurfaceView
        val stage = view.renderer.stage() as LandscapeStage
        val button = DisplayObjectContainer()
        button.isInteractive = true
        // The press at (20, 30) lies inside this rectangle and the release at (200, 300) lies
        // outside it, whether the last two values are a size or a far corner.
        button.hitRect = Rectangle(10f, 10f, 50f, 50f)
        val got = ArrayList<Int>()
        // Records each event type the button receives. Types 0 and 1 are down and up, so [0, 1]
        // means it saw both.
        button.getOnMotion().add { e: Any? -> got.add((e as RsEvent).type) }
        activity.win.getScreen().stageContainer().addChild(button)
        val seen = ArrayList<RsMotionEvent>()
        // The interaction manager's dispatcher sees every motion event, whatever it hits, so seen
        // records positions independent of the button.
        stage.interactionManager.eventDispatcher.add { e: Event -> seen.add(e as RsMotionEvent) }

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 30f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200f, 300f, 0))
        // Queued to the GL thread: nothing arrives before it runs.
        assertTrue(seen.isEmpty())
        frames(20)
        // The release outside the button still goes to it: the press captured it.
        assertEquals(listOf(0, 1), got)
        // Positions reach the stage in view pixels unchanged.
        assertEquals(listOf(20f to 30f, 200f to 300f), seen.map { it.x to it.y })
        assertTrue(seen[1].isUp())

        var key: KeyEvent? = null
        stage.keyEvents.add { e: KeyEvent -> key = e }
        activity.dispatchKeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_DPAD_LEFT))
        frames(20)
        // The stage's key event holds the Android key code in modifiers, as this check reads it.
        assertEquals(AndroidKeyEvent.KEYCODE_DPAD_LEFT, key!!.modifiers)
        assertEquals(AndroidKeyEvent.ACTION_DOWN, key!!.getKeyAction())
    }

    @Test
    fun theViewsNewSizeReachesTheProjectionStageAndScreen() {
        val activity = start()
        val view = activity.win.glSurfaceView
        val renderer = view.renderer
        val stage = renderer.stage() as LandscapeStage
        // Robolectric's default display is taller than wide, so the stage starts in portrait.
        assertTrue(stage.isPortraitView)

        // New layout params make the view lay out at 600×300. frames(50) lets the size change
        // reach the GL side.
        view.layoutParams = FrameLayout.LayoutParams(600, 300)
        frames(50)

        assertEquals(600 to 300, stage.viewWidth to stage.viewHeight)
        assertEquals(600, renderer.width)
        // Element 0 is the x scale of the orthographic projection, 2 / width: 2 / 600 maps x from
        // 0..600 onto −1..1.
        assertEquals(2f / 600, renderer.projectionMatrix()[0])
        // Wider than tall: the stage turns landscape, and the screen's UI root follows the view.
        assertFalse(stage.isPortraitView)
        assertEquals(600f, activity.win.getScreen().stageContainer().width)
    }
}
