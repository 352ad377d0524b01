/*
 * Draws a content object offscreen into a texture the size of the renderer times scale, and
 * exposes that texture through sprite. Adding it to the stage registers it for renderer resizes
 * and texture callbacks and posts a size update, which creates the texture and frame buffer. The
 * renderer then calls onLoaded, which draws the content into that buffer. Removal from the stage
 * undoes the registration and can dispose the object.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import debug.DebugFlags
import gl.FrameBuffer
import rs.core.log

class ScreenTextureObject : DisplayObjectContainer(), TextureCallback {
    private var content: DisplayObject? = null

    val sprite = RegionImage(null)

    private var frameBuffer: FrameBuffer? = null
    private var disposeWhenRemoved = false
    private var rendering = false
    lateinit var renderTexture: MpTexture
    private var backgroundColor: Long = 0

    init {
        sprite.name = "texture-sprite"
    }

    /**
     * Each new child is inserted at the sprite's index, placing it before the sprite in child
     * order.
     */
    override fun addChild(child: DisplayObject) {
        super.addChildAt(child, children.indexOf(sprite))
    }

    /**
     * At 1080x1920 with scale 0.5, the texture and frame buffer are 540x960. The texture is
     * created once and then resized. A new frame buffer is unbound right away so that later
     * drawing does not go into it.
     */
    private fun updateSize() {
        val stage = requireStage()
        val renderer = stage.renderer
        val glTextureManager = renderer.getTextureManager()
        val w = (renderer.getWidth() * scale).toInt()
        val h = (renderer.getHeight() * scale).toInt()
        if (!this::renderTexture.isInitialized) {
            renderTexture = MpTexture("screen texture", glTextureManager, w, h, 4, 28, 0)
            val texture = Texture(renderTexture)
            sprite.setRegion(texture)
        }
        renderTexture.resize(w, h)

        val frameBuf = frameBuffer
        if (frameBuf == null) {
            val newFrameBuffer = FrameBuffer(renderer, w, h)
            newFrameBuffer.create()
            newFrameBuffer.unbind()
            frameBuffer = newFrameBuffer
        } else {
            frameBuf.resize(w, h)
        }
    }

    override fun onLoaded(renderer: Renderer) {
        // Without content nothing is drawn. The frame buffer must already exist, so updateSize has
        // to run first.
        val content = content ?: return
        val frameBuffer = frameBuffer ?: throw IllegalStateException("Required value was null.")

        frameBuffer.bind()
        frameBuffer.attachTexture(0, renderTexture, true)
        if (DebugFlags.enabled) frameBuffer.checkStatus("ScreenTextureObject.render()")


        val c = backgroundColor
        // backgroundColor is read as 0xAARRGGBB: 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and
        // alpha 1.
        GLES20.glClearColor(((c shr 16) and 0xFFL) / 255f, ((c shr 8) and 0xFFL)/255f,  (c and 0xFFL)/255f, ((c shr 24) and 0xFFL)/255f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        rendering = true;
        renderer.beginRender()
        renderer.render(content)
        renderer.endRender()
        rendering = false

        // Unbinding sends later drawing back to the default target.
        frameBuffer.unbind()

    }


    override fun doDispose() {
        if (this::renderTexture.isInitialized) renderTexture.dispose()
        frameBuffer?.let { it.dispose() }

        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        val renderer = stage.renderer
        // The update is deferred to the renderer. The isOnStage check skips it if the object was
        // removed before the task runs.
        renderer.post {
            if (isOnStage) updateSize()
        }
        renderer.getResizeSignal().add(::onRendererResize)
        renderer.textureCallbacks.add(this)
    }


    override fun doStageRemoved() {
        val stage = requireStage()
        // Unregisters the same handler and callback that doStageAdded added, while the stage is
        // still reachable.
        stage.renderer.getResizeSignal().remove(::onRendererResize)
        stage.renderer.textureCallbacks.remove(this)

        if (disposeWhenRemoved && !isDisposed) {
            // Content is detached first, and only when it is still a child of this object.
            if (content != null) removeContent()
            dispose();
        }
        super.doStageRemoved()
    }

    fun onRendererResize() {
        log("onRendererResize()")
        updateSize()
    }


    fun removeContent() {
        val contentCopy = content
        contentCopy?.let {
            if (it.parent == this) super.removeChild(it)
            // content is cleared even when it was not a child of this object.
            content = null
        }
    }

    fun setDisposeWhenRemoved(disposeWhenRemoved: Boolean) {
        this.disposeWhenRemoved = disposeWhenRemoved
    }

    /**
     * Only stores the reference and does not add it as a child.
     */
    fun setContent(content: DisplayObject?) {
        this.content = content
    }
}
