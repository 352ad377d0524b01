package app.seaside

import android.content.Intent
import android.os.Looper
import app.light.LightBeam
import app.seaside.beacon.Cutter
import app.seaside.beacon.CuttersPart
import app.startApp
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.seaside.SeasideLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import sky.celestial.SunBox

/**
 * X5: on the seaside landscape the beacon's beam turns at night and is gone by day, the masts rock
 * with a wind over 2 while playing, and boats cross their lanes, spawn on the timer and go when done.
 */
@RunWith(RobolectricTestRunner::class)
class SeasideTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun seaside() {
        // The extra selects the seaside landscape at start.
        val controller = startApp(Intent().putExtra("landscapeId", SeasideLandscape.ID))
        val landscape = controller.get().win.getScreen().stageContainer().landscape as SeasideLandscape
        val context = landscape.context
        fun setLocal(month: Int, day: Int, hour: Int) = context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2025, month, day, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        // two boats at start (18.5 C: open water), their motors looping
        fun motors() = landscape.context.soundManager.played.count { it.name == "core/cutter_loop.ogg" }
        assertEquals(2, motors())

        // night (00:00 local, wind 3.1 m/s), summer: the summer picture
        setLocal(6, 21, 0)
        idle(3000)
        val sea = landscape.sea.dob as DisplayObjectContainer
        // the beam sits beside the beacon
        fun beam() = sea.children.filterIsInstance<LightBeam>().singleOrNull()

        val cutters = landscape.sea.children.filterIsInstance<CuttersPart>().single()

        // the beam turns each frame, the masts rock
        val light = beam()!!
        val masts = sea.getChildByName("masts_mc") as DisplayObjectContainer
        val angle = light.angle
        val rotation = masts.getChildAt(0).rotation
        idle(500)
        // 500 ms turns the beam by 500/SPIN_MS of a full turn, wrapped to 0..360. The 10°
        // tolerance covers frame timing.
        assertEquals((angle + 500 * 360f / LightBeam.SPIN_MS) % 360f, light.angle, 10f)
        assertNotEquals(rotation, masts.getChildAt(0).rotation)

        // a boat moves along its lane, and is disposed at its lane's end
        val cutter = cutters.children.first() as Cutter
        val boat = cutter.getBoat()
        val x = boat.screenX
        idle(200)
        // The displacement has the same sign as vx, so the boat moved in its direction of travel.
        assertTrue((boat.screenX - x) * boat.vx > 0)
        // its motor sounds from where it is in the view, at full volume while in it
        val view = landscape.requireLandscapeView()
        // 80 % across the visible width, which keeps the boat inside the view.
        boat.screenX = view.getVisibleLeft() + view.getVisibleWidth() * 0.8f
        idle(20)
        // Maps global x over 0..viewWidth onto -1..1. For example, three quarters of the width
        // gives a pan of 0.5.
        val pan = boat.localToGlobal(Point()).x / landscape.viewWidth * 2 - 1
        assertTrue(landscape.context.soundManager.played.any {
            it.name == "core/cutter_loop.ogg" && Math.abs(it.pan - pan) < 0.02f && it.volume == 1f })
        // the lane runs from -100 to 420 (a 100 px margin beyond 0..320)
        boat.screenX = if (boat.vx > 0) 420f else -100f
        idle(200)
        assertTrue(cutter.isDisposed)
        assertNull(boat.parent)

        // the spawn timer brings more boats within 30 s
        val spawned = motors()
        // 31 s is just past the 30 s spawn window.
        idle(31_000)
        assertTrue(motors() > spawned)

        // a low sun (17:00, summer) sits in the sky just above the sea's horizon, row 120
        setLocal(6, 21, 17)
        idle(500)
        val sun = view.classicSky.getSky().children.filterIsInstance<SunBox>().single().sun
        // Row 120 of the view in global y. The sun counts as above it when its y is smaller.
        val top = view.dob.localToGlobal(Point(0f, 120f)).y
        assertTrue(landscape.context.sunState.sun.position().horizon.altitude < 45)
        assertTrue(sun.isVisible && sun.localToGlobal(Point()).y < top)

        // day (11:00): no beam
        setLocal(6, 21, 11)
        idle(500)
        assertNull(beam())

        // wind 0.7 m/s (05:00 local): too weak, the masts stand still
        setLocal(6, 21, 5)
        idle(100)
        // Sampled after 100 ms so the weak wind is already in effect. The rotation must then stay
        // exactly the same.
        val still = masts.getChildAt(0).rotation
        idle(500)
        assertEquals(still, masts.getChildAt(0).rotation, 0f)
        controller.pause().stop().destroy()
        // Lets the work posted during teardown run.
        idle(1000)
    }
}
