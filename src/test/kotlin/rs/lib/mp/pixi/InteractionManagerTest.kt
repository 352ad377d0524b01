/*
 * Checks how the stage's interaction manager routes pointer events to interactive objects. Each
 * button is an interactive container whose 100 by 100 hitRect starts at the given corner, and it
 * logs its name and the event type to received. Events enter through stage.dispatchRsEvent; the
 * tests press with type 0, move with type 4 and release with type 1. Hit testing takes the
 * frontmost object, skips objects that are hidden, under a disabled parent or outside a parent's
 * clipRect, and a press captures later moves and the release.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class InteractionManagerTest {
    private lateinit var stage: Stage
    /**
     * Records in arrival order, so the assertions also check which object got each event and in
     * what order.
     */
    private val received = ArrayList<Pair<String, Int>>()

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("test"))
        stage = object : Stage(Renderer("test")) {}
    }

    /**
     * Buttons added later sit in front; the stage is the default parent.
     */
    private fun button(name: String, x: Float, y: Float, parent: DisplayObjectContainer = stage) =
        DisplayObjectContainer().also { b ->
            b.name = name
            b.isInteractive = true
            b.hitRect = Rectangle(x, y, 100f, 100f)
            b.getOnMotion().add { e: Any? -> received.add(name to (e as RsEvent).type) }
            parent.addChild(b)
        }

    private fun event(type: Int, x: Float, y: Float) = object : RsEvent(type, x, y, 0L) {
        override fun getButtonState() = 0
        override fun getPointerId(index: Int) = 0
        override fun getPointerType(index: Int) = 0
        override fun getPointerX(index: Int) = x
        override fun getPointerY(index: Int) = y
        override fun getPointerCount() = 1
    }

    /**
     * Returns the event, so flags set during dispatch, such as the drag axes, can be checked.
     */
    private fun send(type: Int, x: Float, y: Float) = event(type, x, y).also { stage.dispatchRsEvent(it, 0L) }

    @Test
    fun pressGoesToFrontmostAndMovesFollowTheCapture() {
        val back = button("back", 0f, 0f)
        val front = button("front", 50f, 50f)
        // (60, 60) lies in both rects, back at 0 to 100 and front at 50 to 150; front was added
        // later and wins.
        send(0, 60f, 60f)
        assertTrue(front.isHit)
        // The pointer leaves the front object: the move and the release still go to it.
        val move = send(4, 5f, 60f)
        // From (60, 60) to (5, 60) only x changed, so the move is flagged horizontal.
        assertTrue(move.isHorizontalDrag)
        assertFalse(move.isVerticalDrag)
        assertFalse(front.isHit)
        send(1, 5f, 5f)
        assertEquals(listOf("front" to 0, "front" to 4, "front" to 1), received)
        // The capture ended with the release.
        received.clear()
        send(0, 5f, 5f)
        // (5, 5) is only inside back, and with the capture gone the press reaches it.
        assertEquals(listOf("back" to 0), received)
        assertTrue(back.isHit)
    }

    @Test
    fun hiddenDisabledAndClippedObjectsAreNotHit() {
        button("back", 0f, 0f)
        val hidden = button("hidden", 0f, 0f)
        hidden.isVisible = false
        val disabled = DisplayObjectContainer()
        stage.addChild(disabled)
        button("inDisabled", 0f, 0f, disabled)
        disabled.isEnabled = false
        val clip = DisplayObjectContainer()
        // Only the clip rect bounds its children's hits, though the container has no hitRect.
        clip.clipRect = Rectangle(0f, 0f, 10f, 10f)
        stage.addChild(clip)
        button("clipped", 0f, 0f, clip)
        // At (50, 50) the hidden and disabled buttons are skipped and the clipped one lies outside
        // its 10 by 10 clip, so back gets the press.
        send(0, 50f, 50f)
        send(1, 50f, 50f)
        assertEquals(listOf("back" to 0, "back" to 1), received)
        received.clear()
        send(0, 5f, 5f)
        assertEquals(listOf("clipped" to 0), received)
    }

    @Test
    fun handlerPassesTheEventToInteractiveAncestors() {
        val outer = button("outer", 0f, 0f)
        val inner = button("inner", 0f, 0f, outer)
        // Setting propagate in the inner handler lets the same press reach the interactive outer
        // container too.
        inner.getOnMotion().add { e: Any? -> (e as RsEvent).propagate = true }
        var seen: RsEvent? = null
        // The manager's own dispatcher also receives the press.
        stage.interactionManager.eventDispatcher.add { e: rs.core.event.Event -> seen = e as RsEvent }
        val press = send(0, 5f, 5f)
        assertEquals(listOf("inner" to 0, "outer" to 0), received)
        assertEquals(press, seen)
    }
}
