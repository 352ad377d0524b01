package airport.runaway

import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.country.idle
import landscape.country.startCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * X1: on the country landscape a plane appears beyond the runway's edge, speeds up along it, lifts
 * off before the centre, pitches up and climbs with its top light blinking and its jet loop panned
 * by x, lights up at night, and is removed when its take-off finishes.
 */
@RunWith(RobolectricTestRunner::class)
class PlaneTakeoffTest {
    @Test
    fun takeoff() {
        val (controller, landscape) = startCountry()
        val planes = landscape.planes
        val part = checkNotNull(planes.plane)
        val actor = part.actor
        val width = landscape.requireLandscapeView().width
        // 1 for a plane moving right, -1 for one moving left.
        val dir = Math.signum(actor.vx)
        // beyond the edge, moving in
        assertTrue(if (dir > 0) actor.worldX < 0 else actor.worldX > width)
        assertSame(planes.dob, actor.parent)
        val v0 = Math.abs(actor.vx)
        val jet = landscape.context.soundManager.played.last { it.name == "airport/jet_loop.ogg" }
        val content = actor.content as DisplayObjectContainer
        val blinks = HashSet<Boolean>()
        var liftOffX = Float.NaN
        // 250 frames of 16 ms is about 4 s. Lift-off is the first frame with a nonzero rotation.
        repeat(250) {
            idle(16)
            blinks.add(content.getChildByName("topLight_mc").isVisible)
            if (liftOffX.isNaN() && actor.rotation != 0f) liftOffX = actor.worldX
        }
        assertEquals(setOf(true, false), blinks)
        assertTrue(Math.abs(actor.vx) > v0)
        // The pan maps x from 0..width to -1..1: x at width/4 gives -0.5.
        assertEquals(actor.worldX / width * 2 - 1, jet.pan, 0.05f)
        // lifted off before the centre, nose up at most 0.3 rad, climbing
        assertTrue((liftOffX - width / 2) * dir < 0)
        assertTrue(Math.abs(actor.rotation) in 0.01f..0.31f)
        assertTrue(actor.worldY < planes.runwayY)
        // a pause is not flown: resumed, the plane goes on from where it stood
        val x = actor.worldX
        landscape.isPlay = false
        idle(2000)
        landscape.isPlay = true
        idle(16)
        // After 2 s paused, one 16 ms frame moves the plane less than a tenth of a second's
        // travel.
        assertEquals(x, actor.worldX, Math.abs(actor.vx) * 0.1f)

        // night lights follow the time
        fun setHour(h: Int) = landscape.context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2024, 7, 15, h, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        val wing = content.getChildByName("closeWingLight_mc")
        // On this July date, 1:00 UTC is night and 13:00 is day.
        setHour(1)
        idle(100)
        assertTrue(wing.isVisible)
        setHour(13)
        idle(100)
        assertTrue(!wing.isVisible)

        // removed when the script finishes (the next plane comes 10 s after at the earliest)
        repeat(150) { if (planes.plane != null) idle(100) }
        assertNull(planes.plane)
        assertEquals(0, (planes.dob as DisplayObjectContainer).children.size)
        assertTrue(jet.stopped)
        // a symbol that isn't in the sprite tree starts no flight
        planes.launch("NoSuchPlane")
        assertNull(planes.plane)
        controller.pause().stop().destroy()
        // Runs the work that the teardown posted.
        idle(100)
    }
}
