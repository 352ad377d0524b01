/*
 * Checks UiControl on a bare Stage with an empty control skin. Validation is deferred until the
 * main looper runs, and the focus manager moves focus between focus-enabled controls on D-pad
 * keys.
 */
package app.controls

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class UiControlTest {
    private lateinit var stage: Stage

    /**
     * Counts onValidate calls to show when and how often validation runs.
     */
    private class Control : UiControl() {
        var validations = 0

        override fun onValidate() {
            validations++
        }
    }

    /**
     * Builds a key-down (action 0) stage event for the given Android key code.
     */
    private fun key(androidKeyCode: Int) = object : KeyEvent(0, androidKeyCode, 0L) {
        override fun getKeyAction() = 0
    }

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("stage"))
        stage = object : Stage(Renderer("test")) {}
        // An empty buildSkin gives controls a skin without loading any atlas.
        stage.colorScheme.controlSkin = object : ControlSkin() {
            override fun buildSkin() {
            }
        }
    }

    @After
    fun tearDown() {
        Clock.setCurrentThreadController(null)
    }

    @Test
    fun controlsValidateBeforeNextFrameAndDpadMovesFocus() {
        val a = Control()
        val b = Control()
        stage.addChild(a)
        stage.addChild(b)
        assertTrue(a.isInitialized())
        a.setSize(40f, 20f)
        // setSize does not validate at once. It waits for the looper.
        assertEquals(0, a.validations)
        shadowOf(Looper.getMainLooper()).idle()
        // Adding the control and then resizing it before the looper ran still gives one validation
        // each.
        assertEquals(1, a.validations)
        assertEquals(1, b.validations)
        // NaN clears an explicit size; the control keeps its current size.
        a.setWidth(Float.NaN)
        a.setHeight(Float.NaN)
        assertEquals(listOf(40f, 20f), listOf(a.getWidth(), a.getHeight()))

        a.setFocusEnabled(true)
        b.setFocusEnabled(true)
        val focus = stage.colorScheme.focusManager
        // 20 is Android's D-pad down. With nothing focused it focuses the first focus-enabled
        // control, a.
        assertTrue(focus.processEvent(key(20)))
        assertSame(a, focus.getFocusedControl())
        // 22 is D-pad right, which moves the focus on to b.
        assertTrue(focus.processEvent(key(22)))
        assertTrue(b.isFocused())
        assertFalse(a.isFocused())
        // The focus stops at the last control; other keys are not handled.
        assertFalse(focus.processEvent(key(20)))
        assertFalse(focus.processEvent(key(66)))
        assertTrue(focus.focusPrevious())
        assertSame(a, focus.getFocusedControl())
    }
}
