package gl

import android.opengl.GLES20
import rs.core.severe
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Renderer

/**
 * An offscreen render target of width x height pixels. While bound, drawing goes to the attached
 * texture and the viewport covers the target; unbinding returns to the screen and the renderer's
 * viewport.
 */
class FrameBuffer(private val renderer: Renderer, width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set
    var glId = 0
        private set

    fun create() {
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        glId = ids[0]
        // Leaves the new framebuffer bound with its viewport set, ready for attachTexture.
        bind()
    }

    fun bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glId)
        GLES20.glViewport(0, 0, width, height)
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Restores the renderer's full size, not whatever viewport was set before bind.
        GLES20.glViewport(0, 0, renderer.getWidth(), renderer.getHeight())
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        // Only the stored size changes; the viewport follows on the next bind, and attached
        // textures keep their size.
        this.height = height
    }

    /**
     * Attaches the texture as colour attachment `slot`. With `createIfMissing`, a texture that has
     * no GL texture yet gets one first.
     */
    fun attachTexture(slot: Int, texture: MpTexture, createIfMissing: Boolean) {
        if (createIfMissing && !texture.hasGlTexture) texture.createGlTexture()
        // Acts on whichever framebuffer is bound, so bind this one first.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + slot, GLES20.GL_TEXTURE_2D, texture.glId, 0)
    }

    fun checkStatus(where: String) {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // Only logged; drawing carries on.
            severe("$where: framebuffer incomplete, status=0x" + Integer.toHexString(status))
        }
    }

    fun dispose() {
        // 0 means never created or already deleted, so dispose can run twice.
        if (glId == 0) return
        GLES20.glDeleteFramebuffers(1, intArrayOf(glId), 0)
        glId = 0
    }
}
