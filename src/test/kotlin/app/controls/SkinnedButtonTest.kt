/*
 * Puts a SkinnedButton subclass with an icon and a label on a started stage at (100, 100). It then
 * sends touches with StartedStage's touch helper and a key through the stage. It checks when
 * clicks and onClickSignal fire, how the skin's alpha follows pressed and selected, and how icon
 * and label are laid out in left-to-right and right-to-left layouts.
 */
package app.controls

import app.landscape.LandscapeStage
import d8.LayoutSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RegionImage
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class SkinnedButtonTest {
    private lateinit var stage: LandscapeStage
    private lateinit var button: Button
    private lateinit var icon: RegionImage
    private var signals = 0

    /**
     * Counts onClick calls, so the tests can compare them with the onClickSignal count in signals.
     */
    private class Button : SkinnedButton() {
        var clicks = 0

        override fun onClick() {
            clicks++
        }
    }

    @Before
    fun setUp() {
        stage = startStage()
        icon = RegionImage(stage.uiAtlas.requireRegion("lock"))
        button = Button()
        button.setContent(icon)
        button.setContentAlign(0)
        // The label's measured width enters the width and position checks below.
        button.setLabelText("Refresh the weather")
        button.onClickSignal.add { _: Any? -> signals++ }
        button.x = 100f
        button.y = 100f
        stage.addChild(button)
        idle()
    }

    @After
    fun tearDown() {
        // LayoutSettings.rtl is shared static state, so it is reset after every test.
        LayoutSettings.rtl = false
        Clock.setCurrentThreadController(null)
    }

    private val skin get() = button.getUpSkin() as AlphaSkin

    @Test
    fun pressShowsPressedSkinAndOnlyAReleaseOverTheButtonClicks() {
        // The skin's "RsButton" initializer gave it the atlas's round-rect, dimmed by its shadow.
        assertEquals(0.6f, skin.skin.alpha, 1e-6f)
        // Type 0 is a press at (110, 110), 10 px inside the button's top-left corner at (100,
        // 100).
        stage.touch(0, 110f, 110f)
        assertEquals(1f, skin.skin.alpha, 0f)
        stage.touch(1, 110f, 110f)
        assertEquals(0.6f, skin.skin.alpha, 1e-6f)
        assertEquals(1, button.clicks)
        assertEquals(1, signals)
        // A toggling button is selected by the click, and its skin shows it.
        button.setClickToggles(true)
        stage.touch(0, 110f, 110f)
        stage.touch(1, 110f, 110f)
        assertTrue(button.isSelected())
        assertEquals(1f, skin.skin.alpha, 0f)
        assertEquals(2, signals)
        // Released off the button, or cancelled: nothing fires.
        stage.touch(0, 110f, 110f)
        // Type 2 moves the pointer to (10, 10), off the button, so the release that follows must
        // not click.
        stage.touch(2, 10f, 10f)
        stage.touch(1, 10f, 10f)
        stage.touch(0, 110f, 110f)
        // Type 3 cancels the press, which fires nothing and leaves the toggled selection as it
        // was.
        stage.touch(3, 110f, 110f)
        assertEquals(2, button.clicks)
        assertEquals(2, signals)
        assertTrue(button.isSelected())
        // A focused button clicks on OK / Enter.
        button.setFocused(true)
        // Key code 66 is Android's Enter, and action 0 is a key-down.
        stage.handleEvent(object : KeyEvent(0, 66, 0L) {
            override fun getKeyAction() = 0
        }, 0L)
        assertEquals(3, signals)
    }

    @Test
    fun laysOutIconAndLabelWithPaddingAndGapMirroredForRtlAndHalvesAlphaWhenDisabled() {
        val label = button.getLabel()!!
        // Padding 8, icon 16, gap 6: the label follows the icon.
        assertEquals(8f, icon.x, 0f)
        // 30 = padding 8 + icon 16 + gap 6.
        assertEquals(30f, label.x, 0f)
        assertEquals(8f + 16f + 6f + label.getWidth() + 8f, button.getWidth(), 0f)
        // The height is 42 unless the label plus 4 px above and below is taller.
        assertEquals(maxOf(42f, 4f + label.getHeight() + 4f), button.getHeight(), 0f)
        assertEquals(1f, icon.alpha, 0f)
        // In a left-to-right layout the start padding is the left one.
        button.setStartPadding(12f)
        idle()
        assertEquals(12f, icon.x, 0f)
        LayoutSettings.rtl = true
        button.setPaddingLeft(10f)
        idle()
        // In right-to-left layout the icon is placed from the right edge: width − 8 right padding
        // − 16 icon.
        assertEquals(button.getWidth() - 8f - 16f, icon.x, 0f)
        // The label sits a 6 px gap left of the icon, within 1 px.
        assertEquals(icon.x - 6f - label.getWidth(), label.x, 1f)

        button.isEnabled = false
        idle()
        assertEquals(0.5f, icon.alpha, 0f)
        assertEquals(0.5f, label.alpha, 0f)
    }
}
