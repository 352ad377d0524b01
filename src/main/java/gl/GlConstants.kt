package gl

import android.opengl.GLES20
import rs.core.log

/**
 * GL type codes the engine's vertex layouts and texture uploads use, and small GL state helpers.
 */
object GlConstants {
    /**
     * Gives the same GL code as byteType and textureFormat.
     */
    fun unsignedByteType(): Int = GLES20.GL_UNSIGNED_BYTE

    fun floatType(): Int = GLES20.GL_FLOAT

    /**
     * Gives the same GL code as floatType.
     */
    fun glFloat(): Int = GLES20.GL_FLOAT

    fun glEnable(capability: Int) {
        GLES20.glEnable(capability)
    }

    /**
     * UVs are packed by ShortConv into unsigned shorts, read back normalised to 0..1.
     */
    fun shortType(): Int = GLES20.GL_UNSIGNED_SHORT

    /**
     * Colour channels are packed as unsigned bytes, read back normalised to 0..1.
     */
    fun byteType(): Int = GLES20.GL_UNSIGNED_BYTE

    /**
     * The client data type of RGBA bitmap uploads.
     */
    fun textureFormat(): Int = GLES20.GL_UNSIGNED_BYTE

    /**
     * Throws when GL has recorded an error; `where` names the call site in the message.
     */
    fun checkError(where: String) {
        // glGetError returns and clears one recorded flag, so an error recorded alongside it is
        // left for a later call.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw IllegalStateException("GL error 0x" + Integer.toHexString(error) + " at " + where)
        }
    }

    /**
     * Straight alpha blending: src * srcAlpha + dst * (1 - srcAlpha).
     */
    fun enableBlending() {
        GLES20.glEnable(GLES20.GL_BLEND)
        // This only sets the blend state, so every later draw is blended until GL_BLEND is
        // disabled.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /**
     * Logs the message with the pending GL error code, which it clears.
     */
    fun trace(message: String) {
        log("gl: " + message + ", glError=0x" + Integer.toHexString(GLES20.glGetError()))
    }
}
