/*
 * Loads one sprite tree from the "landscape/share/landscape_share" asset in setUp and tests what
 * can be built from it: root children, registered nodes created on demand, textures by name, and
 * children loaded one at a time. A MovieClipPlayer is also driven frame by frame by advancing
 * Robolectric's main looper in fixed steps. The last test checks how ClipVectorSource lends clips.
 * One ThreadController is installed as both the current and the main Clock controller before the
 * renderer and the task are created.
 */
package rs.lib.mp.pixi

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import ui.layout.ClipVectorSource
import y7.Clock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpriteTreeTest {
    private lateinit var renderer: Renderer
    private lateinit var tree: SpriteTree

    @Before
    fun setUp() {
        val thread = ThreadController("gl")
        Clock.setCurrentThreadController(thread)
        Clock.mainThreadController = thread
        // GlCapabilities is initialized before the renderer and the load task that read it.
        GlCapabilities.INSTANCE.initialize()
        renderer = Renderer("test")
        // The load runs against a renderer marked as having a bound context.
        renderer.setContextBound(true)
        val task = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
        task.start()
        // Idling the main looper runs the task's queued work, so the task has finished before the
        // success check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isSuccess)
        tree = checkNotNull(task.spriteTree)
    }

    /**
     * Maps children to their names, in child order.
     */
    private fun names(c: DisplayObjectContainer) = c.children.map { it.name }

    @Test
    fun treeBuildsImagesContainersAndClipsByName() {
        assertEquals("landscape/share/landscape_share", tree.getTexture().name)
        // registered nodes (House, Puff2) are left out of the root, built on demand
        val root = checkNotNull(tree.getRoot())
        // The root keeps only sky and Blink, in this order.
        assertEquals(listOf("sky", "Blink"), names(root))
        // Blink is built as a MovieClip with three frames.
        assertEquals(3, (root.children[1] as MovieClip).getFrameCount())
        // findDisplayObject builds the registered House, with its children, position and pivots.
        val house = tree.findDisplayObject("House") as DisplayObjectContainer
        assertEquals(listOf("wall", "roof"), names(house))
        assertEquals(100f, house.x)
        assertEquals(16f, house.children[1].pivotX)
        // Puff2 resolves to three textures.
        assertEquals(3, tree.getTextures("Puff2").size)
        // tryCreate returns null for sky, a name that appears under the root.
        assertNull(tree.tryCreate("sky"))

        // children loaded one by one go where the descriptor puts them
        val empty = tree.createFromName("House") as DisplayObjectContainer
        // roof is loaded before wall, yet the result is wall, roof: the position comes from the
        // descriptor, not from load order.
        tree.loadChild(empty, "roof")
        tree.loadChild(empty, "wall")
        assertEquals(listOf("wall", "roof"), names(empty))
    }

    @Test
    fun playerPlaysFromStartToEndAtItsFpsThenLoopsWhenReverse() {
        val texture = tree.getTexture()
        // Five 16×16 frames side by side along the top row of the tree's texture.
        val clip = MovieClip(Array(5) { Texture(texture, Rectangle(it * 16f, 0f, 16f, 16f)) })
        val player = MovieClipPlayer(clip)
        // Counts onFrameAdvanced calls.
        var ends = 0
        player.listener = object : MovieClipPlayer.Listener {
            override fun onFrameAdvanced(mcp: MovieClipPlayer) {
                ends++
            }
        }
        // At 10 fps one frame lasts 100 ms, which is the step tick uses.
        player.setFps(10)
        player.setStartFrame(2)
        player.setEndFrame(4)
        val looper = shadowOf(Looper.getMainLooper())
        val seen = ArrayList<Int>()
        // Advances the looper by one frame period and records the clip's current index.
        fun tick() {
            looper.idleFor(Duration.ofMillis(100))
            seen.add(clip.getCurrentIndex())
        }
        repeat(4) { tick() }
        // frames 2..4 are indices 1..3; the end stops the timer
        assertEquals(listOf(2, 3, 3, 3), seen)
        // Traced: the index moves to 2, then to 3, where it stops, so the listener fires twice.
        assertEquals(2, ends)

        // The second clip shares the first one's frames array.
        val looping = MovieClipPlayer(MovieClip(clip.frames))
        looping.setFps(10)
        looping.setStartFrame(2)
        looping.setEndFrame(4)
        // With looping on, the player keeps cycling and does not stop at index 3; the recorded
        // sequence is 2, 3, 2, 3.
        looping.setLoop(true)
        seen.clear()
        repeat(4) {
            looper.idleFor(Duration.ofMillis(100))
            seen.add(looping.clip.getCurrentIndex())
        }
        assertEquals(listOf(2, 3, 2, 3), seen)
        // Both players are disposed once the test no longer needs their timers.
        player.dispose()
        looping.dispose()
    }

    @Test
    fun clipSourceLendsTheOriginalsFirstThenCopies() {
        val originals = arrayOf(tree.findDisplayObject("Puff2") as MovieClip)
        val source = ClipVectorSource(originals)
        // The first acquire lends the originals array itself.
        assertSame(originals, source.acquire())
        // The originals are still lent, so the second acquire gets new clips.
        val copy = source.acquire()
        assertNotSame(originals[0], copy[0])
        // Copies share the frames array and keep the original's name.
        assertSame(originals[0].frames, copy[0].frames)
        assertEquals("Puff2", copy[0].name)
        // Two releases, one for each acquire.
        source.release()
        source.release()
        source.disposeAll()
        // disposeAll also disposes the originals, not only the copies.
        assertTrue(originals[0].isDisposed)
    }
}
