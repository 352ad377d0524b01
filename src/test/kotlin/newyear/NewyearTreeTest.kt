package newyear

import app.geometry.AbstractSpriteLoader
import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.country.idle
import landscape.country.startCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.SpriteTree

/**
 * X7: on the country landscape the New Year tree shows only in the New Year season, its balls in
 * the palette's colours; at night its star blinks with a click, and the garland runs while the
 * landscape plays.
 */
@RunWith(RobolectricTestRunner::class)
class NewyearTreeTest {
    @Test
    fun tree() {
        val (controller, landscape) = startCountry()
        val context = landscape.context
        fun setLocal(month: Int, day: Int, hour: Int) {
            context.getMomentController().setInstantLocalTimeMs(LocalDateTime.of(2024, month, day, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
            // Each time change idles 500 ms so the landscape reacts before the asserts.
            idle(500)
        }
        fun tree() = landscape.newyearTree.container.getChildByNameOrNull("newyearTree") as DisplayObjectContainer?
        setLocal(6, 21, 12)
        assertNull(tree())

        // New Year's Eve, noon: the tree, no star
        setLocal(12, 31, 12)
        val tree = tree()!!
        val colors = listOf(0xd62c2c, 0x952bc2, 0xd91c73, 0xe59902, 0xffe034, 0x67a461, 0x2f45d8, 0x2987c9, 0xffffff)
        for (balls in listOf("ballsFront", "ballsBack")) {
            for (ball in (tree.getChildByName(balls) as DisplayObjectContainer).children) {
                val ct = (ball as DisplayObjectContainer).getChildByName("color").colorTransform!!
                // Shifts of 16, 8 and 0 take red, green and blue from 0xRRGGBB, scaled to 0..1;
                // for 0xd62c2c red is 0xd6, 214 / 255 ≈ 0.839. Every ball must match some palette
                // colour within 0.01 on all three channels.
                assertTrue(colors.any { c -> (0..2).all { abs((c shr (16 - 8 * it) and 0xff) / 255f - ct[it]) < 0.01f } })
            }
        }
        val star = tree.getChildByName("starNight")
        assertFalse(star.isVisible)

        // at night the star blinks every second, each time with a click
        setLocal(12, 31, 23)
        fun clicks() = context.soundManager.played.count { it.name == "core/light_switch_1" }
        val shown = star.isVisible
        val n = clicks()
        // After one second the star has toggled and exactly one more click has played.
        idle(1000)
        assertNotEquals(shown, star.isVisible)
        assertEquals(n + 1, clicks())
        val click = context.soundManager.played.last { it.name == "core/light_switch_1" }
        // Pan maps the tree's screen x onto -1..1: x 0 gives -1, half the view width gives 0, the
        // full width gives +1.
        assertEquals(tree.localToGlobal(Point()).x / landscape.viewWidth * 2 - 1, click.pan, 0.01f)

        // the garland's lit bulbs move on while playing, and stand still while paused
        val garland = tree.getChildByName("garland") as DisplayObjectContainer
        fun lit() = garland.children.map { it.isVisible }
        val before = lit()
        idle(4000)
        assertNotEquals(before, lit())
        // With play off the garland must freeze, so the two 4 s snapshots are equal.
        landscape.isPlay = false
        val paused = lit()
        idle(4000)
        assertEquals(paused, lit())
        landscape.isPlay = true

        // the season over, the tree goes
        setLocal(1, 20, 12)
        assertNull(tree())

        // a sprite whose files are missing: the failed load is left alone, the landscape runs on
        val missing = object : AbstractSpriteLoader("landscape/share/missing", null, null) {
            override fun isLoadNeeded() = true
            override fun createSprite(spriteTree: SpriteTree) = DisplayObjectContainer()
            override fun onSpriteLoaded() {}
            override fun onSpriteUnloaded() {}
        }
        landscape.rootPart.add(missing)
        // The failed load must not throw out of the frame loop; the error stays on the load task.
        idle(500)
        assertNotNull(missing.requireLoadTask().error)
        controller.pause().stop().destroy()
        idle(1000)
    }

    private fun abs(f: Float) = kotlin.math.abs(f)
}
