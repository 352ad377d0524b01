package app

import android.content.Intent
import android.os.Looper
import app.landscape.LandscapeStage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayUtil
import server.LocalServer

/**
 * The program's start (the README's start command): the launcher Activity runs for three seconds
 * of frames, then what its stage holds is printed. Native graphics measure the text as a device does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun start() {
        // Started before the Activity is built, so its first requests find the server.
        LocalServer.start()
        // The launcher Intent's extras, from the start command's -D options (README)
        val intent = Intent()
        for (name in listOf("landscapeId", "game")) System.getProperty(name)?.let { intent.putExtra(name, it) }
        // Only "true", in any case, gives true; any other value gives false.
        System.getProperty("edit")?.let { intent.putExtra("edit", it.toBoolean()) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val view = activity.win.glSurfaceView
        val renderer = view.renderer
        val stage = renderer.stage() as LandscapeStage
        val container = activity.win.getScreen().stageContainer()
        val atlas = stage.uiAtlas
        println(DisplayUtil.toDebugString(stage))
        println("app: ${App.instance()}, stage: ${stage.javaClass.name}, thread: ${stage.threadController}")
        println("UI atlas: texture ${atlas.texture.width}x${atlas.texture.height}, \"round-rect\" ${atlas.requireRegion("round-rect").frame}")
        println("view ${view.width}x${view.height}, stage ${stage.viewWidth}x${stage.viewHeight}, ${container.name} ${container.width}x${container.height}")
        println("frames: ${renderer.frameCount}, stage frame time ${stage.frameTime} ms")
        val landscape = checkNotNull(container.landscape)
        val context = landscape.context
        val moment = context.model.momentModel.moment
        // The local time in ms, read as UTC, gives the wall-clock time at the location.
        val time = java.time.Instant.ofEpochMilli(moment.getLocalTimeMs()).atOffset(java.time.ZoneOffset.UTC).toLocalDateTime()
        println("landscape \"${landscape.requireInfo().manifest.name}\" ${landscape.viewWidth}x${landscape.viewHeight}, view ${landscape.requireLandscapeView().name}, season ${context.seasonState.seasonId}")
        println("location ${context.model.location.info?.name}, displayed time $time${if (moment.isLive()) " (live)" else ""}")
        shadowOf(activity).peekNextStartedActivity()?.let { println("started: $it") }
        // the forecast panel's day tiles: date (the first, compact one: weekday and "Today") and temperature
        val tiles = (container.forecastPanel!!.getChildByNameOrNullRecursive("tileContainer") as rs.lib.mp.pixi.DisplayObjectContainer).children
        println("forecast: " + tiles.joinToString { t -> listOf("title", "temperature").joinToString(" ") { ((t as rs.lib.mp.pixi.DisplayObjectContainer).getChildByNameOrNullRecursive(it) as app.font.TextField).text } })

        assertSame(stage, LandscapeStage.current())
        assertSame(atlas, App.instance().uiAtlas())
        assertEquals(view.width, stage.viewWidth)
        // The container's height is a float; the view's is an int.
        assertEquals(view.height.toFloat(), container.height)
        // 16 ms frames for 3 s, from the first one after the view was laid out
        assertTrue(renderer.frameCount > 150)
        assertEquals(view.width, landscape.viewWidth)
        assertTrue(context.model.location.info != null)
        // The GL thread's controller needs no Looper: work posted to it runs with the next frame.
        var ran = false
        stage.threadController.post { ran = true }
        // 20 ms covers at least one 16 ms frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(ran)
        controller.pause().stop().destroy()
        // Runs what the destroy posted, so nothing is left running into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
