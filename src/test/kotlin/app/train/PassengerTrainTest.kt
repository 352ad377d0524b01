package app.train

import app.man.Man
import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.country.idle
import landscape.country.startCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point

/**
 * X2: on the country landscape a passenger train with carriages of seated passengers crosses the
 * view with turning wheels and its engine loop, stops at the station with doors open (a steam
 * engine lets off steam with a hiss), goes on, shows its headlight at night and leaves.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerTrainTest {
    @Test
    fun train() {
        val (controller, landscape) = startCountry()
        val railway = landscape.railway
        val sounds = landscape.context.soundManager.played
        var n = 0
        // A train may take up to 50 × 100 ms = 5 s to appear.
        while (railway.train == null && n++ < 50) idle(100)
        val train = checkNotNull(railway.train)
        // The first view is the engine and the views after it are carriages.
        val loco = train.views[0] as TrainSoundView
        val steam = loco is SteamLocomotive
        val carriages = train.views.drop(1).map { it as CarriageView }
        assertEquals(3, carriages.size)
        val men = carriages.flatMap { it.container.children.filterIsInstance<Man>() }
        // At most 10 seated passengers per carriage, so at most 30 over 3 carriages.
        assertTrue(men.size <= 30 && men.all { it.isSeated && it.isPassenger && it.body.pose == "Sit" })
        // seated again, a carriage holds a fresh set of passengers in place of the old
        train.passengerDensity = 1f
        // Refreshing twice must replace the passengers, not add to them, so the count stays at 10
        // or less.
        repeat(2) { carriages[0].refreshCarriage() }
        assertTrue(carriages[0].container.children.count { it is Man } <= 10)
        val wheel = checkNotNull(carriages[0].leftWheel)
        val turn = wheel.rotation
        idle(500)
        assertTrue(wheel.rotation != turn)
        val loop = if (steam) "train/steam_engine_loop.ogg" else "train/diesel_engine_loop.ogg"
        assertTrue(sounds.any { it.name == loop && it.loop && !it.stopped })

        n = 0
        // The train gets up to 400 × 100 ms = 40 s to reach the station and stop.
        while (!train.isStopped && n++ < 400) idle(100)
        assertTrue(train.isStopped && train.isDoorOpen && train.vx == 0f)
        assertEquals(railway.stationX, train.worldX, 5f)
        // the engine sounds from where the train is on screen
        val engine = sounds.first { it.name == loop }
        // Pan maps the screen x from 0 to viewWidth onto -1 to 1. An engine in the middle of the
        // view has pan 0.
        assertEquals(train.localToGlobal(Point()).x / landscape.viewWidth * 2 - 1, engine.pan, 0.02f)
        val body = carriages[0].container.getChildByName("body") as DisplayObjectContainer
        assertTrue(body.getChildByName("leftDoorway").isVisible)
        if (steam) assertTrue(sounds.any { it.name == "train/train_steam" })
        n = 0
        // Wait up to 10 s for departure, then 1 s more for the doors to close.
        while (train.isStopped && n++ < 100) idle(100)
        idle(1000)
        assertFalse(train.isDoorOpen || body.getChildByName("leftDoorway").isVisible)
        assertTrue(train.vx > 0f && engine.volume > 0f)
        // in the view the engine sounds no louder than its set volume
        idle(2000)
        // The volume cap depends on the engine: 0.09 for steam, 0.2 for diesel.
        assertTrue(engine.volume > 0f && engine.volume <= if (steam) 0.09f else 0.2f)

        // The hour is local wall-clock time written as UTC epoch ms, as in the other landscape
        // tests.
        fun setHour(h: Int) = landscape.context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2024, 7, 15, h, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        val headlight = loco.container.getChildByName("head_light")
        // At 01:00 the headlight is on; at 13:00 it is off.
        setHour(1)
        idle(100)
        assertTrue(headlight.isVisible)
        setHour(13)
        idle(100)
        assertFalse(headlight.isVisible)
        loco.playReaction()
        assertTrue(sounds.last().name in setOf("train/diesel_horn", "train/train_horn_01"))

        n = 0
        // The train gets up to 40 s to leave the view.
        while (railway.train != null && n++ < 400) idle(100)
        assertNull(railway.train)
        // Leaving disposes the train and stops its engine loop.
        assertTrue(train.isDisposed && sounds.first { it.name == loop }.stopped)
        controller.pause().stop().destroy()
        idle(100)
    }
}
