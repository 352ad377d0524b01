package app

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
import rs.lib.mp.pixi.DisplayUtil

/**
 * The program's start (the README's start command): the launcher Activity runs for three seconds
 * of frames, then what its stage holds is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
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

        assertSame(stage, LandscapeStage.current())
        assertSame(atlas, App.instance().uiAtlas())
        assertEquals(view.width, stage.viewWidth)
        assertEquals(view.height.toFloat(), container.height)
        // 16 ms frames for 3 s, from the first one after the view was laid out
        assertTrue(renderer.frameCount > 150)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
