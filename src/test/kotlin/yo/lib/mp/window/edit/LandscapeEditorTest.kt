/*
 * Drives MainActivity with the "edit" extra under Robolectric, advancing the main looper by hand
 * so posted work and GL frames run. start() brings up the local file server, creates and resumes
 * the activity, then runs 500 ms of frames so the editor can request a photo. One test answers
 * that request with a generated 64x48 JPEG, checks its copy and the fitted view, drags the horizon
 * thumb up 50 px and reads the level back from manifest.json. The other cancels the pick and
 * checks that nothing was written.
 */
package yo.lib.mp.window.edit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import app.MainActivity
import app.controls.SkinnedButton
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.min
import landscape.photo.PhotoLandscape
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.RegionImage
import server.LocalServer
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The landscape editor, started by the launcher's "edit" extra: photo pick, then horizon level.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeEditorTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own controller and
     * activity.
     */
    private val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("edit", true)
    )

    /**
     * Advances the main looper's clock by ms and runs everything due in that span; for example,
     * 500 ms covers about 31 GL frames at 16 ms each.
     */
    private fun frames(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): MainActivity {
        LocalServer.start()
        controller.setup()
        frames(500)
        return controller.get()
    }

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy, then runs 20 ms more so work posted
        // during teardown still runs before the next test.
        controller.pause().stop().destroy()
        frames(20)
    }

    @Test
    fun pickedPhotoBecomesALandscapeWhoseHorizonIsLevelled() {
        val activity = start()
        val screen = activity.win.stageManager.currentScreen
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        // The wait screen shows while the picker is open
        assertTrue(screen.glass.isVisible)
        val jpg = File.createTempFile("photo", ".jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        frames(1000)

        val dir = File(activity.filesDir, "landscape/photo-1")
        assertArrayEquals(jpg.readBytes(), File(dir, "photo.jpg").readBytes())
        assertTrue(File(dir, ".nomedia").exists())
        val landscape = screen.landscape as PhotoLandscape
        assertEquals("photo-1", landscape.requireInfo().id)
        assertFalse(screen.glass.isVisible)
        val view = landscape.requireLandscapeView()
        assertNotNull(view.displayRoot.getChildByNameOrNull("photo"))
        // Fitted: the whole photo shows, at the tighter axis' scale
        val scale = min(screen.width / 64, screen.height / 48)
        assertEquals(scale, view.displayRoot.scale, 0.001f)

        val thumb = screen.children.first { it is RegionImage && it.isInteractive }
        val y = thumb.y - 50f
        val surface = activity.win.glSurfaceView
        // The events are down, move 50 px up, then up, at times 0, 10 and 20 ms; frames(100) then
        // lets the drag settle before the thumb's position is read.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb.x, thumb.y, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, thumb.x, y, 0))
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, thumb.x, y, 0))
        frames(100)
        assertEquals(y, thumb.y, 0.5f)
        // The level is saved with the manifest as the photo's row; the message shows over the line
        val row = (y - view.displayRoot.y) / scale
        val saved = LandscapeManifest()
        saved.deserialize(File(dir, "manifest.json").readText())
        assertEquals(row, saved.getDefaultView().horizonLevel.toFloat(), 1f)
        val label = screen.getChildByName("message-label") as SkinnedButton
        assertTrue(label.isVisible && label.y >= 0f && label.y + label.getHeight() <= minOf(y, screen.topPanel.y))
    }

    @Test
    fun cancelledPickGoesBack() {
        val activity = start()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        frames(100)
        val win = activity.win
        assertFalse(win.stageManager.currentScreen.glass.isVisible)
        assertFalse(win.stageManager.currentScreen.landscape is PhotoLandscape)
        // list() gives null when the folder doesn't exist, so a missing folder passes, and so does
        // an empty one.
        assertNull(File(activity.filesDir, "landscape").list()?.firstOrNull())
        assertTrue(win.stageManager.taskManager.checkStuck)
    }
}
