package rs.lib.mp.pixi

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.thread.ThreadController
import y7.Clock

@RunWith(RobolectricTestRunner::class)
class RenderPassTest {
    private lateinit var renderer: Renderer
    private lateinit var stage: Stage
    private lateinit var batch: SpriteBatch

    @Before
    fun setUp() {
        Clock.setCurrentThreadController(ThreadController("gl"))
        renderer = Renderer("test")
        renderer.setContextBound(true)
        // The renderer's context is bound before the capabilities are initialized.
        GlCapabilities.INSTANCE.initialize()
        renderer.setSize(800, 600)
        stage = object : Stage(renderer) {}
        renderer.stage = stage
        batch = renderer.batch
    }

    @After
    fun tearDown() {
        stage.dispose()
        Clock.setCurrentThreadController(null)
    }

    /**
     * A 64 × 64 texture; image() shows a 32 × 32 region of it.
     */
    private fun texture(name: String) = MpTexture(name, renderer.textureManager, 64, 64, 4, 0, 0)

    private fun image(texture: MpTexture) = RegionImage(Texture(texture, Rectangle(0f, 0f, 32f, 32f)))

    private fun tile(w: Float = 10f, h: Float = 10f) = DisplayTile().also { it.setSize(w, h) }

    /**
     * Draw calls are reported for the completed frame, so the frame is drawn twice.
     */
    private fun drawCalls(): Int {
        batch.renderStage()
        batch.renderStage()
        return batch.getLastDrawCalls()
    }

    private class Node : DisplayNode() {
        var draws = 0
        var sawCleared = false
        override fun draw(renderer: Renderer) {
            draws++
            sawCleared = renderer.transform == null && renderer.clipRect == null
        }
    }

    private class Shape : ShaderObject() {
        val shaders = ArrayList<gl.Shader>()
        var renders = 0
        override fun doInit() {
            shaders.add(renderer.shaderManager.getShader(renderer, "shaders/simple.glsl", emptySet()))
            // Each init asks for the shader again; the list keeps every result so a re-init can be
            // told apart.
            shader = shaders.last()
        }
        override fun doRender(matrix: FloatArray) {
            renders++
        }
    }

    @Test
    fun renderStageBatchesImagesAndTilesAndShapesDrawThemselves() {
        val a = texture("a")
        val b = texture("b")
        // Tiles and images on one texture share a draw; the texture change starts a second one.
        val red = tile().also { it.color = 0xff0000 }
        stage.addChild(red)
        stage.addChild(tile())
        stage.addChild(image(a))
        stage.addChild(image(a))
        stage.addChild(image(b))
        // A tile is a white quad through its colour transform: tinted red, opaque.
        assertEquals(listOf(1f, 0f, 0f, 1f), red.colors().take(4))
        // Off screen: culled, no quad.
        stage.addChild(image(b).also { it.x = 900f })
        // The two tiles and both images on a share one draw, and the image on b starts a second;
        // the culled image adds no quad, so 5 quads in all.
        assertEquals(2, drawCalls())
        assertEquals(5, batch.getLastQuadCount())

        // A frame of four segments and a node each flush and draw on their own.
        val frame = RectFrame()
        frame.color = 0xff9900
        frame.width = 40f
        frame.height = 20f
        val node = Node()
        val transform = MatrixUtils.createMatrix3()
        renderer.transform = transform
        stage.addChild(frame)
        stage.addChild(node)
        stage.addChild(image(b))
        // 2 batched draws, 4 segments, the node, and the image after the node, which cannot join
        // the earlier run.
        assertEquals(2 + 4 + 1 + 1, drawCalls())
        // drawCalls renders two frames, so the node drew twice.
        assertEquals(2, node.draws)
        // The node drew with the renderer transform cleared, and got it back after.
        assertTrue(node.sawCleared)
        assertSame(transform, renderer.transform)
        for (edge in frame.children) assertEquals(0xff9900, edge.color)
        // Segment 1 starts at the right edge (x 40) and segment 3 at the bottom edge (y 20).
        assertEquals(40f, (frame.children[1] as Segment).start.x)
        assertEquals(20f, (frame.children[3] as Segment).start.y)
    }

    @Test
    fun blendPmaClipAndCapacityBreakTheBatch() {
        val a = texture("a")
        stage.addChild(image(a))
        // A different textureId on the same texture breaks the run.
        stage.addChild(image(a).also { it.textureId = 1 })
        assertEquals(2, drawCalls())

        stage.removeChildren()
        val pma = texture("pma").also { it.premultiplied = true }
        stage.addChild(image(pma))
        stage.addChild(image(pma))
        // A tile never joins a premultiplied run.
        stage.addChild(tile())
        // The two premultiplied images share a draw, and the tile takes a second one.
        assertEquals(2, drawCalls())

        stage.removeChildren()
        val clipped = DisplayObjectContainer()
        clipped.clipRect = Rectangle(0f, 0f, 100f, 100f)
        clipped.addChild(image(a))
        clipped.addChild(tile())
        stage.addChild(image(a))
        stage.addChild(clipped)
        stage.addChild(image(a))
        // The clipped container breaks the run: the image before it, its contents, and the image
        // after it make three draws.
        assertEquals(3, drawCalls())

        stage.removeChildren()
        repeat(2049) { stage.addChild(tile(1f, 1f)) }
        // 2049 quads need two draws, so the batch holds at most 2048 quads; the quad count still
        // covers both draws.
        assertEquals(2, drawCalls())
        assertEquals(2049, batch.getLastQuadCount())
    }

    @Test
    fun shaderObjectInitsLazilyAndAgainAfterSurfaceDrop() {
        val shape = Shape()
        stage.addChild(shape)
        batch.renderStage()
        // Two frames: init runs once, render runs twice.
        batch.renderStage()
        assertEquals(1, shape.shaders.size)
        assertEquals(2, shape.renders)
        // The programs went with the surface: init runs again and gets a new one.
        renderer.dropSurface()
        batch.renderStage()
        assertEquals(2, shape.shaders.size)
        assertTrue(shape.shaders[0] !== shape.shaders[1])
    }

    @Test
    fun screenTextureObjectRendersContentIntoScreenSizedTexture() {
        val sto = ScreenTextureObject()
        sto.scale = 0.5f
        val content = DisplayObjectContainer()
        content.addChild(tile())
        content.addChild(tile())
        sto.setContent(content)
        stage.addChild(sto)
        // Before the posted sizing ran there is no target.
        assertTrue(runCatching { sto.onLoaded(renderer) }.exceptionOrNull() is IllegalStateException)
        shadowOf(Looper.getMainLooper()).idle()

        // The target is the screen times the scale: 800 × 600 × 0.5 gives 400 × 300.
        assertEquals(400, sto.renderTexture.width)
        assertEquals(300, sto.renderTexture.height)
        assertSame(sto.renderTexture, sto.sprite.textureRegion()?.texture())

        batch.renderStage()
        sto.onLoaded(renderer)
        // The offscreen pass (both tiles in one draw) ran between frames and counts as a frame.
        batch.renderStage()
        assertEquals(1, batch.getLastDrawCalls())

        // A resize rebuilds the target: 1000 × 500 × 0.5 gives 500 × 250.
        renderer.setSize(1000, 500)
        assertEquals(500, sto.renderTexture.width)
        assertEquals(250, sto.renderTexture.height)
    }
}
