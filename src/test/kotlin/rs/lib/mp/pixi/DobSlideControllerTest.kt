/*
 * Checks DobSlideController, which slides a display object to or from an edge of its box over time
 * driven by the main looper. Each test uses a 200 by 100 box and a 20 by 20 object and counts the
 * controller's completion events. The box is put on the stage inside each test; a slide started
 * while it is off stage completes at once.
 */
package rs.lib.mp.pixi

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import ui.layout.RsBox
import y7.Clock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DobSlideControllerTest {
    private lateinit var stage: Stage
    private lateinit var box: RsBox
    private lateinit var dob: RsBox
    private lateinit var controller: DobSlideController
    /**
     * Incremented by the controller's dispatcher, once per slide that finishes.
     */
    private var completed = 0

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("stage"))
        stage = object : Stage(Renderer("test")) {}
        box = RsBox()
        box.setSize(200f, 100f)
        dob = RsBox()
        dob.setSize(20f, 20f)
        controller = DobSlideController(dob)
        controller.box = box
        controller.getEventDispatcher().addListener { completed++ }
    }

    @After
    fun tearDown() {
        Clock.setCurrentThreadController(null)
    }

    /**
     * Advancing the Robolectric main looper by ms is what moves the tween forward.
     */
    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun slidesInFromNearestEdgeAndSignalsWhenDone() {
        stage.addChild(box)
        box.addChild(dob)
        // 10 from the left, 170 from the right, 40 from top and bottom: the left edge is nearest.
        dob.x = 10f
        dob.y = 40f
        controller.slide()
        assertTrue(controller.isSliding)
        // The slide begins with the object moved out to the left, at -30, and ends at the x it was
        // given, 10.
        assertEquals(-30f, dob.x)
        runFor(100)
        assertTrue(dob.x > -30f && dob.x < 10f)
        assertEquals(0, completed)
        // By 600 ms in all the tween has ended and signalled once.
        runFor(500)
        assertEquals(10f, dob.x)
        assertEquals(40f, dob.y)
        assertFalse(controller.isSliding)
        assertEquals(1, completed)
    }

    @Test
    fun hiddenModeSlidesOutToBottomAndHides() {
        stage.addChild(box)
        box.addChild(dob)
        dob.x = 90f
        dob.y = 75f
        controller.mode = DobSlideController.MODE_HIDDEN
        controller.slide()
        // A hidden slide starts where the object stands; it ends at y 100, the box's height,
        // keeping x at 90, and then hides the object.
        assertEquals(75f, dob.y)
        runFor(600)
        assertEquals(100f, dob.y)
        assertEquals(90f, dob.x)
        assertFalse(dob.isVisible)
        assertEquals(1, completed)
    }

    @Test
    fun offStageCompletesAtOnceAndRestartCancelsRunningSlide() {
        // With no slide run yet there is no tween to dispose.
        controller.disposeTween()
        // The object is not on the stage yet: the slide completes at once and x stays 10.
        dob.x = 10f
        controller.slide()
        assertEquals(1, completed)
        assertEquals(10f, dob.x)

        stage.addChild(box)
        box.addChild(dob)
        controller.mode = DobSlideController.MODE_HIDDEN
        controller.slide()
        runFor(100)
        // A second slide cancels the first without signalling it.
        controller.slide()
        runFor(600)
        // One event from the off-stage slide, one from the second slide; the cancelled first slide
        // adds none.
        assertEquals(2, completed)
        assertFalse(dob.isVisible)
        controller.disposeTween()
        // Disposing with no tween, or twice in a row, throws nothing.
        controller.disposeTween()
    }
}
