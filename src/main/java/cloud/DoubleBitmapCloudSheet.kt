/*
 * Draws two scrolling copies of one cloud texture with a shader, over a mesh of four horizontal
 * bands whose vertex colours come from the cover gradient. Layout runs on the worker thread:
 * updateLayout builds vertex and index arrays for the current view size and, when the ready flag
 * is clear, rewrites the band colours. setSize passes the size to both scrollers and restarts that
 * thread. doRender draws nothing until a mesh exists and the texture has a GL texture. It then
 * advances both scrollers to the current time, or holds the last time while isPlay is false, and
 * sends their offsets, the data colour relative to the background, and the background as uniforms.
 */
package cloud

import android.opengl.GLES20
import color.ArgbColor
import color.ColorTransforms
import gl.GlConstants
import gl.SpriteBatch
import gradient.GradientUtil
import kotlin.math.floor
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.MpTexture
import y7.Clock
import debug.DebugFlags

class DoubleBitmapCloudSheet(
    private val texture: MpTexture,
    ) : AbstractCloudSheet() {

    private var meshReady = false
    private lateinit var vertexBuffer: FloatArray
    private lateinit var indexBuffer: ShortArray
    /**
     * 16 vertices (4 bands × 4 corners) of 11 floats each, and 4 quads × 6 indices.
     */
    private val vertexData = FloatArray(16 * 11)
    private val indexData = ShortArray(4 * 6)

    /**
     * RGBA; alpha stays 0 until a background colour is set.
     */
    private val backgroundColor = floatArrayOf(0.5f, 0.5f, 0.5f, 0f)

    private val dataColor = floatArrayOf(0.8f, 0.8f, 0.8f, 0f)

    private val batch = SpriteBatch()

    private var dataAlpha = 1f

    /**
     * Last time passed to the scrollers; reused while paused so the clouds freeze.
     */
    private var lastTime = 0L
    private var viewWidth = 0
    private var viewHeight = 0

    private val tmpColor = ArgbColor()

    /**
     * Two independent scrollers whose offsets become the uLayer0 and uLayer1 uniforms.
     */
    private val layers = arrayOf(
        CloudTextureScroller(),
        CloudTextureScroller(),
    )

    init {
        // Vertex layout: position (3), first uv (2), second uv (2), color (4).
        batch.attributes.add(Pair(3, GlConstants.glFloat()))
        batch.attributes.add(Pair(2, GlConstants.glFloat()))
        batch.attributes.add(Pair(2, GlConstants.glFloat()))
        batch.attributes.add(Pair(4, GlConstants.glFloat()))

        val textureWidth = texture.width
        val textureHeight = texture.height
        layers[0].setTextureSize(textureWidth, textureHeight)
        layers[1].setTextureSize(textureWidth, textureHeight)
        // The second layer moves the opposite way and six times faster horizontally.
        setLayerSpeed(0, 7.5f, 0.8870979f)
        setLayerSpeed(1, -45f, -1.7741958f)
    }

    private fun writeColor(
        color: ArgbColor?,
        target: FloatArray,
        offset: Int,
    ) {
        // A null colour writes opaque black.
        if (color == null) {
            target[offset + 0] = 0f
            target[offset + 1] = 0f
            target[offset + 2] = 0f
            target[offset + 3] = 1f
            return
        }

        val rgb = color.argb
        val alpha = color.alpha
        // Premultiplied by alpha; e.g. 0xFF8000 at alpha 0.5 gives 0.5, about 0.251, 0 and 0.5.
        target[offset + 0] = ((rgb shr 16) and 255).toFloat() * alpha / 255f
        target[offset + 1] = ((rgb shr 8) and 255).toFloat() * alpha / 255f
        target[offset + 2] = (rgb and 255).toFloat() * alpha / 255f
        target[offset + 3] = alpha
    }

    private fun buildMesh() {
        val width = viewWidth.toFloat()
        val height = viewHeight.toFloat()
        // The view splits into four equal bands.
        val bandHeight = height / 4f
        var u = width / texture.width.toFloat()
        // Portrait: u is texture repeats across the width and v the repeats per band. Wide views
        // turn the texture sideways; e.g. a 1920×1080 view on a 512×512 texture gives u ≈ 0.527
        // per band and v = 3.75.
        var v = height / texture.height.toFloat() / 4f

        if (width >= height) {
            u = height / texture.width.toFloat() / 4f
            v = width / texture.height.toFloat()
        }

        val vertices = vertexData
        val uv0 = Point(0f, 0f)
        val uv1 = Point(0f, 0f)
        val uv2 = Point(0f, 0f)
        val uv3 = Point(0f, 0f)
        var vertexIndex = 0
        var y = 0f
        var currentU = 0f
        var currentV = 0f

        // The colour at gradient position 0 tops the first band.
        GradientUtil.evaluate(_coverGradient, 0f, tmpColor)

        for (i in 0 until 4) {
            // Portrait views step v down through the bands, while wide views step u.
            if (width < height) {
                uv0.coords()[0] = currentU
                uv0.coords()[1] = currentV
                uv1.coords()[0] = currentU + u
                uv1.coords()[1] = currentV
                currentV += v
                uv2.coords()[0] = currentU + u
                uv2.coords()[1] = currentV
                uv3.coords()[0] = currentU
                uv3.coords()[1] = currentV
            } else {
                uv0.coords()[0] = currentU
                uv0.coords()[1] = v
                uv1.coords()[0] = currentU
                uv1.coords()[1] = currentV
                currentU += u
                uv2.coords()[0] = currentU
                uv2.coords()[1] = currentV
                uv3.coords()[0] = currentU
                uv3.coords()[1] = v
            }

            // The second texture coordinates go to the mirrored quad (quads in reverse order).
            val uvOffset = (3 - i) * 44
            // Per vertex: x, y, z = 1, first uv, second uv, then RGBA at +7. Corners go top-left,
            // top-right, bottom-right, bottom-left, and band i's second uv lands in band 3 − i's
            // slots.
            vertices[vertexIndex + 0] = 0f
            vertices[vertexIndex + 1] = floor(y)
            vertices[vertexIndex + 2] = 1f
            vertices[vertexIndex + 3] = uv0.coords()[0]
            vertices[vertexIndex + 4] = uv0.coords()[1]
            vertices[uvOffset + 5] = uv2.coords()[0]
            vertices[uvOffset + 6] = uv2.coords()[1]
            writeColor(tmpColor, vertices, vertexIndex + 7)

            vertices[vertexIndex + 11] = width
            vertices[vertexIndex + 12] = floor(y)
            vertices[vertexIndex + 13] = 1f
            vertices[vertexIndex + 14] = uv1.coords()[0]
            vertices[vertexIndex + 15] = uv1.coords()[1]
            vertices[uvOffset + 16] = uv3.coords()[0]
            vertices[uvOffset + 17] = uv3.coords()[1]
            writeColor(tmpColor, vertices, vertexIndex + 18)

            y += bandHeight
            // Band bottoms sample gradient positions 63, 127, 191 and 255. tmpColor keeps that
            // value, so each band's bottom colour becomes the next band's top colour.
            val factor = floor(255f * (1f + i) / 4f)
            GradientUtil.evaluate(_coverGradient, factor, tmpColor)

            vertices[vertexIndex + 22] = width
            vertices[vertexIndex + 23] = floor(y)
            vertices[vertexIndex + 24] = 1f
            vertices[vertexIndex + 25] = uv2.coords()[0]
            vertices[vertexIndex + 26] = uv2.coords()[1]
            vertices[uvOffset + 27] = uv0.coords()[0]
            vertices[uvOffset + 28] = uv0.coords()[1]
            writeColor(tmpColor, vertices, vertexIndex + 29)

            vertices[vertexIndex + 33] = 0f
            vertices[vertexIndex + 34] = floor(y)
            vertices[vertexIndex + 35] = 1f
            vertices[vertexIndex + 36] = uv3.coords()[0]
            vertices[vertexIndex + 37] = uv3.coords()[1]
            vertices[uvOffset + 38] = uv1.coords()[0]
            vertices[uvOffset + 39] = uv1.coords()[1]
            writeColor(tmpColor, vertices, vertexIndex + 40)
            vertexIndex += 44
        }

        var indexCursor = 0
        var quadIndex = 0
        val indices = indexData
        for (i in 0 until 4) {
            // Two triangles per quad: corners 0,1,2 and 2,3,0.
            indices[indexCursor + 0] = quadIndex.toShort()
            indices[indexCursor + 1] = (quadIndex + 1).toShort()
            indices[indexCursor + 2] = (quadIndex + 2).toShort()
            indices[indexCursor + 3] = (quadIndex + 2).toShort()
            indices[indexCursor + 4] = (quadIndex + 3).toShort()
            indices[indexCursor + 5] = indices[indexCursor + 0]
            indexCursor += 6
            quadIndex += 4
        }

        indexBuffer = indices
        vertexBuffer = vertices
        meshReady = true
    }

    /**
     * Writes the same colour sequence as buildMesh, leaving positions and uvs untouched.
     */
    private fun updateColors() {
        GradientUtil.evaluate(_coverGradient, 0f, tmpColor)
        var vertexIndex = 0

        for (i in 0 until 4) {
            writeColor(tmpColor, vertexData, vertexIndex + 7)
            writeColor(tmpColor, vertexData, vertexIndex + 18)

            val factor = floor(255f * (1f + i) / 4)
            GradientUtil.evaluate(_coverGradient, factor, tmpColor)
            writeColor(tmpColor, vertexData, vertexIndex + 29)
            writeColor(tmpColor, vertexData, vertexIndex + 40)
            vertexIndex += 44
        }
    }

    override fun doDispose() {
        // The batch is disposed only if GL was initialized.
        if (isGlInitialized) {
            batch.dispose()
        }
        isEnabled = false
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.getShader(
            renderer,
            "shaders/double_bitmap_cloud_sheet.glsl",
            setOf("COVER"),
        )
        // Restarting the thread here runs the first layout, which builds the mesh.
        restartThread()
    }

    override fun doRender(transform: FloatArray) {
        if (!meshReady) return

        val texture = texture
        if (!texture.hasGlTexture) return

        texture.bindToUnit(0)

        val now = (Clock.now() / DebugFlags.timeScale).toLong()
        // When paused the stored time is reused, so both offsets stay where they were.
        val delta = if (isPlay) now else lastTime
        lastTime = delta
        layers[0].updateUv(delta)
        layers[1].updateUv(delta)

        val shader = checkNotNull(shader)
        shader.use()
        shader.setUniformMatrix("uMVMatrix", transform, 1)

        val layer0 = layers[0].uv
        shader.setUniform("uLayer0", floatArrayOf(layer0[0], layer0[1], layer0[2], layer0[3]), 1)
        val layer1 = layers[1].uv
        shader.setUniform("uLayer1", floatArrayOf(layer1[0], layer1[1], layer1[2], layer1[3]), 1)
        // Each RGB channel is data minus background, and alpha is scaled by dataAlpha; e.g. data
        // 0.8 over background 0.5 gives 0.3.
        shader.setUniform(
            "uData",
            floatArrayOf(
                dataColor[0] - backgroundColor[0],
                dataColor[1] - backgroundColor[1],
                dataColor[2] - backgroundColor[2],
                (dataColor[3] - backgroundColor[3]) * dataAlpha,
            ),
            1,
        )

        shader.setUniform("uBackground", backgroundColor, 1)
        GlConstants.glEnable(GLES20.GL_BLEND)
        // Standard non-premultiplied alpha blending for the sheet over what is already drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        batch.draw(vertexBuffer, indexBuffer, 4)
    }

    override fun updateLayout() {
        // Disabled or hidden sheets skip layout entirely, so neither mesh nor colours change.
        if (!isEnabled || !isVisible) return
        buildMesh()

        // Colours are rewritten only after the ready flag was cleared, then the flag is set again.
        if (!isReady()) {
            setReady(true)
            updateColors()
        }
    }

    override fun setBackgroundColorAlpha(color: Int, alpha: Float) {
        ColorTransforms.setColorTransform(backgroundColor, color, alpha)
    }

    override fun setDataColorAlpha(color: Int, alpha: Float) {
        // The colour is stored fully opaque; the requested alpha only scales the uData alpha in
        // doRender.
        ColorTransforms.setColorTransform(dataColor, color, 1f)
        this.dataAlpha = alpha
    }

    override fun setLayerSpeed(layer: Int, speedX: Float, speedY: Float) {
        layers[layer].setSpeed(speedX, speedY)
    }

    override fun setSize(width: Int, height: Int) {
        // An unchanged size returns early, avoiding a thread restart.
        if (this.viewWidth == width && this.viewHeight == height) {
            return
        }
        this.viewWidth = width
        this.viewHeight = height
        layers[0].setViewSize(width, height)
        layers[1].setViewSize(width, height)
        restartThread()
    }

    companion object {}
}
