/*
 * Batches textured quads from a display tree into one CPU-side vertex array and draws them with as
 * few GL calls as it can. renderStage walks the stage's visible children through drawObject.
 * drawObject adds sprites and tiles to the batch, flushes before shader objects and nodes that
 * draw themselves, and recurses into containers. Each batched quad is checked against the previous
 * quad's texture, blend mode, clip rect and premultiplied flag, and a mismatch or 2048 pending
 * quads forces flush, which draws the batch and resets part of that state. A mask is drawn first
 * into the stencil buffer, and the masked object is then drawn through a stencil test.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.lib.mp.pixi.Point
import geom.ShortConv
import geom.UvRect
import gl.GlConstants
import gl.Shader
import gl.VertexBuffer
import report.ErrorReporter
import platform.NativeApi
import rs.core.severe
import kotlin.math.roundToInt

/**
 * The renderer supplies the projection matrix, screen size, current transform, clip rect and alpha
 * that every draw method reads.
 */
class SpriteBatch(private var renderer: Renderer, private val native: NativeApi) {
    /**
     * Id of the texture behind the batched quads, -1 until the first quad; flush does not reset
     * it, so the next quad still compares against it, and flush also uses it to pick the blend
     * function.
     */
    private var lastTextureId: Int = -1
    /**
     * Texture object of batched sprites, compared by identity; flush binds it to unit 0 and then
     * clears it.
     */
    private var lastTexture: MpTexture? = null
    /**
     * Blend mode of the last quad, -1 before any; kept across flushes.
     */
    private var lastBlendMode: Int = -1
    /**
     * Clip rect shared by the batched quads; flush turns it into a scissor box and then clears it.
     */
    private var lastClipRect: Rectangle? = null
    /**
     * Non-null only while a mask is being drawn, which makes flush choose the discard shader.
     */
    private var currentMask: DisplayObject? = null
    /**
     * True when the batch holds premultiplied-alpha quads; selects the PMA shader and the ONE
     * source factor in flush.
     */
    private var lastPma: Boolean = false
    /**
     * Each shader is compiled on first use through the plain, pma and discard getters.
     */
    private var plainShader: Shader? = null
    private var discardShader: Shader? = null
    private var pmaShader: Shader? = null
    /**
     * lastDrawCalls and lastQuadCount hold the previous frame's totals, while drawCalls and
     * quadCount count the frame in progress.
     */
    private var lastDrawCalls: Int = 0
    private var drawCalls: Int = 0
    private var lastQuadCount: Int = 0
    private var quadCount: Int = 0
    /**
     * Quads written into positions and vertexData but not yet drawn; flush sets it back to zero.
     */
    private var pendingQuads: Int = 0
    /**
     * Eight floats per quad (x, y for four corners), so 16384 floats hold exactly 2048 quads, the
     * flush threshold.
     */
    private val positions = FloatArray(16384)
    /**
     * Ten shorts per vertex and 40 per quad, so 81920 shorts also hold exactly 2048 quads.
     */
    private val vertexData = ShortArray(16384 * 5)
    private val vertexBuffer = VertexBuffer()
    /**
     * Set only by markEnded and read back only through getIsEnded.
     */
    private var ended = false


    /**
     * Builds the define set for the shared batch shader source; the getters below cache the
     * returned shader.
     */
    private fun loadShader(pma: Boolean, withDiscard: Boolean): Shader {
        val defines = mutableSetOf<String>()
        if (withDiscard) defines.add("WITH_DISCARD")
        if (pma) defines.add("PMA")
        return renderer.shaderManager()
                .getShader(renderer, "shaders/render_batch.glsl", defines)
    }

    /**
     * Vertex layout is 20 bytes, or 10 shorts, per vertex: position floats in shorts 0-3, UV in
     * 4-5, colour bytes in 6-7 and secondary colour bytes in 8-9. The write offsets in drawSprite
     * and flush depend on this order.
     */
    init {
        val vertexAttrs = vertexBuffer.attributes()
        vertexAttrs.add(Pair(2, GlConstants.floatType()))
        vertexAttrs.add(Pair(2, GlConstants.shortType()))
        vertexAttrs.add(Pair(4, GlConstants.byteType()))
        vertexAttrs.add(Pair(4, GlConstants.byteType()))
        vertexBuffer.setIndices(createIndices())
    }


    /**
     * Quad i uses vertices k..k+3 with k = 4i, split into triangles (k, k+1, k+2) and (k, k+2,
     * k+3); for quad 3 that is 12,13,14,12,14,15. The largest index, 8191, fits in a Short.
     */
    private fun createIndices(): ShortArray {
        val indices = ShortArray(6 * 2048)
        for (i in 0 until 2048) {
            val j = i * 6
            val k = i * 4
            indices[j] = ((k)).toShort()
            indices[j + 1] = ((k + 1)).toShort()
            indices[j + 2] = ((k + 2)).toShort()
            indices[j + 3] = ((k)).toShort()
            indices[j + 4] = ((k + 2)).toShort()
            indices[j + 5] = ((k + 3)).toShort()
        }
        return indices
    }

    /**
     * Nothing in this class assigns it again, so off-screen culling stays on.
     */
    private var cullingEnabled: Boolean = true

    /**
     * Draws an object that renders itself with its own shader. Off-screen shapes are skipped;
     * otherwise pending quads are flushed first so they stay beneath this shape.
     */
    private fun drawCustom(shape: ShaderObject) {
        val hitRect = shape.hitRect
        // Culling runs only when the shape has a hitRect and opts in through useCulling.
        if (cullingEnabled && hitRect != null && shape.useCulling) {
            // The hitRect is offset by the shape's x and y before going global, and the shape is
            // skipped only when that box lies wholly past one screen edge.
            val bounds = Rectangle(hitRect.x, hitRect.y, hitRect.width, hitRect.height)
            bounds.x += shape.x
            bounds.y += shape.y
            shape.rectLocalToGlobal(bounds, bounds)
            if (bounds.x > renderer.screenWidth()) return
            if (bounds.y > renderer.screenHeight()) return
            if (bounds.x + bounds.width < 0) return
            if (bounds.y + bounds.height < 0) return
        }
        flush()
        // Throws when neither the renderer nor the shape gives a clip rect; a zero-size rect means
        // no scissor.
        val clipRect = renderer.clipRect ?: shape.worldClipRect ?: error("Required value was null.")
        val useScissor = !clipRect.isZeroSize()
        if (useScissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // Recovers the viewport height from the projection's y scale: a projection mapping
            // 0..800 to 1..-1 has entry 5 equal to -0.0025, so h is 800. glScissor counts y from
            // the bottom, so a clip at y 100 with height 200 becomes scissor y 500.
            val h = (-2.0 / renderer.projectionMatrix()[5]).roundToInt()
            val x = clipRect.x.toInt()
            val y = clipRect.y.toInt()
            val w = maxOf(0, clipRect.width.toInt())
            val h2 = maxOf(0, clipRect.height.toInt())
            GLES20.glScissor(x, h - y - h2, w, h2)
        }
        shape.render(renderer, renderer.projectionMatrix())
        if (useScissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // Each custom shape counts as one draw call.
        drawCalls++
    }

    /**
     * Hidden children are skipped; the visible ones are drawn in list order, which is also their
     * paint order.
     */
    private fun drawContainer(container: DisplayContainer) {
        val children = container.children
        val count = children.size
        for (i in 0 until count) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawObject(child)
            }
        }
    }

    /**
     * Flushes first, then lets the node draw with no renderer transform or clip rect, restoring
     * both so later siblings still see the outer values.
     */
    private fun drawNode(node: DisplayNode) {
        flush()
        val prevWorldTransform = renderer.transform
        val oldClipRect = renderer.clipRect
        renderer.transform = null
        renderer.clipRect = null
        node.draw(renderer)
        renderer.transform = prevWorldTransform
        renderer.clipRect = oldClipRect
        drawCalls++
    }

    private fun drawTile(tile: DisplayTile) {
        val clipRect = renderer.clipRect ?: tile.worldClipRect
        // Flushes when the batch is full, when the texture id changes from a previously set one,
        // when the blend mode changes, when the batch holds premultiplied quads, or when the clip
        // rect differs.
        if (pendingQuads >= 2048 || (lastTextureId != -1 && lastTextureId != tile.textureId || lastBlendMode != tile.blendMode() || lastPma) || lastClipRect != null && !lastClipRect!!.isEqualTo(clipRect)) {
            flush()
        }
        val worldTransform = tile.worldTransform
        val rendererTransform = renderer.transform
        val transform: Array<Float>
        // Composes renderer and tile matrices, each mapping x' = m0*x + m1*y + m2 and y' = m3*x +
        // m4*y + m5, into the order (a, c, b, d, tx, ty); without a renderer transform the tile's
        // entries are only reordered.
        if (rendererTransform != null) {
            transform = arrayOf(rendererTransform[0] * worldTransform[0] + rendererTransform[1] * worldTransform[3], rendererTransform[3] * worldTransform[0] + rendererTransform[4] * worldTransform[3], rendererTransform[0] * worldTransform[1] + rendererTransform[1] * worldTransform[4], rendererTransform[3] * worldTransform[1] + rendererTransform[4] * worldTransform[4], rendererTransform[0] * worldTransform[2] + rendererTransform[1] * worldTransform[5] + rendererTransform[2], rendererTransform[3] * worldTransform[2] + rendererTransform[4] * worldTransform[5] + rendererTransform[5])
        } else {
            transform = arrayOf(worldTransform[0], worldTransform[3], worldTransform[1], worldTransform[4], worldTransform[2], worldTransform[5])
        }
        // The local names do not match the entries' roles: tx holds b and d holds the x
        // translation, so the loop computes the same affine map as drawSprite.
        val a = transform[0]
        val b = transform[1]
        val tx: Float = transform[2]
        val c = transform[3]
        val d = transform[4]
        val ty: Float = transform[5]
        val worldAlpha: Float = tile.worldAlpha
        // The tile's vertices supply the four corner positions in local space; a null list throws.
        val textureUVs = tile.vertices() ?: error("Required value was null.")
        val vertexRGBA: FloatArray = tile.colors()
        // Starts at short 6 of the quad's first vertex record and moves 10 shorts per vertex.
        var dataIndex = pendingQuads * 40 + 6
        var positionIndex = pendingQuads * 8
        var corner = 0
        while (corner < 4) {
            val i2 = corner * 2
            val vertex = textureUVs[i2] to textureUVs[i2 + 1]
            positions[positionIndex] = a * vertex.first + tx * vertex.second + d
            positions[positionIndex + 1] = c * vertex.second + b * vertex.first + ty
            // Shorts 6-7 are set to zero and the packed RGBA goes into shorts 8-9, with alpha
            // scaled by the tile's worldAlpha.
            vertexData[dataIndex] = 0
            vertexData[dataIndex + 1] = 0
            val i = corner * 4
            vertexData[dataIndex + 2] = ((((vertexRGBA[i + 1] * 255.0f).toInt() and 255) shl 8) or ((vertexRGBA[i] * 255.0f).toInt() and 255)).toShort()
            vertexData[dataIndex + 3] = (((vertexRGBA[i + 2] * 255.0f).toInt() and 255) or (((vertexRGBA[i + 3] * worldAlpha * 255.0f).toInt() and 255) shl 8)).toShort()
            dataIndex += 10
            positionIndex += 2
            corner++
        }
        // Recorded so the next tile or sprite can decide whether to flush.
        lastTextureId = tile.textureId
        lastClipRect = clipRect
        lastBlendMode = tile.blendMode()
        pendingQuads++
        quadCount++
    }

    private fun drawSprite(sprite: DisplaySprite) {
        if (cullingEnabled) {
            // The sprite's local box (0, 0, width, height) is mapped to global space, and only a
            // box wholly past one edge is culled, so partly visible sprites are kept.
            val bounds = Rectangle(0.0f, 0.0f, sprite.width, sprite.height)
            sprite.rectLocalToGlobal(bounds, bounds)
            if (bounds.x > renderer.screenWidth()) return
            if (bounds.y > renderer.screenHeight()) return
            if (bounds.x + bounds.width < 0) return
            if (bounds.y + bounds.height < 0) return
        }
        val textureRegion = sprite.textureRegion() ?: error("Required value was null.")
        val textureRect = textureRegion.rect()
        val blendMode = sprite.blendMode()
        val clipRect = renderer.clipRect ?: sprite.worldClipRect ?: error("Required value was null.")
        val mpTexture = textureRegion.texture()
        val textureId = sprite.textureId
        val pma = sprite.isPma()
        // A change of texture object, texture id, blend mode, premultiplied flag or clip rect, or
        // a full batch, flushes pending quads before this one is added.
        if (pendingQuads >= 2048 || (lastTexture != null && lastTexture !== mpTexture) || (lastTextureId != -1 && lastTextureId != textureId) || lastBlendMode != blendMode || lastPma != pma || lastClipRect != null && !lastClipRect!!.isEqualTo(clipRect)) {
            flush()
        }
        // Custom vertices give four x, y corner pairs; otherwise the quad takes the region's size,
        // with corners ordered top-left, top-right, bottom-right, bottom-left.
        val customRect = sprite.vertices()
        val worldCoords: Array<Point> = if (customRect != null) {
            arrayOf(Point(customRect[0], customRect[1]), Point(customRect[2], customRect[3]), Point(customRect[4], customRect[5]), Point(customRect[6], customRect[7]))
        } else {
            arrayOf(Point(0.0f, 0.0f), Point(textureRect.width, 0.0f), Point(textureRect.width, textureRect.height), Point(0.0f, textureRect.height))
        }
        // UVs are the region's pixel rect divided by the texture size: a 32-wide region at x 64 in
        // a 256-wide texture gives u0 0.25 and u1 0.375.
        val texW = 1.0f / mpTexture.width
        val texH = 1.0f / mpTexture.height
        val uvRect = UvRect(textureRect.x * texW, textureRect.y * texH, texW * (textureRect.x + textureRect.width), (textureRect.y + textureRect.height) * texH)
        // For textures without a bitmap, both v coordinates are mirrored as 1 - v.
        if (!mpTexture.hasBitmap) {
            uvRect.bounds()[1] = 1.0f - uvRect.bounds()[1]
            uvRect.bounds()[3] = 1.0f - uvRect.bounds()[3]
        }
        // Bounds are ordered u0, v0, u1, v1.
        val uvs: ShortArray = shortArrayOf(ShortConv.floatToShort(uvRect.bounds()[0]), ShortConv.floatToShort(uvRect.bounds()[1]), ShortConv.floatToShort(uvRect.bounds()[2]), ShortConv.floatToShort(uvRect.bounds()[3]))
        val worldTransform = sprite.worldTransform
        val scaleRatio = mpTexture.scaleRatio
        val rendererTransform = renderer.transform
        val transform: Array<Float>
        // Same composition as in drawTile, but only the linear part is divided by scaleRatio: with
        // scaleRatio 2, a 64-pixel-wide region spans 32 units.
        if (rendererTransform != null) {
            transform = arrayOf((rendererTransform[0] * worldTransform[0] + rendererTransform[1] * worldTransform[3]) / scaleRatio, (rendererTransform[3] * worldTransform[0] + rendererTransform[4] * worldTransform[3]) / scaleRatio, (rendererTransform[0] * worldTransform[1] + rendererTransform[1] * worldTransform[4]) / scaleRatio, (rendererTransform[3] * worldTransform[1] + rendererTransform[4] * worldTransform[4]) / scaleRatio, rendererTransform[0] * worldTransform[2] + rendererTransform[1] * worldTransform[5] + rendererTransform[2], rendererTransform[3] * worldTransform[2] + rendererTransform[4] * worldTransform[5] + rendererTransform[5])
        } else {
            transform = arrayOf(worldTransform[0] / scaleRatio, worldTransform[3] / scaleRatio, worldTransform[1] / scaleRatio, worldTransform[4] / scaleRatio, worldTransform[2], worldTransform[5])
        }
        val f = transform[0]
        val f2 = transform[1]
        val f3: Float = transform[2]
        val f4 = transform[3]
        val f5 = transform[4]
        val f6: Float = transform[5]
        // Equals pendingQuads * 40 + 4, the UV slot of the quad's first vertex; positions go into
        // their own array and flush copies them into shorts 0-3.
        val dataStart = (pendingQuads * 5) * 2 * 4 + 4
        val positionStart = pendingQuads * 8
        // Records batch indices and sprite and parent details in ErrorReporter and then throws; a
        // sprite without a parent throws before the parent details are recorded.
        if (pendingQuads > 50000 || dataStart > 100000) {
            ErrorReporter.setInt("vIndex", dataStart)
            ErrorReporter.setInt("quadCount", pendingQuads)
            ErrorReporter.setString("sprite.name", sprite.name)
            ErrorReporter.setString("sprite", sprite.toString())
            val parent = sprite.parent ?: error("Required value was null.")
            ErrorReporter.setString("parent.name", parent.name)
            ErrorReporter.setString("parent", sprite.parent.toString())
            error("Too much to render")
        }
        val colors: FloatArray = sprite.colors()
        val secondaryColors: FloatArray = sprite.secondaryColors()
        // Vertex alpha multiplies the colour's alpha by the sprite's worldAlpha and the renderer
        // alpha; the secondary colour is not scaled.
        val alpha = sprite.worldAlpha * renderer.alpha
        var positionIndex = positionStart
        var dataIndex = dataStart
        // UV corner pairs (u0/u1, v0/v1) for the four vertices
        val uvCorners: IntArray = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)
        // Corner 0 takes (u0, v0), corner 1 (u1, v0), corner 2 (u1, v1) and corner 3 (u0, v1),
        // matching the corner order of worldCoords.
        var corner = 0
        while (corner < 4) {
            // Applies x' = a*x + b*y + tx and y' = c*x + d*y + ty with the composed entries.
            positions[positionIndex] = (((worldCoords[corner].coords()[0] * f) + (worldCoords[corner].coords()[1] * f3)) + f5)
            positions[positionIndex + 1] = (((worldCoords[corner].coords()[1] * f4) + (worldCoords[corner].coords()[0] * f2)) + f6)
            positionIndex += 2
            val i = corner * 4
            vertexData[dataIndex] = uvs[uvCorners[corner * 2]]
            vertexData[dataIndex + 1] = uvs[uvCorners[corner * 2 + 1]]
            // Each short packs two 0..1 components as bytes, with the first in the low byte: red
            // 1.0 and green 0.5 give 255 or (127 shl 8) = 0x7FFF. A component above 1 wraps
            // because of the and 255 mask.
            vertexData[dataIndex + 2] = (((colors[i] * 255.0f).toInt() and 255) or (((colors[i + 1] * 255.0f).toInt() and 255) shl 8)).toShort()
            vertexData[dataIndex + 3] = (((colors[i + 2] * 255.0f).toInt() and 255) or (((colors[i + 3] * alpha * 255.0f).toInt() and 255) shl 8)).toShort()
            vertexData[dataIndex + 4] = (((secondaryColors[i] * 255.0f).toInt() and 255) or (((secondaryColors[i + 1] * 255.0f).toInt() and 255) shl 8)).toShort()
            vertexData[dataIndex + 5] = (((secondaryColors[i + 2] * 255.0f).toInt() and 255) or (((secondaryColors[i + 3] * 255.0f).toInt() and 255) shl 8)).toShort()
            dataIndex += 10
            corner++
        }
        // Saved so the next drawSprite or drawTile call can decide whether to flush.
        lastTexture = mpTexture
        lastTextureId = textureId
        lastBlendMode = blendMode
        lastClipRect = clipRect
        lastPma = pma
        pendingQuads++
        quadCount++
    }

    /**
     * Compiled on first access and reused afterwards; pma and discard follow the same pattern.
     */
    private val plain: Shader
        get() {
            if (plainShader == null) {
                plainShader = loadShader(false, false)
            }
            return plainShader!!
        }

    private val pma: Shader
        get() {
            if (pmaShader == null) {
                pmaShader = loadShader(true, false)
            }
            return pmaShader!!
        }

    private val discard: Shader
        get() {
            if (discardShader == null) {
                discardShader = loadShader(false, true)
            }
            return discardShader!!
        }

    fun markEnded() {
        ended = true
    }

    /**
     * Draws every pending quad in one call and resets the per-batch state. Returns at once when
     * nothing is pending, so extra calls do no work.
     */
    fun flush() {
        if (pendingQuads == 0) return
        val lastTexture = lastTexture
        if (lastTexture != null) {
            // When the texture has no GL texture yet, the pending quads are dropped undrawn and
            // are not counted as a draw call.
            if (!lastTexture.hasGlTexture) {
                pendingQuads = 0
                this.lastTexture = null
                lastClipRect = null
                return
            }
            lastTexture.bindToUnit(0)
        }
        drawCalls++
        GLES20.glEnable(GLES20.GL_BLEND)
        // Normal alpha blending is used only when lastTextureId is 0, and any other id gets
        // additive SRC_ALPHA, ONE. With separate alpha blend, destination alpha accumulates as
        // ONE, ONE_MINUS_SRC_ALPHA; otherwise premultiplied batches use ONE as the source factor.
        if (lastTextureId == 0) {
            if (renderer.useSeparateAlphaBlend()) {
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            } else {
                GLES20.glBlendFunc(if (lastPma) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        }
        val lastClipRect = lastClipRect
        if (lastClipRect != null && !lastClipRect.isZeroSize()) {
            // Uses the same viewport height and bottom-origin y flip as drawCustom.
            val h = (-2.0 / renderer.projectionMatrix()[5]).roundToInt()
            val x = lastClipRect.x.toInt()
            val y = lastClipRect.y.toInt()
            val w = maxOf(0, lastClipRect.width.toInt())
            val h2 = maxOf(0, lastClipRect.height.toInt())
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(x, h - y - h2, w, h2)
        }
        // While a mask is being drawn, the discard shader takes precedence over the premultiplied
        // choice.
        val shader = if (currentMask != null) discard else if (lastPma) pma else plain
        shader.bind()
        shader.setUniformMatrix(0, renderer.projectionMatrix(), 1)
        // Store each vertex position's float bits in the first four shorts of its vertex record
        val count = pendingQuads * 4
        for (i in 0 until count) {
            val rawBits = positions[i * 2].toRawBits()
            val rawBits2 = positions[i * 2 + 1].toRawBits()
            // For each vertex, the low 16 bits of x go first and then its high 16 bits, followed
            // by the same two halves of y.
            vertexData[i * 10] = ((rawBits and 65535).toShort())
            vertexData[i * 10 + 1] = ((rawBits ushr 16).toShort())
            vertexData[i * 10 + 2] = ((rawBits2 and 65535).toShort())
            vertexData[i * 10 + 3] = ((rawBits2 ushr 16).toShort())
        }
        // Passes six indices per quad from the fixed index list and 40 shorts of vertex data per
        // quad.
        vertexBuffer.draw(vertexData, null, 4, pendingQuads * 6, pendingQuads * 10 * 4)
        if (lastClipRect != null && !lastClipRect.isZeroSize()) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // lastTextureId and lastBlendMode are kept, so the next quad is still compared with them.
        pendingQuads = 0
        this.lastTexture = null
        this.lastClipRect = null
        lastPma = false
    }

    /**
     * Totals from the previous renderStage, which stay fixed while the next frame is built.
     */
    fun getLastDrawCalls(): Int {
        return lastDrawCalls
    }

    fun getLastQuadCount(): Int {
        return lastQuadCount
    }

    fun getIsEnded(): Boolean {
        return ended
    }

    /**
     * Renders one frame: it clears to the stage background, draws the visible top-level children,
     * flushes what is left and calls afterRender. Throws when the renderer has no stage.
     */
    fun renderStage() {
        val stage = renderer.stage()
            ?: error("Required value was null.")
        quadCount = 0
        GLES20.glClearColor(stage.backgroundRgb[0], stage.backgroundRgb[1], stage.backgroundRgb[2], 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // drawCalls is stored before being zeroed, so draws made between frames are included in
        // the stored total.
        lastDrawCalls = drawCalls
        drawCalls = 0
        val children = stage.children
        val count = children.size
        for (i in 0 until count) {
            val child = children[i]
            if (child.isWorldVisible) {
                drawObject(child)
            }
        }
        flush()
        renderer.afterRender()
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Leaf types and container types are checked in separate chains, so an object that is both a
     * sprite and a container draws itself and then its children.
     */
    fun drawObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // Flushes first so quads already batched are not limited by this mask.
            flush()
            // The mask is drawn into the stencil with colour writes off. Then stencil test GL_LESS
            // with ref 0 passes only where the stencil was incremented by the mask.
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
            // While currentMask is set, flush draws the mask's quads with the discard shader; the
            // flush below draws them before the stencil function changes.
            currentMask = mask
            discard.bind()
            drawObject(mask)
            flush()
            currentMask = null
            GLES20.glColorMask(true, true, true, true)
            // From here until the stencil test is disabled, fragments pass only where the mask
            // incremented the stencil above 0.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)
            val glError = GLES20.glGetError()
            if (glError != 0) {
                severe("Error: " + GLES20.glGetString(glError))
            }
        }
        if (dob is DisplayTile) {
            drawTile(dob)
        } else if (dob is DisplaySprite) {
            drawSprite(dob)
        } else if (dob is ShaderObject) {
            drawCustom(dob)
        }
        // DisplayNode is checked before DisplayContainer, so a node draws itself through drawNode
        // and its children are not walked here.
        if (dob is DisplayNode) {
            drawNode(dob)
        } else if (dob is DisplayContainer) {
            drawContainer(dob)
        }
        // The masked content is flushed while the stencil test is still on, and only then is the
        // test disabled.
        if (mask != null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }
        if (mask != null) {
            currentMask = null
            flush()
        }
    }

    companion object
}
