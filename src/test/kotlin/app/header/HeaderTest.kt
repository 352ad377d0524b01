package app.header

import android.os.Looper
import android.view.MotionEvent
import app.font.TextField
import app.startApp
import location.LocationInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.Tooltip
import screen.LocationSearch
import yo.lib.mp.model.YoModel

/**
 * A4: the started screen's header: the location button's title (pressed skin, the initial search
 * while no location is chosen) and search, back, the "more" button (no sale hint on the free
 * licence, a click or one key press switches the layout mode), a tooltip guide.
 */
@RunWith(RobolectricTestRunner::class)
class HeaderTest {
    /**
     * Runs main-looper work that falls due within the next ms milliseconds of the scheduler clock.
     * Posted work from a tap needs this before its effects can be checked.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Collects the text of every TextField under o, depth first. A display object that is neither
     * a TextField nor a container adds nothing.
     */
    private fun texts(o: DisplayObject): List<String> =
        if (o is TextField) listOf(o.text) else (o as? DisplayObjectContainer)?.children?.flatMap { texts(it) }.orEmpty()

    @Test
    fun header() {
        val controller = startApp()
        val activity = controller.get()
        val container = activity.win.getScreen().stageContainer()
        val header = checkNotNull(container.header)
        val stage = container.requireStage()
        // A press and release at the same point, dx px right of and 10 px below the object's
        // origin. The idle afterwards lets posted click handling run.
        fun tap(o: DisplayObject, dx: Float = 10f) {
            val p = o.localToGlobal(Point(dx, 10f))
            stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, p.x, p.y, 0)), 0L)
            stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, p.x, p.y, 0)), 0L)
            idle()
        }
        fun started() = shadowOf(activity).nextStartedActivity?.action

        assertEquals(listOf("Riga"), texts(header.locationButton).filter { it.isNotEmpty() })
        // the title's skin, at its size, shows while it is pressed
        val skin = header.locationButton.getSkin() as app.controls.AlphaSkin
        assertEquals(header.locationButton.width, skin.width, 0f)
        val p = header.locationButton.localToGlobal(Point(10f, 10f))
        stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, p.x, p.y, 0)), 0L)
        // Checked between DOWN and UP with no idle, so the pressed skin must show as soon as the
        // DOWN event is dispatched.
        assertEquals(1f, skin.skin.alpha, 0f)
        stage.dispatchRsEvent(RsMotionEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, p.x, p.y, 0)), 0L)
        idle()
        assertEquals(0f, skin.skin.alpha, 0f)
        assertEquals(LocationSearch.ACTION_SEARCH, started())

        // an undefined location asks for a search
        val location = YoModel.locationManager.location
        // Kept so the real location can be put back once the unchosen cases have been checked. The
        // non-null assertion below fails if the app started without location info.
        val info = location.info
        location.info = null
        location.onChange.dispatch(location)
        idle()
        assertTrue(texts(header.locationButton).contains("Tap to search for a location"))
        // no location chosen (served with no id): the title is highlighted and the search guide
        // shows, until the first tap on the title
        location.info = LocationInfo("", "", 0.0, 0.0, info!!.timeZone)
        location.onChange.dispatch(location)
        idle()
        assertEquals(1f, skin.skin.alpha, 0f)
        assertEquals(1, container.children.count { it is Tooltip })
        tap(header.locationButton)
        assertEquals(0f, skin.skin.alpha, 0f)
        assertTrue(container.children.none { it is Tooltip })
        assertEquals(LocationSearch.ACTION_SEARCH, started())
        location.info = info
        location.onChange.dispatch(location)

        // "more": no sale hint on the free licence; a click switches the layout mode (phone: 2)
        assertFalse((header.headerButton.getUpSkin() as app.controls.AlphaSkin).isAlphaPending)
        tap(header.headerButton)
        assertEquals(2, activity.win.getScreen().layout().layoutMode)
        // one OK key press on the focused button is one click
        var clicks = 0
        header.headerButton.onClickSignal.add { _: Any? -> clicks++ }
        header.headerButton.setFocused(true)
        // DOWN and UP are two key events, but the expected count is one, so only one of them may
        // click.
        for (action in listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP)) {
            activity.dispatchKeyEvent(android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_ENTER))
        }
        idle()
        assertEquals(1, clicks)
        header.headerButton.setFocused(false)

        // a tooltip guide: a tap on its button runs the button's action, a tap elsewhere removes it
        val actions = ArrayList<Int>()
        header.searchGuide.events.add { e -> actions.add((e as TooltipButtonController.TooltipActionEvent).action) }
        header.searchGuide.show()
        val tooltip = container.children.filterIsInstance<Tooltip>().single()
        assertTrue(tooltip.isVisible)
        tap(header.searchButton)
        assertEquals(LocationSearch.ACTION_SEARCH, started())
        header.searchGuide.show()
        tap(container, 200f)
        // The order matters: 2 comes from the tap on the search button and 1 from the tap away
        // from it.
        assertEquals(listOf(2, 1), actions)
        assertTrue(container.children.none { it is Tooltip })

        // a guide's bubble is centred on its button, also on one near the left edge
        header.searchButton.x = 20f
        header.searchGuide.show()
        val bubble = container.children.filterIsInstance<Tooltip>().single()
        // 48 is the button's new x (20) plus 28. The bubble's left edge plus half its tile width
        // must land there, within 0.5 px.
        assertEquals(20f + 28f, bubble.x + (bubble.children[0] as rs.lib.mp.pixi.DisplayTile).getWidth() / 2, 0.5f)
        header.searchGuide.hide()

        tap(header.backButton)
        assertTrue(activity.isFinishing)
    }

    // ui.header.HeaderLocationButton: highlight() then unhighlight() before it is on a stage do not throw
    @Test
    fun locationButtonHighlightOffStage() {
        val screen = startApp().get().win.getScreen()
        // Built directly and never added to a stage.
        val button = ui.header.HeaderLocationButton(screen)
        button.highlight()
        button.unhighlight()
    }
}
