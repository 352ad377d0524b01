/*
 * Tests downloads of app data that the assets lack, from a local server started before each test.
 * In one test a season tree picture is fetched, unpacked into the cache and shown on the valley
 * landscape. In the other, AppdataTextureTask loads a texture, marks a missing file as retryable
 * and succeeds on retry once the server is back. The server is switched through the
 * "yo.server.url" system property, and each test sets it back to the started URL.
 */
package app.landscape

import android.os.Looper
import app.MainActivity
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import landscape.valley.ValleyLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.file.FileManager
import rs.core.file.FileSystem
import rs.core.task.Task
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Renderer
import season.SpriteTreeSeasonBook
import server.LocalServer
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class AppdataDownloadTest {
    /**
     * Set only by startRenderer; the texture test needs it, the landscape test does not.
     */
    private lateinit var renderer: Renderer
    private lateinit var url: String

    @Before
    fun setUp() {
        // Base URL of the local server; appending "/away" makes each file request fail.
        url = LocalServer.start()
    }

    private fun startRenderer() {
        // Clock gets a "gl" thread controller first; then GL capabilities are initialised and a
        // renderer is created and marked as bound to a context, for the texture tasks below.
        val thread = ThreadController("gl")
        Clock.setCurrentThreadController(thread)
        GlCapabilities.INSTANCE.initialize()
        renderer = Renderer("test")
        renderer.setContextBound(true)
    }

    private fun run(task: Task) {
        // start() runs only for a task not yet started, so the same helper serves a new task and
        // one put back into motion by retry.
        if (!task.isStarted) task.start()
        await { task.isFinished }
    }

    private fun await(done: () -> Boolean) {
        // Polls for at most 10 s of wall time. Each round advances the main looper's clock by 20
        // ms and sleeps 5 ms; the final assert fails the test if the deadline comes first.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    @Test
    fun seasonTreeThatIsNotInTheAssetsIsDownloadedUnpackedAndShown() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Three seconds on the main looper let the activity start and the landscape load before
        // its parts are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val landscape = controller.get().win.getScreen().stageContainer().landscape as ValleyLandscape
        val book = landscape.rootPart.children.filterIsInstance<SpriteTreeSeasonBook>().single()
        // autumn: the assets have no autumn picture; the valley's own picture downloads autumn_1.zip
        fun setMonth(month: Int) = landscape.context.getMomentController().setInstantLocalTimeMs(
            LocalDateTime.of(2024, month, 15, 12, 0).toInstant(ZoneOffset.UTC).toEpochMilli())
        setMonth(10)
        fun shown() = ((book.view as? DisplayObjectContainer)?.getChildByNameOrNull("ground") as? RegionImage)?.requireRegion()?.mpTexture?.name
        val autumn = File(FileSystem.instance.getCacheRoot(), "appdata/landscape/valley/autumn").path
        await { shown() == autumn }
        // The downloaded picture is also attached: the book's view hangs under its display object.
        assertSame(book.dob, book.view!!.parent)

        // spring with the server away: the download fails into the landscape's load errors, autumn stays
        System.setProperty("yo.server.url", "$url/away")
        setMonth(4)
        // The failed spring download shows up as pending tasks; the ground keeps the autumn
        // texture and no season load stays active.
        await { landscape.hasPendingTasks() }
        assertEquals(autumn, shown())
        assertFalse(landscape.isSeasonLoading())
        System.setProperty("yo.server.url", url)
        controller.pause().stop().destroy()
    }

    @Test
    fun appdataTextureIsDownloadedAndLoadedAndAFailedDownloadCanBeRetried() {
        startRenderer()
        // The number selects the download folder: the first file lands under files/1.
        val task = AppdataTextureTask(renderer, "landscape/valley/cover.png", 1)
        run(task)
        assertTrue(task.isSuccess)
        assertEquals(8, task.requireTexture().width)
        assertTrue(File(FileManager.appdataDir(), "files/1/cover.png").isFile)

        val missing = AppdataTextureTask(renderer, "landscape/valley/missing.png", 2)
        run(missing)
        assertNotNull(missing.error)
        assertTrue(missing.isUserCanRetryAfterError)

        // The server is away at first (404 for every file); the user's retry finds it back.
        System.setProperty("yo.server.url", "$url/away")
        val retried = AppdataTextureTask(renderer, "landscape/valley/cover.png", 3)
        run(retried)
        assertFalse(retried.isSuccess)
        System.setProperty("yo.server.url", url)
        // retry(true) restarts the same task after the URL is set back; run waits for it again.
        retried.retry(true)
        run(retried)
        assertTrue(retried.isSuccess)
        assertEquals(8, retried.requireTexture().width)
    }
}
