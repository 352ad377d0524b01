package app.geometry

import android.content.res.Resources
import android.os.Looper
import app.MainActivity
import app.thunder.LandscapeContextDelta
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.valley.ValleyLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.event.DataEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage
import season.SpriteTreeSeasonBook
import server.LocalServer

/**
 * L1: the start loads the default landscape and shows its view and season picture at the view's
 * size; the picture follows the season, snow shows on the house in winter; the night view is
 * crossfaded in when the views change at a density under 1.5.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeTest {
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @Test
    fun loadAndShow() {
        LocalServer.start()
        val metrics = Resources.getSystem().displayMetrics
        // Density 2 at start. The night crossfade below needs a density under 1.5.
        metrics.density = 2f
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 3 s for the default landscape to load and show.
        idle(3)
        val container = controller.get().win.getScreen().stageContainer()
        val landscape = container.landscape as ValleyLandscape
        val view = landscape.requireLandscapeView()
        val picture = landscape.rootPart.children.filterIsInstance<SpriteTreeSeasonBook>().single()
        assertSame(container.landscapeNest, landscape.parent)
        assertEquals("view.default", view.name)
        assertSame(landscape, view.dob!!.parent)
        assertSame(view.dob, picture.dob!!.parent)
        assertEquals(container.width.toInt(), landscape.viewWidth)
        // the 64x48 art covers the view
        assertEquals(maxOf(landscape.viewWidth / 64f, landscape.viewHeight / 48f), view.dob!!.scale, 0.001f)
        // placed around the manifest's pivot: x 32 at the view's centre
        assertEquals(landscape.viewWidth / 2f, view.dob!!.x + 32 * view.dob!!.scale, 0.5f)
        assertTrue(landscape.active && landscape.isPlay)

        // winter: the winter picture, snow on the house
        val context = landscape.context
        // The 15th at noon, in local time counted as UTC milliseconds.
        fun setDate(month: Int) = context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2024, month, 15, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        setDate(1)
        idle(1)
        fun shown() = ((picture.view as DisplayObjectContainer).getChildByName("ground") as RegionImage).requireRegion().mpTexture.name
        fun snow() = ((picture.dob as DisplayObjectContainer).getChildByName("house") as DisplayObjectContainer).getChildByName("snow").isVisible
        assertEquals("assets://landscape/valley/winter", shown())
        assertTrue(snow())
        setDate(7)
        idle(1)
        assertEquals("assets://landscape/valley/summer", shown())
        assertFalse(snow())

        // night view at a low density: preloaded, then crossfaded in
        metrics.density = 1f
        // Only the viewsChanged flag is set, so this delta asks for a change of view alone.
        context.onChange.dispatch(DataEvent(LandscapeContextDelta().also { it.viewsChanged = true }))
        // entrance mode 0: 1 s delay, then about 2 s of fade at density 1
        idle(2)
        // At 2 s the 1 s delay is over but the fade is not, so the default view still counts as
        // current.
        assertEquals("view.default", landscape.requireLandscapeView().name)
        idle(3)
        assertEquals("view.night", landscape.requireLandscapeView().name)
        assertTrue(landscape.requireLandscapeView().isPreloaded)
        // The season picture moves under the new view.
        assertSame(landscape.requireLandscapeView().dob, picture.dob!!.parent)
        controller.pause().stop().destroy()
        idle(1)
    }
}
