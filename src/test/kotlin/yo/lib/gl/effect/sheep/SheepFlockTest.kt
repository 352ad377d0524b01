/*
 * Starts the country landscape and checks its sheep part. The flock has eight sheep, one of them
 * with a different colour, and over three seconds the pivot rect moves and at least one sheep
 * changes position. Each sheep keeps a positive depth and takes its scale from the projector.
 * Setting the moment to 23:00 makes the tint's first entry lower than at 13:00. The test ends by
 * pausing, stopping and destroying the controller.
 */
package yo.lib.gl.effect.sheep

import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.country.idle
import landscape.country.startCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * X4: the country landscape's flock is populated in its area with one black sheep; the sheep walk
 * toward points of the wandering pivot rect, scaled by depth, and are relit as the sun sets.
 */
@RunWith(RobolectricTestRunner::class)
class SheepFlockTest {
    @Test
    fun flock() {
        val (controller, landscape) = startCountry()
        val part = landscape.sheep
        // The flock must exist as soon as the landscape has started.
        val flock = checkNotNull(part.flock)
        // Every child of the part's container is cast to Sheep.
        val sheep = part.container.children.map { it as Sheep }
        assertEquals(8, sheep.size)
        assertEquals(1, sheep.count { it.color == 0x555555 })
        val projector = landscape.projector
        // The pivot position is copied as values, so a later move can be detected.
        val pivot = flock.pivotRect.let { floatArrayOf(it.x, it.y) }
        // Snapshot of every sheep's position before time passes.
        val start = sheep.map { it.worldX to it.worldZ }
        idle(3000)
        assertFalse(pivot.contentEquals(floatArrayOf(flock.pivotRect.x, flock.pivotRect.y)))
        assertTrue(sheep.indices.any { start[it] != sheep[it].worldX to sheep[it].worldZ })
        for (s in sheep) {
            assertTrue(s.worldZ > 0f)
            // scaleY follows projector.scale for the sheep's own depth.
            assertEquals(projector.scale(s.worldZ), s.scaleY, 0.001f)
        }

        // Sets the moment to the given hour on a fixed day, read as UTC.
        fun setTime(h: Int) = landscape.context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2024, 7, 15, h, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        // Copied so the day snapshot stays fixed when the tint changes.
        fun tint() = sheep[0].content.colorTransform!!.copyOf()
        setTime(13)
        idle(100)
        val day = tint()
        setTime(23)
        idle(100)
        assertTrue(tint()[0] < day[0])
        // Lifecycle calls run in order pause, stop, destroy; the idle afterwards runs the queued
        // teardown.
        controller.pause().stop().destroy()
        idle(100)
    }
}
