package app.sky

import android.os.Looper
import app.MainActivity
import app.geometry.Landscape
import astro.PhaseIndexer
import cloud.CloudSpriteLayer
import cloud.OvercastLayer
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import location.LocationInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayTile
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RegionImage
import server.LocalServer
import sky.celestial.GlowView
import sky.celestial.MoonBox
import sky.celestial.SunBox
import stars.Starfield

/**
 * L4 and L5: the default landscape's sky follows the displayed time and the weather.
 */
@RunWith(RobolectricTestRunner::class)
class SkyTest {
    private val controller by lazy {
        LocalServer.start()
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(3000) }
    }
    private val landscape: Landscape get() = checkNotNull(controller.get().win.getScreen().stageContainer().landscape)
    private val sky: ClassicSky get() = landscape.requireLandscapeView().classicSky.getSky()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Local time of the landscape's location (Riga). */
    private fun show(y: Int, m: Int, d: Int, h: Int) {
        // The local wall time of the location, encoded as a UTC instant.
        landscape.context.getMomentController().setInstantLocalTimeMs(LocalDateTime.of(y, m, d, h, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        idle(200)
    }

    private fun weather(condition: String, cover: Float) {
        val w = landscape.context.getWeather()
        w.condition = condition
        w.cloudCover = cover
        // Asks for the changed condition and cover to be applied. The 200 ms idle lets that
        // happen.
        landscape.context.requestUpdate()
        idle(200)
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        idle(100)
    }

    @Test
    fun skyByTime() {
        weather("fair", 0f)
        val sun = sky.children.filterIsInstance<SunBox>().single().sun
        val moon = sky.children.filterIsInstance<MoonBox>().single().moon
        val quad = (sky.children.filterIsInstance<HorizonView>().single()).getChildByNameOrNullRecursive("quad_0") as DisplayTile
        val glow = ((landscape.requireLandscapeView().dob as DisplayObjectContainer).children.filterIsInstance<GlowView>().single()).children[0] as RegionImage
        // The sky is exactly 1 px wider than the model's sky width.
        assertEquals(sky.getSkyModel().getSkyWidth() + 1f, sky.getWidth())

        // a winter noon: the sun due south, low; the moon hidden; the glow on the sun
        show(2024, 12, 21, 12)
        val h = landscape.context.sunState.sun.position().horizon
        assertTrue(h.altitude in 5.0..15.0 && sun.isVisible && !moon.isVisible)
        val m = sky.getSkyModel()
        // Azimuth 180 (south) maps to half the width, 90 to the left edge and 270 to the right
        // edge. For example, width 1000 and azimuth 200 give 1000 × (0.5 + 20/180) ≈ 611.1.
        assertEquals(m.getSkyWidth() * (0.5f + (h.azimuth.toFloat() - 180) / 180), sun.x, 0.01f)
        // Altitude 90 maps to the top and altitude 0 to the sky height. For example, height 300
        // and altitude 10 give 300 × (1 − 10/90) ≈ 266.7.
        assertEquals(m.getSkyHeight() * (1 - h.altitude.toFloat() / 90f), sun.y, 0.01f)
        assertTrue(glow.isVisible)
        assertEquals(sun.x, glow.x, 0.01f)
        // Copied so the snapshot does not follow later changes to the quad's colors.
        val noon = quad.colors().copyOf()

        // an hour later the sun has moved west and the glow with it
        show(2024, 12, 21, 13)
        assertTrue(sun.isVisible && sun.x > m.getSkyWidth() / 2f)
        assertEquals(sun.x, glow.x, 0.01f)
        assertEquals(sun.y, glow.y, 0.01f)

        // towards dusk the gradient changes; the sun is beyond the view's right edge: no glow
        landscape.requireLandscapeView().panBy(1000f, 0f) // the view at the landscape's left edge
        show(2024, 12, 21, 15)
        assertFalse(noon.contentEquals(quad.colors()))
        assertTrue(sun.isVisible && !glow.isVisible)

        // the night after the first quarter of 2024-01-18: the moon with its frame, no sun, no glow
        show(2024, 1, 18, 22)
        val phase = landscape.context.astronomy.moonPosition().phase.toFloat()
        assertEquals(4, PhaseIndexer.indexOf(phase))
        assertTrue(moon.isVisible && !sun.isVisible && !glow.isVisible)
        // Frame 11 = 15 − the phase index of 4.
        assertEquals(15 - 4, moon.children.filterIsInstance<MovieClip>().single().getCurrentIndex())

        // the stars: gone on a summer noon, back in full on a winter night
        val stars = sky.children.filterIsInstance<Starfield>().single()
        show(2024, 6, 21, 12)
        assertEquals(0f, stars.alpha)
        show(2024, 12, 21, 22)
        assertEquals(1f, stars.alpha)

        // a horizon level inside the picture, as the editor saves it: the sky ends on it, the horizon
        // shows (no "extraHeight < 0"), and the sun at altitude 0 would sit on its line
        val view = landscape.requireLandscapeView()
        // modifySealed wraps the write to the manifest. relayout() then applies the new horizon
        // level.
        view.info.manifest.modifySealed { view.info.manifest.horizonLevel = 40 }
        view.relayout()
        show(2024, 12, 21, 12)
        assertEquals(40f, m.getSkyHeight())
        assertEquals(0f, (quad.parent!!.getChildByNameOrNullRecursive("horizonQuad") as DisplayTile?)?.height)
        // h is still valid because the same winter noon is shown again, now scaled to a height of
        // 40. For example, altitude 10 gives 40 × (1 − 10/90) ≈ 35.6.
        assertEquals(40f * (1 - h.altitude.toFloat() / 90f), sun.y, 0.01f)

        // Wellington before a summer noon: the sky looks north (east on its right), the high sun in it
        val location = landscape.context.model.location
        location.info = LocationInfo("2179537", "Wellington", -41.29, 174.78, TimeZone.getTimeZone("Pacific/Auckland"))
        location.onChange.dispatch(location)
        show(2024, 12, 22, 13)
        val w = landscape.context.sunState.sun.position().horizon
        // Past half the width and below the full width puts the sun right of centre and still
        // inside the sky.
        assertTrue(w.altitude > 60 && sun.x > m.getSkyWidth() / 2f && sun.x < m.getSkyWidth())
        assertEquals(m.getSkyHeight() * (1 - w.altitude.toFloat() / 90f), sun.y, 0.01f)
    }

    @Test
    fun cloudsByWeather() {
        show(2024, 6, 21, 12)
        val sprites = sky.cloudLayer.children.filterIsInstance<CloudSpriteLayer>().single().children[0] as DisplayObjectContainer
        val sheet = sky.children.filterIsInstance<OvercastLayer>().single().sheet
        // The parent of quad_0 holds the gradient quads and is shown or hidden as a whole.
        val quads = (sky.children.filterIsInstance<HorizonView>().single()).getChildByNameOrNullRecursive("quad_0")!!.parent!!
        weather("partlyCloudy", 0.4f)
        assertTrue(sprites.isVisible && sprites.children.isNotEmpty() && !sheet.isVisible && quads.isVisible)
        // the cloud sprites are drawn over the backdrop
        val clouds = sky.cloudLayer.children
        // A later child is drawn over an earlier one.
        assertTrue(clouds.indexOf(sky.cloudLayer.frontLayer) > clouds.indexOf(sky.cloudLayer.backLayer))

        // full cover: the scrolling overcast sheet, no gradient
        weather("overcast", 1f)
        assertTrue(!sprites.isVisible && sheet.isVisible && sheet.isPlay && !quads.isVisible)

        // an unknown condition shows neither kind of cloud
        weather("sandstorm", 0.3f)
        // With an unknown condition the gradient still shows.
        assertTrue(!sprites.isVisible && !sheet.isVisible && quads.isVisible)
    }
}
