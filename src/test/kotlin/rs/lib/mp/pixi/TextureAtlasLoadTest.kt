/*
 * Loads UI atlases from assets and checks named regions, texture dimensions, the texture manager's
 * registration and GPU memory count, downscaling to a lowered max texture size, and lookup in a
 * density folder. Each task is started and the main looper is idled until it finishes.
 * GlCapabilities.maxTextureSize is shared static state; one test lowers it, and tearDown puts it
 * back to 4096.
 */
package rs.lib.mp.pixi

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resource.PathLocator
import rs.core.thread.ThreadController
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class TextureAtlasLoadTest {
    private lateinit var renderer: Renderer

    @Before
    fun setUp() {
        val thread = ThreadController("gl")
        Clock.setCurrentThreadController(thread)
        Clock.mainThreadController = thread
        GlCapabilities.INSTANCE.initialize()
        renderer = Renderer("test")
        renderer.setContextBound(true)
    }

    @After
    fun tearDown() {
        // Restores the max texture size so a lowered value does not carry into other tests.
        GlCapabilities.maxTextureSize = 4096
    }

    /**
     * Checks only that the task finished; each caller asserts success or failure itself.
     */
    private fun run(task: rs.core.task.Task) {
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isFinished)
    }

    @Test
    fun uiAtlasLoaderGivesNamedRegionsOverAnUploadedTexture() {
        // The png and the bin are located separately.
        val loader = UiAtlasLoader(renderer, PathLocator("ui/ui_atlas.png"), PathLocator("ui/ui_atlas.bin"))
        run(loader)
        assertTrue(loader.isSuccess)
        val atlas = loader.getUiAtlas()
        // "reserved" sits at y 56: glyph rows start 2 below it
        assertEquals(58, atlas.reservedSize)
        // requireRegion is used where the region must exist; findRegion on a missing name returns
        // null.
        val roundRect = atlas.requireRegion("round-rect")
        assertEquals(48f, roundRect.frame.width)
        // Names with the prefix come back in index order.
        assertEquals(listOf("weather_icon_01", "weather_icon_02", "weather_icon_03"), atlas.getNamesWithPrefix("weather_icon"))
        // One texture is created for each matching name.
        assertEquals(3, atlas.createTextures("weather_icon").size)
        assertNull(atlas.findRegion("missing"))
        val texture = atlas.texture
        // 128x160 png, allocated at least 1024 rows tall for the glyphs; GL name from the stand-in
        assertEquals(128, texture.width)
        assertEquals(1024, texture.height)
        assertTrue(texture.glId > 0)
        // The uploaded texture is marked as premultiplied.
        assertTrue(texture.premultiplied)
        assertTrue(renderer.textureManager().isRegistered(texture))
        // 128 × 1024 × 4 bytes = 524288 bytes counted for the texture.
        assertEquals(128 * 1024 * 4, renderer.textureManager().totalGpuMemory)
        // Disposing unregisters the texture from the manager.
        texture.dispose()
        assertFalse(renderer.textureManager().isRegistered(texture))
        // Disposing deletes the GL texture with its share of the GPU memory.
        assertEquals(-1, texture.glId)
        // The manager's GPU total falls back to zero.
        assertEquals(0, renderer.textureManager().totalGpuMemory)
    }

    @Test
    fun atlasByPathScalesDownToTheMaxTextureSizeAndInsertsTheDensityFolder() {
        // 80 is below the atlas width of 128, so the load halves the texture: ratio 0.5, width 64.
        GlCapabilities.maxTextureSize = 80
        val task = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 2)
        run(task)
        assertTrue(task.isSuccess)
        val texture = task.requireAtlas().texture
        assertEquals(0.5f, texture.scaleRatio)
        assertEquals(64, texture.width)
        // The texture keeps the path as given, without a density folder.
        assertEquals("ui/ui_atlas", texture.name)

        // prefixIndex 3 (xhdpi) looks in ui/xhdpi/, which has no atlas
        val dense = TextureAtlasLoadTask(renderer, "ui/ui_atlas", 2)
        // Changes which density folder is put into the path.
        dense.prefixIndex = 3
        run(dense)
        assertFalse(dense.isSuccess)
        // The error names the path with the folder inserted.
        assertTrue(dense.getError().toString().contains("ui/xhdpi/ui_atlas"))
    }
}
