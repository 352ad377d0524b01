package app.eggs

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import app.startApp
import java.time.Duration
import landscape.pelsalix.PelsaLixScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.landscape.pelsaLix.PelsaLix

/**
 * X8: the two eggs lie on "ground_mc" in the model's colours; a tap finds one: hidden, a bell
 * rings, and it stays found when the landscape loads again.
 */
@RunWith(RobolectricTestRunner::class)
class EggHuntTest {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun eggs() {
        // The intent extra picks the landscape that loads at start.
        val controller = startApp(Intent().putExtra("landscapeId", PelsaLixScene.ID))
        val container = controller.get().win.getScreen().stageContainer()
        fun eggs(): List<EggActor> {
            // Read afresh on each call, since a reload puts new actors on the ground.
            val ground = container.landscape!!.getChildByNameOrNullRecursive("ground_mc") as DisplayObjectContainer
            return ground.children.filterIsInstance<EggActor>()
        }
        val (first, second) = eggs()
        val model = container.landscape!!.context.model.pelsaLix
        // Actor order follows the model's egg index.
        assertEquals(listOf(model.getEgg(0), model.getEgg(1)), listOf(first.egg, second.egg))
        assertTrue(first.isVisible && second.isVisible)
        // the colour layer is lit with the egg's colour
        val ct = first.container.getChildByName("colorLayer").colorTransform!!
        // Bits 16 to 23 of the 0xRRGGBB colour, the red channel, scaled to 0..1. Example: 0xff
        // gives 1.0, matched to ct[0] within 0.01.
        assertEquals((first.egg.color shr 16 and 0xff) / 255f, ct[0], 0.01f)

        // (5, 5) in the egg's own coordinates.
        fun tap(e: EggActor, action: Int) = e.motion(RsMotionEvent(MotionEvent.obtain(0L, 0L, action, 5f, 5f, 0)))
        tap(first, MotionEvent.ACTION_DOWN)
        tap(first, MotionEvent.ACTION_UP)
        assertTrue(first.egg.isFound)
        assertFalse(first.isVisible)
        assertTrue(second.isVisible)
        assertEquals("core/bike_bell-01", container.context.soundManager.played.last().name)

        // found for good: a new model reads it, and the egg stays hidden on a new load
        assertTrue(PelsaLix().getEgg(0).isFound)
        container.loadLandscape(PelsaLixScene.ID)
        // 3 s for the landscape to load again.
        idle(3000)
        val (again, other) = eggs()
        assertFalse(again.isVisible)
        assertTrue(other.isVisible)
        controller.pause().stop().destroy()
        // Destroy runs its teardown during this second.
        idle(1000)
    }
}
