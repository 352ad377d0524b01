/*
 * Tests RsBox's deferred layout. Invalidation queues onValidate on the stage thread's looper,
 * parents validate before children, an unchanged size is ignored, and invalidation from another
 * thread is refused. A hidden parent stops both rendering and validation of its children. The
 * inner Box records each onValidate call in a shared log, and the order of that log is what the
 * tests assert.
 */
package ui.layout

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
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class RsBoxTest {
    private lateinit var stage: Stage
    /**
     * Order of onValidate calls across all boxes in a test.
     */
    private val log = ArrayList<String>()

    /**
     * Declared inner so it can append to the test's log.
     */
    private inner class Box(name: String) : RsBox() {
        init {
            this.name = name
        }

        override fun onValidate() {
            // name is set in init, so the !! holds for these boxes.
            log += name!!
        }
    }

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("stage"))
        stage = object : Stage(Renderer("test")) {}
    }

    @After
    fun tearDown() {
        // Clears the current thread controller so it does not carry over to the next test.
        Clock.setCurrentThreadController(null)
    }

    /**
     * Runs everything queued on the main looper, including pending validations.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun invalidateSchedulesValidationParentFirstOnStageThread() {
        val outer = Box("outer")
        val inner = Box("inner")
        outer.addChild(inner)
        stage.addChild(outer)
        // inner is sized before outer, yet the log below shows outer validated first.
        inner.setSize(10f, 10f)
        outer.setSize(100f, 50f)
        // Validation is deferred to the stage thread's queue.
        assertTrue(log.isEmpty())
        idle()
        assertEquals(listOf("outer", "inner"), log)

        // An equal size neither dispatches nor invalidates.
        log.clear()
        var sizeEvents = 0
        // Counts sizeChanged dispatches for the unchanged size set next.
        inner.sizeChanged.addListener { sizeEvents++ }
        inner.setSize(10f, 10f)
        idle()
        assertEquals(0, sizeEvents)
        assertTrue(log.isEmpty())

        // Only the stage thread may schedule.
        var error: Throwable? = null
        // The error is captured in the thread and read only after join, so the assertion sees it.
        val t = Thread { try { inner.invalidate() } catch (e: Throwable) { error = e } }
        t.start()
        t.join()
        assertEquals("Thread mismatch", error?.message)
    }

    @Test
    fun hiddenParentStopsRenderingAndValidationOfChildren() {
        val outer = Box("outer")
        val inner = Box("inner")
        outer.addChild(inner)
        stage.addChild(outer)
        outer.setSize(100f, 50f)
        inner.setSize(10f, 10f)
        idle()
        // After the first validation pass, inner is rendered.
        assertTrue(inner.isRendered)

        outer.isVisible = false
        // Hiding the parent un-renders the parent and its child.
        assertFalse(outer.isRendered)
        assertFalse(inner.isRendered)
        log.clear()
        // Resizing while hidden queues no validation.
        inner.setBounds(5f, 5f, 20f, 20f)
        idle()
        assertTrue(log.isEmpty())

        // Showing the parent renders the child again, which lays it out with its new size.
        outer.isVisible = true
        idle()
        // Showing the parent validates the parent first, then the child.
        assertEquals(listOf("outer", "inner"), log)
        // The width set while hidden is applied once the child is shown.
        assertEquals(20f, inner.width)

        // A NaN size is rejected before the position changes.
        inner.setBounds(1f, 1f, Float.NaN, 3f)
        // x keeps the 5 from the earlier setBounds call.
        assertEquals(5f, inner.x)
    }
}
