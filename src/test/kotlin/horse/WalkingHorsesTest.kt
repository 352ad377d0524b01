package horse

import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.country.idle
import landscape.country.startCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip

/**
 * X3: on the country landscape in summer a horse (or the cow) enters the pasture and walks it on
 * its clip, one at a time on the one area; winter takes it away, and the next summer one enters
 * 1 s later.
 */
@RunWith(RobolectricTestRunner::class)
class WalkingHorsesTest {
    @Test
    fun horses() {
        val (controller, landscape) = startCountry()
        val part = landscape.horses
        fun setMonth(m: Int) = landscape.context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2024, m, 15, 13, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        setMonth(7)
        var n = 0
        // Polls at most 50 times, 100 ms apart, so the animal has 5 s to enter; if none comes, the
        // next assert fails instead of the loop hanging.
        while (part.children.isEmpty() && n++ < 50) idle(100)
        assertEquals(1, part.children.size)
        val horse = part.children[0] as WalkingHorsePart
        val actor = horse.getActor()
        assertTrue(actor.name, actor.name in setOf("Millie", "Oilly", "Marfa"))
        assertEquals(if (actor.name == "Marfa") 1 else 0, actor.getRole())
        assertSame(part.container, actor.parent)
        assertEquals(640f, actor.worldY)
        val clip = (actor.content as DisplayObjectContainer).children[0] as MovieClip
        val x0 = actor.worldX
        val frames = HashSet<Int>()
        repeat(20) {
            idle(100)
            frames.add(clip.getCurrentIndex())
        }
        // Twenty 100 ms idles make 2 s, so at 90 units a second the shift is 180 in the sign of
        // vx; the 20 tolerance absorbs frame timing.
        assertEquals(2 * 90f * Math.signum(actor.vx), actor.worldX - x0, 20f)
        assertTrue(frames.size > 2)

        setMonth(1)
        idle(100)
        assertEquals(0, part.children.size)
        assertTrue(actor.isDisposed)
        // Three seconds of winter bring no animal back.
        idle(3000)
        assertEquals(0, part.children.size)
        setMonth(7)
        // The re-entry delay is 1 s: none after 0.8 s, one by 1.2 s.
        idle(800)
        assertEquals(0, part.children.size)
        idle(400)
        assertEquals(1, part.children.size)
        controller.pause().stop().destroy()
        idle(100)
    }
}
