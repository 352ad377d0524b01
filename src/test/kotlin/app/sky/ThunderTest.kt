package app.sky

import android.os.Looper
import android.os.SystemClock
import app.MainActivity
import bolt.ThunderboltEvent
import java.time.Duration
import landscape.views.NightViewSwitcher
import lightening.LighteningHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.LocalServer

/**
 * L6: with a thunderstorm in the weather, the default landscape's sky starts bursts of bolts;
 * each flash shows a lightning image in the sky's LighteningBox at the bolt's place until the
 * flash ends, and the thunder is recorded by the sound stand-in. Without a storm nothing starts.
 */
@RunWith(RobolectricTestRunner::class)
class ThunderTest {
    @Test
    fun thunderstormFlashesAndSounds() {
        LocalServer.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(3))
        val landscape = checkNotNull(controller.get().win.getScreen().stageContainer().landscape)
        val context = landscape.context
        val view = landscape.requireLandscapeView()
        val sky = view.classicSky.getSky()
        val box = sky.lighteningBox
        val thunder = sky.getSkyModel().weather.thunder
        // the night view's switch: the default view first (as while the night view loads), then back
        val switcher = landscape.rootPart.children.filterIsInstance<NightViewSwitcher>().single()
        // Switches to the default view and back, so the check below covers only the sky that is
        // shown once a view switch is done.
        landscape.setLandscapeView(checkNotNull(switcher.getDefaultView()))
        landscape.setLandscapeView(view)
        val events = ArrayList<String>()
        // each flash's image: placed at the bolt's x when the flash starts, removed when it ends
        val images = HashMap<String, LighteningHolder?>()
        val placed = ArrayList<Boolean>()
        for (s in listOf(thunder.onThunderStart, thunder.onFlashStart, thunder.onFlashEnd, thunder.onFinish)) {
            s.add { e: ThunderboltEvent -> events.add(e.eventType) }
        }
        thunder.onFlashStart.add { e: ThunderboltEvent ->
            val image = box.children.filterIsInstance<LighteningHolder>().lastOrNull()
            // Images are only recorded once the atlas is loaded, because before that a flash need
            // not have one.
            if (box.isAtlasLoaded()) images[e.getBolt().getUin()] = image
            // Bolt position −1..1 maps across the box width, with the image centred on that point.
            // For example, position 0, a box 400 wide and a body 20 wide give 200 − 10 = 190. The
            // comparison is exact.
            if (image != null) placed.add(image.x == box.width * (e.getBolt().position + 1) / 2 - image.body.width / 2)
        }
        // By the end of its flash, the flash's image has been removed from its parent.
        thunder.onFlashEnd.add { e: ThunderboltEvent -> images[e.getBolt().getUin()]?.let { assertEquals(null, it.parent) } }
        val bursts = HashSet<Long>()
        // Bursts are keyed by uptime, so two bursts that start in the same millisecond count as
        // one.
        thunder.onThunderStart.add { _: ThunderboltEvent -> bursts.add(SystemClock.uptimeMillis()) }
        val weather = context.getWeather()
        weather.thunderstorm = false
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(events.isEmpty())

        weather.thunderstorm = true
        // 40 s of looper time so at least one burst runs through to its finish.
        looper.idleFor(Duration.ofSeconds(40))
        assertTrue(events.contains("boltStart") && events.contains("boltFinish"))
        assertTrue(events.indexOf("boltFlashStart") < events.indexOf("boltFlashEnd"))
        assertTrue(images.isNotEmpty() && images.values.all { it != null } && placed.all { it })
        // Matches only the names core/thunder-01 to core/thunder-05.
        fun thunders() = context.soundManager.played.count { it.name.matches(Regex("core/thunder-0[1-5]")) }
        assertTrue(thunders() > 0)
        // only the shown sky storms: one thunder a burst of its own (the last may not have sounded)
        assertTrue(thunders() in bursts.size - 1..bursts.size)

        // the storm ends: bolts stop, no more sound
        weather.thunderstorm = false
        looper.idleFor(Duration.ofMillis(100))
        // 100 ms after the storm ends, all bolts are cleared.
        assertEquals(0, thunder.bolts.size)
        val count = thunders()
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(count, thunders())
        controller.pause().stop().destroy()
        looper.idle()
    }
}
