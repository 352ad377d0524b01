/*
 * Robolectric tests place Slider, RefreshSwitch and their layout on a stage from startStage and
 * feed it touches, where the action codes follow MotionEvent: 0 down, 1 up, 2 move, 3 cancel.
 * Slider listeners append to log, so the assertions check both the values and the order of value,
 * drag start and drag end events. tearDown clears any Clock controller on the test thread so the
 * next test does not inherit it.
 */
package app.ui.widgets

import app.controls.idle
import app.controls.startStage
import app.controls.touch
import app.font.TextField
import app.font.TextStyle
import app.landscape.LandscapeStage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Point
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private lateinit var stage: LandscapeStage
    /**
     * Shared event log; JUnit makes a new instance per test, so it starts empty in each.
     */
    private val log = ArrayList<String>()

    @Before
    fun setUp() {
        stage = startStage()
    }

    @After
    fun tearDown() {
        Clock.setCurrentThreadController(null)
    }

    @Test
    fun sliderJumpsToThePressDragsRelativeToItAndClampsToItsRange() {
        val slider = Slider()
        slider.setFontStyle(TextStyle("sans-serif", 12f))
        slider.setMaxValue(10f)
        slider.setLeftPadding(10f)
        slider.setRightPadding(10f)
        slider.setText("Speed ")
        slider.setValueFormatter(object : Slider.ValueFormatter() {
            override fun format(value: Float) = value.toInt().toString()
        })
        slider.onValueChanged.add { _: Any? -> log += "value ${slider.value}" }
        slider.onDragStart.add { _: Any? -> log += "start" }
        slider.onDragEnd.add { _: Any? -> log += "end" }
        // With x at 50 and 10 px padding the track runs from 60 to 240 in stage coordinates.
        slider.x = 50f
        stage.addChild(slider)
        idle()
        // The track is 180 wide from x 10: the press at its middle jumps to 5.
        stage.touch(0, 150f, 5f)
        // Dragging is relative to the press: 36 px further right is 36 / 180 × 10 = 2, giving 7;
        // the move to 500 clamps to the maximum 10.
        stage.touch(2, 186f, 30f)
        stage.touch(2, 500f, 30f)
        stage.touch(1, 500f, 30f)
        // The press value is reported before "start", so a drag start follows the jump.
        assertEquals(listOf("value 5.0", "start", "value 7.0", "value 10.0", "end"), log)
        val label = slider.children.filterIsInstance<TextField>().single()
        assertEquals("Speed 10", label.text)
        // Out-of-range and NaN values are both clamped to 0.
        slider.value = -3f
        assertEquals(0f, slider.value, 0f)
        slider.value = Float.NaN
        assertEquals(0f, slider.value, 0f)
    }

    @Test
    fun sliderDisabledBeforeStagingWithoutFormatterShowsItsTextAndIgnoresMovesAfterACancel() {
        val slider = Slider()
        slider.setFontStyle(TextStyle("sans-serif", 12f))
        slider.setText("Speed ")
        // Disabling before the slider is staged must not block the text label from showing.
        slider.isEnabled = false
        stage.addChild(slider)
        idle()
        assertEquals("Speed ", slider.children.filterIsInstance<TextField>().single().text)
        // After a cancel, the pointer moving on changes nothing.
        slider.isEnabled = true
        stage.touch(0, 100f, 5f)
        // Action 3 is a cancel; the press at 100 has already set 0.5, and the later move must not
        // change it.
        stage.touch(3, 100f, 5f)
        stage.touch(2, 150f, 5f)
        assertEquals(0.5f, slider.value, 0f)
    }

    @Test
    fun refreshSwitchTakesItsCircleAndIconFromTheSkinAndTurnsAboutItsCentre() {
        val switch = RefreshSwitch()
        switch.x = 100f
        switch.y = 80f
        stage.addChild(switch)
        val atlas = stage.uiAtlas
        // Equal frame x positions show that the circle and the icon use the atlas regions named
        // circle and refresh.
        assertEquals(atlas.requireRegion("circle").frame.x, switch.circle.requireRegion().frame.x)
        assertEquals(atlas.requireRegion("refresh").frame.x, switch.icon.requireRegion().frame.x)
        assertEquals(32f, switch.getWidth(), 0f)
        // The icon sits in the middle of the circle, coloured by the stage's colour scheme.
        assertEquals(8f, switch.icon.x, 0f)
        assertEquals(0.5f, switch.circle.alpha, 0f)
        // PullRefresh turns it, fades it and dims the icon; a scheme change recolours the icon.
        switch.rotation = 1.5f
        switch.alpha = 0.4f
        switch.icon.alpha = 0.2f
        // Local (16, 16) is the middle of the 32 px switch; it still maps to (100, 80) after
        // rotating by 1.5, so the switch turns about its centre.
        val centre = switch.localToGlobal(Point(16f, 16f))
        assertEquals(100f, centre.x, 1e-3f)
        assertEquals(80f, centre.y, 1e-3f)
        // A colour scheme change resets the icon's alpha to 1, overwriting the 0.2 set above.
        stage.colorScheme.getOnChange().dispatch()
        assertEquals(1f, switch.icon.alpha, 0f)
    }
}
